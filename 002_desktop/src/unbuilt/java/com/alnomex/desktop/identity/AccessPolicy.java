/*
 * Answers feature-level access questions for one AccessSnapshot. The primary role is the
 * snapshot's first role. permits is false for every code when there is no role; otherwise the
 * super_admin, admin and manager roles pass every permits check, and other roles need the code in
 * the snapshot. Most features combine permits with active modules and the POS channel flag. A
 * policy from serviceStaffOrdering replaces the snapshot with a server-only one and changes how
 * retail, dining and diningSessions decide.
 */
package com.alnomex.desktop.identity;

import java.util.List;
import java.util.Objects;
import java.util.Set;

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
        // Only the first role becomes the primary role; roles [viewer, admin] give role viewer,
        // while management still sees admin in roles. role is blank only when the snapshot has no
        // roles.
        role = snapshot.roles().stream().findFirst().orElse("");
    }

    /**
     * Keeps actor, store, modules and channel, but replaces roles and permissions. management is
     * then false, so permits passes only pos_checkout and update_order.
     */
    public static AccessPolicy serviceStaffOrdering(AccessSnapshot source) {
        return new AccessPolicy(new AccessSnapshot(source.actorId(), source.storeId(),
                List.of("server"), Set.of("pos_checkout", "update_order"),
                source.activeModules(), source.posChannel()), true);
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
        return permits("sales_dashboard_menu") && permits("sales_history");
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
        // Narrower than editStoreSettings: manager is not enough, only admin or super_admin.
        return storeSettings() && (roles.contains("admin") || roles.contains("super_admin"));
    }

    public boolean permits(String code) {
        // A blank primary role denies every code; otherwise management skips the permission lookup
        // entirely.
        return !role.isBlank() && (management() || snapshot.permissions().contains(code));
    }

    public boolean module(String code) {
        return snapshot.activeModules().contains(code);
    }

    public boolean posChannel() {
        return snapshot.posChannel();
    }

    public boolean retail() {
        // In service-staff mode, retail depends on module_food_menu instead of module_pos and
        // skips sales_menu, which that snapshot never holds.
        return serviceStaffOrdering
                ? posChannel() && module("module_food_menu") && permits("pos_checkout")
                : posChannel() && module("module_pos")
                        && permits("sales_menu") && permits("pos_checkout");
    }

    public boolean dining() {
        // Service-staff policies reuse the retail test, so dining_menu and dining_pos are never
        // required for them.
        return serviceStaffOrdering
                ? retail()
                : posChannel() && module("module_food_menu")
                        && permits("dining_menu") && permits("dining_pos")
                        && permits("pos_checkout");
    }

    public boolean diningSessions() {
        // Service staff get sessions whenever dining passes; other users also need
        // dining_sessions.
        return dining() && (serviceStaffOrdering || permits("dining_sessions"));
    }

    /**
     * Checks run from the broadest cause to the narrowest. The final message covers any remaining
     * permission gap, including missing dining_menu, dining_pos or pos_checkout, not only
     * dining_sessions.
     */
    public String diningUnavailableReason() {
        if (diningSessions()) {
            return "";
        }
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
        // Retail sellers can pick categories even without the product menu permissions.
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
        // Unlike retail, this checks module_pos without requiring an active POS channel.
        return module("module_pos") && permits("sales_menu") && permits("sales_register");
    }

    public boolean quickAdd() {
        // Needs a selling or product screen plus both product edit codes; with a management role,
        // only the screen part can fail.
        return (retail() || dining() || products())
                && permits("update_prod") && permits("update_product_price");
    }

    public boolean discount() {
        return (retail() || dining()) && permits("give_discount");
    }
}
