/*
 * Holds the recording settings as an immutable value. Every change produces a new instance with
 * the revision raised by one, so a newer policy can be told from an older one by comparing
 * revisions. The compact constructor normalises whatever the transition methods pass in: it trims
 * the storage path and camera ids, drops blank ids and clears the pause deadline whenever the
 * policy is not paused. Per-camera exclusions sit beside the global enabled and paused flags.
 * resumeCamera and retainCameras take the currently configured camera ids to keep those exclusions
 * in step.
 */
package com.alnomex.desktop.features.cctv.model;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public record RecordingPolicy(
        long revision,
        boolean enabled,
        boolean paused,
        Instant pauseUntil,
        String storagePath,
        int retentionDays,
        Set<String> pausedCameraIds
) {
    public RecordingPolicy(
            long revision,
            boolean enabled,
            boolean paused,
            Instant pauseUntil,
            String storagePath,
            int retentionDays
    ) {
        this(revision, enabled, paused, pauseUntil, storagePath, retentionDays, Set.of());
    }

    /**
     * A transition that raises the revision past Long.MAX_VALUE wraps to a negative number and is
     * rejected here, and so is storage(path, 0).
     */
    public RecordingPolicy {
        if (revision < 0) throw new IllegalArgumentException("revision cannot be negative");
        storagePath = Objects.requireNonNullElse(storagePath, "").trim();
        if (retentionDays < 1) throw new IllegalArgumentException("retentionDays must be positive");
        if (!paused) pauseUntil = null;
        // The result is unmodifiable and unordered, so the insertion order of the LinkedHashSet
        // that callers pass is not kept.
        pausedCameraIds = pausedCameraIds == null ? Set.of() : pausedCameraIds.stream()
                .map(value -> Objects.requireNonNullElse(value, "").trim())
                .filter(value -> !value.isBlank())
                .collect(Collectors.toUnmodifiableSet());
    }

    public static RecordingPolicy defaults(String storagePath) {
        return new RecordingPolicy(0, false, false, null, storagePath, 7, Set.of());
    }

    public RecordingPolicy started() {
        return new RecordingPolicy(revision + 1, true, false, null, storagePath, retentionDays, Set.of());
    }

    public RecordingPolicy pausedUntil(Instant until) {
        // Keeps the per-camera exclusions, unlike started, resumed and stopped, which clear them.
        return new RecordingPolicy(revision + 1, true, true, until, storagePath, retentionDays, pausedCameraIds);
    }

    public RecordingPolicy resumed() {
        return new RecordingPolicy(revision + 1, true, false, null, storagePath, retentionDays, Set.of());
    }

    public RecordingPolicy stopped() {
        return new RecordingPolicy(revision + 1, false, false, null, storagePath, retentionDays, Set.of());
    }

    public RecordingPolicy storage(String path, int days) {
        return new RecordingPolicy(revision + 1, enabled, paused, pauseUntil, path, days, pausedCameraIds);
    }

    public RecordingPolicy pauseCamera(String cameraId) {
        var values = new LinkedHashSet<>(pausedCameraIds);
        // Adding an id that is already excluded leaves the set unchanged but still raises the
        // revision.
        values.add(required(cameraId));
        return new RecordingPolicy(revision + 1, enabled, paused, pauseUntil, storagePath, retentionDays, values);
    }

    /**
     * Resumes one configured camera and turns recording on. When recording was off or paused,
     * every other configured camera stays excluded.
     */
    public RecordingPolicy resumeCamera(String cameraId, Set<String> configuredCameraIds) {
        var target = required(cameraId);
        Set<String> known = configuredCameraIds == null ? Set.of() : Set.copyOf(configuredCameraIds);
        if (!known.contains(target)) throw new IllegalArgumentException("Camera is not configured");

        var values = new LinkedHashSet<String>();
        // Example: with cameras {A, B, C} configured and recording off, resumeCamera(B) yields
        // exclusions {A, C}; if recording runs with {A, B} excluded, it yields {A}.
        if (enabled && !paused) {
            values.addAll(pausedCameraIds);
        } else {
            values.addAll(known);
        }
        values.remove(target);
        return new RecordingPolicy(revision + 1, true, false, null, storagePath, retentionDays, values);
    }

    /** Drops exclusions for cameras that are no longer configured. */
    public RecordingPolicy retainCameras(Set<String> configuredCameraIds) {
        Set<String> known = configuredCameraIds == null ? Set.of() : Set.copyOf(configuredCameraIds);
        var values = pausedCameraIds.stream().filter(known::contains)
                .collect(Collectors.toUnmodifiableSet());
        // Returning the same instance when nothing was dropped keeps the revision unchanged.
        return values.equals(pausedCameraIds) ? this
                : new RecordingPolicy(revision + 1, enabled, paused, pauseUntil, storagePath, retentionDays, values);
    }

    public boolean cameraPaused(String cameraId) {
        // The argument is not trimmed here, so it must match the stored trimmed id exactly.
        return pausedCameraIds.contains(cameraId);
    }

    private static String required(String value) {
        var id = Objects.requireNonNullElse(value, "").trim();
        if (id.isBlank()) throw new IllegalArgumentException("cameraId is required");
        return id;
    }
}
