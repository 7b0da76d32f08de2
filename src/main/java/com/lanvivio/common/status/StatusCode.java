/*
 * Pairs each status code with an HTTP status. Several codes share one HTTP status, so the mapping
 * cannot be reversed: 409 stands for both ALREADY_EXISTS and ABORTED, and 500 for UNKNOWN,
 * INTERNAL and DATA_LOSS.
 */
package com.lanvivio.common.status;

/**
 * Result codes of {@link Status}: the gRPC codes plus NO_CONTENT, each with its HTTP status
 * (the same mapping as the REST error handler's).
 */
public enum StatusCode {
    OK(200),
    NO_CONTENT(204),
    CANCELLED(499),
    UNKNOWN(500),
    INVALID_ARGUMENT(400),
    DEADLINE_EXCEEDED(504),
    NOT_FOUND(404),
    ALREADY_EXISTS(409),
    PERMISSION_DENIED(403),
    RESOURCE_EXHAUSTED(429),
    FAILED_PRECONDITION(412),
    ABORTED(409),
    OUT_OF_RANGE(400),
    UNIMPLEMENTED(501),
    INTERNAL(500),
    UNAVAILABLE(503),
    DATA_LOSS(500),
    UNAUTHENTICATED(401);

    private final int httpCode;

    StatusCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public int getHttpCode() {
        return httpCode;
    }
}
