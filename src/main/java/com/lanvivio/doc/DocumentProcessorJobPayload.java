/*
 * Holds the memory IDs that one document processor job works on; the compact constructor rejects a
 * null or empty list, and ofSingle and ofMany both go through it.
 */
package com.lanvivio.doc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Payload envelope for background document processor jobs.
 */
public record DocumentProcessorJobPayload(List<UUID> memoryIds) {
  public DocumentProcessorJobPayload {
    Objects.requireNonNull(memoryIds, "memoryIds");
    if (memoryIds.isEmpty()) {
      throw new IllegalArgumentException("memoryIds must not be empty");
    }
    // Stores an unmodifiable copy that is detached from the caller's list.
    memoryIds = List.copyOf(new ArrayList<>(memoryIds));
  }

  public static DocumentProcessorJobPayload ofSingle(UUID memoryId) {
    Objects.requireNonNull(memoryId, "memoryId");
    return new DocumentProcessorJobPayload(List.of(memoryId));
  }

  public static DocumentProcessorJobPayload ofMany(List<UUID> memoryIds) {
    return new DocumentProcessorJobPayload(memoryIds);
  }
}
