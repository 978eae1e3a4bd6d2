/*
 * Keeps a store's printer registrations in business.store_printers and converts their rows to
 * JSON. save first validates the request, then works out whether it creates a row, reuses a
 * matching registration or updates a given id. It applies key rotation, name, URL and enabled
 * changes to a working JSON copy and writes that copy with one INSERT or UPDATE. It then rereads
 * the row and records an event through the shared events writer. Every query is limited to the
 * storeId given at construction, and times come from the injected clock as epoch milliseconds
 * stored in UTC.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;

final class PrinterDirectory {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The field set passed to ProductCatalog.fields with each request; it also names output fields
     * such as id, store_id and rotate_after.
     */
    private static final Set<String> INPUT = Set.of("host_id", "profile_id", "purpose", "name", "local_url", "network_url",
            "public_key", "key_id", "previous_key_id", "enabled", "id", "store_id", "key_created_at", "rotate_after",
            "last_seen_at", "created_at", "updated_at");
    /**
     * Each of these must be a JSON string when present and not null.
     */
    private static final Set<String> TEXT = Set.of("host_id", "profile_id", "purpose", "name", "local_url", "network_url", "key_id", "previous_key_id");
    private final Clock clock;
    private final long storeId;
    private final CustomerDirectory.Events events;

    PrinterDirectory(Clock clock, long storeId, CustomerDirectory.Events events) {
        this.clock = clock;
        this.storeId = storeId;
        this.events = events;
    }

    private static ObjectNode object() {
        return JSON.createObjectNode();
    }

    private static ApiFailure invalid(String message) {
        return new ApiFailure(400, message);
    }

    /**
     * Checks only types and the purpose values; required fields and formats are checked later by
     * save's helpers. A field sent as JSON null skips these checks because hasNonNull is false.
     */
    private static void validate(ObjectNode input) throws ApiFailure {
        ProductCatalog.fields(input, INPUT);
        for (String field : TEXT) if (input.hasNonNull(field) && !input.path(field).isTextual()) throw invalid(field + " must be a string.");
        if (input.hasNonNull("enabled") && !input.path("enabled").isBoolean()) throw invalid("enabled must be a Boolean.");
        if (input.hasNonNull("purpose") && !Set.of("RECEIPT", "BARCODE").contains(input.path("purpose").asText())) {
            throw invalid("purpose must be RECEIPT or BARCODE.");
        }
    }

    /**
     * When all is false, only enabled printers are returned. The whole result is one page, so an
     * empty store gives total_elements 0 and page_size 0.
     */
    ObjectNode list(Connection c, boolean all) throws Exception {
        var root = object();
        var values = root.putArray("content");
        try (var q = Sql.query(c, "SELECT * FROM business.store_printers WHERE store_id=?" + (all ? "" : " AND enabled=TRUE")
                + " ORDER BY name,id", storeId); var rows = q.executeQuery()) {
            while (rows.next()) values.add(dto(rows));
        }
        return root.put("total_elements", values.size()).put("total_pages", 1).put("page_size", values.size()).put("current_page", 1).put("is_first_page", true).put("is_last_page", true);
    }

    /**
     * An id that belongs to another store gives the same 404 as an unknown id.
     */
    private ObjectNode record(Connection c, long id) throws Exception {
        try (var q = Sql.query(c, "SELECT * FROM business.store_printers WHERE store_id=? AND id=?", storeId, id);
             var rows = q.executeQuery()) {
            if (!rows.next()) throw new ApiFailure(404, "Printer not found for this store.");
            return dto(rows);
        }
    }

    /**
     * A null id means registration and a given id means update; the result wraps the reread row as
     * {"printer": ...}.
     */
    ObjectNode save(Connection c, LocalAuth.Actor actor, Long id, ObjectNode input) throws Exception {
        validate(input);
        boolean create = false;
        ObjectNode current;
        if (id == null) {
            // Registration requires host_id, profile_id, purpose, key_id and a valid public key
            // before any lookup.
            String hostId = identifier(input.path("host_id"), "host_id"), profileId = identifier(input.path("profile_id"), "profile_id");
            if (!input.hasNonNull("purpose")) throw invalid("purpose must be RECEIPT or BARCODE.");
            String keyId = identifier(input.path("key_id"), "key_id");
            ObjectNode key = publicKey(input.path("public_key"));
            // A printer already registered with the same identity is reused instead of inserted again.
            try (var q = Sql.query(c, "SELECT id FROM business.store_printers WHERE store_id=? AND host_id=? AND profile_id=? AND purpose=?",
                    storeId, hostId, profileId, input.path("purpose").asText()); var rows = q.executeQuery()) {
                // A match turns this request into a reuse of that row, and the rest of save then
                // updates it.
                if (rows.next()) id = rows.getLong(1);
            }
            if (id == null) {
                create = true;
                current = object().put("host_id", hostId).put("profile_id", profileId)
                        .put("purpose", input.path("purpose").asText()).put("key_id", keyId)
                        .put("key_created_at", clock.millis()).put("created_at", clock.millis()).put("enabled", true);
                current.set("public_key", key);
            } else {
                current = record(c, id);
                // A repeated registration is accepted only when both key_id and the canonical key
                // equal the stored ones; any other key gives a 409.
                if (!keyId.equals(current.path("key_id").asText()) || !key.equals(current.path("public_key"))) {
                    throw new ApiFailure(409, "Printer already registered. Refresh its details and use PUT to rotate its key.");
                }
            }
        } else {
            current = record(c, id);
            // Identity fields are optional on update but must equal the stored values if sent;
            // identifier trims them, so " abc " matches "abc".
            for (String field : Set.of("host_id", "profile_id")) if (input.hasNonNull(field) && !identifier(input.path(field), field).equals(current.path(field).asText())) {
                throw invalid("Printer identity cannot change.");
            }
            // Compared as JSON nodes; validate has already limited purpose to RECEIPT or BARCODE.
            if (input.hasNonNull("purpose") && !input.path("purpose").equals(current.path("purpose"))) throw invalid("Printer identity cannot change.");
            // Sending either public_key or key_id requires both, because publicKey and identifier
            // reject missing values.
            if (input.hasNonNull("public_key") || input.hasNonNull("key_id")) {
                ObjectNode key = publicKey(input.path("public_key"));
                String newKey = identifier(input.path("key_id"), "key_id");
                // Resending the same key_id and key changes nothing. For a stored k1, sending
                // key_id k2 with previous_key_id k1 and a new key rotates and resets
                // key_created_at; previous_key_id k0 gives a 409.
                if (!newKey.equals(current.path("key_id").asText()) || !key.equals(current.path("public_key"))) {
                    if (newKey.equals(current.path("key_id").asText())) throw invalid("Use a new key_id when changing the public key.");
                    if (!current.path("key_id").asText().equals(input.path("previous_key_id").asText())) {
                        throw new ApiFailure(409, "Printer key changed. Refresh before rotating it.");
                    }
                    // Reached only when key_id differs, so this rejects the old key under a new
                    // id.
                    if (key.equals(current.path("public_key"))) throw invalid("Key rotation requires a new public key.");
                    current.put("key_id", newKey).put("key_created_at", clock.millis());
                    current.set("public_key", key);
                }
            }
        }
        // On create a name is required because text rejects a missing value; on update the stored
        // name is kept unless a new one is sent.
        if (input.hasNonNull("name") || !current.hasNonNull("name")) {
            current.put("name", text(input.path("name"), "name", 120));
        }
        // A blank string clears the field because endpoint returns null for it; validate has
        // already ensured the value is a string.
        for (String field : Set.of("local_url", "network_url")) if (input.hasNonNull(field)) {
            String value = endpoint(input.path(field).asText(), field.equals("local_url"));
            if (value == null) current.remove(field); else current.put(field, value);
        }
        // Checked after merging, so an update that clears both URLs fails.
        if (!current.hasNonNull("local_url") && !current.hasNonNull("network_url")) {
            throw invalid("Provide local_url or network_url for this printer.");
        }
        if (input.hasNonNull("enabled")) current.set("enabled", input.path("enabled"));
        // now fills last_seen_at and updated_at on both paths, while created_at and key_created_at
        // come from the working copy.
        var now = time(clock.millis());
        // Inserts get a fresh random origin_id; updates bump both version and revision.
        if (create) id = Sql.insert(c, "INSERT INTO business.store_printers(origin_id,store_id,host_id,profile_id,"
                        + "purpose,name,local_url,network_url,public_key,key_id,enabled,key_created_at,last_seen_at,created_at,updated_at)"
                        + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", UUID.randomUUID(), storeId, current.path("host_id").asText(),
                current.path("profile_id").asText(), current.path("purpose").asText(), current.path("name").asText(),
                nullable(current, "local_url"), nullable(current, "network_url"), current.path("public_key").toString(),
                 current.path("key_id").asText(), current.path("enabled").asBoolean(), time(current.path("key_created_at").asLong()), now, time(current.path("created_at").asLong()), now);
        else Sql.execute(c, "UPDATE business.store_printers SET name=?,local_url=?,network_url=?,public_key=?,"
                        + "key_id=?,enabled=?,key_created_at=?,last_seen_at=?,updated_at=?,version=version+1,revision=revision+1"
                        + " WHERE store_id=? AND id=?",
                current.path("name").asText(), nullable(current, "local_url"), nullable(current, "network_url"),
                current.path("public_key").toString(), current.path("key_id").asText(), current.path("enabled").asBoolean(),
                time(current.path("key_created_at").asLong()), now, now, storeId, id);
        // Rereading gives the response and event the stored timestamps and the derived
        // rotate_after.
        var saved = record(c, id);
        try (var q = Sql.query(c, "SELECT origin_id,revision FROM business.store_printers WHERE store_id=? AND id=?", storeId, id);
             var rows = q.executeQuery()) {
            if (!rows.next()) throw new IllegalStateException("The saved printer is missing.");
            // The event is keyed by the row's origin_id and its new revision.
            events.write(c, actor, "store_printer", id, Sql.uuid(rows, "origin_id"), rows.getLong(2), saved);
        }
        return (ObjectNode) object().set("printer", saved);
    }

    /**
     * Both an absent field and a JSON null become SQL NULL.
     */
    private static String nullable(ObjectNode object, String field) {
        return object.hasNonNull(field) ? object.path(field).asText() : null;
    }

    private static OffsetDateTime time(long millis) {
        return Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC);
    }

    /**
     * Text columns that are NULL are left out of the JSON, and the stored public_key text is
     * parsed back into an object. The four timestamp columns are expected to be non-null.
     */
    private ObjectNode dto(ResultSet rows) throws Exception {
        ObjectNode result = object().put("id", rows.getLong("id"))
                .put("store_id", rows.getLong("store_id"));
        for (String field : Set.of("host_id", "profile_id", "purpose", "name", "key_id", "local_url", "network_url")) {
            if (rows.getString(field) != null) result.put(field, rows.getString(field));
        }
        result.set("public_key", JSON.readTree(rows.getString("public_key")));
        result.put("enabled", rows.getBoolean("enabled"));
        for (String column : Set.of("key_created_at", "last_seen_at", "created_at", "updated_at")) {
            result.put(column, rows.getObject(column, OffsetDateTime.class).toInstant().toEpochMilli());
        }
        // rotate_after is key_created_at plus one day: 1,000 gives 86,401,000. addExact throws
        // rather than wrapping on overflow.
        return result.put("rotate_after", Math.addExact(result.path("key_created_at").asLong(), 86_400_000L));
    }

    /**
     * Trims before checking length, so "  ab  " with max 2 passes and returns "ab"; non-strings
     * and blank strings are rejected.
     */
    private static String text(JsonNode value, String field, int max) throws ApiFailure {
        if (!value.isTextual() || value.asText().trim().isEmpty() || value.asText().trim().length() > max) {
            throw invalid(field + " is required and must be at most " + max + " characters.");
        }
        return value.asText().trim();
    }

    private static String identifier(JsonNode value, String field) throws ApiFailure {
        String result = text(value, field, 64);
        // Accepts 1 to 64 letters, digits, underscores or hyphens after trimming.
        if (!result.matches("[A-Za-z0-9_-]+")) throw invalid(field + " may contain letters, digits, underscores and hyphens.");
        return result;
    }

    private static String endpoint(String value, boolean local) throws ApiFailure {
        if (value.trim().isEmpty()) return null;
        if (value.length() > 512) throw invalid("Printer URL is too long.");
        try {
            var uri = new URI(value.trim());
            String host = uri.getHost();
            boolean loopback = Set.of("127.0.0.1", "localhost", "::1", "[::1]").contains(host == null ? "" : host);
            // An explicit port from 1 to 65535 is required, and user info, a query, a fragment or
            // any path other than "/" is refused. local_url needs a loopback host over http or
            // https, and network_url needs https to a private host. The null host check comes
            // first, so later calls never see a URI without a host.
            if (host == null || uri.getPort() < 1 || uri.getPort() > 65535 || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null || !uri.getRawPath().isEmpty() && !"/".equals(uri.getRawPath())
                    || local && (!loopback || !"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme()))
                    || !local && (!"https".equals(uri.getScheme()) || !privateHost(host))) {
                throw invalid("Use an explicit-port loopback local URL or private-network HTTPS URL.");
            }
            return uri.getScheme() + "://" + uri.getRawAuthority();
        } catch (URISyntaxException ignored) {
            throw invalid("Invalid printer URL.");
        }
    }

    private static boolean privateHost(String host) {
        if (host.endsWith(".local")) return true;
        String[] parts = host.split("\\.");
        if (parts.length != 4) return false;
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("[0-9]{1,3}")) return false;
            octets[i] = Integer.parseInt(parts[i]);
            if (octets[i] > 255) return false;
        }
        return octets[0] == 10 || octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31 || octets[0] == 192 && octets[1] == 168;
    }

    /**
     * The object must have exactly three members: kty equal to RSA, and n and e as strings.
     */
    private static ObjectNode publicKey(JsonNode value) throws Exception {
        if (!value.isObject() || value.size() != 3 || !"RSA".equals(value.path("kty").asText())
                || !value.path("n").isTextual() || !value.path("e").isTextual()) {
            throw invalid("public_key must contain only public RSA kty, n and e.");
        }
        String modulus = value.path("n").asText(), exponent = value.path("e").asText();
        // Unpadded base64url lengths of 342 to 683 characters cover 256 to 512 bytes, which is
        // 2048 to 4096 bits; e is limited to 1 to 8 characters.
        if (!modulus.matches("[A-Za-z0-9_-]{342,683}") || !exponent.matches("[A-Za-z0-9_-]{1,8}")) {
            throw invalid("Invalid RSA public key encoding.");
        }
        try {
            byte[] n = Base64.getUrlDecoder().decode(modulus), e = Base64.getUrlDecoder().decode(exponent);
            BigInteger modulusValue = new BigInteger(1, n), exponentValue = new BigInteger(1, e);
            // A leading zero byte is refused so that each value has one minimal encoding. The
            // modulus must be odd, and the exponent must be odd, at least 3 and no wider than 32
            // bits.
            if (n[0] == 0 || e[0] == 0 || modulusValue.bitLength() < 2048 || modulusValue.bitLength() > 4096
                    || !modulusValue.testBit(0) || exponentValue.compareTo(BigInteger.valueOf(3)) < 0
                    || !exponentValue.testBit(0) || exponentValue.bitLength() > 32) {
                throw invalid("Use an RSA public key between 2048 and 4096 bits.");
            }
            // Building the key confirms that the platform accepts it; the key object itself is
            // discarded.
            KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulusValue, exponentValue));
            // Re-encoding the decoded bytes gives one canonical string per key, so the equals
            // checks in save compare like with like.
            return object().put("kty", "RSA").put("n", Base64.getUrlEncoder().withoutPadding().encodeToString(n))
                    .put("e", Base64.getUrlEncoder().withoutPadding().encodeToString(e));
        } catch (ApiFailure failure) {
            // Rethrown as is so the size message is not replaced by the generic one below.
            throw failure;
        } catch (Exception ignored) {
            throw invalid("Invalid RSA public key.");
        }
    }
}
