package com.alnomex.server.database;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Duration;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

/** Starts, provisions and verifies a private MySQL process. */
public final class ManagedMySql implements AutoCloseable {
    /**
     * Not final because an automatic port choice replaces the whole record, so port(), connect and
     * verifyIdentity always read the currently chosen port.
     */
    private Configuration config;
    private final Path executable;
    private final Path data;
    private final Path bootstrap;
    /**
     * 64 hex characters derived from the master secret, never replaced after construction, and
     * zeroed by close.
     */
    private final char[] maintenancePassword;
    /**
     * Kept as one array whose contents are overwritten in place by recovery and rotation; every
     * value written is 64 hex characters, so the length never changes.
     */
    private final char[] applicationPassword;
    /**
     * Holds the initialization process briefly, then the running server; requireOpen and close
     * treat null as no server.
     */
    private Process process;
    private boolean closed;
    private FileChannel lockChannel;
    private FileLock lock;
    /**
     * Set only after this instance created bootstrap.sql, so close never deletes a file left
     * behind by an earlier run.
     */
    private boolean bootstrapWritten;
    private ApplicationCredentials credentials;
    /**
     * Created lazily by socketPath when the normal socket path is too long, and deleted together
     * with its socket by close.
     */
    private Path transientSocketDirectory;

    /**
     * hostAccess holds ACL entries that protect applies to every control file and directory; an
     * empty list means owner-only permissions through restrict.
     */
    public record Configuration(Path binaries, Path directory, int port, List<java.nio.file.attribute.AclEntry> hostAccess,
                                boolean automaticPort) {
        public Configuration(Path binaries, Path directory, int port) {
            this(binaries, directory, port, List.of(), false);
        }

        public Configuration(Path binaries, Path directory, int port, List<java.nio.file.attribute.AclEntry> hostAccess) {
            this(binaries, directory, port, hostAccess, false);
        }

        /**
         * Paths are written line by line into my.ini, so CR or LF in either path is rejected; a
         * port such as 80 fails the 1024 to 65535 range check.
         */
        public Configuration {
            binaries = binaries.toAbsolutePath().normalize();
            directory = directory.toAbsolutePath().normalize();
            hostAccess = List.copyOf(hostAccess);
            if (port < 1024 || port > 65_535) throw new IllegalArgumentException("Invalid private database port.");
            if (directory.toString().contains("\n") || binaries.toString().contains("\n")
                    || directory.toString().contains("\r") || binaries.toString().contains("\r"))
                throw new IllegalArgumentException("Invalid database path.");
        }

        /**
         * Prints only the port, leaving the paths and ACL entries out of logs.
         */
        @Override public String toString() { return "ManagedMySql.Configuration[port=" + port + "]"; }
    }

    /**
     * Derives the two passwords with different purpose labels, so the same master yields distinct
     * maintenance and application passwords.
     */
    private ManagedMySql(Configuration config, char[] master) throws Exception {
        this.config = config;
        if (master == null || master.length < 32 || master.length > 256)
            throw new IllegalArgumentException("A protected host database secret is required.");
        executable = config.binaries().resolve("bin/mysqld" + (isWindows() ? ".exe" : ""));
        data = config.directory().resolve("data");
        bootstrap = config.directory().resolve("bootstrap.sql");
        maintenancePassword = derive(master, "mysql-maintenance-v1");
        applicationPassword = derive(master, "mysql-application-v1");
    }

    /**
     * If start throws anything, including an Error, close stops any launched process and releases
     * the lock, and a failure inside close is attached as suppressed to the original.
     */
    public static ManagedMySql open(Configuration config, char[] master, boolean create) throws Exception {
        var database = new ManagedMySql(config, master);
        try { database.start(create, master); return database; }
        catch (Exception | Error failure) {
            try { database.close(); } catch (Exception closing) { failure.addSuppressed(closing); }
            throw failure;
        }
    }

    /**
     * The order matters: lock first, then check that data presence matches create, then choose a
     * port and write options, optionally initialize, start, and finally finish any pending
     * password rotation.
     */
    private void start(boolean create, char[] master) throws Exception {
        // The executable must be a real regular file, not a link.
        if (!Files.isRegularFile(executable, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(executable)) throw new IOException("The bundled MySQL executable is missing.");
        // Links are rejected before the directory is created, so no ancestor of the install
        // directory can redirect it.
        rejectLinks(config.directory()); Files.createDirectories(config.directory()); protect(config.directory());
        Path lockPath = config.directory().resolve("runtime.lock");
        if (Files.isSymbolicLink(lockPath)) throw new IOException("Unsafe database lock.");
        lockChannel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        // tryLock returns null when another process holds the lock and throws
        // OverlappingFileLockException when this JVM does; both cases mean the database is already
        // owned.
        try { lock = lockChannel.tryLock(); } catch (OverlappingFileLockException ignored) { lock = null; }
        if (lock == null) throw new IOException("This private database is already running.");
        credentials = new ApplicationCredentials(config.directory(), master);
        // A saved current password supersedes the derived one, because an earlier rotation may
        // have changed it on the server.
        try (var saved = credentials.read()) {
            if (saved != null) System.arraycopy(saved.current, 0, applicationPassword, 0, applicationPassword.length);
        }
        // create must match the absence of data: creating over existing data and opening without
        // data both stop here before anything is written.
        if (Files.exists(data, LinkOption.NOFOLLOW_LINKS) == create) {
            throw new IOException(create
                    ? "Existing database data has been preserved."
                    : "The configured MySQL data is missing.");
        }
        // A port that already answers is either fatal or, with automaticPort, replaced by a free
        // ephemeral one.
        if (portOpen()) {
            if (!config.automaticPort()) throw new IOException("The configured database port is already in use.");
            selectPort();
        }
        var options = config.directory().resolve("my.ini");
        for (var path : java.util.List.of(options, bootstrap,
                config.directory().resolve("mysql.pid")))
            if (Files.isSymbolicLink(path)) throw new IOException("Unsafe database control file.");
        writeOptions(options);
        if (create) {
            var init = new java.util.ArrayList<>(java.util.List.of(executable.toString(),
                    "--defaults-file=" + options));
            if (isWindows()) init.add("--no-monitor");
            // The insecure initialization leaves root without a password; the bootstrap SQL below
            // sets it from the master secret.
            init.add("--initialize-insecure");
            process = new ProcessBuilder(init)
                    .redirectErrorStream(true)
                    .redirectOutput(config.directory().resolve("initialize.log").toFile()).start();
            if (!process.waitFor(120, java.util.concurrent.TimeUnit.SECONDS)) {
                throw new IOException("Database initialization timed out.");
            }
            if (process.exitValue() != 0) {
                throw new IOException("Database initialization failed. Check the protected host diagnostics.");
            }
            // The finished initialization process is dropped so that close and requireOpen only
            // ever look at the real server.
            process = null;
            char[] root = derive(master, "mysql-root-v1");
            try {
                // Every embedded password is lowercase hex, so the single-quoted literals contain
                // no quotes. Maintenance gets full rights on business plus SHUTDOWN, while the
                // application gets only row-level read and write.
                String sql = "ALTER USER 'root'@'localhost' IDENTIFIED BY '" + new String(root) + "';\n"
                        + "CREATE USER 'sb_maintenance'@'127.0.0.1' IDENTIFIED BY '" + new String(maintenancePassword) + "';\n"
                        + "GRANT ALL PRIVILEGES ON business.* TO 'sb_maintenance'@'127.0.0.1';\n"
                        + "GRANT SHUTDOWN ON *.* TO 'sb_maintenance'@'127.0.0.1';\n"
                        + "CREATE USER 'sb_application'@'127.0.0.1' IDENTIFIED BY '" + new String(applicationPassword) + "';\n"
                        + "GRANT SELECT, INSERT, UPDATE, DELETE ON business.* TO 'sb_application'@'127.0.0.1';\n";
                // CREATE_NEW refuses to overwrite a leftover bootstrap file.
                Files.writeString(bootstrap, sql, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
                bootstrapWritten = true; protect(bootstrap);
            } finally { Arrays.fill(root, '\0'); }
        } else if (Files.exists(bootstrap, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("An interrupted database setup needs recovery. Existing data has been preserved.");
        }
        var startup = new java.util.ArrayList<>(java.util.List.of(executable.toString(), "--defaults-file=" + options));
        if (isWindows()) startup.add("--no-monitor");
        // The server runs the bootstrap SQL once during this startup.
        if (create) startup.add("--init-file=" + bootstrap);
        // Up to five launches; only automaticPort ever retries, and each retry picks a new port
        // and rewrites my.ini.
        for (int attempt = 0; attempt < 5; attempt++) {
            if (config.automaticPort() && portOpen()) {
                selectPort();
                writeOptions(options);
            }
            var error = config.directory().resolve("mysql.log");
            // The current size of the error log lets bindFailed examine only lines written by this
            // launch.
            long log = Files.exists(error) ? Files.size(error) : 0;
            process = new ProcessBuilder(startup)
                    .redirectErrorStream(true)
                    .redirectOutput(config.directory().resolve("process.log").toFile()).start();
            if (awaitReadiness(error, log)) break;
            // Reaching here means awaitReadiness saw a bind failure; with a fixed port, or on the
            // fifth attempt, start gives up.
            if (!config.automaticPort() || attempt == 4) {
                throw new IOException("A private database port could not be allocated. Try starting the server again.");
            }
            process = null;
            selectPort();
            writeOptions(options);
        }
        // The accounts now exist, so the file holding the passwords in plain text is removed.
        Files.deleteIfExists(bootstrap);
        recoverApplicationCredentials();
    }

    /**
     * Polls every 150 ms for up to 60 s. It returns false only when the server exited and its log
     * shows the bind failure, and it returns true once the maintenance login passes
     * verifyIdentity.
     */
    private boolean awaitReadiness(Path error, long log) throws Exception {
        long deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        IOException persistent = null;
        while (System.nanoTime() < deadline) {
            if (!process.isAlive()) {
                // A dead process without the bind marker, or with a fixed port, is a hard failure.
                if (config.automaticPort() && bindFailed(error, log)) return false;
                throw new IOException("The private database could not start. Check host diagnostics.");
            }
            try (var connection = connect(false, false)) {
                try { verifyIdentity(connection); return true; }
                catch (IOException failure) { if (!config.automaticPort()) throw failure; persistent = failure; }
            } catch (java.sql.SQLException notReady) {
                // Error 1045 is reported as rejected credentials; other SQL errors are treated as
                // the server not being ready yet.
                if (notReady.getErrorCode() == 1045) {
                    var failure = new IOException("The protected database credentials were not accepted.");
                    if (!config.automaticPort()) throw failure;
                    persistent = failure;
                }
            }
            Thread.sleep(150);
        }
        if (persistent != null) throw persistent;
        throw new IOException("The private database did not become ready.");
    }

    /**
     * Binding port 0 on loopback lets the OS assign a free port. The socket closes before mysqld
     * binds it, which is why start checks again and retries.
     */
    private void selectPort() throws IOException {
        try (var socket = new java.net.ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            config = new Configuration(config.binaries(), config.directory(), socket.getLocalPort(),
                    config.hostAccess(), config.automaticPort());
        }
    }

    /**
     * Rewrites the whole options file, so a port change fully replaces the previous contents.
     */
    private void writeOptions(Path options) throws IOException {
        var socket = isWindows() ? null : socketPath();
        Files.writeString(options, String.join("\n", optionLines(config, data, socket)) + "\n",
                StandardCharsets.UTF_8);
        protect(options);
    }

    /**
     * Package-visible and static so the generated lines depend only on their arguments; port 3307,
     * for example, yields the line port=3307.
     */
    static List<String> optionLines(Configuration config, Path data, Path socket) {
        var lines = new java.util.ArrayList<>(java.util.List.of(
                "[mysqld]", "basedir=" + ini(config.binaries()), "datadir=" + ini(data), "bind-address=127.0.0.1",
                "port=" + config.port(), "mysqlx=0", "skip-name-resolve", "skip-log-bin",
                "local-infile=0", "secure-file-priv=NULL", "general-log=0", "slow-query-log=0",
                "innodb-buffer-pool-size=64M", "log-error=" + ini(config.directory().resolve("mysql.log")),
                "pid-file=" + ini(config.directory().resolve("mysql.pid"))));
        // Only non-Windows callers pass a socket path.
        if (socket != null) lines.add("socket=" + ini(socket));
        return List.copyOf(lines);
    }

    private Path socketPath() throws IOException {
        var installed = config.directory().resolve("mysql.sock");
        // Unix socket paths are length-limited; fall back to a short temporary directory.
        if (installed.toString().getBytes(StandardCharsets.UTF_8).length <= 103) return installed;
        // The temporary directory is created once and reused by later rewrites of my.ini.
        if (transientSocketDirectory == null) {
            transientSocketDirectory = Files.createTempDirectory(Path.of("/tmp"), "sbmysql-");
            protect(transientSocketDirectory);
        }
        return transientSocketDirectory.resolve("mysql.sock");
    }

    /** Looks for MySQL's port bind failure in the part of the error log written since {@code offset}. */
    private static boolean bindFailed(Path errorLog, long offset) throws IOException {
        if (!Files.isRegularFile(errorLog, LinkOption.NOFOLLOW_LINKS)) return false;
        try (var channel = FileChannel.open(errorLog, StandardOpenOption.READ)) {
            long size = channel.size();
            // An offset beyond the current size means the log shrank, so reading restarts at 0;
            // the read is also capped at the last 64 KiB. Example: offset 10,000 and size 100,000
            // give start 34,464 and 65,536 bytes read.
            long start = Math.max(offset > size ? 0 : offset, size - 65_536L);
            channel.position(start);
            // The cap keeps the length at most 65,536, so the int cast cannot overflow.
            var buffer = ByteBuffer.allocate((int) (size - start));
            while (buffer.hasRemaining() && channel.read(buffer) > 0);
            buffer.flip();
            return StandardCharsets.UTF_8.decode(buffer).toString().contains("[MY-010262]");
        }
    }

    public int port() { return config.port(); }

    /**
     * The password is copied under the monitor so a concurrent rotation cannot change it
     * mid-connect; the copy is zeroed after connecting, and a connection that fails identity is
     * closed.
     */
    public Connection applicationConnection() throws Exception {
        char[] secret;
        synchronized (this) { requireOpen(); secret = applicationPassword.clone(); }
        Connection connection;
        try { connection = connect(true, true, secret); } finally { Arrays.fill(secret, '\0'); }
        try { verifyIdentity(connection); return connection; }
        catch (Exception failure) { connection.close(); throw failure; }
    }

    /**
     * Uses the maintenance account with no default database; unlike applicationConnection it is
     * not synchronized.
     */
    public Connection migrationConnection() throws Exception {
        requireOpen();
        var connection = connect(false, false);
        try { verifyIdentity(connection); return connection; }
        catch (Exception failure) { connection.close(); throw failure; }
    }

    private Connection connect(boolean application, boolean database) throws java.sql.SQLException {
        // The boolean selects both the account name and which stored password is sent.
        return connect(application, database, application ? applicationPassword : maintenancePassword);
    }

    private Connection connect(boolean application, boolean database, char[] secret)
            throws java.sql.SQLException {
        var properties = new Properties();
        properties.setProperty("user", application ? "sb_application" : "sb_maintenance");
        properties.setProperty("password", new String(secret));
        properties.setProperty("connectTimeout", "1500");
        properties.setProperty("socketTimeout", "15000");
        // TLS is required, sessions are forced to UTC, and multi-statement queries and LOAD DATA
        // LOCAL are disabled on the client side.
        properties.setProperty("sslMode", "REQUIRED");
        properties.setProperty("characterEncoding", "UTF-8");
        properties.setProperty("connectionTimeZone", "UTC");
        properties.setProperty("forceConnectionTimeZoneToSession", "true");
        properties.setProperty("allowMultiQueries", "false");
        properties.setProperty("allowLoadLocalInfile", "false");
        try {
            // With database false the URL ends in "/" and the session has no default schema.
            return DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + config.port()
                    + "/" + (database ? "business" : ""), properties);
        } finally { properties.clear(); }
    }

    /**
     * isSameFile compares the server's datadir with this instance's data path even when they are
     * spelled differently. Together with the port and an 8.4. version prefix, this confirms the
     * connection reached this installation; an empty result also fails.
     */
    private void verifyIdentity(Connection connection) throws Exception {
        try (var statement = connection.createStatement();
             var result = statement.executeQuery("SELECT @@datadir,@@port,VERSION()")) {
            if (!result.next() || !Files.isSameFile(Path.of(result.getString(1)), data)
                    || result.getInt(2) != config.port() || !result.getString(3).startsWith("8.4."))
                throw new IOException("The database identity differs from this host installation.");
        }
    }

    /**
     * Reflects any automatically selected port, not necessarily the one originally configured.
     */
    public Configuration configuration() { return config; }
    /**
     * Returns a fresh copy that the caller owns, so zeroing it does not affect this instance.
     */
    public synchronized char[] maintenancePassword() throws IOException {
        requireOpen();
        return maintenancePassword.clone();
    }

    /**
     * Completes any half-finished rotation first, so the returned copy matches the server.
     */
    public synchronized char[] applicationPassword() throws IOException {
        requireOpen();
        try { recoverApplicationCredentials(); }
        catch (Exception unavailable) {
            throw new IOException("The database password update needs recovery. Existing data was preserved.");
        }
        return applicationPassword.clone();
    }

    /**
     * Saves the pending password before changing it on the server, adopts it locally, verifies a
     * login and then clears the pending entry. If any step is interrupted,
     * recoverApplicationCredentials can finish it later. Thirty-two random bytes give 64 hex
     * characters, the same length as the derived password.
     */
    public synchronized void rotateApplicationPassword() throws Exception {
        requireOpen(); recoverApplicationCredentials();
        var random = new byte[32]; new SecureRandom().nextBytes(random);
        char[] next;
        try { next = HexFormat.of().formatHex(random).toCharArray(); } finally { Arrays.fill(random, (byte) 0); }
        try {
            credentials.save(applicationPassword, next);
            try (var connection = connect(true, false)) { verifyIdentity(connection); changePassword(connection, next); }
            System.arraycopy(next, 0, applicationPassword, 0, next.length);
            try (var connection = connect(true, false)) { verifyIdentity(connection); }
            credentials.save(applicationPassword, null);
        } finally { Arrays.fill(next, '\0'); }
    }

    /**
     * When a pending password is saved, it tries it first. If the server rejects it with 1045, it
     * logs in with the current password and applies the pending one, while any other SQL error
     * aborts. Then it adopts the pending password, verifies it and clears it; every failure is
     * reported as one generic IOException.
     */
    private void recoverApplicationCredentials() throws Exception {
        try {
            try (var saved = credentials.read()) {
                if (saved == null || saved.pending == null) return;
                try (var connection = connect(true, false, saved.pending)) { verifyIdentity(connection); }
                catch (java.sql.SQLException unavailable) {
                    if (unavailable.getErrorCode() != 1045) throw unavailable;
                    try (var connection = connect(true, false, saved.current)) {
                        verifyIdentity(connection); changePassword(connection, saved.pending);
                    }
                }
                System.arraycopy(saved.pending, 0, applicationPassword, 0, applicationPassword.length);
                try (var connection = connect(true, false)) { verifyIdentity(connection); }
                credentials.save(applicationPassword, null);
            }
        } catch (Exception failure) {
            throw new IOException("The database password update needs recovery. Existing data was preserved.");
        }
    }

    private static void changePassword(Connection connection, char[] next) throws java.sql.SQLException {
        try (var statement = connection.createStatement()) {
            // The password is placed into the statement text, which relies on it containing no
            // quote characters, as rotate's hex values do not.
            statement.execute("ALTER USER CURRENT_USER() IDENTIFIED BY '" + new String(next) + "'");
        }
    }
    public boolean running() { return !closed && process != null && process.isAlive(); }
    /**
     * A 200 ms loopback connect attempt; any IOException counts as closed. It detects port
     * conflicts before start and waits for shutdown in close.
     */
    public boolean portOpen() {
        try (var socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", config.port()), 200);
            return true;
        } catch (IOException unavailable) { return false; }
    }

    private void requireOpen() throws IOException {
        if (closed || process == null || !process.isAlive())
            throw new IOException("The private database is unavailable.");
    }

    /**
     * Idempotent through closed. SHUTDOWN is sent only after verifyIdentity confirms this
     * installation, and requestedShutdown is set just before it, so a dropped connection during
     * SHUTDOWN still gets the graceful wait. Nested finally blocks make the lock release and
     * temp-socket cleanup run even if an earlier step throws.
     */
    @Override public synchronized void close() throws Exception {
        if (closed) return; closed = true;
        Exception failure = null;
        try {
            if (process != null && process.isAlive()) {
                boolean requestedShutdown = false;
                try (var connection = connect(false, false)) {
                    verifyIdentity(connection);
                    requestedShutdown = true;
                    try (var statement = connection.createStatement()) { statement.execute("SHUTDOWN"); }
                } catch (Exception ignored) {}
                if (!stopOwnedProcess(process, requestedShutdown))
                    failure = new IOException("The owned database did not stop cleanly.");
            }
            // Waits up to 5 s in 50 ms steps for the port to close after the process exits.
            long deadline = System.nanoTime() + Duration.ofSeconds(5).toNanos();
            while (process != null && portOpen() && System.nanoTime() < deadline) Thread.sleep(50);
            if (process != null && (process.isAlive() || portOpen()))
                failure = new IOException("The owned database did not stop cleanly.");
        } finally {
            Arrays.fill(maintenancePassword, '\0');
            Arrays.fill(applicationPassword, '\0');
            if (credentials != null) credentials.close();
            try {
                // The bootstrap file is removed only once the server is gone and the port is
                // closed.
                if (bootstrapWritten && (process == null || !process.isAlive()) && !portOpen())
                    Files.deleteIfExists(bootstrap);
            } finally {
                try { if (lock != null) lock.release(); } finally {
                    if (lockChannel != null) lockChannel.close();
                    if (transientSocketDirectory != null) {
                        Files.deleteIfExists(transientSocketDirectory.resolve("mysql.sock"));
                        Files.deleteIfExists(transientSocketDirectory);
                    }
                }
            }
        }
        if (failure != null) throw failure;
    }

    /**
     * Escalates in stages: up to 20 s for a requested shutdown, then destroy with 10 s, then
     * destroyForcibly with 10 s. Interrupts are recorded rather than aborting the waits and are
     * restored at the end; it returns whether the process has exited.
     */
    static boolean stopOwnedProcess(Process owned, boolean gracefulShutdown) {
        boolean interrupted = false;
        try {
            if (gracefulShutdown && owned.isAlive()) {
                try { owned.waitFor(20, java.util.concurrent.TimeUnit.SECONDS); }
                catch (InterruptedException stopRequest) { interrupted = true; }
            }
            if (owned.isAlive()) {
                owned.destroy();
                try {
                    if (!owned.waitFor(10, java.util.concurrent.TimeUnit.SECONDS) && owned.isAlive()) {
                        owned.destroyForcibly();
                        try { owned.waitFor(10, java.util.concurrent.TimeUnit.SECONDS); }
                        catch (InterruptedException stopRequest) { interrupted = true; }
                    }
                } catch (InterruptedException stopRequest) {
                    interrupted = true; owned.destroyForcibly();
                    try { owned.waitFor(10, java.util.concurrent.TimeUnit.SECONDS); }
                    catch (InterruptedException repeated) { interrupted = true; }
                }
            }
            return !owned.isAlive();
        } finally { if (interrupted) Thread.currentThread().interrupt(); }
    }

    /**
     * Hashes the ASCII purpose label, then each char as two big-endian bytes (for example, 'A'
     * feeds 0x00 then 0x41); the 32-byte SHA-256 digest becomes 64 lowercase hex characters, and
     * the digest bytes are zeroed.
     */
    private static char[] derive(char[] secret, String purpose) throws Exception {
        var digest = MessageDigest.getInstance("SHA-256");
        digest.update(purpose.getBytes(StandardCharsets.US_ASCII));
        for (char character : secret) { digest.update((byte) (character >>> 8)); digest.update((byte) character); }
        var bytes = digest.digest();
        try { return HexFormat.of().formatHex(bytes).toCharArray(); } finally { Arrays.fill(bytes, (byte) 0); }
    }

    /**
     * Checks the path itself and every ancestor up to the root; components that do not exist yet
     * are not reported as links.
     */
    private static void rejectLinks(Path path) throws IOException {
        for (var current = path; current != null; current = current.getParent())
            if (Files.isSymbolicLink(current)) throw new IOException("The database directory must not use links.");
    }

    /**
     * Double-quotes the path and turns backslashes into slashes, so C:\db\data becomes
     * "C:/db/data".
     */
    private static String ini(Path path) { return '"' + path.toString().replace('\\', '/') + '"'; }
    private static boolean isWindows() { return System.getProperty("os.name").startsWith("Windows"); }

    /**
     * With configured hostAccess, the path's ACL is replaced by exactly those entries, and
     * inheritance flags are cleared on non-directories; a file system without ACL support then
     * fails instead of falling back.
     */
    private void protect(Path path) throws IOException {
        if (config.hostAccess().isEmpty()) { restrict(path); return; }
        var view = Files.getFileAttributeView(path, java.nio.file.attribute.AclFileAttributeView.class,
                LinkOption.NOFOLLOW_LINKS);
        if (view == null) throw new IOException("The configured private host permissions are unavailable.");
        var entries = new java.util.ArrayList<java.nio.file.attribute.AclEntry>();
        for (var source : config.hostAccess()) {
            var builder = java.nio.file.attribute.AclEntry.newBuilder(source);
            if (!Files.isDirectory(path)) builder.setFlags(java.util.Set.of());
            entries.add(builder.build());
        }
        view.setAcl(entries);
    }

    /**
     * Grants full access to the owner only, through one ACL entry inherited by children when ACLs
     * exist, otherwise through POSIX rwx------ for directories and rw------- for files.
     */
    private static void restrict(Path path) throws IOException {
        var acl = Files.getFileAttributeView(path, java.nio.file.attribute.AclFileAttributeView.class,
                LinkOption.NOFOLLOW_LINKS);
        if (acl != null) {
            var owner = Files.getOwner(path, LinkOption.NOFOLLOW_LINKS);
            var entry = java.nio.file.attribute.AclEntry.newBuilder()
                    .setType(java.nio.file.attribute.AclEntryType.ALLOW).setPrincipal(owner)
                    .setPermissions(EnumSet.allOf(java.nio.file.attribute.AclEntryPermission.class));
            if (Files.isDirectory(path)) entry.setFlags(
                    java.nio.file.attribute.AclEntryFlag.FILE_INHERIT,
                    java.nio.file.attribute.AclEntryFlag.DIRECTORY_INHERIT);
            acl.setAcl(java.util.List.of(entry.build()));
        } else Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(
                Files.isDirectory(path) ? "rwx------" : "rw-------"));
    }

    /**
     * running() keeps this from throwing even after close.
     */
    @Override public String toString() { return "ManagedMySql[port=" + config.port() + ",running=" + running() + "]"; }
}
