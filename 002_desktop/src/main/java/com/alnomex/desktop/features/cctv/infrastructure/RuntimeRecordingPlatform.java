package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.RecordingStorage;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.RecordingPolicy;
import com.alnomex.desktop.features.cctv.model.StorageSnapshot;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.function.BooleanSupplier;

/**
 * What the recorder runtime needs from the operating system: where recordings may go, the video
 * encoder and, where the platform keeps them, removal of expired recordings.
 */
interface RuntimeRecordingPlatform {
    RecordingStorage inspection();

    String defaultPath();

    StorageSnapshot inspectNow(CctvScope scope, long requestId, String path);

    /** The folder the catalog and the encoder use for a checked storage path. */
    Path root(StorageSnapshot storage, String path);

    /** The encoder executable, checked to be usable for recording. */
    Path media() throws Exception;

    Segment encoder(Path ffmpeg, Path root, CctvScope scope, String id, String name,
            String location, SqliteRecordingCatalog catalog, int fps, Duration length)
            throws Exception;

    void reconcile(SqliteRecordingCatalog catalog, Path location, CctvScope scope) throws Exception;

    void close();

    default boolean maintainsRecordings() {
        return false;
    }

    default void maintain(CctvScope scope, RecordingPolicy policy, SqliteRecordingCatalog catalog,
            Instant now, BooleanSupplier active) throws Exception {
    }

    default String restoredPath(String displayPath) {
        return displayPath;
    }

    /** Whether a camera's recovery waits for an attempt already under way. */
    default boolean protectPendingAttempt() {
        return false;
    }

    /** Whether a paused camera's preview reports PAUSED rather than LIVE_ONLY. */
    default boolean preservePausedPreview() {
        return false;
    }

    /** Whether a camera in this state is retried without the user's help. */
    default boolean automaticRecovery(String state) {
        return true;
    }

    /** One camera's open recording: frames go into segments that the catalog lists once complete. */
    interface Segment extends AutoCloseable {
        void frame(BufferedImage frame, Instant capturedAt) throws Exception;

        Instant lastCompletedAt();

        /** Stops the encoder at once without finishing the current segment. */
        void abort();
    }

    /** Windows: checked NTFS or ReFS folders and the verified Media Foundation encoder. */
    static RuntimeRecordingPlatform windows(Path dataDirectory) {
        WindowsRecordingStorage storage = new WindowsRecordingStorage(dataDirectory);
        return new RuntimeRecordingPlatform() {
            @Override public RecordingStorage inspection() { return storage; }
            @Override public String defaultPath() { return storage.defaultPath(); }
            @Override public StorageSnapshot inspectNow(CctvScope scope, long requestId, String path) {
                return storage.inspectNow(scope, requestId, path);
            }
            @Override public Path root(StorageSnapshot checked, String path) {
                return Path.of(path).toAbsolutePath().normalize();
            }
            @Override public Path media() throws Exception {
                Path ffmpeg = LocalCctvRuntime.FfmpegBinary.find();
                LocalCctvRuntime.FfmpegBinary.requireMediaFoundation(ffmpeg);
                return ffmpeg;
            }
            @Override public Segment encoder(Path ffmpeg, Path root, CctvScope scope, String id,
                    String name, String location, SqliteRecordingCatalog catalog, int fps,
                    Duration length) {
                FfmpegSegmentEncoder encoder = new FfmpegSegmentEncoder(ffmpeg, root, scope, id,
                        name, location, catalog, fps, length);
                return new Segment() {
                    @Override public void frame(BufferedImage frame, Instant capturedAt) throws Exception {
                        encoder.frame(frame, capturedAt);
                    }
                    @Override public Instant lastCompletedAt() { return encoder.lastCompletedAt(); }
                    @Override public void abort() { encoder.abort(); }
                    @Override public void close() throws Exception { encoder.close(); }
                };
            }
            @Override public void reconcile(SqliteRecordingCatalog catalog, Path location,
                    CctvScope scope) throws Exception {
                catalog.reconcile(location, scope);
            }
            @Override public void close() { storage.close(); }
        };
    }
}
