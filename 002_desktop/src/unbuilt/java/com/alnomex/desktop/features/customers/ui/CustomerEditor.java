/*
 * Base for customer form screens. It lays out a heading, a form column in a card centred up to 860
 * pixels wide inside a scroll pane, and a footer holding feedback, Cancel and Save. Subclasses
 * fill form, implement snapshot and save, and call baseline once the form holds its starting
 * values. canLeave compares the current snapshot with that baseline to decide whether to ask
 * before leaving.
 */
package com.alnomex.desktop.features.customers.ui;

import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

abstract class CustomerEditor extends CustomerPane {
    final JPanel form = Theme.column(); final JButton save, cancel;
    /**
     * One random id is made per editor instance, so every save from the same form shares it.
     */
    final String operationId = UUID.randomUUID().toString(); private String original = "";

    CustomerEditor(CustomersWorkspace workspace, String title, String subtitle, String prefix) {
        super(workspace); add(CustomerUi.heading(title, subtitle, WorkspaceUi.action("← Back", prefix + "Back", false, workspace::back), null), BorderLayout.NORTH);
        JPanel card = RecordUi.card(22); card.add(form); WorkspaceUi.WidthPanel centered = new WorkspaceUi.WidthPanel() {
            // The card is centred when the panel is wider than 860 and shrinks to fit when it is
            // narrower, with x clamped at zero; for a width of 1000, x is 70 and the card width is
            // 860.
            @Override public void doLayout() { card.setBounds(Math.max(0, (getWidth() - 860) / 2), 0, Math.min(860, getWidth()),
                card.getPreferredSize().height); } @Override public Dimension getPreferredSize() { return new Dimension(860, card.getPreferredSize().height); } };
        centered.add(card); add(Theme.scroll(centered)); save = WorkspaceUi.action("Save changes", prefix + "Save", true, this::save);
        cancel = WorkspaceUi.action("Cancel", prefix + "Cancel", false, workspace::back); JPanel footer = Theme.panel(new BorderLayout(12, 8));
        footer.add(CustomerUi.feedback(message)); footer.add(CustomerUi.actions(cancel, save), BorderLayout.EAST); add(footer, BorderLayout.SOUTH);
    }
    final void baseline() { original = snapshot(); } abstract String snapshot(); abstract void save();
    /**
     * freeze runs only when the busy state actually changes, which avoids repeated freezing or
     * unfreezing.
     */
    void busy(boolean value) { if (busy != value) CustomerUi.freeze(form, value); busy = value; save.setEnabled(!value);
        cancel.setEnabled(!value); LoadingIndicator.setBusy(message, value); }
    /**
     * Leaving is refused while a save is running; otherwise it is allowed when the snapshot
     * matches the baseline or the user chooses OK in the warning.
     */
    @Override boolean canLeave() { return !busy && (original.equals(snapshot()) || JOptionPane.showConfirmDialog(this,
        "Your unsaved changes will be discarded.", "Leave this form?", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION); }
}
