/*
 * Runs SystemService in an in-process gRPC server behind ConditionalAuthInterceptor and
 * AuthInterceptor, backed by the database named in LANVIVIO_TEST_DB_URL, and checks which
 * x-api-key headers get through. setUp migrates the schema and inserts one user, so it must run
 * before any storeKey call. Each test stores key rows for that user and calls GetServerInfo
 * through callServerInfo. A call either returns the version, with the authenticated user captured
 * in seenUser by a recording interceptor, or fails with UNAUTHENTICATED.
 */
package com.lanvivio.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.MethodAuthorizer;
import com.lanvivio.SystemServiceImpl;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.System.GetServerInfoRequest;
import lanvivio.v1.SystemServiceGrpc;

import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.MetadataUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.flywaydb.core.Flyway;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Authentication through the interceptors Main installs, against keys stored in the database. */
class AuthInterceptorTest {

  private static HikariDataSource dataSource;
  /**
   * A fresh id each run; every key row and every created_by/updated_by column points to it.
   */
  private static final UUID USER_ID = UUID.randomUUID();
  /**
   * Written on the server side by the recording interceptor and read by the tests after the call
   * returns. Both sides run on the test thread because of directExecutor.
   */
  private static final AtomicReference<User> seenUser = new AtomicReference<>();

  @BeforeAll
  static void setUp() throws Exception {
    String url = System.getenv("LANVIVIO_TEST_DB_URL");
    // Aborts rather than fails the whole class when no database is configured, and dataSource then
    // stays null.
    Assumptions.assumeTrue(url != null && !url.isBlank(), "LANVIVIO_TEST_DB_URL not set");
    assertTrue(BcFipsBootstrap.initialize().isOk()); // as Main does first: key hashing uses BCFIPS
    HikariConfig config = new HikariConfig();
    config.setJdbcUrl(url);
    config.setMaximumPoolSize(2);
    dataSource = new HikariDataSource(config);
    // Flyway applies only the migrations not yet recorded, so reruns against the same database are
    // cheap. It creates the lanvivio schema first if it is absent.
    Flyway.configure().dataSource(dataSource).locations("classpath:db/migration")
        .schemas("lanvivio").defaultSchema("lanvivio").createSchemas(true).load().migrate();
    try (Connection conn = dataSource.getConnection();
        PreparedStatement stmt = conn.prepareStatement(
            "INSERT INTO lanvivio.users (user_id, email, display_name, created_by_id, updated_by_id)"
                + " VALUES (?, ?, 'Auth Test', ?, ?)")) {
      stmt.setObject(1, USER_ID);
      // The email is derived from the random id, so each run inserts a distinct user rather than
      // reusing a fixed one.
      stmt.setString(2, USER_ID + "@example.test");
      stmt.setObject(3, USER_ID);
      stmt.setObject(4, USER_ID);
      stmt.executeUpdate();
    }
  }

  @AfterAll
  static void tearDown() {
    // JUnit still runs @AfterAll after an aborted @BeforeAll, so this guard covers the skipped
    // case. Only the pool is closed; the inserted rows stay in the database.
    if (dataSource != null) {
      dataSource.close();
    }
  }

  /**
   * Returns the raw key. The database gets only its 11-character prefix and the SHA-256 of its
   * UTF-8 bytes. For example, a UUID of 1b4e28ba-2fa1-... gives the key "lv_1b4e28ba-2fa1-..." and
   * the prefix "lv_1b4e28ba".
   */
  private static String storeKey(String status, Instant expiresAt) throws Exception {
    String rawKey = "lv_" + UUID.randomUUID();
    try (Connection conn = dataSource.getConnection();
        PreparedStatement stmt = conn.prepareStatement(
            "INSERT INTO lanvivio.api_keys (api_key_id, user_id, key_prefix, key_hash, status, expires_at,"
                + " created_by_id, updated_by_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
      stmt.setObject(1, UUID.randomUUID());
      stmt.setObject(2, USER_ID);
      stmt.setString(3, rawKey.substring(0, 11));
      stmt.setBytes(4, MessageDigest.getInstance("SHA-256").digest(rawKey.getBytes(StandardCharsets.UTF_8)));
      stmt.setString(5, status);
      // A null expiry is stored as SQL NULL.
      stmt.setTimestamp(6, expiresAt == null ? null : Timestamp.from(expiresAt));
      stmt.setObject(7, USER_ID);
      stmt.setObject(8, USER_ID);
      stmt.executeUpdate();
    }
    return rawKey;
  }

  /** SystemService behind ConditionalAuthInterceptor, as Main registers it, seeing the user. */
  private static String callServerInfo(String apiKey) throws Exception {
    // A new server name per call keeps each call's server separate from the others.
    String name = InProcessServerBuilder.generateName();
    ServerInterceptor recordUser = new ServerInterceptor() {
      @Override
      public <Q, R> io.grpc.ServerCall.Listener<Q> interceptCall(
          io.grpc.ServerCall<Q, R> call, Metadata headers, io.grpc.ServerCallHandler<Q, R> next) {
        // Runs after the auth chain because of the order given at registration, so it records
        // whatever user that chain left under USER_CONTEXT_KEY.
        seenUser.set(AuthInterceptor.USER_CONTEXT_KEY.get());
        return next.startCall(call, headers);
      }
    };
    // ServerInterceptors.intercept calls the last interceptor listed first, so
    // ConditionalAuthInterceptor sees the call before recordUser does. The service reports version
    // "1.2.3", which the good-key test expects.
    Server server = InProcessServerBuilder.forName(name).directExecutor()
        .addService(ServerInterceptors.intercept(
            new SystemServiceImpl(Optional.of("1.2.3"), Optional.empty(), Optional.empty(), Optional.empty(), Map.of()),
            recordUser,
            new ConditionalAuthInterceptor(new MethodAuthorizer(), new AuthInterceptor(dataSource))))
        .build().start();
    ManagedChannel channel = InProcessChannelBuilder.forName(name).directExecutor().build();
    try {
      Metadata headers = new Metadata();
      // A null key sends no header at all, which is the missing-key case.
      if (apiKey != null) {
        headers.put(Metadata.Key.of("x-api-key", Metadata.ASCII_STRING_MARSHALLER), apiKey);
      }
      // Cleared before each call, so a rejected call cannot leave an earlier test's user visible.
      seenUser.set(null);
      // A blocking stub throws StatusRuntimeException on any non-OK status; assertUnauthenticated
      // relies on this.
      return SystemServiceGrpc.newBlockingStub(channel)
          .withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers))
          .getServerInfo(GetServerInfoRequest.getDefaultInstance())
          .getVersion();
    } finally {
      // This runs in finally, so the channel and server go away even when the call throws.
      channel.shutdownNow();
      server.shutdownNow();
    }
  }

  private static void assertUnauthenticated(String apiKey) {
    StatusRuntimeException e =
        assertThrows(StatusRuntimeException.class, () -> callServerInfo(apiKey));
    // Only the status code is checked, not the status message.
    assertEquals(Status.Code.UNAUTHENTICATED, e.getStatus().getCode());
  }

  @Test
  void goodKeyPutsItsUserInTheContext() throws Exception {
    // The key is valid for one more hour.
    String key = storeKey("ACTIVE", Instant.now().plusSeconds(3600));
    assertEquals("1.2.3", callServerInfo(key));
    // The user put in the context is the key's owner.
    assertEquals(USER_ID, seenUser.get().getId());
    assertTrue(seenUser.get().hasPermission(Permission.DELETE_SPACE_ANY));
  }

  @Test
  void missingRevokedAndExpiredKeysAreUnauthenticated() throws Exception {
    assertUnauthenticated(null);
    // This key has the right form but matches no stored row, because storeKey only stores random
    // keys.
    assertUnauthenticated("lv_unknown");
    // The row exists and has no expiry, so only its INACTIVE status can reject it.
    assertUnauthenticated(storeKey("INACTIVE", null));
    // The row is ACTIVE, so only its expiry, 60 seconds in the past, can reject it.
    assertUnauthenticated(storeKey("ACTIVE", Instant.now().minusSeconds(60)));
  }
}
