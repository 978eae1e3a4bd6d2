/*
 * Immutable live preview update whose constructor requires a state and a time and trims detail. It
 * accepts a null frame for every state except LIVE, so only LIVE snapshots are guaranteed to carry
 * an image.
 */
package com.alnomex.desktop.features.cctv.model;

import java.awt.image.BufferedImage;
import java.time.Instant;
import java.util.Objects;

/** One live preview state with its latest frame, required while live. */
public record LiveCameraSnapshot(State state, BufferedImage frame,
        Instant observedAt, String detail) {
    public enum State { CONNECTING, LIVE, RECONNECTING, ATTENTION, CLOSED }

    public LiveCameraSnapshot {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(observedAt, "observedAt");
        detail = Objects.requireNonNullElse(detail, "").trim();
        if (state == State.LIVE && frame == null)
            throw new IllegalArgumentException("A live snapshot requires a frame");
    }
}
