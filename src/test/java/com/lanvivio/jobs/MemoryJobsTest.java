/*
 * Drives memory ingestion and retrieval through the REST API of the shared RunningServer. It
 * checks results both over HTTP and by counting rows in lanvivio.memory_chunk through the
 * Knowledge helper. A @BeforeAll hook creates one space on a fresh embedder and stores it in
 * static fields, which uploadPdf and two of the tests use. The history test builds its own space,
 * so its list and paging results hold only its two memories. pdf renders a one-line PDF with
 * PDFBox, and uploadPdf sends it as a hand-built multipart body with the JDK HttpClient.
 */
package com.lanvivio.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.RunningServer;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Ingest, inspect and delete memories through the started program. */
class MemoryJobsTest {
    private static RunningServer server;
    private static String spaceId;

    @BeforeAll
    static void space() throws Exception {
        server = RunningServer.get();
        // This one space is built on a fresh embedder and serves uploadPdf and the tests that read
        // spaceId.
        spaceId = Knowledge.space(server, Knowledge.embedder(server));
    }

    static byte[] pdf(String text) throws Exception {
        // Both the document and the output stream close on exit. The content stream must be closed
        // before save so the page text is written, and save must run before toByteArray.
        try (var document = new PDDocument(); var out = new ByteArrayOutputStream()) {
            var page = new PDPage();
            document.addPage(page);
            try (var stream = new PDPageContentStream(document, page)) {
                stream.beginText();
                // Helvetica is one of the standard 14 fonts and needs no embedded font file. The
                // text starts 72 points from the left edge and 700 points up on a default page.
                stream.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                stream.newLineAtOffset(72, 700);
                stream.showText(text);
                stream.endText();
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    /** POST /v1/memories as multipart/form-data: a JSON request part and the PDF as a file part. */
    static String uploadPdf(byte[] pdf) throws Exception {
        // nanoTime makes it unlikely that the boundary occurs in the PDF bytes. Each part opens
        // with -- and the boundary, then CRLF-separated headers, a blank line and the part body.
        String boundary = "b" + System.nanoTime();
        var body = new ByteArrayOutputStream();
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"request\"\r\n"
                + "Content-Type: application/json\r\n\r\n{\"spaceId\":\"" + spaceId + "\",\"contentType\":\"application/pdf\"}\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"islands.pdf\"\r\n"
                + "Content-Type: application/pdf\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(pdf);
        // The CRLF ends the file part, and the boundary followed by -- closes the whole body.
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The Content-Type header must name the same boundary written into the body, and the
        // x-api-key header authenticates the call.
        var request = HttpRequest.newBuilder(URI.create(server.restUrl + "/v1/memories"))
                .header("x-api-key", server.apiKey).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
        var response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(201, response.statusCode(), response.body());
        // The raw body is wrapped in a RunningServer.Reply only to reuse its JSON parsing to read
        // memoryId.
        return new RunningServer.Reply(201, response.body()).json().get("memoryId").asText();
    }

    @Test
    void plainTextAndPdfAreChunkedAndEmbedded() throws Exception {
        // The text is 51 characters long, with sentences of 27 and 23 characters. With a maximum
        // of 30 the test expects two chunks, and with a maximum of 200 and a minimum of 20 it
        // expects one.
        String text = Knowledge.memory(server, spaceId,
                "\"originalContent\":\"Penguins live in the south. They cannot fly at all.\",\"contentType\":\"text/plain\","
                + "\"chunkingConfig\":{\"sentence\":{\"maxChunkSize\":30,\"minChunkSize\":1,\"enableLanguageDetection\":true}}");
        // Short sentences fill a chunk toward the maximum once it holds the minimum.
        String packed = Knowledge.memory(server, spaceId,
                "\"originalContent\":\"Penguins live in the south. They cannot fly at all.\",\"contentType\":\"text/plain\","
                + "\"chunkingConfig\":{\"sentence\":{\"maxChunkSize\":200,\"minChunkSize\":20,\"enableLanguageDetection\":true}}");
        // The PDF goes through text extraction, so its chunk is later found by a LIKE on the
        // rendered words.
        String pdf = uploadPdf(pdf("Volcanic islands form over hotspots"));
        // Each memory must finish processing before its rows are counted, and each must have at
        // least one chunk that carries a vector.
        for (String id : new String[] {text, packed, pdf}) {
            assertEquals("COMPLETED", Knowledge.awaitProcessed(server, id), id);
            assertTrue(Knowledge.count(Knowledge.CHUNKS_WITH_VECTORS, id) > 0, id);
        }
        assertEquals(2, Knowledge.count("SELECT count(*) FROM lanvivio.memory_chunk WHERE memory_id = ?::uuid", text));
        assertEquals(1, Knowledge.count("SELECT count(*) FROM lanvivio.memory_chunk WHERE memory_id = ?::uuid", packed));
        assertEquals(1, Knowledge.count("SELECT count(*) FROM lanvivio.memory_chunk WHERE memory_id = ?::uuid"
                + " AND chunk_text LIKE '%Volcanic islands%'", pdf));
    }

    @Test
    void getBatchGetListDownloadAndHistory() throws Exception {
        // A separate space keeps the ascending list to exactly these two memories, in creation
        // order.
        String space = Knowledge.space(server, Knowledge.embedder(server));
        String first = Knowledge.memory(server, space, "\"originalContent\":\"first note about tides\","
                + "\"contentType\":\"text/plain\",\"metadata\":{\"filename\":\"tides.txt\"}");
        String second = Knowledge.memory(server, space, "\"originalContent\":\"second\",\"contentType\":\"text/plain\"");
        // Only the first memory is awaited, because the content, history and COMPLETED-filter
        // checks need it finished while the paging checks rely only on creation order.
        assertEquals("COMPLETED", Knowledge.awaitProcessed(server, first));

        // With includeContent, originalContent comes back base64-encoded and is decoded to the
        // ingested text. The snake_case include_processing_history parameter must also take effect
        // for the latestJob check to pass.
        var got = server.call("GET", "/v1/memories/" + first + "?includeContent=true&include_processing_history=true",
                null).json();
        assertEquals("first note about tides",
                new String(Base64.getDecoder().decode(got.get("originalContent").asText()), StandardCharsets.UTF_8));
        assertEquals("BACKGROUND_JOB_SUCCEEDED", got.get("processingHistory").get("latestJob").get("status").asText(), got.toString());

        var batch = server.call("POST", "/v1/memories:batchGet", "{\"memoryIds\":[\"" + first + "\",\"" + second + "\"]}");
        assertEquals(200, batch.status(), batch.body());
        assertEquals(2, batch.json().get("results").size(), batch.body());
        // A repeated id gets the memory at each of its positions.
        var repeated = server.call("POST", "/v1/memories:batchGet", "{\"memoryIds\":[\"" + first + "\",\"" + first + "\"]}");
        // Only the first position is checked for a memory.
        assertTrue(repeated.json().get("results").get(0).has("memory"), repeated.body());

        // With maxResults=1 in ascending order, the first page holds the memory created first, and
        // its nextToken leads to the second.
        var page = server.call("GET", "/v1/spaces/" + space + "/memories?maxResults=1&sortOrder=ASCENDING", null).json();
        assertEquals(first, page.get("memories").get(0).get("memoryId").asText());
        var next = server.call("GET", "/v1/spaces/" + space + "/memories?maxResults=1&sortOrder=ASCENDING&nextToken="
                + page.get("nextToken").asText(), null).json();
        assertEquals(second, next.get("memories").get(0).get("memoryId").asText());
        var completed = server.call("GET", "/v1/spaces/" + space + "/memories?statusFilter=COMPLETED", null).json();
        assertTrue(completed.get("memories").findValuesAsText("memoryId").contains(first), completed.toString());

        // Range bytes=6-9 is inclusive at both ends. In "first note about tides", offsets 6 to 9
        // are "note", and the reply must be 206 Partial Content.
        var request = HttpRequest.newBuilder(URI.create(server.restUrl + "/v1/memories/" + first + "/content"))
                .header("x-api-key", server.apiKey).header("Range", "bytes=6-9").build();
        HttpResponse<byte[]> content = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(206, content.statusCode());
        assertArrayEquals("note".getBytes(StandardCharsets.UTF_8), content.body());
        // The filename given in metadata at ingestion comes back in Content-Disposition.
        assertTrue(content.headers().firstValue("Content-Disposition").orElse("").contains("tides.txt"));
    }

    @Test
    void deleteOneAndBatchWithChunks() throws Exception {
        String one = Knowledge.memory(server, spaceId, "\"originalContent\":\"ephemeral one\",\"contentType\":\"text/plain\"");
        String two = Knowledge.memory(server, spaceId, "\"originalContent\":\"ephemeral two\",\"contentType\":\"text/plain\"");
        assertEquals("COMPLETED", Knowledge.awaitProcessed(server, one));
        assertEquals("COMPLETED", Knowledge.awaitProcessed(server, two));

        // The single delete comes first, so in the batch the live id two is listed before the
        // already deleted id one. The results are read by position: the first must succeed and the
        // second must fail.
        assertEquals(204, server.call("DELETE", "/v1/memories/" + one, null).status());
        assertEquals(404, server.call("GET", "/v1/memories/" + one, null).status());
        var batch = server.call("POST", "/v1/memories:batchDelete", "{\"memoryIds\":[\"" + two + "\",\"" + one + "\"]}");
        assertEquals(200, batch.status(), batch.body());
        assertTrue(batch.json().get("results").get(0).get("success").asBoolean(), batch.body());
        assertFalse(batch.json().get("results").get(1).get("success").asBoolean(), batch.body());
        // Both deletion paths must also remove the memory's chunk rows.
        for (String id : new String[] {one, two}) {
            assertEquals(0, Knowledge.count("SELECT count(*) FROM lanvivio.memory_chunk WHERE memory_id = ?::uuid", id));
        }
    }
}
