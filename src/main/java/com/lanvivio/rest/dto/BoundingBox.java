/*
 * Holds the four coordinates of a rectangle as primitive doubles, so unlike the other DTOs none of
 * them can be null. Nothing checks that x1 is below x2 or y1 below y2, and negative values pass.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Ocr;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;

@OpenApiDescription("Bounding box coordinates in page space.")
@OpenApiName("BoundingBox")
@ProtobufEquivalent(Ocr.BoundingBox.class)
public record BoundingBox(double x1, double y1, double x2, double y2) {
    @OpenApiDescription("Left coordinate")
    @OpenApiExample("12.5")
    @OpenApiRequired
    public double x1() {
        return x1;
    }

    @OpenApiDescription("Top coordinate")
    @OpenApiExample("34.7")
    @OpenApiRequired
    public double y1() {
        return y1;
    }

    @OpenApiDescription("Right coordinate")
    @OpenApiExample("210.2")
    @OpenApiRequired
    public double x2() {
        return x2;
    }

    @OpenApiDescription("Bottom coordinate")
    @OpenApiExample("98.3")
    @OpenApiRequired
    public double y2() {
        return y2;
    }
}
