package com.lanvivio.jobs;

import com.lanvivio.RunningServer;

import java.util.UUID;

/** Shared set-up for the knowledge job tests: an embedder at the stand-in and a space using it. */
final class Knowledge {
    private Knowledge() {}

    static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** A dense OpenAI-style embedder at the stand-in; returns its id. */
    static String embedder(RunningServer server) throws Exception {
        var reply = server.call("POST", "/v1/embedders", """
                {"displayName":"%s","providerType":"OPENAI","endpointUrl":"%s/openai/v1",
                 "modelIdentifier":"hash-embed","dimensionality":256,"distributionType":"DENSE",
                 "supportedModalities":["TEXT"],
                 "credentials":{"kind":"CREDENTIAL_KIND_API_KEY","apiKey":{"inlineSecret":"sk-test"}}}"""
                .formatted(unique("emb"), server.standIn.baseUrl()));
        if (reply.status() != 201) {
            throw new AssertionError("create embedder: " + reply);
        }
        return reply.json().get("embedderId").asText();
    }

    /** A space over the embedder with recursive default chunking; returns the reply of the create call. */
    static RunningServer.Reply createSpace(RunningServer server, String name, String embedderId, String labels)
            throws Exception {
        return server.call("POST", "/v1/spaces", """
                {"name":"%s","labels":%s,"spaceEmbedders":[{"embedderId":"%s","defaultRetrievalWeight":1.0}],
                 "defaultChunkingConfig":{"recursive":{"chunkSize":200,"chunkOverlap":20}}}"""
                .formatted(name, labels, embedderId));
    }

    static String space(RunningServer server, String embedderId) throws Exception {
        var reply = createSpace(server, unique("space"), embedderId, "{}");
        if (reply.status() != 201) {
            throw new AssertionError("create space: " + reply);
        }
        return reply.json().get("spaceId").asText();
    }
}
