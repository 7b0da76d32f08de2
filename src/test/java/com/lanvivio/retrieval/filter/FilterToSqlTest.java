/*
 * Compiles filter expressions to PostgreSQL text. sql parses a filter, builds its AST, binds its
 * metadata paths against a select on the dcp alias, and renders the query with values inlined. The
 * main test maps each documented filter form to the exact condition text after the where keyword.
 * The other test checks that malformed text throws or is reported invalid.
 */
package com.lanvivio.retrieval.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvivio.retrieval.filter.ast.AstBuilder;
import com.lanvivio.retrieval.filter.ast.Expr;
import com.lanvivio.retrieval.sql.PostgreSQLGenerator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.SelectQuery;
import org.jooq.impl.DSL;
import org.junit.jupiter.api.Test;

/** Filter text through FilterExpressionParser, AstBuilder and PostgreSQLGenerator to SQL. */
class FilterToSqlTest {

  private static final DSLContext PG = DSL.using(SQLDialect.POSTGRES);

  private static String sql(String filter) throws FilterParseException {
    // prepareFilters runs first and returns the binding that emitCondition takes to map each val()
    // path to a metadata column.
    Expr ast = AstBuilder.from(FilterExpressionParser.parse(filter));
    PostgreSQLGenerator generator = new PostgreSQLGenerator();
    SelectQuery<Record> query = PG.selectQuery();
    query.addFrom(DSL.table(DSL.name("lanvivio", "dense_chunk_pointer")).as("dcp"));
    var binding = generator.prepareFilters(query, "dcp", "metadata", List.of(ast));
    query.addConditions(generator.emitCondition(binding, ast));
    // renderInlined writes bind values as literals, so the expected strings can hold the constants
    // directly.
    return PG.renderInlined(query);
  }

  @Test
  void documentedFormsBecomeSql() throws FilterParseException {
    // Common prefix of a typed JSON_VALUE read from an md metadata column. Column numbers follow
    // the order in which val() paths appear, starting at _0.
    String value = "JSON_VALUE(\"md\".\"metadata_0\", '$' RETURNING ";
    Map<String, String> expected = new LinkedHashMap<>();
    expected.put("CAST(val('$.effectiveDate') AS DATE) >= CAST('2024-10-01' AS DATE)",
        "(" + value + "date NULL ON EMPTY NULL ON ERROR) >= cast('2024-10-01' as date))");
    // Worked example: $.n, $.t and $.u bind to metadata_0, _1 and _2 in order. Only the cast path
    // goes through JSON_VALUE, NOT covers the whole comparison, and AND groups before OR.
    expected.put("NOT CAST(val('$.n') AS integer) + 2 * 3 > 10 OR val('$.t') IS NULL AND val('$.u') IS NOT NULL",
        "(not ((" + value + "integer NULL ON EMPTY NULL ON ERROR) + (2 * 3)) > 10)"
            + " or (metadata_1 is null and metadata_2 is not null))");
    expected.put("cast(val('$.kind') as text) not in ('a', 'b')",
        "not (" + value + "text NULL ON EMPTY NULL ON ERROR) in ('a', 'b'))");
    // Without a cast the tags column stays jsonb, so IN becomes @> containment and the compared
    // string is wrapped with to_jsonb.
    expected.put("'a' IN val('$.tags') AND val('$.tags')[0] = 'x'",
        "((metadata_0 @> jsonb_build_array('a')) and (jsonb_array_element(metadata_0, (0)::int) = to_jsonb('x')))");
    expected.put("CAST(val('$.d') AS DATE) < CURRENT_DATE AND char_length(trim(CAST(val('$.s') AS TEXT))) > 1",
        "((" + value + "date NULL ON EMPTY NULL ON ERROR) < current_date) and (char_length(trim("
            + value.replace("_0", "_1") + "text NULL ON EMPTY NULL ON ERROR))) > 1))");
    expected.put("SUBSTRING(lower(CAST(val('$.s') AS TEXT)) FROM 2 FOR 3) || 'z' LIKE 'ab%'",
        "((substring(lower(cast(" + value + "text NULL ON EMPTY NULL ON ERROR) as text)) from cast(2 as int) for cast(3 as int))"
            + " || 'z') LIKE 'ab%')");
    for (var entry : expected.entrySet()) {
      String sql = sql(entry.getKey());
      // Compares only the text starting seven characters after ' where ' begins, so the select and
      // from parts may change freely.
      assertEquals(entry.getValue(), sql.substring(sql.indexOf(" where ") + 7), entry.getKey());
    }
  }

  @Test
  void malformedExpressionIsRejected() {
    assertThrows(FilterParseException.class, () -> FilterExpressionParser.parse("val('$.a') = = 1"));
    // isValid reports the unbalanced parenthesis as false instead of throwing.
    assertFalse(FilterExpressionParser.isValid("CAST(val('$.a') AS integer"));
  }
}
