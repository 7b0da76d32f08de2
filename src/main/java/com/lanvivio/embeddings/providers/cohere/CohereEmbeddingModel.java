package com.lanvivio.embeddings.providers.cohere;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Cohere embedding model descriptors.
 *
 * <p>Maintains metadata for supported output dimensions, maximum token counts, and modality so
 * that {@link CohereInference} can validate configuration inputs and pick reasonable defaults.
 */
public enum CohereEmbeddingModel {

    /**
     * The arguments are model id, supported dimensions, default dimension, max tokens and
     * multimodal flag. Each default is one of its supported dimensions.
     */
    EMBED_V4(
            "embed-v4.0",
            Set.of(256, 512, 1024, 1536),
            1536,
            128_000,
            true),
    EMBED_ENGLISH_V3(
            "embed-english-v3.0",
            Set.of(1024),
            1024,
            512,
            false),
    EMBED_ENGLISH_LIGHT_V3(
            "embed-english-light-v3.0",
            Set.of(384),
            384,
            512,
            false),
    EMBED_MULTILINGUAL_V3(
            "embed-multilingual-v3.0",
            Set.of(1024),
            1024,
            512,
            false),
    EMBED_MULTILINGUAL_LIGHT_V3(
            "embed-multilingual-light-v3.0",
            Set.of(384),
            384,
            512,
            false);

    /**
     * Collectors.toMap throws on duplicate keys, so two constants sharing a model id fail class
     * initialization.
     */
    private static final Map<String, CohereEmbeddingModel> BY_ID =
            Collections.unmodifiableMap(Arrays.stream(values())
                    .collect(Collectors.toMap(CohereEmbeddingModel::modelId, Function.identity())));

    private final String modelId;
    private final ImmutableSet<Integer> supportedDimensions;
    private final int defaultDimension;
    private final int maxTokens;
    private final boolean multiModal;

    CohereEmbeddingModel(
            final String modelId,
            final Set<Integer> supportedDimensions,
            final int defaultDimension,
            final int maxTokens,
            final boolean multiModal) {
        this.modelId = modelId;
        // The set is copied, so the enum never holds the caller's mutable set.
        this.supportedDimensions = ImmutableSet.copyOf(supportedDimensions);
        this.defaultDimension = defaultDimension;
        this.maxTokens = maxTokens;
        this.multiModal = multiModal;
    }

    /**
     * Returns the provider's model identifier string (e.g. {@code embed-v4.0}).
     *
     * @return the canonical identifier used by Cohere APIs
     */
    public String modelId() {
        return modelId;
    }

    /**
     * Returns the default output dimension applied when no override is provided.
     *
     * @return default vector dimension for this model
     */
    public int defaultDimension() {
        return defaultDimension;
    }

    /**
     * Returns the maximum supported input token budget for the model.
     *
     * @return maximum number of tokens accepted per request
     */
    public int maxTokens() {
        return maxTokens;
    }

    /**
     * Returns whether the model accepts more than text-only inputs.
     *
     * @return {@code true} when the model supports images or other extensions
     */
    public boolean isMultiModal() {
        return multiModal;
    }

    /**
     * Exposes the supported output dimensions for the model.
     *
     * @return immutable set of dimension values accepted by the provider
     */
    public Set<Integer> supportedDimensions() {
        return supportedDimensions;
    }

    /**
     * Checks whether the supplied output dimension is supported by the model.
     *
     * @param outputDimension requested dimension or {@code null} for default
     * @return {@code true} when the dimension is acceptable
     */
    public boolean supportsOutputDimension(final @Nullable Integer outputDimension) {
        // null means the model default, which is always accepted.
        if (outputDimension == null) {
            return true;
        }
        return supportedDimensions.contains(outputDimension);
    }

    /**
     * Looks up a profile by model identifier.
     *
     * @param modelId provider model string
     * @return the matching {@link CohereEmbeddingModel}, or {@code null} when the identifier is unknown
     */
    public static @Nullable CohereEmbeddingModel forModelId(final String modelId) {
        // The lookup is exact and case-sensitive. An unknown or padded id returns null, and
        // CohereInference then skips the model-specific checks.
        return BY_ID.get(modelId);
    }
}
