package com.lanvivio.db;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.DbExceptionUtil;
import com.lanvivio.db.util.DbUtil;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;
import java.util.UUID;

/**
 * Static methods for {@link User} records (table lanvivio.users).
 */
public final class Users {

  /**
   * The seeded owner of the default embedder. It can never sign in, so it does not count as a
   * user of an initialized system.
   */
  private static final UUID SYSTEM_USER_ID = UUID.fromString("00000000-0000-0000-0000-000000000000");

  private static final String SELECT = """
      SELECT user_id, email, display_name, username, active_date, inactive_date, last_login,
             additional_attributes::text AS additional_attributes,
             created_at, updated_at, created_by_id, updated_by_id
        FROM lanvivio.users
      """;

  private Users() {
    // Prevent instantiation
  }

  /**
   * Locks the users table against other writers until the caller's transaction ends, then
   * reports whether any user other than the system user exists. Run it with auto-commit off, or
   * the lock is released at once.
   */
  public static StatusOr<Boolean> lockAndCheckInitialized(Connection conn) {
    try (Statement lock = conn.createStatement();
        PreparedStatement stmt = conn.prepareStatement(
            "SELECT EXISTS (SELECT 1 FROM lanvivio.users WHERE user_id <> ?)")) {
      lock.execute("LOCK TABLE lanvivio.users IN SHARE ROW EXCLUSIVE MODE");
      stmt.setObject(1, SYSTEM_USER_ID);
      try (ResultSet rs = stmt.executeQuery()) {
        rs.next();
        return StatusOr.ofValue(rs.getBoolean(1));
      }
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  /** Inserts a user; an email or username already taken yields ALREADY_EXISTS. */
  public static StatusOr<Integer> save(Connection conn, User user) {
    String sql = """
        INSERT INTO lanvivio.users
               (user_id, email, display_name, username, active_date, inactive_date, last_login,
                additional_attributes, created_at, updated_at, created_by_id, updated_by_id)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?::jsonb, ?, ?, ?, ?)
        """;
    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setObject(1, user.userId());
      stmt.setString(2, user.email());
      stmt.setString(3, user.displayName());
      stmt.setString(4, user.username());
      stmt.setTimestamp(5, DbUtil.toSqlTimestamp(user.activeDate()));
      stmt.setTimestamp(6, DbUtil.toSqlTimestamp(user.inactiveDate()));
      stmt.setTimestamp(7, DbUtil.toSqlTimestamp(user.lastLogin()));
      stmt.setString(8, user.additionalAttributes().toString());
      stmt.setTimestamp(9, DbUtil.toSqlTimestamp(user.auditInfo().createdAt()));
      stmt.setTimestamp(10, DbUtil.toSqlTimestamp(user.auditInfo().updatedAt()));
      stmt.setObject(11, user.auditInfo().createdById());
      stmt.setObject(12, user.auditInfo().updatedById());
      return StatusOr.ofValue(stmt.executeUpdate());
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  public static StatusOr<Optional<User>> loadById(Connection conn, UUID userId) {
    return loadOne(conn, "WHERE user_id = ?", userId);
  }

  /** Emails are matched without regard to case, as the unique index on lower(email) does. */
  public static StatusOr<Optional<User>> loadByEmail(Connection conn, String email) {
    return loadOne(conn, "WHERE lower(email) = lower(?)", email);
  }

  private static StatusOr<Optional<User>> loadOne(Connection conn, String where, Object param) {
    try (PreparedStatement stmt = conn.prepareStatement(SELECT + where)) {
      stmt.setObject(1, param);
      try (ResultSet rs = stmt.executeQuery()) {
        if (!rs.next()) {
          return StatusOr.ofValue(Optional.empty());
        }
        return StatusOr.ofValue(Optional.of(new User(
            rs.getObject("user_id", UUID.class),
            rs.getString("email"),
            rs.getString("display_name"),
            rs.getString("username"),
            DbUtil.getInstant(rs, "active_date").getValue(),
            DbUtil.getInstant(rs, "inactive_date").getValue(),
            DbUtil.getInstant(rs, "last_login").getValue(),
            JsonParser.parseString(rs.getString("additional_attributes")).getAsJsonObject(),
            DbUtil.getAuditInfo(rs))));
      }
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    } catch (RuntimeException e) {
      return StatusOr.ofStatus(Status.internal("Invalid users row: " + e.getMessage(), e));
    }
  }
}
