/*
 * Checked exception that carries only a message, with no cause or other fields.
 */
package sk.norbenex.collector;

public final class ExceptionWarning extends Exception {
    public ExceptionWarning(final String message) {
        super(message);
    }
}
