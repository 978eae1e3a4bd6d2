/*
 * Runs each command at most once per operation ID. The request is hashed first. Then, in one
 * transaction, the caller is authorized and any stored result for that ID is replayed; otherwise
 * the action runs and its result is saved to desktop.command_result. The action's writes and the
 * saved result therefore commit together or not at all. Static helpers issue local entity IDs and
 * append change-log rows on the caller's connection for use inside that transaction.
 */
package com.alnomex.desktop.infrastructure.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.json.Json;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.UUID;
import java.util.function.Predicate;

/** Local idempotent command envelope and atomic change log. */
public final class LocalCommands {
    private final StoreDatabase database;

    public LocalCommands(StoreDatabase database) {this.database = database;}

    public JsonNode once(String actorId, String kind, String operationId, JsonNode request,
                         StoreDatabase.Work<JsonNode> action) throws Exception {
        // The check hook does nothing here, so only the actor, kind, operation ID and request hash
        // guard a replay.
        return once(actorId, kind, operationId, request,
                connection -> null, action);
    }

    /** Runs the operator authorization and duplicate check inside the command transaction. */
    public JsonNode once(LocalAuthority authority, Predicate<AccessPolicy> permission,
                         String kind, String operationId, JsonNode request,
                         StoreDatabase.Work<JsonNode> action) throws Exception {
        // Authorization runs first inside the transaction, so an operator without the permission
        // gets an error even when a stored result would be replayed.
        return once(authority.workspace().actorId(), kind, operationId, request,
                connection -> {authority.require(connection, permission, true); return null;},
                action);
    }

    private JsonNode once(String actorId, String kind, String operationId, JsonNode request,
                          StoreDatabase.Work<Void> authorize, StoreDatabase.Work<JsonNode> action)
            throws Exception {
        // Kind must be 1 to 80 upper-case letters or underscores, such as CREATE_ORDER; lower case
        // or digits are rejected.
        if (actorId == null || actorId.isBlank() || kind == null || !kind.matches("[A-Z_]{1,80}")) {
            throw new IllegalArgumentException("An operator and command kind are required.");
        }
        // UUID.fromString throws on unparsable text, and the round trip rejects non-canonical
        // forms such as upper-case hex, which toString prints in lower case.
        if (!UUID.fromString(operationId).toString().equals(operationId)) {
            throw new IllegalArgumentException("Use a canonical operation ID.");
        }
        // Computed before the transaction opens; a null request throws here, before any database
        // work.
        String hash = hash(request);
        return database.transaction(connection -> {
            authorize.run(connection);
            try (PreparedStatement sql = connection.prepareStatement(
                    "SELECT actor_id,kind,request_hash,result_json FROM desktop.command_result WHERE operation_id=?")) {
                sql.setString(1, operationId);
                try (ResultSet rows = sql.executeQuery()) {
                    if (rows.next()) {
                        // A replay needs the same actor, the same kind and the same canonical
                        // request hash; reusing an operation ID for anything else is a conflict,
                        // not a silent replay.
                        if (!actorId.equals(rows.getString(1)) || !kind.equals(rows.getString(2))
                                || !hash.equals(rows.getString(3))) {
                            throw new OperationException(OperationException.Reason.CONFLICT,
                                    "This saved operation has different details. Review the original operation before continuing.");
                        }
                        return LocalJson.MAPPER.readTree(rows.getString(4));
                    }
                }
            }
            JsonNode result = action.run(connection);
            if (result == null || !result.isObject()) {
                throw new IllegalArgumentException("A command must produce a complete result.");
            }
            String saved = Json.MAPPER.writeValueAsString(result);
            try (PreparedStatement sql = connection.prepareStatement(
                    "INSERT INTO desktop.command_result"
                            + "(operation_id,actor_id,kind,request_hash,result_json,committed_at)"
                            + " VALUES (?,?,?,?,?,CURRENT_TIMESTAMP)")) {
                sql.setString(1, operationId);
                sql.setString(2, actorId);
                sql.setString(3, kind);
                sql.setString(4, hash);
                sql.setString(5, saved);
                sql.executeUpdate();
            }
            // Returning the parsed saved text gives the first call the same BigDecimal-typed tree
            // that a later replay reads from the stored row.
            return LocalJson.MAPPER.readTree(saved);
        });
    }

    /**
     * IDs count down per entity. A missing sequence row is created holding -2 and -1 is returned;
     * after that each call returns the stored value and stores one less, so a fresh entity yields
     * -1, -2, -3. FOR UPDATE makes concurrent transactions on an existing row wait instead of
     * getting the same value.
     */
    public static long nextId(Connection connection, String entity) throws Exception {
        // Accepts only account.<name> or marketplace.<name>, where the name is 1 to 120 lower-case
        // letters or underscores.
        if (entity == null || !entity.matches("(?:account|marketplace)\\.[a-z_]{1,120}")) {
            throw new IllegalArgumentException("Unknown entity scope.");
        }
        try (PreparedStatement sql = connection.prepareStatement(
                "SELECT next_id FROM desktop.entity_sequence WHERE entity_name=? FOR UPDATE")) {
            sql.setString(1, entity);
            try (ResultSet rows = sql.executeQuery()) {
                if (rows.next()) {
                    long value = rows.getLong(1);
                    // Refused at Long.MIN_VALUE because storing one less would wrap to
                    // Long.MAX_VALUE.
                    if (value == Long.MIN_VALUE) {
                        throw new IllegalStateException("Local identifiers have reached their limit.");
                    }
                    try (PreparedStatement update = connection.prepareStatement(
                            "UPDATE desktop.entity_sequence SET next_id=? WHERE entity_name=?")) {
                        update.setLong(1, value - 1);
                        update.setString(2, entity);
                        update.executeUpdate();
                    }
                    return value;
                }
            }
        }
        try (PreparedStatement sql = connection.prepareStatement(
                "INSERT INTO desktop.entity_sequence(entity_name,next_id) VALUES (?,-2)")) {
            sql.setString(1, entity);
            sql.executeUpdate();
        }
        return -1;
    }

    public static void changed(Connection connection, String entity, String id, String action,
                               String operationId, String baselineVersion) throws Exception {
        try (PreparedStatement sql = connection.prepareStatement(
                "INSERT INTO desktop.change_log(entity_name,entity_id,action,operation_id,changed_at,baseline_version)"
                        + " VALUES (?,?,?,?,CURRENT_TIMESTAMP,?)")) {
            sql.setString(1, entity);
            sql.setString(2, id);
            sql.setString(3, action);
            sql.setString(4, operationId);
            sql.setString(5, baselineVersion);
            sql.executeUpdate();
        }
    }

    /**
     * Gives 64 lower-case hex characters of SHA-256 over the UTF-8 canonical JSON.
     */
    private static String hash(JsonNode request) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(
                Json.MAPPER.writeValueAsString(canonical(request)).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Sorts object keys by String.compareTo at every depth and keeps array order, so {"b":1,"a":2}
     * and {"a":2,"b":1} hash alike but [1,2] and [2,1] do not. Only a Java null is rejected; a
     * JSON null value inside arrives as a node and is copied.
     */
    private static JsonNode canonical(JsonNode source) {
        if (source == null) throw new IllegalArgumentException("A command payload is required.");
        if (source.isObject()) {
            ObjectNode result = Json.MAPPER.createObjectNode();
            ArrayList<String> names = new ArrayList<>();
            source.fieldNames().forEachRemaining(names::add);
            names.sort(String::compareTo);
            for (String name : names) result.set(name, canonical(source.get(name)));
            return result;
        }
        if (source.isArray()) {
            ArrayNode result = Json.MAPPER.createArrayNode();
            source.forEach(value -> result.add(canonical(value)));
            return result;
        }
        return source.deepCopy();
    }
}
