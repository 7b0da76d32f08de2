/*
 * Lists three HNSW iterative scan modes, each paired with the lowercase string that gucValue
 * returns.
 */
package com.lanvivio.db;

public enum HnswIterativeScan {
  OFF("off"),
  STRICT_ORDER("strict_order"),
  RELAXED_ORDER("relaxed_order");

  private final String gucValue;

  HnswIterativeScan(String gucValue) {
    this.gucValue = gucValue;
  }

  public String gucValue() {
    return gucValue;
  }
}
