package com.lanvivio.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lanvivio.v1.Ocr;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;

import org.jspecify.annotations.Nullable;

/**
 * Single OCR layout element.
 */
@OpenApiDescription("Single OCR layout element.")
@OpenApiName("OcrCell")
@ProtobufEquivalent(Ocr.OcrCell.class)
public record OcrCell(
    @OpenApiDescription("Bounding box in page coordinates")
    @OpenApiNullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable BoundingBox bbox,

    @OpenApiDescription("Raw category label emitted by OCR")
    @OpenApiExample("section-header")
    @OpenApiRequired
    String categoryLabel,

    @OpenApiDescription("Normalized OCR category")
    @OpenApiRequired
    OcrCategory category,

    @OpenApiDescription("OCR text content")
    @OpenApiExample("Introduction")
    @OpenApiRequired
    String text
) {}
