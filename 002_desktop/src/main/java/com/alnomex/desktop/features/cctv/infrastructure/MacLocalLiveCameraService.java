/*
 * Runs live previews for cameras attached to this Mac, giving each camera id a Lane that holds a
 * one-thread executor, the lane's current feed, and any capture source still being released.
 * `open` checks the camera, finds or creates its lane, stops the lane's previous feed and starts a
 * new one. Each start submits an Attempt that opens the device, polls frames every 100 ms and
 * publishes snapshots only while it is still current, so retired attempts go silent without extra
 * coordination. `close` marks the service closed, stops every feed and shuts down every lane's
 * worker.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.LiveCameraService;
import com.alnomex.desktop.features.cctv.model.CameraProfile;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.ConfiguredCamera;
import com.alnomex.desktop.features.cctv.model.LiveCameraSnapshot;
import com.alnomex.desktop.features.media.application.CameraSource;
import com.alnomex.desktop.features.media.application.MacCameraSource;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** macOS live camera adapter with one worker thread per camera. */
public final class MacLocalLiveCameraService implements LiveCameraService {
    /**
     * Called once per attempt, so each run gets its own source.
     */
    private final Supplier<CameraSource> sources;
    private final Clock clock;
    /**
     * Kept in nanoseconds so the frame loop can compare it directly with differences of
     * System.nanoTime.
     */
    private final long firstFrameTimeout;
    /**
     * Keyed by camera id and guarded by locking the map itself; entries are removed only by close.
     */
    private final Map<String, Lane> lanes = new HashMap<>();
    /**
     * Volatile so Attempt.current can read it from worker threads without taking any lock.
     */
    private volatile boolean closed;

    public MacLocalLiveCameraService() {
        this(() -> new MacCameraSource().ownedCaptureSession(), Clock.systemUTC(), Duration.ofSeconds(12));
    }

    MacLocalLiveCameraService(Supplier<CameraSource> sources, Clock clock, Duration firstFrameTimeout) {
        this.sources = Objects.requireNonNull(sources);
        this.clock = Objects.requireNonNull(clock);
        // Zero or negative durations are rejected here; a null duration fails with a
        // NullPointerException on isZero.
        if (firstFrameTimeout.isZero() || firstFrameTimeout.isNegative()) {
            throw new IllegalArgumentException("A positive frame timeout is required");
        }
        this.firstFrameTimeout = firstFrameTimeout.toNanos();
    }

    @Override
    public Feed open(CctvScope scope, ConfiguredCamera camera, Consumer<LiveCameraSnapshot> updates) {
        Objects.requireNonNull(scope);
        Objects.requireNonNull(camera);
        Objects.requireNonNull(updates);
        // The id must be "macos-" followed by exactly 20 lowercase hex characters, and the camera
        // must be marked as attached to this computer.
        if (camera.source() != CameraProfile.Source.THIS_COMPUTER || !camera.id().matches("macos-[a-f0-9]{20}")) {
            throw new IllegalArgumentException("Choose a camera connected to this Mac");
        }
        Lane lane;
        synchronized (lanes) {
            if (closed) throw new IllegalStateException("Mac live camera service is closed");
            // The cap counts distinct camera ids, so reopening a camera that already has a lane
            // still works when 64 lanes exist.
            if (!lanes.containsKey(camera.id()) && lanes.size() >= 64) {
                throw new IllegalStateException("Close and reopen camera viewing before adding more devices");
            }
            lane = lanes.computeIfAbsent(camera.id(), ignored -> new Lane());
        }
        // The lane lock serializes open, restart and close for one camera, and closed is checked
        // again because close may run between the two locks.
        synchronized (lane) {
            if (closed) throw new IllegalStateException("Mac live camera service is closed");
            // The new attempt is queued behind the old one on the lane's single worker thread, so
            // it runs only after the old attempt's run method has returned.
            if (lane.feed != null) lane.feed.stop();
            LocalFeed feed = new LocalFeed(lane, camera, updates);
            lane.feed = feed;
            feed.start();
            return feed;
        }
    }

    @Override
    public void close() {
        List<Lane> owned;
        synchronized (lanes) {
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

    private final class LocalFeed implements Feed {
        final Lane lane;
        final ConfiguredCamera camera;
        final Consumer<LiveCameraSnapshot> updates;
        volatile boolean stopped;
        volatile Attempt attempt;

        LocalFeed(Lane lane, ConfiguredCamera camera, Consumer<LiveCameraSnapshot> updates) {
            this.lane = lane;
            this.camera = camera;
            this.updates = updates;
        }

        @Override public String cameraId() { return camera.id(); }

        /**
         * Callers hold the lane lock, and attempt is set before submitting so the new attempt sees
         * itself as current when the worker picks it up.
         */
        void start() {
            Attempt next = new Attempt(this);
            attempt = next;
            next.task = lane.worker.submit(next);
            // Cancel at once if this attempt was retired before its task existed.
            if (!next.current()) next.cancel();
        }

        @Override public void restart() {
            synchronized (lane) {
                // Does nothing once the service is closed, the feed is stopped, or a newer feed
                // has replaced this one.
                if (closed || stopped || lane.feed != this) return;
                attempt.cancel();
                start();
            }
        }

        @Override public void close() {
            synchronized (lane) {
                stop();
                // Clears the lane slot only if no newer feed has taken it.
                if (lane.feed == this) lane.feed = null;
            }
        }

        void stop() {
            // The flag is never reset, so every attempt of this feed fails current from now on.
            stopped = true;
            if (attempt != null) attempt.cancel();
        }
    }

    private final class Attempt implements Runnable {
        final LocalFeed feed;
        volatile CameraSource source;
        volatile Future<?> task;
        volatile boolean cancelled;

        Attempt(LocalFeed feed) { this.feed = feed; }

        /**
         * True only while the service is open, this attempt is not cancelled, its feed is not
         * stopped, and it is still the feed's latest attempt.
         */
        boolean current() { return !closed && !cancelled && !feed.stopped && feed.attempt == this; }

        void cancel() {
            cancelled = true;
            CameraSource current = source;
            // A source's pending work is cancelled first, then the task is cancelled with
            // interruption, which ends the worker's sleep with InterruptedException.
            if (current != null) current.cancelPending();
            Future<?> running = task;
            if (running != null) running.cancel(true);
        }

        void publish(LiveCameraSnapshot.State state, BufferedImage frame, String detail) {
            LiveCameraSnapshot snapshot = new LiveCameraSnapshot(state, frame, clock.instant(), detail);
            // The snapshot is built first but delivered only if this attempt is still current.
            if (current()) {
                try {
                    feed.updates.accept(snapshot);
                } catch (RuntimeException ignored) {
                    // A failing listener must not end the camera stream.
                }
            }
        }

        @Override public void run() {
            if (!current()) return;
            try {
                publish(LiveCameraSnapshot.State.CONNECTING, null, "Starting camera…");
                // A source left over from an earlier attempt that did not finish releasing within
                // 2 seconds; this attempt waits up to 2 seconds more before opening the device
                // again.
                MacCameraSource retiring = feed.lane.releasing;
                if (retiring != null) {
                    if (!retiring.awaitRelease(Duration.ofSeconds(2))) {
                        publish(
                                LiveCameraSnapshot.State.ATTENTION,
                                null,
                                "The previous camera session is still closing. Wait a moment, then retry.");
                        // The leftover source stays recorded, so the next attempt on this lane
                        // waits for it again.
                        return;
                    }
                    feed.lane.releasing = null;
                }
                // Each current check between slow steps lets a cancelled attempt stop before it
                // touches the device.
                if (!current()) return;
                source = sources.get();
                if (!current()) return;
                // Devices are matched by exact id; if none matches, the IOException becomes an
                // ATTENTION snapshot through cameraMessage.
                CameraSource.Device device = source.devices().stream()
                        .filter(value -> value.id().equals(feed.camera.id()))
                        .findFirst()
                        .orElseThrow(() -> new IOException("Camera is no longer connected"));
                if (!current()) return;
                try (CameraSource.Stream stream = source.open(device)) {
                    long started = System.nanoTime();
                    boolean received = false;
                    // Empty frames count toward the timeout only until the first frame arrives.
                    // With the default 12 seconds, about 120 empty polls pass before
                    // TimeoutException; after any frame, empty polls are ignored.
                    while (current()) {
                        BufferedImage frame = stream.frame();
                        if (frame != null) {
                            received = true;
                            publish(LiveCameraSnapshot.State.LIVE, frame, "Live");
                        } else if (!received && System.nanoTime() - started > firstFrameTimeout) {
                            throw new TimeoutException();
                        }
                        TimeUnit.MILLISECONDS.sleep(100);
                    }
                }
            } catch (InterruptedException error) {
                // Restores the interrupt flag and publishes nothing, because interruption comes
                // from cancellation.
                Thread.currentThread().interrupt();
            } catch (Exception error) {
                publish(LiveCameraSnapshot.State.ATTENTION, null, cameraMessage(error));
            } finally {
                // Runs on every exit path. A Mac source is recorded as releasing and cleared only
                // if it finishes releasing within 2 seconds, so a slow release delays the lane's
                // next attempt.
                if (source != null) source.cancelPending();
                if (source instanceof MacCameraSource mac) {
                    feed.lane.releasing = mac;
                    if (mac.awaitRelease(Duration.ofSeconds(2))) feed.lane.releasing = null;
                }
            }
        }
    }

    /**
     * Uses the failure code when the error is a Mac camera failure and otherwise an empty string,
     * which reaches the default branch. There a TimeoutException from the frame loop gives the "no
     * picture" message and anything else the "connection ended" message.
     */
    static String cameraMessage(Exception error) {
        String code = error instanceof MacCameraSource.CameraFailure failure ? failure.code() : "";
        return switch (code) {
            case "DENIED" -> "Camera access is off. Allow Shelfwatch Desktop in System Settings → Privacy & Security → Camera, then retry the camera.";
            case "RESTRICTED" -> "Camera access is restricted. Ask the person who manages this Mac to allow access, then retry the camera.";
            case "BUSY" -> "This camera could not start. Close other camera apps, then retry.";
            case "INSTALLATION" -> "Camera support is missing from this build. Open the installed Mac app.";
            case "TIMEOUT" -> "The camera did not respond. Check any permission prompt and Camera access in System Settings, then retry.";
            default -> error instanceof TimeoutException
                    ? "The camera has not sent a picture. Check its connection, then retry."
                    : "The camera connection ended. Check that the camera is connected, then retry.";
        };
    }

    private static final class Lane {
        /**
         * With no core threads, a maximum of one thread and an unbounded queue, tasks run one at a
         * time in submit order; the idle thread ends after one second, and daemon threads do not
         * keep the JVM alive.
         */
        final ThreadPoolExecutor worker = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), runnable -> {
                    Thread thread = new Thread(runnable, "mac-cctv-live");
                    thread.setDaemon(true);
                    return thread;
                });
        /**
         * Read and written under the lane lock.
         */
        LocalFeed feed;
        /**
         * Written and read by attempts on this lane's worker.
         */
        MacCameraSource releasing;
    }
}
