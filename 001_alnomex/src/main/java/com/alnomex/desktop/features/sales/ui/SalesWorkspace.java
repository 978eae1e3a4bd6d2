/*
 * Shows one screen at a time in this panel: the sales history list, one order's details, or a
 * print preview. Without an order id it starts on history, and picking an order replaces the list
 * with a details screen. With an id, no history is built, details open at once, and leaving hands
 * control to `origin`. Printing first tries the defaults and falls back to a preview, whose close
 * returns to details. The `dirty` flag and the busy checks link these steps.
 */
package com.alnomex.desktop.features.sales.ui;

import com.alnomex.desktop.features.media.application.AssetSource;
import com.alnomex.desktop.features.sales.application.SalesOperations;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.RecordUi;

import java.awt.BorderLayout;
import java.util.function.Function;

import javax.swing.JPanel;

/** Switches between the sales history list, one order's details and its print preview. */
public final class SalesWorkspace extends JPanel implements OrderWorkspaceView {
    /**
     * UiText key prefix; the details back button uses "salesHistory" or "back", chosen by whether
     * an `origin` was supplied.
     */
    private static final String PREFIX = "sales.salesWorkspace.";
    private final SalesOperations service;
    private final AssetSource assets;
    private final DocumentPrintView.Factory prints;
    private final Function<Exception, Boolean> expired;
    private final SalesHistoryScreen history;
    private final Runnable origin;
    private OrderDetailsScreen details;
    private DocumentPrintView preview;
    /**
     * Set by the details screen's change callback and cleared in backToHistory, so history
     * refreshes once per round of edits, not on every return.
     */
    private boolean dirty;
    /**
     * Kept so that details screens opened later also get the remote printer route, not only the
     * one open when the factory was set.
     */
    private DocumentPrintView.Factory remotePrints;

    /** Open Sales history, or a single order fetched by id. */
    public SalesWorkspace(
            SalesOperations service,
            DocumentPrintView.Factory prints,
            AssetSource assets,
            Function<Exception, Boolean> expired,
            String orderId,
            Runnable origin) {
        super(new BorderLayout());
        setBackground(RecordUi.CANVAS);
        this.service = service;
        this.prints = prints;
        this.assets = assets;
        this.expired = expired;
        this.origin = origin;
        // History exists only when no order id is given; selecting a row calls openOrder, which
        // swaps in a details screen.
        history = orderId == null ? new SalesHistoryScreen(service, this::openOrder, expired) : null;
        if (history != null) display(history);
        else openOrder(orderId);
    }

    /** Return to the assigned parent only from the default Sales history view. */
    public void backToHome(Runnable back) {
        if (history != null) history.backToHome(back);
    }

    /** Keep the remote printer selection current while details are open. */
    public void remotePrinting(DocumentPrintView.Factory factory) {
        remotePrints = factory;
        // Rewires the open details screen so a remote print opens a preview from this factory
        // instead of the default `prints`.
        if (details != null) details.remotePrinting(detail -> selectPrinter(detail, factory));
    }

    private void display(JPanel screen) {
        // Clearing first keeps a single child, and revalidate plus repaint make Swing lay out and
        // redraw the new screen.
        removeAll();
        add(screen);
        revalidate();
        repaint();
    }

    private void openOrder(String id) {
        // The previous details screen is closed before it is replaced, so it is not left running.
        if (details != null) details.close();
        details = new OrderDetailsScreen(service, id, this::backToHistory, () -> dirty = true,
                this::print, expired,
                UiText.key(PREFIX + (origin == null ? "salesHistory" : "back")), assets);
        if (remotePrints != null) details.remotePrinting(detail -> selectPrinter(detail, remotePrints));
        display(details);
    }

    private void backToHistory() {
        // Leaving is ignored while details report busy, so work in progress is not dropped.
        if (details != null && details.busy()) return;
        if (details != null) {
            details.close();
            details = null;
        }
        // A workspace opened for a single order returns to its caller instead of showing a history
        // list.
        if (origin != null) {
            origin.run();
            return;
        }
        display(history);
        if (dirty) {
            dirty = false;
            history.refreshAfterChange();
        }
        history.restoreFocus();
    }

    private void print(SalesOperations.Detail detail) {
        // Prints with the default factory; the runnable is the fallback that opens a preview to
        // pick a printer.
        details.printWithDefaults(prints, () -> selectPrinter(detail));
    }

    private void selectPrinter(SalesOperations.Detail detail) {
        selectPrinter(detail, prints);
    }

    private void selectPrinter(SalesOperations.Detail detail, DocumentPrintView.Factory factory) {
        // The close callback reads the `preview` field when it later runs, not now; a busy preview
        // ignores the close, otherwise it is closed and details come back.
        preview = factory.open(detail.order(), () -> {
            if (preview.busy()) return;
            preview.close();
            preview = null;
            display(details);
        });
        display(preview.component());
    }

    @Override
    public JPanel component() {
        return this;
    }

    @Override
    public void printersChanged() {
        // Only an open preview reloads its printer list.
        if (preview != null) preview.reload();
    }

    @Override
    public boolean canLeave() {
        // A null screen counts as idle, so leaving is blocked only while an open details or
        // preview screen is busy.
        return (details == null || !details.busy()) && (preview == null || !preview.busy());
    }

    @Override
    public void close() {
        // Closes history, details and preview in that order, then removes the shown child.
        if (history != null) history.close();
        if (details != null) details.close();
        if (preview != null) preview.close();
        removeAll();
    }
}
