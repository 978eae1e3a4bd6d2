/*
 * Immutable playback update whose constructor replaces a null position or duration with zero and a
 * null detail with empty text; state, frame and recordedAt are not checked and may be null.
 */
package com.alnomex.desktop.features.cctv.model;

import java.awt.image.BufferedImage;
import java.time.Duration;
import java.time.Instant;

/** One playback update for the UI. */
public record PlaybackSnapshot(
        State state,
        BufferedImage frame,
        Duration position,
        Duration duration,
        Instant recordedAt,
        String detail) {

    public enum State { BUFFERING, PAUSED, PLAYING, ENDED, ERROR, CLOSED }

    public PlaybackSnapshot {
        position = position == null ? Duration.ZERO : position;
        duration = duration == null ? Duration.ZERO : duration;
        detail = detail == null ? "" : detail;
    }
}
