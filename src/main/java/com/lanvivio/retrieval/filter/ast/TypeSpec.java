/*
 * Turns a raw cast target name and its numeric arguments into a canonical type, then renders it as
 * SQL text or a jOOQ DataType. parse maps aliases through normalizeBase, parses up to two
 * integers, and has validate check them against the type, so a parsed spec always holds one of
 * thirteen canonical names. toSql and toDataType both switch on that name.
 */
package com.lanvivio.retrieval.filter.ast;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.jooq.DataType;
import org.jooq.impl.SQLDataType;
import org.jspecify.annotations.Nullable;

/**
 * Canonical type specification for CAST expressions.
 */
public record TypeSpec(String baseType, @Nullable Integer precision, @Nullable Integer scale) {
    /**
     * Only a null name is rejected here; alias mapping and parameter checks live in parse, so
     * direct construction skips them.
     */
    public TypeSpec {
        Objects.requireNonNull(baseType, "baseType");
    }

    public String toSql() {
        return switch (baseType) {
            // Precision alone gives numeric(10), and both give numeric(10,2); a scale without a
            // precision is dropped, because precision is tested first.
            case "numeric" -> precision == null ? "numeric"
                    : scale == null ? "numeric(" + precision + ")"
                    : "numeric(" + precision + "," + scale + ")";
            // Relies on precision being set, which validate requires for every parsed varchar
            // spec.
            case "varchar" -> "varchar(" + precision + ")";
            case "double precision" -> "double precision";
            // Parsed specs of these remaining types never carry parameters, so only the canonical
            // name, such as timestamptz, is printed.
            default -> precision == null ? baseType : baseType + "(" + precision + ")";
        };
    }

    /**
     * text maps to CLOB and inet to VARCHAR, so both carry String values on the jOOQ side.
     */
    public DataType<?> toDataType() {
        DataType<?> base = switch (baseType) {
            case "numeric" -> precision == null
                    ? SQLDataType.NUMERIC
                    : scale == null
                    ? SQLDataType.NUMERIC.precision(precision)
                    : SQLDataType.NUMERIC.precision(precision, scale);
            case "integer" -> SQLDataType.INTEGER;
            case "bigint" -> SQLDataType.BIGINT;
            case "double precision" -> SQLDataType.DOUBLE;
            case "real" -> SQLDataType.REAL;
            case "boolean" -> SQLDataType.BOOLEAN;
            case "text" -> SQLDataType.CLOB;
            // Unlike toSql, a missing length is tolerated here and yields plain VARCHAR.
            case "varchar" -> precision == null ? SQLDataType.VARCHAR : SQLDataType.VARCHAR.length(precision);
            case "date" -> SQLDataType.DATE;
            case "timestamp" -> SQLDataType.TIMESTAMP;
            case "timestamptz" -> SQLDataType.TIMESTAMPWITHTIMEZONE;
            case "uuid" -> SQLDataType.UUID;
            case "inet" -> SQLDataType.VARCHAR;
            default -> throw new IllegalStateException("Unhandled SQL type: " + baseType);
        };
        return base;
    }

    /**
     * Arguments past the second are ignored, and an empty list gives no precision or scale;
     * ("DECIMAL", ["10", "2"]) yields numeric with precision 10 and scale 2.
     */
    public static TypeSpec parse(@Nullable String rawName, List<String> numericArgs) {
        if (rawName == null || rawName.isBlank()) {
            throw new IllegalArgumentException("Type name cannot be empty");
        }
        String normalized = normalizeBase(rawName);
        Integer first = numericArgs.size() > 0 ? parseInteger(numericArgs.get(0)) : null;
        Integer second = numericArgs.size() > 1 ? parseInteger(numericArgs.get(1)) : null;
        // Runs after alias mapping, so int with an argument fails with "integer does not accept
        // parameters".
        validate(normalized, first, second);
        return new TypeSpec(normalized, first, second);
    }

    private static void validate(String base, @Nullable Integer first, @Nullable Integer second) {
        switch (base) {
            case "varchar" -> {
                if (first == null) {
                    throw new IllegalArgumentException("varchar requires a length");
                }
                if (second != null) {
                    throw new IllegalArgumentException("varchar accepts a single length parameter");
                }
            }
            case "numeric" -> {
                // both precision and scale optional
            }
            case "integer", "bigint", "double precision", "real", "boolean", "text", "date",
                    "timestamp", "timestamptz", "uuid", "inet" -> {
                if (first != null || second != null) {
                    throw new IllegalArgumentException(base + " does not accept parameters");
                }
            }
            default -> throw new IllegalArgumentException("Unsupported cast target type: " + base);
        }
    }

    /**
     * Wraps the parse failure so that bad arguments such as "ten", "3.5" or a value beyond int
     * range raise IllegalArgumentException, the same type parse throws elsewhere.
     */
    private static Integer parseInteger(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Type parameter must be an integer: " + text, ex);
        }
    }

    /**
     * Root locale keeps lowercasing independent of the default locale; matching is exact, so
     * leading, trailing or doubled spaces fail.
     */
    private static String normalizeBase(String raw) {
        String value = raw.toLowerCase(Locale.ROOT);
        return switch (value) {
            case "numeric", "decimal" -> "numeric";
            case "integer", "int" -> "integer";
            case "bigint", "int8" -> "bigint";
            case "double precision", "double" -> "double precision";
            case "real", "float4" -> "real";
            case "boolean", "bool" -> "boolean";
            case "text" -> "text";
            case "varchar", "character varying" -> "varchar";
            case "date" -> "date";
            case "timestamp" -> "timestamp";
            case "timestamptz", "timestamp with time zone", "timestamp with timezone" -> "timestamptz";
            case "uuid" -> "uuid";
            case "inet" -> "inet";
            default -> throw new IllegalArgumentException("Unsupported cast target type: " + raw);
        };
    }
}
