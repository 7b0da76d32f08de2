// Stand-in for the cohere4j client (the maker's own; no registry serves it): only the members
// this project calls, sending the real Cohere v2 embed request.
package ai.melteria.cohere4j.client.model;

import com.google.gson.annotations.SerializedName;

/** Cohere's input_type for v3+ embedding models. */
public enum EmbedInputType {
  @SerializedName("search_document") SEARCH_DOCUMENT,
  @SerializedName("search_query") SEARCH_QUERY
}
