/*
 * Runs as a separate process that connects back to a loopback port, sends its second argument as a
 * handshake, and then serves camera commands until it receives EXIT or the stream fails. The main
 * loop reads a command byte and a camera id. OPEN replaces any existing Feed for that id with a
 * new one that captures on a pooled daemon thread, and CLOSE stops it. Every Feed writes FRAME and
 * ERROR messages to the one shared output stream and locks on it, so messages from different
 * cameras never interleave. Camera ids are derived with the same ordering and key rules as the
 * discovery scan.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.github.sarxos.webcam.Webcam;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Helper process that streams JPEG frames from local cameras over a loopback socket. */
public final class WindowsCameraLiveChild {
    /**
     * Command codes read from the parent; any other byte still consumes a camera id and is then
     * ignored.
     */
    static final int OPEN = 1;
    static final int CLOSE = 2;
    static final int EXIT = 3;
    /**
     * Message codes sent to the parent: FRAME is followed by id, sequence, capture time in epoch
     * millis, byte count and JPEG bytes, and ERROR by id and a detail string.
     */
    static final int FRAME = 11;
    static final int ERROR = 12;

    /**
     * Frames are shrunk to fit within 960 by 540 before encoding and are never enlarged.
     */
    private static final int MAX_WIDTH = 960;
    private static final int MAX_HEIGHT = 540;
    // One capture at a time per camera, so a replaced feed finishes before the next one opens it.
    private static final Map<Webcam, Object> CAMERA_LOCKS = new ConcurrentHashMap<>();

    private WindowsCameraLiveChild() {
    }

    public static void main(String[] args) {
        // Arguments are the port, a value written back as the handshake, and an optional single
        // stable id; a blank or absent third argument allows every camera.
        if (args.length < 2 || args.length > 3) System.exit(2);
        String permittedId = args.length == 3 ? args[2] : "";
        Map<String, Webcam> available = new LinkedHashMap<>();
        Map<String, Feed> feeds = new ConcurrentHashMap<>();
        // Cached pool of daemon threads, one per running capture, so a stuck capture cannot keep
        // the process alive after main returns.
        ExecutorService workers = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "cctv-camera-capture");
            thread.setDaemon(true);
            return thread;
        });
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
             DataInputStream input = new DataInputStream(socket.getInputStream());
             DataOutputStream output = new DataOutputStream(socket.getOutputStream())) {
            output.writeUTF(args[1]);
            output.flush();
            // Cameras are enumerated once, after the handshake, so an OPEN for a camera attached
            // later fails with the not-connected error.
            available.putAll(cameras(permittedId));
            while (true) {
                int command = input.readUnsignedByte();
                if (command == EXIT) break;
                String cameraId = input.readUTF();
                if (command == CLOSE) {
                    Feed old = feeds.remove(cameraId); if (old != null) old.close();
                } else if (command == OPEN) {
                    // The old feed is closed before the new one starts, and its capture keeps the
                    // camera lock until it has finished, so the new capture waits instead of
                    // opening the device twice.
                    Feed old = feeds.remove(cameraId); if (old != null) old.close();
                    Webcam camera = available.get(cameraId);
                    if (camera == null) { error(output, cameraId, "This camera is no longer connected"); continue; }
                    Feed feed = new Feed(cameraId, camera, output, workers); feeds.put(cameraId, feed); feed.start();
                }
            }
        } catch (Throwable ignored) {
        } finally {
            // Runs after EXIT, end of stream or any failure: feeds stop first, then pool threads
            // are interrupted, then every enumerated camera is closed even if it was never opened.
            for (Feed feed : feeds.values()) feed.close();
            workers.shutdownNow();
            for (Webcam camera : available.values()) try { camera.close(); } catch (Exception ignored) { }
        }
    }

    private static Map<String, Webcam> cameras(String permittedId) throws Exception {
        // Non-infrared devices sort first because false orders before true, then by lower-case
        // name, then by driver id.
        List<Webcam> cameras = new ArrayList<>(Webcam.getWebcams(10, TimeUnit.SECONDS));
        cameras.sort(Comparator
                .comparing((Webcam device) -> WindowsLocalCameraDiscovery.infrared(device.getName()))
                .thenComparing(device -> device.getName().toLowerCase(Locale.ROOT))
                .thenComparing(device -> WindowsLocalCameraDiscovery.SarxosEnumerator.driverId(device.getDevice())));
        Map<String, Webcam> result = new LinkedHashMap<>();
        String previous = ""; int occurrence = 0;
        for (Webcam camera : cameras) {
            String raw = WindowsLocalCameraDiscovery.SarxosEnumerator.driverId(camera.getDevice());
            String key = raw.isBlank() ? camera.getName().toLowerCase(Locale.ROOT) : raw;
            // occurrence counts equal keys that are adjacent after sorting, e.g. two cameras with
            // the same key get occurrence 0 and 1 and therefore different ids.
            occurrence = key.equals(previous) ? occurrence + 1 : 0; previous = key;
            String stableId = WindowsLocalCameraDiscovery.stableId(key, occurrence);
            if (permittedId.isBlank() || permittedId.equals(stableId)) result.put(stableId, camera);
        }
        return result;
    }

    /**
     * Owns one capture run for one camera; closed ends the capture loop, and task lets close
     * interrupt a capture that is sleeping or blocked.
     */
    private static final class Feed implements AutoCloseable {
        final String id; final Webcam camera; final DataOutputStream output; final ExecutorService workers;
        volatile boolean closed; volatile Future<?> task;
        Feed(String id, Webcam camera, DataOutputStream output, ExecutorService workers) {
            this.id = id; this.camera = camera; this.output = output; this.workers = workers;
        }
        void start() { task = workers.submit(this::capture); }
        /**
         * The per-camera monitor is held for the whole configure, open, capture and close run, so
         * a replacement feed blocks here until the previous run has closed the device.
         */
        void capture() { synchronized (CAMERA_LOCKS.computeIfAbsent(camera, key -> new Object())) {
            try {
                // next starts at zero so the first frame is taken at once; each later pass waits
                // until 125 ms after the previous pass began, giving at most eight frames a
                // second.
                long sequence = 0; long next = 0; configure(camera);
                if (!camera.open()) throw new IllegalStateException("Windows could not start this camera");
                while (!closed) {
                    long wait = next - System.nanoTime();
                    if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait);
                    next = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(125);
                    // A null image skips this slot without resetting the schedule, so the next
                    // attempt still waits its turn.
                    BufferedImage source = camera.getImage(); if (source == null) continue;
                    BufferedImage frame = bounded(source); ByteArrayOutputStream encoded = new ByteArrayOutputStream(180_000);
                    if (!ImageIO.write(frame, "jpg", encoded)) throw new IllegalStateException("Camera frame could not be encoded");
                    byte[] bytes = encoded.toByteArray();
                    synchronized (output) {
                        // sequence is incremented before it is written, so the first frame is
                        // numbered 1.
                        output.writeByte(FRAME); output.writeUTF(id); output.writeLong(++sequence);
                        output.writeLong(Instant.now().toEpochMilli()); output.writeInt(bytes.length);
                        output.write(bytes); output.flush();
                    }
                }
            } catch (Throwable e) { if (!closed) error(output, id, safe(e)); }
            finally { try { camera.close(); } catch (Exception ignored) { } } }
        }
        /**
         * Setting closed ends the loop at its next check, cancelling with interruption wakes a
         * capture from its sleep, and the camera is closed here as well as in capture's finally.
         */
        @Override public void close() {
            if (closed) return; closed = true; Future<?> running = task; if (running != null) running.cancel(true);
            try { camera.close(); } catch (Exception ignored) { }
        }
    }

    private static void configure(Webcam camera) {
        Dimension selected = null;
        // Keeps the largest view size by area that fits within 1280 by 720, with areas compared as
        // long; among 640x480, 1280x720 and 1920x1080 it picks 1280x720. If none fits, the camera
        // keeps its default size.
        for (Dimension size : camera.getViewSizes()) {
            if (size.width <= 0 || size.height <= 0 || size.width > 1280 || size.height > 720) continue;
            if (selected == null || (long) size.width * size.height > (long) selected.width * selected.height) selected = size;
        }
        if (selected != null) camera.setViewSize(selected);
    }

    private static BufferedImage bounded(BufferedImage source) {
        // The scale is the smaller of the width and height ratios, capped at 1: a 1280x720 frame
        // gives 0.75 and becomes 960x540, while 640x480 keeps scale 1. Both are copied into an RGB
        // image without alpha, a type the JPEG writer can encode.
        double scale = Math.min(1.0, Math.min(MAX_WIDTH / (double) source.getWidth(), MAX_HEIGHT / (double) source.getHeight()));
        int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = result.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(source, 0, 0, width, height, null); graphics.dispose(); return result;
    }

    private static void error(DataOutputStream output, String id, String detail) {
        // Reporting is best effort, and a failed write is dropped silently.
        try { synchronized (output) { output.writeByte(ERROR); output.writeUTF(id); output.writeUTF(detail); output.flush(); } }
        catch (Exception ignored) { }
    }

    private static String safe(Throwable error) {
        String message = String.valueOf(error.getMessage());
        // String.valueOf turns a null message into "null", which, like a blank message, is
        // replaced by the exception class name; the text is cut to 240 characters to keep ERROR
        // messages short.
        if (message.isBlank() || "null".equals(message)) message = error.getClass().getSimpleName();
        return message.length() > 240 ? message.substring(0, 240) : message;
    }
}
