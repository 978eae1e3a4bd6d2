/*
 * Keeps the chosen appearance as one text file holding the enum name. load reads it back and save
 * replaces it through a temporary file in the same folder.
 */
package com.alnomex.desktop.shared.ui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** The appearance saved in the data folder. */
final class ThemePreferenceRepository {
    private final Path file;

    ThemePreferenceRepository(Path directory) {
        file = directory.resolve("appearance.txt");
    }

    /** Nothing saved, or a file that cannot be read, gives the light appearance. */
    Appearance load() {
        try {
            return Files.exists(file) ? Appearance.stored(Files.readString(file, StandardCharsets.UTF_8)) : Appearance.LIGHT;
        } catch (IOException unreadable) {
            return Appearance.LIGHT;
        }
    }

    void save(Appearance appearance) throws IOException {
        Files.createDirectories(file.getParent());
        Path temporary = Files.createTempFile(file.getParent(), ".appearance", ".tmp");
        try {
            Files.writeString(temporary, appearance.name(), StandardCharsets.UTF_8);
            // The move happens only after the whole name is written, so a failed write leaves the
            // earlier file untouched.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path is gone, so this only clears a leftover
            // when writing or moving failed.
            Files.deleteIfExists(temporary);
        }
    }
}
