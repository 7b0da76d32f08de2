// Stand-in for the tei4j client (the maker's own; no registry serves it): only the members this
// project calls, sending the real text-embeddings-inference requests.
package ai.melteria.tei4j.client;

import ai.melteria.tei4j.client.auth.Authentication;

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

/** Base URL, default headers and the HTTP transport; thread-safe. */
public class ApiClient {
  private static final Gson GSON = new Gson();

  private final HttpClient httpClient =
      HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
  private final Map<String, String> defaultHeaders = new ConcurrentHashMap<>();
  private String basePath = "http://localhost";

  public ApiClient setBasePath(String basePath) {
    this.basePath = basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
    return this;
  }

  /**
   * TEI's API declares no security schemes, so there is none to return; callers send their key as
   * a default Authorization header instead.
   */
  public @Nullable Authentication getAuthentication(String authName) {
    return null;
  }

  public ApiClient addDefaultHeader(String name, String value) {
    defaultHeaders.put(name, value);
    return this;
  }

  /** Sends the request (a JSON body when one is given) and parses a 2xx answer. */
  public <T> T invoke(String method, String path, @Nullable Object body, Type returnType)
      throws ApiException {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(basePath + path))
        .header("Accept", "application/json")
        .method(method, body == null
            ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
    if (body != null) {
      request.header("Content-Type", "application/json");
    }
    defaultHeaders.forEach(request::header);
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
      throw new ApiException(response.statusCode(), response.body());
    }
    try {
      return GSON.fromJson(response.body(), returnType);
    } catch (RuntimeException e) {
      throw new ApiException("Unparseable response: " + e.getMessage(), e);
    }
  }
}
