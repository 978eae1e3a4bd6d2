/*
 * Passes readiness requests for targets on this computer to the shared Windows host, and only when
 * the OS name starts with Windows; in every other case the methods return without starting
 * anything.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.connection.config.ConnectionTarget;

/// On-demand lifecycle policy for the Windows local server.
final class WindowsLocalServerLifecycle {
    private WindowsLocalServerLifecycle() {
    }

    static void ensure(ConnectionTarget target) throws Exception {
        if (target.ownComputer() && System.getProperty("os.name", "").startsWith("Windows")) {
            WindowsAppHost.production().ensure(target);
        }
    }

    static void ensureControl(ConnectionTarget target) throws Exception {
        if (target.ownComputer() && System.getProperty("os.name", "").startsWith("Windows")) {
            WindowsAppHost.production().ensureControl(target);
        }
    }
}
