/*
 * Calls a remote CSC signing service over HTTP: an OAuth authorization-code token exchange, plus
 * credential list, credential info and hash-signing endpoints, each sent as a POST. Spring runs
 * constructWebClient once after the configured values are injected, and it creates the WebClient,
 * ObjectMapper and retry strategy that all four public calls share. Each call builds its URL and
 * headers and wraps them with a body in a ClientRequest. It hands that to the static
 * exchangeForHttpResource and blocks for a status, headers and body tuple. It then throws
 * NormeliaException for 4xx, 5xx and other non-2xx statuses, or reads a 2xx body with Jackson into
 * the matching response type.
 */
package net.normelia.csc.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import net.normelia.csc.model.CscInfoRequest;
import net.normelia.csc.model.CscInfoResponse;
import net.normelia.csc.model.CscListRequest;
import net.normelia.csc.model.CscListResponse;
import net.normelia.csc.model.CscTokenResponse;
import net.normelia.csc.model.SignHashRequest;
import net.normelia.csc.model.SignHashResponse;
import net.normelia.utility.constants.GeneralConstants;
import net.normelia.utility.constants.HttpConstants;
import net.normelia.utility.exception.NormeliaException;
import net.normelia.utility.general.HttpUtils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.util.function.Tuple3;
import reactor.util.retry.Retry;

@Slf4j
@Service
public class WebController {

    /**
     * Assigned in constructWebClient and only read afterwards by the public calls, so the bean
     * keeps no per-request state between calls.
     */
    private WebClient webclient;
    private ObjectMapper objectMapper;
    private Retry retryStrategy;
    private LinkedMultiValueMap<String, String> headersMultiValueMap = new LinkedMultiValueMap<>();

    /**
     * These four settings are read only once, when constructWebClient passes them to
     * HttpUtils.buildWebClient.
     */
    @Value("${csc.web.connectionMaxIdleTimeout}")
    private int connectionMaxIdleTimeout;
    @Value("${csc.web.connectionTimeOut}")
    private int connectionTimeOut;
    @Value("${csc.web.tlsProtocolList}")
    private List<String> tlsProtocolList;
    @Value("${csc.web.bufferSizeMultiplier}")
    private int bufferSizeMultiplier;
    /**
     * Either base URL may be set with or without a trailing slash, because each call adds the
     * slash only when it is missing.
     */
    @Value("${csc.url}")
    private String baseUrl;
    @Value("${csc.oauth.url}")
    private String baseOAuthUrl;


    @PostConstruct
    private void constructWebClient(){
        log.info("Instantiating Web Client.");
        // When building the client fails, startup stops here, so no call runs without a client.
        try {
            webclient = HttpUtils.buildWebClient(connectionMaxIdleTimeout, connectionTimeOut,HttpConstants.TLS_TRUSTSTORE_TYPE.DEFAULT,
                    tlsProtocolList, bufferSizeMultiplier);
        } catch (NormeliaException e) {
            log.error("Failed to construct webclient during initialization", e);
            throw new IllegalStateException("Failed to construct webclient", e);
        }
        this.objectMapper = new ObjectMapper();
        // The same helper that exchangeForHttpResource uses, given null here because no strategy
        // is supplied by a caller.
        this.retryStrategy = HttpUtils.checkRetryStrategy(null);
        headersMultiValueMap.put("Content-Type", Collections.singletonList("application/json"));
    }

    /**
     * Sends one request and resolves to a (status, headers, body bytes) tuple, retrying on error
     * signals with the given strategy. A 3xx response becomes an error. The Mono completes empty
     * for statuses outside 2xx, 4xx and 5xx. The request copies the method, URL, body and headers
     * from clientRequest.
     */
    public static Mono<Tuple3<HttpStatusCode, HttpHeaders, ByteArrayResource>> exchangeForHttpResource(@NonNull WebClient webClient, @NonNull ClientRequest clientRequest,
                                                                                                       @NonNull boolean applicationFormUrlEncoded, @NonNull Retry... retryStrategy) {
        Retry retryBackoffSpec = HttpUtils.checkRetryStrategy(retryStrategy);
        WebClient.RequestHeadersSpec<?> requestBodySpec;

        // Every call in this class passes false, so in those calls the Content-Type comes only
        // from the headers copied out of clientRequest.
        if(applicationFormUrlEncoded) {
            requestBodySpec = webClient.method(clientRequest.method()).uri(clientRequest.url())
                    .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                    .body(clientRequest.body()).headers(httpHeaders -> httpHeaders.addAll(clientRequest.headers()));
        } else {
            requestBodySpec = webClient.method(clientRequest.method()).uri(clientRequest.url())
                    .body(clientRequest.body()).headers(httpHeaders -> httpHeaders.addAll(clientRequest.headers()));
        }
        // Transform and return the response
        return requestBodySpec.exchangeToMono(clientResponse -> {
            // 3xx responses are rejected
            if (clientResponse.statusCode().is3xxRedirection()) {
                log.error("3XX redirection received. Not expected to receive 3XX response");
                // This error goes through retryWhen like a transport failure does, so the retry
                // strategy decides whether a redirected request is sent again before the error
                // reaches the caller.
                return Mono.error(new NormeliaException("3XX redirection received. Not expected to receive 3XX response"));
            }

            // Build the response object
            HttpStatusCode responseStatus = clientResponse.statusCode();
            log.info("Response status code: [{}]", responseStatus);

            HttpHeaders responseHeaders = clientResponse.headers().asHttpHeaders();
            log.info("Response headers: [{}]", responseHeaders);

            // defaultIfEmpty matters because bodyToMono completes empty when there is no body, and
            // zip completes empty if any source is empty. A 204 with no body would otherwise
            // produce no tuple, whereas here it yields a tuple with a zero-length body.
            return Mono.zip(Mono.just(responseStatus), Mono.just(responseHeaders),
                    clientResponse.bodyToMono(ByteArrayResource.class)
                            .defaultIfEmpty(new ByteArrayResource(GeneralConstants.EMPTY_BYTE_ARRAY))
            );
        }).retryWhen(retryBackoffSpec).filter(response -> {
            // Runs after retries, so it sees only the final response. Its size log reads the
            // buffered bytes, which is why the body was collected as a whole ByteArrayResource.
            log.info("Response Body size: [{}] bytes", response.getT3().getByteArray().length);
            // A 1xx status, for example, fails this test, so the value is dropped and block() in
            // the callers returns null.
            return response.getT1().is5xxServerError() || response.getT1().is4xxClientError() || response.getT1().is2xxSuccessful();
        }).doOnError(error -> {
            // Only the URL is logged here. The error itself still propagates to the subscriber,
            // which is block() in the callers.
            log.error("Failed to retrieve resource from URL: [{}]", clientRequest.url());
        });
    }

    /**
     * Exchanges an authorization code for tokens by POSTing a form body to the OAuth token
     * endpoint, and returns the parsed CscTokenResponse only on a 2xx status.
     */
    public CscTokenResponse getAuthToken(String code, String clientId, String clientSecret,String redirectUrl) throws NormeliaException {

        // Declared outside the try so that both catch blocks can include the URL in their logs.
        String finalUrl = "";
        // With a base ending in "auth/" the result is "auth/oauth2/token". With a base ending in
        // "auth" the slash is added, giving the same path, so there is never a double or missing
        // slash.
        if(baseOAuthUrl.endsWith("/")) {
            finalUrl = baseOAuthUrl + "oauth2/token";
        }else {
            finalUrl = baseOAuthUrl + "/oauth2/token";
        }
        try {
            CscTokenResponse cscTokenResponse = null;

            LinkedMultiValueMap<String, String> headerMap = new LinkedMultiValueMap<>();
            // The form Content-Type is supplied here as a header, because exchangeForHttpResource
            // is called with its form flag set to false.
            headerMap.put("Content-Type", Collections.singletonList("application/x-www-form-urlencoded"));

            // Each value is form-encoded before it is joined with "&", so a secret or code that
            // contains "&" or "=" stays inside its own field.
            String body = "grant_type=authorization_code&client_id=" + formEncode(clientId) + "&client_secret=" + formEncode(clientSecret) + "&redirect_uri=" + formEncode(redirectUrl) + "&code=" + formEncode(code);
            ClientRequest clientRequest = HttpUtils.constructClientRequest(finalUrl,HttpMethod.POST,headerMap,body);
            Tuple3<HttpStatusCode, HttpHeaders, ByteArrayResource> responseTuple =
                    exchangeForHttpResource(webclient, clientRequest, false, retryStrategy).block();

            // A 4xx always throws. The status and body go to the log, but the exception message
            // carries neither.
            if (responseTuple.getT1().is4xxClientError()) {
                    log.error("Http response is [{}]. Response Body is [{}] from [{}] ",responseTuple.getT1().toString(),new String(responseTuple.getT3().getByteArray()),finalUrl);
                    throw new NormeliaException("Error encountered while getting auth token");
            }else if (responseTuple.getT1().is5xxServerError()) {
                log.error("Http response is [{}]. Response Body is [{}] from [{}]",responseTuple.getT1().toString(),new String(responseTuple.getT3().getByteArray()),finalUrl);
                // A 5xx also always throws. Parsing only decides the message: a body that does not
                // parse gives the parsing message, and one that does parse falls through to the
                // generic "ERROR".
                try {
                    cscTokenResponse = objectMapper.readValue(responseTuple.getT3().getByteArray(), CscTokenResponse.class);
                }catch(Exception e) {
                    log.error("Error parsing auth token Response",e);
                    throw new NormeliaException("Error parsing auth token Response");
                }
                throw new NormeliaException("ERROR");
            } else if (!responseTuple.getT1().is2xxSuccessful()) {
                log.error("Http response is [{}]. Response Body is [{}] from [{}] ",responseTuple.getT1().toString(),new String(responseTuple.getT3().getByteArray()),finalUrl);
                throw new NormeliaException("Unexpected response while invoking /oauth2/token API");
            } else {
                log.info("Successful CSC /oauth2/token API call. Http response is [{}] from [{}] ",responseTuple.getT1().toString(),finalUrl);
                try {
                    // Any Jackson failure, such as an empty or non-JSON 2xx body, is turned into a
                    // NormeliaException.
                    cscTokenResponse = objectMapper.readValue(responseTuple.getT3().getByteArray(), CscTokenResponse.class);
                } catch (Exception e) {
                    log.error("Error parsing auth token Response",e);
                    throw new NormeliaException("Error parsing auth token Response");
                }
                return cscTokenResponse;
            }

        } catch (NormeliaException e) {
            // NormeliaExceptions raised above are logged a second time here and rethrown
            // unchanged, so callers see the original message.
            log.error("Error encountered while invoking /oauth2/token API at: " + finalUrl,e);
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an error rethrown by block() or a null tuple when the
            // exchange completed empty, is logged with its cause. It is then replaced by a
            // NormeliaException that carries only a message.
            log.error("Error on WebFlux when trying attempting to make HTTP call to: " + finalUrl,e);
            throw new NormeliaException("Error encountered while sending request to CSC /oauth2/token API");
        }

    }

    // Encodes a form parameter value; null becomes the text "null"
    private static String formEncode(String value) {
        // URLEncoder turns a space into "+" and "&" into "%26", using UTF-8 for characters outside
        // ASCII.
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    /**
     * Lists the caller's credentials by POSTing a JSON CscListRequest with a bearer token, and
     * returns the parsed CscListResponse on a 2xx status.
     */
    public CscListResponse getCredentialList(String accessToken) throws NormeliaException {
        String finalUrl = "";
        if(baseUrl.endsWith("/")) {
            finalUrl = baseUrl + "client/csc/v1/credentials/list";
        }else {
            finalUrl = baseUrl + "/client/csc/v1/credentials/list";
        }
        try {
            CscTokenResponse cscTokenResponse = null;

            // Every call sends the same fixed argument of 10, so a caller cannot change it through
            // this method.
            CscListRequest cscListRequest = new CscListRequest(10);

            CscListResponse cscListResponse = null;

            LinkedMultiValueMap<String, String> headerMap = new LinkedMultiValueMap<>();
            headerMap.put("Content-Type", Collections.singletonList("application/json"));
            // The token is joined as given, so a null token is sent as the text "Bearer null" and
            // the server's reply decides the outcome.
            String authHeader = "Bearer "+accessToken;
            headerMap.put("Authorization", Collections.singletonList(authHeader));

            ClientRequest clientRequest = HttpUtils.constructClientRequest(finalUrl,HttpMethod.POST,headerMap,cscListRequest);
            Tuple3<HttpStatusCode, HttpHeaders, ByteArrayResource> responseTuple =
                    exchangeForHttpResource(webclient, clientRequest, false, retryStrategy).block();

            if (responseTuple.getT1().is4xxClientError()) {
                log.error("Http response is [{}]. Response Body is [{}] from [{}] ",responseTuple.getT1().toString(),new String(responseTuple.getT3().getByteArray()),finalUrl);
                throw new NormeliaException("Error encountered while getting signed file from CSC /credentials/list API");
            }else if (responseTuple.getT1().is5xxServerError()) {
                log.error("Http response is [{}]. Response Body is [{}] from [{}]",responseTuple.getT1().toString(),new String(responseTuple.getT3().getByteArray()),finalUrl);
                try {
                    // As in getAuthToken, a 5xx always throws. A successful parse here leads to
                    // the generic "ERROR" message, and a failed parse gives the parsing message.
                    cscTokenResponse = objectMapper.readValue(responseTuple.getT3().getByteArray(), CscTokenResponse.class);
                }catch(Exception e) {
                    log.error("Error parsing CSC /credentials/list API Response",e);
                    throw new NormeliaException("Error parsing CSC /credentials/list API Response");
                }
                throw new NormeliaException("ERROR");
            } else if (!responseTuple.getT1().is2xxSuccessful()) {
                log.error("Http response is [{}]. Response Body is [{}] from [{}] ",responseTuple.getT1().toString(),new String(responseTuple.getT3().getByteArray()),finalUrl);
                throw new NormeliaException("Unexpected response from CSC /credentials/list API");
            } else {
                // On success the full response body is written to the info log along with the
                // status.
                log.info("Successful CSC /credentials/list API call. Http response is [{}]. Response Body is [{}] from [{}] ",responseTuple.getT1().toString(),new String(responseTuple.getT3().getByteArray()),finalUrl);
                try {
                    cscListResponse = objectMapper.readValue(responseTuple.getT3().getByteArray(), CscListResponse.class);
                } catch (Exception e) {
                    log.error("Error parsing CSC /credentials/list API Response",e);
                    throw new NormeliaException("Error parsing CSC /credentials/list API Response");
                }
                return cscListResponse;
            }

        } catch (NormeliaException e) {
            log.error("Error encountered while invoking CSC /credentials/list API at: " + finalUrl,e);
            throw e;
        } catch (Exception e) {
            log.error("Error on WebFlux when trying attempting to make HTTP call to: " + finalUrl,e);
            throw new NormeliaException("Error encountered while sending request to CSC /credentials/list API");
        }

    }

    /**
     * Fetches details of one credential by POSTing a JSON CscInfoRequest that holds credentialID
     * with a bearer token, and returns the parsed CscInfoResponse on a 2xx status.
     */
    public CscInfoResponse getCredentialInfo(String accessToken, String credentialID) throws NormeliaException {
        String finalUrl = "";
        if(baseUrl.endsWith("/")) {
            finalUrl = baseUrl + "client/csc/v1/credentials/info";
        }else {
            finalUrl = baseUrl + "/client/csc/v1/credentials/info";
        }
        try {
            // credentialID is put in the request body as given. An unknown or null ID is judged
            // only by the server's status.
            CscInfoRequest cscInfoRequest = new CscInfoRequest(credentialID);

            CscInfoResponse cscInfoResponse = null;

            LinkedMultiValueMap<String, String> headerMap = new LinkedMultiValueMap<>();
            headerMap.put("Content-Type", Collections.singletonList("application/json"));
            String authHeader = "Bearer "+accessToken;
            headerMap.put("Authorization", Collections.singletonList(authHeader));

            ClientRequest clientRequest = HttpUtils.constructClientRequest(finalUrl,HttpMethod.POST,headerMap,cscInfoRequest);
            Tuple3<HttpStatusCode, HttpHeaders, ByteArrayResource> responseTuple =
                    exchangeForHttpResource(webclient, clientRequest, false, retryStrategy).block();

            if (responseTuple.getT1().is4xxClientError()) {
                log.error("Http response is [{}]. Response Body is [{}] from [{}] ",responseTuple.getT1().toString(),new String(responseTuple.getT3().getByteArray()),finalUrl);
                throw new NormeliaException("Error encountered while invoking CSC /credentials/info API");
            }else if (responseTuple.getT1().is5xxServerError()) {
                log.error("Http response is [{}]. Response Body is [{}] from [{}]",responseTuple.getT1().toString(),new String(responseTuple.getT3().getByteArray()),finalUrl);
                // Unlike the other calls, a 5xx here throws straight away without trying to parse
                // the body, so the message is always "ERROR".
                throw new NormeliaException("ERROR");
            } else if (!responseTuple.getT1().is2xxSuccessful()) {
                log.error("Http response is [{}]. Response Body is [{}] from [{}] ",responseTuple.getT1().toString(),new String(responseTuple.getT3().getByteArray()),finalUrl);
                throw new NormeliaException("Unexpected response from CSC /credentials/info API");
            } else {
                log.info("Successful CSC /credentials/info API call. Http response is [{}]. Response Body is [{}] from [{}] ",responseTuple.getT1().toString(),new String(responseTuple.getT3().getByteArray()),finalUrl);
                try {
                    // The parsed object is returned as it is. No fields are checked here, so
                    // missing values appear as whatever Jackson leaves them.
                    cscInfoResponse = objectMapper.readValue(responseTuple.getT3().getByteArray(), CscInfoResponse.class);
                } catch (Exception e) {
                    log.error("Error parsing CSC /credentials/info API Response",e);
                    throw new NormeliaException("Error parsing CSC /credentials/info API Response");
                }
                return cscInfoResponse;
            }

        } catch (NormeliaException e) {
            log.error("Error encountered while invoking CSC /credentials/info API at: " + finalUrl,e);
            throw e;
        } catch (Exception e) {
            log.error("Error on WebFlux when trying attempting to make HTTP call to: " + finalUrl,e);
            throw new NormeliaException("Error encountered while sending request to CSC /credentials/info API");
        }

    }

    /**
     * Asks the service to sign a list of hashes with one credential, and returns the parsed
     * SignHashResponse on a 2xx status. Two different tokens are used: accessToken goes into the
     * body and bearerID into the Authorization header.
     */
    public SignHashResponse signHash(String accessToken,String credentialID,String bearerID, ArrayList<String> hash) throws NormeliaException {
        String finalUrl = "";
        if(baseUrl.endsWith("/")) {
            finalUrl = baseUrl + "client/csc/v1/signatures/signHash";
        }else {
            finalUrl = baseUrl + "/client/csc/v1/signatures/signHash";
        }
        try {
            SignHashResponse signHashResponse = null;
            SignHashRequest signHashRequest = new SignHashRequest();
            signHashRequest.setCredentialID(credentialID);
            // The SAD field of the body is filled from accessToken, not from bearerID, so callers
            // must pass the two tokens in this order.
            signHashRequest.setSad(accessToken);
            // The caller's list is handed to the request as is, so hashes keep the order and
            // encoding the caller gave them.
            signHashRequest.setHash(hash);

            LinkedMultiValueMap<String, String> headerMap = new LinkedMultiValueMap<>();
            headerMap.put("Content-Type", Collections.singletonList("application/json"));
            // bearerID, not accessToken, authorizes the HTTP request. A null value becomes the
            // text "Bearer null".
            String authHeader = "Bearer "+bearerID;
            headerMap.put("Authorization", Collections.singletonList(authHeader));

            ClientRequest clientRequest = HttpUtils.constructClientRequest(finalUrl,HttpMethod.POST,headerMap,signHashRequest);
            // As in the other calls, a response outside 2xx, 4xx and 5xx yields null here. It then
            // surfaces as a wrapped NormeliaException.
            Tuple3<HttpStatusCode, HttpHeaders, ByteArrayResource> responseTuple =
                    exchangeForHttpResource(webclient, clientRequest, false, retryStrategy).block();

            if (responseTuple.getT1().is4xxClientError()) {
                log.error("Http response is [{}]. Response Body is [{}] from [{}] ",responseTuple.getT1().toString(),new String(responseTuple.getT3().getByteArray()),finalUrl);
                throw new NormeliaException("Error encountered while getting invoking CSC /sign/hash API");
            }else if (responseTuple.getT1().is5xxServerError()) {
                log.error("Http response is [{}]. Response Body is [{}] from [{}]",responseTuple.getT1().toString(),new String(responseTuple.getT3().getByteArray()),finalUrl);
                try {
                    // A 5xx always throws. The body is parsed as a SignHashResponse only to pick
                    // between the parsing message and the generic "ERROR".
                    signHashResponse = objectMapper.readValue(responseTuple.getT3().getByteArray(), SignHashResponse.class);
                }catch(Exception e) {
                    log.error("Error parsing CSC /sign/hash API Response",e);
                    throw new NormeliaException("Error parsing CSC /sign/hash API Response");
                }
                throw new NormeliaException("ERROR");
            } else if (!responseTuple.getT1().is2xxSuccessful()) {
                log.error("Http response is [{}]. Response Body is [{}] from [{}] ",responseTuple.getT1().toString(),new String(responseTuple.getT3().getByteArray()),finalUrl);
                throw new NormeliaException("Unexpected response from CSC /sign/hash API");
            } else {
                log.info("Successful CSC /sign/hash API call. Http response is [{}]. Response Body is [{}] from [{}] ",responseTuple.getT1().toString(),new String(responseTuple.getT3().getByteArray()),finalUrl);
                try {
                    signHashResponse = objectMapper.readValue(responseTuple.getT3().getByteArray(), SignHashResponse.class);
                } catch (Exception e) {
                    log.error("Error parsing CSC /sign/hash API Response",e);
                    throw new NormeliaException("Error parsing CSC /sign/hash API Response");
                }
                return signHashResponse;
            }

        } catch (NormeliaException e) {
            // The message thrown for NormeliaExceptions is kept. Only this log line adds the URL.
            log.error("Error encountered while invoking CSC /sign/hash API at: " + finalUrl,e);
            throw e;
        } catch (Exception e) {
            log.error("Error on WebFlux when trying attempting to make HTTP call to: " + finalUrl,e);
            // Unlike the other three calls, the wrapped message here is the same wording that is
            // used for API errors, so callers cannot tell a transport failure from the message
            // alone.
            throw new NormeliaException("Error encountered while invoking CSC /sign/hash API");
        }

    }


}
