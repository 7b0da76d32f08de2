/*
 * Starts the Javalin REST front over an in-process gRPC server that implements only SystemService,
 * with every service stub built on the same channel. It reads the route list from /openapi and
 * sends each listed method to each path. Path parameters are filled with one fixed UUID and every
 * request carries the JSON body {}, so an existing route reaches its handler and answers anything
 * but 404.
 */
package com.lanvivio.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.LanvivioJavalinServer;
import com.lanvivio.SystemServiceImpl;
import com.lanvivio.lifecycle.ServerLifecycle;

import lanvivio.v1.AdminServiceGrpc;
import lanvivio.v1.ApiKeyServiceGrpc;
import lanvivio.v1.EmbedderServiceGrpc;
import lanvivio.v1.LLMServiceGrpc;
import lanvivio.v1.MemoryServiceGrpc;
import lanvivio.v1.OcrServiceGrpc;
import lanvivio.v1.PingServiceGrpc;
import lanvivio.v1.RerankerServiceGrpc;
import lanvivio.v1.SpaceServiceGrpc;
import lanvivio.v1.SystemServiceGrpc;
import lanvivio.v1.UserServiceGrpc;

import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class RestRoutesTest {

  /**
   * Only SystemService is served; every other call gets UNIMPLEMENTED (501), so a 404 can only come from a
   * route Javalin does not know.
   */
  @Test
  void openApiListsTheRoutesAndEachOneReachesItsHandler() throws Exception {
    String name = InProcessServerBuilder.generateName();
    // directExecutor runs gRPC handlers on the calling thread.
    Server grpc = InProcessServerBuilder.forName(name).directExecutor()
        .addService(new SystemServiceImpl(Optional.of("1.2.3"), Optional.empty(), Optional.empty(), Optional.empty(), Map.of()))
        .build().start();
    ManagedChannel channel = InProcessChannelBuilder.forName(name).directExecutor().build();
    // All stubs share the one channel, so calls to services that are not served fail as
    // UNIMPLEMENTED instead of on connection.
    LanvivioJavalinServer server = LanvivioJavalinServer.builder()
        .userService(UserServiceGrpc.newBlockingStub(channel))
        .spaceService(SpaceServiceGrpc.newBlockingStub(channel))
        .memoryService(MemoryServiceGrpc.newBlockingStub(channel))
        .pingService(PingServiceGrpc.newBlockingStub(channel))
        .apiKeyService(ApiKeyServiceGrpc.newBlockingStub(channel))
        .embedderService(EmbedderServiceGrpc.newBlockingStub(channel))
        .rerankerService(RerankerServiceGrpc.newBlockingStub(channel))
        .llmService(LLMServiceGrpc.newBlockingStub(channel))
        .ocrService(OcrServiceGrpc.newBlockingStub(channel))
        .adminService(AdminServiceGrpc.newBlockingStub(channel))
        .systemService(SystemServiceGrpc.newBlockingStub(channel))
        .serverLifecycle(new ServerLifecycle())
        .meterRegistry(new SimpleMeterRegistry())
        .httpConfig(LanvivioJavalinServer.HttpConfig.of(0, ""))
        .build();
    assertTrue(server.start().isOk());
    try {
      HttpClient http = HttpClient.newHttpClient();
      // The port is read from the started Javalin instance rather than from the configuration.
      String base = "http://127.0.0.1:" + server.getJavalin().port();
      JsonNode paths = new ObjectMapper().readTree(send(http, "GET", base + "/openapi").body()).get("paths");
      // A few known routes are checked first, so an empty or broken paths object cannot let the
      // loop below pass with nothing checked.
      for (String path : new String[] {"/v1/users:initialize", "/v1/api-keys/{id}", "/v1/spaces/{id}", "/v1/embedders"}) {
        assertTrue(paths.has(path), path);
      }

      for (var route : paths.properties()) {
        // Replaces each {name} segment; for example, /v1/spaces/{id} becomes /v1/spaces/ followed
        // by the UUID.
        String url = base + route.getKey().replaceAll("\\{[^}]+}", "0190a4c6-1f2e-7a3b-8c4d-5e6f7a8b9c0d");
        // A method reference turns Jackson's fieldNames iterator into an Iterable, so the for-each
        // can walk the HTTP methods under each path.
        for (String method : (Iterable<String>) route.getValue()::fieldNames) {
          assertNotEquals(404, send(http, method.toUpperCase(), url).statusCode(), method + " " + route.getKey());
        }
      }
      // Checked on its own; 501 shows that the HEAD request reached a handler whose gRPC call was
      // unimplemented.
      assertEquals(501, send(http, "HEAD", base + "/v1/memories/0190a4c6-1f2e-7a3b-8c4d-5e6f7a8b9c0d/content").statusCode());
    } finally {
      // Stops HTTP first, then the channel, then the gRPC server: the reverse of start-up.
      server.stop();
      channel.shutdownNow();
      grpc.shutdownNow();
    }
  }

  private static HttpResponse<String> send(HttpClient http, String method, String url) throws Exception {
    // Every method, GET and HEAD included, carries a {} JSON body, so a handler that parses a body
    // always gets valid JSON.
    return http.send(
        HttpRequest.newBuilder(URI.create(url))
            .method(method, HttpRequest.BodyPublishers.ofString("{}"))
            .header("Content-Type", "application/json")
            .build(),
        HttpResponse.BodyHandlers.ofString());
  }
}
