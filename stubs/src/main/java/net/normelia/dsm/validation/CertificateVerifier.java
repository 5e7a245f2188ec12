// Stand-in for the maker's signature library (net.normelia.dsm), which no registry serves.
package net.normelia.dsm.validation;

import net.normelia.dsm.x509.crl.CRLSource;

/**
 * Revocation data for validation; this stand-in validates no certificate path.
 */
public interface CertificateVerifier {
    CRLSource getCrlSource();
}
