/*
 * Searches one day of recordings asynchronously and opens synchronous playback sessions on a
 * single segment at a chosen position and speed, pushing PlaybackSnapshot updates to a consumer. A
 * Session is controlled through play, pause, seek and speed until it is closed. unavailable()
 * fails in two different ways: search returns a failed stage, while open throws, so callers must
 * handle both paths.
 */
package com.alnomex.desktop.features.cctv.application;

import com.alnomex.desktop.features.cctv.model.CameraConfiguration;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.PlaybackSnapshot;
import com.alnomex.desktop.features.cctv.model.RecordingSearchResult;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/** Searches and plays back recorded segments. */
public interface RecordingPlayback extends AutoCloseable {
    CompletionStage<RecordingSearchResult> search(
            CctvScope scope, long requestId, LocalDate day, ZoneId zone,
            CameraConfiguration cameras, boolean reconcile);

    Session open(CctvScope scope, String segmentId, Duration position, double speed,
                 Consumer<PlaybackSnapshot> updates);

    static RecordingPlayback unavailable() {
        return new RecordingPlayback() {
            @Override
            public CompletionStage<RecordingSearchResult> search(
                    CctvScope scope, long requestId, LocalDate day, ZoneId zone,
                    CameraConfiguration cameras, boolean reconcile) {
                return CompletableFuture.failedFuture(new UnsupportedOperationException("Playback is unavailable"));
            }
            @Override
            public Session open(CctvScope scope, String segmentId, Duration position, double speed,
                                Consumer<PlaybackSnapshot> updates) {
                // open returns a Session rather than a stage, so it can only report failure by
                // throwing directly.
                throw new UnsupportedOperationException("Playback is unavailable");
            }
            @Override public void close() {}
        };
    }

    /**
     * Session and the playback type both redeclare close without a checked exception, so either
     * can be closed without a catch block.
     */
    interface Session extends AutoCloseable {
        void play();
        void pause();
        void seek(Duration position);
        void speed(double speed);
        @Override void close();
    }
}
