/*
 * Keeps a PostgreSQL-backed background job queue and hands out time-limited leases on its rows.
 * enqueueJob and enqueueJobs insert bg_job rows together with their resource references. dequeue
 * picks one runnable row, marks it running under a fresh lock_token and opens an attempt row. The
 * worker then passes that lock_token to extendLease, markSucceeded, failAttempt, releaseJob or
 * cancelJob, and each of these changes the job only while locked_by and lock_token still match.
 * When a job ends as failed, the memory rows it references are marked failed in the same
 * transaction; reclaimExpiredLeases recovers leases whose holder stopped renewing, and purgeJobs
 * deletes old finished jobs.
 */
package com.lanvivio.bgjob;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;

import io.micrometer.core.instrument.MeterRegistry;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.jspecify.annotations.Nullable;
import org.postgresql.util.PGobject;
import org.tinylog.Logger;

/**
 * Repository for the persistent background job queue backed by {@code lanvivio.bg_job}.
 *
 * <p>Implements leasing semantics (CAS via lock_token) and lease renewal/reclamation.
 *
 * <p><strong>Progress Tracking:</strong> Jobs can report progress using a flexible typed model:
 * <ul>
 *   <li>{@link #updateAttemptProgress} - Mid-flight progress with current/total values and ProgressMetric</li>
 *   <li>{@link #failAttempt} - Error recording (separate from progress)</li>
 *   <li>{@link #markSucceeded} - Terminal success state</li>
 * </ul>
 * Progress is persisted in the CURRENT attempt row, enabling operators to see live progress.
 * See {@link ProgressMetric} for available units (ITEMS, BYTES, PERCENT, CUSTOM).
 */
public class Jobs {

  /**
   * Inclusive bounds that JobInsertRequest enforces. dequeue orders by priority DESC, so a job at
   * 1000 is picked before one at 0 whenever both are runnable.
   */
  public static final int MAX_PRIORITY = 1000;
  public static final int MIN_PRIORITY = -1000;

  /**
   * Unit for an attempt's progress numbers. It is stored in progress_unit as the enum name, except
   * CUSTOM, which stores its label instead.
   */
  public enum ProgressUnit {
    ITEMS,
    BYTES,
    PERCENT,
    CUSTOM
  }

  /**
   * Exactly one of two shapes is accepted: CUSTOM with a non-blank label, or any other unit with a
   * null or blank label. For example, (ITEMS, "files") throws, (ITEMS, "  ") passes, and (CUSTOM,
   * null) throws.
   */
  public record ProgressMetric(ProgressUnit unit, @Nullable String label) {
    public ProgressMetric {
      Objects.requireNonNull(unit, "unit");
      if (unit == ProgressUnit.CUSTOM) {
        if (label == null || label.isBlank()) {
          throw new IllegalArgumentException("CUSTOM unit requires label");
        }
      } else if (label != null && !label.isBlank()) {
        throw new IllegalArgumentException("Label only allowed for CUSTOM unit");
      }
    }

    /**
     * CUSTOM writes the label itself and every other unit writes its enum name. So (CUSTOM,
     * "epochs") is stored as "epochs" and (BYTES, null) as "BYTES", and the stored column does not
     * say which case applied.
     */
    public String toDatabaseValue() {
      return unit == ProgressUnit.CUSTOM ? Objects.requireNonNull(label, "label") : unit.name();
    }

    /**
     * Reverses toDatabaseValue without a separate type column. A null value defaults to ITEMS. An
     * exact, case-sensitive enum name maps to that unit. Anything else becomes CUSTOM with the
     * value as its label, so a stored "bytes" reads back as CUSTOM "bytes", and a custom label
     * spelled "BYTES" reads back as plain BYTES. A stored "CUSTOM" parses, but the null-label
     * constructor then throws inside the try, so the catch returns (CUSTOM, "CUSTOM"). A blank
     * value throws from the catch branch, which is outside the try.
     */
    public static ProgressMetric fromDatabaseValue(@Nullable String value) {
      if (value == null) {
        return new ProgressMetric(ProgressUnit.ITEMS, null);
      }
      try {
        ProgressUnit parsed = ProgressUnit.valueOf(value);
        return new ProgressMetric(parsed, null);
      } catch (IllegalArgumentException e) {
        // Custom unit
        return new ProgressMetric(ProgressUnit.CUSTOM, value);
      }
    }
  }

  /**
   * A connection is borrowed for each call and closed by try-with-resources. No connection is held
   * between calls.
   */
  private final DataSource dataSource;
  /**
   * Besides the two timers, error, conflict and purge counters are looked up by name on this
   * registry at the moment they are incremented.
   */
  private final MeterRegistry meterRegistry;
  /**
   * Read only by toTimestampOrNow to default a missing run_at. Every other timestamp comes from
   * the database's now(), so the two clocks can differ.
   */
  private final Clock clock;
  /**
   * Times each dequeue call, including the attempt insert done inside it.
   */
  private final io.micrometer.core.instrument.Timer dequeueTimer;
  /**
   * Shared by every mutating method. insertAttempt also records into it directly, so a dequeue
   * adds one sample here as well as one to dequeueTimer.
   */
  private final io.micrometer.core.instrument.Timer writeTimer;

  /**
   * Uses the UTC system clock, which only affects run_at defaults in the enqueue methods.
   */
  public Jobs(DataSource dataSource, MeterRegistry meterRegistry) {
    this(dataSource, meterRegistry, Clock.systemUTC());
  }

  public Jobs(DataSource dataSource, MeterRegistry meterRegistry, Clock clock) {
    this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
    this.meterRegistry = Objects.requireNonNull(meterRegistry, "meterRegistry");
    this.clock = Objects.requireNonNull(clock, "clock");
    // Micrometer returns the already registered timer for a repeated name with no tags, so several
    // instances on one registry feed the same two timers.
    this.dequeueTimer = io.micrometer.core.instrument.Timer.builder("lanvivio.bgjob.dequeue")
        .description("Time spent selecting runnable background jobs")
        .register(meterRegistry);
    this.writeTimer = io.micrometer.core.instrument.Timer.builder("lanvivio.bgjob.write")
        .description("Time spent mutating background job state")
        .register(meterRegistry);
  }

  /**
   * Links a job to an external resource and is written to bg_job_reference. resourceType is
   * trimmed, so " memory " and "memory" are equal records; this matters both for deduplication in
   * JobInsertRequest and for the exact-match lookup in updateMemoriesForFailedJob.
   */
  public record JobReference(String resourceType, UUID resourceUuid) {
    public JobReference {
      Objects.requireNonNull(resourceType, "resourceType");
      resourceType = resourceType.trim();
      if (resourceType.isEmpty()) {
        throw new IllegalArgumentException("resourceType must be non-blank");
      }
      Objects.requireNonNull(resourceUuid, "resourceUuid");
    }
  }

  /**
   * UNKNOWN is what mapJobStatus returns for a null or unrecognized database value.
   * toDatabaseStatusLiteral refuses it, so it is never written or used as a filter.
   */
  public enum JobStatus {
    PENDING,
    RUNNING,
    SUCCEEDED,
    FAILED,
    CANCELED,
    UNKNOWN
  }

  /**
   * References with exactly this resource_type are the ones updateMemoriesForFailedJob marks
   * failed when their job reaches status failed.
   */
  private static final String MEMORY_RESOURCE_TYPE = "memory";
  /**
   * Computed once at class load and written to memory.processing_status for each affected memory.
   */
  private static final String MEMORY_STATUS_FAILED =
      com.lanvivio.db.Memory.ProcessingStatus.FAILED.toDbValue();

  /**
   * Per-resource view of its most recent job, built only by fetchProcessingHistoryForResources.
   * The status is already mapped to the enum, unlike the raw string in BgJobRecord.
   */
  public record JobSummary(
      long jobId,
      String jobType,
      JobStatus status,
      int attempts,
      int maxAttempts,
      Instant runAt,
      @Nullable Instant leaseUntil,
      @Nullable String lockedBy,
      @Nullable String lastError,
      Instant updatedAt) {}

  /**
   * On a dry run jobsPurged is the number of candidates found; otherwise it is the row count
   * returned by the delete.
   */
  public record PurgeResult(long jobsPurged, long attemptsPurged, long referencesPurged) {}

  /**
   * One attempt row as returned in processing history. ok stays null until failAttempt or
   * markSucceeded finishes the attempt. progressMetric is never null because fromDatabaseValue
   * falls back to ITEMS.
   */
  public record JobAttemptInfo(
      long attemptId,
      long jobId,
      Instant startedAt,
      @Nullable Instant finishedAt,
      @Nullable Boolean ok,
      String workerId,
      @Nullable String statusMessage,
      long progressCurrent,
      @Nullable Long progressTotal,
      ProgressMetric progressMetric,
      @Nullable Instant progressUpdatedAt,
      @Nullable String errorMessage,
      @Nullable String errorStacktrace) {}

  /**
   * attempts holds only the attempts of latestJob, newest started first. latestJob is always set
   * when the record comes from fetchProcessingHistoryForResources.
   */
  public record JobProcessingHistory(@Nullable JobSummary latestJob, List<JobAttemptInfo> attempts) {}

  /**
   * What dequeue hands to a worker. lockedBy (trimmed) and lockToken must be presented unchanged
   * to every later call on this job. attempts already counts the current run because dequeue
   * increments it. leaseDuration repeats the requested period rather than being read from
   * lease_until.
   */
  public record BgJobLease(
      long id,
      String jobType,
      String payloadJson,
      java.util.UUID lockToken,
      String lockedBy,
      Duration leaseDuration,
      int attempts,
      int maxAttempts,
      int priority,
      Instant runAt,
      @Nullable Instant expiresAt) {}

  /**
   * Attempt row opened by dequeue. Its id is the attemptId expected by updateAttemptProgress,
   * failAttempt and markSucceeded.
   */
  public record BgJobAttempt(long id, long jobId, String workerId, Instant startedAt) {}

  public record BgJobExecution(BgJobLease lease, BgJobAttempt attempt) {}

  /**
   * Raw job row for getJob and listJobsForResource. status is the database string unmapped, and
   * payloadJson is the jsonb text as the driver returns it.
   */
  public record BgJobRecord(
      long id,
      String jobType,
      String payloadJson,
      String status,
      int priority,
      int attempts,
      int maxAttempts,
      Instant runAt,
      @Nullable Instant expiresAt,
      @Nullable Instant leaseUntil,
      @Nullable Instant heartbeatAt,
      boolean permaFail,
      @Nullable String lockedBy,
      @Nullable String lastError) {}

  /**
   * Attempt row for listAttempts. It carries the same columns as JobAttemptInfo except
   * progress_updated_at, which mapAttemptRecord does not read.
   */
  public record BgJobAttemptRecord(
      long id,
      long jobId,
      String workerId,
      @Nullable String statusMessage,
      long progressCurrent,
      @Nullable Long progressTotal,
      ProgressMetric progressMetric,
      @Nullable Boolean ok,
      Instant startedAt,
      @Nullable Instant finishedAt,
      @Nullable String errorMessage,
      @Nullable String errorStacktrace) {}

  /**
   * Validated input for one insert. runAt may equal expiresAt, because only a strictly later runAt
   * is rejected. A null runAt is filled in at insert time by the enqueue methods, not here.
   */
  public record JobInsertRequest(
      String jobType,
      String payloadJson,
      @Nullable Instant runAt,
      @Nullable Instant expiresAt,
      int priority,
      int maxAttempts,
      List<JobReference> references) {
    public JobInsertRequest {
      Objects.requireNonNull(jobType, "jobType");
      jobType = jobType.trim();
      Objects.requireNonNull(payloadJson, "payloadJson");
      if (jobType.isBlank()) {
        throw new IllegalArgumentException("jobType must be non-blank");
      }
      if (maxAttempts <= 0) {
        throw new IllegalArgumentException("maxAttempts must be positive");
      }
      if (priority < MIN_PRIORITY || priority > MAX_PRIORITY) {
        throw new IllegalArgumentException("priority out of range");
      }
      if (runAt != null && expiresAt != null && runAt.isAfter(expiresAt)) {
        throw new IllegalArgumentException("runAt must be before expiresAt");
      }
      // A null list becomes empty. Duplicates are dropped in first-seen order, so [A, B, A] is
      // stored as [A, B] and the reference insert never sees the same reference twice from one
      // request. A null element throws instead.
      if (references == null) {
        references = List.of();
      } else {
        LinkedHashSet<JobReference> unique = new LinkedHashSet<>();
        for (JobReference reference : references) {
          if (reference == null) {
            throw new IllegalArgumentException("references cannot contain null values");
          }
          unique.add(reference);
        }
        references = List.copyOf(unique);
      }
    }
  }

  /**
   * Inserts the job row and then its references on one connection. Both commit together or neither
   * is kept, and the new id is returned only after the commit.
   */
  public StatusOr<Long> enqueueJob(JobInsertRequest request) {
    Objects.requireNonNull(request, "request");
    return writeTimer.record(
        () -> {
          try (Connection connection = dataSource.getConnection()) {
            // Manual commit keeps the job row and its reference rows in one transaction. The
            // finally block restores auto-commit before the connection is closed back to its
            // source.
            connection.setAutoCommit(false);
            try (PreparedStatement stmt =
                connection.prepareStatement(
                    """
                    INSERT INTO lanvivio.bg_job (
                        job_type,
                        payload,
                        priority,
                        run_at,
                        expires_at,
                        max_attempts
                    )
                    VALUES (?, ?::jsonb, ?, ?, ?, ?)
                    RETURNING id
                    """)) {
              // The record constructor already trimmed jobType, so this second trim changes
              // nothing for requests built through it.
              stmt.setString(1, request.jobType().trim());
              // The payload string is sent as a jsonb-typed object and cast again in SQL, so
              // malformed JSON fails in the database as an SQLException and rolls the transaction
              // back.
              stmt.setObject(2, toJsonObject(request.payloadJson()));
              stmt.setInt(3, request.priority());
              // A missing runAt becomes the instance clock's current time, which makes the job
              // runnable as soon as the database's now() reaches it.
              stmt.setObject(4, toTimestampOrNow(request.runAt()));
              if (request.expiresAt() != null) {
                stmt.setObject(5, toTimestamp(request.expiresAt()));
              } else {
                // A NULL expires_at passes dequeue's "expires_at IS NULL OR expires_at > now()"
                // filter forever.
                stmt.setNull(5, java.sql.Types.TIMESTAMP_WITH_TIMEZONE);
              }
              stmt.setInt(6, request.maxAttempts());

              try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                  long jobId = rs.getLong("id");
                  // References are written only after the id is known, inside the same open
                  // transaction.
                  insertJobReferences(connection, jobId, request.references());
                  connection.commit();
                  return StatusOr.ofValue(jobId);
                } else {
                  // Should not happen with RETURNING, but handle gracefully
                  connection.rollback();
                  return StatusOr.ofStatus(
                      Status.internal("Failed to enqueue job (no ID returned)"));
                }
              }
            } catch (SQLException e) {
              // If the rollback itself fails, that failure is only logged; the original exception
              // is rethrown so the outer catch turns it into an internal status.
              try {
                connection.rollback();
              } catch (SQLException rollbackError) {
                Logger.error(rollbackError, "Failed to rollback job enqueue transaction");
              }
              throw e;
            } finally {
              connection.setAutoCommit(true);
            }
          } catch (SQLException e) {
            // Also reached when getConnection fails, before any transaction exists, so each
            // enqueue failure increments the error counter once.
            Logger.error(e, "Failed to enqueue background job");
            meterRegistry.counter("lanvivio.bgjob.enqueue.errors").increment();
            return StatusOr.ofStatus(Status.internal("Failed to enqueue job", e));
          }
        });
  }

  /**
   * All-or-nothing batch: every request is inserted in one transaction and the returned ids follow
   * request order, ids.get(i) belonging to requests.get(i). An empty list returns at once without
   * a connection or a timer sample. A null element throws NullPointerException before any database
   * work.
   */
  public StatusOr<List<Long>> enqueueJobs(List<JobInsertRequest> requests) {
    Objects.requireNonNull(requests, "requests");
    if (requests.isEmpty()) {
      return StatusOr.ofValue(List.of());
    }
    requests.forEach(Objects::requireNonNull);

    return writeTimer.record(
        () -> {
          try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            // One prepared statement is reused for every request, and all six parameters are
            // overwritten on each pass.
            try (PreparedStatement stmt =
                connection.prepareStatement(
                    """
                    INSERT INTO lanvivio.bg_job (
                        job_type,
                        payload,
                        priority,
                        run_at,
                        expires_at,
                        max_attempts
                    )
                    VALUES (?, ?::jsonb, ?, ?, ?, ?)
                    RETURNING id
                    """)) {
              List<Long> ids = new ArrayList<>(requests.size());
              for (JobInsertRequest request : requests) {
                stmt.setString(1, request.jobType().trim());
                stmt.setObject(2, toJsonObject(request.payloadJson()));
                stmt.setInt(3, request.priority());
                stmt.setObject(4, toTimestampOrNow(request.runAt()));
                if (request.expiresAt() != null) {
                  stmt.setObject(5, toTimestamp(request.expiresAt()));
                } else {
                  stmt.setNull(5, java.sql.Types.TIMESTAMP_WITH_TIMEZONE);
                }
                stmt.setInt(6, request.maxAttempts());

                try (ResultSet rs = stmt.executeQuery()) {
                  // If any insert returns no id, the whole batch is rolled back, including jobs
                  // already inserted earlier in this call.
                  if (!rs.next()) {
                    connection.rollback();
                    return StatusOr.ofStatus(
                        Status.internal("Failed to enqueue job (no ID returned)"));
                  }
                  long jobId = rs.getLong("id");
                  insertJobReferences(connection, jobId, request.references());
                  ids.add(jobId);
                }
              }

              // The single commit means a failure on, say, the third of five requests leaves none
              // of the five stored.
              connection.commit();
              return StatusOr.ofValue(ids);
            } catch (SQLException e) {
              connection.rollback();
              throw e;
            } finally {
              connection.setAutoCommit(true);
            }
          } catch (SQLException e) {
            Logger.error(e, "Failed to enqueue background job batch");
            meterRegistry.counter("lanvivio.bgjob.enqueue.errors").increment();
            return StatusOr.ofStatus(Status.internal("Failed to enqueue jobs", e));
          }
        });
  }

  /**
   * Claims at most one runnable job for workerId. Returns an empty Optional when nothing is
   * runnable and an invalidArgument status for a blank worker or a non-positive lease. The lease
   * period is sent as whole milliseconds: 30 seconds becomes 30000 and lease_until = now() + 30000
   * ms, while a positive duration under 1 ms truncates to 0 and yields lease_until = now().
   */
  public StatusOr<Optional<BgJobExecution>> dequeue(
      @Nullable String workerId, @Nullable Duration leasePeriod) {
    if (workerId == null || workerId.isBlank()) {
      return StatusOr.ofStatus(Status.invalidArgument("workerId must be provided"));
    }
    if (leasePeriod == null || leasePeriod.isNegative() || leasePeriod.isZero()) {
      return StatusOr.ofStatus(Status.invalidArgument("leasePeriod must be positive"));
    }

    return dequeueTimer.record(
        () -> {
          try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            // Runnable means pending, not permanently failed, due, unexpired and below
            // max_attempts. The order is highest priority, then oldest run_at, then lowest id: two
            // priority-5 jobs due at 09:00 and 10:00 yield the 09:00 one. SKIP LOCKED makes a
            // concurrent dequeue pass over a row already locked by another transaction instead of
            // waiting, so two workers never claim the same row. attempts is incremented here, at
            // lease time, which is why failAttempt compares attempts with max_attempts without
            // adding one.
            try (PreparedStatement stmt =
                connection.prepareStatement(
                    """
                    WITH picked AS (
                        SELECT id
                          FROM lanvivio.bg_job
                         WHERE status = 'pending'
                           AND perma_fail = FALSE
                           AND run_at <= now()
                           AND (expires_at IS NULL OR expires_at > now())
                           AND attempts < max_attempts
                         ORDER BY priority DESC, run_at ASC, id ASC
                         FOR UPDATE SKIP LOCKED
                         LIMIT 1
                    )
                    UPDATE lanvivio.bg_job j
                       SET status       = 'running',
                           locked_by    = ?,
                           locked_at    = now(),
                           lock_token   = gen_random_uuid(),
                           attempts     = j.attempts + 1,
                           heartbeat_at = now(),
                           lease_until  = now() + (? * INTERVAL '1 millisecond'),
                           updated_at   = now()
                      FROM picked
                     WHERE j.id = picked.id
                 RETURNING j.id,
                           j.job_type,
                           j.payload,
                           j.lock_token,
                           j.attempts,
                           j.max_attempts,
                           j.priority,
                           j.run_at,
                           j.expires_at
                    """)) {
              stmt.setString(1, workerId.trim());
              stmt.setLong(2, leasePeriod.toMillis());

              try (ResultSet rs = stmt.executeQuery()) {
                // Rolling back simply ends the transaction that selected nothing. An empty queue
                // is a normal result, not an error.
                if (!rs.next()) {
                  connection.rollback();
                  return StatusOr.ofValue(Optional.empty());
                }

                // The lease carries the trimmed worker id, the same value stored in locked_by, so
                // later matches against locked_by succeed when callers pass lease.lockedBy().
                BgJobLease lease = mapLease(rs, workerId.trim(), leasePeriod);
                // The attempt row is inserted before the commit. If that insert fails, the running
                // status and the new token are rolled back together with it.
                BgJobAttempt attempt = insertAttempt(connection, lease.id(), workerId.trim());
                connection.commit();
                return StatusOr.ofValue(Optional.of(new BgJobExecution(lease, attempt)));
              }
            } catch (SQLException e) {
              connection.rollback();
              throw e;
            } finally {
              connection.setAutoCommit(true);
            }
          } catch (SQLException e) {
            Logger.error(e, "Failed to dequeue background job");
            meterRegistry.counter("lanvivio.bgjob.dequeue.errors").increment();
            return StatusOr.ofStatus(Status.internal("Failed to dequeue job", e));
          }
        });
  }

  /**
   * Renews a lease only while the job is running and both locked_by and lock_token still match.
   * GREATEST adds extendBy to the later of the current lease end and now: with lease_until
   * 10:00:30, now 10:00:10 and extendBy 20 s the result is 10:00:50, while an already lapsed
   * 10:00:00 becomes 10:00:30. It is a single statement, so it runs in auto-commit.
   */
  public Status extendLease(long jobId, @Nullable String workerId, java.util.@Nullable UUID lockToken,
      @Nullable Duration extendBy) {
    if (workerId == null || workerId.isBlank()) {
      return Status.invalidArgument("workerId must be provided");
    }
    if (lockToken == null) {
      return Status.invalidArgument("lockToken must be provided");
    }
    if (extendBy == null || extendBy.isNegative() || extendBy.isZero()) {
      return Status.invalidArgument("extendBy must be positive");
    }

    return writeTimer.record(
        () -> {
          try (Connection connection = dataSource.getConnection();
              PreparedStatement stmt =
                  connection.prepareStatement(
                      """
                      UPDATE lanvivio.bg_job
                         SET heartbeat_at = now(),
                             lease_until  = GREATEST(lease_until, now())
                                             + (? * INTERVAL '1 millisecond'),
                             updated_at   = now()
                       WHERE id = ?
                         AND status = 'running'
                         AND locked_by = ?
                         AND lock_token = ?
                      """)) {
            stmt.setLong(1, extendBy.toMillis());
            stmt.setLong(2, jobId);
            stmt.setString(3, workerId.trim());
            stmt.setObject(4, lockToken);

            int updated = stmt.executeUpdate();
            // Zero rows covers a missing job, a job that is no longer running, a different worker
            // and a replaced or cleared token alike; all of them map to failedPrecondition.
            if (updated == 0) {
              meterRegistry.counter("lanvivio.bgjob.extend_lease.cas_conflict").increment();
              return Status.failedPrecondition("Job lease no longer owned");
            }
            return Status.ok();
          } catch (SQLException e) {
            Logger.error(e, "Failed to extend lease for job {}", jobId);
            meterRegistry.counter("lanvivio.bgjob.extend_lease.errors").increment();
            return Status.internal("Failed to extend job lease", e);
          }
        });
  }

  /**
   * Update progress for a background job attempt with typed metric tracking.
   *
   * <p><strong>Usage Example:</strong>
   * <pre>{@code
   * // Process 5000 items of 10000 total
   * jobs.updateAttemptProgress(
   *     attemptId,
   *     "Embedding vectors",
   *     5000,
   *     10000L,
   *     new ProgressMetric(ProgressUnit.ITEMS, null));
   *
   * // Upload 2.5GB of 6GB total with byte formatting
   * jobs.updateAttemptProgress(
   *     attemptId,
   *     "Uploading to S3",
   *     2_684_354_560L,  // 2.5GB in bytes
   *     6_442_450_944L,  // 6GB in bytes
   *     new ProgressMetric(ProgressUnit.BYTES, null));
   *
   * // Custom domain-specific unit
   * jobs.updateAttemptProgress(
   *     attemptId,
   *     "Training model",
   *     7,
   *     100L,
   *     new ProgressMetric(ProgressUnit.CUSTOM, "epochs"));
   *
   * // Indeterminate progress (no total)
   * jobs.updateAttemptProgress(
   *     attemptId,
   *     "Processing...",
   *     42,
   *     null,
   *     new ProgressMetric(ProgressUnit.ITEMS, null));
   * }</pre>
   *
   * <p><strong>Important:</strong> For errors, use {@link #failAttempt} - this method is ONLY for
   * tracking progress during execution.
   *
   * @param attemptId the attempt ID
   * @param statusMessage optional current operation description
   * @param progressCurrent current progress value (must be >= 0)
   * @param progressTotal total progress value (null for unknown/unbounded)
   * @param progressMetric typed metric with unit (ITEMS, BYTES, PERCENT, or CUSTOM)
   * @return Status indicating success or failure
   */
  public Status updateAttemptProgress(
      long attemptId,
      @Nullable String statusMessage,
      long progressCurrent,
      @Nullable Long progressTotal,
      @Nullable ProgressMetric progressMetric) {
    if (progressCurrent < 0) {
      return Status.invalidArgument("progressCurrent must be >= 0");
    }
    if (progressTotal != null && progressTotal < 0) {
      return Status.invalidArgument("progressTotal must be >= 0");
    }
    // With a known total the rule is 0 <= current <= total: current 11 with total 10 is rejected,
    // and total 0 allows only current 0. With a null total any non-negative current is accepted.
    if (progressTotal != null && progressCurrent > progressTotal) {
      return Status.invalidArgument("progressCurrent cannot exceed progressTotal");
    }
    if (progressMetric == null) {
      return Status.invalidArgument("progressMetric must be provided");
    }

    return writeTimer.record(
        () -> {
          try (Connection connection = dataSource.getConnection();
              PreparedStatement stmt =
                  connection.prepareStatement(
                      """
                      UPDATE lanvivio.bg_job_attempt
                         SET status_message = ?,
                             progress_current = ?,
                             progress_total = ?,
                             progress_unit = ?,
                             progress_updated_at = now()
                       WHERE id = ?
                      """)) {
            // The update is keyed only by attempt id and does not consult the job's lease. A null
            // statusMessage overwrites the previous message with NULL.
            stmt.setString(1, statusMessage);
            stmt.setLong(2, progressCurrent);
            if (progressTotal != null) {
              stmt.setLong(3, progressTotal);
            } else {
              stmt.setNull(3, java.sql.Types.BIGINT);
            }
            // CUSTOM metrics store their label in progress_unit, and fromDatabaseValue reads it
            // back using the rules described on ProgressMetric.
            stmt.setString(4, progressMetric.toDatabaseValue());
            stmt.setLong(5, attemptId);
            stmt.executeUpdate();
            return Status.ok();
          } catch (SQLException e) {
            Logger.error(e, "Failed to update progress for attempt {}", attemptId);
            meterRegistry.counter("lanvivio.bgjob.progress.errors").increment();
            return Status.internal("Failed to update progress", e);
          }
        });
  }

  /**
   * Closes an attempt as failed and moves the job on in one transaction. With permanent set,
   * retryDelay is ignored and the job becomes failed with perma_fail. Otherwise a null or negative
   * retryDelay is rejected, zero makes the job runnable at once, and the job either returns to
   * pending or fails because its attempts are used up. errorMessage is written to both the attempt
   * and the job's last_error.
   */
  public Status failAttempt(
      long jobId,
      long attemptId,
      @Nullable String workerId,
      java.util.@Nullable UUID lockToken,
      @Nullable Duration retryDelay,
      String errorMessage,
      @Nullable String errorStackTrace,
      boolean permanent) {
    if (workerId == null || workerId.isBlank()) {
      return Status.invalidArgument("workerId must be provided");
    }
    if (lockToken == null) {
      return Status.invalidArgument("lockToken must be provided");
    }
    final Duration delay;
    if (permanent) {
      delay = Duration.ZERO;
    } else {
      if (retryDelay == null || retryDelay.isNegative()) {
        return Status.invalidArgument("retryDelay must be non-negative");
      }
      delay = retryDelay;
    }

    return writeTimer.record(
        () -> {
          try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
              // The attempt row is updated first. If the job update below matches nothing, the
              // rollback undoes this update too, so the attempt stays open.
              try (PreparedStatement attemptStmt =
                  connection.prepareStatement(
                      """
                      UPDATE lanvivio.bg_job_attempt
                         SET ok = FALSE,
                             error_message = ?,
                             error_stacktrace = ?,
                             finished_at = now()
                       WHERE id = ?
                      """)) {
                attemptStmt.setString(1, errorMessage);
                attemptStmt.setString(2, errorStackTrace);
                attemptStmt.setLong(3, attemptId);
                attemptStmt.executeUpdate();
              }

              // Non-permanent path, worked through: with max_attempts 3, a job leased for the
              // second time has attempts 2, so it goes back to pending with run_at = now() +
              // delay. On its third lease attempts is 3, so it becomes failed with perma_fail TRUE
              // and keeps its old run_at. RETURNING status tells the Java code which branch the
              // database took.
              String jobSql =
                  permanent
                      ? """
                        UPDATE lanvivio.bg_job
                           SET status='failed',
                               perma_fail=TRUE,
                               last_error=?,
                               locked_by=NULL,
                               locked_at=NULL,
                               lock_token=NULL,
                               heartbeat_at=NULL,
                               lease_until=NULL,
                               updated_at=now()
                         WHERE id=? AND status='running' AND locked_by=? AND lock_token=?
                     RETURNING status
                        """
                      : """
                        UPDATE lanvivio.bg_job
                           SET status=CASE
                                          WHEN attempts >= max_attempts
                                            THEN 'failed'
                                          ELSE 'pending'
                                        END,
                               perma_fail=CASE
                                            WHEN attempts >= max_attempts
                                              THEN TRUE
                                            ELSE perma_fail
                                          END,
                               run_at=CASE
                                        WHEN attempts >= max_attempts
                                          THEN run_at
                                        ELSE now() + (? * INTERVAL '1 millisecond')
                                      END,
                               last_error=?,
                               locked_by=NULL,
                               locked_at=NULL,
                               lock_token=NULL,
                               heartbeat_at=NULL,
                               lease_until=NULL,
                               updated_at=now()
                         WHERE id=? AND status='running' AND locked_by=? AND lock_token=?
                     RETURNING status
                        """;
              String resultingStatus = null;
              try (PreparedStatement jobStmt = connection.prepareStatement(jobSql)) {
                int idx = 1;
                // Only the retry SQL has the delay placeholder first, so the running index shifts
                // every later parameter by one: the permanent statement binds four values and the
                // retry statement five.
                if (!permanent) {
                  jobStmt.setLong(idx++, delay.toMillis());
                }
                jobStmt.setString(idx++, errorMessage);
                jobStmt.setLong(idx++, jobId);
                jobStmt.setString(idx++, workerId.trim());
                jobStmt.setObject(idx, lockToken);
                try (ResultSet rs = jobStmt.executeQuery()) {
                  if (rs.next()) {
                    resultingStatus = rs.getString("status");
                  }
                }
              }
              // No returned row means the ownership check failed. The rollback discards the
              // attempt update as well, and the caller gets failedPrecondition.
              if (resultingStatus == null) {
                connection.rollback();
                meterRegistry.counter("lanvivio.bgjob.fail.cas_conflict").increment();
                return Status.failedPrecondition("Job lease no longer owned");
              }
              // Memories are marked only when the job ended failed, whether because permanent was
              // set or because its attempts were used up. This runs inside the same transaction,
              // so the job status and the memory status commit together.
              if ("failed".equalsIgnoreCase(resultingStatus)) {
                updateMemoriesForFailedJob(connection, jobId);
              }
              connection.commit();
              return Status.ok();
            } catch (SQLException e) {
              connection.rollback();
              throw e;
            } finally {
              connection.setAutoCommit(true);
            }
          } catch (SQLException e) {
            Logger.error(e, "Failed to mark job {} attempt {} as failed", jobId, attemptId);
            meterRegistry.counter("lanvivio.bgjob.fail.errors").increment();
            return Status.internal("Failed to fail job attempt", e);
          }
        });
  }

  /**
   * Closes the attempt with ok = TRUE and moves the job from running to succeeded, clearing every
   * lease column. The job update matches only while status is running and both locked_by and
   * lock_token still match; a mismatch is reported as failedPrecondition. Referenced memories are
   * not touched here.
   */
  public Status markSucceeded(
      long jobId, long attemptId, @Nullable String workerId, java.util.@Nullable UUID lockToken) {
    if (workerId == null || workerId.isBlank()) {
      return Status.invalidArgument("workerId must be provided");
    }
    if (lockToken == null) {
      return Status.invalidArgument("lockToken must be provided");
    }

    return writeTimer.record(
        () -> {
          try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
              try (PreparedStatement attemptStmt =
                  connection.prepareStatement(
                      """
                      UPDATE lanvivio.bg_job_attempt
                         SET ok = TRUE,
                             finished_at = now()
                       WHERE id = ?
                      """)) {
                attemptStmt.setLong(1, attemptId);
                attemptStmt.executeUpdate();
              }

              int updated;
              try (PreparedStatement jobStmt =
                  connection.prepareStatement(
                      """
                      UPDATE lanvivio.bg_job
                         SET status='succeeded',
                             locked_by=NULL,
                             locked_at=NULL,
                             lock_token=NULL,
                             heartbeat_at=NULL,
                             lease_until=NULL,
                             updated_at=now()
                       WHERE id=? AND status='running' AND locked_by=? AND lock_token=?
                      """)) {
                jobStmt.setLong(1, jobId);
                jobStmt.setString(2, workerId.trim());
                jobStmt.setObject(3, lockToken);
                updated = jobStmt.executeUpdate();
              }

              connection.commit();
              if (updated == 0) {
                meterRegistry.counter("lanvivio.bgjob.mark_succeeded.cas_conflict").increment();
                return Status.failedPrecondition("Job lease no longer owned");
              }
              return Status.ok();
            } catch (SQLException e) {
              connection.rollback();
              throw e;
            } finally {
              connection.setAutoCommit(true);
            }
          } catch (SQLException e) {
            Logger.error(e, "Failed to mark background job {} succeeded", jobId);
            meterRegistry.counter("lanvivio.bgjob.mark_succeeded.errors").increment();
            return Status.internal("Failed to mark job succeeded", e);
          }
        });
  }

  /**
   * Runs on the caller's connection and inside the caller's open transaction; it never commits or
   * rolls back itself. It first collects the UUIDs of this job's references whose type is exactly
   * "memory", then sets all of them to the failed processing status with one array-bound UPDATE. A
   * job with no such references returns before the second statement.
   */
  private void updateMemoriesForFailedJob(Connection connection, long jobId) throws SQLException {
    List<UUID> memoryIds = new ArrayList<>();
    try (PreparedStatement stmt =
        connection.prepareStatement(
            """
            SELECT resource_uuid
              FROM lanvivio.bg_job_reference
             WHERE job_id = ? AND resource_type = ?
            """)) {
      stmt.setLong(1, jobId);
      stmt.setString(2, MEMORY_RESOURCE_TYPE);
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          UUID resourceUuid = (UUID) rs.getObject("resource_uuid");
          if (resourceUuid != null) {
            Logger.debug("Marking memory {} as failed due to job {}", resourceUuid, jobId);
            memoryIds.add(resourceUuid);
          }
        }
      }
    }

    if (memoryIds.isEmpty()) {
      return;
    }

    Array sqlArray = null;
    try {
      // All collected ids are sent as one PostgreSQL uuid[] value, which the UPDATE then matches
      // with ANY.
      sqlArray = connection.createArrayOf("uuid", memoryIds.toArray(new UUID[0]));
      try (PreparedStatement updateStmt =
          connection.prepareStatement(
              """
              UPDATE lanvivio.memory
                 SET processing_status = ?,
                     updated_at = now()
               WHERE memory_id = ANY (?)
              """)) {
        // Bound with Types.OTHER so PostgreSQL infers the parameter's type from the
        // processing_status column instead of receiving it as varchar.
        updateStmt.setObject(1, MEMORY_STATUS_FAILED, java.sql.Types.OTHER);
        updateStmt.setArray(2, sqlArray);
        int updated = updateStmt.executeUpdate();
        // Fewer updated rows than ids only produces a warning. For example, three memory
        // references whose memory rows number two log "Updated 2 of 3", and the failure
        // transaction still commits.
        if (updated < memoryIds.size()) {
          Logger.warn(
              "Updated {} of {} memories for failed job {}",
              updated,
              memoryIds.size(),
              jobId);
        }
      }
    } finally {
      // Freeing the array is best effort: a failure there is only logged, so it never masks the
      // result of the update.
      if (sqlArray != null) {
        try {
          sqlArray.free();
        } catch (SQLException ignored) {
          Logger.warn("Failed to release SQL array while marking job {} as failed", jobId);
        }
      }
    }
  }

  /**
   * Sets the job to canceled, stores reason in last_error and clears the lease in one auto-commit
   * statement. There is no status condition, but every other transition sets lock_token to NULL
   * and NULL never equals a bound value, so only a job still holding the token from dequeue can
   * match. The open attempt row and any referenced memories are left as they are.
   */
  public Status cancelJob(long jobId, @Nullable String workerId, java.util.@Nullable UUID lockToken, String reason) {
    if (workerId == null || workerId.isBlank()) {
      return Status.invalidArgument("workerId must be provided");
    }
    if (lockToken == null) {
      return Status.invalidArgument("lockToken must be provided");
    }
    return writeTimer.record(
        () -> {
          try (Connection connection = dataSource.getConnection();
              PreparedStatement stmt =
                  connection.prepareStatement(
                      """
                      UPDATE lanvivio.bg_job
                         SET status='canceled',
                             last_error=?,
                       locked_by=NULL,
                       locked_at=NULL,
                       lock_token=NULL,
                       heartbeat_at=NULL,
                       lease_until=NULL,
                             updated_at=now()
                       WHERE id = ? AND locked_by = ? AND lock_token = ?
                      """)) {
            stmt.setString(1, reason);
            stmt.setLong(2, jobId);
            stmt.setString(3, workerId.trim());
            stmt.setObject(4, lockToken);
            int updated = stmt.executeUpdate();
            if (updated == 0) {
              meterRegistry.counter("lanvivio.bgjob.cancel.cas_conflict").increment();
              return Status.failedPrecondition("Job lease no longer owned");
            }
            return Status.ok();
          } catch (SQLException e) {
            Logger.error(e, "Failed to cancel job {}", jobId);
            meterRegistry.counter("lanvivio.bgjob.cancel.errors").increment();
            return Status.internal("Failed to cancel job", e);
          }
        });
  }

  /**
   * Gives the job back to the queue as pending without recording an error. attempts is not
   * decremented, so a released run still counts toward max_attempts. A null retryDelay means
   * run_at = now(). The open attempt row is not finished here.
   */
  public Status releaseJob(long jobId, @Nullable String workerId, java.util.@Nullable UUID lockToken,
      @Nullable Duration retryDelay) {
    if (workerId == null || workerId.isBlank()) {
      return Status.invalidArgument("workerId must be provided");
    }
    if (lockToken == null) {
      return Status.invalidArgument("lockToken must be provided");
    }
    Duration delay = (retryDelay == null) ? Duration.ZERO : retryDelay;
    return writeTimer.record(
        () -> {
          try (Connection connection = dataSource.getConnection();
              PreparedStatement stmt =
                  connection.prepareStatement(
                      """
                      UPDATE lanvivio.bg_job
                         SET status='pending',
                             run_at=now() + (? * INTERVAL '1 millisecond'),
                             locked_by=NULL,
                             locked_at=NULL,
                             lock_token=NULL,
                             heartbeat_at=NULL,
                             lease_until=NULL,
                             updated_at=now()
                       WHERE id=? AND status='running' AND locked_by=? AND lock_token=?
                      """)) {
            stmt.setLong(1, delay.toMillis());
            stmt.setLong(2, jobId);
            stmt.setString(3, workerId.trim());
            stmt.setObject(4, lockToken);
            int updated = stmt.executeUpdate();
            if (updated == 0) {
              meterRegistry.counter("lanvivio.bgjob.release.cas_conflict").increment();
              return Status.failedPrecondition("Job lease no longer owned");
            }
            return Status.ok();
          } catch (SQLException e) {
            Logger.error(e, "Failed to release job {}", jobId);
            meterRegistry.counter("lanvivio.bgjob.release.errors").increment();
            return Status.internal("Failed to release job", e);
          }
        });
  }

  /**
   * Reclaims running jobs whose lease ended more than staleThreshold ago. With lease_until
   * 10:00:00 and a 60 s threshold, the job is reclaimed only by a call made after 10:01:00.
   * staleThreshold must be positive.
   */
  public Status reclaimExpiredLeases(@Nullable Duration staleThreshold) {
    if (staleThreshold == null || staleThreshold.isNegative() || staleThreshold.isZero()) {
      return Status.invalidArgument("staleThreshold must be positive");
    }
    return writeTimer.record(
        () -> {
          // The job becomes runnable immediately and its lock_token is cleared, so the former
          // holder gets failedPrecondition on every later call. attempts is left as is, so the
          // expired run still counts toward max_attempts. A job that has used up max_attempts
          // becomes failed instead, and its referenced memories are marked failed in the same
          // transaction. The open attempt row is not finished here.
          try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement stmt =
                  connection.prepareStatement(
                      """
                      UPDATE lanvivio.bg_job
                         SET status=CASE
                                      WHEN attempts >= max_attempts
                                        THEN 'failed'
                                      ELSE 'pending'
                                    END,
                             perma_fail=CASE
                                          WHEN attempts >= max_attempts
                                            THEN TRUE
                                          ELSE perma_fail
                                        END,
                             run_at=now(),
                             locked_by=NULL,
                             locked_at=NULL,
                             lock_token=NULL,
                             heartbeat_at=NULL,
                             lease_until=NULL,
                             updated_at=now(),
                             last_error='lease expired'
                       WHERE status='running'
                         AND lease_until IS NOT NULL
                         AND lease_until < now() - (? * INTERVAL '1 millisecond')
                   RETURNING id, status
                      """)) {
              // The statement and the memory updates share one transaction. Ids of jobs that
              // became failed are gathered while reading the result set and processed only after
              // it is closed.
              stmt.setLong(1, staleThreshold.toMillis());
              int reclaimed = 0;
              List<Long> failedJobIds = new ArrayList<>();
              try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                  reclaimed++;
                  if ("failed".equalsIgnoreCase(rs.getString("status"))) {
                    failedJobIds.add(rs.getLong("id"));
                  }
                }
              }
              for (long failedJobId : failedJobIds) {
                updateMemoriesForFailedJob(connection, failedJobId);
              }
              connection.commit();
              // Incremented by the number of rows reclaimed, which may be 0 on a call that found
              // nothing.
              meterRegistry.counter("lanvivio.bgjob.reclaim.count").increment(reclaimed);
              return Status.ok();
            } catch (SQLException e) {
              connection.rollback();
              throw e;
            } finally {
              connection.setAutoCommit(true);
            }
          } catch (SQLException e) {
            Logger.error(e, "Failed to reclaim expired leases");
            meterRegistry.counter("lanvivio.bgjob.reclaim.errors").increment();
            return Status.internal("Failed to reclaim leases", e);
          }
        });
  }

  /**
   * Plain read: no timer, no transaction and no error counter. A missing id yields notFound rather
   * than an empty value.
   */
  public StatusOr<BgJobRecord> getJob(long jobId) {
    try (Connection connection = dataSource.getConnection();
        PreparedStatement stmt =
            connection.prepareStatement(
                """
                SELECT id, job_type, payload, status, priority, attempts, max_attempts,
                       run_at, expires_at, lease_until, heartbeat_at, perma_fail,
                       locked_by, last_error
                  FROM lanvivio.bg_job
                 WHERE id = ?
                """)) {
      stmt.setLong(1, jobId);
      try (ResultSet rs = stmt.executeQuery()) {
        if (!rs.next()) {
          return StatusOr.ofStatus(Status.notFound("Job not found"));
        }
        return StatusOr.ofValue(mapJobRecord(rs));
      }
    } catch (SQLException e) {
      Logger.error(e, "Failed to load job {}", jobId);
      return StatusOr.ofStatus(Status.internal("Failed to load job", e));
    }
  }

  /**
   * Attempts come back newest start first. An unknown job id yields an empty list, not notFound.
   */
  public StatusOr<List<BgJobAttemptRecord>> listAttempts(long jobId) {
    try (Connection connection = dataSource.getConnection();
        PreparedStatement stmt =
            connection.prepareStatement(
                """
                  SELECT id,
                         job_id,
                         worker_id,
                         status_message,
                         progress_current,
                         progress_total,
                         progress_unit,
                         ok,
                         started_at,
                         finished_at,
                         error_message,
                         error_stacktrace
                    FROM lanvivio.bg_job_attempt
                   WHERE job_id = ?
                ORDER BY started_at DESC
                """)) {
      stmt.setLong(1, jobId);
      try (ResultSet rs = stmt.executeQuery()) {
        List<BgJobAttemptRecord> attempts = new ArrayList<>();
        while (rs.next()) {
          attempts.add(mapAttemptRecord(rs));
        }
        return StatusOr.ofValue(attempts);
      }
    } catch (SQLException e) {
      Logger.error(e, "Failed to list attempts for job {}", jobId);
      return StatusOr.ofStatus(Status.internal("Failed to list attempts", e));
    }
  }

  /**
   * resourceType is trimmed to match the trimmed value that JobReference stored. Jobs come back
   * newest created first, and a job is listed once for each matching reference row.
   */
  public StatusOr<List<BgJobRecord>> listJobsForResource(@Nullable String resourceType, @Nullable UUID resourceUuid) {
    if (resourceType == null || resourceType.isBlank()) {
      return StatusOr.ofStatus(Status.invalidArgument("resourceType must be provided"));
    }
    if (resourceUuid == null) {
      return StatusOr.ofStatus(Status.invalidArgument("resourceUuid must be provided"));
    }

    try (Connection connection = dataSource.getConnection();
        PreparedStatement stmt =
            connection.prepareStatement(
                """
                  SELECT j.id,
                         j.job_type,
                         j.payload,
                         j.status,
                         j.priority,
                         j.attempts,
                         j.max_attempts,
                         j.run_at,
                         j.expires_at,
                         j.lease_until,
                         j.heartbeat_at,
                         j.perma_fail,
                         j.locked_by,
                         j.last_error
                    FROM lanvivio.bg_job j
                    JOIN lanvivio.bg_job_reference r ON r.job_id = j.id
                   WHERE r.resource_type = ?
                     AND r.resource_uuid = ?
                ORDER BY j.created_at DESC
                """)) {
      stmt.setString(1, resourceType.trim());
      stmt.setObject(2, resourceUuid);
      List<BgJobRecord> jobs = new ArrayList<>();
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          jobs.add(mapJobRecord(rs));
        }
      }
      return StatusOr.ofValue(jobs);
    } catch (SQLException e) {
      Logger.error(e, "Failed to list jobs for resource {} {}", resourceType, resourceUuid);
      return StatusOr.ofStatus(Status.internal("Failed to list jobs for resource", e));
    }
  }

  /**
   * Checks and copies the ids, then delegates to the connection overload on a connection of its
   * own, which it closes afterwards. A null or empty collection returns an empty map before the
   * blank-type check, so " " with no ids still succeeds. This catch logs only getConnection or
   * close failures, because the overload reports query errors as a returned status.
   */
  public StatusOr<Map<UUID, JobProcessingHistory>> fetchProcessingHistoryForResources(
      String resourceType,
      @Nullable Collection<@Nullable UUID> resourceUuids) {
    Objects.requireNonNull(resourceType, "resourceType");
    if (resourceUuids == null || resourceUuids.isEmpty()) {
      return StatusOr.ofValue(Map.of());
    }
    String normalizedType = resourceType.trim();
    if (normalizedType.isEmpty()) {
      return StatusOr.ofStatus(Status.invalidArgument("resourceType must be non-blank"));
    }
    List<UUID> ids = new ArrayList<>(resourceUuids.size());
    for (UUID uuid : resourceUuids) {
      if (uuid == null) {
        return StatusOr.ofStatus(Status.invalidArgument("resourceUuids must not contain null values"));
      }
      ids.add(uuid);
    }
    try (Connection connection = dataSource.getConnection()) {
      return fetchProcessingHistoryForResources(connection, normalizedType, ids);
    } catch (SQLException e) {
      Logger.error(e, "Failed to load processing history for resource type {} ({} ids)",
          normalizedType, ids.size());
      return StatusOr.ofStatus(Status.internal("Failed to load processing history", e));
    }
  }

  /**
   * Works on a caller-owned connection that it neither closes nor commits. It makes two queries.
   * The first picks, for each requested resource, its job with the newest updated_at, with a tie
   * going to the higher id. The second loads all attempts of those jobs. Requested resources with
   * no references are missing from the result map, and duplicate input ids collapse because ANY
   * matches each reference row once.
   */
  public StatusOr<Map<UUID, JobProcessingHistory>> fetchProcessingHistoryForResources(
      Connection connection,
      String resourceType,
      @Nullable Collection<@Nullable UUID> resourceUuids) {
    Objects.requireNonNull(connection, "connection");
    Objects.requireNonNull(resourceType, "resourceType");
    if (resourceUuids == null || resourceUuids.isEmpty()) {
      return StatusOr.ofValue(Map.of());
    }
    String normalizedType = resourceType.trim();
    if (normalizedType.isEmpty()) {
      return StatusOr.ofStatus(Status.invalidArgument("resourceType must be non-blank"));
    }
    List<java.util.UUID> ids = new ArrayList<>(resourceUuids.size());
    for (java.util.UUID uuid : resourceUuids) {
      if (uuid == null) {
        return StatusOr.ofStatus(Status.invalidArgument("resourceUuids must not contain null values"));
      }
      ids.add(uuid);
    }

    final String latestSql =
        """
        SELECT DISTINCT ON (ref.resource_uuid)
               ref.resource_uuid,
               job.id,
               job.job_type,
               job.status,
               job.attempts,
               job.max_attempts,
               job.run_at,
               job.lease_until,
               job.locked_by,
               job.last_error,
               job.updated_at
          FROM lanvivio.bg_job_reference ref
          JOIN lanvivio.bg_job job ON job.id = ref.job_id
         WHERE ref.resource_type = ?
           AND ref.resource_uuid = ANY (?)
         ORDER BY ref.resource_uuid, job.updated_at DESC, job.id DESC
        """;

    Map<UUID, JobSummary> latestByResource = new java.util.LinkedHashMap<>();
    // One job can be the latest for several requested resources. Suppose job 7 is the newest job
    // for both U1 and U2: then it maps to [U1, U2], its id enters jobIds once, and each of its
    // attempts is later added to both resources' lists.
    Map<Long, List<UUID>> jobToResources = new java.util.LinkedHashMap<>();
    List<Long> jobIds = new ArrayList<>();

    Array resourceArray = null;
    try (PreparedStatement stmt = connection.prepareStatement(latestSql)) {
      // The ids go to the database as a single uuid[] array parameter. The array is freed in the
      // finally block whether the query succeeded or not.
      resourceArray = connection.createArrayOf("uuid", ids.toArray());
      stmt.setString(1, normalizedType);
      stmt.setArray(2, resourceArray);
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          UUID resourceUuid = (UUID) rs.getObject("resource_uuid");
          long jobId = rs.getLong("id");
          JobSummary summary = new JobSummary(
              jobId,
              Objects.requireNonNull(rs.getString("job_type"), "job_type"),
              mapJobStatus(rs.getString("status")),
              rs.getInt("attempts"),
              rs.getInt("max_attempts"),
              Objects.requireNonNull(rs.getObject("run_at", OffsetDateTime.class), "run_at").toInstant(),
              toInstant(rs.getObject("lease_until", OffsetDateTime.class)),
              rs.getString("locked_by"),
              rs.getString("last_error"),
              Objects.requireNonNull(rs.getObject("updated_at", OffsetDateTime.class), "updated_at").toInstant());
          latestByResource.put(resourceUuid, summary);
          List<UUID> resources = jobToResources.get(jobId);
          if (resources == null) {
            resources = new ArrayList<>();
            jobToResources.put(jobId, resources);
            jobIds.add(jobId);
          }
          resources.add(resourceUuid);
        }
      }
    } catch (SQLException e) {
      // Query failures in this overload are returned as an internal status without logging or
      // metrics.
      return StatusOr.ofStatus(Status.internal("Failed to load job summaries", e));
    } finally {
      if (resourceArray != null) {
        try {
          resourceArray.free();
        } catch (SQLException ignored) {
          // ignore
        }
      }
    }

    // No resource had any referenced job, so the attempt query is skipped entirely.
    if (jobIds.isEmpty()) {
      return StatusOr.ofValue(Map.of());
    }

    Map<UUID, List<JobAttemptInfo>> attemptsByResource = new HashMap<>();
    Array jobIdArray = null;
    final String attemptSql =
        """
        SELECT id,
               job_id,
               worker_id,
               status_message,
               progress_current,
               progress_total,
               progress_unit,
               ok,
               started_at,
               finished_at,
               progress_updated_at,
               error_message,
               error_stacktrace
          FROM lanvivio.bg_job_attempt
         WHERE job_id = ANY (?)
         ORDER BY job_id, started_at DESC, id DESC
        """;
    try (PreparedStatement stmt = connection.prepareStatement(attemptSql)) {
      // jobIds holds each distinct latest job once, in first-seen order, sent as a bigint[] array.
      jobIdArray = connection.createArrayOf("bigint", jobIds.toArray());
      stmt.setArray(1, jobIdArray);
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          long jobId = rs.getLong("job_id");
          List<UUID> associatedResources = jobToResources.get(jobId);
          if (associatedResources == null) {
            continue;
          }
          JobAttemptInfo attempt = new JobAttemptInfo(
              rs.getLong("id"),
              jobId,
              Objects.requireNonNull(rs.getObject("started_at", OffsetDateTime.class), "started_at").toInstant(),
              toInstant(rs.getObject("finished_at", OffsetDateTime.class)),
            rs.getObject("ok", Boolean.class),
              rs.getString("worker_id"),
              rs.getString("status_message"),
              rs.getLong("progress_current"),
              (Long) rs.getObject("progress_total"),
              ProgressMetric.fromDatabaseValue(rs.getString("progress_unit")),
              toInstant(rs.getObject("progress_updated_at", OffsetDateTime.class)),
              rs.getString("error_message"),
              rs.getString("error_stacktrace"));
          // The same JobAttemptInfo instance is shared by every resource whose latest job this is.
          // Because rows are sorted by started_at DESC then id DESC within each job, each
          // resource's list stays newest first.
          for (UUID resourceUuid : associatedResources) {
            attemptsByResource
                .computeIfAbsent(resourceUuid, ignored -> new ArrayList<>())
                .add(attempt);
          }
        }
      }
    } catch (SQLException e) {
      return StatusOr.ofStatus(Status.internal("Failed to load job attempts", e));
    } finally {
      if (jobIdArray != null) {
        try {
          jobIdArray.free();
        } catch (SQLException ignored) {
          // ignore
        }
      }
    }

    // Entries follow the first query's order, which is sorted by resource_uuid. Attempt lists are
    // copied into unmodifiable lists, and a latest job with no attempts gets an empty list.
    Map<UUID, JobProcessingHistory> result = new java.util.LinkedHashMap<>();
    for (Map.Entry<UUID, JobSummary> entry : latestByResource.entrySet()) {
      List<JobAttemptInfo> attempts = attemptsByResource.containsKey(entry.getKey())
          ? List.copyOf(attemptsByResource.get(entry.getKey()))
          : List.of();
      result.put(entry.getKey(), new JobProcessingHistory(entry.getValue(), attempts));
    }
    return StatusOr.ofValue(result);
  }

  /**
   * Deletes jobs in terminal statuses whose updated_at is strictly before olderThan, oldest first,
   * with a limit of 0 meaning no cap. A null or empty statuses collection means succeeded, failed
   * and canceled. PENDING or RUNNING gives failedPrecondition, and UNKNOWN reaches the default
   * branch and gives invalidArgument. Statuses are checked before limit, so a bad status is
   * reported even when limit is also negative. With dryRun set, the same selection and counts run
   * and are then rolled back.
   */
  public StatusOr<PurgeResult> purgeJobs(
      Instant olderThan,
      @Nullable Collection<@Nullable JobStatus> statuses,
      boolean dryRun,
      int limit) {
    Objects.requireNonNull(olderThan, "olderThan");
    EnumSet<JobStatus> statusFilter;
    if (statuses == null || statuses.isEmpty()) {
      statusFilter = EnumSet.of(JobStatus.SUCCEEDED, JobStatus.FAILED, JobStatus.CANCELED);
    } else {
      // Listing the same status twice collapses in the EnumSet, so each status contributes only
      // one placeholder to the query.
      statusFilter = EnumSet.noneOf(JobStatus.class);
      for (JobStatus status : statuses) {
        if (status == null) {
          return StatusOr.ofStatus(Status.invalidArgument("statuses cannot contain null values"));
        }
        switch (status) {
          case PENDING, RUNNING -> {
            return StatusOr.ofStatus(
                Status.failedPrecondition("Cannot purge non-terminal status: " + status.name()));
          }
          case SUCCEEDED, FAILED, CANCELED -> statusFilter.add(status);
          default -> {
            return StatusOr.ofStatus(
                Status.invalidArgument("Unsupported job status: " + status.name()));
          }
        }
      }
    }
    if (limit < 0) {
      return StatusOr.ofStatus(Status.invalidArgument("limit must be non-negative"));
    }
    // Literals follow enum declaration order, not input order: {FAILED, SUCCEEDED} becomes
    // ["succeeded", "failed"].
    List<String> statusLiterals = statusFilter.stream().map(Jobs::toDatabaseStatusLiteral).toList();
    OffsetDateTime cutoff = OffsetDateTime.ofInstant(olderThan, ZoneOffset.UTC);

    return writeTimer.record(
        () -> {
          try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
              List<Long> jobIds = selectPurgeCandidates(connection, statusLiterals, cutoff, limit);
              // When nothing qualifies, the empty transaction commits and a zero result returns
              // without logging or metrics.
              if (jobIds.isEmpty()) {
                connection.commit();
                return StatusOr.ofValue(new PurgeResult(0L, 0L, 0L));
              }

              // Attempt and reference figures are counts taken before the delete, not rows deleted
              // by this method. Only lanvivio.bg_job rows are deleted below.
              Long[] idArray = jobIds.toArray(Long[]::new);
              long attemptsPurged =
                  countByJobId(
                      connection,
                      "SELECT count(*) FROM lanvivio.bg_job_attempt WHERE job_id = ANY (?)",
                      idArray);
              long referencesPurged =
                  countByJobId(
                      connection,
                      "SELECT count(*) FROM lanvivio.bg_job_reference WHERE job_id = ANY (?)",
                      idArray);

              // A dry run reports the candidate count as jobsPurged. The rollback undoes nothing,
              // since only reads have run, and no metrics are recorded.
              if (dryRun) {
                connection.rollback();
                return StatusOr.ofValue(
                    new PurgeResult(jobIds.size(), attemptsPurged, referencesPurged));
              }

              long jobsPurged = deleteJobsById(connection, idArray);
              connection.commit();
              // Incremented by the deleted job count together with the attempt and reference
              // totals counted before the delete.
              meterRegistry.counter("lanvivio.bgjob.purge.jobs").increment(jobsPurged);
              meterRegistry.counter("lanvivio.bgjob.purge.attempts").increment(attemptsPurged);
              meterRegistry.counter("lanvivio.bgjob.purge.references").increment(referencesPurged);
              Logger.info(
                  "Purged {} jobs (attempts={}, references={}, cutoff={}, statuses={}, limit={}, dryRun={})",
                  jobsPurged,
                  attemptsPurged,
                  referencesPurged,
                  cutoff,
                  statusFilter,
                  limit,
                  dryRun);
              return StatusOr.ofValue(
                  new PurgeResult(jobsPurged, attemptsPurged, referencesPurged));
            } catch (SQLException e) {
              try {
                connection.rollback();
              } catch (SQLException rollbackError) {
                Logger.error(rollbackError, "Failed to rollback background job purge");
              }
              throw e;
            } finally {
              connection.setAutoCommit(true);
            }
          } catch (SQLException e) {
            Logger.error(e, "Failed to purge background jobs");
            meterRegistry.counter("lanvivio.bgjob.purge.errors").increment();
            return StatusOr.ofStatus(Status.internal("Failed to purge background jobs", e));
          }
        });
  }

  /**
   * Builds one placeholder per status literal. With three statuses and limit 100 it produces "...
   * IN (?,?,?) AND updated_at < ? ORDER BY updated_at ASC LIMIT ?", binding the statuses at
   * positions 1 to 3, the cutoff at 4 and the limit at 5. statusLiterals is never empty here
   * because purgeJobs either uses the default set or has added at least one status. The
   * oldest-first order makes a limit remove the oldest rows.
   */
  private List<Long> selectPurgeCandidates(
      Connection connection,
      List<String> statusLiterals,
      OffsetDateTime cutoff,
      int limit) throws SQLException {
    StringBuilder sql =
        new StringBuilder(
            "SELECT id FROM lanvivio.bg_job WHERE status IN (");
    for (int i = 0; i < statusLiterals.size(); i++) {
      if (i > 0) {
        sql.append(',');
      }
      sql.append('?');
    }
    sql.append(") AND updated_at < ? ORDER BY updated_at ASC");
    if (limit > 0) {
      sql.append(" LIMIT ?");
    }
    try (PreparedStatement stmt = connection.prepareStatement(sql.toString())) {
      int index = 1;
      for (String literal : statusLiterals) {
        stmt.setString(index++, literal);
      }
      stmt.setObject(index++, cutoff);
      if (limit > 0) {
        stmt.setInt(index, limit);
      }
      List<Long> ids = new ArrayList<>();
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          ids.add(rs.getLong("id"));
        }
      }
      return ids;
    }
  }

  /**
   * The SQL must have exactly one array placeholder and return one count column. An empty id array
   * returns 0 without a query.
   */
  private long countByJobId(Connection connection, String sql, Long[] jobIds)
      throws SQLException {
    if (jobIds.length == 0) {
      return 0L;
    }
    Array idArray = connection.createArrayOf("bigint", jobIds);
    try (PreparedStatement stmt = connection.prepareStatement(sql)) {
      stmt.setArray(1, idArray);
      try (ResultSet rs = stmt.executeQuery()) {
        return rs.next() ? rs.getLong(1) : 0L;
      }
    } finally {
      try {
        idArray.free();
      } catch (SQLException ignored) {
        // ignore
      }
    }
  }

  /**
   * Returns the number of bg_job rows the DELETE reports. Only that table is named in the
   * statement.
   */
  private long deleteJobsById(Connection connection, Long[] jobIds) throws SQLException {
    if (jobIds.length == 0) {
      return 0L;
    }
    Array idArray = connection.createArrayOf("bigint", jobIds);
    try (PreparedStatement stmt =
        connection.prepareStatement("DELETE FROM lanvivio.bg_job WHERE id = ANY (?)")) {
      stmt.setArray(1, idArray);
      return stmt.executeUpdate();
    } finally {
      try {
        idArray.free();
      } catch (SQLException ignored) {
        // ignore
      }
    }
  }

  /**
   * Adds all references in a single JDBC batch on the caller's connection, so they commit or roll
   * back with the job insert. An empty list prepares no statement.
   */
  private void insertJobReferences(Connection connection, long jobId, List<JobReference> references)
      throws SQLException {
    if (references.isEmpty()) {
      return;
    }
    try (PreparedStatement stmt =
        connection.prepareStatement(
            """
            INSERT INTO lanvivio.bg_job_reference (
                job_id,
                resource_type,
                resource_uuid
            )
            VALUES (?, ?, ?)
            """)) {
      for (JobReference reference : references) {
        stmt.setLong(1, jobId);
        stmt.setString(2, reference.resourceType());
        stmt.setObject(3, reference.resourceUuid());
        stmt.addBatch();
      }
      stmt.executeBatch();
    }
  }

  /**
   * Opens the attempt row inside dequeue's transaction with status_message 'started' and
   * progress_updated_at set to now; the database supplies id and started_at. Elapsed time is
   * recorded to writeTimer in the finally block, even when the insert fails. A missing returned
   * row throws SQLException, which makes dequeue roll back the lease.
   */
  private BgJobAttempt insertAttempt(Connection connection, long jobId, String workerId)
      throws SQLException {
    long startNanos = System.nanoTime();
    try (PreparedStatement stmt =
        connection.prepareStatement(
            """
            INSERT INTO lanvivio.bg_job_attempt (
                job_id,
                worker_id,
                status_message,
                progress_updated_at
            )
            VALUES (?, ?, 'started', now())
            RETURNING id, started_at
            """)) {
      stmt.setLong(1, jobId);
      stmt.setString(2, workerId);
      try (ResultSet rs = stmt.executeQuery()) {
        if (rs.next()) {
          OffsetDateTime started = Objects.requireNonNull(rs.getObject("started_at", OffsetDateTime.class), "started_at");
          return new BgJobAttempt(rs.getLong("id"), jobId, workerId, started.toInstant());
        }
      }
    } finally {
      writeTimer.record(System.nanoTime() - startNanos, TimeUnit.NANOSECONDS);
    }
    throw new SQLException("Failed to insert job attempt for job " + jobId);
  }

  /**
   * Reads the columns returned by dequeue's RETURNING clause. The payload is read as the jsonb
   * column's text, and workerId and leasePeriod are echoed from the caller rather than re-read
   * from the row.
   */
  private BgJobLease mapLease(ResultSet rs, String workerId, Duration leasePeriod)
      throws SQLException {
    OffsetDateTime runAt = Objects.requireNonNull(rs.getObject("run_at", OffsetDateTime.class), "run_at");
    return new BgJobLease(
        rs.getLong("id"),
        rs.getString("job_type"),
        rs.getString("payload"),
        rs.getObject("lock_token", java.util.UUID.class),
        workerId,
        leasePeriod,
        rs.getInt("attempts"),
        rs.getInt("max_attempts"),
        rs.getInt("priority"),
        runAt.toInstant(),
        toInstant(rs.getObject("expires_at", OffsetDateTime.class)));
  }

  /**
   * Expects the column list that getJob and listJobsForResource both select. run_at must be
   * non-null, while the nullable timestamps stay null.
   */
  private BgJobRecord mapJobRecord(ResultSet rs) throws SQLException {
    OffsetDateTime runAt = Objects.requireNonNull(rs.getObject("run_at", OffsetDateTime.class), "run_at");
    return new BgJobRecord(
        rs.getLong("id"),
        rs.getString("job_type"),
        rs.getString("payload"),
        rs.getString("status"),
        rs.getInt("priority"),
        rs.getInt("attempts"),
        rs.getInt("max_attempts"),
        runAt.toInstant(),
        toInstant(rs.getObject("expires_at", OffsetDateTime.class)),
        toInstant(rs.getObject("lease_until", OffsetDateTime.class)),
        toInstant(rs.getObject("heartbeat_at", OffsetDateTime.class)),
        rs.getBoolean("perma_fail"),
        rs.getString("locked_by"),
        rs.getString("last_error"));
  }

  /**
   * Checks getObject for null before getLong or getBoolean, because those primitive getters read
   * SQL NULL as 0 or false. That would turn an unknown total into 0 and an unfinished attempt into
   * a failed one.
   */
  private BgJobAttemptRecord mapAttemptRecord(ResultSet rs) throws SQLException {
    OffsetDateTime startedAt = Objects.requireNonNull(rs.getObject("started_at", OffsetDateTime.class), "started_at");
    return new BgJobAttemptRecord(
        rs.getLong("id"),
        rs.getLong("job_id"),
        rs.getString("worker_id"),
        rs.getString("status_message"),
        rs.getLong("progress_current"),
        rs.getObject("progress_total") == null ? null : rs.getLong("progress_total"),
        ProgressMetric.fromDatabaseValue(rs.getString("progress_unit")),
        rs.getObject("ok") == null ? null : rs.getBoolean("ok"),
        startedAt.toInstant(),
        toInstant(rs.getObject("finished_at", OffsetDateTime.class)),
        rs.getString("error_message"),
        rs.getString("error_stacktrace"));
  }

  /**
   * Never actually returns null, since a null instant is replaced by the clock's current time. The
   * clock is injected through the constructor.
   */
  private @Nullable OffsetDateTime toTimestampOrNow(@Nullable Instant instant) {
    return toTimestamp(instant == null ? clock.instant() : instant);
  }

  /**
   * Converting at UTC keeps the same instant; the offset only fixes how the
   * timestamp-with-time-zone parameter is sent.
   */
  private @Nullable OffsetDateTime toTimestamp(@Nullable Instant instant) {
    return instant == null ? null : OffsetDateTime.ofInstant(instant, ZoneOffset.UTC);
  }

  private @Nullable Instant toInstant(@Nullable OffsetDateTime odt) {
    return odt == null ? null : odt.toInstant();
  }

  /**
   * Inverse of mapJobStatus for the five stored values. purgeJobs rejects UNKNOWN before this is
   * reached, so its throw is not hit from there.
   */
  private static String toDatabaseStatusLiteral(JobStatus status) {
    return switch (status) {
      case PENDING -> "pending";
      case RUNNING -> "running";
      case SUCCEEDED -> "succeeded";
      case FAILED -> "failed";
      case CANCELED -> "canceled";
      case UNKNOWN -> throw new IllegalArgumentException("UNKNOWN status cannot be persisted explicitly");
    };
  }

  /**
   * Matching is exact and case-sensitive, so "FAILED" or any value outside the five lowercase
   * literals becomes UNKNOWN rather than an error.
   */
  private JobStatus mapJobStatus(@Nullable String dbStatus) {
    if (dbStatus == null) {
      return JobStatus.UNKNOWN;
    }
    return switch (dbStatus) {
      case "pending" -> JobStatus.PENDING;
      case "running" -> JobStatus.RUNNING;
      case "succeeded" -> JobStatus.SUCCEEDED;
      case "failed" -> JobStatus.FAILED;
      case "canceled" -> JobStatus.CANCELED;
      default -> JobStatus.UNKNOWN;
    };
  }

  /**
   * Typing the object as jsonb makes the driver send the payload as a jsonb value. The SQL's
   * ?::jsonb cast then receives a value that is already of that type.
   */
  private PGobject toJsonObject(String payloadJson) throws SQLException {
    PGobject json = new PGobject();
    json.setType("jsonb");
    json.setValue(payloadJson);
    return json;
  }
}
