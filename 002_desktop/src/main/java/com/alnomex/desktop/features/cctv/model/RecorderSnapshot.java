/*
 * Immutable recorder status combining health state, recording mode, camera profiles and per-camera
 * recordings. The shorter constructors fill missing fields with defaults, and every path runs the
 * compact constructor. It requires a positive request ID, a time and a state, and copies the
 * lists.
 */
package com.alnomex.desktop.features.cctv.model;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * The recorder's combined health, mode, camera and recording state.
 */
public record RecorderSnapshot(
        long requestId,
        Instant observedAt,
        State state,
        List<CameraProfile> cameras,
        String detail,
        Mode mode,
        Instant pauseUntil,
        List<CameraRecordingSnapshot> recordings,
        String storagePath,
        int retentionDays) {

    public enum State { NOT_CONNECTED, STARTING, HEALTHY, DEGRADED, UNAVAILABLE }

    /** Recording mode, including low-space and unavailable blocks. */
    public enum Mode { STARTING, RECORDING, PAUSED, STOPPED, LOW_SPACE, UNAVAILABLE }

    public RecorderSnapshot(
            long requestId,
            Instant observedAt,
            State state,
            List<CameraProfile> cameras,
            String detail) {
        // Without a mode, the recorder is reported as UNAVAILABLE with no pause end and no
        // recordings.
        this(requestId, observedAt, state, cameras, detail, Mode.UNAVAILABLE,
                null, List.of(), "", 7);
    }

    public RecorderSnapshot(
            long requestId,
            Instant observedAt,
            State state,
            List<CameraProfile> cameras,
            String detail,
            Mode mode,
            Instant pauseUntil,
            List<CameraRecordingSnapshot> recordings) {
        // Storage path defaults to empty text and retention to seven days.
        this(requestId, observedAt, state, cameras, detail, mode, pauseUntil,
                recordings, "", 7);
    }

    public RecorderSnapshot {
        if (requestId < 1) throw new IllegalArgumentException(
                "requestId must be positive");
        Objects.requireNonNull(observedAt, "observedAt");
        Objects.requireNonNull(state, "state");
        cameras = cameras == null ? List.of() : List.copyOf(cameras);
        detail = Objects.requireNonNullElse(detail, "");
        mode = Objects.requireNonNullElse(mode, Mode.UNAVAILABLE);
        recordings = recordings == null ? List.of() : List.copyOf(recordings);
        storagePath = Objects.requireNonNullElse(storagePath, "").trim();
        // Unlike CameraConfiguration, retention below one is replaced with seven rather than
        // rejected, so 0 or -3 both become 7.
        if (retentionDays < 1) retentionDays = 7;
    }
}
