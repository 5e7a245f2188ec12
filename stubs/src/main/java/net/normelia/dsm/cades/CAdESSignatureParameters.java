// Stand-in for the maker's signature library (net.normelia.dsm), which no registry serves.
package net.normelia.dsm.cades;

import java.util.Date;
import java.util.List;

import lombok.Data;

import net.normelia.dsm.SignatureAlgorithm;
import net.normelia.dsm.SignaturePackaging;
import net.normelia.dsm.x509.DSMCertificate;

/**
 * docNameSignedAttribute, when set, is signed as the content description.
 */
@Data
public class CAdESSignatureParameters {
    SignaturePackaging signaturePackaging;
    SignatureAlgorithm signatureAlgorithm;
    Date signingDatetime;
    boolean ignoreRevocationInfo;
    DSMCertificate signingCertificate;
    List<DSMCertificate> certificateChain;
    String docNameSignedAttribute;
}
