package com.lanvivio.db;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** Represents a row in the users table. */
public record User(
        UUID userId,
        String email,
        String displayName,
        @Nullable String username,
        Instant activeDate,
        @Nullable Instant inactiveDate,
        @Nullable Instant lastLogin,
        JsonObject additionalAttributes,
        AuditInfo auditInfo
) {
}
