/*
 * Reads, pages, creates, updates and soft-deletes dining locations and restaurant tables; the
 * boolean location chooses between business.dining_locations and business.restaurant_tables. row
 * turns a result row into JSON, looking up the location name for tables with a second query, and
 * detail and list both read through it. save and delete check their input, write, read the record
 * back through detail and pass it to the events writer, so each published payload carries the
 * stored revision. A table's OCCUPIED status follows active dining sessions, and save and delete
 * refuse to change it while a session holds the table.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class DiningSetup {
  /**
   * Receives every record that save or delete writes, through publish.
   */
  private final CustomerDirectory.Events events;

  DiningSetup(CustomerDirectory.Events events) {
    this.events = events;
  }

  private static final ObjectMapper JSON = new ObjectMapper();

  static ObjectNode object() {
    return JSON.createObjectNode();
  }

  /**
   * Only these two relation names are ever joined into SQL text.
   */
  private static String relation(boolean location) {
    return location ? "business.dining_locations" : "business.restaurant_tables";
  }

  static ObjectNode row(Connection connection, boolean location, ResultSet saved) throws Exception {
    var node = object()
        .put("id", saved.getLong("id"))
        .put("origin_id", Sql.uuid(saved, "origin_id").toString())
        .put("revision", saved.getLong("revision"))
        .put("name", saved.getString("name"))
        .put("status", saved.getString("status"));
    // Table rows also carry a table number, seat counts and an optional location with its name.
    if (!location) {
      node.put("table_no", saved.getString("table_no"))
          .put("seat_capacity", saved.getInt("seat_capacity"))
          .put("max_additional_seats", saved.getInt("max_additional_seats"));
      var areaId = saved.getObject("location_id", Long.class);
      if (areaId == null) {
        node.putNull("location_id").putNull("location_name");
      } else {
        node.put("location_id", areaId);
        // A location_id that points to no row raises IllegalStateException; a soft-deleted
        // location still matches because this lookup does not filter on deleted.
        try (var area = Sql.query(connection, "SELECT name FROM business.dining_locations WHERE id=?", areaId);
             var saved_area = area.executeQuery()) {
          if (!saved_area.next()) {
            throw new IllegalStateException("The saved Dining area is missing.");
          }
          node.put("location_name", saved_area.getString(1));
        }
      }
    }
    return node;
  }

  /**
   * When allowDeleted is false the deleted=FALSE filter is added, so a soft-deleted row gives 404;
   * delete passes true to read back the row it just retired.
   */
  static ObjectNode detail(Connection connection, boolean location, long id,
      boolean allowDeleted) throws Exception {
    try (var select = Sql.query(connection,
        "SELECT * FROM " + relation(location) + " WHERE id=?"
            + (allowDeleted ? "" : " AND deleted=FALSE"), id);
         var saved = select.executeQuery()) {
      if (!saved.next()) {
        throw new ApiFailure(404, "This Dining record is no longer available.");
      }
      return row(connection, location, saved);
    }
  }

  ObjectNode list(Connection connection, boolean location,
      Map<String, String> values) throws Exception {
    var page = integer(values.getOrDefault("page", "0"));
    var size = integer(values.getOrDefault("size", "20"));
    var order = values.getOrDefault("sortDir", "desc");
    var status = values.getOrDefault("status", "");
    var query = values.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
    if (page < 0 || size < 1 || size > 100 || !Set.of("asc", "desc").contains(order)
        || query.length() > 200
        || (!status.isEmpty() && !CloudContractEnums.contains("marketplace.Status", status))) {
      throw new ApiFailure(400, "Choose valid Dining list filters.");
    }
    // id requires a positive long, so a non-numeric or zero locationId is rejected with 400.
    Long requested = values.containsKey("locationId") ? id(values.get("locationId")) : null;
    var content = new ArrayList<ObjectNode>();
    try (var select = Sql.query(connection,
        "SELECT * FROM " + relation(location) + " WHERE deleted=FALSE");
         var saved = select.executeQuery()) {
      while (saved.next()) {
        var item = row(connection, location, saved);
        // The status and locationId filters apply only to tables; locations ignore them even
        // though status was validated. The text search covers name and table_no, which is empty
        // for locations.
        if (!location && ((!status.isEmpty() && !status.equals(item.path("status").asText()))
            || (requested != null && item.path("location_id").asLong() != requested))) {
          continue;
        }
        if (!query.isEmpty() && !(item.path("name").asText("") + " "
            + item.path("table_no").asText(""))
            .toLowerCase(Locale.ROOT).contains(query)) {
          continue;
        }
        content.add(item);
      }
    }
    // Locations sort by name and tables by table_no, compared as strings, so "10" sorts before
    // "9"; id breaks ties.
    Comparator<ObjectNode> comparator = Comparator
        .comparing(item -> item.path(location ? "name" : "table_no").asText(""));
    comparator = comparator.thenComparingLong(item -> item.path("id").asLong());
    if (order.equals("desc")) {
      comparator = comparator.reversed();
    }
    content.sort(comparator);
    return page(content, page, size);
  }

  static ObjectNode page(List<ObjectNode> content, int page, int size) {
    // page*size is computed as a long so it cannot overflow, and it is clamped to the list size.
    // With 45 items and size 20, page 2 gives start 40, end 45, total_pages 3 and is_last_page
    // true; page 5 gives an empty content array that is also marked last.
    var start = (int) Math.min((long) page * size, content.size());
    var end = Math.min(start + size, content.size());
    var body = object()
        .put("total_elements", content.size())
        .put("total_pages", (content.size() + size - 1L) / size)
        .put("page_size", size)
        .put("current_page", page)
        .put("is_first_page", page == 0)
        .put("is_last_page", end == content.size());
    var rows = body.putArray("content");
    content.subList(start, end).forEach(rows::add);
    return body;
  }

  /**
   * Creates a record when update is false, otherwise updates the record named by body.id. It
   * checks the fields, revision, uniqueness and occupancy rules before any write, then reads the
   * record back and publishes it.
   */
  ObjectNode save(Connection connection, LocalAuth.Actor actor, boolean location, ObjectNode body,
      boolean update) throws Exception {
    var allowed = location
        ? Set.of("id", "name", "status", "revision")
        : Set.of("id", "name", "status", "revision", "table_no", "seat_capacity",
        "max_additional_seats", "location_id");
    var fields = body.fields();
    while (fields.hasNext()) {
      var field = fields.next();
      // Any key outside the allowed set is accepted only when its value is null; otherwise the
      // request fails with 501.
      if (!allowed.contains(field.getKey()) && !field.getValue().isNull()) {
        throw new ApiFailure(501, "This Dining setup field is not supported locally.");
      }
    }
    // An update needs a positive id, and a create must not carry an id or a revision.
    var id = update ? positive(body.path("id")) : 0L;
    if (!update && (body.hasNonNull("id") || body.hasNonNull("revision"))) {
      throw new ApiFailure(400, "A new Dining record cannot have a saved identity.");
    }
    var current = update ? detail(connection, location, id, false) : null;
    // current is null only on create, and a create that sends a revision was already rejected
    // above, so this comparison only runs on updates.
    if (body.hasNonNull("revision")
        && positive(body.path("revision")) != current.path("revision").asLong()) {
      throw new ApiFailure(409, "This Dining record changed. Refresh before saving.");
    }
    // The third argument is location, so a name is required and must not be blank for locations
    // but may be empty for tables.
    var name = text(body, "name", location);
    var status = CloudContractEnums.optional(body, "status", "marketplace.Status");
    // A new record is always ACTIVE, and an update that omits status also becomes ACTIVE; on an
    // occupied table that omission therefore fails the occupancy check with 409.
    if (status.isEmpty()) {
      status = "ACTIVE";
    }
    if (!update) {
      status = "ACTIVE";
    }
    var tableNumber = location ? null : text(body, "table_no", true);
    var capacity = location ? 0 : count(body.path("seat_capacity"), true);
    var additionalSeats = location ? 0 : count(body.path("max_additional_seats"), false);
    // The sum is taken as a long, so two large int counts cannot wrap past Integer.MAX_VALUE
    // unseen.
    if (!location && (long) capacity + additionalSeats > Integer.MAX_VALUE) {
      throw new ApiFailure(400, "The total seat capacity exceeds the supported range.");
    }
    var areaId = !location && body.hasNonNull("location_id")
        ? positive(body.path("location_id")) : null;
    if (areaId != null) {
      // The referenced location must exist and not be deleted, or detail answers 404.
      detail(connection, true, areaId, false);
    }
    if (!location && update) {
      var activeSession = activeSession(connection, id);
      // Occupancy follows the table's Dining session and cannot be changed here.
      var occupied = current.path("status").asText().equals("OCCUPIED");
      // While a session is active or the table is OCCUPIED, any status change is refused;
      // otherwise a move into OCCUPIED is refused, so only sessions put a table in that state.
      if ((activeSession || occupied) && !status.equals(current.path("status").asText())) {
        throw new ApiFailure(409, "Table occupancy is controlled by its Dining session.");
      }
      if (status.equals("OCCUPIED") && !occupied) {
        throw new ApiFailure(409, "Table occupancy is controlled by its Dining session.");
      }
    }
    // The check ignores case, looks only at rows that are not deleted and leaves out the record
    // itself by id; on create id is 0.
    duplicate(connection, location, "name", name, id);
    if (!location) {
      duplicate(connection, false, "table_no", tableNumber, id);
    }
    // origin_id stays fixed across updates and is a fresh random UUID on create.
    var originId = update ? UUID.fromString(current.path("origin_id").asText()) : UUID.randomUUID();
    if (location) {
      if (!update) {
        id = Sql.insert(connection,
            "INSERT INTO business.dining_locations(origin_id,name,status) VALUES(?,?,?)",
            originId, name, status);
      } else {
        // Updates raise revision by one, which is the value later compared against a client's
        // revision.
        Sql.execute(connection,
            "UPDATE business.dining_locations SET name=?,status=?,revision=revision+1 WHERE id=?",
            name, status, id);
      }
    } else {
      if (!update) {
        id = Sql.insert(connection,
            "INSERT INTO business.restaurant_tables(origin_id,name,table_no,seat_capacity,"
                + "max_additional_seats,status,location_id) VALUES(?,?,?,?,?,?,?)",
            originId, name, tableNumber, capacity, additionalSeats, status, areaId);
      } else {
        Sql.execute(connection,
            "UPDATE business.restaurant_tables SET name=?,table_no=?,seat_capacity=?,"
                + "max_additional_seats=?,status=?,location_id=?,revision=revision+1 WHERE id=?",
            name, tableNumber, capacity, additionalSeats, status, areaId, id);
      }
    }
    // The record is read back so the response and the event show the stored values, including the
    // new revision.
    var saved = detail(connection, location, id, false);
    publish(connection, actor, location, saved);
    return saved;
  }

  /**
   * A location cannot be deleted while any non-deleted table points to it, and a table cannot be
   * deleted while it is OCCUPIED or has an active session. The soft delete sets deleted and status
   * DELETED and bumps the revision. The event payload carries deleted true, and the caller gets an
   * empty object.
   */
  ObjectNode delete(Connection connection, LocalAuth.Actor actor, boolean location, long id)
      throws Exception {
    var current = detail(connection, location, id, false);
    if (location) {
      try (var tables = Sql.query(connection,
          "SELECT id FROM business.restaurant_tables WHERE location_id=? AND deleted=FALSE", id);
           var active = tables.executeQuery()) {
        if (active.next()) {
          throw new ApiFailure(409, "Move or remove this area's tables before deleting it.");
        }
      }
    } else if (current.path("status").asText().equals("OCCUPIED")
        || activeSession(connection, id)) {
      throw new ApiFailure(409, "Close the table's active Dining session before deleting it.");
    }
    Sql.execute(connection,
        "UPDATE " + relation(location)
            + " SET deleted=TRUE,status='DELETED',revision=revision+1 WHERE id=?", id);
    var retired = detail(connection, location, id, true).put("deleted", true);
    publish(connection, actor, location, retired);
    return object();
  }

  private void publish(Connection connection, LocalAuth.Actor actor, boolean location,
      ObjectNode saved) throws Exception {
    events.write(connection, actor, location ? "dining_location" : "restaurant_table",
        saved.path("id").asLong(), UUID.fromString(saved.path("origin_id").asText()),
        saved.path("revision").asLong(), saved);
  }

  /**
   * True when at least one session for the table has status ACTIVE.
   */
  private static boolean activeSession(Connection connection, long tableId) throws Exception {
    try (var statement = Sql.query(connection,
        "SELECT id FROM business.dining_sessions WHERE table_id=? AND status='ACTIVE'", tableId);
         var saved = statement.executeQuery()) {
      return saved.next();
    }
  }

  /**
   * Rejects a value that matches another non-deleted record of the same kind. Empty values are
   * skipped, so tables with no name are never treated as duplicates of each other.
   */
  private static void duplicate(Connection connection, boolean location, String field,
      String value, long id) throws Exception {
    if (value.isEmpty()) {
      return;
    }
    try (var statement = Sql.query(connection,
        "SELECT id FROM " + relation(location) + " WHERE deleted=FALSE AND LOWER(" + field
            + ")=LOWER(?) AND id<>?", value, id);
         var duplicate = statement.executeQuery()) {
      if (duplicate.next()) {
        throw new ApiFailure(409, "A Dining record with that name or table number already exists.");
      }
    }
  }

  /**
   * A value that is present and not null must be text. Missing or null becomes an empty string,
   * which is then trimmed and limited to 255 characters; a blank value is refused only when the
   * last argument is true.
   */
  private static String text(ObjectNode body, String name, boolean table) throws ApiFailure {
    var field = body.path(name);
    if (!field.isMissingNode() && !field.isNull() && !field.isTextual()) {
      throw new ApiFailure(400, "Dining names and table numbers must be text.");
    }
    var value = field.asText("").trim();
    if (value.length() > 255 || (table && value.isBlank())) {
      throw new ApiFailure(400, "Enter a valid Dining name or table number.");
    }
    return value;
  }

  /**
   * A missing or null optional count becomes 0. Otherwise the value must be an int of at least 1
   * when required and at least 0 when optional.
   */
  private static int count(JsonNode field, boolean required) throws ApiFailure {
    if (!required && (field.isMissingNode() || field.isNull())) {
      return 0;
    }
    if (!field.isIntegralNumber() || !field.canConvertToInt()
        || field.intValue() < (required ? 1 : 0)) {
      throw new ApiFailure(400, "Enter valid whole-number seat capacities.");
    }
    return field.intValue();
  }

  /**
   * Accepts only integral JSON numbers of at least 1; strings, decimals and missing nodes give
   * 400.
   */
  static long positive(JsonNode field) throws ApiFailure {
    if (field.isIntegralNumber() && field.canConvertToLong() && field.longValue() >= 1L) {
      return field.longValue();
    }
    throw new ApiFailure(400, "Choose a positive numeric Dining identity.");
  }

  /**
   * Zero, negative and non-numeric input all end in the same 400 below.
   */
  static long id(String raw) throws ApiFailure {
    try {
      var value = Long.parseLong(raw);
      if (value > 0) {
        return value;
      }
    } catch (NumberFormatException rejected) {
      // Fall through to the stable validation failure.
    }
    throw new ApiFailure(400, "Choose a valid Dining identity.");
  }

  /**
   * Only the parse is checked here; callers check the range.
   */
  static int integer(String raw) throws ApiFailure {
    try {
      return Integer.parseInt(raw);
    } catch (NumberFormatException rejected) {
      throw new ApiFailure(400, "Choose a valid Dining page.");
    }
  }
}
