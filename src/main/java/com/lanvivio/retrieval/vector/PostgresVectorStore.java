/*
 * Runs vector similarity search and bulk chunk scoring against Postgres. Each call borrows one
 * connection from the DataSource and passes it to the dense or sparse chunk-pointer helper, chosen
 * by the runtime class of each query vector. Both methods always request the inner-product metric
 * and convert helper results into this package's ChunkHit and EmbedderChunkKey types. A failed
 * StatusOr from a helper becomes a RuntimeException, as does an SQLException, and
 * try-with-resources closes the connection on every path. Nothing is shared between calls except
 * the DataSource.
 */
package com.lanvivio.retrieval.vector;

import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.DenseChunkPointers;
import com.lanvivio.db.DenseVectorSearchResult;
import com.lanvivio.db.SparseChunkPointers;
import com.lanvivio.db.SparseVectorSearchResult;
import com.lanvivio.db.VectorMetric;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.Float32Vector;
import com.lanvivio.vector.SparseFloat32Vector;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.tinylog.Logger;

/**
 * Postgres-backed implementation of {@link VectorStore} using the dense and sparse
 * chunk pointer helpers.
 *
 * <p>This implementation does not invoke any native functions; it obtains each
 * {@link java.sql.Connection} from the supplied {@link DataSource}.</p>
 */
public final class PostgresVectorStore implements VectorStore {

  /**
   * Only source of connections; each search or scoring call opens and closes its own, so the store
   * never holds a connection between calls.
   */
  private final DataSource ds;

  /**
   * Creates a new PostgresVectorStore with the given DataSource.
   *
   * @param ds DataSource to obtain connections from
   */
  public PostgresVectorStore(DataSource ds) {
    this.ds = ds;
  }

  /**
   * Performs a vector similarity search with the given parameters.
   *
   * <p>This implementation delegates to the appropriate dense or sparse vector
   * search helper based on the type of the query vector.</p>
   *
   * @param embedderId ID of the embedder to use
   * @param queryVector Vector to search with
   * @param spaces List of spaces to search in, each with an optional filter
   * @param topK Maximum number of results to return
   * @return List of ChunkHit results
   * @throws Exception if an error occurs during search
   */
  @Override
  public List<ChunkHit> search(
      UUID embedderId,
      Float32Vector queryVector,
      List<SpaceFilter> spaces,
      int topK) throws Exception {

    Logger.debug("PostgresVectorStore.search() Starting vector search (embedderId={}, spaces={}, topK={})",
                embedderId, spaces.size(), topK);

    // The single connection is shared by whichever helper runs. The RuntimeExceptions thrown below
    // pass through the SQLException handler untouched, but the connection is still closed.
    try (Connection conn = ds.getConnection()) {
      List<ChunkHit> allHits = new ArrayList<>();

      // Dispatch is on the concrete vector class, with dense tested first; any other Float32Vector
      // subtype falls through to the IllegalArgumentException at the end.
      if (queryVector instanceof DenseFloat32Vector denseVector) {
        Logger.debug("PostgresVectorStore.search() Searching dense vectors for embedder {}", embedderId);
        long startTime = System.currentTimeMillis();

        
        // Per-space filters and topK are passed straight through. This method applies no further
        // limit, sorting or deduplication, so the list's size and order are exactly what the
        // helper returns.
        StatusOr<List<DenseVectorSearchResult>> denseResultOr =
            DenseChunkPointers.vectorSearchWithSpaces(
                conn,
                denseVector,
                embedderId,
                spaces,
                VectorMetric.INNER_PRODUCT,
                topK
            );

        // Elapsed time covers only the helper call, not getting the connection, and is used only
        // in the log lines.
        long elapsed = System.currentTimeMillis() - startTime;
        if (denseResultOr.isOk()) {
          Logger.debug("PostgresVectorStore.search() Dense vector search completed in {}ms, found {} results",
                     elapsed, denseResultOr.getValue().size());

          // The pointer supplies all three IDs and relevanceScore becomes rawScore unchanged; for
          // example, a result scoring 0.82 yields a ChunkHit with rawScore 0.82.
          for (DenseVectorSearchResult result : denseResultOr.getValue()) {
            allHits.add(new ChunkHit(
                result.pointer().spaceId(),
                result.pointer().chunkId(),
                result.pointer().embedderId(),
                result.relevanceScore()
            ));
          }
        } else {
          Logger.warn("PostgresVectorStore.search() Dense vector search failed after {}ms: {}",
                    elapsed, denseResultOr.getStatus().getMessage());
          // Only the status message is carried into the exception text; the status object itself
          // is not attached as a cause.
          throw new RuntimeException("Dense vector search failed: " + denseResultOr.getStatus().getMessage());
        }
      } else if (queryVector instanceof SparseFloat32Vector sparseVector) {
        Logger.debug("PostgresVectorStore.search() Searching sparse vectors for embedder {}", embedderId);
        long startTime = System.currentTimeMillis();

        
        StatusOr<List<SparseVectorSearchResult>> sparseResultOr =
            SparseChunkPointers.vectorSearchWithSpaces(
                conn,
                sparseVector,
                embedderId,
                spaces,
                VectorMetric.INNER_PRODUCT,
                topK
            );

        long elapsed = System.currentTimeMillis() - startTime;
        if (sparseResultOr.isOk()) {
          Logger.debug("PostgresVectorStore.search() Sparse vector search completed in {}ms, found {} results",
                     elapsed, sparseResultOr.getValue().size());

          // Same mapping as the dense branch, applied to the sparse result type.
          for (SparseVectorSearchResult result : sparseResultOr.getValue()) {
            allHits.add(new ChunkHit(
                result.pointer().spaceId(),
                result.pointer().chunkId(),
                result.pointer().embedderId(),
                result.relevanceScore()
            ));
          }
        } else {
          Logger.warn("PostgresVectorStore.search() Sparse vector search failed after {}ms: {}",
                    elapsed, sparseResultOr.getStatus().getMessage());
          throw new RuntimeException("Sparse vector search failed: " + sparseResultOr.getStatus().getMessage());
        }
      } else {
        // Thrown after the connection has been opened; try-with-resources still closes it before
        // the exception leaves the method.
        throw new IllegalArgumentException("Unsupported vector type: " + queryVector.getClass());
      }

      Logger.debug("PostgresVectorStore.search() Returning {} total hits", allHits.size());
      // The mutable ArrayList is handed to the caller directly, unlike the unmodifiable map that
      // bulk scoring returns.
      return allHits;

    } catch (SQLException e) {
      Logger.error(e, "PostgresVectorStore.search() Database error during vector search");
      // Covers failures from getConnection, from closing the connection, and from any SQLException
      // the helpers let escape, keeping the original as the cause.
      throw new RuntimeException("Database error during vector search", e);
    }
  }

  /**
   * Scores multiple embedder-chunk pairs against multiple query vectors in a single bulk operation.
   *
   * <p>This method delegates to the bulk scoring functionality in the database layer,
   * which scores multiple embedder-chunk pairs against their corresponding query vectors.</p>
   *
   * <p>The implementation groups requests by vector type (dense vs sparse) and executes
   * appropriate bulk scoring operations, then combines the results into a unified map.</p>
   *
   * @param queryVectors Map of embedder IDs to their corresponding query vectors (supports mixed types)
   * @param embedderChunkPairs Map of embedder IDs to collections of chunk IDs to score
   * @param spaceIds Collection of space IDs to include in the search
   * @return Map of embedder-chunk identifiers to their inner product scores
   * @throws Exception if an error occurs during scoring
   */
  @Override
  public Map<EmbedderChunkKey, Double> scoreMultipleEmbedderChunks(
      Map<UUID, Float32Vector> queryVectors,
      Map<UUID, Collection<UUID>> embedderChunkPairs,
      Collection<UUID> spaceIds)
      throws Exception {

    // Returns before any connection is opened: with no chunks or no spaces there is nothing to
    // score, so the result is an empty immutable map.
    if (embedderChunkPairs.isEmpty() || spaceIds.isEmpty()) {
      return Map.of();
    }

    try (Connection conn = ds.getConnection()) {
      
      // Inputs are split by vector class into parallel dense and sparse maps keyed by embedder ID,
      // so each helper receives only vectors it can handle, together with their chunk lists.
      Map<UUID, DenseFloat32Vector> denseQueryVectors = new java.util.HashMap<>();
      Map<UUID, Collection<UUID>> denseEmbedderChunks = new java.util.HashMap<>();
      Map<UUID, SparseFloat32Vector> sparseQueryVectors = new java.util.HashMap<>();
      Map<UUID, Collection<UUID>> sparseEmbedderChunks = new java.util.HashMap<>();

      
      // Iteration is driven by queryVectors, so an embedder that appears in embedderChunkPairs
      // without a query vector is never scored.
      for (Map.Entry<UUID, Float32Vector> entry : queryVectors.entrySet()) {
        UUID embedderId = entry.getKey();
        Float32Vector queryVector = entry.getValue();
        Collection<UUID> chunkIds = embedderChunkPairs.get(embedderId);

        // An embedder that has a vector but a missing or empty chunk list is dropped, so the
        // helpers are never given an embedder with nothing to score.
        if (chunkIds == null || chunkIds.isEmpty()) {
          continue;
        }

        // Vectors that are neither dense nor sparse are skipped silently here, whereas search
        // throws for them.
        if (queryVector instanceof DenseFloat32Vector denseVector) {
          denseQueryVectors.put(embedderId, denseVector);
          denseEmbedderChunks.put(embedderId, chunkIds);
        } else if (queryVector instanceof com.lanvivio.vector.SparseFloat32Vector sparseVector) {
          sparseQueryVectors.put(embedderId, sparseVector);
          sparseEmbedderChunks.put(embedderId, chunkIds);
        }
      }

      // Each embedder ID lands in exactly one partition, so dense and sparse keys cannot collide
      // when they are merged into this map.
      Map<EmbedderChunkKey, Double> allScores = new java.util.HashMap<>();

      
      // Each helper runs only when its partition is non-empty. If both partitions are empty, the
      // result is an empty map, although a connection was still opened.
      if (!denseEmbedderChunks.isEmpty()) {
        StatusOr<Map<DenseChunkPointers.EmbedderChunkKey, Double>> denseResult =
            DenseChunkPointers.scoreMultipleEmbedderChunks(
                conn, denseQueryVectors, denseEmbedderChunks, spaceIds, VectorMetric.INNER_PRODUCT);

        if (denseResult.isOk()) {
          
          for (Map.Entry<DenseChunkPointers.EmbedderChunkKey, Double> entry :
               denseResult.getValue().entrySet()) {
            // Helper-specific key records are converted to VectorStore.EmbedderChunkKey, so
            // callers see one key type whatever the vector kind.
            EmbedderChunkKey key = new EmbedderChunkKey(
                entry.getKey().embedderId(),
                entry.getKey().chunkId()
            );
            allScores.put(key, entry.getValue());
          }
        } else {
          // A dense failure aborts the whole call before the sparse helper runs, so no partial
          // scores are returned.
          throw new RuntimeException("Dense bulk chunk scoring failed: " + denseResult.getStatus().getMessage());
        }
      }

      
      if (!sparseEmbedderChunks.isEmpty()) {
        StatusOr<Map<com.lanvivio.db.SparseChunkPointers.EmbedderChunkKey, Double>> sparseResult =
            com.lanvivio.db.SparseChunkPointers.scoreMultipleEmbedderChunks(
                conn, sparseQueryVectors, sparseEmbedderChunks, spaceIds, VectorMetric.INNER_PRODUCT);

        if (sparseResult.isOk()) {
          
          for (Map.Entry<com.lanvivio.db.SparseChunkPointers.EmbedderChunkKey, Double> entry :
               sparseResult.getValue().entrySet()) {
            EmbedderChunkKey key = new EmbedderChunkKey(
                entry.getKey().embedderId(),
                entry.getKey().chunkId()
            );
            allScores.put(key, entry.getValue());
          }
        } else {
          throw new RuntimeException("Sparse bulk chunk scoring failed: " + sparseResult.getStatus().getMessage());
        }
      }

      // Map.copyOf gives the caller an unmodifiable snapshot and rejects null keys or values.
      return Map.copyOf(allScores);

    } catch (SQLException e) {
      // As in search, only SQLException is wrapped here; the status-failure RuntimeExceptions
      // above propagate unchanged.
      throw new RuntimeException("Database error during bulk chunk scoring", e);
    }
  }
}
