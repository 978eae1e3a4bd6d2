/*
 * Brings a MySQL database up to date from six migration scripts bundled on the classpath, each
 * hashed with SHA-256. When create is true, apply first runs the baseline script and records it in
 * both business.schema_migrations and business.schema_version. On every call it then checks that
 * the recorded migrations form a gap-free prefix 1..n whose checksums match the bundled scripts,
 * and that the saved baseline matches. It then runs each remaining script in order and records it.
 * The statements method splits each script into single statements, skipping line comments and
 * respecting quotes.
 */
package com.alnomex.server.database;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

public final class MySqlSchema {
    private record Migration(int version, byte[] bytes, String checksum) {}

    private MySqlSchema() {}

    public static void apply(Connection connection, boolean create) throws Exception {
        List<Migration> migrations = new ArrayList<>();
        for (String name : List.of(
                "V001__business.sql",
                "V002__store_receipt_settings.sql",
                "V003__shared_media_library.sql",
                "V004__dining_setup.sql",
                "V005__dining_order_relation.sql",
                "V006__printer_directory.sql")) {
            byte[] sql;
            try (InputStream input = MySqlSchema.class.getResourceAsStream("/db/mysql/" + name)) {
                if (input == null) throw new IOException("The MySQL schema is missing.");
                sql = input.readAllBytes();
            }
            // The version is the list position, so the order of names defines the versions: the
            // fourth name gets version 4. The checksum is the hex SHA-256 of the raw bytes, so any
            // byte change, even whitespace, alters it.
            migrations.add(new Migration(migrations.size() + 1, sql,
                    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(sql))));
        }
        Migration baseline = migrations.get(0);
        if (create) {
            // The baseline must run first, because the tables that mark and the following insert
            // write to are expected to come from it.
            execute(connection, baseline);
            mark(connection, baseline);
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO business.schema_version(id,checksum) VALUES(1,?)")) {
                statement.setString(1, baseline.checksum());
                statement.executeUpdate();
            }
        }
        int completed = 0;
        try (Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery(
                        "SELECT version,checksum FROM business.schema_migrations ORDER BY version")) {
            while (rows.next()) {
                // Each row must carry exactly the next expected version and the bundled checksum.
                // Rows (1,a),(2,b) matching the first two scripts give completed 2. A gap such as
                // version 3 after 1, a duplicate version, a mismatched checksum or a seventh row
                // all stop the upgrade.
                if (completed >= migrations.size() || rows.getInt(1) != completed + 1
                        || !migrations.get(completed).checksum().equals(rows.getString(2))) {
                    throw new IOException("The MySQL schema needs recovery or a supported upgrade. Existing data has been preserved.");
                }
                completed++;
            }
        }
        if (completed == 0) {
            throw new IOException("The MySQL baseline is incomplete. Existing data has been preserved.");
        }
        try (Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery(
                        "SELECT id,checksum FROM business.schema_version")) {
            // The table must hold exactly one row, with id 1 and the baseline checksum. An empty
            // table or a second row also fails.
            if (!rows.next() || rows.getInt(1) != 1
                    || !baseline.checksum().equals(rows.getString(2)) || rows.next()) {
                throw new IOException("The saved MySQL baseline differs from this server. Existing data has been preserved.");
            }
        }
        // Resumes at the first unrecorded script. A script is marked only after all its statements
        // succeed, so a failure partway through leaves it unmarked.
        for (int index = completed; index < migrations.size(); index++) {
            Migration migration = migrations.get(index);
            execute(connection, migration);
            mark(connection, migration);
        }
    }

    private static void execute(Connection connection, Migration migration) throws Exception {
        // Scripts are decoded as UTF-8 before splitting.
        for (String sql : statements(new String(migration.bytes(), StandardCharsets.UTF_8))) {
            try (Statement statement = connection.createStatement()) {
                statement.execute(sql);
            }
        }
    }

    private static void mark(Connection connection, Migration migration) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO business.schema_migrations(version,checksum) VALUES(?,?)")) {
            statement.setInt(1, migration.version());
            statement.setString(2, migration.checksum());
            statement.executeUpdate();
        }
    }

    // Splits a SQL script on ';', dropping "--" line comments and keeping quoted values intact.
    static List<String> statements(String sql) throws IOException {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // Holds the opening quote character while inside a quoted value, and 0 outside one.
        char quote = 0;
        boolean lineComment = false;
        for (int index = 0; index < sql.length(); index++) {
            char character = sql.charAt(index);
            char next = index + 1 < sql.length() ? sql.charAt(index + 1) : 0;
            // Comment text is dropped up to the newline, which is kept so surrounding lines stay
            // separated.
            if (lineComment) {
                if (character == '\n') {
                    lineComment = false;
                    current.append('\n');
                }
            } else if (quote == 0 && character == '-' && next == '-') {
                lineComment = true;
                index++;
            } else if (quote != 0) {
                current.append(character);
                if (character == quote) {
                    // A doubled quote character is an escaped quote, so 'it''s' stays one value.
                    if (next == quote) {
                        current.append(next);
                        index++;
                    } else {
                        quote = 0;
                    }
                } else if (character == '\\' && next != 0) {
                    current.append(next);
                    index++;
                }
            } else if (character == '\'' || character == '"' || character == '`') {
                quote = character;
                current.append(character);
            } else if (character == ';') {
                // Blank pieces, such as those between ";;", are skipped, and kept statements are
                // trimmed.
                if (!current.toString().isBlank()) result.add(current.toString().trim());
                current.setLength(0);
            } else {
                current.append(character);
            }
        }
        if (quote != 0) {
            throw new IOException("The database schema contains an unfinished quoted value.");
        }
        // A final statement without a trailing semicolon is still kept.
        if (!current.toString().isBlank()) result.add(current.toString().trim());
        return List.copyOf(result);
    }
}
