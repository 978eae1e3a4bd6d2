/*
 * Finds the Mac standalone server files bundled with the application and sends a setup request for
 * a store through MacAppHost. packagedAssets() derives paths from where this class was loaded.
 * available() is computed once from those files and the macOS version. prepare() checks the
 * onboarding results and gives each store id one stable operation UUID. prepareInstalled() then
 * builds the JSON request, enforces its size and hands it to MacAppHost.production().prepare().
 * Passwords and request bytes are zeroed when each call ends.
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
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

final class MacStandalonePreparation
        implements WorkstationPlatform.InstalledHostPreparation {

    /**
     * The fixed data folder under the user's home that MacAppHost, the helper and the LAN files
     * all share.
     */
    static final Path ROOT = Path.of(
                    System.getProperty("user.home"), "Library",
                    "Application Support", "AlnoMex.com",
                    "LocalServer").toAbsolutePath().normalize();
    private final Assets assets;
    /**
     * Computed once at construction, so files that appear or disappear later are not reflected.
     */
    private final boolean available;

    record Assets(Path runtime, Path serverJar, Path helper,
            Path mysql) {
        /**
         * Canonicalizes each path: the real path when it exists, otherwise the absolute normalized
         * form.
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
         * True only on macOS 14 or later with every needed file present as a regular executable
         * file (the jar only needs to be regular) and a helper that MacAdministrator.trusted()
         * accepts.
         */
        boolean available() {
            return MacStandalonePreparation.mac()
                    && MacStandalonePreparation.macMajor() >= 14
                    && regular(runtime.resolve("bin/java"))
                    && Files.isExecutable(runtime.resolve("bin/java"))
                    && regular(serverJar) && regular(helper)
                    && Files.isExecutable(helper)
                    && regular(mysql.resolve("bin/mysqld"))
                    && Files.isExecutable(mysql.resolve("bin/mysqld"))
                    && regular(mysql.resolve("bin/mysqldump"))
                    && Files.isExecutable(mysql.resolve("bin/mysqldump"))
                    && regular(mysql.resolve("bin/mysql"))
                    && Files.isExecutable(mysql.resolve("bin/mysql"))
                    && MacAdministrator.trusted(helper);
        }

        /**
         * NOFOLLOW_LINKS checks the entry itself, so a symbolic link placed at one of these paths
         * is rejected.
         */
        private static boolean regular(Path path) {
            return Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                    && !Files.isSymbolicLink(path);
        }
    }

    /**
     * Maps a store id string to its operation UUID so that a retry for the same store sends the
     * same operation id; it is guarded by synchronizing on the map.
     */
    private final Map<String, UUID> operations = new HashMap<>();

    MacStandalonePreparation() {
        this(packagedAssets());
    }

    MacStandalonePreparation(Assets assets) {
        this.assets = Objects.requireNonNull(assets);
        available = assets.available();
    }

    /**
     * The layout follows the code location. For .../Contents/app/<jar>, the helper is
     * .../Contents/MacOS/AlnoMexHost. The server is
     * .../Contents/app/local-server/alnomex-local-server.jar, with mysql beside it. Any
     * failure yields relative names that fail available().
     */
    static Assets packagedAssets() {
        try {
            Path source = Path.of(
                    MacStandalonePreparation.class.getProtectionDomain()
                            .getCodeSource().getLocation().toURI())
                    .toAbsolutePath();
            Path app = source.getParent();
            Path contents = app.getParent();
            Path server = app.resolve(
                    "local-server/alnomex-local-server.jar");
            return new Assets(Path.of(System.getProperty("java.home")),
                    server, contents.resolve("MacOS/AlnoMexHost"),
                    server.getParent().resolve("mysql"));
        } catch (Exception missing) {
            // Relative placeholder names that never exist as executables, so available() reports
            // false.
            return new Assets(Path.of(System.getProperty("java.home")),
                    Path.of("missing-server-asset"),
                    Path.of("missing-helper-asset"),
                    Path.of("missing-mysql-asset"));
        }
    }

    private static boolean mac() {
        return System.getProperty("os.name", "")
                .toLowerCase(Locale.ROOT).startsWith("mac");
    }

    /**
     * Takes the part before the first dot: "14.2.1" gives 14; a missing property gives 0, and a
     * non-numeric part also gives 0.
     */
    static int macMajor() {
        try {
            return Integer.parseInt(System.getProperty("os.version", "0")
                    .split("\\.", 2)[0]);
        } catch (NumberFormatException invalid) {
            return 0;
        }
    }

    @Override
    public boolean available() {
        return available;
    }

    @Override
    public UiText unavailableText() {
        // Below macOS 14 the message names the version requirement; otherwise it points to the
        // incomplete package.
        return macMajor() < 14
                ? UiText.key("desktop.macStandalonePreparation.standaloneHostingRequiresMacos14OrLaterCloudAndConnections")
                : UiText.key("desktop.macStandalonePreparation.standaloneSetupNeedsTheCompleteSignedMacWorkstationPackageReinstall");
    }

    @Override
    public StandalonePreparation.Ready prepare(
            OnboardingGateway.Account account,
            OnboardingGateway.StoreCommit store,
            OnboardingGateway.AccessCommit access,
            StandalonePreparation.Owner owner, char[] password)
            throws Exception {
        try {
            // Requires a verified account, a Standalone store and a trial-ready access outcome
            // before anything is started.
            if (!account.verified()
                    || store.store().operatingModel()
                    != OperatingModel.STANDALONE
                    || access.outcome()
                    != OnboardingGateway.AccessOutcome.TRIAL_READY) {
                throw new OnboardingGateway.Guidance(
                        "Verify your account and confirm free "
                                + "Standalone access before preparing this "
                                + "computer.");
            }
            UUID operation;
            synchronized (operations) {
                // The first call for a store creates a random UUID and later calls reuse it; the
                // store id is parsed to a long below and throws if it is not numeric.
                operation = operations.computeIfAbsent(
                        store.store().id(), ignored -> UUID.randomUUID());
            }
            return new StandalonePreparation.Ready(prepareInstalled(
                    account.token(), Long.parseLong(store.store().id()),
                    operation, password).serverId().toString());
        } finally {
            // Wiped here as well, so the password is cleared even when the checks above throw
            // before prepareInstalled() runs.
            if (password != null) {
                Arrays.fill(password, '\0');
            }
        }
    }

    @Override
    public ConnectionTarget prepareInstalled(String cloudToken,
            long storeId, UUID operation, char[] password)
            throws Exception {
        byte[] request = null;
        try {
            if (!available()) {
                throw new OnboardingGateway.Guidance(
                        "Local server setup is missing from this "
                                + "installation. Reinstall AlnoMex "
                                + "Workstation, then continue setup.");
            }
            // Rejects non-positive store ids, a blank token, a missing or all-zero operation UUID,
            // and passwords shorter than 4 characters.
            if (storeId < 1 || cloudToken == null
                    || cloudToken.isBlank() || operation == null
                    || operation.equals(new UUID(0, 0))
                    || password == null || password.length < 4) {
                throw new IOException("Confirmed online setup and the "
                        + "account password are required.");
            }
            ObjectNode body = Json.MAPPER.createObjectNode()
                    .put("cloud_token", cloudToken)
                    .put("store_id", storeId)
                    .put("operation_id", operation.toString())
                    .put("local_password", new String(password));
            try {
                request = Json.MAPPER.writeValueAsBytes(body);
            } finally {
                // The secrets are removed from the tree right after serializing; the copy in the
                // request bytes is zeroed in the finally block.
                body.remove("local_password");
                body.remove("cloud_token");
            }
            // Requests over 32,768 bytes are refused before any helper is started.
            if (request.length > 32_768) {
                throw new IOException(
                        "The setup request exceeds its supported size.");
            }
            // prepare() stops any running child before starting setup, so this replaces an
            // existing local server process.
            ConnectionTarget target =
                    MacAppHost.production().prepare(request, storeId);
            return target;
        } finally {
            if (password != null) {
                Arrays.fill(password, '\0');
            }
            // Zeroed after MacAppHost has written the bytes to the helper, or after any earlier
            // failure.
            if (request != null) {
                Arrays.fill(request, (byte) 0);
            }
        }
    }
}
