/*
 * Supplies OpenAI clients that authenticate with Google Application Default Credentials access
 * tokens. create fetches a first token, builds the client with it and records that token. get
 * fetches a token again on each call. It returns the cached client when fetching fails or the
 * token is unchanged, and otherwise returns a client rebuilt with the new bearer token.
 */
package com.lanvivio.llms;

import com.lanvivio.common.status.StatusOr;
import com.lanvivio.credentials.GoogleAdcCredentialSupplier;
import com.openai.client.OpenAIClient;
import com.openai.client.okhttp.OpenAIOkHttpClient;
import com.openai.credential.BearerTokenCredential;

import java.util.Objects;
import java.util.function.Supplier;

import org.tinylog.Logger;

class DynamicClientRebuilder implements Supplier<OpenAIClient> {

  private final GoogleAdcCredentialSupplier credentialSupplier;
  private final String originalCredentials;
  private final OpenAIClient client;

  public DynamicClientRebuilder(
    OpenAIClient client, String clientCredentials,
    GoogleAdcCredentialSupplier credentialSupplier)
  {
    this.client = client;
    this.originalCredentials = clientCredentials;
    this.credentialSupplier = credentialSupplier;
  }

  /**
   * Fails with the supplier's status, without building a client, when the first token can't be
   * fetched. The builder gets the token before build, so the cached client starts out
   * authenticated.
   */
  public static StatusOr<DynamicClientRebuilder> create(
          OpenAIOkHttpClient.Builder builder,
          GoogleAdcCredentialSupplier credentialSupplier) {

    StatusOr<String> credentialsOr = credentialSupplier.accessTokenValue();
    if (credentialsOr.isNotOk()) {
      Logger.error("Failed to seed ADC-backed OpenAI client: {}", credentialsOr.getStatus().getMessage());
      return StatusOr.ofStatus(credentialsOr.getStatus());
    }

    builder.credential(BearerTokenCredential.create(credentialsOr.getValue()));
    // Only the token's hashCode is logged, which keeps the token text out of the logs.
    Logger.debug("Initialized OpenAI client with ADC credentials (token hash={})", credentialsOr.getValue().hashCode());
    return StatusOr.ofValue(
            new DynamicClientRebuilder(builder.build(), credentialsOr.getValue(), credentialSupplier));
  }

  @Override
  public OpenAIClient get() {
    StatusOr<String> newTokenValueOr = this.credentialSupplier.accessTokenValue();
    if (newTokenValueOr.isNotOk()) {
      Logger.warn("Failed to refresh ADC credential, reusing previous client: {}", newTokenValueOr.getStatus().getMessage());
      return this.client;
    }

    String newClientCredentials = newTokenValueOr.getValue();
    if (Objects.equals(this.originalCredentials, newClientCredentials)) {
      Logger.debug("ADC credentials unchanged; reusing cached OpenAI client");
      return this.client;
    }

    Logger.info("ADC credentials rotated; rebuilding OpenAI client credential handle");
    // Neither the cached client nor the stored token is updated, so after a rotation every call
    // builds again from the seed client.
    return this.client.withOptions(opts ->
            opts.credential(BearerTokenCredential.create(newClientCredentials)));
  }
}
