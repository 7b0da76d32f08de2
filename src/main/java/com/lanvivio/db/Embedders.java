package com.lanvivio.db;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.credentials.EndpointAuthenticationJsonCodec;
import com.lanvivio.db.util.DbExceptionUtil;
import com.lanvivio.db.util.DbUtil;
import com.google.protobuf.InvalidProtocolBufferException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Static methods for loading {@link Embedder} records (table lanvivio.embedder).
 */
public final class Embedders {

  private static final String SELECT = """
      SELECT embedder_id, display_name, description, provider_type, endpoint_url, api_path,
             model_identifier, dimensionality, distribution_type, max_sequence_length,
             supported_modalities::text[] AS supported_modalities, credentials::text AS credentials,
             labels::text AS labels, version, monitoring_endpoint, owner_id,
             created_at, updated_at, created_by_id, updated_by_id
        FROM lanvivio.embedder
      """;

  private Embedders() {
    // Prevent instantiation
  }

  public static StatusOr<Optional<Embedder>> loadById(Connection conn, UUID embedderId) {
    return loadWhere(conn, "WHERE embedder_id = ?", embedderId)
        .map(embedders -> embedders.values().stream().findFirst());
  }

  /** IDs without a row are simply absent from the result. */
  public static StatusOr<Map<UUID, Embedder>> loadByIds(Connection conn, Collection<UUID> embedderIds) {
    try {
      return loadWhere(conn, "WHERE embedder_id = ANY (?)",
          conn.createArrayOf("uuid", embedderIds.toArray()));
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  private static StatusOr<Map<UUID, Embedder>> loadWhere(Connection conn, String where, Object param) {
    try (PreparedStatement stmt = conn.prepareStatement(SELECT + where)) {
      stmt.setObject(1, param);
      try (ResultSet rs = stmt.executeQuery()) {
        Map<UUID, Embedder> result = new LinkedHashMap<>();
        while (rs.next()) {
          Embedder embedder = extractEmbedder(rs);
          result.put(embedder.embedderId(), embedder);
        }
        return StatusOr.ofValue(result);
      }
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    } catch (IllegalArgumentException | InvalidProtocolBufferException e) {
      // An unknown enum label or unreadable credentials JSON fails the whole load.
      return StatusOr.ofStatus(Status.internal("Invalid embedder row: " + e.getMessage(), e));
    }
  }

  @SuppressWarnings("DataFlowIssue")
  private static Embedder extractEmbedder(ResultSet rs) throws SQLException, InvalidProtocolBufferException {
    return new Embedder(
        rs.getObject("embedder_id", UUID.class),
        rs.getString("display_name"),
        rs.getString("description"),
        ProviderType.fromDatabaseValue(rs.getString("provider_type")),
        rs.getString("endpoint_url"),
        rs.getString("api_path"),
        rs.getString("model_identifier"),
        rs.getInt("dimensionality"),
        EmbedderDistributionType.fromDatabaseValue(rs.getString("distribution_type")),
        DbUtil.getNullableInteger(rs, "max_sequence_length"),
        DbUtil.getStringList(rs, "supported_modalities").stream()
            .map(EmbedderModality::fromDatabaseValue).toList(),
        EndpointAuthenticationJsonCodec.parse(rs.getString("credentials")),
        DbUtil.labelsFromJson(rs.getString("labels")),
        rs.getString("version"),
        rs.getString("monitoring_endpoint"),
        rs.getObject("owner_id", UUID.class),
        DbUtil.getAuditInfo(rs));
  }
}
