/*
 * Carries one stored LLM configuration as sent back by the REST layer: identity, provider and
 * endpoint details, model settings, optional labels and client configuration, and ownership and
 * audit fields. The record has an empty body, so it is an immutable value carrier with no logic of
 * its own. Its annotations feed the OpenAPI schema generator, and @ProtobufEquivalent pairs it
 * with the Llm.LLM protobuf message. LLMCapabilities, LLMSamplingParams and Modality supply the
 * structured components.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Llm;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

@OpenApiDescription("LLM configuration information")
@OpenApiName("LLMResponse")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Llm.LLM.class)
public record LLMResponse(
    @OpenApiDescription("Unique identifier of the LLM")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiRequired
    @OpenApiStringValidation(format = "uuid")
    String llmId,
    
    @OpenApiDescription("User-facing name of the LLM")
    @OpenApiExample("GPT-4 Turbo")
    @OpenApiRequired
    String displayName,
    
    @OpenApiDescription("Description of the LLM")
    @OpenApiExample("OpenAI's GPT-4 Turbo model for chat completions")
    @OpenApiNullable
    @Nullable String description,
    
    @OpenApiDescription("Type of LLM provider")
    @OpenApiExample("OPENAI")
    @OpenApiRequired
    @Nullable LLMProviderType providerType,
    
    @OpenApiDescription("API endpoint base URL")
    @OpenApiExample("https://api.openai.com/v1")
    @OpenApiRequired
    String endpointUrl,
    
    @OpenApiDescription("API path for chat/completions request")
    @OpenApiExample("/chat/completions")
    @OpenApiRequired
    String apiPath,
    
    @OpenApiDescription("Model identifier")
    @OpenApiExample("gpt-4-turbo-preview")
    @OpenApiRequired
    String modelIdentifier,
    
    @OpenApiDescription("Supported content modalities")
    @OpenApiNullable
    @Nullable List<Modality> supportedModalities,
    
    @OpenApiDescription("User-defined labels for categorization")
    @OpenApiExample("{\"environment\": \"production\", \"team\": \"ai\"}")
    @OpenApiNullable
    @Nullable Map<String, String> labels,
    
    @OpenApiDescription("Version information")
    @OpenApiExample("1.0.0")
    @OpenApiNullable
    @Nullable String version,
    
    @OpenApiDescription("Monitoring endpoint URL")
    @OpenApiExample("https://monitoring.example.com/llms/status")
    @OpenApiNullable
    @Nullable String monitoringEndpoint,
    
    @OpenApiDescription("LLM capabilities defining supported features and modes")
    @OpenApiRequired
    LLMCapabilities capabilities,
    
    @OpenApiDescription("Default sampling parameters for generation requests")
    @OpenApiNullable
    @Nullable LLMSamplingParams defaultSamplingParams,
    
    @OpenApiDescription("Maximum context window size in tokens")
    @OpenApiExample("32768")
    @OpenApiNullable
    @Nullable Integer maxContextLength,
    
    @OpenApiDescription("Provider-specific client configuration")
    @OpenApiNullable
    @Nullable Map<String, Object> clientConfig,
    
    @OpenApiDescription("Owner ID of the LLM")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiRequired
    @OpenApiStringValidation(format = "uuid")
    String ownerId,
    
    @OpenApiDescription("Creation timestamp (milliseconds since epoch)")
    @OpenApiExample("1617293472000")
    @OpenApiRequired
    Long createdAt,
    
    @OpenApiDescription("Last update timestamp (milliseconds since epoch)")
    @OpenApiExample("1617293472000")
    @OpenApiRequired
    Long updatedAt,
    
    @OpenApiDescription("ID of the user who created the LLM")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiRequired
    @OpenApiStringValidation(format = "uuid")
    String createdById,
    
    @OpenApiDescription("ID of the user who last updated the LLM")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiRequired
    @OpenApiStringValidation(format = "uuid")
    String updatedById
) {}
