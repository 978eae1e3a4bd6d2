/*
 * Shows the local database's status and lets a staff member test the connection, export
 * diagnostics, reveal or rotate the application password and restart the server, all through
 * operations.action with the current admin session, the fixed revision and a path such as "/test"
 * or "/restart". The panel switches between three views, and render rebuilds the body for the
 * current view and then reapplies button states in controls. Each server call goes through run,
 * which allows one SwingWorker at a time, guards it with busy and turns authorization failures
 * into needsVerification. A one-second timer hides a revealed password after a minute and clears a
 * copied password from the clipboard after thirty seconds. close tears this down and may keep the
 * timer running to finish clearing the clipboard.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.connection.control.AdminAccessException;
import com.alnomex.desktop.connection.control.FixedCloudAdminAuthenticator;
import com.alnomex.desktop.connection.control.LanHostControlClient;
import com.alnomex.desktop.connection.control.NetworkAdminSession;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;
import com.sun.jna.platform.win32.KnownFolders;
import com.sun.jna.platform.win32.Shell32Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

final class NetworkDatabasePanel extends JPanel implements AutoCloseable {
    private enum View { OVERVIEW, VERIFY, CONFIRM }

    /**
     * Every status read and control action is sent through this, together with admin, revision and
     * a path.
     */
    private final NetworkDatabaseSetup.Operations operations;
    private final FixedCloudAdminAuthenticator authenticator;
    /**
     * Passed unchanged into every operations.action call.
     */
    private final long revision;
    /**
     * Run by leave after close, to take the user away from this panel.
     */
    private final Runnable dismiss;
    private final Clipboard clipboard;
    /**
     * Millisecond clock behind the reveal, clipboard and cleanup deadlines. The shorter
     * constructors supply System::currentTimeMillis.
     */
    private final LongSupplier time;

    private final JPanel body = Theme.panel(new BorderLayout());
    private final JTextArea feedback =
            AppFrame.connectionContext("");
    private final JTextField email = new JTextField();
    private final JButton reverify;
    private final JPasswordField staffPassword = new JPasswordField();
    private final JPasswordField password = new JPasswordField();
    /**
     * Holds a session created on the worker thread until done() adopts it, so that close() can
     * close one that is still being created.
     */
    private final AtomicReference<NetworkAdminSession> authenticating = new AtomicReference<>();
    /**
     * A Swing timer, so checkExpiry runs on the event thread, once every 1000 ms.
     */
    private final Timer expiry = new Timer(1000, event -> checkExpiry());
    /**
     * Replaced after each successful sign-in. Any call that gets here without an active session is
     * redirected to staff verification by allowed.
     */
    private NetworkAdminSession admin;
    /**
     * False for the session passed to the constructor and true once authenticate replaces it. Only
     * an owned session is closed here.
     */
    private boolean ownsAdmin;
    /**
     * True while a run worker is in flight. Nearly every action returns early while it is set.
     */
    private boolean busy;
    /**
     * Whether the credential controls are expanded in the overview.
     */
    private boolean advanced;
    /**
     * Set when the server reports maintenance_in_progress or when the outcome of a mutation could
     * not be confirmed. While set, mutate refuses to run and the password and restart buttons stay
     * disabled. Only a status read that reports no maintenance clears it.
     */
    private boolean readbackRequired;
    /**
     * Becomes true after the first status read ends, whether it succeeded or failed. When status
     * is null, this flag decides between showing "checking" and "unavailable".
     */
    private boolean checked;
    /**
     * Set when a call fails with an authorization error and cleared only by a successful
     * authenticate.
     */
    private boolean needsVerification;
    /**
     * Makes sure the expiry message is shown only once per session.
     */
    private boolean expiryNotified;
    /**
     * Volatile because the worker threads read it inside doInBackground and inside the
     * authentication task.
     */
    private volatile boolean closed;
    private SwingWorker<?, Void> worker;
    /**
     * The staff password handed to the authenticator. It is kept here so that close() can zero it
     * while sign-in is still running.
     */
    private char[] pendingPassword;
    /**
     * A private copy of the text this panel put on the clipboard. clearClipboard compares against
     * it so that it wipes only its own value.
     */
    private char[] clipboardSecret;
    /**
     * Zero means the password is hidden. Any other value is the time, in milliseconds, at which it
     * hides.
     */
    private long revealUntil;
    /**
     * The time at which the copied password is removed. After a failed attempt it is moved one
     * second ahead so the next try comes soon.
     */
    private long clipboardUntil;
    /**
     * Set only by close. Once this time passes, the timer stops even if the clipboard could never
     * be cleared.
     */
    private long cleanupUntil;
    /**
     * The last sanitized status reply from the server. It is null before the first read and after
     * a failed read.
     */
    private JsonNode status;
    private View view = View.OVERVIEW;
    /**
     * The action waiting for confirmation or verification: "/password", "/rotate-password",
     * "/restart", or "" when there is none.
     */
    private String intended = "";
    /**
     * Kept as UiText rather than a String so that refreshFeedback can render it again whenever the
     * LocalizedText binding calls back.
     */
    private UiText feedbackText = UiText.literal("");
    private boolean feedbackError;

    NetworkDatabasePanel(NetworkDatabaseSetup.Operations operations,
            FixedCloudAdminAuthenticator authenticator,
            NetworkAdminSession admin, long revision, Runnable dismiss) {
        // Uses the system clipboard. The next constructor in the chain adds the wall clock.
        this(operations, authenticator, admin, revision, dismiss,
                Toolkit.getDefaultToolkit().getSystemClipboard());
    }

    NetworkDatabasePanel(NetworkDatabaseSetup.Operations operations,
            FixedCloudAdminAuthenticator authenticator,
            NetworkAdminSession admin, long revision, Runnable dismiss,
            Clipboard clipboard) {
        this(operations, authenticator, admin, revision, dismiss, clipboard, System::currentTimeMillis);
    }

    NetworkDatabasePanel(NetworkDatabaseSetup.Operations operations,
            FixedCloudAdminAuthenticator authenticator,
            NetworkAdminSession admin, long revision, Runnable dismiss,
            Clipboard clipboard, LongSupplier time) {
        // Builds the heading, body and footer, wires the Escape shortcut, starts the timer and
        // then asks for the first status read.
        super(new BorderLayout(0, 12));
        this.operations = operations;
        this.authenticator = authenticator;
        this.admin = admin;
        this.revision = revision;
        this.dismiss = dismiss;
        this.clipboard = clipboard;
        this.time = time;
        setName("networkDatabase");
        setBackground(Theme.color(ColorToken.PAGE));
        JPanel heading = Theme.panel(new BorderLayout(12, 0));
        heading.add(NetworkCenterUi.title("computer", text("localDatabase"),
                text("networkCenterThisComputer"), "networkDatabaseTitle"), BorderLayout.CENTER);
        heading.add(button(text("networkCenter"), "databaseClose", false,
                this::leave), BorderLayout.EAST);
        add(bounded(heading), BorderLayout.NORTH);
        add(body, BorderLayout.CENTER);
        JPanel footer = Theme.panel(new BorderLayout(12, 0));
        feedback.setName("databaseFeedback");
        feedback.setVisible(false);
        LocalizedText.bind(feedback, "databaseFeedback", this::refreshFeedback);
        footer.add(LoadingIndicator.beside(feedback), BorderLayout.CENTER);
        reverify = button(text("verifyStaffAccess"), "databaseReverify", true,
                () -> verify(""));
        reverify.setVisible(false);
        footer.add(reverify, BorderLayout.EAST);
        add(bounded(footer), BorderLayout.SOUTH);
        email.setName("databaseStaffEmail");
        // The staff email field is prefilled from the session the panel was given.
        email.setText(admin.email());
        staffPassword.setName("databaseStaffPassword");
        staffPassword.addActionListener(event -> {
            // Enter in the password field signs in only while the verification view is showing.
            if (view == View.VERIFY) {
                authenticate();
            }
        });
        password.setName("databasePassword");
        // Read-only because it only displays a revealed password. An echo character of '\0' makes
        // the JPasswordField show its text as plain characters.
        password.setEditable(false);
        password.setEchoChar('\0');
        password.setFont(Theme.font(13, false));
        password.setPreferredSize(new Dimension(400, 40));
        password.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        WorkspaceUi.shortcut(this, "ESCAPE", "databaseEscape", () -> {
            // Escape leaves from the overview and goes back to the overview from the other views,
            // except while a call is running. back() follows the same rule.
            if (view == View.OVERVIEW) {
                leave();
            } else if (!busy) {
                overview();
            }
        });
        expiry.start();
        // refresh calls allowed(), so an inactive session opens the verification view here instead
        // of starting a status read. The empty success text keeps the feedback hidden when the
        // database reports healthy.
        render();
        refresh(UiText.literal(""), false);
    }

    private static JPanel bounded(JPanel content) {
        // Caps a strip at 1000 px wide and centers it within a full-width column.
        return bounded(content, 1000);
    }

    private static JPanel bounded(JPanel content, int maximum) {
        content.setMaximumSize(new Dimension(maximum, Integer.MAX_VALUE));
        content.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        JPanel column = Theme.column();
        column.add(content);
        return column;
    }

    private static UiText text(String suffix) { return UiText.key("desktop.networkDatabasePanel." + suffix); }
    private static UiText text(String suffix, Map<String, ?> arguments) { return UiText.key("desktop.networkDatabasePanel." + suffix, arguments); }
    private JButton button(UiText label, String name, boolean primary, Runnable action) {
        return NetworkCenterUi.action(label, name, primary, action);
    }

    private static JTextArea copy(UiText text) {
        return LocalizedText.copy(text, 13, Theme.color(ColorToken.TEXT_SECONDARY), false);
    }

    private void message(UiText text, boolean error) {
        feedbackText = text;
        feedbackError = error;
        refreshFeedback();
    }

    private void refreshFeedback() {
        String value = feedbackText.render();
        feedback.setText(value);
        feedback.setForeground(Theme.color(feedbackError ? ColorToken.DANGER : ColorToken.TEXT_SECONDARY));
        // A blank message hides the feedback area instead of leaving an empty gap.
        feedback.setVisible(!value.isBlank());
        revalidate();
        repaint();
    }

    private void render() {
        // Everything in the body is built again on each call, so the old buttons are discarded.
        // That is why controls() must run last, to set enabled states on the new buttons.
        JPanel form = Theme.column();
        if (view == View.VERIFY) verification(form);
        else if (view == View.CONFIRM) confirmation(form);
        else overviewBody(form);
        WorkspaceUi.WidthPanel content = new WorkspaceUi.WidthPanel();
        content.setBorder(Theme.pad(8, 12));
        // The overview may use up to 1000 px, while the verify and confirm cards are held to 620
        // px.
        content.add(bounded(form, view == View.OVERVIEW ? 1000 : 620), BorderLayout.NORTH);
        body.removeAll();
        body.add(Theme.scroll(content), BorderLayout.CENTER);
        body.revalidate();
        body.repaint();
        controls();
    }

    private void overviewBody(JPanel form) {
        JPanel summary = NetworkCenterUi.card();
        boolean healthy = status != null && status.path("healthy").asBoolean();
        boolean changing = status != null && status.path("maintenance_in_progress").asBoolean();
        JPanel heading = Theme.panel(new BorderLayout(12, 0));
        // Before the first read finishes, status is null and checked is false, so the card shows
        // "checking". After a failed read it shows "unavailable". With a status present, the
        // engine name becomes the title.
        UiText summaryTitle = status == null ? text(checked ? "databaseUnavailable" : "checkingDatabase") : engine();
        UiText summaryBadge = status == null
                ? text(checked ? "unavailable" : "checking")
                : text(changing ? "updating" : healthy ? "connected" : "needsAttention");
        heading.add(NetworkCenterUi.literal(summaryTitle, 17, ColorToken.TEXT_PRIMARY, true), BorderLayout.CENTER);
        heading.add(NetworkCenterUi.badge(summaryBadge, healthy && !changing), BorderLayout.EAST);
        Theme.add(summary, heading);
        Theme.gap(summary, 10);
        // When the status is missing after a check, the hint depends on whether the host is
        // managed by the app or runs as a background service.
        UiText descriptionText = status == null
                ? text(checked
                        ? operations.appManagedHost()
                                ? "reopenWorkstationThenTestTheDatabaseConnectionAgain"
                                : "checkTheStoreServerSBackgroundServiceThenTestThe"
                        : "readingTheInstalledDatabaseDetails")
                : text("store", Map.<String, Object>of(
                        "value1", status.path("store_id").asText(),
                        "value2", status.path("host").asText(),
                        "value3", status.path("port").asText(),
                        "value4", status.path("database").asText()));
        JTextArea description = copy(descriptionText);
        description.setName("databaseSummary");
        Theme.add(summary, description);
        // Server-supplied guidance is shown when present. Otherwise a generic hint appears.
        if (status != null && !healthy) {
            Theme.gap(summary, 8);
            String guidance = status.path("guidance").asText();
            Theme.add(summary, copy(guidance.isBlank()
                    ? text("theDatabaseIsUnavailableTestTheConnectionOrRestartThe")
                    : UiText.literal(guidance)));
        }
        if (changing) {
            Theme.gap(summary, 8);
            Theme.add(summary, copy(text("theServerIsUpdatingRefreshItsStatusBeforeStartingAnother")));
        }
        Theme.gap(summary, 12);
        JPanel tools = Theme.panel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        // Sends "/test" rather than a plain read and reports the result as the finished connection
        // test.
        tools.add(button(text("testConnection"), "databaseTest", false, () -> refresh(text("connectionTestFinished"), true)));
        tools.add(button(text("exportDiagnostics"), "databaseExport", false, this::export));
        Theme.add(summary, tools);
        Theme.add(form, summary);

        // The details, credential and maintenance cards are built only when a status reply is
        // held.
        if (status != null) {
            Theme.gap(form, 12);
            JPanel details = NetworkCenterUi.card();
            JPanel support = Theme.column();
            Theme.add(details, NetworkCenterUi.literal(text("managedConnection"), 14, ColorToken.TEXT_PRIMARY, true));
            Theme.gap(details, 10);
            detail(details, text("applicationUser"), UiText.literal(status.path("application_user").asText()));
            detail(details, text("dataFolder"), UiText.literal(status.path("data_directory").asText()));
            detail(details, text("schemaVersion"), status.hasNonNull("schema_version")
                    ? UiText.literal(status.path("schema_version").asText())
                    : text("unavailable"));
            detail(details, text("serverId"), UiText.literal(status.path("server_id").asText()));
            if (status.has("service_name")) {
                detail(details, text(operations.appManagedHost() ? "runsWith" : "backgroundService"),
                        UiText.literal(status.path("service_name").asText()));
            }
            if (status.has("database_stage")) {
                detail(details, text("startupStep"), stage(status.path("database_stage").asText()));
            }
            if (status.path("last_failure").isObject()) {
                Theme.gap(details, 4);
                JLabel failureHeading = NetworkCenterUi.literal(
                        text("failureDetails"), 12, ColorToken.DANGER, true);
                failureHeading.setName("databaseFailureDetails");
                Theme.add(details, failureHeading);
                Theme.gap(details, 6);
                // For each cause, a message is shown if present, otherwise the SQL state with its
                // vendor code, otherwise only the exception type.
                for (JsonNode cause : status.path("last_failure").path("causes")) {
                    if (cause.has("message")) {
                        Theme.add(details, copy(UiText.literal(cause.path("message").asText())));
                    } else if (cause.has("sql_state")) {
                        Theme.add(details, copy(text("sqlStateMysqlError", Map.<String, Object>of(
                                "value1", cause.path("sql_state").asText(),
                                "value2", cause.path("vendor_code").asText()))));
                    } else {
                        Theme.add(details, copy(UiText.literal(cause.path("type").asText())));
                    }
                }
            }
            Theme.gap(details, 5);
            Theme.add(details, copy(text(status.path("data_file_encryption").asBoolean()
                    ? "databaseFilesAreEncryptedKeepBackupsProtected"
                    : "databaseFilesUsePrivateStorageDiskEncryptionMustBeEnabled")));

            JPanel credentials = NetworkCenterUi.card();
            Theme.add(credentials, NetworkCenterUi.literal(text("applicationCredentials"), 14, ColorToken.TEXT_PRIMARY, true));
            Theme.gap(credentials, 8);
            Theme.add(credentials, copy(text("verifyYourStaffAccountToViewOrRotateTheApplication")));
            Theme.gap(credentials, 12);
            JPanel toggle = Theme.panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            toggle.add(button(text(advanced ? "hideControls" : "manageCredentials"), "databaseAdvanced", false,
                    () -> {
                        // Collapsing the controls also hides any revealed password and tries to
                        // clear the copied one.
                        advanced = !advanced;
                        if (!advanced) clearReveal();
                        render();
                    }));
            Theme.add(credentials, toggle);

            if (advanced) {
                Theme.gap(credentials, 10);
                // A reveal in progress swaps the reveal button for the visible password, plus copy
                // and hide buttons.
                if (revealUntil > 0) {
                    Theme.add(credentials, password);
                    Theme.gap(credentials, 8);
                    JPanel actions = Theme.panel(new GridLayout(1, 2, 8, 0));
                    actions.add(button(text("copyPassword"), "databaseCopyPassword", false, this::copyPassword));
                    actions.add(button(text("hidePassword"), "databaseHidePassword", false, () -> {
                        clearReveal();
                        render();
                    }));
                    Theme.add(credentials, actions);
                    Theme.gap(credentials, 8);
                    JPanel rotation = Theme.panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                    rotation.add(button(text("rotatePassword"), "databaseRotate", false,
                            () -> confirm("/rotate-password")));
                    Theme.add(credentials, rotation);
                } else {
                    JPanel actions = Theme.panel(new GridLayout(1, 2, 8, 0));
                    actions.add(button(text("revealPassword"), "databaseReveal", false,
                            () -> verify("/password")));
                    actions.add(button(text("rotatePassword"), "databaseRotate", false,
                            () -> confirm("/rotate-password")));
                    Theme.add(credentials, actions);
                }
            }
            Theme.add(support, credentials);
            Theme.gap(support, 12);
            JPanel maintenance = NetworkCenterUi.card();
            Theme.add(maintenance, NetworkCenterUi.literal(
                    text("serverMaintenance"), 14, ColorToken.TEXT_PRIMARY, true));
            Theme.gap(maintenance, 8);
            Theme.add(maintenance, copy(text(
                    "restartIfTheDatabaseConnectionNeedsAttentionOrderingPausesBriefly")));
            Theme.gap(maintenance, 12);
            JPanel action = Theme.panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            action.add(button(text("restartServer"), "databaseRestart", false,
                    () -> confirm("/restart")));
            Theme.add(maintenance, action);
            Theme.add(support, maintenance);
            // Columns decides from its own width whether details and support sit side by side or
            // stacked.
            Theme.add(form, new Columns(details, support));
        }
    }

    /**
     * Lays out two panels side by side when the panel is at least 940 px wide, with a 0.58 to 0.42
     * split and a 12 px gap, and stacks them below that width.
     */
    private static final class Columns extends JPanel {
        private final JPanel details;
        private final JPanel support;
        private final JPanel detailsSlot;
        private final JPanel supportSlot;
        private boolean paired;

        Columns(JPanel details, JPanel support) {
            super(new GridBagLayout());
            setName("databaseColumns");
            setOpaque(false);
            this.details = details;
            this.support = support;
            detailsSlot = slot(details, "databaseDetailsColumn");
            supportSlot = slot(support, "databaseSupportColumn");
            arrange(false);
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent event) {
                    // Rearranges only when the mode actually flips, so ordinary resizes within one
                    // mode do nothing.
                    boolean next = getWidth() >= 940;
                    if (next != Columns.this.paired) arrange(next);
                }
            });
        }

        private void arrange(boolean wide) {
            paired = wide;
            // All children are removed and added again with fresh constraints, because the same
            // slots move between grid cells.
            removeAll();
            GridBagConstraints left = new GridBagConstraints();
            left.gridx = 0;
            left.gridy = 0;
            left.weightx = paired ? 0.58 : 1;
            left.anchor = GridBagConstraints.NORTHWEST;
            left.fill = GridBagConstraints.HORIZONTAL;
            add(detailsSlot, left);
            GridBagConstraints right = (GridBagConstraints) left.clone();
            // When stacked, the support column moves to row 1 of column 0 with a 12 px top inset
            // instead of a left one.
            right.gridx = paired ? 1 : 0;
            right.gridy = paired ? 0 : 1;
            right.weightx = paired ? 0.42 : 1;
            right.insets = paired ? new Insets(0, 12, 0, 0) : new Insets(12, 0, 0, 0);
            add(supportSlot, right);
            revalidate();
            repaint();
        }

        // A zero preferred width lets the column weights alone decide the split.
        private static JPanel slot(JPanel content, String name) {
            JPanel slot = new JPanel(new BorderLayout()) {
                @Override
                public Dimension getPreferredSize() {
                    Dimension size = super.getPreferredSize();
                    return new Dimension(0, size.height);
                }

                @Override
                public Dimension getMinimumSize() {
                    Dimension size = super.getMinimumSize();
                    return new Dimension(0, size.height);
                }
            };
            slot.setName(name);
            slot.setOpaque(false);
            slot.add(content);
            return slot;
        }
    }

    private UiText engine() {
        return switch (status.path("engine").asText()) {
            // Missing versions default to an empty string, so the title reads "MySQL " with a
            // trailing space rather than "null".
            case "MYSQL" -> UiText.literal("MySQL " + status.path("version").asText(""));
            case "H2" -> text("h2DevelopmentDatabase");
            default -> text("localDatabase");
        };
    }

    private static UiText stage(String value) {
        // Maps the server's startup stage names to text keys. Any stage not listed here is shown
        // as "starting".
        return text(switch (value) {
            case "ready" -> "ready";
            case "opening_database" -> "openingDatabase";
            case "validating_store" -> "checkingStoreSetup";
            case "starting_business" -> "startingStoreServices";
            case "starting_lan" -> "startingLanAccess";
            default -> "starting";
        });
    }

    private static void detail(JPanel form, UiText label, UiText value) {
        JPanel row = Theme.panel(new BorderLayout(12, 0));
        JLabel caption = NetworkCenterUi.literal(label, 12, ColorToken.TEXT_MUTED, false);
        caption.putClientProperty("databaseDetailCaption", Boolean.TRUE);
        // A fixed caption width of 175 px keeps every value lined up in the same column.
        caption.setPreferredSize(new Dimension(175, caption.getPreferredSize().height));
        row.add(caption, BorderLayout.WEST);
        row.add(copy(value), BorderLayout.CENTER);
        Theme.add(form, row);
        Theme.gap(form, 8);
    }

    private void confirmation(JPanel form) {
        JPanel card = NetworkCenterUi.card();
        // Any action other than rotation is treated as a restart by this view.
        boolean rotate = intended.equals("/rotate-password");
        Theme.add(card, NetworkCenterUi.literal(
                text(rotate ? "rotateApplicationPassword" : "restartTheStoreServer"),
                18, ColorToken.TEXT_PRIMARY, true));
        Theme.gap(card, 12);
        Theme.add(card, copy(text(rotate
                ? "alnomexWillGenerateAndSaveANewApplicationPasswordExisting"
                : "orderingWillPauseBrieflyOnThisComputerAndConnectedWorkstations")));
        Theme.gap(card, 16);
        JPanel actions = Theme.panel(new GridLayout(1, 2, 8, 0));
        actions.add(button(text("cancel"), "databaseCancel", false, this::overview));
        actions.add(button(text(rotate ? "continue" : "restartServer"), "databaseConfirm", true, () -> {
            // Rotation goes on to staff verification, and authenticate runs the mutation once
            // sign-in succeeds. Restart is sent at once with the current session.
            if (rotate) verify(intended);
            else mutate(intended);
        }));
        Theme.add(card, actions);
        Theme.add(form, card);
    }

    private void verification(JPanel form) {
        JPanel card = NetworkCenterUi.card();
        Theme.add(card, NetworkCenterUi.title("lock",
                text("verifyStaffAccess"),
                text(intended.equals("/password") ? "revealTheApplicationPassword"
                        : intended.equals("/rotate-password")
                        ? "rotateTheApplicationPassword"
                        : "continueDatabaseManagement"),
                "networkDatabaseVerificationTitle"));
        Theme.gap(card, 12);
        Theme.add(card, copy(text("signInOnlineWithYourAlnomexStaffAccount")));
        Theme.gap(card, 12);
        field(card, text("email"), email);
        field(card, text("password"), staffPassword);
        JPanel actions = Theme.panel(new GridLayout(1, 2, 8, 0));
        actions.add(button(text("cancel"), "databaseCancel", false, this::overview));
        actions.add(button(text("verifyAndContinue"), "databaseVerify", true, this::authenticate));
        Theme.add(card, actions);
        Theme.add(form, card);
    }

    private static void field(JPanel form, UiText label, JComponent input) {
        Theme.add(form, LocalizedText.text(Theme.label("", 12, Theme.INK, true), label));
        Theme.gap(form, 7);
        // Each input gets a fixed height of 44 px and may stretch to any width.
        input.setPreferredSize(new Dimension(360, 44));
        input.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        Theme.add(form, input);
        Theme.gap(form, 15);
    }

    private void confirm(String action) {
        // If the session cannot be used, allowed() has already switched to verification and
        // dropped this action.
        if (!allowed()) return;
        clearReveal();
        intended = action;
        view = View.CONFIRM;
        message(UiText.literal(""), false);
        render();
    }

    /**
     * Not guarded by allowed(), since verification must still be reachable when the session has
     * expired. Any revealed password is hidden first.
     */
    private void verify(String action) {
        if (busy || closed) return;
        clearReveal();
        intended = action;
        staffPassword.setText("");
        view = View.VERIFY;
        message(UiText.literal(""), false);
        render();
        // Focus is requested later because render has just replaced the components, and the field
        // has to be laid out before it can take focus.
        SwingUtilities.invokeLater(staffPassword::requestFocusInWindow);
    }

    /**
     * Clears the pending action and the staff password, then returns to the overview.
     */
    private void overview() {
        if (busy || closed) return;
        staffPassword.setText("");
        view = View.OVERVIEW;
        intended = "";
        message(UiText.literal(""), false);
        render();
    }

    /**
     * Returns true only when no verification is pending and the session is active. Otherwise it
     * opens the verification view with no intended action, as a side effect, and returns false.
     */
    private boolean allowed() {
        if (busy || closed) return false;
        if (!needsVerification && admin.active()) return true;
        verify("");
        return false;
    }

    private void authenticate() {
        if (busy || closed) return;
        String address = email.getText().trim();
        // The field is cleared at once so the password stays only in this array. An empty entry is
        // zeroed and rejected without contacting the server.
        char[] secret = staffPassword.getPassword();
        staffPassword.setText("");
        if (address.isBlank() || secret.length == 0) {
            Arrays.fill(secret, '\0');
            message(text("enterYourStaffEmailAndPassword"), true);
            return;
        }
        pendingPassword = secret;
        run(() -> {
            // Published to authenticating before the closed check. If the panel closed while
            // signing in, the session is dropped and closed here, because done() will not adopt
            // it.
            NetworkAdminSession fresh = authenticator.authenticate(address, secret);
            authenticating.set(fresh);
            if (closed) {
                authenticating.compareAndSet(fresh, null);
                fresh.close();
            }
            return fresh;
        }, fresh -> {
            pendingPassword = null;
            authenticating.compareAndSet(fresh, null);
            // Only a session created by this panel is closed. The one passed in belongs to the
            // caller.
            if (ownsAdmin) admin.close();
            admin = fresh;
            ownsAdmin = true;
            needsVerification = false;
            expiryNotified = false;
            // intended is copied and then reset before render, so the overview is drawn without
            // the pending action. busy is already false, so the follow-up call below can start its
            // own worker.
            String action = intended;
            view = View.OVERVIEW;
            intended = "";
            render();
            if (action.equals("/password")) reveal();
            else if (action.equals("/rotate-password")) mutate(action);
            else refresh(text("staffAccessVerified"), false);
        }, failure -> {
            pendingPassword = null;
            message(safe(failure), true);
        });
    }

    private void refresh(UiText success, boolean test) {
        if (!allowed()) return;
        clearReveal();
        // A plain read uses the path "", and a connection test uses "/test".
        run(() -> operations.action(admin, revision, test ? "/test" : ""), data -> {
            checked = true;
            status = NetworkDatabaseSetup.sanitized(data);
            readbackRequired = status.path("maintenance_in_progress").asBoolean();
            render();
            // An unhealthy reply is reported in normal colour, while the status card shows the
            // details.
            message(status.path("healthy").asBoolean()
                    ? success
                    : text("theDatabaseConnectionNeedsAttention"), false);
        }, failure -> {
            checked = true;
            // Clearing status together with checked being true makes the overview show its
            // "unavailable" state.
            status = null;
            message(safe(failure), true);
            render();
        });
    }

    private void reveal() {
        if (!allowed()) return;
        run(() -> operations.action(admin, revision, "/password"), data -> {
            // The value is read first, and then the password field is removed from the reply
            // object.
            String value = data.path("password").asText();
            scrub(data);
            // Accepts only exactly 64 lowercase hex characters, and only while the session is
            // still active. Anything else hides the reveal area and asks for a new sign-in.
            if (!value.matches("[a-f0-9]{64}") || !admin.active()) {
                clearReveal();
                message(text("theApplicationPasswordCouldNotBeVerifiedSignInAgain"), true);
                return;
            }
            password.setText(value);
            // For example, a reveal at time 1,000,000 sets a deadline of 1,060,000, and the first
            // checkExpiry tick at or after that moment hides the password.
            revealUntil = time.getAsLong() + 60_000;
            advanced = true;
            render();
            message(text("passwordHidesAutomaticallyAfterOneMinute"), false);
        }, failure -> {
            clearReveal();
            message(safe(failure), true);
        });
    }

    private void mutate(String action) {
        // Refused while an earlier mutation's outcome is still unconfirmed.
        if (!allowed() || readbackRequired) return;
        clearReveal();
        // Returns to the overview before the call, so progress and results appear there.
        view = View.OVERVIEW;
        render();
        run(() -> operations.action(admin, revision, action), data -> {
            status = NetworkDatabaseSetup.sanitized(data);
            readbackRequired = status.path("maintenance_in_progress").asBoolean();
            render();
            message(action.equals("/restart")
                    ? text("serverRestartFinishedCheckTheConnectionStatusAbove")
                    : text("applicationPasswordRotatedAlnomexHasSavedTheNewPassword"), false);
        }, failure -> {
            // When a mutation fails, the server may or may not have applied it. Further changes
            // are therefore blocked until a status read says otherwise.
            readbackRequired = true;
            message(text("theActionWasnTConfirmedCheckingTheServerSCurrent"), true);
            // Without a usable session the status cannot be read back, so the user is sent to
            // verify and then test.
            if (!admin.active() || needsVerification) {
                render();
                message(text("verifyStaffAccessThenTestTheConnectionBeforeTryingAnother"), true);
                return;
            }
            // This second run can start because done() cleared busy before it called this failure
            // handler. It replaces the provisional message with one based on the current status.
            run(() -> operations.action(admin, revision, ""), data -> {
                status = NetworkDatabaseSetup.sanitized(data);
                readbackRequired = status.path("maintenance_in_progress").asBoolean();
                render();
                message(readbackRequired
                        ? text("theServerIsStillUpdatingTestTheConnectionAgainShortly")
                        : action.equals("/restart")
                                ? text("theRestartReplyWasInterruptedCurrentStatusIsShownAbove")
                                : text("theReplyWasInterruptedCurrentStatusIsShownAboveVerify"), true);
            }, readbackFailure -> {
                // readbackRequired stays true here, so another change stays blocked until a later
                // refresh reads a status without maintenance in progress.
                checked = true;
                status = null;
                render();
                message(text("statusIsUnavailableTestTheConnectionBeforeTryingAnotherChange"), true);
            });
        });
    }

    private void export() {
        if (!allowed()) return;
        run(() -> {
            // Every step, from fetching the diagnostics to writing the file, runs on the worker
            // thread.
            ObjectNode data = NetworkDatabaseSetup.diagnostics(operations.action(admin, revision, "/export"));
            Path directory = downloads();
            Files.createDirectories(directory);
            // A random UUID in the name, together with CREATE_NEW, means a new file is written and
            // an existing one is never overwritten.
            Path file = directory.resolve("AlnoMex-database-diagnostics-"
                    + UUID.randomUUID() + ".json");
            Files.write(file, Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(data),
                    StandardOpenOption.CREATE_NEW);
            return file;
        }, file -> message(text("diagnosticsSavedInDownloads",
                Map.of("value1", file.getFileName().toString())), false),
                failure -> message(text("diagnosticsCouldnTBeSavedCheckTheServerConnectionAnd"), true));
    }

    private static Path downloads() {
        if (System.getProperty("os.name", "").startsWith("Windows")) {
            try {
                // On Windows, the shell's known Downloads folder is asked for. Any runtime failure
                // or blank answer falls back to Downloads under user.home.
                String path = Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_Downloads);
                if (path != null && !path.isBlank()) return Path.of(path);
            } catch (RuntimeException ignored) {
            }
        }
        return Path.of(System.getProperty("user.home"), "Downloads");
    }

    private void copyPassword() {
        // Copying works only while a reveal is current and the session is active.
        if (busy || closed || !admin.active() || revealUntil <= time.getAsLong()) return;
        // Any earlier copy is removed from the clipboard before the new one goes on, but only if
        // the clipboard still holds it.
        clearClipboard();
        char[] secret = password.getPassword();
        try {
            clipboard.setContents(new StringSelection(new String(secret)), null);
            // The old copy is zeroed before the new copy is stored, so only one copy is held at a
            // time.
            forgetClipboard();
            clipboardSecret = secret.clone();
            clipboardUntil = time.getAsLong() + 30_000;
            message(text("copiedClipboardClearsAfter30SecondsUnlessYouCopySomething"), false);
        } catch (IllegalStateException unavailable) {
            message(text("theClipboardIsBusyTryCopyingAgain"), true);
        } finally {
            // The local array is always zeroed. Only the clone kept in clipboardSecret survives.
            Arrays.fill(secret, '\0');
        }
    }

    /**
     * Empties the clipboard only when it still holds exactly the copied password, so text the user
     * copied afterwards is left alone.
     */
    private void clearClipboard() {
        if (clipboardSecret == null) return;
        try {
            if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                char[] current = ((String) clipboard.getData(DataFlavor.stringFlavor)).toCharArray();
                try {
                    if (Arrays.equals(current, clipboardSecret)) {
                        clipboard.setContents(new StringSelection(""), null);
                    }
                } finally {
                    Arrays.fill(current, '\0');
                }
            }
        } catch (Exception unavailable) {
            clipboardUntil = time.getAsLong() + 1_000;
            return;
        }
        // This point is reached after the clipboard was emptied or after it no longer held this
        // panel's password. Either way the copy can be dropped.
        forgetClipboard();
    }

    private void forgetClipboard() {
        if (clipboardSecret == null) return;
        Arrays.fill(clipboardSecret, '\0');
        clipboardSecret = null;
        clipboardUntil = 0;
    }

    /**
     * Hides the password and tries to clear the copied one too.
     */
    private void clearReveal() {
        password.setText("");
        revealUntil = 0;
        clearClipboard();
    }

    void checkExpiry() {
        long now = time.getAsLong();
        // After close, the timer keeps trying to clear the clipboard. It stops once that succeeds
        // or once cleanupUntil passes.
        if (closed) {
            clearClipboard();
            if (clipboardSecret == null || now >= cleanupUntil) {
                forgetClipboard();
                expiry.stop();
            }
            return;
        }
        if (clipboardSecret != null && now >= clipboardUntil) clearClipboard();
        // The reveal ends when its deadline passes or when the session stops being active,
        // whichever comes first.
        if (revealUntil > 0 && (now >= revealUntil || !admin.active())) {
            clearReveal();
            render();
            message(text("passwordHiddenVerifyStaffAccessToRevealItAgain"), false);
        }
        // Waits while a call is in flight. run's done() reapplies the controls anyway, and it
        // flags needsVerification if that call was refused.
        if (!admin.active() && !busy) {
            clearReveal();
            if (!expiryNotified) {
                expiryNotified = true;
                message(text("staffAccessHasExpiredVerifyYourAccountToContinue"), true);
            }
            controls();
        }
    }

    private JButton findButton(String name) { return findButton(this, name); }
    /**
     * Searches depth-first and returns the first button with a matching name, or null when none is
     * shown in the current view.
     */
    private static JButton findButton(Container root, String name) {
        for (Component child : root.getComponents()) {
            if (child instanceof JButton button && name.equals(button.getName())) return button;
            if (child instanceof Container nested) {
                JButton found = findButton(nested, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void controls() {
        reverify.setVisible(view == View.OVERVIEW && (needsVerification || !admin.active()));
        // Everything in the body is first switched on or off as a whole. The named buttons below
        // then get their own rules.
        setEnabled(body, !busy);
        boolean active = admin.active() && !needsVerification;
        enable("databaseTest", !busy && active);
        enable("databaseExport", !busy && active);
        enable("databaseAdvanced", !busy);
        // Password actions need the server to offer them and no unconfirmed mutation to be
        // pending.
        boolean passwordAvailable = status != null
                && status.path("password_management_available").asBoolean()
                && !readbackRequired;
        enable("databaseReveal", !busy && active && passwordAvailable);
        enable("databaseRotate", !busy && active && passwordAvailable);
        enable("databaseRestart", !busy && active && !readbackRequired
                && status != null && status.path("restart_available").asBoolean());
        // The close button lives in the heading rather than the body, so it needs its own rule.
        enable("databaseClose", !busy);
        enable("databaseCopyPassword", !busy && active);
        enable("databaseReverify", !busy);
    }

    private void enable(String name, boolean value) {
        JButton found = findButton(name);
        if (found != null) found.setEnabled(value);
    }

    private static void setEnabled(Container root, boolean value) {
        for (Component child : root.getComponents()) {
            child.setEnabled(value);
            if (child instanceof Container nested) setEnabled(nested, value);
        }
    }

    /**
     * Only one task runs at a time. A call made while busy or closed is ignored, and none of its
     * callbacks run.
     */
    private <T> void run(Callable<T> task, Consumer<T> success, Consumer<Exception> failure) {
        if (closed || busy) return;
        busy = true;
        controls();
        Runnable stop = LoadingIndicator.start(feedback);
        worker = new SwingWorker<T, Void>() {
            @Override protected T doInBackground() throws Exception {
                T result = task.call();
                // If the panel closed during the task, a new session is closed and any password is
                // removed from the reply before it is returned.
                if (closed) {
                    if (result instanceof NetworkAdminSession session) session.close();
                    if (result instanceof JsonNode json) scrub(json);
                }
                return result;
            }
            @Override protected void done() {
                stop.run();
                // When closed, the result is disposed of again and no callback runs. busy also
                // stays set, which keeps every action blocked.
                if (closed) {
                    try {
                        Object result = get();
                        if (result instanceof JsonNode json) scrub(json);
                        if (result instanceof NetworkAdminSession session) session.close();
                    } catch (Exception ignored) {
                    }
                    return;
                }
                worker = null;
                // busy is cleared before the callbacks run, so a callback can start the next task,
                // as mutate's read-back does.
                busy = false;
                controls();
                try {
                    success.accept(get());
                } catch (Exception problem) {
                    // Exceptions thrown by get() arrive wrapped, so the cause is handed to the
                    // failure callback instead.
                    Throwable cause = problem.getCause();
                    Exception actual = cause instanceof Exception exception ? exception : problem;
                    // An AdminAccessException, or guidance carrying HTTP 401 or 403, means the
                    // session was refused. Verification is then required and any revealed password
                    // is hidden before the caller's handler runs.
                    if (actual instanceof AdminAccessException
                            || actual instanceof LanHostControlClient.Guidance guidance
                            && (guidance.status() == HttpURLConnection.HTTP_UNAUTHORIZED
                            || guidance.status() == HttpURLConnection.HTTP_FORBIDDEN)) {
                        needsVerification = true;
                        clearReveal();
                        render();
                    }
                    failure.accept(actual);
                }
            }
        };
        worker.execute();
    }

    private static void scrub(JsonNode data) {
        // Only a "password" field at the top level of an object reply is removed.
        if (data instanceof ObjectNode object) object.remove("password");
    }

    /**
     * Known access and guidance failures carry their own text. Anything else is shown with a
     * generic message, so raw exception text never reaches the user.
     */
    private static UiText safe(Exception failure) {
        if (failure instanceof AdminAccessException adminAccessFailure) return adminAccessFailure.uiText();
        if (failure instanceof LanHostControlClient.Guidance guidanceFailure) return guidanceFailure.uiText();
        return text("weCouldnTReachTheDatabaseControlsCheckTheServer");
    }

    /**
     * Leaving is refused while a call is running. Otherwise the panel is closed before dismiss
     * runs.
     */
    private void leave() { if (busy) return; close(); dismiss.run(); }
    boolean canLeave() { return !busy; }
    void back() { if (view == View.OVERVIEW) leave(); else if (!busy) overview(); }

    /**
     * Running it again does nothing. closed is set first so that a running worker and the
     * authentication task can see it.
     */
    @Override public void close() {
        if (closed) return;
        closed = true;
        expiry.stop();
        // Cancels with interruption, and done() then takes the closed branch without running
        // callbacks.
        if (worker != null) worker.cancel(true);
        if (pendingPassword != null) {
            Arrays.fill(pendingPassword, '\0');
            pendingPassword = null;
        }
        // A session still being created by authenticate is closed here and will not be adopted
        // later.
        NetworkAdminSession abandoned = authenticating.getAndSet(null);
        if (abandoned != null) abandoned.close();
        staffPassword.setText("");
        clearReveal();
        if (ownsAdmin) admin.close();
        // clearReveal has just tried to clear the clipboard. If a copy is still held, the timer is
        // restarted to keep trying for up to 30 seconds more.
        if (clipboardSecret != null) {
            cleanupUntil = time.getAsLong() + 30_000;
            expiry.start();
        }
    }
}
