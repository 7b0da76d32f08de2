/*
 * Holds optional generation settings for an LLM, such as token limit, temperature, nucleus and
 * top-k sampling, penalties and stop sequences, and builds them from the matching protobuf
 * message. Every component is nullable, and null means the setting was not supplied.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Llm;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.Visibility;

import java.util.List;

import org.jspecify.annotations.Nullable;

@OpenApiDescription("Sampling and generation parameters for controlling LLM text output")
@OpenApiName("LLMSamplingParams")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Llm.LLMSamplingParams.class)
public record LLMSamplingParams(
    @OpenApiDescription("Maximum tokens to generate (>0 if set; provider-dependent limits apply)")
    @OpenApiExample("2048")
    @OpenApiNullable
    @Nullable Integer maxTokens,

    @OpenApiDescription("Sampling temperature 0.0-2.0 (0.0=deterministic, 2.0=highly random)")
    @OpenApiExample("0.7")
    @OpenApiNullable
    @Nullable Float temperature,

    @OpenApiDescription("Nucleus sampling threshold 0.0-1.0 (smaller values focus on higher probability tokens)")
    @OpenApiExample("0.9")
    @OpenApiNullable
    @Nullable Float topP,

    @OpenApiDescription("Top-k sampling limit (>0 if set; primarily for local/open-source models)")
    @OpenApiExample("50")
    @OpenApiNullable
    @Nullable Integer topK,

    @OpenApiDescription("Frequency penalty -2.0 to 2.0 (positive values reduce repetition based on frequency)")
    @OpenApiExample("0.0")
    @OpenApiNullable
    @Nullable Float frequencyPenalty,

    @OpenApiDescription("Presence penalty -2.0 to 2.0 (positive values encourage topic diversity)")
    @OpenApiExample("0.0")
    @OpenApiNullable
    @Nullable Float presencePenalty,

    @OpenApiDescription("Generation stop sequences (≤10 sequences; each ≤100 chars; generation halts on exact match)")
    @OpenApiExample("[\"\\n\\n\", \"END\"]")
    @OpenApiNullable
    @Nullable List<String> stopSequences
) {
    // Returns null for a null message. Otherwise it copies each value as-is, without checking the
    // ranges stated in the schema descriptions.
    public static @Nullable LLMSamplingParams fromProto(Llm.@Nullable LLMSamplingParams proto) {
        if (proto == null) return null;

        // Each scalar is read only when its has-method reports it set, so an unset field becomes
        // null instead of the protobuf default of 0 or 0.0. A message with only temperature 0.7
        // gives null, 0.7f, then nulls. The stop sequences have no presence flag, so an empty list
        // maps to null. Mixing a primitive getter with null in the ternary boxes the primitive, so
        // no unboxing occurs.
        return new LLMSamplingParams(
            proto.hasMaxTokens() ? proto.getMaxTokens() : null,
            proto.hasTemperature() ? proto.getTemperature() : null,
            proto.hasTopP() ? proto.getTopP() : null,
            proto.hasTopK() ? proto.getTopK() : null,
            proto.hasFrequencyPenalty() ? proto.getFrequencyPenalty() : null,
            proto.hasPresencePenalty() ? proto.getPresencePenalty() : null,
            proto.getStopSequencesList().isEmpty() ? null : proto.getStopSequencesList()
        );
    }
}
