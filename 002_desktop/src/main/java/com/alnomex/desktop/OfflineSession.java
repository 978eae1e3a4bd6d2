/*
 * Holds one open Offline-mode store: its database, authority, profile, access policy, operator and
 * licence limits. Its embedded services are built from the session itself at construction. Most
 * accessors hand out those shared services, while drafts() and receipts() build a new object on
 * each call from the database and authority. close() closes the authority and then the database.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.app.OwnershipState;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.categories.local.LocalCategories;
import com.alnomex.desktop.features.customers.local.LocalCustomers;
import com.alnomex.desktop.features.media.application.AssetSource;
import com.alnomex.desktop.features.products.local.LocalProducts;
import com.alnomex.desktop.features.receipts.local.LocalReceiptData;
import com.alnomex.desktop.features.retail.local.LocalRetail;
import com.alnomex.desktop.features.retail.local.LocalSaleDrafts;
import com.alnomex.desktop.features.sales.local.LocalSales;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.infrastructure.local.LocalAuthority;
import com.alnomex.desktop.infrastructure.local.StoreDatabase;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;

/** One open Offline-mode store and its local services. */
final class OfflineSession implements AutoCloseable {
    final StoreDatabase database;
    final LocalAuthority authority;
    /**
     * Volatile, so a replaced profile is visible to other threads without locking.
     */
    volatile StoreProfile store;
    final AccessPolicy access;
    final String operator;
    final Clock clock;
    final OwnershipState ownership;
    final Instant licenceValidUntil;
    final String certificateId;
    final EmbeddedStoreServices services;

    /**
     * Without licence data, validity runs to Instant.MAX and the certificate id is empty.
     */
    OfflineSession(StoreDatabase database, LocalAuthority authority, StoreProfile store,
            AccessPolicy access, String operator, Clock clock, OwnershipState ownership) {
        this(database, authority, store, access, operator, clock, ownership,
                Instant.MAX, "");
    }

    OfflineSession(StoreDatabase database, LocalAuthority authority, StoreProfile store,
            AccessPolicy access, String operator, Clock clock, OwnershipState ownership,
            Instant licenceValidUntil, String certificateId) {
        this.database = database;
        this.authority = authority;
        this.store = store;
        this.access = access;
        this.operator = operator;
        this.clock = clock;
        // ownership and licenceValidUntil reject null here; a null certificateId becomes an empty
        // string instead.
        this.ownership = Objects.requireNonNull(ownership);
        this.licenceValidUntil = Objects.requireNonNull(licenceValidUntil);
        this.certificateId = certificateId == null ? "" : certificateId;
        // Built last, so every field is already set when this session is passed to
        // StoreServiceProviders.embedded.
        this.services = StoreServiceProviders.embedded(this);
    }

    LocalCategories categories() {
        return services.categories();
    }

    LocalProducts products() {
        return services.products();
    }

    LocalCustomers customers() throws Exception {
        return services.customers();
    }

    LocalRetail retail() {
        return services.retail();
    }

    LocalSales sales() {
        return services.salesOperations();
    }

    /**
     * A new LocalSaleDrafts on each call, sharing the session's database, authority and clock.
     */
    LocalSaleDrafts drafts() throws Exception {
        return new LocalSaleDrafts(database, authority, clock);
    }

    AssetSource images() {
        return services.images();
    }

    LocalRetailReceipts receipts(LocalStore preferences, LabelPrinting printing) {
        // The receipt data is built with AccessPolicy::retail as its access check, plus the
        // caller's preferences and printing.
        return new LocalRetailReceipts(new LocalReceiptData(database, authority,
                AccessPolicy::retail), preferences, printing);
    }

    /**
     * The authority is closed before the database it was opened with.
     */
    @Override public void close() throws Exception {
        authority.close();
        database.close();
    }
}
