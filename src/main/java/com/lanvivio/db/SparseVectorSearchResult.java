package com.lanvivio.db;

    /**
     * Container for sparse vector search results.
     */
    public record SparseVectorSearchResult(
            double relevanceScore,
            SparseChunkPointer pointer) {
    }
