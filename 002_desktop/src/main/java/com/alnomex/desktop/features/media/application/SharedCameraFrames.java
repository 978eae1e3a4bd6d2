/*
 * Holds at most one process-wide frame provider, which camera sources ask for a stream by stable
 * camera id before starting their own capture.
 */
package com.alnomex.desktop.features.media.application;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/// Process-wide registration through which camera sources can reuse streams from an installed provider.
public final class SharedCameraFrames {
    private static final AtomicReference<Registration> CURRENT = new AtomicReference<>();
    private SharedCameraFrames() {}

    public static AutoCloseable install(Provider provider) {
        // Each install gets a new wrapper, so even reinstalling the same provider yields a
        // distinct registration.
        var value = new Registration(Objects.requireNonNull(provider, "provider"));
        // A new install replaces any previous one.
        CURRENT.set(value);
        // Closing the handle clears the slot only if this registration is still current, so an
        // older handle cannot remove a newer provider, and closing twice does nothing more.
        return () -> CURRENT.compareAndSet(value, null);
    }

    static Optional<CameraSource.Stream> open(String stableCameraId) throws Exception {
        var value = CURRENT.get();
        // With nothing installed the result is empty, and callers fall back to their own capture.
        return value == null ? Optional.empty() : value.provider.open(stableCameraId);
    }

    @FunctionalInterface
    public interface Provider {
        Optional<CameraSource.Stream> open(String stableCameraId) throws Exception;
    }

    private record Registration(Provider provider) {}
}
