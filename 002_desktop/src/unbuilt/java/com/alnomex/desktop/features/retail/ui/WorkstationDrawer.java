/*
 * Shows a side drawer over a workspace panel. The workspace sits at the bottom layer, a scrim
 * above it blocks clicks, and a sheet with a title, caption, Close button and caller content sits
 * on top. Close and Escape both run the caller's close callback. doLayout fills the workspace and
 * scrim and pins the sheet to the right edge.
 */
package com.alnomex.desktop.features.retail.ui;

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
  private final JPanel shade;
  private final JPanel sheet;
  private final JPanel workspace;
  /**
   * The width the sheet asks for; it is capped at the pane width in doLayout.
   */
  private final int preferredWidth;

  WorkstationDrawer(JPanel workspace, String title, String caption, JComponent content, int width, Runnable close, boolean dining) {
    setName("workstationDrawer");
    this.workspace = workspace;
    preferredWidth = width;
    // Layer numbers set the paint and hit order: workspace at the default layer, scrim at 1, sheet
    // at 2.
    add(workspace, JLayeredPane.DEFAULT_LAYER);
    shade = new JPanel() {
      protected @Override void paintComponent(Graphics graphics) {
        graphics.setColor(Theme.color(ColorToken.SCRIM));
        graphics.fillRect(0, 0, getWidth(), getHeight());
      }
    };
    // Not opaque, so Swing doesn't fill the background; paintComponent draws the scrim colour
    // itself.
    shade.setOpaque(false);
    // Swallows clicks so the workspace underneath stays inert
    shade.addMouseListener(new MouseAdapter() {});
    add(shade, Integer.valueOf(1));
    sheet = new JPanel(new BorderLayout(0, 10));
    sheet.setName("workstationDrawerSheet");
    sheet.setBackground(Theme.color(ColorToken.CANVAS));
    sheet.setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createMatteBorder(
        0, 1, 0, 0, Theme.color(ColorToken.BORDER_STRONG)
      ),
      Theme.pad(12, 14)));
    // Keeps Tab traversal cycling within the drawer instead of reaching the workspace behind it.
    sheet.setFocusCycleRoot(true);
    var header = Theme.panel(new BorderLayout(12, 0));
    var text = Theme.column();
    header.setName("workstationDrawerHeader");
    Theme.add(text, PosIdentity.heading(Theme.label(title, 20, Theme.INK, true), dining));
    Theme.add(text, WorkspaceUi.copy(caption, 10, Theme.MUTED));
    header.add(text);
    JButton dismiss = WorkspaceUi.action("Close", "closePosDrawer", false, close);
    dismiss.setPreferredSize(new Dimension(72, 40));
    dismiss.setToolTipText("Close and return to this sale (Esc)");
    header.add(dismiss, BorderLayout.EAST);
    sheet.add(header, BorderLayout.NORTH);
    sheet.add(content);
    add(sheet, Integer.valueOf(2));
    WorkspaceUi.shortcut(sheet, "ESCAPE", "closeDrawer", close);
    // Deferred so the focus request runs after the drawer has been added to a displayed window.
    SwingUtilities.invokeLater(dismiss::requestFocusInWindow);
  }

  public @Override void doLayout() {
    workspace.setBounds(0, 0, getWidth(), getHeight());
    shade.setBounds(0, 0, getWidth(), getHeight());
    // With a 1000 px pane and a width of 420, the sheet sits at x = 580. At 300 px the sheet takes
    // the full width.
    var drawerWidth = Math.min(getWidth(), preferredWidth);
    sheet.setBounds(getWidth() - drawerWidth, 0, drawerWidth, getHeight());
  }
}
