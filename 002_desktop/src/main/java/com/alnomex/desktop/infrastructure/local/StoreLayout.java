/*
 * Maps a store key to an absolute directory and names the files inside it: the H2 database, media
 * folder and key file. It rejects paths that could break the H2 connection URL built from them,
 * and creates the directories with owner-only access where POSIX permissions are supported.
 */
package com.alnomex.desktop.infrastructure.local;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

public record StoreLayout(Path directory, StoreDatabaseKey key) {
  public StoreLayout {
    directory = directory.toAbsolutePath().normalize();
    var path = directory.toString();
    // A semicolon would end the path inside the H2 URL and start extra settings; a leading double
    // backslash is a network share path.
    if (path.contains(";") || path.contains("\n") || path.contains("\r")
        || path.startsWith("\\\\")) {
      throw new IllegalArgumentException(
          "Choose a local data folder without connection separators.");
    }
  }

  public static StoreLayout under(Path dataDirectory, StoreDatabaseKey key) {
    return new StoreLayout(
        dataDirectory.resolve("stores").resolve(key.directoryName()), key);
  }

  /**
   * Has no extension because H2 adds .mv.db, giving the databaseFile path.
   */
  public Path databaseBase() {
    return directory.resolve("business");
  }

  public Path databaseFile() {
    return directory.resolve("business.mv.db");
  }

  public Path mediaDirectory() {
    return directory.resolve("media");
  }

  public Path keyFile() {
    return directory.resolve("keys").resolve("database-key.json");
  }

  public void createDirectories() throws IOException {
    Files.createDirectories(directory);
    Files.createDirectories(mediaDirectory());
    // On file stores without POSIX support the permissions step is skipped.
    if (Files.getFileStore(directory).supportsFileAttributeView("posix")) {
      Files.setPosixFilePermissions(directory, PosixFilePermissions.fromString("rwx------"));
      Files.setPosixFilePermissions(
          mediaDirectory(), PosixFilePermissions.fromString("rwx------"));
    }
  }
}
