/*
 * Describes one recorded time span of a camera and validates it on construction: text fields must
 * be non-blank and are trimmed, times and state are required, and negative sizes clamp to zero.
 */
package com.alnomex.desktop.features.cctv.model;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

public record RecordingSegment(
        String id,
        String cameraId,
        String cameraName,
        String location,
        Instant startUtc,
        Instant endUtc,
        long bytes,
        int width,
        int height,
        int fps,
        State state,
        boolean audio
) {
    public enum State { PLAYABLE, RECOVERED, MISSING, INTERRUPTED }

    public RecordingSegment {
        id = required(id, "id");
        cameraId = required(cameraId, "cameraId");
        cameraName = required(cameraName, "cameraName");
        location = required(location, "location");
        Objects.requireNonNull(startUtc, "startUtc");
        Objects.requireNonNull(endUtc, "endUtc");
        Objects.requireNonNull(state, "state");
        bytes = Math.max(0, bytes);
        width = Math.max(0, width);
        height = Math.max(0, height);
        fps = Math.max(0, fps);
        // Equal start and end times are allowed; duration then reports one second instead of zero.
        if (endUtc.isBefore(startUtc)) throw new IllegalArgumentException("endUtc cannot be before startUtc");
    }

    /**
     * Recovered segments count as playable along with normal ones; missing and interrupted
     * segments do not.
     */
    public boolean playable() { return state == State.PLAYABLE || state == State.RECOVERED; }
    public Duration duration() {
        var value = Duration.between(startUtc, endUtc);
        return value.isZero() ? Duration.ofSeconds(1) : value;
    }

    /**
     * The blank check runs before trimming, so "  " is rejected and " cam1 " becomes "cam1".
     */
    private static String required(String value, String name) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException(name + " is required");
        return value.trim();
    }
}
