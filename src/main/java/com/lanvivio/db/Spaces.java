/*
 * Loads and saves spaces together with their embedder links in lanvivio.space and
 * lanvivio.space_embedder, and returns StatusOr. loadById reads a space and its links in one
 * joined query, folding the repeated space columns into a single Space. save writes the space row,
 * removes links no longer listed and upserts the rest, committing on its own only when the
 * connection was in auto-commit mode. querySpaces counts and pages matching IDs, then calls
 * loadById for each one to build the full spaces. An SQLException becomes a status through
 * DbExceptionUtil.
 */
package com.lanvivio.db;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.DbExceptionUtil;
import com.lanvivio.db.util.DbUtil;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.InvalidProtocolBufferException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Static methods for loading and persisting {@link Space} records with their {@link SpaceEmbedder} links
 * (tables lanvivio.space and lanvivio.space_embedder).
 */
public final class Spaces {

  private Spaces() {
    // Prevent instantiation
  }

  /**
   * Loads a space and its embedders in one round trip. The embedders come in the order they were
   * linked (created_at, then embedder_id).
   */
  public static StatusOr<Optional<Space>> loadById(Connection conn, UUID spaceId) {
    // The LEFT JOIN keeps a space that has no embedders. The se_ aliases keep the link's audit
    // columns apart from the space's, so DbUtil.getAuditInfo can read them with a prefix.
    String sql = """
        SELECT s.space_id, s.owner_id, s.name, s.labels::text AS labels, s.public_read,
               s.default_chunking_config::text AS default_chunking_config,
               s.created_at, s.updated_at, s.created_by_id, s.updated_by_id,
               se.embedder_id, se.default_retrieval_weight, se.created_at AS se_created_at,
               se.updated_at AS se_updated_at, se.created_by_id AS se_created_by_id,
               se.updated_by_id AS se_updated_by_id
          FROM lanvivio.space s
          LEFT JOIN lanvivio.space_embedder se ON se.space_id = s.space_id
         WHERE s.space_id = ?
         ORDER BY se.created_at, se.embedder_id
        """;

    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setObject(1, spaceId);
      try (ResultSet rs = stmt.executeQuery()) {
        // No row means no space has this ID, which is reported as an empty Optional rather than an
        // error.
        if (!rs.next()) {
          return StatusOr.ofValue(Optional.empty());
        }
        ImmutableList.Builder<SpaceEmbedder> spaceEmbedders = ImmutableList.builder();
        // Every row repeats the space columns; a space without embedders gives one row with
        // NULL embedder columns.
        Space first = extractSpace(rs);
        // do-while handles the row the first next() already positioned before advancing; a plain
        // while loop would skip the first embedder.
        do {
          UUID embedderId = rs.getObject("embedder_id", UUID.class);
          // A NULL embedder_id comes only from the single row of a space with no links, and adds
          // nothing to the list.
          if (embedderId != null) {
            spaceEmbedders.add(new SpaceEmbedder(
                spaceId,
                embedderId,
                rs.getDouble("default_retrieval_weight"),
                DbUtil.getAuditInfo(rs, "se_")));
          }
        } while (rs.next());
        // The space is rebuilt from the first row's values plus the collected links, since
        // extractSpace always returns an empty embedder list.
        return StatusOr.ofValue(Optional.of(new Space(first.spaceId(), first.ownerId(), first.name(),
            first.labels(), spaceEmbedders.build(), first.publicRead(),
            first.defaultChunkingConfig(), first.auditInfo())));
      }
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    } catch (InvalidProtocolBufferException e) {
      // The failure comes from parsing stored data, so it is reported as INTERNAL rather than as a
      // caller error.
      return StatusOr.ofStatus(Status.internal("Invalid default_chunking_config of space " + spaceId, e));
    }
  }

  /**
   * Saves a space and replaces its embedder links with {@link Space#spaceEmbedders()}, in one
   * transaction. FAIL_ON_CONFLICT is a plain INSERT, so an existing space_id yields ALREADY_EXISTS;
   * an unknown embedder yields FAILED_PRECONDITION.
   *
   * @return the number of space rows written
   */
  public static StatusOr<Integer> save(Connection conn, Space space, ConflictMode conflictMode) {
    // The ten placeholders match the setter indexes below, with the audit columns starting at 7.
    String sql = """
        INSERT INTO lanvivio.space
               (space_id, owner_id, name, labels, public_read, default_chunking_config,
                created_at, updated_at, created_by_id, updated_by_id)
        VALUES (?, ?, ?, ?::jsonb, ?, ?::jsonb, ?, ?, ?, ?)
        """;
    if (conflictMode == ConflictMode.UPSERT) {
      sql += """
          ON CONFLICT (space_id) DO UPDATE SET
                 owner_id = EXCLUDED.owner_id, name = EXCLUDED.name, labels = EXCLUDED.labels,
                 public_read = EXCLUDED.public_read,
                 default_chunking_config = EXCLUDED.default_chunking_config,
                 updated_at = EXCLUDED.updated_at, updated_by_id = EXCLUDED.updated_by_id
          """;
    }
    // <> ALL (?) deletes every link whose embedder is not in the new list; with an empty list it
    // deletes all links of the space.
    String unlinkSql = "DELETE FROM lanvivio.space_embedder WHERE space_id = ? AND embedder_id <> ALL (?)";
    // A link that already exists keeps its created_at and created_by_id but takes the new weight
    // and update audit values.
    String linkSql = """
        INSERT INTO lanvivio.space_embedder
               (space_id, embedder_id, default_retrieval_weight, created_at, updated_at,
                created_by_id, updated_by_id)
        VALUES (?, ?, ?, ?, ?, ?, ?)
        ON CONFLICT (space_id, embedder_id) DO UPDATE SET
               default_retrieval_weight = EXCLUDED.default_retrieval_weight,
               updated_at = EXCLUDED.updated_at, updated_by_id = EXCLUDED.updated_by_id
        """;
    // Starts as true so that, if getAutoCommit itself throws, a rollback is attempted and finally
    // switches auto-commit back on.
    boolean autoCommit = true;
    try {
      autoCommit = conn.getAutoCommit();
      // Turning auto-commit off groups the space row with its link changes. When the caller
      // already had it off, these writes join the caller's transaction and are neither committed
      // nor rolled back here.
      conn.setAutoCommit(false);
      int saved;
      try (PreparedStatement stmt = conn.prepareStatement(sql);
          PreparedStatement unlink = conn.prepareStatement(unlinkSql);
          PreparedStatement link = conn.prepareStatement(linkSql)) {
        stmt.setObject(1, space.spaceId());
        stmt.setObject(2, space.ownerId());
        stmt.setString(3, space.name());
        stmt.setString(4, DbUtil.labelsToJson(space.labels()));
        stmt.setBoolean(5, space.publicRead());
        stmt.setString(6, DbUtil.chunkingConfigToJson(space.defaultChunkingConfig()));
        DbUtil.setAuditInfo(stmt, 7, space.auditInfo());
        // saved counts only the space row, not the links.
        saved = stmt.executeUpdate();

        unlink.setObject(1, space.spaceId());
        unlink.setArray(2, conn.createArrayOf("uuid",
            space.spaceEmbedders().stream().map(SpaceEmbedder::embedderId).toArray()));
        // Unlinking runs before the batch, so links being kept are updated in place and only
        // dropped embedders are deleted.
        unlink.executeUpdate();
        for (SpaceEmbedder spaceEmbedder : space.spaceEmbedders()) {
          link.setObject(1, space.spaceId());
          link.setObject(2, spaceEmbedder.embedderId());
          link.setDouble(3, spaceEmbedder.defaultRetrievalWeight());
          DbUtil.setAuditInfo(link, 4, spaceEmbedder.auditInfo());
          link.addBatch();
        }
        // An embedder ID with no matching embedder fails here, and the whole save rolls back when
        // this method owns the transaction.
        link.executeBatch();
      }
      // Commits only a transaction this method opened.
      if (autoCommit) {
        conn.commit();
      }
      return StatusOr.ofValue(saved);
    } catch (SQLException e) {
      rollbackIfOwned(conn, autoCommit);
      return DbExceptionUtil.toStatusOr(e);
    } catch (InvalidProtocolBufferException e) {
      rollbackIfOwned(conn, autoCommit);
      return StatusOr.ofStatus(Status.invalidArgument("Invalid default chunking config", e));
    } finally {
      try {
        // Restores the caller's auto-commit mode on every path, success or failure.
        conn.setAutoCommit(autoCommit);
      } catch (SQLException ignored) {
        // The connection is broken; the pool discards it.
      }
    }
  }

  /** Deletes a space; its embedder links, memories, chunks and vectors go with it. */
  public static StatusOr<Integer> delete(Connection conn, UUID spaceId) {
    // Returns 0 when no space has this ID.
    try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM lanvivio.space WHERE space_id = ?")) {
      stmt.setObject(1, spaceId);
      return StatusOr.ofValue(stmt.executeUpdate());
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  /**
   * Lists spaces page by page. The owner, name pattern (ILIKE with backslash escapes) and label
   * selectors (every key=value must match) are optional filters; sortColumn must be created_at,
   * updated_at or name (anything else sorts by created_at).
   */
  public static StatusOr<QueryResult> querySpaces(
      Connection conn,
      @Nullable UUID ownerId,
      @Nullable String namePattern,
      @Nullable Map<String, String> labelSelectors,
      String sortColumn,
      boolean sortAscending,
      int offset,
      int limit) {
    // WHERE true lets every optional filter be appended with AND; with no filters, it matches all
    // spaces.
    StringBuilder where = new StringBuilder(" WHERE true");
    List<Object> params = new ArrayList<>();
    if (ownerId != null) {
      where.append(" AND owner_id = ?");
      params.add(ownerId);
    }
    if (namePattern != null && !namePattern.isEmpty()) {
      where.append(" AND name ILIKE ? ESCAPE '\\'");
      params.add(namePattern);
    }
    if (labelSelectors != null && !labelSelectors.isEmpty()) {
      where.append(" AND labels @> ?::jsonb");
      params.add(DbUtil.labelsToJson(labelSelectors));
    }
    // Only these fixed names reach ORDER BY, and the match is case-sensitive, so "Name" falls back
    // to created_at.
    String column = switch (sortColumn) {
      case "name", "updated_at" -> sortColumn;
      default -> "created_at";
    };
    String direction = sortAscending ? " ASC" : " DESC";
    try {
      long totalCount;
      // The count uses the same filter values with no paging, so totalCount covers all matching
      // spaces.
      try (PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM lanvivio.space" + where)) {
        for (int i = 0; i < params.size(); i++) {
          stmt.setObject(i + 1, params.get(i));
        }
        try (ResultSet rs = stmt.executeQuery()) {
          rs.next();
          totalCount = rs.getLong(1);
        }
      }
      List<UUID> spaceIds = new ArrayList<>();
      try (PreparedStatement stmt = conn.prepareStatement("SELECT space_id FROM lanvivio.space" + where
          + " ORDER BY " + column + direction + ", space_id" + direction + " LIMIT ? OFFSET ?")) {
        for (int i = 0; i < params.size(); i++) {
          stmt.setObject(i + 1, params.get(i));
        }
        // limit and offset take the two placeholders after the filter values, e.g. 3 and 4 when
        // only an owner filter is set.
        stmt.setInt(params.size() + 1, limit);
        stmt.setInt(params.size() + 2, offset);
        try (ResultSet rs = stmt.executeQuery()) {
          while (rs.next()) {
            spaceIds.add(rs.getObject("space_id", UUID.class));
          }
        }
      }
      List<Space> spaces = new ArrayList<>();
      // Each space on the page costs one more query; the result keeps the ID query's sort order
      // because spaces are appended in that order.
      for (UUID spaceId : spaceIds) {
        StatusOr<Optional<Space>> spaceOr = loadById(conn, spaceId);
        if (spaceOr.isNotOk()) {
          return StatusOr.ofStatus(spaceOr.getStatus());
        }
        // A space deleted between the two queries is skipped.
        spaceOr.getValue().ifPresent(spaces::add);
      }
      return StatusOr.ofValue(new QueryResult(spaces, totalCount));
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  /** The result of a paginated space query with the total count of matching spaces. */
  public static class QueryResult {
    private final List<Space> spaces;
    private final long totalCount;

    public QueryResult(List<Space> spaces, long totalCount) {
      this.spaces = ImmutableList.copyOf(spaces);
      this.totalCount = totalCount;
    }

    public List<Space> getSpaces() {
      return spaces;
    }

    public long getTotalCount() {
      return totalCount;
    }

    public boolean hasMore(int offset, int limit) {
      // Example: with offset 0, 20 spaces returned and totalCount 45, 20 < 45, so there is more.
      return offset + spaces.size() < totalCount;
    }

    /** Returns -1 whenever hasMore is false. */
    public int getNextOffset(int offset, int limit) {
      if (hasMore(offset, limit)) {
        // With offset 0, limit 20 and 20 spaces, the next offset is 20; a shorter page advances by
        // its actual size.
        return offset + Math.min(limit, spaces.size());
      }
      return -1;
    }
  }

  /**
   * Rolls back only when save turned auto-commit off itself; a caller's transaction is left for
   * the caller to end.
   */
  private static void rollbackIfOwned(Connection conn, boolean autoCommit) {
    if (autoCommit) {
      try {
        conn.rollback();
      } catch (SQLException ignored) {
        // The original error is reported instead.
      }
    }
  }

  /** Reads the space columns of the current row; its embedder list is left empty. */
  private static Space extractSpace(ResultSet rs) throws SQLException, InvalidProtocolBufferException {
    // labels and default_chunking_config are read through the ::text aliases of loadById's query,
    // so any query passed in must select them that way.
    return new Space(
        rs.getObject("space_id", UUID.class),
        rs.getObject("owner_id", UUID.class),
        rs.getString("name"),
        DbUtil.labelsFromJson(rs.getString("labels")),
        ImmutableList.of(),
        rs.getBoolean("public_read"),
        DbUtil.chunkingConfigFromJson(rs.getString("default_chunking_config")),
        DbUtil.getAuditInfo(rs));
  }
}
