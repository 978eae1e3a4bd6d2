/*
 * Turns an API address into an environment profile with a filesystem-safe id and storage
 * namespace. Every address passes through normalize, which rejects user info, queries and
 * fragments, requires HTTPS except on loopback hosts, and lowercases scheme and host. fromApiBase
 * then classifies the host and names non-production profiles after a fingerprint of the normalized
 * address, while contains compares a workspace key against the stored base.
 */
package com.alnomex.desktop.app;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Selects the Cloud API environment. Each non-production API identity gets its
 * own storage namespace derived from a fingerprint of its address.
 */
public record EnvironmentProfile(
        String id,
        String displayName,
        URI apiBase,
        String storageNamespace) {

    /** Canonical HTTPS production API. */
    private static final String PRODUCTION = "https://api.shopfront.example";

    /**
     * One to 80 characters, starting with a lowercase letter or digit, so ids such as development-
     * plus 16 hex digits (28 characters) fit.
     */
    private static final Pattern SAFE_NAME =
            Pattern.compile("[a-z0-9][a-z0-9._-]{0,79}");

    public EnvironmentProfile {
        require(id, "environment ID");
        require(displayName, "environment name");
        require(storageNamespace, "storage namespace");
        if (!SAFE_NAME.matcher(id).matches()
                || !SAFE_NAME.matcher(storageNamespace).matches()) {
            throw new IllegalArgumentException(
                    "Environment IDs and storage namespaces must be filesystem-safe.");
        }
        // Normalizing here makes equivalent addresses produce equal apiBase values.
        apiBase = normalize(Objects.requireNonNull(apiBase, "API base URI"));
    }

    /** Preserves stable namespaces for the bundled environments. */
    public static EnvironmentProfile fromApiBase(String value) {
        // A string that URI.create cannot parse fails with IllegalArgumentException before
        // normalizing.
        URI base = normalize(URI.create(
                Objects.requireNonNull(value, "API base URL")));
        String identity = base.toString();
        String host = base.getHost().toLowerCase(Locale.ROOT);
        // The comparison happens after normalizing, so differences in case or trailing slashes
        // still select the fixed production namespace.
        if (PRODUCTION.equals(identity)) {
            return new EnvironmentProfile(
                    "production", "Production", base, "production");
        }
        String fingerprint = fingerprint(identity);
        // URI.getHost keeps brackets around IPv6 literals, so both forms of the loopback address
        // are listed.
        boolean local = List.of(
                "localhost", "127.0.0.1", "[::1]", "::1").contains(host);
        if (local) {
            String id = "development-" + fingerprint;
            return new EnvironmentProfile(
                    id, "Development", base, id);
        }
        // Staging is tested before development, so a host such as dev-staging.example.net becomes
        // Staging.
        if (host.contains("staging")
                || host.startsWith("stage.")
                || host.startsWith("stg.")) {
            String id = "staging-" + fingerprint;
            return new EnvironmentProfile(
                    id, "Staging", base, id);
        }
        if (host.contains("dev") || host.startsWith("test.")) {
            String id = "development-" + fingerprint;
            return new EnvironmentProfile(
                    id, "Development", base, id);
        }
        // Any other host gets a Custom profile, still kept apart by its fingerprint.
        String id = "custom-" + fingerprint;
        return new EnvironmentProfile(id, "Custom", base, id);
    }

    /** Exact API identity used to scope a selected workspace. */
    public String identity() { return apiBase.toString(); }

    /**
     * Returns false instead of throwing when the key's environment text is not a valid address.
     */
    public boolean contains(WorkspaceKey key) {
        if (key == null) return false;
        try {
            return apiBase.equals(normalize(
                    URI.create(key.environment())));
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    private static URI normalize(URI value) {
        String scheme = value.getScheme();
        String host = value.getHost();
        if (scheme == null
                || host == null
                || value.getRawUserInfo() != null
                || value.getRawQuery() != null
                || value.getRawFragment() != null) {
            throw new IllegalArgumentException(
                    "Use a valid Shopfront API environment.");
        }
        boolean local = List.of(
                "localhost", "127.0.0.1", "[::1]", "::1")
                .contains(host.toLowerCase(Locale.ROOT));
        // Plain HTTP is accepted only for the loopback hosts.
        if (!"https".equalsIgnoreCase(scheme)
                && !(local && "http".equalsIgnoreCase(scheme))) {
            throw new IllegalArgumentException(
                    "The Shopfront API must use HTTPS.");
        }
        String normalized = (scheme.toLowerCase(Locale.ROOT) + "://"
                + host.toLowerCase(Locale.ROOT)
                + (value.getPort() == -1 ? "" : ":" + value.getPort())
                + Objects.requireNonNullElse(value.getRawPath(), ""))
                .replaceAll("/+$", "");
        return URI.create(normalized);
    }

    private static String fingerprint(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            // Keeps the first 8 digest bytes, giving 16 hex digits.
            return HexFormat.of().formatHex(digest, 0, 8);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Blank counts as missing.
     */
    private static void require(String value, String label) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(
                    "A " + label + " is required.");
        }
    }
}
