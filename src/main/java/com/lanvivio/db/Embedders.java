/*
 * Reads and writes embedder rows over JDBC and reports failures as StatusOr values through
 * DbExceptionUtil. Every loader adds a WHERE fragment to the shared SELECT and passes it to
 * DbUtil.queryList, with extractEmbedder as the row mapper. Results are ordered by created_at and
 * then embedder_id, so the order is stable even for equal timestamps. save writes the same columns
 * that SELECT reads, converting enums, modalities, credentials and labels to database text, and
 * the extractor reverses each conversion.
 */
package com.lanvivio.db;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.credentials.EndpointAuthenticationJsonCodec;
import com.lanvivio.db.util.DbExceptionUtil;
import com.lanvivio.db.util.DbUtil;
import com.google.common.collect.Maps;
import com.google.protobuf.InvalidProtocolBufferException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Static methods for loading and persisting {@link Embedder} records (table lanvivio.embedder).
 */
public final class Embedders {

  /**
   * The enum, array and jsonb columns are cast to text so the extractor can read them as strings.
   * The block ends with a newline, so an appended WHERE fragment starts on its own line.
   */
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

  /**
   * Saves a embedder. FAIL_ON_CONFLICT is a plain INSERT, so an existing embedder_id yields an
   * ALREADY_EXISTS status; UPSERT overwrites every column except the creation audit fields.
   */
  public static StatusOr<Integer> save(Connection conn, Embedder embedder, ConflictMode conflictMode) {
    // The enum values are bound as strings and cast to their database enum types. The text block
    // ends with a newline, so the ON CONFLICT clause can be appended directly.
    String sql = """
        INSERT INTO lanvivio.embedder
               (embedder_id, display_name, description, provider_type, endpoint_url, api_path,
                model_identifier, dimensionality, distribution_type, max_sequence_length,
                supported_modalities, credentials, labels, version, monitoring_endpoint, owner_id,
                created_at, updated_at, created_by_id, updated_by_id)
        VALUES (?, ?, ?, ?::provider_type_enum, ?, ?, ?, ?, ?::distribution_type_enum, ?,
                ?::modality_enum[], ?::jsonb, ?::jsonb, ?, ?, ?, ?, ?, ?, ?)
        """;
    if (conflictMode == ConflictMode.UPSERT) {
      sql += """
          ON CONFLICT (embedder_id) DO UPDATE SET
                 display_name = EXCLUDED.display_name, description = EXCLUDED.description,
                 provider_type = EXCLUDED.provider_type, endpoint_url = EXCLUDED.endpoint_url,
                 api_path = EXCLUDED.api_path, model_identifier = EXCLUDED.model_identifier,
                 dimensionality = EXCLUDED.dimensionality,
                 distribution_type = EXCLUDED.distribution_type,
                 max_sequence_length = EXCLUDED.max_sequence_length,
                 supported_modalities = EXCLUDED.supported_modalities,
                 credentials = EXCLUDED.credentials, labels = EXCLUDED.labels,
                 version = EXCLUDED.version, monitoring_endpoint = EXCLUDED.monitoring_endpoint,
                 owner_id = EXCLUDED.owner_id, updated_at = EXCLUDED.updated_at,
                 updated_by_id = EXCLUDED.updated_by_id
          """;
    }
    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setObject(1, embedder.embedderId());
      stmt.setString(2, embedder.displayName());
      stmt.setString(3, embedder.description());
      stmt.setString(4, embedder.providerType().toDatabaseValue());
      stmt.setString(5, embedder.endpointUrl());
      stmt.setString(6, embedder.apiPath());
      stmt.setString(7, embedder.modelIdentifier());
      stmt.setInt(8, embedder.dimensionality());
      stmt.setString(9, embedder.distributionType().toDatabaseValue());
      // Binding with Types.INTEGER lets a null Integer become a typed SQL NULL.
      stmt.setObject(10, embedder.maxSequenceLength(), java.sql.Types.INTEGER);
      // Modalities are sent as a text array and cast to modality_enum[] in the SQL.
      stmt.setArray(11, conn.createArrayOf("text",
          embedder.supportedModalities().stream().map(EmbedderModality::toDatabaseValue).toArray()));
      // Serialising the credentials can throw InvalidProtocolBufferException, which is reported as
      // INVALID_ARGUMENT below.
      stmt.setString(12, EndpointAuthenticationJsonCodec.print(embedder.credentials()));
      stmt.setString(13, DbUtil.labelsToJson(embedder.labels()));
      stmt.setString(14, embedder.version());
      stmt.setString(15, embedder.monitoringEndpoint());
      stmt.setObject(16, embedder.ownerId());
      // Fills the audit placeholders 17 to 20.
      DbUtil.setAuditInfo(stmt, 17, embedder.auditInfo());
      // A plain insert or an upsert of one row reports 1.
      return StatusOr.ofValue(stmt.executeUpdate());
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    } catch (InvalidProtocolBufferException e) {
      return StatusOr.ofStatus(Status.invalidArgument("Invalid embedder credentials", e));
    }
  }

  /**
   * embedder_id is the conflict key of save and so unique, which means at most one row matches; no
   * row gives an empty Optional.
   */
  public static StatusOr<Optional<Embedder>> loadById(Connection conn, UUID embedderId) {
    return loadWhere(conn, "WHERE embedder_id = ?", embedderId)
        .map(list -> list.stream().findFirst());
  }

  /**
   * IDs with no row are simply absent from the map. Repeated IDs in the input are harmless with
   * ANY, and uniqueIndex would throw only on duplicate keys in the result.
   */
  public static StatusOr<Map<UUID, Embedder>> loadByIds(Connection conn, Collection<UUID> embedderIds) {
    try {
      return loadWhere(conn, "WHERE embedder_id = ANY (?)", conn.createArrayOf("uuid", embedderIds.toArray()))
          .map(list -> Maps.uniqueIndex(list, Embedder::embedderId));
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  public static StatusOr<List<Embedder>> loadAll(Connection conn) {
    // An empty fragment loads every embedder.
    return loadWhere(conn, "");
  }

  public static StatusOr<List<Embedder>> loadByOwnerId(Connection conn, UUID ownerId) {
    return loadWhere(conn, "WHERE owner_id = ?", ownerId);
  }

  public static StatusOr<List<Embedder>> loadByProviderType(Connection conn, ProviderType providerType) {
    // The provider type is bound as text and cast to the enum so the comparison is typed.
    return loadWhere(conn, "WHERE provider_type = ?::provider_type_enum", providerType.toDatabaseValue());
  }

  public static StatusOr<List<Embedder>> loadByOwnerIdAndProviderType(
      Connection conn, UUID ownerId, ProviderType providerType) {
    return loadWhere(conn, "WHERE owner_id = ? AND provider_type = ?::provider_type_enum",
        ownerId, providerType.toDatabaseValue());
  }

  /**
   * Returns the number of rows deleted; 0 when no embedder has this ID. An embedder still linked
   * to a space is not deleted (FAILED_PRECONDITION).
   */
  public static StatusOr<Integer> delete(Connection conn, UUID embedderId) {
    try (PreparedStatement stmt = conn.prepareStatement(
        "DELETE FROM lanvivio.embedder WHERE embedder_id = ?")) {
      stmt.setObject(1, embedderId);
      return StatusOr.ofValue(stmt.executeUpdate());
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  /**
   * The fragment goes between SELECT and ORDER BY, and params bind to its placeholders in order.
   */
  private static StatusOr<List<Embedder>> loadWhere(Connection conn, String where, Object... params) {
    return DbUtil.queryList(conn, SELECT + where + " ORDER BY created_at, embedder_id", "embedder",
        Embedders::extractEmbedder, params);
  }

  /**
   * Mirrors save: database text is mapped back through fromDatabaseValue and the credentials
   * codec. dimensionality uses getInt, so a SQL NULL there would read as 0. max_sequence_length
   * goes through DbUtil.getNullableInteger to match its nullable field.
   */
  @SuppressWarnings("DataFlowIssue")
  private static Embedder extractEmbedder(ResultSet rs)
      throws SQLException, InvalidProtocolBufferException {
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
