package com.lanvivio.retrieval.postprocess;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.security.SecureClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

/**
 * Delegation-first class loader that:
 * - Tries a list of user-supplied delegates first (in order).
 * - Falls back to the provided parent.
 *
 * Notes:
 * - This is not a fully isolated loader. Classes defined by delegates that reference classes
 *   resolvable only via the parent may still fail to load, because this loader does not create
 *   a symmetric "child-first" isolation boundary.
 * - The constructor takes a non-null parent so that this loader can fall back to a valid loader.
 *   If you want to pass a platform loader, do so explicitly at the call site.
 */
public final class DelegatingClassLoader extends SecureClassLoader implements Closeable {

  /*
   * Immutable snapshot of the delegates; set to null once the loader is closed.
   */
  private List<? extends ClassLoader> delegates;

  /**
   * Creates a new delegation-first loader.
   * Child-first resolution is performed over {@code delegates}; fallback to the provided
   * {@code parent} if not found. The delegate list is defensively copied and validated for nulls.
   *
   * @param delegates class loaders to try first; must not contain {@code null}
   * @param parent the fallback parent; must not be {@code null}
   * @throws NullPointerException if {@code delegates} or {@code parent} is null
   * @throws IllegalArgumentException if {@code delegates} contains any {@code null} element
   */
  public DelegatingClassLoader(List<? extends ClassLoader> delegates, ClassLoader parent) {
    // The parent is checked inside the super call because nothing may run before super(), and it
    // is checked before the delegates.
    super(Objects.requireNonNull(parent, "parent"));
    Objects.requireNonNull(delegates, "delegates");
    // List.copyOf would throw NullPointerException on a null element, so this check raises the
    // documented IllegalArgumentException instead.
    if (delegates.stream().anyMatch(Objects::isNull)) {
      throw new IllegalArgumentException("Delegates must not contain null elements");
    }
    // The copy fixes the lookup order, so later changes to the caller's list have no effect.
    this.delegates = List.copyOf(delegates);
  }

  /**
   * Loads the class specified by {@code name} using child-first delegation,
   * unless it has already been loaded by this loader.
   * <p>
   * Algorithm:
   * <ol>
   *   <li>If this loader has already loaded the class, return it.</li>
   *   <li>Attempt to load the class using each delegate, in order.</li>
   *   <li>If no delegate can find the class, delegate to the parent.</li>
   *   <li>If the class is still unresolved, rethrow the last delegate failure,
   *       or the parent's failure if there was none.</li>
   * </ol>
   *
   * @param name fully-qualified class name
   * @param resolve whether to link the resulting class
   * @return the resulting {@link Class}
   * @throws ClassNotFoundException if the class cannot be located in delegates or parent
   */
  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    /* 1) If already loaded by this loader, reuse it. */
    Class<?> c = findLoadedClass(name);
    // On a hit, the delegates are skipped and the class keeps whatever source first supplied it.
    if (c == null) {
      ClassNotFoundException last = null;

      /* 2) Child-first: try each delegate in order. */
      for (ClassLoader delegate : delegates) {
        try {
          // A delegate may answer from its own parent chain. The first delegate that succeeds
          // wins, and later delegates are never asked.
          c = delegate.loadClass(name);
          break;
        } catch (ClassNotFoundException e) {
          // Only ClassNotFoundException moves on to the next delegate. Linkage errors propagate
          // and end the search.
          last = e;
          /* Continue trying other delegates. */
        }
      }

      /* 3) If none found, fall back to parent. */
      if (c == null) {
        // If the parent also fails, the last delegate's exception is thrown in preference to the
        // parent's.
        try {
          // The constructor requires a parent, so this is never null.
          c = getParent().loadClass(name);
        } catch (ClassNotFoundException e) {
          /* 4) Prefer the most recent delegate failure, if present. */
          throw last != null ? last : e;
        }
      }
    }

    // Resolution runs even when another loader defined the class.
    if (resolve) {
      resolveClass(c);
    }

    return c;
  }

  /**
   * Finds a resource with the given name using child-first delegation.
   * The lookup order is: each delegate in order, then the parent loader.
   * Returns the first URL found, or {@code null} if not found.
   *
   * @param name resource name to locate
   * @return a URL to the resource, or {@code null} if not found
   */
  @Override
  public URL getResource(String name) {
    // The first non-null URL wins, so a delegate shadows the same resource in the parent.
    for (ClassLoader delegate : delegates) {
      URL url = delegate.getResource(name);
      if (url != null) {
        return url;
      }
    }
    return getParent().getResource(name);
  }

  /**
   * Returns an Enumeration of URLs for a resource using child-first delegation.
   * Aggregates results from delegates (in order) and then from the parent.
   * Duplicate URLs may appear if multiple loaders return the same location.
   *
   * @param name resource name to locate
   * @return a (possibly empty) Enumeration of resource URLs
   * @throws IOException if an I/O error occurs while querying resources
   */
  @Override
  public Enumeration<URL> getResources(String name) throws IOException {
    // Delegate URLs come first, in delegate order, then the parent's. Duplicates are kept.
    List<URL> all = new ArrayList<>();

    /* Collect from delegates first (in order). */
    for (ClassLoader delegate : delegates) {
      // An IOException from any delegate aborts the call, and URLs already collected are
      // discarded.
      Enumeration<URL> en = delegate.getResources(name);
      while (en.hasMoreElements()) {
        all.add(en.nextElement());
      }
    }

    /* Then collect from the parent. */
    Enumeration<URL> parent = getParent().getResources(name);
    while (parent.hasMoreElements()) {
      all.add(parent.nextElement());
    }

    /* Return an Enumeration view over the aggregated list. */
    return Collections.enumeration(all);
  }

  /**
   * Closes resources owned by this loader, specifically any delegates that
   * are themselves {@link Closeable} (for example, URLClassLoader or custom plugin loaders).
   * The parent loader is not closed. This method is idempotent; subsequent calls are no-ops.
   */
  @Override
  public void close() {
    // A second call finds delegates already null and returns, which makes close idempotent.
    if (delegates == null) {
      return;
    }
    for (ClassLoader cl : delegates) {
      // Delegates that are not Closeable are only dropped, not closed.
      if (cl instanceof Closeable c) {
        try {
          c.close();
        } catch (IOException | RuntimeException ignored) {
          /* Best effort; close as many delegates as possible. */
        }
      }
    }
    // Set even when some closes failed, because ensureOpen treats null as closed.
    delegates = null;
  }

  /**
   * Ensures this loader has not been closed.
   *
   * @throws IllegalStateException if the loader is already closed
   */
  private void ensureOpen() {
    if (delegates == null) {
      throw new IllegalStateException("DelegatingClassLoader is closed");
    }
  }

  /**
   * Convenience guard: forwards to the child-first algorithm implemented in
   * {@link #loadClass(String, boolean)} with {@code resolve=false}.
   *
   * @param name fully-qualified class name
   * @return the resulting {@link Class}
   * @throws ClassNotFoundException if the class cannot be found
   * @throws IllegalStateException if the loader has been closed
   */
  @Override
  public Class<?> loadClass(String name) throws ClassNotFoundException {
    // Only this entry point checks for a closed loader.
    ensureOpen();
    // ClassLoader.loadClass(String) forwards to loadClass(name, false), which is the override
    // above.
    return super.loadClass(name);
  }
}
