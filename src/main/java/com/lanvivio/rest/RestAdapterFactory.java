/*
 * Builds one REST adapter for each gRPC blocking stub it is given and later installs all their
 * routes in a single router block. The constructor fills the adapter list in a fixed order and
 * skips null stubs. configureRoutes must be called after construction; it runs every adapter's
 * registerRoutes inside the apiBuilder lambda, because the static ApiBuilder methods those
 * adapters call need that active scope. The list is filled once in the constructor and only read
 * afterwards.
 */
package com.lanvivio.rest;

import com.lanvivio.lifecycle.ServerLifecycle;

import lanvivio.v1.AdminServiceGrpc;
import lanvivio.v1.ApiKeyServiceGrpc;
import lanvivio.v1.EmbedderServiceGrpc;
import lanvivio.v1.LLMServiceGrpc;
import lanvivio.v1.MemoryServiceGrpc;
import lanvivio.v1.OcrServiceGrpc;
import lanvivio.v1.PingServiceGrpc;
import lanvivio.v1.RerankerServiceGrpc;
import lanvivio.v1.SpaceServiceGrpc;
import lanvivio.v1.SystemServiceGrpc;
import lanvivio.v1.UserServiceGrpc;

import io.javalin.config.RouterConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Creates one REST adapter per gRPC service stub and registers their routes on the Javalin router.
 * A null stub leaves that service's routes out.
 *
 * <p>The lifecycle gate and authentication are not repeated here: every REST handler calls the
 * in-process gRPC server, whose interceptors apply them. The lifecycle and executor are accepted
 * from LanvivioJavalinServer but not needed for registration.
 */
public final class RestAdapterFactory {

  /**
   * The order of entries is the order in which route registration runs.
   */
  private final List<RestAdapter> adapters = new ArrayList<>();

  public RestAdapterFactory(
      UserServiceGrpc.@Nullable UserServiceBlockingStub userService,
      SpaceServiceGrpc.@Nullable SpaceServiceBlockingStub spaceService,
      MemoryServiceGrpc.@Nullable MemoryServiceBlockingStub memoryService,
      PingServiceGrpc.@Nullable PingServiceBlockingStub pingService,
      ApiKeyServiceGrpc.@Nullable ApiKeyServiceBlockingStub apiKeyService,
      EmbedderServiceGrpc.@Nullable EmbedderServiceBlockingStub embedderService,
      RerankerServiceGrpc.@Nullable RerankerServiceBlockingStub rerankerService,
      LLMServiceGrpc.@Nullable LLMServiceBlockingStub llmService,
      OcrServiceGrpc.@Nullable OcrServiceBlockingStub ocrService,
      AdminServiceGrpc.@Nullable AdminServiceBlockingStub adminService,
      SystemServiceGrpc.@Nullable SystemServiceBlockingStub systemService,
      ServerLifecycle serverLifecycle,
      @Nullable ExecutorService asyncExecutor) {
    // An adapter is added only for a non-null stub. For example, passing null for ocrService and
    // nothing else registers ten adapters, and no OCR routes exist. serverLifecycle and
    // asyncExecutor are not read anywhere in this constructor.
    if (userService != null) adapters.add(new UserServiceRestAdapter(userService));
    if (spaceService != null) adapters.add(new SpaceServiceRestAdapter(spaceService));
    if (memoryService != null) adapters.add(new MemoryServiceRestAdapter(memoryService));
    if (pingService != null) adapters.add(new PingServiceRestAdapter(pingService));
    if (apiKeyService != null) adapters.add(new ApiKeyServiceRestAdapter(apiKeyService));
    if (embedderService != null) adapters.add(new EmbedderServiceRestAdapter(embedderService));
    if (rerankerService != null) adapters.add(new RerankerServiceRestAdapter(rerankerService));
    if (llmService != null) adapters.add(new LLMServiceRestAdapter(llmService));
    if (ocrService != null) adapters.add(new OcrServiceRestAdapter(ocrService));
    if (adminService != null) adapters.add(new AdminServiceRestAdapter(adminService));
    if (systemService != null) adapters.add(new SystemServiceRestAdapter(systemService));
  }

  /** Registers the routes of every adapter; called from the Javalin configuration block. */
  public void configureRoutes(RouterConfig router) {
    // The lambda runs while Javalin builds the router, so the static ApiBuilder calls inside each
    // registerRoutes attach to this router. Calling registerRoutes outside this block would have
    // no builder to attach to.
    router.apiBuilder(() -> adapters.forEach(RestAdapter::registerRoutes));
    // The count equals the number of non-null stubs, at most eleven.
    Logger.info("Registered REST routes of {} service adapters", adapters.size());
  }
}
