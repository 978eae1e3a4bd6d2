package com.alnomex.desktop;

import com.alnomex.desktop.app.DataSource;

import java.util.Objects;

/**
 * The application shell has at most one current workspace runtime. Switching
 * and clearing are serialized so the previous runtime is retired only after
 * its replacement has been committed.
 */
final class WorkspaceRuntimeManager {

    private WorkspaceRuntime current;

    synchronized WorkspaceRuntime current() {
        return current;
    }

    synchronized WorkspaceRuntime require(DataSource source) {
        if (current == null || current.descriptor().source() != source) {
            throw new IllegalStateException("The requested workspace runtime is not active.");
        }
        return current;
    }

    /**
     * The candidate must not be current and must not have been activated or retired before.
     * Otherwise activate throws and current stays unchanged.
     */
    synchronized void commit(WorkspaceRuntime candidate, Runnable stopCurrentWorkspace) {
        Objects.requireNonNull(candidate);
        Objects.requireNonNull(stopCurrentWorkspace);
        if (candidate == current) {
            throw new IllegalArgumentException("The active runtime cannot be committed again.");
        }
        WorkspaceRuntime previous = current;
        // For a Cloud runtime, this installs the context the next jobs use.
        // Do it before stopping the old workspace. If stopping fails, the
        // previous selection is restored instead of committing the candidate.
        candidate.activate();
        try {
            stopCurrentWorkspace.run();
        } catch (RuntimeException failure) {
            try {
                candidate.rollbackActivation(previous);
            } catch (RuntimeException rollbackFailure) {
                // Keep the shutdown failure primary and attach the rollback
                // failure to it; `current` stays unchanged.
                failure.addSuppressed(rollbackFailure);
            }
            throw failure;
        }
        current = candidate;
        // retire(false) leaves the selection alone because the candidate has already installed its
        // own context.
        if (previous != null) previous.retire(false);
    }

    synchronized void clear(DataSource source, Runnable stopCurrentWorkspace) {
        Objects.requireNonNull(source);
        Objects.requireNonNull(stopCurrentWorkspace);
        if (current == null || current.descriptor().source() != source) return;
        WorkspaceRuntime previous = current;
        // If stopping throws, current is kept and nothing is retired.
        stopCurrentWorkspace.run();
        current = null;
        // There is no replacement, so the Cloud selection is cleared too.
        previous.retire(true);
    }
}
