/*
 * Builds the FlatLaf property set for one appearance from the app's palette and passes it to
 * FlatPropertiesLaf, which resolves it when the look and feel is installed. The palette is written
 * first as named keys. FlatLaf "@" variables and per-component UI keys then point at those keys
 * with "$" references instead of holding colors themselves. Apart from @baseTheme, the only
 * entries that are neither palette colors nor references are three combo box layout values. The
 * helpers at the bottom build every key name and reference, so the key scheme is defined in one
 * place.
 */
package com.alnomex.desktop.shared.ui;

import com.formdev.flatlaf.FlatPropertiesLaf;

import java.util.Properties;

/**
 * One instance covers a single appearance, because its properties are fixed when it is
 * constructed; switching between dark and light needs a new instance built with the other
 * Appearance.
 */
final class AlnoMexLookAndFeel extends FlatPropertiesLaf {
    AlnoMexLookAndFeel(Appearance appearance, ThemePalette palette) {
        super("AlnoMex " + (appearance == Appearance.DARK ? "Dark" : "Light"), properties(appearance, palette));
    }

    /**
     * Properties is a hash table, so the order of the calls below does not decide what FlatLaf
     * receives. Order matters only for a repeated key, where the later setProperty replaces the
     * earlier value. References are resolved by FlatLaf when it loads the set, not while the map
     * is being filled.
     */
    private static Properties properties(Appearance appearance, ThemePalette palette) {
        Properties values = new Properties();
        // FlatLaf loads the chosen dark or light base theme underneath these entries, so any UI
        // key not written here keeps that base theme's value.
        values.setProperty("@baseTheme", appearance == Appearance.DARK ? "dark" : "light");
        // Each palette color is written once, under "AlnoMex.<key>", using the color resolved
        // for this appearance. All later entries point at these keys instead of copying the color.
        for (ColorToken token : ColorToken.values()) values.setProperty(ui(token), palette.flat(appearance, token));
        // Fixed tokens ignore the appearance. Their own "AlnoMex.fixed." prefix keeps them
        // apart from appearance tokens even when two tokens share a key.
        for (FixedColorToken token : FixedColorToken.values()) values.setProperty(ui(token), palette.flat(token));
        // The "@" entries override FlatLaf's theme variables. The base theme derives many of its
        // own UI keys from these variables, so they also recolor components that get no explicit
        // set call below.
        variable(values, "background", ColorToken.CANVAS);
        variable(values, "foreground", ColorToken.TEXT_PRIMARY);
        variable(values, "disabledBackground", ColorToken.ACTION_SECONDARY_DISABLED);
        variable(values, "disabledForeground", ColorToken.TEXT_DISABLED);
        variable(values, "buttonBackground", ColorToken.ACTION_SECONDARY);
        variable(values, "componentBackground", ColorToken.INPUT);
        variable(values, "menuBackground", ColorToken.CARD_ELEVATED);
        // A selection in a component without focus switches from SELECTION to the PREVIEW surface
        // with secondary text. The List, Table and Tree loop below repeats the same pairing per
        // component.
        variable(values, "selectionBackground", ColorToken.SELECTION);
        variable(values, "selectionForeground", ColorToken.TEXT_PRIMARY);
        variable(values, "selectionInactiveBackground", ColorToken.PREVIEW);
        variable(values, "selectionInactiveForeground", ColorToken.TEXT_SECONDARY);
        variable(values, "menuSelectionBackground", ColorToken.SELECTION);
        variable(values, "menuHoverBackground", ColorToken.ACTION_SECONDARY_HOVER);
        variable(values, "menuCheckBackground", ColorToken.SELECTION);
        variable(values, "menuAcceleratorForeground", ColorToken.TEXT_MUTED);
        variable(values, "menuAcceleratorSelectionForeground", ColorToken.TEXT_PRIMARY);
        variable(values, "cellFocusColor", ColorToken.BORDER_FOCUS);
        variable(values, "icon", ColorToken.TEXT_SECONDARY);
        // Four of the accent variables point at ACTION_PRIMARY. Focus, link and selection accents
        // use their own tokens, so these can be changed without moving the primary action color.
        variable(values, "accentColor", ColorToken.ACTION_PRIMARY);
        variable(values, "accentFocusColor", ColorToken.BORDER_FOCUS);
        variable(values, "accentLinkColor", ColorToken.TEXT_LINK);
        variable(values, "accentSelectionBackground", ColorToken.SELECTION);
        variable(values, "accentSliderColor", ColorToken.ACTION_PRIMARY);
        variable(values, "accentUnderlineColor", ColorToken.ACTION_PRIMARY);
        variable(values, "accentButtonDefaultBackground", ColorToken.ACTION_PRIMARY);
        variable(values, "buttonArrowColor", ColorToken.TEXT_SECONDARY);
        variable(values, "buttonDisabledArrowColor", ColorToken.TEXT_DISABLED);
        variable(values, "buttonHoverArrowColor", ColorToken.TEXT_PRIMARY);
        variable(values, "buttonPressedArrowColor", ColorToken.TEXT_PRIMARY);
        variable(values, "dropCellBackground", ColorToken.SELECTION);
        variable(values, "dropCellForeground", ColorToken.TEXT_PRIMARY);
        // Both drop-line variants share BORDER_SELECTED, while drop cells reuse the normal
        // selection colors.
        variable(values, "dropLineColor", ColorToken.BORDER_SELECTED);
        variable(values, "dropLineShortColor", ColorToken.BORDER_SELECTED);

        set(values, "Panel.background", ColorToken.CANVAS);
        set(values, "Viewport.background", ColorToken.CANVAS);
        set(values, "RootPane.background", ColorToken.CANVAS);
        set(values, "RootPane.activeBorderColor", ColorToken.BORDER_STRONG);
        set(values, "RootPane.inactiveBorderColor", ColorToken.BORDER_NORMAL);
        set(values, "Label.foreground", ColorToken.TEXT_PRIMARY);
        set(values, "Label.disabledForeground", ColorToken.TEXT_DISABLED);

        set(values, "Component.borderColor", ColorToken.BORDER_NORMAL);
        set(values, "Component.disabledBorderColor", ColorToken.BORDER_DISABLED);
        set(values, "Component.focusedBorderColor", ColorToken.BORDER_FOCUS);
        set(values, "Component.focusColor", ColorToken.BORDER_FOCUS);
        set(values, "Component.linkColor", ColorToken.TEXT_LINK);
        set(values, "Component.accentColor", ColorToken.ACTION_PRIMARY);
        set(values, "Component.error.borderColor", ColorToken.DANGER_BORDER);
        set(values, "Component.error.focusedBorderColor", ColorToken.DANGER);
        set(values, "Component.warning.borderColor", ColorToken.WARNING_BORDER);
        set(values, "Component.warning.focusedBorderColor", ColorToken.WARNING);
        set(values, "Component.success.borderColor", ColorToken.SUCCESS_BORDER);
        set(values, "Component.success.focusedBorderColor", ColorToken.SUCCESS);

        set(values, "Button.background", ColorToken.ACTION_SECONDARY);
        set(values, "Button.foreground", ColorToken.ACTION_ON_SECONDARY);
        set(values, "Button.hoverBackground", ColorToken.ACTION_SECONDARY_HOVER);
        set(values, "Button.pressedBackground", ColorToken.ACTION_SECONDARY_PRESSED);
        set(values, "Button.disabledBackground", ColorToken.ACTION_SECONDARY_DISABLED);
        set(values, "Button.disabledForeground", ColorToken.TEXT_DISABLED);
        set(values, "Button.borderColor", ColorToken.BORDER_NORMAL);
        set(values, "Button.disabledBorderColor", ColorToken.BORDER_DISABLED);
        set(values, "Button.focusedBorderColor", ColorToken.BORDER_FOCUS);
        set(values, "Button.hoverBorderColor", ColorToken.BORDER_STRONG);
        set(values, "Button.default.background", ColorToken.ACTION_PRIMARY);
        set(values, "Button.default.foreground", ColorToken.ACTION_ON_PRIMARY);
        set(values, "Button.default.hoverBackground", ColorToken.ACTION_PRIMARY_HOVER);
        set(values, "Button.default.pressedBackground", ColorToken.ACTION_PRIMARY_PRESSED);
        set(values, "Button.default.disabledBackground", ColorToken.ACTION_PRIMARY_DISABLED);
        set(values, "Button.default.disabledForeground", ColorToken.TEXT_DISABLED);
        set(values, "Button.default.borderColor", ColorToken.ACTION_PRIMARY);
        set(values, "Button.default.hoverBorderColor", ColorToken.ACTION_PRIMARY_HOVER);
        set(values, "Button.default.focusedBorderColor", ColorToken.BORDER_FOCUS);

        set(values, "ToggleButton.background", ColorToken.ACTION_SECONDARY);
        set(values, "ToggleButton.foreground", ColorToken.ACTION_ON_SECONDARY);
        set(values, "ToggleButton.hoverBackground", ColorToken.ACTION_SECONDARY_HOVER);
        set(values, "ToggleButton.pressedBackground", ColorToken.ACTION_SECONDARY_PRESSED);
        set(values, "ToggleButton.selectedBackground", ColorToken.SELECTION);
        set(values, "ToggleButton.selectedForeground", ColorToken.TEXT_PRIMARY);
        set(values, "ToggleButton.disabledBackground", ColorToken.ACTION_SECONDARY_DISABLED);
        set(values, "ToggleButton.disabledForeground", ColorToken.TEXT_DISABLED);
        set(values, "ToggleButton.disabledSelectedBackground", ColorToken.ACTION_PRIMARY_DISABLED);
        set(values, "ToggleButton.borderColor", ColorToken.BORDER_NORMAL);
        set(values, "ToggleButton.disabledBorderColor", ColorToken.BORDER_DISABLED);
        set(values, "ToggleButton.focusedBorderColor", ColorToken.BORDER_FOCUS);
        set(values, "ToggleButton.hoverBorderColor", ColorToken.BORDER_STRONG);
        set(values, "ToggleButton.toolbar.hoverBackground", ColorToken.ACTION_SECONDARY_HOVER);
        set(values, "ToggleButton.toolbar.pressedBackground", ColorToken.ACTION_SECONDARY_PRESSED);
        set(values, "ToggleButton.toolbar.selectedBackground", ColorToken.SELECTION);

        // Seven text-like component types get the same ten keys each, 70 entries in all. The
        // inactive and disabled states share one background and foreground pair, and the
        // placeholder text has its own token.
        for (String type : new String[] {"TextField","PasswordField","FormattedTextField","TextArea","TextPane","EditorPane","Spinner"}) {
            set(values, type + ".background", ColorToken.INPUT);
            set(values, type + ".foreground", ColorToken.TEXT_PRIMARY);
            set(values, type + ".inactiveBackground", ColorToken.ACTION_SECONDARY_DISABLED);
            set(values, type + ".inactiveForeground", ColorToken.TEXT_DISABLED);
            set(values, type + ".disabledBackground", ColorToken.ACTION_SECONDARY_DISABLED);
            set(values, type + ".disabledForeground", ColorToken.TEXT_DISABLED);
            set(values, type + ".selectionBackground", ColorToken.SELECTION);
            set(values, type + ".selectionForeground", ColorToken.TEXT_PRIMARY);
            set(values, type + ".caretForeground", ColorToken.TEXT_PRIMARY);
            set(values, type + ".placeholderForeground", ColorToken.TEXT_PLACEHOLDER);
        }

        set(values, "ComboBox.background", ColorToken.INPUT);
        set(values, "ComboBox.foreground", ColorToken.TEXT_PRIMARY);
        set(values, "ComboBox.buttonBackground", ColorToken.INPUT);
        set(values, "ComboBox.buttonEditableBackground", ColorToken.INPUT);
        set(values, "ComboBox.selectionBackground", ColorToken.SELECTION);
        set(values, "ComboBox.selectionForeground", ColorToken.TEXT_PRIMARY);
        set(values, "ComboBox.buttonSeparatorColor", ColorToken.BORDER_NORMAL);
        set(values, "ComboBox.buttonDisabledSeparatorColor", ColorToken.BORDER_DISABLED);
        set(values, "ComboBox.popupBackground", ColorToken.CARD_ELEVATED);
        // These three entries are literal values, not token references. FlatLaf reads insets as
        // "top,left,bottom,right", so the popup list gets 4 above and below and none at the sides.
        // Each row's selection highlight is inset 1 vertically and 4 horizontally and drawn with
        // an arc of 8.
        values.setProperty("ComboBox.popupInsets", "4,0,4,0");
        values.setProperty("ComboBox.selectionInsets", "1,4,1,4");
        values.setProperty("ComboBox.selectionArc", "8");

        // List, Table and Tree get the same six keys each, on the CARD surface. The Table-only and
        // TableHeader keys after the loop use key names the loop does not write, so nothing here
        // is overwritten.
        for (String type : new String[] {"List","Table","Tree"}) {
            set(values, type + ".background", ColorToken.CARD);
            set(values, type + ".foreground", ColorToken.TEXT_PRIMARY);
            set(values, type + ".selectionBackground", ColorToken.SELECTION);
            set(values, type + ".selectionForeground", ColorToken.TEXT_PRIMARY);
            set(values, type + ".selectionInactiveBackground", ColorToken.PREVIEW);
            set(values, type + ".selectionInactiveForeground", ColorToken.TEXT_SECONDARY);
        }
        set(values, "Table.gridColor", ColorToken.BORDER_SUBTLE);
        set(values, "TableHeader.background", ColorToken.PREVIEW);
        set(values, "TableHeader.foreground", ColorToken.TEXT_SECONDARY);
        set(values, "TableHeader.hoverBackground", ColorToken.ACTION_SECONDARY_HOVER);
        set(values, "TableHeader.pressedBackground", ColorToken.ACTION_SECONDARY_PRESSED);
        set(values, "TableHeader.separatorColor", ColorToken.BORDER_NORMAL);
        set(values, "TableHeader.bottomSeparatorColor", ColorToken.BORDER_NORMAL);

        set(values, "ScrollBar.track", ColorToken.CANVAS);
        set(values, "ScrollBar.thumb", ColorToken.BORDER_STRONG);
        set(values, "ScrollBar.hoverTrackColor", ColorToken.PREVIEW);
        set(values, "ScrollBar.hoverThumbColor", ColorToken.TEXT_MUTED);
        set(values, "ScrollBar.pressedThumbColor", ColorToken.TEXT_SECONDARY);
        set(values, "ScrollBar.hoverButtonBackground", ColorToken.ACTION_SECONDARY_HOVER);
        set(values, "ScrollBar.pressedButtonBackground", ColorToken.ACTION_SECONDARY_PRESSED);
        set(values, "ScrollPane.background", ColorToken.CANVAS);

        // CheckBox and RadioButton get the same seventeen keys each. A selected box fills with
        // ACTION_PRIMARY and draws its mark in ACTION_ON_PRIMARY, the same pair the default button
        // uses. Hover and press change only the border to BORDER_SELECTED and the fill to the
        // secondary hover or pressed color.
        for (String type : new String[] {"CheckBox","RadioButton"}) {
            set(values, type + ".background", ColorToken.CANVAS);
            set(values, type + ".foreground", ColorToken.TEXT_PRIMARY);
            set(values, type + ".disabledText", ColorToken.TEXT_DISABLED);
            set(values, type + ".icon.borderColor", ColorToken.BORDER_NORMAL);
            set(values, type + ".icon.background", ColorToken.INPUT);
            set(values, type + ".icon.selectedBorderColor", ColorToken.ACTION_PRIMARY);
            set(values, type + ".icon.selectedBackground", ColorToken.ACTION_PRIMARY);
            set(values, type + ".icon.checkmarkColor", ColorToken.ACTION_ON_PRIMARY);
            set(values, type + ".icon.disabledBorderColor", ColorToken.BORDER_DISABLED);
            set(values, type + ".icon.disabledBackground", ColorToken.ACTION_SECONDARY_DISABLED);
            set(values, type + ".icon.disabledCheckmarkColor", ColorToken.TEXT_DISABLED);
            set(values, type + ".icon.focusedBorderColor", ColorToken.BORDER_FOCUS);
            set(values, type + ".icon.focusedBackground", ColorToken.INPUT);
            set(values, type + ".icon.hoverBorderColor", ColorToken.BORDER_SELECTED);
            set(values, type + ".icon.hoverBackground", ColorToken.ACTION_SECONDARY_HOVER);
            set(values, type + ".icon.pressedBorderColor", ColorToken.BORDER_SELECTED);
            set(values, type + ".icon.pressedBackground", ColorToken.ACTION_SECONDARY_PRESSED);
        }

        set(values, "ProgressBar.background", ColorToken.BORDER_SUBTLE);
        set(values, "ProgressBar.foreground", ColorToken.ACTION_PRIMARY);
        set(values, "ProgressBar.selectionBackground", ColorToken.TEXT_PRIMARY);
        set(values, "ProgressBar.selectionForeground", ColorToken.ACTION_ON_PRIMARY);
        set(values, "Slider.trackValueColor", ColorToken.ACTION_PRIMARY);
        set(values, "Slider.trackColor", ColorToken.BORDER_NORMAL);
        set(values, "Slider.thumbColor", ColorToken.ACTION_PRIMARY);
        set(values, "Slider.tickColor", ColorToken.TEXT_DISABLED);
        set(values, "Slider.focusedColor", ColorToken.BORDER_FOCUS);
        set(values, "Slider.hoverThumbColor", ColorToken.ACTION_PRIMARY_HOVER);
        set(values, "Slider.pressedThumbColor", ColorToken.ACTION_PRIMARY_PRESSED);
        set(values, "Slider.disabledTrackColor", ColorToken.BORDER_DISABLED);
        set(values, "Slider.disabledThumbColor", ColorToken.TEXT_DISABLED);
        set(values, "Separator.foreground", ColorToken.BORDER_NORMAL);

        set(values, "PopupMenu.background", ColorToken.CARD_ELEVATED);
        set(values, "PopupMenu.borderColor", ColorToken.BORDER_NORMAL);
        set(values, "MenuBar.background", ColorToken.CARD);
        set(values, "MenuBar.borderColor", ColorToken.BORDER_NORMAL);
        set(values, "MenuItem.background", ColorToken.CARD_ELEVATED);
        set(values, "MenuItem.foreground", ColorToken.TEXT_PRIMARY);
        set(values, "MenuItem.selectionBackground", ColorToken.SELECTION);
        set(values, "MenuItem.selectionForeground", ColorToken.TEXT_PRIMARY);
        set(values, "RadioButtonMenuItem.background", ColorToken.CARD_ELEVATED);
        set(values, "RadioButtonMenuItem.foreground", ColorToken.TEXT_PRIMARY);
        set(values, "RadioButtonMenuItem.selectionBackground", ColorToken.SELECTION);
        set(values, "RadioButtonMenuItem.selectionForeground", ColorToken.TEXT_PRIMARY);
        set(values, "RadioButtonMenuItem.disabledForeground", ColorToken.TEXT_DISABLED);
        set(values, "CheckBoxMenuItem.icon.checkmarkColor", ColorToken.TEXT_PRIMARY);
        set(values, "CheckBoxMenuItem.icon.disabledCheckmarkColor", ColorToken.TEXT_DISABLED);
        set(values, "ToolTip.background", ColorToken.INVERSE_SURFACE);
        set(values, "ToolTip.foreground", ColorToken.TEXT_INVERSE);
        set(values, "ToolTip.borderColor", ColorToken.BORDER_STRONG);
        set(values, "OptionPane.background", ColorToken.CARD_ELEVATED);
        set(values, "OptionPane.foreground", ColorToken.TEXT_PRIMARY);
        set(values, "OptionPane.messageForeground", ColorToken.TEXT_PRIMARY);
        set(values, "OptionPane.buttonAreaBackground", ColorToken.CARD_ELEVATED);
        set(values, "ColorChooser.background", ColorToken.CARD_ELEVATED);
        set(values, "ColorChooser.foreground", ColorToken.TEXT_PRIMARY);
        set(values, "ColorChooser.swatchesDefaultRecentColor", ColorToken.INPUT);
        set(values, "FileChooser.background", ColorToken.CARD_ELEVATED);
        set(values, "FileChooser.foreground", ColorToken.TEXT_PRIMARY);

        set(values, "TabbedPane.background", ColorToken.CANVAS);
        set(values, "TabbedPane.foreground", ColorToken.TEXT_SECONDARY);
        set(values, "TabbedPane.selectedBackground", ColorToken.CARD);
        set(values, "TabbedPane.selectedForeground", ColorToken.TEXT_PRIMARY);
        set(values, "TabbedPane.underlineColor", ColorToken.ACTION_PRIMARY);
        set(values, "TabbedPane.inactiveUnderlineColor", ColorToken.BORDER_NORMAL);
        set(values, "TabbedPane.disabledUnderlineColor", ColorToken.BORDER_DISABLED);
        set(values, "TabbedPane.hoverColor", ColorToken.ACTION_SECONDARY_HOVER);
        set(values, "TabbedPane.focusColor", ColorToken.SELECTION);
        set(values, "TabbedPane.contentAreaColor", ColorToken.BORDER_NORMAL);
        // Every color key written above holds a "$" reference. To change which color a token has,
        // edit the palette. To change which token a component uses, edit its line here.
        return values;
    }

    /**
     * This is the key written by the palette loop above. For a token whose key() is "canvas", it
     * gives "AlnoMex.canvas".
     */
    static String ui(ColorToken token) { return "AlnoMex." + token.key(); }
    /**
     * Used by the fixed-token loop in properties; for a key "x" it gives "AlnoMex.fixed.x".
     */
    private static String ui(FixedColorToken token) { return "AlnoMex.fixed." + token.key(); }
    /**
     * The "$" prefix makes FlatLaf resolve the value from the named property. For example,
     * "$AlnoMex.canvas" takes whatever color that key holds.
     */
    private static String reference(ColorToken token) { return "$" + ui(token); }
    /**
     * Stores a reference to a palette key under a UI key. For a token whose key() is "canvas",
     * set(values, "Panel.background", ColorToken.CANVAS) stores "$AlnoMex.canvas" under
     * "Panel.background".
     */
    private static void set(Properties values, String key, ColorToken token) { values.setProperty(key, reference(token)); }
    private static void variable(Properties values, String key, ColorToken token) { values.setProperty("@" + key, reference(token)); }
}
