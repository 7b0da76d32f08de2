package com.lanvivio.rest.dto;

import lanvivio.v1.SpaceOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * Configuration for associating an embedder with a space.
 *
 * <p>This record specifies the embedder to be used for a space and optionally
 * configures its default retrieval weight.
 *
 * <p><b>Minimal creation record:</b>
 * {@code new SpaceEmbedderConfig(embedderUuid, null)} for any fields you don't need to set.
 *
 * @param embedderId The unique identifier for the embedder to associate
 * @param defaultRetrievalWeight Relative weight for this embedder used by default during retrieval.
 *                                If omitted, defaults to 1.0. Values are relative and need not sum to 1.
 */
@OpenApiDescription("Configuration for associating an embedder with a space.")
@OpenApiName("SpaceEmbedderConfig")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(SpaceOuterClass.SpaceEmbedderConfig.class)
public record SpaceEmbedderConfig(
        @Nullable
        String embedderId,
        @Nullable
        Double defaultRetrievalWeight
) {

    /**
     * Required in the schema but nullable in the record. The minimal form from the class doc
     * passes null for the weight only.
     */
    @OpenApiDescription("The unique identifier for the embedder to associate with the space.")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiRequired
    @OpenApiStringValidation(format = "uuid")
    @Override
    public @Nullable String embedderId() {
        return embedderId;
    }

    /**
     * Null leaves the weight to the receiving side, which the description says becomes 1.0.
     * Weights are relative, so 1.0 and 2.0 keep the same ratio as 0.5 and 1.0.
     */
    @OpenApiDescription("Relative weight for this embedder used by default during retrieval. If omitted, defaults to 1.0; values need not sum to 1 and can be overridden per request.")
    @OpenApiExample("1.0")
    @OpenApiNullable
    @Override
    public @Nullable Double defaultRetrievalWeight() {
        return defaultRetrievalWeight;
    }
}
