package com.lanvivio.doc.pdf;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import com.lanvivio.util.ShutdownOnFailureScope;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiConsumer;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.rendering.ImageType;
import org.jspecify.annotations.Nullable;

/**
 * Renders PDF page images with a bounded amount of memory, running a provided page operation
 * on each image as it becomes ready. The engine is selected by {@link Config.Builder#setEngine(PdfRenderEngine)}
 * and may be PDFBox (default) or PDFium.
 *
 * <p><b>Output overview:</b>
 * <ul>
 *   <li>Success: {@code PageResult<R>} containing the operation's {@code StatusOr<R>} payload
 *       and per-page timing.</li>
 *   <li>Failure: page-level failures are surfaced as {@code PageResult} values with
 *       {@code StatusOr.ofStatus(...)}; document-level failures return a {@link Status}.</li>
 * </ul>
 *
 * <p><b>Class hierarchy:</b> A {@code PdfPageImagePipeline<R>} is configured with a
 * {@link Config} (render settings); each {@code process} call takes a page-image
 * {@link PageImageOperation} that produces a {@code R} for each {@code PdfPageImage}. Every
 * {@code process} overload returns a {@link Status} and emits {@link PageResult} instances.
 *
 * <p><b>Usage patterns:</b> The number of rendered page images held at once is bounded, and the
 * completion callback receives results in page order.
 * <p>Parallelism is controlled via {@code maxRenderParallelism} (render stage) and
 * {@code maxOperationParallelism} (operation stage), with {@code maxBufferedPages} applied
 * per in-flight pipeline run to bound page images in flight.
 * <p><b>Overview:</b> This class is the rendering pipeline. Callers invoke {@code process(...)}
 * with a {@link PdfSource} (path, bytes, or stream) and a {@link PageImageOperation}.
 * <p><b>Implementation notes:</b> Producer and worker tasks run in {@link ShutdownOnFailureScope}s
 * using the configured thread factory (virtual threads by default).
 * <ul>
 *   <li>Producer tasks acquire a buffered-page permit and a render permit, then render a page.</li>
 *   <li>Rendered pages enter a shared queue; worker threads take them and execute the
 *       operation.</li>
 *   <li>After the operation completes, each worker flushes the rendered image and releases the
 *       buffered-page permit.</li>
 * </ul>
 * Page failures are captured in the {@code PageResult} payload, while setup failures return a
 * {@link Status} immediately. Callback and operation exceptions are isolated per page to avoid
 * halting the entire run unless {@link ShutdownOnFailureScope} fails due to cancellation or
 * interruption.
 */
public final class PdfPageImagePipeline<R> {
  private final Config config;
  private final PdfPageImageEngine engine;
  private final ThreadFactory threadFactory;

  public record Config(
      int dpi,
      int maxRenderParallelism,
      int maxOperationParallelism,
      int maxBufferedPages,
      ImageType imageType,
      boolean renderAnnotations,
      MemoryUsageSetting memoryUsageSetting,
      PdfRenderEngine engine) {

    public Config {
      if (dpi <= 0) {
        throw new IllegalArgumentException("dpi must be positive");
      }
      if (maxRenderParallelism <= 0) {
        throw new IllegalArgumentException("maxRenderParallelism must be positive");
      }
      if (maxOperationParallelism <= 0) {
        throw new IllegalArgumentException("maxOperationParallelism must be positive");
      }
      if (maxBufferedPages <= 0) {
        throw new IllegalArgumentException("maxBufferedPages must be positive");
      }
      Objects.requireNonNull(imageType, "imageType");
      Objects.requireNonNull(memoryUsageSetting, "memoryUsageSetting");
      Objects.requireNonNull(engine, "engine");
      // The PDFium engine only supports one render at a time, so any other value is rejected at
      // construction.
      if (engine == PdfRenderEngine.PDFIUM && maxRenderParallelism != 1) {
        throw new IllegalArgumentException("PDFium render parallelism must be 1");
      }
    }

    public static Config defaultConfig() {
      // availableProcessors is clamped so the default parallelism is never below 1.
      int parallelism = Math.max(1, Runtime.getRuntime().availableProcessors());
      return new Config(
          200,
          parallelism,
          parallelism,
          100,
          ImageType.RGB,
          true,
          MemoryUsageSetting.setupTempFileOnly(),
          PdfRenderEngine.PDFBOX);
    }

    /**
     * The builder starts from defaultConfig. Setters do not validate; invalid values are rejected
     * only when build() runs the record constructor.
     */
    public static Builder newConfig() {
      Config defaults = defaultConfig();
      return new Builder(defaults);
    }

    public static final class Builder {
      private int dpi;
      private int maxRenderParallelism;
      private int maxOperationParallelism;
      private int maxBufferedPages;
      private ImageType imageType;
      private boolean renderAnnotations;
      private MemoryUsageSetting memoryUsageSetting;
      private PdfRenderEngine engine;

      private Builder(Config defaults) {
        this.dpi = defaults.dpi();
        this.maxRenderParallelism = defaults.maxRenderParallelism();
        this.maxOperationParallelism = defaults.maxOperationParallelism();
        this.maxBufferedPages = defaults.maxBufferedPages();
        this.imageType = defaults.imageType();
        this.renderAnnotations = defaults.renderAnnotations();
        this.memoryUsageSetting = defaults.memoryUsageSetting();
        this.engine = defaults.engine();
      }

      public Builder setDpi(int dpi) {
        this.dpi = dpi;
        return this;
      }

      public Builder setMaxRenderParallelism(int maxRenderParallelism) {
        this.maxRenderParallelism = maxRenderParallelism;
        return this;
      }

      public Builder setMaxOperationParallelism(int maxOperationParallelism) {
        this.maxOperationParallelism = maxOperationParallelism;
        return this;
      }

      public Builder setMaxBufferedPages(int maxBufferedPages) {
        this.maxBufferedPages = maxBufferedPages;
        return this;
      }

      public Builder setImageType(ImageType imageType) {
        this.imageType = imageType;
        return this;
      }

      public Builder setRenderAnnotations(boolean renderAnnotations) {
        this.renderAnnotations = renderAnnotations;
        return this;
      }

      public Builder setMemoryUsageSetting(MemoryUsageSetting memoryUsageSetting) {
        this.memoryUsageSetting = memoryUsageSetting;
        return this;
      }

      public Builder setEngine(PdfRenderEngine engine) {
        this.engine = engine;
        return this;
      }

      public Config build() {
        return new Config(
            dpi,
            maxRenderParallelism,
            maxOperationParallelism,
            maxBufferedPages,
            imageType,
            renderAnnotations,
            memoryUsageSetting,
            engine);
      }
    }
  }

  /** Creates a pipeline using the given configuration and virtual threads. */
  public PdfPageImagePipeline(Config config) {
    this(config, Thread.ofVirtual().factory());
  }

  /**
   * Creates a pipeline with an explicit thread factory for render/operation workers.
   */
  public PdfPageImagePipeline(Config config, ThreadFactory threadFactory) {
    this.config = Objects.requireNonNull(config, "config");
    this.threadFactory = Objects.requireNonNull(threadFactory, "threadFactory");
    // The engine is chosen once from config and shared by every process call on this pipeline.
    this.engine = PdfPageImageEngines.fromConfig(config);
  }

  /**
   * Processes all pages with the provided operation and completion callback.
   */
  public Status process(
      PdfSource source,
      PageImageOperation<R> operation,
      BiConsumer<PdfSource, List<PageResult<R>>> onComplete) {
    Objects.requireNonNull(source, "source");
    return processInternal(
        source, operation, (ignored, result) -> {}, onComplete, OptionalInt.empty(), OptionalInt.empty());
  }

  /**
   * Processes a page range [startPage, endPage] with the provided operation and completion callback.
   */
  public Status process(
      PdfSource source,
      int startPage,
      int endPage,
      PageImageOperation<R> operation,
      BiConsumer<PdfSource, List<PageResult<R>>> onComplete) {
    Objects.requireNonNull(source, "source");
    return processInternal(
        source, operation, (ignored, result) -> {}, onComplete, OptionalInt.of(startPage),
        OptionalInt.of(endPage));
  }

  /**
   * Processes all pages and streams each completed result for immediate handling.
   */
  public Status process(
      PdfSource source,
      PageImageOperation<R> operation,
      BiConsumer<PdfSource, PageResult<R>> onPageComplete,
      BiConsumer<PdfSource, List<PageResult<R>>> onComplete) {
    Objects.requireNonNull(source, "source");
    return processInternal(
        source, operation, onPageComplete, onComplete, OptionalInt.empty(), OptionalInt.empty());
  }

  /**
   * Processes a page range [startPage, endPage] and streams each completed result.
   */
  public Status process(
      PdfSource source,
      int startPage,
      int endPage,
      PageImageOperation<R> operation,
      BiConsumer<PdfSource, PageResult<R>> onPageComplete,
      BiConsumer<PdfSource, List<PageResult<R>>> onComplete) {
    Objects.requireNonNull(source, "source");
    return processInternal(
        source, operation, onPageComplete, onComplete, OptionalInt.of(startPage),
        OptionalInt.of(endPage));
  }

  /**
   * Processes a file path with the provided operation and completion callback.
   */
  public Status process(
      Path path,
      PageImageOperation<R> operation,
      BiConsumer<PdfSource, List<PageResult<R>>> onComplete) {
    Objects.requireNonNull(path, "path");
    // The pipeline opens this source and closes it when processInternal returns, after onComplete
    // has run. Callbacks must not keep the source for later use. In the PdfSource overloads, the
    // caller owns closing.
    try (PdfSource source = PdfSource.fromPath(path)) {
      return processInternal(
          source, operation, (ignored, result) -> {}, onComplete, OptionalInt.empty(),
          OptionalInt.empty());
    }
  }

  /**
   * Processes a file path and streams each completed result.
   */
  public Status process(
      Path path,
      PageImageOperation<R> operation,
      BiConsumer<PdfSource, PageResult<R>> onPageComplete,
      BiConsumer<PdfSource, List<PageResult<R>>> onComplete) {
    Objects.requireNonNull(path, "path");
    try (PdfSource source = PdfSource.fromPath(path)) {
      return processInternal(source, operation, onPageComplete, onComplete, OptionalInt.empty(),
          OptionalInt.empty());
    }
  }

  /**
   * Processes in-memory bytes with the provided operation and completion callback.
   */
  public Status process(
      byte[] bytes,
      String label,
      PageImageOperation<R> operation,
      BiConsumer<PdfSource, List<PageResult<R>>> onComplete) {
    Objects.requireNonNull(bytes, "bytes");
    try (PdfSource source = PdfSource.fromBytes(bytes, label)) {
      return processInternal(
          source, operation, (ignored, result) -> {}, onComplete, OptionalInt.empty(),
          OptionalInt.empty());
    }
  }

  /**
   * Processes in-memory bytes and streams each completed result.
   */
  public Status process(
      byte[] bytes,
      String label,
      PageImageOperation<R> operation,
      BiConsumer<PdfSource, PageResult<R>> onPageComplete,
      BiConsumer<PdfSource, List<PageResult<R>>> onComplete) {
    Objects.requireNonNull(bytes, "bytes");
    try (PdfSource source = PdfSource.fromBytes(bytes, label)) {
      return processInternal(source, operation, onPageComplete, onComplete, OptionalInt.empty(),
          OptionalInt.empty());
    }
  }

  /**
   * Processes a streaming PDF input with the provided operation and completion callback.
   */
  public Status process(
      InputStream inputStream,
      String label,
      PageImageOperation<R> operation,
      BiConsumer<PdfSource, List<PageResult<R>>> onComplete) {
    Objects.requireNonNull(inputStream, "inputStream");
    // An IOException from creating or closing the stream source is reported as invalidArgument
    // rather than thrown.
    try (PdfSource source = PdfSource.fromInputStream(inputStream, label)) {
      return processInternal(
          source, operation, (ignored, result) -> {}, onComplete, OptionalInt.empty(),
          OptionalInt.empty());
    } catch (IOException e) {
      return Status.invalidArgument("Failed to read PDF input stream", e);
    }
  }

  /**
   * Processes a streaming PDF input and streams each completed result.
   */
  public Status process(
      InputStream inputStream,
      String label,
      PageImageOperation<R> operation,
      BiConsumer<PdfSource, PageResult<R>> onPageComplete,
      BiConsumer<PdfSource, List<PageResult<R>>> onComplete) {
    Objects.requireNonNull(inputStream, "inputStream");
    try (PdfSource source = PdfSource.fromInputStream(inputStream, label)) {
      return processInternal(source, operation, onPageComplete, onComplete, OptionalInt.empty(),
          OptionalInt.empty());
    } catch (IOException e) {
      return Status.invalidArgument("Failed to read PDF input stream", e);
    }
  }

  private record PageRange(int startIndex, int endIndex, int count) {
    private PageRange {
      if (count < 0) {
        throw new IllegalArgumentException("count must be non-negative");
      }
    }

    private static PageRange of(int startIndex, int endIndex) {
      // Inclusive count. For example, start 5 and end 9 give 5 pages.
      return new PageRange(startIndex, endIndex, endIndex - startIndex + 1);
    }

    private static PageRange empty() {
      // End -1 makes every loop from startIndex to endIndex run zero times.
      return new PageRange(0, -1, 0);
    }
  }

  private StatusOr<PageRange> resolvePageRange(
      int pageCount, OptionalInt startPage, OptionalInt endPage, PdfSource source) {
    // With zero pages, the result is empty even when an explicit start or end was given; those
    // values are not checked.
    if (pageCount == 0) {
      return StatusOr.ofValue(PageRange.empty());
    }
    // Page indices are zero-based, and both ends are inclusive. A missing end defaults to the last
    // page, for example 9 for a 10-page document.
    int resolvedStart = startPage.orElse(0);
    int resolvedEnd = endPage.orElse(pageCount - 1);
    if (resolvedStart < 0) {
      return StatusOr.ofStatus(
          Status.invalidArgument("startPage must be non-negative for " + source.label()));
    }
    if (resolvedEnd < 0) {
      return StatusOr.ofStatus(
          Status.invalidArgument("endPage must be non-negative for " + source.label()));
    }
    if (resolvedStart > resolvedEnd) {
      return StatusOr.ofStatus(
          Status.invalidArgument("endPage must be >= startPage for " + source.label()));
    }
    // An index equal to pageCount is out of range, since endPage is inclusive.
    if (resolvedStart >= pageCount || resolvedEnd >= pageCount) {
      return StatusOr.ofStatus(
          Status.invalidArgument(
              "Page range is outside document bounds for " + source.label()));
    }
    return StatusOr.ofValue(PageRange.of(resolvedStart, resolvedEnd));
  }

  /**
   * Internal execution that renders pages, runs operations, and keeps results ordered.
   */
  private Status processInternal(
      PdfSource source,
      PageImageOperation<R> operation,
      BiConsumer<PdfSource, PageResult<R>> onPageComplete,
      BiConsumer<PdfSource, List<PageResult<R>>> onComplete,
      OptionalInt startPage,
      OptionalInt endPage) {
    Objects.requireNonNull(operation, "operation");
    Objects.requireNonNull(onPageComplete, "onPageComplete");
    Objects.requireNonNull(onComplete, "onComplete");

    int pageCount;
    try {
      // Load failures return before any callback runs. An engine exception keeps its own status,
      // an IOException becomes invalidArgument, and other runtime exceptions become internal.
      pageCount = engine.pageCount(source);
    } catch (PdfPageImageEngineException e) {
      return e.status();
    } catch (IOException e) {
      return Status.invalidArgument(
          "Failed to load PDF with " + engine.name() + ": " + source.label(), e);
    } catch (RuntimeException e) {
      return Status.internal("Failed to load PDF with " + engine.name() + ": " + source.label(), e);
    }

    StatusOr<PageRange> rangeOr = resolvePageRange(pageCount, startPage, endPage, source);
    if (rangeOr.isNotOk()) {
      return rangeOr.getStatus();
    }
    final PageRange range = rangeOr.getValue();
    // An empty document or range still calls onComplete, once, with an empty list.
    if (range.count() == 0) {
      onComplete.accept(source, List.of());
      return Status.ok();
    }

    final int rangeCount = range.count();
    // No more workers than pages. For example, 3 pages with maxOperationParallelism 8 start 3
    // workers, and 3 pills are queued later.
    final int operationWorkers = Math.min(config.maxOperationParallelism(), rangeCount);
    final Semaphore renderPermits = new Semaphore(config.maxRenderParallelism());
    final Semaphore bufferPermits = new Semaphore(config.maxBufferedPages());
    final BlockingQueue<OperationItem> operationQueue = new LinkedBlockingQueue<>();
    // One slot per page in the range, written from worker and render threads and read on the
    // calling thread after both scopes join.
    final AtomicReferenceArray<PageResult<R>> results = new AtomicReferenceArray<>(rangeCount);

    // Workers are forked before any render task so pages are consumed while rendering runs. If
    // they started after the render scope joined, render tasks past maxBufferedPages would block
    // forever on bufferPermits, because only a worker releases a permit for an enqueued page.
    try (ShutdownOnFailureScope workerScope =
        new ShutdownOnFailureScope("pdf-page-operation", threadFactory)) {
      for (int i = 0; i < operationWorkers; i++) {
        // Scope lifetime ensures workers complete (or are cancelled) before returning results.
        workerScope.fork(
            () -> {
              runOperationWorker(
                  source,
                  operation,
                  operationQueue,
                  bufferPermits,
                  results,
                  range.startIndex(),
                  onPageComplete);
              return null;
            });
      }

      // Fork one render task per page in the requested range.
      try (ShutdownOnFailureScope renderScope =
          new ShutdownOnFailureScope("pdf-page-render", threadFactory)) {
        for (int pageIndex = range.startIndex(); pageIndex <= range.endIndex(); pageIndex++) {
          final int index = pageIndex;
          renderScope.fork(
              () -> {
                renderAndEnqueue(
                    source,
                    index,
                    pageCount,
                    operationQueue,
                    renderPermits,
                    bufferPermits,
                    results,
                    range.startIndex(),
                    onPageComplete);
                return null;
              });
        }

        // Propagate render task failures to fail the entire run.
        renderScope.join();
        // Render tasks turn interruption, engine, IO and runtime failures into page results. A
        // failure here therefore comes from an Error or a cancelled scope, and it fails the whole
        // run.
        renderScope.throwIfFailed();
      }

      // Release worker loops once all page tasks are queued.
      for (int i = 0; i < operationWorkers; i++) {
        // Pills are added only after every render task has finished, so on this FIFO queue they
        // sit behind all page items. Each worker returns on the first pill it takes, so one pill
        // per worker stops them all.
        operationQueue.add(OperationItem.poisonPill());
      }

      workerScope.join();
      workerScope.throwIfFailed();
    } catch (ExecutionException e) {
      // The task's own exception is reported when present, rather than the ExecutionException
      // wrapper.
      Throwable cause = e.getCause() != null ? e.getCause() : e;
      return Status.internal("Task failed while processing PDF: " + source.label(), cause);
    } catch (InterruptedException e) {
      // The interrupt flag is restored so callers further up still see the interruption.
      Thread.currentThread().interrupt();
      return Status.internal("Interrupted while processing PDF: " + source.label(), e);
    }

    List<PageResult<R>> orderedResults = new ArrayList<>(rangeCount);
    for (int pageIndex = range.startIndex(); pageIndex <= range.endIndex(); pageIndex++) {
      PageResult<R> result = results.get(pageIndex - range.startIndex());
      // A page with no recorded result still gets an internal-error entry with zero timings. The
      // list passed to onComplete always has exactly rangeCount entries, in page order.
      if (result == null) {
        result = new PageResult<>(
            pageIndex,
            StatusOr.ofStatus(
                Status.internal(
                    "Missing page result for "
                        + source.label()
                        + " page "
                        + pageIndex)),
            0L,
            0L,
            0L);
      }
      orderedResults.add(result);
    }
    // onComplete runs on the calling thread, only after every render and worker task has finished.
    // It is not called when the run returns an error status.
    onComplete.accept(source, orderedResults);
    return Status.ok();
  }

  /**
   * Renders a page and enqueues it for operation execution, enforcing buffered limits.
   */
  private void renderAndEnqueue(
      PdfSource source,
      int pageIndex,
      int pageCount,
      BlockingQueue<OperationItem> operationQueue,
      Semaphore renderPermits,
      Semaphore bufferPermits,
      AtomicReferenceArray<PageResult<R>> results,
      int rangeStartIndex,
      BiConsumer<PdfSource, PageResult<R>> onPageComplete) {
    long startNanos = System.nanoTime();
    long acquiredNanos = startNanos;
    boolean bufferAcquired = false;
    boolean renderAcquired = false;
    boolean enqueued = false;
    try {
      // Reserve a buffered-page slot before rendering to bound images in flight.
      bufferPermits.acquire();
      bufferAcquired = true;
      // The buffer permit is taken before the render permit. A task holding a render permit
      // therefore never waits for a buffered slot, and render permits stay free for pages that can
      // proceed.
      renderPermits.acquire();
      renderAcquired = true;
      acquiredNanos = System.nanoTime();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      PageResult<R> result =
          new PageResult<>(
              pageIndex,
              StatusOr.ofStatus(
                  Status.internal(
                      "Interrupted while waiting to render page "
                          + pageIndex
                          + " for "
                          + source.label(),
                      e)),
              elapsedNanos(startNanos),
              0L,
              0L);
      recordResult(source, results, rangeStartIndex, result, onPageComplete);
      // Release buffer slot on interruption so other renderers can proceed.
      if (bufferAcquired) {
        bufferPermits.release();
      }
      return;
    }

    // This is time spent blocked on the buffer and render permits before rendering, not time spent
    // in operationQueue.
    long queueWaitNanos = durationBetween(startNanos, acquiredNanos);
    long renderStartNanos = System.nanoTime();
    long renderNanos = 0L;
    BufferedImage image = null;
    try {
      image = engine.renderPage(source, pageIndex, pageCount);
      renderNanos = elapsedNanos(renderStartNanos);
      PdfPageImage pageImage = new PdfPageImage(source, pageIndex, pageCount, config.dpi(), image);
      try {
        // Hand off to operation workers; buffer permit is released after the operation completes.
        operationQueue.add(new OperationItem(pageImage, queueWaitNanos, renderNanos));
        // Once the item is queued, the worker owns the image and the buffer permit. This flag
        // tells the finally block to leave both alone.
        enqueued = true;
      } catch (RuntimeException e) {
        PageResult<R> result =
            new PageResult<>(
                pageIndex,
                StatusOr.ofStatus(Status.internal(
                    "Failed to enqueue page " + pageIndex + " for " + source.label(), e)),
                queueWaitNanos,
                renderNanos,
                0L);
        recordResult(source, results, rangeStartIndex, result, onPageComplete);
      }
    } catch (PdfPageImageEngineException e) {
      renderNanos = elapsedNanos(renderStartNanos);
      PageResult<R> result =
          new PageResult<>(pageIndex, StatusOr.ofStatus(e.status()), queueWaitNanos, renderNanos, 0L);
      recordResult(source, results, rangeStartIndex, result, onPageComplete);
    } catch (IOException e) {
      renderNanos = elapsedNanos(renderStartNanos);
      PageResult<R> result =
          new PageResult<>(
              pageIndex,
              StatusOr.ofStatus(Status.internal(
                  "Failed to render page " + pageIndex + " for " + source.label() + " using "
                      + engine.name(), e)),
              queueWaitNanos,
              renderNanos,
              0L);
      recordResult(source, results, rangeStartIndex, result, onPageComplete);
    } catch (RuntimeException e) {
      renderNanos = elapsedNanos(renderStartNanos);
      PageResult<R> result =
          new PageResult<>(
              pageIndex,
              StatusOr.ofStatus(Status.internal(
                  "Failed to render page " + pageIndex + " for " + source.label() + " using "
                      + engine.name(), e)),
              queueWaitNanos,
              renderNanos,
              0L);
      recordResult(source, results, rangeStartIndex, result, onPageComplete);
    } finally {
      // An image that was never handed off is flushed here. An enqueued image is flushed by the
      // worker.
      if (image != null && !enqueued) {
        image.flush();
      }
      if (renderAcquired) {
        // The render permit covers only the render call, and it is returned whether or not the
        // page was enqueued.
        renderPermits.release();
      }
      // Only release buffer permits on failure; success path keeps permit until op completes.
      if (bufferAcquired && !enqueued) {
        bufferPermits.release();
      }
    }
  }

  /**
   * Runs operations until a poison pill is received, releasing buffer permits per page.
   */
  private void runOperationWorker(
      PdfSource source,
      PageImageOperation<R> operation,
      BlockingQueue<OperationItem> operationQueue,
      Semaphore bufferPermits,
      AtomicReferenceArray<PageResult<R>> results,
      int rangeStartIndex,
      BiConsumer<PdfSource, PageResult<R>> onPageComplete) {
    while (true) {
      OperationItem item;
      try {
        item = operationQueue.take();
      } catch (InterruptedException e) {
        // On interrupt this worker exits without waiting for a pill, and the interrupt flag is
        // kept.
        Thread.currentThread().interrupt();
        return;
      }
      if (item.isPoisonPill()) {
        return;
      }
      PdfPageImage pageImage = item.pageImage();

      long operationStartNanos = System.nanoTime();
      long operationNanos = 0L;
      StatusOr<R> operationResult;
      try {
        operationResult = operation.apply(pageImage);
        // A null from the operation becomes an internal-error page result, so callers never see a
        // null payload.
        if (operationResult == null) {
          operationResult =
              StatusOr.ofStatus(
                  Status.internal(
                      "Page operation returned null for "
                          + source.label()
                          + " page "
                          + pageImage.pageIndex()));
        }
      } catch (Exception e) {
        operationResult =
            StatusOr.ofStatus(
                Status.internal(
                    "Page operation failed for "
                        + source.label()
                        + " page "
                        + pageImage.pageIndex(),
                    e));
      } finally {
        operationNanos = elapsedNanos(operationStartNanos);
      }

      PageResult<R> result =
          new PageResult<>(
              pageImage.pageIndex(),
              operationResult,
              item.queueWaitNanos(),
              item.renderNanos(),
              operationNanos);
      // Flush the image so its resources can be reclaimed.
      pageImage.image().flush();
      // Release buffer permit because the operation has completed and the image is flushed.
      bufferPermits.release();
      recordResult(source, results, rangeStartIndex, result, onPageComplete);
    }
  }

  private void recordResult(
      PdfSource source,
      AtomicReferenceArray<PageResult<R>> results,
      int rangeStartIndex,
      PageResult<R> result,
      BiConsumer<PdfSource, PageResult<R>> onPageComplete) {
    // Slot index is relative to the range. For a range of pages 5..9, page 7 goes to slot 2. Each
    // page's slot is written by whichever single task finishes that page.
    results.set(result.pageIndex() - rangeStartIndex, result);
    try {
      // This runs on render and worker threads, possibly several at once and not in page order.
      // Exceptions from the callback are swallowed, but the slot is already filled.
      onPageComplete.accept(source, result);
    } catch (Exception ignored) {
      // Callback errors should not fail the entire document operation.
    }
  }
  /**
   * An item is either a rendered page with its timings or a poison pill with no image. pageImage()
   * throws on a pill, so check isPoisonPill first.
   */
  private static final class OperationItem {
    private final @Nullable PdfPageImage pageImage;
    private final long queueWaitNanos;
    private final long renderNanos;
    private final boolean poison;

    private OperationItem(PdfPageImage pageImage, long queueWaitNanos, long renderNanos) {
      this.pageImage = Objects.requireNonNull(pageImage, "pageImage");
      this.queueWaitNanos = queueWaitNanos;
      this.renderNanos = renderNanos;
      this.poison = false;
    }

    private OperationItem(boolean poison) {
      this.pageImage = null;
      this.queueWaitNanos = 0L;
      this.renderNanos = 0L;
      this.poison = poison;
    }

    private static OperationItem poisonPill() {
      return new OperationItem(true);
    }

    private boolean isPoisonPill() {
      return poison;
    }

    private PdfPageImage pageImage() {
      return Objects.requireNonNull(pageImage, "pageImage");
    }

    private long queueWaitNanos() {
      return queueWaitNanos;
    }

    private long renderNanos() {
      return renderNanos;
    }
  }

  private static long elapsedNanos(long startNanos) {
    // The elapsed time is clamped to 0 so recorded durations are never negative.
    return Math.max(0L, System.nanoTime() - startNanos);
  }

  private static long durationBetween(long startNanos, long endNanos) {
    return Math.max(0L, endNanos - startNanos);
  }
}
