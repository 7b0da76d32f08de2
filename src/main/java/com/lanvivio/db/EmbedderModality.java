package com.lanvivio.db;

/**
 * Represents the different modalities supported by embedders.
 */
public enum EmbedderModality {
  /**
   * Constant names are the stored values; renaming one breaks reading existing rows.
   */
  TEXT,
  IMAGE,
  AUDIO,
  VIDEO;

  /**
   * Converts this modality to its database representation.
   * 
   * @return string representation suitable for database storage
   */
  public String toDatabaseValue() {
    return this.name();
  }

  /**
   * Converts a database enum string value to the corresponding modality.
   * 
   * @param dbValue the database enum value
   * @return the corresponding modality
   * @throws IllegalArgumentException if the value is not recognized
   */
  public static EmbedderModality fromDatabaseValue(String dbValue) {
    // Exact, case-sensitive match; an unknown value throws IllegalArgumentException.
    return EmbedderModality.valueOf(dbValue);
  }
}
