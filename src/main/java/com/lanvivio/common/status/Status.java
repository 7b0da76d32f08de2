/*
 * Immutable result value that pairs a required StatusCode with an optional message and cause. It
 * is built through named static factories, since the constructor is private. Callers test it with
 * isOk, isError or isClientSideError, read its HTTP code from the StatusCode, and convert it to a
 * gRPC status for transport. Equality and hashing cover all three fields.
 */
package com.lanvivio.common.status;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class Status {
    private final StatusCode code;
    private final @Nullable String message;
    private final @Nullable Throwable cause;

    /**
     * The code is the only required field: a null code fails here with NullPointerException, while
     * message and cause may stay null.
     */
    private Status(StatusCode code, @Nullable String message, @Nullable Throwable cause) {
        this.code = Objects.requireNonNull(code);
        this.message = message;
        this.cause = cause;
    }
    
    public static Status of(StatusCode code, String message) {
        return new Status(code, message, null);
    }

    public static Status of(StatusCode code, String message, Throwable cause) {
        return new Status(code, message, cause);
    }

    /**
     * Carries neither message nor cause, so toString gives just the code and toGrpcStatus adds no
     * description.
     */
    public static Status ok() {
        return new Status(StatusCode.OK, null, null);
    }

    public static Status notFound(String message) {
        return new Status(StatusCode.NOT_FOUND, message, null);
    }

    public static Status noContent(String message) {
        return new Status(StatusCode.NO_CONTENT, message, null);
    }

    public static Status internal(String message, Throwable cause) {
        return new Status(StatusCode.INTERNAL, message, cause);
    }

    public static Status internal(String message) {
        return new Status(StatusCode.INTERNAL, message, null);
    }

    public static Status invalidArgument(String message) {
        return new Status(StatusCode.INVALID_ARGUMENT, message, null);
    }

    /**
     * Convenience factory for INVALID_ARGUMENT with a cause.
     */
    public static Status invalidArgument(String message, Throwable cause) {
        return new Status(StatusCode.INVALID_ARGUMENT, message, cause);
    }

    /**
     * Convenience factory for FAILED_PRECONDITION.
     */
    public static Status failedPrecondition(String message) {
        return new Status(StatusCode.FAILED_PRECONDITION, message, null);
    }

    /**
     * Convenience factory for INVALID_ARGUMENT.
     */
    public static Status invalid(String message) {
        // Builds the same status as invalidArgument(message), so the two calls produce equal
        // objects.
        return new Status(StatusCode.INVALID_ARGUMENT, message, null);
    }

    /**
     * Convenience factory for ALREADY_EXISTS.
     */
    public static Status alreadyExists(String message) {
        return new Status(StatusCode.ALREADY_EXISTS, message, null);
    }

    /**
     * Convenience factory for UNIMPLEMENTED.
     */
    public static Status unimplemented(String message) {
        return new Status(StatusCode.UNIMPLEMENTED, message, null);
    }

    /**
     * Convenience factory for UNAUTHENTICATED.
     */
    public static Status unauthenticated(String message) {
        return new Status(StatusCode.UNAUTHENTICATED, message, null);
    }

    /**
     * Convenience factory for PERMISSION_DENIED.
     */
    public static Status permissionDenied(String message) {
        return new Status(StatusCode.PERMISSION_DENIED, message, null);
    }

    /**
     * Convenience factory for RESOURCE_EXHAUSTED.
     */
    public static Status resourceExhausted(String message) {
        return new Status(StatusCode.RESOURCE_EXHAUSTED, message, null);
    }

    /**
     * Convenience factory for DEADLINE_EXCEEDED.
     */
    public static Status deadlineExceeded(String message) {
        return new Status(StatusCode.DEADLINE_EXCEEDED, message, null);
    }

    /**
     * Convenience factory for UNAVAILABLE.
     */
    public static Status unavailable(String message) {
        return new Status(StatusCode.UNAVAILABLE, message, null);
    }

    public StatusCode getCode() {
        return code;
    }

    /**
     * Delegates to the code, so two statuses with the same code but different messages report the
     * same HTTP code.
     */
    public int getHttpCode() {
        return code.getHttpCode();
    }

    public @Nullable String getMessage() {
        return message;
    }

    public @Nullable Throwable getCause() {
        return cause;
    }

    /**
     * NO_CONTENT counts as an error here even though toGrpcStatus maps it to gRPC OK; only OK
     * itself is not an error.
     */
    public boolean isError() {
        return code != StatusCode.OK;
    }

    public boolean isOk() {
        return code == StatusCode.OK;
    }

    /**
     * True only for the six listed codes: NOT_FOUND yields true, while RESOURCE_EXHAUSTED,
     * UNAVAILABLE, INTERNAL, OK and NO_CONTENT yield false.
     */
    public boolean isClientSideError() {
        return switch (code) {
            case INVALID_ARGUMENT, UNAUTHENTICATED, PERMISSION_DENIED, NOT_FOUND, ALREADY_EXISTS, FAILED_PRECONDITION -> true;
            default -> false;
        };
    }

    public io.grpc.Status toGrpcStatus() {
        // The switch expression has no default branch, so every StatusCode constant must be mapped
        // here; NO_CONTENT collapses into gRPC OK together with OK.
        var grpcStatus = switch (code) {
            case OK, NO_CONTENT -> io.grpc.Status.OK;
            case CANCELLED -> io.grpc.Status.CANCELLED;
            case UNKNOWN -> io.grpc.Status.UNKNOWN;
            case INVALID_ARGUMENT -> io.grpc.Status.INVALID_ARGUMENT;
            case DEADLINE_EXCEEDED -> io.grpc.Status.DEADLINE_EXCEEDED;
            case NOT_FOUND -> io.grpc.Status.NOT_FOUND;
            case ALREADY_EXISTS -> io.grpc.Status.ALREADY_EXISTS;
            case PERMISSION_DENIED -> io.grpc.Status.PERMISSION_DENIED;
            case RESOURCE_EXHAUSTED -> io.grpc.Status.RESOURCE_EXHAUSTED;
            case FAILED_PRECONDITION -> io.grpc.Status.FAILED_PRECONDITION;
            case ABORTED -> io.grpc.Status.ABORTED;
            case OUT_OF_RANGE -> io.grpc.Status.OUT_OF_RANGE;
            case UNIMPLEMENTED -> io.grpc.Status.UNIMPLEMENTED;
            case INTERNAL -> io.grpc.Status.INTERNAL;
            case UNAVAILABLE -> io.grpc.Status.UNAVAILABLE;
            case DATA_LOSS -> io.grpc.Status.DATA_LOSS;
            case UNAUTHENTICATED -> io.grpc.Status.UNAUTHENTICATED;
        };
        // If a client-visible message is provided, attach it via gRPC "withDescription"
        if (message != null && !message.isBlank()) {
            // Blank messages are skipped, so a message of only spaces gives a gRPC status with no
            // description; gRPC statuses are immutable, so the result of withDescription must be
            // reassigned or it is lost.
            grpcStatus = grpcStatus.withDescription(message);
        }
        // Attach the cause when present
        if (cause != null) {
            // Like withDescription, withCause returns a new status, which is why grpcStatus is
            // reassigned.
            grpcStatus = grpcStatus.withCause(cause);
        }
        return grpcStatus;
    }

    @Override
    public String toString() {
        // Only a null message drops the separator; an empty message still yields the code followed
        // by ": ".
        if (message == null) {
            return code.toString();
        }
        return code + ": " + message;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof Status other) {
            // Causes are compared with Throwable equality, which is identity unless a subclass
            // overrides it, so two statuses wrapping distinct but alike exceptions are not equal.
            return this.code == other.code
                    && Objects.equals(this.message, other.message)
                    && Objects.equals(this.cause, other.cause);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping the two consistent.
        return Objects.hash(code, message, cause);
    }
}
