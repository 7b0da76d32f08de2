/*
 * An immutable record of one embedding-model endpoint as stored in lanvivio.embedder. toProto
 * converts it to the API message.
 */
package com.lanvivio.db;

import com.lanvivio.db.util.DbUtil;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.util.EnumConverters;

import lanvivio.v1.Credentials;
import lanvivio.v1.EmbedderOuterClass;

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

    /**
     * Required fields are set unconditionally. Nullable ones are set only when present, because
     * protobuf builder setters reject null and an unset field reads back as its default. The
     * distribution type is mapped by name, so a constant named FOO must have a
     * DISTRIBUTION_TYPE_FOO counterpart or valueOf throws IllegalArgumentException.
     */
    public EmbedderOuterClass.Embedder toProto() {
        var builder = EmbedderOuterClass.Embedder.newBuilder()
                .setEmbedderId(UuidUtil.toProtoBytes(embedderId))
                .setDisplayName(displayName)
                .setProviderType(EnumConverters.toProtoProviderType(providerType))
                .setEndpointUrl(endpointUrl)
                .setApiPath(apiPath)
                .setModelIdentifier(modelIdentifier)
                .setDimensionality(dimensionality)
                .setDistributionType(EmbedderOuterClass.DistributionType.valueOf(
                        "DISTRIBUTION_TYPE_" + distributionType.name()))
                .setOwnerId(UuidUtil.toProtoBytes(ownerId))
                .setCreatedAt(DbUtil.toProtoTimestamp(auditInfo.createdAt()))
                .setUpdatedAt(DbUtil.toProtoTimestamp(auditInfo.updatedAt()))
                .setCreatedById(UuidUtil.toProtoBytes(auditInfo.createdById()))
                .setUpdatedById(UuidUtil.toProtoBytes(auditInfo.updatedById()));
        if (description != null) {
            builder.setDescription(description);
        }
        if (maxSequenceLength != null) {
            builder.setMaxSequenceLength(maxSequenceLength);
        }
        // Modalities are appended in list order; an empty list adds none.
        supportedModalities.forEach(modality -> builder.addSupportedModalities(EnumConverters.toProtoModality(modality)));
        if (credentials != null) {
            builder.setCredentials(credentials);
        }
        if (labels != null) {
            // putAllLabels merges the entries into the message's label map.
            builder.putAllLabels(labels);
        }
        if (version != null) {
            builder.setVersion(version);
        }
        if (monitoringEndpoint != null) {
            builder.setMonitoringEndpoint(monitoringEndpoint);
        }
        return builder.build();
    }
}
