/*
 * Fieldless record standing for the no-chunking choice; both conversions ignore any content and
 * produce empty values.
 */
package com.lanvivio.db;

import lanvivio.v1.Common;

public record NoChunkingConfig() {

    public Common.ChunkingConfig.NoChunking toProto() {
        return Common.ChunkingConfig.NoChunking.newBuilder().build();
    }

    public static NoChunkingConfig fromProto(Common.ChunkingConfig.NoChunking proto) {
        return new NoChunkingConfig();
    }

}
