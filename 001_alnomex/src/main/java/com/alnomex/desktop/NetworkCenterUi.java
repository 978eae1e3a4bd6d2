/*
 * Builds the Swing widgets that the network center screens use: stretchable action buttons, combo
 * boxes with translated captions, plain-text labels, rounded cards, icon-plus-text title rows,
 * readiness badges and a store-address panel. Labels are built through literal, which turns off
 * HTML rendering and prefixes tooltips, so server or user text is always shown as typed. Methods
 * that take UiText or a Supplier register a callback with LocalizedText.bind that reads the text
 * again and repaints, so the widget follows later text changes. The address panel combines the
 * literal, badge and action helpers.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;

/**
 * Shared widgets for the network center. Readiness badges carry text as well
 * as color, and literal labels render their text without HTML interpretation.
 */
final class NetworkCenterUi {
    private NetworkCenterUi() {
    }

    /**
     * The minimum width is 0 and the maximum width is unbounded, while both keep the preferred
     * height. In a BoxLayout column the button can then stretch or shrink across the width but
     * never grows taller.
     */
    static JButton action(String text, String name, boolean primary, Runnable run) {
        JButton button = WorkspaceUi.action(text, name, primary, run);
        int height = button.getPreferredSize().height;
        button.setMinimumSize(new Dimension(0, height));
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        return button;
    }

    static JButton action(UiText text, String name, boolean primary, Runnable run) {
        return LocalizedText.text(action(text.render(), name, primary, run), text);
    }

    /**
     * Wraps the box's existing renderer instead of replacing it, so the look stays the same. Only
     * the displayed text changes. Items stay as raw keys, so getSelectedItem still returns the
     * key, not the caption. A null value or a key missing from captions is shown as it is.
     */
    static void choices(JComboBox<String> box, java.util.Map<String, UiText> captions) {
        ListCellRenderer<? super String> renderer = box.getRenderer();
        box.setRenderer((list, value, index, selected, focused) -> renderer.getListCellRendererComponent(
                list, value == null || !captions.containsKey(value) ? value : captions.get(value).render(),
                index, selected, focused));
        // The callback only revalidates and repaints. The wrapped renderer calls render() on every
        // paint, so captions are looked up again each time.
        LocalizedText.bind(box, "choices", () -> {
            box.revalidate();
            box.repaint();
        });
    }

    static JLabel literal(String text, int size, ColorToken token, boolean bold) {
        JLabel label = Theme.label(text, size, Theme.color(token), bold);
        // Swing normally renders label text that starts with "<html>" as HTML. This client
        // property turns that off so the text is shown literally.
        label.putClientProperty("html.disable", Boolean.TRUE);
        // Starting the tooltip with a zero-width space means it can never begin with "<html>", so
        // tooltips stay plain text too. bindLiteral repeats this prefix whenever the text is
        // refreshed.
        label.setToolTipText("\u200B" + text);
        return label;
    }

    /**
     * The supplier is read inside the callback, not once here, so each refresh picks up the
     * current caption. Text and tooltip are set together so they never disagree.
     */
    private static JLabel bindLiteral(JLabel label, java.util.function.Supplier<String> caption) {
        LocalizedText.bind(label, "text", () -> {
            String value = caption.get();
            label.setText(value);
            label.setToolTipText("\u200B" + value);
            label.revalidate();
            label.repaint();
        });
        return label;
    }

    static JLabel literal(UiText text, int size, ColorToken token, boolean bold) {
        return literal(text::render, size, token, bold);
    }

    static JLabel literal(java.util.function.Supplier<String> text, int size, ColorToken token, boolean bold) {
        // Starts from an empty label and lets the bound callback fill in the text and tooltip.
        return bindLiteral(literal("", size, token, bold), text);
    }

    static JPanel card() {
        JPanel panel = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_CARD, 14);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(Theme.pad(14, 16));
        return panel;
    }

    static JPanel title(String icon, String title, String subtitle) {
        JPanel row = Theme.panel(new BorderLayout(12, 0));
        JPanel mark = new Theme.Rounded(ColorToken.TINTED_SURFACE, ColorToken.BORDER_TINTED, 12);
        mark.setLayout(new GridBagLayout());
        mark.add(new JLabel(new Theme.Glyph(icon, 22, ColorToken.ACTION_PRIMARY)));
        mark.setPreferredSize(new Dimension(44, 44));
        row.add(mark, BorderLayout.WEST);
        JPanel text = Theme.column();
        Theme.add(text, literal(title, 20, ColorToken.TEXT_PRIMARY, true));
        Theme.gap(text, 3);
        Theme.add(text, AppFrame.connectionContext(subtitle));
        row.add(text, BorderLayout.CENTER);
        return row;
    }

    static JPanel title(String icon, UiText title, UiText subtitle) {
        // Uses the default component name networkAuthenticationTitle. The subtitle is then named
        // networkAuthenticationTitleSubtitle.
        return title(icon, title, subtitle, "networkAuthenticationTitle");
    }

    static JPanel title(String icon, UiText title, UiText subtitle, String name) {
        return title(icon, title, subtitle, name, false);
    }

    /**
     * Unlike the String overload, the icon sits in the NORTH of its own column. When the text
     * wraps onto several lines, the icon stays at the top instead of being centred vertically.
     * With compactHostHeading the subtitle wraps at 560 pixels, instead of using the copy
     * component that the other branch uses.
     */
    static JPanel title(String icon, UiText title, UiText subtitle, String name, boolean compactHostHeading) {
        JPanel row = Theme.panel(new BorderLayout(12, 0));
        JPanel mark = new Theme.Rounded(ColorToken.TINTED_SURFACE, ColorToken.BORDER_TINTED, 12);
        mark.setLayout(new GridBagLayout());
        mark.add(new JLabel(new Theme.Glyph(icon, 22, ColorToken.ACTION_PRIMARY)));
        mark.setPreferredSize(new Dimension(44, 44));
        JPanel iconColumn = Theme.panel(new BorderLayout());
        iconColumn.add(mark, BorderLayout.NORTH);
        row.add(iconColumn, BorderLayout.WEST);
        JPanel text = Theme.column();
        JComponent heading;
        JComponent detail;
        if (compactHostHeading) {
            heading = LocalizedText.text(Theme.label("", 20, Theme.color(ColorToken.TEXT_PRIMARY), true), title);
            detail = LocalizedText.wrappedLabel(subtitle, 12, Theme.color(ColorToken.TEXT_MUTED), false, 560);
        } else {
            heading = LocalizedText.copy(title, 20, Theme.color(ColorToken.TEXT_PRIMARY), true);
            detail = LocalizedText.copy(subtitle, 12, Theme.color(ColorToken.TEXT_MUTED), false);
        }
        // Tests or lookups can find both parts by name. For example, name "hostTitle" gives
        // "hostTitle" and "hostTitleSubtitle".
        heading.setName(name);
        detail.setName(name + "Subtitle");
        Theme.add(text, heading);
        Theme.gap(text, 3);
        Theme.add(text, detail);
        row.add(text, BorderLayout.CENTER);
        return row;
    }

    static JLabel badge(String text, boolean ready) {
        // A ready badge uses the success colours and any other uses the warning colours. Its text
        // says the same thing, so the state does not depend on colour alone.
        JLabel label = literal(text, 11, ready ? ColorToken.SUCCESS : ColorToken.WARNING, true);
        label.setOpaque(true);
        label.setBackground(Theme.color(ready ? ColorToken.SUCCESS_BACKGROUND : ColorToken.WARNING_BACKGROUND));
        label.setBorder(Theme.pad(5, 9));
        return label;
    }

    static JLabel badge(UiText text, boolean ready) {
        return bindLiteral(badge("", ready), text::render);
    }

    /**
     * The store line is a Supplier that renders the storeServer key with store's current text as
     * value1. Both the store name and the surrounding sentence therefore refresh together.
     */
    static JPanel address(
            UiText value,
            UiText store,
            boolean copyable,
            boolean ready,
            Runnable copy) {
        JPanel panel = new Theme.Rounded(ColorToken.TINTED_SURFACE, ColorToken.BORDER_TINTED, 14);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(Theme.pad(16, 18));
        JPanel heading = Theme.panel(new BorderLayout(8, 0));
        heading.add(literal(() -> UiText.key("desktop.networkCenterUi.storeServer",
                java.util.Map.of("value1", store.render())).render(), 10, ColorToken.TEXT_SECONDARY, true),
                BorderLayout.WEST);
        // The badge text and its colour both come from the same ready flag, so they cannot
        // contradict each other.
        heading.add(badge(UiText.key(ready
                ? "desktop.networkCenterUi.readyForConnections"
                : "desktop.networkCenterUi.notAcceptingConnections"), ready), BorderLayout.EAST);
        Theme.add(panel, heading);
        Theme.gap(panel, 10);
        JTextArea address = LocalizedText.text(AppFrame.connectionContext(""), value);
        address.setFont(Theme.font(23, true));
        address.setForeground(Theme.color(ColorToken.TEXT_PRIMARY));
        address.setName("networkHostAddress");
        JPanel bottom = Theme.panel(new BorderLayout(10, 0));
        bottom.add(address, BorderLayout.CENTER);
        JButton button = action(UiText.key("desktop.networkCenterUi.copyAddress"),
                "networkCopyAddress", false, copy);
        // The button is always added, but it stays disabled when copyable is false. The layout
        // therefore does not shift between the two states.
        button.setEnabled(copyable);
        bottom.add(button, BorderLayout.EAST);
        Theme.add(panel, bottom);
        return panel;
    }
}
