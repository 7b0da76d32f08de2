// Stand-in for the tei4j client (the maker's own; no registry serves it): only the members this
// project calls, sending the real text-embeddings-inference requests.
package ai.melteria.tei4j.client;

/** A failed call; the message carries the HTTP status and the response body. */
public class ApiException extends Exception {
  public ApiException(String message, Throwable cause) {
    super(message, cause);
  }

  public ApiException(int code, String responseBody) {
    super("HTTP " + code + ": " + responseBody);
  }
}
