/*
 * Checks that TouchScrollSupport turns a mouse drag on a scrolled view into scrolling and marks
 * the click that ends the drag as suppressed. A press and release at the same point stays an
 * ordinary click.
 */
package com.alnomex.desktop.shared.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.Test;

class TouchScrollSupportTest {
    @Test
    void dragScrollsTheViewAndItsClickIsSuppressed() {
        JPanel view = new JPanel();
        view.setPreferredSize(new Dimension(100, 1000));
        JScrollPane scroll = new JScrollPane(view);
        // With no window shown, sizes and layout are set by hand. A view 1000 high in a 200 high
        // pane leaves room to scroll.
        scroll.setSize(100, 200);
        scroll.doLayout();
        scroll.getViewport().doLayout();
        view.setSize(100, 1000);
        TouchScrollSupport.install(scroll);

        // Pressing at y 150 and dragging up to 90 is a 60 pixel drag, which moves the view
        // position down by 60.
        view.dispatchEvent(mouse(view, MouseEvent.MOUSE_PRESSED, 150, 1));
        view.dispatchEvent(mouse(view, MouseEvent.MOUSE_DRAGGED, 90, 2));
        MouseEvent release = mouse(view, MouseEvent.MOUSE_RELEASED, 90, 3);
        view.dispatchEvent(release);

        assertEquals(60, scroll.getViewport().getViewPosition().y);
        // The click that follows the drag is suppressed, so the control under the pointer does not
        // act on it.
        assertTrue(TouchScrollSupport.isSuppressed(mouse(view, MouseEvent.MOUSE_CLICKED, 90, 3)));
        // A press and release at the same y, with no drag in between, is a tap.
        view.dispatchEvent(mouse(view, MouseEvent.MOUSE_PRESSED, 90, 4));
        view.dispatchEvent(mouse(view, MouseEvent.MOUSE_RELEASED, 90, 5));
        assertFalse(TouchScrollSupport.isSuppressed(mouse(view, MouseEvent.MOUSE_CLICKED, 90, 5)), "a tap is not a drag");
    }

    /**
     * Builds a button-1 event at x 50 with the screen coordinates equal to the component ones. id,
     * y and the timestamp vary per call.
     */
    private static MouseEvent mouse(JPanel source, int id, int y, long when) {
        return new MouseEvent(source, id, when, InputEvent.BUTTON1_DOWN_MASK, 50, y, 50, y, 1, false, MouseEvent.BUTTON1);
    }
}
