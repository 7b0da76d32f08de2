/*
 * Checks the REST proxy under /v1/proxy/{kind}/{id}/, which forwards a caller's request to the
 * endpoint of a stored embedder, reranker or LLM. The tests create targets with the other job
 * tests' helpers and check three things. Calls must succeed with the stored credentials, and
 * missing or bad API keys, mismatched kinds and unknown ids must be refused. With a local com.sun
 * HttpServer as the target, the tests also check which request headers are passed on.
 */
package com.lanvivio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.RunningServer;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The authenticated pass-through proxy to a configured target at the stand-in. */
class ProxyJobsTest {

    @Test
    void callsReachTheTargetWithItsStoredCredentials() throws Exception {
        var server = RunningServer.get();
        String suffix = UUID.randomUUID().toString();
        String embedder = EmbedderJobsTest.createEmbedder(server, "proxy-" + suffix);
        // The stand-in refuses an OpenAI call without a Bearer key; only the stored one is sent.
        var embedded = server.call("POST", "/v1/proxy/embedders/" + embedder + "/embeddings",
                "{\"model\":\"hash-embed\",\"input\":[\"hello proxy\"],\"dimensions\":8}");
        assertEquals(200, embedded.status(), embedded.body());
        // The vector length follows the requested dimensions of 8 rather than the embedder's
        // configured 64, so the body must reach the provider as sent.
        assertEquals(8, embedded.json().get("data").get(0).get("embedding").size());

        String reranker = RerankerJobsTest.createReranker(server, "proxy-" + suffix);
        // Only the status of a GET with a subpath and a query string is checked here.
        var info = server.call("GET", "/v1/proxy/rerankers/" + reranker + "/info?probe=1", null);
        assertEquals(200, info.status(), info.body());

        String llm = LlmJobsTest.createLlm(server, "proxy-" + suffix);
        var chat = server.call("POST", "/v1/proxy/llms/" + llm + "/chat/completions",
                "{\"model\":\"m\",\"messages\":[{\"role\":\"user\",\"content\":\"say hello\"}]}");
        assertEquals(200, chat.status(), chat.body());
        // The reply content must contain the user's prompt text.
        assertTrue(chat.json().get("choices").get(0).get("message").get("content").asText().contains("say hello"));
    }

    @Test
    void refusesUnauthenticatedAndMismatchedCalls() throws Exception {
        var server = RunningServer.get();
        String embedder = EmbedderJobsTest.createEmbedder(server, "proxy-" + UUID.randomUUID());
        String body = "{\"model\":\"hash-embed\",\"input\":[\"x\"]}";
        // The four-argument call passes the API key explicitly. null sends none and lv_bad sends a
        // wrong one, and both must give 401.
        assertEquals(401, server.call("POST", "/v1/proxy/embedders/" + embedder + "/embeddings", null, body).status());
        assertEquals(401, server.call("POST", "/v1/proxy/embedders/" + embedder + "/embeddings", "lv_bad", body).status());
        // An embedder id asked for as an LLM, and an unknown id.
        assertEquals(404, server.call("POST", "/v1/proxy/llms/" + embedder + "/embeddings", body).status());
        assertEquals(404, server.call("POST", "/v1/proxy/embedders/" + UUID.randomUUID() + "/embeddings", body).status());
    }

    @Test
    void theCallersCookiesAndHopByHopHeadersAreNotForwarded() throws Exception {
        var server = RunningServer.get();
        var received = new LinkedBlockingQueue<Headers>();
        // The local target takes a free port and queues each request's headers for the test
        // thread.
        HttpServer target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        target.createContext("/", exchange -> {
            received.add(exchange.getRequestHeaders());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        target.start();
        try {
            String embedder = EmbedderJobsTest.createEmbedder(server, "proxy-" + UUID.randomUUID(),
                    "http://127.0.0.1:" + target.getAddress().getPort());
            // The caller's Cookie must be dropped, while an ordinary custom header such as X-Trace
            // is forwarded.
            var request = HttpRequest.newBuilder(URI.create(server.restUrl + "/v1/proxy/embedders/" + embedder + "/embeddings"))
                    .header("x-api-key", server.apiKey).header("Cookie", "session=secret").header("X-Trace", "kept")
                    .POST(HttpRequest.BodyPublishers.ofString("{}")).build();
            // The target answers 200 with no body, and the proxy must pass that status back to the
            // caller.
            assertEquals(200, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode());
            // Waits up to 30 s for the headers of the forwarded request.
            Headers headers = received.poll(30, TimeUnit.SECONDS);
            assertEquals("kept", headers.getFirst("X-Trace"));
            assertEquals(null, headers.getFirst("Cookie"), headers.toString());
            // The client's own HTTP/2 upgrade offer: Upgrade, and HTTP2-Settings named in its Connection header.
            assertEquals(null, headers.getFirst("Upgrade"), headers.toString());
            assertEquals(null, headers.getFirst("HTTP2-Settings"), headers.toString());
        } finally {
            // Stopping in finally frees the port even when an assert fails.
            target.stop(0);
        }
    }
}
