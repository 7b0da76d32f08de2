// Stand-in for the cohere4j client (the maker's own; no registry serves it): only the members
// this project calls, sending the real Cohere v2 embed request.
package ai.melteria.cohere4j.client.api;

import ai.melteria.cohere4j.client.ApiClient;
import ai.melteria.cohere4j.client.ApiException;
import ai.melteria.cohere4j.client.model.EmbedByTypeResponse;
import ai.melteria.cohere4j.client.model.Embedv2Request;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Cohere API operations. */
public class DefaultApi {
  private final ApiClient apiClient;

  public DefaultApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /** POST /v2/embed; the X-Client-Name header is sent only when a name is given. */
  public EmbedByTypeResponse embedv2(@Nullable String xClientName, Embedv2Request request)
      throws ApiException {
    Map<String, String> headers = xClientName == null ? Map.of() : Map.of("X-Client-Name", xClientName);
    return apiClient.post("/v2/embed", headers, request, EmbedByTypeResponse.class);
  }
}
