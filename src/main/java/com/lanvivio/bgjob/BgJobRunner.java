/*
 * Runs a poll thread that takes a concurrency permit, dequeues one leased job under this runner's
 * worker id and runs the handler registered for its job type on a virtual thread. Each run is
 * timed by the dispatch timer. Each dispatched job gets a BgJobHandle in activeHandles, and a
 * separate heartbeat thread walks that map so each handle can renew its lease when due. The permit
 * is released when dequeue fails or finds nothing, when no handler is registered, or by the
 * handle's completion callback once a terminal outcome is recorded. start launches both loops;
 * stop clears running, shuts down the poll, heartbeat and worker executors in that order, and
 * empties the handle map.
 */
package com.lanvivio.bgjob;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.UuidUtil;
import com.uber.nullaway.annotations.EnsuresNonNull;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.time.Clock;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Background job runner that polls for work, enforces lease management, and dispatches
 * work to registered handlers.
 */
public class BgJobRunner implements AutoCloseable {

  /** Strategy for handling unknown job types encountered during dequeue. */
  public enum UnknownHandlerStrategy {
    /** Fail the attempt and retry the job after the configured delay. */
    RETRY,
    /** Fail the job permanently. */
    FAIL_PERMANENT
  }

  /** Handler callback invoked for a dequeued job lease. */
  @FunctionalInterface
  public interface BgJobHandler {
    /**
     * A thrown exception becomes a retry. A handler that returns without recording an outcome is
     * treated as successful.
     */
    void handle(BgJobHandle handle, String payloadJson) throws Exception;
  }

  private final Jobs jobs;
  private final MeterRegistry meterRegistry;
  private final Clock clock;
  private final Duration pollInterval;
  private final Duration leaseDuration;
  private final Duration heartbeatInterval;
  private final Duration leaseExtension;
  private final Map<String, BgJobHandler> handlers;
  private final UnknownHandlerStrategy unknownHandlerStrategy;
  private final Duration unknownHandlerRetryDelay;
  /**
   * Keyed by job id. Entries are added in dispatch and removed by the completion callback or stop;
   * the heartbeat loop renews only the handles found here.
   */
  private final Map<Long, BgJobHandle> activeHandles = new ConcurrentHashMap<>();
  /**
   * Holds maxConcurrency permits. A permit is taken before each dequeue and kept until the job's
   * terminal outcome.
   */
  private final Semaphore concurrencyGate;
  private final AtomicBoolean running = new AtomicBoolean(false);
  private final Timer dispatchTimer;

  private @Nullable ExecutorService workerExecutor;
  private @Nullable ExecutorService pollExecutor;
  private @Nullable ExecutorService heartbeatExecutor;

  /**
   * Unique per runner instance. It is sent with dequeue and with the failAttempt call for unknown
   * job types.
   */
  private final String workerId = "bg-" + UuidUtil.newV7();

  /** Creates a new background job runner with default unknown handler behaviour. */
  public BgJobRunner(
      Jobs jobs,
      MeterRegistry meterRegistry,
      Clock clock,
      Duration pollInterval,
      Duration leaseDuration,
      Duration heartbeatInterval,
      Duration leaseExtension,
      int maxConcurrency,
      Map<String, BgJobHandler> handlers) {
    // Defaults to retrying unknown job types after 30 seconds.
    this(
        jobs,
        meterRegistry,
        clock,
        pollInterval,
        leaseDuration,
        heartbeatInterval,
        leaseExtension,
        maxConcurrency,
        handlers,
        UnknownHandlerStrategy.RETRY,
        Duration.ofSeconds(30));
  }

  /** Creates a new background job runner with explicit unknown handler behaviour. */
  public BgJobRunner(
      Jobs jobs,
      MeterRegistry meterRegistry,
      Clock clock,
      Duration pollInterval,
      Duration leaseDuration,
      Duration heartbeatInterval,
      Duration leaseExtension,
      int maxConcurrency,
      Map<String, BgJobHandler> handlers,
      UnknownHandlerStrategy unknownHandlerStrategy,
      Duration unknownHandlerRetryDelay) {
    this.jobs = Objects.requireNonNull(jobs, "jobs");
    this.meterRegistry = Objects.requireNonNull(meterRegistry, "meterRegistry");
    this.clock = Objects.requireNonNull(clock, "clock");
    this.pollInterval = Objects.requireNonNull(pollInterval, "pollInterval");
    this.leaseDuration = Objects.requireNonNull(leaseDuration, "leaseDuration");
    this.heartbeatInterval = Objects.requireNonNull(heartbeatInterval, "heartbeatInterval");
    this.leaseExtension = Objects.requireNonNull(leaseExtension, "leaseExtension");
    if (maxConcurrency <= 0) {
      throw new IllegalArgumentException("maxConcurrency must be positive");
    }
    this.handlers = Objects.requireNonNull(handlers, "handlers");
    if (handlers.isEmpty()) {
      throw new IllegalArgumentException("handlers map cannot be empty");
    }
    this.unknownHandlerStrategy =
        Objects.requireNonNull(unknownHandlerStrategy, "unknownHandlerStrategy");
    this.unknownHandlerRetryDelay =
        Objects.requireNonNull(unknownHandlerRetryDelay, "unknownHandlerRetryDelay");
    // A zero delay is accepted and retries an unknown type immediately.
    if (unknownHandlerRetryDelay.isNegative()) {
      throw new IllegalArgumentException("unknownHandlerRetryDelay must be non-negative");
    }
    this.concurrencyGate = new Semaphore(maxConcurrency);
    this.dispatchTimer =
        Timer.builder("lanvivio.bgjob.dispatch")
            .description("Time spent executing background job handlers")
            .register(meterRegistry);
  }

  /** Starts the runner loop. */
  @EnsuresNonNull({"workerExecutor", "pollExecutor", "heartbeatExecutor"})
  public synchronized void start() {
    // A second start keeps the existing executors; the null checks assert that they were created
    // by the first start.
    if (!running.compareAndSet(false, true)) {
      // Already running
      Objects.requireNonNull(workerExecutor, "workerExecutor");
      Objects.requireNonNull(pollExecutor, "pollExecutor");
      Objects.requireNonNull(heartbeatExecutor, "heartbeatExecutor");
      return;
    }
    // Every handler run gets its own virtual thread, so parallelism is bounded by the semaphore,
    // not the executor.
    workerExecutor = Executors.newVirtualThreadPerTaskExecutor();
    pollExecutor =
        Executors.newSingleThreadExecutor(
            runnable -> {
              Thread t = new Thread(runnable, "bgjob-poller");
              // Daemon threads do not keep the JVM alive if stop is never called.
              t.setDaemon(true);
              return t;
            });
    heartbeatExecutor =
        Executors.newSingleThreadExecutor(
            runnable -> {
              Thread t = new Thread(runnable, "bgjob-heartbeat");
              t.setDaemon(true);
              return t;
            });
    pollExecutor.execute(this::pollLoop);
    heartbeatExecutor.execute(this::heartbeatLoop);
  }

  private void pollLoop() {
    while (running.get()) {
      try {
        // The timed wait lets the loop recheck running while all permits are busy. Example: with
        // pollInterval 1 s and every permit held, it wakes after 1 s and loops.
        boolean acquired =
            concurrencyGate.tryAcquire(pollInterval.toMillis(), TimeUnit.MILLISECONDS);
        if (!acquired) {
          continue;
        }
        StatusOr<Optional<Jobs.BgJobExecution>> result = jobs.dequeue(workerId, leaseDuration);
        if (!result.isOk()) {
          concurrencyGate.release();
          // After a dequeue error the loop waits at least 50 ms. Example: with pollInterval 0 it
          // sleeps 50 ms, not zero.
          Thread.sleep(Math.max(50, pollInterval.toMillis()));
          continue;
        }
        Optional<Jobs.BgJobExecution> executionOpt = result.getValue();
        if (executionOpt.isEmpty()) {
          concurrencyGate.release();
          // An empty queue waits the full interval with no floor, so a zero interval polls again
          // at once.
          Thread.sleep(pollInterval.toMillis());
          continue;
        }
        // The permit stays held here; dispatch or the completion callback releases it.
        dispatch(executionOpt.get());
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
        break;
      } catch (Exception e) {
        meterRegistry.counter("lanvivio.bgjob.poll.errors").increment();
        Logger.error(e, "Poll loop error");
      }
    }
  }

  private void dispatch(Jobs.BgJobExecution execution) {
    Jobs.BgJobLease lease = execution.lease();
    var handler = handlers.get(lease.jobType());
    if (handler == null) {
      // FAIL_PERMANENT gives zero delay and a final failure. RETRY gives the configured delay (30
      // s by default) and a non-final failure.
      Duration retryDelay =
          (unknownHandlerStrategy == UnknownHandlerStrategy.FAIL_PERMANENT)
              ? Duration.ZERO
              : unknownHandlerRetryDelay;
      Status status =
          jobs.failAttempt(
              lease.id(),
              execution.attempt().id(),
              workerId,
              lease.lockToken(),
              retryDelay,
              "Unknown job type: " + lease.jobType(),
              null,
              unknownHandlerStrategy == UnknownHandlerStrategy.FAIL_PERMANENT);
      if (!status.isOk()) {
        Logger.error(
            "Failed to mark unknown handler job {} as {}: {}",
            lease.id(),
            unknownHandlerStrategy == UnknownHandlerStrategy.FAIL_PERMANENT ? "failed" : "pending",
            status.getMessage());
      }
      // No handle is created for an unknown type, so its permit must be returned here.
      concurrencyGate.release();
      return;
    }

    // Runs from whichever terminal method of the handle fires first. Removing the handle stops its
    // heartbeats, and the finally releases the permit even if logging throws.
    Consumer<Status> completionCallback =
        status -> {
          try {
            activeHandles.remove(lease.id());
            if (!status.isOk()) {
              Logger.warn(
                  "Job {} attempt {} completed with status {}",
                  lease.id(),
                  execution.attempt().id(),
                  status.getCode());
            }
          } catch (Exception e) {
            Logger.error(e, "Completion callback failed for job {}", lease.id());
          } finally {
            try {
              concurrencyGate.release();
            } catch (Exception releaseError) {
              Logger.error(
                  releaseError,
                  "Failed to release concurrency permit for job {} attempt {}",
                  lease.id(),
                  execution.attempt().id());
            }
          }
        };

    BgJobHandle handle =
        new BgJobHandle(
            jobs,
            lease,
            execution.attempt(),
            heartbeatInterval,
            leaseExtension,
            clock,
            completionCallback);
    // The handle is registered before the job is submitted, so heartbeats can renew the lease from
    // the start of the run.
    activeHandles.put(lease.id(), handle);

    // workerExecutor is set by start, which also launches the poll loop that leads here.
    Objects.requireNonNull(workerExecutor, "workerExecutor").execute(
        () -> dispatchTimer.record(() -> executeHandler(handler, handle, lease)));
  }

  private void executeHandler(BgJobHandler handler, BgJobHandle handle, Jobs.BgJobLease lease) {
    try {
      handler.handle(handle, lease.payloadJson());
      // A handler that returned without recording an outcome is marked successful.
      if (!handle.isTerminal()) {
        handle.succeed();
      }
    } catch (Exception e) {
      // The delay is attempts + 1 seconds, capped at 30. Example: 0 gives 1 s, 4 gives 5 s and 40
      // gives 30 s.
      Duration retryDelay = Duration.ofSeconds(Math.min(30, lease.attempts() + 1));
      // If the handler recorded an outcome before throwing, failRetry returns failedPrecondition
      // and changes nothing.
      handle.failRetry("Handler exception: " + e.getMessage(), retryDelay, stackTrace(e));
    } finally {
      // succeed and failRetry set the terminal flag before doing anything else. The handle is
      // therefore still non-terminal here only when the handler threw an Error, which the
      // Exception catch skips.
      if (!handle.isTerminal()) {
        handle.failPermanent("Handler exited without marking completion", null);
      }
    }
  }

  /**
   * Checks every half heartbeat interval, with at least 100 ms between checks. Example: a 10 s
   * interval checks every 5 s, so a due renewal is at most about 5 s late.
   */
  private void heartbeatLoop() {
    while (running.get()) {
      try {
        // ConcurrentHashMap iteration tolerates handles being added or removed by workers during a
        // pass.
        for (BgJobHandle handle : activeHandles.values()) {
          handle.maybeExtendLease();
        }
        Thread.sleep(Math.max(100, heartbeatInterval.toMillis() / 2));
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
        break;
      }
    }
  }

  /** Stops the runner and shuts down executors. */
  public synchronized void stop(Duration awaitTimeout) {
    // Only the first stop after start does any work.
    if (!running.compareAndSet(true, false)) {
      return;
    }
    // The poller stops first so no new jobs are dispatched. Each executor gets its own
    // awaitTimeout, so stop can wait up to three times that long.
    shutdownExecutor(pollExecutor, awaitTimeout);
    shutdownExecutor(heartbeatExecutor, awaitTimeout);
    shutdownExecutor(workerExecutor, awaitTimeout);
    activeHandles.clear();
  }

  private void shutdownExecutor(@Nullable ExecutorService executor, Duration awaitTimeout) {
    if (executor == null) {
      return;
    }
    executor.shutdown();
    try {
      executor.awaitTermination(awaitTimeout.toMillis(), TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      // Runs even when the wait timed out or was interrupted, interrupting any tasks still
      // running.
      executor.shutdownNow();
    }
  }

  @Override
  public void close() {
    // Waits up to 5 seconds for each executor.
    stop(Duration.ofSeconds(5));
  }

  private String stackTrace(Throwable t) {
    StringBuilder sb = new StringBuilder();
    // Builds a class-name and message header, then one line per frame. The length check runs after
    // each append, so the text can pass 4000 characters by one frame plus the marker. Causes are
    // not included.
    sb.append(t.getClass().getName()).append(": ").append(t.getMessage()).append('\n');
    for (StackTraceElement element : t.getStackTrace()) {
      sb.append("  at ").append(element).append('\n');
      if (sb.length() > 4000) {
        sb.append("... truncated ...");
        break;
      }
    }
    return sb.toString();
  }
}
