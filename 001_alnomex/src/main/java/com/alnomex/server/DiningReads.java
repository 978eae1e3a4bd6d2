/*
 * Builds JSON views of dining sessions from business.dining_sessions: a single session, a filtered
 * and sorted page, and a bill that attaches the session's linked orders and totals them. Each view
 * is built by project, which turns one row into a node with parsed party JSON, the table from
 * DiningSetup.detail, and null placeholders for the order totals that only detail fills in. list
 * and detail limit non-senior actors to sessions whose staff_id equals their id; list skips other
 * sessions, while detail rejects them with 403. Filtering, search and sorting run in memory after
 * every row is read, and DiningSetup.page cuts the result into a page.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class DiningReads {
  /**
   * Floats are read as BigDecimal, so the order amounts that detail adds together keep their exact
   * decimal values instead of becoming doubles.
   */
  private static final ObjectMapper JSON = new ObjectMapper()
      .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
  /**
   * Order statuses that count toward a session bill, CANCELLED included; an order with any other
   * status text is skipped in detail.
   */
  private static final Set<String> ACTIVE_ORDERS = Set.of("NEW", "CONFIRMED", "PROCESSING",
      "PACKAGED", "SHIPPED", "DELIVERED", "CANCELLED");

  private DiningReads() {}

  private static ObjectNode object() {
    return JSON.createObjectNode();
  }

  /**
   * Timestamps are read through a UTC calendar, so the epoch milliseconds stored in start_time and
   * end_time do not depend on the JVM's default zone.
   */
  private static Calendar utc() {
    return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
  }

  /**
   * Loads one session by id with no actor check and answers 404 when no row exists; the order
   * fields stay null because detail is the only method that fills them.
   */
  static ObjectNode snapshot(Connection connection, long id) throws Exception {
    try (var statement = Sql.query(connection, "SELECT * FROM business.dining_sessions WHERE id=?", id);
         var saved = statement.executeQuery()) {
      if (!saved.next()) {
        throw new ApiFailure(404, "This Dining session is not available.");
      }
      return project(connection, saved);
    }
  }

  static ObjectNode list(Connection connection, LocalAuth.Actor actor, Map<String, String> values,
      Clock src, boolean synchronization) throws Exception {
    // DiningSetup.integer turns a non-numeric page or size into a 400, and the range checks below
    // reject the rest.
    var page = DiningSetup.integer(values.getOrDefault("page", "0"));
    var size = DiningSetup.integer(values.getOrDefault("size", "20"));
    var order = values.getOrDefault("sortDir", "desc");
    var query = values.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
    var status = values.getOrDefault("status", "").toUpperCase(Locale.ROOT);
    // Status is validated only when there is no search text, because a text search ignores the
    // status filter; q=smith with any status value passes.
    if (page < 0 || size < 1 || size > 100 || query.length() > 200 || !Set.of("asc", "desc").contains(order)
        || (query.isEmpty() && !status.isEmpty() && !CloudContractEnums.contains("marketplace.Status", status))) {
      throw new ApiFailure(400, "Choose valid Dining session filters.");
    }
    Long from = null;
    Long to = null;
    // The date window applies only during synchronization and only without search text, and only
    // the limit, from and to keys are forwarded to the parser. In every other case from stays null
    // and no date filter applies.
    if (synchronization && query.isEmpty()) {
      var dateValues = new HashMap<String, String>();
      for (String key : List.of("limit", "from", "to")) {
        if (values.containsKey(key)) {
          dateValues.put(key, values.get(key));
        }
      }
      var period = OrderReads.Query.parse(dateValues, src, false, false);
      from = period.from();
      to = period.to();
    }
    var content = new ArrayList<ObjectNode>();
    try (var statement = Sql.query(connection, "SELECT * FROM business.dining_sessions");
         var saved = statement.executeQuery()) {
      while (saved.next()) {
        // Non-senior actors see only the sessions they staff; all other rows are skipped before
        // they are projected.
        if (!OrderReads.senior(actor) && saved.getLong("staff_id") != actor.id()) {
          continue;
        }
        var session = project(connection, saved);
        var started = session.path("start_time").asLong();
        if (!query.isEmpty()) {
          // The customer, staff and server objects are joined as JSON text, so a query can match a
          // key name or punctuation as well as a value; the note joins as plain text.
          var searchable = (session.path("customer") + " " + session.path("staff") + " "
              + session.path("server") + " " + session.path("note").asText("")).toLowerCase(Locale.ROOT);
          if (!searchable.contains(query)) {
            continue;
          }
        } else if ((!status.isEmpty() && !status.equals(session.path("status").asText()))
            || (from != null && (started < from || started > to))) {
          // Reached when the status differs from the filter or when start_time falls outside the
          // inclusive from–to range.
          continue;
        }
        content.add(session);
      }
    }
    // Sorts by start_time and then by id so ties keep a fixed order; reversing for desc flips both
    // keys, so sessions with the same start list the higher id first.
    var comparator = Comparator.<ObjectNode>comparingLong(session -> session.path("start_time").asLong())
        .thenComparingLong(session -> session.path("id").asLong());
    if (order.equals("desc")) {
      comparator = comparator.reversed();
    }
    content.sort(comparator);
    // Paging runs after filtering, so total_elements counts only the sessions that matched.
    return DiningSetup.page(content, page, size);
  }

  /**
   * Returns the session wrapped under "session", with its linked orders summarised and their
   * counts and amounts totalled. The access check on the session runs before it is projected; then
   * every order is scanned, and any linked order from another actor fails the whole bill.
   */
  static ObjectNode detail(Connection connection, LocalAuth.Actor actor, long id,
      boolean fullLines, OrderReturns returns) throws Exception {
    ObjectNode session;
    try (var statement = Sql.query(connection, "SELECT * FROM business.dining_sessions WHERE id=?", id);
         var saved = statement.executeQuery()) {
      if (!saved.next()) {
        throw new ApiFailure(404, "This Dining session is not available.");
      }
      if (!OrderReads.senior(actor) && saved.getLong("staff_id") != actor.id()) {
        throw new ApiFailure(403, "This Dining session is outside your access.");
      }
      session = project(connection, saved);
    }
    var orders = session.putArray("orders");
    var totalCount = 0;
    var total = BigDecimal.ZERO;
    var paid = BigDecimal.ZERO;
    var balance = BigDecimal.ZERO;
    String currency = null;
    try (var statement = Sql.query(connection,
        "SELECT id,actor_id,document FROM business.orders ORDER BY id");
         var saved = statement.executeQuery()) {
      while (saved.next()) {
        var document = JSON.readTree(saved.getString("document"));
        var link = document.path("dining_session_id");
        // The link must be an integral JSON number that fits a long and equals id; a string id or
        // an order with an unlisted status is ignored.
        if (!link.isIntegralNumber() || !link.canConvertToLong() || link.longValue() != id
            || !ACTIVE_ORDERS.contains(document.path("status").asText())) {
          continue;
        }
        // Unlike list, a linked order owned by another actor does not get hidden: it fails the
        // whole bill with 403.
        if (!OrderReads.senior(actor) && saved.getLong("actor_id") != actor.id()) {
          throw new ApiFailure(403, "This Dining bill contains orders outside your access.");
        }
        // enrich receives the parsed document before summary copies its fields.
        returns.enrich(connection, (ObjectNode) document);
        var projected = summary(document, fullLines);
        orders.add(projected);
        totalCount = addCount(totalCount, projected.path("item_count").intValue());
        // number throws IllegalStateException when an amount is missing or not numeric, so one
        // incomplete order fails the whole bill.
        total = total.add(number(projected, "total"));
        paid = paid.add(number(projected, "total_paid"));
        balance = balance.add(number(projected, "balance"));
        // The first order's currency is kept and later orders must match it. A missing code on the
        // first order leaves currency null, so the next order's code is taken rather than
        // compared; a later order with no code fails with 409.
        if (currency == null) {
          currency = projected.path("currency_code").asText(null);
        } else if (!currency.equals(projected.path("currency_code").asText(null))) {
          throw new ApiFailure(409, "This Dining bill contains different currencies.");
        }
      }
    }
    // With no matching orders the totals are 0 and currency_code is null.
    session.put("total_items", totalCount)
        .put("total_amount", total).put("total_paid", paid)
        .put("total_balance", balance).put("currency_code", currency);
    return (ObjectNode) object().set("session", session);
  }

  /**
   * The table is loaded with allowDeleted true, so a session still projects after its table was
   * soft-deleted; a table row that no longer exists throws 404 from DiningSetup.detail.
   */
  private static ObjectNode project(Connection connection, ResultSet saved) throws Exception {
    var node = object().put("id", saved.getLong("id"))
        .put("origin_id", Sql.uuid(saved, "origin_id").toString())
        .put("revision", saved.getLong("revision"))
        .put("note", saved.getString("note"))
        .put("status", saved.getString("status"))
        .put("start_time", saved.getTimestamp("start_time", utc()).getTime())
        .put("cancel_reason", saved.getString("cancel_reason"));
    var end = saved.getTimestamp("end_time", utc());
    if (end == null) {
      node.putNull("end_time");
    } else {
      node.put("end_time", end.getTime());
    }
    // A missing party JSON becomes an empty object, so search and callers can still path into it.
    for (String field : List.of("customer", "server", "staff", "closed_staff", "cancel_staff")) {
      var json = saved.getString(field + "_json");
      node.set(field, json == null ? object() : JSON.readTree(json));
    }
    node.set("table", DiningSetup.detail(connection, false, saved.getLong("table_id"), true));
    // These nulls give every projection the same keys; detail later overwrites them.
    for (String field : List.of("orders", "total_items", "total_amount", "total_paid",
        "total_balance", "currency_code")) {
      node.putNull(field);
    }
    return node;
  }

  /**
   * Copies a fixed set of order fields, using JSON null for any that are absent, and derives line
   * counts from the items array.
   */
  private static ObjectNode summary(JsonNode source, boolean fullLines) throws Exception {
    var node = object();
    for (String field : List.of("id", "reference", "order_desc", "currency_code", "currency_name",
        "total", "total_paid", "balance", "total_discount", "delivery_charge", "vat", "status")) {
      node.set(field, source.hasNonNull(field) ? source.get(field).deepCopy() : JSON.nullNode());
    }
    // created_at comes from order_date, and updated_at falls back to order_date when it is absent.
    node.set("created_at", source.path("order_date").deepCopy());
    node.set("updated_at", source.hasNonNull("updated_at")
        ? source.get("updated_at").deepCopy() : source.path("order_date").deepCopy());
    var quantity = 0;
    var itemCount = 0;
    var lines = JSON.createArrayNode();
    // Each line's qty must be an integral number that fits an int. total_qty adds up the
    // quantities and item_count counts the lines; lines with qty 3 and 2 give total_qty 5 and
    // item_count 2.
    for (JsonNode source_line : source.path("items")) {
      var line = source_line.path("qty");
      if (!line.isIntegralNumber() || !line.canConvertToInt()) {
        throw new IllegalStateException("The saved Dining quantity is invalid.");
      }
      quantity = addCount(quantity, line.intValue());
      itemCount = addCount(itemCount, 1);
      var item = object();
      for (String field : List.of("id", "product_name", "product_code", "price", "qty", "vat")) {
        item.set(field, source_line.hasNonNull(field)
            ? source_line.get(field).deepCopy() : JSON.nullNode());
      }
      lines.add(item);
    }
    node.put("total_qty", quantity).put("item_count", itemCount);
    // The lines are always built and checked, even when fullLines is false and items is returned
    // as null.
    if (fullLines) {
      node.set("items", lines);
    } else {
      node.putNull("items");
    }
    return node;
  }

  /**
   * A missing field yields a missing node, which is not a number, so it throws as well.
   */
  private static BigDecimal number(JsonNode source, String field) {
    var value = source.path(field);
    if (!value.isNumber()) {
      throw new IllegalStateException("The saved Dining amount is invalid.");
    }
    return value.decimalValue();
  }

  /**
   * Uses Math.addExact so an int overflow surfaces as a 409 instead of wrapping to a negative
   * count.
   */
  private static int addCount(int current, int next) throws ApiFailure {
    try {
      return Math.addExact(current, next);
    } catch (ArithmeticException invalidArithmetic) {
      throw new ApiFailure(409, "The Dining summary quantity exceeds the supported Integer range.");
    }
  }
}
