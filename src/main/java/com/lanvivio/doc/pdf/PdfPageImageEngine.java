package com.lanvivio.doc.pdf;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Engine-specific PDF rendering contract.
 */
public interface PdfPageImageEngine {

  /** Engine name. */
  String name();

  /** Return the total page count for the PDF source. */
  int pageCount(PdfSource source) throws IOException, PdfPageImageEngineException;

  /** Render the requested page to an image. */
  BufferedImage renderPage(PdfSource source, int pageIndex, int pageCount)
      throws IOException, PdfPageImageEngineException;
}
