/*
 * Selects the macOS or the Windows CCTV services and runtime from the os.name system property.
 * Every operating system that is not recognised as macOS takes the Windows branch. Each factory
 * overload forwards its arguments unchanged to the chosen platform class.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.CctvServices;

import java.nio.file.Path;
import java.util.Locale;

public final class CctvPlatforms {

    private CctvPlatforms() {}

    public static boolean mac() {
        // If os.name is lowercased and begins with "mac", for example "Mac OS X", this returns
        // true; a missing property becomes "" and therefore returns false.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
    }

    public static LocalCctvRuntime runtime(Path dataDirectory) {
        // Off macOS, a plain LocalCctvRuntime is built directly from the given directory.
        return mac() ? MacLocalCctvServices.runtime(dataDirectory) : new LocalCctvRuntime(dataDirectory);
    }

    public static CctvServices create() {
        // In the no-argument form, only the macOS branch derives a data directory here; the
        // Windows factory is called with no path at all.
        if (!mac()) return WindowsLocalCctvServices.create();
        // An absent or blank alnomex.dataDir falls back to ~/.alnomex-desktop/cctv.
        // Otherwise the cctv subdirectory of that directory is used.
        String dataDir = System.getProperty("alnomex.dataDir", "");
        Path cctvDir = dataDir.isBlank()
                ? Path.of(System.getProperty("user.home"), ".alnomex-desktop", "cctv")
                : Path.of(dataDir).resolve("cctv");
        return MacLocalCctvServices.create(cctvDir);
    }

    public static CctvServices create(Path dataDirectory) {
        return mac()
                ? MacLocalCctvServices.create(dataDirectory)
                : WindowsLocalCctvServices.create(dataDirectory);
    }

    /**
     * The runtime and the authorization flag are passed through as they are.
     */
    public static CctvServices create(
            Path dataDirectory, LocalCctvRuntime runtime, boolean workerControlAuthorized
    ) {
        return mac()
                ? MacLocalCctvServices.create(dataDirectory, runtime, workerControlAuthorized)
                : WindowsLocalCctvServices.create(dataDirectory, runtime, workerControlAuthorized);
    }
}
