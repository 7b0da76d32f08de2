/*
 * Tests the user, API key, embedder and space gRPC services end to end inside one JVM, with no
 * network. The @BeforeAll method migrates the schema, empties the users table, wraps each service
 * in lifecycle, authentication and rate-limit interceptors, starts an in-process server, and
 * bootstraps the root key while the lifecycle is not yet READY. Both tests then share the channel,
 * the root key and the root user id, and attach the key to stubs through withKey. The database is
 * not cleaned between tests, so the key counts asserted in one test hold only because the other
 * test adds no API keys.
 */
package com.lanvivio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.embeddings.providers.openai.DynamicallyDetectedCapabilities;
import com.lanvivio.lifecycle.LifecycleGrpcInterceptor;
import com.lanvivio.lifecycle.ServerLifecycle;
import com.lanvivio.ratelimit.Bucket4jRateLimiter;
import com.lanvivio.ratelimit.RateLimitingInterceptor;
import com.lanvivio.security.AuthInterceptor;
import com.lanvivio.security.ConditionalAuthInterceptor;
import com.google.protobuf.ByteString;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.ApiKeyServiceGrpc;
import lanvivio.v1.Apikey;
import lanvivio.v1.Common;
import lanvivio.v1.EmbedderOuterClass;
import lanvivio.v1.EmbedderServiceGrpc;
import lanvivio.v1.SpaceOuterClass;
import lanvivio.v1.SpaceServiceGrpc;
import lanvivio.v1.UserOuterClass;
import lanvivio.v1.UserServiceGrpc;

import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.MetadataUtils;

import java.sql.Connection;
import java.util.Set;

import org.flywaydb.core.Flyway;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives the user, API key, embedder and space services through in-process gRPC stubs, registered
 * with the interceptors Main uses, against the database named by LANVIVIO_TEST_DB_URL.
 */
class ServiceImplsTest {

  /**
   * Shared by the services and the auth interceptor, and closed last in stopServer.
   */
  private static HikariDataSource dataSource;
  private static Server server;
  private static ManagedChannel channel;
  /**
   * Set once by the bootstrap in startServer and read by both tests; rootUserId is the owner the
   * space listing filters on.
   */
  private static String rootKey;
  private static ByteString rootUserId;

  @BeforeAll
  static void startServer() throws Exception {
    HikariConfig hikariConfig = new HikariConfig();
    hikariConfig.setJdbcUrl(System.getenv("LANVIVIO_TEST_DB_URL"));
    // Every pooled connection starts with this search path, so unqualified table names resolve to
    // the lanvivio schema first.
    hikariConfig.setConnectionInitSql("SET search_path TO lanvivio, public");
    dataSource = new HikariDataSource(hikariConfig);
    // Migrates into the lanvivio schema, creating it when absent, so the services find their
    // tables before any call.
    Flyway.configure().dataSource(dataSource)
        .locations("classpath:db/migration").schemas("lanvivio").defaultSchema("lanvivio").createSchemas(true)
        .load().migrate();
    // Bootstrap needs a system without users (their API keys go with them).
    try (Connection c = dataSource.getConnection()) {
      // Runs on every start, so each run bootstraps from scratch whatever an earlier run left
      // behind.
      c.createStatement().execute("TRUNCATE lanvivio.users CASCADE");
    }

    ServerLifecycle lifecycle = new ServerLifecycle();
    // The first set names InitializeSystem, the only method this test calls before the lifecycle
    // reaches READY.
    LifecycleGrpcInterceptor lifecycleInterceptor = new LifecycleGrpcInterceptor(
        lifecycle, Set.of("lanvivio.v1.UserService/InitializeSystem"), Set.of());
    AuthInterceptor auth = new AuthInterceptor(dataSource);
    RateLimitingInterceptor rateLimit = new RateLimitingInterceptor(new Bucket4jRateLimiter(request -> null));
    var caps = new DynamicallyDetectedCapabilities();
    // ServerInterceptors.intercept calls the last interceptor given first, so each call passes
    // rate limiting, then authentication, then the lifecycle check before it reaches the service.
    // For UserService authentication is conditional: the MethodAuthorizer lets InitializeSystem
    // through without a key, since none exists before bootstrap. directExecutor runs handlers on
    // the calling thread rather than on a pool.
    server = InProcessServerBuilder.forName("services-test").directExecutor()
        .addService(ServerInterceptors.intercept(new UserServiceImpl(new UserServiceImpl.Config(dataSource)),
            lifecycleInterceptor, new ConditionalAuthInterceptor(
                new MethodAuthorizer().allowMethod("lanvivio.v1.UserService/InitializeSystem"), auth), rateLimit))
        .addService(ServerInterceptors.intercept(new ApiKeyServiceImpl(new ApiKeyServiceImpl.Config(dataSource)),
            lifecycleInterceptor, auth, rateLimit))
        .addService(ServerInterceptors.intercept(new EmbedderServiceImpl(new EmbedderServiceImpl.Config(dataSource, caps)),
            lifecycleInterceptor, auth, rateLimit))
        .addService(ServerInterceptors.intercept(new SpaceServiceImpl(new SpaceServiceImpl.Config(dataSource,
                java.util.UUID.fromString("00000000-0000-0000-0000-000000000001"))),
            lifecycleInterceptor, auth, rateLimit))
        .build().start();
    // The channel's name must match the server's name for the in-process transport to join them.
    channel = InProcessChannelBuilder.forName("services-test").directExecutor().build();

    // Bootstrap works before the server is READY; the second call is refused.
    var users = UserServiceGrpc.newBlockingStub(channel);
    // Called with no key and before READY, so this one call exercises both exemptions set up
    // above.
    UserOuterClass.InitializeSystemResponse init = users.initializeSystem(UserOuterClass.InitializeSystemRequest.getDefaultInstance());
    rootKey = init.getRootApiKey();
    rootUserId = init.getUserId();
    assertFalse(rootKey.isEmpty());
    // A second bootstrap must fail with ALREADY_EXISTS, because a user now exists.
    var again = assertThrows(StatusRuntimeException.class,
        () -> users.initializeSystem(UserOuterClass.InitializeSystemRequest.getDefaultInstance()));
    assertEquals(io.grpc.Status.Code.ALREADY_EXISTS, again.getStatus().getCode());
    // Only after bootstrap does the lifecycle move to READY, which opens the other methods to the
    // tests.
    lifecycle.transitionTo(ServerLifecycle.State.READY);
  }

  @AfterAll
  static void stopServer() {
    channel.shutdownNow();
    server.shutdownNow();
    dataSource.close();
  }

  @Test
  void bootstrapKeyManagesApiKeysAndCallsWithoutAKeyAreRefused() {
    var rootKeys = withKey(ApiKeyServiceGrpc.newBlockingStub(channel), rootKey);
    // A stub without withKey sends no x-api-key header, and the auth interceptor rejects the call
    // as UNAUTHENTICATED.
    assertCode(Status.Code.UNAUTHENTICATED, () -> ApiKeyServiceGrpc.newBlockingStub(channel)
        .listApiKeys(Apikey.ListApiKeysRequest.getDefaultInstance()));

    Apikey.CreateApiKeyResponse created = rootKeys.createApiKey(Apikey.CreateApiKeyRequest.newBuilder()
        .putLabels("purpose", "ci").build());
    var secondKeys = withKey(ApiKeyServiceGrpc.newBlockingStub(channel), created.getRawApiKey());
    // Listing with the new key sees two keys, the root key and the one just made, so a freshly
    // created key can already read the key list.
    assertEquals(2, secondKeys.listApiKeys(Apikey.ListApiKeysRequest.getDefaultInstance()).getKeysCount());

    // mergeLabels adds team=a alongside the existing purpose=ci instead of replacing the label
    // map, as the getLabelsOrThrow check confirms.
    Apikey.ApiKey updated = rootKeys.updateApiKey(Apikey.UpdateApiKeyRequest.newBuilder()
        .setApiKeyId(created.getApiKeyMetadata().getApiKeyId())
        .setMergeLabels(Common.StringMap.newBuilder().putLabels("team", "a"))
        .setStatus(Apikey.ApiKeyStatus.INACTIVE).build());
    assertEquals(Apikey.ApiKeyStatus.INACTIVE, updated.getStatus());
    assertEquals("ci", updated.getLabelsOrThrow("purpose"));

    rootKeys.deleteApiKey(Apikey.DeleteApiKeyRequest.newBuilder()
        .setApiKeyId(created.getApiKeyMetadata().getApiKeyId()).build());
    // After the second key is deleted only the root key remains.
    assertEquals(1, rootKeys.listApiKeys(Apikey.ListApiKeysRequest.getDefaultInstance()).getKeysCount());
  }

  @Test
  void bootstrapKeyManagesEmbeddersAndSpaces() {
    var embedders = withKey(EmbedderServiceGrpc.newBlockingStub(channel), rootKey);
    var spaces = withKey(SpaceServiceGrpc.newBlockingStub(channel), rootKey);

    // The endpoint is a loopback address; the assertions below only read back the stored settings.
    EmbedderOuterClass.Embedder embedder = embedders.createEmbedder(EmbedderOuterClass.CreateEmbedderRequest.newBuilder()
        .setDisplayName("mini").setProviderType(Common.ProviderType.PROVIDER_TYPE_TEI).setEndpointUrl("http://127.0.0.1:1")
        .setModelIdentifier("mini-model").setDimensionality(384).putLabels("test", "ServiceImplsTest").build());
    ByteString embedderId = embedder.getEmbedderId();
    // The label selector narrows the list to embedders tagged by this test, so embedders with
    // other labels are not counted.
    assertEquals(1, embedders.listEmbedders(EmbedderOuterClass.ListEmbeddersRequest.newBuilder()
        .putLabelSelectors("test", "ServiceImplsTest").build()).getEmbeddersCount());
    // Updating only dimensionality returns 768 in place of the 384 set at creation.
    assertEquals(768, embedders.updateEmbedder(EmbedderOuterClass.UpdateEmbedderRequest.newBuilder()
        .setEmbedderId(embedderId).setDimensionality(768).build()).getDimensionality());

    spaces.createSpace(SpaceOuterClass.CreateSpaceRequest.newBuilder().setName("docs-a")
        .addSpaceEmbedders(SpaceOuterClass.SpaceEmbedderConfig.newBuilder()
            .setEmbedderId(embedderId).setDefaultRetrievalWeight(1.0)).build());
    // The filter DOCS-* finds docs-a, so name matching ignores case and the star stands for any
    // tail.
    SpaceOuterClass.ListSpacesResponse page = spaces.listSpaces(SpaceOuterClass.ListSpacesRequest.newBuilder()
        .setOwnerId(rootUserId).setNameFilter("DOCS-*").build());
    assertEquals("docs-a", page.getSpaces(0).getName());

    ByteString spaceId = page.getSpaces(0).getSpaceId();
    // Rename and publicRead change in one update; getSpace then shows the name was stored, not
    // just echoed in the reply.
    SpaceOuterClass.Space renamed = spaces.updateSpace(SpaceOuterClass.UpdateSpaceRequest.newBuilder()
        .setSpaceId(spaceId).setName("docs-c").setPublicRead(true).build());
    assertEquals("docs-c", spaces.getSpace(SpaceOuterClass.GetSpaceRequest.newBuilder().setSpaceId(spaceId).build()).getName());
    assertTrue(renamed.getPublicRead());

    // The space, which links to the embedder, is deleted first; afterwards getEmbedder must report
    // NOT_FOUND.
    spaces.deleteSpace(SpaceOuterClass.DeleteSpaceRequest.newBuilder().setSpaceId(spaceId).build());
    embedders.deleteEmbedder(EmbedderOuterClass.DeleteEmbedderRequest.newBuilder().setEmbedderId(embedderId).build());
    assertCode(Status.Code.NOT_FOUND, () -> embedders.getEmbedder(
        EmbedderOuterClass.GetEmbedderRequest.newBuilder().setEmbedderId(embedderId).build()));
  }

  /**
   * Attaches the key as ASCII x-api-key metadata to every call made through the returned stub,
   * leaving the stub passed in without it.
   */
  private static <S extends AbstractStub<S>> S withKey(S stub, String key) {
    Metadata headers = new Metadata();
    headers.put(Metadata.Key.of("x-api-key", Metadata.ASCII_STRING_MARSHALLER), key);
    return stub.withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers));
  }

  /**
   * Fails the test unless the call throws a StatusRuntimeException with the given code; on a code
   * mismatch the exception message becomes the failure message, and the exception is returned for
   * further checks.
   */
  private static StatusRuntimeException assertCode(Status.Code code, Runnable call) {
    StatusRuntimeException e = assertThrows(StatusRuntimeException.class, call::run);
    assertEquals(code, e.getStatus().getCode(), e.getMessage());
    return e;
  }
}
