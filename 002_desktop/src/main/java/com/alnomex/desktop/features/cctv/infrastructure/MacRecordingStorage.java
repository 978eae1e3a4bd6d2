/*
 * Decides whether a chosen folder can hold recordings by resolving its path, rejecting cloud-sync
 * locations, creating any missing folders without following links, writing and reading back a
 * probe file, and checking the volume's kind, writability and free space. inspect queues each
 * check on one daemon worker thread and returns a future. The worker runs inspectNow, which turns
 * every failure into an UNAVAILABLE, READ_ONLY or LOW_SPACE snapshot rather than an exception.
 * Futures not yet finished are kept in pending under this object's lock, so close can fail them
 * all and interrupt the running check.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.RecordingStorage;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.StorageSnapshot;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Checks that a recording folder is local to this Mac, writable and has enough free space. */
public final class MacRecordingStorage implements RecordingStorage, AutoCloseable {
  /**
   * One binary gigabyte, used for the reserve and to round up the space users are asked to free.
   */
  private static final long GIB = 1024L * 1024L * 1024L;
  /**
   * Space that must stay free; blocked counts usable space at or below this as low, and human
   * prints it as 10.8 GB.
   */
  private static final long RESERVE_BYTES = 10L * GIB;

  /**
   * Default folder, the recordings subfolder of the data directory, made absolute and normalized;
   * used when no path is given.
   */
  private final Path fallback;
  /**
   * Home folder under which synced looks for cloud-sync folders, both as given and after resolving
   * links.
   */
  private final Path home;
  private final Clock clock;
  private final MacRecordingVolume.Inspector volumes;
  private final Probe probe;
  private final ThreadPoolExecutor worker;
  /**
   * Futures handed out and not yet complete, guarded by this object's lock.
   */
  private final Set<CompletableFuture<StorageSnapshot>> pending = new HashSet<>();
  /**
   * Volatile because the worker thread reads it without holding the lock.
   */
  private volatile boolean closed;

  public MacRecordingStorage(Path dataDirectory) {
    this(
        dataDirectory,
        Path.of(System.getProperty("user.home")),
        Clock.systemUTC(),
        MacRecordingVolume::inspect,
        MacRecordingStorage::probe);
  }

  /**
   * Accepts the clock, volume inspector and probe as parameters, so callers in this package can
   * pass their own.
   */
  MacRecordingStorage(
      Path dataDirectory,
      Path home,
      Clock clock,
      MacRecordingVolume.Inspector volumes,
      Probe probe) {
    this.fallback = dataDirectory.resolve("recordings").toAbsolutePath().normalize();
    this.home = home.toAbsolutePath().normalize();
    this.clock = Objects.requireNonNull(clock);
    this.volumes = Objects.requireNonNull(volumes);
    this.probe = Objects.requireNonNull(probe);
    // One thread with a queue of sixteen: one check runs, at most sixteen wait, and any further
    // submission is rejected. The thread is a daemon, so it does not keep the process alive.
    worker = new ThreadPoolExecutor(
        1,
        1,
        0,
        TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(16),
        r -> {
          Thread thread = new Thread(r, "mac-recording-storage");
          thread.setDaemon(true);
          return thread;
        });
  }

  public String defaultPath() {
    return fallback.toString();
  }

  /**
   * Rejects a missing scope or a request ID below 1 at once, and returns an already-failed future
   * after close.
   */
  @Override
  public synchronized CompletionStage<StorageSnapshot> inspect(
      CctvScope scope, long requestId, String displayPath) {
    Objects.requireNonNull(scope);
    if (requestId < 1) throw new IllegalArgumentException("A positive request ID is required");
    if (closed) {
      return CompletableFuture.failedFuture(new IllegalStateException("Recording storage is closed"));
    }
    CompletableFuture<StorageSnapshot> result = new CompletableFuture<>();
    pending.add(result);
    AtomicReference<Future<?>> task = new AtomicReference<>();
    // Whatever completes the future, it leaves pending, and a cancelled future also cancels its
    // worker task with interruption.
    result.whenComplete((ignored, failure) -> {
      synchronized (this) {
        pending.remove(result);
      }
      Future<?> current = task.get();
      if (result.isCancelled() && current != null) current.cancel(true);
    });
    try {
      task.set(worker.submit(() -> {
        // Skips work for a future already cancelled, or failed by close, while it waited in the
        // queue.
        if (result.isDone()) return;
        try {
          StorageSnapshot snapshot = inspectNow(scope, requestId, displayPath);
          // A check that finishes after close fails, so no snapshot is reported once storage is
          // closed.
          if (closed) result.completeExceptionally(new IllegalStateException("Recording storage is closed"));
          else result.complete(snapshot);
        } catch (Exception error) {
          result.completeExceptionally(error);
        }
      }));
      // If the caller cancelled before task was set, the completion handler found no task, so the
      // task is cancelled here.
      if (result.isCancelled()) task.get().cancel(true);
    } catch (RejectedExecutionException error) {
      // Raised when one check is running and sixteen are waiting.
      result.completeExceptionally(new IllegalStateException("Storage checks are busy. Wait a moment, then retry."));
    }
    return result;
  }

  /**
   * Resolves the path twice, creates the folders, then inspects the volume three times. Each later
   * result must match the first, or the check reports the folder as unavailable instead of
   * reporting a different folder. Returns a snapshot for every outcome, including interruption.
   */
  StorageSnapshot inspectNow(CctvScope unused, long requestId, String displayPath) {
    String original = displayPath == null || displayPath.isBlank() ? defaultPath() : displayPath.trim();
    try {
      // Paths over 8192 characters go to the invalid-path handler, which reports an empty path
      // instead of the long one.
      if (original.length() > 8_192) throw new InvalidPathException("", "Path is too long");
      Path requested = Path.of(original);
      if (!requested.isAbsolute()) {
        return snapshot(requestId, StorageSnapshot.State.UNAVAILABLE, original, null, "Choose a full folder path on this Mac.");
      }
      Path normalized = requested.normalize();
      if (synced(normalized)) return cloud(requestId, normalized);
      // Walks up to the deepest part of the path that exists, without following a link at the last
      // step, so missing folders can be added back later.
      Path checkpoint = normalized;
      while (checkpoint != null && !Files.exists(checkpoint, LinkOption.NOFOLLOW_LINKS)) {
        checkpoint = checkpoint.getParent();
      }
      // The deepest existing part must be a directory after following links, or nothing can be
      // created beneath it.
      if (checkpoint == null || !Files.isDirectory(checkpoint)) {
        return unavailable(requestId, original);
      }
      Path canonicalCheckpoint = checkpoint.toRealPath();
      // Joins the real path of that part with the missing remainder. For example, if /a links to
      // /b and /a/c is missing, the candidate is /b/c.
      Path candidate = canonicalCheckpoint.resolve(checkpoint.relativize(normalized)).normalize();
      // Checked again after links are resolved, since a link may lead into a synced folder.
      if (synced(candidate)) return cloud(requestId, candidate);
      checkInterrupted();
      MacRecordingVolume.Info volume = volumes.inspect(canonicalCheckpoint);
      StorageSnapshot failure = blocked(requestId, candidate, volume);
      if (failure != null) return failure;
      checkInterrupted();
      // Repeats the resolution and requires the same candidate, so a link that changed while the
      // volume was inspected stops the check.
      Path currentCheckpoint = normalized;
      while (currentCheckpoint != null && !Files.exists(currentCheckpoint, LinkOption.NOFOLLOW_LINKS)) {
        currentCheckpoint = currentCheckpoint.getParent();
      }
      if (currentCheckpoint == null || !Files.isDirectory(currentCheckpoint)) {
        return unavailable(requestId, original);
      }
      Path currentCandidate = currentCheckpoint.toRealPath().resolve(currentCheckpoint.relativize(normalized)).normalize();
      if (synced(currentCandidate)) return cloud(requestId, currentCandidate);
      if (!currentCandidate.equals(candidate)) return unavailable(requestId, original);
      // May throw IOException("Storage path changed"), which ends in the general handler as
      // unavailable.
      createCheckedDirectories(candidate);
      Path path = candidate.toRealPath();
      if (synced(path)) return cloud(requestId, path);
      MacRecordingVolume.Info fresh = volumes.inspect(path);
      // The created folder must sit on the same volume as the first inspection.
      if (!fresh.identity().equals(volume.identity())) return unavailable(requestId, original);
      failure = blocked(requestId, path, fresh);
      if (failure != null) return failure;

      checkInterrupted();
      // Writes and reads back a real file. Afterwards the volume is inspected again, so free space
      // and volume identity are measured after the write.
      probe.check(path);
      checkInterrupted();
      MacRecordingVolume.Info after = volumes.inspect(path);
      if (!after.identity().equals(volume.identity())) return unavailable(requestId, original);
      failure = blocked(requestId, path, after);
      if (failure != null) return failure;
      return snapshot(
          requestId,
          StorageSnapshot.State.AVAILABLE,
          path.toString(),
          after,
          "Storage is ready · at least " + human(RESERVE_BYTES) + " stays free");
    } catch (AccessDeniedException | SecurityException error) {
      return denied(requestId, original);
    } catch (InvalidPathException error) {
      return snapshot(
          requestId,
          StorageSnapshot.State.UNAVAILABLE,
          original.length() > 8_192 ? "" : original,
          null,
          "Choose a valid folder path on this Mac.");
    } catch (FileSystemException error) {
      // Maps the two permission reasons, compared case-insensitively, to the access message; any
      // other file-system failure counts as unavailable.
      String reason = Objects.requireNonNullElse(error.getReason(), "").toLowerCase(Locale.ROOT);
      return reason.equals("operation not permitted") || reason.equals("permission denied")
          ? denied(requestId, original)
          : unavailable(requestId, original);
    } catch (InterruptedException error) {
      // Restores the interrupt flag cleared by the interrupted check, so the worker still sees the
      // interruption.
      Thread.currentThread().interrupt();
      return unavailable(requestId, original);
    } catch (Exception error) {
      return unavailable(requestId, original);
    }
  }

  /**
   * Returns null when the volume is fine. Tests run in order: internal APFS first, then writable,
   * then space. The space asked for is the shortfall plus one gigabyte; with 4 GiB usable that is
   * 7 GiB, shown as 7.6 GB.
   */
  private StorageSnapshot blocked(long requestId, Path path, MacRecordingVolume.Info volume) {
    if (!volume.internal() || !volume.type().equalsIgnoreCase("apfs")) {
      return snapshot(
          requestId,
          StorageSnapshot.State.UNAVAILABLE,
          path.toString(),
          volume,
          "Choose a local APFS folder on this Mac’s internal drive. External and network drives are not supported yet.");
    }
    if (!volume.writable()) {
      return snapshot(
          requestId,
          StorageSnapshot.State.READ_ONLY,
          path.toString(),
          volume,
          "This drive is read-only. Choose a writable folder on this Mac.");
    }
    if (volume.usable() <= RESERVE_BYTES) {
      return snapshot(
          requestId,
          StorageSnapshot.State.LOW_SPACE,
          path.toString(),
          volume,
          "Recording needs more free space. Free up at least "
              + human(RESERVE_BYTES - volume.usable() + GIB)
              + " more on this Mac, then retry.");
    }
    return null;
  }

  private StorageSnapshot cloud(long requestId, Path path) {
    return snapshot(
        requestId,
        StorageSnapshot.State.UNAVAILABLE,
        path.toString(),
        null,
        "This folder appears to sync online. Choose a folder outside iCloud Drive, Dropbox and other synced folders so recordings stay on this Mac.");
  }

  /**
   * Matches the path against the cloud folders under the home folder and against its real path,
   * each both as given and resolved. It also matches any path part named like a sync provider,
   * compared in lower case.
   */
  boolean synced(Path path) {
    path = path.toAbsolutePath().normalize();
    List<Path> homes = new ArrayList<>();
    homes.add(home);
    try { homes.add(home.toRealPath()); } catch (IOException ignored) {}
    for (Path root : homes) {
      for (String name : List.of(
          "Library/Mobile Documents", "Library/CloudStorage", "Dropbox", "OneDrive",
          "Google Drive", "iCloud Drive")) {
        Path provider = root.resolve(name);
        if (withinCloudRoot(path, provider)) return true;
        try { if (withinCloudRoot(path, provider.toRealPath())) return true; }
        catch (IOException ignored) {}
      }
    }
    for (Path part : path) {
      String value = part.toString().toLowerCase(Locale.ROOT);
      if (value.equals("dropbox")
          || value.equals("icloud drive")
          || value.equals("google drive")
          || value.equals("onedrive")
          || value.startsWith("onedrive - ")
          || value.startsWith("googledrive-")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares case-insensitively and only at a separator: a root of /h/Sync matches /h/sync/cams
   * but not /h/Sync2.
   */
  private static boolean withinCloudRoot(Path path, Path provider) {
    String value = path.toString().toLowerCase(Locale.ROOT);
    String root = provider.toString().toLowerCase(Locale.ROOT);
    return value.equals(root) || value.startsWith(root + "/");
  }

  /**
   * Creates the missing folders from top to bottom. Before and after each step it requires the
   * path to equal its real path, so no link may appear anywhere in the chain; any mismatch throws
   * IOException("Storage path changed").
   */
  private static void createCheckedDirectories(Path target) throws Exception {
    List<Path> missing = new ArrayList<>();
    Path existing = target;
    while (!Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
      missing.add(existing);
      existing = existing.getParent();
    }
    // The deepest existing ancestor must already be a directory with no links in its path.
    if (!Files.isDirectory(existing) || !existing.toRealPath().equals(existing)) {
      throw new IOException("Storage path changed");
    }
    Collections.reverse(missing);
    Path parent = existing;
    for (Path directory : missing) {
      checkInterrupted();
      if (!parent.toRealPath().equals(parent)) throw new IOException("Storage path changed");
      try {
        Files.createDirectory(directory);
      } catch (FileAlreadyExistsException error) {
        if (Files.isSymbolicLink(directory)
            || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
          throw new IOException("Storage path changed");
        }
      }
      if (!directory.toRealPath().equals(directory)) throw new IOException("Storage path changed");
      parent = directory;
    }
  }

  /**
   * Writes a fixed text to a hidden temporary file and forces it to storage. It then moves the
   * file atomically over a second temporary file and reads it back byte for byte. Files that
   * remain are deleted in finally.
   */
  static void probe(Path directory) throws Exception {
    Path source = null;
    Path committed = null;
    try {
      source = Files.createTempFile(directory, ".alnomex-storage-", ".probe");
      byte[] expected = "AlnoMex recording-storage check".getBytes(StandardCharsets.UTF_8);
      try (FileChannel channel = FileChannel.open(
          source, StandardOpenOption.WRITE, StandardOpenOption.READ)) {
        ByteBuffer buffer = ByteBuffer.wrap(expected);
        while (buffer.hasRemaining()) {
          checkInterrupted();
          channel.write(buffer);
        }
        // Forces both the data and the metadata to the device before the move.
        channel.force(true);
      }
      checkInterrupted();
      committed = Files.createTempFile(directory, ".alnomex-storage-", ".checked");
      Files.move(source, committed, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
      // After the move the source no longer exists, so finally deletes only the committed file.
      source = null;
      if (!Arrays.equals(expected, Files.readAllBytes(committed))) {
        throw new IOException("Storage readback failed");
      }
    } finally {
      if (source != null) Files.deleteIfExists(source);
      if (committed != null) Files.deleteIfExists(committed);
    }
  }

  private StorageSnapshot denied(long requestId, String path) {
    return snapshot(
        requestId,
        StorageSnapshot.State.READ_ONLY,
        path,
        null,
        "AlnoMex cannot write to this folder. Choose another folder, or check folder access in System Settings → Privacy & Security → Files and Folders, then retry.");
  }

  private StorageSnapshot unavailable(long requestId, String path) {
    return snapshot(
        requestId,
        StorageSnapshot.State.UNAVAILABLE,
        path,
        null,
        "This folder could not be checked. Choose an available folder on this Mac, then retry.");
  }

  /**
   * With no volume info, free space, usable space and reserve are all 0; negative volume values
   * are clamped to 0.
   */
  private StorageSnapshot snapshot(
      long requestId,
      StorageSnapshot.State state,
      String path,
      MacRecordingVolume.Info volume,
      String detail) {
    return new StorageSnapshot(
        requestId,
        clock.instant(),
        state,
        path,
        volume == null ? 0 : Math.max(0, volume.free()),
        volume == null ? 0 : Math.max(0, volume.usable()),
        volume == null ? 0 : RESERVE_BYTES,
        detail);
  }

  /**
   * Rounds up to tenths of a decimal gigabyte: 10 GiB is 107.37 hundred-megabyte units, rounded up
   * to 108, which gives "10.8 GB".
   */
  private static String human(long bytes) {
    return String.format(Locale.ROOT, "%.1f GB", Math.ceil(Math.max(0, bytes) / 100_000_000d) / 10d);
  }

  /**
   * Lets long steps stop early once close or cancellation interrupts the worker.
   */
  private static void checkInterrupted() throws InterruptedException {
    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
  }

  @Override
  public void close() {
    List<CompletableFuture<StorageSnapshot>> unfinished;
    synchronized (this) {
      if (closed) return;
      closed = true;
      unfinished = List.copyOf(pending);
    }
    // Interrupts the running check and drops queued tasks; their futures are failed just below.
    worker.shutdownNow();
    for (CompletableFuture<StorageSnapshot> checkpoint : unfinished) {
      checkpoint.completeExceptionally(new IllegalStateException("Recording storage is closed"));
    }
  }

  /**
   * Write-and-read check run on the prepared folder; the public constructor uses probe.
   */
  @FunctionalInterface
  interface Probe { void check(Path directory) throws Exception; }
}
