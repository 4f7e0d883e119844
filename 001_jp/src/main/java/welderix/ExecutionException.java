/*
 * Runtime exception whose text form is just its message when one is set.
 */
package welderix;

class ExecutionException extends RuntimeException {
    private static final long serialVersionUID = 4399635251229649366L;

    /**
     * 指定されたメッセージを持ち、原因を持たない新しい例外を構築します。
     * 
     * @param message
     *            メッセージ
     */
    public ExecutionException(String message) {
        super(message);
    }

    /**
     * A null message falls back to the default class-name form.
     */
    @Override
    public String toString() {
        String message = getMessage();
        if (message == null) {
            return super.toString();
        }
        return message;
    }
}
