/*
 * Shows the receipts returned by pos.commands.receipts as a list of buttons, each opening that
 * saved receipt through pos.showSavedReceipt. The list loads in a background call started by the
 * constructor, and a status line says receipts are being read until it returns. The left flag, set
 * by the back button, Escape and every receipt button, makes late results and errors be ignored
 * once the user has moved away.
 */
package com.alnomex.desktop.features.retail.ui;

import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.util.Map;
import java.util.Objects;

import javax.swing.JPanel;

final class ReceiptHistoryScreen extends JPanel {
	private static final String PREFIX = "retail.receiptHistoryScreen.";
	/**
	 * Set once the user navigates away; both background callbacks check it so a slow load does not
	 * rebuild or report on a screen already left.
	 */
	private boolean left;

	ReceiptHistoryScreen(PosScreen pos, Runnable back) {
		super(new java.awt.BorderLayout(0, 24));
		setOpaque(false);
		setName("recentReceiptsScreen");
		setBorder(Theme.pad(28, 32));
		var top = Theme.column();
		var backToSale = LocalizedText.action(ui("backToSale"), "backFromReceipts", false, () -> { left = true; back.run(); });
		Theme.add(top, backToSale);
		Theme.gap(top, 24);
		Theme.add(top, LocalizedText.label("retail.receiptHistoryScreen.recentReceipts", 30, Theme.INK, true));
		Theme.gap(top, 12);
		Theme.add(top, LocalizedText.copy(ui("theLatest20ReceiptsSavedOnThisComputerForYour"), 14, Theme.MUTED, false));
		add(top, java.awt.BorderLayout.NORTH);

		var rows = Theme.column();
		var status = LocalizedText.copy(ui("readingSavedReceipts"), 13, Theme.MUTED, false);
		Theme.add(rows, status);
		var holder = new WorkspaceUi.WidthPanel();
		holder.add(rows, java.awt.BorderLayout.NORTH);
		add(Theme.scroll(holder));

		// Success replaces the status line with one button per record, or with an empty-state
		// message when there are none.
		WorkspaceUi.background(pos.commands::receipts, receipts -> {
			if (left) return;
			rows.removeAll();
			if (receipts.isEmpty()) Theme.add(rows, LocalizedText.copy(ui("receiptsAppearHereAfterYouFinishASaleAndStart"), 14, Theme.MUTED, false));
			for (RecoveryRecord rec : receipts) {
				var order = rec.result();
				var total = Json.number(order.path("total"));
				// A missing total leaves the amount blank instead of formatting a null.
				var amount = total == null ? "" : Money.format(total, Money.currency(order));
				// Each button's text carries the order reference and formatted total, and its name
				// carries the order id.
				var row = LocalizedText.action(ui("viewReceipt",
					Map.of("value1", order.path("reference").asText(), "value2", amount)),
					"savedReceipt-" + order.path("id").asText(), false, () -> { left = true; pos.showSavedReceipt(rec); });
				row.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 60));
				Theme.add(rows, row);
				Theme.gap(rows, 12);
			}
			rows.revalidate();
			rows.repaint();
		}, ex -> {
			// On error the status line shows the exception message, or an empty string when it has
			// none.
			if (!left) {
				LocalizedText.text(status, UiText.literal(Objects.requireNonNullElse(ex.getMessage(), "")));
				pos.handleExpired(ex);
			}
		});
		WorkspaceUi.shortcut(this, "ESCAPE", "back", () -> {
			left = true;
			back.run();
		});
	}

	private static UiText ui(String suffix) {
		return UiText.key(PREFIX + suffix);
	}

	private static UiText ui(String suffix, Map<String, ?> values) {
		return UiText.key(PREFIX + suffix, values);
	}
}
