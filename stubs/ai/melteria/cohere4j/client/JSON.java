// Stand-in for the cohere4j client (the maker's own; no registry serves it): only the members
// this project calls, sending the real Cohere v2 embed request.
package ai.melteria.cohere4j.client;

import ai.melteria.cohere4j.client.model.AssistantMessageV2ContentOneOfInner;
import ai.melteria.cohere4j.client.model.Chat200Response;
import ai.melteria.cohere4j.client.model.ChatMessageV2;
import ai.melteria.cohere4j.client.model.StreamedChatResponse;
import ai.melteria.cohere4j.client.model.StreamedChatResponseV2;
import ai.melteria.cohere4j.client.model.SystemMessageV2ContentOneOfInner;
import ai.melteria.cohere4j.client.model.ToolContent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** The client's shared Gson, with the oneOf wrappers' adapters registered. */
public final class JSON {
  private static final Gson GSON = new GsonBuilder()
      .registerTypeAdapterFactory(new AssistantMessageV2ContentOneOfInner.CustomTypeAdapterFactory())
      .registerTypeAdapterFactory(new Chat200Response.CustomTypeAdapterFactory())
      .registerTypeAdapterFactory(new ChatMessageV2.CustomTypeAdapterFactory())
      .registerTypeAdapterFactory(new StreamedChatResponse.CustomTypeAdapterFactory())
      .registerTypeAdapterFactory(new StreamedChatResponseV2.CustomTypeAdapterFactory())
      .registerTypeAdapterFactory(new SystemMessageV2ContentOneOfInner.CustomTypeAdapterFactory())
      .registerTypeAdapterFactory(new ToolContent.CustomTypeAdapterFactory())
      .create();

  private JSON() {}

  public static Gson getGson() {
    return GSON;
  }
}
