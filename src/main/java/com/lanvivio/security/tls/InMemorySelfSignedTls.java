/*
 * Generates a fresh RSA key pair and a self-signed server certificate at runtime, stores both in
 * an in-memory keystore and wraps them in a server-side TLS context. The SAN list is trimmed,
 * unbracketed and deduplicated. Its first non-IP entry becomes the subject CN, and every entry
 * becomes an IP or DNS SAN. The two providers are registered before any lookup that names them.
 * Nothing is cached, so each call yields a new key, certificate and context.
 */
package com.lanvivio.security.tls;

import com.google.common.net.InetAddresses;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * In-memory self-signed TLS helper.
 *
 * <p>Creates a runtime self-signed server certificate (and matching private key) and exposes an
 * {@link SSLContext} that uses it.</p>
 *
 * <p>This code is BCFIPS-only:</p>
 * <ul>
 *   <li>JCA/JCE crypto uses the <b>BCFIPS</b> provider.</li>
 *   <li>TLS uses the <b>BCJSSE</b> provider.</li>
 * </ul>
 *
 * <p>SAN parsing:</p>
 * <ul>
 *   <li>All inputs are converted to GeneralNames using Guava {@link InetAddresses#isInetAddress(String)}.</li>
 *   <li>IP literals become {@code iPAddress} SANs; everything else becomes {@code dNSName} SANs.</li>
 *   <li>If IPv6 is provided as {@code"[::1]"} it is accepted and normalized to {@code"::1"}.</li>
 * </ul>
 */
public final class InMemorySelfSignedTls {

  /** Holder for the generated TLS artifacts. */
  public record GeneratedTls(SSLContext sslContext, X509Certificate certificate, KeyStore keyStore) {}

  private static final String PROVIDER_FIPS = "BCFIPS";
  private static final String PROVIDER_JSSE = "BCJSSE";

  /**
   * The single entry name under which the private key and its one-certificate chain are stored.
   */
  private static final String KEY_ALIAS = "self";

  // Internal-only, in-memory secrets (never displayed/logged).
  private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

  /**
   * Used by the localhost factory, which yields CN=localhost because that is the first non-IP
   * entry.
   */
  private static final List<String> DEFAULT_LOCALHOST_SANS =
      List.of("localhost", "127.0.0.1", "::1");

  private InMemorySelfSignedTls() {}

  /**
   * Creates a server {@link SSLContext} using a generated localhost-oriented self-signed certificate.
   */
  public static GeneratedTls createLocalhostServerContext() throws GeneralSecurityException {
    return createServerContext(DEFAULT_LOCALHOST_SANS);
  }

  /**
   * Creates a server {@link SSLContext} using a generated self-signed certificate containing the provided SAN entries.
   *
   * <p>SAN entries may be DNS names (including {@code localhost}) or IP literals. IPv6 literals may be provided
   * either bracketed (e.g. {@code [::1]}) or unbracketed (e.g. {@code ::1}).
   */
  public static GeneratedTls createServerContext(List<String> subjectAltNames)
      throws GeneralSecurityException {
    // Must run before any lookup that names BCFIPS or BCJSSE, or those lookups fail with
    // NoSuchProviderException.
    ensureProvidersInstalled();

    final List<String> normalizedSans = normalizeSubjectAltNames(subjectAltNames);
    final String commonName = chooseCommonName(normalizedSans);

    final GeneralName[] generalNames = toGeneralNames(normalizedSans);

    final KeyPair keyPair = generateRsaKeyPair(2048);
    final X509Certificate cert =
        buildSelfSignedServerCert(keyPair, new X500Name("CN=" + commonName), generalNames);

    // In-memory BCFKS keystore
    final KeyStore keyStore = KeyStore.getInstance("BCFKS", PROVIDER_FIPS);
    try {
      // Loading from a null stream creates an empty keystore; entries cannot be set until the
      // keystore has been loaded.
      keyStore.load(null, null);
    } catch (IOException e) {
      throw new GeneralSecurityException("Failed to initialize in-memory keystore", e);
    }

    // The chain holds just the self-signed certificate, and the same password protects the entry
    // here and unlocks it in the key manager below.
    keyStore.setKeyEntry(KEY_ALIAS, keyPair.getPrivate(), KEYSTORE_PASSWORD, new Certificate[] {cert});

    // Key managers
    final KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX", PROVIDER_JSSE);
    kmf.init(keyStore, KEYSTORE_PASSWORD);

    final SSLContext ctx = SSLContext.getInstance("TLS", PROVIDER_JSSE);
    // Null trust managers and a null random source make the provider use its defaults; only the
    // key managers are set, which is what a server needs to present its certificate.
    ctx.init(kmf.getKeyManagers(), null, null);

    // The keystore is returned as well so callers can reuse the entry, opening it with
    // keystorePassword().
    return new GeneratedTls(ctx, cert, keyStore);
  }

  /** Returns a defensive copy of the in-memory keystore password (never log this). */
  public static char[] keystorePassword() {
    // Cloned so that a caller who zeroes or edits the array cannot change the shared constant.
    return KEYSTORE_PASSWORD.clone();
  }

  private static List<String> normalizeSubjectAltNames(List<String> subjectAltNames) {
    Objects.requireNonNull(subjectAltNames, "subjectAltNames");

    // An insertion-ordered set drops repeats but keeps the caller's order, which decides the CN.
    // Because unbracketing runs first, "[::1]" and "::1" count as one entry.
    LinkedHashSet<String> uniq = new LinkedHashSet<>();
    for (String sanEntry : subjectAltNames) {
      if (sanEntry == null) {
        throw new IllegalArgumentException("SAN entry cannot be null");
      }
      String trimmed = sanEntry.trim();
      if (trimmed.isEmpty()) {
        throw new IllegalArgumentException("SAN entry cannot be blank");
      }
      String unbracketed = unbracketIpv6Literal(trimmed);
      // Catches brackets around nothing but spaces, e.g. "[ ]", which unbrackets to an empty
      // string.
      if (unbracketed.isEmpty()) {
        throw new IllegalArgumentException("SAN entry cannot be blank");
      }
      uniq.add(unbracketed);
    }

    // Reached only when the input list itself is empty, since every element either throws or is
    // added.
    if (uniq.isEmpty()) {
      throw new IllegalArgumentException("At least one SAN entry is required");
    }

    return List.copyOf(uniq);
  }

  private static String unbracketIpv6Literal(String value) {
    // The length check above 2 leaves "[]" unchanged. The inner text is trimmed, so "[ ::1 ]"
    // becomes "::1".
    if (value.startsWith("[") && value.endsWith("]") && value.length() > 2) {
      return value.substring(1, value.length() - 1).trim();
    }
    return value;
  }

  private static String chooseCommonName(List<String> sans) {
    for (String san : sans) {
      if (!InetAddresses.isInetAddress(san)) {
        return san;
      }
    }
    return sans.get(0);
  }

  private static GeneralName[] toGeneralNames(List<String> sans) {
    List<GeneralName> out = new ArrayList<>(sans.size());
    for (String san : sans) {
      // Uses the same IP test as chooseCommonName, so a CN chosen by that method's loop is always
      // listed here as a dNSName SAN.
      if (InetAddresses.isInetAddress(san)) {
        out.add(new GeneralName(GeneralName.iPAddress, san));
      } else {
        out.add(new GeneralName(GeneralName.dNSName, san));
      }
    }
    return out.toArray(new GeneralName[0]);
  }

  private static void ensureProvidersInstalled() {
    // Registers a provider only when it is absent, so repeated calls do not stack providers. Added
    // providers go to the end of the list, which has no effect here because every lookup names its
    // provider.
    if (Security.getProvider(PROVIDER_FIPS) == null) {
      Security.addProvider(new BouncyCastleFipsProvider());
    }
    if (Security.getProvider(PROVIDER_JSSE) == null) {
      Security.addProvider(new BouncyCastleJsseProvider());
    }
  }

  private static KeyPair generateRsaKeyPair(int bits) throws GeneralSecurityException {
    final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", PROVIDER_FIPS);
    final SecureRandom rng = approvedSecureRandom();
    kpg.initialize(bits, rng);
    return kpg.generateKeyPair();
  }

  private static X509Certificate buildSelfSignedServerCert(
      KeyPair keyPair,
      X500Name subjectAndIssuer,
      GeneralName[] subjectAltNames) throws GeneralSecurityException {
    Objects.requireNonNull(keyPair, "keyPair");
    Objects.requireNonNull(subjectAndIssuer, "subjectAndIssuer");
    Objects.requireNonNull(subjectAltNames, "subjectAltNames");

    final Instant now = Instant.now();
    // Backdated one minute so the validity check right after signing passes and small clock
    // differences between peers do not reject a just-made certificate; it expires 365 days later.
    final Date notBefore = Date.from(now.minusSeconds(60));
    final Date notAfter = Date.from(now.plus(365, ChronoUnit.DAYS));

    final SecureRandom rng = approvedSecureRandom();

    // A random non-negative value below 2^128, so serials from separate runs are unlikely to
    // collide.
    final BigInteger serial = new BigInteger(128, rng).abs();

    // Subject and issuer are the same name, and the certificate is signed below with the matching
    // private key, which makes it self-signed.
    final X509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(
        subjectAndIssuer,
        serial,
        notBefore,
        notAfter,
        subjectAndIssuer,
        keyPair.getPublic());

    try {
      // Non-critical SAN extension; clients match the host they connect to against these entries.
      certBuilder.addExtension(
          Extension.subjectAlternativeName,
          false,
          new GeneralNames(subjectAltNames));

      // Critical CA:false marks this as an end-entity certificate that cannot sign other
      // certificates.
      certBuilder.addExtension(
          Extension.basicConstraints,
          true,
          new BasicConstraints(false));

      // Critical key usage is limited to signing and key encipherment, which covers both
      // signature-based and RSA key-exchange TLS handshakes.
      certBuilder.addExtension(
          Extension.keyUsage,
          true,
          new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));

      // With serverAuth as the only extended usage, clients accept the certificate for a TLS
      // server but not as a client certificate.
      certBuilder.addExtension(
          Extension.extendedKeyUsage,
          false,
          new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
    } catch (CertIOException e) {
      throw new GeneralSecurityException("Failed to add certificate extensions", e);
    }

    final ContentSigner signer;
    try {
      signer = new JcaContentSignerBuilder("SHA256withRSA")
          .setProvider(PROVIDER_FIPS)
          .build(keyPair.getPrivate());
    } catch (OperatorCreationException e) {
      throw new GeneralSecurityException("Failed to create content signer", e);
    }

    final X509Certificate cert;
    try {
      cert = new JcaX509CertificateConverter()
          .setProvider(PROVIDER_FIPS)
          .getCertificate(certBuilder.build(signer));
    } catch (Exception e) {
      throw new GeneralSecurityException("Failed to convert certificate", e);
    }

    // Both checks run on the finished certificate: the date range must cover now, and the
    // signature must verify with the public key. Either one throws a GeneralSecurityException
    // subclass on failure.
    cert.checkValidity(Date.from(Instant.now()));
    cert.verify(keyPair.getPublic(), PROVIDER_FIPS);

    return cert;
  }

  private static SecureRandom approvedSecureRandom() throws GeneralSecurityException {
    // The DEFAULT generator from the FIPS provider is the randomness source for both key
    // generation and serial numbers.
    return SecureRandom.getInstance("DEFAULT", PROVIDER_FIPS);
  }
}
