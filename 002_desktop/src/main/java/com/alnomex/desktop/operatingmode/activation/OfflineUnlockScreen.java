/*
 * Lists saved stores and sends the chosen item with the typed local password to the unlock
 * callback, or to the licence callback that licenceValidation may install. open locks every
 * control and sets busy; the screen stays locked until the caller reports back through failed,
 * which is also called directly when a callback throws a RuntimeException. failed reads the
 * message to decide whether the store now needs scheduled online validation, and in that mode the
 * plain open button is disabled and the validate button becomes the default. Choosing another
 * store clears that mode, and after close, calls to failed do nothing.
 */
package com.alnomex.desktop.operatingmode.activation;

import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Saved-store stand-alone entry. It can open retained data without network credentials. */
public final class OfflineUnlockScreen<T> extends JPanel implements AutoCloseable {
    private final JComboBox<T> stores;
    private final JPasswordField password = new JPasswordField();
    private final JButton open = Theme.button("Open Standalone store", true);
    private final JButton back = Theme.button("←  Use a Cloud account instead", false);
    private final JTextArea status = WorkspaceUi.copy("", 13, Theme.MUTED);
    /**
     * Receives the selected item and the password characters for a normal open.
     */
    private final BiConsumer<T, char[]> unlock;
    /**
     * Optional; installed by licenceValidation and used instead of unlock when validating a
     * licence.
     */
    private BiConsumer<T, char[]> licence;
    private final JButton validateLicence = Theme.button("Validate Standalone licence", false);
    private final Theme.Rounded card = new Theme.Rounded(ColorToken.CARD, ColorToken.OFFLINE_CARD_EDGE, 22);
    /**
     * Set by open and cleared only by failed, so a callback that succeeds leaves the screen
     * locked.
     */
    private boolean busy;
    private boolean closed;
    /**
     * Set by failed when the message asks for scheduled online validation and cleared by choosing
     * another store; while true, only the licence path can open.
     */
    private boolean licenceRequired;

    public OfflineUnlockScreen(List<T> saved, BiConsumer<T, char[]> unlock,
            Runnable online) {
        super(new BorderLayout());
        setOpaque(false); setName("offlineUnlock");
        this.unlock = unlock;
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS)); card.setBorder(Theme.pad(20, 24));
        back.setName("offlineUnlockBack");
        back.setMargin(new Insets(5, 11, 5, 11));
        back.addActionListener(e -> { if (!busy) online.run(); });
        var top = Theme.panel(new BorderLayout(12, 0));
        top.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34)); top.add(Theme.label("STANDALONE  ·  THIS COMPUTER", 10, Theme.BLUE, true), BorderLayout.WEST);
        top.add(back, BorderLayout.EAST); Theme.add(card, top); Theme.gap(card, 13);
        Theme.add(card, Theme.label("Open your saved store", 27, Theme.INK, true)); Theme.gap(card, 6);
        Theme.add(card, WorkspaceUi.copy("Use the local password for this store. Everyday work does not need an internet connection.", 13, Theme.MUTED));
        Theme.gap(card, 14);
        // Items are added before the action listener is attached, so filling the list does not
        // trigger a reset.
        stores = Theme.comboBox(); saved.forEach(stores::addItem); stores.setName("offlineSavedStores");
        stores.setPreferredSize(new Dimension(430, 48)); stores.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
        // Ignored while busy; otherwise a new selection drops any licence requirement and the
        // typed password.
        stores.addActionListener(event -> { if (!busy) resetForSelectedStore(); });
        Theme.add(card, Theme.label("Store and operator", 11, Theme.INK, true)); Theme.gap(card, 6);
        Theme.add(card, stores); Theme.gap(card, 11);
        var passwordLabel = Theme.label("Local password", 11, Theme.INK, true);
        passwordLabel.setLabelFor(password); Theme.add(card, passwordLabel); Theme.gap(card, 6);
        password.setName("offlineUnlockPassword"); password.setPreferredSize(new Dimension(430, 48));
        password.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
        password.putClientProperty("FlatLaf.style", "showRevealButton: true"); Theme.add(card, password); Theme.gap(card, 10);
        status.setName("offlineUnlockStatus"); status.setRows(1); Theme.add(card, LoadingIndicator.beside(status)); Theme.gap(card, 9);
        // With no saved stores the open button starts disabled, and open also returns early on a
        // null selection.
        open.setName("openOfflineStore"); open.setEnabled(!saved.isEmpty());
        var actions = Theme.panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        actions.add(open); actions.add(Box.createHorizontalStrut(12)); actions.add(validateLicence);
        actions.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42)); Theme.add(card, actions);
        Theme.gap(card, 9);
        Theme.add(card, WorkspaceUi.copy("Your local password may be different from your shopsite.example online password.", 12, Theme.MUTED));
        open.addActionListener(e -> open());
        // Enter in the password field follows the current mode: a licence validation when one is
        // required, otherwise a normal open.
        password.addActionListener(e -> open(licenceRequired));
        validateLicence.setName("openOfflineLicence"); validateLicence.setVisible(false);
        validateLicence.addActionListener(e -> open(true));
        var centered = new JPanel(new GridBagLayout()); centered.setOpaque(false);
        centered.setBorder(Theme.pad(18, 22));
        // Fixes the card width at 560 while keeping the height its contents need now; resizeCard
        // recomputes that height later.
        card.setPreferredSize(new Dimension(560, card.getPreferredSize().height));
        var constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL; constraints.weightx = 1;
        centered.add(card, constraints);
        var width = new WorkspaceUi.WidthPanel(); width.add(centered, BorderLayout.NORTH);
        // Reports a fixed preferred width of 608, and the surrounding GridBagLayout centres the
        // panel at that width.
        var limit = new JPanel(new BorderLayout()) {
            @Override public Dimension getPreferredSize() {
                return new Dimension(608, super.getPreferredSize().height);
            }
        };
        limit.setOpaque(false);
        limit.add(width);
        var surround = Theme.panel(new GridBagLayout());
        surround.add(limit);
        add(Theme.scroll(surround));
    }

    /**
     * Passing null hides the validate button and makes licence opens return early. Button emphasis
     * and card height are refreshed because the button's visibility changes the card's contents.
     */
    public void licenceValidation(
            BiConsumer<T, char[]> action) {
        licence = action; validateLicence.setVisible(action != null); preferLicence(licenceRequired);
        resizeCard();
    }

    private void resizeCard() {
        // The fixed size must be cleared first, or getPreferredSize would return the old value
        // instead of the height of the current contents.
        card.setPreferredSize(null);
        card.setPreferredSize(new Dimension(560, card.getPreferredSize().height));
        revalidate();
    }

    private void open() { open(false); }

    /**
     * Locks the screen and hands the password array to the chosen callback. If the callback
     * returns normally the screen stays busy until failed is called; a RuntimeException counts as
     * an immediate failure with its message.
     */
    private void open(boolean validation) {
        if (busy || closed || stores.getSelectedItem() == null) return;
        // A plain open is refused while a licence check is required, and a licence open needs an
        // installed callback.
        if (!validation && licenceRequired) return;
        if (validation && licence == null) return;
        var password = this.password.getPassword();
        // An empty password only shows a hint; nothing is locked and no callback runs.
        if (password.length == 0) {
            status.setText("Enter the local password for this store."); return;
        }
        busy = true; open.setEnabled(false); validateLicence.setEnabled(false);
        back.setEnabled(false); stores.setEnabled(false); this.password.setEnabled(false);
        status.setForeground(Theme.MUTED);
        status.setText(validation ? "Opening your saved licence…" : "Opening your saved store…");
        LoadingIndicator.setBusy(status, true);
        try {
            (validation ? licence : unlock).accept((T) stores.getSelectedItem(), password);
        } catch (RuntimeException invalid) {
            // The array is cleared only on this path; after a normal return it stays with the
            // callback.
            Arrays.fill(password, '\0');
            failed(invalid.getMessage());
        }
    }

    /** Re-enables entry after a denied or unavailable stand-alone open. */
    public void failed(String message) {
        // Unlocks every control, empties the password and shows the message. For example, "Local
        // licence needs scheduled online validation" sets licenceRequired, disables the open
        // button and displays "Standalone licence needs scheduled online validation".
        if (closed) return;
        busy = false;
        // The phrase test lower-cases with a fixed locale, so the result does not depend on the
        // system language.
        licenceRequired = message != null && message.toLowerCase(Locale.ROOT)
                .contains("scheduled online validation");
        open.setEnabled(stores.getItemCount() > 0 && !licenceRequired);
        validateLicence.setEnabled(stores.getItemCount() > 0 && licence != null);
        back.setEnabled(true); stores.setEnabled(true);
        password.setEnabled(true); password.setText("");
        preferLicence(licenceRequired);
        LoadingIndicator.setBusy(status, false);
        status.setForeground(Theme.color(ColorToken.DANGER));
        status.setText(standaloneMessage(message));
        resizeCard();
        password.requestFocusInWindow();
    }

    /**
     * Swaps which button gets the primary style and makes it the root pane default; before the
     * screen is in a window there is no root pane, so only the styles change.
     */
    private void preferLicence(boolean required) {
        open.putClientProperty("FlatLaf.style", Theme.buttonStyle(!required));
        validateLicence.putClientProperty("FlatLaf.style", Theme.buttonStyle(required));
        var root = SwingUtilities.getRootPane(this);
        if (root != null) root.setDefaultButton(required ? validateLicence : open);
    }

    /**
     * A licence requirement belonged to the previous store, so switching stores restores the plain
     * open path.
     */
    private void resetForSelectedStore() {
        licenceRequired = false; open.setEnabled(stores.getItemCount() > 0);
        validateLicence.setEnabled(stores.getItemCount() > 0 && licence != null);
        password.setText(""); status.setText(""); LoadingIndicator.setBusy(status, false); preferLicence(false);
    }

    /**
     * Null becomes a generic retry message; otherwise both capitalisations of "local licence" are
     * renamed "Standalone licence".
     */
    private static String standaloneMessage(String message) {
        return message == null ? "We could not open this saved store. Please try again."
                : message.replace("local licence", "Standalone licence").replace("Local licence", "Standalone licence");
    }

    public boolean canLeave() { return !busy; }
    /**
     * Follows the same mode as the Enter key in the password field.
     */
    public JButton defaultButton() { return licenceRequired ? validateLicence : open; }
    @Override public void close() {
        closed = true; password.setText(""); LoadingIndicator.setBusy(status, false);
    }
}
