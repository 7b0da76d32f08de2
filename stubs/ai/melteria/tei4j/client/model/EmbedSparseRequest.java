// Stand-in for the tei4j client (the maker's own; no registry serves it): only the members this
// project calls, sending the real text-embeddings-inference requests.
package ai.melteria.tei4j.client.model;

import com.google.gson.annotations.SerializedName;

import org.jspecify.annotations.Nullable;

/** Body of POST /embed_sparse; unset fields are left out of the JSON. */
public class EmbedSparseRequest {
  @SerializedName("inputs") private @Nullable Input inputs;
  @SerializedName("truncate") private @Nullable Boolean truncate;

  public EmbedSparseRequest truncate(Boolean truncate) {
    this.truncate = truncate;
    return this;
  }

  public void setInputs(Input inputs) {
    this.inputs = inputs;
  }
}
