/*
 * Sends local-server ensure requests to the shared Mac host only for own-computer targets on
 * macOS; all other calls return without touching MacAppHost.production().
 */
package com.alnomex.desktop;

import com.alnomex.desktop.connection.config.ConnectionTarget;

final class MacLocalServerLifecycle {

    private MacLocalServerLifecycle() {
    }

    static void ensure(ConnectionTarget target) throws Exception {
        if (target.ownComputer()
                && WorkstationPlatform.currentKind() == WorkstationPlatform.Kind.MAC) {
            MacAppHost.production().ensure(target);
        }
    }

    static void ensureControl(ConnectionTarget target) throws Exception {
        if (target.ownComputer()
                && WorkstationPlatform.currentKind() == WorkstationPlatform.Kind.MAC) {
            MacAppHost.production().ensureControl(target);
        }
    }
}
