/*
 * Checked exception carrying a filter parse error message, optionally with the lower-level cause
 * kept for the stack trace; callers must catch or declare it.
 */
package com.lanvivio.retrieval.filter;

/**
 * Thrown by {@link FilterExpressionParser} when a filter expression cannot be parsed; the public,
 * checked counterpart of {@link InternalFilterParseException}.
 */
public class FilterParseException extends Exception {
  public FilterParseException(String message) {
    super(message);
  }

  public FilterParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
