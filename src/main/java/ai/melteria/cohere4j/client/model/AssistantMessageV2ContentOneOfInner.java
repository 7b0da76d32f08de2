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
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssistantMessageV2ContentOneOfInner extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(AssistantMessageV2ContentOneOfInner.class.getName());

    /**
     * Gson factory that reads and writes this wrapper as whichever single content type it holds,
     * with no extra wrapping object in the JSON.
     */
    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null tells Gson this factory does not handle the requested type, so Gson
            // tries the next factory.
            if (!AssistantMessageV2ContentOneOfInner.class.isAssignableFrom(type.getRawType())) {
                return null;
            }

            // The content-type adapters are looked up past this factory, so the inner values are
            // read and written by their own adapters.
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            final TypeAdapter<ChatTextContent> adapterChatTextContent = gson.getDelegateAdapter(this, TypeToken.get(ChatTextContent.class));
            final TypeAdapter<ChatThinkingContent> adapterChatThinkingContent = gson.getDelegateAdapter(this, TypeToken.get(ChatThinkingContent.class));

            return (TypeAdapter<T>) new TypeAdapter<AssistantMessageV2ContentOneOfInner>() {
                @Override
                public void write(JsonWriter out, AssistantMessageV2ContentOneOfInner value) throws IOException {
                    // A wrapper whose held instance is null is written as JSON null, the same as a
                    // null wrapper.
                    if (value == null || value.getActualInstance() == null) {
                        elementAdapter.write(out, null);
                        return;
                    }

                    // check if the actual instance is of the type `ChatTextContent`
                    if (value.getActualInstance() instanceof ChatTextContent) {
                        JsonElement element = adapterChatTextContent.toJsonTree((ChatTextContent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatThinkingContent`
                    if (value.getActualInstance() instanceof ChatThinkingContent) {
                        JsonElement element = adapterChatThinkingContent.toJsonTree((ChatThinkingContent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }

                    throw new IOException("Failed to serialize as the type doesn't match oneOf schemas: ChatTextContent, ChatThinkingContent");
                }

                @Override
                public AssistantMessageV2ContentOneOfInner read(JsonReader in) throws IOException {
                    Object deserialized = null;
                    // The whole value is read into a tree first, so each candidate validator can
                    // inspect the same element.
                    JsonElement jsonElement = elementAdapter.read(in);

                    // Every candidate is tried even after one matches, so input valid for both
                    // types is counted twice and rejected rather than going to the first.
                    int match = 0;
                    List<String> errorMessages = new ArrayList<>();
                    // Used only after exactly one match, by which point it has been replaced with
                    // that candidate's adapter.
                    TypeAdapter actualAdapter = elementAdapter;

                    // deserialize ChatTextContent
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatTextContent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatTextContent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatTextContent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format("Deserialization for ChatTextContent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatTextContent'", e);
                    }

                    // deserialize ChatThinkingContent
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatThinkingContent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatThinkingContent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatThinkingContent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format("Deserialization for ChatThinkingContent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatThinkingContent'", e);
                    }

                    // Exactly one match is required. 0 means no type fits and 2 means the input is
                    // ambiguous, and both end in the IOException below. That message lists each
                    // candidate's failure and the full JSON text.
                    if (match == 1) {
                        AssistantMessageV2ContentOneOfInner ret = new AssistantMessageV2ContentOneOfInner();
                        // setActualInstance checks the type again, so the adapter result must be
                        // one of the two content classes.
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    }

                    throw new IOException(String.format("Failed deserialization for AssistantMessageV2ContentOneOfInner: %d classes match result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
                }
            }.nullSafe();
        }
    }
    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    public AssistantMessageV2ContentOneOfInner() {
        super("oneOf", Boolean.FALSE);
    }

    /**
     * Goes through setActualInstance, so null or any type other than the two content classes
     * throws a RuntimeException.
     */
    public AssistantMessageV2ContentOneOfInner(Object o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    static {
        // Static and shared by all instances, and getSchemas returns this same map.
        schemas.put("ChatTextContent", ChatTextContent.class);
        schemas.put("ChatThinkingContent", ChatThinkingContent.class);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return AssistantMessageV2ContentOneOfInner.schemas;
    }

    // Override setActualInstance to validate.
    @Override
    public void setActualInstance(Object instance) {

        // instanceof is false for null, so a null instance also falls through to the exception.
        if (instance instanceof ChatTextContent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatThinkingContent) {
            super.setActualInstance(instance);
            return;
        }

        throw new RuntimeException("Invalid instance type. Must be ChatTextContent, ChatThinkingContent");
    }
    /**
    * Get the actual instance, which can be the following:
    * ChatTextContent, ChatThinkingContent
    *
    * @return The actual instance (ChatTextContent, ChatThinkingContent)
    */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatTextContent`. If the actual instance is not `ChatTextContent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatTextContent`
     * @throws ClassCastException if the instance is not `ChatTextContent`
     */
    public ChatTextContent getChatTextContent() throws ClassCastException {
        // Casting null succeeds, so when the held instance is null this returns null instead of
        // throwing.
        return (ChatTextContent)super.getActualInstance();
    }
    /**
     * Get the actual instance of `ChatThinkingContent`. If the actual instance is not `ChatThinkingContent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatThinkingContent`
     * @throws ClassCastException if the instance is not `ChatThinkingContent`
     */
    public ChatThinkingContent getChatThinkingContent() throws ClassCastException {
        return (ChatThinkingContent)super.getActualInstance();
    }
    /**
    * Validates the JSON Element and throws an exception if issues found
    *
    * @param jsonElement JSON Element
    * @throws IOException if the JSON Element is invalid with respect to AssistantMessageV2ContentOneOfInner
    */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        // Applies the same exactly-one rule as the adapter's read, but builds nothing. Any
        // exception from a candidate validator, checked or unchecked, counts as a non-match.
        int match = 0;
        List<String> errorMessages = new ArrayList<>();

        // validate the json string with ChatTextContent
        try {
            ChatTextContent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format("Deserialization for ChatTextContent failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // validate the json string with ChatThinkingContent
        try {
            ChatThinkingContent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format("Deserialization for ChatThinkingContent failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        if (match != 1) {
            throw new IOException(String.format("The JSON string is invalid for AssistantMessageV2ContentOneOfInner with oneOf schemas: ChatTextContent, ChatThinkingContent. %d class(es) match the result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
        }
    }

    /**
     * Create an instance of AssistantMessageV2ContentOneOfInner given an JSON string
     *
     * @param jsonString JSON string
     * @return An instance of AssistantMessageV2ContentOneOfInner
     * @throws IOException if the JSON string is invalid with respect to AssistantMessageV2ContentOneOfInner
     */
    public static AssistantMessageV2ContentOneOfInner fromJson(String jsonString) throws IOException {
        // Uses the shared Gson from JSON, so the exactly-one rule applies only when this factory
        // is registered there.
        return JSON.getGson().fromJson(jsonString, AssistantMessageV2ContentOneOfInner.class);
    }

    /**
     * Convert an instance of AssistantMessageV2ContentOneOfInner to an JSON string
     *
     * @return JSON string
     */
    public String toJson() {
        return JSON.getGson().toJson(this);
    }
}
