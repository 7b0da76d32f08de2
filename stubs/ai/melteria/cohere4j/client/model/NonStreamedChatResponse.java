// Stand-in for a model class of the cohere4j client (the maker's own; no registry serves it).
// Holds only what the committed oneOf wrappers in src/main/java call.
package ai.melteria.cohere4j.client.model;

import com.google.gson.JsonElement;

import java.io.IOException;

/**
 * Cohere schema NonStreamedChatResponse (v1 chat): requires the string {@code text} and has no
 * {@code event_type}, which only the streamed events carry.
 */
public class NonStreamedChatResponse {
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    Discriminators.requireObject(jsonElement);
    var object = jsonElement.getAsJsonObject();
    if (object.has("event_type")) {
      throw new IOException("The field `event_type` is not defined in NonStreamedChatResponse: " + jsonElement);
    }
    JsonElement text = object.get("text");
    if (text == null || !text.isJsonPrimitive() || !text.getAsJsonPrimitive().isString()) {
      throw new IOException("The required field `text` is missing or not a string: " + jsonElement);
    }
  }
}
