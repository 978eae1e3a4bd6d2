/*
 * Obtains a size- and SHA-256-checked copy of a printer-driver installer for a catalog package,
 * then runs it. Preparation looks for a source in a fixed order: a matching file already in the
 * package's cache folder, a caller-supplied or bundled file, and finally a zip archive fetched
 * over HTTPS from approved hosts, from which one entry is extracted. Intermediate data goes to
 * temporary ".part" files in the same folder and is renamed into place only after it passes the
 * checks. Preparation and setup both take a non-blocking lock on a "setup.lock" file in the
 * package folder, so a second caller fails at once instead of waiting. A shared AtomicBoolean lets
 * the caller cancel between buffer reads.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.operatingmode.NetworkScope;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Installs receipt-printer drivers from the official vendor package.
 *
 * <p>
 * Downloads are restricted to the manufacturer's HTTPS hosts and checked
 * against the expected size and SHA-256 hash before use.
 */
class DriverInstaller {
    /**
     * Root folder of the cache; each package gets a subfolder named by its id that holds the
     * installer, the downloaded archive and the lock file.
     */
    private final Path cache;
    /**
     * Read once at the start of each download, so a supplier swapped in later only affects
     * downloads that start afterwards.
     */
    private Supplier<NetworkScope> network = NetworkScope::cloudEntry;

    void network(Supplier<NetworkScope> network) {
        // Rejects null here so that download never calls get on a missing supplier.
        this.network = Objects.requireNonNull(network);
    }

    /**
     * Received and total are byte counts; both are zero for steps with no byte count, such as
     * checking the saved installer.
     */
    record Progress(String message, long received, long total) {
    }

    /**
     * Outcomes of install: ALREADY_PRESENT when the driver inventory already reports the model's
     * drivers, so setup is not run; RESTART_NEEDED for the two restart exit codes; SETUP_FINISHED
     * for exit code zero.
     */
    enum Installed {
        ALREADY_PRESENT, SETUP_FINISHED, RESTART_NEEDED
    }

    DriverInstaller(Path cache) {
        this.cache = cache;
    }

    boolean windows() {
        return LabelPrinting.windows();
    }

    WindowsPrinterDrivers.Snapshot inventory() {
        return WindowsPrinterDrivers.inventory();
    }

    boolean supported(DriverCatalog.Package pkg) {
        // Null-safe, so callers can pass a package that was not found in the catalog.
        return pkg != null && pkg.supportedSystem();
    }

    boolean hasInstaller(DriverCatalog.Package pkg) {
        // Only tests that a file exists, either in the cache or bundled with the app; size and
        // hash are still checked later by obtain or install.
        return pkg != null && (Files
                .isRegularFile(this.cache.resolve(pkg.id()).resolve(pkg.installer()))
                || bundled(pkg) != null);
    }

    Path prepare(DriverCatalog.Package pkg, Path imported, AtomicBoolean cancelled,
            Consumer<Progress> progress) throws IOException {
        // Rejects an unsupported package before any folder is created or any lock is taken.
        if (!supported(pkg)) {
            throw new IOException(
                    "This driver package does not support this computer. Use your printer manufacturer's downloads.");
        }
        return obtain(pkg, imported, cancelled, progress);
    }

    /**
     * Returns the path of the verified installer inside the package's cache folder, reusing the
     * cached copy or archive when it still matches.
     */
    Path obtain(DriverCatalog.Package pkg, Path imported, AtomicBoolean cancelled,
            Consumer<Progress> progress) throws IOException {
        var folder = this.cache.resolve(pkg.id());
        Files.createDirectories(folder);
        // The lock file is created if needed and left in place; the channel is closed by
        // try-with-resources after the lock is released.
        try (var channel = FileChannel.open(folder.resolve("setup.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            FileLock lock;
            try {
                // tryLock returns null when another process holds the lock and throws
                // OverlappingFileLockException when this JVM already holds it, and both cases are
                // reported as busy.
                lock = channel.tryLock();
            } catch (OverlappingFileLockException ex) {
                lock = null;
            }
            if (lock == null)
                throw new IOException("This driver is already being prepared in another window.");
            try {
                var installer = folder.resolve(pkg.installer());
                progress.accept(new Progress("Checking saved printer software…", 0, 0));
                // A cached installer from an earlier run that still has the right size and hash is
                // returned at once, without copying or network access.
                if (matches(installer, pkg.installerBytes(), pkg.installerSha256(), cancelled))
                    return installer;
                // An imported file takes precedence over a bundled one; the network is used only
                // when neither exists.
                var source = imported != null ? imported : bundled(pkg);
                if (source != null) {
                    // The source is checked before copying so a wrong file fails early, and the
                    // copy is checked again because the source can change between the two reads.
                    verify(source, pkg.installerBytes(), pkg.installerSha256(), cancelled);
                    // The temporary file lives in the same folder as the target, which lets move
                    // use an atomic rename.
                    var temporary = Files.createTempFile(folder, "import-", ".part");
                    try {
                        Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING);
                        verify(temporary, pkg.installerBytes(), pkg.installerSha256(), cancelled);
                        move(temporary, installer);
                        return installer;
                    } finally {
                        Files.deleteIfExists(temporary);
                    }
                }
                // Packages that cannot be downloaded end here when no local file was given or
                // bundled.
                if (!pkg.downloadable())
                    throw new IOException(
                            "Choose your Xprinter V8.2 installer file, or use the official current driver download.");
                Path archive = folder.resolve("download.zip");
                // An archive left by an earlier run is reused only if its size and hash still
                // match; otherwise it is downloaded again into a fresh temporary file.
                if (!matches(archive, pkg.bytes(), pkg.sha256(), cancelled)) {
                    var partial = Files.createTempFile(folder, "download-", ".part");
                    try {
                        download(pkg, partial, cancelled, progress);
                        progress.accept(new Progress("Checking the download…", pkg.bytes(), pkg.bytes()));
                        verify(partial, pkg.bytes(), pkg.sha256(), cancelled);
                        move(partial, archive);
                    } finally {
                        Files.deleteIfExists(partial);
                    }
                }
                var temporary = Files.createTempFile(folder, "driver-", ".part");
                try {
                    try (var zip = new ZipFile(archive.toFile())) {
                        ZipEntry entry = zip.getEntry(pkg.entry());
                        // The entry's declared size must equal the expected installer size before
                        // any byte is extracted, and a missing or directory entry is rejected the
                        // same way.
                        if (entry == null || entry.isDirectory()
                                || entry.getSize() != pkg.installerBytes())
                            throw new IOException(
                                    "The official package has changed. The installer was not opened.");
                        try (var input = zip.getInputStream(entry);
                                var output = Files.newOutputStream(temporary)) {
                            // copy enforces the exact installer length; no progress is reported
                            // during extraction.
                            copy(input, output, pkg.installerBytes(), cancelled, ignored -> {
                            });
                        }
                    }
                    verify(temporary, pkg.installerBytes(), pkg.installerSha256(), cancelled);
                    move(temporary, installer);
                    // The archive is removed only after the installer has been moved into place,
                    // so a failed extraction can retry from the saved archive.
                    Files.deleteIfExists(archive);
                    return installer;
                } finally {
                    Files.deleteIfExists(temporary);
                }
            } finally {
                // Released before the channel closes, on success and on every failure path.
                lock.release();
            }
        }
    }

    Installed install(DriverCatalog.Model model, DriverCatalog.Package pkg, Path installer)
            throws IOException {
        if (!supported(pkg))
            throw new IOException("Use this driver on a supported Windows computer.");
        // Same lock file as preparation, so only one window runs setup for a package.
        try (var setup = FileChannel.open(installer.getParent().resolve("setup.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            FileLock setupLock;
            try {
                setupLock = setup.tryLock();
            } catch (OverlappingFileLockException busy) {
                setupLock = null;
            }
            if (setupLock == null)
                throw new IOException("Printer setup is already running in another window.");
            try {
                // Uses a fresh flag, so this check cannot be cancelled; it re-hashes the installer
                // because the file may have changed since preparation.
                verify(installer, pkg.installerBytes(), pkg.installerSha256(),
                        new AtomicBoolean());
                var inventory = inventory().check(model.driverNames());
                if (inventory.state() == WindowsPrinterDrivers.State.INSTALLED)
                    return Installed.ALREADY_PRESENT;
                // Any inventory state other than INSTALLED or MISSING stops setup rather than risk
                // a duplicate install.
                if (inventory.state() != WindowsPrinterDrivers.State.MISSING)
                    throw new IOException(
                            "We couldn't check existing drivers. Check the Windows print service, then try again.");
                verifyPublisher(installer);
                // The inventory is read again after the signature check, so drivers that appeared
                // in the meantime still yield ALREADY_PRESENT instead of a second setup run.
                inventory = inventory().check(model.driverNames());
                if (inventory.state() == WindowsPrinterDrivers.State.INSTALLED)
                    return Installed.ALREADY_PRESENT;
                if (inventory.state() != WindowsPrinterDrivers.State.MISSING)
                    throw new IOException(
                            "Driver check unavailable. Check again before setup.");
                int exit = runInstaller(installer);
                // The two exit codes here are reported as RESTART_NEEDED; zero means finished, and
                // any other code is an error.
                if (exit == 3010 || exit == 1641)
                    return Installed.RESTART_NEEDED;
                if (exit != 0)
                    throw new IOException(
                            "Printer setup closed without completing. You can continue setup using the saved download.");
                return Installed.SETUP_FINISHED;
            } finally {
                setupLock.release();
            }
        }
    }

    /**
     * Thin wrappers over WindowsTools as non-private instance methods, so a subclass can replace
     * them.
     */
    void verifyPublisher(Path installer) throws IOException {
        WindowsTools.verifySignature(installer);
    }

    int runInstaller(Path installer) throws IOException {
        return WindowsTools.install(installer);
    }

    void settings() throws IOException {
        WindowsTools.printerSettings();
    }

    void browse(URI uri) throws IOException {
        // Only https addresses are opened; an http or file URI is refused before contacting the
        // desktop.
        if (!"https".equals(uri.getScheme()))
            throw new IOException("Use the official secure download page.");
        try {
            Desktop.getDesktop().browse(uri);
        } catch (UnsupportedOperationException | SecurityException ex) {
            throw new IOException("Open the manufacturer's download page in your browser: " + uri,
                    ex);
        }
    }

    /**
     * Looks for the installer shipped next to the application: it takes the folder containing the
     * code source, then tries drivers/<package id> and two fixed fallback names. A bundle counts
     * only if its recorded hash equals the package's installer hash, compared case-insensitively.
     * Any exception yields null, so a failed lookup just means no bundled source.
     */
    private static Path bundled(DriverCatalog.Package pkg) {
        try {
            Path app = Path
                    .of(DriverInstaller.class.getProtectionDomain().getCodeSource().getLocation()
                            .toURI())
                    .getParent();
            for (String id : List.of(pkg.id(), "xprinter", "receipt")) {
                Path root = app.resolve("drivers").resolve(id);
                if (!Files.isRegularFile(root.resolve("driver.json")))
                    continue;
                BundledDriver bundle = BundledDriver.read(root);
                if (bundle.sha256().equalsIgnoreCase(pkg.installerSha256()))
                    return bundle.installer();
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    private void download(DriverCatalog.Package pkg, Path destination, AtomicBoolean cancelled,
            Consumer<Progress> progress) throws IOException {
        var scope = this.network.get();
        URI current = pkg.url();
        HttpURLConnection connection = null;
        try {
            // Redirects are followed by hand so each hop can be checked. redirectCount is 0 to 3
            // for the first four redirects; a fifth redirect response, or one without a Location
            // header, fails.
            for (int redirectCount = 0;; redirectCount++) {
                check(cancelled);
                // Every address, including the first, is compared against the package's original
                // URL rather than the previous hop.
                if (!allowed(pkg.url(), current))
                    throw new IOException(
                            "The download moved outside the approved manufacturer's site.");
                // Every hop re-checks that driver downloads are permitted.
                scope.require(NetworkScope.Purpose.DRIVER_DOWNLOAD);
                connection = (HttpURLConnection) current.toURL().openConnection();
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(15_000);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent",
                        "AlnoMex.com-Printer-Setup/1.0");
                int code = connection.getResponseCode();
                // The loop ends at the first response outside the 3xx range; only 200 is then
                // accepted.
                if (code < 300 || code > 399)
                    break;
                String location = connection.getHeaderField("Location");
                if (redirectCount >= 4 || location == null)
                    throw new IOException("The driver's download address could not be resolved.");
                // A relative Location header is resolved against the address that returned it.
                current = current.resolve(location);
                connection.disconnect();
            }
            if (connection.getResponseCode() != 200)
                throw new IOException(
                        "We couldn't download the driver. Try again or open the manufacturer's website.");
            long declared = connection.getContentLengthLong();
            // A declared length of -1 means the server did not send one, so only a known,
            // different length is rejected here; copy still enforces the exact size.
            if (declared >= 0 && declared != pkg.bytes())
                throw new IOException(
                        "The official package has changed. Use the manufacturer's website or an updated app.");
            progress.accept(new Progress("Downloading printer software…", 0, pkg.bytes()));
            try (var input = connection.getInputStream();
                    var output = Files.newOutputStream(destination)) {
                // One-element array so the lambda can update the last report time; reports are
                // limited to one per 150 ms, and the final byte count is always reported.
                long[] reported = {0};
                copy(input, output, pkg.bytes(), cancelled, bytes -> {
                    long now = System.nanoTime();
                    if (now - reported[0] > 150_000_000L || bytes == pkg.bytes()) {
                        reported[0] = now;
                        progress.accept(
                                new Progress("Downloading printer software…", bytes, pkg.bytes()));
                    }
                });
            }
        } finally {
            // Disconnects on every path, including the redirect and length checks that throw.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * A target is allowed only without user info and with a host. A loopback http source permits
     * only http targets on the same host and port. Otherwise the target must be https, on the
     * default port or 443, and on one of two fixed hosts; for example, an approved host on port
     * 8443 is refused.
     */
    static boolean allowed(URI source, URI target) {
        if (target.getUserInfo() != null || target.getHost() == null)
            return false;
        if ("http".equals(source.getScheme()) && "127.0.0.1".equals(source.getHost()))
            return "http".equals(target.getScheme()) && source.getHost().equals(target.getHost())
                    && source.getPort() == target.getPort();
        return "https".equals(target.getScheme())
                && (target.getPort() == -1 || target.getPort() == 443)
                && Set.of("www.xprintertech.com", "img5541.weyesimg.com").contains(target.getHost());
    }

    /**
     * Counts bytes as they arrive and throws as soon as the count passes expected, before writing
     * that chunk; for example, with expected 100, reads of 64 and then 40 give 104 and fail
     * without writing the 40. At end of stream the count must equal expected exactly.
     */
    private static void copy(InputStream input, OutputStream output, long expected,
            AtomicBoolean cancelled, LongConsumer progress) throws IOException {
        var buffer = new byte[65536];
        long received = 0;
        while (true) {
            check(cancelled);
            int read = input.read(buffer);
            if (read == -1)
                break;
            received += read;
            if (received > expected)
                throw new IOException("The download was larger than expected.");
            output.write(buffer, 0, read);
            progress.accept(received);
        }
        // Checked again after the end of stream, so a cancel during the last read is reported as a
        // cancellation rather than an interrupted download.
        check(cancelled);
        if (received != expected)
            throw new IOException("The download was interrupted. Try again to finish setup.");
    }

    static void verify(Path file, long expectedSize, String expectedSha256, AtomicBoolean cancelled)
            throws IOException {
        if (!matches(file, expectedSize, expectedSha256, cancelled))
            throw new IOException(
                    "This file doesn't match the selected driver. Choose the original installer or download it again.");
    }

    /**
     * Returns false for a missing file, a non-regular file, a symbolic link or a wrong size, and
     * hashes the content only once the size matches. The hex digest is compared case-insensitively
     * with the expected value.
     */
    private static boolean matches(Path file, long expectedSize, String expectedSha256,
            AtomicBoolean cancelled) throws IOException {
        check(cancelled);
        try {
            if (!Files.isRegularFile(file) || Files.isSymbolicLink(file)
                    || Files.size(file) != expectedSize)
                return false;
            try (var input = Files.newInputStream(file)) {
                var md = MessageDigest.getInstance("SHA-256");
                var buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    check(cancelled);
                    md.update(buffer, 0, read);
                }
                return HexFormat.of().formatHex(md.digest()).equalsIgnoreCase(expectedSha256);
            }
        } catch (NoSuchAlgorithmException ex) {
            // SHA-256 is a required algorithm on the Java platform, so this branch only wraps the
            // checked exception.
            throw new IOException("The download could not be verified.", ex);
        }
    }

    private static void check(AtomicBoolean cancelled) {
        // Throws an unchecked CancellationException that passes through the IOException
        // signatures; isInterrupted leaves the thread's interrupt flag set.
        if (cancelled.get() || Thread.currentThread().isInterrupted())
            throw new CancellationException("Download cancelled.");
    }

    /**
     * Replaces the target with an atomic rename when the file system supports it, and otherwise
     * falls back to a plain replacing move.
     */
    private static void move(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
