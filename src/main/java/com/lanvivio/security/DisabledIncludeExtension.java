/*
 * Registers a Pebble node visitor that rejects any template containing an include tag by throwing
 * SecurityException when that node is visited.
 */
package com.lanvivio.security;

import io.pebbletemplates.pebble.extension.AbstractExtension;
import io.pebbletemplates.pebble.extension.AbstractNodeVisitor;
import io.pebbletemplates.pebble.extension.NodeVisitor;
import io.pebbletemplates.pebble.extension.NodeVisitorFactory;
import io.pebbletemplates.pebble.node.IncludeNode;
import io.pebbletemplates.pebble.template.PebbleTemplate;
import io.pebbletemplates.pebble.template.PebbleTemplateImpl;

import java.util.Collections;
import java.util.List;

/**
 * Custom Pebble extension that disables the {@code {% include %}} directive for security reasons.
 *
 * <p>Whenever an include node is visited in a template, a {@link SecurityException} is thrown,
 * so templates cannot use {@code {% include %}} to read other files. This serves as a
 * mitigation for CVE-2025-1686.</p>
 */
public class DisabledIncludeExtension extends AbstractExtension {

  @Override
  public List<NodeVisitorFactory> getNodeVisitors() {
    // A single factory is returned; createVisitor receives each template, so every template gets
    // its own visitor.
    return Collections.singletonList(
        new NodeVisitorFactory() {
          @Override
          public NodeVisitor createVisitor(PebbleTemplate template) {
            // The cast expects a PebbleTemplateImpl, which the AbstractNodeVisitor constructor
            // requires. Other nodes keep the default traversal, so only include nodes are
            // rejected.
            return new AbstractNodeVisitor((PebbleTemplateImpl) template) {
              @Override
              public void visit(IncludeNode node) {
                // Throw exception when IncludeNode is encountered
                throw new SecurityException("{% include %} directive is disabled for security reasons (CVE-2025-1686 mitigation)");
              }
            };
          }
        }
    );
  }
}
