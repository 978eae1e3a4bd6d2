/*
 * Checks an incoming print job against a strict field whitelist, the paired station's store,
 * account and permissions, and the local printer profile, then renders the document once to prove
 * it can be printed. The `profile` methods build a printer profile whose "version" is a hash of
 * its contents, and `validate` requires the job's profileVersion to match it. `validate` returns a
 * deep copy of the job with underscore fields added (_profile, _store, _receiptConfig,
 * _receiptBranding, _profileId). `label`, `sample`, `orderOptions` and `receipt` read those fields
 * back, each inside the job's locale. Rejections are thrown as `SharedPrintAgent.Problem` with an
 * HTTP-style status, and `bad` is the 422 case.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.products.model.LabelItem;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/// Strict print protocol and document verifier/renderer.
final class SharedPrintDocument {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SharedPrintDocument() {
    }

    /// Builds the profile of the preferred printer for the given purpose.
    static ObjectNode profile(final LocalStore local, final String purpose) {
        // Maps "RECEIPT" to the receipts printer and any other purpose to the labels printer, then
        // uses the preferred printer for that kind.
        return namedProfile(local, purpose, local.preferredPrinter(
                purpose.equals("RECEIPT") ? PrinterPurpose.RECEIPTS : PrinterPurpose.LABELS));
    }

    /// Resolves one specific output. An unknown or mismatched id yields an empty printer name.
    static ObjectNode profile(final LocalStore local, final String purpose, final String profileId)
            throws IOException {
        // The first output whose wire purpose and id both match wins. When nothing matches, the
        // empty name flows into the profile, and `validate` then rejects it with PRINTER_REQUIRED.
        final String printer = local.printerOutputs().stream()
                .filter(output -> output.wirePurpose().equals(purpose) && output.id().equals(profileId))
                .map(LocalStore.PrinterOutput::printer)
                .findFirst()
                .orElse("");
        return namedProfile(local, purpose, printer);
    }

    private static ObjectNode namedProfile(final LocalStore local, final String purpose, final String printer) {
        final PrinterPurpose kind = purpose.equals("RECEIPT")
                ? PrinterPurpose.RECEIPTS : PrinterPurpose.LABELS;
        final PrinterSettings printerSettings = local.printerSettings(kind, printer, 203);
        final ObjectNode profile = Json.MAPPER.createObjectNode()
                .put("printer", printer)
                .put("width", printerSettings.widthMm()).put("height", printerSettings.heightMm())
                .put("dpi", printerSettings.dpi()).put("upsideDown", printerSettings.upsideDown())
                .put("right", printerSettings.rightMm()).put("down", printerSettings.downMm());
        // The hash is taken before "version" is added, so it covers only the printer name and the
        // six settings in insertion order. For example, changing the width from 80 to 58 gives a
        // new hash, and a job still carrying the old profileVersion fails with PROFILE_CHANGED.
        profile.put("version", SharedPrintCrypto.hash(profile.toString().getBytes(StandardCharsets.UTF_8)));
        return profile;
    }

    /**
     * Rebuilds settings from a profile node. Any missing field reads as 0 or false through the
     * path defaults.
     */
    static PrinterSettings settings(final JsonNode profile) {
        return new PrinterSettings(profile.path("width").asInt(), profile.path("height").asInt(),
                profile.path("dpi").asInt(), profile.path("upsideDown").asBoolean(),
                profile.path("right").asDouble(), profile.path("down").asDouble());
    }

    static ObjectNode validate(final JsonNode input, final JsonNode station, final LocalStore local)
            throws IOException {
        // Uses the preferred printer and store-derived branding, and applies the full order check.
        return validate(input, station, local, null, null);
    }

    static ObjectNode validate(final JsonNode input, final JsonNode station, final LocalStore local,
            final String receiptProfileId) throws IOException {
        return validate(input, station, local, receiptProfileId, null);
    }

    static ObjectNode validate(final JsonNode input, final JsonNode station, final LocalStore local,
            final String receiptProfileId, final ReceiptBranding branding) throws IOException {
        return validate(input, station, local, receiptProfileId, branding, false);
    }

    /// Validates a receipt order from the authenticated account API with the lighter order check.
    static ObjectNode validateAuthenticatedOrder(final JsonNode input, final JsonNode station,
            final LocalStore local, final String receiptProfileId, final ReceiptBranding branding)
            throws IOException {
        // The true flag makes receipts without receiptModelVersion go through
        // `authenticatedReceiptInput` instead of the full `receiptInput` check.
        return validate(input, station, local, receiptProfileId, branding, true);
    }

    private static ObjectNode validate(final JsonNode input, final JsonNode station, final LocalStore local,
            final String receiptProfileId, final ReceiptBranding networkBranding,
            final boolean accountReceiptOrder) throws IOException {
        // Any top-level key outside this list is rejected. This includes underscore names, so a
        // client cannot supply the _profile or _store fields that are added later.
        only(input, "version", "jobId", "storeId", "actorId", "purpose", "documentKind",
                "profileVersion", "deadline", "quantity", "label", "order", "receiptModelVersion",
                "receiptContextVersion", "language");
        // A missing version reads as 0 and is rejected like any other value.
        if (input.path("version").asInt() != 1) {
            bad("Use print protocol version 1.");
        }
        uuid(text(input, "jobId", 36, true));
        // Both the store id and the actor id must equal the station's paired values. A mismatch is
        // a 403, not a 422.
        if (!text(input, "storeId", 80, true).equals(station.path("store").path("id").asText())
                || !text(input, "actorId", 80, true).equals(station.path("actorId").asText())) {
            throw new SharedPrintAgent.Problem(403, "STORE_ACCESS",
                    "This station is paired to a different store or account.");
        }
        final String purpose = text(input, "purpose", 16, true);
        final boolean savedReceiptModel = input.has("receiptModelVersion");
        final int savedReceiptModelVersion = input.path("receiptModelVersion").asInt();
        // A receiptModelVersion is accepted only for receipt jobs, only as the integer 2 or 3, and
        // only with one of the listed document kinds. An absent documentKind counts as RECEIPT.
        // This check runs before the purpose itself is validated.
        if (savedReceiptModel && (!purpose.equals("RECEIPT")
                || !input.path("receiptModelVersion").isIntegralNumber()
                || !Set.of(2, 3).contains(savedReceiptModelVersion)
                || !Set.of("RECEIPT", "REQUISITION", "DINING_SESSION",
                "REGISTER_REPORT", "ORDER_OPTIONS", "RECEIPT_SAMPLE")
                .contains(input.path("documentKind").asText("RECEIPT")))) {
            bad("Unsupported receipt model.");
        }
        // A context version without a saved model has nothing to be compared against, so it is
        // refused.
        if (!savedReceiptModel && input.has("receiptContextVersion")) {
            bad("Unsupported receipt context.");
        }
        if (!Set.of("RECEIPT", "BARCODE").contains(purpose)) {
            bad("Choose receipt or barcode printing.");
        }
        // The document kind is optional, and when it is missing the result is blank.
        final String receiptKind = text(input, "documentKind", 20, false);
        if (purpose.equals("BARCODE") && !receiptKind.isBlank()) {
            bad("A barcode job cannot select a receipt document kind.");
        }
        if (purpose.equals("RECEIPT") && !receiptKind.isBlank()
                && !Set.of("RECEIPT", "REQUISITION", "DINING_SESSION",
                "REGISTER_REPORT", "ORDER_OPTIONS", "RECEIPT_SAMPLE").contains(receiptKind)) {
            bad("Choose receipt or requisition document kind.");
        }
        // These four kinds are only rendered from the saved model, which is validated by
        // `RemoteReceiptDocument`.
        if (Set.of("DINING_SESSION", "REGISTER_REPORT", "ORDER_OPTIONS",
                "RECEIPT_SAMPLE").contains(receiptKind) && !savedReceiptModel) {
            bad("This document requires the current print model.");
        }
        // Reads the station's "receipts" or "labels" permission flag. A missing flag reads as
        // false and is denied.
        if (!station.path(purpose.equals("RECEIPT") ? "receipts" : "labels").asBoolean()) {
            throw new SharedPrintAgent.Problem(403, "PURPOSE_DENIED",
                    "This print purpose is not permitted for the station account.");
        }
        // The upper bound is 1 for a receipt, 20 for ORDER_OPTIONS and 100 for a barcode, so
        // quantity 2 on a plain receipt is rejected.
        integer(input, "quantity", 1,
                purpose.equals("RECEIPT")
                        ? "ORDER_OPTIONS".equals(receiptKind) ? 20 : 1 : 100);
        // A null profile id falls back to the preferred printer. Otherwise only the named output
        // is used.
        final ObjectNode profile = receiptProfileId == null ? profile(local, purpose)
                : profile(local, purpose, receiptProfileId);
        if (profile.path("printer").asText().isBlank()) {
            throw new SharedPrintAgent.Problem(409, "PRINTER_REQUIRED",
                    "Choose a " + purpose.toLowerCase(Locale.ROOT)
                            + " printer in desktop Printer setup.");
        }
        // The job must carry the hash of the current profile, which proves it was prepared against
        // these exact paper settings.
        if (!profile.path("version").asText().equals(text(input, "profileVersion", 80, true))) {
            throw new SharedPrintAgent.Problem(409, "PROFILE_CHANGED",
                    "The paper or printer settings changed. Refresh the station before printing.");
        }
        // Only the deadline's shape is checked here: an integral number that fits in a long. Its
        // value is not compared with the time.
        if (!input.path("deadline").isIntegralNumber()
                || !input.path("deadline").canConvertToLong()) {
            bad("A print deadline is required.");
        }
        // At most five characters, lowercased, so "FR" is accepted as "fr". A blank value is
        // stored as "en" below.
        final String language = text(input, "language", 5, false).toLowerCase(Locale.ROOT);
        if (!language.isBlank() && !Set.of("en", "fr").contains(language)) {
            bad("Choose a supported document language.");
        }
        // Model version 3 makes the language mandatory, while version 2 may omit it.
        if (savedReceiptModel && savedReceiptModelVersion >= 3 && language.isBlank()) {
            bad("A document language is required.");
        }
        // Works on a copy so the caller's input is left unchanged. The underscore fields added
        // below are what the renderers read.
        final ObjectNode validated = input.deepCopy();
        validated.put("language", language.isBlank() ? "en" : language);
        validated.set("_profile", profile);
        validated.set("_store", station.path("store").deepCopy());
        if (receiptProfileId != null) validated.put("_profileId", receiptProfileId);
        validated.set("_receiptConfig", station.path("receiptConfig").deepCopy());
        if (purpose.equals("BARCODE")) {
            if (input.has("order")) bad("A barcode job cannot contain an order.");
            final JsonNode label = input.path("label");
            // A missing label is not an object, so this call rejects it. The same holds for a
            // missing options object below.
            only(label, "title", "variant", "barcode", "sku", "price", "options");
            text(label, "title", 160, true);
            text(label, "variant", 120, false);
            text(label, "barcode", 80, true);
            text(label, "sku", 80, false);
            // The price is optional, but when present it must pass the unsigned decimal pattern.
            if (label.has("price")) decimal(label, "price", true);
            final JsonNode options = label.path("options");
            only(options, "name", "price", "sku", "numbers", "store");
            final Iterator<String> fields = options.fieldNames();
            // Every option that is present must be a JSON boolean. Options left out take their
            // defaults in `labelLocalized`.
            while (fields.hasNext()) if (!options.path(fields.next()).isBoolean())
                bad("Label options must be true or false.");
            // Renders the label now so that a layout failure reaches the caller as a 422 carrying
            // the renderer's own message.
            final LabelRenderer.Result rendered = label(validated);
            if (!rendered.valid()) bad(rendered.error());
        } else {
            if (input.has("label")) bad("A receipt job cannot contain a barcode document.");
            // A saved model is checked by `RemoteReceiptDocument`. An account order gets the
            // lighter size and shape check, and any other job gets the full field-by-field check.
            final ObjectNode order = savedReceiptModel
                    ? RemoteReceiptDocument.validate(input.path("order"),
                    input.path("documentKind").asText("RECEIPT"))
                    : accountReceiptOrder ? authenticatedReceiptInput(input.path("order"))
                    : receiptInput(input.path("order"));
            validated.set("order", order);
            // A register report must belong to the store the job names.
            if ("REGISTER_REPORT".equals(receiptKind)
                    && !input.path("storeId").asText().equals(
                    order.path("register").path("store_id").asText())) {
                bad("This register belongs to another store.");
            }
            // Branding passed in from the network takes precedence. Without it, branding is
            // derived from the station's store.
            final var branding = networkBranding == null
                    ? CloudReceiptConfig.branding(CloudStore.from(validated.path("_store")))
                    : networkBranding;
            // For saved models, the identity computed from the station's receipt config and
            // branding must equal the job's receiptContextVersion. Any style change therefore
            // forces a refresh.
            if (savedReceiptModel && !RemoteReceiptDocument.context(station.path("receiptConfig"), branding)
                    .path("identity").asText()
                    .equals(text(input, "receiptContextVersion", 100, true))) {
                throw new SharedPrintAgent.Problem(409, "PROFILE_CHANGED",
                        "The station's receipt style changed. Refresh and review the receipt before printing.");
            }
            // Stores a snapshot so that a later call to `receipt` or `orderOptions` restores this
            // same branding instead of deriving it again.
            validated.set("_receiptBranding", RemoteReceiptBranding.snapshot(branding));
            // Renders once as a final check. The result is discarded and only thrown errors
            // matter.
            if ("RECEIPT_SAMPLE".equals(receiptKind)) sample(validated);
            else if ("ORDER_OPTIONS".equals(receiptKind)) orderOptions(validated);
            else receipt(validated);
        }
        return validated;
    }

    static LabelRenderer.Result label(final JsonNode job) {
        // Renders inside the job's locale so that text and money formatting follow the job's
        // language.
        return AppLocale.withLocale(locale(job), () -> labelLocalized(job));
    }

    private static LabelRenderer.Result labelLocalized(final JsonNode job) {
        final JsonNode label = job.path("label");
        final JsonNode options = label.path("options");
        final PrinterSettings printerSettings = settings(job.path("_profile"));
        // The price is formatted in the store's currency only when present, which keeps the label
        // text empty otherwise. The text has already passed the decimal pattern, so BigDecimal
        // parses it.
        final String price = label.has("price") ? Money.format(new BigDecimal(label.path("price").asText()),
                job.path("_store").path("currency_code").asText()) : "";
        // Defaults when an option is absent: name and numbers are shown, while price, sku and
        // store are hidden. A missing variant prints as "Standard product".
        return LabelRenderer.render(
                label.path("title").asText(), job.path("_store").path("name").asText(),
                new LabelItem(label.path("variant").asText("Standard product"), label.path("barcode").asText(),
                        label.path("sku").asText(), price),
                new LabelRenderer.Options(printerSettings.widthMm(), printerSettings.heightMm(),
                        options.path("name").asBoolean(true), options.path("price").asBoolean(false),
                        options.path("sku").asBoolean(false), options.path("numbers").asBoolean(true),
                        options.path("store").asBoolean(false)), printerSettings.dpi());
    }

    static OrderDocument.Document sample(final JsonNode job) throws IOException {
        return AppLocale.withLocale(locale(job), () -> RemoteSampleDocument.render(job.path("order"),
                settings(job.path("_profile"))));
    }

    static OrderDocument.Document orderOptions(final JsonNode job) throws IOException {
        return AppLocale.withLocale(locale(job), () -> RemoteOrderDocument.render(job.path("order"),
                RemoteReceiptBranding.restore(job.path("_receiptBranding")), job.path("_receiptConfig"),
                settings(job.path("_profile"))));
    }

    static SaleReceipt.Document receipt(final JsonNode job) throws IOException {
        return AppLocale.withLocale(locale(job), () -> receiptLocalized(job));
    }

    private static SaleReceipt.Document receiptLocalized(final JsonNode job) throws IOException {
        // Prefers the snapshot taken by `validate`. Jobs without one derive branding from the
        // store node.
        final var branding = job.has("_receiptBranding")
                ? RemoteReceiptBranding.restore(job.path("_receiptBranding"))
                : CloudReceiptConfig.branding(CloudStore.from(job.path("_store")));
        // Dining sessions render the order's "session" child rather than the order itself, using
        // the order's currency code.
        if ("DINING_SESSION".equals(job.path("documentKind").asText())) {
            return SaleReceipt.renderDining(job.path("order").path("session"),
                    branding, job.path("_receiptConfig"), settings(job.path("_profile")),
                    job.path("order").path("currency_code").asText(),
                    20, 8000000L);
        }
        if ("REGISTER_REPORT".equals(job.path("documentKind").asText())) {
            return RemoteRegisterDocument.render(job.path("order"), branding, job.path("_receiptConfig"),
                    settings(job.path("_profile")));
        }
        // A missing documentKind counts as RECEIPT. Only REQUISITION gets the requisition layout,
        // and every other kind reaching this point gets the sale receipt.
        return job.path("documentKind").asText("RECEIPT").equals("REQUISITION")
                ? SaleReceipt.renderRequisition(job.path("order"), branding, job.path("_receiptConfig"),
                settings(job.path("_profile")), 20,
                8000000L)
                : SaleReceipt.render(job.path("order"), branding, job.path("_receiptConfig"),
                settings(job.path("_profile")), 20,
                8000000L);
    }

    private static java.util.Locale locale(final JsonNode job) {
        // Only "fr" selects French, and any other value, including a missing one, gives English.
        return "fr".equals(job.path("language").asText()) ? java.util.Locale.FRENCH : java.util.Locale.ENGLISH;
    }

    private static ObjectNode receiptInput(final JsonNode input) throws IOException {
        // The full check for legacy receipt orders: it whitelists fields, normalizes amounts to
        // decimals and checks that the totals agree.
        only(input, "reference", "order_date", "currency_code", "items", "customer", "staff",
                "subtotal", "total_discount", "loyalty_discount", "vat", "applied_vat_rate",
                "delivery_charge", "total", "total_paid", "balance", "manual_payments");
        text(input, "reference", 100, true);
        text(input, "order_date", 64, true);
        // The code must come out of `Money.code` as exactly three uppercase letters.
        if (!Money.code(text(input, "currency_code", 8, true)).matches("[A-Z]{3}")) {
            bad("Use a three-letter receipt currency code.");
        }
        final ObjectNode order = input.deepCopy();
        for (final String amount : List.of("subtotal", "total_discount", "loyalty_discount", "vat",
                "applied_vat_rate", "delivery_charge", "total", "total_paid", "balance")) {
            // Optional amounts are skipped when absent, while total, total_paid and balance are
            // always required.
            if (!input.has(amount) && !Set.of("total", "total_paid", "balance").contains(amount)) {
                continue;
            }
            // Replaces the raw text or number with a BigDecimal in the copy, so later readers get
            // numeric values.
            order.put(amount, decimal(input, amount, true));
        }
        // The expected balance is total minus paid, floored at zero, with a tolerance of 0.01. For
        // example, total 10.00 and paid 12.00 give an expected balance of 0, so a balance of 0.00
        // passes and 0.02 fails.
        final BigDecimal expectedBalance = order.path("total").decimalValue()
                .subtract(order.path("total_paid").decimalValue()).max(BigDecimal.ZERO);
        if (expectedBalance.subtract(order.path("balance").decimalValue()).abs()
                .compareTo(new BigDecimal("0.01")) > 0) {
            bad("Receipt total, paid amount and balance do not agree.");
        }
        final JsonNode items = input.path("items");
        // Between 1 and 100 items. A non-array, such as a missing node, fails as well.
        if (!items.isArray() || items.isEmpty() || items.size() > 100) {
            bad("A receipt needs 1–100 items.");
        }
        // Replaces the copied items array, so only items normalized by the loop end up in the
        // result.
        final ArrayNode normalizedItems = order.putArray("items");
        for (final JsonNode item : items) {
            only(item, "product_name", "combination_name", "product_code", "price", "qty");
            text(item, "product_name", 160, true);
            text(item, "combination_name", 120, false);
            text(item, "product_code", 80, false);
            final BigDecimal qty = decimal(item, "qty", true);
            // The decimal pattern already excludes signs, so this rejects 0 and anything above
            // 100000.
            if (qty.signum() <= 0 || qty.compareTo(new BigDecimal("100000")) > 0) {
                bad("Receipt quantities must be positive and bounded.");
            }
            // The cast holds because `only` has just confirmed that the item is an object.
            final ObjectNode normalizedItem = ((ObjectNode) item).deepCopy();
            normalizedItem.put("price", decimal(item, "price", true));
            normalizedItem.put("qty", qty);
            normalizedItems.add(normalizedItem);
        }
        // Customer and staff are optional, and when present they may hold only name fields.
        for (final String actor : List.of("customer", "staff")) {
            if (input.has(actor)) {
                only(input.path(actor), "first_name", "last_name");
                text(input.path(actor), "first_name", 100, false);
                text(input.path(actor), "last_name", 100, false);
            }
        }
        if (input.has("manual_payments")) {
            final JsonNode payments = input.path("manual_payments");
            // An empty array is allowed. A non-array, or more than 20 entries, is rejected before
            // the loop runs.
            if (!payments.isArray() || payments.size() > 20) bad("A receipt supports up to 20 payment entries.");
            final ArrayNode normalized = order.putArray("manual_payments");
            for (final JsonNode payment : payments) {
                only(payment, "payment_mode", "amount");
                text(payment, "payment_mode", 80, true);
                final ObjectNode item = ((ObjectNode) payment).deepCopy();
                item.put("amount", decimal(payment, "amount", true));
                normalized.add(item);
            }
        }
        return order;
    }

    private static ObjectNode authenticatedReceiptInput(final JsonNode input) throws IOException {
        if (!input.isObject()) bad("This order does not contain printable receipt details.");
        // Serializes the order only to measure its size. Anything over 1,000,000 bytes is a 413
        // rather than a 422.
        final byte[] encoded = Json.MAPPER.writeValueAsBytes(input);
        try {
            if (encoded.length > 1_000_000) throw new SharedPrintAgent.Problem(413, "JOB_TOO_LARGE",
                    "This order is too large for the protected print queue.");
        } finally {
            // Zeroes the serialized copy in the finally block, so this happens whether or not the
            // size check throws.
            Arrays.fill(encoded, (byte) 0);
        }
        text(input, "reference", 100, true);
        if (!Money.code(text(input, "currency_code", 8, true)).matches("[A-Z]{3}")) {
            bad("Use a three-letter receipt currency code.");
        }
        final JsonNode items = input.path("items");
        if (!items.isArray() || items.isEmpty() || items.size() > 100) bad("A receipt needs 1–100 items.");
        // Returns an unnormalized copy, so amounts keep whatever JSON form they arrived in.
        return ((ObjectNode) input).deepCopy();
    }

    static void uuid(final String value) throws IOException {
        try {
            // Parses the value and checks that the round trip gives back the same string.
            // `UUID.toString` is lowercase and fully padded, so uppercase or shortened forms fail
            // with the canonical message, and unparseable text fails with the other one.
            if (!UUID.fromString(value).toString().equals(value)) bad("Use a canonical UUID job ID.");
        } catch (final IllegalArgumentException exception) {
            bad("Use a UUID job ID.");
        }
    }

    static String text(final JsonNode node, final String name, final int maxLength, final boolean required)
            throws IOException {
        final JsonNode value = node.path(name);
        // A missing optional field yields "". A field that is present but not text, including JSON
        // null, is rejected.
        if (value.isMissingNode() && !required) return "";
        if (!value.isTextual()) {
            bad(name + " must be text.");
            return "";
        }
        final String text = value.asText();
        // The length is counted in UTF-16 units. Control characters, including tab and newline,
        // are rejected, and so is whitespace-only text when the field is required.
        if (text.length() > maxLength || required && text.isBlank()
                || text.chars().anyMatch(Character::isISOControl)) bad("Invalid " + name + ".");
        return text;
    }

    static int integer(final JsonNode node, final String name, final int minimum, final int maximum)
            throws IOException {
        final JsonNode value = node.path(name);
        // Both bounds are inclusive, and non-integral or out-of-int-range numbers are rejected
        // before the range is compared.
        if (!value.isIntegralNumber() || !value.canConvertToInt()
                || value.intValue() < minimum || value.intValue() > maximum) {
            bad(name + " must be between " + minimum + " and " + maximum + ".");
        }
        return value.intValue();
    }

    static void only(final JsonNode node, final String... fields) throws IOException {
        // Fails on anything that is not an object, including a missing node. Callers therefore use
        // it to require that a nested object is present.
        if (!node.isObject()) bad("Expected a print document object.");
        final Set<String> allowed = Set.of(fields);
        final Iterator<String> names = node.fieldNames();
        while (names.hasNext()) if (!allowed.contains(names.next()))
            bad("The print document contains unsupported fields.");
    }

    private static BigDecimal decimal(final JsonNode node, final String name, final boolean positive)
            throws IOException {
        final JsonNode value = node.path(name);
        final String text = value.asText();
        // Accepts a JSON string or number whose text is 1–12 digits with an optional fraction of
        // 1–4 digits. For example, "12.5" passes, while "-1", "1.23456" and exponent forms fail.
        if ((!value.isTextual() && !value.isNumber())
                || !text.matches("[0-9]{1,12}(?:\\.[0-9]{1,4})?")) bad("Invalid decimal value for " + name + ".");
        return new BigDecimal(text);
    }

    static void bad(final String message) throws IOException {
        // Always throws, so callers treat it as the end of their control flow.
        throw new SharedPrintAgent.Problem(422, "INVALID_DOCUMENT", message);
    }
}
