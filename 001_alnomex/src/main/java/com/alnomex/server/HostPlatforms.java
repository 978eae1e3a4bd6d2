package com.alnomex.server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

/** Chooses the host platform of the operating system this process runs on. */
final class HostPlatforms {
    private HostPlatforms() {}

    static HostPlatform current(Path helper, Path root) throws IOException {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.startsWith("windows")) return new WindowsHostPlatform(helper);
        if (os.startsWith("mac")) return new MacHostPlatform(helper, root);
        throw new IOException("The installed local host runs only on Windows and macOS.");
    }
}
