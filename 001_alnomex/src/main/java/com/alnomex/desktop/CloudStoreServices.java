/*
 * Lazily builds and caches the cloud-backed providers for one store workspace, each from the
 * shared API client, session, local store and the current session context. The workspace key (API
 * environment, actor, store id) is fixed at construction. refresh accepts a new context only if it
 * yields the same key, then pushes it to the home, categories, customers, retail, registers, store
 * settings, receipt settings and backups providers that already exist. Providers created later
 * read the stored context. Creation and refresh both lock the instance, so a provider is never
 * built while a refresh is half applied.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.app.DataSource;
import com.alnomex.desktop.app.WorkspaceKey;
import com.alnomex.desktop.features.media.application.AssetSource;
import com.alnomex.desktop.identity.AccessPolicy;

import java.io.IOException;
import java.util.Objects;

/** Cloud {@link StoreServices} that creates its providers lazily. */
final class CloudStoreServices implements StoreServices {
    private final AlnoMexApi api;
    private final SessionAccess session;
    private final LocalStore preferences;
    private final WorkspaceKey workspace;
    /**
     * Guarded by the instance lock; factories read it at creation time, and refresh replaces it.
     */
    private SessionAccess.Context context;
    /**
     * Each provider field stays null until its accessor is first called, and that instance is then
     * reused.
     */
    private HomeOrdersService home;
    private CloudProducts products;
    private CloudCategories categories;
    private CustomerService customers;
    private CloudRetail retail;
    private Sales sales;
    private CloudRegisters registers;
    private CloudStoreSettings storeSettings;
    private CloudReceiptSettings receiptSettings;
    private CloudBackups backups;
    private AssetSource images;

    CloudStoreServices(AlnoMexApi api, SessionAccess session, CloudStore store,
            LocalStore preferences, AccessPolicy access) {
        this.api = Objects.requireNonNull(api);
        this.session = Objects.requireNonNull(session);
        this.preferences = Objects.requireNonNull(preferences);
        this.context = new SessionAccess.Context(Objects.requireNonNull(store),
                Objects.requireNonNull(access));
        this.workspace = new WorkspaceKey(api.environment(), session.actor(), store.id());
        // The same check that refresh applies runs here, so the initial context and every later
        // one pass through it.
        StoreServiceProviders.requireCloudContext(workspace, context);
    }

    /** Returns the context applied to any new provider. */
    synchronized SessionAccess.Context context() {
        return context;
    }

    /**
     * Applies a re-read context and propagates it to every created service.
     *
     * <p>The API environment, actor, and store form the immutable {@link WorkspaceKey}; a refresh
     * that would change any of them is rejected.
     */
    synchronized void refresh(SessionAccess.Context updated) {
        Objects.requireNonNull(updated);
        Objects.requireNonNull(updated.access());
        // The environment and actor are read again, and the store id comes from the update. For
        // example, a context for another store id gives an unequal key and throws before any state
        // changes.
        WorkspaceKey key = new WorkspaceKey(api.environment(), session.actor(), updated.store().id());
        if (!workspace.equals(key)) {
            throw new IllegalArgumentException(
                    "A runtime refresh cannot change the workspace identity.");
        }
        StoreServiceProviders.requireCloudContext(workspace, updated);
        // Assigned only after both checks pass, so a rejected refresh leaves the old context and
        // providers untouched.
        context = updated;
        // The null checks skip providers never requested; those pick up the new context when first
        // built, because the factories read the context field.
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
        if (backups != null) {
            backups.runtimeContext(updated);
        }
    }

    @Override
    public WorkspaceKey workspace() {
        return workspace;
    }

    @Override
    public DataSource source() {
        return DataSource.CLOUD;
    }

    @Override
    public synchronized HomeOrdersService home() {
        if (home == null) {
            home = new HomeOrdersService(api, context.store(), context.access());
        }
        return home;
    }

    @Override
    public synchronized CloudProducts products() throws IOException {
        // If construction throws, the field stays null and the next call tries again.
        if (products == null) {
            products = new CloudProducts(new ProductService(api, session, context.store(), preferences));
        }
        return products;
    }

    @Override
    public synchronized CloudCategories categories() throws IOException {
        if (categories == null) {
            categories = new CloudCategories(api, session, context.store(), preferences, context.access());
        }
        return categories;
    }

    @Override
    public synchronized CustomerService customers() {
        if (customers == null) {
            customers = new CustomerService(api, session, context.store(), context.access());
        }
        return customers;
    }

    @Override
    public synchronized CloudRetail retail() throws IOException {
        if (retail == null) {
            retail = new CloudRetail(new CheckoutService(api, session, context.store(), preferences),
                    context.store());
        }
        return retail;
    }

    @Override
    public synchronized Sales sales() {
        if (sales != null) {
            return sales;
        }
        // One history service backs both the sales operations and the order print source, so they
        // share it.
        SalesHistoryService service = new SalesHistoryService(api, session, context.store());
        sales = new Sales(new CloudSales(service), new CloudOrderPrintSource(service));
        return sales;
    }

    @Override
    public synchronized CloudRegisters registers() {
        if (registers == null) {
            registers = new CloudRegisters(api, session, context.store(), context.access());
        }
        return registers;
    }

    @Override
    public synchronized CloudStoreSettings storeSettings() {
        if (storeSettings == null) {
            storeSettings = new CloudStoreSettings(api, session, context.store(), preferences);
        }
        return storeSettings;
    }

    @Override
    public synchronized CloudReceiptSettings receiptSettings() {
        if (receiptSettings == null) {
            receiptSettings = new CloudReceiptSettings(api, session, context.store());
        }
        return receiptSettings;
    }

    @Override
    public synchronized CloudBackups backups() {
        if (backups == null) {
            // Backups receives the whole context rather than the store and access separately.
            backups = new CloudBackups(api, session, context);
        }
        return backups;
    }

    @Override
    public synchronized AssetSource images() {
        if (images == null) {
            images = api.imageSource();
        }
        return images;
    }
}
