/*
 * Probes and decodes recorded video files by launching ffprobe and ffmpeg and reading their stdout
 * on the calling thread. Each run is tied to an Attempt, which another thread can cancel and which
 * a shared watchdog expires when no progress is reported within the timeout; both paths forcibly
 * kill the attached process. probe returns the recording's duration from bounded JSON. decode
 * splits ffmpeg's MJPEG output with MacNetworkVideoSession.readFrame, producing either one frame
 * or a sequence paced to real time. Both release the process in a finally block and fail if it
 * will not die.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.json.Json;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Runs ffprobe and ffmpeg on recordings, killing them on cancellation or when they stall. */
final class MacPlaybackMedia {
    /**
     * One daemon thread, shared by all instances, runs the idle checks.
     */
    private static final ScheduledExecutorService WATCHDOG =
            Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "mac-playback-watchdog");
                thread.setDaemon(true); return thread;
            });
    private final Binary ffmpeg;
    private final Binary ffprobe;
    private final Launcher launcher;
    private final Duration timeout;

    /**
     * Defaults: binaries located by MacMediaBinary, stderr discarded and an 8-second idle timeout.
     */
    MacPlaybackMedia() {
        this(MacMediaBinary::ffmpeg, MacMediaBinary::ffprobe,
                command -> new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start(),
                Duration.ofSeconds(8));
    }

    /**
     * Takes the binary lookups, the process launcher and the timeout as parameters instead of
     * fixed values.
     */
    MacPlaybackMedia(Binary ffmpeg, Binary ffprobe, Launcher launcher, Duration timeout) {
        this.ffmpeg = ffmpeg; this.ffprobe = ffprobe; this.launcher = launcher; this.timeout = timeout;
    }

    @FunctionalInterface interface Binary { Path get() throws IOException; }
    @FunctionalInterface interface Launcher { Process start(List<String> command) throws IOException; }
    @FunctionalInterface interface Frames {
        void accept(BufferedImage frame, Duration recordingOffset) throws Exception;
    }

    static final class Failure extends IOException { Failure(String message) { super(message); } }

    /**
     * Shared between the thread running probe or decode, any thread that cancels, and the
     * watchdog; the flags are volatile and changes to process happen under this object's lock.
     */
    static final class Attempt implements AutoCloseable {
        private Process process;
        private volatile boolean cancelled;
        private volatile boolean expired;
        private volatile boolean unreleased;
        private volatile long progress = System.nanoTime();

        /**
         * If cancel() ran before the process existed, the new process is killed at once instead of
         * running unwatched.
         */
        synchronized void attach(Process attached) {
            process = attached;
            if (cancelled) kill(attached);
        }
        boolean cancelled() { return cancelled; }
        boolean unreleased() { return unreleased; }
        void progress() { progress = System.nanoTime(); }
        /**
         * expired is checked first so a timeout reports its message rather than a plain
         * cancellation.
         */
        void check() throws IOException {
            if (expired) throw new Failure("This recording took too long to read. Try opening it again.");
            if (cancelled) throw new InterruptedIOException();
        }
        /**
         * With the 8-second limit, for example, an attempt whose last progress was 8.05 s ago is
         * marked expired and cancelled; an attempt that is already cancelled is left alone.
         */
        synchronized void expire(long idleLimit) {
            if (!cancelled && System.nanoTime() - progress > idleLimit) { expired = true; cancel(); }
        }
        synchronized void cancel() { cancelled = true; kill(process); }
        private static void kill(Process candidate) {
            if (candidate != null && candidate.isAlive()) candidate.toHandle().destroyForcibly();
        }
        /**
         * Kills the process and waits up to 2 seconds in 40 ms steps. If it is still alive, it
         * stays attached, unreleased is set and false is returned; otherwise its streams are
         * closed and it is detached. The interrupt status is restored on the way out.
         */
        boolean release() {
            Process current;
            synchronized (this) { current = process; }
            if (current == null) return true;
            kill(current);
            boolean sawInterrupt = Thread.interrupted();
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
            try {
                while (current.isAlive() && System.nanoTime() < deadline) {
                    try { current.waitFor(40, TimeUnit.MILLISECONDS); }
                    catch (InterruptedException ignored) { sawInterrupt = true; }
                }
                if (current.isAlive()) { unreleased = true; return false; }
                try { current.getInputStream().close(); } catch (IOException ignored) { }
                try { current.getOutputStream().close(); } catch (IOException ignored) { }
                // Clears the field only if no other process was attached meanwhile.
                synchronized (this) { if (process == current) process = null; }
                return true;
            } finally { if (sawInterrupt) Thread.currentThread().interrupt(); }
        }
        /**
         * Cancels first, so a process attached later is killed as soon as it is attached.
         */
        @Override public void close() { cancel(); release(); }
    }

    /** The bounded JSON metadata comes from ffprobe. */
    Duration probe(Path recording, Attempt attempt) throws Exception {
        // Fails fast if the attempt is already cancelled or expired, and restarts the idle clock
        // so time spent before the launch is not counted.
        attempt.check(); attempt.progress();
        Process process = start(List.of(ffprobe.get().toString(), "-v", "error",
                "-protocol_whitelist", "file,pipe", "-f", "matroska", "-i", recording.toString(),
                "-select_streams", "v:0", "-show_entries", "format=duration:stream=width,height",
                "-of", "json"));
        attempt.attach(process); ScheduledFuture<?> watchdog = watch(attempt);
        try {
            // Reading one byte past 64 KiB detects oversized output: a 65,537-byte result is
            // rejected.
            byte[] bytes = process.getInputStream().readNBytes(64 * 1024 + 1);
            // The process must also exit within the timeout once its output has been read.
            if (bytes.length > 64 * 1024 || !process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) throw invalid();
            attempt.check(); if (process.exitValue() != 0) throw invalid();
            JsonNode root = Json.MAPPER.readTree(bytes);
            // A missing duration reads as 0 and is rejected below.
            double seconds = root.path("format").path("duration").asDouble(0);
            JsonNode video = root.path("streams").path(0);
            int width = video.path("width").asInt(); int height = video.path("height").asInt();
            // Accepts up to 36 hours (129,600 s) and frames up to 4096x2160.
            if (!Double.isFinite(seconds) || seconds <= 0 || seconds > 36 * 60 * 60
                    || width < 1 || height < 1 || width > 4096 || height > 2160) throw invalid();
            // Rounds to whole milliseconds but never below 1 ms; e.g. 12.3456 s gives 12,346 ms
            // and 0.0004 s gives 1 ms.
            return Duration.ofMillis(Math.max(1, Math.round(seconds * 1000)));
        } finally {
            watchdog.cancel(false);
            // Runs even after a failure; if the process cannot be stopped, the release failure
            // replaces any earlier exception.
            if (!attempt.release()) throw releaseFailure();
        }
    }

    /** Hands decoded frames to frames.accept one at a time on the calling thread. */
    void decode(Path recording, Duration start, double speed, boolean continuous,
            Attempt attempt, Frames frames) throws Exception {
        attempt.check(); attempt.progress();
        Process process = start(command(ffmpeg.get(), recording, start, speed, continuous));
        attempt.attach(process); ScheduledFuture<?> watchdog = watch(attempt);
        try (InputStream stream = new BufferedInputStream(process.getInputStream(), 64 * 1024)) {
            boolean sawFrame = false; long firstFrameAt = 0; long index = 0; BufferedImage frame;
            // The loop ends on cancellation or at end of output; the check() after it turns a
            // cancellation or expiry into the matching exception.
            while (!attempt.cancelled() && (frame = MacNetworkVideoSession.readFrame(stream)) != null) {
                attempt.check(); attempt.progress();
                sawFrame = true;
                if (firstFrameAt == 0) firstFrameAt = System.nanoTime();
                // Offsets follow the 8 fps filter: frame index 3 is 375 ms after the requested
                // start.
                Duration offset = Duration.ofMillis(index * 125);
                if (continuous) pace(attempt, firstFrameAt, index, speed);
                frames.accept(frame, offset); index++;
                // Single-frame mode stops after the first image; the command also tells ffmpeg to
                // emit only one frame.
                if (!continuous) break;
            }
            attempt.check();
            if (!sawFrame) throw invalid();
            if (continuous) {
                // After a continuous stream ends, ffmpeg must exit cleanly within the timeout. The
                // final pace call then waits out the last frame's full slot before decode returns.
                if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS) || process.exitValue() != 0) throw invalid();
                pace(attempt, firstFrameAt, index, speed);
            }
        } finally {
            watchdog.cancel(false);
            if (!attempt.release()) throw releaseFailure();
        }
    }

    /**
     * Seeks with -ss before -i, formatted with a dot decimal whatever the locale; e.g. a 90,500 ms
     * start becomes 90.500.
     */
    static List<String> command(Path ffmpeg, Path recording, Duration start, double speed, boolean continuous) {
        List<String> command = new ArrayList<>(List.of(ffmpeg.toString(), "-hide_banner", "-nostdin", "-loglevel", "error"));
        command.addAll(List.of("-ss", String.format(Locale.ROOT, "%.3f", start.toMillis() / 1000.0),
                "-protocol_whitelist", "file,pipe", "-f", "matroska", "-i", recording.toString(),
                "-map", "0:v:0", "-an", "-sn", "-dn", "-vf", "fps=8,scale=960:540:force_original_aspect_ratio=decrease",
                "-threads", "2", "-q:v", "5"));
        if (!continuous) command.addAll(List.of("-frames:v", "1"));
        command.addAll(List.of("-f", "image2pipe", "-vcodec", "mjpeg", "pipe:1"));
        return List.copyOf(command);
    }

    /**
     * Sleeps until frame index is due, measured from the first frame's arrival, in 25 ms slices so
     * cancellation or expiry is noticed; e.g. at speed 2, index 4 is due 250 ms after the first
     * frame.
     */
    private static void pace(Attempt attempt, long start, long index, double speed)
            throws Exception {
        long due = start + (long) (index * 125_000_000d / speed);
        while (true) {
            attempt.check();
            long wait = due - System.nanoTime();
            if (wait <= 0) return;
            TimeUnit.NANOSECONDS.sleep(Math.min(wait, TimeUnit.MILLISECONDS.toNanos(25)));
        }
    }

    /**
     * Any launch IOException becomes the error from MacMediaBinary.missing().
     */
    private Process start(List<String> command) throws IOException {
        try { return launcher.start(command); }
        catch (IOException cause) { throw MacMediaBinary.missing(); }
    }
    /**
     * Every 50 ms asks the attempt to expire itself once it has been idle longer than the timeout;
     * the caller cancels this future in its finally block.
     */
    private ScheduledFuture<?> watch(Attempt attempt) {
        return WATCHDOG.scheduleWithFixedDelay(() -> attempt.expire(timeout.toNanos()), 50, 50, TimeUnit.MILLISECONDS);
    }
    static Failure invalid() { return new Failure("This recording could not be read. Refresh recordings or choose another video."); }
    static Failure releaseFailure() {
        return new Failure("Video playback could not stop. Close and reopen the app before trying again.");
    }
}
