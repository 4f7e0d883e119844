/*
 * Presents one workspace file as a binary deliverable, carrying the group path and relative path
 * given at construction. The file's bytes are opened fresh on each getBinaryContent call, and the
 * text accessor is unusable, so callers branch on getKind before reading.
 */
package jp.ac.renlanor.k.cis.welderix.eclipse.internal.core.submit;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.MessageFormat;

import jp.ac.renlanor.k.cis.welderix.submit.client.Deliverable;
import jp.ac.renlanor.k.cis.welderix.submit.client.Path;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class DeliverableFromFile implements Deliverable {

    private Path group;
    private Path path;
    private IFile file;

    public DeliverableFromFile(Path group, Path path, IFile file) {
        if (group == null) {
            throw new IllegalArgumentException("group is null"); //$NON-NLS-1$
        }
        if (path == null) {
            throw new IllegalArgumentException("path is null"); //$NON-NLS-1$
        }
        if (file == null) {
            throw new IllegalArgumentException("file is null"); //$NON-NLS-1$
        }
        this.group = group;
        this.path = path;
        this.file = file;
    }

    @Override
    public InputStream getBinaryContent() throws IOException {
        try {
            // Passing true asks Eclipse to read the file even when the workspace's record of it is
            // out of sync with the file system.
            return file.getContents(true);
        } catch (CoreException e) {
            // The message names the file and initCause keeps the CoreException, since the
            // interface only permits IOException.
            throw (IOException) new IOException(
                        MessageFormat.format(Messages.DeliverableFromFile_ERROR_CANNOT_OPEN, file.getName())
                    ).initCause(e);
        }
    }

    @Override
    public Kind getKind() {
        return Deliverable.Kind.BINARY;
    }

    @Override
    public Reader getTextContent() throws IOException {
        // Always throws, since this deliverable reports BINARY and has no character view.
        throw new IllegalStateException();
    }

    public Path getGroup() {
        return group;
    }

    @Override
    public Path getPath() {
        return path;
    }

}
