package com.lanvivio.doc.splitting;

import com.lanvivio.vector.DenseFloat32Vector;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Embedding-driven splitter that adapts chunk boundaries based on <em>semantic
 * shifts</em> detected by comparing vector similarity between neighbouring text
 * segments.
 *
 * <p>Algorithm (high-level):</p>
 * <ol>
 *   <li>Use the delegate {@link TextSplitter} to obtain a set of <strong>base
 *       segments</strong> — typically sentences, paragraphs, or any fine-grained
 *       text units recognised by your existing splitter.</li>
 *   <li>For every base segment, compute a vector embedding using an injectable
 *       {@link Embedder}.</li>
 *   <li>Average the embeddings over sliding windows of <strong>windowSize</strong>
 *       consecutive segments and compute the cosine similarity of each window
 *       with the window starting one segment later.</li>
 *   <li>If the similarity falls <strong>below</strong> {@code similarityThreshold},
 *       insert a boundary after the last segment of the earlier window.</li>
 *   <li>Apply additional hard constraints (min/max chunk size) and return the
 *       final list of concatenated segment strings.</li>
 * </ol>
 *
 * <p>This class itself is model-agnostic: you must supply an {@code Embedder}
 * implementation capable of turning arbitrary {@link String} inputs into dense
 * float vectors.</p>
 */
@SuppressWarnings("unused")
public final class SemanticSimilarityAdaptiveSplitter implements TextSplitter {

    /**
     * Immutable configuration values for this splitter.
     *
     * @param similarityThreshold cosine similarity below which a split is forced
     * @param windowSize          number of base segments averaged into each window
     *                            when evaluating cut points
     * @param minChunkSize        minimum raw character size (post-concatenation)
     * @param maxChunkSize        maximum character size before forcing a split
     * @param embeddingModel      identifier string for the vector embedding model
     */
    public record Config(
            double similarityThreshold,
            int windowSize,
            int minChunkSize,
            int maxChunkSize,
            String embeddingModel
    ) {
        /* Builder ------------------------------------------------------- */
        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            private double similarityThreshold = 0.75;
            private int windowSize = 3;
            private int minChunkSize = 100;
            private int maxChunkSize = 512;
            private String embeddingModel = "text-embedding-ada-002";

            public Builder similarityThreshold(double v) { similarityThreshold = v; return this; }
            public Builder windowSize(int v)             { windowSize = v; return this; }
            public Builder minChunkSize(int v)           { minChunkSize = v; return this; }
            public Builder maxChunkSize(int v)           { maxChunkSize = v; return this; }
            public Builder embeddingModel(String v)      { embeddingModel = v; return this; }

            public Config build() {
                // Only window and size bounds are checked. The threshold has no range check, so a
                // value above 1 makes every window pair a boundary candidate.
                if (windowSize < 1) throw new IllegalArgumentException("windowSize must be ≥1");
                if (minChunkSize < 1) throw new IllegalArgumentException("minChunkSize must be ≥1");
                if (maxChunkSize < minChunkSize) throw new IllegalArgumentException("maxChunkSize must be ≥ minChunkSize");
                return new Config(similarityThreshold, windowSize, minChunkSize, maxChunkSize, embeddingModel);
            }
        }
    }

    private final Config cfg;
    private final TextSplitter unitSplitter;
    private final Embedder embedder;

    /* ------------------------------------------------------------------
     * Construction
     * ------------------------------------------------------------------ */

    /**
     * Construct a splitter with custom configuration, delegate splitter, and
     * embedding function.
     *
     * @param cfg            configuration parameters
     * @param unitSplitter   splitter that yields the fine-grained units to embed
     * @param embedder       function that converts text → dense float vector
     */
    public SemanticSimilarityAdaptiveSplitter(
            Config cfg,
            TextSplitter unitSplitter,
            Embedder embedder
    ) {
        // All three collaborators are required, so null fails at construction rather than on the
        // first split.
        this.cfg = Objects.requireNonNull(cfg, "config");
        this.unitSplitter = Objects.requireNonNull(unitSplitter, "unitSplitter");
        this.embedder = Objects.requireNonNull(embedder, "embedder");
    }

    /** Convenience factory with default {@link Config}. */
    public static SemanticSimilarityAdaptiveSplitter create(TextSplitter unitSplitter, Embedder embedder) {
        return new SemanticSimilarityAdaptiveSplitter(Config.builder().build(), unitSplitter, embedder);
    }

    /** Convenience factory with custom {@link Config}. */
    public static SemanticSimilarityAdaptiveSplitter create(TextSplitter unitSplitter, Embedder embedder, Config cfg) {
        return new SemanticSimilarityAdaptiveSplitter(cfg, unitSplitter, embedder);
    }

    /* ------------------------------------------------------------------
     * Public API
     * ------------------------------------------------------------------ */

    @Override
    public List<@Nullable String> split(@Nullable String text) {
        // Null maps to a single null chunk, so every supplied document yields at least one chunk.
        if (text == null) {
            var result = new ArrayList<@Nullable String>(1);
            result.add(null);
            return result;
        }
        // Empty text returns one empty chunk without calling the unit splitter or the embedder.
        if (text.isEmpty()) return List.of("");

        List<String> units = unitSplitter.split(text);
        // An empty unit list yields no chunks at all, unlike null or empty input.
        if (units.isEmpty()) return List.of();

        int n = units.size();
        int W = cfg.windowSize();

        // ---------------------------------------------------------------
        // 1. Pre-compute embeddings for every unit
        // ---------------------------------------------------------------
        DenseFloat32Vector[] unitEmbeds = new DenseFloat32Vector[n];
        for (int i = 0; i < n; i++) {
            // One embed call per unit, so the cost grows linearly with the number of units.
            unitEmbeds[i] = embedder.embed(units.get(i));
        }

        // Pre-compute window embeddings (mean of W neighbours)
        int numWindows = Math.max(1, n - W + 1); // ensure ≥1 window
        DenseFloat32Vector[] windowEmbeds = new DenseFloat32Vector[numWindows];
        for (int start = 0; start < numWindows; start++) {
            DenseFloat32Vector sum = unitEmbeds[start];
            // Sums up to W units, stopping at n. The mean below divides by the count actually
            // summed, e.g. n=2, W=3 divides by 2.
            for (int k = 1; k < W && start + k < n; k++) {
                sum = sum.add(unitEmbeds[start + k]);
            }
            // divide by effective window size
            windowEmbeds[start] = sum.multiply(1f / Math.min(W, n - start));
        }

        // ---------------------------------------------------------------
        // 2. Determine boundary candidates
        // ---------------------------------------------------------------
        boolean[] shouldSplitAfterUnit = new boolean[n]; // true ⇒ place boundary AFTER unit idx

        // Each window is compared with the one shifted by one unit. With a single window no
        // semantic boundary is ever set.
        for (int w = 0; w < numWindows - 1; w++) {
            double sim = cosine(windowEmbeds[w], windowEmbeds[w + 1]);
            if (sim < cfg.similarityThreshold()) {
                // boundary at end of window w  (i.e., after unit w + W - 1)
                int boundaryIdx = w + W - 1;
                // The boundary goes after the last unit of window w, e.g. W=3, w=0 marks unit 2.
                // Since w ≤ n−W−1, the index never exceeds n−2.
                shouldSplitAfterUnit[boundaryIdx] = true;
            }
        }

        // ---------------------------------------------------------------
        // 3. Assemble chunks respecting size constraints
        // ---------------------------------------------------------------
        List<String> chunks = new ArrayList<>();
        StringBuilder curr = new StringBuilder();
        int currLen = 0;

        for (int i = 0; i < n; i++) {
            String unit = units.get(i);
            curr.append(unit);
            // Length is counted in chars of the unit text, and units are joined with no separator.
            currLen += unit.length();

            // A boundary is proposed at the last unit, at a semantic shift, or once maxChunkSize
            // is reached. Because the check follows the append, a chunk can exceed maxChunkSize by
            // up to one unit.
            boolean boundary = (i == n - 1) || shouldSplitAfterUnit[i] || (currLen >= cfg.maxChunkSize());

            // enforce minimum chunk size: merge if too small
            if (boundary && currLen >= cfg.minChunkSize()) {
                // A proposed boundary is skipped while the chunk is under minChunkSize, and the
                // units keep accumulating. Since maxChunkSize ≥ minChunkSize, reaching the max
                // always closes the chunk.
                chunks.add(curr.toString());
                curr.setLength(0);
                currLen = 0;
            }
        }

        // in case last buffer is non-empty but less than minChunkSize,
        // merge it into previous chunk (if any) to avoid tiny tails
        if (currLen > 0) {
            // A tail shorter than minChunkSize is appended to the previous chunk, which can push
            // that chunk past maxChunkSize. With no previous chunk, the tail stands alone.
            if (chunks.isEmpty()) {
                chunks.add(curr.toString());
            } else {
                chunks.set(chunks.size() - 1, chunks.get(chunks.size() - 1) + curr.toString());
            }
        }

        return chunks;
    }

    /* ------------------------------------------------------------------
     * Helpers
     * ------------------------------------------------------------------ */

    private static double cosine(DenseFloat32Vector a, DenseFloat32Vector b) {
        float dot = a.dot(b);
        // The 1e-8 term keeps a zero-norm vector from dividing by zero and gives similarity 0. The
        // product is computed in double.
        double denom = ((double) a.norm() * b.norm()) + 1e-8d; // stability
        return dot / denom;
    }
}
