/*
 * Records the pixel size and DPI at which an OCR page was rendered, for the OpenAPI schema.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Ocr;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;

/**
 * Components are primitive ints and so never null. Physical size follows as pixels over DPI: 2150
 * px at 200 DPI is 10.75 inches wide.
 */
@OpenApiDescription("Rendered image metadata for an OCR page.")
@OpenApiName("ImageInfo")
@ProtobufEquivalent(Ocr.ImageInfo.class)
public record ImageInfo(
    @OpenApiDescription("Rendered image width in pixels")
    @OpenApiExample("2150")
    @OpenApiRequired
    int widthPx,
    @OpenApiDescription("Rendered image height in pixels")
    @OpenApiExample("2575")
    @OpenApiRequired
    int heightPx,
    @OpenApiDescription("Rendering DPI")
    @OpenApiExample("200")
    @OpenApiRequired
    int dpi
) {
}
