/*
 * Installs a FlatLaf look and feel built from a loaded palette, picks a font family, and provides
 * factory helpers for labels, buttons, combo boxes, scroll panes, rounded panels and painted
 * icons. Colors are handed out as live token colors that re-read the palette for the current
 * appearance on every access, so components holding them pick up new values after a switch without
 * being rebuilt. install records the preference store, font and initial appearance; switchTo later
 * runs the switch on the event dispatch thread, bumps a version counter, refreshes all displayable
 * windows and saves the choice. ensureCurrent compares a component tree's recorded version with
 * that counter to refresh trees that were not reached during a switch.
 */
package com.alnomex.desktop.shared.ui;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.util.FontUtils;
import com.alnomex.desktop.branding.Branding;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

import javax.accessibility.Accessible;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.MenuSelectionManager;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Static-only holder of theme state and widget factories; the private constructor prevents
 * instances.
 */
public final class Theme {
  /**
   * Static initialisers run in declaration order, so PALETTE must stay above TOKEN_COLORS,
   * FIXED_COLORS and the public color constants, which all read it or the maps built from it.
   */
  private static final ThemePalette PALETTE = ThemePalette.load();
  /**
   * One TokenColor per ColorToken, created once; color() returns these same instances, and they
   * resolve against the current appearance each time they are read.
   */
  private static final EnumMap<ColorToken, Color> TOKEN_COLORS = tokenColors();
  /**
   * Resolved once from PALETTE at class initialisation and, unlike TOKEN_COLORS, these values do
   * not follow appearance changes.
   */
  private static final EnumMap<FixedColorToken, Color> FIXED_COLORS = fixedColors();
  /**
   * Volatile because TokenColor reads it whenever any code asks a color for its components, which
   * may happen off the event dispatch thread.
   */
  private static volatile Appearance appearance = Appearance.LIGHT;
  /**
   * Incremented on every install and successful switch; ensureCurrent stores it on component trees
   * to detect stale UI delegates.
   */
  private static volatile long version;
  /**
   * Stays null after the no-argument install, in which case switches are applied but not
   * persisted.
   */
  private static ThemePreferenceRepository preferences;
  /**
   * Re-entrancy guard for switchOnEdt, which is only reached on the event dispatch thread.
   */
  private static boolean switching;
  /**
   * These constants are TokenColor instances, so despite being final they change value when the
   * appearance changes; they rely on TOKEN_COLORS already being filled above.
   */
  public static final Color INK = color(ColorToken.TEXT_PRIMARY), MUTED = color(ColorToken.TEXT_MUTED), BLUE =
      color(ColorToken.ACTION_PRIMARY),
      BG = color(ColorToken.CANVAS),
      LINE = color(ColorToken.BORDER_NORMAL), PALE = color(ColorToken.SELECTION), GREEN =
          color(ColorToken.SUCCESS);
  /**
   * Replaced during install by the first available candidate family; stays "SansSerif" when no
   * candidate is installed.
   */
  private static String family = "SansSerif";
  /**
   * Target pixel height for combo popup rows, used to derive their vertical padding.
   */
  private static final int TOUCH_ROW = 34;

  private Theme() {}

  /**
   * Installs without a preference store, taking the appearance name from the
   * "alnomex.testAppearance" system property or LIGHT when that property is unset.
   */
  public static void install() {
    install(null, Appearance.stored(
        System.getProperty("alnomex.testAppearance", Appearance.LIGHT.name())));
  }

  /**
   * Loads the stored appearance from the data directory and keeps the repository so later switches
   * are saved there.
   */
  public static void install(Path dataDirectory) {
    ThemePreferenceRepository repository =
        new ThemePreferenceRepository(Objects.requireNonNull(dataDirectory));
    preferences = repository;
    install(repository, repository.load());
  }

  /**
   * Steps run in order: UI scale, font family, appearance, look and feel, structural defaults; the
   * family must be chosen before applyStructuralDefaults because font() reads it.
   */
  private static void install(ThemePreferenceRepository repository, Appearance initial) {
    preferences = repository;
    // On Windows the UI scale is pinned to 1 unless the user already set flatlaf.uiScale, and it
    // is set before FlatLaf.setup so it is in place when the look and feel installs.
    if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")
        && System.getProperty("flatlaf.uiScale") == null) {
      System.setProperty("flatlaf.uiScale", "1");
    }
    List<String> available =
        Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
    // Candidates are tried in order and the first installed family wins; e.g. on Linux without
    // Inter or Helvetica Neue but with DejaVu Sans, family becomes "DejaVu Sans".
    for (String candidate : System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")
        ? new String[] {"Segoe UI", "Inter", "DejaVu Sans"}
        : new String[] {"Inter", "Helvetica Neue", "DejaVu Sans"}) {
      if (available.contains(candidate)) {
        family = candidate;
        break;
      }
    }
    // Assigned before FlatLaf.setup so token colors already resolve to the new appearance while
    // the look and feel reads them.
    appearance = initial;
    if (!FlatLaf.setup(new AlnoMexLookAndFeel(initial, PALETTE))) {
      throw new IllegalStateException("Could not install AlnoMex appearance " + initial);
    }
    version++;
    applyStructuralDefaults();
    PointerFeedback.install();
    DialogPlacement.install();
  }

  /**
   * Called after each FlatLaf.setup, because the two removals act on the freshly created
   * look-and-feel defaults; removing the focused backgrounds lets the per-button styles from
   * buttonStyle decide the focused colors.
   */
  private static void applyStructuralDefaults() {
    UIManager.getLookAndFeelDefaults().remove("Button.focusedBackground");
    UIManager.getLookAndFeelDefaults().remove("Button.default.focusedBackground");
    UIManager.put("defaultFont", font(14, false));
    UIManager.put("Component.arc", 14);
    UIManager.put("Button.arc", 14);
    UIManager.put("TextComponent.arc", 14);
    UIManager.put("Component.focusWidth", 2);
    UIManager.put("ScrollBar.width", 9);
    // An arc much larger than the 9-pixel scrollbar width makes the thumb fully rounded at both
    // ends.
    UIManager.put("ScrollBar.thumbArc", 999);
    UIManager.put("TextField.margin", new Insets(10, 14, 10, 14));
    UIManager.put("PasswordField.margin", new Insets(10, 14, 10, 14));
    // Replaces the checkbox icon for every checkbox created afterwards with the 24-pixel
    // AccessibleCheckIcon.
    UIManager.put("CheckBox.icon", new AccessibleCheckIcon());
  }

  public static Appearance appearance() { return appearance; }

  public static long version() { return version; }

  /**
   * Returns the shared live TokenColor for the token, the same instance on every call, so its RGB
   * value changes with the appearance.
   */
  public static Color color(ColorToken token) {
    return TOKEN_COLORS.get(Objects.requireNonNull(token));
  }

  /**
   * Returns a color fixed at class initialisation that ignores the current appearance.
   */
  public static Color fixed(FixedColorToken token) {
    return FIXED_COLORS.get(Objects.requireNonNull(token));
  }

  /**
   * Builds a plain Color from the current RGB, so the result is a snapshot: alpha(BLUE, 128) taken
   * in the light appearance keeps the light blue after a switch. Alpha outside 0..255 is rejected
   * before any color is read.
   */
  public static Color alpha(Color color, int alpha) {
    if (alpha < 0 || alpha > 255) throw new IllegalArgumentException("Alpha must be between 0 and 255");
    return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
  }

  /**
   * Callable from any thread; off the event dispatch thread it blocks until the switch finishes
   * there, and any failure is rethrown to the caller.
   */
  public static void switchTo(Appearance requested) throws IOException {
    Objects.requireNonNull(requested);
    if (SwingUtilities.isEventDispatchThread()) {
      switchOnEdt(requested);
      return;
    }
    // The Runnable cannot throw a checked IOException, so a save failure is carried out through
    // this one-element array and rethrown after invokeAndWait returns.
    IOException[] failure = new IOException[1];
    try {
      SwingUtilities.invokeAndWait(
          () -> {
            try {
              switchOnEdt(requested);
            } catch (IOException problem) {
              failure[0] = problem;
            }
          });
    } catch (InterruptedException error) {
      // Restores the interrupt flag before converting the interruption into an IOException.
      Thread.currentThread().interrupt();
      throw new IOException("Appearance switch was interrupted", error);
    } catch (InvocationTargetException error) {
      Throwable cause = error.getCause();
      // Runtime failures such as the "already in progress" IllegalStateException reach the caller
      // unchanged; any other cause is wrapped in an IOException.
      if (cause instanceof RuntimeException runtime) throw runtime;
      throw new IOException("Appearance switch failed", cause);
    }
    if (failure[0] != null) throw failure[0];
  }

  /**
   * Requesting the current appearance returns at once without refreshing or saving.
   */
  private static void switchOnEdt(Appearance requested) throws IOException {
    if (requested == appearance) return;
    // A nested switch requested while this one is still refreshing the UI fails here instead of
    // recursing into another look-and-feel change.
    if (switching) throw new IllegalStateException("An appearance switch is already in progress");
    switching = true;
    Appearance previous = appearance;
    // The focus owner is captured before the UI delegates are replaced and is restored afterwards
    // through invokeLater, so the request runs after the events queued by the refresh.
    Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    try {
      // Closes any open menus first, because their popups were built under the old look and feel.
      MenuSelectionManager.defaultManager().clearSelectedPath();
      appearance = requested;
      if (!FlatLaf.setup(new AlnoMexLookAndFeel(requested, PALETTE))) {
        throw new IllegalStateException("Could not install AlnoMex appearance " + requested);
      }
      applyStructuralDefaults();
      // The version is bumped before updateUI, so trees refreshed now and trees later passed to
      // ensureCurrent are compared against the same new number.
      version++;
      FlatLaf.updateUI();
      // Only displayable windows are invalidated, validated and repainted, so sizes recomputed
      // under the new fonts and insets take effect.
      for (Window window : Window.getWindows()) {
        if (window.isDisplayable()) {
          window.invalidate();
          window.validate();
          window.repaint();
        }
      }
    } catch (RuntimeException failure) {
      appearance = previous;
      FlatLaf.setup(new AlnoMexLookAndFeel(previous, PALETTE));
      applyStructuralDefaults();
      FlatLaf.updateUI();
      throw failure;
    } finally {
      switching = false;
      if (focus != null && focus.isDisplayable())
        SwingUtilities.invokeLater(focus::requestFocusInWindow);
    }
    // Saved only after a successful switch; if saving throws, the new appearance stays on screen
    // and the IOException reaches the caller.
    if (preferences != null) preferences.save(requested);
  }

  /**
   * Refreshes a tree only when its recorded version is missing or different. Example: a panel
   * tagged with version 1 and shown after a switch to version 2 is updated once and retagged 2,
   * and later calls do nothing until the next switch.
   */
  public static void ensureCurrent(JComponent root) {
    String key = "alnomex.themeVersion";
    Object seen = root.getClientProperty(key);
    if (!(seen instanceof Long value) || value != version) {
      SwingUtilities.updateComponentTreeUI(root);
      root.putClientProperty(key, version);
      root.revalidate();
      root.repaint();
    }
  }

  /**
   * Produces a FlatLaf style reference of the form "$key" to the token's UI default, so styles
   * built from it resolve against the current look-and-feel defaults when they are applied.
   */
  public static String style(ColorToken token) {
    return "$" + AlnoMexLookAndFeel.ui(token);
  }

  /**
   * Returns a snapshot hex string for the current appearance with alpha dropped; e.g. RGB (18, 52,
   * 255) becomes "#1234FF". Locale.ROOT keeps the formatting independent of the user's locale.
   */
  public static String css(ColorToken token) {
    Color value = PALETTE.color(appearance, Objects.requireNonNull(token));
    return String.format(
        Locale.ROOT,
        "#%02X%02X%02X",
        value.getRed(),
        value.getGreen(),
        value.getBlue());
  }

  /**
   * Builds a composite font from the chosen family, so characters the family lacks can be drawn by
   * fallback fonts.
   */
  public static Font font(int size, boolean bold) {
    return FontUtils.getCompositeFont(family, bold ? Font.BOLD : Font.PLAIN, size);
  }

  /**
   * Creates a label whose sizes are computed from the actual text so BoxLayout and other layouts
   * do not clip it.
   */
  public static JLabel label(String text, int size, Color color, boolean bold) {
    JLabel result =
        new JLabel(text) {
          @Override
          public Dimension getMaximumSize() {
            // Unless a maximum size was set explicitly, the maximum is widened to at least the
            // preferred size, so a layout cannot shrink the label below its text width.
            Dimension maximum = super.getMaximumSize();
            if (isMaximumSizeSet()) return maximum;
            Dimension preferred = getPreferredSize();
            return new Dimension(
                Math.max(maximum.width, preferred.width),
                Math.max(maximum.height, preferred.height));
          }

          @Override
          public Dimension getPreferredSize() {
            // Width is the measured text plus insets plus 4 pixels of slack; e.g. text 80 px wide
            // with no insets and no icon needs at least 84 px. An icon adds its width plus the gap
            // only when there is text.
            Dimension preferred = super.getPreferredSize();
            if (getFont() == null || getText() == null) return preferred;
            FontMetrics metrics = getFontMetrics(getFont());
            Insets insets = getInsets();
            int width =
                metrics.stringWidth(getText()) + insets.left + insets.right + 4;
            if (getIcon() != null)
              width += getIcon().getIconWidth() + (getText().isEmpty() ? 0 : getIconTextGap());
            return new Dimension(
                Math.max(preferred.width, width),
                Math.max(preferred.height, metrics.getHeight() + insets.top + insets.bottom));
          }
        };
    // Label text is shown literally; Swing must never interpret it as HTML.
    result.putClientProperty("html.disable", true);
    result.setFont(font(size, bold));
    result.setForeground(color);
    return result;
  }

  /**
   * Transparent so the parent's painted background shows through.
   */
  public static JPanel panel(LayoutManager layout) {
    JPanel p = new JPanel(layout);
    p.setOpaque(false);
    return p;
  }

  /**
   * The BoxLayout needs the panel itself, so it is set after the panel exists.
   */
  public static JPanel column() {
    JPanel p = panel(null);
    p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
    return p;
  }

  /**
   * Forces left alignment on each child, because a Y_AXIS BoxLayout offsets children whose
   * alignments differ.
   */
  public static void add(JPanel p, JComponent c) {
    c.setAlignmentX(Component.LEFT_ALIGNMENT);
    p.add(c);
  }

  /**
   * Adds a fixed-height vertical spacer; meaningful in the vertical column() panels.
   */
  public static void gap(JPanel p, int height) {
    p.add(Box.createVerticalStrut(height));
  }

  public static EmptyBorder pad(int vertical, int horizontal) {
    return new EmptyBorder(vertical, horizontal, vertical, horizontal);
  }

  /**
   * A minimum width of 0 lets short buttons be as narrow as their text instead of FlatLaf's
   * default minimum width.
   */
  public static JButton button(String text, boolean primary) {
    JButton b = new ActionButton(text);
    b.setFont(font(13, true));
    b.setMargin(new Insets(7, 14, 7, 14));
    b.putClientProperty("JButton.buttonType", "roundRect");
    b.putClientProperty("JButton.minimumWidth", 0);
    b.putClientProperty("FlatLaf.style", buttonStyle(primary));
    return b;
  }

  /**
   * Focused colors repeat the normal ones, so keyboard focus does not change the fill; every value
   * is a "$" reference so the colors follow the active appearance when the style is reapplied.
   */
  public static String buttonStyle(boolean primary) {
    return primary
        ? "background: "
            + style(ColorToken.ACTION_PRIMARY)
            + "; foreground: "
            + style(ColorToken.ACTION_ON_PRIMARY)
            + "; focusedBackground: "
            + style(ColorToken.ACTION_PRIMARY)
            + "; focusedForeground: "
            + style(ColorToken.ACTION_ON_PRIMARY)
            + "; hoverBackground: "
            + style(ColorToken.ACTION_PRIMARY_HOVER)
            + "; pressedBackground: "
            + style(ColorToken.ACTION_PRIMARY_PRESSED)
        : "background: "
            + style(ColorToken.ACTION_SECONDARY)
            + "; foreground: "
            + style(ColorToken.ACTION_ON_SECONDARY)
            + "; focusedBackground: "
            + style(ColorToken.ACTION_SECONDARY)
            + "; focusedForeground: "
            + style(ColorToken.ACTION_ON_SECONDARY)
            + "; hoverBackground: "
            + style(ColorToken.ACTION_SECONDARY_HOVER)
            + "; pressedBackground: "
            + style(ColorToken.ACTION_SECONDARY_PRESSED);
  }

  /**
   * Button that refuses to be sized smaller than its text and shrinks its vertical insets when
   * laid out shorter than them.
   */
  private static final class ActionButton extends JButton {
    ActionButton(String text) {
      super(text);
    }

    @Override
    public Dimension getPreferredSize() {
      Dimension preferred = super.getPreferredSize();
      String text = getText();
      // HTML text is left to the default calculation, because stringWidth would measure the markup
      // tags rather than the rendered text.
      if (getFont() == null || text == null || text.startsWith("<html>")) return preferred;
      FontMetrics metrics = getFontMetrics(getFont());
      // Reads the border insets directly so the overridden getInsets below does not shrink them
      // during measurement.
      Insets insets = getBorder() == null ? new Insets(0, 0, 0, 0) : getBorder().getBorderInsets(this);
      Icon icon = getIcon();
      int width = metrics.stringWidth(text) + insets.left + insets.right + 4;
      if (icon != null) width += icon.getIconWidth() + (text.isEmpty() ? 0 : getIconTextGap());
      int height =
          Math.max(metrics.getHeight(), icon == null ? 0 : icon.getIconHeight())
              + insets.top
              + insets.bottom;
      return new Dimension(Math.max(preferred.width, width), Math.max(preferred.height, height));
    }

    @Override
    public Insets getInsets(Insets insets) {
      Insets actual = super.getInsets(insets);
      if (getHeight() > 0 && getFont() != null) {
        int content =
            Math.max(
                getFontMetrics(getFont()).getHeight(),
                getIcon() == null ? 0 : getIcon().getIconHeight());
        int room = Math.max(0, getHeight() - content);
        if (actual.top + actual.bottom > room) {
          actual.top = room / 2;
          actual.bottom = room - actual.top;
        }
      }
      return actual;
    }

    @Override
    public Insets getInsets() {
      return getInsets(new Insets(0, 0, 0, 0));
    }
  }

  public static <T> JComboBox<T> comboBox() {
    return dropdown(new JComboBox<>());
  }

  public static <T> JComboBox<T> comboBox(T[] items) {
    return dropdown(new JComboBox<>(items));
  }

  public static <T> JComboBox<T> comboBox(T[] items, Function<? super T, String> text) {
    JComboBox<T> box = dropdown(new JComboBox<>(items));
    labels(box, text);
    return box;
  }

  /**
   * Every factory goes through here, so each box gets the ChoiceRenderer and popup widening; the
   * helpers below act only while the renderer is still a ChoiceRenderer.
   */
  private static <T> JComboBox<T> dropdown(JComboBox<T> box) {
    box.setFont(font(14, false));
    box.setRenderer(new ChoiceRenderer());
    box.addPopupMenuListener(new FittedPopup());
    return box;
  }

  /**
   * Silently does nothing if the renderer was replaced; the function receives the raw item values,
   * so it must accept the box's item type.
   */
  public static void labels(JComboBox<?> box, Function<?, String> text) {
    if (box.getRenderer() instanceof ChoiceRenderer renderer)
      renderer.labeller = (Function<Object, String>) text;
  }

  public static void tooltips(JComboBox<?> box, Function<?, String> text) {
    if (box.getRenderer() instanceof ChoiceRenderer renderer)
      renderer.tooltipper = (Function<Object, String>) text;
  }

  public static void icons(JComboBox<?> box, Function<?, Icon> icon) {
    if (box.getRenderer() instanceof ChoiceRenderer renderer)
      renderer.iconer = (Function<Object, Icon>) icon;
  }

  /**
   * An item equal to this prompt is drawn in the placeholder color unless it is selected, as is a
   * null value.
   */
  public static void placeholder(JComboBox<?> box, Object prompt) {
    if (box.getRenderer() instanceof ChoiceRenderer renderer) renderer.prompt = prompt;
  }

  /**
   * One component is reused for every cell; surface and highlighted are set in
   * getListCellRendererComponent and read by the paint that follows it, so painting depends on
   * that call having just happened.
   */
  private static final class ChoiceRenderer extends DefaultListCellRenderer {
    private Object prompt;
    private Function<Object, String> labeller;
    private Function<Object, String> tooltipper;
    private Function<Object, Icon> iconer;
    private boolean surface;
    private boolean highlighted;

    @Override
    protected void paintComponent(Graphics graphics) {
      // Popup rows paint an elevated card background and, when selected, a rounded highlight inset
      // 4 px at the sides and 1 px at top and bottom; the closed combo display skips this.
      if (surface) {
        Graphics2D g = (Graphics2D) graphics.create();
        quality(g);
        g.setColor(color(ColorToken.CARD_ELEVATED));
        g.fillRect(0, 0, getWidth(), getHeight());
        if (highlighted) {
          g.setColor(color(ColorToken.SELECTION));
          g.fillRoundRect(4, 1, Math.max(0, getWidth() - 8), Math.max(0, getHeight() - 2), 10, 10);
        }
        g.dispose();
      }
      super.paintComponent(graphics);
    }

    @Override
    public Component getListCellRendererComponent(
        JList<?> list, Object value, int index, boolean selected, boolean focused) {
      // The labeller changes only the displayed text; the placeholder check, tooltip and icon
      // below all use the raw value.
      Object display = labeller != null ? labeller.apply(value) : value;
      super.getListCellRendererComponent(list, display, index, selected, focused);
      // Presentation text is always literal, never interpreted as HTML.
      putClientProperty("html.disable", true);
      // Takes the list's font so measurements in FittedPopup use the combo box font.
      if (list != null && list.getFont() != null) setFont(list.getFont());
      boolean muted = value == null || (prompt != null && prompt.equals(value));
      setForeground(color(muted && !selected ? ColorToken.TEXT_PLACEHOLDER : ColorToken.TEXT_PRIMARY));
      setToolTipText(tooltipper != null ? tooltipper.apply(value) : null);
      if (iconer != null) {
        setIcon(iconer.apply(value));
        setIconTextGap(10);
      }
      setOpaque(false);
      // Index -1 is the combo box's own display area, which gets no border and no painted surface.
      if (index < 0) {
        setBorder(null);
        surface = false;
        highlighted = false;
        return this;
      }
      surface = true;
      highlighted = selected;
      // Popup rows keep a fixed touch-friendly height.
      FontMetrics metrics = getFontMetrics(getFont());
      // Padding centers the text in TOUCH_ROW: font height 18 gives (34 - 18) / 2 = 8 px each
      // side, while a height of 24 would give 5 and is raised to the 6 px minimum.
      int vertical = Math.max(6, (TOUCH_ROW - metrics.getHeight()) / 2);
      setBorder(new EmptyBorder(vertical, 12, vertical, 12));
      return this;
    }
  }

  /**
   * Widens a combo popup to fit its widest item just before it appears.
   */
  private static final class FittedPopup implements PopupMenuListener {
    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
      if (!(event.getSource() instanceof JComboBox<?> box)) return;
      // Relies on the combo UI exposing its popup as accessible child 0 with a scroll pane as its
      // first component; otherwise the popup keeps its default width.
      Accessible child = box.getUI().getAccessibleChild(box, 0);
      if (!(child instanceof JPopupMenu menu) || menu.getComponentCount() == 0) return;
      if (!(menu.getComponent(0) instanceof JScrollPane scroller)) return;
      ListCellRenderer<Object> renderer = asRenderer(box);
      if (renderer == null) return;
      // A throwaway list with the box font is used so measuring does not disturb the real popup
      // list.
      JList<Object> measure = new JList<>();
      measure.setFont(box.getFont());
      int widest = 0;
      for (int i = 0; i < box.getItemCount(); i++) {
        Component cell = renderer.getListCellRendererComponent(measure, box.getItemAt(i), i, false, false);
        widest = Math.max(widest, cell.getPreferredSize().width);
      }
      // Allows extra width when a vertical scrollbar will show. Example: box 120 px wide, widest
      // item 180 px, 12 items against a maximum of 8 rows gives max(120, 206) = 206; the popup is
      // never narrower than the box.
      int allowance = box.getItemCount() > box.getMaximumRowCount() ? 26 : 8;
      int width = Math.max(box.getWidth(), widest + allowance);
      scroller.setPreferredSize(new Dimension(width, scroller.getPreferredSize().height));
    }

    @SuppressWarnings("unchecked")
    private static ListCellRenderer<Object> asRenderer(JComboBox<?> box) {
      return (ListCellRenderer<Object>) box.getRenderer();
    }

    @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {}

    @Override public void popupMenuCanceled(PopupMenuEvent event) {}
  }

  /**
   * Horizontal scrolling is disabled, so the view must fit the viewport width; each scroll unit
   * moves 22 px.
   */
  public static JScrollPane scroll(Component view) {
    JScrollPane s = new JScrollPane(view);
    s.setBorder(null);
    s.setOpaque(false);
    s.getViewport().setOpaque(false);
    s.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    s.getVerticalScrollBar().setUnitIncrement(22);
    TouchScrollSupport.install(s);
    return s;
  }

  /**
   * The light flag switches the text to navigation colors and is passed inverted to the logo.
   */
  public static JPanel brand(boolean light) {
    JPanel p = panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    p.add(new JLabel(Branding.logo(34, !light)));
    p.add(Box.createHorizontalStrut(10));
    p.add(label("AlnoMex.com", 21, light ? color(ColorToken.NAVIGATION_TEXT) : INK, true));
    p.add(Box.createHorizontalStrut(13));
    p.add(label("/  desktop", 15, light ? color(ColorToken.NAVIGATION_MUTED) : MUTED, false));
    return p;
  }

  /**
   * Turns on shape and text antialiasing and bicubic image interpolation for the given graphics.
   */
  public static void quality(Graphics2D g) {
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(
        RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
  }

  /**
   * Non-opaque panel that paints its own rounded fill and optional outline, then its children; the
   * fill and outline can be replaced later.
   */
  public static class Rounded extends JPanel {
    private Color fill, outline;
    private final int arc;

    public Rounded(Color fill, Color outline, int arc) {
      this.fill = fill;
      this.outline = outline;
      this.arc = arc;
      setOpaque(false);
    }

    /**
     * Resolves the tokens to live colors; a null outline token means no outline.
     */
    public Rounded(ColorToken fill, ColorToken outline, int arc) {
      this(color(fill), outline == null ? null : color(outline), arc);
    }

    public void setFill(Color value) {
      fill = value;
      repaint();
    }

    public void setFill(ColorToken value) {
      setFill(color(value));
    }

    public void setOutline(Color value) {
      outline = value;
      repaint();
    }

    public void setOutline(ColorToken value) {
      setOutline(value == null ? null : color(value));
    }

    @Override
    protected void paintComponent(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics.create();
      quality(g);
      g.setColor(fill);
      // Width and height are reduced by 1 so the outline stroke stays inside the component bounds.
      g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
      if (outline != null) {
        g.setColor(outline);
        g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
      }
      g.dispose();
      super.paintComponent(graphics);
    }
  }

  /**
   * 24-pixel checkbox icon whose 20-pixel box is inset 2 px on each side.
   */
  private static final class AccessibleCheckIcon implements Icon {
    private static final int SIZE = 24;

    @Override
    public int getIconWidth() {
      return SIZE;
    }

    @Override
    public int getIconHeight() {
      return SIZE;
    }

    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
      Graphics2D g = (Graphics2D) graphics.create();
      quality(g);
      // Non-button components are treated as unselected.
      AbstractButton button = component instanceof AbstractButton candidate ? candidate : null;
      boolean selected = button != null && button.isSelected();
      boolean enabled = component.isEnabled();
      boolean focused = component.hasFocus();
      Object outline =
          component instanceof JComponent outlined
              ? outlined.getClientProperty("JComponent.outline")
              : null;
      boolean emphasizeDisabled =
          component instanceof JComponent emphasized
              && Boolean.TRUE.equals(emphasized.getClientProperty("alnomex.emphasizeDisabled"));
      Color fill =
          selected
              ? (enabled
                  ? color(ColorToken.ACTION_PRIMARY)
                  : color(ColorToken.ACTION_PRIMARY_DISABLED))
              : (enabled
                  ? color(ColorToken.INPUT)
                  : color(ColorToken.ACTION_SECONDARY_DISABLED));
      // Edge color precedence: error outline first, then focus, selection, enabled state, and for
      // disabled boxes the emphasis client property.
      Color edge =
          "error".equals(outline)
              ? color(ColorToken.DANGER_BORDER)
              : focused
                  ? color(ColorToken.BORDER_FOCUS)
                  : selected
                      ? color(ColorToken.ACTION_PRIMARY)
                      : enabled
                          ? color(ColorToken.BORDER_STRONG)
                          : emphasizeDisabled
                              ? color(ColorToken.CHECKBOX_BORDER)
                              : color(ColorToken.BORDER_DISABLED);
      g.setColor(fill);
      g.fillRoundRect(x + 2, y + 2, 20, 20, 7, 7);
      // Focus is shown by a thicker edge as well as the focus color.
      g.setStroke(new BasicStroke(focused ? 2.5f : 2f));
      g.setColor(edge);
      g.drawRoundRect(x + 2, y + 2, 19, 19, 7, 7);
      if (selected) {
        g.setColor(color(ColorToken.ACTION_ON_PRIMARY));
        g.setStroke(new BasicStroke(2.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        Path2D tick = new Path2D.Float();
        tick.moveTo(x + 7, y + 12);
        tick.lineTo(x + 11, y + 16);
        tick.lineTo(x + 18, y + 8);
        g.draw(tick);
      }
      g.dispose();
    }
  }

  /**
   * Line icon drawn on a 24-unit grid and scaled to the requested size; e.g. size 18 scales by
   * 0.75. Unknown names draw vertical bars of alternating widths.
   */
  public static final class Glyph implements Icon {
    final String name;
    final int size;
    final Color color;

    public Glyph(String name, int size, Color color) {
      this.name = name;
      this.size = size;
      this.color = color;
    }

    public Glyph(String name, int size, ColorToken color) {
      this(name, size, color(color));
    }

    @Override
    public int getIconWidth() {
      return size;
    }

    @Override
    public int getIconHeight() {
      return size;
    }

    @Override
    public void paintIcon(Component c, Graphics graphics, int x, int y) {
      Graphics2D g = (Graphics2D) graphics.create();
      quality(g);
      g.translate(x, y);
      g.scale(size / 24.0, size / 24.0);
      g.setColor(color);
      g.setStroke(new BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      switch (name) {
        case "receipt" -> {
          g.drawRoundRect(6, 2, 12, 20, 2, 2);
          for (int lineY : new int[] {7, 11, 15}) g.drawLine(9, lineY, 15, lineY);
        }
        case "download" -> {
          g.drawLine(12, 3, 12, 16);
          g.drawLine(7, 11, 12, 16);
          g.drawLine(17, 11, 12, 16);
          g.drawLine(5, 18, 5, 21);
          g.drawLine(5, 21, 19, 21);
          g.drawLine(19, 21, 19, 18);
        }
        case "bag" -> {
          g.draw(new RoundRectangle2D.Double(4, 8, 16, 13, 4, 4));
          g.drawArc(8, 2, 8, 11, 0, 180);
          g.drawLine(8, 7, 8, 10);
          g.drawLine(16, 7, 16, 10);
        }
        case "search" -> {
          g.drawOval(4, 3, 12, 12);
          g.drawLine(14, 14, 20, 20);
        }
        case "arrow" -> {
          g.drawLine(4, 12, 20, 12);
          g.drawLine(15, 7, 20, 12);
          g.drawLine(15, 17, 20, 12);
        }
        case "refresh" -> {
          g.drawArc(4, 4, 16, 16, 45, 285);
          g.drawLine(20, 3, 20, 9);
          g.drawLine(14, 9, 20, 9);
        }
        case "check" -> {
          g.drawLine(5, 12, 10, 17);
          g.drawLine(10, 17, 20, 6);
        }
        case "grid" -> {
          for (int column : new int[] {4, 14})
            for (int row : new int[] {4, 14}) g.drawRoundRect(column, row, 6, 6, 2, 2);
        }
        case "lock" -> {
          g.drawRoundRect(5, 10, 14, 11, 3, 3);
          g.drawArc(8, 3, 8, 12, 0, 180);
          g.drawLine(12, 14, 12, 17);
        }
        case "eye", "eye-off" -> {
          Path2D eye = new Path2D.Double();
          eye.moveTo(2, 12);
          eye.curveTo(7, 3, 17, 3, 22, 12);
          eye.curveTo(17, 21, 7, 21, 2, 12);
          g.draw(eye);
          g.drawOval(9, 9, 6, 6);
          if (name.equals("eye-off")) g.drawLine(3, 3, 21, 21);
        }
        case "dining" -> {
          g.drawLine(5, 3, 5, 8);
          g.drawLine(8, 3, 8, 21);
          g.drawLine(11, 3, 11, 8);
          g.drawArc(5, 5, 6, 6, 180, 180);
          g.drawLine(19, 3, 19, 21);
          g.drawLine(19, 3, 15, 11);
          g.drawLine(15, 11, 19, 11);
        }
        case "table" -> {
          g.drawRoundRect(6, 6, 12, 12, 3, 3);
          g.drawRoundRect(9, 1, 6, 2, 1, 1);
          g.drawRoundRect(9, 21, 6, 2, 1, 1);
          g.drawRoundRect(1, 9, 2, 6, 1, 1);
          g.drawRoundRect(21, 9, 2, 6, 1, 1);
        }
        case "people" -> {
          g.drawOval(5, 3, 7, 7);
          g.drawOval(16, 4, 5, 5);
          Path2D front = new Path2D.Double();
          front.moveTo(2, 21);
          front.lineTo(2, 18);
          front.curveTo(2, 11, 15, 11, 15, 18);
          front.lineTo(15, 21);
          g.draw(front);
          Path2D rear = new Path2D.Double();
          rear.moveTo(18, 13);
          rear.curveTo(22, 13, 22, 16, 22, 20);
          g.draw(rear);
        }
        case "printer" -> {
          g.drawRect(7, 2, 10, 6);
          g.drawRoundRect(3, 8, 18, 10, 3, 3);
          // Fills the paper area with the component's background to hide the body outline behind
          // it, so this glyph needs a non-null component.
          g.setColor(c.getBackground());
          g.fillRect(7, 14, 10, 8);
          g.setColor(color);
          g.drawRect(7, 14, 10, 8);
          g.drawLine(17, 11, 18, 11);
        }
        case "register" -> {
          g.drawRoundRect(7, 3, 10, 7, 2, 2);
          g.drawLine(10, 6, 14, 6);
          g.drawRoundRect(4, 10, 16, 11, 3, 3);
          g.drawLine(4, 16, 20, 16);
          g.drawLine(9, 19, 9, 21);
          g.drawLine(15, 19, 15, 21);
          g.drawLine(7, 21, 17, 21);
        }
        case "box" -> {
          Path2D box = new Path2D.Double();
          box.moveTo(3, 7);
          box.lineTo(12, 3);
          box.lineTo(21, 7);
          box.lineTo(21, 17);
          box.lineTo(12, 21);
          box.lineTo(3, 17);
          box.closePath();
          g.draw(box);
          g.drawLine(3, 7, 12, 11);
          g.drawLine(12, 11, 21, 7);
          g.drawLine(12, 11, 12, 21);
          g.drawLine(8, 5, 17, 9);
        }
        case "message" -> {
          g.drawRoundRect(3, 3, 18, 14, 5, 5);
          g.drawLine(6, 17, 6, 21);
          g.drawLine(6, 21, 11, 17);
          g.drawLine(7, 8, 17, 8);
          g.drawLine(7, 12, 14, 12);
        }
        case "spark" -> {
          Path2D star = new Path2D.Double();
          star.moveTo(12, 2);
          star.lineTo(15, 9);
          star.lineTo(22, 12);
          star.lineTo(15, 15);
          star.lineTo(12, 22);
          star.lineTo(9, 15);
          star.lineTo(2, 12);
          star.lineTo(9, 9);
          star.closePath();
          g.draw(star);
        }
        default -> {
          // The bars start at x = 2 with a 1-unit gap after each; widths summing to 12 plus 8 gaps
          // end at x = 22, inside the 24-unit grid.
          int[] bars = {2, 1, 2, 1, 1, 2, 1, 2};
          int at = 2;
          for (int bar : bars) {
            g.fillRect(at, 4, bar, 16);
            at += bar + 1;
          }
        }
      }
      g.dispose();
    }
  }

  /**
   * Wraps each token in a live TokenColor rather than resolving it, which is what lets existing
   * references follow a switch.
   */
  private static EnumMap<ColorToken, Color> tokenColors() {
    EnumMap<ColorToken, Color> colors = new EnumMap<>(ColorToken.class);
    for (ColorToken token : ColorToken.values()) colors.put(token, new TokenColor(token));
    return colors;
  }

  /**
   * Resolved once from PALETTE at class initialisation; these values do not change on a switch.
   */
  private static EnumMap<FixedColorToken, Color> fixedColors() {
    EnumMap<FixedColorToken, Color> colors = new EnumMap<>(FixedColorToken.class);
    for (FixedColorToken token : FixedColorToken.values()) colors.put(token, PALETTE.fixed(token));
    return colors;
  }

  /**
   * Color whose inherited state is transparent black from super(0, true); each overridden accessor
   * reads the palette for the current appearance instead, so a component holding it repaints in
   * the new colors after a switch.
   */
  private static final class TokenColor extends Color {
    private final ColorToken token;

    TokenColor(ColorToken token) {
      super(0, true);
      this.token = token;
    }

    private Color value() {
      return PALETTE.color(appearance, token);
    }

    @Override public int getRed() { return value().getRed(); }

    @Override public int getGreen() { return value().getGreen(); }

    @Override public int getBlue() { return value().getBlue(); }

    @Override public int getAlpha() { return value().getAlpha(); }

    @Override public int getRGB() { return value().getRGB(); }

    @Override public Color brighter() { return value().brighter(); }

    @Override public Color darker() { return value().darker(); }

    /**
     * Hash code and equality follow the current RGB, so both change on a switch, and an instance
     * stored in a hash-based collection may not be found afterwards.
     */
    @Override
    public int hashCode() {
      return getRGB();
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof Color color && color.getRGB() == getRGB();
    }

    @Override
    public String toString() {
      return "ThemeColor[" + token.key() + ",rgb=" + Integer.toHexString(getRGB()) + "]";
    }

    @Override
    public float[] getRGBComponents(float[] components) {
      return value().getRGBComponents(components);
    }

    @Override
    public float[] getRGBColorComponents(float[] components) {
      return value().getRGBColorComponents(components);
    }

    @Override
    public float[] getComponents(float[] components) {
      return value().getComponents(components);
    }

    @Override
    public float[] getColorComponents(float[] components) {
      return value().getColorComponents(components);
    }

    @Override
    public float[] getComponents(ColorSpace space, float[] components) {
      return value().getComponents(space, components);
    }

    @Override
    public float[] getColorComponents(ColorSpace space, float[] components) {
      return value().getColorComponents(space, components);
    }

    @Override
    public ColorSpace getColorSpace() {
      return value().getColorSpace();
    }

    /**
     * Painting through Graphics2D uses this paint context, so fills with a TokenColor use the
     * color of the current appearance.
     */
    @Override
    public PaintContext createContext(
        ColorModel model,
        Rectangle device,
        Rectangle2D user,
        AffineTransform transform,
        RenderingHints hints) {
      return value().createContext(model, device, user, transform, hints);
    }

    @Override
    public int getTransparency() {
      return value().getTransparency();
    }
  }
}
