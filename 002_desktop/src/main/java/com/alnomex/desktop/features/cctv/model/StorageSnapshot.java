/*
 * Reports the checked state of the recording storage for one request, requiring a positive request
 * id, a non-null time and state, and non-negative byte counts.
 */
package com.alnomex.desktop.features.cctv.model;

import java.time.Instant;
import java.util.Objects;

public record StorageSnapshot(
        long requestId,
        Instant observedAt,
        State state,
        String displayPath,
        long freeBytes,
        long usableBytes,
        long reserveBytes,
        String detail
) {
    public enum State { UNVERIFIED, AVAILABLE, READ_ONLY, LOW_SPACE, UNAVAILABLE }

    public StorageSnapshot {
        if (requestId < 1) throw new IllegalArgumentException("requestId must be positive");
        Objects.requireNonNull(observedAt, "observedAt");
        Objects.requireNonNull(state, "state");
        // Null text becomes empty rather than failing, so callers can test isBlank without a null
        // check.
        displayPath = Objects.requireNonNullElse(displayPath, "");
        detail = Objects.requireNonNullElse(detail, "");
        if (freeBytes < 0 || usableBytes < 0 || reserveBytes < 0) {
            throw new IllegalArgumentException("Storage sizes cannot be negative");
        }
    }
}
