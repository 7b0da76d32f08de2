/*
 * Reply to a license reload that can also describe the license now active.
 */
package com.lanvivio.rest.dto;

import java.time.Instant;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public record AdminReloadLicenseResponse(
    String status,
    String message,
    @Nullable ActiveLicenseMetadata activeLicense
) {
  /**
   * Throws NullPointerException naming status or message when either is null; activeLicense alone
   * may be null.
   */
  public AdminReloadLicenseResponse {
    Objects.requireNonNull(status, "status");
    Objects.requireNonNull(message, "message");
  }

  public record ActiveLicenseMetadata(
      String filename,
      String sha256,
      long sizeBytes,
      Instant modifiedAt
  ) {
    /**
     * Rejects a null filename, sha256 or modifiedAt; sizeBytes is primitive and cannot be null.
     */
    public ActiveLicenseMetadata {
      Objects.requireNonNull(filename, "filename");
      Objects.requireNonNull(sha256, "sha256");
      Objects.requireNonNull(modifiedAt, "modifiedAt");
    }
  }
}
