/*
 * Root of the assertion tree; each node's accept calls the matching Visitor method.
 */
package jp.ac.renlanor.k.cis.welderix.inspector.model;

public abstract class Assertion {

  public abstract <R, C, E extends Exception> R accept(Visitor<R, C, E> visitor, C ctx) throws E;

  public static class Visitor<R, C, E extends Exception> {

    /**
     * Every callback returns null by default, so a visitor overrides only the node kinds it
     * handles.
     */
    public R visitCheckList(CheckList node, C ctx) throws E {
      return null;
    }

    public R visitGroup(GroupAssertion node, C ctx) throws E {
      return null;
    }

    public R visitType(TypeAssertion node, C ctx) throws E {
      return null;
    }
  }

}
