/*
 * Drives the reranker REST resource end to end against the shared server from RunningServer.get():
 * rerankerJson builds a create body, createReranker posts it and returns the new id, and each test
 * then exercises list, read, update and delete, or the refusal codes. Every test uses a fresh
 * random model name, which also becomes the display name and the suite label, so runs on the same
 * server neither collide nor see each other's rerankers.
 */
package com.lanvivio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvivio.RunningServer;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Reranker CRUD through REST, and the rules it rests on. */
class RerankerJobsTest {

    /** A TEI reranker at the stand-in; the model name makes it unique. */
    static String rerankerJson(RunningServer server, String provider, String model) {
        // The model string fills three slots: display name, model identifier and suite label. Only
        // the provider varies, so two calls with the same model and provider produce identical
        // bodies, which the duplicate check relies on.
        return """
            {"displayName":"%s","providerType":"%s","endpointUrl":"%s/tei",
             "modelIdentifier":"%s","labels":{"suite":"%s"}}"""
                .formatted(model, provider, server.standIn.baseUrl(), model, model);
    }

    static String createReranker(RunningServer server, String model) throws Exception {
        var created = server.call("POST", "/v1/rerankers", rerankerJson(server, "TEI", model));
        // Fails with the response body as the message unless the status is 201, so a returned id
        // always names a reranker that was created.
        assertEquals(201, created.status(), created.body());
        return created.json().get("rerankerId").asText();
    }

    @Test
    void createListGetUpdateDelete() throws Exception {
        var server = RunningServer.get();
        String model = "rr-" + UUID.randomUUID();
        String id = createReranker(server, model);

        // The label.suite filter narrows the list to the one reranker this test made, so the count
        // of 1 holds even when other rerankers exist on the server.
        var listed = server.call("GET", "/v1/rerankers?providerType=TEI&label.suite=" + model, null);
        assertEquals(200, listed.status(), listed.body());
        assertEquals(1, listed.json().get("rerankers").size());

        var got = server.call("GET", "/v1/rerankers/" + id, null);
        assertEquals(200, got.status(), got.body());
        assertEquals("/rerank", got.json().get("apiPath").asText());

        var updated = server.call("PUT", "/v1/rerankers/" + id,
                "{\"description\":\"scores by overlap\",\"replaceLabels\":{\"only\":\"this\"}}");
        assertEquals(200, updated.status(), updated.body());
        assertEquals("scores by overlap", updated.json().get("description").asText());
        // replaceLabels drops the earlier suite label entirely and leaves only the given map.
        assertEquals("{\"only\":\"this\"}", updated.json().get("labels").toString());

        assertEquals(204, server.call("DELETE", "/v1/rerankers/" + id, null).status());
        // A second delete of the same id answers 404, not 204.
        assertEquals(404, server.call("DELETE", "/v1/rerankers/" + id, null).status());
    }

    @Test
    void duplicatesAndInvalidRequestsAreRefused() throws Exception {
        var server = RunningServer.get();
        String model = "rr-" + UUID.randomUUID();
        String id = createReranker(server, model);
        // The same owner, provider, endpoint, path, model and credentials already exist.
        assertEquals(409, server.call("POST", "/v1/rerankers", rerankerJson(server, "TEI", model)).status());

        assertEquals(400, server.call("POST", "/v1/rerankers", "{\"providerType\":\"TEI\"}").status());
        // OPENAI serves no rerank endpoint; SaaS rerankers need a key.
        assertEquals(400, server.call("POST", "/v1/rerankers", rerankerJson(server, "OPENAI", model)).status());
        assertEquals(400, server.call("POST", "/v1/rerankers", rerankerJson(server, "VOYAGE", model)).status());
        assertEquals(404, server.call("GET", "/v1/rerankers/" + UUID.randomUUID(), null).status());
        // Removes the reranker so it does not stay on the shared server.
        assertEquals(204, server.call("DELETE", "/v1/rerankers/" + id, null).status());
    }
}
