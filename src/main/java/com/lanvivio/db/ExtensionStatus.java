package com.lanvivio.db;

/**
 * Enumeration of extension status values.
 */
public enum ExtensionStatus {
  /**
   * Constant names are the stored values; renaming one breaks reading existing rows.
   */
  ACTIVE,
  INACTIVE,
  DISABLED;

  /**
   * Converts this enum to its database string representation.
   *
   * @return the database string value
   */
  public String toDatabaseValue() {
    return this.name();
  }

  /**
   * Converts a database string value to the corresponding enum value.
   *
   * @param dbValue the database string value
   * @return the corresponding enum value
   * @throws IllegalArgumentException if the value is not recognized
   */
  public static ExtensionStatus fromDatabaseValue(String dbValue) {
    // Exact, case-sensitive match; null throws NullPointerException, unknown throws
    // IllegalArgumentException.
    return ExtensionStatus.valueOf(dbValue);
  }
}
