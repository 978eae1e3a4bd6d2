/*
 * Owns one encrypted H2 database per store directory and confines every use of its single
 * connection to one worker thread. Construction takes an exclusive file lock on workspace.lock. It
 * then connects on the worker, checks that the workspace row matches the layout key, backs up
 * before any schema upgrade, runs the migrations and seeds the workspace row when it is missing.
 * Afterwards transaction sends each unit of work to the same thread, which commits or rolls back.
 * close also runs on that thread, closing the connection and releasing the lock. The closed flag,
 * used as its own monitor, stops new work once close begins.
 */
package com.alnomex.desktop.infrastructure.local;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipFile;

public final class StoreDatabase implements AutoCloseable {
  @FunctionalInterface
  public interface Work<T> {
    /**
     * Runs on the database thread with the shared connection; any exception thrown rolls the
     * transaction back.
     */
    T run(Connection connection) throws Exception;
  }

  private final StoreLayout layout;
  /**
   * CREATE requires that no database file exists, OPEN requires that one does, and PREPARE accepts
   * either.
   */
  private enum Mode { CREATE, OPEN, PREPARE }
  private final ExecutorService worker;
  private final AtomicBoolean closed = new AtomicBoolean();
  private final FileChannel lockChannel;
  private final FileLock fileLock;
  /**
   * Set by the thread factory on the worker and read by callers to detect calls made from inside
   * the worker.
   */
  private volatile Thread databaseThread;
  private Connection connection;

  private StoreDatabase(StoreLayout layout, DatabaseSecret secret, Mode mode)
      throws Exception {
    this.layout = layout;
    layout.createDirectories();
    lockChannel = FileChannel.open(
        layout.directory().resolve("workspace.lock"),
        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    FileLock acquired;
    try {
      // tryLock returns null when another process holds the lock and throws when this JVM already
      // holds it; both cases become the same error.
      acquired = lockChannel.tryLock();
    } catch (OverlappingFileLockException ex) {
      acquired = null;
    }
    if (acquired == null) {
      lockChannel.close();
      throw new IOException("This store is already open on this computer.");
    }
    fileLock = acquired;
    // The factory records its thread so transaction and close can refuse calls that would wait on
    // themselves.
    worker = Executors.newSingleThreadExecutor(task -> {
      var thread = new Thread(task, "store-database");
      databaseThread = thread;
      return thread;
    });
    // The password copy is zeroed inside the task after connecting, and again in finally in case
    // the task never ran.
    var password = secret.copy();
    try {
      var exists = Files.exists(layout.databaseFile());
      // Checked before connecting because connecting can create the file.
      var creating = !exists;
      if (mode == Mode.CREATE && exists) {
        throw new IOException("This store already has a database. Its data has been preserved.");
      }
      if (mode == Mode.OPEN && !exists) {
        throw new IOException("The store database is missing. Restore a verified backup before opening it.");
      }
      await(worker.submit(() -> {
        var properties = new Properties();
        properties.setProperty("user", "alnomex");
        properties.put("password", password);
        // Backslashes become forward slashes for the URL; for an existing file IFEXISTS=TRUE stops
        // H2 from creating a new empty database.
        var url = "jdbc:h2:file:" + layout.databaseBase().toString().replace('\\', '/')
            + ";CIPHER=AES;DATABASE_TO_UPPER=FALSE;DB_CLOSE_ON_EXIT=FALSE;WRITE_DELAY=0;"
            + "LOCK_TIMEOUT=10000;TRACE_LEVEL_FILE=0;TRACE_LEVEL_SYSTEM_OUT=0"
            + (creating ? "" : ";IFEXISTS=TRUE");
        try {
          connection = DriverManager.getConnection(url, properties);
        } finally {
          properties.remove("password");
          Arrays.fill(password, '\0');
        }
        // Checked before migrations run, so a brand new file reports false and receives the seed
        // row below.
        var identity = workspaceIdentityExists();
        // OPEN always verifies, so a database without a matching workspace row fails; PREPARE
        // verifies only when a row is already there.
        if (mode == Mode.OPEN) {
          verifyIdentity();
          if (SchemaMigrations.needsUpgrade(connection)) {
            backupBeforeUpgrade();
          }
        } else if (mode == Mode.PREPARE && identity) {
          verifyIdentity();
          if (SchemaMigrations.needsUpgrade(connection)) {
            backupBeforeUpgrade();
          }
        }
        SchemaMigrations.apply(connection);
        // The new row gets id 1 and lifecycle PREPARING; the verifyIdentity call that follows
        // confirms the insert matches the key.
        if (!identity) {
          try (var statement = connection.prepareStatement(
              "INSERT INTO desktop.workspace(id,environment,store_id,lifecycle,created_at,updated_at) "
                  + "VALUES (1,?,?,'PREPARING',CURRENT_TIMESTAMP,CURRENT_TIMESTAMP)")) {
            statement.setString(1, layout.key().environment());
            statement.setString(2, layout.key().storeId());
            statement.executeUpdate();
          }
        }
        verifyIdentity();
        return null;
      }));
    } catch (Exception ex) {
      // On any failure the instance is marked closed, the connection is closed on the worker, the
      // lock is released and the original error is rethrown with close errors suppressed.
      closed.set(true);
      try {
        await(worker.submit(() -> {
          if (connection != null) {
            connection.close();
          }
          return null;
        }));
      } catch (Exception close) {
        ex.addSuppressed(close);
      }
      worker.shutdown();
      fileLock.release();
      lockChannel.close();
      throw ex;
    } finally {
      Arrays.fill(password, '\0');
    }
  }

  public static StoreDatabase create(
      StoreLayout layout, DatabaseSecret secret) throws Exception {
    return new StoreDatabase(layout, secret, Mode.CREATE);
  }

  public static StoreDatabase open(
      StoreLayout layout, DatabaseSecret secret) throws Exception {
    return new StoreDatabase(layout, secret, Mode.OPEN);
  }

  public static StoreDatabase prepare(
      StoreLayout layout, DatabaseSecret secret) throws Exception {
    return new StoreDatabase(layout, secret, Mode.PREPARE);
  }

  public StoreLayout layout() {
    return layout;
  }

  // Writes a zip backup, flushes it to disk and checks it holds the database file.
  private void backupBeforeUpgrade() throws Exception {
    var directory = layout.directory().resolve("backups");
    Files.createDirectories(directory);
    // The timestamp plus a random UUID keeps backup names unique even when two are taken in the
    // same millisecond.
    var backup = directory.resolve(
        "before-schema-" + System.currentTimeMillis() + "-" + UUID.randomUUID() + ".zip");
    try (var statement = connection.prepareStatement("BACKUP TO ?")) {
      statement.setString(1, backup.toString());
      statement.execute();
    }
    // force(true) flushes both content and file metadata before the zip is checked.
    try (var file = FileChannel.open(backup, StandardOpenOption.WRITE)) {
      file.force(true);
    }
    try (var zip = new ZipFile(backup.toFile())) {
      // The entry name matches layout.databaseFile, the file H2 writes for the business base name.
      if (zip.getEntry("business.mv.db") == null) {
        throw new IOException("The upgrade backup could not be verified. The upgrade has stopped.");
      }
    }
  }

  public <T> T transaction(Work<T> work) throws Exception {
    if (closed.get()) {
      throw new IOException("This local workspace has closed.");
    }
    // With a single worker, submitting from the worker and then waiting would block forever.
    if (Thread.currentThread() == databaseThread) {
      throw new IllegalStateException("Use the current transaction connection; do not open a nested transaction.");
    }
    Future<T> result;
    // Holding the lock stops close from shutting the executor down between the closed check and
    // submit.
    synchronized (closed) {
      if (closed.get()) {
        throw new IOException("This local workspace has closed.");
      }
      result = worker.submit(() -> {
        // Auto-commit is switched off only for this unit and restored in finally, so code outside
        // transactions sees auto-commit.
        connection.setAutoCommit(false);
        try {
          var value = work.run(connection);
          connection.commit();
          return value;
        } catch (Exception | Error ex) {
          try {
            connection.rollback();
          } catch (Exception rollback) {
            ex.addSuppressed(rollback);
          }
          throw ex;
        } finally {
          connection.setAutoCommit(true);
        }
      });
    }
    return await(result);
  }

  private void verifyIdentity() throws Exception {
    try (var statement = connection.createStatement();
        var rows = statement.executeQuery(
            "SELECT environment,store_id FROM desktop.workspace WHERE id=1")) {
      if (!rows.next()
          || !layout.key().environment().equals(rows.getString(1))
          || !layout.key().storeId().equals(rows.getString(2))) {
        throw new IOException("This database belongs to a different store or environment.");
      }
    }
  }

  private boolean workspaceIdentityExists() throws Exception {
    // Checks that the table exists first, because on a new file querying desktop.workspace would
    // throw.
    try (var statement = connection.prepareStatement(
            "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA='desktop' "
                + "AND TABLE_NAME='workspace'");
        var tables = statement.executeQuery()) {
      if (!tables.next() || tables.getInt(1) == 0) {
        return false;
      }
    }
    try (var statement = connection.prepareStatement(
            "SELECT COUNT(*) FROM desktop.workspace WHERE id=1"); var rows = statement.executeQuery()) {
      return rows.next() && rows.getInt(1) == 1;
    }
  }

  public void snapshot(Path destination) throws Exception {
    // Running as a transaction keeps other work from interleaving with the backup.
    transaction(connection -> {
      try (var statement = connection.prepareStatement("BACKUP TO ?")) {
        statement.setString(1, destination.toAbsolutePath().toString());
        statement.execute();
        return null;
      }
    });
  }

  // Waits through interrupts and restores the interrupt flag afterwards.
  private static <T> T await(Future<T> future) throws Exception {
    var interrupted = false;
    try {
      while (true) {
        try {
          return future.get();
        } catch (InterruptedException ex) {
          interrupted = true;
        } catch (ExecutionException ex) {
          // Exceptions from the task are rethrown unwrapped; an Error cause is wrapped in
          // IllegalStateException.
          if (ex.getCause() instanceof Exception cause) {
            throw cause;
          }
          throw new IllegalStateException(ex.getCause());
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  @Override
  public void close() throws Exception {
    // Closing from the worker would wait on the close task queued behind itself.
    if (Thread.currentThread() == databaseThread) {
      throw new IllegalStateException("Close the database outside its transaction worker.");
    }
    Future<?> closing;
    synchronized (closed) {
      // Only the first call does the work; later calls return at once without waiting for it to
      // finish.
      if (!closed.compareAndSet(false, true)) {
        return;
      }
      closing = worker.submit(() -> {
        try {
          if (connection != null) {
            connection.close();
          }
        } finally {
          fileLock.release();
          lockChannel.close();
        }
        return null;
      });
      // The close task is already queued, so shutdown still lets it run while rejecting any later
      // submits.
      worker.shutdown();
    }
    await(closing);
  }
}
