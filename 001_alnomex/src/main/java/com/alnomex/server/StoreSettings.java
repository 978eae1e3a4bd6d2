/*
 * Reads and saves one store's settings row, layered over a provisioned profile given at
 * construction. profile copies that profile and overlays the stored columns and revision. save
 * checks access and allowed fields, an optional revision match and unchangeable provisioned
 * fields, validates the merged text, then inserts or updates the row with the next revision and
 * records an event. Profile saves and social saves each change only their own key set. Both
 * methods work on the caller's connection and never commit.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class StoreSettings {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The order used when reading columns, building the INSERT column list and building the UPDATE
     * SET list. It must match the order in which arguments are appended.
     */
    private static final List<String> COLUMNS = List.of("name", "description", "address", "contact_phone_1",
            "contact_email", "brand_color", "whatsapp_number", "facebook_url", "twitter_url",
            "instagram_handle", "tiktok_handle", "youtube_url", "linkedin_url", "snapchat_url");
    /**
     * "contact_phone" is the input key, and it is stored in the contact_phone_1 column.
     */
    private static final Set<String> PROFILE = Set.of("name", "description", "address", "contact_phone",
            "contact_email", "brand_color");
    private static final Set<String> SOCIAL = Set.of("whatsapp_number", "facebook_url", "twitter_url",
            "instagram_handle", "tiktok_handle", "youtube_url", "linkedin_url", "snapchat_url");
    /**
     * Accepted only in profile saves, and only when equal to the provisioned value. They are never
     * written.
     */
    private static final Set<String> PRESERVED = Set.of("currency_code", "currency_name", "country_code",
            "region_code", "local_area_code", "google_place_id", "google_map_search_payload");
    private final java.time.Clock clock;
    private final long storeId;
    private final ObjectNode provisioned;
    private final CustomerDirectory.Events events;

    StoreSettings(java.time.Clock clock, long storeId, ObjectNode profile,
                  CustomerDirectory.Events events) {
        this.clock = clock;
        this.storeId = storeId;
        // Copied so that later changes to the caller's node do not change the provisioned
        // baseline.
        this.provisioned = profile.deepCopy();
        this.events = events;
    }

    ObjectNode profile(Connection c) throws Exception {
        ObjectNode result = provisioned.deepCopy();
        try (var q = Sql.query(c, "SELECT * FROM business.store_settings WHERE store_id=?", storeId);
             ResultSet r = q.executeQuery()) {
            if (r.next()) {
                // Stored text replaces provisioned values. SQL NULL becomes a JSON null. With no
                // row, the result has no settings_revision, which save reads as revision 0.
                for (String key : COLUMNS) result.put(key, r.getString(key));
                result.put("settings_revision", r.getLong("revision"));
            }
        }
        return result;
    }

    void save(Connection c, LocalAuth.Actor actor, ObjectNode input, boolean social) throws Exception {
        SettingsAccess.require(provisioned, actor, "settings_menu", "store_settings");
        if (!social) SettingsAccess.managementOnly(actor);
        HashSet<String> allowed = new HashSet<>(social ? SOCIAL : PROFILE);
        if (!social) allowed.addAll(PRESERVED);
        allowed.add("revision");
        ProductCatalog.fields(input, allowed);
        ObjectNode current = profile(c);
        long revision = current.path("settings_revision").asLong(0);
        // The revision is optional. When given, it must be an integral number equal to the stored
        // one. For example, stored 3 with input 2, or with input 3.0, gives 409.
        if (input.has("revision") && (!input.path("revision").isIntegralNumber()
                || !input.path("revision").canConvertToLong()
                || input.path("revision").asLong() != revision))
            throw new ApiFailure(409, "Store settings changed. Reload before saving.");
        if (!social) {
            for (String key : PRESERVED) {
                if (!input.has(key)) continue;
                JsonNode supplied = input.get(key);
                JsonNode authority = provisioned.get(key);
                // A null is accepted only when the provisioned value is missing or null. A
                // non-null value must equal the provisioned node.
                if (supplied.isNull()
                        ? authority != null && !authority.isNull()
                        : authority == null || !supplied.equals(authority))
                    throw new ApiFailure(409, "Currency and location authority cannot be changed through local store settings.");
            }
        }
        ObjectNode values = JSON.createObjectNode();
        // Starts from the current values, with null or missing columns as empty strings, so keys
        // absent from the input keep their stored text.
        for (String key : COLUMNS) values.put(key, current.path(key).asText(""));
        for (String key : social ? SOCIAL : PROFILE) {
            if (!input.has(key)) continue;
            if (!input.path(key).isTextual()) throw new ApiFailure(400, "Use text values for store settings.");
            values.put(key.equals("contact_phone") ? "contact_phone_1" : key, input.path(key).asText());
        }
        // Only the name is trimmed, and the blank check and length limit apply to the trimmed
        // value.
        values.put("name", values.path("name").asText().trim());
        if (values.path("name").asText().isBlank()) throw new ApiFailure(400, "Enter your store name.");
        for (String key : COLUMNS) {
            int limit = switch (key) {
                case "address" -> 4000;
                case "contact_email" -> 254;
                case "brand_color" -> 7;
                default -> 250;
            };
            if (values.path(key).asText().length() > limit)
                throw new ApiFailure(400, "Store settings contain text that is too long.");
        }
        String color = values.path("brand_color").asText();
        String email = values.path("contact_email").asText();
        // Empty colour and email are allowed. Otherwise the colour must be '#' and six hex digits,
        // which also fits the 7-character limit.
        if (!color.isEmpty() && !color.matches("#[a-fA-F0-9]{6}")) throw new ApiFailure(400, "Use a six-digit brand colour.");
        if (!email.isEmpty() && !email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) throw new ApiFailure(400, "Enter a valid contact email.");
        for (String key : List.of("youtube_url", "linkedin_url", "snapchat_url")) {
            String url = values.path(key).asText();
            if (!url.isEmpty() && !webUrl(url)) throw new ApiFailure(400, "Use a full http or https social link.");
        }
        boolean changed = false;
        for (String key : COLUMNS) if (!values.path(key).asText().equals(current.path(key).asText(""))) changed = true;
        // An unchanged save writes nothing, keeps the revision and records no event.
        if (!changed) return;
        UUID origin = null;
        long id = 0;
        try (var q = Sql.query(c, "SELECT id,origin_id FROM business.store_settings WHERE store_id=?", storeId);
             ResultSet r = q.executeQuery()) {
            if (r.next()) { id = r.getLong(1); origin = Sql.uuid(r, "origin_id"); }
        }
        var args = new ArrayList<Object>();
        // No row yet: the new row gets revision 1 when nothing was stored. Placeholders come from
        // the argument count: five fixed values plus 14 columns gives 19.
        if (id == 0) {
            origin = UUID.randomUUID();
            args.addAll(List.of(storeId, origin, revision + 1, clock.millis(), clock.millis()));
            for (String key : COLUMNS) args.add(values.path(key).asText());
            id = Sql.insert(c, "INSERT INTO business.store_settings(store_id,origin_id,revision,created_at,updated_at,"
                    + String.join(",", COLUMNS) + ") VALUES(" + String.join(",", Collections.nCopies(args.size(), "?")) + ")",
                    args.toArray());
        } else {
            // Arguments follow the SET order (revision, updated_at, the columns), with the row id
            // last for WHERE.
            args.add(revision + 1); args.add(clock.millis());
            for (String key : COLUMNS) args.add(values.path(key).asText());
            args.add(id);
            Sql.execute(c, "UPDATE business.store_settings SET revision=?,updated_at=?,"
                    + String.join("=?,", COLUMNS) + "=? WHERE id=?", args.toArray());
        }
        // The event payload is the saved column values plus store_id and the new revision.
        events.write(c, actor, "store_settings", id, origin, revision + 1,
                values.put("store_id", storeId).put("revision", revision + 1));
    }

    /**
     * Accepts only http or https links that have a host and no user-info part. Text that
     * URI.create rejects gives false.
     */
    private static boolean webUrl(String value) {
        try {
            URI uri = URI.create(value);
            return Set.of("http", "https").contains(uri.getScheme()) && uri.getHost() != null
                    && uri.getUserInfo() == null;
        } catch (RuntimeException invalid) {
            return false;
        }
    }
}
