package com.lanvivio.doc.pdf.ocr;

/**
 * One page's OCR answer.
 *
 * @param rawJson the model's reply as received
 * @param layout the cells parsed from it
 */
public record DotsOcrResult(String rawJson, DotsOcrLayout layout) {}
