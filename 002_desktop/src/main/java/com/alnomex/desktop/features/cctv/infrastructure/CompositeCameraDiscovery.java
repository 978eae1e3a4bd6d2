/*
 * Runs a local and a network discovery source in parallel for one request and merges their
 * cameras, issues and timestamps into a single DiscoverySnapshot. Each source call is wrapped in
 * an Attempt whose result stage turns an error, a synchronous throw or a null snapshot into a
 * settled empty Result, so one failing source does not fail the combined stage. While only one
 * source has answered, an incomplete partial snapshot goes to the progress consumer. Once both
 * have answered, the returned stage completes with the final merge. Cancelling that stage cancels
 * both source operations, and close stops new scans and closes each distinct source.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.CameraDiscovery;
import com.alnomex.desktop.features.cctv.model.CameraProfile;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.DiscoverySnapshot;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** Presents local and network camera discovery as one nonblocking result. */
public final class CompositeCameraDiscovery implements CameraDiscovery, AutoCloseable {
    private final CameraDiscovery local;
    private final CameraDiscovery network;
    private final Clock clock;
    /**
     * Read without a lock in scan and publishPartial, and set under the instance lock in close,
     * hence volatile.
     */
    private volatile boolean closed;

    public CompositeCameraDiscovery(CameraDiscovery local, CameraDiscovery network) {
        this(local, network, Clock.systemUTC());
    }

    /**
     * The Clock supplies observedAt only when neither source snapshot provides one.
     */
    CompositeCameraDiscovery(CameraDiscovery local, CameraDiscovery network, Clock clock) {
        this.local = Objects.requireNonNull(local, "local");
        this.network = Objects.requireNonNull(network, "network");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    @Override
    public CompletionStage<DiscoverySnapshot> scan(CctvScope scope, long requestId) {
        // Delegates with a progress consumer that discards partial snapshots.
        return scan(scope, requestId, ignored -> {});
    }

    @Override
    public CompletionStage<DiscoverySnapshot> scan(
            CctvScope scope, long requestId, Consumer<DiscoverySnapshot> progress) {
        Objects.requireNonNull(scope, "scope");
        Objects.requireNonNull(progress, "progress");
        // Checked before either source is started; a closed instance reports this through a failed
        // stage instead of throwing.
        if (closed) return CompletableFuture.failedFuture(new IllegalStateException("Camera discovery is closed"));
        Attempt localAttempt = attempt(local, scope, requestId);
        Attempt networkAttempt = attempt(network, scope, requestId);
        CompletableFuture<Result> localStage = localAttempt.result();
        CompletableFuture<Result> networkStage = networkAttempt.result();
        // Both results start as pending (no snapshot, not settled), so a partial merge treats the
        // source that has not answered as still running rather than unavailable.
        AtomicReference<Result> localResult = new AtomicReference<>(Result.pending());
        AtomicReference<Result> networkResult = new AtomicReference<>(Result.pending());
        AtomicBoolean terminal = new AtomicBoolean();
        // This per-scan lock serializes the two partial callbacks, the final merge and the
        // cancellation handler, so no partial is published after terminal has been set.
        Object publicationLock = new Object();
        localStage.thenAccept(value -> {
            synchronized (publicationLock) {
                localResult.set(value);
                publishPartial(requestId, localResult.get(), networkResult.get(), terminal, progress);
            }
        });
        networkStage.thenAccept(value -> {
            synchronized (publicationLock) {
                networkResult.set(value);
                publishPartial(requestId, localResult.get(), networkResult.get(), terminal, progress);
            }
        });
        // The result stages come from handle or completedFuture, so a source error never completes
        // them exceptionally; combined therefore runs this merge once both have settled, unless it
        // was cancelled first.
        CompletableFuture<DiscoverySnapshot> combined = localStage.thenCombine(networkStage, (localValue, networkValue) -> {
            synchronized (publicationLock) {
                terminal.set(true);
                return merge(requestId, localValue, networkValue, true);
            }
        });
        combined.whenComplete((snapshot, error) -> {
            // Normal completion returns here; only cancellation of the returned stage propagates
            // to the sources.
            if (!combined.isCancelled()) return;
            synchronized (publicationLock) {
                // Setting terminal under the lock means a partial callback that runs later finds
                // it set and publishes nothing.
                terminal.set(true);
            }
            localAttempt.source().cancel(true);
            networkAttempt.source().cancel(true);
        });
        return combined;
    }

    private void publishPartial(
            long requestId, Result local, Result network, AtomicBoolean terminal,
            Consumer<DiscoverySnapshot> progress
    ) {
        if (closed || terminal.get()) return;
        // Once both sources have settled, the partial would match the final result, so it is
        // skipped. For example, if local settles first, one partial carrying the local cameras is
        // published; when network settles, no partial is published and only combined delivers.
        if (local.settled() && network.settled()) return;
        // The progress consumer runs while publicationLock is held.
        progress.accept(merge(requestId, local, network, false));
    }

    private static Attempt attempt(CameraDiscovery source, CctvScope scope, long requestId) {
        try {
            CompletableFuture<DiscoverySnapshot> operation =
                    source.scan(scope, requestId).toCompletableFuture();
            // A null snapshot counts as a failure, just as an error does.
            return new Attempt(operation, operation.handle((value, error) ->
                    error == null && value != null ? Result.success(value) : Result.failed()));
        } catch (Throwable error) {
            CompletableFuture<DiscoverySnapshot> operation = CompletableFuture.failedFuture(error);
            // A synchronous throw gives an already failed source future, so cancelling it later
            // has no effect.
            return new Attempt(operation, CompletableFuture.completedFuture(Result.failed()));
        }
    }

    /**
     * Local cameras are added before network cameras, so for a duplicate id the local profile wins
     * and insertion order is kept. Because complete starts from terminal, every partial is
     * incomplete. A source without a snapshot adds an issue but does not lower complete. For
     * example, terminal with a complete local snapshot and a failed network source gives
     * complete=true plus "Network camera search is unavailable".
     */
    private DiscoverySnapshot merge(
            long requestId, Result local, Result network, boolean terminal
    ) {
        LinkedHashMap<String, CameraProfile> merged = new LinkedHashMap<>();
        List<String> issues = new ArrayList<>();
        Instant observedAt = null;
        boolean complete = terminal;
        if (local.snapshot() != null) {
            observedAt = newest(observedAt, local.snapshot().observedAt());
            complete &= local.snapshot().complete();
            addCameras(merged, issues, local.snapshot().cameras());
            issues.addAll(local.snapshot().issues());
        } else if (local.settled()) {
            issues.add("Camera search on this computer is unavailable");
        }
        if (network.snapshot() != null) {
            observedAt = newest(observedAt, network.snapshot().observedAt());
            complete &= network.snapshot().complete();
            addCameras(merged, issues, network.snapshot().cameras());
            issues.addAll(network.snapshot().issues());
        } else if (network.settled()) {
            issues.add("Network camera search is unavailable");
        }
        // distinct drops repeated issue texts, such as one conflict message per clashing camera,
        // keeping the first occurrence in its original order.
        return new DiscoverySnapshot(requestId, observedAt == null ? clock.instant() : observedAt,
                List.copyOf(merged.values()), issues.stream().distinct().toList(), complete);
    }

    private static void addCameras(
            LinkedHashMap<String, CameraProfile> merged, List<String> issues, List<CameraProfile> cameras) {
        for (CameraProfile camera : cameras) {
            // putIfAbsent keeps the first profile seen for an id and drops later ones; an issue is
            // added only when the dropped profile has a different source.
            CameraProfile existing = merged.putIfAbsent(camera.id(), camera);
            if (existing != null && existing.source() != camera.source()) {
                issues.add("Some cameras reported a conflicting identity and were ignored");
            }
        }
    }

    private static Instant newest(Instant current, Instant candidate) {
        // A null current takes the candidate, and a tie keeps current.
        return current == null || candidate.isAfter(current) ? candidate : current;
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        // The identity set ensures that, when local and network are the same object, that object
        // is closed only once.
        Set<Object> closedResources = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object source : new Object[]{local, network}) {
            if (source instanceof AutoCloseable resource && closedResources.add(source)) {
                try {
                    resource.close();
                } catch (Exception ignored) {
                    // Closing one source must not prevent releasing the other.
                }
            }
        }
    }

    /**
     * The source future is kept for cancellation, and the result future is kept for merging.
     */
    private record Attempt(CompletableFuture<DiscoverySnapshot> source, CompletableFuture<Result> result) {}

    /**
     * settled separates a pending source from a failed one when snapshot is null, and merge adds
     * an issue only for the failed case.
     */
    private record Result(DiscoverySnapshot snapshot, boolean settled) {
        static Result pending() {
            return new Result(null, false);
        }

        static Result failed() {
            return new Result(null, true);
        }

        static Result success(DiscoverySnapshot snapshot) {
            return new Result(snapshot, true);
        }
    }
}
