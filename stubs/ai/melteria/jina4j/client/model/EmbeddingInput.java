// Stand-in for the jina4j client (the maker's own; no registry serves it): only the members
// this project calls, sending the real Jina embeddings request.
package ai.melteria.jina4j.client.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/** The request body union; written as the bare JSON of the input it holds. */
@JsonAdapter(EmbeddingInput.Adapter.class)
public class EmbeddingInput {
  private static final Gson GSON = new Gson();

  private final TextEmbeddingInput textEmbeddingInput;

  public EmbeddingInput(TextEmbeddingInput textEmbeddingInput) {
    this.textEmbeddingInput = textEmbeddingInput;
  }

  static final class Adapter extends TypeAdapter<EmbeddingInput> {
    @Override
    public void write(JsonWriter out, EmbeddingInput value) throws IOException {
      GSON.toJson(value.textEmbeddingInput, TextEmbeddingInput.class, out);
    }

    @Override
    public EmbeddingInput read(JsonReader in) {
      throw new UnsupportedOperationException("EmbeddingInput is only sent");
    }
  }
}
