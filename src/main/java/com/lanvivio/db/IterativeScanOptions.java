/*
 * Pairs an HNSW and an IVFFlat iterative scan mode; defaults() picks relaxed order for both.
 */
package com.lanvivio.db;

public record IterativeScanOptions(HnswIterativeScan hnswMode, IvfflatIterativeScan ivfflatMode) {

  public static IterativeScanOptions defaults() {
    return new IterativeScanOptions(HnswIterativeScan.RELAXED_ORDER, IvfflatIterativeScan.RELAXED_ORDER);
  }

}
