package com.lanvivio.embeddings;

/** Declares why an embedding client is being used for a given call. */
public enum EmbeddingCallContext {
  /**
   * The default interface methods ignore this value and call the context-free overloads.
   */
  QUERY,
  INDEXING,
  DIAGNOSTIC,
  OTHER
}
