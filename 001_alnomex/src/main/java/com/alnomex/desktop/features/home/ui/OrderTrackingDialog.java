/*
 * Builds and shows a modal tracking dialog for one monitored order. It has a heading with the id,
 * description and a live countdown, a scrollable card with channel and payment, placed, turnaround
 * and due times, and a status timeline built from log_entries, plus Close and Open order buttons.
 * A one-second Swing Timer recomputes the countdown through HomeText.countdown and recolours it,
 * and the timer stops once the window is closed. The width is capped at 560 and the height fits
 * the content up to 650, and both are fitted again through the "trackingSize" binding. show
 * returns only after the dialog closes, because it is application-modal.
 */
package com.alnomex.desktop.features.home.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.home.model.MonitoredOrder;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.Messages;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.Instant;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

final class OrderTrackingDialog {
    /**
     * openOrder may be null, in which case the Open order button is disabled.
     */
    static void show(Component owner, MonitoredOrder order, Consumer<String> openOrder) {
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(owner), Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setName("orderTrackingDialog");
        JPanel root = Theme.panel(new BorderLayout(0, 18));
        root.setBackground(RecordUi.CANVAS);
        root.setOpaque(true);
        root.setBorder(Theme.pad(22, 24));

        JPanel heading = Theme.column();
        Theme.add(heading, LocalizedText.wrappedLabel(UiText.key("home.orderTrackingDialog.order",
            Map.of("value1", order.id())), 24, Theme.INK, true));
        Theme.gap(heading, 8);
        // Starts with the raw description. The supplier then substitutes HomeText.description,
        // which covers a blank order_desc.
        JTextArea description = HomeText.copy(UiText.literal(order.description()), 13, Theme.MUTED);
        LocalizedText.text(description, () -> HomeText.description(order));
        Theme.add(heading, description);
        Theme.gap(heading, 14);
        // Left empty here; the first update.run() fills it before the dialog is shown.
        JLabel clock = Theme.label("", 23, Theme.INK, true);
        clock.setName("trackingCountdown");
        Theme.add(heading, clock);
        root.add(heading, BorderLayout.NORTH);

        JPanel history = Theme.column();
        history.setBorder(Theme.pad(18, 18));
        history.setBackground(Theme.color(ColorToken.CARD));
        history.setOpaque(true);

        Theme.add(history, LocalizedText.text(Theme.label("", 13, Theme.INK, true),
            () -> HomeText.channel(order.channel()) + " · " + HomeText.payment(order.paymentStatus())));
        Theme.gap(history, 16);
        Theme.add(history, LocalizedText.text(Theme.label("", 12, Theme.MUTED, false), () -> HomeText.format("home.orderTrackingDialog.placed", HomeText.date(order.data().path("created_at")))));
        Theme.gap(history, 8);
        // Shows "—" when expected_turnaround is absent.
        Theme.add(history, LocalizedText.text(Theme.label("", 12, Theme.MUTED, false), () -> HomeText.format("home.orderTrackingDialog.turnaroundMinutes", Json.text(order.data(), "expected_turnaround", "—"))));
        Theme.gap(history, 8);
        Theme.add(history, LocalizedText.text(Theme.label("", 12, Theme.MUTED, false), () -> HomeText.format("home.orderTrackingDialog.due", HomeText.date(order.deadline()))));
        Theme.gap(history, 22);
        Theme.add(history, LocalizedText.label("home.orderTrackingDialog.statusTimeline", 11, Theme.MUTED, true));
        Theme.gap(history, 14);
        // A missing log_entries node iterates as empty, so the loop is skipped and the empty-state
        // message below is shown instead.
        for (JsonNode event : order.data().path("log_entries")) {
            // Decided once per entry while the dialog is built, and captured by the lambda below.
            boolean recorded = DisplayDates.instant(event.path("datetime")) != null;
            // The status is title-cased first, so lower-case codes can match statusText's
            // canonical names. Unmatched names are shown literally.
            Theme.add(history, LocalizedText.wrappedLabel(HomeText.statusText(OrderRecord.title(Json.text(event, "status"))),
                14, Theme.INK, true));
            Theme.gap(history, 6);
            Theme.add(history, LocalizedText.text(Theme.label("", 12, Theme.MUTED, false),
                () -> recorded ? HomeText.date(event.path("datetime")) : Messages.text("home.orderTrackingDialog.notReachedYet")));
            Theme.gap(history, 5);
            // Only reached statuses carry a within/outside target judgement.
            if (recorded && event.hasNonNull("acceptable")) {
                Theme.add(history, LocalizedText.label(event.path("acceptable").asBoolean()
                    ? "home.orderTrackingDialog.withinTarget" : "home.orderTrackingDialog.outsideTarget",
                    11, Theme.color(event.path("acceptable").asBoolean() ? ColorToken.URGENCY_SUCCESS : ColorToken.URGENCY_DANGER), true));
            }
            Theme.gap(history, 18);
        }
        if (order.data().path("log_entries").isEmpty()) {
            Theme.add(history, LocalizedText.wrappedLabel(UiText.key(
                "home.orderTrackingDialog.noStatusUpdatesRecordedYet"),
                13, Theme.MUTED, false));
        }
        WorkspaceUi.WidthPanel holder = new WorkspaceUi.WidthPanel();
        holder.add(history, BorderLayout.NORTH);
        JScrollPane historyScroll = Theme.scroll(holder);
        historyScroll.setBorder(BorderFactory.createEmptyBorder());
        historyScroll.setName("trackingHistoryScroll");
        root.add(historyScroll, BorderLayout.CENTER);

        JPanel buttons = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.add(LocalizedText.action(UiText.key("home.orderTrackingDialog.close"), "closeOrderTracking", false, dialog::dispose));
        JButton open = LocalizedText.action(UiText.key("home.orderTrackingDialog.openOrder"), "openTrackedOrder", true, () -> {
            // Disposing first closes the modal dialog before the order is opened.
            dialog.dispose();
            openOrder.accept(order.id());
        });
        open.setEnabled(openOrder != null);
        buttons.add(open);
        root.add(buttons, BorderLayout.SOUTH);

        // Red when overdue, otherwise amber when soon, otherwise green.
        Runnable update = () -> {
            MonitoredOrder.Countdown time = HomeText.countdown(order, Instant.now());
            clock.setText(time.text());
            clock.setForeground(Theme.color(time.overdue() ? ColorToken.URGENCY_DANGER
                : time.soon() ? ColorToken.URGENCY_WARNING : ColorToken.URGENCY_SUCCESS));
        };
        // Refreshes the title and the clock together, so the countdown is re-rendered when this
        // binding fires.
        LocalizedText.bind(root, "trackingPresentation", () -> {
            dialog.setTitle(HomeText.format("home.orderTrackingDialog.orderTracking", order.id()));
            update.run();
        });
        // Swing's Timer fires on the event thread every 1000 ms. It starts only just before the
        // dialog is shown.
        Timer timer = new Timer(1000, event -> update.run());
        update.run();
        // windowClosed follows dispose, so the Close button, Open order, Escape and the window's
        // close button all stop the timer.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent event) {
                timer.stop();
            }
        });
        WorkspaceUi.shortcut(root, "ESCAPE", "closeTracking", dialog::dispose);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setContentPane(root);
        Rectangle bounds = owner.getGraphicsConfiguration().getBounds();
        // On a 1366×768 screen the width is min(560, 1306) = 560 and the height cap is min(650,
        // 668) = 650.
        int width = Math.min(560, bounds.width - 60);
        int maximumHeight = Math.min(650, bounds.height - 100);
        // The dialog height follows its content, capped at maximumHeight.
        dialog.pack();
        dialog.setSize(width, maximumHeight);
        // Deferred to a later event so the text changes have been laid out. It does nothing once
        // the dialog is disposed.
        LocalizedText.bind(root, "trackingSize", () -> SwingUtilities.invokeLater(() -> {
            if (!dialog.isDisplayable()) return;
            dialog.validate();
            Insets padding = root.getInsets();
            // The height taken by the title bar and borders, found as the window height minus the
            // content pane height.
            int decoration = dialog.getHeight() - root.getHeight();
            // Uses the history panel's preferred height rather than the scroll pane's, plus the
            // insets, both BorderLayout gaps and the decoration. If the total is 700, the height
            // is capped at 650 and the history scrolls. If it is 480, the dialog shrinks to 480.
            int content = heading.getPreferredSize().height + history.getPreferredSize().height
                + buttons.getPreferredSize().height + padding.top + padding.bottom
                + 2 * ((BorderLayout) root.getLayout()).getVgap() + decoration;
            dialog.setSize(width, Math.min(maximumHeight, content));
            DialogPlacement.center(dialog, owner);
        }));
        DialogPlacement.center(dialog, owner);
        timer.start();
        // Blocks until the dialog is disposed.
        dialog.setVisible(true);
    }
}
