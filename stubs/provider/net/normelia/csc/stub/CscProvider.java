// Stand-in for the remote-signing provider, which can't be had here: an OAuth2 authorization
// server and the CSC API v1 on this machine, holding one RSA key and its certificate chain in memory.
package net.normelia.csc.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The sign-in approves at once. A code is good once, for the client, redirect_uri and (for
 * scope=credential) the credential and hashes it was issued with; the service token opens the
 * credentials and signHash calls, and a SAD signs only the hashes it was issued for.
 */
public class CscProvider {

    public static final String CLIENT_ID = "csc-signer";
    public static final String CLIENT_SECRET = "stand-in-secret";
    public static final String CREDENTIAL_ID = "credential-1";
    private static final String SHA256_OID = "2.16.840.1.101.3.4.2.1";

    public final X509Certificate root;
    public final X509Certificate intermediate;
    public final X509Certificate signer;
    private final PrivateKey signerKey;
    private final SecureRandom random = new SecureRandom();
    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> sads = new ConcurrentHashMap<>();
    /**
     * Tokens are kept for the life of the object and never expire, though token answers report
     * expires_in 3600; a real OAuth2 server refuses a token once that many seconds have passed.
     */
    private final Set<String> serviceTokens = ConcurrentHashMap.newKeySet();

    private record Grant(String redirectUri, String scope, String credentialID, List<String> hashes) {
    }

    /**
     * Starts on the port given (9090 by default) and writes the CA certificates into the
     * working folder, where the signer must then run.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        new CscProvider(Path.of("")).start(port);
        System.out.println("CSC provider stand-in on http://localhost:" + port + "/ for client id " + CLIENT_ID + ", secret " + CLIENT_SECRET);
    }

    /**
     * Makes a root, an intermediate and a signer certificate, and writes the first two as
     * "Normelia CA/root/root.cer" and "Normelia CA/intermediate/intermediate.cer" in folder.
     */
    public CscProvider(Path folder) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair rootKey = generator.generateKeyPair();
        KeyPair intermediateKey = generator.generateKeyPair();
        KeyPair signerKeyPair = generator.generateKeyPair();
        root = certificate("CN=Stand-in Root CA", rootKey.getPublic(), null, rootKey.getPrivate(), true);
        intermediate = certificate("CN=Stand-in Intermediate CA", intermediateKey.getPublic(), root, rootKey.getPrivate(), true);
        signer = certificate("CN=Stand-in Signer", signerKeyPair.getPublic(), intermediate, intermediateKey.getPrivate(), false);
        signerKey = signerKeyPair.getPrivate();
        write(folder.resolve("Normelia CA/root/root.cer"), root);
        write(folder.resolve("Normelia CA/intermediate/intermediate.cer"), intermediate);
    }

    private X509Certificate certificate(String subject, PublicKey key, X509Certificate issuer, PrivateKey issuerKey, boolean ca) throws Exception {
        JcaX509ExtensionUtils extensions = new JcaX509ExtensionUtils();
        X500Name name = new X500Name(subject);
        Instant now = Instant.now();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                issuer == null ? name : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
                new BigInteger(64, random), Date.from(now.minus(Duration.ofDays(1))), Date.from(now.plus(Duration.ofDays(365))), name, key);
        builder.addExtension(Extension.subjectKeyIdentifier, false, extensions.createSubjectKeyIdentifier(key));
        builder.addExtension(Extension.authorityKeyIdentifier, false,
                extensions.createAuthorityKeyIdentifier(issuer == null ? key : issuer.getPublicKey()));
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
                : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    private static void write(Path file, X509Certificate certificate) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, certificate.getEncoded());
    }

    /**
     * RSA PKCS#1 v1.5 over the SHA-256 DigestInfo of the given hash.
     */
    public byte[] sign(byte[] hash) throws GeneralSecurityException, IOException {
        Signature rsa = Signature.getInstance("NONEwithRSA");
        rsa.initSign(signerKey);
        rsa.update(new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), hash).getEncoded());
        return rsa.sign();
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (exchange.getRequestURI().getPath()) {
                case "/oauth2/authorize" -> authorize(exchange, form(exchange.getRequestURI().getRawQuery()));
                case "/oauth2/token" -> token(exchange, form(body));
                case "/client/csc/v1/credentials/list" -> {
                    // The request body is not read, so the one credential is always listed in
                    // full; CSC lets the caller limit and page this list.
                    if (authorized(exchange)) send(exchange, 200, Map.of("credentialIDs", List.of(CREDENTIAL_ID)));
                }
                case "/client/csc/v1/credentials/info" -> {
                    if (authorized(exchange) && credential(exchange, json.readValue(body, Map.class).get("credentialID"))) info(exchange);
                }
                case "/client/csc/v1/signatures/signHash" -> {
                    if (authorized(exchange)) signHash(exchange, json.readValue(body, Map.class));
                }
                default -> send(exchange, 404, Map.of("error", "not_found"));
            }
        } catch (Exception e) {
            send(exchange, 500, Map.of("error", "server_error", "error_description", String.valueOf(e)));
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        String redirectUri = query.get("redirect_uri");
        // response_type is never checked here, while OAuth2 requires it on an authorization
        // request and refuses a request that lacks it.
        if (!CLIENT_ID.equals(query.get("client_id")) || redirectUri == null || query.get("state") == null) {
            send(exchange, 400, Map.of("error", "invalid_request"));
            return;
        }
        List<String> hashes = query.get("hash") == null ? List.of() : Arrays.stream(query.get("hash").split(","))
                .map(hash -> Base64.getEncoder().encodeToString(Base64.getUrlDecoder().decode(hash))).toList();
        String code = UUID.randomUUID().toString();
        codes.put(code, new Grant(redirectUri, query.get("scope"), query.get("credentialID"), hashes));
        exchange.getResponseHeaders().add("Location", redirectUri + "?code=" + code + "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        Grant grant = codes.remove(String.valueOf(form.get("code")));
        if (!CLIENT_ID.equals(form.get("client_id")) || !CLIENT_SECRET.equals(form.get("client_secret"))) {
            send(exchange, 401, Map.of("error", "invalid_client"));
        } else if (grant == null || !grant.redirectUri().equals(form.get("redirect_uri"))) {
            send(exchange, 400, Map.of("error", "invalid_grant"));
        } else {
            String token = UUID.randomUUID().toString();
            if ("credential".equals(grant.scope())) {
                sads.put(token, grant);
            } else {
                serviceTokens.add(token);
            }
            send(exchange, 200, Map.of("access_token", token, "token_type", "Bearer", "expires_in", 3600));
        }
    }

    private void info(HttpExchange exchange) throws Exception {
        // Always sends the full chain, signer first, whatever the certificates parameter asks for;
        // in CSC v1 that parameter defaults to single, which returns only the signer certificate.
        List<String> chain = List.of(base64(signer), base64(intermediate), base64(root));
        send(exchange, 200, Map.of("description", "Stand-in signing key",
                "key", Map.of("status", "enabled", "algo", List.of("1.2.840.113549.1.1.1"), "len", 2048),
                "cert", Map.of("status", "valid", "certificates", chain),
                "authMode", "oauth2code", "multisign", 100, "SCAL", "SCAL2"));
    }

    private void signHash(HttpExchange exchange, Map<?, ?> request) throws Exception {
        Grant grant = sads.remove(String.valueOf(request.get("SAD")));
        if (!credential(exchange, request.get("credentialID"))) {
            return;
        }
        // signAlgo is never read and only a SHA-256 hashAlgo passes, so every hash is signed as
        // RSA PKCS#1 v1.5 over SHA-256; CSC signHash takes signAlgo as a required parameter that
        // chooses the algorithm.
        if (grant == null || !CREDENTIAL_ID.equals(grant.credentialID()) || !grant.hashes().equals(request.get("hash"))
                || !SHA256_OID.equals(request.get("hashAlgo"))) {
            send(exchange, 400, Map.of("error", "invalid_request", "error_description", "SAD not valid for these hashes"));
            return;
        }
        List<String> signatures = new ArrayList<>();
        for (String hash : grant.hashes()) {
            signatures.add(Base64.getEncoder().encodeToString(sign(Base64.getDecoder().decode(hash))));
        }
        send(exchange, 200, Map.of("signatures", signatures));
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        String header = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (header.startsWith("Bearer ") && serviceTokens.contains(header.substring(7))) {
            return true;
        }
        send(exchange, 401, Map.of("error", "invalid_token"));
        return false;
    }

    private boolean credential(HttpExchange exchange, Object credentialID) throws IOException {
        if (CREDENTIAL_ID.equals(credentialID)) {
            return true;
        }
        send(exchange, 400, Map.of("error", "invalid_request", "error_description", "Unknown credentialID"));
        return false;
    }

    private void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = json.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String base64(X509Certificate certificate) throws Exception {
        return Base64.getEncoder().encodeToString(certificate.getEncoded());
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
