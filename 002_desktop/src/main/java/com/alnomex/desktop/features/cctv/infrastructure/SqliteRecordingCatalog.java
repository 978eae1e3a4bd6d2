/*
 * Keeps a SQLite index of recording segment files stored under one or more recording root folders,
 * keyed by a hashed store scope, a hashed root path and the file's path relative to that root. The
 * constructor opens the database in the data directory, creates the tables and adds columns that
 * older databases lack. complete records a finished file; reconcile walks a root's store folder to
 * index unknown files, restore returning ones and mark vanished ones as missing. find and resolve
 * serve playback, keeping one row per path and rejecting paths that escape their root, while
 * retentionCandidates and retire select and delete expired rows. All non-private methods are
 * synchronized, so the single connection and its explicit BEGIN/COMMIT transactions are used by
 * one thread at a time.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.model.CameraConfiguration;
import com.alnomex.desktop.features.cctv.model.CctvScope;
import com.alnomex.desktop.features.cctv.model.ConfiguredCamera;
import com.alnomex.desktop.features.cctv.model.RecordingSegment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SqliteRecordingCatalog implements AutoCloseable {
  /**
   * A segment as shown to the viewer plus where its file lives; rootPath comes from a left join,
   * so it is null when the segment's root hash has no row in recording_roots.
   */
  record CatalogEntry(
      RecordingSegment segment, String rootHash, String rootPath, String relativePath) {}

  /**
   * One connection shared by every method; write transactions are opened and closed with plain
   * BEGIN IMMEDIATE, COMMIT and ROLLBACK statements on it.
   */
  private final Connection connection;

  SqliteRecordingCatalog(Path dataDirectory) throws Exception {
    // The directory must exist before SQLite can create recordings.sqlite inside it.
    Files.createDirectories(dataDirectory);
    connection =
        DriverManager.getConnection(
            "jdbc:sqlite:" + dataDirectory.resolve("recordings.sqlite").toAbsolutePath());
    try (Statement statement = connection.createStatement()) {
      statement.execute("PRAGMA journal_mode=WAL");
      statement.execute("PRAGMA foreign_keys=ON");
      // A locked database is retried for up to 4000 ms before a statement fails, which lets BEGIN
      // IMMEDIATE wait for another writer.
      statement.execute("PRAGMA busy_timeout=4000");
      // A new database gets camera_name and camera_location here but not root_hash or prior_state,
      // which the checks below add.
      statement.execute(
          "CREATE TABLE IF NOT EXISTS segments(id TEXT PRIMARY KEY,scope_hash TEXT NOT NULL,camera_id TEXT NOT NULL,camera_name TEXT NOT NULL DEFAULT '',camera_location TEXT NOT NULL DEFAULT '',start_utc TEXT NOT NULL,end_utc TEXT NOT NULL,relative_path TEXT NOT NULL,bytes INTEGER NOT NULL,width INTEGER NOT NULL,height INTEGER NOT NULL,fps INTEGER NOT NULL,codec TEXT NOT NULL,container TEXT NOT NULL,audio INTEGER NOT NULL,state TEXT NOT NULL,protected INTEGER NOT NULL DEFAULT 0,created_utc TEXT NOT NULL)");
      statement.execute(
          "CREATE INDEX IF NOT EXISTS segments_scope_time ON segments(scope_hash,start_utc)");
      statement.execute(
          "CREATE TABLE IF NOT EXISTS recording_roots(root_hash TEXT PRIMARY KEY,root_path TEXT NOT NULL,last_seen_utc TEXT NOT NULL)");
    }
    // Each flag records whether a column added after the first schema already exists, so every
    // ALTER TABLE runs at most once per database.
    boolean migrated = false;
    boolean priorState = false;
    boolean cameraName = false;
    boolean cameraLocation = false;
    try (Statement pragma = connection.createStatement();
        ResultSet columns = pragma.executeQuery("PRAGMA table_info(segments)")) {
      while (columns.next()) {
        if ("root_hash".equals(columns.getString("name"))) {
          migrated = true;
        }
        if ("prior_state".equals(columns.getString("name"))) {
          priorState = true;
        }
        if ("camera_name".equals(columns.getString("name"))) {
          cameraName = true;
        }
        if ("camera_location".equals(columns.getString("name"))) {
          cameraLocation = true;
        }
      }
    }
    // Existing rows receive an empty root_hash; reconcile later assigns those rows to the first
    // root it scans for their scope.
    if (!migrated) {
      try (Statement statement = connection.createStatement()) {
        statement.execute(
            "ALTER TABLE segments ADD COLUMN root_hash TEXT NOT NULL DEFAULT ''");
      }
    }
    // The NOT NULL columns carry an empty-string default so that rows written before the column
    // existed remain valid.
    if (!priorState) {
      try (Statement statement = connection.createStatement()) {
        statement.execute("ALTER TABLE segments ADD COLUMN prior_state TEXT NOT NULL DEFAULT ''");
      }
    }
    if (!cameraName) {
      try (Statement statement = connection.createStatement()) {
        statement.execute(
            "ALTER TABLE segments ADD COLUMN camera_name TEXT NOT NULL DEFAULT ''");
      }
    }
    if (!cameraLocation) {
      try (Statement statement = connection.createStatement()) {
        statement.execute(
            "ALTER TABLE segments ADD COLUMN camera_location TEXT NOT NULL DEFAULT ''");
      }
    }
    // This index is created only after root_hash is guaranteed to exist, otherwise it would fail
    // on an older database.
    try (Statement statement = connection.createStatement()) {
      statement.execute(
          "CREATE INDEX IF NOT EXISTS segments_scope_root ON segments(scope_hash,root_hash)");
    }
  }

  /**
   * Records a finished recording file as one row under the store scope and root. Inside a single
   * write transaction it registers the root, looks up any row already indexed for the same scope,
   * root and relative path, and writes with INSERT OR REPLACE under that row's id, so a path
   * already in the catalog is overwritten rather than duplicated. The file size is read from disk,
   * codec and container are fixed, and audio and protected are written as 0.
   */
  synchronized void complete(
      String id,
      CctvScope scope,
      String cameraId,
      String cameraName,
      String cameraLocation,
      Instant start,
      Instant end,
      Path root,
      Path file,
      int width,
      int height,
      int fps,
      String state)
      throws Exception {
    Path normalizedRoot = root.toAbsolutePath().normalize();
    Path normalized = file.toAbsolutePath().normalize();
    // Containment is checked on normalized paths: root /rec with file /rec/../other/a.mkv becomes
    // /other/a.mkv and is rejected.
    if (!normalized.startsWith(normalizedRoot)) {
      throw new IllegalArgumentException("Recording file is outside its storage root");
    }
    String relative = normalizedRoot.relativize(normalized).toString();
    String scopeHash = CctvFileNames.scopeHash(scope.storeId());
    String rootHash = rootHash(normalizedRoot);
    // The write lock is taken before the path lookup, so no other writer can add a row for the
    // same path between the lookup and the insert.
    beginWrite();
    try {
      registerRoot(normalizedRoot);
      String existing = pathId(scopeHash, rootHash, relative);
      // When the path is already indexed, the best-ranked existing id is kept, as in pathId;
      // otherwise the caller's id becomes the primary key.
      String storedId = existing == null ? id : existing;
      try (PreparedStatement statement =
          connection.prepareStatement(
              "INSERT OR REPLACE INTO segments(id,scope_hash,camera_id,camera_name,camera_location,start_utc,end_utc,relative_path,bytes,width,height,fps,codec,container,audio,state,protected,created_utc,root_hash) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
        int i = 1;
        statement.setString(i++, storedId);
        statement.setString(i++, scopeHash);
        // Cameras are stored by hash, and find maps that hash back to the configured camera.
        statement.setString(i++, CctvFileNames.cameraHash(cameraId));
        statement.setString(i++, cameraName == null ? "" : cameraName.trim());
        statement.setString(i++, cameraLocation == null ? "" : cameraLocation.trim());
        statement.setString(i++, start.toString());
        statement.setString(i++, end.toString());
        statement.setString(i++, relative);
        // If the file has disappeared, this throws and the transaction is rolled back.
        statement.setLong(i++, Files.size(normalized));
        statement.setInt(i++, width);
        statement.setInt(i++, height);
        statement.setInt(i++, fps);
        statement.setString(i++, "H.264");
        statement.setString(i++, "Matroska");
        statement.setInt(i++, 0);
        statement.setString(i++, state);
        statement.setInt(i++, 0);
        statement.setString(i++, Instant.now().toString());
        statement.setString(i, rootHash);
        statement.executeUpdate();
      }
      commitWrite();
    } catch (Exception error) {
      rollbackWrite();
      throw error;
    }
  }

  /**
   * Counts rows in the scope that are COMPLETE or RECOVERED across all roots; rows sharing a path
   * are each counted, unlike in find.
   */
  synchronized int completeCount(CctvScope scope) throws Exception {
    try (PreparedStatement statement =
        connection.prepareStatement(
            "SELECT COUNT(*) FROM segments WHERE scope_hash=? AND state IN ('COMPLETE','RECOVERED')")) {
      statement.setString(1, CctvFileNames.scopeHash(scope.storeId()));
      try (ResultSet result = statement.executeQuery()) {
        return result.next() ? result.getInt(1) : 0;
      }
    }
  }

  /**
   * Counts rows whose state matches the given text exactly, for example "MISSING", across all
   * roots of the scope.
   */
  synchronized int stateCount(CctvScope scope, String state) throws Exception {
    try (PreparedStatement statement =
        connection.prepareStatement(
            "SELECT COUNT(*) FROM segments WHERE scope_hash=? AND state=?")) {
      statement.setString(1, CctvFileNames.scopeHash(scope.storeId()));
      statement.setString(2, state);
      try (ResultSet result = statement.executeQuery()) {
        return result.next() ? result.getInt(1) : 0;
      }
    }
  }

  /**
   * Searches every root of the scope, since a null root leaves out the root filter.
   */
  synchronized List<CatalogEntry> find(
      CctvScope scope, LocalDate day, ZoneId zone, CameraConfiguration configuration)
      throws Exception {
    return find(scope, day, zone, configuration, null);
  }

  /**
   * Returns one entry per indexed file whose interval overlaps the given local day widened by 36
   * hours on each side. Rows are not trimmed to the day itself: for a 24-hour day the window spans
   * 96 hours. Names and locations fall back to the current camera configuration when the saved
   * values are blank. Passing a root limits the results to files indexed under that root.
   */
  synchronized List<CatalogEntry> find(
      CctvScope scope,
      LocalDate day,
      ZoneId zone,
      CameraConfiguration configuration,
      Path recordingRoot)
      throws Exception {
    Instant from = day.atStartOfDay(zone).toInstant();
    Instant to = day.plusDays(1).atStartOfDay(zone).toInstant();
    // Query a widened window around the calendar day.
    Instant expandedFrom = from.minus(Duration.ofHours(36));
    Instant expandedTo = to.plus(Duration.ofHours(36));
    // Maps each configured camera's hash to the camera, so that rows can recover a display name
    // for a camera id stored only as a hash.
    Map<String, ConfiguredCamera> identities = new HashMap<>();
    if (configuration != null) {
      for (ConfiguredCamera camera : configuration.cameras()) {
        identities.put(CctvFileNames.cameraHash(camera.id()), camera);
      }
    }
    List<CatalogEntry> values = new ArrayList<>();
    // The root filter sits inside the subquery, so ranking happens only among rows of the chosen
    // root.
    String rootClause = recordingRoot == null ? "" : " AND base.root_hash=?";
    // ROW_NUMBER ranks the rows that share a scope, root and relative path: COMPLETE before
    // RECOVERED before INTERRUPTED before any other state such as MISSING, with newer rows first.
    // Only rank 1 is kept. The overlap test is start before the window end and end after the
    // window start; zero-length recovered placeholders, whose end equals their start, also match
    // when they start inside the window.
    String sql =
        "SELECT s.id,s.camera_id,s.camera_name,s.camera_location,s.start_utc,s.end_utc,s.bytes,s.width,s.height,s.fps,s.audio,s.state,s.relative_path,s.root_hash,r.root_path "
            + "FROM ("
            + "SELECT base.*,ROW_NUMBER() OVER (PARTITION BY base.scope_hash,base.root_hash,base.relative_path "
            + "ORDER BY CASE base.state WHEN 'COMPLETE' THEN 0 WHEN 'RECOVERED' THEN 1 WHEN 'INTERRUPTED' THEN 2 ELSE 3 END,base.created_utc DESC"
            + ") AS path_rank FROM segments base WHERE base.scope_hash=?"
            + rootClause
            + ") s LEFT JOIN recording_roots r ON r.root_hash=s.root_hash "
            // Zero-length rows (start equal to end) match when they start inside the window.
            + "WHERE s.path_rank=1 AND s.start_utc<? "
            + "AND (s.end_utc>? OR (s.end_utc=s.start_utc AND s.start_utc>=?)) "
            + "ORDER BY s.start_utc,s.camera_id";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      // Bindings follow the placeholder order: the scope, the optional root, the window end, then
      // the window start twice.
      int parameter = 1;
      statement.setString(parameter++, CctvFileNames.scopeHash(scope.storeId()));
      if (recordingRoot != null) {
        statement.setString(parameter++, rootHash(recordingRoot));
      }
      statement.setString(parameter++, expandedTo.toString());
      statement.setString(parameter++, expandedFrom.toString());
      statement.setString(parameter, expandedFrom.toString());
      try (ResultSet rows = statement.executeQuery()) {
        while (rows.next()) {
          ConfiguredCamera camera = identities.get(rows.getString("camera_id"));
          String savedName = rows.getString("camera_name");
          String savedLocation = rows.getString("camera_location");
          // Display name precedence is the saved name, then the configured camera's name, then a
          // fixed fallback; location uses the same order.
          String name = !savedName.isBlank() ? savedName
              : camera == null ? "Saved camera" : camera.name();
          String location = !savedLocation.isBlank() ? savedLocation
              : camera == null ? "Previous camera" : camera.location();
          String raw = rows.getString("state");
          // Any state other than the three named ones, including INTERRUPTED, becomes INTERRUPTED.
          var state =
              switch (raw) {
                case "COMPLETE" -> RecordingSegment.State.PLAYABLE;
                case "RECOVERED" -> RecordingSegment.State.RECOVERED;
                case "MISSING" -> RecordingSegment.State.MISSING;
                default -> RecordingSegment.State.INTERRUPTED;
              };
          Instant start = Instant.parse(rows.getString("start_utc"));
          Instant end = Instant.parse(rows.getString("end_utc"));
          RecordingSegment segment =
              new RecordingSegment(
                  rows.getString("id"),
                  rows.getString("camera_id"),
                  name,
                  location,
                  start,
                  end,
                  rows.getLong("bytes"),
                  rows.getInt("width"),
                  rows.getInt("height"),
                  rows.getInt("fps"),
                  state,
                  rows.getInt("audio") != 0);
          values.add(
              new CatalogEntry(
                  segment,
                  rows.getString("root_hash"),
                  rows.getString("root_path"),
                  rows.getString("relative_path")));
        }
      }
    }
    return List.copyOf(values);
  }

  /**
   * Turns a segment id into the real path of its file for playback. It throws
   * FileNotFoundException when the id is not indexed in the scope, when its root is not registered
   * (inner join), when the row is not COMPLETE or RECOVERED, when it names a partial file, or when
   * the file is missing. It throws IOException when the stored path is absolute or its real
   * location leaves the real root.
   */
  synchronized Path resolve(CctvScope scope, String segmentId) throws Exception {
    String sql =
        "SELECT s.relative_path,s.state,r.root_path FROM segments s "
            + "JOIN recording_roots r ON r.root_hash=s.root_hash "
            + "WHERE s.scope_hash=? AND s.id=? LIMIT 1";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, CctvFileNames.scopeHash(scope.storeId()));
      statement.setString(2, segmentId);
      try (ResultSet row = statement.executeQuery()) {
        if (!row.next()) {
          throw new FileNotFoundException("This recording is no longer indexed.");
        }
        String state = row.getString("state");
        String relative = row.getString("relative_path");
        if (!("COMPLETE".equals(state) || "RECOVERED".equals(state))
            || relative.endsWith(".partial.mkv")) {
          throw new FileNotFoundException("This recording is not available for playback.");
        }
        Path raw = Path.of(relative);
        if (raw.isAbsolute()) {
          throw new IOException("The recording path is invalid.");
        }
        Path root = Path.of(row.getString("root_path")).toAbsolutePath().normalize();
        // Lexical check first: a stored path such as store-x/../../etc normalizes outside the root
        // and is rejected; a symbolic link as the final component is rejected too.
        Path candidate = root.resolve(raw).normalize();
        if (!candidate.startsWith(root)
            || Files.isSymbolicLink(candidate)
            || !Files.isRegularFile(candidate)) {
          throw new FileNotFoundException("The recording file is unavailable. Reconnect its drive and refresh.");
        }
        // toRealPath also resolves symbolic links in parent directories, which the check above
        // cannot see, so containment is checked again on real paths.
        Path realRoot = root.toRealPath();
        Path realFile = candidate.toRealPath();
        if (!realFile.startsWith(realRoot)
            || !Files.isRegularFile(realFile)
            || realFile.getFileName().toString().endsWith(".partial.mkv")) {
          throw new IOException("The recording path is outside its saved folder.");
        }
        return realFile;
      }
    }
  }

  synchronized void reconcile(Path root, CctvScope scope) throws Exception {
    // By default, partial files found on disk are indexed as interrupted.
    reconcile(root, scope, true);
  }

  /**
   * Indexes recording files found under the store folder of the given root and
   * marks indexed rows whose files are gone as missing. Partial files are
   * indexed as interrupted only when {@code includePartial} is set.
   */
  synchronized void reconcile(
      Path root, CctvScope scope, boolean includePartial) throws Exception {
    Path normalizedRoot = root.toAbsolutePath().normalize();
    // Each scope keeps its files under a folder named "store-" followed by the scope hash,
    // directly inside the root.
    Path store =
        normalizedRoot.resolve("store-" + CctvFileNames.scopeHash(scope.storeId())).normalize();
    if (!store.startsWith(normalizedRoot)) {
      return;
    }
    String rootHash = rootHash(normalizedRoot);
    String scopeHash = CctvFileNames.scopeHash(scope.storeId());
    registerRoot(normalizedRoot);
    // Rows from before the root_hash column existed carry an empty hash; the first root reconciled
    // for the scope takes them over.
    try (PreparedStatement migrate =
        connection.prepareStatement(
            "UPDATE segments SET root_hash=? WHERE scope_hash=? AND root_hash=''")) {
      migrate.setString(1, rootHash);
      migrate.setString(2, scopeHash);
      migrate.executeUpdate();
    }
    if (Files.isDirectory(store)) {
      // Only regular files ending in .mkv are considered; the list is collected first and each
      // file is then handled in its own write transaction.
      try (var paths = Files.walk(store)) {
        for (Path file :
            paths
                .filter(Files::isRegularFile)
                .filter(path -> path.getFileName().toString().endsWith(".mkv"))
                .toList()) {
          Path normalized = file.toAbsolutePath().normalize();
          if (!normalized.startsWith(store)) {
            continue;
          }
          String name = normalized.getFileName().toString();
          boolean partial = name.endsWith(".partial.mkv");
          if (partial && !includePartial) {
            continue;
          }
          String relative = normalizedRoot.relativize(normalized).toString();
          // The id drops ".mkv" and every ".partial": "abc.partial.mkv" becomes "abc-interrupted"
          // and "abc.mkv" becomes "abc"; the root hash prefix keeps ids from different roots
          // apart.
          String rawId = name.substring(0, name.length() - 4).replace(".partial", "")
              + (partial ? "-interrupted" : "");
          String id = rootHash + "-" + rawId;
          String cameraHash = cameraHash(normalizedRoot.relativize(normalized));
          // The modification time becomes both start and end, giving the zero-length placeholder
          // that repairRecoveredTiming later replaces.
          FileTime modified = Files.getLastModifiedTime(normalized);
          reconcileFile(
              id,
              scope,
              cameraHash,
              modified.toInstant(),
              relative,
              Files.size(normalized),
              partial ? "INTERRUPTED" : "RECOVERED",
              rootHash);
        }
      }
    }
    // Runs even when the store folder does not exist, in which case every row of this scope and
    // root whose file is gone is marked missing.
    markMissing(normalizedRoot, scopeHash, rootHash);
  }

  /**
   * Replaces the zero-length placeholder timing of a recovered row with a
   * measured interval.
   */
  synchronized void repairRecoveredTiming(
      CctvScope scope, String segmentId, Instant start, Instant end) throws Exception {
    // An end that is not after the start would be another zero-length or reversed interval, so it
    // is ignored.
    if (!end.isAfter(start)) {
      return;
    }
    // Only rows still carrying the placeholder are updated, so the first repair wins.
    try (PreparedStatement statement =
        connection.prepareStatement(
            "UPDATE segments SET start_utc=?,end_utc=? WHERE scope_hash=? AND id=? AND state='RECOVERED' AND end_utc=start_utc")) {
      statement.setString(1, start.toString());
      statement.setString(2, end.toString());
      statement.setString(3, CctvFileNames.scopeHash(scope.storeId()));
      statement.setString(4, segmentId);
      statement.executeUpdate();
    }
  }

  /**
   * Upserts the root by hash, refreshing the stored path and last-seen time. The hash is taken
   * from the lower-cased path while the stored path keeps its case, so two paths differing only in
   * letter case share one row and the latest path wins.
   */
  private void registerRoot(Path root) throws Exception {
    String hash = rootHash(root);
    try (PreparedStatement statement =
        connection.prepareStatement(
            "INSERT INTO recording_roots(root_hash,root_path,last_seen_utc) VALUES(?,?,?) "
                + "ON CONFLICT(root_hash) DO UPDATE SET root_path=excluded.root_path,last_seen_utc=excluded.last_seen_utc")) {
      statement.setString(1, hash);
      statement.setString(2, root.toAbsolutePath().normalize().toString());
      statement.setString(3, Instant.now().toString());
      statement.executeUpdate();
    }
  }

  /**
   * Looks up a row's state by root and relative path only, without filtering by scope; returns
   * null when the path is not indexed.
   */
  private String indexedState(String rootHash, String relative) throws Exception {
    try (PreparedStatement statement =
        connection.prepareStatement(
            "SELECT state FROM segments WHERE root_hash=? AND relative_path=? LIMIT 1")) {
      statement.setString(1, rootHash);
      statement.setString(2, relative);
      try (ResultSet result = statement.executeQuery()) {
        return result.next() ? result.getString(1) : null;
      }
    }
  }

  /**
   * Uses the same state and recency ranking as find, so complete writes the id of the row that
   * playback would show.
   */
  private String pathId(String scopeHash, String rootHash, String relative) throws Exception {
    try (PreparedStatement statement =
        connection.prepareStatement(
            "SELECT id FROM segments WHERE scope_hash=? AND root_hash=? AND relative_path=? "
                + "ORDER BY CASE state WHEN 'COMPLETE' THEN 0 WHEN 'RECOVERED' THEN 1 WHEN 'INTERRUPTED' THEN 2 ELSE 3 END,created_utc DESC LIMIT 1")) {
      statement.setString(1, scopeHash);
      statement.setString(2, rootHash);
      statement.setString(3, relative);
      try (ResultSet result = statement.executeQuery()) {
        return result.next() ? result.getString(1) : null;
      }
    }
  }

  /**
   * Inside one write transaction, inserts a row for an unindexed path or restores a MISSING one. A
   * path already indexed in any other state is left untouched, so repeated scans keep measured
   * timing and metadata.
   */
  private void reconcileFile(
      String id,
      CctvScope scope,
      String cameraHash,
      Instant observed,
      String relative,
      long bytes,
      String state,
      String rootHash)
      throws Exception {
    beginWrite();
    try {
      String indexed = indexedState(rootHash, relative);
      if (indexed == null) {
        insertRecovered(
            id, scope, cameraHash, observed, relative, bytes, state, rootHash);
      } else if ("MISSING".equals(indexed)) {
        restore(rootHash, relative, bytes);
      }
      commitWrite();
    } catch (Exception error) {
      rollbackWrite();
      throw error;
    }
  }

  /**
   * IMMEDIATE takes the write lock at the start, so a competing writer waits through the busy
   * timeout here instead of failing later when it tries to write.
   */
  private void beginWrite() throws Exception {
    try (Statement statement = connection.createStatement()) {
      statement.execute("BEGIN IMMEDIATE");
    }
  }

  private void commitWrite() throws Exception {
    try (Statement statement = connection.createStatement()) {
      statement.execute("COMMIT");
    }
  }

  private void rollbackWrite() {
    try (var statement = connection.createStatement()) {
      statement.execute("ROLLBACK");
    } catch (Exception ignored) {
      // The caller rethrows the original error.
    }
  }

  /**
   * Puts a returning file back to the state saved by markMissing, or RECOVERED when none was
   * saved, and refreshes its size; for example a COMPLETE row that went missing becomes COMPLETE
   * again.
   */
  private void restore(String rootHash, String relative, long bytes) throws Exception {
    try (PreparedStatement statement =
        connection.prepareStatement(
            "UPDATE segments SET state=CASE WHEN prior_state='' THEN 'RECOVERED' ELSE prior_state END,prior_state='',bytes=? WHERE root_hash=? AND relative_path=? AND state='MISSING'")) {
      statement.setLong(1, bytes);
      statement.setString(2, rootHash);
      statement.setString(3, relative);
      statement.executeUpdate();
    }
  }

  /**
   * Takes the hash from the first path component starting with "camera-":
   * store-x/camera-ab12/seg.mkv gives "ab12"; a path without such a component gives "unknown".
   */
  private static String cameraHash(Path relative) {
    for (Path part : relative) {
      if (part.toString().startsWith("camera-")) {
        return part.toString().substring("camera-".length());
      }
    }
    return "unknown";
  }

  /**
   * INSERT OR IGNORE leaves an existing row with the same id unchanged. The row has blank names,
   * so find falls back to the configuration, zero dimensions and fps, and start equal to end until
   * its timing is measured.
   */
  private void insertRecovered(
      String id,
      CctvScope scope,
      String cameraHash,
      Instant observed,
      String relative,
      long bytes,
      String state,
      String rootHash)
      throws Exception {
    try (PreparedStatement statement =
        connection.prepareStatement(
            "INSERT OR IGNORE INTO segments(id,scope_hash,camera_id,camera_name,camera_location,start_utc,end_utc,relative_path,bytes,width,height,fps,codec,container,audio,state,protected,created_utc,root_hash) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
      int i = 1;
      statement.setString(i++, id);
      statement.setString(i++, CctvFileNames.scopeHash(scope.storeId()));
      statement.setString(i++, cameraHash);
      statement.setString(i++, "");
      statement.setString(i++, "");
      statement.setString(i++, observed.toString());
      statement.setString(i++, observed.toString());
      statement.setString(i++, relative);
      statement.setLong(i++, bytes);
      statement.setInt(i++, 0);
      statement.setInt(i++, 0);
      statement.setInt(i++, 0);
      statement.setString(i++, "H.264");
      statement.setString(i++, "Matroska");
      statement.setInt(i++, 0);
      statement.setString(i++, state);
      statement.setInt(i++, 0);
      statement.setString(i++, Instant.now().toString());
      statement.setString(i, rootHash);
      statement.executeUpdate();
    }
  }

  /**
   * Marks as MISSING every non-missing row of this scope and root whose file is not a regular file
   * inside the root, saving the current state in prior_state for restore. Ids are collected before
   * any update, so the table is not changed while its rows are still being read.
   */
  private void markMissing(Path root, String scopeHash, String rootHash) throws Exception {
    List<String> missing = new ArrayList<>();
    try (PreparedStatement statement =
        connection.prepareStatement(
            "SELECT id,relative_path FROM segments WHERE scope_hash=? AND root_hash=? AND state<>'MISSING'")) {
      statement.setString(1, scopeHash);
      statement.setString(2, rootHash);
      try (ResultSet rows = statement.executeQuery()) {
        while (rows.next()) {
          Path file = root.resolve(rows.getString("relative_path")).normalize();
          if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            missing.add(rows.getString("id"));
          }
        }
      }
    }
    try (PreparedStatement statement =
        connection.prepareStatement(
            "UPDATE segments SET prior_state=state,state='MISSING' WHERE id=?")) {
      for (String id : missing) {
        statement.setString(1, id);
        statement.addBatch();
      }
      statement.executeBatch();
    }
  }

  /**
   * Hashes the absolute, normalized, lower-cased path with SHA-256 and keeps the first 24 hex
   * characters (96 bits), so the same folder written with different letter case maps to one root.
   */
  private static String rootHash(Path root) throws Exception {
    String normalized = root.toAbsolutePath().normalize().toString().toLowerCase(Locale.ROOT);
    return HexFormat.of()
        .formatHex(
            MessageDigest.getInstance("SHA-256").digest(normalized.getBytes(StandardCharsets.UTF_8)))
        .substring(0, 24);
  }

  /**
   * A snapshot of a row chosen for cleanup; record equality over all fields lets retire detect
   * whether the row changed after it was listed.
   */
  record RetentionCandidate(
      String id, String cameraHash, String relativePath, long bytes, String startUtc,
      String endUtc) {
    /**
     * Expired only when the end is not before the start and lies strictly before the cutoff;
     * timestamps that cannot be parsed give false. The SQL filter in retentionCandidates uses <=
     * on whole seconds, so a row ending within the cutoff second can be listed but then refused by
     * retire.
     */
    boolean expired(Instant cutoff) {
      try {
        Instant start = Instant.parse(startUtc);
        Instant end = Instant.parse(endUtc);
        return !end.isBefore(start) && end.isBefore(cutoff);
      } catch (RuntimeException invalid) {
        return false;
      }
    }
  }

  /**
   * Removes the candidate's file while retire holds the write transaction; returning false keeps
   * the catalog row.
   */
  @FunctionalInterface
  interface ExpiredFileRemoval {
    boolean remove() throws Exception;
  }

  /**
   * Returns expired, unprotected playable rows whose relative path is unique
   * (ignoring case) under the same saved folder, so duplicated paths are never
   * selected for cleanup.
   */
  synchronized List<RetentionCandidate> retentionCandidates(
      CctvScope scope, Path root, Instant cutoff, String after, int limit) throws Exception {
    // Batches are limited to between 1 and 128 rows.
    if (limit < 1 || limit > 128) {
      throw new IllegalArgumentException("Invalid retention batch size");
    }
    // The root must match both its hash and the stored root_path text exactly, so the caller must
    // pass the root in the absolute, normalized form that registerRoot stores. The duplicate-path
    // check is case-insensitive and covers every scope under that root. strftime converts end_utc
    // to epoch seconds for comparison with the cutoff. Rows come back ordered by id after the
    // given id, so passing the last id of one batch fetches the next batch.
    String sql =
        "SELECT s.id,s.camera_id,s.relative_path,s.bytes,s.start_utc,s.end_utc "
            + "FROM segments s JOIN recording_roots r ON r.root_hash=s.root_hash "
            + "WHERE s.scope_hash=? AND s.root_hash=? AND r.root_path=? "
            + "AND s.state IN ('COMPLETE','RECOVERED') AND s.protected=0 "
            + "AND lower(s.relative_path) NOT IN (SELECT lower(other.relative_path) "
            + "FROM segments other WHERE other.root_hash=? GROUP BY lower(other.relative_path) HAVING COUNT(*)>1) "
            + "AND s.id>? AND CAST(strftime('%s',s.end_utc) AS INTEGER)<=? "
            + "ORDER BY s.id LIMIT ?";
    List<RetentionCandidate> values = new ArrayList<>();
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      // Bindings follow the placeholder order: the scope, the root hash, the root path, the root
      // hash again for the duplicate subquery, the paging id, the cutoff seconds, then the limit.
      statement.setString(1, CctvFileNames.scopeHash(scope.storeId()));
      statement.setString(2, rootHash(root));
      statement.setString(3, root.toString());
      statement.setString(4, rootHash(root));
      statement.setString(5, after);
      statement.setLong(6, cutoff.getEpochSecond());
      statement.setInt(7, limit);
      try (ResultSet rows = statement.executeQuery()) {
        while (rows.next()) {
          values.add(retentionRow(rows));
        }
      }
    }
    return List.copyOf(values);
  }

  /**
   * Revalidates the indexed identity, expiry, path uniqueness and root binding
   * inside the immediate transaction that removes the catalog row. Returns
   * {@code false} when the row no longer matches or the file removal reports
   * failure.
   */
  synchronized boolean retire(
      CctvScope scope, Path root, Instant cutoff, RetentionCandidate expected,
      ExpiredFileRemoval removal) throws Exception {
    beginWrite();
    try {
      RetentionCandidate current = null;
      // Same filters as retentionCandidates, except that uniqueness is checked per row: no other
      // row under the same root may have the same path when compared without regard to case.
      String sql =
          "SELECT s.id,s.camera_id,s.relative_path,s.bytes,s.start_utc,s.end_utc "
              + "FROM segments s JOIN recording_roots r ON r.root_hash=s.root_hash "
              + "WHERE s.id=? AND s.scope_hash=? AND s.root_hash=? AND r.root_path=? "
              + "AND s.state IN ('COMPLETE','RECOVERED') AND s.protected=0 "
              + "AND NOT EXISTS (SELECT 1 FROM segments other WHERE other.root_hash=s.root_hash "
              + "AND lower(other.relative_path)=lower(s.relative_path) AND other.id<>s.id)";
      try (PreparedStatement statement = connection.prepareStatement(sql)) {
        statement.setString(1, expected.id());
        statement.setString(2, CctvFileNames.scopeHash(scope.storeId()));
        statement.setString(3, rootHash(root));
        statement.setString(4, root.toString());
        try (ResultSet rows = statement.executeQuery()) {
          if (rows.next()) {
            current = retentionRow(rows);
          }
        }
      }
      // Evaluation stops at the first failing check, so the file callback runs only when the row
      // is unchanged and still expired; otherwise the empty transaction is committed and nothing
      // is deleted.
      if (current == null || !current.equals(expected) || !current.expired(cutoff)
          || !removal.remove()) {
        commitWrite();
        return false;
      }
      // The row is deleted only after the callback has reported success, and within the same
      // transaction as the recheck.
      try (PreparedStatement statement =
          connection.prepareStatement("DELETE FROM segments WHERE id=?")) {
        statement.setString(1, current.id());
        statement.executeUpdate();
      }
      commitWrite();
      return true;
    } catch (Exception error) {
      rollbackWrite();
      throw error;
    }
  }

  /**
   * Reads the columns in the order shared by both retention queries.
   */
  private static RetentionCandidate retentionRow(ResultSet rows) throws Exception {
    return new RetentionCandidate(
        rows.getString("id"), rows.getString("camera_id"), rows.getString("relative_path"),
        rows.getLong("bytes"), rows.getString("start_utc"), rows.getString("end_utc"));
  }

  @Override
  public synchronized void close() {
    try {
      connection.close();
    } catch (Exception ignored) {
      // Best effort shutdown.
    }
  }
}
