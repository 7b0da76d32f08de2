/*
 * Carries sentence-based chunking limits and converts them to and from the SentenceChunking
 * protobuf field for field.
 */
package com.lanvivio.db;

import lanvivio.v1.Common;

public record SentenceChunkingConfig(
        int maxChunkSize,
        int minChunkSize,
        boolean enableLanguageDetection,
        LengthMeasurement lengthMeasurement
) {

    public Common.ChunkingConfig.SentenceChunking toProto() {
        return Common.ChunkingConfig.SentenceChunking.newBuilder()
                .setMaxChunkSize(maxChunkSize)
                .setMinChunkSize(minChunkSize)
                .setEnableLanguageDetection(enableLanguageDetection)
                .setLengthMeasurement(lengthMeasurement.toProto())
                .build();
    }

    /**
     * Values are copied as received; unset numeric fields read as 0 and booleans as false, and an
     * unspecified length measurement becomes CHARACTER_COUNT.
     */
    public static SentenceChunkingConfig fromProto(Common.ChunkingConfig.SentenceChunking proto) {
        return new SentenceChunkingConfig(
                proto.getMaxChunkSize(),
                proto.getMinChunkSize(),
                proto.getEnableLanguageDetection(),
                LengthMeasurement.fromProto(proto.getLengthMeasurement())
        );
    }

}
