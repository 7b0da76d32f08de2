/*
 * Exposes an LLM service's feature flags to REST clients and builds them from the protobuf
 * LLMCapabilities message. fromProto copies each of the six flags one to one by position. The
 * record's component order must therefore match the argument order in that call.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Llm;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * Capabilities and features supported by an LLM service.
 */
@OpenApiDescription("Capabilities and features supported by an LLM service")
@OpenApiName("LLMCapabilities")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Llm.LLMCapabilities.class)
public record LLMCapabilities(
    @OpenApiDescription("Supports conversational/chat completion format with message roles")
    @OpenApiExample("true")
    @OpenApiNullable
    @Nullable Boolean supportsChat,
    @OpenApiDescription("Supports raw text completion with prompt continuation")
    @OpenApiExample("true")
    @OpenApiNullable
    @Nullable Boolean supportsCompletion,
    @OpenApiDescription("Supports function/tool calling with structured responses")
    @OpenApiExample("true")
    @OpenApiNullable
    @Nullable Boolean supportsFunctionCalling,
    @OpenApiDescription("Supports system prompts to define model behavior and context")
    @OpenApiExample("true")
    @OpenApiNullable
    @Nullable Boolean supportsSystemMessages,
    @OpenApiDescription("Supports real-time token streaming during generation")
    @OpenApiExample("true")
    @OpenApiNullable
    @Nullable Boolean supportsStreaming,
    @OpenApiDescription("Supports sampling parameters like temperature, top_p, and top_k for generation control")
    @OpenApiExample("true")
    @OpenApiNullable
    @Nullable Boolean supportsSamplingParameters
) {
    /**
     * Convert from protobuf message to Java record.
     *
     * @param proto the protobuf message
     * @return the Java record, or null if proto is null
     */
    public static @Nullable LLMCapabilities fromProto(Llm.@Nullable LLMCapabilities proto) {
        // A missing message yields a null record rather than an all-false one, so callers can tell
        // "no capabilities reported" apart from "supports nothing".
        if (proto == null) {
            return null;
        }
        // Protobuf bool getters return a primitive that is false when the field is unset. Every
        // component built here is therefore a non-null Boolean even though the type allows null,
        // and an unset supportsStreaming becomes false. The arguments are positional and all the
        // same type, so reordering record components without updating this call would swap flags
        // with no compile error.
        return new LLMCapabilities(
                proto.getSupportsChat(),
                proto.getSupportsCompletion(),
                proto.getSupportsFunctionCalling(),
                proto.getSupportsSystemMessages(),
                proto.getSupportsStreaming(),
                proto.getSupportsSamplingParameters()
        );
    }
}
