/*
 * Builds a jOOQ binding between PostgreSQL vector columns and DenseFloat32Vector, in the same
 * shape as the sparse binding. One converter serves every read and write path, and null passes
 * through in both directions. Writes of null bind SQL NULL of type OTHER, and parameters render
 * with a ::vector cast. Checked failures are wrapped in RuntimeException, and the SQLData hooks
 * always throw.
 */
package com.lanvivio.db.util.jooq;

import com.lanvivio.vector.DenseFloat32Vector;
import com.pgvector.PGvector;

import org.jooq.Binding;
import org.jooq.Converter;
import org.jspecify.annotations.Nullable;

public final class VectorBinding {
  private VectorBinding() {}

  /**
   * Each call builds a fresh converter and binding; VectorTypes calls it once when creating
   * VECTOR.
   */
  public static Binding<Object, @Nullable DenseFloat32Vector> create() {
    // Converter converts between database value (Object) and user type (DenseFloat32Vector)
    Converter<@Nullable Object, @Nullable DenseFloat32Vector> converter = 
        Converter.of(
            Object.class,
            DenseFloat32Vector.class,
            // Database type -> User type
            (@Nullable Object obj) -> {
              if (obj == null) return null;
              if (obj instanceof PGvector pgVector) {
                // The float array from PGvector becomes the components of the vector, one per
                // dimension.
                return new DenseFloat32Vector(pgVector.toArray());
              }
              // Any other non-null object is rejected, and the read paths rewrap the error in
              // RuntimeException.
              throw new IllegalArgumentException("Expected PGvector, got: " + obj.getClass());
            },
            // User type -> Database type  
            (@Nullable DenseFloat32Vector denseVector) -> denseVector == null ? null : new PGvector(denseVector.toDense())
        );
    
    // Writing goes through denseVector.toDense() into a new PGvector, so a null user value becomes
    // null and takes the setNull branch below.
    return Binding.of(
        converter, // converter
        ctx -> ctx.render().sql("?::vector"), // SQL rendering
        ctx -> { // BindingGetResultSetContext
          try {
            Object obj = ctx.resultSet().getObject(ctx.index());
            @Nullable DenseFloat32Vector userValue = converter.from(obj);
            ctx.value(userValue);
          } catch (Exception e) {
            throw new RuntimeException("Error getting vector from ResultSet", e);
          }
        },
        ctx -> { // BindingSetStatementContext
          try {
            @Nullable DenseFloat32Vector userValue = ctx.value();
            Object dbValue = converter.to(userValue);
            if (dbValue == null) {
              // Null is bound with Types.OTHER, the same type used when registering output
              // parameters.
              ctx.statement().setNull(ctx.index(), java.sql.Types.OTHER);
            } else {
              ctx.statement().setObject(ctx.index(), dbValue);
            }
          } catch (Exception e) {
            throw new RuntimeException("Error setting vector on PreparedStatement", e);
          }
        },
        ctx -> { // BindingRegisterContext
          try {
            ctx.statement().registerOutParameter(ctx.index(), java.sql.Types.OTHER);
          } catch (Exception e) {
            throw new RuntimeException("Error registering vector output parameter", e);
          }
        },
        ctx -> { // BindingGetStatementContext (for stored procedures)
          try {
            Object obj = ctx.statement().getObject(ctx.index());
            // Stored-procedure outputs go through the same converter as result-set reads, so both
            // accept only a PGvector or null.
            DenseFloat32Vector userValue = converter.from(obj);
            ctx.value(userValue);
          } catch (Exception e) {
            throw new RuntimeException("Error getting vector from CallableStatement", e);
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
