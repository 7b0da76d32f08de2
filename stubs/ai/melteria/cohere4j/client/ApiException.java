// Stand-in for the cohere4j client (the maker's own; no registry serves it): only the members
// this project calls, sending the real Cohere v2 embed request.
package ai.melteria.cohere4j.client;

/** A failed call: the HTTP status (0 when no response arrived) and the response body. */
public class ApiException extends Exception {
  private final int code;

  public ApiException(int code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public ApiException(int code, String responseBody) {
    super("HTTP " + code + ": " + responseBody);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
