/*
 * Installs the Bouncy Castle FIPS crypto provider and its JSSE TLS provider at the top of the
 * JVM-wide provider list, then makes a BCJSSE SSLContext the process default. initialize runs the
 * steps in a fixed order: the approved-only property, BCFIPS at position 1, BCJSSE at position 2,
 * the TLS context, and finally a position check. A static AtomicBoolean ensures the work runs once
 * per JVM, and every failure path clears it so a later call repeats the whole sequence.
 */
package com.lanvivio.security;

import com.lanvivio.common.status.Status;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.tinylog.Logger;

/**
 * Initializes Bouncy Castle FIPS providers with approved-only mode enabled.
 *
 * <p>This class orchestrates the complete BCFIPS security infrastructure:
 * <ol>
 *   <li>Sets the approved-only mode system property</li>
 *   <li>Installs BCFIPS provider at position 1 (FIPS-compliant crypto)</li>
 *   <li>Installs BCJSSE provider at position 2 (FIPS-compliant TLS)</li>
 *   <li>Sets the default TLS context to use BCJSSE</li>
 * </ol>
 *
 * <p><b>Critical:</b> All HTTPS connections made anywhere in the application that rely on
 * the default TLS context will use BCJSSE and only BCFIPS for cryptographic operations.
 * There is no need for individual classes to configure their own TLS contexts when using
 * standard networking APIs (e.g., {@code URL.openConnection()}, {@code HttpClient} with
 * default settings).</p>
 *
 * <p>To make HTTPS calls from anywhere within the FIPS security bubble:</p>
 * <pre>{@code
 * BcFipsBootstrap.initialize(); // Call once at startup
 *
 * // All HTTPS connections now use the BCJSSE default context:
 * URL url = new URL("https://api.example.com/data");
 * HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
 * }</pre>
 */
public final class BcFipsBootstrap {

  private static final String APPROVED_ONLY_PROPERTY = "org.bouncycastle.fips.approved_only";
  private static final String FIPS_PROVIDER_NAME = "BCFIPS";
  private static final String JSSE_PROVIDER_NAME = "BCJSSE";
  /**
   * Set at the start of the first initialize call, before any provider is installed. While it is
   * true, further calls return ok without inspecting the providers.
   */
  private static final AtomicBoolean INITIALIZED = 
      new AtomicBoolean(false);

  /**
   * Ensures BCFIPS and BCJSSE are installed with approved-only mode enabled.
   *
   * <p>This method:
   * <ul>
   *   <li>Sets {@code org.bouncycastle.fips.approved_only=true} unless it is already set</li>
   *   <li>Installs BCFIPS provider at position 1</li>
   *   <li>Installs BCJSSE provider at position 2</li>
   *   <li>Sets the default TLS context to use BCJSSE with FIPS random source</li>
   *   <li>Idempotent - safe to call multiple times</li>
   * </ul>
   *
   * <p>This is a singleton operation - the providers are installed globally and
   * remain active for the JVM lifetime. All subsequent use of standard Java
   * security APIs (e.g., {@code SecureRandom.getInstance("DEFAULT")}) will
   * automatically use BCFIPS, and all HTTPS connections will use BCJSSE.
   *
   * <p><b>Critical for basic non-FIPS classes:</b> After calling this method,
   * HTTPS connections using the default context throughout the application go through BCJSSE.
   * Simply use standard Java networking APIs:
   * <pre>{@code
   * // This automatically uses BCFIPS for cipher suites and key exchange
   * URL url = new URL("https://secure-api.example.com/endpoint");
   * HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
   * }</pre>
   *
   * @return ok status if providers are installed successfully, or failure status
   */
  public static Status initialize() {
    // Fast path: already initialized
    if (!INITIALIZED.compareAndSet(false, true)) {
      // The flag is already true during the first run, so the call back into initialize from
      // FipsSecureRandoms.create inside setDefaultTlsContext returns here instead of recursing.
      return Status.ok();
    }

    try {
      // Set approved-only mode
      if (System.getProperty(APPROVED_ONLY_PROPERTY) == null) {
        // An existing value, such as one passed on the command line, is left unchanged; the log
        // line below reports whichever value is in effect.
        System.setProperty(APPROVED_ONLY_PROPERTY, "true");
      }

      // Install providers in correct order
      ensureFipsProvider();
      // BCFIPS must be placed first: inserting it at position 1 shifts every other provider down,
      // so BCJSSE is only left at position 2 if it is placed afterwards.
      ensureJsseProvider();

      // Set default TLS context to use BCJSSE
      Status tlsStatus = setDefaultTlsContext();
      // A TLS failure leaves the providers installed and clears only the flag; the next call
      // re-runs the provider steps, which then find the providers already in place.
      if (!tlsStatus.isOk()) {
        INITIALIZED.set(false); // Reset so caller can retry
        return tlsStatus;
      }

      // Verify providers are at correct positions
      int fipsPos = providerPosition(FIPS_PROVIDER_NAME);
      int jssePos = providerPosition(JSSE_PROVIDER_NAME);

      // Re-checks both positions after the TLS step; for example, fipsPos 1 with jssePos 3 returns
      // failedPrecondition and clears the flag.
      if (fipsPos == 1 && jssePos == 2) {
        Logger.info("BCFIPS providers installed (approved_only={}): {} at position {}, {} at position {}",
            System.getProperty(APPROVED_ONLY_PROPERTY),
            FIPS_PROVIDER_NAME, fipsPos, JSSE_PROVIDER_NAME, jssePos);
        return Status.ok();
      } else {
        INITIALIZED.set(false); // Reset so caller can retry
        return Status.failedPrecondition(String.format(
            "FIPS provider positions invalid: %s=%d (expected 1), %s=%d (expected 2)",
            FIPS_PROVIDER_NAME, fipsPos, JSSE_PROVIDER_NAME, jssePos));
      }
    } catch (RuntimeException e) {
      INITIALIZED.set(false); // Reset so caller can retry
      return Status.internal("Failed to initialize FIPS providers: " + e.getMessage(), e);
    }
  }

  /**
   * Sets the default TLS context to use BCJSSE.
   *
   * <p>This ensures all HTTPS connections in the application use the FIPS-compliant
   * JSSE provider, not the JVM default provider.
   */
  private static Status setDefaultTlsContext() {
    try {
      // Create TrustManagerFactory using BCJSSE's PKIX (X.509 PKI) trust manager factory
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", JSSE_PROVIDER_NAME);
      // The KeyStore cast selects the init(KeyStore) overload, and passing null makes the factory
      // load the platform's default trust store.
      tmf.init((KeyStore) null); // Use default JSSE cacerts truststore

      // Create SSLContext using BCJSSE provider
      SSLContext sslContext = SSLContext.getInstance("TLS", JSSE_PROVIDER_NAME);
      // With no key managers, this context presents no client certificate during handshakes; its
      // randomness comes from the BCFIPS-backed source.
      sslContext.init(
          null, // no key managers
          tmf.getTrustManagers(), // BCJSSE's PKIX trust manager (validates against JSSE cacerts)
          FipsSecureRandoms.create()); // FIPS random source

      // CRITICAL: Set as the default SSL context
      SSLContext.setDefault(sslContext);

      // Also set default for HttpsURLConnection
      HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

      return Status.ok();
    } catch (Exception e) {
      // Any failure, checked or not, from provider lookup, trust store loading or the random
      // source is returned as an internal status rather than thrown.
      return Status.internal("Failed to set default TLS context to BCJSSE: " + e.getMessage(), e);
    }
  }

  private static void ensureFipsProvider() {
    Provider currentFips = Security.getProvider(FIPS_PROVIDER_NAME);
    // A BCFIPS already at position 1 is kept; anywhere else it is removed first, because
    // Security.insertProviderAt does nothing and returns -1 for a provider that is already
    // installed.
    if (currentFips != null) {
      int pos = providerPosition(FIPS_PROVIDER_NAME);
      if (pos == 1) {
        return; // Already at correct position
      }
      // Reinstall at position 1
      Security.removeProvider(FIPS_PROVIDER_NAME);
    }
    Security.insertProviderAt(new BouncyCastleFipsProvider(), 1);
  }

  private static void ensureJsseProvider() {
    Provider jsse = Security.getProvider(JSSE_PROVIDER_NAME);
    if (jsse != null) {
      int pos = providerPosition(JSSE_PROVIDER_NAME);
      if (pos == 2) {
        return; // Already at correct position
      }
      // Reinstall at position 2
      Security.removeProvider(JSSE_PROVIDER_NAME);
    }
    // The configuration string ties the JSSE provider to the provider registered as BCFIPS.
    Security.insertProviderAt(new BouncyCastleJsseProvider("fips:" + FIPS_PROVIDER_NAME), 2);
  }

  private static int providerPosition(String name) {
    // Converts the index to a 1-based position. A missing provider makes indexOf(null) return -1,
    // giving 0, which never matches the expected 1 or 2.
    return Arrays.asList(Security.getProviders())
        .indexOf(Security.getProvider(name)) + 1;
  }

  private BcFipsBootstrap() {
    // Utility class - no instances
  }
}
