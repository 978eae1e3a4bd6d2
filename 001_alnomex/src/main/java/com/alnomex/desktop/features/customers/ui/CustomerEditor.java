/*
 * Frames the customer and group edit screens. It shows a heading with a back action, a form card
 * centred at up to 860 pixels inside a scroll pane, and a footer with the feedback message and the
 * cancel and save buttons. Subclasses fill `form` and implement snapshot and save. They call
 * baseline once their fields hold the starting values, and canLeave compares a fresh snapshot with
 * that baseline before letting the workspace navigate away.
 */
package com.alnomex.desktop.features.customers.ui;

import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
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

/** Shared unsaved-changes behavior for customer and group forms. */
abstract class CustomerEditor extends CustomerPane {
    private static final String PREFIX = "customers.customerEditor.";
    final JPanel form = Theme.column();
    final JButton save;
    final JButton cancel;
    /**
     * Made once per editor instance and handed to the service save calls, so every save attempt
     * from the same form carries the same identifier.
     */
    final String operationId = UUID.randomUUID().toString();
    /**
     * Empty until baseline runs; after that it holds the snapshot that counts as "no unsaved
     * changes".
     */
    private String original = "";

    CustomerEditor(CustomersWorkspace workspace, UiText title, UiText subtitle, String name) {
        super(workspace);
        add(CustomerUi.heading(
                title,
                subtitle,
                LocalizedText.action(ui("back"), name + "Back", false, workspace::back),
                null), BorderLayout.NORTH);
        JPanel card = RecordUi.card(22);
        card.add(form);
        WorkspaceUi.WidthPanel centered = new WorkspaceUi.WidthPanel() {
            // Centres the card horizontally. In a 1000-pixel viewport the card sits at x=70 and is
            // 860 wide. Below 860 pixels it starts at 0 and takes the full width.
            @Override public void doLayout() {
                card.setBounds(Math.max(0, (getWidth() - 860) / 2), 0,
                        Math.min(860, getWidth()), card.getPreferredSize().height);
            }

            @Override public Dimension getPreferredSize() {
                return new Dimension(860, card.getPreferredSize().height);
            }
        };
        centered.add(card);
        add(Theme.scroll(centered));
        save = LocalizedText.action(ui("saveChanges"), name + "Save", true, this::save);
        cancel = LocalizedText.action(ui("cancel"), name + "Cancel", false, workspace::back);
        JPanel footer = Theme.panel(new BorderLayout(12, 8));
        footer.add(CustomerUi.feedback(message));
        footer.add(CustomerUi.actions(cancel, save), BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);
    }

    /**
     * Call after the fields hold their starting values and after each successful save, or canLeave
     * will prompt about edits that were already stored.
     */
    final void baseline() { original = snapshot(); }
    abstract String snapshot();
    abstract void save();

    /**
     * The form is frozen or unfrozen only when the state actually flips, so repeated calls with
     * the same value do not toggle it twice. The buttons and loading indicator are set on every
     * call.
     */
    void busy(boolean value) {
        if (busy != value) CustomerUi.freeze(form, value);
        busy = value;
        save.setEnabled(!value);
        cancel.setEnabled(!value);
        LoadingIndicator.setBusy(message, value);
    }

    /**
     * Leaving is refused outright while busy. It is allowed when the snapshot still equals the
     * baseline. Otherwise an OK/Cancel warning is shown, and only OK lets navigation proceed.
     */
    @Override boolean canLeave() {
        return !busy && (original.equals(snapshot()) || JOptionPane.showConfirmDialog(this,
                ui("yourUnsavedChangesWillBeDiscarded").render(),
                ui("leaveThisForm").render(), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION);
    }

    private static UiText ui(String suffix) { return UiText.key(PREFIX + suffix); }
}
