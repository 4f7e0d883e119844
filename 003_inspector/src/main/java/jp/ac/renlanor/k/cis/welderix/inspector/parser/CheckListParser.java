/*
 * Turns a UTF-8 check list stream into a CheckList by handing a wrapping Reader to
 * JjCheckListParser. Checked read failures leave the parser as IOError and are unwrapped here back
 * into the original IOException. ParseException is rethrown as SyntaxException carrying the
 * caller's location string. Only the static parse method is exposed, since the constructor is
 * private.
 */
package jp.ac.renlanor.k.cis.welderix.inspector.parser;

import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import jp.ac.renlanor.k.cis.welderix.inspector.model.CheckList;

public final class CheckListParser {

  /**
   * Fixed rather than the platform default, so the same bytes decode the same way on every
   * machine.
   */
  private static final Charset SOURCE_ENCODING = Charset.forName("UTF-8");

  private CheckListParser() {}

  public static CheckList parse(String location, InputStream in)
      throws SyntaxException, IOException {

    // Wraps read failures in IOError so they pass through the generated parser unchanged
    @SuppressWarnings("serial")
    class InputReader extends InputStreamReader {
      /**
       * After close succeeds, every read returns -1, meaning end of stream, without touching the
       * closed stream.
       */
      private boolean closed = false;

      public InputReader(InputStream in) {
        super(in, SOURCE_ENCODING);
      }

      @Override
      public int read() throws IOException {
        if (closed) {
          return -1;
        }
        try {
          return super.read();
        } catch (IOException e) {
          throw new IOError(e);
        }
      }

      @Override
      public int read(CharBuffer buf) throws IOException {
        if (closed) {
          return -1;
        }
        try {
          return super.read(buf);
        } catch (IOException e) {
          throw new IOError(e);
        }
      }

      @Override
      public int read(char[] cbuf) throws IOException {
        if (closed) {
          return -1;
        }
        try {
          // Routed through the offset form so the whole array is filled.
          return super.read(cbuf, 0, cbuf.length);
        } catch (IOException e) {
          throw new IOError(e);
        }
      }

      @Override
      public int read(char[] cbuf, int offset, int length) throws IOException {
        if (closed) {
          return -1;
        }
        try {
          return super.read(cbuf, offset, length);
        } catch (IOException e) {
          throw new IOError(e);
        }
      }

      @Override
      public void close() throws IOException {
        super.close();
        // Set only after super.close returns, so if closing throws, reads still go to the stream.
        closed = true;
      }
    }

    Reader reader = new InputReader(in);

    JjCheckListParser parser = new JjCheckListParser(reader);

    try {

      return parser.parse();

    } catch (ParseException cause) {
      throw new SyntaxException(location, cause);

    } catch (IOError cause) {
      // An IOException cause came from InputReader and is restored for the caller; any other
      // IOError propagates unchanged.
      Throwable cause2 = cause.getCause();
      if (cause2 instanceof IOException) {
        throw (IOException) cause2;
      }
      throw cause;
    }
  }

}
