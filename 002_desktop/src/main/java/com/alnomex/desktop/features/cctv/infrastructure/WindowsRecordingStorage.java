/*
 * Probes a chosen recording folder on one daemon worker thread and reports the result as a
 * StorageSnapshot stamped with the injected clock. inspect hands the work to inspectNow, which
 * picks the path (defaultPath when the input is blank) and rejects network-share paths. It then
 * proves write and read-back with a temporary probe file, and classifies the volume by file-system
 * type, free-space reserve and whether it syncs online. Exceptions during the probe become
 * snapshots, while inspect calls after close fail the returned stage.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.RecordingStorage;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.StorageSnapshot;
import com.sun.jna.platform.win32.KnownFolders;
import com.sun.jna.platform.win32.Shell32Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Checks the selected recording folder and writes, reads, and removes a
 * temporary test file.
 *
 * <p>The check runs on a single background worker. Only fixed NTFS/ReFS
 * volumes are accepted, and a reserve of 10 GiB or 10% of the volume must stay
 * free. Network shares and folders that sync online are rejected.</p>
 */
public final class WindowsRecordingStorage
        implements RecordingStorage, AutoCloseable {
    /**
     * Lower bound of the reserve, which is the larger of this and a tenth of the volume, so it
     * decides on volumes up to 100 GiB.
     */
    private static final long TEN_GIB = 10L * 1024L * 1024L * 1024L;
    /**
     * Made absolute and normalized once here, so defaultPath can return it directly whenever the
     * Videos folder cannot be used.
     */
    private final Path localFallback;
    private final Clock clock;
    private final ExecutorService worker;
    /**
     * Volatile, so a close on another thread is seen by the next inspect call.
     */
    private volatile boolean closed;

    public WindowsRecordingStorage(Path dataDirectory) {
        this(dataDirectory, Clock.systemUTC());
    }

    /**
     * Lets package code supply the clock that stamps every snapshot; the public constructor uses
     * UTC system time.
     */
    WindowsRecordingStorage(Path dataDirectory, Clock clock) {
        this.localFallback = dataDirectory.resolve("recordings")
                .toAbsolutePath().normalize();
        this.clock = clock;
        // A single thread runs inspections one after another, so two probes never overlap, and the
        // daemon flag keeps it from holding the JVM open.
        this.worker = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "cctv-storage");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Windows Videos folder unless it syncs online, otherwise the app-data fallback. */
    public String defaultPath() {
        // Catching Throwable rather than Exception also covers errors raised while loading or
        // calling the native shell API.
        try {
            Path videos = Path.of(Shell32Util.getKnownFolderPath(
                    KnownFolders.FOLDERID_Videos)).toAbsolutePath().normalize();
            // A Videos folder in a synced location is skipped, so the default is not one that
            // inspectNow's synced check would reject.
            if (!synced(videos)) return videos.resolve("AlnoMex Security")
                    .toString();
        } catch (Throwable ignored) {
            // JNA or shell resolution failed; use the application data fallback.
        }
        return localFallback.toString();
    }

    @Override
    public CompletionStage<StorageSnapshot> inspect(
            CctvScope scope, long requestId, String displayPath) {
        // Once closed, the worker has been shut down, so a failed stage is returned instead of
        // submitting to it.
        if (closed) return CompletableFuture.failedFuture(
                new IllegalStateException("Recording storage is closed"));
        return CompletableFuture.supplyAsync(
                () -> inspectNow(scope, requestId, displayPath), worker);
    }

    StorageSnapshot inspectNow(
            CctvScope scope, long requestId, String displayPath) {
        // Null or blank input is replaced by defaultPath, so the snapshot path can differ from
        // what the caller passed.
        String selected = displayPath == null || displayPath.isBlank()
                ? defaultPath() : displayPath.trim();
        try {
            Path root = Path.of(selected).toAbsolutePath().normalize();
            if (!root.isAbsolute()) throw new IllegalArgumentException(
                    "Choose a full folder path.");
            // A path starting with two backslashes is a UNC network share, and it is rejected
            // before any folder is created or written.
            if (root.toString().startsWith("\\\\")) {
                return snapshot(requestId, StorageSnapshot.State.UNAVAILABLE,
                        root, 0, 0, 0,
                        "Choose a folder on this computer. Network storage is"
                                + " not supported yet.");
            }

            // Creates missing folders; together with the probe file this proves write access, so a
            // read-only location raises AccessDeniedException here or in createTempFile.
            Files.createDirectories(root);
            Path probe = Files.createTempFile(root,
                    ".alnomex-storage-", ".probe");
            try (FileChannel channel = FileChannel.open(probe,
                    StandardOpenOption.WRITE, StandardOpenOption.READ)) {
                byte[] expected = "AlnoMex storage check"
                        .getBytes(StandardCharsets.UTF_8);
                channel.write(ByteBuffer.wrap(expected));
                // Pushes data and metadata to the device before reading back, so the comparison
                // checks what reached storage.
                channel.force(true);
                channel.position(0);
                ByteBuffer actual = ByteBuffer.allocate(expected.length);
                // read returns -1 at end of file; if fewer bytes come back, the unfilled tail
                // stays zero and the comparison below fails.
                while (actual.hasRemaining() && channel.read(actual) >= 0) {
                    // Read until the buffer is full or the file ends.
                }
                if (!Arrays.equals(expected, actual.array())) {
                    throw new IOException("The storage check could not read"
                            + " back its test file.");
                }
            } finally {
                // Runs even when the write or comparison throws, so the probe is removed; a failed
                // delete propagates to the catch blocks.
                Files.deleteIfExists(probe);
            }

            FileStore volume = Files.getFileStore(root);
            String type = volume.type().toLowerCase(Locale.ROOT);
            // Only type names containing ntfs or refs pass; because this runs after the probe,
            // other volumes still get a probe file written and removed.
            if (!type.contains("ntfs") && !type.contains("refs")) {
                return snapshot(requestId, StorageSnapshot.State.UNAVAILABLE,
                        root, volume.getUnallocatedSpace(),
                        volume.getUsableSpace(), 0,
                        "Choose a fixed Windows NTFS or ReFS drive for reliable"
                                + " recordings.");
            }
            long total = volume.getTotalSpace();
            long free = volume.getUnallocatedSpace();
            long usable = volume.getUsableSpace();
            // Example: a 500 GiB volume needs 50 GiB kept free, while a 60 GiB volume's 6 GiB is
            // raised to the 10 GiB minimum.
            long reserve = Math.max(TEN_GIB, total / 10);
            StorageSnapshot.State state = usable <= reserve
                    ? StorageSnapshot.State.LOW_SPACE
                    : StorageSnapshot.State.AVAILABLE;
            // The shortfall adds one GiB of margin: with a 50 GiB reserve and 40 GiB usable, the
            // message asks to free 11 GB.
            String detail = state == StorageSnapshot.State.AVAILABLE
                    ? "Storage is ready · at least " + human(reserve)
                            + " stays free"
                    : "Recording needs more free space. Free "
                            + human(reserve - usable + (1024L
                                    * 1024L * 1024L)) + " or choose another drive.";
            // Checked after the space figures so they are still reported; UNAVAILABLE here
            // overrides both AVAILABLE and LOW_SPACE.
            if (synced(root)) {
                return snapshot(requestId, StorageSnapshot.State.UNAVAILABLE,
                        root, free, usable, reserve,
                        "This folder appears to sync online. Choose a local"
                                + " folder so security video stays on this computer.");
            }
            return snapshot(requestId, state, root, free, usable, reserve, detail);
        } catch (AccessDeniedException error) {
            // Path.of already succeeded on this text above, so parsing it again here does not
            // throw.
            return snapshot(requestId, StorageSnapshot.State.READ_ONLY,
                    Path.of(selected), 0, 0, 0,
                    "AlnoMex cannot write to this folder. Choose another folder"
                            + " or allow access.");
        } catch (Exception error) {
            // The selected text may not parse as a path, so it is reported as entered.
            return new StorageSnapshot(requestId, clock.instant(),
                    StorageSnapshot.State.UNAVAILABLE, selected, 0, 0, 0,
                    "This folder is unavailable. Reconnect the drive or choose"
                            + " another folder.");
        }
    }

    private StorageSnapshot snapshot(
            long request, StorageSnapshot.State state, Path path, long free,
            long usable, long reserve, String detail) {
        // Clamps negative figures to zero; failure paths pass zeros, so zero also means nothing
        // was measured.
        return new StorageSnapshot(request, clock.instant(), state,
                path.toString(), Math.max(0, free), Math.max(0, usable),
                Math.max(0, reserve), detail);
    }

    /**
     * Lower-cases the normalized path and looks for a backslash-delimited segment with the
     * sync-folder name, then checks whether the path lies under any of three sync-folder
     * environment variables, skipping unset or blank ones.
     */
    static boolean synced(Path path) {
        String value = path.toAbsolutePath().normalize().toString()
                .toLowerCase(Locale.ROOT);
        if (value.contains("\\onedrive\\")
                || value.endsWith("\\onedrive")) return true;
        for (String name : new String[] {
                "OneDrive", "OneDriveCommercial", "OneDriveConsumer"}) {
            String raw = System.getenv(name);
            if (raw == null || raw.isBlank()) continue;
            try {
                // Path.startsWith compares whole path elements, so a sibling folder whose name
                // merely begins with the variable's folder name does not match.
                if (path.startsWith(Path.of(raw).toAbsolutePath()
                        .normalize())) return true;
            } catch (Exception ignored) {
                // An invalid OneDrive environment value cannot prove a match.
            }
        }
        return false;
    }

    private static String human(long bytes) {
        // Divides by the bytes in one GiB but labels the result GB; 10 or more prints with no
        // decimals (11 GB), smaller values with one (1.5 GB).
        double gib = Math.max(0, bytes) / 1_073_741_824d;
        return (gib >= 10 ? String.format(Locale.ROOT, "%.0f", gib)
                : String.format(Locale.ROOT, "%.1f", gib)) + " GB";
    }

    @Override
    public void close() {
        // The flag is set first so new calls fail at once; shutdownNow interrupts a running probe,
        // and the interrupted FileChannel's IOException becomes an UNAVAILABLE snapshot.
        closed = true;
        worker.shutdownNow();
    }
}
