/*
 * Unchecked exception that lets syntax errors escape the ANTLR listener callback; the parser
 * converts it into FilterParseException.
 */
package com.lanvivio.retrieval.filter;

/**
 * Internal exception class used by FilterExpressionParser.
 */
class InternalFilterParseException extends RuntimeException {
  public InternalFilterParseException(String message) {
    super(message);
  }
  
  public InternalFilterParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
