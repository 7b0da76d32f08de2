// Stand-in for the tei4j client (the maker's own; no registry serves it): only the members this
// project calls, sending the real text-embeddings-inference requests.
package ai.melteria.tei4j.client.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

/** The inputs union (one input or a batch); written as the bare JSON array. */
@JsonAdapter(Input.Adapter.class)
public class Input {
  private final List<InputType> inputs;

  public Input(List<InputType> inputs) {
    this.inputs = inputs;
  }

  static final class Adapter extends TypeAdapter<Input> {
    private final InputType.Adapter element = new InputType.Adapter();

    @Override
    public void write(JsonWriter out, Input value) throws IOException {
      out.beginArray();
      for (InputType input : value.inputs) {
        element.write(out, input);
      }
      out.endArray();
    }

    @Override
    public Input read(JsonReader in) {
      throw new UnsupportedOperationException("Input is only sent");
    }
  }
}
