/*
 * Checks an incoming print job document against the paired station and the local printer setup,
 * and turns it into an enriched job that the label or receipt renderers can print. validate is the
 * entry point: it checks the top-level fields, resolves the printer profile and compares its
 * version hash with the one the client sent, then checks the barcode label or receipt order. It
 * finishes by copying the input and attaching underscore-prefixed snapshots (_profile, _store,
 * _receiptConfig, _receiptBranding). label and receipt read only that enriched shape, so they must
 * run on validate's output. Every rejection is thrown as a SharedPrintAgent.Problem carrying an
 * HTTP-style status and a code.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.products.model.LabelItem;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.shared.format.Money;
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

/** Wire-document validation and profile/version bindings. */
final class SharedPrintDocument {
  private SharedPrintDocument() {}

  /**
   * Any purpose other than "RECEIPT" maps to the label printer, so callers must have already
   * limited purpose to RECEIPT or BARCODE.
   */
  static ObjectNode profile(LocalStore local, String purpose) {
    PrinterPurpose kind = purpose.equals("RECEIPT") ? PrinterPurpose.RECEIPTS : PrinterPurpose.LABELS;
    return namedProfile(local, purpose, local.preferredPrinter(kind));
  }

  /**
   * Picks the first configured output whose wire purpose and id both match. If none matches, the
   * printer name is empty, which validate later rejects with 409 PRINTER_REQUIRED.
   */
  static ObjectNode profile(LocalStore local, String purpose, String profileId) throws IOException {
    String name = local.printerOutputs().stream()
        .filter(p -> p.wirePurpose().equals(purpose) && p.id().equals(profileId))
        .map(LocalStore.PrinterOutput::printer).findFirst().orElse("");
    return namedProfile(local, purpose, name);
  }

  private static ObjectNode namedProfile(LocalStore local, String purpose, String name) {
    PrinterPurpose kind = purpose.equals("RECEIPT") ? PrinterPurpose.RECEIPTS : PrinterPurpose.LABELS;
    // The third argument 203 is passed straight to printerSettings as given.
    PrinterSettings p = local.printerSettings(kind, name, 203);
    ObjectNode profile = Json.MAPPER.createObjectNode()
        .put("printer", name)
        .put("width", p.widthMm())
        .put("height", p.heightMm())
        .put("dpi", p.dpi())
        .put("upsideDown", p.upsideDown())
        .put("right", p.rightMm())
        .put("down", p.downMm());
    // The hash is taken over the JSON text before "version" is added, so it covers the printer
    // name and all six settings in this field order. Changing any one of them changes the version
    // that clients must echo back as profileVersion.
    profile.put("version", SharedPrintCrypto.hash(profile.toString().getBytes(StandardCharsets.UTF_8)));
    return profile;
  }

  /**
   * Rebuilds settings from a profile object made by namedProfile. A missing field reads as 0 or
   * false rather than failing.
   */
  static PrinterSettings settings(JsonNode n) {
    return new PrinterSettings(n.path("width").asInt(), n.path("height").asInt(), n.path("dpi").asInt(),
        n.path("upsideDown").asBoolean(), n.path("right").asDouble(), n.path("down").asDouble());
  }

  /**
   * The public overloads differ only in which optional values they pass. A null profileId means
   * the preferred printer is used, and a null branding means branding is derived from the
   * station's store.
   */
  static ObjectNode validate(JsonNode input, JsonNode station, LocalStore local)
      throws IOException {
    return validate(input, station, local, null, null);
  }

  static ObjectNode validate(JsonNode input, JsonNode station, LocalStore local, String profileId)
      throws IOException {
    return validate(input, station, local, profileId, null);
  }

  static ObjectNode validate(
      JsonNode input, JsonNode station, LocalStore local, String profileId,
      ReceiptBranding branding) throws IOException {
    return validate(input, station, local, profileId, branding, false);
  }

  /**
   * Same checks as validate, but the receipt order goes through authenticatedReceiptInput, which
   * checks the order's size and a few key fields instead of whitelisting every order field.
   */
  static ObjectNode validateAuthenticatedOrder(
      JsonNode input, JsonNode station, LocalStore local, String profileId,
      ReceiptBranding branding) throws IOException {
    return validate(input, station, local, profileId, branding, true);
  }

  private static ObjectNode validate(
      JsonNode input, JsonNode station, LocalStore local, String profileId,
      ReceiptBranding branding, boolean authenticatedOrder) throws IOException {
    // Rejects unknown top-level keys first, so later lookups only ever see these names. "label"
    // and "order" are optional here and are checked per purpose below.
    only(input, "version", "jobId", "storeId", "actorId", "purpose", "documentKind", "profileVersion",
        "deadline", "quantity", "label", "order");
    if (input.path("version").asInt() != 1) {
      bad("Use print protocol version 1.");
    }
    // Limiting jobId to 36 characters plus the canonical round-trip in uuid means only the
    // standard lowercase 8-4-4-4-12 form is accepted.
    uuid(text(input, "jobId", 36, true));
    // Store and actor must both match the pairing; either mismatch gives 403 before the purpose is
    // even examined.
    if (!text(input, "storeId", 80, true).equals(station.path("store").path("id").asText())
        || !text(input, "actorId", 80, true).equals(station.path("actorId").asText())) {
      throw new SharedPrintAgent.Problem(403, "STORE_ACCESS", "This station is paired to a different store or account.");
    }
    String purpose = text(input, "purpose", 16, true);
    if (!Set.of("RECEIPT", "BARCODE").contains(purpose)) {
      bad("Choose receipt or barcode printing.");
    }
    // An optional field read as "" when absent, so a blank documentKind on a receipt job later
    // falls through to the normal receipt renderer.
    String documentKind = text(input, "documentKind", 20, false);
    if (purpose.equals("BARCODE") && !documentKind.isBlank()) {
      bad("A barcode job cannot select a receipt document kind.");
    }
    if (purpose.equals("RECEIPT") && !documentKind.isBlank()
        && !Set.of("RECEIPT", "REQUISITION").contains(documentKind)) {
      bad("Choose receipt or requisition document kind.");
    }
    // Station permission flags are checked per purpose: "receipts" for RECEIPT and "labels" for
    // BARCODE.
    if (!station.path(purpose.equals("RECEIPT") ? "receipts" : "labels").asBoolean()) {
      throw new SharedPrintAgent.Problem(403, "PURPOSE_DENIED", "This print purpose is not permitted for the station account.");
    }
    // Receipts allow exactly one copy, while barcode jobs allow 1 to 100. A value of 101 or 2.5 is
    // rejected.
    integer(input, "quantity", 1, purpose.equals("RECEIPT") ? 1 : 100);
    // The profile is rebuilt from current local settings on every validation, so a stale
    // profileVersion from the client fails the equality check below.
    ObjectNode profile = profileId == null ? profile(local, purpose) : profile(local, purpose, profileId);
    if (profile.path("printer").asText().isBlank()) {
      throw new SharedPrintAgent.Problem(409, "PRINTER_REQUIRED", "Choose a " + purpose.toLowerCase(java.util.Locale.ROOT) + " printer in desktop Printer setup.");
    }
    if (!profile.path("version").asText().equals(text(input, "profileVersion", 80, true))) {
      throw new SharedPrintAgent.Problem(409, "PROFILE_CHANGED", "The paper or printer settings changed. Refresh the station before printing.");
    }
    // Only the deadline's presence as a long integer is checked here. Its value is kept as given
    // in the copied output.
    if (!input.path("deadline").isIntegralNumber() || !input.path("deadline").canConvertToLong()) {
      bad("A print deadline is required.");
    }
    // Works on a deep copy so the caller's input node is never modified while the underscore
    // fields are attached.
    ObjectNode output = input.deepCopy();
    output.set("_profile", profile);
    output.set("_store", station.path("store").deepCopy());
    if (profileId != null) {
      output.put("_profileId", profileId);
    }
    output.set("_receiptConfig", station.path("receiptConfig").deepCopy());
    if (purpose.equals("BARCODE")) {
      if (input.has("order")) {
        bad("A barcode job cannot contain an order.");
      }
      JsonNode label = input.path("label");
      only(label, "title", "variant", "barcode", "sku", "price", "options");
      text(label, "title", 160, true);
      text(label, "variant", 120, false);
      text(label, "barcode", 80, true);
      text(label, "sku", 80, false);
      if (label.has("price")) {
        decimal(label, "price", true);
      }
      // A missing or non-object options node fails only(), so every barcode job must include an
      // options object, even an empty one.
      JsonNode options = label.path("options");
      only(options, "name", "price", "sku", "numbers", "store");
      java.util.Iterator<String> names = options.fieldNames();
      while (names.hasNext()) {
        if (!options.path(names.next()).isBoolean()) {
          bad("Label options must be true or false.");
        }
      }
      // Renders the label once during validation so layout errors reported by the renderer become
      // 422 responses instead of print-time failures.
      LabelRenderer.Result rendered = label(output);
      if (!rendered.valid()) {
        bad(rendered.error());
      }
    } else {
      if (input.has("label")) {
        bad("A receipt job cannot contain a barcode document.");
      }
      // The normalized order replaces the raw one in the output, so renderers see decimals parsed
      // by decimal() rather than the client's original text.
      ObjectNode order = authenticatedOrder
          ? authenticatedReceiptInput(input.path("order")) : receiptInput(input.path("order"));
      output.set("order", order);
      // Branding is stored as a snapshot so that receipt() can render later with the same branding
      // even if the store's configuration changes.
      ReceiptBranding resolved = branding == null
          ? CloudReceiptConfig.branding(CloudStore.from(output.path("_store"))) : branding;
      output.set("_receiptBranding", RemoteReceiptBranding.snapshot(resolved));
      // The rendered document is discarded. Any exception thrown by the render propagates out of
      // validate and rejects the job.
      receipt(output);
    }
    return output;
  }

  /**
   * Option defaults apply when a flag is absent: name and numbers are shown, while price, sku and
   * store are hidden. A missing variant prints as "Standard product".
   */
  static LabelRenderer.Result label(JsonNode job) {
    JsonNode label = job.path("label");
    JsonNode options = label.path("options");
    PrinterSettings p = settings(job.path("_profile"));
    // The price string was already checked by decimal() during validation, so BigDecimal parsing
    // here relies on that check having run first.
    String price = label.has("price") ? Money.format(new java.math.BigDecimal(label.path("price").asText()), job.path("_store").path("currency_code").asText()) : "";
    return LabelRenderer.render(label.path("title").asText(), job.path("_store").path("name").asText(),
        new LabelItem(label.path("variant").asText("Standard product"), label.path("barcode").asText(), label.path("sku").asText(), price),
        new LabelRenderer.Options(p.widthMm(), p.heightMm(), options.path("name").asBoolean(true),
            options.path("price").asBoolean(false), options.path("sku").asBoolean(false),
            options.path("numbers").asBoolean(true), options.path("store").asBoolean(false)),
        p.dpi());
  }

  /**
   * Prefers the branding snapshot saved by validate and falls back to the store's current branding
   * only when the snapshot is absent.
   */
  static SaleReceipt.Document receipt(JsonNode job) throws IOException {
    ReceiptBranding resolved = job.has("_receiptBranding")
        ? RemoteReceiptBranding.restore(job.path("_receiptBranding"))
        : CloudReceiptConfig.branding(CloudStore.from(job.path("_store")));
    // Only an exact "REQUISITION" selects the requisition layout. A missing, blank or "RECEIPT"
    // kind renders a sale receipt with the same arguments.
    return job.path("documentKind").asText("RECEIPT").equals("REQUISITION")
        ? SaleReceipt.renderRequisition(
        job.path("order"),
        resolved,
        job.path("_receiptConfig"),
        settings(job.path("_profile")),
        20,
        8_000_000L
    ) : SaleReceipt.render(
        job.path("order"),
        resolved,
        job.path("_receiptConfig"),
        settings(job.path("_profile")),
        20,
        8_000_000L
    );
  }

  /**
   * Whitelists every order field, parses all money fields into BigDecimal, checks that the balance
   * is consistent, and normalizes the items and payments arrays in the copied order.
   */
  private static ObjectNode receiptInput(JsonNode input) throws IOException {
    only(input, "reference", "order_date", "currency_code", "items", "customer", "staff", "subtotal",
        "total_discount", "loyalty_discount", "vat", "applied_vat_rate", "delivery_charge", "total",
        "total_paid", "balance", "manual_payments");
    text(input, "reference", 100, true);
    text(input, "order_date", 64, true);
    if (!com.alnomex.desktop.shared.format.Money.code(text(input, "currency_code", 8, true)).matches("[A-Z]{3}")) {
      bad("Use a three-letter receipt currency code.");
    }
    ObjectNode order = input.deepCopy();
    // total, total_paid and balance are forced to be parsed even when absent, and decimal()
    // rejects a missing value, so these three fields are in effect required. The other money
    // fields are parsed only if present.
    for (String key : List.of("subtotal", "total_discount", "loyalty_discount", "vat", "applied_vat_rate", "delivery_charge", "total", "total_paid", "balance")) {
      if (input.has(key) || Set.of("total", "total_paid", "balance").contains(key)) {
        order.put(key, decimal(input, key, true));
      }
    }
    // The expected balance is never negative. For total 10.00 and paid 4.00 it is 6.00, so a
    // balance of 6.005 passes with a 0.005 gap. For total 10 and paid 12 it is 0, so a sent
    // balance of 2.00 fails.
    BigDecimal balance = order.path("total").decimalValue().subtract(order.path("total_paid").decimalValue()).max(BigDecimal.ZERO);
    if (balance.subtract(order.path("balance").decimalValue()).abs().compareTo(new BigDecimal("0.01")) > 0) {
      bad("Receipt total, paid amount and balance do not agree.");
    }
    JsonNode items = input.path("items");
    // The item count must be between 1 and 100; a non-array value such as an object is rejected as
    // well.
    if (!items.isArray() || items.isEmpty() || items.size() > 100) {
      bad("A receipt needs 1–100 items.");
    }
    ArrayNode normalized = order.putArray("items");
    for (JsonNode item : items) {
      only(item, "product_name", "combination_name", "product_code", "price", "qty");
      text(item, "product_name", 160, true);
      text(item, "combination_name", 120, false);
      text(item, "product_code", 80, false);
      BigDecimal qty = decimal(item, "qty", true);
      // Quantities must be above zero and at most 100000. decimal() has already rejected signs, so
      // this mainly rejects 0 and values over the cap.
      if (qty.signum() <= 0 || qty.compareTo(new BigDecimal("100000")) > 0) {
        bad("Receipt quantities must be positive and bounded.");
      }
      ObjectNode value = item.deepCopy();
      value.put("price", decimal(item, "price", true));
      value.put("qty", qty);
      normalized.add(value);
    }
    // Customer and staff are optional, but when present they may contain only the two name fields,
    // and both names may be absent.
    for (String person : List.of("customer", "staff")) {
      if (input.has(person)) {
        only(input.path(person), "first_name", "last_name");
        text(input.path(person), "first_name", 100, false);
        text(input.path(person), "last_name", 100, false);
      }
    }
    // Each payment is copied with its amount replaced by the parsed decimal. An empty array is
    // accepted and yields an empty list.
    if (input.has("manual_payments")) {
      JsonNode payments = input.path("manual_payments");
      if (!payments.isArray() || payments.size() > 20) {
        bad("A receipt supports up to 20 payment entries.");
      }
      ArrayNode result = order.putArray("manual_payments");
      for (JsonNode payment : payments) {
        only(payment, "payment_mode", "amount");
        text(payment, "payment_mode", 80, true);
        ObjectNode value = payment.deepCopy();
        value.put("amount", decimal(payment, "amount", true));
        result.add(value);
      }
    }
    return order;
  }

  /**
   * Checks only the object shape, the size limit, reference, currency code and item count. All
   * other fields are copied as given.
   */
  private static ObjectNode authenticatedReceiptInput(JsonNode input) throws IOException {
    if (!input.isObject()) {
      bad("This order does not contain printable receipt details.");
    }
    // The size is measured on the serialized JSON bytes, so the 1,000,000 limit counts encoded
    // UTF-8 length, not characters.
    byte[] encoded = Json.MAPPER.writeValueAsBytes(input);
    try {
      if (encoded.length > 1_000_000) {
        throw new SharedPrintAgent.Problem(413, "JOB_TOO_LARGE", "This order is too large for the protected print queue.");
      }
    } finally {
      // The temporary encoding is zeroed whether or not the size check throws.
      Arrays.fill(encoded, (byte) 0);
    }
    text(input, "reference", 100, true);
    if (!com.alnomex.desktop.shared.format.Money.code(text(input, "currency_code", 8, true)).matches("[A-Z]{3}")) {
      bad("Use a three-letter receipt currency code.");
    }
    JsonNode items = input.path("items");
    if (!items.isArray() || items.isEmpty() || items.size() > 100) {
      bad("A receipt needs 1–100 items.");
    }
    // The cast cannot fail here because non-objects were rejected at the start of the method.
    return ((ObjectNode) input).deepCopy();
  }

  /**
   * A round trip through UUID detects non-canonical forms: uppercase hex, or short groups such as
   * "1-1-1-1-1", parse but print back differently and are rejected.
   */
  static void uuid(String value) throws IOException {
    try {
      if (!UUID.fromString(value).toString().equals(value)) {
        bad("Use a canonical UUID job ID.");
      }
    } catch (IllegalArgumentException ex) {
      bad("Use a UUID job ID.");
    }
  }

  /**
   * Returns the validated string. A missing optional key yields "", but an explicit JSON null or a
   * number is rejected even when optional. Length is counted in UTF-16 chars, and any ISO control
   * character, including a newline or tab, fails.
   */
  static String text(JsonNode node, String key, int max, boolean required) throws IOException {
    JsonNode value = node.path(key);
    if (value.isMissingNode() && !required) {
      return "";
    }
    if (!value.isTextual()) {
      bad(key + " must be text.");
    }
    String text = value.asText();
    if (text.length() > max || (required && text.isBlank())
        || text.chars().anyMatch(c -> Character.isISOControl(c))) {
      bad("Invalid " + key + ".");
    }
    return text;
  }

  /**
   * Accepts only whole JSON numbers that fit in an int and lie within min..max inclusive. Text
   * such as "3" fails the integral check.
   */
  static int integer(JsonNode node, String key, int min, int max) throws IOException {
    JsonNode n = node.path(key);
    if (!n.isIntegralNumber() || !n.canConvertToInt() || n.intValue() < min || n.intValue() > max) {
      bad(key + " must be between " + min + " and " + max + ".");
    }
    return n.intValue();
  }

  /**
   * Requires an object whose keys are all in the allowed set. Missing allowed keys are not checked
   * here; an object with no fields passes.
   */
  static void only(JsonNode node, String... keys) throws IOException {
    if (!node.isObject()) {
      bad("Expected a print document object.");
    }
    Set<String> allowed = Set.of(keys);
    java.util.Iterator<String> names = node.fieldNames();
    while (names.hasNext()) {
      if (!allowed.contains(names.next())) {
        bad("The print document contains unsupported fields.");
      }
    }
  }

  /**
   * Accepts text or a number whose text form has up to 12 integer digits and up to 4 fraction
   * digits, with no sign or exponent. "12.50" passes, while "-1", "1.23456" and a missing value
   * ("") fail.
   */
  private static BigDecimal decimal(JsonNode node, String key, boolean positive) throws IOException {
    JsonNode n = node.path(key);
    String value = n.asText();
    if ((!n.isTextual() && !n.isNumber()) || !value.matches("[0-9]{1,12}(?:\\.[0-9]{1,4})?")) {
      bad("Invalid decimal value for " + key + ".");
    }
    return new BigDecimal(value);
  }

  /**
   * Each validation failure in this class goes through here as status 422 with code
   * INVALID_DOCUMENT; it never returns normally.
   */
  static void bad(String message) throws IOException {
    throw new SharedPrintAgent.Problem(422, "INVALID_DOCUMENT", message);
  }
}
