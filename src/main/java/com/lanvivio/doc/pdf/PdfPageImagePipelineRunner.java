/*
 * Renders each page of one PDF through PdfPageImagePipeline and saves every page as a PNG in an
 * output directory. Each saved page then goes to a Dots OCR server, gets a fixed empty result, or
 * is handed to an injected operation. Picocli fills RunnerOptions, which runWithOptions turns into
 * a render engine, OCR mode, prompt and client before it builds the pipeline. Per-page callbacks
 * write debug and layout JSON files as results arrive, and a completion callback captures the
 * results, which are then printed, joined into one text file and summarized with timing and
 * peak-memory figures. Exit code 2 means bad arguments or option values, 1 means I/O or pipeline
 * failure.
 */
package com.lanvivio.doc.pdf;

import ai.melteria.dots4j.DotsClient;
import ai.melteria.dots4j.DotsPrompts;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;
import com.lanvivio.doc.pdf.ocr.DotsOcrCell;
import com.lanvivio.doc.pdf.ocr.DotsOcrLayout;
import com.lanvivio.doc.pdf.ocr.DotsOcrParser;
import com.lanvivio.doc.pdf.ocr.DotsOcrResult;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

/** Main entrypoint for running PDF render -> OCR pipeline. */
public final class PdfPageImagePipelineRunner {
  /**
   * Used only when no positional PDF path is given; resolvePdfPath turns it into a Path.
   */
  private static final String DEFAULT_PDF_PATH = "/home/user/Downloads/sample.pdf";
  /**
   * Default for --base-url; it is only read when a real DotsClient is built, which requires OCR
   * mode and no operation override.
   */
  private static final String DEFAULT_BASE_URL = "http://203.0.113.10:8000/v1";
  private static final String DEFAULT_ENGINE = "pdfbox";
  /**
   * Prompt mode name passed to DotsPrompts.forMode; if the library rejects it, runWithOptions
   * exits with code 2 before any page is rendered.
   */
  private static final String OCR_PROMPT_MODE = "prompt_layout_all_en";
  private static final String DEFAULT_OCR_MODE = "ocr";
  private static final String DEFAULT_OUTPUT_DIR = "ocr-output";
  /**
   * Holds the text of all pages in the order of the completed results, written once after the
   * pipeline returns.
   */
  private static final String OUTPUT_TEXT_FILE = "ocr.txt";
  /**
   * Each suffix is appended to the zero-padded page prefix, so page 3 yields page-0003.png,
   * page-0003.debug.txt and page-0003.layout.json.
   */
  private static final String DEBUG_SUFFIX = ".debug.txt";
  private static final String STRUCTURED_SUFFIX = ".layout.json";
  private static final String IMAGE_SUFFIX = ".png";
  private static final String IMAGE_FORMAT = "png";
  /**
   * Minimum digit count of the page index in file names; larger indexes simply widen, so 12345
   * gives page-12345.
   */
  private static final int PAGE_INDEX_WIDTH = 4;
  /**
   * Shared result for NOOP mode: raw JSON "[]" and a layout with no cells, so extractPageText
   * yields "" and the page prints chars=0.
   */
  private static final DotsOcrResult NOOP_OCR_RESULT =
      new DotsOcrResult("[]", new DotsOcrLayout(java.util.List.of()));

  private PdfPageImagePipelineRunner() {}

  /**
   * Runs the CLI entrypoint.
   *
   * @param args command line arguments
   */
  public static void main(String[] args) {
    // A zero code returns normally; only a nonzero code calls System.exit.
    int exitCode = run(args, System.out, System.err);
    if (exitCode != 0) {
      System.exit(exitCode);
    }
  }

  /**
   * Passing a null override makes runWithOptions build the real OCR or NOOP operation.
   */
  static int run(String[] args, PrintStream output, PrintStream error) {
    return run(args, output, error, null);
  }

  /**
   * A non-null operationOverride replaces OCR for every page; page images are still written first,
   * and no DotsClient is created.
   */
  static int run(
      String[] args,
      PrintStream output,
      PrintStream error,
      @Nullable PageImageOperation<DotsOcrResult> operationOverride) {
    RunnerOptions options = new RunnerOptions();
    CommandLine commandLine = new CommandLine(options);
    // Picocli's own output goes to the given streams as UTF-8, with autoflush so each println
    // reaches the stream at once.
    commandLine.setOut(
        new java.io.PrintWriter(
            new BufferedWriter(
                new OutputStreamWriter(output, StandardCharsets.UTF_8)),
            true));
    commandLine.setErr(
        new java.io.PrintWriter(
            new BufferedWriter(new OutputStreamWriter(error, StandardCharsets.UTF_8)),
            true));
    CommandLine.ParseResult parseResult;
    try {
      // parseArgs only fills RunnerOptions and executes nothing, so help handling and exit codes
      // are decided here.
      parseResult = commandLine.parseArgs(args);
    } catch (CommandLine.ParameterException e) {
      // A parse error prints its message and the usage text, then returns 2, the same code later
      // used for invalid engine, mode or prompt values.
      error.println(e.getMessage());
      commandLine.usage(error);
      return 2;
    }
    // The standard help and version options print and return 0 before the output directory is
    // created or the PDF is opened.
    if (CommandLine.printHelpIfRequested(parseResult)) {
      return 0;
    }
    return runWithOptions(options, output, error, operationOverride);
  }

  private static int runWithOptions(
      RunnerOptions options,
      PrintStream output,
      PrintStream error,
      @Nullable PageImageOperation<DotsOcrResult> operationOverride) {
    // The output directory is created before the engine and mode strings are validated, so a bad
    // --engine still leaves the directory behind.
    Path path = options.resolvePdfPath();
    Path outputDir = options.outputDir();
    try {
      Files.createDirectories(outputDir);
    } catch (IOException e) {
      error.println("Failed to create output directory: " + outputDir);
      return 1;
    }
    final PdfRenderEngine renderEngine;
    try {
      // Engine and mode strings are parsed here rather than by picocli; their
      // IllegalArgumentException maps to exit code 2.
      renderEngine = options.renderEngine();
    } catch (IllegalArgumentException e) {
      error.println(e.getMessage());
      return 2;
    }
    final OcrMode ocrMode;
    try {
      ocrMode = options.ocrMode();
    } catch (IllegalArgumentException e) {
      error.println(e.getMessage());
      return 2;
    }
    final String prompt;
    // Only OCR mode needs a prompt; NOOP gets an empty string, which passes the non-null check in
    // buildOcrOperation.
    if (ocrMode == OcrMode.OCR) {
      try {
        prompt = DotsPrompts.forMode(OCR_PROMPT_MODE);
      } catch (IllegalArgumentException e) {
        error.println("Unknown prompt mode: " + OCR_PROMPT_MODE);
        return 2;
      }
    } else {
      prompt = "";
    }
    // A client is built only when it will be used, meaning OCR mode with no override; otherwise it
    // stays null, and buildOcrOperation dereferences it only on the OCR path.
    DotsClient ocrClient =
        operationOverride == null && ocrMode == OcrMode.OCR
            ? DotsClient.builder().baseUrl(options.baseUrl()).build()
            : null;
    PageImageOperation<DotsOcrResult> operation =
        buildOcrOperation(outputDir, prompt, ocrMode, ocrClient, operationOverride);
    PdfPageImagePipeline.Config.Builder configBuilder =
        PdfPageImagePipeline.Config.newConfig()
            .setEngine(renderEngine);
    // PDFBox keeps the config's default render parallelism.
    if (renderEngine == PdfRenderEngine.PDFIUM) {
      // Render PDFium pages sequentially.
      configBuilder.setMaxRenderParallelism(1);
    }
    PdfPageImagePipeline<DotsOcrResult> pipeline =
        new PdfPageImagePipeline<>(configBuilder.build());

    // Wall time brackets only pipeline.process, not the output writing and printing that follow.
    long startNanos = System.nanoTime();
    // Samples every 10 ms; the sampler thread already exists but waits until start() releases it.
    PeakMemorySampler memorySampler = new PeakMemorySampler(10L);
    memorySampler.start();
    // Lets the completion callback hand over its value whichever thread calls it; it stays null if
    // the callback never runs.
    AtomicReference<Completion> completionRef = new AtomicReference<>();
    Status status =
        pipeline.process(
            path,
            operation,
            (source, result) ->
                writePageDebug(outputDir, result, error),
            (source, pageResults) ->
                completionRef.set(new Completion(source, pageResults)));
    long wallNanos = elapsedNanos(startNanos);
    PeakMemorySnapshot memorySnapshot = memorySampler.stopAndSnapshot();

    // Without a completion the results list is empty, so both summaries still print, reporting
    // zero pages.
    Completion completion = completionRef.get();
    java.util.List<PageResult<DotsOcrResult>> results =
        completion != null ? completion.results() : java.util.List.of();
    if (completion != null) {
      printResults(output, completion.source(), results);
      // A failed ocr.txt write replaces the status with an internal error, so exit code 1 follows
      // even when the pipeline itself succeeded.
      if (!writeAggregateOutput(outputDir, results, error)) {
        status = Status.internal("Failed to write ordered OCR output");
      }
    } else {
      output.println("No page results available.");
    }
    printTimingSummary(output, results, wallNanos);
    printMemorySummary(output, memorySnapshot);
    if (status.isError()) {
      // A status message may be null, so the code name is printed instead.
      String message = status.getMessage() != null ? status.getMessage() : status.getCode().name();
      error.println("Pipeline failed: " + message);
      return 1;
    }
    return 0;
  }

  /**
   * Per page the returned lambda writes the PNG, then tries the override, then NOOP, then the OCR
   * request, then the parse. A failed image write returns an error before the override or OCR is
   * reached.
   */
  private static PageImageOperation<DotsOcrResult> buildOcrOperation(
      Path outputDir,
      String prompt,
      OcrMode ocrMode,
      @Nullable DotsClient ocrClient,
      @Nullable PageImageOperation<DotsOcrResult> operationOverride) {
    Objects.requireNonNull(outputDir, "outputDir");
    Objects.requireNonNull(prompt, "prompt");
    Objects.requireNonNull(ocrMode, "ocrMode");
    return pageImage -> {
      // The written file is also the OCR input, since client.ocr takes a path rather than the
      // in-memory image.
      Path imagePath = pageImagePath(outputDir, pageImage.pageIndex());
      try {
        writePageImage(imagePath, pageImage.image());
      } catch (IOException e) {
        return StatusOr.ofStatus(
            Status.internal(
                "Failed to write page image for " + pageImage.source().label(), e));
      }
      if (operationOverride != null) {
        return operationOverride.apply(pageImage);
      }
      if (ocrMode == OcrMode.NOOP) {
        return StatusOr.ofValue(NOOP_OCR_RESULT);
      }
      // Non-null here because runWithOptions builds a client whenever the mode is OCR and no
      // override is given.
      DotsClient client = Objects.requireNonNull(ocrClient, "ocrClient");
      String response;
      try {
        response = client.ocr(imagePath, prompt);
      } catch (IOException e) {
        return StatusOr.ofStatus(
            Status.internal(
                "OCR request failed for "
                    + pageImage.source().label()
                    + " page "
                    + pageImage.pageIndex(),
                e));
      }
      // Any exception from parsing, not only IOException, becomes an internal status carrying the
      // cause, so one bad response becomes a per-page error instead of escaping the operation.
      try {
        DotsOcrLayout layout = DotsOcrParser.parseLayout(response);
        return StatusOr.ofValue(new DotsOcrResult(response, layout));
      } catch (Exception e) {
        return StatusOr.ofStatus(
            Status.internal(
                "Failed to parse OCR response for "
                    + pageImage.source().label()
                    + " page "
                    + pageImage.pageIndex(),
                e));
      }
    };
  }

  private static void writePageImage(Path outputPath, BufferedImage image) throws IOException {
    // ImageIO.write reports a missing writer for the format by returning false, so that case is
    // turned into an IOException and the page fails.
    boolean written = ImageIO.write(image, IMAGE_FORMAT, outputPath.toFile());
    if (!written) {
      throw new IOException("Unsupported image format: " + IMAGE_FORMAT);
    }
  }

  /**
   * Called once per page result; the debug file is always written, holding raw JSON or error text,
   * while the layout JSON is written only for successful pages. Write failures are printed and
   * swallowed.
   */
  private static void writePageDebug(
      Path outputDir,
      PageResult<DotsOcrResult> result,
      PrintStream error) {
    Path debugPath = pageDebugPath(outputDir, result.pageIndex());
    String payload = formatResultPayload(result);
    try {
      Files.writeString(debugPath, payload, StandardCharsets.UTF_8);
    } catch (IOException e) {
      error.println(
          "Failed to write debug output for page "
              + result.pageIndex()
              + ": "
              + e.getMessage());
    }
    if (result.result().isOk()) {
      writeStructuredOutput(outputDir, result, error);
    }
  }

  private static void writeStructuredOutput(
      Path outputDir,
      PageResult<DotsOcrResult> result,
      PrintStream error) {
    Path outputPath = pageStructuredPath(outputDir, result.pageIndex());
    try {
      Files.writeString(
          outputPath, result.result().getValue().rawJson(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      error.println(
          "Failed to write structured output for page "
              + result.pageIndex()
              + ": "
              + e.getMessage());
    }
  }

  /**
   * Writes pages in the order of the completed results list: a "page N:" header, then the text or
   * error payload, then a blank line. Returns false on any IOException, possibly after a partial
   * write.
   */
  private static boolean writeAggregateOutput(
      Path outputDir,
      java.util.List<PageResult<DotsOcrResult>> results,
      PrintStream error) {
    Path outputPath = outputDir.resolve(OUTPUT_TEXT_FILE);
    try (BufferedWriter writer = Files.newBufferedWriter(outputPath, StandardCharsets.UTF_8)) {
      for (PageResult<DotsOcrResult> result : results) {
        writer.write("page " + result.pageIndex() + ":");
        writer.newLine();
        // Failed pages keep an entry, with their error text in place of page text.
        if (result.result().isOk()) {
          writer.write(extractPageText(result.result().getValue().layout()));
        } else {
          writer.write(formatResultPayload(result));
        }
        writer.newLine();
        writer.newLine();
      }
      return true;
    } catch (IOException e) {
      error.println("Failed to write ordered OCR output: " + e.getMessage());
      return false;
    }
  }

  /**
   * A successful result yields its raw JSON. An error yields "ERROR: message" plus the cause's
   * message on a second line when present, so a status "OCR request failed for x page 2" with
   * cause "Connection refused" produces two lines.
   */
  private static String formatResultPayload(PageResult<DotsOcrResult> result) {
    if (result.result().isOk()) {
      return result.result().getValue().rawJson();
    }
    Status status = result.result().getStatus();
    String message = status.getMessage() != null ? status.getMessage() : status.getCode().name();
    StringBuilder builder = new StringBuilder();
    builder.append("ERROR: ").append(message);
    if (status.getCause() != null && status.getCause().getMessage() != null) {
      builder.append("\n").append(status.getCause().getMessage());
    }
    return builder.toString();
  }

  /**
   * Joins non-blank cell texts with the platform line separator, skipping null cells and null or
   * blank text. A null layout or no cells gives "", and cells "A", " ", "B" give "A", separator,
   * "B".
   */
  private static String extractPageText(DotsOcrLayout layout) {
    if (layout == null || layout.cells() == null || layout.cells().isEmpty()) {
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

  private static Path pageImagePath(Path outputDir, int pageIndex) {
    return outputDir.resolve(pagePrefix(pageIndex) + IMAGE_SUFFIX);
  }

  private static Path pageDebugPath(Path outputDir, int pageIndex) {
    return outputDir.resolve(pagePrefix(pageIndex) + DEBUG_SUFFIX);
  }

  private static Path pageStructuredPath(Path outputDir, int pageIndex) {
    return outputDir.resolve(pagePrefix(pageIndex) + STRUCTURED_SUFFIX);
  }

  private static String pagePrefix(int pageIndex) {
    // Builds the format "page-%04d" at run time; Locale.US keeps the digits ASCII, so index 7
    // becomes page-0007.
    return String.format(Locale.US, "page-%0" + PAGE_INDEX_WIDTH + "d", pageIndex);
  }

  private static void printResults(
      PrintStream output,
      PdfSource source,
      java.util.List<PageResult<DotsOcrResult>> results) {
    // The count printed is the number of results received.
    output.println("Processed " + source.label() + " with " + results.size() + " pages");
    for (PageResult<DotsOcrResult> result : results) {
      long queueWaitNanos = result.queueWaitNanos();
      long renderNanos = result.renderNanos();
      long operationNanos = result.operationNanos();
      // The per-page total is computed here as the sum of the three measured phases.
      long totalNanos = queueWaitNanos + renderNanos + operationNanos;
      String timing =
          "total "
              + formatDuration(totalNanos)
              + "; wait "
              + formatDuration(queueWaitNanos)
              + "; render "
              + formatDuration(renderNanos)
              + "; ocr "
              + formatDuration(operationNanos);
      if (result.result().isOk()) {
        // The character count includes the line separators between cells.
        int charCount = extractPageText(result.result().getValue().layout()).length();
        output.println(
            "page "
                + result.pageIndex()
                + ": OCR ok (chars="
                + charCount
                + ") ("
                + timing
                + ")");
      } else {
        Status status = result.result().getStatus();
        String message =
            status.getMessage() != null ? status.getMessage() : status.getCode().name();
        output.println(
            "page " + result.pageIndex() + ": ERROR " + message + " (" + timing + ")");
      }
    }
  }

  private static void printTimingSummary(
      PrintStream output,
      java.util.List<PageResult<DotsOcrResult>> results,
      long wallNanos) {
    long sumTotalNanos = 0L;
    long sumQueueNanos = 0L;
    long sumRenderNanos = 0L;
    long sumOperationNanos = 0L;
    // Long.MAX_VALUE is a sentinel so the first page sets the minimum; with zero pages the minimum
    // is printed as 0, and the maximum's start of 0 already covers that case.
    long minTotalNanos = Long.MAX_VALUE;
    long maxTotalNanos = 0L;
    int okCount = 0;
    int errorCount = 0;
    for (PageResult<DotsOcrResult> result : results) {
      if (result.result().isOk()) {
        okCount++;
      } else {
        errorCount++;
      }
      long queueWaitNanos = result.queueWaitNanos();
      long renderNanos = result.renderNanos();
      long operationNanos = result.operationNanos();
      long totalNanos = queueWaitNanos + renderNanos + operationNanos;
      sumQueueNanos += queueWaitNanos;
      sumRenderNanos += renderNanos;
      sumOperationNanos += operationNanos;
      sumTotalNanos += totalNanos;
      minTotalNanos = Math.min(minTotalNanos, totalNanos);
      maxTotalNanos = Math.max(maxTotalNanos, totalNanos);
    }
    int pageCount = results.size();
    // Integer division truncates to whole nanoseconds; zero pages give 0 instead of dividing by
    // zero.
    long avgTotalNanos = pageCount > 0 ? sumTotalNanos / pageCount : 0L;
    long avgQueueNanos = pageCount > 0 ? sumQueueNanos / pageCount : 0L;
    long avgRenderNanos = pageCount > 0 ? sumRenderNanos / pageCount : 0L;
    long avgOperationNanos = pageCount > 0 ? sumOperationNanos / pageCount : 0L;
    // Pages per second against wall time, so 20 pages in 4_000_000_000 ns gives 5.00 pages/s; the
    // sum of page times can exceed wall time when pages overlap.
    double throughput =
        wallNanos > 0L ? (pageCount * 1_000_000_000.0) / wallNanos : 0.0;
    output.println("Timing summary:");
    output.println("  pages: " + pageCount + " (ok: " + okCount + ", error: " + errorCount + ")");
    output.println("  wall time: " + formatDuration(wallNanos));
    output.println("  sum page time: " + formatDuration(sumTotalNanos));
    output.println("  avg page time: " + formatDuration(avgTotalNanos));
    output.println("  min page time: " + formatDuration(pageCount > 0 ? minTotalNanos : 0L));
    output.println("  max page time: " + formatDuration(maxTotalNanos));
    output.println("  sum queue wait: " + formatDuration(sumQueueNanos));
    output.println("  avg queue wait: " + formatDuration(avgQueueNanos));
    output.println("  sum render time: " + formatDuration(sumRenderNanos));
    output.println("  avg render time: " + formatDuration(avgRenderNanos));
    output.println("  sum ocr time: " + formatDuration(sumOperationNanos));
    output.println("  avg ocr time: " + formatDuration(avgOperationNanos));
    output.println(String.format(Locale.US, "  throughput: %.2f pages/s", throughput));
  }

  private static void printMemorySummary(PrintStream output, PeakMemorySnapshot snapshot) {
    Objects.requireNonNull(snapshot, "snapshot");
    output.println("Peak memory usage:");
    output.println("  heap: " + formatBytes(snapshot.peakHeapBytes()));
    output.println("  non-heap: " + formatBytes(snapshot.peakNonHeapBytes()));
    output.println("  total: " + formatBytes(snapshot.peakTotalBytes()));
  }

  /**
   * Fractional milliseconds with three decimals, so 1_234_567 ns becomes "1.235 ms".
   */
  private static String formatDuration(long nanos) {
    double millis = nanos / 1_000_000.0;
    return String.format(Locale.US, "%.3f ms", millis);
  }

  /**
   * Uses 1024-based units, so 3_145_728 bytes becomes "3.00 MiB".
   */
  private static String formatBytes(long bytes) {
    double mebibytes = bytes / 1024.0 / 1024.0;
    return String.format(Locale.US, "%.2f MiB", mebibytes);
  }

  /**
   * Clamped so a negative difference never reaches the throughput or the printed wall time.
   */
  private static long elapsedNanos(long startNanos) {
    return Math.max(0L, System.nanoTime() - startNanos);
  }

  private enum OcrMode {
    OCR,
    NOOP;

    /**
     * Null or blank means OCR; other input is trimmed and lower-cased, and three spellings select
     * NOOP. Anything else throws with the original value, which runWithOptions turns into exit
     * code 2.
     */
    private static OcrMode parse(@Nullable String value) {
      if (value == null || value.isBlank()) {
        return OcrMode.OCR;
      }
      String normalized = value.trim().toLowerCase(Locale.US);
      return switch (normalized) {
        case "ocr" -> OcrMode.OCR;
        case "noop", "no-op", "no_op" -> OcrMode.NOOP;
        default -> throw new IllegalArgumentException("Unknown OCR mode: " + value);
      };
    }
  }

  /**
   * A virtual thread created in the constructor blocks on the latch until start(), then records
   * heap and non-heap use at a fixed interval until stopAndSnapshot. Peaks live in AtomicLongs
   * because both the sampler thread and the caller's thread update them.
   */
  private static final class PeakMemorySampler {
    private final long intervalMillis;
    private final MemoryMXBean memoryBean;
    private final AtomicBoolean running;
    private final java.util.concurrent.CountDownLatch startSignal;
    private final AtomicLong peakHeapBytes;
    private final AtomicLong peakNonHeapBytes;
    private final AtomicLong peakTotalBytes;
    private final Thread samplerThread;

    private PeakMemorySampler(long intervalMillis) {
      this.intervalMillis = intervalMillis;
      this.memoryBean = ManagementFactory.getMemoryMXBean();
      this.running = new AtomicBoolean(false);
      this.startSignal = new java.util.concurrent.CountDownLatch(1);
      this.peakHeapBytes = new AtomicLong(0L);
      this.peakNonHeapBytes = new AtomicLong(0L);
      this.peakTotalBytes = new AtomicLong(0L);
      this.samplerThread =
          Thread.ofVirtual()
              .name("pdf-memory-sampler")
              .start(this::run);
    }

    /**
     * running is set before the latch opens so the released loop sees true and does not exit at
     * once. The extra sample on the caller's thread records a baseline even if the sampler thread
     * never gets to run.
     */
    private void start() {
      running.set(true);
      startSignal.countDown();
      sample();
    }

    /**
     * The loop ends when running turns false or when stopAndSnapshot's interrupt breaks the sleep;
     * either way one last sample follows the loop.
     */
    private void run() {
      try {
        startSignal.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
      while (running.get()) {
        sample();
        try {
          Thread.sleep(intervalMillis);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          break;
        }
      }
      sample();
    }

    private void sample() {
      MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
      MemoryUsage nonHeapUsage = memoryBean.getNonHeapMemoryUsage();
      long heapUsed = heapUsage != null ? heapUsage.getUsed() : 0L;
      long nonHeapUsed = nonHeapUsage != null ? nonHeapUsage.getUsed() : 0L;
      // Total is heap plus non-heap at one instant, so its peak can be lower than the two separate
      // peaks added together, which may come from different samples.
      long totalUsed = heapUsed + nonHeapUsed;
      updatePeak(peakHeapBytes, heapUsed);
      updatePeak(peakNonHeapBytes, nonHeapUsed);
      updatePeak(peakTotalBytes, totalUsed);
    }

    private void updatePeak(AtomicLong peak, long value) {
      // getAndUpdate retries under contention, so concurrent samples never lower a stored peak.
      peak.getAndUpdate(current -> Math.max(current, value));
    }

    /**
     * The interrupt cuts the sleep short, so stopping need not wait up to a full interval. The
     * join makes sure the final sample has landed before the peaks are read, and an interrupted
     * join restores the caller's flag and still returns the peaks gathered so far.
     */
    private PeakMemorySnapshot stopAndSnapshot() {
      running.set(false);
      samplerThread.interrupt();
      try {
        samplerThread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      return new PeakMemorySnapshot(
          peakHeapBytes.get(),
          peakNonHeapBytes.get(),
          peakTotalBytes.get());
    }
  }

  private record PeakMemorySnapshot(
      long peakHeapBytes,
      long peakNonHeapBytes,
      long peakTotalBytes) {
    /**
     * Rejects any negative peak before the fields are assigned.
     */
    private PeakMemorySnapshot(
        long peakHeapBytes,
        long peakNonHeapBytes,
        long peakTotalBytes) {
      if (peakHeapBytes < 0L
          || peakNonHeapBytes < 0L
          || peakTotalBytes < 0L) {
        throw new IllegalArgumentException("Peak memory values must be non-negative");
      }
      this.peakHeapBytes = peakHeapBytes;
      this.peakNonHeapBytes = peakNonHeapBytes;
      this.peakTotalBytes = peakTotalBytes;
    }
  }

  /**
   * Carries the completion callback's source and its list of page results back to runWithOptions.
   */
  private record Completion(PdfSource source, java.util.List<PageResult<DotsOcrResult>> results) {}

  @CommandLine.Command(
      name = "pdf-ocr",
      description = "Render PDF pages and run lanvivio.ocr",
      mixinStandardHelpOptions = true)
  private static final class RunnerOptions {
    /**
     * Arity 0..1 makes the PDF path optional, in which case resolvePdfPath falls back to the
     * default.
     */
    @CommandLine.Parameters(index = "0", arity = "0..1", description = "PDF path to process")
    private @Nullable String pdfPath;

    @CommandLine.Option(names = "--base-url", description = "lanvivio.ocr base URL")
    private String baseUrl = DEFAULT_BASE_URL;

    @CommandLine.Option(names = "--engine", description = "Render engine: pdfbox or pdfium")
    private String engine = DEFAULT_ENGINE;

    /**
     * The relative default resolves against the process working directory.
     */
    @CommandLine.Option(names = "--output-dir", description = "Output directory for OCR artifacts")
    private Path outputDir = Path.of(DEFAULT_OUTPUT_DIR);

    @CommandLine.Option(names = "--ocr-mode", description = "OCR mode: ocr or noop")
    private String ocrMode = DEFAULT_OCR_MODE;

    private Path resolvePdfPath() {
      return Path.of(pdfPath != null ? pdfPath : DEFAULT_PDF_PATH);
    }

    private String baseUrl() {
      return baseUrl;
    }

    private PdfRenderEngine renderEngine() {
      return parseRenderEngine(engine);
    }

    private Path outputDir() {
      return outputDir;
    }

    private OcrMode ocrMode() {
      return OcrMode.parse(ocrMode);
    }

    /**
     * Follows the same rules as OcrMode.parse: null or blank gives PDFBOX, matching is trimmed and
     * case-insensitive, and other values throw.
     */
    private static PdfRenderEngine parseRenderEngine(@Nullable String value) {
      if (value == null || value.isBlank()) {
        return PdfRenderEngine.PDFBOX;
      }
      String normalized = value.trim().toLowerCase(Locale.US);
      return switch (normalized) {
        case "pdfbox" -> PdfRenderEngine.PDFBOX;
        case "pdfium" -> PdfRenderEngine.PDFIUM;
        default -> throw new IllegalArgumentException("Unknown render engine: " + value);
      };
    }
  }
}
