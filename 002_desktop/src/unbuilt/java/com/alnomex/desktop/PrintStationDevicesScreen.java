/*
 * Shows a print station's status and the devices approved to print through it, with actions to
 * connect, edit, revoke devices and reset the station identity. While the panel is showing, a
 * Swing timer polls the station. refresh builds a text signature from the station state, client
 * list, notice and problem, and rebuilds the content only when that signature changes. rebuild
 * empties the scrolling column and refills it with banners, the station card, the device list and
 * the identity card, keeping the scroll position. Dialog and background callbacks report back by
 * setting notice or problem and then calling refresh.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.HierarchyEvent;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Devices which may request printing on this station. */
final class PrintStationDevicesScreen extends JPanel {
    private static final Color EDGE = Theme.color(ColorToken.PRINT_EDGE);
    private static final Color SOFT = Theme.color(ColorToken.PRINT_SOFT);
    private static final Color SECONDARY = Theme.color(ColorToken.PRINT_TEXT_SECONDARY);
    /**
     * Formats epoch-millisecond timestamps in the computer's default time zone as day, short
     * month, year and 24-hour time.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm").withZone(ZoneId.systemDefault());
    /**
     * outputs names each device's granted outputs and is handed to the connect and edit dialogs.
     */
    private final SharedPrintAgent station; private final List<LocalStore.PrinterOutput> outputs; private final Runnable back;
    private final JPanel body = Theme.column(); private final WorkspaceUi.WidthPanel holder = new WorkspaceUi.WidthPanel(); private final JScrollPane scrolling = Theme.scroll(holder);
    /**
     * notice and problem hold the current success and warning messages. rendered is the last
     * signature that was built from, so setting it to empty forces the next refresh to rebuild.
     */
    private final Timer timer; private String notice = "", problem = "", rendered = "";

    PrintStationDevicesScreen(SharedPrintAgent station, List<LocalStore.PrinterOutput> outputs, Runnable back) {
        // List.copyOf gives an unmodifiable copy and throws on a null list or a null element.
        super(new BorderLayout()); this.station = station; this.outputs = List.copyOf(outputs); this.back = back;
        setName("printStationDevicesWorkspace"); setBackground(Theme.color(ColorToken.PRINT_CANVAS));
        JPanel header = Theme.panel(new BorderLayout(18, 0)); header.setBorder(Theme.pad(22, 32));
        header.add(WorkspaceUi.action("←  Back to Printers", "printStationDevicesBack", false, back), BorderLayout.WEST);
        JPanel copy = Theme.column(); Theme.add(copy, Theme.label("Connected devices", 28, Theme.INK, true)); Theme.gap(copy, 6);
        Theme.add(copy, Theme.label(station.name() + "  ·  Print Station access", 13, SECONDARY, false)); header.add(copy);
        JButton refresh = WorkspaceUi.action("Refresh", "refreshPrintDevices", false, this::refresh); refresh.setIcon(new Theme.Glyph("refresh", 16, SECONDARY));
        refresh.setPreferredSize(new Dimension(122, 46)); header.add(refresh, BorderLayout.EAST); add(header, BorderLayout.NORTH);
        holder.setBorder(Theme.pad(0, 32)); holder.add(body, BorderLayout.NORTH); scrolling.setName("printStationDevicesScroll"); add(scrolling);
        // javax.swing.Timer fires on the event dispatch thread, so refresh can change components
        // directly every 2.5 seconds.
        timer = new Timer(2500, e -> refresh());
        // Only SHOWING_CHANGED events are handled. Becoming visible starts polling and refreshes
        // at once, and becoming hidden stops the timer so a closed screen stops querying the
        // station.
        addHierarchyListener(event -> { if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0) return; if (isShowing()) { timer.start(); refresh(); } else timer.stop(); });
        // This first build leaves rendered empty, so the first refresh after the panel appears
        // rebuilds once more from fresh state.
        rebuild(station.clients());
    }

    void refresh() {
        // The list's text includes each client's JSON. Any changed client field, such as
        // lastSeenAt, therefore alters the signature. For example, an enabled station with two
        // shared outputs and no messages yields "true:…:…:2:[…]::".
        List<JsonNode> clients = station.clients(); String next = station.enabled() + ":" + station.address() + ":" + station.lanAddress() + ":" + station.selectedOutputIds().size() + ":" + clients + ":" + notice + ":" + problem;
        if (next.equals(rendered)) return; rendered = next; rebuild(clients);
    }

    private void rebuild(List<JsonNode> clients) {
        // The view position is taken before the children are removed so the rebuilt content can be
        // shown at the same place.
        Point position = scrolling.getViewport().getViewPosition(); body.removeAll();
        if (!notice.isBlank()) { block(banner(notice, Theme.color(ColorToken.SUCCESS_BACKGROUND), Theme.color(ColorToken.SUCCESS))); Theme.gap(body, 16); }
        if (!problem.isBlank()) { block(banner(problem, Theme.color(ColorToken.WARNING_BACKGROUND), Theme.color(ColorToken.WARNING))); Theme.gap(body, 16); }
        block(stationCard(clients.size())); Theme.gap(body, 20);
        JPanel list = card(); JPanel heading = Theme.panel(new BorderLayout(12, 0)); JPanel copy = Theme.column();
        Theme.add(copy, Theme.label("Approved devices", 19, Theme.INK, true)); Theme.gap(copy, 6);
        Theme.add(copy, WorkspaceUi.copy("Only these devices may request printing from this station. Access is limited to their approved outputs.", 12, SECONDARY));
        // The count reads "1 DEVICE" for one client and "N DEVICES" otherwise, in the secondary
        // colour when there are none.
        heading.add(copy); JLabel count = badge(clients.size() + (clients.size() == 1 ? " DEVICE" : " DEVICES"), clients.isEmpty() ? SECONDARY : Theme.GREEN);
        count.setName("connectedDeviceCount"); heading.add(count, BorderLayout.EAST); Theme.add(list, heading); Theme.gap(list, 18);
        if (clients.isEmpty()) Theme.add(list, empty());
        else for (JsonNode client : clients) { Theme.add(list, device(client)); Theme.gap(list, 12); }
        block(list); Theme.gap(body, 20); block(danger()); Theme.gap(body, 28); body.revalidate(); body.repaint();
        // Deferring the restore lets the revalidation queued above lay out the new content before
        // the old position is applied.
        SwingUtilities.invokeLater(() -> scrolling.getViewport().setViewPosition(position));
    }

    private JPanel stationCard(int deviceCount) {
        JPanel card = card(); card.setLayout(new BorderLayout(18, 12));
        JPanel copy = Theme.column(); JPanel nameLine = Theme.panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        nameLine.add(Theme.label(station.name(), 18, Theme.INK, true)); nameLine.add(Box.createHorizontalStrut(12));
        nameLine.add(badge(station.enabled() ? "READY" : "PAUSED", station.enabled() ? Theme.GREEN : SECONDARY)); Theme.add(copy, nameLine); Theme.gap(copy, 9);
        // A blank address is shown as still starting, and a blank LAN address as unavailable on
        // this network.
        String local = station.address().isBlank() ? "Starting" : station.address();
        String lan = station.lanAddress().isBlank() ? "Unavailable on this network" : station.lanAddress();
        Theme.add(copy, WorkspaceUi.copy("This computer  ·  " + local + "\nSame Wi-Fi  ·  " + lan + "\nConnected devices  ·  " + deviceCount + "     Shared outputs  ·  " + station.selectedOutputIds().size(), 12, SECONDARY));
        card.add(icon(), BorderLayout.WEST); card.add(copy);
        JPanel actions = Theme.panel(new GridLayout(2, 1, 0, 8));
        // The dialog is given refresh so the list updates once a device has been connected.
        actions.add(WorkspaceUi.action("Connect a device", "connectPrintDeviceFromDevices", true, () -> PrintStationDialogs.connect(this, station, outputs, this::refresh)));
        actions.add(WorkspaceUi.action("Back to Printers", "printStationDevicesBackSecondary", false, back));
        // A GridBagLayout holder keeps the two buttons at their preferred size, centred, instead
        // of letting BorderLayout.EAST stretch them to the card's height.
        JPanel holder = Theme.panel(new GridBagLayout()); holder.add(actions); card.add(holder, BorderLayout.EAST); return card;
    }

    private JComponent empty() {
        JPanel value = new Theme.Rounded(SOFT, Theme.color(ColorToken.PRINT_ROW_EDGE), 14); value.setName("printStationDevicesEmpty"); value.setLayout(new BorderLayout(16, 8)); value.setBorder(Theme.pad(22, 22));
        JPanel copy = Theme.column(); Theme.add(copy, Theme.label("No connected devices", 15, Theme.INK, true)); Theme.gap(copy, 6);
        Theme.add(copy, WorkspaceUi.copy("Create a five-minute invitation, then scan its QR code or enter its address and code on the nearby device.", 12, SECONDARY));
        value.add(copy); value.add(WorkspaceUi.action("Connect a device", "connectFirstPrintDevice", true, () -> PrintStationDialogs.connect(this, station, outputs, this::refresh)), BorderLayout.EAST); return value;
    }

    private JComponent device(JsonNode client) {
        String id = client.path("clientId").asText(), name = client.path("name").asText("Device");
        JPanel row = new Theme.Rounded(SOFT, Theme.color(ColorToken.PRINT_ROW_EDGE), 14); row.setName("connectedDevice-" + id);
        row.setLayout(new BorderLayout(14, 10)); row.setBorder(Theme.pad(16, 18));
        JPanel copy = Theme.column(); Theme.add(copy, Theme.label(name, 15, Theme.INK, true)); Theme.gap(copy, 5);
        // Missing timestamps read as 0.
        long approved = client.path("approvedAt").asLong(), seen = client.path("lastSeenAt").asLong();
        String type = client.path("type").asText("Device").replace('_', ' ');
        // A zero lastSeenAt reads "Not used yet". A zero approvedAt goes through when and reads
        // "Approved locally".
        Theme.add(copy, WorkspaceUi.copy(type + "  ·  Approved " + when(approved) + "  ·  " + (seen == 0 ? "Not used yet" : "Last used " + when(seen)), 11, SECONDARY));
        Theme.gap(copy, 11); Theme.add(copy, Theme.label("Approved printer outputs", 11, SECONDARY, true)); Theme.gap(copy, 4); Theme.add(copy, WorkspaceUi.copy(grants(client), 12, Theme.INK));
        row.add(copy); JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        // The callback sets a success notice and clears any problem. The notice is part of the
        // signature, so refresh rebuilds without resetting rendered.
        actions.add(WorkspaceUi.action("Edit outputs", "deviceOutputs-" + id, false, () -> PrintStationDialogs.editOutputs(this, station, outputs, client, () -> { notice = "Printer access updated for " + name + "."; problem = ""; refresh(); })));
        actions.add(WorkspaceUi.action("Revoke", "revokeDevice-" + id, false, () -> revoke(client))); row.add(actions, BorderLayout.SOUTH); return row;
    }

    private String grants(JsonNode client) {
        // Output ids are mapped to labels such as "Receipt · <printer>". Any purpose other than
        // RECEIPTS is labelled Barcode.
        Map<String, String> names = new LinkedHashMap<>(); for (LocalStore.PrinterOutput output : outputs) names.put(output.id(), (output.purpose() == PrinterPurpose.RECEIPTS ? "Receipt" : "Barcode") + " · " + output.printer());
        // An id absent from outputs shows as "Unavailable output". A missing allowedOutputIds
        // field yields no entries and the "No outputs approved" text.
        ArrayList<String> values = new ArrayList<>(); client.path("allowedOutputIds").forEach(id -> values.add(names.getOrDefault(id.asText(), "Unavailable output")));
        return values.isEmpty() ? "No outputs approved" : String.join("\n", values);
    }

    private void revoke(JsonNode client) {
        String name = client.path("name").asText("this device"); if (!PrintStationDialogs.confirmRevoke(this, name)) return;
        // The revoke runs through WorkspaceUi.background, and either outcome clears rendered to
        // force a rebuild. This matters when the message repeats, for example when a second device
        // with the same name is revoked and the notice text does not change. A failure without a
        // message falls back to a generic text.
        WorkspaceUi.background(() -> { station.revoke(client.path("clientId").asText()); return null; }, ignored -> { notice = name + " was revoked."; problem = ""; rendered = ""; refresh(); }, error -> { problem = error.getMessage() == null ? "Could not revoke " + name + "." : error.getMessage(); notice = ""; rendered = ""; refresh(); });
    }

    private JPanel danger() {
        JPanel value = card(); Theme.add(value, Theme.label("Station identity", 18, Theme.color(ColorToken.DANGER), true)); Theme.gap(value, 7);
        Theme.add(value, WorkspaceUi.copy("Reset only when transferring this computer to another store or revoking every device at once. Installed printers and print history remain.", 12, SECONDARY));
        // The reset dialog receives back, the same action as the back buttons.
        Theme.gap(value, 14); JButton reset = WorkspaceUi.action("Reset station identity", "resetPrintStationIdentityFromDevices", false, () -> PrintStationDialogs.resetIdentity(this, station, back));
        reset.setAlignmentX(RIGHT_ALIGNMENT); Theme.add(value, reset); return value;
    }
    /**
     * A zero timestamp is shown as "locally" rather than as the epoch date.
     */
    private static String when(long value) { return value == 0 ? "locally" : WHEN.format(Instant.ofEpochMilli(value)); }
    private static JPanel card() { JPanel value = new Theme.Rounded(ColorToken.CARD, ColorToken.PRINT_EDGE, 20); value.setLayout(new BoxLayout(value, BoxLayout.Y_AXIS)); value.setBorder(Theme.pad(22, 22)); return value; }
    private static JLabel badge(String text, Color color) { JLabel value = Theme.label(text, 11, color, true); value.setBorder(Theme.pad(5, 0)); return value; }
    private static JComponent banner(String text, Color fill, Color ink) { JPanel value = new Theme.Rounded(fill, null, 14); value.setLayout(new BorderLayout()); value.setBorder(Theme.pad(14, 18)); value.add(WorkspaceUi.copy(text, 13, ink)); return value; }
    /**
     * The 52-pixel tile is wrapped in a GridBagLayout holder so it stays square and centred
     * instead of being stretched to the card's height.
     */
    private static JComponent icon() { JPanel value = new Theme.Rounded(ColorToken.PRINT_ICON_BLUE_BACKGROUND, null, 13); value.setLayout(new BorderLayout()); value.setPreferredSize(new Dimension(52, 52)); JLabel icon = new JLabel(new Theme.Glyph("printer", 24, Theme.BLUE)); icon.setHorizontalAlignment(SwingConstants.CENTER); value.add(icon); JPanel holder = Theme.panel(new GridBagLayout()); holder.add(value); return holder; }
    /**
     * In the Y_AXIS BoxLayout column, capping the maximum height at the preferred height stops
     * cards from stretching vertically while still letting them fill the width. Giving every block
     * left alignment keeps them lined up.
     */
    private void block(JComponent value) { value.setAlignmentX(LEFT_ALIGNMENT); value.setMaximumSize(new Dimension(Integer.MAX_VALUE, value.getPreferredSize().height)); body.add(value); }
}
