/*
 * Tracks which recording files are open for playback so that deletion can skip them. All state is
 * one map guarded by the class lock. read takes a lease that raises a count for the file's real
 * path, and Lease.close lowers it, removing the entry at zero. retire runs the deletion only when
 * no lease is held.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/** Makes playback reads visible to cleanup-time deletion. */
final class MacRecordingFiles {
    private static final Map<Path, Integer> READERS = new HashMap<>();

    private MacRecordingFiles() { }

    /**
     * Runs the work under the same lock, so it cannot interleave with read, retire or a lease
     * closing.
     */
    static synchronized <T> T inspect(Work<T> work) throws Exception {
        return work.run();
    }

    static synchronized Lease read(Work<Path> resolve) throws Exception {
        Path file = resolve.run().toRealPath();
        READERS.merge(file, 1, Integer::sum);
        return new Lease(file);
    }

    static synchronized boolean retire(Path file, Work<Boolean> delete) throws Exception {
        if (READERS.containsKey(file.toAbsolutePath().normalize())) return false;
        return delete.run();
    }

    @FunctionalInterface interface Work<T> { T run() throws Exception; }

    static final class Lease implements AutoCloseable {
        private final Path file;
        private boolean closed;

        Lease(Path file) { this.file = file; }
        Path file() { return file; }
        /**
         * A second close has no effect, so one lease never lowers another reader's count.
         */
        @Override public void close() {
            synchronized (MacRecordingFiles.class) {
                if (closed) return;
                closed = true;
                MacRecordingFiles.READERS.computeIfPresent(file,
                        (ignored, count) -> count == 1 ? null : count - 1);
            }
        }
    }
}
