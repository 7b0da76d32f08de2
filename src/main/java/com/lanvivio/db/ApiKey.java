package com.lanvivio.db;

import com.lanvivio.db.util.DbUtil;
import com.lanvivio.db.util.UuidUtil;
import com.google.protobuf.ByteString;

import lanvivio.v1.Apikey;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** Represents a row in the api_keys table. */
public record ApiKey(
    UUID apiKeyId,
    UUID userId,
    String keyPrefix,
    ByteString keyHash,
    String status,
    Map<String, String> labels,
    @Nullable Instant expiresAt,
    @Nullable Instant lastUsedAt,
    AuditInfo auditInfo) {

  /**
   * Computes the effective status of this API key, considering expiration.
   * If the key is ACTIVE but has an expiration date that has passed, returns INACTIVE.
   */
  public String effectiveStatus(Instant now) {
    // Only the exact value "ACTIVE" expires, and strictly: a key expiring exactly at now stays
    // ACTIVE. A null expiresAt never expires.
    if ("ACTIVE".equals(status) && expiresAt != null && expiresAt.isBefore(now)) {
      return "INACTIVE";
    }
    return status;
  }

  /**
   * Converts this ApiKey to the proto representation using the current timestamp
   * for effective status calculation.
   */
  public Apikey.ApiKey toProto() {
    // Status depends on the clock, so two calls can report different statuses for the same key.
    return toProto(Instant.now());
  }

  /**
   * Converts this ApiKey to the proto representation.
   * The effective status is computed based on the provided timestamp.
   *
   * @param now The timestamp to use for computing the effective status
   */
  public Apikey.ApiKey toProto(Instant now) {
    Apikey.ApiKey.Builder builder =
        Apikey.ApiKey.newBuilder()
            .setApiKeyId(UuidUtil.toProtoBytes(apiKeyId))
            .setUserId(UuidUtil.toProtoBytes(userId))
            .setKeyPrefix(keyPrefix)
            .setCreatedAt(DbUtil.toProtoTimestamp(auditInfo.createdAt()))
            .setUpdatedAt(DbUtil.toProtoTimestamp(auditInfo.updatedAt()))
            .setCreatedById(UuidUtil.toProtoBytes(auditInfo.createdById()))
            .setUpdatedById(UuidUtil.toProtoBytes(auditInfo.updatedById()));

    String effectiveStatus = this.effectiveStatus(now);
    // A null status leaves the proto status at its default.
    if (effectiveStatus != null) {
      // Matching here ignores case; any unknown value maps to STATUS_UNSPECIFIED instead of
      // failing.
      switch (effectiveStatus.toUpperCase(Locale.ROOT)) {
        case "ACTIVE" ->
            builder.setStatus(Apikey.ApiKeyStatus.ACTIVE);
        case "INACTIVE" ->
            builder.setStatus(Apikey.ApiKeyStatus.INACTIVE);
        default ->
            builder.setStatus(Apikey.ApiKeyStatus.STATUS_UNSPECIFIED);
      }
    }

    // Null labels add nothing, leaving the proto map empty.
    if (labels != null) {
      builder.putAllLabels(labels);
    }
    if (expiresAt != null) {
      builder.setExpiresAt(DbUtil.toProtoTimestamp(expiresAt));
    }
    if (lastUsedAt != null) {
      builder.setLastUsedAt(DbUtil.toProtoTimestamp(lastUsedAt));
    }

    return builder.build();
  }
}
