/*
 * Builds an address request body by copying a fixed whitelist of keys from a source JSON node, so
 * that only known address fields are sent.
 */
package com.alnomex.desktop.features.customers.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.shared.json.Json;

import java.util.List;

public final class CustomerAddressDocument {
    private static final List<String> FIELDS = List.of(
            "id", "first_name", "last_name", "phone", "email", "alt_phone", "address", "city",
            "post_code", "landmark", "is_default", "country_code", "region_code",
            "local_area_code", "google_place_id", "google_map_search_payload");

    private CustomerAddressDocument() {
    }

    public static ObjectNode payload(JsonNode source) {
        ObjectNode body = Json.MAPPER.createObjectNode();
        for (String key : FIELDS) {
            // Only keys present on the source are written, so an absent key stays absent rather
            // than becoming null. Each value is deep-copied, so later edits to the body leave the
            // source untouched.
            if (source.has(key)) {
                body.set(key, source.path(key).deepCopy());
            }
        }
        return body;
    }
}
