/*
 * Serves three admin RPCs (license reload, server drain and purging of finished background jobs),
 * and each first reads the caller from the gRPC context and checks one permission before touching
 * anything else. Each RPC answers through its StreamObserver with either onError or onNext
 * followed by onCompleted, and returns right after an error. Drain moves the shared
 * ServerLifecycle from READY to DRAINING and can block on a latch until a lifecycle listener sees
 * QUIESCED. Purge checks the cutoff against the injected Clock and checks the requested statuses,
 * then hands the deletion to Jobs and reports its counts.
 */
package com.lanvivio;

import com.lanvivio.bgjob.Jobs;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.licensing.LicenseManager;
import com.lanvivio.lifecycle.ServerLifecycle;
import com.lanvivio.security.AuthInterceptor;
import com.lanvivio.security.Permission;
import com.lanvivio.security.User;
import com.google.protobuf.Timestamp;

import lanvivio.v1.Admin;
import lanvivio.v1.AdminServiceGrpc;
import lanvivio.v1.BackgroundJob;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

/**
 * Implementation of the AdminService gRPC service (lanvivio.v1.AdminService).
 * 
 * <p>Handles license management, server drain, and background job purging.</p>
 * 
 * <p><strong>Implemented Methods:</strong></p>
 * <ul>
 *   <li>ReloadLicense - Reload license configuration</li>
 *   <li>Drain - Initiate graceful server drain</li>
 *   <li>PurgeBackgroundJobs - Purge old terminal background jobs</li>
 * </ul>
 * 
 * <p><strong>Authentication:</strong> All methods require authenticated users with appropriate
 * permissions (RELOAD_LICENSE, DRAIN_SERVER, PURGE_BACKGROUND_JOBS). User context is extracted
 * via AuthInterceptor.</p>
 * 
 * <p><strong>Security:</strong> Unauthenticated calls return UNAUTHENTICATED, unauthorized calls
 * return PERMISSION_DENIED.</p>
 */
public final class AdminServiceImpl extends AdminServiceGrpc.AdminServiceImplBase {

  /**
   * The constructor requires all collaborators to be non-null. The clock is read only by
   * purgeBackgroundJobs to obtain the current instant.
   */
  private final LicenseManager licenseManager;
  private final ServerLifecycle serverLifecycle;
  private final Jobs jobs;
  private final Clock clock;

  /**
   * Used when the request's timeout_sec is 0, which is also what an unset proto3 int field reads
   * as.
   */
  private static final int DEFAULT_DRAIN_TIMEOUT_SECONDS = 900; // 15 minutes
  /**
   * A purge cutoff must lie at least this far before the clock's current instant.
   */
  private static final Duration MIN_PURGE_RETENTION = Duration.ofHours(1);

  public AdminServiceImpl(LicenseManager licenseManager, ServerLifecycle serverLifecycle, Jobs jobs) {
    // Uses the UTC system clock; the four-argument constructor lets a caller supply another Clock,
    // such as a fixed one.
    this(licenseManager, serverLifecycle, jobs, Clock.systemUTC());
  }

  public AdminServiceImpl(
      LicenseManager licenseManager, ServerLifecycle serverLifecycle, Jobs jobs, Clock clock) {
    // Each dependency is checked here, so a missing one fails at construction with its name in the
    // NullPointerException message rather than later during an RPC.
    this.licenseManager = Objects.requireNonNull(licenseManager, "licenseManager");
    this.serverLifecycle = Objects.requireNonNull(serverLifecycle, "serverLifecycle");
    this.jobs = Objects.requireNonNull(jobs, "jobs");
    this.clock = Objects.requireNonNull(clock, "clock");
  }

  /**
   * Reloads the license configuration. Implementation of AdminService.ReloadLicense RPC.
   * 
   * @param request the reload request
   * @param responseObserver the response observer for sending response or errors
   */
  @Override
  public void reloadLicense(
      Admin.ReloadLicenseRequest request,
      StreamObserver<Admin.ReloadLicenseResponse> responseObserver) {
    // Extract authenticated user
    User user = AuthInterceptor.USER_CONTEXT_KEY.get();
    // The user is null when nothing was attached to the current gRPC context under the
    // interceptor's key. Authentication is checked before permission, so an anonymous caller gets
    // UNAUTHENTICATED, not PERMISSION_DENIED.
    if (user == null) {
      responseObserver.onError(
          Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }
    
    // Check permissions
    if (!user.hasPermission(Permission.RELOAD_LICENSE)) {
      responseObserver.onError(
          Status.PERMISSION_DENIED
              .withDescription("Missing RELOAD_LICENSE permission")
              .asRuntimeException());
      return;
    }
    
    // Every reload outcome, including FAILED or NOT_FOUND, goes back inside a normal response
    // rather than as a gRPC error.
    LicenseManager.ReloadResult result = licenseManager.reload();

    Admin.ReloadLicenseResponse.Builder responseBuilder = Admin.ReloadLicenseResponse.newBuilder()
        .setStatus(mapStatus(result.status()))
        .setMessage(result.message());
    // The active license is copied only when the result holds one; otherwise the response leaves
    // that field unset.
    result
        .activeLicense()
        .ifPresent(metadata -> responseBuilder.setActiveLicense(toProto(metadata)));

    Logger.info(
        "License reload requested by user {}: status={}, message={}",
        user.getId(), result.status(), result.message());
    responseObserver.onNext(responseBuilder.build());
    responseObserver.onCompleted();
  }

  /**
   * Initiates graceful server drain. Implementation of AdminService.Drain RPC.
   *
   * @param request drain configuration
   * @param responseObserver the response observer for sending response or errors
   */
  @Override
  public void drain(Admin.DrainRequest request, StreamObserver<Admin.DrainResponse> responseObserver) {
    User user = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (user == null) {
      responseObserver.onError(
          Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    if (!user.hasPermission(Permission.DRAIN_SERVER)) {
      responseObserver.onError(
          Status.PERMISSION_DENIED
              .withDescription("Missing DRAIN_SERVER permission")
              .asRuntimeException());
      return;
    }

    int timeoutSec = request.getTimeoutSec();
    // Negative values are rejected, and 0 means use the default: 0 becomes 900 seconds, while 30
    // stays 30.
    if (timeoutSec < 0) {
      responseObserver.onError(
          Status.INVALID_ARGUMENT
              .withDescription("timeout_sec must be greater than or equal to zero")
              .asRuntimeException());
      return;
    }

    boolean waitForQuiesce = request.getWaitForQuiesce();
    int effectiveTimeout = timeoutSec > 0 ? timeoutSec : DEFAULT_DRAIN_TIMEOUT_SECONDS;
    String reason = request.getReason().trim();

    ServerLifecycle.State currentState = serverLifecycle.getState();
    // A server that is still starting cannot be drained; every other state goes on.
    if (currentState == ServerLifecycle.State.STARTING) {
      responseObserver.onError(
          Status.FAILED_PRECONDITION
              .withDescription("Server is still starting; drain is unavailable")
              .asRuntimeException());
      return;
    }

    boolean initiated = false;
    // Only a READY server is asked to move to DRAINING; a server already DRAINING or QUIESCED is
    // left as it is, and initiated stays false. The boolean from transitionIf decides whether this
    // call logs the drain and reports it as initiated.
    if (currentState == ServerLifecycle.State.READY) {
      initiated = serverLifecycle.transitionIf(
          ServerLifecycle.State.READY, ServerLifecycle.State.DRAINING);
      currentState = serverLifecycle.getState();
    }

    if (initiated) {
      Logger.info(
          "Drain requested by user {} (wait={}, timeoutSec={}, reason='{}')",
          user.getId(),
          waitForQuiesce,
          effectiveTimeout,
          reason.isEmpty() ? "<none>" : reason);
    }

    // Checked before waiting, so a server already QUIESCED returns at once even when
    // waitForQuiesce is set.
    boolean quiesced = serverLifecycle.getState() == ServerLifecycle.State.QUIESCED;

    // Without waitForQuiesce the call answers at once with whatever state the lifecycle is in.
    // With it, a timeout becomes DEADLINE_EXCEEDED, and the drain already started is not reverted.
    if (waitForQuiesce && !quiesced) {
      Duration waitDuration = Duration.ofSeconds(effectiveTimeout);
      try {
        quiesced = awaitLifecycleState(ServerLifecycle.State.QUIESCED, waitDuration);
      } catch (InterruptedException e) {
        // Restores the thread's interrupt flag, which catching InterruptedException cleared, and
        // reports the wait as CANCELLED.
        Thread.currentThread().interrupt();
        responseObserver.onError(
            Status.CANCELLED
                .withDescription("Drain wait interrupted")
                .asRuntimeException());
        return;
      }

      if (!quiesced) {
        responseObserver.onError(
            Status.DEADLINE_EXCEEDED
                .withDescription("Server did not quiesce before timeout")
                .asRuntimeException());
        return;
      }
    }

    // Re-read because the state may have changed while waiting. The quiesced field comes from this
    // state, while the message uses the flags gathered above. Example: a READY server drained with
    // wait off gives DRAINING, quiesced false and "Drain initiated".
    ServerLifecycle.State finalState = serverLifecycle.getState();
    Admin.DrainResponse.Builder builder =
        Admin.DrainResponse.newBuilder()
            .setState(mapLifecycleState(finalState))
            .setQuiesced(finalState == ServerLifecycle.State.QUIESCED)
            .setMessage(messageForDrain(finalState, initiated, quiesced));

    responseObserver.onNext(builder.build());
    responseObserver.onCompleted();
  }

  /**
   * Purges terminal background jobs older than the provided cutoff. Implementation of
   * AdminService.PurgeBackgroundJobs RPC.
   *
   * @param request purge request configuration
   * @param responseObserver the response observer for sending response or errors
   */
  @Override
  public void purgeBackgroundJobs(
      Admin.PurgeBackgroundJobsRequest request,
      StreamObserver<Admin.PurgeBackgroundJobsResponse> responseObserver) {
    User user = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (user == null) {
      responseObserver.onError(
          Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    if (!user.hasPermission(Permission.PURGE_BACKGROUND_JOBS)) {
      responseObserver.onError(
          Status.PERMISSION_DENIED
              .withDescription("Missing PURGE_BACKGROUND_JOBS permission")
              .asRuntimeException());
      return;
    }

    // older_than is a message field, so its presence is tested with hasOlderThan; an unset cutoff
    // is rejected rather than read as epoch zero.
    if (!request.hasOlderThan()) {
      responseObserver.onError(
          Status.INVALID_ARGUMENT
              .withDescription("older_than is required")
              .asRuntimeException());
      return;
    }

    // Converts the protobuf Timestamp's seconds and nanos into an Instant.
    Instant cutoff = Instant.ofEpochSecond(request.getOlderThan().getSeconds(), request.getOlderThan().getNanos());
    Instant now = clock.instant();
    // age is now minus cutoff, which is negative when the cutoff lies in the future. Example: a
    // cutoff 30 minutes before now fails the one-hour minimum below, while one two hours before
    // now passes.
    Duration age = Duration.between(cutoff, now);
    if (age.isNegative()) {
      responseObserver.onError(
          Status.INVALID_ARGUMENT
              .withDescription("older_than must be in the past")
              .asRuntimeException());
      return;
    }
    if (age.compareTo(MIN_PURGE_RETENTION) < 0) {
      responseObserver.onError(
          Status.INVALID_ARGUMENT
              .withDescription("older_than must be at least %s in the past".formatted(MIN_PURGE_RETENTION))
              .asRuntimeException());
      return;
    }

    int limit = request.getLimit();
    // Zero is accepted and passed unchanged to Jobs.purgeJobs.
    if (limit < 0) {
      responseObserver.onError(
          Status.INVALID_ARGUMENT
              .withDescription("limit must be non-negative")
              .asRuntimeException());
      return;
    }

    // Duplicates in the request collapse in the EnumSet. The first non-terminal, unspecified or
    // unsupported status ends the call with an error, so nothing is purged when any listed status
    // is rejected.
    EnumSet<Jobs.JobStatus> statusFilter = EnumSet.noneOf(Jobs.JobStatus.class);
    for (BackgroundJob.BackgroundJobStatus status : request.getStatusesList()) {
      switch (status) {
        case BACKGROUND_JOB_SUCCEEDED -> statusFilter.add(Jobs.JobStatus.SUCCEEDED);
        case BACKGROUND_JOB_FAILED -> statusFilter.add(Jobs.JobStatus.FAILED);
        case BACKGROUND_JOB_CANCELED -> statusFilter.add(Jobs.JobStatus.CANCELED);
        // PENDING and RUNNING get FAILED_PRECONDITION rather than INVALID_ARGUMENT.
        case BACKGROUND_JOB_PENDING, BACKGROUND_JOB_RUNNING -> {
          responseObserver.onError(
              Status.FAILED_PRECONDITION
                  .withDescription(
                      "Cannot purge non-terminal status: " + status.name())
                  .asRuntimeException());
          return;
        }
        case BACKGROUND_JOB_STATUS_UNSPECIFIED -> {
          responseObserver.onError(
              Status.INVALID_ARGUMENT
                  .withDescription("statuses must not include BACKGROUND_JOB_STATUS_UNSPECIFIED")
                  .asRuntimeException());
          return;
        }
        // Any value not matched above is rejected as unsupported.
        default -> {
          responseObserver.onError(
              Status.INVALID_ARGUMENT
                  .withDescription("Unsupported background job status: " + status.name())
                  .asRuntimeException());
          return;
        }
      }
    }

    boolean dryRun = request.getDryRun();

    // When no statuses were requested, an empty list goes to Jobs, and the log below labels that
    // case DEFAULT_TERMINAL. Otherwise the set is copied into an immutable list in enum
    // declaration order.
    List<Jobs.JobStatus> statusesToPurge = statusFilter.isEmpty() ? List.of() : List.copyOf(statusFilter);

    // dryRun is passed to Jobs unchanged and echoed in the response.
    StatusOr<Jobs.PurgeResult> purgeResultOr =
        jobs.purgeJobs(cutoff, statusesToPurge, dryRun, limit);

    if (!purgeResultOr.isOk()) {
      // A failed result is converted by its own toGrpcStatus, so Jobs decides the gRPC code the
      // caller sees.
      responseObserver.onError(purgeResultOr.getStatus().toGrpcStatus().asRuntimeException());
      return;
    }

    Jobs.PurgeResult purgeResult = purgeResultOr.getValue();

    Admin.PurgeBackgroundJobsResponse response =
        Admin.PurgeBackgroundJobsResponse.newBuilder()
            .setJobsPurged(purgeResult.jobsPurged())
            .setAttemptsPurged(purgeResult.attemptsPurged())
            .setReferencesPurged(purgeResult.referencesPurged())
            .setDryRun(dryRun)
            .build();

    Logger.info(
        "User {} invoked PurgeBackgroundJobs: dryRun={}, cutoff={}, statuses={}, limit={}, jobs={}, attempts={}, references={}",
        user.getId(),
        dryRun,
        cutoff,
        statusFilter.isEmpty() ? "DEFAULT_TERMINAL" : statusFilter,
        limit,
        purgeResult.jobsPurged(),
        purgeResult.attemptsPurged(),
        purgeResult.referencesPurged());

    responseObserver.onNext(response);
    responseObserver.onCompleted();
  }

  /**
   * The switch expression has no default, so a new ReloadStatus constant makes this fail to
   * compile until it is mapped.
   */
  private static Admin.ReloadLicenseStatus mapStatus(LicenseManager.ReloadStatus status) {
    return switch (status) {
      case LOADED -> Admin.ReloadLicenseStatus.RELOAD_LICENSE_STATUS_LOADED;
      case UNCHANGED -> Admin.ReloadLicenseStatus.RELOAD_LICENSE_STATUS_UNCHANGED;
      case FAILED -> Admin.ReloadLicenseStatus.RELOAD_LICENSE_STATUS_FAILED;
      case NOT_FOUND -> Admin.ReloadLicenseStatus.RELOAD_LICENSE_STATUS_NOT_FOUND;
    };
  }

  /**
   * Instant.getNano returns the nanoseconds within the second, 0 to 999,999,999, which matches the
   * range of Timestamp's nanos field.
   */
  private static Admin.LicenseMetadata toProto(LicenseManager.LicenseMetadata metadata) {
    Instant modifiedAt = metadata.modifiedAt();
    return Admin.LicenseMetadata.newBuilder()
        .setFilename(metadata.filename())
        .setSha256(metadata.sha256())
        .setSizeBytes(metadata.sizeBytes())
        .setModifiedAt(
            Timestamp.newBuilder()
                .setSeconds(modifiedAt.getEpochSecond())
                .setNanos(modifiedAt.getNano())
                .build())
        .build();
  }

  /**
   * The quiesced flag takes priority over the state, and a DRAINING state is split by whether this
   * call started it: DRAINING with initiated false gives "Server already draining". Any other
   * state falls through to the generic message.
   */
  private String messageForDrain(
      ServerLifecycle.State state, boolean initiated, boolean quiesced) {
    if (quiesced) {
      return "Server quiesced";
    }
    if (state == ServerLifecycle.State.DRAINING) {
      return initiated ? "Drain initiated" : "Server already draining";
    }
    if (state == ServerLifecycle.State.READY) {
      return "Server remains ready";
    }
    return "Lifecycle state updated";
  }

  /**
   * Like mapStatus, this is an exhaustive switch with no default, so an added lifecycle state must
   * be mapped here before the code compiles.
   */
  private Admin.LifecycleState mapLifecycleState(ServerLifecycle.State state) {
    return switch (state) {
      case STARTING -> Admin.LifecycleState.LIFECYCLE_STATE_STARTING;
      case READY -> Admin.LifecycleState.LIFECYCLE_STATE_READY;
      case DRAINING -> Admin.LifecycleState.LIFECYCLE_STATE_DRAINING;
      case QUIESCED -> Admin.LifecycleState.LIFECYCLE_STATE_QUIESCED;
    };
  }

  /**
   * Returns true at once if the lifecycle already holds the target. Otherwise it registers a
   * listener that counts down a one-shot latch when a transition lands on the target, and waits on
   * that latch.
   */
  private boolean awaitLifecycleState(ServerLifecycle.State target, Duration timeout)
      throws InterruptedException {
    if (serverLifecycle.getState() == target) {
      return true;
    }

    CountDownLatch latch = new CountDownLatch(1);
    AutoCloseable handle =
        serverLifecycle.addListener(
            (previous, current) -> {
              if (current == target) {
                latch.countDown();
              }
            });

    try {
      // The timeout is floored at 1 millisecond, so a zero Duration still waits briefly.
      // latch.await returns false on timeout, and drain turns that into DEADLINE_EXCEEDED.
      return latch.await(Math.max(1L, timeout.toMillis()), TimeUnit.MILLISECONDS);
    } finally {
      // The listener handle is closed whether the wait succeeded, timed out or was interrupted. An
      // exception from close is swallowed, so it cannot replace the wait's result or its
      // InterruptedException.
      try {
        handle.close();
      } catch (Exception ignored) {
      }
    }
  }
}
