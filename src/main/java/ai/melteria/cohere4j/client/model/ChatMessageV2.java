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

public class ChatMessageV2 extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(ChatMessageV2.class.getName());

    /**
     * Gson factory that writes this wrapper as the bare JSON of the message it holds and reads by
     * picking the one message type that fits.
     */
    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null for other types hands them back to Gson's remaining factories.
            if (!ChatMessageV2.class.isAssignableFrom(type.getRawType())) {
                return null;
            }

            // Message adapters are looked up past this factory, so each message type keeps its own
            // serialization.
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            final TypeAdapter<UserMessageV2> adapterUserMessageV2 = gson.getDelegateAdapter(this, TypeToken.get(UserMessageV2.class));
            final TypeAdapter<AssistantMessageV2> adapterAssistantMessageV2 = gson.getDelegateAdapter(this, TypeToken.get(AssistantMessageV2.class));
            final TypeAdapter<SystemMessageV2> adapterSystemMessageV2 = gson.getDelegateAdapter(this, TypeToken.get(SystemMessageV2.class));
            final TypeAdapter<ToolMessageV2> adapterToolMessageV2 = gson.getDelegateAdapter(this, TypeToken.get(ToolMessageV2.class));

            return (TypeAdapter<T>) new TypeAdapter<ChatMessageV2>() {
                @Override
                public void write(JsonWriter out, ChatMessageV2 value) throws IOException {
                    // A null wrapper and a wrapper with a null held message both serialize as JSON
                    // null.
                    if (value == null || value.getActualInstance() == null) {
                        elementAdapter.write(out, null);
                        return;
                    }

                    // check if the actual instance is of the type `UserMessageV2`
                    if (value.getActualInstance() instanceof UserMessageV2) {
                        JsonElement element = adapterUserMessageV2.toJsonTree((UserMessageV2)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `AssistantMessageV2`
                    if (value.getActualInstance() instanceof AssistantMessageV2) {
                        JsonElement element = adapterAssistantMessageV2.toJsonTree((AssistantMessageV2)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `SystemMessageV2`
                    if (value.getActualInstance() instanceof SystemMessageV2) {
                        JsonElement element = adapterSystemMessageV2.toJsonTree((SystemMessageV2)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ToolMessageV2`
                    if (value.getActualInstance() instanceof ToolMessageV2) {
                        JsonElement element = adapterToolMessageV2.toJsonTree((ToolMessageV2)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }

                    throw new IOException("Failed to serialize as the type doesn't match oneOf schemas: AssistantMessageV2, SystemMessageV2, ToolMessageV2, UserMessageV2");
                }

                @Override
                public ChatMessageV2 read(JsonReader in) throws IOException {
                    Object deserialized = null;
                    // Read into a tree once, so all four validators see the same element.
                    JsonElement jsonElement = elementAdapter.read(in);

                    // match counts how many of the four validators accept the element, from 0 to
                    // 4. All four always run, so an element that passes both the User and System
                    // validators gives match = 2 and is rejected.
                    int match = 0;
                    List<String> errorMessages = new ArrayList<>();
                    // Read only when match is 1, and by then it holds the single matching message
                    // adapter.
                    TypeAdapter actualAdapter = elementAdapter;

                    // deserialize UserMessageV2
                    try {
                        // validate the JSON object to see if any exception is thrown
                        UserMessageV2.validateJsonElement(jsonElement);
                        actualAdapter = adapterUserMessageV2;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'UserMessageV2'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format("Deserialization for UserMessageV2 failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'UserMessageV2'", e);
                    }

                    // deserialize AssistantMessageV2
                    try {
                        // validate the JSON object to see if any exception is thrown
                        AssistantMessageV2.validateJsonElement(jsonElement);
                        actualAdapter = adapterAssistantMessageV2;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'AssistantMessageV2'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format("Deserialization for AssistantMessageV2 failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'AssistantMessageV2'", e);
                    }

                    // deserialize SystemMessageV2
                    try {
                        // validate the JSON object to see if any exception is thrown
                        SystemMessageV2.validateJsonElement(jsonElement);
                        actualAdapter = adapterSystemMessageV2;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'SystemMessageV2'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format("Deserialization for SystemMessageV2 failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'SystemMessageV2'", e);
                    }

                    // deserialize ToolMessageV2
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ToolMessageV2.validateJsonElement(jsonElement);
                        actualAdapter = adapterToolMessageV2;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ToolMessageV2'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format("Deserialization for ToolMessageV2 failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ToolMessageV2'", e);
                    }

                    // Anything other than exactly one match throws below, with every collected
                    // failure message and the full JSON text. For example, an element no type
                    // accepts gives match = 0 and four messages.
                    if (match == 1) {
                        ChatMessageV2 ret = new ChatMessageV2();
                        // setActualInstance accepts only the four message classes, so the adapter
                        // result must be one of them.
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    }

                    throw new IOException(String.format("Failed deserialization for ChatMessageV2: %d classes match result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
                }
            }.nullSafe();
        }
    }
    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    public ChatMessageV2() {
        super("oneOf", Boolean.FALSE);
    }

    /**
     * Goes through setActualInstance, so null or any non-message type throws a RuntimeException.
     */
    public ChatMessageV2(Object o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    static {
        // Static map shared by all instances and returned directly by getSchemas.
        schemas.put("UserMessageV2", UserMessageV2.class);
        schemas.put("AssistantMessageV2", AssistantMessageV2.class);
        schemas.put("SystemMessageV2", SystemMessageV2.class);
        schemas.put("ToolMessageV2", ToolMessageV2.class);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return ChatMessageV2.schemas;
    }

    // Override setActualInstance to validate.
    @Override
    public void setActualInstance(Object instance) {

        // Null fails every instanceof test, so it reaches the exception at the end.
        if (instance instanceof UserMessageV2) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof AssistantMessageV2) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof SystemMessageV2) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ToolMessageV2) {
            super.setActualInstance(instance);
            return;
        }

        throw new RuntimeException("Invalid instance type. Must be AssistantMessageV2, SystemMessageV2, ToolMessageV2, UserMessageV2");
    }
    /**
    * Get the actual instance, which can be the following:
    * UserMessageV2, AssistantMessageV2, SystemMessageV2, ToolMessageV2
    *
    * @return The actual instance (UserMessageV2, AssistantMessageV2, SystemMessageV2, ToolMessageV2)
    */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `UserMessageV2`. If the actual instance is not `UserMessageV2`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `UserMessageV2`
     * @throws ClassCastException if the instance is not `UserMessageV2`
     */
    public UserMessageV2 getUserMessageV2() throws ClassCastException {
        // A null held instance casts without error, so this returns null rather than throwing.
        return (UserMessageV2)super.getActualInstance();
    }
    /**
     * Get the actual instance of `AssistantMessageV2`. If the actual instance is not `AssistantMessageV2`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `AssistantMessageV2`
     * @throws ClassCastException if the instance is not `AssistantMessageV2`
     */
    public AssistantMessageV2 getAssistantMessageV2() throws ClassCastException {
        return (AssistantMessageV2)super.getActualInstance();
    }
    /**
     * Get the actual instance of `SystemMessageV2`. If the actual instance is not `SystemMessageV2`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `SystemMessageV2`
     * @throws ClassCastException if the instance is not `SystemMessageV2`
     */
    public SystemMessageV2 getSystemMessageV2() throws ClassCastException {
        return (SystemMessageV2)super.getActualInstance();
    }
    /**
     * Get the actual instance of `ToolMessageV2`. If the actual instance is not `ToolMessageV2`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ToolMessageV2`
     * @throws ClassCastException if the instance is not `ToolMessageV2`
     */
    public ToolMessageV2 getToolMessageV2() throws ClassCastException {
        return (ToolMessageV2)super.getActualInstance();
    }
    /**
    * Validates the JSON Element and throws an exception if issues found
    *
    * @param jsonElement JSON Element
    * @throws IOException if the JSON Element is invalid with respect to ChatMessageV2
    */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        // Same exactly-one-of-four rule as the adapter's read, without building an instance. Any
        // exception a candidate validator throws counts as a non-match.
        int match = 0;
        List<String> errorMessages = new ArrayList<>();

        // validate the json string with UserMessageV2
        try {
            UserMessageV2.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format("Deserialization for UserMessageV2 failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // validate the json string with AssistantMessageV2
        try {
            AssistantMessageV2.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format("Deserialization for AssistantMessageV2 failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // validate the json string with SystemMessageV2
        try {
            SystemMessageV2.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format("Deserialization for SystemMessageV2 failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // validate the json string with ToolMessageV2
        try {
            ToolMessageV2.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format("Deserialization for ToolMessageV2 failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        // With four candidates, more than one can pass. Any count other than 1 fails here.
        if (match != 1) {
            throw new IOException(String.format("The JSON string is invalid for ChatMessageV2 with oneOf schemas: AssistantMessageV2, SystemMessageV2, ToolMessageV2, UserMessageV2. %d class(es) match the result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
        }
    }

    /**
     * Create an instance of ChatMessageV2 given an JSON string
     *
     * @param jsonString JSON string
     * @return An instance of ChatMessageV2
     * @throws IOException if the JSON string is invalid with respect to ChatMessageV2
     */
    public static ChatMessageV2 fromJson(String jsonString) throws IOException {
        // Parsing uses the Gson from JSON, so the exactly-one rule applies only when this factory
        // is registered with it.
        return JSON.getGson().fromJson(jsonString, ChatMessageV2.class);
    }

    /**
     * Convert an instance of ChatMessageV2 to an JSON string
     *
     * @return JSON string
     */
    public String toJson() {
        return JSON.getGson().toJson(this);
    }
}
