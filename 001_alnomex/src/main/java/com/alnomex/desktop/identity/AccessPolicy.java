/*
 * Answers feature-access questions for one session from an AccessSnapshot. The roles are copied
 * into a set, and the first role is kept as `role`. `permits` is the base test: a blank first role
 * denies every code, any management role grants every code, and otherwise the snapshot's
 * permission set decides. Each feature query combines `permits` with module, POS-channel or role
 * checks. The service staff variant swaps in the "server" role and two permission codes, then
 * changes how sales history, retail, dining and store mode are judged.
 */
package com.alnomex.desktop.identity;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable access policy for one session. Management roles permit every
 * permission, while each feature exposes its permission, module, and channel
 * requirement through a named query.
 */
public final class AccessPolicy {
    private final AccessSnapshot snapshot;
    private final String role;
    private final Set<String> roles;
    private final boolean serviceStaffOrdering;

    public AccessPolicy(AccessSnapshot snapshot) {
        this(snapshot, false);
    }

    private AccessPolicy(AccessSnapshot snapshot, boolean serviceStaffOrdering) {
        this.snapshot = Objects.requireNonNull(snapshot);
        this.serviceStaffOrdering = serviceStaffOrdering;
        roles = Set.copyOf(snapshot.roles());
        // The first role in the snapshot's list order; an empty list gives "", which makes every
        // permits call false.
        role = snapshot.roles().stream().findFirst().orElse("");
    }

    /** Policy for service staff ordering: the server role with checkout and order updates only. */
    public static AccessPolicy serviceStaffOrdering(AccessSnapshot source) {
        // Keeps actor, store, modules and channel, but replaces roles and permissions; "server" is
        // not a management role, so only these two codes pass permits.
        return new AccessPolicy(
                new AccessSnapshot(
                        source.actorId(),
                        source.storeId(),
                        List.of("server"),
                        Set.of("pos_checkout", "update_order"),
                        source.activeModules(),
                        source.posChannel()),
                true);
    }

    public boolean serviceStaffOrdering() {
        return serviceStaffOrdering;
    }

    public AccessSnapshot snapshot() {
        return snapshot;
    }

    public String role() {
        return role;
    }

    public boolean management() {
        return roles.stream().anyMatch(Set.of("super_admin", "admin", "manager")::contains);
    }

    public boolean seniorSales() {
        return management() || roles.contains("supervisor");
    }

    public boolean salesHistory() {
        // && binds tighter than ||. For a service staff policy, neither "sales_history" nor the
        // checkout branch applies, so salesHistory is false and updateOrders is false too, despite
        // "update_order".
        return permits("sales_history") || !serviceStaffOrdering && permits("pos_checkout");
    }

    public boolean customers() {
        return permits("customers_menu") && permits("customers");
    }

    public boolean customerGroups() {
        return permits("customers_menu") && permits("customer_group");
    }

    public boolean customerWorkspace() {
        return customers() || customerGroups();
    }

    public boolean deleteCustomers() {
        return customers() && management();
    }

    public boolean updateOrders() {
        return salesHistory() && permits("update_order");
    }

    public boolean resendReceipts() {
        return salesHistory() && management();
    }

    public boolean storeSettings() {
        return permits("settings_menu") && permits("store_settings");
    }

    public boolean editStoreSettings() {
        return storeSettings() && management();
    }

    public boolean receiptSettings() {
        return permits("settings_menu") && permits("receipt_config");
    }

    public boolean usdSettings() {
        // Only admin or super_admin qualify; a manager passes storeSettings through management but
        // not this.
        return storeSettings() && (roles.contains("admin") || roles.contains("super_admin"));
    }

    public boolean storeMode() {
        // Any "server" role excludes store mode, even alongside "admin".
        return !serviceStaffOrdering
                && !roles.contains("server")
                && (roles.contains("admin") || roles.contains("super_admin"));
    }

    public boolean permits(String code) {
        // A blank first role denies even when a later role is a management one.
        return !role.isBlank() && (management() || snapshot.permissions().contains(code));
    }

    public boolean module(String code) {
        return snapshot.activeModules().contains(code);
    }

    public boolean posChannel() {
        return snapshot.posChannel();
    }

    public boolean retail() {
        // Service staff retail needs the food menu module in place of "module_pos".
        return serviceStaffOrdering
                ? posChannel() && module("module_food_menu") && permits("pos_checkout")
                : posChannel() && module("module_pos") && permits("pos_checkout");
    }

    public boolean dining() {
        // For service staff, dining is the same test as retail.
        return serviceStaffOrdering
                ? retail()
                : posChannel()
                        && module("module_food_menu")
                        && permits("dining_menu")
                        && permits("dining_pos")
                        && permits("pos_checkout");
    }

    public boolean diningSessions() {
        // Service staff skip the "dining_sessions" permission.
        return dining() && (serviceStaffOrdering || permits("dining_sessions"));
    }

    /**
     * Returns "" when dining sessions are available; otherwise the first failing check in order:
     * role, food module, POS channel. Any remaining gap, such as a missing dining permission, gets
     * the final message.
     */
    public String diningUnavailableReason() {
        if (diningSessions()) return "";
        if (role.isBlank()) {
            return "Your store role could not be verified. Refresh access to check again.";
        }
        if (!module("module_food_menu")) {
            return "Dining is not enabled for this store. A store admin can review its modules.";
        }
        if (!posChannel()) {
            return "Dining needs an active POS channel. A store admin can review the store setup.";
        }
        return "Your store role does not include Dining sessions. A store admin can review your access.";
    }

    public boolean products() {
        return permits("product_menu") && permits("products");
    }

    public boolean categories() {
        return permits("product_menu") && permits("categories");
    }

    public boolean categoryChoices() {
        return categories() || products() || retail();
    }

    public boolean editProducts() {
        return products() && permits("update_prod");
    }

    public boolean productPrices() {
        return editProducts() && permits("update_product_price");
    }

    public boolean productStock() {
        return editProducts() && permits("update_product_qty");
    }

    public boolean mediaLibrary() {
        return permits("media_library");
    }

    public boolean productImages() {
        return editProducts();
    }

    public boolean history() {
        // Unlike salesHistory, this also needs "module_pos" plus both the "sales_menu" and
        // "sales_register" permissions.
        return module("module_pos") && permits("sales_menu") && permits("sales_register");
    }

    public boolean quickAdd() {
        // Needs some sales or product access together with both product update permissions.
        return (retail() || dining() || products())
                && permits("update_prod")
                && permits("update_product_price");
    }

    public boolean discount() {
        return (retail() || dining()) && permits("give_discount");
    }
}
