// Stand-in for the maker's signature library (net.normelia.dsm), which no registry serves.
package net.normelia.dsm;

/**
 * Unchecked failure of the signature library.
 */
public class DSMException extends RuntimeException {

    public DSMException(String message, Throwable cause) {
        super(message, cause);
    }
}
