/*
 * Dispatches each open request by the camera's source: NETWORK cameras go to the network service
 * and every other source to the local one, with scope and updates passed straight through.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.LiveCameraService;
import com.alnomex.desktop.features.cctv.model.CameraProfile;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.ConfiguredCamera;
import com.alnomex.desktop.features.cctv.model.LiveCameraSnapshot;

import java.util.Objects;
import java.util.function.Consumer;

/** Opens cameras of this computer through one service and network cameras through the other. */
final class RoutingLiveCameraService implements LiveCameraService {
    private final LiveCameraService local;
    private final LiveCameraService network;

    /**
     * Both services are required up front, so open and close never meet a null.
     */
    RoutingLiveCameraService(LiveCameraService local, LiveCameraService network) {
        this.local = Objects.requireNonNull(local);
        this.network = Objects.requireNonNull(network);
    }

    @Override
    public Feed open(CctvScope scope, ConfiguredCamera camera, Consumer<LiveCameraSnapshot> updates) {
        return (camera.source() == CameraProfile.Source.NETWORK ? network : local)
                .open(scope, camera, updates);
    }

    @Override
    public void close() {
        // The finally closes the network service even when local.close throws. If both throw, the
        // network service's exception is the one that propagates.
        try {
            local.close();
        } finally {
            network.close();
        }
    }
}
