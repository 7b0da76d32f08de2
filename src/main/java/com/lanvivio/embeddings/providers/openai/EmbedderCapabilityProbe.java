/*
 * Ties one capability context id to the shared DynamicallyDetectedCapabilities, so a transport can
 * read and record dimensions support without holding the id.
 */
package com.lanvivio.embeddings.providers.openai;

import java.util.UUID;

public final class EmbedderCapabilityProbe {
  private final UUID capabilityContextId;
  private final DynamicallyDetectedCapabilities capabilities;

  public EmbedderCapabilityProbe(
      UUID capabilityContextId, DynamicallyDetectedCapabilities capabilities) {
    this.capabilityContextId = capabilityContextId;
    this.capabilities = capabilities;
  }

  public boolean shouldSendDimensions() {
    // A null id always reads as supported and is never recorded.
    return capabilities.supportsDimensionsParameter(capabilityContextId);
  }

  public void markDimensionsUnsupported() {
    capabilities.markDimensionsUnsupported(capabilityContextId);
  }

  public UUID contextId() {
    return capabilityContextId;
  }
}
