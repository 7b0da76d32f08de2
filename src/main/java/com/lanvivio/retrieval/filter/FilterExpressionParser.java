package com.lanvivio.retrieval.filter;

import com.lanvivio.retrieval.filter.ast.AstBuilder;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CodePointCharStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.tinylog.Logger;

/**
 * Parser for filter expressions using ANTLR-generated code.
 */
public class FilterExpressionParser {

  /**
   * Parse the provided filter expression and return the parse context.
   *
   * @param filterExpression The filter expression string to parse
   * @return The parsed filter context tree
   * @throws FilterParseException if the expression cannot be parsed
   */
  public static FilterParser.FilterContext parse(String filterExpression) throws FilterParseException {
    // Whitespace-only input is rejected like null before lexing. For example, "   " throws instead
    // of producing an empty parse.
    if (filterExpression == null || filterExpression.trim().isEmpty()) {
      throw new FilterParseException("Filter expression cannot be null or empty");
    }

    try {
      // Create lexer and parser
      CodePointCharStream input = CharStreams.fromString(filterExpression);
      FilterLexer lexer = new FilterLexer(input);
      
      // Remove default error listeners and add custom ones
      lexer.removeErrorListeners();
      // This listener throws at the first error, which aborts the parse. ANTLR's default would
      // report the error and keep going with recovery.
      lexer.addErrorListener(new FilterErrorListener());
      
      CommonTokenStream tokens = new CommonTokenStream(lexer);
      
      FilterParser parser = new FilterParser(tokens);
      
      // Remove default error listeners and add custom ones
      parser.removeErrorListeners();
      parser.addErrorListener(new FilterErrorListener());
      
      // Parse the filter rule
      return parser.filter();
      
    } catch (InternalFilterParseException e) {
      // Convert internal exceptions to public API
      String message = e.getMessage();
      // Fallback so the public exception always carries a message.
      if (message == null) {
        message = "Filter parse error";
      }
      Throwable cause = e.getCause();
      if (cause == null) {
        throw new FilterParseException(message);
      } else {
        throw new FilterParseException(message, cause);
      }
    } catch (Exception e) {
      throw new FilterParseException("Unexpected error during parsing: " + e.getMessage(), e);
    }
  }

  /**
   * Validate a filter expression without returning the parse tree.
   * Performs both syntactic parsing and semantic validation.
   *
   * @param filterExpression The filter expression to validate
   * @return true if valid, false otherwise
   */
  public static boolean isValid(String filterExpression) {
    // Only FilterParseException and IllegalStateException yield false. Any other exception from
    // AstBuilder propagates to the caller. Null or blank input returns false.
    try {
        // First do syntactic validation
        FilterParser.FilterContext filterContext = parse(filterExpression);
        
        // Then do semantic validation
        AstBuilder.from(filterContext);
        
        return true;
    } catch (FilterParseException e) {
        Logger.debug("Filter expression validation failed for '{}': {}", filterExpression, e.getMessage());
        return false;
    } catch (IllegalStateException semanticException) {
        // Semantic validation errors from AstBuilder
        Logger.debug("Filter expression semantic validation failed for '{}': {}", filterExpression, semanticException.getMessage());
        return false;
    }
  }

  /**
   * Custom error listener that throws internal exceptions on syntax errors.
   */
  private static class FilterErrorListener extends BaseErrorListener {
    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol,
            int line, int charPositionInLine, String msg, RecognitionException e) {
      // ANTLR may pass a null RecognitionException, for example for missing or extra tokens.
      // parse() then rethrows without a cause.
      throw new InternalFilterParseException(
          String.format("Parse error at line %d, position %d: %s", line, charPositionInLine, msg),
          e);
    }
  }
}
