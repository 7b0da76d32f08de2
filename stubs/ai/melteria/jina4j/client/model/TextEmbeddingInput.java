// Stand-in for the jina4j client (the maker's own; no registry serves it): only the members
// this project calls, sending the real Jina embeddings request.
package ai.melteria.jina4j.client.model;

import com.google.gson.annotations.SerializedName;

import org.jspecify.annotations.Nullable;

/** Text input of POST /v1/embeddings; unset fields are left out of the JSON. */
public class TextEmbeddingInput {
  /** The downstream task the embeddings are tuned for. */
  public enum TaskEnum {
    @SerializedName("text-matching") TEXT_MATCHING
  }

  @SerializedName("model") private @Nullable String model;
  @SerializedName("input") private @Nullable Input input;
  @SerializedName("task") private @Nullable TaskEnum task;
  @SerializedName("dimensions") private @Nullable Integer dimensions;

  public void setModel(String model) {
    this.model = model;
  }

  public void setInput(Input input) {
    this.input = input;
  }

  public void setTask(TaskEnum task) {
    this.task = task;
  }

  public void setDimensions(Integer dimensions) {
    this.dimensions = dimensions;
  }
}
