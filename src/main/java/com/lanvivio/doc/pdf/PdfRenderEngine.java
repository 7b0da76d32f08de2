package com.lanvivio.doc.pdf;

/** Render engine selection for PDF page rasterization. */
public enum PdfRenderEngine {
  /**
   * Chosen with --engine. The runner limits PDFIUM to one render at a time.
   */
  PDFBOX,
  PDFIUM
}
