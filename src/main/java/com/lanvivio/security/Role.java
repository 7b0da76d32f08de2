package com.lanvivio.security;

import com.google.errorprone.annotations.Immutable;

/**
 * Represents an assigned role with specific permissions.
 * Role is an immutable value object that captures a snapshot of permissions at creation time.
 * This design ensures that Role instances are thread-safe and their permissions never change,
 * even if the underlying permission system state changes.
 *
 * <p>Application logic should interact with Roles through the {@link User}'s PermissionChecker interface rather than 
 * directly accessing Role contents. This separation allows the permission
 * system's internal structure to evolve independently from how application
 * code checks permissions.
 *
 * @see PermissionChecker
 */
@Immutable
public interface Role extends PermissionChecker {
  /**
   * Gets the name of this role.
   *
   * @return the role name
   */
  String getName();

  /**
   * Gets a human-readable description of this role.
   * This is intended for display in user interfaces and documentation.
   *
   * @return the role description
   */
  String getDescription();
}
