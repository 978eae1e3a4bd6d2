/*
 * Runs an ordered list of SQL scripts, loaded from classpath resources, against an H2 connection
 * and records each one in desktop.schema_version with a SHA-256 checksum and a state of APPLYING
 * or COMPLETE. needsUpgrade only reads that table to say whether apply would have work to do.
 * apply creates the table, then walks the list in order: it skips COMPLETE rows, records APPLYING,
 * runs the script and marks it COMPLETE. Both methods rehash every bundled script with sql and
 * checksum, so changing a shipped script's bytes makes existing databases refuse to open.
 */
package com.alnomex.desktop.infrastructure.local;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;

import org.h2.tools.RunScript;

final class SchemaMigrations {
  /**
   * Pairs a version number, which is the primary key in schema_version, with an absolute classpath
   * resource path.
   */
  record Migration(int version, String resource) {}

  /**
   * apply runs these in list order and each version appears once; needsUpgrade compares the count
   * of installed rows with this list's size, so adding an entry makes every existing database
   * report an upgrade.
   */
  static final List<Migration> MIGRATIONS = List.of(
      new Migration(1, "/local/migrations/V001__workspace.sql"),
      new Migration(2, "/local/migrations/V002__business.sql"),
      new Migration(3, "/local/migrations/V003__offline_clock.sql"),
      new Migration(4, "/local/migrations/V004__command_intents.sql"),
      new Migration(5, "/local/migrations/V005__customer_reference_data.sql"),
      new Migration(6, "/local/migrations/V006__sale_receipt_evidence.sql"),
      new Migration(7, "/local/migrations/V007__sale_drafts.sql"),
      new Migration(8, "/local/migrations/V008__local_operators.sql"),
      new Migration(9, "/local/migrations/V009__register_summaries.sql"),
      new Migration(10, "/local/migrations/V010__local_returns.sql"),
      new Migration(11, "/local/migrations/V011__local_checkout_extras.sql"),
      new Migration(12, "/local/migrations/V012__category_reference_data.sql"),
      new Migration(13, "/local/migrations/V013__standalone_store_contract.sql"),
      new Migration(14, "/local/migrations/V014__checkout_dining_reference.sql"));

  private SchemaMigrations() {}

  // True when any known migration is missing or was left half-applied.
  static boolean needsUpgrade(Connection connection) throws Exception {
    var installed = new HashSet<Integer>();
    var pending = false;
    try (var statement = connection.createStatement();
        var rows = statement.executeQuery(
            "SELECT version,checksum,state FROM desktop.schema_version")) {
      while (rows.next()) {
        var version = rows.getInt(1);
        // A stored version not in this list was written by some other app version, so opening
        // stops rather than guessing.
        var migration = MIGRATIONS.stream()
            .filter(m -> m.version() == version)
            .findFirst()
            .orElseThrow(() -> new IOException(
                "This database needs a different app version. Its files have been preserved."));
        // Any byte change in the bundled script, even whitespace, gives a different digest and
        // fails here.
        if (!checksum(sql(migration)).equals(rows.getString(2))) {
          throw new IOException(
              "A database migration has changed. Restore the matching app or a verified backup.");
        }
        var state = rows.getString(3);
        if (!"COMPLETE".equals(state) && !"APPLYING".equals(state)) {
          throw new IOException("The database migration state is unreadable.");
        }
        // APPLYING means a script was recorded but never marked complete, for example after a
        // failure inside RunScript.
        pending |= !"COMPLETE".equals(state);
        installed.add(version);
      }
    }
    // Example: rows for versions 1 to 13, all COMPLETE, against 14 list entries gives 13 != 14, so
    // the result is true.
    return pending || installed.size() != MIGRATIONS.size();
  }

  private static String sql(Migration migration) throws IOException {
    // The leading slash in each resource path resolves from the classpath root, not from this
    // package.
    try (var source = SchemaMigrations.class.getResourceAsStream(migration.resource())) {
      if (source == null) {
        throw new IOException("A required database migration is missing.");
      }
      return new String(source.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Produces 64 lowercase hex characters, which fits the VARCHAR(64) checksum column.
   */
  private static String checksum(String sql) throws Exception {
    return HexFormat.of()
        .formatHex(MessageDigest.getInstance("SHA-256")
            .digest(sql.getBytes(StandardCharsets.UTF_8)));
  }

  static void apply(Connection connection) throws Exception {
    // Auto-commit makes the APPLYING insert durable before its script runs, so a failed script
    // leaves a row the next call resumes from.
    connection.setAutoCommit(true);
    try (var statement = connection.createStatement()) {
      statement.execute("CREATE SCHEMA IF NOT EXISTS desktop");
      statement.execute("CREATE TABLE IF NOT EXISTS desktop.schema_version ("
          + "version INTEGER PRIMARY KEY, checksum VARCHAR(64) NOT NULL, "
          + "state VARCHAR(16) NOT NULL, installed_at TIMESTAMP WITH TIME ZONE)");
    }
    try (var statement = connection.createStatement();
        var rows = statement.executeQuery(
            "SELECT version FROM desktop.schema_version")) {
      while (rows.next()) {
        var version = rows.getInt(1);
        // All stored versions are checked before any script runs, so an unknown version stops the
        // upgrade with nothing applied.
        if (MIGRATIONS.stream().noneMatch(m -> m.version() == version)) {
          throw new IOException(
              "This database needs a different app version. Its files have been preserved.");
        }
      }
    }
    for (var migration : MIGRATIONS) {
      var sql = sql(migration);
      var checksum = checksum(sql);
      // Stays null when this version has no row yet.
      String state = null;
      try (var query = connection.prepareStatement(
          "SELECT checksum,state FROM desktop.schema_version WHERE version=?")) {
        query.setInt(1, migration.version());
        try (var rows = query.executeQuery()) {
          if (rows.next()) {
            if (!checksum.equals(rows.getString(1))) {
              throw new IOException(
                  "A database migration has changed. Restore the matching app or a verified backup.");
            }
            state = rows.getString(2);
          }
        }
      }
      if ("COMPLETE".equals(state)) {
        continue;
      }
      // An existing APPLYING row is kept as is, and the whole script runs again over whatever an
      // earlier attempt left.
      if (state == null) {
        try (var insert = connection.prepareStatement(
            "INSERT INTO desktop.schema_version(version,checksum,state) VALUES (?,?,'APPLYING')")) {
          insert.setInt(1, migration.version());
          insert.setString(2, checksum);
          insert.executeUpdate();
        }
      }
      // If the script throws, the row stays APPLYING and later steps are skipped.
      RunScript.execute(connection, new StringReader(sql));
      try (var complete = connection.prepareStatement(
          "UPDATE desktop.schema_version SET state='COMPLETE',installed_at=CURRENT_TIMESTAMP WHERE version=?")) {
        complete.setInt(1, migration.version());
        complete.executeUpdate();
      }
    }
  }
}
