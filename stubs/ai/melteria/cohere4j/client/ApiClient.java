// Stand-in for the cohere4j client (the maker's own; no registry serves it): only the members
// this project calls, sending the real Cohere v2 embed request.
package ai.melteria.cohere4j.client;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Base URL, bearer token and the HTTP transport; thread-safe once configured. */
public class ApiClient {
  private final HttpClient httpClient =
      HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
  private String basePath = "https://api.cohere.com";
  private @Nullable String bearerToken;

  public ApiClient setBasePath(String basePath) {
    this.basePath = basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
    return this;
  }

  public void setBearerToken(String bearerToken) {
    this.bearerToken = bearerToken;
  }

  /** POSTs the body as JSON and parses a 2xx answer; any other status becomes an ApiException. */
  public <T> T post(String path, Map<String, String> headers, Object body, Type returnType)
      throws ApiException {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(basePath + path))
        .header("Content-Type", "application/json")
        .header("Accept", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(JSON.getGson().toJson(body)));
    if (bearerToken != null) {
      request.header("Authorization", "Bearer " + bearerToken);
    }
    headers.forEach(request::header);
    HttpResponse<String> response;
    try {
      response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
    } catch (IOException e) {
      throw new ApiException(0, e.toString(), e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ApiException(0, "Interrupted", e);
    }
    if (response.statusCode() / 100 != 2) {
      throw new ApiException(response.statusCode(), response.body());
    }
    try {
      return JSON.getGson().fromJson(response.body(), returnType);
    } catch (RuntimeException e) {
      throw new ApiException(response.statusCode(), "Unparseable response: " + e.getMessage(), e);
    }
  }
}
