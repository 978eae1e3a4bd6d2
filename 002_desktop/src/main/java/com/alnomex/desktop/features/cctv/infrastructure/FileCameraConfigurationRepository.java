/*
 * Keeps one JSON camera setup file per store and runs every load and save on a single daemon
 * worker thread, returning the outcome as a CompletionStage. save uses optimistic revisions: it
 * reads the stored revision, throws StaleConfigurationException unless it equals expectedRevision,
 * then writes revision plus one to a temporary file and swaps it in through the AtomicFileMover.
 * load rejects oversized, unknown-schema or malformed files with IOException rather than returning
 * partial data. close makes later calls fail at once.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.cctv.application.CameraConfigurationRepository;
import com.alnomex.desktop.features.cctv.application.StaleConfigurationException;
import com.alnomex.desktop.features.cctv.model.CameraConfiguration;
import com.alnomex.desktop.features.cctv.model.CameraProfile;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.ConfiguredCamera;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionStage;

/** Serializes store-scoped reads and writes on a background worker and replaces each camera setup atomically. */
public final class FileCameraConfigurationRepository implements CameraConfigurationRepository, AutoCloseable {
    /**
     * New files are written as schema 2, while read accepts both 1 and 2.
     */
    private static final int SCHEMA = 2;
    private static final int MAX_CAMERAS = 32;
    private static final int MAX_TEXT = 120;
    /**
     * Checked against the file size before parsing, so an oversized file is never read into
     * memory.
     */
    private static final long MAX_FILE_BYTES = 256 * 1024;
    private final Path directory;
    private final AtomicFileMover mover;
    private final java.util.concurrent.ExecutorService worker;
    private volatile boolean closed;

    /** @param directory directory that holds the saved camera setups */
    public FileCameraConfigurationRepository(Path directory) {
        // Default mover: an atomic rename that replaces the existing file; the package-private
        // constructor accepts another mover.
        this(directory, (source, target) -> java.nio.file.Files.move(source, target,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING));
    }

    FileCameraConfigurationRepository(Path directory, AtomicFileMover mover) {
        this.directory = directory;
        this.mover = mover;
        // One thread runs operations one at a time in submission order; the daemon flag keeps it
        // from holding the JVM open.
        this.worker = java.util.concurrent.Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "cctv-configuration");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public CompletionStage<Optional<CameraConfiguration>> load(CctvScope scope) {
        return supply(() -> read(scope));
    }

    @Override
    public CompletionStage<CameraConfiguration> save(
            CctvScope scope, long expectedRevision, CameraConfiguration value) {
        return supply(() -> write(scope, expectedRevision, value));
    }

    /**
     * Also synchronized so direct calls are serialized; write calls read while holding this lock,
     * which Java's reentrant monitors allow.
     */
    private synchronized Optional<CameraConfiguration> read(CctvScope scope) throws IOException {
        Path file = file(scope);
        // No file means no setup, so the first save must pass expectedRevision 0.
        if (!java.nio.file.Files.exists(file)) return Optional.empty();
        if (java.nio.file.Files.size(file) > MAX_FILE_BYTES) {
            throw new IOException("Saved camera setup is too large to read safely.");
        }
        JsonNode root = Json.MAPPER.readTree(file.toFile());
        // A missing or non-numeric schema becomes -1 and is rejected below.
        int schema = root == null ? -1 : root.path("schema").asInt(-1);
        if (root == null || !root.isObject() || (schema != 1 && schema != SCHEMA)) {
            throw new IOException("Saved camera setup uses an unsupported format.");
        }
        long revision = root.path("revision").asLong(-1);
        // Saved revisions start at 1, so anything lower is corrupt.
        if (revision < 1) throw new IOException("Saved camera setup has an invalid revision.");
        JsonNode values = root.path("cameras");
        if (!values.isArray() || values.size() > MAX_CAMERAS) {
            throw new IOException("Saved camera setup has an invalid camera list.");
        }
        List<ConfiguredCamera> cameras = new ArrayList<>();
        // id, name, location and source are trimmed and must be non-blank, at most 120 characters
        // and free of NUL; one bad camera fails the whole load.
        for (JsonNode item : values) {
            String id = text(item, "id");
            String name = text(item, "name");
            String location = text(item, "location");
            CameraProfile.Source source =
                    parseSource(text(item, "source"));
            EnumSet<CameraProfile.Capability> capabilities = EnumSet.noneOf(CameraProfile.Capability.class);
            JsonNode listed = item.path("capabilities");
            if (listed.isArray()) {
                for (JsonNode capability : listed) {
                    try {
                        capabilities.add(CameraProfile.Capability.valueOf(capability.asText()));
                    } catch (IllegalArgumentException ignored) {
                        // Unknown capability names are skipped.
                    }
                }
            }
            // VIDEO is always added, even when the stored capability list is missing.
            capabilities.add(CameraProfile.Capability.VIDEO);
            cameras.add(new ConfiguredCamera(id, name, location, source, capabilities));
        }
        // A missing value becomes 7 and anything below 1 is raised to 1, e.g. 0 loads as 1.
        int retention = Math.max(1, root.path("retentionDays").asInt(7));
        String storage = root.path("storageDisplayPath").asText("");
        // Audio IDs are kept only when they name a loaded camera; the LinkedHashSet drops
        // duplicates and keeps file order.
        java.util.Set<String> audio = new java.util.LinkedHashSet<>();
        JsonNode audioValues = root.path("audioCameraIds");
        if (audioValues.isArray()) {
            for (JsonNode item : audioValues) {
                String id = item.asText("").trim();
                if (!id.isBlank() && cameras.stream().anyMatch(camera -> camera.id().equals(id))) {
                    audio.add(id);
                }
            }
        }
        return Optional.of(new CameraConfiguration(revision, cameras, storage, retention, audio));
    }

    private synchronized CameraConfiguration write(
            CctvScope scope, long expectedRevision, CameraConfiguration value) throws IOException {
        // Example: a file at revision 4 saved with expectedRevision 4 is stored as 5, while
        // expectedRevision 3 throws StaleConfigurationException(3, 4).
        if (value == null) throw new IOException("Camera setup is missing.");
        if (value.cameras().size() > MAX_CAMERAS) throw new IOException("Choose no more than 32 cameras.");
        long current = read(scope).map(CameraConfiguration::revision).orElse(0L);
        if (current != expectedRevision) {
            throw new StaleConfigurationException(expectedRevision, current);
        }
        // The stored revision is always current plus one, whatever revision the caller's value
        // carries.
        CameraConfiguration saved = new CameraConfiguration(
                current + 1, value.cameras(), value.storageDisplayPath(), value.retentionDays(),
                value.audioCameraIds());
        ObjectNode root = Json.MAPPER.createObjectNode();
        root.put("schema", SCHEMA).put("revision", saved.revision())
                .put("storageDisplayPath", saved.storageDisplayPath())
                .put("retentionDays", saved.retentionDays());
        ArrayNode cameras = root.putArray("cameras");
        for (ConfiguredCamera camera : saved.cameras()) {
            // Cameras are validated while the JSON is built, so a bad entry throws before any file
            // is touched and the old setup stays.
            validate(camera.id(), "camera ID");
            validate(camera.name(), "camera name");
            validate(camera.location(), "camera location");
            ObjectNode item = cameras.addObject();
            item.put("id", camera.id()).put("name", camera.name())
                    .put("location", camera.location()).put("source", camera.source().name());
            ArrayNode capabilities = item.putArray("capabilities");
            // Sorting makes the same setup serialize the same way each time.
            camera.capabilities().stream().map(Enum::name).sorted().forEach(capabilities::add);
        }
        ArrayNode audio = root.putArray("audioCameraIds");
        saved.audioCameraIds().stream().sorted().forEach(audio::add);
        java.nio.file.Files.createDirectories(directory);
        // The temporary file sits in the target directory so the replace is a rename within one
        // filesystem.
        Path temporary = java.nio.file.Files.createTempFile(directory, "camera-setup-", ".tmp");
        try {
            Json.MAPPER.writerWithDefaultPrettyPrinter().writeValue(temporary.toFile(), root);
            mover.replace(temporary, file(scope));
        } finally {
            // After a successful replace the temporary file is gone and this is a no-op; after a
            // failure it removes the leftover.
            java.nio.file.Files.deleteIfExists(temporary);
        }
        return saved;
    }

    /**
     * Checked exceptions are wrapped in CompletionException, so the stage completes exceptionally
     * with the original error as its cause.
     */
    private <T> CompletionStage<T> supply(Checked<T> operation) {
        if (closed) {
            return java.util.concurrent.CompletableFuture.failedFuture(
                    new IllegalStateException("Camera setup repository is closed"));
        }
        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                return operation.get();
            } catch (Exception error) {
                throw new java.util.concurrent.CompletionException(error);
            }
        }, worker);
    }

    private Path file(CctvScope scope) {
        return directory.resolve(
                "store-" + CctvFileNames.scopeHash(scope.storeId()) + ".json");
    }

    private static String text(JsonNode item, String field) throws IOException {
        String value = item.path(field).asText("").trim();
        validate(value, field);
        return value;
    }

    private static void validate(String value, String field) throws IOException {
        if (value == null || value.isBlank() || value.length() > MAX_TEXT || value.indexOf('\0') >= 0) {
            throw new IOException("Saved " + field + " is invalid.");
        }
    }

    /**
     * valueOf is case-sensitive, so any name other than an exact constant fails the load.
     */
    private static CameraProfile.Source parseSource(String value) throws IOException {
        try {
            return CameraProfile.Source.valueOf(value);
        } catch (IllegalArgumentException error) {
            throw new IOException("Saved camera source is invalid.");
        }
    }

    @Override
    public void close() {
        // After this, new load and save calls fail immediately. Tasks already queued still run
        // to completion.
        closed = true;
        worker.shutdown();
    }

    @FunctionalInterface
    interface AtomicFileMover {
        /**
         * Moves source over target as one step, replacing target if it exists.
         */
        void replace(Path source, Path target) throws IOException;
    }

    @FunctionalInterface
    private interface Checked<T> {
        /**
         * Lets the operations passed to supply throw checked exceptions.
         */
        T get() throws Exception;
    }
}
