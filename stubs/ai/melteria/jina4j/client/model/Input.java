// Stand-in for the jina4j client (the maker's own; no registry serves it): only the members
// this project calls, sending the real Jina embeddings request.
package ai.melteria.jina4j.client.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

/** The input union (one text or a list of texts); written as the bare JSON array of texts. */
@JsonAdapter(Input.Adapter.class)
public class Input {
  private final List<String> texts;

  public Input(List<String> texts) {
    this.texts = texts;
  }

  static final class Adapter extends TypeAdapter<Input> {
    @Override
    public void write(JsonWriter out, Input value) throws IOException {
      out.beginArray();
      for (String text : value.texts) {
        out.value(text);
      }
      out.endArray();
    }

    @Override
    public Input read(JsonReader in) {
      throw new UnsupportedOperationException("Input is only sent");
    }
  }
}
