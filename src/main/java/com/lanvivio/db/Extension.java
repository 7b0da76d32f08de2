/*
 * Holds one extension row, including its uploaded plugin bytes, status, owner and audit data, and
 * maps it to the ExtensionOuterClass.Extension message. Enums are sent as their name strings.
 */
package com.lanvivio.db;

import com.lanvivio.db.util.DbUtil;
import com.lanvivio.db.util.UuidUtil;

import lanvivio.v1.ExtensionOuterClass;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** Represents an extension record in the database. */
public record Extension(
    UUID extensionId,
    String displayName,
    @Nullable String description,
    ExtensionType extensionType,
    String filename,
    String mediaType,
    long fileSize,
    String fileHash,
    byte[] pluginContent,
    ExtensionStatus status,
    UUID ownerId,
    AuditInfo auditInfo) {

  /** Converts this domain object to the proto message. */
  public ExtensionOuterClass.Extension toProto() {
    // pluginContent is not put into the proto, so the message carries the file's metadata and hash
    // but not its bytes.
    var builder =
        ExtensionOuterClass.Extension.newBuilder()
            .setExtensionId(UuidUtil.toProtoBytes(extensionId))
            .setDisplayName(displayName)
            .setExtensionType(extensionType.toDatabaseValue())
            .setFilename(filename)
            .setMediaType(mediaType)
            .setFileSize(fileSize)
            .setFileHash(fileHash)
            .setStatus(status.toDatabaseValue())
            .setOwnerId(UuidUtil.toProtoBytes(ownerId))
            .setCreatedAt(DbUtil.toProtoTimestamp(auditInfo.createdAt()))
            .setUpdatedAt(DbUtil.toProtoTimestamp(auditInfo.updatedAt()))
            .setCreatedById(UuidUtil.toProtoBytes(auditInfo.createdById()))
            .setUpdatedById(UuidUtil.toProtoBytes(auditInfo.updatedById()));

    // Protobuf setters throw on null, so a missing description leaves the field unset and it reads
    // back as the default.
    if (description != null) {
      builder.setDescription(description);
    }

    return builder.build();
  }
}
