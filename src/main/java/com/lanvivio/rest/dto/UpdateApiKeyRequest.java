/*
 * Request body for changing an API key's labels and status. The record itself accepts any
 * combination of values. Its one cross-field rule lives in validateLabelStrategy, which runs only
 * when a caller invokes it, so the check has to happen before the request is converted and sent.
 * The status string is passed on in whatever case the client wrote it.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Apikey;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiObjectValidation;
import io.javalin.openapi.Visibility;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Partial update of an API key: only the fields that are present change. The label strategies
 * are mutually exclusive.
 */
@OpenApiDescription("Request body for updating an API key's labels or status")
@OpenApiName("UpdateApiKeyRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Apikey.UpdateApiKeyRequest.class)
public record UpdateApiKeyRequest(
    @OpenApiNullable
    @OpenApiDescription("Replace all existing labels with these (mutually exclusive with mergeLabels)")
    @OpenApiExample("{\"purpose\": \"ci\"}")
    @OpenApiObjectValidation(maxProperties = "20")
    @Nullable Map<String, String> replaceLabels,

    @OpenApiNullable
    @OpenApiDescription("Merge these labels with existing ones (mutually exclusive with replaceLabels)")
    @OpenApiExample("{\"team\": \"search\"}")
    @OpenApiObjectValidation(maxProperties = "20")
    @Nullable Map<String, String> mergeLabels,

    @OpenApiNullable
    @OpenApiDescription("New status of the key: ACTIVE or INACTIVE (case-insensitive)")
    @OpenApiExample("INACTIVE")
    @Nullable String status
) {

    /**
     * @throws IllegalArgumentException if both replaceLabels and mergeLabels are set
     */
    public void validateLabelStrategy() throws IllegalArgumentException {
        // The check tests presence, not content. An empty map counts as set, so a body with both
        // replaceLabels and mergeLabels as empty objects is rejected, while an empty replaceLabels
        // on its own passes. A body with neither map also passes.
        if (replaceLabels != null && mergeLabels != null) {
            throw new IllegalArgumentException("Only one of replaceLabels or mergeLabels can be provided");
        }
    }
}
