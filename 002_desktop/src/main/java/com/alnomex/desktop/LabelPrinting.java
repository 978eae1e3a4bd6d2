/*
 * Finds installed print services, ranks the ones that look like label printers, and sends rendered
 * labels, order documents and sale receipts to the printer, each as one job. Each print path
 * claims the shared busy flag with compareAndSet. It then publishes its cancellation token and
 * printer job in volatile fields, so that cancel() can reach them from another thread, and clears
 * all three in a finally block. Paper sizes are requested in points and validated through
 * preparePaper. With the no-argument constructor on Windows, preparePaper can also register a
 * custom paper size. Failures before job.print are reported as setup problems, while failures
 * after submission warn that output may already be in the queue.
 */
package com.alnomex.desktop;

import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterResolution;
import javax.print.attribute.standard.PrinterState;
import javax.print.attribute.standard.Sides;

final class LabelPrinting {
  /**
   * A discovered print service with its detected resolution, whether its name suggests a label
   * printer, a status line for display, and whether the queue accepted jobs when the printer list
   * was built.
   */
  record Device(PrintService service, int dpi, boolean labelLikely, String status, boolean accepting) {
    String name() { return service.getName(); }
    @Override public String toString() { return name(); }
  }
  /**
   * Input for print(Request, BeforeSpool): quantity becomes repeated pages rather than driver
   * copies, and cancelled is the caller's own token, which cancel() sets while the job runs.
   */
  record Request(
      Device device,
      LabelRenderer.Result label,
      PrinterSettings settings,
      int quantity,
      java.util.concurrent.atomic.AtomicBoolean cancelled,
      PrinterPurpose purpose) {
    /**
     * Label printing with a fresh, unset cancellation token.
     */
    Request(Device device, LabelRenderer.Result label, PrinterSettings settings, int quantity) {
      this(device, label, settings, quantity, new java.util.concurrent.atomic.AtomicBoolean(), PrinterPurpose.LABELS);
    }
  }
  /**
   * User-facing result; cancelled is true when the job was aborted or a cancellation was seen, and
   * message is ready to show as it stands.
   */
  record Outcome(boolean cancelled, String message) {}
  /** Signals that the document could not be prepared for the chosen printer and paper. */
  static final class SetupRequired extends PrinterException {
    SetupRequired(String message) { super(message); }
  }
  /** Runs immediately before the job is submitted to the print queue. */
  @FunctionalInterface interface BeforeSpool { void run() throws PrinterException; }

  /**
   * Source of installed services; it is injected so that discovery and printing can run against
   * supplied services and jobs.
   */
  private final Supplier<PrintService[]> lookup;
  private final Supplier<PrinterJob> jobs;
  /**
   * Only the no-argument constructor sets this, so only the default instance registers Windows
   * paper sizes and applies the receipt-area adjustment in preparePaper.
   */
  private final boolean nativePaper;
  /**
   * Set while any print method runs; compareAndSet at entry lets only one job proceed, and every
   * path resets it in finally, including the early return for a cancelled job.
   */
  private final AtomicBoolean busy = new AtomicBoolean();
  /**
   * Token of the running job, read by cancel() and null when idle; label printing uses the
   * Request's token, and the other paths create a new token per call.
   */
  private volatile AtomicBoolean cancelled;
  /**
   * Job currently being built or printed, kept so that cancel() can abort it at the driver; null
   * when idle.
   */
  private volatile PrinterJob active;
  LabelPrinting() { this(PrinterJob::lookupPrintServices, PrinterJob::getPrinterJob, true); }
  LabelPrinting(Supplier<PrintService[]> lookup, Supplier<PrinterJob> jobs) { this(lookup, jobs, false); }
  private LabelPrinting(Supplier<PrintService[]> lookup, Supplier<PrinterJob> jobs, boolean nativePaper) {
    this.lookup = lookup; this.jobs = jobs; this.nativePaper = nativePaper;
  }
  /**
   * Returns the page format the driver will use. On Windows a custom paper size is registered
   * when the driver does not already offer the requested one.
   */
  private java.awt.print.PageFormat preparePaper(PrinterJob job, java.awt.print.PageFormat required)
      throws PrinterException {
    // The driver returns the closest format it supports, which may differ in size or imageable
    // area from the one requested.
    java.awt.print.PageFormat paper = job.validatePage(required);
    // When the driver changed the size, the requested size is registered for this printer and the
    // page is validated again so the new paper can be chosen; a registration IOException becomes a
    // PrinterException, which callers treat as a setup failure.
    if (nativePaper && windows() && !WindowsPrintPaper.sameSize(required, paper)) {
      try { WindowsPrintPaper.register(job.getPrintService().getName(), required); }
      catch (IOException ex) { throw new PrinterException(ex.getMessage()); }
      paper = job.validatePage(required);
    }
    if (nativePaper && windows()) {
      try {
        // This step runs on every Windows native-paper call, even when the sizes already matched,
        // and its result replaces the validated format.
        paper = WindowsPrintPaper.receiptArea(job.getPrintService().getName(), required, paper);
      } catch (IOException ex) {
        throw new PrinterException(ex.getMessage());
      }
    }
    return paper;
  }

  /** Prints an order document; paper up to 150 mm wide goes through the thermal receipt path. */
  Outcome printOrder(Device device, OrderDocument.Document document, int copies)
      throws PrinterException {
    // The copy count is checked before the busy flag is claimed, so a request for 0 or 21 copies
    // fails without blocking other jobs.
    if (copies < 1 || copies > 20) throw new PrinterException("Choose between 1 and 20 copies.");
    // Paper 150 mm wide or narrower goes to the thermal receipt path, which claims busy itself, so
    // this branch must come before the compareAndSet below; for example 80 mm paper goes there and
    // 210 mm paper stays here.
    if (document != null && document.paper() != null && document.paper().widthMm() <= 150) {
      return printThermalReceipt(
          device,
          document.pages(),
          document.paper(),
          document.reference(),
          copies,
          () -> {},
          true);
    }
    if (!busy.compareAndSet(false, true)) throw new PrinterException("Another print job is in progress.");
    var submitted = false;
    // A new token per call lets cancel() stop this job up to the final check before submission.
    cancelled = new AtomicBoolean();
    try {
      if (!device.accepting()) throw new PrinterException("This printer is paused or unavailable.");
      var settings = document.paper();
      var job = jobs.get();
      active = job;
      job.setPrintService(device.service());
      var paper = new java.awt.print.Paper();
      // Millimetres to points at 72 per inch: 210 mm × 72 / 25.4 ≈ 595.3 pt.
      var width = settings.widthMm() * 72.0 / 25.4;
      var height = settings.heightMm() * 72.0 / 25.4;
      paper.setSize(width, height);
      // The full sheet is requested as the imageable area; preparePaper may return a smaller one.
      paper.setImageableArea(0, 0, width, height);
	      var requested = new java.awt.print.PageFormat(); requested.setPaper(paper);
      var format = preparePaper(job, requested);
      var book = new java.awt.print.Book();
      // Every page shares the single format derived from the document's paper, unlike the thermal
      // path, which sizes each page from its image.
      for (var image : document.pages()) book.append(new OrderPage(image, settings, format), format);
      // The copy count is set on the job here and repeated below as a Copies attribute.
      job.setPageable(book); job.setCopies(copies);
      job.setJobName("Shopfront.example · Order " + document.reference());
      var attributes = new HashPrintRequestAttributeSet(); attributes.add(new Copies(copies));
      // One-sided printing is requested only when the service reports support for it together with
      // the attributes already chosen.
      if (device.service().isAttributeValueSupported(Sides.ONE_SIDED,
          DocFlavor.SERVICE_FORMATTED.PAGEABLE, attributes)) attributes.add(Sides.ONE_SIDED);
      // Last point at which cancel() can stop the job without anything reaching the queue.
      if (cancelled.get()) return new Outcome(true, "Printing cancelled.");
      // submitted is set before print, so any failure from this point on reports a possibly queued
      // document rather than a setup problem.
      submitted = true; job.print(attributes);
      return new Outcome(job.isCancelled(), job.isCancelled() ? "Printing cancelled. Check the printer queue."
          : "Document sent to " + device.name() + ". Check the printer for output.");
    } catch (PrinterAbortException ex) {
      // Raised when cancel() aborts the job while print is running.
      return new Outcome(true, "Printing cancelled. Check the queue before printing again.");
    } catch (PrinterException | RuntimeException ex) {
      // Before submission every failure, including runtime errors, becomes SetupRequired carrying
      // the original message.
      if (submitted) throw new PrinterException("The document may be in the print queue. Check it before printing again.");
      throw new SetupRequired("Could not prepare the document: " + ex.getMessage());
    } finally { active = null; cancelled = null; busy.set(false); }
  }

  /**
   * Builds one Device per service, starting from 203 dpi, an unreported status and accepting; a
   * runtime error while reading attributes keeps whatever values were set before it.
   */
  List<Device> discover() {
    var devices = new ArrayList<Device>();
    for (var service : lookup.get()) {
      var dpi = 203;
      var status = "Status not reported";
      var accepting = true;
      try {
        var resolution = service.getDefaultAttributeValue(PrinterResolution.class);
        // Only an exact 300 × 300 dpi default resolution selects 300; any other value, for example
        // 600 × 600, leaves 203.
        if (resolution instanceof PrinterResolution r && r.getFeedResolution(100) == 300
            && r.getCrossFeedResolution(100) == 300) dpi = 300;
        var accepts = service.getAttribute(PrinterIsAcceptingJobs.class);
        var state = service.getAttribute(PrinterState.class);
        // A service is marked not accepting only when it explicitly reports NOT_ACCEPTING_JOBS or
        // STOPPED; an attribute it does not report leaves it accepting.
        accepting = !PrinterIsAcceptingJobs.NOT_ACCEPTING_JOBS.equals(accepts)
            && !PrinterState.STOPPED.equals(state);
        if (!accepting) status = "Paused or unavailable";
        else if (PrinterState.PROCESSING.equals(state)) status = "Queue is busy";
        else if (PrinterState.IDLE.equals(state))
          status = MacPrinterSettings.available() ? "Printer queue accepts jobs" : "Windows queue accepts jobs";
      } catch (RuntimeException ignored) {}
      devices.add(new Device(service, dpi, labelLikely(service.getName()), status, accepting));
    }
    // reversed() applies only to the label flag, so likely label printers come first, and the name
    // ordering added afterwards stays ascending.
    devices.sort(Comparator.comparing(Device::labelLikely).reversed()
        .thenComparing(Device::name, String.CASE_INSENSITIVE_ORDER));
    // The returned list is an unmodifiable copy, in sorted order.
    return List.copyOf(devices);
  }

  /**
   * Lower-cases the name in a fixed locale so that matching does not depend on the user's language
   * settings.
   */
  static boolean labelLikely(String name) {
    var value = name.toLowerCase(java.util.Locale.ROOT);
    // Receipt printers are never treated as label printers.
    if (value.contains("receipt") || value.contains("pos-")) return false;
    // Because the prefix group is optional and the pattern is wrapped in .*, any name containing
    // 350b, 365b, 420b or 470b matches, for example "XP-420B" or "Shop 365BM".
    return value.contains("label") || value.contains("barcode")
        || value.matches(".*(?:xp[- _]?)?(?:350|365|420|470)b[m]?.*");
  }

  /**
   * An exact remembered name wins; a non-blank remembered name that is no longer installed yields
   * null rather than a guess; otherwise exactly one likely label printer is suggested, and none or
   * several give null.
   */
  static Device suggested(List<Device> devices, String remembered) {
    for (var device : devices) if (device.name().equals(remembered)) return device;
    if (remembered != null && !remembered.isBlank()) return null;
    var likely = devices.stream().filter(Device::labelLikely).toList();
    return likely.size() == 1 ? likely.get(0) : null;
  }

  boolean busy() { return busy.get(); }

  /** Requests cancellation of the current print-job submission and any active print-spooler job. */
  void cancel() {
    // Each volatile field is read once into a local, so a job that finishes and clears the field
    // between the check and the use cannot cause a NullPointerException.
    var token = cancelled;
    if (token != null) token.set(true);
    var job = active;
    if (job != null) job.cancel();
  }

  /** Sends the rendered labels to the printer as a single job. */
  Outcome print(Request request) throws PrinterException { return print(request, () -> {}); }
  Outcome print(Request request, BeforeSpool beforeSpool) throws PrinterException {
    if (!busy.compareAndSet(false, true)) throw new PrinterException("Another label job is still being sent.");
    var submitted = false;
    // Adopting the caller's token means a cancellation set before this call is caught by the first
    // check.
    cancelled = request.cancelled();
    try {
      if (cancelled.get()) return new Outcome(true, "Cancelled before sending labels.");
      if (request.device() == null) throw new PrinterException("Choose a printer first.");
      var service = request.device().service();
      // Live service attributes are checked again here instead of relying on the accepting flag
      // recorded at discovery.
      if (PrinterIsAcceptingJobs.NOT_ACCEPTING_JOBS.equals(service.getAttribute(PrinterIsAcceptingJobs.class))
          || PrinterState.STOPPED.equals(service.getAttribute(PrinterState.class)))
        throw new PrinterException("The printer is paused or unavailable. Check its connection and refresh the printer list.");
      var job = jobs.get();
      active = job;
      job.setPrintService(service);
      // LabelPages.paper turns the label settings into the requested format, which the driver then
      // validates and may adjust.
      var page = preparePaper(job, LabelPages.paper(request.settings()));
      // A receipt setup test must have a quantity of exactly 1; this is checked before any pages
      // are built.
      if (request.purpose() == PrinterPurpose.RECEIPTS && request.quantity() != 1)
        throw new PrinterException("Receipt setup prints one test at a time.");
      var pages = new LabelPages(
          request.label(), request.settings(), request.quantity(), page,
          request.purpose() == PrinterPurpose.LABELS);
      job.setPageable(pages);
      // The quantity is represented by repeated pages in LabelPages.
      job.setCopies(1);
      job.setJobName(request.purpose() == PrinterPurpose.RECEIPTS
          ? "Shopfront.example · Receipt setup test"
          : "Shopfront.example · " + request.quantity() + " label(s)");
      var attributes = new HashPrintRequestAttributeSet();
      attributes.add(new Copies(1));
      if (service.isAttributeValueSupported(Sides.ONE_SIDED, DocFlavor.SERVICE_FORMATTED.PAGEABLE, attributes))
        attributes.add(Sides.ONE_SIDED);
      if (service.isAttributeValueSupported(Chromaticity.MONOCHROME, DocFlavor.SERVICE_FORMATTED.PAGEABLE, attributes))
        attributes.add(Chromaticity.MONOCHROME);
      // Requests the configured dpi in both directions, in dots per inch (unit 100), and adds it
      // only when the service supports that resolution.
      var resolution = new PrinterResolution(request.settings().dpi(), request.settings().dpi(), 100);
      if (service.isAttributeValueSupported(resolution, DocFlavor.SERVICE_FORMATTED.PAGEABLE, attributes))
        attributes.add(resolution);
      if (cancelled.get()) return new Outcome(true, "Cancelled before sending labels.");
      // beforeSpool runs after the last cancellation check and before submission, so a
      // PrinterException it throws is still a pre-submission failure and reaches the caller
      // unchanged.
      beforeSpool.run();
      submitted = true;
      job.print(attributes);
      // A cancel() that arrives while print is running marks the outcome cancelled even if the
      // driver completed normally.
      return cancelled.get() || job.isCancelled()
          ? new Outcome(true, "Cancellation requested. Labels already in the printer queue may still print.")
          : new Outcome(false, "Sent " + request.quantity()
              + (request.purpose() == PrinterPurpose.RECEIPTS ? " test receipt"
                  : request.quantity() == 1 ? " label" : " labels")
              + " to " + request.device().name() + ". Check the printer for output.");
    } catch (PrinterAbortException ex) {
      return new Outcome(true, "Cancellation requested. Check the printer queue for any remaining labels.");
    } catch (PrinterException | RuntimeException ex) {
      if (submitted) throw new PrinterException("Could not confirm the complete job. Check the printer queue before printing again.");
      // PrinterExceptions raised before submission keep their own message, and runtime errors are
      // replaced by a general message about the driver and connection.
      if (ex instanceof PrinterException printerException) throw printerException;
      throw new PrinterException("Could not prepare the printer. Check its driver and connection, then refresh.");
    } finally {
      active = null;
      cancelled = null;
      busy.set(false);
    }
  }

  Outcome printReceipt(Device device, SaleReceipt.Document receipt) throws PrinterException {
    return printReceipt(device, receipt, () -> {});
  }
  Outcome printReceipt(Device device, SaleReceipt.Document receipt, BeforeSpool beforeSpool)
      throws PrinterException {
    if (receipt == null || receipt.settings() == null)
      throw new PrinterException("Unable to prepare this receipt: receipt settings are missing.");
    var settings = receipt.settings();
    // Receipt settings are copied into an order Paper so that receipts share printThermalReceipt;
    // a receipt always prints one copy, with orderDetail false.
    var paper = new OrderDocument.Paper(
        settings.widthMm(), settings.heightMm(), settings.dpi(),
        settings.upsideDown(), settings.rightMm(), settings.downMm());
    return printThermalReceipt(device, receipt.pages(), paper, receipt.reference(), 1, beforeSpool, false);
  }

  /** Prints each page image on paper sized to that image. */
  private Outcome printThermalReceipt(
      Device device, List<java.awt.image.BufferedImage> pages, OrderDocument.Paper paper,
      String reference, int copies, BeforeSpool beforeSpool, boolean orderDetail) throws PrinterException {
    // orderDetail selects order or receipt wording in every message, and only for orders are setup
    // failures wrapped as SetupRequired.
    if (!busy.compareAndSet(false, true))
      throw new PrinterException(orderDetail ? "Another print job is in progress."
          : "Another print job is being sent.");
    var submitted = false;
    cancelled = new AtomicBoolean();
    try {
      if (device == null)
        throw new PrinterException("Choose your receipt printer in Printer setup first.");
      var service = device.service();
      // Both the accepting flag recorded at discovery and the live attributes must allow printing.
      if (!device.accepting()
          || PrinterIsAcceptingJobs.NOT_ACCEPTING_JOBS.equals(service.getAttribute(PrinterIsAcceptingJobs.class))
          || PrinterState.STOPPED.equals(service.getAttribute(PrinterState.class)))
        throw new PrinterException("The receipt printer is paused or unavailable.");
      var job = jobs.get();
      active = job;
      job.setPrintService(service);
      var book = new java.awt.print.Book();
      for (var image : pages) {
        // Each image gets its own paper from paper.forImage, so pages in one job can differ in
        // length, and each size is validated separately by preparePaper.
        var pageSettings = paper.forImage(image);
        var nativePaper = new java.awt.print.Paper();
        var width = LabelPages.points(pageSettings.widthMm());
        var height = LabelPages.points(pageSettings.heightMm());
        nativePaper.setSize(width, height);
        nativePaper.setImageableArea(0, 0, width, height);
        var requested = new java.awt.print.PageFormat();
        requested.setPaper(nativePaper);
        var format = preparePaper(job, requested);
        book.append(new OrderPage(image, pageSettings, format), format);
      }
      job.setPageable(book);
      // Here copies are driver copies, unlike label printing, which repeats pages and sets the
      // copy count to 1.
      job.setCopies(copies);
      job.setJobName("Shopfront.example · " + (orderDetail ? "Order " : "Receipt ") + reference);
      var attributes = new HashPrintRequestAttributeSet();
      attributes.add(new Copies(copies));
      if (service.isAttributeValueSupported(
          Sides.ONE_SIDED, DocFlavor.SERVICE_FORMATTED.PAGEABLE, attributes)) {
        attributes.add(Sides.ONE_SIDED);
      }
      // Cancelling at this point returns before beforeSpool runs, so nothing reaches the queue.
      if (cancelled.get())
        return new Outcome(true, orderDetail ? "Printing cancelled."
            : "Receipt printing cancelled. Your sale is already saved.");
      beforeSpool.run();
      submitted = true;
      job.print(attributes);
      // A cancellation is counted whether it came through the token or was reported by the job
      // itself.
      var wasCancelled = cancelled.get() || job.isCancelled();
      return new Outcome(wasCancelled, orderDetail
          ? wasCancelled ? "Printing cancelled. Check the printer queue."
              : "Document sent to " + device.name() + ". Check the printer for output."
          : "Receipt sent to " + device.name() + ". Check the printer for output.");
    } catch (PrinterAbortException ex) {
      return new Outcome(true, "Printing cancelled. Check the queue before printing again.");
    } catch (PrinterException | RuntimeException ex) {
      if (submitted) throw new PrinterException(orderDetail
          ? "The document may be in the print queue. Check it before printing again."
          : "The receipt may be in the print queue. Check it before printing again. Your sale is already saved.");
      // For orders, pre-submission failures of any kind become SetupRequired; receipts keep a
      // PrinterException's own message and wrap runtime errors.
      if (orderDetail) throw new SetupRequired("Could not prepare the document: " + ex.getMessage());
      if (ex instanceof PrinterException printerException) throw printerException;
      throw new PrinterException("Unable to prepare this receipt: " + ex.getMessage());
    } finally {
      active = null;
      cancelled = null;
      busy.set(false);
    }
  }

  /** Whether the program runs on Windows. */
  static boolean windows() {
    // A missing os.name property is treated as empty, which counts as not Windows.
    return System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).startsWith("windows");
  }

  /** Opens the Windows printer preferences dialog for the device. */
  static void preferences(Device device) throws IOException {
    // On any other system, a message pointing to the system settings is raised instead.
    if (!windows())
      throw new IOException("Open this printer's settings in your system settings to select the loaded label size and gap feed.");
    var root = System.getenv("SystemRoot");
    if (root == null) throw new IOException("Windows printer preferences could not be opened.");
    // Starts rundll32 with PrintUIEntry, where /e opens printing preferences and /n names the
    // printer; start() returns without waiting for the dialog to close.
    new ProcessBuilder(Path.of(root, "System32", "rundll32.exe").toString(),
        "printui.dll,PrintUIEntry", "/e", "/n", device.name()).start();
  }
}
