/*
 * Immutable per-camera recording status: the constructor trims the camera ID and rejects it when
 * null or blank, requires a state, and turns a null detail into empty text, while lastSavedAt may
 * stay null.
 */
package com.alnomex.desktop.features.cctv.model;

import java.time.Instant;
import java.util.Objects;

/** Recording state for one selected camera, separate from live view. */
public record CameraRecordingSnapshot(
        String cameraId, State state, Instant lastSavedAt, String detail) {
    public enum State {
        STARTING, RECORDING, PAUSED, LIVE_ONLY, OFFLINE_GAP,
        STOPPED, STORAGE_BLOCKED, UNAVAILABLE
    }

    public CameraRecordingSnapshot {
        cameraId = Objects.requireNonNullElse(cameraId, "").trim();
        if (cameraId.isBlank()) throw new IllegalArgumentException(
                "cameraId is required");
        Objects.requireNonNull(state, "state");
        detail = Objects.requireNonNullElse(detail, "");
    }
}
