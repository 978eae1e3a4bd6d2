/*
 * Handles one encrypted registry print request. It checks the JWE header, decrypts with the
 * private key named by kid, checks freshness and the store, station, printer and profile binding,
 * then dispatches the operation to the agent. Every outcome, in-band errors included, goes back in
 * a reply encrypted with the 32-byte key the request carried, and that key is zeroed afterwards.
 * Failures before the reply key is known are thrown instead, since there is no key yet to encrypt
 * a reply.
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
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

final class RegistryPrintProtocol {
    private RegistryPrintProtocol() {}

    static ObjectNode handle(SharedPrintAgent agent, JsonNode envelope) throws IOException {
        SharedPrintDocument.only(envelope, "jwe");
        RegistryPrintKeys.Key key;
        ObjectNode request;
        try {
            String token = envelope.path("jwe").asText();
            // Caps the compact token at 240,000 characters before any parsing.
            if (token.length() > 240_000) throw new IllegalArgumentException();
            var encrypted = JWEObject.parse(token);
            var header = encrypted.getHeader();
            // Accepts only RSA-OAEP-256 with A256GCM, a typ of SB-PRINT-2 and a kid, and rejects
            // any header field other than alg, enc, kid and typ.
            if (!JWEAlgorithm.RSA_OAEP_256.equals(header.getAlgorithm())
                || !EncryptionMethod.A256GCM.equals(header.getEncryptionMethod())
                || !Set.of("alg", "enc", "kid", "typ").containsAll(header.toJSONObject().keySet())
                || !"SB-PRINT-2".equals(String.valueOf(header.getType()))
                || header.getKeyID() == null) throw new IllegalArgumentException();
            // Unknown or retired key ids raise a 409 Problem that passes through unchanged; every
            // other failure in this block, parse and decryption errors included, becomes a generic
            // 400.
            key = agent.registry().keys.receive(header.getKeyID());
            encrypted.decrypt(new RSADecrypter(key.rsa().toRSAPrivateKey()));
            var bytes = encrypted.getPayload().toBytes();
            // The decrypted payload is capped at 131,072 bytes; a payload that is not a JSON
            // object fails the cast and is reported as 400.
            if (bytes.length > 131_072) throw new IllegalArgumentException();
            request = (ObjectNode) SharedPrintServer.documentJson().readTree(bytes);
        } catch (SharedPrintAgent.Problem problem) {
            throw problem;
        } catch (Exception error) {
            throw new SharedPrintAgent.Problem(400, "INVALID_ENVELOPE", "The encrypted print request could not be verified.");
        }
        // requestId is required, at most 36 characters and a UUID; it is also echoed as the
        // reply's kid.
        String requestId = SharedPrintDocument.text(request, "requestId", 36, true);
        SharedPrintDocument.uuid(requestId);
        byte[] replyKey;
        try {
            replyKey = SharedPrintCrypto.decode(request.path("replyKey").asText());
            // Direct A256GCM needs exactly a 256-bit key, so any other decoded length is refused.
            if (replyKey.length != 32) throw new IllegalArgumentException();
        } catch (IllegalArgumentException invalid) {
            throw new SharedPrintAgent.Problem(400, "INVALID_ENVELOPE", "A valid encrypted reply key is required.");
        }
        // Status starts at 200 and is overwritten by any error below; data is set only on success.
        ObjectNode response = Json.MAPPER.createObjectNode().put("requestId", requestId).put("status", 200);
        try {
            // context is removed before the field allow-list check, so a request may carry it but
            // it is ignored.
            request.remove("context");
            SharedPrintDocument.only(request, "version", "requestId", "replyKey", "storeId", "hostId", "printerId",
                "profileId", "issuedAt", "expiresAt", "operation", "jobId", "document");
            long now = System.currentTimeMillis();
            // Requires version 2 and integral times, issuedAt within two minutes either side of
            // now, and expiresAt after now but at most two minutes ahead. With now = 1,000,000,
            // issuedAt 880,000 to 1,120,000 and expiresAt 1,000,001 to 1,120,000 pass.
            if (request.path("version").asInt() != 2 || !request.path("issuedAt").isIntegralNumber()
                || !request.path("expiresAt").isIntegralNumber() || request.path("issuedAt").asLong() > now + 120_000
                || request.path("issuedAt").asLong() < now - 120_000 || request.path("expiresAt").asLong() <= now
                || request.path("expiresAt").asLong() > now + 120_000) {
                throw new SharedPrintAgent.Problem(422, "REQUEST_EXPIRED", "Reconnect and send a fresh encrypted request.");
            }
            // The key's store must match this agent and the request, hostId must name this
            // station, and printer and profile must match the key; a key never confirmed has a
            // blank printerId and is refused.
            if (!key.store().equals(agent.storeId()) || !key.store().equals(request.path("storeId").asText())
                || !agent.stationId().equals(request.path("hostId").asText())
                || key.printerId().isBlank() || !key.printerId().equals(request.path("printerId").asText())
                || !key.profileId().equals(request.path("profileId").asText())) {
                throw new SharedPrintAgent.Problem(403, "WRONG_PRINTER", "This request belongs to a different printer or store.");
            }
            // Pause is checked only after the request is authenticated and bound.
            if (!agent.enabled()) throw new SharedPrintAgent.Problem(503, "STATION_PAUSED", "Shared printing is paused in Desktop.");
            var result = switch (request.path("operation").asText()) {
                case "capabilities" -> agent.registryCapabilities(key.purpose(), key.profileId());
                case "submit" -> agent.registrySubmit(key.purpose(), key.profileId(), request.path("document"));
                case "status" -> agent.registryStatus(key.purpose(), key.profileId(), request.path("jobId").asText(), false);
                // status and cancel share one agent call that differs only in the cancel flag.
                case "cancel" -> agent.registryStatus(key.purpose(), key.profileId(), request.path("jobId").asText(), true);
                default -> throw new SharedPrintAgent.Problem(404, "ROUTE_MISSING", "Unsupported print operation.");
            };
            response.set("data", result);
        } catch (SharedPrintAgent.Problem problem) {
            // Problems go back inside the encrypted reply with their own status, code and message;
            // other local failures get a generic 503 with no details.
            response.put("status", problem.status).put("code", problem.code).put("message", problem.getMessage());
        } catch (IOException | RuntimeException error) {
            response.put("status", 503).put("code", "LOCAL_ERROR")
                .put("message", "Desktop could not complete this request. Check its print activity.");
        }
        try {
            var encrypted = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A256GCM)
                .keyID(requestId).type(new JOSEObjectType("SB-PRINT-2")).build(), new Payload(response.toString()));
            encrypted.encrypt(new DirectEncrypter(replyKey));
            return Json.MAPPER.createObjectNode().put("jwe", encrypted.serialize());
        } catch (JOSEException error) {
            throw new IOException("Unable to protect the printer reply.", error);
        } finally {
            // The reply key is wiped whether encryption succeeded or failed.
            Arrays.fill(replyKey, (byte) 0);
        }
    }
}
