/*
 * Checks an admin bearer token locally and then confirms it against the cloud permissions endpoint
 * before returning an Admin whose expiry is capped at five minutes. verify splits the token into
 * three base64url parts and parses the header and claims with a strict mapper. It checks the
 * algorithm name, the signature length, the subject and principal fields, the app assignment and
 * the iat/exp window. It then sends a GET with the token as bearer and reads the body through the
 * owner proof's BoundedBody. A 401 or 403 reply maps to a 403 failure; other bad replies and
 * unexpected errors map to a 503 failure. The caller's char array and the response bytes are
 * zeroed on every exit.
 */
package com.alnomex.server;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Immediate fail-closed AlnoMex App Admin proof for host network setup. */
final class FixedCloudAdminProof {
    /**
     * id comes from d.id, email is the subject's first segment with its case as sent, and
     * expiresAt is the earlier of exp and five minutes after the start of verification.
     */
    record Admin(long id, String email, Instant expiresAt) {}

    private static final URI CLOUD = URI.create("https://api.cloud.example");
    /**
     * Duplicate object keys or any content after the first JSON value raise
     * JsonProcessingException, which verify turns into a 403.
     */
    private static final ObjectMapper JSON = new ObjectMapper(JsonFactory.builder()
            .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION).build())
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
    private final URI origin;
    private final Clock clock;
    /**
     * Redirects are never followed, so a 3xx reply reaches the status check and becomes a 503.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    FixedCloudAdminProof(Clock clock) {
        this(CLOUD, clock);
    }

    private FixedCloudAdminProof(URI origin, Clock clock) {
        this.origin = origin;
        this.clock = clock;
    }

    static FixedCloudAdminProof fixture(URI origin, Clock clock) {
        if (!"http".equals(origin.getScheme()) || !"127.0.0.1".equals(origin.getHost())
                || origin.getPort() < 1 || origin.getRawUserInfo() != null || origin.getRawQuery() != null
                || origin.getRawFragment() != null || !List.of("", "/").contains(origin.getRawPath())) {
            throw new IllegalArgumentException("Use a loopback Cloud fixture.");
        }
        return new FixedCloudAdminProof(origin, clock);
    }

    Admin verify(char[] supplied) throws Exception {
        byte[] response = null;
        try {
            // The length cap is applied before the chars are copied into a String.
            if (supplied == null || supplied.length > 16384) throw denied();
            String token = new String(supplied);
            // Requires exactly three non-empty base64url segments with no '=' padding, so the
            // split below always yields three parts.
            if (!token.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")) throw denied();
            String[] parts = token.split("\\.");
            JsonNode header;
            JsonNode claims;
            try {
                // A bad base64 segment throws IllegalArgumentException, which the outer handler
                // turns into a 403.
                header = JSON.readTree(Base64.getUrlDecoder().decode(parts[0]));
                claims = JSON.readTree(Base64.getUrlDecoder().decode(parts[1]));
            } catch (JsonProcessingException malformed) {
                throw denied();
            }
            // The third segment is only decoded and required to be 64 bytes long, which is the
            // size of an HS512 MAC.
            if (!"HS512".equals(header.path("alg").asText())
                    || Base64.getUrlDecoder().decode(parts[2]).length != 64) throw denied();
            // Limit -1 keeps empty trailing fields, so "a@b:alnomex:" yields three parts and
            // fails on the empty role.
            String[] subject = claims.path("sub").asText().split(":", -1);
            var principal = claims.path("d");
            // The principal must agree with the subject: d.em matches the address ignoring case,
            // d.st is "active" in any case, d.id is a positive long and d.tv is a non-negative
            // long; 5.0 or "5" fail isIntegralNumber.
            if (subject.length != 3 || !"alnomex".equals(subject[1])
                    || !"admin".equals(subject[2]) || !subject[0].contains("@")
                    || !subject[0].equalsIgnoreCase(principal.path("em").asText())
                    || !"active".equalsIgnoreCase(principal.path("st").asText())
                    || !"alnomex".equals(principal.path("av").asText())
                    || !principal.path("id").isIntegralNumber() || !principal.path("id").canConvertToLong()
                    || principal.path("id").longValue() <= 0 || !principal.path("tv").isIntegralNumber()
                    || !principal.path("tv").canConvertToLong() || principal.path("tv").longValue() < 0) throw denied();
            // Assigned if sa is a JSON true or any aps entry is the text "alnomex"; the string
            // "true" does not count.
            boolean assigned = principal.path("sa").isBoolean() && principal.path("sa").booleanValue();
            // A missing or non-array aps iterates as empty, so in that case only sa can grant
            // assignment.
            for (var app : principal.path("aps")) {
                if (app.isTextual() && "alnomex".equals(app.asText())) assigned = true;
            }
            if (!assigned || !claims.path("iat").isIntegralNumber()
                    || !claims.path("iat").canConvertToLong() || !claims.path("exp").isIntegralNumber()
                    || !claims.path("exp").canConvertToLong()) throw denied();
            // Extreme epoch values make ofEpochSecond throw DateTimeException, which reaches the
            // generic handler and becomes a 503.
            Instant issued = Instant.ofEpochSecond(claims.path("iat").longValue());
            Instant expiry = Instant.ofEpochSecond(claims.path("exp").longValue());
            Instant now = clock.instant();
            // With now=10000, iat must lie in [9700, 10060], and exp must be after both 10000 and
            // iat.
            if (issued.isBefore(now.minusSeconds(300)) || issued.isAfter(now.plusSeconds(60))
                    || !expiry.isAfter(now) || !expiry.isAfter(issued)) throw denied();
            // The absolute path replaces whatever path the origin carries.
            var request = HttpRequest.newBuilder(origin.resolve("/accounts/api/v1/admins/me/permissions"))
                    .timeout(Duration.ofSeconds(15)).header("Accept", "application/json")
                    .header("clientId", "alnomex").header("Authorization", "Bearer " + token).GET().build();
            // Replies longer than 1 MiB fail the body future, which surfaces as ExecutionException
            // and then a 503.
            var future = http.sendAsync(request, __ -> new FixedCloudOwnerProof.BoundedBody());
            try {
                // The 20-second wait bounds the whole exchange; a TimeoutException becomes a 503.
                var reply = future.get(20, java.util.concurrent.TimeUnit.SECONDS);
                response = reply.body();
                if (reply.statusCode() == 401 || reply.statusCode() == 403) throw denied();
                if (reply.statusCode() != 200) throw unavailable();
                var value = JSON.readTree(response);
                // The reply must carry status "success", an integral code of 200 and an object
                // under data; anything else is a 503.
                if (value == null || !"success".equals(value.path("status").asText())
                        || !value.path("code").isIntegralNumber() || value.path("code").intValue() != 200
                        || !value.path("data").isObject()) throw unavailable();
            } finally {
                // Cancel does nothing once the future is done, but it stops an exchange still
                // pending after a timeout.
                future.cancel(true);
            }
            // Re-checked after the round trip, so a token that expired during the call, or a clock
            // that moved back more than a minute before iat, is refused.
            if (!clock.instant().isBefore(expiry) || clock.instant().isBefore(issued.minusSeconds(60))) {
                throw denied();
            }
            // With now=10000 and exp=10100 the result expires at 10100; with exp=20000 it expires
            // at 10300.
            return new Admin(principal.path("id").longValue(), subject[0],
                    expiry.isBefore(now.plusSeconds(300)) ? expiry : now.plusSeconds(300));
        } catch (ApiFailure safe) {
            throw safe;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw interrupted;
        } catch (IllegalArgumentException invalid) {
            throw denied();
        } catch (Exception failed) {
            throw unavailable();
        } finally {
            // Runs on success and failure alike, so callers must not reuse the supplied array
            // afterwards.
            if (supplied != null) Arrays.fill(supplied, '\0');
            if (response != null) Arrays.fill(response, (byte) 0);
        }
    }

    private static ApiFailure denied() {
        return new ApiFailure(403, "Fresh AlnoMex App Admin sign-in is required for host network setup.");
    }

    private static ApiFailure unavailable() {
        return new ApiFailure(503, "Cloud staff verification is unavailable. The existing host connection was preserved.");
    }
}
