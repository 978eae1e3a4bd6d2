/*
 * Builds the Swing dialogs that enable this computer's Print Station, pair devices with it and
 * pair this Desktop with another station. Through them a user can choose which outputs the station
 * offers, open an invitation window with a QR code and live pairing requests, and run remote
 * pairing on a worker thread while a progress dialog shows the verification code. They also send
 * remote test prints, edit per-device output grants and confirm resets, revocations and forgets.
 * Prompts built with confirm and message wrap component content in a scroll pane bounded by the
 * screen and are centered on the owner's usable screen area. Station calls go through run or
 * WorkspaceUi.background, and the changed callback fires after success so callers can refresh.
 * CONNECTIONS holds one invitation window per station, so a second connect call brings back a live
 * window instead of opening a new one.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.FixedColorToken;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * Holds only static helpers; the private constructor keeps instances from being made.
 */
final class PrintStationDialogs {
  private static final Color SECONDARY = Theme.color(ColorToken.PRINT_TEXT_SECONDARY);
  /**
   * Gap kept between a dialog and each edge of the usable screen, used both when bounding content
   * and when sizing dialogs.
   */
  private static final int DIALOG_SCREEN_GAP = 24;
  /**
   * Vertical room held back for the option pane's title bar, icon and buttons, so the bounded
   * content plus that chrome still fits the screen.
   */
  private static final int OPTION_PANE_OVERHEAD = 150;
  /**
   * Width in pixels of PairingBody below which the invitation and approval panes stack vertically.
   */
  private static final int PAIRING_STACK_WIDTH = 650;
  /**
   * Maps each station to its open invitation window; a Connection removes its own entry when it
   * closes, and only while the entry still points at it.
   */
  private static final Map<SharedPrintAgent, Connection> CONNECTIONS = new WeakHashMap<>();

  private PrintStationDialogs() {}

  /**
   * Result of enable: the trimmed station name and the chosen output ids, in the order the outputs
   * were listed.
   */
  record Setup(String name, List<String> outputIds) {
    /**
     * List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not reach
     * the record.
     */
    Setup { outputIds = List.copyOf(outputIds); }
  }

  /**
   * Returns null when the user cancels or closes the form, and otherwise loops until the input is
   * valid. With no station, or a station with no saved selection, every output starts checked;
   * otherwise only saved ids are checked, so saved [a] with outputs a and b checks a only.
   */
  static Setup enable(Component owner, SharedPrintAgent station, List<LocalStore.PrinterOutput> outputs) {
    var name = new JTextField(station == null ? "This computer" : station.name(), 28);
    name.setName("printStationName");
    var choices = Theme.column();
    // Insertion order follows outputs, so the returned ids keep the listed order rather than the
    // click order.
    var selected = new LinkedHashMap<JCheckBox, String>();
    var existing = station == null ? List.<String>of() : station.selectedOutputIds();
    for (var output : outputs) {
      var option = new JCheckBox(outputLabel(output));
      option.setName("stationOutput-" + output.id());
      option.setOpaque(false);
      option.setSelected(existing.isEmpty() || existing.contains(output.id()));
      selected.put(option, output.id());
      Theme.add(choices, option);
      Theme.gap(choices, 8);
    }
    var form = Theme.column();
    Theme.add(form, Theme.label("Station name", 12, SECONDARY, true)); Theme.gap(form, 6);
    Theme.add(form, name); Theme.gap(form, 16);
    Theme.add(form, Theme.label("Make these outputs available", 12, SECONDARY, true)); Theme.gap(form, 8);
    Theme.add(form, choices); Theme.gap(form, 10);
    Theme.add(form, WorkspaceUi.copy(
        "Nearby devices must be on this computer or the same private Wi-Fi/Ethernet network, and every new device is approved here. "
            + "Enabling the station also makes its receipt output available to the existing secure Internet receipt channel.",
        12, SECONDARY));
    // The same form is shown again on each pass, so the typed name and the ticks survive a
    // validation warning.
    while (true) {
      if (confirm(owner, form, "Enable Print Station", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
        return null;
      }
      var stationName = name.getText().trim();
      var ids = selected.entrySet().stream().filter(e -> e.getKey().isSelected()).map(Map.Entry::getValue).toList();
      // The name is trimmed first, so "  Front  " is accepted as "Front" (5 characters). A blank
      // name, more than 60 characters or no ticked output sends the loop back to the form.
      if (!stationName.isEmpty() && stationName.length() <= 60 && !ids.isEmpty()) {
        return new Setup(stationName, ids);
      }
      // When both checks fail, only the missing-output message is shown.
      message(owner, ids.isEmpty() ? "Choose at least one printer output." : "Enter a station name of 1–60 characters.", "Print Station", JOptionPane.WARNING_MESSAGE);
    }
  }

  /**
   * Keeps one invitation window per station. A live window is reused, a stale one is retired, and
   * otherwise a new invitation is opened and its window is registered before it is shown.
   */
  static void connect(Component owner, SharedPrintAgent station, List<LocalStore.PrinterOutput> outputs, Runnable changed) {
    try {
      var current = CONNECTIONS.get(station);
      if (current != null && current.reusable()) {
        // Bring the window of the still-current invitation back instead of opening another one.
        current.show();
        return;
      }
      if (current != null) {
        // Retire the stale window before replacing it; replacing the map value alone would orphan it.
        current.dismissStale();
      }
      // If opening the invitation throws IOException, the catch shows its message and nothing is
      // added to CONNECTIONS.
      var invitation = station.openInvitation();
      var connection = new Connection(owner, station, invitation, outputs, changed);
      // Registered before it is shown, so a connect call made while this window is open finds it
      // and reuses it.
      CONNECTIONS.put(station, connection);
      connection.show();
    } catch (IOException exception) {
      message(owner, exception.getMessage(), "Connect a device", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Nothing happens unless the user picks OK; the reset then runs in the background and changed
   * fires only if it succeeds.
   */
  static void resetIdentity(Component owner, SharedPrintAgent station, Runnable changed) {
    var answer = confirm(owner,
        "Reset this Print Station identity? Every connected device will be revoked, active invitations will close, and the station must be enabled again. Local printer setup and print history remain.",
        "Reset Print Station identity", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
    if (answer == JOptionPane.OK_OPTION) run(owner, station::resetIdentity, changed);
  }

  /**
   * Collects the address, the code and this Desktop's name, then pairs on a SwingWorker while a
   * modeless dialog waits for the verification code. Pressing Cancel, closing the window or
   * leaving the first form all stop without a result.
   */
  static void connectRemote(
      Component owner, RemotePrintStations stations, String storeId, Runnable changed) {
    var address = new JTextField("http://192.168.1.10:17846", 28);
    address.setName("remoteStationAddress");
    var code = new JTextField(12);
    code.setName("remoteStationCode");
    var deviceName = new JTextField("AlnoMex Desktop", 24);
    deviceName.setName("remoteStationDeviceName");
    var form = Theme.column();
    Theme.add(form, Theme.label("Same-Wi-Fi address", 12, SECONDARY, true)); Theme.gap(form, 5);
    Theme.add(form, address);
    Theme.gap(form, 12);
    Theme.add(form, Theme.label("Eight-digit code", 12, SECONDARY, true)); Theme.gap(form, 5);
    Theme.add(form, code);
    Theme.gap(form, 12);
    Theme.add(form, Theme.label("Name shown for this Desktop", 12, SECONDARY, true)); Theme.gap(form, 5);
    Theme.add(form, deviceName);
    Theme.gap(form, 10);
    Theme.add(form, WorkspaceUi.copy("Open Connect a device on the other Print Station first. Both computers must be on the same private network.", 12, SECONDARY));
    if (confirm(owner, form, "Connect to a Print Station", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
    // The field texts are read here on the event thread and passed untrimmed to pair, so the
    // worker never touches the Swing fields.
    var baseAddress = address.getText();
    var manualCode = code.getText();
    var clientName = deviceName.getText();

    var parent = SwingUtilities.getWindowAncestor(owner);
    // Modeless, so showCentered returns at once and the rest of the application stays usable while
    // pairing waits.
    var dialog = new JDialog(parent, "Connecting to Print Station", Dialog.ModalityType.MODELESS);
    dialog.setName("remoteStationPairingDialog");
    // The window's close button does not dispose the dialog; the windowClosing listener cancels
    // the worker instead, and done disposes the dialog.
    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    var content = Theme.column();
    content.setBorder(Theme.pad(24, 26));
    var status = Theme.label("Requesting approval on the Print Station…", 13, Theme.INK, true);
    status.setName("remoteStationPairingStatus");
    Theme.add(content, status); Theme.gap(content, 12);
    var verification = Theme.label("", 28, Theme.BLUE, true);
    verification.setName("remoteStationVerification");
    verification.setAlignmentX(JLabel.CENTER_ALIGNMENT);
    Theme.add(content, verification); Theme.gap(content, 8);
    Theme.add(content, WorkspaceUi.copy("When the code appears, confirm the same code on the Print Station and approve the outputs this Desktop may use.", 12, SECONDARY));
    // The button's own action is empty because the worker does not exist yet; the cancel listener
    // is attached further down.
    var cancel = WorkspaceUi.action("Cancel", "cancelRemoteStationPairing", false, () -> {});
    var footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    footer.setOpaque(false); footer.setBorder(BorderFactory.createEmptyBorder(0, 26, 20, 26));
    footer.add(cancel);
    var shell = new JPanel(new BorderLayout());
    shell.setOpaque(false);
    shell.add(content);
    shell.add(footer, BorderLayout.SOUTH);
    dialog.setContentPane(shell);
    dialog.setSize(540, 300);

    // The worker returns the paired Destination and publishes String verification codes through
    // the callback passed to pair.
    var worker = new SwingWorker<RemotePrintStations.Destination, String>() {
      @Override protected RemotePrintStations.Destination doInBackground() throws Exception {
        return stations.pair(baseAddress, storeId, clientName, manualCode, this::publish);
      }
      // Published values can arrive in batches, so only the latest code is shown and the status
      // line switches to the match-and-approve prompt.
      @Override protected void process(List<String> values) {
        if (!values.isEmpty()) {
          verification.setText(values.get(values.size() - 1));
          status.setText("Match this code, then approve on the Print Station");
        }
      }
      // Runs on the event thread after success, failure or cancellation; the progress dialog is
      // disposed first so the result message is not hidden behind it.
      @Override protected void done() {
        dialog.dispose();
        try {
          get();
          changed.run();
          message(owner, "This Desktop is connected to the Print Station.", "Remote Print Station", JOptionPane.INFORMATION_MESSAGE);
        } catch (CancellationException ignored) {
          // The user cancelled pairing.
        } catch (Exception exception) {
          // Unwraps ExecutionException so the user sees the message thrown by pair rather than the
          // wrapper's.
          var cause = exception instanceof ExecutionException && exception.getCause() != null
              ? exception.getCause() : exception;
          message(owner, cause.getMessage(), "Remote Print Station", JOptionPane.ERROR_MESSAGE);
        }
      }
    };
    // cancel(true) also interrupts the background thread; done then hits CancellationException and
    // stays silent.
    cancel.addActionListener(event -> worker.cancel(true));
    dialog.addWindowListener(new WindowAdapter() {
      @Override public void windowClosing(WindowEvent event) { worker.cancel(true); }
    });
    // The worker starts before the dialog is shown, so published codes can arrive even while the
    // window is still opening.
    worker.execute();
    showCentered(dialog, owner);
  }

  /**
   * Prompts for one approved output and sends a test print in the background. When an earlier test
   * is unresolved, the choice is locked to that test's output so only the same job is checked or
   * retried.
   */
  static void testRemote(
      Component owner, RemotePrintStations stations, RemotePrintStations.Destination destination, Runnable changed) {
    var outputs = destination.outputs();
    // An empty list warns and returns before any prompt is shown.
    if (outputs.isEmpty()) {
      message(owner, "This destination has no approved outputs. Pair it again.", "Remote Print Station", JOptionPane.WARNING_MESSAGE);
      return;
    }
    var choice = Theme.comboBox(outputs.toArray(RemotePrintStations.Output[]::new));
    choice.setName("remoteTestOutput");
    // Purpose "RECEIPT" shows as Receipt and any other purpose shows as Barcode.
    Theme.labels(choice, value -> value instanceof RemotePrintStations.Output output
        ? (output.purpose().equals("RECEIPT") ? "Receipt" : "Barcode") + " · " + output.name()
        : String.valueOf(value));
    var pending = stations.hasPendingTest(destination.storeId(), destination.stationId());
    if (pending) {
      var pendingOutput = stations.pendingTestOutput(destination.storeId(), destination.stationId());
      // If the pending output id is no longer in the list, the combo keeps its default item but
      // stays locked.
      outputs.stream().filter(output -> output.id().equals(pendingOutput)).findFirst().ifPresent(choice::setSelectedItem);
      choice.setEnabled(false);
    }
    var panel = Theme.column();
    Theme.add(panel, WorkspaceUi.copy(pending
        ? "A previous connection test has an unresolved result. This checks its original job ID and safely retries only that same job if the station never accepted it."
        : "This sends one clearly marked connection test to the physical printer attached to "
            + destination.stationName() + ".",
        12, SECONDARY));
    Theme.gap(panel, 10);
    Theme.add(panel, choice);
    if (confirm(owner, panel, pending ? "Check / retry remote test" : "Print remote connection test",
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) return;
    var selected = (RemotePrintStations.Output) choice.getSelectedItem();
    // Guards against an empty selection before the id is read.
    if (selected == null) return;
    // The result's state goes into the dialog title and its message into the body; changed runs
    // first so the caller's view reflects the new test state.
    WorkspaceUi.background(
        () -> stations.test(destination.storeId(), destination.stationId(), selected.id()),
        result -> {
          changed.run();
          message(owner, result.message(), "Remote Print Station · " + result.state(), JOptionPane.INFORMATION_MESSAGE);
        }, exception -> message(owner, exception.getMessage(), "Remote Print Station", JOptionPane.ERROR_MESSAGE));
  }

  static void forgetRemote(
      Component owner, RemotePrintStations stations, RemotePrintStations.Destination destination, Runnable changed) {
    if (confirm(owner, "Forget " + destination.stationName() + " on this Desktop? Reconnect with a new invitation to use it again.",
        "Forget remote Print Station", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)
        == JOptionPane.OK_OPTION) {
      // Forgetting runs in the background only after OK, and changed fires once it succeeds.
      run(owner, () -> stations.forget(destination.storeId(), destination.stationId()), changed);
    }
  }

  /**
   * Lists only outputs the station currently publishes, each ticked when its id is in the client's
   * allowedOutputIds. With Jackson's path, a missing field iterates as empty, which leaves every
   * box unticked.
   */
  static void editOutputs(Component owner, SharedPrintAgent station, List<LocalStore.PrinterOutput> stationOutputs,
      JsonNode client, Runnable changed) {
    var granted = new ArrayList<String>();
    client.path("allowedOutputIds").forEach(value -> granted.add(value.asText()));
    var selected = new LinkedHashMap<JCheckBox, String>();
    var panel = Theme.column();
    for (var output : stationOutputs) {
      if (!station.selectedOutputIds().contains(output.id())) continue;
      var option = new JCheckBox(outputLabel(output), granted.contains(output.id()));
      option.setOpaque(false);
      selected.put(option, output.id());
      Theme.add(panel, option);
      Theme.gap(panel, 7);
    }
    // asText("device") supplies the title word when the client has no name field.
    if (confirm(owner, panel, "Outputs for " + client.path("name").asText("device"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
    var ids = selected.entrySet().stream().filter(e -> e.getKey().isSelected()).map(Map.Entry::getValue).toList();
    // An empty selection is refused with a warning instead of being sent, so a grant is never
    // cleared to nothing here.
    if (ids.isEmpty()) {
      message(owner, "Choose at least one output.", "Connected devices", JOptionPane.WARNING_MESSAGE);
      return;
    }
    run(owner, () -> station.updateGrant(client.path("clientId").asText(), ids), changed);
  }

  /**
   * True only for OK; closing the dialog or cancelling counts as not revoking.
   */
  static boolean confirmRevoke(Component owner, String deviceName) {
    return confirm(owner, "Revoke " + deviceName + " before its next request? The device must pair again to print.",
        "Revoke device", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
  }

  private static String outputLabel(LocalStore.PrinterOutput output) {
    // Any purpose other than RECEIPTS is labeled Barcode.
    return (output.purpose() == PrinterPurpose.RECEIPTS ? "Receipt" : "Barcode") + " · " + output.printer();
  }

  /**
   * Adapts a void IoAction to WorkspaceUi.background's value-returning form by returning null. On
   * success the value is ignored and changed runs; on failure the exception message is shown.
   */
  private static void run(Component owner, IoAction action, Runnable changed) {
    WorkspaceUi.background(() -> { action.run(); return null; }, ignored -> changed.run(),
        exception -> message(owner, exception.getMessage(), "Print Station", JOptionPane.ERROR_MESSAGE));
  }

  /**
   * True only when the station still has an invitation, that invitation's expiresAt (epoch
   * milliseconds) is still ahead of now, and its id matches the candidate's.
   */
  static boolean invitationIsCurrent(SharedPrintAgent station, SharedPrintAgent.Invitation candidate) {
    var live = station.invitation();
    return live != null && live.expiresAt() > System.currentTimeMillis() && live.id().equals(candidate.id());
  }

  /**
   * Lets lambdas throw IOException, which Runnable does not allow.
   */
  @FunctionalInterface private interface IoAction { void run() throws IOException; }

  // Invitation window that shows the QR code, connection details and pending pairing requests.
  private static final class Connection {
    /**
     * The station, invitation and outputs are fixed for the window's life; a new invitation needs
     * a new Connection.
     */
    private final SharedPrintAgent station;
    private final SharedPrintAgent.Invitation invitation;
    private final List<LocalStore.PrinterOutput> outputs;
    private final Runnable changed;
    private final JDialog dialog;
    private final JPanel requests = Theme.column();
    private final JLabel expires = Theme.label("", 12, SECONDARY, false);
    private final Timer timer;
    /**
     * Set by close or dismissStale so teardown runs once, whichever is called first.
     */
    private boolean closed;
    /**
     * Key of the request list last rendered; null at first, so the first refresh always builds the
     * list.
     */
    private String shownRequests;

    /**
     * Builds the whole window but does not show it; show starts the timer. One refresh here fills
     * the expiry line and the request list before the first tick.
     */
    Connection(Component owner, SharedPrintAgent station, SharedPrintAgent.Invitation invitation,
        List<LocalStore.PrinterOutput> outputs, Runnable changed) {
      this.station = station;
      this.invitation = invitation;
      // Copied so later changes to the caller's list do not change which outputs approve can
      // offer.
      this.outputs = List.copyOf(outputs);
      this.changed = changed;
      var parent = SwingUtilities.getWindowAncestor(owner);
      dialog = new JDialog(parent, "Connect to " + station.name(), Dialog.ModalityType.MODELESS);
      dialog.setName("connectPrintDeviceDialog");
      // Closing from the title bar goes through close, which also closes the station's invitation
      // and notifies changed.
      dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      expires.setName("printStationInvitationExpiry");

      var invitationPanel = Theme.column();
      // A QR code is drawn only when the station has a LAN address; otherwise a warning points to
      // the browser route.
      if (!station.lanAddress().isBlank()) {
        // 210-pixel square QR code of the invitation payload built for the LAN address.
        var qrLabel = new JLabel(new ImageIcon(qr(invitation.qr(station, station.lanAddress()), 210)));
        qrLabel.setName("printStationInvitationQr");
        qrLabel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        Theme.add(invitationPanel, qrLabel);
        Theme.gap(invitationPanel, 10);
        var qrTitle = Theme.label("Scan with AlnoMex Mobile", 14, Theme.INK, true);
        qrTitle.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        Theme.add(invitationPanel, qrTitle);
        Theme.gap(invitationPanel, 9);
      } else {
        var unavailable = Theme.label("Same-Wi-Fi connection is unavailable", 14, Theme.color(ColorToken.WARNING), true);
        unavailable.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        Theme.add(invitationPanel, unavailable);
        Theme.gap(invitationPanel, 8);
        Theme.add(invitationPanel, WorkspaceUi.copy(
            "You can still connect a browser on this computer. Check the network or firewall before scanning with a phone.",
            12, SECONDARY));
        Theme.gap(invitationPanel, 9);
      }
      expires.setAlignmentX(JComponent.CENTER_ALIGNMENT);
      Theme.add(invitationPanel, expires);

      var approvalPanel = Theme.column();
      approvalPanel.setName("printStationPairingApprovalPanel");
      Theme.add(approvalPanel, Theme.label("Waiting for a device", 16, Theme.INK, true));
      Theme.gap(approvalPanel, 6);
      Theme.add(approvalPanel, WorkspaceUi.copy(
          "Keep this window open. Confirm that the verification code matches before approving a device.",
          12, SECONDARY));
      Theme.gap(approvalPanel, 10);
      requests.setName("printStationPairingRequests");
      Theme.add(approvalPanel, requests);
      Theme.gap(approvalPanel, 16);
      var separator = new JSeparator();
      // Height capped at one pixel so the column cannot stretch the separator vertically.
      separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
      Theme.add(approvalPanel, separator);
      Theme.gap(approvalPanel, 14);
      Theme.add(approvalPanel, Theme.label("Connection details", 13, Theme.INK, true));
      Theme.gap(approvalPanel, 9);
      Theme.add(approvalPanel, valueRow("Same Wi-Fi address", station.lanAddress().isBlank()
          ? "Unavailable on this network" : station.lanAddress(), true));
      Theme.gap(approvalPanel, 7);
      // Eight-character codes show as two groups of four; Copy strips the space again.
      Theme.add(approvalPanel, valueRow("Manual code", formatCode(invitation.manualCode()), true));
      Theme.gap(approvalPanel, 7);
      Theme.add(approvalPanel, valueRow("This-device browser", browserUrl(station), true));

      var content = new PairingBody(invitationPanel, approvalPanel);
      content.setBorder(Theme.pad(22, 24));
      var close = WorkspaceUi.action("Close invitation", "closePrintInvitation", false, this::close);
      var body = Theme.scroll(content);
      body.setName("printStationInvitationScroll");
      var footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
      footer.setOpaque(false);
      footer.setBorder(BorderFactory.createEmptyBorder(10, 24, 18, 24));
      footer.add(close);
      var shell = new JPanel(new BorderLayout());
      shell.setOpaque(false);
      shell.add(body, BorderLayout.CENTER);
      shell.add(footer, BorderLayout.SOUTH);
      dialog.setContentPane(shell);
      // Starting size; showCentered shrinks it on small screens and PairingBody stacks the panes
      // when narrow.
      dialog.setSize(900, 640);
      dialog.addWindowListener(new WindowAdapter() {
        @Override public void windowClosing(WindowEvent event) { close(); }
      });

      // Swing Timer, so refresh runs on the event thread every 750 ms.
      timer = new Timer(750, event -> refresh());
      refresh();
    }

    /**
     * False once the dialog has been disposed by close or dismissStale, or once the station's live
     * invitation expired or changed.
     */
    boolean reusable() {
      return dialog.isDisplayable() && invitationIsCurrent(station, invitation);
    }

    /**
     * Tears down the window without closing the station's invitation or calling changed, because a
     * replacement window is about to take over.
     */
    void dismissStale() {
      if (closed) return;
      closed = true;
      timer.stop();
      dialog.dispose();
      // Removes the map entry only while it still points here, so a newer Connection for the same
      // station is not evicted.
      if (CONNECTIONS.get(station) == this) CONNECTIONS.remove(station);
    }

    /**
     * A window that is already visible is raised and focused; otherwise it is centered on its
     * owner's screen.
     */
    void show() {
      timer.start();
      if (dialog.isShowing()) {
        dialog.toFront();
        dialog.requestFocus();
      } else {
        showCentered(dialog, dialog.getOwner());
      }
    }

    private void refresh() {
      // Rounds remaining time up to whole seconds: 61,001 ms left gives (61,001 + 999) / 1000 =
      // 62, shown as "Expires in 1:02"; 1 ms left still shows 0:01, and any past expiry gives 0.
      var seconds = Math.max(0, (invitation.expiresAt() - System.currentTimeMillis() + 999) / 1000);
      expires.setText(seconds == 0 ? "Invitation expired"
          : String.format("Expires in %d:%02d", seconds / 60, seconds % 60));
      // The request list is rebuilt only when the pending requests or the expiry state change, so
      // buttons keep their focus and clicks between ticks.
      var pending = station.pending();
      // The key combines the expired flag with each request's id and code, for example
      // "false:[r1/12345678]", so a new, removed or recoded request triggers a rebuild.
      var key = (seconds == 0) + ":" + pending.stream().map(r -> r.id() + "/" + r.code()).toList();
      if (!key.equals(shownRequests)) {
        shownRequests = key;
        requests.removeAll();
        if (pending.isEmpty()) {
          Theme.add(requests, WorkspaceUi.copy(seconds == 0
              ? "Create a new invitation to connect another device."
              : "The request and verification code will appear here.", 12, SECONDARY));
        } else {
          for (var request : pending) Theme.add(requests, pending(request));
        }
        requests.revalidate();
        requests.repaint();
      }
      // The timer stops only when the invitation has expired and nothing is pending, so requests
      // that arrived in time can still be handled after expiry.
      if (seconds == 0 && pending.isEmpty()) timer.stop();
    }

    /**
     * Builds one request card; Deny declines on the event thread and refreshes at once, while
     * Approve opens the grant prompt.
     */
    private JComponent pending(SharedPrintAgent.Pending request) {
      var card = new JPanel(new BorderLayout(0, 9));
      card.setOpaque(false); card.setBorder(Theme.pad(9, 0));
      var text = Theme.column();
      Theme.add(text, Theme.label(request.name() + " · " + request.type().replace('_', ' '), 13, Theme.INK, true));
      Theme.gap(text, 4);
      Theme.add(text, Theme.label("Confirm on both devices: " + request.code(), 14, Theme.BLUE, true));
      card.add(text, BorderLayout.CENTER);
      var actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
      actions.setOpaque(false);
      actions.add(WorkspaceUi.action("Deny", "denyPairing-" + request.id(), false,
          () -> { station.decline(request.id()); refresh(); }));
      actions.add(WorkspaceUi.action("Approve", "approvePairing-" + request.id(), true, () -> approve(request)));
      card.add(actions, BorderLayout.SOUTH);
      return card;
    }

    /**
     * Offers only outputs that the station publishes and whose wirePurpose is among the request's
     * requested purposes, all pre-checked. If none qualify, the prompt has no boxes and OK ends in
     * the at-least-one warning.
     */
    private void approve(SharedPrintAgent.Pending request) {
      var selected = new LinkedHashMap<JCheckBox, String>();
      var panel = Theme.column();
      Theme.add(panel, Theme.label(request.name() + " · " + request.type().replace('_', ' '), 14, Theme.INK, true));
      Theme.gap(panel, 5);
      // Shows the store ID the device claims next to the code, so the operator can check both
      // before granting.
      Theme.add(panel, WorkspaceUi.copy("Claimed store ID: " + request.store() + "\nVerification: " + request.code(), 12, SECONDARY));
      Theme.gap(panel, 9);
      Theme.add(panel, WorkspaceUi.copy("Only grant the outputs this device should use.", 12, SECONDARY));
      Theme.gap(panel, 9);
      for (var output : outputs) {
        if (!station.selectedOutputIds().contains(output.id())) continue;
        if (!request.requestedPurposes().contains(output.wirePurpose())) continue;
        var option = new JCheckBox(outputLabel(output), true);
        option.setOpaque(false);
        selected.put(option, output.id());
        Theme.add(panel, option);
        Theme.gap(panel, 7);
      }
      // Prompts are owned by the invitation window, so they appear over it rather than over the
      // original owner.
      if (confirm(dialog, panel, "Approve " + request.name(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
          != JOptionPane.OK_OPTION) return;
      var ids = selected.entrySet().stream().filter(e -> e.getKey().isSelected()).map(Map.Entry::getValue).toList();
      if (ids.isEmpty()) {
        message(dialog, "Choose at least one output.", "Approve device", JOptionPane.WARNING_MESSAGE);
        return;
      }
      // On success, changed runs and refresh redraws the list at once instead of waiting for the
      // next tick.
      run(dialog, () -> station.approve(request.id(), ids), () -> { changed.run(); refresh(); });
    }

    /**
     * Teardown for the Close button and the window's close box; it runs only once.
     */
    private void close() {
      if (closed) return;
      closed = true;
      timer.stop();
      var current = station.invitation();
      // Closes the station's invitation only if it is still the one this window shows, so a newer
      // invitation is left open.
      if (current != null && current.id().equals(invitation.id())) station.closeInvitation();
      dialog.dispose();
      if (CONNECTIONS.get(station) == this) CONNECTIONS.remove(station);
      // changed runs last, after the map entry is gone, so a caller that reloads sees no open
      // window for this station.
      changed.run();
    }
  }

  // Places the invitation and approval panes side by side, stacking them below the threshold width.
  private static final class PairingBody extends JPanel implements Scrollable {
    private final JComponent invitation;
    private final JComponent approval;
    /**
     * Current arrangement, compared in arrange so a resize that keeps the same mode does no work.
     */
    private boolean stacked;

    /**
     * Starts side by side; every resize compares the width with PAIRING_STACK_WIDTH and
     * re-arranges only when the mode flips.
     */
    PairingBody(JComponent invitation, JComponent approval) {
      this.invitation = invitation;
      this.approval = approval;
      setOpaque(false);
      addComponentListener(new ComponentAdapter() {
        @Override public void componentResized(ComponentEvent event) {
          arrange(getWidth() < PAIRING_STACK_WIDTH);
        }
      });
      arrange(false);
    }

    private void arrange(boolean shouldStack) {
      // The component count guard forces the first build even though stacked already starts false.
      if (getComponentCount() > 0 && stacked == shouldStack) return;
      stacked = shouldStack;
      removeAll();
      setLayout(new GridBagLayout());
      var constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      // Side by side, the invitation column keeps its preferred width and the approval pane takes
      // all extra width; stacked, both stretch to full width.
      constraints.weightx = stacked ? 1 : 0;
      // The gap falls below the invitation pane when stacked and to its right when side by side.
      constraints.insets = stacked ? new Insets(0, 0, 22, 0) : new Insets(0, 0, 0, 28);
      add(invitation, constraints);
      constraints.gridx = stacked ? 0 : 1;
      constraints.gridy = stacked ? 1 : 0;
      constraints.weightx = 1;
      constraints.weighty = 1;
      constraints.insets = new Insets(0, 0, 0, 0);
      constraints.fill = GridBagConstraints.HORIZONTAL;
      add(approval, constraints);
      revalidate();
      repaint();
    }

    /**
     * The viewport starts at the panel's preferred size, which sets how large the scroll pane asks
     * to be.
     */
    @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
    @Override public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) { return 24; }
    @Override public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
      // A page scroll moves one visible height minus 48 pixels of overlap, at least 24; a
      // 400-pixel view scrolls 352.
      return Math.max(24, visibleRect.height - 48);
    }
    /**
     * Tracking the viewport width keeps horizontal scrolling off and makes resize events carry the
     * viewport width, which drives the stacking switch.
     */
    @Override public boolean getScrollableTracksViewportWidth() { return true; }
    /**
     * Height is not tracked, so tall content scrolls vertically.
     */
    @Override public boolean getScrollableTracksViewportHeight() { return false; }
  }

  /**
   * Builds a titled value with an optional Copy button. Zero minimum widths let long values shrink
   * in narrow layouts, and the tooltip keeps the full text readable.
   */
  private static JPanel valueRow(String title, String value, boolean copy) {
    var row = new JPanel(new BorderLayout(12, 0));
    row.setOpaque(false);
    var text = Theme.column();
    Theme.add(text, Theme.label(title, 11, SECONDARY, true));
    Theme.gap(text, 3);
    var valueLabel = Theme.label(value, 13, Theme.INK, false);
    valueLabel.setToolTipText(value);
    valueLabel.setMinimumSize(new Dimension(0, valueLabel.getPreferredSize().height));
    Theme.add(text, valueLabel);
    text.setMinimumSize(new Dimension(0, text.getPreferredSize().height));
    row.add(text, BorderLayout.CENTER);
    // Values starting with "Unavailable" get no Copy button.
    if (copy && !value.startsWith("Unavailable")) {
      var action = WorkspaceUi.action("Copy", "copy-" + title.replace(' ', '-'), false,
          () -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
              new StringSelection(value.replace(" ", "")), null));
      action.setPreferredSize(new Dimension(82, 38));
      row.add(action, BorderLayout.EAST);
    }
    // At least 42 pixels tall, and the maximum height matches so the column does not stretch the
    // row vertically.
    row.setMinimumSize(new Dimension(0, Math.max(42, row.getPreferredSize().height)));
    row.setMaximumSize(new Dimension(Integer.MAX_VALUE, Math.max(42, row.getPreferredSize().height)));
    return row;
  }

  private static String formatCode(String code) {
    // Only codes of exactly 8 characters are split, "12345678" becoming "1234 5678"; any other
    // length is returned unchanged.
    return code.length() == 8 ? code.substring(0, 4) + " " + code.substring(4) : code;
  }

  /**
   * Appends a JSON object holding the store id, encoded by SharedPrintCrypto.encode, after
   * "/connect#". If serializing throws IOException, it falls back to the bare /connect address.
   */
  static String browserUrl(SharedPrintAgent station) {
    try {
      // The store context rides in the URL fragment, which browsers do not send to the HTTP server.
      var context = Json.MAPPER.createObjectNode().put("storeId", station.storeId());
      return station.address() + "/connect#"
          + SharedPrintCrypto.encode(Json.MAPPER.writeValueAsBytes(context));
    } catch (IOException exception) {
      return station.address() + "/connect";
    }
  }

  /**
   * Shows a text input prompt centered on the owner's screen and blocks until it closes. It
   * returns null when no input value was committed, as on cancel or close, and otherwise the text.
   * Unlike confirm, the prompt is not wrapped in a scroll pane.
   */
  static String input(Component owner, Object prompt, String title, Object initialValue) {
    var option = new JOptionPane(prompt, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
    option.setWantsInput(true);
    option.setInitialSelectionValue(initialValue);
    var dialog = option.createDialog(owner, title);
    showCentered(dialog, owner);
    var value = option.getInputValue();
    dialog.dispose();
    // Any committed value is turned into text with String.valueOf.
    return value == JOptionPane.UNINITIALIZED_VALUE ? null : String.valueOf(value);
  }

  /**
   * Blocks until the modal dialog closes and returns the chosen option; closing the window leaves
   * a non-Integer value, which maps to CLOSED_OPTION.
   */
  private static int confirm(Component owner, Object content, String title, int options, int type) {
    var option = new JOptionPane(boundedContent(owner, content), type, options);
    var dialog = option.createDialog(owner, title);
    showCentered(dialog, owner);
    var value = option.getValue();
    dialog.dispose();
    return value instanceof Integer result ? result : JOptionPane.CLOSED_OPTION;
  }

  /**
   * Blocks until the user dismisses the modal message; no result is returned.
   */
  private static void message(Component owner, Object content, String title, int type) {
    var option = new JOptionPane(boundedContent(owner, content), type, JOptionPane.DEFAULT_OPTION);
    var dialog = option.createDialog(owner, title);
    showCentered(dialog, owner);
    dialog.dispose();
  }

  // Wraps component content in a scroll pane bounded by the usable screen area.
  private static Object boundedContent(Component owner, Object content) {
    // Strings and existing scroll panes pass through unchanged; only other components are wrapped.
    if (!(content instanceof JComponent component) || content instanceof JScrollPane) {
      return content;
    }
    var screen = usableScreen(owner);
    var preferred = component.getPreferredSize();
    // With a 1920×1040 usable screen the caps are 1920 − 48 − 70 = 1802 wide and 1040 − 48 − 150 =
    // 842 tall, never below 280 by 160.
    var maximumWidth = Math.max(280, screen.width - (2 * DIALOG_SCREEN_GAP) - 70);
    var maximumHeight = Math.max(160, screen.height - (2 * DIALOG_SCREEN_GAP) - OPTION_PANE_OVERHEAD);
    var scroll = new JScrollPane(component);
    scroll.setBorder(null);
    scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scroll.getVerticalScrollBar().setUnitIncrement(14);
    // Adds 18 pixels of width for the vertical scroll bar and 12 of height for padding, then
    // clamps to the caps so oversized content scrolls.
    scroll.setPreferredSize(new Dimension(
        Math.min(preferred.width + 18, maximumWidth),
        Math.min(preferred.height + 12, maximumHeight)));
    return scroll;
  }

  /**
   * Shrinks the dialog to fit the usable screen, centers it there and shows it. Modal dialogs
   * block here until closed, while modeless ones return at once.
   */
  private static void showCentered(JDialog dialog, Component owner) {
    var screen = usableScreen(owner);
    // Shrink the dialog to fit the usable screen, keeping a gap at the edges.
    int maximumWidth = Math.max(320, screen.width - (2 * DIALOG_SCREEN_GAP));
    int maximumHeight = Math.max(240, screen.height - (2 * DIALOG_SCREEN_GAP));
    int width = Math.min(dialog.getWidth(), maximumWidth);
    int height = Math.min(dialog.getHeight(), maximumHeight);
    if (width != dialog.getWidth() || height != dialog.getHeight()) dialog.setSize(width, height);
    // On a 1366×728 usable area at the origin, a 900×640 dialog fits under the 1318×680 cap and
    // lands at x = 233, y = 44.
    int x = screen.x + Math.max(0, (screen.width - width) / 2);
    int y = screen.y + Math.max(0, (screen.height - height) / 2);
    dialog.setLocation(x, y);
    dialog.setVisible(true);
  }

  /**
   * Uses the owner's screen, or the default screen when there is no owner or configuration, minus
   * insets such as a taskbar.
   */
  private static Rectangle usableScreen(Component owner) {
    var configuration = owner == null ? null : owner.getGraphicsConfiguration();
    if (configuration == null) {
      configuration = GraphicsEnvironment.getLocalGraphicsEnvironment()
          .getDefaultScreenDevice().getDefaultConfiguration();
    }
    var screen = new Rectangle(configuration.getBounds());
    var insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
    screen.x += insets.left; screen.y += insets.top;
    screen.width -= insets.left + insets.right; screen.height -= insets.top + insets.bottom;
    return screen;
  }

  /**
   * Renders the payload at error-correction level M with a margin of 3 modules. Each matrix cell
   * becomes an ink or paper pixel from the fixed document colors, and any encoding failure is
   * rethrown as IllegalStateException.
   */
  private static BufferedImage qr(String value, int size) {
    try {
      BitMatrix matrix = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size,
          Map.of(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M,
              EncodeHintType.MARGIN, 3));
      var image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
      // Reads the matrix once per image pixel, since the matrix was requested at the same size as
      // the image.
      for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
        image.setRGB(x, y, matrix.get(x, y)
            ? Theme.fixed(FixedColorToken.DOCUMENT_INK).getRGB()
            : Theme.fixed(FixedColorToken.DOCUMENT_PAPER).getRGB());
      }
      return image;
    } catch (Exception exception) {
      throw new IllegalStateException("The connection QR code could not be created.", exception);
    }
  }
}
