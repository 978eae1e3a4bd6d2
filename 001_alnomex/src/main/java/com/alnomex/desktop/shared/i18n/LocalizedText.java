/*
 * Binds Swing labels, buttons, read-only text components, tooltips and placeholders to refresh
 * actions that render text for the current application language. Every binding goes through bind,
 * which stores the refresh as a client property under a slot name, registers it with AppLocale and
 * runs it once, so a later language change reruns it. The wrapping variants also rerun the stored
 * "text" refresh on each resize. That refresh builds an HTML caption with explicit line breaks
 * from wrappedCaption for the current width and derives the component's size from the result.
 */
package com.alnomex.desktop.shared.i18n;

import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

/**
 * Binds Swing display text to the process language. Controls are rerendered from
 * immutable keys, so changing language never depends on prior label contents.
 */
public final class LocalizedText {
	/**
	 * Namespaces client-property keys with the class name, so a slot such as "text" becomes the
	 * class name plus ".text" and cannot collide with other properties on the component.
	 */
	private static final String PREFIX = LocalizedText.class.getName() + ".";

	private LocalizedText() {
	}

	public static <T extends JComponent> T text(T component, UiText text) {
		return text(component, text::render);
	}

	/**
	 * Accepts only labels, buttons and non-editable text components. The check is repeated inside
	 * the refresh, so it throws if a bound text component has since become editable.
	 */
	public static <T extends JComponent> T text(T component, Supplier<String> text) {
		if (!(component instanceof JLabel)
				&& !(component instanceof AbstractButton)
				&& !(component instanceof JTextComponent area && !area.isEditable())) {
			throw new IllegalArgumentException("Bind display text only; editable documents must be retained");
		}
		bind(component, "text", () -> {
			String value = text.get();
			if (component instanceof JLabel label) {
				label.setText(value);
			} else if (component instanceof AbstractButton button) {
				button.setText(value);
			} else if (component instanceof JTextComponent editor && !editor.isEditable()) {
				editor.setText(value);
			} else {
				throw new IllegalArgumentException("Bind display text only; editable documents must be retained");
			}
			component.revalidate();
			component.repaint();
		});
		return component;
	}

	/**
	 * Keeps at most one refresh per owner and slot: rebinding unregisters the previous runnable
	 * from AppLocale before storing the new one, so listeners do not pile up. The final run fills
	 * the component immediately rather than waiting for a language change.
	 */
	public static void bind(JComponent owner, String slot, Runnable refresh) {
		Runnable previous = (Runnable) owner.getClientProperty(PREFIX + slot);
		if (previous != null) {
			AppLocale.unlisten(previous);
		}
		owner.putClientProperty(PREFIX + slot, refresh);
		AppLocale.listen(refresh);
		refresh.run();
	}

	/**
	 * The translated hint goes into the "JTextField.placeholderText" client property, so it only
	 * shows under a look-and-feel that reads that property.
	 */
	public static void placeholder(JTextComponent component, String key) {
		bind(component, "placeholder", () -> component.putClientProperty(
				"JTextField.placeholderText", Messages.text(key)));
	}

	public static void tooltip(JComponent component, String key) {
		bind(component, "tooltip", () -> component.setToolTipText(Messages.text(key)));
	}

	/**
	 * The themed component is created with empty text; the binding sets the real caption at once.
	 */
	public static JLabel label(String key, int size, Color color, boolean bold) {
		return text(Theme.label("", size, color, bold), UiText.key(key));
	}

	public static JButton button(String key, boolean primary) {
		return text(Theme.button("", primary), UiText.key(key));
	}

	public static JButton action(UiText text, String symbol, boolean primary, Runnable action) {
		return text(WorkspaceUi.action("", symbol, primary, action), text);
	}

	/**
	 * With naturalWidth false, the preferred width stays fixed at 370 however short the text is.
	 */
	public static JLabel wrappedLabel(UiText text, int size, Color color, boolean bold) {
		return wrappedLabel(text, size, color, bold, 370, false);
	}

	/**
	 * With naturalWidth true, the preferred width shrinks to the unwrapped text when that is
	 * narrower than width.
	 */
	public static JLabel wrappedLabel(
			UiText text, int size, Color color, boolean bold, int width) {
		return wrappedLabel(text, size, color, bold, width, true);
	}

	private static JLabel wrappedLabel(
			UiText text,
			int size,
			Color color,
			boolean bold,
			int width,
			boolean naturalWidth) {
		// width serves both as the preferred-width cap and as the wrap width before the label has
		// been laid out.
		if (width < 1) {
			throw new IllegalArgumentException("Initial wrapped-label width must be positive");
		}
		JLabel label = new JLabel() {
			@Override
			public Dimension getPreferredSize() {
				Dimension preferred = super.getPreferredSize();
				// Reads the unwrapped text from the accessible name because getText holds the HTML
				// caption. Example with width 300 and zero insets: text measuring 120 gives 124,
				// and text measuring 500 gives 300.
				String caption = getAccessibleContext().getAccessibleName();
				int natural = naturalWidth && caption != null
						? Math.min(width, getFontMetrics(getFont()).stringWidth(caption)
								+ getInsets().left + getInsets().right + 4)
						: width;
				return new Dimension(
						Math.max(1, natural),
						Math.max(preferred.height, getFontMetrics(getFont()).getHeight()));
			}

			@Override
			public Dimension getMaximumSize() {
				// Height is pinned to the preferred height while width may stretch, so layouts
				// resize horizontally and the wrap sets the height.
				return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
			}

			@Override
			public Dimension getMinimumSize() {
				// A zero minimum width lets layouts squeeze the label; the resize listener then
				// rewraps the text.
				return new Dimension(0, getPreferredSize().height);
			}
		};
		label.setFont(Theme.font(size, bold));
		label.setForeground(color);
		// Rerunning the stored text refresh on resize makes the wrap follow the real width instead
		// of the initial one.
		label.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent event) {
				Runnable refresh = (Runnable) label.getClientProperty(PREFIX + "text");
				if (refresh != null) {
					refresh.run();
				}
			}
		});
		bind(label, "text", () -> {
			String value = text.render();
			Insets insets = label.getInsets();
			// Uses the real width once laid out, otherwise the given width, minus insets and 4
			// pixels, and never less than 1. With width 370 and no insets this is 366.
			int available = Math.max(1, (label.getWidth() > 0 ? label.getWidth() : width)
					- insets.left - insets.right - 4);
			// Always yields HTML, even for a single line.
			String caption = wrappedCaption(value, label.getFontMetrics(label.getFont()), available);
			// Skips setText when the caption is unchanged, so a resize that wraps the same way
			// does not reset the text.
			if (!caption.equals(label.getText())) {
				label.setText(caption);
			}
			// Stores the plain rendered text here, and getPreferredSize reads it back to measure
			// the natural width.
			label.getAccessibleContext().setAccessibleName(value);
			label.revalidate();
			label.repaint();
		});
		return label;
	}

	/**
	 * A read-only text block whose preferred height comes from its wrapped
	 * document view at the width the layout offers.
	 */
	public static JTextArea copy(UiText text, int size, Color color, boolean bold) {
		JTextArea area = new JTextArea() {
			@Override
			public Dimension getPreferredSize() {
				// Sizes the root view to the current width, or 370 before layout, with unbounded
				// height, so its Y span is the wrapped text height. The reported width is always
				// 370.
				int width = getWidth() > 0 ? getWidth() : 370;
				Insets insets = getInsets();
				View view = getUI().getRootView(this);
				view.setSize(Math.max(1, width - insets.left - insets.right), Float.MAX_VALUE);
				int height = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS))
						+ insets.top + insets.bottom;
				return new Dimension(370, height);
			}

			@Override
			public Dimension getMaximumSize() {
				return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
			}
		};
		area.setFont(Theme.font(size, bold));
		area.setForeground(color);
		area.setOpaque(false);
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setFocusable(false);
		area.setBorder(BorderFactory.createEmptyBorder());
		return text(area, text);
	}

	/**
	 * Rebuilds a button's HTML only when its current width needs more than
	 * one line; shorter captions stay plain text.
	 */
	public static JButton wrappedButtonText(JButton button, UiText text) {
		// A client-property marker makes the resize listener register only once, even when this
		// method is called again on the same button.
		if (button.getClientProperty(PREFIX + "wrapListener") == null) {
			ComponentAdapter listener = new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent event) {
					Runnable refresh = (Runnable) button.getClientProperty(PREFIX + "text");
					if (refresh != null) {
						refresh.run();
					}
				}
			};
			button.putClientProperty(PREFIX + "wrapListener", listener);
			button.addComponentListener(listener);
		}
		bind(button, "text", () -> {
			String value = text.render();
			// Keeps the unwrapped rendered text on the button, separate from the possibly HTML
			// caption.
			button.putClientProperty("localizedCaption", value);
			Insets insets = button.getInsets();
			// Uses the real width, or 174 before layout, minus insets, 4 pixels and any icon plus
			// its gap, floored at 60. With width 174, no insets and no icon this is 170.
			int available = Math.max(60, (button.getWidth() > 0 ? button.getWidth() : 174)
					- insets.left - insets.right - 4
					- (button.getIcon() == null ? 0
							: button.getIcon().getIconWidth() + button.getIconTextGap()));
			// Only text wider than the available width becomes HTML; shorter captions are set as
			// plain strings.
			boolean wrap = button.getFontMetrics(button.getFont()).stringWidth(value) > available;
			String caption = wrap
					? wrappedCaption(value, button.getFontMetrics(button.getFont()), available)
					: value;
			if (!caption.equals(button.getText())) {
				button.setText(caption);
			}
			// Height is at least 44. When wrapped, BasicHTML stores the HTML View under
			// propertyKey, and its Y span plus insets and 4 pixels can raise the height. The
			// preferred width is fixed at 184.
			int height = 44;
			if (wrap) {
				Object htmlValue = button.getClientProperty(javax.swing.plaf.basic.BasicHTML.propertyKey);
				if (htmlValue instanceof javax.swing.text.View view) {
					height = Math.max(height,
							(int) Math.ceil(view.getPreferredSpan(javax.swing.text.View.Y_AXIS))
									+ insets.top + insets.bottom + 4);
				}
			}
			button.setPreferredSize(new Dimension(184, height));
			button.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
			button.getAccessibleContext().setAccessibleName(value);
			button.revalidate();
			button.repaint();
		});
		return button;
	}

	/**
	 * Greedily appends one code point at a time. When a line overflows, it breaks at the last
	 * space after index 0, or else just before the current code point, and the remainder starts
	 * the next line with leading spaces stripped. Example: if "ab c" overflows, "ab" is emitted
	 * and "c" carries on. Empty input yields "<html></html>".
	 */
	private static String wrappedCaption(String value, FontMetrics metrics, int width) {
		List<String> lines = new ArrayList<>();
		String line = "";
		for (int offset = 0; offset < value.length();) {
			int point = value.codePointAt(offset);
			offset += Character.charCount(point);
			line += new String(Character.toChars(point));
			// The length check lets a lone code point wider than the limit stay on its line
			// instead of producing an empty line.
			if (metrics.stringWidth(line) > width && line.length() > Character.charCount(point)) {
				int space = line.lastIndexOf(' ');
				int split = space > 0 ? space : line.length() - Character.charCount(point);
				lines.add(line.substring(0, split));
				line = line.substring(split).stripLeading();
			}
		}
		if (!line.isEmpty()) {
			lines.add(line);
		}
		// "&" is escaped first so the entities added for "<" and ">" are not escaped again. Lines
		// are joined with "<br>".
		return "<html>" + lines.stream()
				.map(text -> text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				.collect(Collectors.joining("<br>")) + "</html>";
	}

	/**
	 * Wraps a toggle's caption to the width left beside its icon and sizes the
	 * button to the resulting height.
	 */
	public static void wrappedToggleText(AbstractButton button, UiText text) {
		// The marker is stored after the listener is added, so repeated calls register only one
		// resize listener.
		if (button.getClientProperty(PREFIX + "toggleWrapListener") == null) {
			button.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent event) {
					Runnable refresh = (Runnable) button.getClientProperty(PREFIX + "text");
					if (refresh != null) {
						refresh.run();
					}
				}
			});
			button.putClientProperty(PREFIX + "toggleWrapListener", Boolean.TRUE);
		}
		bind(button, "text", () -> {
			String value = text.render();
			Insets insets = button.getInsets();
			int width = button.getWidth() > 0 ? button.getWidth() : 320;
			// A button without an icon still reserves 24 pixels for it.
			int icon = button.getIcon() == null ? 24 : button.getIcon().getIconWidth();
			// Example: width 320, zero insets, icon 24 and gap 4 leave 320 - 24 - 4 - 4 = 288,
			// with 40 as the floor.
			int available = Math.max(40, width - insets.left - insets.right
					- icon - button.getIconTextGap() - 4);
			String caption = button.getFontMetrics(button.getFont()).stringWidth(value) > available
					? wrappedCaption(value, button.getFontMetrics(button.getFont()), available)
					: value;
			if (!caption.equals(button.getText())) {
				button.setText(caption);
			}
			// Starts from one font line. A wrapped caption replaces this with the HTML view's
			// span, then insets and 4 pixels are added, with a floor of 44. The preferred width is
			// fixed at 320.
			int height = button.getFontMetrics(button.getFont()).getHeight();
			Object htmlValue = button.getClientProperty(
					javax.swing.plaf.basic.BasicHTML.propertyKey);
			if (htmlValue instanceof javax.swing.text.View view) {
				height = (int) Math.ceil(
						view.getPreferredSpan(javax.swing.text.View.Y_AXIS));
			}
			height = Math.max(44, height + insets.top + insets.bottom + 4);
			button.setPreferredSize(new Dimension(320, height));
			button.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
			button.getAccessibleContext().setAccessibleName(value);
			button.revalidate();
			button.repaint();
		});
	}
}
