/*
 * Checks the ping service, which probes configured embedders, rerankers and LLMs, through the REST
 * endpoints /v1/ping:once and /v1/ping:stream and through the gRPC PingService. Targets are
 * created with the create helpers of the embedder, reranker and LLM tests. The cancellation test
 * points an embedder at a local com.sun HttpServer that counts the probes reaching it. The
 * streamed REST reply is newline-delimited JSON events: an optional leading notice, one result per
 * probe and a closing summary.
 */
package com.lanvivio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.RunningServer;
import com.lanvivio.db.util.UuidUtil;
import com.sun.net.httpserver.HttpServer;

import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.stub.ClientCallStreamObserver;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.StreamObserver;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lanvivio.v1.Ping.PingClientMessage;
import lanvivio.v1.Ping.PingConfig;
import lanvivio.v1.Ping.PingServerMessage;
import lanvivio.v1.PingServiceGrpc;

import org.junit.jupiter.api.Test;

/** Probing embedders, rerankers and LLMs at the stand-in, once and as a streamed series. */
class PingJobsTest {

    /**
     * Sends one probe with a fixed payload, where hint names the kind the id is expected to be.
     * The caller checks the status of the reply.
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

        // Each kind must answer 200, with ok true and the provider's HTTP status of 200 in the
        // body.
        for (String[] target : new String[][] {{embedder, "EMBEDDER"}, {reranker, "RERANKER"}, {llm, "LLM"}}) {
            var reply = pingOnce(server, target[0], target[1]);
            assertEquals(200, reply.status(), reply.body());
            assertTrue(reply.json().get("ok").asBoolean(), target[1] + ": " + reply.body());
            assertEquals(200, reply.json().get("httpStatus").asInt());
        }

        // A provider failure is a failed probe, not a failed call.
        String failing = LlmJobsTest.createLlm(server, "ping-" + suffix + "-err-503");
        // The name ending in -err-503 is the only difference from the successful LLM above.
        var reply = pingOnce(server, failing, "LLM");
        assertEquals(200, reply.status(), reply.body());
        assertFalse(reply.json().get("ok").asBoolean(), reply.body());
    }

    @Test
    void streamedSeriesEndsWithASummary() throws Exception {
        var server = RunningServer.get();
        String embedder = EmbedderJobsTest.createEmbedder(server, "ping-" + UUID.randomUUID());
        // before and after bracket the whole streamed call in epoch milliseconds, so the server's
        // receive time must fall between them.
        long before = System.currentTimeMillis();
        // This asks for three probes 10 ms apart with a 100000-byte payload, above the 8192-byte
        // limit the summary reports.
        var reply = server.call("POST", "/v1/ping:stream",
                "{\"targetId\":\"" + embedder + "\",\"count\":3,\"intervalMs\":10,\"payloadSizeBytes\":100000}");
        long after = System.currentTimeMillis();
        assertEquals(200, reply.status(), reply.body());
        List<JsonNode> events = new ArrayList<>();
        var json = new ObjectMapper();
        // Each line of the body is one JSON event. Results, the notice and the summary are told
        // apart by which field each event sets.
        for (String line : reply.body().split("\n")) {
            events.add(json.readTree(line));
        }
        assertEquals(3, events.stream().filter(event -> event.hasNonNull("result")).count(), reply.body());
        // Server times are wall-clock Unix times.
        JsonNode timing = events.stream().filter(event -> event.hasNonNull("result")).findFirst().orElseThrow()
                .get("result").get("timing");
        // Dividing nanoseconds by 1_000_000 gives milliseconds that compare with
        // currentTimeMillis; for example, 123_456_789 ns becomes 123 ms.
        long received = timing.get("serverReceivedTimeUnixNanos").asLong() / 1_000_000;
        assertTrue(received >= before && received <= after, reply.body());
        JsonNode summary = events.getLast().get("summary");
        assertEquals(3, summary.get("requests").asInt(), reply.body());
        assertEquals(3, summary.get("ok").asInt());
        // An oversized payload is cut to 8 KiB, announced by a notice and listed in the summary.
        assertEquals("PAYLOAD_CLAMPED", events.getFirst().get("notice").get("code").asText(), reply.body());
        // appliedLimits values are strings, so the limit is compared as text.
        assertEquals("8192", summary.get("appliedLimits").get("max_payload_bytes").asText());
    }

    @Test
    void aCancelledStreamProbesNoMore() throws Exception {
        var server = RunningServer.get();
        var probes = new AtomicInteger();
        // Port 0 picks a free port. Every request is counted and answered 400 with no body, so
        // each probe that reaches the provider shows up in probes.
        HttpServer target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        target.createContext("/", exchange -> {
            probes.incrementAndGet();
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        });
        target.start();
        // Cancellation is tested over gRPC, where the client can cancel the bidirectional stream
        // mid-series. The channel connects in plaintext to the server's gRPC port.
        var channel = ManagedChannelBuilder.forAddress("127.0.0.1", server.grpcPort).usePlaintext().build();
        try {
            String embedder = EmbedderJobsTest.createEmbedder(server, "ping-" + UUID.randomUUID(),
                    "http://127.0.0.1:" + target.getAddress().getPort());
            var headers = new Metadata();
            // The API key travels as gRPC metadata under the same x-api-key name the REST calls
            // use.
            headers.put(Metadata.Key.of("x-api-key", Metadata.ASCII_STRING_MARSHALLER), server.apiKey);
            var firstResult = new CountDownLatch(1);
            // The cast to ClientCallStreamObserver gives access to cancel. The observer only
            // counts down on the first result and ignores errors and completion, including the
            // error that the cancellation itself causes.
            var requests = (ClientCallStreamObserver<PingClientMessage>) PingServiceGrpc.newStub(channel)
                    .withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers))
                    .ping(new StreamObserver<PingServerMessage>() {
                        public void onNext(PingServerMessage message) {
                            if (message.hasResult()) {
                                firstResult.countDown();
                            }
                        }

                        public void onError(Throwable t) {}

                        public void onCompleted() {}
                    });
            // A config message with five probes 500 ms apart opens the series, and the target id
            // is sent as UUID bytes through UuidUtil.
            requests.onNext(PingClientMessage.newBuilder().setConfig(PingConfig.newBuilder().setCount(5).setIntervalMs(500)
                    .setTargetId(UuidUtil.toProtoBytes(UUID.fromString(embedder)))).build());
            // The stream is cancelled once the first result arrives. The 2.5 s sleep spans five
            // more 500 ms intervals, and exactly one probe may have reached the target.
            assertTrue(firstResult.await(30, TimeUnit.SECONDS));
            requests.cancel("enough", null);
            Thread.sleep(2500);
            assertEquals(1, probes.get());
        } finally {
            // The channel and the local port are released whether or not the asserts fail.
            channel.shutdownNow();
            target.stop(0);
        }
    }

    @Test
    void badTargetsAreRefused() throws Exception {
        var server = RunningServer.get();
        String embedder = EmbedderJobsTest.createEmbedder(server, "ping-" + UUID.randomUUID());
        // An embedder id with an LLM hint gives 400, an unknown id gives 404, and a body without
        // targetId gives 400.
        assertEquals(400, pingOnce(server, embedder, "LLM").status(), "hint must match the target");
        assertEquals(404, pingOnce(server, UUID.randomUUID().toString(), "EMBEDDER").status());
        assertEquals(400, server.call("POST", "/v1/ping:once", "{\"payload\":\"x\"}").status());
        // The catalogue accepts a LLAMA_CPP reranker, but no reranker client serves that provider.
        var llamaCpp = server.call("POST", "/v1/rerankers",
                RerankerJobsTest.rerankerJson(server, "LLAMA_CPP", "ping-" + UUID.randomUUID()));
        // Creating the LLAMA_CPP reranker must succeed, so the 400 that follows comes from the
        // probe alone.
        assertEquals(201, llamaCpp.status(), llamaCpp.body());
        assertEquals(400, pingOnce(server, llamaCpp.json().get("rerankerId").asText(), "RERANKER").status());
    }
}
