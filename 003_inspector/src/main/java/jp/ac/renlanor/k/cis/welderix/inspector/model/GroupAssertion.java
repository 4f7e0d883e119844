/*
 * Assertion node that labels a list of nested member assertions and dispatches to visitGroup;
 * members can be any Assertion, including other groups.
 */
package jp.ac.renlanor.k.cis.welderix.inspector.model;

import java.text.MessageFormat;
import java.util.List;

public class GroupAssertion extends Assertion {

  private final String label;
  /**
   * The caller's list is kept by reference, not copied.
   */
  private final List<? extends Assertion> members;

  public GroupAssertion(final String label, final List<? extends Assertion> members) {
    this.label = label;
    this.members = members;
  }

  public String getLabel() {
    return label;
  }

  public List<? extends Assertion> getMembers() {
    return members;
  }

  @Override
  public <R, C, E extends Exception> R accept(Visitor<R, C, E> visitor, C ctx) throws E {
    return visitor.visitGroup(this, ctx);
  }

  @Override
  public String toString() {
    // A null label is rendered as the text null.
    return MessageFormat.format("Group({0}, {1})", label, members);
  }
}
