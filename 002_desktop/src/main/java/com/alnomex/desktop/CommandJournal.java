/*
 * Keeps one pending command per RecoveryRecord.Kind on disk, in a folder named by a SHA-256 of
 * environment, actor and store, and archives confirmed orders as receipts in a subfolder. prepare
 * either resumes the stored record with its UUID key or writes a new unsent one. sending rewrites
 * it as sent with no result, complete stores the result, and acknowledge deletes the file. All
 * file access goes through ProtectedFiles. Every method that touches files is synchronized on the
 * instance, so these read-compare-write steps do not interleave.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

final class CommandJournal {
    /**
     * Hex SHA-256 of environment, actor and store joined by newlines. It names the journal folder
     * and is written into every record so load can reject a file from another session.
     */
    private final String scope;
    private final Path directory;
    private final ProtectedFiles protectedFiles;

    CommandJournal(Path root, String environment, String actor, String store) throws IOException {
        if (actor.isBlank()) throw new IOException("Sign in again before creating products or sales.");
        try {
            scope = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest((environment + "\n" + actor + "\n" + store).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) { throw new IllegalStateException(ex); }
        protectedFiles = new ProtectedFiles(root);
        directory = root.resolve(scope);
    }

    /**
     * Returns null when no file exists for the kind. Otherwise the file must carry this scope and
     * kind and a key that parses as a UUID. The payload is rebuilt by re-parsing the stored wire
     * text, and a missing sent flag reads as false.
     */
    synchronized RecoveryRecord load(RecoveryRecord.Kind kind) throws IOException {
        Path file = file(kind);
        if (!Files.exists(file)) return null;
        JsonNode data = protectedFiles.read(file);
        if (!scope.equals(data.path("scope").asText()) || !kind.name().equals(data.path("kind").asText())) {
            throw new IOException("The saved operation belongs to a different session. The original file is unchanged.");
        }
        String key = data.path("key").asText(); try { UUID.fromString(key); } catch (IllegalArgumentException ex) { throw new IOException("The saved operation is unreadable.", ex); }
        String wire = data.path("wire").asText();
        JsonNode payload = Json.MAPPER.readTree(wire);
        if (payload == null || !payload.isObject()) throw new IOException("The saved request is unreadable. Its original file has been kept.");
        return new RecoveryRecord(key, payload, data.path("result").isObject() ? data.path("result").deepCopy() : null,
                data.path("sent").asBoolean(false), wire);
    }

    /**
     * Compares the stored wire string with the payload serialized now. The same request resumes
     * the existing record and keeps its key; any other payload fails until the pending file is
     * acknowledged.
     */
    synchronized RecoveryRecord prepare(RecoveryRecord.Kind kind, JsonNode payload) throws IOException {
        RecoveryRecord existing = load(kind);
        if (existing != null) {
            if (!existing.wire().equals(Json.MAPPER.writeValueAsString(payload))) throw new IOException("Finish checking the previous operation before changing it.");
            return existing;
        }
        RecoveryRecord command = new RecoveryRecord(UUID.randomUUID().toString(), payload.deepCopy(), null, false, Json.MAPPER.writeValueAsString(payload));
        write(kind, command); return command;
    }

    synchronized RecoveryRecord complete(RecoveryRecord.Kind kind, RecoveryRecord command, JsonNode result) throws IOException {
        RecoveryRecord completed = new RecoveryRecord(command.key(), command.payload(), result.deepCopy(), true, command.wire());
        write(kind, completed); return completed;
    }

    /**
     * Marks the record sent before a result exists, so a later load returns sent true with a null
     * result.
     */
    synchronized RecoveryRecord sending(RecoveryRecord.Kind kind, RecoveryRecord command) throws IOException {
        RecoveryRecord sending = new RecoveryRecord(command.key(), command.payload(), null, true, command.wire());
        write(kind, sending); return sending;
    }

    synchronized void acknowledge(RecoveryRecord.Kind kind) throws IOException { Files.deleteIfExists(file(kind)); }

    /**
     * Requires command.complete() to be true. The receipt is named by the record key and holds
     * only the result under order.
     */
    synchronized void archiveOrder(RecoveryRecord command) throws IOException {
        if (!command.complete()) throw new IOException("The sale has not been confirmed.");
        ObjectNode receipt = Json.MAPPER.createObjectNode(); receipt.set("order", command.result());
        protectedFiles.write(directory.resolve("receipts").resolve(command.key() + ".json"), receipt);
    }

    /**
     * Returns at most the 20 most recently modified files named as 36 lowercase hex or hyphen
     * characters plus .json. Any one without an order object carrying a non-blank id fails the
     * whole call.
     */
    synchronized List<RecoveryRecord> receipts() throws IOException {
        Path receipts = directory.resolve("receipts"); if (!Files.isDirectory(receipts)) return List.of();
        try (Stream<Path> files = Files.list(receipts)) {
            List<Path> paths = files.filter(p -> p.getFileName().toString().matches("[a-f0-9-]{36}\\.json"))
                    .sorted((a, b) -> {
                        try { return Files.getLastModifiedTime(b).compareTo(Files.getLastModifiedTime(a)); }
                        catch (IOException ex) { throw new UncheckedIOException(ex); }
                    })
                    .limit(20).toList();
            List<RecoveryRecord> result = new java.util.ArrayList<>();
            for (Path p : paths) {
                JsonNode order = protectedFiles.read(p).path("order");
                if (!order.isObject() || order.path("id").asText().isBlank()) throw new IOException("A saved receipt could not be read. Its original file is unchanged.");
                // Key comes from the file name; payload is empty, sent is true and wire is an
                // empty object.
                result.add(new RecoveryRecord(p.getFileName().toString().replace(".json", ""), Json.MAPPER.createObjectNode(), order, true, "{}"));
            }
            return List.copyOf(result);
        }
    }

    private Path file(RecoveryRecord.Kind kind) { return directory.resolve(kind.name().toLowerCase(Locale.ROOT) + ".json"); }
    /**
     * Persists the wire text rather than the payload node. result is omitted when null, which load
     * reads back as no result.
     */
    private void write(RecoveryRecord.Kind kind, RecoveryRecord command) throws IOException {
        ObjectNode data = Json.MAPPER.createObjectNode().put("scope", scope).put("kind", kind.name())
                .put("key", command.key()).put("sent", command.sent());
        data.put("wire", command.wire());
        if (command.result() != null) data.set("result", command.result());
        protectedFiles.write(file(kind), data);
    }
}
