package com.lanvivio.embeddings.pipeline.batching;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/// Batch size limit constraint (e.g., "batch size limit is 1000, Your batch size is 3000").
/// Used when providers limit batch size rather than token count.
public record BatchSizeConstraint(int maxBatchSize) implements BatchConstraint {
    
    // Pattern for Voyage AI: "batch size limit is 1000, Your batch size is 3000"
    private static final Pattern VOYAGE_BATCH_SIZE_LIMIT_PATTERN = 
        Pattern.compile(".*batch size limit is (\\d+).*Your batch size is (\\d+).*");
    
    /**
     * Zero or negative is rejected, so chunking by this size always advances.
     */
    public BatchSizeConstraint {
        if (maxBatchSize <= 0) {
            throw new IllegalArgumentException("maxBatchSize must be positive, got: " + maxBatchSize);
        }
    }
    
    @Override
    public String description() {
        return String.format("Batch size limit: %,d items per batch", maxBatchSize);
    }
    
    @Override
    public ConstraintType getType() {
        return ConstraintType.BATCH_SIZE;
    }
    
    /// Parse batch size constraint from provider error messages.
    public static Optional<BatchSizeConstraint> fromError(@Nullable String errorMessage) {
        if (errorMessage == null || errorMessage.trim().isEmpty()) {
            return Optional.empty();
        }
        
        // Try Voyage AI pattern
        Matcher matcher = VOYAGE_BATCH_SIZE_LIMIT_PATTERN.matcher(errorMessage);
        // The pattern is wrapped in .* so it matches anywhere in the text. The second number is
        // only logged and does not affect the target.
        if (matcher.find()) {
            try {
                int maxBatchSize = Integer.parseInt(matcher.group(1));
                int currentBatchSize = Integer.parseInt(matcher.group(2));
                // Leaves 10% headroom: a limit of 1000 becomes 900.
                var constraint = withSafetyBuffer(maxBatchSize, 0.9);
                Logger.info(
                        "Detected Voyage AI batch size limit: current={}, max={}, using target={}",
                        currentBatchSize, maxBatchSize, constraint.maxBatchSize()
                    );
                return Optional.of(constraint);
            } catch (NumberFormatException e) {
                Logger.warn("Failed to parse batch size numbers from Voyage AI error message: {}", errorMessage);
                return Optional.empty();
            }
        }
        
        return Optional.empty();
    }
    
    /// Create a batch size constraint with safety buffer.
    public static BatchSizeConstraint withSafetyBuffer(int maxBatchSize, double safetyFactor) {
        // A factor of 1 is allowed and keeps the limit unchanged.
        if (safetyFactor <= 0 || safetyFactor > 1) {
            throw new IllegalArgumentException("safetyFactor must be between 0 and 1, got: " + safetyFactor);
        }
        // The product is truncated and floored at 1, so a limit of 1 stays 1 instead of becoming
        // 0.
        int adjustedBatchSize = Math.max(1, (int)(maxBatchSize * safetyFactor));
        return new BatchSizeConstraint(adjustedBatchSize);
    }
}
