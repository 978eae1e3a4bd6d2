/*
 * Persisted camera identity whose constructor enforces non-blank, trimmed text and a non-empty
 * capability set. from strips live status and detail off a CameraProfile, and unavailable and
 * withRuntime rebuild a profile from the saved fields.
 */
package com.alnomex.desktop.features.cctv.model;

import java.util.Objects;
import java.util.Set;

/**
 * Camera identity and capabilities saved in the camera configuration.
 */
public record ConfiguredCamera(
        String id,
        String name,
        String location,
        CameraProfile.Source source,
        Set<CameraProfile.Capability> capabilities) {
    public ConfiguredCamera {
        if (id == null || id.isBlank()) throw new IllegalArgumentException(
                "camera id is required");
        if (name == null || name.isBlank()) throw new IllegalArgumentException(
                "camera name is required");
        if (location == null || location.isBlank()) {
            throw new IllegalArgumentException("camera location is required");
        }
        Objects.requireNonNull(source, "source");
        capabilities = capabilities == null || capabilities.isEmpty()
                ? Set.of(CameraProfile.Capability.VIDEO)
                : Set.copyOf(capabilities);
        // Trimming comes after the blank checks, so the IDs compared in withRuntime and
        // CameraConfiguration are the trimmed forms.
        id = id.trim();
        name = name.trim();
        location = location.trim();
    }

    public static ConfiguredCamera from(CameraProfile profile) {
        return new ConfiguredCamera(profile.id(), profile.name(),
                profile.location(), profile.source(), profile.capabilities());
    }

    /**
     * The result is always OFFLINE and carries the caller's detail.
     */
    public CameraProfile unavailable(String detail) {
        return new CameraProfile(id, name, location, source,
                CameraProfile.Status.OFFLINE, capabilities, detail);
    }

    /**
     * Saved name, location, source and capabilities take precedence; only status and detail come
     * from the runtime profile, and a differing ID is rejected.
     */
    public CameraProfile withRuntime(CameraProfile runtime) {
        if (!id.equals(runtime.id())) throw new IllegalArgumentException(
                "Runtime camera ID does not match configuration");
        return new CameraProfile(id, name, location, source,
                runtime.status(), capabilities, runtime.detail());
    }
}
