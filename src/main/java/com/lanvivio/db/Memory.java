/*
 * Holds a stored memory and its processing state, and builds the MemoryOuterClass.Memory protobuf
 * from it. The shorter constructor fills the length and SHA-256 digest from the content bytes
 * before delegating to the canonical one. The nested ProcessingStatus converts database strings by
 * way of the protobuf enum through EnumConverters. toProto sets the required fields, then adds
 * each optional field only when present, sending the raw content only on request.
 */
package com.lanvivio.db;

import com.lanvivio.db.util.DbUtil;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.util.EnumConverters;
import com.google.protobuf.ByteString;
import com.google.protobuf.Struct;

import lanvivio.v1.BackgroundJob;
import lanvivio.v1.MemoryOuterClass;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/// A memory stored in a space, with its content and processing state.
public record Memory(
        UUID memoryId,
        UUID spaceId,
        byte @Nullable [] originalContent,
        @Nullable Long originalContentLength,
        byte @Nullable [] originalContentSha256,
        @Nullable String originalContentRef,
        String contentType,
        @Nullable Struct metadata,
        @Nullable ChunkingConfig chunkingConfig,
        Memory.ProcessingStatus processingStatus,
        AuditInfo auditInfo
) {

    /// Derives the content length and SHA-256 digest from the given content.
    public Memory(
            UUID memoryId,
            UUID spaceId,
            byte @Nullable [] originalContent,
            @Nullable String originalContentRef,
            String contentType,
            @Nullable Struct metadata,
            @Nullable ChunkingConfig chunkingConfig,
            ProcessingStatus processingStatus,
            AuditInfo auditInfo
    ) {
        // Null content gives a null length and digest; a 5-byte array gives length 5L and a
        // 32-byte digest.
        this(memoryId, spaceId, originalContent,
                originalContent != null ? Long.valueOf(originalContent.length) : null,
                originalContent != null ? computeSha256(originalContent) : null,
                originalContentRef, contentType, metadata, chunkingConfig,
                processingStatus, auditInfo);
    }

    public enum ProcessingStatus {
        UNSPECIFIED,
        PENDING,
        PROCESSING,
        COMPLETED,
        FAILED;

        /**
         * A null column maps to UNSPECIFIED; any other string is first turned into the protobuf
         * status and then into this enum.
         */
        public static ProcessingStatus fromDbValue(@Nullable String dbValue) {
            if (dbValue == null) {
                return UNSPECIFIED;
            }
            var protoStatus = EnumConverters.processingStatusFromDbString(dbValue);
            return fromProto(protoStatus);
        }

        /**
         * The reverse path also runs through the protobuf enum, so the database string and the
         * protobuf value stay tied to one EnumConverters mapping.
         */
        public String toDbValue() {
            var protoStatus = EnumConverters.toProtoProcessingStatus(this);
            return EnumConverters.processingStatusToDbString(protoStatus);

        }

        public static ProcessingStatus fromProto(MemoryOuterClass.ProcessingStatus status) {
            return EnumConverters.fromProtoProcessingStatus(status);
        }

        public MemoryOuterClass.ProcessingStatus toProto() {
            return EnumConverters.toProtoProcessingStatus(this);
        }
    }

    public MemoryOuterClass.Memory toProto(boolean includeContent) {
        // Passing null means no processing history is attached.
        return toProto(includeContent, null);
    }

    public MemoryOuterClass.Memory toProto(
            boolean includeContent,
            BackgroundJob.@Nullable ProcessingHistory processingHistory
    ) {
        var builder = MemoryOuterClass.Memory.newBuilder()
                .setMemoryId(UuidUtil.toProtoBytes(memoryId))
                .setSpaceId(UuidUtil.toProtoBytes(spaceId))
                .setContentType(contentType)
                .setProcessingStatus(processingStatus.toProto())
                .setCreatedAt(DbUtil.toProtoTimestamp(auditInfo.createdAt()))
                .setUpdatedAt(DbUtil.toProtoTimestamp(auditInfo.updatedAt()))
                .setCreatedById(UuidUtil.toProtoBytes(auditInfo.createdById()))
                .setUpdatedById(UuidUtil.toProtoBytes(auditInfo.updatedById()));
        // Content bytes are sent only when asked for, but the length and digest below still go
        // out, so callers can see size and hash without the payload.
        if ((originalContent != null) && includeContent) {
            // ByteString.copyFrom copies the array, so later changes to the record's bytes do not
            // reach the message.
            builder.setOriginalContent(ByteString.copyFrom(originalContent));
        }
        if (originalContentLength != null) {
            builder.setOriginalContentLength(originalContentLength);
        }
        if (originalContentSha256 != null) {
            builder.setOriginalContentSha256(ByteString.copyFrom(originalContentSha256));
        }
        // An empty reference string is treated like a missing one and leaves the field unset.
        if (originalContentRef != null && !originalContentRef.isEmpty()) {
            builder.setOriginalContentRef(originalContentRef);
        }
        if (metadata != null) {
            builder.setMetadata(metadata);
        }
        if (chunkingConfig != null) {
            builder.setChunkingConfig(chunkingConfig.toProto());
        }
        if (processingHistory != null) {
            builder.setProcessingHistory(processingHistory);
        }
        return builder.build();
    }

    public MemoryOuterClass.Memory toProto() {
        // This overload never includes content bytes or history.
        return toProto(false, null);
    }

    private static byte[] computeSha256(byte[] data) {
        try {
            // The digest is requested from the BCFIPS provider by name, so that provider must be
            // registered; if it or the algorithm is missing, the checked exception becomes an
            // IllegalStateException.
            MessageDigest digest = MessageDigest.getInstance("SHA-256", "BCFIPS");
            return digest.digest(data);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new IllegalStateException("SHA-256 digest algorithm not available", e);
        }
    }
}
