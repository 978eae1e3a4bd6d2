/*
 * Runs a local store host: it checks the installed setup files against the host's TLS identity and
 * starts an HTTPS API on the loopback address. It then opens the business database, LAN runtime
 * and backup runtime on a single lifecycle thread. Database, password, restart and LAN changes
 * pass through that thread one at a time, and the `changing` flag refuses overlapping requests
 * with 503. Backup capture and restore cutover detach the API server and LAN runtime from the
 * store, do their work, then reattach them. A failed reattach sets `recoveryRequired`, which
 * `status()` reports and which blocks later restarts, captures and restarts from recovery.
 * `close()` drains accepted work on the lifecycle thread before it closes the database and the
 * listener.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.server.backup.BackupArchive;
import com.alnomex.server.backup.BackupContract;
import com.alnomex.server.backup.RestoreCoordinator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Passed to `HostDatabaseControl` as its operations, so the database control endpoints call
 * `status`, `test`, `export`, `password`, `rotate` and `restart` here.
 */
final class HostRuntime implements AutoCloseable, HostDatabaseControl.Operations {
    private final Path root;
    private final HostInstallation.Intent intent;
    private final HostInstallation.Connection connection;
    private final HostPlatform platform;
    private final LoopbackApiServer server;
    private final HostDataGeneration dataGeneration;
    private final String serviceName;
    /**
     * Taken once at construction and passed to the diagnostics export, so the export can measure
     * time since startup.
     */
    private final long startedNanos = System.nanoTime();
    /**
     * Moved forward at each step of `openBusiness`, so a failure recorded in its catch block names
     * the last step reached.
     */
    private volatile String databaseStage = "starting";
    private volatile ObjectNode lastFailure;
    /**
     * These fields are written on the lifecycle thread and read by request threads, so each is
     * volatile and read once into a local before use.
     */
    private volatile StoreDatabase database;
    private volatile HostBackupRuntime backups;
    /**
     * `store` is not volatile; it is written on the lifecycle thread or inside
     * `databaseLifecycleGate` during restore.
     */
    private OperationalStore store; private volatile HostLanRuntime lan;
    /**
     * Null once the database is ready; `status()` shows this text as guidance whenever the
     * database does not report healthy.
     */
    private volatile String databaseFailure =
        "The local database is starting. Check again shortly.";
    private volatile boolean closed;
    /**
     * No code here sets `recoveryRequired` back to false, so once set it blocks `restart`,
     * `captureBackup` and the `restart_available` flag until the process is restarted.
     * `changingClose` makes concurrent `close()` calls wait for the one in progress.
     */
    private volatile boolean recoveryRequired; private volatile boolean changingClose;
    // Starts set so control requests are refused until the lifecycle thread
    // has finished opening the database.
    private final AtomicBoolean changing = new AtomicBoolean(true);
    /**
     * Serialises password rotation, backup capture, restore cutover and database close, and is
     * also handed to the backup runtime.
     */
    private final Object databaseLifecycleGate=new Object();
    /**
     * A single thread runs the startup open, every `control` operation and the shutdown task, one
     * at a time in submission order.
     */
    private final ExecutorService lifecycle = Executors.newSingleThreadExecutor(runnable ->
        new Thread(runnable, "alnomex-host-database-lifecycle"));

    HostRuntime(Path directory, Path helper, String service) throws Exception {
        // Resolves the platform for the current system from the helper path and the normalized
        // directory.
        this(directory, HostPlatforms.current(helper, directory.toAbsolutePath().normalize()),service);
    }

    HostRuntime(Path directory, HostPlatform hostPlatform, String service) throws Exception {
        root = directory.toAbsolutePath().normalize();
        serviceName = service;
        // The root is checked against the platform before any installation file under it is read.
        platform=hostPlatform; platform.assertRoot(root, service); dataGeneration=new HostDataGeneration(root);
        intent = HostInstallation.JSON.readValue(HostInstallation.read(root.resolve("setup-intent.json"), 64 * 1024),
            HostInstallation.Intent.class);
        connection = HostInstallation.JSON.readValue(HostInstallation.read(root.resolve("public/connection.json"),
            64 * 1024), HostInstallation.Connection.class);
        HostInstallation.requireConnection(intent, connection);
        // Secrets are opened only long enough to build the TLS context. `openBusiness` opens them
        // again for the database.
        try (HostInstallation.Secrets secrets = HostInstallation.secrets(platform, root, intent, false)) {
            // The certificate pin stored in `connection.json` must match the pin computed from the
            // installed keys, so a changed TLS identity aborts startup before a listener exists.
            if (!connection.certificateSha256().equals(
                HostInstallation.certificatePin(root, secrets, intent))) {
                throw new IllegalStateException("The installed host TLS identity changed.");
            }
            KeyStore keys = HostInstallation.keys(root, secrets);
            KeyManagerFactory managers = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, secrets.tls());
            SSLContext tls = SSLContext.getInstance("TLS");
            // Only key managers are supplied; null trust managers and null randomness select the
            // provider defaults.
            tls.init(managers.getKeyManagers(), null, null);
            TransportLimits.install();
            HttpsServer listener = HttpsServer.create(
                new InetSocketAddress("127.0.0.1", intent.port()), 32);
            listener.setHttpsConfigurator(new HttpsConfigurator(tls) {
                @Override public void configure(HttpsParameters parameters) {
                    SSLParameters settings = getSSLContext().getDefaultSSLParameters();
                    // Each handshake is limited to TLS 1.3 and TLS 1.2.
                    settings.setProtocols(new String[]{"TLSv1.3", "TLSv1.2"});
                    parameters.setSSLParameters(settings);
                }
            });
            FixedCloudAdminProof proof = new FixedCloudAdminProof(Clock.systemUTC());
            FixedCloudOwnerProof ownerProof = new FixedCloudOwnerProof(Clock.systemUTC());
            HostDatabaseControl dbControl = new HostDatabaseControl(proof, this);
            HostLanControl lanControl = new HostLanControl(proof, lanOperations());
            LoopbackApiServer.TransportAccess access = new LoopbackApiServer.TransportAccess() {
                // Database control gets first chance at each request. A null reply means it was
                // not handled, so LAN control is asked next.
                @Override public OperationalApi.Reply intercept(HttpExchange request) throws Exception {
                    OperationalApi.Reply handled = dbControl.intercept(request);
                    return handled != null ? handled : lanControl.intercept(request);
                }
                @Override public void require(HttpExchange request) { }
            };
            // If the API server cannot be built, the listener is stopped so the port is not left
            // bound.
            try {
            server = new LoopbackApiServer(new ServerIdentity(intent.serverId()), listener,
                null, access,ownerProof);
                server.dataGeneration(dataGeneration::value);
            } catch (Exception failed) {
                listener.stop(0);
                throw failed;
            }
        }
        try {
            // The API starts before the database is open. Until the lifecycle task's finally
            // clears `changing`, control requests get 503 and status reports UPDATING.
            server.start();
            lifecycle.submit(() -> {
                try {
                    // Skips opening if `close()` already ran before the task started.
                    if(!closed)openBusiness();
                } catch (Exception unsafe) {
                    // `openBusiness` only throws when cleanup of a failed open also failed, which
                    // is why this path asks for a restart.
                    recoveryRequired=true; lastFailure=HostDatabaseDiagnostics.failure("cleanup",unsafe);
                    databaseFailure="The database could not stop safely. "+restartGuidance();
                } finally {
                    changing.set(false);
                }
            });
        } catch (Exception failed) {
            try { close(); } catch (Exception cleanup) { failed.addSuppressed(cleanup); }
            throw failed;
        }
    }

    private void openBusiness() throws Exception {
        // Each resource is kept in a local as it is created, so the catch block can close exactly
        // those that exist.
        StoreDatabase opened=null; OperationalStore composed=null; HostLanRuntime network=null; HostBackupRuntime backupRuntime=null; boolean attached=false;
        try (HostInstallation.Secrets secrets=HostInstallation.secrets(platform,root,intent,false)) {
            databaseStage="opening_database";
            opened=platform.openDatabase(root,secrets.database(),false);
            databaseStage="validating_store";
            // Row 1 of `host_setup` must match the operation id, owner and issue time from the
            // intent and the trial expiry and local owner from the connection. A missing row or
            // any differing value aborts the open.
            opened.transaction(sql -> {
                try (PreparedStatement host = Sql.query(sql,
                    "SELECT * FROM business.host_setup WHERE id=1");
                     ResultSet rows = host.executeQuery()) {
                    if (!rows.next()
                        || !intent.operationId().equals(Sql.uuid(rows, "operation_id"))
                        || intent.ownerId() != rows.getLong("owner_cloud_id")
                        || intent.issuedAt() != rows.getLong("issued_at")
                        || connection.trialExpiresAt() != rows.getLong("expires_at")
                        || connection.localOwnerId() != rows.getLong("owner_local_id")) {
                        throw new IllegalStateException("The enrolled owner/trial differs from this host installation.");
                    }
                }
                return null;
            });
            databaseStage="starting_backup";
            // The backup runtime is opened before the store because the store is constructed with
            // it.
            backupRuntime=HostBackupRuntime.open(root,intent,platform,opened,databaseLifecycleGate,Clock.systemUTC());
            databaseStage="starting_business";
            composed=new OperationalStore(opened,Clock.systemUTC(),intent.serverId(),
                intent.storeId(),new HostTrial(opened,Clock.systemUTC()),backupRuntime);
            databaseStage="starting_lan";
            network=new HostLanRuntime(root,intent,platform,secrets.tls(),composed,
                dataGeneration::value);
            // `attached` tells the catch block that the server must be detached again if a later
            // step fails.
            server.attach(composed); attached=true;
            // The fields are published only after the server holds the new store, so `requireLan`
            // and `status` never see a half-built set.
            database=opened; store=composed; lan=network; backups=backupRuntime;
            // Reads `backups` at call time, so after `stopBusiness` clears it the observation
            // becomes an empty map.
            server.maintenanceObservation(() -> {
                HostBackupRuntime current = backups;
                return current == null ? Map.of() : current.restoreObservation(); });
            // Capture and cutover callbacks are handed over last, once every field they read has
            // been published.
            backupRuntime.start(this::captureBackup,root,platform,opened,intent.serverId(),
                intent.operationId(),this::cutoverRestore);
            databaseFailure=null; databaseStage="ready"; lastFailure=null;
        } catch (Exception unavailable) {
            lastFailure=HostDatabaseDiagnostics.failure(databaseStage,unavailable);
            // The failure is also written under the root so it survives a restart.
            HostDatabaseDiagnostics.retainFailure(root,lastFailure);
            if(attached){
                // If detaching fails the server still uses the new store. The resources are then
                // kept and published as ready instead of being closed underneath it, and nothing
                // is thrown.
                try{ server.attach(null); attached=false; }
                catch(Exception detach){
                    unavailable.addSuppressed(detach);
                    database=opened; store=composed; lan=network; backups=backupRuntime;
                    databaseFailure=null; databaseStage="ready"; return;
                }
            }
            // Cleanup runs in reverse order of creation. Each close failure is added to the
            // original exception.
            if(network!=null)try{network.close();}catch(Exception cleanup){unavailable.addSuppressed(cleanup);}
            if(composed!=null)try{composed.close();}catch(Exception cleanup){unavailable.addSuppressed(cleanup);}
            if(backupRuntime!=null)try{backupRuntime.close();}catch(Exception cleanup){unavailable.addSuppressed(cleanup);}
            if(opened!=null)try{opened.close();}catch(Exception cleanup){unavailable.addSuppressed(cleanup);}
            databaseFailure="The local database is unavailable. Test its connection or "
                + "restart the server. Existing store data has been kept.";
            // A failed open with clean cleanup is not thrown; it is reported through `status()`.
            // For example, if validation throws and `opened.close()` succeeds, nothing propagates
            // and `database_stage` stays `validating_store`.
            if(unavailable.getSuppressed().length>0)throw unavailable;
        }
    }

    private HostLanControl.Operations lanOperations() {
        // `status` reads the LAN runtime directly, while every change goes through `control`.
        // Changes therefore run on the lifecycle thread and are refused while another change is in
        // progress.
        return new HostLanControl.Operations() {
            @Override public ObjectNode status() throws Exception { return HostRuntime.this.requireLan().status(); }
            @Override public ObjectNode enable(String address) throws Exception {
                return HostRuntime.this.control(() -> HostRuntime.this.requireLan().enable(address)); }
            @Override public ObjectNode maintain(String address,long revision) throws Exception {
                return HostRuntime.this.control(() -> HostRuntime.this.requireLan().maintain(address,revision)); }
            @Override public ObjectNode offer() throws Exception {
                return HostRuntime.this.control(() -> HostRuntime.this.requireLan().offer()); }
            @Override public ObjectNode revoke(UUID terminal) throws Exception {
                return HostRuntime.this.control(() -> HostRuntime.this.requireLan().revoke(terminal)); }
            @Override public ObjectNode decide(UUID request,boolean approve,String name)
                throws Exception { return HostRuntime.this.control(() -> HostRuntime.this.requireLan().decide(request,approve,name)); }
            @Override public ObjectNode rename(UUID terminal,String name) throws Exception {
                return HostRuntime.this.control(() -> HostRuntime.this.requireLan().rename(terminal,name)); }
        };
    }

    private HostLanRuntime requireLan() throws ApiFailure {
        // LAN requests fail with 503 before the database open has published `lan`, after
        // `stopBusiness` has cleared it, or once closed.
        if (closed || lan == null)
            throw new ApiFailure(503, "The store server is unavailable. Check its database on this computer.");
        return lan;
    }

    @Override public ObjectNode status() throws Exception {
        requireOpen();
        // Starts from unhealthy defaults, so any failure in the block below leaves `healthy`
        // false.
        ObjectNode value = HostInstallation.JSON.createObjectNode()
            .put("server_id", intent.serverId().toString())
            .put("store_id", intent.storeId())
            .put("healthy", false)
            .put("engine", "UNKNOWN")
            .put("host", "127.0.0.1")
            .put("database", "business")
            .put("application_user", "sb_application")
            .put("data_directory", root.resolve("mysql/data").toString())
            .put("data_file_encryption", false)
            .put("host_disk_encryption_required", true);
        // Errors from loading the configuration or querying the live database are dropped on
        // purpose; the unhealthy defaults and the guidance text report them.
        try {
            HostDatabase.Configuration config = HostDatabase.load(root);
            value.put("engine", config.engine()).put("port", config.port());
            StoreDatabase current = database;
            if (current != null) {
                StoreDatabase.Status actual = current.status();
                value.put("healthy", actual.healthy()).put("version", actual.version())
                    .put("schema_version", actual.schemaVersion());
            }
        } catch (Exception unavailable) { }
        if(!value.path("healthy").asBoolean()) value.put("guidance",databaseFailure==null?
            "The database connection could not be confirmed. Test it or restart the server."
            :databaseFailure);
        value.put("database_stage",databaseStage).put("recovery_required",recoveryRequired)
            .put("service_name",serviceName)
            .put("server_state",recoveryRequired?"RECOVERY_REQUIRED":
                changing.get()?"UPDATING":value.path("healthy").asBoolean()?"READY":"UNAVAILABLE");
        ObjectNode failureSnapshot=lastFailure;
        // A deep copy is returned so callers cannot change the shared failure snapshot.
        if(failureSnapshot!=null)value.set("last_failure",failureSnapshot.deepCopy());
        value.put("maintenance_in_progress",changing.get())
            .put("restart_available",!changing.get()&&!recoveryRequired);
        // Password management is offered only for a healthy MYSQL engine with an open database and
        // no change in progress.
        value.put("password_management_available",!changing.get()&&database!=null
            &&value.path("healthy").asBoolean()&&"MYSQL".equals(value.path("engine").asText()));
        return value;
    }

    @Override public ObjectNode test() throws Exception { return status().put("tested", true); }

    @Override public ObjectNode export() throws Exception {
        return HostDatabaseDiagnostics.export(status(),root,serviceName,startedNanos,platform);
    }

    @Override public ObjectNode password() throws Exception {
        // The password is read on the lifecycle thread. The char array is zeroed once it has been
        // copied into the reply string.
        return control(() -> {
            requireDatabase();
            char[] secret = database.applicationPassword();
            try {
                return HostInstallation.JSON.createObjectNode()
                    .put("server_id", intent.serverId().toString())
                    .put("store_id", intent.storeId())
                    .put("password", new String(secret));
            } finally { Arrays.fill(secret, '\0'); }
        });
    }

    @Override public ObjectNode rotate() throws Exception {
        control(() -> {
            // Holding the gate keeps rotation from overlapping a backup capture, a restore cutover
            // or a database close.
            synchronized(databaseLifecycleGate){
                requireDatabase();
                database.rotateApplicationPassword();
            }
            return HostInstallation.JSON.createObjectNode();
        });
        // The empty result from `control` is discarded; the caller gets a fresh status marked as
        // rotated.
        return status().put("password_rotated", true);
    }

    @Override public ObjectNode restart() throws Exception {
        control(() -> {
            if(recoveryRequired)throw new ApiFailure(503,restartGuidance());
            // Drains and detaches the running services, closes everything, then opens again.
            // Because `openBusiness` may absorb its failure, the returned status shows whether the
            // restart worked.
            stopBusiness(true); openBusiness(); return HostInstallation.JSON.createObjectNode();
        });
        return status();
    }

    private String restartGuidance(){
        // The two app-style platforms get reopen guidance; other platforms get background-service
        // guidance.
        return platform instanceof AppHostPlatform||platform instanceof MacHostPlatform
            ? "Close and reopen Workstation before trying again. Your store data has been kept."
            : "Restart the AlnoMex background service before trying again. Existing data has been kept.";
    }

    private ObjectNode control(Callable<ObjectNode> operation) throws Exception {
        Future<ObjectNode> pending;
        // The lock makes the closed check, the flag claim and the submission one step against
        // `close()`. The wait below happens outside the lock, so status requests and close are not
        // blocked behind a long operation.
        synchronized (this) {
            requireOpen();
            // Only one change at a time: if startup, another change or a restart holds the flag,
            // the caller gets 503 instead of queuing.
            if (!changing.compareAndSet(false, true))
                throw new ApiFailure(503, "The database is starting or being updated. Check again shortly.");
            try {
                pending = lifecycle.submit(() -> {
                    try { return operation.call(); }
                    finally { changing.set(false); }
                });
            } catch (RejectedExecutionException stopping) {
                // The executor rejects work after `close()` has shut it down, so the flag is
                // released here because the task's own finally will never run.
                changing.set(false);
                throw new ApiFailure(503, "The store server is stopping. Try again shortly.");
            }
        }
        // The operation runs on the lifecycle thread; wait for its outcome here.
        return await(pending);
    }

    /**
     * Blocks until the task finishes, even if interrupted, and restores the interrupt flag
     * afterwards. A checked or runtime cause is rethrown unwrapped; any other cause becomes a
     * generic failure.
     */
    private static <T> T await(Future<T> pending) throws Exception {
        boolean interrupted = false;
        try {
            while (true) {
                try { return pending.get(); }
                catch (InterruptedException cancellation) { interrupted = true; }
                catch (ExecutionException failed) {
                    if (failed.getCause() instanceof Exception cause) throw cause;
                    throw new IllegalStateException("The host database operation failed.");
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    private void requireOpen() throws ApiFailure {
        if (closed) throw new ApiFailure(503, "The store server is stopping. Try again shortly.");
    }

    private void requireDatabase() throws ApiFailure {
        requireOpen();
        if (database == null)
            throw new ApiFailure(503, "The database must be available before managing its password.");
    }

    @FunctionalInterface interface Drain{void run()throws Exception;}
    /**
     * The cause is the failure to restore service; the operation's own failure, when present, is
     * attached as suppressed.
     */
    static final class ServiceRecoveryException extends IOException{
        ServiceRecoveryException(String message,Exception operation,Exception recovery){
            super(message,recovery);
            if(operation!=null)addSuppressed(operation);
        }
    }

    /**
     * Drains the API server's business work and then the network's. If either step throws, the
     * original store is reattached to the API server so requests resume, and the error is
     * rethrown. If that reattach also fails, the error is wrapped to report recovery.
     */
    static void drainBeforeRestart(LoopbackApiServer listener,OperationalStore original,
        Drain network)throws Exception{
        try{
            listener.drainBusiness();
            network.run();
        }catch(Exception unfinished){
            Exception recovery=null;
            if(original!=null)try{listener.attach(original);}
                catch(Exception failed){recovery=failed;}
            if(recovery!=null)throw new ServiceRecoveryException(
                "The local service could not recover after maintenance was interrupted.",
                unfinished,recovery);
            throw unfinished;
        }
    }

    private void captureBackup(HostBackupRuntime.CaptureAction capture)throws Exception {
        // Runs under the gate so a capture cannot overlap rotation, restore or database close. The
        // store and LAN runtime are read once so both attaches use the same instances.
        synchronized(databaseLifecycleGate){
            if(recoveryRequired)throw new ApiFailure(503,restartGuidance());
            OperationalStore current=store; HostLanRuntime network=lan;
            if(current==null||network==null)throw new ApiFailure(503,
                "The local store is unavailable for backup.");
            try{
                captureWhileDetached(server,current,network::drainBusiness,
                    ()->network.attach(current),capture);
            }catch(ServiceRecoveryException recovery){
                // A failed reattach leaves services detached, so the host is marked as needing
                // recovery before the error goes up.
                markServiceRecovery("backup_recovery_required",recovery);
                throw recovery;
            }
        }
    }

    static void captureWhileDetached(LoopbackApiServer listener,OperationalStore current,
        Drain networkDrain,Drain networkAttach,HostBackupRuntime.CaptureAction capture)throws Exception{
        // Both subsystems are drained before the capture runs.
        drainBeforeRestart(listener,current,networkDrain);
        Exception failure=null,recovery=null;
        try{
            capture.run();
        }catch(Exception failed){
            failure=failed;
            // With a clean reattach the capture's own failure propagates unchanged. If reattach
            // also fails, the capture failure becomes suppressed inside the recovery exception.
            throw failed;
        }finally{
            // Both detached subsystems must be restored even though each attach can throw.
            try{listener.attach(current);}
                catch(Exception failed){recovery=failed;}
            try{networkAttach.run();}
                catch(Exception failed){if(recovery==null)recovery=failed;else recovery.addSuppressed(failed);}
            // The first attach failure is the cause and a second one is suppressed under it, so
            // neither is lost.
            if(recovery!=null)throw new ServiceRecoveryException(
                "The local service could not recover after backup capture.",failure,recovery);
        }
    }

    private RestoreProjection.Result cutoverRestore(StoreDatabase staging,BackupArchive.Manifest manifest,
        StoreDatabase.BackupFacts upgraded) throws Exception{
        // The whole cutover holds the gate, so no capture, rotation or close can touch the
        // database while it is replaced.
        synchronized(databaseLifecycleGate){
            StoreDatabase target=database; OperationalStore original=store; HostLanRuntime network=lan;
            HostBackupRuntime backupRuntime=backups;
            if(target==null||original==null||network==null||backupRuntime==null)
                throw new ApiFailure(503,"The local store is unavailable for restore.");
            drainBeforeRestart(server,original,network::drainBusiness);
            Exception failure=null;
            try{
                // The data generation is rotated before the target is written. If that fails,
                // `store` is still the original and the finally block reattaches it.
                prepareRestoreGeneration();
                RestoreProjection.Result restored;
                try{
                    restored=target.restoreFrom(staging,intent.storeId(),upgraded.schemaVersion(),
                        upgraded.schemaChecksum(),null);
                }catch(RestoreProjection.RollbackUncertainException uncertain){
                    // Sessions are revoked before the rebuilt store is attached, so no session
                    // from an uncertain state is served.
                    revokeSessionsAfterUncertainRollback(target,original,uncertain);
                    activateRestoredStore(target,original,network,backupRuntime);
                    throw uncertain;
                }catch(RestoreProjection.CommitUncertainException|RestoreProjection.CommittedCleanupException uncertain){
                    // Even when the commit or its cleanup is uncertain, a store over the target is
                    // activated before the error is rethrown.
                    activateRestoredStore(target,original,network,backupRuntime);
                    throw uncertain;
                }
                activateRestoredStore(target,original,network,backupRuntime);
                return restored;
            }catch(Exception failed){
                failure=failed;
                throw failed;
            }finally{
                // Only when `store` still holds the original, meaning no replacement was
                // activated, is the original reattached to both subsystems. Activation failures
                // set `store` to the replacement or null, which skips this block.
                if(store==original){
                    Exception recovery=null;
                    try{server.attach(original);}catch(Exception failed){recovery=failed;}
                    try{network.attach(original);}
                        catch(Exception failed){if(recovery==null)recovery=failed;else recovery.addSuppressed(failed);}
                    // A failed reattach is reported as a restored outcome that needs recovery,
                    // with any restore failure suppressed into it.
                    if(recovery!=null){
                        if(failure!=null)recovery.addSuppressed(failure);
                        markServiceRecovery("restore_recovery_required",recovery);
                        throw restoredRecovery(recovery);
                    }
                }
            }
        }
    }

    private void activateRestoredStore(StoreDatabase target,OperationalStore original,
        HostLanRuntime network,HostBackupRuntime backupRuntime) throws Exception{
        OperationalStore replacement=null;
        try{
            // The new store is built over the same target database, which now holds the restored
            // data.
            replacement=new OperationalStore(target,Clock.systemUTC(),intent.serverId(),
                intent.storeId(),new HostTrial(target,Clock.systemUTC()),backupRuntime);
            server.attach(replacement);
            network.attach(replacement);
            store=replacement;
            // The original is closed only after both subsystems have switched, so requests never
            // see a closed store.
            original.close();
        }catch(Exception recompose){
            // `store` moves away from the original even when building or attaching failed, so the
            // caller's finally block does not reattach a store that has been closed.
            store=replacement; try{original.close();}
                catch(Exception cleanup){recompose.addSuppressed(cleanup);}
            recoveryRequired=true; databaseStage="restore_recovery_required";
            databaseFailure="The restored data is safe, but local services need recovery. "
                +restartGuidance();
            throw restoredRecovery(recompose);
        }
    }

    private void revokeSessionsAfterUncertainRollback(StoreDatabase target,OperationalStore original,
        Exception uncertainty)throws Exception{
        // When the rollback cannot be confirmed, revoke every stored browser session.
        try{
            target.transaction(connection->{
                Sql.execute(connection,"UPDATE business.sessions SET revoked=TRUE");
                return null;
            });
        }catch(Exception revocation){
            // Clearing `store` keeps the caller's finally from reattaching the original, which is
            // closed here.
            uncertainty.addSuppressed(revocation); store=null;
            try{original.close();}catch(Exception cleanup){uncertainty.addSuppressed(cleanup);}
            recoveryRequired=true; databaseStage="restore_recovery_required";
            databaseFailure="The restore outcome needs review and local sign-in recovery. "
                +restartGuidance();
            throw restoredRecovery(uncertainty);
        }
    }

    private static RestoreCoordinator.RestoreException restoredRecovery(Exception cause){
        // Reports the data as RESTORED with a recovery code, so the failure is told apart from one
        // that left the data unchanged.
        return new RestoreCoordinator.RestoreException(BackupContract.RestoreState.RESTORED,
            "RESTORE_SERVICE_RECOVERY_REQUIRED",
            "The data was restored but local services need recovery.",cause);
    }

    private void markServiceRecovery(String stage,Exception cause){
        // Also records the failure and sets guidance text, so `status()` shows the stage, the
        // failure and how to recover.
        recoveryRequired=true; databaseStage=stage;
        lastFailure=HostDatabaseDiagnostics.failure(stage,cause);
        databaseFailure="Local store data was kept, but its services need recovery. "
            +restartGuidance();
    }

    // Rotates the data generation before any restored data is written; a failure stops the restore.
    private void prepareRestoreGeneration() throws Exception{
        try{
            dataGeneration.rotate();
        }catch(Exception persistence){
            markServiceRecovery("restore_generation_recovery_required",persistence);
            // No operation failure exists yet, so only the persistence error is attached.
            throw new ServiceRecoveryException("The restore was stopped before local data changed "
                +"because its recovery boundary could not be saved.",null,persistence);
        }
    }

    private void stopBusiness(boolean detach) throws Exception{
        // With `detach` set, running work is drained first; a failed recovery from that drain
        // marks the host before rethrowing.
        if(detach) try{drainBeforeRestart(server,store,()->{
            if(lan!=null)lan.drainBusiness();
        });}catch(ServiceRecoveryException recovery){
            markServiceRecovery("service_recovery_required",recovery); throw recovery;
        }
        HostBackupRuntime activeBackups=backups;
        // The nested finally blocks try every close even when an earlier one throws: backups, then
        // LAN, then the database under the gate, then the store. Each field is cleared afterwards.
        try{if(activeBackups!=null)activeBackups.close();}finally{ backups=null;
        try{if(lan!=null)lan.close();}finally{
            try{synchronized(databaseLifecycleGate){if(database!=null)database.close();}}
            catch(Exception unsafe){recoveryRequired=true; throw unsafe;}
            finally{
                if(store!=null)store.close(); lan=null; database=null; store=null;
            }
        }}
    }

    /**
     * Retries both drains every 100 ms until both succeed; an interrupt is remembered but does not
     * end the wait, and is restored on return.
     */
    private void drainForShutdown(){
        boolean interrupted=false;
        while(true){
            try{
                server.drainBusiness();
                HostLanRuntime network=lan;
                // Wait for accepted LAN work before the database is closed.
                if(network!=null)while(true){
                    try{network.drainBusiness();break;}
                    catch(Exception waiting){
                        try{Thread.sleep(100); }catch(InterruptedException stopRequest){interrupted=true;}
                    }
                }
                if(interrupted)Thread.currentThread().interrupt();
                return;
            }catch(Exception waiting){
                try{Thread.sleep(100); }catch(InterruptedException stopRequest){interrupted=true;}
            }
        }
    }

    @Override public void close() throws Exception {
        boolean interrupted = false;
        synchronized (this) {
            // A second caller waits for the close in progress. It returns at once if that close
            // succeeded, or tries again if it failed.
            while (changingClose && !closed) {
                try { wait(); }
                catch (InterruptedException stopRequest) { interrupted = true; }
            }
            if (closed) {
                if (interrupted) Thread.currentThread().interrupt();
                return;
            }
            changingClose = true;
        }
        try {
            if (!lifecycle.isShutdown()) {
                // The shutdown task is queued behind any running change. `shutdown()` is called
                // after the submit so this task is accepted while later `control` calls are
                // rejected.
                Future<Object> stopping = lifecycle.submit(() -> {
                    drainForShutdown(); stopBusiness(false); return null; });
                lifecycle.shutdown(); await(stopping);
            } else {
                // A previous close that failed after `shutdown()` leaves the executor unusable, so
                // the retry does the work on the calling thread.
                drainForShutdown(); stopBusiness(false);
            }
            // `closed` is set only after the server closes, so a close that throws can be retried.
            server.close(); synchronized (this) { closed = true; }
        } finally {
            // Always releases the close claim and wakes any waiting callers, whether or not
            // closing succeeded.
            synchronized (this) { changingClose = false; notifyAll(); }
            if (interrupted) Thread.currentThread().interrupt();
        }
    }
}
