/*
 * Describes the JSON body for a partial reranker update and the OpenAPI schema generated from it.
 * Every component is nullable, and the schema text says that an omitted field leaves the stored
 * value unchanged. The record itself applies no updates and has no compact constructor, so
 * constructing it never checks anything. Callers must invoke validateLabelStrategy themselves to
 * reject a request that sets both label maps. Each accessor is overridden only to attach schema
 * metadata such as examples, descriptions and limits, and returns its component as is.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.RerankerOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiExampleProperty;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiObjectValidation;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * REST DTO for updating an existing reranker.
 *
 * <p>Partial updates: All fields are optional, allowing clients to update
 * only the specific fields they want to change.
 *
 * <p>Label strategies: Supports both replace and merge strategies, which are
 * mutually exclusive.
 */
@OpenApiDescription("Request body for updating an existing Reranker. Only fields that should be updated need to be included.")
@OpenApiName("UpdateRerankerRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(RerankerOuterClass.UpdateRerankerRequest.class)
public record UpdateRerankerRequest(
        @Nullable String displayName,
        @Nullable String description,
        @Nullable String endpointUrl,
        @Nullable String apiPath,
        @Nullable String modelIdentifier,
        @Nullable List<Modality> supportedModalities,
        @Nullable EndpointAuthenticationDto credentials,
        @Nullable Map<String, String> replaceLabels,
        @Nullable Map<String, String> mergeLabels,
        @Nullable String version,
        @Nullable String monitoringEndpoint) {

    /**
     * Validates the request for mutually exclusive labels.
     *
     * @throws IllegalArgumentException if both replaceLabels and mergeLabels are set
     */
    public void validateLabelStrategy() throws IllegalArgumentException {
        // The test is on presence rather than content, so an empty map still counts as provided:
        // replaceLabels={} together with mergeLabels={"team":"search"} throws. Setting only one of
        // the maps passes, and so does setting neither.
        if (replaceLabels != null && mergeLabels != null) {
            throw new IllegalArgumentException("Only one of replaceLabels or mergeLabels can be provided");
        }
    }

    /**
     * The minLength 1 and maxLength 255 limits appear only in the generated schema; nothing in
     * this record checks the length of the name.
     */
    @Override
    @OpenApiNullable
    @OpenApiExample("Updated BGE Cross-Encoder Reranker")
    @OpenApiDescription("User-facing name of the reranker")
    @OpenApiStringValidation(minLength = "1", maxLength = "255")
    public @Nullable String displayName() {
        return displayName;
    }

    @Override
    @OpenApiNullable
    @OpenApiExample("Updated description for BAAI BGE reranker")
    @OpenApiDescription("Description of the reranker")
    public @Nullable String description() {
        return description;
    }

    @Override
    @OpenApiNullable
    @OpenApiExample("http://bge.reranker.example:8010")
    @OpenApiDescription("API endpoint URL")
    public @Nullable String endpointUrl() {
        return endpointUrl;
    }

    @Override
    @OpenApiNullable
    @OpenApiExample("/rerank")
    @OpenApiDescription("API path for reranking request")
    public @Nullable String apiPath() {
        return apiPath;
    }

    @Override
    @OpenApiNullable
    @OpenApiExample("BAAI/bge-reranker-base")
    @OpenApiDescription("Model identifier")
    public @Nullable String modelIdentifier() {
        return modelIdentifier;
    }

    /**
     * The example is a JSON array of Modality constant names, written as a string because the
     * annotation takes a string value.
     */
    @Override
    @OpenApiNullable
    @OpenApiExample("[\"TEXT\"]")
    @OpenApiDescription("Supported content modalities")
    public @Nullable List<Modality> supportedModalities() {
        return supportedModalities;
    }

    /**
     * The nested example properties produce an object with a kind and an apiKey holding an
     * inlineSecret, which shows how an API-key credential is shaped.
     */
    @Override
    @OpenApiNullable
    @OpenApiExample(objects = {
            @OpenApiExampleProperty(name = "kind", value = "CREDENTIAL_KIND_API_KEY"),
            @OpenApiExampleProperty(name = "apiKey", objects = {
                    @OpenApiExampleProperty(name = "inlineSecret", value = "sk-updated-reranker-key")
            })
    })
    @OpenApiDescription("Structured credential payload describing how to authenticate with the provider. Omit to keep existing credentials.")
    public @Nullable EndpointAuthenticationDto credentials() {
        return credentials;
    }

    /**
     * The limit of 20 labels is declared for the schema only and is not enforced here. This map is
     * mutually exclusive with mergeLabels, and that rule is checked only in validateLabelStrategy.
     */
    @Override
    @OpenApiNullable
    @OpenApiObjectValidation(maxProperties = "20")
    @OpenApiExample("{\"environment\": \"production\", \"team\": \"search\"}")
    @OpenApiDescription("Replace all existing labels with these (mutually exclusive with mergeLabels)")
    public @Nullable Map<String, String> replaceLabels() {
        return replaceLabels;
    }

    /**
     * Like replaceLabels, the 20-property cap is documentation for the schema, and the exclusivity
     * rule is enforced only through validateLabelStrategy.
     */
    @Override
    @OpenApiNullable
    @OpenApiObjectValidation(maxProperties = "20")
    @OpenApiExample("{\"environment\": \"production\", \"team\": \"search\"}")
    @OpenApiDescription("Merge these labels with existing ones (mutually exclusive with replaceLabels)")
    public @Nullable Map<String, String> mergeLabels() {
        return mergeLabels;
    }

    @Override
    @OpenApiNullable
    @OpenApiExample("1.0.0")
    @OpenApiDescription("Version information")
    public @Nullable String version() {
        return version;
    }

    @Override
    @OpenApiNullable
    @OpenApiExample("https://monitoring.example.com/rerankers/status")
    @OpenApiDescription("Monitoring endpoint URL")
    public @Nullable String monitoringEndpoint() {
        return monitoringEndpoint;
    }
}
