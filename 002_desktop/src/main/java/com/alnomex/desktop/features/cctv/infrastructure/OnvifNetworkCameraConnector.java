/*
 * Tests a network camera's sign-in and video in the background, then holds the result as a draft
 * until the caller saves or drops it. verify turns the target into an ONVIF endpoint and camera ID
 * and starts an Attempt. The Attempt runs the verifier and the stream probe on the worker pool,
 * and the timer fails it once the timeout passes. On success the credentials are staged, a Draft
 * is stored under a random draft ID, and the verification goes to the result publisher. commit
 * writes a connection record that keeps the replaced credential reference as retired;
 * completeCommit later deletes that reference, while rollbackCommit restores the old record. The
 * lifecycle monitor guards drafts, attempts, pending commits and the closed flag.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.CameraCredentialStore;
import com.alnomex.desktop.features.cctv.application.CameraCredentials;
import com.alnomex.desktop.features.cctv.application.NetworkCameraConnector;
import com.alnomex.desktop.features.cctv.application.NetworkCameraException;
import com.alnomex.desktop.features.cctv.model.CameraProfile;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.NetworkCameraTarget;
import com.alnomex.desktop.features.cctv.model.NetworkCameraVerification;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** Verifies ONVIF cameras and keeps their staged credentials as drafts until they are committed. */
public final class OnvifNetworkCameraConnector implements NetworkCameraConnector {
    private final OnvifCameraDiscovery discovery;
    private final CameraCredentialStore credentialStore;
    private final NetworkCameraConnectionStore connectionStore;
    private final Verifier verifier;
    private final StreamProbe streamProbe;
    /**
     * Runs each Attempt's verify-probe-stage sequence; close() always calls shutdownNow on it,
     * whichever constructor supplied it.
     */
    private final ExecutorService worker;
    /**
     * Schedules each Attempt's timeout, which is counted from start() and not from when the worker
     * picks the task up.
     */
    private final ScheduledExecutorService timer;
    private final Clock clock;
    private final Duration timeout;
    /**
     * close() closes the credential store only when this is true; otherwise the store belongs to
     * whoever passed it in.
     */
    private final boolean ownsCredentialStore;
    private final boolean ownsConnectionStore;
    /**
     * Completes a successful verification on another thread, so staged() can wait for delivery
     * while it holds the lifecycle lock.
     */
    private final ResultPublisher resultPublisher;

    /**
     * Monitor for drafts, attempts, commitOperations, closed and each Draft's mutable fields;
     * close() also waits on it for commit completions.
     */
    private final Object lifecycle = new Object();
    /**
     * publish() checks closing and claims delivery under the read lock, and close() sets closing
     * under the write lock, so a success claim happens either wholly before closing is set or not
     * at all.
     */
    private final ReentrantReadWriteLock publicationGate = new ReentrantReadWriteLock();
    /**
     * Keyed by draft IDs of the form "draft-" plus 32 lowercase hex digits, as built in staged().
     */
    private final Map<String, Draft> drafts = new HashMap<>();
    /**
     * Attempts that have started and not yet drained; close() fails and cancels whatever is still
     * here.
     */
    private final Set<Attempt> attempts = new HashSet<>();
    /**
     * Commit pipelines still running; close() waits up to 10 seconds for this set to empty.
     */
    private final Set<CompletableFuture<Void>> commitOperations = new HashSet<>();
    /**
     * Volatile because publish() and the wait loop in staged() read it while close() sets it
     * outside the lifecycle lock.
     */
    private volatile boolean closing;
    /**
     * Read and written only under the lifecycle lock; once true, close() returns at once on later
     * calls.
     */
    private boolean closed;

    /**
     * Production wiring: the connection store lives in a "network-connections" directory beside
     * the credential directory, each attempt gets 18 seconds, and both stores are owned and closed
     * by close().
     */
    public OnvifNetworkCameraConnector(OnvifCameraDiscovery discovery, Path credentialDirectory) {
        this(discovery, new DpapiCameraCredentialStore(credentialDirectory),
             new DpapiNetworkCameraConnectionStore(
                     credentialDirectory.resolveSibling("network-connections")),
             new OnvifSoapClient()::verify, new FfmpegNetworkStreamProbe()::firstFrame,
             worker(), timer(),
             Clock.systemUTC(), Duration.ofSeconds(18), true, true);
    }

    /**
     * Uses an in-memory connection store and a probe that always returns a frame, so only the
     * verifier decides the outcome.
     */
    OnvifNetworkCameraConnector(OnvifCameraDiscovery discovery,
                                CameraCredentialStore credentialStore,
                                Verifier verifier, ExecutorService worker,
                                ScheduledExecutorService timer, Clock clock,
                                Duration timeout, boolean ownsCredentialStore) {
        this(discovery, credentialStore, new MemoryConnectionStore(), verifier,
             fixtureProbe(), worker, timer, clock, timeout, ownsCredentialStore, true,
             new ResultPublisherPool());
    }

    /**
     * Same as the full constructor, with a private ResultPublisherPool as the publisher.
     */
    OnvifNetworkCameraConnector(OnvifCameraDiscovery discovery,
                                CameraCredentialStore credentialStore,
                                NetworkCameraConnectionStore connectionStore,
                                Verifier verifier, StreamProbe streamProbe,
                                ExecutorService worker,
                                ScheduledExecutorService timer, Clock clock,
                                Duration timeout, boolean ownsCredentialStore,
                                boolean ownsConnectionStore) {
        this(discovery, credentialStore, connectionStore, verifier, streamProbe,
             worker, timer, clock, timeout, ownsCredentialStore, ownsConnectionStore,
             new ResultPublisherPool());
    }

    /**
     * In-memory connection store and fixed-frame probe, with a caller-supplied publisher that
     * close() will not shut down.
     */
    OnvifNetworkCameraConnector(OnvifCameraDiscovery discovery,
                                CameraCredentialStore credentialStore,
                                Verifier verifier, ExecutorService worker,
                                ScheduledExecutorService timer, Clock clock,
                                Duration timeout, boolean ownsCredentialStore,
                                ResultPublisher resultPublisher) {
        this(discovery, credentialStore, new MemoryConnectionStore(), verifier,
             fixtureProbe(), worker, timer, clock, timeout,
             ownsCredentialStore, true, resultPublisher);
    }

    /**
     * Every collaborator is required non-null here, so any null fails construction with a
     * NullPointerException naming the argument.
     */
    OnvifNetworkCameraConnector(OnvifCameraDiscovery discovery,
                                CameraCredentialStore credentialStore,
                                NetworkCameraConnectionStore connectionStore,
                                Verifier verifier, StreamProbe streamProbe,
                                ExecutorService worker,
                                ScheduledExecutorService timer, Clock clock,
                                Duration timeout, boolean ownsCredentialStore,
                                boolean ownsConnectionStore,
                                ResultPublisher resultPublisher) {
        this.discovery = Objects.requireNonNull(discovery, "discovery");
        this.credentialStore = Objects.requireNonNull(credentialStore, "credentialStore");
        this.connectionStore = Objects.requireNonNull(connectionStore, "connectionStore");
        this.verifier = Objects.requireNonNull(verifier, "verifier");
        this.streamProbe = Objects.requireNonNull(streamProbe, "streamProbe");
        this.worker = Objects.requireNonNull(worker, "worker");
        this.timer = Objects.requireNonNull(timer, "timer");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.timeout = Objects.requireNonNull(timeout, "timeout");
        this.ownsCredentialStore = ownsCredentialStore;
        this.ownsConnectionStore = ownsConnectionStore;
        this.resultPublisher = Objects.requireNonNull(resultPublisher, "resultPublisher");
    }

    /**
     * Bad inputs after the null checks, and any target-resolution error, come back as a failed
     * stage instead of a thrown exception; only null scope, target or credentials throw directly.
     */
    @Override
    public CompletionStage<NetworkCameraVerification> verify(CctvScope scope,
                                                             long requestId,
                                                             NetworkCameraTarget target,
                                                             CameraCredentials credentials) {
        Objects.requireNonNull(scope, "scope");
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(credentials, "credentials");
        // Zero and negative request IDs are rejected; the ID is copied into the
        // NetworkCameraVerification.
        if (requestId < 1) return failed(new IllegalArgumentException("requestId must be positive"));
        URI endpoint; String cameraId;
        try {
            // RTSP-only targets are refused before any network work or credential copy.
            if (target.kind() == NetworkCameraTarget.Kind.MANUAL_RTSP) {
                return failed(new NetworkCameraException(
                        NetworkCameraException.Reason.UNSUPPORTED,
                        "RTSP-only camera testing is not available in this release yet"));
            } else if (target.kind() == NetworkCameraTarget.Kind.DISCOVERED_ONVIF) {
                // A discovered camera must still be known to discovery; if it has dropped off the
                // list, the stage fails as OFFLINE.
                endpoint = discovery.endpointFor(target.discoveredCameraId())
                        .orElseThrow(() -> new NetworkCameraException(
                                NetworkCameraException.Reason.OFFLINE,
                                "Refresh the camera list and choose this camera again"));
                cameraId = target.discoveredCameraId();
            } else if (target.kind() == NetworkCameraTarget.Kind.SAVED_ONVIF) {
                // A saved camera is reached again through its stored address but keeps the camera
                // ID it was saved under.
                endpoint = PrivateCameraAddresses.manualOnvif(target.address());
                cameraId = target.discoveredCameraId();
            } else {
                endpoint = PrivateCameraAddresses.manualOnvif(target.address());
                // Any other kind derives its ID from the endpoint text in lower case, so addresses
                // that differ only in letter case give stableId the same input.
                cameraId = OnvifCameraDiscovery.stableId(endpoint.toASCIIString().toLowerCase(Locale.ROOT));
            }
        } catch (Exception error) { return failed(error); }
        CameraCredentials owned;
        // The Attempt works on the object returned by copy() and closes only that object, never
        // the caller's credentials.
        try { owned = credentials.copy(); } catch (RuntimeException error) {
            return failed(error);
        }
        return new Attempt(scope, requestId, endpoint, cameraId, owned).start();
    }

    /**
     * Returns empty both for an unknown draft and for a draft owned by another store, so a caller
     * cannot tell the two apart.
     */
    Optional<String> credentialReference(CctvScope scope, String draftId) {
        synchronized (lifecycle) {
            Draft draft = drafts.get(draftId);
            return draft != null && draft.scope().storeId().equals(scope.storeId())
                    ? Optional.of(draft.credentialReference()) : Optional.empty();
        }
    }

    /**
     * committing, committed and previous change over the commit lifecycle and are set under the
     * lifecycle lock; toString is redacted so logging a draft prints neither its verification data
     * nor its credential reference.
     */
    private static final class Draft {
        final CctvScope scope;
        final String cameraId;
        final OnvifSoapClient.Verified verified;
        final String credentialReference;
        /**
         * The connection record that commit replaced, or null when the camera had none;
         * rollbackCommit restores it and completeCommit deletes its credential.
         */
        NetworkCameraConnectionStore.Connection previous;
        /**
         * True while a commit pipeline runs; discard and a second commit fail during that time,
         * and close() leaves this draft's credential in place.
         */
        boolean committing;
        /**
         * Set only after the connection record has been saved; rollbackCommit clears it again.
         */
        boolean committed;
        Draft(CctvScope scope, String cameraId,
              OnvifSoapClient.Verified verified, String credentialReference) {
            this.scope = scope;
            this.cameraId = cameraId;
            this.verified = verified;
            this.credentialReference = credentialReference;
        }
        CctvScope scope() { return scope; }
        String cameraId() { return cameraId; }
        OnvifSoapClient.Verified verified() { return verified; }
        String credentialReference() { return credentialReference; }
        @Override public String toString() { return "NetworkCameraDraft[REDACTED]"; }
    }

    /**
     * One verification run; result is the stage handed to the caller, and delivery records whether
     * a success has been claimed so publish(), staged() and close() agree on the outcome.
     */
    private final class Attempt {
        private final CctvScope scope;
        private final long requestId;
        private final URI endpoint;
        private final String cameraId;
        private final CameraCredentials credentials;
        private final CompletableFuture<NetworkCameraVerification> result =
                new CompletableFuture<>();
        /**
         * Moves PENDING to SUCCESS_CLAIMED in publish(), or to TERMINATED on timeout, failure,
         * cancellation or close; each move is a compare-and-set, so only the first change applies.
         */
        private final AtomicReference<Delivery> delivery =
                new AtomicReference<>(Delivery.PENDING);
        /**
         * Volatile because cancel() reads it from the timer, a cancelling caller or close(), while
         * start() writes it under the lock.
         */
        private volatile Future<?> task;
        private ScheduledFuture<?> timeoutTask;

        private Attempt(CctvScope scope, long requestId, URI endpoint, String cameraId,
                CameraCredentials credentials) {
            this.scope = scope; this.requestId = requestId; this.endpoint = endpoint;
            this.cameraId = cameraId; this.credentials = credentials;
        }

        private CompletionStage<NetworkCameraVerification> start() {
            // Registered before any work is scheduled, so a caller cancelling the returned future
            // also marks delivery TERMINATED and interrupts the worker.
            result.whenComplete((ignored, error) -> {
                if (result.isCancelled()) {
                    delivery.compareAndSet(Delivery.PENDING, Delivery.TERMINATED);
                    cancel();
                }
            });
            synchronized (lifecycle) {
                // A closing connector does no work; the copied credentials are closed here because
                // run() will never close them.
                if (closing || closed) {
                    credentials.close();
                    result.completeExceptionally(new IllegalStateException(
                            "Network camera connector is closed"));
                    return result;
                }
                // Added before scheduling, so close() can see and fail an attempt that is already
                // queued.
                attempts.add(this);
                try {
                    timeoutTask = timer.schedule(this::timedOut, timeout.toMillis(),
                            TimeUnit.MILLISECONDS);
                    // The worker pool accepts 2 running and 8 queued tasks; an eleventh raises
                    // RejectedExecutionException, and the catch below handles that.
                    task = worker.submit(this::run);
                } catch (RuntimeException error) {
                    // Undoes everything start() set up: the attempt is forgotten, the timeout
                    // cancelled and the credentials closed before the stage fails.
                    attempts.remove(this);
                    if (timeoutTask != null) timeoutTask.cancel(false);
                    credentials.close();
                    result.completeExceptionally(new IllegalStateException(
                            "Network camera connector is closed"));
                }
            }
            return result;
        }

        /**
         * Ownership of cleanup passes to staged() once the credential stage is under way: staging
         * becomes true, and only then does the finally block skip drained().
         */
        private void run() {
            boolean staging = false;
            try {
                // Skips all work when the timeout or a cancel finished the result before the task
                // began.
                if (result.isDone()) return;
                // safeVerified runs inside withCopies so the device's manufacturer and model text
                // are checked against the same username and secret used to sign in.
                OnvifSoapClient.Verified verified = credentials.withCopies(
                        (user, secret) -> safeVerified(
                                verifier.verify(endpoint, user, secret),
                                user, secret));
                // Checked between the network steps so a close, timeout or cancel stops the
                // attempt before the stream probe starts.
                if (stopped()) return;
                BufferedImage preview = credentials.withCopies((user, secret) ->
                        streamProbe.firstFrame(verified.streamUri(), user, secret));
                // A null frame means the sign-in passed but no video was decoded, which is
                // reported as INVALID_RESPONSE.
                if (preview == null) {
                    throw new NetworkCameraException(
                            NetworkCameraException.Reason.INVALID_RESPONSE,
                            "The camera sign-in worked, but no video arrived. "
                                    + "Check its stream settings and try again.");
                }
                if (stopped()) return;
                // A null stage from the store becomes a NullPointerException and is then reported
                // through fail() like any other error.
                CompletionStage<String> saved = Objects.requireNonNull(
                        credentialStore.stage(scope, cameraId, credentials), "credential stage");
                staging = true;
                saved.whenComplete((reference, error) ->
                        staged(verified, preview, reference, error));
            } catch (InterruptedException error) {
                // Restores the interrupt flag set by cancel(true) before reporting the failure.
                Thread.currentThread().interrupt();
                fail(error);
            } catch (Throwable error) {
                fail(error);
            } finally {
                // Runs on every path, including early returns, so the attempt's copied credentials
                // are always closed once run() ends.
                credentials.close();
                if (!staging) drained();
            }
        }

        /**
         * Reads closing together with closed and the result under the lock, giving a single answer
         * for all three.
         */
        private boolean stopped() {
            synchronized (lifecycle) {
                return closing || closed || result.isDone();
            }
        }

        /**
         * Runs on whichever thread completes the credential stage, and it must call drained() or
         * otherwise remove the attempt on every path because run() has left that to it.
         */
        private void staged(OnvifSoapClient.Verified verified, BufferedImage preview,
                            String reference, Throwable error) {
            if (error != null) { fail(error); drained(); return; }
            // Only a reference of the form "cred-" plus 32 lowercase hex digits is accepted; a
            // null or other value fails the attempt.
            if (reference == null || !reference.matches("cred-[a-f0-9]{32}")) {
                fail(new IllegalStateException("Credential store returned an invalid reference"));
                drained(); return;
            }
            // A UUID's 36 characters minus its 4 hyphens leave 32 lowercase hex digits, matching
            // the draft-ID pattern that discard and commit check.
            String draftId = "draft-" + UUID.randomUUID().toString().replace("-", "");
            NetworkCameraVerification verification;
            try {
                String manufacturer = OnvifSoapClient.safeDisplayText(
                        verified.manufacturer(), 120, "ONVIF");
                String model = OnvifSoapClient.safeDisplayText(
                        verified.model(), 120, "Network camera");
                verification = new NetworkCameraVerification(requestId, clock.instant(),
                        profile(cameraId, verified, manufacturer, model), draftId,
                        manufacturer, model, preview);
            } catch (Throwable failure) {
                // The verification could not be built, so the just-staged credential is deleted
                // before the failure is reported.
                removeCredential(scope, reference);
                fail(failure);
                drained(); return;
            }
            Draft draft = new Draft(scope, cameraId, verified, reference);
            boolean retained = false;
            Throwable publicationFailure = null;
            synchronized (lifecycle) {
                // The draft is registered before publishing, so a caller that receives the
                // verification can commit straight away.
                if (!closing && !closed && !result.isDone()) {
                    drafts.put(draftId, draft);
                    try {
                        // The publisher may throw, for example when its pool is full or shut down;
                        // the catch records that and the attempt then fails after the lock is
                        // released.
                        resultPublisher.publish(() -> publish(verification));
                        // Hold the lifecycle lock until the result is delivered or closing stops an unclaimed delivery.
                        while (!result.isDone()
                                && (!closing
                                    || delivery.get() == Delivery.SUCCESS_CLAIMED)) {
                            // Holding the lock keeps close() blocked at its synchronized block. If
                            // close starts and no success has been claimed, the loop exits with
                            // the result unfinished and close fails the attempt. If publish()
                            // claimed the success first, the loop keeps waiting for
                            // result.complete.
                            LockSupport.parkNanos(100_000L);
                        }
                        if (result.isDone()) {
                            // The draft is kept only when the caller actually received the
                            // verification; a timeout or cancel that won the race leaves it
                            // unretained.
                            retained = !result.isCancelled()
                                    && !result.isCompletedExceptionally();
                            attempts.remove(this);
                            cancelTimeout();
                        }
                    } catch (Throwable failure) {
                        publicationFailure = failure;
                    }
                    // The two-argument remove deletes only this attempt's own draft entry.
                    if (!retained) drafts.remove(draftId, draft);
                } else if (closed || result.isDone()) {
                    attempts.remove(this);
                    cancelTimeout();
                }
            }
            // Every unretained draft's staged credential is deleted, whether the reason was a
            // publish failure, a lost race or closing.
            if (!retained) removeCredential(scope, reference);
            if (publicationFailure != null) {
                result.completeExceptionally(safeFailure(publicationFailure));
                drained();
            }
        }

        /**
         * Runs on the publisher thread and never takes the lifecycle lock, so it cannot deadlock
         * with staged(), which waits for it while holding that lock.
         */
        private void publish(NetworkCameraVerification verification) {
            boolean claimed = false;
            ReentrantReadWriteLock.ReadLock gate = publicationGate.readLock();
            gate.lock();
            try {
                if (!closing) {
                    claimed = delivery.compareAndSet(
                            Delivery.PENDING, Delivery.SUCCESS_CLAIMED);
                }
            } finally {
                gate.unlock();
            }
            // A claim can still lose to a timeout or cancel that completed the result first;
            // delivery then moves to TERMINATED.
            if (claimed && !result.complete(verification)) {
                delivery.compareAndSet(Delivery.SUCCESS_CLAIMED, Delivery.TERMINATED);
            }
        }

        /**
         * Runs on the timer thread; it only acts when it is the first to complete the result, and
         * then it interrupts the worker and releases the credentials.
         */
        private void timedOut() {
            if (result.completeExceptionally(new NetworkCameraException(
                    NetworkCameraException.Reason.TIMEOUT,
                    "The camera took too long to respond. Check that it is powered on and connected "
                            + "to this store network, then try again."))) {
                delivery.compareAndSet(Delivery.PENDING, Delivery.TERMINATED);
                cancel();
            }
        }

        private void fail(Throwable error) {
            // safeFailure reduces the error to a caller-safe exception; a result that is already
            // complete leaves this call without effect.
            if (result.completeExceptionally(safeFailure(error))) {
                delivery.compareAndSet(Delivery.PENDING, Delivery.TERMINATED);
                cancel();
            }
        }

        /**
         * May run both from the cancellation listener and from close(); each call interrupts the
         * worker task if one was submitted, closes the credentials and drains.
         */
        private void cancel() {
            Future<?> current = task;
            if (current != null) current.cancel(true);
            credentials.close();
            drained();
        }

        /**
         * Under the lock, so it does not interleave with close() taking its snapshot of attempts.
         */
        private void drained() {
            synchronized (lifecycle) { attempts.remove(this); cancelTimeout(); }
        }

        private void cancelTimeout() {
            if (timeoutTask != null) timeoutTask.cancel(false);
        }
    }

    /**
     * PENDING until publish() claims a success or a failure path terminates the attempt;
     * SUCCESS_CLAIMED makes staged() keep waiting through a close.
     */
    private enum Delivery { PENDING, SUCCESS_CLAIMED, TERMINATED }

    /**
     * Unknown drafts succeed, so discarding twice is harmless; a draft from another store or one
     * being committed is refused.
     */
    @Override public CompletionStage<Void> discard(CctvScope scope, String draftId) {
        Objects.requireNonNull(scope, "scope");
        if (draftId == null || !draftId.matches("draft-[a-f0-9]{32}")) {
            return failed(new IllegalArgumentException("A valid camera connection draft is required"));
        }
        Draft draft;
        synchronized (lifecycle) {
            draft = drafts.get(draftId);
            if (draft == null) return CompletableFuture.completedFuture(null);
            if (!draft.scope().storeId().equals(scope.storeId())) {
                return failed(new IllegalArgumentException(
                        "Camera connection draft belongs to another store"));
            }
            if (draft.committing) return failed(new IllegalStateException(
                    "Camera connection save is already in progress"));
        }
        // A committed draft first has its connection record rolled back; rollbackCommit clears
        // committed, so the repeated discard takes the uncommitted path and deletes the
        // credential.
        if (draft.committed) {
            return rollbackCommit(scope, draftId)
                    .thenCompose(ignored -> discard(scope, draftId));
        }
        CompletionStage<Void> removal;
        try {
            // A synchronous throw from the store becomes a failed stage.
            removal = credentialStore.remove(scope, draft.credentialReference());
        } catch (Throwable error) {
            return failed(error);
        }
        return removal.thenRun(() -> {
            // The draft is forgotten only after its credential has been deleted; if deletion
            // fails, the draft stays so a retry can find it.
            synchronized (lifecycle) { drafts.remove(draftId, draft); }
        });
    }

    /**
     * Only one commit per draft runs at a time; committing a draft that is already committed
     * succeeds without doing anything.
     */
    @Override public CompletionStage<Void> commit(CctvScope scope, String draftId) {
        Objects.requireNonNull(scope, "scope");
        if (draftId == null || !draftId.matches("draft-[a-f0-9]{32}")) {
            return failed(new IllegalArgumentException("A valid camera connection draft is required"));
        }
        Draft draft;
        synchronized (lifecycle) {
            if (closing || closed) {
                return failed(new IllegalStateException("Network camera connector is closed"));
            }
            draft = drafts.get(draftId);
            if (draft == null) return failed(new IllegalStateException(
                    "Test this camera connection again before saving"));
            if (!draft.scope().storeId().equals(scope.storeId())) {
                return failed(new IllegalArgumentException(
                        "Camera connection draft belongs to another store"));
            }
            if (draft.committed) return CompletableFuture.completedFuture(null);
            if (draft.committing) return failed(new IllegalStateException(
                    "Camera connection save is already in progress"));
            // Set inside the same lock as the checks, so a concurrent commit or discard sees it
            // and fails.
            draft.committing = true;
        }
        // Example: the old record holds reference A and retired R. R's credential is deleted, then
        // the record becomes draft reference B with A as retired; completeCommit later deletes A,
        // while rollbackCommit puts the old record back.
        CompletionStage<Void> operation = connectionStore.load(scope, draft.cameraId())
                .thenCompose(previous -> {
                    NetworkCameraConnectionStore.Connection old = previous.orElse(null);
                    CompletionStage<Void> retired = old != null
                            && !old.retiredCredentialReference().isBlank()
                            ? credentialStore.remove(scope, old.retiredCredentialReference())
                            : CompletableFuture.completedFuture(null);
                    return retired.thenCompose(ignored -> {
                        NetworkCameraConnectionStore.Connection saved =
                                new NetworkCameraConnectionStore.Connection(draft.cameraId(),
                                        draft.verified().streamUri(), draft.credentialReference(),
                                        old == null ? "" : old.credentialReference());
                        return connectionStore.save(scope, saved).thenRun(() -> {
                            // previous and committed are recorded only after the save succeeds, so
                            // a failed pipeline leaves the draft uncommitted.
                            synchronized (lifecycle) { draft.previous = old; draft.committed = true; }
                        });
                    });
                });
        CompletableFuture<Void> tracked = operation.toCompletableFuture();
        // The future is added before whenComplete is registered, because a store that completes
        // immediately would otherwise run the removal first and leave the future in the set,
        // making close() wait the full 10 seconds.
        synchronized (lifecycle) { commitOperations.add(tracked); }
        tracked.whenComplete((ignored, error) -> {
            synchronized (lifecycle) {
                draft.committing = false;
                commitOperations.remove(tracked);
                // Wakes close() if it is waiting for commitOperations to empty.
                lifecycle.notifyAll();
            }
        });
        return tracked;
    }

    /**
     * The draft leaves the map here even when deleting the old credential fails, because the
     * retired reference stays in the record and resolve, remove or the next commit deletes it
     * later.
     */
    @Override public CompletionStage<Void> completeCommit(CctvScope scope, String draftId) {
        Objects.requireNonNull(scope);
        Draft draft;
        synchronized (lifecycle) {
            draft = drafts.get(draftId);
            if (draft == null) {
                return CompletableFuture.completedFuture(null);
            } else if (!draft.scope().storeId().equals(scope.storeId())) {
                return failed(new IllegalArgumentException(
                        "Camera connection draft belongs to another store"));
            } else if (!draft.committed) {
                return failed(new IllegalStateException(
                        "Camera connection was not committed"));
            }
            drafts.remove(draftId, draft);
        }
        String old = draft.previous == null ? "" : draft.previous.credentialReference();
        // Nothing is cleaned up when there was no earlier record, its reference was blank, or it
        // held the same reference as the draft.
        if (old.isBlank() || old.equals(draft.credentialReference())) {
            return CompletableFuture.completedFuture(null);
        }
        NetworkCameraConnectionStore.Connection clean =
                new NetworkCameraConnectionStore.Connection(draft.cameraId(),
                        draft.verified().streamUri(), draft.credentialReference());
        // Deletes the retired credential first, then saves the record with no retired reference;
        // any failure is swallowed so the commit still counts as complete.
        return credentialStore.remove(scope, old)
                .thenCompose(ignored -> connectionStore.save(scope, clean))
                .exceptionally(ignored -> null);
    }

    /**
     * Unknown or uncommitted drafts succeed at once; the store check comes after that, so another
     * store's uncommitted draft is also a no-op.
     */
    @Override public CompletionStage<Void> rollbackCommit(CctvScope scope, String draftId) {
        Objects.requireNonNull(scope);
        Draft draft;
        synchronized (lifecycle) {
            draft = drafts.get(draftId);
            if (draft == null || !draft.committed) return CompletableFuture.completedFuture(null);
            if (!draft.scope().storeId().equals(scope.storeId())) {
                return failed(new IllegalArgumentException(
                        "Camera connection draft belongs to another store"));
            }
        }
        // With no earlier record, the camera's record is deleted rather than replaced.
        CompletionStage<Void> restore = draft.previous == null
                ? connectionStore.remove(scope, draft.cameraId())
                : connectionStore.save(scope, draft.previous);
        return restore.thenRun(() -> {
            // The draft stays in the map as uncommitted, so discard can still delete its staged
            // credential.
            synchronized (lifecycle) { draft.committed = false; draft.previous = null; }
        });
    }

    @Override public CompletionStage<Void> remove(CctvScope scope, String cameraId) {
        Objects.requireNonNull(scope, "scope");
        // Accepts 1 to 160 letters, digits, dots, underscores or hyphens; anything else, including
        // null, fails.
        if (cameraId == null || !cameraId.matches("[A-Za-z0-9._-]{1,160}")) {
            return failed(new IllegalArgumentException("A valid camera ID is required"));
        }
        return connectionStore.load(scope, cameraId).thenCompose(value -> {
            if (value.isEmpty()) return CompletableFuture.completedFuture(null);
            NetworkCameraConnectionStore.Connection saved = value.orElseThrow();
            // The retired credential goes first, then the current one, then the record; only a
            // failure to delete the record is swallowed, so a failed credential deletion leaves
            // the record in place for a retry.
            CompletionStage<Void> cleanup = saved.retiredCredentialReference().isBlank()
                    ? CompletableFuture.completedFuture(null)
                    : credentialStore.remove(scope, saved.retiredCredentialReference());
            cleanup = cleanup.thenCompose(ignored ->
                    credentialStore.remove(scope, saved.credentialReference()));
            return cleanup.thenCompose(ignored -> connectionStore.remove(scope, cameraId)
                    .exceptionally(error -> null));
        });
    }

    @Override public CompletionStage<Void> reconcile(CctvScope scope,
                                                     Set<String> configuredCameraIds) {
        Objects.requireNonNull(scope);
        // A null set keeps nothing, so every saved connection for the store is removed; Set.copyOf
        // also rejects null elements by throwing.
        Set<String> keep = configuredCameraIds == null ? Set.of() : Set.copyOf(configuredCameraIds);
        return connectionStore.list(scope).thenCompose(values ->
                removeStale(scope, values, keep, 0));
    }

    /**
     * Removes one connection at a time; each step starts after the previous one completes, and the
     * first failure stops the chain. Example: values a, b, c with keep {b} removes a, skips b,
     * removes c, and ends at index 3.
     */
    private CompletionStage<Void> removeStale(
            CctvScope scope,
            List<NetworkCameraConnectionStore.Connection> values,
            Set<String> keep,
            int index) {
        if (index >= values.size()) return CompletableFuture.completedFuture(null);
        NetworkCameraConnectionStore.Connection value = values.get(index);
        CompletionStage<Void> step = keep.contains(value.cameraId())
                ? CompletableFuture.completedFuture(null)
                : remove(scope, value.cameraId());
        return step.thenCompose(ignored -> removeStale(scope, values, keep, index + 1));
    }

    /**
     * The caller owns the returned ResolvedCamera and must close it to release the loaded
     * credentials.
     */
    CompletionStage<ResolvedCamera> resolve(CctvScope scope, String cameraId) {
        Objects.requireNonNull(scope, "scope");
        return connectionStore.load(scope, cameraId).thenCompose(value -> {
            if (value.isEmpty()) return failed(new IllegalStateException(
                    "This camera needs to be signed in again"));
            NetworkCameraConnectionStore.Connection saved = value.orElseThrow();
            // A leftover retired reference is deleted and the record rewritten without it; any
            // failure there is swallowed, so resolution still proceeds.
            CompletionStage<Void> cleanup = saved.retiredCredentialReference().isBlank()
                    ? CompletableFuture.completedFuture(null)
                    : credentialStore.remove(scope, saved.retiredCredentialReference())
                        .thenCompose(ignored -> connectionStore.save(scope,
                                new NetworkCameraConnectionStore.Connection(
                                        saved.cameraId(), saved.streamUri(),
                                        saved.credentialReference())))
                        .exceptionally(ignored -> null);
            return cleanup
                    .thenCompose(ignored -> credentialStore.load(scope, saved.credentialReference()))
                    .thenApply(credentials -> new ResolvedCamera(saved.streamUri(), credentials));
        });
    }

    /**
     * Closing it closes the loaded credentials; toString is redacted so neither the stream URI nor
     * the credentials are printed.
     */
    record ResolvedCamera(URI streamUri, CameraCredentials credentials)
            implements AutoCloseable {
        ResolvedCamera { Objects.requireNonNull(streamUri); Objects.requireNonNull(credentials); }
        @Override public String toString() { return "ResolvedNetworkCamera[REDACTED]"; }
        @Override public void close() { credentials.close(); }
    }

    private void removeCredential(CctvScope scope, String reference) {
        // Best effort: a synchronous throw is ignored, and the returned stage is not awaited, so a
        // later failure goes unobserved.
        try { credentialStore.remove(scope, reference); } catch (Throwable ignored) { }
    }

    /**
     * Builds a READY network profile for the verified camera with the verified capabilities and a
     * caption that names the manufacturer.
     */
    private static CameraProfile profile(String cameraId, OnvifSoapClient.Verified verified,
                                         String manufacturer, String model) {
        return new CameraProfile(cameraId, model, "Store network", CameraProfile.Source.NETWORK,
                CameraProfile.Status.READY, verified.capabilities(),
                "Connection verified \u00b7 " + manufacturer);
    }

    /**
     * Only manufacturer and model are rebuilt, each passed to safeDisplayText with a 120-character
     * limit, a fallback and the sign-in arrays; every other verified field is carried over
     * unchanged.
     */
    private static OnvifSoapClient.Verified safeVerified(OnvifSoapClient.Verified verified,
                                                         char[] username,
                                                         char[] password) {
        String manufacturer = safeDeviceMetadata(
                verified.manufacturer(), username, password, "ONVIF");
        String model = safeDeviceMetadata(
                verified.model(), username, password, "Network camera");
        return new OnvifSoapClient.Verified(verified.deviceEndpoint(),
                verified.mediaEndpoint(), verified.streamUri(), verified.profileToken(),
                manufacturer, model, verified.capabilities());
    }

    private static String safeDeviceMetadata(String value, char[] username,
                                             char[] password, String fallback) {
        return OnvifSoapClient.safeDisplayText(value, 120, fallback, username, password);
    }

    /**
     * Example: a CompletionException wrapping an ExecutionException wrapping an IOException
     * unwraps to the IOException, which is not in the pass-through list and becomes the generic
     * INVALID_RESPONSE message. Interruption becomes a cancellation.
     */
    private static Throwable safeFailure(Throwable error) {
        Throwable value = error;
        while ((value instanceof CompletionException || value instanceof ExecutionException)
                && value.getCause() != null) value = value.getCause();
        if (value instanceof NetworkCameraException || value instanceof TimeoutException
                || value instanceof CancellationException || value instanceof IllegalStateException) {
            return value;
        }
        if (value instanceof InterruptedException) {
            return new CancellationException("Network camera connection was cancelled");
        }
        return new NetworkCameraException(NetworkCameraException.Reason.INVALID_RESPONSE,
                "AlnoMex could not verify this camera. Restart the camera and try again. "
                        + "If it continues, ask the camera installer to enable ONVIF.");
    }

    private static <T> CompletableFuture<T> failed(Throwable error) {
        return CompletableFuture.failedFuture(error);
    }

    @Override public void close() {
        ReentrantReadWriteLock.WriteLock gate = publicationGate.writeLock();
        gate.lock();
        // Set first, under the write lock, so that from now on verify and commit refuse, publish()
        // claims nothing, and the staged() wait loop can exit.
        try { closing = true; } finally { gate.unlock(); }
        List<Attempt> active;
        // This blocks while a staged() wait loop holds the lock, which lasts until a claimed
        // delivery completes.
        synchronized (lifecycle) {
            if (closed) return;
            long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            while (!commitOperations.isEmpty() && System.nanoTime() < until) {
                try {
                    // timedWait releases the lifecycle lock, so commit completions can take it,
                    // update commitOperations and notify; an interrupt ends the wait early.
                    TimeUnit.NANOSECONDS.timedWait(lifecycle,
                            Math.max(1, until - System.nanoTime()));
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Marked closed before attempts are failed, so a staged() still to run takes its
            // closed branch and deletes its own credential.
            closed = true;
            active = new ArrayList<>(attempts);
            attempts.clear();
        }
        for (Attempt attempt : active) {
            // Terminating delivery before failing the result stops any later publish() from
            // claiming a success.
            attempt.delivery.compareAndSet(Delivery.PENDING, Delivery.TERMINATED);
            attempt.result.completeExceptionally(
                    new IllegalStateException("Network camera connector is closed"));
        }
        // Cancellation runs after every result has failed, interrupting workers and closing each
        // attempt's credentials.
        for (Attempt attempt : active) attempt.cancel();
        List<Draft> retired;
        synchronized (lifecycle) {
            retired = new ArrayList<>(drafts.values());
            drafts.clear();
        }
        for (Draft draft : retired) {
            // Committed drafts keep their credential because a saved record refers to it;
            // committing ones are skipped because their pipeline may still save a record.
            if (!draft.committed && !draft.committing) {
                removeCredential(draft.scope(), draft.credentialReference());
            }
        }
        worker.shutdownNow();
        timer.shutdownNow();
        // Only the internal publisher pool is shut down; a publisher passed in by the caller is
        // left running.
        if (resultPublisher instanceof ResultPublisherPool pool) pool.close();
        if (ownsCredentialStore) credentialStore.close();
        if (ownsConnectionStore) connectionStore.close();
    }

    /**
     * Receives the endpoint and char-array copies of the username and secret; any exception it
     * throws goes through safeFailure.
     */
    @FunctionalInterface interface Verifier {
        OnvifSoapClient.Verified verify(URI endpoint, char[] user, char[] secret)
                throws Exception;
    }
    @FunctionalInterface interface StreamProbe {
        /**
         * A null return is reported as a camera that signed in but sent no video.
         */
        BufferedImage firstFrame(URI stream, char[] user, char[] secret) throws Exception;
    }
    /**
     * staged() holds the lifecycle lock while it waits for the completion to run, so the
     * completion must not need that lock.
     */
    @FunctionalInterface interface ResultPublisher { void publish(Runnable completion); }

    /**
     * Always returns a 16 by 9 RGB image, so the no-video failure never occurs with this probe.
     */
    private static StreamProbe fixtureProbe() {
        return (ignoredStream, ignoredUser, ignoredSecret) ->
                new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
    }

    private static ExecutorService worker() {
        return boundedExecutor("cctv-network-connection");
    }

    /**
     * Exactly 2 daemon threads with a queue of 8; AbortPolicy rejects further tasks with
     * RejectedExecutionException, and daemon threads do not keep the JVM running.
     */
    private static ExecutorService boundedExecutor(String name) {
        return new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(8), runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * One daemon thread runs every attempt's timeout, so a slow timeout action delays the others.
     */
    private static ScheduledExecutorService timer() {
        return Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "cctv-network-connection-timeout");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Uses its own bounded pool; close() calls shutdown rather than shutdownNow, so deliveries
     * already queued still run.
     */
    private static final class ResultPublisherPool
            implements ResultPublisher, AutoCloseable {
        private final ExecutorService executor = boundedExecutor("cctv-network-result");

        @Override public void publish(Runnable completion) { executor.execute(completion); }
        @Override public void close() { executor.shutdown(); }
    }

    /**
     * Every stage it returns is already completed, and all methods are synchronized on the store.
     */
    private static final class MemoryConnectionStore implements NetworkCameraConnectionStore {
        private final Map<String, Connection> values = new HashMap<>();

        private static String key(CctvScope scope, String cameraId) {
            // The NUL separator keeps store and camera IDs apart: store "a" with camera "bc" gives
            // a different key from store "ab" with camera "c".
            return scope.storeId() + '\0' + cameraId;
        }

        @Override public synchronized CompletionStage<Void> save(CctvScope scope,
                                                                 Connection connection) {
            values.put(key(scope, connection.cameraId()), connection);
            return CompletableFuture.completedFuture(null);
        }

        @Override public synchronized CompletionStage<Optional<Connection>> load(
                CctvScope scope, String cameraId) {
            return CompletableFuture.completedFuture(
                    Optional.ofNullable(values.get(key(scope, cameraId))));
        }

        @Override public synchronized CompletionStage<List<Connection>> list(CctvScope scope) {
            // Matching on the store ID plus NUL means entries for store "ab" never match a prefix
            // built from store "a".
            String prefix = scope.storeId() + '\0';
            return CompletableFuture.completedFuture(values.entrySet().stream()
                    .filter(entry -> entry.getKey().startsWith(prefix))
                    .map(Map.Entry::getValue)
                    .toList());
        }

        @Override public synchronized CompletionStage<Void> remove(CctvScope scope,
                                                                   String cameraId) {
            values.remove(key(scope, cameraId));
            return CompletableFuture.completedFuture(null);
        }

        /**
         * Drops every saved connection, since nothing outlives this store.
         */
        @Override public synchronized void close() { values.clear(); }
    }
}
