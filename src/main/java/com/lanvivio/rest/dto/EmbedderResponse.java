package com.lanvivio.rest.dto;

import lanvivio.v1.EmbedderOuterClass;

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

/** Embedder configuration information; credentials are never included. */
@OpenApiDescription("Embedder configuration information")
@OpenApiName("EmbedderResponse")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(EmbedderOuterClass.Embedder.class)
public record EmbedderResponse(
    @OpenApiRequired
    @OpenApiDescription("Unique identifier of the embedder")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiStringValidation(format = "uuid")
    String embedderId,

    @OpenApiRequired
    @OpenApiDescription("User-facing name of the embedder")
    @OpenApiExample("OpenAI text-embedding-3-small")
    String displayName,

    @OpenApiNullable
    @OpenApiDescription("Description of the embedder")
    String description,

    @OpenApiRequired
    @OpenApiDescription("Type of embedding provider")
    @OpenApiExample("OPENAI")
    @Nullable ProviderType providerType,

    @OpenApiRequired
    @OpenApiDescription("API endpoint URL")
    @OpenApiExample("https://api.openai.com/v1")
    String endpointUrl,

    @OpenApiRequired
    @OpenApiDescription("API path for embeddings request")
    @OpenApiExample("/embeddings")
    String apiPath,

    @OpenApiRequired
    @OpenApiDescription("Model identifier")
    @OpenApiExample("text-embedding-3-small")
    String modelIdentifier,

    @OpenApiRequired
    @OpenApiDescription("Output vector dimensions")
    @OpenApiExample("1536")
    int dimensionality,

    @OpenApiRequired
    @OpenApiDescription("Type of embedding distribution")
    @OpenApiExample("DENSE")
    DistributionType distributionType,

    @OpenApiNullable
    @OpenApiDescription("Maximum input sequence length")
    @OpenApiExample("8192")
    @Nullable Integer maxSequenceLength,

    @OpenApiNullable
    @OpenApiDescription("Supported content modalities")
    @Nullable List<Modality> supportedModalities,

    @OpenApiRequired
    @OpenApiDescription("User-defined labels for categorization")
    @OpenApiExample("{\"environment\": \"production\"}")
    Map<String, String> labels,

    @OpenApiNullable
    @OpenApiDescription("Version information")
    @OpenApiExample("1.0.0")
    String version,

    @OpenApiNullable
    @OpenApiDescription("Monitoring endpoint URL")
    String monitoringEndpoint,

    @OpenApiRequired
    @OpenApiDescription("Owner ID of the embedder")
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
    @OpenApiDescription("ID of the user who created the embedder")
    @OpenApiStringValidation(format = "uuid")
    String createdById,

    @OpenApiRequired
    @OpenApiDescription("ID of the user who last updated the embedder")
    @OpenApiStringValidation(format = "uuid")
    String updatedById
) {}
