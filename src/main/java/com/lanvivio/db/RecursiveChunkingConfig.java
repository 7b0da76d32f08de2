/*
 * Carries the recursive chunking settings and converts them to and from the RecursiveChunking
 * protobuf, delegating the two enum fields to their own converters.
 */
package com.lanvivio.db;

import lanvivio.v1.Common;

import java.util.List;

public record RecursiveChunkingConfig(
        int chunkSize,
        int chunkOverlap,
        List<String> separators,
        SeparatorKeepStrategy keepStrategy,
        boolean separatorIsRegex,
        LengthMeasurement lengthMeasurement
) {

    public Common.ChunkingConfig.RecursiveChunking toProto() {
        // keepStrategy and lengthMeasurement must be non-null here, because their toProto methods
        // are called unconditionally.
        Common.ChunkingConfig.RecursiveChunking.Builder builder = Common.ChunkingConfig.RecursiveChunking.newBuilder()
                .setChunkSize(chunkSize)
                .setChunkOverlap(chunkOverlap)
                .setKeepStrategy(keepStrategy.toProto())
                .setSeparatorIsRegex(separatorIsRegex)
                .setLengthMeasurement(lengthMeasurement.toProto());
        // A null separator list is skipped, leaving the repeated field empty.
        if (separators != null) {
            builder.addAllSeparators(separators);
        }
        return builder.build();
    }

    /**
     * An unspecified keep strategy or length measurement turns into KEEP_NONE or CHARACTER_COUNT,
     * and an absent separator list comes back empty, not null.
     */
    public static RecursiveChunkingConfig fromProto(Common.ChunkingConfig.RecursiveChunking proto) {
        return new RecursiveChunkingConfig(
                proto.getChunkSize(),
                proto.getChunkOverlap(),
                proto.getSeparatorsList(),
                SeparatorKeepStrategy.fromProto(proto.getKeepStrategy()),
                proto.getSeparatorIsRegex(),
                LengthMeasurement.fromProto(proto.getLengthMeasurement())
        );
    }

}
