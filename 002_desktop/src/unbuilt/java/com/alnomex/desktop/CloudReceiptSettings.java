/*
 * Keeps the most recently loaded receipt settings in the volatile `current` and passes load,
 * reload and save through `ReceiptSettingsService`, replacing `current` with each result. Preview,
 * artwork preparation and `cloudContext` read the store from `current`, so they expect an earlier
 * load. `runtimeContext` swaps in a new session context while keeping the loaded id and values.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.settings.application.ReceiptSettingsOperations;
import com.alnomex.desktop.features.settings.model.ReceiptSample;

import java.util.List;

final class CloudReceiptSettings implements ReceiptSettingsOperations {
    private final AlnoMexApi api;
    private final ReceiptSettingsService service;
    private volatile ReceiptSettingsService.Snapshot current;

    CloudReceiptSettings(AlnoMexApi api, SessionAccess session, CloudStore store) {
        this.api = api;
        this.service = new ReceiptSettingsService(api, session, store);
    }

    SessionAccess.Context cloudContext() {
        return current.context();
    }

    /**
     * Does nothing until something has been loaded; otherwise it keeps the id and values and
     * replaces only the context.
     */
    void runtimeContext(SessionAccess.Context next) {
        ReceiptSettingsService.Snapshot snapshot = current;
        if (snapshot != null) {
            current = new ReceiptSettingsService.Snapshot(next, snapshot.id(), snapshot.values());
        }
    }

    private static Snapshot snapshot(ReceiptSettingsService.Snapshot value) {
        return new Snapshot(CloudStoreSettings.snapshot(value.context()), value.id(), value.values());
    }

    @Override
    public Snapshot load() throws Exception {
        current = service.load();
        return snapshot(current);
    }

    @Override
    public Snapshot reload() throws Exception {
        current = service.reload();
        return snapshot(current);
    }

    /**
     * The saved snapshot uses the loaded context together with the reviewed id and values, so the
     * reviewer's version is what gets sent with the new values.
     */
    @Override
    public Snapshot save(Snapshot reviewed, ObjectNode values) throws Exception {
        ReceiptSettingsService.Snapshot loaded = current;
        if (loaded == null) {
            throw new IllegalStateException("Load the receipt settings before saving.");
        }
        current = service.save(new ReceiptSettingsService.Snapshot(
                loaded.context(), reviewed.id(), reviewed.values()), values);
        return snapshot(current);
    }

    @Override
    public void prepareArtwork() {
        ReceiptSettingsService.Snapshot snapshot = current;
        if (snapshot != null) {
            ReceiptAssets.prepare(api, snapshot.context().store());
        }
    }

    @Override
    public Preview preview(Snapshot ignored, ObjectNode values, String paperLabel) {
        CloudStore store = current.context().store();
        // "A4" uses the A4 preset and "58 mm" gives width 58; any other label, such as "80 mm",
        // falls back to width 80.
        OrderDocument.Paper paper = paperLabel.equals("A4")
                ? OrderDocument.Paper.a4()
                : new OrderDocument.Paper(paperLabel.equals("58 mm") ? 58 : 80, 150, 203, false, 0, 0);
        // The preview renders a sample order in the store's currency with the unsaved values, so
        // nothing has to be saved before it is shown.
        OrderDocument.Document preview = OrderDocument.render(
                ReceiptSample.order(store.currency()), store, values,
                new OrderDocument.Options(paper, null, false, List.of()));
        return new Preview(preview.pages(), CloudReceiptConfig.qrNotice(values, store));
    }
}
