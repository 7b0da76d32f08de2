/*
 * Wraps the reranker configurations returned by a list call in one response object.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.RerankerOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.List;

/**
 * The rerankers list is marked required in the schema, and each element uses the RerankerResponse
 * schema.
 */
@OpenApiDescription("Response containing a list of rerankers")
@OpenApiName("ListRerankersResponse")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(RerankerOuterClass.ListRerankersResponse.class)
public record ListRerankersResponse(
    @OpenApiDescription("List of reranker configurations")
    @OpenApiRequired
    List<RerankerResponse> rerankers
) {}
