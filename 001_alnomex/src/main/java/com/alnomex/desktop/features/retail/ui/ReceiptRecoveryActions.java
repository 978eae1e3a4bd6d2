/*
 * Offers two buttons for a receipt's pending print job: one checks its status and one clears it
 * after the user confirms at the print station. The receipt is read from the supplier on every
 * refresh and click, so the panel follows whatever receipt the owner holds. Work runs in the
 * background; the busy consumer, updated callback and failure consumer let the owner track the
 * run, redraw and react to errors, while the shared message area shows progress and results. The
 * panel stays hidden until refresh finds an accessible pending job.
 */
package com.alnomex.desktop.features.retail.ui;

import com.alnomex.desktop.RemotePrintConfirmation;
import com.alnomex.desktop.features.retail.application.ReceiptOutput;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/** Controls for checking or resolving a receipt's pending print job. */
public final class ReceiptRecoveryActions extends JPanel {
	private static final String PREFIX = "retail.receiptRecoveryActions.";
	private final Supplier<ReceiptOutput.Prepared> receipt;
	private final JTextArea message;
	private final Consumer<Boolean> busy;
	private final Runnable updated;
	private final Consumer<Exception> failure;
	private final JButton check;
	private final JButton resolve;

	public ReceiptRecoveryActions(
		Supplier<ReceiptOutput.Prepared> receipt,
		JTextArea message,
		Consumer<Boolean> busy,
		Runnable updated,
		Consumer<Exception> failure
	) {
		super(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 0));
		setOpaque(false);
		this.receipt = receipt;
		this.message = message;
		this.busy = busy;
		this.updated = updated;
		this.failure = failure;
		check = LocalizedText.action(ui("checkPrintStatus"), "retailReceiptCheck", false, () -> run(false));
		resolve = LocalizedText.action(ui("resolvePendingJob"), "retailReceiptResolve", false, () -> run(true));
		add(check);
		add(resolve);
		setVisible(false);
	}

	/**
	 * Shows the panel only when the receipt exists, has a pending job and that job is accessible;
	 * while working, both buttons stay visible but disabled so no second request can start.
	 */
	public void refresh(boolean working) {
		ReceiptOutput.Prepared prepared = receipt.get();
		boolean pending = prepared != null && prepared.pending() != null && prepared.pendingAccessible();
		setVisible(pending);
		check.setEnabled(pending && !working);
		resolve.setEnabled(pending && !working);
		revalidate();
	}

	private void run(boolean resolving) {
		ReceiptOutput.Prepared prepared = receipt.get();
		ReceiptOutput.Pending pending = prepared == null ? null : prepared.pending();
		// Re-checks the state at click time, because the job may have gone since the last refresh.
		if (pending == null || !prepared.pendingAccessible()) return;
		// Resolving needs explicit confirmation; declining returns before anything is marked busy.
		if (resolving && !RemotePrintConfirmation.acknowledge(
			this,
			ui("resolvePendingPrintJob"),
			ui("checkThisJobAtThePrintStationBeforeContinuingClearing",
				Map.of("value1", prepared.pendingDescriptionText()))
		)) return;

		// busy is reported to the owner before refresh(true) disables the buttons, and both
		// callbacks below reverse it.
		busy.accept(true);
		refresh(true);
		setMessage(resolving
			? ui("clearingPendingStatus")
			: ui("checking",
				Map.of("value1", prepared.pendingDescriptionText())));
		WorkspaceUi.background(message, () -> {
			if (resolving) {
				prepared.resolvePending(pending.jobId());
				return ui("pendingStatusClearedAnyDocumentAlreadyQueuedIsUnchangedCheck");
			}
			return prepared.checkPendingText();
		}, result -> {
			busy.accept(false);
			updated.run();
			refresh(false);
			// The pending job is read again after the call; if one remains, the message joins the
			// result with its description, otherwise the result alone is shown.
			ReceiptOutput.Pending remaining = prepared.pending();
			setMessage(remaining == null
				? result
				: ui("resultAndPending", Map.of(
					"value1", result,
					"value2", prepared.pendingDescriptionText())));
		}, error -> {
			// Errors reset state the same way as success, then show localized problem text and
			// pass the exception to the owner's failure handler.
			busy.accept(false);
			updated.run();
			refresh(false);
			setMessage(LocalizedProblem.text(error));
			failure.accept(error);
		});
	}

	private void setMessage(UiText text) {
		LocalizedText.text(message, text);
	}

	private static UiText ui(String suffix) {
		return UiText.key(PREFIX + suffix);
	}

	private static UiText ui(String suffix, Map<String, ?> values) {
		return UiText.key(PREFIX + suffix, values);
	}
}
