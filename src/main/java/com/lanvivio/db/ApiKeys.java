/*
 * Generates, saves, loads and deletes API keys, and resolves a raw key to its key and user. Every
 * SQL method works on a connection the caller supplies and neither commits nor closes it, so the
 * caller owns the transaction. SQL failures come back as a non-OK StatusOr from DbExceptionUtil
 * instead of being thrown. The loads share the SELECT column list and the row mappers; extract
 * also builds the owning User through Users.extractUser.
 */
package com.lanvivio.db;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.DbExceptionUtil;
import com.lanvivio.db.util.DbUtil;
import com.lanvivio.security.FipsSecureRandoms;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Looks up API keys (table lanvivio.api_keys) and their users (table lanvivio.users). A key is
 * stored as the SHA-256 digest of its full text (key_hash); the raw key is never stored.
 */
public final class ApiKeys {

  /**
   * Every raw key starts with this text, so with PREFIX_LENGTH 11 the stored prefix is these three
   * characters followed by the first eight base64 characters.
   */
  private static final String KEY_TEXT_PREFIX = "lv_";
  /** Characters of the raw key kept in key_prefix, so users can tell their keys apart. */
  private static final int PREFIX_LENGTH = 11;

  /**
   * Labels are cast to text so they can be read with getString and parsed. The statement has no
   * WHERE, so loadWhere appends one.
   */
  private static final String SELECT = """
      SELECT api_key_id, user_id, key_prefix, key_hash, status, labels::text AS labels,
             expires_at, last_used_at, created_at, updated_at, created_by_id, updated_by_id
        FROM lanvivio.api_keys
      """;

  private ApiKeys() {
    // Prevent instantiation
  }

  /** An API key together with the user it belongs to. */
  public record UserWithApiKey(User user, ApiKey apiKey) {}

  /** A new key: the raw text (shown to its owner once) and what gets stored of it. */
  public record GeneratedApiKey(String rawKey, String keyPrefix, ByteString keyHash) {}

  /** Generates a key of 256 random bits as "lv_" followed by URL-safe base64. */
  public static GeneratedApiKey generateApiKey() {
    // 32 bytes is 256 bits. Unpadded base64 turns this into 43 characters, so the raw key is 46
    // characters long.
    byte[] secret = new byte[32];
    FipsSecureRandoms.create().nextBytes(secret);
    String rawKey = KEY_TEXT_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
    try {
      // The digest covers the full raw text, prefix included, as UTF-8. getUserByApiKey uses the
      // same hash(), so the stored digest and the lookup digest match.
      return new GeneratedApiKey(rawKey, rawKey.substring(0, PREFIX_LENGTH), ByteString.copyFrom(hash(rawKey)));
    } catch (GeneralSecurityException e) {
      // The exception is made unchecked because a missing digest leaves no key that could be
      // stored.
      throw new IllegalStateException("SHA-256 digest algorithm not available", e);
    }
  }

  private static byte[] hash(String rawKey) throws GeneralSecurityException {
    // The provider is named explicitly, so getInstance throws a GeneralSecurityException when
    // BCFIPS is not registered, even if another provider offers SHA-256.
    return MessageDigest.getInstance("SHA-256", "BCFIPS").digest(rawKey.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Saves an API key. FAIL_ON_CONFLICT is a plain INSERT, so an existing api_key_id yields
   * ALREADY_EXISTS; UPSERT updates status, labels, expiry and the update audit fields.
   */
  public static StatusOr<Integer> save(Connection conn, ApiKey apiKey, ConflictMode conflictMode) {
    String sql = """
        INSERT INTO lanvivio.api_keys
               (api_key_id, user_id, key_prefix, key_hash, status, labels, expires_at, last_used_at,
                created_at, updated_at, created_by_id, updated_by_id)
        VALUES (?, ?, ?, ?, ?, ?::jsonb, ?, ?, ?, ?, ?, ?)
        """;
    // An upsert never changes user_id, key_prefix, key_hash, last_used_at or the created audit
    // fields, so it cannot move a key to another owner or replace its secret.
    if (conflictMode == ConflictMode.UPSERT) {
      sql += """
          ON CONFLICT (api_key_id) DO UPDATE SET
                 status = EXCLUDED.status, labels = EXCLUDED.labels, expires_at = EXCLUDED.expires_at,
                 updated_at = EXCLUDED.updated_at, updated_by_id = EXCLUDED.updated_by_id
          """;
    }
    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setObject(1, apiKey.apiKeyId());
      stmt.setObject(2, apiKey.userId());
      stmt.setString(3, apiKey.keyPrefix());
      stmt.setBytes(4, apiKey.keyHash().toByteArray());
      stmt.setString(5, apiKey.status());
      // Labels are written as JSON text and cast to jsonb by the placeholder.
      stmt.setString(6, DbUtil.labelsToJson(apiKey.labels()));
      stmt.setTimestamp(7, DbUtil.toSqlTimestamp(apiKey.expiresAt()));
      stmt.setTimestamp(8, DbUtil.toSqlTimestamp(apiKey.lastUsedAt()));
      // The four audit columns fill placeholders 9 to 12, in the order the INSERT lists them.
      DbUtil.setAuditInfo(stmt, 9, apiKey.auditInfo());
      return StatusOr.ofValue(stmt.executeUpdate());
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  public static StatusOr<Optional<ApiKey>> loadById(Connection conn, UUID apiKeyId) {
    // At most the first matching row is kept; no match gives an empty Optional and not an error.
    return loadWhere(conn, "WHERE api_key_id = ?", apiKeyId).map(keys -> keys.stream().findFirst());
  }

  /** The user's keys, oldest first. */
  public static StatusOr<List<ApiKey>> loadByUserId(Connection conn, UUID userId) {
    // api_key_id breaks ties between keys created at the same instant, so the order stays the same
    // from call to call.
    return loadWhere(conn, "WHERE user_id = ? ORDER BY created_at, api_key_id", userId);
  }

  /** Returns the number of rows deleted; 0 when no key has this ID. */
  public static StatusOr<Integer> delete(Connection conn, UUID apiKeyId) {
    try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM lanvivio.api_keys WHERE api_key_id = ?")) {
      stmt.setObject(1, apiKeyId);
      return StatusOr.ofValue(stmt.executeUpdate());
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  /**
   * where must contain exactly one placeholder, because only parameter 1 is bound.
   */
  private static StatusOr<List<ApiKey>> loadWhere(Connection conn, String where, Object param) {
    try (PreparedStatement stmt = conn.prepareStatement(SELECT + where)) {
      stmt.setObject(1, param);
      try (ResultSet rs = stmt.executeQuery()) {
        List<ApiKey> result = new ArrayList<>();
        while (rs.next()) {
          result.add(extractApiKey(rs));
        }
        // The list returned is immutable and is empty when no row matches.
        return StatusOr.ofValue(ImmutableList.copyOf(result));
      }
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  /**
   * Finds the user of a raw API key. Unknown, inactive or expired keys, and keys of users that are
   * not active now, all give an empty result rather than an error.
   */
  public static StatusOr<Optional<UserWithApiKey>> getUserByApiKey(Connection conn, String rawApiKey) {
    String sql = """
        SELECT k.api_key_id, k.user_id, k.key_prefix, k.key_hash, k.status, k.labels::text AS labels,
               k.expires_at, k.last_used_at, k.created_at, k.updated_at, k.created_by_id, k.updated_by_id,
               u.email, u.display_name, u.username, u.active_date, u.inactive_date, u.last_login,
               u.additional_attributes::text AS additional_attributes,
               u.created_at AS user_created_at, u.updated_at AS user_updated_at,
               u.created_by_id AS user_created_by_id, u.updated_by_id AS user_updated_by_id
          FROM lanvivio.api_keys k
          JOIN lanvivio.users u ON u.user_id = k.user_id
         WHERE k.key_hash = ?
        """;
    byte[] keyHash;
    try {
      // The presented key is hashed exactly as generateApiKey hashes a new one, so the lookup
      // matches on the stored digest.
      keyHash = hash(rawApiKey);
    } catch (GeneralSecurityException e) {
      return StatusOr.ofStatus(Status.internal("SHA-256 digest algorithm not available", e));
    }

    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setBytes(1, keyHash);
      UserWithApiKey found;
      try (ResultSet rs = stmt.executeQuery()) {
        if (!rs.next()) {
          return StatusOr.ofValue(Optional.empty());
        }
        // Only the first joined row is used.
        found = extract(rs);
      }
      // Expiry and user activity are judged against the JVM clock, while the touch below uses the
      // database's now().
      Instant now = Instant.now();
      if (!"ACTIVE".equals(found.apiKey().effectiveStatus(now)) || !found.user().isActive(now)) {
        return StatusOr.ofValue(Optional.empty());
      }

      // Recorded at most once a minute per key, so authentication does not write on every call.
      try (PreparedStatement touch = conn.prepareStatement("""
          UPDATE lanvivio.api_keys SET last_used_at = now()
           WHERE api_key_id = ? AND (last_used_at IS NULL OR last_used_at < now() - INTERVAL '1 minute')
          """)) {
        touch.setObject(1, found.apiKey().apiKeyId());
        // The update count is ignored. The write runs on the caller's connection, so it lasts only
        // as long as the caller's transaction or autocommit allows.
        touch.executeUpdate();
      }
      return StatusOr.ofValue(Optional.of(found));
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  private static ApiKey extractApiKey(ResultSet rs) throws SQLException {
    // Missing labels become an empty map, so an ApiKey never holds null labels.
    Map<String, String> labels = DbUtil.labelsFromJson(rs.getString("labels"));
    return new ApiKey(
        rs.getObject("api_key_id", UUID.class),
        rs.getObject("user_id", UUID.class),
        rs.getString("key_prefix"),
        ByteString.copyFrom(rs.getBytes("key_hash")),
        rs.getString("status"),
        labels != null ? labels : Map.of(),
        DbUtil.getInstant(rs, "expires_at").getValue(),
        DbUtil.getInstant(rs, "last_used_at").getValue(),
        DbUtil.getAuditInfo(rs));
  }

  private static UserWithApiKey extract(ResultSet rs) throws SQLException {
    ApiKey apiKey = extractApiKey(rs);
    // The user's audit values are read from aliased columns, because in this joined row the plain
    // created_at and related names belong to the key.
    User user = Users.extractUser(rs, apiKey.userId(), new AuditInfo(
        rs.getObject("user_created_at", OffsetDateTime.class).toInstant(),
        rs.getObject("user_updated_at", OffsetDateTime.class).toInstant(),
        rs.getObject("user_created_by_id", UUID.class),
        rs.getObject("user_updated_by_id", UUID.class)));
    return new UserWithApiKey(user, apiKey);
  }
}
