/*
 * Posts from any thread are moved onto the Swing event thread, where every field here is read and
 * written, so no locks are used. Notices are kept newest first in a deque trimmed to three, and
 * one JWindow owned by the app window is rebuilt and placed each time the list changes. Each
 * notice has its own one-shot timer that removes it and lays out again.
 */
package com.alnomex.desktop;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Shows short notices from background work in the lower right corner of the app window. Up to three
 * notices are shown at once; each stays for eight seconds.
 */
final class DesktopNotificationCenter implements AutoCloseable {
    record Notice(String title, String message) {}

    private static final int SHOWN = 3;
    private final Window owner;
    /**
     * Newest first: post adds at the head and trims from the tail.
     */
    private final Deque<Notice> visible = new ArrayDeque<>();
    private JWindow popup;
    private boolean closed;

    DesktopNotificationCenter(Window owner) {
        this.owner = owner;
    }

    /** Shows the notice on the event thread, unless the session that posted it has ended by then. */
    void post(Notice notice, BooleanSupplier active) {
        SwingUtilities.invokeLater(() -> {
            // The checks run on the event thread when the task executes, so a session that ended
            // after the post still suppresses the notice.
            if (closed || !active.getAsBoolean() || !owner.isShowing()) return;
            visible.addFirst(notice);
            while (visible.size() > SHOWN) visible.removeLast();
            // Records compare by title and message, so removing a notice drops the first equal one
            // in the deque, which may be a later identical notice.
            Timer expiry = new Timer(8_000, e -> { visible.remove(notice); layout(); });
            expiry.setRepeats(false);
            expiry.start();
            layout();
        });
    }

    /** Removes every notice, e.g. when the user signs out. */
    void clear() {
        SwingUtilities.invokeLater(() -> { visible.clear(); layout(); });
    }

    @Override public void close() {
        SwingUtilities.invokeLater(() -> {
            // Setting closed on the event thread makes posts already queued behind this task do
            // nothing.
            closed = true;
            visible.clear();
            if (popup != null) { popup.dispose(); popup = null; }
        });
    }

    private void layout() {
        if (visible.isEmpty() || closed || !owner.isShowing()) {
            // The window is hidden, not disposed, so it is reused for the next notice.
            if (popup != null) popup.setVisible(false);
            return;
        }
        if (popup == null) popup = new JWindow(owner);
        JPanel list = new JPanel();
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(UIManager.getColor("Component.borderColor") == null
                        ? java.awt.Color.GRAY : UIManager.getColor("Component.borderColor")),
                BorderFactory.createEmptyBorder(10, 14, 10, 14)));
        for (Notice notice : visible) {
            JLabel title = new JLabel(notice.title());
            title.setFont(title.getFont().deriveFont(java.awt.Font.BOLD));
            list.add(title);
            list.add(new JLabel(notice.message()));
            list.add(javax.swing.Box.createVerticalStrut(6));
        }
        // The content is rebuilt from scratch on every change rather than edited in place.
        popup.getContentPane().removeAll();
        popup.getContentPane().add(list, BorderLayout.CENTER);
        popup.pack();
        Rectangle frame = owner.getBounds();
        // The window sits 24 pixels in from the owner's lower right corner, computed from the
        // owner's bounds at each layout, so it follows a moved owner only on the next change.
        popup.setLocation(frame.x + frame.width - popup.getWidth() - 24, frame.y + frame.height - popup.getHeight() - 24);
        popup.setVisible(true);
    }
}
