// Stand-in for the tei4j client (the maker's own; no registry serves it): only the members this
// project calls, sending the real text-embeddings-inference requests.
package ai.melteria.tei4j.client.auth;

import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/** A bearer security scheme; TEI declares none, so ApiClient never hands one out. */
public class HttpBearerAuth implements Authentication {
  private volatile @Nullable Supplier<String> tokenSupplier;

  public void setBearerToken(Supplier<String> tokenSupplier) {
    this.tokenSupplier = tokenSupplier;
  }
}
