/*
 * Returns a SecureRandom from the BCFIPS provider, first running BcFipsBootstrap.initialize and
 * turning a failed status into an IllegalStateException.
 */
package com.lanvivio.security;

import com.lanvivio.common.status.Status;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * Convenience helpers for creating {@link SecureRandom} instances backed by the FIPS provider.
 *
 * <p>This class ensures FIPS providers are installed before creating SecureRandom instances.
 */
public final class FipsSecureRandoms {

  private static final String PROVIDER = "BCFIPS";
  private static final String[] ALGORITHMS = {"DEFAULT", "DRBG"};

  /**
   * Return a {@link SecureRandom} backed by BCFIPS.
   *
   * <p>This method ensures BCFIPS is installed before creating the SecureRandom instance.
   *
   * @return a SecureRandom instance from BCFIPS
   * @throws IllegalStateException if FIPS provider is not available
   */
  public static SecureRandom create() {
    // Ensure FIPS provider is installed
    Status status = BcFipsBootstrap.initialize();
    // After its first success, initialize returns at once, so calling it on every create costs
    // only an atomic check.
    if (!status.isOk()) {
      throw new IllegalStateException("Failed to initialize FIPS providers: " + status.getMessage());
    }

    // Algorithms are tried in order, DEFAULT then DRBG, and the first one BCFIPS supplies is
    // returned. If both fail, the last exception becomes the cause of the IllegalStateException.
    GeneralSecurityException last = null;
    for (String algorithm : ALGORITHMS) {
      try {
        return SecureRandom.getInstance(algorithm, PROVIDER);
      } catch (GeneralSecurityException e) {
        last = e;
      }
    }
    throw new IllegalStateException(
        String.format("FIPS SecureRandom unavailable (tried=%s, provider=%s)",
            String.join(",", ALGORITHMS),
            PROVIDER),
        last);
  }

  private FipsSecureRandoms() {}
}
