/*
 * Keeps one snapshot of the global category choices as JSON text in a single row with id 1 of the
 * local database. save replaces that row, and read returns its content, or an empty array before
 * any save.
 */
package com.alnomex.desktop.features.categories.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.json.Json;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/** Bounded snapshot of the global category choices kept in the local database. */
public final class CategoryReferenceData {
  private CategoryReferenceData() {}

  public static void save(Connection connection, JsonNode categories) throws Exception {
    // Only a JSON array is accepted, so read can return a stored array or an empty one.
    if (!categories.isArray())
      throw new IllegalArgumentException("The global category choices could not be read.");
    String value = Json.MAPPER.writeValueAsString(categories);
    // The limit is 2,097,152 characters of serialized JSON, counted as Java chars rather than
    // bytes.
    if (value.length() > 2 * 1024 * 1024)
      throw new IllegalArgumentException("Global category choices exceed the preparation limit.");
    // MERGE keyed on id upserts row 1, so each save overwrites the previous snapshot and refreshes
    // fetched_at.
    try (PreparedStatement sql =
        connection.prepareStatement(
            "MERGE INTO desktop.category_reference_data(id,categories_json,fetched_at)"
                + " KEY(id) VALUES (1,?,CURRENT_TIMESTAMP)")) {
      sql.setString(1, value);
      sql.executeUpdate();
    }
  }

  public static JsonNode read(Connection connection) throws Exception {
    try (Statement sql = connection.createStatement();
        ResultSet row =
            sql.executeQuery(
                "SELECT categories_json FROM desktop.category_reference_data WHERE id=1")) {
      // A missing row yields a new empty array instead of null.
      return row.next() ? Json.MAPPER.readTree(row.getString(1)) : Json.MAPPER.createArrayNode();
    }
  }
}
