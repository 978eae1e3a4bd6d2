/*
 * Gives a workspace a dining or retail identity. context(root, dining) stores the mode as a client
 * property, and context(owner) returns the mode held by the nearest component in the owner's
 * parent chain, or null if none holds one. badge builds a rounded panel with the mode's text,
 * glyph and colour tokens. heading sets a title beside that badge, in a panel that stacks the
 * badge below when the width is too small for both plus a 10-pixel gap. control gives a button the
 * same tokens through a FlatLaf style string and a glyph icon.
 */
package com.alnomex.desktop.shared.ui;

/** Marks a workspace as the dining or retail POS with a matching label, icon, and accent. */
public final class PosIdentity
{
  private PosIdentity()
  {
  }

  public static void context(final javax.swing.JComponent root, final boolean dining)
  {
    root.putClientProperty(CONTEXT, dining);
  }

  public static Boolean context(final java.awt.Component owner)
  {
    // The owner itself is checked first, then each parent in turn; parents that are not
    // JComponents are passed over.
    for (var current = owner; current != null; current = current.getParent())
    {
      if (current instanceof final javax.swing.JComponent component
          && component.getClientProperty(CONTEXT) instanceof Boolean dining)
      {
        return dining;
      }
    }
    // Null means no mode was set anywhere above, which is not the same as false (retail).
    return null;
  }

  public static javax.swing.JComponent badge(final boolean dining)
  {
    // Dining uses the dining tint and border tokens; retail uses the info background and border
    // tokens.
    final var badge = new Theme.Rounded(
        dining ? ColorToken.DINING_TINT : ColorToken.INFO_BACKGROUND,
        dining ? ColorToken.DINING_BORDER : ColorToken.INFO_BORDER, 10);
    badge.setName("posIdentity");
    badge.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
    badge.setBorder(Theme.pad(5, 8));
    final var text = Theme.label(dining ? "Dining POS" : "Retail POS", 12,
        Theme.color(dining ? ColorToken.DINING_TEXT : ColorToken.INFO), true);
    // The glyph takes the label's foreground, so icon and text share one colour.
    text.setIcon(new Theme.Glyph(dining ? "dining" : "bag", 16, text.getForeground()));
    text.setIconTextGap(6);
    badge.add(text);
    // Screen readers hear, for example, "Dining POS workspace".
    badge.getAccessibleContext().setAccessibleName(text.getText() + " workspace");
    return badge;
  }

  /**
   * Places the workspace badge beside the title, stacking it below when the width is too small.
   */
  public static javax.swing.JComponent heading(final javax.swing.JComponent title,
      final boolean dining)
  {
    return new Heading(title, badge(dining));
  }

  private static final class Heading extends javax.swing.JPanel
  {
    private final javax.swing.JComponent title;
    private final javax.swing.JComponent badge;

    Heading(final javax.swing.JComponent title, final javax.swing.JComponent badge)
    {
      // No layout manager is set; doLayout places both children by hand.
      super(null);
      setOpaque(false);
      this.title = title;
      this.badge = badge;
      add(title);
      add(badge);
      // A resize can change stacked(), which changes the preferred height, so revalidate asks the
      // parent to measure again.
      addComponentListener(new java.awt.event.ComponentAdapter()
      {
        @Override
        public void componentResized(final java.awt.event.ComponentEvent event)
        {
          revalidate();
        }
      });
    }

    private boolean stacked()
    {
      // A width of 0, before the first layout, counts as side by side. Example: a 300-pixel title
      // and a 120-pixel badge need 430; at a width of 400 the badge stacks.
      return getWidth() > 0 && getWidth()
          < title.getPreferredSize().width + 10 + badge.getPreferredSize().width;
    }

    @Override
    public java.awt.Dimension getPreferredSize()
    {
      final var titleSize = title.getPreferredSize();
      final var badgeSize = badge.getPreferredSize();
      // The preferred width is always the side-by-side width; only the height depends on the
      // current width.
      final int width = titleSize.width + 10 + badgeSize.width;
      final int height = stacked() ? titleSize.height + 6 + badgeSize.height
          : Math.max(titleSize.height, badgeSize.height);
      return new java.awt.Dimension(width, height);
    }

    @Override
    public java.awt.Dimension getMaximumSize()
    {
      // Box layouts may stretch the panel horizontally but keep it at its preferred height.
      return new java.awt.Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }

    @Override
    public void doLayout()
    {
      final var badgeSize = badge.getPreferredSize();
      if (stacked())
      {
        // When stacked, the title takes all the height above the badge and the 6-pixel gap, but
        // never less than its own preferred height.
        final int titleHeight = Math.max(title.getPreferredSize().height,
            getHeight() - badgeSize.height - 6);
        title.setBounds(0, 0, getWidth(), titleHeight);
        badge.setBounds(0, titleHeight + 6, Math.min(getWidth(), badgeSize.width),
            badgeSize.height);
      }
      else
      {
        // Side by side, the title gets the width left of the badge and gap, and the badge is
        // right-aligned and centred vertically. At 500×40 with a 120×30 badge, the title is 370
        // wide and the badge sits at x 380, y 5.
        title.setBounds(0, 0, Math.max(0, getWidth() - badgeSize.width - 10), getHeight());
        badge.setBounds(getWidth() - badgeSize.width,
            Math.max(0, (getHeight() - badgeSize.height) / 2), badgeSize.width,
            badgeSize.height);
      }
    }
  }

  /** Adds the badge only when an ancestor of the owner carries a workspace mode. */
  public static javax.swing.JComponent heading(final java.awt.Component owner,
      final javax.swing.JComponent title)
  {
    final var dining = context(owner);
    // Without a mode on any ancestor, the title is returned unchanged, with no wrapper panel.
    return dining == null ? title : heading(title, dining);
  }

  /** Styles a secondary control to the same mode identity without changing its action. */
  public static void control(final javax.swing.AbstractButton button, final boolean dining)
  {
    final var text = dining ? ColorToken.DINING_TEXT : ColorToken.INFO;
    final var container = dining ? ColorToken.DINING_TINT : ColorToken.INFO_BACKGROUND;
    // Hover and pressed backgrounds differ by mode. Focus keeps the base colours and shows only
    // the focus border. Disabled states use shared tokens whatever the mode.
    button.putClientProperty("FlatLaf.style",
        "arc: 12; "
            + "background: " + Theme.style(container) + "; "
            + "foreground: " + Theme.style(text) + "; "
            + "borderColor: " + Theme.style(dining ? ColorToken.DINING_BORDER
                      : ColorToken.INFO_BORDER) + "; "
                + "hoverBackground: " + Theme.style(dining ? ColorToken.DINING_HOVER
                    : ColorToken.POS_CONTROL_HOVER) + "; "
                + "hoverForeground: " + Theme.style(text) + "; "
                + "pressedBackground: " + Theme.style(dining ? ColorToken.DINING_PRESSED
                    : ColorToken.POS_CONTROL_PRESSED) + "; "
                + "focusedBackground: " + Theme.style(container) + "; "
                + "focusedForeground: " + Theme.style(text) + "; "
                + "focusedBorderColor: " + Theme.style(ColorToken.BORDER_FOCUS) + "; "
                + "disabledBackground: " + Theme.style(ColorToken.ACTION_SECONDARY_DISABLED) + "; "
                + "disabledText: " + Theme.style(ColorToken.TEXT_DISABLED) + "; "
                + "disabledBorderColor: " + Theme.style(ColorToken.BORDER_DISABLED));
    button.setIcon(new Theme.Glyph(dining ? "dining" : "bag", 16, Theme.color(text)));
    button.setIconTextGap(6);
  }

  private static final String CONTEXT = "alnomex.posIdentity";
}
