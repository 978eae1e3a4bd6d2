/*
 * Immutable record of one actor's access in one store. The constructor requires non-null ids,
 * drops null or blank roles while keeping first-seen order, and copies the permission and module
 * sets.
 */
package com.alnomex.desktop.identity;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public record AccessSnapshot(String actorId, String storeId, List<String> roles,
        Set<String> permissions, Set<String> activeModules, boolean posChannel) {
    public AccessSnapshot {
        Objects.requireNonNull(actorId);
        Objects.requireNonNull(storeId);
        roles = roles.stream().filter(role -> role != null && !role.isBlank())
                .distinct().toList();
        permissions = Set.copyOf(permissions);
        activeModules = Set.copyOf(activeModules);
    }
}
