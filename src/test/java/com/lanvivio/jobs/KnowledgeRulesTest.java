/*
 * Drives the running server over REST to check the status codes that spaces, memories, retrieval
 * and OCR return for bad or missing input. One embedder and one space are made once before all
 * tests and held in static fields, so every test shares that space and any memories it adds stay
 * there. Knowledge builds embedders, spaces and memories, and server.call returns a reply carrying
 * the status and body. The tests assert only statuses and reply text, never stored rows.
 */
package com.lanvivio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.RunningServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Rules and error paths the space, memory, retrieval and OCR jobs rest on. */
class KnowledgeRulesTest {
    /**
     * Shared by every test in the class and set in space() before any of them runs.
     */
    private static RunningServer server;
    private static String embedderId;
    private static String spaceId;

    /**
     * Runs once per class, so no test may delete spaceId or the embedder behind it.
     */
    @BeforeAll
    static void space() throws Exception {
        server = RunningServer.get();
        embedderId = Knowledge.embedder(server);
        spaceId = Knowledge.space(server, embedderId);
    }

    @Test
    void spaceCreationNeedsKnownEmbedderAndChunking() throws Exception {
        // A random UUID names no embedder, so the create is refused as not found.
        assertEquals(404, Knowledge.createSpace(server, Knowledge.unique("s"), UUID.randomUUID().toString(), "{}").status());
        // A known embedder but no defaultChunkingConfig is refused as a bad request.
        assertEquals(400, server.call("POST", "/v1/spaces", "{\"name\":\"" + Knowledge.unique("s")
                + "\",\"spaceEmbedders\":[{\"embedderId\":\"" + embedderId + "\",\"defaultRetrievalWeight\":1.0}]}").status());
        // An empty spaceEmbedders list with a "none" chunking kind is refused; the test does not
        // tell which of the two causes it.
        assertEquals(400, server.call("POST", "/v1/spaces", "{\"name\":\"x\",\"spaceEmbedders\":[],"
                + "\"defaultChunkingConfig\":{\"none\":{}}}").status());
        // replaceLabels and mergeLabels together in one update are refused.
        assertEquals(400, server.call("PUT", "/v1/spaces/" + spaceId,
                "{\"replaceLabels\":{\"a\":\"b\"},\"mergeLabels\":{\"c\":\"d\"}}").status());
    }

    @Test
    void listingRejectsBadPagingAndSorting() throws Exception {
        // A page size of 1001 is refused, and so is 0 for the memory listing below.
        assertEquals(400, server.call("GET", "/v1/spaces?maxResults=1001", null).status());
        assertEquals(400, server.call("GET", "/v1/spaces?nextToken=garbage", null).status());
        assertEquals(400, server.call("GET", "/v1/spaces?sortOrder=SIDEWAYS", null).status());
        assertEquals(400, server.call("GET", "/v1/spaces/" + spaceId + "/memories?maxResults=0", null).status());
        // Two memories ensure that a one-item page leaves a nextToken for the checks that follow.
        for (int i = 0; i < 2; i++) {
            Knowledge.memory(server, spaceId, "\"originalContent\":\"page " + i + "\",\"contentType\":\"text/plain\"");
        }
        // This token was issued for spaceId's listing with the default sort order.
        String token = server.call("GET", "/v1/spaces/" + spaceId + "/memories?maxResults=1", null).json()
                .get("nextToken").asText();
        String otherSpace = Knowledge.space(server, embedderId);
        // A token from one space cannot page through another space's listing.
        assertEquals(400, server.call("GET", "/v1/spaces/" + otherSpace + "/memories?nextToken=" + token, null).status());
        // Nor can it be reused once sortOrder is changed to ASCENDING.
        assertEquals(400, server.call("GET", "/v1/spaces/" + spaceId + "/memories?nextToken=" + token
                + "&sortOrder=ASCENDING", null).status());
    }

    @Test
    void memoryRulesAndMissingOnes() throws Exception {
        // A random UUID that is used both as a space id and as a memory id nobody holds.
        String unknown = UUID.randomUUID().toString();
        assertEquals(404, server.call("POST", "/v1/memories", "{\"spaceId\":\"" + unknown
                + "\",\"originalContent\":\"x\",\"contentType\":\"text/plain\"}").status());
        // Sending originalContent and originalContentB64 together is refused, so only one content
        // form may be given.
        assertEquals(400, server.call("POST", "/v1/memories", "{\"spaceId\":\"" + spaceId
                + "\",\"originalContent\":\"x\",\"originalContentB64\":\"eA==\",\"contentType\":\"text/plain\"}").status());
        assertEquals(404, server.call("GET", "/v1/memories/" + unknown, null).status());
        assertEquals(404, server.call("DELETE", "/v1/memories/" + unknown, null).status());
        // Five bytes of content, which the Range check at the end relies on.
        String id = Knowledge.memory(server, spaceId, "\"originalContent\":\"short\",\"contentType\":\"text/plain\"");
        // The client picks the memoryId here, and the duplicate post below reuses it.
        String memoryId = Knowledge.memory(server, spaceId, "\"memoryId\":\"" + UUID.randomUUID()
                + "\",\"originalContent\":\"mine\",\"contentType\":\"text/plain\"");
        // Posting the same memoryId again is a conflict.
        assertEquals(409, server.call("POST", "/v1/memories", "{\"spaceId\":\"" + spaceId + "\",\"memoryId\":\"" + memoryId
                + "\",\"originalContent\":\"again\",\"contentType\":\"text/plain\"}").status());
        // "short" is 5 bytes long, so a range starting at byte 100 lies past the end and gives
        // 416.
        assertEquals(416, rangeStatus(id, "bytes=100-200"));
    }

    /**
     * Builds a raw HttpClient request with the x-api-key header so it can add a Range header; the
     * body is discarded because only the status is read.
     */
    private static int rangeStatus(String memoryId, String range) throws Exception {
        var request = java.net.http.HttpRequest.newBuilder(java.net.URI.create(server.restUrl + "/v1/memories/" + memoryId
                + "/content")).header("x-api-key", server.apiKey).header("Range", range).build();
        return java.net.http.HttpClient.newHttpClient().send(request,
                java.net.http.HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Test
    void retrieveRejectsBadFilterAndReportsUnknownPostProcessor() throws Exception {
        String base = "/v1/memories:retrieve?message=tides&spaceIds=" + spaceId;
        // The unbalanced filter is URL-encoded so that the request reaches the server and is
        // refused by the filter parser, not by the URL.
        assertEquals(400, server.call("GET", base + "&filter=" + URLEncoder.encode("CAST(val(", StandardCharsets.UTF_8),
                null).status());
        // Leaving out message is refused.
        assertEquals(400, server.call("GET", "/v1/memories:retrieve?spaceIds=" + spaceId, null).status());
        assertEquals(404, server.call("GET", "/v1/memories:retrieve?message=x&spaceIds=" + UUID.randomUUID(), null).status());
        // An unknown post-processor name does not fail the call: the reply is 200 and reports
        // CONFIGURATION_ERROR in its body.
        var reply = server.call("POST", "/v1/memories:retrieve", "{\"message\":\"tides\",\"spaceKeys\":[{\"spaceId\":\""
                + spaceId + "\"}],\"postProcessor\":{\"name\":\"no.such.Factory\"}}");
        assertEquals(200, reply.status(), reply.body());
        assertTrue(reply.body().contains("CONFIGURATION_ERROR"), reply.body());
    }

    @Test
    void ocrRejectsGifAndEmptyContent() throws Exception {
        // Content that the test name marks as GIF is refused as a format, and an empty content
        // string is refused too.
        assertEquals(400, server.call("POST", "/v1/ocr:document", "{\"content\":\"R0lGODlhAQABAAAAACw=\"}").status());
        assertEquals(400, server.call("POST", "/v1/ocr:document", "{\"content\":\"\"}").status());
    }
}
