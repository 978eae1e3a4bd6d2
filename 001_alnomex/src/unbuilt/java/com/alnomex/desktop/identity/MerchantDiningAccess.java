/*
 * Derives the dining menu gates from one AccessPolicy. `menu` is the base gate: a non-blank role,
 * the food menu module, not service staff ordering, no "server" role and "dining_menu". Each
 * Destination pairs a permission code with a title, and `allows` adds that permission to `menu`.
 * Table and staff management also need a management role. `order` adds the static `checkout` test.
 * `orderingIssue` explains the first failing check, or returns "".
 */
package com.alnomex.desktop.identity;

import java.util.Locale;
import java.util.Objects;

/** Convenience gates over the one resolved access policy. */
public final class MerchantDiningAccess {
    private final AccessPolicy policy;

    /**
     * Each destination pairs the permission that allows it with its display title.
     */
    public enum Destination {
        SALE("dining_pos", "New dining sale"),
        SESSIONS("dining_sessions", "Dining sessions"),
        TABLES("dining_tables", "Tables & areas"),
        STAFF("dining_service_staff", "Service staff");

        private final String permission;
        private final String title;

        Destination(String permission, String title) {
            this.permission = permission;
            this.title = title;
        }

        public String permission() {
            return permission;
        }

        public String title() {
            return title;
        }
    }

    public MerchantDiningAccess(AccessPolicy policy) {
        this.policy = Objects.requireNonNull(policy);
    }

    /** The module-plus-permission gate that controls the Dining menu and routes. */
    public boolean menu() {
        return !policy.role().isBlank()
                && policy.module("module_food_menu")
                && !policy.serviceStaffOrdering()
                && policy.snapshot().roles().stream()
                        .noneMatch(role -> "server".equals(role.trim().toLowerCase(Locale.ROOT)))
                && policy.permits("dining_menu");
    }

    public boolean allows(Destination destination) {
        return menu() && policy.permits(destination.permission());
    }

    public boolean manageTables() {
        return allows(Destination.TABLES) && policy.management();
    }

    public boolean manageStaff() {
        return allows(Destination.STAFF) && policy.management();
    }

    public boolean order() {
        // Ordering needs the SALE destination and the checkout test, which also requires an active
        // POS channel.
        return allows(Destination.SALE) && checkout(policy);
    }

    /**
     * Static and independent of menu(), so a service staff policy with the food module, a POS
     * channel and "pos_checkout" passes here even though its menu() is false.
     */
    public static boolean checkout(AccessPolicy policy) {
        return !policy.role().isBlank()
                && policy.module("module_food_menu")
                && policy.posChannel()
                && policy.permits("pos_checkout");
    }

    /**
     * Checks in this order: module, SALE access, POS channel, checkout. A "server" role fails
     * menu() inside allows(), so it gets the New dining sale message.
     */
    public String orderingIssue() {
        if (!policy.module("module_food_menu")) {
            return "Dining POS is not active. Ask a store admin to activate it, then retry.";
        }
        if (!allows(Destination.SALE)) {
            return "Your store access does not include New dining sale. "
                    + "Ask a manager to review your access.";
        }
        if (!policy.posChannel()) {
            return "Dining POS needs an active POS channel. "
                    + "Ask a store admin to review the store setup.";
        }
        if (!policy.permits("pos_checkout")) {
            return "Your store access does not include checkout. "
                    + "Ask a manager to review your access.";
        }
        return "";
    }
}
