package com.lanvivio.rest.dto;

import lanvivio.v1.RerankerOuterClass;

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

/** Reranker configuration information. */
@OpenApiDescription("Reranker configuration information")
@OpenApiName("RerankerResponse")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(RerankerOuterClass.Reranker.class)
public record RerankerResponse(
    @OpenApiRequired
    @OpenApiDescription("Unique identifier of the reranker")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiStringValidation(format = "uuid")
    String rerankerId,
    
    @OpenApiRequired
    @OpenApiDescription("User-facing name of the reranker")
    @OpenApiExample("BGE Cross-Encoder Reranker")
    String displayName,
    
    @OpenApiNullable
    @OpenApiDescription("Description of the reranker")
    @OpenApiExample("BAAI BGE reranker for cross-encoder semantic ranking")
    @Nullable String description,
    
    @OpenApiRequired
    @OpenApiDescription("Type of reranking provider")
    @OpenApiExample("TEI")
    @Nullable ProviderType providerType,
    
    @OpenApiRequired
    @OpenApiDescription("API endpoint URL")
    @OpenApiExample("http://bge.reranker.example:8010")
    String endpointUrl,
    
    @OpenApiRequired
    @OpenApiDescription("API path for reranking request")
    @OpenApiExample("/rerank")
    @Nullable String apiPath,
    
    @OpenApiRequired
    @OpenApiDescription("Model identifier")
    @OpenApiExample("BAAI/bge-reranker-base")
    String modelIdentifier,
    
    @OpenApiNullable
    @OpenApiDescription("Supported content modalities")
    List<Modality> supportedModalities,
    
    @OpenApiNullable
    @OpenApiDescription("User-defined labels for categorization")
    @OpenApiExample("{\"environment\": \"production\", \"team\": \"search\"}")
    Map<String, String> labels,
    
    @OpenApiNullable
    @OpenApiDescription("Version information")
    @OpenApiExample("1.0.0")
    @Nullable String version,
    
    @OpenApiNullable
    @OpenApiDescription("Monitoring endpoint URL")
    @OpenApiExample("https://monitoring.example.com/rerankers/status")
    @Nullable String monitoringEndpoint,
    
    @OpenApiRequired
    @OpenApiDescription("Owner ID of the reranker")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiStringValidation(format = "uuid")
    String ownerId,
    
    @OpenApiRequired
    @OpenApiDescription("Creation timestamp (milliseconds since epoch)")
    @OpenApiExample("1617293472000")
    Long createdAt,
    
    @OpenApiRequired
    @OpenApiDescription("Last update timestamp (milliseconds since epoch)")
    @OpenApiExample("1617293472000")
    Long updatedAt,
    
    @OpenApiRequired
    @OpenApiDescription("ID of the user who created the reranker")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiStringValidation(format = "uuid")
    String createdById,
    
    @OpenApiRequired
    @OpenApiDescription("ID of the user who last updated the reranker")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiStringValidation(format = "uuid")
    String updatedById
) {}
