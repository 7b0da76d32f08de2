package com.lanvivio.retrieval.sql;

/** Identifies which pointer table contains the embeddings being queried. */
public enum ModelKind {
  /**
   * Each constant needs a case in TableSpec.forKind, whose switch has no default.
   */
  DENSE,
  SPARSE
}
