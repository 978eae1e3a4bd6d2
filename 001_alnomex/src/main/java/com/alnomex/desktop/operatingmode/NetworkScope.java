/*
 * Decides whether an outgoing request may be sent for one workspace or connection, and
 * HttpImageSource calls it before each request. The factory methods fix an API origin, a store
 * binding, a local-server flag and a usage mode. A scope with no origin and no binding only checks
 * that it is open and in Cloud mode. requireApi adds origin and store-path checks, and close sets
 * a volatile flag so later checks fail on any thread.
 */
package com.alnomex.desktop.operatingmode;

import com.alnomex.desktop.app.EnvironmentProfile;
import com.alnomex.desktop.app.WorkspaceKey;
import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.shared.error.OperationException;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NetworkScope implements AutoCloseable {
    public enum Purpose { ACCOUNT, BUSINESS, MEDIA, UPLOAD, PRINTER_DIRECTORY, DRIVER_DOWNLOAD }
    /**
     * Captures the first segment after the listed prefixes. For example,
     * "/marketplace/v1/stores/42/items" and "/accounts/api/v1/business/42" both yield "42", and
     * paths under other prefixes skip the store check.
     */
    private static final Pattern STORE_PATH = Pattern.compile("^/(?:marketplace/v1/(?:stores|pos|storage|public)|accounts/api/v1/business)/([^/]+)(?:/|$)");
    /**
     * Matches a whole "." or ".." segment, as in "/a/../b", but not "/a..b".
     */
    private static final Pattern DOT_SEGMENT = Pattern.compile("(?:^|/)\\.{1,2}(?:/|$)");
    private final WorkspaceKey workspace; private final URI apiOrigin; private final boolean peerAssetsOnly; private final String storeBinding; private final UsageMode mode; private volatile boolean closed;
    private NetworkScope(WorkspaceKey workspace, URI apiOrigin, boolean peerAssetsOnly, String storeBinding) { this(workspace, apiOrigin, peerAssetsOnly, storeBinding, UsageMode.CLOUD); }
    private NetworkScope(WorkspaceKey workspace, URI apiOrigin, boolean peerAssetsOnly, String storeBinding, UsageMode mode) { this.workspace = workspace; this.apiOrigin = apiOrigin; this.peerAssetsOnly = peerAssetsOnly; this.storeBinding = storeBinding; this.mode = Objects.requireNonNull(mode); }
    /**
     * Has no workspace, origin or binding, so only the closed flag and Cloud mode are checked.
     */
    public static NetworkScope cloudEntry() { return new NetworkScope(null, null, false, null); }
    /**
     * LOCAL server targets get the strict path checks, and a target without a store id leaves the
     * store unbound.
     */
    public static NetworkScope entry(ConnectionTarget target) { Objects.requireNonNull(target); return new NetworkScope(null, target.apiBase(), target.kind() == ConnectionTarget.ServerKind.LOCAL, target.storeId() == null ? null : target.storeId().toString()); }
    public static NetworkScope workspace(WorkspaceKey workspace) { Objects.requireNonNull(workspace); return workspace(workspace, EnvironmentProfile.fromApiBase(workspace.environment())); }
    public static NetworkScope workspace(WorkspaceKey workspace, UsageMode mode) { return workspace(workspace, EnvironmentProfile.fromApiBase(workspace.environment()), mode); }
    public static NetworkScope workspace(WorkspaceKey workspace, EnvironmentProfile environmentProfile) { return workspace(workspace, environmentProfile, UsageMode.CLOUD); }
    /**
     * The profile must contain the workspace, and an identity starting with "local:" marks the
     * workspace as belonging to a local server.
     */
    public static NetworkScope workspace(WorkspaceKey workspace, EnvironmentProfile environmentProfile, UsageMode mode) { Objects.requireNonNull(workspace); Objects.requireNonNull(environmentProfile); if (!environmentProfile.contains(workspace)) throw new IllegalArgumentException("Workspace authority does not match its connection."); return new NetworkScope(workspace, environmentProfile.apiBase(), environmentProfile.identity().startsWith("local:"), workspace.storeId(), mode); }

    /**
     * Only the closed flag and the usage mode are enforced here. The purpose is just null-checked.
     */
    public void require(Purpose purpose) throws OperationException {
        Objects.requireNonNull(purpose);
        if (closed) throw new OperationException(OperationException.Reason.UNAVAILABLE, "This workspace has closed. Open the store again to continue.");
        if (mode != UsageMode.CLOUD) throw new OperationException(OperationException.Reason.UNAVAILABLE, "This store is working Offline. This action needs Cloud access.");
    }

    public void requireApi(Purpose purpose, URI target) throws OperationException {
        require(purpose);
        if (apiOrigin != null && (!Objects.equals(apiOrigin.getScheme(), target.getScheme()) || !Objects.equals(apiOrigin.getRawAuthority(), target.getRawAuthority())))
            throw new OperationException(OperationException.Reason.FORBIDDEN, "This request belongs to a different environment.");
        // Without a store binding, only the origin is checked.
        if (storeBinding == null) return;
        String path = target.getRawPath();
        if (peerAssetsOnly) {
            // Local servers are checked on the decoded path, where a "%" means the raw path held
            // an escape such as "%25". Backslashes, double slashes, dot segments, control
            // characters and fragments are also refused before the store segment is read.
            path = target.getPath();
            if (path == null || path.contains("\\") || path.contains("//") || path.contains("%") || DOT_SEGMENT.matcher(path).find() || path.codePoints().anyMatch(Character::isISOControl) || target.getRawFragment() != null)
                throw new OperationException(OperationException.Reason.FORBIDDEN, "This server request path could not be verified.");
        }
        Matcher match = STORE_PATH.matcher(path);
        // For other scopes the segment comes from the raw path and is URL-decoded before
        // comparison, so "store%2D1" matches binding "store-1". A path that does not match
        // STORE_PATH passes.
        if (match.find() && !storeBinding.equals(peerAssetsOnly ? match.group(1) : URLDecoder.decode(match.group(1), StandardCharsets.UTF_8)))
            throw new OperationException(OperationException.Reason.FORBIDDEN, "This request belongs to a different store.");
    }

    /**
     * Only local-server scopes check origin and store for media and uploads; other scopes check
     * just the closed flag and mode.
     */
    public void requireMedia(URI target) throws OperationException { require(Purpose.MEDIA); if (peerAssetsOnly) requireApi(Purpose.MEDIA, target); }
    public void requireUpload(URI target) throws OperationException { require(Purpose.UPLOAD); if (peerAssetsOnly) requireApi(Purpose.UPLOAD, target); }
    public boolean closed() { return closed; }
    /**
     * Entry scopes have a null workspace, so they match only a null expected key.
     */
    public boolean matches(WorkspaceKey expected) { return Objects.equals(workspace, expected); }
    public boolean matches(WorkspaceKey expected, UsageMode expectedMode) { return matches(expected) && mode == expectedMode; }
    /**
     * The flag is never cleared, so every later require call on this scope fails.
     */
    @Override public void close() { closed = true; }
}
