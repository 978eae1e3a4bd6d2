/*
 * Keeps at most one pending Service Staff operation per origin, user and store on disk, in a file
 * named by a SHA-256 hash of those three values. load returns null when no file exists and rejects
 * a file whose version, scope or operation shape does not match; save writes over the file, and
 * clear deletes it. archive copies an operation into a separate reviewed folder under its request
 * id. All four methods synchronize on the instance.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;

final class DiningStaffJournal {
    private final ProtectedFiles files;
    private final Path path;
    private final String scope;

    DiningStaffJournal(Path base, String origin, String user, String store) throws IOException {
        if (user.isBlank() || store.isBlank()) {
            throw new IOException("Sign in and choose a store before managing Service Staff.");
        }
        try {
            // Newline separators keep the three parts apart, so different splits of the same
            // characters hash differently.
            scope = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest((origin + '\n' + user + '\n' + store).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
        Path directory = base.resolve("dining-staff");
        files = new ProtectedFiles(directory);
        path = directory.resolve(scope + ".json");
    }

    synchronized ObjectNode load() throws IOException {
        if (!Files.exists(path)) return null;
        JsonNode document = files.read(path);
        // The scope is stored inside the file as well, so a file copied under another workspace's
        // name is refused and left in place.
        if (document.path("version").asInt() != 1
                || !scope.equals(document.path("scope").asText())
                || !document.path("operation").isObject()) {
            throw new IOException("The saved Service Staff request cannot be read in this workspace. Its file has been kept.");
        }
        // Returns a deep copy, so changes made by the caller do not touch the parsed document.
        return (ObjectNode) document.path("operation").deepCopy();
    }

    synchronized void save(ObjectNode operation) throws IOException {
        ObjectNode encoded = Json.MAPPER.createObjectNode().put("version", 1).put("scope", scope);
        encoded.set("operation", operation.deepCopy());
        files.write(path, encoded);
    }

    synchronized void clear() throws IOException {
        Files.deleteIfExists(path);
    }

    /** Keeps a copy of the operation in a local-only review area, named by its request id. */
    synchronized void archive(ObjectNode operation) throws IOException {
        // The request id must parse as a UUID before it becomes part of a file name.
        String requestId = operation.path("id").asText();
        try {
            UUID.fromString(requestId);
        } catch (IllegalArgumentException ex) {
            throw new IOException("The saved request identity is unreadable.");
        }
        ObjectNode encoded = Json.MAPPER.createObjectNode().put("version", 1).put("scope", scope);
        encoded.set("operation", operation.deepCopy());
        files.write(path.getParent().resolve("reviewed").resolve(scope + "-" + requestId + ".json"), encoded);
    }
}
