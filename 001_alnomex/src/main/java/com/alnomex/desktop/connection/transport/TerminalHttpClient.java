/*
 * Wraps another HttpClient and adds one header, "terminalId:secret", to requests whose scheme,
 * host and port match the target's apiBase. Every send path signs before delegating. Every
 * configuration getter returns the wrapped client's value, so this class changes only the headers.
 */
package com.alnomex.desktop.connection.transport;

import com.alnomex.desktop.connection.config.ConnectionTarget;

import java.io.IOException;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * A LAN workstation's client for its paired server: every request to that server's origin carries
 * the terminal's identity and credential; requests elsewhere go out unchanged.
 */
public final class TerminalHttpClient extends HttpClient {
    static final String TERMINAL_HEADER = "X-AlnoMex-Terminal";

    private final HttpClient transport;
    private final URI origin;
    private final String credential;

    /** The secret is copied, so the caller may erase its array afterwards. */
    public TerminalHttpClient(HttpClient transport, ConnectionTarget target, UUID terminalId, char[] secret) {
        this.transport = Objects.requireNonNull(transport);
        this.origin = Objects.requireNonNull(target).apiBase();
        // The secret is kept inside this String for the client's whole life; erasing the caller's
        // array does not erase it here.
        this.credential = Objects.requireNonNull(terminalId) + ":" + new String(secret);
    }

    private HttpRequest signed(HttpRequest request) {
        URI uri = request.uri();
        boolean sameServer = "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                && origin.getHost().equals(uri.getHost().toLowerCase(Locale.ROOT))
                && (uri.getPort() == 443 ? -1 : uri.getPort()) == origin.getPort();
        // The copy keeps every header, since the filter accepts all. setHeader then replaces any
        // terminal header the caller set instead of adding a second one.
        return !sameServer ? request : HttpRequest.newBuilder(request, (name, value) -> true)
                .setHeader(TERMINAL_HEADER, credential).build();
    }

    @Override
    public <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler)
            throws IOException, InterruptedException {
        return transport.send(signed(request), handler);
    }

    @Override
    public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest request, HttpResponse.BodyHandler<T> handler) {
        // Asynchronous requests are signed the same way before delegation.
        return transport.sendAsync(signed(request), handler);
    }

    @Override
    public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest request, HttpResponse.BodyHandler<T> handler,
            HttpResponse.PushPromiseHandler<T> pushes) {
        return transport.sendAsync(signed(request), handler, pushes);
    }

    /**
     * The getters below report the wrapped client's settings, so timeouts, TLS and redirects are
     * exactly those of the transport.
     */
    @Override public Optional<CookieHandler> cookieHandler() { return transport.cookieHandler(); }
    @Override public Optional<Duration> connectTimeout() { return transport.connectTimeout(); }
    @Override public Redirect followRedirects() { return transport.followRedirects(); }
    @Override public Optional<ProxySelector> proxy() { return transport.proxy(); }
    @Override public SSLContext sslContext() { return transport.sslContext(); }
    @Override public SSLParameters sslParameters() { return transport.sslParameters(); }
    @Override public Optional<Authenticator> authenticator() { return transport.authenticator(); }
    @Override public Version version() { return transport.version(); }
    @Override public Optional<Executor> executor() { return transport.executor(); }

    @Override
    public String toString() {
        // The origin is shown, but the credential is left out of logs and debug output.
        return "TerminalHttpClient[" + origin + ", credential omitted]";
    }
}
