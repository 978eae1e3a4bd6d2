/*
 * Records every insert, update and delete on a local entity table in the change log under one
 * operation ID. The caller's connection carries both the row change and its log entry, so they
 * commit or roll back together in the caller's transaction.
 */
package com.alnomex.desktop.infrastructure.local;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

/** Local mutation, identity, and change-log rules. */
public final class LocalChanges {
    public final Connection connection;
    public final String operationId;
    public final String now;
    private final LocalRecordWriter writer;

    public LocalChanges(Connection connection, String operationId, Instant now) {
        this.connection = connection;
        this.operationId = operationId;
        // Truncating before toString keeps the text at millisecond precision, so an instant ending
        // in .123456789 seconds renders as .123Z.
        this.now = now.truncatedTo(ChronoUnit.MILLIS).toString();
        writer = new LocalRecordWriter(connection);
    }

    /**
     * The ID comes from the downward-counting sequence in LocalCommands.nextId, so new local rows
     * get negative IDs.
     */
    public long create(LocalRecordWriter.Table table, ObjectNode fields) throws Exception {
        long id = LocalCommands.nextId(connection, table.entity());
        writer.insert(table, id, fields);
        mark(table.entity(), Long.toString(id), "CREATE");
        return id;
    }

    public void update(LocalRecordWriter.Table table, long id, ObjectNode fields) throws Exception {
        writer.update(table, id, fields);
        mark(table.entity(), Long.toString(id), "UPDATE");
    }

    public void delete(LocalRecordWriter.Table table, long id) throws Exception {
        try (PreparedStatement sql = connection.prepareStatement(
                "DELETE FROM " + table.entity() + " WHERE id=?")) {
            sql.setLong(1, id);
            // An ID that is already gone affects zero rows, and the throw skips mark, so no DELETE
            // entry is logged.
            if (sql.executeUpdate() != 1) {
                throw new IllegalArgumentException("This record is no longer available. Refresh the list.");
            }
        }
        mark(table.entity(), Long.toString(id), "DELETE");
    }

    /**
     * Passes null as the baseline version for every change made through this class.
     */
    public void mark(String entity, String id, String action) throws Exception {
        LocalCommands.changed(connection, entity, id, action, operationId, null);
    }
}
