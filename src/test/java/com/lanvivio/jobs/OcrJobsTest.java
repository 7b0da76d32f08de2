package com.lanvivio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvivio.RunningServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** J14: OCR of a PDF and a PNG through the started program and the stand-in's tesseract. */
class OcrJobsTest {

    static byte[] png(String text) throws Exception {
        var image = new BufferedImage(900, 200, BufferedImage.TYPE_INT_RGB);
        var graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 900, 200);
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
        graphics.drawString(text, 40, 110);
        graphics.dispose();
        var out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static JsonNode ocr(RunningServer server, byte[] content, String format) throws Exception {
        var reply = server.call("POST", "/v1/ocr:document", "{\"content\":\"" + Base64.getEncoder().encodeToString(content)
                + "\",\"format\":\"" + format + "\",\"includeMarkdown\":true}");
        assertEquals(200, reply.status(), reply.body());
        return reply.json();
    }

    static String cellText(JsonNode response) {
        return response.get("pages").get(0).get("page").get("layout").get("cells").findValuesAsText("text").toString();
    }

    @Test
    void pdfAndPngPagesCarryRecognisedText() throws Exception {
        var server = RunningServer.get();
        var pdf = ocr(server, MemoryJobsTest.pdf("Quarterly harvest report"), "AUTO");
        assertEquals("PDF", pdf.get("detectedFormat").asText());
        assertEquals(1, pdf.get("pageCount").asInt());
        assertTrue(cellText(pdf).contains("harvest"), pdf.toString());

        var png = ocr(server, png("Lighthouse keeper"), "PNG");
        assertEquals(1, png.get("pages").size());
        assertTrue(cellText(png).contains("Lighthouse"), png.toString());
    }
}
