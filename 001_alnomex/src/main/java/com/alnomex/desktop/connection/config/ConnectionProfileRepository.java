/*
 * Keeps a workstation's connection settings as an append-only chain of revisions in one SQLite
 * file. connection_state points at the current revision, and an optional single merchant_switch
 * row holds a staged store-mode change. Every public entry point checks that the file is a bounded
 * regular file, opens its own connection and works inside transaction, where verifySchema and
 * current check the tag, the version and the whole revision chain before any work. initialize
 * builds revision 1 in a staged file under a setup lock and hard-links it into place; apply and
 * commitMerchantSwitch append revision n+1 only when the caller's expected revision matches, then
 * move the state pointer with a compare-and-set update. Each write stores its operation id, so
 * replay answers a retry from the stored row instead of writing twice, and schema versions 1 and 2
 * are read as they are and upgraded to 3 by the write that needs it.
 */
package com.alnomex.desktop.connection.config;

import com.alnomex.desktop.identity.AccessSnapshot;
import com.alnomex.desktop.shared.i18n.UiText;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteException;
import org.sqlite.SQLiteOpenMode;

/**
 * SQLite storage for the singular immutable connection profile revision.
 *
 * <p>Only history belonging to this workstation's single terminal identity is accepted.
 * Every read and mutation revalidates the schema, database format and revision.</p>
 */
public final class ConnectionProfileRepository
{
    /**
     * Written into the SQLite header by createSchema and compared by verifySchema, so a SQLite
     * file not tagged with this value is reported as invalid rather than read.
     */
    private static final int APPLICATION_ID = 0x53424346;
    /**
     * Shared by current and receipt. The deployment column is left out because selectColumns
     * appends either the stored column or, for version 1 files, a derived one.
     */
    private static final String COLUMNS =
            "revision,terminal_id,operation_id,write_kind,expected_revision,server_kind,api_base,server_id,"
                    + "store_id,certificate_sha256,display_name,created_at,updated_at";

    /**
     * Absolute and normalized, so the lock file and staged seed resolved beside it land in the
     * same directory as the database.
     */
    private final Path database;
    /**
     * Sole source of created_at and updated_at; apply and commitMerchantSwitch clamp its reading
     * so updated_at never moves backwards.
     */
    private final Clock clock;

    /** Uses the given SQLite file; nothing is opened until a read or write. */
    public ConnectionProfileRepository(Path database, Clock clock)
    {
        this.database = Objects.requireNonNull(database).toAbsolutePath().normalize();
        this.clock = Objects.requireNonNull(clock);
        // A path such as the file system root has no file name; rejecting it here keeps the
        // lock-file name and the parent directory used by initialize well defined.
        if (this.database.getFileName() == null)
        {
            throw new IllegalArgumentException("A configuration file is required.");
        }
    }

    /**
     * Returns empty only when no file exists at all. An existing but foreign, oversized or
     * inconsistent file raises INVALID instead, so a damaged database is never mistaken for an
     * unconfigured workstation.
     */
    public Optional<ConnectionProfile> read() throws IOException
    {
        if (!Files.exists(database, LinkOption.NOFOLLOW_LINKS))
        {
            return Optional.empty();
        }
        requireRegularFile();
        // A read-only connection makes transaction issue a deferred BEGIN, so reading takes no
        // write lock.
        try (Connection connection = open(true))
        {
            return transaction(connection, () ->
            {
                verifySchema(connection);
                // current checks the whole revision history, not only the row it returns.
                return Optional.of(current(connection));
            });
        }
        catch (SQLException failure)
        {
            throw databaseFailure(failure);
        }
    }

    /** Reads an atomically saved, still unresolved store-mode selection. */
    public Optional<MerchantSwitchIntent> pendingMerchantSwitch() throws IOException
    {
        if (!Files.exists(database, LinkOption.NOFOLLOW_LINKS))
        {
            return Optional.empty();
        }
        requireRegularFile();
        try (Connection connection = open(true))
        {
            return transaction(connection, () ->
            {
                verifySchema(connection);
                // Called only for its checks, so a pending intent is never reported from a
                // database whose revision history is inconsistent.
                current(connection);
                // pending returns null below schema version 3, where the merchant_switch table
                // does not exist yet.
                return Optional.ofNullable(pending(connection));
            });
        }
        catch (SQLException failure)
        {
            throw databaseFailure(failure);
        }
    }

    /**
     * Creates revision 1 exactly once.
     */
    public ConfigurationWriteResult initialize(UUID operationId, UUID terminalId, ConnectionTarget target)
            throws IOException
    {
        // Derives the deployment with ConnectionDeployment.staffSelection, the same derivation
        // apply uses for its targets.
        return initialize(operationId, terminalId, target,
                ConnectionDeployment.staffSelection(target));
    }

    /** Creates revision 1 exactly once for this setup operation and target. */
    public ConfigurationWriteResult initialize(UUID operationId, UUID terminalId,
                                               ConnectionTarget target, ConnectionDeployment deployment)
            throws IOException
    {
        // All arguments are checked before anything touches the disk, so a bad call leaves no
        // directory, lock file or staged file behind.
        ConnectionProfile.requireId(operationId);
        ConnectionProfile.requireId(terminalId);
        Objects.requireNonNull(target);
        Objects.requireNonNull(deployment)
                .requireTarget(target);
        // The staged seed is created in this same directory, because a hard link cannot cross file
        // systems.
        Files.createDirectories(database.getParent());
        // For a database named connection.db the lock file is connection.db.setup.lock; it is left
        // in place after setup.
        Path lockFile = database.resolveSibling(database.getFileName() + ".setup.lock");
        // tryLock returns null when another process holds the lock and throws
        // OverlappingFileLockException when this JVM already does. Both end as UNAVAILABLE, so two
        // setups never race to create revision 1.
        try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
             FileLock lock = channel.tryLock())
        {
            if (lock == null) throw unavailableDatabase();
            // Checked while holding the lock: an existing database means setup has already run,
            // and the only accepted outcome is a replay of the same operation.
            if (Files.exists(database, LinkOption.NOFOLLOW_LINKS))
            {
                requireRegularFile();
                try (Connection connection = open(false))
                {
                    return transaction(connection, () ->
                    {
                        verifySchema(connection);
                        current(connection);
                        Receipt old = receipt(connection, operationId);
                        // A retry of the same setup operation is answered by replay, which
                        // compares it with the stored revision 1 written with expected revision 0.
                        // Any other operation id gets ALREADY_CONFIGURED.
                        if (old != null) return replay(connection, old, "INITIALIZE", 0L,
                                terminalId, target, deployment);
                        throw new ConnectionConfigurationException(
                                ConnectionConfigurationException.Reason.ALREADY_CONFIGURED,
                                UiText.key("connection.config.connectionProfileRepository.thisWorkstationIsAlreadyConfiguredUseNetworkCenterToChange"));
                    });
                }
            }
            // The seed is built in a fresh temporary file so a crash during the build never leaves
            // a half-made database under the real name. SQLite treats the empty file as a new
            // database, and the file must already exist because open clears the CREATE flag.
            Path staged = Files.createTempFile(database.getParent(), ".connection-seed-", ".pending");
            try
            {
                ConnectionProfile profile;
                try (Connection connection = open(staged, false))
                {
                    profile = transaction(connection, () ->
                    {
                        // Schema, revision 1 and the state pointer are committed together in one
                        // transaction inside the staged file.
                        createSchema(connection);
                        Instant now = clock.instant();
                        // Revision 1 with expected revision 0 satisfies the table rule
                        // revision=expected_revision+1, and created_at and updated_at start equal.
                        ConnectionProfile seed = new ConnectionProfile(3, terminalId, 1L, target,
                                now, now, operationId, deployment);
                        insert(connection, seed, "INITIALIZE", 0L);
                        try (Statement statement = connection.createStatement())
                        {
                            // The foreign key on connection_state is satisfied because the
                            // revision 1 row was inserted just before.
                            statement.executeUpdate("INSERT INTO connection_state(slot,revision)"
                                    + " VALUES(1,1)");
                        }
                        return seed;
                    });
                }
                // Publishes the finished file under the real name in one step. createLink fails
                // when that name already exists, and the failure reaches the UNAVAILABLE handler
                // instead of overwriting a database.
                Files.createLink(database, staged);
                return new ConfigurationWriteResult(profile, profile, false);
            }
            finally
            {
                // Removes only the temporary name. After a successful link the data stays
                // reachable through the database name; after a failure the partial seed is
                // discarded.
                Files.deleteIfExists(staged);
            }
        }
        catch (ConnectionConfigurationException safe)
        {
            // Placed ahead of the IOException handler so reasons such as ALREADY_CONFIGURED or
            // INVALID reach the caller unchanged instead of becoming UNAVAILABLE.
            throw safe;
        }
        catch (SQLException failure)
        {
            throw databaseFailure(failure);
        }
        catch (IOException | OverlappingFileLockException | UnsupportedOperationException unavailable)
        {
            // Covers lock contention, lock or link operations the file system does not support,
            // and any other file error during setup.
            throw unavailableDatabase();
        }
    }

    /**
     * Appends the next accepted revision without changing terminalId or createdAt.
     *
     * <p>URL, certificate pin and store are replaced together. Retrying the same operationId
     * performs no second write.</p>
     */
    ConfigurationWriteResult apply(UUID operationId, long expectedRevision, ConnectionTarget target)
            throws IOException
    {
        ConnectionProfile.requireId(operationId);
        Objects.requireNonNull(target);
        // Long.MAX_VALUE is rejected because expectedRevision + 1 would overflow; revisions start
        // at 1, so anything lower cannot match.
        if (expectedRevision < 1 || expectedRevision == Long.MAX_VALUE)
        {
            throw new IllegalArgumentException("A valid expected revision is required.");
        }
        // apply never creates a database; a missing file means setup has not run.
        if (!Files.exists(database, LinkOption.NOFOLLOW_LINKS))
        {
            throw new ConnectionConfigurationException(
                    ConnectionConfigurationException.Reason.MISSING,
                    UiText.key("connection.config.connectionProfileRepository.completeWorkstationSetupBeforeChangingItsConnection"));
        }
        requireRegularFile();
        // A writable connection makes transaction issue BEGIN IMMEDIATE, so the write lock is held
        // across every check and write below.
        try (Connection connection = open(false))
        {
            return transaction(connection, () ->
            {
                verifySchema(connection);
                ConnectionProfile current = current(connection);
                // While a store-mode switch is saved, no staff change is accepted until that
                // switch is committed or cancelled.
                if (pending(connection) != null) throw pendingSwitch();
                Receipt old = receipt(connection, operationId);
                ConnectionDeployment deployment = ConnectionDeployment.staffSelection(target);
                // A retried operation is compared field by field with the revision it stored and
                // answered without a second write. The expected revision must match as well, so
                // reusing an id against another revision is a conflict.
                if (old != null) return replay(connection, old, "APPLY", expectedRevision,
                        current.terminalId(), target, deployment);
                // Optimistic check: two windows both load revision 4, the first writes 5, and the
                // second still sends 4 and gets STALE_REVISION.
                if (current.revision() != expectedRevision)
                {
                    throw new ConnectionConfigurationException(
                            ConnectionConfigurationException.Reason.STALE_REVISION,
                            UiText.key("connection.config.connectionProfileRepository.theConnectionChangedInAnotherWindowReloadAndTestIt"));
                }
                Instant now = clock.instant();
                // If the clock reads 10:00:02 but the current revision was stamped 10:00:05, the
                // new revision is also stamped 10:00:05.
                if (now.isBefore(current.updatedAt()))
                {
                    now = current.updatedAt();
                }
                // Runs only after every check and inside the same transaction, so a rejected or
                // failed write also rolls back the schema upgrade.
                upgradeSchema(connection);
                // terminalId and createdAt are copied from the current revision, which keeps the
                // single-terminal and single-created_at checks in current passing.
                ConnectionProfile profile = new ConnectionProfile(3, current.terminalId(),
                        expectedRevision + 1L, target, current.createdAt(), now, operationId,
                        deployment);
                insert(connection, profile, "APPLY", expectedRevision);
                // Compare-and-set on the state pointer. Any row count other than one is reported
                // as an invalid database and the whole transaction rolls back.
                try (PreparedStatement statement = connection.prepareStatement(
                        "UPDATE connection_state SET revision=? WHERE slot=1 AND revision=?"))
                {
                    statement.setLong(1, profile.revision());
                    statement.setLong(2, expectedRevision);
                    if (statement.executeUpdate() != 1)
                    {
                        throw invalidDatabase();
                    }
                }
                return new ConfigurationWriteResult(profile, profile, false);
            });
        }
        catch (SQLException failure)
        {
            throw databaseFailure(failure);
        }
    }

    /** Atomically records one saved current-store operation for later verification. */
    boolean beginMerchantSwitch(MerchantSwitchIntent intent, MerchantGuard guard) throws IOException
    {
        // Returns true when a new intent row was written and false when the identical intent was
        // already saved, so a retry does no harm.
        return merchantTransaction((connection, current) ->
        {
            // Authorization is checked inside the same write transaction that then stores the
            // intent.
            requireMerchant(current, intent, guard);
            MerchantSwitchIntent existing = pending(connection);
            if (existing != null)
            {
                // Only one switch can be pending; a different intent in the slot must be resolved
                // first.
                if (!existing.equals(intent)) throw pendingSwitch();
                return false;
            }
            // An operation id already present in the revision history means this switch was
            // committed before, so starting it again is a conflict.
            if (receipt(connection, intent.operationId()) != null) throw new
                    ConnectionConfigurationException(ConnectionConfigurationException.Reason
                    .OPERATION_CONFLICT, UiText.key("connection.config.connectionProfileRepository.thisSwitchWasAlreadySavedReloadTheConnection"));
            requireRevision(current, intent.expectedRevision());
            // Version 1 and 2 files gain the merchant_switch table here, before the insert needs
            // it.
            upgradeSchema(connection);
            // The slot is always 1, and the table's CHECK(slot=1) primary key allows at most one
            // pending switch.
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO merchant_switch(slot,operation_id,expected_revision,actor_id,"
                            + "merchant_store_id,server_kind,api_base,server_id,server_store_id,"
                            + "certificate_sha256,display_name,deployment)"
                            + " VALUES(1,?,?,?,?,?,?,?,?,?,?,?)"))
            {
                ConnectionTarget target = intent.target();
                statement.setString(1, intent.operationId().toString());
                statement.setLong(2, intent.expectedRevision());
                statement.setString(3, intent.actorId());
                statement.setLong(4, intent.storeId());
                // A null target records a chosen store whose server destination is not installed
                // yet. All destination columns are then written as null, which pending relies on
                // when it reads the row back.
                statement.setString(5, target == null ? null : target.kind().name());
                statement.setString(6, target == null ? null : target.apiBase().toString());
                statement.setString(7, target == null || target.serverId() == null ? null
                        : target.serverId().toString());
                statement.setObject(8, target == null ? null : target.storeId());
                statement.setString(9, target == null ? null : target.certificateSha256());
                statement.setString(10, target == null ? null : target.displayName());
                statement.setString(11, intent.deployment().name());
                statement.executeUpdate();
            }
            return true;
        });
    }

    /**
     * Writes nothing. It succeeds only while the caller is still authorized, the revision is
     * unchanged and the stored row equals intent.
     */
    void requirePendingMerchantSwitch(MerchantSwitchIntent intent, MerchantGuard guard) throws IOException
    {
        merchantTransaction((connection, current) ->
        {
            requireMerchant(current, intent, guard);
            requireRevision(current, intent.expectedRevision());
            requirePending(connection, intent);
            return null;
        });
    }

    void bindMerchantDestination(MerchantSwitchIntent original,
                                 MerchantSwitchIntent bound, MerchantGuard guard) throws IOException
    {
        // Binding starts from an intent that has no target yet, and bound may differ from original
        // only in its installed target.
        if (original.target() != null || !original.withInstalledTarget(bound.target()).equals(bound))
        {
            throw new IllegalArgumentException(
                    "Only the original store's new installed destination can be bound.");
        }
        merchantTransaction((connection, current) ->
        {
            requireMerchant(current, original, guard);
            requireRevision(current, original.expectedRevision());
            requirePending(connection, original);
            // Rewrites only the destination columns; operation id, actor, store, expected revision
            // and deployment stay as first saved.
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE merchant_switch SET server_kind=?,api_base=?,server_id=?,server_store_id=?,"
                            + "certificate_sha256=?,display_name=? WHERE slot=1 AND operation_id=?"))
            {
                ConnectionTarget target = bound.target();
                statement.setString(1, target.kind().name());
                statement.setString(2, target.apiBase().toString());
                statement.setString(3, target.serverId().toString());
                statement.setLong(4, target.storeId());
                statement.setString(5, target.certificateSha256());
                statement.setString(6, target.displayName());
                statement.setString(7, original.operationId().toString());
                if (statement.executeUpdate() != 1) throw invalidDatabase();
            }
            return null;
        });
    }

    ConfigurationWriteResult commitMerchantSwitch(MerchantSwitchIntent intent,
                                                  MerchantGuard guard) throws IOException
    {
        // The receipt lookup comes first because a committed switch has already deleted its
        // pending row. A retry must therefore be answered by replay before requirePending would
        // reject it.
        return merchantTransaction((connection, current) ->
        {
            requireMerchant(current, intent, guard);
            Receipt old = receipt(connection, intent.operationId());
            if (old != null)
            {
                return replay(connection, old, "APPLY", intent.expectedRevision(),
                        current.terminalId(), intent.target(), intent.deployment());
            }
            requireRevision(current, intent.expectedRevision());
            requirePending(connection, intent);
            // A switch still waiting for its destination cannot be committed;
            // bindMerchantDestination has to run first.
            if (intent.target() == null) throw new ConnectionConfigurationException(
                    ConnectionConfigurationException.Reason.OPERATION_CONFLICT,
                    UiText.key("connection.config.connectionProfileRepository.finishAndVerifyThisComputerSServerSetupBeforeSaving"));
            Instant now = clock.instant();
            if (now.isBefore(current.updatedAt())) now = current.updatedAt();
            // No upgradeSchema is needed: requirePending only passes when pending found a row, and
            // pending finds none below schema version 3.
            ConnectionProfile profile = new ConnectionProfile(3, current.terminalId(),
                    current.revision() + 1L, intent.target(), current.createdAt(), now,
                    intent.operationId(), intent.deployment());
            // The expected revision written is the current revision, which requireRevision has
            // already proved equal to intent.expectedRevision.
            insert(connection, profile, "APPLY", current.revision());
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE connection_state SET revision=? WHERE slot=1 AND revision=?"))
            {
                statement.setLong(1, profile.revision());
                statement.setLong(2, current.revision());
                if (statement.executeUpdate() != 1) throw invalidDatabase();
            }
            // Deleting the intent in the same transaction as the new revision means a committed
            // switch never leaves its intent pending.
            deletePending(connection, intent);
            return new ConfigurationWriteResult(profile, profile, false);
        });
    }

    void cancelRejectedMerchantSwitch(MerchantSwitchIntent intent, MerchantGuard guard) throws IOException
    {
        cancelMerchantSwitch(intent, guard);
    }

    void cancelUnappliedMerchantSwitch(MerchantSwitchIntent intent, MerchantGuard guard) throws IOException
    {
        cancelMerchantSwitch(intent, guard);
    }

    /**
     * Shared by both cancel entry points: it removes the saved intent only when the caller is
     * authorized, the revision is unchanged and the stored row equals intent. No revision is
     * written.
     */
    private void cancelMerchantSwitch(MerchantSwitchIntent intent, MerchantGuard guard) throws IOException
    {
        merchantTransaction((connection, current) ->
        {
            requireMerchant(current, intent, guard);
            requireRevision(current, intent.expectedRevision());
            requirePending(connection, intent);
            deletePending(connection, intent);
            return null;
        });
    }

    /**
     * Common frame for the merchant operations. It refuses a missing database, opens a writable
     * connection, and checks the schema and revision chain before passing the current profile to
     * work, all inside one BEGIN IMMEDIATE transaction.
     */
    private <T> T merchantTransaction(MerchantWork<T> work) throws IOException
    {
        if (!Files.exists(database, LinkOption.NOFOLLOW_LINKS))
        {
            throw new ConnectionConfigurationException(
                    ConnectionConfigurationException.Reason.MISSING,
                    UiText.key("connection.config.connectionProfileRepository.completeWorkstationSetupBeforeChangingItsConnection"));
        }
        requireRegularFile();
        try (Connection connection = open(false))
        {
            return transaction(connection, () ->
            {
                verifySchema(connection);
                return work.run(connection, current(connection));
            });
        }
        catch (SQLException failure)
        {
            throw databaseFailure(failure);
        }
    }

    private static void requireMerchant(
            ConnectionProfile current, MerchantSwitchIntent intent, MerchantGuard guard) throws IOException
    {
        Objects.requireNonNull(intent);
        Objects.requireNonNull(guard);
        // Checks run in order: the current profile must permit switching, a LOCAL installation
        // must belong to the intent's store, and the live access must match the intent.
        if (!current.merchantSwitchAllowed())
        {
            throw new ConnectionConfigurationException(
                    ConnectionConfigurationException.Reason.LAN_MANAGED,
                    UiText.key("connection.config.connectionProfileRepository.thisWorkstationIsManagedOnALocalNetworkContactAlnomex"));
        }
        if (current.target().kind() == ConnectionTarget.ServerKind.LOCAL
                && current.target().storeId() != intent.storeId())
        {
            throw new ConnectionConfigurationException(
                    ConnectionConfigurationException.Reason.WRONG_STORE,
                    UiText.key("connection.config.connectionProfileRepository.theInstalledConnectionBelongsToAnotherStoreItsDataHas"));
        }
        // A null snapshot is handled like any other mismatch and ends as ACCESS_DENIED.
        AccessSnapshot access = guard.requireCurrent();
        // access.storeId is text, so the numeric store is compared as its decimal string. The
        // roles must include admin or super_admin and must not include server; for example {admin,
        // server} is refused and {super_admin} is accepted.
        if (access == null || !intent.actorId().equals(access.actorId()) ||
                !Long.toString(intent.storeId()).equals(access.storeId()) ||
                access.roles().contains("server") || access.roles().stream()
                .noneMatch(Set.of("admin", "super_admin")::contains))
        {
            throw new ConnectionConfigurationException(
                    ConnectionConfigurationException.Reason.ACCESS_DENIED,
                    UiText.key("connection.config.connectionProfileRepository.onlyThisStoreSCurrentAdminOrSuperAdminCan"));
        }
    }

    private static void requireRevision(ConnectionProfile current, long expected) throws IOException
    {
        if (current.revision() != expected) throw new ConnectionConfigurationException(
                ConnectionConfigurationException.Reason.STALE_REVISION,
                UiText.key("connection.config.connectionProfileRepository.theConnectionChangedInAnotherWindowReloadAndCheckIt"));
    }

    private static void requirePending(Connection connection, MerchantSwitchIntent intent)
            throws SQLException, IOException
    {
        // Full equality with the stored row, so a caller holding an older copy, such as one made
        // before the destination was bound, is refused.
        if (!intent.equals(pending(connection)))
        {
            throw new ConnectionConfigurationException(
                    ConnectionConfigurationException.Reason.OPERATION_CONFLICT,
                    UiText.key("connection.config.connectionProfileRepository.thisSwitchNoLongerMatchesTheSavedSelectionReloadBefore"));
        }
    }

    private static void deletePending(Connection connection, MerchantSwitchIntent intent)
            throws SQLException, IOException
    {
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM merchant_switch WHERE slot=1 AND operation_id=?"))
        {
            statement.setString(1, intent.operationId().toString());
            // Exactly one row must be removed. Zero means the intent vanished inside a transaction
            // that had just matched it, which is reported as an invalid database.
            if (statement.executeUpdate() != 1) throw invalidDatabase();
        }
    }

    private static ConnectionConfigurationException pendingSwitch()
    {
        return new ConnectionConfigurationException(ConnectionConfigurationException.Reason
                .PENDING_SWITCH, UiText.key("connection.config.connectionProfileRepository.resolveTheSavedStoreModeSwitchBeforeChangingThisWorkstation"));
    }

    private static MerchantSwitchIntent pending(Connection connection) throws SQLException, IOException
    {
        // Below version 3 the merchant_switch table does not exist, so no switch can be pending.
        if (pragma(connection, "user_version") < 3) return null;
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM merchant_switch"))
        {
            if (!rows.next()) return null;
            try
            {
                String server = rows.getString("server_id");
                Object targetStore = rows.getObject("server_store_id");
                Object store = rows.getObject("merchant_store_id");
                Object revision = rows.getObject("expected_revision");
                // SQLite columns are dynamically typed, and getObject returns Integer or Long only
                // for integer-stored values. Text or real values in these columns therefore mark
                // the file invalid instead of being coerced.
                if (rows.getInt("slot") != 1 || !integral(store) || !integral(revision)
                        || targetStore != null && !integral(targetStore)) throw invalidDatabase();
                // server_kind decides whether a target exists. When it is null, every other
                // destination column must be null too, matching how beginMerchantSwitch writes an
                // unbound intent.
                ConnectionTarget target = rows.getString("server_kind") == null ? null
                        : new ConnectionTarget(ConnectionTarget.ServerKind.valueOf(rows.getString("server_kind")),
                        URI.create(rows.getString("api_base")), server == null ? null : UUID.fromString(server),
                        targetStore == null ? null : ((Number) targetStore).longValue(),
                        rows.getString("certificate_sha256"), rows.getString("display_name"));
                if (target == null && (rows.getString("api_base") != null || server != null
                        || targetStore != null || rows.getString("certificate_sha256") != null
                        || rows.getString("display_name") != null)) throw invalidDatabase();
                MerchantSwitchIntent result = new MerchantSwitchIntent(UUID.fromString(
                        rows.getString("operation_id")), ((Number) revision).longValue(),
                        rows.getString("actor_id"), ((Number) store).longValue(), target,
                        ConnectionDeployment.valueOf(rows.getString("deployment")));
                // The slot primary key allows only one row, but a second row is still checked for
                // and treated as corruption.
                if (rows.next()) throw invalidDatabase();
                return result;
            }
            catch (RuntimeException invalid)
            {
                // Any parse failure, such as a bad UUID, enum name or URI, or a value the record
                // constructors reject, becomes INVALID.
                throw invalidDatabase();
            }
        }
    }

    /**
     * Accepts only the two Java types the driver returns for SQLite integers; null is rejected, so
     * callers that allow null test for it first.
     */
    private static boolean integral(Object value)
    {
        return value instanceof Integer || value instanceof Long;
    }

    /**
     * The operation id already matched a stored revision, so every other input that shaped it must
     * match too: write kind, expected revision, terminal, target and deployment. The result pairs
     * the stored profile with the current profile, which may be newer, and marks it with true.
     */
    private ConfigurationWriteResult replay(Connection connection, Receipt old, String kind, long expected,
                                      UUID terminal, ConnectionTarget target,
                                      ConnectionDeployment deployment) throws SQLException, IOException
    {
        if (!old.kind.equals(kind) || old.expected != expected || !old.profile.terminalId()
                .equals(terminal) || !old.profile.target().equals(target)
                || old.profile.deployment() != deployment)
        {
            throw new ConnectionConfigurationException(
                    ConnectionConfigurationException.Reason.OPERATION_CONFLICT,
                    UiText.key("connection.config.connectionProfileRepository.thisOperationAlreadyHasADifferentConnectionResultReloadBefore"));
        }
        return new ConfigurationWriteResult(old.profile, current(connection), true);
    }

    /** Supplies the current access used to authorize a store-mode switch. */
    @FunctionalInterface
    interface MerchantGuard {
        /**
         * Called inside each merchant transaction while the write lock is held; a null result is
         * treated as access denied.
         */
        AccessSnapshot requireCurrent() throws IOException;
    }

    @FunctionalInterface
    private interface MerchantWork<T> {
        /**
         * Receives the profile that current has already checked within the same transaction.
         */
        T run(Connection connection, ConnectionProfile current) throws SQLException, IOException;
    }

    private Connection open(boolean readOnly) throws SQLException
    {
        return open(database, readOnly);
    }

    private static Connection open(Path file, boolean readOnly) throws SQLException
    {
        SQLiteConfig config = new SQLiteConfig();
        config.setReadOnly(readOnly);
        // Clears the CREATE flag, so opening a path that has vanished fails instead of making an
        // empty database.
        config.resetOpenMode(SQLiteOpenMode.CREATE);
        // Waits up to five seconds on a locked database. A busy failure after that is not one of
        // the codes databaseFailure treats as invalid, so it is reported as UNAVAILABLE.
        config.setBusyTimeout(5_000);
        // Required for the connection_state and merchant_switch references to be enforced, since
        // SQLite leaves foreign keys off by default.
        config.enforceForeignKeys(true);
        // FULL syncs the file on each commit, so an acknowledged write survives a power loss.
        config.setSynchronous(SQLiteConfig.SynchronousMode.FULL);
        return config.createConnection("jdbc:sqlite:" + file);
    }

    private void requireRegularFile() throws IOException
    {
        // NOFOLLOW_LINKS rejects symbolic links and directories, and the 16,000,000-byte cap
        // bounds the file this class will open.
        if (!Files.isRegularFile(database, LinkOption.NOFOLLOW_LINKS) || Files.size(database) > 16_000_000)
        {
            throw invalidDatabase();
        }
    }

    private static void createSchema(Connection connection) throws SQLException
    {
        try (Statement statement = connection.createStatement())
        {
            statement.execute("PRAGMA application_id=" + APPLICATION_ID);
            statement.execute("PRAGMA user_version=3");
            // With revision as primary key, revision=expected_revision+1 forces a single linear
            // chain: revision 1 comes from INITIALIZE with expected 0, and revision n+1 from APPLY
            // with expected n.
            statement.execute("CREATE TABLE connection_revisions("
                    + "revision INTEGER PRIMARY KEY CHECK(revision>0),"
                    + "terminal_id TEXT NOT NULL,operation_id TEXT NOT NULL UNIQUE,"
                    + "write_kind TEXT NOT NULL CHECK(write_kind IN('INITIALIZE','APPLY')),"
                    + "expected_revision INTEGER NOT NULL CHECK(expected_revision>=0),"
                    + "server_kind TEXT NOT NULL,api_base TEXT NOT NULL,server_id TEXT,"
                    + "store_id INTEGER,certificate_sha256 TEXT,display_name TEXT NOT NULL,"
                    + "created_at TEXT NOT NULL,updated_at TEXT NOT NULL,"
                    + "deployment TEXT NOT NULL CHECK(deployment IN('CLOUD','STANDALONE','LAN')),"
                    + "CHECK(revision=expected_revision+1))");
            statement.execute("CREATE TABLE connection_state("
                    + "slot INTEGER PRIMARY KEY CHECK(slot=1),"
                    + "revision INTEGER NOT NULL REFERENCES connection_revisions(revision))");
        }
        // A new file starts at version 3, so the merchant table is created right away.
        createMerchantSchema(connection);
    }

    private static void verifySchema(Connection connection) throws SQLException, IOException
    {
        if (pragma(connection, "application_id") != APPLICATION_ID)
        {
            throw invalidDatabase();
        }
        // Version 1 lacks the deployment column and version 2 lacks merchant_switch; both stay
        // readable, and any other version is refused as unsupported.
        int version = pragma(connection, "user_version");
        if (version != 1 && version != 2 && version != 3)
        {
            throw new ConnectionConfigurationException(
                    ConnectionConfigurationException.Reason.UNSUPPORTED_SCHEMA,
                    UiText.key("connection.config.connectionProfileRepository.thisConnectionDatabaseNeedsACompatibleWorkstationVersionKeepIt"));
        }
    }

    private static void upgradeSchema(Connection connection) throws SQLException
    {
        if (pragma(connection, "user_version") == 1)
        {
            try (Statement statement = connection.createStatement())
            {
                // Existing version 1 rows default to LAN and cloud servers are then marked CLOUD,
                // the same mapping selectColumns derives when reading a version 1 file.
                statement.execute("ALTER TABLE connection_revisions ADD COLUMN deployment TEXT NOT "
                        + "NULL DEFAULT 'LAN' CHECK(deployment IN('CLOUD','STANDALONE','LAN'))");
                statement.executeUpdate("UPDATE connection_revisions SET deployment='CLOUD' WHERE "
                        + "server_kind='CLOUD'");
            }
        }
        // Read again after the first step. A version 1 file is still at 1 here, so it goes on to 3
        // in the same call: add deployment, add merchant_switch, set version 3.
        if (pragma(connection, "user_version") < 3)
        {
            createMerchantSchema(connection);
            try (Statement statement = connection.createStatement())
            {
                statement.execute("PRAGMA user_version=3");
            }
        }
    }

    private static void createMerchantSchema(Connection connection) throws SQLException
    {
        try (Statement statement = connection.createStatement())
        {
            // IF NOT EXISTS lets createSchema and upgradeSchema share this statement. A pending
            // switch may only use CLOUD or STANDALONE, while revisions also allow LAN.
            statement.execute("CREATE TABLE IF NOT EXISTS merchant_switch("
                    + "slot INTEGER PRIMARY KEY CHECK(slot=1),operation_id TEXT NOT NULL UNIQUE,"
                    + "expected_revision INTEGER NOT NULL REFERENCES connection_revisions(revision),"
                    + "actor_id TEXT NOT NULL,merchant_store_id INTEGER NOT NULL CHECK(merchant_store_id>0),"
                    + "server_kind TEXT,api_base TEXT,server_id TEXT,server_store_id INTEGER,"
                    + "certificate_sha256 TEXT,display_name TEXT,"
                    + "deployment TEXT NOT NULL CHECK(deployment IN('CLOUD','STANDALONE')))");
        }
    }

    private static String selectColumns(Connection connection) throws SQLException
    {
        // Version 1 files have no deployment column, so it is computed in the query; versions 2
        // and 3 read the stored column.
        return COLUMNS + (pragma(connection, "user_version") == 1
                ? ",CASE WHEN server_kind='CLOUD' THEN 'CLOUD' ELSE 'LAN' END AS deployment"
                : ",deployment");
    }

    private static int pragma(Connection connection, String name) throws SQLException
    {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("PRAGMA " + name))
        {
            return rows.next() ? rows.getInt(1) : -1;
        }
    }

    private static ConnectionProfile current(Connection connection) throws SQLException, IOException
    {
        // The row is found through connection_state, so a missing state row or a pointer to a
        // missing revision yields no row and INVALID.
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT " + selectColumns(connection)
                     + " FROM connection_revisions WHERE revision="
                     + "(SELECT revision FROM connection_state WHERE slot=1)"))
        {
            if (!rows.next())
            {
                throw invalidDatabase();
            }
            ConnectionProfile profile = profile(rows);
            if (rows.next())
            {
                throw invalidDatabase();
            }
            // With revision as primary key, MAX equal to the current revision, MIN equal to 1 and
            // COUNT equal to the current revision mean revisions 1 to n are all present. For
            // example, state 3 with rows 1 and 3 gives a count of 2 and fails. All rows must also
            // share one terminal id and one created_at.
            try (Statement check = connection.createStatement();
                 ResultSet state = check.executeQuery(
                         "SELECT MAX(revision),MIN(revision),COUNT(*),COUNT(DISTINCT terminal_id),"
                                 + "COUNT(DISTINCT created_at) FROM connection_revisions"))
            {
                if (!state.next() || state.getLong(1) != profile.revision() || state.getLong(2) != 1
                        || state.getLong(3) != profile.revision() || state.getInt(4) != 1
                        || state.getInt(5) != 1)
                {
                    throw invalidDatabase();
                }
            }
            return profile;
        }
    }

    /**
     * A stored revision found by operation id, together with the write kind and expected revision
     * it was written with, for replay to compare.
     */
    private record Receipt(ConnectionProfile profile, String kind, long expected) {
    }

    /**
     * operation_id is UNIQUE, so at most one row matches; null means the operation never wrote a
     * revision.
     */
    private static Receipt receipt(Connection connection, UUID operationId)
            throws SQLException, IOException
    {
        try (PreparedStatement statement = connection.prepareStatement("SELECT " + selectColumns(connection)
                + " FROM connection_revisions WHERE operation_id=?"))
        {
            statement.setString(1, operationId.toString());
            try (ResultSet rows = statement.executeQuery())
            {
                return rows.next() ? new Receipt(profile(rows), rows.getString("write_kind"),
                        rows.getLong("expected_revision")) : null;
            }
        }
    }

    private static ConnectionProfile profile(ResultSet rows) throws SQLException, IOException
    {
        try
        {
            String server = rows.getString("server_id");
            Object storedId = rows.getObject("store_id");
            // Applies the same integer-type rule as pending, with a null store_id allowed.
            if (storedId != null && !(storedId instanceof Integer) && !(storedId instanceof Long))
            {
                throw invalidDatabase();
            }
            Long storeId = storedId == null ? null : ((Number) storedId).longValue();
            ConnectionTarget target = new ConnectionTarget(
                    ConnectionTarget.ServerKind.valueOf(rows.getString("server_kind")),
                    URI.create(rows.getString("api_base")),
                    server == null ? null : UUID.fromString(server), storeId,
                    rows.getString("certificate_sha256"), rows.getString("display_name"));
            // The timestamps are parsed with Instant.parse, the inverse of the Instant.toString
            // form that insert writes.
            return new ConnectionProfile(3, UUID.fromString(rows.getString("terminal_id")),
                    rows.getLong("revision"), target, Instant.parse(rows.getString("created_at")),
                    Instant.parse(rows.getString("updated_at")),
                    UUID.fromString(rows.getString("operation_id")),
                    ConnectionDeployment.valueOf(rows.getString("deployment")));
        }
        catch (RuntimeException invalid)
        {
            // Bad stored values of any kind surface as INVALID rather than as a runtime exception.
            throw invalidDatabase();
        }
    }

    private static void insert(Connection connection, ConnectionProfile profile,
                               String kind, long expected) throws SQLException
    {
        // kind and expected become write_kind and expected_revision, and the table checks reject
        // any row whose revision is not expected plus one.
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO connection_revisions(" + "revision,terminal_id,operation_id,write_kind,expected_revision,"
                        + "server_kind,api_base,server_id,store_id,certificate_sha256,display_name,"
                        + "created_at,updated_at,deployment) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)"))
        {
            ConnectionTarget target = profile.target();
            statement.setLong(1, profile.revision());
            statement.setString(2, profile.terminalId().toString());
            statement.setString(3, profile.operationId().toString());
            statement.setString(4, kind);
            statement.setLong(5, expected);
            statement.setString(6, target.kind().name());
            statement.setString(7, target.apiBase().toString());
            statement.setString(8, target.serverId() == null ? null : target.serverId().toString());
            // setObject keeps a null store id as SQL NULL instead of forcing a number.
            statement.setObject(9, target.storeId());
            statement.setString(10, target.certificateSha256());
            statement.setString(11, target.displayName());
            statement.setString(12, profile.createdAt().toString());
            statement.setString(13, profile.updatedAt().toString());
            statement.setString(14, profile.deployment().name());
            statement.executeUpdate();
        }
    }

    @FunctionalInterface private interface Work<T> {
        T run() throws SQLException, IOException;
    }

    private static <T> T transaction(Connection connection, Work<T> work)
            throws SQLException, IOException
    {
        try (Statement statement = connection.createStatement())
        {
            // Read-only connections use a deferred BEGIN for a consistent snapshot. Writers use
            // BEGIN IMMEDIATE so the write lock is taken before the first read, and no other
            // writer can change the revision between the checks and the insert.
            statement.execute(connection.isReadOnly() ? "BEGIN" : "BEGIN IMMEDIATE");
            try
            {
                T result = work.run();
                statement.execute("COMMIT");
                return result;
            }
            catch (SQLException | IOException | RuntimeException failure)
            {
                try
                {
                    // A failed rollback is ignored so that the original failure is the one
                    // rethrown.
                    statement.execute("ROLLBACK");
                }
                catch (SQLException ignored)
                {
                }
                throw failure;
            }
        }
    }

    private static ConnectionConfigurationException invalidDatabase()
    {
        return new ConnectionConfigurationException(ConnectionConfigurationException.Reason.INVALID,
                UiText.key("connection.config.connectionProfileRepository.theConnectionDatabaseIsUnreadableOrInconsistentKeepItAnd"));
    }

    private static ConnectionConfigurationException unavailableDatabase()
    {
        return new ConnectionConfigurationException(ConnectionConfigurationException.Reason.UNAVAILABLE,
                UiText.key("connection.config.connectionProfileRepository.theConnectionCouldNotBeSavedKeepTheCurrentConfiguration"));
    }

    private static ConnectionConfigurationException databaseFailure(SQLException failure)
    {
        if (failure instanceof SQLiteException sqlite)
        {
            String code = sqlite.getResultCode().name();
            // startsWith also covers extended codes, such as the SQLITE_CORRUPT variants. Plain
            // SQLITE_ERROR, which includes a missing table, counts as invalid as well, while busy,
            // locked, I/O and other codes become UNAVAILABLE.
            if (code.startsWith("SQLITE_CORRUPT")
                    || code.startsWith("SQLITE_NOTADB") || code.equals("SQLITE_ERROR"))
            {
                return invalidDatabase();
            }
        }
        return unavailableDatabase();
    }
}
