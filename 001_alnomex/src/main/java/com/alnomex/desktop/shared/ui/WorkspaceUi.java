/*
 * Swing helpers shared by the workspaces: a document listener that routes every change kind to one
 * callback, a right-edge border lane for a touch scrollbar that is recorded in a client property,
 * styled read-only text, buttons, keyboard shortcuts, two scrollable panels, and the mapping of
 * exceptions to user-facing text. `background` and `read` run work on a `SwingWorker` thread and
 * deliver results in `done()` on the event thread, after stopping any loading indicator they
 * started. `read` also wraps the work in a `ReadCancellation`, and once cancelled it drops the
 * result instead of reporting it.
 */
package com.alnomex.desktop.shared.ui;

import com.alnomex.desktop.shared.concurrent.ReadCancellation;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Small presentation primitives shared by the product-line workspaces. */
public final class WorkspaceUi {
  /**
   * Insert, remove and attribute changes all call the same runnable, and no event details are
   * passed on.
   */
  public static DocumentListener listener(Runnable changed) {
    return new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        changed.run();
      }

      public void removeUpdate(DocumentEvent e) {
        changed.run();
      }

      public void changedUpdate(DocumentEvent e) {
        changed.run();
      }
    };
  }

  /** Width in pixels of the right-edge lane reserved for the touch scrollbar. */
  public static final int TOUCH_SCROLL_LANE = 150;

  /**
   * This key does two jobs: its presence marks the lane as reserved, and its value holds the width
   * that `touchScrollLane` reads back.
   */
  private static final String TOUCH_SCROLL_LANE_PROPERTY = "AlnoMex.touchScrollLane";

  /** Adds an empty right-side border for the touch scrollbar lane, at most once per component. */
  public static void reserveTouchScrollLane(JComponent content) {
    // Without this guard, each repeated call would nest another 150-pixel lane inside the border.
    if (content.getClientProperty(TOUCH_SCROLL_LANE_PROPERTY) != null) {
      return;
    }
    Border existing = content.getBorder();
    Border lane = BorderFactory.createEmptyBorder(0, 0, 0, TOUCH_SCROLL_LANE);
    // Any existing border stays on the outside, and the lane is added inside it.
    content.setBorder(existing == null ? lane : BorderFactory.createCompoundBorder(existing, lane));
    content.putClientProperty(TOUCH_SCROLL_LANE_PROPERTY, TOUCH_SCROLL_LANE);
  }

  /** Returns the width reserved on this component for the touch scrollbar lane, or 0. */
  public static int touchScrollLane(JComponent content) {
    Object value = content.getClientProperty(TOUCH_SCROLL_LANE_PROPERTY);
    // Components that were never reserved yield 0; after `reserveTouchScrollLane` this returns
    // 150.
    return value instanceof Number number ? number.intValue() : 0;
  }

  /**
   * Builds a wrapping, read-only text block that behaves like a label. It can't take focus, and it
   * is transparent so the parent's background shows through.
   */
  public static JTextArea copy(String text, int size, Color color) {
    JTextArea area = new JTextArea(text);
    area.setFont(Theme.font(size, false));
    area.setForeground(color);
    area.setLineWrap(true);
    area.setWrapStyleWord(true);
    area.setEditable(false);
    area.setFocusable(false);
    area.setOpaque(false);
    return area;
  }

  public static JButton action(String text, String name, boolean primary, Runnable run) {
    JButton button = Theme.button(text, primary);
    button.setName(name);
    button.addActionListener(e -> run.run());
    // Keeps the theme's natural width but fixes the height at 46 pixels.
    button.setPreferredSize(new Dimension(button.getPreferredSize().width, 46));
    return button;
  }

  /**
   * The binding fires while any component inside `root` has focus. The `name` links the input-map
   * entry to the action-map entry, so reusing a name replaces the earlier action.
   */
  public static void shortcut(JComponent root, String key, String name, Runnable action) {
    root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        .put(KeyStroke.getKeyStroke(key), name);
    root.getActionMap()
        .put(
            name,
            new AbstractAction() {
              public void actionPerformed(ActionEvent event) {
                action.run();
              }
            });
  }

  public static <T> void background(
      Callable<T> work, Consumer<T> success, Consumer<Exception> failure) {
    background(null, work, success, failure);
  }

  public static <T> void background(
      JComponent indicator,
      Callable<T> work,
      Consumer<T> success,
      Consumer<Exception> failure) {
    // `finish` stops the indicator started here; when there is no indicator it does nothing.
    Runnable finish = indicator == null ? () -> {} : LoadingIndicator.start(indicator);
    new SwingWorker<T, Void>() {
      @Override
      protected T doInBackground() throws Exception {
        return work.call();
      }

      @Override
      protected void done() {
        // The indicator is stopped before either callback runs, so it stops on success and on
        // failure alike.
        finish.run();
        try {
          success.accept(get());
        } catch (Exception ex) {
          // `get()` wraps a failure of `work` in an `ExecutionException`. Unwrapping it hands the
          // original exception to `failure`, and the wrapper itself is passed only when the cause
          // is not an `Exception`.
          failure.accept(ex.getCause() instanceof Exception cause ? cause : ex);
        }
      }
    }.execute();
  }

  /** Runs a cancellable background read; a cancelled read reports neither success nor failure. */
  public static <T> ReadTask read(
      JComponent indicator,
      Callable<T> work,
      Consumer<T> success,
      Consumer<Exception> failure) {
    // The work runs through `cancellation.call`, and `done()` checks the same object to decide
    // whether the outcome should be dropped.
    ReadCancellation cancellation = new ReadCancellation();
    Runnable finish = indicator == null ? () -> {} : LoadingIndicator.start(indicator);
    SwingWorker<T, Void> worker =
        new SwingWorker<>() {
          @Override
          protected T doInBackground() throws Exception {
            return cancellation.call(work);
          }

          @Override
          protected void done() {
            finish.run();
            // A cancelled read still stops the indicator but calls neither `success` nor
            // `failure`.
            if (cancellation.isCancelled()) {
              return;
            }
            try {
              success.accept(get());
            } catch (Exception ex) {
              failure.accept(ex.getCause() instanceof Exception cause ? cause : ex);
            }
          }
        };
    worker.execute();
    // Cancellation is marked before the worker is cancelled. `cancel(false)` does not interrupt a
    // running worker thread.
    return () -> {
      cancellation.cancel();
      worker.cancel(false);
    };
  }

  /** Handle for cancelling a read started by {@link #read}. */
  @FunctionalInterface
  public interface ReadTask {
    void cancel();
  }

  /**
   * Places children as equal-width tiles in rows, using a null layout and its own `doLayout`, and
   * re-lays them out whenever the panel is resized.
   */
  public static class Grid extends JPanel implements Scrollable {
    private final int tileWidth;
    private final int tileHeight;
    private final int gap;

    public Grid(int width, int height, int gap) {
      setOpaque(false);
      setLayout(null);
      this.tileWidth = width;
      this.tileHeight = height;
      this.gap = gap;
      addComponentListener(
          new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
              revalidate();
            }
          });
    }

    public int columns() {
      // Counts how many tiles of at least `tileWidth` fit the current width, with a minimum of 1.
      // For example, width 500, tile 150 and gap 10 give 510 / 160 = 3 columns.
      return Math.max(1, (getWidth() + gap) / (tileWidth + gap));
    }

    protected int rowHeight() {
      return tileHeight;
    }

    @Override
    public void doLayout() {
      int columns = columns();
      // Tiles stretch to fill the row; continuing the example, (500 − 2·10) / 3 = 160 pixels each.
      int width = Math.max(0, (getWidth() - (columns - 1) * gap) / columns);
      for (int i = 0; i < getComponentCount(); i++) {
        // Row-major placement: child `i` goes to column `i % columns` and row `i / columns`.
        getComponent(i)
            .setBounds(
                (i % columns) * (width + gap),
                (i / columns) * (rowHeight() + gap),
                width,
                rowHeight());
      }
    }

    @Override
    public Dimension getPreferredSize() {
      // Height is the number of rows, rounded up, times row height plus gap; 7 children in 3
      // columns give 3 rows. `columns()` uses the current width, so an unsized grid reports a
      // single column.
      return new Dimension(
          tileWidth,
          ((getComponentCount() + columns() - 1) / columns()) * (rowHeight() + gap));
    }

    public Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle r, int o, int d) {
      return 24;
    }

    public int getScrollableBlockIncrement(Rectangle r, int o, int d) {
      // A page scroll keeps 24 pixels of the previous view in sight.
      return r.height - 24;
    }

    /**
     * Following the viewport's width leaves only vertical scrolling.
     */
    public boolean getScrollableTracksViewportWidth() {
      return true;
    }

    public boolean getScrollableTracksViewportHeight() {
      return false;
    }
  }

  /**
   * A `BorderLayout` container whose width follows the scroll viewport, so it scrolls only
   * vertically.
   */
  public static class WidthPanel extends JPanel implements Scrollable {
    public WidthPanel() {
      super(new BorderLayout());
      setOpaque(false);
    }

    public Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle r, int o, int d) {
      return 24;
    }

    public int getScrollableBlockIncrement(Rectangle r, int o, int d) {
      // The 24-pixel floor keeps paging moving when the viewport is shorter than 48 pixels.
      return Math.max(24, r.height - 24);
    }

    public boolean getScrollableTracksViewportWidth() {
      return true;
    }

    public boolean getScrollableTracksViewportHeight() {
      return false;
    }
  }

  /** Looks up to five levels down the cause chain for a socket, timeout or end-of-stream failure. */
  public static boolean connectionInterrupted(Throwable error) {
    // Checks the error itself plus up to four causes beneath it, five levels in all.
    Throwable cause = error;
    for (int i = 0; cause != null && i < 5; i++, cause = cause.getCause()) {
      if (cause instanceof SocketException
          || cause instanceof SocketTimeoutException
          || cause instanceof EOFException) {
        return true;
      }
    }
    return false;
  }

  public static String error(Exception ex) {
    return errorText(ex).render();
  }

  /**
   * The order of these checks matters. A `LocalizedProblem` keeps its own text even when it is
   * also an `IOException`, and other `IOException`s get a generic key that hides their message.
   */
  public static UiText errorText(Exception ex) {
    if (ex instanceof LocalizedProblem localized) return localized.uiText();
    if (ex instanceof OperationException) return UiText.literal(ex.getMessage());
    if (ex instanceof IOException) {
      return UiText.key("shared.ui.workspaceUi.weCouldnTConfirmTheResultOfThisAction");
    }
    return ex.getMessage() == null
        ? UiText.key(
            "shared.ui.workspaceUi.somethingInterruptedThisActionItsResultHasnTBeenConfirmed")
        : UiText.literal(ex.getMessage());
  }
}
