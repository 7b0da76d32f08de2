/*
 * Resolves the server's runtime settings: ports, TLS, database pools, OCR, license directory and
 * metrics secret. Picocli fills the nullable option fields in parseArgs. Each public getter then
 * resolves its value on demand, in the order command-line value, environment variable, built-in
 * default, and validates only at that point. So a bad value throws an IllegalArgumentException or
 * IllegalStateException from the getter, not from parsing. Environment lookups all pass through
 * getEnv and the static, test-replaceable environmentReader, which trims values and treats blank
 * ones as unset.
 */
package com.lanvivio;

import com.lanvivio.common.status.StatusOr;
import com.lanvivio.doc.pdf.PdfRenderEngine;
import com.uber.nullaway.annotations.EnsuresNonNull;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

import picocli.CommandLine;

/**
 * LanviVio API server with command-line configuration.
 */
@CommandLine.Command(
    name = "lanvivio-server",
    description = "LanviVio API server providing vector-based memory storage and retrieval",
    versionProvider = ServerConfiguration.ManifestVersionProvider.class
)
public class ServerConfiguration {
  
  /**
   * Option fields are boxed and nullable so that null means the flag was not given, which lets the
   * matching environment variable or default take over in the resolve helpers.
   */
  @CommandLine.Option(
      names = "--grpc-max-message-size-mb",
      description = "Maximum gRPC message size in megabytes (default: 1024)")
  private @Nullable Integer grpcMaxMessageSizeMB;

  @CommandLine.Option(
      names = "--ocr-base-url",
      description = "LanviVio OCR base URL (default: http://203.0.113.10:8000/v1)")
  private @Nullable String ocrBaseUrlOption;

  @CommandLine.Option(
      names = "--ocr-render-engine",
      description = "OCR render engine (pdfium or pdfbox, default: pdfium)")
  private @Nullable String ocrRenderEngineOption;

  @CommandLine.Option(
      names = "--ocr-render-parallelism",
      description = "OCR render parallelism (default: 1 for pdfium, CPUs for pdfbox)")
  private @Nullable Integer ocrRenderParallelismOption;

  @CommandLine.Option(
      names = "--ocr-recognition-parallelism",
      description = "OCR recognition parallelism (default: number of CPUs)")
  private @Nullable Integer ocrRecognitionParallelismOption;

  @CommandLine.Option(
      names = "--ocr-buffered-pages",
      description = "OCR buffered pages (default: 100)")
  private @Nullable Integer ocrBufferedPagesOption;

  @CommandLine.Option(
      names = "--db-url",
      description = "Database JDBC URL (default: from DB_URL environment variable)")
  private @Nullable String dbUrl;

  @CommandLine.Option(
      names = "--db-user",
      description = "Database username (default: from DB_USER environment variable)")
  private @Nullable String dbUser;

  @CommandLine.Option(
      names = "--db-password",
      description = "Database password (default: from DB_PASSWORD environment variable)")
  private @Nullable String dbPassword;

  @CommandLine.Option(
      names = "--db-min-idle",
      description = "Primary connection pool minimum idle connections (default: 2)")
  private @Nullable Integer dbMinIdle;

  @CommandLine.Option(
      names = "--db-max-pool",
      description = "Primary connection pool maximum connections (default: 50)")
  private @Nullable Integer dbMaxPool;

  @CommandLine.Option(
      names = "--background-db-min-idle",
      description = "Background job pool minimum idle connections (default: 0)")
  private @Nullable Integer backgroundDbMinIdle;

  @CommandLine.Option(
      names = "--background-db-max-pool",
      description = "Background job pool maximum connections (default: 20)")
  private @Nullable Integer backgroundDbMaxPool;

  @CommandLine.Option(
      names = "--rest-port",
      description = "Port for the REST server (default: 8080)")
  private @Nullable Integer restPortOption;

  @CommandLine.Option(
      names = "--grpc-port",
      description = "Port for the gRPC server (default: 9090)")
  private @Nullable Integer grpcPortOption;

  /**
   * With arity 0..1 and fallbackValue "true", a bare --rest-tls-enabled sets true,
   * --rest-tls-enabled=false sets false, and omitting the flag leaves null.
   */
  @CommandLine.Option(
      names = "--rest-tls-enabled",
      description = "Enable TLS for the REST server (default: true)",
      arity = "0..1",
      fallbackValue = "true")
  private @Nullable Boolean restTlsEnabledOption;

  @CommandLine.Option(
      names = "--grpc-tls-enabled",
      description = "Enable TLS for the gRPC server (default: true)",
      arity = "0..1",
      fallbackValue = "true")
  private @Nullable Boolean grpcTlsEnabledOption;

  /**
   * When this resolves to true, getTlsConfig turns off TLS on both endpoints, whatever the
   * per-endpoint flags or variables say.
   */
  @CommandLine.Option(
      names = "--tls-disabled",
      description = "Disable TLS for both REST and gRPC endpoints",
      arity = "0..1",
      fallbackValue = "true")
  private @Nullable Boolean tlsDisabledOption;

  @CommandLine.Option(
      names = "--tls-cert-file",
      description = "Path to PEM-encoded certificate (chain allowed) used for TLS")
  private @Nullable String tlsCertFileOption;

  @CommandLine.Option(
      names = "--tls-key-file",
      description = "Path to PEM-encoded private key (PKCS#1 or PKCS#8) used for TLS")
  private @Nullable String tlsKeyFileOption;

  @CommandLine.Option(
      names = "--tls-trust-cert-file",
      description = "Optional path to PEM bundle of trusted CAs for server-side trust configuration")
  private @Nullable String tlsTrustCertFileOption;

  /**
   * Left unset, its default in getTlsConfig is the inverse of FIPS mode, so enabling FIPS alone
   * also disallows self-signed certificates.
   */
  @CommandLine.Option(
      names = "--tls-self-signed-dev",
      description = "Allow generating a self-signed development certificate when no cert/key are supplied (default: true)",
      arity = "0..1",
      fallbackValue = "true")
  private @Nullable Boolean tlsSelfSignedDevOption;

  @CommandLine.Option(
      names = "--tls-self-signed-hostnames",
      description = "Comma-separated hostnames/IPs to include as SANs on a generated self-signed certificate (default: localhost,127.0.0.1,::1)")
  private @Nullable String tlsSelfSignedHostnamesOption;

  @CommandLine.Option(
      names = "--fips-mode-enabled",
      description = "Enable FIPS-only cryptography; disallows self-signed TLS when TLS is enabled",
      arity = "0..1",
      fallbackValue = "true")
  private @Nullable Boolean fipsModeEnabledOption;

  @CommandLine.Option(
      names = "--tls-acme-enabled",
      description = "Enable ACME/Let's Encrypt certificate management (future use)",
      arity = "0..1",
      fallbackValue = "true")
  private @Nullable Boolean tlsAcmeEnabledOption;

  @CommandLine.Option(
      names = "--tls-acme-directory-url",
      description = "ACME directory URL (e.g., Let's Encrypt production or staging endpoint)")
  private @Nullable String tlsAcmeDirectoryUrlOption;

  @CommandLine.Option(
      names = "--tls-acme-email",
      description = "Contact email for ACME account registration")
  private @Nullable String tlsAcmeEmailOption;

  @CommandLine.Option(
      names = "--tls-acme-domains",
      description = "Comma-separated list of domain names to request via ACME")
  private @Nullable String tlsAcmeDomainsOption;
  
  /**
   * Picocli sets these two flags instead of failing; callers must check isHelpRequested and
   * isVersionRequested themselves and then call printUsage or printVersion.
   */
  @CommandLine.Option(
      names = {"-h", "--help"},
      usageHelp = true,
      description = "Display this help message")
  private boolean helpRequested;

  @CommandLine.Option(
      names = {"-V", "--version"},
      versionHelp = true,
      description = "Display version information")
  private boolean versionRequested;

  @CommandLine.Option(
      names = "--license-dir",
      description = "Directory containing the LanviVio license file (default: /var/lib/lanvivio/licenses)")
  private @Nullable String licenseDirectoryOption;

  @CommandLine.Option(
      names = "--metrics-scrape-secret",
      description = "Shared secret required for accessing the Prometheus /metrics endpoint (default: random secret generated per process)")
  private @Nullable String metricsSecretOption;

  private static final String DEFAULT_LICENSE_DIR = "/var/lib/lanvivio/licenses";
  private static final int DEFAULT_REST_PORT = 8080;
  private static final int DEFAULT_GRPC_PORT = 9090;
  
  // Default gRPC message size in megabytes (1 GiB)
  private static final int DEFAULT_GRPC_MAX_MESSAGE_SIZE_MB = 1024;
  /**
   * 2047 MB is the largest whole-megabyte size whose byte count fits in an int: 2047 * 1048576 =
   * 2146435072, while 2048 MB would be 2147483648, one past Integer.MAX_VALUE, which toBytes would
   * reject.
   */
  private static final int MAX_GRPC_MESSAGE_SIZE_MB = 2047;
  private static final int DEFAULT_DB_MIN_IDLE = 2;
  private static final int DEFAULT_DB_MAX_POOL = 50;
  private static final int DEFAULT_BACKGROUND_DB_MIN_IDLE = 0;
  private static final int DEFAULT_BACKGROUND_DB_MAX_POOL = 20;

  private static final String DEFAULT_OCR_BASE_URL = "http://203.0.113.10:8000/v1";
  private static final PdfRenderEngine DEFAULT_OCR_RENDER_ENGINE = PdfRenderEngine.PDFIUM;
  /**
   * Evaluated once when the class loads, so later changes to the processor count are not seen; the
   * max(1, …) keeps the default at least one.
   */
  private static final int DEFAULT_OCR_PARALLELISM =
      Math.max(1, Runtime.getRuntime().availableProcessors());
  private static final int DEFAULT_OCR_RENDER_PARALLELISM = DEFAULT_OCR_PARALLELISM;
  private static final int DEFAULT_OCR_RECOGNITION_PARALLELISM = DEFAULT_OCR_PARALLELISM;
  private static final int DEFAULT_OCR_BUFFERED_PAGES = 100;

  /**
   * Most settings read prefixed variables, but the database and gRPC message-size getters pass
   * unprefixed names such as DB_URL, DB_MAX_POOL_SIZE and GRPC_MAX_MESSAGE_SIZE_MB directly.
   */
  private static final String REST_PORT_ENV_VAR = "LANVIVIO_REST_PORT";
  private static final String GRPC_PORT_ENV_VAR = "LANVIVIO_GRPC_PORT";
  private static final String REST_TLS_ENABLED_ENV_VAR = "LANVIVIO_REST_TLS_ENABLED";
  private static final String GRPC_TLS_ENABLED_ENV_VAR = "LANVIVIO_GRPC_TLS_ENABLED";
  private static final String TLS_DISABLED_ENV_VAR = "LANVIVIO_TLS_DISABLED";
  private static final String TLS_CERT_FILE_ENV_VAR = "LANVIVIO_TLS_CERT_FILE";
  private static final String TLS_KEY_FILE_ENV_VAR = "LANVIVIO_TLS_KEY_FILE";
  private static final String TLS_TRUST_CERT_FILE_ENV_VAR = "LANVIVIO_TLS_TRUST_CERT_FILE";
  private static final String TLS_SELF_SIGNED_DEV_ENV_VAR = "LANVIVIO_TLS_SELF_SIGNED_DEV";
  private static final String TLS_SELF_SIGNED_HOSTNAMES_ENV_VAR =
      "LANVIVIO_TLS_SELF_SIGNED_HOSTNAMES";
  private static final String FIPS_MODE_ENABLED_ENV_VAR = "LANVIVIO_FIPS_MODE_ENABLED";
  private static final String TLS_ACME_ENABLED_ENV_VAR = "LANVIVIO_TLS_ACME_ENABLED";
  private static final String TLS_ACME_DIRECTORY_URL_ENV_VAR =
      "LANVIVIO_TLS_ACME_DIRECTORY_URL";
  private static final String TLS_ACME_EMAIL_ENV_VAR = "LANVIVIO_TLS_ACME_EMAIL";
  private static final String TLS_ACME_DOMAINS_ENV_VAR = "LANVIVIO_TLS_ACME_DOMAINS";
  private static final String LICENSE_DIR_ENV_VAR = "LANVIVIO_LICENSE_DIR";
  private static final String METRICS_SECRET_ENV_VAR = "LANVIVIO_METRICS_SECRET";
  private static final String OCR_BASE_URL_ENV_VAR = "LANVIVIO_OCR_BASE_URL";
  private static final String OCR_RENDER_ENGINE_ENV_VAR = "LANVIVIO_OCR_RENDER_ENGINE";
  private static final String OCR_RENDER_PARALLELISM_ENV_VAR =
      "LANVIVIO_OCR_RENDER_PARALLELISM";
  private static final String OCR_RECOGNITION_PARALLELISM_ENV_VAR =
      "LANVIVIO_OCR_RECOGNITION_PARALLELISM";
  private static final String OCR_BUFFERED_PAGES_ENV_VAR =
      "LANVIVIO_OCR_BUFFERED_PAGES";

  /**
   * Abstraction over environment lookup so tests can supply variables without touching the real
   * process environment; a null return means the variable is absent.
   */
  @FunctionalInterface
  public interface EnvironmentReader {
    @Nullable String get(String name);
  }

  /**
   * Static, so it is shared by every ServerConfiguration instance, and replacing it affects all of
   * them until reset.
   */
  private static EnvironmentReader environmentReader = System::getenv;

  /**
   * Passing null restores the real process environment rather than storing a null reader, so
   * getEnv can call the field unconditionally.
   */
  static void setEnvironmentReaderForTests(@Nullable EnvironmentReader reader) {
    environmentReader = (reader == null) ? System::getenv : reader;
  }

  static void resetEnvironmentReaderForTests() {
    environmentReader = System::getenv;
  }
  
  private @Nullable CommandLine commandLine;

  /**
   * Cached per instance so repeated getMetricsSecret calls return the same random value and the
   * warning is logged only on the first generation.
   */
  private @Nullable String generatedMetricsSecret;
  
  /**
   * The annotation tells NullAway that commandLine is non-null after this call; parseArgs calls it
   * before parsing so the print methods work.
   */
  @EnsuresNonNull("commandLine")
  public void setCommandLine(CommandLine commandLine) {
    this.commandLine = commandLine;
  }

  /**
   * Picocli calls this for --version through the versionProvider set on the class annotation.
   */
  static final class ManifestVersionProvider implements CommandLine.IVersionProvider {
    @Override
    public String[] getVersion() {
      return VersionPrinter.buildVersionLines();
    }
  }

  /**
   * Returns the configured maximum gRPC message size in bytes.
   *
   * @return maximum message size in bytes
   */
  public int getMaxMessageSize() {
    // Environment variable GRPC_MAX_MESSAGE_SIZE_MB is consulted only when the flag is absent; the
    // default 1024 MB yields 1073741824 bytes.
    int sizeMB = resolveInt(grpcMaxMessageSizeMB, "GRPC_MAX_MESSAGE_SIZE_MB", 
        DEFAULT_GRPC_MAX_MESSAGE_SIZE_MB, "--grpc-max-message-size-mb");
    if (sizeMB <= 0) {
      throw new IllegalArgumentException("--grpc-max-message-size-mb must be positive");
    }
    if (sizeMB > MAX_GRPC_MESSAGE_SIZE_MB) {
      throw new IllegalArgumentException(
          "--grpc-max-message-size-mb exceeds maximum supported value of "
              + MAX_GRPC_MESSAGE_SIZE_MB
              + " MB");
    }
    // The range check above guarantees toBytes cannot overflow here.
    return toBytes(sizeMB);
  }

  /**
   * Returns the configured maximum gRPC message size in megabytes.
   *
   * @return maximum message size in megabytes
   */
  public int getMaxMessageSizeMB() {
    // Returns the raw resolved megabytes without the positivity or upper-bound checks that
    // getMaxMessageSize applies.
    return resolveInt(grpcMaxMessageSizeMB, "GRPC_MAX_MESSAGE_SIZE_MB", 
        DEFAULT_GRPC_MAX_MESSAGE_SIZE_MB, "--grpc-max-message-size-mb");
  }

  /**
   * Returns the OCR base URL.
   *
   * @return OCR base URL
   */
  public String getOcrBaseUrl() {
    // firstNonEmpty skips a blank flag value, so --ocr-base-url= with an empty string falls
    // through to the variable and then the default.
    String value = firstNonEmpty(ocrBaseUrlOption, getEnv(OCR_BASE_URL_ENV_VAR).orElse(null));
    return value != null ? value : DEFAULT_OCR_BASE_URL;
  }

  /**
   * Returns the configured OCR render engine.
   *
   * @return OCR render engine
   */
  public PdfRenderEngine getOcrRenderEngine() {
    // An unrecognised name, from either source, surfaces as an IllegalArgumentException from
    // parseOcrRenderEngine.
    String value = firstNonEmpty(ocrRenderEngineOption,
        getEnv(OCR_RENDER_ENGINE_ENV_VAR).orElse(null));
    if (value == null) {
      return DEFAULT_OCR_RENDER_ENGINE;
    }
    return parseOcrRenderEngine(value);
  }

  /**
   * Returns the OCR render parallelism.
   *
   * <p>When not explicitly configured, PDFium uses a single render thread,
   * while PDFBox defaults to CPU parallelism.
   *
   * @return OCR render parallelism
   */
  public int getOcrRenderParallelism() {
    // Check if user explicitly set the render parallelism
    Integer cliValue = ocrRenderParallelismOption;
    // Explicit presence is tested here because resolveInt would hide whether the value came from
    // configuration or from the CPU-count default, and the engine-aware default below depends on
    // that.
    String envValue = getEnv(OCR_RENDER_PARALLELISM_ENV_VAR).orElse(null);
    
    // If user explicitly set it via CLI or env var, respect that
    if (cliValue != null || (envValue != null && !envValue.trim().isEmpty())) {
      // One of the two sources is known to be present here, so the default passed in is not used;
      // zero or negative values are rejected below.
      int value = resolveInt(ocrRenderParallelismOption, OCR_RENDER_PARALLELISM_ENV_VAR,
          DEFAULT_OCR_RENDER_PARALLELISM, "--ocr-render-parallelism");
      if (value <= 0) {
        throw new IllegalArgumentException("--ocr-render-parallelism must be positive");
      }
      return value;
    }
    
    // Otherwise, use engine-aware defaults:
    // - PDFium: force 1
    // - PDFBox: default to CPU parallelism
    PdfRenderEngine engine = getOcrRenderEngine();
    // Example: with no parallelism configured and engine pdfium, this returns 1; with engine
    // pdfbox on an 8-CPU host it returns 8. Calling getOcrRenderEngine here also means an invalid
    // engine name makes this getter throw.
    int defaultValue = (engine == PdfRenderEngine.PDFIUM) ? 1 : DEFAULT_OCR_RENDER_PARALLELISM;
    return defaultValue;
  }

  /**
   * Returns the OCR recognition parallelism.
   *
   * @return OCR recognition parallelism
   */
  public int getOcrRecognitionParallelism() {
    int value = resolveInt(ocrRecognitionParallelismOption,
        OCR_RECOGNITION_PARALLELISM_ENV_VAR,
        DEFAULT_OCR_RECOGNITION_PARALLELISM,
        "--ocr-recognition-parallelism");
    if (value <= 0) {
      throw new IllegalArgumentException("--ocr-recognition-parallelism must be positive");
    }
    return value;
  }

  /**
   * Returns the number of OCR buffered pages.
   *
   * @return buffered page count
   */
  public int getOcrBufferedPages() {
    int value = resolveInt(ocrBufferedPagesOption, OCR_BUFFERED_PAGES_ENV_VAR,
        DEFAULT_OCR_BUFFERED_PAGES, "--ocr-buffered-pages");
    if (value <= 0) {
      throw new IllegalArgumentException("--ocr-buffered-pages must be positive");
    }
    return value;
  }

  private PdfRenderEngine parseOcrRenderEngine(String value) {
    // Uppercasing with a fixed locale keeps matching independent of the host locale, so "pdfbox"
    // or " PdfBox " map to the enum constant name PDFBOX.
    String normalized = value.trim().toUpperCase(java.util.Locale.US);
    try {
      return PdfRenderEngine.valueOf(normalized);
    } catch (IllegalArgumentException e) {
      // The original exception is not attached as the cause; the message quotes the untrimmed
      // input.
      throw new IllegalArgumentException(
          "Invalid OCR render engine '" + value + "'. Expected pdfium or pdfbox.");
    }
  }

  /**
   * Returns the database URL.
   *
   * @return database URL
   */
  public String getDbUrl() {
    // No default exists for the database credentials, so a missing URL, user or password throws
    // IllegalStateException when first requested.
    String value = firstNonEmpty(dbUrl, getEnv("DB_URL").orElse(null));
    if (value != null) {
      return value;
    }
    throw new IllegalStateException("Database URL must be provided via --db-url flag or DB_URL environment variable");
  }

  /**
   * Returns the database user.
   *
   * @return database user
   */
  public String getDbUser() {
    String value = firstNonEmpty(dbUser, getEnv("DB_USER").orElse(null));
    if (value != null) {
      return value;
    }
    throw new IllegalStateException("Database user must be provided via --db-user flag or DB_USER environment variable");
  }

  /**
   * Returns the database password.
   *
   * @return database password
   */
  public String getDbPassword() {
    String value = firstNonEmpty(dbPassword, getEnv("DB_PASSWORD").orElse(null));
    if (value != null) {
      return value;
    }
    throw new IllegalStateException("Database password must be provided via --db-password flag or DB_PASSWORD environment variable");
  }

  /**
   * Returns the configured minimum number of idle connections for the primary pool.
   *
   * @return minimum idle connection count (never negative)
   */
  public int getDbMinIdle() {
    int value = resolveInt(dbMinIdle, "DB_MIN_IDLE", DEFAULT_DB_MIN_IDLE, "--db-min-idle");
    // Negative values are clamped instead of rejected, so -3 becomes 0; the max-pool getters clamp
    // to at least 1 the same way.
    return Math.max(0, value);
  }

  /**
   * Returns the configured maximum number of pooled connections for the primary pool.
   *
   * @return maximum pool size (never less than one connection)
   */
  public int getDbMaxPool() {
    int value = resolveInt(dbMaxPool, "DB_MAX_POOL_SIZE", DEFAULT_DB_MAX_POOL, "--db-max-pool");
    return Math.max(1, value);
  }

  /**
   * Returns the configured minimum number of idle connections for the background job pool.
   *
   * @return minimum idle connection count (never negative)
   */
  public int getBackgroundDbMinIdle() {
    int value = resolveInt(backgroundDbMinIdle, "BACKGROUND_DB_MIN_IDLE",
        DEFAULT_BACKGROUND_DB_MIN_IDLE, "--background-db-min-idle");
    return Math.max(0, value);
  }

  /**
   * Returns the configured maximum number of pooled connections for the background job pool.
   *
   * @return maximum pool size (never less than one connection)
   */
  public int getBackgroundDbMaxPool() {
    int value = resolveInt(backgroundDbMaxPool, "BACKGROUND_DB_MAX_POOL_SIZE",
        DEFAULT_BACKGROUND_DB_MAX_POOL, "--background-db-max-pool");
    return Math.max(1, value);
  }

  /**
   * Returns the resolved {@link PoolSettings} for the primary application pool.
   *
   * @return pool settings with validated minimum/maximum values
   */
  public PoolSettings getPrimaryPoolSettings() {
    int minIdle = getDbMinIdle();
    int maxPool = getDbMaxPool();
    // Example: --db-min-idle=60 with the default maximum of 50 logs a warning and yields minIdle
    // 50, maxPool 50.
    if (minIdle > maxPool) {
      Logger.warn("Primary JDBC minimum idle {} exceeds maximum pool {}; reducing minimum idle to match",
          minIdle, maxPool);
      minIdle = maxPool;
    }
    // Logged on every call, so callers that resolve the pool settings more than once produce
    // repeated log lines.
    Logger.info("Primary JDBC pool limits resolved to maxPoolSize={} minIdle={}", maxPool, minIdle);
    return new PoolSettings(minIdle, maxPool);
  }

  /**
   * Returns the resolved {@link PoolSettings} for the background job pool.
   *
   * @return pool settings with validated minimum/maximum values
   */
  public PoolSettings getBackgroundPoolSettings() {
    int minIdle = getBackgroundDbMinIdle();
    int maxPool = getBackgroundDbMaxPool();
    if (minIdle > maxPool) {
      Logger.warn("Background JDBC minimum idle {} exceeds maximum pool {}; reducing minimum idle to match",
          minIdle, maxPool);
      minIdle = maxPool;
    }
    Logger.info("Background JDBC pool limits resolved to maxPoolSize={} minIdle={}", maxPool, minIdle);
    return new PoolSettings(minIdle, maxPool);
  }

  public boolean isHelpRequested() {
    return helpRequested;
  }

  public boolean isVersionRequested() {
    return versionRequested;
  }

  /**
   * Both print methods do nothing when the instance was created without parseArgs or
   * setCommandLine.
   */
  public void printUsage() {
    if (commandLine != null) {
      commandLine.usage(System.out);
    }
  }

  public void printVersion() {
    if (commandLine != null) {
      commandLine.printVersionHelp(System.out);
    }
  }

  /**
   * Returns the directory containing license files.
   *
   * @return license directory path
   */
  public Path getLicenseDirectory() {
    String directory = firstNonEmpty(licenseDirectoryOption,
        getEnv("LANVIVIO_LICENSE_DIR").orElse(null));
    if (directory == null) {
      directory = DEFAULT_LICENSE_DIR;
    }
    // Relative values resolve against the working directory, and ".." segments are collapsed:
    // "licenses/../keys" becomes the absolute path of "keys" under the working directory.
    return Paths.get(directory).toAbsolutePath().normalize();
  }

  /**
   * Returns the configured Prometheus metrics scrape secret.
   *
   * @return shared secret accepted by the /metrics endpoint
   */
  public String getMetricsSecret() {
    // The precedence is CLI option, then the lanvivio.metrics.secret system property, then the
    // environment variable, then a randomly generated secret. Blank values are skipped at each step.
    if (metricsSecretOption != null && !metricsSecretOption.trim().isEmpty()) {
      // The returned secret is trimmed, so surrounding whitespace in the flag does not become part
      // of the accepted value.
      return metricsSecretOption.trim();
    }
    String propertyValue = System.getProperty("lanvivio.metrics.secret");
    if (propertyValue != null && !propertyValue.trim().isEmpty()) {
      return propertyValue.trim();
    }
    // getEnv already trims and drops blank values, so a present Optional holds a usable secret.
    Optional<String> envValue = getEnv(METRICS_SECRET_ENV_VAR);
    if (envValue.isPresent()) {
      return envValue.get();
    }
    // Not synchronized; two threads calling this concurrently on a fresh instance could each
    // generate and return a different secret.
    String secret = generatedMetricsSecret;
    if (secret == null) {
      secret = generateMetricsSecret();
      generatedMetricsSecret = secret;
      Logger.warn("No metrics scrape secret configured; generated a random secret for this process");
    }
    return secret;
  }

  private static String generateMetricsSecret() {
    byte[] bytes = new byte[32];
    new java.security.SecureRandom().nextBytes(bytes);
    // 32 random bytes encoded as URL-safe Base64 without padding give a 43-character secret, since
    // ceil(256 / 6) = 43.
    return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  /**
   * Returns the resolved REST port.
   *
   * @return port for the REST server
   */
  public int getRestPort() {
    return resolvePort(restPortOption, REST_PORT_ENV_VAR, DEFAULT_REST_PORT, "--rest-port");
  }

  /**
   * Returns the resolved gRPC port.
   *
   * @return port for the gRPC server
   */
  public int getGrpcPort() {
    return resolvePort(grpcPortOption, GRPC_PORT_ENV_VAR, DEFAULT_GRPC_PORT, "--grpc-port");
  }

  /**
   * Returns resolved REST and gRPC port settings.
   */
  public PortConfig getPortConfig() {
    int restPort = getRestPort();
    int grpcPort = getGrpcPort();
    // Example: LANVIVIO_REST_PORT=9090 with no gRPC setting collides with the default gRPC port
    // 9090 and throws here.
    if (restPort == grpcPort) {
      throw new IllegalArgumentException(
          "REST and gRPC ports must be different (both set to " + restPort + ")");
    }
    return new PortConfig(restPort, grpcPort);
  }

  /**
   * Returns the resolved TLS configuration.
   */
  public TlsConfig getTlsConfig() {
    // All three booleans accept only "true" or "false", case-insensitively, from the environment;
    // any other text throws instead of silently defaulting.
    boolean tlsDisabled = resolveBoolean(tlsDisabledOption, TLS_DISABLED_ENV_VAR,
        false, "--tls-disabled");
    boolean restTlsEnabled = resolveBoolean(restTlsEnabledOption, REST_TLS_ENABLED_ENV_VAR,
        true, "--rest-tls-enabled");
    boolean grpcTlsEnabled = resolveBoolean(grpcTlsEnabledOption, GRPC_TLS_ENABLED_ENV_VAR,
        true, "--grpc-tls-enabled");

    // tlsDisabled is applied after the per-endpoint values, so it wins even over an explicit
    // --rest-tls-enabled=true.
    if (tlsDisabled) {
      restTlsEnabled = false;
      grpcTlsEnabled = false;
    }

    boolean fipsModeEnabled = resolveBoolean(fipsModeEnabledOption, FIPS_MODE_ENABLED_ENV_VAR,
        false, "--fips-mode-enabled");

    // The default depends on fipsModeEnabled, so FIPS must be resolved first; an explicit flag or
    // variable still overrides it.
    boolean selfSignedAllowed = resolveBoolean(tlsSelfSignedDevOption, TLS_SELF_SIGNED_DEV_ENV_VAR,
        !fipsModeEnabled, "--tls-self-signed-dev");
    boolean acmeEnabled = resolveBoolean(tlsAcmeEnabledOption, TLS_ACME_ENABLED_ENV_VAR,
        false, "--tls-acme-enabled");

    Optional<Path> certFile = resolvePathOption(tlsCertFileOption, TLS_CERT_FILE_ENV_VAR);
    Optional<Path> keyFile = resolvePathOption(tlsKeyFileOption, TLS_KEY_FILE_ENV_VAR);
    Optional<Path> trustCertFile = resolvePathOption(tlsTrustCertFileOption,
        TLS_TRUST_CERT_FILE_ENV_VAR);

    // A blank flag value yields an empty list rather than the default, which the self-signed check
    // further down rejects.
    List<String> selfSignedHostnames = resolveCsvList(
        tlsSelfSignedHostnamesOption,
        TLS_SELF_SIGNED_HOSTNAMES_ENV_VAR,
        List.of("localhost", "127.0.0.1", "::1"));

    Optional<String> acmeDirectoryUrl = resolveStringOption(tlsAcmeDirectoryUrlOption,
        TLS_ACME_DIRECTORY_URL_ENV_VAR);
    Optional<String> acmeEmail = resolveStringOption(tlsAcmeEmailOption, TLS_ACME_EMAIL_ENV_VAR);
    List<String> acmeDomains = resolveCsvList(tlsAcmeDomainsOption, TLS_ACME_DOMAINS_ENV_VAR,
        java.util.Collections.emptyList());

    boolean anyTlsEnabled = restTlsEnabled || grpcTlsEnabled;
    // This starts as the self-signed intent and is then narrowed: a supplied certificate clears
    // it, and disabled TLS clears it at the end.
    boolean selfSignedEffective = anyTlsEnabled && selfSignedAllowed;

    // Exactly one of certificate and key being present is rejected; both or neither pass.
    if (certFile.isPresent() ^ keyFile.isPresent()) {
      throw new IllegalArgumentException(
          "Both --tls-cert-file and --tls-key-file must be provided together when TLS is enabled.");
    }

    // A supplied certificate and key take precedence over self-signed generation even when
    // self-signed is allowed by default.
    if (certFile.isPresent()) {
      selfSignedEffective = false;
    }

    // Example: --tls-acme-enabled with every other TLS setting left at its default fails at the
    // self-signed check below, because self-signed is allowed by default;
    // --tls-self-signed-dev=false is also needed, along with directory URL, email and at least one
    // domain.
    if (acmeEnabled) {
      if (!anyTlsEnabled) {
        throw new IllegalArgumentException(
            "ACME cannot be enabled when TLS is disabled for all endpoints.");
      }
      if (selfSignedEffective) {
        throw new IllegalArgumentException(
            "ACME cannot be combined with self-signed TLS.");
      }
      if (certFile.isPresent() || keyFile.isPresent()) {
        throw new IllegalArgumentException(
            "ACME cannot be combined with manually supplied certificate and key.");
      }
      if (acmeDirectoryUrl.isEmpty()) {
        throw new IllegalArgumentException("ACME enabled but no directory URL provided.");
      }
      if (acmeEmail.isEmpty()) {
        throw new IllegalArgumentException("ACME enabled but no contact email provided.");
      }
      if (acmeDomains.isEmpty()) {
        throw new IllegalArgumentException("ACME enabled but no domains provided.");
      }
    }

    // The trust bundle is included in the check even though it is not needed for the certificate
    // choice, so any TLS setting with TLS fully off is an error.
    if (!anyTlsEnabled) {
      // When TLS is disabled across all endpoints, reject any TLS-related
      // materials or options to avoid silently ignoring configuration.
      boolean hasTlsMaterial = certFile.isPresent()
          || keyFile.isPresent()
          || trustCertFile.isPresent()
          || acmeEnabled
          || acmeDirectoryUrl.isPresent()
          || acmeEmail.isPresent()
          || !acmeDomains.isEmpty();

      if (hasTlsMaterial) {
        throw new IllegalArgumentException(
            "TLS is disabled for all endpoints, but TLS material/options were provided (cert/key/trust/ACME). "
                + "Remove TLS materials or enable TLS on at least one endpoint.");
      }

      // Ensure we don't accidentally report self-signed when TLS is off
      selfSignedEffective = false;
    } else {
      // With TLS on and no certificate source, FIPS mode is rejected first. Example:
      // --fips-mode-enabled alone leaves self-signed disallowed by default and throws the FIPS
      // message rather than the generic one below.
      if (!acmeEnabled && certFile.isEmpty() && keyFile.isEmpty()) {
        if (fipsModeEnabled) {
          throw new IllegalArgumentException(
              "FIPS mode requires a user-supplied certificate and key when TLS is enabled.");
        }
        if (!selfSignedAllowed) {
          throw new IllegalArgumentException(
              "TLS is enabled but no certificate/key provided. Enable --tls-self-signed-dev "
                  + "or supply --tls-cert-file/--tls-key-file.");
        }
      }

      // Here selfSignedEffective implies no certificate and no ACME; the hostname check catches an
      // explicitly blank --tls-self-signed-hostnames.
      if (selfSignedEffective) {
        if (fipsModeEnabled) {
          throw new IllegalArgumentException(
              "Self-signed certificates are not permitted when --fips-mode-enabled is set.");
        }
        if (selfSignedHostnames.isEmpty()) {
          throw new IllegalArgumentException(
              "Self-signed TLS requires at least one hostname for the certificate SAN.");
        }
      }
    }

    // Returns tlsDisabled as resolved, alongside the effective per-endpoint flags it has already
    // been applied to.
    return new TlsConfig(
        restTlsEnabled,
        grpcTlsEnabled,
        tlsDisabled,
        certFile,
        keyFile,
        trustCertFile,
        selfSignedEffective,
        selfSignedHostnames,
        fipsModeEnabled,
        acmeEnabled,
        acmeDirectoryUrl,
        acmeEmail,
        acmeDomains);
  }

  /**
   * Immutable TLS configuration.
   */
  public record TlsConfig(
      boolean restTlsEnabled,
      boolean grpcTlsEnabled,
      boolean tlsDisabled,
      Optional<Path> certificateFile,
      Optional<Path> privateKeyFile,
      Optional<Path> trustCertFile,
      boolean selfSigned,
      List<String> selfSignedHostnames,
      boolean fipsModeEnabled,
      boolean acmeEnabled,
      Optional<String> acmeDirectoryUrl,
      Optional<String> acmeEmail,
      List<String> acmeDomains) {
    public TlsConfig {
      // List.copyOf makes unmodifiable copies, so the mutable lists built by resolveCsvList cannot
      // be altered through the record; it throws on null lists or null elements.
      selfSignedHostnames = List.copyOf(selfSignedHostnames);
      acmeDomains = List.copyOf(acmeDomains);
    }
  }

  /**
   * Immutable port configuration.
   */
  public record PortConfig(int restPort, int grpcPort) {
  }

  private Optional<String> getEnv(String name) {
    // Any exception from the reader, for example a SecurityException from System.getenv, is logged
    // and treated as the variable being unset rather than stopping startup.
    try {
      String value = environmentReader.get(name);
      if (value != null && !value.trim().isEmpty()) {
        return Optional.of(value.trim());
      }
    } catch (Exception e) {
      Logger.warn(e, "Failed to read environment variable {}", name);
    }
    return Optional.empty();
  }

  /**
   * Command-line values are returned without range checks; callers apply their own bounds.
   * Environment text is already trimmed by getEnv, so " 12 " parses as 12.
   */
  private int resolveInt(@Nullable Integer cliValue, String envVar, int defaultValue, String flagName) {
    if (cliValue != null) {
      return cliValue;
    }
    Optional<String> envValue = getEnv(envVar);
    if (envValue.isPresent()) {
      try {
        return Integer.parseInt(envValue.get());
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException("Invalid integer value for " + flagName
            + " via " + envVar + ": " + envValue.get(), e);
      }
    }
    return defaultValue;
  }

  private int toBytes(int sizeMB) {
    // The multiplication is done in long so that an oversized input is detected instead of
    // wrapping to a negative int.
    long bytes = (long) sizeMB * 1024 * 1024;
    if (bytes > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("Value too large to convert to bytes: " + sizeMB + " MB");
    }
    return (int) bytes;
  }

  private boolean resolveBoolean(@Nullable Boolean cliValue, String envVar, boolean defaultValue, String flagName) {
    if (cliValue != null) {
      return cliValue;
    }
    Optional<String> envValue = getEnv(envVar);
    if (envValue.isPresent()) {
      // Boolean.parseBoolean alone would turn any unknown text into false; checking both literals
      // first makes typos such as "yes" fail loudly.
      String normalized = envValue.get().toLowerCase(java.util.Locale.ROOT);
      if ("true".equals(normalized) || "false".equals(normalized)) {
        return Boolean.parseBoolean(normalized);
      }
      throw new IllegalArgumentException("Invalid boolean value for " + flagName
          + " via " + envVar + ": " + envValue.get());
    }
    return defaultValue;
  }

  /**
   * Unlike resolveInt, the 1–65535 range is enforced on the command-line value too, so
   * --rest-port=0 is rejected.
   */
  private int resolvePort(@Nullable Integer cliValue, String envVar, int defaultValue, String flagName) {
    int resolved = defaultValue;
    if (cliValue != null) {
      resolved = cliValue;
    } else {
      Optional<String> envValue = getEnv(envVar);
      if (envValue.isPresent()) {
        try {
          resolved = Integer.parseInt(envValue.get());
        } catch (NumberFormatException e) {
          throw new IllegalArgumentException("Invalid integer value for " + flagName
              + " via " + envVar + ": " + envValue.get(), e);
        }
      }
    }
    if (resolved < 1 || resolved > 65535) {
      throw new IllegalArgumentException("Invalid port for " + flagName + ": " + resolved);
    }
    return resolved;
  }

  private Optional<Path> resolvePathOption(@Nullable String cliValue, String envVar) {
    String value = firstNonEmpty(cliValue, getEnv(envVar).orElse(null));
    if (value == null) {
      return Optional.empty();
    }
    // Paths are made absolute against the working directory at resolution time; file existence is
    // not checked here.
    return Optional.of(Paths.get(value).toAbsolutePath().normalize());
  }

  private Optional<String> resolveStringOption(@Nullable String cliValue, String envVar) {
    String value = firstNonEmpty(cliValue, getEnv(envVar).orElse(null));
    if (value == null) {
      return Optional.empty();
    }
    return Optional.of(value.trim());
  }

  private List<String> resolveCsvList(
      @Nullable String cliValue,
      String envVar,
      List<String> defaultValue) {
    String value = firstNonEmpty(cliValue, getEnv(envVar).orElse(null));
    // An explicitly blank flag deliberately clears the list and overrides any environment value,
    // while a blank environment variable is already treated as unset by getEnv.
    if (cliValue != null && cliValue.trim().isEmpty()) {
      return new java.util.ArrayList<>();
    }
    if (value == null || value.trim().isEmpty()) {
      return new java.util.ArrayList<>(defaultValue);
    }
    List<String> tokens = new java.util.ArrayList<>();
    for (String token : com.google.common.base.Splitter.on(',').split(value)) {
      String trimmed = token.trim();
      if (!trimmed.isEmpty()) {
        tokens.add(trimmed);
      }
    }
    return tokens;
  }

  /**
   * Both candidates are trimmed before use; when both are null or blank the result is null and
   * callers substitute their default or throw.
   */
  private @Nullable String firstNonEmpty(@Nullable String first, @Nullable String second) {
    if (first != null && !first.trim().isEmpty()) {
      return first.trim();
    }
    if (second != null && !second.trim().isEmpty()) {
      return second.trim();
    }
    return null;
  }

  /**
   * Parses command line arguments and creates ServerConfiguration.
   * Only handles argument parsing errors - validation is deferred to getter methods.
   *
   * @param args command line arguments
   * @return StatusOr containing ServerConfiguration if parsing succeeds, Status on error
   */
  public static StatusOr<ServerConfiguration> parseArgs(String[] args) {
    // The command line is attached before parsing so printUsage and printVersion work after
    // parseArgs returns.
    var config = new ServerConfiguration();
    var cmd = new CommandLine(config);
    config.setCommandLine(cmd);
    
    try {
      // Only syntax errors, such as an unknown flag or a non-integer for an Integer option, are
      // caught here; value rules such as port ranges are checked later by the getters.
      cmd.parseArgs(args);
      return StatusOr.ofValue(config);
    } catch (CommandLine.ParameterException e) {
      return StatusOr.ofStatus(
        com.lanvivio.common.status.Status.invalidArgument(
          "Invalid command-line arguments: " + e.getMessage()));
    }
  }

}
