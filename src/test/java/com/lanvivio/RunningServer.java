package com.lanvivio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.standin.StandInServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.time.Duration;

/**
 * The whole program as Main starts it, once per test JVM: a fresh database on the server of
 * LANVIVIO_TEST_DB_URL, the stand-in inference/OCR server, and Main.main with REST and gRPC on free
 * loopback ports, TLS off and an empty licence directory. The first call bootstraps the system and
 * keeps its root API key.
 */
public final class RunningServer {
    /**
     * Null until the first construction succeeds; if the constructor throws, it stays null and the
     * next get() tries again from the start.
     */
    private static RunningServer instance;

    public final StandInServer standIn;
    public final String restUrl;
    public final int grpcPort;
    public final String apiKey;
    /**
     * Handed to Main as the metrics scrape secret, and public so tests can present the same value.
     */
    public static final String METRICS_SECRET = "test-metrics-secret";
    private final HttpClient http = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();

    public record Reply(int status, String body) {
        public JsonNode json() {
            try {
                return JSON.readTree(body);
            } catch (IOException e) {
                // An AssertionError fails the calling test and shows the body that did not parse.
                throw new AssertionError("not JSON: " + body, e);
            }
        }
    }

    /**
     * Synchronized so that two test threads calling at once still build only one server.
     */
    public static synchronized RunningServer get() throws Exception {
        if (instance == null) {
            instance = new RunningServer();
        }
        return instance;
    }

    private RunningServer() throws Exception {
        String baseUrl = System.getenv("LANVIVIO_TEST_DB_URL");
        if (baseUrl == null) {
            throw new IllegalStateException("LANVIVIO_TEST_DB_URL is not set");
        }
        // The process id keeps two test JVMs on the same database server apart; dropping first
        // clears a database left by an earlier run that had the same pid.
        String database = "lanvivio_e2e_" + ProcessHandle.current().pid();
        try (var connection = DriverManager.getConnection(baseUrl);
                var statement = connection.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS " + database);
            statement.execute("CREATE DATABASE " + database);
        }
        URI base = URI.create(baseUrl.substring("jdbc:".length()));
        String dbUrl = "jdbc:postgresql://" + base.getHost() + ":" + base.getPort() + "/" + database;
        standIn = StandInServer.start(0);
        int restPort = freePort();
        grpcPort = freePort();
        restUrl = "http://127.0.0.1:" + restPort;
        Main.main(new String[] {
            "--db-url=" + dbUrl, "--db-user=postgres", "--db-password=postgres",
            "--rest-port=" + restPort, "--grpc-port=" + grpcPort, "--tls-disabled",
            "--license-dir=" + Files.createTempDirectory("lanvivio-licenses"),
            "--ocr-base-url=" + standIn.baseUrl() + "/dots/v1",
            "--metrics-scrape-secret=" + METRICS_SECRET});
        // The bootstrap call sends no key and an empty body; only 201 counts as success, and the
        // reply must carry rootApiKey.
        Reply bootstrap = call("POST", "/v1/users:initialize", null, "");
        if (bootstrap.status() != 201) {
            throw new IllegalStateException("bootstrap failed: " + bootstrap);
        }
        apiKey = bootstrap.json().get("rootApiKey").asText();
    }

    private static int freePort() throws IOException {
        // Binding port 0 makes the system choose a free port; the socket closes on return so Main
        // can bind the same number.
        try (var socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A REST call with the root API key. */
    public Reply call(String method, String path, String jsonBody) throws Exception {
        return call(method, path, apiKey, jsonBody);
    }

    /** A REST call with the given API key (none when null); a null body sends none. */
    public Reply call(String method, String path, String key, String jsonBody) throws Exception {
        // Content-Type is JSON even when no body is sent, and each call waits up to 60 seconds for
        // the reply.
        var request = HttpRequest.newBuilder(URI.create(restUrl + path))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json")
                .method(method, jsonBody == null
                        ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(jsonBody));
        if (key != null) {
            request.header("x-api-key", key);
        }
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Reply(response.statusCode(), response.body());
    }
}
