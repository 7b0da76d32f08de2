// Stand-in for the tei4j client (the maker's own; no registry serves it): only the members this
// project calls, sending the real text-embeddings-inference requests.
package ai.melteria.tei4j.client.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/** One input (a string or token IDs); written as the bare JSON string. */
@JsonAdapter(InputType.Adapter.class)
public class InputType {
  private final String text;

  public InputType(String text) {
    this.text = text;
  }

  static final class Adapter extends TypeAdapter<InputType> {
    @Override
    public void write(JsonWriter out, InputType value) throws IOException {
      out.value(value.text);
    }

    @Override
    public InputType read(JsonReader in) {
      throw new UnsupportedOperationException("InputType is only sent");
    }
  }
}
