/*
 * Stores dense embedding pointers and runs nearest-neighbour queries on them through JDBC and
 * pgvector. save batches upserts keyed on the (chunk_id, embedder_id) pair. vectorSearchWithSpaces
 * turns autocommit off so that one transaction-local iterative-scan setting covers all of its
 * queries. It then runs one generated query per filtered space and one shared query for all
 * unfiltered spaces, and collects their rows through search into a single list that it sorts and
 * trims to topK. scoreMultipleEmbedderChunks reuses one prepared statement per embedder to get
 * distances for chosen chunks only.
 */
package com.lanvivio.db;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.DbExceptionUtil;
import com.lanvivio.db.util.DbUtil;
import com.lanvivio.retrieval.sql.ModelKind;
import com.lanvivio.retrieval.sql.PostgreSQLGenerator;
import com.lanvivio.retrieval.sql.TableSpec;
import com.lanvivio.retrieval.vector.SpaceFilter;
import com.lanvivio.vector.DenseFloat32Vector;
import com.pgvector.PGvector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jooq.SQLDialect;
import org.jooq.SelectQuery;
import org.jooq.conf.ParamType;
import org.jooq.impl.DSL;

/**
 * Static methods for persisting and searching {@link DenseChunkPointer} records (table
 * lanvivio.dense_chunk_pointer, vector(1536) with an HNSW inner-product index).
 */
public final class DenseChunkPointers {

  /**
   * Used only by search, to turn the metadata text read back from jsonb into a tree.
   */
  private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

  private DenseChunkPointers() {
    // Prevent instantiation
  }

  /** Identifies the vector of one chunk under one embedder. */
  public record EmbedderChunkKey(UUID embedderId, UUID chunkId) {}

  /**
   * Saves pointers in one batch. A chunk already embedded by the same embedder gets its vector and
   * metadata replaced.
   *
   * @return the number of rows inserted or updated
   */
  public static StatusOr<Integer> save(Connection conn, List<DenseChunkPointer> pointers) {
    // On conflict only the vector, metadata and update audit fields change, so pointer_id,
    // space_id and the creation audit fields keep their first-saved values. Placeholders 7 to 10
    // are left for the audit columns, which DbUtil.setAuditInfo fills from index 7.
    String sql = """
        INSERT INTO lanvivio.dense_chunk_pointer
               (pointer_id, embedder_id, space_id, chunk_id, embedding_vector, metadata,
                created_at, updated_at, created_by_id, updated_by_id)
        VALUES (?, ?, ?, ?, ?::vector, ?::jsonb, ?, ?, ?, ?)
        ON CONFLICT (chunk_id, embedder_id) DO UPDATE SET
               embedding_vector = EXCLUDED.embedding_vector, metadata = EXCLUDED.metadata,
               updated_at = EXCLUDED.updated_at, updated_by_id = EXCLUDED.updated_by_id
        """;
    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      for (DenseChunkPointer pointer : pointers) {
        stmt.setObject(1, pointer.pointerId());
        stmt.setObject(2, pointer.embedderId());
        stmt.setObject(3, pointer.spaceId());
        stmt.setObject(4, pointer.chunkId());
        // The vector is bound as a PGvector and cast with ?::vector in the SQL.
        stmt.setObject(5, new PGvector(pointer.embeddingVector().toDense()));
        // Metadata is sent as its text form and cast to jsonb, so a null node becomes SQL NULL.
        stmt.setString(6, pointer.metadata() != null ? pointer.metadata().toString() : null);
        DbUtil.setAuditInfo(stmt, 7, pointer.auditInfo());
        stmt.addBatch();
      }
      // The per-row counts of the batch are summed, so an empty pointer list executes nothing and
      // yields 0.
      int saved = 0;
      for (int count : stmt.executeBatch()) {
        saved += count;
      }
      return StatusOr.ofValue(saved);
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  /**
   * Finds the topK pointers of one embedder closest to the query across the given spaces. Spaces
   * without a filter share one query; each filtered space gets its own query from
   * {@link PostgreSQLGenerator}. The searches run with pgvector's relaxed-order iterative index
   * scan, so filters do not starve the HNSW index of rows. The relevance score is the metric's
   * distance (for inner product pgvector's negative inner product), so a smaller score is better.
   */
  public static StatusOr<List<DenseVectorSearchResult>> vectorSearchWithSpaces(
      Connection conn,
      DenseFloat32Vector queryVector,
      UUID embedderId,
      List<SpaceFilter> spaces,
      VectorMetric metric,
      int topK) {
    // Unfiltered spaces are gathered here so that a single ANY(?) query can search all of them.
    List<UUID> unfiltered = new ArrayList<>();
    // Collects rows from every query, for example up to 15 rows for topK = 5 with two filtered
    // spaces and one unfiltered group, before the final sort.
    List<DenseVectorSearchResult> hits = new ArrayList<>();
    // Converted once and reused as the bind value in every query.
    PGvector queryParam = new PGvector(queryVector.toDense());
    TableSpec dense = TableSpec.forKind(ModelKind.DENSE);
    // A copy of the default dense table spec with the caller's metric swapped in, so the generated
    // SQL uses the same operator as the hand-written query.
    TableSpec table = new TableSpec(dense.schema(), dense.name(), dense.alias(), dense.vectorColumn(), metric);
    // Starts as true so that, if reading the mode throws, the finally block turns autocommit back
    // on.
    boolean autoCommit = true;
    try {
      autoCommit = conn.getAutoCommit();
      // set_config with is_local = true lasts only until the transaction ends, so autocommit must
      // be off for the setting to still hold when the later queries run.
      conn.setAutoCommit(false);
      try (PreparedStatement stmt = conn.prepareStatement("SELECT set_config('hnsw.iterative_scan', ?, true)")) {
        stmt.setString(1, IterativeScanOptions.defaults().hnswMode().gucValue());
        stmt.execute();
      }
      // Each filtered space gets its own query limited to topK, because its filter applies to that
      // space alone.
      for (SpaceFilter space : spaces) {
        if (space.filterAst().isEmpty()) {
          unfiltered.add(space.spaceId());
          continue;
        }
        // The generated query is restricted to this one space and this embedder, with topK as its
        // limit.
        SelectQuery<org.jooq.Record> query = new PostgreSQLGenerator().generateSelectWithTable(
            DSL.using(SQLDialect.POSTGRES), queryVector, space.filterAst().get(),
            new PostgreSQLGenerator.QueryOptions(
                ModelKind.DENSE, List.of(space.spaceId()), List.of(embedderId), topK, null),
            table);
        List<Object> params = new ArrayList<>();
        // jOOQ returns the query vector as a DenseFloat32Vector bind value; it is replaced with
        // the PGvector so it binds the same way as in the unfiltered query.
        for (Object value : query.getBindValues()) {
          params.add(value instanceof DenseFloat32Vector ? queryParam : value);
        }
        // INDEXED renders plain ? placeholders in the same order as getBindValues, which is the
        // order of params.
        search(conn, query.getSQL(ParamType.INDEXED), params, hits);
      }
      if (!unfiltered.isEmpty()) {
        // The operator comes from the metric and is inserted into the SQL text, since operators
        // cannot be bound. The vector and metadata are cast to text because search reads them as
        // strings, and search also reads the relevance_score alias.
        String sql = """
            SELECT pointer_id, embedder_id, space_id, chunk_id, embedding_vector::text AS embedding_vector,
                   metadata::text AS metadata, created_at, updated_at, created_by_id, updated_by_id,
                   embedding_vector %s ?::vector AS relevance_score
              FROM lanvivio.dense_chunk_pointer
             WHERE embedder_id = ? AND space_id = ANY (?)
             ORDER BY relevance_score
             LIMIT ?
            """.formatted(metric.getOperator());
        // The values are listed in placeholder order: query vector, embedder, space array, limit.
        search(conn, sql, List.of(queryParam, embedderId,
            conn.createArrayOf("uuid", unfiltered.toArray()), topK), hits);
      }
      // Commits only when this method opened the transaction. Otherwise the caller's transaction
      // goes on, and the scan setting stays in force until that transaction ends.
      if (autoCommit) {
        conn.commit();
      }
    } catch (SQLException e) {
      // Rolls back only a transaction this method started, never the caller's.
      rollbackQuietly(conn, autoCommit);
      return DbExceptionUtil.toStatusOr(e);
    } catch (JsonProcessingException e) {
      rollbackQuietly(conn, autoCommit);
      return StatusOr.ofStatus(Status.internal("Invalid dense_chunk_pointer metadata", e));
    } finally {
      // Runs on success too; when the caller already had autocommit off, this sets it to false
      // again and changes nothing.
      restoreAutoCommit(conn, autoCommit);
    }

    // Relaxed-order scans and separate per-space queries are merged and re-sorted here.
    return StatusOr.ofValue(hits.stream()
        .sorted(Comparator.comparingDouble(DenseVectorSearchResult::relevanceScore))
        .limit(topK)
        .toList());
  }

  /**
   * Scores given chunks against each embedder's query vector, limited to the given spaces. Chunks
   * without a vector for that embedder are absent from the result. Scores follow the convention
   * of {@link #vectorSearchWithSpaces}.
   */
  public static StatusOr<Map<EmbedderChunkKey, Double>> scoreMultipleEmbedderChunks(
      Connection conn,
      Map<UUID, DenseFloat32Vector> queryVectors,
      Map<UUID, Collection<UUID>> embedderChunks,
      Collection<UUID> spaceIds,
      VectorMetric metric) {
    // There is no ORDER BY or LIMIT, so every matching chunk gets a distance.
    String sql = """
        SELECT chunk_id, embedding_vector %s ?::vector AS distance
          FROM lanvivio.dense_chunk_pointer
         WHERE embedder_id = ? AND chunk_id = ANY (?) AND space_id = ANY (?)
        """.formatted(metric.getOperator());
    // Keyed on the embedder as well as the chunk, so one chunk scored under two embedders keeps
    // two separate entries.
    Map<EmbedderChunkKey, Double> scores = new HashMap<>();
    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      for (Map.Entry<UUID, Collection<UUID>> entry : embedderChunks.entrySet()) {
        DenseFloat32Vector queryVector = queryVectors.get(entry.getKey());
        // An embedder with no query vector, or with no chunks, is skipped and so has no entries;
        // empty input maps give an empty map.
        if (queryVector == null || entry.getValue().isEmpty()) {
          continue;
        }
        // All four parameters are reset on each pass because the same statement is executed again
        // for the next embedder.
        stmt.setObject(1, new PGvector(queryVector.toDense()));
        stmt.setObject(2, entry.getKey());
        stmt.setArray(3, conn.createArrayOf("uuid", entry.getValue().toArray()));
        stmt.setArray(4, conn.createArrayOf("uuid", spaceIds.toArray()));
        try (ResultSet rs = stmt.executeQuery()) {
          while (rs.next()) {
            double distance = rs.getDouble("distance");
            // The save conflict target (chunk_id, embedder_id) needs a unique index, so each key
            // is filled at most once per embedder.
            scores.put(new EmbedderChunkKey(entry.getKey(), rs.getObject("chunk_id", UUID.class)),
                distance);
          }
        }
      }
      return StatusOr.ofValue(scores);
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  /**
   * Binds params in order from index 1, maps each row to a result and appends it to the caller's
   * hits list. The vector is rebuilt from its text form through PGvector, and a metadata parse
   * error propagates so that the caller rolls back.
   */
  private static void search(
      Connection conn, String sql, List<Object> params, List<DenseVectorSearchResult> hits)
      throws SQLException, JsonProcessingException {
    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      for (int i = 0; i < params.size(); i++) {
        stmt.setObject(i + 1, params.get(i));
      }
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          String metadata = rs.getString("metadata");
          hits.add(new DenseVectorSearchResult(rs.getDouble("relevance_score"), new DenseChunkPointer(
              rs.getObject("pointer_id", UUID.class),
              rs.getObject("embedder_id", UUID.class),
              rs.getObject("space_id", UUID.class),
              rs.getObject("chunk_id", UUID.class),
              new DenseFloat32Vector(new PGvector(rs.getString("embedding_vector")).toArray()),
              metadata != null ? JSON_MAPPER.readTree(metadata) : null,
              DbUtil.getAuditInfo(rs))));
        }
      }
    }
  }

  /**
   * A false flag means the caller owns the transaction, so it is left for the caller to end.
   */
  private static void rollbackQuietly(Connection conn, boolean autoCommit) {
    if (autoCommit) {
      try {
        conn.rollback();
      } catch (SQLException ignored) {
        // The original error is reported instead.
      }
    }
  }

  private static void restoreAutoCommit(Connection conn, boolean autoCommit) {
    try {
      conn.setAutoCommit(autoCommit);
    } catch (SQLException ignored) {
      // The connection is broken; the pool discards it.
    }
  }
}
