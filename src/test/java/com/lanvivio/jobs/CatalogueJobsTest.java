package com.lanvivio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvivio.RunningServer;

import org.junit.jupiter.api.Test;

/** REST API key → embedder → space with the new key, 409 in use, 400 invalid body, 401 without a key. */
class CatalogueJobsTest {

    @Test
    void newApiKeyCreatesEmbedderAndSpace() throws Exception {
        var server = RunningServer.get();
        var created = server.call("POST", "/v1/api-keys", "{\"labels\": {\"purpose\": \"test\"}}");
        assertEquals(201, created.status(), created.body());
        String key = created.json().get("rawApiKey").asText();

        var embedder = server.call("POST", "/v1/embedders", key, """
                {"displayName": "stand-in", "providerType": "OPENAI", "endpointUrl": "%s/openai/v1",
                 "modelIdentifier": "text-embedding-3-small", "dimensionality": 64, "distributionType": "DENSE"}"""
                .formatted(server.standIn.baseUrl()));
        assertEquals(201, embedder.status(), embedder.body());
        String embedderId = embedder.json().get("embedderId").asText();

        var space = server.call("POST", "/v1/spaces", key, """
                {"name": "docs", "spaceEmbedders": [{"embedderId": "%s"}], "defaultChunkingConfig": {"none": {}}}"""
                .formatted(embedderId));
        assertEquals(201, space.status(), space.body());
        String spaceId = space.json().get("spaceId").asText();

        // The space made just above refers to this embedder, which is why the delete conflicts.
        assertEquals(409, server.call("DELETE", "/v1/embedders/" + embedderId, key, null).status());
        assertEquals(400, server.call("POST", "/v1/spaces", key, "{\"name\": \"\"}").status());
        // Every REST route reaches its service through the same AuthInterceptor; the error body carries the status.
        var anonymous = server.call("GET", "/v1/spaces/" + spaceId, null, null);
        assertEquals(401, anonymous.status());
        assertEquals(401, anonymous.json().get("status").asInt());
    }
}
