/*
 * Validates ping REST request DTOs and copies their fields into the gRPC PingConfig and
 * PingOnceRequest builders. Each public method checks every field and records each problem in one
 * ValidationErrors collector instead of stopping at the first. It throws only after all fields are
 * checked, so a client sees every error in one response. Optional fields that are null are left
 * unset, so the proto defaults apply. The target id is trimmed, then turned from hex into UUID
 * bytes by convertHexToUuidBytes, which wraps UuidUtil's result in a StatusOr.
 */
package com.lanvivio.rest;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.rest.dto.PayloadType;
import com.lanvivio.rest.dto.PingOnceRequest;
import com.lanvivio.rest.dto.PingStreamRequest;
import com.lanvivio.rest.dto.TargetType;
import com.lanvivio.rest.validation.ValidationErrors;
import com.lanvivio.rest.validation.ValidationException;
import com.google.protobuf.ByteString;

import lanvivio.v1.Ping;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Converts ping REST DTOs to gRPC ping messages, with validation.
 */
public final class PingRequestBuilder {

  /**
   * Keys under which validation errors are reported; each matches the name of the DTO accessor it
   * checks.
   */
  private static final String KEY_TARGET_ID = "targetId";
  private static final String KEY_COUNT = "count";
  private static final String KEY_INTERVAL_MS = "intervalMs";
  private static final String KEY_TIMEOUT_MS = "timeoutMs";
  private static final String KEY_PAYLOAD = "payload";
  private static final String KEY_PAYLOAD_SIZE_BYTES = "payloadSizeBytes";
  private static final String KEY_MAX_IN_FLIGHT = "maxInFlight";

  private PingRequestBuilder() {
  }

  /**
   * The builder may already hold some fields when a later check fails, but it is returned only
   * when no error was recorded.
   */
  public static Ping.PingConfig fromStreamDto(PingStreamRequest dto) throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    Ping.PingConfig.Builder builder = Ping.PingConfig.newBuilder();

    String targetId = dto.targetId();
    // A null, empty or whitespace-only id counts as missing; any other value is parsed after
    // trimming, so surrounding spaces are accepted.
    if (targetId == null || targetId.trim().isEmpty()) {
      errors.add(KEY_TARGET_ID, "targetId field is required");
    } else {
      StatusOr<ByteString> targetIdOr = convertHexToUuidBytes(targetId.trim());
      if (targetIdOr.isNotOk()) {
        String message = targetIdOr.getStatus().getMessage();
        // Uses a generic message when the failed conversion status carries none.
        errors.add(KEY_TARGET_ID, message != null ? message : "Invalid targetId format");
      } else {
        builder.setTargetId(targetIdOr.getValue());
      }
    }

    TargetType targetTypeHint = dto.targetTypeHint();
    if (targetTypeHint != null) {
      builder.setTargetTypeHint(targetTypeHint.toProtoTargetType());
    }

    Integer count = dto.count();
    if (count != null) {
      // Zero passes and is set; only negative values are rejected, and a null count leaves the
      // field unset.
      if (count < 0) {
        errors.add(KEY_COUNT, "count cannot be negative");
      } else {
        builder.setCount(count);
      }
    }

    Integer intervalMs = dto.intervalMs();
    if (intervalMs != null) {
      if (intervalMs < 0) {
        errors.add(KEY_INTERVAL_MS, "intervalMs cannot be negative");
      } else {
        builder.setIntervalMs(intervalMs);
      }
    }

    Integer timeoutMs = dto.timeoutMs();
    if (timeoutMs != null) {
      if (timeoutMs < 0) {
        errors.add(KEY_TIMEOUT_MS, "timeoutMs cannot be negative");
      } else {
        builder.setTimeoutMs(timeoutMs);
      }
    }

    PayloadType payloadType = dto.payloadType();
    if (payloadType != null) {
      builder.setPayloadType(payloadType.toProtoPayloadType());
    }

    String payload = dto.payload();
    Integer payloadSizeBytes = dto.payloadSizeBytes();
    // Sending both is reported once under the payload key, and neither value is set; in that case
    // the sign of payloadSizeBytes is not checked.
    if (payload != null && payloadSizeBytes != null) {
      errors.add(KEY_PAYLOAD, "payload and payloadSizeBytes are mutually exclusive");
    } else if (payload != null) {
      // The text is stored as its UTF-8 bytes, so non-ASCII characters make the payload longer in
      // bytes than in characters.
      builder.setPayload(ByteString.copyFrom(payload, StandardCharsets.UTF_8));
    } else if (payloadSizeBytes != null) {
      if (payloadSizeBytes < 0) {
        errors.add(KEY_PAYLOAD_SIZE_BYTES, "payloadSizeBytes cannot be negative");
      } else {
        builder.setPayloadSizeBytes(payloadSizeBytes);
      }
    }

    Integer maxInFlight = dto.maxInFlight();
    if (maxInFlight != null) {
      if (maxInFlight < 0) {
        errors.add(KEY_MAX_IN_FLIGHT, "maxInFlight cannot be negative");
      } else {
        builder.setMaxInFlight(maxInFlight);
      }
    }

    Boolean jitter = dto.jitter();
    if (jitter != null) {
      builder.setJitter(jitter);
    }

    Map<String, String> labels = dto.labels();
    // An empty map is skipped, which leaves the proto's labels empty just as a null map does.
    if (labels != null && !labels.isEmpty()) {
      builder.putAllLabels(labels);
    }

    // Throws one exception carrying every collected error, so the build below runs only when all
    // fields passed.
    errors.throwIfPresent();
    return builder.build();
  }

  /**
   * Applies the same target, payload and timeout rules as fromStreamDto; count, interval,
   * in-flight limit, jitter and labels are not read here.
   */
  public static Ping.PingOnceRequest fromOnceDto(PingOnceRequest dto) throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    Ping.PingOnceRequest.Builder builder = Ping.PingOnceRequest.newBuilder();

    String targetId = dto.targetId();
    if (targetId == null || targetId.trim().isEmpty()) {
      errors.add(KEY_TARGET_ID, "targetId field is required");
    } else {
      StatusOr<ByteString> targetIdOr = convertHexToUuidBytes(targetId.trim());
      if (targetIdOr.isNotOk()) {
        String message = targetIdOr.getStatus().getMessage();
        errors.add(KEY_TARGET_ID, message != null ? message : "Invalid targetId format");
      } else {
        builder.setTargetId(targetIdOr.getValue());
      }
    }

    TargetType targetTypeHint = dto.targetTypeHint();
    if (targetTypeHint != null) {
      builder.setTargetTypeHint(targetTypeHint.toProtoTargetType());
    }

    PayloadType payloadType = dto.payloadType();
    if (payloadType != null) {
      builder.setPayloadType(payloadType.toProtoPayloadType());
    }

    String payload = dto.payload();
    Integer payloadSizeBytes = dto.payloadSizeBytes();
    if (payload != null && payloadSizeBytes != null) {
      errors.add(KEY_PAYLOAD, "payload and payloadSizeBytes are mutually exclusive");
    } else if (payload != null) {
      builder.setPayload(ByteString.copyFrom(payload, StandardCharsets.UTF_8));
    } else if (payloadSizeBytes != null) {
      if (payloadSizeBytes < 0) {
        errors.add(KEY_PAYLOAD_SIZE_BYTES, "payloadSizeBytes cannot be negative");
      } else {
        builder.setPayloadSizeBytes(payloadSizeBytes);
      }
    }

    Integer timeoutMs = dto.timeoutMs();
    if (timeoutMs != null) {
      if (timeoutMs < 0) {
        errors.add(KEY_TIMEOUT_MS, "timeoutMs cannot be negative");
      } else {
        builder.setTimeoutMs(timeoutMs);
      }
    }

    errors.throwIfPresent();
    return builder.build();
  }

  /**
   * Returns an invalid-argument status for null and passes UuidUtil's failure status through
   * unchanged; on success the decoded bytes are copied into a ByteString.
   */
  private static StatusOr<ByteString> convertHexToUuidBytes(@Nullable String hexUuid) {
    if (hexUuid == null) {
      return StatusOr.ofStatus(Status.invalidArgument("UUID is required"));
    }
    StatusOr<byte[]> bytesOr = UuidUtil.hexToBytes(hexUuid);
    if (bytesOr.isNotOk()) {
      return StatusOr.ofStatus(bytesOr.getStatus());
    }
    return StatusOr.ofValue(ByteString.copyFrom(bytesOr.getValue()));
  }
}
