package com.lanvivio.embeddings.providers.openai;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.common.status.StatusCode;
import com.lanvivio.embeddings.EmbeddingInference;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** OpenAIInference's requests travel through InterceptorHttpClient to a loopback server. */
class InterceptorHttpClientTest {

  private HttpServer server;
  private final AtomicReference<String> requestBody = new AtomicReference<>();
  private volatile int status = 200;
  private volatile String contentType = "application/json";
  private volatile String reply =
      "{\"object\":\"list\",\"model\":\"m\",\"data\":[{\"object\":\"embedding\",\"index\":0,"
          + "\"embedding\":[0.5,-1.0]}],\"usage\":{\"prompt_tokens\":1,\"total_tokens\":1}}";

  @BeforeEach
  void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/v1/embeddings", exchange -> {
      requestBody.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", contentType);
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
  }

  @AfterEach
  void stop() {
    server.stop(0);
  }

  private OpenAIInference inference() {
    return new OpenAIInference(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/v1"), "m");
  }

  @Test
  void embedsThroughTheInterceptorClient() {
    var vectors = inference().embed((EmbeddingInference.ProgressCallback) null, "hello");
    assertTrue(vectors.isOk(), () -> vectors.getStatus().toString());
    assertArrayEquals(new float[] {0.5f, -1.0f}, vectors.getValue().get(0).getValues());
    assertTrue(requestBody.get().contains("\"hello\""), requestBody.get());
  }

  @Test
  void plainTextErrorIsNormalizedForTheSdk() {
    status = 404;
    contentType = "text/plain";
    reply = "model m is not loaded";
    var vectors = inference().embed((EmbeddingInference.ProgressCallback) null, "hello");
    assertEquals(StatusCode.NOT_FOUND, vectors.getStatus().getCode());
    assertTrue(vectors.getStatus().getMessage().contains("model m is not loaded"), vectors.getStatus().getMessage());
  }
}
