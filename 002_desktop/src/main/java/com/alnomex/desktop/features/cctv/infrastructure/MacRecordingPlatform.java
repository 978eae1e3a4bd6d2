/*
 * Adapts the desktop recording runtime to the Mac by handing storage, retention and catalog
 * reconciliation to Mac-specific helpers and wrapping each recording segment around a Mac segment
 * encoder. media() checks that the bundled ffmpeg lists the h264_videotoolbox encoder, and allows
 * only one such probe at a time through a capability slot held under a shared lock. close() marks
 * the platform closed, cancels any probe still running and closes storage. If a probe cannot be
 * released, the platform is fenced and media() fails for the rest of its life.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.MacCameraRecoveryPolicy;
import com.alnomex.desktop.features.cctv.application.RecordingStorage;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.RecordingPolicy;
import com.alnomex.desktop.features.cctv.model.StorageSnapshot;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

final class MacRecordingPlatform implements RuntimeRecordingPlatform {
    private final MacRecordingStorage storage;
    private final MacRecordingRetention retention;
    /**
     * Lock guarding capability, closed and fenced, which media() and close() may touch from
     * different threads.
     */
    private final Object ownership = new Object();
    /**
     * The probe now in progress, or null; while it is set, another media() call fails at once.
     */
    private MacPlaybackMedia.Attempt capability;
    private boolean closed;
    /**
     * Set once a probe attempt could not be released, and never cleared.
     */
    private boolean fenced;

    MacRecordingPlatform(Path applicationData) {
        storage = new MacRecordingStorage(applicationData);
        retention = new MacRecordingRetention(storage);
    }

    @Override
    public boolean maintainsRecordings() {
        return true;
    }

    @Override
    public void maintain(
            CctvScope scope,
            RecordingPolicy policy,
            SqliteRecordingCatalog catalog,
            Instant now,
            BooleanSupplier active) throws Exception {
        retention.maintain(scope, policy, catalog, now, active);
    }

    @Override
    public void reconcile(SqliteRecordingCatalog catalog, Path location, CctvScope scope) throws Exception {
        // The reconcile runs as a callable passed to MacRecordingFiles.inspect, and it returns
        // null because only its side effects matter.
        MacRecordingFiles.inspect(() -> {
            catalog.reconcile(location, scope);
            return null;
        });
    }

    @Override
    public RecordingStorage inspection() {
        return storage;
    }

    @Override
    public String defaultPath() {
        return storage.defaultPath();
    }

    @Override
    public StorageSnapshot inspectNow(CctvScope scope, long requestId, String path) {
        return storage.inspectNow(scope, requestId, path);
    }

    @Override
    public Path root(StorageSnapshot storage, String path) {
        // The path argument is ignored; the root always comes from the snapshot's display path.
        return Path.of(storage.displayPath());
    }

    @Override
    public String restoredPath(String displayPath) {
        try {
            Path absolute = Path.of(displayPath);
            // Relative paths are returned as given, since they have no real location to resolve
            // against.
            if (!absolute.isAbsolute()) {
                return displayPath;
            }
            Path normalized = absolute.normalize();
            // Walks up from the normalized path to the deepest ancestor that exists and resolves
            // that ancestor's real path, then adds back the part that does not exist yet, e.g.
            // /a/link/new where only /a/link exists and links to /b gives /b/new.
            for (Path ancestor = normalized; ancestor != null; ancestor = ancestor.getParent()) {
                if (Files.exists(ancestor)) {
                    return ancestor.toRealPath()
                            .resolve(ancestor.relativize(normalized))
                            .normalize()
                            .toString();
                }
            }
            return displayPath;
        } catch (IOException | RuntimeException ignored) {
            return displayPath;
        }
    }

    @Override
    public boolean protectPendingAttempt() {
        return true;
    }

    @Override
    public boolean preservePausedPreview() {
        return true;
    }

    @Override
    public boolean automaticRecovery(String state) {
        // Recovery is automatic only for states the Mac policy says do not need the user.
        return !MacCameraRecoveryPolicy.needsUserAction(state);
    }

    @Override
    public Path media() throws Exception {
        MacPlaybackMedia.Attempt attempt = new MacPlaybackMedia.Attempt();
        Thread worker = null;
        // The attempt is registered before any process starts, so that close() can find and cancel
        // it.
        synchronized (ownership) {
            if (closed || fenced || capability != null) {
                throw new IOException(
                        "Video recording support is not available. Close and reopen AlnoMex before trying again.");
            }
            capability = attempt;
        }
        try {
            Path ffmpeg = MacMediaBinary.ffmpeg();
            MacMediaBinary.ffprobe();
            attempt.check();
            Process process;
            try {
                // stderr is discarded so that it cannot fill a pipe and stall the process, and
                // stdout is read on a separate daemon thread.
                process = new ProcessBuilder(
                        ffmpeg.toString(),
                        "-hide_banner",
                        "-encoders")
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();
            } catch (IOException exception) {
                throw MacMediaBinary.missing();
            }
            attempt.attach(process);
            FutureTask<byte[]> read = new FutureTask<>(
                    () -> process.getInputStream().readNBytes(128 * 1024 + 1));
            worker = new Thread(read, "mac-encoder-capability");
            worker.setDaemon(true);
            worker.start();
            // The process gets 8 seconds to exit, and the reader then gets 1 more second to hand
            // over its bytes.
            if (!process.waitFor(8, TimeUnit.SECONDS)) {
                throw new IOException("The video recorder took too long to start. Try again.");
            }
            byte[] output = read.get(1, TimeUnit.SECONDS);
            attempt.check();
            if (process.exitValue() != 0
                    || output.length > 128 * 1024
                    || !new String(output, StandardCharsets.UTF_8)
                            .contains("h264_videotoolbox")) {
                throw new IOException("Video recording support could not start. "
                        + "Install the latest Mac version and try again.");
            }
            // Checked again because close() may have run while the probe was in progress.
            synchronized (ownership) {
                if (closed || fenced) {
                    throw new IOException(
                            "Video recording support was closed. "
                                    + "Try again after reopening AlnoMex.");
                }
            }
            return ffmpeg;
        } finally {
            // Release runs on every path; a failed release fences the platform, and otherwise the
            // slot is cleared only if it still holds this attempt.
            boolean released = attempt.release();
            synchronized (ownership) {
                if (!released) {
                    fenced = true;
                } else if (capability == attempt) {
                    capability = null;
                }
            }
            if (worker != null) {
                // The interrupt flag is cleared so that the wait of up to 1 second for the reader
                // is not cut short, and it is restored afterwards.
                boolean interrupted = Thread.interrupted();
                try {
                    worker.join(1000);
                } catch (InterruptedException exception) {
                    interrupted = true;
                } finally {
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            // A failed release replaces whatever result or exception the probe produced.
            if (!released) {
                throw new IOException(
                        "Video recording support could not stop. "
                                + "Close and reopen AlnoMex before trying again.");
            }
        }
    }

    @Override
    public Segment encoder(
            Path ffmpeg,
            Path root,
            CctvScope scope,
            String id,
            String name,
            String location,
            SqliteRecordingCatalog catalog,
            int fps,
            Duration length) throws Exception {
        MacRecordingSegmentEncoder encoder = new MacRecordingSegmentEncoder(
                ffmpeg,
                root,
                scope,
                id,
                name,
                location,
                catalog,
                fps,
                length);
        return new Segment() {
            @Override
            public void frame(BufferedImage frame, Instant capturedAt) throws Exception {
                encoder.frame(frame, capturedAt);
            }

            @Override
            public Instant lastCompletedAt() {
                return encoder.lastCompletedAt();
            }

            @Override
            public void abort() {
                encoder.abort();
            }

            @Override
            public void close() throws Exception {
                encoder.close();
            }
        };
    }

    @Override
    public void close() {
        MacPlaybackMedia.Attempt active;
        // closed is set under the lock, but the cancel runs outside it.
        synchronized (ownership) {
            closed = true;
            active = capability;
        }
        if (active != null) {
            active.cancel();
        }
        storage.close();
    }
}
