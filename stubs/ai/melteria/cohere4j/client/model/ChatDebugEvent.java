// Stand-in for a model class of the cohere4j client (the maker's own; no registry serves it).
// Holds only what the committed oneOf wrappers in src/main/java call.
package ai.melteria.cohere4j.client.model;

import com.google.gson.JsonElement;

import java.io.IOException;

/**
 * Cohere schema ChatDebugEvent, shared by both stream shapes: v2 events carry
 * {@code "type": "debug"}, v1 events {@code "event_type": "debug"}.
 */
public class ChatDebugEvent {
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    String field = jsonElement != null && jsonElement.isJsonObject()
        && jsonElement.getAsJsonObject().has("event_type") ? "event_type" : "type";
    Discriminators.require(jsonElement, field, "debug");
  }
}
