/*
 * Turns an encrypted, signed local print request into an encrypted reply. handle first decrypts
 * the outer RSA-OAEP-256/A256GCM JWE with the agent's encryption key, then parses the inner ES256
 * JWS and its JSON object, then reads the request ID and 32-byte reply key. Failures up to that
 * point are thrown to the caller, since no reply key exists yet to seal an answer. After that,
 * validateCommon checks the shared fields, a verification key is chosen by operation, the
 * signature is checked, the request ID is recorded with the agent and dispatch runs the operation.
 * Every later outcome, errors included, is written into one response that encrypt seals with the
 * reply key, and the key bytes are then zeroed.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.jwk.ECKey;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Verifies signed, encrypted local print requests and encrypts the replies.
 */
final class LocalPrintProtocol {
    /**
     * JOSE typ header values for the inner signed request, the outer encrypted envelope and the
     * encrypted reply; each is compared or set exactly.
     */
    static final String REQUEST_TYPE = "SB-LOCAL-REQUEST-1";
    static final String ENVELOPE_TYPE = "SB-LOCAL-PRINT-1";
    static final String RESPONSE_TYPE = "SB-LOCAL-RESPONSE-1";

    /**
     * The envelope limit is compared with the compact string's length before any parsing.
     */
    private static final int MAX_JWE_BYTES = 240_000;
    /**
     * The 131,072 limit applies both to the decrypted JWS text and to the signed JSON inside it,
     * and empty content is refused at both steps.
     */
    private static final int MAX_PAYLOAD_BYTES = 131_072;
    /**
     * Requests must be issued within two minutes either side of the station clock and must expire
     * no later than two minutes ahead of it.
     */
    private static final long FRESHNESS_WINDOW_MILLIS = 120_000L;
    /**
     * The six operation names that validateCommon accepts; dispatch has a case for each of them.
     */
    private static final Set<String> OPERATIONS =
            Set.of(
                    "pair.start",
                    "pair.status",
                    "capabilities.get",
                    "job.submit",
                    "job.status",
                    "job.cancel");

    private LocalPrintProtocol() {}

    /**
     * Returns an object whose only field, "jwe", holds the encrypted reply.
     */
    static ObjectNode handle(
            SharedPrintAgent agent, JsonNode envelope, String origin) throws IOException {
        // The envelope goes through SharedPrintDocument.only with the single name jwe outside the
        // try block, so whatever that call throws is not rewritten as INVALID_ENVELOPE.
        SharedPrintDocument.only(envelope, "jwe");
        JWSObject signed;
        ObjectNode object;
        try {
            String compact = envelope.path("jwe").asText();
            if (compact.length() > MAX_JWE_BYTES) {
                throw new IllegalArgumentException();
            }
            JWEObject encrypted = JWEObject.parse(compact);
            JWEHeader header = encrypted.getHeader();
            // The outer header must match exactly: RSA-OAEP-256, A256GCM, the fixed station key
            // ID, the envelope type, and no header names besides alg, enc, kid and typ. An extra
            // header such as zip fails the set comparison.
            if (!JWEAlgorithm.RSA_OAEP_256.equals(header.getAlgorithm())
                    || !EncryptionMethod.A256GCM.equals(header.getEncryptionMethod())
                    || !header.toJSONObject().keySet().equals(Set.of("alg", "enc", "kid", "typ"))
                    || !"station-enc-1".equals(header.getKeyID())
                    || !ENVELOPE_TYPE.equals(String.valueOf(header.getType()))) {
                throw new IllegalArgumentException();
            }
            // The agent's key is cast to RSAPrivateKey; any other key type throws
            // ClassCastException, which the generic catch below turns into INVALID_ENVELOPE.
            encrypted.decrypt(new RSADecrypter((RSAPrivateKey) agent.encryptionKey()));
            byte[] clear = encrypted.getPayload().toBytes();
            if (clear.length == 0 || clear.length > MAX_PAYLOAD_BYTES) {
                throw new IllegalArgumentException();
            }
            // The decrypted bytes are read as US-ASCII, which fits a compact JWS built from
            // base64url segments and dots.
            signed = JWSObject.parse(new String(clear, StandardCharsets.US_ASCII));
            JWSHeader signedHeader = signed.getHeader();
            // The inner header allows only alg, kid and typ, and requires ES256, a key ID and the
            // request type. The key ID is not trusted at this point; it only selects which key
            // must verify the signature later.
            if (!JWSAlgorithm.ES256.equals(signedHeader.getAlgorithm())
                    || !signedHeader.toJSONObject().keySet().equals(Set.of("alg", "kid", "typ"))
                    || signedHeader.getKeyID() == null
                    || !REQUEST_TYPE.equals(String.valueOf(signedHeader.getType()))) {
                throw new IllegalArgumentException();
            }
            byte[] payload = signed.getPayload().toBytes();
            if (payload.length == 0 || payload.length > MAX_PAYLOAD_BYTES) {
                throw new IllegalArgumentException();
            }
            // Only the signed payload is parsed here. The signature is checked later, once the
            // operation shows which client key applies.
            JsonNode parsed = SharedPrintServer.documentJson().readTree(payload);
            if (!(parsed instanceof ObjectNode)) {
                throw new IllegalArgumentException();
            }
            object = (ObjectNode) parsed;
        } catch (SharedPrintAgent.Problem ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SharedPrintAgent.Problem(
                    400,
                    "INVALID_ENVELOPE",
                    "The encrypted local request could not be verified.");
        }
        ObjectNode request = object;
        String requestId = request.path("requestId").asText();
        byte[] replyKey;
        // The request ID and reply key are needed to address and seal the reply, so if either is
        // unusable the problem is thrown rather than encrypted.
        try {
            SharedPrintDocument.uuid(requestId);
            replyKey = SharedPrintCrypto.decode(request.path("replyKey").asText());
            if (replyKey.length != 32) {
                throw new IllegalArgumentException();
            }
        } catch (Exception ex) {
            throw new SharedPrintAgent.Problem(
                    400, "INVALID_ENVELOPE", "A valid request ID and encrypted reply key are required.");
        }
        // The response starts as 200 OK with empty data; each branch below overwrites status,
        // code, message and data.
        ObjectNode response = response(requestId, 200, "OK", "Request completed.");
        try {
            validateCommon(agent, request);
            String operation = request.path("operation").asText();
            String kid = signed.getHeader().getKeyID();
            PublicKey verificationKey;
            String replayIdentity;
            // For pair.start the client's key arrives inside the request, so its thumbprint must
            // equal the JWS key ID. This ties the signing key to the key being paired.
            if (operation.equals("pair.start")) {
                ObjectNode key = pairStart(request.path("data"));
                String thumbprint = clientThumbprint(key);
                if (!thumbprint.equals(kid)) {
                    throw denied();
                }
                verificationKey = clientKey(key);
                replayIdentity = thumbprint;
            } else if (operation.equals("pair.status")) {
                pairStatus(request.path("data"));
                SharedPrintAgent.Pending pending =
                        agent.pending(request.path("data").path("pairingId").asText());
                if (pending == null || !pending.keyThumbprint().equals(kid)) {
                    throw pairingMissing();
                }
                verificationKey = clientKey(Json.MAPPER.readTree(pending.publicKey()));
                replayIdentity = kid;
            } else {
                JsonNode grant = agent.grant(kid);
                if (grant == null) {
                    throw denied();
                }
                verificationKey = clientKey(Json.MAPPER.readTree(grant.path("publicKey").asText()));
                replayIdentity = kid;
                String observed = grant.path("origin").asText();
                if (!observed.equals(origin)) {
                    throw denied();
                }
            }
            try {
                // The key is turned into a JWK by SharedPrintCrypto and reparsed as an ECKey for
                // the verifier. Any failure in conversion or verification becomes 403
                // CLIENT_DENIED.
                ECKey publicJwk = ECKey.parse(SharedPrintCrypto.signingJwk(verificationKey).toString());
                if (!signed.verify(new ECDSAVerifier(publicJwk))) {
                    throw denied();
                }
            } catch (SharedPrintAgent.Problem ex) {
                throw ex;
            } catch (Exception ex) {
                throw denied();
            }
            // The request ID is recorded only after the signature verifies. pair.start goes
            // through rejectReplayedRequestId and all other operations through acceptRequestId,
            // both keyed by the thumbprint or key ID.
            if (operation.equals("pair.start")) {
                agent.rejectReplayedRequestId(replayIdentity, requestId);
            } else {
                agent.acceptRequestId(replayIdentity, requestId);
            }
            Dispatch result = dispatch(agent, request, origin, kid);
            response.put("status", result.status())
                    .put("code", result.code())
                    .put("message", result.message())
                    .set("data", result.data());
        } catch (SharedPrintAgent.Problem ex) {
            // Agent problems keep their status, code and message but always carry empty data.
            response.put("status", ex.status)
                    .put("code", ex.code)
                    .put("message", ex.getMessage())
                    .set("data", Json.MAPPER.createObjectNode());
        } catch (IOException | RuntimeException ex) {
            // Other I/O or runtime failures become 503 LOCAL_ERROR inside the encrypted reply
            // instead of being thrown.
            response.put("status", 503)
                    .put("code", "LOCAL_ERROR")
                    .put("message", "The Print Station could not complete this local request.")
                    .set("data", Json.MAPPER.createObjectNode());
        }
        // The reply key is zero-filled after encryption, even when encrypt throws.
        try {
            return encrypt(response, requestId, replyKey);
        } finally {
            Arrays.fill(replyKey, (byte) 0);
        }
    }

    /**
     * Routes a request that has passed validateCommon, the per-operation checks and signature
     * verification to the agent, and picks the reply status, code and message.
     */
    private static Dispatch dispatch(
            SharedPrintAgent agent, ObjectNode request, String origin, String kid) throws IOException {
        String operation = request.path("operation").asText();
        JsonNode data = request.path("data");
        return switch (operation) {
            case "pair.start" -> {
                // The cast holds because pairStart has already rejected a publicKey that is not an
                // object.
                ObjectNode key = (ObjectNode) data.path("client").path("publicKey");
                ObjectNode result =
                        agent.startLocalPairing(
                                data, origin, key, clientThumbprint(key), request.path("requestId").asText());
                yield new Dispatch(
                        202, "PAIRING_PENDING", "Approve this device on the Print Station.", result);
            }
            case "pair.status" -> {
                ObjectNode result =
                        agent.localPairingStatus(
                                data.path("pairingId").asText(),
                                data.path("pollToken").asText(),
                                origin,
                                kid);
                // A pairing still in PENDING state answers 202 PAIRING_PENDING; any other state
                // answers 200 PAIRING_APPROVED.
                boolean waiting = result.path("state").asText().equals("PENDING");
                yield new Dispatch(
                        waiting ? 202 : 200,
                        waiting ? "PAIRING_PENDING" : "PAIRING_APPROVED",
                        waiting ? "Approve this device on the Print Station." : "This device is connected.",
                        result);
            }
            case "capabilities.get" -> {
                empty(data);
                yield new Dispatch(200, "OK", "Request completed.", agent.localCapabilities(kid));
            }
            case "job.submit" -> {
                // job.submit takes only outputId and document. The document must be an object, and
                // one that carries actorId is refused with 422.
                SharedPrintDocument.only(data, "outputId", "document");
                String output = SharedPrintDocument.text(data, "outputId", 80, true);
                if (!data.path("document").isObject()) {
                    throw new SharedPrintAgent.Problem(422, "INVALID_DOCUMENT", "Send one receipt or barcode document.");
                }
                if (data.path("document").has("actorId")) {
                    throw new SharedPrintAgent.Problem(
                            422, "INVALID_DOCUMENT", "The Print Station supplies its local printing identity.");
                }
                yield new Dispatch(
                        202,
                        "JOB_QUEUED",
                        "Waiting for the printer.",
                        agent.localSubmit(kid, output, data.path("document")));
            }
            // Status and cancel share one agent call; the boolean is true only for job.cancel.
            case "job.status", "job.cancel" -> {
                SharedPrintDocument.only(data, "jobId");
                String id = SharedPrintDocument.text(data, "jobId", 36, true);
                yield new Dispatch(
                        200,
                        "OK",
                        "Request completed.",
                        agent.localStatus(kid, id, operation.equals("job.cancel")));
            }
            default -> throw new SharedPrintAgent.Problem(
                    404, "ROUTE_MISSING", "Unsupported local print operation.");
        };
    }

    /**
     * Checks the fields shared by every operation, in this order: allowed names, request ID as a
     * UUID, version, operation name, station ID (403 if different), epoch (409 EPOCH_CHANGED),
     * timestamps, reply key length, data as an object, and finally control characters anywhere in
     * the request.
     */
    private static void validateCommon(SharedPrintAgent agent, ObjectNode request) throws IOException {
        SharedPrintDocument.only(
                request,
                "version",
                "requestId",
                "operation",
                "stationId",
                "epoch",
                "issuedAt",
                "expiresAt",
                "replyKey",
                "data");
        String requestId = SharedPrintDocument.text(request, "requestId", 36, true);
        SharedPrintDocument.uuid(requestId);
        // The version must be the integer 1. A float 1.0 or the string "1" both give asInt 1 but
        // fail isIntegralNumber.
        if (request.path("version").asInt(-1) != 1 || !request.path("version").isIntegralNumber()) {
            invalid("Use local print protocol version 1.");
        }
        String operation = SharedPrintDocument.text(request, "operation", 40, true);
        if (!OPERATIONS.contains(operation)) {
            invalid("Unsupported local print operation.");
        }
        if (!agent.stationId().equals(SharedPrintDocument.text(request, "stationId", 36, true))) {
            throw denied();
        }
        if (!agent.epoch().equals(SharedPrintDocument.text(request, "epoch", 80, true))) {
            throw new SharedPrintAgent.Problem(
                    409, "EPOCH_CHANGED", "Refresh station information and send a new request.");
        }
        // With now = 1,000,000 ms, issuedAt must lie between 880,000 and 1,120,000, and expiresAt
        // must be above both issuedAt and 1,000,000 but no more than 1,120,000. So issuedAt
        // 990,000 with expiresAt 1,050,000 passes, while expiresAt 1,200,000 fails with 422
        // REQUEST_EXPIRED.
        long now = System.currentTimeMillis();
        JsonNode issued = request.path("issuedAt");
        JsonNode expires = request.path("expiresAt");
        if (!issued.isIntegralNumber()
                || !issued.canConvertToLong()
                || !expires.isIntegralNumber()
                || !expires.canConvertToLong()
                || issued.asLong() < now - FRESHNESS_WINDOW_MILLIS
                || issued.asLong() > now + FRESHNESS_WINDOW_MILLIS
                || expires.asLong() <= issued.asLong()
                || expires.asLong() <= now
                || expires.asLong() > now + FRESHNESS_WINDOW_MILLIS) {
            throw new SharedPrintAgent.Problem(
                    422, "REQUEST_EXPIRED", "Refresh station information and send a fresh request.");
        }
        try {
            if (SharedPrintCrypto.decode(request.path("replyKey").asText()).length != 32) {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException ex) {
            invalid("Use a fresh 32-byte reply key.");
        }
        if (!request.path("data").isObject()) {
            invalid("Request data must be an object.");
        }
        // Runs on the whole request, so a tab or newline in any string value, including values
        // nested inside data, gives 400.
        rejectControls(request);
    }

    /**
     * Validates the pair.start data and returns the client public key object used for the
     * thumbprint and the signature check.
     */
    private static ObjectNode pairStart(JsonNode data) throws IOException {
        SharedPrintDocument.only(
                data,
                "invitationId",
                "credential",
                "storeId",
                "client",
                "requestedPurposes");
        String invitationId = SharedPrintDocument.text(data, "invitationId", 36, false);
        SharedPrintDocument.text(data, "storeId", 80, true);
        JsonNode credential = data.path("credential");
        SharedPrintDocument.only(credential, "type", "value");
        String type = SharedPrintDocument.text(credential, "type", 20, true);
        String value = SharedPrintDocument.text(credential, "value", 80, true);
        // The credential must be either QR_SECRET with exactly 43 characters from letters, digits,
        // underscore and hyphen, or MANUAL_CODE with exactly eight digits. MANUAL_CODE with
        // "1234567" fails, and so does QR_SECRET with eight digits.
        if ((!type.equals("QR_SECRET") || !value.matches("[A-Za-z0-9_-]{43}"))
                && (!type.equals("MANUAL_CODE") || !value.matches("[0-9]{8}"))) {
            invalid("Use the QR secret or exact eight-digit manual code.");
        }
        // A QR secret requires an invitation ID in UUID form. A manual code may leave it blank,
        // but if one is given it must also be a UUID.
        if (type.equals("QR_SECRET")) {
            if (invitationId.isBlank()) {
                invalid("The QR invitation ID is required.");
            } else {
                SharedPrintDocument.uuid(invitationId);
            }
        } else if (!invitationId.isBlank()) {
            SharedPrintDocument.uuid(invitationId);
        }
        JsonNode client = data.path("client");
        SharedPrintDocument.only(client, "name", "type", "appVersion", "publicKey");
        SharedPrintDocument.text(client, "name", 60, true);
        SharedPrintDocument.text(client, "appVersion", 40, false);
        String clientType = SharedPrintDocument.text(client, "type", 24, true);
        if (!Set.of("IOS", "ANDROID", "WEB", "DESKTOP_WINDOWS", "DESKTOP_MAC", "DESKTOP_LINUX", "OTHER")
                .contains(clientType)) {
            invalid("Use a supported client type.");
        }
        // An absent publicKey yields Jackson's missing node, which fails the ObjectNode test.
        if (!(client.path("publicKey") instanceof ObjectNode)) {
            invalid("Use a public P-256 client key.");
        }
        ObjectNode key = (ObjectNode) client.path("publicKey");
        SharedPrintDocument.only(key, "kty", "crv", "x", "y", "alg", "use");
        // The key must declare EC on P-256 for ES256 signatures, and it may hold only the six
        // listed members. Parsing it through SharedPrintCrypto.publicKey is the last check.
        if (!"EC".equals(key.path("kty").asText())
                || !"P-256".equals(key.path("crv").asText())
                || !"ES256".equals(key.path("alg").asText())
                || !"sig".equals(key.path("use").asText())) {
            invalid("Use an ES256 public client key.");
        }
        try {
            SharedPrintCrypto.publicKey(key);
        } catch (Exception ex) {
            invalid("Use a valid P-256 public client key.");
        }
        JsonNode purposes = data.path("requestedPurposes");
        // One or two purposes are allowed, each RECEIPT or BARCODE at most once.
        // ["RECEIPT","BARCODE"] passes; ["RECEIPT","RECEIPT"] fails when the second add to the set
        // returns false; an empty array or three entries fail the size check.
        if (!purposes.isArray() || purposes.isEmpty() || purposes.size() > 2) {
            invalid("Choose receipt and/or barcode printing.");
        }
        Set<String> unique = new HashSet<>();
        for (JsonNode purpose : purposes) {
            if (!purpose.isTextual()
                    || !Set.of("RECEIPT", "BARCODE").contains(purpose.asText())
                    || !unique.add(purpose.asText())) {
                invalid("Choose each supported print purpose once.");
            }
        }
        return key;
    }

    /**
     * pair.status data holds only a pairing ID in UUID form and a poll token of exactly 32
     * letters, digits, underscores or hyphens.
     */
    private static void pairStatus(JsonNode data) throws IOException {
        SharedPrintDocument.only(data, "pairingId", "pollToken");
        SharedPrintDocument.uuid(SharedPrintDocument.text(data, "pairingId", 36, true));
        String token = SharedPrintDocument.text(data, "pollToken", 80, true);
        if (!token.matches("[A-Za-z0-9_-]{32}")) {
            invalid("Use the pending pairing token.");
        }
    }

    /**
     * Passes no allowed names to SharedPrintDocument.only; capabilities.get uses it for data that
     * carries nothing.
     */
    private static void empty(JsonNode data) throws IOException {
        SharedPrintDocument.only(data);
    }

    /**
     * Any failure building the client key is reported as 403 CLIENT_DENIED rather than as a parse
     * error.
     */
    private static PublicKey clientKey(JsonNode key) throws SharedPrintAgent.Problem {
        try {
            return SharedPrintCrypto.publicKey(key);
        } catch (Exception ex) {
            throw denied();
        }
    }

    private static String clientThumbprint(JsonNode key) throws SharedPrintAgent.Problem {
        try {
            return SharedPrintCrypto.thumbprint(key);
        } catch (Exception ex) {
            throw denied();
        }
    }

    /**
     * Recurses through array elements and object values. Character.isISOControl covers
     * U+0000–U+001F and U+007F–U+009F, so tab and newline are rejected as well.
     */
    private static void rejectControls(JsonNode node) throws IOException {
        if (node.isTextual() && node.asText().chars().anyMatch(Character::isISOControl)) {
            invalid("Text contains unsupported control characters.");
        }
        if (node.isContainerNode()) {
            for (JsonNode child : node) {
                rejectControls(child);
            }
        }
    }

    /**
     * Always throws a 400 INVALID_ENVELOPE, so code after a failed check never runs.
     */
    private static void invalid(String message) throws SharedPrintAgent.Problem {
        throw new SharedPrintAgent.Problem(400, "INVALID_ENVELOPE", message);
    }

    /**
     * Returns the problem instead of throwing it, so callers write throw denied() and the compiler
     * sees that branch end; pairingMissing works the same way.
     */
    private static SharedPrintAgent.Problem denied() {
        return new SharedPrintAgent.Problem(
                403, "CLIENT_DENIED", "This device is not approved for this Print Station.");
    }

    private static SharedPrintAgent.Problem pairingMissing() {
        return new SharedPrintAgent.Problem(
                404, "PAIRING_MISSING", "This pairing expired. Create a new invitation.");
    }

    private static ObjectNode response(String requestId, int status, String code, String message) {
        return (ObjectNode) Json.MAPPER
                .createObjectNode()
                .put("requestId", requestId)
                .put("status", status)
                .put("code", code)
                .put("message", message)
                .set("data", Json.MAPPER.createObjectNode());
    }

    /**
     * The reply uses direct encryption: the client's reply key is itself the A256GCM content key,
     * which is why handle insists on exactly 32 bytes. The key ID header carries the request ID,
     * so the reply names the request it answers.
     */
    private static ObjectNode encrypt(ObjectNode response, String requestId, byte[] replyKey)
            throws IOException {
        try {
            JWEHeader header =
                    new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A256GCM)
                            .keyID(requestId)
                            .type(new JOSEObjectType(RESPONSE_TYPE))
                            .build();
            JWEObject encrypted =
                    new JWEObject(header, new Payload(Json.MAPPER.writeValueAsBytes(response)));
            encrypted.encrypt(new DirectEncrypter(replyKey));
            return Json.MAPPER.createObjectNode().put("jwe", encrypted.serialize());
        } catch (JOSEException ex) {
            // JOSE failures surface as IOException. handle does not catch errors around encrypt,
            // so these reach its caller.
            throw new IOException("Unable to protect the local printer reply.", ex);
        }
    }

    /**
     * Status, code, message and data chosen by dispatch and copied into the reply.
     */
    private record Dispatch(int status, String code, String message, JsonNode data) {}
}
