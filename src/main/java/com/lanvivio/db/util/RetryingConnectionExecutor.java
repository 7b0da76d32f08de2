/*
 * Obtains a JDBC connection from a supplier, runs a callback on it and closes it, retrying
 * acquisition a fixed number of times with a constant pause. Only an SQLTransientException thrown
 * before the connection is in hand is retried; other exceptions, and anything the callback throws,
 * propagate at once. An optional lease extender runs after a successful callback and after each
 * pause, and the Sleeper interface lets the pause be replaced.
 */
package com.lanvivio.db.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTransientException;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Helper that retries JDBC connection acquisition before executing a callback.
 */
public class RetryingConnectionExecutor {

  /**
   * The default pause sleeps only the whole milliseconds of the backoff, so a 1.9 ms backoff
   * sleeps 1 ms.
   */
  private static final Sleeper DEFAULT_SLEEPER = duration -> TimeUnit.MILLISECONDS.sleep(duration.toMillis());

  private final ConnectionSupplier connectionSupplier;
  private final int maxAttempts;
  private final Duration backoff;
  private final Sleeper sleeper;

  public RetryingConnectionExecutor(ConnectionSupplier connectionSupplier,
                                   int maxAttempts,
                                   Duration backoff) {
    this(connectionSupplier, maxAttempts, backoff, DEFAULT_SLEEPER);
  }

  public RetryingConnectionExecutor(ConnectionSupplier connectionSupplier,
                                   int maxAttempts,
                                   Duration backoff,
                                   Sleeper sleeper) {
    this.connectionSupplier = Objects.requireNonNull(connectionSupplier, "connectionSupplier");
    // Values of zero or below are raised to 1, so the callback always gets at least one
    // acquisition attempt.
    this.maxAttempts = Math.max(1, maxAttempts);
    this.backoff = Objects.requireNonNull(backoff, "backoff");
    this.sleeper = Objects.requireNonNull(sleeper, "sleeper");
  }

  public <T> T execute(ConnectionFunction<T> callback,
                       @Nullable LeaseExtender leaseExtender) throws Exception {
    Objects.requireNonNull(callback, "callback");
    SQLTransientException lastTransient = null;

    for (int attempt = 1; attempt <= maxAttempts; attempt++) {
      Connection connection = null;
      // Set only after get() returns, which tells the two failure sources apart: a transient error
      // before it is retried, and one after it came from the callback and is rethrown.
      boolean acquired = false;
      try {
        connection = connectionSupplier.get();
        acquired = true;
        T result = callback.apply(connection);
        if (leaseExtender != null) {
          leaseExtender.maybeExtendLease();
        }
        // The finally block still closes the connection after this return, so the result must not
        // rely on the connection staying open.
        return result;
      } catch (SQLTransientException transientEx) {
        if (acquired) {
          // If we already had the connection and the callback threw, surface immediately.
          throw transientEx;
        }
        lastTransient = transientEx;
        Logger.warn(transientEx, "Failed to acquire JDBC connection on attempt {}/{}", attempt, maxAttempts);
        // Example: with maxAttempts 3 and a 200 ms backoff, attempts 1 and 2 fail and each pauses
        // 200 ms, and the failure from attempt 3 is thrown.
        if (attempt == maxAttempts) {
          throw transientEx;
        }
        sleepBeforeRetry();
        if (leaseExtender != null) {
          leaseExtender.maybeExtendLease();
        }
      } finally {
        if (connection != null) {
          try {
            connection.close();
          } catch (SQLException closeEx) {
            Logger.warn(closeEx, "Failed to close JDBC connection after attempt {}", attempt);
          }
        }
      }
    }

    throw Objects.requireNonNull(lastTransient, "Connection acquisition failed with no exception");
  }

  private void sleepBeforeRetry() throws InterruptedException {
    if (backoff.toMillis() <= 0) {
      return;
    }
    sleeper.sleep(backoff);
  }

  @FunctionalInterface
  public interface ConnectionSupplier {
    Connection get() throws SQLException;
  }

  @FunctionalInterface
  public interface ConnectionFunction<T> {
    T apply(Connection connection) throws Exception;
  }

  @FunctionalInterface
  public interface LeaseExtender {
    void maybeExtendLease();
  }

  @FunctionalInterface
  public interface Sleeper {
    void sleep(Duration duration) throws InterruptedException;
  }
}
