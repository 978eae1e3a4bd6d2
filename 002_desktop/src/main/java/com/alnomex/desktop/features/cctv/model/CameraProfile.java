/*
 * Immutable camera state whose constructor requires identity, source and status, and defaults
 * detail to empty text and capabilities to video only. withStatus and the capabilities helper
 * build further values under the same rules.
 */
package com.alnomex.desktop.features.cctv.model;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/** One camera with its source, status and capabilities. */
public record CameraProfile(
        String id,
        String name,
        String location,
        Source source,
        Status status,
        Set<Capability> capabilities,
        String detail) {
    public enum Source { THIS_COMPUTER, NETWORK }
    public enum Status {
        READY, RECORDING, RECONNECTING, NEEDS_PASSWORD, IN_USE, OFFLINE
    }
    public enum Capability { VIDEO, MICROPHONE, SPEAKER, PTZ, MOTION, SUBSTREAM }

    public CameraProfile {
        Objects.requireNonNull(id);
        Objects.requireNonNull(name);
        Objects.requireNonNull(location);
        Objects.requireNonNull(source);
        Objects.requireNonNull(status);
        // An empty set is treated like null, so a profile never has an empty capability set; a
        // non-empty set is kept as given, even without VIDEO.
        capabilities = capabilities == null || capabilities.isEmpty()
                ? Set.of(Capability.VIDEO) : Set.copyOf(capabilities);
        detail = Objects.requireNonNullElse(detail, "");
    }

    public boolean supports(Capability capability) {
        return capabilities.contains(capability);
    }

    public CameraProfile withStatus(Status next, String nextDetail) {
        return new CameraProfile(id, name, location, source, next, capabilities, nextDetail);
    }

    /**
     * EnumSet collapses repeats, so capabilities(VIDEO, VIDEO, PTZ) yields a two-element immutable
     * set.
     */
    public static Set<Capability> capabilities(Capability first, Capability... rest) {
        return Set.copyOf(EnumSet.of(first, rest));
    }
}
