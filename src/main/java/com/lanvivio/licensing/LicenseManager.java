package com.lanvivio.licensing;

import ai.melteria.lanvivio.licensing.v1.License;
import ai.melteria.lanvivio.licensing.v1.LicensePayload;

import com.lanvivio.licensing.core.LicenseFileLoader;
import com.lanvivio.ratelimit.LicenseBucketProviderFactory;
import com.lanvivio.ratelimit.RateLimiter;

import io.github.bucket4j.Bucket;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Manages discovery, validation, and activation of LanviVio licenses from a directory on disk.
 *
 * <p>The manager reads the active license bundle from <code>&lt;license-dir&gt;/license.lic</code>,
 * validates it on demand, and rebuilds the associated rate limiter buckets when the file changes.
 * Listeners can be registered to observe when a new license is activated.
 */
public final class LicenseManager {

  private static final String LICENSE_FILENAME = "license.lic";

  /**
   * Describes the outcome of a {@link #reload()} attempt.
   */
  public enum ReloadStatus {
    LOADED,
    UNCHANGED,
    FAILED,
    NOT_FOUND
  }

  /** Captures metadata about the on-disk license file backing the active license. */
  public record LicenseMetadata(
      String filename, String sha256, long sizeBytes, Instant modifiedAt) {}

  /**
   * Metadata snapshot surfaced after a reload attempt.
   *
   * @param status high level reload outcome
   * @param message human friendly detail generated during the attempt
   * @param activeLicense metadata about the active license file when available
   */
  public record ReloadResult(
      ReloadStatus status, String message, Optional<LicenseMetadata> activeLicense) {}

  /**
   * Notification delivered to observers when a new license becomes active.
   */
  @FunctionalInterface
  public interface LicenseListener {
    void onLicenseUpdated(Optional<License> license);
  }

  /** Human friendly view of a license's core metadata and validity window. */
  public record LicenseDetails(
      String licenseId,
      String issuer,
      String productCode,
      String partnerName,
      String endCustomerName,
      String partnerOrderRef,
      Optional<Instant> notBefore,
      Optional<Instant> notAfter,
      LicenseMetadata metadata) {}

  private final Path licenseDirectory;
  private final Path licenseFile;
  private final AtomicReference<Function<RateLimiter.RequestContext, @Nullable Bucket>> bucketProviderRef;
  private final Object lock = new Object();
  private final CopyOnWriteArrayList<LicenseListener> listeners = new CopyOnWriteArrayList<>();

  /**
   * Set only inside reload(). Every reader copies it to a local once, so the null check and the
   * later use see the same value.
   */
  private volatile ActiveLicense activeLicense;

  public LicenseManager(
      Path licenseDirectory,
      AtomicReference<Function<RateLimiter.RequestContext, @Nullable Bucket>> bucketProviderRef) {
    // The path is made absolute once, against the working directory at construction, so later
    // reloads and log messages use the same path.
    this.licenseDirectory = Objects.requireNonNull(licenseDirectory, "licenseDirectory")
        .toAbsolutePath();
    this.licenseFile = this.licenseDirectory.resolve(LICENSE_FILENAME);
    this.bucketProviderRef = Objects.requireNonNull(bucketProviderRef, "bucketProviderRef");
  }

  /** Attempts to load the license bundle from disk and swap the active rate limiter buckets. */
  public ReloadResult reload() {
    // Serializes reloads, so the unchanged check and the swap of license and provider happen as
    // one step. Readers skip the lock and read the volatile field instead.
    synchronized (lock) {
      // A missing directory or file is NOT_FOUND rather than FAILED. In every early return the
      // previously active license keeps running.
      if (!Files.exists(licenseDirectory)) {
        var message = "License directory '" + licenseDirectory + "' does not exist";
        Logger.warn(message);
        return new ReloadResult(ReloadStatus.NOT_FOUND, message, activeMetadataOptional());
      }
      if (!Files.isDirectory(licenseDirectory)) {
        var message = "License path '" + licenseDirectory + "' is not a directory";
        Logger.error(message);
        return new ReloadResult(ReloadStatus.FAILED, message, activeMetadataOptional());
      }
      if (!Files.exists(licenseFile)) {
        var message = "No license file found at " + licenseFile;
        Logger.warn(message);
        return new ReloadResult(ReloadStatus.NOT_FOUND, message, activeMetadataOptional());
      }

      try {
        var snapshot = readFileSnapshot(licenseFile);
        // Skips parsing and listener notification only when hash, size and modification time all
        // match. Touching the file without changing its bytes therefore forces a full reload.
        if (isUnchanged(snapshot)) {
          var message = "License unchanged (" + snapshot.metadata().sha256() + ")";
          return new ReloadResult(ReloadStatus.UNCHANGED, message, Optional.of(snapshot.metadata()));
        }

        var rawBytes = snapshot.contents();
        // Parsing and provider construction both finish before any state changes. If either
        // throws, the previous license and bucket provider stay active and the result is FAILED.
        var license = LicenseFileLoader.loadLicense(rawBytes);
        Function<RateLimiter.RequestContext, @Nullable Bucket> provider =
            LicenseBucketProviderFactory.bucketProviderFromLicense(license);
        // The license is published before the provider. A concurrent reader may briefly see the
        // new license while the old buckets still apply.
        activeLicense = new ActiveLicense(license, snapshot.metadata());
        bucketProviderRef.set(provider);
        Logger.info(
            "Loaded license from {} (sha256={}, size={} bytes)",
            licenseFile,
            snapshot.metadata().sha256(),
            snapshot.metadata().sizeBytes());
        var reloadResult =
            new ReloadResult(
                ReloadStatus.LOADED,
                "License loaded successfully",
                Optional.of(snapshot.metadata()));
        // Listeners run after the swap and while the lock is held. A listener that calls reload()
        // on another thread blocks until this returns.
        notifyListeners(Optional.of(license));
        return reloadResult;
      } catch (Exception e) {
        var message = "Failed to load license: " + e.getMessage();
        Logger.error(e, message);
        return new ReloadResult(ReloadStatus.FAILED, message, activeMetadataOptional());
      }
    }
  }

  /** Returns metadata for the active license, if any. */
  public Optional<LicenseMetadata> getActiveLicenseMetadata() {
    ActiveLicense current = activeLicense;
    return current == null ? Optional.empty() : Optional.of(current.metadata());
  }

  /** Returns the currently active license, if any. */
  public Optional<License> getActiveLicense() {
    ActiveLicense current = activeLicense;
    return current == null ? Optional.empty() : Optional.of(current.license());
  }

  /**
   * Registers a listener that will be notified when the active license changes. The returned {@link
   * java.lang.AutoCloseable} can be used to unregister the listener.
   */
  public java.lang.AutoCloseable addListener(LicenseListener listener) {
    Objects.requireNonNull(listener, "listener");
    listeners.add(listener);
    // Removes one equal entry. A listener registered twice is notified twice until both handles
    // are closed.
    return () -> listeners.remove(listener);
  }

  /** Returns a summarized view of the active license details and backing file metadata. */
  public Optional<LicenseDetails> getActiveLicenseDetails() {
    var current = activeLicense;
    if (current == null) {
      return Optional.empty();
    }
    License license = current.license();
    // A license without a payload still yields details, with empty strings and no validity window.
    if (!license.hasPayload()) {
      return Optional.of(
          new LicenseDetails(
              "",
              "",
              "",
              "",
              "",
              "",
              Optional.empty(),
              Optional.empty(),
              current.metadata()));
    }

    LicensePayload payload = license.getPayload();
    // An epoch value of zero or less means no bound, so it maps to empty rather than to 1970.
    Optional<Instant> notBefore =
        payload.getNotBeforeEpochMs() > 0
            ? Optional.of(Instant.ofEpochMilli(payload.getNotBeforeEpochMs()))
            : Optional.empty();
    Optional<Instant> notAfter =
        payload.getNotAfterEpochMs() > 0
            ? Optional.of(Instant.ofEpochMilli(payload.getNotAfterEpochMs()))
            : Optional.empty();

    return Optional.of(
        new LicenseDetails(
            payload.getLicenseId(),
            payload.getIssuer(),
            payload.getProductCode(),
            payload.getPartnerName(),
            payload.getEndCustomerName(),
            payload.getPartnerOrderRef(),
            notBefore,
            notAfter,
            current.metadata()));
  }

  private boolean isUnchanged(FileSnapshot snapshot) {
    var current = activeLicense;
    if (current == null) {
      return false;
    }
    LicenseMetadata previous = current.metadata();
    LicenseMetadata candidate = snapshot.metadata();
    return previous.sha256().equals(candidate.sha256())
        && previous.sizeBytes() == candidate.sizeBytes()
        && previous.modifiedAt().equals(candidate.modifiedAt());
  }

  private Optional<LicenseMetadata> activeMetadataOptional() {
    var current = activeLicense;
    return current == null ? Optional.empty() : Optional.of(current.metadata());
  }

  private void notifyListeners(Optional<License> license) {
    // Iterates over a snapshot, so listeners added during notification are not called this round.
    // A throwing listener does not stop the others.
    listeners.forEach(
        listener -> {
          try {
            listener.onLicenseUpdated(license);
          } catch (RuntimeException e) {
            Logger.warn(e, "License listener threw during notification");
          }
        });
  }

  private static FileSnapshot readFileSnapshot(Path file) throws IOException, NoSuchAlgorithmException {
    byte[] content = Files.readAllBytes(file);
    BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
    String sha256;
    try {
      // A missing BCFIPS provider becomes an IllegalStateException. The catch in reload() reports
      // it as FAILED.
      sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256", "BCFIPS").digest(content));
    } catch (NoSuchProviderException e) {
      // Surface a missing BCFIPS provider as a runtime misconfiguration.
      throw new IllegalStateException("BCFIPS provider not available for SHA-256", e);
    }
    LicenseMetadata metadata =
        new LicenseMetadata(
            file.getFileName().toString(), sha256, attrs.size(), attrs.lastModifiedTime().toInstant());
    return new FileSnapshot(metadata, content);
  }

  private record ActiveLicense(License license, LicenseMetadata metadata) {}

  private record FileSnapshot(LicenseMetadata metadata, byte[] contents) {}
}
