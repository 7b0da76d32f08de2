package com.lanvivio.db;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.DbExceptionUtil;
import com.lanvivio.db.util.DbUtil;
import com.google.common.collect.ImmutableList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Static methods for loading and persisting {@link Extension} records.
 * This class provides database operations for extension management.
 */
public final class Extensions {

  private Extensions() {
    // Prevent instantiation
  }

  /**
   * Loads all extensions from the database.
   *
   * @param conn database connection
   * @return StatusOr containing list of all extensions
   */
  @SuppressWarnings("DataFlowIssue")
  public static StatusOr<List<Extension>> loadAll(Connection conn) {
    // includes filename, file_size, and file_hash columns
    String sql = """
        SELECT extension_id, display_name, description, extension_type, filename,
               media_type, file_size, file_hash, plugin_content, status, owner_id,
               created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.extension
        """;

    // There is no ORDER BY, so rows come back in whatever order the database returns.
    try (PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
      List<Extension> result = new ArrayList<>();

      while (rs.next()) {
        StatusOr<Extension> extensionOr = extractExtension(rs);
        if (extensionOr.isNotOk()) {
          return StatusOr.ofStatus(extensionOr.getStatus());
        }
        result.add(extensionOr.getValue());
      }

      // An immutable copy is returned so callers cannot modify the loaded list.
      return StatusOr.ofValue(ImmutableList.copyOf(result));
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  /**
   * Loads IDs of all enabled (ACTIVE) extensions.
   *
   * @param conn database connection
   * @return StatusOr containing list of ACTIVE extension IDs
   */
  @SuppressWarnings("DataFlowIssue")
  public static StatusOr<List<UUID>> loadEnabledIds(Connection conn) {
    return loadIdsByStatus(conn, true);
  }

  /**
   * Loads IDs of all disabled (INACTIVE or DISABLED) extensions.
   *
   * @param conn database connection
   * @return StatusOr containing list of INACTIVE/DISABLED extension IDs
   */
  @SuppressWarnings("DataFlowIssue")
  public static StatusOr<List<UUID>> loadDisabledIds(Connection conn) {
    return loadIdsByStatus(conn, false);
  }

  /**
   * Helper method to load extension IDs by status category.
   *
   * @param conn database connection
   * @param enabled if true, loads ACTIVE extensions; if false, loads INACTIVE/DISABLED extensions
   * @return StatusOr containing list of extension IDs matching the criteria
   */
  private static StatusOr<List<UUID>> loadIdsByStatus(Connection conn, boolean enabled) {
    // The enabled set contains only ACTIVE, and the disabled set contains INACTIVE and DISABLED.
    // String literals are cast to the enum type so the comparison type-checks.
    String sql =
        enabled
            ? """
                SELECT extension_id
                  FROM lanvivio.extension
                 WHERE status = 'ACTIVE'::extension_status_enum
                """
            : """
                SELECT extension_id
                  FROM lanvivio.extension
                 WHERE status IN ('INACTIVE'::extension_status_enum, 'DISABLED'::extension_status_enum)
                """;

    try (PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
      List<UUID> result = new ArrayList<>();

      while (rs.next()) {
        StatusOr<UUID> extensionIdOr = DbUtil.getUuid(rs, "extension_id");
        if (extensionIdOr.isNotOk()) {
          return StatusOr.ofStatus(extensionIdOr.getStatus());
        }
        result.add(extensionIdOr.getValue());
      }

      return StatusOr.ofValue(ImmutableList.copyOf(result));
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  /**
   * Loads an extension by its ID.
   *
   * @param conn database connection
   * @param extensionId The ID of the extension to load
   * @return StatusOr containing the extension if found, or empty if not found
   */
  @SuppressWarnings("DataFlowIssue")
  public static StatusOr<Optional<Extension>> loadById(Connection conn, UUID extensionId) {
    // includes filename, file_size, and file_hash columns
    String sql =
        """
        SELECT extension_id, display_name, description, extension_type, filename,
               media_type, file_size, file_hash, plugin_content, status, owner_id,
               created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.extension
         WHERE extension_id = ?
        """;

    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setObject(1, extensionId);

      try (ResultSet rs = stmt.executeQuery()) {
        // Only the first row is read. ON CONFLICT (extension_id) in save requires a unique index
        // on extension_id, so at most one row matches.
        if (rs.next()) {
          StatusOr<Extension> extensionOr = extractExtension(rs);
          if (extensionOr.isNotOk()) {
            return StatusOr.ofStatus(extensionOr.getStatus());
          }
          return StatusOr.ofValue(Optional.of(extensionOr.getValue()));
        } else {
          return StatusOr.ofValue(Optional.empty());
        }
      }
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  /**
   * Loads all extensions owned by a particular user.
   *
   * @param conn database connection
   * @param ownerId ID of the user who owns the extensions
   * @return StatusOr containing list of extensions owned by the user (empty list if none)
   */
  @SuppressWarnings("DataFlowIssue")
  public static StatusOr<List<Extension>> loadByOwnerId(Connection conn, UUID ownerId) {
    // includes filename, file_size, and file_hash columns
    String sql = """
        SELECT extension_id, display_name, description, extension_type, filename,
               media_type, file_size, file_hash, plugin_content, status, owner_id,
               created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.extension
         WHERE owner_id = ?
        """;

    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setObject(1, ownerId);

      try (ResultSet rs = stmt.executeQuery()) {
        List<Extension> result = new ArrayList<>();

        while (rs.next()) {
          StatusOr<Extension> extensionOr = extractExtension(rs);
          if (extensionOr.isNotOk()) {
            return StatusOr.ofStatus(extensionOr.getStatus());
          }
          result.add(extensionOr.getValue());
        }

        return StatusOr.ofValue(ImmutableList.copyOf(result));
      }
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  /**
   * Finds an extension by owner, extension type, and display name.
   *
   * @param conn database connection
   * @param ownerId ID of the user who owns the extension
   * @param extensionType Type of extension
   * @param displayName Name of the extension
   * @return StatusOr containing the extension if found, or empty if not found
   */
  @SuppressWarnings("DataFlowIssue")
  public static StatusOr<Optional<Extension>> loadByOwnerTypeAndName(
      Connection conn, UUID ownerId, ExtensionType extensionType, String displayName) {
    // includes filename, file_size, and file_hash columns
    String sql = """
        SELECT extension_id, display_name, description, extension_type, filename,
               media_type, file_size, file_hash, plugin_content, status, owner_id,
               created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.extension
         WHERE owner_id = ? AND extension_type = ?::extension_type_enum AND display_name = ?
        """;

    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setObject(1, ownerId);
      // The type is bound as its database string and cast to extension_type_enum in the SQL.
      stmt.setString(2, extensionType.toDatabaseValue());
      stmt.setString(3, displayName);

      try (ResultSet rs = stmt.executeQuery()) {
        // Only the first matching row is returned.
        if (rs.next()) {
          StatusOr<Extension> extensionOr = extractExtension(rs);
          if (extensionOr.isNotOk()) {
            return StatusOr.ofStatus(extensionOr.getStatus());
          }
          return StatusOr.ofValue(Optional.of(extensionOr.getValue()));
        } else {
          return StatusOr.ofValue(Optional.empty());
        }
      }
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  /**
   * Saves an extension to the database using {@link ConflictMode#UPSERT}.
   *
   * @param conn database connection
   * @param extension The extension to save
   * @return StatusOr containing the number of rows affected
   */
  public static StatusOr<Integer> save(Connection conn, Extension extension) {
    return save(conn, extension, ConflictMode.UPSERT);
  }

  /**
   * Saves an extension to the database with configurable conflict handling.
   *
   * @param conn database connection
   * @param extension The extension to save
   * @param conflictMode How to handle conflicts
   * @return StatusOr containing the number of rows affected
   */
  public static StatusOr<Integer> save(
      Connection conn, Extension extension, ConflictMode conflictMode) {
    // includes filename, file_size, and file_hash columns
    String sql;
    // FAIL_ON_CONFLICT relies on ON CONFLICT (extension_id) DO NOTHING, so an existing
    // extension_id gives 0 rows affected rather than an error. Callers must check the count to
    // detect the conflict.
    if (conflictMode == ConflictMode.FAIL_ON_CONFLICT) {
      sql = """
          INSERT INTO lanvivio.extension
                 (extension_id, display_name, description, extension_type, filename,
                  media_type, file_size, file_hash, plugin_content, status, owner_id,
                  created_at, updated_at, created_by_id, updated_by_id)
          VALUES (?, ?, ?, ?::extension_type_enum, ?, ?, ?, ?, ?, ?::extension_status_enum, ?, ?, ?, ?, ?)
          ON CONFLICT (extension_id) DO NOTHING
          """;
    } else {
      sql = """
          INSERT INTO lanvivio.extension
                 (extension_id, display_name, description, extension_type, filename,
                  media_type, file_size, file_hash, plugin_content, status, owner_id,
                  created_at, updated_at, created_by_id, updated_by_id)
          VALUES (?, ?, ?, ?::extension_type_enum, ?, ?, ?, ?, ?, ?::extension_status_enum, ?, ?, ?, ?, ?)
          ON CONFLICT (extension_id) DO UPDATE SET
                 display_name = EXCLUDED.display_name,
                 description = EXCLUDED.description,
                 extension_type = EXCLUDED.extension_type,
                 filename = EXCLUDED.filename,
                 media_type = EXCLUDED.media_type,
                 file_size = EXCLUDED.file_size,
                 file_hash = EXCLUDED.file_hash,
                 plugin_content = EXCLUDED.plugin_content,
                 status = EXCLUDED.status,
                 owner_id = EXCLUDED.owner_id,
                 updated_at = EXCLUDED.updated_at,
                 updated_by_id = EXCLUDED.updated_by_id
          """;
    }

    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setObject(1, extension.extensionId());
      stmt.setString(2, extension.displayName());
      stmt.setString(3, extension.description());
      // The enum columns are bound as strings and cast by ?::extension_type_enum and
      // ?::extension_status_enum in the statement.
      stmt.setString(4, extension.extensionType().toDatabaseValue());
      stmt.setString(5, extension.filename());
      stmt.setString(6, extension.mediaType());
      // setLong takes a primitive value, so file_size is always written as a number, never NULL.
      stmt.setLong(7, extension.fileSize());
      stmt.setString(8, extension.fileHash());
      stmt.setBytes(9, extension.pluginContent());
      stmt.setString(10, extension.status().toDatabaseValue());
      stmt.setObject(11, extension.ownerId());
      stmt.setTimestamp(12, DbUtil.toSqlTimestamp(extension.auditInfo().createdAt()));
      stmt.setTimestamp(13, DbUtil.toSqlTimestamp(extension.auditInfo().updatedAt()));
      stmt.setObject(14, extension.auditInfo().createdById());
      stmt.setObject(15, extension.auditInfo().updatedById());

      int rowsAffected = stmt.executeUpdate();
      return StatusOr.ofValue(rowsAffected);

    } catch (SQLException e) {
      // The DO NOTHING clause covers only extension_id, so a duplicate (owner, type, display name)
      // still raises. That case becomes ALREADY_EXISTS; every other SQL error goes through the
      // generic mapping.
      if (DbExceptionUtil.isUniqueViolationOnConstraint(
          e, "extension_owner_id_extension_type_display_name_key")) {
        return StatusOr.ofStatus(
            Status.alreadyExists(
                "An extension with this name and type already exists for this owner"));
      }
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  /**
   * Deletes an extension by its ID.
   *
   * @param conn database connection
   * @param extensionId The ID of the extension to delete
   * @return StatusOr containing the number of rows deleted
   */
  public static StatusOr<Integer> delete(Connection conn, UUID extensionId) {
    String sql =
        """
        DELETE FROM lanvivio.extension
         WHERE extension_id = ?
        """;

    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setObject(1, extensionId);

      // Returns 0 when no row has this ID; a missing ID is not treated as an error.
      int rowsAffected = stmt.executeUpdate();
      return StatusOr.ofValue(rowsAffected);

    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  /**
   * Extracts an Extension from a ResultSet row.
   * Includes filename, fileSize, fileHash, and pluginContent.
   */
  private static StatusOr<Extension> extractExtension(ResultSet rs) throws SQLException {
    // Any unreadable column aborts the whole row, and callers then abort the whole load. One bad
    // row fails the entire query.
    StatusOr<UUID> extensionIdOr = DbUtil.getUuid(rs, "extension_id");
    if (extensionIdOr.isNotOk()) {
      return StatusOr.ofStatus(extensionIdOr.getStatus());
    }
    UUID extensionId = extensionIdOr.getValue();

    StatusOr<UUID> ownerIdOr = DbUtil.getUuid(rs, "owner_id");
    if (ownerIdOr.isNotOk()) {
      return StatusOr.ofStatus(ownerIdOr.getStatus());
    }

    String displayName = rs.getString("display_name");
    String description = rs.getString("description");
    String filename = rs.getString("filename");
    String mediaType = rs.getString("media_type");
    // For a SQL NULL, JDBC getLong returns 0, so a missing file_size reads as 0.
    long fileSize = rs.getLong("file_size");
    String fileHash = rs.getString("file_hash");
    byte[] pluginContent = rs.getBytes("plugin_content");

    String extensionTypeStr = rs.getString("extension_type");
    ExtensionType extensionType;
    try {
      // An unrecognised enum string becomes an INTERNAL status instead of letting
      // IllegalArgumentException escape.
      extensionType = ExtensionType.fromDatabaseValue(extensionTypeStr);
    } catch (IllegalArgumentException e) {
      return StatusOr.ofStatus(Status.internal("Invalid extension_type value: " + extensionTypeStr));
    }

    String statusStr = rs.getString("status");
    ExtensionStatus status;
    try {
      status = ExtensionStatus.fromDatabaseValue(statusStr);
    } catch (IllegalArgumentException e) {
      return StatusOr.ofStatus(Status.internal("Invalid status value: " + statusStr));
    }

    StatusOr<Instant> createdAtOr = DbUtil.getInstant(rs, "created_at");
    if (createdAtOr.isNotOk()) {
      return StatusOr.ofStatus(createdAtOr.getStatus());
    }

    StatusOr<Instant> updatedAtOr = DbUtil.getInstant(rs, "updated_at");
    if (updatedAtOr.isNotOk()) {
      return StatusOr.ofStatus(updatedAtOr.getStatus());
    }

    StatusOr<UUID> createdByIdOr = DbUtil.getUuid(rs, "created_by_id");
    if (createdByIdOr.isNotOk()) {
      return StatusOr.ofStatus(createdByIdOr.getStatus());
    }

    StatusOr<UUID> updatedByIdOr = DbUtil.getUuid(rs, "updated_by_id");
    if (updatedByIdOr.isNotOk()) {
      return StatusOr.ofStatus(updatedByIdOr.getStatus());
    }

    // Create the AuditInfo
    AuditInfo auditInfo = new AuditInfo(
        createdAtOr.getValue(),
        updatedAtOr.getValue(),
        createdByIdOr.getValue(),
        updatedByIdOr.getValue());

    return StatusOr.ofValue(
        new Extension(
            extensionId,
            displayName,
            description,
            extensionType,
            filename,
            mediaType,
            fileSize,
            fileHash,
            pluginContent,
            status,
            ownerIdOr.getValue(),
            auditInfo));
  }

  /**
   * Conditionally queries extensions with pagination and filtering support. This method provides
   * efficient database-level filtering and pagination instead of loading all extensions into memory.
   *
   * @param conn The database connection to use
   * @param ownerId Owner ID filter (can be null to include all owners)
   * @param namePattern Name pattern to match (supports % wildcard, can be null for no filter)
   * @param sortBy Field to sort by (display_name, created_at, extension_type, etc.)
   * @param sortAscending Sort direction (true for ascending, false for descending)
   * @param offset Number of items to skip for pagination
   * @param limit Maximum number of items to return
   * @return Query result containing paginated extensions and total count
   */
  @SuppressWarnings("DataFlowIssue")
  public static StatusOr<QueryResult> queryExtensions(
      Connection conn,
      @Nullable UUID ownerId,
      @Nullable String namePattern,
      @Nullable String sortBy,
      boolean sortAscending,
      int offset,
      int limit) {

    StringBuilder sqlBuilder = new StringBuilder();
    List<Object> params = new ArrayList<>();

    // includes filename, file_size, and file_hash columns
    sqlBuilder.append(
        """
        SELECT extension_id, display_name, description, extension_type, filename,
               media_type, file_size, file_hash, plugin_content, status, owner_id,
               created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.extension
         WHERE 1=1
        """);

    // Add owner filter if provided
    if (ownerId != null) {
      sqlBuilder.append(" AND owner_id = ?");
      params.add(ownerId);
    }

    // Add name pattern filter if provided (case-insensitive)
    if (namePattern != null && !namePattern.isEmpty()) {
      // The pattern is bound as given, so the caller's % and _ act as wildcards and a backslash
      // escapes them. The Java literal yields the SQL escape character '\'.
      sqlBuilder.append(" AND display_name ILIKE ? ESCAPE '\\'");
      params.add(namePattern);
    }

    // The count query is captured here, before ORDER BY and LIMIT/OFFSET are appended. It
    // therefore carries only the filter placeholders, in the same order as the start of params.
    String countSql = "SELECT COUNT(*) FROM (" + sqlBuilder + ") AS filtered_extensions";

    // Add ORDER BY clause (using whitelisted sort fields)
    if (sortBy != null && !sortBy.isEmpty()) {
      // sortBy is concatenated into the SQL, so only names returned by the whitelist may reach
      // this point. An unknown name silently sorts by created_at.
      sortBy = sanitizeSortField(sortBy);
      sqlBuilder.append(" ORDER BY ").append(sortBy).append(sortAscending ? " ASC" : " DESC");
      // Always add extension_id as tie-breaker for consistent pagination
      sqlBuilder.append(", extension_id ").append(sortAscending ? "ASC" : "DESC");
    } else {
      // Default sort by created_at DESC, then extension_id DESC for consistency
      sqlBuilder.append(" ORDER BY created_at DESC, extension_id DESC");
    }

    // Add pagination
    sqlBuilder.append(" LIMIT ? OFFSET ?");
    // The LIMIT value must go before OFFSET to match the placeholder order "LIMIT ? OFFSET ?".
    params.add(limit);
    params.add(offset);

    try {
      // First, get total count with same filters but no pagination
      long totalCount = 0;
      try (PreparedStatement countStmt = conn.prepareStatement(countSql)) {
        for (int i = 0; i < params.size() - 2; i++) { // Exclude LIMIT/OFFSET params
          countStmt.setObject(i + 1, params.get(i));
        }

        try (ResultSet countRs = countStmt.executeQuery()) {
          if (countRs.next()) {
            totalCount = countRs.getLong(1);
          }
        }
      }

      // Now execute the main query with pagination
      List<Extension> extensions = new ArrayList<>();
      try (PreparedStatement dataStmt = conn.prepareStatement(sqlBuilder.toString())) {
        for (int i = 0; i < params.size(); i++) {
          dataStmt.setObject(i + 1, params.get(i));
        }

        try (ResultSet rs = dataStmt.executeQuery()) {
          while (rs.next()) {
            StatusOr<Extension> extensionOr = extractExtension(rs);
            if (extensionOr.isNotOk()) {
              return StatusOr.ofStatus(extensionOr.getStatus());
            }
            extensions.add(extensionOr.getValue());
          }
        }
      }

      return StatusOr.ofValue(new QueryResult(extensions, totalCount));

    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  /**
   * Validates and sanitizes sort field against a whitelist.
   *
   * @param sortField The requested sort field
   * @return Sanitized sort field that's safe for SQL
   */
  private static String sanitizeSortField(String sortField) {
    // Define allowed sort fields (whitelist approach for security)
    Map<String, String> allowedFields = new HashMap<>();
    allowedFields.put("display_name", "display_name");
    allowedFields.put("created_at", "created_at");
    allowedFields.put("updated_at", "updated_at");
    // created_time is accepted as an alias and maps to the created_at column.
    allowedFields.put("created_time", "created_at"); // alias for created_at
    allowedFields.put("extension_type", "extension_type");
    allowedFields.put("status", "status");
    allowedFields.put("file_size", "file_size");
    allowedFields.put("filename", "filename");

    // Default to created_at if field not found or invalid
    return allowedFields.getOrDefault(sortField.toLowerCase(Locale.ROOT), "created_at");
  }

  /**
   * Represents the result of a paginated extension query with total count.
   */
  public static class QueryResult {
    private final List<Extension> extensions;
    private final long totalCount;

    public QueryResult(List<Extension> extensions, long totalCount) {
      // The list is copied into an immutable list, so later changes to the caller's list do not
      // affect the result.
      this.extensions = ImmutableList.copyOf(extensions);
      this.totalCount = totalCount;
    }

    public List<Extension> getExtensions() {
      return extensions;
    }

    public long getTotalCount() {
      return totalCount;
    }

    /**
     * The limit argument is not used. Example: offset 20, 10 rows returned, total 35 gives 30 <
     * 35, so there are more rows.
     */
    public boolean hasMore(int offset, int limit) {
      return offset + extensions.size() < totalCount;
    }

    /**
     * Example: offset 20, limit 10, 10 rows returned, total 35 gives 30. This returns -1 whenever
     * hasMore is false.
     */
    public int getNextOffset(int offset, int limit) {
      if (hasMore(offset, limit)) {
        return offset + Math.min(limit, extensions.size());
      }
      return -1; // No more pages
    }
  }
}
