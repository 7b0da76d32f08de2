/*
 * Adapts a stored user row and a role to the User interface: identity and dates are read straight
 * from the row, activity checks go to the row, and permission checks go to the role alone. Nothing
 * is cached, so each getter reflects the wrapped row.
 */
package com.lanvivio.security;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * A {@link User} built from a stored user record, with its permissions taken from a {@link Role}.
 */
public final class DefaultUserImpl implements User {

  private final com.lanvivio.db.User dbUser;
  private final Role role;

  public DefaultUserImpl(com.lanvivio.db.User dbUser, Role role) {
    this.dbUser = Objects.requireNonNull(dbUser, "dbUser");
    this.role = Objects.requireNonNull(role, "role");
  }

  @Override
  public UUID getId() {
    return dbUser.userId();
  }

  @Override
  public String getEmail() {
    return dbUser.email();
  }

  @Override
  public String getDisplayName() {
    return dbUser.displayName();
  }

  @Override
  public Instant getActiveDate() {
    return dbUser.activeDate();
  }

  /** Null when the user has no end date. */
  @Override
  public @Nullable Instant getInactiveDate() {
    return dbUser.inactiveDate();
  }

  /** Null when the user never logged in. */
  @Override
  public @Nullable Instant getLastLogin() {
    return dbUser.lastLogin();
  }

  @Override
  public JsonObject getAdditionalAttributes() {
    // Deep copy so callers can modify the returned object without changing the JSON held by the
    // stored record.
    return dbUser.additionalAttributes().deepCopy();
  }

  @Override
  public boolean isActive(Instant atTime) {
    return dbUser.isActive(atTime);
  }

  @Override
  public boolean isActive() {
    // Evaluated against the clock at each call, so the answer can change over time without any
    // change to the user.
    return isActive(Instant.now());
  }

  @Override
  public boolean hasPermission(Permission permission) {
    return role.hasPermission(permission);
  }
}
