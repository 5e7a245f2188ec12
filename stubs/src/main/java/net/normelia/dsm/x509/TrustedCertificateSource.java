// Stand-in for the maker's signature library (net.normelia.dsm), which no registry serves.
package net.normelia.dsm.x509;

import java.util.ArrayList;
import java.util.List;

public class TrustedCertificateSource implements CertificateSource {
    private final List<DSMCertificate> certificates = new ArrayList<>();

    public void addCertificate(DSMCertificate certificate) {
        certificates.add(certificate);
    }
}
