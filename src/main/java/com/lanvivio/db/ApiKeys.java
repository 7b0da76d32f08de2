package com.lanvivio.db;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.DbExceptionUtil;
import com.lanvivio.db.util.DbUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Looks up API keys (table lanvivio.api_keys) and their users (table lanvivio.users). A key is
 * stored as the SHA-256 digest of its full text (key_hash); the raw key is never stored.
 */
public final class ApiKeys {

  private ApiKeys() {
    // Prevent instantiation
  }

  /** An API key together with the user it belongs to. */
  public record UserWithApiKey(User user, ApiKey apiKey) {}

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
      keyHash = MessageDigest.getInstance("SHA-256", "BCFIPS")
          .digest(rawApiKey.getBytes(StandardCharsets.UTF_8));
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
        found = extract(rs);
      }
      Instant now = Instant.now();
      User user = found.user();
      boolean userActive = !user.activeDate().isAfter(now)
          && (user.inactiveDate() == null || user.inactiveDate().isAfter(now));
      if (!"ACTIVE".equals(found.apiKey().effectiveStatus(now)) || !userActive) {
        return StatusOr.ofValue(Optional.empty());
      }

      // Recorded at most once a minute per key, so authentication does not write on every call.
      try (PreparedStatement touch = conn.prepareStatement("""
          UPDATE lanvivio.api_keys SET last_used_at = now()
           WHERE api_key_id = ? AND (last_used_at IS NULL OR last_used_at < now() - INTERVAL '1 minute')
          """)) {
        touch.setObject(1, found.apiKey().apiKeyId());
        touch.executeUpdate();
      }
      return StatusOr.ofValue(Optional.of(found));
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  @SuppressWarnings("DataFlowIssue")
  private static UserWithApiKey extract(ResultSet rs) throws SQLException {
    UUID userId = rs.getObject("user_id", UUID.class);
    Map<String, String> labels = DbUtil.labelsFromJson(rs.getString("labels"));
    ApiKey apiKey = new ApiKey(
        rs.getObject("api_key_id", UUID.class),
        userId,
        rs.getString("key_prefix"),
        ByteString.copyFrom(rs.getBytes("key_hash")),
        rs.getString("status"),
        labels != null ? labels : Map.of(),
        DbUtil.getInstant(rs, "expires_at").getValue(),
        DbUtil.getInstant(rs, "last_used_at").getValue(),
        DbUtil.getAuditInfo(rs));
    String attributes = rs.getString("additional_attributes");
    User user = new User(
        userId,
        rs.getString("email"),
        rs.getString("display_name"),
        rs.getString("username"),
        rs.getObject("active_date", OffsetDateTime.class).toInstant(),
        DbUtil.getInstant(rs, "inactive_date").getValue(),
        DbUtil.getInstant(rs, "last_login").getValue(),
        attributes != null ? JsonParser.parseString(attributes).getAsJsonObject() : new JsonObject(),
        new AuditInfo(
            rs.getObject("user_created_at", OffsetDateTime.class).toInstant(),
            rs.getObject("user_updated_at", OffsetDateTime.class).toInstant(),
            rs.getObject("user_created_by_id", UUID.class),
            rs.getObject("user_updated_by_id", UUID.class)));
    return new UserWithApiKey(user, apiKey);
  }
}
