/*
 * A station publishes its label printer into an in-memory printer directory, and the test then
 * acts as a store device that read that directory. The device builds the station's RSA public key
 * from the listing and sends JWE-encrypted capabilities, submit and status requests through
 * RegistryPrintProtocol.handle. It decrypts each answer with a reply key it chose for that
 * request. The test checks the listing fields, that the key is sent only on the first publish, and
 * that a job of quantity two prints two pages.
 */
package com.alnomex.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.identity.AccessSnapshot;
import com.alnomex.desktop.shared.json.Json;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.jwk.RSAKey;

import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.StreamPrintServiceFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The station lists its shared label printer in the store's printer directory with its own key,
 * and a store device that read the directory prints through an encrypted request.
 */
class PrinterRegistryTest {
    @TempDir Path folder;

    /** The store's printer directory, kept in memory as the cloud would keep it. */
    static final class Directory implements PrinterRegistryPublisher.Api {
        final ArrayNode printers = Json.MAPPER.createArrayNode();
        final List<ObjectNode> sent = new java.util.ArrayList<>();

        @Override public synchronized JsonNode list(CloudStore store) { return printers.deepCopy(); }

        @Override public synchronized JsonNode post(CloudStore store, ObjectNode value) {
            sent.add(value);
            // New ids are the list size plus 7, so the first entry gets "7" and ids never line up
            // with list positions.
            ObjectNode saved = value.deepCopy().put("id", String.valueOf(printers.size() + 7));
            printers.add(saved);
            return saved;
        }

        @Override public synchronized JsonNode put(CloudStore store, String id, ObjectNode value) {
            sent.add(value);
            // setAll overwrites only the fields present in the new body. A later put without
            // public_key therefore keeps the stored key, which the test reads back below.
            for (JsonNode printer : printers) if (printer.path("id").asText().equals(id)) {
                ((ObjectNode) printer).setAll(value.deepCopy());
                return printer;
            }
            throw new IllegalStateException("Unknown printer " + id);
        }
    }

    /**
     * Seals a request under the station's public key with RSA-OAEP-256 and A256GCM, stamped with
     * the listing's key id and type SB-PRINT-2, and valid for 60 seconds. A random reply key
     * travels inside the request, and the answer is decrypted directly with it. Any status other
     * than 200 fails the test with the whole response as the message; otherwise the data field is
     * returned.
     */
    private static JsonNode send(SharedPrintAgent agent, RSAKey key, String printerId, String profile,
                                 String operation, ObjectNode extra) throws Exception {
        // 32 random bytes are 256 bits, the key size that direct A256GCM decryption needs.
        byte[] reply = new byte[32];
        new SecureRandom().nextBytes(reply);
        long now = System.currentTimeMillis();
        ObjectNode request = Json.MAPPER.createObjectNode().put("version", 2)
                .put("requestId", UUID.randomUUID().toString()).put("replyKey", SharedPrintCrypto.encode(reply))
                .put("storeId", "42").put("hostId", agent.stationId()).put("printerId", printerId)
                .put("profileId", profile).put("issuedAt", now).put("expiresAt", now + 60_000)
                .put("operation", operation);
        // extra adds the fields each operation needs, such as document or jobId; a field with the
        // same name as a base field replaces it.
        request.setAll(extra);
        JWEObject jwe = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM)
                .keyID(key.getKeyID()).type(new JOSEObjectType("SB-PRINT-2")).build(), new Payload(request.toString()));
        jwe.encrypt(new RSAEncrypter(key));
        ObjectNode answer = RegistryPrintProtocol.handle(agent,
                Json.MAPPER.createObjectNode().put("jwe", jwe.serialize()));
        JWEObject sealed = JWEObject.parse(answer.path("jwe").asText());
        sealed.decrypt(new DirectDecrypter(reply));
        JsonNode response = Json.MAPPER.readTree(sealed.getPayload().toString());
        assertEquals(200, response.path("status").asInt(), response.toString());
        return response.path("data");
    }

    @Test
    void publishedPrinterTakesAnEncryptedLabelJobFromTheStoreDirectory() throws Exception {
        ByteArrayOutputStream spool = new ByteArrayOutputStream();
        PrintService printer = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(spool);
        LocalStore local = new LocalStore(folder);
        local.savePrinter(PrinterPurpose.LABELS, printer.getName(), new PrinterSettings(50, 30, 203, false, 0, 0));
        String output = local.printerOutputs().get(0).id();
        CloudStore store = new CloudStore("42", "Corner Shop", "NGN", "corner", "retail", "", "token");
        Directory directory = new Directory();
        try (SharedPrintAgent agent = new SharedPrintAgent(local,
                new LabelPrinting(() -> new PrintService[]{printer}, PrinterJob::getPrinterJob),
                ignored -> { throw new java.io.IOException("No private network here."); })) {
            agent.configure(store, new AccessPolicy(new AccessSnapshot("actor-1", "42", List.of("manager"),
                    Set.of(), Set.of(), true)), "actor-1", "Ada", "Front counter", Json.MAPPER.createObjectNode());
            agent.registry(directory);
            agent.publish(store);
            // publish finishes in the background. Up to 100 checks at 100 ms allow about ten
            // seconds, and a timeout reports registryStatus.
            for (int i = 0; i < 100 && !agent.published(output); i++) Thread.sleep(100);
            assertTrue(agent.published(output), agent.registryStatus());
            ObjectNode listed = directory.sent.get(0);
            assertEquals(agent.stationId(), listed.path("host_id").asText());
            // A label printer is listed with the purpose BARCODE.
            assertEquals("BARCODE", listed.path("purpose").asText());
            assertEquals(agent.address(), listed.path("local_url").asText());
            // The listed key has only kty, n and e, the public RSA fields.
            assertEquals(Set.of("kty", "n", "e"), Set.copyOf(Json.MAPPER.convertValue(
                    listed.path("public_key").fieldNames(), List.class)));

            // A second round keeps the listing and its key.
            agent.reconnect();
            for (int i = 0; i < 100 && directory.sent.size() < 2; i++) Thread.sleep(100);
            assertFalse(directory.sent.get(1).has("public_key"));

            JsonNode entry = directory.printers.get(0);
            // The stored key is parsed into an RSAKey and rebuilt with the entry's key_id, so the
            // header's key id matches the listing.
            RSAKey key = new RSAKey.Builder(RSAKey.parse(Json.MAPPER.createObjectNode()
                    .setAll((ObjectNode) entry.path("public_key")).toString()).toRSAPublicKey())
                    .keyID(entry.path("key_id").asText()).build();
            // The BARCODE profile version from capabilities is copied into the document so that
            // the submitted job names the version the station reports.
            JsonNode capabilities = send(agent, key, entry.path("id").asText(), output, "capabilities",
                    Json.MAPPER.createObjectNode());
            String job = UUID.randomUUID().toString();
            ObjectNode document = Json.MAPPER.createObjectNode().put("version", 1).put("jobId", job)
                    .put("storeId", "42").put("actorId", "registry").put("purpose", "BARCODE")
                    .put("profileVersion", capabilities.path("BARCODE").path("version").asText())
                    .put("deadline", System.currentTimeMillis() + 60_000).put("quantity", 2);
            document.putObject("label").put("title", "Green tea").put("barcode", "5012345678900")
                    .putObject("options").put("price", false);
            ObjectNode submit = Json.MAPPER.createObjectNode();
            submit.set("document", document);
            // submit answers QUEUED, and printing happens afterwards, so the job's status is
            // polled.
            assertEquals("QUEUED", send(agent, key, entry.path("id").asText(), output, "submit", submit)
                    .path("state").asText());
            String state = "";
            // The sleep sits in the update part, so it runs after each status query, for up to 100
            // rounds.
            for (int i = 0; i < 100 && !state.equals("SENT_TO_PRINTER"); i++, Thread.sleep(100))
                state = send(agent, key, entry.path("id").asText(), output, "status",
                        Json.MAPPER.createObjectNode().put("jobId", job)).path("state").asText();
            assertEquals("SENT_TO_PRINTER", state);
            // split with limit -1 keeps trailing empty parts, so the part count minus one equals
            // the number of page markers: two for a quantity of 2.
            assertEquals(2, spool.toString(StandardCharsets.ISO_8859_1).split("%%Page:", -1).length - 1);
        }
    }
}
