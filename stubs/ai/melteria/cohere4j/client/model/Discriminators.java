// Part of the stand-in for the cohere4j client (the maker's own; no registry serves it).
package ai.melteria.cohere4j.client.model;

import com.google.gson.JsonElement;

import java.io.IOException;

/** Checks shared by the model validators: the JSON must be an object with a given tag value. */
final class Discriminators {
  private Discriminators() {}

  static void requireObject(JsonElement jsonElement) throws IOException {
    if (jsonElement == null || !jsonElement.isJsonObject()) {
      throw new IOException("Expected a JSON object but got " + jsonElement);
    }
  }

  static void require(JsonElement jsonElement, String field, String value) throws IOException {
    requireObject(jsonElement);
    JsonElement actual = jsonElement.getAsJsonObject().get(field);
    if (actual == null || !actual.isJsonPrimitive() || !value.equals(actual.getAsString())) {
      throw new IOException(
          "The field `" + field + "` must be \"" + value + "\" but got " + actual + ": " + jsonElement);
    }
  }
}
