/*
 * Regroups the strings of a failed embedding request into smaller batches for another attempt.
 * When there is no error, getBatches passes the batches through untouched. Otherwise it collects
 * the non-blank strings and asks BatchConstraints for a constraint derived from the error's status
 * code and message. It then hands the strings to one of three strategies: token-budget bin packing
 * with truncation, fixed-size chunking, or shrinking the largest previous batch by a factor. Each
 * BatchedString keeps its originalIndex, so results can be mapped back even when packing reorders
 * items.
 */
package com.lanvivio.embeddings.pipeline.batching;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Holds only the immutable tokensPerChar ratio, so one instance can serve repeated retries; each
 * call derives everything else from its arguments.
 */
public class AdaptiveBatcher implements Batcher {

    private static final double DEFAULT_TOKENS_PER_CHAR = 0.55;
    /**
     * Converts lengths into token estimates in estimateTokens and token budgets back into
     * character counts in truncateToTokenLimit, so a lower value keeps more characters for the
     * same budget.
     */
    private final double tokensPerChar;

    /**
     * Creates an AdaptiveBatcher with default token estimation.
     */
    public AdaptiveBatcher() {
        this(DEFAULT_TOKENS_PER_CHAR);
    }

    /**
     * Creates an AdaptiveBatcher with calibrated token estimation for specific models.
     *
     * @param tokensPerChar tokens per character (lower = more characters per token)
     */
    public AdaptiveBatcher(double tokensPerChar) {
        // A zero or negative ratio would make every estimate non-positive and break the
        // token-to-character division in truncateToTokenLimit.
        if (tokensPerChar <= 0) {
            throw new IllegalArgumentException("tokensPerChar must be positive");
        }
        this.tokensPerChar = tokensPerChar;
    }

    
    @Override
    public List<BatchedString[]> getBatches(@Nullable List<BatchedString[]> previousBatch, @Nullable Exception previousError) {
        if (previousBatch == null || previousBatch.isEmpty()) {
            throw new IllegalArgumentException("previousBatch cannot be null or empty");
        }

        // A null error means the previous attempt is accepted as is: the same list instance comes
        // back, with any null or blank strings still in it.
        if (previousError == null) {
            return previousBatch;
        }

        // Extract all BatchedString objects from previous batches (preserving original indices)
        List<BatchedString> allBatchedStrings = new ArrayList<>();
        int previousMaxBatchSize = 0;
        for (BatchedString[] batch : previousBatch) {
            if (batch != null) {
                int validCount = 0;
                for (BatchedString bs : batch) {
                    // Null and blank strings are dropped here, so their original indices appear in
                    // no returned batch.
                    if (bs != null && bs.value() != null && !bs.value().trim().isEmpty()) {
                            allBatchedStrings.add(bs);
                            validCount++;
                    }
                }
                // Track the largest valid batch size we attempted previously
                if (validCount > 0) {
                    // The largest count of kept strings in any one batch is the baseline that the
                    // unknown-size strategy shrinks from; batches holding 3, 10 and 7 valid
                    // strings give 10.
                    previousMaxBatchSize = Math.max(previousMaxBatchSize, validCount);
                }
            }
        }

        // Every string was null or blank, so there is nothing left to resend.
        if (allBatchedStrings.isEmpty()) {
            return new ArrayList<>();
        }

    // Get batch constraints from error information
    String errorMessage = previousError.getMessage();
    Integer statusCode = null;
    // Only BatchErrorException carries a status code; any other exception is classified by its
    // message alone, which may be null.
    if (previousError instanceof BatchErrorException bee) {
        statusCode = bee.statusCode();
    }

    BatchConstraint constraint = BatchConstraints.fromError(statusCode, errorMessage);

    // Create new batches with proper constraints (including generic size reduction)
    return createBatchesWithConstraint(allBatchedStrings, constraint, previousMaxBatchSize);
    }

    /**
     * Creates batches based on the batch constraint type.
     */
    private List<BatchedString[]> createBatchesWithConstraint(List<BatchedString> batchedStrings, BatchConstraint constraint, int previousMaxBatchSize) {
        if (batchedStrings.isEmpty()) {
            return new ArrayList<>();
        }

                // The switch is exhaustive over the three constraint kinds, and each cast relies
                // on the constraint reporting the type that matches its class.
                return switch (constraint.getType()) {
                        case TOKEN_BASED -> createBatchesWithTokenLimit(batchedStrings, (TokenConstraint) constraint);
                        case BATCH_SIZE -> createBatchesWithBatchSizeLimit(batchedStrings, (BatchSizeConstraint) constraint);
                        case UNKNOWN_SIZE -> createBatchesWithUnknownSize(batchedStrings, (UnknownSizeConstraint) constraint, previousMaxBatchSize);
                };
            }

    /**
     * Creates batches with token-based constraints.
     */
    private List<BatchedString[]> createBatchesWithTokenLimit(List<BatchedString> batchedStrings, TokenConstraint tokenConstraint) {
        int targetTokens = tokenConstraint.maxTokens();
        if (batchedStrings.isEmpty()) {
            return new ArrayList<>();
        }

        // Estimate tokens for each text and find oversized texts
        List<BatchedStringWithTokens> processedTexts = new ArrayList<>();

        for (BatchedString bs : batchedStrings) {
            int originalTokens = estimateTokens(bs.value());

            // A single text over the whole budget could never fit into any batch, so it is
            // shortened before packing; the replacement record keeps the same original index.
            if (originalTokens > targetTokens) {
                // Truncate oversized text while preserving original index
                @Nullable
                String truncatedText = truncateToTokenLimit(bs.value(), targetTokens);
                // Tokens are re-estimated from the shortened text so the packer sees its new size.
                int truncatedTokens = estimateTokens(truncatedText);
                processedTexts.add(new BatchedStringWithTokens(new BatchedString(bs.originalIndex(), truncatedText), truncatedTokens));
            } else {
                processedTexts.add(new BatchedStringWithTokens(bs, originalTokens));
            }
        }

        // Use bin packing to create batches
        List<List<BatchedStringWithTokens>> packedBins = packBatchedTexts(targetTokens, processedTexts);

        // Convert to BatchedString[] arrays, preserving original indices
        List<BatchedString[]> batches = new ArrayList<>();
        // Bins come out in the order they were opened, with items inside each bin in descending
        // token order, so batch order no longer follows the original indices.
        for (List<BatchedStringWithTokens> bin : packedBins) {
            List<BatchedString> batchTexts = new ArrayList<>();
            for (BatchedStringWithTokens bswt : bin) {
                batchTexts.add(bswt.batchedString);
            }
            batches.add(batchTexts.toArray(new BatchedString[0]));
        }

        return batches;
    }

    /**
     * Creates batches with batch size constraints (e.g., Voyage AI limits).
     * Uses simple chunking.
     */
    private List<BatchedString[]> createBatchesWithBatchSizeLimit(List<BatchedString> batchedStrings, BatchSizeConstraint batchSizeConstraint) {
        int maxBatchSize = batchSizeConstraint.maxBatchSize();
        List<BatchedString[]> batches = new ArrayList<>();

        Logger.debug("Chunking {} items into batches of max size {}", batchedStrings.size(), maxBatchSize);

        // Consecutive slices are cut in input order; for example, 2,500 items with a limit of 900
        // give batches of 900, 900 and 700. The constraint's constructor guarantees a positive
        // step, so the loop ends.
        for (int i = 0; i < batchedStrings.size(); i += maxBatchSize) {
            int endIndex = Math.min(i + maxBatchSize, batchedStrings.size());
            List<BatchedString> chunk = batchedStrings.subList(i, endIndex);
            batches.add(chunk.toArray(new BatchedString[0]));
        }

        Logger.debug("Created {} batches from {} items", batches.size(), batchedStrings.size());
        return batches;
    }

    /**
     * Generic size reduction fallback: scale the previous max batch size by the reduction factor.
     */
    private List<BatchedString[]> createBatchesWithUnknownSize(List<BatchedString> batchedStrings,
                                                              UnknownSizeConstraint constraint,
                                                              int previousMaxBatchSize) {
        if (batchedStrings.isEmpty()) {
            return new ArrayList<>();
        }

        int totalItems = batchedStrings.size();
        // When no previous batch size was found, the whole item count serves as the baseline.
        int baseline = previousMaxBatchSize > 0 ? previousMaxBatchSize : totalItems;
        // With factor 0.25, a baseline of 100 gives ceil(25.0) = 25, and a baseline of 3 gives
        // ceil(0.75) = 1.
        int targetBatchSize = Math.max(1, (int) Math.ceil(baseline * constraint.reductionFactor()));
        // Rounding up can leave the size unchanged, for example factor 0.75 on a baseline of 2
        // gives ceil(1.5) = 2. Halving then forces a smaller size whenever the baseline exceeds 1,
        // with a floor of 1.
        if (targetBatchSize >= baseline) {
            targetBatchSize = Math.max(1, baseline / 2);
        }

        Logger.debug("Applying generic size constraint: totalItems={}, reductionFactor={}, previousMaxBatchSize={}, targetSize={}",
            totalItems, constraint.reductionFactor(), baseline, targetBatchSize);

        List<BatchedString[]> batches = new ArrayList<>();
        for (int start = 0; start < totalItems; start += targetBatchSize) {
            int end = Math.min(start + targetBatchSize, totalItems);
            List<BatchedString> slice = batchedStrings.subList(start, end);
            batches.add(slice.toArray(new BatchedString[0]));
        }

        Logger.debug("Created {} batches from {} items using generic size constraint", batches.size(), totalItems);
        return batches;
    }

    /**
     * Helper class to hold BatchedString with estimated token count
     */
    private record BatchedStringWithTokens(BatchedString batchedString, Integer tokens) {
    }

    /**
     * First-fit decreasing sorts items from most to fewest tokens and puts each one into the first
     * bin with enough room left, otherwise into a new bin. For capacity 10 and tokens 6, 5, 4, 3:
     * 6 opens bin A (4 left), 5 opens bin B (5 left), 4 fills A, and 3 goes to B, giving [6,4] and
     * [5,3]. An item larger than the capacity still gets a bin of its own.
     */
    private static List<List<BatchedStringWithTokens>> packBatchedTexts(int capacity, List<BatchedStringWithTokens> batchedStrings) {
        if (batchedStrings.isEmpty()) {
            return new ArrayList<>();
        }

        List<BatchedStringWithTokens> sorted = new ArrayList<>(batchedStrings);
        // List.sort is stable, so items with equal token counts keep their input order.
        sorted.sort((a, b) -> Integer.compare(b.tokens, a.tokens));

        List<BatchedStringBin> bins = new ArrayList<>();

        for (BatchedStringWithTokens bswt : sorted) {
            boolean placed = false;
            for (BatchedStringBin bin : bins) {
                if (bin.remaining >= bswt.tokens) {
                    bin.add(bswt);
                    placed = true;
                    break;
                }
            }
            if (!placed) {
                BatchedStringBin newBin = new BatchedStringBin(capacity);
                newBin.add(bswt);
                bins.add(newBin);
            }
        }

        List<List<BatchedStringWithTokens>> result = new ArrayList<>();
        for (BatchedStringBin bin : bins) {
            // Each inner list is wrapped read-only, but the outer result list stays mutable.
            result.add(Collections.unmodifiableList(bin.batchedStrings));
        }
        return result;
    }

    private static final class BatchedStringBin {
        final List<BatchedStringWithTokens> batchedStrings = new ArrayList<>();
        /**
         * Tokens of room left; this drops below zero only when an oversized item opened the bin.
         */
        int remaining;

        BatchedStringBin(int capacity) {
            this.remaining = capacity;
        }

        void add(BatchedStringWithTokens bswt) {
            this.batchedStrings.add(bswt);
            this.remaining -= bswt.tokens;
        }
    }

    // Truncate text to fit within target token limit
    private @Nullable String truncateToTokenLimit(@Nullable String text, int targetTokens) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        // Conservative truncation: use 90% of target to account for estimation errors
        int approximateCharsToKeep = (int)((targetTokens / tokensPerChar) * 0.9);

        // Texts already within the character cutoff are returned unchanged.
        if (text.length() <= approximateCharsToKeep) {
            return text;
        }

        // Find a good truncation point (prefer word boundaries)
        String truncated = text.substring(0, approximateCharsToKeep);
        int lastSpaceIndex = truncated.lastIndexOf(' ');

        // The text is cut back to the last space only if that space lies in the final 20% of the
        // kept text, so a long unbroken run is not shortened much further; with a cutoff of 10723,
        // only a space past index 8578 is used.
        if (lastSpaceIndex > approximateCharsToKeep * 0.8) {
            truncated = truncated.substring(0, lastSpaceIndex);
        }

        // Trimming can only shorten the text, so the result stays within the cutoff.
        return truncated.trim();
    }

    /**
     * Estimates token count for a text.
     * Estimate: characters * tokensPerChar
     */
    private int estimateTokens(@Nullable String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        // Rounding up counts any non-empty text as at least one token; at 0.55, 100 characters
        // give 55 tokens and 101 characters give ceil(55.55) = 56.
        return (int) Math.ceil(text.length() * tokensPerChar);
    }

    // Returns bins of quantities (e.g., token counts) using First-Fit Decreasing.
    // The original quantity values are passed unchanged to the caller.
    public static List<List<Integer>> pack(int capacity, List<Integer> items) {
        // Unlike packBatchedTexts, this integer variant validates its input. Every item must lie
        // between 1 and the capacity, so no bin ever overflows, and sorting a copy leaves the
        // caller's list untouched.
        Objects.requireNonNull(items, "items");
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be > 0");
        }

        List<Integer> sorted = new ArrayList<>(items.size());
        for (Integer x : items) {
            if (x == null || x <= 0) {
                throw new IllegalArgumentException("all items must be positive integers");
            }
            if (x > capacity) {
                throw new IllegalArgumentException("item " + x + " exceeds capacity " + capacity);
            }
            sorted.add(x);
        }
        sorted.sort(Comparator.reverseOrder());

        List<Bin> bins = new ArrayList<>();
        for (int w : sorted) {
            boolean placed = false;
            for (Bin b : bins) {
                if (b.remaining >= w) {
                    b.add(w);
                    placed = true;
                    break;
                }
            }
            if (!placed) {
                Bin nb = new Bin(capacity);
                nb.add(w);
                bins.add(nb);
            }
        }

        List<List<Integer>> result = new ArrayList<>(bins.size());
        for (Bin b : bins) {
            result.add(Collections.unmodifiableList(b.items));
        }
        // Both the outer list and each bin's list are returned read-only.
        return Collections.unmodifiableList(result);
    }

    /**
     * Integer counterpart of BatchedStringBin, used by pack.
     */
    private static final class Bin {
        final List<Integer> items = new ArrayList<>();
        int remaining;

        Bin(int capacity) { this.remaining = capacity; }

        void add(int w) {
            items.add(w);
            remaining -= w;
        }
    }
}
