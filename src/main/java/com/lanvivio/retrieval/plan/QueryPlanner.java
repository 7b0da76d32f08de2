package com.lanvivio.retrieval.plan;

import lanvivio.v1.MemoryOuterClass.RetrieveMemoryRequest;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Service for resolving embedders and their weights from retrieval requests.
 */
public interface QueryPlanner {
  List<UUID> embeddersFor(RetrieveMemoryRequest req);

  /**
   * Weights are looked up per embedder and space. Callers treat an absent pair as weight 1.0.
   */
  Map<EmbedderSpaceKey, Float> embedderWeights(RetrieveMemoryRequest req);

  /**
   * Key for identifying embedder-space combinations for weight lookup.
   *
   * @param embedderId the embedder ID
   * @param spaceId    the space ID
   */
  record EmbedderSpaceKey(UUID embedderId, UUID spaceId) {
  }
}
