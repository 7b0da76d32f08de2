package com.lanvivio.embeddings.pipeline.batching;

/// Sealed interface for different types of batch constraints.
/// Allows different strategies for different providers/error types.
public sealed interface BatchConstraint 
    permits TokenConstraint, BatchSizeConstraint, UnknownSizeConstraint {
    
    /// Get a human-readable description of this constraint
    String description();
    
    /// Get the constraint type for pattern matching
    ConstraintType getType();
    
    /**
     * Each value pairs with exactly one implementing class, which AdaptiveBatcher relies on when
     * it casts.
     */
    enum ConstraintType {
        TOKEN_BASED,
        BATCH_SIZE,
        UNKNOWN_SIZE
    }
}
