/*
 * Tests CheckListParser.parse on strings fed through a UTF-8 stream: a nested check list compared
 * through its toString, syntax errors that report the source name and line, and a failing stream
 * whose exception comes out unchanged.
 */
package jp.ac.renlanor.k.cis.welderix.inspector.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import jp.ac.renlanor.k.cis.welderix.inspector.model.CheckList;

import org.junit.Test;

public class CheckListParserTest {

  /**
   * Every input is named "test.txt", which syntaxErrorsTellSourceAndLine expects back from
   * getSource.
   */
  private static CheckList parse(String text) throws Exception {
    return CheckListParser.parse("test.txt",
        new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  public void parsesNestedGroups() throws Exception {
    // The input holds a comment line, type entries, a label with braces inside its quotes and a
    // group with an empty label and body. The expected string shows that the comment is dropped,
    // the quoted braces stay part of the label, and the empty group still yields a Group.
    CheckList list = parse("// \u8AB2\u984C\n"
        + "type Hello;\n"
        + "group \"\u7B2C1\u56DE\" {\n"
        + "  type ex01.Sum;\n"
        + "  group \"\u767A\u5C55 {x}\" { type ex01.Bonus; }\n"
        + "}\n"
        + "group \"\" {}");
    assertEquals("CheckList([Type(Hello), Group(\u7B2C1\u56DE, [Type(ex01.Sum), "
        + "Group(\u767A\u5C55 {x}, [Type(ex01.Bonus)])]), Group(, [])])", list.toString());
  }

  @Test
  public void syntaxErrorsTellSourceAndLine() throws Exception {
    // A misplaced token, an unknown character and an unclosed label all end as SyntaxException.
    String[] inputs = {"type Hello;\ngroup { }", "type Hello;\ntype A-B;",
        "type Hello;\ngroup \"abc {\n}"};
    for (String input : inputs) {
      try {
        parse(input);
        fail(input);
      } catch (SyntaxException e) {
        assertEquals("test.txt", e.getSource());
        // The line number is looked for in the cause's message, not in SyntaxException's own; each
        // input goes wrong on its second line.
        assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("line 2"));
      }
    }
  }

  @Test
  public void readFailureComesOutAsIOException() throws Exception {
    final IOException failure = new IOException("broken");
    InputStream in = new InputStream() {
      @Override
      public int read() throws IOException {
        throw failure;
      }
    };
    try {
      CheckListParser.parse("test.txt", in);
      fail();
    } catch (IOException e) {
      // assertSame requires the stream's own exception object, not a wrapper of it.
      assertSame(failure, e);
    }
  }
}
