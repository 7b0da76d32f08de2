/*
 * Creates the registries once and closes them at shutdown: create() builds a composite holding a
 * Prometheus registry and binds standard JVM and system meters, and shutdown() closes whatever
 * registry it is given.
 */
package com.lanvivio.monitoring;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.binder.system.UptimeMetrics;
import io.micrometer.core.instrument.composite.CompositeMeterRegistry;
import io.micrometer.prometheusmetrics.PrometheusConfig;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Builds the server's meter registries: a composite registry that the application records into,
 * holding the Prometheus registry that the /metrics route scrapes.
 */
public final class MeterRegistryFactory {

  /**
   * The composite registry and the Prometheus registry inside it. A null Prometheus registry
   * disables /metrics.
   */
  public record RegistryBundle(
      MeterRegistry compositeRegistry, @Nullable PrometheusMeterRegistry prometheusRegistry) {}

  /**
   * Creates the composite registry with a Prometheus registry and binds the JVM and system
   * metrics to it.
   */
  public static RegistryBundle create() {
    PrometheusMeterRegistry prometheusRegistry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
    CompositeMeterRegistry compositeRegistry = new CompositeMeterRegistry();
    // Meters registered on the composite are forwarded to each registry it holds, which is how
    // application and JVM meters reach the Prometheus registry.
    compositeRegistry.add(prometheusRegistry);

    new ClassLoaderMetrics().bindTo(compositeRegistry);
    new JvmMemoryMetrics().bindTo(compositeRegistry);
    new JvmThreadMetrics().bindTo(compositeRegistry);
    new ProcessorMetrics().bindTo(compositeRegistry);
    new UptimeMetrics().bindTo(compositeRegistry);
    // Both references point at the same Prometheus registry; callers record into the composite and
    // scrape the Prometheus one.
    return new RegistryBundle(compositeRegistry, prometheusRegistry);
  }

  /**
   * Closes the registry, and with a composite registry every registry inside it. Closing twice
   * does nothing.
   */
  public static void shutdown(@Nullable MeterRegistry registry) {
    // A null registry or one already closed returns at once, so a repeated call neither logs nor
    // closes again.
    if (registry == null || registry.isClosed()) {
      return;
    }
    Logger.info("Closing meter registries");
    registry.close();
  }

  private MeterRegistryFactory() {}
}
