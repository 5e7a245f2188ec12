// Stand-in for the maker's signature library (net.normelia.dsm), which no registry serves.
package net.normelia.dsm.x509.ocsp;

/**
 * An OCSP response; only named as a type by the caller.
 */
public class OCSPToken {
}
