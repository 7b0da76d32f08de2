// Stand-in for the jina4j client (the maker's own; no registry serves it): only the members
// this project calls, sending the real Jina embeddings request.
package ai.melteria.jina4j.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** 200 body of POST /v1/embeddings; each data item is a JSON object read as a Map. */
public class ModelEmbeddingOutput {
  @SerializedName("data") private @Nullable List<Object> data;

  public @Nullable List<Object> getData() {
    return data;
  }
}
