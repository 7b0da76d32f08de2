/*
 * Selects a chunking strategy through three nullable fields, one per strategy, each holding that
 * strategy's own settings object. The record does not check how many are set, so a body may arrive
 * with none, one or several filled. It also picks no default, leaving the meaning of those
 * combinations to whatever code reads it.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Common;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

@OpenApiDescription("Configuration for text chunking strategy used when processing content")
@OpenApiName("ChunkingConfiguration")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Common.ChunkingConfig.class)
public record ChunkingConfig(@Nullable NoChunkingConfig none,
                              @Nullable RecursiveChunkingConfig recursive,
                              @Nullable SentenceChunkingConfig sentence) {

    @OpenApiDescription("No chunking strategy - preserve original content as single unit")
    @OpenApiNullable
    public @Nullable NoChunkingConfig none() {
        return none;
    }

    @OpenApiDescription("Recursive hierarchical chunking strategy with configurable separators")
    @OpenApiNullable
    public @Nullable RecursiveChunkingConfig recursive() {
        return recursive;
    }

    @OpenApiDescription("Sentence-based chunking strategy with language detection")
    @OpenApiNullable
    public @Nullable SentenceChunkingConfig sentence() {
        return sentence;
    }
}
