/*
 * Wraps one leased job attempt so a handler can read the lease's id, type and payload, report
 * progress through Jobs.updateAttemptProgress, renew its lease and record a terminal outcome.
 * succeed, failRetry and failPermanent each flip the terminal flag with compareAndSet before
 * talking to Jobs. Only the first of them reaches the store and runs the completion callback, and
 * later calls return a status with no side effects. maybeExtendLease renews by leaseExtension once
 * the heartbeat interval has passed since the last renewal, and does nothing after a terminal
 * outcome. Renewals and terminal calls pass the lease's lock token and the attempt's worker id.
 */
package com.lanvivio.bgjob;

import com.lanvivio.common.status.Status;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Handle exposed to background job handlers for reporting progress and terminal outcomes.
 */
public class BgJobHandle {

  private final Jobs jobs;
  private final Jobs.BgJobLease lease;
  private final Jobs.BgJobAttempt attempt;
  private final Duration heartbeatInterval;
  private final Duration leaseExtension;
  private final Clock clock;
  private final Consumer<Status> completionCallback;
  /**
   * Set once, by the first terminal call; it blocks double completion and stops heartbeat
   * renewals.
   */
  private final AtomicBoolean terminal = new AtomicBoolean(false);

  /**
   * Written by extendLease and read by maybeExtendLease, which may run on different threads;
   * volatile makes the latest write visible. It starts at construction time, so the first renewal
   * falls due one heartbeat interval after the handle is created.
   */
  private volatile Instant lastLeaseRenewal;

  BgJobHandle(
      Jobs jobs,
      Jobs.BgJobLease lease,
      Jobs.BgJobAttempt attempt,
      Duration heartbeatInterval,
      Duration leaseExtension,
      Clock clock,
      Consumer<Status> completionCallback) {
    this.jobs = Objects.requireNonNull(jobs, "jobs");
    this.lease = Objects.requireNonNull(lease, "lease");
    this.attempt = Objects.requireNonNull(attempt, "attempt");
    this.heartbeatInterval = Objects.requireNonNull(heartbeatInterval, "heartbeatInterval");
    this.leaseExtension = Objects.requireNonNull(leaseExtension, "leaseExtension");
    this.clock = Objects.requireNonNull(clock, "clock");
    this.completionCallback = Objects.requireNonNull(completionCallback, "completionCallback");
    this.lastLeaseRenewal = clock.instant();
  }

  /** Returns the job identifier. */
  public long jobId() {
    return lease.id();
  }

  /** Returns the job type identifier. */
  public String jobType() {
    return lease.jobType();
  }

  /** Returns the serialized job payload. */
  public String payloadJson() {
    return lease.payloadJson();
  }

  /** Returns true if a terminal outcome has already been recorded. */
  public boolean isTerminal() {
    return terminal.get();
  }

  /** Updates the status message for the current attempt. */
  public Status updateStatus(@Nullable String statusMessage) {
    // A status-only update still sends current 0, no total and an unlabelled ITEMS metric along
    // with the message.
    return jobs.updateAttemptProgress(
        attempt.id(),
        statusMessage,
        0L,
        null,
        new Jobs.ProgressMetric(Jobs.ProgressUnit.ITEMS, null));
  }

  /** Records progress information for the attempt. */
  public Status updateProgress(
      long current, Long total, Jobs.ProgressUnit unit, @Nullable String statusMessage) {
    return updateProgress(current, total, unit, null, statusMessage);
  }

  /** Records progress information with a custom unit label. */
  public Status updateProgress(
      long current,
      Long total,
      Jobs.ProgressUnit unit,
      @Nullable String customLabel,
      @Nullable String statusMessage) {
    return jobs.updateAttemptProgress(
        attempt.id(), statusMessage, current, total, new Jobs.ProgressMetric(unit, customLabel));
  }

  /** Extends the job lease by the provided duration. */
  public Status extendLease(Duration extra) {
    // Only a successful renewal resets the heartbeat clock. A failure is logged at debug level and
    // returned, and the handle stays non-terminal.
    Status status = jobs.extendLease(jobId(), attempt.workerId(), lease.lockToken(), extra);
    if (status.isOk()) {
      lastLeaseRenewal = clock.instant();
    } else {
      Logger.debug(
          "Failed to extend lease for job {} attempt {}: {}",
          jobId(),
          attempt.id(),
          status.getMessage());
    }
    return status;
  }

  /** Extends the lease if the heartbeat interval has elapsed. */
  public void maybeExtendLease() {
    if (isTerminal()) {
      return;
    }
    Instant now = clock.instant();
    // Example: with a 10 s heartbeat interval and the last renewal at t=0, a call at t=9 s does
    // nothing and a call at t=10 s gives a 10 s gap, compareTo returns 0, and the lease is
    // extended.
    if (Duration.between(lastLeaseRenewal, now).compareTo(heartbeatInterval) >= 0) {
      extendLease(leaseExtension);
    }
  }

  /** Marks the attempt as successful. */
  public Status succeed() {
    // A repeated succeed reports ok without calling the store or the callback again.
    if (!terminal.compareAndSet(false, true)) {
      return Status.ok();
    }
    Status status = jobs.markSucceeded(jobId(), attempt.id(), attempt.workerId(), lease.lockToken());
    if (!status.isOk()) {
      Logger.warn(
          "markSucceeded returned {} for job {} attempt {}",
          status.getCode(),
          jobId(),
          attempt.id());
    }
    // The callback runs even when the store rejects the update, so the caller's bookkeeping always
    // follows the first terminal call.
    completionCallback.accept(status);
    return status;
  }

  /** Marks the attempt as failed and schedules a retry after the provided delay. */
  public Status failRetry(String errorMessage, Duration retryDelay, String stackTrace) {
    if (!terminal.compareAndSet(false, true)) {
      // Unlike succeed, a repeated failure call returns failedPrecondition.
      return Status.failedPrecondition("Job already completed");
    }
    Status status =
        jobs.failAttempt(
            jobId(),
            attempt.id(),
            attempt.workerId(),
            lease.lockToken(),
            retryDelay,
            errorMessage,
            stackTrace,
            false);
    completionCallback.accept(status);
    return status;
  }

  /** Marks the attempt as permanently failed. */
  public Status failPermanent(String errorMessage, @Nullable String stackTrace) {
    if (!terminal.compareAndSet(false, true)) {
      return Status.failedPrecondition("Job already completed");
    }
    // Permanent failure uses no retry delay and sets the final flag to true.
    Status status =
        jobs.failAttempt(
            jobId(),
            attempt.id(),
            attempt.workerId(),
            lease.lockToken(),
            Duration.ZERO,
            errorMessage,
            stackTrace,
            true);
    completionCallback.accept(status);
    return status;
  }

  /**
   * Package-private access to the attempt record for code in this package.
   */
  Jobs.BgJobAttempt attempt() {
    return attempt;
  }
}
