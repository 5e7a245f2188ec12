// Stand-in for the maker's signature library (net.normelia.dsm), which no registry serves.
package net.normelia.dsm.x509;

import java.security.cert.X509Certificate;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(staticName = "getInstance")
public class DSMCertificate {
    X509Certificate certificate;
}
