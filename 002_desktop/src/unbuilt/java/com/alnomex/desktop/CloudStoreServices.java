/*
 * Holds the store-scoped cloud services for one workspace, identified by API environment, session
 * actor and store id. Each service is created lazily from the current session context on first
 * request, and all access is synchronized on this object. `refresh` accepts a new context only for
 * the same workspace and pushes it to the services already created that expose `runtimeContext`.
 * Services created later are built from the updated context. The image source comes from the API
 * and is not store-scoped.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.app.DataSource;
import com.alnomex.desktop.app.WorkspaceKey;
import com.alnomex.desktop.features.media.application.AssetSource;
import com.alnomex.desktop.identity.AccessPolicy;

import java.io.IOException;
import java.util.Objects;

/** Store-scoped cloud services for one workspace, created on first use. */
final class CloudStoreServices implements StoreServices {
    private final AlnoMexApi api;
    private final SessionAccess session;
    private final LocalStore preferences;
    private final WorkspaceKey workspace;
    /**
     * Everything from `context` to `images` is guarded by this object's monitor; a null service
     * means it has not yet been requested.
     */
    private SessionAccess.Context context; private HomeOrdersService home;
    private CloudProducts products; private CloudCategories categories; private CustomerService customers;
    private CloudRetail retail; private Sales sales; private CloudRegisters registers;
    private CloudStoreSettings storeSettings; private CloudReceiptSettings receiptSettings;
    private AssetSource images;

    /**
     * All arguments must be non-null, and the workspace key and cloud context are validated before
     * any service can be created.
     */
    CloudStoreServices(AlnoMexApi api, SessionAccess session, CloudStore store,
                       LocalStore preferences, AccessPolicy access) {
        this.api = Objects.requireNonNull(api);
        this.session = Objects.requireNonNull(session);
        this.preferences = Objects.requireNonNull(preferences);
        context = new SessionAccess.Context(Objects.requireNonNull(store),
                Objects.requireNonNull(access));
        workspace = new WorkspaceKey(api.environment(), session.actor(), store.id());
        StoreServiceProviders.requireCloudContext(workspace, context);
    }

    synchronized SessionAccess.Context context() { return context; }

    /** Applies an updated context for the same workspace to the services already created. */
    synchronized void refresh(SessionAccess.Context updated) {
        Objects.requireNonNull(updated); Objects.requireNonNull(updated.access());
        // The key is rebuilt from the updated store id, so a context for another store fails the
        // equality check below.
        var key = new WorkspaceKey(api.environment(), session.actor(), updated.store().id());
        if (!workspace.equals(key)) {
            throw new IllegalArgumentException("A runtime refresh cannot change the workspace identity.");
        }
        StoreServiceProviders.requireCloudContext(workspace, updated);
        // Stored first, so services created after the refresh start from the new context even if
        // they are not listed below.
        context = updated;
        // Only services already created are updated; the null checks avoid creating services just
        // to refresh them.
        if (home != null) {
            home.runtimeContext(updated);
        }
        if (categories != null) {
            categories.runtimeContext(updated);
        }
        if (customers != null) {
            customers.runtimeContext(updated);
        }
        if (retail != null) {
            retail.runtimeContext(updated);
        }
        if (registers != null) {
            registers.runtimeContext(updated);
        }
        if (storeSettings != null) {
            storeSettings.runtimeContext(updated);
        }
        if (receiptSettings != null) {
            receiptSettings.runtimeContext(updated);
        }
    }

    @Override public WorkspaceKey workspace() { return workspace; }
    @Override public DataSource source() { return DataSource.CLOUD; }

    @Override public synchronized HomeOrdersService home() {
        // Home orders capture the store and access from the context at creation; later contexts
        // reach them through `refresh`.
        if (home == null) home = new HomeOrdersService(api, context.store(), context.access());
        return home;
    }

    @Override public synchronized CloudProducts products() throws IOException {
        // Product operations receive the store and local preferences, but not access, and are not
        // updated by `refresh`.
        if (products == null) products = new CloudProducts(new ProductService(api, session, context.store(), preferences));
        return products;
    }
    @Override public synchronized CloudCategories categories() throws IOException {
        if (categories == null) categories = new CloudCategories(api, session, context.store(), preferences, context.access());
        return categories;
    }
    @Override public synchronized CustomerService customers() {
        if (customers == null) customers = new CustomerService(api, session, context.store(), context.access());
        return customers;
    }
    @Override public synchronized CloudRetail retail() throws IOException {
        // The shared retail service, without a staff context; server screens build their own.
        if (retail == null) retail = new CloudRetail(new CheckoutService(api, session, context.store(), preferences), context.store());
        return retail;
    }
    @Override public synchronized Sales sales() {
        if (sales != null) return sales;
        // One history service backs both the sales operations and the order print source, so they
        // read through the same service instance.
        SalesHistoryService service = new SalesHistoryService(api, session, context.store());
        sales = new Sales(new CloudSales(service), new CloudOrderPrintSource(service));
        return sales;
    }
    @Override public synchronized CloudRegisters registers() {
        if (registers == null) registers = new CloudRegisters(api, session, context.store(), context.access());
        return registers;
    }
    @Override public synchronized CloudStoreSettings storeSettings() {
        // The local preferences go to settings so its media library can build product services.
        if (storeSettings == null) storeSettings = new CloudStoreSettings(api, session, context.store(), preferences);
        return storeSettings;
    }
    @Override public synchronized CloudReceiptSettings receiptSettings() {
        if (receiptSettings == null) receiptSettings = new CloudReceiptSettings(api, session, context.store());
        return receiptSettings;
    }
    @Override public synchronized AssetSource images() {
        // Taken from the API on first use, shared for the workspace's lifetime, and not tied to
        // any store context.
        if (images == null) images = api.imageSource();
        return images;
    }
}
