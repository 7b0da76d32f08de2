package com.lanvivio.rest;

import com.lanvivio.ratelimit.RateLimitingInterceptor;
import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.rpc.PreconditionFailure;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.protobuf.StatusProto;
import io.javalin.http.Context;

import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Handles gRPC exceptions and maps them to appropriate HTTP responses.
 * 
 * This utility class provides consistent error handling across all REST handlers
 * for gRPC service calls, ensuring proper HTTP status codes and error messages
 * are returned to REST clients.
 */
public final class GrpcErrorHandler {

  /**
   * Compared against PreconditionFailure violation types to tell "resource still in use" apart
   * from other precondition failures.
   */
  private static final String PRECONDITION_TYPE_RESOURCE_IN_USE = "RESOURCE_IN_USE";

  private GrpcErrorHandler() {
    // Utility class - prevent instantiation
  }

  /**
   * Handles an exception and converts it to an appropriate HTTP response.
   * 
   * @param ctx Javalin context to set the response on
   * @param e The exception to handle
   * @param operationDescription Description of the operation that failed (for logging)
   */
  public static void handleGrpcException(Context ctx, Exception e, String operationDescription) {
    if (e instanceof StatusRuntimeException sre) {
      Status.Code grpcStatus = sre.getStatus().getCode();
      // StatusProto.fromThrowable returns null when the trailers carry no rich status, and later
      // steps accept that null.
      com.google.rpc.Status statusProto = StatusProto.fromThrowable(sre);

      // Prefer gRPC status description, but fall back to RPC status message or default messages
      String description = sre.getStatus().getDescription();
      // The message comes first from the gRPC description, then from the rich status message, then
      // from a per-code default, so the response always has non-blank text.
      if (description == null || description.trim().isEmpty()) {
        if (statusProto != null && !statusProto.getMessage().isBlank()) {
          description = statusProto.getMessage();
        } else {
          description = getDefaultErrorMessage(grpcStatus);
        }
      }

      // Retry-After is only copied for rate-limit failures, which map to 429.
      if (grpcStatus == Status.Code.RESOURCE_EXHAUSTED) {
        applyRetryAfterHeader(ctx, sre.getTrailers());
      }

      // A FAILED_PRECONDITION whose details include RESOURCE_IN_USE becomes 409 instead of 412.
      int httpStatus = mapGrpcStatusToHttpStatus(grpcStatus, statusProto);
      
      Logger.warn("gRPC error during {}: {} - {}", operationDescription, grpcStatus, description);
      setErrorResponse(ctx, httpStatus, description);
    } else {
      // The exception text is only logged. The client gets a fixed message so internal details are
      // not returned.
      Logger.error(e, "Unexpected error during {}: {}", operationDescription, e.getMessage());
      setErrorResponse(ctx, 500, "An unexpected error occurred");
    }
  }

  /**
   * Maps gRPC status codes to appropriate HTTP status codes.
   * 
   * @param grpcStatus The gRPC status code
   * @return The corresponding HTTP status code
   */
  private static int mapGrpcStatusToHttpStatus(Status.Code grpcStatus) {
    // Exhaustive over Status.Code with no default, so a new gRPC code would fail compilation until
    // it is mapped here.
    return switch (grpcStatus) {
      case OK -> 200;
      case CANCELLED -> 499; // Client closed request
      case UNKNOWN -> 500;   // Internal server error
      case INVALID_ARGUMENT -> 400; // Bad request
      case DEADLINE_EXCEEDED -> 504; // Gateway timeout
      case NOT_FOUND -> 404; // Not found
      case ALREADY_EXISTS -> 409; // Conflict
      case PERMISSION_DENIED -> 403; // Forbidden
      case RESOURCE_EXHAUSTED -> 429; // Too many requests
      case FAILED_PRECONDITION -> 412; // Precondition failed
      case ABORTED -> 409; // Conflict
      case OUT_OF_RANGE -> 400; // Bad request
      case UNIMPLEMENTED -> 501; // Not implemented
      case INTERNAL -> 500; // Internal server error
      case UNAVAILABLE -> 503; // Service unavailable
      case DATA_LOSS -> 500; // Internal server error
      case UNAUTHENTICATED -> 401; // Unauthorized
    };
  }

  /**
   * Maps gRPC status and {@link com.google.rpc.Status} details to HTTP status codes, allowing
   * fine-grained handling for specific preconditions (e.g., resources that are still in use).
   *
   * @param grpcStatus gRPC status code
   * @param statusProto RPC status proto with optional details
   * @return Mapped HTTP status code
   */
  private static int mapGrpcStatusToHttpStatus(Status.Code grpcStatus, com.google.rpc.Status statusProto) {
    if (grpcStatus == Status.Code.FAILED_PRECONDITION && isResourceInUsePrecondition(statusProto)) {
      return 409;
    }
    return mapGrpcStatusToHttpStatus(grpcStatus);
  }

  /**
   * Inspects {@link com.google.rpc.Status} details to determine whether a
   * {@link PreconditionFailure} violation signals that the target resource is still in use.
   */
  private static boolean isResourceInUsePrecondition(com.google.rpc.Status statusProto) {
    if (statusProto == null) {
      return false;
    }

    // Details of other types are skipped. The first RESOURCE_IN_USE violation in any
    // PreconditionFailure decides the result.
    for (Any detail : statusProto.getDetailsList()) {
      if (!detail.is(PreconditionFailure.class)) {
        continue;
      }
      try {
        PreconditionFailure preconditionFailure = detail.unpack(PreconditionFailure.class);
        for (PreconditionFailure.Violation violation : preconditionFailure.getViolationsList()) {
          if (PRECONDITION_TYPE_RESOURCE_IN_USE.equals(violation.getType())) {
            return true;
          }
        }
      } catch (InvalidProtocolBufferException ignored) {
        // A detail that fails to unpack ends the scan with false, so later details are not
        // examined.
        return false;
      }
    }

    return false;
  }

  /**
   * Gets a default error message for a gRPC status code.
   * 
   * @param grpcStatus The gRPC status code
   * @return A user-friendly error message
   */
  private static String getDefaultErrorMessage(Status.Code grpcStatus) {
    return switch (grpcStatus) {
      case INVALID_ARGUMENT -> "Invalid request parameters";
      case FAILED_PRECONDITION -> "Request cannot be processed in current state";
      case OUT_OF_RANGE -> "Request parameter out of valid range";
      case UNAUTHENTICATED -> "Authentication required";
      case PERMISSION_DENIED -> "Permission denied";
      case NOT_FOUND -> "Resource not found";
      case ALREADY_EXISTS -> "Resource already exists";
      case ABORTED -> "Request aborted due to conflict";
      case RESOURCE_EXHAUSTED -> "Request rate limit exceeded";
      case CANCELLED -> "Request cancelled";
      case UNKNOWN -> "Unknown error occurred";
      case INTERNAL -> "Internal server error";
      case UNIMPLEMENTED -> "Feature not implemented";
      case UNAVAILABLE -> "Service temporarily unavailable";
      case DEADLINE_EXCEEDED -> "Request timeout";
      case DATA_LOSS -> "Data corruption detected";
      // Every current code is listed above, so this branch only covers codes added later.
      default -> "Service error occurred";
    };
  }

  /**
   * Adds a {@code Retry-After} header when the backend supplied a retry delay in gRPC trailers.
   *
   * @param ctx REST context
   * @param trailers gRPC trailers captured from the failed call
   */
  private static void applyRetryAfterHeader(Context ctx, Metadata trailers) {
    // A null trailer set means there is no retry hint, so no header is added.
    if (trailers == null) {
      return;
    }
    String retryAfter = trailers.get(RateLimitingInterceptor.RETRY_AFTER_METADATA_KEY);
    if (retryAfter != null && !retryAfter.isBlank()) {
      // The trailer value is trimmed and forwarded verbatim, without checking that it is a number
      // of seconds.
      ctx.header("Retry-After", retryAfter.trim());
    }
  }

  /**
   * Sets an error response on the Javalin context.
   * 
   * @param ctx Javalin context to set the response on
   * @param statusCode HTTP status code
   * @param message Error message
   */
  private static void setErrorResponse(Context ctx, int statusCode, String message) {
    // Map.of rejects null values, so message must be non-null. Both callers always supply text.
    Map<String, Object> errorResponse = Map.of(
        "error", message,
        "status", statusCode,
        "timestamp", System.currentTimeMillis()
    );
    
    ctx.status(statusCode).json(errorResponse);
  }

  /**
   * Wrapper for gRPC calls that automatically handles exceptions.
   * 
   * This method executes the provided call and handles any exceptions that occur,
   * returning the result on success or setting an error response on failure.
   * 
   * @param <T> Return type of the gRPC call
   * @param ctx Javalin context
   * @param grpcCall The gRPC call to execute
   * @param operationDescription Description of the operation for logging
   * @return The result of the gRPC call, or null if an exception occurred
   */
  public static <T> @Nullable T executeGrpcCall(Context ctx, GrpcCall<T> grpcCall, String operationDescription) {
    // Any exception, not only gRPC ones, is turned into an error response here. Callers must not
    // write another response when null comes back.
    try {
      return grpcCall.execute();
    } catch (Exception e) {
      handleGrpcException(ctx, e, operationDescription);
      // Null can also be a successful result, because execute may return null, so null alone does
      // not prove the call failed.
      return null;
    }
  }

  /**
   * Functional interface for gRPC calls that may throw exceptions.
   * 
   * @param <T> Return type
   */
  @FunctionalInterface
  public interface GrpcCall<T> {
    @Nullable T execute() throws Exception;
  }
}
