package com.lanvivio.rest.dto;

import lanvivio.v1.Common;

import io.javalin.openapi.OpenApiArrayValidation;
import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Recursive hierarchical chunking strategy with configurable separators and overlap. */
@OpenApiDescription("Recursive hierarchical chunking strategy with configurable separators and overlap")
@OpenApiName("RecursiveChunkingConfiguration")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Common.ChunkingConfig.RecursiveChunking.class)
public record RecursiveChunkingConfig(
    @OpenApiRequired
    @OpenApiDescription("Maximum size of a chunk (should be ≤ context window)")
    @OpenApiExample("1000")
    @Nullable Integer chunkSize,
    
    @OpenApiRequired
    @OpenApiDescription("Sliding overlap between chunks")
    @OpenApiExample("200")
    @Nullable Integer chunkOverlap,
    
    @OpenApiNullable
    @OpenApiArrayValidation(maxItems = "20")
    @OpenApiDescription("Hierarchical separator list (order = preference)")
    @OpenApiExample("[\"\\n\\n\", \"\\n\", \".\", \" \"]")
    @Nullable List<String> separators,
    
    @OpenApiRequired
    @OpenApiDescription("How to handle separators after splitting")
    @OpenApiExample("KEEP_END")
    @Nullable SeparatorKeepStrategy keepStrategy,
    
    @OpenApiNullable
    @OpenApiDescription("Whether separators are regex patterns")
    @OpenApiExample("false")
    @Nullable Boolean separatorIsRegex,
    
    @OpenApiRequired
    @OpenApiDescription("How to measure chunk length")
    @OpenApiExample("CHARACTER_COUNT")
    @Nullable LengthMeasurement lengthMeasurement
) {}
