/*
 * Builds INSERT and UPDATE statements from JSON objects for a fixed set of tables, taking column
 * names and types from the connection's metadata. insert and update both resolve the object's
 * fields to columns through columns, which loads and caches each table's definition on first use
 * and rejects unknown fields. bind then converts each JSON value to the column's JDBC type, with
 * range and format checks. The writer holds one connection and never commits, so the caller
 * controls the transaction.
 */
package com.alnomex.desktop.infrastructure.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.shared.json.Json;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Writes rows using the database's column metadata, checking each value against its column type. */
public final class LocalRecordWriter {
  private final Connection connection;
  /**
   * Each constant names a table; the one-argument form places it in the marketplace schema, and
   * the two-argument form in the given schema, as entity() joins them.
   */
  public enum Table {
    PRODUCT("products"), CATEGORY("product_categories"), PRICING("product_pricings"), INVENTORY("product_inventories"),
    VARIANT("product_variants"), VARIANT_OPTION("product_variant_options"), VARIANT_ENTRY("product_variant_entries"),
    COMBINATION("variant_combinations"), SPECIFICATION("product_specs"), STOCK_ADJUSTMENT("product_stock_adjustments"),
    MEDIA("media_library"), CUSTOMER("account","customers"), CUSTOMER_ADDRESS("account","customer_addresses"),
    CUSTOMER_GROUP("account","customer_groups"), CUSTOMER_CREDIT("customer_credit_qualifications"), LOYALTY_HISTORY("account","loyalty_reward_history"),
    RETURN_RECORD("order_return_records"), RETURN_ITEM("order_return_record_items"), JOURNAL_ENTRY("journal_entries"),
    JOURNAL_LINE("journal_lines"), ORDER("orders"), ORDER_ITEM("order_items"), ORDER_ITEM_VARIANT("order_item_variants"),
    MANUAL_PAYMENT("manual_payments"), REGISTER("store_registers"), DAILY_ORDER_COUNTER("daily_order_counters"),
    STATUS_LOG("status_change_log"), STORE("stores"), BUSINESS("account","business"), DYNAMIC_ENTITY("dynamic_entity"),
    REGISTER_SUMMARY("pos_sales_summary");
    private final String schema, name;
    Table(String name) { this("marketplace", name); }
    Table(String schema, String name) { this.schema=schema; this.name=name; }
    public String entity() { return schema + "." + name; }
  }
  record Column(String name, int type, int precision, int scale, boolean nullable) {}
  /**
   * Column definitions per table, filled lazily by columns and kept for the life of this writer,
   * so a schema change during that time is not seen.
   */
  private final Map<Table, Map<String, Column>> definitions = new EnumMap<>(Table.class);
  public LocalRecordWriter(Connection connection) { this.connection = connection; }
  public void insert(Table table, long id, ObjectNode values) throws Exception {
    if (values.has("id")) throw new IllegalArgumentException("The repository supplies record identity.");
    // The caller may not choose the id; it is added to a deep copy so the passed object is
    // unchanged, and it becomes the last field and therefore the last column.
    ObjectNode data = values.deepCopy(); data.put("id", id);
    List<Column> columns=columns(table, data);
    // Column names come from metadata and are double-quoted, so their exact case is kept; values
    // are only ever bound as parameters.
    String names=String.join(",", columns.stream().map(column -> "\"" + column.name() + "\"").toList());
    String placeholders=String.join(",", java.util.Collections.nCopies(columns.size(), "?"));
    try (PreparedStatement sql=connection.prepareStatement("INSERT INTO " + table.entity() + " (" + names + ") VALUES (" + placeholders + ")")) {
      // Parameter order follows the JSON field order, which the column list also uses.
      for (int i=0; i<columns.size(); i++) bind(sql, i+1, columns.get(i), data.get(columns.get(i).name()));
      sql.executeUpdate();
    }
  }
  /** Updates only the columns present in values. */
  public void update(Table table, long id, ObjectNode values) throws Exception {
    if (values.has("id")) throw new IllegalArgumentException("Record identity cannot be changed.");
    // An empty update does nothing and does not check that the row exists.
    if (values.isEmpty()) return;
    List<Column> columns=columns(table, values);
    String assignments=String.join(",", columns.stream().map(column -> "\"" + column.name() + "\"=?").toList());
    try (PreparedStatement sql=connection.prepareStatement("UPDATE " + table.entity() + " SET " + assignments + " WHERE id=?")) {
      for (int i=0; i<columns.size(); i++) bind(sql, i+1, columns.get(i), values.get(columns.get(i).name()));
      // Example: {"name":"Tea","status":"ACTIVE"} on PRODUCT with id 7 becomes UPDATE
      // marketplace.products SET "name"=?,"status"=? WHERE id=?, with 7 bound third; any count
      // other than one affected row throws.
      sql.setLong(columns.size()+1, id); if (sql.executeUpdate()!=1) throw new SQLException("The local record changed or no longer exists.");
    }
  }
  private List<Column> columns(Table table, ObjectNode values) throws Exception {
    Map<String, Column> definition=definitions.get(table);
    if (definition==null) {
      definition=new HashMap<>();
      // Metadata is queried by exact schema and table name, and a NULLABLE value other than 0 is
      // treated as nullable.
      try (ResultSet rows=connection.getMetaData().getColumns(null, table.schema, table.name, null)) {
        while (rows.next()) definition.put(rows.getString("COLUMN_NAME"), new Column(rows.getString("COLUMN_NAME"), rows.getInt("DATA_TYPE"), rows.getInt("COLUMN_SIZE"), rows.getInt("DECIMAL_DIGITS"), rows.getInt("NULLABLE")!=0));
      }
      definitions.put(table, definition);
    }
    ArrayList<Column> result=new ArrayList<>(); java.util.Iterator<String> names=values.fieldNames();
    // Every field must name a known column; the first unknown one throws with its table and field
    // name.
    while (names.hasNext()) { String name=names.next(), column=null == definition.get(name) ? null : definition.get(name).name(); if (column==null) throw new IllegalArgumentException("Unsupported local field: " + table.entity()+"."+name); result.add(definition.get(name)); }
    return result;
  }
  static void bind(PreparedStatement sql, int index, Column column, JsonNode value) throws Exception {
    // A JSON null and a missing field are treated alike: both need a nullable column and are bound
    // as SQL NULL of the column type.
    if (value==null || value.isNull()) { if (!column.nullable()) throw new IllegalArgumentException(column.name()+" is required."); sql.setNull(index,column.type()); return; }
    switch(column.type()) {
      // Exact conversions reject fractions and out-of-range values: 2.0 binds as 2, while 2.5
      // throws ArithmeticException.
      case Types.BIGINT -> sql.setLong(index, number(value).longValueExact());
      case Types.INTEGER, Types.SMALLINT, Types.TINYINT -> sql.setInt(index, number(value).intValueExact());
      // Decimals are bound by DecimalValues with the column's precision and scale.
      case Types.DECIMAL, Types.NUMERIC -> DecimalValues.bind(sql, index, number(value), column.precision(), column.scale());
      case Types.DATE -> sql.setObject(index, java.time.LocalDate.parse(value.asText()));
      // Timestamps must parse as ISO instants in whole milliseconds, so 1,500,000 nanoseconds
      // passes and 1,500,001 fails; they are stored at the UTC offset.
      case Types.TIMESTAMP_WITH_TIMEZONE -> { Instant time=Instant.parse(value.asText()); if (time.getNano()%1_000_000!=0) throw new IllegalArgumentException("Stored timestamps must be exact to milliseconds."); sql.setObject(index, time.atOffset(ZoneOffset.UTC)); }
      case Types.BOOLEAN, Types.BIT -> { if (!value.isBoolean()) throw new IllegalArgumentException(column.name()+" needs a true or false value."); sql.setBoolean(index,value.asBoolean()); }
      // Only JSON strings are accepted, and their length in UTF-16 chars may not exceed the column
      // size.
      case Types.VARCHAR, Types.CHAR, Types.NVARCHAR -> { if (!value.isTextual()) throw new IllegalArgumentException(column.name()+" needs text."); if (value.asText().length()>column.precision()) throw new IllegalArgumentException(column.name()+" exceeds its maximum length."); sql.setString(index,value.asText()); }
      // Non-text JSON is stored in its serialized form; text over 8 × 1024 × 1024 = 8,388,608
      // chars is refused.
      case Types.CLOB, Types.NCLOB -> { String text=value.isTextual()?value.asText():Json.MAPPER.writeValueAsString(value); if (text.length()>8*1024*1024) throw new IllegalArgumentException("This local text record is too large."); sql.setString(index,text); }
      default -> throw new SQLException("Unsupported local storage type for " + column.name());
    }
  }
  /**
   * Numbers are read as BigDecimal so integer and decimal columns share one exactness check;
   * strings such as "5" are refused.
   */
  private static java.math.BigDecimal number(JsonNode value) { if (!value.isNumber()) throw new IllegalArgumentException("Use a numeric value for the local amount or identifier."); return value.decimalValue(); }
}
