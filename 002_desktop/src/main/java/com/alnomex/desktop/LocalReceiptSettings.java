/*
 * Serves receipt settings from the offline session through two local stores.
 * LocalReceiptPreferences loads and saves the configuration snapshot, and LocalReceiptData
 * supplies store and branding details under the receipt-settings access policy. preview combines
 * both: it renders a sample order in the store's currency with the configuration being edited and
 * the chosen paper.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.receipts.local.LocalReceiptData;
import com.alnomex.desktop.features.settings.application.ReceiptSettingsOperations;
import com.alnomex.desktop.features.settings.local.LocalReceiptPreferences;
import com.alnomex.desktop.features.settings.model.ReceiptConfig;
import com.alnomex.desktop.features.settings.model.ReceiptSample;
import com.alnomex.desktop.identity.AccessPolicy;

import java.util.List;

/** Receipt settings backed by the offline session's local database. */
final class LocalReceiptSettings implements ReceiptSettingsOperations {
    private final LocalReceiptPreferences preferences;
    private final LocalReceiptData receipts;

    LocalReceiptSettings(OfflineSession session) {
        this.preferences =
                new LocalReceiptPreferences(
                        session.database, session.authority, session.clock);
        this.receipts =
                new LocalReceiptData(
                        session.database, session.authority, AccessPolicy::receiptSettings);
    }

    @Override
    public Snapshot load() throws Exception {
        return preferences.load();
    }

    @Override
    public Snapshot save(Snapshot expected, ObjectNode configuration) throws Exception {
        return preferences.save(expected, configuration);
    }

    @Override
    public void prepareArtwork() throws Exception {
        // Artwork preparation only asks the receipt data to authorize under the receipt-settings
        // policy.
        receipts.authorize();
    }

    @Override
    public Preview preview(Snapshot snapshot, ObjectNode configuration, String paper)
            throws Exception {
        // paper must not be null, since paper.equals would throw NullPointerException before any
        // rendering.
        LocalReceiptData.Snapshot settings = receipts.load();
        // "A4" selects the A4 page. "58 mm" gives a 58-wide roll, and any other value, such as "80
        // mm", gives an 80-wide roll, both with the same remaining arguments.
        OrderDocument.Paper size =
                paper.equals("A4")
                        ? OrderDocument.Paper.a4()
                        : new OrderDocument.Paper(
                                paper.equals("58 mm") ? 58 : 80, 150, 203, false, 0.0, 0.0);
        // The sample order uses the store currency from the loaded settings and the configuration
        // passed in. The result pairs the rendered pages with the QR notice that ReceiptConfig
        // derives from that configuration and the store defaults.
        OrderDocument.Document document =
                OrderDocument.render(
                        ReceiptSample.order(settings.store().currency()),
                        receipts.branding(settings),
                        configuration,
                        new OrderDocument.Options(size, null, false, List.of()));
        return new Preview(document.pages(), ReceiptConfig.qrNotice(configuration, settings.defaults()));
    }
}
