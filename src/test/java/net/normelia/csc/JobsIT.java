/*
 * Runs the packaged target/csc-signer.jar in a separate JVM against an in-process CscProvider on a
 * free loopback port. startProvider builds the provider in the shared temp folder and starts its
 * server before any test. Each test then calls run or start, which add properties pointing the
 * OAuth and CSC URLs at that server, run the program in the same folder and send all its output to
 * output.log. The tests read exit codes and "[RESULT]" lines and check them against the provider's
 * signer certificate and key. The folder and server are shared by every test, so each run
 * overwrites output.log.
 */
package net.normelia.csc;

import static net.normelia.csc.stub.CscProvider.CLIENT_SECRET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.normelia.csc.service.DsmServiceTest;
import net.normelia.csc.stub.CscProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the built jar as its users do: from the folder where the provider stand-in wrote
 * "Normelia CA", with the browser stand-in first on PATH.
 */
class JobsIT {

    @TempDir
    static Path dir;
    static CscProvider provider;
    static HttpServer server;
    /**
     * Ends in "/", and always serves as --csc.url; it is also the OAuth URL except where a test
     * passes its own to start.
     */
    static String providerUrl;

    record Result(int exit, String output) {
        List<String> results() {
            // Keeps only result lines and cuts the 8-character "[RESULT]" prefix, so
            // "[RESULT]ab12" gives "ab12".
            return output.lines().filter(line -> line.startsWith("[RESULT]")).map(line -> line.substring(8)).toList();
        }
    }

    @BeforeAll
    static void startProvider() throws Exception {
        provider = new CscProvider(dir);
        // Port 0 lets the system pick a free port, and providerUrl is built from the port actually
        // bound.
        server = provider.start(0);
        providerUrl = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stopProvider() {
        server.stop(0);
    }

    /**
     * Starts the program without waiting for it; args come first, then the fixed properties, and
     * the caller must end or wait for the process.
     */
    static Process start(String oauthUrl, String secret, String... args) throws IOException {
        // Uses the java binary of the JVM running the tests; the jar path is made absolute because
        // the child runs with dir as its working folder.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", Path.of("target", "csc-signer.jar").toAbsolutePath().toString()));
        command.addAll(List.of(args));
        // The secret is passed through so a test can send a wrong one; the provider's token call
        // checks it against CLIENT_SECRET and answers 401 otherwise.
        command.addAll(List.of("--csc.oauth.url=" + oauthUrl, "--csc.url=" + providerUrl, "--csc.signing.timeout=60",
                "--csc.encrypted.credential.id=" + CscProvider.CLIENT_ID, "--csc.encrypted.credential.secret=" + secret));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("output.log").toFile());
        // Puts stubs/bin, resolved against the test's working folder, ahead of the inherited PATH
        // so the program finds those executables first.
        builder.environment().put("PATH", Path.of("stubs", "bin").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        return builder.start();
    }

    static Result run(String secret, String... args) throws Exception {
        Process program = start(providerUrl, secret, args);
        // Allows 120 seconds; if the program has not ended by then the test fails with this
        // message.
        assertTrue(program.waitFor(120, TimeUnit.SECONDS), "the program did not end");
        // The log is read only after the process has ended, so it holds the whole output.
        return new Result(program.exitValue(), Files.readString(dir.resolve("output.log")));
    }

    @Test
    void cmsWritesOneVerifiableEntPerFile() throws Exception {
        Files.writeString(dir.resolve("a.txt"), "first document");
        Files.writeString(dir.resolve("b.txt"), "second document");

        // File names are relative and resolve against dir, the program's working folder.
        Result result = run(CLIENT_SECRET, "CMS", "", "DEFAULT", "a.txt", "b.txt");

        // The output is the failure message, so a failed run shows the program's own log.
        assertEquals(0, result.exit(), result.output());
        for (String name : List.of("a.txt", "b.txt")) {
            assertTrue(result.output().contains("Successfully signed file " + name));
            // Each file must get dir/ent/<name>.ent, and that signature must verify over the file
            // with the signer's public key.
            assertTrue(DsmServiceTest.verifies(dir.resolve("ent").resolve(name + ".ent"), dir.resolve(name), provider.signer));
        }
    }

    /**
     * Hands the program hex SHA-256 digests and expects hex signatures back, one per hash and in
     * the same order.
     */
    @Test
    void signHashPrintsASignatureOfEachHash() throws Exception {
        List<String> data = List.of("first", "second");
        List<String> hashes = new ArrayList<>();
        for (String text : data) {
            // Lowercase hex of a 32-byte digest, 64 characters per hash.
            hashes.add(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))));
        }

        // The message travels in the authorization URL, so its '%' and '&' must arrive encoded.
        Result result = run(CLIENT_SECRET, "SIGN_HASH", "Invoices 10% & more", "DEFAULT", hashes.get(0), hashes.get(1));

        assertEquals(0, result.exit(), result.output());
        // Exactly two results, so result i can be matched to data i below.
        assertEquals(2, result.results().size());
        for (int i = 0; i < data.size(); i++) {
            // SHA256withRSA digests the original text and wraps it in a SHA-256 DigestInfo, the
            // same form CscProvider.sign signs, so a match shows the program signed exactly these
            // digests.
            Signature rsa = Signature.getInstance("SHA256withRSA");
            rsa.initVerify(provider.signer);
            rsa.update(data.get(i).getBytes(StandardCharsets.UTF_8));
            assertTrue(rsa.verify(HexFormat.of().parseHex(result.results().get(i))));
        }
    }

    @Test
    void getCertPrintsTheSignerCertificate() throws Exception {
        Result result = run(CLIENT_SECRET, "GET_CERT", "", "DEFAULT");

        assertEquals(0, result.exit(), result.output());
        // The single result is the signer's DER certificate in hex; the intermediate and root are
        // not printed.
        assertEquals(List.of(HexFormat.of().formatHex(provider.signer.getEncoded())), result.results());
    }

    @Test
    void refusedTokenEndsTheRunWithExitCode1() throws Exception {
        // A wrong secret makes the provider's token call answer 401 invalid_client, which must end
        // the run with exit code 1 and the generic error line.
        Result result = run("wrong-secret", "GET_CERT", "", "DEFAULT");

        assertEquals(1, result.exit(), result.output());
        assertTrue(result.output().contains("Unexpected error encountered during cloud signing"));
    }

    @Test
    void unknownTypeStopsTheStart() throws Exception {
        Result result = run(CLIENT_SECRET, "PDFX", "", "DEFAULT", "x");

        // Any nonzero exit is accepted here, unlike the refused-token case, which demands exactly
        // 1.
        assertNotEquals(0, result.exit());
        assertTrue(result.output().contains("Invalid SignatureType, PDFX"));
    }

    @Test
    void callbackRefusesAStateItDidNotIssueAndAMissingCode() throws Exception {
        int port;
        // Opens and closes a server socket to learn a free port, then hands that port to the
        // program as --server.port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // No sign-in answers on port 1, so the program waits for a redirect.
        Process program = start("http://localhost:1/", CLIENT_SECRET, "GET_CERT", "", "DEFAULT", "--server.port=" + port);
        try {
            String callback = "http://localhost:" + port + "/callback";
            // A state the program never issued is refused with 400 even when a code comes with it.
            assertEquals(400, statusOnceListening(callback + "?code=code&state=forged"));
            // A missing code is refused with 400 as well.
            assertEquals(400, statusOnceListening(callback + "?state=forged"));
        } finally {
            // Forced, because the program would otherwise keep waiting for a redirect that never
            // comes.
            program.destroyForcibly();
        }
    }

    /**
     * Tries again every 500 ms while the connection is refused: tries 0 to 120 make 121 attempts
     * and 120 sleeps, about 60 seconds, then the last ConnectException is thrown; any other
     * failure ends the loop at once.
     */
    static int statusOnceListening(String url) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
            } catch (ConnectException e) {
                if (tries == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }
}
