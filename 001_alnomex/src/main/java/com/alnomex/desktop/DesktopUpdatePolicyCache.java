package com.alnomex.desktop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Keeps the last signed update rule of each environment in a file, so a sign-in that carries no
 * rule still meets the one seen before. The epoch changes on every sign-in and sign-out; a rule
 * resolved under an older epoch is used but not kept.
 */
final class DesktopUpdatePolicyCache {
    private final Path file;
    private final Properties kept = new Properties();
    private long epoch;

    DesktopUpdatePolicyCache(Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            try (InputStream input = Files.newInputStream(file)) {
                kept.load(input);
            } catch (IOException | IllegalArgumentException unreadable) {
                kept.clear();
            }
        }
    }

    synchronized long epoch() {
        return epoch;
    }

    synchronized long invalidate() {
        return ++epoch;
    }

    synchronized DesktopUpdateRule resolve(String environment, DesktopUpdateRule signed, long expectedEpoch) {
        if (signed == null) {
            String minimum = kept.getProperty(environment);
            return minimum == null ? null : new DesktopUpdateRule(minimum);
        }
        if (expectedEpoch == epoch && !signed.minimumVersion().equals(kept.getProperty(environment))) {
            kept.setProperty(environment, signed.minimumVersion());
            try {
                Files.createDirectories(file.toAbsolutePath().getParent());
                Path staged = file.resolveSibling(file.getFileName() + ".tmp");
                try (OutputStream output = Files.newOutputStream(staged)) {
                    kept.store(output, null);
                }
                Files.move(staged, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException unsaved) {
                // The rule still holds for this run; the next signed sign-in saves it again.
            }
        }
        return signed;
    }
}
