/*
 * Runs OCR on a generated PDF and PNG through the REST endpoint, then once through an
 * OcrServiceImpl built in the test with the PDFBox render engine, calling its gRPC method
 * directly. Both paths send page images to the OCR backend under server.standIn and expect the
 * drawn words back among the first page's layout cells. The direct call is made inside a gRPC
 * Context that holds a hand-built admin user.
 */
package com.lanvivio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;
import com.lanvivio.OcrServiceImpl;
import com.lanvivio.RunningServer;
import com.lanvivio.db.AuditInfo;
import com.lanvivio.doc.pdf.PdfPageImagePipeline;
import com.lanvivio.doc.pdf.PdfRenderEngine;
import com.lanvivio.security.AuthInterceptor;
import com.lanvivio.security.DefaultUserImpl;
import com.lanvivio.security.Roles;

import lanvivio.v1.Ocr;

import io.grpc.Context;
import io.grpc.stub.StreamObserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** OCR of a PDF and a PNG through the started program and the stand-in's tesseract. */
class OcrJobsTest {

    /**
     * A freshly created TYPE_INT_RGB image is black, so it is filled white before black 48-point
     * text is drawn at x 40 on baseline 110.
     */
    static byte[] png(String text) throws Exception {
        var image = new BufferedImage(900, 200, BufferedImage.TYPE_INT_RGB);
        var graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 900, 200);
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
        graphics.drawString(text, 40, 110);
        // The graphics are released before the image is encoded.
        graphics.dispose();
        var out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Sends the content base64-encoded with the given format and markdown output, and asserts 200
     * before returning the parsed reply.
     */
    static JsonNode ocr(RunningServer server, byte[] content, String format) throws Exception {
        var reply = server.call("POST", "/v1/ocr:document", "{\"content\":\"" + Base64.getEncoder().encodeToString(content)
                + "\",\"format\":\"" + format + "\",\"includeMarkdown\":true}");
        assertEquals(200, reply.status(), reply.body());
        return reply.json();
    }

    /**
     * Collects every "text" value under the first page's layout cells into one list string, so
     * that contains checks any cell.
     */
    static String cellText(JsonNode response) {
        return response.get("pages").get(0).get("page").get("layout").get("cells").findValuesAsText("text").toString();
    }

    @Test
    void pdfAndPngPagesCarryRecognisedText() throws Exception {
        var server = RunningServer.get();
        // With AUTO the server detects the format itself, and the PDF must be reported as PDF.
        var pdf = ocr(server, MemoryJobsTest.pdf("Quarterly harvest report"), "AUTO");
        assertEquals("PDF", pdf.get("detectedFormat").asText());
        assertEquals(1, pdf.get("pageCount").asInt());
        assertTrue(cellText(pdf).contains("harvest"), pdf.toString());

        var png = ocr(server, png("Lighthouse keeper"), "PNG");
        assertEquals(1, png.get("pages").size());
        assertTrue(cellText(png).contains("Lighthouse"), png.toString());
    }

    /** The server runs the default engine (PDFium); the OCR service as Main builds it, with PDFBox. */
    @Test
    void pdfBoxEngineRendersPagesForOcr() throws Exception {
        var server = RunningServer.get();
        // PDFBox engine, an OCR URL under server.standIn at /dots/v1, default limits, and null for
        // the last setting.
        var service = new OcrServiceImpl(new OcrServiceImpl.Config(
                PdfPageImagePipeline.Config.newConfig().setEngine(PdfRenderEngine.PDFBOX).build(),
                server.standIn.baseUrl() + "/dots/v1", OcrServiceImpl.OcrLimits.defaults(), null));
        var now = Instant.now();
        var userId = UUID.randomUUID();
        // A user row made only to give the call an admin caller; the optional fields are null or
        // empty.
        var user = new DefaultUserImpl(new com.lanvivio.db.User(userId, "ocr@localhost", "OCR", null, now, null, null,
                new JsonObject(), new AuditInfo(now, now, userId, userId)), Roles.ADMIN.role());
        var request = Ocr.OcrDocumentRequest.newBuilder()
                .setContent(ByteString.copyFrom(MemoryJobsTest.pdf("Quarterly harvest report"))).build();
        // Turns the asynchronous observer callbacks into a value the test can wait on.
        var reply = new CompletableFuture<Ocr.OcrDocumentResponse>();
        // ocrDocument runs inside a Context that holds the user under
        // AuthInterceptor.USER_CONTEXT_KEY, so it sees the call as coming from that admin.
        Context.current().withValue(AuthInterceptor.USER_CONTEXT_KEY, user).run(() -> service.ocrDocument(request,
                new StreamObserver<>() {
                    // The first response completes the future; an error fails it, so the get below
                    // rethrows.
                    public void onNext(Ocr.OcrDocumentResponse response) { reply.complete(response); }
                    public void onError(Throwable t) { reply.completeExceptionally(t); }
                    public void onCompleted() { }
                }));
        // Waits up to 120 seconds for rendering and OCR, which may finish after ocrDocument
        // returns.
        var cells = reply.get(120, TimeUnit.SECONDS).getPages(0).getPage().getLayout().getCellsList();
        assertTrue(cells.stream().anyMatch(cell -> cell.getText().contains("harvest")), cells.toString());
    }
}
