/*
 * Exercises the LLM catalogue over REST: create with capability inference, list by label, get,
 * update and delete, plus the refusals for duplicates, bad provider types, bad URLs and
 * conflicting label edits. llmJson builds a create body that points at the OpenAI-style path under
 * server.standIn. It uses the model name as the display name, the model identifier and the suite
 * label, so a random model keeps each test's LLM apart and findable. createLlm is also used by the
 * ping and proxy tests, which take the llmId it returns.
 */
package com.lanvivio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.RunningServer;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** LLM CRUD through REST with capability inference, and the rules it rests on. */
class LlmJobsTest {

    /** An OpenAI LLM at the stand-in; the model name makes it unique. */
    static String llmJson(RunningServer server, String provider, String model, String extra) {
        // The placeholders are filled in order: displayName, providerType, base URL,
        // modelIdentifier and suite label, then extra is appended raw after credentials, so extra
        // must start with a comma, as in ",\"capabilities\":{...}".
        return """
            {"displayName":"%s","providerType":"%s","endpointUrl":"%s/openai/v1",
             "modelIdentifier":"%s","labels":{"suite":"%s"},
             "credentials":{"kind":"CREDENTIAL_KIND_API_KEY","apiKey":{"inlineSecret":"sk-test"}}%s}"""
                .formatted(model, provider, server.standIn.baseUrl(), model, model, extra);
    }

    /**
     * Asserts 201 so that callers either get a usable id or stop at this point.
     */
    static String createLlm(RunningServer server, String model) throws Exception {
        var created = server.call("POST", "/v1/llms", llmJson(server, "OPENAI", model, ""));
        assertEquals(201, created.status(), created.body());
        return created.json().get("llm").get("llmId").asText();
    }

    @Test
    void createInfersMissingCapabilitiesThenListGetUpdateDelete() throws Exception {
        var server = RunningServer.get();
        // The gpt-4o prefix places the model in a family the server infers capabilities from, and
        // the UUID keeps it unique.
        String model = "gpt-4o-" + UUID.randomUUID();
        var created = server.call("POST", "/v1/llms",
                llmJson(server, "OPENAI", model, ",\"capabilities\":{\"supportsStreaming\":false}"));
        assertEquals(201, created.status(), created.body());
        String id = created.json().get("llm").get("llmId").asText();
        var capabilities = created.json().get("llm").get("capabilities");
        assertTrue(capabilities.get("supportsChat").asBoolean());
        assertFalse(capabilities.get("supportsStreaming").asBoolean(), "a given value wins");
        // Five of the six capabilities were guessed from the model family, one status each.
        assertEquals(5, created.json().get("statuses").size());
        assertEquals("LLM_CAPABILITY_INFERRED", created.json().get("statuses").get(0).get("code").asText());

        // Filtering by provider and by a suite label equal to the random model narrows the listing
        // to exactly this LLM.
        var listed = server.call("GET", "/v1/llms?providerType=OPENAI&label.suite=" + model, null);
        assertEquals(200, listed.status(), listed.body());
        assertEquals(1, listed.json().get("llms").size());

        var got = server.call("GET", "/v1/llms/" + id, null);
        assertEquals(200, got.status(), got.body());
        assertEquals("/chat/completions", got.json().get("apiPath").asText());

        // mergeLabels adds tier without removing the suite label set at creation.
        var updated = server.call("PUT", "/v1/llms/" + id,
                "{\"maxContextLength\":4096,\"mergeLabels\":{\"tier\":\"gold\"}}");
        assertEquals(200, updated.status(), updated.body());
        assertEquals(4096, updated.json().get("maxContextLength").asInt());
        assertEquals("gold", updated.json().get("labels").get("tier").asText());

        // A 204 followed by 404 on the next get shows that the delete really removed it.
        assertEquals(204, server.call("DELETE", "/v1/llms/" + id, null).status());
        assertEquals(404, server.call("GET", "/v1/llms/" + id, null).status());
    }

    @Test
    void duplicatesAndInvalidRequestsAreRefused() throws Exception {
        var server = RunningServer.get();
        String model = "llm-" + UUID.randomUUID();
        String id = createLlm(server, model);
        // Posting the same body again repeats the display name and identifier, and it is refused
        // as a conflict.
        assertEquals(409, server.call("POST", "/v1/llms", llmJson(server, "OPENAI", model, "")).status());
        // A second LLM may not be updated into a copy of the first.
        String other = createLlm(server, model + "-b");
        // Only modelIdentifier changes, yet the update is refused while displayName and the suite
        // label still differ.
        assertEquals(409, server.call("PUT", "/v1/llms/" + other,
                "{\"modelIdentifier\":\"" + model + "\"}").status());

        // An LLM body with the TEI provider type is refused.
        assertEquals(400, server.call("POST", "/v1/llms", llmJson(server, "TEI", model, "")).status());
        // Replaces the base URL with text that is not a URL; the rest of the body stays valid.
        assertEquals(400, server.call("POST", "/v1/llms",
                llmJson(server, "OPENAI", model, "").replace(server.standIn.baseUrl(), "not a url")).status());
        assertEquals(400, server.call("PUT", "/v1/llms/" + id,
                "{\"replaceLabels\":{\"a\":\"b\"},\"mergeLabels\":{\"c\":\"d\"}}").status());
        assertEquals(404, server.call("DELETE", "/v1/llms/" + UUID.randomUUID(), null).status());
        // Both LLMs are deleted so the catalogue holds no leftovers from this test.
        assertEquals(204, server.call("DELETE", "/v1/llms/" + id, null).status());
        assertEquals(204, server.call("DELETE", "/v1/llms/" + other, null).status());
    }
}
