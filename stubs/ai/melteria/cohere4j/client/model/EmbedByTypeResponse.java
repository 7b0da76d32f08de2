// Stand-in for the cohere4j client (the maker's own; no registry serves it): only the members
// this project calls, sending the real Cohere v2 embed request.
package ai.melteria.cohere4j.client.model;

import com.google.gson.annotations.SerializedName;

import org.jspecify.annotations.Nullable;

/** 200 body of POST /v2/embed; only the embeddings are read. */
public class EmbedByTypeResponse {
  @SerializedName("embeddings") private @Nullable EmbedByTypeResponseEmbeddings embeddings;

  public @Nullable EmbedByTypeResponseEmbeddings getEmbeddings() {
    return embeddings;
  }
}
