/*
 * Builds the macOS CCTV object graph. runtime assembles live viewing as a router over the local
 * Mac camera service and the network camera service, which shares a credential store and a
 * connection store with it, and wraps the router so that closing it also closes those stores.
 * create adds local and ONVIF discovery, configuration storage, the recorder, storage inspection,
 * playback and network camera setup into one CctvServices in MAC_LOCAL_LIVE mode. The one-argument
 * create owns the runtime it builds and closes it through the recorder; the three-argument form
 * uses the caller's runtime and leaves closing it to the caller.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.CctvServices;
import com.alnomex.desktop.features.cctv.application.LiveCameraService;
import com.alnomex.desktop.features.cctv.application.NetworkCameraConnector;
import com.alnomex.desktop.features.cctv.application.RecorderStatus;
import com.alnomex.desktop.features.cctv.model.CameraConfiguration;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.ConfiguredCamera;
import com.alnomex.desktop.features.cctv.model.LiveCameraSnapshot;
import com.alnomex.desktop.features.cctv.model.RecorderSnapshot;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Wires the local CCTV services for macOS. */
public final class MacLocalCctvServices {
    private MacLocalCctvServices() {
    }

    /**
     * The network service reads sign-ins from the credential store and connection details from the
     * connection store, both rooted in the given directory.
     */
    public static LocalCctvRuntime runtime(Path directory) {
        MacCameraCredentialStore credentials = new MacCameraCredentialStore(directory);
        MacNetworkCameraConnectionStore networkConnections = new MacNetworkCameraConnectionStore(directory);
        RoutingLiveCameraService routing = new RoutingLiveCameraService(new MacLocalLiveCameraService(),
                new MacNetworkLiveCameraService(networkConnections, credentials));
        // Close the router first, then the credential and connection stores.
        LiveCameraService owned = new LiveCameraService() {
            @Override
            public Feed open(CctvScope scope, ConfiguredCamera camera,
                             Consumer<LiveCameraSnapshot> updates) {
                // Feeds are delegated straight to the router, which picks the local or network
                // service for the camera.
                return routing.open(scope, camera, updates);
            }

            // Nested finally blocks attempt all three closes even if an earlier one throws; an
            // exception from a later close replaces the earlier one.
            @Override
            public void close() {
                try {
                    routing.close();
                } finally {
                    try {
                        credentials.close();
                    } finally {
                        networkConnections.close();
                    }
                }
            }
        };
        return new LocalCctvRuntime(directory, Clock.systemUTC(), owned, new MacRecordingPlatform(directory));
    }

    public static CctvServices create(Path directory) {
        // Builds a new runtime with control enabled and marks it as owned, so closing the recorder
        // closes it.
        return create(directory, runtime(directory), true, true);
    }

    /**
     * The caller keeps ownership of the runtime, so the recorder is not wrapped.
     */
    public static CctvServices create(Path directory, LocalCctvRuntime runtime, boolean canControl) {
        return create(directory, runtime, canControl, false);
    }

    private static CctvServices create(Path directory, LocalCctvRuntime runtime,
            boolean canControl, boolean ownsRuntime) {
        RecorderStatus recorder = runtime.recorder(canControl);
        if (ownsRuntime) {
            // Closing the recorder closes the runtime created here.
            recorder = new OwnedRecorder(recorder, runtime);
        }
        // ONVIF discovery is shared: it is part of the composite discovery and is also passed to
        // network setup.
        OnvifCameraDiscovery network = new OnvifCameraDiscovery();
        // This second pair of stores on the same directory is separate from the pair inside the
        // runtime and serves network camera setup.
        MacCameraCredentialStore credentials = new MacCameraCredentialStore(directory);
        MacNetworkCameraConnectionStore networkConnections = new MacNetworkCameraConnectionStore(directory);
        // Bounded setup pool; work beyond the queue is rejected.
        ThreadPoolExecutor setupWorkers = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(8), runnable -> daemon(runnable, "mac-camera-setup"),
                new ThreadPoolExecutor.AbortPolicy());
        // With two workers and eight queue slots, at most ten setup tasks are held at once, and an
        // eleventh throws RejectedExecutionException.
        ScheduledExecutorService setupTimer = Executors.newSingleThreadScheduledExecutor(
                runnable -> daemon(runnable, "mac-camera-setup-timeout"));
        // The verify lambda passes each address and sign-in to the SOAP client, and
        // MacNetworkVideoSession::firstFrame supplies the first-frame check; setup gets a
        // 70-second limit.
        OnvifSoapClient soapClient = new OnvifSoapClient();
        NetworkCameraConnector networkSetup = new OnvifNetworkCameraConnector(network, credentials,
                networkConnections, (address, username, password) ->
                soapClient.verify(address, username, password), MacNetworkVideoSession::firstFrame,
                setupWorkers, setupTimer, Clock.systemUTC(), Duration.ofSeconds(70), true, true);
        // Storage inspection calls runtime.storage() on every request instead of capturing the
        // storage once.
        return new CctvServices(
                new CompositeCameraDiscovery(new MacLocalCameraDiscovery(), network),
                new FileCameraConfigurationRepository(directory), recorder,
                (scope, request, destination) -> runtime.storage().inspect(scope, request, destination),
                runtime.live(), new MacRecordingPlayback(directory), networkSetup,
                CctvServices.Mode.MAC_LOCAL_LIVE);
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Forwards every recorder call unchanged to the delegate; only close differs.
     */
    record OwnedRecorder(RecorderStatus delegate, LocalCctvRuntime runtime)
            implements RecorderStatus, AutoCloseable {
        @Override
        public CompletionStage<RecorderSnapshot> status(CctvScope scope, long requestId) {
            return delegate.status(scope, requestId);
        }

        @Override
        public CompletionStage<RecorderSnapshot> configure(CctvScope scope, long requestId,
                                                           CameraConfiguration configuration) {
            return delegate.configure(scope, requestId, configuration);
        }

        @Override
        public CompletionStage<RecorderSnapshot> start(CctvScope scope, long requestId) {
            return delegate.start(scope, requestId);
        }

        @Override
        public CompletionStage<RecorderSnapshot> pause(CctvScope scope, long requestId, Instant resumeAt) {
            return delegate.pause(scope, requestId, resumeAt);
        }

        @Override
        public CompletionStage<RecorderSnapshot> resume(CctvScope scope, long requestId) {
            return delegate.resume(scope, requestId);
        }

        @Override
        public CompletionStage<RecorderSnapshot> pauseCamera(CctvScope scope, long requestId,
                                                             String cameraId) {
            return delegate.pauseCamera(scope, requestId, cameraId);
        }

        @Override
        public CompletionStage<RecorderSnapshot> resumeCamera(CctvScope scope, long requestId,
                                                              String cameraId) {
            return delegate.resumeCamera(scope, requestId, cameraId);
        }

        @Override
        public CompletionStage<RecorderSnapshot> stop(CctvScope scope, long requestId) {
            return delegate.stop(scope, requestId);
        }

        @Override
        public CompletionStage<RecorderSnapshot> settings(CctvScope scope, long requestId,
                                                          String rootFolder, int retentionDays) {
            return delegate.settings(scope, requestId, rootFolder, retentionDays);
        }

        @Override
        public Subscription subscribe(CctvScope scope, Consumer<RecorderSnapshot> updates) {
            return delegate.subscribe(scope, updates);
        }

        @Override
        public void close() {
            // Closes the owned runtime; nothing else closes the delegate.
            runtime.close();
        }
    }
}
