/*
 * Deletes one old recording file through libc calls made with JNA. It opens each directory from /
 * down to the file's parent one name at a time, never following a symbolic link, then checks the
 * file with fstatat. The file must be a regular file with the expected size and a modification
 * time before the cutoff. The path reported for the open parent must equal root plus the relative
 * parent, and a second stat must match the first. Only then does unlinkat remove the name. A
 * failed check returns false; a directory that cannot be opened, or an unlink that fails, throws
 * IOException.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Structure;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/** no-follow cleanup for CCTV recordings only. */
final class MacRecordingUnlink {
  private static final int DIRECTORY = 0x00100000;
  private static final int NOFOLLOW = 0x00000100;
  private static final int CLOEXEC = 0x01000000;
  private static final int NOFOLLOW_STAT = 0x00000020;
  private static final int GETPATH = 50;

  private MacRecordingUnlink() {}

  interface LibC extends Library {
    int open(String path, int flags);

    int openat(int directory, String path, int flags);

    int fstatat(int directory, String path, Stat64 stat, int flags);

    int unlinkat(int directory, String path, int flags);

    int fcntl(int directory, int command, Object... arguments);

    int close(int descriptor);
  }

  /**
   * Loaded when first used; on a runtime other than a 64-bit Mac that first use fails.
   */
  private static final class NativeCalls {
    static final LibC LIB = load();

    private static LibC load() {
      if (!Platform.isMac() || Native.POINTER_SIZE != 8) {
        throw new IllegalStateException("Mac recording maintenance requires a supported Mac runtime.");
      }
      return Native.load("c", LibC.class);
    }
  }

  @Structure.FieldOrder({"device", "mode", "links", "inode", "uid", "gid", "rdev", "times", "length", "blocks", "blockSize", "flags", "generation", "spare", "qspare"})
  public static class Stat64 extends Structure {
    public int device;
    public short mode;
    public short links;
    public long inode;
    public int uid;
    public int gid;
    public int rdev;
    public long[] times = new long[8];
    public long length;
    public long blocks;
    public int blockSize;
    public int flags;
    public int generation;
    public int spare;
    public long[] qspare = new long[2];

    // True when the file-type bits of mode mark a regular file.
    boolean regular() {
      return (mode & 0xf000) == 0x8000;
    }

    Instant modified() {
      return Instant.ofEpochSecond(times[2], times[3]);
    }

    // Compares device, inode, length, mode and the time entries at indexes 2 to 5; owner and link
    // count are not compared.
    boolean same(Stat64 other) {
      return device == other.device
          && inode == other.inode
          && length == other.length
          && mode == other.mode
          && times[2] == other.times[2]
          && times[3] == other.times[3]
          && times[4] == other.times[4]
          && times[5] == other.times[5];
    }
  }

  /**
   * Root must be absolute and normalized. The relative path needs at least a parent folder and a
   * file name, with no "." or ".." parts. For root /r and cam1/a.mp4, it opens /, r and cam1, then
   * checks a.mp4.
   */
  static boolean remove(Path root, Path captureLocationRelativePath, long expectedBytes, Instant cutoff) throws Exception {
    if (!root.isAbsolute()
        || !root.normalize().equals(root)
        || captureLocationRelativePath.isAbsolute()
        || captureLocationRelativePath.getNameCount() < 2
        || !captureLocationRelativePath.normalize().equals(captureLocationRelativePath)) return false;
    for (Path part : captureLocationRelativePath) {
      if (part.toString().equals("..") || part.toString().equals(".")) return false;
    }
    LibC libc = NativeCalls.LIB;
    int descriptor = -1;
    // Every descriptor opened is recorded so finally can close them in reverse order, even when a
    // later open throws.
    List<Integer> owned = new ArrayList<>();
    try {
      descriptor = libc.open("/", DIRECTORY | NOFOLLOW | CLOEXEC);
      if (descriptor < 0) throw unavailable();
      owned.add(descriptor);
      for (Path part : root) {
        descriptor = open(libc, descriptor, part.toString(), owned);
      }
      Path parentPath = captureLocationRelativePath.getParent();
      for (Path part : parentPath) {
        descriptor = open(libc, descriptor, part.toString(), owned);
      }
      String name = captureLocationRelativePath.getFileName().toString();
      Stat64 before = new Stat64();
      if (before.size() != 144 || libc.fstatat(descriptor, name, before, NOFOLLOW_STAT) != 0) return false;
      if (!before.regular()
          || before.length != expectedBytes
          || !before.modified().isBefore(cutoff)) return false;
      // A zeroed 1024-byte buffer filled by fcntl with the path of the open parent, then freed in
      // finally.
      Memory path = new Memory(1024);
      try {
        path.clear();
        if (libc.fcntl(descriptor, GETPATH, path) != 0 || !Path.of(path.getString(0)).equals(root.resolve(parentPath))) {
          return false;
        }
      } finally {
        path.close();
      }
      Stat64 after = new Stat64();
      // A second stat must match the first, so a file swapped or changed between the checks is
      // left alone.
      if (libc.fstatat(descriptor, name, after, NOFOLLOW_STAT) != 0 || !before.same(after)) {
        return false;
      }
      // A flags value of 0 removes a file entry, not a directory.
      if (libc.unlinkat(descriptor, name, 0) != 0) {
        throw unavailable();
      }
      return true;
    } finally {
      for (int index = owned.size() - 1; index >= 0; index--) libc.close(owned.get(index));
    }
  }

  private static int open(LibC libc, int directory, String name, List<Integer> owned) throws IOException {
    int descriptor = libc.openat(directory, name, DIRECTORY | NOFOLLOW | CLOEXEC);
    if (descriptor < 0) throw unavailable();
    owned.add(descriptor);
    return descriptor;
  }

  private static IOException unavailable() {
    return new IOException(
        "Old recordings could not be removed. Check access to the recording folder, then retry.");
  }
}
