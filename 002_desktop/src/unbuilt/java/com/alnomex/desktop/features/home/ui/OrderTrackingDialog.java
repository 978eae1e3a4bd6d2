/*
 * Builds and shows a modal window for one tracked order. It has a heading with a live countdown, a
 * scrollable history of placement, turnaround, due time and each log entry, and Close and Open
 * order buttons. A one-second Timer refreshes the countdown and is stopped when the window closes.
 * Because the dialog is application-modal, show blocks until it is dismissed.
 */
package com.alnomex.desktop.features.home.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.home.model.MonitoredOrder;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.DisplayDates;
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
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.Instant;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

final class OrderTrackingDialog {

    static void show(Component owner, MonitoredOrder order, Consumer<String> openOrder) {
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(owner),
                "Order #" + order.id() + " · Tracking", Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setName("orderTrackingDialog");
        JPanel root = Theme.panel(new BorderLayout(0, 18));
        root.setBackground(RecordUi.CANVAS);
        root.setOpaque(true);
        root.setBorder(Theme.pad(22, 24));
        JPanel heading = Theme.column();
        Theme.add(heading, Theme.label("Order #" + order.id(), 24, Theme.INK, true));
        Theme.gap(heading, 8);
        Theme.add(heading, WorkspaceUi.copy(order.description(), 13, Theme.MUTED));
        Theme.gap(heading, 14);
        JLabel clock = Theme.label("", 23, Theme.INK, true);
        clock.setName("trackingCountdown");
        Theme.add(heading, clock);
        root.add(heading, "North");
        JPanel history = Theme.column();
        history.setBorder(Theme.pad(18, 18));
        history.setBackground(Theme.color(ColorToken.CARD));
        history.setOpaque(true);
        Theme.add(history, Theme.label(order.channel() + " · " + order.paymentStatus(), 13,
                Theme.INK, true));
        Theme.gap(history, 16);
        Theme.add(history, Theme.label("Placed  " + DisplayDates.dateTime(order.data()
                .path("created_at")), 12, Theme.MUTED, false));
        Theme.gap(history, 8);
        Theme.add(history, Theme.label("Turnaround  " + Json.text(order.data(),
                "expected_turnaround", "—") + " minutes", 12, Theme.MUTED, false));
        Theme.gap(history, 8);
        Theme.add(history, Theme.label("Due  " + DisplayDates.dateTime(order.deadline()), 12,
                Theme.MUTED, false));
        Theme.gap(history, 22);
        Theme.add(history, Theme.label("STATUS TIMELINE", 11, Theme.MUTED, true));
        Theme.gap(history, 14);
        // When log_entries is absent, path yields a missing node, and iterating it runs the loop
        // zero times.
        for (JsonNode event : order.data().path("log_entries")) {
            // An entry counts as reached only when its datetime parses to an instant; otherwise it
            // reads "Not reached yet".
            boolean recorded = DisplayDates.instant(event.path("datetime")) != null;
            Theme.add(history, Theme.label(OrderRecord.title(Json.text(event, "status")), 14,
                    Theme.INK, true));
            Theme.gap(history, 6);
            Theme.add(history, Theme.label(recorded ? DisplayDates.dateTime(event.path("datetime"))
                    : "Not reached yet", 12, Theme.MUTED, false));
            Theme.gap(history, 5);
            // The target verdict appears only for reached entries that carry a non-null acceptable
            // value. True shows "Within target" in the success colour, false shows "Outside
            // target" in the danger colour.
            if (recorded && event.hasNonNull("acceptable")) {
                Theme.add(history, Theme.label(event.path("acceptable").asBoolean()
                        ? "Within target" : "Outside target", 11, Theme.color(event.path(
                                "acceptable").asBoolean() ? ColorToken.URGENCY_SUCCESS
                                : ColorToken.URGENCY_DANGER), true));
            }
            Theme.gap(history, 18);
        }
        // isEmpty is also true for a missing node, so orders without the field get this message
        // too.
        if (order.data().path("log_entries").isEmpty()) {
            Theme.add(history, Theme.label("No status updates recorded yet.", 13, Theme.MUTED,
                    false));
        }
        WorkspaceUi.WidthPanel holder = new WorkspaceUi.WidthPanel();
        holder.add(history, "North");
        root.add(Theme.scroll(holder));
        JPanel buttons = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.add(WorkspaceUi.action("Close", "closeOrderTracking", false, dialog::dispose));
        // Disposes the modal dialog before handing the id to openOrder. The button is disabled
        // when there is no callback.
        JButton open = WorkspaceUi.action("Open order", "openTrackedOrder", true, () -> {
            dialog.dispose();
            openOrder.accept(order.id());
        });
        open.setEnabled(openOrder != null);
        buttons.add(open);
        root.add(buttons, "South");
        Runnable update = () -> {
            MonitoredOrder.Countdown time = order.countdown(Instant.now());
            clock.setText(time.text());
            clock.setForeground(Theme.color(time.overdue() ? ColorToken.URGENCY_DANGER
                    : time.soon() ? ColorToken.URGENCY_WARNING : ColorToken.URGENCY_SUCCESS));
        };
        Timer timer = new Timer(1000, event -> update.run());
        // Runs once immediately so the countdown label is not blank before the first tick.
        update.run();
        // With DISPOSE_ON_CLOSE, every close path (Close, Escape or the window control) disposes
        // the dialog and fires windowClosed, which stops the timer.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent event) {
                timer.stop();
            }
        });
        WorkspaceUi.shortcut(root, "ESCAPE", "closeTracking", dialog::dispose);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setContentPane(root);
        Rectangle bounds = owner.getGraphicsConfiguration().getBounds();
        // The size is capped at 560 by 650 but shrinks to leave margins on small screens; for
        // example, a 1280×720 screen gives 560 by 620.
        dialog.setSize(Math.min(560, bounds.width - 60), Math.min(650, bounds.height - 100));
        DialogPlacement.center(dialog, owner);
        // Started before setVisible, because setVisible(true) on an application-modal dialog
        // blocks until the dialog closes.
        timer.start();
        dialog.setVisible(true);
    }

}
