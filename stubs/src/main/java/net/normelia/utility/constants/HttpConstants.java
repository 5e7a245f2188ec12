// Stand-in for the maker's utility library (net.normelia.utility), which no registry serves.
package net.normelia.utility.constants;

public final class HttpConstants {

    /**
     * Where a web client finds the certificates it trusts. DEFAULT is the JDK's trust store.
     */
    public enum TLS_TRUSTSTORE_TYPE {
        DEFAULT
    }

    private HttpConstants() {
    }
}
