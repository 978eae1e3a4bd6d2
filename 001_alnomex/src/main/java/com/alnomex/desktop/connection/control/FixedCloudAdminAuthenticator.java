package com.alnomex.desktop.connection.control;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Authenticates a staff identity at the fixed Cloud origin and checks that this staff identity
 * has access to AlnoMex.
 */
public final class FixedCloudAdminAuthenticator {
    private static final URI CLOUD_ORIGIN = URI.create("https://api.cloud.example");
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;
    private static final ObjectReader STRICT_JSON =
            Json.MAPPER.reader().with(
                    DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private final URI origin;
    private final Clock clock;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NEVER)
            .build();

    public FixedCloudAdminAuthenticator() {
        this(CLOUD_ORIGIN, Clock.systemUTC());
    }

    private FixedCloudAdminAuthenticator(URI origin, Clock clock) {
        this.origin = origin;
        this.clock = clock;
    }

    /** Builds an authenticator against a loopback origin for support fixtures. */
    static FixedCloudAdminAuthenticator forFixture(URI origin, Clock clock) {
        // The support fixture is limited to the numeric IPv4 loopback address.
        if (!"http".equals(origin.getScheme()) || !"127.0.0.1".equals(origin.getHost())
                || origin.getPort() <= 0 || origin.getRawUserInfo() != null
                || origin.getRawQuery() != null || origin.getRawFragment() != null
                || !List.of("", "/").contains(origin.getRawPath())) {
            throw new IllegalArgumentException(
                    "Support fixture must be a numeric loopback origin");
        }
        return new FixedCloudAdminAuthenticator(origin, clock);
    }

    /**
     * Signs in a staff account, checks its permissions and returns a short-lived session. The
     * password is erased afterwards.
     */
    public NetworkAdminSession authenticate(String email, char[] password)
            throws IOException, InterruptedException {
        byte[] body = null;
        ObjectNode request = Json.MAPPER.createObjectNode();
        try {
            if (email == null || email.isBlank() || password == null || password.length == 0) {
                throw new AdminAccessException(400, UiText.key(
                        "connection.control.fixedCloudAdminAuthenticator."
                                + "enterYourStaffEmailAndPassword"));
            }
            String normalized = email.trim();
            if (normalized.length() > 254 || password.length > 1024) {
                throw new AdminAccessException(400, UiText.key(
                        "connection.control.fixedCloudAdminAuthenticator."
                                + "checkYourStaffSignInDetails"));
            }
            Instant started = clock.instant();
            request.put("email", normalized)
                    .put("password", new String(password))
                    .put("client_id", "alnomex");
            body = Json.MAPPER.writeValueAsBytes(request);
            request.remove("password");

            JsonNode response = call("POST", "/accounts/api/v1/auth/admin/token", null, body);
            HumanProof human = parseHuman(response, normalized, started);
            JsonNode permissions = call(
                    "GET", "/accounts/api/v1/admins/me/permissions", human.token(), null);
            if (!"success".equals(permissions.path("status").asText())
                    || !permissions.path("code").isIntegralNumber()
                    || !permissions.path("code").canConvertToInt()
                    || permissions.path("code").intValue() != 200
                    || !permissions.path("data").isObject()) {
                throw denied();
            }
            // The token may have expired while the permissions were checked.
            Instant now = clock.instant();
            if (!now.isBefore(human.tokenExpiry())) {
                throw denied();
            }
            // The session lasts at most five minutes and never beyond the token's expiry.
            Instant sessionExpiry = now.plus(Duration.ofMinutes(5));
            if (human.tokenExpiry().isBefore(sessionExpiry)) sessionExpiry = human.tokenExpiry();
            return new NetworkAdminSession(human.id(), human.email(), sessionExpiry,
                    clock, human.token());
        } finally {
            // ObjectNode may retain a String reference, which cannot be explicitly erased.
            request.remove("password");
            if (password != null) Arrays.fill(password, '\u0000');
            if (body != null) Arrays.fill(body, (byte) 0);
        }
    }

    private HumanProof parseHuman(
            JsonNode response, String expectedEmail, Instant started) throws AdminAccessException {
        try {
            String token = response.path("token").asText();
            JsonNode data = response.path("data");
            if (token.isBlank() || token.length() > 16 * 1024
                    || !"APP".equals(data.path("session_mode").asText())
                    || !"alnomex".equals(data.path("current_app").path("client_id").asText())
                    || !expectedEmail.equalsIgnoreCase(data.path("email").asText())) {
                throw denied();
            }
            String[] parts = token.split("\\.", -1);
            if (parts.length != 3) throw denied();
            for (String part : parts) {
                if (!part.matches("[A-Za-z0-9_-]+")) throw denied();
            }
            // An HS512 signature is 64 raw bytes; only the token's shape is checked here.
            byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
            if (signature.length != 64) throw denied();

            JsonNode header = STRICT_JSON.readTree(Base64.getUrlDecoder().decode(parts[0]));
            JsonNode claims = STRICT_JSON.readTree(Base64.getUrlDecoder().decode(parts[1]));
            if (!"HS512".equals(header.path("alg").asText())) throw denied();
            String[] subject = claims.path("sub").asText().split(":", -1);
            JsonNode principal = claims.path("d");
            if (subject.length != 3 || !expectedEmail.equalsIgnoreCase(subject[0])
                    || !"alnomex".equals(subject[1])
                    || !"admin".equals(subject[2])
                    || !expectedEmail.equalsIgnoreCase(principal.path("em").asText())
                    || !"active".equalsIgnoreCase(principal.path("st").asText())
                    || !"alnomex".equals(principal.path("av").asText())
                    || !principal.path("id").isIntegralNumber()
                    || !principal.path("id").canConvertToLong()
                    || principal.path("id").longValue() <= 0
                    || !principal.path("tv").isIntegralNumber()
                    || !principal.path("tv").canConvertToLong()
                    || principal.path("tv").longValue() < 0) {
                throw denied();
            }
            boolean assigned = principal.path("sa").isBoolean()
                    && principal.path("sa").booleanValue();
            if (!assigned && principal.path("aps").isArray()) {
                for (JsonNode app : principal.path("aps")) {
                    if (app.isTextual() && "alnomex".equals(app.textValue())) assigned = true;
                }
            }
            if (!assigned || !claims.path("iat").isIntegralNumber()
                    || !claims.path("iat").canConvertToLong()
                    || !claims.path("exp").isIntegralNumber()
                    || !claims.path("exp").canConvertToLong()) {
                throw denied();
            }
            Instant issued = Instant.ofEpochSecond(claims.path("iat").longValue());
            Instant expiry = Instant.ofEpochSecond(claims.path("exp").longValue());
            Instant now = clock.instant();
            if (issued.isBefore(started.minusSeconds(60)) || issued.isAfter(now.plusSeconds(60))
                    || !expiry.isAfter(now) || !expiry.isAfter(issued)) {
                throw new AdminAccessException(401, UiText.key(
                        "connection.control.fixedCloudAdminAuthenticator."
                                + "staffVerificationExpiredOrTheComputerClockIsIncorrectCheck"));
            }
            return new HumanProof(principal.path("id").asText(), data.path("email").asText(),
                    token, expiry);
        } catch (AdminAccessException denied) {
            throw denied;
        } catch (IOException | RuntimeException invalid) {
            throw denied();
        }
    }

    JsonNode call(String method, String path, String token, byte[] body)
            throws IOException, InterruptedException {
        CompletableFuture<HttpResponse<byte[]>> future = null;
        byte[] responseBody = null;
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(origin.resolve(path))
                    .timeout(Duration.ofSeconds(15))
                    .header("Accept-Language", AppLocale.language())
                    .header("Accept", "application/json")
                    .header("clientId", "alnomex");
            if (token != null) builder.header("Authorization", "Bearer " + token);
            if (body != null) builder.header("Content-Type", "application/json; charset=utf-8");
            HttpRequest request = builder.method(method, body == null
                    ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofByteArray(body)).build();
            // Bound the response while it is received.
            future = http.sendAsync(request, responseInfo -> new BoundedBody());
            HttpResponse<byte[]> response = future.get(20L, TimeUnit.SECONDS);
            responseBody = response.body();
            if (response.statusCode() == 401) {
                throw new AdminAccessException(401, UiText.key(
                        "connection.control.fixedCloudAdminAuthenticator."
                                + "staffSignInCouldNotBeVerifiedCheckYourDetails"));
            }
            if (response.statusCode() == 403) throw denied();
            if (response.statusCode() != 200) throw unavailable();
            JsonNode parsed = STRICT_JSON.readTree(responseBody);
            if (parsed == null || !parsed.isObject()) throw unavailable();
            return parsed;
        } catch (TimeoutException |
                 ExecutionException transport) {
            if (future != null) future.cancel(true);
            throw unavailable();
        } catch (InterruptedException interrupted) {
            // Keep interruption distinct from an expected Cloud/network problem.
            if (future != null) future.cancel(true);
            Thread.currentThread().interrupt();
            throw interrupted;
        } catch (AdminAccessException safe) {
            throw safe;
        } catch (IOException | RuntimeException invalid) {
            throw unavailable();
        } finally {
            if (responseBody != null) Arrays.fill(responseBody, (byte) 0);
        }
    }

    /** A simple bounded, cancelable response accumulator for the fixed Cloud administrative API. */
    private static final class BoundedBody
            implements HttpResponse.BodySubscriber<byte[]> {
        private final CompletableFuture<byte[]> result =
                new CompletableFuture<>();
        private final ByteArrayOutputStream bytes =
                new ByteArrayOutputStream();
        private Flow.Subscription subscription;

        @Override
        public CompletionStage<byte[]> getBody() {
            return result;
        }

        @Override
        public void onSubscribe(Flow.Subscription subscription) {
            // Reactive streams permits only one useful subscription.
            if (this.subscription != null) {
                subscription.cancel();
                return;
            }
            this.subscription = subscription;
            subscription.request(1);
        }

        @Override
        public void onNext(List<ByteBuffer> chunks) {
            for (ByteBuffer chunk : chunks) {
                if (chunk.remaining() > MAX_RESPONSE_BYTES - bytes.size()) {
                    subscription.cancel();
                    result.completeExceptionally(
                            new IOException("Cloud response exceeded its bound"));
                    return;
                }
                byte[] next = new byte[chunk.remaining()];
                chunk.get(next);
                bytes.writeBytes(next);
                Arrays.fill(next, (byte) 0);
            }
            subscription.request(1);
        }

        @Override
        public void onError(Throwable failure) {
            result.completeExceptionally(failure);
        }

        @Override
        public void onComplete() {
            result.complete(bytes.toByteArray());
        }
    }

    private static AdminAccessException denied() {
        return new AdminAccessException(403, UiText.key(
                "connection.control.fixedCloudAdminAuthenticator."
                        + "thisAccountCannotAccessNetworkCenterSignInWithA"));
    }

    private static AdminAccessException unavailable() {
        return new AdminAccessException(503, UiText.key(
                "connection.control.fixedCloudAdminAuthenticator."
                        + "weCouldnTVerifyYourStaffAccountCheckYourInternet"));
    }

    private record HumanProof(String id, String email, String token, Instant tokenExpiry) {}
}
