package com.alnomex.server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

/** Chooses the host platform of the operating system this process runs on. */
final class HostPlatforms {
    private HostPlatforms() {}

    /**
     * Windows and macOS check their native helper. Other systems with POSIX files run the macOS
     * platform, which needs no native call, without that check.
     */
    static HostPlatform current(Path helper, Path root) throws IOException {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.startsWith("windows")) return new WindowsHostPlatform(helper);
        return new MacHostPlatform(helper, root, os.startsWith("mac"));
    }
}
