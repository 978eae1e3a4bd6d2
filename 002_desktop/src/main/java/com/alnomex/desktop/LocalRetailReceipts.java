/*
 * Builds receipt previews and prints them, for retail sales and for dining sessions, using store
 * data and branding from a cached Runtime that is loaded on first use and dropped by invalidate().
 * prepare and prepareDining render a document from a deep copy of the given JSON with the saved
 * printer's settings, or with fixed defaults when no printer is saved. Each returns a Prepared
 * whose print() authorizes again, looks up the printer again and reuses the preview only when
 * neither the runtime nor the settings have changed. runtime() and invalidate() synchronize on the
 * same instance lock.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.receipts.local.LocalReceiptData;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.features.retail.application.ReceiptOutput;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

final class LocalRetailReceipts implements ReceiptOutput {
  private final LocalReceiptData source;
  private final LocalStore preferences;
  private final LabelPrinting printing;
  /**
   * Null until the first load and again after invalidate(); read and written only under the
   * instance lock.
   */
  private Runtime runtime;

  private record Runtime(LocalReceiptData.Snapshot snapshot, ReceiptBranding branding) {}

  LocalRetailReceipts(LocalReceiptData source, LocalStore preferences, LabelPrinting printing) {
    this.source = source;
    this.preferences = preferences;
    this.printing = printing;
  }

  /**
   * Any failure from loading the snapshot or branding reaches the caller of warm().
   */
  @Override public void warm() throws Exception { runtime(); }
  @Override public synchronized void invalidate() { runtime = null; }

  /**
   * Loading runs while the lock is held, so concurrent callers wait and then share one Runtime. If
   * load or branding throws, the field stays null and the next call tries again.
   */
  private synchronized Runtime runtime() throws Exception {
    if (runtime != null) return runtime;
    LocalReceiptData.Snapshot snapshot = source.load();
    ReceiptBranding branding = source.branding(snapshot);
    runtime = new Runtime(snapshot, branding);
    return runtime;
  }

  @Override
  public Prepared prepare(JsonNode savedOrder) throws Exception {
    Runtime ready = runtime();
    // A missing saved printer does not stop preparation: device becomes null and the default
    // settings are used, so a preview still renders and printable() reports false.
    Optional<SavedReceiptPrinter> saved = SavedReceiptPrinter.find(preferences, printing);
    LabelPrinting.Device device = saved.map(SavedReceiptPrinter::device).orElse(null);
    PrinterSettings settings = saved.map(SavedReceiptPrinter::settings)
            .orElse(new PrinterSettings(80, 100, 203, false, 0.0, 0.0));
    // A saved order from another store is rejected before anything is rendered.
    if (!ready.snapshot().store().id().equals(savedOrder.path("store_id").asText())) {
      throw new IOException("This receipt belongs to a different store.");
    }
    // print() may render again from this copy, so later changes to the caller's node cannot alter
    // what gets printed.
    JsonNode snapshot = savedOrder.deepCopy();
    SaleReceipt.Document document = SaleReceipt.render(
            snapshot, ready.branding(), ready.snapshot().values(), settings,
            40, 24_000_000L);
    return new Prepared() {
      @Override public List<BufferedImage> pages() { return document.pages(); }
      @Override public boolean printable() { return device != null; }
      @Override public String description() {
        return device == null
                ? "Receipt printer unavailable. Check Printers from Home after this sale."
                : "Ready for " + device.name() + " · " + settings.widthMm() + " mm · Continuous receipt";
      }
      // Unlike preparation, printing with no saved printer throws.
      @Override public String print() throws Exception {
        source.authorize();
        // runtime() returns the same object until invalidate(), so comparing latest with ready by
        // reference shows whether the data was reloaded after preparation.
        Runtime latest = runtime();
        SavedReceiptPrinter selected = SavedReceiptPrinter.find(preferences, printing)
                .orElseThrow(() -> new IOException("Receipt printer unavailable. Check Printers from Home after this sale."));
        // Reuse the prepared document unless the data or printer settings changed since.
        SaleReceipt.Document currentDocument = latest == ready && selected.settings().equals(document.settings())
                ? document
                : SaleReceipt.render(
                  snapshot, latest.branding(), latest.snapshot().values(), selected.settings(), 40, 24_000_000L);
        // The message from the print result is returned as the status text.
        return printing.printReceipt(selected.device(), currentDocument).message();
      }
    };
  }

  /**
   * Same flow as prepare, but with no store-ownership check; the store's currency is passed to the
   * dining renderer.
   */
  @Override
  public Prepared prepareDining(JsonNode session) throws Exception {
    Runtime ready = runtime();
    Optional<SavedReceiptPrinter> saved = SavedReceiptPrinter.find(preferences, printing);
    LabelPrinting.Device device = saved.map(SavedReceiptPrinter::device).orElse(null);
    PrinterSettings settings = saved.map(SavedReceiptPrinter::settings)
            .orElse(new PrinterSettings(80, 100, 203, false, 0.0, 0.0));
    JsonNode snapshot = session.deepCopy();
    SaleReceipt.Document document = SaleReceipt.renderDining(
            snapshot, ready.branding(), ready.snapshot().values(),
            settings, ready.snapshot().store().currency());
    return new Prepared() {
      @Override public List<BufferedImage> pages() { return document.pages(); }
      @Override public boolean printable() { return device != null; }
      @Override public String description() {
        return device == null
                ? "Receipt printer unavailable. Open Receipt printers from More."
                : "Combined receipt · " + device.name() + " · "
                + settings.widthMm() + " mm";
      }
      @Override public String print() throws Exception {
        source.authorize();
        Runtime latest = runtime();
        SavedReceiptPrinter selected = SavedReceiptPrinter.find(preferences, printing)
                .orElseThrow(() -> new IOException(
                        "Receipt printer unavailable. Open Receipt printers from More."));
        // Reuse follows the same rule as sales: same Runtime object and equal printer settings.
        SaleReceipt.Document current = latest == ready && selected.settings().equals(document.settings())
                ? document
                : SaleReceipt.renderDining(snapshot, latest.branding(), latest.snapshot().values(),
                selected.settings(), latest.snapshot().store().currency());
        return printing.printReceipt(selected.device(), current).message();
      }
    };
  }
}
