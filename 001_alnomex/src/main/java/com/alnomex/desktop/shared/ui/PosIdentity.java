/*
 * Marks a Swing subtree as a dining or retail POS workstation by storing a Boolean client property
 * on its root, and reads the mode back by walking up from any component. The badge and heading
 * builders turn that mode into dining or info colour tokens, a glyph and a localized caption. The
 * owner-based heading adds a badge only when a marker is found. Heading is a null-layout panel
 * that places title and badge side by side or stacked, depending on its current width. The button
 * styler applies mode colours through a FlatLaf style string and does not read the marker.
 */
package com.alnomex.desktop.shared.ui;

import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** Applies a stable dining-versus-retail visual identity to each POS workstation. */
public final class PosIdentity {
  /**
   * Client-property key that only the two-argument marker method writes.
   */
  private static final String CONTEXT = "alnomex.posIdentity";

  private PosIdentity() {}

  /** Marks a root subtree as a POS workstation in one mode. */
  public static void context(JComponent root, boolean dining) {
    // The value is stored boxed, so the lookup can use an instanceof Boolean check to tell a
    // marked subtree from an unmarked one.
    root.putClientProperty(CONTEXT, dining);
  }

  /** Returns the nearest POS mode marker, or {@code null} outside a POS workstation. */
  public static Boolean context(Component owner) {
    // The walk starts at the owner itself and follows getParent, returning the first Boolean it
    // finds. An inner marker therefore overrides an outer one, and a null owner yields null at
    // once.
    for (Component current = owner; current != null; current = current.getParent()) {
      if (current instanceof JComponent component
          && component.getClientProperty(CONTEXT) instanceof Boolean mode) {
        return mode;
      }
    }
    return null;
  }

  /** Creates a compact, icon-led mode badge. */
  public static JComponent badge(boolean dining) {
    var badge =
        new Theme.Rounded(
            dining ? ColorToken.DINING_TINT : ColorToken.INFO_BACKGROUND,
            dining ? ColorToken.DINING_BORDER : ColorToken.INFO_BORDER,
            10);
    badge.setName("posIdentity");
    badge.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    badge.setBorder(Theme.pad(5, 8));
    // The caption is kept as a UiText rather than a rendered string, so the accessible-name
    // callback renders it afresh each time it runs.
    var caption = ui(dining ? "diningPos" : "retailPos");
    var text =
        LocalizedText.text(
            Theme.label(
                "", 12, Theme.color(dining ? ColorToken.DINING_TEXT : ColorToken.INFO), true),
            caption);
    // The icon is tinted with the label's foreground, which Theme.label has already set from the
    // mode colour token.
    text.setIcon(new Theme.Glyph(dining ? "dining" : "bag", 16, text.getForeground()));
    text.setIconTextGap(6);
    badge.add(text);
    LocalizedText.bind(
        badge,
        "accessible",
        () ->
            badge
                .getAccessibleContext()
                .setAccessibleName(ui("workspace", Map.of("value1", caption)).render()));
    return badge;
  }

  /** Keeps a mode badge from colliding with a subtitle on narrow or large-font screens. */
  public static JComponent heading(JComponent title, boolean dining) {
    return new Heading(title, badge(dining));
  }

  /**
   * Positions the title and badge by hand with a null layout; each layout pass first decides
   * between side-by-side and stacked placement.
   */
  private static final class Heading extends JPanel {
    private final JComponent title;
    private final JComponent badge;

    Heading(JComponent title, JComponent badge) {
      super(null);
      setOpaque(false);
      this.title = title;
      this.badge = badge;
      add(title);
      add(badge);
      // stacked() depends on the current width, so a resize must trigger a new layout pass and
      // size query; otherwise the height from the previous width would stick.
      addComponentListener(
          new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
              revalidate();
            }
          });
    }

    /**
     * Stacks when the real width is below title + 10 gap + badge. For example, a 300 px title and
     * a 120 px badge need 430 px, so a width of 400 stacks. Width 0, before the first layout,
     * counts as side by side.
     */
    private boolean stacked() {
      return getWidth() > 0
          && getWidth()
              < title.getPreferredSize().width + 10 + badge.getPreferredSize().width;
    }

    @Override
    public Dimension getPreferredSize() {
      var titleSize = title.getPreferredSize();
      var badgeSize = badge.getPreferredSize();
      // The preferred width is always the side-by-side width. The height grows only when stacked:
      // a 30 px title over a 26 px badge gives 30 + 6 + 26 = 62 instead of 30.
      return new Dimension(
          titleSize.width + 10 + badgeSize.width,
          stacked()
              ? titleSize.height + 6 + badgeSize.height
              : Math.max(titleSize.height, badgeSize.height));
    }

    @Override
    public Dimension getMaximumSize() {
      // Lets width stretch freely while capping height at the preferred height, so stretching
      // containers cannot make the heading taller.
      return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }

    @Override
    public void doLayout() {
      var badgeSize = badge.getPreferredSize();
      if (stacked()) {
        // The title gets whatever height remains above the badge and its 6 px gap, but never less
        // than its own preferred height.
        var h = Math.max(title.getPreferredSize().height, getHeight() - badgeSize.height - 6);
        title.setBounds(0, 0, getWidth(), h);
        badge.setBounds(0, h + 6, Math.min(getWidth(), badgeSize.width), badgeSize.height);
      } else {
        // Side by side, the title loses the badge width plus a 10 px gap, clamped at 0, and the
        // badge is right-aligned and vertically centred.
        title.setBounds(0, 0, Math.max(0, getWidth() - badgeSize.width - 10), getHeight());
        badge.setBounds(
            getWidth() - badgeSize.width,
            Math.max(0, (getHeight() - badgeSize.height) / 2),
            badgeSize.width,
            badgeSize.height);
      }
    }
  }

  /** Adds the owner's POS mode badge, or leaves the heading untouched in non-POS dialogs. */
  public static JComponent heading(Component owner, JComponent title) {
    var mode = context(owner);
    // A null mode means the owner is not inside a POS workstation, so the title is returned
    // unwrapped.
    return mode == null ? title : heading(title, mode);
  }

  /** Applies the workstation's mode color, icon, and state-safe contrast to a supplementary control. */
  public static void control(AbstractButton button, boolean dining) {
    var foreground = dining ? ColorToken.DINING_TEXT : ColorToken.INFO;
    var background = dining ? ColorToken.DINING_TINT : ColorToken.INFO_BACKGROUND;
    // Hover and pressed colours follow the mode. Focus keeps the normal surface but switches to
    // the shared focus border. The disabled colours are the same for both modes.
    button.putClientProperty(
        "FlatLaf.style",
        "arc: 12; background: "
            + Theme.style(background)
            + "; foreground: "
            + Theme.style(foreground)
            + "; borderColor: "
            + Theme.style(dining ? ColorToken.DINING_BORDER : ColorToken.INFO_BORDER)
            + "; hoverBackground: "
            + Theme.style(dining ? ColorToken.DINING_HOVER : ColorToken.POS_CONTROL_HOVER)
            + "; hoverForeground: "
            + Theme.style(foreground)
            + "; pressedBackground: "
            + Theme.style(dining ? ColorToken.DINING_PRESSED : ColorToken.POS_CONTROL_PRESSED)
            + "; focusedBackground: "
            + Theme.style(background)
            + "; focusedForeground: "
            + Theme.style(foreground)
            + "; focusedBorderColor: "
            + Theme.style(ColorToken.BORDER_FOCUS)
            + "; disabledBackground: "
            + Theme.style(ColorToken.ACTION_SECONDARY_DISABLED)
            + "; disabledText: "
            + Theme.style(ColorToken.TEXT_DISABLED)
            + "; disabledBorderColor: "
            + Theme.style(ColorToken.BORDER_DISABLED));
    button.setIcon(new Theme.Glyph(dining ? "dining" : "bag", 16, Theme.color(foreground)));
    button.setIconTextGap(6);
  }

  /**
   * All keys share the shared.ui.posIdentity prefix; the overload below adds placeholder values.
   */
  private static UiText ui(String suffix) {
    return UiText.key("shared.ui.posIdentity." + suffix);
  }

  private static UiText ui(String suffix, Map<String, ?> values) {
    return UiText.key("shared.ui.posIdentity." + suffix, values);
  }
}
