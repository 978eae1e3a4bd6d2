package com.alnomex.desktop.connection.config;

/**
 * Installation role of a workstation's connection.
 */
public enum ConnectionDeployment {
    CLOUD,
    STANDALONE,
    LAN;

    /** Whether a merchant switch is allowed; LAN installations do not allow one. */
    public boolean merchantSwitchAllowed() {
        return this != LAN;
    }

    /**
     * Staff selection never yields STANDALONE: every non-cloud target becomes LAN.
     */
    static ConnectionDeployment staffSelection(ConnectionTarget target) {
        return target.kind() == ConnectionTarget.ServerKind.CLOUD ? CLOUD : LAN;
    }

    void requireTarget(ConnectionTarget target) {
        // CLOUD must pair with a cloud target, and STANDALONE or LAN with a non-cloud one.
        if ((this == CLOUD) != (target.kind() == ConnectionTarget.ServerKind.CLOUD)) {
            throw new IllegalArgumentException("The deployment does not match the selected server.");
        }
        // STANDALONE additionally requires this computer's own server; LAN accepts any non-cloud
        // server.
        if (this == STANDALONE && !target.ownComputer()) {
            throw new IllegalArgumentException(
                "Standalone uses this computer's installed server. LAN is configured in Network Center.");
        }
    }
}
