/*
 * Builds a FlatLaf look and feel from an in-memory Properties table rather than a properties file.
 * Every ColorToken is first stored under an "AlnoMex." key with its color for the chosen
 * appearance, and every FixedColorToken under "AlnoMex.fixed.". After that, FlatLaf variables
 * ("@name") and per-component UI keys are filled only with "$" references to those token keys,
 * never with colors. Changing a token's color in the palette therefore recolors every variable and
 * component key that points at it. Apart from @baseTheme, the only literal values besides token
 * colors are the three combo box geometry entries.
 */
package com.alnomex.desktop.shared.ui;

import com.formdev.flatlaf.FlatPropertiesLaf;

import java.util.Properties;

final class AlnoMexLookAndFeel extends FlatPropertiesLaf {
    AlnoMexLookAndFeel(Appearance appearance, ThemePalette palette) {
        // properties() is static because it must run before the superclass constructor, which
        // takes the finished table as its argument; no instance state exists yet at that point.
        super("AlnoMex " + (appearance == Appearance.DARK ? "Dark" : "Light"), properties(appearance, palette));
    }

    /**
     * The table is handed to FlatLaf whole, so a "$" reference may be written before or after the
     * key it names. A later setProperty on the same key simply replaces the earlier value.
     */
    private static Properties properties(Appearance appearance, ThemePalette palette) {
        // Every value stored here is a string: token colors as returned by palette.flat,
        // references as "$..." text, and FlatLaf parses them when it builds its UI defaults.
        Properties values = new Properties();
        // The base theme supplies every default that is neither overridden below nor derived from
        // the variables set here.
        values.setProperty("@baseTheme", appearance == Appearance.DARK ? "dark" : "light");
        // Looping over values() gives every ColorToken an entry for this appearance, so each
        // reference made by set or variable has a target to resolve to.
        for (ColorToken token : ColorToken.values()) values.setProperty(ui(token), palette.flat(appearance, token));
        // Fixed tokens are looked up without the appearance, so they keep one color in dark and
        // light. Their separate "AlnoMex.fixed." prefix keeps them apart from a ColorToken whose
        // key() is the same.
        for (FixedColorToken token : FixedColorToken.values()) values.setProperty(ui(token), palette.flat(token));
        // The base theme derives many component keys from these variables, so pointing them at
        // tokens recolors components that get no explicit entry below. If CANVAS.key() is k, this
        // stores "@background" = "$AlnoMex.k".
        variable(values, "background", ColorToken.CANVAS);
        variable(values, "foreground", ColorToken.TEXT_PRIMARY);
        variable(values, "disabledBackground", ColorToken.ACTION_SECONDARY_DISABLED);
        variable(values, "disabledForeground", ColorToken.TEXT_DISABLED);
        variable(values, "buttonBackground", ColorToken.ACTION_SECONDARY);
        variable(values, "componentBackground", ColorToken.INPUT);
        variable(values, "menuBackground", ColorToken.CARD_ELEVATED);
        variable(values, "selectionBackground", ColorToken.SELECTION);
        variable(values, "selectionForeground", ColorToken.TEXT_PRIMARY);
        variable(values, "selectionInactiveBackground", ColorToken.PREVIEW);
        variable(values, "selectionInactiveForeground", ColorToken.TEXT_SECONDARY);
        // Menu selection, menu check and general selection all resolve to SELECTION, so one
        // palette change moves them together.
        variable(values, "menuSelectionBackground", ColorToken.SELECTION);
        variable(values, "menuHoverBackground", ColorToken.ACTION_SECONDARY_HOVER);
        variable(values, "menuCheckBackground", ColorToken.SELECTION);
        variable(values, "menuAcceleratorForeground", ColorToken.TEXT_MUTED);
        variable(values, "menuAcceleratorSelectionForeground", ColorToken.TEXT_PRIMARY);
        variable(values, "cellFocusColor", ColorToken.BORDER_FOCUS);
        variable(values, "icon", ColorToken.TEXT_SECONDARY);
        // The accent variables follow ACTION_PRIMARY except focus (BORDER_FOCUS), link (TEXT_LINK)
        // and selection background (SELECTION).
        variable(values, "accentColor", ColorToken.ACTION_PRIMARY);
        variable(values, "accentFocusColor", ColorToken.BORDER_FOCUS);
        variable(values, "accentLinkColor", ColorToken.TEXT_LINK);
        variable(values, "accentSelectionBackground", ColorToken.SELECTION);
        variable(values, "accentSliderColor", ColorToken.ACTION_PRIMARY);
        variable(values, "accentUnderlineColor", ColorToken.ACTION_PRIMARY);
        variable(values, "accentButtonDefaultBackground", ColorToken.ACTION_PRIMARY);
        // Arrow colors run from TEXT_DISABLED when disabled, to TEXT_SECONDARY at rest, to
        // TEXT_PRIMARY on hover and press.
        variable(values, "buttonArrowColor", ColorToken.TEXT_SECONDARY);
        variable(values, "buttonDisabledArrowColor", ColorToken.TEXT_DISABLED);
        variable(values, "buttonHoverArrowColor", ColorToken.TEXT_PRIMARY);
        variable(values, "buttonPressedArrowColor", ColorToken.TEXT_PRIMARY);
        variable(values, "dropCellBackground", ColorToken.SELECTION);
        variable(values, "dropCellForeground", ColorToken.TEXT_PRIMARY);
        variable(values, "dropLineColor", ColorToken.BORDER_SELECTED);
        // The explicit Panel, Button, ToggleButton and other component keys that follow replace
        // what the base theme would derive from these variables. For example, Button.background is
        // tied to ACTION_SECONDARY directly, not through @buttonBackground.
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

        // Seven text-like component types each get the same ten keys, seventy entries in all.
        // Their inactive and disabled states share one background and foreground pair.
        for (String type : new String[]{"TextField", "PasswordField", "FormattedTextField", "TextArea", "TextPane", "EditorPane", "Spinner"}) {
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
        // These three entries are geometry, not colors. FlatLaf reads insets as
        // top,left,bottom,right, so the popup list gets 4 pixels above and below and none at the
        // sides.
        values.setProperty("ComboBox.popupInsets", "4,0,4,0");
        // Each selected row's highlight is inset 1 pixel vertically and 4 horizontally inside the
        // popup.
        values.setProperty("ComboBox.selectionInsets", "1,4,1,4");
        // Rounds that inset selection highlight with an arc of 8.
        values.setProperty("ComboBox.selectionArc", "8");

        // List, Table and Tree each get six keys that put their content on CARD instead of CANVAS.
        // Inactive selection uses PREVIEW with TEXT_SECONDARY, the same pair as the
        // selectionInactive variables.
        for (String type : new String[]{"List", "Table", "Tree"}) {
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

        // CheckBox and RadioButton each get seventeen keys. The background is CANVAS, matching
        // panels, and a selected icon is ACTION_PRIMARY with an ACTION_ON_PRIMARY checkmark, while
        // hover and press borders use BORDER_SELECTED.
        for (String type : new String[]{"CheckBox", "RadioButton"}) {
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
        // Before this point the explicit keys also cover scroll bars, progress bars, sliders,
        // menus, tooltips (INVERSE_SURFACE with TEXT_INVERSE), dialogs, choosers and tabbed panes.
        // The finished table goes straight to the FlatPropertiesLaf constructor.
        return values;
    }

    /**
     * UIManager key under which a token's current color is published. A token whose key() is x
     * becomes "AlnoMex.x". It is package-visible so other code can look up the same key.
     */
    static String ui(ColorToken token) {
        // Both the token's own entry and every "$" reference to it are built through this method,
        // so the stored key and the references always match.
        return "AlnoMex." + token.key();
    }

    /**
     * A fixed token whose key() is x becomes "AlnoMex.fixed.x".
     */
    private static String ui(FixedColorToken token) {
        // Used only when publishing fixed tokens; no reference to a fixed token is built in this
        // class.
        return "AlnoMex.fixed." + token.key();
    }

    /**
     * FlatLaf reads a value starting with "$" as a reference to another UI key, so "$AlnoMex.x"
     * takes on whatever color token x holds for the current appearance.
     */
    private static String reference(ColorToken token) {
        return "$" + ui(token);
    }

    private static void set(Properties values, String key, ColorToken token) {
        // Writes a plain UI default key such as "Button.background" whose value is the token
        // reference, resolved when FlatLaf builds its defaults.
        values.setProperty(key, reference(token));
    }

    private static void variable(Properties values, String key, ColorToken token) {
        // The "@" prefix makes the entry a FlatLaf variable rather than a UI key, so "accentColor"
        // becomes "@accentColor", which the base theme's derived keys then read.
        values.setProperty("@" + key, reference(token));
    }
}
