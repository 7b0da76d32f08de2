package com.lanvivio;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonFactoryBuilder;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.lanvivio.common.status.Status;
import com.lanvivio.credentials.GoogleAdcCredentialCache;
import com.lanvivio.http.CorsPolicy;
import com.lanvivio.http.CorsPreflightFilter;
import com.lanvivio.lifecycle.ServerLifecycle;
import com.lanvivio.proxy.ProviderProxyServlet;
import com.lanvivio.proxy.ProxyAuthenticationFilter;
import com.lanvivio.rest.RestAdapterFactory;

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

import io.javalin.Javalin;
import io.javalin.config.SizeUnit;
import io.javalin.json.JavalinJackson;
import io.javalin.openapi.OpenApiInfo;
import io.javalin.openapi.OpenApiServer;
import io.javalin.openapi.plugin.OpenApiPlugin;
import io.javalin.openapi.plugin.redoc.ReDocPlugin;
import io.javalin.openapi.plugin.swagger.SwaggerPlugin;
import io.javalin.util.JavalinLogger;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * REST server bootstrapper for LanviVio.
 *
 * <p>This class wraps the Javalin HTTP server responsible for exposing the REST API, configuring
 * OpenAPI documentation, wiring metrics endpoints, and delegating business logic to the gRPC
 * service implementations.
 */
public class LanvivioJavalinServer {

  // Suppress Javalin startup logs (banner + version) — using Tinylog instead
  static {
    // Runs once when the class loads, before any server is created, so Javalin's own startup info
    // logging is off for every instance; startup is logged through Tinylog in start() instead.
    JavalinLogger.startupInfo = false;
  }

  /**
   * Path of the scrape route, which is registered only when a Prometheus registry is supplied.
   */
  public static final String METRICS_ROUTE = "/metrics";
  /**
   * Header that the /metrics handler compares against HttpConfig.metricsSecret; it is read only
   * when that secret is non-empty.
   */
  public static final String METRICS_SECRET_HEADER = "X-LanviVio-Metrics-Key";

  /**
   * One cap of 2^30 = 1073741824 bytes serves as the whole request size, the per-file multipart
   * limit and the multipart total, so a single upload may use the entire request budget.
   */
  private static final long MAX_UPLOAD_SIZE_BYTES = 1L << 30; // 1 GiB

  private final HttpConfig httpConfig;
  private final ServerLifecycle serverLifecycle;
  private final Javalin app;
  private final MeterRegistry meterRegistry;
  private final PrometheusMeterRegistry prometheusRegistry;
  /**
   * Cache supplied through the builder; when null, the proxy wiring creates its own cache instead.
   */
  @Nullable private final GoogleAdcCredentialCache googleAdcCredentialCache;

  /**
   * HTTP-specific configuration for the embedded Javalin server.
   *
   * <p>Encapsulates all HTTP/HTTPS settings in a single, immutable record.
   *
   * @param port the HTTP/HTTPS port to listen on
   * @param metricsSecret optional secret for protecting the /metrics endpoint (empty string = no
   *     auth)
   * @param proxyTimeoutMs idle and connection timeout for inference proxy sessions; must be
   *     positive
   * @param tlsEnabled whether TLS is enabled for the HTTP server
   * @param sslContext the SSL context for HTTPS (required if {@code tlsEnabled} is true)
   */
  public record HttpConfig(
      int port,
      String metricsSecret,
      long proxyTimeoutMs,
      boolean tlsEnabled,
      @Nullable SSLContext sslContext) {

    /** Default timeout for inference proxy connections (2 minutes). */
    public static final long DEFAULT_PROXY_TIMEOUT_MS = 120_000L;

    /**
     * Used by withDefaults() and therefore by the Builder's default config.
     */
    public static final int DEFAULT_PORT = 8080;

    /** Compact constructor with validation. */
    public HttpConfig {
      // Accepts 0 through 65535 inclusive; for example -1 or 65536 fail here, before any server
      // object exists.
      if (port < 0 || port > 65535) {
        throw new IllegalArgumentException("Invalid port: " + port);
      }
      // Zero is rejected too, so the proxy servlet init parameters below always receive a positive
      // millisecond value.
      if (proxyTimeoutMs <= 0) {
        throw new IllegalArgumentException("proxyTimeoutMs must be positive");
      }
      // Turning null into the empty string lets the metrics handler call isEmpty() without a null
      // check; empty means the endpoint asks for no header.
      metricsSecret = metricsSecret == null ? "" : metricsSecret;
      // A context is required only when TLS is on; with TLS off the given value, possibly null, is
      // kept and never read by the connector setup.
      sslContext = tlsEnabled ? Objects.requireNonNull(sslContext, "sslContext") : sslContext;
    }

    /** Creates configuration with default port (8080) and default proxy timeout (2 minutes). */
    public static HttpConfig withDefaults() {
      // Plain HTTP on port 8080, no metrics secret and a 120000 ms proxy timeout.
      return new HttpConfig(DEFAULT_PORT, "", DEFAULT_PROXY_TIMEOUT_MS, false, null);
    }

    /** Creates configuration for plain HTTP. */
    public static HttpConfig of(int port, String metricsSecret) {
      // Plain HTTP with the default 120000 ms proxy timeout; a null secret becomes the empty
      // string, leaving /metrics open.
      return new HttpConfig(port, metricsSecret, DEFAULT_PROXY_TIMEOUT_MS, false, null);
    }

    /** Creates configuration for HTTPS with the given SSLContext. */
    public static HttpConfig of(
        int port, String metricsSecret, boolean tlsEnabled, SSLContext sslContext) {
      // tlsEnabled true with a null context throws NullPointerException from the compact
      // constructor; with tlsEnabled false the context may be null.
      return new HttpConfig(port, metricsSecret, DEFAULT_PROXY_TIMEOUT_MS, tlsEnabled, sslContext);
    }
  }

  /**
   * Private so instances come only through Builder.build(), which checks the lifecycle, meter
   * registry and config first; the other arguments may be null and are passed on as given.
   */
  private LanvivioJavalinServer(
      UserServiceGrpc.UserServiceBlockingStub userService,
      SpaceServiceGrpc.SpaceServiceBlockingStub spaceService,
      MemoryServiceGrpc.MemoryServiceBlockingStub memoryService,
      PingServiceGrpc.PingServiceBlockingStub pingService,
      ApiKeyServiceGrpc.ApiKeyServiceBlockingStub apiKeyService,
      EmbedderServiceGrpc.EmbedderServiceBlockingStub embedderService,
      RerankerServiceGrpc.RerankerServiceBlockingStub rerankerService,
      LLMServiceGrpc.LLMServiceBlockingStub llmService,
      OcrServiceGrpc.OcrServiceBlockingStub ocrService,
      AdminServiceGrpc.AdminServiceBlockingStub adminService,
      SystemServiceGrpc.SystemServiceBlockingStub systemService,
      MeterRegistry meterRegistry,
      PrometheusMeterRegistry prometheusRegistry,
      HttpConfig httpConfig,
      @Nullable GoogleAdcCredentialCache googleAdcCredentialCache,
      DataSource dataSource,
      java.util.concurrent.ExecutorService asyncExecutor,
      ServerLifecycle serverLifecycle) {
    // Repeats the builder's null checks so a null here fails at once, naming the field in the
    // message.
    this.httpConfig = Objects.requireNonNull(httpConfig, "httpConfig");
    this.serverLifecycle = Objects.requireNonNull(serverLifecycle, "serverLifecycle");
    this.meterRegistry = Objects.requireNonNull(meterRegistry, "meterRegistry");
    // May be null; then no /metrics route is added below.
    this.prometheusRegistry = prometheusRegistry;
    this.googleAdcCredentialCache = googleAdcCredentialCache;

    // All gRPC stubs, the lifecycle and the executor go only to this factory, which later adds its
    // routes to the Javalin router inside the config callback.
    RestAdapterFactory restAdapterFactory =
        new RestAdapterFactory(
            userService,
            spaceService,
            memoryService,
            pingService,
            apiKeyService,
            embedderService,
            rerankerService,
            llmService,
            ocrService,
            adminService,
            systemService,
            serverLifecycle,
            asyncExecutor);

    this.app =
        Javalin.create(
            config -> {
              // Replaces the server's connector list with exactly one connector on the configured
              // port, either TLS-wrapped or plain.
              config.jetty.modifyServer(
                  server -> {
                    if (httpConfig.tlsEnabled()) {
                      var sslContextFactory = new SslContextFactory.Server();
                      sslContextFactory.setSslContext(httpConfig.sslContext());
                      // Selects the JSSE provider registered under the name BCJSSE; that provider
                      // has to be installed in the JVM for the TLS connector to work.
                      sslContextFactory.setProvider("BCJSSE");

                      var httpsConfig = new HttpConfiguration();
                      // Only the TLS connector gets this configuration; the plain connector keeps
                      // Jetty's default HttpConfiguration, which does send the Date header.
                      httpsConfig.setSendDateHeader(false);

                      // Order matters: the SSL factory decrypts first and hands bytes to the next
                      // protocol, named "http/1.1", which must match the HttpConnectionFactory
                      // that follows it.
                      ConnectionFactory[] connectionFactories = {
                        new SslConnectionFactory(sslContextFactory, "http/1.1"),
                        new HttpConnectionFactory(httpsConfig)
                      };

                      var httpsConnector = new ServerConnector(server, connectionFactories);
                      httpsConnector.setPort(httpConfig.port());
                      server.setConnectors(new Connector[] {httpsConnector});
                    } else {
                      var httpConnector = new ServerConnector(server);
                      httpConnector.setPort(httpConfig.port());
                      server.setConnectors(new Connector[] {httpConnector});
                    }
                  });
              // The same CorsPolicy::apply rule is reused for the proxy servlet filter below, so
              // both paths follow one CORS policy.
              config.bundledPlugins.enableCors(cors -> cors.addRule(CorsPolicy::apply));
              config.showJavalinBanner = false;
              config.http.maxRequestSize = MAX_UPLOAD_SIZE_BYTES;

              // A fresh, uniquely named directory under java.io.tmpdir is created for every server
              // built; it holds multipart parts that spill to disk.
              Path tempRoot = Paths.get(System.getProperty("java.io.tmpdir"));
              Path uploadDir;
              try {
                // On POSIX file stores the directory is created owner-only (rwx------) in the same
                // call; on other file stores it gets the platform's default permissions.
                if (Files.getFileStore(tempRoot).supportsFileAttributeView(PosixFileAttributeView.class)) {
                  uploadDir =
                      Files.createTempDirectory(
                          tempRoot,
                          "lanvivio-uploads-",
                          PosixFilePermissions.asFileAttribute(
                              PosixFilePermissions.fromString("rwx------")));
                } else {
                  uploadDir = Files.createTempDirectory(tempRoot, "lanvivio-uploads-");
                }
              } catch (IOException e) {
                // Failing to create the directory aborts construction, because Javalin.create runs
                // this callback while building the instance.
                throw new IllegalStateException(
                    "Failed to create multipart upload directory under: " + tempRoot, e);
              }

              // Points Jetty's multipart parsing at the directory created above.
              config.jetty.multipartConfig.cacheDirectory(uploadDir.toString());
              config.jetty.multipartConfig.maxFileSize(MAX_UPLOAD_SIZE_BYTES, SizeUnit.BYTES);
              config.jetty.multipartConfig.maxTotalRequestSize(MAX_UPLOAD_SIZE_BYTES, SizeUnit.BYTES);
              // Parts up to 1 MB stay in memory; larger parts are written to uploadDir, up to the
              // 1 GiB per-file and total limits set just above.
              config.jetty.multipartConfig.maxInMemoryFileSize(1, SizeUnit.MB);

              // Configure custom ObjectMapper with increased string length limit for large
              // base64-encoded payloads
              var streamReadConstraints =
                  StreamReadConstraints.builder().maxStringLength(1073741824).build();
              // The 1073741824-character limit built just above matches the 1 GiB byte cap, so a
              // JSON string as large as an allowed upload is not rejected by Jackson's default
              // string length limit.
              var jsonFactory =
                  new JsonFactoryBuilder().streamReadConstraints(streamReadConstraints).build();
              var customObjectMapper = new ObjectMapper(jsonFactory);
              customObjectMapper.registerModule(new JavaTimeModule());
              // With JavaTimeModule registered and timestamps disabled, java.time values are
              // written as ISO-8601 strings rather than numeric epoch values.
              customObjectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

              var javalinJackson = new JavalinJackson(customObjectMapper, false);
              config.jsonMapper(javalinJackson);

              // The generated spec declares two security schemes, bearer tokens and an API key
              // sent in the x-api-key header under the scheme name ApiKeyAuth; its info and server
              // entries come from the two private helpers below.
              config.registerPlugin(
                  new OpenApiPlugin(
                      openApiConfig ->
                          openApiConfig
                              .withPrettyOutput()
                              .withDefinitionConfiguration(
                                  (version, openApiDefinition) ->
                                      openApiDefinition
                                          .withInfo(this::getOpenApiInfo)
                                          .withServer(
                                              openApiServer ->
                                                  getOpenApiServer(version, openApiServer))
                                          .withSecurity(
                                              openApiSecurity ->
                                                  openApiSecurity
                                                      .withBearerAuth()
                                                      .withApiKeyAuth("ApiKeyAuth", "x-api-key")))));
              config.registerPlugin(
                  new ReDocPlugin(
                      reDocConfiguration -> reDocConfiguration.setDocumentationPath("/openapi")));
              config.registerPlugin(
                  new SwaggerPlugin(
                      swaggerConfiguration ->
                          swaggerConfiguration.setDocumentationPath("/openapi")));
              // Runs inside the config callback so the REST routes are on the router before the
              // app starts.
              restAdapterFactory.configureRoutes(config.router);

              config.jetty.modifyServletContextHandler(
                  context -> {
                    if (dataSource == null) {
                      Logger.warn(
                          "Skipping proxy servlet/filter registration because no DataSource was provided");
                      return;
                    }
                    // The proxy servlet is added to the context beside Javalin's own routing, so
                    // it gets a separate CORS filter built from the same policy. It is added
                    // before the authentication filter, and filters on one mapping run in the
                    // order they were added, so CORS handling comes first.
                    CorsPreflightFilter corsFilter = CorsPreflightFilter.fromPolicy(CorsPolicy::apply);
                    var corsHolder = new FilterHolder(corsFilter);
                    corsHolder.setName("proxy-cors-filter");
                    context.addFilter(corsHolder, "/v1/proxy/*", CorsPreflightFilter.requestDispatcher());

                    ProxyAuthenticationFilter authFilter =
                        new ProxyAuthenticationFilter(this.meterRegistry, dataSource);
                    var filterHolder = new FilterHolder(authFilter);
                    filterHolder.setName("proxy-auth-filter");
                    context.addFilter(
                        filterHolder, "/v1/proxy/*", ProxyAuthenticationFilter.requestDispatcher());

                    // Prefers the builder's shared cache; otherwise a new cache tied to this
                    // server's meter registry is created here.
                    GoogleAdcCredentialCache adcCache =
                        this.googleAdcCredentialCache != null
                            ? this.googleAdcCredentialCache
                            : new GoogleAdcCredentialCache(this.meterRegistry);
                    ProviderProxyServlet proxyServlet =
                        new ProviderProxyServlet(this.meterRegistry, dataSource, adcCache);
                    var proxyHolder = new ServletHolder("inference-proxy", proxyServlet);
                    // Enables async support on the holder so the servlet may use the servlet async
                    // API for long-running requests.
                    proxyHolder.setAsyncSupported(true);

                    // Configure timeouts for long-running inference requests.
                    long proxyTimeout = httpConfig.proxyTimeoutMs();
                    // Both init parameters carry the same value, in milliseconds as a decimal
                    // string; with the default config each is "120000".
                    proxyHolder.setInitParameter("idleTimeout", Long.toString(proxyTimeout));
                    proxyHolder.setInitParameter("timeout", Long.toString(proxyTimeout));

                    context.addServlet(proxyHolder, "/v1/proxy/*");
                  });
            });

    // The route is added after create, directly on the app, and only when a Prometheus registry
    // was supplied.
    if (prometheusRegistry != null) {
      app.get(
          METRICS_ROUTE,
          ctx -> {
            String metricsSecret = httpConfig.metricsSecret();
            // Example: with secret "abc" and no header, providedSecret is null, equals returns
            // false and the reply is 401; with an empty secret the check is skipped.
            if (!metricsSecret.isEmpty()) {
              String providedSecret = ctx.header(METRICS_SECRET_HEADER);
              if (!metricsSecret.equals(providedSecret)) {
                ctx.status(401).result("Unauthorized");
                return;
              }
            }
            // Set Cache-Control headers to prevent caching of metrics data
            ctx.header("Cache-Control", "no-cache, no-store, must-revalidate");
            ctx.header("Pragma", "no-cache");
            ctx.header("Expires", "0");
            // Content type of the Prometheus text exposition format that scrape() produces.
            ctx.contentType("text/plain; version=0.0.4; charset=utf-8");
            ctx.result(prometheusRegistry.scrape());
          });
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Binds the connector and begins serving; any exception, such as a port already in use, is
   * logged and returned as an internal Status rather than thrown.
   */
  public Status start() {
    try {
      app.start(httpConfig.port());
      // Reads the implementation version from the Javalin jar manifest and falls back to "unknown"
      // when none is present.
      var javalinVersion = java.util.Objects.requireNonNullElse(
          io.javalin.Javalin.class.getPackage().getImplementationVersion(), "unknown");
      Logger.info("REST server started on port {} using Javalin {}.", httpConfig.port(), javalinVersion);
      return Status.ok();
    } catch (Exception ex) {
      Logger.error(ex, "Failed to start Javalin REST server");
      return Status.internal("REST server failed to start.", ex);
    }
  }

  public void stop() {
    // Delegates shutdown to Javalin, which stops the Jetty server and its connector.
    if (app != null) {
      app.stop();
      Logger.info("REST server stopped.");
    }
  }

  /**
   * Returns the same instance start() and stop() act on, so routes added through it share the
   * connector and limits set in the constructor.
   */
  public Javalin getJavalin() {
    return app;
  }

  /**
   * Fills the spec's info block: title, description, version "v1", terms of service, contact and
   * license.
   */
  private OpenApiInfo getOpenApiInfo(OpenApiInfo openApiInfo) {
    return openApiInfo
        .title("LanviVio API")
        .description(
            "API for interacting with the LanviVio service, providing vector-based memory storage "
                + "and retrieval with multiple embedder support. The service enables creation of "
                + "memory spaces, storing memories with vector representations, and efficient "
                + "similarity-based retrieval.")
        .version("v1")
        .termsOfService("https://api-vendor.example/terms")
        .contact("LanviVio API Support", "https://api-vendor.example/support", "support@api-vendor.example")
        .license("Apache 2.0", "https://www.apache.org/licenses/LICENSE-2.0", "Apache-2.0");
  }

  /**
   * Yields a templated server URL whose scheme default follows the TLS setting and whose port
   * default is the configured port; for example TLS on port 8443 gives defaults https, localhost
   * and 8443, while the scheme variable still allows http or https.
   */
  private OpenApiServer getOpenApiServer(String version, OpenApiServer openApiServer) {
    // Use the actual TLS setting from server configuration
    String defaultScheme = httpConfig.tlsEnabled() ? "https" : "http";
    
    return openApiServer
        .description("LanviVio REST API server endpoint")
        .url("{scheme}://{host}:{port}")
        .variable("scheme", "http or https", defaultScheme, "http", "https")
        .variable("host", "API hostname", "localhost")
        .variable("port", "REST port", String.valueOf(httpConfig.port()));
  }

  /**
   * Fluent builder: each setter stores its value and returns the same builder, and a later call to
   * a setter replaces the earlier value.
   */
  public static class Builder {
    private UserServiceGrpc.UserServiceBlockingStub userService;
    private SpaceServiceGrpc.SpaceServiceBlockingStub spaceService;
    private MemoryServiceGrpc.MemoryServiceBlockingStub memoryService;
    private PingServiceGrpc.PingServiceBlockingStub pingService;
    private ApiKeyServiceGrpc.ApiKeyServiceBlockingStub apiKeyService;
    private EmbedderServiceGrpc.EmbedderServiceBlockingStub embedderService;
    private RerankerServiceGrpc.RerankerServiceBlockingStub rerankerService;
    private LLMServiceGrpc.LLMServiceBlockingStub llmService;
    private OcrServiceGrpc.OcrServiceBlockingStub ocrService;
    private AdminServiceGrpc.AdminServiceBlockingStub adminService;
    private SystemServiceGrpc.SystemServiceBlockingStub systemService;
    private MeterRegistry meterRegistry;
    private PrometheusMeterRegistry prometheusRegistry;
    /**
     * Starts from HttpConfig.withDefaults(), so build() works without any call to httpConfig(...).
     */
    private HttpConfig httpConfig = HttpConfig.withDefaults();
    /**
     * Optional; left null, build() still succeeds but the proxy servlet and its filters are
     * skipped.
     */
    private javax.sql.DataSource dataSource;
    private java.util.concurrent.ExecutorService asyncExecutor;
    private com.lanvivio.lifecycle.ServerLifecycle serverLifecycle;
    private @Nullable GoogleAdcCredentialCache googleAdcCredentialCache;

    private Builder() {}

    public Builder userService(UserServiceGrpc.UserServiceBlockingStub userService) {
      this.userService = userService;
      return this;
    }

    public Builder spaceService(SpaceServiceGrpc.SpaceServiceBlockingStub spaceService) {
      this.spaceService = spaceService;
      return this;
    }

    public Builder memoryService(MemoryServiceGrpc.MemoryServiceBlockingStub memoryService) {
      this.memoryService = memoryService;
      return this;
    }

    public Builder pingService(PingServiceGrpc.PingServiceBlockingStub pingService) {
      this.pingService = pingService;
      return this;
    }

    public Builder apiKeyService(ApiKeyServiceGrpc.ApiKeyServiceBlockingStub apiKeyService) {
      this.apiKeyService = apiKeyService;
      return this;
    }

    public Builder embedderService(EmbedderServiceGrpc.EmbedderServiceBlockingStub embedderService) {
      this.embedderService = embedderService;
      return this;
    }

    public Builder rerankerService(RerankerServiceGrpc.RerankerServiceBlockingStub rerankerService) {
      this.rerankerService = rerankerService;
      return this;
    }

    public Builder llmService(LLMServiceGrpc.LLMServiceBlockingStub llmService) {
      this.llmService = llmService;
      return this;
    }

    public Builder ocrService(OcrServiceGrpc.OcrServiceBlockingStub ocrService) {
      this.ocrService = ocrService;
      return this;
    }

    public Builder meterRegistry(MeterRegistry meterRegistry) {
      this.meterRegistry = meterRegistry;
      return this;
    }

    public Builder prometheusRegistry(PrometheusMeterRegistry prometheusRegistry) {
      this.prometheusRegistry = prometheusRegistry;
      return this;
    }

    /**
     * Rejects null at once, so the default config cannot be cleared.
     */
    public Builder httpConfig(HttpConfig httpConfig) {
      this.httpConfig = Objects.requireNonNull(httpConfig, "httpConfig");
      return this;
    }

    public Builder adminService(AdminServiceGrpc.AdminServiceBlockingStub adminService) {
      this.adminService = adminService;
      return this;
    }

    public Builder systemService(SystemServiceGrpc.SystemServiceBlockingStub systemService) {
      this.systemService = systemService;
      return this;
    }

    public Builder serverLifecycle(ServerLifecycle serverLifecycle) {
      this.serverLifecycle = serverLifecycle;
      return this;
    }

    public Builder dataSource(javax.sql.DataSource dataSource) {
      this.dataSource = dataSource;
      return this;
    }

    public Builder asyncExecutor(java.util.concurrent.ExecutorService asyncExecutor) {
      this.asyncExecutor = asyncExecutor;
      return this;
    }

    /**
     * Sets the shared Google ADC credential cache used by the inference proxy.
     *
     * <p>When not set, the proxy creates its own cache.
     *
     * @param googleAdcCredentialCache shared ADC cache instance
     * @return this builder
     */
    public Builder googleAdcCredentialCache(
        @Nullable GoogleAdcCredentialCache googleAdcCredentialCache) {
      // Null is accepted and brings back the default of creating a cache during proxy wiring.
      this.googleAdcCredentialCache = googleAdcCredentialCache;
      return this;
    }

    /**
     * Only the lifecycle, meter registry and HTTP config are required; unset stubs, data source,
     * executor and Prometheus registry reach the constructor as null. Each build() creates a new
     * server with its own upload directory.
     */
    public LanvivioJavalinServer build() {
      Objects.requireNonNull(serverLifecycle, "serverLifecycle");
      Objects.requireNonNull(meterRegistry, "meterRegistry");
      Objects.requireNonNull(httpConfig, "httpConfig");
      return new LanvivioJavalinServer(
          userService,
          spaceService,
          memoryService,
          pingService,
          apiKeyService,
          embedderService,
          rerankerService,
          llmService,
          ocrService,
          adminService,
          systemService,
          meterRegistry,
          prometheusRegistry,
          httpConfig,
          googleAdcCredentialCache,
          dataSource,
          asyncExecutor,
          serverLifecycle);
    }
  }
}
