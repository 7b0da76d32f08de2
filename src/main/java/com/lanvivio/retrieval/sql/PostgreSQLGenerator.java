/*
 * Builds a jOOQ PostgreSQL similarity query over a chunk pointer table. generateSelect resolves a
 * TableSpec from the model kind, and generateSelectWithTable selects the pointer columns plus the
 * vector distance to the query vector as relevance_score. prepareFilters walks the filter AST with
 * a path collector and adds one lateral subquery, aliased md, that extracts each collected JSON
 * path from the metadata column. emitCondition turns the AST into a condition through an emitter
 * built from the collector and table alias that prepareFilters returned, so it needs that binding
 * first.
 */
package com.lanvivio.retrieval.sql;

import com.lanvivio.db.util.jooq.VectorTypes;
import com.lanvivio.retrieval.filter.ast.Expr;
import com.lanvivio.retrieval.sql.emit.PathCollector;
import com.lanvivio.retrieval.sql.emit.PathCollectorImpl;
import com.lanvivio.retrieval.sql.emit.PredicateEmitter;
import com.lanvivio.vector.DenseFloat32Vector;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Param;
import org.jooq.SelectQuery;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

/** Produces a JOOQ {@link SelectQuery} given an AST plus retrieval options. */
public final class PostgreSQLGenerator {

  /** Stateful filter configuration that captures collector/alias pairings for later reuse. */
  public record FilterBinding(PathCollectorImpl collector, String tableAlias) {}

  /**
   * Prepares a select query with filter-specific lateral joins.
   *
   * @param query builder where filters can register lateral joins.
   * @param tableAlias primary pointer table alias (for metadata column when present).
   * @param metadataColumn column containing JSONB metadata to scan.
   * @param filters filters that may contribute extracted fields.
   * @return binding produced by this configuration pass.
   */
  public FilterBinding prepareFilters(
      SelectQuery<org.jooq.Record> query,
      String tableAlias,
      String metadataColumn,
      Collection<Expr> filters) {
    // A null collection and null entries are skipped. The slots from every expression accumulate
    // in one collector, so a single lateral join serves all of them.
    PathCollectorImpl collector = new PathCollectorImpl();
    if (filters != null) {
      for (var expr : filters) {
        if (expr != null) {
          collector.visit(expr);
        }
      }
    }

    // When the filters reference no metadata paths, no lateral join is added.
    if (!collector.slots().isEmpty()) {
      attachLateralSlots(query, tableAlias, metadataColumn, collector);
    }

    return new FilterBinding(collector, tableAlias);
  }

  /**
   * Emits a JOOQ {@link Condition} for a filter expression using a previously prepared binding.
   */
  public Condition emitCondition(FilterBinding binding, Expr expr) {
    // A fresh emitter is built on each call, so one binding can emit conditions for several
    // expressions.
    PredicateEmitter predicateEmitter =
        new PredicateEmitter(binding.collector(), binding.tableAlias());
    return predicateEmitter.emitCondition(expr);
  }

  private void attachLateralSlots(
      SelectQuery<org.jooq.Record> query,
      String tableAlias,
      String metadataColumn,
      PathCollector collector) {
    List<Field<?>> lateralFields = new ArrayList<>();
    // The metadata column is qualified by the table alias and typed as JSONB for the path
    // function.
    Field<?> metadataField =
        DSL.field(DSL.name(tableAlias, metadataColumn), SQLDataType.JSONB);
    for (PathCollector.Slot slot : collector.slots()) {
      // Each slot becomes jsonb_path_query_first(metadata, path::jsonpath) under the slot's column
      // alias. It yields the first match, or SQL NULL when nothing matches. The path string is
      // passed as a bind value, not spliced into the SQL text.
      lateralFields.add(
          DSL.field(
                  "jsonb_path_query_first({0}, {1}::jsonpath)",
                  SQLDataType.JSONB,
                  metadataField,
                  DSL.val(slot.jsonPath()))
              .as(slot.columnAlias()));
    }

    if (!lateralFields.isEmpty()) {
      // DSL.lateral lets the subquery read the outer row's metadata column.
      query.addJoin(DSL.lateral(DSL.select(lateralFields)).as("md"));
    }
  }

  /**
   * A null or empty id list applies no restriction, and a null limit or offset leaves that clause
   * out.
   */
  public record QueryOptions(
      ModelKind modelKind,
      List<UUID> spaceIds,
      List<UUID> embedderIds,
      Integer limit,
      Integer offset) {}

  public SelectQuery<org.jooq.Record> generateSelect(
      DSLContext ctx,
      DenseFloat32Vector queryVector,
      Expr filterAst,
      QueryOptions opts) {
    // The filter AST and the options are required, but the query vector is not checked here.
    Objects.requireNonNull(filterAst, "filterAst");
    Objects.requireNonNull(opts, "opts");

    TableSpec table = TableSpec.forKind(Objects.requireNonNull(opts.modelKind(), "modelKind"));

    return generateSelectWithTable(ctx, queryVector, filterAst, opts, table);
  }

  public SelectQuery<org.jooq.Record> generateSelectWithTable(
      DSLContext ctx,
      DenseFloat32Vector queryVector,
      Expr filterAst,
      QueryOptions opts,
      TableSpec table) {

    SelectQuery<org.jooq.Record> selectQuery = ctx.selectQuery();
    selectQuery.addFrom(DSL.table(DSL.name(table.schema(), table.name())).as(table.alias()));

    Field<DenseFloat32Vector> EMB =
        DSL.field(DSL.name(table.alias(), "embedding_vector"), VectorTypes.VECTOR);
    // The metric's operator text is spliced into the SQL, while the query vector is bound as a
    // typed parameter.
    String op = table.metric().getOperator();
    Param<DenseFloat32Vector> QV = DSL.val(queryVector, VectorTypes.VECTOR);
    Field<Double> DIST = DSL.field("{0} " + op + " {1}", Double.class, EMB, QV);

    selectQuery.addSelect(DSL.field(DSL.name(table.alias(), "pointer_id"), UUID.class));
    selectQuery.addSelect(DSL.field(DSL.name(table.alias(), "embedder_id"), UUID.class));
    selectQuery.addSelect(DSL.field(DSL.name(table.alias(), "space_id"), UUID.class));
    selectQuery.addSelect(DSL.field(DSL.name(table.alias(), "chunk_id"), UUID.class));
    selectQuery.addSelect(EMB.as("embedding_vector"));
    selectQuery.addSelect(DSL.field(DSL.name(table.alias(), "metadata")));
    selectQuery.addSelect(DSL.field(DSL.name(table.alias(), "created_at"), Timestamp.class));
    selectQuery.addSelect(DSL.field(DSL.name(table.alias(), "updated_at"), Timestamp.class));
    selectQuery.addSelect(DSL.field(DSL.name(table.alias(), "created_by_id"), UUID.class));
    selectQuery.addSelect(DSL.field(DSL.name(table.alias(), "updated_by_id"), UUID.class));
    // The distance is exposed as relevance_score so the ORDER BY below can refer to it by name.
    selectQuery.addSelect(DIST.as("relevance_score"));

    // Metadata filters are prepared before the conditions are added, so any lateral join is
    // already in FROM.
    FilterBinding binding =
        prepareFilters(selectQuery, table.alias(), "metadata", List.of(filterAst));

    // Sorted ascending, so the rows with the smallest operator value come first, before limit and
    // offset are applied.
    selectQuery.addOrderBy(DSL.field("relevance_score").asc());
    if (opts.limit() != null) {
      selectQuery.addLimit(opts.limit());
    }
    if (opts.offset() != null) {
      selectQuery.addOffset(opts.offset());
    }

    // addConditions joins conditions with AND, so embedder, space and filter restrictions must all
    // hold.
    if (opts.embedderIds() != null && !opts.embedderIds().isEmpty()) {
      selectQuery.addConditions(
          DSL.field(DSL.name(table.alias(), "embedder_id"), UUID.class).in(opts.embedderIds()));
    }

    if (opts.spaceIds() != null && !opts.spaceIds().isEmpty()) {
      selectQuery.addConditions(
          DSL.field(DSL.name(table.alias(), "space_id"), UUID.class).in(opts.spaceIds()));
    }

    // The filter AST's condition is added last, using the binding prepared above for this query.
    selectQuery.addConditions(emitCondition(binding, filterAst));

    return selectQuery;
  }
}
