/*
 * Loads a licence in three steps that must run in this order: parse the protobuf, verify the
 * signature over the payload bytes as they appear in the file, and only then check the validity
 * window. Every failure is thrown, so a returned License has passed all three checks. Signatures
 * are checked through the JCA with the BCFIPS provider, and a key is accepted only under the
 * algorithm it is registered with.
 */
package com.lanvivio.licensing.core;

import ai.melteria.lanvivio.licensing.v1.License;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Parses a licence file (a serialized {@link License}) and accepts it only when its signature
 * verifies against a public key the product trusts and the current time is inside its validity
 * window.
 */
public final class LicenseFileLoader {

  /**
   * Provider name passed to Signature.getInstance; if no provider of that name is registered,
   * getInstance throws NoSuchProviderException.
   */
  private static final String PROVIDER = "BCFIPS";

  /** A public key the product trusts, with the one signature algorithm it is used with. */
  private record TrustedKey(License.SigAlg algorithm, PublicKey key) {}

  /**
   * Trusted licence signing keys by key id. The product ships none, so every licence is refused
   * as unverifiable.
   */
  private static final Map<String, TrustedKey> TRUSTED_KEYS = Map.of();

  private LicenseFileLoader() {}

  /**
   * Parses and verifies a licence file.
   *
   * @param fileBytes the contents of the licence file
   * @return the verified licence
   * @throws IOException if the bytes are not a serialized licence
   * @throws GeneralSecurityException if the signature cannot be verified or does not match, or the
   *     licence is outside its validity window
   */
  public static License loadLicense(byte[] fileBytes) throws IOException, GeneralSecurityException {
    // Malformed bytes throw InvalidProtocolBufferException, which is the IOException named in the
    // contract.
    License license = License.parseFrom(fileBytes);
    if (!license.hasPayload()) {
      throw new GeneralSecurityException("License has no payload");
    }
    verifySignature(license, signedPayload(fileBytes));
    // Runs after verification, so the window bounds are only read from a payload whose signature
    // matched.
    checkValidityWindow(license, System.currentTimeMillis());
    return license;
  }

  private static void verifySignature(License license, ByteString payload)
      throws GeneralSecurityException {
    // Maps the licence's enum to JCA algorithm names; an unset or unknown value fails before any
    // key is looked up.
    String algorithm = switch (license.getSigAlg()) {
      case ED25519 -> "Ed25519";
      case RSA_PSS_SHA256 -> "SHA256withRSAandMGF1";
      case ECDSA_P256_SHA256 -> "SHA256withECDSA";
      case SIGALG_UNSPECIFIED, UNRECOGNIZED ->
          throw new GeneralSecurityException("License has no supported signature algorithm");
    };
    TrustedKey trusted = TRUSTED_KEYS.get(license.getKeyId());
    if (trusted == null) {
      throw new GeneralSecurityException(
          "License signed with untrusted key id '" + license.getKeyId() + "': cannot verify");
    }
    // Ties each key to one algorithm, so the algorithm named in the file cannot change how a
    // trusted key is used.
    if (trusted.algorithm() != license.getSigAlg()) {
      throw new GeneralSecurityException(
          "License key id '" + license.getKeyId() + "' is not used with " + license.getSigAlg());
    }
    Signature verifier = Signature.getInstance(algorithm, PROVIDER);
    verifier.initVerify(trusted.key());
    // A read-only view of the payload bytes is fed in without copying them.
    verifier.update(payload.asReadOnlyByteBuffer());
    if (!verifier.verify(license.getSignature().toByteArray())) {
      throw new SignatureException("License signature does not match its payload");
    }
  }

  /**
   * Returns the payload exactly as it appears in the file, since the signature covers those bytes
   * and not a re-serialization.
   */
  private static ByteString signedPayload(byte[] fileBytes) throws IOException, GeneralSecurityException {
    CodedInputStream input = CodedInputStream.newInstance(fileBytes);
    @Nullable ByteString payload = null;
    // readTag returns 0 at the end of input; every field other than a length-delimited payload is
    // skipped.
    for (int tag = input.readTag(); tag != 0; tag = input.readTag()) {
      if (WireFormat.getTagFieldNumber(tag) == License.PAYLOAD_FIELD_NUMBER
          && WireFormat.getTagWireType(tag) == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
        // A repeated payload field would be merged on parsing, so no single byte range is signed.
        if (payload != null) {
          throw new GeneralSecurityException("License has more than one payload");
        }
        payload = input.readBytes();
      } else {
        input.skipField(tag);
      }
    }
    if (payload == null) {
      throw new GeneralSecurityException("License has no payload");
    }
    return payload;
  }

  /** Epoch values of zero or less mean no bound, as in LicenseManager. */
  private static void checkValidityWindow(License license, long nowEpochMs)
      throws GeneralSecurityException {
    long notBefore = license.getPayload().getNotBeforeEpochMs();
    long notAfter = license.getPayload().getNotAfterEpochMs();
    // notBefore is inclusive and notAfter exclusive: with notAfter 1000, a check at 999 passes and
    // one at 1000 reports expiry.
    if (notBefore > 0 && nowEpochMs < notBefore) {
      throw new GeneralSecurityException("License is not valid before " + notBefore + " (epoch ms)");
    }
    if (notAfter > 0 && nowEpochMs >= notAfter) {
      throw new GeneralSecurityException("License expired at " + notAfter + " (epoch ms)");
    }
  }
}
