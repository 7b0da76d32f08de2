// Stand-in for the cohere4j client (the maker's own; no registry serves it): only the members
// this project calls, sending the real Cohere v2 embed request.
package ai.melteria.cohere4j.client.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** The embeddings object of the response, one list per requested embedding type. */
public class EmbedByTypeResponseEmbeddings {
  @SerializedName("float") private @Nullable List<List<BigDecimal>> floatEmbeddings;

  public @Nullable List<List<BigDecimal>> getFloat() {
    return floatEmbeddings;
  }
}
