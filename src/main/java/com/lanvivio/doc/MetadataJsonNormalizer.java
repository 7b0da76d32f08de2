/*
 * Rewrites number nodes in a Jackson tree so that values with no fractional part become integer
 * nodes: 2.0 becomes 2 and 1.0E3 becomes 1000, while 2.50 becomes 2.5. Objects and arrays are
 * walked recursively and changed in place. Integer nodes and non-numeric values are returned
 * unchanged.
 */
package com.lanvivio.doc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Utility that collapses JSON numbers so {@code 2.0} (or scientific equivalents) become an
 * integral {@code 2}.
 */
public final class MetadataJsonNormalizer {

  private MetadataJsonNormalizer() {}

  /**
   * Normalizes the supplied metadata tree in place, simplifying integral numbers, and returns it.
   */
  public static @Nullable JsonNode normalize(@Nullable JsonNode metadata) {
    if (metadata == null) {
      return null;
    }
    return normalizeNode(metadata, JsonNodeFactory.instance);
  }

  private static @Nullable JsonNode normalizeNode(
      @Nullable JsonNode node, JsonNodeFactory factory) {
    if (node == null) {
      return null;
    }
    if (node.isObject()) {
      ObjectNode object = (ObjectNode) node;
      Iterator<Map.Entry<String, JsonNode>> fields = object.fields();
      while (fields.hasNext()) {
        Map.Entry<String, JsonNode> entry = fields.next();
        JsonNode normalizedChild = normalizeNode(entry.getValue(), factory);
        // Only children that came back as a different node are written back, which replaces the
        // value of an existing key without adding new keys.
        if (normalizedChild != entry.getValue()) {
          object.set(entry.getKey(), normalizedChild);
        }
      }
      return object;
    }
    if (node.isArray()) {
      ArrayNode array = (ArrayNode) node;
      for (int i = 0; i < array.size(); i++) {
        JsonNode child = array.get(i);
        JsonNode normalizedChild = normalizeNode(child, factory);
        if (normalizedChild != child) {
          array.set(i, normalizedChild);
        }
      }
      return array;
    }
    if (node.isIntegralNumber()) {
      // Preserve existing integer node (BigInteger-backed nodes stay untouched).
      return node;
    }
    if (!node.isNumber()) {
      return node;
    }
    BigDecimal decimal = node.decimalValue();
    BigDecimal stripped = decimal.stripTrailingZeros();
    // BigDecimal.equals also compares scale, so 2.0 (scale 1) differs from its stripped form 2
    // (scale 0), and 1.0E3 strips to 1E3 with scale -3.
    boolean hasTrailingZeros = !stripped.equals(decimal);
    if (hasTrailingZeros) {
      decimal = stripped;
    }
    // A scale of zero or below means no fractional digits remain: 1E3 becomes the BigInteger 1000,
    // while 2.5 keeps scale 1 and falls through to the decimal node.
    if (decimal.scale() <= 0) {
      try {
        BigInteger integer = decimal.toBigIntegerExact();
        return factory.numberNode(integer);
      } catch (ArithmeticException ignored) {
        // Fall back to the decimal node.
      }
    }
    // Any fractional value, including one read from a double, is returned as a new decimal node,
    // so the parent always writes it back.
    return factory.numberNode(decimal);
  }
}
