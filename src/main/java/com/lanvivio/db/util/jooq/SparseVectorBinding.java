/*
 * Builds a jOOQ binding between PostgreSQL sparsevec columns and SparseFloat32Vector, with one
 * converter shared by every path. Reads from a result set or a callable statement pass the driver
 * object to converter.from. Writes pass the output of converter.to to setObject, or bind SQL NULL
 * of type OTHER when that output is null. Checked failures are wrapped in RuntimeException, and
 * the SQLData hooks always throw because the type is not mapped as a UDT.
 */
package com.lanvivio.db.util.jooq;

import com.lanvivio.vector.SparseFloat32Vector;
import com.pgvector.PGsparsevec;

import java.util.HashMap;
import java.util.Map;

import org.jooq.Binding;
import org.jooq.Converter;
import org.jspecify.annotations.Nullable;

public final class SparseVectorBinding {
  private SparseVectorBinding() {}

  public static Binding<Object, SparseFloat32Vector> create() {
    // Converter converts between database value (Object) and user type (SparseFloat32Vector)
    Converter<Object, SparseFloat32Vector> converter = 
        Converter.of(
            Object.class,
            SparseFloat32Vector.class,
            // Database type -> User type
            (@Nullable Object obj) -> {
              if (obj == null) return null;
              // Only PGsparsevec instances are accepted; the vector is rebuilt from their indices,
              // values and dimension, so the logical length is kept.
              if (obj instanceof PGsparsevec sparse) {
                // Extract indices and values from sparse vector
                int[] indices = sparse.getIndices();
                float[] values = sparse.getValues();
                int dimension = sparse.getDimensions();
                return new SparseFloat32Vector(indices, values, dimension);
              }
              // Any other non-null object fails here, and the read paths rewrap this in a
              // RuntimeException.
              throw new IllegalArgumentException("Expected PGsparsevec, got: " + obj.getClass());
            },
            // User type -> Database type
            (@Nullable SparseFloat32Vector sparse) -> {
              if (sparse == null) return null;
              // Convert to Map for PGsparsevec constructor
              Map<Integer, Float> map = new HashMap<>();
              int[] indices = sparse.getIndices();
              float[] values = sparse.getValues();
              // The loop runs over indices, so a values array shorter than indices throws
              // ArrayIndexOutOfBoundsException.
              for (int i = 0; i < indices.length; i++) {
                map.put(indices[i], values[i]);
              }
              return new PGsparsevec(map, sparse.getDimension());
            }
        );
    
    // Parameters render as ?::sparsevec, so the server casts the bound value to sparsevec.
    return Binding.of(
        converter, // converter
        ctx -> ctx.render().sql("?::sparsevec"),   // SQL rendering  
        ctx -> { // BindingGetResultSetContext
          try {
            Object obj = ctx.resultSet().getObject(ctx.index());
            ctx.value(converter.from(obj));
          } catch (Exception e) {
            throw new RuntimeException("Error getting sparse vector from ResultSet", e);
          }
        },
        ctx -> { // BindingSetStatementContext
          try {
            @Nullable SparseFloat32Vector value = ctx.value();
            Object dbValue = converter.to(value);
            if (dbValue == null) {
              // A null vector is bound as SQL NULL of type OTHER, the same type used when
              // registering output parameters.
              ctx.statement().setNull(ctx.index(), java.sql.Types.OTHER);
            } else {
              ctx.statement().setObject(ctx.index(), dbValue);
            }
          } catch (Exception e) {
            throw new RuntimeException("Error setting sparse vector on PreparedStatement", e);
          }
        },
        ctx -> { // BindingRegisterContext
          try {
            ctx.statement().registerOutParameter(ctx.index(), java.sql.Types.OTHER);
          } catch (Exception e) {
            throw new RuntimeException("Error registering sparse vector output parameter", e);
          }
        },
        ctx -> { // BindingGetStatementContext (for stored procedures)
          try {
            Object obj = ctx.statement().getObject(ctx.index());
            ctx.value(converter.from(obj));
          } catch (Exception e) {
            throw new RuntimeException("Error getting sparse vector from CallableStatement", e);
          }
        },
        ctx -> { // BindingGetSQLInputContext
          // For pgvector, we don't need custom UDT handling
          throw new UnsupportedOperationException("SQLData / UDT not used for pgvector");
        },
        ctx -> { // BindingSetSQLOutputContext
          // For pgvector, we don't need custom UDT handling
          throw new UnsupportedOperationException("SQLData / UDT not used for pgvector");
        }
    );
  }
}
