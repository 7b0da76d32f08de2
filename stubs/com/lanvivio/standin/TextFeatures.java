// Stand-in: text features for the local stand-in inference server (StandInServer), not a model.
// Computes deterministic embeddings, sparse vectors, overlap scores and prompt-built answers from the
// text it is given, so that retrieval, reranking and chat behave meaningfully on this machine.
package com.lanvivio.standin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jspecify.annotations.NullMarked;

/** Hashed word features, term overlap and prompt-built answers shared by the stand-in's endpoints. */
@NullMarked
final class TextFeatures {
  /** Vocabulary size of the sparse vectors, as in BERT-style SPLADE models. */
  static final int SPARSE_VOCABULARY = 30522;

  private static final Pattern TOKEN = Pattern.compile("[\\p{L}\\p{N}]+");
  private static final Pattern DATA_LINE = Pattern.compile("^\\[(\\d+)\\]\\s*(.*)$");
  private static final Pattern LEADING_PARENS = Pattern.compile("^(\\([^)]*\\)\\s*)+");
  private static final Pattern QUESTION_LINE =
      Pattern.compile("(?i)^.*?(?:question|query)\\s*:\\s*\"?(.*?)\"?\\s*$");
  private static final Pattern SENTENCE_END = Pattern.compile("(?<=[.!?])\\s+");

  private TextFeatures() {}

  /** Lower-cased runs of letters and digits. */
  static List<String> tokens(String text) {
    List<String> tokens = new ArrayList<>();
    Matcher matcher = TOKEN.matcher(text.toLowerCase(Locale.ROOT));
    while (matcher.find()) {
      tokens.add(matcher.group());
    }
    return tokens;
  }

  /** Whitespace-separated words, the stand-in's token count for usage and limits. */
  static int wordCount(String text) {
    // Hosted services count tokenizer tokens, so limits and usage built on this count differ from
    // theirs for the same text.
    String trimmed = text.strip();
    return trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
  }

  /** Keeps the first (or last) maxWords whitespace-separated words. */
  static String truncateWords(String text, int maxWords, boolean keepEnd) {
    String[] words = text.strip().split("\\s+");
    if (words.length <= maxWords) {
      return text;
    }
    int from = keepEnd ? words.length - maxWords : 0;
    return String.join(" ", List.of(words).subList(from, from + maxWords));
  }

  /** First 8 bytes of the SHA-256 of the feature, as an unsigned 64-bit value. */
  static long hash(String feature) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(feature.getBytes(StandardCharsets.UTF_8));
      return ByteBuffer.wrap(digest, 0, 8).getLong();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Signed feature hashing of each word (weight 1) and each character 3-gram of "#word#" (weight
   * 0.5) into the given size; L2-normalised when asked. An empty text gives the unit vector e0.
   */
  static float[] denseEmbedding(String text, int dimensions, boolean normalize) {
    double[] sums = new double[dimensions];
    for (String token : tokens(text)) {
      add(sums, token, 1.0);
      String marked = "#" + token + "#";
      for (int i = 0; i + 3 <= marked.length(); i++) {
        add(sums, marked.substring(i, i + 3), 0.5);
      }
    }
    double norm = 0;
    for (double value : sums) {
      norm += value * value;
    }
    float[] vector = new float[dimensions];
    if (norm == 0) {
      vector[0] = 1f;
      return vector;
    }
    double scale = normalize ? 1 / Math.sqrt(norm) : 1;
    for (int i = 0; i < dimensions; i++) {
      vector[i] = (float) (sums[i] * scale);
    }
    return vector;
  }

  private static void add(double[] sums, String feature, double weight) {
    long hash = hash(feature);
    int index = (int) Long.remainderUnsigned(hash, sums.length);
    sums[index] += hash < 0 ? -weight : weight;
  }

  /** Index = word hash mod the vocabulary size, value = 1 + ln(term frequency), sorted by index. */
  static TreeMap<Integer, Float> sparseEmbedding(String text) {
    Map<String, Integer> termFrequencies = new HashMap<>();
    for (String token : tokens(text)) {
      termFrequencies.merge(token, 1, Integer::sum);
    }
    TreeMap<Integer, Float> sparse = new TreeMap<>();
    // Indices are word hashes modulo 30522, not the tokenizer vocabulary ids a real SPLADE model
    // returns, and values are log term frequencies, not learned weights. Two words that hash to
    // the same index keep the larger value.
    termFrequencies.forEach((term, frequency) -> sparse.merge(
        (int) Long.remainderUnsigned(hash(term), SPARSE_VOCABULARY),
        (float) (1 + Math.log(frequency)),
        Math::max));
    return sparse;
  }

  /**
   * Relevance of each document to the query in [0, 1]: the idf-weighted share of the query's words
   * found in the document (idf over this candidate set), plus 0.1 per share of query word pairs
   * found as adjacent pairs in the document.
   */
  static double[] overlapScores(String query, List<String> documents) {
    List<String> queryTokens = tokens(query);
    Set<String> queryTerms = new LinkedHashSet<>(queryTokens);
    Set<String> queryPairs = pairs(queryTokens);
    List<List<String>> documentTokens = documents.stream().map(TextFeatures::tokens).toList();
    List<Set<String>> documentTerms = new ArrayList<>();
    Map<String, Integer> documentFrequencies = new HashMap<>();
    for (List<String> tokens : documentTokens) {
      Set<String> terms = new HashSet<>(tokens);
      documentTerms.add(terms);
      terms.forEach(term -> documentFrequencies.merge(term, 1, Integer::sum));
    }
    Map<String, Double> idf = new HashMap<>();
    double totalWeight = 0;
    for (String term : queryTerms) {
      double weight = Math.log(1 + (documents.size() + 1.0) / (documentFrequencies.getOrDefault(term, 0) + 1.0));
      idf.put(term, weight);
      totalWeight += weight;
    }
    double[] scores = new double[documents.size()];
    for (int i = 0; i < documents.size(); i++) {
      double matched = 0;
      for (String term : queryTerms) {
        if (documentTerms.get(i).contains(term)) {
          matched += idf.get(term);
        }
      }
      double score = totalWeight == 0 ? 0 : matched / totalWeight;
      if (!queryPairs.isEmpty()) {
        Set<String> shared = pairs(documentTokens.get(i));
        shared.retainAll(queryPairs);
        score += 0.1 * shared.size() / queryPairs.size();
      }
      scores[i] = Math.min(1, Math.max(0, score));
    }
    return scores;
  }

  private static Set<String> pairs(List<String> tokens) {
    Set<String> pairs = new HashSet<>();
    for (int i = 0; i + 1 < tokens.size(); i++) {
      pairs.add(tokens.get(i) + " " + tokens.get(i + 1));
    }
    return pairs;
  }

  /** Document indices by descending score; equal scores keep index order. */
  static List<Integer> ranking(double[] scores) {
    List<Integer> order = new ArrayList<>();
    for (int i = 0; i < scores.length; i++) {
      order.add(i);
    }
    order.sort(Comparator.comparingDouble((Integer i) -> -scores[i]).thenComparing(i -> i));
    return order;
  }

  /**
   * Answers the prompt from its own content: finds the question (a "Question:"/"Query:" line, else
   * the last sentence ending in "?", else the first line), then quotes the one to three data lines
   * "[n] ..." (or, without them, sentences) that overlap it most (at least half as much as the best),
   * each followed by its citation.
   */
  static String answer(String prompt) {
    // Nothing is generated here. The reply only quotes lines or sentences of the prompt, or echoes
    // its first 200 characters when none of them overlaps the question.
    String[] lines = prompt.split("\\R");
    String question = null;
    for (String line : lines) {
      Matcher matcher = QUESTION_LINE.matcher(line.strip());
      if (matcher.matches() && !matcher.group(1).isBlank()) {
        question = matcher.group(1);
      }
    }
    List<String> candidates = new ArrayList<>();
    List<String> citations = new ArrayList<>();
    for (String line : lines) {
      Matcher matcher = DATA_LINE.matcher(line.strip());
      if (matcher.matches()) {
        candidates.add(LEADING_PARENS.matcher(matcher.group(2)).replaceFirst("").strip());
        citations.add(" [" + matcher.group(1) + "]");
      }
    }
    if (candidates.isEmpty()) {
      for (String sentence : SENTENCE_END.split(prompt.strip())) {
        if (!sentence.isBlank()) {
          candidates.add(sentence.strip());
          citations.add("");
        }
      }
    }
    if (question == null) {
      for (String sentence : candidates) {
        if (sentence.endsWith("?")) {
          question = sentence;
        }
      }
    }
    if (question == null) {
      question = lines.length == 0 ? "" : lines[0];
    }
    double[] scores = overlapScores(question, candidates);
    List<String> picked = new ArrayList<>();
    double best = 0;
    for (int index : ranking(scores)) {
      if (picked.size() == 3 || scores[index] <= 0 || scores[index] < best / 2) {
        break;
      }
      if (candidates.get(index).equals(question.strip())) {
        continue;
      }
      best = Math.max(best, scores[index]);
      picked.add(candidates.get(index) + citations.get(index));
    }
    if (picked.isEmpty()) {
      String text = prompt.strip();
      return "Echo: " + text.substring(0, Math.min(200, text.length()));
    }
    return String.join(" ", picked);
  }
}
