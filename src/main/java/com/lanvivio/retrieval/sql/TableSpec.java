/*
 * Records where and how to query one pointer table: schema, table name, SQL alias, vector column
 * and distance metric. forKind maps each ModelKind to a fixed spec in a given or default schema.
 */
package com.lanvivio.retrieval.sql;

import com.lanvivio.db.VectorMetric;

/** Captures metadata required to query a specific pointer table. */
public record TableSpec(
    String schema, String name, String alias, String vectorColumn, VectorMetric metric) {

  /**
   * Uses the "lanvivio" schema.
   */
  public static TableSpec forKind(ModelKind kind) {
    // The one-argument overload fills in the default schema.
    return forKind(kind, "lanvivio");
  }

  public static TableSpec forKind(ModelKind kind, String schema) {
    // Both kinds use the same vector column and the INNER_PRODUCT metric. They differ only in
    // table name and in the alias that generated SQL uses to qualify columns.
    return switch (kind) {
      case DENSE ->
          new TableSpec(
              schema, "dense_chunk_pointer", "dcp", "embedding_vector", VectorMetric.INNER_PRODUCT);
      case SPARSE ->
          new TableSpec(
              schema,
              "sparse_chunk_pointer",
              "scp",
              "embedding_vector",
              VectorMetric.INNER_PRODUCT);
    };
  }
}
