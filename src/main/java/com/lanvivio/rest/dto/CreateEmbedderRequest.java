/*
 * Carries every setting for registering an embedder: how to reach the provider, the model and its
 * output shape, credentials, descriptive metadata, and two optional IDs for ownership and
 * idempotent creation. All sixteen components are nullable in Java, including the ones the schema
 * marks required. The explicit accessors exist only to carry OpenAPI annotations and examples. The
 * record does no validation, defaulting or normalisation; the length, format and size limits in
 * the annotations apply only to the generated schema.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.EmbedderOuterClass;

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

@OpenApiDescription("Request body for creating a new Embedder. An Embedder represents a configuration for vectorizing content.")
@OpenApiName("EmbedderCreationRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(EmbedderOuterClass.CreateEmbedderRequest.class)
public record CreateEmbedderRequest(
        @Nullable String displayName,
        @Nullable String description,
        @Nullable ProviderType providerType,
        @Nullable String endpointUrl,
        @Nullable String apiPath,
        @Nullable String modelIdentifier,
        @Nullable Integer dimensionality,
        @Nullable DistributionType distributionType,
        @Nullable Integer maxSequenceLength,
        @Nullable List<Modality> supportedModalities,
        @Nullable EndpointAuthenticationDto credentials,
        @Nullable Map<String, String> labels,
        @Nullable String version,
        @Nullable String monitoringEndpoint,
        @Nullable String ownerId,
        @Nullable String embedderId
) {

    @OpenApiDescription("User-facing name of the embedder")
    @OpenApiExample("OpenAI Ada-2")
    @OpenApiRequired
    @OpenApiStringValidation(minLength = "1", maxLength = "255")
    public @Nullable String displayName() {
        return displayName;
    }

    @OpenApiDescription("Description of the embedder")
    @OpenApiExample("OpenAI's text embedding model with 1536 dimensions")
    @OpenApiNullable
    public @Nullable String description() {
        return description;
    }

    @OpenApiDescription("Type of embedding provider")
    @OpenApiExample("OPENAI")
    @OpenApiRequired
    public @Nullable ProviderType providerType() {
        return providerType;
    }

    @OpenApiDescription("API endpoint URL")
    @OpenApiExample("https://api.openai.com/v1")
    @OpenApiRequired
    public @Nullable String endpointUrl() {
        return endpointUrl;
    }

    @OpenApiDescription("API path for embeddings request (defaults: Cohere /v2/embed, TEI /embed, others /embeddings)")
    @OpenApiExample("/embeddings")
    @OpenApiNullable
    public @Nullable String apiPath() {
        return apiPath;
    }

    @OpenApiDescription("Model identifier")
    @OpenApiExample("text-embedding-3-small")
    @OpenApiRequired
    public @Nullable String modelIdentifier() {
        return modelIdentifier;
    }

    @OpenApiDescription("Output vector dimensions")
    @OpenApiExample("1536")
    @OpenApiRequired
    public @Nullable Integer dimensionality() {
        return dimensionality;
    }

    @OpenApiDescription("Type of embedding distribution (DENSE or SPARSE)")
    @OpenApiExample("DENSE")
    @OpenApiRequired
    public @Nullable DistributionType distributionType() {
        return distributionType;
    }

    @OpenApiDescription("Maximum input sequence length")
    @OpenApiExample("8192")
    @OpenApiNullable
    public @Nullable Integer maxSequenceLength() {
        return maxSequenceLength;
    }

    @OpenApiDescription("Supported content modalities (defaults to TEXT if not provided)")
    @OpenApiExample("[\"TEXT\", \"IMAGE\"]")
    @OpenApiNullable
    public @Nullable List<Modality> supportedModalities() {
        return supportedModalities;
    }

    @OpenApiDescription("Structured credential payload describing how to authenticate with the provider. Required for SaaS providers such as COHERE, JINA, and VOYAGE; optional for local or proxy providers.")
    @OpenApiExample(objects = {
            @OpenApiExampleProperty(name = "kind", value = "CREDENTIAL_KIND_API_KEY"),
            @OpenApiExampleProperty(name = "apiKey", objects = {
                    @OpenApiExampleProperty(name = "inlineSecret", value = "sk-example-api-key")
            })
    })
    @OpenApiNullable
    public @Nullable EndpointAuthenticationDto credentials() {
        return credentials;
    }

    @OpenApiDescription("User-defined labels for categorization")
    @OpenApiExample("{\"environment\": \"production\", \"team\": \"nlp\"}")
    @OpenApiObjectValidation(maxProperties = "20")
    @OpenApiNullable
    public @Nullable Map<String, String> labels() {
        return labels;
    }

    @OpenApiDescription("Version information")
    @OpenApiExample("1.0.0")
    @OpenApiNullable
    public @Nullable String version() {
        return version;
    }

    @OpenApiDescription("Monitoring endpoint URL")
    @OpenApiExample("https://monitoring.example.com/embedders/status")
    @OpenApiNullable
    public @Nullable String monitoringEndpoint() {
        return monitoringEndpoint;
    }

    @OpenApiDescription("Optional owner ID. If not provided, derived from the authentication context. Requires CREATE_EMBEDDER_ANY permission if specified.")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiStringValidation(format = "uuid")
    @OpenApiNullable
    public @Nullable String ownerId() {
        return ownerId;
    }

    @OpenApiDescription("Optional client-provided UUID for idempotent creation. If not provided, server generates a new UUID. Returns ALREADY_EXISTS if ID is already in use.")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiStringValidation(format = "uuid")
    @OpenApiNullable
    public @Nullable String embedderId() {
        return embedderId;
    }
}
