/*
 * Writes and reads lanvivio.memory_chunk rows over a connection the caller supplies, and reports
 * failures as StatusOr. saveAll replaces the chunks of every memory it touches by deleting first
 * and then inserting in one batch. updateVectorStatus changes the status of many chunks at once,
 * and loadByIds reads chunks back. No method manages the transaction, so saveAll's delete and
 * insert hold together only when the caller runs them inside one.
 */
package com.lanvivio.db;

import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.DbExceptionUtil;
import com.lanvivio.db.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/**
 * Static methods for loading and persisting {@link MemoryChunk} records (table lanvivio.memory_chunk).
 */
public final class MemoryChunks {

  private MemoryChunks() {
    // Prevent instantiation
  }

  /**
   * Saves the chunks of a processing run in one batch. Chunks left by an earlier run of the same
   * memories are removed first (with their vectors, by cascade), so a retried job does not leave
   * duplicates. NUL characters, which PostgreSQL text rejects, are dropped from the chunk text.
   *
   * @return the number of chunks inserted
   */
  public static StatusOr<Integer> saveAll(Connection conn, List<MemoryChunk> chunks) {
    // A chunk is removed if either its memory is in the batch or its own ID is, so a chunk ID
    // being saved under another memory is cleared too before it is inserted again.
    String deleteSql = """
        DELETE FROM lanvivio.memory_chunk
         WHERE memory_id = ANY (?) OR chunk_id = ANY (?)
        """;
    String insertSql = """
        INSERT INTO lanvivio.memory_chunk
               (chunk_id, memory_id, chunk_sequence_number, chunk_text, vector_status,
                start_offset, end_offset, created_at, updated_at, created_by_id, updated_by_id)
        VALUES (?, ?, ?, ?, ?::processing_status_enum, ?, ?, ?, ?, ?, ?)
        """;
    try (PreparedStatement deleteStmt = conn.prepareStatement(deleteSql);
        PreparedStatement stmt = conn.prepareStatement(insertSql)) {
      // distinct() sends each memory ID once: for 20 chunks from 2 memories, the first array holds
      // 2 IDs and the second holds 20.
      deleteStmt.setArray(1, conn.createArrayOf("uuid",
          chunks.stream().map(MemoryChunk::memoryId).distinct().toArray()));
      deleteStmt.setArray(2, conn.createArrayOf("uuid",
          chunks.stream().map(MemoryChunk::chunkId).toArray()));
      // Its row count is discarded; the result reports inserts only.
      deleteStmt.executeUpdate();

      for (MemoryChunk chunk : chunks) {
        stmt.setObject(1, chunk.chunkId());
        stmt.setObject(2, chunk.memoryId());
        stmt.setInt(3, chunk.chunkSequenceNumber());
        stmt.setString(4, DbUtil.stripNul(chunk.chunkText()));
        stmt.setString(5, chunk.vectorStatus().toDbValue());
        stmt.setInt(6, chunk.startOffset());
        stmt.setInt(7, chunk.endOffset());
        // The audit values fill placeholders 8 to 11, the last four columns.
        DbUtil.setAuditInfo(stmt, 8, chunk.auditInfo());
        stmt.addBatch();
      }
      int saved = 0;
      // Summing the per-statement counts gives the inserted total; for 5 chunks that each report
      // 1, the result is 5.
      for (int count : stmt.executeBatch()) {
        saved += count;
      }
      return StatusOr.ofValue(saved);
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  /** Sets the vector status of the given chunks; returns the number of chunks updated. */
  public static StatusOr<Integer> updateVectorStatus(
      Connection conn, List<UUID> chunkIds, Memory.ProcessingStatus status, UUID updatedById) {
    // updated_at comes from the database clock, not from an AuditInfo passed in.
    String sql = """
        UPDATE lanvivio.memory_chunk
           SET vector_status = ?::processing_status_enum, updated_at = now(), updated_by_id = ?
         WHERE chunk_id = ANY (?)
        """;
    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setString(1, status.toDbValue());
      stmt.setObject(2, updatedById);
      stmt.setArray(3, conn.createArrayOf("uuid", chunkIds.toArray()));
      // IDs that match no row are not reported; compare the count with chunkIds.size() to detect
      // them.
      return StatusOr.ofValue(stmt.executeUpdate());
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  /** Loads the chunks with the given IDs, in no particular order; unknown IDs are skipped. */
  public static StatusOr<List<MemoryChunk>> loadByIds(Connection conn, List<UUID> chunkIds) {
    String sql = """
        SELECT chunk_id, memory_id, chunk_sequence_number, chunk_text, vector_status,
               start_offset, end_offset, created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.memory_chunk
         WHERE chunk_id = ANY (?)
        """;
    try {
      // The chunkIds array is the single parameter, bound to the ANY clause. createArrayOf can
      // throw before the query runs, which is why the call sits inside the try.
      return DbUtil.queryList(conn, sql, "memory_chunk", rs -> new MemoryChunk(
          rs.getObject("chunk_id", UUID.class),
          rs.getObject("memory_id", UUID.class),
          rs.getInt("chunk_sequence_number"),
          rs.getString("chunk_text"),
          Memory.ProcessingStatus.fromDbValue(rs.getString("vector_status")),
          rs.getInt("start_offset"),
          rs.getInt("end_offset"),
          DbUtil.getAuditInfo(rs)), conn.createArrayOf("uuid", chunkIds.toArray()));
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }
}
