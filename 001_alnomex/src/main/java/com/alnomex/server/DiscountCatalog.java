/*
 * Stores discount rules as JSON documents in business.discounts, checks and writes them, lists and
 * filters them, and applies one at checkout. Every read passes through saved(), which merges the
 * row columns into the document and works out is_running and a possibly DISABLED status from the
 * clock, so callers see the live state and not only what was stored. save and delete check the
 * actor's role, write the row, read it back and emit an event carrying the new revision. Checkout
 * calls resolve to get an amount and an offer, then consume to raise usage_count under a revision
 * check. The clock, the store profile (channels, timezone) and the event sink are shared by all
 * calls.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

/** Discount rules and checkout consumption. */
final class DiscountCatalog {
  /**
   * Floats are parsed as BigDecimal, so discount values and minimum purchase amounts keep their
   * exact decimal digits when the stored document is read back.
   */
  private static final ObjectMapper JSON =
      new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
  /**
   * Whitelist of the top-level request keys that save accepts; any other key, including derived
   * ones such as usage_count or channel_type, is rejected with 400. The key "applicable" is
   * accepted here but stored under "application".
   */
  private static final Set<String> FIELDS =
      Set.of(
          "id",
          "revision",
          "name",
          "description",
          "code",
          "type",
          "status",
          "value",
          "is_automatic",
          "start_date",
          "end_date",
          "target",
          "channel_id",
          "brand_id",
          "category_id",
          "collection_id",
          "customer_group_id",
          "eligibility",
          "applicable",
          "minimum_purchase_vol",
          "minimum_purchase_qty",
          "usage_limit",
          "usage_per_user",
          "customers",
          "products");

  /**
   * Every time-based decision reads this clock: running, ended, and the created and updated
   * timestamps.
   */
  private final Clock clock;
  /**
   * Store profile, read for its channels array and its timezone.
   */
  private final ObjectNode profile;
  private final CustomerDirectory.Events events;

  DiscountCatalog(Clock clock, ObjectNode profile, CustomerDirectory.Events events) {
    this.clock = clock;
    this.profile = profile;
    this.events = events;
  }

  private static ObjectNode object() {
    return JSON.createObjectNode();
  }

  /**
   * Shared by save, delete and resolve; the role must be one of the three listed exactly, so any
   * other role string gets 403.
   */
  static void requireWrite(LocalAuth.Actor actor) throws ApiFailure {
    if (!Set.of("super_admin", "admin", "manager").contains(actor.role())) {
      throw new ApiFailure(403, "Only management can change or apply discounts.");
    }
  }

  /**
   * Builds the caller's view of a row: the row's id, origin_id, revision and timestamp columns
   * override the document's own keys. Example: status ACTIVE, usage_limit 5, usage_count 5 gives
   * is_running false and status DISABLED in the returned copy only; the stored document keeps
   * ACTIVE.
   */
  private ObjectNode saved(ResultSet row) throws Exception {
    ObjectNode value = (ObjectNode) JSON.readTree(row.getString("document"));
    value
        .put("id", row.getLong("id"))
        .put("origin_id", Sql.uuid(row, "origin_id").toString())
        .put("revision", row.getLong("revision"));
    // Timestamp columns may be null, and then the key is left out instead of being written as 0.
    if (row.getObject("created_at") != null) value.put("created_at", row.getLong("created_at"));
    if (row.getObject("updated_at") != null) value.put("updated_at", row.getLong("updated_at"));
    value.put("is_running", running(value));
    if ("ACTIVE".equals(value.path("status").asText()) && (ended(value) || exhausted(value)))
      value.put("status", "DISABLED");
    return value;
  }

  /**
   * An end date in the past ends the discount; a missing or null end date never ends it.
   */
  private boolean ended(JsonNode node) {
    return node.hasNonNull("end_date") && node.path("end_date").asLong() < clock.millis();
  }

  /**
   * A usage_limit of 0 means unlimited. Example: limit 3 with count 3 is exhausted, but count 2 is
   * not.
   */
  private static boolean exhausted(JsonNode node) {
    return node.path("usage_limit").asInt() > 0
        && node.path("usage_count").asInt() >= node.path("usage_limit").asInt();
  }

  /**
   * Both bounds are strict, so a discount whose start_date equals the current millisecond is not
   * yet running, and one whose end_date equals it has stopped.
   */
  private boolean running(JsonNode node) {
    return "ACTIVE".equals(node.path("status").asText())
        && node.hasNonNull("start_date")
        && clock.millis() > node.path("start_date").asLong()
        && (!node.hasNonNull("end_date") || clock.millis() < node.path("end_date").asLong())
        && !exhausted(node);
  }

  /**
   * Deleted rows count as absent and give 404, just as unknown ids do.
   */
  ObjectNode read(Connection connection, long id) throws Exception {
    try (var statement =
            Sql.query(
                connection,
                "SELECT * FROM business.discounts WHERE id=? AND deleted=FALSE",
                id);
        var rows = statement.executeQuery()) {
      if (!rows.next()) throw new ApiFailure(404, "This discount is no longer available.");
      return saved(rows);
    }
  }

  ObjectNode detail(Connection connection, long id) throws Exception {
    return (ObjectNode) object().set("discount", read(connection, id));
  }

  /**
   * Loads every non-deleted discount, filters them in memory, then cuts one page out of the
   * matches. Any page or size that is not a number gives 400 through integer().
   */
  ObjectNode list(Connection connection, Map<String, String> query) throws Exception {
    int page = integer(query.getOrDefault("page", "0"));
    int size = integer(query.getOrDefault("size", "20"));
    if (page < 0 || size < 1 || size > 100)
      throw new ApiFailure(400, "Choose a valid discount page.");
    // An empty term matches every discount, because any string contains the empty string.
    String term = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
    String running = query.getOrDefault("running", "false");
    if (term.length() > 200
        || !Set.of("true", "false").contains(running)
        || !Set.of("all", "").contains(query.getOrDefault("limit", "")))
      throw new ApiFailure(400, "Choose a valid discount query.");
    JsonNode selectedChannel = null;
    // An unknown channel gives 400 before the table is read at all.
    if (!query.getOrDefault("channel", "").isBlank())
      selectedChannel = channel(query.get("channel"));
    var found = new ArrayList<ObjectNode>();
    try (var statement =
            Sql.query(
                connection, "SELECT * FROM business.discounts WHERE deleted=FALSE ORDER BY id");
        var rows = statement.executeQuery()) {
      while (rows.next()) {
        var item = saved(rows);
        if (selectedChannel != null) {
          // If the chosen profile channel has an id, discounts are matched on channel_id; if not,
          // they are matched on the stored channel_type.
          boolean match =
              selectedChannel.hasNonNull("id")
                  ? item.path("channel_id").asLong() == selectedChannel.path("id").asLong()
                  : selectedChannel.path("type").asText().equals(item.path("channel_type").asText());
          if (!match) continue;
        }
        // A missing or null code or description adds empty text, so the search covers only the
        // fields that are present.
        String searchable =
            (item.path("name").asText()
                    + " "
                    + item.path("code").asText("")
                    + " "
                    + item.path("description").asText(""))
                .toLowerCase(Locale.ROOT);
        if (!searchable.contains(term)) continue;
        if (running.equals("true") && !item.path("is_running").asBoolean()) continue;
        found.add(item);
      }
    }
    boolean all = "all".equals(query.get("limit"));
    // The long cast keeps page*size from overflowing, and the min sends pages past the end to
    // empty content. Example: page 2, size 20, 45 matches gives start 40, end 45, total_pages
    // (45+19)/20 = 3, and is_last_page true.
    int start = all ? 0 : (int) Math.min((long) page * size, found.size());
    int end = all ? found.size() : Math.min(start + size, found.size());
    var data =
        object()
            .put("current_page", all ? 0 : page)
            .put("page_size", all ? found.size() : size)
            .put("total_elements", found.size())
            .put("total_pages", all ? found.isEmpty() ? 0 : 1 : (found.size() + size - 1L) / size)
            .put("is_first_page", all || page == 0)
            .put("is_last_page", end == found.size());
    ArrayNode content = data.putArray("content");
    found.subList(start, end).forEach(content::add);
    return data;
  }

  /**
   * Matches the supplied text exactly against a channel id, or without regard to case against a
   * channel type, and returns the profile's own node.
   */
  private ObjectNode channel(String supplied) throws ApiFailure {
    for (JsonNode value : profile.path("channels"))
      if (supplied.equals(value.path("id").asText())
          || supplied.equalsIgnoreCase(value.path("type").asText())) return (ObjectNode) value;
    throw new ApiFailure(400, "Choose a sales channel belonging to this store.");
  }

  /**
   * Builds the new document on a deep copy of the stored one, so stored keys the request cannot
   * set, such as usage_count, survive an update. Steps: role check, key whitelist, id and revision
   * checks, field checks, reference checks, a scan for conflicts with other discounts, the write,
   * a read-back, then the event.
   */
  ObjectNode save(Connection connection, LocalAuth.Actor actor, ObjectNode body, boolean update)
      throws Exception {
    requireWrite(actor);
    for (Iterator<String> names = body.fieldNames(); names.hasNext(); )
      if (!FIELDS.contains(names.next()))
        throw new ApiFailure(400, "The discount request contains unsupported fields.");
    // An update needs a positive id; a create must leave id out, send null, or send 0.
    long id = update ? positive(body.path("id")) : 0;
    if (!update
        && body.hasNonNull("id")
        && OperationalStore.positiveOrZero(body.path("id")) != 0L)
      throw new ApiFailure(400, "Use an empty new discount identifier.");
    ObjectNode old = update ? read(connection, id) : object();
    // revision is optional. When it is sent, a create always gets 409, and an update gets 409
    // unless it equals the stored revision.
    if (body.has("revision")
        && (!update || positive(body.path("revision")) != old.path("revision").asLong()))
      throw new ApiFailure(409, "This discount changed. Reload before saving.");
    ObjectNode value = old.deepCopy();
    value.put("name", text(body, "name", 255, true));
    nullable(value, "description", text(body, "description", 255, false));
    nullable(value, "code", text(body, "code", 255, false));
    // The enum domain is built from the key, for example "type" gives marketplace.DiscountType. A
    // missing target defaults to NONE, while a missing type or status gives 400.
    for (String name : List.of("type", "status", "target")) {
      String domain =
          "marketplace.Discount" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
      String selected = CloudContractEnums.optional(body, name, domain);
      if (selected.isEmpty()) {
        if (name.equals("target")) selected = "NONE";
        else throw new ApiFailure(400, "Choose a discount " + name + ".");
      }
      value.put(name, selected);
    }
    String eligibility =
        CloudContractEnums.optional(body, "eligibility", "marketplace.DiscountEligibility");
    String application =
        CloudContractEnums.optional(body, "applicable", "marketplace.DiscountApplicable");
    value
        .put("eligibility", eligibility.isEmpty() ? "ALL_CUSTOMERS" : eligibility)
        .put("application", application.isEmpty() ? "ALL_PRODUCTS" : application);
    if (!body.hasNonNull("value")) throw new ApiFailure(400, "Enter the discount value.");
    // value is required. Only PERCENTAGE is capped at 100 here; other types take the parsed amount
    // as it is.
    BigDecimal amount = OperationalStore.amount(body.path("value"));
    if (value.path("type").asText().equals("PERCENTAGE")
        && amount.compareTo(new BigDecimal("100")) > 0)
      throw new ApiFailure(400, "Percentage cannot exceed 100.");
    value
        .put("value", amount)
        .put("minimum_purchase_vol", OperationalStore.amount(body.path("minimum_purchase_vol")));
    // A missing count is stored as 0, and counts above Integer.MAX_VALUE are rejected so the int
    // cast cannot wrap.
    for (String name : List.of("minimum_purchase_qty", "usage_limit", "usage_per_user")) {
      long number =
          body.hasNonNull(name) ? OperationalStore.positiveOrZero(body.path(name)) : 0;
      if (number > Integer.MAX_VALUE)
        throw new ApiFailure(400, "The discount quantity exceeds Integer range.");
      value.put(name, (int) number);
    }
    // When present, is_automatic must be a JSON boolean; the strings "true" and "false" are
    // rejected.
    if (body.hasNonNull("is_automatic") && !body.path("is_automatic").isBoolean())
      throw new ApiFailure(400, "Choose a valid automatic-discount flag.");
    value.put("is_automatic", body.path("is_automatic").asBoolean(false));
    value.put("start_date", date(body.path("start_date"), true));
    Long end = date(body.path("end_date"), false);
    // The end date must fall strictly after the start, so equal instants give 400.
    if (end != null && end <= value.path("start_date").asLong())
      throw new ApiFailure(400, "The end date must follow the start date.");
    if (end == null) value.putNull("end_date");
    else value.put("end_date", end);
    // The id is turned into text so that channel() can compare it with profile ids. The stored
    // channel_type is later read by list filtering, by the automatic-discount conflict check, and
    // by resolve's POS check.
    ObjectNode channel = channel(Long.toString(positive(body.path("channel_id"))));
    value
        .put("channel_id", channel.path("id").asLong())
        .put("channel_type", channel.path("type").asText());
    value.set(
        "sales_channel",
        object()
            .put("id", channel.path("id").asLong())
            .put("channel_name", channel.path("channel_name").asText("POS"))
            .put("status", channel.path("status").asText()));
    // Each optional reference is checked against its table through reference(); an absent or null
    // key is stored as null.
    for (String name : List.of("brand_id", "category_id", "collection_id", "customer_group_id")) {
      if (!body.hasNonNull(name)) value.putNull(name);
      else {
        long reference = positive(body.path(name));
        reference(connection, name, reference);
        value.put(name, reference);
      }
    }
    // customers and products: missing or null gives an empty array, a non-array or more than 1000
    // entries gives 400, and each entry must be positive, exist and appear once.
    for (String name : List.of("customers", "products")) {
      ArrayNode ids = value.putArray(name);
      JsonNode input = body.path(name);
      HashSet<Long> seen = new HashSet<>();
      if (!input.isMissingNode() && !input.isNull() && (!input.isArray() || input.size() > 1000))
        throw new ApiFailure(400, "Choose valid discount references.");
      if (input.isArray())
        for (JsonNode supplied : input) {
          long reference = positive(supplied);
          reference(connection, name, reference);
          if (!seen.add(reference)) throw new ApiFailure(400, "Duplicate discount reference.");
          ids.add(reference);
        }
    }
    // Comma-joined copy of the customer ids, which resolve reads. Example: [4,17] becomes "4,17".
    // The 255-character cap limits how many customers can be chosen.
    value.put("eligible_customer_ids", join(value.path("customers")));
    if (value.path("eligible_customer_ids").asText().length() > 255)
      throw new ApiFailure(400, "Select fewer customers for this discount.");
    // On a create id is 0, so id<>0 takes in every other discount. Two conflicts give 409: the
    // same code ignoring case, or both discounts automatic with the other one running on the same
    // channel type.
    try (var statement =
            Sql.query(
                connection, "SELECT * FROM business.discounts WHERE deleted=FALSE AND id<>?", id);
        var rows = statement.executeQuery()) {
      while (rows.next()) {
        ObjectNode other = saved(rows);
        if (value.hasNonNull("code")
            && value.path("code").asText().equalsIgnoreCase(other.path("code").asText()))
          throw new ApiFailure(409, "This discount code is already in use.");
        if (value.path("is_automatic").asBoolean()
            && other.path("is_automatic").asBoolean()
            && other.path("is_running").asBoolean()
            && channel.path("type").asText().equals(other.path("channel_type").asText()))
          throw new ApiFailure(409, "This channel type already has a running automatic discount.");
      }
    }
    // usage_count comes only from the stored document, and is 0 on a create; requests cannot set
    // it.
    value.put("usage_count", old.path("usage_count").asInt(0));
    // Drops the keys that saved() rebuilds from the row and the clock, so the stored document
    // holds only the rule itself.
    value.remove(List.of("id", "origin_id", "revision", "is_running", "created_at", "updated_at"));
    if (update)
      Sql.execute(
          connection,
          "UPDATE business.discounts SET document=?,revision=revision+1,updated_at=? WHERE id=?",
          value.toString(),
          clock.millis(),
          id);
    else
      id =
          Sql.insert(
              connection,
              "INSERT INTO business.discounts(origin_id,document,created_at,updated_at) VALUES(?,?,?,?)",
              UUID.randomUUID(),
              value.toString(),
              clock.millis(),
              clock.millis());
    // The read-back supplies the new id, origin_id and revision that the event and the response
    // need.
    ObjectNode result = read(connection, id);
    emit(connection, actor, result);
    return (ObjectNode) object().set("discount", result);
  }

  /**
   * Soft delete. The emitted copy is adjusted in memory because a read() after the update would
   * now give 404.
   */
  ObjectNode delete(Connection connection, LocalAuth.Actor actor, long id) throws Exception {
    requireWrite(actor);
    ObjectNode old = read(connection, id);
    Sql.execute(
        connection,
        "UPDATE business.discounts SET deleted=TRUE,revision=revision+1,updated_at=? WHERE id=?",
        clock.millis(),
        id);
    old.put("deleted", true).put("revision", old.path("revision").asLong() + 1).put("is_running", false);
    emit(connection, actor, old);
    return object();
  }

  /**
   * With neither discount_code nor discount_id, it returns the body's plain "discount" amount with
   * no role check and no offer, and consume then does nothing. Otherwise it finds a running POS
   * offer, checks the customer and the minimum purchase, and returns the computed amount along
   * with the offer.
   */
  ObjectNode resolve(
      Connection connection,
      LocalAuth.Actor actor,
      JsonNode body,
      BigDecimal subtotal,
      JsonNode items,
      JsonNode customer)
      throws Exception {
    String code = text(body, "discount_code", 255, false);
    long selectedId = body.hasNonNull("discount_id") ? positive(body.path("discount_id")) : 0L;
    if (code == null && selectedId == 0L)
      return object().put("amount", OperationalStore.amount(body.path("discount")));
    requireWrite(actor);
    ObjectNode offer = null;
    // The first row that matches wins. A selected id is compared with ids only, and the code is
    // used for lookup only when no id was given.
    try (var statement = Sql.query(connection, "SELECT * FROM business.discounts WHERE deleted=FALSE");
        var rows = statement.executeQuery()) {
      while (rows.next()) {
        ObjectNode candidate = saved(rows);
        // A selected id takes precedence over the code when looking up the offer.
        if (selectedId > 0L
            ? selectedId == candidate.path("id").asLong()
            : code.equalsIgnoreCase(candidate.path("code").asText())) {
          offer = candidate;
          break;
        }
      }
    }
    if (offer == null || !offer.path("is_running").asBoolean())
      throw new ApiFailure(409, "This discount code is unavailable or no longer running.");
    // When an id and a code are both sent, the code must also match the offer found by id.
    if (code != null && !code.equalsIgnoreCase(offer.path("code").asText()))
      throw new ApiFailure(400, "The selected discount and code do not match.");
    // The channel type must be exactly the lowercase "pos".
    if (!"pos".equals(offer.path("channel_type").asText()))
      throw new ApiFailure(400, "This discount is not applicable on POS.");
    // An empty list means every customer qualifies. Example: "4,17" lets a customer with id 17
    // through; a customer node without an id yields "" and is refused.
    String eligible = offer.path("eligible_customer_ids").asText("");
    if (!eligible.isBlank() && !Arrays.asList(eligible.split(",")).contains(customer.path("id").asText()))
      throw new ApiFailure(403, "This customer is not eligible for the discount.");
    long quantity = 0;
    // addExact throws ArithmeticException when the quantity sum overflows a long.
    for (JsonNode item : items) quantity = Math.addExact(quantity, item.path("qty").asLong());
    // && binds tighter than ||, so these are two separate checks, one for VOL and one for QTY; any
    // other target, such as NONE, skips both.
    if ("VOL".equals(offer.path("target").asText())
            && subtotal.compareTo(offer.path("minimum_purchase_vol").decimalValue()) < 0
        || "QTY".equals(offer.path("target").asText())
            && quantity < offer.path("minimum_purchase_qty").asInt())
      throw new ApiFailure(400, "This order does not meet the discount's minimum purchase.");
    // Every type other than AMOUNT is treated as a percentage. Example: subtotal 200.00 and value
    // 15 gives 3000.00 moved two places, which is 30.0000.
    BigDecimal amount =
        "AMOUNT".equals(offer.path("type").asText())
            ? offer.path("value").decimalValue()
            : subtotal.multiply(offer.path("value").decimalValue()).movePointLeft(2);
    return (ObjectNode) object().put("amount", amount).set("offer", offer);
  }

  /**
   * Takes the result of resolve and changes its offer node in place. Without an offer, as for a
   * plain manual amount, nothing is written.
   */
  void consume(Connection connection, LocalAuth.Actor actor, JsonNode resolved) throws Exception {
    if (!resolved.path("offer").isObject()) return;
    ObjectNode offer = (ObjectNode) resolved.path("offer");
    // Checked before adding one so that the int count cannot wrap around.
    int count = offer.path("usage_count").asInt();
    if (count == Integer.MAX_VALUE)
      throw new ApiFailure(409, "The discount usage count has reached its supported limit.");
    long id = offer.path("id").asLong();
    long revision = offer.path("revision").asLong();
    offer.put("usage_count", count + 1);
    // Leaves the same stored shape that save writes.
    offer.remove(List.of("id", "origin_id", "revision", "is_running", "created_at", "updated_at"));
    // The whole document is rewritten from the resolved copy, with usage_count raised by one, only
    // while the stored revision still matches the resolved one.
    if (Sql.execute(
            connection,
            "UPDATE business.discounts SET document=?,revision=revision+1,updated_at=? WHERE id=? AND revision=?",
            offer.toString(),
            clock.millis(),
            id,
            revision)
        == 0)
      throw new ApiFailure(409, "This discount changed. Apply it again.");
    // The read-back carries the new revision into the event.
    ObjectNode persisted = read(connection, id);
    emit(connection, actor, persisted);
  }

  /**
   * origin_id must hold a UUID string; the values passed in come from saved() or from read().
   */
  private void emit(Connection connection, LocalAuth.Actor actor, ObjectNode value)
      throws Exception {
    events.write(
        connection,
        actor,
        "discount",
        value.path("id").asLong(),
        UUID.fromString(value.path("origin_id").asText()),
        value.path("revision").asLong(),
        value);
  }

  private static String join(JsonNode ids) {
    var joiner = new StringJoiner(",");
    ids.forEach(id -> joiner.add(id.asText()));
    return joiner.toString();
  }

  /**
   * Turns a zero result into 400, so callers only ever get a positive identifier.
   */
  static long positive(JsonNode value) throws ApiFailure {
    long id = OperationalStore.positiveOrZero(value);
    if (id == 0L) throw new ApiFailure(400, "Choose a positive identifier.");
    return id;
  }

  static int integer(String text) throws ApiFailure {
    try {
      return Integer.parseInt(text);
    } catch (NumberFormatException invalid) {
      throw new ApiFailure(400, "Choose a valid number.");
    }
  }

  private static void nullable(ObjectNode value, String field, String text) {
    if (text == null) value.putNull(field);
    else value.put(field, text);
  }

  /**
   * A non-text value gives 400. The length cap applies after trimming, and text that is empty
   * after trimming comes back as null, which fails when the field is required.
   */
  static String text(JsonNode body, String field, int max, boolean required) throws ApiFailure {
    JsonNode node = body.path(field);
    if (!node.isMissingNode() && !node.isNull() && !node.isTextual())
      throw new ApiFailure(400, "Review " + field + ".");
    String text = node.asText("").trim();
    if (text.length() > max || (required && text.isEmpty()))
      throw new ApiFailure(400, "Review " + field + ".");
    return text.isEmpty() ? null : text;
  }

  /**
   * Accepts whole epoch milliseconds, an ISO instant, or an ISO local date taken as midnight in
   * the profile timezone, which defaults to Africa/Lagos. A bad timezone id in the profile throws
   * DateTimeException inside the try, so it also ends in the 400 below.
   */
  private Long date(JsonNode input, boolean required) throws ApiFailure {
    if (input.isMissingNode() || input.isNull()) {
      if (required) throw new ApiFailure(400, "Enter the discount start date.");
      return null;
    }
    if (input.isIntegralNumber() && input.canConvertToLong()) return input.asLong();
    if (input.isTextual()) {
      try {
        return Instant.parse(input.asText()).toEpochMilli();
      } catch (DateTimeException ignored) {
      }
      try {
        return LocalDate.parse(input.asText())
            .atStartOfDay(ZoneId.of(profile.path("timezone").asText("Africa/Lagos")))
            .toInstant()
            .toEpochMilli();
      } catch (DateTimeException ignored) {
      }
    }
    throw new ApiFailure(400, "Enter a valid discount date.");
  }

  /**
   * Maps each reference kind to a lookup query. brand_id and collection_id share
   * product_references and differ only by the fixed kind text chosen in the switch. A missing or
   * deleted row gives 404.
   */
  private static void reference(Connection connection, String kind, long id) throws Exception {
    String sql =
        switch (kind) {
          case "products" -> "SELECT id FROM business.products WHERE id=? AND deleted=FALSE";
          case "customers" -> "SELECT id FROM business.customers WHERE id=? AND deleted=FALSE";
          case "category_id" -> "SELECT id FROM business.categories WHERE id=? AND deleted=FALSE";
          case "customer_group_id" ->
              "SELECT id FROM business.customer_groups WHERE id=? AND deleted=FALSE";
          default ->
              "SELECT id FROM business.product_references WHERE id=? AND kind='"
                  + (kind.equals("brand_id") ? "brand" : "collections")
                  + "' AND deleted=FALSE";
        };
    try (var statement = Sql.query(connection, sql, id);
        var rows = statement.executeQuery()) {
      if (!rows.next()) throw new ApiFailure(404, "A selected discount reference is unavailable.");
    }
  }
}
