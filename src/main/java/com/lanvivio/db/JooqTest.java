/*
 * Builds a pgvector nearest-neighbour SELECT over dense_chunk_pointer with jOOQ and prints its SQL
 * without executing it. main wraps a local PostgreSQL connection in a POSTGRES DSLContext, then
 * fills a SelectQuery clause by clause: columns, FROM, an embedder_id filter, ORDER BY and LIMIT.
 * The distance is a plain-SQL template whose {0} and {1} become the embedding column and the bound
 * query vector. That one field serves both as relevance_score and as the sort key.
 */
package com.lanvivio.db;

import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.name;
import static org.jooq.impl.DSL.table;
import static org.jooq.impl.DSL.val;

import com.lanvivio.db.util.UuidUtil;
import com.lanvivio.db.util.jooq.VectorTypes;
import com.lanvivio.vector.DenseFloat32Vector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Param;
import org.jooq.SQLDialect;
import org.jooq.SelectQuery;
import org.jooq.impl.DSL;

public class JooqTest {

    public static void main(String[] args) throws SQLException {
        // Create database connection
        String url = "jdbc:postgresql://localhost:5432/lanvivio_db";
        String username = "lanvivio_admin";
        String password = "<password>";

        // The connection opens here, so a database must be reachable even though no statement is
        // ever sent; a failure surfaces as the SQLException declared by main.
        Connection conn = DriverManager.getConnection(url, username, password);

        // Create DSL context
        DSLContext ctx = DSL.using(conn, SQLDialect.POSTGRES);

        DenseFloat32Vector queryVector = DenseFloat32Vector.randomGaussian(1536);
        UUID embedderId = UuidUtil.newV7();
        // With the default ascending distance order, this keeps the ten closest rows.
        int limit = 10;

        // Define vector distance operator (adjust based on your pgvector setup)
        String op = "<->"; // L2 distance

        // Create field for embedding vector
        Field<DenseFloat32Vector> EMB = field(name("embedding_vector"), VectorTypes.VECTOR);

        // Create parameter for query vector
        Param<DenseFloat32Vector> QV = val(queryVector, VectorTypes.VECTOR);

        // Calculate distance/relevance score
        Field<Double> DIST = field("{0} " + op + " {1}", Double.class, EMB, QV);

        // Build query
        SelectQuery<org.jooq.Record> selectQuery = ctx.selectQuery();

        // SELECT columns
        selectQuery.addSelect(
                field(name("pointer_id"), UUID.class),
                field(name("embedder_id"), UUID.class),
                field(name("space_id"), UUID.class),
                field(name("chunk_id"), UUID.class),
                EMB.as("embedding_vector"),
                field(name("metadata")),
                field(name("created_at"), Timestamp.class),
                field(name("updated_at"), Timestamp.class),
                field(name("created_by_id"), UUID.class),
                field(name("updated_by_id"), UUID.class),
                DIST.as("relevance_score")
        );

        // FROM
        selectQuery.addFrom(table(name("dense_chunk_pointer")));

        // WHERE
        selectQuery.addConditions(
                field(name("embedder_id"), UUID.class).eq(val(embedderId))
        );

        // ORDER BY
        selectQuery.addOrderBy(DIST);

        // LIMIT
        selectQuery.addLimit(limit);

        // jOOQ renders clauses in SQL order, so this column joins the SELECT list after
        // relevance_score even though it is added after LIMIT.
        selectQuery.addSelect(field(name("next_id"), UUID.class));
        // Print the generated SQL
        System.out.println(selectQuery);
        System.out.println("DONE");
    }

}
