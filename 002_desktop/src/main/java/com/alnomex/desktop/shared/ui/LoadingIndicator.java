/*
 * Keeps a spinning 18-pixel icon on a label or button while work is running. beside builds a row
 * with a hidden leading pane holding an empty label, and links the message to that label through a
 * client property; start and setBusy resolve any component to the State stored on its label or
 * button and switch it on or off. Each State counts requests, so a stop callback returned by start
 * hides the spinner only if no later start or setBusy call has happened. While busy, the State
 * stands in for the target's icon and disabled icon, and a timer repaints it while the target is
 * showing.
 */
package com.alnomex.desktop.shared.ui;

/** A stable subtle spinner paired with an existing status message. */
public final class LoadingIndicator
{
  /**
   * Client property key under which the State lives on the label or button that paints the
   * spinner.
   */
  private static final String STATE = "alnomex.loadingState";
  /**
   * Client property key on a message wrapped by beside, pointing to the icon label that does the
   * painting.
   */
  private static final String TARGET = "alnomex.loadingTarget";

  private LoadingIndicator()
  {
  }

  /** Returns the status message and its hidden leading indicator pane as one horizontal row. */
  public static javax.swing.JPanel beside(final javax.swing.JComponent message)
  {
    final var icon = new javax.swing.JLabel();
    icon.setVerticalAlignment(javax.swing.SwingConstants.TOP);
    final var leading = Theme.panel(new java.awt.BorderLayout());
    leading.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 0, 0, 0));
    leading.add(icon, java.awt.BorderLayout.NORTH);
    // The pane stays hidden until show(true). BorderLayout skips invisible children, so the row
    // gives the icon no space while idle.
    leading.setVisible(false);
    final var row = Theme.panel(new java.awt.BorderLayout(9, 0));
    row.add(leading, java.awt.BorderLayout.WEST);
    row.add(message);

    // This State is given the leading pane, so showing and hiding the spinner also shows and hides
    // the pane.
    final var state = new State(icon, leading);
    icon.putClientProperty(STATE, state);
    message.putClientProperty(TARGET, icon);
    return row;
  }

  /** Ignores stale completions by returning a stop callback for one request generation. */
  public static Runnable start(final javax.swing.JComponent component)
  {
    final var state = state(component);
    // The counter is raised before showing, and the callback keeps this value. For example, start
    // returns a callback for request 3; a later setBusy raises the counter to 4, so running that
    // callback afterwards changes nothing.
    final long request = ++state.request;
    state.show(true);
    return () ->
    {
      // Only the callback from the newest generation may hide the spinner.
      if (state.request == request)
        state.show(false);
    };
  }

  /** Shows or hides the indicator and invalidates any outstanding stop callback. */
  public static void setBusy(final javax.swing.JComponent component, final boolean busy)
  {
    final var state = state(component);
    // Raising the counter here makes every callback handed out by earlier start calls a no-op.
    state.request++;
    state.show(busy);
  }

  private static State state(final javax.swing.JComponent component)
  {
    // A message wrapped by beside delegates to its linked icon label.
    final javax.swing.JComponent target = component
        .getClientProperty(TARGET) instanceof final javax.swing.JComponent linked ? linked : component;
    // Only labels and buttons have icon slots that the State can take over, so a plain message
    // that was never passed to beside fails here.
    if (!(target instanceof javax.swing.JLabel) && !(target instanceof javax.swing.AbstractButton))
      throw new IllegalArgumentException(
          "Wrap this loading message with LoadingIndicator.beside first");
    if (target.getClientProperty(STATE) instanceof final State state)
      return state;

    // A label or button used directly gets a State with no leading pane. It is created on first
    // use and reused afterwards.
    final var state = new State(target, null);
    target.putClientProperty(STATE, state);
    return state;
  }

  private static final class State implements javax.swing.Icon
  {
    private final javax.swing.JComponent target;
    private final javax.swing.JComponent leading;
    private final javax.swing.Timer timer;
    private javax.swing.Icon original;
    private javax.swing.Icon disabled;
    private boolean busy;
    private long request;
    private long started;

    State(final javax.swing.JComponent target, final javax.swing.JComponent leading)
    {
      this.target = target;
      this.leading = leading;
      // Every 40 ms the timer repaints the target, so paintIcon works out a new angle. Coalescing
      // merges ticks that back up.
      timer = new javax.swing.Timer(40, event -> target.repaint());
      timer.setCoalesce(true);
      // The animation runs only while the busy target is showing.
      target.addHierarchyListener(event ->
      {
        if ((event.getChangeFlags() & java.awt.event.HierarchyEvent.SHOWING_CHANGED) != 0)
          animation();
      });
    }

    void show(final boolean value)
    {
      // Repeated calls with the same value return here. Without this, a second show(true) would
      // save the spinner itself as the original icons.
      if (busy == value)
        return;
      busy = value;
      if (target instanceof final javax.swing.AbstractButton button)
      {
        if (value)
        {
          // The current icons are saved before the spinner replaces them, and show(false) puts
          // them back.
          original = button.getIcon();
          disabled = button.getDisabledIcon();
        }
        button.setIcon(value ? this : original);
        button.setDisabledIcon(value ? this : disabled);
      }
      else if (target instanceof final javax.swing.JLabel label)
      {
        if (value)
        {
          original = label.getIcon();
          disabled = label.getDisabledIcon();
        }
        label.setIcon(value ? this : original);
        label.setDisabledIcon(value ? this : disabled);
      }
      if (value)
        started = System.nanoTime();
      if (leading != null)
        leading.setVisible(value);
      animation();
      // Swapping the icon can change the target's size, so layout is redone.
      target.revalidate();
      target.repaint();
    }

    private void animation()
    {
      if (busy && target.isShowing())
        timer.start();
      else
        timer.stop();
    }

    @Override
    public int getIconWidth()
    {
      // Fixed 18×18 box; paintIcon draws a 14-pixel circle inset by 2 on each side.
      return 18;
    }

    @Override
    public int getIconHeight()
    {
      return 18;
    }

    @Override
    public void paintIcon(final java.awt.Component component, final java.awt.Graphics graphics, final int x, final int y)
    {
      // The drawing works on a copy of the graphics, so translate, stroke and colour do not leak
      // to the caller. The copy is disposed at the end.
      final var g = (java.awt.Graphics2D) graphics.create();
      Theme.quality(g);
      g.translate(x, y);
      // The spinner is blue, except on enabled buttons with a dark background, which use the
      // action-on-primary colour.
      java.awt.Color color = Theme.BLUE;
      if (target instanceof javax.swing.AbstractButton && target.isEnabled())
      {
        final var background = target.getBackground();
        // Weighted brightness of the background; below 155 counts as dark. Pure blue (0,0,255)
        // gives about 29, so the spinner takes the action-on-primary colour. White gives 255 and
        // stays blue.
        if (background != null && (0.299 * background.getRed() + 0.587 * background.getGreen()
            + 0.114 * background.getBlue() < 155))
        {
          color = Theme.color(ColorToken.ACTION_ON_PRIMARY);
        }
      }
      g.setStroke(new java.awt.BasicStroke(2.2f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
      // A faint full ring at alpha 42 forms the track behind the moving arc.
      g.setColor(Theme.alpha(color, 42));
      g.draw(new java.awt.geom.Ellipse2D.Double(2, 2, 14, 14));
      g.setColor(color);
      // Makes one turn per second: elapsed milliseconds modulo 1000, times -0.36, gives 0 to -360
      // degrees. After 250 ms the arc starts at -90, and the negative angles make it turn
      // clockwise.
      final double angle = (((System.nanoTime() - started) / 1_000_000.0) % 1_000) * -0.36;
      // Open 245-degree arc over the same circle as the track.
      g.draw(new java.awt.geom.Arc2D.Double(2, 2, 14, 14, angle, 245, java.awt.geom.Arc2D.OPEN));
      g.dispose();
    }
  }
}
