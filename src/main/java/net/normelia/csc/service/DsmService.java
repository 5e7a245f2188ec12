/*
 * Loads root and intermediate certificates from two local folders at startup and uses them to
 * produce detached CAdES signatures in two steps. generateCadesDocHash returns the data a caller
 * must sign elsewhere, and embedCadesSignature wraps the returned signature value into the signed
 * output. Each step builds a fresh CAdESService whose trust source comes from a chain walked from
 * the user's certificate up to a loaded root by matching key identifiers. The CRL source and OCSP
 * map are fields that every verifier shares. CRL files are read under a fair write lock that
 * buildCrlList releases when it finishes.
 */
package net.normelia.csc.service;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.extern.slf4j.Slf4j;

import net.normelia.dsm.DSMException;
import net.normelia.dsm.SignatureAlgorithm;
import net.normelia.dsm.SignaturePackaging;
import net.normelia.dsm.SignatureValue;
import net.normelia.dsm.ToBeSigned;
import net.normelia.dsm.cades.CAdESSignatureParameters;
import net.normelia.dsm.cades.signature.CAdESService;
import net.normelia.dsm.doc.DocOutStream;
import net.normelia.dsm.doc.FileDoc;
import net.normelia.dsm.validation.CertificateVerifier;
import net.normelia.dsm.x509.CertificateSource;
import net.normelia.dsm.x509.DSMCertificate;
import net.normelia.dsm.x509.TrustedCertificateSource;
import net.normelia.dsm.x509.crl.CRLSource;
import net.normelia.dsm.x509.crl.CRLSourceList;
import net.normelia.dsm.x509.crl.DSMCRL;
import net.normelia.dsm.x509.ocsp.OCSPToken;
import net.normelia.utility.exception.NormeliaException;
import net.normelia.utility.general.GeneralUtils;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.util.encoders.Hex;
import org.springframework.stereotype.Service;

/**
 * Builds CAdES signing services on top of trust material loaded once from disk; each call to
 * createCadesSvc gives its service a verifier and trust source of its own.
 */
@Service
@Slf4j
public class DsmService {

    /**
     * Overwritten by every createCadesSvc call, so it holds the most recently built verifier;
     * checkCRLValidity reads its CRLs through it.
     */
    private CertificateVerifier dsmCertVerifier;
    /**
     * One CRL source object handed to every verifier, so all services built here see the same
     * CRLs.
     */
    private CRLSourceList dsmCrlSrc = new CRLSourceList();
    /**
     * Returned as-is by each verifier's getOcspResponseMap, shared in the same way as dsmCrlSrc.
     */
    private Map<X509Certificate, byte[]> ocspResponseMap;
    private List<OCSPToken> cachedOcspResponse;

    /**
     * Using Dynamically Loaded Certificates
     */
    public ArrayList<X509Certificate> intermediateCertList;
    /**
     * Filled by init. Its entry at index 0 is the one createCadesSvc appends again, and which file
     * lands there follows listFiles order, which the JDK leaves unspecified.
     */
    public ArrayList<X509Certificate> rootCertList;
    public List<String> crlLocationList;
    public List<String> tsaCrlLocationList;

    /**
     * Runs once after the bean is built. A missing folder makes listFiles return null and leaves
     * that list empty. A file that fails to parse is logged and skipped, so either list may end up
     * partial.
     */
    @PostConstruct
    public void init() {
        intermediateCertList = new ArrayList<X509Certificate>();
        rootCertList = new ArrayList<X509Certificate>();
        // Security.addProvider does nothing and returns -1 when a provider with the same name is
        // already installed, so a repeated init does not stack providers.
        Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        log.info("Loading trusted certificate");

        // Relative paths, resolved against the process working directory.
        File intermediateCertFolder = new File("./Normelia CA/intermediate/");
        File rootCertFolder = new File("./Normelia CA/root/");
        File[] listOfIntermediateCert = intermediateCertFolder.listFiles();
        File[] listOfRootCert = rootCertFolder.listFiles();

        FileInputStream is = null;
        if (listOfIntermediateCert != null) {
            for (File intermediateCertificate : listOfIntermediateCert) {
                // Only regular files whose name ends in ".cer", with a case-sensitive match, are
                // read; subfolders and other extensions are skipped.
                if (intermediateCertificate.isFile() && intermediateCertificate.getName().endsWith(".cer")) {
                    log.info("Loading intermediate Certificate: " + intermediateCertificate.getName());
                    try {
                        // CertificateFactory type names match case-insensitively, so "x.509"
                        // yields the standard X.509 factory.
                        CertificateFactory certificateFactory = CertificateFactory.getInstance("x.509");
                        is = new FileInputStream(intermediateCertificate);
                        // The standard X.509 factory accepts both DER and PEM encodings here.
                        X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(is);
                        intermediateCertList.add(certificate);
                        log.info("Added intermediate certificate into the list: " + intermediateCertificate.getName());
                    } catch (CertificateException e) {
                        log.error("Failed to instantiate certificate factory: ", e);
                    } catch (FileNotFoundException e) {
                        log.error("File not found when instantiating intermediate certificates: ", e);
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                log.error("Failed to close input stream", e);
                            }
                        }
                    }
                }
            }
        }

        // Same steps as the intermediate loop, feeding rootCertList instead.
        if (listOfRootCert != null) {
            for (File rootCertificate : listOfRootCert) {
                if (rootCertificate.isFile() && rootCertificate.getName().endsWith(".cer")) {
                    log.info("Loading root Certificate: " + rootCertificate.getName());
                    try {
                        CertificateFactory certificateFactory = CertificateFactory.getInstance("x.509");
                        is = new FileInputStream(rootCertificate);
                        X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(is);
                        rootCertList.add(certificate);
                        log.info("Added root certificate into the list: " + rootCertificate.getName());
                    } catch (CertificateException e) {
                        log.error("Failed to instantiate certificate factory: ", e);
                    } catch (FileNotFoundException e) {
                        log.error("File not found when instantiating root certificates: ", e);
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                log.error("Failed to close input stream", e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fair mode hands the lock to waiting threads roughly in arrival order. Only the write lock is
     * kept, so each holder excludes every other caller.
     */
    private ReentrantReadWriteLock.WriteLock writeLock = new ReentrantReadWriteLock(true).writeLock();

    /**
     * Builds a service whose trust source is the chain of userCert, then picks the plain or
     * document-named parameters by whether fileName is empty. It returns the bytes the caller must
     * sign; that signature goes back through embedCadesSignature with the same arguments.
     */
    public ToBeSigned generateCadesDocHash(SignatureAlgorithm sigAlgorithm, SignaturePackaging sigPackaging, X509Certificate userCert, Date currentDate, String fileURL, String transactionId, String fileName) throws NormeliaException {
        try {
            CAdESService cadesSvc = createCadesSvc(userCert);
            CAdESSignatureParameters appSigParameters = GeneralUtils.isNullOrEmpty(fileName)
                    ? generateDetachedCadesApprovalParam(sigAlgorithm, sigPackaging, userCert, currentDate)
                    : generateCorenetDetachedCadesApprovalParam(sigAlgorithm, sigPackaging, userCert, currentDate, fileName);
            FileDoc docToSign = new FileDoc(new File(fileURL));
            return cadesSvc.getDataToSign(docToSign, appSigParameters);
        } catch (DSMException e) {
            // Tested first because the next check dereferences getCause, which would throw on a
            // DSMException without a cause.
            if (GeneralUtils.isNullOrEmpty(e.getCause())) {
                log.error("[" + transactionId + "] Failed to validate Signing Certificate Chain due to missing revocation " +
                        "data (OCSP/CRL)", e);
                throw new NormeliaException("Failed to validate certificate chain");
            }
            // Both message checks are substring matches; StringUtils.contains returns false for a
            // null message, so such a case falls through to the generic error.
            if (StringUtils.contains(e.getCause().getMessage(), "No CRLs found for issuer")) {
                log.error("[" + transactionId + "] Failed to validate Signing Certificate Chain due to missing revocation " +
                        "data (OCSP/CRL)", e);
                throw new NormeliaException("Failed to validate certificate chain");
            }
            if (StringUtils.contains(e.getMessage(), "Error occur during certificate path validation")) {
                log.error("[" + transactionId + "] Unexpected failure to validate Signing Certificate Chain", e);
                throw new NormeliaException("Failed to validate certificate chain");
            }
            // Any other DSM failure reaches the caller only as a generic error; the detail stays
            // in the log.
            log.error("[" + transactionId + "] Failed to retrieve data to be signed", e);
            throw new NormeliaException("Internal Server Error has occurred");
        } catch (FileNotFoundException e) {
            log.error("[" + transactionId + "] Failed to locate document to sign: " + fileURL, e);
            throw new NormeliaException("Internal Server Error has occurred");
        }
    }

    private CAdESService createCadesSvc(X509Certificate... certificates) throws NormeliaException {
        TrustedCertificateSource trustedCertSrc;
        // With no certificate, the trust source is built from every loaded root and intermediate
        // rather than from a walked chain.
        if (certificates.length == 0) {
            List<X509Certificate> combinedList = new ArrayList<>(rootCertList);
            combinedList.addAll(intermediateCertList);
            // populateDSMTrustStore skips index 0, which here is the first root, and appending
            // that root at the end brings it back. Example: roots [R1, R2] and intermediates [I1]
            // give [R1, R2, I1, R1], which is trusted as {R2, I1, R1}.
            combinedList.add(rootCertList.get(0));
            trustedCertSrc = populateDSMTrustStore(combinedList);
        } else if (certificates.length == 1) {
            // A single certificate gets a trust source holding only the issuers found by walking
            // up from it.
            trustedCertSrc = buildCertChain(certificates[0]);
        } else {
            log.error("Unexpected number of certificates in createCadesSvc: " + certificates.length);
            throw new NormeliaException("Server Error has occurred");
        }

        // The trust source is this call's own, so a later createCadesSvc call leaves what an
        // earlier service sees unchanged.
        CertificateVerifier certVerifier = new CertificateVerifier() {
            @Override
            public CRLSource getCrlSource() {
                return dsmCrlSrc;
            }

            public CertificateSource getTrustedCertSource() {
                return trustedCertSrc;
            }

            public Map<X509Certificate, byte[]> getOcspResponseMap() {
                return ocspResponseMap;
            }
        };
        // Published on the shared field so checkCRLValidity can reach the CRL source of the latest
        // service.
        dsmCertVerifier = certVerifier;
        return new CAdESService(certVerifier);
    }

    private TrustedCertificateSource populateDSMTrustStore(List<X509Certificate> certChainList) throws NormeliaException {
        try {
            TrustedCertificateSource trustedCertSrc = new TrustedCertificateSource();
            // Starting at 1 drops index 0, which in buildCertChain is the user's own certificate,
            // so only its issuers become trusted. Any DSMException from one entry aborts the whole
            // store.
            for (int i = 1; i < certChainList.size(); i++) {
                log.debug("populateDSMTrustStore Trying to add to TrustedCertifiedSource DN (s/n): " + certChainList.get(i)
                        .getSubjectDN().toString() + "(" + certChainList.get(i).getSerialNumber().toString() + ")");
                // Instantiate Certificate
                trustedCertSrc.addCertificate(DSMCertificate.getInstance(certChainList.get(i)));
            }
            return trustedCertSrc;
        } catch (DSMException e) {
            log.error("Failed to instantiate DSM Certificate while populating DSM Trust Store: ", e);
            throw new NormeliaException("Certificate instantiation error");
        }
    }

    /**
     * Example: the user's AKI is A, the intermediates are [I1 (SKI B, AKI C), I2 (SKI A, AKI B)],
     * and root R has SKI C. Pass 1: I1 misses, so the roots are scanned for A and none matches; I2
     * matches, so userAKI becomes B. Pass 2: I1 matches B, so userAKI becomes C; I2 misses, and
     * the root scan finds R. The chain [user, I2, I1, R] becomes the trust source {I2, I1, R}.
     */
    private TrustedCertificateSource buildCertChain(X509Certificate... userCert) throws NormeliaException {
        List<X509Certificate> certChainList = new ArrayList<>();
        if (userCert.length == 1) {
            String userAKI = getAuthorityKeyIdentifier(userCert[0]);
            certChainList.add(userCert[0]);
            int roundCounter = 0;
            log.debug("buildCertChain Building User Cert: " + userCert[0].getSubjectDN().toString() + " Chain.");
            boolean isRootCertMissing = true;

            // When the certificate's SKI equals its own AKI, no walk is made. The chain then holds
            // only this certificate, which index-0 skipping leaves out, so the trust source comes
            // back empty.
            if (getSubjectKeyIdentifier(userCert[0]).equalsIgnoreCase(userAKI)) {
                isRootCertMissing = false;
                log.debug("buildCertChain Certificate is Self Signed Certificate.");
            }

            while (isRootCertMissing) {
                // Each pass may link several intermediates, since userAKI moves to the linked
                // certificate's issuer mid-loop. Any intermediate that does not match triggers a
                // scan of every root. With no intermediates loaded, the certificate itself stands in
                // for one, so the roots are still scanned for its issuer.
                for (X509Certificate interCert : intermediateCertList.isEmpty() ? List.of(userCert[0]) : intermediateCertList) {

                    if (!getSubjectKeyIdentifier(interCert).equalsIgnoreCase(userAKI)) {
                        for (X509Certificate rootCert : rootCertList) {
                            try {
                                if (getSubjectKeyIdentifier(rootCert).equalsIgnoreCase(userAKI)) {
                                    // root cert found
                                    certChainList.add(rootCert);
                                    log.debug("buildCertChain Root Certificate linked : " + rootCert.getIssuerDN().toString());
                                    isRootCertMissing = false;
                                }
                            } catch (NullPointerException e) {
                                log.error("buildCertChain Please ensure that the used certificate is properly structured");
                                throw new NormeliaException("Certificate instantiation error");
                            }
                        }
                    } else {
                        // intermediate cert found
                        certChainList.add(interCert);
                        // From here on, the remaining intermediates and any root scan in this pass
                        // look for the issuer of the certificate just linked.
                        userAKI = getAuthorityKeyIdentifier(interCert);
                        log.debug("buildCertChain Subordinate Certificate linked : " + interCert.getSubjectDN().toString());
                    }

                    // Leaves the intermediate loop at once; the while condition is now false, so
                    // the walk ends after the round check below.
                    if (!isRootCertMissing)
                        break;
                }

                // The counter is tested after every pass, whether or not that pass found the root.
                // With 2 roots the limit is 12, so the 14th pass, at counter 13, throws.
                if (roundCounter++ > rootCertList.size() + 10) {
                    // additional root cert not found
                    log.debug("Failed to locate ROOT Cert for certificate: " + userCert[0].getSubjectDN().toString());
                    throw new NormeliaException("Failed to locate Root Certificate");
                }
            }
        } else {
            // With zero or several arguments, the loaded lists are used as they stand.
            // populateDSMTrustStore then drops whichever certificate is first: the first
            // intermediate, or the first root if there are no intermediates.
            certChainList.addAll(intermediateCertList);
            certChainList.addAll(rootCertList);
        }
        return populateDSMTrustStore(certChainList);
    }

    /**
     * getExtensionValue returns the extension wrapped in a DER OCTET STRING, so that wrapper is
     * removed before the SubjectKeyIdentifier is parsed. Hex.encode gives lowercase hex, which is
     * the form every comparison here uses.
     */
    public static String getSubjectKeyIdentifier(X509Certificate cert) {
        byte[] extensionValue = cert.getExtensionValue(Extension.subjectKeyIdentifier.getId());
        byte[] octets = DEROctetString.getInstance(extensionValue).getOctets();
        SubjectKeyIdentifier subjectKeyIdentifier = SubjectKeyIdentifier.getInstance(octets);
        byte[] keyIdentifier = subjectKeyIdentifier.getKeyIdentifier();

        return new String(Hex.encode(keyIdentifier));
    }

    /**
     * Decodes in the same way as the SKI, so a certificate's AKI string equals its issuer's SKI
     * string when the two key identifiers match.
     */
    public static String getAuthorityKeyIdentifier(X509Certificate cert) {
        byte[] extensionValue = cert.getExtensionValue(Extension.authorityKeyIdentifier.getId());
        byte[] octets = DEROctetString.getInstance(extensionValue).getOctets();
        AuthorityKeyIdentifier authorityKeyIdentifier = AuthorityKeyIdentifier.getInstance(octets);
        byte[] keyIdentifier = authorityKeyIdentifier.getKeyIdentifier();

        return new String(Hex.encode(keyIdentifier));
    }

    /**
     * The same AKI decoding applied to a CRL, which lets buildCrlList pair each CRL with the
     * certificate whose SKI names the CRL's signer.
     */
    public static String getAuthorityKeyIdentifier(X509CRL crl) {
        byte[] extensionValue = crl.getExtensionValue(Extension.authorityKeyIdentifier.getId());
        byte[] octets = DEROctetString.getInstance(extensionValue).getOctets();
        AuthorityKeyIdentifier authorityKeyIdentifier = AuthorityKeyIdentifier.getInstance(octets);
        byte[] keyIdentifier = authorityKeyIdentifier.getKeyIdentifier();

        return new String(Hex.encode(keyIdentifier));
    }

    /**
     * Reads every CRL and TSA CRL file into one pool. Each chain certificate then takes at most
     * one CRL from the pool: the first one whose AKI equals the certificate's SKI. The pool is
     * separate from dsmCrlSrc, and a fresh CRLSourceList is returned.
     */
    private CRLSourceList buildCrlList(List<DSMCertificate> certificateChain) throws NormeliaException {
        try {
            List<X509CRL> listOfCrls = new ArrayList<X509CRL>();
            CRLSourceList crlSrcList = new CRLSourceList();
            log.debug("buildCrlList - Building CRL List ...");
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

            // The write lock is taken here and released in the finally block, so a failure while
            // reading CRL files does not leave it held.
            List<String> crlLocations = getCrlLocationAndLock();
            for (String crlLocation : crlLocations) {
                try (FileInputStream in = new FileInputStream(crlLocation)) {
                    log.debug("buildCrlList - Validating CRL: " + crlLocation);
                    listOfCrls.add((X509CRL) certificateFactory.generateCRL(in));
                } catch (IOException e) {
                    log.error("buildCrlList::Failed to close FileInputStream after reading CRL: ", e);
                    throw new NormeliaException("CRL instantiation error");
                }
            }

            // TSA CRLs join the same pool and are matched by key identifier just like the others.
            for (String tsaCrlLocation : tsaCrlLocationList) {
                try (FileInputStream in = new FileInputStream(tsaCrlLocation)) {
                    log.debug("buildCrlList - Validating TSA CRL: " + tsaCrlLocation);
                    listOfCrls.add((X509CRL) certificateFactory.generateCRL(in));
                } catch (IOException e) {
                    log.error("buildCrlList::Failed to close FileInputStream after reading CRL: ", e);
                    throw new NormeliaException("CRL instantiation error");
                }
            }

            for (DSMCertificate dsmCertificate : certificateChain) {
                X509Certificate currentCert = dsmCertificate.getCertificate();
                String certSKI = DsmService.getSubjectKeyIdentifier(currentCert);
                log.debug("buildCrlList - Generating CRL for SKI: " + currentCert.getSubjectX500Principal() +
                        " SKI: " + certSKI);
                for (X509CRL crl : listOfCrls) {
                    String crlAKI = DsmService.getAuthorityKeyIdentifier(crl);
                    // Plain equals is enough because both sides come from Hex.encode in lowercase.
                    if (certSKI.equals(crlAKI)) {
                        log.debug("buildCrlList - Compatible CRL found with AKI - " + crlAKI);
                        crlSrcList.addCRL(DSMCRL.getInstance(crl));
                        // Removing the CRL lets it be matched only once. The break right after the
                        // removal keeps the for-each from throwing
                        // ConcurrentModificationException.
                        listOfCrls.remove(crl);
                        break;
                    }
                }
            }
            log.debug("buildCrlList - CRL List built successfully. Total CRL Size: " + crlSrcList.getNumberOfCRLs());
            return crlSrcList;
        } catch (DSMException e) {
            log.error("buildCrlList - Failed to generate DSMCRL from CRL files: ", e);
            throw new NormeliaException("CRL instantiation error");
        } catch (CertificateException e) {
            log.error("buildCrlList - Failed to dynamically instantiate certificate factory: ", e);
            throw new NormeliaException("Internal Server Error has occurred");
        } catch (CRLException e) {
            log.error("buildCrlList - Failed to dynamically instantiate CRL object: ", e);
            throw new NormeliaException("CRL instantiation error");
        } finally {
            // Releases the lock from getCrlLocationAndLock on the success path and on every caught
            // failure alike.
            unlockResources();
        }
    }

    /**
     * Builds the shared base parameters: packaging, algorithm, signing time, revocation checking
     * left on, and the signing certificate when one is given. The certificate chain is set to an
     * empty list.
     */
    private CAdESSignatureParameters generateDetachedCadesApprovalParam(SignatureAlgorithm sigAlgorithm, SignaturePackaging sigPackaging, X509Certificate userCert, Date currentDate) throws NormeliaException {
        boolean checkCRLExpiry = false;
        if (checkCRLExpiry) {
            checkCRLValidity();
        }

        CAdESSignatureParameters appSigParameters = new CAdESSignatureParameters();
        appSigParameters.setSignaturePackaging(sigPackaging);
        appSigParameters.setSignatureAlgorithm(sigAlgorithm);
        appSigParameters.setSigningDatetime(currentDate);

        boolean crlVerification = true;
        // Evaluates to false, so the revocation data for the signing chain is checked rather than
        // ignored.
        appSigParameters.setIgnoreRevocationInfo(!crlVerification);

        try {
            if (GeneralUtils.isNullOrEmpty(userCert)) {
                log.warn("No certificate set for verification.");
            } else {
                appSigParameters.setSigningCertificate(DSMCertificate.getInstance(userCert));
            }
        } catch (DSMException e) {
            log.error("generateDetachedCadesApprovalParam::Failed to generate DSMCertificate from X509Certificate file: ", e);
            throw new NormeliaException("Certificate instantiation error");
        }

        List<DSMCertificate> certChainList = new ArrayList<DSMCertificate>();

        appSigParameters.setCertificateChain(certChainList);
        return appSigParameters;
    }

    /**
     * Throws on the first CRL whose nextUpdate is already past. It reads the CRLs from
     * dsmCertVerifier, that is, from whichever verifier createCadesSvc built last.
     */
    @Deprecated
    private void checkCRLValidity() throws NormeliaException {
        List<DSMCRL> crlList = dsmCertVerifier.getCrlSource().getCRLs();
        for (DSMCRL crl : crlList) {
            log.debug("CRL.getNextUpdate():" + crl.getNextUpdate().toString());
            log.debug("CRL Expired?: " + crl.getNextUpdate().before(new Date()));
            if (crl.getNextUpdate().before(new Date())) {
                log.error("CRL: " + crl.getX509CRL().getIssuerX500Principal() + " has expired ..");
                throw new NormeliaException("CRL Expired");
            }
        }
        log.debug("///////////////////////////////////");
        log.debug("dsmControllerv4_crlList.size()" + crlList.size());
        log.debug("///////////////////////////////////");
    }

    /**
     * Identical to the base parameters except that fileName is added as a signed document-name
     * attribute.
     */
    private CAdESSignatureParameters generateCorenetDetachedCadesApprovalParam(SignatureAlgorithm sigAlgorithm, SignaturePackaging sigPackaging, X509Certificate userCert, Date currentDate, String fileName) throws NormeliaException {
        CAdESSignatureParameters appSigParameters = generateDetachedCadesApprovalParam(sigAlgorithm, sigPackaging, userCert, currentDate);
        appSigParameters.setDocNameSignedAttribute(fileName);
        return appSigParameters;
    }


    /**
     * Rebuilds the service and the parameters in the same way as generateCadesDocHash, then pairs
     * signedHash with sigAlgorithm as the signature value. Because the signed attributes come from
     * these arguments, currentDate, fileName, sigAlgorithm and the file should match the earlier
     * call for signedHash to fit them.
     */
    public DocOutStream embedCadesSignature(SignatureAlgorithm sigAlgorithm, SignaturePackaging sigPackaging, X509Certificate userCert, Date currentDate, String fileURL, String signedFileName, byte[] signedHash, String transactionId, String fileName) throws NormeliaException {
        try {
            CAdESService cadesSvc = createCadesSvc(userCert);
            CAdESSignatureParameters appSigParameters = GeneralUtils.isNullOrEmpty(fileName)
                    ? generateDetachedCadesApprovalParam(sigAlgorithm, sigPackaging, userCert, currentDate)
                    : generateCorenetDetachedCadesApprovalParam(sigAlgorithm, sigPackaging, userCert, currentDate, fileName);
            FileDoc docToSign = new FileDoc(new File(fileURL));
            log.info("Received signed hash: " + Base64.getEncoder().encodeToString(signedHash));
            return cadesSvc.signDocument(docToSign, appSigParameters, new SignatureValue(sigAlgorithm, signedHash));
        } catch (DSMException e) {
            log.error("DSM::embedCadesApprovingSig - DSMException " + e.getMessage() + ": ", e);
            throw new NormeliaException("DSM::embedCadesApprovingSig - DSMException " + e.getMessage());
        } catch (FileNotFoundException e) {
            log.error("DSM::embedCadesApprovingSig - FileNotFoundException " + e.getMessage() + ": ", e);
            throw new NormeliaException("DSM::embedCadesApprovingSig - FileNotFoundException " + e.getMessage());
        }
    }

    /**
     * Acquires the write lock to take exclusive ownership of the CRL locations.
     * The caller must release it with {@link #unlockResources()}.
     */
    public List<String> getCrlLocationAndLock() {
        writeLock.lock();
        return crlLocationList;
    }

    /**
     * ReentrantReadWriteLock.WriteLock.unlock throws IllegalMonitorStateException when the calling
     * thread does not hold the lock.
     */
    public void unlockResources() {
        writeLock.unlock();
    }
}
