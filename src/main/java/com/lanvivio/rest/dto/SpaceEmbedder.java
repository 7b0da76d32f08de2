package com.lanvivio.rest.dto;

import lanvivio.v1.SpaceOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

/**
 * Association between a space and an embedder.
 *
 * @param spaceId               The unique identifier for the space
 * @param embedderId            The unique identifier for the embedder
 * @param defaultRetrievalWeight The default weight for this embedder during retrieval operations
 * @param createdAt             Timestamp when this association was created (milliseconds since epoch, UTC)
 * @param updatedAt             Timestamp when this association was last updated (milliseconds since epoch, UTC)
 * @param createdById           The ID of the user who created this association
 * @param updatedById           The ID of the user who last updated this association
 */
@OpenApiDescription("Associates an embedder with a space, including retrieval configuration.")
@OpenApiName("SpaceEmbedder")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(SpaceOuterClass.SpaceEmbedder.class)
public record SpaceEmbedder(
    String spaceId,
    String embedderId,
    Double defaultRetrievalWeight,
    Long createdAt,
    Long updatedAt,
    String createdById,
    String updatedById
) {

    /**
     * The uuid format is only a schema hint. The record checks no format, so any string, or null,
     * passes construction.
     */
    @OpenApiDescription("The unique identifier for the space.")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiRequired
    @OpenApiStringValidation(format = "uuid")
    @Override
    public String spaceId() {
        return spaceId;
    }

    @OpenApiDescription("The unique identifier for the embedder.")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiRequired
    @OpenApiStringValidation(format = "uuid")
    @Override
    public String embedderId() {
        return embedderId;
    }

    /**
     * A boxed Double with no null check here. Unboxing a missing weight into a double throws
     * NullPointerException.
     */
    @OpenApiDescription("The default weight for this embedder during retrieval operations.")
    @OpenApiExample("1.0")
    @OpenApiRequired
    @Override
    public Double defaultRetrievalWeight() {
        return defaultRetrievalWeight;
    }

    /**
     * Epoch milliseconds in UTC. For example, 1651483320000 divided by 1000 gives 1651483320 epoch
     * seconds, and Instant.ofEpochMilli reads the value directly.
     */
    @OpenApiDescription("Timestamp when this association was created (milliseconds since epoch).")
    @OpenApiExample("1651483320000")
    @OpenApiRequired
    @Override
    public Long createdAt() {
        return createdAt;
    }

    /**
     * The example equals createdAt, as for a row never changed since creation. No ordering between
     * the two timestamps is enforced here.
     */
    @OpenApiDescription("Timestamp when this association was last updated (milliseconds since epoch).")
    @OpenApiExample("1651483320000")
    @OpenApiRequired
    @Override
    public Long updatedAt() {
        return updatedAt;
    }

    /**
     * Boxed and unchecked like the other components. Creator and updater are separate fields, so
     * they can name different users.
     */
    @OpenApiDescription("The ID of the user who created this association.")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiRequired
    @OpenApiStringValidation(format = "uuid")
    @Override
    public String createdById() {
        return createdById;
    }

    @OpenApiDescription("The ID of the user who last updated this association.")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiRequired
    @OpenApiStringValidation(format = "uuid")
    @Override
    public String updatedById() {
        return updatedById;
    }
}
