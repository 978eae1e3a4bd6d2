/*
 * Deletes leftovers of interrupted backup and restore work under a host root: pending state files,
 * archive and pending-archive files in the backup, backup/tmp and backup/restore directories, and
 * UUID-named stage trees under backup/restore-staging. Each location is checked without following
 * links, and cleanup is refused when it is a link or not a directory. A file is removed only when
 * its name matches one of the exact patterns the name predicates accept. Before a stage tree is
 * deleted, stopOwnedStage reads the stage's pid file; if that process is alive, it is stopped only
 * after its executable and its --defaults-file argument are confirmed.
 */
package com.alnomex.server.backup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

/**
 * Cleans only service-created temporary names on the host filesystem.
 *
 * <p>Linked or non-directory locations are refused instead of followed.
 */
public final class BackupArtifacts {
    private BackupArtifacts() {
    }

    /**
     * Pending state files are cleaned only in backup itself, and archives only in backup/tmp.
     */
    static void cleanBackupOrphans(Path hostRoot) throws java.io.IOException {
        Path root = hostRoot.toAbsolutePath().normalize();
        cleanFiles(root.resolve("backup"), BackupArtifacts::pendingState);
        cleanFiles(root.resolve("backup/tmp"),
            name -> backupArchive(name) || pendingArchive(name));
    }

    /** Removes only service-created restore temporaries and stage trees. */
    static void cleanRestoreOrphans(Path hostRoot) throws java.io.IOException {
        cleanRestoreOrphans(hostRoot, null);
    }

    /**
     * Stops only service-identified stage database processes before deleting their tree.
     *
     * <p>Without an expected executable, any live staging process is an error.
     */
    public static void cleanRestoreOrphans(Path hostRoot, Path expectedMysqldExecutable)
        throws java.io.IOException {
        // The restore directory uses the same archive and pending-archive patterns as backup/tmp.
        Path root = hostRoot.toAbsolutePath().normalize();
        cleanFiles(root.resolve("backup/restore"),
            name -> backupArchive(name) || pendingArchive(name));
        Path staging = root.resolve("backup/restore-staging");
        // A missing staging directory means nothing was staged. A staging location that is a link
        // or a plain file stops cleanup with an error.
        if (!Files.exists(staging, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        if (java.nio.file.Files.isSymbolicLink(staging)
            || !Files.isDirectory(staging, LinkOption.NOFOLLOW_LINKS)) {
            throw new java.io.IOException("The restore staging location is unsafe.");
        }
        try (var children = Files.list(staging)) {
            for (Path child : children.toList()) {
                // Children with any other name are left alone. Each UUID-named stage is stopped
                // before deletion so its files are not removed under a running server.
                if (uuid(child.getFileName().toString())) {
                    stopOwnedStage(child, expectedMysqldExecutable);
                    deleteTree(staging, child);
                }
            }
        }
    }

    private static void stopOwnedStage(Path stage, Path expectedExecutable) throws java.io.IOException {
        // The stage's pid file names a database process that may still be running.
        Path pidFile = stage.resolve("mysql/mysql.pid");
        // A stage without a pid file is treated as having no process to stop.
        if (!Files.exists(pidFile, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        if (java.nio.file.Files.isSymbolicLink(pidFile)
            || !Files.isRegularFile(pidFile, LinkOption.NOFOLLOW_LINKS)) {
            throw new java.io.IOException("The restore stage process identity is unsafe.");
        }
        // The size and digit checks bound the read and accept only a plain positive number without
        // leading zeros. A 20-digit value passes the pattern but can still overflow a long, and
        // the catch below turns that into the same error.
        if (Files.size(pidFile) > 32) {
            throw new java.io.IOException("The restore stage process identity is invalid.");
        }
        String pidText = Files.readString(pidFile).trim();
        if (pidText.length() > 20 || !pidText.matches("[1-9][0-9]*")) {
            throw new java.io.IOException("The restore stage process identity is invalid.");
        }
        long pid;
        try {
            pid = Long.parseLong(pidText);
        } catch (NumberFormatException exception) {
            throw new java.io.IOException("The restore stage process identity is invalid.", exception);
        }
        // A pid that names no live process means the server has already stopped.
        var process = ProcessHandle.of(pid).orElse(null);
        if (process == null || !process.isAlive()) {
            return;
        }
        if (expectedExecutable == null) {
            throw new java.io.IOException(
                "A restore staging database is still running and requires host recovery.");
        }
        // Missing arguments become an empty array, so a process whose arguments cannot be read
        // fails the identity check below.
        String command = process.info().command().orElse("");
        String[] arguments = process.info().arguments().orElse(new String[0]);
        Path expected = expectedExecutable.toAbsolutePath().normalize();
        Path actual;
        try {
            actual = Path.of(command).toAbsolutePath().normalize();
        } catch (Exception exception) {
            throw new java.io.IOException("The restore stage process identity could not be verified.",
                exception);
        }
        boolean commandMatches;
        try {
            // isSameFile recognizes the same file reached through different paths. If it throws,
            // the normalized paths are compared textually instead.
            commandMatches = Files.isSameFile(expected, actual);
        } catch (IOException exception) {
            commandMatches = expected.equals(actual);
        }
        // The process must carry the exact --defaults-file argument for this stage's my.ini. This
        // ties it to this stage rather than to another server using the same executable.
        String exactDefaults = "--defaults-file="
            + stage.resolve("mysql/my.ini").toAbsolutePath().normalize();
        boolean exactStage = java.util.Arrays.stream(arguments).anyMatch(exactDefaults::equals);
        if (!commandMatches || !exactStage) {
            throw new java.io.IOException("The restore stage process identity could not be verified.");
        }
        // A normal termination request gets up to 10 seconds, then a forced kill gets another 10.
        // A process still alive after both fails cleanup, so its tree is not deleted.
        process.destroy();
        await(process, 10);
        if (process.isAlive()) {
            process.destroyForcibly();
            await(process, 10);
        }
        if (process.isAlive()) {
            throw new java.io.IOException("The restore staging database did not stop safely.");
        }
    }

    private static void await(ProcessHandle process, long seconds) throws java.io.IOException {
        if (!process.isAlive()) {
            return;
        }
        try {
            process.onExit().get(seconds, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            // The interrupt flag is restored before converting to IOException, so callers further
            // up still see the interruption.
            Thread.currentThread().interrupt();
            throw new java.io.IOException("Restore stage cleanup was interrupted.", exception);
        } catch (ExecutionException | TimeoutException ignored) {
            // The caller re-checks whether the process is still alive.
        }
    }

    private static void cleanFiles(Path directory, Predicate<String> names)
        throws java.io.IOException {
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        if (java.nio.file.Files.isSymbolicLink(directory)
            || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            throw new java.io.IOException("A backup temporary location is unsafe.");
        }
        try (var children = Files.list(directory)) {
            for (Path child : children.toList()) {
                String name = child.getFileName().toString();
                // Only regular files that are not links are removed; matching directories and
                // links stay in place.
                if (names.test(name) && Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS)
                    && !java.nio.file.Files.isSymbolicLink(child)) {
                    Files.deleteIfExists(child);
                }
            }
        }
    }

    private static void deleteTree(Path hostBase, Path candidate) throws java.io.IOException {
        Path base = hostBase.toAbsolutePath().normalize();
        Path requested = candidate.toAbsolutePath().normalize();
        // After normalization the candidate must lie under the staging base, and it must not
        // itself be a link.
        if (!requested.startsWith(base) || java.nio.file.Files.isSymbolicLink(candidate)) {
            throw new java.io.IOException("The restore stage contains an unsafe link.");
        }
        try (var paths = Files.walk(candidate)) {
            // Reverse path order puts each directory's contents before the directory itself, so
            // every directory is already empty when it is deleted. Meeting a link anywhere stops
            // the walk with an error.
            for (Path path : paths.sorted(java.util.Comparator.reverseOrder()).toList()) {
                if (java.nio.file.Files.isSymbolicLink(path)) {
                    throw new java.io.IOException("The restore stage contains an unsafe link.");
                }
                Files.deleteIfExists(path);
            }
        }
    }

    private static boolean backupArchive(String name) {
        // Matches <uuid>.sbbak with nothing before the UUID or after the suffix.
        return name.endsWith(".sbbak") && uuid(name.substring(0, name.length() - ".sbbak".length()));
    }

    private static boolean pendingArchive(String name) {
        int marker = name.indexOf(".sbbak.pending-");
        // Accepts only <uuid>.sbbak.pending-<uuid>, the pending name create uses for a
        // <uuid>.sbbak destination. The marker must start at index 36, right after a full-length
        // UUID.
        return marker == 36 && uuid(name.substring(0, marker))
            && uuid(name.substring(marker + ".sbbak.pending-".length()));
    }

    private static boolean pendingState(String name) {
        // Temporaries left behind by interrupted state writes.
        for (String prefix : new String[]{"state.json.pending-", "restore-state.json.pending-"}) {
            if (name.startsWith(prefix)) {
                // The first matching prefix decides the result, and the rest of the name must be a
                // full UUID.
                return uuid(name.substring(prefix.length()));
            }
        }
        return false;
    }

    private static boolean uuid(String value) {
        try {
            UUID.fromString(value);
            // UUID.fromString also accepts shortened spellings; stored names must be exact.
            return value.length() == 36;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }
}
