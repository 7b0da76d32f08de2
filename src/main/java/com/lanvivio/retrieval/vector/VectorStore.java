package com.lanvivio.retrieval.vector;

import com.lanvivio.vector.Float32Vector;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Abstraction over a vector search backend.
 *
 * <p>Implementations are responsible for:
 * <ul>
 *   <li>Translating the provided query vector to the backend (e.g., pgvector)</li>
 *   <li>Applying scope parameters (e.g., space, embedder)</li>
 *   <li>Returning a list of {@link ChunkHit} subject to {@code topK}</li>
 * </ul>
 *
 * <p>This interface deliberately avoids any dependency on a native library or specific scoring
 * ontology; scores are passed through "as is" from the backend.</p>
 */
public interface VectorStore {

    /**
     * Identifier for an embedder-chunk pair used in bulk scoring operations.
     */
    record EmbedderChunkKey(UUID embedderId, UUID chunkId) {
    }

    /**
     * Performs a vector similarity search with the given parameters.
     *
     * @param embedderId ID of the embedder to use
     * @param queryVector Vector to search with
     * @param spaces List of spaces to search in, each with an optional filter
     * @param topK Maximum number of results to return
     * @return List of ChunkHit results
     * @throws Exception if an error occurs during search
     */
    List<ChunkHit> search(
        UUID embedderId,
        Float32Vector queryVector,
        List<SpaceFilter> spaces,
        int topK) throws Exception;

    /**
     * Scores multiple embedder-chunk pairs against multiple query vectors in a single bulk operation.
     *
     * <p>Each query vector is evaluated against all chunks associated with its embedder ID.</p>
     *
     * @param queryVectors Map of embedder IDs to their corresponding query vectors
     * @param embedderChunkPairs Map of embedder IDs to collections of chunk IDs to score
     * @param spaceIds Collection of space IDs to include in the search
     * @return Map of embedder-chunk identifiers to their similarity scores
     * @throws Exception if an error occurs during scoring
     */
    Map<EmbedderChunkKey, Double> scoreMultipleEmbedderChunks(
        Map<UUID, Float32Vector> queryVectors,
        Map<UUID, java.util.Collection<UUID>> embedderChunkPairs,
        java.util.Collection<UUID> spaceIds) throws Exception;
}
