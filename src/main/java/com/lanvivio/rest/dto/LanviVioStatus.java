package com.lanvivio.rest.dto;

import lanvivio.v1.Common;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

/**
 * Warning or non-fatal status with granular codes (operation continues).
 */
@OpenApiDescription("Warning or non-fatal status with granular codes (operation continues)")
@OpenApiName("LanviVioStatus")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Common.LanviVioStatus.class)
public record LanviVioStatus(
    @OpenApiDescription("Status code for the warning or informational message")
    @OpenApiExample("PARTIAL_RESULTS")
    @OpenApiRequired
    String code,
    @OpenApiDescription("Human-readable status message")
    @OpenApiExample("Some embedders were unavailable, returning partial results")
    @OpenApiRequired
    String message
) {}
