package com.lanvivio.embeddings.pipeline.batching;

import java.util.List;

import org.jspecify.annotations.Nullable;

public interface Batcher {

    /**
     * originalIndex ties each value back to its input position after batches are split or
     * reordered.
     */
    record BatchedString(int originalIndex, @Nullable String value) {}

    // Returns the next set of batches to try.
    List<BatchedString[]> getBatches(@Nullable List<BatchedString[]> previousBatch,@Nullable Exception previousError);
}
