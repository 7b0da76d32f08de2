package com.lanvivio.doc.pdf.ocr;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * One layout element as the model reports it.
 *
 * @param bbox box in image pixels as [x1, y1, x2, y2]; a value that is not a number is null
 * @param category the model's label, e.g. "Section-header" (see {@link DotsOcrCategory#fromLabel})
 * @param text the recognised text; the model omits it for pictures
 */
public record DotsOcrCell(
    @Nullable List<@Nullable Double> bbox,
    @Nullable String category,
    @Nullable String text) {}
