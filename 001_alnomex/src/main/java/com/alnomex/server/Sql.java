package com.alnomex.server;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;

/** Binds values to business statements. UUIDs are stored as their 16 bytes. */
final class Sql {
    private Sql() {}

    /** The caller closes the statement; its values are already bound. */
    static PreparedStatement query(Connection connection, String sql, Object... values) throws Exception {
        PreparedStatement statement = connection.prepareStatement(sql);
        try { bind(statement, values); return statement; }
        catch (Exception failed) { statement.close(); throw failed; }
    }

    /** Returns the number of rows changed. */
    static int execute(Connection connection, String sql, Object... values) throws Exception {
        try (PreparedStatement statement = query(connection, sql, values)) {
            return statement.executeUpdate();
        }
    }

    /** Returns the generated id of the inserted row. */
    static long insert(Connection connection, String sql, Object... values) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(statement, values);
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                if (!keys.next()) throw new IllegalStateException("The new row has no id.");
                return keys.getLong(1);
            }
        }
    }

    /** Records one more failed sign-in for the email hash, blocked until the given time. */
    static void loginAttempt(Connection connection, String emailHash, int failures, long blockedUntil)
            throws Exception {
        execute(connection, "INSERT INTO business.login_attempts(email_hash,failures,blocked_until) VALUES(?,?,?) "
                + "ON DUPLICATE KEY UPDATE failures=VALUES(failures),blocked_until=VALUES(blocked_until)",
                emailHash, failures, blockedUntil);
    }

    static UUID uuid(ResultSet rows, String column) throws Exception {
        byte[] bytes = rows.getBytes(column);
        if (bytes == null) return null;
        if (bytes.length != 16) throw new IllegalStateException("A stored identity is invalid.");
        ByteBuffer value = ByteBuffer.wrap(bytes);
        return new UUID(value.getLong(), value.getLong());
    }

    static byte[] bytes(UUID value) {
        return ByteBuffer.allocate(16).putLong(value.getMostSignificantBits())
                .putLong(value.getLeastSignificantBits()).array();
    }

    private static void bind(PreparedStatement statement, Object... values) throws Exception {
        for (int index = 0; index < values.length; index++) {
            Object value = values[index];
            statement.setObject(index + 1, value instanceof UUID id ? bytes(id) : value);
        }
    }
}
