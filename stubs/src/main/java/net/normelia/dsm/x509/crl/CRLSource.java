// Stand-in for the maker's signature library (net.normelia.dsm), which no registry serves.
package net.normelia.dsm.x509.crl;

import java.util.List;

public interface CRLSource {
    List<DSMCRL> getCRLs();
}
