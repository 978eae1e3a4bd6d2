/*
 * Loads and saves one JSON recording policy file per store. load falls back to
 * RecordingPolicy.defaults when the file is absent and otherwise validates size, schema, revision,
 * pause time and retention, throwing IOException on bad data. save always writes schema 2 through
 * a temporary file and an atomic rename, storing the revision exactly as given with no comparison
 * against the file.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.RecordingPolicy;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;

/** Reads one per-store recording control file and replaces it atomically on save. */
final class FileRecordingPolicyStore {
    private static final int SCHEMA = 2;
    private final Path directory;
    FileRecordingPolicyStore(Path directory) { this.directory = directory; }

    /**
     * Synchronized on the store instance, so a load never reads while a save on the same object is
     * replacing the file.
     */
    synchronized RecordingPolicy load(CctvScope scope, String defaultPath) throws IOException {
        Path file = file(scope);
        // A missing file or a directory in its place yields defaults rather than an error.
        if (!java.nio.file.Files.isRegularFile(file)) return RecordingPolicy.defaults(defaultPath);
        if (java.nio.file.Files.size(file) > 65_536) throw new IOException("Saved recording policy is too large.");
        JsonNode root = Json.MAPPER.readTree(file.toFile());
        int schema = root == null ? -1 : root.path("schema").asInt(-1);
        if (root == null || !root.isObject() || (schema != 1 && schema != SCHEMA)) {
            throw new IOException("Saved recording policy uses an unsupported format.");
        }
        long revision = root.path("revision").asLong(-1);
        // Revision 0 is accepted here.
        if (revision < 0) throw new IOException("Saved recording policy has an invalid revision.");
        boolean enabled = root.path("enabled").asBoolean(false);
        boolean paused = root.path("paused").asBoolean(false);
        Instant until = null;
        // Blank means no pause end; otherwise it must be an ISO-8601 instant as written by
        // Instant.toString in save.
        String raw = root.path("pauseUntilUtc").asText("").trim();
        if (!raw.isBlank()) {
            try { until = Instant.parse(raw); }
            catch (Exception error) { throw new IOException("Saved recording pause time is invalid.", error); }
        }
        // A missing or blank path falls back to defaultPath.
        String path = root.path("storagePath").asText(defaultPath).trim();
        if (path.isBlank()) path = defaultPath;
        int retention = root.path("retentionDays").asInt(7);
        if (retention < 1 || retention > 365) throw new IOException("Saved recording retention is invalid.");
        java.util.Set<String> pausedCameras = new java.util.LinkedHashSet<>();
        // Schema 1 files have no per-camera pause list, so they load with none paused.
        if (schema >= SCHEMA && root.path("pausedCameraIds").isArray()) {
            for (JsonNode value : root.path("pausedCameraIds")) {
                String id = value.asText("").trim();
                if (!id.isBlank()) pausedCameras.add(id);
            }
        }
        return new RecordingPolicy(revision, enabled, paused, until, path, retention, pausedCameras);
    }

    synchronized void save(CctvScope scope, RecordingPolicy policy) throws IOException {
        java.nio.file.Files.createDirectories(directory);
        ObjectNode root = Json.MAPPER.createObjectNode();
        // A null pauseUntil is written as an empty string, which load turns back into null.
        root.put("schema", SCHEMA).put("revision", policy.revision()).put("enabled", policy.enabled())
                .put("paused", policy.paused()).put("pauseUntilUtc",
                        policy.pauseUntil() == null ? "" : policy.pauseUntil().toString())
                .put("storagePath", policy.storagePath())
                .put("retentionDays", policy.retentionDays());
        ArrayNode pausedCameras = root.putArray("pausedCameraIds");
        // Sorted so the file content is stable for the same set.
        policy.pausedCameraIds().stream().sorted().forEach(pausedCameras::add);
        // Written next to the target so the move is an in-directory rename; the finally removes
        // the temporary file if the move did not happen.
        Path temporary = java.nio.file.Files.createTempFile(directory, "recording-policy-", ".tmp");
        try {
            Json.MAPPER.writerWithDefaultPrettyPrinter().writeValue(temporary.toFile(), root);
            java.nio.file.Files.move(temporary, file(scope), java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } finally { java.nio.file.Files.deleteIfExists(temporary); }
    }

    private Path file(CctvScope scope) {
        return directory.resolve("recording-policy-store-"
                + CctvFileNames.scopeHash(scope.storeId()) + ".json");
    }
}
