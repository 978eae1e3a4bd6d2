/*
 * Keeps a per-store list of paired remote Print Stations and talks to each one over plain HTTP on
 * a private or loopback IPv4 address, with every request signed and encrypted end to end. Pairing
 * reads the station's identity from /v1/info, makes a fresh local key pair, shows a short code
 * derived from both sides' keys, and polls until the station approves. The saved row then pins the
 * station's signing and encryption key thumbprints, and later sessions refuse a station whose keys
 * differ. A connection test records its print document on disk before sending it, so an
 * interrupted test can be resumed with the same job id. All saved state lives in one in-memory
 * tree that is rewritten as a whole through ProtectedFiles. Every method that reads or changes
 * that tree is synchronized, while pair and test do their network work without holding the lock.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.alnomex.desktop.branding.Branding;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/** Desktop's protected, origin-bound and key-pinned remote Print Station destinations. */
final class RemotePrintStations {
    /**
     * Reads and writes the saved tree; every change to the tree goes through its write call on the
     * same file.
     */
    private final ProtectedFiles protection;
    private final Path file;
    private final HttpClient http;
    /**
     * In-memory copy of destinations.json, holding "version", "destinations" and, once a test has
     * been started, "pendingTests"; shared by all synchronized methods and replaced field by field
     * before each write.
     */
    private ObjectNode saved;

    /**
     * One printer output of a station; "available" defaults to true when a station or saved row
     * leaves it out.
     */
    record Output(String id, String purpose, String name, String profileVersion, boolean available) {}
    /**
     * A paired station as stored for one store, including this Desktop's own encoded private key
     * and public JWK and the pinned station key thumbprints; lastReachedAt is 0 until a test
     * reaches the station.
     */
    record Destination(String stationId, String stationName, String storeId, String endpoint,
                       String clientId, String privateKey, String publicKey, String signingThumbprint,
                       String encryptionThumbprint, List<Output> outputs, long approvedAt,
                       long lastReachedAt) {
        /**
         * Takes an unmodifiable copy so later changes to the caller's list cannot alter a saved
         * destination.
         */
        Destination { outputs = List.copyOf(outputs); }
    }
    record TestResult(String jobId, String state, String message) {}
    /**
     * A connection test whose document was saved before sending; at most one exists per store and
     * station.
     */
    private record PendingTest(String storeId, String stationId, String outputId, ObjectNode document) {}

    /**
     * Loads or creates the saved tree under parent/remote-stations and builds the HTTP client used
     * for every request.
     */
    RemotePrintStations(Path parent) throws IOException {
        Path directory = parent.resolve("remote-stations");
        protection = new ProtectedFiles(directory);
        file = directory.resolve("destinations.json");
        // With no file yet, the tree starts as version 1 with an empty destinations array, so a
        // first run never fails here.
        if (Files.exists(file)) saved = (ObjectNode) protection.read(file);
        else { saved = Json.MAPPER.createObjectNode().put("version", 1); saved.putArray("destinations"); }
        // A read file with another version or without a destinations array is refused instead of
        // being overwritten by a later save.
        if (saved.path("version").asInt() != 1 || !saved.path("destinations").isArray()) {
            throw new IOException("Saved remote Print Stations are unreadable. Keep the original file.");
        }
        // Redirects are never followed, so a reply from another address can never stand in for the
        // pinned station.
        http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    /**
     * Returns the destinations saved for one store as an unmodifiable list, in saved order.
     */
    synchronized List<Destination> list(String storeId) {
        List<Destination> values = new ArrayList<>();
        for (JsonNode value : saved.path("destinations")) {
            try {
                // destination() reads missing fields as empty text or zero, so a row is skipped
                // only when building it throws.
                Destination destination = destination(value);
                if (destination.storeId().equals(storeId)) values.add(destination);
            } catch (RuntimeException ignored) {
                // Malformed saved rows are skipped.
            }
        }
        return List.copyOf(values);
    }

    /**
     * Pairs with a station and saves it; verificationCode receives the matching code (for example
     * "1A2B 3C4D") once it has been checked, so the user can compare it with the station's screen
     * while approval is pending.
     */
    Destination pair(String endpoint, String storeId, String deviceName, String manualCode,
                     Consumer<String> verificationCode) throws IOException {
        // Address and input checks come before any network call, so bad input never reaches a
        // station.
        URI address = endpoint(endpoint);
        // Spaces are dropped first, so "1234 5678" passes as "12345678" while "1234-5678" or seven
        // digits fail.
        String code = manualCode.replace(" ", "");
        if (!code.matches("[0-9]{8}"))
            throw new IOException("Enter the exact eight-digit code shown by the Print Station.");
        // The name is stripped before the 1–60 length check and may hold no control characters
        // such as tabs or newlines.
        String name = deviceName.strip();
        if (name.isEmpty() || name.length() > 60
                || name.chars().anyMatch(Character::isISOControl))
            throw new IOException("Enter a device name of 1–60 characters.");
        ObjectNode info = info(address);
        KeyPair keys;
        try { keys = SharedPrintCrypto.keys(); }
        catch (Exception ex) { throw new IOException("This Desktop could not create its local pairing key.", ex); }
        // The public half is sent as a JWK; its thumbprint serves as the key id of the signed
        // pairing requests, since no client id exists yet.
        ObjectNode publicJwk = clientJwk(keys);
        String thumbprint;
        try { thumbprint = SharedPrintCrypto.thumbprint(publicJwk); }
        catch (Exception ex) { throw new IOException("This Desktop could not identify its local pairing key.", ex); }
        // The request carries the store, the typed code, this device and its public key, and asks
        // for both RECEIPT and BARCODE outputs.
        ObjectNode data = Json.MAPPER.createObjectNode().put("invitationId", "").put("storeId", storeId);
        data.putObject("credential").put("type", "MANUAL_CODE").put("value", code);
        data.putObject("client").put("name", name).put("type", desktopType())
                .put("appVersion", "desktop-" + Branding.VERSION).set("publicKey", publicJwk);
        data.putArray("requestedPurposes").add("RECEIPT").add("BARCODE");

        ObjectNode started = exchange(address, info, keys, thumbprint, "pair.start", data);
        // Pairing start must answer 202 (pending); any other status is turned into an IOException
        // with the station's message.
        if (started.path("status").asInt() != 202) throw problem(started);
        // The code is derived locally and must equal the one the station sent before it is shown;
        // a mismatch stops pairing here.
        verificationCode.accept(verifiedPairingCode(info, started.path("data"), thumbprint));
        // Polling stops at the station-given expiresAt in epoch milliseconds; a missing value
        // reads as 0, so no poll happens at all.
        long until = started.path("data").path("expiresAt").asLong();
        ObjectNode latest = started;
        while (latest.path("status").asInt() == 202 && System.currentTimeMillis() < until) {
            // The wait is pollAfterMs clamped to 750–3000 ms, defaulting to 1000: 200 gives 750,
            // 5000 gives 3000. It is read from the first reply, not the latest.
            try { Thread.sleep(Math.max(750L, Math.min(3000L,
                    started.path("data").path("pollAfterMs").asLong(1000L)))); }
            catch (InterruptedException ex) {
                // The interrupt flag is restored before giving up so callers up the stack still
                // see the interruption.
                Thread.currentThread().interrupt();
                throw new IOException("Pairing was interrupted.", ex);
            }
            // Each poll sends back the pairing id and poll token from the start reply, signed with
            // the same new key.
            ObjectNode poll = Json.MAPPER.createObjectNode()
                    .put("pairingId", started.path("data").path("pairingId").asText())
                    .put("pollToken", started.path("data").path("pollToken").asText());
            latest = exchange(address, info, keys, thumbprint, "pair.status", poll);
        }
        // Only a 200 reply with code PAIRING_APPROVED counts; a still-pending 202 after expiry
        // also ends in an IOException.
        if (latest.path("status").asInt() != 200
                || !"PAIRING_APPROVED".equals(latest.path("code").asText())) throw problem(latest);
        // The approved station must belong to the same store the user chose, or nothing is saved.
        JsonNode station = latest.path("data").path("station");
        if (!station.path("storeId").asText().equals(storeId))
            throw new IOException("The approved Print Station belongs to another store.");
        // The station name prefers the approved reply and falls back to the info name; the
        // thumbprints of the info keys are pinned here and lastReachedAt starts at 0.
        Destination destination = new Destination(
                info.path("stationId").asText(), station.path("name").asText(info.path("stationName").asText()),
                storeId, address.toString(), latest.path("data").path("clientId").asText(),
                SharedPrintCrypto.encode(keys.getPrivate().getEncoded()), publicJwk.toString(),
                thumbprint(info.path("signingKey")), thumbprint(info.path("encryptionKey")),
                outputs(latest.path("data").path("outputs")), System.currentTimeMillis(), 0L);
        // save() replaces an earlier row for this store and station or appends one, subject to the
        // 20-row limit.
        save(destination);
        return destination;
    }

    /**
     * Runs or resumes a connection test print and waits up to about 30 seconds for a result; the
     * returned state may still be QUEUED or SUBMITTING.
     */
    TestResult test(String storeId, String stationId, String outputId) throws IOException {
        Destination destination = find(storeId, stationId);
        // session() re-checks the station identity against the pins before any request is sent.
        Session session = session(destination);
        PendingTest unresolved = pendingTest(storeId, stationId);
        List<Output> outputs = destination.outputs();
        String jobId;
        ObjectNode last;
        // A saved unresolved test is finished before a new one may start, and only for its
        // original output.
        if (unresolved != null) {
            if (!unresolved.outputId().equals(outputId))
                throw new IOException("A previous connection test is unresolved. Choose its original output and use Test again to check it.");
            jobId = unresolved.document().path("jobId").asText();
            // Asks the station about the saved job id first, so a job that did arrive is not
            // printed twice.
            ObjectNode status = exchange(session, "job.status",
                    Json.MAPPER.createObjectNode().put("jobId", jobId));
            // Only a 404 with JOB_MISSING means the earlier send never arrived; then the saved
            // document is sent again unchanged.
            if (status.path("status").asInt() == 404
                    && "JOB_MISSING".equals(status.path("code").asText())) {
                ObjectNode body = Json.MAPPER.createObjectNode().put("outputId", outputId);
                body.set("document", unresolved.document().deepCopy());
                status = exchange(session, "job.submit", body); // resubmits the same job id
            }
            // Both 200 and 202 are accepted here because the reply may come from job.status or
            // from job.submit.
            if (!Set.of(200, 202).contains(status.path("status").asInt())) {
                // A definitive rejection code drops the saved test before the error is raised;
                // other failures keep it for another try.
                clearIfRejected(storeId, stationId, status);
                throw problem(status);
            }
            last = (ObjectNode) status.path("data");
        } else {
            // A new test first fetches current capabilities, and those outputs replace the saved
            // ones when the destination is updated below.
            ObjectNode capabilities = exchange(session, "capabilities.get",
                    Json.MAPPER.createObjectNode());
            if (capabilities.path("status").asInt() != 200) throw problem(capabilities);
            outputs = outputs(capabilities.path("data").path("outputs"));
            // The chosen output must exist in the fresh list and be available; a saved but
            // now-missing output is refused.
            Output output = outputs.stream().filter(value -> value.id().equals(outputId)
                    && value.available()).findFirst().orElseThrow(() -> new IOException(
                            "That remote printer output is not currently available."));
            jobId = UUID.randomUUID().toString();
            ObjectNode document = connectionTestDocument(storeId, output,
                    capabilities.path("data").path("store"), jobId);
            // Written to disk before the request goes out, so a crash or timeout after sending
            // leaves the job id on record for the resume path above.
            persistPendingTest(destination, output.id(), document); // saved before transmission
            ObjectNode body = Json.MAPPER.createObjectNode().put("outputId", output.id());
            body.set("document", document.deepCopy());
            ObjectNode submitted = exchange(session, "job.submit", body);
            // A new submission must answer 202 (accepted); anything else is reported after
            // clearing the saved test if it was rejected outright.
            if (submitted.path("status").asInt() != 202) {
                clearIfRejected(storeId, stationId, submitted);
                throw problem(submitted);
            }
            last = (ObjectNode) submitted.path("data");
        }
        // Polls once a second while the job is QUEUED or SUBMITTING, at most 30 times; every poll
        // must answer 200.
        for (int attempt = 0; attempt < 30 && Set.of("QUEUED", "SUBMITTING")
                .contains(last.path("state").asText()); attempt++) {
            try { Thread.sleep(1000); }
            catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new IOException("The remote print status check was interrupted.", ex);
            }
            ObjectNode status = exchange(session, "job.status",
                    Json.MAPPER.createObjectNode().put("jobId", jobId));
            if (status.path("status").asInt() != 200) throw problem(status);
            last = (ObjectNode) status.path("data");
        }
        // Remember the current outputs and when the station was last reached.
        Destination updated = new Destination(destination.stationId(), destination.stationName(),
                destination.storeId(), destination.endpoint(), destination.clientId(),
                destination.privateKey(), destination.publicKey(), destination.signingThumbprint(),
                destination.encryptionThumbprint(), outputs, destination.approvedAt(),
                System.currentTimeMillis());
        // This is saved even while the job is still in progress, since the station was reached,
        // but only if the station was not forgotten or paired again meanwhile.
        saveIfCurrent(destination, updated);
        // Only these end states drop the saved test; a job still in progress keeps it, so the next
        // Test checks the same job id.
        if (Set.of("SENT_TO_PRINTER", "NEEDS_REVIEW", "FAILED", "EXPIRED", "CANCELLED")
                .contains(last.path("state").asText())) clearPendingTest(storeId, stationId);
        // The result carries the station's own job id, state and message from the last reply.
        return new TestResult(last.path("jobId").asText(), last.path("state").asText(),
                last.path("message").asText());
    }

    /**
     * Builds the version 1 test document for one output, due within 300000 ms (five minutes) of
     * now, with a quantity of 1.
     */
    static ObjectNode connectionTestDocument(String storeId, Output output, JsonNode store, String jobId) {
        ObjectNode document = Json.MAPPER.createObjectNode().put("version", 1)
                .put("jobId", jobId).put("storeId", storeId).put("purpose", output.purpose())
                .put("profileVersion", output.profileVersion())
                .put("deadline", System.currentTimeMillis() + 300_000L).put("quantity", 1);
        // A RECEIPT output gets an order with all amounts "0"; any other purpose gets a label
        // instead.
        if (output.purpose().equals("RECEIPT")) {
            ObjectNode order = document.putObject("order");
            order.put("reference", "CONNECTION TEST — NO SALE")
                    .put("order_date", Instant.now().toString())
                    .put("currency_code", store.path("currencyCode").asText("NGN"))
                    .put("subtotal", "0").put("total", "0").put("total_paid", "0")
                    .put("balance", "0").put("vat", "0");
            order.putArray("items").addObject().put("product_name", "Printer connection test")
                    .put("qty", "1").put("price", "0");
        } else {
            ObjectNode label = document.putObject("label");
            label.put("title", "Connection test").put("barcode", "00001234");
            label.putObject("options").put("name", true).put("price", false)
                    .put("sku", false).put("numbers", true).put("store", false);
        }
        return document;
    }

    /**
     * Replaces any saved test for this store and station with the new one, keeping the tests of
     * other stations, then writes the whole tree.
     */
    synchronized void persistPendingTest(Destination destination, String outputId, ObjectNode document) throws IOException {
        ArrayNode tests = Json.MAPPER.createArrayNode();
        for (JsonNode value : saved.path("pendingTests"))
            if (!value.path("storeId").asText().equals(destination.storeId())
                    || !value.path("stationId").asText().equals(destination.stationId()))
                tests.add(value.deepCopy());
        tests.addObject().put("storeId", destination.storeId())
                .put("stationId", destination.stationId()).put("outputId", outputId)
                .set("document", document.deepCopy());
        saved.set("pendingTests", tests);
        protection.write(file, saved);
    }

    /**
     * True while an unresolved test is saved for this store and station.
     */
    synchronized boolean hasPendingTest(String storeId, String stationId) {
        return pendingTest(storeId, stationId) != null;
    }
    /**
     * Returns the output of the saved test, or an empty string when there is none.
     */
    synchronized String pendingTestOutput(String storeId, String stationId) {
        PendingTest pending = pendingTest(storeId, stationId);
        return pending == null ? "" : pending.outputId();
    }

    /**
     * Returns a deep copy so callers cannot change the saved tree; rows whose document is not a
     * JSON object are passed over.
     */
    private synchronized PendingTest pendingTest(String storeId, String stationId) {
        for (JsonNode value : saved.path("pendingTests"))
            if (value.path("storeId").asText().equals(storeId)
                    && value.path("stationId").asText().equals(stationId)
                    && value.path("document") instanceof ObjectNode document)
                return new PendingTest(storeId, stationId, value.path("outputId").asText(), document.deepCopy());
        return null;
    }

    /**
     * Rebuilds pendingTests without this store and station's entry and writes the tree even when
     * nothing was removed.
     */
    private synchronized void clearPendingTest(String storeId, String stationId) throws IOException {
        ArrayNode tests = Json.MAPPER.createArrayNode();
        for (JsonNode value : saved.path("pendingTests"))
            if (!value.path("storeId").asText().equals(storeId)
                    || !value.path("stationId").asText().equals(stationId))
                tests.add(value.deepCopy());
        saved.set("pendingTests", tests);
        protection.write(file, saved);
    }

    /**
     * These codes mean the station will never accept the saved document, so keeping it for a
     * resume would be pointless.
     */
    private void clearIfRejected(String storeId, String stationId, JsonNode status) throws IOException {
        if (Set.of("INVALID_DOCUMENT", "OUTPUT_DENIED", "PROFILE_CHANGED", "JOB_EXPIRED")
                .contains(status.path("code").asText())) clearPendingTest(storeId, stationId);
    }

    /**
     * Removes the destination and its saved test together in one write, so no orphaned test
     * remains for a forgotten station.
     */
    synchronized void forget(String storeId, String stationId) throws IOException {
        ArrayNode next = Json.MAPPER.createArrayNode();
        for (JsonNode value : saved.path("destinations"))
            if (!value.path("storeId").asText().equals(storeId)
                    || !value.path("stationId").asText().equals(stationId)) next.add(value.deepCopy());
        saved.set("destinations", next);
        ArrayNode tests = Json.MAPPER.createArrayNode();
        for (JsonNode value : saved.path("pendingTests"))
            if (!value.path("storeId").asText().equals(storeId)
                    || !value.path("stationId").asText().equals(stationId)) tests.add(value.deepCopy());
        saved.set("pendingTests", tests);
        protection.write(file, saved);
    }

    /**
     * Builds the request context for a saved destination after checking the live station against
     * the pinned identity.
     */
    private Session session(Destination destination) throws IOException {
        URI address = endpoint(destination.endpoint());
        ObjectNode info = info(address);
        // Station id and both key thumbprints must equal the values saved at pairing; a new key on
        // the same address is refused.
        if (!destination.stationId().equals(info.path("stationId").asText())
                || !destination.signingThumbprint().equals(thumbprint(info.path("signingKey")))
                || !destination.encryptionThumbprint().equals(thumbprint(info.path("encryptionKey")))) {
            throw new IOException("The remote Print Station identity changed. Forget it and pair again only after checking the station.");
        }
        try {
            // The key pair is rebuilt from the saved public JWK and the encoded private key; any
            // failure is reported as a locked key.
            KeyPair keys = new KeyPair(
                    SharedPrintCrypto.publicKey(Json.MAPPER.readTree(destination.publicKey())),
                    SharedPrintCrypto.privateKey(destination.privateKey()));
            return new Session(address, info, keys, destination.clientId());
        } catch (Exception ex) {
            throw new IOException("This Desktop could not unlock its remote Print Station key.", ex);
        }
    }

    private ObjectNode exchange(Session session, String operation, ObjectNode data) throws IOException {
        return exchange(session.address(), session.info(), session.keys(), session.clientId(),
                operation, data);
    }

    /**
     * Sends one signed-then-encrypted request to /v1/requests and returns the verified reply,
     * which always holds exactly requestId, status, code, message and data.
     */
    private ObjectNode exchange(URI address, ObjectNode info, KeyPair keys, String clientId,
                                String operation, ObjectNode data) throws IOException {
        // A fresh 32-byte reply key per request; the station must encrypt its answer with it, so
        // an answer to another request cannot be decrypted here.
        byte[] replyKey = new byte[32];
        new SecureRandom().nextBytes(replyKey);
        String requestId = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        // Each request is valid for 120000 ms from issue and is tied to the station id and epoch
        // read from /v1/info.
        ObjectNode request = Json.MAPPER.createObjectNode().put("version", 1)
                .put("requestId", requestId).put("operation", operation)
                .put("stationId", info.path("stationId").asText())
                .put("epoch", info.path("epoch").asText())
                .put("issuedAt", now).put("expiresAt", now + 120_000L)
                .put("replyKey", SharedPrintCrypto.encode(replyKey));
        request.set("data", data);
        try {
            // Signed with ES256 under this Desktop's private key, with the client id (or the key
            // thumbprint during pairing) as key id.
            JWSObject signed = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.ES256)
                    .keyID(clientId).type(new JOSEObjectType("SB-LOCAL-REQUEST-1"))
                    .build(), new Payload(Json.MAPPER.writeValueAsBytes(request)));
            signed.sign(new ECDSASigner((ECPrivateKey) keys.getPrivate()));
            RSAKey stationKey = RSAKey.parse(info.path("encryptionKey").toString());
            // The signed request, reply key included, is then encrypted with RSA-OAEP-256 and
            // A256GCM to the station's published encryption key.
            JWEObject encrypted = new JWEObject(new JWEHeader.Builder(
                    JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM)
                    .keyID("station-enc-1").type(new JOSEObjectType("SB-LOCAL-PRINT-1"))
                    .build(), new Payload(signed.serialize()));
            encrypted.encrypt(new RSAEncrypter(stationKey));
            ObjectNode envelope = Json.MAPPER.createObjectNode().put("jwe", encrypted.serialize());
            HttpRequest http = HttpRequest.newBuilder(address.resolve("/v1/requests"))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json").header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(
                            Json.MAPPER.writeValueAsBytes(envelope)))
                    .build();
            HttpResponse<byte[]> response = this.http.send(http, HttpResponse.BodyHandlers.ofByteArray());
            // A non-200 status or a body over 256 KiB (262144 bytes) is refused before any
            // parsing.
            if (response.statusCode() != 200 || response.body().length > 256 * 1024)
                throw new IOException("The remote Print Station did not return a verified response.");
            JsonNode envelopeValue = SharedPrintServer.envelopeJson().readTree(response.body());
            // The outer envelope must be an object with exactly one field, a text "jwe".
            if (!(envelopeValue instanceof ObjectNode responseEnvelope)
                    || !exact(responseEnvelope, Set.of("jwe"))
                    || !responseEnvelope.path("jwe").isTextual())
                throw new IOException("The remote Print Station response could not be verified.");
            JWEObject responseJwe = JWEObject.parse(responseEnvelope.path("jwe").asText());
            // The reply header must use direct encryption with A256GCM, hold exactly four header
            // fields, and name this request's id as its key id.
            if (!JWEAlgorithm.DIR.equals(responseJwe.getHeader().getAlgorithm())
                    || !EncryptionMethod.A256GCM.equals(responseJwe.getHeader().getEncryptionMethod())
                    || !responseJwe.getHeader().toJSONObject().keySet().equals(Set.of("alg", "enc", "kid", "typ"))
                    || !requestId.equals(responseJwe.getHeader().getKeyID())
                    || !"SB-LOCAL-RESPONSE-1".equals(String.valueOf(responseJwe.getHeader().getType())))
                throw new IOException("The remote Print Station response belongs to another request.");
            // Decrypts with the reply key sent in this request; a reply built for any other key
            // fails here.
            responseJwe.decrypt(new DirectDecrypter(replyKey));
            JsonNode result = SharedPrintServer.documentJson().readTree(responseJwe.getPayload().toBytes());
            // The decrypted body must repeat this request id and have exactly five fields of the
            // expected types.
            if (!(result instanceof ObjectNode value)
                    || !exact(value, Set.of("requestId", "status", "code", "message", "data"))
                    || !requestId.equals(value.path("requestId").asText())
                    || !value.path("status").isIntegralNumber() || !value.path("code").isTextual()
                    || !value.path("message").isTextual() || !value.path("data").isObject())
                throw new IOException("The remote Print Station response belongs to another request.");
            return value;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException("The remote Print Station request was interrupted.", ex);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException("The encrypted remote Print Station request could not be completed.", ex);
        } finally {
            // The reply key is zeroed on every path, success or failure, once the reply has been
            // handled.
            Arrays.fill(replyKey, (byte) 0);
        }
    }

    /**
     * Fetches and checks the station's public identity; bodies over 16000 bytes or non-200 answers
     * are refused.
     */
    private ObjectNode info(URI address) throws IOException {
        try {
            HttpRequest request = HttpRequest.newBuilder(address.resolve("/v1/info"))
                    .timeout(Duration.ofSeconds(8)).GET().build();
            HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200 || response.body().length > 16_000)
                throw new IOException("The remote Print Station did not answer.");
            JsonNode value = SharedPrintServer.documentJson().readTree(response.body());
            if (!(value instanceof ObjectNode info))
                throw new IOException("This address is not a ready AlnoMex Print Station.");
            validateInfo(info);
            return info;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException("The remote Print Station request was interrupted.", ex);
        }
    }

    /**
     * Accepts only an info object with exactly these ten fields, protocol alnomex-local-print
     * version 1, ready set to true, and a 32-character epoch of letters, digits, "_" or "-".
     */
    static void validateInfo(ObjectNode info) throws IOException {
        if (!exact(info, Set.of("protocol", "version", "stationId", "stationName", "epoch",
                "serverTime", "ready", "pairingOpen", "signingKey", "encryptionKey"))
                || !"alnomex-local-print".equals(info.path("protocol").asText())
                || !info.path("version").isIntegralNumber()
                || info.path("version").asInt() != 1
                || !info.path("ready").isBoolean() || !info.path("ready").asBoolean()
                || !info.path("pairingOpen").isBoolean()
                || !info.path("stationName").isTextual()
                || !info.path("serverTime").isIntegralNumber()
                || !info.path("serverTime").canConvertToLong()
                || !info.path("epoch").asText().matches("[A-Za-z0-9_-]{32}"))
            throw new IOException("This address is not a ready AlnoMex Print Station.");
        try {
            // The station id must be a canonical UUID.
            if (!UUID.fromString(info.path("stationId").asText()).toString()
                    .equals(info.path("stationId").asText())) throw new IllegalArgumentException();
        } catch (RuntimeException ex) {
            throw new IOException("This address is not a ready AlnoMex Print Station.", ex);
        }
        try {
            // The signing key must be a public P-256 ES256 signature key named station-sign-1 with
            // exactly these seven JWK fields.
            if (!(info.path("signingKey") instanceof ObjectNode signingKey)
                    || !exact(signingKey, Set.of("kty", "crv", "x", "y", "kid", "alg", "use")))
                throw new IllegalArgumentException();
            ECKey signing = ECKey.parse(signingKey.toString());
            if (!Curve.P_256.equals(signing.getCurve()) || signing.isPrivate()
                    || !"station-sign-1".equals(signing.getKeyID())
                    || !JWSAlgorithm.ES256.equals(signing.getAlgorithm())
                    || !KeyUse.SIGNATURE.equals(signing.getKeyUse()))
                throw new IllegalArgumentException();
            // Called only so that a key that cannot be turned into a Java public key throws and
            // lands in the catch below.
            signing.toECPublicKey();
            if (!(info.path("encryptionKey") instanceof ObjectNode encryptionKey)
                    || !exact(encryptionKey, Set.of("kty", "n", "e", "kid", "alg", "use")))
                throw new IllegalArgumentException();
            // The encryption key must be a public RSA-OAEP-256 key named station-enc-1 with at
            // least a 2048-bit modulus and exactly these six fields.
            RSAKey encryption = RSAKey.parse(encryptionKey.toString());
            if (encryption.isPrivate() || !"station-enc-1".equals(encryption.getKeyID())
                    || !JWEAlgorithm.RSA_OAEP_256.equals(encryption.getAlgorithm())
                    || !KeyUse.ENCRYPTION.equals(encryption.getKeyUse())
                    || encryption.toRSAPublicKey().getModulus().bitLength() < 2048)
                throw new IllegalArgumentException();
        } catch (Exception ex) {
            throw new IOException("The Print Station returned invalid identity keys.", ex);
        }
    }

    /**
     * True only when the node is an object whose field names are exactly the given set, with no
     * extras or missing ones.
     */
    private static boolean exact(JsonNode node, Set<String> fields) {
        if (!node.isObject() || node.size() != fields.size()) return false;
        for (String field : fields) if (!node.has(field)) return false;
        return true;
    }

    /**
     * Uses list(), so a malformed saved row is treated as not connected.
     */
    private synchronized Destination find(String storeId, String stationId) throws IOException {
        return list(storeId).stream().filter(value -> value.stationId().equals(stationId))
                .findFirst().orElseThrow(() -> new IOException("This remote Print Station is no longer connected."));
    }

    /**
     * Replaces the row for the same store and station in place, keeping its position; otherwise
     * appends one.
     */
    private synchronized void save(Destination destination) throws IOException {
        ArrayNode next = Json.MAPPER.createArrayNode();
        boolean replaced = false;
        for (JsonNode value : saved.path("destinations")) {
            if (value.path("storeId").asText().equals(destination.storeId())
                    && value.path("stationId").asText().equals(destination.stationId())) {
                next.add(wire(destination));
                replaced = true;
            } else {
                next.add(value.deepCopy());
            }
        }
        if (!replaced) {
            // The limit counts rows of all stores: with 20 saved, a new pairing is refused while
            // re-pairing an existing one still succeeds.
            if (next.size() >= 20)
                throw new IOException("Forget an unused remote Print Station before adding another.");
            next.add(wire(destination));
        }
        saved.set("destinations", next);
        protection.write(file, saved);
    }

    /** Saves the update only while the stored row still holds the client and key that were read. */
    private synchronized void saveIfCurrent(Destination original, Destination updated) throws IOException {
        // A forgotten station, or one paired again with a new client id or key, has no matching
        // row, so the update is dropped silently.
        for (JsonNode value : saved.path("destinations"))
            if (value.path("storeId").asText().equals(original.storeId())
                    && value.path("stationId").asText().equals(original.stationId())
                    && value.path("clientId").asText().equals(original.clientId())
                    && value.path("privateKey").asText().equals(original.privateKey())) {
                save(updated);
                return;
            }
    }

    /**
     * Writes a destination in the saved layout, with outputs stored under "id", the field that
     * outputs() reads second.
     */
    private static ObjectNode wire(Destination value) {
        ObjectNode node = Json.MAPPER.createObjectNode().put("stationId", value.stationId())
                .put("stationName", value.stationName()).put("storeId", value.storeId())
                .put("endpoint", value.endpoint()).put("clientId", value.clientId())
                .put("privateKey", value.privateKey()).put("publicKey", value.publicKey())
                .put("signingThumbprint", value.signingThumbprint())
                .put("encryptionThumbprint", value.encryptionThumbprint())
                .put("approvedAt", value.approvedAt()).put("lastReachedAt", value.lastReachedAt());
        ArrayNode outputs = node.putArray("outputs");
        for (Output output : value.outputs()) outputs.addObject().put("id", output.id())
                .put("purpose", output.purpose()).put("name", output.name())
                .put("profileVersion", output.profileVersion()).put("available", output.available());
        return node;
    }

    /**
     * Rebuilds a destination from a saved row; missing text reads as "" and missing times as 0.
     */
    private static Destination destination(JsonNode value) {
        return new Destination(value.path("stationId").asText(), value.path("stationName").asText(),
                value.path("storeId").asText(), value.path("endpoint").asText(),
                value.path("clientId").asText(), value.path("privateKey").asText(),
                value.path("publicKey").asText(), value.path("signingThumbprint").asText(),
                value.path("encryptionThumbprint").asText(), outputs(value.path("outputs")),
                value.path("approvedAt").asLong(), value.path("lastReachedAt").asLong());
    }

    /**
     * Reads outputs from either station replies ("outputId") or saved rows ("id"), preferring
     * outputId; a non-array gives an empty list.
     */
    private static List<Output> outputs(JsonNode value) {
        List<Output> outputs = new ArrayList<>();
        if (value.isArray()) for (JsonNode item : value) outputs.add(new Output(
                item.path("outputId").asText(item.path("id").asText()), item.path("purpose").asText(),
                item.path("name").asText(), item.path("profileVersion").asText(),
                item.path("available").asBoolean(true)));
        return List.copyOf(outputs);
    }

    /**
     * Publishes the public key as a P-256 ES256 signature JWK; a key pair that is not EC fails the
     * cast and becomes an IOException.
     */
    private static ObjectNode clientJwk(KeyPair keys) throws IOException {
        try {
            ECKey key = new ECKey.Builder(Curve.P_256, (ECPublicKey) keys.getPublic())
                    .algorithm(JWSAlgorithm.ES256).keyUse(KeyUse.SIGNATURE).build();
            return (ObjectNode) Json.MAPPER.readTree(key.toJSONString());
        } catch (Exception ex) {
            throw new IOException("This Desktop could not publish its local pairing key.", ex);
        }
    }

    /**
     * Returns the key's JWK thumbprint as text, used both for pinning station keys and for the
     * pairing code.
     */
    private static String thumbprint(JsonNode jwk) throws IOException {
        try { return JWK.parse(jwk.toString()).computeThumbprint().toString(); }
        catch (Exception ex) { throw new IOException("The Print Station returned an invalid identity key.", ex); }
    }

    /** Derives the short code from the pairing transcript and checks it against the code the station sent. */
    static String verifiedPairingCode(ObjectNode info, JsonNode pairing, String clientKeyThumbprint) throws IOException {
        // The invitation id must parse as a UUID before it is hashed into the transcript.
        String invitation = pairing.path("invitationId").asText();
        String displayed = pairing.path("verificationCode").asText();
        try { UUID.fromString(invitation); }
        catch (RuntimeException ex) { throw new IOException("The Print Station returned an invalid pairing transcript.", ex); }
        // Lines joined with "\n": a fixed label, station id, invitation id, both station key
        // thumbprints, and the client key thumbprint.
        String material = String.join("\n", "SB-PAIR-MATCH-1", info.path("stationId").asText(), invitation,
                thumbprint(info.path("signingKey")), thumbprint(info.path("encryptionKey")), clientKeyThumbprint);
        // Keeps the first four hash bytes as eight uppercase hex digits; bytes 1a 2b 3c 4d give
        // "1A2B3C4D", split below into "1A2B 3C4D".
        String value = HexFormat.of().formatHex(SharedPrintCrypto.decode(SharedPrintCrypto.hash(
                material.getBytes(StandardCharsets.UTF_8))), 0, 4).toUpperCase(Locale.ROOT);
        value = value.substring(0, 4) + " " + value.substring(4);
        if (!value.equals(displayed)) throw new IOException(
                "The Print Station pairing transcript changed. Stop and reconnect beside the station.");
        return value;
    }

    /**
     * Builds the user error from the station reply, for example message "Denied" with code
     * OUTPUT_DENIED gives "Denied (OUTPUT_DENIED)"; a missing message uses the default text.
     */
    private static IOException problem(JsonNode response) {
        String code = response.path("code").asText();
        return new IOException(response.path("message").asText("The remote Print Station did not complete this request.")
                + (code.isBlank() ? "" : " (" + code + ")"));
    }

    private static URI endpoint(String value) throws IOException {
        try {
            URI uri = URI.create(value.strip());
            String host = uri.getHost();
            int port = uri.getPort();
            if (!"http".equals(uri.getScheme()) || host == null || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || (!uri.getPath().isEmpty() && !uri.getPath().equals("/")) || !ipv4(host))
                throw new IllegalArgumentException();
            int[] octets = Arrays.stream(host.split("\\.")).mapToInt(Integer::parseInt).toArray();
            // Loopback is 127.x.x.x; private LAN is 10.x, 172.16–172.31 and 192.168.x. Any other
            // address is refused.
            boolean loopback = octets[0] == 127;
            boolean lan = octets[0] == 10 || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
                    || (octets[0] == 192 && octets[1] == 168);
            // A loopback address needs a port in the SharedPrintServer range and a LAN address one
            // in the LanPrintServer range; a wrong pairing of the two is refused.
            if ((!loopback || port < SharedPrintServer.FIRST_PORT || port > SharedPrintServer.LAST_PORT) && (!lan || port < LanPrintServer.FIRST_PORT || port > LanPrintServer.LAST_PORT))
                throw new IllegalArgumentException();
            return URI.create("http://" + host + ":" + port);
        } catch (RuntimeException ex) {
            // Parse errors and failed checks all end as this one message so the user sees a single
            // rule.
            throw new IOException("Enter the exact private-network Print Station address, including its port.");
        }
    }

    private static boolean ipv4(String host) {
        if (!host.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")) return false;
        try { return Arrays.stream(host.split("\\.")).mapToInt(Integer::parseInt)
                .allMatch(value -> value <= 255); }
        catch (RuntimeException ex) { return false; }
    }

    /**
     * Maps os.name to the client type sent at pairing: "win" gives Windows, "mac" gives Mac, and
     * anything else counts as Linux.
     */
    private static String desktopType() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.contains("win") ? "DESKTOP_WINDOWS" : os.contains("mac") ? "DESKTOP_MAC" : "DESKTOP_LINUX";
    }

    /**
     * Address, verified info, key pair and client id shared by every request made for one test.
     */
    private record Session(URI address, ObjectNode info, KeyPair keys, String clientId) {}
}
