/*
 * Builds the JSON print job for one order's receipt. The envelope is fixed at version 1, purpose
 * RECEIPT and quantity 1, and carries the request's job, store and deadline. Under "order" it
 * holds a copy of the order data with the reference, a text order_date and a currency code added.
 * Any source that is not an object, has no usable date or has no non-empty items array makes it
 * throw IOException.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;

final class PusherOrderReceipt {
  private PusherOrderReceipt() {
  }

  static ObjectNode document(
    final PusherPrintRequest request,
    final String actorId,
    final OrderRecord record,
    final String profileVersion
  ) throws IOException {
    final JsonNode source = record.data;
    final ObjectNode out = Json.MAPPER.createObjectNode()
      .put("version", 1)
      .put("jobId", request.jobId())
      .put("storeId", request.storeId())
      .put("actorId", actorId)
      .put("purpose", "RECEIPT")
      .put("profileVersion", profileVersion)
      .put("deadline", request.deadline())
      .put("quantity", 1);
    if (!source.isObject()) {
      throw new IOException("This order does not include printable receipt details.");
    }
    // The copy keeps the puts below from changing the record's own data.
    final ObjectNode order = (ObjectNode) source.deepCopy();
    order.put("reference", record.reference());
    // A non-null order_date is preferred over createdAt. A numeric date such as 1700000000 becomes
    // the text "1700000000". Any other type becomes blank and is rejected.
    final JsonNode date = source.hasNonNull("order_date")
      ? source.path("order_date")
      : source.path("createdAt");
    final String orderDate = date.isTextual()
      ? date.asText()
      : date.isNumber()
        ? date.asText()
        : "";
    if (orderDate.isBlank()) {
      throw new IOException("This order does not include its receipt date.");
    }
    order
      .put("order_date", orderDate)
      .put("currency_code", Money.code(record.currency()));
    if (!source.path("items").isArray() || source.path("items").isEmpty()) {
      throw new IOException("This order does not include receipt items.");
    }
    out.set("order", order);
    return out;
  }
}
