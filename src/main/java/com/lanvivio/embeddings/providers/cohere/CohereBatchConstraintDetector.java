/*
 * Turns a failed-call Status into batching decisions by reading the HTTP code from its cause when
 * that cause is a Cohere ApiException. All three public methods reject a null status, then pass
 * the same code (or null) together with the status message to a shared helper. Two of them hand
 * these to BatchConstraints; the third wraps them in a BatchErrorException.
 */
package com.lanvivio.embeddings.providers.cohere;

import ai.melteria.cohere4j.client.ApiException;

import com.lanvivio.common.status.Status;
import com.lanvivio.embeddings.pipeline.BatchConstraintDetector;
import com.lanvivio.embeddings.pipeline.batching.BatchConstraint;
import com.lanvivio.embeddings.pipeline.batching.BatchConstraints;
import com.lanvivio.embeddings.pipeline.batching.BatchErrorException;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Detects Cohere-specific constraint errors from statuses, using the HTTP code of an underlying ApiException.
 */
final class CohereBatchConstraintDetector implements BatchConstraintDetector {

    @Override
    public boolean isRetryableConstraint(final Status status) {
        Objects.requireNonNull(status, "status");
        // A Status whose cause is missing or is not an ApiException yields null here, so the
        // decision then rests on the message text alone.
        final Integer httpStatus = httpStatusFrom(status);
        return BatchConstraints.isRetryableConstraintError(httpStatus, status.getMessage());
    }

    @Override
    public BatchConstraint detectConstraint(final Status status) {
        Objects.requireNonNull(status, "status");
        final Integer httpStatus = httpStatusFrom(status);
        return BatchConstraints.fromError(httpStatus, status.getMessage());
    }

    @Override
    public Exception asBatchingException(final Status status) {
        Objects.requireNonNull(status, "status");
        // Uses the same code and message lookup as the two methods above, so the exception carries
        // what they judged by.
        return new BatchErrorException(httpStatusFrom(status), status.getMessage());
    }

    private static @Nullable Integer httpStatusFrom(final Status status) {
        final Throwable cause = status.getCause();
        // The pattern test is false for a null cause, which is how a Status with no cause reaches
        // the null return.
        if (cause instanceof final ApiException apiException) {
            return apiException.getCode();
        }
        return null;
    }
}
