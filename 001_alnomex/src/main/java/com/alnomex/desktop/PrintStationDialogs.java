/*
 * Builds the Swing dialogs for shared print stations: enabling this computer as a station, showing
 * a pairing invitation that nearby devices can scan or type, approving or denying their requests,
 * pairing this workstation with a remote station, sending remote test prints, and editing or
 * revoking device grants. Most entry points show a modal JOptionPane through confirm or message,
 * then pass slow station calls to WorkspaceUi.background through run, calling the caller's changed
 * callback on success and showing an error otherwise. The invitation window is a modeless
 * Connection kept per station in CONNECTIONS, so repeated requests bring the same window forward
 * while its invitation is still current. Dialogs are shrunk and centred on the owner's usable
 * screen area by showCentered, and large form content is wrapped in a capped scroll pane by
 * boundedContent.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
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
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

final class PrintStationDialogs {
  /**
   * Both ui overloads prepend this to every key, so the keys in this class are written as suffixes
   * only.
   */
  private static final String PREFIX = "desktop.printStationDialogs.";

  /**
   * Margin kept between a dialog and each edge of the usable screen; it is subtracted twice per
   * axis in showCentered and boundedContent.
   */
  private static final int DIALOG_SCREEN_GAP = 24;

  // Room reserved for JOptionPane's icon, labels and button row.
  private static final int OPTION_PANE_OVERHEAD = 150;

  // Below this width the approval side becomes a second row.
  private static final int PAIRING_STACK_WIDTH = 650;

  /**
   * Result of enable: the trimmed station name and the ticked output ids, in the order the
   * checkboxes were added.
   */
  record Setup(String name, List<String> outputIds) {
    /**
     * List.copyOf takes an unmodifiable snapshot, so later edits to the caller's list cannot
     * change a Setup; it throws NullPointerException on a null list or a null id.
     */
    Setup {
      outputIds = List.copyOf(outputIds);
    }
  }

  /**
   * Lets run accept station calls that throw IOException, which a plain Runnable cannot declare.
   */
  @FunctionalInterface
  private interface IoAction {
    void run() throws IOException;
  }

  /**
   * Resolved once when the class loads and used for every caption and helper paragraph below.
   */
  private static final Color SECONDARY = Theme.color(ColorToken.PRINT_TEXT_SECONDARY);
  /**
   * One live invitation dialog per station. Keys are weak, so an entry can go away once nothing
   * else references its station; connect adds entries and Connection removes its own entry when it
   * closes.
   */
  private static final Map<SharedPrintAgent, Connection> CONNECTIONS = new WeakHashMap<>();

  private PrintStationDialogs() {}

  /**
   * Returns null if the user cancels; otherwise it keeps reopening the form until the input is
   * valid. The name field starts with the station's current name, or the localized name for this
   * computer when station is null.
   */
  static Setup enable(
      Component owner, SharedPrintAgent station, List<LocalStore.PrinterOutput> outputs) {
    var name =
        new JTextField(
            station == null ? ui("thisComputer").render() : station.name(), 28);
    name.setName("printStationName");
    var choices = Theme.column();
    var selected = new LinkedHashMap<JCheckBox, String>();
    var existing = station == null ? List.<String>of() : station.selectedOutputIds();
    for (var output : outputs) {
      var option = LocalizedText.text(new JCheckBox(), outputLabel(output));
      option.setName("stationOutput-" + output.id());
      option.setOpaque(false);
      // With no saved selection (or no station) every output starts ticked; otherwise only the
      // saved ones do. Example: saved [a] with outputs a and b ticks only a.
      option.setSelected(existing.isEmpty() || existing.contains(output.id()));
      selected.put(option, output.id());
      Theme.add(choices, option);
      Theme.gap(choices, 8);
    }
    var form = Theme.column();
    Theme.add(
        form,
        LocalizedText.text(Theme.label("", 12, SECONDARY, true), ui("stationName")));
    Theme.gap(form, 6);
    Theme.add(form, name);
    Theme.gap(form, 16);
    Theme.add(
        form,
        LocalizedText.text(Theme.label("", 12, SECONDARY, true), ui(
                "makeTheseOutputsAvailable")));
    Theme.gap(form, 8);
    Theme.add(form, choices);
    Theme.gap(form, 10);
    Theme.add(
        form,
        LocalizedText.copy(
            ui("nearbyDevicesMustBeOnThisComputerOrTheSame"),
            12,
            SECONDARY,
            false));
    // The same form is shown again on each pass, so typed text and ticks survive a validation
    // warning.
    while (true) {
      var result =
          confirm(
              owner, form, ui("enablePrintStation").render(), JOptionPane.OK_CANCEL_OPTION, -1);
      if (result != JOptionPane.OK_OPTION) return null;
      var stationName = name.getText().trim();
      var ids =
          selected.entrySet().stream()
              .filter(entry -> entry.getKey().isSelected())
              .map(Map.Entry::getValue)
              .toList();
      // Valid means a non-blank name of at most 60 characters after trimming and at least one
      // ticked output. Example: "  Front desk " becomes "Front desk" (10 characters) and is
      // accepted.
      if (!stationName.isEmpty() && stationName.length() <= 60 && !ids.isEmpty())
        return new Setup(stationName, ids);
      // When nothing is ticked the output warning wins, even if the name is also invalid; after
      // the warning the loop shows the form again.
      message(
          owner,
          ui(ids.isEmpty() ? (
                  "chooseAtLeastOnePrinterOutput"
              ) : "enterAStationNameOf160Characters").render(),
          ui("printStation").render(),
          JOptionPane.WARNING_MESSAGE);
    }
  }

  /**
   * Opens the invitation dialog for station, or brings the existing one forward. station is
   * dereferenced by openInvitation, so it must not be null.
   */
  static void connect(
      Component owner,
      SharedPrintAgent station,
      List<LocalStore.PrinterOutput> outputs,
      Runnable changed) {
    try {
      var current = CONNECTIONS.get(station);
      // Reuse the dialog only while its invitation is still current; otherwise
      // a fresh dialog with a new invitation replaces it.
      if (current != null && current.reusable()) {
        current.show();
        return;
      }
      // The old dialog is disposed without closing its invitation on the station, since a new
      // invitation is about to be opened.
      if (current != null) current.dismissStale();
      // If opening the invitation throws, the catch below shows the problem and no new entry is
      // put in CONNECTIONS.
      var invitation = station.openInvitation();
      var connection = new Connection(owner, station, invitation, outputs, changed);
      CONNECTIONS.put(station, connection);
      connection.show();
    } catch (IOException ex) {
      message(owner, SharedPrintText.problem(ex), ui("connectADevice"), JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Asks for a warning-style confirmation, then resets the identity in the background; changed
   * runs only if the reset succeeds.
   */
  static void resetIdentity(Component owner, SharedPrintAgent station, Runnable changed) {
    int answer =
        confirm(
            owner,
            ui("resetThisPrintStationIdentityEveryConnectedDeviceWillBe").render(),
            ui("resetPrintStationIdentity").render(),
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE);
    if (answer != JOptionPane.OK_OPTION) return;
    run(owner, station::resetIdentity, changed);
  }

  /**
   * Collects the station address, eight-digit code and device name in a modal form, then runs
   * stations.pair on a SwingWorker while a modeless progress dialog shows the verification code
   * that pair publishes.
   */
  static void connectRemote(
      Component owner, RemotePrintStations stations, String storeId, Runnable changed) {
    var address = new JTextField(28);
    address.setName("remoteStationAddress");
    LocalizedText.placeholder(address, "desktop.printStationDialogs.pasteThePrintStationAddress");
    var code = new JTextField(12);
    code.setName("remoteStationCode");
    var name = new JTextField(ui("alnomexWorkstation").render(), 24);
    name.setName("remoteStationDeviceName");

    var form = Theme.column();
    Theme.add(
        form,
        LocalizedText.text(
            Theme.label("", 12, SECONDARY, true),
            ui("sameWiFiAddress.cdc73a06")));
    Theme.gap(form, 5);
    Theme.add(form, address);
    Theme.gap(form, 12);
    Theme.add(
        form,
        LocalizedText.text(
            Theme.label("", 12, SECONDARY, true),
            ui("eightDigitCode")));
    Theme.gap(form, 5);
    Theme.add(form, code);
    Theme.gap(form, 12);
    Theme.add(
        form,
        LocalizedText.text(
            Theme.label("", 12, SECONDARY, true),
            ui("nameShownForThisWorkstation")));
    Theme.gap(form, 5);
    Theme.add(form, name);
    Theme.gap(form, 10);
    Theme.add(
        form,
        LocalizedText.copy(
            ui("openConnectADeviceOnTheOtherPrintStationFirst"),
            12,
            SECONDARY,
            false));
    if (confirm(owner, form, ui(
                "connectToAPrintStation").render(), JOptionPane.OK_CANCEL_OPTION, -1)
        != JOptionPane.OK_OPTION) return;
    // Read here as plain strings so doInBackground never has to touch Swing components from the
    // worker thread.
    String addressValue = address.getText();
    String codeValue = code.getText();
    String nameValue = name.getText();
    var window = SwingUtilities.getWindowAncestor(owner);
    var progress =
        new JDialog(
            window,
            ui("connectingToPrintStation").render(),
            Dialog.ModalityType.MODELESS);
    progress.setName("remoteStationPairingDialog");
    // The close box does nothing by itself; the window listener below cancels the worker, and the
    // dialog is disposed in done.
    progress.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    var content = Theme.column();
    content.setBorder(Theme.pad(24, 26));
    // A one-element array, so the supplier below can read whichever text process stores later and
    // render it again after a language change.
    var statusText =
        new UiText[] {ui("requestingApprovalOnThePrintStation")};
    var status =
        LocalizedText.text(Theme.label("", 13, Theme.INK, true), () -> statusText[0].render());
    status.setName("remoteStationPairingStatus");
    Theme.add(content, status);
    Theme.gap(content, 12);
    var verification = Theme.label("", 28, Theme.BLUE, true);
    verification.setName("remoteStationVerification");
    verification.setAlignmentX(JComponent.CENTER_ALIGNMENT);
    Theme.add(content, verification);
    Theme.gap(content, 8);
    Theme.add(
        content,
        LocalizedText.copy(
            ui("whenTheCodeAppearsConfirmTheSameCodeOnThe"),
            12,
            SECONDARY,
            false));
    // Starts with a no-op action; the real cancel listener is added once the worker exists.
    final var cancel =
        LocalizedText.action(
            ui("cancel"), "cancelRemoteStationPairing", false, () -> {});
    var footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    footer.setOpaque(false);
    footer.setBorder(BorderFactory.createEmptyBorder(0, 26, 20, 26));
    footer.add(cancel);
    var root = new JPanel(new BorderLayout());
    root.setOpaque(false);
    root.add(content);
    root.add(footer, BorderLayout.SOUTH);
    progress.setContentPane(root);
    progress.setSize(540, 300);
    var worker =
        new SwingWorker<RemotePrintStations.Destination, String>() {
          @Override
          protected RemotePrintStations.Destination doInBackground() throws Exception {
            // The last argument passes each value that pair reports to publish, which hands it to
            // process on the event thread, possibly in batches.
            return stations.pair(
                addressValue,
                storeId,
                nameValue,
                codeValue,
                value -> publish(value));
          }

          @Override
          protected void process(List<String> values) {
            // When several values are batched together only the newest is shown. Example:
            // ["1234","5678"] shows 5678.
            if (values.isEmpty()) return;
            verification.setText(values.get(values.size() - 1));
            statusText[0] = (ui(
                    "matchThisCodeThenApproveOnThePrintStation"));
            status.setText(statusText[0].render());
          }

          @Override
          protected void done() {
            // done runs on the event thread after success, failure or cancellation; the progress
            // dialog is disposed first so the result message is not left behind it.
            progress.dispose();
            try {
              get();
              changed.run();
              message(
                  owner,
                  ui("thisWorkstationIsConnectedToThePrintStation").render(),
                  ui("remotePrintStation").render(),
                  JOptionPane.INFORMATION_MESSAGE);
            } catch (CancellationException ignored) {
            } catch (Exception ex) {
              var cause = ex instanceof ExecutionException && ex.getCause() != null
                  ? ex.getCause()
                  : ex;
              message(
                  owner,
                  SharedPrintText.problem(cause),
                  ui("remotePrintStation"),
                  JOptionPane.ERROR_MESSAGE);
            }
          }
        };
    // cancel(true) also interrupts the worker thread; done then runs and get throws
    // CancellationException.
    cancel.addActionListener(event -> worker.cancel(true));
    progress.addWindowListener(
        new WindowAdapter() {
          @Override
          public void windowClosing(WindowEvent event) {
            worker.cancel(true);
          }
        });
    // The progress dialog is modeless, so showCentered returns at once; the outcome is handled
    // later in done.
    worker.execute();
    showCentered(progress, owner);
  }

  /**
   * Lets the user pick one approved output and sends a single connection test in the background.
   * When an earlier test is unresolved, the choice is locked and the dialog becomes a check or
   * retry of that test.
   */
  static void testRemote(
      Component owner,
      RemotePrintStations stations,
      RemotePrintStations.Destination destination,
      Runnable changed) {
    var outputs = destination.outputs();
    // Without approved outputs nothing is sent; the user is told to pair again.
    if (outputs.isEmpty()) {
      message(
          owner, ui("thisDestinationHasNoApprovedOutputsPairItAgain").render(), ui("remotePrintStation").render(), JOptionPane.WARNING_MESSAGE);
      return;
    }
    var choice = Theme.comboBox(outputs.toArray(RemotePrintStations.Output[]::new));
    choice.setName("remoteTestOutput");
    // Labels each output by purpose: the wire value "RECEIPT" shows as receipt, any other value as
    // barcode.
    Theme.labels(
        choice,
        value ->
            value instanceof RemotePrintStations.Output output
                ? ui("output", Map.of(
              "value1",
                        ui(output.purpose().equals("RECEIPT") ? "receipt" : "barcode"),
              "value2",
                        output.name())).render()
                : String.valueOf(value));
    boolean pending = stations.hasPendingTest(destination.storeId(), destination.stationId());
    // The pending output is preselected only if it is still among the approved outputs; either way
    // the box is disabled so the user cannot switch outputs.
    if (pending) {
      var pendingOutput =
          stations.pendingTestOutput(destination.storeId(), destination.stationId());
      outputs.stream()
          .filter(value -> value.id().equals(pendingOutput))
          .findFirst()
          .ifPresent(choice::setSelectedItem);
      choice.setEnabled(false);
    }
    var panel = Theme.column();
    Theme.add(
        panel,
        LocalizedText.copy(
            (
                pending
                    ? ui(
                        "aPreviousConnectionTestHasAnUnresolvedResultThisChecks")
                    : ui(
                        "thisSendsOneClearlyMarkedConnectionTestToThePhysical",
                        Map.of(
                          "value1",
                            destination.stationName()))),
            12,
            SECONDARY,
            false));
    Theme.gap(panel, 10);
    Theme.add(panel, choice);
    if (confirm(
                owner,
                panel,
                (
                    pending
                        ? ui("checkRetryRemoteTest").render()
                        : ui("printRemoteConnectionTest").render()),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE)
        != JOptionPane.OK_OPTION) return;
    var selected = (RemotePrintStations.Output) choice.getSelectedItem();
    // getSelectedItem can be null only when the box has no selection; nothing is sent then.
    if (selected == null) return;
    // On success changed runs before the message, whose title includes the job state returned by
    // test.
    WorkspaceUi.background(
        () -> stations.test(destination.storeId(), destination.stationId(), selected.id()),
        result -> {
          changed.run();
          message(
              owner,
              result.messageText(),
              ui("remotePrintStation.1dbeade7",
                  Map.of("value1",
                      SharedPrintText.jobState(result.state()))),
              JOptionPane.INFORMATION_MESSAGE);
        },
        ex -> message(owner, SharedPrintText.problem(ex), ui("remotePrintStation"), JOptionPane.ERROR_MESSAGE));
  }

  /**
   * Removes the remote station from this workstation after a warning confirmation; changed runs
   * only if forget succeeds.
   */
  static void forgetRemote(
      Component owner,
      RemotePrintStations stations,
      RemotePrintStations.Destination destination,
      Runnable changed) {
    if (confirm(
                owner,
                (
                    ui("forgetOnThisWorkstationReconnectWithANewInvitationTo",
                        Map.of("value1", destination.stationName()))
                        .render()),
                ui("forgetRemotePrintStation").render(),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE)
        != JOptionPane.OK_OPTION) return;
    run(owner, () -> stations.forget(destination.storeId(), destination.stationId()), changed);
  }

  /**
   * Edits which station outputs an already paired client may use. client is read with path, so a
   * missing allowedOutputIds gives no ticks and a missing name or clientId gives an empty string
   * rather than null.
   */
  static void editOutputs(
      Component owner,
      SharedPrintAgent station,
      List<LocalStore.PrinterOutput> stationOutputs,
      JsonNode client,
      Runnable changed) {
    var granted = new ArrayList<String>();
    client.path("allowedOutputIds").forEach(value -> granted.add(value.asText()));
    var selected = new LinkedHashMap<JCheckBox, String>();
    var panel = Theme.column();
    for (var output : stationOutputs) {
      // Only outputs currently shared by the station are offered; grants for other outputs are not
      // shown and are absent from the updated list.
      if (!station.selectedOutputIds().contains(output.id())) continue;
      var option = LocalizedText.text(new JCheckBox(), outputLabel(output));
      option.setSelected(granted.contains(output.id()));
      option.setOpaque(false);
      selected.put(option, output.id());
      Theme.add(panel, option);
      Theme.gap(panel, 7);
    }
    var rawName = client.path("name").asText("");
    // A blank client name falls back to the generic device label in the title.
    UiText clientName = rawName.isBlank() ? ui("device") : UiText.literal(rawName);
    int result =
        confirm(
            owner,
            panel,
                ui("outputsFor",
                    Map.of("value1", clientName)).render(),
            JOptionPane.OK_CANCEL_OPTION,
            -1);
    if (result != JOptionPane.OK_OPTION) return;
    var ids = selected.entrySet().stream().filter(entry -> entry.getKey().isSelected()).map(Map.Entry::getValue).toList();
    // Unlike enable, an empty choice ends the edit with a warning instead of reopening the form;
    // the grant stays unchanged.
    if (ids.isEmpty()) {
      message(
          owner, ui("chooseAtLeastOneOutput").render(), ui("connectedDevices").render(), JOptionPane.WARNING_MESSAGE);
      return;
    }
    run(owner, () -> station.updateGrant(client.path("clientId").asText(), ids), changed);
  }

  /**
   * True only when OK is pressed; Cancel or closing the window returns false.
   */
  static boolean confirmRevoke(Component owner, String deviceName) {
    return confirm(
            owner,
            (
                ui("revokeBeforeItsNextRequestTheDeviceMustPairAgain",
                    Map.of("value1", deviceName))
                    .render()),
            ui("revokeDevice").render(),
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE)
        == JOptionPane.OK_OPTION;
  }

  /**
   * RECEIPTS maps to the receipt label and every other purpose to barcode, combined with the
   * printer name.
   */
  private static UiText outputLabel(LocalStore.PrinterOutput output) {
    return ui("output",
            Map.of(
                "value1",
                ui(output.purpose() == PrinterPurpose.RECEIPTS ? "receipt" : "barcode"),
                "value2",
                output.printer()));
  }

  /**
   * Adapts a void IoAction to the value-returning task WorkspaceUi.background expects by returning
   * null. changed runs only on success; any failure shows an error titled with the print station
   * label.
   */
  private static void run(Component owner, IoAction action, Runnable changed) {
    WorkspaceUi.background(
        () -> {
          action.run();
          return null;
        },
        ignored -> changed.run(),
        ex -> message(owner, SharedPrintText.problem(ex), ui("printStation"), JOptionPane.ERROR_MESSAGE));
  }

  /**
   * True only when the station still has a live invitation whose expiry is strictly in the future
   * and whose id matches the candidate. Example: expiresAt equal to the current time already
   * counts as not current.
   */
  static boolean invitationIsCurrent(SharedPrintAgent station, SharedPrintAgent.Invitation candidate) {
    var live = station.invitation();
    return live != null
        && live.expiresAt() > System.currentTimeMillis()
        && live.id().equals(candidate.id());
  }

  /**
   * Owns one modeless invitation dialog. A 750 ms timer repeatedly calls refresh to update the
   * countdown and the pending requests, and the closed flag makes close and dismissStale run their
   * teardown at most once.
   */
  private static final class Connection {
    private final SharedPrintAgent station;
    private final SharedPrintAgent.Invitation invitation;
    private final List<LocalStore.PrinterOutput> outputs;
    private final Runnable changed;
    private final JDialog dialog;
    private final JPanel requests = Theme.column();
    private final JLabel expires = Theme.label("", 12, SECONDARY, false);
    /**
     * Kept in a field so the localized supplier bound to expires can render the latest countdown
     * again after a language change.
     */
    private UiText expiresText;
    private final Timer timer;
    private boolean closed;
    /**
     * Key of the last rendered request list; it starts null, so the first refresh always builds
     * the cards.
     */
    private String shownRequests;

    Connection(
        Component owner,
        SharedPrintAgent station,
        SharedPrintAgent.Invitation invitation,
        List<LocalStore.PrinterOutput> outputs,
        Runnable changed) {
      // Must be set before the text binding below reads it through the supplier.
      this.expiresText = ui("invitationExpired");
      this.station = station;
      this.invitation = invitation;
      // Copied so later changes to the caller's list cannot alter the choices offered in approve.
      this.outputs = List.copyOf(outputs);
      this.changed = changed;
      var window = SwingUtilities.getWindowAncestor(owner);
      dialog =
          new JDialog(
                  window,
                  ui("connectTo",
                      Map.of("value1", station.name())).render(),
                  Dialog.ModalityType.MODELESS);
      dialog.setName("connectPrintDeviceDialog");
      dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      expires.setName("printStationInvitationExpiry");
      LocalizedText.text(expires, () -> expiresText.render());

      var invitationPanel = Theme.column();
      // The QR code is shown only when the station has a LAN address; otherwise a warning points
      // to the browser option.
      if (!station.lanAddress().isBlank()) {
        var qr =
            new JLabel(
                new ImageIcon(qr(invitation.qr(station, station.lanAddress()), 210)));
        qr.setName("printStationInvitationQr");
        qr.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        Theme.add(invitationPanel, qr);
        Theme.gap(invitationPanel, 10);
        var scan =
            LocalizedText.text(
                Theme.label("", 14, Theme.INK, true),
                ui("scanWithAlnomexMobile"));
        scan.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        Theme.add(invitationPanel, scan);
        Theme.gap(invitationPanel, 9);
      } else {
        var unavailable =
            LocalizedText.text(
                Theme.label("", 14, Theme.color(ColorToken.WARNING), true),
                ui("sameWiFiConnectionIsUnavailable"));
        unavailable.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        Theme.add(invitationPanel, unavailable);
        Theme.gap(invitationPanel, 8);
        Theme.add(
            invitationPanel,
            LocalizedText.copy(
                ui("youCanStillConnectABrowserOnThisComputerCheck"),
                12,
                SECONDARY,
                false));
        Theme.gap(invitationPanel, 9);
      }
      expires.setAlignmentX(JComponent.CENTER_ALIGNMENT);
      Theme.add(invitationPanel, expires);

      var approvalPanel = Theme.column();
      approvalPanel.setName("printStationPairingApprovalPanel");
      Theme.add(
          approvalPanel,
          LocalizedText.text(
              Theme.label("", 16, Theme.INK, true),
              ui("waitingForADevice")));
      Theme.gap(approvalPanel, 6);
      Theme.add(
          approvalPanel,
          LocalizedText.copy(
              ui("keepThisWindowOpenConfirmThatTheVerificationCodeMatches"),
              12,
              SECONDARY,
              false));
      Theme.gap(approvalPanel, 10);
      requests.setName("printStationPairingRequests");
      Theme.add(approvalPanel, requests);
      Theme.gap(approvalPanel, 16);
      final var separator = new JSeparator();
      separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
      Theme.add(approvalPanel, separator);
      Theme.gap(approvalPanel, 14);
      Theme.add(
          approvalPanel,
          LocalizedText.text(
              Theme.label("", 13, Theme.INK, true),
              ui("connectionDetails")));
      Theme.gap(approvalPanel, 9);
      // The copy button is offered only when a LAN address exists; otherwise the row shows the
      // unavailable text.
      Theme.add(
          approvalPanel,
          valueRow(
              ui("sameWiFiAddress"),
              station.lanAddress().isBlank()
                  ? ui("unavailableOnThisNetwork").render()
                  : station.lanAddress(),
              !station.lanAddress().isBlank()));
      Theme.gap(approvalPanel, 7);
      Theme.add(
          approvalPanel,
          valueRow(
              ui("manualCode"),
              formatCode(invitation.manualCode()),
              true));
      Theme.gap(approvalPanel, 7);
      Theme.add(
          approvalPanel,
          valueRow(
              ui("thisDeviceBrowser"),
              browserUrl(station),
              true));

      // The body scrolls so the connection details stay reachable on short displays.
      var content = new PairingBody(invitationPanel, approvalPanel);
      content.setBorder(Theme.pad(22, 24));
      var close =
          LocalizedText.action(
              ui("closeInvitation"),
              "closePrintInvitation",
              false,
              this::close);
      var scroll = Theme.scroll(content);
      scroll.setName("printStationInvitationScroll");
      var footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
      footer.setOpaque(false);
      footer.setBorder(BorderFactory.createEmptyBorder(10, 24, 18, 24));
      footer.add(close);
      var root = new JPanel(new BorderLayout());
      root.setOpaque(false);
      root.add(scroll);
      root.add(footer, BorderLayout.SOUTH);
      // Rebuilds the window title on language change, since setTitle above only rendered it once.
      LocalizedText.bind(root, "dialogTitle", () -> dialog.setTitle(ui("connectTo", Map.of("value1", station.name())).render()));
      dialog.setContentPane(root);
      // Initial size only; showCentered shrinks it to fit smaller screens.
      dialog.setSize(900, 640);
      dialog.addWindowListener(
          new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
              close();
            }
          });
      // Created but not started; show starts it. The direct refresh call fills the countdown and
      // request list before the dialog first appears.
      timer = new Timer(750, event -> refresh());
      refresh();
    }

    /**
     * Reusable only while the dialog is not disposed and its invitation is still the station's
     * current, unexpired one.
     */
    boolean reusable() {
      return dialog.isDisplayable() && invitationIsCurrent(station, invitation);
    }

    /**
     * Unlike close, it leaves the station's invitation open and does not run changed; connect uses
     * it when a new invitation replaces this dialog.
     */
    void dismissStale() {
      if (closed) return;
      closed = true;
      timer.stop();
      dialog.dispose();
      // Removes the entry only if it still points here, so a newer Connection for the same station
      // is never dropped.
      if (CONNECTIONS.get(station) == this) CONNECTIONS.remove(station);
    }

    void show() {
      // Restarts polling on every show, since refresh stops the timer once the invitation has
      // expired with no requests left.
      timer.start();
      if (dialog.isShowing()) {
        dialog.toFront();
        dialog.requestFocus();
      } else {
        // The first show centres the dialog on its owner window's screen; later calls only raise
        // and focus it.
        showCentered(dialog, dialog.getOwner());
      }
    }

    private void refresh() {
      // Rounds up to whole seconds and clamps at zero, so 0 appears only once the invitation has
      // actually expired. Example: 61500 ms left gives (61500 + 999) / 1000 = 62, shown with
      // minutes 1 and seconds "02".
      long seconds =
          Math.max(0, (invitation.expiresAt() - System.currentTimeMillis() + 999) / 1000);
      expiresText = seconds == 0
          ? ui("invitationExpired")
          : ui("expiresInD02d",
              Map.of("value1", seconds / 60, "value2", String.format("%02d", seconds % 60)));
      expires.setText(expiresText.render());
      // The request cards are rebuilt only when the pending requests or the expiry state change, so
      // buttons keep their focus and clicks between ticks.
      var pending = station.pending();
      // The key combines the expiry state with each request's id and code, e.g. "false:[r1/1234]";
      // a change in either one triggers a rebuild.
      var key = (seconds == 0) + ":" + pending.stream().map(r -> r.id() + "/" + r.code()).toList();
      if (!key.equals(shownRequests)) {
        shownRequests = key;
        requests.removeAll();
        // With no requests the hint depends on expiry: before it, the code will appear here; after
        // it, a new invitation is needed.
        if (pending.isEmpty())
          Theme.add(
              requests,
              LocalizedText.copy(
                  (
                      ui(seconds == 0
                          ? (
                              "createANewInvitationToConnectAnotherDevice"
                          )
                          : "theRequestAndVerificationCodeWillAppearHere")),
                  12,
                  SECONDARY,
                  false));
        else for (var request : pending) Theme.add(requests, pending(request));
        requests.revalidate();
        requests.repaint();
      }
      // Requests still pending after expiry keep the timer running so the list keeps updating
      // until they are answered.
      if (seconds == 0 && pending.isEmpty()) timer.stop();
    }

    /**
     * Builds one request card showing the device name, its type with underscores as spaces, and
     * the verification code. Deny declines at once; Approve opens the output chooser.
     */
    private JComponent pending(SharedPrintAgent.Pending request) {
      var card = new JPanel(new BorderLayout(0, 9));
      card.setOpaque(false);
      card.setBorder(Theme.pad(9, 0));
      var words = Theme.column();
      Theme.add(
          words,
          LocalizedText.text(
              Theme.label("", 13, Theme.INK, true),
              ui("requestIdentity",
                  Map.of("value1", request.name(),
                      "value2", request.type().replace('_', ' ')))));
      Theme.gap(words, 4);
      Theme.add(
          words,
          LocalizedText.text(
              Theme.label("", 14, Theme.BLUE, true),
              ui("confirmOnBothDevices",
                  Map.of("value1", request.code()))));
      card.add(words, BorderLayout.CENTER);
      var actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
      actions.setOpaque(false);
      actions.add(
          LocalizedText.action(
              ui("deny"),
              "denyPairing-" + request.id(),
              false,
              () -> {
                // Runs directly on the event thread, not through run; the refresh that follows
                // updates the cards at once instead of waiting for the next tick.
                station.decline(request.id());
                refresh();
              }));
      actions.add(
          LocalizedText.action(
              ui("approve"),
              "approvePairing-" + request.id(),
              true,
              () -> approve(request)));
      card.add(actions, BorderLayout.SOUTH);
      return card;
    }

    /**
     * Asks which outputs to grant, offering only outputs the station shares whose wire purpose the
     * device requested, all ticked by default. If none match, the list is empty and OK only
     * produces a warning.
     */
    private void approve(SharedPrintAgent.Pending request) {
      var choices = new LinkedHashMap<JCheckBox, String>();
      var panel = Theme.column();
      Theme.add(
          panel,
          LocalizedText.text(
              Theme.label("", 14, Theme.INK, true),
              ui("requestIdentity",
                  Map.of("value1", request.name(),
                      "value2", request.type().replace('_', ' ')))));
      Theme.gap(panel, 5);
      Theme.add(
          panel,
          LocalizedText.copy(
              ui("claimedStoreIdVerification",
                  Map.of(
                    "value1",
                      request.store(),
                    "value2",
                      request.code())),
              12,
              SECONDARY,
              false));
      Theme.gap(panel, 9);
      Theme.add(
          panel,
          LocalizedText.copy(
              ui("onlyGrantTheOutputsThisDeviceShouldUse"),
              12,
              SECONDARY,
              false));
      Theme.gap(panel, 9);
      for (var output : outputs) {
        if (!station.selectedOutputIds().contains(output.id())) continue;
        if (!request.requestedPurposes().contains(output.wirePurpose())) continue;
        var option = LocalizedText.text(new JCheckBox(), outputLabel(output));
        option.setSelected(true);
        option.setOpaque(false);
        choices.put(option, output.id());
        Theme.add(panel, option);
        Theme.gap(panel, 7);
      }
      // Owned by the invitation dialog so it is centred on that dialog's screen.
      int answer =
          confirm(
              dialog,
              panel,
              ui("approve.58f10615", Map.of("value1", request.name())).render(),
              JOptionPane.OK_CANCEL_OPTION,
              -1);
      // Cancelling leaves the request pending, so it stays in the list.
      if (answer != JOptionPane.OK_OPTION) return;
      var ids = choices.entrySet().stream().filter(entry -> entry.getKey().isSelected()).map(Map.Entry::getValue).toList();
      if (ids.isEmpty()) {
        message(
            dialog,
            ui("chooseAtLeastOneOutput").render(),
            ui("approveDevice").render(),
            JOptionPane.WARNING_MESSAGE);
        return;
      }
      // Approval runs in the background; on success changed runs first, then refresh removes or
      // updates the card.
      run(
          dialog,
          () -> station.approve(request.id(), ids),
          () -> {
            changed.run();
            refresh();
          });
    }

    /**
     * Ends this invitation: stops polling, closes the station's invitation only if it is still
     * this one, so an older dialog cannot cancel a newer invitation, then disposes, unregisters
     * and runs changed.
     */
    private void close() {
      if (closed) return;
      closed = true;
      timer.stop();
      var live = station.invitation();
      if (live != null && live.id().equals(invitation.id())) station.closeInvitation();
      dialog.dispose();
      if (CONNECTIONS.get(station) == this) CONNECTIONS.remove(station);
      changed.run();
    }
  }

  /**
   * Lays out the invitation and approval panels side by side, or stacks them when narrower than
   * PAIRING_STACK_WIDTH. As a Scrollable it follows the viewport's width and keeps its own height,
   * so it narrows with the dialog and scrolls vertically.
   */
  private static final class PairingBody extends JPanel implements Scrollable {
    private final JComponent invitation;
    private final JComponent approval;
    private boolean stacked;

    PairingBody(JComponent invitation, JComponent approval) {
      this.invitation = invitation;
      this.approval = approval;
      setOpaque(false);
      addComponentListener(
          new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
              // Example: a width of 600 stacks the panels, and 700 places them side by side again.
              arrange(getWidth() < PAIRING_STACK_WIDTH);
            }
          });
      arrange(false);
    }

    private void arrange(boolean shouldStack) {
      // Rebuilds only when the mode changes; the first call always proceeds because no children
      // have been added yet.
      if (getComponentCount() > 0 && stacked == shouldStack) return;
      stacked = shouldStack;
      removeAll();
      setLayout(new GridBagLayout());
      var constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      // Side by side, the invitation column takes no extra width and the approval column gets all
      // of it; stacked, both stretch to full width.
      constraints.weightx = stacked ? 1 : 0;
      // The gap between the panels moves with the layout: 22 px below the invitation when stacked,
      // 28 px to its right otherwise.
      constraints.insets =
          stacked ? new Insets(0, 0, 22, 0) : new Insets(0, 0, 0, 28);
      add(invitation, constraints);

      constraints.gridx = stacked ? 0 : 1;
      constraints.gridy = stacked ? 1 : 0;
      constraints.weightx = 1;
      // The approval panel takes any extra height, which keeps both panels pinned to the top.
      constraints.weighty = 1;
      constraints.insets = new Insets(0, 0, 0, 0);
      constraints.fill = GridBagConstraints.HORIZONTAL;
      add(approval, constraints);
      revalidate();
      repaint();
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(
        Rectangle visible, int orientation, int direction) {
      return 24;
    }

    @Override
    public int getScrollableBlockIncrement(
        Rectangle visible, int orientation, int direction) {
      // A page scroll moves one visible height minus 48 px, never less than 24. Example: a 500 px
      // viewport pages by 452.
      return Math.max(24, visible.height - 48);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
      // Tracking the width rules out horizontal scrolling and makes resize events carry the
      // dialog's real width to arrange.
      return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
      // Keep the preferred height so the content scrolls vertically.
      return false;
    }
  }

  /**
   * Builds a caption-and-value row with an optional copy button. The button copies the value with
   * all spaces removed, e.g. "1234 5678" becomes "12345678", and its name comes from the caption
   * key with dots turned into dashes.
   */
  private static JPanel valueRow(UiText title, String value, boolean copy) {
    var row = new JPanel(new BorderLayout(12, 0));
    row.setOpaque(false);
    var words = Theme.column();
    Theme.add(
        words,
        LocalizedText.text(Theme.label("", 11, SECONDARY, true), title));
    Theme.gap(words, 3);
    var displayedValue = Theme.label(value, 13, Theme.INK, false);
    // The tooltip shows the full value when the label is narrowed and cuts it off.
    displayedValue.setToolTipText(value);
    // A zero minimum width lets the value shrink so the copy button stays
    // visible in narrow dialogs.
    displayedValue.setMinimumSize(
        new Dimension(0, displayedValue.getPreferredSize().height));
    Theme.add(words, displayedValue);
    words.setMinimumSize(new Dimension(0, words.getPreferredSize().height));
    row.add(words);
    if (copy) {
      var action =
          LocalizedText.action(
              ui("copy"),
              "copy-" + title.key().replace('.', '-'),
              false,
              () ->
                  Toolkit.getDefaultToolkit()
                      .getSystemClipboard()
                      .setContents(
                          new StringSelection(value.replace(" ", "")), null));
      action.setPreferredSize(new Dimension(82, 38));
      row.add(action, BorderLayout.EAST);
    }
    // The row is at least 42 px high, and its maximum height matches that, so extra vertical space
    // goes to other rows.
    row.setMinimumSize(new Dimension(0, Math.max(42, row.getPreferredSize().height)));
    row.setMaximumSize(new Dimension(Integer.MAX_VALUE, Math.max(42, row.getPreferredSize().height)));
    return row;
  }

  /**
   * Splits an eight-character code into two groups of four, e.g. "12345678" to "1234 5678"; other
   * lengths are returned unchanged.
   */
  private static String formatCode(String code) {
    return code.length() == 8 ? code.substring(0, 4) + " " + code.substring(4) : code;
  }

  /**
   * Builds the browser pairing link: the station address plus "/connect#" and the encoded JSON
   * object holding the store id. If serialization fails, the link falls back to "/connect" without
   * that context.
   */
  static String browserUrl(SharedPrintAgent station) {
    try {
      var context = Json.MAPPER.createObjectNode().put("storeId", station.storeId());
      return station.address()
          + "/connect#"
          + SharedPrintCrypto.encode(Json.MAPPER.writeValueAsBytes(context));
    } catch (IOException ex) {
      return station.address() + "/connect";
    }
  }

  /**
   * Shows a modal text-input prompt and returns the entered value as a String, or null when the
   * user cancels or closes it, because the input value then stays UNINITIALIZED_VALUE.
   */
  static String input(Component owner, Object prompt, String title, Object initialValue) {
    var pane = new JOptionPane(prompt, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
    pane.setWantsInput(true);
    pane.setInitialSelectionValue(initialValue);
    var dialog = pane.createDialog(owner, title);
    // createDialog returns a modal dialog, so this blocks until the user closes it and the input
    // value is read afterwards.
    showCentered(dialog, owner);
    Object value = pane.getInputValue();
    dialog.dispose();
    return value == JOptionPane.UNINITIALIZED_VALUE ? null : String.valueOf(value);
  }

  /**
   * Returns the option the user picked, or CLOSED_OPTION when the window is closed and the value
   * is not an Integer. Callers pass -1, the value of JOptionPane.PLAIN_MESSAGE, for dialogs
   * without an icon.
   */
  private static int confirm(
      Component owner, Object content, String title, int optionType, int messageType) {
    var pane =
        new JOptionPane(boundedContent(owner, content), messageType, optionType);
    var dialog = pane.createDialog(owner, title);
    showCentered(dialog, owner);
    Object value = pane.getValue();
    dialog.dispose();
    return value instanceof Integer result ? result : JOptionPane.CLOSED_OPTION;
  }

  /**
   * Shows a modal dialog with a single OK button; what the user clicks is ignored.
   */
  private static void message(
      Component owner, Object content, String title, int messageType) {
    var pane = new JOptionPane(boundedContent(owner, content), messageType, JOptionPane.DEFAULT_OPTION);
    var dialog = pane.createDialog(owner, title);
    showCentered(dialog, owner);
    dialog.dispose();
  }

  /**
   * Renders the UiText content as 13 px copy and renders the title once, so the open message keeps
   * the language it was created in.
   */
  private static void message(Component owner, UiText content, UiText title, int messageType) {
    message(owner, LocalizedText.copy(content, 13, Theme.INK, false), title.render(), messageType);
  }

  /**
   * Wraps a Swing component in a vertical-only scroll pane capped to the usable screen. Example: a
   * 1920x1040 area allows at most 1802x842, so a 400x900 panel gets a 418x842 viewport.
   */
  private static Object boundedContent(Component owner, Object content) {
    // Strings and other plain values go to JOptionPane unchanged, and a component that is already
    // a scroll pane is not wrapped again.
    if (!(content instanceof JComponent component) || content instanceof JScrollPane) {
      return content;
    }
    var screen = usableScreen(owner);
    var preferred = component.getPreferredSize();
    int maximumWidth = Math.max(280, screen.width - DIALOG_SCREEN_GAP * 2 - 70);
    int maximumHeight = Math.max(160, screen.height - DIALOG_SCREEN_GAP * 2 - OPTION_PANE_OVERHEAD);
    var scroll = new JScrollPane(component);
    scroll.setBorder(null);
    scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scroll.getVerticalScrollBar().setUnitIncrement(14);
    scroll.setPreferredSize(
        new Dimension(
            Math.min(preferred.width + 18, maximumWidth),
            Math.min(preferred.height + 12, maximumHeight)));
    return scroll;
  }

  /**
   * Clamps the dialog to the usable screen minus the gap (at least 320x240) and centres it there.
   * Example: a 900-wide dialog on a 1366-wide area sits 233 px from its left edge. For modal
   * dialogs setVisible blocks until they close.
   */
  private static void showCentered(JDialog dialog, Component owner) {
    var screen = usableScreen(owner);
    int maximumWidth = Math.max(320, screen.width - DIALOG_SCREEN_GAP * 2);
    int maximumHeight = Math.max(240, screen.height - DIALOG_SCREEN_GAP * 2);
    int width = Math.min(dialog.getWidth(), maximumWidth);
    int height = Math.min(dialog.getHeight(), maximumHeight);
    if (width != dialog.getWidth() || height != dialog.getHeight()) {
      dialog.setSize(width, height);
    }
    dialog.setLocation(
        screen.x + Math.max(0, (screen.width - width) / 2),
        screen.y + Math.max(0, (screen.height - height) / 2));
    dialog.setVisible(true);
  }

  /**
   * Uses the owner's screen, or the default screen when there is no owner or configuration, and
   * removes the system insets. Example: 1920x1080 bounds with a 40 px bottom inset give a
   * 1920x1040 area.
   */
  private static Rectangle usableScreen(Component owner) {
    var configuration = owner == null ? null : owner.getGraphicsConfiguration();
    if (configuration == null) {
      configuration =
          GraphicsEnvironment.getLocalGraphicsEnvironment()
              .getDefaultScreenDevice()
              .getDefaultConfiguration();
    }
    var screen = new Rectangle(configuration.getBounds());
    var insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
    screen.x += insets.left;
    screen.y += insets.top;
    screen.width -= insets.left + insets.right;
    screen.height -= insets.top + insets.bottom;
    return screen;
  }

  private static UiText ui(String suffix) {
    return UiText.key(PREFIX + suffix);
  }

  private static UiText ui(String suffix, Map<String, ?> values) {
    return UiText.key(PREFIX + suffix, values);
  }

  /**
   * Encodes value with medium error correction and a 3-module margin, then paints each module with
   * the fixed document ink and paper colours. Any encoding failure becomes an
   * IllegalStateException carrying a localized message.
   */
  private static BufferedImage qr(String value, int size) {
    try {
      var matrix =
          new QRCodeWriter()
              .encode(
                  value,
                  BarcodeFormat.QR_CODE,
                  size,
                  size,
                  Map.of(
                      EncodeHintType.ERROR_CORRECTION,
                      ErrorCorrectionLevel.M,
                      EncodeHintType.MARGIN,
                      3));
      var image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < size; y++) {
        for (int x = 0; x < size; x++) {
          image.setRGB(
              x,
              y,
              matrix.get(x, y)
                  ? Theme.fixed(FixedColorToken.DOCUMENT_INK).getRGB()
                  : Theme.fixed(FixedColorToken.DOCUMENT_PAPER).getRGB());
        }
      }
      return image;
    } catch (Exception ex) {
      throw new IllegalStateException(
          (ui("theConnectionQrCodeCouldNotBeCreated").render()), ex);
    }
  }
}
