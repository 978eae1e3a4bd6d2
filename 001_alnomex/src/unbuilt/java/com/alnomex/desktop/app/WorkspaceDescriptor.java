/*
 * Pairs a workspace key with an environment profile, rejecting null parts and any key that the
 * profile does not contain.
 */
package com.alnomex.desktop.app;

import java.util.Objects;

public record WorkspaceDescriptor(WorkspaceKey key, EnvironmentProfile environment) {
    public WorkspaceDescriptor {
        Objects.requireNonNull(key, "workspace key");
        Objects.requireNonNull(environment, "environment");
        if (!environment.contains(key)) {
            throw new IllegalArgumentException(
                "The workspace belongs to a different environment.");
        }
    }

    /**
     * Builds the profile from the key's already normalized environment, read as an API base.
     */
    public static WorkspaceDescriptor cloud(WorkspaceKey key) {
        return new WorkspaceDescriptor(key, EnvironmentProfile.fromApiBase(key.environment()));
    }
}
