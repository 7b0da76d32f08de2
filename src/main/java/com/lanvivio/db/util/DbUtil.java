/*
 * Shared JDBC helpers for the table classes. They run a generic list query, read columns while
 * mapping SQL NULL and malformed values, bind the audit columns and timestamps, convert labels and
 * chunking configs to and from JSON text, and strip NUL characters. The audit reader and binder
 * use the same column order, so a class that saves with setAuditInfo can load with getAuditInfo.
 */
package com.lanvivio.db.util;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.AuditInfo;
import com.lanvivio.db.ChunkingConfig;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import lanvivio.v1.Common;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Helpers for reading and writing common column types (uuid, timestamptz).
 */
public final class DbUtil {

    /**
     * Used only for label maps; chunking configs go through protobuf JsonFormat instead.
     */
    private static final Gson GSON = new Gson();

    private DbUtil() {
        // Utility class, no instantiation
    }

    /** Reads the current row of a result set into a record. */
    @FunctionalInterface
    public interface RowReader<T> {
        T read(ResultSet rs) throws SQLException, InvalidProtocolBufferException;
    }

    /**
     * Runs a query with the given parameters and reads every row. A row the reader cannot read (an
     * unknown enum label, unreadable JSON) fails the whole load with an internal status.
     */
    public static <T> StatusOr<List<T>> queryList(
            Connection conn, String sql, String rowName, RowReader<T> reader, Object... params) {
        // Parameters are bound from index 1 in argument order, and every row goes through the
        // reader. The result is copied into an ImmutableList, so callers cannot modify it. No rows
        // gives an empty list.
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                List<T> result = new ArrayList<>();
                while (rs.next()) {
                    result.add(reader.read(rs));
                }
                return StatusOr.ofValue(ImmutableList.copyOf(result));
            }
        } catch (SQLException e) {
            return DbExceptionUtil.toStatusOr(e);
        } catch (IllegalArgumentException | InvalidProtocolBufferException e) {
            return StatusOr.ofStatus(Status.internal("Invalid " + rowName + " row: " + e.getMessage(), e));
        }
    }

    /**
     * Reads a uuid column. A SQL NULL yields a null value; a value that is not a uuid yields an
     * internal status.
     */
    @SuppressWarnings("NullAway")
    public static StatusOr<UUID> getUuid(ResultSet rs, String column) throws SQLException {
        // The driver may already return a UUID; any other value is parsed from its text form.
        Object value = rs.getObject(column);
        if (value == null) {
            return StatusOr.ofValue(null);
        }
        if (value instanceof UUID uuid) {
            return StatusOr.ofValue(uuid);
        }
        try {
            return StatusOr.ofValue(UUID.fromString(value.toString()));
        } catch (IllegalArgumentException e) {
            return StatusOr.ofStatus(Status.internal("Invalid uuid in column " + column + ": " + value, e));
        }
    }

    /**
     * Reads a timestamptz column without going through the JVM time zone. A SQL NULL yields a null
     * value.
     */
    @SuppressWarnings("NullAway")
    public static StatusOr<Instant> getInstant(ResultSet rs, String column) throws SQLException {
        // Reading as OffsetDateTime keeps the stored offset, so toInstant gives the same moment
        // whatever the JVM's zone is.
        OffsetDateTime value = rs.getObject(column, OffsetDateTime.class);
        return StatusOr.ofValue(value != null ? value.toInstant() : null);
    }

    public static @Nullable Timestamp toSqlTimestamp(@Nullable Instant instant) {
        return instant != null ? Timestamp.from(instant) : null;
    }

    public static com.google.protobuf.Timestamp toProtoTimestamp(Instant instant) {
        // The seconds and nanos come straight from the Instant, whose nano part is always 0 to
        // 999,999,999. An instant 1.5 s before the epoch therefore becomes seconds -2 and nanos
        // 500000000.
        return com.google.protobuf.Timestamp.newBuilder()
                .setSeconds(instant.getEpochSecond())
                .setNanos(instant.getNano())
                .build();
    }

    /** Reads the four audit columns (created_at, updated_at, created_by_id, updated_by_id). */
    public static AuditInfo getAuditInfo(ResultSet rs) throws SQLException {
        // An empty prefix reads the plain column names.
        return getAuditInfo(rs, "");
    }

    /** Reads the audit columns of a joined table, selected with a prefix such as "se_". */
    public static AuditInfo getAuditInfo(ResultSet rs, String prefix) throws SQLException {
        // The prefix goes before each name, so "se_" reads se_created_at and the rest. The two
        // timestamps must be non-null or toInstant throws; the two IDs may be null.
        return new AuditInfo(
                rs.getObject(prefix + "created_at", OffsetDateTime.class).toInstant(),
                rs.getObject(prefix + "updated_at", OffsetDateTime.class).toInstant(),
                rs.getObject(prefix + "created_by_id", UUID.class),
                rs.getObject(prefix + "updated_by_id", UUID.class));
    }

    /** Binds the four audit columns to the parameters from firstIndex on, in getAuditInfo's order. */
    public static void setAuditInfo(PreparedStatement stmt, int firstIndex, AuditInfo auditInfo)
            throws SQLException {
        // Binds four consecutive parameters. For example, firstIndex 7 fills 7 to 10.
        stmt.setTimestamp(firstIndex, toSqlTimestamp(auditInfo.createdAt()));
        stmt.setTimestamp(firstIndex + 1, toSqlTimestamp(auditInfo.updatedAt()));
        stmt.setObject(firstIndex + 2, auditInfo.createdById());
        stmt.setObject(firstIndex + 3, auditInfo.updatedById());
    }

    /** Reads a nullable integer column; SQL NULL stays null instead of becoming 0. */
    public static @Nullable Integer getNullableInteger(ResultSet rs, String column) throws SQLException {
        // getInt returns 0 for NULL, so wasNull must be checked immediately after that read to
        // tell a NULL from a real 0.
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }

    /** Reads an array column (for example an enum array selected as text[]) as strings. */
    public static @Nullable List<String> getStringList(ResultSet rs, String column) throws SQLException {
        Array array = rs.getArray(column);
        // The cast requires a text array; a column whose elements are not strings would fail the
        // cast.
        return array != null ? List.of((String[]) array.getArray()) : null;
    }

    /** A label map as the text of a JSON object, for a ?::jsonb parameter. */
    public static @Nullable String labelsToJson(@Nullable Map<String, String> labels) {
        return labels != null ? GSON.toJson(labels) : null;
    }

    public static @Nullable Map<String, String> labelsFromJson(@Nullable String json) {
        // The TypeToken keeps the generic type, so values come back as String rather than as raw
        // objects.
        return json != null ? GSON.fromJson(json, new TypeToken<Map<String, String>>() {}.getType()) : null;
    }

    /** A chunking config as the text of its proto JSON, for a ?::jsonb parameter. */
    public static @Nullable String chunkingConfigToJson(@Nullable ChunkingConfig config)
            throws InvalidProtocolBufferException {
        return config != null ? JsonFormat.printer().print(config.toProto()) : null;
    }

    /** Reads a chunking config stored as proto JSON; unknown fields are ignored. */
    public static @Nullable ChunkingConfig chunkingConfigFromJson(@Nullable String json)
            throws InvalidProtocolBufferException {
        if (json == null) {
            return null;
        }
        Common.ChunkingConfig.Builder builder = Common.ChunkingConfig.newBuilder();
        // Merges into a fresh builder. Ignoring unknown fields lets JSON written with extra fields
        // still load.
        JsonFormat.parser().ignoringUnknownFields().merge(json, builder);
        return ChunkingConfig.fromProto(builder.build());
    }

    /** PostgreSQL text and jsonb reject the NUL character, so it is dropped before writing. */
    public static String stripNul(String text) {
        // Returns the same string when no NUL is present; otherwise every NUL is removed, so
        // "a\0b" becomes "ab".
        return text.indexOf('\0') >= 0 ? text.replace("\0", "") : text;
    }
}
