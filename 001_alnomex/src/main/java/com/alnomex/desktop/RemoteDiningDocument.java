/*
 * Turns a dining session JSON into a combined-bill print document and checks it. project keeps
 * only the keys in SESSION and trims table, customer and server to a few identity fields. It
 * repackages each order as a receipt through RemoteReceiptDocument.project and takes the currency
 * from the first order. It then runs validate on the result, so a built document must pass the
 * same checks as an incoming one. validate rejects unknown keys and checks the id, currency, size
 * and session shape. It returns a deep copy whose orders array holds each order as
 * RemoteReceiptDocument.validate returned it.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** Builds and validates a combined Dining bill snapshot. */
final class RemoteDiningDocument {
  static final String KIND = "DINING_SESSION";
  /**
   * These are the only keys the session object may carry: project copies just these, and validate
   * passes the same list to SharedPrintDocument.only.
   */
  private static final String[] SESSION = {
    "id", "status", "start_time", "end_time", "table",
    "customer", "server", "orders"
  };

  static ObjectNode project(JsonNode source) throws IOException {
    ObjectNode result = Json.MAPPER.createObjectNode()
      .put("id", source.path("id").asText())
      .put("reference", "Dining " + source.path("id").asText())
      .put("document_type", KIND);
    ObjectNode session = Json.MAPPER.createObjectNode();
    for (String name : SESSION) {
      // Absent or null fields are skipped; table, customer, server and orders are then overwritten
      // below, so no unchecked nested keys survive.
      if (source.hasNonNull(name)) session.set(name, source.path(name).deepCopy());
    }
    // copy always returns an object, empty when the source has no table, so validate's key and
    // value checks still see an object.
    session.set("table", copy(source.path("table"), "id", "name", "table_no"));
    for (String person : new String[] {"customer", "server"}) {
      session.set(person, copy(source.path(person), "first_name", "last_name"));
    }
    // putArray replaces the orders array copied above with an empty one, which the loop fills with
    // projected receipts.
    ArrayNode orders = session.putArray("orders");
    for (JsonNode sourceOrder : source.path("orders")) {
      // A non-object entry stops projection. If there is no orders field, nothing is iterated and
      // the array stays empty.
      if (!sourceOrder.isObject()) throw new IOException("A selected order is incomplete.");
      ObjectNode order = sourceOrder.deepCopy();
      // Each selected order is packaged as a receipt.
      order.put("document_type", "RECEIPT");
      orders.add(RemoteReceiptDocument.project(new OrderRecord(order)));
    }
    // With no orders the currency is "", so validate fails on the currency pattern before it
    // reaches its order-count check.
    result.put("currency_code", orders.isEmpty() ? "" : orders.get(0).path("currency_code").asText());
    result.set("session", session);
    // The returned copy is discarded; the call is here only so an invalid projection throws.
    validate(result);
    return result;
  }

  static ObjectNode validate(JsonNode input) throws IOException {
    SharedPrintDocument.only(input, "id", "reference", "document_type", "currency_code", "session");
    if (!KIND.equals(input.path("document_type").asText())) throw new IOException("The Dining document type does not match this request.");
    String id = SharedPrintDocument.text(input, "id", 40, true);
    // The id must be a positive decimal with no leading zero and at most 19 digits: "42" passes,
    // while "042" and "0" fail.
    if (!id.matches("[1-9][0-9]{0,18}")) throw new IOException("The Dining session identity is invalid.");
    SharedPrintDocument.text(input, "reference", 100, true);
    String currency = SharedPrintDocument.text(input, "currency_code", 3, true);
    if (!currency.matches("[A-Z]{3}")) throw new IOException("The Dining currency is missing.");
    // The byte limit covers the whole serialized document, all orders included, and is checked
    // before any order is examined.
    if (Json.MAPPER.writeValueAsBytes(input).length > 90000) throw new IOException("This combined bill is too large for remote printing. Select fewer orders.");
    JsonNode session = input.path("session");
    SharedPrintDocument.only(session, SESSION);
    if (!id.equals(session.path("id").asText())
      || !Set.of("ACTIVE", "CLOSED", "CANCELLED").contains(session.path("status").asText())) {
      throw new IOException("The Dining session details are incomplete.");
    }
    SharedPrintDocument.only(session.path("table"), "id", "name", "table_no");
    for (String person : new String[] {"customer", "server"}) {
      SharedPrintDocument.only(session.path(person), "first_name", "last_name");
    }
    for (String time : new String[] {"start_time", "end_time"}) {
      // Times are optional, but a present value must be text or a number, so an explicit null
      // fails.
      if (session.has(time) && !session.path(time).isTextual() && !session.path(time).isNumber()) {
        throw new IOException("The Dining session date is invalid.");
      }
    }
    // safe rejects nested containers, and text over 200 characters or containing control
    // characters, among each object's values.
    safe(session.path("table"));
    safe(session.path("customer"));
    safe(session.path("server"));
    JsonNode orders = session.path("orders");
    if (!orders.isArray() || orders.isEmpty() || orders.size() > 100) throw new IOException("Select 1–100 orders for a combined bill.");
    ObjectNode result = input.deepCopy();
    // putArray on the copy replaces its orders, so the result carries the normalized receipts
    // rather than the input orders.
    var normalized = ((ObjectNode) result.path("session")).putArray("orders");
    Set<String> ids = new HashSet<>();
    for (JsonNode order : orders) {
      // HashSet.add returns false for a repeat, so two orders with id "7" fail on the second. A
      // blank id or an order currency unlike the top-level one also fails.
      if (order.path("id").asText().isBlank() || !ids.add(order.path("id").asText())
        || !currency.equals(order.path("currency_code").asText())) {
        throw new IOException("Select unique orders in one currency.");
      }
      normalized.add(RemoteReceiptDocument.validate(order));
    }
    return result;
  }

  private static ObjectNode copy(JsonNode source, String... fields) {
    ObjectNode out = Json.MAPPER.createObjectNode();
    for (String field : fields) {
      if (source.hasNonNull(field)) out.set(field, source.path(field).deepCopy());
    }
    return out;
  }

  private static void safe(JsonNode fields) throws IOException {
    for (JsonNode value : fields) {
      if (!value.isValueNode() || value.asText().length() > 200
        || value.asText().chars().anyMatch(Character::isISOControl)) throw new IOException("A Dining identity field is invalid.");
    }
  }
}
