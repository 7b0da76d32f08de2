package com.lanvivio.db;

/**
 * Represents the type of embedding distribution produced by an embedder.
 */
public enum EmbedderDistributionType {
  /**
   * Constant names are the stored values; renaming one breaks reading existing rows.
   */
  DENSE,
  SPARSE;

  /**
   * Converts this distribution type to its database representation.
   * 
   * @return string representation suitable for database storage
   */
  public String toDatabaseValue() {
    return this.name();
  }

  /**
   * Converts a database enum string value to the corresponding distribution type.
   * 
   * @param dbValue the database enum value
   * @return the corresponding distribution type
   * @throws IllegalArgumentException if the value is not recognized
   */
  public static EmbedderDistributionType fromDatabaseValue(String dbValue) {
    // valueOf is exact and case-sensitive; null throws NullPointerException, unknown throws
    // IllegalArgumentException.
    return EmbedderDistributionType.valueOf(dbValue);
  }
}
