/*
 * Describes how to authenticate to an upstream provider: kind names the strategy, apiKey or gcpAdc
 * holds that strategy's settings, and labels carry optional operator notes. The nested records
 * only hold data. Nothing here checks that kind matches the filled sub-object, that inlineSecret
 * and secretRef are exclusive, or that the map size limits hold. Those rules appear only in the
 * generated OpenAPI schema text, so code that consumes this record has to enforce them itself.
 */
package com.lanvivio.rest.dto;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiObjectValidation;
import io.javalin.openapi.OpenApiRequired;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Only kind is marked required and the other three components are marked nullable, so a body may
 * carry kind alone; the Java record itself accepts null for all four.
 */
@OpenApiName("EndpointAuthentication")
@OpenApiDescription("Structured credential payload describing how LanviVio should authenticate with an upstream provider.")
public record EndpointAuthenticationDto(

        @OpenApiDescription("Selected credential strategy")
        @OpenApiRequired
        @Nullable CredentialKind kind,

        @OpenApiDescription("Configuration when kind is CREDENTIAL_KIND_API_KEY")
        @OpenApiNullable
        @Nullable ApiKeyAuthDto apiKey,

        @OpenApiDescription("Configuration when kind is CREDENTIAL_KIND_GCP_ADC")
        @OpenApiNullable
        @Nullable GcpAdcAuthDto gcpAdc,

        @OpenApiDescription("Optional annotations to aid operators (e.g., \"owner=vertex\")")
        @OpenApiObjectValidation(maxProperties = "20")
        @OpenApiNullable
        @Nullable Map<String, String> labels
) {

    /**
     * UNSPECIFIED is a legal constant alongside the two concrete strategies, so any switch on kind
     * has to handle it too.
     */
    public enum CredentialKind {
        CREDENTIAL_KIND_UNSPECIFIED,
        CREDENTIAL_KIND_API_KEY,
        CREDENTIAL_KIND_GCP_ADC
    }

    /**
     * Settings for sending a secret in an HTTP header. Per the schema text, exactly one of
     * inlineSecret or secretRef should be set, and headerName falls back to Authorization when
     * absent. Prefix is prepended to the secret as is, so "Bearer " must keep its trailing space
     * to separate word and token.
     */
    @OpenApiName("ApiKeyAuth")
    @OpenApiDescription("Configuration for classic API-key authentication.")
    public record ApiKeyAuthDto(

            @OpenApiDescription("Secret stored directly in LanviVio (mutually exclusive with secretRef)")
            @OpenApiExample("sk-1234567890abcdef")
            @OpenApiNullable
            @Nullable String inlineSecret,

            @OpenApiDescription("Reference to an external secret manager entry (mutually exclusive with inlineSecret)")
            @OpenApiNullable
            @Nullable SecretReferenceDto secretRef,

            @OpenApiDescription("Desired HTTP header to carry the credential (defaults to Authorization)")
            @OpenApiExample("Authorization")
            @OpenApiNullable
            @Nullable String headerName,

            @OpenApiDescription("Optional prefix prepended to the secret (e.g., \"Bearer \")")
            @OpenApiExample("Bearer ")
            @OpenApiNullable
            @Nullable String prefix
    ) {
    }

    /**
     * Points at a secret held elsewhere by URI scheme; hints are free-form string pairs for the
     * resolver, capped at ten entries only in the schema.
     */
    @OpenApiName("SecretReference")
    public record SecretReferenceDto(
            @OpenApiDescription("URI identifying where the secret can be resolved (e.g., vault://, env://)")
            @OpenApiExample("vault://path/to/secret")
            @Nullable String uri,

            @OpenApiDescription("Optional metadata to help resolvers decode the secret (e.g., {\"encoding\":\"base64\"})")
            @OpenApiObjectValidation(maxProperties = "10")
            @OpenApiNullable
            @Nullable Map<String, String> hints
    ) {
    }

    /**
     * Scopes may be null, empty, or contain null elements; per the schema, an empty list means the
     * default cloud-platform scope.
     */
    @OpenApiName("GcpAdcAuth")
    @OpenApiDescription("Configuration for Google Application Default Credentials (ADC).")
    public record GcpAdcAuthDto(

            @OpenApiDescription("Additional OAuth scopes. Empty list falls back to the default cloud-platform scope.")
            @OpenApiExample("[\"https://www.googleapis.com/auth/cloud-platform\"]")
            @OpenApiNullable
            @Nullable List<@Nullable String> scopes,

            @OpenApiDescription("Optional quota project used for billing")
            @OpenApiExample("my-quota-project")
            @OpenApiNullable
            @Nullable String quotaProjectId
    ) {
    }
}
