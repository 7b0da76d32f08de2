package com.lanvivio.rest.dto;

import lanvivio.v1.Ocr;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * Request body for OCR document processing.
 */
@OpenApiDescription("Request body for OCR document processing.")
@OpenApiName("OcrDocumentRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Ocr.OcrDocumentRequest.class)
public record OcrDocumentRequest(
    @OpenApiDescription("Base64-encoded document bytes")
    @OpenApiExample("JVBERi0xLjQKJcTl8uXr...")
    @OpenApiRequired
    @OpenApiNullable
    @Nullable String content,

    @OpenApiDescription("Input format hint (AUTO, PDF, TIFF, PNG, JPEG, BMP)")
    @OpenApiExample("PDF")
    @OpenApiNullable
    @Nullable OcrInputFormat format,

    @OpenApiDescription("Include raw OCR JSON payload in the response")
    @OpenApiExample("true")
    @OpenApiNullable
    @Nullable Boolean includeRawJson,

    @OpenApiDescription("Include markdown rendering in the response")
    @OpenApiExample("true")
    @OpenApiNullable
    @Nullable Boolean includeMarkdown,

    @OpenApiDescription("0-based inclusive start page")
    @OpenApiExample("0")
    @OpenApiNullable
    @Nullable Integer startPage,

    @OpenApiDescription("0-based inclusive end page")
    @OpenApiExample("4")
    @OpenApiNullable
    @Nullable Integer endPage
) {}
