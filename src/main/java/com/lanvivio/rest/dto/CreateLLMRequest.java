package com.lanvivio.rest.dto;

import lanvivio.v1.Llm;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiExampleProperty;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiObjectValidation;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Request body for creating a new LLM.
 */
@OpenApiDescription("Request body for creating a new LLM. An LLM represents a configuration for text generation services.")
@OpenApiName("LLMCreationRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Llm.CreateLLMRequest.class)
public record CreateLLMRequest(
        @OpenApiDescription("User-facing name of the LLM")
        @OpenApiExample("GPT-4 Turbo")
        @OpenApiRequired
        @OpenApiStringValidation(minLength = "1", maxLength = "255")
        @Nullable String displayName,
        
        @OpenApiDescription("Description of the LLM")
        @OpenApiExample("OpenAI's GPT-4 Turbo model for chat completions")
        @OpenApiNullable
        @Nullable String description,
        
        @OpenApiDescription("Type of LLM provider")
        @OpenApiExample("OPENAI")
        @OpenApiRequired
        @Nullable LLMProviderType providerType,
        
        @OpenApiDescription("API endpoint base URL (OpenAI-compatible base, typically ends with /v1)")
        @OpenApiExample("https://api.openai.com/v1")
        @OpenApiRequired
        @Nullable String endpointUrl,
        
        @OpenApiDescription("API path for chat/completions request (defaults to /chat/completions if not provided)")
        @OpenApiExample("/chat/completions")
        @OpenApiNullable
        @Nullable String apiPath,
        
        @OpenApiDescription("Model identifier")
        @OpenApiExample("gpt-4-turbo-preview")
        @OpenApiRequired
        @Nullable String modelIdentifier,
        
        @OpenApiDescription("Supported content modalities (defaults to TEXT if not provided)")
        @OpenApiExample("[\"TEXT\"]")
        @OpenApiNullable
        @Nullable List<Modality> supportedModalities,
        
        @OpenApiDescription("Structured credential payload describing how to authenticate with the provider. Omit for deployments that do not require credentials.")
        @OpenApiExample(objects = {
			@OpenApiExampleProperty(name = "kind", value = "CREDENTIAL_KIND_API_KEY"),
			@OpenApiExampleProperty(name = "apiKey", objects = {
				@OpenApiExampleProperty(name = "inlineSecret", value = "sk-llm-demo-key")
			})
		})
        @OpenApiNullable
        @Nullable EndpointAuthenticationDto credentials,
        
        @OpenApiDescription("User-defined labels for categorization")
        @OpenApiExample("{\"environment\": \"production\", \"team\": \"ai\"}")
        @OpenApiObjectValidation(maxProperties = "20")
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
        
        @OpenApiDescription("LLM capabilities defining supported features and modes. Optional - server infers capabilities from model identifier if not provided.")
        @OpenApiNullable
        @Nullable LLMCapabilities capabilities,
        
        @OpenApiDescription("Default sampling parameters for generation requests")
        @OpenApiNullable
        @Nullable LLMSamplingParams defaultSamplingParams,
        
        @OpenApiDescription("Maximum context window size in tokens")
        @OpenApiExample("32768")
        @OpenApiNullable
        @Nullable Integer maxContextLength,
        
        @OpenApiDescription("Provider-specific client configuration as flexible JSON structure")
        @OpenApiNullable
        @Nullable Map<String, Object> clientConfig,
        
        @OpenApiDescription("Optional owner ID. If not provided, derived from the authentication context. Requires CREATE_LLM_ANY permission if specified.")
        @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
        @OpenApiNullable
        @OpenApiStringValidation(format = "uuid")
        @Nullable String ownerId,
        
        @OpenApiDescription("Optional client-provided UUID for idempotent creation. If not provided, server generates a new UUID. Returns ALREADY_EXISTS if ID is already in use.")
        @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
        @OpenApiNullable
        @OpenApiStringValidation(format = "uuid")
        @Nullable String llmId
) {}
