/*
 * Reads the jar's bytes into an entry map once, in the constructor, then answers class and
 * resource lookups from that map after the parent has missed. findClass defines bytecode straight
 * from the map, findResource builds a URL bound to the inner handler, and the handler reads the
 * same map again when the URL is opened. After construction the map is only touched under its own
 * lock, so close can empty it while other threads are looking up entries.
 */
package com.lanvivio.retrieval.postprocess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.CodeSource;
import java.security.SecureClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.jspecify.annotations.Nullable;

/**
 * Serves the classes and resources of a jar held in memory, such as an extension jar loaded from
 * the database. Resources are served as "memjar:" URLs, so ServiceLoader finds the jar's
 * META-INF/services entries. The parent is asked first, as usual.
 */
public final class InMemoryJarClassLoader extends SecureClassLoader implements Closeable {

  static {
    // Lets the JDK lock per class name in loadClass instead of on the whole loader; the
    // registration has to run in this subclass's own static initializer.
    ClassLoader.registerAsParallelCapable();
  }

  private static final String PROTOCOL = "memjar";

  /** Entry name to content; emptied on close. */
  private final Map<String, byte[]> entries = new HashMap<>();
  private final URLStreamHandler handler = new EntryHandler();

  /**
   * Reads every entry of the jar into memory.
   *
   * @param jarBytes the jar file's bytes
   * @param parent the loader asked first
   * @throws IOException if the bytes are not a readable jar
   */
  public InMemoryJarClassLoader(byte[] jarBytes, ClassLoader parent) throws IOException {
    super(parent);
    // Non-directory entries are stored under their jar path, e.g. com/x/Y.class, which is exactly
    // the key findClass and findResource look up later.
    try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jarBytes))) {
      // JarInputStream consumes the manifest itself, so it is put back as a resource here.
      if (in.getManifest() != null) {
        ByteArrayOutputStream manifest = new ByteArrayOutputStream();
        in.getManifest().write(manifest);
        entries.put("META-INF/MANIFEST.MF", manifest.toByteArray());
      }
      JarEntry entry;
      while ((entry = in.getNextJarEntry()) != null) {
        if (!entry.isDirectory()) {
          // readAllBytes stops at the end of the current entry; if the jar holds the same name
          // twice, the later entry replaces the earlier one.
          entries.put(entry.getName(), in.readAllBytes());
        }
      }
    }
  }

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    byte[] bytes = entry(name.replace('.', '/') + ".class");
    if (bytes == null) {
      throw new ClassNotFoundException(name);
    }
    // The class name is turned into its entry path first, e.g. a.b.C is looked up as a/b/C.class;
    // the null CodeSource gives the class no code location.
    return defineClass(name, bytes, 0, bytes.length, (CodeSource) null);
  }

  @Override
  protected @Nullable URL findResource(String name) {
    if (entry(name) == null) {
      return null;
    }
    try {
      // The entry name becomes the URI path behind a leading slash, e.g. META-INF/services/X gives
      // memjar:/META-INF/services/X; the handler removes that slash again when opening.
      return URL.of(new URI(PROTOCOL, null, "/" + name, null), handler);
    } catch (URISyntaxException | MalformedURLException e) {
      // A name that cannot form a valid URI is reported as not found rather than as an error.
      return null;
    }
  }

  @Override
  protected Enumeration<URL> findResources(String name) {
    URL url = findResource(name);
    // At most one URL, since each name maps to a single entry of this jar;
    // ClassLoader.getResources adds the parent's matches itself.
    return url == null
        ? Collections.emptyEnumeration()
        : Collections.enumeration(List.of(url));
  }

  /** Drops the jar's contents; classes already defined stay usable. */
  @Override
  public void close() {
    // Defined classes already hold their bytes, so clearing only makes later lookups and URL opens
    // report not found.
    synchronized (entries) {
      entries.clear();
    }
  }

  private byte @Nullable [] entry(String name) {
    synchronized (entries) {
      return entries.get(name);
    }
  }

  /** Opens "memjar:/<entry name>" URLs of this loader. */
  private final class EntryHandler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
      String name;
      try {
        // getPath decodes the URI path; substring(1) drops the slash that findResource put in
        // front of the name.
        name = url.toURI().getPath().substring(1);
      } catch (URISyntaxException e) {
        throw new IOException("Bad resource URL: " + url, e);
      }
      // The entry is looked up when the URL is opened, not when it was created, so a URL handed
      // out before close fails here with IOException afterwards.
      byte[] bytes = entry(name);
      if (bytes == null) {
        throw new IOException("No such entry: " + name);
      }
      return new URLConnection(url) {
        @Override
        public void connect() {
          connected = true;
        }

        @Override
        public InputStream getInputStream() {
          // Each call returns a new stream over the same array, so the resource can be read any
          // number of times.
          return new ByteArrayInputStream(bytes);
        }

        @Override
        public long getContentLengthLong() {
          return bytes.length;
        }
      };
    }
  }
}
