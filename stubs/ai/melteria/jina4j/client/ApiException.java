// Stand-in for the jina4j client (the maker's own; no registry serves it): only the members
// this project calls, sending the real Jina embeddings request.
package ai.melteria.jina4j.client;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** A failed call: HTTP status (0 when no response arrived), response headers and body. */
public class ApiException extends Exception {
  private final int code;
  private final Map<String, List<String>> responseHeaders;
  private final @Nullable String responseBody;

  public ApiException(String message, Throwable cause) {
    super(message, cause);
    this.code = 0;
    this.responseHeaders = Map.of();
    this.responseBody = null;
  }

  public ApiException(int code, Map<String, List<String>> responseHeaders, String responseBody) {
    super("HTTP " + code + ": " + responseBody);
    this.code = code;
    this.responseHeaders = responseHeaders;
    this.responseBody = responseBody;
  }

  public int getCode() {
    return code;
  }

  public Map<String, List<String>> getResponseHeaders() {
    return responseHeaders;
  }

  public @Nullable String getResponseBody() {
    return responseBody;
  }
}
