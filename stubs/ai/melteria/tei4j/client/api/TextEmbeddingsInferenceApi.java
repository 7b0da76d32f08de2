// Stand-in for the tei4j client (the maker's own; no registry serves it): only the members this
// project calls, sending the real text-embeddings-inference requests.
package ai.melteria.tei4j.client.api;

import ai.melteria.tei4j.client.ApiClient;
import ai.melteria.tei4j.client.ApiException;
import ai.melteria.tei4j.client.model.EmbedRequest;
import ai.melteria.tei4j.client.model.EmbedSparseRequest;
import ai.melteria.tei4j.client.model.Info;
import ai.melteria.tei4j.client.model.Rank;
import ai.melteria.tei4j.client.model.RerankRequest;
import ai.melteria.tei4j.client.model.SparseValue;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/** text-embeddings-inference operations. */
public class TextEmbeddingsInferenceApi {
  private final ApiClient apiClient;

  public TextEmbeddingsInferenceApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /** GET /info. */
  public Info getModelInfo() throws ApiException {
    return apiClient.invoke("GET", "/info", null, Info.class);
  }

  /** POST /embed: one dense vector per input. */
  public List<List<Float>> embed(EmbedRequest embedRequest) throws ApiException {
    return apiClient.invoke("POST", "/embed", embedRequest, new TypeToken<List<List<Float>>>() {}.getType());
  }

  /** POST /embed_sparse: the non-zero (index, value) pairs of each input. */
  public List<List<SparseValue>> embedSparse(EmbedSparseRequest embedSparseRequest) throws ApiException {
    return apiClient.invoke(
        "POST", "/embed_sparse", embedSparseRequest, new TypeToken<List<List<SparseValue>>>() {}.getType());
  }

  /** POST /rerank: scores by text index, best first. */
  public List<Rank> rerank(RerankRequest rerankRequest) throws ApiException {
    return apiClient.invoke("POST", "/rerank", rerankRequest, new TypeToken<List<Rank>>() {}.getType());
  }
}
