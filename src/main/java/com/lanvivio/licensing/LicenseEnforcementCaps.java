/*
 * Turns a license payload's enforcement caps into unmodifiable lists of rate-limit buckets and
 * storage limits, using empty lists when the payload has no caps.
 */
package com.lanvivio.licensing;

import ai.melteria.lanvivio.licensing.v1.LicensePayload;

import java.util.List;

public record LicenseEnforcementCaps(
    List<LicensePayload.RateLimitBucket> rateLimitBuckets,
    List<LicensePayload.StorageLimit> storageLimits) {

  public static LicenseEnforcementCaps from(LicensePayload payload) {
    if (!payload.hasCaps()) {
      return new LicenseEnforcementCaps(List.of(), List.of());
    }

    LicensePayload.EnforcementCaps caps = payload.getCaps();
    // Unmodifiable copies stop callers from changing the caps through this record.
    return new LicenseEnforcementCaps(
        List.copyOf(caps.getBucketsList()), List.copyOf(caps.getStorageLimitsList()));
  }
}
