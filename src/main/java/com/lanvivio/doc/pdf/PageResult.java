package com.lanvivio.doc.pdf;

import com.lanvivio.common.status.StatusOr;

import java.util.Objects;

/**
 * Per-page pipeline output, status, and timing.
 *
 * @param pageIndex zero-based page index
 * @param result per-page operation result or failure status
 * @param queueWaitNanos time spent waiting before rendering
 * @param renderNanos time spent rendering
 * @param operationNanos time spent in the operation
 * @param <R> result payload type
 */
public record PageResult<R>(
    int pageIndex,
    StatusOr<R> result,
    long queueWaitNanos,
    long renderNanos,
    long operationNanos) {
  /**
   * Int checks run before the null check, so a negative index or timing throws
   * IllegalArgumentException even when result is null. A zero timing is allowed.
   */
  public PageResult {
    if (pageIndex < 0) {
      throw new IllegalArgumentException("pageIndex must be non-negative");
    }
    if (queueWaitNanos < 0) {
      throw new IllegalArgumentException("queueWaitNanos must be non-negative");
    }
    if (renderNanos < 0) {
      throw new IllegalArgumentException("renderNanos must be non-negative");
    }
    if (operationNanos < 0) {
      throw new IllegalArgumentException("operationNanos must be non-negative");
    }
    Objects.requireNonNull(result, "result");
  }
}
