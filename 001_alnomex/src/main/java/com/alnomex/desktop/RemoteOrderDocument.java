/*
 * Builds the remote-print payload for an invoice or quotation with its print options, validates
 * such payloads, and renders one back into an OrderDocument. project packs the order through
 * RemoteReceiptDocument.projectOptions, adds the paper label, due-date text, address flag and bank
 * accounts, and optionally copies delivery and pickup addresses, then calls validate. render
 * re-validates the order part and reattaches the addresses. It resolves the paper label against
 * saved printer settings with paper() and passes everything to OrderDocument.render.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Builds, validates, and renders an invoice/quotation snapshot. */
final class RemoteOrderDocument {
  static final String KIND = "ORDER_OPTIONS";
  /**
   * These are the keys copied from an order's address objects, and the only keys validate accepts
   * inside them.
   */
  private static final String[] ADDRESS = {
    "first_name", "last_name", "firstname", "lastname", "name", "phone",
    "address", "city", "state", "country", "post_code", "landmark"
  };

  static ObjectNode project(OrderRecord order, OrderDocument.Options options,
    String paper) throws IOException {
    ObjectNode result = Json.MAPPER.createObjectNode()
      .put("id", order.id())
      .put("reference", order.reference())
      .put("document_type", KIND);
    result.set("order", RemoteReceiptDocument.projectOptions(order));
    ObjectNode settings = result.putObject("options")
      .put("paper", paper)
      .put("due", options.due() == null ? "" : options.due().toString())
      .put("address", options.address());
    var banks = settings.putArray("banks");
    // Each account is reduced to the three keys that validate allows in a bank entry.
    for (JsonNode account : options.bankAccounts()) banks.addObject()
      .put("bank_name", Json.text(account.path("bank"), "bank_name", Json.text(account, "bank_name")))
      .put("account_name", Json.text(account, "account_name"))
      .put("account_no", Json.text(account, "account_no", Json.text(account, "account_number")));
    // Addresses are included only when the address option is on and the order holds an object at
    // that key; only its non-null ADDRESS fields are copied.
    if (options.address()) for (String key : List.of("delivery_address", "pickup_address")) {
      if (order.data.path(key).isObject()) {
        ObjectNode address = result.putObject(key);
        for (String field : ADDRESS) if (order.data.path(key).hasNonNull(field))
          address.set(field, order.data.path(key).path(field).deepCopy());
      }
    }
    validate(result);
    return result;
  }

  static ObjectNode validate(JsonNode input) throws IOException {
    SharedPrintDocument.only(input, "id", "reference", "document_type", "order", "options",
      "delivery_address", "pickup_address");
    if (!KIND.equals(input.path("document_type").asText())) throw new IOException("The document type does not match this request.");
    String id = SharedPrintDocument.text(input, "id", 80, true);
    String reference = SharedPrintDocument.text(input, "reference", 100, true);
    String type = input.path("order").path("document_type").asText();
    // The embedded order must be an INVOICE or QUOTATION, and its id and reference must equal the
    // top-level ones.
    if (!Set.of("INVOICE", "QUOTATION").contains(type)
      || !id.equals(input.path("order").path("id").asText())
      || !reference.equals(input.path("order").path("reference").asText())) {
      throw new IOException("The invoice or quotation identity is invalid.");
    }
    RemoteReceiptDocument.validate(input.path("order"), type);
    JsonNode options = input.path("options");
    SharedPrintDocument.only(options, "paper", "due", "address", "banks");
    // Only these four labels are accepted; paper() turns them into widths.
    if (!Set.of("Saved paper", "58 mm", "80 mm", "A4").contains(SharedPrintDocument.text(options, "paper", 20, true))) {
      throw new IOException("Choose saved paper, 58 mm, 80 mm or A4.");
    }
    String due = SharedPrintDocument.text(options, "due", 10, false);
    // A blank due date means none; anything else must parse as an ISO date, and a parse failure
    // becomes an IOException.
    try { if (!due.isBlank()) LocalDate.parse(due); }
    catch (RuntimeException bad) { throw new IOException("Use a valid due date."); }
    if (!options.path("address").isBoolean()) throw new IOException("The address option is invalid.");
    // banks must be an array, even if empty, with at most 20 entries.
    if (!options.path("banks").isArray() || options.path("banks").size() > 20) throw new IOException("Choose up to 20 payment accounts.");
    for (JsonNode bank : options.path("banks")) {
      SharedPrintDocument.only(bank, "bank_name", "account_name", "account_no");
      for (String field : List.of("bank_name", "account_name", "account_no")) SharedPrintDocument.text(bank, field, 250, false);
    }
    for (String key : List.of("delivery_address", "pickup_address")) {
      if (input.has(key)) {
        SharedPrintDocument.only(input.path(key), ADDRESS);
        for (String field : ADDRESS) SharedPrintDocument.text(input.path(key), field, 1000, false);
      }
    }
    // The size limit is checked last, over the whole input, after all the structural checks.
    if (Json.MAPPER.writeValueAsBytes(input).length > 110000) {
      throw new IOException("This document is too large for remote printing. "
        + "Reduce the optional details or print locally.");
    }
    return (ObjectNode) input.deepCopy();
  }

  /**
   * Maps a paper label to a width: "Saved paper" uses the printer's width. With a saved width of
   * 80, "58 mm" gives 58, but "A4" gives 210, which is wider than 80 and throws. A4 also needs a
   * saved height of 297. A4 prints at 297 mm and 150 dpi; other widths keep the saved height and
   * dpi.
   */
  static OrderDocument.Paper paper(String choice, PrinterSettings saved) {
    int width = choice.equals("A4") ? 210 : choice.equals("58 mm") ? 58
      : choice.equals("80 mm") ? 80 : saved.widthMm();
    if (width > saved.widthMm() || (width == 210 && saved.heightMm() != 297)) {
      throw new IllegalArgumentException("Choose a printer configured for "
        + (width == 210 ? "A4" : width + " mm") + " paper, or change the paper choice.");
    }
    return new OrderDocument.Paper(width, width == 210 ? 297 : saved.heightMm(),
      width == 210 ? 150 : saved.dpi(), saved.upsideDown(), saved.rightMm(), saved.downMm());
  }

  static OrderDocument.Document render(JsonNode payload, ReceiptBranding branding,
    JsonNode config, PrinterSettings saved) throws IOException {
    // The order is re-checked with its own document_type before rendering.
    var order = RemoteReceiptDocument.validate(payload.path("order"),
      payload.path("order").path("document_type").asText());
    for (String key : List.of("delivery_address", "pickup_address")) {
      // Addresses are copied onto the validated order so OrderDocument.render finds them in the
      // order data.
      if (payload.has(key)) order.set(key, payload.path(key).deepCopy());
    }
    JsonNode settings = payload.path("options");
    var banks = new ArrayList<JsonNode>();
    settings.path("banks").forEach(banks::add);
    String due = settings.path("due").asText();
    // A blank due date is passed on as null.
    return OrderDocument.render(new OrderRecord(order), branding, config,
      new OrderDocument.Options(paper(settings.path("paper").asText(), saved),
        due.isBlank() ? null : LocalDate.parse(due),
        settings.path("address").asBoolean(), banks));
  }
}
