package com.alnomex.desktop.shared.ui;

/** Shows a hand cursor over the actionable parts of interactive controls. */
public final class PointerFeedback
{
  private static final String ACTION_AVAILABLE = "alnomex.pointerActionAvailable";

  /** Marks whether the rows of a list offer an action; false keeps the default cursor. */
  public static void actionRows(final javax.swing.JList<?> list, final boolean available)
  {
    // Only an explicit false disables the hand; an unset property or true allows it.
    list.putClientProperty(ACTION_AVAILABLE, available);
  }

  private static PointerFeedback installed;

  private java.awt.Component hovered;
  private javax.swing.JComponent control;
  private java.awt.Cursor originalCursor;
  private java.awt.Point point;
  private boolean refreshQueued;
  /**
   * A property change on the control, such as enabling, can change the cursor, so it is
   * re-evaluated on a later event-queue turn.
   */
  private final java.beans.PropertyChangeListener stateChanged = event -> queueRefresh();
  /**
   * The listener comes off on a later event-queue turn: taking it off while AWT is still removing
   * the component (Container.removeAll has already counted it out) miscounts the ancestors'
   * hierarchy listeners, and the next removal of the screen fails.
   */
  private final java.awt.event.HierarchyListener visibilityChanged = event ->
    javax.swing.SwingUtilities.invokeLater(() ->
    {
      if (hovered != null && !hovered.isShowing())
        clear();
    });

  private PointerFeedback()
  {
  }

  /** Installs one application-wide mouse and mouse-motion observer idempotently. */
  public static synchronized void install()
  {
    // Guarded by the synchronized method, so the listener is registered once per application.
    if (installed != null)
      return;
    installed = new PointerFeedback();
    java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(installed::mouseEvent,
        java.awt.AWTEvent.MOUSE_EVENT_MASK | java.awt.AWTEvent.MOUSE_MOTION_EVENT_MASK);
  }

  private void mouseEvent(final java.awt.AWTEvent event)
  {
    if (!(event instanceof final java.awt.event.MouseEvent mouse))
      return;
    if (mouse.getID() == java.awt.event.MouseEvent.MOUSE_EXITED)
    {
      clear();
      return;
    }
    if (mouse.getID() != java.awt.event.MouseEvent.MOUSE_ENTERED
        && mouse.getID() != java.awt.event.MouseEvent.MOUSE_MOVED)
    {
      return;
    }

    final var source = mouse.getComponent();
    if (source == null || !source.isShowing())
    {
      clear();
      return;
    }
    // The event source may be a container; the deepest component under the point is the one whose
    // cursor changes.
    final var leaf = source instanceof final java.awt.Container container
        ? javax.swing.SwingUtilities.getDeepestComponentAt(container, mouse.getX(), mouse.getY())
        : source;
    if (leaf == null)
    {
      clear();
      return;
    }
    final var candidate = interactiveControl(leaf);
    if (candidate == null)
    {
      clear();
      return;
    }

    // Point in the control's own coordinates, which is what the cell, tab and row lookups in
    // actionable expect.
    final var location = javax.swing.SwingUtilities.convertPoint(source, mouse.getPoint(), candidate);
    // Listeners are rebound only when the leaf or control changes; plain moves just update the
    // point.
    if (hovered != leaf || control != candidate)
    {
      clear();
      hovered = leaf;
      control = candidate;
      // Null means the cursor was inherited, so clear() puts back inheritance instead of fixing a
      // cursor.
      originalCursor = leaf.isCursorSet() ? leaf.getCursor() : null;
      control.addPropertyChangeListener(stateChanged);
      hovered.addHierarchyListener(visibilityChanged);
    }
    point = location;
    refresh();
  }

  private void queueRefresh()
  {
    // A burst of property changes produces a single refresh.
    if (refreshQueued)
      return;
    refreshQueued = true;
    javax.swing.SwingUtilities.invokeLater(() ->
    {
      refreshQueued = false;
      refresh();
    });
  }

  private void refresh()
  {
    if (hovered == null || control == null || point == null)
      return;
    final int type = actionable(control, point) ? java.awt.Cursor.HAND_CURSOR : java.awt.Cursor.DEFAULT_CURSOR;
    // The cursor is set only when its type actually changes.
    if (hovered.getCursor().getType() != type)
      hovered.setCursor(java.awt.Cursor.getPredefinedCursor(type));
  }

  private void clear()
  {
    if (hovered == null)
      return;
    final var previous = hovered;
    hovered = null;
    // Listeners come off before control is nulled, so nothing stays attached to a component the
    // pointer has left.
    control.removePropertyChangeListener(stateChanged);
    previous.removeHierarchyListener(visibilityChanged);
    previous.setCursor(originalCursor);
    control = null;
    originalCursor = null;
    point = null;
  }

  /** Prefers an enclosing button over the components inside it, then other interactive controls. */
  private static javax.swing.JComponent interactiveControl(final java.awt.Component leaf)
  {
    // An enclosing button wins even over a text component nested inside it; the walk stops at the
    // window.
    for (var component = leaf; component != null && !(component instanceof java.awt.Window); component = component.getParent())
    {
      if (component instanceof final javax.swing.AbstractButton button)
        return button;
    }
    // The nearest excluded or interactive ancestor decides; an editor inside a table therefore
    // gets no hand.
    for (var component = leaf; component != null && !(component instanceof java.awt.Window); component = component.getParent())
    {
      // Text components, table headers, scroll bars and split dividers get no hand cursor.
      if (component instanceof javax.swing.text.JTextComponent
          || component instanceof javax.swing.table.JTableHeader
          || component instanceof javax.swing.JScrollBar
          || component instanceof javax.swing.plaf.basic.BasicSplitPaneDivider)
        return null;
      if (component instanceof javax.swing.JComboBox<?>
          || component instanceof javax.swing.JList<?>
          || component instanceof javax.swing.JTabbedPane
          || component instanceof javax.swing.JTable)
        return (javax.swing.JComponent) component;
    }
    return null;
  }

  private static boolean actionable(final javax.swing.JComponent control, final java.awt.Point point)
  {
    if (!control.isEnabled())
      return false;
    if (control instanceof javax.swing.AbstractButton)
    {
      // A button inside a combo box or spinner follows its parent: a combo box must be enabled
      // and have items, a spinner must be enabled.
      final var parent = control.getParent();
      if (parent instanceof final javax.swing.JComboBox<?> combo)
        return combo.isEnabled() && combo.getItemCount() > 0;
      return !(parent instanceof javax.swing.JSpinner) || parent.isEnabled();
    }
    if (control instanceof final javax.swing.JComboBox<?> combo)
      return combo.getItemCount() > 0;
    if (control instanceof final javax.swing.JList<?> list)
    {
      // Lists marked through actionRows as without actions keep the default cursor; otherwise
      // only points over a cell count.
      if (Boolean.FALSE.equals(list.getClientProperty(ACTION_AVAILABLE)))
        return false;
      // locationToIndex returns the nearest cell even below the last row, so the bounds check is
      // needed.
      final int index = list.locationToIndex(point);
      final var bounds = index < 0 ? null : list.getCellBounds(index, index);
      return bounds != null && bounds.contains(point);
    }
    if (control instanceof final javax.swing.JTabbedPane tabs)
    {
      final int tab = tabs.indexAtLocation(point.x, point.y);
      return tab >= 0 && tabs.isEnabledAt(tab);
    }
    if (control instanceof final javax.swing.JTable table)
    {
      final int row = table.rowAtPoint(point);
      final int column = table.columnAtPoint(point);
      // Rows get a hand only when clicking can edit or select.
      return row >= 0 && column >= 0 && (table.isCellEditable(row, column)
          || table.getRowSelectionAllowed() || table.getColumnSelectionAllowed());
    }
    return false;
  }
}
