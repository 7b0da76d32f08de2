/*
 * Starts a JDK HttpServer on a loopback ephemeral port whose /v1/embeddings handler always replies
 * 404 with a text/plain body. It then points an OpenAIInference at that server and checks that the
 * failure comes back as a NOT_FOUND status carrying the server's text, not as a thrown exception.
 * The server is stopped in finally whether or not the assertions pass.
 */
package com.lanvivio.embeddings.providers.openai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.common.status.StatusCode;
import com.lanvivio.embeddings.EmbeddingInference;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * OpenAIInference's requests travel through InterceptorHttpClient to a loopback server (the success path is
 * InferenceFactoriesStandInTest's OPENAI embedder); a plain-text error reply is normalised for the SDK.
 */
class InterceptorHttpClientTest {

  @Test
  void plainTextErrorIsNormalizedForTheSdk() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/v1/embeddings", exchange -> {
      byte[] bytes = "model m is not loaded".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "text/plain");
      // The exact body length is declared before writing; close then completes the exchange so the
      // client sees the whole reply.
      exchange.sendResponseHeaders(404, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    try {
      // The base URI ends in /v1, and the embed request lands on the /v1/embeddings context the
      // server registered.
      var vectors = new OpenAIInference(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/v1"), "m")
          .embed((EmbeddingInference.ProgressCallback) null, "hello");
      assertEquals(StatusCode.NOT_FOUND, vectors.getStatus().getCode());
      assertTrue(vectors.getStatus().getMessage().contains("model m is not loaded"), vectors.getStatus().getMessage());
    } finally {
      // A zero delay stops the server at once.
      server.stop(0);
    }
  }
}
