// STAND-IN: no PDFium binding is served by any registry this build can use. This engine keeps the
// PDFIUM choice (the server's default) working by rendering through PDFBox.
package com.lanvivio.doc.pdf;

import java.awt.image.BufferedImage;
import java.io.IOException;

/** PDFium engine stand-in: renders every page through the PDFBox engine. */
final class PdfiumPageImageEngine implements PdfPageImageEngine {

  private final PdfBoxPageImageEngine renderer;

  PdfiumPageImageEngine(PdfPageImagePipeline.Config config) {
    this.renderer = new PdfBoxPageImageEngine(config);
  }

  @Override
  public String name() {
    return "PDFium (PDFBox stand-in)";
  }

  @Override
  public int pageCount(PdfSource source) throws IOException {
    return renderer.pageCount(source);
  }

  @Override
  public BufferedImage renderPage(PdfSource source, int pageIndex, int pageCount)
      throws IOException {
    return renderer.renderPage(source, pageIndex, pageCount);
  }
}
