/*
 * Tests DsmService's two-step CAdES signing with the key and chain of a CscProvider.
 * generateCadesDocHash gives the digest, provider.sign signs it, and embedCadesSignature turns the
 * signature into a .ent file that Bouncy Castle verifies against the original file. Before each
 * test the chain lists are reset to the provider's intermediate and root, so a test may clear or
 * swap them freely. The other tests pin how a signer is accepted or refused by which certificates
 * are loaded as roots.
 */
package net.normelia.csc.service;

import static net.normelia.dsm.SignatureAlgorithm.RSA_SHA256;
import static net.normelia.dsm.SignaturePackaging.LEGACY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.normelia.csc.stub.CscProvider;
import net.normelia.dsm.ToBeSigned;
import net.normelia.utility.exception.NormeliaException;

import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DsmServiceTest {

    /**
     * Static and shared: the provider's CA files are written once, while a.txt is rewritten before
     * every test.
     */
    @TempDir
    static Path dir;
    static CscProvider provider;
    /**
     * JUnit makes a new test instance for each test method by default, so every test starts with a
     * fresh DsmService.
     */
    DsmService dsmService = new DsmService();
    Path file;

    @BeforeAll
    static void makeChain() throws Exception {
        provider = new CscProvider(dir);
    }

    @BeforeEach
    void loadChain() throws Exception {
        // Mutable lists set straight on the fields, so a test can clear or replace them
        // afterwards.
        dsmService.intermediateCertList = new ArrayList<>(List.of(provider.intermediate));
        dsmService.rootCertList = new ArrayList<>(List.of(provider.root));
        file = Files.writeString(dir.resolve("a.txt"), "to be signed");
    }

    /**
     * Whether the detached signature in ent verifies over file with certificate's key.
     */
    public static boolean verifies(Path ent, Path file, X509Certificate certificate) throws Exception {
        // Reads ent as CMS with the file as detached content and checks only the first signer; a
        // file whose digest differs from the signed one makes this throw
        // CMSSignerDigestMismatchException rather than return false.
        return new CMSSignedData(new CMSProcessableFile(file.toFile()), Files.readAllBytes(ent)).getSignerInfos().iterator().next()
                .verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate));
    }

    @Test
    void signedDigestBecomesADetachedSignatureOfTheFile() throws Exception {
        Date signTime = new Date();
        // The same signTime, file and names go to both steps, since the digest signed here must
        // match the signed attributes embedded later.
        ToBeSigned toBeSigned = dsmService.generateCadesDocHash(RSA_SHA256, LEGACY, provider.signer, signTime, file.toString(), "t", "a.txt");
        // The digest is wrapped in a SHA-256 DigestInfo and RSA-signed, as SHA256withRSA
        // verification expects.
        byte[] signature = provider.sign(toBeSigned.getBytesDigest());
        Path ent = dir.resolve("a.txt.ent");
        dsmService.embedCadesSignature(RSA_SHA256, LEGACY, provider.signer, signTime, file.toString(), "a.txt.ent", signature, "t", "a.txt")
                .save(ent.toString());

        assertTrue(verifies(ent, file, provider.signer));
        Files.writeString(file, "changed");
        // Changing the file after signing must break verification through a digest mismatch.
        assertThrows(CMSSignerDigestMismatchException.class, () -> verifies(ent, file, provider.signer));
    }

    /**
     * With the intermediate loaded as a root and no intermediates, the signer's issuer is itself a
     * root, and the test passes if no exception is thrown.
     */
    @Test
    void signerIssuedByALoadedRootNeedsNoIntermediate() throws Exception {
        dsmService.intermediateCertList.clear();
        dsmService.rootCertList = new ArrayList<>(List.of(provider.intermediate));

        dsmService.generateCadesDocHash(RSA_SHA256, LEGACY, provider.signer, new Date(), file.toString(), "t", "a.txt");
    }

    @Test
    void signerWhoseRootIsMissingIsRefused() {
        dsmService.rootCertList.clear();

        NormeliaException e = assertThrows(NormeliaException.class, () -> dsmService.generateCadesDocHash(RSA_SHA256, LEGACY,
                provider.signer, new Date(), file.toString(), "t", "a.txt"));
        // With no roots at all the signer is refused with exactly this message.
        assertEquals("Failed to locate Root Certificate", e.getMessage());
    }
}
