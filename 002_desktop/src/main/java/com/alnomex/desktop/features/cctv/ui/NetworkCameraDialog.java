/*
 * Collects a network camera's address, username and password, asks CctvCoordinator to verify a
 * live picture, and passes the verification to the caller only when the user accepts it.
 * discoveredId and recovery pick one of three modes: manual entry, sign-in to a discovered camera,
 * or reconnecting a saved one. The mode sets the title, whether the address field appears, and
 * which target is built. A test keeps the dialog busy until the coordinator calls verified or
 * failed. accept and cancel each end the dialog once, and drafts that are dropped go back through
 * discardNetwork.
 */
package com.alnomex.desktop.features.cctv.ui;

import com.alnomex.desktop.features.cctv.application.CameraCredentials;
import com.alnomex.desktop.features.cctv.application.CctvCoordinator;
import com.alnomex.desktop.features.cctv.application.NetworkCameraException;
import com.alnomex.desktop.features.cctv.infrastructure.CctvPlatforms;
import com.alnomex.desktop.features.cctv.model.NetworkCameraTarget;
import com.alnomex.desktop.features.cctv.model.NetworkCameraVerification;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/** Sign-in sheet that proves a camera before the aggregate commits its credential. */
final class NetworkCameraDialog extends JDialog {
	private final CctvCoordinator coordinator;
	private final String discoveredId;
	private final boolean recovery;
	private final Consumer<NetworkCameraVerification> accepted;
	private final JTextField address = new JTextField();
	private final JTextField username = new JTextField();
	private final JPasswordField password = new JPasswordField();
	private final JTextArea status = statusArea();
	private final JToggleButton reveal = new JToggleButton("Show");
	private final JButton test = CctvUi.primary("Test connection", "testNetworkCamera", this::test);
	private final JButton retest = CctvUi.secondary("Change details", "retestNetworkCamera", this::changeDetails);
	private final JButton use = CctvUi.primary("Use this camera", "useNetworkCamera", this::accept);
	private final JPanel result = CctvUi.card(new BorderLayout(10, 0), 14);
	private final JLabel preview = new JLabel();
	/**
	 * Draft from the latest successful test. It is either handed out by accept or its draft id is
	 * passed to discardNetwork when it is replaced or dropped.
	 */
	private NetworkCameraVerification verified;
	/**
	 * True from the start of a test until verified or failed runs. While true it blocks new tests
	 * and Change details, and it tells cancel to stop the verification in flight.
	 */
	private boolean busy;
	/**
	 * Set once by accept or cancel. Later calls to either of them, and late coordinator callbacks,
	 * are ignored.
	 */
	private boolean finished;
	/**
	 * Original echo character, kept so that Hide can restore it after Show cleared it.
	 */
	private final char passwordEcho;

	NetworkCameraDialog(Component owner, CctvCoordinator coordinator, String discoveredId, String suggestedName,
			Consumer<NetworkCameraVerification> accepted) {
		this(owner, coordinator, discoveredId, suggestedName, false, accepted);
	}

	/**
	 * recovery takes priority over discoveredId for the title, the wording and the target. A null
	 * discoveredId without recovery means a manually entered camera.
	 */
	NetworkCameraDialog(Component owner, CctvCoordinator coordinator, String discoveredId, String suggestedName,
			boolean recovery, Consumer<NetworkCameraVerification> accepted) {
		super(SwingUtilities.getWindowAncestor(owner),
				recovery ? "Reconnect camera"
						: discoveredId == null ? "Add network camera" : "Camera sign-in",
				Dialog.ModalityType.APPLICATION_MODAL);
		this.coordinator = coordinator;
		this.discoveredId = discoveredId;
		this.recovery = recovery;
		this.accepted = accepted;
		setName("networkCameraDialog");
		// Closing the window goes through cancel via the listener below. The draft is discarded
		// and the password wiped, just as with the Cancel button.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setResizable(false);

		var root = CctvUi.page();
		root.setBorder(Theme.pad(18, 20));
		passwordEcho = password.getEchoChar();

		var header = Theme.panel(new BorderLayout(14, 0));
		var text = Theme.column();
		Theme.add(text, Theme.label(recovery ? "Reconnect " + suggestedName
				: discoveredId == null ? "Add a camera on this network" : "Sign in to " + suggestedName,
				21, Theme.INK, true));
		Theme.gap(text, 4);
		Theme.add(text, Theme.label(recovery
				? "Enter its current IP and sign-in. Name and location stay saved."
				: discoveredId == null
				? "Use the camera IP address from its label, app or installer."
				: "AlnoMex will verify a live picture before anything is saved.",
				11, CctvUi.SLATE, false));
		header.add(text);
		header.add(CctvUi.pill("PROTECTED ON THIS PC WHEN SAVED", CctvUi.SOFT_GREEN, Theme.GREEN), BorderLayout.EAST);
		root.add(header, BorderLayout.NORTH);

		var form = Theme.column();
		form.setBorder(BorderFactory.createEmptyBorder(18, 0, 10, 0));
		if (addressShown()) {
			address.setName("networkCameraAddress");
			address.setToolTipText("Example: 192.168.1.40");
			Theme.add(form, field("Camera IP address", address, "Example: 192.168.1.40 on this store network"));
			Theme.gap(form, 12);
		}
		username.setName("networkCameraUsername");
		password.setName("networkCameraPassword");
		Theme.add(form, field("Username", username, "Often admin unless your installer changed it"));
		Theme.gap(form, 12);
		Theme.add(form, passwordField());
		Theme.gap(form, 14);

		result.setBorder(Theme.pad(7, 13));
		result.setBackground(CctvUi.SOFT_BLUE);
		result.setPreferredSize(new Dimension(1, 62));
		result.setMaximumSize(new Dimension(Integer.MAX_VALUE, 62));
		status.setName("networkCameraStatus");
		preview.setName("networkCameraPreview");
		preview.setVisible(false);
		result.add(preview, BorderLayout.WEST);
		result.add(status);
		form.add(result);
		root.add(form);

		retest.setVisible(false);
		use.setVisible(false);
		var cancel = CctvUi.secondary("Cancel", "cancelNetworkCamera", this::cancel);
		var actions = CctvUi.actions(cancel, test, retest, use);
		root.add(actions, BorderLayout.SOUTH);

		setContentPane(root);
		getRootPane().setDefaultButton(test);
		getRootPane().registerKeyboardAction(event -> cancel(),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		addWindowListener(new WindowAdapter() {
			@Override public void windowClosing(WindowEvent event) {
				cancel();
			}
		});
		// The dialog is larger when the address field is shown (620x585 rather than 600x500), and
		// its minimum size equals its size.
		setSize(addressShown() ? 620 : 600, addressShown() ? 585 : 500);
		setMinimumSize(getSize());
		DialogPlacement.center(this, owner);
		// Focus is requested after the constructor returns, on the first editable field of the
		// current mode.
		SwingUtilities.invokeLater(() -> (addressShown() ? address : username).requestFocusInWindow());
	}

	private JComponent field(String label, JComponent input, String hint) {
		var panel = Theme.column();
		Theme.add(panel, Theme.label(label, 11, Theme.INK, true));
		Theme.gap(panel, 5);
		input.setPreferredSize(new Dimension(520, 42));
		Theme.add(panel, input);
		Theme.gap(panel, 4);
		Theme.add(panel, Theme.label(hint, 10, CctvUi.SLATE, false));
		return panel;
	}

	private JComponent passwordField() {
		var panel = Theme.column();
		Theme.add(panel, Theme.label("Password", 11, Theme.INK, true));
		Theme.gap(panel, 5);
		var row = Theme.panel(new BorderLayout(6, 0));
		password.setPreferredSize(new Dimension(438, 42));
		row.add(password);
		reveal.setName("showNetworkCameraPassword");
		reveal.setPreferredSize(new Dimension(76, 42));
		reveal.addActionListener(event -> {
			password.setEchoChar(reveal.isSelected() ? (char) 0 : passwordEcho);
			reveal.setText(reveal.isSelected() ? "Hide" : "Show");
		});
		row.add(reveal, BorderLayout.EAST);
		Theme.add(panel, row);
		Theme.gap(panel, 4);
		Theme.add(panel, Theme.label(CctvPlatforms.mac()
				? "Kept in your Mac login keychain" : "Kept in Windows protected storage",
				10, CctvUi.SLATE, false));
		return panel;
	}

	private void test() {
		if (busy) return;
		// getPassword returns a new array, so every exit path below zeroes it. When the array is
		// empty there is nothing to wipe.
		char[] secret = password.getPassword();
		String user = username.getText().trim();
		String host = address.getText().trim();
		// The host is required only when the address field is shown. In discovered mode it stays
		// empty and unused.
		if (addressShown() && host.isBlank()) {
			failure("Enter the camera IP address to continue.");
			Arrays.fill(secret, '\0');
			address.requestFocusInWindow();
			return;
		}
		if (user.isBlank()) {
			failure("Enter the camera username to continue.");
			Arrays.fill(secret, '\0');
			username.requestFocusInWindow();
			return;
		}
		if (secret.length == 0) {
			failure("Enter the camera password to continue.");
			password.requestFocusInWindow();
			return;
		}

		// Any earlier success is dropped first, so at most one draft is held at a time.
		discardVerified();
		busy = true;
		setDetailsEnabled(false);
		test.setEnabled(false);
		retest.setEnabled(false);
		test.setText("Testing…");
		retest.setText("Testing…");
		use.setVisible(false);
		preview.setVisible(false);
		status.setForeground(Theme.BLUE);
		status.setText("Checking sign-in and opening a live picture…");
		result.setBackground(CctvUi.SOFT_BLUE);
		try {
			// Recovery keeps the saved id but tests the newly entered host. Manual mode uses the
			// host alone, and discovered mode uses only the id.
			NetworkCameraTarget target = recovery
					? NetworkCameraTarget.savedOnvif(discoveredId, host)
					: discoveredId == null
					? NetworkCameraTarget.manualOnvif(host)
					: NetworkCameraTarget.discoveredOnvif(discoveredId);
			// The credential is closed as soon as verifyNetwork returns, whether or not its
			// callbacks have run yet. Anything thrown directly is shown through failed.
			try (CameraCredentials credential = new CameraCredentials(user.toCharArray(), secret)) {
				coordinator.verifyNetwork(target, credential, this::verified, this::failed);
			}
		} catch (Exception error) {
			failed(error);
		} finally {
			Arrays.fill(secret, '\0');
		}
	}

	private void verified(NetworkCameraVerification result) {
		// A result that arrives after the dialog has closed goes straight back to the coordinator,
		// so no draft outlives the dialog.
		if (!isDisplayable() || finished) {
			coordinator.discardNetwork(result.draftId());
			return;
		}
		busy = false;
		verified = result;
		test.setVisible(false);
		retest.setText("Change details");
		retest.setEnabled(true);
		retest.setVisible(true);
		use.setVisible(true);
		BufferedImage frame = result.previewFrame();
		if (frame != null) {
			preview.setIcon(new ImageIcon(frame.getScaledInstance(88, 50, Image.SCALE_SMOOTH)));
			preview.setVisible(true);
		}
		status.setForeground(Theme.GREEN);
		status.setText("Live picture verified · " + device(result));
		this.result.setBackground(CctvUi.SOFT_GREEN);
		// From here, Enter accepts the camera instead of testing again.
		getRootPane().setDefaultButton(use);
		use.requestFocusInWindow();
		revalidate();
		repaint();
	}

	private void failed(Throwable error) {
		// Failures that arrive after close are dropped. Otherwise the details become editable
		// again and the test button reads Try again.
		if (!isDisplayable() || finished) return;
		busy = false;
		setDetailsEnabled(true);
		test.setText("Try again");
		test.setEnabled(true);
		test.setVisible(true);
		retest.setVisible(false);
		failure(safe(error));
	}

	/**
	 * Ignored while a test runs. Otherwise it discards the current draft and returns the form to
	 * its state before the test.
	 */
	private void changeDetails() {
		if (busy) return;
		discardVerified();
		setDetailsEnabled(true);
		test.setText("Test connection");
		test.setEnabled(true);
		test.setVisible(true);
		retest.setVisible(false);
		use.setVisible(false);
		preview.setVisible(false);
		status.setForeground(CctvUi.SLATE);
		status.setText("Update the details, then test this connection again.");
		result.setBackground(CctvUi.SOFT_BLUE);
		getRootPane().setDefaultButton(test);
		(addressShown() ? address : username).requestFocusInWindow();
		revalidate();
		repaint();
	}

	private boolean addressShown() {
		return discoveredId == null || recovery;
	}

	private void setDetailsEnabled(boolean enabled) {
		address.setEnabled(enabled);
		username.setEnabled(enabled);
		password.setEnabled(enabled);
		reveal.setEnabled(enabled);
	}

	private void failure(String text) {
		status.setForeground(CctvUi.RED);
		status.setText(text);
		result.setBackground(Theme.color(ColorToken.DANGER_BACKGROUND));
		use.setVisible(false);
		revalidate();
		repaint();
	}

	/**
	 * finished is set first so that a second click cannot hand the same draft out twice. verified
	 * is cleared so the accepted draft is never discarded later, and the consumer runs only after
	 * the dialog is disposed.
	 */
	private void accept() {
		if (verified == null || finished) return;
		finished = true;
		NetworkCameraVerification result = verified;
		verified = null;
		wipePassword();
		dispose();
		accepted.accept(result);
	}

	private void cancel() {
		if (finished) return;
		finished = true;
		// Only a test in flight is cancelled. A result that still arrives hits the finished check
		// in verified and is discarded there.
		if (busy) coordinator.cancelNetworkVerification();
		discardVerified();
		wipePassword();
		dispose();
	}

	/**
	 * Zeroes a copy of the typed text, then empties the field itself.
	 */
	private void wipePassword() {
		char[] value = password.getPassword();
		Arrays.fill(value, '\0');
		password.setText("");
	}

	private void discardVerified() {
		if (verified != null) {
			coordinator.discardNetwork(verified.draftId());
			verified = null;
		}
	}

	/**
	 * Joins manufacturer and model with a space and trims the result. For example, "M1" with an
	 * empty model gives "M1 ready", and both empty gives the generic wording.
	 */
	private static String device(NetworkCameraVerification result) {
		String value = (result.manufacturer() + " " + result.model()).trim();
		return value.isBlank() ? "network camera ready" : value + " ready";
	}

	/**
	 * Unwraps nested CompletionException layers to reach the real cause. Only a non-blank
	 * NetworkCameraException message is shown, capped at 260 characters, so a 300-character
	 * message shows its first 260. Any other error gets fixed guidance.
	 */
	private static String safe(Throwable error) {
		Throwable cause = error;
		while (cause instanceof CompletionException && cause.getCause() != null) {
			cause = cause.getCause();
		}
		if (cause instanceof NetworkCameraException) {
			String message = cause.getMessage();
			if (message != null && !message.isBlank()) return message.length() > 260 ? message.substring(0, 260) : message;
		}
		return "The camera could not be verified. Check its power, network and sign-in, then try again.";
	}

	/**
	 * A read-only, unfocusable text area that wraps words over two rows, so that long failure
	 * messages wrap in place.
	 */
	private static JTextArea statusArea() {
		var value = new JTextArea("Enter the sign-in printed on the camera label or provided by your installer.");
		value.setEditable(false);
		value.setFocusable(false);
		value.setOpaque(false);
		value.setLineWrap(true);
		value.setWrapStyleWord(true);
		value.setRows(2);
		value.setBorder(null);
		value.setFont(Theme.font(11, false));
		value.setForeground(CctvUi.SLATE);
		return value;
	}
}
