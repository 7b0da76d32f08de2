/*
 * Wraps the LLM configurations returned by a list call in one response object.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Llm;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.List;

/**
 * The list is marked required in the schema, and its elements use the LLMResponse schema.
 */
@OpenApiDescription("Response containing a list of LLM configurations")
@OpenApiName("ListLLMsResponse")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Llm.ListLLMsResponse.class)
public record ListLLMsResponse(
    @OpenApiDescription("List of LLM configurations matching the request filters")
    @OpenApiRequired
    List<LLMResponse> llms
) {}
