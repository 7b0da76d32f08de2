/*
 * Exercises the static data-access classes the memory job uses, against a real PostgreSQL database
 * with the pgvector extension. migrate() runs the Flyway migrations once and creates the vector
 * extension; each test then opens its own connection with connect(), builds embedders and a space
 * with space(), saves a memory and its chunks, stores dense or sparse pointers for those chunks
 * and searches them. All rows get fresh random ids under one user id, so tests don't collide with
 * each other or with earlier runs. Every data call returns a StatusOr, and getValue() turns any
 * failure into a test failure.
 */
package com.lanvivio.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.retrieval.filter.ast.Call;
import com.lanvivio.retrieval.filter.ast.Literal;
import com.lanvivio.retrieval.vector.SpaceFilter;
import com.lanvivio.security.BcFipsBootstrap;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.SparseFloat32Vector;
import com.pgvector.PGvector;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.flywaydb.core.Flyway;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs the data-access classes of the memory job against a database migrated as Main does. */
class MemoryStoreTest {

  /**
   * When the variable is unset, assumeTrue in migrate skips every test in the class instead of
   * failing it.
   */
  private static final String URL = System.getenv("LANVIVIO_TEST_DB_URL");
  private static final UUID USER = UUID.randomUUID();

  @BeforeAll
  static void migrate() throws SQLException {
    assumeTrue(URL != null, "LANVIVIO_TEST_DB_URL is not set");
    // Called once, before any database work in this class.
    BcFipsBootstrap.initialize();
    Flyway.configure()
        .dataSource(URL, null, null)
        .locations("filesystem:/usr/share/lanvivio/db/migration", "classpath:db/migration")
        .schemas("lanvivio")
        .defaultSchema("lanvivio")
        .createSchemas(true)
        .load()
        .migrate();
    try (Connection conn = DriverManager.getConnection(URL)) {
      // The extension is created in the lanvivio schema, so the search path must include that
      // schema for the vector types to resolve.
      conn.createStatement().execute("""
          SET search_path TO lanvivio, public;
          CREATE EXTENSION IF NOT EXISTS vector WITH SCHEMA lanvivio;
          """);
    }
  }

  /** A connection as Main's pool hands it out. */
  private static Connection connect() throws SQLException {
    // Each connection sets its own search path and registers the pgvector types, so vector columns
    // read and write as PGvector objects.
    Connection conn = DriverManager.getConnection(URL);
    conn.createStatement().execute("SET search_path TO lanvivio, public");
    PGvector.registerTypes(conn);
    return conn;
  }

  /**
   * Both timestamps share one instant and both user fields the shared test user.
   */
  private static AuditInfo audit() {
    Instant now = Instant.now();
    return new AuditInfo(now, now, USER, USER);
  }

  /** Saves a space using the given embedders, the first dense and the others sparse. */
  private static UUID space(Connection conn, UUID... embedderIds) {
    // Every call makes a new space id, so the FAIL_ON_CONFLICT save below cannot meet an existing
    // row.
    UUID spaceId = UUID.randomUUID();
    var links = ImmutableList.<SpaceEmbedder>builder();
    for (UUID embedderId : embedderIds) {
      // The embedder whose id is the first argument is saved as dense and the rest as sparse;
      // UPSERT lets a repeated embedder id overwrite instead of failing. Each embedder is linked
      // to the space with weight 1.0.
      Embedders.save(conn, new Embedder(embedderId, "test", null, ProviderType.TEI, "http://127.0.0.1:1", "/embed",
          "model", 0, embedderId == embedderIds[0] ? EmbedderDistributionType.DENSE : EmbedderDistributionType.SPARSE,
          null, List.of(EmbedderModality.TEXT), null, null, null, null, USER, audit()), ConflictMode.UPSERT).getValue();
      links.add(new SpaceEmbedder(spaceId, embedderId, 1.0, audit()));
    }
    Spaces.save(conn, new Space(spaceId, USER, "space", null, links.build(), false, null, audit()),
        ConflictMode.FAIL_ON_CONFLICT).getValue();
    return spaceId;
  }

  private static Memory memory(UUID spaceId, String content) {
    // Content is the UTF-8 bytes of the text; the length and hash left null here are filled in by
    // the store, as the assertions after save show.
    return new Memory(UuidUtil.newV7(), spaceId, content.getBytes(StandardCharsets.UTF_8), null, null, null,
        "text/plain", null, null, Memory.ProcessingStatus.PENDING, audit());
  }

  private static MemoryChunk chunk(Memory memory, int number, String text) {
    return new MemoryChunk(UuidUtil.newV7(), memory.memoryId(), number, text, Memory.ProcessingStatus.PENDING,
        0, text.length(), audit());
  }

  private static SparseFloat32Vector sparse(int index, float value) {
    // Holds one nonzero entry, so the inner product of two such vectors is nonzero only when their
    // indices match: sparse(7, 1.5) with sparse(7, 2) gives 3.0, with sparse(5, 1) it gives 0.
    return new SparseFloat32Vector(new int[] {index}, new float[] {value}, 524288);
  }

  @Test
  void memoryJobStoresChunksAndFindsThemByVectorScore() throws Exception {
    UUID dense = UUID.randomUUID();
    UUID sparseEmbedder = UUID.randomUUID();
    try (Connection conn = connect()) {
      UUID spaceId = space(conn, dense, sparseEmbedder);
      Space space = Spaces.loadById(conn, spaceId).getValue().orElseThrow();
      assertEquals(Set.of(dense, sparseEmbedder),
          Set.copyOf(space.spaceEmbedders().stream().map(SpaceEmbedder::embedderId).toList()));
      assertEquals(EmbedderDistributionType.SPARSE,
          Embedders.loadById(conn, sparseEmbedder).getValue().orElseThrow().distributionType());

      Memory memory = memory(spaceId, "first. second.");
      assertEquals(1, Memories.save(conn, memory, ConflictMode.FAIL_ON_CONFLICT).getValue());
      Memory loaded = Memories.loadById(conn, memory.memoryId()).getValue().orElseThrow();
      // "first. second." is 14 UTF-8 bytes and a SHA-256 digest is 32 bytes; both values were
      // derived on save.
      assertEquals(14L, loaded.originalContentLength());
      assertEquals(32, loaded.originalContentSha256().length);

      // The trailing NUL is gone after save, as the later "first." assertion shows; PostgreSQL
      // text values cannot hold a NUL character.
      MemoryChunk first = chunk(memory, 1, "first.\0");
      MemoryChunk second = chunk(memory, 2, "second.");
      assertEquals(2, MemoryChunks.saveAll(conn, List.of(first, second)).getValue());
      assertEquals(2, DenseChunkPointers.save(conn, List.of(
          new DenseChunkPointer(UuidUtil.newV7(), dense, spaceId, first.chunkId(),
              new DenseFloat32Vector(new float[] {1, 0}).resized(1536), null, audit()),
          new DenseChunkPointer(UuidUtil.newV7(), dense, spaceId, second.chunkId(),
              new DenseFloat32Vector(new float[] {0, 1}).resized(1536), null, audit()))).getValue());
      assertEquals(2, SparseChunkPointers.save(conn, List.of(
          new SparseChunkPointer(UuidUtil.newV7(), sparseEmbedder, spaceId, first.chunkId(), sparse(5, 1), null, audit()),
          new SparseChunkPointer(UuidUtil.newV7(), sparseEmbedder, spaceId, second.chunkId(), sparse(7, 2), null, audit())))
          .getValue());
      // Marking both chunks and the memory COMPLETED lets the later loads check the stored
      // statuses.
      assertEquals(2, MemoryChunks.updateVectorStatus(conn, List.of(first.chunkId(), second.chunkId()),
          Memory.ProcessingStatus.COMPLETED, USER).getValue());
      assertEquals(1, Memories.updateProcessingStatus(conn, memory.memoryId(),
          Memory.ProcessingStatus.COMPLETED, USER).getValue());

      List<SpaceFilter> spaces = List.of(SpaceFilter.withoutFilter(spaceId));
      // The query [0.2, 0.9] has inner product 0.9 with the second chunk's [0, 1] and 0.2 with the
      // first chunk's [1, 0]. pgvector's inner-product operator returns the negated product, so
      // the scores are -0.9 and -0.2, and ascending order puts the second chunk first.
      var denseHits = DenseChunkPointers.vectorSearchWithSpaces(conn,
          new DenseFloat32Vector(new float[] {0.2f, 0.9f}).resized(1536), dense, spaces,
          VectorMetric.INNER_PRODUCT, 10).getValue();
      assertEquals(List.of(second.chunkId(), first.chunkId()),
          denseHits.stream().map(hit -> hit.pointer().chunkId()).toList());
      assertEquals(-0.9, denseHits.getFirst().relevanceScore(), 1e-6);
      // Only the second chunk shares index 7 with the query, giving 1.5 × 2 = 3.0, reported as
      // -3.0; the limit of 1 returns that hit alone.
      var sparseHits = SparseChunkPointers.vectorSearchWithSpaces(conn, sparse(7, 1.5f), sparseEmbedder, spaces,
          VectorMetric.INNER_PRODUCT, 1).getValue();
      assertEquals(second.chunkId(), sparseHits.getFirst().pointer().chunkId());
      assertEquals(-3.0, sparseHits.getFirst().relevanceScore(), 1e-6);

      List<MemoryChunk> chunks = MemoryChunks.loadByIds(conn, List.of(first.chunkId())).getValue();
      assertEquals("first.", chunks.getFirst().chunkText());
      assertEquals(Memory.ProcessingStatus.COMPLETED, chunks.getFirst().vectorStatus());
      // With false the memory loads without its original content, so originalContent comes back
      // null.
      Memory done = Memories.loadById(conn, memory.memoryId(), false).getValue().orElseThrow();
      assertEquals(Memory.ProcessingStatus.COMPLETED, done.processingStatus());
      assertNull(done.originalContent());
    }
  }

  @Test
  void batchSaveReportsExistingMemoriesInsteadOfFailing() throws Exception {
    try (Connection conn = connect()) {
      UUID spaceId = space(conn, UUID.randomUUID());
      Memory existing = memory(spaceId, "a");
      Memories.save(conn, existing, ConflictMode.FAIL_ON_CONFLICT).getValue();
      Memory fresh = memory(spaceId, "b");
      // fresh sits at index 0 and existing at index 1; the duplicate is reported by its index
      // instead of failing the batch, and only fresh is saved.
      var result = Memories.batchSave(conn, List.of(fresh, existing), ConflictMode.FAIL_ON_CONFLICT).getValue();
      assertEquals(1, result.saved());
      assertEquals(Set.of(1), result.failedIndexes());
      // The fresh memory's bytes come back unchanged through batchLoadById.
      assertArrayEquals("b".getBytes(StandardCharsets.UTF_8),
          Memories.batchLoadById(conn, List.of(fresh.memoryId())).getValue().get(fresh.memoryId()).originalContent());
    }
  }

  @Test
  void filteredSparseSearchKeepsOnlyMatchingMetadata() throws Exception {
    UUID embedderId = UUID.randomUUID();
    var mapper = new ObjectMapper();
    try (Connection conn = connect()) {
      UUID spaceId = space(conn, UUID.randomUUID(), embedderId);
      Memory memory = memory(spaceId, "text");
      Memories.save(conn, memory, ConflictMode.FAIL_ON_CONFLICT).getValue();
      MemoryChunk english = chunk(memory, 1, "english");
      MemoryChunk german = chunk(memory, 2, "german");
      MemoryChunks.saveAll(conn, List.of(english, german)).getValue();
      // The English chunk scores higher on index 3 (5 against 1), so a result holding only the
      // German chunk shows the filter, not the ranking, decided it.
      SparseChunkPointers.save(conn, List.of(
          new SparseChunkPointer(UuidUtil.newV7(), embedderId, spaceId, english.chunkId(), sparse(3, 5),
              mapper.readTree("{\"lang\":\"en\"}"), audit()),
          new SparseChunkPointer(UuidUtil.newV7(), embedderId, spaceId, german.chunkId(), sparse(3, 1),
              mapper.readTree("{\"lang\":\"de\"}"), audit()))).getValue();

      // The exists call takes a JSON path; this one matches pointers whose metadata lang equals
      // "de".
      var filter = new Call("exists", List.of(Literal.string("$.lang ? (@ == \"de\")")));
      var hits = SparseChunkPointers.vectorSearchWithSpaces(conn, sparse(3, 1), embedderId,
          List.of(SpaceFilter.withFilter(spaceId, filter)), VectorMetric.INNER_PRODUCT, 10).getValue();
      assertEquals(List.of(german.chunkId()), hits.stream().map(hit -> hit.pointer().chunkId()).toList());
      // The returned pointer carries its stored metadata back as JSON.
      assertTrue(hits.getFirst().pointer().metadata().has("lang"));
    }
  }
}
