/*
 * Builds a license protobuf with one rate-limit bucket, writes it as license.lic in a temporary
 * directory, and asks a LicenseManager over that directory to reload. Because key id 'k1' is not
 * trusted, the reload must report FAILED. The shared bucket-provider reference must still hold the
 * same no-caps function it started with, and no license may be active.
 */
package com.lanvivio.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.melteria.lanvivio.licensing.v1.License;
import ai.melteria.lanvivio.licensing.v1.LicensePayload;

import com.google.protobuf.ByteString;
import com.lanvivio.ratelimit.RateLimiter;
import com.lanvivio.security.BcFipsBootstrap;

import io.github.bucket4j.Bucket;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseManagerTest {

  @Test
  void licenseWhoseSignatureCannotBeVerifiedIsReportedFailed(@TempDir Path dir) throws Exception {
    // The SHA-256 of the file needs BCFIPS; installed here so FAILED can only come from the loader.
    assertTrue(BcFipsBootstrap.initialize().isOk());
    License license = License.newBuilder()
        .setPayload(LicensePayload.newBuilder().setLicenseId("lic-1")
            .setCaps(LicensePayload.EnforcementCaps.newBuilder()
                .addBuckets(LicensePayload.RateLimitBucket.newBuilder().setId("all").setCapacity(1))))
        .setSigAlg(License.SigAlg.ED25519).setKeyId("k1")
        .setSignature(ByteString.copyFrom(new byte[64]))
        .build();
    Files.write(dir.resolve("license.lic"), license.toByteArray());
    // Returns no bucket for any request. assertSame later proves that reload did not swap in
    // another function.
    Function<RateLimiter.RequestContext, @Nullable Bucket> noCaps = request -> null;
    var bucketProvider = new AtomicReference<>(noCaps);
    // The manager gets the directory and the AtomicReference it would update on a successful load.
    LicenseManager manager = new LicenseManager(dir, bucketProvider);

    LicenseManager.ReloadResult result = manager.reload();

    assertEquals(LicenseManager.ReloadStatus.FAILED, result.status());
    assertTrue(result.message().contains("untrusted key id 'k1'"), result.message());
    assertSame(noCaps, bucketProvider.get());
    assertTrue(manager.getActiveLicense().isEmpty());
  }
}
