/*
 * Handles one encrypted shared-print request. It parses a compact JWE, requires RSA-OAEP-256 with
 * A256GCM, type SB-PRINT-2, a key id and no headers beyond alg, enc, kid and typ, then decrypts
 * with the registry key named by the kid. After checking the request id, a 32-byte reply key, the
 * allowed fields, the time window, and that store, host, printer and profile match both the key
 * and the agent, it dispatches the operation to the agent. Once the reply key is read, every
 * success or error is returned as a direct A256GCM JWE under that key, and the key bytes are then
 * zeroed.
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
        RegistryPrintKeys.Key key; ObjectNode request;
        try {
            // Compact strings over 240,000 characters are rejected before parsing.
            String compact = envelope.path("jwe").asText(); if (compact.length() > 240_000) throw new IllegalArgumentException();
            JWEObject jwe = JWEObject.parse(compact); JWEHeader header = jwe.getHeader();
            if (!JWEAlgorithm.RSA_OAEP_256.equals(header.getAlgorithm()) || !EncryptionMethod.A256GCM.equals(header.getEncryptionMethod()) || !Set.of("alg","enc","kid","typ").containsAll(header.toJSONObject().keySet()) || !"SB-PRINT-2".equals(String.valueOf(header.getType())) || header.getKeyID() == null) throw new IllegalArgumentException();
            // Decrypted payloads over 131,072 bytes are rejected before JSON parsing.
            key = agent.registry().keys.receive(header.getKeyID()); jwe.decrypt(new RSADecrypter(key.rsa().toRSAPrivateKey())); byte[] clear = jwe.getPayload().toBytes(); if (clear.length > 131_072) throw new IllegalArgumentException();
            request = (ObjectNode) SharedPrintServer.documentJson().readTree(clear);
        } catch (SharedPrintAgent.Problem ex) { throw ex; } catch (Exception ex) { throw new SharedPrintAgent.Problem(400,"INVALID_ENVELOPE","The encrypted print request could not be verified."); }
        // requestId is required, at most 36 characters, and must be a UUID; it later becomes the
        // reply's key id.
        String requestId = SharedPrintDocument.text(request,"requestId",36,true); SharedPrintDocument.uuid(requestId);
        // The reply key must decode to exactly 32 bytes, the key size that direct A256GCM
        // encryption needs. Up to this point errors are thrown rather than encrypted.
        byte[] reply; try { reply = SharedPrintCrypto.decode(request.path("replyKey").asText()); if (reply.length != 32) throw new IllegalArgumentException(); }
        catch (IllegalArgumentException ex) { throw new SharedPrintAgent.Problem(400,"INVALID_ENVELOPE","A valid encrypted reply key is required."); }
        // The response starts as status 200; the catch blocks below overwrite the status and add a
        // code and message.
        ObjectNode response = Json.MAPPER.createObjectNode().put("requestId", requestId).put("status", 200);
        try {
            // context is dropped before the field allow-list, so a request carrying it is still
            // accepted.
            request.remove("context");
            SharedPrintDocument.only(request,"version","requestId","replyKey","storeId","hostId","printerId","profileId","issuedAt","expiresAt","operation","jobId","document");
            long now = System.currentTimeMillis();
            // issuedAt must lie within 120 s of now either way, and expiresAt must be in the
            // future but no more than 120 s ahead. With now = 1,000,000 ms, expiresAt 1,100,000
            // passes and 1,130,000 fails.
            if (request.path("version").asInt() != 2 || !request.path("issuedAt").isIntegralNumber() || !request.path("expiresAt").isIntegralNumber() || request.path("issuedAt").asLong() > now + 120_000 || request.path("issuedAt").asLong() < now - 120_000 || request.path("expiresAt").asLong() <= now || request.path("expiresAt").asLong() > now + 120_000) throw new SharedPrintAgent.Problem(422,"REQUEST_EXPIRED","Reconnect and send a fresh encrypted request.");
            // The key's store must equal both the agent's store and the request's storeId. The
            // printer and profile must match the key, and the printer id must be non-blank.
            if (!key.store().equals(agent.storeId()) || !key.store().equals(request.path("storeId").asText()) || !agent.stationId().equals(request.path("hostId").asText()) || key.printerId().isBlank() || !key.printerId().equals(request.path("printerId").asText()) || !key.profileId().equals(request.path("profileId").asText())) throw new SharedPrintAgent.Problem(403,"WRONG_PRINTER","This request belongs to a different printer or store.");
            // The paused check runs only after the request is bound to this printer, so a
            // mismatched request gets 403 rather than 503.
            if (!agent.enabled()) throw new SharedPrintAgent.Problem(503,"STATION_PAUSED","Shared printing is paused in Workstation.");
            // status and cancel both call registryStatus; only cancel passes true.
            JsonNode result = switch (request.path("operation").asText()) {
                case "capabilities" -> agent.registryCapabilities(key.purpose(), key.profileId());
                case "submit" -> agent.registrySubmit(key.purpose(), key.profileId(), request.path("document"));
                case "status" -> agent.registryStatus(key.purpose(), key.profileId(), request.path("jobId").asText(), false);
                case "cancel" -> agent.registryStatus(key.purpose(), key.profileId(), request.path("jobId").asText(), true);
                default -> throw new SharedPrintAgent.Problem(404,"ROUTE_MISSING","Unsupported print operation.");
            };
            response.set("data", result);
        } catch (SharedPrintAgent.Problem ex) { response.put("status", ex.status).put("code", ex.code).put("message", ex.getMessage()); }
        catch (IOException | RuntimeException ex) { response.put("status", 503).put("code", "LOCAL_ERROR").put("message", "Workstation could not complete this request. Check its print activity."); }
        try {
            // The reply is encrypted directly with the client's key and uses requestId as its kid.
            JWEObject encrypted = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A256GCM).keyID(requestId).type(new JOSEObjectType("SB-PRINT-2")).build(), new Payload(response.toString()));
            encrypted.encrypt(new DirectEncrypter(reply)); return Json.MAPPER.createObjectNode().put("jwe", encrypted.serialize());
        } catch (JOSEException ex) { throw new IOException("Unable to protect the printer reply.", ex); }
        finally { Arrays.fill(reply, (byte) 0); }
    }
}
