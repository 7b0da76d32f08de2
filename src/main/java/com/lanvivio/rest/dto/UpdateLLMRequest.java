/*
 * Holds the JSON body of an LLM update as a record whose fifteen components are all nullable, so a
 * client can send any subset of them. Each accessor is overridden only to carry OpenAPI
 * annotations (description, example, nullability and, for displayName, a length limit) and returns
 * its component unchanged. ProtobufEquivalent links this shape to the gRPC Llm.UpdateLLMRequest
 * message.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Llm;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiExampleProperty;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Request body for updating an existing LLM.
 * All fields are optional - only specified fields will be updated.
 */
@OpenApiDescription("Request body for updating an existing LLM. All fields are optional - only specified fields will be updated.")
@OpenApiName("LLMUpdateRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Llm.UpdateLLMRequest.class)
public record UpdateLLMRequest(
    @Nullable
    String displayName,
    @Nullable
    String description,
    @Nullable
    String endpointUrl,
    @Nullable
    String apiPath,
    @Nullable
    String modelIdentifier,
    @Nullable
    List<Modality> supportedModalities,
    @Nullable
    EndpointAuthenticationDto credentials,
    @Nullable
    String version,
    @Nullable
    String monitoringEndpoint,
    @Nullable
    LLMCapabilities capabilities,
    @Nullable
    LLMSamplingParams defaultSamplingParams,
    @Nullable
    Integer maxContextLength,
    @Nullable
    Map<String, Object> clientConfig,
    @Nullable
    Map<String, String> replaceLabels,
    @Nullable
    Map<String, String> mergeLabels
) {

    /**
     * The 255-character limit is declared only in the generated schema. Nothing in this record
     * checks the length.
     */
    @OpenApiDescription("Update display name")
    @OpenApiExample("Updated GPT-4 Turbo")
    @OpenApiNullable
    @OpenApiStringValidation(maxLength = "255")
    @Override
    public @Nullable String displayName() {
        return displayName;
    }

    @OpenApiDescription("Update description")
    @OpenApiExample("Updated OpenAI's GPT-4 Turbo model for enhanced chat completions")
    @OpenApiNullable
    @Override
    public @Nullable String description() {
        return description;
    }

    /**
     * The base URL and apiPath are separate fields, so either one can change while the other stays
     * as it is. The examples pair a base ending in /v1 with the path /chat/completions.
     */
    @OpenApiDescription("Update endpoint base URL (OpenAI-compatible base, typically ends with /v1)")
    @OpenApiExample("https://api.openai.com/v1")
    @OpenApiNullable
    @Override
    public @Nullable String endpointUrl() {
        return endpointUrl;
    }

    @OpenApiDescription("Update API path")
    @OpenApiExample("/chat/completions")
    @OpenApiNullable
    @Override
    public @Nullable String apiPath() {
        return apiPath;
    }

    /**
     * Unlike the other strings, the description here forbids an empty value, so an empty string is
     * not a way to clear the model identifier.
     */
    @OpenApiDescription("Update model identifier (cannot be empty)")
    @OpenApiExample("gpt-4-turbo-preview")
    @OpenApiNullable
    @Override
    public @Nullable String modelIdentifier() {
        return modelIdentifier;
    }

    /**
     * The description gives three cases: null and [] both leave the stored set as it is, while
     * ["TEXT"] replaces it with TEXT alone. As a result, this field cannot empty the stored set.
     */
    @OpenApiDescription("Update supported modalities (if array contains ≥1 elements, replaces stored set; if empty or omitted, no change)")
    @OpenApiExample("[\"TEXT\"]")
    @OpenApiNullable
    @Override
    public @Nullable List<Modality> supportedModalities() {
        return supportedModalities;
    }

    @OpenApiDescription("Update credentials")
    @OpenApiExample(objects = {
            @OpenApiExampleProperty(name = "kind", value = "CREDENTIAL_KIND_API_KEY"),
            @OpenApiExampleProperty(name = "apiKey", objects = {
                    @OpenApiExampleProperty(name = "inlineSecret", value = "sk-rotated-llm-key")
            })
    })
    @OpenApiNullable
    @Override
    public @Nullable EndpointAuthenticationDto credentials() {
        return credentials;
    }

    @OpenApiDescription("Update version information")
    @OpenApiExample("2.0.1")
    @OpenApiNullable
    @Override
    public @Nullable String version() {
        return version;
    }

    @OpenApiDescription("Update monitoring endpoint URL")
    @OpenApiExample("https://monitoring.company.com/llms/status")
    @OpenApiNullable
    @Override
    public @Nullable String monitoringEndpoint() {
        return monitoringEndpoint;
    }

    /**
     * The whole capability set is replaced. A client that changes one flag should first read the
     * current flags and send them all.
     */
    @OpenApiDescription("Update LLM capabilities (replaces entire capability set; clients MUST send all flags)")
    @OpenApiNullable
    @Override
    public @Nullable LLMCapabilities capabilities() {
        return capabilities;
    }

    @OpenApiDescription("Update default sampling parameters")
    @OpenApiNullable
    @Override
    public @Nullable LLMSamplingParams defaultSamplingParams() {
        return defaultSamplingParams;
    }

    /**
     * The type is a boxed Integer, so null can mean no change, which 0 could not.
     */
    @OpenApiDescription("Update maximum context window size in tokens")
    @OpenApiExample("32768")
    @OpenApiNullable
    @Override
    public @Nullable Integer maxContextLength() {
        return maxContextLength;
    }

    /**
     * The values are typed Object so that any JSON shape fits. Since the config is replaced rather
     * than merged, sending {} would leave an empty config.
     */
    @OpenApiDescription("Update provider-specific client configuration (replaces entire config; no merging)")
    @OpenApiNullable
    @Override
    public @Nullable Map<String, Object> clientConfig() {
        return clientConfig;
    }

    /**
     * Worked example: with stored labels {a:1, b:2}, replaceLabels {a:3} leaves {a:3}.
     */
    @OpenApiDescription("Replace all existing labels with this set. Empty map clears all labels. Cannot be used with mergeLabels.")
    @OpenApiExample("{\"environment\": \"production\", \"team\": \"ml-platform\"}")
    @OpenApiNullable
    @Override
    public @Nullable Map<String, String> replaceLabels() {
        return replaceLabels;
    }

    /**
     * Worked example: with the same stored labels {a:1, b:2}, mergeLabels {a:3, c:4} gives {a:3,
     * b:2, c:4}.
     */
    @OpenApiDescription("Merge with existing labels: upserts with overwrite. Labels not mentioned are preserved. Cannot be used with replaceLabels.")
    @OpenApiExample("{\"cost-center\": \"ai-infrastructure\"}")
    @OpenApiNullable
    @Override
    public @Nullable Map<String, String> mergeLabels() {
        return mergeLabels;
    }
}
