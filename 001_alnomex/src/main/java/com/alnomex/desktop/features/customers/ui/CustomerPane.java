/*
 * Shared base for customer screens. It holds the workspace, its service, one message area and the
 * flags that subclasses read. load runs work through WorkspaceUi.background and tags each call
 * with an increasing ticket, so only the newest call whose pane is still open delivers a result or
 * an error. close sets closed and also bumps the ticket. busy makes canLeave return false, and
 * changed is a one-shot flag read through takeChanged.
 */
package com.alnomex.desktop.features.customers.ui;

import com.alnomex.desktop.features.customers.application.CustomerOperations;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.JTextArea;

abstract class CustomerPane extends JPanel implements AutoCloseable {
    final CustomersWorkspace workspace;
    final CustomerOperations service;
    final JTextArea message = RecordUi.copy("", 12, RecordUi.SECONDARY);
    /**
     * The last UiText shown is kept so the bound message text can render it again.
     */
    private UiText messageText = UiText.literal("");
    boolean closed;
    boolean busy;
    private boolean changed;
    private int ticket;

    void changed() {
        changed = true;
    }

    /**
     * Reads and clears the flag, so a second call returns false until changed() runs again.
     */
    boolean takeChanged() {
        boolean result = changed;
        changed = false;
        return result;
    }

    CustomerPane(CustomersWorkspace workspace) {
        super(new BorderLayout(0, 6));
        this.workspace = workspace;
        service = workspace.service;
        setBackground(RecordUi.CANVAS);
        setBorder(Theme.pad(8, 14));
        message.setName("customersMessage");
        LocalizedText.text(message, () -> messageText.render());
    }

    void message(UiText text) {
        messageText = text;
        message.setText(text.render());
    }

    void message(String text) {
        message(UiText.literal(text));
    }

    void append(UiText text) {
        // The combined text is stored as a literal, so it no longer renders from keys.
        message(UiText.literal(message.getText() + text.render()));
    }

    <T> void load(UiText text, Callable<T> work, Consumer<T> done) {
        // Only the latest load may deliver its result.
        int current = ++ticket;
        message(text);
        WorkspaceUi.background(message, work, result -> {
            // For example, loads 1 and 2 start and load 1 finishes last. Its current is 1 while
            // ticket is 2, so its result is dropped.
            if (!closed && current == ticket) {
                message(UiText.literal(""));
                done.accept(result);
            }
        }, ex -> {
            if (!closed && current == ticket) error(ex);
        });
    }

    <T> void load(String text, Callable<T> work, Consumer<T> done) {
        load(UiText.literal(text), work, done);
    }

    void error(Exception ex) {
        // When the expired handler returns true, it has dealt with the exception and no message is
        // shown.
        if (workspace.expired.apply(ex)) return;
        message(ex.getMessage() == null ? WorkspaceUi.errorText(ex) : UiText.literal(ex.getMessage()));
    }

    boolean canLeave() {
        return !busy;
    }

    void returned() {
    }

    @Override
    public void close() {
        closed = true;
        // Bumping the ticket makes every load still in flight fail the current == ticket test.
        ticket++;
        LoadingIndicator.setBusy(message, false);
    }
}
