/*
 * Resolves, lists, validates and saves printer choices for one purpose within a store and
 * environment. A saved destination is read from the local store, falling back to a legacy
 * preferred native printer. Candidates come either from local printer outputs matched to
 * discovered devices or from a remote print station's receipt or label outputs. inspect re-checks
 * a chosen destination against current state and throws IOException with user-facing text, and
 * save persists only what inspect accepted.
 */
package com.alnomex.desktop;

import java.io.IOException;
import java.util.List;

final class WorkstationPrinters {
  /**
   * environment and storeId key saved destinations; remote may be null, and every remote path then
   * throws IOException.
   */
  final LocalStore local;
  final LabelPrinting printing;
  final RemotePrintStations remote;
  final String environment;
  final String storeId;

  /**
   * One candidate output. Each Ready built here sets at most one of nativeDevice, receipt or
   * label, and a native entry may have a null device.
   */
  record Ready(
      PrintDestination destination,
      PrinterSettings paper,
      LabelPrinting.Device nativeDevice,
      RemotePrintStations.ReceiptOutput receipt,
      RemotePrintStations.LabelOutput label) {
    /**
     * Paper is always required, and receipts also need at least 58 mm width and 80 mm length:
     * 80×200 passes, while 57×297 fails. Labels accept any saved size, and destination must be
     * non-null.
     */
    boolean suitable() {
      return paper != null
          && (destination.purpose() != PrinterPurpose.RECEIPTS
              || paper.widthMm() >= 58 && paper.heightMm() >= 80);
    }

    /**
     * Besides suitable paper, the one output that is present must be accepting (native) or
     * available (remote).
     */
    boolean available() {
      return suitable()
          && (nativeDevice != null && nativeDevice.accepting()
              || receipt != null && receipt.available()
              || label != null && label.available());
    }
  }

  WorkstationPrinters(
      LocalStore local,
      LabelPrinting printing,
      RemotePrintStations remote,
      String environment,
      String storeId) {
    this.local = local;
    this.printing = printing;
    this.remote = remote;
    this.environment = environment;
    this.storeId = storeId;
  }

  /**
   * A saved destination wins. Otherwise the first local output with the same purpose and the
   * legacy preferred printer name is converted to a native destination, and a null preferred name
   * matches nothing.
   */
  java.util.Optional<PrintDestination> selected(PrinterPurpose purpose)
      throws IOException {
    try {
      java.util.Optional<PrintDestination> saved =
          local.printDestination(environment, storeId, purpose);
      if (saved.isPresent()) return saved;
      // Fall back to the legacy preferred native printer.
      String printer = local.preferredPrinter(purpose);
      return local.printerOutputs().stream()
          .filter(output -> output.purpose() == purpose
              && output.printer().equals(printer))
          .findFirst()
          .map(this::nativeDestination);
    } catch (IOException error) {
      // Any read failure is rethrown with user-facing text, keeping the original as the cause.
      throw new IOException(
          "Your saved printer choice could not be read. Try again. "
              + "If this continues, contact AlnoMex support.",
          error);
    }
  }

  /**
   * Native destinations have an empty station id and the label "This computer".
   */
  private PrintDestination nativeDestination(
      LocalStore.PrinterOutput output) {
    return new PrintDestination(
        output.purpose(),
        PrintDestination.Kind.NATIVE,
        "",
        output.id(),
        "This computer",
        output.printer());
  }

  List<Ready> outputs(PrinterPurpose purpose, String stationId)
      throws IOException {
    // A blank station id means printers on this computer.
    if (stationId.isBlank()) {
      // Discovery runs once, and each configured output is matched to a device by exact printer
      // name.
      List<LabelPrinting.Device> devices = printing.discover();
      List<Ready> result = new java.util.ArrayList<>();
      for (LocalStore.PrinterOutput output : local.printerOutputs()) {
        if (output.purpose() != purpose) continue;
        LabelPrinting.Device device = devices.stream()
            .filter(candidate -> candidate.name().equals(output.printer()))
            .findFirst()
            .orElse(null);
        // Without a discovered device, settings are looked up at 203 dpi. A missing setting leaves
        // paper null, so that entry is listed but not suitable.
        PrinterSettings paper = local.savedPrinterSettings(
            purpose,
            output.printer(),
            device == null ? 203 : device.dpi()).orElse(null);
        result.add(new Ready(nativeDestination(output), paper, device, null, null));
      }
      return List.copyOf(result);
    }
    if (remote == null) {
      throw new IOException("Remote printer connections could not be opened.");
    }
    // The station must still appear in the store's list; its name labels every destination built
    // below.
    RemotePrintStations.Destination station = remote.list(storeId).stream()
        .filter(candidate -> candidate.stationId().equals(stationId))
        .findFirst()
        .orElseThrow(() -> new IOException(
            "This Print Station is no longer connected."));
    if (purpose == PrinterPurpose.RECEIPTS) {
      return remote.receiptOutputs(storeId, stationId).stream()
          .map(output -> new Ready(
              new PrintDestination(
                  purpose,
                  PrintDestination.Kind.REMOTE,
                  stationId,
                  output.id(),
                  station.stationName(),
                  output.name()),
              output.paper(),
              null,
              output,
              null))
          .toList();
    }
    return remote.labelOutputs(storeId, stationId).stream()
        .map(output -> new Ready(
            new PrintDestination(
                purpose,
                PrintDestination.Kind.REMOTE,
                stationId,
                output.id(),
                station.stationName(),
                output.name()),
            output.paper(),
            null,
            null,
            output))
        .toList();
  }

  /**
   * Unlike outputs, every missing piece here throws. A native output needs a device that is both
   * discovered and accepting, and paper saved at that device's dpi.
   */
  Ready inspect(PrintDestination chosen) throws IOException {
    if (chosen.kind() == PrintDestination.Kind.NATIVE) {
      LocalStore.PrinterOutput output = local.printerOutputs().stream()
          .filter(candidate -> candidate.purpose() == chosen.purpose()
              && candidate.id().equals(chosen.outputId()))
          .findFirst()
          .orElseThrow(() -> new IOException(
              "This printer is no longer configured. Choose another printer "
                  + "or set it up again."));
      LabelPrinting.Device device = printing.discover().stream()
          .filter(candidate -> candidate.name().equals(output.printer())
              && candidate.accepting())
          .findFirst()
          .orElseThrow(() -> new IOException(
              "This printer is unavailable. Check its connection and Windows "
                  + "or macOS print queue."));
      PrinterSettings settings = local.savedPrinterSettings(
          chosen.purpose(),
          output.printer(),
          device.dpi()).orElseThrow(() -> new IOException(
          "Set up this printer's paper before using it."));
      // For example, 57 mm paper fails even if it is long enough.
      if (chosen.purpose() == PrinterPurpose.RECEIPTS
          && (settings.widthMm() < 58 || settings.heightMm() < 80)) {
        throw new IOException(
            "Set up receipt paper of at least 58 mm wide and 80 mm long before using this printer.");
      }
      return new Ready(nativeDestination(output), settings, device, null, null);
    }
    if (remote == null) {
      throw new IOException(
          "Remote printer connections could not be opened. Reopen Printers and try again.");
    }
    // A remote choice needs the station to still be listed and the output to still be shared under
    // its id.
    RemotePrintStations.Destination station = remote.list(storeId).stream()
        .filter(candidate -> candidate.stationId().equals(chosen.stationId()))
        .findFirst()
        .orElseThrow(() -> new IOException(
            "This Print Station is no longer connected. Connect it from Printers, or choose another printer."));
    if (chosen.purpose() == PrinterPurpose.RECEIPTS) {
      RemotePrintStations.ReceiptOutput output = remote
          .receiptOutputs(storeId, station.stationId()).stream()
          .filter(candidate -> candidate.id().equals(chosen.outputId()))
          .findFirst()
          .orElseThrow(() -> new IOException(
              "This receipt printer is no longer shared with you. Check access at the Print Station."));
      if (!output.available()) {
        throw new IOException(
            "This printer is unavailable. Check it at "
                + station.stationName() + ", then refresh.");
      }
      // Null paper is rejected here as well, so a returned receipt Ready is always suitable.
      if (output.paper() == null
          || output.paper().widthMm() < 58 || output.paper().heightMm() < 80) {
        throw new IOException(
            "Set up receipt paper of at least 58 mm wide and 80 mm long at "
                + station.stationName() + ", then refresh.");
      }
      // The destination is rebuilt from current station and output names, so a rename is picked up
      // when saved.
      return new Ready(
          new PrintDestination(
              chosen.purpose(),
              chosen.kind(),
              station.stationId(),
              output.id(),
              station.stationName(),
              output.name()),
          output.paper(),
          null,
          output,
          null);
    }
    // Labels get no paper size check, and paper may be null, which makes Ready.suitable false for
    // such a result.
    RemotePrintStations.LabelOutput output = remote
        .labelOutputs(storeId, station.stationId()).stream()
        .filter(candidate -> candidate.id().equals(chosen.outputId()))
        .findFirst()
        .orElseThrow(() -> new IOException(
            "This barcode printer is no longer shared with you. Check access at the Print Station."));
    if (!output.available()) {
      throw new IOException(
          "This printer is unavailable. Check it at "
              + station.stationName() + ", then refresh.");
    }
    return new Ready(
        new PrintDestination(
            chosen.purpose(),
            chosen.kind(),
            station.stationId(),
            output.id(),
            station.stationName(),
            output.name()),
        output.paper(),
        null,
        null,
        output);
  }

  void save(PrintDestination chosen) throws IOException {
    save(chosen, null);
  }

  /**
   * inspect runs first, so any failure throws before anything is written. The format check applies
   * only when the result has a remote receipt output, and any exception from requireKind stops the
   * save.
   */
  void save(PrintDestination chosen, String requiredReceiptFormat)
      throws IOException {
    Ready ready = inspect(chosen);
    if (requiredReceiptFormat != null && ready.receipt() != null) {
      ready.receipt().requireKind(requiredReceiptFormat);
    }
    // Stores the destination rebuilt by inspect, not the caller's copy.
    local.savePrintDestination(environment, storeId, ready.destination());
  }
}
