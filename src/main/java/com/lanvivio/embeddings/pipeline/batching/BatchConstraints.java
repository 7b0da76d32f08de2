package com.lanvivio.embeddings.pipeline.batching;

import java.util.Locale;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Utility helpers for deriving batching constraints and detecting overflow errors.
 */
public final class BatchConstraints {

    /**
     * Fallback token budget when we cannot parse an overflow error.
     */
    private static final int DEFAULT_TARGET_TOKENS = 240000;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private BatchConstraints() {
    }

    /**
     * Derive a batch constraint based on the error details.
     *
     * @param statusCode    HTTP status code (may be {@code null})
     * @param errorMessage  Provider error message (may be {@code null})
     * @return inferred batch constraint (never {@code null})
     */
    public static BatchConstraint fromError(@Nullable Integer statusCode, @Nullable String errorMessage) {
        // With neither a status nor a message there is nothing to inspect, so the default token
        // budget applies.
        if (errorMessage == null && statusCode == null) {
            Logger.debug("Null error message, using default token constraint");
            return new TokenConstraint(DEFAULT_TARGET_TOKENS);
        }

        // Status 413 or 429 decides the constraint on its own, and the message is then ignored.
        if (statusCode != null) {
            BatchConstraint constraint = constraintFromStatus(statusCode);
            if (constraint != null) {
                return constraint;
            }
        }

        // Lowercased with Locale.US so phrase matching does not depend on the default locale. The
        // parsers below get the raw text, because their patterns are case-sensitive.
        String normalizedMessage = errorMessage != null ? errorMessage.toLowerCase(Locale.US) : "";

        // Generic fallback for dimension-less size limits (size or overload hints in the message)
        if (isGenericSizeLimit(normalizedMessage)) {
            // The phrase check runs before the numeric parsers, so a message containing one of
            // these phrases never yields a parsed limit.
            Logger.info("Detected size limit error with unknown dimension, using generic size constraint");
            return UnknownSizeConstraint.withDefaultReduction();
        }

        // Try to detect batch size constraints first (more specific)
        Optional<BatchSizeConstraint> batchSizeConstraint = BatchSizeConstraint.fromError(errorMessage);
        if (batchSizeConstraint.isPresent()) {
            return batchSizeConstraint.get();
        }

        // Try to detect token constraints
        Optional<TokenConstraint> tokenConstraint = TokenConstraint.fromError(errorMessage);
        if (tokenConstraint.isPresent()) {
            return tokenConstraint.get();
        }

        // If we can't parse it, use default token constraint
        Logger.debug("Unrecognized error pattern, using default token constraint: {}", errorMessage);
        // An unrecognized error still produces a constraint, so fromError never returns null.
        return new TokenConstraint(DEFAULT_TARGET_TOKENS);
    }

    /**
     * Indicates whether the supplied overflow error should trigger a retry with a
     * reduced batch size.
     *
     * @param statusCode 	HTTP status code (highest fidelity indicator)
     * @param errorMessage provider error text
     * @return true if the error message indicates a recoverable overflow
     */
    public static boolean isRetryableConstraintError(@Nullable Integer statusCode, @Nullable String errorMessage) {
        // This follows fromError's order but has no default case, so a message none of the checks
        // recognize is not retryable.
        if (statusCode != null && constraintFromStatus(statusCode) != null) {
            return true;
        }

        if (errorMessage == null) {
            return false;
        }

        String normalizedMessage = errorMessage.toLowerCase(Locale.US);

        if (isGenericSizeLimit(normalizedMessage)) {
            return true;
        }

        return BatchSizeConstraint.fromError(errorMessage).isPresent()
            || TokenConstraint.fromError(errorMessage).isPresent();
    }

    private static boolean isGenericSizeLimit(String normalizedMessage) {
        return normalizedMessage.contains("payload too large")
            || normalizedMessage.contains("request entity too large")
            || normalizedMessage.contains("content too large")
            || normalizedMessage.contains("server overloaded");
    }

    /**
     * 413 and 429 both map to generic reduction. Any other code falls through to message checks.
     */
    private static @Nullable BatchConstraint constraintFromStatus(int statusCode) {
        return switch (statusCode) {
            case 413, 429 -> UnknownSizeConstraint.withDefaultReduction();
            default -> null;
        };
    }

    /**
     * Default token-based constraint.
     */
    public static TokenConstraint defaultConstraint() {
        // A new instance is created on every call.
        return new TokenConstraint(DEFAULT_TARGET_TOKENS);
    }
}
