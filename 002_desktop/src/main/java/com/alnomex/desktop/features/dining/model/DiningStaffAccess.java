/*
 * Holds copies of the staff-account and sent-invite arrays from one accounts response and matches
 * an email against them. resolve checks accounts first and then invites, and returns a Link whose
 * status describes the match. READY means there is no match, CONFLICT means duplicates or a role
 * other than server alone, and ACTIVE or PENDING means one clean account or invite match. The
 * constructor rejects a response missing either array, or any row without an email, so later
 * lookups assume every row is an object with an email.
 */
package com.alnomex.desktop.features.dining.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Read-only matching of staff accounts and sent invites by email address.
 */
public final class DiningStaffAccess {
    /**
     * Deep copies of the two arrays, read without further change after construction.
     */
    private final JsonNode staff;
    private final JsonNode invites;

    public enum Status { DISABLED, READY, PENDING, ACTIVE, CONFLICT, UNAVAILABLE }

    public record Link(Status status, String email, String accountId,
                       String inviteId, String role) {
        /**
         * A locked link already belongs to a live account or a pending invite.
         */
        public boolean locked() { return status == Status.ACTIVE || status == Status.PENDING; }
        public String label() {
            return switch (status) {
                case DISABLED -> "Self-service off";
                case READY -> "Ready to invite";
                case PENDING -> "Invite pending";
                case ACTIVE -> "Access active";
                case CONFLICT -> "Email conflict";
                case UNAVAILABLE -> "Access unavailable";
            };
        }
    }

    public DiningStaffAccess(JsonNode accounts) {
        // Both arrays must be present. The response is rejected otherwise rather than treating the
        // missing part as empty.
        if (accounts == null || !accounts.path("staffs").isArray()
                || !accounts.path("sent_invites").isArray()) {
            throw new IllegalArgumentException("Account access could not be read. Retry before making changes.");
        }
        this.staff = accounts.path("staffs").deepCopy();
        this.invites = accounts.path("sent_invites").deepCopy();
        // Each row in both arrays must be an object whose email is non-blank once normalized.
        for (var rows : List.of(staff, invites)) for (var row : rows) {
            if (!row.isObject() || DiningStaffProfile.normalize(DiningStaffProfile.text(row, "email")).isBlank()) {
                throw new IllegalArgumentException("The staff access directory is incomplete. Retry.");
            }
        }
    }

    public Link resolve(String email) {
        String normalized = DiningStaffProfile.normalize(email);
        // An email that is blank after normalizing gives DISABLED without searching.
        if (normalized.isBlank()) return unavailableOrDisabled(normalized);
        var account = resolve(staff, normalized, true);
        if (account != null) return account;
        // An account match takes precedence over an invite match. With neither, the link is READY
        // and carries only the normalized email.
        return Optional.ofNullable(resolve(invites, normalized, false))
                .orElse(new Link(Status.READY, normalized, "", "", ""));
    }

    public static Link unavailableOrDisabled(String email) {
        // A blank email means DISABLED, and anything else means UNAVAILABLE.
        return new Link(email.isBlank() ? Status.DISABLED : Status.UNAVAILABLE,
                email, "", "", "");
    }

    public boolean contains(boolean activeAccount, String reference) {
        // The row's "id" is checked when present. Otherwise account rows use "account_id" and
        // invite rows use "invite_id", mirroring how resolve picks a reference.
        for (var row : activeAccount ? staff : invites) {
            if (reference.equals(DiningStaffProfile.text(row, row.hasNonNull("id")
                    ? "id" : activeAccount ? "account_id" : "invite_id"))) return true;
        }
        return false;
    }

    /**
     * Returns null when no row matches, so the caller can move on to the next source.
     */
    private static Link resolve(JsonNode rows, String email, boolean activeAccount) {
        var matches = new ArrayList<JsonNode>();
        for (var row : rows) {
            if (email.equals(DiningStaffProfile.normalize(DiningStaffProfile.text(row, "email")))) {
                matches.add(row);
            }
        }
        if (matches.isEmpty()) return null;
        var row = matches.get(0);
        // Roles are gathered from every matching row under several key names. The set keeps
        // first-seen order, and that order becomes the joined label.
        var roles = new LinkedHashSet<String>();
        for (var match : matches) {
            for (var key : List.of("roles", "role", "staff_role", "role_code"))
                collectRoles(match.path(key), roles);
        }
        // The reference always comes from the first match, even when several rows match.
        String reference = DiningStaffProfile.text(row,
                row.hasNonNull("id") ? "id" : activeAccount ? "account_id" : "invite_id");
        if (!reference.isBlank()) {
            // A reference that is not a positive id is blanked instead of failing the lookup.
            try { DiningStaffProfile.positiveId(reference); }
            catch (IllegalArgumentException ignored) { reference = ""; }
        }
        // A single match whose only role is "server" is ACTIVE or PENDING. Two matches, no roles,
        // or roles {"server", "manager"} all give CONFLICT.
        Status status = matches.size() != 1 || !roles.equals(Set.of("server"))
                ? Status.CONFLICT : activeAccount ? Status.ACTIVE : Status.PENDING;
        return new Link(status, email, activeAccount ? reference : "",
                activeAccount ? "" : reference, roles.isEmpty() ? "existing staff" : String.join(", ", roles));
    }

    private static void collectRoles(JsonNode value, Set<String> roles) {
        // Arrays are flattened recursively. An object contributes only the first of its listed
        // keys that is non-null.
        if (value.isArray()) { for (var item : value) collectRoles(item, roles); return; }
        if (value.isObject()) {
            for (var key : List.of("code", "role_code", "staff_role", "role", "name")) {
                if (value.hasNonNull(key)) { collectRoles(value.path(key), roles); return; }
            }
            return;
        }
        if (value.isTextual()) {
            String role = DiningStaffProfile.normalize(value.textValue());
            // Blank values and the literal text "null" are skipped, so serialized empty roles do
            // not count toward the role set.
            if (!role.isBlank() && !"null".equals(role)) roles.add(role);
        }
    }
}
