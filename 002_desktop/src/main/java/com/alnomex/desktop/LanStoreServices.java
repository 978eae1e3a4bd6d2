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
import com.alnomex.desktop.features.settings.application.ReceiptSettingsOperations;
import com.alnomex.desktop.features.settings.application.StoreSettingsOperations;

import java.util.Objects;

/**
 * Services of a store on the local network. That data source is not available yet, so each
 * service refuses with the data source's own message.
 */
final class LanStoreServices implements StoreServices {
    private final WorkspaceKey workspace;

    LanStoreServices(WorkspaceKey workspace) {
        this.workspace = Objects.requireNonNull(workspace);
    }

    @Override public WorkspaceKey workspace() { return workspace; }
    @Override public DataSource source() { return DataSource.LAN; }
    @Override public HomeOperations home() { return unavailable(); }
    @Override public ProductOperations products() { return unavailable(); }
    @Override public CategoryOperations categories() { return unavailable(); }
    @Override public CustomerOperations customers() { return unavailable(); }
    @Override public RetailOperations retail() { return unavailable(); }
    @Override public Sales sales() { return unavailable(); }
    @Override public RegisterOperations registers() { return unavailable(); }
    @Override public StoreSettingsOperations storeSettings() { return unavailable(); }
    @Override public ReceiptSettingsOperations receiptSettings() { return unavailable(); }
    @Override public BackupOperations backups() { return unavailable(); }
    @Override public AssetSource images() { return unavailable(); }

    private static <T> T unavailable() {
        DataSource.LAN.requireAvailable();
        throw new IllegalStateException("Local-network stores are not available yet.");
    }
}
