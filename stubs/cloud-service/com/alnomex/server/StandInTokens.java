/*
 * STAND-IN, NOT PART OF THE PRODUCT: the bearer tokens the loopback cloud stand-in
 * (CloudServiceStandIn) hands out. They have the JWT form the desktop reads (its expiry claim),
 * signed with a key made when the stand-in starts, so they end with it.
 */
package com.alnomex.server;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class StandInTokens {
    private static final byte[] KEY = new byte[32];
    static { new SecureRandom().nextBytes(KEY); }

    private StandInTokens() {}

    /** A token carrying these claims (a JSON object's members) with an issue time and an id. */
    static String issue(String claims) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String body = claims.substring(0, claims.lastIndexOf('}'));
        String payload = body + (body.trim().endsWith("{") ? "" : ",") + "\"iss\":\"alnomex-cloud-stand-in\",\"iat\":"
                + System.currentTimeMillis() / 1000 + ",\"jti\":\"" + UUID.randomUUID() + "\"}";
        String signed = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return signed + "." + encoder.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.US_ASCII)));
        } catch (java.security.GeneralSecurityException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** The claims of a token of the JWT form, or an empty object. */
    static com.fasterxml.jackson.databind.JsonNode claims(String token) {
        try {
            String[] parts = token.split("\\.");
            return StandInState.JSON.readTree(Base64.getUrlDecoder().decode(parts[1]));
        } catch (Exception unreadable) {
            return StandInState.JSON.createObjectNode();
        }
    }
}
