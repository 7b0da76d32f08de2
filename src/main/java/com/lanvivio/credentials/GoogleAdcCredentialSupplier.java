/*
 * Turns loaded Google credentials into scoped credentials, adding a quota project when one is
 * given, and hands them out either as an HTTP request initializer or as a refreshed access token
 * string. The static factory is the only way to build an instance. Token reads lock on the shared
 * credentials object, so concurrent callers run one refresh-and-read at a time. Failures come back
 * as a StatusOr instead of being thrown.
 */
package com.lanvivio.credentials;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/** Supplier for obtaining credentials from Google ADC. */
public final class GoogleAdcCredentialSupplier {

  /** Default OAuth scope for Google Cloud APIs. */
  public static final String DEFAULT_SCOPE = "https://www.googleapis.com/auth/cloud-platform";

  private final GoogleCredentials scopedCredentials;
  private final List<String> scopes;
  private final @Nullable String quotaProjectId;

  private GoogleAdcCredentialSupplier(
      GoogleCredentials scopedCredentials, List<String> scopes, @Nullable String quotaProjectId) {
    this.scopedCredentials = Objects.requireNonNull(scopedCredentials, "scopedCredentials");
    // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list don't show
    // up in toString, and a null element throws.
    this.scopes = List.copyOf(scopes);
    // An empty quota project is stored as null, so toString reports "" and null the same way.
    this.quotaProjectId = Strings.emptyToNull(quotaProjectId);
  }

  /**
   * Creates a supplier from pre-loaded ADC credentials with explicit scopes and optional quota project.
   */
  public static GoogleAdcCredentialSupplier from(
      GoogleCredentials base, List<String> scopes, @Nullable String quotaProjectId) {
    Objects.requireNonNull(base, "base");
    Objects.requireNonNull(scopes, "scopes");

    GoogleCredentials scoped = base.createScoped(scopes);
    // Both null and "" leave the credentials without a quota project.
    if (!Strings.isNullOrEmpty(quotaProjectId)) {
      scoped = scoped.createWithQuotaProject(quotaProjectId);
    }

    Logger.info(
        "Initialized Google ADC credentials (scopes={}, quotaProject={})",
        scopes,
        quotaProjectId == null ? "<default>" : quotaProjectId);
    return new GoogleAdcCredentialSupplier(scoped, scopes, quotaProjectId);
  }

  /** Returns an HTTP request initializer backed by the scoped credentials. */
  public HttpCredentialsAdapter asHttpRequestInitializer() {
    return new HttpCredentialsAdapter(scopedCredentials);
  }

  /** Refreshes credentials if required and returns the current access token value. */
  public StatusOr<String> accessTokenValue() {
    // The refresh and the token read that follows must happen as one step, or another caller could
    // refresh in between.
    synchronized (scopedCredentials) {
      try {
        scopedCredentials.refreshIfExpired();
      } catch (IOException e) {
        return StatusOr.ofException(e);
      }

      AccessToken token = scopedCredentials.getAccessToken();
      // A null token after refreshIfExpired makes the code force a direct refresh instead of
      // returning nothing.
      if (token == null) {
        Logger.warn("ADC credentials returned null access token after refreshIfExpired, forcing refresh");
        try {
          token = scopedCredentials.refreshAccessToken();
        } catch (IOException e) {
          return StatusOr.ofException(e);
        }
      }

      // refreshAccessToken can also yield null, and that case becomes an internal status, not an
      // exception.
      if (token == null) {
        return StatusOr.ofStatus(Status.internal("ADC credentials produced a null access token"));
      }

      Logger.debug("Issued Google ADC access token expiring at {}", humanExpiry(token.getExpirationTime()));
      return StatusOr.ofValue(token.getTokenValue());
    }
  }

  /**
   * Prints the expiry as an ISO-8601 UTC instant via Instant.toString, or "<unknown>" when the
   * token has no expiry.
   */
  private static String humanExpiry(@Nullable Date instant) {
    if (instant == null) {
      return "<unknown>";
    }
    return instant.toInstant().toString();
  }

  @Override
  public String toString() {
    // Only scopes and quota project are printed, so the credentials object never reaches the
    // string.
    return MoreObjects.toStringHelper(this)
        .add("scopes", scopes)
        .add("quotaProjectId", quotaProjectId)
        .toString();
  }
}
