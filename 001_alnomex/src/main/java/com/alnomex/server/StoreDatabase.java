/*
 * Runs all database work for one store host on a single dedicated thread, after taking an
 * exclusive file lock in the host directory so that only one running host opens the store. The
 * constructor either opens a plain JDBC connection from a supplied factory, or starts a managed
 * MySQL runtime, applies its schema and keeps its application connection. Both paths run as the
 * first task on the worker thread. Transactions and control actions are later queued on that same
 * single-thread executor, so the shared connection and runtime fields are read and replaced inside
 * queued tasks, while callers block for the result. close marks the object closed and queues one
 * last task that releases the connection, the runtime and the lock.
 */
package com.alnomex.server;

import com.alnomex.server.backup.RestorePolicy;
import com.alnomex.server.database.ManagedMySql;
import com.alnomex.server.database.MySqlSchema;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class StoreDatabase implements AutoCloseable {
    /**
     * One thread with a queue of at most 256 waiting tasks. When the queue is full, a submit is
     * rejected, and callers turn that into a "busy" IOException.
     */
    private final ExecutorService worker;
    private final java.nio.channels.FileChannel lockChannel;
    private final java.nio.channels.FileLock lock;
    /**
     * Set by the thread factory when the executor creates its thread. transaction, control and
     * close compare against it, because a call made from the worker thread would wait on a task
     * queued behind itself and never finish.
     */
    private volatile Thread databaseThread;
    /**
     * The application connection. prepareRestoreImport sets it to null, and it stays null until
     * upgradeRestoredSchema opens a new one.
     */
    private Connection connection;
    private ManagedMySql mysql;
    /**
     * Read and written only while holding this object's monitor, so a check for closed and the
     * submit that follows it cannot interleave with close.
     */
    private boolean closed;

    @FunctionalInterface interface Work<T> { T run(Connection connection) throws Exception; }
    record Status(boolean healthy, String version, int schemaVersion) {}
    record BackupFacts(String mysqlVersion, int schemaVersion, String schemaChecksum, int unsupportedObjects) {}
    record BackupHost(long storeId, String profile) {}
    /**
     * Only stores built with a managed runtime have a port. Stores opened through a JDBC factory
     * throw here.
     */
    int port() {
        if (mysql == null) throw new IllegalStateException("No managed MySQL runtime.");
        return mysql.port();
    }
    /**
     * Managed-runtime store: the data file is the runtime's data directory, and the secret must be
     * 32 to 256 characters.
     */
    StoreDatabase(Path directory, char[] secret, boolean create, ManagedMySql.Configuration mysqlConfig)
            throws Exception {
        this(directory, secret, create,
                java.util.Objects.requireNonNull(mysqlConfig), mysqlConfig.directory().resolve("data"), null);
    }

    /**
     * Factory-backed store with no managed runtime. Every method that needs the runtime throws
     * IOException on such a store.
     */
    StoreDatabase(Path directory, boolean create, Path dataFile, java.util.concurrent.Callable<Connection> jdbcOpen)
            throws Exception {
        this(directory, null, create, null, dataFile, java.util.Objects.requireNonNull(jdbcOpen));
    }

    private StoreDatabase(Path directory, char[] secret, boolean create,
                          ManagedMySql.Configuration mysqlConfig, Path dataFile,
                          java.util.concurrent.Callable<Connection> jdbcOpen) throws Exception {
        if (mysqlConfig != null && (secret == null || secret.length < 32 || secret.length > 256))
            throw new IllegalArgumentException("An in-memory host database secret is required.");
        var root = directory.toAbsolutePath().normalize();
        if (root.toString().contains(";")) throw new IOException("The host data path is invalid.");
        java.nio.file.Files.createDirectories(root);
        if (java.nio.file.Files.isSymbolicLink(root))
            throw new IOException("The host directory must not be a link.");
        // The runtime must live at exactly root/mysql. Its data directory, mysql/data, then lies
        // under root and passes the containment check below.
        if (mysqlConfig != null && !mysqlConfig.directory().equals(root.resolve("mysql")))
            throw new IOException("The private database must belong to this host directory.");
        var databaseFile = dataFile.toAbsolutePath().normalize();
        if (!databaseFile.startsWith(root))
            throw new IOException("The database must belong to this host directory.");
        boolean exists = java.nio.file.Files.exists(databaseFile, java.nio.file.LinkOption.NOFOLLOW_LINKS);
        // Exactly one of "create" and "already exists" must hold. For example, create=true with an
        // existing file keeps the file and fails, and create=false with no file also fails.
        if (exists == create || java.nio.file.Files.isSymbolicLink(databaseFile))
            throw new IOException(create
                    ? "The existing store database has been preserved."
                    : "The store database is missing or unsafe.");
        var lockFile = root.resolve("host.lock");
        if (java.nio.file.Files.isSymbolicLink(lockFile))
            throw new IOException("The host lock must not be a link.");
        // The channel stays open after a successful start and is closed only by close's final task
        // or by the failure path below, because closing the channel would release the lock.
        lockChannel = java.nio.channels.FileChannel.open(
                lockFile,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        java.nio.channels.FileLock acquired;
        try {
            // tryLock returns null when another process holds the lock. It throws
            // OverlappingFileLockException when this JVM already holds it. Both cases mean the
            // host is already running.
            acquired = lockChannel.tryLock();
        } catch (java.nio.channels.OverlappingFileLockException busy) {
            acquired = null;
        }
        if (acquired == null) { lockChannel.close(); throw new IOException("The store host is already running."); }
        lock = acquired;
        // Zero keep-alive with core size 1 keeps the single thread alive. AbortPolicy makes a full
        // queue throw RejectedExecutionException instead of blocking the caller.
        worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(256),
                task -> {
                    var businessWorker = new Thread(task, "alnomex-business-database");
                    databaseThread = businessWorker;
                    return businessWorker;
                },
                new ThreadPoolExecutor.AbortPolicy());
        try {
            // Opening runs on the worker thread, so the connection is created by the same thread
            // that later uses it, and databaseThread is set before any caller can submit work.
            await(worker.submit(() -> {
                if (jdbcOpen != null) {
                    connection = jdbcOpen.call();
                } else {
                    mysql = ManagedMySql.open(mysqlConfig, secret, create);
                    // The schema is applied through a short-lived migration connection. Only the
                    // application connection is kept afterwards.
                    try (Connection migration = mysql.migrationConnection()) {
                        MySqlSchema.apply(migration, create);
                    }
                    connection = mysql.applicationConnection();
                }
                return null;
            }));
        } catch (Exception failure) {
            try {
                await(worker.submit(() -> {
                    try {
                        if (connection != null) connection.close();
                    } finally {
                        if (mysql != null) mysql.close();
                    }
                    return null;
                }));
            } catch (Exception closing) {
                failure.addSuppressed(closing);
            }
            worker.shutdown();
            lock.release();
            lockChannel.close();
            throw failure;
        }
    }

    <T> T transaction(Work<T> work) throws Exception { return transaction(work, null); }

    <T> T transaction(Work<T> work, Work<?> beforeCommit) throws Exception {
        if (Thread.currentThread() == databaseThread)
            throw new IllegalStateException("Nested transactions are not allowed.");
        Future<T> pending;
        // Submitting under the monitor means no task can be queued after close has queued its
        // final task and shut the executor down.
        synchronized (this) {
            if (closed) throw new IOException("The store host has closed.");
            try {
                pending = worker.submit(() -> {
                    connection.setAutoCommit(false);
                    try {
                        T value = work.run(connection);
                        if (beforeCommit != null) beforeCommit.run(connection);
                        connection.commit();
                        return value;
                    } catch (Exception | Error failure) {
                        try { connection.rollback(); } catch (Exception rollback) { failure.addSuppressed(rollback); }
                        throw failure;
                    } finally {
                        connection.setAutoCommit(true);
                    }
                });
            } catch (RejectedExecutionException busy) {
                throw new IOException("The store host is busy. Retry later.");
            }
        }
        return await(pending);
    }

    /**
     * Waits without giving up on interrupts: an interrupt is remembered and restored after the
     * result arrives. An ExecutionException is unwrapped, so the caller sees the task's own
     * Exception or Error. Any other Throwable is wrapped in IllegalStateException.
     */
    private static <T> T await(Future<T> pending) throws Exception {
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return pending.get();
                } catch (InterruptedException cancellation) {
                    interrupted = true;
                } catch (ExecutionException failed) {
                    if (failed.getCause() instanceof Exception cause) throw cause;
                    if (failed.getCause() instanceof Error error) throw error;
                    throw new IllegalStateException(failed.getCause());
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    Status status() throws Exception {
        return control(() -> {
            // The connection gets two seconds to answer the validity check. An invalid connection
            // gives an unhealthy status with an empty version and schema version 0.
            if (!connection.isValid(2)) return new Status(false, "", 0);
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery(
                         "SELECT MAX(version) FROM business.schema_migrations")) {
                // MAX on an empty table still returns one row holding NULL, which getInt reads as
                // 0.
                if (!rows.next()) throw new IOException("Database schema status is unavailable.");
                return new Status(true, connection.getMetaData().getDatabaseProductVersion(), rows.getInt(1));
            }
        });
    }

    BackupFacts backupFacts() throws Exception {
        // Factory-backed stores read facts inside a transaction on the application connection and
        // count views through JDBC metadata. Managed stores use a fresh migration connection and
        // count triggers, routines, events and views.
        if (mysql == null) return transaction(connection -> backupFacts(connection, false));
        return control(() -> {
            try (Connection connection = mysql.migrationConnection()) {
                return backupFacts(connection, true);
            }
        });
    }

    void validateCurrentBackupInventory() throws Exception {
        control(() -> {
            if (mysql == null) throw new IOException(
                    "Backup inventory requires the managed MySQL server.");
            try (Connection maintenance = mysql.migrationConnection();
                 Statement statement = maintenance.createStatement();
                 ResultSet rows = statement.executeQuery(
                         "SELECT table_name FROM information_schema.tables "
                                 + "WHERE table_schema='business' AND table_type='BASE TABLE'")) {
                // Table names keep the order in which the query returned them.
                java.util.LinkedHashSet<String> tables = new java.util.LinkedHashSet<>();
                while (rows.next()) tables.add(rows.getString(1));
                RestorePolicy.validateInventory(tables);
            }
            return null;
        });
    }

    BackupHost portableBackupHost() throws Exception {
        return transaction(connection -> {
            try (var query = Sql.query(connection,
                    "SELECT store_id,profile FROM business.host WHERE id=1");
                 ResultSet rows = query.executeQuery()) {
                // Only the host row with id 1 is read. If that row is missing, the profile is
                // reported as unavailable.
                if (!rows.next())
                    throw new IOException("The portable store profile is unavailable.");
                return new BackupHost(rows.getLong(1), rows.getString(2));
            }
        });
    }

    /**
     * Hashes one "version:checksum" line per migration, in ascending version order, and keeps the
     * last version seen. For example, rows (1,"ab") and (2,"cd") hash "1:ab\n2:cd\n" and give
     * version 2.
     */
    private static BackupFacts backupFacts(Connection connection, boolean mysqlInventory) throws Exception {
        var digest = java.security.MessageDigest.getInstance("SHA-256");
        int version = 0;
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery(
                     "SELECT version,checksum FROM business.schema_migrations ORDER BY version")) {
            while (rows.next()) {
                version = rows.getInt(1);
                digest.update(Integer.toString(version).getBytes(StandardCharsets.US_ASCII));
                digest.update((byte) ':');
                digest.update(rows.getString(2).getBytes(StandardCharsets.US_ASCII));
                digest.update((byte) '\n');
            }
        }
        // An empty migrations table leaves version at 0 and stops the backup.
        if (version <= 0)
            throw new IOException("The local database schema is unavailable for backup.");
        // Sums four single-row counts for the business schema. Factory-backed stores count only
        // views.
        int unsupported = mysqlInventory
                ? count(connection, "SELECT COUNT(*) FROM information_schema.triggers WHERE trigger_schema='business'")
                + count(connection, "SELECT COUNT(*) FROM information_schema.routines WHERE routine_schema='business'")
                + count(connection, "SELECT COUNT(*) FROM information_schema.events WHERE event_schema='business'")
                + count(connection, "SELECT COUNT(*) FROM information_schema.tables "
                        + "WHERE table_schema='business' AND table_type='VIEW'")
                : testViewCount(connection);
        return new BackupFacts(
                connection.getMetaData().getDatabaseProductVersion(), version,
                HexFormat.of().formatHex(digest.digest()), unsupported);
    }

    private static int count(Connection connection, String query) throws Exception {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery(query)) {
            if (!rows.next())
                throw new IOException("The local database backup inventory is unavailable.");
            return rows.getInt(1);
        }
    }

    private static int testViewCount(Connection connection) throws Exception {
        int total = 0;
        // Lists views in every catalog and schema, then keeps those whose schema name matches
        // "business" regardless of case.
        try (ResultSet rows = connection.getMetaData().getTables(null, null, "%", new String[] {"VIEW"})) {
            while (rows.next())
                if ("business".equalsIgnoreCase(rows.getString("TABLE_SCHEM"))) total++;
        }
        return total;
    }

    char[] applicationPassword() throws Exception {
        return control(() -> {
            if (mysql == null) throw new IOException(
                    "Password management requires the managed MySQL server.");
            return mysql.applicationPassword();
        });
    }

    char[] maintenancePassword() throws Exception {
        return control(() -> {
            if (mysql == null) throw new IOException("Restore staging requires the managed MySQL server.");
            return mysql.maintenancePassword();
        });
    }

    ManagedMySql.Configuration mysqlConfiguration() throws Exception {
        return control(() -> {
            if (mysql == null) throw new IOException("Restore staging requires the managed MySQL server.");
            return mysql.configuration();
        });
    }

    /**
     * Closes and clears the application connection, then drops every base table in the business
     * schema with foreign-key checks off, so that drop order does not matter. Checks are switched
     * back on in a finally block.
     */
    void prepareRestoreImport() throws Exception {
        control(() -> {
            if (mysql == null)
                throw new IOException("Restore staging requires the managed MySQL server.");
            if (connection != null) {
                connection.close();
                connection = null;
            }
            try (Connection maintenance = mysql.migrationConnection()) {
                // All names are read, and the result set closed, before the first DROP runs on the
                // same connection.
                ArrayList<String> tables = new ArrayList<>();
                try (Statement query = maintenance.createStatement();
                     ResultSet rows = query.executeQuery(
                             "SELECT table_name FROM information_schema.tables "
                                     + "WHERE table_schema='business' AND table_type='BASE TABLE'")) {
                    while (rows.next()) tables.add(rows.getString(1));
                }
                try (Statement statement = maintenance.createStatement()) {
                    statement.execute("SET FOREIGN_KEY_CHECKS=0");
                    try {
                        for (String table : tables) {
                            // Names go into the SQL text inside backticks, so only letters, digits
                            // and underscores may reach it. Any other name stops the loop with
                            // tables dropped so far already gone.
                            if (!table.matches("[A-Za-z0-9_]+"))
                                throw new IOException("The restore staging inventory is unsafe.");
                            statement.execute(
                                    "DROP TABLE business.`" + table + "`");
                        }
                    } finally {
                        statement.execute("SET FOREIGN_KEY_CHECKS=1");
                    }
                }
            }
            return null;
        });
    }

    BackupFacts importedRestoreFacts() throws Exception {
        return control(() -> {
            if (mysql == null) throw new IOException(
                    "Restore staging requires the managed MySQL server.");
            try (Connection maintenance = mysql.migrationConnection()) {
                return backupFacts(maintenance, true);
            }
        });
    }

    /**
     * Migrations are applied to the restored tables first. Only then is a new application
     * connection opened, and the facts are recomputed afterwards so they describe the upgraded
     * schema.
     */
    BackupFacts upgradeRestoredSchema() throws Exception {
        return control(() -> {
            if (mysql == null) throw new IOException(
                    "Restore staging requires the managed MySQL server.");
            try (Connection maintenance = mysql.migrationConnection()) {
                MySqlSchema.apply(maintenance, false);
            }
            connection = mysql.applicationConnection();
            try (Connection maintenance = mysql.migrationConnection()) {
                return backupFacts(maintenance, true);
            }
        });
    }

    /**
     * Runs on this host's worker thread while also opening a migration connection on the staging
     * host's runtime. The staging host's closed flag is checked under its own monitor before that
     * connection is opened.
     */
    RestoreProjection.Result restoreFrom(StoreDatabase staging, long storeId,
                                         int schemaVersion, String schemaChecksum,
                                         RestoreProjection.BeforeCommit beforeCommit) throws Exception {
        return control(() -> {
            if (mysql == null || staging == null || staging.mysql == null)
                throw new IOException("Restore requires managed MySQL databases.");
            synchronized (staging) {
                if (staging.closed)
                    throw new IOException("The restore staging database has closed.");
            }
            try (Connection target = mysql.migrationConnection();
                 Connection source = staging.mysql.migrationConnection()) {
                return RestoreProjection.apply(target, source, storeId, schemaVersion, schemaChecksum, beforeCommit);
            }
        });
    }

    /**
     * The new password is set and a replacement connection opened before the old one is closed.
     * The finally block makes the field hold the replacement even if closing the old connection
     * fails.
     */
    void rotateApplicationPassword() throws Exception {
        control(() -> {
            if (mysql == null) throw new IOException(
                    "Password management requires the managed MySQL server.");
            mysql.rotateApplicationPassword();
            var replacement = mysql.applicationConnection();
            try {
                connection.close();
            } finally {
                connection = replacement;
            }
            return null;
        });
    }

    /**
     * Runs an action on the worker thread without transaction handling, under the same re-entry,
     * closed and busy checks as transaction.
     */
    private <T> T control(java.util.concurrent.Callable<T> action) throws Exception {
        if (Thread.currentThread() == databaseThread)
            throw new IllegalStateException("Database control must run outside a transaction.");
        Future<T> task;
        synchronized (this) {
            if (closed) throw new IOException("The store host has closed.");
            try {
                task = worker.submit(action);
            } catch (RejectedExecutionException busy) {
                throw new IOException("The store host is busy. Retry later.");
            }
        }
        return await(task);
    }

    @Override
    public void close() throws Exception {
        if (Thread.currentThread() == databaseThread)
            throw new IllegalStateException("Close outside a transaction.");
        Future<?> closing;
        synchronized (this) {
            if (closed) return;
            closed = true;
            boolean interrupted = false;
            // While the queue is full, the loop waits five milliseconds on this monitor and
            // retries. wait releases the monitor, so other callers can observe closed and fail
            // fast.
            while (true) {
                try {
                    closing = worker.submit(() -> {
                        try {
                            if (connection != null) connection.close();
                        } finally {
                            // Nested finally blocks mean the lock release and channel close are
                            // attempted even when closing the connection or the runtime throws.
                            try {
                                if (mysql != null) mysql.close();
                            } finally {
                                lock.release();
                                lockChannel.close();
                            }
                        }
                        return null;
                    });
                    break;
                } catch (RejectedExecutionException busy) {
                    try {
                        wait(5L);
                    } catch (InterruptedException cancellation) {
                        interrupted = true;
                    }
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
            worker.shutdown();
        }
        // Waiting happens outside the monitor, so other callers are not blocked on it while the
        // final task runs.
        await(closing);
    }
}
