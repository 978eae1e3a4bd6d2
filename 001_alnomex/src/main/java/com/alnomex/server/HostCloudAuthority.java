package com.alnomex.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

/**
 * The store's cloud token that authorizes its backups. Setup saves it protected by the platform;
 * a later setup or a renewal replaces the file, and the host picks the new one up from disk.
 */
final class HostCloudAuthority implements AutoCloseable {
    static final String FILE = "cloud-authority.bin";
    /** Renewal starts this long before the token expires. */
    private static final Duration RENEWAL_WINDOW = Duration.ofDays(3);

    private final HostPlatform platform;
    private final Path root;
    private final HostInstallation.Intent intent;
    private char[] token;
    private long expiresAt;
    private FileTime loaded;
    private volatile String language = "en";

    private HostCloudAuthority(HostPlatform platform, Path root, HostInstallation.Intent intent) {
        this.platform = platform;
        this.root = root;
        this.intent = intent;
    }

    /** Three non-empty base64url segments of at most 16384 characters in all. */
    static boolean validToken(String token) {
        return token != null && token.length() <= 16384
                && token.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+");
    }

    static void save(HostPlatform platform, Path root, HostInstallation.Intent intent, char[] token) throws Exception {
        if (!validToken(new String(token))) throw new IOException("The store backup authority is invalid.");
        byte[] plain = HostInstallation.JSON.writeValueAsBytes(HostInstallation.JSON.createObjectNode()
                .put("server_id", intent.serverId().toString()).put("store_id", intent.storeId())
                .put("token", new String(token)));
        try { HostInstallation.replace(root.resolve(FILE), platform.protect(plain)); }
        finally { Arrays.fill(plain, (byte) 0); }
    }

    /** Fails when no authority for this host was saved. */
    static HostCloudAuthority tracking(HostPlatform platform, Path root, HostInstallation.Intent intent) throws Exception {
        HostCloudAuthority authority = new HostCloudAuthority(platform, root, intent);
        authority.load();
        return authority;
    }

    private synchronized void load() throws Exception {
        Path file = root.resolve(FILE);
        FileTime modified = Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS);
        byte[] plain = platform.unprotect(HostInstallation.read(file, 16 * 1024));
        try {
            JsonNode value = HostInstallation.JSON.readTree(plain);
            String saved = value.path("token").asText();
            if (!intent.serverId().toString().equals(value.path("server_id").asText())
                    || value.path("store_id").asLong() != intent.storeId() || !validToken(saved))
                throw new IOException("The saved backup authority belongs to another host.");
            JsonNode claims = HostInstallation.JSON.readTree(Base64.getUrlDecoder().decode(saved.split("\\.")[1]));
            if (token != null) Arrays.fill(token, '\0');
            token = saved.toCharArray();
            expiresAt = claims.path("exp").canConvertToLong() ? claims.path("exp").longValue() * 1000 : Long.MAX_VALUE;
            loaded = modified;
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    /** Keeps the loaded authority when the file is unchanged or cannot be read. */
    synchronized void reloadFromDisk() {
        try {
            if (!Files.getLastModifiedTime(root.resolve(FILE), LinkOption.NOFOLLOW_LINKS).equals(loaded)) load();
        } catch (Exception unreadable) {
            // The authority read before stays in use until a readable one replaces it.
        }
    }

    synchronized boolean available() { return token != null; }

    synchronized boolean expired(Clock clock) { return token == null || clock.millis() >= expiresAt; }

    synchronized boolean renewalDue(Clock clock) {
        return token != null && expiresAt != Long.MAX_VALUE
                && clock.millis() >= expiresAt - RENEWAL_WINDOW.toMillis();
    }

    synchronized Map<String, String> headers() {
        if (token == null) return Map.of();
        return Map.of("Authorization", "Bearer " + new String(token), "Accept-Language", language);
    }

    void language(String value) {
        if (value != null && value.matches("[A-Za-z]{2,8}(-[A-Za-z0-9]{1,8})*")) language = value;
    }

    /** The store is verified again with the current token, and the token it returns is saved. */
    synchronized void renew(FixedCloudOwnerProof proof, Clock clock) throws Exception {
        if (token == null) throw new IOException("The store backup authority is unavailable.");
        FixedCloudOwnerProof.VerifiedOwner owner = proof.verify(new String(token), intent.storeId());
        char[] next = owner.takeStoreToken();
        try { save(platform, root, intent, next); } finally { Arrays.fill(next, '\0'); }
        load();
    }

    @Override public synchronized void close() {
        if (token != null) Arrays.fill(token, '\0');
        token = null;
    }
}
