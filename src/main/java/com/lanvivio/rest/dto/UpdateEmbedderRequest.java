package com.lanvivio.rest.dto;

import lanvivio.v1.EmbedderOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiObjectValidation;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Partial update of an embedder: null means leave unchanged. providerType, distributionType and
 * ownerId cannot change. The label strategies are mutually exclusive.
 */
@OpenApiDescription("Request body for updating an existing Embedder. Only fields that should be updated need to be included.")
@OpenApiName("UpdateEmbedderRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(EmbedderOuterClass.UpdateEmbedderRequest.class)
public record UpdateEmbedderRequest(
    @OpenApiNullable
    @OpenApiDescription("User-facing name of the embedder")
    @OpenApiExample("OpenAI text-embedding-3-small")
    @OpenApiStringValidation(minLength = "1", maxLength = "255")
    @Nullable String displayName,

    @OpenApiNullable
    @OpenApiDescription("Description of the embedder")
    @Nullable String description,

    @OpenApiNullable
    @OpenApiDescription("API endpoint URL")
    @OpenApiExample("https://api.openai.com/v1")
    @Nullable String endpointUrl,

    @OpenApiNullable
    @OpenApiDescription("API path for embeddings request")
    @OpenApiExample("/embeddings")
    @Nullable String apiPath,

    @OpenApiNullable
    @OpenApiDescription("Model identifier")
    @OpenApiExample("text-embedding-3-small")
    @Nullable String modelIdentifier,

    @OpenApiNullable
    @OpenApiDescription("Structured credential payload describing how to authenticate with the provider. Omit to keep existing credentials.")
    @Nullable EndpointAuthenticationDto credentials,

    @OpenApiNullable
    @OpenApiDescription("Version information")
    @OpenApiExample("1.0.0")
    @Nullable String version,

    @OpenApiNullable
    @OpenApiDescription("Monitoring endpoint URL")
    @Nullable String monitoringEndpoint,

    @OpenApiNullable
    @OpenApiDescription("Output vector dimensions")
    @OpenApiExample("1536")
    @Nullable Integer dimensionality,

    @OpenApiNullable
    @OpenApiDescription("Maximum input sequence length")
    @OpenApiExample("8192")
    @Nullable Integer maxSequenceLength,

    @OpenApiNullable
    @OpenApiDescription("Supported content modalities")
    @OpenApiExample("[\"TEXT\"]")
    @Nullable List<Modality> supportedModalities,

    @OpenApiNullable
    @OpenApiDescription("Replace all existing labels with these (mutually exclusive with mergeLabels)")
    @OpenApiExample("{\"environment\": \"production\"}")
    @OpenApiObjectValidation(maxProperties = "20")
    @Nullable Map<String, String> replaceLabels,

    @OpenApiNullable
    @OpenApiDescription("Merge these labels with existing ones (mutually exclusive with replaceLabels)")
    @OpenApiExample("{\"team\": \"nlp\"}")
    @OpenApiObjectValidation(maxProperties = "20")
    @Nullable Map<String, String> mergeLabels
) {}
