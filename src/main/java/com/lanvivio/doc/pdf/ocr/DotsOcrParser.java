/*
 * Turns the OCR model's text reply into a DotsOcrLayout by cutting out the JSON array, reading it
 * with Jackson and mapping each object element to a DotsOcrCell. Fields of the wrong JSON type
 * become null instead of failing the parse.
 */
package com.lanvivio.doc.pdf.ocr;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Parses the OCR model's reply: a JSON array of {bbox, category, text} objects, possibly inside a
 * markdown code fence or surrounded by other text.
 */
public final class DotsOcrParser {

  /**
   * One shared mapper for all calls; Jackson allows concurrent reads once a mapper is configured.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private DotsOcrParser() {}

  /**
   * Reads the outermost JSON array of the reply. Array elements that are not objects become null
   * cells.
   *
   * @throws IllegalArgumentException if the reply holds no JSON array
   * @throws JsonProcessingException if the array is not valid JSON, e.g. a truncated reply
   */
  public static DotsOcrLayout parseLayout(String modelResponse) throws JsonProcessingException {
    int start = modelResponse.indexOf('[');
    // The slice runs from the first '[' to the last ']', so fences and prose around the array are
    // dropped, but a bracket inside that prose widens the slice and makes readTree fail.
    int end = modelResponse.lastIndexOf(']');
    if (start < 0 || end < start) {
      throw new IllegalArgumentException("OCR response holds no JSON array");
    }
    JsonNode array = MAPPER.readTree(modelResponse.substring(start, end + 1));
    List<@Nullable DotsOcrCell> cells = new ArrayList<>(array.size());
    for (JsonNode element : array) {
      cells.add(element.isObject() ? toCell(element) : null);
    }
    return new DotsOcrLayout(cells);
  }

  private static DotsOcrCell toCell(JsonNode element) {
    List<@Nullable Double> bbox = null;
    JsonNode bboxNode = element.get("bbox");
    if (bboxNode != null && bboxNode.isArray()) {
      bbox = new ArrayList<>(bboxNode.size());
      for (JsonNode value : bboxNode) {
        // Non-numeric entries stay as nulls so the other values keep their positions in [x1, y1,
        // x2, y2].
        bbox.add(value.isNumber() ? value.doubleValue() : null);
      }
    }
    return new DotsOcrCell(bbox, textOf(element.get("category")), textOf(element.get("text")));
  }

  private static @Nullable String textOf(@Nullable JsonNode node) {
    // A number or object in a text field gives null rather than its string form.
    return node != null && node.isTextual() ? node.textValue() : null;
  }
}
