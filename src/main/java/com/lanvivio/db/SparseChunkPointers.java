/*
 * Stores sparse embedding vectors of chunks, one row per chunk and embedder, and runs distance
 * searches and scoring over them with pgvector operators. Vectors cross the JDBC boundary as
 * PGsparsevec, which the two private helpers at the end convert to and from SparseFloat32Vector.
 * vectorSearchWithSpaces splits the spaces into filtered and unfiltered ones. Each filtered space
 * gets its own jOOQ query from filteredSearch, and the unfiltered spaces share one hand-written
 * query. All of them go through search, which appends rows to one shared hit list that is then
 * sorted and cut to topK. Every public method returns SQL failures as a StatusOr status instead of
 * throwing.
 */
package com.lanvivio.db;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.DbExceptionUtil;
import com.lanvivio.db.util.DbUtil;
import com.lanvivio.db.util.jooq.VectorTypes;
import com.lanvivio.retrieval.filter.ast.Expr;
import com.lanvivio.retrieval.sql.PostgreSQLGenerator;
import com.lanvivio.retrieval.vector.SpaceFilter;
import com.lanvivio.vector.SparseFloat32Vector;
import com.pgvector.PGsparsevec;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jooq.Field;
import org.jooq.SQLDialect;
import org.jooq.SelectQuery;
import org.jooq.conf.ParamType;
import org.jooq.impl.DSL;

/**
 * Static methods for persisting and searching {@link SparseChunkPointer} records (table
 * lanvivio.sparse_chunk_pointer, sparsevec(524288), no vector index).
 */
public final class SparseChunkPointers {

  /**
   * Shared parser for the metadata column's text; search turns each row's metadata into a JSON
   * tree through it.
   */
  private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

  private SparseChunkPointers() {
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
  public static StatusOr<Integer> save(Connection conn, List<SparseChunkPointer> pointers) {
    // The upsert is keyed on (chunk_id, embedder_id), so saving the same chunk again for the same
    // embedder keeps the stored pointer_id, space_id, created_at and created_by_id. Only the
    // vector, the metadata and the update audit columns are replaced.
    String sql = """
        INSERT INTO lanvivio.sparse_chunk_pointer
               (pointer_id, embedder_id, space_id, chunk_id, embedding_vector, metadata,
                created_at, updated_at, created_by_id, updated_by_id)
        VALUES (?, ?, ?, ?, ?::sparsevec, ?::jsonb, ?, ?, ?, ?)
        ON CONFLICT (chunk_id, embedder_id) DO UPDATE SET
               embedding_vector = EXCLUDED.embedding_vector, metadata = EXCLUDED.metadata,
               updated_at = EXCLUDED.updated_at, updated_by_id = EXCLUDED.updated_by_id
        """;
    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      for (SparseChunkPointer pointer : pointers) {
        stmt.setObject(1, pointer.pointerId());
        stmt.setObject(2, pointer.embedderId());
        stmt.setObject(3, pointer.spaceId());
        stmt.setObject(4, pointer.chunkId());
        // The vector is bound as a PGsparsevec and cast by ?::sparsevec. Metadata is bound as JSON
        // text for the jsonb cast, and null metadata binds SQL NULL.
        stmt.setObject(5, toPGsparsevec(pointer.embeddingVector()));
        stmt.setString(6, pointer.metadata() != null ? pointer.metadata().toString() : null);
        // Fills parameters 7 to 10 in the order created_at, updated_at, created_by_id,
        // updated_by_id, which matches the column list.
        DbUtil.setAuditInfo(stmt, 7, pointer.auditInfo());
        stmt.addBatch();
      }
      int saved = 0;
      // The batch yields one update count per pointer, and the counts are summed. For example, two
      // new chunks and one re-saved chunk give 1 + 1 + 1 = 3.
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
   * statement: {@link PostgreSQLGenerator} binds its query vector as a dense vector, so only its
   * filter emitters are reused here. The relevance score is the metric's distance (for inner
   * product pgvector's negative inner product), so a smaller score is better.
   */
  public static StatusOr<List<SparseVectorSearchResult>> vectorSearchWithSpaces(
      Connection conn,
      SparseFloat32Vector queryVector,
      UUID embedderId,
      List<SpaceFilter> spaces,
      VectorMetric metric,
      int topK) {
    // unfiltered collects the IDs of spaces with no filter so they can share one query. hits
    // gathers the rows of every query run below.
    List<UUID> unfiltered = new ArrayList<>();
    List<SparseVectorSearchResult> hits = new ArrayList<>();
    // Converted once and reused as the query parameter of every search in this call.
    PGsparsevec queryParam = toPGsparsevec(queryVector);
    try {
      // Each query is limited to topK on its own. With topK 3, two filtered spaces and some
      // unfiltered ones, up to 9 hits can be collected; only the 3 smallest scores survive the
      // final sort.
      for (SpaceFilter space : spaces) {
        if (space.filterAst().isEmpty()) {
          unfiltered.add(space.spaceId());
          continue;
        }
        SelectQuery<org.jooq.Record> query = filteredSearch(
            queryVector, embedderId, space.spaceId(), space.filterAst().get(), metric, topK);
        List<Object> params = new ArrayList<>();
        // jOOQ lists its bind values in placeholder order. The query vector it holds is swapped
        // for queryParam, the same PGsparsevec form the unfiltered query binds, and every other
        // value passes through unchanged.
        for (Object value : query.getBindValues()) {
          params.add(value instanceof SparseFloat32Vector ? queryParam : value);
        }
        // INDEXED renders positional ? placeholders, so the SQL lines up with params by position.
        search(conn, query.getSQL(ParamType.INDEXED), params, hits);
      }
      if (!unfiltered.isEmpty()) {
        // The metric operator is formatted into the SQL text rather than bound. The parameters are
        // the query vector, the embedder, the space array and the limit, in that order. The vector
        // and metadata are cast to text because search parses both from strings.
        String sql = """
            SELECT pointer_id, embedder_id, space_id, chunk_id, embedding_vector::text AS embedding_vector,
                   metadata::text AS metadata, created_at, updated_at, created_by_id, updated_by_id,
                   embedding_vector %s ?::sparsevec AS relevance_score
              FROM lanvivio.sparse_chunk_pointer
             WHERE embedder_id = ? AND space_id = ANY (?)
             ORDER BY relevance_score
             LIMIT ?
            """.formatted(metric.getOperator());
        // All unfiltered spaces go in as one uuid array for the = ANY (?) test.
        search(conn, sql, List.of(queryParam, embedderId,
            conn.createArrayOf("uuid", unfiltered.toArray()), topK), hits);
      }
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    } catch (JsonProcessingException e) {
      // A row whose metadata is not valid JSON fails the whole search, and any hits gathered so
      // far are dropped.
      return StatusOr.ofStatus(Status.internal("Invalid sparse_chunk_pointer metadata", e));
    }

    // The separate per-space queries are merged and re-sorted here.
    return StatusOr.ofValue(hits.stream()
        .sorted(Comparator.comparingDouble(SparseVectorSearchResult::relevanceScore))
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
      Map<UUID, SparseFloat32Vector> queryVectors,
      Map<UUID, Collection<UUID>> embedderChunks,
      Collection<UUID> spaceIds,
      VectorMetric metric) {
    // One prepared statement is reused for every embedder, with all four parameters rebound on
    // each pass. An empty spaceIds gives an empty array, which ANY never matches, so no scores are
    // returned.
    String sql = """
        SELECT chunk_id, embedding_vector %s ?::sparsevec AS distance
          FROM lanvivio.sparse_chunk_pointer
         WHERE embedder_id = ? AND chunk_id = ANY (?) AND space_id = ANY (?)
        """.formatted(metric.getOperator());
    Map<EmbedderChunkKey, Double> scores = new HashMap<>();
    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      for (Map.Entry<UUID, Collection<UUID>> entry : embedderChunks.entrySet()) {
        SparseFloat32Vector queryVector = queryVectors.get(entry.getKey());
        // Embedders that have no query vector or no chunks are skipped, so their chunks are
        // missing from the result and are not scored as zero.
        if (queryVector == null || entry.getValue().isEmpty()) {
          continue;
        }
        stmt.setObject(1, toPGsparsevec(queryVector));
        stmt.setObject(2, entry.getKey());
        stmt.setArray(3, conn.createArrayOf("uuid", entry.getValue().toArray()));
        stmt.setArray(4, conn.createArrayOf("uuid", spaceIds.toArray()));
        try (ResultSet rs = stmt.executeQuery()) {
          while (rs.next()) {
            double distance = rs.getDouble("distance");
            // The upsert's conflict key implies at most one row per chunk and embedder, so each
            // key is put once and no score is overwritten.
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
   * Binds params from index 1 in list order and appends one result per row to the caller's hits
   * list. The SQL must select the pointer columns under their plain names plus relevance_score.
   * The vector is read as text and parsed back through PGsparsevec.
   */
  private static void search(
      Connection conn, String sql, List<Object> params, List<SparseVectorSearchResult> hits)
      throws SQLException, JsonProcessingException {
    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      for (int i = 0; i < params.size(); i++) {
        stmt.setObject(i + 1, params.get(i));
      }
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          String metadata = rs.getString("metadata");
          hits.add(new SparseVectorSearchResult(rs.getDouble("relevance_score"), new SparseChunkPointer(
              rs.getObject("pointer_id", UUID.class),
              rs.getObject("embedder_id", UUID.class),
              rs.getObject("space_id", UUID.class),
              rs.getObject("chunk_id", UUID.class),
              toSparseFloat32Vector(new PGsparsevec(rs.getString("embedding_vector"))),
              metadata != null ? JSON_MAPPER.readTree(metadata) : null,
              DbUtil.getAuditInfo(rs))));
        }
      }
    }
  }

  /**
   * The select of the generator, over the sparse table with a sparsevec query parameter, using
   * the generator's lateral metadata slots and filter condition.
   */
  private static SelectQuery<org.jooq.Record> filteredSearch(
      SparseFloat32Vector queryVector, UUID embedderId, UUID spaceId, Expr filter,
      VectorMetric metric, int topK) {
    // Selects the pointer columns under the alias scp with the same names search reads. Because
    // emitCondition needs the binding that prepareFilters returns, prepareFilters must run first.
    PostgreSQLGenerator generator = new PostgreSQLGenerator();
    SelectQuery<org.jooq.Record> query = DSL.using(SQLDialect.POSTGRES).selectQuery();
    query.addFrom(DSL.table(DSL.name("lanvivio", "sparse_chunk_pointer")).as("scp"));
    for (String column : List.of("pointer_id", "embedder_id", "space_id", "chunk_id",
        "embedding_vector", "metadata", "created_at", "updated_at", "created_by_id", "updated_by_id")) {
      query.addSelect(DSL.field(DSL.name("scp", column)));
    }
    // The operator is spliced into the template, and the query vector enters as a bind value typed
    // SPARSE_VECTOR. vectorSearchWithSpaces later finds that value among the bind values and
    // replaces it.
    Field<Double> distance = DSL.field("{0} " + metric.getOperator() + " {1}", Double.class,
        DSL.field(DSL.name("scp", "embedding_vector")), DSL.val(queryVector, VectorTypes.SPARSE_VECTOR));
    query.addSelect(distance.as("relevance_score"));
    PostgreSQLGenerator.FilterBinding binding =
        generator.prepareFilters(query, "scp", "metadata", List.of(filter));
    query.addConditions(DSL.field(DSL.name("scp", "embedder_id"), UUID.class).eq(embedderId));
    query.addConditions(DSL.field(DSL.name("scp", "space_id"), UUID.class).eq(spaceId));
    query.addConditions(generator.emitCondition(binding, filter));
    // Orders by the select alias, so the smallest distance comes first, just as in the unfiltered
    // query.
    query.addOrderBy(DSL.field("relevance_score").asc());
    query.addLimit(topK);
    return query;
  }

  private static PGsparsevec toPGsparsevec(SparseFloat32Vector vector) {
    // Pairs the parallel indices and values arrays in their original order. If an index is
    // repeated, the later value replaces the earlier one. The dimension is passed on so the
    // sparsevec keeps the vector's declared size.
    Map<Integer, Float> elements = new LinkedHashMap<>();
    int[] indices = vector.getIndices();
    float[] values = vector.getValues();
    for (int i = 0; i < indices.length; i++) {
      elements.put(indices[i], values[i]);
    }
    return new PGsparsevec(elements, vector.getDimension());
  }

  private static SparseFloat32Vector toSparseFloat32Vector(PGsparsevec vector) {
    // The reverse of toPGsparsevec: it rebuilds the vector from the parsed indices, values and
    // dimension.
    return new SparseFloat32Vector(vector.getIndices(), vector.getValues(), vector.getDimensions());
  }
}
