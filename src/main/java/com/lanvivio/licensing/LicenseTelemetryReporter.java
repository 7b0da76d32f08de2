/*
 * Sends HMAC-signed usage reports to a licensing endpoint on a self-rescheduling timer, and logs
 * license expiry. The LicenseManager pushes each license change into onLicenseUpdated, which turns
 * it into a TelemetryPlan held in planRef. Each tick reads that plan, checks expiry, posts a
 * report when the send interval has passed, then schedules the next tick. A report is built by
 * measuring database, table and row-count sizes through the DataSource, writing them as JSON, and
 * signing the timestamp, path and body hash with the license secret. start must be called before
 * any tick runs, and close stops the ticks and detaches the listener.
 */
package com.lanvivio.licensing;

import ai.melteria.lanvivio.licensing.v1.License;
import ai.melteria.lanvivio.licensing.v1.LicensePayload;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.protobuf.ByteString;

import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.sql.DataSource;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Periodically sends signed usage telemetry to the licensing backend and logs license expiry.
 * A single task on the given <code>ScheduledExecutorService</code> wakes up, sends usage metrics
 * when due, and re-schedules itself. The reporter follows license changes through the
 * <code>LicenseManager</code> listener callback.
 */
public final class LicenseTelemetryReporter implements AutoCloseable, LicenseManager.LicenseListener {

    private static final URI TELEMETRY_URI = URI.create("https://licensing.vendor.example/api/v1/telemetry/pings");
    /**
     * This path goes into the signed string in sendTelemetry, so it has to equal the path part of
     * TELEMETRY_URI for the signature to cover the request actually sent.
     */
    private static final String TELEMETRY_PATH = "/api/v1/telemetry/pings";

    private static final Duration EXPIRY_LOG_INTERVAL = Duration.ofHours(24);
    private static final Duration DEFAULT_REQUIRED_INTERVAL = Duration.ofHours(24);
    private static final Duration DEFAULT_OPTIONAL_INTERVAL = Duration.ofDays(7);
    /**
     * Lower bound for every scheduled delay, applied both in derivePlan and again after jitter in
     * applyJitter.
     */
    private static final Duration MIN_TICK_INTERVAL = Duration.ofMinutes(5);

    private static final double JITTER_FRACTION = 0.05; // +/-5 %
    private static final String DEFAULT_SCHEMA = "lanvivio";
    /**
     * An identifier must start with a letter followed by letters, digits or underscores. Quotes,
     * dots, spaces and hyphens are all rejected before any name reaches SQL.
     */
    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("[a-zA-Z][_a-zA-Z0-9]*");

    private final ScheduledExecutorService scheduler;
    private final DataSource dataSource;
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final Clock clock;
    private final Optional<String> serverVersion;

    /**
     * Guards scheduledFuture. Cancelling the old future and storing the new one happen under this
     * lock, so a racing stop cannot leave a tick scheduled.
     */
    private final ReentrantLock schedulingLock = new ReentrantLock();

    /**
     * The CAS in start and the getAndSet in stop make repeated start or stop calls no-ops. Ticks
     * and the scheduling methods check this flag before doing work.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Counts sends that failed in a row. It drives the warn-versus-error choice in
     * maybeSendTelemetry and is cleared on success, on stop and on any plan change.
     */
    private final AtomicInteger consecutiveFailures = new AtomicInteger();
    /**
     * The current plan, or empty when there is no usable license. It is written by the constructor
     * and onLicenseUpdated, and read by each tick on the scheduler thread.
     */
    private final AtomicReference<Optional<TelemetryPlan>> planRef = new AtomicReference<>(Optional.empty());
    /**
     * Time of the last "grace elapsed" error log. It is updated by compareAndSet so that
     * concurrent ticks log at most once per EXPIRY_LOG_INTERVAL.
     */
    private final AtomicReference<@Nullable Instant> lastExpiryLogRef = new AtomicReference<>();

    @Nullable
    private ScheduledFuture<?> scheduledFuture;
    /**
     * Set after every send attempt, whether it succeeded or failed. It is cleared only when the
     * plan changes, so a stop followed by start does not force an early ping.
     */
    private volatile @Nullable Instant lastPingAttempt;
    /**
     * Returned by addListener. Closing it in close() detaches this reporter from the
     * LicenseManager.
     */
    private final AutoCloseable listenerHandle;

    public LicenseTelemetryReporter(
            ScheduledExecutorService scheduler,
            LicenseManager licenseManager,
            DataSource dataSource,
            Optional<String> serverVersion) {
        // Delegates with a 10-second connect timeout and a UTC system clock; the package-private
        // constructor lets both be replaced.
        this(
                scheduler,
                licenseManager,
                dataSource,
                serverVersion,
                HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build(),
                Clock.systemUTC());
    }

    LicenseTelemetryReporter(
            ScheduledExecutorService scheduler,
            LicenseManager licenseManager,
            DataSource dataSource,
            Optional<String> serverVersion,
            HttpClient httpClient,
            Clock clock) {
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        // Blank versions are dropped here, so buildTelemetryPayload only has to check for presence
        // before adding a serverVersion field.
        this.serverVersion =
                Objects.requireNonNull(serverVersion, "serverVersion").filter(s -> !s.isBlank()); // treat blank as absent
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        this.clock = Objects.requireNonNull(clock, "clock");
        // The listener is registered before the current license is read below, so a change made
        // after this point still reaches onLicenseUpdated.
        this.listenerHandle = Objects.requireNonNull(licenseManager, "licenseManager").addListener(this);

        // Proactively load the current license state before the scheduled task runs.
        licenseManager.getActiveLicense().ifPresent(license -> planRef.set(derivePlan(license)));
    }

    public void start() {
        // Only the call that flips the flag from false to true logs the plan and schedules the
        // first tick, which runs at once.
        if (running.compareAndSet(false, true)) {
            Logger.debug("Starting telemetry reporter");
            planRef.get().ifPresent(this::logPlanActivation);
            scheduleImmediate();
        }
    }

    public void stop() {
        // failures are reset but lastPingAttempt is kept, so a restart waits out the remaining
        // send interval instead of pinging at once.
        if (running.getAndSet(false)) {
            Logger.debug("Stopping telemetry reporter");
            cancelScheduled();
            consecutiveFailures.set(0);
        }
    }

    @Override
    public void close() {
        // stop runs first so no tick is pending when the listener is detached. A failure to detach
        // is logged and never thrown out of close.
        stop();
        try {
            listenerHandle.close();
        } catch (Exception e) {
            Logger.warn(e, "Failed to detach telemetry listener");
        }
    }

    /**
     * Called by the LicenseManager when the active license changes. If the derived plan differs
     * from the previous one, the transition is logged, ping and failure state is reset and, while
     * running, an immediate tick is scheduled.
     */
    @Override
    public void onLicenseUpdated(Optional<License> license) {
        // Plans are records, so the equality check below compares every component, including the
        // payload and the secret. A renewed license with any changed field therefore counts as a
        // new plan.
        var previous = planRef.get().orElse(null);
        var next = license.flatMap(this::derivePlan).orElse(null);
        planRef.set(Optional.ofNullable(next));

        if (Objects.equals(previous, next)) {
            // Plan unchanged; the existing schedule stays in place
            return;
        }

        logPlanTransition(previous, next);
        // Clearing the attempt time makes the next tick treat a ping as due immediately for the
        // new plan. Clearing the expiry log time lets an expired new license be reported at once.
        lastPingAttempt = null;
        consecutiveFailures.set(0);
        lastExpiryLogRef.set(null);
        // When not running, the new plan is only stored and start picks it up later.
        if (running.get()) {
            scheduleImmediate();
        }
    }

    private void scheduleImmediate() {
        schedulingLock.lock();
        try {
            // A pending tick is cancelled first so that a plan change replaces the chain instead
            // of starting a second one.
            cancelScheduledLocked(); // ensure no duplicates
            // running is re-checked under the lock, so a stop that finished cancelling first is
            // not undone by a late schedule.
            if (!running.get()) {
                return;
            }
            scheduledFuture = scheduler.schedule(this::executeTick, 0, TimeUnit.SECONDS);
        } finally {
            schedulingLock.unlock();
        }
    }

    private void executeTick() {
        if (!running.get()) {
            return;
        }

        var plan = planRef.get().orElse(null);
        // No plan means no reschedule: the tick chain ends here until onLicenseUpdated delivers a
        // plan and schedules a new immediate tick.
        if (plan == null) {
            Logger.debug("Telemetry tick skipped: no active license");
            return;
        }
        var now = clock.instant();
        // Log expired license if needed
        checkLicenseExpiration(plan, now);

        // Expiry is checked even when telemetry is disabled, so an unsigned license still gets
        // expiry logs on the daily tick.
        if (plan.telemetryEnabled()) {
            maybeSendTelemetry(plan, now);
        }

        // maybeSendTelemetry catches its own exceptions, so the next tick is scheduled even after
        // a failed send.
        scheduleNext(plan);
    }

    private void scheduleNext(TelemetryPlan plan) {
        // tickInterval sets how often the task wakes; sendInterval separately decides whether a
        // wake-up actually sends. With a 7-day send interval and 24-hour ticks, about every
        // seventh tick sends.
        var baseDelay = plan.tickInterval();
        var delay = applyJitter(baseDelay);

        schedulingLock.lock();
        try {
            if (!running.get()) {
                return;
            }
            scheduledFuture = scheduler.schedule(this::executeTick, delay.toMillis(), TimeUnit.MILLISECONDS);
        } finally {
            schedulingLock.unlock();
        }
    }

    private void maybeSendTelemetry(TelemetryPlan plan, Instant now) {
        var previousAttempt = lastPingAttempt;
        // The comparison uses >= 0, so an elapsed time exactly equal to sendInterval counts as
        // due.
        var due =
                (previousAttempt == null)
                        || Duration.between(previousAttempt, now).compareTo(plan.sendInterval()) >= 0;
        // Only proceed if the last attempt was at least sendInterval ago (or never attempted)
        if (!due) {
            Logger.debug(
                    "Telemetry ping not due yet (license={}, interval={}, lastAttempt={})",
                    plan.licenseId(),
                    plan.sendInterval(),
                    previousAttempt);
            return;
        }

        try {
            sendTelemetry(plan, now);
            lastPingAttempt = now;
            consecutiveFailures.set(0);
        } catch (Exception e) {
            // Update lastPingAttempt to avoid tight retry loops
            lastPingAttempt = now;
            var failures = consecutiveFailures.incrementAndGet();
            var reason = Optional.ofNullable(e.getMessage()).orElse(e.getClass().getSimpleName());
            // The first and second failures in a row log as warnings; the third and every later
            // one log as errors, until a success resets the count.
            if (failures >= 3) {
                Logger.error(
                        "Telemetry ping failed (attempts={}, license={}); will retry after {} (reason={})",
                        failures,
                        plan.licenseId(),
                        plan.sendInterval(),
                        reason);
            } else {
                Logger.warn(
                        "Telemetry ping failed (attempts={}, license={}); will retry after {} (reason={})",
                        failures,
                        plan.licenseId(),
                        plan.sendInterval(),
                        reason);
            }
        }
    }

    private void sendTelemetry(TelemetryPlan plan, Instant now) throws Exception {
        var payload = buildTelemetryPayload(plan, now);
        var bodyBytes = serializePayload(payload);
        // UTC offset formatting yields an ISO-8601 text ending in Z. The same string is used both
        // in the signature and in the timestamp header.
        var timestamp = now.atOffset(ZoneOffset.UTC).toString();
        var bodySha = sha256Hex(bodyBytes);
        // Signed string: timestamp, request path and body hash, one per line
        var canonical = timestamp + '\n' + TELEMETRY_PATH + '\n' + bodySha;
        // The signature covers the exact bytes sent: any change to the body changes bodySha and so
        // the signed string.
        var signature = hmacBase64(plan.secret(), canonical);

        var request = HttpRequest.newBuilder(TELEMETRY_URI)
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .header("X-LanviVio-License-Id", plan.licenseId())
                .header("X-LanviVio-Timestamp", timestamp)
                .header("X-LanviVio-Signature", signature)
                .POST(HttpRequest.BodyPublishers.ofByteArray(bodyBytes))
                .build();

        // send blocks the scheduler thread for up to the 15-second request timeout. IO and
        // interrupt errors propagate to maybeSendTelemetry and count as failures.
        var response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        var status = response.statusCode();
        // Any 2xx status counts as accepted. Every other status is turned into an exception
        // carrying at most 512 characters of the response body.
        if (status >= 200 && status < 300) {
            Logger.info(
                    "Telemetry ping accepted (status={}, license={}, nextDueIn={})",
                    status,
                    plan.licenseId(),
                    plan.sendInterval());
            return;
        }

        var body = truncate(response.body(), 512);
        throw new IllegalStateException(
                String.format(Locale.US, "Telemetry ping rejected (status=%d, body=%s)", status, body));
    }

    private TelemetryPayload buildTelemetryPayload(TelemetryPlan plan, Instant now) {
        // A storage failure does not stop the ping: collectStorage returns whatever it measured,
        // possibly an empty snapshot.
        var snapshot = collectStorage(plan.payload());

        // A tree-based JSON model is used rather than a record-based POJO
        var root = objectMapper.createObjectNode();
        root.put("reportedAt", now.atOffset(ZoneOffset.UTC).toString());
        serverVersion.ifPresent(value -> root.put("serverVersion", value));

        var storage = root.putObject("storage");
        storage.put("totalBytes", snapshot.totalBytes());
        var breakdown = storage.putArray("breakdown");
        snapshot.entries().forEach(entry -> {
            var node = breakdown.addObject();
            node.put("name", entry.name());
            node.put("bytes", entry.value());
        });

        // uptimeSeconds is added only when the JVM reports a non-negative uptime;
        // computeUptimeSeconds returns -1 otherwise.
        var uptimeSeconds = computeUptimeSeconds();
        if (uptimeSeconds >= 0) {
            root.put("uptimeSeconds", uptimeSeconds);
        }

        return new TelemetryPayload(root);
    }

    private StorageSnapshot collectStorage(LicensePayload payload) {
        // Licenses without caps or storage limits send zero total bytes and an empty breakdown,
        // and no connection is opened.
        if (!payload.hasCaps() || (payload.getCaps().getStorageLimitsCount() == 0)) {
            return StorageSnapshot.empty();
        }

        List<StorageEntry> entries = new ArrayList<>();
        long totalBytes = 0L;
        boolean databaseMeasured = false;

        // Measures each storage limit of the license: the database size (once), the sizes of the
        // listed tables, and row counts. Failing tables are logged and skipped.
        try (var connection = dataSource.getConnection()) {
            // Read-only mode is set on the connection because every query here only reads sizes
            // and counts.
            connection.setReadOnly(true);
            for (var limit : payload.getCaps().getStorageLimitsList()) {
                if (limit.hasDatabase()) {
                    if (databaseMeasured) {
                        continue; // Only measure once
                    }
                    databaseMeasured = true;
                    // A database limit that appears twice in the license is measured once, so its
                    // size is not counted twice in totalBytes.
                    var size = queryDatabaseSize(connection);
                    entries.add(new StorageEntry("database:current", size));
                    // addExact throws ArithmeticException on overflow. That escapes the per-table
                    // catch and lands in the outer catch, which returns the entries summed so far.
                    totalBytes = Math.addExact(totalBytes, size);
                } else if (limit.hasTable()) {
                    var tableLimit = limit.getTable();
                    if (tableLimit.getTableNamesCount() == 0) {
                        continue;
                    }

                    for (var rawName : tableLimit.getTableNamesList()) {
                        // The catch is per table, so one bad name or missing table is logged and
                        // the remaining names in the list are still measured.
                        try {
                            var table = qualifyTable(rawName);
                            var size = queryTableSize(connection, table, tableLimit.getMode());
                            entries.add(new StorageEntry("table:" + table.displayName(), size));
                            totalBytes = Math.addExact(totalBytes, size);
                        } catch (IllegalArgumentException | SQLException tableException) {
                            Logger.error(
                                    "Telemetry storage measurement skipped for table limit '{}': {}",
                                    rawName,
                                    tableException.getMessage());
                        }
                    }
                } else if (limit.hasRowCount()) {
                    try {
                        var rowCount = limit.getRowCount();
                        var table = qualifyTable(rowCount.getTableName());
                        var rows = queryRowCount(connection, table);
                        // Row counts are listed in the breakdown but not added to totalBytes,
                        // since they are not byte sizes.
                        entries.add(new StorageEntry("rows:" + table.displayName(), rows));
                    } catch (IllegalArgumentException | SQLException rowException) {
                        Logger.error(
                                "Telemetry storage measurement skipped for row-count limit '{}': {}",
                                limit.getRowCount().getTableName(),
                                rowException.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            // This catches connection failures and anything a per-limit catch does not handle. The
            // snapshot built from entries gathered before the failure is still returned.
            Logger.warn("Failed to collect storage metrics for telemetry: {}", e.getMessage());
        }

        return new StorageSnapshot(totalBytes, entries);
    }

    private long queryDatabaseSize(Connection connection) throws SQLException {
        try (var statement = connection.createStatement();
             var rs = statement.executeQuery("SELECT pg_database_size(current_database())")) {
            if (rs.next()) {
                return rs.getLong(1);
            }
        }

        return 0L;
    }

    private long queryTableSize(
            Connection connection, QualifiedTable table, LicensePayload.TableSizeMode mode)
            throws SQLException {
        // The function name comes from a fixed set; the table name is bound as a parameter
        String functionName;
        // TOTAL_RELATION includes indexes and TOAST data, while RELATION_ONLY measures just the
        // main table data. Unspecified or unknown modes fall back to the total size.
        switch (mode) {
            case TOTAL_RELATION:
                functionName = "pg_total_relation_size";
                break;
            case RELATION_ONLY:
                functionName = "pg_relation_size";
                break;
            case TABLE_SIZE_MODE_UNSPECIFIED:
            case UNRECOGNIZED:
            default:
                functionName = "pg_total_relation_size";
                break;
        }

        // The ::regclass cast resolves the bound "schema.table" string to a relation; a missing
        // table raises SQLException, which the caller logs and skips.
        var sql = "SELECT " + functionName + "(?::regclass)";
        try (var ps = connection.prepareStatement(sql)) {
            ps.setString(1, table.regclass());
            try (var rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        }
        return 0L;
    }

    private long queryRowCount(Connection connection, QualifiedTable table) throws SQLException {
        // COUNT(*) cannot take a bound table name, so the name is inlined. It is inlined only
        // after qualifyTable has checked both parts against IDENTIFIER_PATTERN, and each part is
        // quoted.
        var sql =
                "SELECT COUNT(*) FROM "
                        + quoteIdentifier(table.schema())
                        + "."
                        + quoteIdentifier(table.table());
        try (var statement = connection.createStatement();
             var rs = statement.executeQuery(sql)) {
            if (rs.next()) {
                return rs.getLong(1);
            }
        }
        return 0L;
    }

    private QualifiedTable qualifyTable(@Nullable String raw) {
        if ((raw == null)||(raw.isBlank())){
            throw new IllegalArgumentException("Table name cannot be blank");
        }


        // Names are lowercased in normalizeIdentifier, so regclass lookups and quoted identifiers
        // both resolve to the lowercase table name.
        String schema = DEFAULT_SCHEMA; // "lanvivio" when no schema is given in name
        var trimmed = raw.trim();
        var table = trimmed;

        // Split "schema.table" when the dot is neither first nor last
        int dot = trimmed.indexOf('.');
        // Example: "Users" gives lanvivio.users and "App.Items" gives app.items. For "a.b.c" only
        // the first dot splits, and "b.c" then fails the pattern. ".x" and "x." are not split and
        // fail as a whole.
        if (dot > 0 && dot < (trimmed.length() - 1)) {
            schema = trimmed.substring(0, dot);
            table = trimmed.substring(dot + 1);
        }

        // validate IDs
        schema = normalizeIdentifier(schema);
        table = normalizeIdentifier(table);

        return new QualifiedTable(schema, table);
    }

    private String normalizeIdentifier(String identifier) {
        // The whole string must match, so "my-table" or "x y" throw IllegalArgumentException,
        // which collectStorage catches per table.
        if (!IDENTIFIER_PATTERN.matcher(identifier).matches()) {
            throw new IllegalArgumentException(
                    "Illegal identifier for telemetry measurement: " + identifier);
        }
        return identifier.toLowerCase(Locale.ROOT);
    }

    private void checkLicenseExpiration(TelemetryPlan plan, Instant now) {
        var notAfterMillis = plan.payload().getNotAfterEpochMs();
        // A value of zero or less means the license never expires, and nothing is logged.
        if (notAfterMillis <= 0) {
            return;
        }
        var expiresAt = Instant.ofEpochMilli(notAfterMillis);
        // Example: offlineGraceDays of 7 and expiry at time T give a deadline of T plus 7 days.
        // Between T and that deadline each tick logs a warning; after the deadline, errors are
        // logged at most once per 24 hours.
        var graceDeadline = expiresAt.plus(plan.payload().getOfflineGraceDays(), ChronoUnit.DAYS);

        if (now.isAfter(graceDeadline)) {
            var lastExpiryLog = lastExpiryLogRef.get();
            // Log at most once per EXPIRY_LOG_INTERVAL
            var shouldLogExpiry = (lastExpiryLog == null)
                    || (Duration.between(lastExpiryLog, now).compareTo(EXPIRY_LOG_INTERVAL) >= 0);
            // If another thread already moved lastExpiryLogRef, the CAS fails and this tick skips
            // the log, so only one thread logs per interval.
            if (shouldLogExpiry && lastExpiryLogRef.compareAndSet(lastExpiryLog, now)) {
                Logger.error(
                        "License {} expired and grace period elapsed. Please contact Northwind Software for renewal.",
                        plan.licenseId());
            }
        } else if (now.isAfter(expiresAt)) {
            Logger.warn(
                    "License {} expired but within grace period (grace ends at {}). Renewal recommended.",
                    plan.licenseId(),
                    graceDeadline);
        }
    }

    private Duration applyJitter(Duration base) {
        // Example: a 24-hour base is 86400 s, with a jitter range of round(4320) = 4320. The delay
        // lands between 82080 and 90720 s. A 5-minute base gives a range of 15, and the floor
        // lifts any result to 300 to 315 s.
        var baseSeconds = base.isNegative() ? 0 : base.toSeconds();
        // Never go below MIN_TICK_INTERVAL
        var seconds = Math.max(MIN_TICK_INTERVAL.toSeconds(), baseSeconds);

        // The jitter range is at least 1 second, so even tiny bases still get some spread.
        var jitterRange = Math.max(1, Math.round(seconds * JITTER_FRACTION));
        var delta = ThreadLocalRandom.current().nextLong(-jitterRange, jitterRange + 1);

        // The floor is applied again after jitter, because a negative delta could otherwise drop
        // the delay below five minutes.
        var adjusted = Math.max(MIN_TICK_INTERVAL.toSeconds(), seconds + delta);
        return Duration.ofSeconds(adjusted);
    }

    private long computeUptimeSeconds() {
        var runtime = ManagementFactory.getRuntimeMXBean();
        var uptimeMillis = runtime.getUptime();
        // Integer division truncates, for example 90500 ms becomes 90 s. -1 marks a negative
        // uptime, and buildTelemetryPayload then leaves the field out.
        return uptimeMillis >= 0 ? uptimeMillis / 1000 : -1;
    }

    private String sha256Hex(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256", "BCFIPS");
            var hash = digest.digest(bytes);
            var builder = new StringBuilder(hash.length * 2);
            for (var b : hash) {
                // Each byte is written as two lowercase hex digits, giving 64 characters for a
                // SHA-256 hash.
                builder.append(String.format(Locale.US, "%02x", b));
            }
            return builder.toString();
        } catch (Exception e) {
            // Wrapped as unchecked so that a missing provider or algorithm surfaces in
            // maybeSendTelemetry as an ordinary failed send.
            throw new IllegalStateException("Failed to compute telemetry payload hash", e);
        }
    }

    private String hmacBase64(ByteString secret, String canonical) {
        try {
            // HMAC-SHA256 from the BouncyCastle FIPS provider
            Mac mac = Mac.getInstance("HmacSHA256", "BCFIPS");
            mac.init(new SecretKeySpec(secret.toByteArray(), "HmacSHA256"));
            byte[] signature = mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to sign telemetry payload", e);
        }
    }

    private byte[] serializePayload(TelemetryPayload payload) {
        try {
            // The tree is serialized once and these same bytes are both hashed and posted, so the
            // signature matches the body exactly.
            return objectMapper.writeValueAsBytes(payload.root());
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException("Failed to serialize telemetry payload", e);
        }
    }

    private void logPlanTransition(
            @Nullable TelemetryPlan previous,
            @Nullable TelemetryPlan next) {
        // Checks run in order: no plan, a new plan, a different license, an enabled-flag change,
        // and finally an interval change. Other changes, such as only a secret or payload, are not
        // logged.
        if (next == null) {
            Logger.info("Telemetry disabled: no active license");
            return;
        }
        if (previous == null) {
            logPlanActivation(next);
            return;
        }
        if (!Objects.equals(previous.licenseId(), next.licenseId())) {
            Logger.info(
                    "Telemetry switching from license {} to {}",
                    previous.licenseId(),
                    next.licenseId());
            logPlanActivation(next);
        } else if (previous.telemetryEnabled() != next.telemetryEnabled()) {
            logPlanActivation(next);
        } else if (!previous.sendInterval().equals(next.sendInterval())) {
            Logger.info(
                    "Telemetry interval updated for license {}: {} -> {}",
                    next.licenseId(),
                    previous.sendInterval(),
                    next.sendInterval());
        }
    }

    private void logPlanActivation(TelemetryPlan plan) {
        if (plan.telemetryEnabled()) {
            Logger.info(
                    "Telemetry enabled for license {} (required={}, interval={}, hmacKeyId={})",
                    plan.licenseId(),
                    plan.telemetryRequired(),
                    plan.sendInterval(),
                    plan.hmacKeyId());
        } else if (plan.telemetryRequired()) {
            // A warning rather than info, because the license requires telemetry but has no usable
            // secret or config.
            Logger.warn(
                    "Telemetry required but inactive for license {}: {}",
                    plan.licenseId(),
                    plan.disabledReason() == null ? "unspecified reason" : plan.disabledReason());
        } else {
            Logger.info(
                    "Telemetry inactive for license {}: {}",
                    plan.licenseId(),
                    plan.disabledReason() == null ? "unspecified reason" : plan.disabledReason());
        }
    }

    private Optional<TelemetryPlan> derivePlan(License license) {
        if (!license.hasPayload()) {
            return Optional.empty();
        }

        LicensePayload payload = license.getPayload();
        var licenseId = payload.getLicenseId();
        var required = payload.getTelemetryRequired();

        // The license's report interval wins; otherwise a default based on whether telemetry is required
        Duration interval =
                payload.getReportIntervalDays() > 0
                        ? Duration.ofDays(payload.getReportIntervalDays())
                        : required
                        ? DEFAULT_REQUIRED_INTERVAL
                        : DEFAULT_OPTIONAL_INTERVAL;

        // Setup default state
        var secret = ByteString.EMPTY;
        // Zero and an empty secret are defaults for licenses with no telemetry config. Such a plan
        // is disabled, so these values are never used for signing.
        var hmacKeyId = 0;
        var enabled = false;
        var reason = required ? "telemetry configuration missing" : "telemetry is optional";

        if (payload.hasTelemetryConfig()) {
            secret = payload.getTelemetryConfig().getTelemetrySecret();
            hmacKeyId = payload.getTelemetryConfig().getHmacKeyId();
            // Telemetry is enabled only when a config exists and its secret is non-empty;
            // otherwise the reason explains why it is off.
            if (secret.isEmpty()) {
                reason = "telemetry secret not provided";
            } else {
                enabled = true;
                reason = null;
            }
        }

        // Tick at least daily for expiry checks, but never more often than MIN_TICK_INTERVAL
        var tickInterval = enabled ? min(interval, EXPIRY_LOG_INTERVAL) : EXPIRY_LOG_INTERVAL;
        tickInterval = max(tickInterval, MIN_TICK_INTERVAL);

        return Optional.of(
                new TelemetryPlan(
                        licenseId,
                        payload,
                        enabled,
                        required,
                        interval,
                        tickInterval,
                        secret,
                        hmacKeyId,
                        reason));
    }

    private Duration min(Duration a, Duration b) {
        return a.compareTo(b) <= 0 ? a : b;
    }

    private Duration max(Duration a, Duration b) {
        return a.compareTo(b) >= 0 ? a : b;
    }

    private void cancelScheduled() {
        schedulingLock.lock();
        try {
            cancelScheduledLocked();
        } finally {
            schedulingLock.unlock();
        }
    }

    // Caller must hold schedulingLock
    private void cancelScheduledLocked() {
        if (scheduledFuture != null) {
            // cancel(false) lets a tick that is already running finish; that tick's running check
            // then prevents it from scheduling again after stop.
            scheduledFuture.cancel(false);
            scheduledFuture = null;
        }
    }

    private String quoteIdentifier(String identifier) {
        // Embedded double quotes are doubled, per SQL identifier quoting, though validated names
        // cannot contain any.
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private @Nullable String truncate(@Nullable String input, int max) {
        if (input == null || input.length() <= max) {
            return input;
        }
        // The ellipsis character marks the cut, so a rejected response body of 600 characters is
        // logged as its first 512 plus the marker.
        return input.substring(0, max) + "\u2026";
    }

    // Info needed to make telemetry decisions at a given moment
    private record TelemetryPlan(
            String licenseId,
            LicensePayload payload,
            boolean telemetryEnabled,
            boolean telemetryRequired,
            Duration sendInterval,
            Duration tickInterval,
            ByteString secret,
            int hmacKeyId,
            @Nullable String disabledReason) {}

    private record TelemetryPayload(ObjectNode root) {}

    private record StorageEntry(String name, long value) {}

    private record StorageSnapshot(long totalBytes, List<StorageEntry> entries) {

        static StorageSnapshot empty() {
            return new StorageSnapshot(0L, List.of());
        }
    }

    private record QualifiedTable(String schema, String table) {

        /**
         * Unquoted "schema.table" text for the ::regclass cast; both parts are already lowercase
         * and pattern-checked.
         */
        String regclass() {
            return schema + '.' + table;
        }

        /**
         * Same text as regclass; used in the breakdown names, for example "table:lanvivio.users".
         */
        String displayName() {
            return schema + '.' + table;
        }
    }
}
