/*
 * Holds a space with its embedders and default chunking settings and builds the
 * SpaceOuterClass.Space protobuf, delegating each embedder and the chunking config to their own
 * toProto methods.
 */
package com.lanvivio.db;

import com.lanvivio.db.util.DbUtil;
import com.lanvivio.db.util.UuidUtil;
import com.google.common.collect.ImmutableList;

import lanvivio.v1.SpaceOuterClass;

import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public record Space(
        UUID spaceId,
        UUID ownerId,
        String name,
        @Nullable Map<String, String> labels,
        ImmutableList<SpaceEmbedder> spaceEmbedders,
        boolean publicRead,
        @Nullable ChunkingConfig defaultChunkingConfig,
        AuditInfo auditInfo
) {

    public SpaceOuterClass.Space toProto() {
        var builder = SpaceOuterClass.Space.newBuilder()
                .setSpaceId(UuidUtil.toProtoBytes(spaceId))
                .setOwnerId(UuidUtil.toProtoBytes(ownerId))
                .setName(name)
                .setPublicRead(publicRead)
                .setCreatedAt(DbUtil.toProtoTimestamp(auditInfo.createdAt()))
                .setUpdatedAt(DbUtil.toProtoTimestamp(auditInfo.updatedAt()))
                .setCreatedById(UuidUtil.toProtoBytes(auditInfo.createdById()))
                .setUpdatedById(UuidUtil.toProtoBytes(auditInfo.updatedById()));
        // A null labels map leaves the message map empty; otherwise every entry is copied in.
        if (labels != null) {
            builder.putAllLabels(labels);
        }
        // Embedders are appended in list order; the list itself must be non-null, since it is
        // iterated without a check, while an empty list adds none.
        for (var spaceEmbedder : spaceEmbedders) {
            builder.addSpaceEmbedders(spaceEmbedder.toProto());
        }
        // Without a default chunking config the field stays unset.
        if (defaultChunkingConfig != null) {
            builder.setDefaultChunkingConfig(defaultChunkingConfig.toProto());
        }
        return builder.build();
    }

}
