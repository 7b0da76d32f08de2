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

public class Chat200Response extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(Chat200Response.class.getName());

    /**
     * Gson factory that maps this wrapper straight to the JSON of its held response type, either
     * non-streamed or streamed.
     */
    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null lets Gson try other factories for types this one does not handle.
            if (!Chat200Response.class.isAssignableFrom(type.getRawType())) {
                return null;
            }

            // Delegate adapters are looked up past this factory, so each response type is handled
            // by its own adapter.
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            final TypeAdapter<NonStreamedChatResponse> adapterNonStreamedChatResponse = gson.getDelegateAdapter(this, TypeToken.get(NonStreamedChatResponse.class));
            final TypeAdapter<StreamedChatResponse> adapterStreamedChatResponse = gson.getDelegateAdapter(this, TypeToken.get(StreamedChatResponse.class));

            return (TypeAdapter<T>) new TypeAdapter<Chat200Response>() {
                @Override
                public void write(JsonWriter out, Chat200Response value) throws IOException {
                    // A null wrapper and a wrapper holding null both serialize as JSON null.
                    if (value == null || value.getActualInstance() == null) {
                        elementAdapter.write(out, null);
                        return;
                    }

                    // check if the actual instance is of the type `NonStreamedChatResponse`
                    if (value.getActualInstance() instanceof NonStreamedChatResponse) {
                        JsonElement element = adapterNonStreamedChatResponse.toJsonTree((NonStreamedChatResponse)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `StreamedChatResponse`
                    if (value.getActualInstance() instanceof StreamedChatResponse) {
                        JsonElement element = adapterStreamedChatResponse.toJsonTree((StreamedChatResponse)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }

                    throw new IOException("Failed to serialize as the type doesn't match oneOf schemas: NonStreamedChatResponse, StreamedChatResponse");
                }

                @Override
                public Chat200Response read(JsonReader in) throws IOException {
                    Object deserialized = null;
                    // The value is read once into a tree, and both validators then run against
                    // that same element.
                    JsonElement jsonElement = elementAdapter.read(in);

                    // Both validators always run. An element accepted by NonStreamedChatResponse
                    // and StreamedChatResponse gives match = 2 and is rejected, not resolved to
                    // either.
                    int match = 0;
                    List<String> errorMessages = new ArrayList<>();
                    // Read only when match is 1, and by then it is the matching response adapter.
                    TypeAdapter actualAdapter = elementAdapter;

                    // deserialize NonStreamedChatResponse
                    try {
                        // validate the JSON object to see if any exception is thrown
                        NonStreamedChatResponse.validateJsonElement(jsonElement);
                        actualAdapter = adapterNonStreamedChatResponse;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'NonStreamedChatResponse'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format("Deserialization for NonStreamedChatResponse failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'NonStreamedChatResponse'", e);
                    }

                    // deserialize StreamedChatResponse
                    try {
                        // validate the JSON object to see if any exception is thrown
                        StreamedChatResponse.validateJsonElement(jsonElement);
                        actualAdapter = adapterStreamedChatResponse;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'StreamedChatResponse'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format("Deserialization for StreamedChatResponse failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'StreamedChatResponse'", e);
                    }

                    // 0 matches means neither shape fits and 2 means both do, and either throws
                    // below. The exception text includes both failure messages and the whole JSON
                    // element.
                    if (match == 1) {
                        Chat200Response ret = new Chat200Response();
                        // setActualInstance accepts only the two response classes, so a mismatched
                        // adapter result would throw here.
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    }

                    throw new IOException(String.format("Failed deserialization for Chat200Response: %d classes match result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
                }
            }.nullSafe();
        }
    }
    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    public Chat200Response() {
        super("oneOf", Boolean.FALSE);
    }

    /**
     * Null or an unlisted type throws a RuntimeException from setActualInstance.
     */
    public Chat200Response(Object o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    static {
        // One map shared by every instance, filled once when the class loads.
        schemas.put("NonStreamedChatResponse", NonStreamedChatResponse.class);
        schemas.put("StreamedChatResponse", StreamedChatResponse.class);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return Chat200Response.schemas;
    }

    // Override setActualInstance to validate.
    @Override
    public void setActualInstance(Object instance) {

        // A null argument fails both instanceof tests and reaches the exception.
        if (instance instanceof NonStreamedChatResponse) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof StreamedChatResponse) {
            super.setActualInstance(instance);
            return;
        }

        throw new RuntimeException("Invalid instance type. Must be NonStreamedChatResponse, StreamedChatResponse");
    }
    /**
    * Get the actual instance, which can be the following:
    * NonStreamedChatResponse, StreamedChatResponse
    *
    * @return The actual instance (NonStreamedChatResponse, StreamedChatResponse)
    */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `NonStreamedChatResponse`. If the actual instance is not `NonStreamedChatResponse`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `NonStreamedChatResponse`
     * @throws ClassCastException if the instance is not `NonStreamedChatResponse`
     */
    public NonStreamedChatResponse getNonStreamedChatResponse() throws ClassCastException {
        // A null held instance is returned as null, because only a non-null instance of another
        // type fails the cast.
        return (NonStreamedChatResponse)super.getActualInstance();
    }
    /**
     * Get the actual instance of `StreamedChatResponse`. If the actual instance is not `StreamedChatResponse`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `StreamedChatResponse`
     * @throws ClassCastException if the instance is not `StreamedChatResponse`
     */
    public StreamedChatResponse getStreamedChatResponse() throws ClassCastException {
        return (StreamedChatResponse)super.getActualInstance();
    }
    /**
    * Validates the JSON Element and throws an exception if issues found
    *
    * @param jsonElement JSON Element
    * @throws IOException if the JSON Element is invalid with respect to Chat200Response
    */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        // Standalone check with the same exactly-one rule as the adapter's read. A candidate that
        // throws any exception counts as a non-match.
        int match = 0;
        List<String> errorMessages = new ArrayList<>();

        // validate the json string with NonStreamedChatResponse
        try {
            NonStreamedChatResponse.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format("Deserialization for NonStreamedChatResponse failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // validate the json string with StreamedChatResponse
        try {
            StreamedChatResponse.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format("Deserialization for StreamedChatResponse failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        if (match != 1) {
            throw new IOException(String.format("The JSON string is invalid for Chat200Response with oneOf schemas: NonStreamedChatResponse, StreamedChatResponse. %d class(es) match the result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
        }
    }

    /**
     * Create an instance of Chat200Response given an JSON string
     *
     * @param jsonString JSON string
     * @return An instance of Chat200Response
     * @throws IOException if the JSON string is invalid with respect to Chat200Response
     */
    public static Chat200Response fromJson(String jsonString) throws IOException {
        // Parsing goes through the Gson from JSON, and the exactly-one rule holds only if this
        // factory is registered there.
        return JSON.getGson().fromJson(jsonString, Chat200Response.class);
    }

    /**
     * Convert an instance of Chat200Response to an JSON string
     *
     * @return JSON string
     */
    public String toJson() {
        return JSON.getGson().toJson(this);
    }
}
