/*
 * Serves a single POST route that runs OCR through a blocking gRPC stub and returns the result as
 * JSON DTO records. A request moves through JSON binding, then OcrRequestBuilder.fromDto, then a
 * stub call carrying an interceptor from attachApiKey(ctx), wrapped by GrpcErrorHandler. Each
 * stage that fails ends the handler early, after that stage has set the response. The private
 * toDto overloads then walk the proto from the document down to its pages, page content, layout
 * cells and timings. Unset optional messages become null, and enum values with no mapping fall
 * back to a default constant.
 */
package com.lanvivio.rest;

import com.lanvivio.rest.dto.BoundingBox;
import com.lanvivio.rest.dto.DocumentTimings;
import com.lanvivio.rest.dto.ImageInfo;
import com.lanvivio.rest.dto.OcrCategory;
import com.lanvivio.rest.dto.OcrCell;
import com.lanvivio.rest.dto.OcrDocumentRequest;
import com.lanvivio.rest.dto.OcrDocumentResponse;
import com.lanvivio.rest.dto.OcrInputFormat;
import com.lanvivio.rest.dto.OcrLayout;
import com.lanvivio.rest.dto.OcrPage;
import com.lanvivio.rest.dto.OcrPageResult;
import com.lanvivio.rest.dto.PageTimings;
import com.lanvivio.rest.dto.RpcStatus;
import com.lanvivio.rest.validation.ValidationException;
import com.google.rpc.Status;

import lanvivio.v1.Ocr;
import lanvivio.v1.OcrServiceGrpc;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiExampleProperty;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import java.util.ArrayList;
import java.util.List;

import org.tinylog.Logger;

/**
 * REST adapter for OcrService gRPC service.
 * Translates REST API calls to OcrService gRPC calls.
 * Handles JSON deserialization, proto construction, gRPC invocation, and response serialization.
 */
public class OcrServiceRestAdapter implements RestAdapter {

  /**
   * One stub is shared by all requests. withInterceptors returns a new stub per call, so the API
   * key never changes this field.
   */
  private final OcrServiceGrpc.OcrServiceBlockingStub ocrService;

  public OcrServiceRestAdapter(OcrServiceGrpc.OcrServiceBlockingStub ocrService) {
    this.ocrService = ocrService;
  }

  @Override
  public void registerRoutes() {
    // This path must match the one in the OpenApi annotation below for the generated docs to
    // describe this route.
    ApiBuilder.post("/v1/ocr:document", this::handleOcrDocument);
  }

  @OpenApi(
      path = "/v1/ocr:document",
      methods = HttpMethod.POST,
      summary = "Run OCR on a document or image",
      description = "Runs layout-aware OCR on the provided document bytes and returns per-page results."
          + " When a page range is provided, only the inclusive subset is processed."
          + " Requires OCR_DOCUMENT permission.",
      operationId = "ocrDocument",
      tags = {"OCR"},
      security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {}),
      requestBody = @OpenApiRequestBody(
          description = "OCR request payload",
          required = true,
          content = @OpenApiContent(
              from = OcrDocumentRequest.class,
              exampleObjects = {
                  @OpenApiExampleProperty(name = "content", value = "JVBERi0xLjQKJcTl8uXr..."),
                  @OpenApiExampleProperty(name = "format", value = "PDF"),
                  @OpenApiExampleProperty(name = "includeRawJson", value = "true"),
                  @OpenApiExampleProperty(name = "includeMarkdown", value = "true"),
                  @OpenApiExampleProperty(name = "startPage", value = "0"),
                  @OpenApiExampleProperty(name = "endPage", value = "4")
              }
          )
      ),
      responses = {
          @OpenApiResponse(
              status = "200",
              description = "OCR results by page",
              content = @OpenApiContent(from = OcrDocumentResponse.class)
          ),
          @OpenApiResponse(status = "400", description = "Invalid request or unsupported input"),
          @OpenApiResponse(status = "401", description = "Unauthorized"),
          @OpenApiResponse(status = "403", description = "Forbidden"),
          @OpenApiResponse(status = "429", description = "Rate limit exceeded"),
          @OpenApiResponse(status = "500", description = "Internal server error")
      }
  )
  public void handleOcrDocument(Context ctx) {
    Logger.info("REST OcrDocument request");

    OcrDocumentRequest requestDto;
    try {
      // Any exception thrown while binding the body becomes a 400 that includes the exception's
      // message.
      requestDto = ctx.bodyAsClass(OcrDocumentRequest.class);
    } catch (Exception e) {
      setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
      return;
    }

    Ocr.OcrDocumentRequest grpcRequest;
    try {
      grpcRequest = OcrRequestBuilder.fromDto(requestDto);
    } catch (ValidationException ve) {
      ctx.status(400).json(ve.toJson());
      return;
    }

    // The result is null when the call did not produce a response. The check below then returns
    // without writing anything more.
    Ocr.OcrDocumentResponse response = GrpcErrorHandler.executeGrpcCall(
        ctx,
        () -> ocrService
            .withInterceptors(attachApiKey(ctx))
            .ocrDocument(grpcRequest),
        "ocr document"
    );

    if (response == null) {
      return;
    }

    ctx.status(200).json(toDto(response));
  }

  private static OcrDocumentResponse toDto(Ocr.OcrDocumentResponse response) {
    // A proto format with no DTO mapping comes back as null and is replaced by AUTO, so the
    // response always names a format.
    OcrInputFormat detectedFormat = OcrInputFormat.fromProtoInputFormat(response.getDetectedFormat());
    if (detectedFormat == null) {
      detectedFormat = OcrInputFormat.AUTO;
    }

    List<OcrPageResult> pages = new ArrayList<>(response.getPagesCount());
    for (Ocr.OcrPageResult pageResult : response.getPagesList()) {
      pages.add(toDto(pageResult));
    }

    // pageCount is copied as the proto reports it, not taken from the size of pages.
    return new OcrDocumentResponse(
        detectedFormat,
        response.getPageCount(),
        pages,
        toDto(response.getTimings())
    );
  }

  private static OcrPageResult toDto(Ocr.OcrPageResult pageResult) {
    // hasPage and hasStatus tell an unset message apart from a default one. An unset page or
    // status maps to null rather than to an empty object.
    OcrPage page = pageResult.hasPage() ? toDto(pageResult.getPage()) : null;
    RpcStatus status = pageResult.hasStatus() ? toDto(pageResult.getStatus()) : null;
    return new OcrPageResult(
        pageResult.getPageIndex(),
        page,
        status
    );
  }

  private static OcrPage toDto(Ocr.OcrPage page) {
    // Unset rawJson or markdown becomes null instead of an empty string.
    String rawJson = page.hasRawJson() ? page.getRawJson() : null;
    String markdown = page.hasMarkdown() ? page.getMarkdown() : null;
    // Layout, timings and image are read without has checks. An unset message therefore yields a
    // DTO of zeros or an empty cell list, never null.
    return new OcrPage(
        rawJson,
        markdown,
        toDto(page.getLayout()),
        toDto(page.getTimings()),
        toDto(page.getImage())
    );
  }

  private static OcrLayout toDto(Ocr.OcrLayout layout) {
    List<OcrCell> cells = new ArrayList<>(layout.getCellsCount());
    for (Ocr.OcrCell cell : layout.getCellsList()) {
      cells.add(toDto(cell));
    }
    return new OcrLayout(cells);
  }

  private static OcrCell toDto(Ocr.OcrCell cell) {
    // The box is null when the cell has none; otherwise the corners are copied as x1, y1, x2, y2.
    BoundingBox bbox = cell.hasBbox()
        ? new BoundingBox(
            cell.getBbox().getX1(),
            cell.getBbox().getY1(),
            cell.getBbox().getX2(),
            cell.getBbox().getY2())
        : null;
    // A category with no DTO mapping becomes UNSPECIFIED. The free-text categoryLabel is still
    // passed through unchanged.
    OcrCategory category = OcrCategory.fromProtoCategory(cell.getCategory());
    if (category == null) {
      category = OcrCategory.UNSPECIFIED;
    }
    return new OcrCell(
        bbox,
        cell.getCategoryLabel(),
        category,
        cell.getText()
    );
  }

  /**
   * Copies the four per-page millisecond timings one to one.
   */
  private static PageTimings toDto(Ocr.PageTimings timings) {
    return new PageTimings(
        timings.getQueueWaitMs(),
        timings.getRenderMs(),
        timings.getOcrMs(),
        timings.getTotalMs()
    );
  }

  /**
   * Copies the document wall time and the per-stage sums over pages, all in milliseconds.
   */
  private static DocumentTimings toDto(Ocr.DocumentTimings timings) {
    return new DocumentTimings(
        timings.getWallTimeMs(),
        timings.getSumQueueWaitMs(),
        timings.getSumRenderMs(),
        timings.getSumOcrMs(),
        timings.getSumPageTotalMs()
    );
  }

  private static ImageInfo toDto(Ocr.ImageInfo imageInfo) {
    return new ImageInfo(
        imageInfo.getWidthPx(),
        imageInfo.getHeightPx(),
        imageInfo.getDpi()
    );
  }

  /**
   * A blank or whitespace-only message is turned into null, so a status without text carries no
   * message string.
   */
  private static RpcStatus toDto(Status status) {
    String message = status.getMessage();
    if (message != null && message.isBlank()) {
      message = null;
    }
    return new RpcStatus(status.getCode(), message);
  }
}
