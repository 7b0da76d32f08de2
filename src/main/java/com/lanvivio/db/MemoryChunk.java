/*
 * Holds one row of lanvivio.memory_chunk as an immutable record and converts it into the
 * MemoryOuterClass.MemoryChunk message.
 */
package com.lanvivio.db;

import com.lanvivio.db.util.DbUtil;
import com.lanvivio.db.util.UuidUtil;

import lanvivio.v1.MemoryOuterClass;

import java.util.UUID;

/// A piece of a memory's extracted text, the unit that gets embedded.
public record MemoryChunk(
        UUID chunkId,
        UUID memoryId,
        int chunkSequenceNumber,
        String chunkText,
        Memory.ProcessingStatus vectorStatus,
        int startOffset,
        int endOffset,
        AuditInfo auditInfo
) {

    /**
     * Every field is set unconditionally, with UUIDs passed through UuidUtil.toProtoBytes and
     * timestamps through DbUtil.toProtoTimestamp. chunkText, vectorStatus and auditInfo must
     * therefore not be null, or building the message fails.
     */
    public MemoryOuterClass.MemoryChunk toProto() {
        return MemoryOuterClass.MemoryChunk.newBuilder()
                .setChunkId(UuidUtil.toProtoBytes(chunkId))
                .setMemoryId(UuidUtil.toProtoBytes(memoryId))
                .setChunkSequenceNumber(chunkSequenceNumber)
                .setChunkText(chunkText)
                .setVectorStatus(vectorStatus.toProto())
                .setStartOffset(startOffset)
                .setEndOffset(endOffset)
                .setCreatedAt(DbUtil.toProtoTimestamp(auditInfo.createdAt()))
                .setUpdatedAt(DbUtil.toProtoTimestamp(auditInfo.updatedAt()))
                .setCreatedById(UuidUtil.toProtoBytes(auditInfo.createdById()))
                .setUpdatedById(UuidUtil.toProtoBytes(auditInfo.updatedById()))
                .build();
    }
}
