package com.alnomex.desktop.connection.probe;

import com.alnomex.desktop.connection.config.ConnectionTarget;

import java.util.UUID;

/**
 * What a server says about itself on its info route. A cloud server may carry no server id.
 */
public record ServerDescriptor(ConnectionTarget.ServerKind kind, UUID serverId, Readiness readiness) {
    /** The server's own readiness, as named on the info route. */
    public enum Readiness { SETUP_REQUIRED, READY, TRIAL_EXPIRED, UNAVAILABLE }
}
