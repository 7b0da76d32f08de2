// Stand-in for the jina4j client (the maker's own; no registry serves it): only the members
// this project calls, sending the real Jina embeddings request.
package ai.melteria.jina4j.client;

import ai.melteria.jina4j.client.auth.HttpBearerAuth;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/** Base URL, default headers, the HTTPBearer scheme and the HTTP transport; thread-safe. */
public class ApiClient {
  private static final Gson GSON = new Gson();

  private final HttpClient httpClient =
      HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
  private final HttpBearerAuth bearerAuth = new HttpBearerAuth();
  private final Map<String, String> defaultHeaders = new ConcurrentHashMap<>();
  private String basePath = "https://api.jina.ai";

  public ApiClient setBasePath(String basePath) {
    this.basePath = basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
    return this;
  }

  /** The API declares one security scheme, "HTTPBearer". */
  public @Nullable HttpBearerAuth getAuthentication(String authName) {
    return "HTTPBearer".equals(authName) ? bearerAuth : null;
  }

  public ApiClient addDefaultHeader(String name, String value) {
    defaultHeaders.put(name, value);
    return this;
  }

  /** POSTs the body as JSON and parses a 2xx answer; any other status becomes an ApiException. */
  public <T> T post(String path, Object body, Type returnType) throws ApiException {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(basePath + path))
        .header("Content-Type", "application/json")
        .header("Accept", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
    defaultHeaders.forEach(request::header);
    String authorization = bearerAuth.authorization();
    if (authorization != null) {
      request.header("Authorization", authorization);
    }
    HttpResponse<String> response;
    try {
      response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
    } catch (IOException e) {
      throw new ApiException(e.toString(), e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ApiException("Interrupted", e);
    }
    if (response.statusCode() / 100 != 2) {
      throw new ApiException(response.statusCode(), response.headers().map(), response.body());
    }
    try {
      return GSON.fromJson(response.body(), returnType);
    } catch (RuntimeException e) {
      throw new ApiException("Unparseable response: " + e.getMessage(), e);
    }
  }
}
