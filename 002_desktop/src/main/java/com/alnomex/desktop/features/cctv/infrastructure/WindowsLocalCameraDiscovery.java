/*
 * Produces camera lists by running a device enumerator on a single daemon worker and turning its
 * results into CameraProfile snapshots whose ids derive from driver id or name. Each scan returns
 * a future that a separate timer fails after the timeout, cancelling the enumeration. The running
 * and pending sets track in-flight work so close can fail every waiting caller and stop both
 * threads. The default enumerator starts a helper Java process with this program's classpath,
 * parses base64-encoded id and name pairs from its output, and marks devices this process already
 * holds open as in use. The live capture helper reuses infrared, stableId and driverId to compute
 * its ids.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamDevice;
import com.github.sarxos.webcam.WebcamDiscoveryService;
import com.alnomex.desktop.features.cctv.application.CameraDiscovery;
import com.alnomex.desktop.features.cctv.model.CameraProfile;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.DiscoverySnapshot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

/** Enumerates Windows video capture devices. Live sessions are not opened here. */
public final class WindowsLocalCameraDiscovery implements CameraDiscovery, AutoCloseable {
    private final DeviceEnumerator enumerator;
    private final ExecutorService worker;
    private final ScheduledExecutorService timeoutWorker;
    private final Clock clock;
    private final Duration timeout;
    /**
     * Worker tasks not yet finished; close cancels them with interruption.
     */
    private final Set<Future<?>> running = ConcurrentHashMap.newKeySet();
    /**
     * Results not yet completed; close fails them so no caller waits on a shut-down discovery.
     */
    private final Set<CompletableFuture<DiscoverySnapshot>> pending = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public WindowsLocalCameraDiscovery() {
        this(new SarxosEnumerator(), worker("cctv-windows-discovery"), timer("cctv-windows-discovery-timeout"),
                Clock.systemUTC(), Duration.ofSeconds(10));
    }

    /**
     * Lets callers supply the enumerator, worker and clock while keeping the 10 second default
     * timeout.
     */
    WindowsLocalCameraDiscovery(DeviceEnumerator enumerator, ExecutorService worker, Clock clock) {
        this(enumerator, worker, timer("cctv-windows-discovery-timeout"), clock, Duration.ofSeconds(10));
    }

    WindowsLocalCameraDiscovery(DeviceEnumerator enumerator, ExecutorService worker,
                                ScheduledExecutorService timeoutWorker, Clock clock, Duration timeout) {
        this.enumerator = enumerator;
        this.worker = worker;
        this.timeoutWorker = timeoutWorker;
        this.clock = clock;
        this.timeout = timeout;
    }

    @Override
    public synchronized CompletionStage<DiscoverySnapshot> scan(CctvScope scope, long requestId) {
        if (closed) return CompletableFuture.failedFuture(new IllegalStateException("Windows camera discovery is closed"));
        CompletableFuture<DiscoverySnapshot> result = new CompletableFuture<>();
        Future<?> task = worker.submit(() -> {
            // Checked again on the worker because close may run between submission and execution.
            if (closed) {
                result.completeExceptionally(new IllegalStateException("Windows camera discovery is closed"));
                return;
            }
            try {
                List<DetectedDevice> devices = new ArrayList<>(enumerator.devices());
                // Same order as the live helper: non-infrared first, then lower-case name, then
                // driver id.
                devices.sort(Comparator
                        .comparing((DetectedDevice device) -> infrared(device.name()))
                        .thenComparing(device -> device.name().toLowerCase(Locale.ROOT))
                        .thenComparing(DetectedDevice::driverId));
                List<CameraProfile> cameras = new ArrayList<>();
                String previous = "";
                int occurrence = 0;
                for (DetectedDevice device : devices) {
                    // Devices without a driver id use their lower-case name as key; two unnamed
                    // devices both keyed "windows camera" end up adjacent and get occurrence 0 and
                    // 1, hence different ids.
                    String key = device.driverId().isBlank() ? device.name().toLowerCase(Locale.ROOT) : device.driverId();
                    occurrence = key.equals(previous) ? occurrence + 1 : 0;
                    previous = key;
                    CameraProfile.Status status = device.inUse()
                            ? CameraProfile.Status.IN_USE
                            : CameraProfile.Status.READY;
                    cameras.add(new CameraProfile(stableId(key, occurrence), device.name(), "This computer",
                            CameraProfile.Source.THIS_COMPUTER, status,
                            Set.of(CameraProfile.Capability.VIDEO),
                            device.inUse()
                                    ? "This camera is already in use. Close the other camera window, then retry."
                                    : "Windows video camera detected"));
                }
                result.complete(new DiscoverySnapshot(requestId, clock.instant(), cameras, List.of(), true));
            } catch (Exception | LinkageError e) {
                result.completeExceptionally(e);
            }
        });
        // The task and result are registered before the cleanup callback is attached, so if the
        // worker has already finished, the callback that runs immediately still removes them.
        running.add(task);
        pending.add(result);
        ScheduledFuture<?> timeoutTask = timeoutWorker.schedule(() -> {
            // Only the first completion counts: if enumeration already finished,
            // completeExceptionally returns false and nothing is cancelled; otherwise the result
            // fails with TimeoutException and the worker is interrupted.
            if (result.completeExceptionally(new TimeoutException("Windows camera search timed out"))) {
                task.cancel(true);
            }
        }, timeout.toMillis(), TimeUnit.MILLISECONDS);
        result.whenComplete((value, error) -> {
            // Runs for every outcome: the timer is cancelled without interruption, and both
            // tracking sets drop this scan.
            timeoutTask.cancel(false);
            running.remove(task);
            pending.remove(result);
        });
        return result;
    }

    @FunctionalInterface
    public interface DeviceEnumerator { List<DetectedDevice> devices() throws Exception; }
    public record DetectedDevice(String driverId, String name, boolean inUse) {
        public DetectedDevice {
            // Null driver ids become empty and names are trimmed, with null or blank names
            // becoming "Windows camera", so the sort and key code can call isBlank and toLowerCase
            // without null checks.
            driverId = driverId == null ? "" : driverId.trim();
            name = name == null || name.isBlank() ? "Windows camera" : name.trim();
        }
    }

    static boolean infrared(String name) {
        // Matches "ir" or "infrared" as whole words in any case, so "Integrated IR Camera" matches
        // and "Iris Webcam" does not.
        return name.toLowerCase(Locale.ROOT).matches(".*\\b(ir|infrared)\\b.*");
    }

    static String stableId(String source, int occurrence) {
        try {
            // Key and counter are separated by a NUL character so a key ending in digits cannot
            // run into the counter; the id is "windows-" followed by the first 10 digest bytes as
            // 20 hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((source + "\0" + occurrence).getBytes(StandardCharsets.UTF_8));
            return "windows-" + HexFormat.of().formatHex(digest, 0, 10);
        } catch (Exception impossible) { throw new IllegalStateException("SHA-256 is unavailable", impossible); }
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        // Waiting callers are failed first, then the enumerator is closed, which for the default
        // one kills a running helper process, then tasks are interrupted and both executors
        // stopped.
        pending.forEach(result -> result.completeExceptionally(
                new IllegalStateException("Windows camera discovery is closed")));
        pending.clear();
        if (enumerator instanceof AutoCloseable resource) {
            try { resource.close(); } catch (Exception ignored) { }
        }
        running.forEach(task -> task.cancel(true));
        running.clear();
        worker.shutdownNow();
        timeoutWorker.shutdownNow();
    }

    private static ExecutorService worker(String name) {
        return Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    private static ScheduledExecutorService timer(String name) {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Enumerates cameras through a separate helper Java process. */
    static final class SarxosEnumerator implements DeviceEnumerator, AutoCloseable {
        private volatile Process current;
        private volatile boolean closed;

        @Override
        public List<DetectedDevice> devices() throws Exception {
            if (closed) throw new IllegalStateException("Windows camera enumeration is closed");
            // The helper runs on java.exe from the current runtime, with the merged classpath and
            // the enumeration child class as its main class.
            Path javaExecutable = Path.of(System.getProperty("java.home"), "bin", "java.exe");
            Process process = new ProcessBuilder(javaExecutable.toString(), "-cp", helperClasspath(),
                    WindowsCameraEnumerationChild.class.getName()).start();
            // Published so close on another thread can kill the helper; the finally clears it only
            // while it still refers to this process.
            current = process;
            try {
                // Both streams are read on separate tasks while waiting, so a helper with a lot of
                // output cannot stall on a full pipe.
                CompletableFuture<byte[]> stdout = drain(process.getInputStream());
                CompletableFuture<byte[]> stderr = drain(process.getErrorStream());
                // The 8 second limit is below the default 10 second scan timeout, so a hung helper
                // normally ends with this error rather than the generic timeout.
                if (!process.waitFor(8, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    throw new TimeoutException("Windows camera enumeration helper timed out");
                }
                String output = new String(stdout.join(), StandardCharsets.UTF_8);
                String error = new String(stderr.join(), StandardCharsets.UTF_8);
                // A nonzero exit is reported with the trimmed standard error text when there is
                // any.
                if (process.exitValue() != 0) {
                    throw new IOException("Windows camera enumeration helper failed"
                            + (error.isBlank() ? "" : ": " + error.strip()));
                }
                List<DetectedDevice> devices = new ArrayList<>();
                for (String line : output.split("\\R")) {
                    // Only lines with the marker prefix count; the rest is split at the first
                    // colon into base64url driver id and name, lines without both parts are
                    // skipped, and every parsed device starts as not in use.
                    if (line.startsWith("ALNOMEX_CAMERA:")) {
                        String[] values = line.substring("ALNOMEX_CAMERA:".length()).split(":", 2);
                        if (values.length == 2) devices.add(new DetectedDevice(decode(values[0]), decode(values[1]), false));
                    }
                }
                // The helper runs separately and marks no device as in use, so cameras already
                // open in this process are flagged here.
                return mergeSameProcessOpenState(devices, openWrapperIds());
            } catch (InterruptedException e) {
                process.destroyForcibly(); Thread.currentThread().interrupt(); throw e;
            } finally {
                if (current == process) current = null;
            }
        }

        static List<DetectedDevice> mergeSameProcessOpenState(List<DetectedDevice> devices, Set<String> openIds) {
            // Builds new records: a device stays in use if it already was, and otherwise becomes
            // in use when its driver id is in openIds.
            return devices.stream()
                    .map(device -> new DetectedDevice(device.driverId(), device.name(),
                            device.inUse() || openIds.contains(device.driverId())))
                    .toList();
        }

        /** Reads the launcher's existing wrappers without opening or closing any camera. */
        private static Set<String> openWrapperIds() {
            WebcamDiscoveryService discovery = Webcam.getDiscoveryServiceRef();
            if (discovery == null) return Set.of();
            try {
                // Reads the discovery service's private webcams field; if it is missing,
                // inaccessible or not a List, the result is empty and no device is marked in use.
                Field cache = discovery.getClass().getDeclaredField("webcams");
                cache.setAccessible(true);
                Object value = cache.get(discovery);
                if (!(value instanceof List<?> wrappers)) return Set.of();
                Set<String> ids = new HashSet<>();
                for (Object wrapper : wrappers) {
                    if (wrapper instanceof Webcam webcam && webcam.isOpen()) ids.add(driverId(webcam.getDevice()));
                }
                return Set.copyOf(ids);
            } catch (ReflectiveOperationException | RuntimeException ignored) { return Set.of(); }
        }

        private static String decode(String value) {
            // The URL-safe alphabet has no colon, which lets the single colon split separate the
            // two fields; malformed input throws IllegalArgumentException, which propagates out of
            // devices and fails the scan.
            return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
        }

        private static CompletableFuture<byte[]> drain(InputStream stream) {
            return CompletableFuture.supplyAsync(() -> {
                try { return stream.readAllBytes(); } catch (IOException e) { throw new UncheckedIOException(e); }
            });
        }

        static String helperClasspath() {
            // java.class.path entries are made absolute and normalized, then file URLs from each
            // URLClassLoader up the context loader chain are added; the insertion-ordered set
            // drops exact duplicates and keeps the configured entries first.
            LinkedHashSet<String> entries = new LinkedHashSet<>();
            String configured = System.getProperty("java.class.path", "");
            for (String entry : configured.split(Pattern.quote(File.pathSeparator))) {
                if (!entry.isBlank()) entries.add(Path.of(entry).toAbsolutePath().normalize().toString());
            }
            for (ClassLoader loader = Thread.currentThread().getContextClassLoader(); loader != null; loader = loader.getParent()) {
                if (loader instanceof URLClassLoader urls) {
                    for (URL url : urls.getURLs()) {
                        if ("file".equalsIgnoreCase(url.getProtocol())) {
                            try { entries.add(Path.of(url.toURI()).toString()); } catch (Exception ignored) { }
                        }
                    }
                }
            }
            return String.join(File.pathSeparator, entries);
        }

        @Override
        public void close() {
            // closed rejects later calls, and killing the current process makes its pending
            // waitFor return early instead of waiting out the 8 seconds.
            closed = true;
            Process process = current;
            if (process != null) process.destroyForcibly();
        }

        static String driverId(WebcamDevice device) {
            try {
                // Calls getDeviceId reflectively; a null value gives an empty id, which makes
                // callers fall back to the name, and a missing or failing method returns the
                // device name.
                Object value = device.getClass().getMethod("getDeviceId").invoke(device);
                return value == null ? "" : value.toString();
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return device.getName();
            }
        }
    }
}
