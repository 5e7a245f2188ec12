// Stand-in for the maker's signature library (net.normelia.dsm), which no registry serves.
package net.normelia.dsm.x509.crl;

import java.util.ArrayList;
import java.util.List;

public class CRLSourceList implements CRLSource {
    private final List<DSMCRL> crls = new ArrayList<>();

    public void addCRL(DSMCRL crl) {
        crls.add(crl);
    }

    public int getNumberOfCRLs() {
        return crls.size();
    }

    @Override
    public List<DSMCRL> getCRLs() {
        return crls;
    }
}
