package com.lanvivio.rest.dto;

import lanvivio.v1.SpaceOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** One page of spaces; nextToken is null on the last page. */
@OpenApiDescription("Response containing a page of spaces")
@OpenApiName("ListSpacesResponse")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(SpaceOuterClass.ListSpacesResponse.class)
public record ListSpacesResponse(
    @OpenApiRequired
    @OpenApiDescription("Spaces on this page")
    List<Space> spaces,

    @OpenApiNullable
    @OpenApiDescription("Token for the next page; absent on the last page")
    @Nullable String nextToken
) {}
