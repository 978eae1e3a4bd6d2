package com.alnomex.server.backup;

import java.io.IOException;

/** Lets one backup or one restore hold the host's data at a time. */
public final class BackupRestoreAdmission {
    public enum Operation { BACKUP, RESTORE }

    private Operation holder;

    /** A permit; closing it again does nothing. */
    public final class Permit implements AutoCloseable {
        private boolean closed;

        private Permit() {}

        @Override public void close() {
            synchronized (BackupRestoreAdmission.this) {
                if (closed) return;
                closed = true;
                holder = null;
            }
        }
    }

    /** Fails at once while any operation holds a permit. */
    public synchronized Permit acquire(Operation operation) throws IOException {
        if (holder != null) {
            throw new IOException(holder == Operation.RESTORE
                    ? "A restore is already in progress." : "A backup is already in progress.");
        }
        holder = java.util.Objects.requireNonNull(operation);
        return new Permit();
    }
}
