/*
 * Serves the ping RPCs, which probe an embedder, reranker or LLM target with a small payload and
 * report latency and byte counts. Both the bidirectional stream and the single-shot call turn
 * their request into a PingConfig and pass it to buildSessionContext. That method parses and
 * resolves the target id, checks the type hint and permissions, and sanitizes the limits into a
 * SessionContext. The stream then runs executePingSession, which sends clamp notices, one
 * PingResult per probe and a closing PingSummary; pingOnce runs one probe through
 * executeSingleProbe. Each probe obtains a client from the matching factory in Config, and
 * performProbe dispatches to a per-type method that returns a ProbeOutcome.
 */
package com.lanvivio;

import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.AuditInfo;
import com.lanvivio.db.InferenceTargetResolver;
import com.lanvivio.db.InferenceTargetResolver.ResolvedTarget;
import com.lanvivio.db.InferenceTargetResolver.TargetType;
import com.lanvivio.db.LLM;
import com.lanvivio.db.Memory;
import com.lanvivio.db.MemoryChunk;
import com.lanvivio.db.util.DbUtil;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.embeddings.EmbeddingCallContext;
import com.lanvivio.embeddings.EmbeddingInference;
import com.lanvivio.embeddings.EmbeddingInferenceFactory;
import com.lanvivio.llms.LLMInference;
import com.lanvivio.llms.LLMInferenceFactory;
import com.lanvivio.rerankers.Reranker;
import com.lanvivio.rerankers.RerankerInferenceFactory;
import com.lanvivio.security.AuthInterceptor;
import com.lanvivio.security.Permission;
import com.lanvivio.security.User;
import com.lanvivio.vector.DenseFloat32Vector;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.protobuf.ByteString;
import com.openai.errors.OpenAIServiceException;
import com.openai.models.chat.completions.ChatCompletion;
import com.openai.models.chat.completions.ChatCompletionCreateParams;
import com.openai.models.chat.completions.ChatCompletionMessage;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.MemoryOuterClass;
import lanvivio.v1.Ping;
import lanvivio.v1.Ping.EndpointInfo;
import lanvivio.v1.Ping.PayloadType;
import lanvivio.v1.Ping.PingClientMessage;
import lanvivio.v1.Ping.PingConfig;
import lanvivio.v1.Ping.PingNotice;
import lanvivio.v1.Ping.PingOnceRequest;
import lanvivio.v1.Ping.PingResult;
import lanvivio.v1.Ping.PingServerMessage;
import lanvivio.v1.Ping.PingSummary;
import lanvivio.v1.Ping.PingTiming;
import lanvivio.v1.PingServiceGrpc;

import io.grpc.Context;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

public class PingServiceImpl extends PingServiceGrpc.PingServiceImplBase {

  /**
   * These defaults and limits are applied in sanitizeConfig. A count of zero or less becomes 4, a
   * zero interval becomes 1000 ms, a zero timeout becomes 5000 ms, and an absent payload is
   * generated at 64 bytes. Counts above 100 and payload sizes above 8192 bytes are reduced to
   * those limits, and each reduction adds a notice.
   */
  private static final int DEFAULT_COUNT = 4;
  private static final long DEFAULT_INTERVAL_MS = 1_000L;
  private static final long DEFAULT_TIMEOUT_MS = 5_000L;
  private static final int DEFAULT_PAYLOAD_BYTES = 64;
  private static final int MAX_ALLOWED_COUNT = 100;
  private static final int MAX_PAYLOAD_BYTES = 8 * 1024; // 8 KiB safety limit

  /**
   * Bundles the dependencies. The data source also backs the resolver built in the constructor.
   * Each factory is asked for a new client every time prepareProbeResources runs, which is once
   * per stream session or per single probe.
   */
  public record Config(
      HikariDataSource dataSource,
      EmbeddingInferenceFactory embeddingInferenceFactory,
      RerankerInferenceFactory rerankerInferenceFactory,
      LLMInferenceFactory llmInferenceFactory) {}

  private final Config config;
  /**
   * Maps a target UUID to its resource row, type, owner and endpoint details; it is shared by
   * every call on this service instance.
   */
  private final InferenceTargetResolver resolver;

  public PingServiceImpl(Config config) {
    this.config = config;
    this.resolver = new InferenceTargetResolver(config.dataSource());
  }

  @Override
  public StreamObserver<PingClientMessage> ping(
      StreamObserver<PingServerMessage> responseObserver) {

    // The user comes from the gRPC Context entry that AuthInterceptor fills in, so null means no
    // authenticated user was attached to this call.
    final User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found for ping stream");
      responseObserver.onError(
          Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      // The response has already failed at this point, so this observer drops anything the client
      // still sends instead of writing to a closed response.
      return new StreamObserver<>() {
        @Override
        public void onNext(PingClientMessage value) {}

        @Override
        public void onError(Throwable t) {}

        @Override
        public void onCompleted() {}
      };
    }

    return new StreamObserver<>() {
      // Per-stream state. configured records that a config message arrived, even one that failed
      // validation. terminalEventSent records that onError or onCompleted has already gone to the
      // client, after which every inbound message is ignored.
      private boolean configured = false;
      private boolean terminalEventSent = false;

      @Override
      public void onNext(PingClientMessage message) {
        if (terminalEventSent) {
          Logger.debug("Ignoring ping message after stream termination");
          return;
        }

        // Only the first config message starts a session. A second one ends the stream with
        // INVALID_ARGUMENT, even if the first session has already finished.
        if (message.hasConfig()) {
          if (configured) {
            terminalEventSent = true;
            responseObserver.onError(
                Status.INVALID_ARGUMENT
                    .withDescription("Ping configuration was already supplied")
                    .asRuntimeException());
            return;
          }
          // Set before validation, so a rejected config still counts as supplied and onCompleted
          // does not send a second error.
          configured = true;

          StatusOr<SessionContext> contextOr =
              buildSessionContext(authenticatedUser, message.getConfig());
          if (contextOr.isNotOk()) {
            terminalEventSent = true;
            responseObserver.onError(contextOr.getStatus().toGrpcStatus().asRuntimeException());
            return;
          }

          SessionContext sessionContext = contextOr.getValue();
          try {
            // Runs the whole session synchronously, including the pauses between probes, on the
            // thread that delivered this message. executePingSession calls onCompleted itself, so
            // the flag only makes later messages be ignored.
            executePingSession(sessionContext, responseObserver);
            terminalEventSent = true;
          } catch (StatusRuntimeException e) {
            terminalEventSent = true;
            responseObserver.onError(e);
          }
        } else if (message.hasControl()) {
          // Control messages are answered with a notice and do not end the stream, so the client
          // may still send its config afterwards.
          PingNotice notice =
              PingNotice.newBuilder()
                  .setCode("CONTROL_UNSUPPORTED")
                  .setMessage("Ping control actions are not supported yet.")
                  .build();
          responseObserver.onNext(PingServerMessage.newBuilder().setNotice(notice).build());
        } else {
          terminalEventSent = true;
          responseObserver.onError(
              Status.INVALID_ARGUMENT
                  .withDescription("Unsupported ping message type")
                  .asRuntimeException());
        }
      }

      @Override
      public void onError(Throwable t) {
        // Only logs. A running session notices cancellation through the gRPC Context in
        // executePingSession, not through this callback.
        Logger.warn(t, "Ping stream terminated by client error");
      }

      @Override
      public void onCompleted() {
        // The client half-closed without ever sending a config. When a config did arrive, the
        // session or its error has already closed the response, so nothing is sent here.
        if (!configured && !terminalEventSent) {
          responseObserver.onError(
              Status.INVALID_ARGUMENT
                  .withDescription("Ping configuration must be provided")
                  .asRuntimeException());
        }
      }
    };
  }

  @Override
  public void pingOnce(PingOnceRequest request, StreamObserver<PingResult> responseObserver) {
    final User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found for PingOnce");
      responseObserver.onError(
          Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    // Reuses the streaming validation by building an equivalent config with a count of 1. The zero
    // interval becomes the 1000 ms default in sanitizeConfig, but executeSingleProbe never pauses,
    // so that value has no effect.
    PingConfig.Builder configBuilder =
        PingConfig.newBuilder()
            .setTargetId(request.getTargetId())
            .setTargetTypeHint(request.getTargetTypeHint())
            .setCount(1)
            .setIntervalMs(0)
            .setTimeoutMs(request.getTimeoutMs());

    if (request.getPayloadType() != PayloadType.PAYLOAD_TYPE_UNSPECIFIED) {
      configBuilder.setPayloadType(request.getPayloadType());
    }

    // Copies whichever payload variant the request set. When neither is set, sanitizeConfig
    // generates the default 64-byte payload for the target type.
    switch (request.getPayloadVariantCase()) {
      case PAYLOAD:
        configBuilder.setPayload(request.getPayload());
        break;
      case PAYLOAD_SIZE_BYTES:
        configBuilder.setPayloadSizeBytes(request.getPayloadSizeBytes());
        break;
      case PAYLOADVARIANT_NOT_SET:
      default:
        break;
    }

    StatusOr<SessionContext> contextOr = buildSessionContext(authenticatedUser, configBuilder.build());
    if (contextOr.isNotOk()) {
      responseObserver.onError(contextOr.getStatus().toGrpcStatus().asRuntimeException());
      return;
    }

    SessionContext sessionContext = contextOr.getValue();
    try {
      // Any StatusRuntimeException thrown while building the client is returned to the caller as
      // the call's error, and no result is sent.
      SingleProbeResult probeResult = executeSingleProbe(sessionContext);
      responseObserver.onNext(probeResult.result());
      responseObserver.onCompleted();
    } catch (StatusRuntimeException e) {
      responseObserver.onError(e);
    }
  }

  private StatusOr<SessionContext> buildSessionContext(User user, PingConfig configMessage) {
    // An empty byte string is rejected here with its own message, before UuidUtil tries to parse
    // it.
    if (configMessage.getTargetId().isEmpty()) {
      return StatusOr.ofStatus(
          com.lanvivio.common.status.Status.invalidArgument("target_id is required"));
    }

    StatusOr<UUID> targetIdOr = UuidUtil.fromProtoBytes(configMessage.getTargetId());
    if (targetIdOr.isNotOk()) {
      return StatusOr.ofStatus(targetIdOr.getStatus());
    }
    UUID targetId = targetIdOr.getValue();

    // Resolution failures, such as an unknown id, pass through with the resolver's own status.
    StatusOr<ResolvedTarget> resolvedOr = resolver.resolveSingle(targetId);
    if (resolvedOr.isNotOk()) {
      return StatusOr.ofStatus(resolvedOr.getStatus());
    }

    ResolvedTarget resolvedTarget = resolvedOr.getValue();

    // The hint is optional; when present, it must equal the resolved type after the mapping in
    // mapTargetType, or the call fails with INVALID_ARGUMENT.
    if (configMessage.getTargetTypeHint() != Ping.TargetType.TARGET_TYPE_UNSPECIFIED) {
      Ping.TargetType expectedType = mapTargetType(resolvedTarget.targetType());
      if (configMessage.getTargetTypeHint() != expectedType) {
        return StatusOr.ofStatus(
            com.lanvivio.common.status.Status.invalidArgument(
                "Target type hint does not match resolved resource type"));
      }
    }

    // Permissions are checked only after resolution, because ownership comes from the resolved
    // row.
    com.lanvivio.common.status.Status permissionStatus = verifyPermissions(user, resolvedTarget);
    if (permissionStatus.isError()) {
      return StatusOr.ofStatus(permissionStatus);
    }

    StatusOr<SanitizedConfig> sanitizedConfigOr = sanitizeConfig(configMessage, resolvedTarget);
    if (sanitizedConfigOr.isNotOk()) {
      return StatusOr.ofStatus(sanitizedConfigOr.getStatus());
    }

    SanitizedConfig sanitizedConfig = sanitizedConfigOr.getValue();
    // The sanitized targetId is the resolved target's id, not the raw bytes from the request.
    EndpointInfo endpointInfo = buildEndpointInfo(resolvedTarget, sanitizedConfig.targetId());

    return StatusOr.ofValue(new SessionContext(resolvedTarget, sanitizedConfig, endpointInfo));
  }

  /**
   * Chooses the ANY and OWN permission pair for the target type. An owner passes with either
   * permission, while anyone else needs the ANY permission. For example, a user who holds only
   * PING_LLM_OWN can ping their own LLM but gets PERMISSION_DENIED on someone else's.
   */
  private com.lanvivio.common.status.Status verifyPermissions(User user, ResolvedTarget target) {
    UUID ownerId = target.ownerId();
    // A target with no owner id is treated as owned by nobody, so only the ANY permission admits
    // it.
    boolean isOwner = ownerId != null && ownerId.equals(user.getId());

    Permission anyPermission;
    Permission ownPermission;
    switch (target.targetType()) {
      case EMBEDDER:
        anyPermission = Permission.PING_EMBEDDER_ANY;
        ownPermission = Permission.PING_EMBEDDER_OWN;
        break;
      case RERANKER:
        anyPermission = Permission.PING_RERANKER_ANY;
        ownPermission = Permission.PING_RERANKER_OWN;
        break;
      case LLM:
        anyPermission = Permission.PING_LLM_ANY;
        ownPermission = Permission.PING_LLM_OWN;
        break;
      default:
        return com.lanvivio.common.status.Status.permissionDenied("Unsupported target type");
    }

    boolean hasAny = user.hasPermission(anyPermission);
    boolean hasOwn = user.hasPermission(ownPermission);

    if (isOwner) {
      if (!hasAny && !hasOwn) {
        return com.lanvivio.common.status.Status.permissionDenied("Permission denied");
      }
    } else if (!hasAny) {
      return com.lanvivio.common.status.Status.permissionDenied("Permission denied");
    }

    return com.lanvivio.common.status.Status.ok();
  }

  private StatusOr<SanitizedConfig> sanitizeConfig(PingConfig configMessage, ResolvedTarget target) {
    List<PingNotice> notices = new ArrayList<>();
    Map<String, String> appliedLimits = new HashMap<>();

    // Zero and negative counts both fall back to the default. The clamp notice reports the
    // original request, so a request for 250 reads requested 250, applied 100.
    int count = configMessage.getCount();
    if (count <= 0) {
      count = DEFAULT_COUNT;
    }
    if (count > MAX_ALLOWED_COUNT) {
      notices.add(
          PingNotice.newBuilder()
              .setCode("COUNT_CLAMPED")
              .setMessage("Probe count reduced to maximum allowed value")
              .putDetails("requested", String.valueOf(configMessage.getCount()))
              .putDetails("applied", String.valueOf(MAX_ALLOWED_COUNT))
              .build());
      appliedLimits.put("max_count", String.valueOf(MAX_ALLOWED_COUNT));
      count = MAX_ALLOWED_COUNT;
    }

    // Negative values are rejected, not clamped, and zero means use the default. Because of this,
    // an interval of 0 can never reach the session loop.
    long intervalMs = configMessage.getIntervalMs();
    if (intervalMs < 0) {
      return StatusOr.ofStatus(
          com.lanvivio.common.status.Status.invalidArgument("interval_ms cannot be negative"));
    }
    if (intervalMs == 0) {
      intervalMs = DEFAULT_INTERVAL_MS;
    }

    long timeoutMs = configMessage.getTimeoutMs();
    if (timeoutMs < 0) {
      return StatusOr.ofStatus(
          com.lanvivio.common.status.Status.invalidArgument("timeout_ms cannot be negative"));
    }
    if (timeoutMs == 0) {
      timeoutMs = DEFAULT_TIMEOUT_MS;
    }

    // Probes always run one at a time. Any request above 1 is reduced to 1, with a notice and an
    // applied-limit entry, while zero or less silently becomes 1.
    int maxInFlight = configMessage.getMaxInFlight();
    if (maxInFlight <= 0) {
      maxInFlight = 1;
    }
    if (maxInFlight > 1) {
      notices.add(
          PingNotice.newBuilder()
              .setCode("CONCURRENCY_CLAMPED")
              .setMessage("max_in_flight reduced to 1 for current implementation")
              .putDetails("requested", String.valueOf(configMessage.getMaxInFlight()))
              .putDetails("applied", "1")
              .build());
      appliedLimits.put("max_in_flight", "1");
      maxInFlight = 1;
    }

    // An unspecified type is treated as text here, before the binary check and payload generation.
    PayloadType payloadType =
        configMessage.getPayloadType() == PayloadType.PAYLOAD_TYPE_UNSPECIFIED
            ? PayloadType.PAYLOAD_TYPE_TEXT
            : configMessage.getPayloadType();

    if (payloadType == PayloadType.PAYLOAD_TYPE_BINARY) {
      return StatusOr.ofStatus(
          com.lanvivio.common.status.Status.invalidArgument("Binary payloads are not supported"));
    }

    String payloadText = null;
    int payloadBytes = 0;
    switch (configMessage.getPayloadVariantCase()) {
      case PAYLOAD:
        ByteString payload = configMessage.getPayload();
        // payloadBytes is the size of the bytes as received, not of the decoded text, which is
        // what the probes actually send.
        payloadText = payload.toStringUtf8();
        payloadBytes = payload.size();
        break;
      case PAYLOAD_SIZE_BYTES:
        // The proto int is read as unsigned, so a wrapped value such as -1 becomes 4294967295 and
        // is then clamped to 8192 rather than treated as negative.
        long requested = Integer.toUnsignedLong(configMessage.getPayloadSizeBytes());
        if (requested > MAX_PAYLOAD_BYTES) {
          notices.add(
              PingNotice.newBuilder()
                  .setCode("PAYLOAD_CLAMPED")
                  .setMessage("payload_size_bytes reduced to maximum allowed value")
                  .putDetails("requested", String.valueOf(requested))
                  .putDetails("applied", String.valueOf(MAX_PAYLOAD_BYTES))
                  .build());
          appliedLimits.put("max_payload_bytes", String.valueOf(MAX_PAYLOAD_BYTES));
          requested = MAX_PAYLOAD_BYTES;
        }
        // After the clamp, requested is at most 8192, so the cast to int cannot wrap. The byte
        // count is taken again from the generated text.
        payloadText = generatePayloadText(target.targetType(), payloadType, (int) requested);
        payloadBytes = payloadText.getBytes(StandardCharsets.UTF_8).length;
        break;
      case PAYLOADVARIANT_NOT_SET:
        payloadText = generatePayloadText(target.targetType(), payloadType, DEFAULT_PAYLOAD_BYTES);
        payloadBytes = payloadText.getBytes(StandardCharsets.UTF_8).length;
        break;
      default:
        break;
    }

    // The labels are copied into an immutable map so the record does not hold on to the proto's
    // map.
    Map<String, String> labels =
        configMessage.getLabelsMap().isEmpty()
            ? Map.of()
            : Map.copyOf(configMessage.getLabelsMap());

    SanitizedConfig sanitizedConfig =
        new SanitizedConfig(
            target.targetId(),
            count,
            intervalMs,
            timeoutMs,
            maxInFlight,
            configMessage.getJitter(),
            payloadText,
            payloadType,
            payloadBytes,
            labels,
            Collections.unmodifiableList(notices),
            Collections.unmodifiableMap(appliedLimits));

    return StatusOr.ofValue(sanitizedConfig);
  }

  private void executePingSession(SessionContext sessionContext, StreamObserver<PingServerMessage> observer) {
    SanitizedConfig sanitized = sessionContext.sanitizedConfig();

    // Clamp notices go out before any probe result, so the client learns the applied limits first.
    for (PingNotice notice : sanitized.notices()) {
      observer.onNext(PingServerMessage.newBuilder().setNotice(notice).build());
    }

    // This can throw a StatusRuntimeException, which ends the stream in the caller's catch, with
    // no results and no summary.
    ProbeResources probes = prepareProbeResources(sessionContext.resolvedTarget());

    List<Double> latencies = new ArrayList<>();
    long totalBytesSent = 0;
    long totalBytesReceived = 0;
    int responses = 0;
    int okCount = 0;
    int timeoutCount = 0;
    int errorCount = 0;

    // The session start is taken before the first probe, so the duration used for the rates
    // includes client setup time and every pause.
    long sessionStartNs = System.nanoTime();

    // A cancelled call ends the session: no further probe starts, and a pause wakes at once.
    Context context = Context.current();
    CountDownLatch cancelled = new CountDownLatch(1);
    // The listener runs on the cancelling thread through the direct executor. Its countdown makes
    // a pending await return at once, and the loop condition then stops further probes.
    context.addListener(cancelledContext -> cancelled.countDown(), MoreExecutors.directExecutor());

    for (int seq = 1; seq <= sanitized.count() && !context.isCancelled(); seq++) {
      long serverReceiveNs = System.nanoTime();
      ProbeOutcome outcome = performProbe(probes, sanitized);
      long serverSendNs = System.nanoTime();

      // Timeout is judged on the measured time after the probe returns; a slow probe still runs to
      // completion and is then counted as timed out.
      double elapsedMs = (serverSendNs - serverReceiveNs) / 1_000_000.0;
      boolean timedOut = elapsedMs > sanitized.timeoutMs();
      boolean ok = outcome.ok() && !timedOut;

      long serverSendUnixNs = currentUnixNanos();
      // The receive time is derived from the wall-clock send time minus the monotonic elapsed
      // time, so both stamps use one clock. For example, an elapsed time of 2_500_000 ns puts the
      // receive time 2.5 ms before the send time.
      PingTiming timing =
          PingTiming.newBuilder()
              .setServerReceivedTimeUnixNanos(serverSendUnixNs - (serverSendNs - serverReceiveNs))
              .setServerSendTimeUnixNanos(serverSendUnixNs)
              .build();

      PingResult.Builder resultBuilder =
          PingResult.newBuilder()
              .setEndpoint(sessionContext.endpointInfo())
              .setSeq(seq)
              .setBytesSent((int) outcome.bytesSent())
              .setBytesReceived((int) outcome.bytesReceived())
              .setOk(ok)
              .setHttpStatus(outcome.httpStatus())
              .setRttMs(elapsedMs)
              .setTiming(timing)
              .putAllMetadata(outcome.metadata());

      // Each probe lands in exactly one bucket, with timeout taking precedence over a reported
      // error. Only probes in the OK bucket add to the latency list used for the RTT statistics.
      if (timedOut) {
        resultBuilder.setErrorMessage(String.format("Probe exceeded timeout of %d ms", sanitized.timeoutMs()));
        timeoutCount++;
      } else if (!outcome.ok()) {
        if (!Strings.isNullOrEmpty(outcome.errorMessage())) {
          resultBuilder.setErrorMessage(outcome.errorMessage());
        }
        errorCount++;
      } else {
        okCount++;
        latencies.add(elapsedMs);
      }

      observer.onNext(PingServerMessage.newBuilder().setResult(resultBuilder.build()).build());
      responses++;
      totalBytesSent += outcome.bytesSent();
      totalBytesReceived += outcome.bytesReceived();

      // There is no pause after the final probe, so the summary follows the last result
      // immediately.
      if (seq < sanitized.count() && sanitized.intervalMs() > 0) {
        long sleepMs = sanitized.intervalMs();
        if (sanitized.jitter()) {
          // The factor lies in [0.95, 1.05), so a 1000 ms interval becomes a pause of 950 to 1050
          // ms.
          double factor = 0.95 + (ThreadLocalRandom.current().nextDouble() * 0.1);
          sleepMs = Math.max(0, Math.round(sanitized.intervalMs() * factor));
        }
        try {
          // Waits on the cancellation latch instead of sleeping, so a cancelled call cuts the
          // pause short.
          cancelled.await(sleepMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
          // The interrupt flag is restored and the loop stops, but the summary and onCompleted
          // below are still sent.
          Thread.currentThread().interrupt();
          Logger.warn("Ping session interrupted during sleep");
          break;
        }
      }
    }

    long sessionDurationNs = System.nanoTime() - sessionStartNs;
    double sessionDurationSeconds = sessionDurationNs / 1_000_000_000.0;

    // These rates count the pauses as well. Four probes with a 1000 ms interval take a little over
    // 3 s, which gives about 1.3 requests per second.
    double requestsPerSecond = sessionDurationSeconds > 0 ? responses / sessionDurationSeconds : 0.0;
    double bytesPerSecond =
        sessionDurationSeconds > 0
            ? (totalBytesSent + totalBytesReceived) / sessionDurationSeconds
            : 0.0;

    // requests reports the configured count while responses counts the probes actually run, so a
    // cancelled session shows fewer responses than requests.
    PingSummary.Builder summaryBuilder =
        PingSummary.newBuilder()
            .setEndpoint(sessionContext.endpointInfo())
            .setRequests(sanitized.count())
            .setResponses(responses)
            .setOk(okCount)
            .setTimeouts(timeoutCount)
            .setErrors(errorCount)
            .setRequestsPerSecond(requestsPerSecond)
            .setBytesPerSecond(bytesPerSecond)
            .putAllAppliedLimits(sanitized.appliedLimits());

    // The RTT fields are left unset when no probe succeeded. Their values come only from OK
    // probes.
    if (!latencies.isEmpty()) {
      summaryBuilder
          .setRttMinMs(Collections.min(latencies))
          .setRttMaxMs(Collections.max(latencies))
          .setRttAvgMs(latencies.stream().mapToDouble(Double::doubleValue).average().orElse(0.0))
          .setRttP50Ms(percentile(latencies, 0.5))
          .setRttP90Ms(percentile(latencies, 0.9))
          .setRttP99Ms(percentile(latencies, 0.99));
    }

    observer.onNext(PingServerMessage.newBuilder().setSummary(summaryBuilder.build()).build());
    observer.onCompleted();
  }

  /**
   * Performs the same measurement and classification as one iteration of the session loop, always
   * with seq 1. It does not count anything and does not touch the observer.
   */
  private SingleProbeResult executeSingleProbe(SessionContext sessionContext) {
    ProbeResources probes = prepareProbeResources(sessionContext.resolvedTarget());
    SanitizedConfig sanitized = sessionContext.sanitizedConfig();

    long serverReceiveNs = System.nanoTime();
    ProbeOutcome outcome = performProbe(probes, sanitized);
    long serverSendNs = System.nanoTime();

    double elapsedMs = (serverSendNs - serverReceiveNs) / 1_000_000.0;
    boolean timedOut = elapsedMs > sanitized.timeoutMs();
    boolean ok = outcome.ok() && !timedOut;

    long serverSendUnixNs = currentUnixNanos();
    PingTiming timing =
        PingTiming.newBuilder()
            .setServerReceivedTimeUnixNanos(serverSendUnixNs - (serverSendNs - serverReceiveNs))
            .setServerSendTimeUnixNanos(serverSendUnixNs)
            .build();

    PingResult.Builder builder =
        PingResult.newBuilder()
            .setEndpoint(sessionContext.endpointInfo())
            .setSeq(1)
            .setBytesSent((int) outcome.bytesSent())
            .setBytesReceived((int) outcome.bytesReceived())
            .setOk(ok)
            .setHttpStatus(outcome.httpStatus())
            .setRttMs(elapsedMs)
            .setTiming(timing)
            .putAllMetadata(outcome.metadata());

    if (timedOut) {
      builder.setErrorMessage(String.format("Probe exceeded timeout of %d ms", sanitized.timeoutMs()));
    } else if (!outcome.ok() && !Strings.isNullOrEmpty(outcome.errorMessage())) {
      builder.setErrorMessage(outcome.errorMessage());
    }

    return new SingleProbeResult(builder.build());
  }

  /**
   * Builds the client for the target's type and leaves the other two slots null. A factory failure
   * becomes that status's gRPC exception, and any other exception is wrapped as INTERNAL with the
   * original as its cause.
   */
  private ProbeResources prepareProbeResources(ResolvedTarget target) {
    try {
      switch (target.targetType()) {
        case EMBEDDER:
          StatusOr<EmbeddingInference> inferenceOr =
              config.embeddingInferenceFactory().createInferenceClient(target.targetId());
          if (inferenceOr.isNotOk()) {
            throw inferenceOr.getStatus().toGrpcStatus().asRuntimeException();
          }
          return new ProbeResources(inferenceOr.getValue(), null, null, target);
        case RERANKER:
          StatusOr<Reranker> rerankerOr =
              config.rerankerInferenceFactory().createRerankerClient(target.targetId());
          if (rerankerOr.isNotOk()) {
            throw rerankerOr.getStatus().toGrpcStatus().asRuntimeException();
          }
          return new ProbeResources(null, rerankerOr.getValue(), null, target);
        case LLM:
          StatusOr<LLMInference> llmOr =
              config.llmInferenceFactory().createInferenceClient(target.targetId());
          if (llmOr.isNotOk()) {
            throw llmOr.getStatus().toGrpcStatus().asRuntimeException();
          }
          return new ProbeResources(null, null, llmOr.getValue(), target);
      }
      // Reached only if the switch matched no case. The IllegalStateException is caught below and
      // turned into INTERNAL.
      throw new IllegalStateException("Unsupported target type: " + target.targetType());
    } catch (StatusRuntimeException e) {
      // Rethrown as is, so factory statuses are not rewrapped as INTERNAL by the general catch
      // below.
      throw e;
    } catch (Exception e) {
      throw Status.INTERNAL.withDescription("Failed to prepare ping resources: " + e.getMessage())
          .withCause(e)
          .asRuntimeException();
    }
  }

  /**
   * Uses the slot that prepareProbeResources filled for the same target type, so the client passed
   * in is the non-null one.
   */
  private ProbeOutcome performProbe(ProbeResources resources, SanitizedConfig config) {
    return switch (resources.target().targetType()) {
      case EMBEDDER -> pingEmbedder(resources.embeddingInference(), config);
      case RERANKER -> pingReranker(resources.reranker(), resources.target(), config);
      case LLM -> pingLLM(resources.llmInference(), resources.target(), config);
    };
  }

  /**
   * Embeds the payload text with the diagnostic call context. Failures map the status code to its
   * HTTP code and record the code's name in the metadata.
   */
  private ProbeOutcome pingEmbedder(EmbeddingInference inference, SanitizedConfig config) {
    Stopwatch stopwatch = Stopwatch.createStarted();
    StatusOr<List<DenseFloat32Vector>> vectorsOr =
        inference.embed(EmbeddingCallContext.DIAGNOSTIC, config.payloadText());
    stopwatch.stop();

    if (vectorsOr.isNotOk()) {
      com.lanvivio.common.status.Status status = vectorsOr.getStatus();
      return ProbeOutcome.failure(
          config.payloadSizeBytes(),
          0,
          stopwatch.elapsed(TimeUnit.MILLISECONDS),
          status.getCode().getHttpCode(),
          status.getMessage(),
          Map.of("status_code", status.getCode().name()));
    }

    List<DenseFloat32Vector> vectors = vectorsOr.getValue();
    // Only the first vector's dimension is used. A 768-dimension result counts as 768 × 4 = 3072
    // bytes received, whatever the vector count.
    int dimension = vectors.isEmpty() ? 0 : vectors.getFirst().getDimension();
    long bytesReceived = (long) dimension * Float.BYTES;

    Map<String, String> metadata = new HashMap<>();
    metadata.put("vector_dimension", String.valueOf(dimension));
    metadata.put("vector_count", String.valueOf(vectors.size()));

    return ProbeOutcome.success(
        config.payloadSizeBytes(),
        bytesReceived,
        stopwatch.elapsed(TimeUnit.MILLISECONDS),
        200,
        metadata);
  }

  /**
   * Reranks two synthetic results against the payload used as the query. bytesSent is an estimate
   * from the query and chunk texts, and bytesReceived is always 0.
   */
  private ProbeOutcome pingReranker(Reranker reranker, ResolvedTarget target, SanitizedConfig config) {
    List<LanvivioResultSet.RetrievalResult> inputs = buildSyntheticRetrievalResults(config.payloadText(), target);

    Stopwatch stopwatch = Stopwatch.createStarted();
    StatusOr<List<LanvivioResultSet.RetrievalResult>> rerankedOr =
        reranker.rerank(config.payloadText(), inputs);
    stopwatch.stop();

    if (rerankedOr.isNotOk()) {
      com.lanvivio.common.status.Status status = rerankedOr.getStatus();
      return ProbeOutcome.failure(
          estimateRerankerPayloadBytes(inputs, config.payloadText()),
          0,
          stopwatch.elapsed(TimeUnit.MILLISECONDS),
          status.getCode().getHttpCode(),
          status.getMessage(),
          Map.of("status_code", status.getCode().name()));
    }

    List<LanvivioResultSet.RetrievalResult> reranked = rerankedOr.getValue();
    Map<String, String> metadata = new HashMap<>();
    metadata.put("input_items", String.valueOf(inputs.size()));
    metadata.put("output_items", String.valueOf(reranked.size()));
    // Takes the score of the first item in the returned list, formatted with four decimals, or
    // 0.0000 when the list is empty.
    double topScore = reranked.isEmpty() ? 0.0 : reranked.getFirst().score();
    metadata.put("top_score", String.format("%.4f", topScore));

    long bytesSent = estimateRerankerPayloadBytes(inputs, config.payloadText());

    return ProbeOutcome.success(
        bytesSent,
        0,
        stopwatch.elapsed(TimeUnit.MILLISECONDS),
        200,
        metadata);
  }

  /**
   * Sends the payload as a single user message with a 16-token cap through the OpenAI-style
   * client. Provider errors keep their HTTP status and codes, and any other exception is reported
   * as 500 with the exception's class name.
   */
  private ProbeOutcome pingLLM(LLMInference llmInference, ResolvedTarget target, SanitizedConfig config) {
    LLM resolvedLlm = target.llm().orElse(null);
    // With no LLM record available, sampling is assumed to be supported. With a record, the
    // capabilities flag must be present and true.
    boolean supportsSampling =
        resolvedLlm == null
            || (resolvedLlm.capabilities() != null
                && resolvedLlm.capabilities().getSupportsSamplingParameters());

    ChatCompletionCreateParams.Builder builder =
        ChatCompletionCreateParams.builder()
            .model(target.modelIdentifier())
            .maxCompletionTokens(16L)
            .addUserMessage(config.payloadText());

    if (supportsSampling) {
      builder.temperature(0.0);
    }

    Stopwatch stopwatch = Stopwatch.createStarted();
    try {
      ChatCompletion completion =
          llmInference.getClient().chat().completions().create(builder.build());
      stopwatch.stop();

      // A reply with no choices, or with a first choice that has no text, counts as an empty
      // completion of zero bytes received.
      String completionText = "";
      if (!completion.choices().isEmpty()) {
        ChatCompletionMessage message = completion.choices().getFirst().message();
        completionText = message.content().orElse("");
      }

      Map<String, String> metadata = new HashMap<>();
      metadata.put("choice_count", String.valueOf(completion.choices().size()));
      metadata.put("completion_id", completion.id());

      long bytesReceived = completionText.getBytes(StandardCharsets.UTF_8).length;
      return ProbeOutcome.success(
          config.payloadSizeBytes(),
          bytesReceived,
          stopwatch.elapsed(TimeUnit.MILLISECONDS),
          200,
          metadata);
    } catch (OpenAIServiceException e) {
      // The stopwatch is stopped separately in each path, so the recorded time ends where the call
      // returned or threw.
      stopwatch.stop();
      Map<String, String> metadata = new HashMap<>();
      e.code().ifPresent(code -> metadata.put("provider_code", code));
      e.param().ifPresent(param -> metadata.put("provider_param", param));
      return ProbeOutcome.failure(
          config.payloadSizeBytes(),
          0,
          stopwatch.elapsed(TimeUnit.MILLISECONDS),
          e.statusCode(),
          e.getMessage(),
          metadata);
    } catch (Exception e) {
      stopwatch.stop();
      return ProbeOutcome.failure(
          config.payloadSizeBytes(),
          0,
          stopwatch.elapsed(TimeUnit.MILLISECONDS),
          500,
          e.getMessage(),
          Map.of("exception", e.getClass().getSimpleName()));
    }
  }

  private List<LanvivioResultSet.RetrievalResult> buildSyntheticRetrievalResults(
      String payloadText, ResolvedTarget target) {
    List<LanvivioResultSet.RetrievalResult> results = new ArrayList<>();
    // Targets without an owner get a random owner id, since the audit fields and memory protos
    // require one.
    UUID ownerId = target.ownerId() != null ? target.ownerId() : UuidUtil.newV7();
    Instant now = Instant.now();

    // Builds two items. The second has the text with " sample" appended, and the scores are -0.1
    // and -0.2, so the input order is known before reranking.
    for (int i = 0; i < 2; i++) {
      UUID memoryId = UuidUtil.newV7();
      UUID chunkId = UuidUtil.newV7();
      UUID spaceId = UuidUtil.newV7();

      AuditInfo audit = new AuditInfo(now, now, ownerId, ownerId);

      // Both chunks share the offsets 0 to payloadText.length(), counted in chars, even though the
      // second chunk's text is longer.
      MemoryChunk chunk =
          new MemoryChunk(
              chunkId,
              memoryId,
              i,
              payloadText + (i == 0 ? "" : " sample"),
              Memory.ProcessingStatus.COMPLETED,
              0,
              payloadText.length(),
              audit);

      LanvivioResultSet.RetrievalResult retrievalResult =
          new LanvivioResultSet.RetrievalResult(
              chunk,
              buildSyntheticMemoryProto(memoryId, spaceId, ownerId, now),
              -0.1 * (i + 1),
              target.targetId(),
              spaceId);

      results.add(retrievalResult);
    }

    return results;
  }

  /**
   * Builds the minimal memory proto that goes with each synthetic chunk, using the same ids and
   * one timestamp for both creation and update.
   */
  private MemoryOuterClass.Memory buildSyntheticMemoryProto(
      UUID memoryId, UUID spaceId, UUID ownerId, Instant timestamp) {
    return MemoryOuterClass.Memory.newBuilder()
        .setMemoryId(UuidUtil.toProtoBytes(memoryId))
        .setSpaceId(UuidUtil.toProtoBytes(spaceId))
        .setContentType("text/plain")
        .setProcessingStatus(MemoryOuterClass.ProcessingStatus.COMPLETED)
        .setCreatedAt(DbUtil.toProtoTimestamp(timestamp))
        .setUpdatedAt(DbUtil.toProtoTimestamp(timestamp))
        .setCreatedById(UuidUtil.toProtoBytes(ownerId))
        .setUpdatedById(UuidUtil.toProtoBytes(ownerId))
        .build();
  }

  /**
   * Adds the UTF-8 size of the query to that of every non-null chunk text. A 64-byte query with
   * chunks of 64 and 71 bytes gives 199.
   */
  private long estimateRerankerPayloadBytes(
      List<LanvivioResultSet.RetrievalResult> results, String query) {
    long total = query.getBytes(StandardCharsets.UTF_8).length;
    for (LanvivioResultSet.RetrievalResult result : results) {
      String text = result.getChunkText();
      if (text != null) {
        total += text.getBytes(StandardCharsets.UTF_8).length;
      }
    }
    return total;
  }

  /**
   * Interpolates linearly between the two closest ranks of a sorted copy. For [10, 20, 30, 40] at
   * 0.9, the rank is 0.9 × 3 = 2.7, which gives 30 × 0.3 + 40 × 0.7 = 37. A single value is
   * returned for every percentile.
   */
  private double percentile(List<Double> values, double percentileAsFraction) {
    if (values.isEmpty()) {
      return 0.0;
    }
    List<Double> sorted = new ArrayList<>(values);
    Collections.sort(sorted);
    double rank = percentileAsFraction * (sorted.size() - 1);
    int lowIndex = (int) Math.floor(rank);
    int highIndex = (int) Math.ceil(rank);
    if (lowIndex == highIndex) {
      return sorted.get(lowIndex);
    }
    double weight = rank - lowIndex;
    return sorted.get(lowIndex) * (1.0 - weight) + sorted.get(highIndex) * weight;
  }

  /**
   * Picks a base text from the payload and target types, then repeats or cuts it to exactly
   * requestedBytes. The LLM text asks for a short reply so the 16-token cap is enough.
   */
  private String generatePayloadText(
      TargetType targetType, PayloadType payloadType, int requestedBytes) {
    final String base;
    switch (payloadType) {
      case PAYLOAD_TYPE_TEXT:
      case PAYLOAD_TYPE_UNSPECIFIED:
        base =
            switch (targetType) {
              case EMBEDDER -> "LanviVio embedder ping";
              case RERANKER -> "LanviVio reranker ping";
              case LLM -> "Respond with the word pong.";
            };
        break;
      case PAYLOAD_TYPE_JSON:
        base = "{\"ping\":true}";
        break;
      default:
        base = "ping";
        break;
    }

    byte[] baseBytes = base.getBytes(StandardCharsets.UTF_8);
    // A request no larger than the base returns its prefix. For example, 5 bytes of the JSON base
    // give {"pin, and 0 bytes give an empty string.
    if (baseBytes.length >= requestedBytes) {
      return new String(baseBytes, 0, requestedBytes, StandardCharsets.UTF_8);
    }

    StringBuilder builder = new StringBuilder(requestedBytes);
    // Char count equals byte count only because the bases are ASCII. For example, 64 bytes of
    // "LanviVio embedder ping" (21 chars) appends the base 4 times (84 chars) and trims to 64.
    while (builder.length() < requestedBytes) {
      builder.append(base);
    }
    if (builder.length() > requestedBytes) {
      builder.setLength(requestedBytes);
    }
    return builder.toString();
  }

  /**
   * Joins the endpoint URL and API path with exactly one slash between them. For example, "host/"
   * and "/v1" give "host/v1", as do "host" and "v1"; a missing path leaves the URL unchanged.
   */
  private EndpointInfo buildEndpointInfo(ResolvedTarget target, UUID targetId) {
    String endpoint = target.endpointUrl();
    if (!Strings.isNullOrEmpty(target.apiPath())) {
      if (endpoint.endsWith("/") && target.apiPath().startsWith("/")) {
        endpoint = endpoint + target.apiPath().substring(1);
      } else if (!endpoint.endsWith("/") && !target.apiPath().startsWith("/")) {
        endpoint = endpoint + "/" + target.apiPath();
      } else {
        endpoint = endpoint + target.apiPath();
      }
    }

    return EndpointInfo.newBuilder()
        .setTargetType(mapTargetType(target.targetType()))
        .setTargetId(UuidUtil.toProtoBytes(targetId))
        .setResolvedEndpoint(endpoint)
        .setProvider(target.providerName())
        .setModelIdentifier(target.modelIdentifier())
        .build();
  }

  /**
   * Maps the resolver's enum onto the proto enum; the switch covers all three cases without a
   * default.
   */
  private Ping.TargetType mapTargetType(TargetType targetType) {
    return switch (targetType) {
      case EMBEDDER -> Ping.TargetType.TARGET_TYPE_EMBEDDER;
      case RERANKER -> Ping.TargetType.TARGET_TYPE_RERANKER;
      case LLM -> Ping.TargetType.TARGET_TYPE_LLM;
    };
  }

  /**
   * Everything a session needs after validation, produced only by buildSessionContext.
   */
  private record SessionContext(
      ResolvedTarget resolvedTarget,
      SanitizedConfig sanitizedConfig,
      EndpointInfo endpointInfo) {}

  /**
   * The validated request. The count, interval and timeout are positive, maxInFlight is 1, and the
   * notices and applied limits are unmodifiable views handed to the client.
   */
  private record SanitizedConfig(
      UUID targetId,
      int count,
      long intervalMs,
      long timeoutMs,
      int maxInFlight,
      boolean jitter,
      String payloadText,
      PayloadType payloadType,
      int payloadSizeBytes,
      Map<String, String> labels,
      List<PingNotice> notices,
      Map<String, String> appliedLimits) {}

  /**
   * Exactly one client slot is non-null, the one matching target.targetType().
   */
  private record ProbeResources(
      @Nullable EmbeddingInference embeddingInference,
      @Nullable Reranker reranker,
      @Nullable LLMInference llmInference,
      ResolvedTarget target) {}

  /**
   * The result of one probe, before any timeout is applied. ok and the HTTP status come from the
   * target call, and executePingSession may still mark the probe as timed out.
   */
  private record ProbeOutcome(
      boolean ok,
      long bytesSent,
      long bytesReceived,
      double rttMs,
      int httpStatus,
      @Nullable String errorMessage,
      Map<String, String> metadata) {
    /**
     * Success stores an empty error message, never null, so callers can test it with
     * Strings.isNullOrEmpty.
     */
    static ProbeOutcome success(
        long bytesSent,
        long bytesReceived,
        double rttMs,
        int httpStatus,
        Map<String, String> metadata) {
      return new ProbeOutcome(true, bytesSent, bytesReceived, rttMs, httpStatus, "", metadata);
    }

    static ProbeOutcome failure(
        long bytesSent,
        long bytesReceived,
        double rttMs,
        int httpStatus,
        @Nullable String errorMessage,
        Map<String, String> metadata) {
      return new ProbeOutcome(
          false,
          bytesSent,
          bytesReceived,
          rttMs,
          httpStatus,
          errorMessage,
          metadata);
    }
  }

  private record SingleProbeResult(PingResult result) {}

  /**
   * Wall-clock nanoseconds since the epoch, built from whole seconds plus the nanosecond part of
   * the Instant.
   */
  private static long currentUnixNanos() {
    Instant now = Instant.now();
    return now.getEpochSecond() * 1_000_000_000L + now.getNano();
  }

}
