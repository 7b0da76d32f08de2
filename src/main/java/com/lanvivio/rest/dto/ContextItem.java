/*
 * Carries one context entry that is either text or a binary payload. It offers a convenience
 * constructor for each case, and isValid tells whether exactly one of the two is set.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

@OpenApiDescription("Context item with either text or binary content.")
@OpenApiName("ContextItem")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.RetrieveMemoryRequest.ContextItem.class)
public record ContextItem(@Nullable String text, @Nullable BinaryContent binary) {
    /**
     * new ContextItem(null) does not compile, because null fits both single-argument constructors.
     * Use the two-argument canonical form instead.
     */
    public ContextItem(String text) {
        this(text, null);
    }

    public ContextItem(BinaryContent binary) {
        this(null, binary);
    }

    /**
     * Text only, or binary only, gives true. Both null, or both set, gives false.
     */
    public boolean isValid() {
        return (text != null && binary == null) || (text == null && binary != null);
    }

    @OpenApiDescription("Text content for this context item.")
    @OpenApiExample("Please focus on implementation details.")
    @OpenApiNullable
    public @Nullable String text() {
        return text;
    }

    @OpenApiDescription("Binary content for this context item.")
    @OpenApiNullable
    public @Nullable BinaryContent binary() {
        return binary;
    }
}
