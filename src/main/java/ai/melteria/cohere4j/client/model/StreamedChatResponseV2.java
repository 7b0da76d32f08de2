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
 * StreamedChatResponseV2
 */
public class StreamedChatResponseV2 extends AbstractOpenApiSchema {
    /**
     * Used only by the per-schema logging in read, at FINER, so the trail of matches and misses
     * appears only when that level is enabled for this logger.
     */
    private static final Logger log = Logger.getLogger(StreamedChatResponseV2.class.getName());

    /**
     * Gson factory that resolves the oneOf. On write it hands off to the adapter of whichever
     * event the wrapper holds; on read it accepts the JSON only if exactly one event type
     * validates it.
     */
    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null tells Gson this factory does not handle the type, so Gson moves on to
            // the next factory.
            if (!StreamedChatResponseV2.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'StreamedChatResponseV2' and its subtypes
            }
            // Works on raw trees and links the stream to the per-type delegates, which read and
            // write trees here.
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // Each event adapter is looked up past this factory, the usual Gson way to reach the
            // adapter that would have been chosen without it.
            final TypeAdapter<ChatMessageStartEvent> adapterChatMessageStartEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatMessageStartEvent.class));
            final TypeAdapter<ChatContentStartEvent> adapterChatContentStartEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatContentStartEvent.class));
            final TypeAdapter<ChatContentDeltaEvent> adapterChatContentDeltaEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatContentDeltaEvent.class));
            final TypeAdapter<ChatContentEndEvent> adapterChatContentEndEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatContentEndEvent.class));
            final TypeAdapter<ChatToolPlanDeltaEvent> adapterChatToolPlanDeltaEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatToolPlanDeltaEvent.class));
            final TypeAdapter<ChatToolCallStartEvent> adapterChatToolCallStartEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatToolCallStartEvent.class));
            final TypeAdapter<ChatToolCallDeltaEvent> adapterChatToolCallDeltaEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatToolCallDeltaEvent.class));
            final TypeAdapter<ChatToolCallEndEvent> adapterChatToolCallEndEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatToolCallEndEvent.class));
            final TypeAdapter<ChatMessageEndEvent> adapterChatMessageEndEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatMessageEndEvent.class));
            final TypeAdapter<ChatDebugEvent> adapterChatDebugEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatDebugEvent.class));

            // The adapter is wrapped with nullSafe, so a JSON null reads back as a null
            // StreamedChatResponseV2 and a null wrapper is written as JSON null before write or
            // read below are entered; read therefore never sees a JSON null token.
            return (TypeAdapter<T>) new TypeAdapter<StreamedChatResponseV2>() {
                @Override
                public void write(JsonWriter out, StreamedChatResponseV2 value) throws IOException {
                    // The value == null test cannot fire behind nullSafe, but a wrapper made with
                    // the no-argument constructor has no actual instance; that case is written as
                    // JSON null rather than failing.
                    if (value == null || value.getActualInstance() == null) {
                        elementAdapter.write(out, null);
                        return;
                    }

                    // check if the actual instance is of the type `ChatContentDeltaEvent`
                    if (value.getActualInstance() instanceof ChatContentDeltaEvent) {
                        // These checks run in alphabetical order, unlike the order read tries the
                        // schemas; the first instanceof that succeeds picks the delegate, so the
                        // order matters only if an instance is assignable to more than one event
                        // type.
                        JsonElement element = adapterChatContentDeltaEvent.toJsonTree((ChatContentDeltaEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatContentEndEvent`
                    if (value.getActualInstance() instanceof ChatContentEndEvent) {
                        JsonElement element = adapterChatContentEndEvent.toJsonTree((ChatContentEndEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatContentStartEvent`
                    if (value.getActualInstance() instanceof ChatContentStartEvent) {
                        JsonElement element = adapterChatContentStartEvent.toJsonTree((ChatContentStartEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatDebugEvent`
                    if (value.getActualInstance() instanceof ChatDebugEvent) {
                        JsonElement element = adapterChatDebugEvent.toJsonTree((ChatDebugEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatMessageEndEvent`
                    if (value.getActualInstance() instanceof ChatMessageEndEvent) {
                        JsonElement element = adapterChatMessageEndEvent.toJsonTree((ChatMessageEndEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatMessageStartEvent`
                    if (value.getActualInstance() instanceof ChatMessageStartEvent) {
                        JsonElement element = adapterChatMessageStartEvent.toJsonTree((ChatMessageStartEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatToolCallDeltaEvent`
                    if (value.getActualInstance() instanceof ChatToolCallDeltaEvent) {
                        JsonElement element = adapterChatToolCallDeltaEvent.toJsonTree((ChatToolCallDeltaEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatToolCallEndEvent`
                    if (value.getActualInstance() instanceof ChatToolCallEndEvent) {
                        JsonElement element = adapterChatToolCallEndEvent.toJsonTree((ChatToolCallEndEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatToolCallStartEvent`
                    if (value.getActualInstance() instanceof ChatToolCallStartEvent) {
                        JsonElement element = adapterChatToolCallStartEvent.toJsonTree((ChatToolCallStartEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatToolPlanDeltaEvent`
                    if (value.getActualInstance() instanceof ChatToolPlanDeltaEvent) {
                        JsonElement element = adapterChatToolPlanDeltaEvent.toJsonTree((ChatToolPlanDeltaEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }

                    // Reached only when the actual instance is none of the ten event types;
                    // setActualInstance in this class refuses such values, so a wrapper filled
                    // through it does not get here.
                    throw new IOException("Failed to serialize as the type doesn't match oneOf schemas: ChatContentDeltaEvent, ChatContentEndEvent, ChatContentStartEvent, ChatDebugEvent, ChatMessageEndEvent, ChatMessageStartEvent, ChatToolCallDeltaEvent, ChatToolCallEndEvent, ChatToolCallStartEvent, ChatToolPlanDeltaEvent");
                }

                @Override
                public StreamedChatResponseV2 read(JsonReader in) throws IOException {
                    Object deserialized = null;
                    // The whole value is read into a tree first because the stream can be consumed
                    // only once, while every candidate schema must be checked against the same
                    // input.
                    JsonElement jsonElement = elementAdapter.read(in);

                    // Every schema is tried even after one has matched, so that input accepted by
                    // two or more schemas is caught and rejected instead of quietly taking the
                    // first.
                    int match = 0;
                    ArrayList<String> errorMessages = new ArrayList<>();
                    // Raw type so it can hold any of the ten delegates. Its starting value is
                    // never used to build a result, because a result is built only when match is
                    // 1, and by then one of the assignments below has replaced it.
                    TypeAdapter actualAdapter = elementAdapter;

                    // deserialize ChatMessageStartEvent
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatMessageStartEvent.validateJsonElement(jsonElement);
                        // If several schemas match, later ones overwrite this, but the count check
                        // below rejects that case, so the last match never wins.
                        actualAdapter = adapterChatMessageStartEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatMessageStartEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format("Deserialization for ChatMessageStartEvent failed with `%s`.", e.getMessage()));
                        // Failure messages are collected for every schema that does not match,
                        // even when exactly one does; they are shown only if the count is not 1.
                        // For a normal event nine of the ten checks fail, and each logs its
                        // exception at FINER.
                        log.log(Level.FINER, "Input data does not match schema 'ChatMessageStartEvent'", e);
                    }

                    // deserialize ChatContentStartEvent
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatContentStartEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatContentStartEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatContentStartEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format("Deserialization for ChatContentStartEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatContentStartEvent'", e);
                    }

                    // deserialize ChatContentDeltaEvent
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatContentDeltaEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatContentDeltaEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatContentDeltaEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format("Deserialization for ChatContentDeltaEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatContentDeltaEvent'", e);
                    }

                    // deserialize ChatContentEndEvent
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatContentEndEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatContentEndEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatContentEndEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format("Deserialization for ChatContentEndEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatContentEndEvent'", e);
                    }

                    // deserialize ChatToolPlanDeltaEvent
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatToolPlanDeltaEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatToolPlanDeltaEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatToolPlanDeltaEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format("Deserialization for ChatToolPlanDeltaEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatToolPlanDeltaEvent'", e);
                    }

                    // deserialize ChatToolCallStartEvent
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatToolCallStartEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatToolCallStartEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatToolCallStartEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format("Deserialization for ChatToolCallStartEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatToolCallStartEvent'", e);
                    }

                    // deserialize ChatToolCallDeltaEvent
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatToolCallDeltaEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatToolCallDeltaEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatToolCallDeltaEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format("Deserialization for ChatToolCallDeltaEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatToolCallDeltaEvent'", e);
                    }

                    // deserialize ChatToolCallEndEvent
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatToolCallEndEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatToolCallEndEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatToolCallEndEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format("Deserialization for ChatToolCallEndEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatToolCallEndEvent'", e);
                    }

                    // deserialize ChatMessageEndEvent
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatMessageEndEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatMessageEndEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatMessageEndEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format("Deserialization for ChatMessageEndEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatMessageEndEvent'", e);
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

                    // Exactly one match is required, as oneOf demands; zero matches and several
                    // matches both end in the exception below. For example, an object that passes
                    // both ChatContentStartEvent and ChatContentEndEvent validation gives match 2
                    // and is rejected, even though either type alone would have accepted it.
                    if (match == 1) {
                        StreamedChatResponseV2 ret = new StreamedChatResponseV2();
                        // The chosen delegate builds the event from the same tree that was
                        // validated, so the stream is not read a second time.
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    }

                    // The message carries the match count, every collected per-schema failure and
                    // the full JSON text of the input.
                    throw new IOException(String.format("Failed deserialization for StreamedChatResponseV2: %d classes match result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
                }
            }.nullSafe();
        }
    }

    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    /**
     * Leaves the actual instance unset; the adapter above writes such a wrapper as JSON null, and
     * the typed getters return null.
     */
    public StreamedChatResponseV2() {
        super("oneOf", Boolean.FALSE);
    }

    /**
     * Goes through the overridden setActualInstance, so a null argument or any object outside the
     * ten event types throws during construction.
     */
    public StreamedChatResponseV2(Object o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    static {
        // This registration order matches the order in which read and validateJsonElement try the
        // schemas, not the alphabetical order used by write and the error messages.
        schemas.put("ChatMessageStartEvent", ChatMessageStartEvent.class);
        schemas.put("ChatContentStartEvent", ChatContentStartEvent.class);
        schemas.put("ChatContentDeltaEvent", ChatContentDeltaEvent.class);
        schemas.put("ChatContentEndEvent", ChatContentEndEvent.class);
        schemas.put("ChatToolPlanDeltaEvent", ChatToolPlanDeltaEvent.class);
        schemas.put("ChatToolCallStartEvent", ChatToolCallStartEvent.class);
        schemas.put("ChatToolCallDeltaEvent", ChatToolCallDeltaEvent.class);
        schemas.put("ChatToolCallEndEvent", ChatToolCallEndEvent.class);
        schemas.put("ChatMessageEndEvent", ChatMessageEndEvent.class);
        schemas.put("ChatDebugEvent", ChatDebugEvent.class);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        // Returns the shared static map itself, so any change made through it is seen by every
        // instance.
        return StreamedChatResponseV2.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * ChatMessageStartEvent, ChatContentStartEvent, ChatContentDeltaEvent, ChatContentEndEvent, ChatToolPlanDeltaEvent, ChatToolCallStartEvent, ChatToolCallDeltaEvent, ChatToolCallEndEvent, ChatMessageEndEvent, ChatDebugEvent
     *
     * It could be an instance of the 'oneOf' schemas.
     */
    @Override
    public void setActualInstance(Object instance) {
        // A null argument fails every instanceof test and so ends in the RuntimeException below.
        if (instance instanceof ChatMessageStartEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatContentStartEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatContentDeltaEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatContentEndEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatToolPlanDeltaEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatToolCallStartEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatToolCallDeltaEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatToolCallEndEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatMessageEndEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatDebugEvent) {
            super.setActualInstance(instance);
            return;
        }

        // An unchecked exception, unlike the IOException thrown on the JSON paths, so callers
        // passing a wrong type get no compile-time prompt to handle it.
        throw new RuntimeException("Invalid instance type. Must be ChatContentDeltaEvent, ChatContentEndEvent, ChatContentStartEvent, ChatDebugEvent, ChatMessageEndEvent, ChatMessageStartEvent, ChatToolCallDeltaEvent, ChatToolCallEndEvent, ChatToolCallStartEvent, ChatToolPlanDeltaEvent");
    }

    /**
     * Get the actual instance, which can be the following:
     * ChatMessageStartEvent, ChatContentStartEvent, ChatContentDeltaEvent, ChatContentEndEvent, ChatToolPlanDeltaEvent, ChatToolCallStartEvent, ChatToolCallDeltaEvent, ChatToolCallEndEvent, ChatMessageEndEvent, ChatDebugEvent
     *
     * @return The actual instance (ChatMessageStartEvent, ChatContentStartEvent, ChatContentDeltaEvent, ChatContentEndEvent, ChatToolPlanDeltaEvent, ChatToolCallStartEvent, ChatToolCallDeltaEvent, ChatToolCallEndEvent, ChatMessageEndEvent, ChatDebugEvent)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatMessageStartEvent`. If the actual instance is not `ChatMessageStartEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatMessageStartEvent`
     * @throws ClassCastException if the instance is not `ChatMessageStartEvent`
     */
    public ChatMessageStartEvent getChatMessageStartEvent() throws ClassCastException {
        // A cast of null succeeds, so while no instance is set this and the other typed getters
        // return null instead of throwing ClassCastException.
        return (ChatMessageStartEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatContentStartEvent`. If the actual instance is not `ChatContentStartEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatContentStartEvent`
     * @throws ClassCastException if the instance is not `ChatContentStartEvent`
     */
    public ChatContentStartEvent getChatContentStartEvent() throws ClassCastException {
        return (ChatContentStartEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatContentDeltaEvent`. If the actual instance is not `ChatContentDeltaEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatContentDeltaEvent`
     * @throws ClassCastException if the instance is not `ChatContentDeltaEvent`
     */
    public ChatContentDeltaEvent getChatContentDeltaEvent() throws ClassCastException {
        return (ChatContentDeltaEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatContentEndEvent`. If the actual instance is not `ChatContentEndEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatContentEndEvent`
     * @throws ClassCastException if the instance is not `ChatContentEndEvent`
     */
    public ChatContentEndEvent getChatContentEndEvent() throws ClassCastException {
        return (ChatContentEndEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatToolPlanDeltaEvent`. If the actual instance is not `ChatToolPlanDeltaEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatToolPlanDeltaEvent`
     * @throws ClassCastException if the instance is not `ChatToolPlanDeltaEvent`
     */
    public ChatToolPlanDeltaEvent getChatToolPlanDeltaEvent() throws ClassCastException {
        return (ChatToolPlanDeltaEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatToolCallStartEvent`. If the actual instance is not `ChatToolCallStartEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatToolCallStartEvent`
     * @throws ClassCastException if the instance is not `ChatToolCallStartEvent`
     */
    public ChatToolCallStartEvent getChatToolCallStartEvent() throws ClassCastException {
        return (ChatToolCallStartEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatToolCallDeltaEvent`. If the actual instance is not `ChatToolCallDeltaEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatToolCallDeltaEvent`
     * @throws ClassCastException if the instance is not `ChatToolCallDeltaEvent`
     */
    public ChatToolCallDeltaEvent getChatToolCallDeltaEvent() throws ClassCastException {
        return (ChatToolCallDeltaEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatToolCallEndEvent`. If the actual instance is not `ChatToolCallEndEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatToolCallEndEvent`
     * @throws ClassCastException if the instance is not `ChatToolCallEndEvent`
     */
    public ChatToolCallEndEvent getChatToolCallEndEvent() throws ClassCastException {
        return (ChatToolCallEndEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatMessageEndEvent`. If the actual instance is not `ChatMessageEndEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatMessageEndEvent`
     * @throws ClassCastException if the instance is not `ChatMessageEndEvent`
     */
    public ChatMessageEndEvent getChatMessageEndEvent() throws ClassCastException {
        return (ChatMessageEndEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatDebugEvent`. If the actual instance is not `ChatDebugEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatDebugEvent`
     * @throws ClassCastException if the instance is not `ChatDebugEvent`
     */
    public ChatDebugEvent getChatDebugEvent() throws ClassCastException {
        return (ChatDebugEvent)super.getActualInstance();
    }


    /**
     * Validates the JSON Element and throws an exception if issues are found
     *
     * @param jsonElement JSON Element
     * @throws IOException if the JSON Element is invalid with respect to StreamedChatResponseV2
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        // Applies the same exactly-one rule as read, but builds no instance and logs nothing;
        // every schema is still checked so that a double match is caught.
        int match = 0;
        ArrayList<String> errorMessages = new ArrayList<>();

        // validate the json string with ChatMessageStartEvent
        try {
            ChatMessageStartEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format("Deserialization for ChatMessageStartEvent failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        // validate the json string with ChatContentStartEvent
        try {
            ChatContentStartEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format("Deserialization for ChatContentStartEvent failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        // validate the json string with ChatContentDeltaEvent
        try {
            ChatContentDeltaEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format("Deserialization for ChatContentDeltaEvent failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        // validate the json string with ChatContentEndEvent
        try {
            ChatContentEndEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format("Deserialization for ChatContentEndEvent failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        // validate the json string with ChatToolPlanDeltaEvent
        try {
            ChatToolPlanDeltaEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format("Deserialization for ChatToolPlanDeltaEvent failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        // validate the json string with ChatToolCallStartEvent
        try {
            ChatToolCallStartEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format("Deserialization for ChatToolCallStartEvent failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        // validate the json string with ChatToolCallDeltaEvent
        try {
            ChatToolCallDeltaEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format("Deserialization for ChatToolCallDeltaEvent failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        // validate the json string with ChatToolCallEndEvent
        try {
            ChatToolCallEndEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format("Deserialization for ChatToolCallEndEvent failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        // validate the json string with ChatMessageEndEvent
        try {
            ChatMessageEndEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format("Deserialization for ChatMessageEndEvent failed with `%s`.", e.getMessage()));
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

        // Both zero matches and two or more matches fail here.
        if (match != 1) {
            throw new IOException(String.format("The JSON string is invalid for StreamedChatResponseV2 with oneOf schemas: ChatContentDeltaEvent, ChatContentEndEvent, ChatContentStartEvent, ChatDebugEvent, ChatMessageEndEvent, ChatMessageStartEvent, ChatToolCallDeltaEvent, ChatToolCallEndEvent, ChatToolCallStartEvent, ChatToolPlanDeltaEvent. %d class(es) match the result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
        }
    }

    /**
     * Create an instance of StreamedChatResponseV2 given a JSON string
     *
     * @param jsonString JSON string
     * @return An instance of StreamedChatResponseV2
     * @throws IOException if the JSON string is invalid with respect to StreamedChatResponseV2
     */
    public static StreamedChatResponseV2 fromJson(String jsonString) throws IOException {
        // Parsing goes through the shared Gson from JSON, so the exactly-one rule applies only if
        // that Gson has CustomTypeAdapterFactory registered; the JSON text null gives back null
        // rather than a wrapper.
        return JSON.getGson().fromJson(jsonString, StreamedChatResponseV2.class);
    }

    /**
     * Convert an instance of StreamedChatResponseV2 to an JSON string
     *
     * @return JSON string
     */
    public String toJson() {
        // If the shared Gson uses CustomTypeAdapterFactory, a wrapper with no actual instance
        // comes out as the text null.
        return JSON.getGson().toJson(this);
    }
}
