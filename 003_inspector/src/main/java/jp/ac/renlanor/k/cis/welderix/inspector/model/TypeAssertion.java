/*
 * Leaf assertion node carrying a single type name and dispatching to visitType; the class is
 * final, so no further node kinds derive from it.
 */
package jp.ac.renlanor.k.cis.welderix.inspector.model;

import java.text.MessageFormat;

public final class TypeAssertion extends Assertion {

  private final String name;

  public TypeAssertion(final String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return MessageFormat.format("Type({0})", name);
  }

  @Override
  public <R, C, E extends Exception> R accept(Visitor<R, C, E> visitor, C ctx) throws E {
    return visitor.visitType(this, ctx);
  }
}
