/*
 * Names the LLM backends the REST layer understands and translates them to and from the protobuf
 * LLMProviderType enum and case-insensitive strings. The mapping is closed: each of the seven
 * constants maps to one protobuf constant and back to itself. Unmatched input yields null instead
 * of an exception.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Llm;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

@OpenApiDescription("LLM provider types")
@OpenApiName("LLMProviderType")
@ProtobufEquivalent(Llm.LLMProviderType.class)
public enum LLMProviderType {
    OPENAI,
    LITELLM_PROXY,
    OPEN_ROUTER,
    VLLM,
    OLLAMA,
    LLAMA_CPP,
    CUSTOM_OPENAI_COMPATIBLE;

    /**
     * The switch expression has no default, so the compiler demands a case for every constant;
     * adding a constant without a mapping here fails the build rather than returning null at
     * runtime.
     */
    public Llm.LLMProviderType toProtoLLMProviderType() {
        return switch (this) {
            case OPENAI -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_OPENAI;
            case LITELLM_PROXY -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_LITELLM_PROXY;
            case OPEN_ROUTER -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_OPEN_ROUTER;
            case VLLM -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_VLLM;
            case OLLAMA -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_OLLAMA;
            case LLAMA_CPP -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_LLAMA_CPP;
            case CUSTOM_OPENAI_COMPATIBLE -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_CUSTOM_OPENAI_COMPATIBLE;
        };
    }

    /**
     * Upper-cases with Locale.ROOT so "litellm_proxy" still matches under a Turkish default
     * locale, where plain toUpperCase would turn i into a dotted capital I. Input is not trimmed,
     * so " ollama" falls to default and returns null, as does any unknown name.
     */
    public static @Nullable LLMProviderType fromString(@Nullable String providerTypeStr) {
        if (providerTypeStr == null) {
            return null;
        }

        return switch (providerTypeStr.toUpperCase(Locale.ROOT)) {
            case "OPENAI" -> OPENAI;
            case "LITELLM_PROXY" -> LITELLM_PROXY;
            case "OPEN_ROUTER" -> OPEN_ROUTER;
            case "VLLM" -> VLLM;
            case "OLLAMA" -> OLLAMA;
            case "LLAMA_CPP" -> LLAMA_CPP;
            case "CUSTOM_OPENAI_COMPATIBLE" -> CUSTOM_OPENAI_COMPATIBLE;
            default -> null;
        };
    }

    public static @Nullable LLMProviderType fromProtoLLMProviderType(Llm.@Nullable LLMProviderType protoProviderType) {
        if (protoProviderType == null) {
            return null;
        }

        // The default arm maps any protobuf constant not listed above to null rather than
        // throwing.
        return switch (protoProviderType) {
            case LLM_PROVIDER_TYPE_OPENAI -> OPENAI;
            case LLM_PROVIDER_TYPE_LITELLM_PROXY -> LITELLM_PROXY;
            case LLM_PROVIDER_TYPE_OPEN_ROUTER -> OPEN_ROUTER;
            case LLM_PROVIDER_TYPE_VLLM -> VLLM;
            case LLM_PROVIDER_TYPE_OLLAMA -> OLLAMA;
            case LLM_PROVIDER_TYPE_LLAMA_CPP -> LLAMA_CPP;
            case LLM_PROVIDER_TYPE_CUSTOM_OPENAI_COMPATIBLE -> CUSTOM_OPENAI_COMPATIBLE;
            default -> null;
        };
    }
}
