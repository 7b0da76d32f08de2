/*
 * Pairs a memory ID with a space ID as one immutable value.
 */
package com.lanvivio.db;

import java.util.UUID;

public record MemoryIdInfo(
        UUID memoryId,
        UUID spaceId
) {
}
