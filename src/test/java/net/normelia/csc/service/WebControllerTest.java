/*
 * Builds only WebController in a Spring context with no web server and points both csc.url and
 * csc.oauth.url at one JDK HttpServer on a loopback port. The server is started inside the
 * @DynamicPropertySource method because its port must be known before the context reads those
 * properties. Each test sets status and responseBody, calls the controller, then checks the
 * requestBody and authorization that the handler recorded. These statics are volatile because the
 * handler runs on the server's threads while the test thread sets and reads them.
 */
package net.normelia.csc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.normelia.utility.exception.NormeliaException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * WebController against a local server that answers every call with the status and body a test
 * sets, and keeps the last request.
 */
@SpringBootTest(classes = WebController.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class WebControllerTest {

    static HttpServer server;
    static volatile int status;
    static volatile String responseBody;
    static volatile String requestBody;
    static volatile String authorization;

    @Autowired
    WebController webController;

    @DynamicPropertySource
    static void provider(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 picks a free port; a backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Every request reads responseBody, so each test must set it before calling the
            // controller.
            byte[] body = responseBody.getBytes(StandardCharsets.UTF_8);
            // The length is sent up front, for example 2 bytes for "{}".
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/";
        registry.add("csc.url", () -> url);
        registry.add("csc.oauth.url", () -> url);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void tokenCallSendsEachFormValueEncodedAndReadsTheToken() throws Exception {
        status = 200;
        responseBody = "{\"access_token\":\"token\",\"token_type\":\"Bearer\",\"expires_in\":3600}";

        // The code and the secret hold '&' and '=', and the redirect URI holds ':' and '/', so
        // each must be form-encoded to arrive intact.
        assertEquals("token", webController.getAuthToken("c&d", "id", "s=&x", "http://localhost:1/callback").getAccess_token());
        // An exact string, so both the encoding (%26, %3D, %3A, %2F) and the field order are
        // pinned.
        assertEquals("grant_type=authorization_code&client_id=id&client_secret=s%3D%26x&redirect_uri=http%3A%2F%2Flocalhost%3A1%2Fcallback&code=c%26d",
                requestBody);
    }

    @ParameterizedTest
    @CsvSource({
            "401, Error encountered while getting auth token",
            "500, ERROR",
            "302, Error encountered while sending request to CSC /oauth2/token API"})
    void tokenCallRefusesEveryStatusButSuccess(int answer, String message) {
        status = answer;
        responseBody = "{}";

        // The test pins one message per status: 401, 500 and 302 each give the message listed with
        // them above.
        NormeliaException e = assertThrows(NormeliaException.class, () -> webController.getAuthToken("code", "id", "secret", "uri"));
        assertEquals(message, e.getMessage());
    }

    @Test
    void signHashSendsTheSadInTheBodyAndTheBearerInTheHeader() throws Exception {
        status = 200;
        responseBody = "{\"signatures\":[\"c2lnbmF0dXJl\"]}";

        // The signatures come back exactly as the base64 strings the server sent, not decoded.
        assertEquals(List.of("c2lnbmF0dXJl"), webController.signHash("sad", "credential", "bearer", new ArrayList<>(List.of("aGFzaA=="))).getSignatures());
        assertEquals("Bearer bearer", authorization);
        // Parsed into a map, so key order does not matter; hashAlgo is the SHA-256 OID and
        // signAlgo the rsaEncryption OID.
        assertEquals(Map.of("credentialID", "credential", "SAD", "sad", "hash", List.of("aGFzaA=="),
                "hashAlgo", "2.16.840.1.101.3.4.2.1", "signAlgo", "1.2.840.113549.1.1.1"), new ObjectMapper().readValue(requestBody, Map.class));
    }
}
