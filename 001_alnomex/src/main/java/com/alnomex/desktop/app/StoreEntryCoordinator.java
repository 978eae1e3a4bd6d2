/*
 * Lets only the newest store-opening attempt publish a workspace. Each begin() gets a higher
 * sequence number and becomes the pending attempt; commit() succeeds only for that attempt, runs
 * the replacement under the lock and records the descriptor as active. cancel() and clear()
 * invalidate every outstanding attempt.
 */
package com.alnomex.desktop.app;

import java.util.Objects;

/** Tracks the newest store-opening attempt; older attempts can no longer commit. */
public final class StoreEntryCoordinator {
    /**
     * Records compare by value, so an attempt is current only when both its sequence and target
     * equal the pending one.
     */
    public record Attempt(long sequence, WorkspaceKey target) {}

    private long sequence;
    private Attempt pending;
    private WorkspaceDescriptor active;

    public synchronized WorkspaceDescriptor active() { return active; }

    /**
     * Replaces any earlier pending attempt, which then fails isCurrent.
     */
    public synchronized Attempt begin(WorkspaceKey target) {
        pending = new Attempt(++sequence, Objects.requireNonNull(target));
        return pending;
    }

    public synchronized boolean isCurrent(Attempt attempt) {
        return attempt != null && attempt.equals(pending);
    }

    /** Publishes the workspace only if the attempt is still the newest one. */
    public synchronized boolean commit(Attempt attempt, WorkspaceDescriptor descriptor,
            Runnable replaceWorkspace) {
        // A stale attempt returns false before its arguments are checked.
        if (!isCurrent(attempt)) return false;
        Objects.requireNonNull(descriptor, "workspace descriptor");
        Objects.requireNonNull(replaceWorkspace, "workspace replacement");
        if (!attempt.target().equals(descriptor.key()))
            throw new IllegalArgumentException("The prepared workspace does not match this store selection.");
        // Runs while holding the lock, before active changes; if it throws, active and pending
        // keep their old values.
        replaceWorkspace.run();
        active = descriptor;
        pending = null;
        return true;
    }

    /**
     * Clearing pending already voids outstanding attempts; bumping sequence also keeps the next
     * begin from reusing any number handed out.
     */
    public synchronized void cancel() { pending = null; sequence++; }

    public synchronized void clear() { cancel(); active = null; }
}
