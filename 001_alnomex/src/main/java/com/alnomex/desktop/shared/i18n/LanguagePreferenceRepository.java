package com.alnomex.desktop.shared.i18n;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** The language chosen on this computer, kept as its code in the user folder. */
final class LanguagePreferenceRepository {
  private final Path file;

  LanguagePreferenceRepository(Path directory) {
    file = directory.resolve("language.txt");
  }

  boolean exists() {
    return Files.isRegularFile(file);
  }

  /** A file that cannot be read gives English, as an unknown code does. */
  LanguagePreference load() {
    try {
      return LanguagePreference.stored(Files.readString(file, StandardCharsets.UTF_8).trim());
    } catch (IOException unreadable) {
      return LanguagePreference.ENGLISH;
    }
  }

  void save(LanguagePreference preference) throws IOException {
    Files.createDirectories(file.getParent());
    Path temporary = Files.createTempFile(file.getParent(), ".language", ".tmp");
    try {
      Files.writeString(temporary, preference.code(), StandardCharsets.UTF_8);
      Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      Files.deleteIfExists(temporary);
    }
  }
}
