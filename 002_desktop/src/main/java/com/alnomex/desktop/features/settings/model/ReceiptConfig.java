/*
 * Describes every configurable receipt setting as a Field in FIELDS, grouped by index into
 * SECTIONS, and uses that list to fill gaps in, merge and validate a receipt config held as a JSON
 * object. values builds a complete editable config from stored JSON plus store details. merge lays
 * a user's draft over a freshly loaded copy and then calls validate. money, qrUrl and qrNotice
 * read a finished config at render time. The fallback filling, merge and validate loops all
 * iterate FIELDS, so a field added there is covered by each of them.
 */
package com.alnomex.desktop.features.settings.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Receipt configuration fields, defaults, merging and validation. */
public final class ReceiptConfig {
    /**
     * Store details used when receipt fields are unset: name backs the business name, fields is
     * read by key for the other store-backed values, and website backs the contact website and the
     * QR link.
     */
    public record Defaults(String name, JsonNode fields, String website) {}

    public enum Kind { TEXT, LONG_TEXT, FLAG, CHOICE }
    /**
     * One setting. section holds the SECTIONS title, fallback is a Boolean for FLAG and a String
     * for every other kind, and choices is non-empty only for CHOICE; values relies on this when
     * it casts non-Boolean fallbacks to String.
     */
    public record Field(String section, String key, String title, Kind kind, Object fallback, List<String> choices) {}

    /**
     * The order matters because the flag, text and choice helpers look sections up by index 0 to
     * 4.
     */
    public static final List<String> SECTIONS = List.of(
                    "Branding & header", "Contact details", "Items & totals", "Policies", "Footer & QR");

    /**
     * Static fields initialise in textual order, so this must stay below SECTIONS; moved above it,
     * fields() would read a null SECTIONS and fail at class load.
     */
    public static final List<Field> FIELDS = fields();

    private ReceiptConfig() {}

    private static List<Field> fields() {
        List<Field> values = new ArrayList<>();
        values.add(flag(0, "header_show_logo", "Show store logo", true));
        values.add(text(0, "header_business_name", "Business name", "", false));
        values.add(choice(0, "header_header_position", "Header alignment", "center",
                "left", "center", "right"));
        values.add(flag(0, "header_show_tagline", "Show tagline", true));
        values.add(text(0, "header_business_tagline", "Tagline", "", false));
        values.add(flag(0, "header_show_registration_number", "Show registration number", false));
        values.add(text(0, "header_registration_number", "Registration number", "", false));
        values.add(flag(0, "header_show_custom_title", "Show custom heading", true));
        values.add(text(0, "header_custom_title", "Custom heading", "Receipt", false));

        // Each contact key gives a show-flag and a text field. Only social is hidden by default
        // and only address is multi-line. Social's text key becomes contact_social_handle, which
        // qrUrl reads.
        for (String key : List.of("address", "phone", "email", "website", "social")) {
            values.add(flag(1, "contact_show_" + key, "Show " + key, !key.equals("social")));
            values.add(text(1, "contact_" + (key.equals("social") ? "social_handle" : key),
                    OrderRecord.title(key), "", key.equals("address")));
        }

        // Each fallback must be one of its own choices, or validate would reject a config built
        // purely from defaults.
        values.add(choice(2, "receipt_font_family", "Supermarket receipt fonts",
                "Receipt mono", "Receipt mono", "Consolas", "Courier New",
                "Clean sans", "Arial", "Classic serif"));
        values.add(choice(2, "receipt_margin_mm", "Receipt margins (mm)", "5",
                "4", "5", "6", "8"));
        values.add(choice(2, "content_currency_position", "Currency symbol position",
                "before", "before", "after"));
        // Product codes and descriptions default to hidden and the other four to shown; e.g.
        // product_codes yields key content_show_product_codes titled "Show product codes".
        for (String key : List.of("product_codes", "product_descriptions", "service_charge",
                        "tax_breakdown", "discounts", "subtotals")) {
            values.add(flag(2, "content_show_" + key, "Show " + key.replace('_', ' '),
                    !key.startsWith("product_")));
        }

        // Each policy gets a show-flag and a long-text field, and only tax_reg_numbers is off by
        // default.
        for (String key : List.of("terms_and_conditions", "return_policy", "warranty_info",
                        "tax_reg_numbers")) {
            values.add(flag(3, "legal_show_" + key, "Show " + key.replace('_', ' '),
                    !key.equals("tax_reg_numbers")));
            values.add(text(3, "legal_" + key, OrderRecord.title(key), "", true));
        }

        values.add(flag(4, "footer_show_thank_you_message", "Show thank-you message", true));
        values.add(text(4, "footer_thank_you_message", "Thank-you message",
                "Thank you for your business!", true));
        values.add(flag(4, "footer_show_promotional_text", "Show promotional text", false));
        values.add(text(4, "footer_promotional_text", "Promotional text", "", true));
        values.add(flag(4, "footer_show_qr_code", "Include QR code", false));
        values.add(choice(4, "footer_qr_code_type", "QR destination", "website",
                "website", "social", "feedback"));
        // The copy is unmodifiable, so FIELDS cannot be altered at run time.
        return List.copyOf(values);
    }

    private static Field flag(int section, String key, String title, boolean fallback) {
        return new Field(SECTIONS.get(section), key, title, Kind.FLAG, fallback, List.of());
    }

    private static Field text(int section, String key, String title, String fallback, boolean longText) {
        return new Field(SECTIONS.get(section), key, title,
                longText ? Kind.LONG_TEXT : Kind.TEXT, fallback, List.of());
    }

    private static Field choice(int section, String key, String title, String fallback, String... values) {
        return new Field(SECTIONS.get(section), key, title, Kind.CHOICE, fallback, List.of(values));
    }

    /**
     * Returns a new object and leaves raw untouched. Missing keys take their field fallback, then
     * six store-backed keys and the website are filled from store where raw did not set them.
     */
    public static ObjectNode values(JsonNode raw, Defaults store) {
        // Null or non-object input starts from an empty object.
        ObjectNode value = raw != null && raw.isObject() ? ((ObjectNode) raw).deepCopy() : Json.MAPPER.createObjectNode();
        value.remove("id");
        for (Field field : FIELDS) {
            // hasNonNull treats an explicit JSON null as absent, so nulls are replaced as well.
            if (!value.hasNonNull(field.key())) {
                if (field.fallback() instanceof Boolean flag) value.put(field.key(), flag);
                else value.put(field.key(), (String) field.fallback());
            }
        }
        if (!value.hasNonNull("layout")) value.put("layout", "standard");
        String[][] fromStore = {
                {"header_business_name", "name"}, {"header_business_tagline", "tagline"},
                {"header_registration_number", "registration_number"}, {"contact_address", "address"},
                {"contact_phone", "contact_phone_1"}, {"contact_email", "contact_email"}};
        // The test is on raw, not value, because value already holds the empty text fallback for
        // these keys. For example, raw without header_business_name takes the store's name field,
        // or store.name() when that field gives nothing; the other keys default to an empty
        // string.
        for (String[] pair : fromStore) {
            if (raw == null || !raw.hasNonNull(pair[0])) {
                value.put(pair[0], Json.text(store.fields(), pair[1],
                        pair[1].equals("name") ? store.name() : ""));
            }
        }
        if (raw == null || !raw.hasNonNull("contact_website")) {
            value.put("contact_website", Json.text(store.fields(), "website", store.website()));
        }
        return value;
    }

    /** Applies the user's edits onto the freshly loaded config, rejecting conflicting concurrent changes. */
    public static ObjectNode merge(ObjectNode expected, ObjectNode draft, ObjectNode fresh) {
        // A three-way merge per field. A field whose draft equals expected keeps fresh's value. An
        // edited field takes the draft unless fresh has moved away from expected to a value other
        // than the draft: with expected A, draft B and fresh C it throws, while fresh A or B is
        // accepted. Keys outside FIELDS always come from fresh.
        ObjectNode result = fresh.deepCopy();
        for (Field field : FIELDS) {
            if (Objects.equals(expected.get(field.key()), draft.get(field.key()))) continue;
            if (!Objects.equals(expected.get(field.key()), fresh.get(field.key()))
                    && !Objects.equals(draft.get(field.key()), fresh.get(field.key()))) {
                throw new IllegalArgumentException(field.title() + " changed elsewhere. Reload before saving.");
            }
            result.set(field.key(), draft.get(field.key()));
        }
        // Validation runs on the merged result, so a value that came from fresh can also cause the
        // save to be rejected.
        validate(result);
        return result;
    }

    /**
     * Stops at the first problem and throws an IllegalArgumentException carrying a user-facing
     * message.
     */
    public static void validate(ObjectNode config) {
        // A missing key reads as an empty string, so a config without a business name is rejected.
        if (config.path("header_business_name").asText().isBlank())
            throw new IllegalArgumentException("Enter the business name for your receipts.");
        for (Field field : FIELDS) {
            JsonNode value = config.path(field.key());
            // A missing key yields a MissingNode, which fails both the boolean test and the choice
            // test, because no choice list contains an empty string. Every FLAG and CHOICE key
            // must therefore be present.
            if (field.kind() == Kind.FLAG && !value.isBoolean())
                throw new IllegalArgumentException("Choose whether to enable " + field.title().toLowerCase() + ".");
            if (field.kind() == Kind.CHOICE && !field.choices().contains(value.asText()))
                throw new IllegalArgumentException("Choose a supported " + field.title().toLowerCase() + ".");
            // The limit applies to any textual value, including CHOICE values; non-text values are
            // not length-checked.
            int limit = field.kind() == Kind.LONG_TEXT ? 4000 : 500;
            if (value.isTextual() && value.asText().length() > limit)
                throw new IllegalArgumentException("Keep " + field.title().toLowerCase()
                        + " within " + limit + " characters.");
        }
    }

    public static String money(BigDecimal amount, String currency, JsonNode config) {
        // Any position other than "after", including a missing key, uses Money.format with the
        // currency.
        if (!config.path("content_currency_position").asText().equals("after"))
            return Money.format(amount, currency);
        // A null amount is handled here only on the "after" path. On the other path it is passed
        // straight to Money.format.
        if (amount == null) return "—";
        String symbol = Money.symbol(currency);
        // Formats the number with an empty currency argument and appends the symbol after a space,
        // or nothing when the symbol is blank.
        return Money.format(amount, "")
                + (symbol.isBlank() ? "" : " " + symbol);
    }

    /**
     * Returns an empty string when the QR code is off or no usable link exists. Each candidate
     * link must pass webUrl.
     */
    public static String qrUrl(JsonNode config, Defaults store) {
        if (!config.path("footer_show_qr_code").asBoolean()) return "";
        String type = config.path("footer_qr_code_type").asText("website");
        // The config website wins, and the store website is the fallback.
        if (type.equals("website")) {
            String website = Json.text(config, "contact_website");
            return StoreSettingsDocument.webUrl(website) ? website
                    : StoreSettingsDocument.webUrl(store.website()) ? store.website() : "";
        }
        // A social handle is used only if it is itself a full http(s) URL.
        if (type.equals("social")) {
            String handle = Json.text(config, "contact_social_handle");
            return StoreSettingsDocument.webUrl(handle) ? handle : "";
        }
        // The feedback type, and any unknown type, never produces a link.
        return "";
    }

    public static String qrNotice(JsonNode config, Defaults store) {
        // Warns only when the QR code is on but qrUrl found nothing. Feedback gets its own message
        // because qrUrl never returns a link for it.
        if (!config.path("footer_show_qr_code").asBoolean() || !qrUrl(config, store).isBlank()) return "";
        return config.path("footer_qr_code_type").asText().equals("feedback")
                ? "Feedback QR has no configured destination. Choose Website or a full social link to print a working code."
                : "Add a full website or social URL to print the QR code.";
    }
}
