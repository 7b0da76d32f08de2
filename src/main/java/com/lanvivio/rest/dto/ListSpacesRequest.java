/*
 * Carries the optional filters, page size, continuation token and sort choice for one space
 * listing. Every component is nullable, so a request may set any subset of them. The nested
 * SortOrder enum is published under its own schema name, SpaceSortOrder, and maps onto the shared
 * proto Common.SortOrder through toProtoSortOrder. nextToken is meant to be copied from the
 * previous ListSpacesResponse to continue the same listing.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Common;
import lanvivio.v1.SpaceOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Filters and paging for listing spaces. SpaceRequestBuilder.fromListDto validates the ranges
 * (maxResults 0..1000, sortBy created_time|name|updated_time).
 */
@OpenApiDescription("Request parameters for listing spaces with optional filtering and pagination")
@OpenApiName("ListSpacesRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(SpaceOuterClass.ListSpacesRequest.class)
public record ListSpacesRequest(
    @OpenApiNullable
    @OpenApiDescription("Filter spaces by owner ID")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiStringValidation(format = "uuid")
    @Nullable String ownerId,

    @OpenApiNullable
    @OpenApiDescription("Filter by label key-value pairs")
    @OpenApiExample("{\"environment\": \"production\"}")
    @Nullable Map<String, String> labelSelectors,

    @OpenApiNullable
    @OpenApiDescription("Filter spaces whose name contains this text")
    @OpenApiExample("docs")
    @Nullable String nameFilter,

    @OpenApiNullable
    @OpenApiDescription("Maximum number of spaces to return (0 to 1000)")
    @OpenApiExample("100")
    @Nullable Integer maxResults,

    @OpenApiNullable
    @OpenApiDescription("Token from a previous response to fetch the next page")
    @Nullable String nextToken,

    @OpenApiNullable
    @OpenApiDescription("Sort field: created_time, name or updated_time")
    @OpenApiExample("created_time")
    @Nullable String sortBy,

    @OpenApiNullable
    @OpenApiDescription("Sort direction")
    @OpenApiExample("DESCENDING")
    @Nullable SortOrder sortOrder
) {

    /** Sort direction of a space listing. */
    @OpenApiName("SpaceSortOrder")
    @ProtobufEquivalent(Common.SortOrder.class)
    public enum SortOrder {
        ASCENDING,
        DESCENDING;

        /**
         * The switch has no default and is exhaustive over this enum, so adding a constant breaks
         * compilation until a proto mapping is added. It never produces a proto unspecified or
         * unrecognized value. For example, DESCENDING maps to Common.SortOrder.DESCENDING.
         */
        public Common.SortOrder toProtoSortOrder() {
            return switch (this) {
                case ASCENDING -> Common.SortOrder.ASCENDING;
                case DESCENDING -> Common.SortOrder.DESCENDING;
            };
        }
    }
}
