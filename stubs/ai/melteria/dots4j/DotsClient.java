// STAND-IN for the dots4j client library, which no registry serves: only the members this
// project calls, written from its callers. It sends the real request, an OpenAI-style chat
// completion carrying the page image, to the configured base URL.
package ai.melteria.dots4j;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Objects;

import javax.imageio.ImageIO;

/** Thread-safe client of a dots.ocr model served behind an OpenAI-compatible API. */
public final class DotsClient {

  private static final ObjectMapper MAPPER = new ObjectMapper();
  /** The model's image placeholder tokens, sent in front of the prompt. */
  private static final String IMAGE_TOKENS = "<|img|><|imgpad|><|endofimg|>";
  /** The served model name; the callers never choose one. */
  private static final String MODEL = "model";

  private final URI chatCompletionsUri;
  private final String apiKey;
  private final HttpClient httpClient;

  private DotsClient(Builder builder) {
    String base = Objects.requireNonNull(builder.baseUrl, "baseUrl");
    this.chatCompletionsUri =
        URI.create((base.endsWith("/") ? base : base + "/") + "chat/completions");
    this.apiKey = builder.apiKey;
    this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();
  }

  public static Builder builder() {
    return new Builder();
  }

  /** OCRs an image and returns the model's reply text. */
  public String ocr(BufferedImage image, String prompt) throws IOException {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    if (!ImageIO.write(image, "png", png)) {
      throw new IOException("No PNG writer available");
    }
    return complete(png.toByteArray(), prompt);
  }

  /** OCRs a PNG file and returns the model's reply text. */
  public String ocr(Path pngFile, String prompt) throws IOException {
    return complete(Files.readAllBytes(pngFile), prompt);
  }

  private String complete(byte[] png, String prompt) throws IOException {
    ObjectNode body = MAPPER.createObjectNode();
    body.put("model", MODEL);
    ArrayNode content = body.putArray("messages").addObject()
        .put("role", "user")
        .putArray("content");
    content.addObject()
        .put("type", "image_url")
        .putObject("image_url")
        .put("url", "data:image/png;base64," + Base64.getEncoder().encodeToString(png));
    content.addObject().put("type", "text").put("text", IMAGE_TOKENS + prompt);
    body.put("max_completion_tokens", 16384);
    body.put("temperature", 0.1);
    body.put("top_p", 0.9);

    HttpRequest.Builder request = HttpRequest.newBuilder(chatCompletionsUri)
        .timeout(Duration.ofMinutes(10))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofByteArray(MAPPER.writeValueAsBytes(body)));
    if (!apiKey.isBlank()) {
      request.header("Authorization", "Bearer " + apiKey);
    }
    HttpResponse<String> response;
    try {
      response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Interrupted during OCR request to " + chatCompletionsUri);
    }
    if (response.statusCode() / 100 != 2) {
      throw new IOException(
          "OCR request to " + chatCompletionsUri + " failed with HTTP " + response.statusCode()
              + ": " + response.body());
    }
    JsonNode text = MAPPER.readTree(response.body()).path("choices").path(0)
        .path("message").path("content");
    if (!text.isTextual()) {
      throw new IOException("OCR reply has no choices[0].message.content");
    }
    return text.textValue();
  }

  /** Builder; baseUrl is required and already ends in the API version, e.g. ".../v1". */
  public static final class Builder {
    private String baseUrl;
    private String apiKey = "";

    private Builder() {}

    public Builder baseUrl(String baseUrl) {
      this.baseUrl = baseUrl;
      return this;
    }

    /** Sent as a bearer token unless blank. */
    public Builder apiKey(String apiKey) {
      this.apiKey = apiKey == null ? "" : apiKey;
      return this;
    }

    public DotsClient build() {
      return new DotsClient(this);
    }
  }
}
