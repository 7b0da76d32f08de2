/*
 * Checks that embedding and reranking clients, built by the factories from database rows, give
 * outputs whose geometry follows text similarity. setUp opens a Hikari pool on the database named
 * by LANVIVIO_TEST_DB_URL, runs the Flyway migrations into the lanvivio schema and starts a
 * StandInServer on a free port. For each provider, insert writes an embedder or reranker row and
 * the factory turns its id into a client. value unwraps every StatusOr and fails with the status
 * text when it is not OK. tearDown closes whatever setUp managed to open.
 */
package com.lanvivio.embeddings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.lanvivio.LanvivioResultSet.RetrievalResult;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.credentials.EndpointAuthenticationJsonCodec;
import com.lanvivio.db.AuditInfo;
import com.lanvivio.db.Memory;
import com.lanvivio.db.MemoryChunk;
import com.lanvivio.embeddings.providers.openai.DynamicallyDetectedCapabilities;
import com.lanvivio.rerankers.RerankerInferenceFactory;
import com.lanvivio.standin.StandInServer;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.SparseFloat32Vector;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.Credentials;

import java.sql.Connection;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.flywaydb.core.Flyway;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Embedders of every provider type and TEI/Voyage rerankers, stored as rows and resolved through
 * the factories, against the loopback stand-in server. The stand-in derives vectors and scores
 * from word overlap, so related texts must come out closer than unrelated ones.
 */
class InferenceFactoriesStandInTest {
  /**
   * One fixed id serves as owner, creator and updater of every inserted row and of every audit
   * record built in result.
   */
  private static final UUID OWNER = new UUID(0, 0);
  /**
   * Order matters: texts 0 and 1 share most words and text 2 shares none, and every assertion
   * compares pair (0,1) against pair (0,2).
   */
  private static final String[] TEXTS = {
      "red apple pie recipe", "a recipe for red apple pie", "quantum tunnelling in semiconductors"};

  private static StandInServer standIn;
  private static HikariDataSource dataSource;

  @BeforeAll
  static void setUp() {
    String url = System.getenv("LANVIVIO_TEST_DB_URL");
    // A failed assumption in a BeforeAll skips every test in the class and leaves both static
    // fields null, so tearDown checks each one before closing it.
    assumeTrue(url != null, "LANVIVIO_TEST_DB_URL is not set");
    dataSource = new HikariDataSource();
    dataSource.setJdbcUrl(url);
    // Every connection the pool opens resolves unqualified table names in lanvivio first, then in
    // public.
    dataSource.setConnectionInitSql("SET search_path TO lanvivio, public");
    // Migrations run once for the class, before any row is inserted, and the lanvivio schema is
    // created if it is absent.
    Flyway.configure().dataSource(dataSource).locations("classpath:db/migration")
        .schemas("lanvivio").defaultSchema("lanvivio").createSchemas(true).load().migrate();
    // Port 0 makes the OS pick a free port; baseUrl() later reports the one it chose.
    standIn = StandInServer.start(0);
  }

  @AfterAll
  static void tearDown() {
    if (standIn != null) {
      standIn.close();
    }
    if (dataSource != null) {
      dataSource.close();
    }
  }

  @Test
  void everyProviderComputesVectorsAndScoresFromItsInput() throws Exception {
    var embedders = new EmbeddingInferenceFactory(dataSource, new DynamicallyDetectedCapabilities());
    String base = standIn.baseUrl();
    // Each row holds the provider type, endpoint URL and model identifier; OPENAI and VLLM use the
    // same OpenAI-style path.
    String[][] rows = {
        {"OPENAI", base + "/openai/v1", "text-embedding-3-small"},
        {"VLLM", base + "/openai/v1", "e5-small"},
        {"TEI", base + "/tei", "bge-small"},
        {"COHERE", base + "/cohere", "embed-english-v3.0"},
        {"JINA", base + "/jina", "jina-embeddings-v3"},
        {"VOYAGE", base + "/voyage/v1", "voyage-3"}};
    for (String[] row : rows) {
      EmbeddingInference inference = value(embedders.createInferenceClient(insert("embedder", row)));
      List<DenseFloat32Vector> vectors = value(inference.embed(TEXTS));
      assertEquals(TEXTS.length, vectors.size(), row[0]);
      // The related pair must beat the unrelated pair by more than 0.2 in cosine: 0.8 against 0.5
      // passes, 0.6 against 0.5 fails.
      assertTrue(
          cosine(vectors.get(0), vectors.get(1)) > cosine(vectors.get(0), vectors.get(2)) + 0.2, row[0]);
      // Only the TEI client is asked for sparse vectors, and they are compared by raw dot product
      // rather than by cosine.
      if (row[0].equals("TEI")) {
        List<SparseFloat32Vector> sparse = value(inference.embedSparse(TEXTS));
        assertTrue(sparse.get(0).dot(sparse.get(1)) > sparse.get(0).dot(sparse.get(2)), "TEI sparse");
      }
    }

    var rerankers = new RerankerInferenceFactory(dataSource, new DynamicallyDetectedCapabilities());
    // The unrelated text comes first, so a reranker that kept the input order would fail the
    // first-place check below.
    List<RetrievalResult> candidates = List.of(result(TEXTS[2]), result(TEXTS[1]));
    String[][] rerankerRows = {
        {"TEI", base + "/tei", "bge-reranker"}, {"VOYAGE", base + "/voyage/v1", "rerank-2"}};
    for (String[] row : rerankerRows) {
      var reranker = value(rerankers.createRerankerClient(insert("reranker", row)));
      List<RetrievalResult> ranked = value(reranker.rerank("apple pie", candidates));
      assertEquals(candidates.get(1).getChunkId(), ranked.getFirst().getChunkId(), row[0]);
      assertTrue(ranked.getFirst().score() > ranked.getLast().score(), row[0]);
    }
  }

  /**
   * Table must be one of the fixed literals embedder or reranker, because it is spliced into the
   * SQL and also names the id column (embedder_id, reranker_id). The provider type is cast to the
   * database enum, so an unknown name fails at insert time. The credentials are an API-key object
   * printed to JSON by the codec and cast to jsonb.
   */
  private static UUID insert(String table, String[] row) throws Exception {
    UUID id = UUID.randomUUID();
    String credentials = EndpointAuthenticationJsonCodec.print(Credentials.EndpointAuthentication.newBuilder()
        .setKind(Credentials.CredentialKind.CREDENTIAL_KIND_API_KEY)
        .setApiKey(Credentials.ApiKeyAuth.newBuilder().setInlineSecret("test-key"))
        .build());
    String sql = "INSERT INTO lanvivio." + table + " (" + table + "_id, display_name, provider_type,"
        + " endpoint_url, api_path, model_identifier, credentials, owner_id, created_by_id, updated_by_id)"
        + " VALUES (?, ?, ?::lanvivio.provider_type_enum, ?, ?, ?, ?::jsonb, ?, ?, ?)";
    try (Connection conn = dataSource.getConnection(); var statement = conn.prepareStatement(sql)) {
      statement.setObject(1, id);
      statement.setString(2, row[0] + " " + table);
      statement.setString(3, row[0]);
      statement.setString(4, row[1]);
      // Only reranker rows get the /rerank API path.
      statement.setString(5, table.equals("reranker") ? "/rerank" : "");
      statement.setString(6, row[2]);
      statement.setString(7, credentials);
      statement.setObject(8, OWNER);
      statement.setObject(9, OWNER);
      statement.setObject(10, OWNER);
      statement.executeUpdate();
    }
    return id;
  }

  /**
   * Every candidate gets random chunk and memory ids, chunk index 0, a span from 0 to the text
   * length, COMPLETED status and the same 0.5, so the candidates differ only in their text.
   */
  private static RetrievalResult result(String text) {
    Instant now = Instant.now();
    var chunk = new MemoryChunk(UUID.randomUUID(), UUID.randomUUID(), 0, text,
        Memory.ProcessingStatus.COMPLETED, 0, text.length(), new AuditInfo(now, now, OWNER, OWNER));
    return new RetrievalResult(chunk, null, 0.5, UUID.randomUUID(), UUID.randomUUID());
  }

  private static <T> T value(StatusOr<T> statusOr) {
    // The message supplier runs only on failure, so the status is turned into text just when it is
    // reported.
    assertTrue(statusOr.isOk(), () -> String.valueOf(statusOr.getStatus()));
    return statusOr.getValue();
  }

  private static double cosine(DenseFloat32Vector a, DenseFloat32Vector b) {
    // Dot product over the product of norms: for a = (1, 0) and b = (1, 1) this is 1 / (1 × 1.414)
    // ≈ 0.707. A zero vector gives NaN, every comparison with NaN is false, and the assertion then
    // fails.
    return a.dot(b) / (a.norm() * b.norm());
  }
}
