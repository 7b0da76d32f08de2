// Stand-in for the tei4j client (the maker's own; no registry serves it): only the members this
// project calls, sending the real text-embeddings-inference requests.
package ai.melteria.tei4j.client.auth;

/** A security scheme of the API. */
public interface Authentication {}
