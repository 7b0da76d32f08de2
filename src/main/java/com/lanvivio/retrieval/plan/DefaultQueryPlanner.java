package com.lanvivio.retrieval.plan;

import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.Space;
import com.lanvivio.db.SpaceEmbedder;
import com.lanvivio.db.Spaces;
import com.lanvivio.db.util.UuidUtil;

import lanvivio.v1.MemoryOuterClass.RetrieveMemoryRequest;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import org.tinylog.Logger;

/**
 * Default implementation of {@link QueryPlanner} that resolves embedders by loading spaces from the database.
 */
public final class DefaultQueryPlanner implements QueryPlanner {

  private final DataSource dataSource;

  /**
   * Creates a new DefaultQueryPlanner with the given data source.
   *
   * @param dataSource the data source for database access
   */
  public DefaultQueryPlanner(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  @Override
  public List<UUID> embeddersFor(RetrieveMemoryRequest req) {
    Set<UUID> embedderIds = new LinkedHashSet<>(); // preserve order and avoid duplicates
    
    // One connection serves every space lookup for the request and is closed on exit.
    try (Connection conn = dataSource.getConnection()) {
      for (RetrieveMemoryRequest.SpaceKey spaceKey : req.getSpaceIdsList()) {
        // Decode space ID from protobuf bytes
        StatusOr<UUID> spaceIdOr = UuidUtil.fromProtoBytes(spaceKey.getSpaceId());
        // An unreadable space ID skips only that space. A request with no valid spaces yields an
        // empty list, not an error.
        if (spaceIdOr.isNotOk()) {
          Logger.warn("Invalid space ID in request: {}", spaceIdOr.getStatus().getMessage());
          continue;
        }
        
        UUID spaceId = spaceIdOr.getValue();
        StatusOr<Optional<Space>> spaceOr = Spaces.loadById(conn, spaceId);
        
        if (spaceOr.isNotOk()) {
          Logger.warn("Error loading space {}: {}", spaceId, spaceOr.getStatus().getMessage());
          continue;
        }
        
        if (spaceOr.getValue().isEmpty()) {
          Logger.warn("Space not found: {}", spaceId);
          continue;
        }
        
        Space space = spaceOr.getValue().get();
        // Add all embedder IDs from this space
        for (SpaceEmbedder spaceEmbedder : space.spaceEmbedders()) {
          embedderIds.add(spaceEmbedder.embedderId());
        }
      }
    } catch (SQLException e) {
      Logger.error(e, "Database error while determining embedders for request");
      // Any SQL failure discards embedders already collected and returns an empty list.
      return List.of();
    }
    
    // Immutable, in first-seen order across the request's spaces.
    return List.copyOf(embedderIds);
  }

  @Override
  public Map<EmbedderSpaceKey, Float> embedderWeights(RetrieveMemoryRequest req) {
    // Keyed by embedder and space, so one embedder can carry different weights in different
    // spaces.
    Map<EmbedderSpaceKey, Float> weights = new HashMap<>();
    
    try (Connection conn = dataSource.getConnection()) {
      for (RetrieveMemoryRequest.SpaceKey spaceKey : req.getSpaceIdsList()) {
        // Decode space ID from protobuf bytes
        StatusOr<UUID> spaceIdOr = UuidUtil.fromProtoBytes(spaceKey.getSpaceId());
        if (spaceIdOr.isNotOk()) {
          continue; // Skip invalid space IDs
        }
        
        UUID spaceId = spaceIdOr.getValue();
        StatusOr<Optional<Space>> spaceOr = Spaces.loadById(conn, spaceId);
        
        // Unlike embeddersFor, load failures here are skipped without logging.
        if (spaceOr.isNotOk() || spaceOr.getValue().isEmpty()) {
          continue; // Skip spaces that can't be loaded
        }
        
        Space space = spaceOr.getValue().get();
        
        // First, load default weights from space configuration
        for (SpaceEmbedder spaceEmbedder : space.spaceEmbedders()) {
          EmbedderSpaceKey key = new EmbedderSpaceKey(spaceEmbedder.embedderId(), spaceId);
          // Cast to float to match the map's value type.
          weights.put(key, (float) spaceEmbedder.defaultRetrievalWeight());
        }
        
        // Then, override with request-specific weights
        for (RetrieveMemoryRequest.EmbedderWeight embedderWeight : spaceKey.getEmbedderWeightsList()) {
          // Decode embedder ID from protobuf bytes
          StatusOr<UUID> embedderIdOr = UuidUtil.fromProtoBytes(embedderWeight.getEmbedderId());
          if (embedderIdOr.isNotOk()) {
            continue; // Skip invalid embedder IDs
          }
          
          UUID embedderId = embedderIdOr.getValue();
          EmbedderSpaceKey key = new EmbedderSpaceKey(embedderId, spaceId);
          // Written after the defaults, so request weights override them. They also add weights
          // for embedders the space does not configure. If a space is listed twice, its second
          // entry resets the defaults and drops the first entry's overrides.
          weights.put(key, embedderWeight.getWeight());
        }
      }
    } catch (SQLException e) {
      Logger.error(e, "Database error while determining embedder weights for request");
      // With an empty map, ResultMerger falls back to a weight of 1.0 for every pair.
      return Map.of();
    }
    
    return Map.copyOf(weights);
  }
}
