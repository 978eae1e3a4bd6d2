/*
 * Holds the active WorkspaceRuntime behind the instance lock. commit() activates a candidate, runs
 * the caller's stop step, then swaps it in and retires the old one. clear() stops and retires the
 * current runtime without a replacement.
 */
package com.alnomex.desktop;

import java.util.Objects;

/** Owns the only mutable workspace authority slot. */
final class WorkspaceRuntimeManager {
    private WorkspaceRuntime current;

    synchronized WorkspaceRuntime current() {
        return current;
    }

    synchronized WorkspaceRuntime require() {
        if (current == null) throw new IllegalStateException("The requested workspace runtime is not active.");
        return current;
    }

    /**
     * The order is to activate the candidate, stop the old workspace, then swap. If activate()
     * throws, nothing else runs. If the stop step fails, the previous session context is restored,
     * current is left unchanged, and the candidate stays activated without being retired.
     */
    synchronized void commit(WorkspaceRuntime candidate, Runnable stopCurrentWorkspace) {
        Objects.requireNonNull(candidate);
        Objects.requireNonNull(stopCurrentWorkspace);
        if (candidate == current) {
            throw new IllegalArgumentException("The active runtime cannot be committed again.");
        }
        var previous = current;
        candidate.activate();
        try {
            stopCurrentWorkspace.run();
        } catch (RuntimeException failure) {
            try {
                candidate.rollbackActivation(previous);
            } catch (RuntimeException rollback) {
                // The stop failure is rethrown, with any rollback error attached to it as
                // suppressed.
                failure.addSuppressed(rollback);
            }
            throw failure;
        }
        current = candidate;
        // The old runtime is retired without clearing the selection, because the candidate now
        // owns the session.
        if (previous != null) previous.retire(false);
    }

    synchronized void clear(Runnable stopCurrentWorkspace) {
        Objects.requireNonNull(stopCurrentWorkspace);
        if (current == null) return;
        var previous = current;
        // If the stop step throws, current is kept and nothing is retired.
        stopCurrentWorkspace.run();
        current = null;
        // retire(true) clears the Cloud selection, since no runtime replaces this one.
        previous.retire(true);
    }
}
