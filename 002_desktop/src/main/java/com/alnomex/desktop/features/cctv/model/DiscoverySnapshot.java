/*
 * Immutable discovery result: the constructor requires a positive request ID and an observation
 * time, copies the camera and issue lists with null becoming empty, and takes the complete flag as
 * given.
 */
package com.alnomex.desktop.features.cctv.model;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record DiscoverySnapshot(
        long requestId,
        Instant observedAt,
        List<CameraProfile> cameras,
        List<String> issues,
        boolean complete) {
    public DiscoverySnapshot {
        if (requestId < 1) throw new IllegalArgumentException(
                "requestId must be positive");
        Objects.requireNonNull(observedAt, "observedAt");
        cameras = cameras == null ? List.of() : List.copyOf(cameras);
        issues = issues == null ? List.of() : List.copyOf(issues);
    }
}
