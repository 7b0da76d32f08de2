package com.lanvivio.rest.dto;

import lanvivio.v1.SpaceOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiObjectValidation;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Partial update of a space: null means leave unchanged. The label strategies are mutually
 * exclusive.
 */
@OpenApiDescription("Request body for updating a space. Only fields that should be updated need to be included.")
@OpenApiName("UpdateSpaceRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(SpaceOuterClass.UpdateSpaceRequest.class)
public record UpdateSpaceRequest(
    @OpenApiNullable
    @OpenApiDescription("New name of the space")
    @OpenApiExample("Product documentation (v2)")
    @OpenApiStringValidation(minLength = "1", maxLength = "255")
    @Nullable String name,

    @OpenApiNullable
    @OpenApiDescription("Whether any authenticated user may read the space")
    @OpenApiExample("true")
    @Nullable Boolean publicRead,

    @OpenApiNullable
    @OpenApiDescription("Replace all existing labels with these (mutually exclusive with mergeLabels)")
    @OpenApiExample("{\"environment\": \"production\"}")
    @OpenApiObjectValidation(maxProperties = "20")
    @Nullable Map<String, String> replaceLabels,

    @OpenApiNullable
    @OpenApiDescription("Merge these labels with existing ones (mutually exclusive with replaceLabels)")
    @OpenApiExample("{\"team\": \"search\"}")
    @OpenApiObjectValidation(maxProperties = "20")
    @Nullable Map<String, String> mergeLabels
) {}
