package com.lanvivio.retrieval.vector;

import java.util.UUID;

/**
 * Immutable data holder representing a single vector similarity hit.
 *
 * <p>This minimal record contains the embedder used, space, chunk pointer IDs,
 * and a raw (unnormalized) scoring value. It intentionally excludes metadata
 * joins by default to keep the data contract lean. Upstream layers may enrich
 * with textual content or additional metadata as needed.</p>
 *
 * <p>{@code rawScore} is whatever the backend returns (e.g., cosine distance
 * or inner product) and is not guaranteed to be normalized.</p>
 */
public record ChunkHit(
    UUID spaceId,
    UUID chunkId,
    UUID embedderId,
    double rawScore) {
}
