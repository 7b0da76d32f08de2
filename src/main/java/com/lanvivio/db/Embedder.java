package com.lanvivio.db;

import lanvivio.v1.Credentials;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/// An embedder (embedding model endpoint) configuration stored in the database.
public record Embedder(
        UUID embedderId,
        String displayName,
        @Nullable String description,
        ProviderType providerType,
        String endpointUrl,
        String apiPath,
        String modelIdentifier,
        int dimensionality,
        EmbedderDistributionType distributionType,
        @Nullable Integer maxSequenceLength,
        List<EmbedderModality> supportedModalities,
        Credentials.@Nullable EndpointAuthentication credentials,
        @Nullable Map<String, String> labels,
        @Nullable String version,
        @Nullable String monitoringEndpoint,
        UUID ownerId,
        AuditInfo auditInfo
) {
}
