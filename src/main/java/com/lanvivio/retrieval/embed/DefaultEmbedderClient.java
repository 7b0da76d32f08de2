/*
 * Turns one query string into one embedding vector, using an embedder whose definition is stored
 * in the database. embedWithStatus loads the embedder through a pooled connection and asks the
 * factory for an inference client built for it. It then picks the dense or sparse inference call
 * from the embedder's distribution type, always in QUERY context, and keeps the first vector
 * returned. Each failure step becomes a Status rather than an exception, and embed turns any
 * non-OK result into a checked Exception. The instance holds only its two injected dependencies,
 * so every call opens and closes its own connection.
 */
package com.lanvivio.retrieval.embed;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.Embedder;
import com.lanvivio.db.EmbedderDistributionType;
import com.lanvivio.db.Embedders;
import com.lanvivio.embeddings.EmbeddingCallContext;
import com.lanvivio.embeddings.EmbeddingInference;
import com.lanvivio.embeddings.EmbeddingInferenceFactory;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.Float32Vector;
import com.lanvivio.vector.SparseFloat32Vector;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

import org.tinylog.Logger;

/**
 * Default implementation of EmbedderClient that loads the embedder from the
 * database and embeds the text with an inference client created for it.
 */
public final class DefaultEmbedderClient implements EmbedderClient {
  /**
   * Read only by loadEmbedder, which returns and closes its connection before any inference work
   * starts.
   */
  private final DataSource dataSource;
  private final EmbeddingInferenceFactory inferenceFactory;

  /**
   * Configuration for DefaultEmbedderClient.
   */
  public record Config(
      DataSource dataSource,
      EmbeddingInferenceFactory inferenceFactory) {
  }

  public DefaultEmbedderClient(Config config) {
    this.dataSource = config.dataSource();
    this.inferenceFactory = config.inferenceFactory();
  }

  @Override
  public Float32Vector embed(
      UUID embedderId,
      String text) throws Exception {

    StatusOr<Float32Vector> result = embedWithStatus(embedderId, text);
    if (result.isNotOk()) {
      // Only the status message survives; the status code is dropped, so callers of embed cannot
      // tell a missing embedder from an internal failure.
      throw new Exception(result.getStatus().getMessage());
    }
    return result.getValue();
  }

  /**
   * Embeds text with structured error handling using StatusOr.
   *
   * This method provides better error handling than throwing exceptions
   * by returning a StatusOr that contains either a success value or an error Status.
   *
   * @param embedderId the embedder ID
   * @param text the text to embed
   * @return a StatusOr containing either the embedding vector or an error status
   */
  public StatusOr<Float32Vector> embedWithStatus(
      UUID embedderId,
      String text) {

    StatusOr<Embedder> embedderResult = loadEmbedder(embedderId);
    if (embedderResult.isNotOk()) {
      // Passed on unchanged, so the not-found and database statuses produced by loadEmbedder reach
      // the caller with their original codes.
      return StatusOr.ofStatus(embedderResult.getStatus());
    }
    Embedder embedder = embedderResult.getValue();

    StatusOr<EmbeddingInference> inferenceResult = inferenceFactory.createInferenceClient(embedder);
    if (inferenceResult.isNotOk()) {
      Logger.error("Failed to create inference client for embedder {}: {}",
          embedderId, inferenceResult.getStatus().getMessage());
      // The factory's own message is only logged; the caller always gets this generic internal
      // status instead.
      return StatusOr.ofStatus(Status.internal("Failed to create inference client"));
    }
    EmbeddingInference inference = inferenceResult.getValue();

    // The distribution type chooses both the inference method and the concrete vector subtype, and
    // both subtypes fit the Float32Vector result.
    if (embedder.distributionType() == EmbedderDistributionType.DENSE) {

      StatusOr<List<DenseFloat32Vector>> embedResult =
          inference.embed(EmbeddingCallContext.QUERY, text);
      if (embedResult.isNotOk()) {
        Logger.error("Dense embedding failed for embedder {}: {}",
            embedderId, embedResult.getStatus().getMessage());
        return StatusOr.ofStatus(Status.internal("Dense embedding failed"));
      }

      var vectors = embedResult.getValue();
      // A successful call that yields an empty list is reported as an internal error instead of
      // returning no vector.
      if (vectors.isEmpty()) {
        Logger.error("No embedding vectors returned for embedder {}", embedderId);
        return StatusOr.ofStatus(Status.internal("No embedding vectors returned"));
      }
      // Only one text is sent, so the first element is its vector, and any further elements are
      // ignored.
      return StatusOr.ofValue(vectors.getFirst());
    } else if (embedder.distributionType() == EmbedderDistributionType.SPARSE) {

      StatusOr<List<SparseFloat32Vector>> embedResult =
          inference.embedSparse(EmbeddingCallContext.QUERY, text);
      if (embedResult.isNotOk()) {
        Logger.error("Sparse embedding failed for embedder {}: {}",
            embedderId, embedResult.getStatus().getMessage());
        return StatusOr.ofStatus(Status.internal("Sparse embedding failed"));
      }

      var vectors = embedResult.getValue();
      if (vectors.isEmpty()) {
        Logger.error("No embedding vectors returned for embedder {}", embedderId);
        return StatusOr.ofStatus(Status.internal("No embedding vectors returned"));
      }
      return StatusOr.ofValue(vectors.getFirst());
    } else {
      // Reached for any distribution type other than DENSE or SPARSE, and reported as an invalid
      // argument rather than an internal error.
      Logger.error("Unsupported distribution type for embedder {}: {}",
          embedderId, embedder.distributionType());
      return StatusOr.ofStatus(Status.invalidArgument("Unsupported distribution type"));
    }
  }

  private StatusOr<Embedder> loadEmbedder(UUID embedderId) {

    // Try-with-resources closes the connection on every return path, including the early error
    // returns below.
    try (Connection conn = dataSource.getConnection()) {
      StatusOr<Optional<Embedder>> embedderResult = Embedders.loadById(conn, embedderId);

      if (embedderResult.isNotOk()) {
        Logger.error("Database error loading embedder {}: {}",
            embedderId, embedderResult.getStatus().getMessage());
        return StatusOr.ofStatus(embedderResult.getStatus());
      }

      // An empty Optional means the lookup succeeded but no row matched, so it becomes notFound
      // rather than a database error.
      if (embedderResult.getValue().isEmpty()) {
        Logger.error("Embedder not found: {}", embedderId);
        return StatusOr.ofStatus(Status.notFound("Embedder not found"));
      }

      return StatusOr.ofValue(embedderResult.getValue().get());
    } catch (SQLException sqlEx) {
      Logger.error(sqlEx, "Database error while loading embedder {}", embedderId);
      // Catches SQLException from getting or closing the connection and wraps the exception itself
      // in the returned status.
      return StatusOr.ofException(sqlEx);
    }
  }

}
