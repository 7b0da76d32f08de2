/*
 * Reads and inserts rows of lanvivio.users through plain JDBC. Both loads append a WHERE clause to
 * the shared SELECT and read at most one row through extractUser, which other queries can also use
 * when they join users. lockAndCheckInitialized serializes the check for whether any user exists,
 * so only one caller can create the first user. SQL failures come back as statuses from
 * DbExceptionUtil instead of exceptions.
 */
package com.lanvivio.db;

import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.DbExceptionUtil;
import com.lanvivio.db.util.DbUtil;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.OffsetDateTime;
import java.util.Optional;
import java.util.UUID;

/**
 * Static methods for loading and persisting {@link User} records (table lanvivio.users).
 */
public final class Users {

  /**
   * Has no WHERE clause, so callers append one. The attributes are cast to text so Gson can parse
   * them.
   */
  private static final String SELECT = """
      SELECT user_id, email, display_name, username, active_date, inactive_date, last_login,
             additional_attributes::text AS additional_attributes,
             created_at, updated_at, created_by_id, updated_by_id
        FROM lanvivio.users
      """;

  private Users() {
    // Prevent instantiation
  }

  /** Inserts a user; an existing user_id or email (case-insensitive) yields ALREADY_EXISTS. */
  public static StatusOr<Integer> save(Connection conn, User user) {
    String sql = """
        INSERT INTO lanvivio.users
               (user_id, email, display_name, username, active_date, inactive_date, last_login,
                additional_attributes, created_at, updated_at, created_by_id, updated_by_id)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?::jsonb, ?, ?, ?, ?)
        """;
    // Insert only: a user who already exists is not updated here.
    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setObject(1, user.userId());
      stmt.setString(2, user.email());
      stmt.setString(3, user.displayName());
      stmt.setString(4, user.username());
      // A null inactiveDate or lastLogin binds SQL NULL through toSqlTimestamp.
      stmt.setTimestamp(5, DbUtil.toSqlTimestamp(user.activeDate()));
      stmt.setTimestamp(6, DbUtil.toSqlTimestamp(user.inactiveDate()));
      stmt.setTimestamp(7, DbUtil.toSqlTimestamp(user.lastLogin()));
      // additionalAttributes must not be null, because its JSON text is written for the jsonb
      // cast. setAuditInfo then fills parameters 9 to 12.
      stmt.setString(8, user.additionalAttributes().toString());
      DbUtil.setAuditInfo(stmt, 9, user.auditInfo());
      return StatusOr.ofValue(stmt.executeUpdate());
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  public static StatusOr<Optional<User>> loadById(Connection conn, UUID userId) {
    return loadWhere(conn, "WHERE user_id = ?", userId);
  }

  /** Emails compare case-insensitively. */
  public static StatusOr<Optional<User>> loadByEmail(Connection conn, String email) {
    // lower() is applied to both sides, so "A@x" finds a row stored as "a@x".
    return loadWhere(conn, "WHERE lower(email) = lower(?)", email);
  }

  /**
   * Locks the users table until the caller's transaction ends, then tells whether any user
   * exists. Concurrent callers wait for the lock, so only one of them can find the table empty
   * and create the first user. Requires autocommit off.
   */
  public static StatusOr<Boolean> lockAndCheckInitialized(Connection conn) {
    try (Statement stmt = conn.createStatement()) {
      // SHARE ROW EXCLUSIVE conflicts with itself, so a second caller blocks here until the first
      // caller's transaction commits or rolls back. Only then does it see the committed user.
      stmt.execute("LOCK TABLE lanvivio.users IN SHARE ROW EXCLUSIVE MODE");
      try (ResultSet rs = stmt.executeQuery("SELECT EXISTS (SELECT 1 FROM lanvivio.users)")) {
        // EXISTS always returns exactly one row, so the result of next() needs no check.
        rs.next();
        return StatusOr.ofValue(rs.getBoolean(1));
      }
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  private static StatusOr<Optional<User>> loadWhere(Connection conn, String where, Object param) {
    try (PreparedStatement stmt = conn.prepareStatement(SELECT + where)) {
      stmt.setObject(1, param);
      try (ResultSet rs = stmt.executeQuery()) {
        // No match gives an empty Optional rather than an error; otherwise only the first row is
        // read.
        if (!rs.next()) {
          return StatusOr.ofValue(Optional.empty());
        }
        return StatusOr.ofValue(Optional.of(
            extractUser(rs, rs.getObject("user_id", UUID.class), DbUtil.getAuditInfo(rs))));
      }
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  /**
   * Reads the user columns other than the ID and the audit columns, which a query joining users
   * to another table selects under other names.
   */
  static User extractUser(ResultSet rs, UUID userId, AuditInfo auditInfo) throws SQLException {
    // active_date is read as non-null, so a NULL there throws. The two nullable dates go through
    // getInstant and stay null.
    return new User(
        userId,
        rs.getString("email"),
        rs.getString("display_name"),
        rs.getString("username"),
        rs.getObject("active_date", OffsetDateTime.class).toInstant(),
        DbUtil.getInstant(rs, "inactive_date").getValue(),
        DbUtil.getInstant(rs, "last_login").getValue(),
        JsonParser.parseString(rs.getString("additional_attributes")).getAsJsonObject(),
        auditInfo);
  }
}
