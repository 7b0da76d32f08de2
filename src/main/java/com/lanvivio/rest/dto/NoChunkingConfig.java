package com.lanvivio.rest.dto;

import lanvivio.v1.Common;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.Visibility;

/**
 * Marker strategy with no settings: its presence in ChunkingConfig.none selects it.
 */
@OpenApiDescription("No chunking strategy - preserve original content as single unit")
@OpenApiName("NoChunkingConfig")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Common.ChunkingConfig.NoChunking.class)
public record NoChunkingConfig() {}
