package com.alnomex.desktop.shared.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

/** Lets read work running on the current thread be cancelled. */
public final class ReadCancellation {
    private static final ThreadLocal<ReadCancellation> CURRENT = new ThreadLocal<>();
    private volatile boolean cancelled;

    /** Marks the read as no longer wanted. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Runs work with this instance as the thread's current one. The checks before and after mean a
     * cancelled read neither starts nor hands back a result.
     */
    public <T> T call(Callable<T> work) throws Exception {
        ReadCancellation previous = CURRENT.get();
        CURRENT.set(this);
        try {
            check();
            T result = work.call();
            check();
            return result;
        } finally {
            // Restores the outer instance instead of clearing it, so nested calls unwind correctly
            // and no entry is left on the thread.
            if (previous == null) CURRENT.remove(); else CURRENT.set(previous);
        }
    }

    /** Stops the current read without keeping or returning its result once it has been cancelled. */
    public static void check() {
        ReadCancellation current = CURRENT.get();
        if (current != null && current.cancelled) throw new CancellationException("Read is no longer needed");
    }
}
