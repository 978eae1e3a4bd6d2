/*
 * Decides which merchant dining screens a user may open and whether they may place dining orders,
 * using an AccessPolicy and the UsageMode. Every instance check goes through menu, which needs
 * cloud mode, a primary role, a policy not built for service-staff ordering, no server role, and
 * dining_menu. allows then adds the destination's own permission. order adds the static checkout
 * test, and orderingIssue explains a refusal by checking the same conditions in the same order.
 */
package com.alnomex.desktop.identity;

import com.alnomex.desktop.operatingmode.UsageMode;

import java.util.Locale;
import java.util.Objects;

public final class MerchantDiningAccess {
    public enum Destination {
        SALE("dining_pos", "New dining sale"), SESSIONS("dining_sessions", "Dining sessions"),
        TABLES("dining_tables", "Tables & areas"), STAFF("dining_service_staff", "Service staff");
        private final String permission, title;
        Destination(String permission, String title) { this.permission = permission; this.title = title; }
        public String permission() { return permission; }
        public String title() { return title; }
    }

    private final AccessPolicy policy;
    private final UsageMode mode;

    public MerchantDiningAccess(AccessPolicy policy, UsageMode mode) {
        this.policy = Objects.requireNonNull(policy);
        this.mode = Objects.requireNonNull(mode);
    }

    public boolean menu() {
        return mode == UsageMode.CLOUD && !policy.role().isBlank()
                && !policy.serviceStaffOrdering()
                && policy.snapshot().roles().stream().noneMatch(
                        role -> "server".equals(role.trim().toLowerCase(Locale.ROOT)))
                && policy.snapshot().permissions().contains("dining_menu");
    }

    public boolean allows(Destination destination) {
        // Reads the raw permission set, so unlike AccessPolicy.permits, a management role does not
        // make up for a missing destination permission.
        return menu() && policy.snapshot().permissions().contains(destination.permission());
    }

    public boolean manageTables() {
        return allows(Destination.TABLES) && policy.management();
    }

    public boolean manageStaff() {
        return allows(Destination.STAFF) && policy.management();
    }

    public boolean order() {
        return allows(Destination.SALE) && checkout(policy);
    }

    /**
     * Static and independent of mode. It uses permits, so a management role passes the
     * pos_checkout test even when the snapshot lacks that code.
     */
    public static boolean checkout(AccessPolicy policy) {
        return !policy.role().isBlank() && policy.module("module_food_menu")
                && policy.posChannel()
                && policy.permits("pos_checkout");
    }

    /**
     * An empty result means order() is true: allows(SALE) already implies a non-blank role, so the
     * checks that follow mirror checkout one by one.
     */
    public String orderingIssue() {
        if (!allows(Destination.SALE)) {
            return "Your store access does not include New dining sale. Ask a manager to review your access.";
        }
        if (!policy.module("module_food_menu")) {
            return "Dining POS is not active. Ask a store admin to activate it, then retry.";
        }
        if (!policy.posChannel()) {
            return "Dining POS needs an active POS channel. Ask a store admin to review the store setup.";
        }
        if (!policy.permits("pos_checkout")) {
            return "Your store access does not include checkout. Ask a manager to review your access.";
        }
        return "";
    }
}
