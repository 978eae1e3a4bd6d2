/*
 * Lists and opens cameras through the webcam-capture library on platforms other than macOS.
 * devices enumerates and sorts the cameras, derives a hashed id for each and remembers the
 * mapping. open accepts only ids from the last listing and tries a shared frame provider first.
 * Failing that, it opens the camera at its largest view size within a pixel cap and wraps it as a
 * stream.
 */
package com.alnomex.desktop.features.media.application;

import com.github.sarxos.webcam.Webcam;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/// Camera source backed by the webcam-capture library; not available on macOS.
public final class WebcamCameraSource implements CameraSource {
    /**
     * Ids from the last devices call mapped to their cameras, in listing order; the map is not
     * synchronized.
     */
    private final Map<String, Webcam> available = new LinkedHashMap<>();

    @Override
    public List<Device> devices() throws Exception {
        requireSupportedPlatform();
        // Cleared before enumeration, so ids from earlier listings stop working.
        available.clear();
        var devices = new ArrayList<Device>();
        // Waits up to 10 seconds for discovery.
        var cameras = new ArrayList<>(Webcam.getWebcams(10, TimeUnit.SECONDS));
        // Non-infrared cameras sort first, since false orders before true, then by lowercase name,
        // then by driver id.
        cameras.sort(Comparator.comparing((Webcam camera) -> infrared(camera.getName()))
                .thenComparing(camera -> camera.getName().toLowerCase(Locale.ROOT))
                .thenComparing(WebcamCameraSource::driverId));
        String previous = ""; int occurrence = 0;
        for (var camera : cameras) {
            var raw = driverId(camera);
            // A blank driver id falls back to the lowercase name.
            var key = raw.isBlank() ? camera.getName().toLowerCase(Locale.ROOT) : raw;
            // Repeated keys that arrive one after another get occurrence 0, 1, 2, so two identical
            // cameras still get different ids.
            occurrence = key.equals(previous) ? occurrence + 1 : 0; previous = key;
            var id = stableId(key, occurrence);
            available.put(id, camera);
            devices.add(new Device(id, camera.getName()));
        }
        return List.copyOf(devices);
    }

    @Override
    public Stream open(Device device) throws Exception {
        requireSupportedPlatform();
        var camera = available.get(device.id());
        if (camera == null) throw new IOException("This camera is no longer connected. Refresh the camera list.");
        Optional<Stream> shared = SharedCameraFrames.open(device.id());
        if (shared.isPresent()) return shared.orElseThrow();
        try {
            // Picks the largest advertised size within 8,300,000 pixels, for example 1920×1080
            // over 640×480; if none qualifies, the current view size is kept.
            Dimension size = Arrays.stream(camera.getViewSizes())
                    .filter(value -> value.width > 0 && value.height > 0 && (long) value.width * value.height <= 8_300_000L)
                    .max(Comparator.comparingLong(value -> (long) value.width * value.height))
                    .orElse(camera.getViewSize());
            if (size != null) camera.setViewSize(size);
            if (!camera.open()) throw new IOException("The camera could not start. Check camera permissions or close other camera apps.");
            return new Stream() {
                @Override public BufferedImage frame() throws IOException {
                    // Each frame call first checks that the camera is still open, then returns
                    // getImage's result as is.
                    if (!camera.isOpen()) throw new IOException("Camera disconnected. Reconnect it and try again.");
                    return camera.getImage();
                }

                @Override public void close() { camera.close(); }
            };
        } catch (Exception | LinkageError error) {
            // Closes the camera on any failure, including LinkageError, before rethrowing; a
            // failure while closing is swallowed so the original error propagates.
            try { camera.close(); } catch (Exception ignored) {}
            throw error;
        }
    }

    private static void requireSupportedPlatform() throws UnsupportedPlatformException {
        // Any os.name starting with "mac", compared case-insensitively, is rejected.
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac"))
            throw new UnsupportedPlatformException();
    }

    public static final class UnsupportedPlatformException extends IOException {
        public UnsupportedPlatformException() { super("Camera capture isn't available on Mac yet. Close this window and choose image files instead."); }
    }

    private static boolean infrared(String name) {
        // Whole-word match: "Integrated IR Camera" matches, "Firewire Cam" does not.
        return name.toLowerCase(Locale.ROOT).matches(".*\\b(ir|infrared)\\b.*");
    }

    /**
     * If the device lacks a getDeviceId method or the call fails, the camera name is used instead.
     */
    private static String driverId(Webcam camera) {
        try {
            // Calls getDeviceId reflectively on the underlying device; a null result gives an
            // empty string.
            var value = camera.getDevice().getClass().getMethod("getDeviceId").invoke(camera.getDevice());
            return value == null ? "" : value.toString();
        } catch (ReflectiveOperationException | RuntimeException ignored) { return camera.getName(); }
    }

    private static String stableId(String source, int occurrence) {
        try {
            // The NUL separator keeps the key and the occurrence count apart in the hashed text.
            var digest = MessageDigest.getInstance("SHA-256")
                    .digest((source + "\0" + occurrence).getBytes(StandardCharsets.UTF_8));
            // Uses the first 10 digest bytes as 20 lowercase hex digits after the prefix.
            return "windows-" + HexFormat.of().formatHex(digest, 0, 10);
        } catch (Exception impossible) { throw new IllegalStateException("SHA-256 is unavailable", impossible); }
    }
}
