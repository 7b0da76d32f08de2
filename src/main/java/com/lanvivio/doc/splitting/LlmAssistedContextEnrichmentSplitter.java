package com.lanvivio.doc.splitting;

import com.google.errorprone.annotations.DoNotCall;

import java.util.List;
import java.util.function.ToIntFunction;

import org.jspecify.annotations.Nullable;

/**
 * LLM-assisted context enrichment splitter, intended to create chunks with surrounding
 * context summaries to improve retrieval recall while maintaining prompt-sized chunks.
 * <p>
 * The splitting methods are not implemented yet and always throw
 * {@link UnsupportedOperationException}.
 * </p>
 */
@SuppressWarnings({ "unused" })
public final class LlmAssistedContextEnrichmentSplitter implements TextSplitter {

    /**
     * Configuration for the LLM-assisted context enrichment splitter.
     *
     * @param maxTokensPerChunk         maximum tokens per enriched chunk including context
     * @param contextSummaryTokens      target tokens for context summaries
     * @param llmModel                  LLM model to use for summary generation
     * @param summaryPrompt             template prompt for context summarization
     * @param neighborWindowSize        number of neighboring chunks to consider for context
     * @param tokenizer                 function to count tokens in text
     */
    public record Config(
            int maxTokensPerChunk,
            int contextSummaryTokens,
            String llmModel,
            String summaryPrompt,
            int neighborWindowSize,
            ToIntFunction<String> tokenizer
    ) {

        /**
         * Creates a builder for fluent configuration.
         *
         * @return new Builder instance
         */
        public static Builder builder() {
            return new Builder();
        }

        /**
         * Builder for creating Config instances with custom parameters.
         */
        public static final class Builder {
            /**
             * Each default applies to any setter left uncalled. build() checks none of the fields,
             * so zero, negative or null values pass straight into Config.
             */
            private int maxTokensPerChunk = 1024;
            private int contextSummaryTokens = 512;
            private String llmModel = "gpt-4";
            private String summaryPrompt = "Summarize the following text chunk in 2-3 sentences, " +
                    "focusing on key concepts and context: {chunk}";
            private int neighborWindowSize = 2;
            /**
             * The default counts characters rather than tokens, so the 1024 default for
             * maxTokensPerChunk means 1024 characters unless a real tokenizer is supplied.
             */
            private ToIntFunction<String> tokenizer = String::length; // Simplified tokenizer

            public Builder maxTokensPerChunk(int tokens) {
                this.maxTokensPerChunk = tokens;
                return this;
            }

            public Builder contextSummaryTokens(int tokens) {
                this.contextSummaryTokens = tokens;
                return this;
            }

            public Builder llmModel(String model) {
                this.llmModel = model;
                return this;
            }

            public Builder summaryPrompt(String prompt) {
                this.summaryPrompt = prompt;
                return this;
            }

            public Builder neighborWindowSize(int size) {
                this.neighborWindowSize = size;
                return this;
            }

            public Builder tokenizer(ToIntFunction<String> tokenizer) {
                this.tokenizer = tokenizer;
                return this;
            }

            /**
             * Fields are passed through unchanged, with no range or null checks.
             */
            public Config build() {
                return new Config(maxTokensPerChunk, contextSummaryTokens, llmModel,
                        summaryPrompt, neighborWindowSize, tokenizer);
            }
        }
    }

    private final Config config;

    // The config is stored as given; a null config is not rejected here.
    public LlmAssistedContextEnrichmentSplitter(Config config) {
        this.config = config;
    }

    /**
     * Factory method to create a context enrichment splitter with default configuration.
     *
     * @return new LlmAssistedContextEnrichmentSplitter with default settings
     */
    public static LlmAssistedContextEnrichmentSplitter create() {
        // Each call builds a fresh Config from the builder defaults.
        return new LlmAssistedContextEnrichmentSplitter(Config.builder().build());
    }

    /**
     * Factory method to create a context enrichment splitter with custom configuration.
     *
     * @param config configuration for the splitter
     * @return new LlmAssistedContextEnrichmentSplitter
     */
    public static LlmAssistedContextEnrichmentSplitter create(Config config) {
        return new LlmAssistedContextEnrichmentSplitter(config);
    }

    // @DoNotCall lets Error Prone flag call sites at compile time, since this method always
    // throws.
    @DoNotCall
    @Override
    public List<@Nullable String> split(@Nullable String text)  {
        // Throws before looking at the text, so null, empty and normal input all fail the same
        // way.
        throw new UnsupportedOperationException(
                "LlmAssistedContextEnrichmentSplitter is not yet implemented. " +
                        "This splitter will create chunks with LLM-generated summaries " +
                        "of neighboring content to improve retrieval recall while " +
                        "maintaining prompt-sized chunks."
        );
    }

    /**
     * Splits text into enriched chunks and returns them as structured objects.
     *
     * @param text the text to split and enrich
     * @return list of EnrichedChunk objects with detailed structure
     * @throws UnsupportedOperationException always (not yet implemented)
     */
    @DoNotCall
    public List<EnrichedChunk> splitWithContext(String text) {
        // Always throws whatever the input, so callers get no EnrichedChunk from this method.
        throw new UnsupportedOperationException("splitWithContext() is not yet implemented. " +
                "This method will return EnrichedChunk objects with separate primary content " +
                "and context summaries.");
    }

    /**
     * Enriched chunk structure with primary content and context information.
     *
     * @param primaryContent    the main chunk content
     * @param precedingContext  LLM-generated summary of preceding chunks
     * @param followingContext  LLM-generated summary of following chunks
     * @param chunkIndex        position index of this chunk in the document
     * @param totalChunks       total number of chunks in the document
     */
    public record EnrichedChunk(
            String primaryContent,
            String precedingContext,
            String followingContext,
            int chunkIndex,
            int totalChunks
    ) {

        /**
         * Returns the full enriched text including all context information.
         *
         * @return formatted text with primary content and context
         */
        public String toRetrievalString() {
            // Layout is an optional preceding block, then the main content, then an optional
            // following block, then a position footer.
            var sb = new StringBuilder();

            // Null and empty contexts are both omitted, so a chunk without a neighbour on one side
            // gets no empty label.
            if (precedingContext != null && !precedingContext.isEmpty()) {
                sb.append("PRECEDING CONTEXT: ").append(precedingContext).append("\n\n");
            }

            // A null primaryContent is still appended, and StringBuilder renders it as the text
            // "null".
            sb.append("MAIN CONTENT:\n").append(primaryContent);

            if (followingContext != null && !followingContext.isEmpty()) {
                sb.append("\n\nFOLLOWING CONTEXT: ").append(followingContext);
            }

            // chunkIndex is 0-based and the label is 1-based, e.g. index 0 of 5 chunks prints
            // "[Chunk 1 of 5]".
            sb.append("\n\n[Chunk ").append(chunkIndex + 1).append(" of ").append(totalChunks).append("]");

            return sb.toString();
        }
    }
}
