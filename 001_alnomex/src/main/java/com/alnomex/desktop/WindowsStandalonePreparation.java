/*
 * Prepares the local server for a Standalone store in three stages: it checks that the packaged
 * Java runtime, server jar, helper and MySQL files exist as real files, validates the onboarding
 * state, then sends one JSON request with the cloud token, store id, operation id and password to
 * WindowsAppHost. prepare is the onboarding entry point. It picks or reuses a per-store operation
 * UUID, held in a map shared across calls and guarded by synchronizing on it, and then delegates
 * to prepareInstalled. Both methods zero the caller's password array in finally, even on failure,
 * and prepareInstalled also zeroes the serialized request bytes.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.OnboardingGateway;
import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.app.StandalonePreparation;
import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Prepares this Windows computer's local server for a Standalone store. The
 * cloud token and password are only copied into one request to the app host,
 * which is cleared afterwards; repeated attempts for the same store reuse its
 * operation id.
 */
final class WindowsStandalonePreparation implements WorkstationPlatform.InstalledHostPreparation {
    record Assets(Path runtime, Path serverJar, Path helper, Path mysql) {
        /**
         * Each path is canonicalized once at construction. An existing file resolves through
         * toRealPath; a missing one becomes an absolute normalized path.
         */
        Assets {
            runtime = resolved(runtime);
            serverJar = resolved(serverJar);
            helper = resolved(helper);
            mysql = resolved(mysql);
        }

        private static Path resolved(Path path) {
            try {
                return path.toRealPath();
            } catch (IOException absent) {
                return path.toAbsolutePath().normalize();
            }
        }

        /**
         * The os.name check keeps non-Windows systems unavailable even if every file is present.
         */
        boolean available() {
            return System.getProperty("os.name", "").startsWith("Windows") && complete();
        }
        /**
         * All eight files must be present: the Java launcher, the server jar, the helper, mysqld,
         * the VC redistributable installer and four runtime DLLs. One missing file makes setup
         * unavailable.
         */
        boolean complete() {
            return regular(runtime.resolve("bin/java.exe")) && regular(serverJar)
                    && regular(helper) && regular(mysql.resolve("bin/mysqld.exe"))
                    && regular(mysql.resolve("runtime/VC_redist.x64.exe"))
                    && regular(mysql.resolve("bin/vcruntime140.dll"))
                    && regular(mysql.resolve("bin/vcruntime140_1.dll"))
                    && regular(mysql.resolve("bin/msvcp140.dll"));
        }

        private static boolean regular(Path path) {
            // NOFOLLOW_LINKS plus the explicit link test means a symbolic link never counts, even
            // one that points at a regular file.
            return Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(path);
        }
    }

    static Assets packagedAssets() {
        try {
            // The assets are looked up in a local-server folder beside the jar or classes
            // directory this class was loaded from, while the runtime is the running JVM's
            // java.home.
            Path source = Path.of(WindowsStandalonePreparation.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI()).toAbsolutePath();
            Path directory = source.getParent();
            Path localServer = directory.resolve("local-server");
            return new Assets(Path.of(System.getProperty("java.home")),
                    localServer.resolve("alnomex-local-server.jar"),
                    localServer.resolve("alnomex-host.exe"),
                    localServer.resolve("mysql"));
        } catch (Exception missing) {
            // If the code location cannot be turned into a path, relative names under the working
            // directory are used, so complete() fails unless such files happen to exist there.
            return new Assets(Path.of(System.getProperty("java.home")),
                    Path.of("missing-server-asset"), Path.of("missing-helper-asset"),
                    Path.of("missing-mysql-asset"));
        }
    }

    private final Assets assets;
    /**
     * Maps a store id to its operation UUID for the life of this object, so a retry after a
     * failure sends the same operation id. It is a plain HashMap, so every access synchronizes on
     * it.
     */
    private final Map<String, UUID> operations = new HashMap<>();

    WindowsStandalonePreparation() {
        this(packagedAssets());
    }

    WindowsStandalonePreparation(Assets assets) {
        this.assets = Objects.requireNonNull(assets);
    }

    @Override
    public boolean available() {
        return assets.available();
    }

    @Override
    public UiText unavailableText() {
        return UiText.key("desktop.windowsStandalonePreparation.standaloneSetupNeedsTheCompleteWindowsWorkstationPackageReinstallIt");
    }

    @Override
    public StandalonePreparation.Ready prepare(OnboardingGateway.Account account,
                                               OnboardingGateway.StoreCommit store,
                                               OnboardingGateway.AccessCommit access,
                                               StandalonePreparation.Owner owner,
                                               char[] password) throws Exception {
        try {
            // Requires a verified account, a STANDALONE store and TRIAL_READY access. Otherwise
            // Guidance is thrown, and the finally block still clears the password.
            if (!account.verified() || store.store().operatingModel() != OperatingModel.STANDALONE
                    || access.outcome() != OnboardingGateway.AccessOutcome.TRIAL_READY) {
                throw new OnboardingGateway.Guidance("Verify your account and confirm free Standalone access before preparing this computer.");
            }
            UUID operation;
            synchronized (operations) {
                // computeIfAbsent creates a UUID only on the first attempt for this store id.
                operation = operations.computeIfAbsent(store.store().id(), ignored -> UUID.randomUUID());
            }
            // A non-numeric store id throws NumberFormatException here. On success, the caller
            // receives the server id of the returned target as a string.
            return new StandalonePreparation.Ready(prepareInstalled(account.token(),
                    Long.parseLong(store.store().id()), operation, password).serverId().toString());
        } finally {
            if (password != null) {
                Arrays.fill(password, '\0');
            }
        }
    }

    @Override
    public ConnectionTarget prepareInstalled(String cloudToken, long storeId, UUID operation,
                                             char[] password) throws Exception {
        byte[] request = null;
        try {
            if (!available()) {
                throw new OnboardingGateway.Guidance("Local server setup is missing from this installation. Reinstall AlnoMex Workstation, then continue setup.");
            }
            // The store id must be positive and the password must have at least four characters;
            // failures report a generic IOException.
            if (storeId < 1 || cloudToken == null || cloudToken.isBlank()
                    || operation == null || operation.equals(new UUID(0, 0))
                    || password == null || password.length < 4) {
                throw new IOException("Confirmed online setup and the account password are required.");
            }
            ObjectNode body = Json.MAPPER.createObjectNode()
                    .put("cloud_token", cloudToken).put("store_id", storeId)
                    .put("operation_id", operation.toString())
                    .put("local_password", new String(password));
            // The token and password are removed from the tree whether or not serialization
            // succeeds, so only the request bytes still hold them.
            try {
                request = Json.MAPPER.writeValueAsBytes(body);
            } finally {
                body.remove("local_password");
                body.remove("cloud_token");
            }
            // The limit is 32 × 1024 = 32768 bytes, checked before anything is sent.
            if (request.length > 32 * 1024) {
                throw new IOException("The setup request exceeds its supported size.");
            }
            return WindowsAppHost.production().prepare(request, storeId);
        } finally {
            if (password != null) {
                Arrays.fill(password, '\0');
            }
            // request stays null if serialization failed, so it is zeroed only when it was
            // created.
            if (request != null) {
                Arrays.fill(request, (byte) 0);
            }
        }
    }

    /**
     * Package-private alias for prepareInstalled, with the same checks and clearing.
     */
    ConnectionTarget prepare(String cloudToken, long storeId, UUID operation,
                             char[] password) throws Exception {
        return prepareInstalled(cloudToken, storeId, operation, password);
    }
}
