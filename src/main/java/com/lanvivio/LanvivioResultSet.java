package com.lanvivio;

import com.lanvivio.db.MemoryChunk;
import com.lanvivio.retrieval.vector.ChunkHit;

import lanvivio.v1.MemoryOuterClass.Memory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Container for LanviVio retrieval results with convenient access methods.
 *
 * This class wraps the raw ChunkHit results of a retrieval and provides
 * a type-safe, immutable interface for accessing search results.
 *
 * It combines information with MemoryChunk data to provide a complete
 * view of retrieval results for gRPC service responses.
 */
public class LanvivioResultSet implements Iterable<LanvivioResultSet.RetrievalResult> {

    /**
     * Represents a single result in the LanvivioResultSet.
     * <p>
     * Combines {@link MemoryChunk} data with retrieval-specific information such as
     * relevance scores and metadata about where the result was found.
     * This is the primary data structure for individual search results returned
     * from retrieval operations.
     */
    public record RetrievalResult(
            MemoryChunk memoryChunk,
            @Nullable Memory memory,
            double score,
            UUID embedderId,
            UUID spaceId
    ) {

        /**
         * Convenience method to get the text content of this result.
         *
         * @return the chunk text
         */
        public @Nullable String getChunkText() {
            return memoryChunk.chunkText();
        }

        /**
         * Convenience method to get the chunk sequence number.
         *
         * @return the chunk sequence number
         */
        public @Nullable Integer getChunkSequenceNumber() {
            return memoryChunk.chunkSequenceNumber();
        }

        /**
         * Convenience method to get the memory ID.
         *
         * @return the memory ID UUID
         */
        public UUID getMemoryId() {
            return memoryChunk.memoryId();
        }

        /**
         * Convenience method to get the chunk ID.
         *
         * @return the chunk ID UUID
         */
        public UUID getChunkId() {
            return memoryChunk.chunkId();
        }

        /// Create a new RetrievalResult with an updated score.
        ///
        /// @param original the original RetrievalResult record
        /// @param newScore the new score value
        /// @return a new RetrievalResult with the updated score
        public static RetrievalResult withScore(RetrievalResult original, double newScore) {
            // Records are immutable, so rescoring builds a new instance that keeps every other
            // field.
            return new RetrievalResult(original.memoryChunk(), original.memory(), newScore, original.embedderId(), original.spaceId());
        }
    }

    private final UUID id;
    private final List<RetrievalResult> results;
    private final Map<UUID, MemoryChunk> chunkMap;
    private final int size;

    /**
     * Create a LanvivioResultSet from the output of a retrieval.
     *
     * @param id the result set ID
     * @param chunkHits the ChunkHit results from retrieval
     * @param chunkIdToMemoryMap the mapping from ChunkHit chunk IDs to retrieved Memory responses
     * @param memoryChunks the MemoryChunk records from embedding stores
     */
    public LanvivioResultSet(UUID id, List<ChunkHit> chunkHits, Map<UUID, Memory> chunkIdToMemoryMap, List<MemoryChunk> memoryChunks) {
        this.id = Objects.requireNonNull(id, "id cannot be null");
        Objects.requireNonNull(chunkHits, "chunkHits cannot be null");
        Objects.requireNonNull(chunkIdToMemoryMap, "chunkIdToMemoryMap cannot be null");
        Objects.requireNonNull(memoryChunks, "memoryChunks cannot be null");
        Objects.requireNonNull(memoryChunks, "warnings cannot be null");

        // Builds a lookup by chunk ID. If two chunks share an ID, the later one in memoryChunks
        // wins because put overwrites.
        this.chunkMap = memoryChunks.stream()
                .collect(HashMap::new,
                        (map, chunk) -> map.put(chunk.chunkId(), chunk),
                        HashMap::putAll);

        // Find the MemoryChunk and Memory for each ChunkHit; hits without a chunk are skipped
        List<RetrievalResult> tempResults = new ArrayList<>();
        // Results keep the order of chunkHits. Repeated hits for one chunk give separate results
        // that share the same MemoryChunk.
        for (ChunkHit hit : chunkHits) {
            MemoryChunk chunk = chunkMap.get(hit.chunkId());
            // A chunk with no entry in chunkIdToMemoryMap yields a null memory, which
            // RetrievalResult permits.
            Memory memory = chunkIdToMemoryMap.get(hit.chunkId());

            // Hits without a matching MemoryChunk are dropped and logged, so size can be smaller
            // than chunkHits.size().
            if (chunk == null) {
                Logger.warn("No MemoryChunk found for ChunkHit with chunkId: {}", hit.chunkId());
                continue;
            }

            // The raw score is stored unchanged. Elsewhere in this class a lower score counts as a
            // better match.
            RetrievalResult result = new RetrievalResult(chunk, memory, hit.rawScore(), hit.embedderId(), hit.spaceId());
            tempResults.add(result);
        }

        // The immutable copy lets getAllResults, get and getTopResults hand out the list directly
        // without defensive copies.
        this.results = List.copyOf(tempResults);
        // Cached because results never changes after construction.
        this.size = results.size();

        Logger.debug("Created LanvivioResultSet with {} results from {} chunk hits", size, chunkHits.size());
    }

    public UUID getResultSetId() {
        return this.id;
    }

    /**
     * Create an empty Lanvivio result set
     */
    public LanvivioResultSet(UUID id) {
        this.id = id;
        this.results = List.of();
        this.chunkMap = Map.of();
        this.size = 0;
    }

    @Override
    public Iterator<RetrievalResult> iterator() {
        return results.iterator();
    }

    /**
     * Get a sequential stream of all results.
     *
     * @return stream of RetrievalResult
     */
    public Stream<RetrievalResult> stream() {
        return results.stream();
    }

    /**
     * Get the number of results in this result set.
     *
     * @return the number of search results
     */
    public int size() {
        return size;
    }

    /**
     * Check if this result set is empty.
     *
     * @return true if no results were found
     */
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Get the result at the specified index.
     *
     * @param index the 0-based index
     * @return the RetrievalResult at the given index
     * @throws IndexOutOfBoundsException if index is out of range
     */
    public RetrievalResult get(int index) {
        return results.get(index);
    }

    /**
     * Get all results as an immutable list.
     *
     * @return list of all retrieval results
     */
    public List<RetrievalResult> getAllResults() {
        return results;
    }

    /**
     * Get results sorted by a comparator.
     *
     * @param comparator the comparator to use for sorting
     * @return sorted list of results
     */
    public List<RetrievalResult> getResultsOrdered(Comparator<RetrievalResult> comparator) {
        Objects.requireNonNull(comparator, "comparator cannot be null");
        // Returns a sorted copy and leaves the stored order untouched. Sorting an ordered stream
        // is stable, so equal elements keep their original order.
        return results.stream()
                .sorted(comparator)
                .toList();
    }

    /**
     * Get results with a score at or below the specified threshold.
     *
     * @param maxScore the maximum score threshold (inclusive)
     * @return filtered list of results
     */
    public List<RetrievalResult> getResultsAboveThreshold(double maxScore) {
        // The bound is inclusive and keeps lower scores. A NaN score fails the comparison and is
        // always excluded.
        return results.stream()
                .filter(result -> result.score() <= maxScore)
                .toList();
    }

    /**
     * Group results by their memory ID.
     *
     * @return map of memory ID to list of results from that memory
     */
    public Map<UUID, List<RetrievalResult>> groupByMemory() {
        // groupingBy gives no defined key order. Each group's list keeps the result order.
        return results.stream()
                .collect(Collectors.groupingBy(result -> result.memoryChunk().memoryId()));
    }

    /**
     * Group results by their space ID.
     *
     * @return map of space ID to list of results from that space
     */
    public Map<UUID, List<RetrievalResult>> groupBySpace() {
        return results.stream()
                .collect(Collectors.groupingBy(RetrievalResult::spaceId));
    }

    /**
     * Group results by their embedder ID.
     *
     * @return map of embedder ID to list of results from that embedder
     */
    public  Map<UUID, List<RetrievalResult>> groupByEmbedder() {
        return results.stream()
                .collect(Collectors.groupingBy(RetrievalResult::embedderId));
    }

    /**
     * Get the best (lowest score) result from this result set.
     *
     * @return Optional containing the best result, or empty if no results
     */
    public Optional<RetrievalResult> getBestResult() {
        // Double.compare orders NaN above every number, so a NaN score is only chosen when all
        // scores are NaN.
        return results.stream()
                .min(Comparator.comparingDouble(RetrievalResult::score));
    }

    /**
     * Get the first N results in their current order.
     *
     * @param n the number of results to return
     * @return list of the first N results
     */
    public List<RetrievalResult> getTopResults(int n) {
        // Zero or negative n gives an empty list instead of an exception.
        if (n <= 0) {
            return List.of();
        }

        if (n >= size) {
            // Returning the whole list keeps subList within bounds when n exceeds size.
            return results;
        }

        // A view of an immutable list is itself unmodifiable, so no copy is needed.
        return results.subList(0, n);
    }

    @Override
    public String toString() {
        // Only the first three results are rendered, followed by a count of the rest. For example,
        // 5 results print three, then "... (+2 more)".
        return String.format("LanvivioResultSet{size=%d, results=%s}",
                size,
                results.size() <= 3 ? results : results.subList(0, 3) + "... (+" + (results.size() - 3) + " more)");
    }


}
