/*
 * Walks a filter expression tree before SQL emission and gives a column alias to each distinct
 * JSONPath found in a one-argument val('...') call with a string literal. Every visit method
 * recurses into child expressions, and visitCall also registers the path. Slots are therefore
 * numbered in traversal order: left before right, operand before list values. CallEmitter later
 * reads these slots through getSlot, so visit must run on the same tree first.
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
import com.lanvivio.retrieval.filter.ast.ExprVoidVisitor;
import com.lanvivio.retrieval.filter.ast.Extract;
import com.lanvivio.retrieval.filter.ast.InList;
import com.lanvivio.retrieval.filter.ast.IsNull;
import com.lanvivio.retrieval.filter.ast.Literal;
import com.lanvivio.retrieval.filter.ast.Paren;
import com.lanvivio.retrieval.filter.ast.Position;
import com.lanvivio.retrieval.filter.ast.Substring;
import com.lanvivio.retrieval.filter.ast.Trim;
import com.lanvivio.retrieval.filter.ast.Unary;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation of PathCollector that traverses AST to find all val('path') calls.
 */
public final class PathCollectorImpl implements ExprVoidVisitor, PathCollector {

  /**
   * Insertion-ordered so that slots() returns paths in the order they were first met; the keys are
   * the exact path strings.
   */
  private final LinkedHashMap<String, Slot> valSlots = new LinkedHashMap<>();
  /**
   * Next alias suffix; it increases only when a new path is added, so the aliases run metadata_0,
   * metadata_1 and so on without gaps.
   */
  private final AtomicInteger seq = new AtomicInteger();

  /**
   * Visit an expression to collect all val() JsonPaths.
   *
   * @param expr the expression to traverse
   */
  public void visit(final Expr expr) {
    expr.accept(this);
  }

  @Override
  public Collection<Slot> slots() {
    // Returns the map's live values view, not a copy.
    return valSlots.values();
  }

  @Override
  public Optional<Slot> getSlot(final String jsonPath) {
    return Optional.ofNullable(valSlots.get(jsonPath));
  }

  @Override
  public Slot ensureSlot(final String jsonPath) {
    // A repeated path keeps its first alias: val('severity'), val('user'), val('severity') yield
    // only metadata_0 and metadata_1.
    return valSlots.computeIfAbsent(jsonPath, p -> new Slot(p, "metadata_" + seq.getAndIncrement()));
  }

  @Override
  public void visitBinary(final Binary expr) {
    expr.left()
        .accept(this);
    expr.right()
        .accept(this);
  }

  @Override
  public void visitUnary(final Unary expr) {
    expr.operand()
        .accept(this);
  }

  @Override
  public void visitCall(final Call expr) {
    // Check if this is a val() call
    if (expr.isFunction("val") && expr.arguments()
        .size() == 1) {
      final Expr arg = expr.singleArgument();
      // The argument must be a string literal
      if (arg instanceof Literal literal && literal.type() == Literal.LiteralType.STRING) {
        final String jsonPath = literal.asString();
        ensureSlot(jsonPath);
      }
    }

    // Continue traversing arguments
    for (Expr arg : expr.arguments()) {
      arg.accept(this);
    }
  }

  @Override
  public void visitLiteral(final Literal expr) {
    // Literals don't contain JsonPaths
  }

  @Override
  public void visitParen(final Paren expr) {
    expr.inner()
        .accept(this);
  }

  @Override
  public void visitIsNull(final IsNull expr) {
    expr.operand()
        .accept(this);
  }

  @Override
  public void visitInList(final InList expr) {
    expr.operand()
        .accept(this);
    for (Expr value : expr.values()) {
      value.accept(this);
    }
  }

  @Override
  public void visitCast(final Cast expr) {
    expr.expression()
        .accept(this);
  }

  @Override
  public void visitExtract(final Extract expr) {
    expr.expression()
        .accept(this);
  }

  @Override
  public void visitCurrentDate(final CurrentDate expr) {
    // No JsonPath paths
  }

  @Override
  public void visitCurrentTime(final CurrentTime expr) {
    // No JsonPath paths
  }

  @Override
  public void visitCharLength(final CharLength expr) {
    expr.value()
        .accept(this);
  }

  @Override
  public void visitSubstring(final Substring expr) {
    expr.value()
        .accept(this);
    expr.from()
        .ifPresent(e -> e.accept(this));
    expr.length()
        .ifPresent(e -> e.accept(this));
  }

  @Override
  public void visitPosition(final Position expr) {
    expr.substring()
        .accept(this);
    expr.value()
        .accept(this);
  }

  @Override
  public void visitTrim(final Trim expr) {
    // The trim character is visited before the value, which sets the alias order when both contain
    // val() calls.
    expr.trimChar()
        .ifPresent(e -> e.accept(this));
    expr.value()
        .accept(this);
  }

  @Override
  public void visitArrayLiteral(final ArrayLiteral expr) {
    for (Expr element : expr.elements()) {
      element.accept(this);
    }
  }

  @Override
  public void visitArrayAccess(final ArrayAccess expr) {
    expr.array()
        .accept(this);
    expr.index()
        .accept(this);
  }
}
