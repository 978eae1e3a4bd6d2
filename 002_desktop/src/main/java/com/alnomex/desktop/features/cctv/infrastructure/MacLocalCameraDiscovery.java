/*
 * Lists the video cameras attached to this Mac as camera profiles. Each scan builds a Search,
 * registers it, schedules a timeout failure on a timer thread and submits the search to a single
 * worker thread. Normal completion, the timeout or close can finish the result; the first to do so
 * wins, and the completion hook then cancels the deadline, any pending source work and the task,
 * and unregisters the search. close fails every registered search and stops both threads.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.CameraDiscovery;
import com.alnomex.desktop.features.cctv.model.CameraProfile;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.DiscoverySnapshot;
import com.alnomex.desktop.features.media.application.CameraSource;
import com.alnomex.desktop.features.media.application.MacCameraSource;

import java.time.Clock;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/** Discovers cameras attached to this Mac. */
public final class MacLocalCameraDiscovery implements CameraDiscovery, AutoCloseable {
    /**
     * Called once per search, so each scan works with a fresh CameraSource.
     */
    private final Supplier<CameraSource> sources;
    private final Clock clock;
    private final Duration timeout;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable ->
            daemon(runnable, "mac-cctv-discovery"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable ->
            daemon(runnable, "mac-cctv-discovery-timeout"));
    private final Set<Search> searches = ConcurrentHashMap.newKeySet();
    private boolean closed;

    public MacLocalCameraDiscovery() {
        // Defaults to a 65-second search timeout.
        this(MacCameraSource::new, Clock.systemUTC(), Duration.ofSeconds(65));
    }

    MacLocalCameraDiscovery(Supplier<CameraSource> sources, Clock clock, Duration timeout) {
        this.sources = Objects.requireNonNull(sources);
        this.clock = Objects.requireNonNull(clock);
        // A zero or negative timeout is refused; a null timeout fails here with a
        // NullPointerException.
        if (timeout.isNegative() || timeout.isZero()) {
            throw new IllegalArgumentException("A positive search timeout is required");
        }
        this.timeout = timeout;
    }

    @Override
    public synchronized CompletionStage<DiscoverySnapshot> scan(CctvScope scope, long requestId) {
        Objects.requireNonNull(scope);
        if (requestId < 1) throw new IllegalArgumentException("A positive request ID is required");
        if (closed) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Mac camera discovery is closed"));
        }
        Search search = new Search(requestId);
        searches.add(search);
        ScheduledFuture<?> deadline = timer.schedule(() -> search.fail(new TimeoutException(
                "Camera search took too long. Check Camera access in System Settings, "
                        + "then search again.")), timeout.toMillis(), TimeUnit.MILLISECONDS);
        // Runs however the result ends: success, timeout or close.
        search.result.whenComplete((ignored, failure) -> {
            deadline.cancel(false);
            search.cancel();
            searches.remove(search);
        });
        search.task = worker.submit(search);
        // If the result finished before task was assigned, the hook found no task to cancel, so
        // the still-queued or running task is cancelled here.
        if (search.result.isDone()) search.cancel();
        return search.result;
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        // Iterates over a copy because each fail runs the completion hook, which removes that
        // search from the set.
        for (Search search : List.copyOf(searches)) {
            search.fail(new IllegalStateException("Mac camera discovery is closed"));
        }
        // shutdownNow interrupts a search that is still running and drops queued ones.
        worker.shutdownNow();
        timer.shutdownNow();
    }

    private final class Search implements Runnable {
        final long request;
        final CompletableFuture<DiscoverySnapshot> result = new CompletableFuture<>();
        /**
         * Volatile because cancel reads these fields from the timer, closing or completing thread.
         */
        volatile CameraSource source;
        volatile Future<?> task;

        Search(long request) {
            this.request = request;
        }

        @Override
        public void run() {
            // Skips the work when a timeout or close has already finished the result while the
            // search was queued.
            if (result.isDone()) return;
            try {
                source = sources.get();
                // Checks again after creating the source, since that step can take a long time.
                if (result.isDone()) return;
                // Sorted by name ignoring case, then by id; two devices both named "FaceTime" are
                // ordered by their ids.
                var cameras = source.devices().stream().sorted(
                                Comparator.comparing(CameraSource.Device::name,
                                                String.CASE_INSENSITIVE_ORDER)
                                        .thenComparing(CameraSource.Device::id))
                        .map(device -> new CameraProfile(device.id(), device.name(), "This Mac",
                                CameraProfile.Source.THIS_COMPUTER, CameraProfile.Status.READY,
                                Set.of(CameraProfile.Capability.VIDEO),
                                "Mac video camera detected"))
                        .toList();
                result.complete(new DiscoverySnapshot(request, clock.instant(), cameras,
                        List.of(), true));
            } catch (Exception error) {
                // Any failure, including one from creating the source, is reported through
                // cameraMessage's user text.
                fail(new IllegalStateException(
                        MacLocalLiveCameraService.cameraMessage(error)));
            } finally {
                // Pending source work is cancelled after each run, whether it succeeded or failed.
                if (source != null) source.cancelPending();
            }
        }

        void fail(Exception error) {
            result.completeExceptionally(error);
        }

        /**
         * Reads each volatile field once into a local, so a concurrent change cannot cause a null
         * dereference.
         */
        void cancel() {
            CameraSource current = source;
            if (current != null) current.cancelPending();
            var currentTask = task;
            if (currentTask != null) currentTask.cancel(true);
        }
    }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }
}
