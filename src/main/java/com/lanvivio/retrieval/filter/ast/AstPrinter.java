/*
 * Renders an Expr tree as indented text, one node per line, with box-drawing branch connectors.
 * Each visit prints its node's label, then for each child prints a connector and lets the child
 * finish that same line. The mutable indent field holds the prefix for deeper lines. Every visit
 * that changes indent saves the old value and restores it before returning, so siblings start from
 * the same prefix. Instances are created only inside the static entry points, so each print starts
 * with an empty indent.
 */
package com.lanvivio.retrieval.filter.ast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * A tree printer for the AST, useful for debugging and visualization.
 */
public final class AstPrinter implements ExprVoidVisitor {
    
    private final PrintStream out;
    /**
     * Prefix for branch lines below the current node. It is built per ancestor level from "│  "
     * when more siblings follow and blank spaces when none do.
     */
    private String indent = "";
    
    private AstPrinter(PrintStream out) {
        this.out = out;
    }
    
    /**
     * Prints an AST expression to the console.
     * @param expr the expression to print
     */
    public static void print(Expr expr) {
        print(expr, System.out);
    }
    
    /**
     * Prints an AST expression to the specified output stream.
     * @param expr the expression to print
     * @param out the output stream
     */
    public static void print(Expr expr, PrintStream out) {
        AstPrinter printer = new AstPrinter(out);
        // The root is printed with no connector, so its label starts at column 0.
        expr.accept(printer);
        // Flushes so the text has been handed to the stream before the call returns.
        out.flush();
    }
    
    /**
     * Returns a string representation of the AST expression.
     * @param expr the expression to print
     * @return the string representation
     */
    public static String toString(Expr expr) {
        StringBuilder sb = new StringBuilder();
        // The overridden write sends each chunk into sb, decoded as UTF-8, instead of keeping it
        // in the byte buffer.
        PrintStream ps = new PrintStream(new ByteArrayOutputStream() {
            @Override
            public synchronized void write(byte[] b, int off, int len) {
                sb.append(new String(b, off, len, StandardCharsets.UTF_8));
            }
        });
        print(expr, ps);
        return sb.toString();
    }
    
    @Override
    public void visitBinary(Binary expr) {
        // No prefix is printed here, because the parent has already printed this node's connector
        // on the same line.
        out.println("Binary(" + expr.operator() + ")");
        String oldIndent = indent;
        indent = oldIndent + "   ";
        
        // The left child gets "├─ ", and its deeper lines get "│  " so the vertical bar runs down
        // to the right child's "└─ ". A root AND over two literals prints "Binary(AND)", then "
        // ├─ Literal…", then "   └─ Literal…".
        out.print(indent + "├─ ");
        indent = oldIndent + "   │  ";
        expr.left().accept(this);
        
        indent = oldIndent + "   ";
        out.print(indent + "└─ ");
        // The right child is last, so its deeper lines get blank padding instead of a bar.
        indent = oldIndent + "      ";
        expr.right().accept(this);
        
        indent = oldIndent;
    }
    
    @Override
    public void visitUnary(Unary expr) {
        out.println("Unary(" + expr.operator() + ")");
        String oldIndent = indent;
        indent = oldIndent + "   ";
        
        out.print(indent + "└─ ");
        indent = oldIndent + "      ";
        expr.operand().accept(this);
        
        indent = oldIndent;
    }
    
    @Override
    public void visitCall(Call expr) {
        out.println("Call(" + expr.name() + ")");
        // With no arguments, only the Call line is printed.
        if (!expr.arguments().isEmpty()) {
            String oldIndent = indent;
            for (int i = 0; i < expr.arguments().size(); i++) {
                boolean isLast = i == expr.arguments().size() - 1;
                indent = oldIndent + "   ";
                out.print(indent + (isLast ? "└─ " : "├─ "));
                // The last argument's subtree gets blank continuation because no sibling line
                // follows below it.
                indent = oldIndent + "   " + (isLast ? "   " : "│  ");
                expr.arguments().get(i).accept(this);
            }
            indent = oldIndent;
        }
    }
    
    @Override
    public void visitLiteral(Literal expr) {
        // A null value is shown as "null". String values are wrapped in double quotes without
        // escaping quotes or line breaks inside them.
        String valueStr = expr.value() != null ? expr.value().toString() : "null";
        if (expr.type() == Literal.LiteralType.STRING) {
            valueStr = "\"" + valueStr + "\"";
        }
        out.println("Literal(" + expr.type() + "): " + valueStr);
    }
    
    @Override
    public void visitParen(Paren expr) {
        out.println("Paren");
        String oldIndent = indent;
        indent = oldIndent + "   ";
        
        out.print(indent + "└─ ");
        indent = oldIndent + "      ";
        expr.inner().accept(this);
        
        indent = oldIndent;
    }
    
    @Override
    public void visitIsNull(IsNull expr) {
        out.println("IsNull(negated=" + expr.negated() + ")");
        String oldIndent = indent;
        indent = oldIndent + "   ";
        
        out.print(indent + "└─ ");
        indent = oldIndent + "      ";
        expr.operand().accept(this);
        
        indent = oldIndent;
    }
    
    @Override
    public void visitInList(InList expr) {
        out.println("InList(negated=" + expr.negated() + ", " + expr.values().size() + " values)");
        String oldIndent = indent;
        
        // Print operand
        indent += "   ";
        // The operand uses "└─ " only when no values follow. Otherwise it uses "├─ " with a "│"
        // continuation.
        out.print(indent + (expr.values().isEmpty() ? "└─ " : "├─ "));
        indent += expr.values().isEmpty() ? "   " : "│  ";
        expr.operand().accept(this);
        
        // Print values
        for (int i = 0; i < expr.values().size(); i++) {
            boolean isLast = i == expr.values().size() - 1;
            indent = oldIndent + "   ";
            out.print(indent + (isLast ? "└─ " : "├─ ") + "value[" + i + "]: ");
            // The 10-character padding lines up deeper lines under a single-digit label such as
            // "value[0]: ".
            indent += isLast ? "          " : "│         ";
            expr.values().get(i).accept(this);
        }
        
        indent = oldIndent;
    }
    
    @Override
    public void visitCast(Cast expr) {
        out.println("Cast(type=" + expr.type().toSql() + ")");
        String oldIndent = indent;
        indent = oldIndent + "   ";
        out.print(indent + "└─ ");
        indent = oldIndent + "      ";
        expr.expression().accept(this);
        indent = oldIndent;
    }

    @Override
    public void visitExtract(Extract expr) {
        out.println("Extract(field=" + expr.field() + ")");
        String oldIndent = indent;
        indent = oldIndent + "   ";
        out.print(indent + "└─ ");
        indent = oldIndent + "      ";
        expr.expression().accept(this);
        indent = oldIndent;
    }

    @Override
    public void visitCurrentDate(CurrentDate expr) {
        out.println("CurrentDate");
    }

    @Override
    public void visitCurrentTime(CurrentTime expr) {
        // An absent precision is shown as "default".
        out.println("CurrentTime(precision="
            + expr.precision().map(Object::toString).orElse("default") + ")");
    }

    @Override
    public void visitCharLength(CharLength expr) {
        out.println("CharLength(usingCharacters=" + expr.usingCharacters() + ")");
        String oldIndent = indent;
        indent = oldIndent + "   ";
        out.print(indent + "└─ ");
        indent = oldIndent + "      ";
        expr.value().accept(this);
        indent = oldIndent;
    }
    
    @Override
    public void visitSubstring(Substring expr) {
        out.println("Substring");
        String oldIndent = indent;
        
        indent = oldIndent + "   ";
        out.print(indent + "├─ value: ");
        indent = oldIndent + "   │  ";
        expr.value().accept(this);
        
        indent = oldIndent + "   ";
        out.print(indent + "├─ from: ");
        indent = oldIndent + "   │  ";
        // An absent part prints "<default>", which completes the line that the branch label
        // started.
        expr.from().ifPresentOrElse(
            (from) -> from.accept(this),
            () -> out.println("<default>")
        );
        
        indent = oldIndent + "   ";
        out.print(indent + "└─ length: ");
        indent = oldIndent + "      ";
        expr.length().ifPresentOrElse(
            (len) -> len.accept(this),
            () -> out.println("<default>")
        );
        
        indent = oldIndent;
    }
    
    @Override
    public void visitPosition(Position expr) {
        out.println("Position");
        String oldIndent = indent;
        
        indent = oldIndent + "   ";
        out.print(indent + "├─ needle: ");
        indent = oldIndent + "   │  ";
        // The needle is the node's substring() component and the haystack is its value(), matching
        // Position(needle, haystack) in the builder.
        expr.substring().accept(this);
        
        indent = oldIndent + "   ";
        out.print(indent + "└─ haystack: ");
        indent = oldIndent + "      ";
        expr.value().accept(this);
        
        indent = oldIndent;
    }
    
    @Override
    public void visitTrim(Trim expr) {
        // A missing spec is displayed as BOTH; the node itself still holds no spec.
        out.println("Trim(spec=" + expr.spec().map(Enum::name).orElse("BOTH") + ")");
        String oldIndent = indent;
        
        indent = oldIndent + "   ";
        out.print(indent + "├─ char: ");
        indent = oldIndent + "   │  ";
        expr.trimChar().ifPresentOrElse(
            (c) -> c.accept(this),
            () -> out.println("<default>")
        );
        
        indent = oldIndent + "   ";
        out.print(indent + "└─ value: ");
        indent = oldIndent + "      ";
        expr.value().accept(this);
        
        indent = oldIndent;
    }
    
    @Override
    public void visitArrayLiteral(ArrayLiteral expr) {
        // An empty array prints only this header line.
        out.println("ArrayLiteral(" + expr.elements().size() + " elements)");
        String oldIndent = indent;
        
        for (int i = 0; i < expr.elements().size(); i++) {
            boolean isLast = i == expr.elements().size() - 1;
            indent = oldIndent + "   ";
            out.print(indent + (isLast ? "└─ " : "├─ "));
            indent += isLast ? "   " : "│  ";
            expr.elements().get(i).accept(this);
        }
        
        indent = oldIndent;
    }
    
    @Override
    public void visitArrayAccess(ArrayAccess expr) {
        out.println("ArrayAccess");
        String oldIndent = indent;
        
        indent = oldIndent + "   ";
        out.print(indent + "├─ array: ");
        indent = oldIndent + "   │  ";
        expr.array().accept(this);
        
        indent = oldIndent + "   ";
        out.print(indent + "└─ index: ");
        indent = oldIndent + "      ";
        expr.index().accept(this);
        
        indent = oldIndent;
    }
}
