/*
 * Checks the delivery fields of an order body and builds a charge plus a filtered copy of the
 * address for manual doorstep delivery. Delivery services and pickup are rejected as unavailable.
 * A body with no doorstep option is accepted only with a zero charge and no address. For doorstep
 * delivery, allowed text fields are copied, saved-address metadata is validated but not copied,
 * and a given address ID must belong to the customer. `project` then writes the result into an
 * order JSON object.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Validates manual doorstep delivery details for local-server orders. */
record ManualDelivery(BigDecimal charge, ObjectNode address) {
  /**
   * Address fields copied into the snapshot. Every other field is either metadata, the ID, or must
   * be null.
   */
  private static final Set<String> TEXT = Set.of("first_name", "last_name", "phone",
      "email", "address", "city", "post_code", "landmark", "country_code", "region_code",
      "local_area_code", "google_place_id", "google_map_search_payload", "state", "alt_phone");
  private static final Set<String> METADATA = Set.of("origin_id", "revision", "is_default");
  private static final Set<String> REQUIRED = Set.of("first_name", "phone", "address");

  static ManualDelivery resolve(Connection connection, ObjectNode body, long customerId)
      throws Exception {
    if (body.hasNonNull("delivery_service") || body.hasNonNull("pickup_address")) {
      throw new ApiFailure(501, "Configured delivery services and pickup are not available locally.");
    }
    JsonNode option = body.path("delivery_option");
    if (!option.isMissingNode() && !option.isNull() && !option.isTextual()) {
      throw new ApiFailure(400, "Review the delivery option.");
    }
    // A missing or null option reads as "unknown", which is treated like no choice at all.
    String mode = option.asText("unknown");
    if (mode.equals("pickup")) {
      throw new ApiFailure(501, "Pickup is not available locally.");
    }
    if (!Set.of("doorstep", "unknown").contains(mode)) {
      throw new ApiFailure(400, "Review the delivery option.");
    }
    BigDecimal charge = OperationalStore.amount(body.path("delivery_charge"));
    // Negative scales count as zero, so 1E+2 passes, 1.5 passes, and 1.005 (scale 3) is rejected.
    if (Math.max(0, charge.scale()) > 2) {
      throw new ApiFailure(400, "Use a delivery charge with at most two decimal places.");
    }
    if (!mode.equals("doorstep")) {
      if (charge.signum() == 0 && !body.hasNonNull("delivery_address")) {
        // Returns a plain zero rather than the parsed charge, so a "0.00" input projects as 0.
        return new ManualDelivery(BigDecimal.ZERO, null);
      }
      throw new ApiFailure(400, "Choose doorstep delivery for this address and charge.");
    }
    if (!(body.path("delivery_address") instanceof ObjectNode input)) {
      throw new ApiFailure(400, "Enter the delivery recipient and address.");
    }
    ObjectNode snapshot = input.objectNode();
    Iterator<Map.Entry<String, JsonNode>> fields = input.fields();
    while (fields.hasNext()) {
      Map.Entry<String, JsonNode> field = fields.next();
      String name = field.getKey();
      JsonNode value = field.getValue();
      if (TEXT.contains(name)) {
        if (!value.isNull() && !value.isTextual()) {
          throw new ApiFailure(400, "Delivery address fields must be text.");
        }
        // Length limits: 400 characters for `address`, 5000 for the map search payload, and 200
        // for every other text field.
        int limit = name.equals("address")
            ? 400
            : name.equals("google_map_search_payload") ? 5000 : 200;
        if (value.isTextual() && value.textValue().length() > limit) {
          throw new ApiFailure(400, "The delivery address field is too long.");
        }
        snapshot.set(name, value.deepCopy());
      } else if (name.equals("id")) {
        if (!value.isNull()) {
          // The ID is stored as a validated long, so a numeric string or negative value is
          // rejected with 400.
          snapshot.put("id", positiveId(value));
        }
      } else if (METADATA.contains(name)) {
        // Metadata values are only validated. None of them is put into the snapshot.
        if (value.isNull()) {
          continue;
        }
        if (name.equals("revision")) {
          positiveId(value);
        } else if (name.equals("is_default") && !value.isBoolean()) {
          throw new ApiFailure(400, "Review the saved address metadata.");
        } else if (name.equals("origin_id")) {
          try {
            if (!value.isTextual()) {
              throw new IllegalArgumentException();
            }
            UUID.fromString(value.textValue());
          } catch (IllegalArgumentException invalid) {
            throw new ApiFailure(400, "Review the saved address identity.");
          }
        }
      } else if (!value.isNull()) {
        throw new ApiFailure(400, "This delivery address field is not supported: " + name);
      }
    }
    for (String field : REQUIRED) {
      // A missing or null field reads as "", so it fails the same way as an empty or
      // whitespace-only value.
      if (snapshot.path(field).asText("").isBlank()) {
        throw new ApiFailure(400, "Enter the delivery recipient name, phone and street address.");
      }
    }
    if (snapshot.hasNonNull("id")) {
      // A deleted address, or one belonging to another customer, counts as absent and gives 409.
      try (PreparedStatement query = Sql.query(connection,
          "SELECT id FROM business.customer_addresses WHERE id=? AND customer_id=? AND deleted=FALSE",
          snapshot.path("id").longValue(), customerId);
          ResultSet rows = query.executeQuery()) {
        if (!rows.next()) {
          throw new ApiFailure(409,
              "The selected address is no longer in this customer's address book.");
        }
      }
    }
    return new ManualDelivery(charge, snapshot);
  }

  private static long positiveId(JsonNode value) throws ApiFailure {
    // Accepts only integral JSON numbers that fit a long and are above zero. For example, 0, 2.5
    // and "7" all fail.
    if (!value.isIntegralNumber() || !value.canConvertToLong() || value.longValue() <= 0) {
      throw new ApiFailure(400, "Use a positive numeric saved-address ID or revision.");
    }
    return value.longValue();
  }

  void project(ObjectNode order) {
    // The charge is always written. The doorstep fields are written only when there is an address.
    order.put("delivery_charge", charge);
    if (address != null) {
      // Doorstep orders start with zero delivery VAT and zero refunded amounts.
      order.put("delivery_option", "doorstep").put("delivery_vat", BigDecimal.ZERO)
          .put("delivery_refunded_amount", BigDecimal.ZERO).put("delivery_vat_refunded_amount",
              BigDecimal.ZERO);
      // A deep copy keeps later edits to the order from changing this record's address.
      order.set("delivery_address", address.deepCopy());
      order.putNull("delivery_service").putNull("pickup_address");
    }
  }
}
