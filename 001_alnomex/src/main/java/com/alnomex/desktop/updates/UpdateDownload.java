/*
 * Fetches a release archive over HTTPS with manually checked redirects and streams it into a new
 * owner-only temp directory. While streaming it hashes the data and stops at the declared size,
 * then verifies the exact size and SHA-256 against the release. It then unzips the archive,
 * checking every entry name, accepting only the installer plus `.pdf`/`.txt` files, writing only
 * the installer to disk and verifying its size and hash. Thread interruption and one time budget
 * measured from the start are checked on every chunk. On failure the directory is deleted through
 * `Prepared.close`; on success the caller owns the returned `Prepared` and closes it to remove the
 * directory.
 */
package com.alnomex.desktop.updates;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Bounded HTTPS fetch-and-extract pipeline for a verified update. */
public final class UpdateDownload {
  /**
   * Successful result of `download`. Its `close()` deletes the whole update directory, installer
   * included.
   */
  public record Prepared(
      WorkstationUpdateCheck.Release release, Path directory, Path installer)
      implements AutoCloseable {
    @Override
    public void close() throws IOException {
      // Refuses to walk a directory that has been replaced by a symbolic link.
      if (Files.isSymbolicLink(directory)) {
        throw new IOException("The update directory changed.");
      }
      if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) return;
      try (var paths = Files.walk(directory)) {
        // Reverse path order deletes children before their parent directories.
        for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
      }
    }
  }

  /**
   * Opens the archive stream, given the URI and declared size. The public constructor uses
   * `openHttps`, and the package constructors let another source be supplied.
   */
  @FunctionalInterface
  interface Source {
    InputStream open(URI uri, long declaredSize) throws IOException;
  }

  private static final long MAX_ARCHIVE = 2_147_483_648L;
  private final Source source;
  private final LongSupplier clock;
  /**
   * Time limit in nanoseconds, shared by the download and the extraction and measured with
   * `clock`.
   */
  private final long budget;

  public UpdateDownload() {
    this(UpdateDownload::openHttps);
  }

  UpdateDownload(Source source) {
    this(source, System::nanoTime, Duration.ofMinutes(30));
  }

  UpdateDownload(Source source, LongSupplier clock, Duration budget) {
    this.source = Objects.requireNonNull(source);
    this.clock = Objects.requireNonNull(clock);
    this.budget = budget.toNanos();
  }

  /** Downloads and verifies the release archive, then extracts its installer into a fresh directory. */
  public Prepared download(
      WorkstationUpdateCheck.Release release, Path updates, LongConsumer progress)
      throws IOException {
    // An oversized or installer-less release is rejected before anything touches the file system.
    if (release.installer() == null || release.size() > MAX_ARCHIVE) {
      throw new IOException("An automatic installer is unavailable for this release.");
    }
    long started = clock.getAsLong();
    check(started);
    Files.createDirectories(updates);
    if (Files.isSymbolicLink(updates)) {
      throw new IOException("The update folder must not be a symbolic link.");
    }
    // Requires room for the archive, the installer and 64 MiB of headroom. A 100 MiB archive with
    // a 90 MiB installer needs 254 MiB free.
    long required = release.size() + release.installer().size() + (64L << 20);
    if (Files.getFileStore(updates).getUsableSpace() < required) {
      throw new IOException("There is not enough free space for this update.");
    }
    // The directory gets a random name under `updates`, and on POSIX file systems only the owner
    // can access it.
    Path directory = Files.createTempDirectory(updates, "workstation-");
    try {
      Files.setPosixFilePermissions(directory, PosixFilePermissions.fromString("rwx------"));
    } catch (UnsupportedOperationException ignored) {
      // Non-POSIX file systems keep their default permissions.
    }
    // The installer path is fixed up front so that `close()` can clean up after any failure below.
    Prepared prepared =
        new Prepared(release, directory, directory.resolve(release.installer().fileName()));
    // Stays false until the return is reached, so the `finally` block deletes the directory on any
    // exception.
    boolean ready = false;
    try {
      Path archive = directory.resolve("release.zip");
      MessageDigest digest = sha256();
      long bytes = 0;
      long lastProgress = 0;
      try (InputStream input = source.open(release.download(), release.size());
          var output = Files.newOutputStream(archive, StandardOpenOption.CREATE_NEW)) {
        byte[] buffer = new byte[65_536];
        int count;
        while ((count = input.read(buffer)) != -1) {
          check(started);
          bytes += count;
          // Aborts as soon as the stream passes the declared size, instead of after reading
          // everything.
          if (bytes > release.size()) {
            throw new IOException("The update download has an unexpected size.");
          }
          digest.update(buffer, 0, count);
          output.write(buffer, 0, count);
          // Progress is throttled to about once per 100 ms of `System.nanoTime`, not the injected
          // clock.
          long now = System.nanoTime();
          if (now - lastProgress >= 100_000_000L) {
            progress.accept(bytes);
            lastProgress = now;
          }
        }
      }
      check(started);
      // A short download also fails here. The digest is compared as lowercase hex from
      // `HexFormat.of()`, so `release.sha256()` must be lowercase too.
      if (bytes != release.size()
          || !HexFormat.of().formatHex(digest.digest()).equals(release.sha256())) {
        throw new IOException("The update download could not be verified.");
      }
      // After verification, one final report gives the full byte count.
      progress.accept(bytes);
      // Extraction reuses the same start time, so the budget covers download and extraction
      // together.
      extract(archive, prepared, () -> check(started));
      Files.delete(archive);
      ready = true;
      return prepared;
    } finally {
      if (!ready) prepared.close();
    }
  }

  /**
   * Streams each ZIP entry once. Entries are validated by name, type and size; only the installer
   * is written to disk, and the rest are hashed and discarded.
   */
  private static void extract(Path archive, Prepared prepared, Check check) throws IOException {
    var installer = prepared.release().installer();
    boolean found = false;
    Set<String> names = new HashSet<>();
    try (var zip = new ZipInputStream(Files.newInputStream(archive))) {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        check.run();
        String name = entry.getName();
        // Rejects a 33rd entry, duplicate names, names over 240 characters, absolute paths,
        // backslashes, colons, control characters and `.` or `..` segments.
        if (names.size() >= 32
            || !names.add(name)
            || name.length() > 240
            || name.startsWith("/")
            || name.contains("\\")
            || name.contains(":")
            || name.chars().anyMatch(Character::isISOControl)
            || Arrays.stream(name.split("/", -1))
                .anyMatch(part -> part.equals(".") || part.equals(".."))) {
          throw new IOException("The update archive contains an invalid path.");
        }
        boolean selected = name.equals(installer.fileName()) && !entry.isDirectory();
        // Size caps: the installer's declared size for the installer, 0 for directories and 16 MiB
        // for any other file.
        long maximum = selected ? installer.size() : entry.isDirectory() ? 0 : (16L << 20);
        // Directory entries are allowed; any other file must be the installer or end in `.pdf` or
        // `.txt`, ignoring case.
        if (!selected
            && !entry.isDirectory()
            && !name.toLowerCase(Locale.ROOT).endsWith(".pdf")
            && !name.toLowerCase(Locale.ROOT).endsWith(".txt")) {
          throw new IOException("The update archive contains an unexpected file.");
        }
        // `getSize()` returns −1 when the size is unknown, so this catches only declared sizes;
        // the read loop enforces the real count.
        if (entry.getSize() > maximum) {
          throw new IOException("The update entry exceeds its expected size.");
        }
        MessageDigest digest = sha256();
        long bytes = 0;
        // Non-installer entries are still read in full, so they count against their caps and the
        // time budget.
        try (var output =
            selected
                ? Files.newOutputStream(prepared.installer(), StandardOpenOption.CREATE_NEW)
                : OutputStream.nullOutputStream()) {
          byte[] buffer = new byte[65_536];
          int count;
          while ((count = zip.read(buffer)) != -1) {
            check.run();
            bytes += count;
            if (bytes > maximum) {
              throw new IOException("The update entry exceeds its expected size.");
            }
            digest.update(buffer, 0, count);
            output.write(buffer, 0, count);
          }
        }
        if (selected) {
          // Accepts the installer only when its size and SHA-256 both match the release's
          // installer metadata.
          if (bytes != installer.size()
              || !HexFormat.of().formatHex(digest.digest()).equals(installer.sha256())) {
            throw new IOException("The installer could not be verified.");
          }
          found = true;
        }
        zip.closeEntry();
      }
    }
    if (!found) throw new IOException("The installer is missing from this update.");
  }

  private static MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /**
   * Interruption is checked first. Running past the budget is reported as a
   * `SocketTimeoutException`.
   */
  private void check(long started) throws IOException {
    interrupted();
    if (clock.getAsLong() - started >= budget) {
      throw new SocketTimeoutException("The update download timed out.");
    }
  }

  private static void interrupted() throws InterruptedIOException {
    if (Thread.currentThread().isInterrupted()) {
      throw new InterruptedIOException("Update download cancelled.");
    }
  }

  private static InputStream openHttps(URI uri, long expected) throws IOException {
    // Allows three redirects, so four requests at most. Each URI, including each redirect target,
    // must be HTTPS on the default port or 443, with a host and no user info or fragment.
    for (int redirects = 0; redirects <= 3; redirects++) {
      interrupted();
      if (!"https".equalsIgnoreCase(uri.getScheme())
          || uri.getHost() == null
          || uri.getRawUserInfo() != null
          || uri.getRawFragment() != null
          || (uri.getPort() != -1 && uri.getPort() != 443)) {
        throw new IOException("The update download address is invalid.");
      }
      var connection = (HttpURLConnection) uri.toURL().openConnection();
      connection.setUseCaches(false);
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(15_000);
      // Redirects are followed by hand so that each new target passes the checks above.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("User-Agent", "AlnoMex-Workstation-Updater/1.0");
      connection.setRequestProperty("Accept", "application/zip");
      // Asking for the unencoded body keeps the byte count comparable with the declared size.
      connection.setRequestProperty("Accept-Encoding", "identity");
      boolean handedOff = false;
      try {
        int status = connection.getResponseCode();
        if (Set.of(301, 302, 303, 307, 308).contains(status)) {
          String location = connection.getHeaderField("Location");
          // A redirect on the fourth response, or one without a `Location` header, ends the
          // attempt.
          if (location == null || redirects == 3) {
            throw new IOException("The update download could not be opened.");
          }
          try {
            // A relative `Location` is resolved against the current URI.
            uri = uri.resolve(location);
          } catch (IllegalArgumentException invalid) {
            throw new IOException("The update download address is invalid.");
          }
          continue;
        }
        // A declared `Content-Length` must equal the expected size. An absent one (−1) passes, and
        // the caller's byte count decides instead.
        if (status != 200
            || connection.getContentLengthLong() >= 0
                && connection.getContentLengthLong() != expected) {
          throw new IOException("The update download could not be verified.");
        }
        InputStream input = connection.getInputStream();
        handedOff = true;
        // The returned stream owns the connection and disconnects it when closed.
        return new FilterInputStream(input) {
          @Override
          public void close() throws IOException {
            try {
              super.close();
            } finally {
              connection.disconnect();
            }
          }
        };
      } finally {
        // Every path that does not return the stream disconnects, including each redirect hop.
        if (!handedOff) connection.disconnect();
      }
    }
    throw new IOException("The update download could not be opened.");
  }

  /**
   * Callback that lets the static `extract` run the instance's interruption and budget check.
   */
  @FunctionalInterface
  private interface Check {
    void run() throws IOException;
  }
}
