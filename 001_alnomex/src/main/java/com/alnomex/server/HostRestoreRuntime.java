package com.alnomex.server;

import com.alnomex.server.backup.BackupArchive;
import com.alnomex.server.backup.BackupContract;
import com.alnomex.server.backup.MySqlImport;
import com.alnomex.server.backup.RestoreCoordinator;
import com.alnomex.server.backup.RestoreStateStore;
import com.alnomex.server.database.ManagedMySql;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

final class HostRestoreRuntime {
   private final Path root;
   private final Path mysqlClient;
   private final StoreDatabase database;
   private final Cutover cutover;

   HostRestoreRuntime(Path root, HostPlatform platform, StoreDatabase database, Cutover cutover) {
      this(root, Objects.requireNonNull(platform).mysqlClientExecutable(root), database, cutover);
   }

   HostRestoreRuntime(Path root, Path mysqlClient, StoreDatabase database, Cutover cutover) {
      this.root = Objects.requireNonNull(root).toAbsolutePath().normalize();
      this.mysqlClient = Objects.requireNonNull(mysqlClient).toAbsolutePath().normalize();
      this.database = Objects.requireNonNull(database);
      this.cutover = Objects.requireNonNull(cutover);
   }

   BackupArchive.Manifest restore(
      UUID jobId, Path archive, BackupContract.RestoreGrant grant, RestoreCoordinator.Progress progress
   ) throws Exception {
      Path stages = this.root.resolve("backup/restore-staging").toAbsolutePath().normalize();
      Path stage = stages.resolve(jobId.toString());
      if (stage.startsWith(stages)
         && !Files.exists(stage, new LinkOption[]{java.nio.file.LinkOption.NOFOLLOW_LINKS})
         && !Files.isSymbolicLink(stages)) {
         char[] secret = randomSecret();
         StoreDatabase staging = null;
         boolean[] archiveVerified = new boolean[]{false};
         boolean cutoverStarted = false;
         boolean cutoverFinished = false;
         Exception failure = null;

         BackupArchive.Manifest manifest;
         try {
            ManagedMySql.Configuration live = this.database.mysqlConfiguration();
            ManagedMySql.Configuration config = new ManagedMySql.Configuration(
               live.binaries(), stage.resolve("mysql"), live.port(), live.hostAccess(), true
            );
            staging = new StoreDatabase(stage, secret, true, config);
            staging.prepareRestoreImport();
            char[] password = staging.maintenancePassword();

            BackupArchive.Manifest importedManifest;
            try (MySqlImport.Request request = new MySqlImport.Request(
               this.mysqlClient, stage.resolve("tmp"), staging.port(), password, Duration.ofHours(2L)
            )) {
               Arrays.fill(password, '\u0000');
               progress.stage(RestoreStateStore.Stage.VERIFYING);
               importedManifest = new MySqlImport()
                  .importArchive(
                     request,
                     archive,
                     grant.archiveSha256(),
                     BackupArchive.Limits.defaults(),
                     () -> {
                        archiveVerified[0] = true;
                        progress.stage(RestoreStateStore.Stage.IMPORTING);
                     }
                  );
               StoreDatabase.BackupFacts upgraded = this.compatibility(staging, importedManifest, grant);
               cutoverStarted = true;
               progress.stage(RestoreStateStore.Stage.CUTOVER);
               this.cutover.apply(staging, importedManifest, upgraded);
               cutoverFinished = true;
               manifest = importedManifest;
            } finally {
               Arrays.fill(password, '\u0000');
            }
         } catch (RestoreCoordinator.RestoreException known) {
            failure = known;
            throw known;
         } catch (Exception failed) {
            failure = failed;
            if (!archiveVerified[0]) {
               throw new RestoreCoordinator.RestoreException(
                  BackupContract.RestoreState.INVALID, "RESTORE_ARCHIVE_INVALID", "The selected backup ZIP could not be verified.", failed
               );
            }

            if (failed instanceof RestoreProjection.CommitUncertainException) {
               throw new RestoreCoordinator.RestoreException(
                  BackupContract.RestoreState.RESTORED,
                  "RESTORE_COMMIT_UNCERTAIN",
                  "The restored data must be reviewed before another restore.",
                  failed
               );
            }

            if (failed instanceof RestoreProjection.RollbackUncertainException) {
               throw new RestoreCoordinator.RestoreException(
                  BackupContract.RestoreState.RESTORED,
                  "RESTORE_ROLLBACK_UNCERTAIN",
                  "The current data must be reviewed before another restore.",
                  failed
               );
            }

            if (failed instanceof RestoreProjection.CommittedCleanupException) {
               throw new RestoreCoordinator.RestoreException(
                  BackupContract.RestoreState.RESTORED,
                  "RESTORE_COMMITTED_RECOVERY_REQUIRED",
                  "The data was restored but local services need recovery.",
                  failed
               );
            }

            if (cutoverStarted && !cutoverFinished) {
               throw new RestoreCoordinator.RestoreException(
                  BackupContract.RestoreState.ROLLED_BACK,
                  "RESTORE_CUTOVER_ROLLED_BACK",
                  "The original database was restored after the cutover failed.",
                  failed
               );
            }

            throw new RestoreCoordinator.RestoreException(
               BackupContract.RestoreState.IMPORT_FAILED, "RESTORE_IMPORT_FAILED", "The selected backup could not be imported safely.", failed
            );
         } finally {
            Arrays.fill(secret, '\u0000');
            Exception cleanupFailure = null;
            if (staging != null) {
               try {
                  staging.close();
               } catch (Exception closing) {
                  cleanupFailure = closing;
               }
            }

            try {
               deleteTree(stage);
            } catch (Exception cleanup) {
               if (cleanupFailure == null) {
                  cleanupFailure = cleanup;
               } else {
                  cleanupFailure.addSuppressed(cleanup);
               }
            }

            if (cleanupFailure != null) {
               if (failure == null) {
                  if (cutoverFinished) {
                     throw new RestoreCoordinator.RestoreException(
                        BackupContract.RestoreState.RESTORED,
                        "RESTORE_STAGING_CLEANUP_PENDING",
                        "The restore succeeded but its protected staging data needs cleanup."
                     );
                  }

                  throw cleanupFailure;
               }

               failure.addSuppressed(cleanupFailure);
            }
         }

         return manifest;
      } else {
         throw new RestoreCoordinator.RestoreException(
            BackupContract.RestoreState.IMPORT_FAILED, "RESTORE_STAGE_UNSAFE", "The restore staging location is unavailable."
         );
      }
   }

   private StoreDatabase.BackupFacts compatibility(StoreDatabase staging, BackupArchive.Manifest manifest, BackupContract.RestoreGrant grant)
      throws Exception {
      if (manifest.backupId().equals(grant.backupId()) && manifest.metadata().storeId() > 0L) {
         StoreDatabase.BackupFacts current = this.database.backupFacts();
         if (manifest.metadata().storeId() == this.currentStoreId()
            && manifest.metadata().schemaVersion() <= current.schemaVersion()
            && manifest.metadata().mysqlVersion().startsWith("8.4.")) {
            StoreDatabase.BackupFacts imported = staging.importedRestoreFacts();
            if (imported.schemaVersion() == manifest.metadata().schemaVersion()
               && imported.schemaChecksum().equals(manifest.metadata().schemaChecksum())) {
               StoreDatabase.BackupFacts upgraded;
               try {
                  upgraded = staging.upgradeRestoredSchema();
               } catch (Exception failed) {
                  throw new RestoreCoordinator.RestoreException(
                     BackupContract.RestoreState.INCOMPATIBLE,
                     "RESTORE_SCHEMA_UPGRADE_FAILED",
                     "The backup could not be upgraded to this Workstation version.",
                     failed
                  );
               }

               if (upgraded.schemaVersion() == current.schemaVersion() && upgraded.schemaChecksum().equals(current.schemaChecksum())) {
                  return upgraded;
               } else {
                  throw new RestoreCoordinator.RestoreException(
                     BackupContract.RestoreState.INCOMPATIBLE, "RESTORE_SCHEMA_UPGRADE_FAILED", "The backup could not be upgraded to this Workstation version."
                  );
               }
            } else {
               throw new RestoreCoordinator.RestoreException(
                  BackupContract.RestoreState.INVALID, "RESTORE_SCHEMA_FACTS_INVALID", "The backup schema history does not match its manifest."
               );
            }
         } else {
            throw new RestoreCoordinator.RestoreException(
               BackupContract.RestoreState.INCOMPATIBLE, "RESTORE_SCHEMA_INCOMPATIBLE", "The backup needs a compatible Workstation version."
            );
         }
      } else {
         throw new RestoreCoordinator.RestoreException(
            BackupContract.RestoreState.INVALID, "RESTORE_IDENTITY_MISMATCH", "The backup identity does not match the selected restore."
         );
      }
   }

   private long currentStoreId() throws Exception {
      return this.database.transaction(c -> {
         try (PreparedStatement q = Sql.query(c, "SELECT store_id FROM business.host WHERE id=1"); ResultSet r = q.executeQuery()) {
            if (!r.next()) {
               throw new IOException("The target store identity is missing.");
            } else {
               return r.getLong(1);
            }
         }
      });
   }

   private static char[] randomSecret() {
      byte[] value = new byte[32];
      new SecureRandom().nextBytes(value);

      char[] secret;
      try {
         secret = HexFormat.of().formatHex(value).toCharArray();
      } finally {
         Arrays.fill(value, (byte)0);
      }

      return secret;
   }

   private static void deleteTree(Path root) throws IOException {
      if (Files.exists(root, new LinkOption[]{java.nio.file.LinkOption.NOFOLLOW_LINKS})) {
         if (Files.isSymbolicLink(root)) {
            throw new IOException("The restore stage is unsafe.");
         } else {
            // Deepest entries first so directories are empty when deleted.
            try (Stream<Path> paths = Files.walk(root)) {
               for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                  if (Files.isSymbolicLink(path)) {
                     throw new IOException("The restore stage contains an unsafe link.");
                  }

                  Files.deleteIfExists(path);
               }
            }
         }
      }
   }

   @FunctionalInterface
   interface Cutover {
      RestoreProjection.Result apply(StoreDatabase staging, BackupArchive.Manifest manifest, StoreDatabase.BackupFacts upgraded) throws Exception;
   }
}
