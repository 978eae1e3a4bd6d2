/*
 * Turns the signed-in account JSON and one store's context JSON into an AccessPolicy. Roles and
 * custom permissions are read under the store's id. Role-granted permissions come from the store's
 * permission list, modules from fields starting with module_ whose value is active, and the
 * checkout flag from the pos channel.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.identity.AccessSnapshot;
import com.alnomex.desktop.shared.json.Json;

import java.util.LinkedHashSet;
import java.util.List;

/** Builds the effective desktop policy from cloud details for the active business only. */
final class CloudAccess {
    private CloudAccess() {
    }

    /** Converts the account details and the store context to the shared permission policy model. */
    static AccessPolicy policy(JsonNode me, CloudStore store) {
        var roles = new LinkedHashSet<String>();
        var permissions = new LinkedHashSet<String>();
        var modules = new LinkedHashSet<String>();
        // Roles and custom permissions are keyed by store id, so entries for other stores are
        // ignored. Blank role names are dropped, but blank custom permissions are kept.
        for (var role : me.path("roles").path(store.id())) if (!role.asText().isBlank()) roles.add(role.asText());
        for (var permission : me.path("custom_permissions").path(store.id())) permissions.add(permission.asText());
        for (var permission : store.context().path("permissions")) {
            for (var allowed : permission.path("roles")) {
                // A permission is granted as soon as any one of its listed roles is held.
                if (roles.contains(allowed.asText())) {
                    permissions.add(permission.path("code").asText());
                    break;
                }
            }
        }
        store.context().fields().forEachRemaining(field -> {
            if (field.getKey().startsWith("module_") && "active".equals(field.getValue().asText())) modules.add(field.getKey());
        });
        boolean checkout = false;
        for (var channel : store.context().path("channels")) {
            if ("pos".equals(channel.path("type").asText())) {
                // Only the first pos channel counts. Checkout needs both ACTIVE status and granted
                // activation, and it stays false when there is no pos channel.
                checkout = "ACTIVE".equals(channel.path("status").asText()) && "granted".equals(channel.path("activation").asText());
                break;
            }
        }
        return new AccessPolicy(new AccessSnapshot(Json.text(me, "id"), store.id(),
                List.copyOf(roles), permissions, modules, checkout));
    }
}
