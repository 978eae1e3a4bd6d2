/*
 * Builds a Swing panel that shows the store's licence due date and collects the owner's online
 * email and password, then passes them to LicenceValidationOperations.validate on a background
 * task. The constructor reads details() once to fill the heading and the summary card. The
 * Validate button and Enter in the password field both lead to validateLicence, which either runs
 * the check or, after a success, calls the back callback. Three flags drive the flow: busy blocks
 * leaving and repeat submissions while a check runs, complete turns the main button into
 * navigation, and closed makes late callbacks do nothing after close() has cleared the password
 * and started closing the operations.
 */
package com.alnomex.desktop.operatingmode.licensing;

import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.time.Instant;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/** Screen for validating the Standalone licence with the owner's online account. */
public final class LicenceValidationScreen extends JPanel implements AutoCloseable {
    /**
     * Supplies the details shown at construction and performs the online check; close() closes it
     * once, on a background task.
     */
    private final LicenceValidationOperations operations;
    /**
     * Leaves the screen; the return button calls it only when idle, and the main button calls it
     * once validation has succeeded.
     */
    private final Runnable back;
    private final JTextField email = new JTextField();
    private final JPasswordField password = new JPasswordField();
    private final JButton validate = Theme.button("Validate licence", true);
    private final JButton returnButton = Theme.button("←  Saved stores", false);
    /**
     * One-row footer message whose colour shows the state: muted while checking, danger on
     * failure, success after validation.
     */
    private final JTextArea status = WorkspaceUi.copy("", 12, Theme.MUTED);
        /**
         * Kept as fields because validated() rewrites the summary text, the due date and the state
         * label after a successful check.
         */
        private final JTextArea summaryCopy = WorkspaceUi.copy("", 12, Theme.INK);
        private final JLabel date = Theme.label("", 16, Theme.INK, true);
        private final JLabel licenceState = Theme.label("", 10, Theme.BLUE, true);
        /**
         * Holds the summary and form cards; the resize listener switches it between side by side
         * and stacked.
         */
        private final JPanel cards = Theme.panel(new GridLayout(2, 1, 12, 12));
    /**
     * True from the start of a check until its success or failure handler runs; while true, inputs
     * are disabled and leaving is blocked.
     */
    private boolean busy;
        /**
         * Set once by close(); guards handlers that arrive after the screen has been closed.
         */
        private boolean closed;
    /**
     * Set after a successful validation; from then on the main button navigates back instead of
     * validating again.
     */
    private boolean complete;

    public LicenceValidationScreen(
            LicenceValidationOperations operations, Runnable back) {
        super(new BorderLayout());
        setOpaque(true);
        setBackground(Theme.BG);
        setName("offlineLicence");
        this.operations = operations;
        this.back = back;
        // details() is read only once; afterwards the due date and state text change only through
        // validated().
        var details = operations.details();

        var page = Theme.column();
        page.setBorder(new EmptyBorder(6, 22, 2, 22));
                var heading = Theme.panel(new BorderLayout(16, 0));
                heading.setMaximumSize(new Dimension(Integer.MAX_VALUE, 76));
                var title = Theme.column();
                Theme.add(title, Theme.label(
                    "STANDALONE LICENCE", 10, Theme.BLUE, true));
                Theme.gap(title, 4);
                Theme.add(title, Theme.label(
                    "Keep this store activated", 26, Theme.INK, true));
                Theme.gap(title, 3);
                Theme.add(title, Theme.label(details.storeName()
                    + "  ·  " + details.operator(), 12, Theme.MUTED, false));
                heading.add(title, BorderLayout.CENTER);
                returnButton.setName("offlineLicenceBack");
                returnButton.setMargin(new Insets(5, 11, 5, 11));
                // Ignored while a check is running so the user cannot leave mid-request; setBusy
                // also disables the button itself.
                returnButton.addActionListener(event -> {
                    if (!busy) back.run();
                });
                heading.add(returnButton, BorderLayout.EAST);
                Theme.add(page, heading);
                Theme.gap(page, 12);

                var summary = card(Theme.color(ColorToken.LICENCE_SUMMARY));
                var due = Theme.panel(new BorderLayout(14, 0));
                // When the details are expired, both the state label and the summary copy switch
                // to the wording for a check that is due.
                licenceState.setText(details.expired()
                    ? "ONLINE CHECK DUE" : "NEXT ONLINE CHECK");
                due.add(licenceState, BorderLayout.WEST);
                date.setText(DisplayDates.dateTime(details.validUntil()));
                due.add(date, BorderLayout.EAST);
                Theme.add(summary, due);
                Theme.gap(summary, 8);
                summaryCopy.setText(details.expired()
                    ? "Connect briefly to verify this computer and continue using the saved store."
                    : "You can validate now or any time before this date.");
                Theme.add(summary, summaryCopy);
                Theme.gap(summary, 8);
                var reassurance = Theme.panel(
                    new FlowLayout(FlowLayout.LEFT, 7, 0));
                reassurance.add(new JLabel(new Theme.Glyph("lock", 14, Theme.GREEN)));
                reassurance.add(Theme.label(
                    "Products, customers and sales stay on this computer.",
                    11, Theme.MUTED, false));
                Theme.add(summary, reassurance);
                cards.add(summary);

                var form = card(Theme.color(ColorToken.CARD));
                Theme.add(form,
                    Theme.label("Confirm with the owner’s online account",
                        16, Theme.INK, true));
                Theme.gap(form, 4);
                Theme.add(form, WorkspaceUi.copy(
                        "This verifies the purchased key and this computer. It does not upload business data.",
                        11, Theme.MUTED));
                Theme.gap(form, 10);
                var fields = Theme.panel(new GridLayout(1, 2, 12, 0));
                var emailGroup = Theme.column();
                field(emailGroup, "Email address", email, "offlineLicenceEmail");
                var passwordGroup = Theme.column();
                field(passwordGroup, "Online password", password,
                    "offlineLicencePassword");
                // FlatLaf client property that adds a show/hide toggle to the password field.
                password.putClientProperty(
                    "FlatLaf.style", "showRevealButton: true");
                fields.add(emailGroup);
                fields.add(passwordGroup);
                Theme.add(form, fields);
                Theme.gap(form, 7);
                Theme.add(form, Theme.label(
                   "Your local store password remains unchanged.",
                   10, Theme.MUTED, false));
                cards.add(form);
                Theme.add(page, cards);
        // The login is prefilled from the stored details; the password field starts empty.
        email.setText(details.loginName());

        var width = new WorkspaceUi.WidthPanel();
        width.add(page, BorderLayout.NORTH);
        add(Theme.scroll(width), BorderLayout.CENTER);

        var footer = new JPanel(new BorderLayout(16, 0));
        footer.setBackground(Theme.color(ColorToken.CARD));
        footer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.LINE),
                Theme.pad(8, 22)));
        status.setName("offlineLicenceStatus");
        status.setRows(1);
        footer.add(LoadingIndicator.beside(status), BorderLayout.CENTER);
        validate.setName("validateOfflineLicence");
        validate.setPreferredSize(new Dimension(176, 40));
        validate.addActionListener(event -> validateLicence());
        // Pressing Enter in the password field submits in the same way as the button.
        password.addActionListener(event -> validateLicence());
        footer.add(validate, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(
                    ComponentEvent event) {
                // Below 980 pixels wide the two cards stack in two rows; otherwise they sit in one
                // row of two columns. The fields grid is one row of two columns in both branches.
                var oneColumn = getWidth() < 980;
                cards.setLayout(new GridLayout(
                    oneColumn ? 2 : 1, oneColumn ? 1 : 2, 12, 12));
                fields.setLayout(new GridLayout(
                    oneColumn ? 1 : 1, oneColumn ? 2 : 2, 12, 0));
                cards.revalidate();
            }
        });
    }

    /**
     * Lets the host refuse navigation while a validation request is in flight.
     */
    public boolean canLeave() { return !busy; }
    /**
     * Exposes the main action button, whose label and behaviour change as the screen moves from
     * validating to done.
     */
    public JButton defaultButton() { return validate; }

    private void validateLicence() {
        // Does nothing while a check runs or after close; once complete, the same trigger
        // navigates back.
        if (busy || closed) return;
        if (complete) {
            back.run();
            return;
        }
        var login = email.getText().trim();
        // getPassword returns a fresh array. It is zeroed here when input is missing, and
        // otherwise in the background task's finally block whether validate returns or throws.
        var secret = password.getPassword();
        if (login.isEmpty() || secret.length == 0) {
            Arrays.fill(secret, '\0');
            status.setText("Enter the owner’s online email and password.");
            return;
        }
        // Sends the size of the screen device holding the panel; when the panel has no graphics
        // configuration yet, the panel's own size is sent instead.
        var display = getGraphicsConfiguration() == null ? getSize()
                : getGraphicsConfiguration().getBounds().getSize();
        // The busy state is set before the task starts, so a second click or Enter cannot submit
        // twice.
        setBusy(true);
        status.setForeground(Theme.MUTED);
        status.setText("Checking this Standalone licence…");
        // validate runs off the calling thread; validated receives the next due instant, and the
        // failure handler re-enables the form, clears the password and shows a message.
        WorkspaceUi.background(() -> {
            try { return operations.validate(login, secret, display); }
            finally { Arrays.fill(secret, '\0'); }
        }, this::validated, failure -> {
            // A failure that arrives after close leaves the closed screen untouched.
            if (closed) return;
            setBusy(false);
            password.setText("");
            status.setForeground(Theme.color(ColorToken.DANGER));
            status.setText(friendlyFailure(failure));
            validate.setText("Retry validation");
        });
    }

    /**
     * On success the form is locked and the button relabelled; complete makes the next press call
     * back instead of sending another request.
     */
    private void validated(Instant due) {
        if (closed) return;
        setBusy(false);
        complete = true;
        password.setText("");
        // These are disabled after setBusy(false) has re-enabled them, so the validated
        // credentials cannot be edited.
        password.setEnabled(false);
        email.setEnabled(false);
        date.setText(DisplayDates.dateTime(due));
        status.setForeground(Theme.color(ColorToken.SUCCESS));
        licenceState.setText("VALIDATED · NEXT ONLINE CHECK");
        summaryCopy.setText(
            "This computer is verified. You can keep working from the saved store.");
        status.setText("Licence validated. Next check: "
                + DisplayDates.dateTime(due));
        validate.setText("Open Standalone stores");
    }

    /**
     * Toggles every interactive control and the footer spinner together; both outcome handlers
     * call it with false to end the busy state.
     */
    private void setBusy(boolean value) {
        busy = value;
        validate.setEnabled(!value);
        returnButton.setEnabled(!value);
        email.setEnabled(!value);
        password.setEnabled(!value);
        LoadingIndicator.setBusy(status, value);
    }

    private static String friendlyFailure(Exception failure) {
        var message = failure.getMessage();
        // Connection interruptions, empty messages and any message containing a 5xx code in
        // parentheses, e.g. "Server error (503)", get the generic retry text; every other message
        // is shown as it is.
        if (WorkspaceUi.connectionInterrupted(failure)
                || message == null || message.isBlank()
                || message.matches(".*\\(5\\d\\d\\).*")) {
            return "We couldn't verify your licence. Your saved store is still on this computer. Check your connection and retry validation.";
        }
        return message;
    }

    /**
     * Both cards share this rounded frame with a vertical BoxLayout, so children added through
     * Theme.add stack from top to bottom.
     */
    private static Theme.Rounded card(Color fill) {
        var card = new Theme.Rounded(
                fill, Theme.color(ColorToken.LICENCE_EDGE), 18);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(Theme.pad(14, 15));
        return card;
    }
    /**
     * Links the label to its input for accessibility and focus, and fixes the input at 42 pixels
     * tall while letting its width stretch with the column.
     */
    private static void field(
            JPanel parent, String text, JTextField input, String name) {
        var label = Theme.label(text, 11, Theme.INK, true);
        label.setLabelFor(input);
        Theme.add(parent, label);
        Theme.gap(parent, 5);
        input.setName(name);
        input.setPreferredSize(new Dimension(280, 42));
        input.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        Theme.add(parent, input);
    }

    /**
     * Repeated calls do nothing. It clears the password, stops the spinner and closes the
     * operations in the background, logging only a warning if that fails. A validation still
     * running finds closed set and skips its UI updates.
     */
    @Override public void close() {
        if (closed) return;
        closed = true;
        password.setText("");
        LoadingIndicator.setBusy(status, false);
        WorkspaceUi.background(() -> { operations.close(); return null; },
                ignored -> {},
                failure -> System.getLogger(getClass().getName())
                        .log(System.Logger.Level.WARNING,
                                "Standalone licence storage could not close cleanly."));
    }

}
