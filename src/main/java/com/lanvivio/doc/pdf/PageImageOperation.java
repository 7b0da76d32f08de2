package com.lanvivio.doc.pdf;

import com.lanvivio.common.status.StatusOr;

/**
 * Operation run per page after rendering.
 *
 * @param <R> result payload type
 */
@FunctionalInterface
public interface PageImageOperation<R> {

  /** Apply the operation to a rendered page. */
  StatusOr<R> apply(PdfPageImage pageImage);
}
