// Stand-in for the jina4j client (the maker's own; no registry serves it): only the members
// this project calls, sending the real Jina embeddings request.
package ai.melteria.jina4j.client.auth;

import org.jspecify.annotations.Nullable;

/** The HTTPBearer security scheme: sends Authorization: Bearer with the token once one is set. */
public class HttpBearerAuth {
  private volatile @Nullable String bearerToken;

  public void setBearerToken(String bearerToken) {
    this.bearerToken = bearerToken;
  }

  /** The Authorization header value, or null when no token is set. */
  public @Nullable String authorization() {
    String token = bearerToken;
    return token == null ? null : "Bearer " + token;
  }
}
