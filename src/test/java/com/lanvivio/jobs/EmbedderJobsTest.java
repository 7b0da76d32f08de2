/*
 * Exercises the embedder REST resource end to end against the shared RunningServer. embedderJson
 * builds an OpenAI-type request body from the server and a name, createEmbedder posts it and
 * returns the new id, and the two tests drive create, list, get, update and delete, then the
 * requests that must be refused. Each test uses a fresh random name as its suite label, so
 * label.suite filters see only that test's embedders even though the server is shared. Other job
 * tests call createEmbedder to get an embedder to ping or proxy.
 */
package com.lanvivio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.RunningServer;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Embedder CRUD through REST, and the rules it rests on (409 while in use: CatalogueJobsTest). */
class EmbedderJobsTest {

    /** An OpenAI embedder at the stand-in, with the given display name. */
    static String embedderJson(RunningServer server, String name) {
        // The name fills both displayName and the suite label. The endpoint is the standIn base
        // URL plus /openai/v1, so a caller that replaces the base URL text keeps the same path on
        // another host. The dimensionality of 64 is the value the get check reads back.
        return """
            {"displayName":"%s","providerType":"OPENAI","endpointUrl":"%s/openai/v1",
             "modelIdentifier":"hash-embed","dimensionality":64,"distributionType":"DENSE",
             "credentials":{"kind":"CREDENTIAL_KIND_API_KEY","apiKey":{"inlineSecret":"sk-test"}},
             "labels":{"suite":"%s"}}""".formatted(name, server.standIn.baseUrl(), name);
    }

    /** Creates an embedder and returns its id as given in the Location header. */
    static String createEmbedder(RunningServer server, String name) throws Exception {
        return createEmbedder(server, name, server.standIn.baseUrl());
    }

    /** The same, with the OpenAI endpoint at baseUrl instead of the stand-in. */
    static String createEmbedder(RunningServer server, String name, String baseUrl) throws Exception {
        var created = server.call("POST", "/v1/embedders", embedderJson(server, name).replace(server.standIn.baseUrl(), baseUrl));
        assertEquals(201, created.status(), created.body());
        return created.json().get("embedderId").asText();
    }

    @Test
    void createListGetUpdateDelete() throws Exception {
        var server = RunningServer.get();
        String name = "emb-" + UUID.randomUUID();
        String id = createEmbedder(server, name);

        // Filtering on the random suite label keeps out embedders made by other tests, so exactly
        // one result is expected.
        var listed = server.call("GET", "/v1/embedders?label.suite=" + name, null);
        assertEquals(200, listed.status(), listed.body());
        assertEquals(1, listed.json().get("embedders").size());
        assertEquals(id, listed.json().get("embedders").get(0).get("embedderId").asText());
        // The caller's own user id as ownerId must find the embedder. The next check spells the
        // parameter owner_id and uses a random UUID, which must find none.
        String me = server.call("GET", "/v1/users/me", null).json().get("userId").asText();
        assertEquals(1, server.call("GET", "/v1/embedders?ownerId=" + me + "&label.suite=" + name, null)
                .json().get("embedders").size());
        assertEquals(0, server.call("GET", "/v1/embedders?owner_id=" + UUID.randomUUID() + "&label.suite=" + name, null)
                .json().get("embedders").size());

        var got = server.call("GET", "/v1/embedders/" + id, null);
        assertEquals(200, got.status(), got.body());
        assertEquals(name, got.json().get("displayName").asText());
        assertEquals(64, got.json().get("dimensionality").asInt());
        // The raw body is searched for the inline API key text, so any echo of the credentials
        // fails the test.
        assertTrue(!got.body().contains("sk-test"), "credentials never leave the server");
        // A percent-encoded endpoint is stored as given, not encoded twice.
        var encoded = server.call("POST", "/v1/embedders", embedderJson(server, name + "-enc").replace("/openai/v1", "/open%20ai/v1"));
        assertEquals(server.standIn.baseUrl() + "/open%20ai/v1", encoded.json().get("endpointUrl").asText(), encoded.body());

        // mergeLabels adds tier=gold and keeps the suite label set at creation, while displayName
        // alone is changed; the asserts that follow check all three.
        var updated = server.call("PUT", "/v1/embedders/" + id,
                "{\"displayName\":\"renamed\",\"mergeLabels\":{\"tier\":\"gold\"}}");
        assertEquals(200, updated.status(), updated.body());
        assertEquals("renamed", updated.json().get("displayName").asText());
        assertEquals("gold", updated.json().get("labels").get("tier").asText());
        assertEquals(name, updated.json().get("labels").get("suite").asText());

        // After a 204 delete, a get of the same id must answer 404.
        assertEquals(204, server.call("DELETE", "/v1/embedders/" + id, null).status());
        assertEquals(404, server.call("GET", "/v1/embedders/" + id, null).status());
    }

    @Test
    void invalidRequestsAreRefused() throws Exception {
        var server = RunningServer.get();
        String name = "emb-" + UUID.randomUUID();
        // Malformed JSON, a zero dimensionality, an unsupported provider type and a SaaS provider
        // with its credentials object cut out by the regex must each give 400.
        assertEquals(400, server.call("POST", "/v1/embedders", "{not json").status());
        assertEquals(400, server.call("POST", "/v1/embedders",
                embedderJson(server, name).replace("\"dimensionality\":64", "\"dimensionality\":0")).status());
        // LLAMA_CPP is a provider type the embedding factory cannot build a client for.
        assertEquals(400, server.call("POST", "/v1/embedders",
                embedderJson(server, name).replace("OPENAI", "LLAMA_CPP")).status());
        // A SaaS provider needs credentials.
        assertEquals(400, server.call("POST", "/v1/embedders", embedderJson(server, name).replace("OPENAI", "COHERE")
                .replaceAll("\"credentials\":\\{.*?\\}\\},", "")).status());
        // An unknown enum value in a query parameter and a malformed path id are 400, while a
        // well-formed but unknown id is 404.
        assertEquals(400, server.call("GET", "/v1/embedders?providerType=NOPE", null).status());
        assertEquals(400, server.call("GET", "/v1/embedders/not-a-uuid", null).status());
        assertEquals(404, server.call("GET", "/v1/embedders/" + UUID.randomUUID(), null).status());

        String id = createEmbedder(server, name);
        // substring(1) drops the opening brace of the body, so the caller-chosen embedderId field
        // is prepended into the same object. Reusing the id just created must give 409.
        String again = "{\"embedderId\":\"" + id + "\"," + embedderJson(server, name).substring(1);
        assertEquals(409, server.call("POST", "/v1/embedders", again).status(), "a caller-chosen id in use");
        // Setting replaceLabels and mergeLabels in one update is refused with 400.
        assertEquals(400, server.call("PUT", "/v1/embedders/" + id,
                "{\"replaceLabels\":{\"a\":\"b\"},\"mergeLabels\":{\"c\":\"d\"}}").status());
        // Deletes the embedder so it does not stay on the shared server.
        assertEquals(204, server.call("DELETE", "/v1/embedders/" + id, null).status());
    }
}
