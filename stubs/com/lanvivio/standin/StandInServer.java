// Stand-in: a local stand-in for the outside inference services the server calls (embedding
// providers, rerankers, chat LLMs, the dots OCR model and Google's OAuth token service). It listens
// on 127.0.0.1 only and computes every answer from the request (see TextFeatures); OCR runs the
// system's tesseract. It is not any of those services and holds no model.
package com.lanvivio.standin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Answers, under any path prefix (e.g. {@code /openai/v1}, {@code /tei}, {@code /cohere}):
 * {@code POST …/embeddings} (OpenAI-compatible, Jina, Voyage), {@code POST …/v2/embed} (Cohere),
 * {@code GET …/info}, {@code POST …/embed}, {@code …/embed_sparse}, {@code …/rerank} (TEI; a body
 * with "documents" gets the Voyage answer, or Cohere's with "top_n"), {@code POST
 * …/chat/completions} (chat, or dots OCR when a message carries an image) and {@code POST …/token}
 * (Google OAuth token exchange).
 */
@NullMarked
public final class StandInServer implements AutoCloseable {
  private static final ObjectMapper JSON = new ObjectMapper();
  /** Default vector sizes of the hosted models the code knows, used when a request names none. */
  private static final Map<String, Integer> DEFAULT_DIMENSIONS = Map.ofEntries(
      Map.entry("text-embedding-3-small", 1536), Map.entry("text-embedding-3-large", 3072),
      Map.entry("text-embedding-ada-002", 1536), Map.entry("embed-v4.0", 1536),
      Map.entry("embed-english-v3.0", 1024), Map.entry("embed-multilingual-v3.0", 1024),
      Map.entry("embed-english-light-v3.0", 384), Map.entry("embed-multilingual-light-v3.0", 384),
      Map.entry("jina-embeddings-v3", 1024), Map.entry("jina-embeddings-v4", 2048),
      Map.entry("jina-clip-v2", 1024), Map.entry("jina-code-embeddings-0.5b", 896),
      Map.entry("jina-code-embeddings-1.5b", 1536), Map.entry("jina-colbert-v2", 128),
      Map.entry("jina-colbert-v1-en", 128), Map.entry("voyage-3-lite", 512));
  private static final Pattern DIMENSION_SUFFIX = Pattern.compile("-(\\d{2,5})$");
  private static final Pattern ERROR_MODEL = Pattern.compile("-err-(\\d{3})$");
  private static final int DEFAULT_DIMENSION = 768;
  private static final int MAX_DIMENSION = 65536;
  private static final int TEI_MAX_CLIENT_BATCH_SIZE = 32;
  private static final int TEI_MAX_INPUT_LENGTH = 512;
  private static final int COHERE_MAX_TEXTS = 96;
  private static final int OPENAI_MAX_TOKENS_PER_REQUEST = 300_000;
  private static final String ADC_TOKEN_PREFIX = "standin-adc.";

  private final HttpServer server;
  private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
  private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();

  private StandInServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.createContext("/", this::handle);
    server.setExecutor(executor);
  }

  /** Starts listening on 127.0.0.1 at the given port; 0 picks a free one. */
  public static StandInServer start(int port) {
    try {
      StandInServer standIn = new StandInServer(port);
      standIn.server.start();
      Logger.info("Stand-in inference server listening on {}", standIn.baseUrl());
      return standIn;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + port();
  }

  @Override
  public void close() {
    server.stop(0);
    executor.shutdownNow();
  }

  /** Starts the stand-in on the port in args[0] (0 or none: any free port) until the JVM ends. */
  public static void main(String[] args) {
    StandInServer standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println(standIn.baseUrl());
  }

  /** An answer other than 200, in the error shape of the service the path belongs to. */
  private static final class Failure extends RuntimeException {
    private final int status;

    Failure(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String method = exchange.getRequestMethod();
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    String bearer = authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)
        ? authorization.substring(7).strip() : "";
    byte[] request = exchange.getRequestBody().readAllBytes();
    int status = 200;
    Object answer;
    @Nullable JsonNode body = null;
    try {
      if (method.equals("GET") && path.endsWith("/info")) {
        answer = teiInfo();
      } else if (method.equals("GET") && path.endsWith("/health")) {
        answer = JSON.createObjectNode();
      } else if (!method.equals("POST")) {
        throw new Failure(404, "no route for " + method + " " + path);
      } else if (path.endsWith("/token")) {
        answer = token(new String(request, StandardCharsets.UTF_8));
      } else {
        body = JSON.readTree(request);
        if (body == null || !body.isObject()) {
          throw new Failure(400, "the request body must be a JSON object");
        }
        answer = route(path, body, bearer);
      }
    } catch (Failure e) {
      status = e.status;
      answer = errorBody(path, body, e.getMessage());
    } catch (IOException | RuntimeException e) {
      status = e instanceof JsonProcessingException ? 400 : 500;
      answer = errorBody(path, body, String.valueOf(e.getMessage()));
      Logger.warn(e, "Stand-in failed on {} {}", method, path);
    }
    byte[] bytes = JSON.writeValueAsBytes(answer);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    if (status != 200) {
      // Keeps the OpenAI SDK from retrying answers that would not change.
      exchange.getResponseHeaders().set("X-Should-Retry", "false");
    }
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
    Logger.info("Stand-in {} {} -> {}", method, path, status);
  }

  private Object route(String path, JsonNode body, String bearer) throws IOException {
    if (path.endsWith("/v2/embed")) {
      return cohereEmbed(body, bearer);
    } else if (path.endsWith("/embed")) {
      return teiEmbed(body);
    } else if (path.endsWith("/embed_sparse")) {
      return teiEmbedSparse(body);
    } else if (path.endsWith("/embeddings")) {
      return embeddings(body, bearer);
    } else if (path.endsWith("/rerank")) {
      return body.has("texts") ? teiRerank(body) : documentRerank(body, bearer);
    } else if (path.endsWith("/chat/completions")) {
      String imageUrl = imageUrl(body.path("messages"));
      return imageUrl != null ? ocr(body, imageUrl) : chat(body, bearer);
    }
    throw new Failure(404, "no route for POST " + path);
  }

  private static ObjectNode errorBody(String path, @Nullable JsonNode body, String message) {
    ObjectNode error = JSON.createObjectNode();
    if (path.endsWith("/v2/embed")) {
      return error.put("message", message);
    } else if (path.endsWith("/token")) {
      return error.put("error", "invalid_grant").put("error_description", message);
    } else if (path.endsWith("/embed") || path.endsWith("/embed_sparse") || path.endsWith("/info")
        || (path.endsWith("/rerank") && body != null && body.has("texts"))) {
      return error.put("error", message).put("error_type", "Validation");
    } else if (path.endsWith("/rerank") || (body != null && body.has("task"))) {
      return error.put("detail", message);
    }
    error.putObject("error").put("message", message).put("type", "invalid_request_error")
        .putNull("param").putNull("code");
    return error;
  }

  private static void requireKey(String bearer) {
    // Any non-empty bearer token passes here, whereas the hosted embedding and rerank APIs check
    // the key and answer 401 for one they do not know.
    if (bearer.isEmpty()) {
      throw new Failure(401, "invalid api token: no bearer token was sent");
    }
  }

  /** Texts from a string, an array of strings, or an array of {"text": …} objects. */
  private static List<String> texts(JsonNode node, String field) {
    List<String> texts = new ArrayList<>();
    for (JsonNode item : node.isArray() ? node : List.of(node)) {
      JsonNode text = item.isObject() ? item.path("text") : item;
      if (!text.isTextual()) {
        throw new Failure(400, "'" + field + "' must be a string or a list of strings");
      }
      texts.add(text.asText());
    }
    if (texts.isEmpty()) {
      throw new Failure(400, "'" + field + "' cannot be empty");
    }
    return texts;
  }

  /** The requested size, else the model's known default, else a "-N" model-name suffix, else 768. */
  private static int dimensions(JsonNode body, String model, String... fields) {
    for (String field : fields) {
      if (body.hasNonNull(field)) {
        int dimensions = body.get(field).asInt();
        if (dimensions <= 0 || dimensions > MAX_DIMENSION) {
          throw new Failure(400, "'" + field + "' must be between 1 and " + MAX_DIMENSION);
        }
        return dimensions;
      }
    }
    Matcher suffix = DIMENSION_SUFFIX.matcher(model);
    return DEFAULT_DIMENSIONS.getOrDefault(model,
        suffix.find() ? Math.min(MAX_DIMENSION, Integer.parseInt(suffix.group(1))) : DEFAULT_DIMENSION);
  }

  private static int wordCount(List<String> texts) {
    return texts.stream().mapToInt(TextFeatures::wordCount).sum();
  }

  private static ArrayNode floats(float[] vector) {
    ArrayNode array = JSON.createArrayNode();
    for (float value : vector) {
      array.add(value);
    }
    return array;
  }

  /** OpenAI-compatible embeddings, also Jina's and Voyage's (same path and answer shape). */
  private static ObjectNode embeddings(JsonNode body, String bearer) {
    requireKey(bearer);
    List<String> texts = texts(body.path("input"), "input");
    String model = body.path("model").asText("");
    int dimensions = dimensions(body, model, "dimensions", "output_dimension");
    // Usage and the per-request limit count whitespace words through TextFeatures.wordCount, where
    // OpenAI counts tokenizer tokens, so the numbers differ from the hosted API for the same
    // input.
    int tokens = wordCount(texts);
    if (tokens > OPENAI_MAX_TOKENS_PER_REQUEST) {
      throw new Failure(400, "Requested " + tokens + " tokens, max " + OPENAI_MAX_TOKENS_PER_REQUEST
          + " tokens per request");
    }
    boolean base64 = body.path("encoding_format").asText("float").equals("base64");
    ObjectNode answer = JSON.createObjectNode().put("object", "list");
    ArrayNode data = answer.putArray("data");
    for (int i = 0; i < texts.size(); i++) {
      // The vector comes from hashed word and character-trigram features, not a trained model.
      // Equal texts always give equal vectors, and similarity follows shared spelling rather than
      // meaning.
      float[] vector = TextFeatures.denseEmbedding(texts.get(i), dimensions, true);
      ObjectNode item = data.addObject().put("object", "embedding").put("index", i);
      if (base64) {
        ByteBuffer bytes = ByteBuffer.allocate(vector.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asFloatBuffer().put(vector);
        item.put("embedding", Base64.getEncoder().encodeToString(bytes.array()));
      } else {
        item.set("embedding", floats(vector));
      }
    }
    answer.put("model", model);
    answer.putObject("usage").put("prompt_tokens", tokens).put("total_tokens", tokens);
    return answer;
  }

  /** Cohere v2 embed: float embeddings, with "truncate" applied to "max_tokens" words. */
  private static ObjectNode cohereEmbed(JsonNode body, String bearer) {
    requireKey(bearer);
    String model = body.path("model").asText("");
    if (model.isEmpty() || !body.hasNonNull("input_type")) {
      throw new Failure(400, "invalid request: model and input_type must be specified");
    }
    List<String> texts = texts(body.path("texts"), "texts");
    if (texts.size() > COHERE_MAX_TEXTS) {
      throw new Failure(400, "invalid request: total number of texts must be at most "
          + COHERE_MAX_TEXTS + " - received " + texts.size());
    }
    int dimensions = dimensions(body, model, "output_dimension");
    // max_tokens and the truncation below count whitespace words, not Cohere's tokenizer tokens,
    // so a text can pass or be cut at a different point than on the hosted API.
    int maxTokens = body.path("max_tokens").asInt(Integer.MAX_VALUE);
    String truncate = body.path("truncate").asText("END");
    ObjectNode answer = JSON.createObjectNode().put("id", UUID.randomUUID().toString());
    ArrayNode vectors = answer.putObject("embeddings").putArray("float");
    for (String text : texts) {
      if (truncate.equals("NONE") && TextFeatures.wordCount(text) > maxTokens) {
        throw new Failure(400, "invalid request: a text has more than " + maxTokens + " tokens");
      }
      String kept = TextFeatures.truncateWords(text, maxTokens, truncate.equals("START"));
      vectors.add(floats(TextFeatures.denseEmbedding(kept, dimensions, true)));
    }
    answer.set("texts", JSON.valueToTree(texts));
    answer.putObject("meta").putObject("billed_units").put("input_tokens", wordCount(texts));
    answer.put("response_type", "embeddings_by_type");
    return answer;
  }

  private static ObjectNode teiInfo() {
    // Every field here is fixed, where a real TEI server reports the model it serves and the
    // limits it was launched with.
    ObjectNode info = JSON.createObjectNode()
        .put("model_id", "stand-in/hashed-word-features").put("model_dtype", "float32");
    info.putObject("model_type").putObject("embedding").put("pooling", "mean");
    return info.put("max_concurrent_requests", 512).put("max_input_length", TEI_MAX_INPUT_LENGTH)
        .put("max_batch_tokens", TEI_MAX_CLIENT_BATCH_SIZE * TEI_MAX_INPUT_LENGTH)
        .put("max_client_batch_size", TEI_MAX_CLIENT_BATCH_SIZE).put("auto_truncate", false)
        .put("tokenization_workers", 1).put("version", "stand-in");
  }

  /** TEI inputs: at most the batch limit, each within the input length unless truncated. */
  private static List<String> teiInputs(JsonNode body) {
    List<String> texts = texts(body.path("inputs"), "inputs");
    if (texts.size() > TEI_MAX_CLIENT_BATCH_SIZE) {
      throw new Failure(413, "batch size " + texts.size() + " > maximum allowed batch size "
          + TEI_MAX_CLIENT_BATCH_SIZE);
    }
    List<String> kept = new ArrayList<>();
    for (String text : texts) {
      int tokens = TextFeatures.wordCount(text);
      // The 512 limit and the truncation count whitespace words, where TEI counts tokenizer
      // tokens, so a text under 512 words here can exceed a real server's limit.
      if (tokens > TEI_MAX_INPUT_LENGTH && !body.path("truncate").asBoolean(false)) {
        throw new Failure(413, "Input validation error: `inputs` must have less than "
            + TEI_MAX_INPUT_LENGTH + " tokens. Given: " + tokens);
      }
      kept.add(TextFeatures.truncateWords(text, TEI_MAX_INPUT_LENGTH, false));
    }
    return kept;
  }

  private static ArrayNode teiEmbed(JsonNode body) {
    int dimensions = dimensions(body, "", "dimensions");
    boolean normalize = body.path("normalize").asBoolean(true);
    ArrayNode answer = JSON.createArrayNode();
    for (String text : teiInputs(body)) {
      answer.add(floats(TextFeatures.denseEmbedding(text, dimensions, normalize)));
    }
    return answer;
  }

  private static ArrayNode teiEmbedSparse(JsonNode body) {
    ArrayNode answer = JSON.createArrayNode();
    for (String text : teiInputs(body)) {
      ArrayNode values = answer.addArray();
      TextFeatures.sparseEmbedding(text).forEach((index, value) ->
          values.addObject().put("index", index).put("value", value));
    }
    return answer;
  }

  private static String query(JsonNode body) {
    String query = body.path("query").asText("");
    if (query.isBlank()) {
      throw new Failure(400, "'query' cannot be empty");
    }
    return query;
  }

  /** TEI rerank: every text, best first; return_text echoes the text. */
  private static ArrayNode teiRerank(JsonNode body) {
    List<String> texts = texts(body.path("texts"), "texts");
    // Scores are lexical overlap from TextFeatures.overlapScores, not a cross-encoder's output, so
    // a text sharing no word with the query scores 0 whatever its meaning.
    double[] scores = TextFeatures.overlapScores(query(body), texts);
    ArrayNode answer = JSON.createArrayNode();
    for (int index : TextFeatures.ranking(scores)) {
      ObjectNode rank = answer.addObject().put("index", index).put("score", (float) scores[index]);
      if (body.path("return_text").asBoolean(false)) {
        rank.put("text", texts.get(index));
      }
    }
    return answer;
  }

  /**
   * Hosted rerank APIs over "documents": Voyage's answer ({"data": …}, top_k), or Cohere's
   * ({"results": …}) when the request uses top_n.
   */
  private static ObjectNode documentRerank(JsonNode body, String bearer) {
    requireKey(bearer);
    String query = query(body);
    List<String> documents = texts(body.path("documents"), "documents");
    // Voyage and Cohere scores come from the same word-overlap measure, not from their rerank
    // models.
    double[] scores = TextFeatures.overlapScores(query, documents);
    boolean cohere = body.has("top_n");
    int top = body.path(cohere ? "top_n" : "top_k").asInt(documents.size());
    ObjectNode answer = JSON.createObjectNode();
    if (!cohere) {
      answer.put("object", "list");
    }
    ArrayNode results = answer.putArray(cohere ? "results" : "data");
    for (int index : TextFeatures.ranking(scores).subList(0, Math.min(top, documents.size()))) {
      ObjectNode result = results.addObject().put("index", index).put("relevance_score", scores[index]);
      if (body.path("return_documents").asBoolean(false)) {
        result.put("document", documents.get(index));
      }
    }
    int tokens = TextFeatures.wordCount(query) + wordCount(documents);
    if (cohere) {
      answer.put("id", UUID.randomUUID().toString());
      answer.putObject("meta").putObject("billed_units").put("search_units", 1);
    } else {
      answer.put("model", body.path("model").asText(""));
      answer.putObject("usage").put("total_tokens", tokens);
    }
    return answer;
  }

  /** Plain text of a message's content: the string, or its text parts joined. */
  private static String contentText(JsonNode content) {
    if (!content.isArray()) {
      return content.asText("");
    }
    StringBuilder text = new StringBuilder();
    for (JsonNode part : content) {
      text.append(part.path("text").asText(""));
    }
    return text.toString();
  }

  private static @Nullable String imageUrl(JsonNode messages) {
    for (JsonNode message : messages) {
      for (JsonNode part : message.path("content")) {
        if (part.path("type").asText().equals("image_url")) {
          return part.path("image_url").path("url").asText("");
        }
      }
    }
    return null;
  }

  private static ObjectNode completion(String model, String content, String finishReason,
      int promptTokens, int completionTokens) {
    ObjectNode answer = JSON.createObjectNode()
        .put("id", "chatcmpl-" + UUID.randomUUID()).put("object", "chat.completion")
        .put("created", Instant.now().getEpochSecond()).put("model", model);
    ObjectNode choice = answer.putArray("choices").addObject().put("index", 0);
    choice.putObject("message").put("role", "assistant").put("content", content).putNull("refusal");
    choice.put("finish_reason", finishReason).putNull("logprobs");
    ObjectNode usage = answer.putObject("usage").put("prompt_tokens", promptTokens)
        .put("completion_tokens", completionTokens).put("total_tokens", promptTokens + completionTokens);
    usage.putObject("completion_tokens_details").put("reasoning_tokens", 0);
    return answer;
  }

  /**
   * Answers from the system and last user message (TextFeatures.answer), cut at the token budget.
   * Test switch by model name: "…-err-NNN" answers status NNN.
   */
  private ObjectNode chat(JsonNode body, String bearer) {
    // Only bearers with the standin-adc prefix are checked. Any other bearer, even none, reaches
    // the answer, whereas hosted chat APIs require a valid key.
    if (bearer.startsWith(ADC_TOKEN_PREFIX) && !issuedTokens.contains(bearer)) {
      throw new Failure(401, "the access token was not issued by this stand-in's token endpoint");
    }
    // Hosted chat APIs accept stream=true and answer with server-sent events; this server refuses
    // it with 400.
    if (body.path("stream").asBoolean(false)) {
      throw new Failure(400, "streaming is not supported by the stand-in");
    }
    String model = body.path("model").asText("");
    Matcher error = ERROR_MODEL.matcher(model);
    if (error.find()) {
      throw new Failure(Integer.parseInt(error.group(1)), "model " + model + " answers with an error");
    }
    String system = "";
    String user = "";
    int promptTokens = 0;
    for (JsonNode message : body.path("messages")) {
      String text = contentText(message.path("content"));
      promptTokens += TextFeatures.wordCount(text);
      switch (message.path("role").asText()) {
        case "system", "developer" -> system = text;
        case "user" -> user = text;
        default -> { }
      }
    }
    if (user.isBlank()) {
      throw new Failure(400, "'messages' must contain a user message");
    }
    int budget = body.path("max_completion_tokens").asInt(body.path("max_tokens").asInt(Integer.MAX_VALUE));
    // The reply is assembled from the prompt's own lines by TextFeatures.answer, not generated.
    // Temperature and the other sampling fields are never read, and completion tokens are counted
    // as words.
    String content = TextFeatures.answer(system.isEmpty() ? user : system + "\n\n" + user);
    int words = TextFeatures.wordCount(content);
    boolean cut = words > budget;
    if (cut) {
      content = TextFeatures.truncateWords(content, budget, false);
    }
    return completion(model, content, cut ? "length" : "stop", promptTokens, Math.min(words, budget));
  }

  /**
   * dots OCR: runs tesseract on the page image and answers its words grouped into paragraph cells,
   * [{"bbox": [x1, y1, x2, y2], "category": …, "text": …}], in image pixels and reading order.
   */
  private static ObjectNode ocr(JsonNode body, String imageUrl) throws IOException {
    int comma = imageUrl.indexOf(',');
    if (!imageUrl.startsWith("data:image/") || !imageUrl.contains(";base64,")) {
      throw new Failure(400, "the stand-in reads only base64 data: image URLs");
    }
    byte[] image = Base64.getMimeDecoder().decode(imageUrl.substring(comma + 1));
    BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(image));
    if (decoded == null) {
      throw new Failure(400, "the image could not be decoded");
    }
    Path file = Files.createTempFile("standin-ocr", ".png");
    try {
      Files.write(file, image);
      ProcessBuilder tesseract = new ProcessBuilder("tesseract", file.toString(), "stdout", "tsv")
          .redirectError(ProcessBuilder.Redirect.DISCARD);
      // One thread per page: tesseract's own threading is many times slower on a busy machine.
      tesseract.environment().put("OMP_THREAD_LIMIT", "1");
      Process process = tesseract.start();
      String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0) {
        throw new IOException("tesseract failed on the page image");
      }
      // Layout comes from tesseract's word boxes grouped by paragraph, not from the dots OCR
      // model. Only Text, Page-header, Page-footer, List-item, Title and Section-header are ever
      // produced, never Table, Formula or Picture.
      ArrayNode cells = layoutCells(tsv, decoded.getHeight());
      String content = JSON.writeValueAsString(cells);
      int promptTokens = TextFeatures.wordCount(contentText(body.path("messages").path(0).path("content")));
      return completion(body.path("model").asText(""), content, "stop", promptTokens,
          TextFeatures.wordCount(content));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("interrupted while running tesseract", e);
    } finally {
      Files.deleteIfExists(file);
    }
  }

  /**
   * Groups tesseract's TSV words (level 5) by block and paragraph. A cell in the top or bottom 6 %
   * of the page is a Page-header / Page-footer; a bulleted or numbered one a List-item; a one-line
   * cell whose words are 1.3 times the median height a Title (the first) or Section-header; the
   * rest Text.
   */
  private static ArrayNode layoutCells(String tsv, int pageHeight) {
    record Cell(int[] box, StringBuilder text, Set<String> lines, double[] heights) {}
    Map<String, Cell> cells = new LinkedHashMap<>();
    for (String row : tsv.split("\\R")) {
      String[] columns = row.split("\t", 12);
      if (columns.length < 12 || !columns[0].equals("5") || columns[11].isBlank()) {
        continue;
      }
      int left = Integer.parseInt(columns[6]);
      int top = Integer.parseInt(columns[7]);
      int right = left + Integer.parseInt(columns[8]);
      int bottom = top + Integer.parseInt(columns[9]);
      Cell cell = cells.computeIfAbsent(columns[2] + "/" + columns[3], key -> new Cell(
          new int[] {left, top, right, bottom}, new StringBuilder(), new HashSet<>(), new double[2]));
      cell.box[0] = Math.min(cell.box[0], left);
      cell.box[1] = Math.min(cell.box[1], top);
      cell.box[2] = Math.max(cell.box[2], right);
      cell.box[3] = Math.max(cell.box[3], bottom);
      cell.text.append(cell.text.isEmpty() ? "" : " ").append(columns[11].strip());
      cell.lines.add(columns[4]);
      cell.heights[0] += bottom - top;
      cell.heights[1]++;
    }
    double[] heights = cells.values().stream().mapToDouble(c -> c.heights[0] / c.heights[1]).sorted().toArray();
    double median = heights.length == 0 ? 0 : heights[heights.length / 2];
    boolean titled = false;
    ArrayNode answer = JSON.createArrayNode();
    for (Cell cell : cells.values()) {
      String text = cell.text.toString();
      String category = "Text";
      if (cell.box[3] <= pageHeight * 0.06) {
        category = "Page-header";
      } else if (cell.box[1] >= pageHeight * 0.94) {
        category = "Page-footer";
      } else if (text.matches("^([•·*\\-–]|\\d+[.)])\\s.*")) {
        category = "List-item";
      } else if (cell.lines.size() == 1 && cell.heights[0] / cell.heights[1] >= 1.3 * median) {
        category = titled ? "Section-header" : "Title";
        titled = true;
      }
      ObjectNode out = answer.addObject();
      ArrayNode bbox = out.putArray("bbox");
      for (int value : cell.box) {
        bbox.add(value);
      }
      out.put("category", category).put("text", text);
    }
    return answer;
  }

  /**
   * Google OAuth token exchange: a service account's JWT assertion (iss required, exp not past) or
   * an authorized user's refresh token buys an access token derived from it, valid an hour.
   */
  private ObjectNode token(String form) {
    Map<String, String> fields = new HashMap<>();
    for (String pair : form.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
      }
    }
    String grant = fields.getOrDefault("grant_type", "");
    long now = Instant.now().getEpochSecond();
    long expiresIn = 3600;
    if (grant.equals("urn:ietf:params:oauth:grant-type:jwt-bearer")) {
      // The assertion's signature is never verified, unlike Google's token endpoint, which checks
      // it against the service account's key; only iss and exp are read here.
      String[] parts = fields.getOrDefault("assertion", "").split("\\.");
      @Nullable JsonNode claims;
      try {
        claims = parts.length == 3 ? JSON.readTree(Base64.getUrlDecoder().decode(parts[1])) : null;
      } catch (IOException | IllegalArgumentException e) {
        claims = null;
      }
      if (claims == null || claims.path("iss").asText("").isEmpty()) {
        throw new Failure(400, "Invalid JWT assertion: no issuer");
      }
      long expiry = claims.path("exp").asLong(now + expiresIn);
      if (expiry <= now) {
        throw new Failure(400, "Invalid JWT: Token must be a short-lived token and in a reasonable timeframe");
      }
      expiresIn = Math.min(expiresIn, expiry - now);
    } else if (grant.equals("refresh_token")) {
      // Any non-empty refresh token is accepted here, where Google's endpoint rejects one it did
      // not issue.
      if (fields.getOrDefault("refresh_token", "").isEmpty()) {
        throw new Failure(400, "Missing required parameter: refresh_token");
      }
    } else {
      throw new Failure(400, "Unsupported grant type: " + grant);
    }
    String token = ADC_TOKEN_PREFIX + Long.toHexString(TextFeatures.hash(form));
    issuedTokens.add(token);
    return JSON.createObjectNode().put("access_token", token).put("expires_in", expiresIn)
        .put("token_type", "Bearer");
  }
}
