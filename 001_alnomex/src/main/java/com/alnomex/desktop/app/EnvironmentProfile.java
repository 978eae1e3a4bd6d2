/*
 * Describes which API environment the desktop talks to and under which namespace, usable in file
 * names, its data is stored. Profiles come from a connection target or a raw API URL; the compact
 * constructor normalizes the URL and the authority and checks that they agree, so each constructed
 * profile is consistent. Cloud profiles use the normalized URL as their identity, local-server
 * profiles use "local:" plus a server UUID, and contains compares workspace keys against that
 * identity.
 */
package com.alnomex.desktop.app;

import com.alnomex.desktop.connection.config.ConnectionTarget;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public record EnvironmentProfile(
        String id,
        String displayName,
        URI apiBase,
        String storageNamespace,
        String authorityId) {
    private static final String PRODUCTION = "https://api.vendor.example";
    /**
     * One to 80 characters of lowercase letters, digits, dot, underscore or hyphen, starting with
     * a letter or digit.
     */
    private static final java.util.regex.Pattern SAFE_NAME =
            java.util.regex.Pattern.compile("[a-z0-9][a-z0-9._-]{0,79}");

    /**
     * Derives the authority from the normalized base, so profiles made this way always pass the
     * cloud agreement check.
     */
    public EnvironmentProfile(
            String id, String displayName, URI apiBase, String storageNamespace) {
        this(id, displayName, apiBase, storageNamespace,
                normalize(java.util.Objects.requireNonNull(apiBase)).toString());
    }

    public EnvironmentProfile {
        require(id, "environment ID");
        require(displayName, "environment name");
        require(storageNamespace, "storage namespace");
        if (!SAFE_NAME.matcher(id).matches()
                || !SAFE_NAME.matcher(storageNamespace).matches()) {
            throw new IllegalArgumentException(
                    "Environment IDs and storage namespaces must be filesystem-safe.");
        }
        apiBase = normalize(java.util.Objects.requireNonNull(apiBase, "API base URI"));
        authorityId = normalizeIdentity(java.util.Objects.requireNonNull(authorityId, "API authority"));
        // A local authority "local:<uuid>" requires both id and namespace to equal "local-<uuid>"
        // and the base to use https.
        if (authorityId.startsWith("local:")) {
            String stableName = "local-" + authorityId.substring("local:".length());
            if (!stableName.equals(id)
                    || !stableName.equals(storageNamespace)
                    || !"https".equals(apiBase.getScheme())) {
                throw new IllegalArgumentException(
                        "Local environment identity must belong to its stable server.");
            }
        } else if (!authorityId.equals(apiBase.toString())) {
            throw new IllegalArgumentException(
                    "Cloud routing and environment identity must agree.");
        }
    }

    public static EnvironmentProfile fromTarget(ConnectionTarget target) {
        java.util.Objects.requireNonNull(target);
        if (target.kind() == ConnectionTarget.ServerKind.CLOUD) {
            return fromApiBase(target.apiBase().toString());
        }
        // Local targets take their name from the server ID; the constructor then checks the
        // target's authority against this name or the base URL.
        String stableName = "local-" + target.serverId();
        return new EnvironmentProfile(
                stableName, target.displayName(), target.apiBase(),
                stableName, target.authorityId());
    }

    public static EnvironmentProfile fromApiBase(String value) {
        URI base = normalize(URI.create(java.util.Objects.requireNonNull(value, "API base URL")));
        String identity = base.toString();
        String host = base.getHost().toLowerCase(java.util.Locale.ROOT);
        // Only an exact match with the production base gets the fixed production id; every other
        // URL gets a type prefix plus a fingerprint of the normalized URL.
        if (PRODUCTION.equals(identity)) {
            return new EnvironmentProfile("production", "Production", base, "production");
        }
        String fingerprint = fingerprint(identity);
        if (java.util.List.of("localhost", "127.0.0.1", "[::1]", "::1").contains(host)) {
            String id = "development-" + fingerprint;
            return new EnvironmentProfile(id, "Development", base, id);
        }
        // Checked before the development rule, so a host named dev-staging is classed as staging.
        if (host.contains("staging") || host.startsWith("stage.") || host.startsWith("stg.")) {
            String id = "staging-" + fingerprint;
            return new EnvironmentProfile(id, "Staging", base, id);
        }
        // Hosts containing "dev" anywhere, or starting with "test.", count as development.
        if (host.contains("dev") || host.startsWith("test.")) {
            String id = "development-" + fingerprint;
            return new EnvironmentProfile(id, "Development", base, id);
        }
        String id = "custom-" + fingerprint;
        return new EnvironmentProfile(id, "Custom", base, id);
    }

    public String identity() { return authorityId; }

    /**
     * A null key, or an environment that fails to normalize, counts as not contained.
     */
    public boolean contains(WorkspaceKey key) {
        if (key == null) return false;
        try {
            return authorityId.equals(normalizeIdentity(key.environment()));
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * Cloud values go through normalize; local values must be a UUID in canonical form, case
     * aside, and come back in lowercase.
     */
    static String normalizeIdentity(String value) {
        if (!value.startsWith("local:")) return normalize(URI.create(value)).toString();
        String raw = value.substring("local:".length());
        java.util.UUID id = java.util.UUID.fromString(raw);
        if (id.equals(new java.util.UUID(0, 0)) || !id.toString().equalsIgnoreCase(raw)) {
            throw new IllegalArgumentException("Use a valid stable local server identity.");
        }
        return "local:" + id;
    }

    /**
     * Rejects URLs with user info, query or fragment, and requires https except for plain http on
     * loopback hosts. Then it lowercases scheme and host, keeps an explicit port and strips
     * trailing slashes; scheme HTTPS, host Api.Example.COM, port 8443 and path /v1/ become
     * lowercase https, host api.example.com, port 8443 and path /v1.
     */
    private static URI normalize(URI value) {
        String scheme = value.getScheme();
        String host = value.getHost();
        if (scheme == null || host == null || value.getRawUserInfo() != null
                || value.getRawQuery() != null || value.getRawFragment() != null) {
            throw new IllegalArgumentException("Use a valid AlnoMex.com API environment.");
        }
        boolean loopback = java.util.List.of("localhost", "127.0.0.1", "[::1]", "::1")
                .contains(host.toLowerCase(java.util.Locale.ROOT));
        if (!"https".equalsIgnoreCase(scheme) && !(loopback && "http".equalsIgnoreCase(scheme))) {
            throw new IllegalArgumentException("The AlnoMex.com API must use HTTPS.");
        }
        String normalized = (scheme.toLowerCase(java.util.Locale.ROOT) + "://"
                + host.toLowerCase(java.util.Locale.ROOT)
                + (value.getPort() == -1 ? "" : ":" + value.getPort())
                + java.util.Objects.requireNonNullElse(value.getRawPath(), ""))
                .replaceAll("/+$", "");
        return URI.create(normalized);
    }

    /**
     * Hex of the first 8 SHA-256 bytes, so always 16 characters.
     */
    private static String fingerprint(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            return java.util.HexFormat.of().formatHex(digest, 0, 8);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static void require(String value, String label) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("A " + label + " is required.");
        }
    }
}
