/*
 * Stores and loads one credential per LAN workstation terminal as a JSON record, handled by
 * ProtectedFiles in the given directory and named from the server ID and terminal UUID. Both read
 * and save accept only LOCAL targets that aren't the own computer, refuse paths that are symbolic
 * links or not regular files, and check the secret's shape.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

final class WorkstationTerminalCredentials {
    private final Path directory;

    WorkstationTerminalCredentials(Path directory) { this.directory = directory; }

    /**
     * For server ID s and terminal t the file is s-t.json in the directory; cloud or own-computer
     * targets throw instead.
     */
    private Path file(ConnectionTarget target, UUID terminal) throws IOException {
        if (target.kind() != ConnectionTarget.ServerKind.LOCAL || target.ownComputer()) {
            throw new IOException("Only LAN workstations have terminal credentials.");
        }
        return directory.resolve(target.serverId() + "-" + terminal + ".json");
    }

    char[] read(ConnectionTarget target, UUID terminal) throws IOException {
        Path file = file(target, terminal);
        // With NOFOLLOW_LINKS a dangling link still counts as existing, so it reaches the link
        // check below rather than the pairing message.
        if (!java.nio.file.Files.exists(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("This workstation needs pairing. Ask AlnoMex setup staff to open Network Center.");
        }
        if (!java.nio.file.Files.isRegularFile(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)
                || java.nio.file.Files.isSymbolicLink(file)) {
            throw new IOException("The saved workstation credential is unreadable. Keep it and contact setup staff.");
        }
        var record = new ProtectedFiles(directory).read(file);
        // Every stored field must match the requested server, store and terminal, and the
        // credential must be exactly 43 letters, digits, underscores or hyphens; any mismatch
        // gives the same error.
        if (record.path("version").asInt() != 1
                || !target.serverId().toString().equals(record.path("server_id").asText())
                || target.storeId() != record.path("store_id").asLong()
                || !terminal.toString().equals(record.path("terminal_id").asText())
                || !record.path("terminal_credential").asText().matches("[A-Za-z0-9_-]{43}")) {
            throw new IOException("The saved workstation credential does not match this server.");
        }
        return record.path("terminal_credential").asText().toCharArray();
    }

    void save(ConnectionTarget target, UUID terminal, char[] secret) throws IOException {
        // The secret is checked before any file is touched, so a malformed one leaves an existing
        // file as it is.
        if (!new String(secret).matches("[A-Za-z0-9_-]{43}")) {
            throw new IOException("The server did not issue a valid workstation credential.");
        }
        Path file = file(target, terminal);
        // A missing file is fine; an existing one is overwritten only if it is a plain regular
        // file.
        if (java.nio.file.Files.exists(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)
                && (!java.nio.file.Files.isRegularFile(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)
                || java.nio.file.Files.isSymbolicLink(file))) {
            throw new IOException("Keep the existing credential file and contact setup staff.");
        }
        var record = Json.MAPPER.createObjectNode()
                .put("version", 1)
                .put("server_id", target.serverId().toString())
                .put("store_id", target.storeId())
                .put("terminal_id", terminal.toString())
                .put("terminal_credential", new String(secret));
        try {
            new ProtectedFiles(directory).write(file, record);
        } finally {
            // Removes the secret from the in-memory record whether or not the write succeeded.
            record.remove("terminal_credential");
        }
    }
}
