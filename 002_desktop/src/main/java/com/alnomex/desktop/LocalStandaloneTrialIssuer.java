/*
 * Issues a signed Standalone trial grant for each distinct environment, owner, store and computer.
 * The Ed25519 key pair and the grants it has issued live in one protected JSON state file inside
 * the installation directory. issue() reads or creates that state and hashes the four inputs into
 * a scope key. If the scope already has a grant, issue() checks that the grant's payload matches
 * the inputs and returns it. Otherwise it builds a seven-day payload, signs it, records it under
 * the scope and writes the state. A new key pair exists only in memory until that write, so the
 * first grant that is issued also saves the key.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.OnboardingGateway;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Objects;

final class LocalStandaloneTrialIssuer {
    /**
     * valid_until is issued_at plus this; for example, an issue at noon gives a grant valid until
     * noon seven days later.
     */
    static final Duration TRIAL_LENGTH = Duration.ofDays(7);

    /**
     * The state file's format field must equal this marker, or readOrCreate rejects the file.
     */
    private static final String FORMAT = "alnomex-local-trial-authority/v1";
    private final Path file;
    private final ProtectedFiles protectedFiles;
    private final OfflineStoreDirectory directory;
    private final Clock clock;

    LocalStandaloneTrialIssuer(Path installation, OfflineStoreDirectory directory, Clock clock)
            throws IOException {
        // Only the path is resolved here; the file is not read until issue().
        this.file = installation.resolve("standalone-trial-authority.json");
        this.protectedFiles = new ProtectedFiles(installation);
        this.directory = Objects.requireNonNull(directory);
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * The scope hash depends only on its inputs, so repeating a call with the same values returns
     * the stored envelope with its first valid_until. An existing trial is not extended or
     * replaced.
     */
    synchronized OnboardingGateway.StandaloneAuthority issue(String environment,
                                                             String actorId,
                                                             String storeId) throws Exception {
        String deviceId = directory.device();
        ObjectNode state = readOrCreate();
        // Any null or blank input throws IllegalArgumentException here, before anything is signed
        // or written.
        String scope = scope(environment, actorId, storeId, deviceId);
        // On a read file, trials was checked to be an object; on a new state it starts empty.
        JsonNode existing = state.with("trials").get(scope);
        if (existing != null) {
            String envelope = required(existing, "signed_grant");
            // Even when the scope hash matches, the payload's own fields must equal the arguments,
            // or the call throws instead of returning the grant.
            ensureScope(envelope, environment, actorId, storeId, deviceId);
            return authority(state, envelope);
        }
        Instant issuedAt = clock.instant();
        Instant validUntil = issuedAt.plus(TRIAL_LENGTH);
        ObjectNode payload = Json.MAPPER.createObjectNode()
                .put("format", "alnomex-offline-grant/v1")
                .put("audience", "AlnoMex.com Desktop")
                .put("environment", required(environment, "environment"))
                .put("store_id", required(storeId, "Store ID"))
                .put("actor_id", required(actorId, "owner ID"))
                .put("device_id", required(deviceId, "computer ID"))
                .put("certificate_id", "trial-" + scope.substring(0, 24))
                .put("ownership_epoch", 1)
                .put("entitlement_kind", "OFFLINE_KEY")
                .put("issued_at", issuedAt.toString())
                .put("valid_until", validUntil.toString())
                .put("pos_channel", true);
        payload.putArray("roles").add("admin");
        payload.putArray("permissions");
        payload.putArray("active_modules").add("module_pos");
        // The envelope is signed before it is recorded, so the stored grant is the same text that
        // is returned.
        String envelope = sign(state, payload);
        state.with("trials").putObject(scope)
                .put("environment", environment)
                .put("actor_id", actorId)
                .put("store_id", storeId)
                .put("device_id", deviceId)
                .put("issued_at", issuedAt.toString())
                .put("valid_until", validUntil.toString())
                .put("signed_grant", envelope);
        // One write saves the new trial and, on first use, the new key pair. If the write throws,
        // no authority is returned.
        protectedFiles.write(file, state);
        return authority(state, envelope);
    }

    /**
     * An existing file must be an object with the format marker, non-blank key fields and a trials
     * object. Calling privateKey parses the stored key, so a corrupt key fails here rather than
     * during signing. With no file, a fresh pair is generated but not saved.
     */
    private ObjectNode readOrCreate() throws Exception {
        if (Files.exists(file)) {
            JsonNode value = protectedFiles.read(file);
            if (!(value instanceof ObjectNode state)
                    || !FORMAT.equals(state.path("format").asText())
                    || state.path("key_id").asText().isBlank()
                    || state.path("public_key").asText().isBlank()
                    || state.path("private_key").asText().isBlank()
                    || !state.path("trials").isObject()) {
                throw new IOException(
                        "This computer’s Standalone trial could not be verified. Your "
                                + "saved data is unchanged; contact support.");
            }
            privateKey(state);
            return state;
        }
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        // The key id is derived from the SHA-256 of the encoded public key, cut to 20 hex
        // characters.
        String keyId = "desktop-trial-"
                + hash(pair.getPublic().getEncoded()).substring(0, 20);
        ObjectNode state = Json.MAPPER.createObjectNode()
                .put("format", FORMAT)
                .put("key_id", keyId)
                .put("public_key", publicKey)
                .put("private_key", Base64.getEncoder()
                        .encodeToString(pair.getPrivate().getEncoded()));
        state.putObject("trials");
        return state;
    }

    private static OnboardingGateway.StandaloneAuthority authority(
            ObjectNode state, String envelope) {
        return new OnboardingGateway.StandaloneAuthority(
                state.path("key_id").asText(),
                state.path("public_key").asText(),
                envelope);
    }

    /**
     * The payload is serialized once, and those same bytes are signed and embedded as unpadded
     * URL-safe Base64. A verifier can therefore check the signature over exactly the decoded
     * payload. The byte array is zeroed afterwards.
     */
    private static String sign(ObjectNode state, ObjectNode payload) throws Exception {
        byte[] bytes = Json.MAPPER.writeValueAsBytes(payload);
        try {
            Signature signature = Signature.getInstance("Ed25519");
            signature.initSign(privateKey(state));
            signature.update(bytes);
            return Json.MAPPER.writeValueAsString(Json.MAPPER.createObjectNode()
                    .put("key_id", state.path("key_id").asText())
                    .put("payload", Base64.getUrlEncoder().withoutPadding().encodeToString(bytes))
                    .put("signature", Base64.getUrlEncoder().withoutPadding()
                            .encodeToString(signature.sign())));
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * The key is stored as standard Base64 of PKCS#8 bytes. Bad Base64 becomes an IOException with
     * the support message, and the decoded bytes are zeroed once the key object is built.
     */
    private static PrivateKey privateKey(ObjectNode state) throws Exception {
        byte[] encoded;
        try {
            encoded = Base64.getDecoder().decode(state.path("private_key").asText());
        } catch (IllegalArgumentException invalid) {
            throw new IOException(
                    "This computer’s Standalone trial could not be verified. Your "
                            + "saved data is unchanged; contact support.", invalid);
        }
        try {
            return KeyFactory.getInstance("Ed25519")
                    .generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } finally {
            Arrays.fill(encoded, (byte) 0);
        }
    }

    /**
     * A scope mismatch throws IOException, and that passes through unchanged. Jackson parse errors
     * are also IOExceptions, so they pass through too. Other failures, such as an
     * IllegalArgumentException from bad Base64, are wrapped in the generic message.
     */
    private static void ensureScope(String envelope, String environment, String actor,
                                    String store, String device) throws IOException {
        try {
            JsonNode signed = Json.MAPPER.readTree(envelope);
            byte[] bytes = Base64.getUrlDecoder().decode(signed.path("payload").asText());
            try {
                JsonNode payload = Json.MAPPER.readTree(bytes);
                if (!environment.equals(payload.path("environment").asText())
                        || !actor.equals(payload.path("actor_id").asText())
                        || !store.equals(payload.path("store_id").asText())
                        || !device.equals(payload.path("device_id").asText())) {
                    throw new IOException(
                            "The saved local trial belongs to a different Store or computer.");
                }
            } finally {
                Arrays.fill(bytes, (byte) 0);
            }
        } catch (IOException failure) {
            throw failure;
        } catch (Exception invalid) {
            throw new IOException(
                    "The saved Standalone trial could not be verified. Your saved "
                            + "data is unchanged; contact support.", invalid);
        }
    }

    /**
     * NUL separators keep the joined text unambiguous: ("ab","c") and ("a","bc") produce different
     * strings and so different 64-character hex hashes.
     */
    private static String scope(String environment, String actor, String store, String device)
            throws Exception {
        return hash((required(environment, "environment") + '\0'
                + required(actor, "owner ID") + '\0'
                + required(store, "Store ID") + '\0'
                + required(device, "computer ID")).getBytes(StandardCharsets.UTF_8));
    }

    private static String hash(byte[] value) throws Exception {
        return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(value));
    }

    /**
     * A missing field reads as blank through path(), so a missing field and an empty one both
     * throw IOException.
     */
    private static String required(JsonNode node, String field) throws IOException {
        String value = node.path(field).asText();
        if (value.isBlank()) {
            throw new IOException(
                    "The saved Standalone trial is incomplete. Your saved data is "
                            + "unchanged; contact support.");
        }
        return value;
    }

    /**
     * Rejects null or blank input and returns the value trimmed.
     */
    private static String required(String value, String label) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing " + label + ".");
        }
        return value.trim();
    }
}
