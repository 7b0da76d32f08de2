/*
 * Each constant builds one FixedRole in its constructor and role() returns that same instance
 * every time. FixedRole answers permission checks by set membership, and ADMIN's set is every
 * Permission constant that exists when the enum initializes, so a newly added permission is
 * granted to it automatically.
 */
package com.lanvivio.security;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.errorprone.annotations.Immutable;

import java.util.EnumSet;

/**
 * The predefined roles.
 */
public enum Roles {
  /** Holds every permission. */
  ADMIN(
      "admin",
      "Full access to every resource and operation",
      Sets.immutableEnumSet(EnumSet.allOf(Permission.class)));

  private final Role role;

  Roles(String name, String description, ImmutableSet<Permission> permissions) {
    this.role = new FixedRole(name, description, permissions);
  }

  /**
   * Returns the role's immutable snapshot.
   *
   * @return the role
   */
  public Role role() {
    return role;
  }

  /**
   * A role whose permissions are fixed at creation.
   */
  @Immutable
  private record FixedRole(String name, String description, ImmutableSet<Permission> permissions)
      implements Role {
    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getDescription() {
      return description;
    }

    @Override
    public boolean hasPermission(Permission permission) {
      // The set is an immutable enum set, so it cannot change after the role is built and contains
      // is a simple membership test.
      return permissions.contains(permission);
    }
  }
}
