/*
 * Wraps a customer JSON object, deep-copied at construction, and derives display values from it:
 * name and initials, joined date, whether the record is a store or guest account, and the editable
 * subset. A static validate checks an edited field set in a fixed order: first name, then presence
 * of some contact, then email and phone format, then length. The first rule that fails supplies
 * the message.
 */
package com.alnomex.desktop.features.customers.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.json.Json;

import java.util.List;
import java.util.Locale;

public final class CustomerRecord {
    /**
     * EDITABLE drives both editable() and the per-field length check in validate.
     */
    public static final List<String> EDITABLE = List.of(
            "first_name", "last_name", "email", "phone", "ig_handle", "twitter_handle");
    public static final List<String> PRESERVED = List.of(
            "tiktok_handle", "telegram_handle", "branch_id");
    public final JsonNode data;

    public CustomerRecord(JsonNode value) {
        data = value.deepCopy();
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

    public String initials() {
        // Takes the first letter of the first and last words. For example, "Ada Mae Lovelace"
        // gives "AL", and a single word gives one letter.
        String[] words = name().trim().split("\\s+");
        return words[0].substring(0, 1).toUpperCase()
                + (words.length > 1 ? words[words.length - 1].substring(0, 1).toUpperCase() : "");
    }

    public String joined() {
        return DisplayDates.dateTime(DisplayDates.first(data, "created_at", "createdAt"));
    }

    public boolean system() {
        // Treats as system accounts any store-domain email, plus the literal "guest" used as
        // either the id or the phone.
        return text("email").toLowerCase(Locale.ROOT).contains(".store@alnomex")
                || "guest".equalsIgnoreCase(id()) || "guest".equalsIgnoreCase(text("phone"));
    }

    public ObjectNode editable() {
        ObjectNode value = Json.MAPPER.createObjectNode();
        // Every editable key is put, so the result always holds all six keys, even when the record
        // lacks some of them.
        EDITABLE.forEach(key -> value.put(key, text(key)));
        return value;
    }

    public static void validate(ObjectNode fields) {
        if (Json.text(fields, "first_name").isBlank()) {
            throw new IllegalArgumentException("Enter the customer\'s first name.");
        }
        String email = Json.text(fields, "email");
        String phone = Json.text(fields, "phone");
        // One contact route is enough: a customer with only a phone, or only an email, passes this
        // check.
        if (email.isBlank() && phone.isBlank()) {
            throw new IllegalArgumentException(
                    "Add an email address or phone number so this customer can be found again.");
        }
        OrderRecord.Contact contact = new OrderRecord.Contact(email, phone);
        if (!email.isBlank() && !contact.emailAllowed()) {
            throw new IllegalArgumentException("Enter a valid email address.");
        }
        // Uses the same smsAllowed(false) phone rule as the address form, so both screens accept
        // the same numbers.
        if (!phone.isBlank() && !contact.smsAllowed(false)) {
            throw new IllegalArgumentException("Enter a valid phone number, including the country code when available.");
        }
        for (String field : EDITABLE) {
            // The limit is 250 characters inclusive, so a 251-character value is the first one
            // rejected.
            if (Json.text(fields, field).length() > 250) {
                throw new IllegalArgumentException("Keep each field under 251 characters.");
            }
        }
    }
}
