package com.lanvivio.rest.dto;

import lanvivio.v1.Ocr;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;

import java.util.List;

/**
 * Parsed OCR layout output for a page.
 */
@OpenApiDescription("Parsed OCR layout output for a page.")
@OpenApiName("OcrLayout")
@ProtobufEquivalent(Ocr.OcrLayout.class)
public record OcrLayout(
    @OpenApiDescription("Layout cells in reading order")
    @OpenApiRequired
    List<OcrCell> cells
) {}
