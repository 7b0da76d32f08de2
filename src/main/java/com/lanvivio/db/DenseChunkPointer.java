package com.lanvivio.db;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvivio.vector.DenseFloat32Vector;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Represents a row in a dense embedding table, used for dense float32 vector storage.
 *
 * @param pointerId The UUID of this embedding record
 * @param embedderId The UUID of the embedder that created the embedding
 * @param spaceId The UUID of the space containing the embedding
 * @param chunkId The UUID of the chunk that this embedding represents
 * @param embeddingVector The dense float32 vector data
 * @param metadata The metadata associated with the embedding as a JsonNode, or null if no metadata
 * @param auditInfo The audit information for this embedding record
 */
public record DenseChunkPointer(
    UUID pointerId,
    UUID embedderId,
    UUID spaceId,
    UUID chunkId,
    DenseFloat32Vector embeddingVector,
    @Nullable JsonNode metadata,
    AuditInfo auditInfo) {

  /**
   * Compact constructor that defensively copies the JsonNode to prevent external modification.
   */
  public DenseChunkPointer {
    // Every construction, including through the with methods, takes its own deep copy; null
    // metadata stays null.
    if (metadata != null) {
      metadata = metadata.deepCopy();
    }
  }

  /**
   * Creates a new DenseChunkPointer with a different embedding vector.
   *
   * @param newVector the new embedding vector to use
   * @return a new DenseChunkPointer with the same metadata but different vector
   */
  public DenseChunkPointer withEmbeddingVector(DenseFloat32Vector newVector) {
    // The constructor copies the metadata again, so the new record shares no JsonNode with this
    // one.
    return new DenseChunkPointer(
        pointerId,
        embedderId,
        spaceId,
        chunkId,
        newVector,
        metadata,
        auditInfo);
  }

  /**
   * Creates a new DenseChunkPointer with different metadata.
   *
   * @param newMetadata the new metadata JsonNode to use
   * @return a new DenseChunkPointer with the same vector but different metadata
   */
  public DenseChunkPointer withMetadata(JsonNode newMetadata) {
    // The given node is deep-copied, so the caller's later edits to it do not reach the new
    // record.
    return new DenseChunkPointer(
        pointerId,
        embedderId,
        spaceId,
        chunkId,
        embeddingVector,
        newMetadata,
        auditInfo);
  }
}
