package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** Verified printer-driver bundle found beside the installed application. */
record BundledDriver(
        String version,
        Path installer,
        String sha256,
        List<String> driverNames
) {
    private static final String PREFIX = "desktop.bundledDriver.";

    /** Localized failure while reading, verifying or launching the bundled driver. */
    static final class Problem extends IOException implements LocalizedProblem {
        private final UiText text;

        /** Creates one stable operator message. */
        Problem(UiText text) {
            // The exception message is always English for logs; uiText carries the key for
            // localized display.
            super(text.render(Locale.ENGLISH));
            this.text = text;
        }

        /** Creates one stable operator message with its underlying cause. */
        Problem(UiText text, Throwable cause) {
            super(text.render(Locale.ENGLISH), cause);
            this.text = text;
        }

        @Override public UiText uiText() { return text; }
    }

    /** Copies the driver names into an immutable list. */
    BundledDriver {
        driverNames = List.copyOf(driverNames);
    }

    /** Finds the installer under the application directory. */
    static Optional<BundledDriver> available() {
        // Off Windows no bundle is offered. Any failure to locate or read the manifest also yields
        // empty rather than an error.
        if (!LabelPrinting.windows()) return Optional.empty();
        try {
            // The code source is the jar or class directory; its parent is taken as the
            // application directory holding drivers/xprinter.
            Path source = Path.of(BundledDriver.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            return Optional.of(read(source.getParent().resolve("drivers/xprinter")));
        } catch (Exception ex) {
            return Optional.empty();
        }
    }

    /** Reads and validates the packaged manifest with a resolved real-path containment check. */
    static BundledDriver read(Path directory) throws IOException {
        JsonNode node = Json.MAPPER.readTree(directory.resolve("driver.json").toFile());
        String installer = node.path("installer").asText("");
        String version = node.path("version").asText("");
        String sha256 = node.path("sha256").asText("");
        // The installer must be a bare file name starting with a letter or digit and ending in
        // .exe or .msi in any case. No path separators are allowed, and sha256 must be exactly 64
        // hex digits.
        if (!installer.matches("[A-Za-z0-9][A-Za-z0-9._ -]*\\.(?i:exe|msi)")
                || version.isBlank() || !sha256.matches("[a-fA-F0-9]{64}")) {
            throw issue("theBundledDriverInformationIsIncomplete");
        }
        JsonNode configuredDrivers = node.path("driverNames");
        if (!configuredDrivers.isArray() || configuredDrivers.isEmpty()) {
            throw issue("theBundledDriverSSupportedModelNamesAreMissing");
        }
        List<String> driverNames = new ArrayList<>();
        for (JsonNode candidate : configuredDrivers) {
            if (!candidate.isTextual() || candidate.asText().isBlank()) {
                throw issue("theBundledDriverSSupportedModelNamesAreIncomplete");
            }
            // Names are stripped of surrounding whitespace; duplicates are kept.
            driverNames.add(candidate.asText().strip());
        }
        // Using the real path of the directory lets the containment checks below compare like with
        // like when the directory itself is a link.
        Path root = directory.toRealPath();
        Path file = root.resolve(installer).normalize();
        // The normalized installer must sit directly in the driver directory, not in a
        // subdirectory.
        if (!root.equals(file.getParent()) || !Files.isRegularFile(file)) {
            throw issue("theBundledInstallerCouldNotBeFound");
        }
        // Checking again after resolving the installer's own real path rejects a link inside the
        // directory that points elsewhere.
        Path packaged = file.toRealPath();
        if (!root.equals(packaged.getParent())) throw issue("theBundledInstallerCouldNotBeFound");
        return new BundledDriver(version, packaged, sha256, driverNames);
    }

    /** Checks the installer's SHA-256 hash against the manifest. */
    void verify() throws IOException {
        // Reads in 64 KiB chunks, so the whole installer is never held in memory.
        try (InputStream stream = Files.newInputStream(installer)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65_536];
            int count;
            while ((count = stream.read(buffer)) != -1) digest.update(buffer, 0, count);
            // Case is ignored because the manifest accepts upper- or lower-case hex.
            if (!HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(sha256)) {
                throw issue("theBundledDriverFileDoesNotMatchThisReleaseReinstall");
            }
        } catch (NoSuchAlgorithmException ex) {
            throw issue("couldNotVerifyTheDriver", ex);
        }
    }

    /** Checks which of the supported drivers are installed. */
    WindowsPrinterDrivers.Check installed() {
        return WindowsPrinterDrivers.check(driverNames);
    }

    /** On Windows, verifies the installer and opens it when no supported driver is installed. */
    WindowsPrinterDrivers.Check launch() throws IOException {
        if (!LabelPrinting.windows()) {
            throw issue("thisBundledDriverIsForWindows");
        }
        return launch(WindowsPrinterDrivers::check, path -> Desktop.getDesktop().open(path.toFile()));
    }

    /** Verifies the installer, then opens it only if the driver inventory reports it missing. */
    WindowsPrinterDrivers.Check launch(Inventory inventory, Opener opener) throws IOException {
        // Verification comes first, so a mismatched installer fails even when a supported driver
        // is already installed.
        verify();
        WindowsPrinterDrivers.Check inventoryCheck = inventory.check(driverNames);
        // The installer opens only for MISSING; every other state is returned without launching
        // anything.
        if (inventoryCheck.state() == WindowsPrinterDrivers.State.MISSING) opener.open(installer);
        return inventoryCheck;
    }

    /** Checks which of the named drivers are installed. */
    @FunctionalInterface
    interface Inventory {
        WindowsPrinterDrivers.Check check(List<String> names);
    }

    /** Opens the installer. */
    @FunctionalInterface
    interface Opener {
        void open(Path installer) throws IOException;
    }

    private static Problem issue(String suffix) {
        return new Problem(UiText.key(PREFIX + suffix));
    }

    private static Problem issue(String suffix, Throwable cause) {
        return new Problem(UiText.key(PREFIX + suffix), cause);
    }
}
