/*
 * Overlays a side sheet on a workspace panel inside a layered pane. The workspace sits on layer 0,
 * a scrim shade on layer 1 blocks mouse input to it, and the sheet on layer 2 holds a header with
 * the title, caption and close button above the caller's content. doLayout stretches the workspace
 * and shade over the whole area and pins the sheet to the right edge, no wider than
 * preferredWidth. Both the close button and Escape inside the sheet run the close callback.
 */
package com.alnomex.desktop.features.retail.ui;

import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

final class WorkstationDrawer extends JLayeredPane {
    private final JPanel workspace;
    private final JPanel shade;
    private final JPanel sheet;
    /**
     * Upper bound on the sheet width; a narrower pane shrinks the sheet to fit.
     */
    private final int preferredWidth;

    /**
     * Convenience form that wraps plain strings as literal, untranslated text.
     */
    WorkstationDrawer(JPanel workspace, String title, String caption, JComponent content, int width, Runnable close,
            boolean dining) {
        this(workspace, UiText.literal(title), UiText.literal(caption), content, width, close, dining);
    }

    WorkstationDrawer(JPanel workspace, UiText title, UiText caption, JComponent content, int width, Runnable close,
            boolean dining) {
        this.workspace = workspace; this.preferredWidth = width;
        setName("workstationDrawer");
        // Adding the workspace here moves it out of any previous parent, as Swing allows one
        // parent per component.
        add(workspace, Integer.valueOf(0));
        shade = new JPanel() {
            @Override protected void paintComponent(Graphics graphics) {
                // The shade is non-opaque, so Swing paints the workspace first and this scrim
                // colour is drawn over it.
                graphics.setColor(Theme.color(ColorToken.SCRIM));
                graphics.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        shade.setOpaque(false);
        // An empty listener makes the shade swallow clicks meant for the workspace below.
        shade.addMouseListener(new MouseAdapter() {});
        add(shade, Integer.valueOf(1));
        sheet = new JPanel(new BorderLayout(0, 10));
        sheet.setName("workstationDrawerSheet");
        sheet.setBackground(Theme.color(ColorToken.CANVAS));
        sheet.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 1, 0, 0, Theme.color(ColorToken.BORDER_STRONG)),
                Theme.pad(12, 14)));
        // Keeps Tab traversal cycling inside the sheet instead of reaching the covered workspace.
        sheet.setFocusCycleRoot(true);
        JPanel header = Theme.panel(new BorderLayout(12, 0));
        JPanel text = Theme.column();
        header.setName("workstationDrawerHeader");
        Theme.add(text, PosIdentity.heading(
                LocalizedText.text(Theme.label("", 20, Theme.INK, true), title), dining));
        Theme.add(text, LocalizedText.copy(caption, 10, Theme.MUTED, false));
        header.add(text);
        JButton dismiss = LocalizedText.action(UiText.key("retail.workstationDrawer.close"), "closePosDrawer", false, close);
        dismiss.setPreferredSize(new Dimension(72, 40));
        LocalizedText.tooltip(dismiss, "retail.workstationDrawer.closeAndReturnToThisSaleEsc");
        header.add(dismiss, BorderLayout.EAST);
        sheet.add(header, BorderLayout.NORTH);
        sheet.add(content);
        add(sheet, Integer.valueOf(2));
        WorkspaceUi.shortcut(sheet, "ESCAPE", "closeDrawer", close);
        // Deferred so the focus request runs after the drawer has been added and shown.
        SwingUtilities.invokeLater(dismiss::requestFocusInWindow);
    }

    @Override
    public void doLayout() {
        workspace.setBounds(0, 0, getWidth(), getHeight());
        shade.setBounds(0, 0, getWidth(), getHeight());
        // With a 1000-pixel pane and preferredWidth 420, the sheet spans x 580 to 1000; in a
        // 300-pixel pane it takes the full width from x 0.
        int width = Math.min(getWidth(), preferredWidth);
        sheet.setBounds(getWidth() - width, 0, width, getHeight());
    }
}
