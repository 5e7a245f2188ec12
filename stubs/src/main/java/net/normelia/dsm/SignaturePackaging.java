// Stand-in for the maker's signature library (net.normelia.dsm), which no registry serves.
package net.normelia.dsm;

/**
 * LEGACY: a detached signature, kept apart from the signed document.
 */
public enum SignaturePackaging {
    LEGACY
}
