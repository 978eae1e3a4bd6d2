/*
 * Confirms, before setup goes ahead, that the installed local host at the recorded base URL is the
 * expected server, that the given email and password log in as the recorded local owner, and that
 * this owner has exactly the recorded standalone store. verify builds an HTTP client whose TLS
 * trust rests on the certificate digest stored in the connection. It then calls awaitReady to poll
 * server info until the host has left startup, logs in, and reads the owner's stores, all through
 * call. call sends each request through FixedCloudOwnerProof.BoundedBody and turns any non-200
 * reply into a failure. The caller's password array and the serialized login body are wiped in a
 * finally, whether verification passes or fails.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Verifies the original local host, its owner and its store before setup. */
final class LocalHostOwnerCheck {
    /**
     * Throws ApiFailure with status 403 when the host reports the TRIAL_EXPIRED or UNAVAILABLE
     * readiness state. Any mismatch in identity, owner or store throws IllegalStateException
     * instead.
     */
    static void verify(HostInstallation.Connection c, FixedCloudOwnerProof.VerifiedOwner owner, char[] password)
            throws Exception {
        // Declared outside the try so the finally can wipe the serialized login body, which
        // carries the password, even when the login call fails.
        byte[] bytes = null;
        try {
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Accepts only the single self-signed certificate pinned at installation.
        ssl.init(null, new TrustManager[]{new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                throw new CertificateException("Client certificates are not accepted.");
            }
            public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                try {
                    // The chain must hold exactly one certificate whose SHA-256 digest, written by
                    // HexFormat.of() as lowercase hex, equals the stored digest. A longer chain is
                    // rejected even when its leaf matches.
                    if (chain == null || chain.length != 1
                            || !c.certificateSha256().equals(HexFormat.of().formatHex(
                                    MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded())))) {
                        throw new CertificateException("The installed host certificate differs.");
                    }
                    // A matching pin is not enough: the certificate must also be inside its
                    // validity period and signed by its own key, so an expired pinned certificate
                    // still fails.
                    chain[0].checkValidity();
                    chain[0].verify(chain[0].getPublicKey());
                } catch (CertificateException error) {
                    throw error;
                } catch (Exception error) {
                    throw new CertificateException("The installed host certificate could not be verified.");
                }
            }
        }}, null);
        SSLParameters parameters = new SSLParameters();
        // Hostname verification stays on, so the host in the base URL must also match the pinned
        // certificate.
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        // Redirects are refused, so requests never leave the pinned host. Connection attempts give
        // up after 5 seconds.
        HttpClient client = HttpClient.newBuilder().sslContext(ssl).sslParameters(parameters)
                .connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NEVER).build();
        URI base = URI.create(c.apiBaseUrl());
        JsonNode info = awaitReady(client, base, c);
        // The two known refusal states are tested first so the user gets a specific 403 message.
        // Any other state that is not READY falls through to the generic check below, which also
        // checks server_id and server_kind again.
        if ("TRIAL_EXPIRED".equals(info.path("readiness").asText()))
            throw new ApiFailure(403, "This computer's free Standalone entitlement is unavailable. Your data was kept.");
        if ("UNAVAILABLE".equals(info.path("readiness").asText()))
            throw new ApiFailure(403, "Check this computer's date and time. The entitlement and data were kept.");
        if (!c.serverId().toString().equals(info.path("server_id").asText())
                || !"LOCAL".equals(info.path("server_kind").asText())
                || !"READY".equals(info.path("readiness").asText()))
            throw new IllegalStateException("The original host is not ready for this setup.");
        // The email comes from the owner that was already verified. The password array is copied
        // into a String only so it can be serialized.
        ObjectNode login = HostInstallation.JSON.createObjectNode()
                .put("app_id", "alnomex").put("email", owner.email()).put("password", new String(password));
        bytes = HostInstallation.JSON.writeValueAsBytes(login);
        // The password field is dropped from the tree once the bytes exist, so only the byte
        // array, wiped in the finally, carries it into the request.
        login.remove("password");
        JsonNode signed = call(client, base, "POST", "/accounts/api/v1/auth/users/login", null, bytes);
        JsonNode user = signed.path("data").path("info");
        String token = signed.path("token").asText();
        // The reply must name the same email and the recorded local owner id. The token must have
        // three dot-separated base64url segments, such as aaa.bbb.ccc. A missing token reads as an
        // empty string and fails the pattern.
        if (!owner.email().equals(user.path("email").asText()) || user.path("id").asLong() != c.localOwnerId()
                || !token.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+"))
            throw new IllegalStateException("The original local owner could not be verified.");
        // Authorized with the login token. The list must hold exactly one store, whose id is the
        // recorded store id and whose operating_model is STANDALONE.
        JsonNode stores = call(client, base, "GET", "/marketplace/v1/user/start", token, null)
                .path("data").path("stores");
        if (!stores.isArray() || stores.size() != 1 || stores.get(0).path("id").asLong() != c.storeId()
                || !"STANDALONE".equals(stores.get(0).path("operating_model").asText()))
            throw new IllegalStateException("The local store differs from the requested setup.");
        } finally {
            if (bytes != null) Arrays.fill(bytes, (byte) 0);
            if (password != null) Arrays.fill(password, '\0');
        }
    }

    /**
     * Polls server info every 250 ms for up to 60 seconds. Connection and timeout failures
     * anywhere in the cause chain count as the host still starting; any other error propagates at
     * once. A reply with the wrong server_id or server_kind aborts immediately instead of
     * retrying.
     */
    static JsonNode awaitReady(HttpClient client, URI base, HostInstallation.Connection c) throws Exception {
        long deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        while (true) {
            JsonNode info;
            try {
                info = call(client, base, "GET", "/marketplace/v1/server/info", null, null).path("data");
            } catch (Exception error) {
                if (!startupPending(error)) throw error;
                // The deadline is checked only after a failed attempt, so a request started just
                // before it can still run for up to 15 seconds past it.
                if (System.nanoTime() >= deadline) throw notReady();
                Thread.sleep(250);
                continue;
            }
            if (!c.serverId().toString().equals(info.path("server_id").asText())
                    || !"LOCAL".equals(info.path("server_kind").asText())) {
                throw new IOException("The installed server identity differs. Existing data was preserved.");
            }
            boolean auth = false;
            // The capabilities array is scanned for auth.local. A missing or non-array field
            // yields no elements, so auth stays false.
            for (JsonNode capability : info.path("capabilities")) {
                if ("auth.local".equals(capability.asText())) auth = true;
            }
            // Example: readiness UNAVAILABLE with capabilities ["auth.local"] returns here, and
            // verify then rejects it with the date-and-time message. READY returns at once, while
            // UNAVAILABLE without auth.local keeps polling.
            if (!"UNAVAILABLE".equals(info.path("readiness").asText()) || auth) return info;
            if (System.nanoTime() >= deadline) throw notReady();
            Thread.sleep(250);
        }
    }

    /**
     * Walks the whole cause chain because call's failures can arrive wrapped, for example an
     * ExecutionException from future.get that wraps a ConnectException.
     */
    private static boolean startupPending(Throwable error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof ConnectException || cause instanceof HttpConnectTimeoutException
                    || cause instanceof HttpTimeoutException
                    || cause instanceof SocketException || cause instanceof EOFException
                    || cause instanceof TimeoutException) return true;
        }
        return false;
    }

    private static IOException notReady() {
        return new IOException("The local database is not ready. Check it in Network Center, then try "
                + "setup again. Existing data and the entitlement were kept.");
    }

    /**
     * Sends one request and waits at most 15 seconds for the whole exchange, on top of the
     * request's own 10 second timeout. It returns the parsed JSON of a 200 reply and throws for
     * every other status.
     */
    private static JsonNode call(HttpClient client, URI base, String method, String path, String token, byte[] body)
            throws Exception {
        // The paths used begin with a slash, so resolve replaces any path on the base URL rather
        // than appending to it.
        HttpRequest.Builder request = HttpRequest.newBuilder(base.resolve(path)).timeout(Duration.ofSeconds(10))
                .header("Accept", "application/json").header("clientId", "alnomex");
        if (token != null) request.header("Authorization", "Bearer " + token);
        if (body != null) request.header("Content-Type", "application/json");
        CompletableFuture<HttpResponse<byte[]>> future = client.sendAsync(request.method(method,
                        body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body)).build(),
                ignored -> new FixedCloudOwnerProof.BoundedBody());
        try {
            HttpResponse<byte[]> response = future.get(15, TimeUnit.SECONDS);
            byte[] raw = response.body();
            try {
                // 262144 bytes is 256 KiB. The size is checked before parsing so an oversized body
                // is never parsed.
                if (raw.length > 262144) {
                    throw new IllegalStateException("The installed host response exceeded its bound.");
                }
                JsonNode node = HostInstallation.JSON.readTree(raw);
                if (response.statusCode() != 200) {
                    String message = node == null ? "" : node.path("message").asText();
                    // Only a 401 or 403 reply with a non-blank message of at most 1000 characters
                    // passes its text to the user as ApiFailure. Any other non-200 reply becomes
                    // the generic failure below.
                    if ((response.statusCode() == 401 || response.statusCode() == 403)
                            && !message.isBlank() && message.length() <= 1000) {
                        throw new ApiFailure(response.statusCode(), message);
                    }
                    throw new IllegalStateException("The installed host could not verify setup. Existing data was preserved.");
                }
                return node;
            } finally {
                // The raw body is wiped after parsing on every path, since replies such as the
                // login one carry the token.
                Arrays.fill(raw, (byte) 0);
            }
        } finally {
            // Cancelling after completion has no effect. After a timeout or an interrupt it
            // abandons the pending exchange.
            future.cancel(true);
        }
    }
}
