package com.alnomex.desktop.features.cctv.infrastructure;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/** Describes the Mac volume that holds a recording folder. */
final class MacRecordingVolume {
    private static final Pattern INTERNAL = Pattern.compile("<key>Internal</key>\\s*<true/>");

    private MacRecordingVolume() {
    }

    @FunctionalInterface
    interface Inspector {
        Info inspect(Path path) throws Exception;
    }

    /**
     * identity names the mounted volume, so a disk swapped in under the same path compares
     * unequal. free is the unallocated space, usable what this user may still write.
     */
    record Info(String identity, String type, boolean internal, boolean writable, long free,
            long usable) {
    }

    static Info inspect(Path path) throws Exception {
        FileStore store = Files.getFileStore(path);
        Object device = Files.getAttribute(path, "unix:dev");
        return new Info(store.name() + "#" + device, store.type(), internal(store.name()),
                !store.isReadOnly(), store.getUnallocatedSpace(), store.getUsableSpace());
    }

    /** Asks diskutil whether the device is built into this Mac; any doubt counts as external. */
    private static boolean internal(String device) throws Exception {
        if (!device.startsWith("/dev/")) return false;
        Process process = new ProcessBuilder("/usr/sbin/diskutil", "info", "-plist", device)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            CompletableFuture<byte[]> reading = CompletableFuture.supplyAsync(() -> {
                try {
                    return process.getInputStream().readNBytes(256 * 1024);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            if (!process.waitFor(5, TimeUnit.SECONDS)) throw new IOException("The drive check took too long.");
            byte[] output = reading.get(5, TimeUnit.SECONDS);
            return process.exitValue() == 0
                    && INTERNAL.matcher(new String(output, StandardCharsets.UTF_8)).find();
        } finally {
            process.destroyForcibly();
        }
    }
}
