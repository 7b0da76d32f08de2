/*
 * Catalogue of Jina embedding model ids with each model's allowed output dimensions, default
 * dimension, token window and multi-modal flag, plus a lookup by id string. Each constant copies
 * its dimension set into an ImmutableSet, and a static map built from values() resolves exact ids
 * to constants.
 */
package com.lanvivio.embeddings.providers.jina;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Enumerates Jina embedding models, along with their supported output dimensions, default
 * dimension, token windows and multi-modal capability.
 */
public enum JinaEmbeddingModel {

  /**
   * In every constant the default dimension is the largest value in its supported set.
   */
  CODE_EMBEDDINGS_0_5B(
      "jina-code-embeddings-0.5b",
      Set.of(64, 128, 256, 512, 896),
      896,
      32000,
      false
  ),
  CODE_EMBEDDINGS_1_5B(
      "jina-code-embeddings-1.5b",
      Set.of(128, 256, 512, 1024, 1536),
      1536,
      32000,
      false
  ),
  COLBERT_V2(
      "jina-colbert-v2",
      Set.of(64, 96, 128),
      128,
      8000,
      false
  ),
  COLBERT_V1_EN(
      "jina-colbert-v1-en",
      Set.of(128),
      128,
      8000,
      false
  ),
  EMBEDDINGS_V4(
      "jina-embeddings-v4",
      Set.of(128, 256, 512, 1024, 2048),
      2048,
      32000,
      true
  ),
  CLIP_V2(
      "jina-clip-v2",
      Set.of(64, 128, 256, 512, 768, 1024),
      1024,
      8000,
      true
  ),
  EMBEDDINGS_V3(
      "jina-embeddings-v3",
      Set.of(32, 64, 128, 256, 512, 768, 1024),
      1024,
      8000,
      false
  ),
  CLIP_V1(
      "jina-clip-v1",
      Set.of(768),
      768,
      8000,
      true
  ),
  EMBEDDINGS_V2_BASE_EN(
      "jina-embeddings-v2-base-en",
      Set.of(768),
      768,
      8000,
      false
  ),
  EMBEDDINGS_V2_BASE_ES(
      "jina-embeddings-v2-base-es",
      Set.of(768),
      768,
      8000,
      false
  ),
  EMBEDDINGS_V2_BASE_DE(
      "jina-embeddings-v2-base-de",
      Set.of(768),
      768,
      8000,
      false
  ),
  EMBEDDINGS_V2_BASE_ZH(
      "jina-embeddings-v2-base-zh",
      Set.of(768),
      768,
      8000,
      false
  ),
  EMBEDDINGS_V2_BASE_CODE(
      "jina-embeddings-v2-base-code",
      Set.of(768),
      768,
      8000,
      false
  );

  /**
   * Collectors.toMap throws on duplicate keys, so two constants sharing a model id would make
   * class initialization fail.
   */
  private static final Map<String, JinaEmbeddingModel> BY_ID =
      Collections.unmodifiableMap(Arrays.stream(values())
          .collect(Collectors.toMap(JinaEmbeddingModel::modelId, Function.identity())));

  private final String modelId;
  private final ImmutableSet<Integer> supportedDimensions;
  private final int defaultDimension;
  private final int maxTokens;
  private final boolean multiModal;

  JinaEmbeddingModel(String modelId,
                     Set<Integer> supportedDimensions,
                     int defaultDimension,
                     int maxTokens,
                     boolean multiModal) {
    this.modelId = modelId;
    // The copy makes the set returned by supportedDimensions() unmodifiable.
    this.supportedDimensions = ImmutableSet.copyOf(supportedDimensions);
    this.defaultDimension = defaultDimension;
    this.maxTokens = maxTokens;
    this.multiModal = multiModal;
  }

  public String modelId() {
    return modelId;
  }

  public int defaultDimension() {
    return defaultDimension;
  }

  public int maxTokens() {
    return maxTokens;
  }

  public boolean isMultiModal() {
    return multiModal;
  }

  public Set<Integer> supportedDimensions() {
    return supportedDimensions;
  }

  /**
   * Null stands for no explicit dimension and is always accepted; otherwise the value must be in
   * the set. For EMBEDDINGS_V3, 256 returns true and 300 returns false.
   */
  public boolean supportsOutputDimension(@Nullable Integer outputDimension) {
    if (outputDimension == null) {
      return true;
    }
    return supportedDimensions.contains(outputDimension);
  }

  /**
   * Matching is exact and case-sensitive, so an unknown id such as JINA-CLIP-V2 returns null
   * instead of throwing.
   */
  public static @Nullable JinaEmbeddingModel forModelId(String modelId) {
    return BY_ID.get(modelId);
  }
}
