/*
 * REST provider kinds, with a converter from the proto enum that drops the PROVIDER_TYPE_ prefix.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Common;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;

import org.jspecify.annotations.Nullable;

/**
 * Embedder and reranker provider types. The constant names are also the REST spelling, parsed with
 * valueOf on the upper-cased query value.
 */
@OpenApiDescription("Embedder and reranker provider types")
@OpenApiName("ProviderType")
@ProtobufEquivalent(Common.ProviderType.class)
public enum ProviderType {
    OPENAI,
    VLLM,
    TEI,
    LLAMA_CPP,
    VOYAGE,
    COHERE,
    JINA;

    /**
     * Returns null both for a null argument and for any proto value without a REST constant, so
     * callers must handle null. For example, PROVIDER_TYPE_COHERE gives COHERE, while an unset
     * proto field reads as PROVIDER_TYPE_UNSPECIFIED and gives null.
     */
    public static @Nullable ProviderType fromProtoProviderType(Common.@Nullable ProviderType protoProviderType) {
        if (protoProviderType == null) {
            return null;
        }

        return switch (protoProviderType) {
            case PROVIDER_TYPE_OPENAI -> OPENAI;
            case PROVIDER_TYPE_VLLM -> VLLM;
            case PROVIDER_TYPE_TEI -> TEI;
            case PROVIDER_TYPE_LLAMA_CPP -> LLAMA_CPP;
            case PROVIDER_TYPE_VOYAGE -> VOYAGE;
            case PROVIDER_TYPE_COHERE -> COHERE;
            case PROVIDER_TYPE_JINA -> JINA;
            // PROVIDER_TYPE_UNSPECIFIED and UNRECOGNIZED map to null.
            default -> null;
        };
    }
}
