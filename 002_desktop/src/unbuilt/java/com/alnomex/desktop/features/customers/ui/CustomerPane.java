/*
 * Base class for child screens in the customers workspace. It holds the workspace, its service, a
 * shared message area, and the closed and busy flags. load runs work in the background and numbers
 * each call with a ticket, so only the newest load still running on an open screen changes the
 * message or runs its callback. Subclasses call changed to mark that data moved, and the parent
 * screen consumes that mark with takeChanged when it regains focus.
 */
package com.alnomex.desktop.features.customers.ui;

import com.alnomex.desktop.features.customers.application.CustomerOperations;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.JTextArea;

/** Shown child screen. Long work cannot change or paint a screen after close. */
abstract class CustomerPane extends JPanel implements AutoCloseable {
    final CustomersWorkspace workspace;
    final CustomerOperations service;
    final JTextArea message = RecordUi.copy("", 12, RecordUi.SECONDARY);
    /**
     * closed is set only by close. busy blocks canLeave and is set by subclasses around saves.
     */
    boolean closed, busy;
    private boolean changed;
    /**
     * Incremented by each load and by close. A result whose number no longer matches is dropped.
     */
    private int ticket;

    void changed() { changed = true; }
    /**
     * Reads and clears the flag in one call, so one change causes one reload.
     */
    boolean takeChanged() { boolean value = changed; changed = false; return value; }

    CustomerPane(CustomersWorkspace workspace) {
        super(new BorderLayout(0, 6)); this.workspace = workspace; service = workspace.service;
        setBackground(RecordUi.CANVAS); setBorder(Theme.pad(8, 14)); message.setName("customersMessage");
    }

    <T> void load(String text, Callable<T> work, Consumer<T> done) {
        // Only the latest load may update the screen.
        int ran = ++ticket; message.setText(text);
        // Example: loads 4 and 5 overlap, so when 4 finishes the ticket is already 5 and its
        // result is ignored.
        WorkspaceUi.background(message, work, value -> { if (!closed && ran == ticket) { message.setText(""); done.accept(value); } },
                error -> { if (!closed && ran == ticket) error(error); });
    }

    /**
     * Errors the workspace treats as expired are not shown here. Otherwise the exception message
     * is shown, or WorkspaceUi.error when the message is null.
     */
    void error(Exception e) { if (workspace.expired.apply(e)) return; message.setText(e.getMessage() == null ? WorkspaceUi.error(e) : e.getMessage()); }
    boolean canLeave() { return !busy; }
    void returned() {}
    /**
     * Bumping the ticket makes any running load drop its result, and the message area's loading
     * state is turned off.
     */
    @Override public void close() { closed = true; ticket++; LoadingIndicator.setBusy(message, false); }
}
