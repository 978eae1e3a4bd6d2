/*
 * Adapts a receipt-settings service to the ReceiptSettingsOperations interface and caches the
 * service's latest snapshot in current. load, reload and save each replace that cache.
 * cloudContext, runtimeContext, save, prepareArtwork and preview read it, so a load should come
 * first. The cached version never leaves this class: outward snapshots carry only context, id and
 * values.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.settings.application.ReceiptSettingsOperations;
import com.alnomex.desktop.features.settings.model.ReceiptSample;

import java.util.List;

final class CloudReceiptSettings implements ReceiptSettingsOperations {
  private final AlnoMexApi api;
  private final ReceiptSettingsService service;
  /**
   * Methods copy this into a local before testing it, so a concurrent replacement cannot slip in
   * between the null check and the use.
   */
  private volatile ReceiptSettingsService.Snapshot current;

  CloudReceiptSettings(
      AlnoMexApi api, SessionAccess session, CloudStore store) {
    this.api = api;
    service = new ReceiptSettingsService(api, session, store);
  }

  /**
   * Requires a prior load, reload or save, because current is null until then.
   */
  SessionAccess.Context cloudContext() {
    return current.context();
  }

  void runtimeContext(SessionAccess.Context context) {
    var snapshot = current;
    // Swaps only the context and keeps id, version and values; before the first load it does
    // nothing.
    if (snapshot != null) current = new ReceiptSettingsService.Snapshot(context, snapshot.id(),
        snapshot.version(), snapshot.values());
  }

  private static ReceiptSettingsOperations.Snapshot snapshot(ReceiptSettingsService.Snapshot snapshot) {
    return new ReceiptSettingsOperations.Snapshot(
        CloudStoreSettings.snapshot(snapshot.context()), snapshot.id(), snapshot.values());
  }

  @Override
  public ReceiptSettingsOperations.Snapshot load() throws Exception {
    current = service.load();
    return snapshot(current);
  }

  @Override
  public ReceiptSettingsOperations.Snapshot reload() throws Exception {
    current = service.reload();
    return snapshot(current);
  }

  @Override
  public boolean reloadRequired() {
    return service.reloadRequired();
  }

  @Override
  public ReceiptSettingsOperations.Snapshot save(
      ReceiptSettingsOperations.Snapshot expected, ObjectNode draft) throws Exception {
    var snapshot = current;
    if (snapshot == null) throw new IllegalStateException("Load the receipt settings before saving.");
    // Mixes sources: context and version come from the cached snapshot, while id and values come
    // from the caller's expected snapshot.
    current = service.save(new ReceiptSettingsService.Snapshot(
        snapshot.context(), expected.id(), snapshot.version(), expected.values()), draft);
    return snapshot(current);
  }

  @Override
  public void prepareArtwork() {
    var snapshot = current;
    if (snapshot != null) ReceiptAssets.prepare(api, snapshot.context().store());
  }

  @Override
  public ReceiptSettingsOperations.Preview preview(
      ReceiptSettingsOperations.Snapshot snapshot, ObjectNode draft, String paper) {
    var store = current.context().store();
    // "A4" selects a4(), "58 mm" selects width 58, and any other label falls back to 80.
    var document = paper.equals("A4")
        ? OrderDocument.Paper.a4()
        : new OrderDocument.Paper(paper.equals("58 mm") ? 58 : 80, 150, 203, false, 0.0, 0.0);
    var pages = OrderDocument.render(ReceiptSample.order(store.currency()), store, draft,
        new OrderDocument.Options(document, null, false, List.of())).pages();
    // The draft is deep-copied, so later edits to the caller's draft leave this sample unchanged.
    return new ReceiptSettingsOperations.Preview(pages, CloudReceiptConfig.qrNotice(draft, store),
        new ReceiptSettingsOperations.Sample(store.currency(),
            CloudReceiptConfig.branding(store), draft.deepCopy()));
  }
}
