/*
 * Bundles the CCTV service ports the coordinator calls, together with a mode value. Shorter
 * constructors fill in the live, playback and network ports with their unavailable() versions, and
 * the four-port form also picks SYNTHETIC_PREVIEW. The canonical constructor rejects null for
 * every component. close() closes each distinct port that implements AutoCloseable.
 */
package com.alnomex.desktop.features.cctv.application;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;

public record CctvServices(
        CameraDiscovery discovery,
        CameraConfigurationRepository configurations,
        RecorderStatus recorder,
        RecordingStorage storage,
        LiveCameraService live,
        RecordingPlayback playback,
        NetworkCameraConnector network,
        Mode mode
) implements AutoCloseable {
    public enum Mode {
        SYNTHETIC_PREVIEW,
        WINDOWS_LOCAL_LIVE,
        MAC_LOCAL_LIVE
    }

    /**
     * Only discovery, configuration, recorder and storage are live here; the other ports throw or
     * no-op through their unavailable() versions.
     */
    public CctvServices(
            CameraDiscovery discovery,
            CameraConfigurationRepository configurations,
            RecorderStatus recorder,
            RecordingStorage storage
    ) {
        this(
                discovery,
                configurations,
                recorder,
                storage,
                LiveCameraService.unavailable(),
                RecordingPlayback.unavailable(),
                NetworkCameraConnector.unavailable(),
                Mode.SYNTHETIC_PREVIEW);
    }

    public CctvServices(
            CameraDiscovery discovery,
            CameraConfigurationRepository configurations,
            RecorderStatus recorder,
            RecordingStorage storage,
            Mode mode
    ) {
        this(
                discovery,
                configurations,
                recorder,
                storage,
                LiveCameraService.unavailable(),
                RecordingPlayback.unavailable(),
                NetworkCameraConnector.unavailable(),
                mode);
    }

    public CctvServices(
            CameraDiscovery discovery,
            CameraConfigurationRepository configurations,
            RecorderStatus recorder,
            RecordingStorage storage,
            LiveCameraService live,
            Mode mode
    ) {
        this(
                discovery,
                configurations,
                recorder,
                storage,
                live,
                RecordingPlayback.unavailable(),
                NetworkCameraConnector.unavailable(),
                mode);
    }

    public CctvServices(
            CameraDiscovery discovery,
            CameraConfigurationRepository configurations,
            RecorderStatus recorder,
            RecordingStorage storage,
            LiveCameraService live,
            RecordingPlayback playback,
            Mode mode
    ) {
        this(
                discovery,
                configurations,
                recorder,
                storage,
                live,
                playback,
                NetworkCameraConnector.unavailable(),
                mode);
    }

    /**
     * Runs after every secondary constructor delegates here, so no null port or mode survives
     * construction.
     */
    public CctvServices {
        Objects.requireNonNull(discovery);
        Objects.requireNonNull(configurations);
        Objects.requireNonNull(recorder);
        Objects.requireNonNull(storage);
        Objects.requireNonNull(live);
        Objects.requireNonNull(playback);
        Objects.requireNonNull(network);
        Objects.requireNonNull(mode);
    }

    @Override
    public void close() {
        // Identity set: a single object that serves as several ports is closed once, even if its
        // equals() would treat distinct ports as equal.
        Set<Object> closed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object port : new Object[] {
                discovery, configurations, recorder, storage, live, playback, network
        }) {
            // Ports that do not implement AutoCloseable are skipped. A failing close is ignored so
            // the remaining ports still close, in the order listed above.
            if (port instanceof AutoCloseable resource && closed.add(port)) {
                try {
                    resource.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
