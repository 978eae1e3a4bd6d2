/*
 * Identifies a workspace by environment, actor and store, rejecting any null or blank part.
 */
package com.alnomex.desktop.app;

public record WorkspaceKey(String environment, String actorId, String storeId) {
    public WorkspaceKey {
        require(environment);
        require(actorId);
        require(storeId);
        // Normalization runs only after validation, so equal environments written differently
        // produce equal keys.
        environment = EnvironmentProfile.normalizeIdentity(environment);
    }

    private static void require(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Incomplete workspace identity");
        }
    }
}
