// Stand-in for the maker's signature library (net.normelia.dsm), which no registry serves.
package net.normelia.dsm.x509.crl;

import java.security.cert.X509CRL;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(staticName = "getInstance")
public class DSMCRL {
    X509CRL x509CRL;

    public Date getNextUpdate() {
        return x509CRL.getNextUpdate();
    }
}
