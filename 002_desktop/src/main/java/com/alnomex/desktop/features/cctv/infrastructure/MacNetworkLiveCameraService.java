/*
 * Runs live video for saved network cameras. Each scope-and-camera pair gets a Lane with a single
 * daemon worker, and each open or restart queues an Attempt on it that loads the saved connection
 * and credentials, opens a video session and publishes snapshots to the caller's listener. A lane
 * has at most one current feed and a feed one current attempt, and replacing either cancels the
 * old one by closing its video and interrupting its task. A session that is still closing is
 * passed to the next attempt through the lane's releasing field, so that attempt can wait for the
 * release.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.CameraCredentialStore;
import com.alnomex.desktop.features.cctv.application.CameraCredentials;
import com.alnomex.desktop.features.cctv.application.LiveCameraService;
import com.alnomex.desktop.features.cctv.application.NetworkCameraException;
import com.alnomex.desktop.features.cctv.infrastructure.NetworkCameraConnectionStore.Connection;
import com.alnomex.desktop.features.cctv.model.CameraProfile;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.ConfiguredCamera;
import com.alnomex.desktop.features.cctv.model.LiveCameraSnapshot;

import java.awt.image.BufferedImage;
import java.io.EOFException;
import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class MacNetworkLiveCameraService implements LiveCameraService {
    @FunctionalInterface
    interface Videos {
        Video open(URI uri, CameraCredentials credentials) throws Exception;
    }

    interface Video extends AutoCloseable {
        BufferedImage next() throws Exception;
        @Override
        void close();
        boolean awaitRelease(Duration timeout);
    }

    private record Key(String storeId, String cameraId) {
    }

    /**
     * The pool has core size zero, one maximum thread and an unbounded queue. Attempts therefore
     * run strictly one after another, and the idle thread exits after one second.
     */
    private static final class Lane {
        final ThreadPoolExecutor worker = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, "mac-network-live");
                    t.setDaemon(true);
                    return t;
                });
        NetworkFeed feed;
        Video releasing;
    }

    private final NetworkCameraConnectionStore connections;
    private final CameraCredentialStore credentials;
    private final Videos videos;
    private final Clock clock;
    /**
     * Guarded by its own monitor. Per-lane state is guarded by the lane's monitor, which is taken
     * only after this one is released.
     */
    private final Map<Key, Lane> lanes = new HashMap<>();
    private volatile boolean closed;

    MacNetworkLiveCameraService(NetworkCameraConnectionStore connections, CameraCredentialStore credentials) {
        this(connections, credentials, MacNetworkVideoSession::open, Clock.systemUTC());
    }

    MacNetworkLiveCameraService(NetworkCameraConnectionStore connections, CameraCredentialStore credentials,
            Videos videos, Clock clock) {
        this.connections = Objects.requireNonNull(connections);
        this.credentials = Objects.requireNonNull(credentials);
        this.videos = Objects.requireNonNull(videos);
        this.clock = Objects.requireNonNull(clock);
    }

    @Override
    public Feed open(CctvScope scope, ConfiguredCamera camera, Consumer<LiveCameraSnapshot> updates) {
        Objects.requireNonNull(scope);
        Objects.requireNonNull(camera);
        Objects.requireNonNull(updates);
        if (camera.source() != CameraProfile.Source.NETWORK) throw new IllegalArgumentException("Choose a saved network camera");
        Lane lane;
        synchronized (lanes) {
            if (closed) throw new IllegalStateException("Network camera service is closed");
            Key key = new Key(scope.storeId(), camera.id());
            // The limit counts distinct scope and camera pairs held in the map, which only close
            // clears. Reopening an existing pair is always allowed.
            if (!lanes.containsKey(key) && lanes.size() >= 64) {
                throw new IllegalStateException("Close and reopen camera viewing before adding more cameras");
            }
            lane = lanes.computeIfAbsent(key, ignored -> new Lane());
        }
        NetworkFeed feed;
        synchronized (lane) {
            if (closed) throw new IllegalStateException("Network camera service is closed");
            // Stopping the old feed under the lane lock leaves only the new feed's attempt
            // current.
            if (lane.feed != null) lane.feed.stop();
            feed = new NetworkFeed(lane, scope, camera, updates);
            lane.feed = feed;
            feed.start();
        }
        return feed;
    }

    @Override
    public void close() {
        List<Lane> owned;
        synchronized (lanes) {
            // close is idempotent. Lanes are snapshotted and cleared first so open cannot add to
            // them, and then each feed is stopped and its worker interrupted.
            if (closed) return;
            closed = true;
            owned = List.copyOf(lanes.values());
            lanes.clear();
        }
        for (Lane lane : owned) {
            synchronized (lane) {
                if (lane.feed != null) lane.feed.stop();
                lane.worker.shutdownNow();
            }
        }
    }

    private final class NetworkFeed implements Feed {
        final Lane lane;
        final CctvScope scope;
        final ConfiguredCamera camera;
        final Consumer<LiveCameraSnapshot> updates;
        volatile boolean stopped;
        volatile Attempt attempt;

        NetworkFeed(Lane lane, CctvScope scope, ConfiguredCamera camera, Consumer<LiveCameraSnapshot> updates) {
            this.lane = lane;
            this.scope = scope;
            this.camera = camera;
            this.updates = updates;
        }

        @Override public String cameraId() { return camera.id(); }

        /**
         * Called with the lane lock held. The attempt is recorded before submission so current()
         * holds when it starts. If the service closed or the feed stopped in the meantime, the
         * attempt is cancelled at once.
         */
        void start() {
            Attempt next = new Attempt(this);
            attempt = next;
            next.task = lane.worker.submit(next);
            if (!next.current()) next.cancel();
        }

        @Override public void restart() {
            synchronized (lane) {
                if (closed || stopped || lane.feed != this) return;
                attempt.cancel();
                start();
            }
        }

        @Override public void close() {
            synchronized (lane) {
                stop();
                if (lane.feed == this) lane.feed = null;
            }
        }

        void stop() {
            stopped = true;
            if (attempt != null) attempt.cancel();
        }
    }

    private final class Attempt implements Runnable {
        final NetworkFeed feed;
        volatile Video video;
        volatile Future<?> task;
        volatile boolean cancelled;

        Attempt(NetworkFeed feed) { this.feed = feed; }

        /**
         * Checked between the blocking steps of run, so a stale attempt stops without publishing.
         */
        boolean current() { return !closed && !cancelled && !feed.stopped && feed.attempt == this; }

        /**
         * Closing the video unblocks a pending next(), and cancel(true) interrupts the worker, or
         * drops the task if it is still queued.
         */
        void cancel() {
            cancelled = true;
            Video active = video;
            if (active != null) active.close();
            Future<?> running = task;
            if (running != null) running.cancel(true);
        }

        /**
         * The timestamp comes from the injected clock. Snapshots from an attempt that is no longer
         * current are dropped.
         */
        void publish(LiveCameraSnapshot.State state, BufferedImage frame, String detail) {
            LiveCameraSnapshot snapshot = new LiveCameraSnapshot(state, frame, clock.instant(), detail);
            if (current()) {
                try {
                    feed.updates.accept(snapshot);
                } catch (RuntimeException ignored) {
                    // A failing listener does not end the attempt.
                }
            }
        }

        public void run() {
            if (!current()) return;
            try {
                publish(LiveCameraSnapshot.State.CONNECTING, null, "Connecting…");
                // If the previous attempt's session did not release within its own two seconds, it
                // gets two more here. If it is still held, this attempt reports ATTENTION and
                // stops instead of opening a second session.
                Video retiring = feed.lane.releasing;
                if (retiring != null) {
                    if (!retiring.awaitRelease(Duration.ofSeconds(2))) {
                        publish(LiveCameraSnapshot.State.ATTENTION, null,
                                "The previous camera session is still closing. Wait a moment, then retry.");
                        return;
                    }
                    feed.lane.releasing = null;
                }
                if (!current()) return;
                // Both keychain lookups wait at most eight seconds. A timeout ends in ATTENTION
                // with the generic message, and a missing connection asks the user to sign in
                // again.
                Connection saved = connections.load(feed.scope, feed.camera.id()).toCompletableFuture()
                        .get(8, TimeUnit.SECONDS)
                        .orElseThrow(() -> new NetworkCameraException(
                                NetworkCameraException.Reason.AUTHENTICATION,
                                "Sign in again to reconnect this camera."));
                if (!current()) return;
                // The retired credential is removed best-effort: a failure is swallowed and does
                // not block connecting.
                if (!saved.retiredCredentialReference().isBlank()) {
                    credentials.remove(feed.scope, saved.retiredCredentialReference())
                            .exceptionally(error -> null);
                }
                // The credentials are closed as soon as the session is open, so they are held only
                // for the open call.
                try (CameraCredentials signIn = loadCredentials(saved.credentialReference())) {
                    if (!current()) return;
                    video = videos.open(saved.streamUri(), signIn);
                }
                if (!current()) return;
                while (current()) {
                    BufferedImage frame = video.next();
                    // A null frame means the stream ended. EOFException is not one of the known
                    // failure types, so friendly() gives the generic message.
                    if (frame == null) throw new EOFException();
                    publish(LiveCameraSnapshot.State.LIVE, frame, "Live");
                }
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            } catch (Exception error) {
                publish(LiveCameraSnapshot.State.ATTENTION, null, friendly(error));
            } finally {
                // Closing runs on every exit, whether success, failure or cancellation. releasing
                // stays set only when the session has not released within two seconds.
                if (video != null) {
                    video.close();
                    // The next attempt on this lane waits for a session that is still closing.
                    feed.lane.releasing = video;
                    if (video.awaitRelease(Duration.ofSeconds(2))) {
                        feed.lane.releasing = null;
                    }
                }
            }
        }

        CameraCredentials loadCredentials(String reference) throws Exception {
            CompletableFuture<CameraCredentials> result = credentials.load(feed.scope, reference)
                    .toCompletableFuture();
            try {
                return result.get(8, TimeUnit.SECONDS);
            } catch (Exception error) {
                // If the load fails or times out but the future completes later, the late
                // credentials are still closed.
                result.thenAccept(CameraCredentials::close);
                throw error;
            }
        }
    }

    /**
     * Unwraps nested ExecutionException or CompletionException layers. For example, an
     * ExecutionException around a CompletionException around a NetworkCameraException yields that
     * exception's message. Only the three known failure types expose their own text, and
     * everything else gets the generic advice.
     */
    static String friendly(Exception error) {
        Throwable cause = error;
        while ((cause instanceof ExecutionException || cause instanceof CompletionException)
                && cause.getCause() != null) cause = cause.getCause();
        if (cause instanceof NetworkCameraException
                || cause instanceof MacMediaBinary.Failure
                || cause instanceof MacNetworkVideoSession.Failure) return cause.getMessage();
        return "Camera video is unavailable. Check its power, network and Local Network access in System Settings, then retry.";
    }
}
