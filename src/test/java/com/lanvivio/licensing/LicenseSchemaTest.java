/*
 * Builds a license that fills several nested parts of the schema: an interval refill policy, an
 * endpoint matcher with a wildcard method, and a table storage limit. It then checks that the
 * license survives a binary round trip and a JSON round trip unchanged. After the binary trip it
 * also reads back which oneof case each nested choice landed in and whether optional fields kept
 * presence. The JSON trip goes through JsonFormat, which works from the descriptor rather than the
 * generated parsers.
 */
package com.lanvivio.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.melteria.lanvivio.licensing.v1.License;
import ai.melteria.lanvivio.licensing.v1.LicenseOuterClass;
import ai.melteria.lanvivio.licensing.v1.LicensePayload;

import com.google.protobuf.ByteString;
import com.google.protobuf.util.JsonFormat;

import org.junit.jupiter.api.Test;

/** The mended licence descriptor loads and agrees with the generated License classes. */
class LicenseSchemaTest {

  @Test
  void licenseRoundTripsThroughItsBytes() throws Exception {
    // The descriptor's protobuf package is checked, and it differs from the Java package of the
    // generated classes.
    assertEquals("lanvivio.licensing.v1", LicenseOuterClass.getDescriptor().getPackage());
    var period = LicensePayload.Duration.newBuilder()
        .setValue(1).setUnit(LicensePayload.DurationUnit.SECONDS);
    var bucket = LicensePayload.RateLimitBucket.newBuilder()
        .setId("search").setCapacity(10).setInitialTokens(5)
        .setRefill(LicensePayload.RefillPolicy.newBuilder()
            .setInterval(LicensePayload.IntervalRefill.newBuilder().setTokens(10).setPeriod(period)))
        .addEndpoints(LicensePayload.EndpointPattern.newBuilder()
            .setService(LicensePayload.ServiceMatcher.newBuilder().setName("lanvivio.v1.MemoryService"))
            .setMethod(LicensePayload.MethodMatcher.newBuilder()
                .setWildcard(LicensePayload.WildcardMatcher.getDefaultInstance())));
    var storage = LicensePayload.StorageLimit.newBuilder()
        .setTable(LicensePayload.TableSize.newBuilder().addTableNames("memory").setMaxBytes(1 << 20)
            .setMode(LicensePayload.TableSizeMode.TOTAL_RELATION));
    License license = License.newBuilder()
        .setPayload(LicensePayload.newBuilder()
            .setLicenseId("lic-1").setNotAfterEpochMs(4_102_444_800_000L).setTelemetryRequired(true)
            .setCaps(LicensePayload.EnforcementCaps.newBuilder().addBuckets(bucket).addStorageLimits(storage)))
        .setSigAlg(License.SigAlg.ED25519).setKeyId("k1")
        .setSignature(ByteString.copyFrom(new byte[64]))
        .build();

    License parsed = License.parseFrom(license.toByteArray());
    // Protobuf message equality compares field by field, so this holds only if every set field
    // survived the bytes.
    assertEquals(license, parsed);
    var parsedBucket = parsed.getPayload().getCaps().getBuckets(0);
    assertEquals(LicensePayload.RefillPolicy.PolicyCase.INTERVAL, parsedBucket.getRefill().getPolicyCase());
    assertTrue(parsedBucket.hasInitialTokens());
    assertEquals(LicensePayload.MethodMatcher.MatcherCase.WILDCARD,
        parsedBucket.getEndpoints(0).getMethod().getMatcherCase());
    assertTrue(parsed.getPayload().getCaps().getStorageLimits(0).hasTable());

    // JSON goes through the descriptor and the outer class's field accessor tables.
    var fromJson = License.newBuilder();
    JsonFormat.parser().merge(JsonFormat.printer().print(license), fromJson);
    assertEquals(license, fromJson.build());
  }
}
