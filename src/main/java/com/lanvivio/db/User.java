/*
 * An immutable users row with a check of its activity window and a conversion to its protobuf
 * message.
 */
package com.lanvivio.db;

import com.lanvivio.db.util.DbUtil;
import com.lanvivio.db.util.UuidUtil;
import com.google.gson.JsonObject;

import lanvivio.v1.UserOuterClass;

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

    /** Active from the active date (inclusive) until the inactive date (exclusive). */
    public boolean isActive(Instant atTime) {
        // For example, with activeDate T and inactiveDate T plus one day, T itself is active but T
        // plus one day is not. A null inactiveDate never ends the window.
        return !atTime.isBefore(activeDate) && (inactiveDate == null || atTime.isBefore(inactiveDate));
    }

    /**
     * The proto carries only the ID, email, display name, username and audit times. The activity
     * dates, last login and additional attributes are left out.
     */
    public UserOuterClass.User toProto() {
        var builder = UserOuterClass.User.newBuilder()
                .setUserId(UuidUtil.toProtoBytes(userId))
                .setEmail(email)
                .setDisplayName(displayName)
                .setCreatedAt(DbUtil.toProtoTimestamp(auditInfo.createdAt()))
                .setUpdatedAt(DbUtil.toProtoTimestamp(auditInfo.updatedAt()));
        // Only set when present, since protobuf setters reject null.
        if (username != null) {
            builder.setUsername(username);
        }
        return builder.build();
    }
}
