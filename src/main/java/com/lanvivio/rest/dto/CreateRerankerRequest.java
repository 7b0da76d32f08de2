package com.lanvivio.rest.dto;

import lanvivio.v1.RerankerOuterClass;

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
 * Request for creating reranker configurations.
 *
 * <p>Rerankers are used to reorder search results.
 */
@OpenApiDescription("Request body for creating a new Reranker. A Reranker represents a configuration for reranking search results.")
@OpenApiName("RerankerCreationRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(RerankerOuterClass.CreateRerankerRequest.class)
public record CreateRerankerRequest(
        @OpenApiDescription("User-facing name of the reranker")
        @OpenApiExample("BGE Cross-Encoder Reranker")
        @OpenApiRequired
        @OpenApiStringValidation(minLength = "1", maxLength = "255")
        @Nullable String displayName,
        
        @OpenApiDescription("Description of the reranker")
        @OpenApiExample("BAAI BGE reranker for cross-encoder semantic ranking")
        @OpenApiNullable
        @Nullable String description,
        
        @OpenApiDescription("Type of reranking provider")
        @OpenApiExample("TEI")
        @OpenApiRequired
        @Nullable ProviderType providerType,
        
        @OpenApiDescription("API endpoint URL")
        @OpenApiExample("http://bge.reranker.example:8010")
        @OpenApiRequired
        @Nullable String endpointUrl,
        
        @OpenApiDescription("API path for reranking request (defaults: Cohere /v2/rerank, Jina /v1/rerank, others /rerank)")
        @OpenApiExample("/rerank")
        @OpenApiNullable
        @Nullable String apiPath,
        
        @OpenApiDescription("Model identifier")
        @OpenApiExample("BAAI/bge-reranker-base")
        @OpenApiRequired
        @Nullable String modelIdentifier,
        
        @OpenApiDescription("Supported content modalities (defaults to TEXT if not provided)")
        @OpenApiExample("[\"TEXT\"]")
        @OpenApiNullable
        @Nullable List<Modality> supportedModalities,
        
        @OpenApiDescription("Structured credential payload describing how to authenticate with the provider. Required for SaaS providers; optional for local deployments.")
        @OpenApiExample(objects = {
			@OpenApiExampleProperty(name = "kind", value = "CREDENTIAL_KIND_API_KEY"),
			@OpenApiExampleProperty(name = "apiKey", objects = {
				@OpenApiExampleProperty(name = "inlineSecret", value = "sk-reranker-api-key")
			})
		})
        @OpenApiNullable
        @Nullable EndpointAuthenticationDto credentials,
        
        @OpenApiDescription("User-defined labels for categorization")
        @OpenApiExample("{\"environment\": \"production\", \"team\": \"search\"}")
        @OpenApiObjectValidation(maxProperties = "20")
        @OpenApiNullable
        @Nullable Map<String, String> labels,
        
        @OpenApiDescription("Version information")
        @OpenApiExample("1.0.0")
        @OpenApiNullable
        @Nullable String version,
        
        @OpenApiDescription("Monitoring endpoint URL")
        @OpenApiExample("https://monitoring.example.com/rerankers/status")
        @OpenApiNullable
        @Nullable String monitoringEndpoint,
        
        @OpenApiDescription("Optional owner ID. If not provided, derived from the authentication context. Requires CREATE_RERANKER_ANY permission if specified.")
        @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
        @OpenApiNullable
        @OpenApiStringValidation(format = "uuid")
        @Nullable String ownerId,
        
        @OpenApiDescription("Optional client-provided UUID for idempotent creation. If not provided, server generates a new UUID. Returns ALREADY_EXISTS if ID is already in use.")
        @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
        @OpenApiNullable
        @OpenApiStringValidation(format = "uuid")
        @Nullable String rerankerId
) {}
