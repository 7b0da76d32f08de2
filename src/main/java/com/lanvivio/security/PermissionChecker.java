package com.lanvivio.security;

/**
 * Answers whether a {@link Permission} is granted.
 */
public interface PermissionChecker {
  /**
   * Returns true when the permission is granted.
   *
   * @param permission the permission to check
   * @return whether the permission is granted
   */
  boolean hasPermission(Permission permission);
}
