/*
 * Runs parameterised SQL on a connection the caller supplies and turns each result row into a
 * Jackson object keyed by column label. Both execute and query bind the varargs by position,
 * starting at JDBC index 1. one wraps query and accepts at most a single row. contains builds a
 * LIKE pattern whose escape character is '!', so the SQL that uses it must declare ESCAPE '!'.
 */
package com.alnomex.desktop.infrastructure.local;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.shared.json.Json;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.OffsetDateTime;

public final class LocalRows {
  private LocalRows() {
  }

  public static int execute(Connection connection, String sql, Object... parameters) throws Exception {
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      for (int index = 0; index < parameters.length; index++) {
        statement.setObject(index + 1, parameters[index]);
      }
      return statement.executeUpdate();
    }
  }

  public static ArrayNode query(Connection connection, String sql, Object... parameters) throws Exception {
    ArrayNode result = Json.MAPPER.createArrayNode();
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      for (int index = 0; index < parameters.length; index++) {
        statement.setObject(index + 1, parameters[index]);
      }
      try (ResultSet rows = statement.executeQuery()) {
        while (rows.next()) result.add(row(rows));
      }
    }
    return result;
  }

  public static ObjectNode one(Connection connection, String sql, Object... parameters) throws Exception {
    ArrayNode rows = query(connection, sql, parameters);
    // The whole result is read before the count check. No rows gives null rather than an
    // exception.
    if (rows.size() > 1) throw new SQLException("Expected one local record, found several.");
    return rows.isEmpty() ? null : (ObjectNode) rows.get(0);
  }

  private static ObjectNode row(ResultSet rows) throws Exception {
    ObjectNode result = Json.MAPPER.createObjectNode();
    ResultSetMetaData columns = rows.getMetaData();
    for (int index = 1; index <= columns.getColumnCount(); index++) {
      String name = columns.getColumnLabel(index);
      // NULL is detected through getObject before any typed getter runs, because getLong and
      // getBoolean return 0 or false for SQL NULL.
      if (rows.getObject(index) == null) {
        result.putNull(name);
        continue;
      }
      switch (columns.getColumnType(index)) {
        // Every integer width is widened to a JSON long, so a TINYINT and a BIGINT look the same
        // to callers.
        case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT ->
            result.put(name, rows.getLong(index));
        case Types.DECIMAL, Types.NUMERIC ->
            result.put(name, rows.getBigDecimal(index));
        case Types.BOOLEAN, Types.BIT ->
            result.put(name, rows.getBoolean(index));
        case Types.DATE -> result.put(name, rows.getObject(index, LocalDate.class).toString());
        case Types.CLOB, Types.NCLOB -> {
          Clob value = rows.getClob(index);
          try {
            // The 8 MiB limit is 8,388,608 characters. It rejects oversized text and also keeps
            // the int cast on the next line in range.
            if (value.length() > 8L * 1024 * 1024) {
              throw new SQLException("This local text record exceeds the supported size.");
            }
            result.put(name, value.getSubString(1, (int) value.length()));
          } finally {
            // The finally block releases the CLOB even when the size check throws.
            value.free();
          }
        }
        // Zone-less timestamps are rejected rather than read with an assumed zone.
        case Types.TIMESTAMP -> throw new SQLException("Local timestamp columns must have an explicit time zone.");
        case Types.TIMESTAMP_WITH_TIMEZONE ->
            result.put(name, rows.getObject(index, OffsetDateTime.class).toInstant().toString());
        default -> result.put(name, rows.getString(index));
      }
    }
    return result;
  }

  public static String contains(String value) {
    // '!' must be escaped first, or the escapes added for '%' and '_' would be doubled. Worked
    // example: "50%_off!" becomes "50%_off!!", then "50!%_off!!", then "50!%!_off!!", and is
    // finally wrapped as "%50!%!_off!!%".
    return "%" + value.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
  }
}
