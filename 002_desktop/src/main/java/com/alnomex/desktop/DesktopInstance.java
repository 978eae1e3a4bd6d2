package com.alnomex.desktop;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Optional;

/**
 * Holds the lock that lets one running copy of the desktop use a data folder. The pid of the
 * holder is written beside the lock, so a refused start can name and close that copy.
 */
final class DesktopInstance implements AutoCloseable {
    /** Another running copy holds the folder. */
    static final class AlreadyRunningException extends IOException {
        private final long pid;

        AlreadyRunningException(Path directory, long pid) {
            super("AlnoMex is already open with the data in " + directory + ".");
            this.pid = pid;
        }

        /** The pid of the copy that holds the folder, or 0 when none was recorded. */
        long pid() { return pid; }

        /** True while the recorded copy is still running, so closing it may free the folder. */
        boolean canRecoverProcess() {
            return process().map(ProcessHandle::isAlive).orElse(false);
        }

        /** Closes the recorded copy and reports whether it has stopped. */
        boolean recoverProcess() {
            Optional<ProcessHandle> process = process();
            if (process.isEmpty() || !process.get().isAlive()) return true;
            process.get().destroy();
            try {
                process.get().onExit().get(Duration.ofSeconds(10).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (Exception stillRunning) {
                process.get().destroyForcibly();
                try {
                    process.get().onExit().get(Duration.ofSeconds(10).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
                } catch (Exception notStopped) {
                    // reported below by isAlive
                }
            }
            return !process.get().isAlive();
        }

        private Optional<ProcessHandle> process() {
            return pid > 0 && pid != ProcessHandle.current().pid() ? ProcessHandle.of(pid) : Optional.empty();
        }
    }

    private final FileChannel channel;
    private final FileLock lock;

    DesktopInstance(Path directory) throws IOException {
        Files.createDirectories(directory);
        Path pidFile = directory.resolve("instance.pid");
        channel = FileChannel.open(directory.resolve("instance.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock acquired;
        try {
            acquired = channel.tryLock();
        } catch (OverlappingFileLockException heldHere) {
            acquired = null;
        } catch (IOException failure) {
            channel.close();
            throw failure;
        }
        if (acquired == null) {
            channel.close();
            throw new AlreadyRunningException(directory, recordedPid(pidFile));
        }
        lock = acquired;
        try {
            Files.writeString(pidFile, Long.toString(ProcessHandle.current().pid()), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            channel.close();
            throw failure;
        }
    }

    private static long recordedPid(Path file) {
        try {
            return Long.parseLong(Files.readString(file, StandardCharsets.UTF_8).trim());
        } catch (IOException | NumberFormatException unknown) {
            return 0;
        }
    }

    @Override public void close() throws IOException {
        try {
            if (lock.isValid()) lock.release();
        } finally {
            channel.close();
        }
    }
}
