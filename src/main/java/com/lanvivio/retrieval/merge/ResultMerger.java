package com.lanvivio.retrieval.merge;

import com.lanvivio.retrieval.plan.QueryPlanner;
import com.lanvivio.retrieval.vector.ChunkHit;
import com.lanvivio.retrieval.vector.VectorStore;
import com.lanvivio.vector.Float32Vector;
import com.google.errorprone.annotations.DoNotCall;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.tinylog.Logger;

/**
 * Result merger for combining search results from multiple spaces and embedders.
 * Uses fused scoring with a single batched vector store call for missing scores.
 */
public final class ResultMerger {

  /**
   * Score direction for ranking.
   */
  public enum ScoreDirection {
    SMALLER_IS_MORE_RELEVANT,
    LARGER_IS_MORE_RELEVANT
  }

  @DoNotCall
  public List<ChunkHit> merge(List<ChunkHit> hits, Map<QueryPlanner.EmbedderSpaceKey, Float> weights, int k, ScoreDirection direction) {
    throw new IllegalStateException(
        "Use mergeWithOptimizedFusion() method which handles both single and multi-embedder cases efficiently. "
        + "This old method is deprecated for maintenance clarity.");
  }

  /**
   * Score fusion using a single batched vector store call for missing scores.
   * 
   * <p>Algorithm:
   * <ol>
   *   <li>Get discovered chunk-embedder pairs from SQL discovery phase</li>
   *   <li>Identify missing chunk-embedder combinations using table lookups</li>
   *   <li>Build space-to-embedder mapping and use a single batched call to get all missing scores</li>
   *   <li>Add missing values to complete the fusion matrix</li>
   *   <li>Perform weighted fusion with complete n×m matrix</li>
   *   <li>Return top-k fused results</li>
   * </ol>
   *
   * @param discoveredHits discovered chunk-embedder pairs from SQL phase
   * @param weights embedder-space weight mappings
   * @param queryVectors map of embedder ID to query vector for scoring
   * @param vectorStore vector store for additional scoring
   * @param spaceIds space IDs to search within
   * @param k number of top results to return
   * @param direction score interpretation direction
   * @return top-k fused results
   * @throws Exception if fusion processing fails
   */
  public List<ChunkHit> mergeWithOptimizedFusion(
      List<ChunkHit> discoveredHits,
      Map<QueryPlanner.EmbedderSpaceKey, Float> weights,
      Map<UUID, Float32Vector> queryVectors,
      VectorStore vectorStore,
      Collection<UUID> spaceIds,
      int k,
      ScoreDirection direction) throws Exception {
    
    // Returns before any logging or vector store call. The empty list is immutable.
    if (discoveredHits.isEmpty()) {
      return Collections.emptyList();
    }

    Logger.debug("ResultMerger.mergeWithOptimizedFusion() Starting fusion: {} hits, {} embedders, top-{}", 
        discoveredHits.size(), queryVectors.size(), k);

    // Step 1: Extract unique chunks and embedders from discovered hits
    Set<UUID> allChunks = new HashSet<>();
    Set<UUID> allEmbedders = new HashSet<>();
    Map<EmbedderChunkKey, Double> existingScores = new HashMap<>();
    Map<UUID, UUID> chunkToSpaceMap = new HashMap<>();
    
    for (ChunkHit hit : discoveredHits) {
      allChunks.add(hit.chunkId());
      allEmbedders.add(hit.embedderId());
      // If a chunk arrives under several spaces, the last hit's space wins. That space is then
      // used for the configuration filter and for the weight lookup.
      chunkToSpaceMap.put(hit.chunkId(), hit.spaceId());
      
      EmbedderChunkKey key = new EmbedderChunkKey(hit.embedderId(), hit.chunkId());
      // A duplicate embedder-chunk pair keeps the later hit's score.
      existingScores.put(key, hit.rawScore());
    }
    
    Logger.debug("ResultMerger.mergeWithOptimizedFusion() Fusion matrix: {} unique chunks, {} embedders", 
        allChunks.size(), allEmbedders.size());

    // Step 2: Use existing SQL distances directly where available
    Map<EmbedderChunkKey, Double> completeMatrix = new HashMap<>(existingScores);

    // Step 3: Build space-to-embedder mapping for query filtering
    Map<UUID, Set<UUID>> spaceEmbedders = new HashMap<>();
    // An embedder counts as configured for a space only if it produced at least one hit there.
    // Embedders that found nothing in a space are never scored against its chunks.
    for (ChunkHit hit : discoveredHits) {
      spaceEmbedders
          .computeIfAbsent(hit.spaceId(), __ -> new HashSet<>())
          .add(hit.embedderId());
    }
    
    // Step 4: Find missing embedder-chunk combinations for fusion, filtering by space configuration
    Map<UUID, Collection<UUID>> embedderMissingChunks = new HashMap<>();
    for (UUID embedderId : allEmbedders) {
      Set<UUID> missingChunks = allChunks.stream()
          .filter(chunkId -> {
            // Only include chunks from spaces where this embedder is configured
            UUID chunkSpaceId = chunkToSpaceMap.get(chunkId);
            boolean embedderConfiguredForSpace = spaceEmbedders
                .getOrDefault(chunkSpaceId, Set.of())
                .contains(embedderId);
            // Pairs already scored by the discovery phase are never sent to the vector store
            // again.
            boolean missingInAllDistances = !existingScores.containsKey(new EmbedderChunkKey(embedderId, chunkId));
            return embedderConfiguredForSpace && missingInAllDistances;
          })
          .collect(Collectors.toSet());
      if (!missingChunks.isEmpty()) {
        embedderMissingChunks.put(embedderId, missingChunks);
      }
    }
    
    // Step 5: Compute ALL missing distances in single batch call
    // Only execute vector store calls when we have multiple embedders to fuse
    if (!embedderMissingChunks.isEmpty() && allEmbedders.size() > 1) {
      Map<VectorStore.EmbedderChunkKey, Double> missingScores =
          vectorStore.scoreMultipleEmbedderChunks(queryVectors, embedderMissingChunks, spaceIds);
      // Step 6: Add missing values to complete matrix
      for (Map.Entry<VectorStore.EmbedderChunkKey, Double> entry : missingScores.entrySet()) {
        // Converts to the local key type. Entries for pairs outside allEmbedders × allChunks are
        // stored but never read below.
        EmbedderChunkKey key = new EmbedderChunkKey(entry.getKey().embedderId(), entry.getKey().chunkId());
        completeMatrix.put(key, entry.getValue());
      }
      
      if (!missingScores.isEmpty()) {
        Logger.debug("ResultMerger.mergeWithOptimizedFusion() UNION query computed {} missing scores in single database call", 
            missingScores.size());
      }
    } else if (allEmbedders.size() == 1) {
      // Single embedder case - no fusion needed, just use existing scores
      Logger.debug("ResultMerger.mergeWithOptimizedFusion() Single embedder detected, using existing scores only (no fusion needed)");
    }
    
    // Step 7: Calculate fused scores using complete matrix with proper heap ordering
    // For MIN heap (poll smallest, keep largest): use direct natural ordering
    // For MAX heap (poll largest, keep smallest): use reverse ordering
    Comparator<FusedResult> heapComparator = direction == ScoreDirection.SMALLER_IS_MORE_RELEVANT
        ? Comparator.comparingDouble((FusedResult r) -> r.score).reversed()  // MAX heap - keep smallest scores
        : Comparator.comparingDouble(r -> r.score);             // MIN heap - keep largest scores
        
    // The head is always the current worst entry, so polling after each add keeps at most k
    // results. Memory stays bounded by k + 1 rather than the number of chunks.
    PriorityQueue<FusedResult> topKHeap = new PriorityQueue<>(heapComparator);
    
    for (UUID chunkId : allChunks) {
      double fusedScore = 0.0;
      // Never empty after the loop: each chunk came from a hit whose own score is in
      // completeMatrix. This is what makes iterator().next() below safe.
      Set<UUID> contributingEmbedders = new HashSet<>();
      
      // Get the actual space_id for this chunk from discovered hits
      UUID spaceId = chunkToSpaceMap.get(chunkId);
      
      // Combine distances from all embedders that have this chunk
      for (UUID embedderId : allEmbedders) {
        EmbedderChunkKey key = new EmbedderChunkKey(embedderId, chunkId);
        Double score = completeMatrix.get(key);
        
        if (score != null) {
          // Apply embedder weight using the correct (embedderId, spaceId) combination
          QueryPlanner.EmbedderSpaceKey weightKey = new QueryPlanner.EmbedderSpaceKey(embedderId, spaceId);
          // A pair with no configured weight counts at full strength (1.0). The float weight
          // widens to double here.
          double weight = weights.getOrDefault(weightKey, 1.0f);
          // Adds score × weight with a single rounding. Example: scores 0.2 and 0.4 with weights
          // 0.5 and 1.0 give 0.1 + 0.4 = 0.5.
          fusedScore = Math.fma(score, weight, fusedScore); 
          contributingEmbedders.add(embedderId);
        }
      }
      
      FusedResult fusedResult = new FusedResult(chunkId, spaceId, fusedScore, contributingEmbedders);
      
      // Add to top-k heap
      topKHeap.add(fusedResult);
      // With k of zero or less, every added entry is polled at once and the result is empty.
      if (topKHeap.size() > k) {
        topKHeap.poll(); // Remove worst element
      }
    }
    
    // Step 8: Convert heap results to sorted ChunkHit list
    // For SMALLER_IS_MORE_RELEVANT: sort ascending (smaller scores first) 
    // For LARGER_IS_MORE_RELEVANT: sort descending (larger scores first)
    Comparator<FusedResult> finalComparator = direction == ScoreDirection.SMALLER_IS_MORE_RELEVANT
        ? Comparator.comparingDouble(r -> r.score)             // Ascending for distance metrics
        : Comparator.comparingDouble((FusedResult r) -> r.score).reversed(); // Descending for similarity metrics
        
    // The heap's stream order is unspecified, so the explicit sort is required. The fused score
    // takes the place of the raw score. The embedder reported is one contributor picked by HashSet
    // iteration, so which one is not fixed.
    List<ChunkHit> finalResults = topKHeap.stream()
        .sorted(finalComparator)
        .map(r -> new ChunkHit(r.spaceId, r.chunkId, r.embedders.iterator().next(), r.score))
        .toList();
    
    Logger.debug("ResultMerger.mergeWithOptimizedFusion() Score fusion complete: {} → {} results", 
        allChunks.size(), finalResults.size());
    
    return finalResults;
  }

  // Helper classes
  record EmbedderChunkKey(UUID embedderId, UUID chunkId) {}
  /**
   * The score is the weighted sum over every embedder that had a value for this chunk.
   */
  record FusedResult(UUID chunkId, UUID spaceId, double score, Set<UUID> embedders) {}

}
