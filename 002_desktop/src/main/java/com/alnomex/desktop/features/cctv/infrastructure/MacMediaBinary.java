/*
 * Finds the ffmpeg and ffprobe executables shipped inside the Mac app by walking up from the
 * running jar's location. Every failure surfaces as the same Failure carrying one user-facing
 * message, whether the tool name is unknown or the file is missing, a symlink or not executable.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;

final class MacMediaBinary {
    private MacMediaBinary() {
    }

    static Path ffmpeg() throws IOException {
        return bundled("ffmpeg");
    }

    static Path ffprobe() throws IOException {
        return bundled("ffprobe");
    }

    private static Path bundled(String name) throws IOException {
        try {
            return at(Path.of(MacMediaBinary.class
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI()), name);
        } catch (URISyntaxException | NullPointerException error) {
            // getCodeSource() can return null, so a null location ends here like an unparsable
            // one.
            throw missing();
        }
    }

    /**
     * For a jar at a/b/app.jar the result is a/MacOS/ffmpeg, so the jar must be a regular file
     * with two parent levels above it.
     */
    static Path at(Path jar, String name) throws IOException {
        if (!name.equals("ffmpeg") && !name.equals("ffprobe")) throw missing();
        if (!Files.isRegularFile(jar) || jar.getParent() == null || jar.getParent().getParent() == null) {
            throw missing();
        }
        Path tool = jar.getParent().getParent().resolve("MacOS/" + name);
        if (!Files.isRegularFile(tool)
                || Files.isSymbolicLink(tool)
                || !Files.isExecutable(tool)) throw missing();
        return tool;
    }

    static final class Failure extends IOException {
        Failure(String message) {
            super(message);
        }
    }

    static IOException missing() {
        return new Failure("Video support could not start. Open the installed Mac app, or install the latest Mac version and try again.");
    }
}
