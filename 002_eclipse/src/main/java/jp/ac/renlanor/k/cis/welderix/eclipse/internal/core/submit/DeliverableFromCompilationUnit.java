/*
 * Presents one Java compilation unit as a text deliverable for submission, paired with the group
 * path and relative path the caller supplies. Content is read from the unit's source on each
 * getTextContent call, so callers must check getKind and use only the text accessor.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.submit;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.text.MessageFormat;

import jp.ac.renlanor.k.cis.welderix.submit.client.Deliverable;
import jp.ac.renlanor.k.cis.welderix.submit.client.Path;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;

public class DeliverableFromCompilationUnit implements Deliverable {

    private Path group;
    private Path path;
    private ICompilationUnit unit;

    /**
     * All three arguments are required, and a null in any of them fails at construction with
     * IllegalArgumentException instead of later when content is read.
     */
    public DeliverableFromCompilationUnit(Path group, Path path, ICompilationUnit unit) {
        if (group == null) {
            throw new IllegalArgumentException("group is null"); //$NON-NLS-1$
        }
        if (path == null) {
            throw new IllegalArgumentException("path is null"); //$NON-NLS-1$
        }
        if (unit == null) {
            throw new IllegalArgumentException("unit is null"); //$NON-NLS-1$
        }
        this.group = group;
        this.path = path;
        this.unit = unit;
    }

    @Override
    public Kind getKind() {
        return Kind.TEXT;
    }

    @Override
    public Path getPath() {
        return path;
    }

    public Path getGroup() {
        return group;
    }

    /**
     * Always throws, because getKind reports TEXT and this kind offers no byte stream.
     */
    @Override
    public InputStream getBinaryContent() throws IOException {
        throw new IllegalStateException();
    }

    @Override
    public Reader getTextContent() throws IOException {
        try {
            return new StringReader(unit.getSource());
        } catch (JavaModelException e) {
            // The Java model failure becomes an IOException whose message names the unit and whose
            // cause keeps the original exception for logging.
            throw (IOException) new IOException(
                        MessageFormat.format(Messages.DeliverableFromCompilationUnit_ERROR_CANNOT_OPEN, unit.getElementName())
                    ).initCause(e);
        }
    }

}
