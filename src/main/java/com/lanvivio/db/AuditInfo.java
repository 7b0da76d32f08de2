package com.lanvivio.db;

import java.time.Instant;
import java.util.UUID;

/**
 * Common audit information for database records.
 */
public record AuditInfo(
    Instant createdAt,
    Instant updatedAt,
    UUID createdById,
    UUID updatedById) {
}
