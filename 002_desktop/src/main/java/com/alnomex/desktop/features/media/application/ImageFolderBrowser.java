/*
 * Offers starting places and folder listings for an image picker. places builds a fixed list of
 * the home folder, four named folders and the file-system roots. On Windows the named folders come
 * from the system's known folders; on other systems they are taken directly under home. list reads
 * one directory and keeps subfolders plus supported image files that match a filter. It caps the
 * work and returns the folders first.
 */
package com.alnomex.desktop.features.media.application;

import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.KnownFolders;
import com.sun.jna.platform.win32.Shell32Util;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/** Lists starting places, folders and supported images for picking an image. */
public final class ImageFolderBrowser {

  public record Place(String name, Path path) {
    @Override
    public String toString() {
      return name;
    }
  }

  public List<Place> places() {
    Path home = Path.of(System.getProperty("user.home"));
    return places(
        home,
        folder -> {
          // On any other OS the folder is assumed to sit directly under home, for example
          // home/Pictures.
          if (!System.getProperty("os.name", "").startsWith("Windows")) {
            return home.resolve(folder);
          }
          Guid.GUID known =
              switch (folder) {
                case "Pictures" -> KnownFolders.FOLDERID_Pictures;
                case "Downloads" -> KnownFolders.FOLDERID_Downloads;
                case "Desktop" -> KnownFolders.FOLDERID_Desktop;
                default -> KnownFolders.FOLDERID_Documents;
              };
          return Path.of(Shell32Util.getKnownFolderPath(known));
        },
        Arrays.stream(File.listRoots()).map(File::toPath).toList());
  }

  /**
   * Taking the lookup and roots as arguments keeps the order fixed: home, then Pictures,
   * Downloads, Desktop, Documents, then each root. A lookup that throws, including a LinkageError
   * when the native library cannot load, falls back to home/name. A null result drops that entry.
   */
  static List<Place> places(Path home, Function<String, Path> knownFolder, List<Path> roots) {
    ArrayList<Place> places = new ArrayList<>();
    places.add(new Place("Home folder", home));
    for (String folder : List.of("Pictures", "Downloads", "Desktop", "Documents")) {
      Path path;
      try {
        path = knownFolder.apply(folder);
      } catch (RuntimeException | LinkageError unavailable) {
        path = home.resolve(folder);
      }
      if (path != null) {
        places.add(new Place(folder, path));
      }
    }
    roots.forEach(root -> places.add(new Place(root.toString(), root)));
    return List.copyOf(places);
  }

  public record Item(Path path, boolean directory) {
    public String name() {
      // A root such as / has no file name, so its full path is shown instead.
      return path.getFileName() == null ? path.toString() : path.getFileName().toString();
    }
  }

  public record Folder(Path path, List<Item> items, boolean truncated) {}

  public static boolean supported(Path path) {
    String name =
        path.getFileName() == null
            ? ""
            : path.getFileName().toString().toLowerCase(Locale.ROOT);
    // Matching is done on the lowercased name, so photo.JPG counts. A path without a file name
    // yields an empty string and is unsupported.
    return name.matches(".*\\.(jpg|jpeg|png|webp|gif)$");
  }

  public Folder list(Path requested, String query) throws IOException {
    // toRealPath resolves links and throws if the path does not exist, so the returned Folder
    // holds the resolved directory.
    Path directory = requested.toRealPath();
    if (!java.nio.file.Files.isDirectory(directory)) {
      throw new IOException("Choose a folder to browse.");
    }
    // A null or blank query leaves an empty filter, and contains matches every name against it.
    final String filter = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
    ArrayList<Item> items = new ArrayList<>();
    boolean truncated = false;
    int inspected = 0;
    try (DirectoryStream<Path> stream = java.nio.file.Files.newDirectoryStream(directory)) {
      for (Path path : stream) {
        if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedIOException("Folder loading cancelled.");
        }
        // The limit is checked before an entry is handled, so truncated means at least one entry
        // was left unread. That happens once 100,000 entries were examined or 1,000 items were
        // already collected.
        if (++inspected > 100_000 || items.size() >= 1_000) {
          truncated = true;
          break;
        }
        if (!path.getFileName().toString().toLowerCase(Locale.ROOT).contains(filter)) {
          continue;
        }
        try {
          if (java.nio.file.Files.isHidden(path)) {
            continue;
          }
          boolean folder = java.nio.file.Files.isDirectory(path);
          // Directories are always kept; other entries need a supported extension and must be
          // regular files.
          if (!folder && (!supported(path) || !java.nio.file.Files.isRegularFile(path))) {
            continue;
          }
          items.add(new Item(path, folder));
        } catch (IOException ignored) {
          // Skip inaccessible entries.
        }
      }
    }
    // Reversing the boolean order puts directories (true) before files, and each group is sorted
    // by name ignoring case.
    items.sort(
        Comparator.comparing(Item::directory)
            .reversed()
            .thenComparing(Item::name, String.CASE_INSENSITIVE_ORDER));
    return new Folder(directory, List.copyOf(items), truncated);
  }
}
