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

public class SystemMessageV2ContentOneOfInner extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(SystemMessageV2ContentOneOfInner.class.getName());

    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings({"unchecked", "rawtype"})
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null tells Gson this factory does not handle the type, so Gson tries the
            // next registered factory.
            if (!SystemMessageV2ContentOneOfInner.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'SystemMessageV2ContentOneOfInner' and its subtypes
            }
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // getDelegateAdapter skips this factory, so this is the adapter Gson would use for
            // ChatTextContent without the oneOf wrapper logic.
            final TypeAdapter<ChatTextContent> adapterChatTextContent = gson.getDelegateAdapter(this, TypeToken.get(ChatTextContent.class));

            return (TypeAdapter<T>) new TypeAdapter<SystemMessageV2ContentOneOfInner>() {
                @Override
                public void write(JsonWriter out, SystemMessageV2ContentOneOfInner value) throws IOException {
                    // A wrapper holding no instance is written as JSON null, not as an empty
                    // object.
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

                    // Reached only when the held object is not a ChatTextContent.
                    throw new IOException("Failed to serialize as the type doesn't match oneOf schemas: ChatTextContent");
                }

                @Override
                public SystemMessageV2ContentOneOfInner read(JsonReader in) throws IOException {
                    Object deserialized = null;
                    // nullSafe() consumes a JSON null before read is called, so a null token never
                    // reaches this point.
                    JsonElement jsonElement = elementAdapter.read(in);

                    int match = 0;
                    ArrayList<String> errorMessages = new ArrayList<>();
                    TypeAdapter actualAdapter = elementAdapter;

                    // validate the JSON object to see if any exception is thrown
                    try {
                        // Any exception from the validator counts as a non-match, not just
                        // IOException. Its message is kept for the error thrown below.
                        ChatTextContent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatTextContent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatTextContent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format("Deserialization for ChatTextContent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatTextContent'", e);
                    }

                    // oneOf requires exactly one matching schema. With a single alternative, the
                    // element must simply pass ChatTextContent validation.
                    if (match == 1) {
                        SystemMessageV2ContentOneOfInner ret = new SystemMessageV2ContentOneOfInner();
                        // Parsing happens only after validation, using the adapter of the schema
                        // that matched.
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    }

                    // The message lists each schema's failure reason and the full input JSON.
                    throw new IOException(String.format("Failed deserialization for SystemMessageV2ContentOneOfInner: %d classes match result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
                }
            }.nullSafe();
        }
    }

     /**
      * Maps schema name to class and is returned by getSchemas. There is one entry because this
      * oneOf has a single alternative.
      */
     public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();
     static {
        schemas.put("ChatTextContent", ChatTextContent.class);
     }
    @Override
    public Map<String, Class<?>> getSchemas() {
        return SystemMessageV2ContentOneOfInner.schemas;
    }

      public SystemMessageV2ContentOneOfInner() {
        // Leaves the instance null, which the adapter above writes as JSON null.
        super("oneOf", Boolean.FALSE);
      }

      public SystemMessageV2ContentOneOfInner(Object o) {
        super("oneOf", Boolean.FALSE);
        // Throws RuntimeException for anything but ChatTextContent, including null.
        setActualInstance(o);
      }


  // validate the instance if it's a ChatTextContent class
  @SuppressWarnings("static-access")
  @Override
  public void setActualInstance(Object instance) {
    // instanceof is false for null, so a null argument falls through to the exception.
    if (instance instanceof ChatTextContent) {
            super.setActualInstance(instance);
            return;
    }

    throw new RuntimeException("Invalid instance type. Must be ChatTextContent");
  }

  /**
   * Get the actual instance, which can be the following:
   * ChatTextContent
   *
   * @return The actual instance (ChatTextContent)
   */
  @SuppressWarnings("static-access")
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
        // Returns null when nothing is set, because casting null does not throw.
        return (ChatTextContent) super.getActualInstance();
    }


    /**
    * Validates the JSON Element and throws an exception if issues found
    *
    * @param jsonElement JSON Element
    * @throws IOException if the JSON Element is invalid with respect to SystemMessageV2ContentOneOfInner
    */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        // Applies the same exactly-one rule as the adapter's read, but only checks the element and
        // builds nothing.
        int match = 0;
        ArrayList<String> errorMessages = new ArrayList<>();

        // validate oneOf schemas one by one
        try {
           // validate the JSON object to see if any exception is thrown
           ChatTextContent.validateJsonElement(jsonElement);
           match++;
        } catch (Exception e) {
          // deserialization failed, continue
          errorMessages.add(String.format("Deserialization for ChatTextContent failed with `%s`.", e.getMessage()));
        }


        if (match != 1) {
          throw new IOException(String.format("The JSON string is invalid for SystemMessageV2ContentOneOfInner with oneOf schemas: ChatTextContent. %d class(es) match the result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
        }
    }

    /**
    * Create an instance of SystemMessageV2ContentOneOfInner
    * given an JSON string
    *
    * @param jsonString JSON string
    * @return An instance of SystemMessageV2ContentOneOfInner
    * @throws IOException if the JSON string is invalid with respect to SystemMessageV2ContentOneOfInner
    */
    public static SystemMessageV2ContentOneOfInner fromJson(String jsonString) throws IOException {
        // Goes through the shared Gson from JSON. The match check applies only if that instance
        // has CustomTypeAdapterFactory registered.
        return JSON.getGson().fromJson(jsonString, SystemMessageV2ContentOneOfInner.class);
    }

    /**
    * Convert an instance of SystemMessageV2ContentOneOfInner to an JSON string
    *
    * @return JSON string
    */
    public String toJson() {
        return JSON.getGson().toJson(this);
    }
}
