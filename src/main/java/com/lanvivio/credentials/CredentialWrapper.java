/*
 * Record wrapping optional endpoint authentication; it reports which credential kind it holds and
 * returns false or null when no authentication is present. The kind checks read the proto kind
 * field, while the two getters delegate to EndpointAuthentications, which checks which message
 * field is set.
 */
package com.lanvivio.credentials;

import lanvivio.v1.Credentials;

import org.jspecify.annotations.Nullable;

public record CredentialWrapper(
    Credentials.@Nullable EndpointAuthentication endpointAuth) {
  public boolean isApiKey() {
    if (endpointAuth() == null) {
      return false;
    }
    return endpointAuth().getKind() == Credentials.CredentialKind.CREDENTIAL_KIND_API_KEY;
  }

  public boolean isGcpAdc() {
    if (endpointAuth() == null) {
      return false;
    }
    return endpointAuth().getKind() == Credentials.CredentialKind.CREDENTIAL_KIND_GCP_ADC;
  }

  public @Nullable String getInlineApiKey() {
    if (endpointAuth == null) {
      return null;
    }
    return EndpointAuthentications.inlineApiKey(endpointAuth);
  }

  public Credentials.@Nullable GcpAdcAuth getGcpAdc() {
    if (endpointAuth == null) {
      return null;
    }
    return EndpointAuthentications.gcpAdc(endpointAuth);
  }
}
