/*
 * Builds a full-page panel with three parts: a title and description at the top, a scrolling body
 * column in the middle, and a bottom bar with a back button on the left and a right-aligned footer
 * for actions. Callers fill `body` and `footer` and write feedback into `message`, which appears
 * beside a loading indicator only while it holds non-blank text. Callers wrap long work in
 * `busy(true)` and `busy(false)`; while busy, both the back button and Escape ignore the request
 * to leave. `close` stops the indicator, and `section` builds rounded cards to stack inside
 * `body`.
 */
package com.alnomex.desktop.features.dining.ui;

import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.util.function.BooleanSupplier;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/** Common full-page shell for staff administration workspaces. */
final class StaffTaskPage extends JPanel implements AutoCloseable {

    final JPanel body = Theme.column();
    final JPanel footer = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    final JTextArea message = RecordUi.copy(
            "", 13, RecordUi.SECONDARY);
    final JButton back;
    BooleanSupplier dirty = () -> false;
    Runnable refreshControls = () -> {
    };
    boolean inviteSent;
    private boolean busy;

    /**
     * Convenience overload that wraps plain strings as literal texts and delegates to the
     * localized constructor.
     */
    StaffTaskPage(String title, String description,
            String name, Runnable onBack) {
        this(UiText.literal(title),
                UiText.literal(description), name,
                onBack);
    }

    StaffTaskPage(UiText title,
            UiText description, String name,
            Runnable onBack) {
        super(new BorderLayout(0, 12));
        setName(name);
        setOpaque(false);
        PosIdentity.context(this, true);
        JPanel heading = Theme.column();
        Theme.add(heading, PosIdentity.heading(
                LocalizedText.text(Theme.label("", 22, Theme.INK, true),
                        title), true));
        Theme.gap(heading, 5);
        Theme.add(heading, LocalizedText.copy(description, 13,
                Theme.MUTED, false));
        add(heading, BorderLayout.NORTH);

        JPanel content = Theme.column();
        Theme.add(content, body);
        // Derived component names, such as name + "Message", "Scroll" and "Cancel", give each
        // child a name that is distinct per page.
        message.setName(name + "Message");
        // The message line sits beside a loading indicator and is hidden while empty.
        JPanel feedback = LoadingIndicator.beside(message);
        feedback.setBorder(Theme.pad(12, 0));
        feedback.setVisible(false);
        Theme.add(content, feedback);
        // Runs on every edit to the message: the feedback row shows only for non-blank text, so
        // setting "" hides it again, and the layout is refreshed before the scroll below.
        message.getDocument().addDocumentListener(WorkspaceUi.listener(() -> {
            feedback.setVisible(!message.getText().isBlank());
            revalidate();
            repaint();
            // Deferred so the scroll uses the message size after the pending layout pass;
            // scrolling immediately would use the old, possibly zero, size.
            SwingUtilities.invokeLater(() -> {
                if (message.isShowing()) {
                    message.scrollRectToVisible(new Rectangle(
                            message.getSize()));
                }
            });
        }));
        WorkspaceUi.WidthPanel width = new WorkspaceUi.WidthPanel();
        // Content sits in NORTH, so it keeps its preferred height at the top of the scroll view
        // instead of being stretched.
        width.add(content, BorderLayout.NORTH);
        JScrollPane scroll = Theme.scroll(width);
        scroll.setBorder(Theme.pad(0, 0));
        scroll.setName(name + "Scroll");
        add(scroll);

        JPanel bottom = Theme.panel(new BorderLayout(10, 0));
        back = LocalizedText.action(UiText.key("dining.diningStaffWorkspace.backToStaff"), name + "Cancel",
                false, () -> {
            // While `busy` is true the click is swallowed, so the page cannot be left
            // mid-operation even if the button were enabled.
            if (!busy) {
                onBack.run();
            }
        });
        bottom.add(back, BorderLayout.WEST);
        bottom.add(footer, BorderLayout.EAST);
        add(bottom, BorderLayout.SOUTH);

        // The same busy guard as the back button applies to the Escape action.
        WorkspaceUi.shortcut(this, "ESCAPE", "staffBack", () -> {
            if (!busy) {
                onBack.run();
            }
        });
        // Also maps Escape at window scope to the same action key, so it fires wherever focus is
        // inside the window, not only within this panel.
        getInputMap(WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke("ESCAPE"), "staffBack");
    }

    /**
     * Disables the back button and drives the indicator together, so the visual state matches the
     * guard used by the back button and Escape.
     */
    void busy(boolean value) {
        busy = value;
        back.setEnabled(!value);
        // Shows the loading indicator beside the message line while work runs.
        LoadingIndicator.setBusy(message, value);
    }

    @Override
    public void close() {
        // Stops the loading indicator tied to the message line.
        LoadingIndicator.setBusy(message, false);
    }

    static JPanel section(String title, String note) {
        return section(UiText.literal(title), UiText.literal(note));
    }

    /**
     * Returns a vertical card that already holds the title, the note and a trailing 14-pixel gap,
     * so callers add their controls directly after it.
     */
    static JPanel section(UiText title, UiText note) {
        JPanel card = new Theme.Rounded(
                ColorToken.CARD, ColorToken.BORDER_CARD, 16);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(Theme.pad(14, 16));
        Theme.add(card, LocalizedText.text(
                Theme.label("", 15, Theme.INK, true), title));
        Theme.gap(card, 5);
        Theme.add(card, LocalizedText.copy(
                note, 12, Theme.MUTED, false));
        Theme.gap(card, 14);
        return card;
    }
}
