// Stand-in for the cohere4j client (the maker's own; no registry serves it): only the members
// this project calls, sending the real Cohere v2 embed request.
package ai.melteria.cohere4j.client.model;

import com.google.gson.annotations.SerializedName;

/** One of Cohere's embedding_types. */
public enum EmbeddingType {
  @SerializedName("float") FLOAT
}
