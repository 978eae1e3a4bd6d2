package com.alnomex.desktop;

import com.alnomex.desktop.features.backup.application.BackupOperations;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Poll-backed guard for an active restore.
 *
 * <p>A daemon timer stays alive only while an active restore job needs continuous
 * revalidation, and every observation carries the store and operations that were current
 * when its poll started.</p>
 */
final class RestoreGuardMonitor implements AutoCloseable {
    private static final Duration DEFAULT_INTERVAL = Duration.ofMillis(500L);

    private final Consumer<Observation> observer;
    private final Consumer<Runnable> dispatcher;
    private final ScheduledExecutorService worker;
    private final long intervalMillis;

    private String storeId = "";
    private BackupOperations operations;
    private ScheduledFuture<?> polling;
    private boolean closed;

    /** One validated-scope observation, or an unavailable observation when the status call failed. */
    record Observation(String storeId, BackupOperations operations, BackupOperations.Status status) {
        boolean unavailable() { return status == null; }
    }

    RestoreGuardMonitor(Consumer<Observation> observer) {
        this(observer, DEFAULT_INTERVAL, Runnable::run);
    }

    RestoreGuardMonitor(Consumer<Observation> observer, Consumer<Runnable> dispatcher) {
        this(observer, DEFAULT_INTERVAL, dispatcher);
    }

    RestoreGuardMonitor(Consumer<Observation> observer, Duration interval) {
        this(observer, interval, Runnable::run);
    }

    RestoreGuardMonitor(Consumer<Observation> observer, Duration interval, Consumer<Runnable> dispatcher) {
        this.observer = Objects.requireNonNull(observer);
        this.dispatcher = Objects.requireNonNull(dispatcher);
        // The interval has a 10 ms floor, so Duration.ZERO polls every 10 ms.
        this.intervalMillis = Math.max(10L, Objects.requireNonNull(interval).toMillis());
        worker = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "alnomex-restore-guard");
            // A daemon thread, so the timer never keeps the JVM alive on its own.
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Record a fresh status for the given store and operations. An active restore starts
     * polling if it is not already running; any other state stops it.
     */
    synchronized void observe(String nextStoreId, BackupOperations nextOperations, BackupOperations.Status status) {
        if (closed) return;
        // A null status or an unavailable restore counts as having no job, which stops polling.
        BackupOperations.RestoreJob job = status != null && status.restoreAvailable()
            ? status.currentRestore()
            : null;
        if (job == null || !job.active()) {
            stop();
            return;
        }
        // Store and operations must be non-null only when a restore is active; the stop path
        // accepts nulls.
        storeId = Objects.requireNonNull(nextStoreId);
        operations = Objects.requireNonNull(nextOperations);
        // An existing schedule is reused. With a fixed delay, each poll starts one interval after
        // the previous one ends, so slow status calls never overlap.
        if (polling == null || polling.isDone()) {
            polling = worker.scheduleWithFixedDelay(this::poll, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
        }
    }

    private void poll() {
        String expectedStore;
        BackupOperations expectedOperations;
        synchronized (this) {
            // Null operations means polling was stopped after this run was scheduled.
            if (closed || operations == null) return;
            expectedStore = storeId;
            expectedOperations = operations;
        }
        BackupOperations.Status next;
        try {
            // The status call runs outside the lock, so observe, stop and close are not blocked by
            // a slow call.
            next = expectedOperations.guardStatus();
        } catch (Exception transientFailure) {
            // A failed call is published as unavailable, and polling continues.
            publish(expectedStore, expectedOperations, null);
            return;
        }
        publish(expectedStore, expectedOperations, next);
    }

    private void publish(String expectedStore, BackupOperations expectedOperations, BackupOperations.Status status) {
        dispatcher.accept(() -> {
            synchronized (RestoreGuardMonitor.this) {
                // A result is dropped if the monitor closed or the store or operations instance
                // changed after the poll began. Operations are compared by identity.
                if (closed || expectedOperations != operations || !expectedStore.equals(storeId)) return;
            }
            // The observer runs outside the lock.
            observer.accept(new Observation(expectedStore, expectedOperations, status));
            BackupOperations.RestoreJob job = status != null && status.restoreAvailable()
                ? status.currentRestore()
                : null;
            // Only a known status ends polling; an unavailable one keeps polling.
            if (status != null && (job == null || !job.active())) {
                // A known status without an active restore ends polling for this scope.
                synchronized (RestoreGuardMonitor.this) {
                    if (expectedOperations == operations && expectedStore.equals(storeId)) stop();
                }
            }
        });
    }

    synchronized void stop() {
        // A poll already running is not interrupted; its result is dropped because operations is
        // now null.
        if (polling != null) polling.cancel(false);
        polling = null;
        operations = null;
        storeId = "";
    }

    /**
     * An active restore blocks exit when it is unsafe to leave, when its status is
     * unavailable, or when the outcome of its request is uncertain.
     */
    static boolean blocksExit(BackupOperations.RestoreJob lastKnown, boolean statusUnavailable) {
        return lastKnown != null
            && lastKnown.active()
            && (lastKnown.unsafeToLeave()
                || statusUnavailable
                || "RESTORE_REQUEST_OUTCOME_UNCERTAIN".equals(lastKnown.errorCode()));
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        stop();
        // Interrupts any in-flight poll. The closed flag makes any later publish do nothing.
        worker.shutdownNow();
    }
}
