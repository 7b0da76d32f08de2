package com.lanvivio.rest.dto;

import lanvivio.v1.Common;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * Sentence-based chunking strategy with language detection support
 * @param maxChunkSize Maximum size of each chunk
 * @param minChunkSize Minimum size before creating a new chunk
 * @param enableLanguageDetection Whether to detect language for better segmentation
 * @param lengthMeasurement Method to measure chunk length
 */
@OpenApiDescription("Sentence-based chunking strategy with language detection support")
@OpenApiName("SentenceChunkingConfiguration")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Common.ChunkingConfig.SentenceChunking.class)
public record SentenceChunkingConfig(
    @Nullable
    Integer maxChunkSize,
    @Nullable
    Integer minChunkSize,
    @Nullable
    Boolean enableLanguageDetection,
    @Nullable
    LengthMeasurement lengthMeasurement
) {

    /**
     * Marked required in the schema, yet the component is nullable and the accessor returns null
     * when the field was omitted. Check for null before unboxing to int.
     */
    @OpenApiDescription("Maximum size of a chunk")
    @OpenApiExample("1000")
    @OpenApiRequired
    @Override
    public @Nullable Integer maxChunkSize() {
        return maxChunkSize;
    }

    @OpenApiDescription("Minimum size before creating a new chunk")
    @OpenApiExample("100")
    @OpenApiRequired
    @Override
    public @Nullable Integer minChunkSize() {
        return minChunkSize;
    }

    /**
     * The only field here documented as nullable. Null means the request did not say, which is
     * distinct from an explicit false.
     */
    @OpenApiDescription("Whether to detect language for better segmentation")
    @OpenApiExample("true")
    @OpenApiNullable
    @Override
    public @Nullable Boolean enableLanguageDetection() {
        return enableLanguageDetection;
    }

    /**
     * Required in the schema but can still be null at runtime, like maxChunkSize.
     */
    @OpenApiDescription("How to measure chunk length")
    @OpenApiExample("CHARACTER_COUNT")
    @OpenApiRequired
    @Override
    public @Nullable LengthMeasurement lengthMeasurement() {
        return lengthMeasurement;
    }
}
