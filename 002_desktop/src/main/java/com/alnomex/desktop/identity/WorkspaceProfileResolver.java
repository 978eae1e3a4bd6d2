/*
 * Sorts an account's roles for one store, read from a Jackson JSON tree, into a workspace kind.
 * resolve reads roles.<storeId> as an array, keeps text entries trimmed, lowercased and
 * de-duplicated in order, then chooses a kind. A server role gives SERVICE_STAFF; any role in
 * MERCHANT_ROLES gives MERCHANT; anything else gives UNSUPPORTED. Missing, empty or unusable input
 * gives UNVERIFIED. Profile turns the kind into an availability flag and a user-facing message.
 */
package com.alnomex.desktop.identity;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class WorkspaceProfileResolver {
    public enum Kind {
        MERCHANT, SERVICE_STAFF, UNVERIFIED, UNSUPPORTED
    }

    public record Profile(Kind kind, List<String> roles, String loginEmail) {
        public Profile { roles = List.copyOf(roles); }

        public boolean available() {
            return kind == Kind.MERCHANT || kind == Kind.SERVICE_STAFF;
        }

        public String guidance() {
            return switch (kind) {
                case UNVERIFIED -> "We could not verify your access for this store. Sign out, sign in again, then retry.";
                case UNSUPPORTED -> "Your store role does not have a desktop workspace yet. Ask a manager to review your access.";
                default -> "";
            };
        }
    }

    private static final Set<String> MERCHANT_ROLES = Set.of(
            "associate", "supervisor", "inventory_officer", "production_manager",
            "manager", "admin", "super_admin", "viewer", "creator", "analyst");

    private WorkspaceProfileResolver() {
    }

    public static Profile resolve(JsonNode account, String storeId) {
        if (account == null || storeId == null || storeId.isBlank()) {
            return unverified();
        }
        // path never returns null, so a missing roles object or store key yields a missing node,
        // which fails isArray below.
        JsonNode values = account.path("roles").path(storeId);
        if (!values.isArray() || values.isEmpty()) {
            return unverified();
        }
        LinkedHashSet<String> roles = new LinkedHashSet<>();
        for (JsonNode value : values) {
            // Non-text entries are skipped silently; an array such as [1, 2] leaves roles empty
            // and resolves to UNVERIFIED.
            if (!value.isTextual()) {
                continue;
            }
            String role = value.asText().trim().toLowerCase(Locale.ROOT);
            if (!role.isEmpty()) {
                roles.add(role);
            }
        }
        if (roles.isEmpty()) {
            return unverified();
        }
        // server takes priority: ["manager", "server"] resolves to SERVICE_STAFF, not MERCHANT.
        Kind kind = roles.contains("server") ? Kind.SERVICE_STAFF
                : roles.stream().anyMatch(MERCHANT_ROLES::contains) ? Kind.MERCHANT : Kind.UNSUPPORTED;
        JsonNode email = account.path("email");
        // A missing or non-text email becomes an empty string.
        return new Profile(kind, List.copyOf(roles), email.isTextual() ? normalizeEmail(email.asText()) : "");
    }

    public static String normalizeEmail(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // The literal text "null" in any case is treated as no email.
        return "null".equals(normalized) ? "" : normalized;
    }

    private static Profile unverified() {
        return new Profile(Kind.UNVERIFIED, List.of(), "");
    }
}
