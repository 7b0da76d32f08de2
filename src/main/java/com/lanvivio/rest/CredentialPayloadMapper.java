/*
 * Converts endpoint credential payloads between the REST DTO and the protobuf message, in both
 * directions. toProto validates the incoming DTO and hands the kind-specific part to buildApiKey
 * or buildGcpAdc. Each check reports its failure as an invalid-argument StatusOr rather than
 * throwing. fromProto reverses the mapping and turns empty protobuf strings, maps and lists back
 * into nulls. The two enums are matched by constant name, so their names must stay aligned.
 */
package com.lanvivio.rest;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.rest.dto.EndpointAuthenticationDto;
import com.google.common.base.Strings;

import lanvivio.v1.Credentials;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public final class CredentialPayloadMapper {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private CredentialPayloadMapper() {}

    /**
     * The first failing check wins, and no partial builder escapes on failure.
     */
    public static StatusOr<Credentials.EndpointAuthentication> toProto(EndpointAuthenticationDto dto) {
        if (dto == null) {
            return StatusOr.ofStatus(Status.invalidArgument("Credentials payload is required"));
        }
        if (dto.kind() == null) {
            return StatusOr.ofStatus(Status.invalidArgument("Credentials kind is required"));
        }

        // Enum valueOf throws IllegalArgumentException if the DTO constant has no protobuf
        // constant of the same name.
        Credentials.EndpointAuthentication.Builder builder =
                Credentials.EndpointAuthentication.newBuilder()
                        .setKind(Credentials.CredentialKind.valueOf(dto.kind().name()));

        // Arrow cases do not fall through. Each validating branch either sets exactly one
        // sub-message or returns its error status unchanged.
        switch (dto.kind()) {
            case CREDENTIAL_KIND_API_KEY -> {
                StatusOr<Credentials.ApiKeyAuth> apiKeyOr = buildApiKey(dto.apiKey());
                if (apiKeyOr.isNotOk()) {
                    return StatusOr.ofStatus(apiKeyOr.getStatus());
                }
                builder.setApiKey(apiKeyOr.getValue());
            }
            case CREDENTIAL_KIND_GCP_ADC -> {
                StatusOr<Credentials.GcpAdcAuth> gcpOr = buildGcpAdc(dto.gcpAdc());
                if (gcpOr.isNotOk()) {
                    return StatusOr.ofStatus(gcpOr.getStatus());
                }
                builder.setGcpAdc(gcpOr.getValue());
            }
            case CREDENTIAL_KIND_UNSPECIFIED -> {
                return StatusOr.ofStatus(
                        Status.invalidArgument("Credential kind must not be CREDENTIAL_KIND_UNSPECIFIED"));
            }
            // Any other kind keeps only its kind and labels, with no sub-message attached.
            default -> {}
        }

        // Labels are optional. A null map leaves the protobuf labels empty.
        Optional.ofNullable(dto.labels()).ifPresent(labels -> builder.putAllLabels(labels));

        return StatusOr.ofValue(builder.build());
    }

    /**
     * A null proto or an unspecified kind yields null, not an error.
     */
    public static @Nullable EndpointAuthenticationDto fromProto(Credentials.@Nullable EndpointAuthentication proto) {
        if (proto == null || proto.getKind() == Credentials.CredentialKind.CREDENTIAL_KIND_UNSPECIFIED) {
            return null;
        }
        EndpointAuthenticationDto.CredentialKind kind =
                EndpointAuthenticationDto.CredentialKind.valueOf(proto.getKind().name());

        EndpointAuthenticationDto.ApiKeyAuthDto apiKeyDto = null;
        if (proto.hasApiKey()) {
            Credentials.ApiKeyAuth apiKey = proto.getApiKey();
            EndpointAuthenticationDto.SecretReferenceDto secretRefDto = null;
            if (apiKey.hasSecretRef()) {
                Credentials.SecretReference secretRef = apiKey.getSecretRef();
                secretRefDto = new EndpointAuthenticationDto.SecretReferenceDto(
                        secretRef.getUri(),
                        secretRef.getHintsMap().isEmpty() ? null : secretRef.getHintsMap());
            }
            apiKeyDto = new EndpointAuthenticationDto.ApiKeyAuthDto(
                    apiKey.hasInlineSecret() ? apiKey.getInlineSecret() : null,
                    secretRefDto,
                    Strings.emptyToNull(apiKey.getHeaderName()),
                    Strings.emptyToNull(apiKey.getPrefix()));
        }

        EndpointAuthenticationDto.GcpAdcAuthDto gcpAdcDto = null;
        if (proto.hasGcpAdc()) {
            Credentials.GcpAdcAuth gcp = proto.getGcpAdc();
            gcpAdcDto = new EndpointAuthenticationDto.GcpAdcAuthDto(
                    gcp.getScopesList().isEmpty() ? null : gcp.getScopesList(),
                    Strings.emptyToNull(gcp.getQuotaProjectId()));
        }

        java.util.Map<String, String> labels =
                proto.getLabelsMap().isEmpty() ? null : proto.getLabelsMap();

        return new EndpointAuthenticationDto(kind, apiKeyDto, gcpAdcDto, labels);
    }

    private static StatusOr<Credentials.ApiKeyAuth> buildApiKey(
            EndpointAuthenticationDto.@Nullable ApiKeyAuthDto apiKey) {
        if (apiKey == null) {
            return StatusOr.ofStatus(
                    Status.invalidArgument("apiKey configuration is required for CREDENTIAL_KIND_API_KEY"));
        }
        // Empty strings count as absent. For example, an inlineSecret of "" with a secretRef uri
        // of "x" is treated as a secret-reference-only payload.
        boolean hasInlineSecret = !Strings.isNullOrEmpty(apiKey.inlineSecret());
        boolean hasSecretRef = apiKey.secretRef() != null && !Strings.isNullOrEmpty(apiKey.secretRef().uri());
        if (!hasInlineSecret && !hasSecretRef) {
            return StatusOr.ofStatus(
                    Status.invalidArgument("API key credentials require inlineSecret or secretRef"));
        }
        // Exactly one source is allowed. Supplying both is rejected, just like supplying neither.
        if (hasInlineSecret && hasSecretRef) {
            return StatusOr.ofStatus(
                    Status.invalidArgument("Provide only one of inlineSecret or secretRef for API key credentials"));
        }

        Credentials.ApiKeyAuth.Builder builder = Credentials.ApiKeyAuth.newBuilder();
        if (hasInlineSecret) {
            builder.setInlineSecret(apiKey.inlineSecret());
        } else {
            EndpointAuthenticationDto.SecretReferenceDto secretRefDto =
                    Objects.requireNonNull(apiKey.secretRef(), "secretRef");
            builder.setSecretRef(
                    Credentials.SecretReference.newBuilder()
                            .setUri(secretRefDto.uri())
                            .putAllHints(Optional.ofNullable(secretRefDto.hints()).orElse(java.util.Map.of()))
                            .build());
        }

        // Header name and prefix are copied only when non-empty. Otherwise the protobuf defaults
        // remain.
        if (!Strings.isNullOrEmpty(apiKey.headerName())) {
            builder.setHeaderName(apiKey.headerName());
        }
        if (!Strings.isNullOrEmpty(apiKey.prefix())) {
            builder.setPrefix(apiKey.prefix());
        }

        return StatusOr.ofValue(builder.build());
    }

    private static StatusOr<Credentials.GcpAdcAuth> buildGcpAdc(
            EndpointAuthenticationDto.@Nullable GcpAdcAuthDto dto) {
        if (dto == null) {
            return StatusOr.ofStatus(
                    Status.invalidArgument("gcpAdc configuration is required for CREDENTIAL_KIND_GCP_ADC"));
        }
        Credentials.GcpAdcAuth.Builder builder = Credentials.GcpAdcAuth.newBuilder();

        List<String> normalizedScopes = new ArrayList<>();
        if (dto.scopes() != null) {
            for (String scope : dto.scopes()) {
                // A null or blank entry rejects the whole payload. For example, ["a", " "] fails,
                // while [" a ", "b"] becomes ["a", "b"].
                String trimmed = scope == null ? "" : scope.trim();
                if (trimmed.isEmpty()) {
                    return StatusOr.ofStatus(
                            Status.invalidArgument("GCP ADC scopes must not be empty"));
                }
                normalizedScopes.add(trimmed);
            }
        }
        // A null or empty scope list falls back to a single default cloud-platform scope.
        if (normalizedScopes.isEmpty()) {
            normalizedScopes.add("https://www.googleapis.com/auth/cloud-platform");
        }
        builder.addAllScopes(normalizedScopes);

        if (!Strings.isNullOrEmpty(dto.quotaProjectId())) {
            // The emptiness check runs before trimming. As a result, a whitespace-only id passes
            // the check and is stored as an empty string.
            builder.setQuotaProjectId(dto.quotaProjectId().trim());
        }
        return StatusOr.ofValue(builder.build());
    }
}
