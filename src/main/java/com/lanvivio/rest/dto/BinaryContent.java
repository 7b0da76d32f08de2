/*
 * Carries one piece of binary context as a MIME type string plus the payload as Base64 text. Both
 * fields are required in the schema but nullable in Java, and no decoding or length check happens
 * here.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

@OpenApiDescription("Binary content with MIME type for context items.")
@OpenApiName("BinaryContent")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.RetrieveMemoryRequest.BinaryContent.class)
public record BinaryContent(@Nullable String contentType, @Nullable String data) {
    @OpenApiDescription("MIME type of the binary content.")
    @OpenApiExample("image/png")
    @OpenApiRequired
    @OpenApiStringValidation(minLength = "1", maxLength = "128")
    public @Nullable String contentType() {
        return contentType;
    }

    @OpenApiDescription("Base64-encoded binary data.")
    @OpenApiExample("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
    @OpenApiRequired
    public @Nullable String data() {
        return data;
    }
}
