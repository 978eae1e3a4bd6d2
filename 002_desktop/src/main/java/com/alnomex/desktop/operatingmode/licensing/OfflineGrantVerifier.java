/*
 * Checks a saved JSON envelope that holds an issuer key id, a base64url payload and an Ed25519
 * signature, and turns the signed payload into a Grant for one workspace and device. verify looks
 * up the key by key_id, decodes and size-checks the two encoded parts, and verifies the signature
 * over the raw payload bytes. Only after that does it parse the payload and check its format,
 * audience, workspace identity, entitlement, dates, epoch and access codes. Each rejection is an
 * OperationException with reason FORBIDDEN, and any other exception during verification becomes
 * one generic FORBIDDEN message.
 */
package com.alnomex.desktop.operatingmode.licensing;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alnomex.desktop.app.WorkspaceKey;
import com.alnomex.desktop.identity.AccessSnapshot;
import com.alnomex.desktop.shared.error.OperationException;

import java.security.PublicKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Verifies Ed25519-signed Offline grant envelopes against trusted issuer keys. */
public final class OfflineGrantVerifier {
    /**
     * Strict parser: a repeated key or any content after the JSON value is an error, so one text
     * cannot carry two readings of a field.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
            .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    /**
     * deviceId is the caller's argument, used once it has matched the payload; baselineId and
     * manifestHash are empty strings when the payload omits both.
     */
    public record Grant(String certificateId, long epoch, String deviceId,
                        Instant issuedAt, Instant validUntil, String entitlementKind,
                        AccessSnapshot access, String baselineId, String manifestHash) {}

    /**
     * Maps key_id values to public keys; Map.copyOf makes an immutable copy, so later changes to
     * the caller's map have no effect.
     */
    private final Map<String, PublicKey> trustedIssuers;

    public OfflineGrantVerifier(Map<String, PublicKey> trustedIssuers) {
        this.trustedIssuers = Map.copyOf(trustedIssuers);
    }

    public Grant verify(String envelopeText,
                        WorkspaceKey workspace,
                        String deviceId) throws Exception {
        try {
            // Null input, or input over 128 KiB (131072 characters), is refused before parsing.
            if (envelopeText == null || envelopeText.length() > 128 * 1024) {
                throw denied("The saved Offline grant is missing or invalid.");
            }
            var envelope = JSON.readTree(envelopeText);
            if (envelope == null || !envelope.isObject()) {
                throw denied("The saved Offline grant is invalid.");
            }
            // A missing key_id fails inside text with the generic missing-details message; a
            // present but unknown id gets the issuer message.
            var key = trustedIssuers.get(text(envelope, "key_id"));
            if (key == null) {
                throw denied("This app cannot verify the Offline licence issuer. Update the app or validate the licence online.");
            }
            // The payload is capped at 64 KiB. The signature decode is capped at 64 bytes and then
            // must be exactly 64, the Ed25519 signature length.
            var payloadBytes = decode(text(envelope, "payload"), 64 * 1024);
            var signatureBytes = decode(text(envelope, "signature"), 64);
            if (signatureBytes.length != 64) {
                throw denied("The Offline licence signature is invalid.");
            }
            var signature = Signature.getInstance("Ed25519");
            signature.initVerify(key);
            // The signature covers the exact decoded payload bytes, and those bytes are parsed
            // only after verification succeeds.
            signature.update(payloadBytes);
            if (!signature.verify(signatureBytes)) {
                throw denied("The Offline licence could not be verified.");
            }
            var payload = JSON.readTree(payloadBytes);
            if (payload == null
                    || !"alnomex-offline-grant/v1".equals(
                            text(payload, "format"))
                    || !"AlnoMex.com Desktop".equals(
                            text(payload, "audience"))) {
                throw denied("This licence is not for AlnoMex.com Desktop.");
            }
            // Binds the grant to the caller's environment, store, actor and device; a mismatch in
            // any of them rejects it.
            if (!workspace.environment().equals(text(payload, "environment"))
                    || !workspace.storeId().equals(text(payload, "store_id"))
                    || !workspace.actorId().equals(text(payload, "actor_id"))
                    || !deviceId.equals(text(payload, "device_id"))) {
                throw denied("This Offline grant belongs to a different store, operator or computer.");
            }
            var entitlementKind = text(payload, "entitlement_kind");
            if (!Set.of("OFFLINE_KEY", "CLOUD_OFFLINE").contains(entitlementKind)) {
                throw denied("This licence does not permit Offline work.");
            }
            // Unparseable timestamps fall through to the generic catch below. valid_until must be
            // strictly later than issued_at, so equal instants are rejected.
            var issuedAt = Instant.parse(text(payload, "issued_at"));
            var validUntil = Instant.parse(text(payload, "valid_until"));
            if (!validUntil.isAfter(issuedAt)) {
                throw denied("The Offline licence dates are invalid.");
            }
            // ownership_epoch must be an integer JSON number that fits in a long and is at least
            // 1; values such as 2.0, "3" or 0 are rejected.
            var epochNode = payload.path("ownership_epoch");
            if (!epochNode.isIntegralNumber() || !epochNode.canConvertToLong()
                    || epochNode.asLong() < 1) {
                throw denied("The Offline ownership grant is invalid.");
            }
            if (!payload.path("pos_channel").isBoolean()) {
                throw denied("The Offline channel grant is invalid.");
            }
            // Roles keep their payload order with duplicates removed, while permissions and
            // modules become unordered sets. An empty roles list is rejected just below; empty
            // permissions or modules are allowed.
            var access = new AccessSnapshot(
                    workspace.actorId(), workspace.storeId(),
                    codes(payload, "roles"), Set.copyOf(codes(payload, "permissions")),
                    Set.copyOf(codes(payload, "active_modules")),
                    payload.path("pos_channel").asBoolean());
            if (access.roles().isEmpty()) {
                throw denied("No store role is provisioned for this operator.");
            }
            var baselineId = payload.path("baseline_id").asText("");
            var manifestHash = payload.path("manifest_sha256").asText("");
            // The two fields are optional together, but if either is present both must be well
            // formed, so a baseline id without a 64-hex-digit hash fails.
            if ((!baselineId.isEmpty() || !manifestHash.isEmpty())
                    && (!baselineId.matches("[a-zA-Z0-9_-]{1,255}")
                    || !manifestHash.matches("[a-f0-9]{64}"))) {
                throw denied("The Offline data confirmation is invalid.");
            }
            return new Grant(text(payload, "certificate_id"),
                    epochNode.asLong(), deviceId, issuedAt, validUntil,
                    entitlementKind, access, baselineId, manifestHash);
        } catch (OperationException ex) {
            // Specific rejections raised above pass through with their own message.
            throw ex;
        } catch (Exception ex) {
            // Any other failure, such as malformed JSON, unparseable dates or a key the Ed25519
            // verifier cannot use, is reported with this one generic message.
            throw denied("The saved Offline licence could not be read. Validate it online before continuing.");
        }
    }

    /**
     * Returns a field only when it is a non-blank JSON string; a missing field, a number or "  "
     * all throw.
     */
    private static String text(JsonNode node, String field)
            throws OperationException {
        var value = node.path(field);
        if (!value.isTextual() || value.asText().isBlank()) {
            throw denied("The Offline grant is missing required details.");
        }
        return value.asText();
    }

    /**
     * Accepts up to 512 strings of 1 to 160 letters, digits or _ . : -. Duplicates collapse to
     * their first position, and the returned list is immutable.
     */
    private static List<String> codes(JsonNode node, String field)
            throws OperationException {
        var value = node.path(field);
        if (!value.isArray() || value.size() > 512) {
            throw denied("The Offline access grant is invalid.");
        }
        var result = new LinkedHashSet<String>();
        for (var item : value) {
            if (!item.isTextual() || !item.asText().matches("[a-zA-Z0-9_.:-]{1,160}")) {
                throw denied("The Offline access grant is invalid.");
            }
            result.add(item.asText());
        }
        return List.copyOf(result);
    }

    /**
     * Accepts only unpadded base64url characters, and re-encoding must reproduce the input
     * exactly, which rejects non-zero trailing bits. For example, "AB" decodes to one zero byte
     * that re-encodes as "AA", so it is refused.
     */
    private static byte[] decode(String value, int max)
            throws OperationException {
        if (!value.matches("[A-Za-z0-9_-]+")) {
            throw denied("The Offline signature encoding is invalid.");
        }
        var bytes = Base64.getUrlDecoder().decode(value);
        if (bytes.length > max
                || !Base64.getUrlEncoder().withoutPadding()
                .encodeToString(bytes).equals(value)) {
            throw denied("The Offline signature encoding is invalid.");
        }
        return bytes;
    }

    /**
     * Every failure in this class uses reason FORBIDDEN; only the message tells the cases apart.
     */
    private static OperationException denied(String message) {
        return new OperationException(
                OperationException.Reason.FORBIDDEN, message);
    }

}
