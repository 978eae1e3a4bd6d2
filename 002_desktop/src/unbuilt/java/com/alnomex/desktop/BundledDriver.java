/*
 * Describes a printer-driver installer shipped next to the application and read from a driver.json
 * manifest, and checks it before use. The manifest fields are validated, and the installer must
 * resolve to a regular file directly inside the manifest's directory. Its SHA-256 must also match
 * before it is opened. launch checks the model names against installed drivers and opens the
 * installer only when the check reports them missing. Inventory and Opener let the caller supply
 * the check and the way the file is opened.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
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
import java.util.Optional;

/** Local bundled-driver manifest and digest verification. */
record BundledDriver(String version, Path installer, String sha256, List<String> driverNames) {
    BundledDriver {
        // Immutable copy, so later changes to the caller's list do not reach the record;
        // List.copyOf rejects a null list or null names.
        driverNames = List.copyOf(driverNames);
    }

    /**
     * Empty on non-Windows systems and on any failure to locate or read the manifest, so a broken
     * bundle looks the same as no bundle.
     */
    static Optional<BundledDriver> available() {
        if (!LabelPrinting.windows()) {
            return Optional.empty();
        }
        try {
            // Parent of the running code's location, e.g. the folder holding the application jar;
            // the manifest is looked up in drivers/xprinter beneath it.
            Path app = Path.of(BundledDriver.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI()).getParent();
            return Optional.of(read(app.resolve("drivers/xprinter")));
        } catch (Exception ex) {
            return Optional.empty();
        }
    }

    static BundledDriver read(Path directory) throws IOException {
        JsonNode json = Json.MAPPER.readTree(directory.resolve("driver.json").toFile());
        String file = json.path("installer").asText("");
        String version = json.path("version").asText("");
        String hash = json.path("sha256").asText("");
        // The file name must start with a letter or digit, use only letters, digits, dots,
        // underscores, spaces and hyphens, and end in .exe or .msi in any case, so 'Setup 1.2.EXE'
        // passes and '../setup.exe' fails. The hash must be exactly 64 hex digits.
        if (!file.matches("[A-Za-z0-9][A-Za-z0-9._ -]*\\.(?i:exe|msi)") || version.isBlank()
                || !hash.matches("[a-fA-F0-9]{64}")) {
            throw new IOException("The bundled driver information is incomplete.");
        }
        JsonNode names = json.path("driverNames");
        if (!names.isArray() || names.isEmpty()) {
            throw new IOException("The bundled driver's supported model names are missing.");
        }
        List<String> driverNames = new ArrayList<>();
        for (JsonNode name : names) {
            if (!name.isTextual() || name.asText().isBlank()) {
                throw new IOException("The bundled driver's supported model names are incomplete.");
            }
            driverNames.add(name.asText().strip());
        }
        Path root = directory.toRealPath();
        // toRealPath follows links and fails if the file is absent; comparing the parent with the
        // real root rejects an installer that resolves outside the directory.
        Path installer = root.resolve(file).toRealPath();
        if (!installer.getParent().equals(root) || !Files.isRegularFile(installer)) {
            throw new IOException("The bundled installer could not be found.");
        }
        return new BundledDriver(version, installer, hash, driverNames);
    }

    void verify() throws IOException {
        try (InputStream input = Files.newInputStream(installer)) {
            // The file is hashed in 64 KiB blocks, so it is never loaded whole; the
            // case-insensitive compare accepts an upper-case manifest hash.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] block = new byte[65_536];
            int read;
            while ((read = input.read(block)) != -1) {
                digest.update(block, 0, read);
            }
            if (!HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(sha256)) {
                throw new IOException("The bundled driver file does not match this release. Reinstall the Shopwise.example app before installing the driver.");
            }
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException("Could not verify the driver.", ex);
        }
    }

    WindowsPrinterDrivers.Check installed() {
        return WindowsPrinterDrivers.check(driverNames);
    }

    WindowsPrinterDrivers.Check launch() throws IOException {
        if (!LabelPrinting.windows()) {
            throw new IOException("This bundled driver is for Windows.");
        }
        return launch(WindowsPrinterDrivers::check,
                path -> Desktop.getDesktop().open(path.toFile()));
    }

    WindowsPrinterDrivers.Check launch(Inventory inventory, Opener opener) throws IOException {
        // Verification runs first, so a file that fails the hash is never opened and no inventory
        // check runs.
        verify();
        WindowsPrinterDrivers.Check check = inventory.check(driverNames);
        // The installer is opened only when the check reports MISSING; the returned check reflects
        // the state before the installer ran.
        if (check.state() == WindowsPrinterDrivers.State.MISSING) {
            opener.open(installer);
        }
        return check;
    }

    @FunctionalInterface
    interface Inventory {
        WindowsPrinterDrivers.Check check(List<String> driverNames);
    }

    @FunctionalInterface
    interface Opener {
        void open(Path installer) throws IOException;
    }
}
