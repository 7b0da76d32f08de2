/*
 * A positive per-batch token ceiling, parsed from provider error text. fromError tries the OpenAI
 * message format first and then the Voyage AI one. Both kinds of match go through
 * createTokenConstraintFromMatch, which applies a 0.8 safety factor via withSafetyBuffer. Any
 * parsing or construction failure yields an empty Optional instead of an exception.
 */
package com.lanvivio.embeddings.pipeline.batching;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/// Token-based constraint (e.g., "max 16384 tokens per request").
/// Used when providers have token limits.
public record TokenConstraint(int maxTokens) implements BatchConstraint {
    
    // Pattern for OpenAI: "Requested 12457 tokens, max 8192 tokens per request"
    private static final Pattern OPENAI_TOKEN_LIMIT_PATTERN = 
        Pattern.compile("Requested (\\d+) tokens, max (\\d+) tokens per request");
    
    // Pattern for Voyage AI: "max allowed tokens per submitted batch is 120000. Your batch has 217335 tokens after truncation."
    private static final Pattern VOYAGE_TOKEN_LIMIT_PATTERN = 
        Pattern.compile(".*max allowed tokens per submitted batch is (\\d+).*Your batch has (\\d+) tokens.*");
    
    /**
     * Rejecting zero and negative values here lets the batcher use maxTokens directly as a bin
     * capacity.
     */
    public TokenConstraint {
        if (maxTokens <= 0) {
            throw new IllegalArgumentException("maxTokens must be positive, got: " + maxTokens);
        }
    }
    
    @Override
    public String description() {
        return String.format("Token limit: %,d tokens per batch", maxTokens);
    }
    
    @Override
    public ConstraintType getType() {
        return ConstraintType.TOKEN_BASED;
    }
    
    /// Parse token constraint from provider error messages.
    public static Optional<TokenConstraint> fromError(@Nullable String errorMessage) {
        // A blank message cannot match either pattern, so it is rejected early.
        if (errorMessage == null || errorMessage.trim().isEmpty()) {
            return Optional.empty();
        }
        
        // Try OpenAI pattern
        Matcher openaiMatcher = OPENAI_TOKEN_LIMIT_PATTERN.matcher(errorMessage);
        // find() searches anywhere in the message and matching is case-sensitive; for example,
        // "Requested 12457 tokens, max 8192 tokens per request" yields a target of 6553.
        if (openaiMatcher.find()) {
            try {
                int requestedTokens = Integer.parseInt(openaiMatcher.group(1));
                int maxTokens = Integer.parseInt(openaiMatcher.group(2));
                return createTokenConstraintFromMatch("OpenAI", maxTokens, requestedTokens, errorMessage);
            } catch (NumberFormatException e) {
                Logger.warn("Failed to parse OpenAI token numbers from error message: {}", errorMessage);
                return Optional.empty();
            }
        }
        
        // Try Voyage AI pattern
        Matcher voyageMatcher = VOYAGE_TOKEN_LIMIT_PATTERN.matcher(errorMessage);
        // This is reached only when the OpenAI format is absent; a limit of 120000 becomes a
        // target of 96000.
        if (voyageMatcher.find()) {
            try {
                int maxTokens = Integer.parseInt(voyageMatcher.group(1));
                int currentTokens = Integer.parseInt(voyageMatcher.group(2));
                return createTokenConstraintFromMatch("Voyage AI", maxTokens, currentTokens, errorMessage);
            } catch (NumberFormatException e) {
                Logger.warn("Failed to parse Voyage AI token numbers from error message: {}", errorMessage);
                return Optional.empty();
            }
        }
        
        return Optional.empty();
    }
    
    private static Optional<TokenConstraint> createTokenConstraintFromMatch(String providerName, int maxTokens, int currentTokens, String originalMessage) {
        // Catches the IllegalArgumentException raised when the buffered limit truncates to zero,
        // for example a max of 1 times 0.8 casts to 0.
        try {
            // Apply 20% safety buffer to avoid hitting the exact limit again
            var constraint = withSafetyBuffer(maxTokens, 0.8);
            Logger.info(
            "Detected {} token limit: current={}, max={}, using target={}",
            providerName, currentTokens, maxTokens, constraint.maxTokens()
        );
            return Optional.of(constraint);
        } catch (Exception e) {
            Logger.warn("Failed to create token constraint from {} error message: {}", providerName, originalMessage);
            return Optional.empty();
        }
    }
    
    /// Create a token constraint with a safety buffer.
    public static TokenConstraint withSafetyBuffer(int maxTokens, double safetyFactor) {
        if (safetyFactor <= 0 || safetyFactor > 1) {
            throw new IllegalArgumentException("safetyFactor must be between 0 and 1, got: " + safetyFactor);
        }
        // The cast truncates toward zero, so the target never exceeds maxTokens * safetyFactor,
        // and any result below 1 makes the constructor throw.
        int adjustedTokens = (int)(maxTokens * safetyFactor);
        return new TokenConstraint(adjustedTokens);
    }
}
