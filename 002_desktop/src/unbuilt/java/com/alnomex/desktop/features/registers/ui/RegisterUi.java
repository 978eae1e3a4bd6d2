/*
 * Shared helpers for the register screens: they turn fields of JSON register records into display
 * text (money, status, location, summed cash difference) and build the Swing pieces those screens
 * assemble, such as cards, badges, icon tiles, wrapping rows and metric boxes. Two layouts keep
 * sizes correct as widths change: WrapLayout works out the wrapped height from the nearest
 * ancestor that has a width, and MetricGrid places its children in equal columns itself. Resize
 * listeners revalidate so these recomputed sizes take effect. clickable spreads one click action
 * across a whole component tree.
 */
package com.alnomex.desktop.features.registers.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.registers.application.RegisterAmounts;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.TouchScrollSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

final class RegisterUi {
  static final Color SECONDARY = Theme.color(ColorToken.REGISTER_SECONDARY);
  static final Color RED = Theme.color(ColorToken.REGISTER_DANGER);
  static final Color AMBER = Theme.color(ColorToken.REGISTER_WARNING);
  private RegisterUi() {}

  static JPanel card(int p) { return RecordUi.card(p); }
  /**
   * Returns the default d whenever Json.text gives blank text, so a whitespace-only field falls
   * back the same way an empty one does.
   */
  static String text(JsonNode n, String f, String d) { String text = Json.text(n, f); return text.isBlank() ? d : text; }

  static String money(JsonNode n, String f, String currency) {
    // Null, absent or blank amounts show a dash, and text that BigDecimal cannot parse, such as
    // "12,50", also shows a dash instead of throwing.
    if (!n.hasNonNull(f) || n.path(f).asText().isBlank()) return "—";
    try { return Money.format(new BigDecimal(n.path(f).asText()), currency); }
    catch (NumberFormatException invalid) { return "—"; }
  }

  /**
   * Stripping and lower-casing with Locale.ROOT makes " OPEN " match the "open" case in badge
   * whatever the default locale is.
   */
  static String status(JsonNode n) { return Json.text(n, "status").strip().toLowerCase(Locale.ROOT); }
  /**
   * With a non-empty sales_summaries array the result is the sum of each summary's difference, and
   * one unknown difference makes the whole result null rather than a partial sum; for example,
   * 1.50 and -0.25 give 1.25. Otherwise it reads total_shortage, or shortage when that is absent
   * or null, rounded half-up to two places (3.145 becomes 3.15), and gives null for a missing or
   * non-numeric value.
   */
  static BigDecimal totalDifference(JsonNode register) {
    JsonNode summaries = register.path("sales_summaries");
    if (summaries.isArray() && !summaries.isEmpty()) {
      BigDecimal total = BigDecimal.ZERO;
      for (JsonNode summary : summaries) {
        BigDecimal difference = RegisterAmounts.difference(summary);
        if (difference == null) return null;
        total = total.add(difference);
      }
      return total;
    }
    JsonNode value = register.hasNonNull("total_shortage") ? register.path("total_shortage") : register.path("shortage");
    return value.isNumber() ? value.decimalValue().setScale(2, RoundingMode.HALF_UP) : null;
  }
  static JLabel badge(JsonNode n) {
    // Any status other than open or closed, blank included, gets the amber unavailable badge.
    return switch (status(n)) {
      case "open" -> RecordUi.badge("ACTIVE SHIFT", Theme.GREEN);
      case "closed" -> RecordUi.badge("CLOSED", SECONDARY);
      default -> RecordUi.badge("STATUS UNAVAILABLE", AMBER);
    };
  }
  /**
   * The background is picked by reference comparison with AMBER, so only that constant gets the
   * warning tile. Preferred and maximum size are both 46 by 46, which keeps the tile square in
   * layouts that honour the maximum size.
   */
  static JPanel icon(String glyph, Color c) { Theme.Rounded r = new Theme.Rounded(c == AMBER ? ColorToken.REGISTER_ICON_WARNING_BACKGROUND : ColorToken.REGISTER_ICON_PRIMARY_BACKGROUND, null, 14); r.setLayout(new GridBagLayout()); r.add(new JLabel(new Theme.Glyph(glyph, 23, c))); r.setPreferredSize(new Dimension(46, 46)); r.setMaximumSize(new Dimension(46, 46)); return r; }
  static JPanel left(Component... parts) { JPanel row = Theme.panel(new FlowLayout(FlowLayout.LEFT, 8, 0)); for (Component part : parts) row.add(part); return row; }
  /**
   * The row and its parent are revalidated on resize because WrapLayout's height depends on the
   * current width, and the parent needs the new height to make room for wrapped rows.
   */
  static JPanel flow(int gap, Component... parts) { JPanel row = Theme.panel(new WrapLayout(gap, 8)); for (Component part : parts) row.add(part); row.addComponentListener(new ComponentAdapter() { public void componentResized(ComponentEvent event) { row.revalidate(); if (row.getParent() != null) row.getParent().revalidate(); } }); return row; }
  static JPanel natural(Component part) { JPanel row = Theme.panel(new FlowLayout(FlowLayout.LEFT, 0, 0)); row.add(part); return row; }
  static JPanel field(String title, JComponent control) { JPanel p = Theme.panel(new BorderLayout(0, 5)); p.add(Theme.label(title, 11, SECONDARY, true), BorderLayout.NORTH); p.add(control); return p; }
  /**
   * Keeps the button's natural width but fixes its height at 40.
   */
  static void compact(JButton button) { Dimension d = button.getPreferredSize(); button.setPreferredSize(new Dimension(d.width, 40)); }
  static JPanel metric(String title, String value, Color tone) {
    JPanel box = card(10); JPanel c = Theme.column(); Theme.add(c, Theme.label(title, 11, SECONDARY, true)); Theme.gap(c, 4);
    JLabel v = Theme.label(value, 20, tone, true); v.setToolTipText(value);
    // On each resize the font steps down from 20, never below 13, until the text fits the label
    // width minus 4 pixels; if 20 and 19 overflow but 18 fits, the label uses 18. Text that is
    // still too wide at 13 overflows, and the tooltip keeps the full value readable.
    v.addComponentListener(new ComponentAdapter() { public void componentResized(ComponentEvent event) { int size = 20; while (size > 13 && v.getFontMetrics(Theme.font(size, true)).stringWidth(value) > v.getWidth() - 4) size--; if (v.getFont().getSize() != size) v.setFont(Theme.font(size, true)); } });
    Theme.add(c, v); box.add(c); return box;
  }
  /** Equal-width metric grid: child layout is owned by this container rather than a layout manager. */
  static final class MetricGrid extends JPanel {
    MetricGrid() { setOpaque(false); setLayout(null); addComponentListener(new ComponentAdapter() { public void componentResized(ComponentEvent event) { revalidate(); } }); }
    /**
     * The minimum column width is 175 or the widest child plus the 10-pixel gap, and the count is
     * clamped between 1 and the child count; a 560-wide grid gives 570/175 = 3 columns, or 2 if it
     * holds only two children.
     */
    private int columns() { int min = 175; for (Component child : getComponents()) min = Math.max(min, child.getPreferredSize().width + 10); return Math.max(1, Math.min(getComponentCount(), Math.max(1, ((getWidth() + 10) / min)))); }
    /**
     * The height is the number of rows times the row height plus gap, less the final gap; 5
     * children in 3 columns with 60-high children give 2 × 70 − 10 = 130. The width of 350 is only
     * nominal, since the parent supplies the real width.
     */
    @Override public Dimension getPreferredSize() { int columns = columns(), rowHeight = 0; for (Component child : getComponents()) rowHeight = Math.max(rowHeight, child.getPreferredSize().height); return new Dimension(350, ((getComponentCount() + columns - 1) / columns) * (rowHeight + 10) - 10); }
    @Override public Dimension getMinimumSize() { return new Dimension(0, 0); }
    /**
     * The maximum height equals the preferred height so vertical layouts cannot stretch the rows,
     * while the width may grow freely.
     */
    @Override public Dimension getMaximumSize() { return new Dimension(Integer.MAX_VALUE, getPreferredSize().height); }
    @Override public void doLayout() {
      // Each cell gets the same width after the gaps are removed, so 560 pixels in 3 columns give
      // (560 − 20) / 3 = 180, and every row takes the tallest child's height.
      int columns = columns(), width = Math.max(0, (getWidth() - 10 * (columns - 1)) / columns), rowHeight = 0;
      for (Component child : getComponents()) rowHeight = Math.max(rowHeight, child.getPreferredSize().height);
      for (int i = 0; i < getComponentCount(); i++) getComponent(i).setBounds((i % columns) * (width + 10), (i / columns) * (rowHeight + 10), width, rowHeight);
    }
  }
  /**
   * The outlet comes from outlet_name, then outlet.name; the station comes from station_name, then
   * station.name, then outlet_station.name. Both give "Outlet  /  Station", one gives just that
   * name, and neither gives "No outlet assigned".
   */
  static String location(JsonNode n) { String outlet = text(n, "outlet_name", text(n.path("outlet"), "name", "")); String station = text(n, "station_name", text(n.path("station"), "name", "")); if (station.isBlank()) station = text(n.path("outlet_station"), "name", ""); return outlet.isBlank() ? station.isBlank() ? "No outlet assigned" : station : outlet + (station.isBlank() ? "" : "  /  " + station); }
  static void clickable(Component component, Runnable action) {
    // Buttons return early, together with their children, so they keep only their own action
    // handling.
    if (component instanceof AbstractButton) return;
    component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    // The action runs only on an unconsumed single left click that touch scrolling has not
    // suppressed and that moved under 8 screen pixels since the press, so a drag does not trigger
    // it.
    component.addMouseListener(new MouseAdapter() { private Point pressed; @Override public void mousePressed(MouseEvent e) { pressed = e.getLocationOnScreen(); } @Override public void mouseClicked(MouseEvent e) { if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1 && !e.isConsumed() && !TouchScrollSupport.isSuppressed(e) && (pressed == null || pressed.distance(e.getLocationOnScreen()) < 8)) action.run(); } });
    // Recursing covers nested labels and panels, but only the children present now; components
    // added later get no listener.
    if (component instanceof Container container) for (Component child : container.getComponents()) clickable(child, action);
  }

  /** Left-aligned flow layout that wraps rows and reports the wrapped size as both preferred and minimum size. */
  static final class WrapLayout extends FlowLayout {
    WrapLayout(int horizontal, int vertical) { super(LEFT, horizontal, vertical); }
    @Override public Dimension preferredLayoutSize(Container target) { return size(target); }
    @Override public Dimension minimumLayoutSize(Container target) { return size(target); }
    /**
     * The width comes from the target or the first ancestor with a positive width, or 900 before
     * any layout. A visible child wraps when it would overflow the available width, yet an
     * oversized child still takes a row of its own. With 300 available, a gap of 8 and three
     * children 120 wide, 120 + 8 + 120 = 248 fits, and adding the third makes 376, so the third
     * child wraps onto a second row.
     */
    private Dimension size(Container target) { synchronized (target.getTreeLock()) { int width = target.getWidth(); for (Container parent = target; width <= 0 && parent.getParent() != null; ) { parent = parent.getParent(); width = parent.getWidth(); } if (width <= 0) width = 900; Insets in = target.getInsets(); int available = Math.max(1, width - in.left - in.right - 2 * getHgap()), rowWidth = 0, rowHeight = 0, wrappedHeight = 0, maxWidth = 0; for (Component child : target.getComponents()) { if (!child.isVisible()) continue; Dimension d = child.getPreferredSize(); if (rowWidth > 0 && rowWidth + getHgap() + d.width > available) { wrappedHeight += rowHeight + getVgap(); maxWidth = Math.max(maxWidth, rowWidth); rowWidth = 0; rowHeight = 0; } rowWidth += (rowWidth == 0 ? 0 : getHgap()) + d.width; rowHeight = Math.max(rowHeight, d.height); } return new Dimension(Math.max(maxWidth, rowWidth) + in.left + in.right + 2 * getHgap(), wrappedHeight + rowHeight + in.top + in.bottom + 2 * getVgap()); } }
  }
}
