/*
 * Defines the user view that authentication returns, combining identity, activity dates and extra
 * attributes with inherited permission checks.
 */
package com.lanvivio.security;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.UUID;

public interface User extends PermissionChecker {
  UUID getId();
  String getEmail();
  String getDisplayName();
  Instant getActiveDate();
  Instant getInactiveDate();
  Instant getLastLogin();
  JsonObject getAdditionalAttributes();
  boolean isActive(Instant atTime);
  boolean isActive();
}
