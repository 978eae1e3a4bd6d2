/*
 * Builds a Swing screen that shows a print station's status, the devices approved to print through
 * it and a control to reset the station's identity. The constructor lays out a fixed heading and a
 * scrollable body, and rebuild clears and refills the body from the station's current client list.
 * While the screen is showing, a Swing timer calls refresh every 2.5 seconds. refresh builds a
 * string key from the station state and the current banners and rebuilds only when that key
 * differs from the last one it recorded. Device actions open PrintStationDialogs or run a revoke
 * in the background; each ends by setting the notice or problem banner and calling refresh.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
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
import java.awt.Point;
import java.awt.event.HierarchyEvent;
import java.time.Instant;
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

final class PrintStationDevicesScreen extends JPanel {
    /**
     * Every localized key used here is this prefix plus a suffix, joined by the two ui helpers at
     * the end of the class.
     */
    private static final String PREFIX = "desktop.printStationDevicesScreen.";
    private static final Color EDGE = Theme.color(ColorToken.PRINT_EDGE);
    private static final Color SOFT = Theme.color(ColorToken.PRINT_SOFT);
    private static final Color SECONDARY = Theme.color(ColorToken.PRINT_TEXT_SECONDARY);

    private final SharedPrintAgent station;
    /**
     * Immutable snapshot taken in the constructor; List.copyOf throws NullPointerException for a
     * null list or a null element. It is used both to label granted outputs and to feed the
     * connect and edit dialogs.
     */
    private final List<LocalStore.PrinterOutput> outputs;
    private final Runnable back;
    /**
     * Column that rebuild empties and refills; holder wraps it at the top of the scroll pane.
     */
    private final JPanel body = Theme.column();
    private final WorkspaceUi.WidthPanel holder = new WorkspaceUi.WidthPanel();
    private final JScrollPane scrolling = Theme.scroll(holder);
    private final Timer timer;
    /**
     * Success and warning banner texts. An empty literal means no banner, and the revoke and edit
     * callbacks set one while clearing the other.
     */
    private UiText notice = UiText.literal("");
    private UiText problem = UiText.literal("");
    /**
     * Key of the last state that refresh rendered. The constructor's first build does not set it,
     * so the first refresh always rebuilds once.
     */
    private String rendered = "";

    PrintStationDevicesScreen(SharedPrintAgent station, List<LocalStore.PrinterOutput> outputs, Runnable back) {
        super(new BorderLayout());
        this.station = station;
        this.outputs = List.copyOf(outputs);
        this.back = back;
        setName("printStationDevicesWorkspace");
        setBackground(Theme.color(ColorToken.PRINT_CANVAS));

        JPanel heading = Theme.panel(new BorderLayout(18, 0));
        heading.setBorder(Theme.pad(22, 32));
        heading.add(
                LocalizedText.action(
                        ui("backToPrinters.9be6c289"),
                        "printStationDevicesBack",
                        false,
                        back),
                BorderLayout.WEST);
        JPanel title = Theme.column();
        Theme.add(title, LocalizedText.text(Theme.label("", 28, Theme.INK, true), ui("connectedDevices")));
        Theme.gap(title, 6);
        Theme.add(title, LocalizedText.text(
                Theme.label("", 13, SECONDARY, false),
                ui("printStationAccess", Map.of("value1", station.name()))));
        heading.add(title);
        JButton refresh = LocalizedText.action(ui("refresh"), "refreshPrintDevices", false, this::refresh);
        refresh.setIcon(new Theme.Glyph("refresh", 16, SECONDARY));
        refresh.setPreferredSize(new Dimension(122, 46));
        heading.add(refresh, BorderLayout.EAST);
        add(heading, BorderLayout.NORTH);

        holder.setBorder(Theme.pad(0, 32));
        holder.add(body, BorderLayout.NORTH);
        scrolling.setName("printStationDevicesScroll");
        add(scrolling);

        // Fires on the Swing event thread and repeats until stopped, so polling refreshes need no
        // extra thread handoff.
        timer = new Timer(2500, event -> refresh());
        addHierarchyListener(event -> {
            // Hierarchy events also report parent and display changes; only a change in the
            // showing state matters here.
            if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0) {
                return;
            }
            if (isShowing()) {
                // Starts polling and refreshes at once when the screen appears. Hiding it stops
                // the timer, so a screen that is not visible does not poll the station.
                timer.start();
                refresh();
            } else {
                timer.stop();
            }
        });
        rebuild(station.clients());
    }

    void refresh() {
        // The client list is read once and reused for both the key and the rebuild, so the rows
        // match the key that was recorded.
        List<JsonNode> clients = station.clients();
        // The clients enter the key through List.toString, which joins each JsonNode's JSON text,
        // so any field change in any client forces a rebuild. Only the count of selected outputs
        // is included, which is the number the station card shows.
        String key = station.enabled()
                + ":" + station.address()
                + ":" + station.lanAddress()
                + ":" + station.selectedOutputIds().size()
                + ":" + clients
                + ":" + notice
                + ":" + problem;
        // Skipping identical keys lets the 2.5-second timer run without rebuilding the components
        // or resetting the scroll position on every tick.
        if (key.equals(rendered)) {
            return;
        }
        rendered = key;
        rebuild(clients);
    }

    private void rebuild(List<JsonNode> clients) {
        // The scroll offset is saved before the body is emptied, because removing and re-adding
        // the rows would otherwise leave the view at a different position.
        Point position = scrolling.getViewport().getViewPosition();
        body.removeAll();
        if (!notice.render().isBlank()) {
            block(banner(notice, Theme.color(ColorToken.SUCCESS_BACKGROUND), Theme.color(ColorToken.SUCCESS)));
            Theme.gap(body, 16);
        }
        if (!problem.render().isBlank()) {
            block(banner(problem, Theme.color(ColorToken.WARNING_BACKGROUND), Theme.color(ColorToken.WARNING)));
            Theme.gap(body, 16);
        }
        block(stationCard(clients.size()));
        Theme.gap(body, 20);

        JPanel list = card();
        JPanel listHeading = Theme.panel(new BorderLayout(12, 0));
        JPanel words = Theme.column();
        Theme.add(words, LocalizedText.text(
                Theme.label("", 19, Theme.INK, true),
                ui("approvedDevices")));
        Theme.gap(words, 6);
        Theme.add(words, LocalizedText.copy(
                ui("onlyTheseDevicesMayRequestPrintingFromThisStationAccess"),
                12,
                SECONDARY,
                false));
        listHeading.add(words);
        JLabel count = badge(
                ui(clients.size() == 1 ? "device" : "devices",
                        Map.of("value1", clients.size())),
                clients.isEmpty() ? SECONDARY : Theme.GREEN);
        count.setName("connectedDeviceCount");
        listHeading.add(count, BorderLayout.EAST);
        Theme.add(list, listHeading);
        Theme.gap(list, 18);

        if (clients.isEmpty()) {
            Theme.add(list, empty());
        } else {
            // Every row is followed by a 12-pixel gap, including the last one.
            for (JsonNode client : clients) {
                Theme.add(list, device(client));
                Theme.gap(list, 12);
            }
        }
        block(list);
        Theme.gap(body, 20);
        block(danger());
        Theme.gap(body, 28);
        // revalidate and repaint are needed because components were removed and added on a
        // container that may already be showing.
        body.revalidate();
        body.repaint();
        // The restore is deferred so it runs after the revalidated layout has sized the new
        // content. Setting it right away could be clamped against the old, emptied view.
        SwingUtilities.invokeLater(() -> scrolling.getViewport().setViewPosition(position));
    }

    private JPanel stationCard(int devices) {
        JPanel card = card();
        card.setLayout(new BorderLayout(18, 12));
        JPanel text = Theme.column();
        JPanel title = Theme.panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        title.add(Theme.label(station.name(), 18, Theme.INK, true));
        title.add(Box.createHorizontalStrut(12));
        title.add(badge(
                ui(station.enabled() ? "ready" : "paused"),
                station.enabled() ? Theme.GREEN : SECONDARY));
        Theme.add(text, title);
        Theme.gap(text, 9);
        // A blank local address shows a "starting" text and a blank LAN address shows an
        // unavailable text instead of an empty value.
        UiText localAddress = station.address().isBlank()
                ? ui("starting")
                : UiText.literal(station.address());
        UiText lanAddress = station.lanAddress().isBlank()
                ? ui("unavailableOnThisNetwork")
                : UiText.literal(station.lanAddress());
        Theme.add(text, LocalizedText.copy(
                ui("thisComputerSameWiFiConnectedDevicesSharedOutputs",
                        Map.of(
                                "value1", localAddress,
                                "value2", lanAddress,
                                "value3", devices,
                                "value4", station.selectedOutputIds().size()
                        )),
                12,
                SECONDARY,
                false));
        card.add(icon(), BorderLayout.WEST);
        card.add(text);
        JPanel controls = Theme.panel(new GridLayout(2, 1, 0, 8));
        // The connect dialog gets this::refresh as its completion callback, so a newly paired
        // device appears without waiting for the next timer tick.
        controls.add(LocalizedText.action(
                ui("connectADevice"),
                "connectPrintDeviceFromDevices",
                true,
                () -> PrintStationDialogs.connect(this, station, outputs, this::refresh)));
        controls.add(LocalizedText.action(
                ui("backToPrinters"),
                "printStationDevicesBackSecondary",
                false,
                back));
        // With default constraints, GridBagLayout centres its single child at its preferred size,
        // which keeps the two stacked buttons from stretching to the card's height in the EAST
        // slot.
        JPanel actionHolder = Theme.panel(new GridBagLayout());
        actionHolder.add(controls);
        card.add(actionHolder, BorderLayout.EAST);
        return card;
    }

    /**
     * Used only when the client list is empty. It offers its own connect button under a separate
     * component name from the one in the station card.
     */
    private JComponent empty() {
        JPanel empty = new Theme.Rounded(SOFT, Theme.color(ColorToken.PRINT_ROW_EDGE), 14);
        empty.setName("printStationDevicesEmpty");
        empty.setLayout(new BorderLayout(16, 8));
        empty.setBorder(Theme.pad(22, 22));
        JPanel words = Theme.column();
        Theme.add(words, LocalizedText.text(Theme.label("", 15, Theme.INK, true), ui("noConnectedDevices")));
        Theme.gap(words, 6);
        Theme.add(words, LocalizedText.copy(
                ui("createA30MinuteInvitationThenScanItsQrCode"),
                12,
                SECONDARY,
                false));
        empty.add(words);
        empty.add(
                LocalizedText.action(
                        ui("connectADevice"),
                        "connectFirstPrintDevice",
                        true,
                        () -> PrintStationDialogs.connect(this, station, outputs, this::refresh)),
                BorderLayout.EAST);
        return empty;
    }

    private JComponent device(JsonNode client) {
        // path() returns a missing node for absent fields, so a client without a clientId gets an
        // empty id in its component names. Absent timestamps read as 0.
        String id = client.path("clientId").asText();
        String name = client.path("name").asText("");
        UiText nameText = name.isBlank() ? ui("device.6ba0bdec") : UiText.literal(name);
        JPanel row = new Theme.Rounded(SOFT, Theme.color(ColorToken.PRINT_ROW_EDGE), 14);
        row.setName("connectedDevice-" + id);
        row.setLayout(new BorderLayout(14, 10));
        row.setBorder(Theme.pad(16, 18));
        JPanel details = Theme.column();
        Theme.add(details, LocalizedText.text(Theme.label("", 15, Theme.INK, true), nameText));
        Theme.gap(details, 5);
        long approved = client.path("approvedAt").asLong();
        long seen = client.path("lastSeenAt").asLong();
        // Underscores in the reported type become spaces, so a value like a_b displays as "a b"; a
        // blank type falls back to the generic device text.
        String rawKind = client.path("type").asText("").replace('_', ' ');
        UiText kind = rawKind.isBlank() ? ui("device.6ba0bdec") : UiText.literal(rawKind);
        Theme.add(details, LocalizedText.copy(
                ui("approved",
                        Map.of(
                                "value1", kind,
                                "value2", when(approved),
                                "value3", seen == 0
                                        ? ui("notUsedYet")
                                        : ui("lastUsed", Map.of("value1", when(seen)))
                        )),
                11,
                SECONDARY,
                false));
        Theme.gap(details, 11);
        Theme.add(details, LocalizedText.text(
                Theme.label("", 11, SECONDARY, true),
                ui("approvedPrinterOutputs")));
        Theme.gap(details, 4);
        // grants is handed over as a supplier rather than a fixed string, so the output list text
        // comes from calling it and not from a value built now.
        Theme.add(details, LocalizedText.text(WorkspaceUi.copy("", 12, Theme.INK), () -> grants(client)));
        row.add(details);
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.add(LocalizedText.action(ui("editOutputs"), "deviceOutputs-" + id, false,
                () -> PrintStationDialogs.editOutputs(this, station, outputs, client, () -> {
                    // The edit callback replaces any warning with a success notice naming the
                    // device and then asks refresh to re-render.
                    notice = ui("printerAccessUpdatedFor", Map.of("value1", nameText));
                    problem = UiText.literal("");
                    refresh();
                })));
        actions.add(LocalizedText.action(ui("revoke"), "revokeDevice-" + id, false,
                () -> revoke(client)));
        row.add(actions, BorderLayout.SOUTH);
        return row;
    }

    private String grants(JsonNode client) {
        // Maps each known output id to a label such as a receipt or barcode output plus its
        // printer. Any purpose other than RECEIPTS is labelled barcode, and a repeated id keeps
        // the last label.
        Map<String, UiText> names = new LinkedHashMap<>();
        for (LocalStore.PrinterOutput output : outputs) {
            names.put(output.id(), ui("output",
                    Map.of(
                            "value1", ui(output.purpose() == PrinterPurpose.RECEIPTS
                                    ? "receipt"
                                    : "barcode"),
                            "value2", output.printer())));
        }
        ArrayList<String> granted = new ArrayList<>();
        // Each allowed id is looked up in order. An id with no matching output becomes an
        // unavailable line, so allowed ids [B, X] with only B known give B's label and one
        // unavailable line.
        client.path("allowedOutputIds").forEach(value ->
                granted.add(names.getOrDefault(value.asText(), ui("unavailableOutput")).render()));
        // No allowed ids, including an absent field, yields the single "no outputs approved" text.
        // Otherwise the labels are joined one per line.
        return granted.isEmpty() ? ui("noOutputsApproved").render() : String.join("\n", granted);
    }

    private void revoke(JsonNode client) {
        String raw = client.path("name").asText("");
        UiText name = raw.isBlank() ? ui("thisDevice") : UiText.literal(raw);
        // Nothing is revoked unless the user confirms the dialog, which shows the device name or
        // "this device" when the name is blank.
        if (!PrintStationDialogs.confirmRevoke(this, name.render())) {
            return;
        }
        // The revoke call runs through WorkspaceUi.background, with one callback for success and
        // one for an error.
        WorkspaceUi.background(
                () -> {
                    station.revoke(client.path("clientId").asText());
                    return null;
                },
                ignored -> {
                    notice = ui("wasRevoked", Map.of("value1", name));
                    problem = UiText.literal("");
                    // Clearing rendered forces the next refresh to rebuild even if the station
                    // state key would match, so the new banner is always drawn.
                    rendered = "";
                    refresh();
                },
                error -> {
                    // A failure shows only the warning banner and clears any earlier success
                    // notice.
                    problem = SharedPrintText.problem(error);
                    notice = UiText.literal("");
                    rendered = "";
                    refresh();
                });
    }

    private JPanel danger() {
        JPanel danger = card();
        Theme.add(danger, LocalizedText.text(
                Theme.label("", 18, Theme.color(ColorToken.DANGER), true),
                ui("stationIdentity")));
        Theme.gap(danger, 7);
        Theme.add(danger, LocalizedText.copy(
                ui("resetOnlyWhenTransferringThisComputerToAnotherStoreOr"),
                12,
                SECONDARY,
                false));
        Theme.gap(danger, 14);
        JButton reset = LocalizedText.action(
                ui("resetStationIdentity"),
                "resetPrintStationIdentityFromDevices",
                false,
                () -> PrintStationDialogs.resetIdentity(this, station, back));
        // In the card's vertical BoxLayout this alignment moves the reset button to the right
        // edge, away from the left-aligned text.
        reset.setAlignmentX(Component.RIGHT_ALIGNMENT);
        Theme.add(danger, reset);
        return danger;
    }

    /**
     * A zero timestamp shows the "locally" text. Any other value is read as epoch milliseconds and
     * formatted as a date and time.
     */
    private static UiText when(long value) {
        return value == 0
                ? ui("locally")
                : UiText.literal(DisplayDates.dateTime(Instant.ofEpochMilli(value)));
    }

    /**
     * Shared rounded container for the station card, the device list and the identity section,
     * laid out top to bottom with 22-pixel padding.
     */
    private static JPanel card() {
        JPanel card = new Theme.Rounded(ColorToken.CARD, ColorToken.PRINT_EDGE, 20);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(Theme.pad(22, 22));
        return card;
    }

    private static JLabel badge(UiText text, Color color) {
        JLabel value = LocalizedText.text(Theme.label("", 11, color, true), text);
        value.setBorder(Theme.pad(5, 0));
        return value;
    }

    private static JComponent banner(UiText message, Color background, Color color) {
        JPanel value = new Theme.Rounded(background, null, 14);
        value.setLayout(new BorderLayout());
        value.setBorder(Theme.pad(14, 18));
        value.add(LocalizedText.copy(message, 13, color, false));
        return value;
    }

    private static JComponent icon() {
        JPanel box = new Theme.Rounded(ColorToken.PRINT_ICON_BLUE_BACKGROUND, null, 13);
        box.setLayout(new BorderLayout());
        box.setPreferredSize(new Dimension(52, 52));
        JLabel glyph = new JLabel(new Theme.Glyph("printer", 24, Theme.BLUE));
        glyph.setHorizontalAlignment(SwingConstants.CENTER);
        box.add(glyph);
        JPanel holder = Theme.panel(new GridBagLayout());
        holder.add(box);
        return holder;
    }

    private void block(JComponent child) {
        child.setAlignmentX(LEFT_ALIGNMENT);
        // Width is unbounded but height is capped at the preferred height measured at add time, so
        // the body's column layout cannot stretch a block taller than its content.
        child.setMaximumSize(new Dimension(Integer.MAX_VALUE, child.getPreferredSize().height));
        body.add(child);
    }

    private static UiText ui(String suffix) {
        // For example, ui("refresh") becomes the key "desktop.printStationDevicesScreen.refresh".
        return UiText.key(PREFIX + suffix);
    }

    /**
     * Same key building as the single-argument form, with named values such as "value1" passed to
     * UiText.key for the text.
     */
    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }

}
