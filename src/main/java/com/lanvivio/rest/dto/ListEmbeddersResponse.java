package com.lanvivio.rest.dto;

import lanvivio.v1.EmbedderOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.List;

/** embedders is required, so a response with no matches carries an empty list. */
@OpenApiDescription("Response containing a list of embedders")
@OpenApiName("ListEmbeddersResponse")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(EmbedderOuterClass.ListEmbeddersResponse.class)
public record ListEmbeddersResponse(
    @OpenApiDescription("List of embedder configurations")
    @OpenApiRequired
    List<EmbedderResponse> embedders
) {}
