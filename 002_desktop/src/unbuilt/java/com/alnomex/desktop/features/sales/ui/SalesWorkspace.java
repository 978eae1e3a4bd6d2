/*
 * Hosts the sales screens in one panel and swaps between the history list, an order details screen
 * and a print preview by removing all children and adding one. Without an order id it starts on
 * SalesHistoryScreen, which opens details through openOrder. Given an id, it opens details
 * directly and creates no history screen. The dirty flag set by the details screen makes history
 * reload when the user returns, and canLeave and close consult the busy state of details and
 * preview.
 */
package com.alnomex.desktop.features.sales.ui;

import com.alnomex.desktop.features.media.application.AssetSource;
import com.alnomex.desktop.features.sales.application.SalesOperations;
import com.alnomex.desktop.shared.ui.RecordUi;

import java.awt.BorderLayout;
import java.util.function.Function;

import javax.swing.JPanel;

public final class SalesWorkspace extends JPanel implements OrderWorkspaceView {
    private final SalesOperations service;
    private final AssetSource assets;
    private final DocumentPrintView.Factory prints;
    private final Function<Exception, Boolean> expired;
    private final SalesHistoryScreen history;
    private final Runnable origin;
    private OrderDetailsScreen details;
    private DocumentPrintView preview;
    /**
     * Set by the details screen's change callback and cleared once history has reloaded.
     */
    private boolean dirty;

    public SalesWorkspace(SalesOperations service, DocumentPrintView.Factory prints,
            AssetSource assets, Function<Exception, Boolean> expired,
            String orderId, Runnable origin) {
        super(new BorderLayout());
        setBackground(RecordUi.CANVAS);
        this.service = service;
        this.prints = prints;
        this.assets = assets;
        this.expired = expired;
        this.origin = origin;
        // The history screen exists only when the workspace starts without an order id.
        this.history = orderId == null
                ? new SalesHistoryScreen(service, this::openOrder, expired) : null;
        if (history != null) display(history);
        else openOrder(orderId);
    }

    public void backToHome(Runnable back) {
        if (history != null) {
            history.backToHome(back);
        }
    }

    private void display(JPanel screen) {
        removeAll();
        add(screen);
        revalidate();
        repaint();
    }

    private void openOrder(String id) {
        // Any earlier details screen is closed before it is replaced.
        if (details != null) details.close();
        details = new OrderDetailsScreen(service, id, this::backToHistory,
                () -> dirty = true, this::print, expired,
                origin == null ? "← Sales History" : "← Back", assets);
        display(details);
    }

    private void backToHistory() {
        // Going back is ignored while the details screen reports busy.
        if (details != null && details.busy()) return;
        if (details != null) {
            details.close();
            details = null;
        }
        // With an origin, going back leaves the workspace through origin instead of showing
        // history.
        if (origin != null) {
            origin.run();
            return;
        }
        display(history);
        // Reloads with the scroll position kept, then returns focus to the list.
        if (dirty) {
            dirty = false;
            history.refreshAfterChange();
        }
        history.restoreFocus();
    }

    private void print(SalesOperations.Detail detail) {
        details.printWithDefaults(prints, () -> selectPrinter(detail));
    }

    private void selectPrinter(SalesOperations.Detail detail) {
        // The preview's close action does nothing while it is busy; otherwise it closes the
        // preview and shows the details screen again.
        preview = prints.open(detail.order(), () -> {
            if (preview.busy()) return;
            preview.close();
            preview = null;
            display(details);
        });
        display(preview.component());
    }

    @Override public JPanel component() {
        return this;
    }

    @Override public void printersChanged() {
        if (preview != null) {
            preview.reload();
        }
    }

    @Override public boolean canLeave() {
        // Leaving is refused while the details screen or the print preview reports busy.
        return (details == null || !details.busy()) && (preview == null || !preview.busy());
    }

    @Override public void close() {
        if (history != null) {
            history.close();
        }
        if (details != null) {
            details.close();
        }
        if (preview != null) {
            preview.close();
        }
        removeAll();
    }
}
