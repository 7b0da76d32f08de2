/*
 * Static helpers shared by the job tests. Each creation helper posts JSON to the shared server and
 * throws an AssertionError holding the whole reply unless it gets 201, then returns the new id, so
 * callers can chain embedder, space and memory. awaitProcessed polls a memory until its processing
 * ends. count runs SQL directly against the per-process e2e database.
 */
package com.lanvivio.jobs;

import com.lanvivio.RunningServer;

import java.sql.DriverManager;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

/** Shared set-up for the knowledge job tests: an embedder at the stand-in and a space using it. */
final class Knowledge {
    /**
     * Only static helpers; no instances.
     */
    private Knowledge() {}

    static String unique(String prefix) {
        // The first 8 characters of a UUID string are hex digits, because its first dash sits at
        // index 8: "emb" gives something like emb-1a2b3c4d.
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** A dense OpenAI-style embedder at the stand-in; returns its id. */
    static String embedder(RunningServer server) throws Exception {
        // Unlike EmbedderJobsTest's body, this one asks for 256 dimensions and declares TEXT as
        // the only modality.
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
        // labels is spliced in as raw JSON, so callers pass an object literal such as {}; name and
        // embedderId are not escaped.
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

    /** Posts a memory (JSON body fields after spaceId); returns its id. */
    static String memory(RunningServer server, String spaceId, String fields) throws Exception {
        // fields is spliced in after spaceId, so "a":1 yields {"spaceId":"…","a":1}; it must be
        // valid JSON members with no leading comma.
        var reply = server.call("POST", "/v1/memories", "{\"spaceId\":\"" + spaceId + "\"," + fields + "}");
        if (reply.status() != 201) {
            throw new AssertionError("create memory: " + reply);
        }
        return reply.json().get("memoryId").asText();
    }

    /** Polls the memory until it leaves PENDING/PROCESSING (at most 60 s); returns its status. */
    static String awaitProcessed(RunningServer server, String memoryId) throws Exception {
        Instant deadline = Instant.now().plus(Duration.ofSeconds(60));
        while (true) {
            String status = server.call("GET", "/v1/memories/" + memoryId, null).json()
                    .get("processingStatus").asText();
            // && binds tighter than ||, so the loop returns either on a status other than PENDING
            // and PROCESSING or once the deadline passes; on timeout the caller gets the last
            // PENDING or PROCESSING status and must check for it.
            if (!status.equals("PENDING") && !status.equals("PROCESSING") || Instant.now().isAfter(deadline)) {
                return status;
            }
            // At 500 ms per poll, the 60 s deadline allows about 120 requests.
            Thread.sleep(500);
        }
    }

    /** Rows of the given SQL count (one uuid parameter, ?::uuid) in the started program's database. */
    static long count(String sql, String id) throws Exception {
        String base = System.getenv("LANVIVIO_TEST_DB_URL");
        // The same database-name rewrite as AdminJobsTest: the last path segment becomes
        // lanvivio_e2e_<pid>, and any query string is kept.
        String url = base.replaceFirst("/[^/?]+(\\?|$)", "/lanvivio_e2e_" + ProcessHandle.current().pid() + "$1");
        try (var connection = DriverManager.getConnection(url);
                var statement = connection.prepareStatement(sql)) {
            statement.setString(1, id);
            try (var rows = statement.executeQuery()) {
                // An aggregate like count(*) always yields exactly one row, so next() is not
                // checked.
                rows.next();
                return rows.getLong(1);
            }
        }
    }

    /**
     * Because of the join, a chunk with several dense pointers is counted once per pointer, and
     * chunks with none are not counted.
     */
    static final String CHUNKS_WITH_VECTORS = "SELECT count(*) FROM lanvivio.memory_chunk c"
            + " JOIN lanvivio.dense_chunk_pointer p ON p.chunk_id = c.chunk_id WHERE c.memory_id = ?::uuid";
}
