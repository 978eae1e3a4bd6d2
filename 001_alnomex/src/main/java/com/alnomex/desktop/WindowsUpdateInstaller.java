/*
 * Hands a downloaded Windows update to a separate helper executable that installs it after this
 * process exits. installation() derives and verifies the install layout from the jar this class
 * was loaded from, and unavailable() turns the release, OS and layout into a reason key, or null
 * when automatic installation applies. prepare() copies the installed helper into a
 * content-addressed cache under the updates folder, starts that copy, and waits for it to print
 * READY. The returned Handoff must then be committed, which sends GO, or closed, which destroys
 * the helper. prepareUpdatesDirectory() separately asks the installed helper to set up the updates
 * folder.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.branding.Branding;
import com.alnomex.desktop.updates.UpdateDownload;
import com.alnomex.desktop.updates.WorkstationUpdateCheck;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

final class WindowsUpdateInstaller {
    static final String HELPER = "AlnoMexUpdate.exe";

    record Installation(Path root, Path launcher, Path helper) {}

    /**
     * Uses LOCALAPPDATA when it is set and not blank, otherwise user.home/AppData/Local. Both
     * branches end in AlnoMex.com/Updates.
     */
    static Path updatesDirectory() {
        var local = System.getenv("LOCALAPPDATA");
        return local != null && !local.isBlank()
                ? Path.of(local, "AlnoMex.com", "Updates")
                : Path.of(System.getProperty("user.home"), "AppData", "Local", "AlnoMex.com", "Updates");
    }

    /**
     * Requires a verified installation. It passes the absolute, normalized folder to the helper
     * with its output discarded, and succeeds only if the helper exits with code 0 within 10
     * seconds.
     */
    static Path prepareUpdatesDirectory() throws Exception {
        var installed = installation();
        if (installed == null) {
            throw new IOException("The installed update helper is unavailable.");
        }
        var updates = updatesDirectory().toAbsolutePath().normalize();
        var process = new ProcessBuilder(
                installed.helper().toString(), "--prepare-update-root", updates.toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        try {
            // On timeout the || short-circuits, so exitValue is never read from a running process.
            // The finally block then kills the helper if it is still alive.
            if (!process.waitFor(10, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new IOException("The private update folder could not be prepared.");
            }
            return updates;
        } finally {
            if (process.isAlive()) process.destroyForcibly();
        }
    }

    static Installation installation() {
        try {
            // The code source location is the jar this class was loaded from. Any failure here,
            // such as a missing code source or a URI that is not a file path, is caught and gives
            // null.
            var source = Path.of(WindowsUpdateInstaller.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            return installation(source);
        } catch (Exception unavailable) {
            return null;
        }
    }

    /**
     * Accepts only root/app/alnomex-desktop.jar, with the launcher in root and the helper in
     * app. Any other layout, a symbolic link, or an I/O failure gives null rather than an
     * exception.
     */
    static Installation installation(Path source) {
        try {
            // Normalizing before taking parents keeps "." and ".." segments from shifting which
            // folders count as app and root.
            source = source.toAbsolutePath().normalize();
            var app = source.getParent();
            var root = app == null ? null : app.getParent();
            if (root == null
                    || !source.getFileName().toString().equals("alnomex-desktop.jar")) {
                return null;
            }
            var launcher = root.resolve(Branding.NAME + ".exe");
            var helper = app.resolve(HELPER);
            if (!regular(source)
                    || !regular(launcher)
                    || !regular(helper)
                    || Files.isSymbolicLink(app)
                    || Files.isSymbolicLink(root)) {
                return null;
            }
            // The real-path checks confirm that, once every path is resolved, app still sits
            // directly in root and each file directly in its expected folder. The returned paths
            // are the resolved ones.
            var realRoot = root.toRealPath();
            var realApp = app.toRealPath();
            if (!realApp.getParent().equals(realRoot)
                    || !source.toRealPath().getParent().equals(realApp)
                    || !launcher.toRealPath().getParent().equals(realRoot)
                    || !helper.toRealPath().getParent().equals(realApp)) {
                return null;
            }
            return new Installation(realRoot, launcher.toRealPath(), helper.toRealPath());
        } catch (Exception unavailable) {
            return null;
        }
    }

    static String unavailable(WorkstationUpdateCheck.Release release) {
        return unavailable(
                release, System.getProperty("os.name", ""), System.getProperty("os.version", ""), installation());
    }

    /**
     * The checks run in order and the first failure's key is returned. Null means automatic
     * installation can go ahead. For example, a release with no installer gives "noInstaller"
     * before the OS is looked at.
     */
    static String unavailable(
            WorkstationUpdateCheck.Release release, String os, String version, Installation installation) {
        if (release.installer() == null) return "noInstaller";
        if (!os.startsWith("Windows")
                || !release.platform().equals("windows")
                || !release.installer().format().equals("exe")) {
            return "manualInstaller";
        }
        try {
            // An IOException from compare, such as for a version it cannot read, is reported the
            // same way as an OS that is too old.
            if (WorkstationUpdateCheck.compare(version, release.installer().minimumOs()) < 0) {
                return "newerOsWindows";
            }
        } catch (IOException invalid) {
            return "newerOsWindows";
        }
        return installation == null ? "installLocationWindows" : null;
    }

    /**
     * The installation is re-read and checked again here, so installed is non-null past the check.
     * The helper that is launched is the cached copy, not the installed file. Any language other
     * than "fr" is sent as "en".
     */
    static Handoff prepare(UpdateDownload.Prepared prepared, String language) throws Exception {
        var installed = installation();
        if (unavailable(prepared.release(), System.getProperty("os.name", ""),
                        System.getProperty("os.version", ""), installed)
                != null) {
            throw new IOException("Automatic installation is unavailable here.");
        }
        var helper = cachedHelper(installed.helper(), updatesDirectory());

        var process = new ProcessBuilder(
                helper.toString(),
                "--update-after-exit",
                Long.toString(ProcessHandle.current().pid()),
                prepared.installer().toString(),
                prepared.release().installer().sha256(),
                language.equals("fr") ? "fr" : "en",
                installed.launcher().toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        var handoff = new Handoff(process);
        boolean ready = false;
        try {
            // The helper signals READY on its output once it is waiting for this process to exit.
            var reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.US_ASCII));
            // This polls ready() every 50 ms for up to 60 seconds and stops early if the helper
            // exits. That way a silent helper cannot hold this thread in readLine with no
            // deadline.
            var deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
            while (!reader.ready() && process.isAlive() && System.nanoTime() < deadline) {
                Thread.sleep(50);
            }
            // Fails if no output arrived in time, or if the first line is anything other than
            // exactly READY.
            if (!reader.ready() || !"READY".equals(reader.readLine())) {
                throw new IOException("The update could not be started.");
            }
            ready = true;
            return handoff;
        } finally {
            // On any failure, including exceptions, the helper is destroyed. On success it stays
            // running, and the caller owns it through the Handoff.
            if (!ready) handoff.close();
        }
    }

    /**
     * Caches the helper in updates/helpers as AlnoMexUpdate-<sha256>.exe. An existing copy is
     * reused only if its content still matches. Symbolic links at either folder are refused.
     */
    static Path cachedHelper(Path source, Path updates) throws Exception {
        if (!regular(source)) {
            throw new IOException("The installed update helper is unavailable.");
        }
        var helpers = updates.resolve("helpers");
        // The updates folder is checked before createDirectories. The helpers folder is checked
        // after it, because it may only now exist.
        if (Files.isSymbolicLink(updates)) {
            throw new IOException("The update folder is unavailable.");
        }
        Files.createDirectories(helpers);
        if (Files.isSymbolicLink(helpers)) {
            throw new IOException("The update folder is unavailable.");
        }
        var digest = digest(source);
        // The name embeds the lowercase SHA-256 of the source, so a changed helper gets a new file
        // instead of overwriting a copy another process may be running.
        var target = helpers.resolve("AlnoMexUpdate-" + digest + ".exe");
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            if (!regular(target) || !digest(target).equals(digest)) {
                throw new IOException("The cached update helper could not be verified.");
            }
            return target;
        }

        // The temporary file is created inside helpers itself, so the ATOMIC_MOVE stays within one
        // folder.
        var temporary = Files.createTempFile(helpers, ".helper-", ".tmp");
        var moved = false;
        try {
            Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING);
            if (!digest(temporary).equals(digest)) {
                throw new IOException("The update helper copy could not be verified.");
            }
            try {
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (FileAlreadyExistsException raced) {
                if (!regular(target) || !digest(target).equals(digest)) {
                    throw new IOException("The cached update helper could not be verified.");
                }
            }
            moved = true;
            return target;
        } finally {
            // After a clean move the temporary file is gone. After the raced case it still exists
            // and is deleted. After any failure, moved is false and it is deleted.
            if (!moved || Files.exists(temporary, LinkOption.NOFOLLOW_LINKS)) {
                Files.deleteIfExists(temporary);
            }
        }
    }

    /**
     * True only for a regular file that is not itself a symbolic link.
     */
    private static boolean regular(Path path) {
        return Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(path);
    }

    /**
     * Reads the file in 64 KiB chunks and returns the SHA-256 as 64 lowercase hex characters.
     */
    private static String digest(Path path) throws Exception {
        var digest = MessageDigest.getInstance("SHA-256");
        try (var input = Files.newInputStream(path)) {
            var buffer = new byte[65_536];
            int count;
            while ((count = input.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Owns the running helper after prepare. Once commit() succeeds, close() no longer kills it.
     */
    static final class Handoff implements AutoCloseable {
        private final Process process;
        private boolean committed;

        Handoff(Process process) {
            this.process = process;
        }

        /**
         * Fails if the helper has already exited. If the write or flush throws, committed stays
         * false, so a later close() still destroys the helper.
         */
        void commit() throws IOException {
            if (!process.isAlive()) {
                throw new IOException("The installer is no longer ready.");
            }
            process.getOutputStream().write("GO\n".getBytes(StandardCharsets.US_ASCII));
            process.getOutputStream().flush();
            // committed is set before the stream is closed, so a failure to close stdin does not
            // undo the commit.
            committed = true;
            try {
                process.getOutputStream().close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void close() {
            // A committed helper is left running to do the install after this process exits.
            if (committed) return;
            try {
                process.getOutputStream().close();
            } catch (IOException ignored) {
            }
            process.destroy();
        }
    }
}
