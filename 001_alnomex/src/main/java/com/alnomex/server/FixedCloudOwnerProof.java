/*
 * Confirms that a caller owns a given standalone store using two cloud calls, and hands back a
 * proof that expires five minutes later. verify exchanges the supplied token at the refresh
 * endpoint and checks the returned account. It then fetches the store with the refreshed token and
 * requires matching id and owner, a standalone model and accepted states. verifyFresh adds a local
 * iat window check on the supplied token before calling verify. call performs each request with a
 * 1 MiB BoundedBody and maps replies: 401 and 403 become denied (403), and other failures become
 * unavailable (503). The VerifiedOwner proof holds the account fields, a copied subset of store
 * fields, and the store's business token, which can be taken once.
 */
package com.alnomex.server;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Re-derives standalone bootstrap authority from fixed AlnoMex Cloud identity/store contract. */
final class FixedCloudOwnerProof {
    private static final URI CLOUD = URI.create("https://api.cloud.example");
    /**
     * 1048576 bytes, the body cap enforced in BoundedBody.onNext.
     */
    private static final int MAX_BYTES = 1024 * 1024;
    /**
     * Stricter than the admin mapper: nesting deeper than 32, strings over 65536 chars or numbers
     * over 64 digits fail parsing, and call turns that into a 503.
     */
    private static final ObjectMapper JSON = new ObjectMapper(JsonFactory.builder()
            .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
            .streamReadConstraints(StreamReadConstraints.builder().maxNestingDepth(32)
                    .maxStringLength(64 * 1024).maxNumberLength(64).build()).build())
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
    /**
     * Only these keys are copied into the profile, so business_token and any other store keys stay
     * out of it.
     */
    private static final List<String> PROFILE_FIELDS = List.of("id", "owner_id", "name", "store_type",
            "operating_model", "standalone_setup_status", "status", "currency_code", "currency_name",
            "country_code", "region_code", "address", "city", "contact_email", "contact_phone_1",
            "sub_domain", "apply_vat", "vat_percent", "module_pos", "module_inventory",
            "module_food_menu", "channels", "timezone", "logo_key", "store_logo", "thumbnail",
            "brand_color", "contract_type", "mode", "is_hq", "default_theme");
    private final URI origin;
    private final Clock clock;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    FixedCloudOwnerProof(Clock clock) {
        this(CLOUD, clock);
    }

    private FixedCloudOwnerProof(URI origin, Clock clock) {
        this.origin = origin;
        this.clock = clock;
    }

    static FixedCloudOwnerProof fixture(URI origin, Clock clock) {
        if (!"http".equals(origin.getScheme()) || !"127.0.0.1".equals(origin.getHost())
                || origin.getPort() < 1 || origin.getRawUserInfo() != null || origin.getRawQuery() != null
                || origin.getRawFragment() != null || !List.of("", "/").contains(origin.getRawPath())) {
            throw new IllegalArgumentException("Use an explicit loopback fixture.");
        }
        return new FixedCloudOwnerProof(origin, clock);
    }

    /** Enforce the syntax-only token freshness window before any Cloud credential exchange. */
    VerifiedOwner verifyFresh(String suppliedToken, long storeId) throws Exception {
        // Only iat is checked here; with now=10000 it must lie in [9700, 10060], while exp is not
        // read.
        try {
            if (!validToken(suppliedToken)) throw denied();
            String[] parts = suppliedToken.split("\\.", -1);
            // A bad base64 segment (IllegalArgumentException) or bad JSON (IOException) is caught
            // below and becomes a 403.
            var claims = JSON.readTree(Base64.getUrlDecoder().decode(parts[1]));
            if (!claims.path("iat").isIntegralNumber()
                    || !claims.path("iat").canConvertToLong()) throw denied();
            Instant issued = Instant.ofEpochSecond(claims.path("iat").longValue());
            Instant now = clock.instant();
            if (issued.isBefore(now.minusSeconds(300)) || issued.isAfter(now.plusSeconds(60))) {
                throw denied();
            }
            return verify(suppliedToken, storeId);
        } catch (ApiFailure safe) {
            throw safe;
        } catch (IllegalArgumentException | IOException | java.time.DateTimeException invalid) {
            throw denied();
        }
    }

    /**
     * Runs without the freshness window; storeId must be positive before any request is made.
     */
    VerifiedOwner verify(String suppliedToken, long storeId) throws Exception {
        if (!validToken(suppliedToken) || storeId <= 0) throw denied();
        // The supplied token is sent only to refresh, and the store call uses the token returned
        // in data.token.
        JsonNode refreshed = call("POST", "/accounts/api/v1/users/token/refresh", suppliedToken).path("data");
        String token = refreshed.path("token").asText();
        JsonNode account = refreshed.path("info");
        // The refreshed token must have the same three-segment shape, and the account must be an
        // active account of this app with email_verified set to JSON true.
        if (!validToken(token) || !account.isObject()
                || !"alnomex".equals(account.path("app_id").asText())
                || !"active".equalsIgnoreCase(account.path("status").asText())
                || !account.path("email_verified").isBoolean()
                || !account.path("email_verified").booleanValue()) throw denied();
        long ownerId = positiveId(account.path("id"));
        // The email is trimmed and lowercased with Locale.ROOT, then limited to 254 chars; the
        // first name is limited to 120.
        String email = account.path("email").asText().trim().toLowerCase(Locale.ROOT);
        String firstName = account.path("first_name").asText().trim();
        if (email.isBlank() || email.length() > 254 || firstName.isBlank() || firstName.length() > 120) {
            throw denied();
        }
        // A missing or null field gives ""; any other non-text value is a 403.
        String lastName = optionalText(account, "last_name", 120);
        String phone = optionalText(account, "phone", 50);
        JsonNode store = call("GET", "/marketplace/v1/stores/" + storeId, token).path("data");
        // Some replies nest the store under data.store, and this unwraps it.
        if (store.has("store")) store = store.path("store");
        // positiveId denies missing or non-integral ids outright, so the equality checks only ever
        // compare valid longs.
        if (!store.isObject() || positiveId(store.path("id")) != storeId
                || positiveId(store.path("owner_id")) != ownerId
                || !"STANDALONE".equals(store.path("operating_model").asText())
                || !List.of("ACTIVE", "NEW").contains(store.path("status").asText())
                || !List.of("PENDING", "COMPLETE").contains(store.path("standalone_setup_status").asText())
                || !store.path("name").isTextual() || store.path("name").asText().isBlank()
                || !HostCloudAuthority.validToken(store.path("business_token").asText())) throw denied();
        // Each field is deep-copied so the profile shares no nodes with the parsed response.
        ObjectNode profile = JSON.createObjectNode();
        for (String field : PROFILE_FIELDS) {
            if (store.has(field)) profile.set(field, store.get(field).deepCopy());
        }
        // The expiry is taken from the clock at return time, after both network calls.
        return new VerifiedOwner(ownerId, storeId, email, firstName, lastName, phone, profile,
                store.path("business_token").asText().toCharArray(), clock.instant().plusSeconds(300));
    }

    /** Opaque proof; the Cloud access token is never stored. */
    static final class VerifiedOwner {
        private final long ownerId;
        private final long storeId;
        private final String email;
        private final String firstName;
        private final String lastName;
        private final String phone;
        private final ObjectNode profile;
        /**
         * The business token's chars are zeroed by the first takeStoreToken call.
         */
        private final char[] storeToken;
        private final Instant expires;

        private VerifiedOwner(long ownerId, long storeId, String email, String firstName,
                String lastName, String phone, ObjectNode profile, char[] storeToken, Instant expires) {
            this.ownerId = ownerId;
            this.storeId = storeId;
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
            this.phone = phone;
            this.profile = profile;
            this.storeToken = storeToken;
            this.expires = expires;
        }

        long ownerId() { return ownerId; }
        long storeId() { return storeId; }
        String email() { return email; }
        String firstName() { return firstName; }
        String lastName() { return lastName; }
        String phone() { return phone; }
        /**
         * Returns a fresh copy each time, so callers cannot change the stored profile.
         */
        ObjectNode profile() { return profile.deepCopy(); }

        /**
         * Synchronized so two threads cannot both take the token; a second call sees only '\0'
         * chars and throws IllegalStateException.
         */
        synchronized char[] takeStoreToken() {
            boolean present = false;
            for (char c : storeToken) if (c != '\0') { present = true; break; }
            if (!present) throw new IllegalStateException("The store backup authority was already consumed.");
            char[] result = storeToken.clone();
            Arrays.fill(storeToken, '\0');
            return result;
        }

        void requireFresh(Clock cloudClock) throws ApiFailure {
            // Denies once the given clock reaches expires, because the comparison is isBefore.
            if (!cloudClock.instant().isBefore(expires)) throw denied();
        }
    }

    private static String optionalText(JsonNode account, String field, int max) throws ApiFailure {
        JsonNode value = account.path(field);
        if (value.isMissingNode() || value.isNull()) return "";
        if (!value.isTextual()) throw denied();
        String text = value.textValue().trim();
        // Rejects ISO control characters such as newline or tab after trimming, as well as text
        // longer than max.
        if (text.length() > max || text.codePoints().anyMatch(Character::isISOControl)) throw denied();
        return text;
    }

    private JsonNode call(String method, String path, String token) throws Exception {
        var request = HttpRequest.newBuilder(origin.resolve(path))
                .timeout(Duration.ofSeconds(15)).header("Accept", "application/json")
                .header("clientId", "alnomex").header("Authorization", "Bearer " + token)
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        var future = http.sendAsync(request, __ -> new BoundedBody());
        byte[] bytes = null;
        try {
            HttpResponse<byte[]> response = future.get(20, java.util.concurrent.TimeUnit.SECONDS);
            bytes = response.body();
            if (response.statusCode() == 401 || response.statusCode() == 403) throw denied();
            if (response.statusCode() != 200) throw unavailable();
            JsonNode value = JSON.readTree(bytes);
            // The envelope must be an object with status "success" and an integral code of 200;
            // unlike the admin check, data may be absent and callers then see a MissingNode.
            if (value == null || !value.isObject() || !"success".equals(value.path("status").asText())
                    || !value.path("code").isIntegralNumber()
                    || value.path("code").intValue() != 200) throw unavailable();
            return value;
        } catch (ApiFailure failure) {
            throw failure;
        } catch (InterruptedException interrupted) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw interrupted;
        } catch (IOException | ExecutionException | java.util.concurrent.TimeoutException failure) {
            future.cancel(true);
            throw unavailable();
        } catch (RuntimeException failure) {
            future.cancel(true);
            throw unavailable();
        } finally {
            // The raw bytes are cleared even though the returned tree keeps its own parsed values.
            if (bytes != null) Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * 7 passes; 7.0, "7", 0, -1 and values beyond Long.MAX_VALUE are each a 403.
     */
    private static long positiveId(JsonNode value) throws ApiFailure {
        if (!value.isIntegralNumber() || !value.canConvertToLong() || value.longValue() <= 0) throw denied();
        return value.longValue();
    }

    /**
     * At most 16384 chars in three non-empty base64url segments with no padding.
     */
    private static boolean validToken(String token) {
        return token != null && token.length() <= 16384
                && token.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+");
    }

    private static ApiFailure denied() {
        return new ApiFailure(403, "Standalone setup requires this Store's verified owner. Sign in again with that account.");
    }

    private static ApiFailure unavailable() {
        return new ApiFailure(503, "Cloud owner verification is unavailable. Existing local data has been preserved.");
    }

    /**
     * Collects the body one batch at a time, requesting the next batch only after the current one
     * has been copied.
     */
    static final class BoundedBody implements HttpResponse.BodySubscriber<byte[]> {
        private final CompletableFuture<byte[]> result = new CompletableFuture<>();
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private Flow.Subscription subscription;

        @Override public CompletionStage<byte[]> getBody() { return result; }

        @Override public void onSubscribe(Flow.Subscription next) {
            // Only the first subscription is kept; any later one is cancelled.
            if (subscription != null) {
                next.cancel();
                return;
            }
            subscription = next;
            next.request(1);
        }

        @Override public void onNext(List<ByteBuffer> chunks) {
            for (ByteBuffer chunk : chunks) {
                // Written as remaining > MAX_BYTES - size so the sum cannot overflow; with size
                // 1048000 a 600-byte chunk exceeds the 576 left and fails.
                if (chunk.remaining() > MAX_BYTES - bytes.size()) {
                    subscription.cancel();
                    result.completeExceptionally(new IOException("Response too large"));
                    return;
                }
                byte[] next = new byte[chunk.remaining()];
                chunk.get(next);
                bytes.writeBytes(next);
                // Clears the temporary copy after it has been written to the buffer.
                Arrays.fill(next, (byte) 0);
            }
            subscription.request(1);
        }

        @Override public void onError(Throwable failed) { result.completeExceptionally(failed); }
        /**
         * The body is delivered only on completion, so a partial body is never returned.
         */
        @Override public void onComplete() { result.complete(bytes.toByteArray()); }
    }
}
