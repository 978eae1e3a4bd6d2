/*
 * Reshapes a RecordUi.Dialog into a compact, height-limited window. compact() sets padding and
 * gaps and shows the feedback row only while a message exists, re-fitting on each message change.
 * fitContent() sizes the dialog to its content within a limit drawn from the topmost window.
 * confirmation() drops the centre body before both run, so sizing ignores it, then shows the
 * dialog.
 */
package com.alnomex.desktop.features.dining.ui;

import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/** Compact, size-coherent dialogs for dining sessions. */
final class DiningSessionDialogs {
	private DiningSessionDialogs() {}

	/**
	 * Expects a BorderLayout content pane whose south container also uses BorderLayout with the
	 * feedback row in its north slot; any other layout fails the casts.
	 */
	static void compact(RecordUi.Dialog dialog, Component owner) {
		final var root = (JPanel) dialog.getContentPane();
		final var layout = (BorderLayout) root.getLayout();
		root.setBorder(Theme.pad(16, 20));
		layout.setVgap(12);
		final var bottom = (Container) layout.getLayoutComponent(BorderLayout.SOUTH);
		final var bottomLayout = (BorderLayout) bottom.getLayout();
		bottomLayout.setVgap(8);
		final var feedback = bottomLayout.getLayoutComponent(BorderLayout.NORTH);
		feedback.setVisible(!dialog.message.getText().isBlank());
		// Show the feedback row only while there is a message, and re-fit the
		// dialog whenever the message changes.
		dialog.message.getDocument().addDocumentListener(WorkspaceUi.listener(() -> {
			feedback.setVisible(!dialog.message.getText().isBlank());
			// Re-fitting waits until after the document event so layout sees the new text, and is
			// skipped while the dialog is hidden.
			SwingUtilities.invokeLater(() -> {
				if (dialog.isShowing()) fitContent(dialog, owner);
			});
		}));
	}

	static void fitContent(RecordUi.Dialog dialog, Component owner) {
		// Walking to the topmost owner takes the height limit from the main window, not a nested
		// dialog: a 500-pixel window gives min(640, 476) = 476.
		Window window = SwingUtilities.getWindowAncestor(owner);
		while (window != null && window.getOwner() != null) window = window.getOwner();
		final int maximum = Math.min(640, window == null ? 640
				: window.getHeight() - 24);
		// pack() supplies preferred sizes; the second fit then shrinks the height to the content
		// plus insets, at a fixed width of 500.
		dialog.pack();
		RecordUi.fit(dialog, owner, 500, maximum);
		dialog.validate();
		final Insets insets = dialog.getInsets();
		final int content = dialog.getContentPane().getPreferredSize().height
				+ insets.top + insets.bottom;
		RecordUi.fit(dialog, owner, 500, Math.min(content, maximum));
		dialog.validate();

		// If the centre scroll pane still overflows, grow the dialog by the
		// overflow, up to the maximum height.
		final var centre = ((BorderLayout) dialog.getContentPane().getLayout())
				.getLayoutComponent(BorderLayout.CENTER);
		// A view of 700 in a 500 extent overflows by 200, so the dialog grows by 200 up to the
		// maximum.
		if (centre instanceof JScrollPane scroll && centre.isVisible()) {
			final int overflow = scroll.getViewport().getView().getPreferredSize().height
					- scroll.getViewport().getExtentSize().height;
			if (overflow > 0 && dialog.getHeight() < maximum) {
				RecordUi.fit(dialog, owner, 500,
						Math.min(maximum, dialog.getHeight() + overflow));
				dialog.validate();
			}
		}
	}

	static void confirmation(RecordUi.Dialog dialog, Component owner) {
		// Confirmations drop the centre body and make Cancel the default button.
		final var root = dialog.getContentPane();
		final var layout = (BorderLayout) root.getLayout();
		// With the centre removed, fitContent later finds no scroll pane and skips the overflow
		// step.
		root.remove(layout.getLayoutComponent(BorderLayout.CENTER));
		compact(dialog, owner);
		fitContent(dialog, owner);
		// Enter then triggers Cancel rather than the confirming action.
		dialog.getRootPane().setDefaultButton(dialog.cancel);
		dialog.setVisible(true);
	}
}
