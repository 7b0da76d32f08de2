package com.lanvivio.db;

/**
 * Represents a vector search result from dense vector stores.
 *
 * @param relevanceScore the relevance score assigned by the vector store
 * @param pointer the dense chunk pointer containing the vector data and metadata
 */
public record DenseVectorSearchResult(
    double relevanceScore,
    DenseChunkPointer pointer) {
}
