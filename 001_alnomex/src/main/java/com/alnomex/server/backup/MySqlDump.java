/*
 * Runs the packaged mysqldump twice against the business database, first for the schema and then
 * for the table data, and streams both outputs through one size-limited stream into the caller's
 * destination, with a portable host row written between them. The password is put in a randomly
 * named owner-only options file instead of on the command line; write creates that file, uses it
 * for both runs and deletes it afterwards. writeProcess owns each child: it drains stdout and
 * stderr on two daemon threads, polls the child against the request timeout and kills the process
 * tree if anything fails.
 */
package com.alnomex.server.backup;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.HexFormat;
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

/** Creates one streamed, transactionally consistent dump without exposing a credential argument. */
public final class MySqlDump {
	/**
	 * Most stderr bytes a run may print; discard reads one byte past this, so 65,537 or more bytes
	 * fail the run.
	 */
	private static final int STDERR_LIMIT = 64 * 1024;
	private static final Duration DEFAULT_TIMEOUT = Duration.ofHours(2);
	/**
	 * Owner read and write only, applied to the options file that holds the password.
	 */
	private static final Set<PosixFilePermission> PRIVATE_FILE = Set.of(
			PosixFilePermission.OWNER_READ,
			PosixFilePermission.OWNER_WRITE);

	@FunctionalInterface
	interface ProcessFactory {
		/**
		 * Starts command in directory; the public constructor uses start, and the package-private
		 * one accepts any other launcher.
		 */
		Process start(List<String> command, Path directory) throws IOException;
	}

	public record PortableHost(long storeId, String profile) {
		/**
		 * Accepts positive store ids and a non-null profile of 1 to 1,048,576 UTF-8 bytes; for
		 * example, 600,000 two-byte letters make 1,200,000 bytes and are rejected.
		 */
		public PortableHost {
			if (storeId <= 0) throw new IllegalArgumentException("The backup store identity is invalid.");
			profile = Objects.requireNonNull(profile, "profile");
			int bytes = profile.getBytes(StandardCharsets.UTF_8).length;
			if (bytes == 0 || bytes > 1_048_576) throw new IllegalArgumentException("The backup store profile is invalid.");
		}
	}

	public record Request(
			Path executable,
			Path temporaryDirectory,
			int port,
			char[] password,
			long maximumSqlBytes,
			Duration timeout) implements AutoCloseable {
		public Request {
			executable = Objects.requireNonNull(executable, "executable").toAbsolutePath().normalize();
			temporaryDirectory = Objects.requireNonNull(temporaryDirectory, "temporaryDirectory")
					.toAbsolutePath().normalize();
			if (port < 1024 || port > 65535) throw new IllegalArgumentException("The database port is invalid.");
			// Only exactly 64 lowercase hexadecimal characters pass, so each char fits in one
			// ASCII byte when writeOptions narrows it with a byte cast.
			if (password == null || password.length != 64) {
				throw new IllegalArgumentException("The database password is invalid.");
			}
			for (char value : password) {
				if (!((value >= '0' && value <= '9') || (value >= 'a' && value <= 'f'))) {
					throw new IllegalArgumentException("The database password is invalid.");
				}
			}
			// Keeps a private copy, so changing or clearing the caller's array does not affect the
			// request, and close clears only this copy.
			password = password.clone();
			if (maximumSqlBytes <= 0) throw new IllegalArgumentException("The dump size limit must be positive.");
			// A null timeout means two hours; any timeout must be above zero and no more than 24
			// hours.
			timeout = timeout == null ? DEFAULT_TIMEOUT : timeout;
			if (timeout.isNegative() || timeout.isZero() || timeout.compareTo(Duration.ofHours(24)) > 0) {
				throw new IllegalArgumentException("The dump timeout is invalid.");
			}
		}

		@Override
		public char[] password() {
			return password.clone();
		}

		@Override
		public void close() {
			// After close, password() returns copies of the zeroed array.
			java.util.Arrays.fill(password, '\0');
		}
	}

	private final ProcessFactory processes;

	public MySqlDump() {
		this(MySqlDump::start);
	}

	MySqlDump(ProcessFactory processes) {
		this.processes = Objects.requireNonNull(processes, "processes");
	}

	/**
	 * Returns the total bytes written to destination, counting both dumps and the host row, and
	 * leaves destination open. It throws if the tool is not a regular, unlinked file named
	 * mysqldump or mysqldump.exe (case ignored), if either run fails, or if the running total
	 * would pass maximumSqlBytes.
	 */
	public long write(
			Request request,
			OutputStream destination,
			int schemaVersion,
			PortableHost host) throws Exception {
		Objects.requireNonNull(request, "request");
		Objects.requireNonNull(destination, "destination");
		Objects.requireNonNull(host, "host");
		Path executable = request.executable();
		String name = executable.getFileName().toString().toLowerCase(Locale.ROOT);
		if (!Set.of("mysqldump", "mysqldump.exe").contains(name)
				|| !Files.isRegularFile(executable, LinkOption.NOFOLLOW_LINKS)
				|| Files.isSymbolicLink(executable)) throw new IOException("The packaged MySQL dump tool is unavailable.");
		Path temporary = request.temporaryDirectory();
		// createDirectories accepts an existing link to a directory, so the link check that
		// follows is what rejects a linked temporary directory.
		Files.createDirectories(temporary);
		if (Files.isSymbolicLink(temporary)) throw new IOException("The backup temporary directory is unsafe.");
		// The random name, combined with CREATE_NEW in writeOptions, means an existing file is
		// never reused.
		Path options = temporary.resolve("mysql-client-" + UUID.randomUUID() + ".cnf");
		char[] password = request.password();
		Process process = null;
		try {
			writeOptions(options, request.port(), password);
			// One bounded stream spans both runs and the host row, so maximumSqlBytes caps their
			// sum, not each part.
			BoundedOutputStream bounded = new BoundedOutputStream(destination, request.maximumSqlBytes());
			process = writeProcess(schemaCommand(executable, options), temporary, bounded, request.timeout());
			// writeProcess has already waited for this run to exit, so the reference is dropped
			// and finally does not terminate it; when writeProcess throws, it terminates the child
			// itself.
			process = null;
			// The host row sits after the schema statements and before the table data.
			writePortableHost(bounded, host);
			process = writeProcess(dataCommand(executable, options, schemaVersion), temporary,
					bounded, request.timeout());
			process = null;
			if (bounded.count() == 0) throw new IOException("The database backup tool returned an empty dump.");
			return bounded.count();
		} finally {
			// Runs whether the dump succeeds or fails: the password copy is zeroed and the options
			// file holding it is deleted.
			java.util.Arrays.fill(password, '\0');
			terminate(process);
			Files.deleteIfExists(options);
		}
	}

	/**
	 * --no-data limits this run to the CREATE statements of the business database.
	 */
	static List<String> schemaCommand(Path executable, Path options) {
		ArrayList<String> command = baseCommand(executable, options);
		command.add("--no-data");
		command.add("business");
		return List.copyOf(command);
	}

	/**
	 * --no-create-info limits this run to row data, and the names that
	 * RestorePolicy.backupDataTables returns for schemaVersion follow the database name to
	 * restrict which tables are dumped.
	 */
	static List<String> dataCommand(Path executable, Path options, int schemaVersion) {
		ArrayList<String> command = baseCommand(executable, options);
		command.add("--no-create-info");
		command.add("business");
		command.addAll(RestorePolicy.backupDataTables(schemaVersion));
		return List.copyOf(command);
	}

	/**
	 * --defaults-extra-file has to be the first option mysqldump reads. --single-transaction with
	 * --skip-lock-tables reads one InnoDB snapshot without locking tables, --quick streams rows
	 * instead of buffering whole tables, and --hex-blob writes binary columns as hex literals.
	 */
	private static ArrayList<String> baseCommand(Path executable, Path options) {
		return new ArrayList<>(List.of(
				executable.toString(), "--defaults-extra-file=" + options,
				"--protocol=TCP", "--ssl-mode=REQUIRED",
				"--single-transaction", "--quick", "--skip-lock-tables", "--hex-blob",
				"--default-character-set=utf8mb4", "--set-gtid-purged=OFF", "--no-tablespaces",
				"--skip-routines", "--skip-events", "--skip-triggers"));
	}

	/**
	 * Removes the MySQL client variables from the inherited environment, so they cannot supply a
	 * password, port, socket or option group in place of the generated options file.
	 */
	private static Process start(List<String> command, Path directory) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(new ArrayList<>(command)).directory(directory.toFile());
		Map<String, String> environment = builder.environment();
		for (String name : List.of("MYSQL_PWD", "MYSQL_HOME", "MYSQL_TCP_PORT", "MYSQL_UNIX_PORT",
				"MYSQL_GROUP_SUFFIX")) environment.remove(name);
		return builder.start();
	}

	/**
	 * Builds the file content as bytes straight from the char array, so the password never becomes
	 * a String. For example, port 3307 yields the line "port=3307".
	 */
	private static void writeOptions(Path file, int port, char[] password) throws IOException {
		byte[] prefix = ("[client]\n"
				+ "user=sb_application\n"
				+ "host=127.0.0.1\n"
				+ "port=" + port + "\n"
				+ "protocol=TCP\n"
				+ "ssl-mode=REQUIRED\n"
				+ "password=").getBytes(StandardCharsets.US_ASCII);
		byte[] suffix = "\n".getBytes(StandardCharsets.US_ASCII);
		byte[] bytes = new byte[prefix.length + password.length + suffix.length];
		System.arraycopy(prefix, 0, bytes, 0, prefix.length);
		for (int index = 0; index < password.length; index++) {
			bytes[prefix.length + index] = (byte) password[index];
		}
		System.arraycopy(suffix, 0, bytes, prefix.length + password.length, suffix.length);
		// Where POSIX attributes are supported, the owner-only mode is applied at creation, so the
		// file is never readable by other users while it is being written.
		FileAttribute<?>[] attributes = file.getFileSystem().supportedFileAttributeViews().contains("posix")
				? new FileAttribute<?>[] { PosixFilePermissions.asFileAttribute(PRIVATE_FILE) }
				: new FileAttribute<?>[0];
		// CREATE_NEW fails if the path already exists, and force(true) flushes the content to
		// storage before mysqldump opens the file.
		try (FileChannel output = FileChannel.open(file, Set.of(StandardOpenOption.CREATE_NEW,
				StandardOpenOption.WRITE), attributes)) {
			ByteBuffer value = ByteBuffer.wrap(bytes);
			while (value.hasRemaining()) output.write(value);
			output.force(true);
		} finally {
			// Zeroes the password bytes even when opening or writing the file fails.
			java.util.Arrays.fill(bytes, (byte) 0);
		}
		try {
			// Sets the mode again after creation, so the final permissions are exactly owner read
			// and write.
			Files.setPosixFilePermissions(file, PRIVATE_FILE);
		} catch (UnsupportedOperationException ignored) {
			// Restricting permissions is best effort on file systems without POSIX support.
		}
	}

	/**
	 * Returns the exited process only when its exit code is 0, its stderr stayed within the limit
	 * and at least one stdout byte was copied. Any exception, including a timeout, kills the child
	 * and is rethrown.
	 */
	private Process writeProcess(
			List<String> command,
			Path temporary,
			OutputStream destination,
			Duration timeout) throws Exception {
		Process process = processes.start(command, temporary);
		ExecutorService readers = null;
		try {
			// Closing stdin gives the tool end of input immediately.
			try { process.getOutputStream().close(); } catch (IOException ignored) {
				// Standard input is unused and may already be closed.
			}
			Process running = process;
			// Two threads drain stdout and stderr at the same time, so a full pipe on either one
			// cannot stall the child. The threads are daemons, so they never keep the JVM alive.
			readers = Executors.newFixedThreadPool(2, task -> {
				Thread thread = new Thread(task, "alnomex-mysqldump-stream");
				thread.setDaemon(true);
				return thread;
			});
			// copy writes into the shared bounded stream, so a size-limit failure surfaces as this
			// future's exception.
			Future<Long> output = readers.submit(() -> copy(running.getInputStream(), destination));
			Future<Boolean> error = readers.submit(() -> discard(running.getErrorStream(), STDERR_LIMIT));
			boolean finished = waitFor(process, output, error, timeout);
			if (!finished) throw new IOException("The database backup timed out and was stopped.");
			// After the exit, this blocks until copy reaches the end of stdout, so bytes counts
			// the whole output.
			long bytes = await(output);
			boolean stderrExceeded = await(error);
			if (process.exitValue() != 0 || stderrExceeded) {
				throw new IOException("The database backup tool could not create a consistent dump.");
			}
			if (bytes == 0) throw new IOException("The database backup tool returned an empty dump.");
			return process;
		} catch (Exception failed) {
			terminate(process);
			throw failed;
		} finally {
			// shutdownNow interrupts readers that are still running after a failure.
			if (readers != null) readers.shutdownNow();
		}
	}

	/**
	 * Copies in 64 KiB chunks and closes input but not output; the buffer is zeroed afterwards
	 * because it held dump data.
	 */
	private static long copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[64 * 1024];
		long total = 0;
		try (InputStream stream = input) {
			int read;
			while ((read = input.read(buffer)) != -1) {
				total += read;
				output.write(buffer, 0, read);
			}
		} finally {
			java.util.Arrays.fill(buffer, (byte) 0);
		}
		return total;
	}

	/**
	 * Encodes the profile's UTF-8 bytes as a lowercase hex literal that MySQL turns back into text
	 * with CONVERT ... USING utf8mb4, so the statement stays pure ASCII and needs no quoting. For
	 * example, the profile "é" becomes CONVERT(0xc3a9 USING utf8mb4). storeId goes in as decimal
	 * digits.
	 */
	private static void writePortableHost(OutputStream output, PortableHost host) throws IOException {
		byte[] profile = host.profile().getBytes(StandardCharsets.UTF_8);
		try {
			String sql = "\n-- AlnoMex portable store profile; machine identity and signing "
					+ "material intentionally omitted.\n"
					+ "INSERT INTO `business`.`host` "
					+ "(`id`,`server_id`,`store_id`,`profile`,`signing_key`,`created_at`) VALUES "
					+ "(1,UNHEX('00000000000000000000000000000000'),"
					+ host.storeId() + ",CONVERT(0x" + HexFormat.of().formatHex(profile)
					+ " USING utf8mb4),UNHEX('" + "00".repeat(32) + "'),1);\n";
			output.write(sql.getBytes(StandardCharsets.US_ASCII));
		} finally {
			java.util.Arrays.fill(profile, (byte) 0);
		}
	}

	/**
	 * Reads at most maximum + 1 bytes and returns true only when that many arrived, then closes
	 * the stream.
	 */
	private static boolean discard(InputStream input, int maximum) throws IOException {
		try (InputStream stream = input) {
			return stream.readNBytes(maximum + 1).length > maximum;
		}
	}

	private static <T> T await(Future<T> future) throws Exception {
		try {
			return future.get();
		} catch (InterruptedException stopped) {
			Thread.currentThread().interrupt();
			throw stopped;
		} catch (ExecutionException failed) {
			if (failed.getCause() instanceof Exception cause) throw cause;
			throw new IOException("The database backup stream failed.");
		}
	}

	/**
	 * Returns true once the process exits and false when the deadline passes; it ends early with
	 * an exception if copy fails or stderr overflows. Each wait slice is the remaining time
	 * clamped to 1–100 ms: with 250 ms left it waits 100 ms, and with 0.4 ms left toMillis gives
	 * 0, so it waits 1 ms.
	 */
	private static boolean waitFor(
			Process process,
			Future<Long> output,
			Future<Boolean> error,
			Duration timeout) throws Exception {
		long deadline = System.nanoTime() + timeout.toNanos();
		while (process.isAlive()) {
			// await rethrows a failed copy; a copy that finished normally just lets polling
			// continue.
			if (output.isDone()) await(output);
			if (error.isDone() && await(error)) {
				throw new IOException("The database backup tool could not create a consistent dump.");
			}
			long remaining = deadline - System.nanoTime();
			if (remaining <= 0) return false;
			long slice = Math.max(1, Math.min(100, TimeUnit.NANOSECONDS.toMillis(remaining)));
			try {
				if (process.waitFor(slice, TimeUnit.MILLISECONDS)) return true;
			} catch (InterruptedException stopped) {
				Thread.currentThread().interrupt();
				throw stopped;
			}
		}
		return true;
	}

	/**
	 * Kills descendants first, because destroying the parent alone does not end processes it
	 * started, then waits up to five seconds; an interruption only restores the interrupt flag, so
	 * the caller's cleanup continues.
	 */
	private static void terminate(Process process) {
		if (process == null) return;
		try {
			process.descendants().forEach(child -> {
				try { child.destroyForcibly(); } catch (Exception ignored) {
					// The process may already have exited between enumeration and termination.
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

	/**
	 * Checks each write against maximum before passing it on, so the destination never receives
	 * bytes beyond the limit; count grows only after the underlying write succeeds.
	 */
	private static final class BoundedOutputStream extends FilterOutputStream {
		private final long maximum;
		private long count;

		BoundedOutputStream(OutputStream output, long maximum) {
			super(output);
			this.maximum = maximum;
		}

		@Override
		public void write(int value) throws IOException {
			ensure(1);
			out.write(value);
			count++;
		}

		@Override
		public void write(byte[] value, int offset, int length) throws IOException {
			ensure(length);
			out.write(value, offset, length);
			count += length;
		}

		private void ensure(int length) throws IOException {
			// Comparing with maximum - length avoids overflowing count + length. With maximum 100
			// and count 90, a length of 20 throws because 90 > 80, while a length of 10 passes and
			// reaches exactly 100.
			if (length < 0 || count > maximum - length) {
				throw new IOException("The database dump exceeds its configured size limit.");
			}
		}

		long count() {
			return count;
		}
	}
}
