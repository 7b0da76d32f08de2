package com.lanvivio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvivio.RunningServer;

import org.junit.jupiter.api.Test;

/** J2 API keys, J3 embedders and J8 spaces, through the started program's REST port. */
class CatalogueJobsTest {

    @Test
    void newApiKeyCreatesEmbedderAndSpaceUntilRevoked() throws Exception {
        var server = RunningServer.get();
        var created = server.call("POST", "/v1/api-keys", "{\"labels\": {\"purpose\": \"test\"}}");
        assertEquals(201, created.status(), created.body());
        String key = created.json().get("rawApiKey").asText();
        String keyId = created.json().get("apiKey").get("apiKeyId").asText();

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
        assertEquals(embedderId, server.call("GET", "/v1/spaces/" + spaceId, key, null)
                .json().get("spaceEmbedders").get(0).get("embedderId").asText());

        assertEquals(409, server.call("DELETE", "/v1/embedders/" + embedderId, key, null).status());
        assertEquals(400, server.call("POST", "/v1/spaces", key, "{\"name\": \"\"}").status());
        assertEquals(401, server.call("GET", "/v1/spaces/" + spaceId, null, null).status());
        assertEquals(204, server.call("DELETE", "/v1/api-keys/" + keyId, null).status());
        assertEquals(401, server.call("GET", "/v1/spaces/" + spaceId, key, null).status());
    }
}
