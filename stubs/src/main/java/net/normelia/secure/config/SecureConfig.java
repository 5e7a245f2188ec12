// Plain stand-in for the maker's net.normelia.secure.config library, which no registry serves.
// Only its call before Spring starts is known, so secure() does nothing here.
package net.normelia.secure.config;

public final class SecureConfig {

    private SecureConfig() {
    }

    public static void secure() {
    }
}
