package com.lanvivio.doc.splitting;

import com.github.pemistahl.lingua.api.IsoCode639_1;
import com.github.pemistahl.lingua.api.Language;
import com.github.pemistahl.lingua.api.LanguageDetector;
import com.github.pemistahl.lingua.api.LanguageDetectorBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceModel;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Sentence-based splitter that uses NLP-based sentence detection.
 * <p>
 * Sentence boundaries are detected with Apache OpenNLP's sentence detection
 * models when one is available for the language, otherwise with Java's
 * {@link BreakIterator}.
 * </p>
 * <p>
 * Features include:
 * </p>
 * <ul>
 *   <li>Sentence boundary detection using trained models</li>
 *   <li>Preservation of sentence completeness within chunks</li>
 *   <li>Configurable minimum and maximum chunk sizes</li>
 *   <li>Language detection for multilingual content</li>
 * </ul>
 *
 * <h2>Model Requirements:</h2>
 * <p>
 * OpenNLP sentence detection models are loaded from the {@code /models/}
 * classpath resource directory.
 * </p>
 */
@SuppressWarnings({ "unused" })
public final class SentenceBasedSplitter implements TextSplitter {

    /**
     * Configuration for the sentence-based splitter.
     *
     * @param maxChunkSize          maximum characters per chunk
     * @param minChunkSize          minimum characters per chunk (avoid very small chunks)
     * @param enableLanguageDetection whether to detect language for better model selection
     */
    public record Config(
            int maxChunkSize,
            int minChunkSize,
            boolean enableLanguageDetection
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
             * Sizes are in chars. build() requires min below max, which the defaults 100 and 4000
             * satisfy.
             */
            private int maxChunkSize = 4000;
            private int minChunkSize = 100;
            private boolean enableLanguageDetection = true;

            public Builder maxChunkSize(int size) {
                this.maxChunkSize = size;
                return this;
            }

            public Builder minChunkSize(int size) {
                this.minChunkSize = size;
                return this;
            }

            public Builder enableLanguageDetection(boolean enable) {
                this.enableLanguageDetection = enable;
                return this;
            }

            public Config build() {
                // Only the ordering is checked; zero or negative sizes are accepted.
                if (minChunkSize >= maxChunkSize) {
                    throw new IllegalArgumentException("minChunkSize must be less than maxChunkSize");
                }
                return new Config(maxChunkSize, minChunkSize, enableLanguageDetection);
            }
        }
    }

    private final Config config;
    private final @Nullable LanguageDetector languageDetector;
    private final Map<Language, SentenceModel> sentenceModels;

    /**
     * Creates a splitter with the given configuration.
     *
     * @param config configuration for the splitter
     */
    public SentenceBasedSplitter(Config config) {
        this.config = config;
        this.languageDetector = config.enableLanguageDetection
                ? LanguageDetectorBuilder.fromAllLanguages().build()
                : null;
        this.sentenceModels = new HashMap<>();

        // Initialize default models for common languages
        if (config.enableLanguageDetection) {
            try {
                // The four loads share one try, so the first failure skips the rest. Those
                // languages are retried on demand by getSentenceModel.
                loadSentenceModel(Language.ENGLISH, "opennlp-en-ud-ewt-sentence-1.2-2.5.0.bin");
                loadSentenceModel(Language.GERMAN, "opennlp-de-ud-gsd-sentence-1.2-2.5.0.bin");
                loadSentenceModel(Language.FRENCH, "opennlp-fr-ud-gsd-sentence-1.2-2.5.0.bin");
                loadSentenceModel(Language.SPANISH, "opennlp-es-ud-gsd-sentence-1.2-2.5.0.bin");
            } catch (IOException e) {
                Logger.warn(e, "Failed to load some sentence models, falling back to simpler segmentation");
            }
        }
    }

    /**
     * Factory method to create a sentence-based splitter with default configuration.
     *
     * @return new SentenceBasedSplitter with default settings
     */
    public static SentenceBasedSplitter create() {
        return new SentenceBasedSplitter(Config.builder().build());
    }

    /**
     * Factory method to create a sentence-based splitter with custom configuration.
     *
     * @param config configuration for the splitter
     * @return new SentenceBasedSplitter
     */
    public static SentenceBasedSplitter create(Config config) {
        return new SentenceBasedSplitter(config);
    }

    @Override
    public List<@Nullable String> split(@Nullable String text) {
        // Null and blank input are returned as a single untrimmed element, so every document maps
        // to one chunk.
        if (text == null || text.trim().isEmpty()) {
            var result = new ArrayList<@Nullable String>(1);
            result.add(text);
            return result;
        }

        // Detect language for better sentence segmentation
        var language = config.enableLanguageDetection
                ? detectLanguage(text)
                : Language.ENGLISH;

        // Get sentences using the appropriate model
        var sentences = segmentIntoSentences(text, language);

        // Combine sentences into chunks respecting size constraints
        var chunks = new ArrayList<String>();
        var currentChunk = new StringBuilder();

        // Greedy packing closes a chunk before a sentence that would push it past maxChunkSize,
        // counting the joining space, once the chunk holds minChunkSize. A chunk still under
        // minChunkSize takes the sentence and may pass maxChunkSize, and a single sentence longer
        // than maxChunkSize still forms its own chunk.
        for (var sentence : sentences) {
            var trimmedSentence = sentence.trim();
            // Whitespace-only sentences are skipped so they never add a joining space.
            if (trimmedSentence.isEmpty()) continue;

            // Check if adding this sentence would exceed max chunk size
            if (currentChunk.length() + trimmedSentence.length() + 1 > config.maxChunkSize
                    && currentChunk.length() >= config.minChunkSize && !currentChunk.isEmpty()) {
                // Add current chunk and start a new one
                chunks.add(currentChunk.toString().trim());
                currentChunk = new StringBuilder();
            }

            // Add sentence to current chunk
            if (!currentChunk.isEmpty()) {
                // A single space joins sentences and replaces whatever whitespace separated them
                // in the input.
                currentChunk.append(" ");
            }
            currentChunk.append(trimmedSentence);
        }

        // Add final chunk if there's remaining content
        if (!currentChunk.isEmpty()) {
            chunks.add(currentChunk.toString().trim());
        }

        // If no chunks were created, return the original text
        if (chunks.isEmpty()) {
            // Reached when no non-blank sentence survives, e.g. punctuation-only text after the
            // regex fallback. The trimmed input then becomes the single chunk.
            chunks.add(text.trim());
        }

        return chunks;
    }

    /**
     * Detects the language of the input text for appropriate sentence model selection.
     *
     * @param text the text to analyze
     * @return detected language, or English as fallback
     */
    private Language detectLanguage(@Nullable String text) {
        // Any detection failure falls back to English rather than failing the split.
        if (text == null || text.isBlank() || languageDetector == null) {
            return Language.ENGLISH;
        }

        try {
            return languageDetector.detectLanguageOf(text);
        } catch (Exception e) {
            Logger.warn(e, "Language detection failed, defaulting to English");
            return Language.ENGLISH;
        }
    }

    /**
     * Segments text into sentences using the appropriate language model.
     *
     * @param text     the text to segment
     * @param language the detected or specified language
     * @return array of sentence strings
     */
    private String[] segmentIntoSentences(@Nullable String text, Language language) {
        // Guards direct calls; split already returns early for blank text before reaching here.
        if (text == null || text.isBlank()) {
            return new String[0];
        }

        try {
            // Try to get a trained model for the detected language
            var model = getSentenceModel(language);
            if (model != null) {
                // A detector is built on each call from the shared model, so no detector is kept
                // between splits.
                var detector = new SentenceDetectorME(model);
                return detector.sentDetect(text);
            }

            // Fallback to Java's built-in sentence break iterator
            var breakIterator = BreakIterator.getSentenceInstance(toLocale(language));
            breakIterator.setText(text);

            var sentences = new ArrayList<String>();
            int start = breakIterator.first();
            int end = breakIterator.next();

            while (end != BreakIterator.DONE) {
                // Sentences are trimmed and blanks dropped here, as split does again for every
                // path.
                var sentence = text.substring(start, end).trim();
                if (!sentence.isEmpty()) {
                    sentences.add(sentence);
                }
                start = end;
                end = breakIterator.next();
            }

            return sentences.toArray(new String[0]);

        } catch (Exception e) {
            // Any exception from model use or the break iterator ends here. The fallback drops the
            // punctuation itself, e.g. "Hi! Ok." gives ["Hi", " Ok"].
            Logger.warn(e, "Sentence segmentation failed, using simple fallback");
            // Simple fallback: split on sentence-ending punctuation
            return text.split("[.!?]+");
        }
    }

    /**
     * Converts a Language enum to a Locale for use with Java's BreakIterator.
     *
     * @param language the language to convert
     * @return corresponding Locale
     */
    private static Locale toLocale(@Nullable Language language) {
        // Maps through the ISO 639-1 code, e.g. GERMAN becomes "de"; null and UNKNOWN use the root
        // locale.
        return (language == null || language == Language.UNKNOWN)
                ? Locale.ROOT
                : Locale.forLanguageTag(language.getIsoCode639_1().name().toLowerCase(Locale.ROOT));
    }

    /**
     * Gets or loads a sentence detection model for the specified language.
     *
     * @param language the target language
     * @return trained sentence model, or null if not available
     */
    private @Nullable SentenceModel getSentenceModel(Language language) {
        // Only successful loads are cached, so a language whose model fails to load is retried on
        // every split.
        if (sentenceModels.containsKey(language)) {
            return sentenceModels.get(language);
        }

        // Try to load the appropriate model from resources
        var modelFile = getModelFileName(language);
        if (modelFile != null) {
            try {
                return loadSentenceModel(language, modelFile);
            } catch (IOException e) {
                Logger.debug(e, "Failed to load sentence model for language: {}", language);
            }
        }

        // Unsupported or unloadable languages, including UNKNOWN, borrow the English model if it
        // is loaded. Otherwise null sends the caller to BreakIterator.
        return sentenceModels.getOrDefault(Language.ENGLISH, null);
    }

    /**
     * Gets the model file name for the specified language.
     *
     * @param language the target language
     * @return model file name, or null if not supported
     */
    private @Nullable String getModelFileName(Language language) {
        // Uses the same file names as the constructor preloads; any language not listed here goes
        // to the fallback.
        var result = switch (language) {
            // Map of languages to model file names
            case ENGLISH -> "opennlp-en-ud-ewt-sentence-1.2-2.5.0.bin";
            case GERMAN -> "opennlp-de-ud-gsd-sentence-1.2-2.5.0.bin";
            case FRENCH -> "opennlp-fr-ud-gsd-sentence-1.2-2.5.0.bin";
            case SPANISH -> "opennlp-es-ud-gsd-sentence-1.2-2.5.0.bin";
            default -> null;
        };
        return result;
    }

    /**
     * Loads a sentence detection model from resources.
     *
     * @param language      the language this model handles
     * @param modelFileName the model file name in resources
     * @return loaded sentence model
     * @throws IOException if model loading fails
     */
    private SentenceModel loadSentenceModel(Language language, String modelFileName) throws IOException {
        // try-with-resources closes the stream even when reading the model throws.
        try (
                InputStream modelIn = getClass().getResourceAsStream("/models/" + modelFileName)
        ) {
            // getResourceAsStream returns null for a missing resource instead of throwing, so the
            // null is turned into the IOException that callers catch.
            if (modelIn == null) {
                throw new IOException("Model file not found: " + modelFileName);
            }

            var model = new SentenceModel(modelIn);
            sentenceModels.put(language, model);
            return model;
        }
    }
}
