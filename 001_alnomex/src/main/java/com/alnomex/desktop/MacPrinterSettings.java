package com.alnomex.desktop;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Opens Printers & Scanners in macOS System Settings, where Mac printers are added and checked. */
final class MacPrinterSettings {
    static boolean available() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
    }

    /** Waits up to 15 seconds for the system's open command and fails on a non-zero exit. */
    void open() throws IOException {
        Process process = new ProcessBuilder("/usr/bin/open",
                "x-apple.systempreferences:com.apple.Print-Scanner-Settings.extension")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            if (!process.waitFor(15, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("System Settings did not open in time.");
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException("Opening System Settings was interrupted.", ex);
        }
        if (process.exitValue() != 0) throw new IOException("System Settings could not be opened.");
    }
}
