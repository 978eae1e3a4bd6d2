/*
 * Provides the feature services of an offline store whose data lives in a local database reached
 * through an OfflineSession. Each accessor builds its service on the first call from the session's
 * database, authority and clock, keeps it, and returns the same instance afterwards. The accessors
 * synchronize on this object, so concurrent first calls create only one instance. refreshStore
 * passes the session's current store to the already-built services that were given store data.
 * Backups are not offered for this data source.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.app.DataSource;
import com.alnomex.desktop.app.WorkspaceKey;
import com.alnomex.desktop.features.backup.application.BackupOperations;
import com.alnomex.desktop.features.categories.local.LocalCategories;
import com.alnomex.desktop.features.customers.local.LocalCustomers;
import com.alnomex.desktop.features.home.local.LocalHome;
import com.alnomex.desktop.features.media.application.AssetSource;
import com.alnomex.desktop.features.products.local.LocalProducts;
import com.alnomex.desktop.features.registers.local.LocalRegisterHistory;
import com.alnomex.desktop.features.retail.local.LocalRetail;
import com.alnomex.desktop.features.sales.local.LocalSales;
import com.alnomex.desktop.features.settings.local.LocalStoreSettings;
import com.alnomex.desktop.infrastructure.local.LocalMedia;

final class EmbeddedStoreServices implements StoreServices {
    /**
     * Shared session; its fields are read when each service is first built, so a service created
     * later sees the session's values at that time.
     */
    private final OfflineSession session;
    /**
     * Each service field stays null until its accessor is first called.
     */
    private LocalHome home;
    private LocalProducts products;
    private LocalCategories categories;
    private LocalCustomers customers;
    private LocalRetail retail;
    private Sales sales;
    private LocalRegisterHistory registers;
    private LocalStoreSettings storeSettings;
    private LocalReceiptSettings receiptSettings;
    private AssetSource images;

    EmbeddedStoreServices(OfflineSession session) {
        this.session = session;
    }

    /**
     * Only services already built are notified; ones not yet built read session.store when they
     * are created. Products, customers, retail and the others are not notified because they were
     * built without store data.
     */
    synchronized void refreshStore() {
        if (home != null) {
            home.storeChanged(session.store);
        }
        if (categories != null) {
            categories.storeChanged(session.store);
        }
        if (registers != null) {
            registers.storeChanged(session.store);
        }
    }

    @Override
    public WorkspaceKey workspace() {
        // Read from the authority on every call rather than cached.
        return session.authority.workspace();
    }

    @Override
    public DataSource source() {
        return DataSource.EMBEDDED;
    }

    @Override
    public synchronized LocalHome home() {
        if (home == null) {
            // Captures the store currency at construction; a later store change reaches this
            // instance only through refreshStore.
            home = new LocalHome(session.database, session.authority, session.clock,
                    session.store.currency());
        }
        return home;
    }

    @Override
    public synchronized LocalProducts products() {
        if (products == null) {
            products = new LocalProducts(session.database, session.authority, session.clock);
        }
        return products;
    }

    @Override
    public synchronized LocalCategories categories() {
        if (categories == null) {
            categories = new LocalCategories(session.database, session.authority, session.store,
                    session.access, session.clock);
        }
        return categories;
    }

    @Override
    public synchronized LocalCustomers customers() throws Exception {
        if (customers == null) {
            customers = new LocalCustomers(session.database, session.authority,
                    session.clock);
        }
        return customers;
    }

    @Override
    public synchronized LocalRetail retail() {
        if (retail == null) {
            retail = new LocalRetail(session.database, session.authority, session.clock);
        }
        return retail;
    }

    synchronized LocalSales salesOperations() {
        // The cast holds because sales() here always builds its Sales around a LocalSales; the
        // call re-enters the same lock, which Java monitors allow.
        return (LocalSales) sales().operations();
    }

    @Override
    public synchronized Sales sales() {
        if (sales != null) {
            return sales;
        }
        // One LocalSales instance serves both the sales operations and the order print source.
        var operations = new LocalSales(session.database, session.authority, session.clock);
        sales = new Sales(operations,
                new LocalOrderPrintSource(operations, session.database, session.authority));
        return sales;
    }

    @Override
    public synchronized LocalRegisterHistory registers() {
        if (registers == null) {
            registers = new LocalRegisterHistory(session.database, session.authority,
                    session.store.currency(), session.clock);
        }
        return registers;
    }

    @Override
    public synchronized LocalStoreSettings storeSettings() {
        if (storeSettings == null) {
            storeSettings = new LocalStoreSettings(session.database, session.authority,
                    session.clock);
        }
        return storeSettings;
    }

    @Override
    public synchronized LocalReceiptSettings receiptSettings() {
        if (receiptSettings == null) {
            // Given the whole session rather than selected fields.
            receiptSettings = new LocalReceiptSettings(session);
        }
        return receiptSettings;
    }

    /** An offline store kept on this computer has no Cloud backup service. */
    @Override
    public BackupOperations backups() {
        // Not synchronized because it keeps no state and always throws.
        throw new UnsupportedOperationException("Backups are not available for an offline store.");
    }

    @Override
    public synchronized AssetSource images() {
        if (images == null) {
            // Media access is scoped to the session's authority once and then reused.
            images = new LocalMedia(session.database).forAuthority(session.authority);
        }
        return images;
    }
}
