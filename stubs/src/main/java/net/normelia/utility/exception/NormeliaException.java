// Stand-in for the maker's utility library (net.normelia.utility), which no registry serves.
package net.normelia.utility.exception;

/**
 * Checked exception of the maker's libraries.
 */
public class NormeliaException extends Exception {

    public NormeliaException(String message) {
        super(message);
    }

    public NormeliaException(String message, Throwable cause) {
        super(message, cause);
    }
}
