/*
 * Wraps one customer's JSON and derives display values from it: an id, a name with a numbered
 * fallback, initials, a formatted join date and whether the account is a store or guest account.
 * editable() and validate() both use the EDITABLE key list. The first copies those keys from the
 * record into a new object. The second checks such an object and throws IllegalArgumentException,
 * with a message meant for the user, at the first rule it breaks.
 */
package com.alnomex.desktop.features.customers.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CustomerRecord {
    public static final List<String> EDITABLE = List.of(
            "first_name", "last_name", "email", "phone", "ig_handle", "twitter_handle");
    public static final List<String> PRESERVED = List.of("tiktok_handle", "telegram_handle", "branch_id");
    public final JsonNode data;

    public CustomerRecord(JsonNode value) {
        // A deep copy, so later changes to the caller's node cannot reach this record through the
        // public data field.
        this.data = value.deepCopy();
    }

    public String id() {
        return text("id");
    }

    public String text(String key) {
        return Json.text(data, key);
    }

    public String name() {
        return OrderRecord.name(data, "Customer #" + id());
    }

    /**
     * Unlike name(), the fallback here is a translation key with the id as value1, so it follows
     * the UI language instead of fixed English text.
     */
    public UiText nameText() {
        String value = OrderRecord.name(data, "");
        return value.isBlank()
                ? UiText.key("customers.customerRecord.customer", java.util.Map.of("value1", id()))
                : UiText.literal(value);
    }

    /**
     * Takes the first letter of the first and the last whitespace-separated words, upper-cased;
     * for example "ada mae lovelace" gives "AL" and a single word "Cher" gives "C".
     */
    public String initials() {
        String[] words = name().trim().split("\\s+");
        return words[0].substring(0, 1).toUpperCase()
                + (words.length > 1 ? words[words.length - 1].substring(0, 1).toUpperCase() : "");
    }

    public String joined() {
        return DisplayDates.dateTime(DisplayDates.first(data, "created_at", "createdAt"));
    }

    /** Store-generated and guest accounts rather than real customers. */
    public boolean system() {
        return text("email").toLowerCase(Locale.ROOT).contains(".store@alnomex")
                || "guest".equalsIgnoreCase(id()) || "guest".equalsIgnoreCase(text("phone"));
    }

    /**
     * Each EDITABLE key is written through text(), so the result holds all six keys even when the
     * record lacks some of them.
     */
    public ObjectNode editable() {
        ObjectNode value = Json.MAPPER.createObjectNode();
        EDITABLE.forEach(key -> value.put(key, text(key)));
        return value;
    }

    /**
     * Checks run in a fixed order: first name required, then at least one of email or phone, then
     * the format of whichever is given, then a length cap on every editable field.
     */
    public static void validate(ObjectNode fields) {
        if (Json.text(fields, "first_name").isBlank()) {
            throw new IllegalArgumentException("Enter the customer's first name.");
        }
        String email = Json.text(fields, "email");
        String phone = Json.text(fields, "phone");
        if (email.isBlank() && phone.isBlank()) {
            throw new IllegalArgumentException(
                    "Add an email address or phone number so this customer can be found again.");
        }
        OrderRecord.Contact contact = new OrderRecord.Contact(email, phone);
        if (!email.isBlank() && !contact.emailAllowed()) {
            throw new IllegalArgumentException("Enter a valid email address.");
        }
        if (!phone.isBlank() && !contact.smsAllowed(false)) {
            throw new IllegalArgumentException(
                    "Enter a valid phone number, including the country code when available.");
        }
        for (String field : EDITABLE) {
            // A value of exactly 250 characters passes and 251 fails, matching the message.
            if (Json.text(fields, field).length() > 250) {
                throw new IllegalArgumentException("Keep each field under 251 characters.");
            }
        }
    }
}
