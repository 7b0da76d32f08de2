package com.lanvivio.retrieval.sql.emit;

import java.util.Collection;
import java.util.Optional;

/**
 * Collects JsonPath expressions found in AST and assigns stable per-query slots.
 *
 * <p>The collector traverses the expression tree and identifies all {@code val('path')}
 * function calls, assigning each unique path a stable column alias.</p>
 *
 * <p>Example: Filter {@code val('severity') = 3 AND val('user') = 'alice'} yields two slots:</p>
 * <ul>
 *   <li>('severity', 'metadata_0')</li>
 *   <li>('user', 'metadata_1')</li>
 * </ul>
 */
public interface PathCollector {

  /**
   * A slot representing a unique JsonPath expression extracted from the filter.
   *
   * @param jsonPath the JsonPath expression (e.g., "severity", "user.name")
   * @param columnAlias the column alias for the extracted value (e.g., "metadata_0")
   */
  record Slot(String jsonPath, String columnAlias) {}

  /**
   * Get all collected slots in the order they were encountered.
   *
   * @return the collected slots
   */
  Collection<Slot> slots();

  /**
   * Get the slot for a specific JsonPath, if it exists.
   *
   * @param jsonPath the JsonPath to look up
   * @return optional slot
   */
  Optional<Slot> getSlot(String jsonPath);

  /**
   * Ensure a slot exists for the given JsonPath.
   * If the path is not already present, assigns a new slot.
   *
   * @param jsonPath the JsonPath to ensure
   * @return the slot for this path
   */
  Slot ensureSlot(String jsonPath);
}
