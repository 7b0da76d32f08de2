package com.lanvivio.db;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvivio.vector.SparseFloat32Vector;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Immutable data model for a sparse-vector row representing the pointer from a chunked bit of text to its embedding.
 */
public record SparseChunkPointer(
  UUID pointerId,
  UUID embedderId,
  UUID spaceId,
  UUID chunkId,
  SparseFloat32Vector embeddingVector,
  @Nullable JsonNode metadata,
  AuditInfo auditInfo
) {

  /**
   * Metadata is deep-copied so later changes to the caller's JsonNode cannot reach this record.
   * Null metadata stays null.
   */
  public SparseChunkPointer {
    if (metadata != null) {
      metadata = metadata.deepCopy();
    }
  }

  /**
   * Create a copy with a new embedding vector.
   */
  public SparseChunkPointer withEmbeddingVector(SparseFloat32Vector newVector) {
    return new SparseChunkPointer(pointerId, embedderId, spaceId, chunkId, newVector, metadata, auditInfo);
  }

  /**
   * Create a copy with new metadata.
   */
  public SparseChunkPointer withMetadata(JsonNode newMetadata) {
    // This goes through the compact constructor, so newMetadata is deep-copied as well.
    return new SparseChunkPointer(pointerId, embedderId, spaceId, chunkId, embeddingVector, newMetadata, auditInfo);
  }

  /**
   * Create a copy with a resized embedding vector.
   *
   * @param newDimension the new dimension
   * @return a new SparseChunkPointer with the resized embedding vector
   */
  public SparseChunkPointer resized(int newDimension) {
    // Only the vector changes. The ids, metadata and audit info carry over unchanged.
    return new SparseChunkPointer(pointerId, embedderId, spaceId, chunkId, embeddingVector.resized(newDimension), metadata, auditInfo);
  }
}
