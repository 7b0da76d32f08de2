/*
 * Drains the shared server and checks the results. Bad timeouts are refused with 400. A drain that
 * waits for quiescence reports QUIESCED. Afterwards ordinary REST calls get 503 while the admin
 * drain still answers, and gRPC health reports NOT_SERVING. The drain is not undone in the JVM, so
 * the class must run after every other test.
 */
package com.lanvivio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.RunningServer;

import io.grpc.ManagedChannelBuilder;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.health.v1.HealthGrpc;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** Drain. It stops intake for the whole JVM, so junit-platform.properties orders this class last. */
@Order(Integer.MAX_VALUE)
class DrainJobTest {

    @Test
    void drainQuiescesTheServerAndRefusesFurtherWork() throws Exception {
        var server = RunningServer.get();
        // A negative timeout and one that is not a number are both refused with 400.
        assertEquals(400, server.call("POST", "/v1/admin:drain", "{\"timeoutSec\":-1}").status());
        assertEquals(400, server.call("POST", "/v1/admin:drain", "{\"timeoutSec\":\"soon\"}").status());

        var drain = server.call("POST", "/v1/admin:drain", "{\"timeoutSec\":30,\"reason\":\"test\",\"waitForQuiesce\":true}");
        assertEquals(200, drain.status(), drain.body());
        assertEquals("LIFECYCLE_STATE_QUIESCED", drain.json().get("state").asText());
        assertTrue(drain.json().get("quiesced").asBoolean());

        // Intake is closed; the exempt admin service stays reachable.
        assertEquals(503, server.call("GET", "/v1/api-keys", null).status());
        // A repeated drain with an empty body still answers 200 and reports quiesced.
        var again = server.call("POST", "/v1/admin:drain", "");
        assertEquals(200, again.status(), again.body());
        assertTrue(again.json().get("quiesced").asBoolean());

        // A plaintext channel to the server's gRPC port, shut down in finally whatever the
        // assertion does.
        var channel = ManagedChannelBuilder.forAddress("127.0.0.1", server.grpcPort).usePlaintext().build();
        try {
            assertEquals(HealthCheckResponse.ServingStatus.NOT_SERVING, HealthGrpc.newBlockingStub(channel)
                    .check(HealthCheckRequest.getDefaultInstance()).getStatus());
        } finally {
            channel.shutdownNow();
        }
    }
}
