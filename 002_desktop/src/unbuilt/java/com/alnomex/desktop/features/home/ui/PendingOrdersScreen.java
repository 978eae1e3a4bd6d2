/*
 * Shows the store's full pending-orders queue: a header with a title, the store name, a help
 * dialog and an optional back button, and a HomeActivity list in the centre. The back button stays
 * hidden until backToHome supplies an action, and passing null hides it again. The open-order
 * callback reaches the list only when the access context allows sales history.
 */
package com.alnomex.desktop.features.home.ui;

import com.alnomex.desktop.features.home.application.HomeOperations;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/** Full pending-orders queue, listed through HomeActivity. */
public final class PendingOrdersScreen extends JPanel {
    /**
     * The button reads home at click time, so a later backToHome call changes what an existing
     * button does.
     */
    private Runnable home;
    private final JButton back = WorkspaceUi.action("← Back", "pendingOrdersBack", false, () -> {
        if (home != null) home.run();
    });

    public void backToHome(Runnable action) {
        home = action;
        back.setVisible(action != null);
    }

    public PendingOrdersScreen(HomeOperations service, HomeOperations.Context context,
            Consumer<String> openOrder, Function<Exception, Boolean> expired) {
        super(new BorderLayout(0, 8));
        setBackground(RecordUi.CANVAS);
        setBorder(Theme.pad(10, 16));
        var header = Theme.panel(new BorderLayout(16, 0));
        var words = Theme.column();
        Theme.add(words, Theme.label("Order monitor", 23, Theme.INK, true));
        Theme.gap(words, 2);
        Theme.add(words, Theme.label(context.store().name() + " · Tracked orders by fulfilment time", 12, Theme.MUTED, false));
        header.add(words);
        // Hidden until backToHome provides an action, because a click without one does nothing.
        back.setVisible(false);
        header.add(back, BorderLayout.WEST);
        header.add(WorkspaceUi.action("How it works", "pendingHelp", false, () -> JOptionPane.showMessageDialog(
            this,
            "Each deadline starts when the order was created, using its saved turnaround time.\nThe countdown continues as an overdue timer once the deadline passes.\n\nThis queue contains the store's tracked, ongoing orders. Open an order to update its status.\nChannel filters apply to the page you are viewing. Use the arrows to see more orders.\n\nConfigure order monitoring in the web dashboard's Sales Channel settings.",
            "Pending Orders", JOptionPane.INFORMATION_MESSAGE)), BorderLayout.EAST);
        add(header, BorderLayout.NORTH);
        // Passes null instead of openOrder when the access context lacks sales history.
        add(new HomeActivity(service, true, true,
            context.access().salesHistory() ? openOrder : null, null, expired));
    }
}
