// Stand-in for the maker's utility library (net.normelia.utility), which no registry serves.
package net.normelia.utility.general;

import io.netty.channel.ChannelOption;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.net.URI;
import java.time.Duration;
import java.util.List;

import javax.net.ssl.SSLException;

import net.normelia.utility.constants.HttpConstants;
import net.normelia.utility.exception.NormeliaException;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;
import reactor.util.retry.Retry;

public final class HttpUtils {

    private static final int DEFAULT_BUFFER_SIZE = 256 * 1024;

    private HttpUtils() {
    }

    /**
     * A WebClient on Reactor Netty. Idle and connect timeouts are in milliseconds; https calls
     * offer only the given TLS protocols and trust the JDK's trust store (the one type there is);
     * bodies up to bufferSizeMultiplier times 256 KiB are held in memory.
     */
    public static WebClient buildWebClient(int connectionMaxIdleTimeout, int connectionTimeOut, HttpConstants.TLS_TRUSTSTORE_TYPE truststoreType,
                                           List<String> tlsProtocols, int bufferSizeMultiplier) throws NormeliaException {
        SslContext sslContext;
        try {
            sslContext = SslContextBuilder.forClient().protocols(tlsProtocols).build();
        } catch (SSLException e) {
            throw new NormeliaException("Failed to build the TLS context", e);
        }
        ConnectionProvider connectionProvider = ConnectionProvider.builder("csc")
                .maxIdleTime(Duration.ofMillis(connectionMaxIdleTimeout)).build();
        HttpClient httpClient = HttpClient.create(connectionProvider)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectionTimeOut)
                .secure(spec -> spec.sslContext(sslContext));
        return WebClient.builder().clientConnector(new ReactorClientHttpConnector(httpClient))
                .codecs(codecs -> codecs.defaultCodecs().maxInMemorySize(bufferSizeMultiplier * DEFAULT_BUFFER_SIZE))
                .build();
    }

    /**
     * The first given strategy, else two more tries half a second apart.
     */
    public static Retry checkRetryStrategy(Retry... retryStrategy) {
        if (retryStrategy != null && retryStrategy.length > 0 && retryStrategy[0] != null) {
            return retryStrategy[0];
        }
        return Retry.fixedDelay(2, Duration.ofMillis(500));
    }

    /**
     * The body is sent as given: a text as it stands, any other object by the codec for the
     * Content-Type header (JSON).
     */
    public static ClientRequest constructClientRequest(String url, HttpMethod method, LinkedMultiValueMap<String, String> headers, Object body) {
        return ClientRequest.create(method, URI.create(url))
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .body(BodyInserters.fromValue(body))
                .build();
    }
}
