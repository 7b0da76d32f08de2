// Stand-in for the cohere4j client's oneOf base class (the maker's own; no registry serves it).
// Holds only what the committed oneOf wrappers in src/main/java call.
package ai.melteria.cohere4j.client.model;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Base of the oneOf wrappers: holds the one schema instance the wrapper stands for. */
public abstract class AbstractOpenApiSchema {
  private @Nullable Object instance;

  /** The wrappers pass ("oneOf", false); nothing here depends on either value. */
  public AbstractOpenApiSchema(String schemaType, Boolean isNullable) {}

  /** Schema name to class of every alternative. */
  public abstract Map<String, Class<?>> getSchemas();

  public @Nullable Object getActualInstance() {
    return instance;
  }

  public void setActualInstance(Object instance) {
    this.instance = instance;
  }
}
