/*
 * Adjusts the layout of a RecordUi.Dialog whose content pane uses BorderLayout and whose SOUTH
 * part is a BorderLayout container with the feedback area in its NORTH slot. compact tightens the
 * spacing and adds listeners that hide or show the feedback area and then call fitContent later on
 * the event thread. fitContent sizes the dialog in several passes against a height cap taken from
 * the top-level window. confirmation removes the body, then runs compact and fitContent before
 * showing the dialog.
 */
package com.alnomex.desktop.features.dining.ui;

import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

final class DiningSessionDialogs {

    private DiningSessionDialogs() { }

    /**
     * Tightens the dialog's padding and gaps, shows the feedback area only while a message
     * is present, and refits the dialog when the message or the locale changes.
     */
    static void compact(RecordUi.Dialog dialog, Component owner) {
        var root = (JPanel) dialog.getContentPane();
        var layout = (BorderLayout) root.getLayout();
        root.setBorder(Theme.pad(16, 20));
        layout.setVgap(12);
        // Relies on the SOUTH component being a container with a BorderLayout; any other structure
        // makes these casts fail.
        var bottom = (Container) layout.getLayoutComponent(BorderLayout.SOUTH);
        var bottomLayout = (BorderLayout) bottom.getLayout();
        bottomLayout.setVgap(8);
        Component feedback = bottomLayout.getLayoutComponent(BorderLayout.NORTH);
        feedback.setVisible(!dialog.message.getText().isBlank());
        dialog.message.getDocument().addDocumentListener(WorkspaceUi.listener(() -> {
            feedback.setVisible(!dialog.message.getText().isBlank());
            // The refit is deferred to the event queue so the layout sees the new visibility, and
            // it is skipped while the dialog is hidden.
            SwingUtilities.invokeLater(() -> {
                if (dialog.isShowing()) fitContent(dialog, owner);
            });
        }));
        LocalizedText.bind(root, "locale-fit", () -> SwingUtilities.invokeLater(() -> {
            if (dialog.isShowing()) fitContent(dialog, owner);
        }));
    }

    /**
     * Sizes the dialog to its content, capped by the top-level owner window's height,
     * and grows it further when a scrolled body still has hidden content.
     */
    static void fitContent(RecordUi.Dialog dialog, Component owner) {
        Window parent = SwingUtilities.getWindowAncestor(owner);
        while (parent != null && parent.getOwner() != null) parent = parent.getOwner();
        // For example, a 500-pixel owner window gives a cap of 476, a 900-pixel window gives 640,
        // and no window at all gives 640.
        int maximumHeight = Math.min(640, parent == null ? 640 : parent.getHeight() - 24);
        dialog.pack();
        // The preferred width is clamped to the range 500 to 540.
        int width = Math.min(540, Math.max(500, dialog.getPreferredSize().width));
        RecordUi.fit(dialog, owner, width, maximumHeight);
        dialog.validate();
        Insets insets = dialog.getInsets();
        // A second pass uses the content's preferred height plus the frame insets, so after
        // validation the dialog shrinks to fit its content.
        int contentHeight = dialog.getContentPane().getPreferredSize().height
                + insets.top + insets.bottom;
        RecordUi.fit(dialog, owner, width, Math.min(contentHeight, maximumHeight));
        dialog.validate();
        var center = ((BorderLayout) dialog.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
        if (center instanceof JScrollPane scroll && center.isVisible()) {
            // For example, with a 700-pixel view in a 400-pixel viewport the shortage is 300, so
            // the dialog grows to the smaller of the cap and its height plus 300.
            int shortage = scroll.getViewport().getView().getPreferredSize().height
                    - scroll.getViewport().getExtentSize().height;
            if (shortage > 0 && dialog.getHeight() < maximumHeight) {
                RecordUi.fit(dialog, owner, width, Math.min(maximumHeight, dialog.getHeight() + shortage));
                dialog.validate();
            }
        }
    }

    /** Removes the dialog body, compacts it and shows it with Cancel as the default button. */
    static void confirmation(RecordUi.Dialog dialog, Component owner) {
        var root = dialog.getContentPane();
        var layout = (BorderLayout) root.getLayout();
        // With the body gone, fitContent finds no scroll pane and sizes the dialog to the feedback
        // area and buttons.
        root.remove(layout.getLayoutComponent(BorderLayout.CENTER));
        compact(dialog, owner);
        fitContent(dialog, owner);
        // Cancel becomes the default button, so pressing Enter dismisses the dialog instead of
        // confirming.
        dialog.getRootPane().setDefaultButton(dialog.cancel);
        dialog.setVisible(true);
    }
}
