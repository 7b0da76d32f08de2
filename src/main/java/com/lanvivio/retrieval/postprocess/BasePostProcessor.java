package com.lanvivio.retrieval.postprocess;

import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.UuidUtil;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;

import lanvivio.v1.Common;
import lanvivio.v1.MemoryOuterClass;

import io.grpc.stub.StreamObserver;

import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Abstract base class for post-processors providing common functionality.
 * Extend this class to implement custom post-processors with shared utilities.
 */
public abstract class BasePostProcessor implements PostProcessor {

  // ========================================================================
  // Shared Utility Methods
  // ========================================================================

  /**
   * Extracts a string value from config, with default fallback.
   *
   * @param config the configuration structure
   * @param key the field key to extract
   * @param defaultValue the default value if key not found or not a string
   * @return the extracted string value or default
   */
  protected @Nullable String extractString(Struct config, String key, @Nullable String defaultValue) {
    // Checked before the lookup because a missing key makes the map return null, and calling
    // hasStringValue on null would throw.
    if (!config.getFieldsMap().containsKey(key)) {
      return defaultValue;
    }
    Value value = config.getFieldsMap().get(key);
    // No coercion between kinds: a number, bool or null value under this key falls through to the
    // warning and the default.
    if (value.hasStringValue()) {
      return value.getStringValue();
    }
    Logger.warn("Config key '{}' is not a string, using default: {}", key, defaultValue);
    return defaultValue;
  }

  /**
   * Extracts a double value from config, with default fallback.
   *
   * @param config the configuration structure
   * @param key the field key to extract
   * @param defaultValue the default value if key not found or not a number
   * @return the extracted double value or default
   */
  protected double extractDouble(Struct config, String key, double defaultValue) {
    if (!config.getFieldsMap().containsKey(key)) {
      return defaultValue;
    }
    Value value = config.getFieldsMap().get(key);
    if (value.hasNumberValue()) {
      // JSON numbers arrive as doubles, so there is no range check here.
      return value.getNumberValue();
    }
    Logger.warn("Config key '{}' is not a number, using default: {}", key, defaultValue);
    return defaultValue;
  }

  /**
   * Extracts a boolean value from config, with default fallback.
   *
   * @param config the configuration structure
   * @param key the field key to extract
   * @param defaultValue the default value if key not found or not a boolean
   * @return the extracted boolean value or default
   */
  protected boolean extractBoolean(Struct config, String key, boolean defaultValue) {
    if (!config.getFieldsMap().containsKey(key)) {
      return defaultValue;
    }
    Value value = config.getFieldsMap().get(key);
    if (value.hasBoolValue()) {
      return value.getBoolValue();
    }
    Logger.warn("Config key '{}' is not a boolean, using default: {}", key, defaultValue);
    return defaultValue;
  }

  /**
   * Extracts a UUID value from config.
   *
   * @param config the configuration structure
   * @param key the field key to extract
   * @return the parsed UUID or null if not found or invalid
   */
  protected @Nullable UUID extractUuid(Struct config, String key) {
    // A null default means a missing key and a non-string value both end in null here; only the
    // non-string case is logged, and that happens inside extractString.
    String hexString = extractString(config, key, null);
    if (hexString == null) {
      return null;
    }
    StatusOr<UUID> uuidOr = UuidUtil.fromHexString(hexString);
    // A malformed UUID also returns null, so callers cannot tell it from a missing key except
    // through the log.
    if (uuidOr.isNotOk()) {
      Logger.warn("Config key '{}' contains invalid UUID: {}", key, hexString);
      return null;
    }
    return uuidOr.getValue();
  }

  /**
   * Extracts an integer value from config, with default fallback.
   *
   * @param config the configuration structure
   * @param key the field key to extract
   * @param defaultValue the default value if key not found or not a number
   * @return the extracted integer value or default
   */
  protected int extractInt(Struct config, String key, int defaultValue) {
    if (!config.getFieldsMap().containsKey(key)) {
      return defaultValue;
    }
    Value value = config.getFieldsMap().get(key);
    if (value.hasNumberValue()) {
      // The cast truncates toward zero and saturates: 2.9 gives 2, -2.9 gives -2, 1e12 gives
      // Integer.MAX_VALUE, and NaN gives 0.
      return (int) value.getNumberValue();
    }
    Logger.warn("Config key '{}' is not a number, using default: {}", key, defaultValue);
    return defaultValue;
  }

  /**
   * Sends a warning status to the stream observer and logs it.
   *
   * @param code the status code for the warning
   * @param message the warning message
   * @param details optional map of additional details
   * @param responseObserver the stream observer to send the warning to
   */
  protected void streamWarning(
      Common.LanviVioStatusCode code,
      String message,
      @Nullable Map<String, String> details,
      StreamObserver<MemoryOuterClass.RetrieveMemoryEvent> responseObserver) {

    Common.LanviVioStatus.Builder statusBuilder = Common.LanviVioStatus.newBuilder()
        .setCode(code)
        .setMessage(message);

    // With null details, the status goes out with an empty details map.
    if (details != null) {
      statusBuilder.putAllDetails(details);
    }

    // The event carries only a status, so the client receives it inline with the other retrieve
    // events.
    MemoryOuterClass.RetrieveMemoryEvent warningEvent = MemoryOuterClass.RetrieveMemoryEvent.newBuilder()
        .setStatus(statusBuilder.build())
        .build();

    // Sent before logging, so if onNext throws, the warning is never logged.
    responseObserver.onNext(warningEvent);
    Logger.warn("PostProcessor warning [{}]: {}", code.name(), message);
  }
}
