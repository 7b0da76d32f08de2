// Stand-in for the tei4j client (the maker's own; no registry serves it): only the members this
// project calls, sending the real text-embeddings-inference requests.
package ai.melteria.tei4j.client.model;

import com.google.gson.annotations.SerializedName;

/** One non-zero entry of a sparse embedding. */
public class SparseValue {
  @SerializedName("index") private Integer index = 0;
  @SerializedName("value") private Float value = 0f;

  public Integer getIndex() {
    return index;
  }

  public Float getValue() {
    return value;
  }
}
