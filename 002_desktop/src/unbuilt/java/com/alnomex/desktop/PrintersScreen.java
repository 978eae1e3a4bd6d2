/*
 * Swing screen that shows the saved receipt and barcode printers, the shared Print Station's
 * status and controls, paired remote stations and recent print jobs. While the panel is showing, a
 * three-second Swing timer calls refresh. Refresh reads saved outputs, discovered devices and
 * station jobs off the event thread into an immutable Snapshot. Its result handler builds a string
 * key from everything on screen and calls rebuild only when that key differs from the last one.
 * Rebuild clears the body column and recreates every card from snapshot plus the notice and
 * problem fields. The setters for remote stations, receipt settings and device management each
 * rebuild at once.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.time.Instant;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

final class PrintersScreen extends JPanel {
  /**
   * Colours are resolved once when the class loads and are shared by every instance.
   */
  private static final Color EDGE = Theme.color(ColorToken.PRINT_EDGE), SOFT = Theme.color(ColorToken.PRINT_SOFT), SECONDARY = Theme.color(ColorToken.PRINT_TEXT_SECONDARY);
  private final LocalStore local;
  private final LabelPrinting printing;
  /**
   * Read through get() on every use because the agent can be null; each caller handles that by
   * showing "This computer" or disabling the station actions.
   */
  private final Supplier<SharedPrintAgent> agent;
  /**
   * Non-blank startup text becomes the sharing status while the station is not enabled, and it
   * also ends the working state in refresh.
   */
  private final Supplier<String> startup;
  /**
   * Receives the purpose and a printer name; the Add buttons pass an empty name, while Test &
   * settings passes the saved printer's name.
   */
  private final BiConsumer<PrinterPurpose,String> setup;
  /**
   * Receives whatever the enable dialog returned, after working has been set and the "Starting"
   * notice has been shown.
   */
  private final Consumer<PrintStationDialogs.Setup> stationEnable;
  /**
   * Without sharing access, the rename, enable, reset, connect, manage and pause controls are all
   * hidden.
   */
  private final boolean sharingAccess;
  private final JPanel body = Theme.column();
  private final WorkspaceUi.WidthPanel holder = new WorkspaceUi.WidthPanel();
  private final JScrollPane scrolling = Theme.scroll(holder);
  private final Timer timer;
  private final String store;
  private final boolean offline;
  /**
   * Starts empty so the constructor's rebuild can draw the screen before the first background read
   * finishes.
   */
  private Snapshot snapshot = new Snapshot(List.of(), List.of(), List.of(), "", "");
  /**
   * loading stops overlapping background reads; working marks a station start or pause in
   * progress, during which the enable and pause buttons ignore clicks and are disabled.
   */
  private boolean loading, working;
  private Runnable receiptCustomization;
  private Runnable deviceManagement;
  private RemotePrintStations remoteStations;
  /**
   * Store the remote list is filtered by; sharing() also compares it with the local station's
   * store id to detect a station bound to a different store.
   */
  private String remoteStoreId = "";
  private String remoteStationsFailure = "";
  /**
   * The remote card renders only when this object is non-null and the screen is online.
   */
  void remoteStations(RemotePrintStations stations, String storeId) { remoteStations = stations; remoteStoreId = storeId; rebuild(); }
  /**
   * This failure text is shown only while no remote stations object has been supplied.
   */
  void remoteStationsUnavailable(String failure) { remoteStationsFailure = failure; rebuild(); }
  void receiptSettings(Runnable action) { receiptCustomization = action; rebuild(); }
  void manageDevices(Runnable action) { deviceManagement = action; rebuild(); }
  /**
   * Returns the outputs from the latest snapshot, which may be up to one refresh old.
   */
  List<LocalStore.PrinterOutput> stationOutputs() { return List.copyOf(snapshot.outputs()); }
  /**
   * notice is the green banner and stays until replaced; last is the previously rendered key, and
   * setting it to "" forces the next refresh to rebuild; problem overrides the snapshot's failure
   * in the warning banner and is cleared on every successful read.
   */
  private String notice = "", last = "", problem = "";
  /**
   * Recreated on each rebuild; layoutGroups reshapes this grid by width and skips while it is
   * null.
   */
  private JPanel groups;

  /**
   * The record's toString starts the change key in refresh, so any field change here forces a
   * rebuild.
   */
  private record Snapshot(List<LocalStore.PrinterOutput> outputs, List<LabelPrinting.Device> devices,
                          List<SharedPrintStore.Job> jobs, String status, String failure) {}

  PrintersScreen(LocalStore local, LabelPrinting printing, String store, boolean sharingAccess, Supplier<SharedPrintAgent> agent,
                 Supplier<String> startup, BiConsumer<PrinterPurpose,String> setup,
                 Consumer<PrintStationDialogs.Setup> stationEnable, Runnable back) {
    // Delegates with offline set to false.
    this(local, printing, store, sharingAccess, agent, startup, setup, stationEnable, back, false);
  }
  PrintersScreen(LocalStore local, LabelPrinting printing, String store, boolean sharingAccess, Supplier<SharedPrintAgent> agent,
                 Supplier<String> startup, BiConsumer<PrinterPurpose,String> setup,
                 Consumer<PrintStationDialogs.Setup> stationEnable, Runnable back, boolean offline) {
    super(new BorderLayout());
    this.local = local; this.printing = printing; this.store = store; this.offline = offline; this.sharingAccess = sharingAccess; this.agent = agent; this.startup = startup;
    this.setup = setup; this.stationEnable = stationEnable; setName("printersWorkspace"); setBackground(Theme.color(ColorToken.PRINT_CANVAS));
    JPanel heading = Theme.panel(new BorderLayout(18, 0)); heading.setBorder(Theme.pad(22, 32));
    heading.add(WorkspaceUi.action("←  Back", "printersBack", false, back), BorderLayout.WEST);
    JPanel title = Theme.column(); Theme.add(title, Theme.label("Printers", 28, Theme.INK, true)); Theme.gap(title, 6);
    Theme.add(title, Theme.label(store + "  ·  Setup, paper and printing", 13, SECONDARY, false)); heading.add(title);
    JButton refresh = WorkspaceUi.action("Refresh", "printersRefresh", false, this::refresh); refresh.setIcon(new Theme.Glyph("refresh", 16, SECONDARY));
    refresh.setPreferredSize(new Dimension(122, 46)); heading.add(refresh, BorderLayout.EAST); add(heading, BorderLayout.NORTH);
    holder.setBorder(Theme.pad(0, 32)); holder.add(body, BorderLayout.NORTH); scrolling.setName("printersScroll"); add(scrolling);
    // javax.swing.Timer fires on the event thread, so the loading flag is only ever read and
    // written there.
    timer = new Timer(3000, event -> refresh());
    // Poll only while the screen is visible.
    addHierarchyListener(event -> { if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
      // Refreshes immediately on becoming visible rather than waiting for the first three-second
      // tick.
      if (isShowing()) { timer.start(); refresh(); } else timer.stop(); } });
    // Width changes switch the printer cards between side-by-side and stacked.
    addComponentListener(new ComponentAdapter(){ @Override public void componentResized(ComponentEvent e){ layoutGroups(); }});
    rebuild();
  }
  /**
   * Builds the success notice from the printer's purpose, then picks the second sentence by the
   * first matching case: offline, station enabled, no sharing access, otherwise station off. For
   * example, online with a null station and sharing access gives "…The Print Station remains off
   * until you enable it."
   */
  void saved(PrinterPurpose purpose) {
    SharedPrintAgent station = agent.get();
    notice = (purpose == PrinterPurpose.RECEIPTS ? "Receipt printer" : "Barcode printer") + " saved. " +
        (offline ? "Your printer is ready for local printing."
        : station != null && station.enabled() ? "Your active Print Station has refreshed its local outputs."
        : !sharingAccess ? "Your printer is ready for local printing."
        : "Your printer is ready locally. The Print Station remains off until you enable it.");
    // Clearing last guarantees the notice appears even if the next read returns identical data.
    last = ""; refresh();
  }
  /**
   * Runs the read off the event thread; both the result and the error handlers clear loading, and
   * an error keeps the old snapshot while setting problem and rebuilding.
   */
  void refresh() {
    // A call made while a read is pending is dropped rather than queued; the timer picks up
    // changes on its next tick.
    if (loading) return; loading = true;
    // Status is "Ready" only for an enabled station; a null station yields no jobs and an empty
    // failure.
    WorkspaceUi.background(() -> { SharedPrintAgent station = agent.get(); return new Snapshot(local.printerOutputs(), printing.discover(),
        station == null ? List.of() : station.jobs(), station != null && station.enabled() ? "Ready" : "Off",
        station == null ? "" : station.failure()); }, result -> { loading = false; snapshot = result; problem = "";
      // Reads the agent again on the event thread because the station may have changed while the
      // background read ran.
      SharedPrintAgent station = agent.get();
      // A pending start ends once the station reports enabled, and the notice is swapped only if
      // it is still the "Starting" message; otherwise a non-blank startup message also ends the
      // wait.
      if (working && station != null && station.enabled()) { working = false; if (notice.startsWith("Starting Print Station")) notice = "Print Station is ready for approved local devices."; }
      else if (working && !startup.get().isBlank()) working = false;
      // Rebuild only when something shown on screen changed.
      String key = result.toString() + (station == null ? "" : station.enabled() + ":" + station.autoStart() + ":" +
          station.address() + ":" + station.lanAddress() + ":" + station.selectedOutputIds() + ":" + station.clients().size()) + notice + problem;
      // The key is stored only on change, so unchanged polls cost no layout work.
      if (!last.equals(key)) { last = key; rebuild(); } },
        exception -> { loading = false; problem = "Saved printers could not be checked. " + exception.getMessage(); rebuild(); });
  }

  private void rebuild() {
    // Saves the scroll offset before removeAll; it is restored through invokeLater after layout so
    // the user's place survives each rebuild.
    Point position = scrolling.getViewport().getViewPosition(); body.removeAll();
    if (!notice.isBlank()) { block(body, banner(notice, Theme.color(ColorToken.SUCCESS_BACKGROUND), Theme.color(ColorToken.SUCCESS))); Theme.gap(body, 16); }
    // The grid always starts as one row of two; layoutGroups at the end of rebuild corrects it for
    // the current width.
    block(body, sharing()); Theme.gap(body, 20); groups = Theme.panel(new GridLayout(1, 2, 18, 18));
    groups.add(printers(PrinterPurpose.RECEIPTS)); groups.add(printers(PrinterPurpose.LABELS)); block(body, groups);
    Theme.gap(body, 20);
    // A supplied stations object takes precedence over a failure message, and neither is shown
    // offline.
    if (!offline && remoteStations != null) { block(body, remoteStations()); Theme.gap(body, 20); }
    else if (!offline && !remoteStationsFailure.isBlank()) { block(body, remoteStationsUnavailable()); Theme.gap(body, 20); }
    // The activity card is always built but is added to the body only when online.
    JPanel activity = card(); JPanel top = Theme.panel(new BorderLayout());
    top.add(Theme.label("Recent print activity", 18, Theme.INK, true));
    top.add(Theme.label("From paired devices", 11, SECONDARY, false), BorderLayout.EAST); Theme.add(activity, top); Theme.gap(activity, 8);
    Theme.add(activity, WorkspaceUi.copy("Prints sent to this computer appear here. Sent means accepted by the print system.", 12, SECONDARY)); Theme.gap(activity, 16);
    // Empty when no station exists, since refresh substitutes an empty job list for a null
    // station.
    if (snapshot.jobs().isEmpty()) {
      JPanel empty = Theme.panel(new BorderLayout(14, 0)); empty.setBorder(Theme.pad(12, 0));
      empty.add(icon("receipt", SOFT, SECONDARY, 42), BorderLayout.WEST); JPanel words = Theme.column();
      Theme.add(words, Theme.label("No prints yet", 14, Theme.INK, true)); Theme.gap(words, 5);
      Theme.add(words, WorkspaceUi.copy("Print jobs accepted from an approved local device will appear here.", 12, SECONDARY));
      empty.add(words); Theme.add(activity, empty);
    } else for (SharedPrintStore.Job job : snapshot.jobs().stream().limit(5).toList()) {
      // Shows at most the first five jobs, in the order the station returned them.
      JPanel row = Theme.panel(new BorderLayout(18, 5)); row.setBorder(Theme.pad(10, 0));
      // Any purpose other than "RECEIPT" is labelled as barcode labels.
      JPanel text = Theme.column(); Theme.add(text, Theme.label(job.purpose().equals("RECEIPT") ? "Receipt" : "Barcode labels", 13, Theme.INK, true));
      Theme.gap(text, 5); Theme.add(text, WorkspaceUi.copy(job.message(), 12, SECONDARY)); row.add(text);
      // Only SENT_TO_PRINTER gets a green badge; every other state is grey.
      JPanel meta = Theme.column(); Theme.add(meta, badge(outcome(job.state()), job.state().equals("SENT_TO_PRINTER") ? Theme.GREEN : SECONDARY));
      // The job's created value is read as epoch milliseconds.
      Theme.gap(meta, 6); Theme.add(meta, Theme.label(DisplayDates.dateTime(Instant.ofEpochMilli(job.created())), 11, SECONDARY, false));
      row.add(meta, BorderLayout.EAST); Theme.add(activity, row);
    }
    // A screen-level problem hides the station's own failure rather than both being shown.
    if (!offline) block(body, activity); String error = !problem.isBlank() ? problem : snapshot.failure();
    if (!error.isBlank()) { Theme.gap(body, 14); block(body, banner(error, Theme.color(ColorToken.WARNING_BACKGROUND), Theme.color(ColorToken.WARNING))); }
    // The grid is reshaped before revalidate so the new layout takes effect in the same pass.
    Theme.gap(body, 24); layoutGroups(); body.revalidate(); body.repaint(); SwingUtilities.invokeLater(() -> scrolling.getViewport().setViewPosition(position));
  }

  private JPanel sharing() {
    // Reads the agent once; the button lambdas below capture this station instance.
    JPanel card = card(); card.setLayout(new BorderLayout(18, 12)); SharedPrintAgent station = agent.get();
    // empty means no saved outputs of either purpose; ready means a station exists and is enabled.
    boolean empty = snapshot.outputs().isEmpty(), ready = station != null && station.enabled();
    // True only when both store ids are non-blank and differ; this blocks enabling and selects the
    // "belongs to another store" text.
    boolean boundElsewhere = station != null && !station.storeId().isBlank() && !remoteStoreId.isBlank() && !station.storeId().equals(remoteStoreId);
    // Status precedence: no printers, then ready, then the startup message, then the local-only
    // default.
    String status = empty ? "No printers set up" : ready ? "Ready for approved local devices" : !startup.get().isBlank() ? startup.get()
        : "Local printing is ready. Other devices cannot use it yet.";
    JPanel text = Theme.column(); JPanel first = Theme.panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    first.add(Theme.label(station == null ? "This computer" : station.name(), 17, Theme.INK, true)); first.add(Box.createHorizontalStrut(12));
    JLabel state = badge(empty ? "SETUP" : ready ? "READY" : "OFF", ready ? Theme.GREEN : SECONDARY); state.setName("printerSharingBadge"); first.add(state);
    // Rename appears only for an enabled station and a user with sharing access.
    if (station != null && sharingAccess && ready) {
      JButton rename = new JButton("Rename"); rename.setName("renamePrintStation"); rename.setFont(Theme.font(11, true));
      rename.setForeground(Theme.BLUE); rename.setBorderPainted(false); rename.setContentAreaFilled(false); rename.setMargin(new Insets(2, 12, 2, 4));
      // A null result means the dialog was cancelled; otherwise the trimmed name is applied in the
      // background, and success forces a refresh while failure shows the error as problem.
      rename.addActionListener(event -> { String value = PrintStationDialogs.input(PrintersScreen.this, "Choose a computer name your team will recognize.", "Rename computer", station.name());
        if (value == null) return; WorkspaceUi.background(() -> { station.rename(value.trim()); return null; }, ignored -> { last=""; refresh(); }, error -> { problem=error.getMessage(); rebuild(); }); });
      first.add(rename);
    }
    Theme.add(text, first); Theme.gap(text, 9); JTextArea note = WorkspaceUi.copy(status, 13, Theme.INK); note.setName("printerSharingStatus"); Theme.add(text, note); Theme.gap(text, 5);
    // The first matching case wins, so offline text hides every sharing state and a missing access
    // right hides the setup hints.
    String detail; if (offline) detail = "Use printers installed on this computer. Network sharing is unavailable while this store is Offline.";
    else if (!sharingAccess) detail = "Use local printers or an approved Print Station. Managers control sharing.";
    else if (empty) detail = "Add a receipt or barcode printer below before enabling this computer as a Print Station.";
    else if (boundElsewhere) detail = "This Print Station belongs to another store. Reset its identity before enabling it here.";
    else if (!ready) detail = "Enable it for nearby devices on this computer or the same private Wi-Fi. The existing secure Internet receipt channel also becomes available.";
    else {
      // Blank addresses display as "starting" and "unavailable" instead of an empty value.
      String localAddress = station.address().isBlank() ? "starting" : station.address();
      String networkAddress = station.lanAddress().isBlank() ? "unavailable" : station.lanAddress();
      detail = "This computer  ·  " + localAddress
          + "\nSame Wi-Fi  ·  " + networkAddress
          + "\nShared outputs  ·  " + station.selectedOutputIds().size()
          + "     Connected devices  ·  " + station.clients().size();
    }
    Theme.add(text, WorkspaceUi.copy(detail, 12, SECONDARY)); card.add(icon("printer", Theme.color(ColorToken.PRINT_ICON_BLUE_BACKGROUND), Theme.BLUE, 52), BorderLayout.WEST);
    // Controls appear only with sharing access, at least one output and an online store; reset is
    // offered when the station already carries a store id.
    card.add(text); if (sharingAccess && !empty && !offline) { boolean canReset = station != null && !station.storeId().isBlank();
      // Row count matches the buttons added: three when ready (connect, manage, pause), two when
      // off but resettable, otherwise one.
      JPanel controls = Theme.panel(new GridLayout(ready ? 3 : canReset ? 2 : 1, 1, 0, 8));
      if (!ready) {
        // With no station yet, the button reads "Preparing…" and is disabled by the check below.
        JButton enable = WorkspaceUi.action(station == null ? "Preparing Print Station…" : "Enable Print Station", "enablePrintStation", true, () -> {
          // Extra clicks are ignored while working, and a null dialog result means cancel; the
          // notice is shown with a rebuild before the selection is handed on, and refresh later
          // clears working.
          if (working) return; var selected = PrintStationDialogs.enable(PrintersScreen.this, station, snapshot.outputs()); if (selected == null) return;
          working = true; notice = "Starting Print Station…"; rebuild(); stationEnable.accept(selected); });
        // Also disabled while a start is pending or the station is bound to another store.
        enable.setEnabled(!working && station != null && !boundElsewhere); controls.add(enable);
        // Resetting revokes the paired devices, so the callback sets an explanatory notice and
        // forces a refresh.
        if (canReset) controls.add(WorkspaceUi.action("Reset station identity", "resetPrintStationIdentity", false, () ->
            PrintStationDialogs.resetIdentity(PrintersScreen.this, station, () -> { notice = "Print Station identity reset. All devices were revoked; enable it again when ready."; last=""; refresh(); })));
      } else {
        // After pairing, the callback clears last so the connected-device count updates on the
        // next read.
        controls.add(WorkspaceUi.action("Connect a device", "connectPrintDevice", true, () -> PrintStationDialogs.connect(PrintersScreen.this, station, snapshot.outputs(), () -> { last=""; refresh(); })));
        // Disabled until manageDevices has supplied an action; the null check also guards the
        // click.
        JButton manage = WorkspaceUi.action("Manage devices", "managePrintDevices", false, () -> { if (deviceManagement!=null) deviceManagement.run(); }); manage.setEnabled(deviceManagement!=null); controls.add(manage);
        // Pauses in the background; clearing the notice first keeps a stale message from showing
        // during the call, and both outcomes reset working.
        JButton pause = WorkspaceUi.action("Pause station", "pausePrintStation", false, () -> {
          if (working) return; working = true; notice=""; WorkspaceUi.background(() -> { station.userPause(); return null; }, ignored -> {
            working=false; notice="Print Station paused. Local printing remains ready."; last=""; refresh(); }, error -> { working=false; problem=error.getMessage(); rebuild(); }); });
        pause.setEnabled(!working); controls.add(pause);
      }
      // GridBagLayout centres the button column vertically beside the text.
      JPanel holder = Theme.panel(new GridBagLayout()); holder.add(controls); card.add(holder, BorderLayout.EAST); }
    return card;
  }

  /**
   * Builds one card for a purpose from the snapshot's outputs of that purpose only.
   */
  private JPanel printers(PrinterPurpose purpose) {
    boolean receipts = purpose == PrinterPurpose.RECEIPTS; String noun = receipts ? "receipt" : "barcode", title = receipts ? "Receipt printers" : "Barcode printers";
    List<LocalStore.PrinterOutput> outputs = snapshot.outputs().stream().filter(printer -> printer.purpose() == purpose).toList();
    JPanel card = card(); JPanel top = Theme.panel(new BorderLayout(12, 0)); JPanel titleGroup = Theme.column(); Theme.add(titleGroup, Theme.label(title, 19, Theme.INK, true));
    Theme.gap(titleGroup, 7); Theme.add(titleGroup, WorkspaceUi.copy(receipts ? "For Retail and Dining checkout receipts." : "For product barcode labels.", 12, SECONDARY));
    top.add(titleGroup); top.add(icon(receipts ? "receipt" : "barcode", Theme.color(receipts ? ColorToken.PRINT_ICON_GREEN_BACKGROUND : ColorToken.PRINT_ICON_PALE_BACKGROUND),
        receipts ? Theme.GREEN : Theme.BLUE, 42), BorderLayout.EAST); top.setMaximumSize(new Dimension(Integer.MAX_VALUE, 54)); Theme.add(card, top); Theme.gap(card, 18);
    // The customize button exists only on the receipts card, and only after receiptSettings has
    // supplied an action.
    if (receipts && receiptCustomization != null) { Theme.add(card, WorkspaceUi.action("Customize receipts", "printersReceiptSettings", false, receiptCustomization)); Theme.gap(card, 12); }
    if (outputs.isEmpty()) {
      JPanel empty = new Theme.Rounded(SOFT, null, 14); empty.setLayout(new BorderLayout(0, 7)); empty.setBorder(Theme.pad(18, 16));
      empty.add(Theme.label("No " + noun + " printer yet", 14, Theme.INK, true), BorderLayout.NORTH);
      empty.add(WorkspaceUi.copy(receipts ? "Add one when you’re ready to print checkout receipts." : "Only need receipts? You can leave this section empty.", 12, SECONDARY));
      empty.setMaximumSize(new Dimension(Integer.MAX_VALUE, 94)); Theme.add(card, empty); Theme.gap(card, 16);
    } else for (LocalStore.PrinterOutput output : outputs) {
      JPanel row = new Theme.Rounded(SOFT, Theme.color(ColorToken.PRINT_ROW_EDGE), 14); row.setLayout(new BorderLayout(12, 8)); row.setBorder(Theme.pad(12, 16));
      row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 122)); JPanel text = Theme.column(); Theme.add(text, Theme.label(output.printer(), 14, Theme.INK, true)); Theme.gap(text, 7);
      // Widths and heights come from the locally stored settings for this purpose and printer
      // name, read on the event thread during each rebuild.
      PrinterSettings settings = local.printerSettings(purpose, output.printer(), 203);
      Theme.add(text, Theme.label(receipts ? settings.widthMm() + " mm receipt roll" : settings.widthMm() + " × " + settings.heightMm() + " mm labels", 12, SECONDARY, false)); row.add(text);
      // The discovered device is matched by exact name equality, taking the first match; no match
      // counts as unavailable.
      JPanel bottom = Theme.panel(new BorderLayout(8, 0)); LabelPrinting.Device device = snapshot.devices().stream().filter(value -> value.name().equals(output.printer())).findFirst().orElse(null);
      boolean available = device != null && device.accepting(); SharedPrintAgent station = agent.get();
      // Unavailable wins; otherwise "Available through" requires an enabled station that shares
      // this output id, else the printer is reported as local only.
      String state = !available ? "Printer unavailable" : station != null && station.enabled() && station.selectedOutputIds().contains(output.id()) ? "Available through " + station.name() : "Ready on this computer";
      bottom.add(badge(state, available ? Theme.GREEN : Theme.color(ColorToken.WARNING)), BorderLayout.WEST);
      JButton edit = WorkspaceUi.action("Test & settings", "printerSettings-" + output.id(), false, () -> setup.accept(purpose, output.printer())); bottom.add(edit, BorderLayout.EAST);
      row.add(bottom, BorderLayout.SOUTH); Theme.add(card, row); Theme.gap(card, 12);
    }
    // Vertical glue pushes the Add button to the bottom; an empty printer name tells the setup
    // callback to add a new printer.
    card.add(Box.createVerticalGlue()); JButton add = WorkspaceUi.action("+  Add " + noun + " printer", "addPrinter-" + (receipts ? "receipt" : "barcode"), true, () -> setup.accept(purpose, ""));
    add.setHorizontalAlignment(SwingConstants.CENTER); add.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46)); Theme.add(card, add); return card;
  }

  /**
   * Called only when remoteStations is non-null; the list is read while building the card, not
   * kept in the snapshot.
   */
  private JPanel remoteStations() {
    JPanel card = card();
    JPanel top = Theme.panel(new BorderLayout(12, 0));
    JPanel heading = Theme.column(); Theme.add(heading, Theme.label("Remote Print Stations", 19, Theme.INK, true)); Theme.gap(heading, 6);
    Theme.add(heading, WorkspaceUi.copy("Use a physical printer attached to another AlnoMex Desktop on the same private network.", 12, SECONDARY));
    top.add(heading); top.add(icon("printer", Theme.color(ColorToken.PRINT_ICON_PALE_BACKGROUND), Theme.BLUE, 42), BorderLayout.EAST);
    Theme.add(card, top); Theme.gap(card, 16);
    // Only destinations for the remembered store id are listed.
    List<RemotePrintStations.Destination> destinations = remoteStations.list(remoteStoreId);
    if (destinations.isEmpty()) {
      JPanel empty = new Theme.Rounded(SOFT, Theme.color(ColorToken.PRINT_ROW_EDGE), 14); empty.setLayout(new BorderLayout()); empty.setBorder(Theme.pad(16, 16));
      empty.add(WorkspaceUi.copy("No remote stations connected. Pair one here; do not add it as an installed operating-system printer.", 12, SECONDARY));
      empty.setMaximumSize(new Dimension(Integer.MAX_VALUE, 76)); Theme.add(card, empty); Theme.gap(card, 14);
    } else for (RemotePrintStations.Destination destination : destinations) {
      JPanel row = new Theme.Rounded(SOFT, Theme.color(ColorToken.PRINT_ROW_EDGE), 14); row.setLayout(new BorderLayout(14, 7)); row.setBorder(Theme.pad(13, 16));
      JPanel words = Theme.column(); Theme.add(words, Theme.label(destination.stationName(), 14, Theme.INK, true)); Theme.gap(words, 5);
      // Each output reads "Receipt · name" or "Barcode · name"; any purpose other than "RECEIPT"
      // counts as barcode.
      String outputText = destination.outputs().stream().map(value -> (value.purpose().equals("RECEIPT") ? "Receipt" : "Barcode") + " · " + value.name()).collect(Collectors.joining("   ·   "));
      // With no outputs, the endpoint line ends with "No approved outputs"; otherwise the outputs
      // follow on a new line.
      Theme.add(words, WorkspaceUi.copy(destination.endpoint() + (outputText.isBlank() ? " · No approved outputs" : "\n" + outputText), 11, SECONDARY));
      row.add(words);
      JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
      // A pending test for this store and station relabels the button as check or retry.
      boolean pendingTest = remoteStations.hasPendingTest(destination.storeId(), destination.stationId());
      actions.add(WorkspaceUi.action(pendingTest ? "Check / retry test" : "Print connection test", "testRemoteStation-" + destination.stationId(), false,
          () -> PrintStationDialogs.testRemote(PrintersScreen.this, remoteStations, destination, () -> { notice = "Remote connection test submitted. Check the physical printer."; last=""; rebuild(); })));
      actions.add(WorkspaceUi.action("Forget", "forgetRemoteStation-" + destination.stationId(), false,
          () -> PrintStationDialogs.forgetRemote(PrintersScreen.this, remoteStations, destination, () -> { notice = "Remote Print Station forgotten on this Desktop."; last=""; rebuild(); })));
      row.add(actions, BorderLayout.EAST);
      Theme.add(card, row); Theme.gap(card, 12);
    }
    // Pairing is scoped to remoteStoreId, and its callback shows a notice and rebuilds in the same
    // way as the row actions.
    JButton connect = WorkspaceUi.action("Connect to a Print Station", "connectRemoteStation", true,
        () -> PrintStationDialogs.connectRemote(PrintersScreen.this, remoteStations, remoteStoreId, () -> { notice = "Remote Print Station connected."; last=""; rebuild(); }));
    connect.setAlignmentX(Component.RIGHT_ALIGNMENT); Theme.add(card, connect); return card;
  }

  /**
   * Warning card that appends the stored failure text; the screen shows it only when no stations
   * object has been supplied.
   */
  private JPanel remoteStationsUnavailable() {
    JPanel card = card(); Theme.add(card, Theme.label("Remote Print Stations", 19, Theme.INK, true)); Theme.gap(card, 8);
    Theme.add(card, WorkspaceUi.copy("Protected remote-station connections could not be opened. The original file was kept. " + remoteStationsFailure,
        12, Theme.color(ColorToken.WARNING))); return card;
  }

  /**
   * Below 1100 pixels the two printer cards stack into two rows; for example, a width of 900 gives
   * two rows of one. The method then caps each body child's maximum height at its preferred height
   * so the column does not stretch them.
   */
  private void layoutGroups() {
    if (groups == null) return; groups.setLayout(new GridLayout(getWidth() < 1100 ? 2 : 1, getWidth() < 1100 ? 1 : 2, 18, 18));
    for (Component component : body.getComponents()) if (component instanceof JComponent value) value.setMaximumSize(new Dimension(Integer.MAX_VALUE, value.getPreferredSize().height)); body.revalidate();
  }
  /**
   * Maps known job states to short labels; an unrecognised state is shown as its raw text.
   */
  private static String outcome(String state) { return switch (state) { case "SENT_TO_PRINTER" -> "Sent"; case "NEEDS_REVIEW" -> "Check printer";
    case "QUEUED" -> "Queued"; case "SUBMITTING" -> "Sending"; case "FAILED" -> "Needs attention"; case "EXPIRED" -> "Expired";
    case "CANCELLED" -> "Cancelled"; default -> state; }; }
  /**
   * Cards lay out vertically in a BoxLayout with 22-pixel padding on each side.
   */
  private static JPanel card() { JPanel card = new Theme.Rounded(ColorToken.CARD, ColorToken.PRINT_EDGE, 20); card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS)); card.setBorder(Theme.pad(22, 22)); return card; }
  private static JLabel badge(String text, Color color) { JLabel label = Theme.label(text, 11, color, true); label.setBorder(Theme.pad(5, 0)); return label; }
  /**
   * The fixed-size rounded box is wrapped in a GridBagLayout holder so it keeps its square size in
   * whatever region it is placed.
   */
  private static JComponent icon(String name, Color background, Color color, int size) { JPanel box = new Theme.Rounded(background, null, 13); box.setLayout(new BorderLayout()); box.setPreferredSize(new Dimension(size, size));
    JLabel icon = new JLabel(new Theme.Glyph(name, 24, color)); icon.setHorizontalAlignment(SwingConstants.CENTER); box.add(icon); JPanel holder = Theme.panel(new GridBagLayout()); holder.add(box); return holder; }
  /**
   * Rounded banner used both for green notices and for warnings.
   */
  private static JComponent banner(String message, Color background, Color color) { JPanel banner = new Theme.Rounded(background, null, 14); banner.setLayout(new BorderLayout()); banner.setBorder(Theme.pad(14, 18));
    banner.add(WorkspaceUi.copy(message, 13, color)); return banner; }
  /**
   * Left alignment and a height cap at the preferred size keep children from stretching vertically
   * or drifting when the body grows.
   */
  private static void block(JPanel parent, JComponent child) { child.setAlignmentX(Component.LEFT_ALIGNMENT); child.setMaximumSize(new Dimension(Integer.MAX_VALUE, child.getPreferredSize().height)); parent.add(child); }
}
