/*
 * Lets only the most recent store switch install its workspace: begin() issues a numbered attempt,
 * isCurrent() tells the worker whether it still counts, and commit() swaps the workspace under the
 * lock.
 */
package com.alnomex.desktop.app;

import java.util.Objects;

/** Single-flight coordinator; only the latest attempt may replace the active workspace. */
public final class StoreEntryCoordinator {
    public record Attempt(long sequence, WorkspaceKey target) {}

    private long sequence;
    private Attempt pending;
    private WorkspaceDescriptor active;

    public synchronized WorkspaceDescriptor active() { return active; }

    /**
     * Each call raises the sequence and replaces pending, so earlier attempts, even for the same
     * target, stop being current.
     */
    public synchronized Attempt begin(WorkspaceKey target) {
        pending = new Attempt(++sequence, Objects.requireNonNull(target));
        return pending;
    }

    public synchronized boolean isCurrent(Attempt attempt) {
        return attempt != null && attempt.equals(pending);
    }

    public synchronized boolean commit(Attempt attempt,
                                       WorkspaceDescriptor descriptor,
                                       Runnable replaceWorkspace) {
        // A stale attempt returns false without checks. The source is checked and the replacement
        // runs before active changes, so if either throws, the attempt stays pending and the
        // previous workspace stays recorded.
        if (!isCurrent(attempt)) return false;
        Objects.requireNonNull(descriptor, "workspace descriptor");
        Objects.requireNonNull(replaceWorkspace, "workspace replacement");
        if (!attempt.target().equals(descriptor.key())) {
            throw new IllegalArgumentException(
                    "The prepared workspace does not match this store selection.");
        }
        descriptor.source().requireAvailable();
        replaceWorkspace.run();
        active = descriptor;
        pending = null;
        return true;
    }

    /**
     * With pending cleared, commit returns false for every outstanding attempt.
     */
    public synchronized void cancel() {
        pending = null;
        sequence++;
    }

    public synchronized void clear() {
        cancel();
        active = null;
    }
}
