// STAND-IN for the dots4j client library, which no registry serves: only the members this
// project calls, written from its callers.
package ai.melteria.dots4j;

import java.util.Map;

/** Prompts of the dots.ocr model, by mode name. */
public final class DotsPrompts {

  private static final Map<String, String> PROMPTS = Map.of(
      "prompt_layout_all_en",
      """
      Please output the layout information from the PDF image, including each layout element's \
      bbox, its category, and the corresponding text content within the bbox.

      1. Bbox format: [x1, y1, x2, y2]

      2. Layout Categories: The possible categories are ['Caption', 'Footnote', 'Formula', \
      'List-item', 'Page-footer', 'Page-header', 'Picture', 'Section-header', 'Table', 'Text', \
      'Title'].

      3. Text Extraction & Formatting Rules:
          - Picture: For the 'Picture' category, the text field should be omitted.
          - Formula: Format its text as LaTeX.
          - Table: Format its text as HTML.
          - All Others (Text, Title, etc.): Format their text as Markdown.

      4. Constraints:
          - The output text must be the original text from the image, with no translation.
          - All layout elements must be sorted according to human reading order.

      5. Final Output: The entire output must be a single JSON list of these elements.""");

  private DotsPrompts() {}

  /** The prompt for a mode; IllegalArgumentException for an unknown mode. */
  public static String forMode(String mode) {
    String prompt = PROMPTS.get(mode);
    if (prompt == null) {
      throw new IllegalArgumentException("Unknown prompt mode: " + mode);
    }
    return prompt;
  }
}
