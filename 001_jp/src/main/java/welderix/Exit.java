/*
 * Error subclass whose string form is the localized message under "Exit.string".
 */
package welderix;

class Exit extends Error {
    private static final long serialVersionUID = -5264693089743008066L;

    /**
     * 情報が無い新しい例外を構築します。
     */
    Exit() {
        // empty
    }

    @Override
    public String toString() {
        return Messages.getString("Exit.string"); //$NON-NLS-1$
    }
}
