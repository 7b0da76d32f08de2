// Stand-in for the cohere4j client (the maker's own; no registry serves it): only the members
// this project calls, sending the real Cohere v2 embed request.
package ai.melteria.cohere4j.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Body of POST /v2/embed; unset fields are left out of the JSON. */
public class Embedv2Request {
  /** How the server shortens inputs longer than max_tokens. */
  public enum TruncateEnum { END }

  @SerializedName("model") private @Nullable String model;
  @SerializedName("input_type") private @Nullable EmbedInputType inputType;
  @SerializedName("texts") private @Nullable List<String> texts;
  @SerializedName("output_dimension") private @Nullable Integer outputDimension;
  @SerializedName("max_tokens") private @Nullable Integer maxTokens;
  @SerializedName("truncate") private @Nullable TruncateEnum truncate;
  @SerializedName("embedding_types") private @Nullable List<EmbeddingType> embeddingTypes;

  public Embedv2Request model(String model) {
    this.model = model;
    return this;
  }

  public Embedv2Request inputType(EmbedInputType inputType) {
    this.inputType = inputType;
    return this;
  }

  public Embedv2Request texts(List<String> texts) {
    this.texts = texts;
    return this;
  }

  public Embedv2Request outputDimension(Integer outputDimension) {
    this.outputDimension = outputDimension;
    return this;
  }

  public Embedv2Request maxTokens(Integer maxTokens) {
    this.maxTokens = maxTokens;
    return this;
  }

  public Embedv2Request truncate(TruncateEnum truncate) {
    this.truncate = truncate;
    return this;
  }

  public Embedv2Request embeddingTypes(List<EmbeddingType> embeddingTypes) {
    this.embeddingTypes = embeddingTypes;
    return this;
  }
}
