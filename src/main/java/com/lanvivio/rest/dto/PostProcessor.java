package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiExampleProperty;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Post-processor configuration for retrieval results.
 *
 * <p>Specify the fully qualified factory class name to select which post-processor
 * should run. Custom processors must be installed as extensions and referenced by
 * their factory class name, for example
 * {@code "com.lanvivio.retrieval.postprocess.ChatPostProcessorFactory"}.
 *
 * <p>Processor-specific options must be provided in the {@code config} map.
 *
 * <p><b>Example with ChatPostProcessor:</b>
 * <pre>{@code
 * {
 *   "name": "com.lanvivio.retrieval.postprocess.ChatPostProcessorFactory",
 *   "config": {
 *     "llm_id": "72eaec11-c698-4262-970b-83aa957f9e02",
 *     "relevance_threshold": 0.7,
 *     "llm_temp": 0.2,
 *     "max_results": 5,
 *     "chronological_resort": false
 *   }
 * }
 * }</pre>
 */
@OpenApiDescription("Post-processor configuration for transforming retrieval results. " +
    "Custom processors are discovered from installed extensions and must be referenced by their fully qualified factory class name. " +
    "See https://docs.vendor.example/docs/reference/post-processors/chat-post-processor/ for the built-in ChatPostProcessor configuration.")
@OpenApiName("PostProcessor")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.RetrieveMemoryRequest.PostProcessor.class)
public record PostProcessor(
    @OpenApiDescription("Fully qualified factory class name of the post-processor to apply.")
    @OpenApiExample("com.lanvivio.retrieval.postprocess.ChatPostProcessorFactory")
    @OpenApiRequired
    @OpenApiStringValidation(minLength = "1", maxLength = "128")
    @Nullable String name,

    @OpenApiDescription("Configuration parameters for the post-processor. " +
        "Fields depend on the selected processor; see the linked documentation for the built-in ChatPostProcessor schema.")
    @OpenApiExample(objects = {
        @OpenApiExampleProperty(name = "llm_id", value = "72eaec11-c698-4262-970b-83aa957f9e02"),
        @OpenApiExampleProperty(name = "reranker_id", value = "a1b2c3d4-e5f6-7890-1234-567890abcdef"),
        @OpenApiExampleProperty(name = "relevance_threshold", value = "0.7"),
        @OpenApiExampleProperty(name = "llm_temp", value = "0.2"),
        @OpenApiExampleProperty(name = "max_results", value = "5"),
        @OpenApiExampleProperty(name = "chronological_resort", value = "false")
    })
    @OpenApiNullable
    @Nullable Map<String, Object> config
) {
  /**
   * Constructor with default null config.
   */
  public PostProcessor(String name) {
    // This delegates to the canonical constructor with a null config, so the processor gets no
    // options. The record has no compact constructor, so neither constructor checks its arguments.
    // The name length limits of 1 to 128 and the 20-entry limits are OpenAPI schema hints only and
    // are not enforced by the constructor. Callers that need processor options must use the
    // two-argument form. A null config and an empty map are separate values here, and this record
    // does nothing to make them equal.
    this(name, null);
  }
}
