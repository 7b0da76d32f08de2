// Stand-in for the tei4j client (the maker's own; no registry serves it): only the members this
// project calls, sending the real text-embeddings-inference requests.
package ai.melteria.tei4j.client.model;

import com.google.gson.annotations.SerializedName;

/** One entry of the /rerank answer: the text's index and its score. */
public class Rank {
  @SerializedName("index") private Integer index = 0;
  @SerializedName("score") private Float score = 0f;

  public Integer getIndex() {
    return index;
  }

  public Float getScore() {
    return score;
  }
}
