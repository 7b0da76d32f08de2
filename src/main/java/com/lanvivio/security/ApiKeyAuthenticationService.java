/*
 * Authenticates an API key either through a supplied lookup function or by querying the database
 * through ApiKeys, and returns an Optional user wrapped in StatusOr. The constructor used decides
 * which of the two fields is set, and authenticate checks the delegate first. An unknown key
 * yields an empty Optional rather than an error; only lookup or database failures produce a non-ok
 * status.
 */
package com.lanvivio.security;

import com.lanvivio.common.status.StatusOr;
import com.lanvivio.db.ApiKeys;
import com.google.common.base.Strings;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javax.sql.DataSource;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Database-backed API key authentication service.
 *
 * <p>Resolves incoming API keys against the database and returns the
 * corresponding {@link User}.</p>
 */
public final class ApiKeyAuthenticationService {

  private final @Nullable DataSource dataSource;
  private final @Nullable Function<String, StatusOr<Optional<User>>> delegate;

  /**
   * Constructs the service with a {@link DataSource}.
   *
   * @param dataSource the data source used to obtain database connections
   */
  public ApiKeyAuthenticationService(DataSource dataSource) {
    this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
    this.delegate = null;
  }

  /**
   * Constructs the service with an explicit delegate callback that performs the lookup.
   */
  public ApiKeyAuthenticationService(Function<String, StatusOr<Optional<User>>> delegate) {
    this.dataSource = null;
    this.delegate = Objects.requireNonNull(delegate, "delegate");
  }

  /**
   * Authenticates an API key and returns the associated {@link User} when valid.
   *
   * @param apiKey the API key string provided by the caller
   * @return {@code StatusOr(User)} when authenticated, {@code StatusOr(Optional.empty())} when the key
   *         is not valid, or a database-layer status when errors occur
   */
  public StatusOr<Optional<User>> authenticate(String apiKey) {
    // Null or empty keys count as unauthenticated before any lookup, so neither the delegate nor
    // the database ever sees them.
    if (Strings.isNullOrEmpty(apiKey)) {
      return StatusOr.ofValue(Optional.empty());
    }

    if (delegate != null) {
      return delegate.apply(apiKey);
    }

    // Reached only when the DataSource constructor was used, so this check always passes; it
    // narrows the nullable field for local use.
    DataSource ds = Objects.requireNonNull(dataSource, "dataSource");
    try (Connection conn = ds.getConnection()) {
      StatusOr<Optional<ApiKeys.UserWithApiKey>> userOr = ApiKeys.getUserByApiKey(conn, apiKey);
      if (userOr.isNotOk()) {
        Logger.error("Failed to authenticate API key due to status error: {}", userOr.getStatus().getMessage());
        return StatusOr.ofStatus(userOr.getStatus());
      }

      Optional<ApiKeys.UserWithApiKey> userWithKeyOpt = userOr.getValue();
      if (userWithKeyOpt.isEmpty()) {
        return StatusOr.ofValue(Optional.empty());
      }

      com.lanvivio.db.User dbUser = userWithKeyOpt.get().user();
      // Every key that resolves receives Roles.ADMIN's role; nothing from the stored user or key
      // record affects the role.
      Role assignedRole = Roles.ADMIN.role();

      User securityUser = new DefaultUserImpl(dbUser, assignedRole);

      return StatusOr.ofValue(Optional.of(securityUser));
    } catch (SQLException ex) {
      Logger.error(ex, "Database error while authenticating API key");
      // Connection errors are returned as a failed StatusOr rather than thrown, the same way
      // lookup failures are reported above.
      return StatusOr.ofException(ex);
    }
  }
}
