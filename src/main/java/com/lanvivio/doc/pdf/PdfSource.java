/*
 * Wraps a PDF given as a path, a byte array or a stream behind one type that records which of its
 * two storage forms it uses. Callers check kind() and then call the matching accessor, since the
 * other one throws IllegalStateException. Only a stream source owns its file: it is created in the
 * temp directory when the source is made and removed when the source is closed.
 */
package com.lanvivio.doc.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * A PDF document to render: a file on disk or bytes in memory, with a label for logs and status
 * messages. A source made from a stream is spooled to a temporary file that close() deletes.
 */
public final class PdfSource implements AutoCloseable {

  /** Where the document bytes live. */
  public enum Kind {
    PATH,
    BYTES
  }

  /**
   * Exactly one of path and bytes is non-null, matching kind; deleteOnClose is true only for
   * sources made from a stream.
   */
  private final Kind kind;
  private final String label;
  private final @Nullable Path path;
  private final byte @Nullable [] bytes;
  private final boolean deleteOnClose;

  private PdfSource(
      Kind kind, String label, @Nullable Path path, byte @Nullable [] bytes,
      boolean deleteOnClose) {
    this.kind = kind;
    this.label = label;
    this.path = path;
    this.bytes = bytes;
    this.deleteOnClose = deleteOnClose;
  }

  /** A file on disk, labelled with its file name. The file is left in place on close. */
  public static PdfSource fromPath(Path path) {
    Objects.requireNonNull(path, "path");
    Path fileName = path.getFileName();
    // getFileName is null for a root path such as "/", so the label then falls back to the whole
    // path.
    return new PdfSource(
        Kind.PATH, fileName != null ? fileName.toString() : path.toString(), path, null, false);
  }

  /** Bytes in memory; the array is used as given, not copied. */
  public static PdfSource fromBytes(byte[] bytes, String label) {
    Objects.requireNonNull(bytes, "bytes");
    Objects.requireNonNull(label, "label");
    return new PdfSource(Kind.BYTES, label, null, bytes, false);
  }

  /**
   * Copies the stream to a temporary file and returns a PATH source that deletes the file on
   * close. The stream is read to its end but not closed.
   */
  public static PdfSource fromInputStream(InputStream inputStream, String label)
      throws IOException {
    Objects.requireNonNull(inputStream, "inputStream");
    Objects.requireNonNull(label, "label");
    Path temp = Files.createTempFile("lanvivio-pdf-", ".pdf");
    try {
      // createTempFile has already made the empty file, so without REPLACE_EXISTING the copy would
      // fail with FileAlreadyExistsException.
      Files.copy(inputStream, temp, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException | RuntimeException e) {
      // No source exists yet whose close() could remove the partly written file, so it is deleted
      // here before the exception is rethrown.
      Files.deleteIfExists(temp);
      throw e;
    }
    return new PdfSource(Kind.PATH, label, temp, null, true);
  }

  public Kind kind() {
    return kind;
  }

  public String label() {
    return label;
  }

  /** The file of a PATH source. */
  public Path path() {
    if (path == null) {
      throw new IllegalStateException("Not a PATH source: " + label);
    }
    return path;
  }

  /** The bytes of a BYTES source. */
  public byte[] bytes() {
    if (bytes == null) {
      throw new IllegalStateException("Not a BYTES source: " + label);
    }
    return bytes;
  }

  /** Deletes the temporary file of a stream source; a failed delete is only logged. */
  @Override
  public void close() {
    if (deleteOnClose && path != null) {
      try {
        // A second close finds no file and does nothing; path() still returns the deleted file's
        // path afterwards, so read the file before closing.
        Files.deleteIfExists(path);
      } catch (IOException e) {
        Logger.warn(e, "Failed to delete temporary PDF file {}", path);
      }
    }
  }
}
