/*
 * Builds a modal dialog that edits the whole-sale discount, either as a manual amount or percent
 * typed into a field or as a running offer picked from a combo box filled in the background. Every
 * change to the field, the type toggles, the tab or the offer selection reruns one update routine.
 * That routine builds a DiscountChoice through choice(), asks it for the amount against the sale,
 * and shows either the formatted amount or the localized problem text. Apply repeats the same
 * computation before handing the choice to the caller's consumer, while Remove passes null. The
 * initial tab, type and value come from the sale's existing discountChoice: a blank id means
 * manual, a non-blank id means a configured offer.
 */
package com.alnomex.desktop.features.retail.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.retail.model.DiscountChoice;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.ScreenBounds;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Compact whole-sale discount editor.
 *
 * <p>Manual discounts are typed as an amount or percent. Running POS offers are loaded in the
 * background and can be chosen on the second tab.
 */
final class DiscountDialog extends JDialog {
	private static final String PREFIX = "retail.discountDialog.";

	/**
	 * Extends IllegalArgumentException so the dialog's existing catch blocks handle it, while
	 * problem() can still reach the localized text through LocalizedProblem.
	 */
	private static final class Validation extends IllegalArgumentException implements LocalizedProblem {
		private final UiText text;
		private Validation(String suffix) {
			this(UiText.key(PREFIX + suffix));
		}
		private Validation(UiText text) {
			// The exception message is the English rendering; the text shown to the user comes
			// from uiText() instead.
			super(text.render(Locale.ENGLISH));
			this.text = text;
		}

		@Override
		public UiText uiText() {
			return text;
		}
	}

	private final Sale sale;
	private final JTextField value = new JTextField();
	private final JToggleButton percent = new JToggleButton();
	private final JToggleButton amount = new JToggleButton();
	private final JComboBox<Offer> offers = Theme.comboBox();
	private final JTabbedPane tabs = new JTabbedPane();
	private final JLabel calculated = Theme.label("", 26, Theme.INK, true);
	private final JTextArea message = WorkspaceUi.copy("", 12, Theme.color(ColorToken.WARNING));
	private final String currency;

	DiscountDialog(PosScreen pos, Sale sale, Consumer<DiscountChoice> apply) {
		// The title is left blank here and set by the presentation callback bound near the end of
		// the constructor.
		super(SwingUtilities.getWindowAncestor(pos), "", Dialog.ModalityType.APPLICATION_MODAL);
		this.sale = sale;
		currency = pos.store.currency();
		setName("discountDialog");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JPanel root = new JPanel(new BorderLayout(0, 18));
		root.setBackground(Theme.BG);
		root.setBorder(Theme.pad(24, 24));
		JPanel title = Theme.column();
		Theme.add(title, PosIdentity.heading(
				LocalizedText.label(PREFIX + "discountThisSale", 25, Theme.INK, true),
				pos.diningPos()));
		Theme.gap(title, 8);
		Theme.add(title, LocalizedText.text(Theme.label("", 13, Theme.MUTED, false),
				ui("subtotalItems", Map.of("value1",
						pos.money(sale.subtotal()),
						"value2", sale.quantity()))));
		root.add(title, BorderLayout.NORTH);

		JPanel content = Theme.column();
		JPanel manual = Theme.column();
		manual.setBorder(Theme.pad(16, 0));
		ButtonGroup group = new ButtonGroup();
		group.add(percent); group.add(amount);
		LocalizedText.text(percent, ui("percentage")); LocalizedText.text(amount, ui("amount"));
		percent.setName("discountPercent"); amount.setName("discountAmount");
		// Amount is the default type; an existing manual percent discount switches it further down.
		amount.setSelected(true);
		// Both toggles share one FlatLaf style so whichever is selected uses the primary action
		// colors.
		for (JToggleButton toggle : new JToggleButton[]{amount, percent}) {
			toggle.putClientProperty("FlatLaf.style",
					"selectedBackground: " + Theme.style(ColorToken.ACTION_PRIMARY)
							+ "; selectedForeground: " + Theme.style(ColorToken.ACTION_ON_PRIMARY)
							+ "; arc: 14");
		}
		JPanel types = Theme.panel(new GridLayout(1, 2, 8, 0));
		types.add(amount); types.add(percent);
		types.setPreferredSize(new Dimension(300, 44));
		Theme.add(manual, types);
		Theme.gap(manual, 14);
		value.setName("discountValue");
		value.setFont(Theme.font(22, true));
		value.setPreferredSize(new Dimension(300, 48));
		Theme.add(manual, value);

		JPanel configured = Theme.column();
		configured.setBorder(Theme.pad(16, 0));
		Theme.add(configured, LocalizedText.label(PREFIX + "runningOffersForPointOfSale", 13, Theme.INK, true));
		Theme.gap(configured, 12);
		offers.setName("configuredDiscount");
		offers.setPreferredSize(new Dimension(350, 44)); offers.setMinimumSize(new Dimension(100, 44));
		offers.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44)); offers.setEnabled(false);
		Theme.add(configured, offers); Theme.gap(configured, 12);
		Theme.add(configured, LocalizedText.copy(ui("theSaleMustMeetTheOfferSQuantityOrPurchase"), 13, Theme.MUTED, false));
		tabs.addTab("", manual); tabs.addTab("", configured);
		tabs.setName("discountTabs");
		tabs.putClientProperty("JTabbedPane.tabHeight", 44);
		tabs.setPreferredSize(new Dimension(450, 210));
		Theme.add(content, tabs); Theme.gap(content, 16);
		Theme.add(content, LocalizedText.label(PREFIX + "discountAmount", 13, Theme.MUTED, false));
		Theme.gap(content, 6); Theme.add(content, calculated); Theme.gap(content, 12);
		message.setRows(3); Theme.add(content, message); root.add(content);

		JPanel footer = Theme.panel(new GridLayout(1, 3, 8, 0));
		footer.add(LocalizedText.action(ui("remove"), "removeDiscount", false,
				() -> { apply.accept(null); dispose(); }));
		footer.add(LocalizedText.action(ui("cancel"), "cancelDiscount", false, this::dispose));
		footer.add(LocalizedText.action(ui("applyDiscount"), "applyDiscount", true, () -> {
			try {
				DiscountChoice choice = choice();
				// The amount is computed only so that an IllegalArgumentException it throws keeps
				// the dialog open and shows the message; its value is discarded.
				choice.amount(sale);
				apply.accept(choice);
				dispose();
			} catch (IllegalArgumentException ex) {
				setMessage(problem(ex));
			}
		}));
		root.add(footer, BorderLayout.SOUTH);
		setContentPane(root);

		// For an existing manual choice the field shows its raw value (for example 10 for a 10
		// percent discount); otherwise it shows the sale's discount amount, which covers both no
		// choice and a configured offer.
		value.setText(Money.input(sale.discountChoice != null && sale.discountChoice.id().isBlank()
				? sale.discountChoice.value() : sale.discount));
		if (sale.discountChoice != null && sale.discountChoice.id().isBlank()
				&& sale.discountChoice.type().equals("percent")) percent.setSelected(true);
		if (sale.discountChoice != null && !sale.discountChoice.id().isBlank()) tabs.setSelectedIndex(1);
		// A failed choice shows a dash instead of an amount; a success clears any earlier message.
		Runnable update = () -> {
			try { calculated.setText(pos.money(choice().amount(sale))); setMessage(UiText.literal("")); }
			catch (IllegalArgumentException ex) { calculated.setText("—"); setMessage(problem(ex)); }
		};
		value.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { update.run(); }
			public void removeUpdate(DocumentEvent e) { update.run(); }
			public void changedUpdate(DocumentEvent e) { update.run(); }
		});
		percent.addActionListener(e -> update.run());
		amount.addActionListener(e -> update.run());
		tabs.addChangeListener(e -> update.run());
		offers.addActionListener(e -> update.run());
		// Runs once so the dialog opens with an amount or a message already shown, before any
		// event fires.
		update.run();

		// The isDisplayable checks drop results that arrive after the dialog was disposed. Rows
		// that DiscountChoice.configured rejects with IllegalArgumentException are skipped, not
		// shown.
		WorkspaceUi.background(pos.commands::discounts, rows -> {
			if (!isDisplayable()) return;
			for (JsonNode row : rows) {
				try { offers.addItem(new Offer(DiscountChoice.configured(row))); }
				catch (IllegalArgumentException ignored) {}
			}
			offers.setEnabled(offers.getItemCount() > 0);
			// Swing selects the first item added to an empty combo box, so this clears that
			// selection when the sale has no configured offer.
			if (sale.discountChoice == null || sale.discountChoice.id().isBlank()) offers.setSelectedIndex(-1);
			// Picks the last offer whose id matches the sale's choice; with no match the index
			// stays -1, so choice() on the offers tab throws selectARunningOffer.
			if (sale.discountChoice != null && !sale.discountChoice.id().isBlank()) {
				int selected = -1;
				for (int i = 0; i < offers.getItemCount(); i++)
					if (offers.getItemAt(i).choice().id().equals(sale.discountChoice.id())) selected = i;
				offers.setSelectedIndex(selected);
			}
			if (offers.getItemCount() == 0 && tabs.getSelectedIndex() == 1)
				setMessage(ui("noRunningPosOffersAreAvailable"));
		}, ex -> { if (isDisplayable()) setMessage(ui("configuredOffersCouldNotBeLoaded",
				Map.of("value1", Objects.requireNonNullElse(ex.getMessage(), "")))); });

		// Sets the dialog title and both tab titles from their keys, then repaints the combo box
		// and root so the new texts are laid out.
		LocalizedText.bind(root, "discount-presentation", () -> {
			setTitle(ui("discount").render());
			tabs.setTitleAt(0, ui("manual").render());
			tabs.setTitleAt(1, ui("configuredOffers").render());
			offers.repaint();
			root.revalidate();
			root.repaint();
		});

		Rectangle bounds = ScreenBounds.usable(pos.getGraphicsConfiguration());
		// Caps the size at 570 by 560 and keeps a 24 pixel margin inside the usable screen; a 1024
		// by 540 area gives 570 by 516.
		setSize(Math.min(570, bounds.width - 24), Math.min(560, bounds.height - 24));
		DialogPlacement.center(this, pos);
		WorkspaceUi.shortcut(getRootPane(), "ESCAPE", "cancel", this::dispose);
	}

	/**
	 * Wraps a choice so the combo box displays its caption through toString().
	 */
	private record Offer(DiscountChoice choice) {
		public @Override String toString() { return choice.caption(); }
	}

	/**
	 * On the offers tab, returns the selected offer or throws when none is selected. Otherwise it
	 * parses the trimmed field; "12.5" with percent selected becomes manual(true, 12.5), and empty
	 * or non-numeric text turns into a Validation.
	 */
	private DiscountChoice choice() {
		if (tabs.getSelectedIndex() == 1) {
			Offer offer = (Offer) offers.getSelectedItem();
			if (offer == null) throw new Validation("selectARunningOffer");
			return offer.choice();
		}
		try { return DiscountChoice.manual(percent.isSelected(), new BigDecimal(value.getText().trim())); }
		catch (NumberFormatException ex) {
			throw new Validation("enterAValidDiscountAmountOrPercentage");
		}
	}

	private static UiText ui(String suffix) { return UiText.key(PREFIX + suffix); }
	private static UiText ui(String suffix, Map<String, ?> values) {
		return UiText.key(PREFIX + suffix, values);
	}
	/**
	 * Prefers the localized text of a LocalizedProblem; any other exception shows its message
	 * literally, or an empty text when the message is null.
	 */
	private static UiText problem(IllegalArgumentException ex) {
		return ex instanceof LocalizedProblem localized
				? localized.uiText()
				: UiText.literal(Objects.requireNonNullElse(ex.getMessage(), ""));
	}
	private void setMessage(UiText text) {
		LocalizedText.text(message, text);
	}
}
