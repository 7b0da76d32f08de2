/*
 * Reads the main attributes of the JAR manifest that belongs to a given entry class and exposes
 * them as optional strings, including version, commit, describe text and a parsed build time. load
 * walks every META-INF/MANIFEST.MF visible to the anchor's class loader and keeps the first whose
 * Main-Class equals the anchor's name. Any failure or no match yields an instance with no
 * attributes, so every getter then returns empty.
 */
package com.lanvivio;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.tinylog.Logger;

public final class ManifestMetadata {

    private static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";

    private final Map<String, String> attributes;

    private ManifestMetadata(Map<String, String> attributes) {
        // Both paths give a read-only map; load passes a fresh HashMap that nothing else keeps, so
        // the unmodifiable view cannot change underneath.
        this.attributes = attributes.isEmpty() ? Map.of() : Collections.unmodifiableMap(attributes);
    }

    public static ManifestMetadata load(Class<?> anchor) {
        Objects.requireNonNull(anchor, "anchor");

        final String targetMainClass = anchor.getName();
        final ClassLoader classLoader = anchor.getClassLoader();
        // Classes loaded by the bootstrap loader report a null loader, so there are no resources
        // to search.
        if (classLoader == null) {
            Logger.warn("Unable to resolve class loader for {}", targetMainClass);
            return new ManifestMetadata(Map.of());
        }

        try {
            Enumeration<URL> resources = classLoader.getResources(MANIFEST_PATH);
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                try (InputStream stream = url.openStream()) {
                    Manifest manifest = new Manifest(stream);
                    Attributes mainAttributes = manifest.getMainAttributes();
                    String mainClass = mainAttributes.getValue(Attributes.Name.MAIN_CLASS);
                    // A manifest without Main-Class gives null here, which never equals the target
                    // name, so it is skipped.
                    if (!targetMainClass.equals(mainClass)) {
                        continue;
                    }

                    Map<String, String> values = new HashMap<>();
                    for (Map.Entry<Object, Object> entry : mainAttributes.entrySet()) {
                        Object key = entry.getKey();
                        Object value = entry.getValue();
                        if (key == null || value == null) {
                            continue;
                        }
                        // Keys are Attributes.Name objects; toString yields the attribute name as
                        // written, e.g. Implementation-Version.
                        values.put(key.toString(), value.toString());
                    }
                    return new ManifestMetadata(values);
                } catch (IOException e) {
                    // An unreadable manifest is logged and the loop moves on to the next resource
                    // instead of giving up.
                    Logger.warn(e, "Failed to read manifest {}", url);
                }
            }
        } catch (IOException e) {
            Logger.warn(e, "Failed to enumerate manifest resources");
        }

        return new ManifestMetadata(Map.of());
    }

    public Optional<String> getAttribute(String name) {
        String value = attributes.get(name);
        // A blank value counts as missing, so callers never see an empty or whitespace-only
        // string.
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(value);
    }

    public Optional<String> getImplementationVersion() {
        return getAttribute(Attributes.Name.IMPLEMENTATION_VERSION.toString());
    }

    public Optional<String> getBuildCommitSha() {
        return getAttribute("Build-Commit-SHA");
    }

    public Optional<String> getGitDescribe() {
        return getAttribute("Build-Git-Describe");
    }

    public Optional<Instant> getBuildTimestamp() {
        return getAttribute("Build-Timestamp")
                .flatMap(ManifestMetadata::parseInstant);
    }

    private static Optional<Instant> parseInstant(String value) {
        // Instant.parse expects an ISO-8601 instant; anything else is logged and treated as absent
        // instead of thrown.
        try {
            return Optional.of(Instant.parse(value));
        } catch (DateTimeParseException e) {
            Logger.warn(e, "Failed to parse build timestamp '{}'", value);
            return Optional.empty();
        }
    }
}
