package com.lanvivio.doc;

import com.lanvivio.common.status.Status;

import org.jspecify.annotations.Nullable;

/**
 * Checked exception that signals an error during document processing. Carries optional structured
 * error information as {@link Status}.
 */
public class DocProcessingException extends java.lang.Exception {

  private final @Nullable Status status;
  private final boolean retryable;

  /** Construct an exception classified by the provided {@link Status}. */
  public DocProcessingException(Status status) {
    this(status, isRetryable(status), null);
  }

  /** Construct an exception with explicit retryability. */
  public DocProcessingException(Status status, boolean retryable) {
    this(status, retryable, null);
  }

  /** Construct an exception with explicit status and cause (retryability derived). */
  public DocProcessingException(Status status, Throwable cause) {
    this(status, isRetryable(status), cause);
  }

  /** Construct an exception with status, retryability and cause. */
  public DocProcessingException(@Nullable Status status, boolean retryable, @Nullable Throwable cause) {
    // A null status still yields a non-null exception message.
    super(status == null ? "unknown document processing failure" : status.toString(), cause);
    this.status = status;
    this.retryable = retryable;
  }

  public @Nullable Status getStatus() {
    return status;
  }

  /** Whether the failure is considered retriable (timeouts, transient issues, etc.). */
  public boolean isRetryable() {
    return retryable;
  }

  /** Convenience predicate for handlers to decide when to stop retry loops. */
  public boolean isProblematicAndDoNotRetry() {
    // Always the negation of isRetryable.
    return !retryable;
  }

  /**
   * Only INTERNAL, UNAVAILABLE and DEADLINE_EXCEEDED count as transient; every other code, and a
   * null status, is non-retryable.
   */
  private static boolean isRetryable(@Nullable Status status) {
    if (status == null) return false;
    return switch (status.getCode()) {
      case INTERNAL, UNAVAILABLE, DEADLINE_EXCEEDED -> true;
      default -> false;
    };
  }
}
