/*
 * Styles retail buttons and check boxes through FlatLaf's per-component "FlatLaf.style" client
 * property, building a semicolon-separated string of "key: value" pairs whose values come from
 * Theme.style for shared colour tokens. The button helpers return the component they were given,
 * so a constructor call can be wrapped inline. Each helper sets the whole property, so a later
 * call on the same component replaces an earlier style rather than merging with it.
 */
package com.alnomex.desktop.features.retail.ui;

import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.Theme;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;

/** Retail-specific FlatLaf bindings over the shared semantic colour tokens. */
final class RetailUiTheme {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private RetailUiTheme() {}

    /**
     * Gives an ordinary control its normal, focused, hover, pressed and disabled colours from
     * controlStyle.
     */
    static <T extends AbstractButton> T control(T button) {
        button.putClientProperty("FlatLaf.style", controlStyle());
        return button;
    }
    /**
     * Extends the base string with selected-state keys so a toggled button takes the primary
     * action colours; the leading "; " joins onto the last pair of controlStyle.
     */
    static <T extends AbstractButton> T selectableControl(T button) {
        button.putClientProperty("FlatLaf.style", controlStyle()
            + "; selectedBackground: " + Theme.style(ColorToken.ACTION_PRIMARY)
            + "; selectedForeground: " + Theme.style(ColorToken.ACTION_ON_PRIMARY)
            + "; selectedBorderColor: " + Theme.style(ColorToken.ACTION_PRIMARY));
        return button;
    }
    /**
     * Kept separate from control so selectableControl can append to it. The focused background and
     * foreground repeat the normal ones, so focus shows only through the border colour.
     */
    static String controlStyle() {
        return "background: " + Theme.style(ColorToken.POS_CONTROL)
            + "; foreground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY)
            + "; borderColor: " + Theme.style(ColorToken.POS_CONTROL_EDGE)
            + "; focusedBackground: " + Theme.style(ColorToken.POS_CONTROL)
            + "; focusedForeground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY)
            + "; focusedBorderColor: " + Theme.style(ColorToken.BORDER_FOCUS)
            + "; hoverBackground: " + Theme.style(ColorToken.POS_CONTROL_HOVER)
            + "; hoverBorderColor: " + Theme.style(ColorToken.BORDER_STRONG)
            + "; pressedBackground: " + Theme.style(ColorToken.POS_CONTROL_PRESSED)
            + "; disabledBackground: " + Theme.style(ColorToken.ACTION_SECONDARY_DISABLED)
            + "; disabledText: " + Theme.style(ColorToken.TEXT_DISABLED)
            + "; disabledBorderColor: " + Theme.style(ColorToken.BORDER_DISABLED);
    }
    /**
     * Inverts the primary colours, using the on-primary token as background and the primary token
     * as text. It sets no disabled keys, unlike the other helpers.
     */
    static <T extends AbstractButton> T summarySecondary(T button) {
        button.putClientProperty("FlatLaf.style", "background: "
            + Theme.style(ColorToken.ACTION_ON_PRIMARY)
            + "; foreground: " + Theme.style(ColorToken.ACTION_PRIMARY)
            + "; borderColor: " + Theme.style(ColorToken.POS_CONTROL_EDGE)
            + "; focusedBackground: " + Theme.style(ColorToken.ACTION_ON_PRIMARY)
            + "; focusedForeground: " + Theme.style(ColorToken.ACTION_PRIMARY)
            + "; focusedBorderColor: " + Theme.style(ColorToken.BORDER_FOCUS)
            + "; hoverBackground: " + Theme.style(ColorToken.POS_SUMMARY_SECONDARY_HOVER)
            + "; pressedBackground: " + Theme.style(ColorToken.POS_SUMMARY_SECONDARY_PRESSED));
        return button;
    }
    /**
     * Filled summary button with a full set of its own tokens, including disabled background, text
     * and border.
     */
    static <T extends AbstractButton> T summaryPrimary(T button) {
        button.putClientProperty("FlatLaf.style", "background: "
            + Theme.style(ColorToken.POS_SUMMARY_PRIMARY)
            + "; foreground: " + Theme.style(ColorToken.POS_SUMMARY_ON_PRIMARY)
            + "; borderColor: " + Theme.style(ColorToken.POS_SUMMARY_PRIMARY)
            + "; focusedBackground: " + Theme.style(ColorToken.POS_SUMMARY_PRIMARY)
            + "; focusedForeground: " + Theme.style(ColorToken.POS_SUMMARY_ON_PRIMARY)
            + "; focusedBorderColor: " + Theme.style(ColorToken.POS_SUMMARY_PRIMARY_FOCUS_EDGE)
            + "; hoverBackground: " + Theme.style(ColorToken.POS_SUMMARY_PRIMARY_HOVER)
            + "; pressedBackground: " + Theme.style(ColorToken.POS_SUMMARY_PRIMARY_PRESSED)
            + "; disabledBackground: " + Theme.style(ColorToken.POS_SUMMARY_PRIMARY_DISABLED)
            + "; disabledText: " + Theme.style(ColorToken.POS_SUMMARY_PRIMARY_DISABLED_TEXT)
            + "; disabledBorderColor: " + Theme.style(ColorToken.POS_SUMMARY_PRIMARY_DISABLED));
        return button;
    }

    /**
     * Recolours only the disabled text and also sets a custom flag property, which has an effect
     * only where other code reads it; unlike the button helpers it returns nothing.
     */
    static void checkoutConfirmation(JCheckBox checkBox) {
        checkBox.putClientProperty("FlatLaf.style", "disabledText: "
            + Theme.style(ColorToken.CHECKOUT_CONFIRM_DISABLED_TEXT));
        checkBox.putClientProperty("alnomex.emphasizeDisabled", Boolean.TRUE);
    }
}
