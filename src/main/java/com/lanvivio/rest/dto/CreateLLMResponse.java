package com.lanvivio.rest.dto;

import lanvivio.v1.Llm;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.List;

/**
 * Response containing the created LLM and any status messages.
 */
@OpenApiDescription("Response containing the created LLM and any informational status messages")
@OpenApiName("CreateLLMResponse")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Llm.CreateLLMResponse.class)
public record CreateLLMResponse(
        @OpenApiDescription("The created LLM configuration")
        @OpenApiRequired
        LLMResponse llm,
        
        @OpenApiDescription("Optional status messages providing information about server-side operations performed during creation, such as capability inference results")
        List<LanviVioStatus> statuses
) {}
