/*
 * Collects an Offline key, a new local password typed twice and a consent tick, checks them on the
 * event thread, then runs OfflineSetupOperations.activate in the background and hands its Ready
 * result to the opened callback. While that runs, setBusy locks every input and the back button,
 * and progress reports are routed back onto the event thread into the status text and bar. The
 * busy and closed flags are shared by all handlers: busy blocks a second start and leaving, and
 * closed makes late results and progress do nothing. Key and password characters are zeroed once
 * checked or once the operation finishes.
 */
package com.alnomex.desktop.operatingmode.activation;

import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Offline activation and deliberate download of a purchased store. */
public final class OfflineSetupScreen extends JPanel implements AutoCloseable {
    /**
     * Called with the Ready result on success; the screen itself does not navigate anywhere.
     */
    private final OfflineSetupOperations operations;
    private final Consumer<OfflineSetupOperations.Ready> opened;
    private final JPasswordField key = new JPasswordField();
    private final JPasswordField password = new JPasswordField();
    private final JPasswordField confirm = new JPasswordField();
    private final JButton activate = Theme.button("Set up Offline", true);
    private final JButton back = Theme.button("←  Back to stores", false);
    private final JTextArea status = WorkspaceUi.copy("", 13, Theme.MUTED);
    private final JProgressBar progress = new JProgressBar(0, 100);
    private final JPanel statusArea = Theme.column();
    private final JCheckBox agree = new JCheckBox("Use this computer for this store's Offline work");
    /**
     * True from the start of an activation until its result or error arrives; it guards the back
     * button, activate and canLeave.
     */
    private boolean busy;
    /**
     * Set only by close; after that, pending results, errors and progress updates are ignored.
     */
    private boolean closed;

    public OfflineSetupScreen(StoreProfile store, OfflineSetupOperations operations,
            Consumer<OfflineSetupOperations.Ready> opened, Runnable cancel) {
        super(new BorderLayout());
        setOpaque(false);
        setName("offlineSetup");
        this.operations = operations;
        this.opened = opened;
        var page = Theme.column();
        page.setBorder(Theme.pad(24, 28));

        back.setName("offlineSetupBack");
        // Ignored while busy so the user cannot leave mid-download; canLeave reports the same flag
        // to host code.
        back.addActionListener(e -> { if (!busy) cancel.run(); });
        Theme.add(page, back);
        Theme.gap(page, 22);
        Theme.add(page, Theme.label("YOUR STORE. READY WITHOUT INTERNET.", 10, Theme.BLUE, true));
        Theme.gap(page, 10);
        Theme.add(page, Theme.label("Set up Offline", 30, Theme.INK, true));
        Theme.gap(page, 9);
        Theme.add(page, WorkspaceUi.copy("Bring " + store.name()
                + " onto this computer. We'll prepare your data before you start working.", 14, Theme.MUTED));
        Theme.gap(page, 22);

        // Starts side by side; the resize listener below switches between one row and one column.
        var cards = Theme.panel(new GridLayout(1, 2, 20, 0));
        var form = card();
        Theme.add(form, Theme.label("Activate this store", 20, Theme.INK, true));
        Theme.gap(form, 8);
        Theme.add(form, WorkspaceUi.copy("Use the Offline key sent to you after purchase.", 13, Theme.MUTED));
        Theme.gap(form, 20);
        field(form, "Offline key", key, "offlineKey", "Paste your activation key");
        Theme.gap(form, 19);
        Theme.add(form, Theme.label("Create a local password", 15, Theme.INK, true));
        Theme.gap(form, 8);
        Theme.add(form, WorkspaceUi.copy("Use this password to open this store on this computer. It does not change your online password.", 12, Theme.MUTED));
        Theme.gap(form, 14);
        field(form, "Local password", password, "offlinePassword", "12–128 characters");
        Theme.gap(form, 14);
        field(form, "Confirm local password", confirm, "offlinePasswordConfirm", "Enter it again");
        cards.add(form);

        var summary = card();
        Theme.add(summary, Theme.label(store.name(), 21, Theme.INK, true));
        Theme.gap(summary, 8);
        Theme.add(summary, Theme.label("OFFLINE ON THIS COMPUTER", 10, Theme.BLUE, true));
        Theme.gap(summary, 25);
        explanation(summary, "01", "Download once", "Your products, customers and supported store data will be saved here.");
        Theme.gap(summary, 20);
        explanation(summary, "02", "Keep selling locally", "Products, checkout and printing use the saved store while you're Offline.");
        Theme.gap(summary, 20);
        explanation(summary, "03", "Validate once a year", "Connect for the scheduled key check. That check does not upload your sales.");
        Theme.gap(summary, 23);
        Theme.add(summary, WorkspaceUi.copy("Changing back to Cloud is a separate, deliberate transfer. Connecting to Wi-Fi will not switch modes.", 12, Theme.MUTED));
        cards.add(summary);
        Theme.add(page, cards);

        // The footer sits outside the scroll pane, so the consent box, button and status stay
        // visible however far the page scrolls.
        var footer = new JPanel(new BorderLayout(12, 10));
        footer.setBackground(Theme.color(ColorToken.CARD));
        footer.setBorder(Theme.pad(12, 28));
        agree.setOpaque(false);
        agree.setName("offlineSetupConsent");
        agree.setFont(Theme.font(13, false));
        agree.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        var actions = Theme.panel(new BorderLayout(12, 0));
        actions.add(agree);
        footer.add(actions, BorderLayout.SOUTH);
        status.setName("offlineSetupStatus");
        // The status area starts hidden and is shown by a validation failure or by setBusy.
        Theme.add(statusArea, LoadingIndicator.beside(status)); Theme.gap(statusArea, 6);
        progress.setName("offlineSetupProgress"); progress.setVisible(false);
        // Height is capped at 6 pixels so BoxLayout does not stretch the bar; the width still
        // follows the column.
        progress.setMaximumSize(new Dimension(Integer.MAX_VALUE, 6));
        Theme.add(statusArea, progress); statusArea.setVisible(false); footer.add(statusArea, BorderLayout.NORTH);
        activate.setName("activateOffline");
        activate.setPreferredSize(new Dimension(190, 45));
        activate.addActionListener(e -> activate());
        actions.add(activate, BorderLayout.EAST);
        var width = new WorkspaceUi.WidthPanel();
        width.add(page, BorderLayout.NORTH);
        add(Theme.scroll(width));
        add(footer, BorderLayout.SOUTH);
        // Below 900 pixels wide the two cards stack: at 850 the grid becomes 2 rows by 1 column
        // with a 20 pixel vertical gap, and at 900 or more it is 1 row by 2 columns.
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) {
                var compact = getWidth() < 900;
                cards.setLayout(new GridLayout(compact ? 2 : 1, compact ? 1 : 2, 20, 20));
                cards.revalidate();
            }
        });
    }

    /**
     * False for the whole time a setup is running, so callers can refuse navigation until the
     * result arrives.
     */
    public boolean canLeave() { return !busy; }
    public JButton defaultButton() { return activate; }

    /**
     * Checks input in a fixed order and shows only the first failure, then starts the background
     * activation. The arrays from getPassword are fresh copies owned here, so each one is zeroed
     * on every path.
     */
    private void activate() {
        if (busy || closed) return; var activationKey = key.getPassword();
        var firstPassword = password.getPassword();
        var confirmation = confirm.getPassword();
        String failure = null;
        // The key must be 1 to 256 characters and the password 12 to 128; an 11 character password
        // fails here even if both entries match.
        if (activationKey.length == 0 || activationKey.length > 256) failure = "Enter the Offline key sent to you after purchase.";
        else if (firstPassword.length < 12 || firstPassword.length > 128) failure = "Use a local password between 12 and 128 characters.";
        else if (!Arrays.equals(firstPassword, confirmation)) failure = "The local passwords don't match.";
        else if (!agree.isSelected()) failure = "Confirm that this computer will hold the store's Offline work.";
        // The confirmation is only needed for the comparison, so it is cleared before either
        // branch.
        Arrays.fill(confirmation, '\0');
        if (failure != null) {
            // No operation will run, so the key and password copies are cleared now rather than in
            // the background finally block.
            Arrays.fill(activationKey, '\0'); Arrays.fill(firstPassword, '\0');
            status.setForeground(Theme.color(ColorToken.DANGER));
            status.setText(failure); statusArea.setVisible(true); return;
        }
        setBusy(true); status.setForeground(Theme.MUTED);
        status.setText("Checking your key and store access…");
        // Each progress report is reposted with invokeLater so update only touches Swing
        // components on the event thread.
        WorkspaceUi.background(() -> {
            // The finally block blanks both arrays once activate returns or throws, so the
            // operation must copy anything it needs to keep.
            try { return operations.activate(activationKey, firstPassword,
                    update -> SwingUtilities.invokeLater(() -> update(update)));
            } finally { Arrays.fill(activationKey, '\0'); Arrays.fill(firstPassword, '\0'); }
        }, ready -> {
            // A result that arrives after close is dropped; otherwise the fields are emptied
            // before the caller receives the ready store.
            if (closed) return; setBusy(false); key.setText(""); password.setText(""); confirm.setText("");
            status.setText("Your store is ready on this computer."); opened.accept(ready);
        }, error -> {
            // On failure the key stays filled so a retry needs only the password again;
            // setBusy(false) must run before the button text change because it resets the text to
            // its default.
            if (closed) return; setBusy(false); password.setText(""); confirm.setText("");
            status.setForeground(Theme.color(ColorToken.DANGER));
            // An error without a message shows the generic couldn't-finish sentence, followed in
            // every case by the note that existing data was kept.
            status.setText((error.getMessage() == null ? "Offline setup couldn't finish." : error.getMessage())
                    + " Your existing data has been kept. You can retry setup.");
            activate.setText("Retry Offline setup");
        });
    }

    /**
     * Reports can still be queued after the result arrives, so they are dropped once busy is
     * cleared or the screen is closed.
     */
    private void update(OfflineSetupOperations.Progress update) {
        if (closed || !busy) return;
        status.setText(update.step().label() + "\n" + update.detail());
        // A total of zero or less shows an indeterminate bar; otherwise the percentage is clamped,
        // so 30 of 120 gives 25 and 150 of 120 gives 100.
        progress.setIndeterminate(update.total() <= 0);
        if (update.total() > 0) progress.setValue((int) Math.max(0.0, Math.min(100.0, 100.0 * update.complete() / update.total())));
    }

    /**
     * Toggles all inputs together so none can change mid-setup; when idle, the status area stays
     * visible only if it still holds text such as an error.
     */
    private void setBusy(boolean updating) {
        busy = updating; activate.setEnabled(!updating); back.setEnabled(!updating);
        key.setEnabled(!updating); password.setEnabled(!updating); confirm.setEnabled(!updating); agree.setEnabled(!updating);
        statusArea.setVisible(updating || !status.getText().isBlank());
        activate.setText(updating ? "Preparing your store…" : "Set up Offline"); progress.setVisible(updating);
        // The bar starts indeterminate; the first progress report with a positive total switches
        // it to a percentage.
        progress.setIndeterminate(updating); LoadingIndicator.setBusy(status, updating);
    }

    private static Theme.Rounded card() {
        var card = new Theme.Rounded(ColorToken.CARD, ColorToken.OFFLINE_CARD_EDGE, 20);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(Theme.pad(25, 25));
        return card;
    }

    /**
     * Builds a labelled password entry; setLabelFor ties the label to the field for assistive
     * technology. Height is pinned to 45 while the unbounded maximum width lets the field fill the
     * card.
     */
    private static void field(JPanel parent, String title, JPasswordField field, String name, String hint) {
        var label = Theme.label(title, 12, Theme.INK, true);
        label.setLabelFor(field);
        Theme.add(parent, label); Theme.gap(parent, 8);
        field.setName(name); field.putClientProperty("JTextField.placeholderText", hint);
        field.putClientProperty("FlatLaf.style", "showRevealButton: true");
        field.setPreferredSize(new Dimension(300, 45)); field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 45));
        Theme.add(parent, field);
    }

    private static void explanation(JPanel parent, String number, String title, String detail) {
        Theme.add(parent, Theme.label(number + "   " + title, 14, Theme.INK, true)); Theme.gap(parent, 8);
        Theme.add(parent, WorkspaceUi.copy(detail, 13, Theme.MUTED));
    }

    /**
     * Clears the fields and stops the loading indicator; the closed flag turns any outstanding
     * background result or progress into a no-op.
     */
    @Override public void close() {
        closed = true; LoadingIndicator.setBusy(status, false); key.setText(""); password.setText(""); confirm.setText("");
    }
}
