/*
 * Top-level assertion node holding an ordered list of member assertions and dispatching to
 * visitCheckList.
 */
package jp.ac.renlanor.k.cis.welderix.inspector.model;

import java.text.MessageFormat;
import java.util.List;

public class CheckList extends Assertion {

  /**
   * Kept by reference, not copied, so later changes to the caller's list show through getMembers.
   */
  private final List<? extends Assertion> members;

  public CheckList(final List<? extends Assertion> members) {
    this.members = members;
  }

  public List<? extends Assertion> getMembers() {
    return members;
  }

  @Override
  public <R, C, E extends Exception> R accept(Visitor<R, C, E> visitor, C ctx) throws E {
    return visitor.visitCheckList(this, ctx);
  }

  @Override
  public String toString() {
    return MessageFormat.format("CheckList({0})", members);
  }
}
