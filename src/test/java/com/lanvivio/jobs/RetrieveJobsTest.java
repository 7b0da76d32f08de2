/*
 * Checks retrieval through both the GET and POST forms of /v1/memories:retrieve against a fixture
 * built once in knowledge(). The fixture holds an embedder and a space from Knowledge, a reranker
 * and a chat LLM both registered with an inline API key, and three memories: two with topic ocean
 * and one with topic space. Each test sends a coral-reef question filtered to the ocean topic,
 * with the reranker and LLM post-processor attached. It splits the newline-delimited reply into
 * JSON events and asserts one outcome: the reef chunk appears, the nebula chunk is filtered out, a
 * rerank stage boundary is reported, and the answer mentions coral reefs.
 */
package com.lanvivio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.RunningServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Semantic retrieval with a filter, weights, a reranker and the chat post-processor. */
class RetrieveJobsTest {
    /**
     * Fully qualified factory class name, given as the post-processor name in the POST body. The
     * GET form reaches the same processor through its ppRerankerId and postProcessorLlmId
     * parameters instead.
     */
    private static final String CHAT = "com.lanvivio.retrieval.postprocess.ChatPostProcessorFactory";
    /**
     * Keeps only memories whose metadata topic is 'ocean'. This excludes the nebula memory even
     * though it also mentions coral, which is what lets assertOnlyOceanWithAnswer tell filtering
     * from ranking.
     */
    private static final String OCEAN = "CAST(val('$.topic') AS TEXT) = 'ocean'";
    private static RunningServer server;
    private static String embedderId;
    private static String spaceId;
    private static String rerankerId;
    private static String llmId;

    @BeforeAll
    static void knowledge() throws Exception {
        server = RunningServer.get();
        embedderId = Knowledge.embedder(server);
        spaceId = Knowledge.space(server, embedderId);
        String credentials = "\"credentials\":{\"kind\":\"CREDENTIAL_KIND_API_KEY\",\"apiKey\":{\"inlineSecret\":\"sk\"}}";
        var reranker = server.call("POST", "/v1/rerankers", """
                {"displayName":"%s","providerType":"TEI","endpointUrl":"%s/tei","modelIdentifier":"overlap",%s}"""
                .formatted(Knowledge.unique("rr"), server.standIn.baseUrl(), credentials));
        assertEquals(201, reranker.status(), reranker.body());
        rerankerId = reranker.json().get("rerankerId").asText();
        var llm = server.call("POST", "/v1/llms", """
                {"displayName":"%s","providerType":"CUSTOM_OPENAI_COMPATIBLE","endpointUrl":"%s/openai/v1",
                 "modelIdentifier":"quote-chat",%s}""".formatted(Knowledge.unique("llm"), server.standIn.baseUrl(), credentials));
        assertEquals(201, llm.status(), llm.body());
        // The LLM create reply nests the id under an llm object, while the reranker reply carries
        // rerankerId at the top level.
        llmId = llm.json().get("llm").get("llmId").asText();
        List<String> ids = new ArrayList<>();
        for (String[] memory : new String[][] {{"ocean", "Coral reefs grow in warm shallow ocean water."},
                {"ocean", "Tides are driven by the moon."}, {"space", "Coral-coloured nebulae glow in deep space."}}) {
            // Each memory's text and topic are spliced straight into the JSON, so they must
            // contain no double quotes or backslashes.
            ids.add(Knowledge.memory(server, spaceId, "\"originalContent\":\"" + memory[1]
                    + "\",\"contentType\":\"text/plain\",\"metadata\":{\"topic\":\"" + memory[0] + "\"}"));
        }
        // Waits for every memory to reach COMPLETED before any test runs, so the tests do not race
        // the processing of the memories; the id is the failure message.
        for (String id : ids) {
            assertEquals("COMPLETED", Knowledge.awaitProcessed(server, id), id);
        }
    }

    /**
     * Parses a 200 reply body as newline-delimited JSON, with one event per non-blank line. Any
     * other status fails the test, with the body as the message.
     */
    static List<JsonNode> events(RunningServer.Reply reply) throws Exception {
        assertEquals(200, reply.status(), reply.body());
        List<JsonNode> events = new ArrayList<>();
        for (String line : reply.body().split("\n")) {
            if (!line.isBlank()) {
                events.add(new ObjectMapper().readTree(line));
            }
        }
        return events;
    }

    static void assertOnlyOceanWithAnswer(List<JsonNode> events) {
        // path() never returns null: events without a retrieved chunk yield missing nodes, and the
        // isTextual filter drops them.
        List<String> texts = events.stream().map(e -> e.path("retrievedItem").path("chunk").path("chunk").path("chunkText"))
                .filter(JsonNode::isTextual).map(JsonNode::asText).toList();
        assertTrue(texts.contains("Coral reefs grow in warm shallow ocean water."), events.toString());
        // Each memory is one chunk, numbered within its own memory.
        assertTrue(events.stream().map(e -> e.path("retrievedItem").path("chunk").path("chunk")).filter(c -> c.has("chunkText"))
                .allMatch(c -> c.path("chunkSequenceNumber").asInt(-1) == 0), events.toString());
        assertFalse(texts.stream().anyMatch(t -> t.contains("nebulae")), events.toString());
        // Takes the first non-empty abstractReply text. If no answer came, the empty string makes
        // the contains check below fail.
        String answer = events.stream().map(e -> e.path("abstractReply").path("text").asText(""))
                .filter(t -> !t.isEmpty()).findFirst().orElse("");
        assertTrue(answer.contains("Coral reefs"), events.toString());
        assertTrue(events.stream().anyMatch(e -> e.path("resultSetBoundary").path("stageName").asText().equals("rerank")),
                events.toString());
        // Searches the whole event dump, so a RERANKING_FAILED marker anywhere fails the test even
        // when a rerank boundary was seen.
        assertFalse(events.toString().contains("RERANKING_FAILED"), events.toString());
    }

    @Test
    void getRetrieveRunsTheChatPostProcessor() throws Exception {
        // The message and filter are URL-encoded because they hold spaces, quotes and parentheses;
        // the ids go in raw. The threshold of 0 matches the POST test's relevance_threshold of
        // 0.0.
        String query = "/v1/memories:retrieve?message=" + URLEncoder.encode("Where do coral reefs grow?", StandardCharsets.UTF_8)
                + "&spaceIds=" + spaceId + "&filter=" + URLEncoder.encode(OCEAN, StandardCharsets.UTF_8)
                + "&ppRerankerId=" + rerankerId + "&postProcessorLlmId=" + llmId + "&postProcessorRelevanceThreshold=0";
        assertOnlyOceanWithAnswer(events(server.call("GET", query, null)));
    }

    @Test
    void postRetrieveWithWeightsAndPostProcessor() throws Exception {
        // OCEAN is placed inside a JSON string, which works only because it contains no double
        // quotes. The weight of 2.0 applies to the fixture's embedder.
        var reply = server.call("POST", "/v1/memories:retrieve", """
                {"message":"Where do coral reefs grow?","requestedSize":5,
                 "spaceKeys":[{"spaceId":"%s","filter":"%s","embedderWeights":[{"embedderId":"%s","weight":2.0}]}],
                 "postProcessor":{"name":"%s","config":{"reranker_id":"%s","llm_id":"%s","relevance_threshold":0.0}}}"""
                .formatted(spaceId, OCEAN, embedderId, CHAT, rerankerId, llmId));
        assertOnlyOceanWithAnswer(events(reply));
    }
}
