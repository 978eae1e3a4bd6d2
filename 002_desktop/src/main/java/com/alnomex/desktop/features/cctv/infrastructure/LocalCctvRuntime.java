/*
 * Runs live preview and local recording for the cameras of one store at a time. Each configured
 * camera gets a CameraRuntime that shares one capture feed among preview subscribers, photo
 * streams and a recorder that writes LIVE frames into a per-camera encoder. Every recorder command
 * runs on the single control thread through supply, so changes to the shared policy, configuration
 * and owning scope never interleave. A command saves the policy, calls applyIntent to start or
 * stop each camera, and publishes a RecorderSnapshot. A clock thread queues pause-expiry,
 * free-space and maintenance checks onto that same control thread, and close tears everything
 * down.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.LiveCameraService;
import com.alnomex.desktop.features.cctv.application.RecorderStatus;
import com.alnomex.desktop.features.cctv.application.RecordingStorage;
import com.alnomex.desktop.features.cctv.model.CameraConfiguration;
import com.alnomex.desktop.features.cctv.model.CameraProfile;
import com.alnomex.desktop.features.cctv.model.CameraRecordingSnapshot;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.ConfiguredCamera;
import com.alnomex.desktop.features.cctv.model.LiveCameraSnapshot;
import com.alnomex.desktop.features.cctv.model.RecorderSnapshot;
import com.alnomex.desktop.features.cctv.model.RecordingPolicy;
import com.alnomex.desktop.features.cctv.model.StorageSnapshot;
import com.alnomex.desktop.features.media.application.CameraSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** Durable in-process recorder/live runtime. One instance owns only same-store cameras. */
public final class LocalCctvRuntime implements LiveCameraService, RecorderStatus, AutoCloseable {
    /**
     * Absolute, normalized folder that holds the policy store and the recordings.sqlite catalog,
     * and the folder the default platform is built from.
     */
    private final Path dataDirectory;
    private final Clock clock;
    private final LiveCameraService capture;
    private final RuntimeRecordingPlatform storage;
    private final FileRecordingPolicyStore policies;
    /**
     * Opened lazily, either by prepareRecording or by maintenance when the database file already
     * exists. It is volatile because drain reads it on each camera's recording thread.
     */
    private volatile SqliteRecordingCatalog catalog;
    /**
     * Single daemon thread. Every command, periodic check and maintenance pass runs here one at a
     * time, which is what keeps the volatile policy, configuration and scope fields consistent
     * without locks.
     */
    private final ExecutorService control;
    private final ScheduledExecutorService clockWorker;
    /**
     * Keeps at most one maintenance task waiting or running on the control thread. It is set
     * before queuing and reset when that task ends.
     */
    private final AtomicBoolean maintenanceQueued = new AtomicBoolean();
    /**
     * Keyed by camera id. It is also the monitor in open, so the ownership check and the insert
     * happen together there.
     */
    private final Map<String, CameraRuntime> cameras = new ConcurrentHashMap<>();
    private final Map<String, Consumer<RecorderSnapshot>> listeners = new ConcurrentHashMap<>();
    /**
     * Store that currently owns the cameras. It is claimed by the first configure, open or
     * read-style command while unowned, and cleared by release.
     */
    private volatile CctvScope activeScope;
    private volatile CameraConfiguration configuration;
    private volatile RecordingPolicy policy;
    private volatile Path ffmpeg;
    /**
     * A non-blank value makes applyIntent hold every camera off and makes snapshot report
     * DEGRADED. lowSpace marks failures raised by protectFreeSpace, the only ones it clears by
     * itself once space returns.
     */
    private volatile String runtimeFailure = "";
    private volatile boolean lowSpace;
    private volatile boolean closed;

    /**
     * Production wiring: the system UTC clock and a capture service that routes each camera to the
     * local or the network Windows capture implementation.
     */
    public LocalCctvRuntime(Path dataDirectory) {
        this(dataDirectory, Clock.systemUTC(), new RoutingLiveCameraService(
                new WindowsLocalLiveCameraService(), new WindowsNetworkLiveCameraService(dataDirectory)));
    }

    /**
     * Takes an injected clock and capture service, and builds the Windows recording platform from
     * the normalized data path.
     */
    LocalCctvRuntime(Path dataDirectory, Clock clock, LiveCameraService capture) {
        this(dataDirectory, clock, capture,
                RuntimeRecordingPlatform.windows(dataDirectory.toAbsolutePath().normalize()));
    }

    /**
     * The periodic checks start as soon as the constructor runs. Their tasks only queue work onto
     * the control thread, so they run in turn with commands rather than alongside them.
     */
    LocalCctvRuntime(Path dataDirectory, Clock clock, LiveCameraService capture,
            RuntimeRecordingPlatform platform) {
        this.dataDirectory = dataDirectory.toAbsolutePath().normalize();
        this.clock = clock;
        this.capture = capture;
        this.storage = Objects.requireNonNull(platform);
        this.policies = new FileRecordingPolicyStore(this.dataDirectory);
        this.control = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "cctv-recorder-control");
            thread.setDaemon(true);
            return thread;
        });
        this.clockWorker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "cctv-recorder-clock");
            thread.setDaemon(true);
            return thread;
        });
        // Each second it checks whether a timed pause has run out. Because it goes through submit,
        // a failure in one run is dropped and the next second tries again.
        clockWorker.scheduleAtFixedRate(() -> submit(this::resumeWhenDue), 1, 1, TimeUnit.SECONDS);
        clockWorker.scheduleAtFixedRate(() -> submit(this::protectFreeSpace), 1, 1, TimeUnit.MINUTES);
        // Registered only when the platform maintains recordings. scheduleMaintenance itself
        // checks the same condition again before it queues anything.
        if (storage.maintainsRecordings()) {
            clockWorker.scheduleAtFixedRate(this::scheduleMaintenance, 1, 1, TimeUnit.MINUTES);
        }
    }

    /**
     * Returns the platform's inspection view for callers that browse or check storage.
     */
    public RecordingStorage storage() {
        return storage.inspection();
    }

    /**
     * Attaches only to a camera that configure or open has already registered, and returns empty
     * when the runtime is closed or the id is unknown. It adds a subscriber to the shared feed,
     * replays the last preview, and starts capture if none is running.
     */
    public Optional<CameraSource.Stream> openPhotoStream(String cameraId) {
        if (closed) return Optional.empty();
        CameraRuntime target = cameras.get(cameraId);
        if (target == null) return Optional.empty();
        String subscriber = "photo-" + UUID.randomUUID();
        AtomicReference<LiveCameraSnapshot> latest = new AtomicReference<>();
        CountDownLatch firstFrame = new CountDownLatch(1);
        // Every snapshot becomes the latest value. The latch opens only on the first LIVE snapshot
        // that carries a frame.
        Consumer<LiveCameraSnapshot> listener = value -> {
            latest.set(value);
            if (value.state() == LiveCameraSnapshot.State.LIVE && value.frame() != null) {
                firstFrame.countDown();
            }
        };
        target.subscribers.put(subscriber, listener);
        LiveCameraSnapshot current = target.preview;
        if (current != null) listener.accept(current);
        target.ensureCapture();
        return Optional.of(new CameraSource.Stream() {
            private volatile boolean released;
            // Returns at once when the latest snapshot is LIVE with a frame. Otherwise it waits up
            // to 4 seconds for the first such frame. Once the latch has opened, the wait returns
            // immediately and the frame of whatever snapshot is latest is returned.
            @Override public BufferedImage frame() throws Exception {
                if (released) throw new IOException("Camera photo preview is closed.");
                LiveCameraSnapshot value = latest.get();
                if (value == null || value.state() != LiveCameraSnapshot.State.LIVE || value.frame() == null) {
                    // On timeout the error carries the latest snapshot's detail, or a starting
                    // message if no snapshot has arrived yet.
                    if (!firstFrame.await(4, TimeUnit.SECONDS)) {
                        value = latest.get();
                        throw new IOException(value == null
                                ? "The camera is still starting. Try again."
                                : value.detail());
                    }
                    value = latest.get();
                }
                return value.frame();
            }
            // Closing twice does nothing. Removing the subscriber lets releaseIfIdle close the
            // shared feed when nobody else is watching and the camera is not recording.
            @Override public void close() {
                if (released) return;
                released = true;
                target.subscribers.remove(subscriber);
                target.releaseIfIdle();
            }
        });
    }

    /**
     * Wraps this runtime for a caller with a permission flag. status, subscribe and configure
     * always pass through. When allowed is false, start, pause, resume, the per-camera calls, stop
     * and settings return an already failed SecurityException stage without reaching the control
     * thread.
     */
    public RecorderStatus recorder(boolean allowed) {
        RecorderStatus owner = this;
        return new RecorderStatus() {
            @Override public CompletionStage<RecorderSnapshot> status(CctvScope scope, long request) {
                return owner.status(scope, request);
            }
            @Override public CompletionStage<RecorderSnapshot> configure(CctvScope scope, long request,
                    CameraConfiguration value) {
                return owner.configure(scope, request, value);
            }
            @Override public CompletionStage<RecorderSnapshot> start(CctvScope scope, long request) {
                return allowed ? owner.start(scope, request) : denied();
            }
            @Override public CompletionStage<RecorderSnapshot> pause(CctvScope scope, long request, Instant until) {
                return allowed ? owner.pause(scope, request, until) : denied();
            }
            @Override public CompletionStage<RecorderSnapshot> resume(CctvScope scope, long request) {
                return allowed ? owner.resume(scope, request) : denied();
            }
            @Override public CompletionStage<RecorderSnapshot> pauseCamera(CctvScope scope, long request,
                    String cameraId) {
                return allowed ? owner.pauseCamera(scope, request, cameraId) : denied();
            }
            @Override public CompletionStage<RecorderSnapshot> resumeCamera(CctvScope scope, long request,
                    String cameraId) {
                return allowed ? owner.resumeCamera(scope, request, cameraId) : denied();
            }
            @Override public CompletionStage<RecorderSnapshot> stop(CctvScope scope, long request) {
                return allowed ? owner.stop(scope, request) : denied();
            }
            @Override public CompletionStage<RecorderSnapshot> settings(CctvScope scope, long request,
                    String path, int days) {
                return allowed ? owner.settings(scope, request, path, days) : denied();
            }
            @Override public Subscription subscribe(CctvScope scope, Consumer<RecorderSnapshot> updates) {
                return owner.subscribe(scope, updates);
            }
            private CompletionStage<RecorderSnapshot> denied() {
                return CompletableFuture.failedFuture(new SecurityException(
                        "You do not have permission to control recording. Ask an authorised manager for help."));
            }
        };
    }

    /**
     * Exposes only open. The wrapper's close does nothing, so closing this view leaves the runtime
     * and its cameras running.
     */
    public LiveCameraService live() {
        return new LiveCameraService() {
            @Override public Feed open(CctvScope scope, ConfiguredCamera camera,
                    Consumer<LiveCameraSnapshot> updates) {
                return LocalCctvRuntime.this.open(scope, camera, updates);
            }
            @Override public void close() {
            }
        };
    }

    /**
     * Makes the given camera list the working set. Cameras that are no longer listed are closed,
     * listed ones are updated in place, and new ones are created. It then settles the policy: load
     * it, fill and restore the path, drop ids of cameras that are gone, and resume an expired
     * pause. A storage failure while preparing is stored in runtimeFailure instead of failing the
     * command, so configure still returns a snapshot.
     */
    @Override
    public CompletionStage<RecorderSnapshot> configure(CctvScope scope, long request,
            CameraConfiguration value) {
        return supply(() -> {
            // Checked again inside the task because close may have run after supply accepted the
            // work.
            requireOpen();
            Objects.requireNonNull(value, "configuration");
            // Runs before any camera changes. Switching to another store closes the old cameras
            // and forgets the old policy, and it throws while the other store still wants
            // recording.
            activate(scope);
            configuration = value;
            Map<String, ConfiguredCamera> selected = new LinkedHashMap<>();
            // LinkedHashMap keeps the configured order. If two entries share an id, the later one
            // replaces the earlier.
            value.cameras().forEach(camera -> selected.put(camera.id(), camera));
            // Iterates over a copy of the keys because entries are removed during the loop. Each
            // close can block the control thread for up to about 14 seconds.
            for (String removed : new ArrayList<>(cameras.keySet())) {
                if (!selected.containsKey(removed)) cameras.remove(removed).close();
            }
            for (ConfiguredCamera camera : selected.values()) {
                // compute keeps an existing runtime, so its feed, encoder and subscribers survive
                // a reconfiguration.
                cameras.compute(camera.id(), (id, current) -> current == null
                        ? new CameraRuntime(camera) : current.with(camera));
            }
            String defaultPath = value.storageDisplayPath().isBlank()
                    ? storage.defaultPath()
                    : value.storageDisplayPath();
            // The policy is loaded from the store only while none is held, which means on first
            // use or after activate or release cleared it. Later configures keep the in-memory
            // policy.
            if (policy == null) policy = policies.load(scope, defaultPath);
            // A blank saved path takes the default path together with the configuration's
            // retention days.
            if (policy.storagePath().isBlank()) {
                policy = policy.storage(defaultPath, value.retentionDays());
            }
            // The platform may map the saved path to a different one. The record is then rebuilt
            // with every other field unchanged.
            String restoredPath = storage.restoredPath(policy.storagePath());
            if (!restoredPath.equals(policy.storagePath())) {
                policy = new RecordingPolicy(policy.revision(), policy.enabled(), policy.paused(),
                        policy.pauseUntil(), restoredPath, policy.retentionDays(),
                        policy.pausedCameraIds());
            }
            // The identity comparison means the policy is saved only when retainCameras returns a
            // different object.
            RecordingPolicy retained = policy.retainCameras(selected.keySet());
            if (retained != policy) {
                policy = retained;
                policies.save(scope, policy);
            }
            // A pause whose end time is now or in the past resumes here. For example, with
            // pauseUntil 10:00 and a clock reading 10:00, isBefore is false, so the policy is
            // resumed and saved.
            if (policy.paused() && policy.pauseUntil() != null
                    && !clock.instant().isBefore(policy.pauseUntil())) {
                policy = policy.resumed();
                policies.save(scope, policy);
            }
            // Only when recording is wanted is storage checked and the catalog reconciled. The
            // outcome sets or clears runtimeFailure before applyIntent reads it.
            if (recordingWanted()) {
                try {
                    prepareRecording();
                    runtimeFailure = "";
                    lowSpace = false;
                } catch (Exception error) {
                    runtimeFailure = safe(error);
                    lowSpace = false;
                }
            }
            // applyIntent sees the new runtimeFailure value, and maintenance is queued after that,
            // so it runs against the settled policy.
            applyIntent();
            scheduleMaintenance();
            return snapshot(request);
        });
    }

    /**
     * activateRead claims ownership when nobody holds it, so even a status call can make its store
     * the owner. It throws for any other store.
     */
    @Override
    public CompletionStage<RecorderSnapshot> status(CctvScope scope, long request) {
        return supply(() -> {
            activateRead(scope);
            return snapshot(request);
        });
    }

    /**
     * prepareRecording runs before the policy changes, so a storage problem fails the command and
     * leaves the saved policy untouched. Success also clears any earlier failure, including a
     * low-space block.
     */
    @Override
    public CompletionStage<RecorderSnapshot> start(CctvScope scope, long request) {
        return supply(() -> {
            activateRead(scope);
            requireConfiguration();
            prepareRecording();
            policy = policy.started();
            policies.save(scope, policy);
            runtimeFailure = "";
            lowSpace = false;
            applyIntent();
            publish();
            return snapshot(request);
        });
    }

    /**
     * A null until means paused until someone resumes. Any other value must be strictly later than
     * the clock, so pausing until exactly now is rejected.
     */
    @Override
    public CompletionStage<RecorderSnapshot> pause(CctvScope scope, long request, Instant until) {
        return supply(() -> {
            activateRead(scope);
            requireConfiguration();
            if (until != null && !until.isAfter(clock.instant())) {
                throw new IllegalArgumentException("Choose a pause time in the future.");
            }
            policy = policy.pausedUntil(until);
            policies.save(scope, policy);
            applyIntent();
            publish();
            return snapshot(request);
        });
    }

    /**
     * Like start, it checks storage before touching the policy and clears earlier failures only
     * after that check succeeds.
     */
    @Override
    public CompletionStage<RecorderSnapshot> resume(CctvScope scope, long request) {
        return supply(() -> {
            activateRead(scope);
            requireConfiguration();
            prepareRecording();
            policy = policy.resumed();
            policies.save(scope, policy);
            runtimeFailure = "";
            lowSpace = false;
            applyIntent();
            publish();
            return snapshot(request);
        });
    }



    /**
     * Refused unless recording is wanted overall and this camera is not already paused on its own.
     */
    @Override public CompletionStage<RecorderSnapshot> pauseCamera(CctvScope scope, long request, String cameraId) {
        return supply(() -> {
            activateRead(scope);
            requireConfiguration();
            requireCamera(cameraId);
            if (!recordingWanted() || policy.cameraPaused(cameraId)) {
                throw new IllegalStateException("This camera is not currently recording.");
            }
            policy = policy.pauseCamera(cameraId);
            policies.save(scope, policy);
            applyIntent();
            publish();
            return snapshot(request);
        });
    }

    /**
     * Storage is checked first. The full set of configured ids is handed to the policy together
     * with the camera to resume.
     */
    @Override public CompletionStage<RecorderSnapshot> resumeCamera(CctvScope scope, long request, String cameraId) {
        return supply(() -> {
            activateRead(scope);
            requireConfiguration();
            requireCamera(cameraId);
            prepareRecording();
            Set<String> ids = configuration.cameras().stream().map(ConfiguredCamera::id)
                    .collect(Collectors.toUnmodifiableSet());
            policy = policy.resumeCamera(cameraId, ids);
            policies.save(scope, policy);
            runtimeFailure = "";
            lowSpace = false;
            applyIntent();
            publish();
            return snapshot(request);
        });
    }

    /**
     * Needs no storage check. applyIntent waits for every camera's encoder to close before the
     * snapshot is returned.
     */
    @Override public CompletionStage<RecorderSnapshot> stop(CctvScope scope, long request) {
        return supply(() -> {
            activateRead(scope);
            requireConfiguration();
            policy = policy.stopped();
            policies.save(scope, policy);
            applyIntent();
            publish();
            return snapshot(request);
        });
    }
    /**
     * Retention must be 3, 7, 14 or 30 days. The new path is checked live, and the platform's
     * displayPath is what gets saved. Recording state and runtimeFailure are left as they are.
     */
    @Override
    public CompletionStage<RecorderSnapshot> settings(CctvScope scope, long request, String path, int days) {
        return supply(() -> {
            activateRead(scope);
            requireConfiguration();
            if (days != 3 && days != 7 && days != 14 && days != 30) {
                throw new IllegalArgumentException("Choose 3, 7, 14 or 30 days.");
            }
            StorageSnapshot checked = storage.inspectNow(scope, request, path);
            if (checked.state() != StorageSnapshot.State.AVAILABLE) {
                throw new IOException(checked.detail());
            }
            policy = policy.storage(checked.displayPath(), days);
            policies.save(scope, policy);
            // Queues an encoder close on each camera's thread. drain then opens the next encoder
            // under the new path on the following frame.
            for (CameraRuntime camera : cameras.values()) camera.rollover();
            publish();
            return snapshot(request);
        });
    }

    /**
     * Stops recording on every camera and waits up to 16 seconds, then closes them all and clears
     * ownership, so another store can take over while the runtime stays open. If the wait times
     * out, get throws and the release fails before any camera is cleared.
     */
    public CompletionStage<Void> release() {
        return supply(() -> {
            List<CompletableFuture<Void>> transitions = new ArrayList<>();
            for (CameraRuntime camera : cameras.values()) transitions.add(camera.record(false));
            CompletableFuture.allOf(transitions.toArray(CompletableFuture[]::new))
                    .get(16, TimeUnit.SECONDS);
            List<CameraRuntime> owned = new ArrayList<>(cameras.values());
            cameras.clear();
            closeCameras(owned);
            configuration = null;
            policy = null;
            activeScope = null;
            ffmpeg = null;
            runtimeFailure = "";
            lowSpace = false;
            publish();
            return null;
        });
    }

    /**
     * The ownership check and the insert run under the cameras monitor. A different store may
     * still open feeds while the owner is not recording, but activeScope stays with the owning
     * store.
     */
    @Override
    public Feed open(CctvScope scope, ConfiguredCamera camera, Consumer<LiveCameraSnapshot> updates) {
        if (closed) throw new IllegalStateException("Camera runtime is closed");
        Objects.requireNonNull(updates, "updates");
        CameraRuntime target;
        synchronized (cameras) {
            if (activeScope != null && !activeScope.storeId().equals(scope.storeId()) && recordingWanted()) {
                throw new IllegalStateException(activeScope.storeName()
                        + " is currently recording. Stop its recording before using these cameras for another store.");
            }
            if (activeScope == null) activeScope = scope;
            target = cameras.compute(camera.id(), (id, current) -> current == null
                    ? new CameraRuntime(camera) : current.with(camera));
        }
        // Each viewer gets its own random key. The last preview is replayed so a new viewer sees
        // the current state at once.
        String subscriber = UUID.randomUUID().toString();
        target.subscribers.put(subscriber, updates);
        LiveCameraSnapshot current = target.preview;
        if (current != null) updates.accept(current);
        target.ensureCapture();
        // restart goes through the no-argument CameraRuntime.restart, which resets the recovery
        // backoff. close removes only this viewer and then lets the shared feed close if the
        // camera is idle.
        return new Feed() {
            private boolean released;
            @Override public String cameraId() { return camera.id(); }
            @Override public void restart() { target.restart(); }
            @Override public void close() {
                if (released) return;
                released = true;
                target.subscribers.remove(subscriber);
                target.releaseIfIdle();
            }
        };
    }

    /**
     * Every published snapshot reaches every listener, whatever store it belongs to. The immediate
     * snapshot, tagged request 1, is sent only when the listener's store owns the runtime.
     */
    @Override
    public RecorderStatus.Subscription subscribe(CctvScope scope, Consumer<RecorderSnapshot> updates) {
        String id = UUID.randomUUID().toString();
        listeners.put(id, updates);
        if (activeScope != null && activeScope.storeId().equals(scope.storeId())) {
            updates.accept(snapshot(1));
        }
        return () -> listeners.remove(id);
    }

    /**
     * When the store changes, all cameras are closed synchronously on the control thread and the
     * configuration and policy are forgotten. This is refused while the current owner still wants
     * recording.
     */
    private void activate(CctvScope scope) throws Exception {
        if (activeScope != null && !activeScope.storeId().equals(scope.storeId())) {
            if (recordingWanted()) {
                throw new IllegalStateException(activeScope.storeName()
                        + " is still recording. Stop recording there before switching camera ownership.");
            }
            for (CameraRuntime camera : cameras.values()) camera.close();
            cameras.clear();
            configuration = null;
            policy = null;
        }
        activeScope = scope;
    }

    /**
     * Claims ownership only when nobody holds it and never switches it.
     */
    private void activateRead(CctvScope scope) {
        if (activeScope == null) activeScope = scope;
        if (!activeScope.storeId().equals(scope.storeId())) {
            throw new IllegalStateException(activeScope.storeName()
                    + " currently owns the local camera recorder.");
        }
    }

    /**
     * An empty camera list fails the same way as a missing configuration. A missing policy, which
     * can happen before any configure, fails separately.
     */
    private void requireConfiguration() {
        if (configuration == null || configuration.cameras().isEmpty()) {
            throw new IllegalStateException("Add at least one camera before starting recording.");
        }
        if (policy == null) throw new IllegalStateException("Recording settings are not ready.");
    }

    /**
     * Called only after requireConfiguration, so configuration is known to be present. A null id
     * is treated as blank.
     */
    private void requireCamera(String cameraId) {
        String id = Objects.requireNonNullElse(cameraId, "").trim();
        if (id.isBlank() || configuration.cameras().stream().noneMatch(camera -> camera.id().equals(id))) {
            throw new IllegalArgumentException("This camera is not part of the saved setup.");
        }
    }

    /**
     * Order matters. The path must be AVAILABLE before the encoder binary is resolved, the catalog
     * is opened once and then reused, and existing files are reconciled against it under the
     * resolved root. Any failure throws to the caller, which either fails the command or records
     * runtimeFailure.
     */
    private void prepareRecording() throws Exception {
        StorageSnapshot checked = storage.inspectNow(activeScope, 1, policy.storagePath());
        if (checked.state() != StorageSnapshot.State.AVAILABLE) throw new IOException(checked.detail());
        ffmpeg = storage.media();
        if (catalog == null) catalog = new SqliteRecordingCatalog(dataDirectory);
        Path root = storage.root(checked, policy.storagePath());
        storage.reconcile(catalog, root, activeScope);
    }

    /**
     * The compareAndSet stops a second task from queuing while one is pending. The task quietly
     * skips until a scope, configuration and policy exist. It opens a catalog only when
     * recordings.sqlite already exists, so maintenance itself never creates the database. The
     * !closed supplier lets maintain stop early during shutdown.
     */
    private void scheduleMaintenance() {
        if (closed || !storage.maintainsRecordings() || !maintenanceQueued.compareAndSet(false, true)) return;
        try {
            control.execute(() -> {
                try {
                    if (closed || activeScope == null || configuration == null || policy == null) return;
                    if (catalog == null) {
                        if (!Files.isRegularFile(dataDirectory.resolve("recordings.sqlite"))) {
                            return;
                        }
                        catalog = new SqliteRecordingCatalog(dataDirectory);
                    }
                    storage.maintain(activeScope, policy, catalog, clock.instant(), () -> !closed);
                } catch (Exception failure) {
                    // Maintenance is retried on the next scheduled run.
                    System.getLogger(LocalCctvRuntime.class.getName()).log(System.Logger.Level.WARNING,
                            "Expired recording maintenance could not finish; it will retry.");
                } finally {
                    // Reset whether maintenance finished, returned early or failed, so the next
                    // minute can queue it again.
                    maintenanceQueued.set(false);
                }
            });
        } catch (RejectedExecutionException closedWorker) {
            // The control thread has shut down. Resetting the flag leaves it consistent with
            // nothing being queued.
            maintenanceQueued.set(false);
        }
    }

    /**
     * True only when the policy is enabled and not paused as a whole. Pauses of single cameras are
     * applied in applyIntent.
     */
    private boolean recordingWanted() {
        return policy != null && policy.enabled() && !policy.paused();
    }

    /**
     * A camera records only when recording is wanted, runtimeFailure is blank and that camera is
     * not paused on its own. Enabling returns an already completed future. Disabling completes
     * once the encoder has closed, which the watchdog in record bounds at about 12 seconds. A
     * timeout on the 16-second wait propagates and fails the calling command.
     */
    private void applyIntent() throws Exception {
        boolean recording = recordingWanted() && runtimeFailure.isBlank();
        List<CompletableFuture<Void>> transitions = new ArrayList<>();
        for (CameraRuntime camera : cameras.values()) {
            transitions.add(camera.record(recording && !policy.cameraPaused(camera.camera.id())));
        }
        // It waits only when some camera is being stopped. For example, with three cameras and one
        // paused, it waits on all three futures, but only the paused camera's future is still
        // pending.
        if (!recording || !policy.pausedCameraIds().isEmpty()) {
            CompletableFuture.allOf(transitions.toArray(CompletableFuture[]::new))
                    .get(16, TimeUnit.SECONDS);
        }
        publish();
    }

    /**
     * Does nothing unless an enabled policy has a timed pause that has expired. On failure the
     * policy stays paused, so the check runs again every second and the failure message is
     * republished each time.
     */
    private void resumeWhenDue() {
        if (closed || policy == null || !policy.enabled() || !policy.paused() || policy.pauseUntil() == null
                || clock.instant().isBefore(policy.pauseUntil())) {
            return;
        }
        try {
            prepareRecording();
            policy = policy.resumed();
            policies.save(activeScope, policy);
            runtimeFailure = "";
            lowSpace = false;
            applyIntent();
        } catch (Exception error) {
            // The storage or reconcile error becomes the visible failure. lowSpace is cleared
            // because this is not a free-space block.
            runtimeFailure = safe(error);
            lowSpace = false;
            publish();
        }
    }

    /**
     * The check runs while recording is wanted, and that stays true during a block because the
     * policy is not changed. For example, with a reserve of 2 GiB and 2.4 GiB usable, the limit is
     * 2.5 GiB, so recording is blocked.
     */
    private void protectFreeSpace() throws Exception {
        if (!recordingWanted() || activeScope == null) return;
        StorageSnapshot checked = storage.inspectNow(activeScope, 1, policy.storagePath());
        // 512L keeps the arithmetic in long. The extra 512 MiB sits on top of the platform's own
        // reserve.
        boolean blocked = checked.state() != StorageSnapshot.State.AVAILABLE
                || checked.usableBytes() <= checked.reserveBytes() + 512L * 1024 * 1024;
        if (blocked) {
            runtimeFailure = "Recording stopped to protect this computer. Free space or choose another drive.";
            lowSpace = true;
            applyIntent();
            // Runs after applyIntent, so STORAGE_BLOCKED replaces the PAUSED or STOPPED state that
            // the stop transition set.
            for (CameraRuntime camera : cameras.values()) camera.storageBlocked(runtimeFailure);
        } else if (lowSpace) {
            prepareRecording();
            runtimeFailure = "";
            lowSpace = false;
            applyIntent();
        }
    }

    /**
     * Can run on the control thread or on any camera's recording thread. A listener that throws is
     * skipped so the others still receive the snapshot.
     */
    private void publish() {
        RecorderSnapshot value = snapshot(1);
        for (Consumer<RecorderSnapshot> listener : listeners.values()) {
            try {
                listener.accept(value);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Reads configuration and policy once into locals, so a single snapshot never mixes values
     * from two commands. Every profile is reported READY. Per-camera entries exist only for
     * configured cameras that have a runtime.
     */
    private RecorderSnapshot snapshot(long request) {
        Instant now = clock.instant();
        // Deliberately shadows the field so later lines use this captured value.
        CameraConfiguration configuration = this.configuration;
        RecordingPolicy policy = this.policy;
        List<CameraProfile> profiles = configuration == null ? List.of() : configuration.cameras().stream()
                .map(camera -> new CameraProfile(camera.id(), camera.name(), camera.location(),
                        camera.source(), CameraProfile.Status.READY, camera.capabilities(), ""))
                .toList();
        List<CameraRecordingSnapshot> recordings = new ArrayList<>();
        if (configuration != null) {
            for (ConfiguredCamera configured : configuration.cameras()) {
                CameraRuntime camera = cameras.get(configured.id());
                if (camera != null) recordings.add(camera.recordingSnapshot());
            }
        }
        RecorderSnapshot.Mode mode;
        RecorderSnapshot.State health;
        String detail;
        // Precedence is: a runtime failure first, then a stopped or missing policy, then a global
        // pause, and only then per-camera counts.
        if (!runtimeFailure.isBlank()) {
            mode = lowSpace ? RecorderSnapshot.Mode.LOW_SPACE : RecorderSnapshot.Mode.UNAVAILABLE;
            health = RecorderSnapshot.State.DEGRADED;
            detail = runtimeFailure;
        } else if (policy == null || !policy.enabled()) {
            mode = RecorderSnapshot.Mode.STOPPED;
            health = RecorderSnapshot.State.HEALTHY;
            detail = "Automatic recording is off";
        } else if (policy.paused()) {
            mode = RecorderSnapshot.Mode.PAUSED;
            health = RecorderSnapshot.State.HEALTHY;
            detail = policy.pauseUntil() == null ? "Paused until resumed" : "Paused until " + policy.pauseUntil();
        } else {
            // For example, with four cameras in the states RECORDING, RECORDING, PAUSED and
            // OFFLINE_GAP, the counts are active 2, paused 1, attention 1 and starting 0.
            long active = recordings.stream()
                    .filter(value -> value.state() == CameraRecordingSnapshot.State.RECORDING).count();
            long starting = recordings.stream()
                    .filter(value -> value.state() == CameraRecordingSnapshot.State.STARTING).count();
            long paused = recordings.stream()
                    .filter(value -> value.state() == CameraRecordingSnapshot.State.PAUSED).count();
            long attention = recordings.stream().filter(value -> value.state()
                    == CameraRecordingSnapshot.State.UNAVAILABLE
                    || value.state() == CameraRecordingSnapshot.State.OFFLINE_GAP
                    || value.state() == CameraRecordingSnapshot.State.STORAGE_BLOCKED).count();
            // Continuing the example, active is 2, so the mode is RECORDING. With no camera
            // recording, starting or paused, the mode falls through to UNAVAILABLE.
            mode = active > 0 ? RecorderSnapshot.Mode.RECORDING
                    : starting > 0 ? RecorderSnapshot.Mode.STARTING
                    : paused > 0 ? RecorderSnapshot.Mode.PAUSED : RecorderSnapshot.Mode.UNAVAILABLE;
            // HEALTHY requires every listed camera to be recording or paused, with at least one
            // camera. In the example, attention 1 gives DEGRADED. Three STOPPED cameras also give
            // DEGRADED, because 0 is not 3.
            health = attention > 0 ? RecorderSnapshot.State.DEGRADED
                    : starting > 0 ? RecorderSnapshot.State.STARTING
                    : active + paused == recordings.size() && !recordings.isEmpty()
                    ? RecorderSnapshot.State.HEALTHY : RecorderSnapshot.State.DEGRADED;
            // The example gives "2 of 4 cameras recording · 1 paused · 1 needs attention". Three
            // cameras all paused on their own give "All 3 cameras paused individually".
            detail = active == 0 && paused == recordings.size() && !recordings.isEmpty()
                    ? "All " + paused + " cameras paused individually"
                    : active + " of " + recordings.size() + " cameras recording"
                    + (paused > 0 ? " · " + paused + " paused" : "")
                    + (attention > 0 ? " · " + attention + " needs attention" : "");
        }
        // The request is clamped to at least 1. Without a policy, the path is empty and retention
        // is reported as 7 days.
        return new RecorderSnapshot(Math.max(1, request), now, health, profiles, detail, mode,
                policy == null ? null : policy.pauseUntil(), recordings,
                policy == null ? "" : policy.storagePath(), policy == null ? 7 : policy.retentionDays());
    }

    /**
     * The closed check happens at call time. Checked exceptions are wrapped in
     * CompletionException, so the returned stage fails with the original error as its cause.
     */
    private <T> CompletionStage<T> supply(Checked<T> work) {
        if (closed) return CompletableFuture.failedFuture(new IllegalStateException("Camera runtime is closed"));
        return CompletableFuture.supplyAsync(() -> {
            try {
                return work.get();
            } catch (Exception error) {
                throw new CompletionException(error);
            }
        }, control);
    }

    /**
     * Used for the clock-driven checks. Exceptions are dropped, so a failing check simply runs
     * again on its next tick.
     */
    private void submit(CheckedVoid task) {
        if (!closed) {
            control.execute(() -> {
                try {
                    task.run();
                } catch (Exception ignored) {
                }
            });
        }
    }

    private void requireOpen() {
        if (closed) throw new IllegalStateException("Camera runtime is closed");
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank. For
     * example, a NullPointerException with no message gives "NullPointerException".
     */
    private static String safe(Throwable error) {
        String message = error.getMessage();
        return message == null || message.isBlank() ? error.getClass().getSimpleName() : message;
    }

    /**
     * These let the command and check lambdas throw checked exceptions, which supply and submit
     * then handle.
     */
    @FunctionalInterface private interface Checked<T> { T get() throws Exception; }
    @FunctionalInterface private interface CheckedVoid { void run() throws Exception; }

    /**
     * Pairs a captured image with the time it was observed, which is passed on to the encoder.
     */
    private record Frame(BufferedImage image, Instant observed) {}

    /**
     * Per-camera state. update receives each snapshot from the shared capture feed, passes it to
     * subscribers, and hands LIVE frames to enqueue. drain writes them on this camera's single
     * recording thread. record switches recording on or off, and scheduleRecovery restarts a
     * failing feed with a backoff. close shuts the feed, the encoder and the thread down.
     */
    private final class CameraRuntime implements AutoCloseable {
        /**
         * Replaced in place by with(). It is read at encoder creation, so a changed name or
         * location applies to the next encoder.
         */
        volatile ConfiguredCamera camera;
        volatile LiveCameraSnapshot preview;
        /**
         * Feeds snapshot(). It is written by update, drain, record, storageBlocked and
         * closeEncoder.
         */
        volatile CameraRecordingSnapshot.State recordingState = CameraRecordingSnapshot.State.STOPPED;
        volatile Instant lastSaved;
        volatile String recordingDetail = "";
        /**
         * Viewers and photo streams keyed by random ids. While it is non-empty, releaseIfIdle
         * keeps the feed open.
         */
        final Map<String, Consumer<LiveCameraSnapshot>> subscribers = new ConcurrentHashMap<>();
        final ExecutorService recordingWorker;
        /**
         * Holds only the newest frame not yet written. An older unwritten frame is replaced, so a
         * slow encoder drops frames instead of building a queue.
         */
        final AtomicReference<Frame> pending = new AtomicReference<>();
        /**
         * True while a drain task is queued or running, so at most one exists at a time.
         */
        final AtomicBoolean queued = new AtomicBoolean();
        /**
         * Null while not capturing. It is set by ensureCapture and cleared by releaseIfIdle and
         * close.
         */
        volatile LiveCameraService.Feed source;
        /**
         * The open segment. drain creates it on this camera's recording thread, and it is closed
         * on that thread too. The record watchdog and close may abort it from other threads.
         */
        volatile RuntimeRecordingPlatform.Segment encoder;
        volatile boolean recording;
        volatile boolean closedCamera;
        /**
         * The pending restart. recoveryAttempt drives the backoff and is reset when a LIVE frame
         * arrives or when a restart resets the budget.
         */
        volatile ScheduledFuture<?> recovery;
        volatile int recoveryAttempt;
        /**
         * Bumped by every cancelRecovery, so a restart task that already started can see it was
         * cancelled. It is read and written only under this object's monitor.
         */
        long recoveryGeneration;

        /**
         * The worker thread's name uses a hash of the camera id and is fixed here, so with() does
         * not rename it.
         */
        CameraRuntime(ConfiguredCamera camera) {
            this.camera = camera;
            this.recordingWorker = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "cctv-record-" + CctvFileNames.cameraHash(camera.id()));
                thread.setDaemon(true);
                return thread;
            });
        }

        /**
         * Returns the same object so compute keeps it. The running feed is not reopened with the
         * new settings.
         */
        CameraRuntime with(ConfiguredCamera replacement) {
            camera = replacement;
            return this;
        }

        /**
         * Synchronized so that two callers cannot open two feeds. It does nothing after close or
         * while a feed exists. The state it sets is what a viewer sees until the first snapshot
         * arrives.
         */
        synchronized void ensureCapture() {
            if (closedCamera || source != null) return;
            recordingState = recording
                    ? CameraRecordingSnapshot.State.STARTING : idlePreviewState();
            source = capture.open(activeScope, camera, this::update);
        }

        /**
         * Called on the capture feed's thread. It stores the preview, fans the snapshot out to
         * subscribers, and then moves the recording state. LIVE clears recovery and feeds the
         * encoder. ATTENTION and RECONNECTING mark a gap and may schedule a restart. Other states,
         * such as CONNECTING, leave the recording state alone.
         */
        void update(LiveCameraSnapshot value) {
            preview = value;
            if (storage.protectPendingAttempt()
                    && value.state() == LiveCameraSnapshot.State.CONNECTING) {
                // A connection attempt is under way, so the queued restart is dropped but the
                // attempt count is kept. This makes repeated failures keep lengthening the delay.
                cancelRecovery(false);
            }
            for (Consumer<LiveCameraSnapshot> subscriber : subscribers.values()) {
                try { subscriber.accept(value); } catch (RuntimeException ignored) { }
            }
            // A LIVE snapshot resets the backoff even when no frame is recorded, for example while
            // the camera is only being previewed.
            if (value.state() == LiveCameraSnapshot.State.LIVE) {
                cancelRecovery();
                if (recording && value.frame() != null) enqueue(value.frame(), value.observedAt());
            } else if (value.state() == LiveCameraSnapshot.State.ATTENTION
                    || value.state() == LiveCameraSnapshot.State.RECONNECTING) {
                // A gap counts as OFFLINE_GAP only while recording. When the platform's
                // automaticRecovery rejects the detail, any pending restart is cancelled instead.
                // A snapshot is published only when the state actually changes.
                CameraRecordingSnapshot.State before = recordingState;
                recordingState = recording
                        ? CameraRecordingSnapshot.State.OFFLINE_GAP : idlePreviewState();
                recordingDetail = value.detail();
                if (recording) {
                    if (storage.automaticRecovery(value.detail())) {
                        scheduleRecovery();
                    } else {
                        cancelRecovery();
                    }
                }
                if (before != recordingState) publish();
            }
        }

        /**
         * PAUSED is shown only when the platform keeps paused previews and an enabled policy
         * pauses everything or this camera. Otherwise the state is LIVE_ONLY.
         */
        private CameraRecordingSnapshot.State idlePreviewState() {
            RecordingPolicy current = policy;
            return storage.preservePausedPreview() && current != null && current.enabled()
                    && (current.paused() || current.cameraPaused(camera.id()))
                    ? CameraRecordingSnapshot.State.PAUSED
                    : CameraRecordingSnapshot.State.LIVE_ONLY;
        }

        /**
         * The newest frame always wins. The compareAndSet queues a drain only when none is queued
         * or running.
         */
        void enqueue(BufferedImage image, Instant observed) {
            pending.set(new Frame(image, observed));
            if (queued.compareAndSet(false, true)) recordingWorker.execute(this::drain);
        }

        /**
         * Writes frames until none is pending or recording stops. A write or encoder error
         * switches this camera off, marks it UNAVAILABLE and closes the encoder. It stays off
         * until a later applyIntent enables it again.
         */
        void drain() {
            try {
                Frame next;
                // getAndSet takes the frame before recording is checked, so a frame picked up
                // after recording stops is discarded.
                while ((next = pending.getAndSet(null)) != null && recording && !closedCamera) {
                    boolean notify = false;
                    try {
                        CameraRecordingSnapshot.State before = recordingState;
                        Instant previousSaved = lastSaved;
                        if (encoder == null) {
                            // The encoder is created lazily on the first frame, so a rollover or a
                            // new storage path takes effect at the next frame. The segment length
                            // comes from the alnomex.cctv.segmentSeconds property and defaults
                            // to 300 seconds.
                            encoder = storage.encoder(ffmpeg, Path.of(policy.storagePath()),
                                    activeScope, camera.id(), camera.name(), camera.location(),
                                    catalog, 8, Duration.ofSeconds(Long.getLong(
                                    "alnomex.cctv.segmentSeconds", 300)));
                        }
                        encoder.frame(next.image, next.observed);
                        lastSaved = encoder.lastCompletedAt();
                        // record(false) may clear recording while a frame is being written.
                        // Checking again avoids overwriting the PAUSED or STOPPED state it set.
                        if (recording && !closedCamera) {
                            recordingState = CameraRecordingSnapshot.State.RECORDING;
                            recordingDetail = "Saving securely on this computer";
                        }
                        // Publishes only when the state changes or a segment finishes, not on
                        // every frame.
                        notify = before != recordingState || !Objects.equals(previousSaved, lastSaved);
                    } catch (Exception error) {
                        recording = false;
                        recordingState = CameraRecordingSnapshot.State.UNAVAILABLE;
                        recordingDetail = safe(error);
                        closeEncoder();
                        notify = true;
                    }
                    if (notify) publish();
                }
            } finally {
                // The flag is cleared first and pending is checked afterwards. This catches a
                // frame that enqueue stored after the loop's last take, while it still saw queued
                // as true and therefore did not schedule a drain.
                queued.set(false);
                if (pending.get() != null && recording && queued.compareAndSet(false, true)) {
                    recordingWorker.execute(this::drain);
                }
            }
        }

        /**
         * Synchronized with ensureCapture, restart and close. Enabling only marks the camera
         * STARTING and ensures capture, and drain sets RECORDING on the first written frame.
         * Disabling picks PAUSED or STOPPED from the policy, drops the pending frame, and closes
         * the encoder on the worker, behind any drain that is running.
         */
        synchronized CompletableFuture<Void> record(boolean enabled) {
            boolean wasRecording = recording;
            // Enabling a camera that is already recording does nothing. Disabling an idle camera
            // still refreshes its state and detail below.
            if (enabled == wasRecording && enabled) return CompletableFuture.completedFuture(null);
            recording = enabled;
            if (enabled) {
                recordingState = CameraRecordingSnapshot.State.STARTING;
                recordingDetail = "Starting recording…";
                ensureCapture();
                return CompletableFuture.completedFuture(null);
            }
            // Reads the runtime's current policy, so a global or per-camera pause shows as PAUSED
            // and a stop shows as STOPPED.
            boolean pausedByPolicy = policy != null && policy.enabled()
                    && (policy.paused() || policy.cameraPaused(camera.id()));
            recordingState = pausedByPolicy ? CameraRecordingSnapshot.State.PAUSED : CameraRecordingSnapshot.State.STOPPED;
            recordingDetail = pausedByPolicy
                    ? (policy.paused() ? "No new video is being saved" : "Paused for this camera") : "Automatic recording is off";
            pending.set(null);
            // Nothing to close, so the feed is released at once if nobody is watching.
            if (!wasRecording && encoder == null) {
                releaseIfIdle();
                return CompletableFuture.completedFuture(null);
            }
            CompletableFuture<Void> completion = new CompletableFuture<>();
            // If the encoder has not closed within 12 seconds, abort forces it to end. The future
            // therefore normally completes inside applyIntent's 16-second wait.
            ScheduledFuture<?> watchdog = clockWorker.schedule(() -> {
                if (!completion.isDone()) {
                    RuntimeRecordingPlatform.Segment active = encoder;
                    if (active != null) active.abort();
                }
            }, 12, TimeUnit.SECONDS);
            // Runs on the recording worker so it orders after any frame being written. The
            // watchdog is cancelled in every outcome.
            recordingWorker.execute(() -> {
                try {
                    closeEncoder();
                    releaseIfIdle();
                    publish();
                    completion.complete(null);
                } catch (Throwable error) {
                    completion.completeExceptionally(error);
                } finally {
                    watchdog.cancel(false);
                }
            });
            return completion;
        }

        /**
         * A restart requested by a viewer always resets the backoff.
         */
        synchronized void restart() {
            restart(true);
        }

        /**
         * A queued recovery is cancelled only on platforms that protect a pending attempt. Without
         * a feed, a new one is opened instead.
         */
        synchronized void restart(boolean resetBudget) {
            if (storage.protectPendingAttempt()) cancelRecovery(resetBudget);
            if (source != null) source.restart(); else ensureCapture();
        }

        /**
         * At most one recovery is pending at a time, and none is scheduled unless the camera is
         * recording.
         */
        synchronized void scheduleRecovery() {
            if (closedCamera || !recording || recovery != null && !recovery.isDone()) return;
            // For example, the first failure waits 4 seconds, the second 8 seconds, the third
            // min(12, 12) = 12 seconds, and the fourth min(12, 16) = 12 seconds.
            long delay = Math.min(12, 4L * ++recoveryAttempt);
            // The generation captured now is compared under the monitor when the task runs. On
            // protecting platforms, any cancelRecovery in between, or a connection already under
            // way, skips the restart. The latest detail must still count as recoverable.
            long generation = recoveryGeneration;
            recovery = clockWorker.schedule(() -> submit(() -> {
                synchronized (this) {
                    boolean readyForRecovery = !closedCamera && recording
                            && (!storage.protectPendingAttempt()
                            || generation == recoveryGeneration
                            && (preview == null
                            || preview.state() != LiveCameraSnapshot.State.CONNECTING))
                            && (preview == null
                            || storage.automaticRecovery(preview.detail()));
                    if (readyForRecovery) {
                        restart(!storage.protectPendingAttempt());
                    }
                }
            }), delay, TimeUnit.SECONDS);
        }

        synchronized void cancelRecovery() {
            cancelRecovery(true);
        }

        /**
         * The generation is bumped even when no task is stored, so a task that has already fired
         * still sees the change. The backoff count is reset only on request.
         */
        synchronized void cancelRecovery(boolean resetBudget) {
            recoveryGeneration++;
            if (resetBudget) recoveryAttempt = 0;
            if (recovery != null) {
                recovery.cancel(false);
                recovery = null;
            }
        }

        /**
         * Called after applyIntent has stopped the camera, so the blocked state replaces the stop
         * state and is published.
         */
        void storageBlocked(String detail) {
            recordingState = CameraRecordingSnapshot.State.STORAGE_BLOCKED;
            recordingDetail = detail;
            publish();
        }

        /**
         * Runs on the recording worker, so it never races a frame write. The next frame opens a
         * new encoder.
         */
        void rollover() {
            recordingWorker.execute(this::closeEncoder);
        }

        /**
         * The feed is closed only when the camera is not recording and nobody is watching. source
         * is cleared before the close, so a later ensureCapture opens a fresh feed.
         */
        synchronized void releaseIfIdle() {
            if (recording || !subscribers.isEmpty()) return;
            LiveCameraService.Feed current = source;
            source = null;
            if (current != null) current.close();
        }

        /**
         * Reads the volatile fields one at a time, so the values come from the moment of each
         * read.
         */
        CameraRecordingSnapshot recordingSnapshot() {
            return new CameraRecordingSnapshot(camera.id(), recordingState, lastSaved, recordingDetail);
        }

        /**
         * Closing finalises the segment and updates lastSaved. A failure marks the camera
         * UNAVAILABLE with the error's message.
         */
        void closeEncoder() {
            RuntimeRecordingPlatform.Segment current = encoder;
            if (current == null) return;
            try {
                current.close();
                lastSaved = current.lastCompletedAt();
            } catch (Exception error) {
                recordingDetail = safe(error);
                recordingState = CameraRecordingSnapshot.State.UNAVAILABLE;
            } finally {
                // The field is cleared only if it still holds this encoder, so one created in the
                // meantime is kept.
                if (encoder == current) encoder = null;
            }
        }

        /**
         * Closing twice does nothing. Recovery, recording and the pending frame are stopped before
         * the feed is closed. The encoder close is queued behind any running drain, and the method
         * waits up to 12 seconds. If that wait runs out, the encoder is aborted, the thread is
         * interrupted, and it waits 2 more seconds.
         */
        @Override
        public synchronized void close() {
            if (closedCamera) return;
            closedCamera = true;
            cancelRecovery();
            recording = false;
            pending.set(null);
            LiveCameraService.Feed current = source;
            source = null;
            if (current != null) current.close();
            recordingWorker.submit(this::closeEncoder);
            recordingWorker.shutdown();
            try {
                if (!recordingWorker.awaitTermination(12, TimeUnit.SECONDS)) {
                    RuntimeRecordingPlatform.Segment active = encoder;
                    if (active != null) active.abort();
                    recordingWorker.shutdownNow();
                    recordingWorker.awaitTermination(2, TimeUnit.SECONDS);
                }
            } catch (InterruptedException error) {
                // When interrupted, the encoder is aborted and the worker forced down, and the
                // interrupt flag is restored for the caller.
                RuntimeRecordingPlatform.Segment active = encoder;
                if (active != null) active.abort();
                recordingWorker.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Closes cameras in parallel on the common pool, since each close can take about 14 seconds.
     * The whole group gets 18 seconds. On timeout or failure the futures are cancelled and the
     * method returns.
     */
    private void closeCameras(List<CameraRuntime> owned) {
        List<CompletableFuture<Void>> closing = owned.stream()
                .map(camera -> CompletableFuture.runAsync(camera::close)).toList();
        try {
            CompletableFuture.allOf(closing.toArray(CompletableFuture[]::new))
                    .get(18, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            for (CompletableFuture<Void> task : closing) task.cancel(true);
        }
    }
    /**
     * Closing twice does nothing. closed is set first, so supply, open and the periodic checks
     * refuse new work. The clock thread is stopped, which also stops recovery timers and
     * watchdogs. Cameras, the capture service, the catalog and the platform are then closed within
     * 20 seconds.
     */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        // shutdownNow drops every pending periodic check, watchdog and recovery task.
        clockWorker.shutdownNow();
        // control.shutdown runs last, so commands already queued can still finish.
        CompletableFuture<Void> done = CompletableFuture.runAsync(() -> {
            List<CameraRuntime> owned = new ArrayList<>(cameras.values());
            cameras.clear();
            closeCameras(owned);
            capture.close();
            if (catalog != null) catalog.close();
            storage.close();
            control.shutdown();
        });
        try {
            done.get(20, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            // If teardown took too long or failed, the control thread is forced down.
            control.shutdownNow();
        }
    }

    /**
     * Finds the ffmpeg executable and checks it. The private constructor leaves only static
     * helpers.
     */
    static final class FfmpegBinary {
        /**
         * Compared with the uppercase hex SHA-256 of the candidate file's full contents.
         */
        private static final String EXPECTED_SHA256 =
                "C05C02751C2DFFE0AB17D29FA8E816338D9F79ACB4B772FA247D07AB4E5D5E4C";

        private FfmpegBinary() { }

        /**
         * Search order is the alnomex.ffmpeg property, appDir/media, media next to the first
         * class path entry, the working-directory packaging folder, then PATH via where.exe. The
         * first existing file wins, and a hash mismatch throws instead of trying the next
         * candidate.
         */
        static Path find() throws IOException {
            // The packaging path is resolved against the working directory.
            List<Path> candidates = new ArrayList<>();
            String explicit = System.getProperty("alnomex.ffmpeg", "").trim();
            if (!explicit.isBlank()) candidates.add(Path.of(explicit));
            String app = System.getProperty("alnomex.appDir", "").trim();
            if (!app.isBlank()) candidates.add(Path.of(app, "media", "ffmpeg.exe"));
            String classPath = System.getProperty("java.class.path", "");
            if (!classPath.isBlank()) {
                // Only the first class-path entry counts. For example, app/desktop.jar yields
                // app/media/ffmpeg.exe.
                String first = classPath.split(File.pathSeparator)[0];
                Path parent = Path.of(first).toAbsolutePath().getParent();
                if (parent != null) candidates.add(parent.resolve("media").resolve("ffmpeg.exe"));
            }
            candidates.add(Path.of("packaging", "windows", "media", "ffmpeg.exe").toAbsolutePath());
            for (Path candidate : candidates) {
                // The first existing regular file is checked and returned, and the later
                // candidates are not tried.
                if (Files.isRegularFile(candidate)) {
                    Path found = candidate.toAbsolutePath().normalize();
                    requireHash(found);
                    return found;
                }
            }
            // If no candidate matched, the first line printed by where.exe is used. Any exception
            // here falls through to the not-installed error.
            try {
                Process where = new ProcessBuilder("where.exe", "ffmpeg.exe")
                        .redirectErrorStream(true).start();
                String output = new String(where.getInputStream().readAllBytes(),
                        StandardCharsets.UTF_8).trim();
                // The output is read to its end before waitFor. A process that fails to finish
                // within 3 seconds or exits non-zero is ignored.
                if (where.waitFor(3, TimeUnit.SECONDS) && where.exitValue() == 0
                        && !output.isBlank()) {
                    Path value = Path.of(output.lines().findFirst().orElseThrow());
                    if (Files.isRegularFile(value)) {
                        // A hash mismatch thrown here is caught by the catch below, so it ends in
                        // the not-installed message rather than the mismatch message.
                        requireHash(value);
                        return value;
                    }
                }
            } catch (Exception ignored) {
            }
            throw new IOException("The AlnoMex video recorder is not installed. Live view remains available.");
        }

        /**
         * Reads the whole file into memory. IOExceptions, including the mismatch, are rethrown
         * unchanged. Anything else, such as an unavailable digest algorithm, is wrapped with a
         * verification message.
         */
        private static void requireHash(Path value) throws IOException {
            try {
                String actual = HexFormat.of().withUpperCase().formatHex(
                        MessageDigest.getInstance("SHA-256")
                                .digest(Files.readAllBytes(value)));
                // A plain string comparison, which works because both values are uppercase hex.
                if (!EXPECTED_SHA256.equals(actual)) {
                    throw new IOException("The installed video recorder does not match "
                            + "the verified AlnoMex version.");
                }
            } catch (IOException error) {
                throw error;
            } catch (Exception error) {
                throw new IOException("The video recorder could not be verified.", error);
            }
        }

        /**
         * Runs ffmpeg -encoders and requires a zero exit code and the h264_mf encoder, the Windows
         * Media Foundation H.264 encoder, in the output.
         */
        static void requireMediaFoundation(Path ffmpeg) throws IOException {
            Path output = Files.createTempFile("alnomex-ffmpeg-capability-", ".log");
            Process process = null;
            try {
                // Output goes to a temp file rather than a pipe, so a large listing cannot block
                // the process while it is being waited on.
                process = new ProcessBuilder(ffmpeg.toString(), "-hide_banner", "-encoders")
                        .redirectErrorStream(true).redirectOutput(output.toFile()).start();
                // After 8 seconds the process is killed and the check fails.
                if (!process.waitFor(8, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    throw new IOException("The video recorder capability check timed out.");
                }
                String detail = Files.readString(output, StandardCharsets.UTF_8);
                // An h264_mf match anywhere in the output counts as supported.
                if (process.exitValue() != 0 || !detail.contains("h264_mf")) {
                    throw new IOException("This Windows edition cannot use the AlnoMex "
                            + "H.264 recorder. Live view remains available.");
                }
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new IOException("The video recorder check was interrupted.", error);
            } finally {
                // Kills any process still running and always deletes the temp log, whatever the
                // outcome.
                if (process != null && process.isAlive()) process.destroyForcibly();
                Files.deleteIfExists(output);
            }
        }
    }
}
