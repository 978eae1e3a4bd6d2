/*
 * Turns a stream of camera frames into fixed-length video files by piping each frame as a JPEG
 * into an external ffmpeg process and cataloging each finished file. frame drives the cycle: the
 * first frame opens a process, and once a frame arrives at least segmentLength after the segment
 * started, finish closes the current file and open starts the next one with that frame. finish
 * closes ffmpeg's input, waits for it to exit, checks the output, forces it to disk, renames it
 * from .partial.mkv to .mkv and only then writes the catalog row. abort can run on another thread
 * and kills the live process through ownedProcess, while close finalizes the current segment once
 * and makes later frames no-ops.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.model.CctvScope;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** Encodes camera frames into fixed-length ffmpeg segments and records each completed segment in the catalog. */
final class FfmpegSegmentEncoder implements AutoCloseable {
    /**
     * The slashes in the pattern become nested year, month and day directories when the text is
     * resolved as a path, and UTC keeps the folder independent of the machine's time zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd").withZone(ZoneOffset.UTC);
    private final Path ffmpeg;
    private final Path root;
    private final CctvScope scope;
    private final String cameraId;
    private final String cameraName;
    private final String cameraLocation;
    private final SqliteRecordingCatalog catalog;
    private final int fps;
    private final Duration segmentLength;

    FfmpegSegmentEncoder(
            Path ffmpeg, Path root, CctvScope scope, String cameraId, String cameraName, String cameraLocation,
            SqliteRecordingCatalog catalog, int fps, Duration segmentLength) {
        this.ffmpeg = ffmpeg;
        this.root = root.toAbsolutePath().normalize();
        this.scope = scope;
        this.cameraId = cameraId;
        this.cameraName = cameraName;
        this.cameraLocation = cameraLocation;
        this.catalog = catalog;
        this.fps = fps;
        this.segmentLength = segmentLength;
    }

    /**
     * finish sets process to null as soon as it starts, but ownedProcess keeps the same process
     * until finish's finally block, so abort can still kill an encoder that finish is waiting on.
     */
    private volatile Process process;
    private final AtomicReference<Process> ownedProcess = new AtomicReference<>();
    private volatile OutputStream input;
    /**
     * Per-segment state, not volatile, replaced by open and read by finish when the segment is
     * cataloged.
     */
    private Path partial;
    private Path log;
    private String segmentId;
    private Instant started;
    private Instant lastFrame;
    private Instant lastCompletedAt;
    private int width;
    private int height;
    private volatile boolean closed;
    private volatile boolean aborted;

    /**
     * Rollover example: with segmentLength of 60 seconds and started at T, a frame at T+59.9s is
     * written to the current file, while a frame at T+60s finishes it and becomes the first frame
     * of a new segment.
     */
    void frame(BufferedImage image, Instant observedAt) throws Exception {
        if (closed) return; // Never resurrect an encoder after camera shutdown.
        if (process == null) open(image, observedAt);
        else if (Duration.between(started, observedAt).compareTo(segmentLength) >= 0) {
            finish("COMPLETE");
            open(image, observedAt);
        }
        // even rescales odd-sized or non-RGB frames so every JPEG matches the even dimensions
        // recorded in open.
        BufferedImage even = even(image);
        writeJpeg(even, input);
        // Pushes the frame through the 256 KiB buffer so ffmpeg receives it now rather than when
        // the buffer fills.
        input.flush();
        // lastFrame becomes the segment's end time in the catalog row.
        lastFrame = observedAt;
    }

    private void open(BufferedImage image, Instant at) throws Exception {
        Path day = root.resolve("store-" + CctvFileNames.scopeHash(scope.storeId()))
                .resolve("camera-" + CctvFileNames.cameraHash(cameraId))
                .resolve(DATE.format(at)).normalize();
        // The directory is normalized before this prefix check, so any name that would climb out
        // of root fails here, before a directory or process is created.
        if (!day.startsWith(root)) {
            throw new IOException("Recording path escaped its storage root");
        }
        java.nio.file.Files.createDirectories(day);
        segmentId = UUID.randomUUID().toString();
        // Keep the unfinished object unmistakably non-playable until ffmpeg finalizes it.
        partial = day.resolve(segmentId + ".partial.mkv");
        log = day.resolve(segmentId + ".encoder.log");
        // Odd sizes are rounded down, e.g. 1281x721 is recorded as 1280x720.
        width = image.getWidth() - (image.getWidth() % 2);
        height = image.getHeight() - (image.getHeight() % 2);
        started = at; lastFrame = at;
        // ffmpeg reads concatenated JPEGs from stdin at fps, drops audio and writes H.264 in
        // Matroska; -g fps*5 puts a keyframe every five seconds, e.g. 75 frames at 15 fps.
        List<String> command = new ArrayList<>(List.of(ffmpeg.toString(), "-hide_banner", "-nostdin",
                "-loglevel", "error", "-f", "image2pipe", "-framerate", Integer.toString(fps),
                "-vcodec", "mjpeg", "-i", "pipe:0", "-an", "-c:v", "h264_mf", "-pix_fmt", "nv12",
                "-g", Integer.toString(fps * 5), "-b:v", "1200k", "-f", "matroska", "-y",
                partial.toString()));
        // Stdout is discarded and stderr goes to the per-segment log, which finish quotes if the
        // segment fails.
        Process startedProcess = new ProcessBuilder(command)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(log.toFile()).start();
        // ownedProcess is published before aborted is read, while abort sets aborted before
        // reading ownedProcess, so whichever of the two runs second sees the other and the new
        // process is killed either way.
        ownedProcess.set(startedProcess);
        process = startedProcess;
        if (aborted) {
            startedProcess.destroyForcibly();
            throw new IOException("Video encoder was stopped.");
        }
        input = new BufferedOutputStream(startedProcess.getOutputStream(), 256 * 1024);
    }

    /**
     * process and input are detached first, so even when finish throws the next frame opens a
     * fresh segment instead of reusing a dead process.
     */
    private void finish(String state) throws Exception {
        Process ending = process;
        if (ending == null) return;
        process = null;
        OutputStream closing = input; input = null;
        try {
            // Closing stdin is ffmpeg's end-of-input signal, letting it write the file trailer and
            // exit.
            if (closing != null) closing.close();
            // Waits 12 seconds, then asks politely for 2 more seconds before force-killing; every
            // timeout path throws, so no catalog row is written.
            if (!ending.waitFor(12, java.util.concurrent.TimeUnit.SECONDS)) {
                ending.destroy();
                if (!ending.waitFor(2, java.util.concurrent.TimeUnit.SECONDS)) ending.destroyForcibly();
                throw new IOException("Video encoder did not finish the current recording safely.");
            }
            // A segment counts only with exit code 0, a regular output file and at least 1024
            // bytes; otherwise up to 240 characters of the log go into the message, and the
            // partial and log files stay on disk because their fields are cleared only after
            // success.
            if (ending.exitValue() != 0 || !java.nio.file.Files.isRegularFile(partial)
                    || java.nio.file.Files.size(partial) < 1024) {
                String detail = java.nio.file.Files.isRegularFile(log) ? java.nio.file.Files.readString(log) : "";
                throw new IOException("Video encoder could not save this segment"
                        + (detail.isBlank() ? "." : ": " + detail.substring(0, Math.min(240, detail.length())).trim()));
            }
            // Data and metadata are forced to the device before the rename.
            try (FileChannel channel = FileChannel.open(partial, java.nio.file.StandardOpenOption.WRITE)) {
                channel.force(true); // The row below means the bytes survived, not just that ffmpeg exited.
            }
            // A recording becomes eligible for playback and retention only now.
            Path complete = partial.resolveSibling(segmentId + ".mkv");
            // ATOMIC_MOVE makes the .mkv name appear only with complete content; a filesystem that
            // cannot do this throws instead of copying.
            java.nio.file.Files.move(
                    partial, complete, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            catalog.complete(segmentId, scope, cameraId, cameraName, cameraLocation, started, lastFrame,
                    root, complete, width, height, fps, state);
            lastCompletedAt = lastFrame;
            java.nio.file.Files.deleteIfExists(log);
            partial = null;
            log = null;
        } finally {
            // Runs after success or failure; a process still alive here, for example after a
            // failed stdin close, is terminated, and an interrupt during the wait is restored on
            // the thread.
            if (ending.isAlive()) {
                ending.destroy();
                try {
                    if (!ending.waitFor(700, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                        ending.destroyForcibly();
                    }
                } catch (InterruptedException interrupted) {
                    ending.destroyForcibly();
                    Thread.currentThread().interrupt();
                }
            }
            // compareAndSet leaves ownedProcess alone if it already points at a newer process.
            ownedProcess.compareAndSet(ending, null);
        }
    }

    /**
     * Returns the source untouched when it is already even-sized TYPE_INT_RGB; otherwise scales it
     * into a new RGB image no smaller than 2x2.
     */
    private static BufferedImage even(BufferedImage source) {
        int w = Math.max(2, source.getWidth() - (source.getWidth() % 2));
        int h = Math.max(2, source.getHeight() - (source.getHeight() % 2));
        if (w == source.getWidth() && h == source.getHeight()
                && source.getType() == BufferedImage.TYPE_INT_RGB) return source;
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        var graphics = result.createGraphics();
        graphics.drawImage(source, 0, 0, w, h, null);
        graphics.dispose();
        return result;
    }

    /** Encodes one frame as a JPEG and writes it to the encoder's input. */
    private static void writeJpeg(BufferedImage image, OutputStream output) throws IOException {
        // A fresh writer is used per frame at quality 0.72; the JPEG is built in memory first, so
        // an encoding error throws before any bytes reach ffmpeg.
        javax.imageio.ImageWriter writer = javax.imageio.ImageIO.getImageWritersByFormatName("jpeg").next();
        javax.imageio.ImageWriteParam parameters = writer.getDefaultWriteParam();
        parameters.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
        parameters.setCompressionQuality(0.72f);
        var bytes = new java.io.ByteArrayOutputStream(128 * 1024);
        try (javax.imageio.stream.ImageOutputStream stream = javax.imageio.ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(stream);
            writer.write(null, new javax.imageio.IIOImage(image, null, null), parameters);
        } finally {
            writer.dispose();
        }
        bytes.writeTo(output);
    }

    /**
     * End time of the most recently cataloged segment, null until one completes.
     */
    Instant lastCompletedAt() { return lastCompletedAt; }

    /** Fast-exit path: kill ffmpeg, which also breaks a blocked frame write, without finalizing the file. */
    void abort() {
        aborted = true;
        Process active = ownedProcess.get();
        if (active != null && active.isAlive()) active.destroyForcibly();
    }

    @Override
    public void close() throws Exception {
        // Guarded by closed so a second close does nothing; finish cataloges the open segment, and
        // the finally block releases any process or stream still held if it throws.
        if (closed) return;
        closed = true;
        try {
            finish("COMPLETE");
        } finally {
            if (process != null) { process.destroyForcibly(); process = null; }
            if (input != null) {
                try { input.close(); } catch (Exception ignored) {}
            }
        }
    }
}
