package com.lanvivio.embeddings.pipeline.batching;

import org.jspecify.annotations.Nullable;

/**
 * Wraps provider error details so the batching layer can inspect both status code
 * and message without string parsing alone.
 */
public class BatchErrorException extends RuntimeException {

    /**
     * Null when no status was available, in which case the constraint is derived from the message
     * alone.
     */
    private final @Nullable Integer statusCode;

    public BatchErrorException(@Nullable Integer statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    /**
     * HTTP status code if available.
     */
    public @Nullable Integer statusCode() {
        return statusCode;
    }
}
