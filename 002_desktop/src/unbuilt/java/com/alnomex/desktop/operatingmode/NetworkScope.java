/*
 * Gates network use for one workspace in one usage mode. require refuses every purpose once the
 * scope is closed or when the mode is not Cloud. requireApi adds two checks: the target URI must
 * use the workspace environment's scheme and authority, and store-scoped paths must carry the
 * workspace's store id. The cloudEntry scope has no workspace, so only the closed and mode checks
 * apply to it.
 */
package com.alnomex.desktop.operatingmode;

import com.alnomex.desktop.app.WorkspaceKey;
import com.alnomex.desktop.shared.error.OperationException;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Pattern;

/** Guards network access for one workspace and usage mode; closing it refuses further requests. */
public final class NetworkScope implements AutoCloseable {
    public enum Purpose {
        ACCOUNT, BUSINESS, MEDIA, UPLOAD, PRINTER_DIRECTORY, DRIVER_DOWNLOAD
    }

    /**
     * Captures the first path segment after a store-scoped prefix; for
     * /accounts/api/v1/business/store%201/users the group is store%201, decoded to "store 1"
     * before comparison. Paths outside these prefixes are not checked against the store.
     */
    private static final Pattern STORE_PATH = Pattern.compile(
            "^/(?:marketplace/v1/(?:stores|pos|storage|public)|accounts/api/v1/business)/([^/]+)(?:/|$)");
    private final WorkspaceKey workspace;
    private final UsageMode mode;
    /**
     * Volatile, so a close on one thread is seen by requests checking on another.
     */
    private volatile boolean closed;

    private NetworkScope(WorkspaceKey workspace, UsageMode mode) {
        this.workspace = workspace;
        this.mode = Objects.requireNonNull(mode);
    }

    public static NetworkScope cloudEntry() { return new NetworkScope(null, UsageMode.CLOUD); }
    public static NetworkScope workspace(WorkspaceKey key, UsageMode mode) {
        return new NetworkScope(Objects.requireNonNull(key), mode);
    }

    /** Permits networking only while the scope is open and in Cloud. */
    public void require(Purpose purpose) throws OperationException {
        Objects.requireNonNull(purpose);
        if (closed) throw new OperationException(OperationException.Reason.UNAVAILABLE, "This workspace has closed. Open the store again to continue.");
        if (mode != UsageMode.CLOUD) {
            throw new OperationException(OperationException.Reason.UNAVAILABLE, "This store is working Offline. This action needs Cloud access.");
        }
    }

    public void requireApi(Purpose purpose, URI target) throws OperationException {
        require(purpose);
        if (workspace == null) return;
        var environment = URI.create(workspace.environment());
        // Raw authorities are compared as text, so host and port must be written exactly as in the
        // environment.
        if (!Objects.equals(environment.getScheme(), target.getScheme())
                || !Objects.equals(environment.getRawAuthority(), target.getRawAuthority())) {
            throw new OperationException(OperationException.Reason.FORBIDDEN, "This request belongs to a different environment.");
        }
        var match = STORE_PATH.matcher(target.getRawPath());
        if (match.find() && !workspace.storeId().equals(URLDecoder.decode(match.group(1), StandardCharsets.UTF_8))) {
            throw new OperationException(OperationException.Reason.FORBIDDEN, "This request belongs to a different store.");
        }
    }
    public boolean closed() { return closed; }
    public boolean matches(WorkspaceKey expected, UsageMode expectedMode) {
        return Objects.equals(workspace, expected) && mode == expectedMode;
    }
    @Override public void close() { closed = true; }
}
