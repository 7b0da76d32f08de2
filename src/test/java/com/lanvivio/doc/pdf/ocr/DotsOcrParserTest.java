/*
 * Checks that DotsOcrParser reads a model reply holding a JSON array of layout cells, including
 * one wrapped in a Markdown json fence, and refuses replies without a complete array.
 */
package com.lanvivio.doc.pdf.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class DotsOcrParserTest {

  @Test
  void parsesFencedLayoutCells() throws Exception {
    // The fence is part of the reply, and the third element is a bare string rather than a cell
    // object.
    String reply = """
        ```json
        [{"bbox": [10, 20, 300, 48.5], "category": "Section-header", "text": "## Results"},
         {"bbox": [10, 60, 300, 400], "category": "Picture"},
         "stray"]
        ```""";
    List<DotsOcrCell> cells = DotsOcrParser.parseLayout(reply).cells();

    // Every array element yields an entry: the bbox numbers become doubles, the cell without text
    // gets a null text, and the non-object element becomes a null cell.
    assertEquals(3, cells.size());
    assertEquals(List.of(10.0, 20.0, 300.0, 48.5), cells.get(0).bbox());
    assertEquals("## Results", cells.get(0).text());
    assertEquals(Optional.of(DotsOcrCategory.SECTION_HEADER),
        DotsOcrCategory.fromLabel(cells.get(0).category()));
    assertNull(cells.get(1).text());
    assertNull(cells.get(2));
    // fromLabel returns empty for a label it does not know.
    assertTrue(DotsOcrCategory.fromLabel("Handwriting").isEmpty());
  }

  @Test
  void truncatedOrMissingArrayFails() {
    // A cut-off array fails with some exception, while text with no array at all fails with
    // IllegalArgumentException.
    assertThrows(Exception.class,
        () -> DotsOcrParser.parseLayout("[{\"bbox\": [1, 2, 3, 4], \"text\": \"cut of]"));
    assertThrows(IllegalArgumentException.class,
        () -> DotsOcrParser.parseLayout("I cannot read this page."));
  }
}
