/*
 * Gives the desktop app a way to check whether a store server is installed on this computer and to
 * run database actions on it, and builds redacted copies of the server's diagnostic JSON.
 * production builds an Operations implementation from WorkstationPlatform, or returns null when
 * there is no host to manage. Its action method first inspects the installed host for a given
 * revision and only then sends the request through one shared LanHostControlClient. sanitized and
 * diagnostics both remove fields with credential-like names from objects before the data is shown
 * or stored.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.connection.control.LanHostControlClient;
import com.alnomex.desktop.connection.control.NetworkAdminSession;
import com.alnomex.desktop.connection.probe.KnownLocalHost;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Set;

/**
 * Database actions for the store server hosted on this computer, plus helpers
 * that strip credential-bearing fields from diagnostic data.
 */
final class NetworkDatabaseSetup {
    /**
     * Callers check installed or appManagedHost before calling action. The revision passed to
     * action is handed to both the host inspection and the database request.
     */
    interface Operations {
        boolean installed();

        default boolean appManagedHost() {
            return false;
        }

        JsonNode action(NetworkAdminSession admin, long revision, String action)
                throws Exception;
    }

    /**
     * A fixed list of top-level keys that sanitized copies. Any other top-level key is dropped,
     * whatever its name.
     */
    private static final Set<String> DIAGNOSTIC_FIELDS = Set.of(
            "server_id", "store_id", "healthy", "engine", "host", "port", "database",
            "application_user", "data_directory", "data_file_encryption",
            "host_disk_encryption_required", "version", "schema_version", "guidance",
            "maintenance_in_progress", "restart_available", "password_management_available",
            "generated_at", "database_stage", "server_state", "service_name",
            "recovery_required");

    static ObjectNode sanitized(JsonNode data) {
        ObjectNode result = Json.MAPPER.createObjectNode();
        for (String key : DIAGNOSTIC_FIELDS) {
            // Only scalar values are copied. An object or array under an allowed key, such as
            // "guidance": {...}, is dropped instead of being copied unfiltered.
            if (data.has(key) && data.get(key).isValueNode()) {
                result.set(key, data.get(key));
            }
        }
        if (data.path("last_failure").isObject()) {
            result.set("last_failure", diagnosticValue(data.path("last_failure")));
        }
        return result;
    }

    /**
     * The cast means data must be a JSON object. An array or scalar returns a node that is not an
     * ObjectNode.
     */
    static ObjectNode diagnostics(JsonNode data) {
        return (ObjectNode) diagnosticValue(data);
    }

    /**
     * Removes credential-bearing fields and empty containers, keeping the boolean
     * password status flags.
     */
    private static JsonNode diagnosticValue(JsonNode data) {
        if (data.isObject()) {
            ObjectNode result = Json.MAPPER.createObjectNode();
            data.fields().forEachRemaining(field -> {
                // Matching ignores case, but the result keeps the original key. "Admin_Password"
                // is dropped, while "Retry" is copied as "Retry".
                String name = field.getKey().toLowerCase(java.util.Locale.ROOT);
                // Only the boolean forms of these two flags are kept. For example,
                // "password_rotated": true survives, but "password_rotated": "yes" is removed like
                // any other password field.
                boolean operationalFlag = field.getValue().isBoolean()
                        && (name.equals("password_management_available")
                        || name.equals("password_rotated"));
                if (!operationalFlag && (name.contains("password") || name.contains("token")
                        || name.contains("secret") || name.equals("authorization")
                        || name.equals("credentials"))) {
                    return;
                }
                JsonNode value = diagnosticValue(field.getValue());
                // An object or array that becomes empty after filtering is left out. For example,
                // {"auth": {"token": "x"}} becomes {} rather than {"auth": {}}. Inside arrays,
                // every element is kept even if it is empty.
                if (!value.isContainerNode() || !value.isEmpty()) {
                    result.set(field.getKey(), value);
                }
            });
            return result;
        }
        if (data.isArray()) {
            ArrayNode result = Json.MAPPER.createArrayNode();
            data.forEach(value -> result.add(diagnosticValue(value)));
            return result;
        }
        // Scalars are deep-copied, so the result shares no nodes with the input.
        return data.deepCopy();
    }

    static Operations production() {
        return production(WorkstationPlatform.production());
    }

    static Operations production(WorkstationPlatform platform) {
        Path root = platform.hostRoot().orElse(null);
        // Returns null when the platform has no host root, or when host management is unavailable
        // and nothing is installed. Callers must handle the null.
        if (root == null
                || (!platform.hostManagementAvailable() && !platform.installed())) {
            return null;
        }
        Path metadata = root.resolve("public/connection.json");
        // Created once and reused for every action call on the returned Operations.
        LanHostControlClient client = new LanHostControlClient();
        return new Operations() {
            @Override
            public boolean installed() {
                // Checks for the file on each call rather than caching the result. The file must
                // be a regular file in its own right: a symbolic link counts as not installed.
                return Files.isRegularFile(metadata, LinkOption.NOFOLLOW_LINKS);
            }

            @Override
            public boolean appManagedHost() {
                return platform.appManagedHost();
            }

            @Override
            public JsonNode action(NetworkAdminSession admin, long revision, String action) throws Exception {
                KnownLocalHost.Inspection inspection = platform.openInstalled(revision);
                // Both the target and the observation must be present before anything is sent.
                // Otherwise the user gets the "couldn't reach this computer's store server
                // securely" guidance instead of a request.
                if (inspection.target() == null || inspection.observation() == null) {
                    throw new LanHostControlClient.Guidance(UiText.key("desktop.networkDatabaseSetup.weCouldnTReachThisComputerSStoreServerSecurely"));
                }
                return client.database(
                        inspection.target(), revision, admin, action);
            }
        };
    }
}
