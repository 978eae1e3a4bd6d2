package com.alnomex.desktop.shared.ui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * Lets a finger drag the content of a scroll pane. A press that moves further than a tap scrolls
 * the view, and the release and click that end that drag are marked suppressed so controls under
 * the finger do not act on them.
 */
public final class TouchScrollSupport {
    private static final String ENABLED = "AlnoMex.touchScroll";
    /** Movement in pixels that turns a press into a drag. */
    private static final int SLOP = 8;
    private static boolean listening;
    private static JViewport viewport;
    private static Point start;
    private static Point origin;
    private static boolean dragging;
    private static long releasedAt = Long.MIN_VALUE;

    private TouchScrollSupport() {}

    public static void install(JScrollPane scroll) {
        scroll.putClientProperty(ENABLED, Boolean.TRUE);
        synchronized (TouchScrollSupport.class) {
            if (listening) return;
            listening = true;
        }
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> handle((MouseEvent) event),
                AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    /** True for the events of a press that turned into a scroll, up to and including its click. */
    public static boolean isSuppressed(MouseEvent event) {
        return dragging || event.getID() != MouseEvent.MOUSE_PRESSED && event.getWhen() == releasedAt;
    }

    private static void handle(MouseEvent event) {
        if (!(event.getSource() instanceof Component source)) return;
        switch (event.getID()) {
            case MouseEvent.MOUSE_PRESSED -> {
                viewport = SwingUtilities.isLeftMouseButton(event) ? viewport(source) : null;
                dragging = false;
                if (viewport != null) {
                    start = event.getLocationOnScreen();
                    origin = viewport.getViewPosition();
                }
            }
            case MouseEvent.MOUSE_DRAGGED -> {
                if (viewport == null || !SwingUtilities.isLeftMouseButton(event)) return;
                Point at = event.getLocationOnScreen();
                if (!dragging && at.distance(start) < SLOP) return;
                dragging = true;
                Component view = viewport.getView();
                Rectangle extent = viewport.getViewRect();
                int x = Math.max(0, Math.min(origin.x - (at.x - start.x), view.getWidth() - extent.width));
                int y = Math.max(0, Math.min(origin.y - (at.y - start.y), view.getHeight() - extent.height));
                viewport.setViewPosition(new Point(x, y));
            }
            case MouseEvent.MOUSE_RELEASED -> {
                if (dragging) releasedAt = event.getWhen();
                dragging = false;
                viewport = null;
            }
            default -> { }
        }
    }

    /** The viewport of the nearest enclosing scroll pane that installed touch scrolling. */
    private static JViewport viewport(Component component) {
        for (Component at = component; at != null; at = at.getParent()) {
            if (at instanceof JScrollPane scroll && Boolean.TRUE.equals(scroll.getClientProperty(ENABLED))
                    && !(component instanceof javax.swing.JScrollBar)) {
                return scroll.getViewport();
            }
        }
        return null;
    }
}
