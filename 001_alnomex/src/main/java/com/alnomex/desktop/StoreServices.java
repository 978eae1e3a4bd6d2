/*
 * Declares the per-store accessors that a selected store session exposes: its workspace key and
 * data source, then one accessor per feature area such as products, sales, registers, settings,
 * backups and images. Products, categories and retail may fail with an I/O error and customers
 * with any exception, so callers must handle failure when asking for those, while the other
 * accessors declare no checked exceptions.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.app.DataSource;
import com.alnomex.desktop.app.WorkspaceKey;
import com.alnomex.desktop.features.backup.application.BackupOperations;
import com.alnomex.desktop.features.categories.application.CategoryOperations;
import com.alnomex.desktop.features.customers.application.CustomerOperations;
import com.alnomex.desktop.features.home.application.HomeOperations;
import com.alnomex.desktop.features.media.application.AssetSource;
import com.alnomex.desktop.features.products.application.ProductOperations;
import com.alnomex.desktop.features.registers.application.RegisterOperations;
import com.alnomex.desktop.features.retail.application.RetailOperations;
import com.alnomex.desktop.features.sales.application.SalesOperations;
import com.alnomex.desktop.features.settings.application.ReceiptSettingsOperations;
import com.alnomex.desktop.features.settings.application.StoreSettingsOperations;

import java.io.IOException;

/// Narrow collection of operation boundaries owned by one selected Store session.
interface StoreServices {
    WorkspaceKey workspace();

    /** Where this store's data lives. */
    DataSource source();

    HomeOperations home();

    ProductOperations products() throws IOException;

    CategoryOperations categories() throws IOException;

    CustomerOperations customers() throws Exception;

    RetailOperations retail() throws IOException;

    Sales sales();

    RegisterOperations registers();

    StoreSettingsOperations storeSettings();

    ReceiptSettingsOperations receiptSettings();

    BackupOperations backups();

    AssetSource images();

    /**
     * Pairs the sales operations with the source used to print orders, so one accessor returns
     * both.
     */
    record Sales(SalesOperations operations, OrderPrintSource printing) {
    }
}
