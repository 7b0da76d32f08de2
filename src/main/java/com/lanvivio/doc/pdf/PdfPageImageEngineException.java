/*
 * Checked exception that carries a structured Status for engine failures; its message is copied
 * from that status when the exception is built, with an optional underlying cause.
 */
package com.lanvivio.doc.pdf;

import com.lanvivio.common.status.Status;

import java.util.Objects;

/** Engine-specific failure with a structured status. */
public final class PdfPageImageEngineException extends Exception {

  private final Status status;

  public PdfPageImageEngineException(Status status, Throwable cause) {
    super(status.getMessage(), cause);
    this.status = Objects.requireNonNull(status, "status");
  }

  public PdfPageImageEngineException(Status status) {
    super(status.getMessage());
    this.status = Objects.requireNonNull(status, "status");
  }

  public Status status() {
    return status;
  }
}
