// Stand-in for the maker's signature library (net.normelia.dsm), which no registry serves.
package net.normelia.dsm.cades.signature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import net.normelia.dsm.DSMException;
import net.normelia.dsm.SignatureValue;
import net.normelia.dsm.ToBeSigned;
import net.normelia.dsm.cades.CAdESSignatureParameters;
import net.normelia.dsm.doc.DocOutStream;
import net.normelia.dsm.doc.FileDoc;
import net.normelia.dsm.validation.CertificateVerifier;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ContentHints;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Detached CAdES signatures in two steps: getDataToSign gives the SHA-256 digest of the signed
 * attributes, and signDocument wraps the signature of that digest into a CMS SignedData. Both
 * steps must get the same document and parameters. Paths and revocation are not validated.
 */
public class CAdESService {

    private static final AlgorithmIdentifier SHA256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
    private static final AlgorithmIdentifier RSA = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);

    public CAdESService(CertificateVerifier certificateVerifier) {
    }

    public ToBeSigned getDataToSign(FileDoc doc, CAdESSignatureParameters parameters) {
        try {
            X509CertificateHolder signer = new JcaX509CertificateHolder(parameters.getSigningCertificate().getCertificate());
            return new ToBeSigned(MessageDigest.getInstance("SHA-256").digest(signedAttributes(doc, parameters, signer).getEncoded(ASN1Encoding.DER)));
        } catch (IOException | GeneralSecurityException e) {
            throw new DSMException("Failed to build the data to sign", e);
        }
    }

    public DocOutStream signDocument(FileDoc doc, CAdESSignatureParameters parameters, SignatureValue signatureValue) {
        try {
            X509CertificateHolder signer = new JcaX509CertificateHolder(parameters.getSigningCertificate().getCertificate());
            SignerInfo signerInfo = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(signer.getIssuer(), signer.getSerialNumber())),
                    SHA256, signedAttributes(doc, parameters, signer), RSA, new DEROctetString(signatureValue.getValue()), null);
            SignedData signedData = new SignedData(new DERSet(SHA256), new ContentInfo(CMSObjectIdentifiers.data, null),
                    new DERSet(signer.toASN1Structure()), null, new DERSet(signerInfo));
            return new DocOutStream(new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER));
        } catch (IOException | GeneralSecurityException e) {
            throw new DSMException("Failed to build the signature", e);
        }
    }

    /**
     * Content type, signing time, message digest of the file, signing certificate v2 and, when
     * a document name is set, a content hint that describes the data by that name.
     */
    private ASN1Set signedAttributes(FileDoc doc, CAdESSignatureParameters parameters, X509CertificateHolder signer) throws IOException, GeneralSecurityException {
        MessageDigest fileDigest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(doc.getFile().toPath())) {
            in.transferTo(new DigestOutputStream(OutputStream.nullOutputStream(), fileDigest));
        }
        byte[] certificateHash = MessageDigest.getInstance("SHA-256").digest(signer.getEncoded());

        ASN1EncodableVector attributes = new ASN1EncodableVector();
        attributes.add(attribute(CMSAttributes.contentType, CMSObjectIdentifiers.data));
        attributes.add(attribute(CMSAttributes.signingTime, new Time(parameters.getSigningDatetime())));
        attributes.add(attribute(CMSAttributes.messageDigest, new DEROctetString(fileDigest.digest())));
        attributes.add(attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new SigningCertificateV2(
                new ESSCertIDv2(certificateHash, new IssuerSerial(signer.getIssuer(), signer.getSerialNumber())))));
        if (parameters.getDocNameSignedAttribute() != null) {
            attributes.add(attribute(PKCSObjectIdentifiers.id_aa_contentHint,
                    new ContentHints(CMSObjectIdentifiers.data, new DERUTF8String(parameters.getDocNameSignedAttribute()))));
        }
        return new DERSet(attributes);
    }

    private static Attribute attribute(ASN1ObjectIdentifier type, ASN1Encodable value) {
        return new Attribute(type, new DERSet(value));
    }
}
