/*
 * Builds a multi-line startup summary from values passed in at construction plus facts read at
 * call time: host network addresses, JVM uptime and the currently active licence. buildBanner
 * assembles the rows in a fixed order through small formatters, each of which turns null, blank or
 * out-of-range input into a placeholder such as "n/a", "none" or "unknown". Every row goes through
 * formatRow so the labels line up in one column, and database URLs are reduced to host, port and
 * path.
 */
package com.lanvivio.monitoring.core;

import com.lanvivio.DataSourceConfig;
import com.lanvivio.PoolSettings;
import com.lanvivio.licensing.LicenseManager;
import com.zaxxer.hikari.HikariConfig;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Renders the operator-facing startup banner: one labelled row (or more) per area, summarizing the
 * configuration and resources the server started with. Passwords and secrets are never printed.
 */
public final class StartupBannerBuilder {

  private static final int BANNER_LABEL_WIDTH = 10;
  /**
   * ISO_INSTANT prints licence expiry in UTC with a trailing Z, whatever the server's time zone.
   */
  private static final DateTimeFormatter INSTANT_FORMATTER = DateTimeFormatter.ISO_INSTANT;

  private final PoolSettings primaryPoolSettings;
  private final DataSourceConfig primaryDataSourceConfig;
  private final PoolSettings backgroundPoolSettings;
  private final DataSourceConfig backgroundDataSourceConfig;
  private final LicenseManager licenseManager;
  private final LicenseManager.ReloadResult licenseBootResult;
  private final int backgroundWorkerCount;
  private final String backgroundExecutorDescription;
  private final String backgroundDashboardUrl;
  private final String backgroundStorageProvider;
  private final Path licenseDirectory;
  private final int restPort;
  private final int grpcPort;
  private final String restTransport;
  private final String grpcTransport;
  private final boolean metricsEnabled;
  private final String metricsEndpoint;
  private final String metricsAuthHeaderName;

  public StartupBannerBuilder(
      PoolSettings primaryPoolSettings,
      DataSourceConfig primaryDataSourceConfig,
      PoolSettings backgroundPoolSettings,
      DataSourceConfig backgroundDataSourceConfig,
      LicenseManager licenseManager,
      LicenseManager.ReloadResult licenseBootResult,
      int backgroundWorkerCount,
      String backgroundExecutorDescription,
      String backgroundDashboardUrl,
      String backgroundStorageProvider,
      Path licenseDirectory,
      int restPort,
      int grpcPort,
      String restTransport,
      String grpcTransport,
      boolean metricsEnabled,
      String metricsEndpoint,
      String metricsAuthHeaderName) {
    // Stores every argument as given, without checks or copies.
    this.primaryPoolSettings = primaryPoolSettings;
    this.primaryDataSourceConfig = primaryDataSourceConfig;
    this.backgroundPoolSettings = backgroundPoolSettings;
    this.backgroundDataSourceConfig = backgroundDataSourceConfig;
    this.licenseManager = licenseManager;
    this.licenseBootResult = licenseBootResult;
    this.backgroundWorkerCount = backgroundWorkerCount;
    this.backgroundExecutorDescription = backgroundExecutorDescription;
    this.backgroundDashboardUrl = backgroundDashboardUrl;
    this.backgroundStorageProvider = backgroundStorageProvider;
    this.licenseDirectory = licenseDirectory;
    this.restPort = restPort;
    this.grpcPort = grpcPort;
    this.restTransport = restTransport;
    this.grpcTransport = grpcTransport;
    this.metricsEnabled = metricsEnabled;
    this.metricsEndpoint = metricsEndpoint;
    this.metricsAuthHeaderName = metricsAuthHeaderName;
  }

  /**
   * Builds the banner. The license rows reflect the license active at the time of the call; the
   * startup row gives the JVM's uptime, which is the time the server took to start when called
   * right after READY.
   */
  public String buildBanner() {
    List<String> lines = new ArrayList<>();
    // Rows appear in this order; this first line has no label column.
    lines.add("LanviVio server started");
    lines.add(formatRow("REST", String.format(Locale.US, "port=%d transport=%s", restPort, restTransport)));
    lines.add(formatRow("gRPC", String.format(Locale.US, "port=%d transport=%s", grpcPort, grpcTransport)));
    lines.add(formatRow("Addresses", formatAddressList(hostAddresses())));
    lines.addAll(buildDatabaseLines());
    lines.add(formatRow("Background", buildBackgroundLine()));
    lines.addAll(buildLicenseLines());
    lines.add(formatRow("Metrics", buildMetricsLine()));
    lines.add(
        formatRow(
            "Startup",
            formatDurationHhMmSs(
                Duration.ofMillis(ManagementFactory.getRuntimeMXBean().getUptime()))));
    // Rows are joined with the platform line separator, and the result has no trailing separator.
    return String.join(System.lineSeparator(), lines);
  }

  private String buildMetricsLine() {
    if (!metricsEnabled) {
      return "disabled";
    }
    // A blank header name reads "auth=none"; only the header's name is ever printed.
    return String.format(
        Locale.US,
        "endpoint=%s auth=%s",
        metricsEndpoint,
        metricsAuthHeaderName.isBlank() ? "none" : metricsAuthHeaderName);
  }

  /**
   * The non-loopback addresses of the interfaces that are up, without IPv6 zone suffixes.
   */
  private static Set<String> hostAddresses() {
    // LinkedHashSet drops an address reported by two interfaces and keeps discovery order, which
    // decides the two addresses formatAddressList shows.
    Set<String> addresses = new LinkedHashSet<>();
    try {
      for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        // Interfaces that are down and loopback ones are skipped; every address of the others,
        // IPv4 and IPv6, is kept.
        if (!networkInterface.isUp() || networkInterface.isLoopback()) {
          continue;
        }
        for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
          addresses.add(stripScopeId(address.getHostAddress()));
        }
      }
    } catch (SocketException e) {
      // The row then reads "none".
    }
    return addresses;
  }

  /**
   * Only a URL summary and the username are printed, never the configured password.
   */
  private List<String> buildDatabaseLines() {
    // Two rows, runtime then background; the second has an empty label so it lines up under
    // "Database".
    return List.of(
        formatRow("Database", poolLine("runtime", primaryPoolSettings, primaryDataSourceConfig)),
        formatRow("", poolLine("background", backgroundPoolSettings, backgroundDataSourceConfig)));
  }

  private static String poolLine(String pool, PoolSettings poolSettings, DataSourceConfig dataSourceConfig) {
    // Min and max come from PoolSettings, URL and user from the Hikari config, for example
    // "runtime pool min=2 max=10 url=db:5432/app user=app".
    HikariConfig config = dataSourceConfig.hikariConfig();
    return String.format(
        Locale.US,
        "%s pool min=%d max=%d url=%s user=%s",
        pool,
        poolSettings.minIdle(),
        poolSettings.maxPool(),
        summarizeJdbcUrl(config.getJdbcUrl()),
        sanitize(config.getUsername(), "n/a"));
  }

  /**
   * Without an active license, the rows show the status, the message cut to 80 characters, and the
   * license directory.
   */
  private List<String> buildLicenseLines() {
    List<String> lines = new ArrayList<>();
    // Looked up on each call, so the rows can show a licence loaded after startup, while status
    // still comes from the boot result.
    Optional<LicenseManager.LicenseDetails> detailsOpt = licenseManager.getActiveLicenseDetails();
    if (detailsOpt.isPresent()) {
      LicenseManager.LicenseDetails details = detailsOpt.get();
      LicenseManager.LicenseMetadata metadata = details.metadata();
      // A licence with no notAfter prints "expires=n/a".
      String expires = details.notAfter().map(StartupBannerBuilder::formatInstant).orElse("n/a");
      // Each licence field falls back to "n/a" when null or blank.
      String licenseLine =
          String.format(
              Locale.US,
              "status=%s id=%s issuer=%s product=%s expires=%s",
              licenseBootResult.status(),
              sanitize(details.licenseId(), "n/a"),
              sanitize(details.issuer(), "n/a"),
              sanitize(details.productCode(), "n/a"),
              expires);
      String holderSegment = buildLicenseHolder(details);
      String metadataLine =
          String.format(
              Locale.US,
              "file=%s sha=%s size=%s dir=%s%s",
              metadata.filename(),
              abbreviateSha(metadata.sha256()),
              formatBytes(metadata.sizeBytes()),
              licenseDirectory,
              holderSegment);
      lines.add(formatRow("License", licenseLine));
      lines.add(formatRow("", metadataLine));
    } else {
      String licenseLine =
          String.format(
              Locale.US,
              "status=%s message=%s",
              licenseBootResult.status(),
              truncate(licenseBootResult.message(), 80));
      String metadataLine =
          String.format(Locale.US, "dir=%s", licenseDirectory);
      lines.add(formatRow("License", licenseLine));
      lines.add(formatRow("", metadataLine));
    }
    return lines;
  }

  private String buildBackgroundLine() {
    // Values are printed as given; this row has no placeholders for blank strings.
    return String.format(
        Locale.US,
        "workers=%d executor=%s storage=%s dashboard=%s",
        backgroundWorkerCount,
        backgroundExecutorDescription,
        backgroundStorageProvider,
        backgroundDashboardUrl);
  }

  /**
   * Labels are left-aligned in BANNER_LABEL_WIDTH (10) columns, and a longer label is not cut. A
   * null or blank label gives ten spaces, so continuation rows line up: "License   | status=..."
   * followed by "          | file=...".
   */
  private static String formatRow(String label, String content) {
    String effectiveLabel = label == null ? "" : label.trim();
    String paddedLabel =
        effectiveLabel.isEmpty()
            ? " ".repeat(BANNER_LABEL_WIDTH)
            : String.format("%-" + BANNER_LABEL_WIDTH + "s", effectiveLabel);
    return paddedLabel + "| " + content;
  }

  /**
   * Negative durations clamp to zero. For example, 3725 s gives "01:02:05" and 125 s gives
   * "02:05".
   */
  private static String formatDurationHhMmSs(Duration duration) {
    // toSeconds drops the fractional part, so 1999 ms prints "00:01"; hours are not wrapped at 24,
    // so 90000 s prints "25:00:00".
    long seconds = Math.max(0L, duration.toSeconds());
    long hours = seconds / 3_600L;
    long minutes = (seconds % 3_600L) / 60L;
    long secs = seconds % 60L;
    // Hours appear only when non-zero, so a start under an hour prints as MM:SS.
    if (hours > 0) {
      return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
    }
    return String.format(Locale.US, "%02d:%02d", minutes, secs);
  }

  /**
   * exp is the highest power of 1024 not above the value. For example, 1536 gives "1.5 KB" and
   * 150000 gives "146 KB", since values of 100 and up drop the decimal. Negative sizes print
   * "n/a".
   */
  private static String formatBytes(long bytes) {
    // Negative sizes and sizes under 1024 skip the logarithm; 1023 prints "1023 B".
    if (bytes < 0) {
      return "n/a";
    }
    if (bytes < 1_024) {
      return bytes + " B";
    }
    double byteValue = bytes;
    // exp is at least 1 because bytes is at least 1024 here, so the unit index exp - 1 starts at
    // K.
    int exp = (int) (Math.log(byteValue) / Math.log(1_024.0));
    char unit = "KMGTPE".charAt(Math.min(exp, 5) - 1);
    double value = byteValue / Math.pow(1_024.0, exp);
    // 102400 bytes is exactly 100 and prints "100 KB", while 102399 stays just below 100 and
    // prints "100.0 KB" after rounding.
    String format = value >= 100 ? "%.0f %sB" : "%.1f %sB";
    return String.format(Locale.US, format, value, unit);
  }

  private static String formatInstant(Instant instant) {
    return INSTANT_FORMATTER.format(instant);
  }

  /**
   * Shows at most two entries, in the set's iteration order, plus a count of the rest. Five
   * addresses give "a, b (+3)".
   */
  private static String formatAddressList(Set<String> addresses) {
    if (addresses.isEmpty()) {
      return "none";
    }
    List<String> list = new ArrayList<>(addresses);
    int max = 2;
    if (list.size() <= max) {
      return String.join(", ", list);
    }
    return String.join(", ", list.subList(0, max))
        + String.format(Locale.US, " (+%d)", list.size() - max);
  }

  /**
   * Drops an IPv6 zone suffix, so "fe80::1%eth0" becomes "fe80::1".
   */
  private static String stripScopeId(String address) {
    int percent = address.indexOf('%');
    return percent >= 0 ? address.substring(0, percent) : address;
  }

  private static String sanitize(String value, String fallback) {
    // Whitespace-only counts as blank; any other value is returned untrimmed.
    return value == null || value.isBlank() ? fallback : value;
  }

  private static String summarizeJdbcUrl(String jdbcUrl) {
    if (jdbcUrl == null || jdbcUrl.isBlank()) {
      return "unknown";
    }
    String candidate = jdbcUrl.startsWith("jdbc:") ? jdbcUrl.substring(5) : jdbcUrl;
    try {
      URI uri = URI.create(candidate);
      String host = uri.getHost();
      String path = uri.getPath();
      int port = uri.getPort();
      if (host == null) {
        // Opaque URLs have no host, so the original text before the first ';' or '?' is shown,
        // prefix included: "jdbc:h2:mem:test;MODE=PostgreSQL" gives "jdbc:h2:mem:test".
        return jdbcUrl.split("[;?]", 2)[0];
      }
      // Only host, port and path are rebuilt, so the user info, query and fragment of a parsed URL
      // are left out.
      StringBuilder builder = new StringBuilder(host);
      if (port != -1) {
        builder.append(':').append(port);
      }
      if (path != null && !path.isBlank()) {
        builder.append('/').append(path.startsWith("/") ? path.substring(1) : path);
      }
      return builder.toString();
    } catch (IllegalArgumentException e) {
      // URI syntax errors fall back to the same prefix cut as opaque URLs.
      return jdbcUrl.split("[;?]", 2)[0];
    }
  }

  /**
   * The result has at most maxLength characters, counting the ellipsis. A 100-character message
   * cut to 80 becomes 79 characters plus "…". Null becomes empty.
   */
  private static String truncate(String value, int maxLength) {
    if (value == null) {
      return "";
    }
    if (value.length() <= maxLength) {
      return value;
    }
    // Math.max keeps the substring end from going negative when maxLength is 0.
    return value.substring(0, Math.max(0, maxLength - 1)) + "…";
  }

  /**
   * Keeps the first 12 characters plus "…". Null or blank gives an empty string.
   */
  private static String abbreviateSha(String sha) {
    if (sha == null || sha.isBlank()) {
      return "";
    }
    // A value of 12 characters or fewer is returned whole, with no ellipsis.
    return sha.length() <= 12 ? sha : sha.substring(0, 12) + "…";
  }

  /**
   * Returns the segment with its leading space, so it can be appended straight to the metadata
   * line. It is " holder=partner/customer", a single name alone, or empty when both names are
   * blank.
   */
  private static String buildLicenseHolder(LicenseManager.LicenseDetails details) {
    // The empty fallback turns null into an empty string, so the isBlank checks below cannot
    // throw.
    String partner = sanitize(details.partnerName(), "");
    String customer = sanitize(details.endCustomerName(), "");
    if (partner.isBlank() && customer.isBlank()) {
      return "";
    }
    if (!partner.isBlank() && !customer.isBlank()) {
      return " holder=" + partner + "/" + customer;
    }
    // Exactly one name is set here, and it is printed without a slash.
    return " holder=" + (!partner.isBlank() ? partner : customer);
  }
}
