/*
 * Converts an ANTLR filter parse tree into Expr nodes by recursive descent that follows the
 * grammar's precedence levels: or, and, not, comparison, concatenation, additive, multiplicative,
 * unary, cast, then primary. Each visit method takes one context, recurses into the next tighter
 * level and returns that level's node unchanged when no operator is present, so a lone operand
 * gets no wrapper node. Runs of the same binary level fold to the left into nested Binary nodes.
 * The builder holds no fields, and unsupported or malformed constructs surface as
 * IllegalStateException.
 */
package com.lanvivio.retrieval.filter.ast;

import com.lanvivio.retrieval.filter.FilterParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Builds Abstract Syntax Tree from ANTLR parse tree.
 * This is the main entry point for converting parsed filter expressions into AST.
 */
public final class AstBuilder {
    
    /**
     * Builds an AST from the root of an ANTLR parse tree.
     * 
     * @param parseContext the root FilterContext from the parser
     * @return the root AST node
     */
    public static Expr from(FilterParser.FilterContext parseContext) {
        // A new builder is made on each call, but it holds no fields, so it only gives access to
        // the instance visit methods.
        AstBuilder builder = new AstBuilder();
        // Only the root context's expr() child is read; nothing else on the FilterContext is
        // converted.
        return builder.visitExpr(parseContext.expr());
    }
    
    private Expr visitExpr(FilterParser.ExprContext ctx) {
        return visitOrExpr(ctx.orExpr());
    }
    
    private Expr visitOrExpr(FilterParser.OrExprContext ctx) {
        List<FilterParser.AndExprContext> andExprs = ctx.andExpr();
        // With one operand no OR node is built, so a plain "a" returns the and-level node itself.
        if (andExprs.size() == 1) {
            return visitAndExpr(andExprs.getFirst());
        }
        
        // Build left-associative tree for multiple OR operations
        Expr result = visitAndExpr(andExprs.getFirst());
        for (int i = 1; i < andExprs.size(); i++) {
            // Left fold: "a OR b OR c" becomes OR(OR(a, b), c). AND binds tighter because each OR
            // operand is a whole andExpr.
            result = new Binary(Binary.BinaryOp.OR, result, visitAndExpr(andExprs.get(i)));
        }
        return result;
    }
    
    private Expr visitAndExpr(FilterParser.AndExprContext ctx) {
        List<FilterParser.NotExprContext> notExprs = ctx.notExpr();
        if (notExprs.size() == 1) {
            return visitNotExpr(notExprs.getFirst());
        }
        
        // Build left-associative tree for multiple AND operations
        Expr result = visitNotExpr(notExprs.getFirst());
        for (int i = 1; i < notExprs.size(); i++) {
            // Same left fold as OR: "a AND b AND c" becomes AND(AND(a, b), c).
            result = new Binary(Binary.BinaryOp.AND, result, visitNotExpr(notExprs.get(i)));
        }
        return result;
    }
    
    private Expr visitNotExpr(FilterParser.NotExprContext ctx) {
        Expr inner = visitCmpExpr(ctx.cmpExpr());
        // NOT covers the whole comparison below it, so "NOT a = 1" becomes NOT(EQUAL(a, 1)) rather
        // than negating only a.
        return ctx.NOT() != null ? new Unary(Unary.UnaryOp.NOT, inner) : inner;
    }
    
    private Expr visitCmpExpr(FilterParser.CmpExprContext ctx) {
        // The left side is always a concatenation-level node. At most one suffix is used, and
        // suffixes are checked in this order: comparison, null test, IN list, array comparison.
        Expr left = visitConcatExpr(ctx.concatExpr());
        
        // Handle different types of comparison operations
        if (ctx.comparison() != null) {
            Binary.BinaryOp op = parseComparisonOp(ctx.comparison());
            Expr right = visitConcatExpr(ctx.comparison().concatExpr());
            return new Binary(op, left, right);
        }
        
        if (ctx.nullTest() != null) {
            boolean negated = ctx.nullTest().NOT() != null;
            // "x IS NOT NULL" yields IsNull.isNotNull(x). Negation lives in the IsNull node, not
            // in a Unary NOT.
            return negated ? IsNull.isNotNull(left) : IsNull.isNull(left);
        }
        
        if (ctx.inList() != null) {
            boolean negated = ctx.inList().NOT() != null;
            // Each IN-list entry is a full expression, so it may hold OR or AND. Entries are
            // converted independently and kept in source order.
            List<Expr> values = ctx.inList().expr().stream()
                .map(this::visitExpr)
                .collect(Collectors.toList());
            return negated ? InList.notIn(left, values) : InList.in(left, values);
        }
        
        if (ctx.arrayComparison() != null) {
            return applyArrayComparison(left, ctx.arrayComparison());
        }
        
        // With no suffix, a plain value expression passes through untouched.
        return left;
    }
    
    private Expr visitConcatExpr(FilterParser.ConcatExprContext ctx) {
        List<FilterParser.AddExprContext> addExprs = ctx.addExpr();
        if (addExprs.size() == 1) {
            return visitAddExpr(addExprs.getFirst());
        }
        
        // Build left-associative tree for multiple CONCAT operations
        Expr result = visitAddExpr(addExprs.getFirst());
        for (int i = 1; i < addExprs.size(); i++) {
            // Left fold: three operands become CONCAT(CONCAT(a, b), c).
            result = new Binary(Binary.BinaryOp.CONCAT, result, visitAddExpr(addExprs.get(i)));
        }
        return result;
    }
    
    private Expr applyArrayComparison(Expr left, FilterParser.ArrayComparisonContext ctx) {
        Expr right = visitConcatExpr(ctx.concatExpr());
        
        // An IN whose right side is a single expression becomes Binary IN, not the InList node.
        // NOT IN wraps it in a Unary NOT instead of using its own operator. CONTAINS and OVERLAPS
        // have no negated form here.
        if (ctx.IN() != null) {
            Binary arrayIn = new Binary(Binary.BinaryOp.IN, left, right);
            return ctx.NOT() != null ? new Unary(Unary.UnaryOp.NOT, arrayIn) : arrayIn;
        } else if (ctx.CONTAINS() != null) {
            return new Binary(Binary.BinaryOp.CONTAINS, left, right);
        } else if (ctx.OVERLAPS() != null) {
            return new Binary(Binary.BinaryOp.OVERLAPS, left, right);
        }
        
        // Reached only when the context carries none of the three keywords.
        throw new IllegalStateException("Unknown array comparison operator");
    }
    
    private Expr visitAddExpr(FilterParser.AddExprContext ctx) {
        List<FilterParser.MulExprContext> mulExprs = ctx.mulExpr();
        if (mulExprs.size() == 1) {
            return visitMulExpr(mulExprs.getFirst());
        }
        
        // Build left-associative tree for multiple ADD/SUBTRACT operations
        Expr result = visitMulExpr(mulExprs.getFirst());
        for (int i = 1; i < mulExprs.size(); i++) {
            // Operator tokens sit between operands in the child list, so the operator before
            // operand i is child 2i-1. For "a + b - c" the children are a, +, b, -, c, and i=2
            // reads child 3, "-".
            String opText = ctx.getChild((i - 1) * 2 + 1).getText();
            // Any token other than "+" is taken as subtraction.
            Binary.BinaryOp op = opText.equals("+") ? Binary.BinaryOp.ADD : Binary.BinaryOp.SUBTRACT;
            result = new Binary(op, result, visitMulExpr(mulExprs.get(i)));
        }
        return result;
    }
    
    private Expr visitMulExpr(FilterParser.MulExprContext ctx) {
        List<FilterParser.UnaryExprContext> unaryExprs = ctx.unaryExpr();
        if (unaryExprs.size() == 1) {
            return visitUnaryExpr(unaryExprs.getFirst());
        }
        
        // Build left-associative tree for multiple MULTIPLY/DIVIDE/MODULO operations
        Expr result = visitUnaryExpr(unaryExprs.getFirst());
        for (int i = 1; i < unaryExprs.size(); i++) {
            // Uses the same child indexing as the additive level, but an unexpected token throws
            // instead of falling back to a default.
            String opText = ctx.getChild((i - 1) * 2 + 1).getText();
            Binary.BinaryOp op = switch (opText) {
                case "*" -> Binary.BinaryOp.MULTIPLY;
                case "/" -> Binary.BinaryOp.DIVIDE;
                case "%" -> Binary.BinaryOp.MODULO;
                default -> throw new IllegalStateException("Unknown multiplicative operator: " + opText);
            };
            result = new Binary(op, result, visitUnaryExpr(unaryExprs.get(i)));
        }
        return result;
    }
    
    private Expr visitUnaryExpr(FilterParser.UnaryExprContext ctx) {
        Expr inner = visitCastExpr(ctx.castExpr());
        
        // More than one child means a leading sign token. Only child 0 is read, and anything but
        // "+" becomes MINUS, so "-x" yields MINUS(x).
        if (ctx.getChildCount() > 1) {
            String opText = ctx.getChild(0).getText();
            Unary.UnaryOp op = opText.equals("+") ? Unary.UnaryOp.PLUS : Unary.UnaryOp.MINUS;
            return new Unary(op, inner);
        }
        
        return inner;
    }

    private Expr visitCastExpr(FilterParser.CastExprContext ctx) {
        if (ctx.CAST() != null) {
            // The cast operand is a full expression. The target type is parsed on its own by
            // parseTypeSpec.
            Expr inner = visitExpr(ctx.expr());
            TypeSpec type = parseTypeSpec(ctx.typeSpec());
            return new Cast(inner, type);
        }
        return visitPrimary(ctx.primary());
    }
    
    private Expr visitPrimary(FilterParser.PrimaryContext ctx) {
        // Start with the base expression
        Expr result = visitPrimaryBase(ctx.primaryBase());

        // Apply any array access operations left-to-right
        for (FilterParser.ArrayIndexContext indexCtx : ctx.arrayIndex()) {
            Expr indexExpr = visitExpr(indexCtx.expr());
            // Indexes nest outward in source order: "a[1][2]" becomes ArrayAccess(ArrayAccess(a,
            // 1), 2).
            result = new ArrayAccess(result, indexExpr);
        }

        return result;
    }
    
    private Expr visitPrimaryBase(FilterParser.PrimaryBaseContext ctx) {
        // Alternatives are tested in a fixed order, and the first non-null child decides the node
        // type.
        if (ctx.literal() != null) {
            return visitLiteral(ctx.literal());
        }
        
        if (ctx.functionCall() != null) {
            return visitFunctionCall(ctx.functionCall());
        }
        
        if (ctx.extractExpr() != null) {
            return visitExtractExpr(ctx.extractExpr());
        }

        if (ctx.currentDateExpr() != null) {
            return visitCurrentDateExpr();
        }

        if (ctx.currentTimeExpr() != null) {
            return visitCurrentTimeExpr(ctx.currentTimeExpr());
        }

        if (ctx.charLengthExpr() != null) {
            return visitCharLengthExpr(ctx.charLengthExpr());
        }
        
        if (ctx.substringExpr() != null) {
            return visitSubstringExpr(ctx.substringExpr());
        }
        
        if (ctx.positionExpr() != null) {
            return visitPositionExpr(ctx.positionExpr());
        }
        
        if (ctx.trimExpr() != null) {
            return visitTrimExpr(ctx.trimExpr());
        }
        
        if (ctx.arrayLiteral() != null) {
            return visitArrayLiteral(ctx.arrayLiteral());
        }
        
        if (ctx.expr() != null) {
            // Parentheses are kept as a Paren node rather than dropped, so grouping stays visible
            // in the tree.
            return new Paren(visitExpr(ctx.expr()));
        }
        
        // Should not reach here
        throw new IllegalStateException("Unknown primary expression type");
    }
    
    private Expr visitArrayLiteral(FilterParser.ArrayLiteralContext ctx) {
        List<Expr> elements = new ArrayList<>();
        
        // Empty brackets produce an ArrayLiteral with an empty element list. The null check covers
        // a context that returns null for expr().
        if (ctx.expr() != null) {
            for (FilterParser.ExprContext elementCtx : ctx.expr()) {
                elements.add(visitExpr(elementCtx));
            }
        }
        
        return new ArrayLiteral(elements);
    }
    
    private Expr visitExtractExpr(FilterParser.ExtractExprContext ctx) {
        // The field name is upper-cased with Locale.ROOT, so the result does not depend on the
        // default locale's case rules.
        String field = ctx.extractField().getText().toUpperCase(Locale.ROOT);
        Expr value = visitExpr(ctx.expr());
        return new Extract(field, value);
    }

    private Expr visitCurrentDateExpr() {
        return new CurrentDate();
    }

    private Expr visitCurrentTimeExpr(FilterParser.CurrentTimeExprContext ctx) {
        // Without a precision token, CurrentTime gets null.
        if (ctx.NUMBER() == null) {
            return new CurrentTime(null);
        }
        String text = ctx.NUMBER().getText();
        // Text with a decimal point or exponent is rejected before parsing, so "3.0" and "1e2"
        // fail even though they are integral. A value beyond int range, such as "3000000000",
        // fails parseInt and is rethrown with the same message.
        if (text.contains(".") || text.contains("e") || text.contains("E")) {
            throw new IllegalStateException("CURRENT_TIME precision must be an integer literal");
        }
        try {
            int precision = Integer.parseInt(text);
            if (precision < 0) {
                throw new IllegalStateException("CURRENT_TIME precision must be non-negative");
            }
            return new CurrentTime(precision);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("CURRENT_TIME precision must be an integer literal", e);
        }
    }

    private Expr visitCharLengthExpr(FilterParser.CharLengthExprContext ctx) {
        Expr inner = visitExpr(ctx.expr());
        // Only the presence of USING is recorded; no token after USING is read here.
        boolean usingCharacters = ctx.USING() != null;
        return new CharLength(inner, usingCharacters);
    }
    
    private Expr visitSubstringExpr(FilterParser.SubstringExprContext ctx) {
        Expr source = visitExpr(ctx.source);
        // from and length stay null when their clause is absent; the Substring node exposes them
        // as Optionals.
        Expr from = null;
        Expr length = null;
        
        if (ctx.start != null) {
            from = visitExpr(ctx.start);
        }
        if (ctx.length != null) {
            length = visitExpr(ctx.length);
        }
        
        return new Substring(source, from, length);
    }
    
    private Expr visitPositionExpr(FilterParser.PositionExprContext ctx) {
        Expr needle = visitExpr(ctx.needle);
        Expr haystack = visitExpr(ctx.haystack);
        return new Position(needle, haystack);
    }
    
    private Expr visitTrimExpr(FilterParser.TrimExprContext ctx) {
        // A bare value with no spec, trim character or FROM becomes Trim(null, null, value).
        // Otherwise the spec text is upper-cased and matched with TrimSpec.valueOf, which throws
        // IllegalArgumentException for a name that is not an enum constant.
        if (ctx.value != null
                && ctx.spec == null
                && ctx.trimChar == null
                && ctx.FROM() == null) {
            return new Trim(null, null, visitExpr(ctx.value));
        }
        TrimSpec spec = null;
        if (ctx.spec != null) {
            String text = ctx.spec.getText().toUpperCase(Locale.ROOT);
            spec = TrimSpec.valueOf(text);
        }
        
        Expr trimChar = ctx.trimChar != null ? visitExpr(ctx.trimChar) : null;
        Expr value = visitExpr(ctx.value);
        
        return new Trim(spec, trimChar, value);
    }
    
    private Expr visitFunctionCall(FilterParser.FunctionCallContext ctx) {
        // Function names are lower-cased with Locale.ROOT, so "UPPER(x)" and "upper(x)" give the
        // same Call name. A call without an argument list gets an empty List.of().
        String name = ctx.IDENTIFIER().getText().toLowerCase(Locale.ROOT);
        List<Expr> arguments = ctx.argumentList() != null
                ? ctx.argumentList().expr().stream().map(this::visitExpr).collect(Collectors.toList())
                : List.of();
        return new Call(name, arguments);
    }

    private TypeSpec parseTypeSpec(FilterParser.TypeSpecContext ctx) {
        List<String> numbers = new ArrayList<>();
        // Type parameters are collected as raw token text, in source order, for TypeSpec.parse to
        // interpret.
        if (ctx.NUMBER() != null) {
            ctx.NUMBER().forEach(node -> numbers.add(node.getText()));
        }
        try {
            return TypeSpec.parse(ctx.IDENTIFIER().getText(), numbers);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("Invalid CAST target type: " + e.getMessage(), e);
        }
    }
    
    private Expr visitLiteral(FilterParser.LiteralContext ctx) {
        if (ctx.NUMBER() != null) {
            String text = ctx.NUMBER().getText();
            try {
                // A number with a fraction or exponent becomes a BigDecimal, and an integer tries
                // long first. "10" becomes a long 10 and "1.5" becomes BigDecimal 1.5. An integer
                // too large for long, such as "99999999999999999999", fails parseLong and drops
                // into the catch as a BigDecimal.
                if (text.contains(".") || text.contains("e") || text.contains("E")) {
                    return Literal.number(new BigDecimal(text));
                } else {
                    return Literal.number(Long.parseLong(text));
                }
            } catch (NumberFormatException e) {
                return Literal.number(new BigDecimal(text));
            }
        }
        
        if (ctx.STRING() != null) {
            String text = ctx.STRING().getText();
            // Unescape string content (remove quotes and process escape sequences)
            String content = text.substring(1, text.length() - 1);
            return Literal.string(unescapeString(content));
        }
        
        if (ctx.TRUE() != null) {
            return Literal.bool(true);
        }
        
        if (ctx.FALSE() != null) {
            return Literal.bool(false);
        }
        
        if (ctx.NULL() != null) {
            return Literal.nullValue();
        }
        
        throw new IllegalStateException("Unknown literal type");
    }
    
    private Binary.BinaryOp parseComparisonOp(FilterParser.ComparisonContext ctx) {
        // Handle LIKE/ILIKE operators explicitly
        if (ctx.LIKE() != null) {
            // A negated LIKE or ILIKE uses its own NOT_ operator rather than a Unary NOT wrapper.
            return ctx.NOT() != null ? Binary.BinaryOp.NOT_LIKE : Binary.BinaryOp.LIKE;
        }
        if (ctx.ILIKE() != null) {
            return ctx.NOT() != null ? Binary.BinaryOp.NOT_ILIKE : Binary.BinaryOp.ILIKE;
        }
        
        // Handle standard comparison operators
        String opText = ctx.getChild(0).getText();
        // Other operators are read from the comparison's first child. "=" and "==" both map to
        // EQUAL, and "!=" and "<>" both map to NOT_EQUAL.
        return switch (opText) {
            case "=", "==" -> Binary.BinaryOp.EQUAL;
            case "!=", "<>" -> Binary.BinaryOp.NOT_EQUAL;
            case "<" -> Binary.BinaryOp.LESS_THAN;
            case "<=" -> Binary.BinaryOp.LESS_EQUAL;
            case ">" -> Binary.BinaryOp.GREATER_THAN;
            case ">=" -> Binary.BinaryOp.GREATER_EQUAL;
            default -> throw new IllegalStateException("Unknown comparison operator: " + opText);
        };
    }
    
    private String unescapeString(String escaped) {
        // Basic escape sequence processing, done in a single pass so an escaped
        // backslash is not combined with the following character
        StringBuilder result = new StringBuilder(escaped.length());
        for (int i = 0; i < escaped.length(); i++) {
            char c = escaped.charAt(i);
            // A trailing lone backslash has no next character and is copied as is. Unknown escapes
            // keep the backslash, so \d stays \d. Because the pair is consumed together, the text
            // \\n yields a backslash followed by n, not a newline.
            if (c == '\\' && i + 1 < escaped.length()) {
                char next = escaped.charAt(++i);
                switch (next) {
                    case 'n' -> result.append('\n');
                    case 't' -> result.append('\t');
                    case 'r' -> result.append('\r');
                    case '\'', '"', '\\' -> result.append(next);
                    default -> result.append(c).append(next);
                }
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
