/*
 * Centres each JDialog over its owner when it opens, using one toolkit-wide window listener that
 * install registers. The listener catches WINDOW_OPENED, defers the work to a later turn of the
 * event queue, and then calls center. center resolves the owner to a window, picks that window's
 * monitor, and clamps a centred position into that monitor's usable area.
 */
package com.alnomex.desktop.shared.ui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** Centres dialogs over their owner window when they open. */
public final class DialogPlacement
{
    /**
     * Guards install so the toolkit listener is added at most once, even if install is called from
     * several threads.
     */
    private static final AtomicBoolean INSTALLED = new AtomicBoolean();

    private DialogPlacement()
    {
    }

    public static void install()
    {
        if (!INSTALLED.compareAndSet(false, true))
        {
            return;
        }

        Toolkit.getDefaultToolkit().addAWTEventListener(event ->
        {
            if (event instanceof WindowEvent opened
                    && opened.getID() == WindowEvent.WINDOW_OPENED)
            {
                Window window = opened.getWindow();
                if (window instanceof JDialog dialog)
                {
                    // Placement runs after the open event finishes. The dialog may close in the
                    // meantime, so isShowing is checked again before it is moved.
                    SwingUtilities.invokeLater(() ->
                    {
                        if (dialog.isShowing())
                        {
                            center(dialog, dialog.getOwner());
                        }
                    });
                }
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
    }

    /** Resolves component-level owners to their containing window. */
    public static Component anchor(Component owner)
    {
        if (owner instanceof Window window)
        {
            return window;
        }

        // A null owner stays null, and a component that is not yet inside a window is returned
        // unchanged.
        Window ancestor = owner == null ? null : SwingUtilities.getWindowAncestor(owner);
        return ancestor == null ? owner : ancestor;
    }

    /** Places within the owner area while keeping every edge visible on the owner's monitor. */
    public static void center(Window dialog, Component owner)
    {
        Component anchor = anchor(owner);
        GraphicsConfiguration graphics = anchor == null ? null : anchor.getGraphicsConfiguration();
        if (graphics == null)
        {
            graphics = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice()
                    .getDefaultConfiguration();
        }

        Rectangle usable = ScreenBounds.usable(graphics);
        // A hidden or non-window anchor has no bounds to centre on, so the dialog is centred on
        // the usable area itself.
        Rectangle reference = anchor instanceof Window window && window.isShowing()
                ? window.getBounds()
                : usable;

        Point position = centered(reference, usable, dialog.getSize());
        dialog.setLocation(position);
    }

    /**
     * For example, a reference of (100,100,800,600), a usable area of (0,0,1920,1040) and a
     * 400x300 dialog give x=100+200=300 and y=100+150=250, which are already within bounds. If the
     * dialog is wider than the usable area, the min falls below usable.x, so max pins x to
     * usable.x.
     */
    static Point centered(Rectangle reference, Rectangle usable, Dimension dialog)
    {
        int x = reference.x + (reference.width - dialog.width) / 2;
        int y = reference.y + (reference.height - dialog.height) / 2;
        x = Math.max(usable.x, Math.min(x, usable.x + usable.width - dialog.width));
        y = Math.max(usable.y, Math.min(y, usable.y + usable.height - dialog.height));
        return new Point(x, y);
    }
}
