// Stand-in for the tei4j client (the maker's own; no registry serves it): only the members this
// project calls, sending the real text-embeddings-inference requests.
package ai.melteria.tei4j.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Body of POST /rerank; unset fields are left out of the JSON. */
public class RerankRequest {
  @SerializedName("query") private @Nullable String query;
  @SerializedName("texts") private @Nullable List<String> texts;
  @SerializedName("return_text") private @Nullable Boolean returnText;

  public RerankRequest query(String query) {
    this.query = query;
    return this;
  }

  public RerankRequest texts(List<String> texts) {
    this.texts = texts;
    return this;
  }

  public RerankRequest returnText(Boolean returnText) {
    this.returnText = returnText;
    return this;
  }
}
