package ai.melteria.cohere4j.client.model;

import ai.melteria.cohere4j.client.JSON;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a streamed response from a chat request. Can be one of multiple object types:.
 *
 * <p>oneOf ChatCitationGenerationEvent, ChatDebugEvent, ChatSearchQueriesGenerationEvent,
 * ChatSearchResultsEvent, ChatStreamEndEvent, ChatStreamStartEvent, ChatTextGenerationEvent,
 * ChatToolCallsChunkEvent, ChatToolCallsGenerationEvent
 */
public class StreamedChatResponse extends AbstractOpenApiSchema {
  private static final Logger log = Logger.getLogger(StreamedChatResponse.class.getName());

  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {

      // Returning null tells Gson this factory does not handle the type, so Gson moves on to its
      // other factories for every unrelated class.
      if (!StreamedChatResponse.class.isAssignableFrom(type.getRawType())) {
        return null; // this class only serializes 'StreamedChatResponse' and its subtypes
      }
      // The generic tree adapter copies JsonElement values to and from the stream. It performs
      // both the final write and the initial read.
      final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
      // getDelegateAdapter(this, ...) asks Gson for the next adapter after this factory. Each
      // event type is therefore converted by an adapter other than this one.
      final TypeAdapter<ChatStreamStartEvent> adapterChatStreamStartEvent =
          gson.getDelegateAdapter(this, TypeToken.get(ChatStreamStartEvent.class));
      final TypeAdapter<ChatSearchQueriesGenerationEvent> adapterChatSearchQueriesGenerationEvent =
          gson.getDelegateAdapter(this, TypeToken.get(ChatSearchQueriesGenerationEvent.class));
      final TypeAdapter<ChatSearchResultsEvent> adapterChatSearchResultsEvent =
          gson.getDelegateAdapter(this, TypeToken.get(ChatSearchResultsEvent.class));
      final TypeAdapter<ChatTextGenerationEvent> adapterChatTextGenerationEvent =
          gson.getDelegateAdapter(this, TypeToken.get(ChatTextGenerationEvent.class));
      final TypeAdapter<ChatCitationGenerationEvent> adapterChatCitationGenerationEvent =
          gson.getDelegateAdapter(this, TypeToken.get(ChatCitationGenerationEvent.class));
      final TypeAdapter<ChatToolCallsGenerationEvent> adapterChatToolCallsGenerationEvent =
          gson.getDelegateAdapter(this, TypeToken.get(ChatToolCallsGenerationEvent.class));
      final TypeAdapter<ChatStreamEndEvent> adapterChatStreamEndEvent =
          gson.getDelegateAdapter(this, TypeToken.get(ChatStreamEndEvent.class));
      final TypeAdapter<ChatToolCallsChunkEvent> adapterChatToolCallsChunkEvent =
          gson.getDelegateAdapter(this, TypeToken.get(ChatToolCallsChunkEvent.class));
      final TypeAdapter<ChatDebugEvent> adapterChatDebugEvent =
          gson.getDelegateAdapter(this, TypeToken.get(ChatDebugEvent.class));

      // The adapter is wrapped with nullSafe(). A JSON null therefore reads as a null
      // StreamedChatResponse and never reaches read(), and a null value is written as JSON null
      // without reaching write().
      return (TypeAdapter<T>)
          new TypeAdapter<StreamedChatResponse>() {
            @Override
            public void write(JsonWriter out, StreamedChatResponse value) throws IOException {
              // An empty wrapper is written the same way as a null wrapper: as JSON null, with no
              // type checks.
              if (value == null || value.getActualInstance() == null) {
                elementAdapter.write(out, null);
                return;
              }

              // check if the actual instance is of the type `ChatStreamStartEvent`
              if (value.getActualInstance() instanceof ChatStreamStartEvent) {
                // The event is first turned into a tree by its own adapter and then written by the
                // tree adapter. This keeps the output identical to what the read path accepts.
                JsonElement element =
                    adapterChatStreamStartEvent.toJsonTree((ChatStreamStartEvent) value.getActualInstance());
                elementAdapter.write(out, element);
                return;
              }

              // check if the actual instance is of the type `ChatSearchQueriesGenerationEvent`
              if (value.getActualInstance() instanceof ChatSearchQueriesGenerationEvent) {
                JsonElement element =
                    adapterChatSearchQueriesGenerationEvent.toJsonTree((ChatSearchQueriesGenerationEvent) value.getActualInstance());
                elementAdapter.write(out, element);
                return;
              }

              // check if the actual instance is of the type `ChatSearchResultsEvent`
              if (value.getActualInstance() instanceof ChatSearchResultsEvent) {
                JsonElement element =
                    adapterChatSearchResultsEvent.toJsonTree((ChatSearchResultsEvent) value.getActualInstance());
                elementAdapter.write(out, element);
                return;
              }

              // check if the actual instance is of the type `ChatTextGenerationEvent`
              if (value.getActualInstance() instanceof ChatTextGenerationEvent) {
                JsonElement element =
                    adapterChatTextGenerationEvent.toJsonTree((ChatTextGenerationEvent) value.getActualInstance());
                elementAdapter.write(out, element);
                return;
              }

              // check if the actual instance is of the type `ChatCitationGenerationEvent`
              if (value.getActualInstance() instanceof ChatCitationGenerationEvent) {
                JsonElement element =
                    adapterChatCitationGenerationEvent.toJsonTree((ChatCitationGenerationEvent) value.getActualInstance());
                elementAdapter.write(out, element);
                return;
              }

              // check if the actual instance is of the type `ChatToolCallsGenerationEvent`
              if (value.getActualInstance() instanceof ChatToolCallsGenerationEvent) {
                JsonElement element =
                    adapterChatToolCallsGenerationEvent.toJsonTree((ChatToolCallsGenerationEvent) value.getActualInstance());
                elementAdapter.write(out, element);
                return;
              }

              // check if the actual instance is of the type `ChatStreamEndEvent`
              if (value.getActualInstance() instanceof ChatStreamEndEvent) {
                JsonElement element =
                    adapterChatStreamEndEvent.toJsonTree((ChatStreamEndEvent) value.getActualInstance());
                elementAdapter.write(out, element);
                return;
              }

              // check if the actual instance is of the type `ChatToolCallsChunkEvent`
              if (value.getActualInstance() instanceof ChatToolCallsChunkEvent) {
                JsonElement element =
                    adapterChatToolCallsChunkEvent.toJsonTree((ChatToolCallsChunkEvent) value.getActualInstance());
                elementAdapter.write(out, element);
                return;
              }

              // check if the actual instance is of the type `ChatDebugEvent`
              if (value.getActualInstance() instanceof ChatDebugEvent) {
                JsonElement element =
                    adapterChatDebugEvent.toJsonTree((ChatDebugEvent) value.getActualInstance());
                elementAdapter.write(out, element);
                return;
              }

              // Any other instance type stops serialization with an IOException instead of writing
              // a partial value.
              throw new IOException(
                  "Failed to serialize as the type doesn't match oneOf schemas: ChatCitationGenerationEvent, ChatDebugEvent, ChatSearchQueriesGenerationEvent, ChatSearchResultsEvent, ChatStreamEndEvent, ChatStreamStartEvent, ChatTextGenerationEvent, ChatToolCallsChunkEvent, ChatToolCallsGenerationEvent");
            }

            @Override
            public StreamedChatResponse read(JsonReader in) throws IOException {
              // This variable is never assigned. The converted object comes straight from
              // actualAdapter.fromJsonTree.
              Object deserialized = null;
              // The stream is read once into a tree, so all nine candidates validate the same
              // element and the chosen adapter can convert it without reading the stream again.
              JsonElement jsonElement = elementAdapter.read(in);
              int match = 0;
              // The starting value is only a placeholder. It is read solely when match is 1, and
              // by then a matching candidate has always replaced it.
              TypeAdapter actualAdapter = elementAdapter;
              // Every rejected candidate adds one entry. A successful read therefore leaves eight
              // messages unused, and a read with no match reports all nine in the exception.
              ArrayList<String> errorMessages = new ArrayList<>();

              // deserialize ChatStreamStartEvent
              try {
                // validate the JSON object to see if any exception is thrown
                ChatStreamStartEvent.validateJsonElement(jsonElement);
                actualAdapter = adapterChatStreamStartEvent;
                match++;
                // Match and mismatch logs use FINER, so they stay silent unless that level is
                // enabled for this logger.
                log.log(Level.FINER, "Input data matches schema 'ChatStreamStartEvent'");
              } catch (Exception e) {
                // deserialization failed, continue
                errorMessages.add(String.format("Deserialization for ChatStreamStartEvent failed with `%s`.", e.getMessage()));
                // The exception is logged together with the message. Its text also goes into
                // errorMessages for the final failure report.
                log.log(Level.FINER, "Input data does not match schema 'ChatStreamStartEvent'", e);
              }

              // deserialize ChatSearchQueriesGenerationEvent
              try {
                // validate the JSON object to see if any exception is thrown
                ChatSearchQueriesGenerationEvent.validateJsonElement(jsonElement);
                actualAdapter = adapterChatSearchQueriesGenerationEvent;
                match++;
                log.log(Level.FINER, "Input data matches schema 'ChatSearchQueriesGenerationEvent'");
              } catch (Exception e) {
                // deserialization failed, continue
                errorMessages.add(String.format("Deserialization for ChatSearchQueriesGenerationEvent failed with `%s`.", e.getMessage()));
                log.log(Level.FINER, "Input data does not match schema 'ChatSearchQueriesGenerationEvent'", e);
              }

              // deserialize ChatSearchResultsEvent
              try {
                // validate the JSON object to see if any exception is thrown
                ChatSearchResultsEvent.validateJsonElement(jsonElement);
                actualAdapter = adapterChatSearchResultsEvent;
                match++;
                log.log(Level.FINER, "Input data matches schema 'ChatSearchResultsEvent'");
              } catch (Exception e) {
                // deserialization failed, continue
                errorMessages.add(String.format("Deserialization for ChatSearchResultsEvent failed with `%s`.", e.getMessage()));
                log.log(Level.FINER, "Input data does not match schema 'ChatSearchResultsEvent'", e);
              }

              // deserialize ChatTextGenerationEvent
              try {
                // validate the JSON object to see if any exception is thrown
                ChatTextGenerationEvent.validateJsonElement(jsonElement);
                actualAdapter = adapterChatTextGenerationEvent;
                match++;
                log.log(Level.FINER, "Input data matches schema 'ChatTextGenerationEvent'");
              } catch (Exception e) {
                // deserialization failed, continue
                errorMessages.add(String.format("Deserialization for ChatTextGenerationEvent failed with `%s`.", e.getMessage()));
                log.log(Level.FINER, "Input data does not match schema 'ChatTextGenerationEvent'", e);
              }

              // deserialize ChatCitationGenerationEvent
              try {
                // validate the JSON object to see if any exception is thrown
                ChatCitationGenerationEvent.validateJsonElement(jsonElement);
                actualAdapter = adapterChatCitationGenerationEvent;
                match++;
                log.log(Level.FINER, "Input data matches schema 'ChatCitationGenerationEvent'");
              } catch (Exception e) {
                // deserialization failed, continue
                errorMessages.add(String.format("Deserialization for ChatCitationGenerationEvent failed with `%s`.", e.getMessage()));
                log.log(Level.FINER, "Input data does not match schema 'ChatCitationGenerationEvent'", e);
              }

              // deserialize ChatToolCallsGenerationEvent
              try {
                // validate the JSON object to see if any exception is thrown
                ChatToolCallsGenerationEvent.validateJsonElement(jsonElement);
                actualAdapter = adapterChatToolCallsGenerationEvent;
                match++;
                log.log(Level.FINER, "Input data matches schema 'ChatToolCallsGenerationEvent'");
              } catch (Exception e) {
                // deserialization failed, continue
                errorMessages.add(String.format("Deserialization for ChatToolCallsGenerationEvent failed with `%s`.", e.getMessage()));
                log.log(Level.FINER, "Input data does not match schema 'ChatToolCallsGenerationEvent'", e);
              }

              // deserialize ChatStreamEndEvent
              try {
                // validate the JSON object to see if any exception is thrown
                ChatStreamEndEvent.validateJsonElement(jsonElement);
                actualAdapter = adapterChatStreamEndEvent;
                match++;
                log.log(Level.FINER, "Input data matches schema 'ChatStreamEndEvent'");
              } catch (Exception e) {
                // deserialization failed, continue
                errorMessages.add(String.format("Deserialization for ChatStreamEndEvent failed with `%s`.", e.getMessage()));
                log.log(Level.FINER, "Input data does not match schema 'ChatStreamEndEvent'", e);
              }

              // deserialize ChatToolCallsChunkEvent
              try {
                // validate the JSON object to see if any exception is thrown
                ChatToolCallsChunkEvent.validateJsonElement(jsonElement);
                actualAdapter = adapterChatToolCallsChunkEvent;
                match++;
                log.log(Level.FINER, "Input data matches schema 'ChatToolCallsChunkEvent'");
              } catch (Exception e) {
                // deserialization failed, continue
                errorMessages.add(String.format("Deserialization for ChatToolCallsChunkEvent failed with `%s`.", e.getMessage()));
                log.log(Level.FINER, "Input data does not match schema 'ChatToolCallsChunkEvent'", e);
              }

              // deserialize ChatDebugEvent
              try {
                // validate the JSON object to see if any exception is thrown
                ChatDebugEvent.validateJsonElement(jsonElement);
                actualAdapter = adapterChatDebugEvent;
                match++;
                log.log(Level.FINER, "Input data matches schema 'ChatDebugEvent'");
              } catch (Exception e) {
                // deserialization failed, continue
                errorMessages.add(String.format("Deserialization for ChatDebugEvent failed with `%s`.", e.getMessage()));
                log.log(Level.FINER, "Input data does not match schema 'ChatDebugEvent'", e);
              }

              // Exactly one candidate must accept the element. Zero matches means no schema fits,
              // and two or more means the payload is ambiguous. Both cases throw, even though
              // actualAdapter then holds the last matching adapter.
              if (match == 1) {
                StreamedChatResponse ret = new StreamedChatResponse();
                // The freshly built object goes through setActualInstance, so the same type check
                // applies as for objects built by hand.
                ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                return ret;
              }

              // The message contains the match count, every collected failure text and the full
              // JSON. For example, "2 classes match result" means two event schemas both accepted
              // the element.
              throw new IOException(
                  String.format(
                      "Failed deserialization for StreamedChatResponse: %d classes match result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s",
                      match, errorMessages, jsonElement.toString()));
            }
          }.nullSafe();
    }
  }

  // store a list of schema names defined in oneOf
  public static final Map<String, Class<?>> schemas = new HashMap<>();

  /**
   * The actual instance is not set here, so it stays whatever the parent holds until
   * setActualInstance is called.
   */
  public StreamedChatResponse() {
    super("oneOf", Boolean.FALSE);
  }

  /**
   * Passing an object that is not one of the nine event types throws from setActualInstance. A
   * half-built wrapper is never returned.
   */
  public StreamedChatResponse(Object o) {
    super("oneOf", Boolean.FALSE);
    setActualInstance(o);
  }

  static {
    // There are nine names, one per event type, and each key equals its class's simple name.
    schemas.put("ChatStreamStartEvent", ChatStreamStartEvent.class);
    schemas.put("ChatSearchQueriesGenerationEvent", ChatSearchQueriesGenerationEvent.class);
    schemas.put("ChatSearchResultsEvent", ChatSearchResultsEvent.class);
    schemas.put("ChatTextGenerationEvent", ChatTextGenerationEvent.class);
    schemas.put("ChatCitationGenerationEvent", ChatCitationGenerationEvent.class);
    schemas.put("ChatToolCallsGenerationEvent", ChatToolCallsGenerationEvent.class);
    schemas.put("ChatStreamEndEvent", ChatStreamEndEvent.class);
    schemas.put("ChatToolCallsChunkEvent", ChatToolCallsChunkEvent.class);
    schemas.put("ChatDebugEvent", ChatDebugEvent.class);
  }

  @Override
  public Map<String, Class<?>> getSchemas() {
    // This returns the shared static map itself, not a copy.
    return StreamedChatResponse.schemas;
  }

  /**
   * Set the instance that matches the oneOf child schema, check the instance parameter is valid
   * against the oneOf child schemas: ChatCitationGenerationEvent, ChatDebugEvent,
   * ChatSearchQueriesGenerationEvent, ChatSearchResultsEvent, ChatStreamEndEvent,
   * ChatStreamStartEvent, ChatTextGenerationEvent, ChatToolCallsChunkEvent,
   * ChatToolCallsGenerationEvent
   *
   * <p>It could be an instance of the 'oneOf' schemas. The oneOf child schemas may themselves be a
   * composed schema (allOf, anyOf, oneOf).
   */
  @Override
  public void setActualInstance(Object instance) {
    // null fails every instanceof test here. Passing null therefore ends in the RuntimeException
    // below rather than clearing the instance.
    if (instance instanceof ChatStreamStartEvent) {
      super.setActualInstance(instance);
      return;
    }

    if (instance instanceof ChatSearchQueriesGenerationEvent) {
      super.setActualInstance(instance);
      return;
    }

    if (instance instanceof ChatSearchResultsEvent) {
      super.setActualInstance(instance);
      return;
    }

    if (instance instanceof ChatTextGenerationEvent) {
      super.setActualInstance(instance);
      return;
    }

    if (instance instanceof ChatCitationGenerationEvent) {
      super.setActualInstance(instance);
      return;
    }

    if (instance instanceof ChatToolCallsGenerationEvent) {
      super.setActualInstance(instance);
      return;
    }

    if (instance instanceof ChatStreamEndEvent) {
      super.setActualInstance(instance);
      return;
    }

    if (instance instanceof ChatToolCallsChunkEvent) {
      super.setActualInstance(instance);
      return;
    }

    if (instance instanceof ChatDebugEvent) {
      super.setActualInstance(instance);
      return;
    }

    // This method admits only instances of the nine event types. Anything else, including null, is
    // rejected before reaching the parent.
    throw new RuntimeException(
        "Invalid instance type. Must be ChatCitationGenerationEvent, ChatDebugEvent, ChatSearchQueriesGenerationEvent, ChatSearchResultsEvent, ChatStreamEndEvent, ChatStreamStartEvent, ChatTextGenerationEvent, ChatToolCallsChunkEvent, ChatToolCallsGenerationEvent");
  }

  /**
   * Get the actual instance, which can be the following: ChatCitationGenerationEvent,
   * ChatDebugEvent, ChatSearchQueriesGenerationEvent, ChatSearchResultsEvent, ChatStreamEndEvent,
   * ChatStreamStartEvent, ChatTextGenerationEvent, ChatToolCallsChunkEvent,
   * ChatToolCallsGenerationEvent
   *
   * @return The actual instance (ChatCitationGenerationEvent, ChatDebugEvent,
   *     ChatSearchQueriesGenerationEvent, ChatSearchResultsEvent, ChatStreamEndEvent,
   *     ChatStreamStartEvent, ChatTextGenerationEvent, ChatToolCallsChunkEvent,
   *     ChatToolCallsGenerationEvent)
   */
  @Override
  public Object getActualInstance() {
    // The stored object is returned as is. Callers test its type or use one of the typed getters
    // below.
    return super.getActualInstance();
  }

  /**
   * Get the actual instance of `ChatStreamStartEvent`. If the actual instance is not `ChatStreamStartEvent`, the
   * ClassCastException will be thrown.
   *
   * @return The actual instance of `ChatStreamStartEvent`
   * @throws ClassCastException if the instance is not `ChatStreamStartEvent`
   */
  public ChatStreamStartEvent getChatStreamStartEvent() throws ClassCastException {
    // The cast throws ClassCastException for any other event type. When no instance is set,
    // casting null yields null instead of throwing.
    return (ChatStreamStartEvent) super.getActualInstance();
  }

  /**
   * Get the actual instance of `ChatSearchQueriesGenerationEvent`. If the actual instance is not `ChatSearchQueriesGenerationEvent`, the
   * ClassCastException will be thrown.
   *
   * @return The actual instance of `ChatSearchQueriesGenerationEvent`
   * @throws ClassCastException if the instance is not `ChatSearchQueriesGenerationEvent`
   */
  public ChatSearchQueriesGenerationEvent getChatSearchQueriesGenerationEvent() throws ClassCastException {
    // The same cast rule applies: another event type throws, and an unset instance returns null.
    return (ChatSearchQueriesGenerationEvent) super.getActualInstance();
  }

  /**
   * Get the actual instance of `ChatSearchResultsEvent`. If the actual instance is not `ChatSearchResultsEvent`, the
   * ClassCastException will be thrown.
   *
   * @return The actual instance of `ChatSearchResultsEvent`
   * @throws ClassCastException if the instance is not `ChatSearchResultsEvent`
   */
  public ChatSearchResultsEvent getChatSearchResultsEvent() throws ClassCastException {
    // The same cast rule applies: another event type throws, and an unset instance returns null.
    return (ChatSearchResultsEvent) super.getActualInstance();
  }

  /**
   * Get the actual instance of `ChatTextGenerationEvent`. If the actual instance is not `ChatTextGenerationEvent`, the
   * ClassCastException will be thrown.
   *
   * @return The actual instance of `ChatTextGenerationEvent`
   * @throws ClassCastException if the instance is not `ChatTextGenerationEvent`
   */
  public ChatTextGenerationEvent getChatTextGenerationEvent() throws ClassCastException {
    // The same cast rule applies: another event type throws, and an unset instance returns null.
    return (ChatTextGenerationEvent) super.getActualInstance();
  }

  /**
   * Get the actual instance of `ChatCitationGenerationEvent`. If the actual instance is not `ChatCitationGenerationEvent`, the
   * ClassCastException will be thrown.
   *
   * @return The actual instance of `ChatCitationGenerationEvent`
   * @throws ClassCastException if the instance is not `ChatCitationGenerationEvent`
   */
  public ChatCitationGenerationEvent getChatCitationGenerationEvent() throws ClassCastException {
    // The same cast rule applies: another event type throws, and an unset instance returns null.
    return (ChatCitationGenerationEvent) super.getActualInstance();
  }

  /**
   * Get the actual instance of `ChatToolCallsGenerationEvent`. If the actual instance is not `ChatToolCallsGenerationEvent`, the
   * ClassCastException will be thrown.
   *
   * @return The actual instance of `ChatToolCallsGenerationEvent`
   * @throws ClassCastException if the instance is not `ChatToolCallsGenerationEvent`
   */
  public ChatToolCallsGenerationEvent getChatToolCallsGenerationEvent() throws ClassCastException {
    // The same cast rule applies: another event type throws, and an unset instance returns null.
    return (ChatToolCallsGenerationEvent) super.getActualInstance();
  }

  /**
   * Get the actual instance of `ChatStreamEndEvent`. If the actual instance is not `ChatStreamEndEvent`, the
   * ClassCastException will be thrown.
   *
   * @return The actual instance of `ChatStreamEndEvent`
   * @throws ClassCastException if the instance is not `ChatStreamEndEvent`
   */
  public ChatStreamEndEvent getChatStreamEndEvent() throws ClassCastException {
    // The same cast rule applies: another event type throws, and an unset instance returns null.
    return (ChatStreamEndEvent) super.getActualInstance();
  }

  /**
   * Get the actual instance of `ChatToolCallsChunkEvent`. If the actual instance is not `ChatToolCallsChunkEvent`, the
   * ClassCastException will be thrown.
   *
   * @return The actual instance of `ChatToolCallsChunkEvent`
   * @throws ClassCastException if the instance is not `ChatToolCallsChunkEvent`
   */
  public ChatToolCallsChunkEvent getChatToolCallsChunkEvent() throws ClassCastException {
    // The same cast rule applies: another event type throws, and an unset instance returns null.
    return (ChatToolCallsChunkEvent) super.getActualInstance();
  }

  /**
   * Get the actual instance of `ChatDebugEvent`. If the actual instance is not `ChatDebugEvent`, the
   * ClassCastException will be thrown.
   *
   * @return The actual instance of `ChatDebugEvent`
   * @throws ClassCastException if the instance is not `ChatDebugEvent`
   */
  public ChatDebugEvent getChatDebugEvent() throws ClassCastException {
    // The same cast rule applies: another event type throws, and an unset instance returns null.
    return (ChatDebugEvent) super.getActualInstance();
  }

  /**
   * Validates the JSON Element and throws an exception if issues found
   *
   * @param jsonElement JSON Element
   * @throws IOException if the JSON Element is invalid with respect to StreamedChatResponse
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    // This applies the same exactly-one rule as the read path but builds no object. It lets a
    // caller reject an element before converting it.
    int match = 0;
    ArrayList<String> errorMessages = new ArrayList<>();

    // validate the json string with ChatStreamStartEvent
    try {
      // Each candidate is tried even after an earlier one matched, because a second match must be
      // counted to detect ambiguity.
      ChatStreamStartEvent.validateJsonElement(jsonElement);
      match++;
    } catch (Exception e) {
      // The exception is caught broadly, so any failure inside a candidate's validator counts as a
      // mismatch rather than aborting the loop.
      errorMessages.add(String.format("Deserialization for ChatStreamStartEvent failed with `%s`.", e.getMessage()));
      // continue to the next one
    }

    // validate the json string with ChatSearchQueriesGenerationEvent
    try {
      ChatSearchQueriesGenerationEvent.validateJsonElement(jsonElement);
      match++;
    } catch (Exception e) {
      errorMessages.add(String.format("Deserialization for ChatSearchQueriesGenerationEvent failed with `%s`.", e.getMessage()));
      // continue to the next one
    }

    // validate the json string with ChatSearchResultsEvent
    try {
      ChatSearchResultsEvent.validateJsonElement(jsonElement);
      match++;
    } catch (Exception e) {
      errorMessages.add(String.format("Deserialization for ChatSearchResultsEvent failed with `%s`.", e.getMessage()));
      // continue to the next one
    }

    // validate the json string with ChatTextGenerationEvent
    try {
      ChatTextGenerationEvent.validateJsonElement(jsonElement);
      match++;
    } catch (Exception e) {
      errorMessages.add(String.format("Deserialization for ChatTextGenerationEvent failed with `%s`.", e.getMessage()));
      // continue to the next one
    }

    // validate the json string with ChatCitationGenerationEvent
    try {
      ChatCitationGenerationEvent.validateJsonElement(jsonElement);
      match++;
    } catch (Exception e) {
      errorMessages.add(String.format("Deserialization for ChatCitationGenerationEvent failed with `%s`.", e.getMessage()));
      // continue to the next one
    }

    // validate the json string with ChatToolCallsGenerationEvent
    try {
      ChatToolCallsGenerationEvent.validateJsonElement(jsonElement);
      match++;
    } catch (Exception e) {
      errorMessages.add(String.format("Deserialization for ChatToolCallsGenerationEvent failed with `%s`.", e.getMessage()));
      // continue to the next one
    }

    // validate the json string with ChatStreamEndEvent
    try {
      ChatStreamEndEvent.validateJsonElement(jsonElement);
      match++;
    } catch (Exception e) {
      errorMessages.add(String.format("Deserialization for ChatStreamEndEvent failed with `%s`.", e.getMessage()));
      // continue to the next one
    }

    // validate the json string with ChatToolCallsChunkEvent
    try {
      ChatToolCallsChunkEvent.validateJsonElement(jsonElement);
      match++;
    } catch (Exception e) {
      errorMessages.add(String.format("Deserialization for ChatToolCallsChunkEvent failed with `%s`.", e.getMessage()));
      // continue to the next one
    }

    // validate the json string with ChatDebugEvent
    try {
      ChatDebugEvent.validateJsonElement(jsonElement);
      match++;
    } catch (Exception e) {
      errorMessages.add(String.format("Deserialization for ChatDebugEvent failed with `%s`.", e.getMessage()));
      // continue to the next one
    }

    // A count of 0 and a count of 2 or more fail alike. For example, an element accepted by both
    // ChatStreamStartEvent and ChatDebugEvent gives match 2 and throws.
    if (match != 1) {
      throw new IOException(
          String.format(
              "The JSON string is invalid for StreamedChatResponse with oneOf schemas: ChatCitationGenerationEvent, ChatDebugEvent, ChatSearchQueriesGenerationEvent, ChatSearchResultsEvent, ChatStreamEndEvent, ChatStreamStartEvent, ChatTextGenerationEvent, ChatToolCallsChunkEvent, ChatToolCallsGenerationEvent. %d class(es) match the result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s",
              match, errorMessages, jsonElement.toString()));
    }
  }

  /**
   * Create an instance of StreamedChatResponse given a JSON string
   *
   * @param jsonString JSON string
   * @return An instance of StreamedChatResponse
   * @throws IOException if the JSON string is invalid with respect to StreamedChatResponse
   */
  public static StreamedChatResponse fromJson(String jsonString) throws IOException {
    // Parsing goes through the shared Gson from JSON.getGson(), so the result depends on the
    // adapter that instance holds for this class.
    return JSON.getGson().fromJson(jsonString, StreamedChatResponse.class);
  }

  /**
   * Convert an instance of StreamedChatResponse to a JSON string
   *
   * @return JSON string
   */
  public String toJson() {
    // Serialization also goes through the shared Gson. An instance of any type other than the nine
    // fails there rather than here.
    return JSON.getGson().toJson(this);
  }
}
