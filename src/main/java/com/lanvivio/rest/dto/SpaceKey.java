package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiExampleProperty;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Space configuration for retrieval operations.
 *
 * @param spaceId        The unique identifier for the space to search
 * @param embedderWeights Optional per-embedder weight overrides for this space
 * @param filter         Optional filter expression that must evaluate to true for memories in this space
 */
@OpenApiDescription("Space configuration for retrieval operations with optional embedder weight overrides.")
@OpenApiName("SpaceKey")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.RetrieveMemoryRequest.SpaceKey.class)
public record SpaceKey(
    @Nullable
    String spaceId,
    @Nullable
    List<EmbedderWeight> embedderWeights,
    @Nullable
    String filter
) {

    /**
     * Required in the schema but nullable in the record. Nothing here rejects a null space id.
     */
    @OpenApiDescription("The unique identifier for the space to search.")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiRequired
    @OpenApiStringValidation(format = "uuid")
    @Override
    public @Nullable String spaceId() {
        return spaceId;
    }

    /**
     * Null and an empty list can both arrive here. The one-argument constructor stores an empty
     * list, not null, so readers must handle both.
     */
    @OpenApiDescription("Optional per-embedder weight overrides for this space. If not specified, database defaults are used.")
    @OpenApiExample(objects = {
        @OpenApiExampleProperty(objects = {
            @OpenApiExampleProperty(name = "embedderId", value = "550e8400-e29b-41d4-a716-446655440001"),
            @OpenApiExampleProperty(name = "weight", value = "1.5")
        })
    })
    @OpenApiNullable
    @Override
    public @Nullable List<EmbedderWeight> embedderWeights() {
        return embedderWeights;
    }

    /**
     * Kept as an unparsed string. Null means no filter for this space, and the example shows the
     * expected form: a JSON path read through val and then cast.
     */
    @OpenApiDescription("Optional filter expression that must evaluate to true for memories in this space.")
    @OpenApiExample("CAST(val('$.effectiveDate') AS DATE) >= CAST('2024-10-01' AS DATE)")
    @OpenApiNullable
    @Override
    public @Nullable String filter() {
        return filter;
    }

    /**
     * Constructor with just space ID and embedder weights.
     *
     * @param spaceId space ID
     * @param embedderWeights list of embedder weights
     */
    public SpaceKey(String spaceId, List<EmbedderWeight> embedderWeights) {
        // The filter is left null, meaning no filter.
        this(spaceId, embedderWeights, null);
    }

    /**
     * Constructor with just space ID.
     *
     * @param spaceId space ID
     */
    public SpaceKey(String spaceId) {
        // Collections.emptyList is immutable, so calling add on the list from this constructor
        // throws UnsupportedOperationException.
        this(spaceId, Collections.emptyList(), null);
    }
}
