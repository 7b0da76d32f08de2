package com.lanvivio.db.util.jooq;

import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.SparseFloat32Vector;

import org.jooq.DataType;
import org.jooq.impl.SQLDataType;

/**
 * Shared column types. Each one maps SQLDataType.OTHER through its binding, so jOOQ reads and
 * writes the vector classes instead of raw driver objects.
 */
public final class VectorTypes {
  private VectorTypes() {}

  /**
   * Dense vector data type for dense embeddings.
   * Maps to jOOQ DataType<DenseFloat32Vector>
   */
  public static final DataType<DenseFloat32Vector> VECTOR =
      SQLDataType.OTHER.asConvertedDataType(VectorBinding.create());

  /**
   * Sparse vector data type for sparse embeddings.
   * Maps to jOOQ DataType<SparseFloat32Vector>
   */
  public static final DataType<SparseFloat32Vector> SPARSE_VECTOR =
      SQLDataType.OTHER.asConvertedDataType(SparseVectorBinding.create());
}
