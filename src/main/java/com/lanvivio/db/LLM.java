/*
 * Holds one LLM configuration row as a record and turns it into the Llm.LLM protobuf message.
 * toProto first sets the fields that are always present, converting UUIDs with UuidUtil, audit
 * timestamps with DbUtil and the provider enum with EnumConverters. It then sets each nullable
 * field only when it has a value.
 */
package com.lanvivio.db;

import com.lanvivio.db.util.DbUtil;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.util.EnumConverters;
import com.google.protobuf.Struct;

import lanvivio.v1.Credentials;
import lanvivio.v1.Llm;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/// Represents an LLM (Large Language Model) configuration stored in the database.
/// This record is used for database operations and converted to/from protobuf when needed for gRPC communication.
public record LLM(
        UUID llmId,
        String displayName,
        @Nullable String description,
        LLMProviderType providerType,
        String endpointUrl,
        String apiPath,
        String modelIdentifier,
        @Nullable List<EmbedderModality> supportedModalities,
        Credentials.@Nullable EndpointAuthentication credentials,
        Llm.@Nullable LLMCapabilities capabilities,
        Llm.@Nullable LLMSamplingParams defaultSamplingParams,
        @Nullable Integer maxContextLength,
        @Nullable Struct clientConfig,
        @Nullable Map<String, String> labels,
        @Nullable String version,
        @Nullable String monitoringEndpoint,
        UUID ownerId,
        AuditInfo auditInfo
) {

    /// Converts the database LLM record to a LanviVio protobuf LLM message.
    public Llm.LLM toProto() {
        // These setters run unconditionally, so a null displayName, endpointUrl, apiPath or
        // modelIdentifier makes the protobuf setter throw NullPointerException, and a null
        // auditInfo fails when its accessors are called.
        var builder = Llm.LLM.newBuilder()
                .setLlmId(UuidUtil.toProtoBytes(llmId))
                .setDisplayName(displayName)
                .setProviderType(EnumConverters.toLLMProtoProviderType(providerType))
                .setEndpointUrl(endpointUrl)
                .setApiPath(apiPath)
                .setModelIdentifier(modelIdentifier)
                .setOwnerId(UuidUtil.toProtoBytes(ownerId))
                .setCreatedAt(DbUtil.toProtoTimestamp(auditInfo.createdAt()))
                .setUpdatedAt(DbUtil.toProtoTimestamp(auditInfo.updatedAt()))
                .setCreatedById(UuidUtil.toProtoBytes(auditInfo.createdById()))
                .setUpdatedById(UuidUtil.toProtoBytes(auditInfo.updatedById()));

        // Skipping null matters because protobuf builder setters reject null; an absent
        // description leaves the field unset, which readers see as the empty default string.
        if (description != null) {
            builder.setDescription(description);
        }

        // A null or empty list adds nothing; otherwise each modality is converted and appended in
        // list order.
        if (supportedModalities != null && !supportedModalities.isEmpty()) {
            supportedModalities.forEach(modality ->
                    builder.addSupportedModalities(EnumConverters.toProtoModality(modality))
            );
        }

        if (credentials != null) {
            builder.setCredentials(credentials);
        }

        if (capabilities != null) {
            builder.setCapabilities(capabilities);
        }

        if (defaultSamplingParams != null) {
            builder.setDefaultSamplingParams(defaultSamplingParams);
        }

        // The Integer is unboxed by the setter, which is why the null check must come first.
        if (maxContextLength != null) {
            builder.setMaxContextLength(maxContextLength);
        }

        if (clientConfig != null) {
            builder.setClientConfig(clientConfig);
        }

        // Labels are merged entry by entry into the message map; a null map leaves it empty.
        if (labels != null) {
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
