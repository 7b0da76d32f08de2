/*
 * Translates function calls from the filter AST into jOOQ query parts for a PostgreSQL-style
 * dialect. emitCall lowercases the name and dispatches to a per-function method. Each such method
 * checks the argument count and turns each argument into a jOOQ field by passing it back through
 * the shared PredicateEmitter visitor. It then casts the field to the type the SQL function
 * expects and wraps the result in DSL.function or a templated DSL.field or DSL.condition. val()
 * and exists() read the emitter's path collector and table alias instead, so val() only works once
 * the collector has registered the path's slot.
 */
package com.lanvivio.retrieval.sql.emit;

import com.lanvivio.retrieval.filter.ast.Call;
import com.lanvivio.retrieval.filter.ast.Expr;
import com.lanvivio.retrieval.filter.ast.Literal;

import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.JSONB;
import org.jooq.QueryPart;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

/**
 * Emits jOOQ fields/conditions for function calls used inside filter expressions.
 *
 * <p>This helper delegates to the surrounding {@link PredicateEmitter} when it needs
 * to translate argument expressions (literals, identifiers, nested calls) into
 * jOOQ {@link QueryPart} snippets before constructing trusted SQL fragments.</p>
 */
public final class CallEmitter {
  /**
   * The shared emitter: it is the visitor that translates argument expressions, and its path
   * collector and table alias are read by val() and exists().
   */
  private final PredicateEmitter predicateEmitter;

  public CallEmitter(final PredicateEmitter predicateEmitter) {
    this.predicateEmitter = predicateEmitter;
  }

  /**
   * Returns a Condition for exists, isfinite and isnan and a Field for every other name, which is
   * why the declared type is QueryPart.
   */
  public QueryPart emitCall(final Call call) {
    // Locale.ROOT keeps the lowercasing independent of the default locale, so UPPER, Upper and
    // upper all select the same case.
    final String functionName = call.name().toLowerCase(Locale.ROOT);
    return switch (functionName) {
      case "val" -> emitVal(call);
      case "exists" -> emitExists(call);
      case "to_timestamp" -> emitToTimestamp(call);
      case "current_timestamp" -> emitCurrentTimestamp(call);
      case "now" -> emitNow(call);
      case "date_trunc" -> emitDateTrunc(call);
      case "upper" -> emitUpper(call);
      case "lower" -> emitLower(call);
      case "octet_length" -> emitOctetLength(call);
      case "replace" -> emitReplace(call);
      case "regexp_replace" -> emitRegexpReplace(call);
      case "string_agg" -> emitStringAgg(call);
      case "array_length" -> emitArrayLength(call);
      case "abs" -> unaryNumericFunction("abs", call);
      case "sign" -> unaryNumericFunction("sign", call);
      case "ceil" -> unaryNumericFunction("ceil", call);
      case "ceiling" -> unaryNumericFunction("ceiling", call);
      case "floor" -> unaryNumericFunction("floor", call);
      case "round" -> emitRound(call);
      case "trunc" -> emitTrunc(call);
      case "mod" -> emitMod(call);
      case "power" -> binaryNumericFunction("power", call);
      case "sqrt" -> unaryDoubleFunction("sqrt", call);
      case "exp" -> unaryDoubleFunction("exp", call);
      case "ln" -> unaryDoubleFunction("ln", call);
      case "log10" -> unaryDoubleFunction("log10", call);
      case "log" -> emitLog(call);
      case "greatest" -> emitGreatest(call);
      case "least" -> emitLeast(call);
      case "width_bucket" -> emitWidthBucket(call);
      case "cbrt" -> unaryDoubleFunction("cbrt", call);
      case "isfinite" -> emitIsFinite(call);
      case "isnan" -> emitIsNan(call);
      case "pi" -> emitPi(call);
      case "radians" -> unaryDoubleFunction("radians", call);
      case "degrees" -> unaryDoubleFunction("degrees", call);
      // Any name not listed here throws, including SQL functions the database itself would know.
      default -> throw new IllegalArgumentException("Unknown function: " + functionName);
    };
  }

  /**
   * Does no JSON extraction itself: it returns a reference to the column alias the collector
   * assigned to the path, e.g. val('severity') becomes the JSONB field metadata_0 when severity
   * was the first path collected.
   */
  private Field<JSONB> emitVal(final Call call) {
    if (call.arguments().size() != 1) {
      throw new IllegalArgumentException("val() requires exactly 1 argument");
    }
    final Expr arg = call.singleArgument();
    if (arg instanceof Literal literal && literal.type() == Literal.LiteralType.STRING) {
      final String jsonPath = literal.asString();
      // The lookup uses the literal text exactly as written, so it must match the string the
      // collector registered with ensureSlot.
      final Optional<PathCollector.Slot> slotOpt = predicateEmitter.pathCollector.getSlot(jsonPath);
      if (slotOpt.isPresent()) {
        return DSL.field(slotOpt.get()
            .columnAlias(), SQLDataType.JSONB);
      }
      // Reaching here means emission ran before collection, or on a tree the collector never
      // visited.
      throw new IllegalStateException("No JSONPath slot found for path '" + jsonPath
          + "'. This usually means the PathCollector did not register a slot for that path "
          + "before emitVal() was called.");
    }
    throw new IllegalArgumentException("val() requires a string literal JSONPath");
  }

  private Condition emitExists(final Call call) {
    if (call.arguments()
        .size() != 1) {
      throw new IllegalArgumentException("exists() requires exactly 1 argument");
    }
    final Expr arg = call.singleArgument();
    if (arg instanceof Literal literal && literal.type() == Literal.LiteralType.STRING) {
      // The metadata column is qualified with the emitter's table alias, so the condition refers
      // to that aliased table's row.
      final Field<JSONB> metadata = DSL.field(DSL.name(predicateEmitter.tableAlias, "metadata"), SQLDataType.JSONB);
      final String jsonPath = literal.asString();
      // The path is trimmed and sent as a bound VARCHAR parameter rather than spliced into the SQL
      // text, so leading or trailing spaces do not change which path is tested.
      return DSL.condition("lanvivio.jsonb_path_exists_safe({0}, {1})", metadata, DSL.val(jsonPath.trim(),
          SQLDataType.VARCHAR));
    }
    throw new IllegalArgumentException("exists() requires a string literal JSONPath");
  }

  private Field<?> emitCurrentTimestamp(final Call call) {
    final int argCount = call.arguments()
        .size();
    // With no arguments the keyword is emitted bare, without parentheses.
    if (argCount == 0) {
      return DSL.field("current_timestamp", SQLDataType.TIMESTAMPWITHTIMEZONE);
    }
    if (argCount == 1) {
      final Expr precisionExpr = call.arguments()
          .get(0);
      if (precisionExpr instanceof Literal literal && literal.isNumeric()) {
        final Object value = literal.value();
        // The literal's text is placed into the SQL string itself, e.g. a numeric literal 3 yields
        // current_timestamp(3).
        return DSL.field("current_timestamp(" + value.toString() + ")", SQLDataType.TIMESTAMPWITHTIMEZONE);
      }
      throw new IllegalArgumentException("current_timestamp(integer) requires a numeric literal precision argument");
    }
    throw new IllegalArgumentException("current_timestamp() accepts at most one argument");
  }

  private Field<?> emitNow(final Call call) {
    if (!call.arguments()
        .isEmpty()) {
      throw new IllegalArgumentException("now() does not accept arguments");
    }
    return DSL.field("now()", SQLDataType.TIMESTAMPWITHTIMEZONE);
  }

  private Field<?> emitDateTrunc(final Call call) {
    final int argCount = call.arguments()
        .size();
    if (argCount != 2 && argCount != 3) {
      throw new IllegalArgumentException("date_trunc() expects 2 or 3 arguments");
    }
    final Expr precisionExpr = call.arguments()
        .get(0);
    // The precision unit must be a string literal such as 'day', and it is sent as a bound value.
    if (!(precisionExpr instanceof Literal literal) || literal.type() != Literal.LiteralType.STRING) {
      throw new IllegalArgumentException("date_trunc() requires the first argument to be a string literal");
    }
    final String precision = literal.asString();
    // The second argument is translated by the shared visitor with no cast, so it keeps its own
    // type.
    final QueryPart valuePart = call.arguments()
        .get(1)
        .accept(predicateEmitter);
    if (!(valuePart instanceof Field<?> valueField)) {
      throw new IllegalArgumentException("date_trunc() requires a field-compatible second argument");
    }
    if (argCount == 2) {
      // The two-argument form declares the result with the input field's own data type.
      final Field<?> result = DSL.function("date_trunc", valueField.getDataType(), DSL.val(precision), valueField);
      return result;
    }
    final Expr zoneExpr = call.arguments()
        .get(2);
    if (zoneExpr instanceof Literal zoneLiteral && zoneLiteral.type() == Literal.LiteralType.STRING) {
      // The three-argument form always declares timestamptz and passes the zone name as a bound
      // value.
      return DSL.function("date_trunc", SQLDataType.TIMESTAMPWITHTIMEZONE, DSL.val(precision), valueField, DSL.val(zoneLiteral.asString()));
    }
    throw new IllegalArgumentException("date_trunc(type, timestamptz, zone) requires the third argument to be a string literal zone");
  }

  private Field<?> emitUpper(final Call call) {
    ensureArgumentCount(call, 1, "upper");
    final Field<?> value = toStringField(call.singleArgument());
    // The string helpers cast their inputs to CLOB through toStringField, so numeric or JSONB
    // arguments are converted to text before the call.
    return DSL.field("upper({0})", SQLDataType.CLOB, value);
  }

  private Field<?> emitLower(final Call call) {
    ensureArgumentCount(call, 1, "lower");
    final Field<?> value = toStringField(call.singleArgument());
    return DSL.field("lower({0})", SQLDataType.CLOB, value);
  }

  private Field<?> emitOctetLength(final Call call) {
    ensureArgumentCount(call, 1, "octet_length");
    final Field<?> value = toStringField(call.singleArgument());
    // octet_length counts bytes of the text cast, not characters.
    return DSL.field("octet_length({0})", SQLDataType.INTEGER, value);
  }

  private Field<?> emitReplace(final Call call) {
    ensureArgumentCount(call, 3, "replace");
    final Field<?> source = toStringField(call.arguments().get(0));
    final Field<?> from = toStringField(call.arguments().get(1));
    final Field<?> to = toStringField(call.arguments().get(2));
    return DSL.function("replace", SQLDataType.CLOB, source, from, to);
  }

  private Field<?> emitRegexpReplace(final Call call) {
    final int argCount = call.arguments().size();
    if (argCount != 3 && argCount != 4) {
      throw new IllegalArgumentException("regexp_replace() expects 3 or 4 arguments");
    }
    final Field<?> source = toStringField(call.arguments().get(0));
    final Field<?> pattern = toStringField(call.arguments().get(1));
    final Field<?> replacement = toStringField(call.arguments().get(2));
    if (argCount == 3) {
      return DSL.function("regexp_replace", SQLDataType.CLOB, source, pattern, replacement);
    }
    // The optional fourth argument is the flags string, cast to text like the others.
    final Field<?> flags = toStringField(call.arguments().get(3));
    return DSL.function("regexp_replace", SQLDataType.CLOB, source, pattern, replacement, flags);
  }

  private Field<?> emitStringAgg(final Call call) {
    ensureArgumentCount(call, 2, "string_agg");
    final Field<?> value = toStringField(call.arguments().get(0));
    final Field<?> delimiter = toStringField(call.arguments().get(1));
    return DSL.field("string_agg({0}, {1})", SQLDataType.CLOB, value, delimiter);
  }

  private Field<?> emitArrayLength(final Call call) {
    ensureArgumentCount(call, 1, "array_length");
    // The argument is taken as JSONB, so this measures a JSON array such as a val() column rather
    // than a SQL array; e.g. a value [1,2,3] gives 3.
    final Field<?> array = toJsonbField(call.arguments().get(0));
    return DSL.field("jsonb_array_length({0})", SQLDataType.INTEGER, array);
  }

  private Field<?> emitToTimestamp(final Call call) {
    final int argCount = call.arguments().size();
    // One argument is cast to NUMERIC and read as epoch seconds; two arguments are a text value
    // and a text format string.
    if (argCount == 1) {
      final Field<?> value = toNumericField(call.singleArgument());
      return DSL.function("to_timestamp", SQLDataType.TIMESTAMPWITHTIMEZONE, value);
    }
    if (argCount == 2) {
      final Field<?> valueField = toStringField(call.arguments().get(0));
      final Field<?> formatField = toStringField(call.arguments().get(1));
      return DSL.function("to_timestamp", SQLDataType.TIMESTAMPWITHTIMEZONE, valueField, formatField);
    }
    throw new IllegalArgumentException("to_timestamp() expects 1 or 2 arguments");
  }

  /**
   * Shared by abs, sign, ceil, ceiling and floor: the argument is cast to NUMERIC and the result
   * is declared NUMERIC.
   */
  private Field<?> unaryNumericFunction(final String functionName, final Call call) {
    ensureArgumentCount(call, 1, functionName);
    final Field<?> value = toNumericField(call.singleArgument());
    return DSL.function(functionName, SQLDataType.NUMERIC, value);
  }

  /**
   * Used where the function is wanted in double precision (sqrt, exp, ln, cbrt and others); the
   * argument is cast to DOUBLE first.
   */
  private Field<?> unaryDoubleFunction(final String functionName, final Call call) {
    ensureArgumentCount(call, 1, functionName);
    final Field<?> value = toDoubleField(call.singleArgument());
    return DSL.function(functionName, SQLDataType.DOUBLE, value);
  }

  private Field<?> binaryNumericFunction(final String functionName, final Call call) {
    if (call.arguments().size() != 2) {
      throw new IllegalArgumentException(functionName + "() requires exactly 2 argument(s)");
    }
    final Field<?> left = toNumericField(call.arguments().get(0));
    final Field<?> right = toNumericField(call.arguments().get(1));
    return DSL.function(functionName, SQLDataType.NUMERIC, left, right);
  }

  private Field<?> emitRound(final Call call) {
    final int argCount = call.arguments().size();
    if (argCount == 1) {
      final Field<?> value = toNumericField(call.singleArgument());
      return DSL.function("round", SQLDataType.NUMERIC, value);
    }
    if (argCount == 2) {
      final Field<?> value = toNumericField(call.arguments().get(0));
      // The scale is cast to INTEGER, e.g. round(3.14159, 2) gives 3.14.
      final Field<?> scale = toIntegerField(call.arguments().get(1));
      return DSL.function("round", SQLDataType.NUMERIC, value, scale);
    }
    throw new IllegalArgumentException("round() expects 1 or 2 arguments");
  }

  private Field<?> emitTrunc(final Call call) {
    final int argCount = call.arguments().size();
    if (argCount == 1) {
      final Field<?> value = toNumericField(call.singleArgument());
      return DSL.function("trunc", SQLDataType.NUMERIC, value);
    }
    if (argCount == 2) {
      final Field<?> value = toNumericField(call.arguments().get(0));
      // As with round, a negative scale cuts to the left of the decimal point, e.g. trunc(1234.5,
      // -2) gives 1200.
      final Field<?> scale = toIntegerField(call.arguments().get(1));
      return DSL.function("trunc", SQLDataType.NUMERIC, value, scale);
    }
    throw new IllegalArgumentException("trunc() expects 1 or 2 arguments");
  }

  private Field<?> emitMod(final Call call) {
    if (call.arguments().size() != 2) {
      throw new IllegalArgumentException("mod() requires exactly 2 argument(s)");
    }
    final Field<?> left = toNumericField(call.arguments().get(0));
    final Field<?> right = toNumericField(call.arguments().get(1));
    // Both operands are cast to NUMERIC, e.g. mod(10, 3) yields 1.
    return DSL.field("mod({0}, {1})", SQLDataType.NUMERIC, left, right);
  }

  private Field<?> emitGreatest(final Call call) {
    if (call.arguments().size() < 2) {
      throw new IllegalArgumentException("greatest() requires at least two arguments");
    }
    // Every argument is cast to NUMERIC, so mixed integer and decimal inputs compare as numbers.
    final Field<?>[] fields = call.arguments()
        .stream()
        .map(this::toNumericField)
        .toArray(Field[]::new);
    // One numbered placeholder is built per argument so the template lines up with the fields
    // array.
    final String placeholders = placeholders(fields.length);
    // Casting to Object[] hands the array over as the bindings varargs, with each element filling
    // the placeholder of its index.
    return DSL.field("greatest(" + placeholders + ")", SQLDataType.NUMERIC, (Object[]) fields);
  }

  private Field<?> emitLeast(final Call call) {
    if (call.arguments().size() < 2) {
      throw new IllegalArgumentException("least() requires at least two arguments");
    }
    final Field<?>[] fields = call.arguments()
        .stream()
        .map(this::toNumericField)
        .toArray(Field[]::new);
    final String placeholders = placeholders(fields.length);
    return DSL.field("least(" + placeholders + ")", SQLDataType.NUMERIC, (Object[]) fields);
  }

  private Field<?> emitWidthBucket(final Call call) {
    if (call.arguments().size() != 4) {
      throw new IllegalArgumentException("width_bucket() expects exactly 4 arguments");
    }
    final Field<?> operand = toNumericField(call.arguments().get(0));
    final Field<?> low = toNumericField(call.arguments().get(1));
    final Field<?> high = toNumericField(call.arguments().get(2));
    final Field<?> count = toIntegerField(call.arguments().get(3));
    // NULLIF turns a NaN operand or bound into SQL NULL, so that input yields a NULL bucket rather
    // than reaching width_bucket as NaN.
    final Field<?> safeOperand = DSL.field("NULLIF({0}, 'NaN'::numeric)", SQLDataType.NUMERIC, operand);
    final Field<?> safeLow = DSL.field("NULLIF({0}, 'NaN'::numeric)", SQLDataType.NUMERIC, low);
    final Field<?> safeHigh = DSL.field("NULLIF({0}, 'NaN'::numeric)", SQLDataType.NUMERIC, high);
    // The bucket count is cast to INTEGER and not NaN-guarded. Example: width_bucket(5, 0, 10, 5)
    // uses buckets 2 wide, so 5 falls in bucket 3.
    return DSL.function("width_bucket", SQLDataType.INTEGER, safeOperand, safeLow, safeHigh, count);
  }

  private Field<?> emitLog(final Call call) {
    if (call.arguments()
        .size() == 1) {
      // With one argument the double-precision log is used, which is base 10 in PostgreSQL, e.g.
      // log(100) gives 2.
      return unaryDoubleFunction("log", call);
    }
    if (call.arguments()
        .size() == 2) {
      // Two arguments are base then value, both NUMERIC, e.g. log(2, 8) gives 3.
      final Field<?> base = toNumericField(call.arguments()
          .get(0));
      final Field<?> value = toNumericField(call.arguments()
          .get(1));
      return DSL.function("log", SQLDataType.NUMERIC, base, value);
    }
    throw new IllegalArgumentException("log() expects 1 or 2 arguments");
  }

  private Condition emitIsFinite(final Call call) {
    ensureArgumentCount(call, 1, "isfinite");
    final Field<?> value = toDoubleField(call.singleArgument());
    // The value fills {0} three times to compare against NaN and both infinities. A NULL input
    // makes the whole condition NULL rather than false.
    return DSL.condition(
        "({0} <> 'NaN'::float8 AND {0} <> 'infinity'::float8 AND {0} <> '-infinity'::float8)",
        value);
  }

  private Condition emitIsNan(final Call call) {
    ensureArgumentCount(call, 1, "isnan");
    final Field<?> value = toDoubleField(call.singleArgument());
    // This relies on PostgreSQL's float8 comparison treating NaN as equal to NaN.
    return DSL.condition("({0} = 'NaN'::float8)", value);
  }

  private Field<?> emitPi(final Call call) {
    if (!call.arguments()
        .isEmpty()) {
      throw new IllegalArgumentException("pi() does not accept arguments");
    }
    return DSL.field("pi()", SQLDataType.DOUBLE);
  }

  /**
   * A count of 3 gives "{0}, {1}, {2}"; a count of 0 would give an empty string, though the
   * callers pass at least 2.
   */
  private String placeholders(final int count) {
    return IntStream.range(0, count)
        .mapToObj(i -> "{" + i + "}")
        .collect(Collectors.joining(", "));
  }

  private void ensureArgumentCount(final Call call, final int expected, final String name) {
    if (call.arguments().size() != expected) {
      throw new IllegalArgumentException(name + "() requires exactly " + expected + " argument(s)");
    }
  }

  /**
   * An argument the visitor turns into something other than a Field, such as a bare Condition, is
   * rejected here.
   */
  private Field<?> toField(final Expr expr) {
    final QueryPart part = expr.accept(predicateEmitter);
    if (part instanceof Field<?> field) {
      return field;
    }
    throw new IllegalArgumentException("Expected field-compatible argument");
  }

  private Field<?> toStringField(final Expr expr) {
    // The to*Field helpers always add a cast, even when the field already has the target type.
    return toField(expr).cast(SQLDataType.CLOB);
  }

  private Field<?> toNumericField(final Expr expr) {
    return toField(expr).cast(SQLDataType.NUMERIC);
  }

  private Field<?> toDoubleField(final Expr expr) {
    return toField(expr).cast(SQLDataType.DOUBLE);
  }

  private Field<?> toIntegerField(final Expr expr) {
    return toField(expr).cast(SQLDataType.INTEGER);
  }

  /**
   * Unlike the other helpers it checks the type first: a JSONB field such as a val() column passes
   * through unchanged, while anything else is wrapped in to_jsonb.
   */
  private Field<?> toJsonbField(final Expr expr) {
    final Field<?> field = toField(expr);
    if (SQLDataType.JSONB.equals(field.getDataType())) {
      return field;
    }
    return DSL.field("to_jsonb({0})", SQLDataType.JSONB, field);
  }
}
