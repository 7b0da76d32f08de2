package com.lanvivio.db;

/**
 * Describes how conflicts are handled.
 */
public enum ConflictMode {
  /**
   * Callers pick one of these two; this type defines no default.
   */
  UPSERT,
  FAIL_ON_CONFLICT
}
