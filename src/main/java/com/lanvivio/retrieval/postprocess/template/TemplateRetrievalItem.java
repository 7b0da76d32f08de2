/*
 * Carries one retrieval hit into template-based reranking, with its 1-based rank, score, chunk
 * fields, resolved timestamp and relative-time text. The four-argument constructor reads these
 * values from a retrieval result. It converts the protobuf memory's creation time into an Instant
 * and its metadata Struct into nested plain Java maps and lists. It then delegates to the
 * canonical constructor, which validates the values and freezes the metadata.
 */
package com.lanvivio.retrieval.postprocess.template;

import com.lanvivio.LanvivioResultSet;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;

import lanvivio.v1.MemoryOuterClass;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Represents an individual retrieval result presented to a template-based reranker.
 *
 * <p>The record exposes commonly needed attributes in a strongly typed manner while keeping
 * a raw metadata view available for advanced scenarios.
 */
public record TemplateRetrievalItem(
    int index,
    double score,
    @Nullable String chunkText,
    @Nullable Integer chunkSequenceNumber,
    UUID memoryId,
    UUID chunkId,
    Instant chunkTimestamp,
    String relativeTimeDescription,
    @Nullable Instant memoryCreatedAt,
    Map<String, Object> memoryMetadata) {

  /**
   * Rejects an index of 0 or below, so the first item must be 1. The chunk timestamp and relative
   * description are required here as well, because the canonical constructor can be called
   * directly.
   */
  public TemplateRetrievalItem {
    if (index < 1) {
      throw new IllegalArgumentException("index must be a positive (1-based) value");
    }

    Objects.requireNonNull(chunkTimestamp, "chunkTimestamp must not be null");
    Objects.requireNonNull(relativeTimeDescription, "relativeTimeDescription must not be null");
    // Null or empty metadata becomes the shared empty map. Any other map is copied into a
    // LinkedHashMap, which keeps the caller's order and accepts null values, and is then wrapped
    // read-only, so later changes to the caller's map do not show through.
    if (memoryMetadata == null || memoryMetadata.isEmpty()) {
      memoryMetadata = Map.of();
    } else {
      memoryMetadata = Collections.unmodifiableMap(new LinkedHashMap<>(memoryMetadata));
    }
  }

  /**
   * Creates an item from a {@link LanvivioResultSet.RetrievalResult} with pre-computed temporal
   * context.
   *
   * @param index             1-based index for ordering.
   * @param result            source retrieval result.
   * @param chunkTimestamp    resolved chunk timestamp (absolute).
   * @param relativeTimeDescription human-friendly relative time description.
   */
  public TemplateRetrievalItem(
      int index,
      LanvivioResultSet.RetrievalResult result,
      Instant chunkTimestamp,
      String relativeTimeDescription) {
    // Arguments are evaluated left to right, so the null check on result runs before any of its
    // getters are called.
    this(
        index,
        Objects.requireNonNull(result, "result must not be null").score(),
        result.getChunkText(),
        result.getChunkSequenceNumber(),
        result.getMemoryId(),
        result.getChunkId(),
        Objects.requireNonNull(chunkTimestamp, "chunkTimestamp must not be null"),
        Objects.requireNonNull(relativeTimeDescription, "relativeTimeDescription must not be null"),
        extractMemoryCreatedAt(result),
        extractMemoryMetadata(result));
  }

  private static @Nullable Instant extractMemoryCreatedAt(LanvivioResultSet.RetrievalResult result) {
    MemoryOuterClass.Memory memory = result.memory();
    if (memory == null || !memory.hasCreatedAt()) {
      return null;
    }
    // Combines the protobuf seconds and nanos fields; for example, 10 seconds and 500000000 nanos
    // give an Instant 10.5 seconds after the epoch.
    return Instant.ofEpochSecond(
        memory.getCreatedAt().getSeconds(), memory.getCreatedAt().getNanos());
  }

  /**
   * Yields an empty map when there is no memory or its metadata field is unset, so callers never
   * receive null.
   */
  private static Map<String, Object> extractMemoryMetadata(LanvivioResultSet.RetrievalResult result) {
    MemoryOuterClass.Memory memory = result.memory();
    if (memory == null || !memory.hasMetadata()) {
      return Map.of();
    }
    return convertStruct(memory.getMetadata());
  }

  /**
   * Nested structs recurse through convertValue, producing LinkedHashMaps in the order the field
   * map iterates.
   */
  private static Map<String, Object> convertStruct(Struct struct) {
    Map<String, Object> map = new LinkedHashMap<>();
    struct.getFieldsMap()
        .forEach(
            (key, value) -> map.put(key, convertValue(value)));
    return map;
  }

  /**
   * A protobuf Value stores numbers as doubles, so an integer 3 comes back as Double 3.0. Lists
   * become unmodifiable lists that may contain nulls. Both explicit nulls and unset kinds map to
   * null.
   */
  private static @Nullable Object convertValue(Value value) {
    return switch (value.getKindCase()) {
      case STRING_VALUE -> value.getStringValue();
      case NUMBER_VALUE -> value.getNumberValue();
      case BOOL_VALUE -> value.getBoolValue();
      case STRUCT_VALUE -> convertStruct(value.getStructValue());
      case LIST_VALUE ->
          value.getListValue().getValuesList().stream().map(TemplateRetrievalItem::convertValue).toList();
      case NULL_VALUE, KIND_NOT_SET -> null;
    };
  }
}
