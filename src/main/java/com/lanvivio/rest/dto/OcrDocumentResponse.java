package com.lanvivio.rest.dto;

import lanvivio.v1.Ocr;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;

import java.util.List;

/**
 * Response containing page-ordered OCR results.
 */
@OpenApiDescription("Response containing page-ordered OCR results.")
@OpenApiName("OcrDocumentResponse")
@ProtobufEquivalent(Ocr.OcrDocumentResponse.class)
public record OcrDocumentResponse(
    @OpenApiDescription("Detected input format")
    @OpenApiExample("PDF")
    @OpenApiRequired
    OcrInputFormat detectedFormat,

    @OpenApiDescription("Number of pages processed after applying the range")
    @OpenApiExample("12")
    @OpenApiRequired
    int pageCount,

    @OpenApiDescription("Ordered per-page OCR results")
    @OpenApiRequired
    List<OcrPageResult> pages,

    @OpenApiDescription("Aggregate timing statistics")
    @OpenApiRequired
    DocumentTimings timings
) {}
