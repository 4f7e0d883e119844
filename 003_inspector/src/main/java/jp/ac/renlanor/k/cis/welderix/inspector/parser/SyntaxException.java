/*
 * Checked exception for a failed parse, keeping the parser's error as its cause and the location
 * string given by the caller.
 */
package jp.ac.renlanor.k.cis.welderix.inspector.parser;

public class SyntaxException extends Exception {

  private static final long serialVersionUID = 1L;

  private final String source;

  public SyntaxException(String source, Throwable cause) {
    super(cause);
    this.source = source;
  }

  /**
   * このSyntaxExceptionが発生したソースの場所を表す文字列を返します。
   * 
   * @return ソース
   */
  public String getSource() {
    return source;
  }
}
