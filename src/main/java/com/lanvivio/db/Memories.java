/*
 * Reads and writes memory rows in lanvivio.memory over a connection the caller supplies, and
 * reports every outcome as a StatusOr instead of throwing. All writes go through bindMemory, which
 * fills the placeholders that INSERT and UPSERT share. All reads go through loadWhere, which fills
 * the content slot of SELECT and hands each row to extractMemory. An SQLException becomes a status
 * through DbExceptionUtil, and a protobuf JSON failure becomes INVALID_ARGUMENT. No method
 * commits, rolls back or closes the connection, so the caller owns the transaction.
 */
package com.lanvivio.db;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.DbExceptionUtil;
import com.lanvivio.db.util.DbUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Struct;
import com.google.protobuf.util.JsonFormat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Static methods for loading and persisting {@link Memory} records (table lanvivio.memory).
 * Metadata and chunking config are stored as protobuf JSON.
 */
public final class Memories {

  /**
   * The fourteen placeholders are bound by position in bindMemory, which sets 1 to 10 and passes
   * index 11 to DbUtil.setAuditInfo for the audit columns, so the column order here and those
   * indexes must change together. The casts let the JSON and enum values bind as plain strings.
   */
  private static final String INSERT = """
      INSERT INTO lanvivio.memory
             (memory_id, space_id, original_content, original_content_length,
              original_content_sha256, original_content_ref, content_type, metadata,
              chunking_config, processing_status, created_at, updated_at, created_by_id,
              updated_by_id)
      VALUES (?, ?, ?, ?, ?, ?, ?, ?::jsonb, ?::jsonb, ?::processing_status_enum, ?, ?, ?, ?)
      """;

  /**
   * Appended straight onto INSERT, so it shares the same placeholders, and the text block's
   * trailing newline separates the two clauses. created_at and created_by_id are missing from the
   * SET list, so an overwrite keeps the first creation audit fields and replaces everything else,
   * content included.
   */
  private static final String UPSERT = INSERT + """
      ON CONFLICT (memory_id) DO UPDATE SET
             space_id = EXCLUDED.space_id, original_content = EXCLUDED.original_content,
             original_content_length = EXCLUDED.original_content_length,
             original_content_sha256 = EXCLUDED.original_content_sha256,
             original_content_ref = EXCLUDED.original_content_ref,
             content_type = EXCLUDED.content_type, metadata = EXCLUDED.metadata,
             chunking_config = EXCLUDED.chunking_config,
             processing_status = EXCLUDED.processing_status,
             updated_at = EXCLUDED.updated_at, updated_by_id = EXCLUDED.updated_by_id
      """;

  /** The content column is given as a placeholder so loads can leave the bytes out. */
  private static final String SELECT = """
      SELECT memory_id, space_id, %s AS original_content, original_content_length,
             original_content_sha256, original_content_ref, content_type,
             metadata::text AS metadata, chunking_config::text AS chunking_config,
             processing_status, created_at, updated_at, created_by_id, updated_by_id
        FROM lanvivio.memory
      """;

  private Memories() {
    // Prevent instantiation
  }

  /**
   * Saves a memory. FAIL_ON_CONFLICT is a plain INSERT, so an existing memory_id yields an
   * ALREADY_EXISTS status. A missing content length and SHA-256 are computed from the content.
   */
  public static StatusOr<Integer> save(Connection conn, Memory memory, ConflictMode conflictMode) {
    // The SQL string is the only difference between the modes; any mode other than UPSERT takes
    // the plain INSERT.
    try (PreparedStatement stmt = conn.prepareStatement(
        conflictMode == ConflictMode.UPSERT ? UPSERT : INSERT)) {
      // Binding runs before anything reaches the database, so a metadata printing failure leaves
      // the table untouched.
      bindMemory(stmt, memory);
      // This is the driver's affected-row count for the single statement.
      return StatusOr.ofValue(stmt.executeUpdate());
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    } catch (InvalidProtocolBufferException e) {
      // Reported as a fault in the caller's input rather than a database failure.
      return StatusOr.ofStatus(Status.invalidArgument("Invalid memory metadata", e));
    }
  }

  /** Indexes into {@code memories} that were not saved because their memory_id already exists. */
  public record BatchSaveResult(int saved, Set<Integer> failedIndexes) {}

  /**
   * Saves memories in one batch. With FAIL_ON_CONFLICT an existing memory_id does not fail the
   * batch; that memory's index is reported in {@link BatchSaveResult#failedIndexes()}.
   */
  public static StatusOr<BatchSaveResult> batchSave(
      Connection conn, List<Memory> memories, ConflictMode conflictMode) {
    // Unlike save, FAIL_ON_CONFLICT here appends DO NOTHING. A duplicate ID then gives its row a
    // count of 0 instead of aborting the whole batch with an error.
    String sql = conflictMode == ConflictMode.UPSERT
        ? UPSERT
        : INSERT + "ON CONFLICT (memory_id) DO NOTHING";
    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      for (Memory memory : memories) {
        bindMemory(stmt, memory);
        stmt.addBatch();
      }
      // counts follows the order of memories, which is what lets position i be reported as a
      // failed index.
      int[] counts = stmt.executeBatch();
      int saved = 0;
      Set<Integer> failedIndexes = new HashSet<>();
      // For three memories where the second ID already exists, counts is [1, 0, 1], which gives
      // saved 2 and failedIndexes {1}.
      for (int i = 0; i < counts.length; i++) {
        if (counts[i] == 0) {
          failedIndexes.add(i);
        } else {
          saved++;
        }
      }
      // Set.copyOf hands back an unmodifiable copy, so the caller cannot change the reported
      // indexes.
      return StatusOr.ofValue(new BatchSaveResult(saved, Set.copyOf(failedIndexes)));
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    } catch (InvalidProtocolBufferException e) {
      return StatusOr.ofStatus(Status.invalidArgument("Invalid memory metadata", e));
    }
  }

  /** Loads a memory including its content. */
  public static StatusOr<Optional<Memory>> loadById(Connection conn, UUID memoryId) {
    return loadById(conn, memoryId, true);
  }

  /** Without content the bytes are null; length and SHA-256 are still loaded. */
  public static StatusOr<Optional<Memory>> loadById(Connection conn, UUID memoryId, boolean includeContent) {
    // memory_id is the conflict key of the upsert, so at most one row matches, and findFirst
    // either takes it or yields empty.
    return loadWhere(conn, includeContent, "WHERE memory_id = ?", memoryId)
        .map(memories -> memories.stream().findFirst());
  }

  /** Loads memories with content, keyed by ID; IDs without a row are absent. */
  public static StatusOr<Map<UUID, Memory>> batchLoadById(Connection conn, Collection<UUID> memoryIds) {
    try {
      // The whole ID collection goes as one uuid array bound to ANY, so this is a single query
      // whatever its size. An ID repeated in the input still matches its row once, and IDs with no
      // row are simply not keys of the map.
      return loadWhere(conn, true, "WHERE memory_id = ANY (?)", uuidArray(conn, memoryIds))
          .map(memories -> Maps.uniqueIndex(memories, Memory::memoryId));
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  /** Loads only the ID and space ID of each memory, keyed by memory ID. */
  public static StatusOr<Map<UUID, MemoryIdInfo>> batchLoadByIdIdsOnly(
      Connection conn, Collection<UUID> memoryIds) {
    // Skips SELECT and extractMemory entirely and reads only two columns per row, so no content,
    // JSON or status is parsed.
    try (PreparedStatement stmt = conn.prepareStatement(
        "SELECT memory_id, space_id FROM lanvivio.memory WHERE memory_id = ANY (?)")) {
      stmt.setArray(1, uuidArray(conn, memoryIds));
      try (ResultSet rs = stmt.executeQuery()) {
        // LinkedHashMap keeps rows in the order the database returns them; with no ORDER BY, that
        // order is unspecified.
        Map<UUID, MemoryIdInfo> result = new LinkedHashMap<>();
        while (rs.next()) {
          UUID memoryId = rs.getObject("memory_id", UUID.class);
          result.put(memoryId, new MemoryIdInfo(memoryId, rs.getObject("space_id", UUID.class)));
        }
        return StatusOr.ofValue(result);
      }
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  /** Deletes a memory; its chunks and their vectors go with it (ON DELETE CASCADE). */
  public static StatusOr<Integer> delete(Connection conn, UUID memoryId) {
    // Returns 0 when no memory has this ID.
    return update(conn, "DELETE FROM lanvivio.memory WHERE memory_id = ?", memoryId);
  }

  /**
   * Returns the total rows deleted; IDs without a row add nothing, so the count can be less than
   * memoryIds.size().
   */
  public static StatusOr<Integer> batchDelete(Connection conn, Collection<UUID> memoryIds) {
    try {
      return update(conn, "DELETE FROM lanvivio.memory WHERE memory_id = ANY (?)",
          uuidArray(conn, memoryIds));
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  /**
   * updated_at comes from the database clock through now() rather than from an AuditInfo. The
   * parameters follow the placeholder order: status, then updater, then ID. Returns 0 when the
   * memory does not exist.
   */
  public static StatusOr<Integer> updateProcessingStatus(
      Connection conn, UUID memoryId, Memory.ProcessingStatus status, UUID updatedById) {
    return update(conn, """
        UPDATE lanvivio.memory
           SET processing_status = ?::processing_status_enum, updated_at = now(), updated_by_id = ?
         WHERE memory_id = ?
        """, status.toDbValue(), updatedById, memoryId);
  }

  /**
   * Lists the memories of a space page by page, optionally only those with one processing status
   * (UNSPECIFIED means no status filter). Sorts by a whitelisted column, created_at DESC by
   * default, with memory_id as tie-breaker.
   */
  public static StatusOr<QueryResult> queryBySpaceId(
      Connection conn,
      UUID spaceId,
      Memory.@Nullable ProcessingStatus status,
      @Nullable String sortBy,
      boolean sortAscending,
      int offset,
      int limit,
      boolean includeContent) {
    // where and params grow together: each ? appended to where needs its value added to params at
    // the same position.
    String where = "WHERE space_id = ?";
    List<Object> params = new ArrayList<>();
    params.add(spaceId);
    // Both null and UNSPECIFIED leave out the status filter.
    if (status != null && status != Memory.ProcessingStatus.UNSPECIFIED) {
      where += " AND processing_status = ?::processing_status_enum";
      params.add(status.toDbValue());
    }

    // The count runs as its own query with the same filter but no ORDER BY or LIMIT, so totalCount
    // covers every matching row, not just this page.
    long totalCount;
    try (PreparedStatement countStmt = conn.prepareStatement(
        "SELECT COUNT(*) FROM lanvivio.memory " + where)) {
      for (int i = 0; i < params.size(); i++) {
        countStmt.setObject(i + 1, params.get(i));
      }
      try (ResultSet rs = countStmt.executeQuery()) {
        // COUNT(*) always yields exactly one row, so the result of next() need not be checked.
        rs.next();
        totalCount = rs.getLong(1);
      }
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }

    String direction = sortAscending ? " ASC" : " DESC";
    // sortBy never reaches the SQL as given: sanitizeSortField maps it to one of a fixed set of
    // column names. memory_id breaks ties, so rows with equal sort values keep the same order from
    // page to page.
    String orderBy = sortBy != null && !sortBy.isEmpty()
        ? " ORDER BY " + sanitizeSortField(sortBy) + direction + ", memory_id" + direction
        : " ORDER BY created_at" + direction + ", memory_id" + direction;
    // limit and offset go last because LIMIT ? OFFSET ? ends the SQL. With a status filter, for
    // example, the parameters are spaceId, status, limit, offset.
    params.add(limit);
    params.add(offset);
    return loadWhere(conn, includeContent, where + orderBy + " LIMIT ? OFFSET ?", params.toArray())
        .map(memories -> new QueryResult(memories, totalCount));
  }

  /** Maps a requested sort field to a column; unknown names sort by created_at. */
  private static String sanitizeSortField(String sortField) {
    // Matching ignores case, so "Updated_At" sorts by updated_at, and "updated_time" is accepted
    // as another name for that column.
    return switch (sortField.toLowerCase(Locale.ROOT)) {
      case "updated_at", "updated_time" -> "updated_at";
      case "content_type" -> "content_type";
      case "processing_status" -> "processing_status";
      case "original_content_length" -> "original_content_length";
      default -> "created_at";
    };
  }

  /** The result of a paginated memory query with the total count of matching memories. */
  public static class QueryResult {
    private final List<Memory> memories;
    private final long totalCount;

    public QueryResult(List<Memory> memories, long totalCount) {
      // ImmutableList.copyOf gives an unmodifiable list and rejects null elements.
      this.memories = ImmutableList.copyOf(memories);
      this.totalCount = totalCount;
    }

    public List<Memory> getMemories() {
      return memories;
    }

    public boolean hasMore(int offset, int limit) {
      // Example: with offset 20, 10 memories returned and totalCount 35, 30 < 35, so there is
      // more.
      return offset + memories.size() < totalCount;
    }

    /** Returns -1 whenever hasMore is false. */
    public int getNextOffset(int offset, int limit) {
      if (hasMore(offset, limit)) {
        // Advances by the number of memories actually returned when that is smaller than limit.
        // With offset 20, limit 10 and 10 memories, the next offset is 30.
        return offset + Math.min(limit, memories.size());
      }
      return -1;
    }
  }

  /**
   * Binds each value by position with setObject, leaving its SQL type to the driver, and returns
   * the affected-row count.
   */
  private static StatusOr<Integer> update(Connection conn, String sql, Object... params) {
    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) {
        stmt.setObject(i + 1, params[i]);
      }
      return StatusOr.ofValue(stmt.executeUpdate());
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  private static java.sql.Array uuidArray(Connection conn, Collection<UUID> ids) throws SQLException {
    // The array is typed uuid so it can be compared with memory_id in = ANY (?).
    return conn.createArrayOf("uuid", ids.toArray());
  }

  private static void bindMemory(PreparedStatement stmt, Memory memory)
      throws SQLException, InvalidProtocolBufferException {
    // Derivation happens only when content is present and the length is absent. A memory that
    // already carries a length is bound as given, SHA-256 included.
    if (memory.originalContent() != null && memory.originalContentLength() == null) {
      // The 9-argument constructor derives length and SHA-256 from the content.
      memory = new Memory(memory.memoryId(), memory.spaceId(), memory.originalContent(),
          memory.originalContentRef(), memory.contentType(), memory.metadata(),
          memory.chunkingConfig(), memory.processingStatus(), memory.auditInfo());
    }
    stmt.setObject(1, memory.memoryId());
    stmt.setObject(2, memory.spaceId());
    stmt.setBytes(3, memory.originalContent());
    // setObject with Types.BIGINT lets a null length bind as SQL NULL, which setLong could not do.
    stmt.setObject(4, memory.originalContentLength(), Types.BIGINT);
    stmt.setBytes(5, memory.originalContentSha256());
    stmt.setString(6, memory.originalContentRef());
    stmt.setString(7, memory.contentType());
    // Null metadata binds as SQL NULL rather than an empty JSON object; printing a Struct can
    // throw InvalidProtocolBufferException.
    stmt.setString(8, memory.metadata() != null ? JsonFormat.printer().print(memory.metadata()) : null);
    stmt.setString(9, DbUtil.chunkingConfigToJson(memory.chunkingConfig()));
    // processingStatus is dereferenced, so it must not be null; the SQL casts its database value
    // to processing_status_enum.
    stmt.setString(10, memory.processingStatus().toDbValue());
    // Placeholders from 11 on are the audit columns created_at, updated_at, created_by_id and
    // updated_by_id, the last four in INSERT.
    DbUtil.setAuditInfo(stmt, 11, memory.auditInfo());
  }

  private static StatusOr<List<Memory>> loadWhere(
      Connection conn, boolean includeContent, String where, Object... params) {
    // Without content, a typed NULL takes the column's place, so the row shape and extractMemory
    // stay the same while the bytes are never sent.
    String sql = SELECT.formatted(includeContent ? "original_content" : "NULL::bytea") + where;
    return DbUtil.queryList(conn, sql, "memory", Memories::extractMemory, params);
  }

  private static Memory extractMemory(ResultSet rs) throws SQLException, InvalidProtocolBufferException {
    // getLong returns 0 for SQL NULL, so wasNull is needed to tell a missing length from a zero
    // length.
    long contentLength = rs.getLong("original_content_length");
    Long originalContentLength = rs.wasNull() ? null : contentLength;
    String metadataJson = rs.getString("metadata");
    Struct metadata = null;
    // Metadata arrives as text through the metadata::text alias and is parsed back into a Struct;
    // SQL NULL stays null.
    if (metadataJson != null) {
      Struct.Builder builder = Struct.newBuilder();
      JsonFormat.parser().merge(metadataJson, builder);
      metadata = builder.build();
    }
    // Length and SHA-256 are taken as stored, with nothing recomputed, which is what lets a load
    // without content still report them.
    return new Memory(
        rs.getObject("memory_id", UUID.class),
        rs.getObject("space_id", UUID.class),
        rs.getBytes("original_content"),
        originalContentLength,
        rs.getBytes("original_content_sha256"),
        rs.getString("original_content_ref"),
        rs.getString("content_type"),
        metadata,
        DbUtil.chunkingConfigFromJson(rs.getString("chunking_config")),
        Memory.ProcessingStatus.fromDbValue(rs.getString("processing_status")),
        DbUtil.getAuditInfo(rs));
  }
}
