package com.lanvivio.retrieval.postprocess;

import com.lanvivio.common.status.Status;
import com.lanvivio.common.status.StatusOr;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.tinylog.Logger;

/**
 * Registry for post-processor factories using Java's ServiceLoader mechanism.
 * Discovers and loads all {@link PostProcessorFactory} implementations
 * from the classpath, providing lookup and creation services.
 */
public class PostProcessorRegistry {

  /** Map from fully-qualified factory class name to factory instance. */
  private final Map<String, PostProcessorFactory> factoryMap;

  /** ServiceLoader instance for discovering factories. */
  private final ServiceLoader<PostProcessorFactory> serviceLoader;

  /**
   * Creates a new post-processor registry and loads all available factories via ServiceLoader.
   */
  public PostProcessorRegistry() {
    // A concurrent map lets lookups run during reload without throwing, though they may miss
    // factories.
    this.factoryMap = new ConcurrentHashMap<>();
    // This overload uses the thread context class loader of the calling thread.
    this.serviceLoader = ServiceLoader.load(PostProcessorFactory.class);
    loadFactories();
  }

  /**
   * Creates a new post-processor registry and loads factories using a specific class loader.
   *
   * @param classLoader the class loader to use for loading factories
   */
  public PostProcessorRegistry(ClassLoader classLoader) {
    this.factoryMap = new ConcurrentHashMap<>();
    this.serviceLoader = ServiceLoader.load(PostProcessorFactory.class, classLoader);
    loadFactories();
  }

  /**
   * Retrieves a post-processor factory by its fully-qualified name.
   *
   * @param fqn the fully-qualified name of the factory (e.g., "com.example.MyFactory")
   * @return a StatusOr containing the factory, or an error status if not found
   */
  public StatusOr<PostProcessorFactory> getFactory(String fqn) {
    // Blank names are rejected here. Lookup trims, so " com.x.F " matches "com.x.F", but error
    // messages show the untrimmed name.
    if (fqn == null || fqn.trim().isEmpty()) {
      return StatusOr.ofStatus(
          Status.invalidArgument("Post-processor FQN cannot be null or empty")
      );
    }

    PostProcessorFactory factory = factoryMap.get(fqn.trim());
    if (factory == null) {
      return StatusOr.ofStatus(
          Status.notFound("Post-processor factory not found: " + fqn)
      );
    }

    return StatusOr.ofValue(factory);
  }

  /**
   * Creates a post-processor instance by looking up the factory and invoking it.
   *
   * @param fqn the fully-qualified name of the factory
   * @return a StatusOr containing the post-processor instance, or an error status
   */
  public StatusOr<PostProcessor> createProcessor(String fqn) {
    StatusOr<PostProcessorFactory> factoryOr = getFactory(fqn);

    if (factoryOr.isNotOk()) {
      return StatusOr.ofStatus(factoryOr.getStatus());
    }

    try {
      // Exceptions and a null return from create both become internal errors. Errors are not
      // caught.
      PostProcessor processor = factoryOr.getValue().create();
      if (processor == null) {
        return StatusOr.ofStatus(
            Status.internal("Factory returned null processor: " + fqn)
        );
      }
      return StatusOr.ofValue(processor);

    } catch (Exception e) {
      Logger.error(e, "Failed to create post-processor: {}", fqn);
      return StatusOr.ofStatus(
          Status.internal("Failed to create post-processor: " + e.getMessage())
      );
    }
  }

  /**
   * Gets a read-only view of all available factory names.
   *
   * @return unmodifiable set of fully-qualified factory names
   */
  public Set<String> getAvailableFactoryNames() {
    // A live view: it reflects later reloads and cannot be used to modify the map.
    return Collections.unmodifiableSet(factoryMap.keySet());
  }

  /**
   * Checks if a post-processor factory is registered.
   *
   * @param fqn the fully-qualified name to check
   * @return true if the factory exists
   */
  public boolean hasFactory(String fqn) {
    // Null-safe, and unlike getFactory, a blank name simply returns false.
    return fqn != null && factoryMap.containsKey(fqn.trim());
  }

  /**
   * Reloads all factories from the ServiceLoader.
   */
  public void reload() {
    // Between this clear and the end of loadFactories, lookups report factories as not found.
    factoryMap.clear();
    // Clears the ServiceLoader's provider cache, so providers are instantiated again.
    serviceLoader.reload();
    loadFactories();
  }

  /**
   * Gets the total number of registered factories.
   *
   * @return the number of factories in the registry
   */
  public int size() {
    return factoryMap.size();
  }

  /**
   * Loads all factories from the ServiceLoader into the map.
   */
  private void loadFactories() {
    int loadedCount = 0;

    // Providers are instantiated lazily during iteration. ServiceConfigurationError from the
    // iterator is logged and loading continues with the next provider.
    Iterator<PostProcessorFactory> iterator = serviceLoader.iterator();
    while (true) {
      PostProcessorFactory factory;
      try {
        if (!iterator.hasNext()) {
          break;
        }
        factory = iterator.next();
      } catch (ServiceConfigurationError e) {
        Logger.error(e, "Failed to load post-processor factory");
        continue;
      }
      try {
        // The key is the factory's runtime class name, not a name the factory reports.
        String fqn = factory.getClass().getName();

        // The same class name offered twice, for example from two jars, keeps the first in
        // ServiceLoader order. Only new entries are counted.
        if (factoryMap.containsKey(fqn)) {
          Logger.warn(
              "Duplicate post-processor factory FQN '{}', keeping first registration",
              fqn
          );
          continue;
        }

        factoryMap.put(fqn, factory);
        loadedCount++;

        Logger.debug("Registered post-processor factory: {}", fqn);

      } catch (Exception e) {
        Logger.error(e, "Failed to register post-processor factory: {}",
            factory.getClass().getName());
      }
    }

    Logger.info("Loaded {} post-processor factories", loadedCount);
  }
}
