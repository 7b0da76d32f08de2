/*
 * Reads and writes LLM rows over JDBC in the same way as the embedder store, with loaders sharing
 * one SELECT, one ORDER BY and one row mapper. The capabilities, sampling parameters and client
 * config are protobuf messages kept in jsonb. printJson and parseJson convert them with protobuf
 * JsonFormat, and unknown JSON fields are ignored on read. The two-argument save defaults to
 * UPSERT.
 */
package com.lanvivio.db;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.credentials.EndpointAuthenticationJsonCodec;
import com.lanvivio.db.util.DbExceptionUtil;
import com.lanvivio.db.util.DbUtil;
import com.google.common.collect.Maps;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Struct;
import com.google.protobuf.util.JsonFormat;

import lanvivio.v1.Llm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Static methods for loading and persisting {@link LLM} records (table lanvivio.llm). Credentials,
 * capabilities, sampling parameters and client config are stored as protobuf JSON.
 */
public final class LLMs {

  /**
   * The jsonb, enum and array columns are cast to text for the string-based extractor, and the
   * closing newline separates appended fragments.
   */
  private static final String SELECT = """
      SELECT llm_id, display_name, description, provider_type, endpoint_url, api_path,
             model_identifier, supported_modalities::text[] AS supported_modalities,
             credentials::text AS credentials, capabilities::text AS capabilities,
             default_sampling_params::text AS default_sampling_params, max_context_length,
             client_config::text AS client_config, labels::text AS labels, version,
             monitoring_endpoint, owner_id, created_at, updated_at, created_by_id, updated_by_id
        FROM lanvivio.llm
      """;

  private LLMs() {
    // Prevent instantiation
  }

  /** Saves an LLM using {@link ConflictMode#UPSERT}. */
  public static StatusOr<Integer> save(Connection conn, LLM llm) {
    return save(conn, llm, ConflictMode.UPSERT);
  }

  /**
   * Saves an LLM. FAIL_ON_CONFLICT is a plain INSERT, so an existing llm_id yields an
   * ALREADY_EXISTS status; UPSERT overwrites every column except the creation audit fields.
   */
  public static StatusOr<Integer> save(Connection conn, LLM llm, ConflictMode conflictMode) {
    // There are 21 placeholders, and the provider uses llm_provider_type_enum instead of the
    // embedder's enum type.
    String sql = """
        INSERT INTO lanvivio.llm
               (llm_id, display_name, description, provider_type, endpoint_url, api_path,
                model_identifier, supported_modalities, credentials, capabilities,
                default_sampling_params, max_context_length, client_config, labels, version,
                monitoring_endpoint, owner_id, created_at, updated_at, created_by_id, updated_by_id)
        VALUES (?, ?, ?, ?::llm_provider_type_enum, ?, ?, ?, ?::modality_enum[], ?::jsonb, ?::jsonb,
                ?::jsonb, ?, ?::jsonb, ?::jsonb, ?, ?, ?, ?, ?, ?, ?)
        """;
    if (conflictMode == ConflictMode.UPSERT) {
      sql += """
          ON CONFLICT (llm_id) DO UPDATE SET
                 display_name = EXCLUDED.display_name, description = EXCLUDED.description,
                 provider_type = EXCLUDED.provider_type, endpoint_url = EXCLUDED.endpoint_url,
                 api_path = EXCLUDED.api_path, model_identifier = EXCLUDED.model_identifier,
                 supported_modalities = EXCLUDED.supported_modalities,
                 credentials = EXCLUDED.credentials, capabilities = EXCLUDED.capabilities,
                 default_sampling_params = EXCLUDED.default_sampling_params,
                 max_context_length = EXCLUDED.max_context_length,
                 client_config = EXCLUDED.client_config, labels = EXCLUDED.labels,
                 version = EXCLUDED.version, monitoring_endpoint = EXCLUDED.monitoring_endpoint,
                 owner_id = EXCLUDED.owner_id, updated_at = EXCLUDED.updated_at,
                 updated_by_id = EXCLUDED.updated_by_id
          """;
    }
    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setObject(1, llm.llmId());
      stmt.setString(2, llm.displayName());
      stmt.setString(3, llm.description());
      stmt.setString(4, llm.providerType().toDatabaseValue());
      stmt.setString(5, llm.endpointUrl());
      stmt.setString(6, llm.apiPath());
      stmt.setString(7, llm.modelIdentifier());
      // Modalities may be null here, in which case SQL NULL is stored instead of an empty array.
      // Modalities use the EmbedderModality database values.
      stmt.setArray(8, llm.supportedModalities() == null ? null : conn.createArrayOf("text",
          llm.supportedModalities().stream().map(EmbedderModality::toDatabaseValue).toArray()));
      stmt.setString(9, EndpointAuthenticationJsonCodec.print(llm.credentials()));
      // printJson returns null for an absent message, so the column stays NULL.
      stmt.setString(10, printJson(llm.capabilities()));
      stmt.setString(11, printJson(llm.defaultSamplingParams()));
      // Types.INTEGER gives a null context length a typed SQL NULL.
      stmt.setObject(12, llm.maxContextLength(), java.sql.Types.INTEGER);
      stmt.setString(13, printJson(llm.clientConfig()));
      stmt.setString(14, DbUtil.labelsToJson(llm.labels()));
      stmt.setString(15, llm.version());
      stmt.setString(16, llm.monitoringEndpoint());
      stmt.setObject(17, llm.ownerId());
      // Fills the audit placeholders 18 to 21.
      DbUtil.setAuditInfo(stmt, 18, llm.auditInfo());
      return StatusOr.ofValue(stmt.executeUpdate());
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    } catch (InvalidProtocolBufferException e) {
      // Covers failures from the credentials codec and from any of the three printJson calls.
      return StatusOr.ofStatus(Status.invalidArgument("Invalid LLM credentials or settings", e));
    }
  }

  public static StatusOr<Optional<LLM>> loadById(Connection conn, UUID llmId) {
    return loadWhere(conn, "WHERE llm_id = ?", llmId)
        .map(list -> list.stream().findFirst());
  }

  /**
   * IDs with no row are absent from the map; llm_id is the upsert conflict key, so uniqueIndex
   * sees each ID once.
   */
  public static StatusOr<Map<UUID, LLM>> loadByIds(Connection conn, Collection<UUID> llmIds) {
    try {
      return loadWhere(conn, "WHERE llm_id = ANY (?)", conn.createArrayOf("uuid", llmIds.toArray()))
          .map(list -> Maps.uniqueIndex(list, LLM::llmId));
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  public static StatusOr<List<LLM>> loadAll(Connection conn) {
    return loadWhere(conn, "");
  }

  public static StatusOr<List<LLM>> loadByOwnerId(Connection conn, UUID ownerId) {
    return loadWhere(conn, "WHERE owner_id = ?", ownerId);
  }

  public static StatusOr<List<LLM>> loadByProviderType(Connection conn, LLMProviderType providerType) {
    return loadWhere(conn, "WHERE provider_type = ?::llm_provider_type_enum", providerType.toDatabaseValue());
  }

  public static StatusOr<List<LLM>> loadByOwnerIdAndProviderType(
      Connection conn, UUID ownerId, LLMProviderType providerType) {
    return loadWhere(conn, "WHERE owner_id = ? AND provider_type = ?::llm_provider_type_enum",
        ownerId, providerType.toDatabaseValue());
  }

  /** Returns the number of rows deleted; 0 when no LLM has this ID. */
  public static StatusOr<Integer> delete(Connection conn, UUID llmId) {
    try (PreparedStatement stmt = conn.prepareStatement(
        "DELETE FROM lanvivio.llm WHERE llm_id = ?")) {
      stmt.setObject(1, llmId);
      return StatusOr.ofValue(stmt.executeUpdate());
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  private static StatusOr<List<LLM>> loadWhere(Connection conn, String where, Object... params) {
    return DbUtil.queryList(conn, SELECT + where + " ORDER BY created_at, llm_id", "LLM",
        LLMs::extractLLM, params);
  }

  /**
   * NULL columns stay null in the record instead of becoming empty messages or empty lists. Each
   * non-null JSON column is parsed into a fresh builder and then built.
   */
  private static LLM extractLLM(ResultSet rs) throws SQLException, InvalidProtocolBufferException {
    List<String> modalities = DbUtil.getStringList(rs, "supported_modalities");
    String capabilities = rs.getString("capabilities");
    String samplingParams = rs.getString("default_sampling_params");
    String clientConfig = rs.getString("client_config");
    return new LLM(
        rs.getObject("llm_id", UUID.class),
        rs.getString("display_name"),
        rs.getString("description"),
        LLMProviderType.fromDatabaseValue(rs.getString("provider_type")),
        rs.getString("endpoint_url"),
        rs.getString("api_path"),
        rs.getString("model_identifier"),
        modalities == null ? null : modalities.stream().map(EmbedderModality::fromDatabaseValue).toList(),
        EndpointAuthenticationJsonCodec.parse(rs.getString("credentials")),
        capabilities == null ? null : parseJson(capabilities, Llm.LLMCapabilities.newBuilder()).build(),
        samplingParams == null ? null : parseJson(samplingParams, Llm.LLMSamplingParams.newBuilder()).build(),
        DbUtil.getNullableInteger(rs, "max_context_length"),
        clientConfig == null ? null : parseJson(clientConfig, Struct.newBuilder()).build(),
        DbUtil.labelsFromJson(rs.getString("labels")),
        rs.getString("version"),
        rs.getString("monitoring_endpoint"),
        rs.getObject("owner_id", UUID.class),
        DbUtil.getAuditInfo(rs));
  }

  /**
   * Null in gives null out. The default printer leaves out fields that hold default values, and
   * parsing later restores them as those defaults.
   */
  private static @Nullable String printJson(@Nullable Message message) throws InvalidProtocolBufferException {
    return message == null ? null : JsonFormat.printer().print(message);
  }

  /**
   * Merges the JSON into the given builder and returns it for chaining. JSON keys that do not
   * exist in the message type are dropped instead of failing, but malformed JSON still throws.
   */
  private static <B extends Message.Builder> B parseJson(String json, B builder)
      throws InvalidProtocolBufferException {
    JsonFormat.parser().ignoringUnknownFields().merge(json, builder);
    return builder;
  }
}
