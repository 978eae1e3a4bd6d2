/*
 * Derives the workstation's deployment kind and store id, preferring a saved profile, then a local
 * server target, then Cloud defaults. The remaining methods map the deployment to permission flags
 * and to fixed or localized labels.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.connection.config.ConnectionDeployment;
import com.alnomex.desktop.connection.config.ConnectionProfile;
import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.shared.i18n.UiText;

/**
 * Desktop policy derived from the workstation's connection deployment.
 * Only Cloud allows signup and store switching.
 */
record WorkstationConnectionPolicy(ConnectionDeployment deployment, String storeId) {
    /**
     * A profile wins even when a target is also given. A profile with a null store id yields "".
     */
    static WorkstationConnectionPolicy from(ConnectionProfile profile, ConnectionTarget target) {
        if (profile != null) {
            return new WorkstationConnectionPolicy(
                    profile.deployment(),
                    profile.target().storeId() == null
                            ? ""
                            : profile.target().storeId().toString());
        }
        // Only a LOCAL target is used here. Its ownComputer flag picks STANDALONE when true and
        // LAN when false.
        if (target != null && target.kind() == ConnectionTarget.ServerKind.LOCAL) {
            return new WorkstationConnectionPolicy(
                    target.ownComputer() ? ConnectionDeployment.STANDALONE : ConnectionDeployment.LAN,
                    target.storeId().toString());
        }
        // Reached when both arguments are null or the target is not LOCAL.
        return new WorkstationConnectionPolicy(ConnectionDeployment.CLOUD, "");
    }

    boolean cloud() {
        return deployment == ConnectionDeployment.CLOUD;
    }

    boolean signupAllowed() {
        return cloud();
    }

    boolean storeSwitchAllowed() {
        return cloud();
    }

    /**
     * Returns fixed English text. These switch expressions have no default, so adding a deployment
     * constant requires a new case here and in labelText before the code compiles.
     */
    String label() {
        return switch (deployment) {
            case CLOUD -> "Cloud";
            case STANDALONE -> "Standalone";
            case LAN -> "LAN";
        };
    }

    UiText labelText() {
        var key =
                switch (deployment) {
                    case CLOUD -> "cloud";
                    case STANDALONE -> "standalone";
                    case LAN -> "lan";
                };
        // For example, LAN yields the key "desktop.workstationConnectionPolicy.lan".
        return UiText.key("desktop.workstationConnectionPolicy." + key);
    }
}
