package com.lanvivio.db;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.DbExceptionUtil;
import com.lanvivio.db.util.DbUtil;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import lanvivio.v1.Common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.Optional;
import java.util.UUID;

/**
 * Static methods for loading {@link Space} records with their {@link SpaceEmbedder} links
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
        if (!rs.next()) {
          return StatusOr.ofValue(Optional.empty());
        }
        ImmutableList.Builder<SpaceEmbedder> spaceEmbedders = ImmutableList.builder();
        // Every row repeats the space columns; a space without embedders gives one row with
        // NULL embedder columns.
        Space first = extractSpace(rs);
        do {
          UUID embedderId = rs.getObject("embedder_id", UUID.class);
          if (embedderId != null) {
            spaceEmbedders.add(new SpaceEmbedder(
                spaceId,
                embedderId,
                rs.getDouble("default_retrieval_weight"),
                new AuditInfo(
                    rs.getObject("se_created_at", OffsetDateTime.class).toInstant(),
                    rs.getObject("se_updated_at", OffsetDateTime.class).toInstant(),
                    rs.getObject("se_created_by_id", UUID.class),
                    rs.getObject("se_updated_by_id", UUID.class))));
          }
        } while (rs.next());
        return StatusOr.ofValue(Optional.of(new Space(first.spaceId(), first.ownerId(), first.name(),
            first.labels(), spaceEmbedders.build(), first.publicRead(),
            first.defaultChunkingConfig(), first.auditInfo())));
      }
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    } catch (InvalidProtocolBufferException e) {
      return StatusOr.ofStatus(Status.internal("Invalid default_chunking_config of space " + spaceId, e));
    }
  }

  /** Reads the space columns of the current row; its embedder list is left empty. */
  private static Space extractSpace(ResultSet rs) throws SQLException, InvalidProtocolBufferException {
    String chunkingJson = rs.getString("default_chunking_config");
    ChunkingConfig chunkingConfig = null;
    if (chunkingJson != null) {
      Common.ChunkingConfig.Builder builder = Common.ChunkingConfig.newBuilder();
      JsonFormat.parser().ignoringUnknownFields().merge(chunkingJson, builder);
      chunkingConfig = ChunkingConfig.fromProto(builder.build());
    }
    return new Space(
        rs.getObject("space_id", UUID.class),
        rs.getObject("owner_id", UUID.class),
        rs.getString("name"),
        DbUtil.labelsFromJson(rs.getString("labels")),
        ImmutableList.of(),
        rs.getBoolean("public_read"),
        chunkingConfig,
        DbUtil.getAuditInfo(rs));
  }
}
