package com.lanvivio.embeddings.pipeline.batching;

/// Generic size constraint when server returns size-related error without specific limits.
/// Used for 413 Payload Too Large or similar "batch too big" errors without details.
/// Applies a fixed reduction factor.
public final class UnknownSizeConstraint implements BatchConstraint {
    
    /**
     * Each generic retry asks for a quarter of the previous batch size, rounded up.
     */
    private static final double DEFAULT_REDUCTION_FACTOR = 0.25; // reduce to 25% of the previous size

    private final double reductionFactor;
    
    private UnknownSizeConstraint(double reductionFactor) {
        // Both bounds are exclusive. A factor of 1 is rejected, unlike the safety factors, so
        // every retry must request a smaller size.
        if (reductionFactor <= 0 || reductionFactor >= 1) {
            throw new IllegalArgumentException("reductionFactor must be between 0 and 1, got: " + reductionFactor);
        }
        this.reductionFactor = reductionFactor;
    }
    
    /// Create a generic size constraint with default reduction (to 25%).
    public static UnknownSizeConstraint withDefaultReduction() {
        return new UnknownSizeConstraint(DEFAULT_REDUCTION_FACTOR);
    }
    
    /// Create a generic size constraint with custom reduction factor.
    public static UnknownSizeConstraint withReductionFactor(double reductionFactor) {
        return new UnknownSizeConstraint(reductionFactor);
    }
    
    /// Get the reduction factor to apply (0.0 to 1.0).
    public double reductionFactor() {
        return reductionFactor;
    }
    
    @Override
    public String description() {
        // %.0f rounds to a whole percent, so 0.25 prints as 25%.
        return String.format("Generic size limit: reduce batch to %.0f%%", reductionFactor * 100);
    }
    
    @Override
    public ConstraintType getType() {
        return ConstraintType.UNKNOWN_SIZE;
    }
}
