package com.lanvivio.db;

/**
 * Similarity metrics supported by PostgreSQL + PgVector.
 * These correspond to the vector distance operators provided by the PgVector extension.
 */
public enum VectorMetric {
  // Euclidean distance
  L2("<->", false),

  // Negative inner product
  INNER_PRODUCT("<#>", true),

  // Cosine distance
  COSINE("<=>", false);

  private final String operator;
  /**
   * True only for INNER_PRODUCT, whose operator yields the negative inner product rather than a
   * plain distance.
   */
  private final boolean invert;

  VectorMetric(String operator, boolean invert) {
    this.operator = operator;
    this.invert = invert;
  }

  /**
   * Get the SQL operator for this metric.
   */
  public String getOperator() {
    return operator;
  }

  /**
   * Get whether distance should be inverted to get similarity.
   */
  public boolean shouldInvert() {
    return invert;
  }

  /**
   * Get sort direction for queries.
   */
  public String getSortDirection() {
    // DESC only for INNER_PRODUCT. L2 and COSINE sort ascending.
    return shouldInvert() ? "DESC" : "ASC";
  }
}
