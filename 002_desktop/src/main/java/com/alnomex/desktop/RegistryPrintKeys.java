/*
 * Keeps the RSA key pairs a registry uses to encrypt print requests, one entry per store, purpose
 * and profile, saved as a single JSON object through ProtectedFiles. Each entry holds a current
 * key and may hold a pending successor and a previous key awaiting retirement. prepare creates
 * keys and starts rotation, confirm records what the registry published and promotes the pending
 * key, and receive looks up a private key by id for decryption. The public methods are
 * synchronized and save after each change, so the file follows the in-memory tree.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class RegistryPrintKeys {
    /**
     * One day in milliseconds (86,400,000): how long a key stays published before a successor is
     * made.
     */
    static final long DAY = 24L * 60L * 60_000L;
    /**
     * Five minutes (300,000 ms) during which a replaced key can still decrypt requests.
     */
    static final long OVERLAP = 5L * 60_000L;

    private final ProtectedFiles protection;
    private final Path file;
    private final Clock clock;
    /**
     * Map from scope string to that scope's key state; changed only inside the synchronized
     * methods.
     */
    private ObjectNode outputs;

    record Key(String store, String purpose, String profileId, String printerId, String id, RSAKey rsa) {}

    RegistryPrintKeys(Path directory) throws IOException { this(directory, Clock.systemUTC()); }

    RegistryPrintKeys(Path directory, Clock clock) throws IOException {
        this.clock = clock;
        protection = new ProtectedFiles(directory);
        file = directory.resolve("registry-keys.json");
        // The stored file must hold a JSON object, or the cast fails; a missing file starts with
        // no scopes.
        outputs = Files.exists(file) ? (ObjectNode) protection.read(file) : Json.MAPPER.createObjectNode();
    }

    synchronized ObjectNode prepare(String store, String purpose) throws IOException {
        return prepare(store, purpose, purpose.toLowerCase(Locale.ROOT));
    }

    private static String scope(String store, String purpose, String profile) {
        // The profile is appended only when it differs from the lower-cased purpose, e.g. (s1,
        // RECEIPT, receipt) gives s1:RECEIPT and (s1, RECEIPT, kitchen) gives s1:RECEIPT:kitchen.
        return store + ":" + purpose + (profile.equals(purpose.toLowerCase(Locale.ROOT)) ? "" : ":" + profile);
    }

    synchronized ObjectNode prepare(String store, String purpose, String profile) throws IOException {
        String scope = scope(store, purpose, profile);
        // A missing entry is created; an existing entry that is not an object is replaced by an
        // empty one.
        ObjectNode output = outputs.path(scope) instanceof ObjectNode item ? item : outputs.putObject(scope);
        if (!output.has("current")) {
            output.put("store", store).put("purpose", purpose).put("profileId", profile);
            output.set("current", generate());
            save();
        }
        // A publishedAt of 0 marks a key the registry has not confirmed, and such a key never gets
        // a successor.
        var current = output.path("current");
        // A key published for a day gets a pending successor; the retired one stays usable until its retireAt.
        if (current.path("publishedAt").asLong() > 0 && clock.millis() >= current.path("publishedAt").asLong() + DAY && !output.has("pending")) {
            output.set("pending", generate());
            save();
        }
        // A previous key is dropped once its retireAt has passed, the same cutoff receive applies.
        if (output.has("previous") && output.path("previous").path("retireAt").asLong() <= clock.millis()) {
            output.remove("previous");
            save();
        }
        // Returns a deep copy so callers cannot change stored state except through confirm.
        return output.deepCopy();
    }

    static JsonNode candidate(JsonNode output) {
        // The key to publish next: the pending successor if one exists, otherwise the current key.
        return output.has("pending") ? output.path("pending") : output.path("current");
    }

    /**
     * Builds a public JWK from the stored key's modulus and exponent only, so no private field is
     * copied; any parse error becomes an IOException.
     */
    static ObjectNode publicJwk(JsonNode key) throws IOException {
        try {
            RSAKey rsa = RSAKey.parse(key.path("jwk").asText());
            return Json.MAPPER.createObjectNode()
                .put("kty", "RSA")
                .put("n", rsa.getModulus().toString())
                .put("e", rsa.getPublicExponent().toString());
        } catch (Exception error) {
            throw new IOException("The saved printer key could not be read. Keep the original station files.", error);
        }
    }

    synchronized void confirm(String store, String purpose, JsonNode registered) throws IOException {
        confirm(store, purpose, purpose.toLowerCase(Locale.ROOT), registered);
    }

    synchronized void confirm(String store, String purpose, String profile, JsonNode registered) throws IOException {
        // prepare must have created this scope first; otherwise path yields a missing node and the
        // cast fails.
        ObjectNode output = (ObjectNode) outputs.path(scope(store, purpose, profile));
        String id = registered.path("key_id").asText();
        // If the registry published the pending key, the old current key becomes previous with a
        // retireAt five minutes out and the pending key becomes current. A match on the current
        // key changes no slot, and any other id is refused as an unknown key.
        if (output.has("pending") && id.equals(output.path("pending").path("id").asText())) {
            ObjectNode old = ((ObjectNode) output.path("current")).deepCopy();
            old.put("retireAt", clock.millis() + OVERLAP);
            output.set("previous", old);
            output.set("current", output.remove("pending"));
        } else if (!id.equals(output.path("current").path("id").asText())) {
            throw new IOException("Published printer key changed. Reconnect printing.");
        }
        output.put("printerId", registered.path("id").asText());
        var current = (ObjectNode) output.path("current");
        // Set only once, so the one-day rotation counts from the first confirmation of this key.
        if (current.path("publishedAt").asLong() == 0) current.put("publishedAt", clock.millis());
        save();
    }

    synchronized Key receive(String keyId) throws IOException {
        try {
        for (var output : outputs) {
            // Checks every scope's three slots; a previous key matches only while now is before
            // its retireAt, so requests under a retired key fall through.
            for (String slot : List.of("current", "pending", "previous")) {
                var key = output.path(slot);
                if (keyId.equals(key.path("id").asText()) && (!slot.equals("previous") || key.path("retireAt").asLong() > clock.millis())) {
                    return new Key(
                        output.path("store").asText(),
                        output.path("purpose").asText(),
                        output.path("profileId").asText(output.path("purpose").asText().toLowerCase(Locale.ROOT)),
                        output.path("printerId").asText(),
                        keyId,
                        RSAKey.parse(key.path("jwk").asText())
                    );
                }
            }
        }
        } catch (Exception error) {
            throw new IOException("The printer key could not be read.", error);
        }
        // Reached when no slot holds the id, e.g. after rotation removed it; the 409 tells the
        // client to refresh and resend.
        throw new SharedPrintAgent.Problem(409, "KEY_CHANGED", "Refresh the store printer list and retry the same job.");
    }

    private ObjectNode generate() throws IOException {
        try {
            return Json.MAPPER.createObjectNode()
                .put("id", UUID.randomUUID().toString())
                .put("jwk", new RSAKeyGenerator(2048).generate().toJSONString())
                .put("publishedAt", 0);
        } catch (Exception error) {
            throw new IOException("Unable to prepare the printer encryption key.", error);
        }
    }

    private void save() throws IOException { protection.write(file, outputs); }
}
