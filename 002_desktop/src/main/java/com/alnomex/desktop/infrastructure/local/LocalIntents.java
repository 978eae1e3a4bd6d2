/*
 * Saves a chosen request per actor and command kind in desktop.command_intent before the command
 * runs, so a retry finds it and reuses the same operation ID. prepare stores it, pending reads it
 * back and acknowledge removes it, each in its own transaction after an authority check. An intent
 * becomes complete once desktop.command_result holds a row for its operation ID, as
 * LocalCommands.once writes.
 */
package com.alnomex.desktop.infrastructure.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.json.Json;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.function.Predicate;

/** Persists a chosen command before its stable operation identity is spent, so retries remain recoverable. */
public final class LocalIntents {
    private final StoreDatabase database;
    private final LocalAuthority authority;
    private final String kind;
    private final Predicate<AccessPolicy> permission;

    public record Intent(String operationId, JsonNode request, JsonNode result) {
        /**
         * True once the joined result row exists, meaning the command committed under this
         * operation ID.
         */
        public boolean complete() {return result != null;}
    }

    public LocalIntents(StoreDatabase database, LocalAuthority authority, String kind,
                        Predicate<AccessPolicy> permission) {
        if (!kind.matches("[A-Z_]{1,80}")) throw new IllegalArgumentException("Invalid local command kind.");
        this.database = database;
        this.authority = authority;
        this.kind = kind;
        this.permission = permission;
    }

    public Intent prepare(String operationId, JsonNode request) throws Exception {
        if (!UUID.fromString(operationId).toString().equals(operationId)) {
            throw new IllegalArgumentException("Invalid command identity.");
        }
        String json = Json.MAPPER.writeValueAsString(request);
        // The limit counts the characters of the serialized text, 4,194,304, not encoded bytes.
        if (json.length() > 4 * 1024 * 1024) throw new IllegalArgumentException("This saved request exceeds the supported size.");
        return database.transaction(connection -> {
            authority.require(connection, permission, true);
            Intent pending = find(connection);
            // An existing intent comes back unchanged only for the same operation ID and an equal
            // parsed request. Any other pending intent for this actor and kind blocks a new one
            // with a conflict, even under a new operation ID.
            if (pending != null) {
                if (pending.operationId().equals(operationId)
                        && pending.request().equals(LocalJson.MAPPER.readTree(json))) return pending;
                throw new OperationException(OperationException.Reason.CONFLICT,
                        "A previous saved request has different details. Check it before starting another change.");
            }
            try (PreparedStatement sql = connection.prepareStatement(
                    "INSERT INTO desktop.command_intent(actor_id,kind,operation_id,request_json,prepared_at)"
                            + " VALUES (?,?,?,?,CURRENT_TIMESTAMP)")) {
                sql.setString(1, authority.workspace().actorId());
                sql.setString(2, kind);
                sql.setString(3, operationId);
                sql.setString(4, json);
                sql.executeUpdate();
            }
            // Reading back gives the same parsed request and joined result that later pending
            // calls return.
            return find(connection);
        });
    }

    public Intent pending() throws Exception {
        return database.transaction(connection -> {
            // Passes false as the third argument, where prepare and acknowledge pass true.
            authority.require(connection, permission, false);
            return find(connection);
        });
    }

    public void acknowledge(String operationId) throws Exception {
        database.transaction(connection -> {
            authority.require(connection, permission, true);
            try (PreparedStatement sql = connection.prepareStatement(
                    "DELETE FROM desktop.command_intent WHERE actor_id=? AND kind=? AND operation_id=?")) {
                sql.setString(1, authority.workspace().actorId());
                sql.setString(2, kind);
                sql.setString(3, operationId);
                // Deleting nothing is not an error, so a second acknowledge or an unknown ID
                // changes nothing.
                sql.executeUpdate();
            }
            return null;
        });
    }

    /**
     * Returns the first row for this actor and kind, or null; the left join leaves result null
     * until a command result shares the operation ID.
     */
    private Intent find(Connection connection) throws Exception {
        try (PreparedStatement sql = connection.prepareStatement(
                "SELECT i.operation_id,i.request_json,r.result_json FROM desktop.command_intent i"
                        + " LEFT JOIN desktop.command_result r ON r.operation_id=i.operation_id"
                        + " WHERE i.actor_id=? AND i.kind=?")) {
            sql.setString(1, authority.workspace().actorId());
            sql.setString(2, kind);
            try (ResultSet rows = sql.executeQuery()) {
                return rows.next() ? new Intent(rows.getString(1),
                        LocalJson.MAPPER.readTree(rows.getString(2)),
                        rows.getString(3) == null ? null : LocalJson.MAPPER.readTree(rows.getString(3)))
                        : null;
            }
        }
    }
}
