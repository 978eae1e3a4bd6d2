/*
 * Turns raw store JSON into flat form values for three settings groups and turns edited values
 * back into a save payload. values projects one group for editing. payload re-projects the freshly
 * loaded store, applies only the keys the draft changed (with a conflict check against expected),
 * then validates by group. The currency group is edited as an exchange rate in local currency per
 * USD but stored as its inverse, usd_multiplier. readable copies a fixed set of store keys into a
 * new object.
 */
package com.alnomex.desktop.features.settings.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.math.MathContext;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/** Transport and validation for the Profile, Social and Currency store settings groups. */
public final class StoreSettingsDocument {
    public enum Group { PROFILE, SOCIAL, CURRENCY }

    /**
     * contact_phone has no store key of its own; values reads it from contact_phone_1.
     */
    public static final List<String> PROFILE = List.of(
            "name", "description", "address", "contact_phone", "contact_email", "brand_color");
    public static final List<String> SOCIAL = List.of(
            "whatsapp_number", "facebook_url", "twitter_url", "instagram_handle",
            "tiktok_handle", "youtube_url", "linkedin_url", "snapchat_url");
    /**
     * These keys are copied unchanged from the fresh store into every profile payload, or set to
     * JSON null when the store lacks them.
     */
    private static final List<String> PRESERVED = List.of(
            "currency_code", "currency_name", "country_code", "region_code",
            "local_area_code", "google_place_id", "google_map_search_payload");

    private StoreSettingsDocument() {}

    /**
     * Keys absent from source are left out rather than added as null.
     */
    public static ObjectNode readable(JsonNode source) {
        LinkedHashSet<String> keys = new LinkedHashSet<>(PROFILE);
        keys.addAll(SOCIAL);
        keys.addAll(PRESERVED);
        keys.addAll(List.of("contact_phone_1", "kyc_verified", "usd_activated",
                "usd_multiplier", "id", "sub_domain", "tagline", "registration_number", "website"));
        ObjectNode values = Json.MAPPER.createObjectNode();
        for (String key : keys) if (source.has(key)) values.set(key, source.path(key).deepCopy());
        return values;
    }

    public static ObjectNode values(Group group, JsonNode store) {
        ObjectNode result = Json.MAPPER.createObjectNode();
        // Example: a usd_multiplier of 0.0025 gives a local_per_usd of "400". A multiplier that
        // Json.number returns as null, zero or negative gives an empty string.
        if (group == Group.CURRENCY) {
            result.put("usd_activated", store.path("usd_activated").asBoolean());
            BigDecimal multiplier = Json.number(store.path("usd_multiplier"));
            result.put("local_per_usd", multiplier != null && multiplier.signum() > 0
                    ? BigDecimal.ONE.divide(multiplier, MathContext.DECIMAL64)
                    .stripTrailingZeros().toPlainString() : "");
        } else {
            for (String field : group == Group.PROFILE ? PROFILE : SOCIAL) {
                result.put(field, Json.text(store, field.equals("contact_phone")
                        ? "contact_phone_1" : field));
            }
        }
        return result;
    }

    /**
     * expected and draft are group-value objects shaped like the output of values. fresh is raw
     * store JSON, which is re-projected here so all three objects can be compared key by key.
     */
    public static ObjectNode payload(Group group, ObjectNode expected, ObjectNode draft, JsonNode fresh) {
        ObjectNode current = values(group, fresh);
        ObjectNode result = current.deepCopy();
        // Only keys present in draft are examined. A key that equals expected is skipped, so
        // fresh's value stays. An edited key conflicts when fresh differs from both expected and
        // the draft.
        for (String key : keys(draft)) {
            if (Objects.equals(draft.get(key), expected.get(key))) continue;
            if (!Objects.equals(current.get(key), expected.get(key))
                    && !Objects.equals(current.get(key), draft.get(key))) {
                throw new IllegalArgumentException("The saved " + key.replace('_', ' ')
                        + " changed elsewhere. Reload the store before saving.");
            }
            result.set(key, draft.get(key));
        }

        if (group == Group.PROFILE) {
            // The name is saved trimmed. The description is length-checked but not trimmed.
            String name = result.path("name").asText().trim();
            if (name.isBlank()) throw new IllegalArgumentException("Enter your store name.");
            result.put("name", name);
            for (String field : List.of("name", "description")) {
                if (result.path(field).asText().length() > 250)
                    throw new IllegalArgumentException("Keep " + field + " within 250 characters.");
            }
            String color = result.path("brand_color").asText();
            if (!color.isBlank() && !color.matches("#[a-fA-F0-9]{6}"))
                throw new IllegalArgumentException("Use a six-digit brand colour in #RRGGBB format.");
            String email = result.path("contact_email").asText();
            if (!email.isBlank() && !new OrderRecord.Contact(email, "").emailAllowed())
                throw new IllegalArgumentException("Enter a valid contact email.");
            for (String key : PRESERVED) result.set(key, fresh.path(key).isMissingNode()
                    ? Json.MAPPER.nullNode() : fresh.path(key));
        } else if (group == Group.SOCIAL) {
            for (String field : SOCIAL) {
                String value = result.path(field).asText();
                if (value.length() > 250) throw new IllegalArgumentException(
                        "Keep " + field.replace('_', ' ') + " within 250 characters.");
                if (List.of("youtube_url", "linkedin_url", "snapchat_url").contains(field)
                        && !value.isBlank() && !webUrl(value))
                    throw new IllegalArgumentException("Enter a full http or https link for "
                            + field.replace('_', ' ') + ".");
            }
        } else {
            // The rate is re-parsed only when its text differs from the fresh value; otherwise the
            // stored multiplier is kept. Example: a rate of "400" gives a multiplier of 0.0025.
            boolean active = result.path("usd_activated").asBoolean();
            BigDecimal multiplier = Json.number(fresh.path("usd_multiplier"));
            if (!Objects.equals(result.get("local_per_usd"), current.get("local_per_usd"))) {
                try {
                    BigDecimal rate = new BigDecimal(result.path("local_per_usd").asText().trim());
                    // Zero and negative rates fall into the same message as unparseable text.
                    if (rate.signum() <= 0) throw new NumberFormatException();
                    multiplier = BigDecimal.ONE.divide(rate, MathContext.DECIMAL64);
                } catch (ArithmeticException | NumberFormatException ex) {
                    throw new IllegalArgumentException("Enter a positive exchange rate.");
                }
            }
            // While USD is inactive, the multiplier may stay null.
            if (active && (multiplier == null || multiplier.signum() <= 0))
                throw new IllegalArgumentException("Enter the amount of local currency equal to 1 USD.");
            // The display-only rate key is replaced in the payload by usd_multiplier.
            result.remove("local_per_usd");
            if (multiplier == null) result.putNull("usd_multiplier");
            else result.put("usd_multiplier", multiplier);
        }
        return result;
    }

    /**
     * Accepts only http or https URIs that have a host and no user-info. Malformed or null input
     * throws inside the try and returns false.
     */
    public static boolean webUrl(String value) {
        try {
            URI uri = URI.create(value);
            return List.of("http", "https").contains(uri.getScheme()) && uri.getHost() != null
                    && uri.getUserInfo() == null;
        } catch (RuntimeException ex) { return false; }
    }

    private static List<String> keys(ObjectNode node) {
        List<String> result = new ArrayList<>();
        node.fieldNames().forEachRemaining(result::add);
        return result;
    }
}
