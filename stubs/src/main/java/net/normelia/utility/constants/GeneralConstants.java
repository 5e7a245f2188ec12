// Stand-in for the maker's utility library (net.normelia.utility), which no registry serves.
package net.normelia.utility.constants;

public final class GeneralConstants {

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private GeneralConstants() {
    }
}
