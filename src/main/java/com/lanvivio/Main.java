/*
 * Boots the whole server process. The constructor checks the PostgreSQL version and runs Flyway on
 * a short-lived pool. It then opens a primary and a background connection pool, connects the
 * license manager to the rate limiter, starts the background job runner and builds every gRPC
 * service implementation. main then starts three listeners in order: the networked gRPC server,
 * the in-process gRPC server and the REST server. After that it moves the shared ServerLifecycle
 * to READY. The REST server reaches the services only through blocking stubs on the in-process
 * channel. Lifecycle listeners tie gRPC health status, background jobs and license telemetry to
 * state changes, and a JVM shutdown hook drains and tears everything down.
 */
package com.lanvivio;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.bgjob.BgJobScheduler;
import com.lanvivio.bgjob.BgJobType;
import com.lanvivio.bgjob.Jobs;
import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusCode;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.doc.ContentExtractor;
import com.lanvivio.doc.DocumentProcessor;
import com.lanvivio.doc.DocumentProcessorJobHandler;
import com.lanvivio.doc.TextContentExtractor;
import com.lanvivio.embeddings.EmbeddingInferenceFactory;
import com.lanvivio.embeddings.providers.openai.DynamicallyDetectedCapabilities;
import com.lanvivio.licensing.LicenseManager;
import com.lanvivio.licensing.LicenseTelemetryReporter;
import com.lanvivio.lifecycle.LifecycleGrpcInterceptor;
import com.lanvivio.lifecycle.ServerLifecycle;
import com.lanvivio.llms.LLMInferenceFactory;
import com.lanvivio.monitoring.MeterRegistryFactory;
import com.lanvivio.monitoring.core.StartupBannerBuilder;
import com.lanvivio.ratelimit.Bucket4jRateLimiter;
import com.lanvivio.ratelimit.RateLimiter;
import com.lanvivio.ratelimit.RateLimitingInterceptor;
import com.lanvivio.rerankers.RerankerInferenceFactory;
import com.lanvivio.retrieval.embed.DefaultEmbedderClient;
import com.lanvivio.retrieval.merge.ResultMerger;
import com.lanvivio.retrieval.plan.DefaultQueryPlanner;
import com.lanvivio.retrieval.vector.PostgresVectorStore;
import com.lanvivio.security.AuthInterceptor;
import com.lanvivio.security.BcFipsBootstrap;
import com.lanvivio.security.ConditionalAuthInterceptor;
import com.lanvivio.security.DisabledIncludeExtension;
import com.lanvivio.security.tls.InMemorySelfSignedTls;
import com.google.common.io.ByteSource;
import com.pgvector.PGvector;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.AdminServiceGrpc;
import lanvivio.v1.ApiKeyServiceGrpc;
import lanvivio.v1.EmbedderServiceGrpc;
import lanvivio.v1.ExtensionServiceGrpc;
import lanvivio.v1.LLMServiceGrpc;
import lanvivio.v1.MemoryServiceGrpc;
import lanvivio.v1.OcrServiceGrpc;
import lanvivio.v1.PingServiceGrpc;
import lanvivio.v1.RerankerServiceGrpc;
import lanvivio.v1.SpaceServiceGrpc;
import lanvivio.v1.SystemServiceGrpc;
import lanvivio.v1.UserServiceGrpc;

import io.github.bucket4j.Bucket;
import io.grpc.Grpc;
import io.grpc.InsecureServerCredentials;
import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.ServerCredentials;
import io.grpc.ServerInterceptors;
import io.grpc.TlsServerCredentials;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.protobuf.services.HealthStatusManager;
import io.grpc.protobuf.services.ProtoReflectionServiceV1;
import io.javalin.openapi.OpenApiInfo;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;
import io.pebbletemplates.pebble.loader.StringLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.sql.DataSource;

import org.apache.tika.Tika;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.output.MigrateResult;
import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Main entry point for the LanviVio server.
 * Initializes database connection pool, runs migrations, starts gRPC server, and manages server
 * lifecycle.
 */
public class Main {

  /**
   * These timings go straight into BgJobRunner: poll for work every 3 s, lease a job for 60 s,
   * heartbeat every 10 s and extend a live lease by 30 s. The runner's own rules decide how they
   * interact, so change them together.
   */
  private static final Duration BG_JOB_POLL_INTERVAL = Duration.ofSeconds(3);
  private static final Duration BG_JOB_LEASE_DURATION = Duration.ofSeconds(60);
  private static final Duration BG_JOB_HEARTBEAT = Duration.ofSeconds(10);
  private static final Duration BG_JOB_LEASE_EXTENSION = Duration.ofSeconds(30);
  /**
   * Both stop paths use this bound: the DRAINING lifecycle listener and the final shutdown().
   */
  private static final Duration BG_JOB_STOP_TIMEOUT = Duration.ofSeconds(5);
  /**
   * Background worker concurrency is the background pool maximum minus this headroom, with a floor
   * of 1. For example, maxPool 10 gives 6 workers, and maxPool 3 gives max(1, -1) = 1.
   */
  private static final int BG_JOB_POOL_HEADROOM = 4;
  /**
   * The channel builder and the in-process server builder both use this name, so they must agree
   * or the stubs will find no server.
   */
  private static final String IN_PROCESS_SERVER_NAME = "in-process";
  /**
   * These dimensions are passed both to the document processor handler and to
   * MemoryServiceImpl.TableDimensions, so both sides see the same vector sizes.
   */
  private static final int DENSE_DIMENSIONS = 1536;
  private static final int SPARSE_DIMENSIONS = 524288;
  /**
   * Compared against PostgreSQL's integer server_version_num (major × 10000 + minor). A 16.4
   * server reports 160004 and is rejected, while 17.2 reports 170002 and passes.
   */
  private static final int MIN_POSTGRES_VERSION_NUM = 170000;
  private static final String MIN_POSTGRES_VERSION_DISPLAY = "17";
  /**
   * Health status is set for every name in this set, plus the empty overall name, in one sweep
   * whenever the lifecycle state changes.
   */
  private static final java.util.Set<String> HEALTH_MANAGED_SERVICES =
      java.util.Set.of(
          "lanvivio.v1.SpaceService",
          "lanvivio.v1.UserService",
          "lanvivio.v1.MemoryService",
          "lanvivio.v1.ApiKeyService",
          "lanvivio.v1.EmbedderService",
          "lanvivio.v1.RerankerService",
          "lanvivio.v1.LLMService",
          "lanvivio.v1.ExtensionService",
          "lanvivio.v1.PingService",
          "lanvivio.v1.OcrService",
          "lanvivio.v1.AdminService",
          "lanvivio.v1.SystemService");
  /**
   * Full "service/method" names handed to LifecycleGrpcInterceptor as method-level exemptions,
   * alongside the service-level set below.
   */
  private static final java.util.Set<String> LIFECYCLE_EXEMPT_METHODS =
      java.util.Set.of(
          "grpc.health.v1.Health/Check",
          "grpc.health.v1.Health/Watch",
          "lanvivio.v1.UserService/InitializeSystem",
          "lanvivio.v1.SystemService/GetServerInfo");
  private static final java.util.Set<String> LIFECYCLE_EXEMPT_SERVICES =
      java.util.Set.of(
          "lanvivio.v1.AdminService",
          "grpc.health.v1.Health",
          "lanvivio.v1.SystemService");

  /**
   * One limit applied to the networked server, the in-process server and the in-process client
   * channel, so a message accepted on one hop is not rejected on the next.
   */
  private final int maxMessageSize;
  private final io.pebbletemplates.pebble.PebbleEngine pebbleTemplateEngine;
  private final com.lanvivio.bgjob.BgJobScheduler bgJobScheduler;
  private final com.lanvivio.bgjob.BgJobRunner bgJobRunner;
  /**
   * Null until the matching start method succeeds. stopGrpcServer checks for null before shutting
   * down.
   */
  private Server networkedGrpcServer;
  private Server inprocessGrpcServer;

  // In-process service implementations
  private final SpaceServiceImpl spaceServiceImpl;
  private final UserServiceImpl userServiceImpl;
  private final MemoryServiceImpl memoryServiceImpl;
  private final ApiKeyServiceImpl apiKeyServiceImpl;
  private final EmbedderServiceImpl embedderServiceImpl;
  private final RerankerServiceImpl rerankerServiceImpl;
  private final LLMServiceImpl llmServiceImpl;
  private final ExtensionServiceImpl extensionServiceImpl;
  private final PingServiceImpl pingServiceImpl;
  private final OcrServiceImpl ocrServiceImpl;
  private final AdminServiceImpl adminServiceImpl;
  private final SystemServiceImpl systemServiceImpl;
  private final com.lanvivio.embeddings.EmbeddingInferenceFactory embeddingInferenceFactory;
  private final com.lanvivio.llms.LLMInferenceFactory llmInferenceFactory;
  private final com.lanvivio.rerankers.RerankerInferenceFactory rerankerInferenceFactory;
  private final com.lanvivio.credentials.GoogleAdcCredentialCache googleAdcCredentialCache;
  private final com.lanvivio.embeddings.providers.openai.DynamicallyDetectedCapabilities dynamicallyDetectedCapabilities;
  private final HikariDataSource dataSource;
  private final HikariDataSource backgroundDataSource;
  private final MeterRegistry meterRegistry;
  private final PrometheusMeterRegistry prometheusRegistry;
  private final String metricsSecret;
  private final DataSourceConfig primaryDataSourceConfig;
  private final DataSourceConfig backgroundDataSourceConfig;
  private final PoolSettings primaryPoolSettings;
  private final PoolSettings backgroundPoolSettings;
  private final int backgroundWorkerCount;
  private final String backgroundExecutorDescription;
  private final String backgroundDashboardUrl;
  private final String backgroundStorageProvider;
  private final RateLimiter rateLimiter;
  private final RateLimitingInterceptor rateLimitingInterceptor;
  private final LicenseManager licenseManager;
  private final ManifestMetadata manifestMetadata;
  private final Optional<String> serverVersion;
  private final ScheduledExecutorService telemetryScheduler;
  private final LicenseTelemetryReporter telemetryReporter;
  /**
   * Shared between the LicenseManager, which may replace the function, and the rate limiter, which
   * reads it through a delegating lambda on every request. A new license therefore changes bucket
   * selection without rebuilding the limiter.
   */
  private final AtomicReference<Function<RateLimiter.RequestContext, @Nullable Bucket>> licenseBucketProviderRef;
  private final LicenseManager.ReloadResult licenseBootResult;
  private final StartupBannerBuilder startupBannerBuilder;
  private final ServerLifecycle serverLifecycle;
  private final LifecycleGrpcInterceptor lifecycleInterceptor;
  private final HealthStatusManager healthStatusManager;
  private final ServerConfiguration.TlsConfig tlsConfig;
  private final int restPort;
  private final int grpcPort;
  /**
   * Created lazily by ensureSelfSigned and then reused, so the gRPC and REST listeners present the
   * same generated certificate.
   */
  private InMemorySelfSignedTls.GeneratedTls selfSignedTls;

  private final java.util.concurrent.ExecutorService asyncExecutor;
  private final ServerConfiguration serverConfiguration;

  /**
   * Every stub below runs over the one in-process channel. They are handed to the REST server, so
   * REST calls pass through the in-process server's interceptors.
   */
  private final SpaceServiceGrpc.SpaceServiceBlockingStub spaceService;
  private final UserServiceGrpc.UserServiceBlockingStub userService;
  private final MemoryServiceGrpc.MemoryServiceBlockingStub memoryService;
  private final PingServiceGrpc.PingServiceBlockingStub pingService;
  private final ApiKeyServiceGrpc.ApiKeyServiceBlockingStub apiKeyService;
  private final EmbedderServiceGrpc.EmbedderServiceBlockingStub embedderService;
  private final RerankerServiceGrpc.RerankerServiceBlockingStub rerankerService;
  private final LLMServiceGrpc.LLMServiceBlockingStub llmService;
  private final OcrServiceGrpc.OcrServiceBlockingStub ocrService;
  private final ExtensionServiceGrpc.ExtensionServiceBlockingStub extensionService;
  private final AdminServiceGrpc.AdminServiceBlockingStub adminService;
  private final SystemServiceGrpc.SystemServiceBlockingStub systemService;

  /**
   * Constructs a new Main server instance with the given configuration.
   *
   * @param config the server configuration containing database and gRPC settings
   */
  public Main(ServerConfiguration config) {
    this.serverConfiguration = config;
    this.tlsConfig = config.getTlsConfig();
    this.restPort = config.getRestPort();
    this.grpcPort = config.getGrpcPort();
    // Must be loaded before resolveServerVersion runs on the next line, because that method reads
    // manifestMetadata.
    this.manifestMetadata = ManifestMetadata.load(Main.class);
    this.maxMessageSize = config.getMaxMessageSize();
    this.serverVersion = resolveServerVersion();

    this.dynamicallyDetectedCapabilities = new DynamicallyDetectedCapabilities();
    this.serverLifecycle = new ServerLifecycle();
    // The health manager must exist before setGrpcServingStatus is called. Every service starts
    // NOT_SERVING until a lifecycle listener sees READY.
    this.healthStatusManager = new HealthStatusManager();
    this.lifecycleInterceptor =
        new LifecycleGrpcInterceptor(
            this.serverLifecycle, LIFECYCLE_EXEMPT_METHODS, LIFECYCLE_EXEMPT_SERVICES);
    setGrpcServingStatus(HealthCheckResponse.ServingStatus.NOT_SERVING);

    // The starting provider returns a null bucket for every request. It stays in place until the
    // LicenseManager, which receives this reference, installs a different function.
    this.licenseBucketProviderRef =
        new AtomicReference<>((Function<RateLimiter.RequestContext, Bucket>) request -> null);
    // Reads the reference at call time rather than capturing its current value, so a later swap is
    // picked up on the next request.
    Function<RateLimiter.RequestContext, @Nullable Bucket> delegatingBucketProvider =
        (request) -> licenseBucketProviderRef.get().apply(request);
    this.rateLimiter = new Bucket4jRateLimiter(delegatingBucketProvider);
    this.licenseManager = new LicenseManager(config.getLicenseDirectory(), licenseBucketProviderRef);
    // Licenses load once here, before any listener starts. The result is kept for the startup
    // banner.
    this.licenseBootResult = licenseManager.reload();
    Logger.info(
        "Initial license state: status={} - {}",
        licenseBootResult.status(),
        licenseBootResult.message());
    licenseBootResult
        .activeLicense()
        .ifPresent(
            meta ->
                Logger.info(
                    "Active license metadata: file={}, sha256={}, size={} bytes, modifiedAt={}",
                    meta.filename(),
                    meta.sha256(),
                    meta.sizeBytes(),
                    meta.modifiedAt()));
    // The engine is handed to MemoryServiceImpl through initRetrieverComponents. Strict variables
    // make a template that references an undefined variable fail instead of rendering it empty.
    // StringLoader treats the template name itself as the template text.
    this.pebbleTemplateEngine =
        new io.pebbletemplates.pebble.PebbleEngine.Builder()
            .strictVariables(true)
            .autoEscaping(false)
            .newLineTrimming(true)
            .loader(new StringLoader())
            .extension(new DisabledIncludeExtension())
            .build();
    // An unbounded cached pool of daemon threads, all named lanvivio-async-executor, so it never
    // holds the JVM open. shutdown() gives it 5 s before forcing it.
    this.asyncExecutor =
        Executors.newCachedThreadPool(
            r -> {
              Thread t = new Thread(r, "lanvivio-async-executor");
              t.setDaemon(true);
              return t;
            });

    // Migrate with a small dedicated pool; then create the regular pools for db access
    final var migrationConfig = setupDataSource("migration", 0, 5);
    final var versionStatus = verifyPostgresVersion(migrationConfig.hikariDataSource());
    if (!versionStatus.isOk()) {
      throw new RuntimeException("PostgreSQL version check failed: " + versionStatus.getMessage());
    }
    // Flyway itself throws on a failed migration, which escapes the constructor directly. The
    // returned Status covers only the post-migration SQL step.
    final var migrationStatus = doFlywayMigrate(migrationConfig.hikariDataSource());
    // Closed before the status is checked, so the migration pool is released on both the success
    // and the failure path.
    migrationConfig.hikariDataSource().close();
    if (!migrationStatus.isOk()) {
      Logger.error("Database migration failed: {}", migrationStatus.getMessage());
      throw new RuntimeException("Database migration failed: " + migrationStatus.getMessage());
    }

    // Primary connection pool for general RPC handling and user/space/memory management
    this.primaryPoolSettings = config.getPrimaryPoolSettings();
    // The primary pool serves RPC handling, the telemetry reporter, the inference factories and
    // the retrieval components. Its size comes from the configured PoolSettings.
    this.primaryDataSourceConfig =
        setupDataSource(
            "runtime",
            primaryPoolSettings.minIdle(),
            primaryPoolSettings.maxPool());
    this.dataSource = primaryDataSourceConfig.hikariDataSource();

    // Background connection pool for async job handling
    this.backgroundPoolSettings = config.getBackgroundPoolSettings();
    // A separate pool feeds the job tables and the document processor, so heavy background work
    // cannot starve RPC connections. Its maxPool also sets worker concurrency below.
    this.backgroundDataSourceConfig =
        setupDataSource(
            "background",
            backgroundPoolSettings.minIdle(),
            backgroundPoolSettings.maxPool());
    this.backgroundDataSource = backgroundDataSourceConfig.hikariDataSource();

    // A single daemon thread that the telemetry reporter schedules on. shutdown() gives it 20 s
    // before forcing it.
    this.telemetryScheduler =
        Executors.newSingleThreadScheduledExecutor(
            r -> {
              Thread t = new Thread(r, "lanvivio-telemetry");
              t.setDaemon(true);
              return t;
            });
    // The reporter is only constructed here. The lifecycle listener starts it on READY and stops
    // it on DRAINING or QUIESCED.
    this.telemetryReporter =
        new LicenseTelemetryReporter(
            telemetryScheduler, licenseManager, dataSource, serverVersion);

    this.embeddingInferenceFactory =
        new EmbeddingInferenceFactory(
            dataSource, dynamicallyDetectedCapabilities);
    this.rerankerInferenceFactory = new RerankerInferenceFactory(dataSource, dynamicallyDetectedCapabilities);

    // Initialize document processor handler for background jobs
    final var handlerOr = createDocumentProcessorHandler(backgroundDataSource, embeddingInferenceFactory);
    if (!handlerOr.isOk()) {
      Logger.error("Failed to initialize document processor handler: {}", handlerOr.getStatus());
      throw new RuntimeException("Failed to initialize document processor handler: " + handlerOr.getStatus().getMessage());
    }
    final DocumentProcessorJobHandler documentProcessorHandler = handlerOr.getValue();

    Logger.info("Document processor handler was initialized successfully");

    final var registryBundle = MeterRegistryFactory.create();
    this.meterRegistry = registryBundle.compositeRegistry();
    this.prometheusRegistry = registryBundle.prometheusRegistry();
    this.metricsSecret = serverConfiguration.getMetricsSecret();
    this.googleAdcCredentialCache = new com.lanvivio.credentials.GoogleAdcCredentialCache(meterRegistry);
    this.llmInferenceFactory =
        new LLMInferenceFactory(
            dataSource, googleAdcCredentialCache, dynamicallyDetectedCapabilities);

    // One Jobs instance on the background pool is shared by the admin service, the scheduler, the
    // runner and the memory service, so all of them see the same job store.
    Jobs backgroundJobs = new Jobs(backgroundDataSource, meterRegistry);
    this.adminServiceImpl = new AdminServiceImpl(licenseManager, serverLifecycle, backgroundJobs);
    this.bgJobScheduler = new com.lanvivio.bgjob.BgJobScheduler(backgroundJobs, new ObjectMapper());
    // The floor of 1 guards against a zero or negative configured maximum before the headroom is
    // subtracted.
    int backgroundPoolMax = Math.max(1, backgroundPoolSettings.maxPool());
    int backgroundConcurrency = Math.max(1, backgroundPoolMax - BG_JOB_POOL_HEADROOM);
    // Only the DOCUMENT_PROCESSOR job type has a handler. With FAIL_PERMANENT, a job of any other
    // type is failed rather than retried.
    this.bgJobRunner =
        new com.lanvivio.bgjob.BgJobRunner(
            backgroundJobs,
            meterRegistry,
            Clock.systemUTC(),
            BG_JOB_POLL_INTERVAL,
            BG_JOB_LEASE_DURATION,
            BG_JOB_HEARTBEAT,
            BG_JOB_LEASE_EXTENSION,
            backgroundConcurrency,
            Map.of(BgJobType.DOCUMENT_PROCESSOR.jobType(), documentProcessorHandler),
            com.lanvivio.bgjob.BgJobRunner.UnknownHandlerStrategy.FAIL_PERMANENT,
            Duration.ofMinutes(5));
    // The runner starts polling inside the constructor. It runs before any listener is up and
    // before the lifecycle reaches READY.
    this.bgJobRunner.start();
    Logger.info(
        "Background job runner ready: concurrency={} (pool max={} headroom={}), pollInterval={} ms",
        backgroundConcurrency,
        backgroundPoolMax,
        BG_JOB_POOL_HEADROOM,
        BG_JOB_POLL_INTERVAL.toMillis());
    this.backgroundWorkerCount = backgroundConcurrency;
    this.backgroundExecutorDescription = "BgJobRunner";
    this.backgroundDashboardUrl = "n/a";
    this.backgroundStorageProvider = "lanvivio.bg_job";
    // Takes a snapshot of pool, license, worker and transport details for printBanner. The metrics
    // header name is shown only when a metrics secret is set; otherwise an empty string is passed.
    this.startupBannerBuilder =
        new StartupBannerBuilder(
            primaryPoolSettings,
            primaryDataSourceConfig,
            backgroundPoolSettings,
            backgroundDataSourceConfig,
            licenseManager,
            licenseBootResult,
            backgroundWorkerCount,
            backgroundExecutorDescription,
            backgroundDashboardUrl,
            backgroundStorageProvider,
            serverConfiguration.getLicenseDirectory(),
            restPort,
            grpcPort,
            describeRestTransport(),
            describeGrpcTransport(),
            prometheusRegistry != null,
            String.format(":%d%s", restPort, "/metrics"),
            metricsSecret.isBlank() ? "" : "X-LanviVio-Metrics-Key");
    // Must run after telemetryReporter and bgJobRunner are assigned, because the listeners call
    // them. It must also run before any lifecycle transition, or a transition would go unobserved.
    registerLifecycleObservers();

    UserServiceImpl.Config userServiceConfig = new UserServiceImpl.Config(dataSource);

    // A fixed UUID passed to SpaceServiceImpl as its default embedder id.
    UUID defaultEmbedderId = UUID.fromString("00000000-0000-0000-0000-000000000001");
    this.spaceServiceImpl =
        new SpaceServiceImpl(
            new SpaceServiceImpl.Config(dataSource, defaultEmbedderId));
    this.userServiceImpl = new UserServiceImpl(userServiceConfig);
    this.memoryServiceImpl =
        new MemoryServiceImpl(initRetrieverComponents(dataSource, bgJobScheduler, backgroundJobs));
    this.apiKeyServiceImpl =
        new ApiKeyServiceImpl(new ApiKeyServiceImpl.Config(dataSource));
    this.embedderServiceImpl =
        new EmbedderServiceImpl(
            new EmbedderServiceImpl.Config(dataSource, dynamicallyDetectedCapabilities));
    this.rerankerServiceImpl =
        new RerankerServiceImpl(
            new RerankerServiceImpl.Config(dataSource, dynamicallyDetectedCapabilities));
    this.llmServiceImpl =
        new LLMServiceImpl(
            new LLMServiceImpl.Config(dataSource, dynamicallyDetectedCapabilities));
    this.extensionServiceImpl =
        new ExtensionServiceImpl(
            new ExtensionServiceImpl.Config(dataSource));
    this.pingServiceImpl =
        new PingServiceImpl(
            new PingServiceImpl.Config(
                dataSource,
                embeddingInferenceFactory,
                rerankerInferenceFactory,
                llmInferenceFactory));
    com.lanvivio.doc.pdf.PdfRenderEngine ocrRenderEngine = serverConfiguration.getOcrRenderEngine();
    // The OCR render engine, render and recognition parallelism, and the buffered-page limit all
    // come from the server configuration.
    com.lanvivio.doc.pdf.PdfPageImagePipeline.Config ocrPipelineConfig =
        com.lanvivio.doc.pdf.PdfPageImagePipeline.Config.newConfig()
            .setEngine(ocrRenderEngine)
            .setMaxRenderParallelism(serverConfiguration.getOcrRenderParallelism())
            .setMaxOperationParallelism(serverConfiguration.getOcrRecognitionParallelism())
            .setMaxBufferedPages(serverConfiguration.getOcrBufferedPages())
            .build();
    this.ocrServiceImpl =
        new OcrServiceImpl(
            new OcrServiceImpl.Config(
                ocrPipelineConfig,
                serverConfiguration.getOcrBaseUrl(),
                OcrServiceImpl.OcrLimits.defaults(),
                null));
    // When the manifest has no git description, the resolver reads one from the working directory.
    java.util.Optional<String> gitDescribe =
        manifestMetadata.getGitDescribe().or(GitDescribeResolver::describeFromWorkingDir);
    this.systemServiceImpl =
        new SystemServiceImpl(
            this.serverVersion,
            manifestMetadata.getBuildCommitSha(),
            gitDescribe,
            manifestMetadata.getBuildTimestamp(),
            java.util.Map.of());

    this.rateLimitingInterceptor = new RateLimitingInterceptor(rateLimiter);

    // Insecure in-process server for local communication via gRPC in-process channel
    ManagedChannel channel =
        InProcessChannelBuilder.forName(IN_PROCESS_SERVER_NAME)
            .maxInboundMessageSize(this.maxMessageSize)
            .build();
    this.spaceService = SpaceServiceGrpc.newBlockingStub(channel);
    this.userService = UserServiceGrpc.newBlockingStub(channel);
    this.memoryService = MemoryServiceGrpc.newBlockingStub(channel);
    this.pingService = PingServiceGrpc.newBlockingStub(channel);
    this.apiKeyService = ApiKeyServiceGrpc.newBlockingStub(channel);
    this.embedderService = EmbedderServiceGrpc.newBlockingStub(channel);
    this.rerankerService = RerankerServiceGrpc.newBlockingStub(channel);
    this.llmService = LLMServiceGrpc.newBlockingStub(channel);
    this.ocrService = OcrServiceGrpc.newBlockingStub(channel);
    this.extensionService = ExtensionServiceGrpc.newBlockingStub(channel);
    this.adminService = AdminServiceGrpc.newBlockingStub(channel);
    this.systemService = SystemServiceGrpc.newBlockingStub(channel);
  }

  /**
   * Runs Flyway database migrations and configures the database schema. Enables the pgvector
   * extension for vector operations within the {@code lanvivio} schema.
   *
   * @return an ok status if migrations succeed, an internal error status if post-migration
   *     configuration fails
   */
  private Status doFlywayMigrate(HikariDataSource dataSource) {
    // Migrations are read from the filesystem directory and the classpath together. Flyway creates
    // the lanvivio schema if it is missing.
    Flyway flyway =
            Flyway.configure()
                    .dataSource(dataSource)
                    .locations("filesystem:/usr/share/lanvivio/db/migration", "classpath:db/migration")
                    .schemas("lanvivio")
                    .defaultSchema("lanvivio")
                    .createSchemas(true)
                    .load();

    // Migrations come from both the filesystem directory and the classpath and are applied in
    // version order.
    MigrateResult migrateResult = flyway.migrate();

    // properly handle null warnings from MigrateResult.
    final String warnings =
            (migrateResult.warnings != null && !migrateResult.warnings.isEmpty())
                    ? String.join("; ", migrateResult.warnings)
                    : "none";

    Logger.info(
        "Flyway migration complete: schema={}, targetVersion={}, migrationsApplied={}, warnings={}",
        migrateResult.schemaName,
        migrateResult.targetSchemaVersion,
        migrateResult.migrationsExecuted,
        warnings);

    // Set search path and enable extension
    try (var c = dataSource.getConnection()) {
      String sql = """
    SET search_path TO lanvivio, public;
    CREATE EXTENSION IF NOT EXISTS vector WITH SCHEMA lanvivio;
""";
      c.createStatement().execute(sql);
    } catch (SQLException e) {
      Logger.error(e, "Failed to configure database post-migration: {}", e.getMessage());
      // A failure here is returned as a status, and the constructor turns it into a
      // RuntimeException after closing the migration pool.
      return Status.internal("Database post-migration configuration failed", e);
    }

    return Status.ok();
  }


  private StatusOr<DocumentProcessorJobHandler> createDocumentProcessorHandler(
      DataSource dataSource,
      EmbeddingInferenceFactory embeddingInferenceFactory
  ) {
      // Any exception from building the Tika instance or the handler becomes an error StatusOr
      // rather than propagating.
      try {
          final Tika tika = new Tika();
          List<ContentExtractor> contentExtractors = new ArrayList<>();
          // A text extractor is the only content extractor registered here.
          contentExtractors.add(new TextContentExtractor());

          final DocumentProcessorJobHandler newHandler =
                  new DocumentProcessorJobHandler(
                          contentExtractors,
                          dataSource,
                          tika,
                          embeddingInferenceFactory,
                          DENSE_DIMENSIONS,
                          SPARSE_DIMENSIONS,
                          3,
                          DocumentProcessor.DEFAULT_CONNECTION_ACQUIRE_BACKOFF,
                          new ObjectMapper());

          return StatusOr.ofValue(newHandler);
      } catch (Exception e) {
          Logger.error(e, "Failed to initialize document processor handler");
          return StatusOr.ofException(e);
      }
  }

  /**
   * Every pool uses the same URL and credentials. Pools differ only in label, which appears as
   * "LanviVioPool-<label>", and in their idle and maximum sizes.
   */
  private DataSourceConfig setupDataSource(
      String poolLabel, int minIdleSize, int maxPoolSize) {
    String dbUrl = serverConfiguration.getDbUrl();
    String dbUser = serverConfiguration.getDbUser();
    String dbPassword = serverConfiguration.getDbPassword();
    HikariConfig config = new HikariConfig();
    config.setJdbcUrl(dbUrl);
    config.setUsername(dbUser);
    config.setPassword(dbPassword);
    config.setMaximumPoolSize(maxPoolSize);
    config.setMinimumIdle(minIdleSize);

    // Values are in milliseconds: idle connections retire after 30 s, every connection is recycled
    // after 30 min (1800000 ms), and a borrower waits at most 30 s.
    config.setIdleTimeout(30000);
    config.setMaxLifetime(1800000);
    config.setConnectionTimeout(30000);
    config.setAutoCommit(true);
    config.setPoolName("LanviVioPool-" + poolLabel);

    // Set up a statement caches
    config.addDataSourceProperty("cachePrepStmts", "true");
    config.addDataSourceProperty("prepStmtCacheSize", "250");
    config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

    // Runs once whenever the pool opens a physical connection, so pooled connections resolve
    // unqualified names in lanvivio first, then public.
    config.setConnectionInitSql("SET search_path TO lanvivio, public");

    // Overrides both getConnection variants so pgvector types are registered on each borrow. A
    // reused pooled connection is registered again every time it is handed out.
    HikariDataSource dataSource =
        new HikariDataSource(config) {
          @Override
          public Connection getConnection() throws SQLException {
            Connection result = super.getConnection();
            // Registers PGVector types for each connection (read from pool)
            PGvector.registerTypes(result);
            return result;
          }

          @Override
          public Connection getConnection(String username, String password) throws SQLException {
            Connection result = super.getConnection(username, password);
            // Registers PGVector types for each connection (read from pool)
            PGvector.registerTypes(result);
            return result;
          }
        };

    // The log line includes the URL, user and sizes but not the password.
    Logger.info(
        "Database pool '{}' ({} use) ready: url={}, user={}, minIdle={}, maxPool={}, initSql={}",
        config.getPoolName(),
        poolLabel,
        config.getJdbcUrl(),
        config.getUsername(),
        minIdleSize,
        maxPoolSize,
        config.getConnectionInitSql());
    // The HikariConfig is returned alongside the pool because the startup banner reports pool
    // details from it.
    return new DataSourceConfig(config, dataSource);
  }

  /**
   * Verifies the PostgreSQL server meets the minimum version requirement.
   *
   * @return status ok if version is compatible, an invalid-argument status if not.
   */
  private Status verifyPostgresVersion(HikariDataSource dataSource) {
    // current_setting returns text, so the value is parsed. A missing row or a non-numeric value
    // gives an internal status, and only a parsed number below the minimum gives invalidArgument.
    try (var connection = dataSource.getConnection();
        var stmt = connection.createStatement();
        var rs = stmt.executeQuery("SELECT current_setting('server_version_num')")) {
      if (!rs.next()) {
        return Status.internal("Unable to determine PostgreSQL server version (no rows returned)");
      }
      String rawVersion = rs.getString(1);
      int versionNumber;
      try {
        versionNumber = Integer.parseInt(rawVersion);
      } catch (NumberFormatException e) {
        return Status.internal("Unexpected format for server_version_num: " + rawVersion + ". " + e.getMessage());
      }

      // Example: "160008" parses to 160008, which is below 170000, so the message reports minimum
      // 17 and the raw value.
      if (versionNumber < MIN_POSTGRES_VERSION_NUM) {
        return Status.invalidArgument(
            String.format(
                "LanviVio requires PostgreSQL %s or newer. Detected server_version_num=%s",
                MIN_POSTGRES_VERSION_DISPLAY, rawVersion));
      }

      Logger.info(
          "Detected PostgreSQL server_version_num={} (minimum required {})",
          rawVersion,
          MIN_POSTGRES_VERSION_DISPLAY);
      return Status.ok();
    } catch (SQLException e) {
      return Status.internal("Failed to verify PostgreSQL version: " + e.getMessage(), e);
    }
  }

  /**
   * Mirrors the networked server's service list and interceptor chains, without TLS. The REST
   * server's stubs depend on this server, so it must start before REST traffic arrives.
   */
  private Status startInProcessGrpcServer() {
    // Lists InitializeSystem and GetServerInfo. It is passed to ConditionalAuthInterceptor for the
    // User and System services only.
    MethodAuthorizer initMethodAuthorizer =
        new MethodAuthorizer()
            .allowMethod("lanvivio.v1.UserService/InitializeSystem")
            .allowMethod("lanvivio.v1.SystemService/GetServerInfo");
    // One AuthInterceptor, backed by the primary pool, is shared by every service on this server.
    AuthInterceptor authInterceptor = new AuthInterceptor(this.dataSource);
    try {
      // With ServerInterceptors.intercept, the last interceptor listed runs first. A call
      // therefore meets rate limiting, then auth, then the lifecycle check. The admin service has
      // no rate limiter. Health and reflection are added without any interceptor.
      this.inprocessGrpcServer =
        InProcessServerBuilder.forName(IN_PROCESS_SERVER_NAME)
            .maxInboundMessageSize(this.maxMessageSize)
            .addService(
                ServerInterceptors.intercept(
                    spaceServiceImpl,
                    lifecycleInterceptor,
                    authInterceptor,
                    rateLimitingInterceptor))
            .addService(
                ServerInterceptors.intercept(
                    userServiceImpl,
                    lifecycleInterceptor,
                    new ConditionalAuthInterceptor(
                        initMethodAuthorizer, authInterceptor),
                    rateLimitingInterceptor))
            .addService(
                ServerInterceptors.intercept(
                    memoryServiceImpl,
                    lifecycleInterceptor,
                    authInterceptor,
                    rateLimitingInterceptor))
            .addService(
                ServerInterceptors.intercept(
                    apiKeyServiceImpl,
                    lifecycleInterceptor,
                    authInterceptor,
                    rateLimitingInterceptor))
            .addService(
                ServerInterceptors.intercept(
                    embedderServiceImpl,
                    lifecycleInterceptor,
                    authInterceptor,
                    rateLimitingInterceptor))
            .addService(
                ServerInterceptors.intercept(
                    rerankerServiceImpl,
                    lifecycleInterceptor,
                    authInterceptor,
                    rateLimitingInterceptor))
            .addService(
                ServerInterceptors.intercept(
                    llmServiceImpl,
                    lifecycleInterceptor,
                    authInterceptor,
                    rateLimitingInterceptor))
            .addService(
                ServerInterceptors.intercept(
                    extensionServiceImpl,
                    lifecycleInterceptor,
                    authInterceptor,
                    rateLimitingInterceptor))
            .addService(
                ServerInterceptors.intercept(
                    pingServiceImpl,
                    lifecycleInterceptor,
                    authInterceptor,
                    rateLimitingInterceptor))
            .addService(
                ServerInterceptors.intercept(
                    ocrServiceImpl,
                    lifecycleInterceptor,
                    authInterceptor,
                    rateLimitingInterceptor))
            .addService(
                ServerInterceptors.intercept(
                    adminServiceImpl, lifecycleInterceptor, authInterceptor))
            .addService(
                ServerInterceptors.intercept(
                    systemServiceImpl,
                    lifecycleInterceptor,
                    new ConditionalAuthInterceptor(
                        initMethodAuthorizer, authInterceptor),
                    rateLimitingInterceptor))
            .addService(healthStatusManager.getHealthService())
            .addService(ProtoReflectionServiceV1.newInstance())
            .build()
            .start();
    } catch (IOException e) {
      return Status.internal("Server failed to start.", e);
    }
    Logger.info("In-process gRPC server '{}' started.", IN_PROCESS_SERVER_NAME);
    return Status.ok();
  }

  /**
   * Starts the networked gRPC server on the configured port.
   *
   * @return an ok status if successful, otherwise an error status.
   */
  public Status startNetworkedGrpcServer() {
    // Runs before any BCFIPS or BCJSSE provider lookup below. A failure is returned as is, and
    // main then exits.
    var fipsStatus = BcFipsBootstrap.initialize();
    if (!fipsStatus.isOk()) {
      return fipsStatus;
    }

    MethodAuthorizer initMethodAuthorizer =
        new MethodAuthorizer()
            .allowMethod("lanvivio.v1.UserService/InitializeSystem")
            .allowMethod("lanvivio.v1.SystemService/GetServerInfo");
    ServerCredentials credentials;
    String tlsDescription;

    // Three mutually exclusive credential paths: plaintext when gRPC TLS is off, a generated
    // in-memory certificate when self-signed, otherwise PEM files from the configuration.
    if (!tlsConfig.grpcTlsEnabled()) {
      credentials = InsecureServerCredentials.create();
      tlsDescription = "plaintext (TLS disabled)";
      Logger.warn("gRPC TLS disabled; starting plaintext listener on port {}", grpcPort);
    } else if (tlsConfig.selfSigned()) {
      try {
        var generatedTls = ensureSelfSigned();
        credentials = buildFipsServerCredentialsFromGenerated(generatedTls);
        tlsDescription = "self-signed (BCFIPS)";
      } catch (GeneralSecurityException e) {
        Logger.warn(e, "Failed to generate self-signed TLS credentials for gRPC");
        return Status.of(StatusCode.INTERNAL, "Exception while generating TLS credentials.");
      }
    } else {
      // Both certificate and key paths must be configured. The trust file is optional and only
      // changes which store backs the trust manager.
      if (tlsConfig.certificateFile().isEmpty() || tlsConfig.privateKeyFile().isEmpty()) {
        return Status.of(StatusCode.INVALID_ARGUMENT, "TLS configuration incomplete for gRPC listener.");
      }
      try {
        var certPath = tlsConfig.certificateFile().get();
        var keyPath = tlsConfig.privateKeyFile().get();
        var trustPath = tlsConfig.trustCertFile();
        // The ByteSources are lazy, so unreadable files surface as IOException inside
        // buildFipsServerCredentials, which the catch below turns into INTERNAL.
        var certSource = com.google.common.io.Files.asByteSource(certPath.toFile());
        var keySource = com.google.common.io.Files.asByteSource(keyPath.toFile());
        var trustSource = trustPath.map(path -> com.google.common.io.Files.asByteSource(path.toFile()));
        credentials = buildFipsServerCredentials(certSource, keySource, trustSource);
        tlsDescription = "user-supplied cert/key";
      } catch (IOException | GeneralSecurityException e) {
        Logger.warn(e, "Loading TLS credentials failed.");
        return Status.of(StatusCode.INTERNAL, "Exception while loading TLS credentials.");
      }
    }
    AuthInterceptor authInterceptor = new AuthInterceptor(this.dataSource);
    try {
      // Uses the same interceptor ordering as the in-process server: with
      // ServerInterceptors.intercept, the last listed runs first. The port is bound when start()
      // returns; a bind failure arrives as IOException.
      this.networkedGrpcServer =
          Grpc.newServerBuilderForPort(grpcPort, credentials)
              .maxInboundMessageSize(this.maxMessageSize)
              .addService(
                  ServerInterceptors.intercept(
                      spaceServiceImpl,
                      lifecycleInterceptor,
                      authInterceptor,
                      rateLimitingInterceptor))
              .addService(
                  ServerInterceptors.intercept(
                      userServiceImpl,
                      lifecycleInterceptor,
                      new ConditionalAuthInterceptor(initMethodAuthorizer, authInterceptor),
                      rateLimitingInterceptor))
              .addService(
                  ServerInterceptors.intercept(
                      memoryServiceImpl,
                      lifecycleInterceptor,
                      authInterceptor,
                      rateLimitingInterceptor))
              .addService(
                  ServerInterceptors.intercept(
                      apiKeyServiceImpl,
                      lifecycleInterceptor,
                      authInterceptor,
                      rateLimitingInterceptor))
              .addService(
                  ServerInterceptors.intercept(
                      embedderServiceImpl,
                      lifecycleInterceptor,
                      authInterceptor,
                      rateLimitingInterceptor))
              .addService(
                  ServerInterceptors.intercept(
                      rerankerServiceImpl,
                      lifecycleInterceptor,
                      authInterceptor,
                      rateLimitingInterceptor))
              .addService(
                  ServerInterceptors.intercept(
                      llmServiceImpl,
                      lifecycleInterceptor,
                      authInterceptor,
                      rateLimitingInterceptor))
              .addService(
                  ServerInterceptors.intercept(
                      extensionServiceImpl,
                      lifecycleInterceptor,
                      authInterceptor,
                      rateLimitingInterceptor))
              .addService(
                  ServerInterceptors.intercept(
                      pingServiceImpl,
                      lifecycleInterceptor,
                      authInterceptor,
                      rateLimitingInterceptor))
              .addService(
                  ServerInterceptors.intercept(
                      ocrServiceImpl,
                      lifecycleInterceptor,
                      authInterceptor,
                      rateLimitingInterceptor))
              .addService(
                  ServerInterceptors.intercept(
                      adminServiceImpl,
                      lifecycleInterceptor,
                      authInterceptor))
              .addService(
                  ServerInterceptors.intercept(
                      systemServiceImpl,
                      lifecycleInterceptor,
                      new ConditionalAuthInterceptor(initMethodAuthorizer, authInterceptor),
                      rateLimitingInterceptor))
              .addService(healthStatusManager.getHealthService())
              .addService(ProtoReflectionServiceV1.newInstance())
              .build()
              .start();
    } catch (IOException e) {
      return Status.internal("Server failed to start.", e);
    }
    Logger.info("gRPC server listening on port {} ({})", grpcPort, tlsDescription);

    // Registered only after the listener starts. When the JVM exits, including through System.exit
    // in main, the hook moves to DRAINING so listeners stop jobs, telemetry and health. It then
    // stops gRPC and releases the remaining resources.
    Runtime.getRuntime()
        .addShutdownHook(
            new Thread(
                () -> {
                  Logger.info("Shutting down server since JVM is shutting down");
                  serverLifecycle.transitionTo(ServerLifecycle.State.DRAINING);
                  try {
                    stopGrpcServer();
                    shutdown();
                  } catch (InterruptedException e) {
                    Logger.error(e, "Server shutdown interrupted.");
                  } catch (Exception e) {
                    Logger.error(e, "Error during shutdown.");
                  }
                }));
    return Status.ok();
  }

  /**
   * Builds gRPC server credentials using user-supplied PEM material through BCFIPS.
   */
  private ServerCredentials buildFipsServerCredentials(
      ByteSource certSource, ByteSource keySource, Optional<ByteSource> trustSource)
      throws IOException, GeneralSecurityException {
    // An empty certificate list is rejected before the key is read, so the error names the
    // certificate file rather than a key problem.
    List<X509Certificate> certificates = loadCertificates(certSource);
    if (certificates.isEmpty()) {
      throw new GeneralSecurityException("No certificates found in cert file");
    }
    PrivateKey privateKey = loadPrivateKey(keySource);

    // An in-memory BCFKS store with an empty password, holding the key and the full chain in file
    // order under one alias.
    KeyStore keyStore = KeyStore.getInstance("BCFKS", "BCFIPS");
    keyStore.load(null, null);
    char[] emptyPassword = new char[0];
    Certificate[] chain = certificates.toArray(new Certificate[0]);
    keyStore.setKeyEntry("lanvivio-server", privateKey, emptyPassword, chain);

    KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX", "BCJSSE");
    kmf.init(keyStore, emptyPassword);

    // Without a trust file, the trust manager is built from the server's own key store.
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "BCJSSE");
    if (trustSource.isPresent()) {
      KeyStore trustStore = KeyStore.getInstance("BCFKS", "BCFIPS");
      trustStore.load(null, null);
      // Aliases are numbered from 1, giving trust-1, trust-2 and so on in file order, so each
      // certificate gets a distinct entry.
      int i = 0;
      for (X509Certificate cert : loadCertificates(trustSource.get())) {
        i++;
        trustStore.setCertificateEntry("trust-" + i, cert);
      }
      tmf.init(trustStore);
    } else {
      tmf.init(keyStore);
    }

    // Client authentication is NONE, so the listener does not ask clients for certificates.
    return TlsServerCredentials.newBuilder()
        .clientAuth(TlsServerCredentials.ClientAuth.NONE)
        .keyManager(kmf.getKeyManagers())
        .trustManager(tmf.getTrustManagers())
        .build();
  }

  private List<X509Certificate> loadCertificates(ByteSource certSource)
      throws GeneralSecurityException, IOException {
    // generateCertificates reads every certificate in the stream, so a chain file yields all its
    // certificates in order.
    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", "BCFIPS");
    try (InputStream in = certSource.openBufferedStream()) {
      List<X509Certificate> certs =
          (List<X509Certificate>) certificateFactory.generateCertificates(in);
      return certs;
    }
  }

  private PrivateKey loadPrivateKey(ByteSource keySource)
      throws IOException, GeneralSecurityException {
    try (var reader = new InputStreamReader(keySource.openBufferedStream(), StandardCharsets.US_ASCII);
        PEMParser parser = new PEMParser(reader)) {
      // Only the first PEM object is read. A traditional key pair and an unencrypted PKCS#8 key
      // are converted. Anything else, including an empty file where readObject returns null,
      // raises GeneralSecurityException.
      Object parsed = parser.readObject();
      JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BCFIPS");
      if (parsed instanceof PEMKeyPair pemKeyPair) {
        return converter.getKeyPair(pemKeyPair).getPrivate();
      }
      if (parsed instanceof PrivateKeyInfo privateKeyInfo) {
        return converter.getPrivateKey(privateKeyInfo);
      }
      throw new GeneralSecurityException("Unsupported private key format in PEM input.");
    }
  }

  /**
   * Builds the same key and trust stores as buildFipsServerCredentials, but returns a BCJSSE
   * SSLContext for the REST server. Keep the two in step when changing either.
   */
  private SSLContext buildSslContextFromFiles(
      Path certPath, Path keyPath, Optional<Path> trustPath) throws GeneralSecurityException, IOException {
    List<X509Certificate> certificates =
        loadCertificates(com.google.common.io.Files.asByteSource(certPath.toFile()));
    if (certificates.isEmpty()) {
      throw new GeneralSecurityException("No certificates found in " + certPath);
    }
    PrivateKey privateKey =
        loadPrivateKey(com.google.common.io.Files.asByteSource(keyPath.toFile()));
    KeyStore keyStore = KeyStore.getInstance("BCFKS", "BCFIPS");
    keyStore.load(null, null);
    char[] emptyPassword = new char[0];
    Certificate[] chain = certificates.toArray(new Certificate[0]);
    keyStore.setKeyEntry("lanvivio-server", privateKey, emptyPassword, chain);

    KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX", "BCJSSE");
    kmf.init(keyStore, emptyPassword);

    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "BCJSSE");
    if (trustPath.isPresent()) {
      KeyStore trustStore = KeyStore.getInstance("BCFKS", "BCFIPS");
      trustStore.load(null, null);
      int i = 0;
      for (X509Certificate cert :
          loadCertificates(com.google.common.io.Files.asByteSource(trustPath.get().toFile()))) {
        i++;
        trustStore.setCertificateEntry("trust-" + i, cert);
      }
      tmf.init(trustStore);
    } else {
      tmf.init(keyStore);
    }

    SSLContext ctx = SSLContext.getInstance("TLS", "BCJSSE");
    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    return ctx;
  }

  /**
   * Synchronized and lazy, so concurrent gRPC and REST setup generate the certificate only once
   * and share it.
   */
  private synchronized InMemorySelfSignedTls.GeneratedTls ensureSelfSigned() throws GeneralSecurityException {
    if (selfSignedTls == null) {
      selfSignedTls = InMemorySelfSignedTls.createServerContext(tlsConfig.selfSignedHostnames());
    }
    return selfSignedTls;
  }

  /**
   * The generated key store serves as both key and trust material and is unlocked with the
   * password from InMemorySelfSignedTls.
   */
  private ServerCredentials buildFipsServerCredentialsFromGenerated(InMemorySelfSignedTls.GeneratedTls generated)
      throws GeneralSecurityException {
    KeyStore keyStore = generated.keyStore();
    char[] password = InMemorySelfSignedTls.keystorePassword();
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX", "BCJSSE");
    kmf.init(keyStore, password);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "BCJSSE");
    tmf.init(keyStore);
    return TlsServerCredentials.newBuilder()
        .clientAuth(TlsServerCredentials.ClientAuth.NONE)
        .keyManager(kmf.getKeyManagers())
        .trustManager(tmf.getTrustManagers())
        .build();
  }

  /** Stops the gRPC server and waits for termination. */
  private void stopGrpcServer() throws InterruptedException {
    if (this.networkedGrpcServer != null) {
      // Waits up to 30 s for in-flight calls after refusing new ones.
      this.networkedGrpcServer.shutdown().awaitTermination(30, TimeUnit.SECONDS);
    }
  }

  /** Shuts down the server, including the database connection pool. */
  private void shutdown() {
    // Steps run in order: telemetry, the async executor, background jobs, metrics, and the
    // connection pools last. Earlier steps may still need the database while they finish.
    telemetryReporter.close();
    if (!telemetryScheduler.isShutdown()) {
      Logger.info("Shutting down telemetry scheduler");
      telemetryScheduler.shutdown();
      try {
        // Waits 20 s and then forces the scheduler. An interrupt also forces it and re-asserts the
        // interrupt flag for the caller.
        if (!telemetryScheduler.awaitTermination(20, TimeUnit.SECONDS)) {
          Logger.warn("Telemetry scheduler did not terminate gracefully, forcing shutdown");
          telemetryScheduler.shutdownNow();
        }
      } catch (InterruptedException e) {
        Logger.warn("Interrupted while waiting for telemetry scheduler to terminate");
        telemetryScheduler.shutdownNow();
        Thread.currentThread().interrupt();
      }
    }
    if (asyncExecutor != null && !asyncExecutor.isShutdown()) {
      Logger.info("Shutting down async executor");
      asyncExecutor.shutdown();
      try {
        if (!asyncExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
          Logger.warn("Async executor did not terminate gracefully, forcing shutdown");
          asyncExecutor.shutdownNow();
        }
      } catch (InterruptedException e) {
        Logger.warn("Interrupted while waiting for async executor to terminate");
        asyncExecutor.shutdownNow();
        Thread.currentThread().interrupt();
      }
    }
    // The DRAINING listener may already have stopped the runner. The call is repeated here with
    // the same 5 s bound.
    if (bgJobRunner != null) {
      Logger.info("Stopping background job runner due to shutdown");
      bgJobRunner.stop(BG_JOB_STOP_TIMEOUT);
    }
    MeterRegistryFactory.shutdown(meterRegistry);
    if (dataSource != null && !dataSource.isClosed()) {
      Logger.info("Shutting down database connection pool");
      dataSource.close();
    }
    // Skips the background pool if it is the same instance as the primary pool, which was already
    // closed above.
    if (backgroundDataSource != null && backgroundDataSource != dataSource && !backgroundDataSource.isClosed()) {
      Logger.info("Shutting down background job database connection pool");
      backgroundDataSource.close();
    }
  }

  /**
   * Sets title, description, version, terms, contact and license on the given OpenApiInfo and
   * returns the same object.
   */
  private OpenApiInfo getOpenApiInfo(io.javalin.openapi.OpenApiInfo openApiInfo) {
    return openApiInfo
        .title("LanviVio API")
        .description(
            "API for interacting with the LanviVio service, providing vector-based memory storage and "
                + "retrieval with multiple embedder support. The service enables creation of memory spaces, "
                + "storing memories with vector representations, and efficient similarity-based retrieval.")
        .version("v1")
        .termsOfService("https://vendor.example/terms")
        .contact(
            "LanviVio API Support", "https://vendor.example/support", "support@vendor.example")
        .license("Apache 2.0", "https://www.apache.org/licenses/LICENSE-2.0", "Apache-2.0");
  }

  /**
   * Starts the HTTP server using Javalin framework.
   *
   * @return Status.OK if the server started successfully, or an error status otherwise
   */
  public Status startJavalinServer() {
    try {

      // Stays null when REST TLS is off. Self-signed mode reuses the certificate generated for
      // gRPC through ensureSelfSigned.
      SSLContext restSslContext = null;
      if (tlsConfig.restTlsEnabled()) {
        if (tlsConfig.selfSigned()) {
          restSslContext = ensureSelfSigned().sslContext();
        } else {
          // Outside self-signed mode, REST TLS requires both the certificate and key paths. The
          // trust path is optional.
          if (tlsConfig.certificateFile().isEmpty() || tlsConfig.privateKeyFile().isEmpty()) {
            return Status.invalidArgument("REST TLS enabled but no certificate material available.");
          }
          restSslContext =
              buildSslContextFromFiles(
                  tlsConfig.certificateFile().get(),
                  tlsConfig.privateKeyFile().get(),
                  tlsConfig.trustCertFile());
        }
      }

      // REST handlers call the in-process stubs, so every REST request runs through the in-process
      // server's lifecycle, auth and rate-limit interceptors.
      LanvivioJavalinServer server =
          LanvivioJavalinServer.builder()
              .userService(userService)
              .spaceService(spaceService)
              .memoryService(memoryService)
              .pingService(pingService)
              .apiKeyService(apiKeyService)
              .embedderService(embedderService)
              .rerankerService(rerankerService)
              .llmService(llmService)
              .ocrService(ocrService)
              .adminService(adminService)
              .systemService(systemService)
                  .meterRegistry(meterRegistry)
                  .prometheusRegistry(prometheusRegistry)
              .httpConfig(
                  LanvivioJavalinServer.HttpConfig.of(
                      restPort, metricsSecret, tlsConfig.restTlsEnabled(), restSslContext))
              .googleAdcCredentialCache(googleAdcCredentialCache)
              .dataSource(dataSource)
              .asyncExecutor(asyncExecutor)
              .serverLifecycle(serverLifecycle)
              .build();
      return server.start();
    } catch (Exception e) {
      Logger.error(e, "Failed to start Javalin REST server");
      return Status.internal("REST server failed to start.", e);
    }
  }


  /**
   * The query planner, embedder client and vector store all use the pool passed in, which is the
   * primary pool. The job scheduler and Jobs use the background pool.
   */
  private MemoryServiceImpl.Config initRetrieverComponents(
      HikariDataSource dataSource, BgJobScheduler jobScheduler, Jobs jobs) {
    DefaultQueryPlanner queryPlanner = new DefaultQueryPlanner(dataSource);
    DefaultEmbedderClient embedderClient =
        new DefaultEmbedderClient(
            new DefaultEmbedderClient.Config(dataSource, embeddingInferenceFactory));
    PostgresVectorStore vectorStore = new PostgresVectorStore(dataSource);
    ResultMerger resultMerger = new ResultMerger();
    return new MemoryServiceImpl.Config(
        dataSource,
        pebbleTemplateEngine,
        jobScheduler,
        jobs,
        queryPlanner,
        embedderClient,
        vectorStore,
        resultMerger,
        llmInferenceFactory,
        rerankerInferenceFactory,
        new MemoryServiceImpl.TableDimensions(DENSE_DIMENSIONS, SPARSE_DIMENSIONS));
  }

  public static void main(String[] args) {
    // Lowers the JUL logger for BouncyCastle JSSE to WARNING before any TLS work begins.
    java.util.logging.Logger bcJsseLogger =
        java.util.logging.Logger.getLogger("org.bouncycastle.jsse");
    bcJsseLogger.setLevel(java.util.logging.Level.WARNING);

    // Providers are registered before configuration parsing and before any key store or TLS code
    // runs. A failure exits with status 1.
    var fipsStatus = com.lanvivio.security.BcFipsBootstrap.initialize();
    if (!fipsStatus.isOk()) {
      Logger.error("Failed to initialize FIPS providers: {}", fipsStatus.getMessage());
      System.exit(1);
    }

    var configOr = ServerConfiguration.parseArgs(args);
    if (!configOr.isOk()) {
      Logger.error("Failed to parse command-line arguments: {}", configOr.getStatus().getMessage());
      System.exit(1);
    }
    ServerConfiguration config = configOr.getValue();
    // Help and version requests return before the constructor, so they need no database.
    if (config.isHelpRequested()) {
      config.printUsage();
      return;
    }
    if (config.isVersionRequested()) {
      config.printVersion();
      return;
    }
    Logger.info("gRPC maximum message size: {} MB", config.getMaxMessageSizeMB());

    // The constructor throws a RuntimeException on version, migration or handler failure, and that
    // exception is not caught here.
    Main server = new Main(config);

    var status = server.startNetworkedGrpcServer();
    if (!status.isOk()) {
      Logger.error("Failed to start networked gRPC server: {}", status.getMessage());
      System.exit(1);
    }

    // If this or the REST start fails, System.exit(1) runs the shutdown hook that the networked
    // server start has already registered.
    var inProcessStatus = server.startInProcessGrpcServer();
    if (!inProcessStatus.isOk()) {
      Logger.error("Failed to start in-process gRPC server: {}", inProcessStatus.getMessage());
      System.exit(1);
    }

    var javalinStatus = server.startJavalinServer();
    if (!javalinStatus.isOk()) {
      Logger.error("Failed to start Javalin REST server: {}", javalinStatus.getMessage());
      System.exit(1);
    }

    // READY is reached only after all three listeners are up. This flips health to SERVING and
    // starts license telemetry.
    server.serverLifecycle.transitionTo(ServerLifecycle.State.READY);
    server.printBanner();
  }

  /** Emits the operator-facing startup banner that summarizes configuration and resources. */
  private void printBanner() {
    Logger.info("{}", startupBannerBuilder.buildBanner());
  }

  private void registerLifecycleObservers() {
    // Every state except READY maps to NOT_SERVING, so DRAINING and QUIESCED both drop health.
    serverLifecycle.addListener(
        (previous, current) -> {
          var status =
              current == ServerLifecycle.State.READY
                  ? HealthCheckResponse.ServingStatus.SERVING
                  : HealthCheckResponse.ServingStatus.NOT_SERVING;
          setGrpcServingStatus(status);
        });
    // Entering DRAINING stops the runner, which then moves the lifecycle to QUIESCED from inside
    // this listener.
    serverLifecycle.addListener(
        (previous, current) -> {
          if (current == ServerLifecycle.State.DRAINING) {
            stopBackgroundJobs();
          }
        });
    // Telemetry starts on READY. It is stopped on DRAINING and again on QUIESCED; other states
    // leave it unchanged.
    serverLifecycle.addListener(
        (previous, current) -> {
          if (current == ServerLifecycle.State.READY) {
            telemetryReporter.start();
          } else if (current == ServerLifecycle.State.DRAINING
              || current == ServerLifecycle.State.QUIESCED) {
            telemetryReporter.stop();
          }
        });
  }

  private void setGrpcServingStatus(HealthCheckResponse.ServingStatus status) {
    // The empty service name is the overall server status in the gRPC health protocol.
    healthStatusManager.setStatus("", status);
    for (String service : HEALTH_MANAGED_SERVICES) {
      healthStatusManager.setStatus(service, status);
    }
  }

  private void stopBackgroundJobs() {
    if (bgJobRunner != null) {
      Logger.info("Stopping background job runner due to lifecycle transition");
      bgJobRunner.stop(BG_JOB_STOP_TIMEOUT);
      // QUIESCED is set only after stop returns, which may take up to the 5 s stop timeout.
      serverLifecycle.transitionTo(ServerLifecycle.State.QUIESCED);
    }
  }

  /**
   * The version comes from the lanvivio.version system property first, then the manifest, then the
   * package's implementation version. Blank values count as absent.
   */
  private Optional<String> resolveServerVersion() {
    String property = System.getProperty("lanvivio.version");
    if (property != null && !property.isBlank()) {
      return Optional.of(property);
    }
    Optional<String> manifestVersion = manifestMetadata.getImplementationVersion();
    if (manifestVersion.isPresent()) {
      return manifestVersion;
    }
    // getPackage can return null, in which case the lookup falls through to an empty result.
    Package pkg = Main.class.getPackage();
    if (pkg != null) {
      String implementationVersion = pkg.getImplementationVersion();
      if (implementationVersion != null && !implementationVersion.isBlank()) {
        return Optional.of(implementationVersion);
      }
    }
    return Optional.empty();
  }

  /**
   * Precedence: TLS off gives "http". Self-signed wins over ACME, and ACME wins over a certificate
   * file. Any other enabled case is labelled "https self-signed".
   */
  private String describeRestTransport() {
    if (!tlsConfig.restTlsEnabled()) {
      return "http";
    }
    if (tlsConfig.selfSigned()) {
      return "https self-signed";
    }
    if (tlsConfig.acmeEnabled()) {
      return "https acme";
    }
    if (tlsConfig.certificateFile().isPresent()) {
      return "https";
    }
    return "https self-signed";
  }

  /**
   * Uses the same precedence as describeRestTransport, but reads the gRPC TLS flag and returns
   * "tls" labels.
   */
  private String describeGrpcTransport() {
    if (!tlsConfig.grpcTlsEnabled()) {
      return "plaintext";
    }
    if (tlsConfig.selfSigned()) {
      return "tls self-signed";
    }
    if (tlsConfig.acmeEnabled()) {
      return "tls acme";
    }
    if (tlsConfig.certificateFile().isPresent()) {
      return "tls";
    }
    return "tls self-signed";
  }

}
