/*
 * Translates a filter expression tree into jOOQ query parts by visiting each node and combining
 * the children's results into Fields (values) or Conditions (predicates), with emitCondition
 * requiring the root to yield a Condition. Function calls are handed to CallEmitter, which is
 * built with this emitter. A CAST of val('path') reads from a slot that the path collector must
 * already hold for that path; otherwise emission fails. Array literals, element access and array
 * operators are built in PostgreSQL JSONB, and to_jsonb wraps scalars where a JSONB operand is
 * needed.
 */
package com.lanvivio.retrieval.sql.emit;

import com.lanvivio.retrieval.filter.ast.ArrayAccess;
import com.lanvivio.retrieval.filter.ast.ArrayLiteral;
import com.lanvivio.retrieval.filter.ast.Binary;
import com.lanvivio.retrieval.filter.ast.Call;
import com.lanvivio.retrieval.filter.ast.Cast;
import com.lanvivio.retrieval.filter.ast.CharLength;
import com.lanvivio.retrieval.filter.ast.CurrentDate;
import com.lanvivio.retrieval.filter.ast.CurrentTime;
import com.lanvivio.retrieval.filter.ast.Expr;
import com.lanvivio.retrieval.filter.ast.ExprVisitor;
import com.lanvivio.retrieval.filter.ast.Extract;
import com.lanvivio.retrieval.filter.ast.InList;
import com.lanvivio.retrieval.filter.ast.IsNull;
import com.lanvivio.retrieval.filter.ast.Literal;
import com.lanvivio.retrieval.filter.ast.Paren;
import com.lanvivio.retrieval.filter.ast.Position;
import com.lanvivio.retrieval.filter.ast.Substring;
import com.lanvivio.retrieval.filter.ast.Trim;
import com.lanvivio.retrieval.filter.ast.TypeSpec;
import com.lanvivio.retrieval.filter.ast.Unary;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jooq.Condition;
import org.jooq.DataType;
import org.jooq.Field;
import org.jooq.Param;
import org.jooq.QueryPart;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

/**
 * Emit jOOQ predicates from filter expressions while routing JSONPath lookups through {@link
 * PathCollector}.
 */
public final class PredicateEmitter implements ExprVisitor<QueryPart> {

  /** Allowed EXTRACT fields. */
  private static final Set<String> ALLOWED_EXTRACT_PARTS = Set.of(
    "CENTURY", "DAY", "DECADE", "DOW", "DOY", "EPOCH", "HOUR", "ISODOW", "ISOYEAR",
    "MICROSECONDS", "MILLENNIUM", "MILLISECOND", "MILLISECONDS", "MINUTE", "MONTH",
    "QUARTER", "SECOND", "TIMEZONE", "TIMEZONE_HOUR", "TIMEZONE_MINUTE", "WEEK", "YEAR");

  /**
   * Consulted by emitJsonValueCast to map a val() path to its column alias.
   */
  final PathCollector pathCollector;
  final String tableAlias;
  private final CallEmitter callEmitter;

  /**
   * Create a predicate emitter with the supplied path collector and table alias.
   *
   * @param pathCollector collector that tracks {@code val()} calls inside nested filter expressions
   * @param tableAlias SQL alias for the embedding table
   */
  public PredicateEmitter(PathCollectorImpl pathCollector, String tableAlias) {
    this.pathCollector = pathCollector;
    this.tableAlias = tableAlias;
    // Passing this lets the call emitter visit call arguments with the same visitor, so nested
    // expressions inside calls are translated by the rules below.
    this.callEmitter = new CallEmitter(this);
  }

  /**
   * Emit a condition from a filter expression.
   *
   * @param expr filter expression that should evaluate to a jOOQ condition
   * @return condition representing {@code expr}
   */
  public Condition emitCondition(Expr expr) {
    // Double dispatch picks the matching visit method; the result is a Field or a Condition
    // depending on the node.
    QueryPart part = expr.accept(this);
    if (part instanceof Condition c) {
      return c;
    }
    // For example, a root of `a + 1` yields a Field, not a Condition, so it is rejected here.
    throw new IllegalArgumentException("Expected a condition but got a " + part.getClass().getName());
  }

  @Override
  public QueryPart visitBinary(Binary expr) {
    QueryPart leftPart = expr.left().accept(this);
    // Both operands are translated before the operator is examined, so an error in either side
    // surfaces even for operators that would reject the operand kind.
    QueryPart rightPart = expr.right().accept(this);

    if (expr.operator().isArithmetic()) {
      Field<?> left = asField(leftPart);
      Field<?> right = asField(rightPart);

      return switch (expr.operator()) {
        // Results are typed NUMERIC whatever the operand types, and every template is
        // parenthesised so nesting keeps its grouping: (a + b) * c renders as ((a + b) * c).
        case ADD -> DSL.field("({0} + {1})", SQLDataType.NUMERIC, left, right);
        case SUBTRACT -> DSL.field("({0} - {1})", SQLDataType.NUMERIC, left, right);
        case MULTIPLY -> DSL.field("({0} * {1})", SQLDataType.NUMERIC, left, right);
        case DIVIDE -> DSL.field("({0} / {1})", SQLDataType.NUMERIC, left, right);
        case MODULO -> DSL.field("({0} % {1})", SQLDataType.NUMERIC, left, right);
        default -> throw new IllegalStateException("Unhandled arithmetic operator: " + expr.operator());
      };
    }

    if (expr.operator().isConcat()) {
      Field<?> left = asField(leftPart);
      Field<?> right = asField(rightPart);
      // The concatenation result is typed CLOB, so later string functions and comparisons see a
      // text field.
      return DSL.field("({0} || {1})", SQLDataType.CLOB, left, right);
    }

    if (expr.operator().isComparison()) {
      Field<?> left = asField(leftPart);
      Field<?> right = asField(rightPart);

      // ARRAY TYPE COERCION: When comparing array results with JSONB literals
      // Problem: ArrayAccess returns JSONB, but scalar literals are TEXT
      // This causes "operator does not exist: jsonb = text" errors
      // Solution: Auto-wrap scalars in to_jsonb() when compared with ArrayAccess
      // Example: tags[1] = 'research' → jsonb = jsonb (not jsonb = text)
      //
      // Why this is safe:
      // - Only applies to equality operators (=, !=)
      // - Only when one side is ArrayAccess
      // - Preserves user intent (string comparison)
      if (expr.operator() == Binary.BinaryOp.EQUAL ||
          expr.operator() == Binary.BinaryOp.NOT_EQUAL) {
        if (expr.left() instanceof ArrayAccess || expr.right() instanceof ArrayAccess) {
          // One side is ArrayAccess - both must be JSONB for '=' to work
          boolean leftIsJsonb = SQLDataType.JSONB.equals(left.getDataType());
          boolean rightIsJsonb = SQLDataType.JSONB.equals(right.getDataType());

          // When both sides are JSONB, or neither is, nothing is wrapped; tags[1] = tags[2] stays
          // jsonb = jsonb.
          if (leftIsJsonb && !rightIsJsonb) {
            // Left is JSONB, right is scalar → wrap right in to_jsonb()
            right = DSL.field("to_jsonb({0})", SQLDataType.JSONB, right);
          } else if (rightIsJsonb && !leftIsJsonb) {
            // Right is JSONB, left is scalar → wrap left in to_jsonb()
            left = DSL.field("to_jsonb({0})", SQLDataType.JSONB, left);
          }
        }
      }

      String op = switch (expr.operator()) {
        case EQUAL -> "=";
        case NOT_EQUAL -> "<>";
        case LESS_THAN -> "<";
        case LESS_EQUAL -> "<=";
        case GREATER_THAN -> ">";
        case GREATER_EQUAL -> ">=";
        case LIKE -> "LIKE";
        case NOT_LIKE -> "NOT LIKE";
        case ILIKE -> "ILIKE";
        case NOT_ILIKE -> "NOT ILIKE";
        default -> throw new IllegalStateException("Unhandled comparison operator: " + expr.operator());
      };
      // The operator text comes only from the fixed switch above, so user input never reaches the
      // SQL text here.
      return DSL.condition("{0} " + op + " {1}", left, right);
    }

    if (expr.operator().isArrayComparison()) {
      return emitArrayComparison(expr.operator(), leftPart, rightPart);
    }

    if (expr.operator().isLogical()) {
      // asCondition also accepts Boolean-typed fields, so `flag AND x > 1` works when flag is a
      // boolean literal or column.
      Condition left = asCondition(leftPart);
      Condition right = asCondition(rightPart);

      return switch (expr.operator()) {
        case AND -> left.and(right);
        case OR -> left.or(right);
        default -> throw new IllegalStateException("Unhandled logical operator: " + expr.operator());
      };
    }

    throw new IllegalStateException("Unknown binary operator type: " + expr.operator());
  }

  private Field<?> asField(QueryPart part) {
    if (part instanceof Field<?> field) {
      return field;
    }
    // Reports the simple class name of the offending part, e.g. a Condition used where a value is
    // needed.
    throw new IllegalArgumentException("Expected field but found: " + part.getClass().getSimpleName());
  }

  private Condition asCondition(QueryPart part) {
    if (part instanceof Condition condition) {
      return condition;
    }

    // Convert Boolean fields to conditions for logical operators
    if (part instanceof Field<?> field
            && Boolean.class.equals(field.getDataType().getType())) {
      // The unchecked cast matches the Boolean Java type checked just above.
      @SuppressWarnings("unchecked") Field<Boolean> boolField = (Field<Boolean>) field;
      return boolField.isTrue();
    }

    throw new IllegalArgumentException("Expected condition but found: " + part.getClass().getSimpleName());
  }

  @Override
  public QueryPart visitUnary(Unary expr) {
    QueryPart operand = expr.operand().accept(this);

    // No default branch: the switch expression must cover every Unary operator, so adding one
    // fails compilation here.
    return switch (expr.operator()) {
      // Unary plus emits the operand unchanged but still requires it to be a field.
      case PLUS -> asField(operand);
      case MINUS -> DSL.field("(-{0})", SQLDataType.NUMERIC, asField(operand));
      case NOT -> DSL.not(asCondition(operand));
    };
  }

  @Override
  public QueryPart visitCall(Call expr) {
    return callEmitter.emitCall(expr);
  }

  @Override
  public QueryPart visitLiteral(Literal expr) {
    // Literals become bind parameters, so their values are never spliced into the SQL text.
    return switch (expr.type()) {
      case STRING -> DSL.val(expr.asString(), SQLDataType.VARCHAR);
      case NUMBER -> DSL.val(expr.value(), SQLDataType.NUMERIC);
      case BOOLEAN -> DSL.val(expr.value(), SQLDataType.BOOLEAN);
      // An untyped null is given VARCHAR so jOOQ can bind it.
      case NULL -> DSL.val(null, SQLDataType.VARCHAR);
    };
  }

  @Override
  public QueryPart visitParen(Paren expr) {
    // Parentheses need no SQL of their own since the binary and unary templates already add them.
    return expr.inner().accept(this);
  }

  @Override
  public Condition visitIsNull(IsNull expr) {
    Field<?> operand = asField(expr.operand().accept(this));
    return expr.negated() ? operand.isNotNull() : operand.isNull();
  }

  @Override
  public Condition visitInList(InList expr) {
    Field<?> operand = asField(expr.operand().accept(this));

    List<Field<?>> values = new ArrayList<>();
    for (Expr v : expr.values()) {
      values.add(asField(v.accept(this)));
    }

    // Coerce all values to match operand type
    var targetType = operand.getDataType();
    List<Field<?>> coerced = new ArrayList<>(values.size());
    for (Field<?> v : values) {
      var coercedValue = v.coerce(targetType);
      coerced.add(coercedValue);
    }

    var coercedOperand = operand.coerce(targetType);
    Condition condition = coercedOperand.in(coerced);

    // NOT IN is built by negating the IN condition.
    return expr.negated() ? condition.not() : condition;
  }

  @Override
  public QueryPart visitCast(Cast expr) {
    Expr inner = expr.expression();

    // val('path') is intercepted before ordinary visiting so the cast target becomes the RETURNING
    // type of JSON_VALUE instead of a cast around a generic call.
    if (inner instanceof Call call && call.isFunction("val")) {
      return emitJsonValueCast(call, expr.type());
    }

    Field<?> field = asField(inner.accept(this));
    return field.cast(expr.type().toDataType());
  }

  @Override
  public Field<?> visitExtract(Extract expr) {
    // Validate field against allowed values
    String field = expr.field().toUpperCase(Locale.ROOT);

    // The field name is spliced into the SQL text, so only names from the allowed set may pass.
    if (!ALLOWED_EXTRACT_PARTS.contains(field)) {
      throw new IllegalArgumentException(
          "Unsupported EXTRACT field: " + expr.field());
    }

    Field<?> valueField = asField(expr.expression().accept(this));

    return DSL.field(
        "extract(" + field + " from {0})",
        SQLDataType.NUMERIC,
        valueField);
  }

  @Override
  public Field<?> visitCurrentDate(CurrentDate expr) {
    return DSL.field("current_date", SQLDataType.DATE);
  }

  @Override
  public Field<?> visitCurrentTime(CurrentTime expr) {
    // When a precision is present it is written into the SQL text in parentheses, as in
    // current_time(3).
    return expr.precision()
        .map(p -> DSL.field("current_time(" + p + ")", SQLDataType.TIMEWITHTIMEZONE))
        .orElseGet(() -> DSL.field("current_time", SQLDataType.TIMEWITHTIMEZONE));
  }

  @Override
  public Field<?> visitCharLength(CharLength expr) {
    Field<?> value = asField(expr.value().accept(this));
    return DSL.field("char_length({0})", SQLDataType.INTEGER, value);
  }

  @Override
  public Field<?> visitSubstring(Substring expr) {
    Field<?> value = asField(expr.value().accept(this));

    // With no FROM clause the whole value is returned, only cast to CLOB so the result type
    // matches the other branches.
    if (expr.from().isEmpty()) {
      return value.cast(SQLDataType.CLOB);
    }

    // Start and length are cast to INTEGER because a numeric literal arrives typed NUMERIC.
    Field<Integer> from = castToInteger(asField(expr.from().get().accept(this)));

    if (expr.length().isPresent()) {
      Field<Integer> length = castToInteger(asField(expr.length().get().accept(this)));
      return DSL.field("substring({0} from {1} for {2})", SQLDataType.CLOB, value, from, length);
    }

    return DSL.field("substring({0} from {1})", SQLDataType.CLOB, value, from);
  }

  @Override
  public Field<?> visitPosition(Position expr) {
    Field<?> needle = asField(expr.substring().accept(this));
    Field<?> haystack = asField(expr.value().accept(this));
    return DSL.field("position({0} in {1})", SQLDataType.INTEGER, needle, haystack);
  }

  @Override
  public Field<?> visitTrim(Trim expr) {
    Field<?> value = asField(expr.value().accept(this));
    // BOTH is used only when a trim character is given without a spec; with neither, the plain
    // trim(value) form is emitted.
    String spec = expr.spec().map(Enum::name).orElse("BOTH");

    if (expr.trimChar().isEmpty()) {
      if (expr.spec().isEmpty()) {
        return DSL.field("trim({0})", SQLDataType.CLOB, value);
      }
      return DSL.field("trim(" + spec + " from {0})", SQLDataType.CLOB, value);
    }

    Field<?> trimChar = asField(expr.trimChar().get().accept(this));
    // In the SQL form the trim character precedes FROM and the value follows it.
    return DSL.field("trim(" + spec + " {0} from {1})", SQLDataType.CLOB, trimChar, value);
  }

  private Condition emitArrayComparison(
          Binary.BinaryOp operator, QueryPart leftPart, QueryPart rightPart) {
    return switch (operator) {
      // `x IN arr` becomes arr @> jsonb_build_array(x); for 'a' IN ['a','b'] this checks ["a","b"]
      // @> ["a"], which is true.
      case IN -> DSL.condition("{0} @> jsonb_build_array({1})",
              toJsonbField(rightPart), asField(leftPart));
      // Both sides go through toJsonbField, so a scalar on the right is tested as a single JSONB
      // value.
      case CONTAINS -> DSL.condition("{0} @> {1}",
              toJsonbField(leftPart), toJsonbField(rightPart));
      case OVERLAPS -> emitArrayOverlapCondition(leftPart, rightPart);
      default -> throw new IllegalStateException("Unhandled array operator: " + operator);
    };
  }

  private Condition emitArrayOverlapCondition(QueryPart leftPart, QueryPart rightPart) {
    Field<?> leftArray = toJsonbField(leftPart);
    Field<?> rightArray = toJsonbField(rightPart);

    // Each array is expanded into rows under the aliases l and r, with one column val holding each
    // element.
    Table<?> leftTable = DSL.table("jsonb_array_elements({0}) AS l(val)", leftArray);
    Table<?> rightTable = DSL.table("jsonb_array_elements({0}) AS r(val)", rightArray);

    Field<?> leftValue = DSL.field(DSL.name("l", "val"), SQLDataType.JSONB);
    Field<?> rightValue = DSL.field(DSL.name("r", "val"), SQLDataType.JSONB);

    Condition overlapCondition = DSL.condition("{0} = {1}", leftValue, rightValue);

    // True when any pair of elements is equal: [1,2] overlaps [2,3] through the pair (2, 2), while
    // [1] and [] yield no rows and so false.
    return DSL.exists(DSL.selectOne().from(leftTable).join(rightTable).on(overlapCondition));
  }

  @Override
  public Field<?> visitArrayLiteral(ArrayLiteral expr) {
    if (expr.elements().isEmpty()) {
      // An empty list is emitted as a literal empty JSONB array instead of a jsonb_build_array
      // call with no arguments.
      return DSL.field("'[]'::jsonb", SQLDataType.JSONB);
    }
    Field<?>[] elements = expr.elements().stream()
      .map(e -> asField(e.accept(this)))
      .toArray(Field<?>[]::new);

    // Elements that are columns or expressions are passed as function arguments, so the array is
    // built when the query runs.
    return DSL.function("jsonb_build_array", SQLDataType.JSONB, elements);
  }

  @Override
  public Field<?> visitArrayAccess(ArrayAccess expr) {
    // The array side is forced to JSONB so a scalar operand can still be indexed.
    Field<?> arrayField = toJsonbField(expr.array().accept(this));
    Field<?> indexField = asField(expr.index().accept(this));

    // The index expression is cast to int inside the SQL because a numeric literal is bound as
    // NUMERIC.
    return DSL.field(
      "jsonb_array_element({0}, ({1})::int)",
      SQLDataType.JSONB,
      arrayField, indexField
    );
  }

  /**
   * Convert a query part to a JSONB field, wrapping with to_jsonb() if needed.
   *
   * @param part query part to convert
   * @return field with JSONB data type
   */
  private Field<?> toJsonbField(QueryPart part) {
    Field<?> field = asField(part);
    // Fields already typed JSONB are returned as they are, so repeated calls never nest to_jsonb.
    if (SQLDataType.JSONB.equals(field.getDataType())) {
      return field;
    }
    // WRAP SCALAR VALUES IN to_jsonb() FOR ARRAY CONTEXT
    // When a scalar (string, number, etc.) appears in an array context
    // (overlap, containment or element access), it must be wrapped
    // in to_jsonb() to make it a JSONB value
    return DSL.field("to_jsonb({0})", SQLDataType.JSONB, field);
  }

  private Field<?> emitJsonValueCast(Call valCall, TypeSpec typeSpec) {
    String jsonPath = extractJsonPath(valCall);
    DataType<?> targetType = typeSpec.toDataType();

    // The slot must have been registered for this exact path string; a miss is treated as an
    // internal ordering error, not a user error.
    return pathCollector.getSlot(jsonPath)
      .map(slot -> DSL.field(
        "JSON_VALUE({0}, '$' RETURNING " + typeSpec.toSql() + " NULL ON EMPTY NULL ON ERROR)",
        targetType,
        DSL.field(DSL.name("md", slot.columnAlias()), SQLDataType.JSONB)
      ))
      .orElseThrow(() -> new IllegalStateException(
        "No JSONPath slot found for path '" + jsonPath + "'. Expected PathCollector to register val(...) call"
      ));
  }

  private String extractJsonPath(Call valCall) {
    // Zero or several arguments are rejected before singleArgument is called.
    if (valCall.arguments().size() != 1) {
      throw new IllegalArgumentException("val() requires exactly one argument for CAST");
    }

    Expr argument = valCall.singleArgument();

    // Only a string literal is accepted, since the path must be known while the SQL is built in
    // order to find its slot.
    if (argument instanceof Literal lit && lit.type() == Literal.LiteralType.STRING) {
      return lit.asString();
    }

    throw new IllegalArgumentException("val() must be called with a string literal JSONPath");
  }

  private Field<Integer> castToInteger(Field<?> field) {
    // Renders as a SQL CAST to integer, unlike coerce.
    return field.cast(SQLDataType.INTEGER);
  }
}
