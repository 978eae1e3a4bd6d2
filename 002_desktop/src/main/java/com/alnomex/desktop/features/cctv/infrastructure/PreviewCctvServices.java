/*
 * Builds a CctvServices wired entirely in memory. Discovery always returns the three fixed
 * samples. The configuration repository keeps one configuration per store id with revision checks.
 * The recorder reports every saved camera as recording, and storage always reports the given path
 * as unverified with zero sizes. The saved map is shared by the repository and the recorder, so a
 * save shows up in the next recorder snapshot.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.CameraConfigurationRepository;
import com.alnomex.desktop.features.cctv.application.CctvServices;
import com.alnomex.desktop.features.cctv.application.StaleConfigurationException;
import com.alnomex.desktop.features.cctv.model.CameraConfiguration;
import com.alnomex.desktop.features.cctv.model.CameraProfile;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.DiscoverySnapshot;
import com.alnomex.desktop.features.cctv.model.RecorderSnapshot;
import com.alnomex.desktop.features.cctv.model.StorageSnapshot;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sample cameras for showing the camera screens without any device. Setups are kept in memory
 * only, nothing is recorded and no live picture opens.
 */
public final class PreviewCctvServices {
    /**
     * Fixed discovery results: two READY cameras, one network and one of this computer, and a
     * network camera in NEEDS_PASSWORD with PTZ.
     */
    private static final List<CameraProfile> SAMPLES = List.of(
            new CameraProfile("preview-front-entrance", "Front entrance", "Shop floor",
                    CameraProfile.Source.NETWORK, CameraProfile.Status.READY,
                    CameraProfile.capabilities(CameraProfile.Capability.VIDEO, CameraProfile.Capability.MICROPHONE),
                    "Sample network camera"),
            new CameraProfile("preview-sales-counter", "Sales counter", "This computer",
                    CameraProfile.Source.THIS_COMPUTER, CameraProfile.Status.READY,
                    CameraProfile.capabilities(CameraProfile.Capability.VIDEO), "Sample camera of this computer"),
            new CameraProfile("preview-stock-room", "Stock room", "Back office",
                    CameraProfile.Source.NETWORK, CameraProfile.Status.NEEDS_PASSWORD,
                    CameraProfile.capabilities(CameraProfile.Capability.VIDEO, CameraProfile.Capability.PTZ),
                    "Sign in to finish connecting this camera"));

    private PreviewCctvServices() {
    }

    public static CctvServices create() {
        // Keyed by store id and read by both the repository and the recorder lambda.
        Map<String, CameraConfiguration> saved = new ConcurrentHashMap<>();
        CameraConfigurationRepository configurations = new CameraConfigurationRepository() {
            @Override
            public CompletionStage<Optional<CameraConfiguration>> load(CctvScope scope) {
                return CompletableFuture.completedFuture(Optional.ofNullable(saved.get(scope.storeId())));
            }

            // save is synchronized so its read, compare and put happen as one step per repository.
            // load is not synchronized and may read between saves.
            @Override
            public synchronized CompletionStage<CameraConfiguration> save(CctvScope scope,
                    long expectedRevision, CameraConfiguration configuration) {
                CameraConfiguration current = saved.get(scope.storeId());
                // A store with nothing saved counts as revision 0. For example, a first save with
                // expectedRevision 0 stores revision 1, and a second save still passing 0 fails as
                // stale with (0, 1).
                long revision = current == null ? 0 : current.revision();
                if (revision != expectedRevision) {
                    return CompletableFuture.failedFuture(new StaleConfigurationException(expectedRevision, revision));
                }
                // What gets stored and returned is the result of nextRevision(revision + 1), not
                // the configuration that was passed in.
                CameraConfiguration next = configuration.nextRevision(revision + 1);
                saved.put(scope.storeId(), next);
                return CompletableFuture.completedFuture(next);
            }
        };
        // The arguments are discovery, configuration storage, recorder status and storage
        // inspection, and each snapshot echoes back the request id it was given.
        return new CctvServices(
                (scope, requestId) -> CompletableFuture.completedFuture(
                        new DiscoverySnapshot(requestId, Instant.now(), SAMPLES, List.of(), true)),
                configurations,
                (scope, requestId) -> {
                    // Reads the latest saved configuration on every call and relabels each camera
                    // as RECORDING, keeping its id, name, location, source and capabilities. With
                    // nothing saved the list is empty.
                    CameraConfiguration current = saved.get(scope.storeId());
                    List<CameraProfile> cameras = current == null ? List.of() : current.cameras().stream()
                            .map(camera -> new CameraProfile(camera.id(), camera.name(), camera.location(),
                                    camera.source(), CameraProfile.Status.RECORDING, camera.capabilities(),
                                    "Sample recording"))
                            .toList();
                    return CompletableFuture.completedFuture(new RecorderSnapshot(requestId, Instant.now(),
                            RecorderSnapshot.State.HEALTHY, cameras, "Preview only · no video is saved"));
                },
                (scope, requestId, path) -> CompletableFuture.completedFuture(new StorageSnapshot(requestId,
                        Instant.now(), StorageSnapshot.State.UNVERIFIED, path, 0, 0, 0,
                        "Storage is checked once a recorder is connected")));
    }
}
