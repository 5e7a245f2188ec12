// Stand-in for the maker's utility library (net.normelia.utility), which no registry serves.
package net.normelia.utility.general;

public final class GeneralUtils {

    private GeneralUtils() {
    }

    /**
     * True for null and for an empty text; any other object counts as present.
     */
    public static boolean isNullOrEmpty(Object value) {
        return value == null || (value instanceof CharSequence text && text.isEmpty());
    }
}
