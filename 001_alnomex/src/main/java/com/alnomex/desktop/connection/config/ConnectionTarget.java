/*
 * Describes one validated server destination: either the fixed Cloud origin, or a local server
 * bound to a server id, a positive store id and a certificate SHA-256 pin. The compact constructor
 * rejects bad input and normalizes the rest: the origin is reduced to scheme, host and port, the
 * name is trimmed and the pin is lowercased. Because of this, record equality compares targets
 * reliably.
 */
package com.alnomex.desktop.connection.config;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public record ConnectionTarget(
        ConnectionTarget.ServerKind kind,
        URI apiBase,
        UUID serverId,
        Long storeId,
        String certificateSha256,
        String displayName
) {
    public enum ServerKind { CLOUD, LOCAL }

    public static final URI CLOUD_ORIGIN = URI.create("https://cloud-api.example");

    public ConnectionTarget {
        Objects.requireNonNull(kind, "Server kind is required.");
        apiBase = normalizedOrigin(apiBase);
        // The length and control-character checks run before trimming, so surrounding spaces count
        // toward the 160-character limit.
        if (displayName == null || displayName.isBlank() || displayName.length() > 160
                || displayName.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("A readable server name is required.");
        }
        displayName = displayName.trim();
        if (kind == ServerKind.CLOUD) {
            if (!CLOUD_ORIGIN.equals(apiBase) || serverId != null || storeId != null || certificateSha256 != null) {
                throw new IllegalArgumentException("Cloud must use its trusted origin and Cloud trust.");
            }
        } else {
            ConnectionProfile.requireId(serverId);
            if (storeId == null || storeId <= 0) {
                throw new IllegalArgumentException("A positive local store binding is required.");
            }
            if (certificateSha256 == null || !certificateSha256.matches("[a-fA-F0-9]{64}")) {
                throw new IllegalArgumentException("A SHA-256 peer certificate pin is required.");
            }
            // Lowercasing the pin means pins that differ only in hex letter case produce equal
            // targets.
            certificateSha256 = certificateSha256.toLowerCase(Locale.ROOT);
        }
    }

    public static ConnectionTarget cloud() {
        return new ConnectionTarget(ServerKind.CLOUD, CLOUD_ORIGIN, null, null, null, "AlnoMex Cloud");
    }

    public String authorityId() {
        // Local authority is keyed only by server id, so two local targets with the same id but
        // different addresses share one authority.
        return kind == ServerKind.CLOUD ? CLOUD_ORIGIN.toString() : "local:" + serverId;
    }

    public boolean ownComputer() {
        return kind == ServerKind.LOCAL
                && ("localhost".equals(apiBase.getHost()) || "127.0.0.1".equals(apiBase.getHost()));
    }

    private static URI normalizedOrigin(URI uri) {
        // An empty path or a single "/" is accepted, and port -1 means no port was given. Port 0,
        // a dangling "host:" authority and percent-encoded authorities are rejected.
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.isOpaque()
                || uri.getHost() == null || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null || uri.getRawFragment() != null
                || uri.getPort() == 0 || uri.getPort() > 65_535
                || (uri.getRawPath() != null && !uri.getRawPath().isEmpty() && !"/".equals(uri.getRawPath()))
                || uri.getRawAuthority().contains("%") || uri.getRawAuthority().endsWith(":")) {
            throw new IllegalArgumentException("Use an HTTPS server origin without credentials, path or query.");
        }
        try {
            return new URI("https", null, uri.getHost().toLowerCase(Locale.ROOT),
                    uri.getPort() == 443 ? -1 : uri.getPort(), null, null, null);
        } catch (URISyntaxException invalid) {
            throw new IllegalArgumentException("The server origin is invalid.");
        }
    }
}
