package com.lanvivio.db;

/**
 * Enumeration of extension types.
 */
public enum ExtensionType {
  /**
   * The only type; its name is the stored value, so renaming it breaks existing rows.
   */
  JAVA_PROCESSOR;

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
  public static ExtensionType fromDatabaseValue(String dbValue) {
    // Exact, case-sensitive match; an unknown value throws IllegalArgumentException.
    return ExtensionType.valueOf(dbValue);
  }
}
