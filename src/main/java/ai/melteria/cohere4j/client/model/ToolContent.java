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

public class ToolContent extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(ToolContent.class.getName());

    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings({"unchecked", "rawtype"})
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null tells Gson this factory does not handle the type, so Gson tries the
            // next registered factory.
            if (!ToolContent.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'ToolContent' and its subtypes
            }
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // getDelegateAdapter skips this factory, so these are the adapters Gson would use for
            // each alternative without the oneOf wrapper logic.
            final TypeAdapter<ChatTextContent> adapterChatTextContent = gson.getDelegateAdapter(this, TypeToken.get(ChatTextContent.class));
            final TypeAdapter<DocumentContent> adapterDocumentContent = gson.getDelegateAdapter(this, TypeToken.get(DocumentContent.class));

            return (TypeAdapter<T>) new TypeAdapter<ToolContent>() {
                @Override
                public void write(JsonWriter out, ToolContent value) throws IOException {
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

                    // check if the actual instance is of the type `DocumentContent`
                    if (value.getActualInstance() instanceof DocumentContent) {
                        JsonElement element = adapterDocumentContent.toJsonTree((DocumentContent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }

                    // Reached only when the held object is neither ChatTextContent nor
                    // DocumentContent.
                    throw new IOException("Failed to serialize as the type doesn't match oneOf schemas: ChatTextContent, DocumentContent");
                }

                @Override
                public ToolContent read(JsonReader in) throws IOException {
                    Object deserialized = null;
                    // nullSafe() consumes a JSON null before read is called, so a null token never
                    // reaches this point.
                    JsonElement jsonElement = elementAdapter.read(in);

                    int match = 0;
                    ArrayList<String> errorMessages = new ArrayList<>();
                    // Ends up as the adapter of the last schema that validated. It is used only
                    // when exactly one schema did.
                    TypeAdapter actualAdapter = elementAdapter;

                    // validate the JSON object to see if any exception is thrown
                    try {
                        // Any exception from a validator counts as a non-match. Its message is
                        // kept for the error thrown below.
                        ChatTextContent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatTextContent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatTextContent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format("Deserialization for ChatTextContent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatTextContent'", e);
                    }
                    // Runs even after ChatTextContent passed, so an element valid for both schemas
                    // gives match == 2.
                    try {
                        DocumentContent.validateJsonElement(jsonElement);
                        actualAdapter = adapterDocumentContent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'DocumentContent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format("Deserialization for DocumentContent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'DocumentContent'", e);
                    }

                    // An element matching both alternatives, or neither, is rejected with
                    // IOException. There is no tie-break by order.
                    if (match == 1) {
                        ToolContent ret = new ToolContent();
                        // Parsing happens only after validation, using the adapter of the single
                        // schema that matched.
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    }

                    // The message lists each schema's failure reason and the full input JSON.
                    throw new IOException(String.format("Failed deserialization for ToolContent: %d classes match result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
                }
            }.nullSafe();
        }
    }

     /**
      * Maps schema name to class for each oneOf alternative and is returned by getSchemas.
      */
     public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();
     static {
        schemas.put("ChatTextContent", ChatTextContent.class);
        schemas.put("DocumentContent", DocumentContent.class);
     }
    @Override
    public Map<String, Class<?>> getSchemas() {
        return ToolContent.schemas;
    }

      public ToolContent() {
        // Leaves the instance null, which the adapter above writes as JSON null.
        super("oneOf", Boolean.FALSE);
      }

      public ToolContent(Object o) {
        super("oneOf", Boolean.FALSE);
        // Throws RuntimeException unless the argument is a ChatTextContent or a DocumentContent,
        // including when it is null.
        setActualInstance(o);
      }


  // validate the instance if it's a ChatTextContent class
  // validate the instance if it's a DocumentContent class
  @SuppressWarnings("static-access")
  @Override
  public void setActualInstance(Object instance) {
    if (instance instanceof ChatTextContent) {
            super.setActualInstance(instance);
            return;
    }
    if (instance instanceof DocumentContent) {
            super.setActualInstance(instance);
            return;
    }

    // instanceof is false for null, so a null argument ends here.
    throw new RuntimeException("Invalid instance type. Must be ChatTextContent, DocumentContent");
  }

  /**
   * Get the actual instance, which can be the following:
   * ChatTextContent, DocumentContent
   *
   * @return The actual instance (ChatTextContent, DocumentContent)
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
        // Throws ClassCastException if a DocumentContent is held. Returns null when nothing is
        // set.
        return (ChatTextContent) super.getActualInstance();
    }


    /**
    * Get the actual instance of `DocumentContent`. If the actual instance is not `DocumentContent`,
    * the ClassCastException will be thrown.
    *
    * @return The actual instance of `DocumentContent`
    * @throws ClassCastException if the instance is not `DocumentContent`
    */
    public DocumentContent getDocumentContent() throws ClassCastException {
        // Throws ClassCastException if a ChatTextContent is held. Returns null when nothing is
        // set.
        return (DocumentContent) super.getActualInstance();
    }


    /**
    * Validates the JSON Element and throws an exception if issues found
    *
    * @param jsonElement JSON Element
    * @throws IOException if the JSON Element is invalid with respect to ToolContent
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

        // Runs regardless of the first result, so match counts every schema the element satisfies.
        try {
           // validate the JSON object to see if any exception is thrown
           DocumentContent.validateJsonElement(jsonElement);
           match++;
        } catch (Exception e) {
          // deserialization failed, continue
          errorMessages.add(String.format("Deserialization for DocumentContent failed with `%s`.", e.getMessage()));
        }


        // Rejects the element when zero schemas match and also when both do.
        if (match != 1) {
          throw new IOException(String.format("The JSON string is invalid for ToolContent with oneOf schemas: ChatTextContent, DocumentContent. %d class(es) match the result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
        }
    }

    /**
    * Create an instance of ToolContent
    * given an JSON string
    *
    * @param jsonString JSON string
    * @return An instance of ToolContent
    * @throws IOException if the JSON string is invalid with respect to ToolContent
    */
    public static ToolContent fromJson(String jsonString) throws IOException {
        // Goes through the shared Gson from JSON. The match check applies only if that instance
        // has CustomTypeAdapterFactory registered.
        return JSON.getGson().fromJson(jsonString, ToolContent.class);
    }

    /**
    * Convert an instance of ToolContent to an JSON string
    *
    * @return JSON string
    */
    public String toJson() {
        return JSON.getGson().toJson(this);
    }
}
