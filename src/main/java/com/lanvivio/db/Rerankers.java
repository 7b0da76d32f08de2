/*
 * Reads and writes lanvivio.reranker rows over a connection the caller supplies, and returns
 * StatusOr rather than throwing. save binds every column by position, storing modalities as a
 * modality_enum array and credentials and labels as JSON. All loaders share one SELECT, add a
 * WHERE fragment and a fixed order, and map each row back through extractReranker. An SQLException
 * becomes a status through DbExceptionUtil, and credential JSON errors become INVALID_ARGUMENT;
 * transactions are left to the caller.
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
 * Static methods for loading and persisting {@link Reranker} records (table lanvivio.reranker).
 */
public final class Rerankers {

  /**
   * The array and jsonb columns are cast to text forms, so that DbUtil.getStringList and the JSON
   * codecs can read them as strings.
   */
  private static final String SELECT = """
      SELECT reranker_id, display_name, description, provider_type, endpoint_url, api_path,
             model_identifier, supported_modalities::text[] AS supported_modalities,
             credentials::text AS credentials, labels::text AS labels, version, monitoring_endpoint,
             owner_id, created_at, updated_at, created_by_id, updated_by_id
        FROM lanvivio.reranker
      """;

  private Rerankers() {
    // Prevent instantiation
  }

  /** Saves a reranker using {@link ConflictMode#UPSERT}. */
  public static StatusOr<Integer> save(Connection conn, Reranker reranker) {
    // Defaults to UPSERT, so calling this with an existing ID overwrites the stored reranker.
    return save(conn, reranker, ConflictMode.UPSERT);
  }

  /**
   * Saves a reranker. FAIL_ON_CONFLICT is a plain INSERT, so an existing reranker_id yields an
   * ALREADY_EXISTS status; UPSERT overwrites every column except the creation audit fields.
   */
  public static StatusOr<Integer> save(Connection conn, Reranker reranker, ConflictMode conflictMode) {
    // The seventeen placeholders match the setter indexes below, with the audit columns starting
    // at 14. The casts let enum and JSON values bind as strings.
    String sql = """
        INSERT INTO lanvivio.reranker
               (reranker_id, display_name, description, provider_type, endpoint_url, api_path,
                model_identifier, supported_modalities, credentials, labels, version,
                monitoring_endpoint, owner_id, created_at, updated_at, created_by_id, updated_by_id)
        VALUES (?, ?, ?, ?::provider_type_enum, ?, ?, ?, ?::modality_enum[], ?::jsonb, ?::jsonb, ?, ?, ?, ?, ?, ?, ?)
        """;
    // Appended to the INSERT text, whose trailing newline separates the two clauses.
    if (conflictMode == ConflictMode.UPSERT) {
      sql += """
          ON CONFLICT (reranker_id) DO UPDATE SET
                 display_name = EXCLUDED.display_name, description = EXCLUDED.description,
                 provider_type = EXCLUDED.provider_type, endpoint_url = EXCLUDED.endpoint_url,
                 api_path = EXCLUDED.api_path, model_identifier = EXCLUDED.model_identifier,
                 supported_modalities = EXCLUDED.supported_modalities,
                 credentials = EXCLUDED.credentials, labels = EXCLUDED.labels,
                 version = EXCLUDED.version, monitoring_endpoint = EXCLUDED.monitoring_endpoint,
                 owner_id = EXCLUDED.owner_id, updated_at = EXCLUDED.updated_at,
                 updated_by_id = EXCLUDED.updated_by_id
          """;
    }
    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setObject(1, reranker.rerankerId());
      stmt.setString(2, reranker.displayName());
      stmt.setString(3, reranker.description());
      stmt.setString(4, reranker.providerType().toDatabaseValue());
      stmt.setString(5, reranker.endpointUrl());
      stmt.setString(6, reranker.apiPath());
      stmt.setString(7, reranker.modelIdentifier());
      // The modalities go as a text array built with createArrayOf("text"), and the SQL casts it
      // to modality_enum[].
      stmt.setArray(8, conn.createArrayOf("text",
          reranker.supportedModalities().stream().map(EmbedderModality::toDatabaseValue).toArray()));
      // Credentials are stored as the JSON text from EndpointAuthenticationJsonCodec, and the
      // InvalidProtocolBufferException handler below labels such failures as invalid credentials.
      stmt.setString(9, EndpointAuthenticationJsonCodec.print(reranker.credentials()));
      stmt.setString(10, DbUtil.labelsToJson(reranker.labels()));
      stmt.setString(11, reranker.version());
      stmt.setString(12, reranker.monitoringEndpoint());
      stmt.setObject(13, reranker.ownerId());
      DbUtil.setAuditInfo(stmt, 14, reranker.auditInfo());
      // One row is reported both for a fresh insert and for an upsert that hits an existing row.
      return StatusOr.ofValue(stmt.executeUpdate());
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    } catch (InvalidProtocolBufferException e) {
      return StatusOr.ofStatus(Status.invalidArgument("Invalid reranker credentials", e));
    }
  }

  public static StatusOr<Optional<Reranker>> loadById(Connection conn, UUID rerankerId) {
    // reranker_id is the conflict key, so at most one row matches.
    return loadWhere(conn, "WHERE reranker_id = ?", rerankerId)
        .map(list -> list.stream().findFirst());
  }

  public static StatusOr<Map<UUID, Reranker>> loadByIds(Connection conn, Collection<UUID> rerankerIds) {
    try {
      // All IDs go in one uuid array: missing IDs are absent from the map, and an ID repeated in
      // the input still yields one entry.
      return loadWhere(conn, "WHERE reranker_id = ANY (?)", conn.createArrayOf("uuid", rerankerIds.toArray()))
          .map(list -> Maps.uniqueIndex(list, Reranker::rerankerId));
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  public static StatusOr<List<Reranker>> loadAll(Connection conn) {
    // An empty fragment leaves only the ORDER BY, so every row is returned.
    return loadWhere(conn, "");
  }

  public static StatusOr<List<Reranker>> loadByOwnerId(Connection conn, UUID ownerId) {
    return loadWhere(conn, "WHERE owner_id = ?", ownerId);
  }

  public static StatusOr<List<Reranker>> loadByProviderType(Connection conn, ProviderType providerType) {
    // The cast makes the string parameter comparable with the provider_type_enum column.
    return loadWhere(conn, "WHERE provider_type = ?::provider_type_enum", providerType.toDatabaseValue());
  }

  public static StatusOr<List<Reranker>> loadByOwnerIdAndProviderType(
      Connection conn, UUID ownerId, ProviderType providerType) {
    // The parameters follow the placeholder order: owner, then provider type.
    return loadWhere(conn, "WHERE owner_id = ? AND provider_type = ?::provider_type_enum",
        ownerId, providerType.toDatabaseValue());
  }

  /** Returns the number of rows deleted; 0 when no reranker has this ID. */
  public static StatusOr<Integer> delete(Connection conn, UUID rerankerId) {
    try (PreparedStatement stmt = conn.prepareStatement(
        "DELETE FROM lanvivio.reranker WHERE reranker_id = ?")) {
      stmt.setObject(1, rerankerId);
      return StatusOr.ofValue(stmt.executeUpdate());
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  private static StatusOr<List<Reranker>> loadWhere(Connection conn, String where, Object... params) {
    // where is placed directly before ORDER BY, so it must be empty or a complete WHERE clause.
    // created_at with reranker_id as tie-breaker gives every loader a repeatable order.
    return DbUtil.queryList(conn, SELECT + where + " ORDER BY created_at, reranker_id", "reranker",
        Rerankers::extractReranker, params);
  }

  @SuppressWarnings("DataFlowIssue")
  private static Reranker extractReranker(ResultSet rs)
      throws SQLException, InvalidProtocolBufferException {
    // Each stored value is read back through the counterpart of what save wrote: fromDatabaseValue
    // for the enums, getStringList for the modality array, and the JSON codecs for credentials and
    // labels.
    return new Reranker(
        rs.getObject("reranker_id", UUID.class),
        rs.getString("display_name"),
        rs.getString("description"),
        ProviderType.fromDatabaseValue(rs.getString("provider_type")),
        rs.getString("endpoint_url"),
        rs.getString("api_path"),
        rs.getString("model_identifier"),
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
