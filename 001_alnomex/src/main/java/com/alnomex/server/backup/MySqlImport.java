/*
 * Restores a backup archive into the business database on a local staging MySQL server through the
 * packaged mysql client. importArchive first runs BackupArchive.inspect over the whole archive
 * into a null sink, then writes an owner-only options file for the maintenance account and starts
 * the client with its output discarded. One daemon thread then runs inspect again with the
 * client's standard input as the sink. awaitImport races that writer against the client and the
 * deadline, and the restore counts only when the client exits with 0 and both passes return equal
 * manifests.
 */
package com.alnomex.server.backup;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Streams a verified backup into the staging MySQL database. */
public final class MySqlImport {
	private static final Set<PosixFilePermission> PRIVATE_FILE = Set.of(
			PosixFilePermission.OWNER_READ,
			PosixFilePermission.OWNER_WRITE);

	@FunctionalInterface
	interface ProcessFactory {
		/**
		 * Starts command in directory; the public constructor uses start, and tests can pass any
		 * other launcher through the package-private one.
		 */
		Process start(List<String> command, Path directory) throws IOException;
	}

	public record Request(
			Path executable,
			Path temporaryDirectory,
			int port,
			char[] password,
			Duration timeout) implements AutoCloseable {
		/**
		 * Applies the same path, port, 64-lowercase-hex password and timeout rules as the dump
		 * request, with no size limit.
		 */
		public Request {
			executable = Objects.requireNonNull(executable, "executable").toAbsolutePath().normalize();
			temporaryDirectory = Objects.requireNonNull(temporaryDirectory, "temporaryDirectory")
					.toAbsolutePath().normalize();
			if (port < 1024 || port > 65535) {
				throw new IllegalArgumentException("The staging database port is invalid.");
			}
			if (password == null || password.length != 64) {
				throw new IllegalArgumentException("The staging database password is invalid.");
			}
			for (char value : password) {
				if (!((value >= '0' && value <= '9') || (value >= 'a' && value <= 'f'))) {
					throw new IllegalArgumentException("The staging database password is invalid.");
				}
			}
			password = password.clone();
			timeout = timeout == null ? Duration.ofHours(2) : timeout;
			if (timeout.isZero() || timeout.isNegative() || timeout.compareTo(Duration.ofHours(24)) > 0) {
				throw new IllegalArgumentException("The staging import timeout is invalid.");
			}
		}

		@Override
		public char[] password() {
			// Returns a fresh copy that the caller zeroes, as importArchive does in its finally
			// block.
			return password.clone();
		}

		@Override
		public void close() {
			Arrays.fill(password, '\0');
		}
	}

	private final ProcessFactory processes;

	public MySqlImport() {
		this(MySqlImport::start);
	}

	MySqlImport(ProcessFactory processes) {
		this.processes = Objects.requireNonNull(processes);
	}

	/**
	 * Runs the import with no verification listener.
	 */
	public BackupArchive.Manifest importArchive(
			Request request,
			Path archive,
			String archiveSha256,
			BackupArchive.Limits limits) throws Exception {
		return importArchive(request, archive, archiveSha256, limits, null);
	}

	/**
	 * Returns the manifest from the streaming pass. It throws if the client is not a regular,
	 * unlinked file named mysql or mysql.exe, if the first pass fails, if the client exits with a
	 * nonzero code, if the deadline passes or if the manifests differ. Only the first pass
	 * receives listener.
	 */
	public BackupArchive.Manifest importArchive(
			Request request,
			Path archive,
			String archiveSha256,
			BackupArchive.Limits limits,
			BackupArchive.VerificationListener listener) throws Exception {
		Objects.requireNonNull(request);
		Objects.requireNonNull(archive);
		Objects.requireNonNull(limits);
		Path executable = request.executable();
		String name = executable.getFileName().toString().toLowerCase(Locale.ROOT);
		if (!Set.of("mysql", "mysql.exe").contains(name) || !Files.isRegularFile(executable,
				LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(executable)) throw new IOException(
				"The packaged MySQL restore client is unavailable.");
		Path temporary = request.temporaryDirectory();
		Files.createDirectories(temporary);
		if (Files.isSymbolicLink(temporary)) throw new IOException("The restore temporary directory is unsafe.");
		// The random name, combined with CREATE_NEW in writeOptions, keeps an existing file from
		// being reused.
		Path options = temporary.resolve("mysql-restore-" + UUID.randomUUID() + ".cnf");
		char[] password = request.password();
		Process process = null;
		ExecutorService writer = null;
		try {
			// Verify the whole archive before any SQL reaches the maintenance account,
			// then verify it again while streaming it into MySQL.
			BackupArchive.Manifest verified = BackupArchive.inspect(archive, archiveSha256,
					OutputStream.nullOutputStream(), limits, listener);
			writeOptions(options, request.port(), password);
			process = processes.start(command(executable, options), temporary);
			Process running = process;
			// A daemon thread feeds the client, so this thread stays free to watch the deadline.
			writer = Executors.newSingleThreadExecutor(task -> {
				Thread thread = new Thread(task, "alnomex-mysql-restore-stream");
				thread.setDaemon(true);
				return thread;
			});
			Future<BackupArchive.Manifest> imported = writer.submit(() -> {
				// Closing the client's stdin, whether inspect returns or throws, gives the client
				// end of input so it can finish.
				try (OutputStream input = running.getOutputStream()) {
					return BackupArchive.inspect(archive, archiveSha256, input, limits);
				}
			});
			// The deadline starts after the verification pass, so verification does not use up the
			// import timeout.
			long deadline = System.nanoTime() + request.timeout().toNanos();
			BackupArchive.Manifest manifest = awaitImport(process, imported, deadline);
			// awaitImport returns only after the client has exited, so exitValue does not throw
			// here.
			if (process.exitValue() != 0) throw new IOException(
					"The staging database rejected the selected backup.");
			// Unequal manifests mean the two passes read different archive content.
			if (!verified.equals(manifest)) {
				throw new IOException("The selected backup changed during verification.");
			}
			return manifest;
		} finally {
			// Runs on success and failure alike; on success terminate finds the client already
			// exited, and the options file is always removed.
			Arrays.fill(password, '\0');
			terminate(process);
			if (writer != null) writer.shutdownNow();
			Files.deleteIfExists(options);
		}
	}

	/**
	 * --defaults-extra-file comes first, as the client requires. --binary-mode turns off the
	 * client's special handling of certain bytes and commands in its input, --max-allowed-packet
	 * raises the largest allowed statement to 1,073,741,824 bytes (1 GiB) so large dumped INSERT
	 * lines fit, and --database makes business the default schema.
	 */
	static List<String> command(Path executable, Path options) {
		return List.of(
				executable.toString(),
				"--defaults-extra-file=" + options,
				"--protocol=TCP",
				"--ssl-mode=REQUIRED",
				"--binary-mode",
				"--max-allowed-packet=1073741824",
				"--database=business");
	}

	/**
	 * Discards the client's output and error, so no reader threads are needed and a full pipe
	 * cannot stall it. The MySQL variables are stripped so the options file alone decides the
	 * connection.
	 */
	private static Process start(List<String> command, Path directory) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(new ArrayList<>(command))
				.directory(directory.toFile())
				.redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD);
		Map<String, String> environment = builder.environment();
		for (String name : List.of("MYSQL_PWD", "MYSQL_HOME", "MYSQL_TCP_PORT", "MYSQL_UNIX_PORT",
				"MYSQL_GROUP_SUFFIX")) environment.remove(name);
		return builder.start();
	}

	/**
	 * When the writer finishes first, its result is taken, including any failure, and the client
	 * gets the remaining time to exit; with 3 s left, it has 3 s. When the client exits first, a
	 * nonzero code fails immediately. Otherwise the loop waits in 1–100 ms slices until the
	 * deadline.
	 */
	private static BackupArchive.Manifest awaitImport(
			Process process,
			Future<BackupArchive.Manifest> imported,
			long deadline) throws Exception {
		while (true) {
			if (imported.isDone()) {
				BackupArchive.Manifest manifest = await(imported);
				long remaining = deadline - System.nanoTime();
				if (remaining <= 0 || !process.waitFor(remaining, TimeUnit.NANOSECONDS)) {
					throw new IOException("The staging database import timed out and was stopped.");
				}
				return manifest;
			}
			// After a clean exit, the writer is awaited without a deadline.
			if (!process.isAlive()) {
				if (process.exitValue() != 0) {
					throw new IOException("The staging database rejected the selected backup.");
				}
				// Wait for the writer to finish now that the client has exited.
				return await(imported);
			}
			long remaining = deadline - System.nanoTime();
			if (remaining <= 0) throw new IOException("The staging database import timed out and was stopped.");
			try {
				process.waitFor(Math.max(1, Math.min(100, TimeUnit.NANOSECONDS.toMillis(remaining))),
						TimeUnit.MILLISECONDS);
			} catch (InterruptedException stopped) {
				Thread.currentThread().interrupt();
				throw stopped;
			}
		}
	}

	/**
	 * Unwraps the writer's own exception; a cause that is not an Exception becomes a generic
	 * IOException, and an interruption restores the flag before rethrowing.
	 */
	private static <T> T await(Future<T> future) throws Exception {
		try {
			return future.get();
		} catch (InterruptedException stopped) {
			Thread.currentThread().interrupt();
			throw stopped;
		} catch (ExecutionException failed) {
			if (failed.getCause() instanceof Exception cause) throw cause;
			throw new IOException("The backup stream could not be imported.");
		}
	}

	/**
	 * Writes the same layout as the dump's options file but for the maintenance user; a
	 * 64-character password makes the file the prefix plus 65 bytes, the last one a newline.
	 */
	private static void writeOptions(Path file, int port, char[] password) throws IOException {
		byte[] prefix = ("[client]\n"
				+ "user=sb_maintenance\n"
				+ "host=127.0.0.1\n"
				+ "port=" + port + "\n"
				+ "protocol=TCP\n"
				+ "ssl-mode=REQUIRED\n"
				+ "password=").getBytes(StandardCharsets.US_ASCII);
		byte[] bytes = new byte[prefix.length + password.length + 1];
		System.arraycopy(prefix, 0, bytes, 0, prefix.length);
		for (int index = 0; index < password.length; index++) {
			bytes[prefix.length + index] = (byte) password[index];
		}
		bytes[bytes.length - 1] = '\n';
		FileAttribute<?>[] attributes = file.getFileSystem().supportedFileAttributeViews().contains("posix")
				? new FileAttribute<?>[] {PosixFilePermissions.asFileAttribute(PRIVATE_FILE)}
				: new FileAttribute<?>[0];
		try (FileChannel output = FileChannel.open(file, Set.of(StandardOpenOption.CREATE_NEW,
				StandardOpenOption.WRITE), attributes)) {
			ByteBuffer value = ByteBuffer.wrap(bytes);
			while (value.hasRemaining()) output.write(value);
			output.force(true);
		} finally {
			Arrays.fill(bytes, (byte) 0);
		}
		try {
			Files.setPosixFilePermissions(file, PRIVATE_FILE);
		} catch (UnsupportedOperationException ignored) {
			// Restricting permissions is best effort on file systems without POSIX support.
		}
	}

	/**
	 * Kills the client's descendants, then the client itself, and waits up to five seconds; an
	 * interruption only restores the interrupt flag, so importArchive's cleanup continues.
	 */
	private static void terminate(Process process) {
		if (process == null) return;
		try {
			process.descendants().forEach(child -> {
				try { child.destroyForcibly(); } catch (Exception ignored) {
					// The process can exit between enumeration and forcible termination.
				}
			});
		} catch (UnsupportedOperationException ignored) {
			// Descendants cannot be listed here; the process itself is still destroyed below.
		}
		if (process.isAlive()) process.destroyForcibly();
		try {
			process.waitFor(5, TimeUnit.SECONDS);
		} catch (InterruptedException stopped) {
			Thread.currentThread().interrupt();
		}
	}
}
