/*
 * Collects a new product's name, price, optional barcode, stock tracking and VAT exemption, then
 * sends one create request through the point-of-sale commands and hands the loaded product to the
 * sale screen. A non-null pending recovery record switches modes: its payload refills the fields,
 * the form locks, and submitting resends that payload instead of building one. submit validates
 * and starts the background create; success goes to finish, which loads the product and
 * acknowledges the record, while failure fetches any saved record so failed can pick guidance.
 * busy blocks resubmitting and leaving while a request runs.
 */
package com.alnomex.desktop.features.retail.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.Messages;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** Touch-friendly form that creates a product and adds it to the current sale. */
final class QuickAddScreen extends JPanel {
	private static final String PREFIX = "retail.quickAddScreen.";
	private final PosScreen pos;
	private final JTextField title;
	private final JTextField price;
	private final JTextField barcode;
	private final JTextField quantity;
	private final JCheckBox track;
	private final JCheckBox exempt;
	private final JButton save;
	private final JTextArea message = WorkspaceUi.copy("", 13, Theme.MUTED);
	/**
	 * Recovery record for a create that was saved or is awaiting confirmation; while non-null the
	 * form is locked and submit resends its payload instead of reading the fields.
	 */
	private RecoveryRecord pending;
	/**
	 * busy is true from the start of a request until finish or failed ends it, and blocks cancel,
	 * Escape and another submit; validationError marks the message as a validation error so
	 * clearValidation wipes only that kind of message.
	 */
	private boolean busy, validationError;

	QuickAddScreen(PosScreen pos, RecoveryRecord pending) {
		super(new java.awt.BorderLayout(0, 10));
		this.pos = pos;
		this.pending = pending;
		setName("quickAddScreen");
		setOpaque(false);
		setBorder(Theme.pad(4, 4));

		var context = Theme.panel(new java.awt.BorderLayout());
		context.add(LocalizedText.label("retail.quickAddScreen.productDetails", 10, Theme.MUTED, true));
		context.add(pos.storeControl(), java.awt.BorderLayout.EAST);
		add(context, java.awt.BorderLayout.NORTH);

		var form = Theme.column();
		form.setName("quickAddTouchForm");
		form.setBorder(Theme.pad(4, 0));
		WorkspaceUi.reserveTouchScrollLane(form);
		title = field(form, ui("productName"), "quickTitle", ui("eGClassicCottonTee"));
		Theme.gap(form, 12);
		var pricing = Theme.column();
		var identifier = Theme.column();
		price = field(pricing, ui("sellingPrice", Map.of("value1", Money.symbol(pos.store.currency()))), "quickPrice",
			UiText.literal("0.00"));
		barcode = field(identifier, ui("barcodeOptional"), "quickBarcode", ui("scanOrEnterBarcode"));
		Theme.add(form, pair(pricing, identifier));
		Theme.gap(form, 12);
		var inventory = Theme.column();
		var stock = Theme.column();
		Theme.add(inventory, LocalizedText.label("retail.quickAddScreen.inventory", 12, Theme.INK, true));
		Theme.gap(inventory, 6);
		track = new JCheckBox();
		LocalizedText.wrappedToggleText(track, ui("trackStockQuantity"));
		track.setName("quickTrack");
		track.setOpaque(false);
		// Stock tracking can be switched on only with the update_product_qty permission.
		track.setEnabled(pos.access.permits("update_product_qty"));
		Theme.add(inventory, track);
		quantity = field(stock, ui("startingQuantity"), "quickQuantity", UiText.literal("0"));
		quantity.setEnabled(false);
		// Toggling tracking clears any validation message and enables quantity only while tracked,
		// which matches submit reading quantity only when track is selected.
		track.addActionListener(event -> {
			clearValidation();
			quantity.setEnabled(track.isSelected());
		});
		Theme.add(form, pair(inventory, stock));
		Theme.gap(form, 12);
		exempt = new JCheckBox();
		LocalizedText.wrappedToggleText(exempt, ui("thisProductIsExemptFromVat"));
		exempt.setName("quickExemptVat");
		exempt.setOpaque(false);
		Theme.add(form, exempt);
		var holder = new WorkspaceUi.WidthPanel();
		holder.add(form, java.awt.BorderLayout.NORTH);
		var fields = Theme.scroll(holder);
		fields.setBorder(javax.swing.BorderFactory.createEmptyBorder());
		add(fields);

		save = LocalizedText.action(ui("saveAndAddToSale"), "saveQuickProduct", true, this::submit);
		var footer = Theme.panel(new java.awt.BorderLayout(0, 8));
		message.setName("quickProductMessage");
		footer.add(LoadingIndicator.beside(message), java.awt.BorderLayout.NORTH);
		var actions = Theme.panel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 8, 0));
		var cancel = LocalizedText.action(ui("cancel"), "backFromQuickAdd", false, () -> {
			if (!busy) pos.backFromOperation();
		});
		actions.add(cancel);
		actions.add(save);
		footer.add(actions, java.awt.BorderLayout.SOUTH);
		add(footer, java.awt.BorderLayout.SOUTH);

		// When restoring, the fields show the stored payload and lock then disables them, so what
		// is shown matches what submit resends.
		if (pending != null) {
			var p = pending.payload();
			title.setText(p.path("title").asText());
			price.setText(Money.input(Json.number(p.path("retail_price"))));
			barcode.setText(p.path("inventory").path("barcode").asText());
			track.setSelected(p.path("inventory").path("track_quantity").asBoolean());
			quantity.setText(p.path("inventory").path("quantity").asText());
			exempt.setSelected(p.path("exempt_vat").asBoolean());
			lock();
		}
		WorkspaceUi.shortcut(this, "ESCAPE", "back", () -> {
			if (!busy) pos.backFromOperation();
		});
	}

	/**
	 * Tells whether the screen may be left: never while a request runs, always once a recovery
	 * record exists, silently when every field is blank and both boxes are clear, and otherwise
	 * only if the user confirms discarding in a warning dialog.
	 */
	boolean canLeaveStore() {
		if (busy) return false;
		if (pending != null) return true;
		boolean edited = !title.getText().isBlank() || !price.getText().isBlank() || !barcode.getText().isBlank()
			|| !quantity.getText().isBlank() || track.isSelected() || exempt.isSelected();
		return !edited || JOptionPane.showConfirmDialog(this,
			Messages.text("retail.quickAddScreen.leaveThisNewProductItsUnsavedDetailsWillBeDiscarded"),
			Messages.text("retail.quickAddScreen.unsavedProduct"), JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
	}

	/**
	 * Disables every input and relabels save by pending.complete(): a complete record offers
	 * adding the saved product, an incomplete one offers checking it again. Requires pending to be
	 * non-null.
	 */
	private void lock() {
		for (javax.swing.JComponent field : new javax.swing.JComponent[]{title, price, barcode, quantity, track, exempt})
			field.setEnabled(false);
		LocalizedText.text(save, ui(pending.complete() ? "addSavedProductToSale" : "checkSavedProduct"));
		setMessage(ui(pending.complete()
			? "productSavedContinueToAddItToYourSale"
			: "thisProductIsWaitingForConfirmationCheckItAgainTo"));
	}

	/**
	 * Validation failures only set a message and return with busy still false, so nothing is sent
	 * and the user can correct and retry.
	 */
	private void submit() {
		if (busy) return;
		JsonNode payload;
		try {
			if (pending != null) {
				payload = pending.payload();
			} else {
				String name = title.getText().trim();
				// An empty or non-numeric price throws NumberFormatException, a subtype of
				// IllegalArgumentException, so the catch below shows the generic
				// price-and-quantity message.
				var value = new java.math.BigDecimal(price.getText().trim());
				// Rejects negatives, more than two decimals and more than fifteen significant
				// digits: 12.50 passes with scale 2 and precision 4, while 12.505 fails with scale
				// 3.
				if (name.isBlank() || name.length() > 255 || value.signum() < 0
					|| value.scale() > 2 || value.precision() > 15)
					throw new IllegalArgumentException("enterAProductNameAndAValidSellingPriceWith");
				// Quantity is parsed only when tracking; otherwise 0 is sent whatever the field
				// holds, so stray text there cannot fail validation.
				int qty = track.isSelected() ? Integer.parseInt(quantity.getText().trim()) : 0;
				if (qty < 0 || qty > 99_999_999)
					throw new IllegalArgumentException("enterAStartingQuantityBetween0And99999999");
				if (barcode.getText().trim().length() > 255)
					throw new IllegalArgumentException("theBarcodeIsTooLong");
				var body = Json.MAPPER.createObjectNode()
					.put("title", name)
					.put("retail_price", value)
					.put("exempt_vat", exempt.isSelected());
				body.putObject("inventory")
					.put("track_quantity", track.isSelected())
					.put("quantity", qty)
					.put("barcode", barcode.getText().trim());
				payload = body;
			}
		} catch (IllegalArgumentException ex) {
			validationError = true;
			// Other messages are the key suffixes thrown above, so they resolve to the matching
			// localized text.
			setMessage(ui(ex instanceof NumberFormatException ? "enterAValidPriceAndStartingQuantity" : ex.getMessage()));
			return;
		}

		// From here the screen stays busy until finish or failed clears it; save is disabled so a
		// second click cannot send a second create.
		busy = true;
		pos.operationBusy(true);
		save.setEnabled(false);
		setMessage(ui("savingYourProduct"));
		WorkspaceUi.background(message, () -> pos.commands.createProduct(payload), result -> {
			pending = result;
			finish();
		}, createError -> WorkspaceUi.background(message, () -> pos.commands.pending(RecoveryRecord.Kind.PRODUCT), saved -> {
			pending = saved;
			failed(createError);
		}, this::failed));
	}

	/**
	 * Ends the busy state and picks guidance by what is known: no record means the entries stay
	 * editable, a complete record means the product was saved, an incomplete one means it must be
	 * checked; expired-session handling runs after the message is set.
	 */
	private void failed(Exception ex) {
		busy = false;
		pos.operationBusy(false);
		save.setEnabled(true);
		// Locking here freezes the fields and relabels save when the record was found only after
		// the failure.
		if (pending != null) lock();
		var guidance = ui(pending == null
			? "connectionInterruptedYourEntriesAreKeptCheckExistingProductsBefore"
			: pending.complete()
				? "productSavedUseAddSavedProductToSaleToContinue"
				: "connectionInterruptedUseCheckSavedProductToConfirmTheOriginal");
		setMessage(pos.requestError(ex, guidance));
		pos.handleExpired(ex);
	}

	/**
	 * Loads the created product by the id in pending.result() and passes it to pos.productCreated.
	 * If loading fails the record is not acknowledged; the screen locks and re-enables save, which
	 * then resends the stored payload.
	 */
	private void finish() {
		WorkspaceUi.background(message, () -> {
			// The recovery record is acknowledged only after the saved product is loaded.
			var product = pos.commands.product(pending.result().path("id").asText());
			pos.commands.acknowledge(RecoveryRecord.Kind.PRODUCT);
			return product;
		}, product -> {
			busy = false;
			pos.operationBusy(false);
			pos.productCreated(product);
		}, ex -> {
			busy = false;
			pos.operationBusy(false);
			save.setEnabled(true);
			lock();
			setMessage(ui("productSaved", Map.of(
				"value1", pos.requestError(ex,
					ui("theConnectionWasInterruptedWhileLoadingItUseAddSaved")))));
			pos.handleExpired(ex);
		});
	}

	/**
	 * Clears the message only when it came from validation, so edits never erase progress or
	 * request-error text.
	 */
	private void clearValidation() {
		if (!validationError) return;
		validationError = false;
		setMessage(UiText.literal(""));
	}

	private static UiText ui(String suffix) {
		return UiText.key(PREFIX + suffix);
	}

	private static UiText ui(String suffix, Map<String, ?> values) {
		return UiText.key(PREFIX + suffix, values);
	}

	private void setMessage(UiText text) {
		LocalizedText.text(message, text);
	}

	/**
	 * Places two columns side by side with a 12 px gap and caps the row's height at its preferred
	 * height so the enclosing layout cannot stretch it vertically.
	 */
	private JPanel pair(JPanel left, JPanel right) {
		var row = Theme.panel(new java.awt.GridLayout(1, 2, 12, 0));
		row.add(left);
		row.add(right);
		row.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
		return row;
	}

	/**
	 * Adds a caption, a 6 px gap and a text field to the given column; the placeholder is
	 * re-rendered through LocalizedText.bind, and every document change clears a validation
	 * message.
	 */
	private JTextField field(JPanel form, UiText title, String name, UiText placeholder) {
		javax.swing.JLabel caption = LocalizedText.text(Theme.label("", 12, Theme.INK, true), title);
		Theme.add(form, caption);
		Theme.gap(form, 6);
		var input = new JTextField();
		input.setName(name);
		caption.setLabelFor(input);
		LocalizedText.bind(input, "placeholder",
			() -> input.putClientProperty("JTextField.placeholderText", placeholder.render()));
		// Touch-sized minimum height; the field only stretches in width.
		int height = Math.max(40, input.getPreferredSize().height);
		// Width is unbounded with 220 as the preferred start; for height, a preferred 28 becomes
		// 40 while 48 stays 48.
		input.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, height));
		input.setPreferredSize(new java.awt.Dimension(220, height));
		input.getDocument().addDocumentListener(WorkspaceUi.listener(this::clearValidation));
		Theme.add(form, input);
		return input;
	}
}
