// Stand-in for the tei4j client (the maker's own; no registry serves it): only the members this
// project calls, sending the real text-embeddings-inference requests.
package ai.melteria.tei4j.client.model;

import com.google.gson.annotations.SerializedName;

import org.jspecify.annotations.Nullable;

/** Body of POST /embed; unset fields are left out of the JSON. */
public class EmbedRequest {
  @SerializedName("inputs") private @Nullable Input inputs;
  @SerializedName("dimensions") private @Nullable Integer dimensions;
  @SerializedName("truncate") private @Nullable Boolean truncate;
  @SerializedName("normalize") private @Nullable Boolean normalize;

  public EmbedRequest dimensions(Integer dimensions) {
    this.dimensions = dimensions;
    return this;
  }

  public EmbedRequest truncate(Boolean truncate) {
    this.truncate = truncate;
    return this;
  }

  public EmbedRequest normalize(Boolean normalize) {
    this.normalize = normalize;
    return this;
  }

  public void setInputs(Input inputs) {
    this.inputs = inputs;
  }
}
