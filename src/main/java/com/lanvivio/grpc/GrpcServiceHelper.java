package com.lanvivio.grpc;

import com.lanvivio.common.status.StatusOr;

import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Helper class for common gRPC service patterns to reduce code duplication.
 */
public final class GrpcServiceHelper {

  /**
   * Not instantiable; it only holds static helpers.
   */
  private GrpcServiceHelper() {
    // Utility class
  }

  /**
   * Result of resolving an ID for create operations.
   *
   * @param id the resolved UUID
   * @param wasClientProvided true if the ID was provided by the client, false if generated
   */
  public record ResolvedId(UUID id, boolean wasClientProvided) {}

  /**
   * Resolves an ID for create operations - handles both client-provided and generated IDs.
   *
   * <p>If clientProvidedId is provided: validates it and uses it (fails on invalid format)
   *
   * <p>If clientProvidedId is empty/null: generates a new UUIDv7 (auto-generation)
   *
   * <p>On validation failure, sends an error response to the observer.
   *
   * @param clientProvidedId optional client-provided ID (may be null or empty)
   * @param responseObserver the response observer for error reporting
   * @param fieldName the field name for error messages (e.g., "spaceId", "memoryId")
   * @return StatusOr containing ResolvedId on success, or error status on validation failure
   */
  public static StatusOr<ResolvedId> resolveIdForCreate(
      com.google.protobuf.@Nullable ByteString clientProvidedId,
      io.grpc.stub.StreamObserver<?> responseObserver,
      String fieldName) {

    // If client provided an ID, validate it
    if (clientProvidedId != null && !clientProvidedId.isEmpty()) {
      // The bytes must parse as a UUID. The client sees a fixed "exactly 16 bytes" message, while
      // the parser's own message only goes to the log.
      com.lanvivio.common.status.StatusOr<UUID> parsed =
          com.lanvivio.db.util.UuidUtil.fromProtoBytes(clientProvidedId);
      if (parsed.isNotOk()) {
        Logger.error("Invalid {} format: {}", fieldName, parsed.getStatus().getMessage());
        // The error has already been sent to the observer. A caller that gets a failed result must
        // not call onError again or send a response.
        responseObserver.onError(
            io.grpc.Status.INVALID_ARGUMENT
                .withDescription(
                    String.format("Invalid %s format: must be exactly 16 bytes", fieldName))
                .asRuntimeException());
        return StatusOr.ofStatus(parsed.getStatus());
      }
      // Only a non-empty client value makes wasClientProvided true. Null or empty falls through to
      // generation.
      return StatusOr.ofValue(new ResolvedId(parsed.getValue(), true));
    }

    // Auto-generate UUIDv7
    return StatusOr.ofValue(new ResolvedId(com.lanvivio.db.util.UuidUtil.newV7(), false));
  }

  /**
   * Resolves an ID for batch create operations - auto-generates if not provided.
   *
   * @param clientProvidedId optional client-provided ID (may be null or empty)
   * @return StatusOr containing ResolvedId with UUID (client-provided or auto-generated)
   */
  public static StatusOr<ResolvedId> resolveIdForBatch(
      com.google.protobuf.ByteString clientProvidedId) {

    // If client provided an ID, validate it
    if (clientProvidedId != null && !clientProvidedId.isEmpty()) {
      // Unlike resolveIdForCreate, this never touches an observer. The failure is only returned,
      // so the caller decides how to report a bad item in the batch.
      com.lanvivio.common.status.StatusOr<UUID> parsed =
          com.lanvivio.db.util.UuidUtil.fromProtoBytes(clientProvidedId);
      if (parsed.isNotOk()) {
        return StatusOr.ofStatus(
            com.lanvivio.common.status.Status.invalidArgument(
                "Invalid UUID format: must be exactly 16 bytes"));
      }
      return StatusOr.ofValue(new ResolvedId(parsed.getValue(), true));
    }

    // Auto-generate UUIDv7
    return StatusOr.ofValue(new ResolvedId(com.lanvivio.db.util.UuidUtil.newV7(), false));
  }
}
