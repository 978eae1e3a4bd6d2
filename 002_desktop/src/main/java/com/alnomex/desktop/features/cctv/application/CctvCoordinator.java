/*
 * Sits between Swing code and the CCTV service ports, turning each asynchronous call into a
 * success or failure callback on the event dispatch thread. Each operation family has its own
 * counter: a call takes the next value as its request ID, and a reply is delivered only while that
 * ID is still the latest and the coordinator is open, so newer requests silently replace older
 * ones. Replies that carry a request ID are also checked against it. Network verification and the
 * draft-committing save keep their futures so that cancellation and close can discard drafts or
 * wait for rollback.
 */
package com.alnomex.desktop.features.cctv.application;

import com.alnomex.desktop.features.cctv.model.CameraConfiguration;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.ConfiguredCamera;
import com.alnomex.desktop.features.cctv.model.DiscoverySnapshot;
import com.alnomex.desktop.features.cctv.model.NetworkCameraVerification;
import com.alnomex.desktop.features.cctv.model.PlaybackSnapshot;
import com.alnomex.desktop.features.cctv.model.RecorderSnapshot;
import com.alnomex.desktop.features.cctv.model.StorageSnapshot;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

public final class CctvCoordinator implements AutoCloseable {
    private final CctvScope scope;
    private final CctvServices services;
    /**
     * Shared by loads and both save overloads, so whichever of them was issued last is the only
     * one whose reply is delivered.
     */
    private final AtomicLong configurations = new AtomicLong();
    private final AtomicLong discoveries = new AtomicLong();
    /**
     * Shared by verify, commit, remove and cancel, so starting any of them hides a pending
     * verification's reply.
     */
    private final AtomicLong networkRequests = new AtomicLong();
    private final AtomicLong recorderRequests = new AtomicLong();
    private final AtomicLong storageRequests = new AtomicLong();
    private final AtomicLong playbackRequests = new AtomicLong();
    /**
     * Future of the latest verification. Cancel uses it to discard a draft that finished before
     * cancel() could win.
     */
    private volatile java.util.concurrent.CompletableFuture<NetworkCameraVerification>
            networkVerification;
    /**
     * Latest draft-committing save. close() waits on it so drafts are committed or rolled back
     * before the services close.
     */
    private volatile java.util.concurrent.CompletableFuture<?> atomicConfigurationSave;
    /**
     * Volatile because it is read on service completion threads as well as the event thread.
     */
    private volatile boolean closed;

    public CctvCoordinator(CctvScope scope, CctvServices services) {
        this.scope = scope;
        this.services = services;
    }

    public CctvScope scope() {
        return scope;
    }

    public long loadConfiguration(
            Consumer<Optional<CameraConfiguration>> success,
            Consumer<Throwable> failure
    ) {
        long request = configurations.incrementAndGet();
        complete(() -> services.configurations().load(scope)
                        .thenCompose(value -> {
                            // A missing configuration reconciles against an empty set of camera
                            // IDs.
                            Set<String> ids = value.map(configuration -> configuration.cameras()
                                            .stream()
                                            .map(ConfiguredCamera::id)
                                            .collect(Collectors.toUnmodifiableSet()))
                                    .orElseGet(Set::of);
                            // Reconcile network cameras with the persisted ones; the
                            // loaded configuration is published even if that fails.
                            return services.network()
                                    .reconcile(scope, ids)
                                    .handle((ignored, error) -> value);
                        }),
                request,
                configurations,
                success,
                failure);
        return request;
    }

    /**
     * Saves without network drafts; a null saved value still reaches the failure callback through
     * complete().
     */
    public long saveConfiguration(
            long expectedRevision,
            CameraConfiguration value,
            Consumer<CameraConfiguration> success,
            Consumer<Throwable> failure
    ) {
        long request = configurations.incrementAndGet();
        complete(() -> services.configurations().save(scope, expectedRevision, value),
                request,
                configurations,
                success,
                failure);
        return request;
    }

    public long saveConfiguration(
            long expectedRevision,
            CameraConfiguration value,
            java.util.Map<String, String> networkDrafts,
            Consumer<CameraConfiguration> success,
            Consumer<Throwable> failure
    ) {
        long request = configurations.incrementAndGet();
        // Keeps camera order, skips cameras with no draft and drops repeated draft IDs. For
        // example, cameras [c1, c2, c3, c4] with drafts {c1→d1, c2→d2, c3→d1} give [d1, d2].
        List<String> drafts = value.cameras().stream()
                .map(camera -> networkDrafts.get(camera.id()))
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        // Drafts are committed in order, then the configuration is saved; SaveResult captures
        // either outcome so one branch can finish the drafts and the other can roll them back.
        // Rollback runs only when a commit or the save failed, and it covers every draft in the
        // list. A completeCommit failure goes to the failure callback as it stands. Because
        // close() sets closed first, a save still in its commit phase becomes a
        // CancellationException and rolls back.
        CompletionStage<CameraConfiguration> stage = commitAll(drafts, 0)
                .thenCompose(ignored -> closed
                        ? CompletableFuture.failedFuture(new java.util.concurrent.CancellationException(
                                "Camera setup closed"))
                        : services.configurations().save(scope, expectedRevision, value))
                .handle(SaveResult::new)
                .thenCompose(result -> result.error() == null
                        ? completeAll(drafts, 0).thenApply(ignored -> result.saved())
                        : rollbackAll(drafts, 0).handle((ignored, rollback) -> {
                            // The original failure is reported, and any rollback error is attached
                            // as suppressed so it is not lost.
                            Throwable cause = unwrap(result.error());
                            if (rollback != null) {
                                cause.addSuppressed(unwrap(rollback));
                            }
                            throw new java.util.concurrent.CompletionException(cause);
                        }));
        CompletableFuture<CameraConfiguration> tracked =
                stage.toCompletableFuture();
        // Recorded before the completion hook is attached, so a pipeline that has already finished
        // still clears the field afterwards.
        atomicConfigurationSave = tracked;
        tracked.whenComplete((saved, error) -> {
            // Cleared only when no later save has replaced it, so close() still waits on the
            // newest one.
            if (atomicConfigurationSave == tracked) {
                atomicConfigurationSave = null;
            }
            publish(request, configurations, () -> {
                if (error != null) {
                    failure.accept(unwrap(error));
                } else {
                    success.accept(saved);
                }
            });
        });
        return request;
    }

    /**
     * Runs one commit at a time; a failure skips all later drafts, because thenCompose does not
     * run after an exceptional stage.
     */
    private CompletionStage<Void> commitAll(List<String> drafts, int index) {
        if (index >= drafts.size()) {
            return CompletableFuture.completedFuture(null);
        }
        return services.network()
                .commit(scope, drafts.get(index))
                .thenCompose(ignored -> commitAll(drafts, index + 1));
    }

    private CompletionStage<Void> completeAll(List<String> drafts, int index) {
        if (index >= drafts.size()) {
            return CompletableFuture.completedFuture(null);
        }
        return services.network()
                .completeCommit(scope, drafts.get(index))
                .thenCompose(ignored -> completeAll(drafts, index + 1));
    }

    /**
     * Every draft gets a rollback attempt even if an earlier one failed. When several fail, the
     * error from the last failing draft is the one that propagates, because a failed tail skips
     * the thenApply that would rethrow this index's error. For example, with [a, b, c] where a and
     * c fail, c's error is reported.
     */
    private CompletionStage<Void> rollbackAll(List<String> drafts, int index) {
        if (index >= drafts.size()) {
            return CompletableFuture.completedFuture(null);
        }
        return services.network()
                .rollbackCommit(scope, drafts.get(index))
                .handle((ignored, error) -> error)
                .thenCompose(error -> rollbackAll(drafts, index + 1)
                        .thenApply(ignored -> {
                            if (error != null) {
                                throw new java.util.concurrent.CompletionException(
                                        unwrap(error));
                            }
                            return null;
                        }));
    }

    /**
     * Pairs the result of handle() so the next stage can branch on whether commit or save failed.
     */
    private record SaveResult(CameraConfiguration saved, Throwable error) {
    }

    public long discover(
            Consumer<DiscoverySnapshot> success,
            Consumer<Throwable> failure
    ) {
        long request = discoveries.incrementAndGet();
        // Progress is filtered through the same discoveries counter as the final result, so a
        // newer scan hides both the progress and the result of an older one.
        complete(() -> services.discovery().scan(scope, request, partial ->
                        // Partial results are validated on the UI thread and only
                        // while this scan is still the latest request.
                        publish(request, discoveries, () -> validateDiscovery(
                                request,
                                partial,
                                success,
                                failure))),
                request,
                discoveries,
                value -> {
                    if (value.requestId() != request) {
                        failure.accept(new IllegalStateException(
                                "Discovery response request ID does not match"));
                    } else {
                        success.accept(value);
                    }
                },
                failure);
        return request;
    }

    /**
     * A partial snapshot must be non-null, must carry this request's ID and must still be
     * incomplete; a complete snapshot is accepted only as the final result.
     */
    private static void validateDiscovery(
            long request,
            DiscoverySnapshot value,
            Consumer<DiscoverySnapshot> success,
            Consumer<Throwable> failure
    ) {
        if (value == null) {
            failure.accept(new IllegalStateException(
                    "Camera discovery reported no progress result"));
        } else if (value.requestId() != request) {
            failure.accept(new IllegalStateException(
                    "Discovery progress request ID does not match"));
        } else if (value.complete()) {
            failure.accept(new IllegalStateException(
                    "Discovery progress must be marked incomplete"));
        } else {
            success.accept(value);
        }
    }

    public long verifyNetwork(
            com.alnomex.desktop.features.cctv.model.NetworkCameraTarget target,
            CameraCredentials credentials,
            Consumer<com.alnomex.desktop.features.cctv.model.NetworkCameraVerification>
                    success,
            Consumer<Throwable> failure
    ) {
        long request = networkRequests.incrementAndGet();
        CompletionStage<com.alnomex.desktop.features.cctv.model.NetworkCameraVerification>
                stage;
        // A service that throws instead of returning a failed stage is reported through the same
        // guarded failure path.
        try {
            stage = services.network().verify(scope, request, target, credentials);
        } catch (Throwable error) {
            publish(request, networkRequests, () -> failure.accept(unwrap(error)));
            return request;
        }
        CompletableFuture<
                com.alnomex.desktop.features.cctv.model.NetworkCameraVerification> future =
                stage.toCompletableFuture();
        networkVerification = future;
        stage.whenComplete((value, error) -> {
            // Checked on the completing thread: a reply that is already superseded is discarded at
            // once instead of being queued for the event thread.
            if (error == null && value != null && request != networkRequests.get()) {
                services.network().discard(scope, value.draftId());
                return;
            }
            // Dispatched like publish, but a verification superseded while its reply waits for the
            // event thread still owns a draft that no caller will receive, so it is discarded here.
            Runnable handle = () -> {
                // Nothing is delivered after close.
                if (closed) {
                    return;
                }
                // Cleared only if no newer verification has replaced it.
                if (networkVerification == future) {
                    networkVerification = null;
                }
                if (request != networkRequests.get()) {
                    if (error == null && value != null) {
                        discardNetwork(value.draftId());
                    }
                } else if (error != null) {
                    failure.accept(unwrap(error));
                } else if (value == null) {
                    failure.accept(new IllegalStateException(
                            "Camera verification returned no result"));
                } else if (value.requestId() != request) {
                    failure.accept(new IllegalStateException(
                            "Camera verification request ID does not match"));
                } else {
                    success.accept(value);
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                handle.run();
            } else {
                SwingUtilities.invokeLater(handle);
            }
        });
        return request;
    }

    /**
     * Bumping the counter first makes any reply that arrives later stale, so its handler discards
     * the draft instead of delivering it.
     */
    public void cancelNetworkVerification() {
        networkRequests.incrementAndGet();
        CompletableFuture<
                com.alnomex.desktop.features.cctv.model.NetworkCameraVerification>
                active = networkVerification;
        networkVerification = null;
        if (active != null) {
            // When cancel() returns false and the future did not fail, it has already completed
            // normally, so getNow returns that value.
            boolean cancelled = active.cancel(true);
            // cancel() can lose the race against completion. A verification that
            // already succeeded must not leave its draft behind, so discard it.
            if (!cancelled && !active.isCompletedExceptionally()) {
                try {
                    var value = active.getNow(null);
                    if (value != null) {
                        services.network().discard(scope, value.draftId());
                    }
                } catch (RuntimeException ignored) {
                    // Best-effort discard.
                }
            }
        }
    }

    public void commitNetwork(String draftId, Runnable success, Consumer<Throwable> failure) {
        long request = networkRequests.incrementAndGet();
        // Mapped to TRUE because complete() treats a null result as a failure, and a Void stage
        // completes with null.
        complete(() -> services.network().commit(scope, draftId).thenApply(ignored -> Boolean.TRUE),
                request, networkRequests, ignored -> success.run(), failure);
    }

    /**
     * Only a synchronous RuntimeException is caught; the outcome of the discard itself is not
     * observed.
     */
    public void discardNetwork(String draftId) {
        try {
            // Best-effort cleanup; failures are ignored.
            services.network().discard(scope, draftId);
        } catch (RuntimeException ignored) {
        }
    }

    public void removeNetwork(String cameraId, Runnable success, Consumer<Throwable> failure) {
        long request = networkRequests.incrementAndGet();
        // Mapped to TRUE for the same null-result rule as commitNetwork.
        complete(() -> services.network().remove(scope, cameraId).thenApply(ignored -> Boolean.TRUE),
                request, networkRequests, ignored -> success.run(), failure);
    }

    public long recorderStatus(
            Consumer<RecorderSnapshot> success,
            Consumer<Throwable> failure
    ) {
        long request = recorderRequests.incrementAndGet();
        complete(() -> services.recorder().status(scope, request),
                request,
                recorderRequests,
                value -> {
                    if (value.requestId() != request) {
                        failure.accept(new IllegalStateException(
                                "Recorder response request ID does not match"));
                    } else {
                        success.accept(value);
                    }
                },
                failure);
        return request;
    }

    public long configureRecorder(
            com.alnomex.desktop.features.cctv.model.CameraConfiguration configuration,
            Consumer<RecorderSnapshot> success,
            Consumer<Throwable> failure
    ) {
        return recorderCommand(request -> services.recorder().configure(scope, request,
                        configuration),
                success,
                failure);
    }

    public long startRecording(
            Consumer<RecorderSnapshot> success,
            Consumer<Throwable> failure
    ) {
        return recorderCommand(request -> services.recorder().start(scope, request),
                success,
                failure);
    }

    public long pauseRecording(
            java.time.Instant until,
            Consumer<RecorderSnapshot> success,
            Consumer<Throwable> failure
    ) {
        return recorderCommand(request -> services.recorder().pause(scope, request, until),
                success,
                failure);
    }

    public long resumeRecording(
            Consumer<RecorderSnapshot> success,
            Consumer<Throwable> failure
    ) {
        return recorderCommand(request -> services.recorder().resume(scope, request),
                success,
                failure);
    }

    public long pauseCameraRecording(
            String cameraId,
            Consumer<RecorderSnapshot> success,
            Consumer<Throwable> failure
    ) {
        return recorderCommand(request -> services.recorder().pauseCamera(
                        scope, request, cameraId),
                success,
                failure);
    }

    public long resumeCameraRecording(
            String cameraId,
            Consumer<RecorderSnapshot> success,
            Consumer<Throwable> failure
    ) {
        return recorderCommand(request -> services.recorder().resumeCamera(
                        scope, request, cameraId),
                success,
                failure);
    }

    public long stopRecording(
            Consumer<RecorderSnapshot> success,
            Consumer<Throwable> failure
    ) {
        return recorderCommand(request -> services.recorder().stop(scope, request),
                success,
                failure);
    }

    public long saveRecordingSettings(
            String storagePath,
            int retentionDays,
            Consumer<RecorderSnapshot> success,
            Consumer<Throwable> failure
    ) {
        return recorderCommand(request -> services.recorder().settings(
                        scope, request, storagePath, retentionDays),
                success,
                failure);
    }

    /**
     * Updates are not tied to a request counter. Close is checked on the delivering thread and
     * again on the event thread, because close can happen while the update waits in the queue.
     */
    public RecorderStatus.Subscription subscribeRecorder(Consumer<RecorderSnapshot> updates) {
        return services.recorder().subscribe(scope, value -> {
            if (closed) {
                return;
            }
            if (SwingUtilities.isEventDispatchThread()) {
                updates.accept(value);
            } else {
                SwingUtilities.invokeLater(() -> {
                    if (!closed) {
                        updates.accept(value);
                    }
                });
            }
        });
    }

    /**
     * Shares recorderRequests with recorderStatus, so any recorder command hides an older status
     * or command reply; the service must echo the request ID it was given.
     */
    private long recorderCommand(
            java.util.function.LongFunction<CompletionStage<RecorderSnapshot>> command,
            Consumer<RecorderSnapshot> success,
            Consumer<Throwable> failure
    ) {
        long request = recorderRequests.incrementAndGet();
        complete(() -> command.apply(request), request, recorderRequests, value -> {
            if (value.requestId() != request) {
                failure.accept(new IllegalStateException(
                        "Recorder response request ID does not match"));
            } else {
                success.accept(value);
            }
        }, failure);
        return request;
    }

    public long inspectStorage(
            String displayPath,
            Consumer<StorageSnapshot> success,
            Consumer<Throwable> failure
    ) {
        long request = storageRequests.incrementAndGet();
        complete(() -> services.storage().inspect(scope, request, displayPath),
                request,
                storageRequests,
                value -> {
                    if (value.requestId() != request) {
                        failure.accept(new IllegalStateException(
                                "Storage response request ID does not match"));
                    } else {
                        success.accept(value);
                    }
                },
                failure);
        return request;
    }

    public long recordings(
            LocalDate day,
            ZoneId zone,
            CameraConfiguration cameras,
            boolean reconcile,
            Consumer<com.alnomex.desktop.features.cctv.model.RecordingSearchResult>
                    success,
            Consumer<Throwable> failure
    ) {
        long request = playbackRequests.incrementAndGet();
        // The reconcile flag and the camera configuration are passed to the playback search
        // unchanged.
        complete(() -> services.playback()
                        .search(scope, request, day, zone, cameras, reconcile),
                request,
                playbackRequests,
                value -> {
                    if (value.requestId() != request) {
                        failure.accept(new IllegalStateException(
                                "Playback response request ID does not match"));
                    } else {
                        success.accept(value);
                    }
                },
                failure);
        return request;
    }

    public RecordingPlayback.Session openRecording(
            String segmentId,
            java.time.Duration position,
            double speed,
            Consumer<PlaybackSnapshot> updates
    ) {
        // Fails fast instead of opening a session whose updates would be dropped.
        if (closed) {
            throw new IllegalStateException("CCTV workspace is closed");
        }
        return services.playback().open(scope, segmentId, position, speed, value -> {
            if (closed) {
                return;
            }
            if (SwingUtilities.isEventDispatchThread()) {
                updates.accept(value);
            } else {
                SwingUtilities.invokeLater(() -> {
                    if (!closed) {
                        updates.accept(value);
                    }
                });
            }
        });
    }

    /**
     * Does nothing once closed, so neither callback ever runs. The operation runs on the caller's
     * thread; a thrown error or a null stage becomes a failure callback, and a null result is also
     * treated as a failure.
     */
    private <T> void complete(
            Supplier<CompletionStage<T>> operation,
            long request,
            AtomicLong latest,
            Consumer<T> success,
            Consumer<Throwable> failure
    ) {
        if (closed) {
            return;
        }
        CompletionStage<T> stage;
        try {
            stage = operation.get();
            if (stage == null) {
                throw new IllegalStateException("CCTV service returned no completion stage");
            }
        } catch (Throwable error) {
            publish(request, latest, () -> failure.accept(unwrap(error)));
            return;
        }
        stage.whenComplete((value, error) -> publish(request, latest, () -> {
            if (error != null) {
                failure.accept(unwrap(error));
            } else if (value == null) {
                failure.accept(new IllegalStateException("CCTV service returned no result"));
            } else {
                success.accept(value);
            }
        }));
    }

    /**
     * The guard is checked when the runnable actually runs on the event thread, so a request that
     * is superseded while its reply waits in the queue is dropped. For example, load #1 is sent,
     * then save #2; when load's reply runs, latest is 2 and the reply is skipped.
     */
    private void publish(long request, AtomicLong latest, Runnable callback) {
        Runnable guarded = () -> {
            if (!closed && request == latest.get()) {
                callback.run();
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            guarded.run();
        } else {
            SwingUtilities.invokeLater(guarded);
        }
    }

    /**
     * Strips nested CompletionException layers so callers see the service's own exception; a
     * CompletionException with no cause is returned unchanged.
     */
    private static Throwable unwrap(Throwable error) {
        Throwable current = error;
        while (current instanceof java.util.concurrent.CompletionException
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Set before the counters are bumped, so callbacks already queued on the event thread find
        // either a closed coordinator or a stale ID.
        closed = true;
        configurations.incrementAndGet();
        discoveries.incrementAndGet();
        cancelNetworkVerification();
        recorderRequests.incrementAndGet();
        storageRequests.incrementAndGet();
        playbackRequests.incrementAndGet();
        java.util.concurrent.CompletableFuture<?> saving = atomicConfigurationSave;
        if (saving != null) {
            try {
                // Give a pending atomic save time to finish committing or
                // rolling back its network drafts before services close.
                saving.get(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (Exception ignored) {
            }
        }
        services.close();
    }
}
