/*
 * Turns a collection of UUIDs into ResolvedTarget entries by looking each one up among embedders,
 * rerankers and LLMs, all on one connection taken for that call. resolve drops duplicates while
 * keeping first-seen order, runs the three batch loads in turn, merges what they return into one
 * map keyed by resource ID, and fails with not-found naming each requested ID that none of the
 * loads returned. resolveSingle and the varargs overload both go through the Iterable version. The
 * ResolvedTarget factory methods fill the one optional that matches targetType, and its accessors
 * pick that optional by switching on targetType.
 */
package com.lanvivio.db;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.util.DbExceptionUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import org.jspecify.annotations.Nullable;

/**
 * Resolves inference targets (embedders, rerankers, LLMs) by identifier.
 */
public final class InferenceTargetResolver {

  /**
   * Each resolve call takes its own connection from here and closes it before returning.
   */
  private final DataSource dataSource;

  public InferenceTargetResolver(DataSource dataSource) {
    this.dataSource = Objects.requireNonNull(dataSource);
  }

  /**
   * Resolves the supplied target identifiers into {@link ResolvedTarget} instances.
   *
   * <p>The lookup searches embedders, rerankers, and LLM tables in that order. Failure to resolve
   * any identifier results in a {@link Status#notFound(String)} result so callers can surface a
   * consistent error.
   */
  public StatusOr<Map<UUID, ResolvedTarget>> resolve(Iterable<UUID> targetIds) {
    // A null collection throws, while a null array passed to the varargs overload returns
    // invalidArgument instead.
    Objects.requireNonNull(targetIds, "targetIds must not be null");

    // ordered keeps first-seen order for the not-found message, and unique feeds the loads and the
    // size check; for input [a, b, a], ordered is [a, b] and unique is {a, b}.
    List<UUID> ordered = new ArrayList<>();
    Set<UUID> unique = new LinkedHashSet<>();
    for (UUID id : targetIds) {
      // A null element stops the call with invalidArgument before any database work.
      if (id == null) {
        return StatusOr.ofStatus(Status.invalidArgument("Target IDs must not contain null"));
      }
      if (unique.add(id)) {
        ordered.add(id);
      }
    }

    // Empty input returns an empty map without opening a connection.
    if (ordered.isEmpty()) {
      return StatusOr.ofValue(Map.of());
    }

    try (Connection connection = dataSource.getConnection()) {
      // Each loader receives the whole unique set; the first failing load returns its status at
      // once, so the later loads are not run.
      StatusOr<Map<UUID, Embedder>> embedderOr =
          Embedders.loadByIds(connection, unique);
      if (embedderOr.isNotOk()) {
        return StatusOr.ofStatus(embedderOr.getStatus());
      }
      StatusOr<Map<UUID, Reranker>> rerankerOr =
          Rerankers.loadByIds(connection, unique);
      if (rerankerOr.isNotOk()) {
        return StatusOr.ofStatus(rerankerOr.getStatus());
      }
      StatusOr<Map<UUID, LLM>> llmOr =
          LLMs.loadByIds(connection, unique);
      if (llmOr.isNotOk()) {
        return StatusOr.ofStatus(llmOr.getStatus());
      }

      // Keys come from the loaded records' own IDs, and an ID returned by more than one load keeps
      // the last put, so an LLM entry would replace a reranker entry, which would replace an
      // embedder entry.
      Map<UUID, ResolvedTarget> resolved = new LinkedHashMap<>();
      embedderOr.getValue().values().forEach(
          embedder -> resolved.put(embedder.embedderId(), ResolvedTarget.forEmbedder(embedder)));
      rerankerOr.getValue().values().forEach(
          reranker -> resolved.put(reranker.rerankerId(), ResolvedTarget.forReranker(reranker)));
      llmOr.getValue().values().forEach(
          llm -> resolved.put(llm.llmId(), ResolvedTarget.forLLM(llm)));

      // A shortfall means some requested IDs matched nothing; for a request of {a, b, c} where
      // only a and c load, 2 < 3 and the message lists [b].
      if (resolved.size() < unique.size()) {
        List<UUID> missing = new ArrayList<>();
        for (UUID id : ordered) {
          if (!resolved.containsKey(id)) {
            missing.add(id);
          }
        }
        return StatusOr.ofStatus(Status.notFound("No inference resource found for IDs: " + missing));
      }

      // Iteration order is embedders, then rerankers, then LLMs, not the order of the input.
      return StatusOr.ofValue(Collections.unmodifiableMap(resolved));
    } catch (SQLException e) {
      return DbExceptionUtil.toStatusOr(e);
    }
  }

  /**
   * Convenience method for resolving a single target.
   */
  public StatusOr<ResolvedTarget> resolveSingle(UUID targetId) {
    // A null targetId reaches the null-element check in resolve and comes back as invalidArgument.
    StatusOr<Map<UUID, ResolvedTarget>> allOr = resolve(Collections.singletonList(targetId));
    if (allOr.isNotOk()) {
      return StatusOr.ofStatus(allOr.getStatus());
    }
    // A successful resolve has passed the size check for this single ID, so the lookup is expected
    // to find it.
    ResolvedTarget resolved = Objects.requireNonNull(allOr.getValue().get(targetId),
        "Resolved target missing");
    return StatusOr.ofValue(resolved);
  }

  /**
   * Resolves a varargs array of target identifiers.
   */
  public StatusOr<Map<UUID, ResolvedTarget>> resolve(UUID... targetIds) {
    if (targetIds == null) {
      return StatusOr.ofStatus(Status.invalidArgument("Target IDs must not be null"));
    }
    List<UUID> list = new ArrayList<>(targetIds.length);
    Collections.addAll(list, targetIds);
    return resolve(list);
  }

  /**
   * Represents the concrete inference resource discovered for a given identifier.
   */
  public record ResolvedTarget(
      UUID targetId,
      TargetType targetType,
      Optional<Embedder> embedder,
      Optional<Reranker> reranker,
      Optional<LLM> llm) {

    /**
     * Only nulls are rejected here; matching targetType to the filled optional is done by the
     * three factory methods.
     */
    public ResolvedTarget {
      Objects.requireNonNull(targetId, "targetId must not be null");
      Objects.requireNonNull(targetType, "targetType must not be null");
      Objects.requireNonNull(embedder, "embedder optional must not be null");
      Objects.requireNonNull(reranker, "reranker optional must not be null");
      Objects.requireNonNull(llm, "llm optional must not be null");
    }

    public static ResolvedTarget forEmbedder(Embedder embedder) {
      return new ResolvedTarget(embedder.embedderId(), TargetType.EMBEDDER,
          Optional.of(embedder), Optional.empty(), Optional.empty());
    }

    public static ResolvedTarget forReranker(Reranker reranker) {
      return new ResolvedTarget(reranker.rerankerId(), TargetType.RERANKER,
          Optional.empty(), Optional.of(reranker), Optional.empty());
    }

    public static ResolvedTarget forLLM(LLM llm) {
      return new ResolvedTarget(llm.llmId(), TargetType.LLM,
          Optional.empty(), Optional.empty(), Optional.of(llm));
    }

    /**
     * Returns the owner from whichever optional is present, trying embedder, then reranker, then
     * LLM, and null when all three are empty.
     */
    public @Nullable UUID ownerId() {
      return embedder.map(Embedder::ownerId)
          .or(() -> reranker.map(Reranker::ownerId))
          .or(() -> llm.map(LLM::ownerId))
          .orElse(null);
    }

    /**
     * Calls get on the optional chosen by targetType, so an instance whose matching optional is
     * empty would throw NoSuchElementException; the factories always fill it.
     */
    public String providerName() {
      return switch (targetType) {
      case EMBEDDER -> embedder.get().providerType().name();
      case RERANKER -> reranker.get().providerType().name();
      case LLM -> llm.get().providerType().name();
      };
    }

    public String modelIdentifier() {
      return switch (targetType) {
      case EMBEDDER -> embedder.get().modelIdentifier();
      case RERANKER -> reranker.get().modelIdentifier();
      case LLM -> llm.get().modelIdentifier();
      };
    }

    /**
     * endpointUrl, like modelIdentifier and apiPath, uses the same targetType dispatch as
     * providerName.
     */
    public String endpointUrl() {
      return switch (targetType) {
      case EMBEDDER -> embedder.get().endpointUrl();
      case RERANKER -> reranker.get().endpointUrl();
      case LLM -> llm.get().endpointUrl();
      };
    }

    public String apiPath() {
      return switch (targetType) {
      case EMBEDDER -> embedder.get().apiPath();
      case RERANKER -> reranker.get().apiPath();
      case LLM -> llm.get().apiPath();
      };
    }
  }

  /**
   * The switch expressions in ResolvedTarget list all three constants with no default, so adding a
   * constant makes them fail to compile until a branch is added.
   */
  public enum TargetType {
    EMBEDDER,
    RERANKER,
    LLM
  }
}
