/*
 * Decides whether a downloaded macOS update can be installed automatically, and if so verifies the
 * package and hands it to a helper program inside the installed application bundle. `unavailable`
 * returns a reason key, or null when installation is allowed. `prepare` checks that again, checks
 * the bundle path and the helper, and verifies the package signature with `pkgutil` and the system
 * assessment with `spctl`. It then starts the helper and waits for it to report READY. The
 * returned `Handoff` must either `commit`, which sends GO to the helper, or be closed, which stops
 * the helper.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.updates.UpdateDownload;
import com.alnomex.desktop.updates.WorkstationUpdateCheck;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

final class MacUpdateInstaller {
  static final Path APPLICATION = Path.of("/Applications/AlnoMex.com Desktop.app");

  static Path updatesDirectory() {
    return Path.of(System.getProperty("user.home"),
        "Library", "Caches", "AlnoMex.com", "Updates");
  }

  /**
   * Walks up three levels from the code location. For example, `X.app/Contents/app/main.jar` gives
   * `X.app/Contents/app`, then `X.app/Contents`, then `X.app`. Any failure falls back to the
   * current directory.
   */
  static Path application() {
    try {
      Path source = Path.of(MacUpdateInstaller.class
          .getProtectionDomain().getCodeSource().getLocation().toURI());
      return source.getParent().getParent().getParent();
    } catch (Exception unavailable) {
      return Path.of(".").toAbsolutePath();
    }
  }

  static String unavailable(WorkstationUpdateCheck.Release release) {
    return unavailable(release, System.getProperty("os.name", ""),
        System.getProperty("os.version", ""), application());
  }

  /**
   * Checks run in a fixed order and the first failure decides the reason: no installer, wrong OS
   * or platform, OS too old, then wrong install location.
   */
  static String unavailable(
      WorkstationUpdateCheck.Release release, String os, String version,
      Path app) {
    if (release.installer() == null) return "noInstaller";
    if (!os.startsWith("Mac") || !release.platform().equals("mac-arm64"))
      return "manualInstaller";
    try {
      // A negative comparison means the running OS is older than the minimum, and an unparsable
      // version is treated the same way.
      if (WorkstationUpdateCheck.compare(version, release.installer().minimumOs())
          < 0) return "newerOs";
    } catch (IOException invalid) {
      return "newerOs";
    }
    // The path is accepted either as given or after normalizing, so an app path containing `.`
    // segments still matches.
    if (!APPLICATION.equals(app)
        && !APPLICATION.equals(app.toAbsolutePath().normalize()))
      return "installLocation";
    return null;
  }

  static Handoff prepare(UpdateDownload.Prepared prepared, String language)
      throws Exception {
    if (unavailable(prepared.release()) != null)
      throw new IOException("Automatic installation is unavailable here.");
    Path helper = APPLICATION.resolve("Contents/MacOS/AlnoMexHost");
    // `toRealPath` resolves symbolic links, so a bundle reached through a link fails this
    // equality.
    if (!APPLICATION.equals(APPLICATION.toRealPath())
        || !MacAdministrator.trusted(helper))
      throw new IOException("The installed application could not be verified.");
    // The signature report is written to a file in the download directory, capped at 16,384 bytes
    // before it is read, and deleted in `finally` even when verification fails.
    Path signature = prepared.directory().resolve("signature.txt");
    try {
      run(30, signature, "/usr/sbin/pkgutil", "--check-signature",
          prepared.installer().toString());
      if (Files.size(signature) > 16_384
          || !expectedSigner(Files.readString(signature)))
        throw new IOException("The installer publisher could not be verified.");
    } finally {
      Files.deleteIfExists(signature);
    }
    // The output is discarded; only a zero exit status within 60 seconds passes.
    run(60, null, "/usr/sbin/spctl", "--assess", "--type", "install",
        prepared.installer().toString());
    // The helper receives this process's pid, the package path, the expected SHA-256, and a
    // language limited to `fr` or `en`; its stderr goes to `handoff.log`.
    Process process = new ProcessBuilder(
        helper.toString(), "--update-after-exit",
        Long.toString(ProcessHandle.current().pid()),
        prepared.installer().toString(), prepared.release().installer().sha256(),
        language.equals("fr") ? "fr" : "en")
        .redirectError(prepared.directory().resolve("handoff.log").toFile())
        .start();
    Handoff handoff = new Handoff(process);
    boolean ready = false;
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(
          process.getInputStream(), StandardCharsets.US_ASCII));
      // Polls every 50 ms for up to 10 seconds, stopping early if the helper exits.
      long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
      while (!reader.ready() && process.isAlive()
          && System.nanoTime() < deadline) Thread.sleep(50);
      // Anything other than a first line of exactly READY, including a timeout, fails the handoff.
      if (!reader.ready() || !"READY".equals(reader.readLine()))
        throw new IOException("The update could not be started.");
      ready = true;
      return handoff;
    } finally {
      // On every failure path the handoff is closed, which stops the helper.
      if (!ready) handoff.close();
    }
  }

  /**
   * Accepts the output only if some trimmed line equals the expected first certificate line
   * exactly.
   */
  static boolean expectedSigner(String output) {
    return output.lines().map(String::trim).anyMatch(line -> line.equals(
        "1. Developer ID Installer: Example Software Ltd (TEAM_ID_PLACEHOLDER)"));
  }

  /**
   * A timeout or a nonzero exit throws, and `finally` kills a process that is still running after
   * a timeout.
   */
  private static void run(int seconds, Path output, String... command)
      throws Exception {
    Process process = new ProcessBuilder(command)
        .redirectOutput(output == null
            ? ProcessBuilder.Redirect.DISCARD
            : ProcessBuilder.Redirect.to(output.toFile()))
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start();
    try {
      if (!process.waitFor(seconds, TimeUnit.SECONDS) || process.exitValue() != 0)
        throw new IOException("The installer could not be verified.");
    } finally {
      if (process.isAlive()) process.destroyForcibly();
    }
  }

  static final class Handoff implements AutoCloseable {
    private final Process process;
    private boolean committed;

    Handoff(Process process) {
      this.process = process;
    }

    /**
     * `committed` is set before the stream is closed, so a later `close()` leaves the committed
     * helper running.
     */
    void commit() throws IOException {
      if (!process.isAlive()) throw new IOException("The installer is no longer ready.");
      process.getOutputStream().write("GO\n".getBytes(StandardCharsets.US_ASCII));
      process.getOutputStream().flush();
      committed = true;
      try {
        process.getOutputStream().close();
      } catch (IOException ignored) {
      }
    }

    @Override
    public void close() {
      if (committed) return;
      try {
        process.getOutputStream().close();
      } catch (IOException ignored) {
      }
      // Without a commit, the helper's stdin is closed and the process is destroyed.
      process.destroy();
    }
  }
}
