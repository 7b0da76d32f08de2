// Stand-in for a model class of the cohere4j client (the maker's own; no registry serves it).
// Holds only what the committed oneOf wrappers in src/main/java call.
package ai.melteria.cohere4j.client.model;

import com.google.gson.JsonElement;

import java.io.IOException;

/** Cohere schema ToolMessageV2, told apart from its oneOf siblings by {@code "role": "tool"}. */
public class ToolMessageV2 {
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    Discriminators.require(jsonElement, "role", "tool");
  }
}
