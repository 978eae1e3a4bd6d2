/*
 * Finds a store's recordings for one local calendar day through a lazily opened SQLite catalog,
 * and plays the chosen segment by running ffmpeg as a child process that streams MJPEG frames over
 * a pipe. Each search records its playable segments per store, and `open` accepts only segment ids
 * from the newest stored search. A session decodes on the shared worker pool and pushes
 * `PlaybackSnapshot` values to its consumer. A per-session generation counter lets each restart,
 * pause or close invalidate the decoder already running, and its playback position is estimated
 * from elapsed wall time and speed. ffprobe, found beside the ffmpeg binary, supplies media
 * lengths.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.cctv.application.RecordingPlayback;
import com.alnomex.desktop.features.cctv.model.CameraConfiguration;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.PlaybackSnapshot;
import com.alnomex.desktop.features.cctv.model.RecordingPolicy;
import com.alnomex.desktop.features.cctv.model.RecordingSearchResult;
import com.alnomex.desktop.features.cctv.model.RecordingSegment;
import com.alnomex.desktop.shared.json.Json;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

final class WindowsRecordingPlayback implements RecordingPlayback {
    /**
     * Upper bound on one buffered JPEG (4 MiB); `jpeg` throws once a frame grows past it.
     */
    private static final int MAX_FRAME_BYTES = 4 * 1024 * 1024;
    private final Path dataDirectory;
    private final FileRecordingPolicyStore policies;
    private final ExecutorService workers;
    /**
     * Maps store id to (segment id to segment); `search` replaces a store's whole inner map, and
     * `open` looks segments up only here.
     */
    private final Map<String, Map<String, Resolved>> handles = new ConcurrentHashMap<>();
    /**
     * Highest search request id seen per store, used so a slower older search cannot overwrite
     * handles from a newer one.
     */
    private final Map<String, AtomicLong> searchRequests = new ConcurrentHashMap<>();
    /**
     * Live sessions, kept so `close` can shut each one down.
     */
    private final Set<LocalSession> sessions = ConcurrentHashMap.newKeySet();
    /**
     * Created on first use by `catalog()`; volatile so `close` can read it without taking the
     * lock.
     */
    private volatile SqliteRecordingCatalog catalog;
    private volatile boolean closed;

    WindowsRecordingPlayback(Path dataDirectory) {
        this.dataDirectory = dataDirectory;
        this.policies = new FileRecordingPolicyStore(dataDirectory);
        // Daemon threads, so playback work never keeps the JVM alive; the pool runs searches,
        // decoders and process reaping.
        this.workers = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "cctv-playback");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public CompletionStage<RecordingSearchResult> search(
            CctvScope scope,
            long requestId,
            LocalDate day,
            ZoneId zone,
            CameraConfiguration cameras,
            boolean reconcile) {
        if (closed) {
            return CompletableFuture.failedFuture(new IllegalStateException("Playback is closed"));
        }
        AtomicLong latest = searchRequests.computeIfAbsent(scope.storeId(), ignored -> new AtomicLong());
        // Example: requests 5 and 6 run together and 6 finishes first and stores its handles; when
        // 5 finishes, `latest` is 6, so its handles are skipped but its result is still returned.
        latest.accumulateAndGet(requestId, Math::max);
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The camera's storage path, or `<dataDirectory>/recordings` when absent or blank,
                // is passed to the policy store as the fallback location.
                String fallback = cameras == null || cameras.storageDisplayPath().isBlank()
                        ? dataDirectory.resolve("recordings").toString()
                        : cameras.storageDisplayPath();
                RecordingPolicy policy = policies.load(scope, fallback);
                Path current = Path.of(policy.storagePath()).toAbsolutePath().normalize();
                SqliteRecordingCatalog db = catalog();
                // Reconciling the catalog against the storage folder is optional per call, so
                // plain refreshes skip the folder scan.
                if (reconcile) {
                    db.reconcile(current, scope, false);
                }
                // The window runs from midnight to the next midnight in `zone`, so a
                // daylight-saving day spans 23 or 25 hours.
                Instant from = day.atStartOfDay(zone).toInstant();
                Instant to = day.plusDays(1).atStartOfDay(zone).toInstant();
                List<RecordingSegment> result = new ArrayList<>();
                Map<String, Resolved> resolved = new HashMap<>();
                for (SqliteRecordingCatalog.CatalogEntry entry : db.find(scope, day, zone, cameras, current)) {
                    RecordingSegment segment = entry.segment();
                    if (segment.playable()) {
                        // Resolving checks the segment's file can still be located; a failure
                        // downgrades it to MISSING, and `playable()` is then asked again on the
                        // new state.
                        try {
                            db.resolve(scope, segment.id());
                        } catch (Exception unavailable) {
                            segment = withState(segment, RecordingSegment.State.MISSING);
                        }
                    }
                    if (segment.playable()) {
                        segment = repairRecovered(scope, segment);
                    }
                    // Zero-length or reversed segments get one second so the overlap test can
                    // still match them: start = end = 10:00:00 is treated as ending at 10:00:01.
                    Instant effectiveEnd = segment.endUtc().isAfter(segment.startUtc())
                            ? segment.endUtc()
                            : segment.startUtc().plusSeconds(1);
                    // Half-open overlap with [from, to): a segment ending exactly at midnight is
                    // left out of the following day.
                    if (segment.startUtc().isBefore(to) && effectiveEnd.isAfter(from)) {
                        result.add(segment);
                        resolved.put(segment.id(), new Resolved(segment));
                    }
                }
                if (latest.get() == requestId) {
                    // Stored as an immutable copy, replacing the store's previous map as a whole,
                    // so `open` never sees a half-built map.
                    handles.put(scope.storeId(), Map.copyOf(resolved));
                }
                return new RecordingSearchResult(
                        requestId,
                        Instant.now(),
                        day,
                        result,
                        result.isEmpty()
                                ? "No recordings match this day."
                                : result.size() + " recording files found");
            } catch (Exception error) {
                // Any failure becomes the future's exception, carrying a readable message from
                // `friendly`.
                throw new CompletionException(friendly(error));
            }
        }, workers);
    }

    @Override
    public RecordingPlayback.Session open(
            CctvScope scope,
            String segmentId,
            Duration position,
            double speed,
            Consumer<PlaybackSnapshot> updates) {
        if (closed) {
            throw new IllegalStateException("Playback is closed");
        }
        // Only segments from the latest stored search can be opened; an unknown id or a
        // non-playable entry means the caller must search again.
        Resolved resolved = handles.getOrDefault(scope.storeId(), Map.of()).get(segmentId);
        if (resolved == null || !resolved.segment.playable()) {
            throw new IllegalArgumentException("Refresh recordings before opening this video.");
        }
        LocalSession session = new LocalSession(scope, resolved.segment, position, speed, updates);
        // Registered before the first decode starts so a concurrent `close` of the playback still
        // reaches it.
        sessions.add(session);
        session.preview();
        return session;
    }

    /**
     * Only RECOVERED segments whose end is not after their start are changed; the rest are
     * returned as is. Example: start 12:00:30 with a probed length of 30 s becomes 12:00:00 to
     * 12:00:30, and the catalog is updated too. Probes under 250 ms and any error leave the
     * segment as it was.
     */
    private RecordingSegment repairRecovered(CctvScope scope, RecordingSegment value) {
        if (value.state() != RecordingSegment.State.RECOVERED || value.endUtc().isAfter(value.startUtc())) {
            return value;
        }
        try {
            // The recorded timestamp becomes the end; the start is placed back by the probed length.
            Path file = catalog().resolve(scope, value.id());
            Duration duration = probe(file);
            if (duration.compareTo(Duration.ofMillis(250)) < 0) {
                return value;
            }
            Instant start = value.startUtc().minus(duration);
            Instant end = value.startUtc();
            catalog().repairRecoveredTiming(scope, value.id(), start, end);
            return new RecordingSegment(
                    value.id(),
                    value.cameraId(),
                    value.cameraName(),
                    value.location(),
                    start,
                    end,
                    value.bytes(),
                    value.width(),
                    value.height(),
                    value.fps(),
                    value.state(),
                    value.audio());
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Copies a segment, changing only its state.
     */
    private static RecordingSegment withState(RecordingSegment value, RecordingSegment.State state) {
        return new RecordingSegment(
                value.id(),
                value.cameraId(),
                value.cameraName(),
                value.location(),
                value.startUtc(),
                value.endUtc(),
                value.bytes(),
                value.width(),
                value.height(),
                value.fps(),
                state,
                value.audio());
    }

    /**
     * Synchronized lazy creation; if the catalog constructor throws, the field stays null and the
     * next call tries again.
     */
    private synchronized SqliteRecordingCatalog catalog() throws Exception {
        if (catalog == null) {
            catalog = new SqliteRecordingCatalog(dataDirectory);
        }
        return catalog;
    }

    /**
     * One open segment. Each decode task carries the `generation` value it was started with and
     * stops or stays silent once that value moves on. `startedAt` and `startedNanos` anchor the
     * clock that `currentPosition` extrapolates from.
     */
    private final class LocalSession implements RecordingPlayback.Session {
        final CctvScope scope;
        final RecordingSegment segment;
        final Consumer<PlaybackSnapshot> updates;
        final AtomicLong generation = new AtomicLong();
        volatile Duration position;
        volatile Duration duration;
        volatile double speed;
        volatile boolean playing;
        volatile boolean closedSession;
        volatile BufferedImage frame;
        volatile Process process;
        volatile Future<?> task;
        volatile long startedNanos;
        volatile Duration startedAt;

        LocalSession(
                CctvScope scope,
                RecordingSegment segment,
                Duration position,
                double speed,
                Consumer<PlaybackSnapshot> updates) {
            this.scope = scope;
            this.segment = segment;
            // The starting position is clamped to the catalog length; `decode` may later replace
            // `duration` with the probed media length.
            this.position = clamp(position, segment.duration());
            this.duration = segment.duration();
            this.speed = validSpeed(speed);
            this.updates = updates;
        }

        void preview() {
            restart(false);
        }

        @Override
        public synchronized void play() {
            if (closedSession || playing) {
                return;
            }
            // Play at or past the end starts again from zero; a zero duration means the length is
            // unknown, so no rewind happens then.
            if (!duration.isZero() && position.compareTo(duration) >= 0) {
                position = Duration.ZERO;
            }
            playing = true;
            restart(true);
        }

        @Override
        public synchronized void pause() {
            if (closedSession || !playing) {
                return;
            }
            // The estimated position must be read before `playing` is cleared, since
            // `currentPosition` returns the stored value once playback stops.
            position = currentPosition();
            playing = false;
            stopDecoder();
            publish(PlaybackSnapshot.State.PAUSED, frame, "Paused");
        }

        @Override
        public synchronized void seek(Duration value) {
            if (closedSession) {
                return;
            }
            position = clamp(value, duration);
            // The play state is kept: a paused seek decodes one preview frame, and a playing seek
            // continues from the new point.
            restart(playing);
        }

        @Override
        public synchronized void speed(double value) {
            if (closedSession) {
                return;
            }
            // Only 1, 2 and 4 are accepted. The position is captured under the old speed before
            // switching: started at 10 s with 4 s elapsed at 1× gives 14 s, and 2× then counts on
            // from there.
            double next = validSpeed(value);
            if (next == speed) {
                return;
            }
            position = currentPosition();
            speed = next;
            if (playing) {
                restart(true);
            } else {
                publish(PlaybackSnapshot.State.PAUSED, frame, "Paused · " + formatSpeed(speed));
            }
        }

        /**
         * `stopDecoder` already increments the generation; incrementing again here gives the new
         * task a fresh owner value. The clock is anchored now so the position stays sensible while
         * buffering, and `decode` anchors it again once the process starts.
         */
        private synchronized void restart(boolean continuous) {
            if (closedSession) {
                return;
            }
            stopDecoder();
            long owner = this.generation.incrementAndGet();
            startedAt = position;
            startedNanos = System.nanoTime();
            publish(PlaybackSnapshot.State.BUFFERING, frame, "Opening recording…");
            task = workers.submit(() -> decode(owner, continuous));
        }

        private void decode(long owner, boolean continuous) {
            Process child = null;
            try {
                Path file = catalog().resolve(scope, segment.id());
                Duration media = probe(file);
                // A zero probe result means unknown, so the catalog length is kept.
                if (!media.isZero()) {
                    duration = media;
                }
                Duration at = clamp(position, duration);
                List<String> command = new ArrayList<>();
                Path ffmpeg = LocalCctvRuntime.FfmpegBinary.find();
                command.addAll(List.of(ffmpeg.toString(), "-hide_banner", "-nostdin", "-loglevel", "error"));
                if (continuous) {
                    // `-readrate` makes ffmpeg read input at `speed` times real time, pacing
                    // continuous playback; previews decode as fast as possible.
                    command.addAll(List.of("-readrate", Double.toString(speed)));
                }
                // `-ss` before `-i` seeks in the input; audio is dropped, frames are scaled toward
                // a 960-pixel width with an even height, and JPEG quality is set to 5.
                command.addAll(List.of(
                        "-ss",
                        seconds(at),
                        "-i",
                        file.toString(),
                        "-an",
                        "-vf",
                        "scale=960:-2:force_original_aspect_ratio=decrease",
                        "-q:v",
                        "5"));
                // A preview stops after one frame.
                if (!continuous) {
                    command.addAll(List.of("-frames:v", "1"));
                }
                // The frames go to stdout as concatenated JPEGs, which `jpeg` splits apart.
                command.addAll(List.of("-f", "image2pipe", "-vcodec", "mjpeg", "pipe:1"));
                child = new ProcessBuilder(command)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();
                // The session may have been closed or restarted while the process was starting; if
                // so the new child is killed here instead of being stored.
                synchronized (this) {
                    if (closedSession || generation.get() != owner) {
                        destroy(child);
                        return;
                    }
                    process = child;
                    startedAt = at;
                    startedNanos = System.nanoTime();
                }
                try (BufferedInputStream input = new BufferedInputStream(child.getInputStream(), 256 * 1024)) {
                    boolean first = true;
                    BufferedImage next;
                    while (generation.get() == owner && !closedSession && (next = jpeg(input)) != null) {
                        frame = next;
                        // The continuous position comes from the wall clock and speed, not from
                        // frame timestamps.
                        position = continuous ? currentPosition() : at;
                        publish(
                                continuous ? PlaybackSnapshot.State.PLAYING : PlaybackSnapshot.State.PAUSED,
                                next,
                                continuous ? "Playing " + formatSpeed(speed) : "Ready");
                        first = false;
                    }
                    // Stream ended with no frame while this task is still current: reported as a
                    // decode error.
                    if (first && generation.get() == owner && !closedSession) {
                        throw new IOException("This recording could not be decoded.");
                    }
                }
                child.waitFor();
                // After a natural end, only continuous playback publishes ENDED and rests at the
                // end; a preview stays at its single frame.
                if (generation.get() == owner && !closedSession && continuous) {
                    position = duration;
                    playing = false;
                    publish(PlaybackSnapshot.State.ENDED, frame, "Recording ended");
                }
            } catch (Exception error) {
                // Failures from a superseded or closed task are silently dropped, so a restart
                // never shows a stale error.
                if (generation.get() == owner && !closedSession) {
                    playing = false;
                    publish(PlaybackSnapshot.State.ERROR, frame, error.getMessage() == null
                            ? "This recording could not be played." : error.getMessage());
                }
            } finally {
                synchronized (this) {
                    // A newer decode may already have stored its own process, so the field is
                    // cleared only if it still holds this child.
                    if (process == child) {
                        process = null;
                    }
                }
                destroy(child);
            }
        }

        /**
         * Position = anchor + elapsed × speed, clamped to the duration: anchor 10 s with 3 s
         * elapsed at 2× gives 16 s.
         */
        private Duration currentPosition() {
            if (!playing || startedNanos == 0) {
                return clamp(position, duration);
            }
            long elapsed = Math.max(0, System.nanoTime() - startedNanos);
            return clamp(startedAt.plusNanos((long) (elapsed * speed)), duration);
        }

        private void publish(PlaybackSnapshot.State state, BufferedImage image, String detail) {
            // Consumer exceptions are swallowed so a faulty listener cannot end decoding or a
            // control call. The consumer is called on whichever thread publishes, either a worker
            // or the caller.
            Duration current = state == PlaybackSnapshot.State.PLAYING ? currentPosition() : position;
            Instant wall = wallTime(segment, current, duration);
            try {
                updates.accept(new PlaybackSnapshot(state, image, current, duration, wall, detail));
            } catch (RuntimeException ignored) {
            }
        }

        /**
         * The generation is incremented first so the read loop exits at its next check; the
         * process is then killed and the task cancelled with an interrupt.
         */
        private synchronized void stopDecoder() {
            generation.incrementAndGet();
            Process owned = process;
            process = null;
            destroy(owned);
            Future<?> running = task;
            if (running != null) {
                running.cancel(true);
            }
            task = null;
        }

        @Override
        public synchronized void close() {
            // Idempotent; the final CLOSED snapshot is sent directly rather than through
            // `publish`.
            if (closedSession) {
                return;
            }
            closedSession = true;
            playing = false;
            stopDecoder();
            sessions.remove(this);
            try {
                updates.accept(new PlaybackSnapshot(
                        PlaybackSnapshot.State.CLOSED,
                        frame,
                        position,
                        duration,
                        wallTime(segment, position, duration),
                        "Closed"));
            } catch (RuntimeException ignored) {
            }
        }
    }

    private record Resolved(RecordingSegment segment) {
    }

    /**
     * Maps a media position proportionally onto the segment's wall-clock span, clamped between 0
     * and 1. Example: position 15 s of 60 s gives 0.25; on a 120 s segment that is start + 30 s.
     * An unknown media length returns the start.
     */
    static Instant wallTime(RecordingSegment segment, Duration mediaPosition, Duration mediaDuration) {
        if (mediaDuration == null || mediaDuration.isZero() || mediaDuration.isNegative()) {
            return segment.startUtc();
        }
        double ratio = Math.max(0, Math.min(1, (double) mediaPosition.toNanos() / mediaDuration.toNanos()));
        long wall = segment.duration().toNanos();
        return segment.startUtc().plusNanos((long) (wall * ratio));
    }

    /**
     * Returns ZERO, meaning unknown, when ffprobe.exe is not next to ffmpeg or no positive
     * duration is reported. Output goes to a temp file, the wait is capped at 8 seconds, and
     * seconds are rounded to milliseconds: 12.3456 becomes 12346 ms. The process and the temp file
     * are cleaned up on every path.
     */
    private static Duration probe(Path file) throws Exception {
        Path ffmpeg = LocalCctvRuntime.FfmpegBinary.find();
        Path ffprobe = ffmpeg.resolveSibling("ffprobe.exe");
        if (!Files.isRegularFile(ffprobe)) {
            return Duration.ZERO;
        }
        Path output = Files.createTempFile("alnomex-playback-probe-", ".json");
        Process process = null;
        try {
            process = new ProcessBuilder(ffprobe.toString(), "-v", "error", "-show_entries",
                    "format=duration", "-of", "json", file.toString())
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .redirectOutput(output.toFile())
                    .start();
            if (!process.waitFor(8, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("Recording details took too long to read.");
            }
            JsonNode root = Json.MAPPER.readTree(Files.readAllBytes(output));
            double seconds = root.path("format").path("duration").asDouble(0);
            return seconds > 0 ? Duration.ofMillis(Math.round(seconds * 1000)) : Duration.ZERO;
        } finally {
            if (process != null && process.isAlive()) {
                process.destroy();
                try {
                    if (!process.waitFor(500, TimeUnit.MILLISECONDS)) {
                        process.destroyForcibly();
                    }
                } catch (InterruptedException error) {
                    process.destroyForcibly();
                    Thread.currentThread().interrupt();
                }
            }
            Files.deleteIfExists(output);
        }
    }

    // Reads the next JPEG from the MJPEG pipe, delimited by the SOI (FFD8) and EOI (FFD9) markers.
    private static BufferedImage jpeg(BufferedInputStream input) throws IOException {
        // Bytes before the start marker are skipped. After it, each byte is appended and the size
        // cap checked. The end of the stream returns null, and a partly read frame is discarded.
        ByteArrayOutputStream out = new ByteArrayOutputStream(128 * 1024);
        int previous = -1;
        boolean started = false;
        int current;
        while ((current = input.read()) != -1) {
            if (!started) {
                if (previous == 0xff && current == 0xd8) {
                    out.write(0xff);
                    out.write(0xd8);
                    started = true;
                }
                previous = current;
                continue;
            }
            out.write(current);
            if (out.size() > MAX_FRAME_BYTES) {
                throw new IOException("Playback frame was too large.");
            }
            if (previous == 0xff && current == 0xd9) {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
                // `ImageIO.read` returns null when it finds no reader for the data, which is
                // reported as an invalid frame.
                if (image == null) {
                    throw new IOException("Playback frame was invalid.");
                }
                return image;
            }
            previous = current;
        }
        return null;
    }

    /**
     * Null or negative values become zero; a null or zero `max` means unknown length, so no upper
     * bound is applied.
     */
    private static Duration clamp(Duration value, Duration max) {
        Duration result = value == null ? Duration.ZERO : value;
        if (result.isNegative()) {
            result = Duration.ZERO;
        }
        if (max != null && !max.isZero() && result.compareTo(max) > 0) {
            result = max;
        }
        return result;
    }

    private static double validSpeed(double value) {
        // Any value other than 2 or 4 falls back to 1: 3 becomes 1.
        return value == 2 || value == 4 ? value : 1;
    }

    private static String formatSpeed(double value) {
        // Truncated to a whole number for labels: 2.0 shows as "2×".
        return (int) value + "×";
    }

    private static String seconds(Duration value) {
        // `Locale.ROOT` keeps a dot as the decimal mark for ffmpeg: 1500 ms gives "1.500".
        return String.format(Locale.ROOT, "%.3f", value.toMillis() / 1000.0);
    }

    /**
     * Asks the process to exit and forces it after 700 ms. On the Swing event thread the wait is
     * moved to a worker so the UI is not blocked; if the pool is already shut down, the process is
     * killed at once. Elsewhere the caller waits inline.
     */
    private void destroy(Process value) {
        if (value == null || !value.isAlive()) {
            return;
        }
        value.destroy();
        Runnable reap = () -> {
            try {
                if (!value.waitFor(700, TimeUnit.MILLISECONDS)) {
                    value.destroyForcibly();
                }
            } catch (InterruptedException error) {
                value.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                workers.execute(reap);
            } catch (RejectedExecutionException ignored) {
                value.destroyForcibly();
            }
        } else {
            reap.run();
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // Iterates over a copy because each `session.close` removes itself from the set.
        for (LocalSession session : List.copyOf(sessions)) {
            session.close();
        }
        sessions.clear();
        // Interrupts running searches and decoders; later submissions are rejected.
        workers.shutdownNow();
        SqliteRecordingCatalog value = catalog;
        if (value != null) {
            value.close();
        }
        handles.clear();
        searchRequests.clear();
    }

    /**
     * Keeps the original message when present, otherwise a generic one, with the cause attached.
     */
    private static RuntimeException friendly(Exception error) {
        String message = error.getMessage();
        if (message == null || message.isBlank()) {
            message = "Recordings could not be opened.";
        }
        return new IllegalStateException(message, error);
    }
}
