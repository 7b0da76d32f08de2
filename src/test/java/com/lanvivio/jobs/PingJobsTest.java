/*
 * Probes embedders, rerankers and LLMs through the ping endpoints, using targets made with the
 * create helpers of the embedder, reranker and LLM tests, each named with a UUID suffix. pingOnce
 * posts a fixed payload with a target id and a type hint. The stream test reads the reply as
 * newline-delimited JSON events: a notice first, one event with a result per probe, and a summary
 * last.
 */
package com.lanvivio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.RunningServer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Probing embedders, rerankers and LLMs at the stand-in, once and as a streamed series. */
class PingJobsTest {

    /**
     * The hint travels with the id, and a probe is refused when it does not match the target's
     * kind.
     */
    private static RunningServer.Reply pingOnce(RunningServer server, String id, String hint) throws Exception {
        return server.call("POST", "/v1/ping:once",
                "{\"targetId\":\"" + id + "\",\"targetTypeHint\":\"" + hint + "\",\"payload\":\"hello there\"}");
    }

    @Test
    void singleProbeOfEachTargetKind() throws Exception {
        var server = RunningServer.get();
        String suffix = UUID.randomUUID().toString();
        String embedder = EmbedderJobsTest.createEmbedder(server, "ping-" + suffix);
        String reranker = RerankerJobsTest.createReranker(server, "ping-" + suffix);
        String llm = LlmJobsTest.createLlm(server, "ping-" + suffix);

        // Each pair is an id and its hint, and every probe must report ok with an upstream status
        // of 200.
        for (String[] target : new String[][] {{embedder, "EMBEDDER"}, {reranker, "RERANKER"}, {llm, "LLM"}}) {
            var reply = pingOnce(server, target[0], target[1]);
            assertEquals(200, reply.status(), reply.body());
            assertTrue(reply.json().get("ok").asBoolean(), target[1] + ": " + reply.body());
            assertEquals(200, reply.json().get("httpStatus").asInt());
        }

        // A provider failure is a failed probe, not a failed call.
        String failing = LlmJobsTest.createLlm(server, "ping-" + suffix + "-err-503");
        var reply = pingOnce(server, failing, "LLM");
        assertEquals(200, reply.status(), reply.body());
        assertFalse(reply.json().get("ok").asBoolean(), reply.body());
    }

    @Test
    void streamedSeriesEndsWithASummary() throws Exception {
        var server = RunningServer.get();
        String embedder = EmbedderJobsTest.createEmbedder(server, "ping-" + UUID.randomUUID());
        // The two clock readings bracket the call, so the server's receive time must fall between
        // them.
        long before = System.currentTimeMillis();
        var reply = server.call("POST", "/v1/ping:stream",
                "{\"targetId\":\"" + embedder + "\",\"count\":3,\"intervalMs\":10,\"payloadSizeBytes\":100000}");
        long after = System.currentTimeMillis();
        assertEquals(200, reply.status(), reply.body());
        List<JsonNode> events = new ArrayList<>();
        var json = new ObjectMapper();
        // Each line of the body is parsed as one JSON event.
        for (String line : reply.body().split("\n")) {
            events.add(json.readTree(line));
        }
        assertEquals(3, events.stream().filter(event -> event.hasNonNull("result")).count(), reply.body());
        // Server times are wall-clock Unix times.
        JsonNode timing = events.stream().filter(event -> event.hasNonNull("result")).findFirst().orElseThrow()
                .get("result").get("timing");
        // Divides nanoseconds by 1_000_000 to get milliseconds, comparable with currentTimeMillis.
        long received = timing.get("serverReceivedTimeUnixNanos").asLong() / 1_000_000;
        assertTrue(received >= before && received <= after, reply.body());
        JsonNode summary = events.getLast().get("summary");
        assertEquals(3, summary.get("requests").asInt(), reply.body());
        assertEquals(3, summary.get("ok").asInt());
        // An oversized payload is cut to 8 KiB, announced by a notice and listed in the summary.
        assertEquals("PAYLOAD_CLAMPED", events.getFirst().get("notice").get("code").asText(), reply.body());
        // The applied limit comes back as the string "8192", that is 8 KiB.
        assertEquals("8192", summary.get("appliedLimits").get("max_payload_bytes").asText());
    }

    @Test
    void badTargetsAreRefused() throws Exception {
        var server = RunningServer.get();
        String embedder = EmbedderJobsTest.createEmbedder(server, "ping-" + UUID.randomUUID());
        // An embedder probed with the LLM hint is refused.
        assertEquals(400, pingOnce(server, embedder, "LLM").status(), "hint must match the target");
        assertEquals(404, pingOnce(server, UUID.randomUUID().toString(), "EMBEDDER").status());
        // A body with no targetId is refused.
        assertEquals(400, server.call("POST", "/v1/ping:once", "{\"payload\":\"x\"}").status());
        // The catalogue accepts a LLAMA_CPP reranker, but no reranker client serves that provider.
        var llamaCpp = server.call("POST", "/v1/rerankers",
                RerankerJobsTest.rerankerJson(server, "LLAMA_CPP", "ping-" + UUID.randomUUID()));
        assertEquals(201, llamaCpp.status(), llamaCpp.body());
        // The reranker was created, yet probing it is refused.
        assertEquals(400, pingOnce(server, llamaCpp.json().get("rerankerId").asText(), "RERANKER").status());
    }
}
