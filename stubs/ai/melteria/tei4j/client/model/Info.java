// Stand-in for the tei4j client (the maker's own; no registry serves it): only the members this
// project calls, sending the real text-embeddings-inference requests.
package ai.melteria.tei4j.client.model;

import com.google.gson.annotations.SerializedName;

import org.jspecify.annotations.Nullable;

/** 200 body of GET /info; fields not listed here are ignored. */
public class Info {
  @SerializedName("max_client_batch_size") private @Nullable Integer maxClientBatchSize;

  public @Nullable Integer getMaxClientBatchSize() {
    return maxClientBatchSize;
  }
}
