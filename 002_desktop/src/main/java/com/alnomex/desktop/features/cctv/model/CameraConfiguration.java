/*
 * Immutable saved camera setup whose compact constructor turns nulls into empty values and copies
 * the collections. It rejects a negative revision, retention under one day, duplicate camera IDs,
 * or audio IDs that name no configured camera.
 */
package com.alnomex.desktop.features.cctv.model;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/** Saved camera selection together with recording storage and retention settings. */
public record CameraConfiguration(
        long revision,
        List<ConfiguredCamera> cameras,
        String storageDisplayPath,
        int retentionDays,
        Set<String> audioCameraIds) {
    public static final int DEFAULT_RETENTION_DAYS = 7;

    public CameraConfiguration {
        if (revision < 0) throw new IllegalArgumentException(
                "revision cannot be negative");
        cameras = cameras == null ? List.of() : List.copyOf(cameras);
        storageDisplayPath = Objects.requireNonNullElse(storageDisplayPath, "").trim();
        if (retentionDays < 1) throw new IllegalArgumentException(
                "retentionDays must be positive");
        audioCameraIds = audioCameraIds == null ? Set.of() : Set.copyOf(audioCameraIds);
        // Duplicates are found by size: two cameras with ID cam-1 collapse to one set entry, so 1
        // differs from 2 and construction fails.
        Set<String> known = cameras.stream().map(ConfiguredCamera::id)
                .collect(Collectors.toUnmodifiableSet());
        if (known.size() != cameras.size()) throw new IllegalArgumentException(
                "Camera IDs must be unique");
        if (!known.containsAll(audioCameraIds)) throw new IllegalArgumentException(
                "Audio camera must be configured");
    }

    /**
     * Goes through the constructor, so the new revision and every other field are validated again.
     */
    public CameraConfiguration nextRevision(long nextRevision) {
        return new CameraConfiguration(nextRevision, cameras, storageDisplayPath,
                retentionDays, audioCameraIds);
    }
}
