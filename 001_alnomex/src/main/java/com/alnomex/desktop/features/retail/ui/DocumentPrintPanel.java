/*
 * Shows page images of a prepared document beside its printer status, with actions to go back,
 * choose a printer, refresh the document and print it. The busy flag, set through busy(), gates
 * every action, and controls() derives which buttons are enabled or visible from it and from the
 * current document. reload() and print() do their work through WorkspaceUi.background and apply
 * the result when it completes. reload() tags each request with a generation number, so only the
 * newest one publishes its result, and none does after close(). On resize the body switches
 * between a side-by-side layout at 850 pixels or more and two tabs, remembering in statusVisible
 * which tab is wanted.
 */
package com.alnomex.desktop.features.retail.ui;

import com.alnomex.desktop.features.retail.application.ReceiptOutput;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/**
 * Reusable page-preview and printer-status panel.
 *
 * <p>Shows the prepared document pages next to (or, on narrow widths, in a tab beside) the printer
 * status, with actions to choose a printer, refresh the document and print it.
 */
public class DocumentPrintPanel extends JPanel implements AutoCloseable {
	private static final String PREFIX = "retail.documentPrintPanel.";

	/**
	 * The prefix names the panel's components (prefix plus "Preview", "Back", "Tabs" and so on),
	 * printName names the print button, and dining selects the point-of-sale heading style.
	 */
	public record Presentation(UiText title, UiText back, UiText print, UiText preview,
			UiText loading, UiText sending, String prefix, String printName, boolean dining) {
		/**
		 * Convenience form that wraps each plain string as a literal UiText.
		 */
		public Presentation(String title, String back, String print, String preview,
				String loading, String sending, String prefix, String printName, boolean dining) {
			this(UiText.literal(title), UiText.literal(back), UiText.literal(print),
					UiText.literal(preview), UiText.literal(loading), UiText.literal(sending),
					prefix, printName, dining);
		}
	}

	private final Presentation copy;
	private final Callable<ReceiptOutput.Prepared> prepare;
	private final Consumer<Boolean> working;
	private final Consumer<Exception> failure;

	private final JPanel pages = Theme.column();
	private final JTextArea message = WorkspaceUi.copy("", 13, Theme.MUTED);
	private final JButton back;
	private final JButton choose;
	private final JButton refresh;
	private final JButton print;
	private final ReceiptRecoveryActions recovery;
	private final JTabbedPane tabs = new JTabbedPane();

	private ReceiptOutput.Prepared document;
	private boolean busy;
	private boolean closed;
	/**
	 * True while the layout routine rebuilds the tabs, so the change events from removeAll and
	 * addTab do not overwrite statusVisible.
	 */
	private boolean layoutChanging;
	/**
	 * True when the printer-status tab should be selected in the tabbed layout; it is kept across
	 * rebuilds and across the wide layout.
	 */
	private boolean statusVisible;
	// Only the newest reload request is allowed to publish its result.
	private int generation;
	private UiText messageText = UiText.literal("");

	public DocumentPrintPanel(Presentation copy, String reference,
			ReceiptOutput.Prepared initial, Callable<ReceiptOutput.Prepared> prepare,
			Runnable returned, Runnable printers, Consumer<Boolean> working,
			Consumer<Exception> failure) {
		this(copy, UiText.literal(reference), initial, prepare, returned, printers, working, failure);
	}

	public DocumentPrintPanel(Presentation copy, UiText reference,
			ReceiptOutput.Prepared initial, Callable<ReceiptOutput.Prepared> prepare,
			Runnable returned, Runnable printers, Consumer<Boolean> working,
			Consumer<Exception> failure) {
		super(new BorderLayout(12, 10));
		this.copy = copy;
		this.prepare = prepare;
		this.working = working;
		this.failure = failure;
		setName(copy.prefix() + "Preview");
		setOpaque(false);
		setBorder(Theme.pad(10, 12));

		// Renders from the stored messageText, so a later re-render uses the same UiText that
		// message() last stored.
		LocalizedText.text(message, () -> messageText.render());
		JPanel heading = Theme.panel(new BorderLayout(10, 0));
		// Ignored while busy; close() runs before returned so pending reload results are dropped
		// first.
		back = LocalizedText.action(copy.back(), copy.prefix() + "Back", false, () -> {
			if (busy) return;
			close();
			returned.run();
		});
		heading.add(back, BorderLayout.WEST);
		JPanel title = Theme.column();
		JLabel caption = LocalizedText.text(Theme.label("", 20, Theme.INK, true), copy.title());
		Theme.add(title, copy.dining() ? PosIdentity.heading(caption, true) : caption);
		Theme.add(title, LocalizedText.text(Theme.label("", 12, Theme.MUTED, false), reference));
		heading.add(title);
		add(heading, BorderLayout.NORTH);

		JPanel details = Theme.column();
		Theme.add(details, LocalizedText.label(PREFIX + "printerStatus", 14, Theme.INK, true));
		Theme.gap(details, 8);
		Theme.add(details, LoadingIndicator.beside(message));
		Theme.gap(details, 12);
		// Recovery receives a supplier rather than the document itself, so it always sees the
		// document currently shown, and it shares the panel's busy state through these callbacks.
		recovery = new ReceiptRecoveryActions(
				() -> document, message, this::busy, this::controls, failure);
		recovery.setLayout(new java.awt.GridLayout(0, 1, 0, 6));
		Theme.add(details, recovery);

		JPanel card = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_CARD, 12);
		card.setLayout(new BorderLayout());
		card.setBorder(Theme.pad(12, 12));
		JPanel holder = new WorkspaceUi.WidthPanel();
		holder.add(details, BorderLayout.NORTH);
		card.add(Theme.scroll(holder));
		card.setPreferredSize(new Dimension(310, 100));

		JPanel sheet = new WorkspaceUi.WidthPanel();
		sheet.add(pages, BorderLayout.NORTH);
		JScrollPane preview = Theme.scroll(sheet);
		JPanel body = Theme.panel(new BorderLayout(12, 0));
		tabs.setName(copy.prefix() + "Tabs");
		// Held in an array so the layout lambda can update it.
		boolean[] wide = {false};
		tabs.addChangeListener(event -> { if (!layoutChanging && tabs.getSelectedIndex() >= 0) statusVisible = tabs.getSelectedIndex() == 1; });
		Runnable layout = () -> {
			boolean next = getWidth() >= 850;
			// Rebuilds only on the first run, while the body is empty, or when the width crosses
			// 850; going from 900 to 870 does nothing, while going from 900 to 800 switches to
			// tabs.
			if (body.getComponentCount() > 0 && next == wide[0]) return;
			wide[0] = next;
			layoutChanging = true;
			tabs.removeAll(); body.removeAll();
			if (next) {
				body.add(card, BorderLayout.WEST);
				body.add(preview);
			} else {
				tabs.addTab(copy.preview().render(), preview);
				tabs.addTab(ui("printer").render(), card);
				tabs.setSelectedIndex(statusVisible ? 1 : 0);
				body.add(tabs);
			}
			layoutChanging = false;
			body.revalidate(); body.repaint();
		};
		// Only the tabbed layout has two tabs whose titles need re-rendering.
		LocalizedText.bind(tabs, "titles", () -> {
			if (tabs.getTabCount() == 2) {
				tabs.setTitleAt(0, copy.preview().render());
				tabs.setTitleAt(1, ui("printer").render());
			}
		});
		add(body);
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent event) { layout.run(); }
		});
		// At construction the width is still 0, so the panel starts tabbed until a resize reports
		// a width of 850 or more.
		layout.run();

		choose = LocalizedText.action(ui("choosePrinter"), copy.prefix() + "ChoosePrinter", false, () -> {
			if (!busy) printers.run();
		});
		choose.setVisible(printers != null);
		refresh = LocalizedText.action(ui("refresh"), copy.prefix() + "Refresh", false, this::reload);
		print = LocalizedText.action(copy.print(), copy.printName(), true, this::print);
		print.setIcon(new Theme.Glyph("printer", 16, ColorToken.ACTION_ON_PRIMARY));
		JPanel footer = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		footer.add(choose); footer.add(refresh); footer.add(print);
		add(footer, BorderLayout.SOUTH);
		WorkspaceUi.shortcut(this, "ESCAPE", copy.prefix() + "Return", () -> { if (!busy) back.doClick(); });
		// The initial document must be non-null, since show() reads its pages directly.
		show(initial);
	}

	private void busy(boolean value) { busy = value; working.accept(value); controls(); }
	/**
	 * Outside the tabbed layout this only records the wish, which the next rebuild applies.
	 */
	private void status(boolean visible) { statusVisible = visible; if (tabs.getTabCount() == 2) tabs.setSelectedIndex(visible ? 1 : 0); }
	private void controls() {
		back.setEnabled(!busy); choose.setEnabled(!busy); refresh.setEnabled(!busy);
		print.setEnabled(!busy && document != null && document.printable());
		// The print button is hidden while the document reports a pending value, and shown when
		// there is no document.
		print.setVisible(document == null || document.pending() == null);
		recovery.refresh(busy);
	}

	/**
	 * Pages are scaled to at most 380 pixels wide, keeping the aspect ratio, with a height of at
	 * least 1; a 576 by 1200 page becomes 380 by 791. The status tab is chosen when the document
	 * is pending or not printable.
	 */
	private void show(ReceiptOutput.Prepared value) {
		document = value; pages.removeAll();
		for (BufferedImage page : value.pages()) {
			int width = Math.min(380, page.getWidth());
			JLabel image = new JLabel(new ImageIcon(page.getScaledInstance(width,
					Math.max(1, (int) ((double) page.getHeight() * width / page.getWidth())),
					java.awt.Image.SCALE_SMOOTH)));
			image.setBorder(BorderFactory.createLineBorder(Theme.LINE));
			Theme.add(pages, image); Theme.gap(pages, 10);
		}
		pages.revalidate(); pages.repaint(); message(value.descriptionText());
		LocalizedText.text(print, copy.print());
		status(value.pending() != null || !value.printable());
		controls();
	}

	public boolean busy() { return busy; }

	public void returnToSelection() {
		if (!busy) back.doClick();
	}

	/**
	 * The error path clears the document, so controls() then disables printing until a later
	 * reload succeeds.
	 */
	public void reload() {
		if (busy || closed) return;
		int ticket = ++generation; busy(true); status(true); message(copy.loading());
		WorkspaceUi.background(message, prepare::call, value -> {
			if (closed || ticket != generation) return; busy(false); show(value);
		}, error -> {
			if (closed || ticket != generation) return;
			document = null; busy(false); message(LocalizedProblem.text(error)); failure.accept(error);
		});
	}

	/**
	 * On success the message shows the result, and the button label wraps the print text in the
	 * "again" key.
	 */
	private void print() {
		if (busy || document == null || !document.printable()) return;
		busy(true); status(true); message(copy.sending());
		WorkspaceUi.background(message, document::printText, result -> {
			busy(false); message(result); LocalizedText.text(print, ui("again", Map.of("value1", copy.print())));
		}, error -> { busy(false); message(LocalizedProblem.text(error)); failure.accept(error); });
	}

	private void message(UiText text) { messageText = text; message.setText(messageText.render()); }
	private void message(String text) { message(UiText.literal(text)); }

	private static UiText ui(String suffix) { return UiText.key(PREFIX + suffix); }
	private static UiText ui(String suffix, Map<String, ?> values) {
		return UiText.key(PREFIX + suffix, values);
	}

	/**
	 * Incrementing the generation makes any in-flight reload's callbacks return early.
	 */
	@Override
	public void close() { closed = true; generation++; }
}
