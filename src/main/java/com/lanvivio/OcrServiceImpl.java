/*
 * Answers a unary gRPC OCR request: after checking the caller's identity and permission, it sniffs
 * the payload's leading bytes, reconciles them with the declared format, and sends each requested
 * page image to an OCR client. It returns per-page layout cells, optional raw JSON, joined text
 * and timing sums. PDFs are size-checked with PDFBox, then rendered and OCRed through a shared
 * page pipeline. Raster inputs are size-checked through ImageIO, decoded in page order on the
 * calling thread, and handed through a queue to virtual-thread workers, with a semaphore capping
 * how many decoded pages exist at once. Page failures stay inside the response, while
 * request-level failures become gRPC errors.
 */
package com.lanvivio;

import ai.melteria.dots4j.DotsClient;
import ai.melteria.dots4j.DotsPrompts;

import com.lanvivio.common.status.StatusCode;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.doc.pdf.PageImageOperation;
import com.lanvivio.doc.pdf.PageResult;
import com.lanvivio.doc.pdf.PdfPageImagePipeline;
import com.lanvivio.doc.pdf.PdfSource;
import com.lanvivio.doc.pdf.ocr.DotsOcrCategory;
import com.lanvivio.doc.pdf.ocr.DotsOcrCell;
import com.lanvivio.doc.pdf.ocr.DotsOcrLayout;
import com.lanvivio.doc.pdf.ocr.DotsOcrParser;
import com.lanvivio.doc.pdf.ocr.DotsOcrResult;
import com.lanvivio.security.AuthInterceptor;
import com.lanvivio.security.Permission;
import com.lanvivio.security.User;
import com.google.rpc.Code;

import lanvivio.v1.Ocr;
import lanvivio.v1.OcrServiceGrpc;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import com.lanvivio.util.ShutdownOnFailureScope;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Dots.OCR implementation of the unary OCR service, supporting PDF and image inputs.
 */
public final class OcrServiceImpl extends OcrServiceGrpc.OcrServiceImplBase {

  /**
   * Resolved once through DotsPrompts.forMode in the constructor; the resulting prompt text is
   * sent with every page.
   */
  private static final String PROMPT_MODE = "prompt_layout_all_en";
  /**
   * Names the PdfSource and appears in error messages; image pages also pass it to applyOcr
   * because they have no source object of their own.
   */
  private static final String REQUEST_LABEL = "ocr-document";

  /**
   * Configuration for image/PDF decoding limits, Dots.OCR access, and buffering behavior.
   *
   * @param pipelineConfig pipeline configuration for decode/OCR parallelism
   * @param baseUrl Dots.OCR base URL
   * @param limits decode/decompression safety limits
   * @param ocrClient optional client override
   */
  public record Config(
      PdfPageImagePipeline.Config pipelineConfig,
      String baseUrl,
      OcrLimits limits,
      @Nullable OcrClient ocrClient) {

    /**
     * Canonical constructor with required pipeline, base URL and limit settings.
     */
    public Config {
      // The pipeline settings, base URL and limits must be present. The base URL is required even
      // when an ocrClient override is supplied, because this check does not look at the override.
      // A null ocrClient makes the service build its own client from baseUrl.
      Objects.requireNonNull(pipelineConfig, "pipelineConfig");
      Objects.requireNonNull(baseUrl, "baseUrl");
      Objects.requireNonNull(limits, "limits");
    }
  }

  /**
   * Safety limits for OCR decoding and decompression.
   *
   * @param maxPages maximum pages allowed for a single request
   * @param maxPixelsPerPage maximum pixel count allowed per page
   * @param maxDimensionPx maximum width/height allowed per page
   */
  public record OcrLimits(int maxPages, long maxPixelsPerPage, int maxDimensionPx) {

    /**
     * Validates limits to prevent invalid decode boundaries.
     */
    public OcrLimits {
      // Rejecting zero and negative values here means the later comparisons in resolvePageRange,
      // inspectPdf and openImageDocument always compare against a positive bound.
      if (maxPages <= 0) {
        throw new IllegalArgumentException("maxPages must be positive");
      }
      if (maxPixelsPerPage <= 0) {
        throw new IllegalArgumentException("maxPixelsPerPage must be positive");
      }
      if (maxDimensionPx <= 0) {
        throw new IllegalArgumentException("maxDimensionPx must be positive");
      }
    }

    /**
     * Returns default OCR limits.
     */
    public static OcrLimits defaults() {
      // With these defaults the pixel cap binds before the side cap on large pages. A 20,000 ×
      // 20,000 page passes the per-side check but has 400,000,000 pixels, eight times the
      // 50,000,000 cap, so the largest square page allowed is 7,071 px per side.
      return new OcrLimits(100000, 50_000_000L, 20_000);
    }
  }

  /**
   * OCR client abstraction for Dots.OCR interactions.
   */
  public interface OcrClient {

    /**
     * Performs OCR for a single page image.
     *
     * @param image page image
     * @param prompt OCR prompt
     * @return raw OCR response
     * @throws IOException when the OCR call fails
     */
    String ocr(BufferedImage image, String prompt) throws IOException;
  }

  /**
   * Default OcrClient, used only when Config supplies no override; it delegates each page image
   * and prompt to a DotsClient built against the configured base URL.
   */
  private static final class DotsOcrClient implements OcrClient {

    private final DotsClient client;

    private DotsOcrClient(String baseUrl) {
      this.client = DotsClient.builder()
          .baseUrl(baseUrl)
          .apiKey("")
          .build();
    }

    @Override
    public String ocr(BufferedImage image, String prompt) throws IOException {
      return client.ocr(image, prompt);
    }
  }

  /**
   * One successful page: the raw OCR response with its parsed layout, plus the size and DPI of the
   * image that was sent.
   */
  private record OcrPagePayload(DotsOcrResult result, OcrImageInfo imageInfo) {
  }

  /**
   * Size of the image sent to OCR. The dpi is the rounded render DPI for PDF pages and 0 for
   * raster images, which have no render step.
   */
  private record OcrImageInfo(int widthPx, int heightPx, int dpi) {
  }

  /**
   * Outcome of byte sniffing in detectFormat. GIF is kept only so it can be rejected, and UNKNOWN
   * means no signature matched.
   */
  private enum DetectedFormat {
    PDF,
    TIFF,
    PNG,
    JPEG,
    BMP,
    GIF,
    UNKNOWN
  }

  /**
   * Owns an ImageIO reader and its stream for one request so pages can be decoded by index;
   * processImages closes it through try-with-resources.
   */
  private static final class ImageDocument implements AutoCloseable {

    private final ImageReader reader;
    private final ImageInputStream inputStream;

    private ImageDocument(ImageReader reader, ImageInputStream inputStream) {
      this.reader = reader;
      this.inputStream = inputStream;
    }

    /**
     * Decodes one page by zero-based index; it is called only from the producer loop in
     * runImagePipeline.
     */
    private BufferedImage readPage(int pageIndex) throws IOException {
      return reader.read(pageIndex);
    }

    @Override
    public void close() throws IOException {
      // The reader is disposed before its stream is closed, since the reader reads from that
      // stream.
      reader.dispose();
      inputStream.close();
    }
  }

  /**
   * Zero-based inclusive page bounds with their count, e.g. pages 2..4 give count 3.
   */
  private record PageRange(int startIndex, int endIndex, int count) {

    private PageRange {
      // A negative count would mean endIndex is more than one below startIndex.
      if (count < 0) {
        throw new IllegalArgumentException("count must be non-negative");
      }
    }

    private static PageRange of(int startIndex, int endIndex) {
      return new PageRange(startIndex, endIndex, endIndex - startIndex + 1);
    }

    private static PageRange empty() {
      // An endIndex of -1 sits below startIndex 0, so the inclusive loops over this range run zero
      // times.
      return new PageRange(0, -1, 0);
    }
  }

  /**
   * Carries an opened image document together with its validated range. Ownership of the document
   * passes to the caller, which must close it.
   */
  private record ImageDocumentRange(ImageDocument document, PageRange range) {
  }

  /**
   * Unit of work passed from the decoding thread to the OCR workers. It is either a decoded page
   * with its timings or a poison pill, built by the no-argument constructor, that tells one worker
   * to stop.
   */
  private static final class ImageWorkItem {

    private final @Nullable BufferedImage image;
    private final @Nullable OcrImageInfo imageInfo;
    private final int pageIndex;
    private final long queueWaitNanos;
    private final long renderNanos;
    private final boolean poison;

    private ImageWorkItem(BufferedImage image, OcrImageInfo imageInfo, int pageIndex,
        long queueWaitNanos, long renderNanos) {
      this.image = image;
      this.imageInfo = imageInfo;
      this.pageIndex = pageIndex;
      this.queueWaitNanos = queueWaitNanos;
      this.renderNanos = renderNanos;
      this.poison = false;
    }

    /**
     * For a poison pill, image and imageInfo stay null, so image() and imageInfo() throw if
     * called; workers must check isPoison before reading them.
     */
    private ImageWorkItem() {
      this.image = null;
      this.imageInfo = null;
      this.pageIndex = -1;
      this.queueWaitNanos = 0L;
      this.renderNanos = 0L;
      this.poison = true;
    }

    private BufferedImage image() {
      return Objects.requireNonNull(image, "image");
    }

    private OcrImageInfo imageInfo() {
      return Objects.requireNonNull(imageInfo, "imageInfo");
    }

    private int pageIndex() {
      return pageIndex;
    }

    private long queueWaitNanos() {
      return queueWaitNanos;
    }

    private long renderNanos() {
      return renderNanos;
    }

    private boolean isPoison() {
      return poison;
    }

    private static ImageWorkItem poisonPill() {
      return new ImageWorkItem();
    }
  }

  private final Config config;
  /**
   * Built once per service and reused by every PDF request.
   */
  private final PdfPageImagePipeline<OcrPagePayload> pdfPipeline;
  /**
   * Either the Config override or a DotsOcrClient; pages from both the PDF and the image paths go
   * through it.
   */
  private final OcrClient ocrClient;
  /**
   * Computed once from PROMPT_MODE and reused for every page.
   */
  private final String prompt;
  /**
   * Virtual-thread factory shared by the PDF pipeline and the image worker scope that each image
   * request creates.
   */
  private final ThreadFactory threadFactory;

  /**
   * Creates the OCR service implementation.
   *
   * @param config OCR configuration settings
   */
  public OcrServiceImpl(Config config) {
    this.config = Objects.requireNonNull(config, "config");
    this.threadFactory = Thread.ofVirtual().factory();
    this.pdfPipeline = new PdfPageImagePipeline<>(config.pipelineConfig(), threadFactory);
    this.ocrClient = config.ocrClient() != null
        ? config.ocrClient()
        : new DotsOcrClient(config.baseUrl());
    this.prompt = DotsPrompts.forMode(PROMPT_MODE);
  }

  @Override
  public void ocrDocument(Ocr.OcrDocumentRequest request,
      StreamObserver<Ocr.OcrDocumentResponse> responseObserver) {
    // AuthInterceptor places the user in the gRPC context. A null here answers with
    // UNAUTHENTICATED before any content is read.
    User authenticatedUser = AuthInterceptor.USER_CONTEXT_KEY.get();
    if (authenticatedUser == null) {
      Logger.info("No authentication context found for OCR request");
      responseObserver.onError(
          Status.UNAUTHENTICATED.withDescription("Authentication required").asRuntimeException());
      return;
    }

    // Permission is checked only after authentication succeeds, so the two failures map to
    // distinct gRPC codes.
    if (!authenticatedUser.hasPermission(Permission.OCR_DOCUMENT)) {
      Logger.info("User lacks OCR permission");
      responseObserver.onError(
          Status.PERMISSION_DENIED.withDescription("Permission denied").asRuntimeException());
      return;
    }

    // Any request-level failure becomes a single gRPC error converted from the internal status.
    // Per-page failures never reach this point, because they travel inside a successful response.
    StatusOr<Ocr.OcrDocumentResponse> responseOr = processRequest(request);
    if (responseOr.isNotOk()) {
      responseObserver.onError(
          responseOr.getStatus()
              .toGrpcStatus()
              .asRuntimeException());
      return;
    }

    // As a unary call, it sends exactly one response followed by completion.
    responseObserver.onNext(responseOr.getValue());
    responseObserver.onCompleted();
  }

  private StatusOr<Ocr.OcrDocumentResponse> processRequest(Ocr.OcrDocumentRequest request) {
    Objects.requireNonNull(request, "request");
    // Empty content is rejected before any sniffing or decoding.
    if (request.getContent().isEmpty()) {
      return StatusOr.ofStatus(
          com.lanvivio.common.status.Status.invalidArgument("OCR request content is required"));
    }

    // Protobuf reports UNRECOGNIZED for enum numbers this build does not know. Such values are
    // rejected rather than treated as unspecified.
    if (request.getFormat() == Ocr.InputFormat.UNRECOGNIZED) {
      return StatusOr.ofStatus(
          com.lanvivio.common.status.Status.invalidArgument("Unrecognized input format"));
    }

    byte[] content = request.getContent().toByteArray();
    DetectedFormat detected = detectFormat(content);
    // GIF is refused on the sniffed bytes, whatever format the client declared.
    if (detected == DetectedFormat.GIF) {
      return StatusOr.ofStatus(
          com.lanvivio.common.status.Status.invalidArgument("GIF inputs are not supported"));
    }

    Ocr.InputFormat requestedFormat = request.getFormat();
    // Null means the declared format contradicts the sniffed one, or nothing was declared and
    // nothing was recognized. For example, declared PNG with JPEG bytes gives null, while declared
    // TIFF with unrecognized bytes passes as TIFF.
    Ocr.InputFormat resolvedFormat = resolveFormat(requestedFormat, detected);
    if (resolvedFormat == null) {
      return StatusOr.ofStatus(
          com.lanvivio.common.status.Status.invalidArgument("Unable to detect input format"));
    }

    // These are optional proto fields. Absent bounds stay null so that resolvePageRange can
    // default them to the first and last page.
    Integer startPage = request.hasStartPage() ? request.getStartPage() : null;
    Integer endPage = request.hasEndPage() ? request.getEndPage() : null;
    // Checks that need no page count run before the document is opened; bounds against the real
    // page count are checked later in resolvePageRange.
    com.lanvivio.common.status.Status rangeStatus =
        validatePageRangeRequest(startPage, endPage);
    if (rangeStatus.isError()) {
      return StatusOr.ofStatus(rangeStatus);
    }

    // Wall time covers opening, inspection, decoding and OCR, but not the checks above or the
    // building of the response.
    long startNanos = System.nanoTime();
    StatusOr<List<PageResult<OcrPagePayload>>> resultsOr;
    // Only PDF takes the rendering pipeline; every other resolved format goes through
    // processImages and ImageIO.
    if (resolvedFormat == Ocr.InputFormat.INPUT_FORMAT_PDF) {
      resultsOr = processPdf(content, startPage, endPage);
    } else {
      resultsOr = processImages(content, startPage, endPage);
    }

    if (resultsOr.isNotOk()) {
      return StatusOr.ofStatus(resultsOr.getStatus());
    }

    long wallNanos = elapsedNanos(startNanos);
    List<PageResult<OcrPagePayload>> results = resultsOr.getValue();
    Ocr.OcrDocumentResponse response = buildResponse(
        resolvedFormat,
        results,
        wallNanos,
        request.getIncludeRawJson(),
        request.getIncludeMarkdown());
    return StatusOr.ofValue(response);
  }

  /**
   * Returns the first rule that fails, in this order: negative start, negative end, end before
   * start. For example, start 3 with end 1 fails the third check.
   */
  private com.lanvivio.common.status.Status validatePageRangeRequest(@Nullable Integer startPage,
      @Nullable Integer endPage) {
    if (startPage != null && startPage < 0) {
      return com.lanvivio.common.status.Status.invalidArgument(
          "start_page must be non-negative");
    }
    if (endPage != null && endPage < 0) {
      return com.lanvivio.common.status.Status.invalidArgument("end_page must be non-negative");
    }
    if (startPage != null && endPage != null && endPage < startPage) {
      return com.lanvivio.common.status.Status.invalidArgument("end_page must be >= start_page");
    }
    return com.lanvivio.common.status.Status.ok();
  }

  private Ocr.@Nullable InputFormat resolveFormat(Ocr.InputFormat requestedFormat,
      DetectedFormat detectedFormat) {
    Ocr.InputFormat detected = mapDetectedFormat(detectedFormat);
    // An unspecified format defers entirely to sniffing, so a null from mapDetectedFormat becomes
    // the "Unable to detect" error in processRequest.
    if (requestedFormat == Ocr.InputFormat.INPUT_FORMAT_UNSPECIFIED) {
      return detected;
    }
    // A declared format is accepted when sniffing recognized nothing (detected is null). A
    // conflicting recognized signature rejects the request.
    if (detected != null && detected != requestedFormat) {
      return null;
    }
    return requestedFormat;
  }

  private StatusOr<List<PageResult<OcrPagePayload>>> processPdf(byte[] content,
      @Nullable Integer startPage,
      @Nullable Integer endPage) {
    // The bytes become a PdfSource under REQUEST_LABEL. The source stays open for both inspection
    // and pipeline processing and is closed when this method returns.
    try (PdfSource source =
        PdfSource.fromInputStream(new ByteArrayInputStream(content), REQUEST_LABEL)) {
      // Page-range and size limits are enforced before any page is rendered, so an oversized
      // document fails with a status instead of consuming render memory.
      StatusOr<PageRange> rangeOr =
          inspectPdf(source, config.limits(), config.pipelineConfig().dpi(), startPage, endPage);
      if (rangeOr.isNotOk()) {
        return StatusOr.ofStatus(rangeOr.getStatus());
      }
      PageRange range = rangeOr.getValue();
      // A zero-page PDF yields an empty list, which becomes a response with page count 0 rather
      // than an error.
      if (range.count() == 0) {
        return StatusOr.ofValue(List.of());
      }

      AtomicReference<List<PageResult<OcrPagePayload>>> resultsRef = new AtomicReference<>();
      // The final callback receives the whole per-page list and keeps only that list; its first
      // argument is ignored.
      com.lanvivio.common.status.Status status =
          pdfPipeline.process(
              source,
              range.startIndex(),
              range.endIndex(),
              buildOcrOperation(source.label()),
              (ignored, pageResults) -> resultsRef.set(pageResults));
      if (status.isError()) {
        return StatusOr.ofStatus(status);
      }

      // When process reports OK, the callback is expected to have stored the list. requireNonNull
      // turns an unset reference into an exception instead of a null result.
      List<PageResult<OcrPagePayload>> results = Objects.requireNonNull(
          resultsRef.get(), "page results");
      return StatusOr.ofValue(results);
    } catch (IOException e) {
      // An IOException reaching this point is reported as invalid input; inspectPdf handles its
      // own read errors.
      return StatusOr.ofStatus(
          com.lanvivio.common.status.Status.invalidArgument("Failed to read PDF input", e));
    }
  }

  private StatusOr<List<PageResult<OcrPagePayload>>> processImages(byte[] content,
      @Nullable Integer startPage,
      @Nullable Integer endPage) {
    // openImageDocument performs every limit check. On success it hands ownership of the reader
    // and stream to the returned ImageDocument; on failure it has already closed them.
    StatusOr<ImageDocumentRange> documentOr =
        openImageDocument(content, config.limits(), startPage, endPage);
    if (documentOr.isNotOk()) {
      return StatusOr.ofStatus(documentOr.getStatus());
    }

    ImageDocumentRange documentRange = documentOr.getValue();
    // try-with-resources closes the document after the pipeline finishes, including when the
    // pipeline returns an error status. A close failure replaces the pipeline's result with an
    // internal error.
    try (ImageDocument document = documentRange.document()) {
      return runImagePipeline(document, documentRange.range());
    } catch (IOException e) {
      return StatusOr.ofStatus(
          com.lanvivio.common.status.Status.internal("Failed to close image document", e));
    }
  }

  /**
   * Adapts applyOcr to the pipeline's per-page callback and forwards the render DPI the pipeline
   * used, so that DPI is recorded in OcrImageInfo.
   */
  private PageImageOperation<OcrPagePayload> buildOcrOperation(String label) {
    return pageImage -> applyOcr(
        pageImage.image(),
        pageImage.pageIndex(),
        label,
        pageImage.dpi());
  }

  /**
   * The OCR call and the parse are reported separately, so a failed call and an unparseable
   * response give different messages. Both messages name the label and the zero-based page index.
   */
  private StatusOr<OcrPagePayload> applyOcr(BufferedImage image, int pageIndex, String label,
      float dpi) {
    String response;
    try {
      response = ocrClient.ocr(image, prompt);
    } catch (IOException e) {
      return StatusOr.ofStatus(
          com.lanvivio.common.status.Status.internal(
              "OCR request failed for " + label + " page " + pageIndex,
              e));
    }

    try {
      // Any exception from parsing, not only checked ones, becomes an internal status for that
      // page, so one malformed response fails its page but not the document.
      DotsOcrLayout layout = DotsOcrParser.parseLayout(response);
      OcrImageInfo imageInfo =
          new OcrImageInfo(image.getWidth(), image.getHeight(), Math.round(dpi));
      return StatusOr.ofValue(new OcrPagePayload(new DotsOcrResult(response, layout), imageInfo));
    } catch (Exception e) {
      return StatusOr.ofStatus(
          com.lanvivio.common.status.Status.internal(
              "Failed to parse OCR response for " + label + " page " + pageIndex,
              e));
    }
  }

  /**
   * Loads the PDF from the source's file with the pipeline's stream-cache setting, only to read
   * the page count and page boxes; nothing is rendered here.
   */
  private StatusOr<PageRange> inspectPdf(PdfSource source, OcrLimits limits, int dpi,
      @Nullable Integer startPage, @Nullable Integer endPage) {
    try (PDDocument document = Loader.loadPDF(source.path().toFile(),
        config.pipelineConfig().memoryUsageSetting().streamCache)) {
      int pageCount = document.getNumberOfPages();
      StatusOr<PageRange> rangeOr = resolvePageRange(pageCount, limits, startPage, endPage);
      if (rangeOr.isNotOk()) {
        return StatusOr.ofStatus(rangeOr.getStatus());
      }
      PageRange range = rangeOr.getValue();
      // For an empty document the size loop is skipped and the empty range is returned.
      if (range.count() == 0) {
        return StatusOr.ofValue(range);
      }

      for (int pageIndex = range.startIndex(); pageIndex <= range.endIndex(); pageIndex++) {
        PDPage page = document.getPage(pageIndex);
        PDRectangle cropBox = page.getCropBox();
        // The crop box is preferred, with the media box as fallback. A page with neither box is
        // skipped rather than rejected.
        PDRectangle box = cropBox != null ? cropBox : page.getMediaBox();
        if (box == null) {
          continue;
        }
        float widthPoints = box.getWidth();
        float heightPoints = box.getHeight();
        // A page rotated 90 or 270 degrees is rendered turned, so width and height swap before the
        // pixel estimate.
        int rotation = page.getRotation();
        if (rotation == 90 || rotation == 270) {
          float swap = widthPoints;
          widthPoints = heightPoints;
          heightPoints = swap;
        }

        // PDF units are 1/72 inch, so pixels = points × dpi / 72. At 300 dpi, an A4 width of 595
        // pt gives round(2479.17) = 2479 px and its 842 pt height gives 3508 px, about 8.7 million
        // pixels.
        long widthPx = Math.round((widthPoints * dpi) / 72.0);
        long heightPx = Math.round((heightPoints * dpi) / 72.0);
        if (widthPx > limits.maxDimensionPx() || heightPx > limits.maxDimensionPx()) {
          return StatusOr.ofStatus(
              com.lanvivio.common.status.Status.resourceExhausted(
                  "PDF page exceeds max dimension of " + limits.maxDimensionPx() + " px"));
        }
        // Both factors are long, so the product cannot overflow for any page that passed the side
        // check.
        long pixels = widthPx * heightPx;
        if (pixels > limits.maxPixelsPerPage()) {
          return StatusOr.ofStatus(
              com.lanvivio.common.status.Status.resourceExhausted(
                  "PDF page exceeds max pixel area of " + limits.maxPixelsPerPage()));
        }
      }
      return StatusOr.ofValue(range);
    } catch (IOException e) {
      // Load and page-access I/O failures count as unreadable input, while unexpected runtime
      // exceptions during inspection count as internal errors.
      return StatusOr.ofStatus(
          com.lanvivio.common.status.Status.invalidArgument("Failed to parse PDF input", e));
    } catch (RuntimeException e) {
      return StatusOr.ofStatus(
          com.lanvivio.common.status.Status.internal("Failed to inspect PDF input", e));
    }
  }

  private StatusOr<ImageDocumentRange> openImageDocument(byte[] content, OcrLimits limits,
      @Nullable Integer startPage, @Nullable Integer endPage) {
    ImageInputStream inputStream = null;
    ImageReader reader = null;
    try {
      // ImageIO can return null when no stream provider handles the source, and that case is
      // checked next.
      inputStream = ImageIO.createImageInputStream(new ByteArrayInputStream(content));
      if (inputStream == null) {
        return StatusOr.ofStatus(
            com.lanvivio.common.status.Status.invalidArgument(
                "Unable to create image input stream"));
      }
      reader = selectImageReader(inputStream);
      // Passing true lets the reader scan the stream to count pages. Unlike PDFs, an image input
      // with no pages is an error.
      int pageCount = reader.getNumImages(true);
      if (pageCount <= 0) {
        closeImageResources(reader, inputStream);
        return StatusOr.ofStatus(
            com.lanvivio.common.status.Status.invalidArgument("No image pages found"));
      }
      StatusOr<PageRange> rangeOr = resolvePageRange(pageCount, limits, startPage, endPage);
      if (rangeOr.isNotOk()) {
        closeImageResources(reader, inputStream);
        return StatusOr.ofStatus(rangeOr.getStatus());
      }
      PageRange range = rangeOr.getValue();

      // Dimensions come from the reader before any page is decoded with read, so an oversized page
      // is rejected before its decode.
      for (int pageIndex = range.startIndex(); pageIndex <= range.endIndex(); pageIndex++) {
        int width = reader.getWidth(pageIndex);
        int height = reader.getHeight(pageIndex);
        // Each side is checked first, then the area. For example, 8,000 × 7,000 passes the side
        // check at default limits, but its 56,000,000 pixels exceed the 50,000,000 cap.
        if (width > limits.maxDimensionPx() || height > limits.maxDimensionPx()) {
          closeImageResources(reader, inputStream);
          return StatusOr.ofStatus(
              com.lanvivio.common.status.Status.resourceExhausted(
                  "Image exceeds max dimension of " + limits.maxDimensionPx() + " px"));
        }
        // Widening before the multiply keeps large configured limits from overflowing int; 50,000
        // × 50,000 is 2,500,000,000, beyond int range.
        long pixels = (long) width * (long) height;
        if (pixels > limits.maxPixelsPerPage()) {
          closeImageResources(reader, inputStream);
          return StatusOr.ofStatus(
              com.lanvivio.common.status.Status.resourceExhausted(
                  "Image exceeds max pixel area of " + limits.maxPixelsPerPage()));
        }
      }

      // From here on the caller, not this method, is responsible for closing the reader and
      // stream.
      return StatusOr.ofValue(new ImageDocumentRange(new ImageDocument(reader, inputStream), range));
    } catch (IOException e) {
      // Every failure path closes the resources here, because ownership has not yet passed to an
      // ImageDocument.
      closeImageResources(reader, inputStream);
      return StatusOr.ofStatus(
          com.lanvivio.common.status.Status.invalidArgument("Failed to read image input", e));
    } catch (RuntimeException e) {
      closeImageResources(reader, inputStream);
      return StatusOr.ofStatus(
          com.lanvivio.common.status.Status.internal("Failed to inspect image input", e));
    }
  }

  /**
   * Nulls are tolerated because a failure can occur before either resource exists. A close failure
   * is only logged, so it does not mask the status being returned.
   */
  private void closeImageResources(@Nullable ImageReader reader,
      @Nullable ImageInputStream inputStream) {
    if (reader != null) {
      reader.dispose();
    }
    if (inputStream != null) {
      try {
        inputStream.close();
      } catch (IOException e) {
        Logger.warn(e, "Failed to close image input stream");
      }
    }
  }

  /**
   * Shared by the PDF and image paths; it turns the optional bounds into an inclusive range
   * checked against the actual page count and the page limit.
   */
  private StatusOr<PageRange> resolvePageRange(int pageCount, OcrLimits limits,
      @Nullable Integer startPage, @Nullable Integer endPage) {
    // An empty document yields the empty range even when bounds were requested, so start_page 5 on
    // zero pages is not an error.
    if (pageCount == 0) {
      return StatusOr.ofValue(PageRange.empty());
    }

    // Missing bounds default to the whole document; for example, 10 pages with only start_page 7
    // gives pages 7..9.
    int resolvedStart = startPage != null ? startPage : 0;
    int resolvedEnd = endPage != null ? endPage : pageCount - 1;
    if (resolvedStart < 0) {
      return StatusOr.ofStatus(
          com.lanvivio.common.status.Status.invalidArgument("start_page must be non-negative"));
    }
    if (resolvedEnd < 0) {
      return StatusOr.ofStatus(
          com.lanvivio.common.status.Status.invalidArgument("end_page must be non-negative"));
    }
    if (resolvedStart > resolvedEnd) {
      return StatusOr.ofStatus(
          com.lanvivio.common.status.Status.invalidArgument("end_page must be >= start_page"));
    }
    // Bounds are zero-based, so with 10 pages an end_page of 10 is out of range.
    if (resolvedStart >= pageCount || resolvedEnd >= pageCount) {
      return StatusOr.ofStatus(
          com.lanvivio.common.status.Status.invalidArgument(
              "Requested page range is outside document bounds (page count " + pageCount + ")"));
    }

    // Pages 0..99,999 make a count of 100,000, exactly the default maxPages, and pass; one more
    // page is rejected as resource exhaustion.
    int requestedCount = (resolvedEnd - resolvedStart) + 1;
    if (requestedCount > limits.maxPages()) {
      return StatusOr.ofStatus(
          com.lanvivio.common.status.Status.resourceExhausted(
              "Requested page range exceeds maximum page count of " + limits.maxPages()));
    }

    return StatusOr.ofValue(PageRange.of(resolvedStart, resolvedEnd));
  }

  /**
   * The first reader ImageIO offers is used. When none exists, the IOException surfaces as invalid
   * input through openImageDocument's catch.
   */
  private ImageReader selectImageReader(ImageInputStream inputStream) throws IOException {
    Iterator<ImageReader> readers = ImageIO.getImageReaders(inputStream);
    if (!readers.hasNext()) {
      throw new IOException("No ImageIO reader available for input");
    }
    ImageReader reader = readers.next();
    // Seek-forward-only is off, so pages can be read and sized by index in any order; metadata is
    // ignored because only pixels and dimensions are used.
    reader.setInput(inputStream, false, true);
    return reader;
  }

  /**
   * Producer and consumers: this thread decodes pages in order and queues them, workers run OCR
   * concurrently, and each result lands in its page's slot.
   */
  private StatusOr<List<PageResult<OcrPagePayload>>> runImagePipeline(ImageDocument document,
      PageRange range) {
    int rangeCount = range.count();
    if (rangeCount == 0) {
      return StatusOr.ofValue(List.of());
    }

    // There are never more workers than pages; for example, parallelism 8 with 3 pages starts 3
    // workers.
    int workerCount = Math.min(config.pipelineConfig().maxOperationParallelism(), rangeCount);
    // The producer takes a permit before decoding a page, and a worker returns it after OCR. As a
    // result, the unbounded queue cannot hold more decoded images than there are permits.
    Semaphore bufferPermits = new Semaphore(config.pipelineConfig().maxBufferedPages());
    BlockingQueue<ImageWorkItem> queue = new LinkedBlockingQueue<>();
    // Holds one slot per page, indexed by page minus range start. Atomic writes let workers and
    // the producer record results without locks, and buildOrderedResults reads the slots after the
    // workers finish.
    AtomicReferenceArray<PageResult<OcrPagePayload>> results =
        new AtomicReferenceArray<>(rangeCount);

    try (ShutdownOnFailureScope workerScope =
        new ShutdownOnFailureScope("ocr-image-worker", threadFactory)) {
      for (int workerIndex = 0; workerIndex < workerCount; workerIndex++) {
        // Workers are forked before any page is decoded, so OCR can start as soon as the first
        // image is queued.
        workerScope.fork(() -> {
          runImageWorker(queue, bufferPermits, results, range.startIndex());
          return null;
        });
      }

      for (int pageIndex = range.startIndex(); pageIndex <= range.endIndex(); pageIndex++) {
        long waitStart = System.nanoTime();
        try {
          // This blocks while maxBufferedPages images are waiting for OCR or undergoing it.
          bufferPermits.acquire();
        } catch (InterruptedException e) {
          // An interrupt while waiting records a failure for this page and stops decoding. Later
          // pages get no result here and are filled in as missing by buildOrderedResults.
          Thread.currentThread().interrupt();
          PageResult<OcrPagePayload> result = new PageResult<>(
              pageIndex,
              StatusOr.ofStatus(
                  com.lanvivio.common.status.Status.internal(
                      "Interrupted while decoding page " + pageIndex,
                      e)),
              elapsedNanos(waitStart),
              0L,
              0L);
          recordResult(results, range.startIndex(), result);
          break;
        }

        long queueWaitNanos = elapsedNanos(waitStart);
        try {
          long renderStartNanos = System.nanoTime();
          // Decoding runs on this single thread in page order, while workers run OCR on earlier
          // pages.
          BufferedImage image = document.readPage(pageIndex);
          long renderNanos = elapsedNanos(renderStartNanos);
          // Raster inputs have no render DPI, so 0 is recorded.
          OcrImageInfo imageInfo = new OcrImageInfo(image.getWidth(), image.getHeight(), 0);
          queue.add(new ImageWorkItem(image, imageInfo, pageIndex, queueWaitNanos, renderNanos));
        } catch (IOException e) {
          // A page that fails to decode still gets a result. Its permit is returned here because
          // no worker will release it.
          PageResult<OcrPagePayload> result = new PageResult<>(
              pageIndex,
              StatusOr.ofStatus(
                  com.lanvivio.common.status.Status.invalidArgument(
                      "Failed to decode image page " + pageIndex,
                      e)),
              queueWaitNanos,
              0L,
              0L);
          recordResult(results, range.startIndex(), result);
          bufferPermits.release();
        } catch (RuntimeException e) {
          // Unexpected runtime failures are handled the same way, so one bad page does not stop
          // the remaining pages.
          PageResult<OcrPagePayload> result = new PageResult<>(
              pageIndex,
              StatusOr.ofStatus(
                  com.lanvivio.common.status.Status.internal(
                      "Failed to enqueue image page " + pageIndex,
                      e)),
              queueWaitNanos,
              0L,
              0L);
          recordResult(results, range.startIndex(), result);
          bufferPermits.release();
        }
      }

      // One poison pill per worker is queued after all real items. Because the queue is FIFO, real
      // pages are taken before any pill, and each worker exits after taking exactly one pill.
      for (int workerIndex = 0; workerIndex < workerCount; workerIndex++) {
        queue.add(ImageWorkItem.poisonPill());
      }

      // Results are read only after join and throwIfFailed. An ExecutionException from the scope
      // fails the whole document with the underlying cause.
      workerScope.join();
      workerScope.throwIfFailed();
    } catch (ExecutionException e) {
      // Unwraps to the worker's cause when one is present.
      Throwable cause = e.getCause() != null ? e.getCause() : e;
      return StatusOr.ofStatus(
          com.lanvivio.common.status.Status.internal(
              "Task failed while processing image document",
              cause));
    } catch (InterruptedException e) {
      // Restores the interrupt flag so that callers further up can see the interruption.
      Thread.currentThread().interrupt();
      return StatusOr.ofStatus(
          com.lanvivio.common.status.Status.internal(
              "Interrupted while processing image document",
              e));
    }

    // Slots are read back in page order, and any slot still empty becomes a missing-page error.
    return StatusOr.ofValue(buildOrderedResults(results, range.startIndex(), range.endIndex()));
  }

  /**
   * Loops until it takes a poison pill or is interrupted while waiting; each real item yields
   * exactly one recorded result.
   */
  private void runImageWorker(BlockingQueue<ImageWorkItem> queue, Semaphore bufferPermits,
      AtomicReferenceArray<PageResult<OcrPagePayload>> results, int rangeStartIndex) {
    while (true) {
      ImageWorkItem item;
      try {
        item = queue.take();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }

      if (item.isPoison()) {
        return;
      }

      long opStartNanos = System.nanoTime();
      StatusOr<OcrPagePayload> operationResult;
      // applyOcr already turns I/O and parse failures into statuses. This catch covers anything
      // else it throws, so the worker keeps running and the page still gets a result.
      try {
        operationResult =
            applyOcr(
                item.image(),
                item.pageIndex(),
                REQUEST_LABEL,
                item.imageInfo().dpi());
      } catch (Exception e) {
        operationResult = StatusOr.ofStatus(
            com.lanvivio.common.status.Status.internal(
                "OCR operation failed for page " + item.pageIndex(),
                e));
      }

      long opNanos = elapsedNanos(opStartNanos);
      PageResult<OcrPagePayload> result = new PageResult<>(
          item.pageIndex(),
          operationResult,
          item.queueWaitNanos(),
          item.renderNanos(),
          opNanos);
      // The decoded image is flushed before the permit lets the producer decode another page.
      item.image().flush();
      bufferPermits.release();
      recordResult(results, rangeStartIndex, result);
    }
  }

  private void recordResult(AtomicReferenceArray<PageResult<OcrPagePayload>> results,
      int rangeStartIndex, PageResult<OcrPagePayload> result) {
    // The slot index is page minus range start; for example, range 5..9 stores page 7 in slot 2.
    results.set(result.pageIndex() - rangeStartIndex, result);
  }

  private List<PageResult<OcrPagePayload>> buildOrderedResults(
      AtomicReferenceArray<@Nullable PageResult<OcrPagePayload>> results, int rangeStartIndex,
      int rangeEndIndex) {
    // Only an inverted range yields an empty list; runImagePipeline returns earlier for empty
    // ranges.
    if (rangeEndIndex < rangeStartIndex) {
      return List.of();
    }
    int rangeCount = (rangeEndIndex - rangeStartIndex) + 1;
    List<PageResult<OcrPagePayload>> ordered = new ArrayList<>(rangeCount);
    for (int pageIndex = rangeStartIndex; pageIndex <= rangeEndIndex; pageIndex++) {
      PageResult<OcrPagePayload> result = results.get(pageIndex - rangeStartIndex);
      // An empty slot means the page never got a result, for example after the producer was
      // interrupted. It is reported as an internal error, so the list has one entry per page in
      // the range.
      if (result == null) {
        result = new PageResult<>(
            pageIndex,
            StatusOr.ofStatus(
                com.lanvivio.common.status.Status.internal(
                    "Missing page result for page " + pageIndex)),
            0L,
            0L,
            0L);
      }
      ordered.add(result);
    }
    return ordered;
  }

  private Ocr.OcrDocumentResponse buildResponse(Ocr.InputFormat format,
      List<PageResult<OcrPagePayload>> results,
      long wallNanos, boolean includeRawJson, boolean includeMarkdown) {
    // The page count is the number of results, which is the size of the requested range, not the
    // document's total pages.
    Ocr.OcrDocumentResponse.Builder response = Ocr.OcrDocumentResponse.newBuilder()
        .setDetectedFormat(format)
        .setPageCount(results.size());

    long sumQueueNanos = 0L;
    long sumRenderNanos = 0L;
    long sumOcrNanos = 0L;
    long sumTotalNanos = 0L;
    // Timings are summed over all pages, failed ones included.
    for (PageResult<OcrPagePayload> result : results) {
      sumQueueNanos += result.queueWaitNanos();
      sumRenderNanos += result.renderNanos();
      sumOcrNanos += result.operationNanos();
      // A page with 5 ms queue wait, 20 ms render and 300 ms OCR adds 325 ms to the page-total
      // sum.
      sumTotalNanos += result.queueWaitNanos() + result.renderNanos() + result.operationNanos();
      Ocr.OcrPageResult.Builder pageResult = Ocr.OcrPageResult.newBuilder()
          .setPageIndex(result.pageIndex());
      // Each page carries either its OCR output or an RPC status, never both.
      if (result.result().isOk()) {
        pageResult.setPage(buildPage(result, includeRawJson, includeMarkdown));
      } else {
        pageResult.setStatus(toRpcStatus(result.result().getStatus()));
      }
      response.addPages(pageResult);
    }

    response.setTimings(
        Ocr.DocumentTimings.newBuilder()
            .setWallTimeMs(nanosToMillis(wallNanos))
            .setSumQueueWaitMs(nanosToMillis(sumQueueNanos))
            .setSumRenderMs(nanosToMillis(sumRenderNanos))
            .setSumOcrMs(nanosToMillis(sumOcrNanos))
            .setSumPageTotalMs(nanosToMillis(sumTotalNanos))
            .build());

    return response.build();
  }

  private Ocr.OcrPage buildPage(PageResult<OcrPagePayload> result, boolean includeRawJson,
      boolean includeMarkdown) {
    // Only OK results reach this method, so getValue never meets an error status.
    OcrPagePayload payload = result.result().getValue();
    DotsOcrResult ocrResult = payload.result();
    OcrImageInfo imageInfo = payload.imageInfo();

    Ocr.OcrPage.Builder page = Ocr.OcrPage.newBuilder()
        .setLayout(toProtoLayout(ocrResult.layout()))
        .setTimings(toProtoTimings(result))
        .setImage(
            Ocr.ImageInfo.newBuilder()
                .setWidthPx(imageInfo.widthPx())
                .setHeightPx(imageInfo.heightPx())
                .setDpi(imageInfo.dpi())
                .build());

    // Raw JSON and markdown are added only when the request asked for them.
    if (includeRawJson) {
      page.setRawJson(ocrResult.rawJson());
    }
    if (includeMarkdown) {
      page.setMarkdown(renderMarkdown(ocrResult.layout()));
    }
    return page.build();
  }

  private Ocr.PageTimings toProtoTimings(PageResult<OcrPagePayload> result) {
    // The total is summed in nanoseconds before conversion, so it can exceed the sum of the
    // separately truncated millisecond fields. For example, three 0.6 ms parts each show as 0 ms,
    // but their total shows as 1 ms.
    long totalNanos = result.queueWaitNanos() + result.renderNanos() + result.operationNanos();
    return Ocr.PageTimings.newBuilder()
        .setQueueWaitMs(nanosToMillis(result.queueWaitNanos()))
        .setRenderMs(nanosToMillis(result.renderNanos()))
        .setOcrMs(nanosToMillis(result.operationNanos()))
        .setTotalMs(nanosToMillis(totalNanos))
        .build();
  }

  /**
   * A layout without cells gives an empty proto layout. Null cells are skipped, and a null
   * category or text becomes an empty string.
   */
  private Ocr.OcrLayout toProtoLayout(DotsOcrLayout layout) {
    Ocr.OcrLayout.Builder builder = Ocr.OcrLayout.newBuilder();
    if (layout.cells() == null) {
      return builder.build();
    }
    for (DotsOcrCell cell : layout.cells()) {
      if (cell == null) {
        continue;
      }
      Ocr.OcrCell.Builder cellBuilder = Ocr.OcrCell.newBuilder()
          .setCategoryLabel(cell.category() != null ? cell.category() : "")
          .setCategory(mapCategory(cell.category()))
          .setText(cell.text() != null ? cell.text() : "");
      // A cell with a missing or incomplete box is kept, just without a bbox.
      Ocr.BoundingBox bbox = buildBoundingBox(cell.bbox());
      if (bbox != null) {
        cellBuilder.setBbox(bbox);
      }
      builder.addCells(cellBuilder);
    }
    return builder.build();
  }

  private Ocr.@Nullable BoundingBox buildBoundingBox(@Nullable List<@Nullable Double> bbox) {
    // Only the first four values are used, in the order x1, y1, x2, y2. Extra values are ignored,
    // and fewer than four values or any null omit the box.
    if (bbox == null || bbox.size() < 4) {
      return null;
    }
    Double x1 = bbox.get(0);
    Double y1 = bbox.get(1);
    Double x2 = bbox.get(2);
    Double y2 = bbox.get(3);
    if (x1 == null || y1 == null || x2 == null || y2 == null) {
      return null;
    }
    return Ocr.BoundingBox.newBuilder()
        .setX1(x1)
        .setY1(y1)
        .setX2(x2)
        .setY2(y2)
        .build();
  }

  /**
   * A blank or missing label gives UNSPECIFIED, while a label DotsOcrCategory does not recognize
   * gives UNKNOWN, so clients can tell an absent label from an unrecognized one.
   */
  private Ocr.OcrCategory mapCategory(@Nullable String label) {
    if (label == null || label.isBlank()) {
      return Ocr.OcrCategory.OCR_CATEGORY_UNSPECIFIED;
    }
    Optional<DotsOcrCategory> category = DotsOcrCategory.fromLabel(label);
    if (category.isEmpty()) {
      return Ocr.OcrCategory.OCR_CATEGORY_UNKNOWN;
    }
    return toProtoCategory(category.get());
  }

  private Ocr.OcrCategory toProtoCategory(DotsOcrCategory category) {
    // This switch expression has no default, so adding a DotsOcrCategory constant stops
    // compilation until that constant is mapped here.
    return switch (category) {
      case CAPTION -> Ocr.OcrCategory.OCR_CATEGORY_CAPTION;
      case FOOTNOTE -> Ocr.OcrCategory.OCR_CATEGORY_FOOTNOTE;
      case FORMULA -> Ocr.OcrCategory.OCR_CATEGORY_FORMULA;
      case LIST_ITEM -> Ocr.OcrCategory.OCR_CATEGORY_LIST_ITEM;
      case PAGE_FOOTER -> Ocr.OcrCategory.OCR_CATEGORY_PAGE_FOOTER;
      case PAGE_HEADER -> Ocr.OcrCategory.OCR_CATEGORY_PAGE_HEADER;
      case PICTURE -> Ocr.OcrCategory.OCR_CATEGORY_PICTURE;
      case SECTION_HEADER -> Ocr.OcrCategory.OCR_CATEGORY_SECTION_HEADER;
      case TABLE -> Ocr.OcrCategory.OCR_CATEGORY_TABLE;
      case TEXT -> Ocr.OcrCategory.OCR_CATEGORY_TEXT;
      case TITLE -> Ocr.OcrCategory.OCR_CATEGORY_TITLE;
      case OTHER -> Ocr.OcrCategory.OCR_CATEGORY_OTHER;
      case UNKNOWN -> Ocr.OcrCategory.OCR_CATEGORY_UNKNOWN;
    };
  }

  /**
   * Applies no formatting by category: non-blank cell texts are joined in layout order with the
   * platform line separator. For example, cells "Title", "" and "Body" produce "Title" and "Body"
   * on two lines.
   */
  private String renderMarkdown(DotsOcrLayout layout) {
    if (layout.cells() == null || layout.cells().isEmpty()) {
      return "";
    }
    StringBuilder builder = new StringBuilder();
    boolean first = true;
    for (DotsOcrCell cell : layout.cells()) {
      if (cell == null) {
        continue;
      }
      String text = cell.text();
      if (text == null || text.isBlank()) {
        continue;
      }
      if (!first) {
        builder.append(System.lineSeparator());
      }
      builder.append(text);
      first = false;
    }
    return builder.toString();
  }

  /**
   * Converts a page's status into a google.rpc.Status carrying the numeric code; the message is
   * set only when one is present.
   */
  private com.google.rpc.Status toRpcStatus(com.lanvivio.common.status.Status status) {
    Code code = mapRpcCode(status.getCode());
    com.google.rpc.Status.Builder builder = com.google.rpc.Status.newBuilder()
        .setCode(code.getNumber());
    if (status.getMessage() != null) {
      builder.setMessage(status.getMessage());
    }
    return builder.build();
  }

  private Code mapRpcCode(StatusCode code) {
    return switch (code) {
      // NO_CONTENT maps to OK. With no default branch, adding a StatusCode constant stops
      // compilation until it is mapped here.
      case OK, NO_CONTENT -> Code.OK;
      case CANCELLED -> Code.CANCELLED;
      case UNKNOWN -> Code.UNKNOWN;
      case INVALID_ARGUMENT -> Code.INVALID_ARGUMENT;
      case DEADLINE_EXCEEDED -> Code.DEADLINE_EXCEEDED;
      case NOT_FOUND -> Code.NOT_FOUND;
      case ALREADY_EXISTS -> Code.ALREADY_EXISTS;
      case PERMISSION_DENIED -> Code.PERMISSION_DENIED;
      case RESOURCE_EXHAUSTED -> Code.RESOURCE_EXHAUSTED;
      case FAILED_PRECONDITION -> Code.FAILED_PRECONDITION;
      case ABORTED -> Code.ABORTED;
      case OUT_OF_RANGE -> Code.OUT_OF_RANGE;
      case UNIMPLEMENTED -> Code.UNIMPLEMENTED;
      case INTERNAL -> Code.INTERNAL;
      case UNAVAILABLE -> Code.UNAVAILABLE;
      case DATA_LOSS -> Code.DATA_LOSS;
      case UNAUTHENTICATED -> Code.UNAUTHENTICATED;
    };
  }

  /**
   * Checks fixed leading signatures in this order: PDF, PNG, JPEG, BMP, TIFF in either byte order,
   * then GIF. Content too short for every signature is UNKNOWN, e.g. a one-byte payload.
   */
  private DetectedFormat detectFormat(byte[] content) {
    if (content.length >= 5
        && content[0] == '%'
        && content[1] == 'P'
        && content[2] == 'D'
        && content[3] == 'F'
        && content[4] == '-') {
      return DetectedFormat.PDF;
    }
    if (content.length >= 8
        && content[0] == (byte) 0x89
        && content[1] == 'P'
        && content[2] == 'N'
        && content[3] == 'G'
        && content[4] == (byte) 0x0D
        && content[5] == (byte) 0x0A
        && content[6] == (byte) 0x1A
        && content[7] == (byte) 0x0A) {
      return DetectedFormat.PNG;
    }
    // JPEG and BMP need only two matching bytes, so other data starting with those bytes is
    // classified as that format and left for ImageIO to accept or reject.
    if (content.length >= 2
        && (content[0] & 0xFF) == 0xFF
        && (content[1] & 0xFF) == 0xD8) {
      return DetectedFormat.JPEG;
    }
    if (content.length >= 2
        && content[0] == 'B'
        && content[1] == 'M') {
      return DetectedFormat.BMP;
    }
    if (content.length >= 4
        && ((content[0] == 'I'
              && content[1] == 'I'
              && content[2] == 0x2A
              && content[3] == 0x00)
            || (content[0] == 'M'
              && content[1] == 'M'
              && content[2] == 0x00
              && content[3] == 0x2A))) {
      return DetectedFormat.TIFF;
    }
    if (content.length >= 6) {
      // The first six bytes are read as ASCII only to compare them with the two GIF headers.
      String header = new String(content, 0, 6, StandardCharsets.US_ASCII);
      if ("GIF87a".equals(header) || "GIF89a".equals(header)) {
        return DetectedFormat.GIF;
      }
    }
    return DetectedFormat.UNKNOWN;
  }

  /**
   * GIF and UNKNOWN map to null, which resolveFormat treats as no detected format.
   */
  private Ocr.@Nullable InputFormat mapDetectedFormat(DetectedFormat detectedFormat) {
    return switch (detectedFormat) {
      case PDF -> Ocr.InputFormat.INPUT_FORMAT_PDF;
      case TIFF -> Ocr.InputFormat.INPUT_FORMAT_TIFF;
      case PNG -> Ocr.InputFormat.INPUT_FORMAT_PNG;
      case JPEG -> Ocr.InputFormat.INPUT_FORMAT_JPEG;
      case BMP -> Ocr.InputFormat.INPUT_FORMAT_BMP;
      case GIF, UNKNOWN -> null;
    };
  }

  /**
   * Integer division truncates, so 1,999,999 ns becomes 1 ms; negative input clamps to 0.
   */
  private long nanosToMillis(long nanos) {
    return Math.max(0L, nanos / 1_000_000L);
  }

  /**
   * Clamped at zero so that a timing is never negative.
   */
  private long elapsedNanos(long startNanos) {
    return Math.max(0L, System.nanoTime() - startNanos);
  }
}
