/*
 * Links a space to an embedder with a default retrieval weight and audit data, and converts the
 * link into the SpaceOuterClass.SpaceEmbedder protobuf.
 */
package com.lanvivio.db;

import com.lanvivio.db.util.DbUtil;
import com.lanvivio.db.util.UuidUtil;

import lanvivio.v1.SpaceOuterClass;

import java.util.UUID;

public record SpaceEmbedder(
        UUID spaceId,
        UUID embedderId,
        double defaultRetrievalWeight,
        AuditInfo auditInfo
) {

    /**
     * Every field is set unconditionally: UUIDs pass through UuidUtil, audit timestamps through
     * DbUtil, and the weight is copied as given.
     */
    public SpaceOuterClass.SpaceEmbedder toProto() {
        return SpaceOuterClass.SpaceEmbedder.newBuilder()
                .setSpaceId(UuidUtil.toProtoBytes(spaceId))
                .setEmbedderId(UuidUtil.toProtoBytes(embedderId))
                .setDefaultRetrievalWeight(defaultRetrievalWeight)
                .setCreatedAt(DbUtil.toProtoTimestamp(auditInfo.createdAt()))
                .setUpdatedAt(DbUtil.toProtoTimestamp(auditInfo.updatedAt()))
                .setCreatedById(UuidUtil.toProtoBytes(auditInfo.createdById()))
                .setUpdatedById(UuidUtil.toProtoBytes(auditInfo.updatedById()))
                .build();
    }
}
