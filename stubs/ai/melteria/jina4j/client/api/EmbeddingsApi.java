// Stand-in for the jina4j client (the maker's own; no registry serves it): only the members
// this project calls, sending the real Jina embeddings request.
package ai.melteria.jina4j.client.api;

import ai.melteria.jina4j.client.ApiClient;
import ai.melteria.jina4j.client.ApiException;
import ai.melteria.jina4j.client.model.EmbeddingInput;
import ai.melteria.jina4j.client.model.ModelEmbeddingOutput;

/** Jina embeddings operations. */
public class EmbeddingsApi {
  private final ApiClient apiClient;

  public EmbeddingsApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /** POST /v1/embeddings. */
  public ModelEmbeddingOutput createEmbeddingV1EmbeddingsPost(EmbeddingInput embeddingInput)
      throws ApiException {
    return apiClient.post("/v1/embeddings", embeddingInput, ModelEmbeddingOutput.class);
  }
}
