/*
 * Runs a two-round CSC signing flow for a locally run tool and reports results on standard output.
 * init reads the signature type, description message, destination folder and inputs from the
 * command line. constructLandingPageUrl starts a service-scope authorization with a random state,
 * and processRedirect routes each callback by matching its state against the stored service or
 * credential state. The service round fetches a token, the first credential and its certificate,
 * then hashes every input and redirects to a credential-scope authorization carrying those hashes.
 * The credential round trades the new code for a SAD token, signs the stored hashes, and writes
 * .ent files or prints hex results.
 */
package net.normelia.csc.service;

import jakarta.annotation.PostConstruct;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.InputMismatchException;

import lombok.extern.slf4j.Slf4j;

import net.normelia.csc.model.CscInfoResponse;
import net.normelia.csc.model.CscListResponse;
import net.normelia.csc.model.CscTokenResponse;
import net.normelia.csc.model.SignHashResponse;
import net.normelia.csc.model.SignatureType;
import net.normelia.dsm.DSMException;
import net.normelia.dsm.SignatureAlgorithm;
import net.normelia.dsm.SignaturePackaging;
import net.normelia.dsm.ToBeSigned;
import net.normelia.dsm.doc.DocOutStream;
import net.normelia.utility.exception.NormeliaException;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class Bizlogic {

    /**
     * Set during the service round and read by signHash in the credential round, so the service
     * round must complete first.
     */
    private String credentialID = "";
    /**
     * Holds the service-scope access token, which is reused as the bearer for signHash.
     */
    private String bearerID = "";
    /**
     * Holds file paths for CMS and hex hash strings for SIGN_HASH and GET_CERT; position i here
     * pairs with returned signature i.
     */
    private String[] dataArrToBeSigned;
    /**
     * Upper-cased in init, while the "DEFAULT" check ignores case.
     */
    private String destinationFolder;
    /**
     * Each CMS file name is appended followed by a newline; base64url of the whole string becomes
     * the description when the message is blank.
     */
    private String consolidatedFileName = "";
    private String message = "";
    /**
     * Holds standard-Base64 digests in input order, as sent to signHash.
     */
    private ArrayList<String> consolidatedB64FileHash = new ArrayList<>();
    /**
     * Service and credential states are single-use: processRedirect clears a state as it matches
     * it, so a replayed callback with that state gets 400.
     */
    private String serviceState = "";
    private String credentialState = "";

    /**
     * Static flags that record the outcome of the flow; the failure paths below set
     * errorEncountered before throwing or returning 500.
     */
    public static boolean transactionCompleted = false;
    public static boolean errorEncountered = false;

    /**
     * Copied from the instance-level configuredTimeout in init so it can be read statically.
     */
    public static int timeout;

    /**
     * Captured once in the service round and passed to both the hashing and the embedding calls,
     * so both receive the same time.
     */
    private Date signTime;
    private X509Certificate signerCert;

    @Value("${csc.signing.timeout}")
    private int configuredTimeout;

    @Value("${csc.encrypted.credential.id}")
    private String clientId;

    @Value("${csc.encrypted.credential.secret}")
    private String clientSecret;

    @Value("${csc.oauth.url}")
    private String baseOAuthUrl;

    @Value("${csc.callbackPath}")
    private String callbackPath;

    @Autowired
    ServerPortService serverPortService;

    @Autowired
    private Environment env;

    @Autowired
    WebController webController;

    @Autowired
    DsmService dsmService;

    private SignatureType signatureType;


    @PostConstruct
    private void init() {
        // Spring exposes positional arguments under "nonOptionArgs"; for example "CMS", "",
        // "DEFAULT", "a.txt", "b.txt" gives type CMS, an empty message, folder DEFAULT and inputs
        // [a.txt, b.txt].
        String[] arguments = env.getProperty("nonOptionArgs", String[].class);

        for (int i = 0; arguments != null && i < arguments.length; i++) {
            log.info(i + ":[" + arguments[i] + "]");
        }

        // Expects at least three arguments; every argument from index 3 on is an input to sign.
        if (arguments != null && arguments.length > 0) {
            signatureType = SignatureType.fromString(arguments[0]);
            if (signatureType == null) {
                log.error("Invalid SignatureType, " + arguments[0]);
                throw new InputMismatchException("Invalid SignatureType, " + arguments[0]);
            }
            message = arguments[1];
            destinationFolder = arguments[2].toUpperCase();
            dataArrToBeSigned = Arrays.copyOfRange(arguments, 3, arguments.length);
        }
        timeout = configuredTimeout;
    }

    /**
     * process redirect from csc provider
     */
    public ResponseEntity<String> processRedirect(String code, String state) throws NormeliaException {
        // The credential state is checked first; credential states carry the "credential" prefix
        // plus 12 characters, so they cannot equal a 12-character service state.
        log.info("STATE: [{}]", state);

        // Each state is cleared before its handler runs, which makes it one-shot even if the
        // handler throws.
        if (state != null && !credentialState.isEmpty() && state.equals(credentialState)) {
            credentialState = "";
            return responseToRedirectWithCode(code);
        } else if (state != null && !serviceState.isEmpty() && state.equals(serviceState)) {
            serviceState = "";
            return responseToCredentials(code);
        } else {
            // A null, unknown or already-consumed state gets 400 without changing the static
            // flags.
            log.error("Unexpected state in redirect: [{}]", state);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
        }
    }

    /**
     * Builds the service-scope authorize URL and must be used before any callback can match,
     * because serviceState stays empty until then; the check on the trailing "/" ensures exactly
     * one slash before oauth2/authorize.
     */
    public String constructLandingPageUrl()
    {
        String landingPageUrl = baseOAuthUrl;
        if (baseOAuthUrl.endsWith("/"))
            landingPageUrl = baseOAuthUrl + "oauth2/authorize";
        else
            landingPageUrl = baseOAuthUrl + "/oauth2/authorize";

        landingPageUrl += "?response_type=code";
        landingPageUrl += "&client_id=" + clientId;
        // This redirect URI must match the callbackUrl later sent to getAuthToken, because OAuth
        // token exchange requires the same redirect_uri.
        landingPageUrl += "&redirect_uri=http://localhost:" + serverPortService.getPort() + "/" + callbackPath;
        landingPageUrl += "&scope=service";
        landingPageUrl += "&lang=en-US";
        // A random 12-character alphanumeric value is stored so processRedirect can recognise the
        // callback.
        serviceState = RandomStringUtils.random(12, true, true);
        landingPageUrl += "&state=" + serviceState;

        return landingPageUrl;
    }

    /**
     * Handles the service-round callback: gets the token, credential and certificate, hashes each
     * input, then answers 302 to the credential-scope authorization.
     */
    private ResponseEntity<String> responseToCredentials(String code) throws NormeliaException {
        log.info("Received redirect with code [{}]", code);

        log.info("Signature Type: "+signatureType);

        String finalUrl = "";
        if (baseOAuthUrl.endsWith("/")) {
            finalUrl = baseOAuthUrl + "oauth2/authorize";
        } else {
            finalUrl = baseOAuthUrl + "/oauth2/authorize";
        }

        String callbackUrl = "http://localhost:" + serverPortService.getPort() + "/" + callbackPath;

        // Stored before the redirect so the second callback routes to responseToRedirectWithCode.
        credentialState = "credential" + RandomStringUtils.random(12, true, true);
        finalUrl += "?response_type=code&scope=credential&state=" + credentialState;
        finalUrl += "&redirect_uri=" + callbackUrl;
        finalUrl += "&client_id=" + clientId;

        CscTokenResponse cscTokenResponse = null;
        try {
            cscTokenResponse = webController.getAuthToken(code, clientId, clientSecret, callbackUrl);
        } catch (NormeliaException e) {
            errorEncountered = true;
            throw e;
        }

        String access_token = cscTokenResponse.getAccess_token();

        log.info("Access token received");

        bearerID = access_token;

        CscListResponse listResponse = null;
        try {
            listResponse = webController.getCredentialList(access_token);
        } catch (NormeliaException e) {
            errorEncountered = true;
            throw e;
        }

        // Only the first listed credential is used, both for signing and in the URL.
        String credential = listResponse.getCredentialIDs().getFirst();

        CscInfoResponse cscInfoResponse = null;
        try {
            cscInfoResponse = webController.getCredentialInfo(access_token, credential);
        } catch (NormeliaException e) {
            errorEncountered = true;
            throw e;
        }

        // The credential ID is URL-encoded here with the platform default charset.
        finalUrl += "&credentialID=" + URLEncoder.encode(credential, Charset.defaultCharset());

        credentialID = credential;
        signTime = new Date();


        // Only the first certificate of the returned chain is decoded and parsed as the signer
        // certificate.
        byte[] decodedCert = Base64.getDecoder().decode(cscInfoResponse.getCert().getCertificates().getFirst());
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(decodedCert)) {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            this.signerCert = (X509Certificate)certFactory.generateCertificate(inputStream);
        } catch (CertificateException | IOException e) {
            log.error("Failed to instantiate signer certificate: ", e);
            errorEncountered = true;
            throw new NormeliaException("Failed to instantiate signer certificate");
        }

        // numSignature counts inputs, and b64EncodedHash builds a comma-separated base64url list
        // for the hash parameter.
        int numSignature = 0;
        String b64EncodedHash = "";

        for (String dataToBeSigned : dataArrToBeSigned) {
            byte[] hashToBeSigned;

            switch (signatureType) {
                case CMS:
                    log.info("File to be signed: " + dataToBeSigned);

                    File file = null;
                    try {
                        file = new File(dataToBeSigned);
                    } catch (NullPointerException e) {
                        errorEncountered = true;
                        log.error("Cannot find file: " + dataToBeSigned + " .", e);
                        throw new NormeliaException("Cannot find file: " + dataToBeSigned + " .", e);
                    }

                    if (!file.exists() || !file.isFile()) {
                        log.info("File do not exist");
                    }

                    try {
                        // For CMS the digest to sign comes from generateCadesDocHash using
                        // RSA_SHA256, LEGACY packaging, the signer certificate and signTime.
                        ToBeSigned toBeSignedData = dsmService.generateCadesDocHash(SignatureAlgorithm.RSA_SHA256, SignaturePackaging.LEGACY, this.signerCert, this.signTime, dataToBeSigned, dataToBeSigned, file.getName());
                        hashToBeSigned = toBeSignedData.getBytesDigest();
                    } catch (NormeliaException e) {
                        errorEncountered = true;
                        throw e;
                    } catch (DSMException de) {
                        log.error("Failed to get signature digest ", de);
                        errorEncountered = true;
                        throw new NormeliaException("Failed to get signature digest for signing");
                    }

                    consolidatedFileName += (file.getName() + "\n");
                    break;

                case PDF:
                    log.error(SignatureType.PDF + " method not implemented");
                    errorEncountered = true;
                    return ResponseEntity.internalServerError().build();

                case PDF_VISIBLE:
                    log.error(SignatureType.PDF_VISIBLE + " method not implemented");
                    errorEncountered = true;
                    return ResponseEntity.internalServerError().build();

                case SIGN_HASH:
                case GET_CERT:
                    try {
                        log.info("dataToBeSigned : " + dataToBeSigned);
                        // Hex input becomes raw hash bytes, for example "0AFF" gives {0x0A,
                        // (byte)0xFF}; an odd length throws and ends the round with 500.
                        hashToBeSigned = hexToByteArray(dataToBeSigned);
                    } catch (Exception e) {
                        log.error("Hash signing fail", e);
                        errorEncountered = true;
                        return ResponseEntity.internalServerError().build();
                    }
                    break;
                default:
                    log.error("No default implementation");
                    return ResponseEntity.internalServerError().build();
            }

            // The URL-safe form is used in the query and the standard form in the signHash body;
            // for bytes FB FF they are "-_8=" and "+/8=".
            String base64URLHashToBeSigned = Base64.getUrlEncoder().encodeToString(hashToBeSigned);
            //For encoding in the final request
            String base64NormalHashToBeSigned = Base64.getEncoder().encodeToString(hashToBeSigned);
            b64EncodedHash += (base64URLHashToBeSigned + ",");
            consolidatedB64FileHash.add(base64NormalHashToBeSigned);

            numSignature++;
        }

        // GET_CERT stops after the service round and prints the whole certificate as lowercase hex
        // prefixed by [RESULT]; the input hashes computed above are not sent.
        if (signatureType == SignatureType.GET_CERT) {
            // Return the certificate
            try {
                log.info("Printing certificate");
                String hexString = byteArrayToHex(decodedCert);
                System.out.println("[RESULT]" + hexString);
                transactionCompleted = true;

                return ResponseEntity.ok("Retrieved signing certificate successfully. Please return to the application.");
            } catch (Exception e) {
                log.error("Converting of cert to hex failed", e);
                errorEncountered = true;
                return ResponseEntity.internalServerError().build();
            }
        }

        // A blank message is replaced by base64url of the newline-separated file names; any other
        // message is used as-is.
        String description = message;
        if (message == null)
            message = "";
        else if (message.isBlank() || message.isEmpty())
            description = new String(Base64.getUrlEncoder().encode(consolidatedFileName.getBytes()), StandardCharsets.UTF_8);

        finalUrl += "&numSignatures=" + numSignature;
        // Drops the trailing comma, so "aa,bb," becomes "aa,bb"; at least one input is needed
        // here.
        finalUrl += "&hash=" + b64EncodedHash.substring(0, b64EncodedHash.length() - 1); //last one is "," will need to remove
        finalUrl += "&description=" + URLEncoder.encode(description, StandardCharsets.UTF_8);

        HttpHeaders headers = new HttpHeaders();
        // The 302 sends the browser to the credential-scope authorization, which later calls back
        // with credentialState.
        headers.add("Location", finalUrl);
        return new ResponseEntity<>(headers, HttpStatus.FOUND);
    }

    /**
     * Handles the credential-round callback: it exchanges the code for a SAD token, signs every
     * stored hash in one call, then finishes by signature type.
     */
    private ResponseEntity<String> responseToRedirectWithCode(String code) throws NormeliaException {
        log.info("Received redirect with code [{}]", code);

        String callbackUrl = "http://localhost:" + serverPortService.getPort() + "/" + callbackPath;

        CscTokenResponse cscTokenResponse = null;
        try {
            cscTokenResponse = webController.getAuthToken(code, clientId, clientSecret, callbackUrl);
        } catch (NormeliaException e) {
            errorEncountered = true;
            throw e;
        }

        String sadToken = cscTokenResponse.getAccess_token();

        log.info("SAD token received");

        SignHashResponse signHashResponse = null;
        try {
            // Combines the SAD token with the credentialID and bearerID from the service round and
            // the hashes it collected.
            signHashResponse = webController.signHash(sadToken, credentialID, bearerID, consolidatedB64FileHash);
        } catch (NormeliaException e) {
            errorEncountered = true;
            throw e;
        }

        switch (signatureType) {
            case CMS:
                DocOutStream signedDoc = null;

                // Counts from 1 for the printed file number; signature i-1 is paired with input
                // i-1 by position.
                for (int i = 1; i <= signHashResponse.getSignatures().size(); i++) {
                    String dataToBeSigned = dataArrToBeSigned[i - 1];

                    byte[] signature;

                    try {
                        signature = Base64.getDecoder().decode(signHashResponse.getSignatures().get(i - 1).getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        log.error("Failed to decode signature base64: ", e);
                        errorEncountered = true;
                        throw new NormeliaException("Failed to decode signature base64");
                    }

                    File file = null;
                    try {
                        file = new File(dataToBeSigned);
                    } catch (NullPointerException e) {
                        errorEncountered = true;
                        log.error("Cannot find file: " + dataToBeSigned + " .", e);
                        throw new NormeliaException("Cannot find file: " + dataToBeSigned + " .", e);
                    }

                    if (!file.exists() || !file.isFile()) {
                        log.info("File do not exist");
                    }

                    try {
                        // Reuses the same certificate and signTime as the hashing step, and the
                        // output is named after the input plus ".ent".
                        signedDoc = dsmService.embedCadesSignature(SignatureAlgorithm.RSA_SHA256, SignaturePackaging.LEGACY, this.signerCert, this.signTime, dataToBeSigned, file.getName() + ".ent", signature, dataToBeSigned, file.getName());
                    } catch (NormeliaException e) {
                        errorEncountered = true;
                        throw e;
                    }

                    File outputPath;
                    try {
                        // DEFAULT writes into an "ent" subfolder beside the input, so /data/a.txt
                        // goes to /data/ent/a.txt.ent; other folders get a separator added only
                        // when missing.
                        if (destinationFolder.equalsIgnoreCase("DEFAULT")) {
                            // Default
                            outputPath = new File(file.getAbsoluteFile().getParentFile().getAbsolutePath() + File.separator + "ent" + File.separator + file.getName() + ".ent");
                        } else if (destinationFolder.endsWith(File.separator)) {
                            //With separator
                            outputPath = new File(destinationFolder + file.getName() + ".ent");
                        } else {
                            outputPath = new File(destinationFolder + File.separator + file.getName() + ".ent");
                        }

                        // Missing parent directories are created before saving.
                        if (!outputPath.getParentFile().exists()) {
                            outputPath.getParentFile().mkdirs();
                        }

                        signedDoc.save(outputPath.getAbsolutePath());
                    } catch (IOException e) {
                        log.error("IOException encountered while writing file to folder.", e);
                        errorEncountered = true;
                        throw new NormeliaException("FolderFileStorage::Unable to write file to folder.");
                    }
                    // Reports each written file on standard output with its 1-based number.
                    System.out.println("[File " + i + "] Successfully signed file " + dataToBeSigned + " to " + outputPath.getAbsolutePath());

                }

                transactionCompleted = true;
                return ResponseEntity.ok("Successfully signed file. Please return to the signing application");

            case PDF:
                log.error(SignatureType.PDF + " method not implemented");
                return ResponseEntity.internalServerError().build();

            case PDF_VISIBLE:
                log.error(SignatureType.PDF_VISIBLE + " method not implemented");
                return ResponseEntity.internalServerError().build();

            case SIGN_HASH:
                try {
                    // Prints each signature as uppercase hex prefixed by [RESULT], one line per
                    // signature in returned order.
                    for (int i = 0; i < signHashResponse.getSignatures().size(); i++) {
                        byte[] bytes = Base64.getDecoder().decode(signHashResponse.getSignatures().get(i));

                        StringBuilder hexString = new StringBuilder(2 * bytes.length);
                        for (byte aByte : bytes) {
                            hexString.append(String.format("%02x", 0xFF & aByte));
                        }
                        System.out.println("[RESULT]" + hexString.toString().toUpperCase());
                    }
                    transactionCompleted = true;
                    return ResponseEntity.ok("Signing successful. Please return to the signing application.");
                } catch (Exception e) {
                    log.error("Hash signing fail.", e);
                    errorEncountered = true;
                    return ResponseEntity.internalServerError().build();
                }
            case GET_CERT:
                // Returns only a message; the certificate is printed in responseToCredentials.
                return ResponseEntity.ok("Retrieved signing certificate successfully. Please return to the application.");

            default:
                log.error("No default implementation");
                return ResponseEntity.internalServerError().build();
        }
    }

    /**
     * Reads pairs of hex digits, high nibble first, into one byte each; the even-length check runs
     * before the loop so it never reads past the end.
     */
    private byte[] hexToByteArray(String hexString) {
        int length = hexString.length();

        byte[] readBytes = new byte[length / 2];

        if (length % 2 != 0)
            throw new IllegalArgumentException("Hex string must have even length");

        for (int i = 0; i < length; i += 2) {
            readBytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
        }

        return readBytes;
    }

    /**
     * Writes two lowercase hex digits per byte; masking with 0xFF makes a byte of -1 give "ff"
     * rather than a sign-extended value.
     */
    private String byteArrayToHex(byte[] byteArray) {
        StringBuilder hexString = new StringBuilder(2 * byteArray.length);

        for (byte b : byteArray) {
            hexString.append(String.format("%02x", b & 0xFF));
        }

        return hexString.toString();
    }

}
