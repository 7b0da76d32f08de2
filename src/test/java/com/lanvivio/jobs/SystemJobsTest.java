/*
 * Checks the server-wide endpoints of the running program: the one-time bootstrap that issued
 * server.apiKey, the server info that needs no key, and gRPC health on grpcPort. It also checks
 * the metrics scrape, which is guarded by a secret header, and the OpenAPI document with its two
 * doc viewers. Each test fetches the shared server itself and leaves no state behind.
 */
package com.lanvivio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.RunningServer;

import io.grpc.ManagedChannelBuilder;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.health.v1.HealthGrpc;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Bootstrap, server info, health, metrics and API docs, through the started program. */
class SystemJobsTest {

    @Test
    void bootstrapGivesOneKeyThenRefuses() throws Exception {
        var server = RunningServer.get();
        // The key was issued by RunningServer's own bootstrap; a length above 20 only shows that a
        // real key came back.
        assertTrue(server.apiKey.length() > 20);
        // A second initialize after the first bootstrap is refused with 409, while the kept key
        // still authenticates /v1/users/me.
        assertEquals(409, server.call("POST", "/v1/users:initialize", null, "").status());
        assertEquals(200, server.call("GET", "/v1/users/me", null).status());
    }

    @Test
    void serverInfoNeedsNoKey() throws Exception {
        var info = RunningServer.get().call("GET", "/v1/system/info", null, null);
        assertEquals(200, info.status(), info.body());
        String version = info.json().get("version").asText();
        // The version must start with the major number and a dot; for example, major 1 requires a
        // version beginning with '1.'.
        assertTrue(version.startsWith(info.json().get("major").asInt() + "."), version);
    }

    @Test
    void grpcHealthServesOnceReady() throws Exception {
        var channel = ManagedChannelBuilder.forAddress("127.0.0.1", RunningServer.get().grpcPort).usePlaintext().build();
        try {
            var health = HealthGrpc.newBlockingStub(channel);
            // In the gRPC health protocol, the empty service name asks about the server as a
            // whole, and the second name asks about one service.
            for (String service : new String[] {"", "lanvivio.v1.MemoryService"}) {
                assertEquals(HealthCheckResponse.ServingStatus.SERVING,
                        health.check(HealthCheckRequest.newBuilder().setService(service).build()).getStatus());
            }
        } finally {
            // Called in finally, so the channel is released even when an assertion fails.
            channel.shutdownNow();
        }
    }

    @Test
    void metricsNeedTheScrapeSecret() throws Exception {
        var server = RunningServer.get();
        var http = HttpClient.newHttpClient();
        // The builder is reused. header adds the wrong key, and setHeader later replaces it
        // instead of adding a second value.
        var request = HttpRequest.newBuilder(URI.create(server.restUrl + "/metrics"));
        // A missing header takes the same comparison as a wrong one.
        assertEquals(401, http.send(request.header("X-LanviVio-Metrics-Key", "wrong").build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        var scrape = http.send(request.setHeader("X-LanviVio-Metrics-Key", RunningServer.METRICS_SECRET).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, scrape.statusCode());
        // The Prometheus text exposition format names version 0.0.4 in its content type, and each
        // metric family begins with a '# TYPE ' line.
        assertTrue(scrape.headers().firstValue("Content-Type").orElse("").startsWith("text/plain; version=0.0.4"));
        assertTrue(scrape.body().contains("# TYPE "), scrape.body());
    }

    @Test
    void openApiListsEveryResource() throws Exception {
        var docs = RunningServer.get().call("GET", "/openapi", null, null);
        assertEquals(200, docs.status());
        var paths = docs.json().get("paths");
        for (String path : new String[] {"/v1/users:initialize", "/v1/users/me", "/v1/api-keys", "/v1/api-keys/{id}",
                "/v1/spaces", "/v1/spaces/{id}", "/v1/embedders", "/v1/embedders/{id}", "/v1/memories",
                "/v1/memories:retrieve", "/v1/rerankers", "/v1/llms", "/v1/ocr:document", "/v1/admin:drain",
                "/v1/admin/background-jobs:purge", "/v1/system/info"}) {
            // Every listed path must appear in the OpenAPI paths object; the path itself is the
            // failure message.
            assertTrue(paths.has(path), path);
        }
        assertTrue(docs.json().at("/components/securitySchemes").has("ApiKeyAuth"));
        // In OpenAPI, an empty security array on the info GET means no API key is required,
        // matching serverInfoNeedsNoKey.
        assertFalse(paths.get("/v1/system/info").get("get").get("security").elements().hasNext());
        assertEquals(200, RunningServer.get().call("GET", "/swagger", null, null).status());
        assertEquals(200, RunningServer.get().call("GET", "/redoc", null, null).status());
    }
}
