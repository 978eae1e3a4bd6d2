/*
 * Swing panel that lets staff change where this workstation connects, but only after a staff
 * sign-in. From there it offers the cloud, a manually entered local server, a pairing request to
 * another computer's store server, or management of this computer as the store server. Every
 * background step goes through run(), which sets busy, runs the work on a SwingWorker and hands
 * the result back on the event thread; a request counter drops results that arrive after a newer
 * call or after close(). After each state change, controls() recomputes captions and which buttons
 * and fields are enabled from the shared flags. A one-second timer polls a waiting pairing request
 * and discards a connection test once it is no longer current. close() has to run before the panel
 * is dropped, because it wipes the pending password and closes any admin or pairing session still
 * held.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.connection.config.ConnectionAdministration;
import com.alnomex.desktop.connection.config.ConnectionConfigurationException;
import com.alnomex.desktop.connection.config.ConnectionDeployment;
import com.alnomex.desktop.connection.config.ConnectionProfile;
import com.alnomex.desktop.connection.config.ConnectionProfileRepository;
import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.connection.control.AdminAccessException;
import com.alnomex.desktop.connection.control.AppAdminStoreModeClient;
import com.alnomex.desktop.connection.control.FixedCloudAdminAuthenticator;
import com.alnomex.desktop.connection.control.LanHostControlClient;
import com.alnomex.desktop.connection.control.NetworkAdminSession;
import com.alnomex.desktop.connection.probe.ConnectionProbeException;
import com.alnomex.desktop.shared.i18n.LanguageControl;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.AppearanceSwitchButton;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.net.URI;
import java.time.Clock;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.DefaultCaret;

/** Unlocks ordinary workstation setup only after a server administrator proves access to the trusted cloud store. */
final class NetworkCenter extends JPanel implements AutoCloseable {
    /**
     * One row of the paired-workstation list, built from the host status JSON and passed to the
     * rename and revoke actions. The toString text is fixed English; the rows on screen build
     * their own localized status line.
     */
    private record PairedWorkstation(UUID id, String name, boolean revoked) {
        @Override
        public String toString() {
            return name + " · " + WorkstationName.shortId(id) + (revoked ? " · Access removed" : " · Allowed");
        }
    }

    /**
     * Reads the saved profile, tests a target to produce a Candidate, and applies a current
     * Candidate with the admin session.
     */
    private final ConnectionAdministration administration;
    private final FixedCloudAdminAuthenticator authenticator;
    /**
     * Its requireClear() is called in the background before every change, and it is also handed to
     * administration.apply, so an outstanding recovery item stops a save.
     */
    private final ConnectionChangeGuard pending;
    /**
     * Runs when the user leaves without any save having been attempted; reopen is used instead
     * after a successful apply or when saveAttempted is set.
     */
    private final Runnable returned;
    private final Runnable reopen;
    /**
     * Receives true when a save or host change starts and false when it ends, on both success and
     * failure, so the owner can track that a write is in progress.
     */
    private final Consumer<Boolean> committing;
    /**
     * When null, the "Local server" choice shows the manual server fields instead of the pairing
     * request, and host management is never offered.
     */
    private final LanConnectionSetup.Operations lan;
    /**
     * May be null, in which case databaseAvailable() is false and no database button is shown.
     */
    private final NetworkDatabaseSetup.Operations database;
    /**
     * While the database panel replaces the body, these hold the body component, the footer
     * visibility and the root default button, so returnFromDatabase can put them back.
     */
    private NetworkDatabasePanel databasePanel;
    private Component databaseReturnBody;
    private boolean databaseReturnFooter;
    private JButton databaseReturnDefault;

    private final JPanel body = Theme.panel(new BorderLayout());
    private final JPanel footer = Theme.panel(new BorderLayout());
    /**
     * A single feedback area serves the sign-in card, the editor and the host page. Each rebuild
     * adds it to the new layout, and Swing then removes it from the old parent.
     */
    private final JTextArea feedback = AppFrame.connectionContext("");
    /**
     * Kept as UiText rather than a rendered string so refreshFeedback can render it again in the
     * new language when the locale changes.
     */
    private UiText feedbackText = UiText.literal("");
    private boolean feedbackError;

    private final JTextField staffEmail = field("networkStaffEmail");
    private final JTextField name = field("networkServerName");
    private final JTextField origin = field("networkServerOrigin");
    private final JTextField host = field("networkServerId");
    private final JTextField store = field("networkStoreId");
    private final JTextField pin = field("networkCertificate");
    /**
     * Read as a char array and cleared as soon as authenticate() takes its contents.
     */
    private final JPasswordField staffPassword = new JPasswordField();
    private final JComboBox<String> lanAddress = new JComboBox<>();
    private final JTextField workstationName = field("networkWorkstationName");
    /**
     * Index 0 keeps the editor and index 1 opens the host view; the designation listener maps
     * these indexes directly.
     */
    private final JComboBox<String> designation = new JComboBox<>(new String[] { "Workstation", "Server" });
    /**
     * Starts as a random id. It is replaced by the saved profile's terminal id whenever a profile
     * is read, and it is the id sent with a pairing request and used for the suggested workstation
     * name.
     */
    private UUID requestTerminal = UUID.randomUUID();
    /**
     * Hold the open pairing session and its latest reply together. clearPairing() resets both, and
     * accessRequest != null is what locks the join fields and switches the editor to the request
     * view.
     */
    private LanPairing.Session accessSession;
    private LanPairing.Request accessRequest;
    /**
     * Wall-clock milliseconds before which checkExpiry will not poll. It is set 4000 ms ahead
     * after a request or poll and 10000 ms ahead after a failed poll.
     */
    private long nextPoll;
    /**
     * Keyed by pending request id so edits to a requested name survive the hostBody rebuilds;
     * decide() removes the entry after a successful decision.
     */
    private final Map<UUID, String> requestNameDrafts = new HashMap<>();
    /**
     * Null while the host is being inspected. hostInspectionFailed tells a failed inspection apart
     * from one still in progress, so hostBody can pick the right status text.
     */
    private LanConnectionSetup.Host localHost;
    private boolean hostView;
    private boolean hostInspectionFailed;
    /**
     * Host-view sub-mode for changing the server's network address. Back leaves this mode before
     * leaving the host view.
     */
    private boolean maintaining;
    /**
     * Set when the connection kind changes and consumed by redrawKind, so the editor is rebuilt
     * only after the combo popup has closed.
     */
    private boolean kindChangePending;
    /**
     * Index 0 is the cloud and index 1 a local server; the rest of the class tests these indexes
     * directly.
     */
    private final JComboBox<String> kind = new JComboBox<>(new String[] { "Cloud", "Local server" });
    private final JCheckBox confirmed = new JCheckBox();
    private final JButton back;
    private final JButton primary;
    private final JButton test;
    /**
     * Fires once a second on the event thread; close() stops it.
     */
    private final Timer expiry = new Timer(1000, event -> checkExpiry());

    /**
     * The signed-in staff session. authorized() checks that it is still active before each action
     * and returns to sign-in when it is not.
     */
    private NetworkAdminSession admin;
    /**
     * The result of a successful test. apply() accepts it only while
     * administration.current(candidate) holds, and any edit to the connection fields clears it.
     */
    private ConnectionAdministration.Candidate candidate;
    private Optional<ConnectionProfile> saved = Optional.empty();
    private SwingWorker<?, Void> worker;
    /**
     * Kept so close() can zero the password even while authentication is still running in the
     * background.
     */
    private char[] pendingPassword;
    /**
     * Hand-off slots between the background thread and close(): whichever side takes the session
     * out with getAndSet(null) is the one that closes it, so a session created after close() is
     * not left open.
     */
    private final AtomicReference<NetworkAdminSession> authenticatingSession = new AtomicReference<>();
    private final AtomicReference<LanPairing.Session> requestingSession = new AtomicReference<>();
    /**
     * volatile because the background lambdas read it off the event thread.
     */
    private volatile boolean closed;
    private boolean busy;
    private boolean editor;
    /**
     * True while a change is being written; close() and canLeave() refuse while it is set, and
     * back() ignores presses.
     */
    private boolean saving;
    /**
     * Once set, Back is labelled and acts as "reload workstation" and calls reopen instead of
     * returned.
     */
    private boolean saveAttempted;
    /**
     * Makes fill() run only on the first successful sign-in, so signing in again after an expired
     * session keeps the user's edits.
     */
    private boolean fieldsLoaded;
    /**
     * Generation counter. Each run() takes the next value and close() bumps it, so a worker whose
     * value no longer matches has its result thrown away.
     */
    private int request;
    /**
     * Incremented by replaceBody; a deferred scroll in refreshFeedback is skipped if the body was
     * rebuilt in the meantime.
     */
    private int bodyRevision;

    NetworkCenter(LocalStore local, Runnable returned, Runnable reopen,
            Consumer<Boolean> committing) {
        // Uses the production workstation platform.
        this(local, returned, reopen, committing, WorkstationPlatform.production());
    }

    NetworkCenter(LocalStore local, Runnable returned, Runnable reopen,
            Consumer<Boolean> committing, WorkstationPlatform platform) {
        // Builds the production collaborators: a profile repository over the local connection
        // database, a UTC system clock, and a change guard on the recovery directory.
        this(new ConnectionAdministration(new ConnectionProfileRepository(local.connectionDatabase(), Clock.systemUTC()),
                Clock.systemUTC()), new FixedCloudAdminAuthenticator(),
                new ConnectionChangeGuard(local.recoveryDirectory()), returned, reopen, committing,
                LanConnectionSetup.production(local, platform), NetworkDatabaseSetup.production(platform));
    }

    NetworkCenter(ConnectionAdministration administration, FixedCloudAdminAuthenticator authenticator,
            ConnectionChangeGuard pending, Runnable returned, Runnable reopen, Consumer<Boolean> committing) {
        // Passing null for lan disables the pairing path and host management.
        this(administration, authenticator, pending, returned, reopen, committing, null);
    }

    NetworkCenter(ConnectionAdministration administration, FixedCloudAdminAuthenticator authenticator,
            ConnectionChangeGuard pending, Runnable returned, Runnable reopen, Consumer<Boolean> committing,
            LanConnectionSetup.Operations lan) {
        // Passing null for database hides the local database tools.
        this(administration, authenticator, pending, returned, reopen, committing, lan, null);
    }

    NetworkCenter(ConnectionAdministration administration, FixedCloudAdminAuthenticator authenticator,
            ConnectionChangeGuard pending, Runnable returned, Runnable reopen, Consumer<Boolean> committing,
            LanConnectionSetup.Operations lan, NetworkDatabaseSetup.Operations database) {
        super(new BorderLayout(0, 12));
        this.administration = administration;
        this.authenticator = authenticator;
        this.pending = pending;
        this.returned = returned;
        this.reopen = reopen;
        this.committing = committing;
        this.lan = lan;
        this.database = database;
        setName("networkCenter");
        setBackground(Theme.color(ColorToken.PAGE));
        setBorder(Theme.pad(16, 20));
        // The body is swapped wholesale by replaceBody and openDatabase; the top navigation with
        // language and appearance controls stays fixed.
        body.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        JPanel navigation = Theme.panel(new BorderLayout(12, 0));
        navigation.add(Theme.brand(false), BorderLayout.WEST);
        JPanel preferences = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        preferences.add(LanguageControl.compact());
        preferences.add(new AppearanceSwitchButton());
        navigation.add(preferences, BorderLayout.EAST);
        add(navigation, BorderLayout.NORTH);
        add(body, BorderLayout.CENTER);

        feedback.setName("networkFeedback");
        // The caret ignores visibility requests and never updates, so setting new feedback text
        // cannot scroll the enclosing scroll pane on its own; refreshFeedback decides when to
        // reveal it.
        DefaultCaret feedbackCaret = new DefaultCaret() {
            @Override
            protected void adjustVisibility(java.awt.Rectangle bounds) {
            }
        };
        feedbackCaret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        feedback.setCaret(feedbackCaret);
        // Back, Test and Primary are single instances that each rebuild moves into the new layout;
        // their captions are set later by the caption methods.
        back = NetworkCenterUi.action("", "networkBack", false, this::back);
        test = NetworkCenterUi.action("", "networkTest", false, this::test);
        // Primary dispatches by view: the host action first, then a pairing request when LAN
        // support exists and "Local server" is selected, then applying a tested candidate in the
        // editor, and otherwise sign-in.
        primary = NetworkCenterUi.action("", "networkPrimary", true, () -> {
            if (hostView) {
                hostAction();
            } else if (editor && lan != null && kind.getSelectedIndex() == 1) {
                joinAction();
            } else if (editor) {
                apply();
            } else {
                authenticate();
            }
        });
        // Recomputes every caption when the language changes; each caption method returns early
        // when its view is not active.
        LocalizedText.bind(this, "authenticationCaptions", () -> {
            authenticationCaptions();
            editorCaptions();
            hostCaptions();
        });
        // On a language change the message is re-rendered, and it is scrolled into view only if
        // part of it is currently visible.
        LocalizedText.bind(feedback, "guidance", () -> refreshFeedback(
                feedback.isShowing() && !feedback.getVisibleRect().isEmpty()));
        add(footer, BorderLayout.SOUTH);
        staffPassword.setName("networkStaffPassword");
        staffPassword.putClientProperty("FlatLaf.style", "showRevealButton: true");
        staffPassword.setPreferredSize(new Dimension(370, 44));
        // Enter in the password field signs in; Enter in the email field only moves focus to the
        // password.
        staffPassword.addActionListener(event -> authenticate());
        staffEmail.addActionListener(event -> staffPassword.requestFocusInWindow());
        kind.setName("networkKind");
        confirmed.setName("networkPinConfirmed");
        NetworkCenterUi.choices(kind, Map.of(
                "Cloud", text("cloud"),
                "Local server", text("localServer")));
        NetworkCenterUi.choices(designation, Map.of(
                "Workstation", text("workstation"),
                "Server", text("server")));
        LocalizedText.wrappedToggleText(confirmed, text("theseDetailsMatchTheStoreServer"));
        // Ignored while busy or before the editor is open, so fill() setting the kind during
        // profile loading does not invalidate anything or trigger a rebuild.
        kind.addActionListener(event -> {
            if (busy || !editor) {
                return;
            }
            invalidateCandidate();
            kindChangePending = true;
            redrawKind();
        });
        // A rebuild is also attempted after the popup closes, because redrawKind refuses to run
        // while the popup is visible.
        kind.addPopupMenuListener(new PopupMenuListener() {
            @Override public void popupMenuWillBecomeVisible(PopupMenuEvent event) { }
            @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
                SwingUtilities.invokeLater(NetworkCenter.this::redrawKind);
            }
            @Override public void popupMenuCanceled(PopupMenuEvent event) {
                SwingUtilities.invokeLater(NetworkCenter.this::redrawKind);
            }
        });
        // Any edit to a connection detail drops a tested candidate, so Apply can only use details
        // that were tested exactly as shown.
        for (JTextField field : new JTextField[] { name, origin, host, store, pin }) {
            field.getDocument().addDocumentListener(WorkspaceUi.listener(this::invalidateCandidate));
        }
        confirmed.addActionListener(event -> invalidateCandidate());
        lanAddress.setName("networkLanAddress");
        designation.setName("networkDesignation");
        designation.setPreferredSize(new Dimension(220, 44));
        // designationRow() sets the selection to match the current view, so a programmatic change
        // fires this listener with no effect; only a user change that disagrees with hostView
        // switches views.
        designation.addActionListener(event -> {
            if (!editor || busy) {
                return;
            }
            if (designation.getSelectedIndex() == 1 && !hostView) {
                openHost();
            } else if (designation.getSelectedIndex() == 0 && hostView) {
                hostView = false;
                maintaining = false;
                editorBody();
                message("", false);
            }
        });
        // Re-checks the controls as the workstation name is typed.
        workstationName.getDocument().addDocumentListener(WorkspaceUi.listener(this::controls));
        WorkspaceUi.shortcut(this, "ESCAPE", "networkReturn", this::back);
        showAuthentication("");
        // The timer starts here and runs until close(), including on the sign-in screen, where
        // checkExpiry returns because editor is false.
        expiry.start();
        // After a resize, on the next event-loop pass, the focused control inside this panel is
        // scrolled back into view.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                SwingUtilities.invokeLater(() -> {
                    Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                    if (!closed && focused instanceof JComponent control
                            && SwingUtilities.isDescendingFrom(control, NetworkCenter.this)) {
                        control.scrollRectToVisible(new java.awt.Rectangle(
                                0, 0, control.getWidth(), control.getHeight()));
                    }
                });
            }
        });
    }

    /**
     * The owner can install this as the root pane's default button so Enter triggers the primary
     * action of the current view.
     */
    JButton defaultButton() {
        return primary;
    }

    /**
     * Leaving is blocked while a change is being written or while the database panel reports it
     * cannot leave.
     */
    boolean canLeave() {
        return !saving && (databasePanel == null || databasePanel.canLeave());
    }

    private void showAuthentication(String message) {
        showAuthentication(UiText.literal(message), false);
    }

    /**
     * Resets to the sign-in card: leaves the editor and host modes, drops any candidate and clears
     * the password. The footer is hidden because Back and Primary are placed inside the card
     * itself.
     */
    private void showAuthentication(UiText message, boolean error) {
        editor = false;
        hostView = false;
        maintaining = false;
        candidate = null;
        staffPassword.setText("");
        authenticationCaptions();
        test.setVisible(false);
        candidate = null;
        footer.setVisible(false);
        JPanel form = card();
        Theme.add(form, NetworkCenterUi.title("lock", text("staffSignIn"),
                text("networkCenterAlnomexStaffAccess")));
        Theme.gap(form, 14);
        Theme.add(form, LocalizedText.copy(text("signInOnlineToSetUpThisComputerOrManage"), 13,
                Theme.color(ColorToken.TEXT_MUTED), false));
        Theme.gap(form, 14);
        localizedField(form, "email", staffEmail);
        localizedField(form, "password", staffPassword);
        Theme.add(form, LoadingIndicator.beside(feedback));
        Theme.gap(form, 10);
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.add(back);
        actions.add(primary);
        Theme.add(form, actions);
        // The sign-in card is limited to 520 pixels wide and centred vertically.
        replaceBody(form, 520, true);
        message(message, error);
        controls();
        // Focus is requested later so the email field is already part of the new layout.
        SwingUtilities.invokeLater(staffEmail::requestFocusInWindow);
    }

    /**
     * Starts sign-in. The password is taken out of the field at once and parked in
     * pendingPassword, so close() can wipe it if the panel closes mid-request.
     */
    private void authenticate() {
        if (closed || busy || editor) {
            return;
        }
        char[] password = staffPassword.getPassword();
        staffPassword.setText("");
        pendingPassword = password;
        String email = staffEmail.getText().trim();
        // A blank email or empty password is rejected on the spot, and the array is zeroed before
        // returning.
        if (email.isBlank() || password.length == 0) {
            Arrays.fill(password, '\0');
            pendingPassword = null;
            message(text("enterYourStaffEmailAndPassword"), true);
            return;
        }
        message(text("checkingYourStaffAccess"), false);
        // Runs in the background. The new session is published in authenticatingSession before
        // closed is checked, so either this code or close() takes it out and closes it, whichever
        // gets there first.
        run(() -> {
            NetworkAdminSession session = authenticator.authenticate(email, password);
            authenticatingSession.set(session);
            if (closed) {
                NetworkAdminSession abandoned = authenticatingSession.getAndSet(null);
                if (abandoned != null) {
                    abandoned.close();
                }
            }
            return session;
        }, session -> {
            // Clears the hand-off slot only if it still holds this session, so the event thread
            // now owns the session.
            authenticatingSession.compareAndSet(session, null);
            pendingPassword = null;
            // A previous session (for example, one that expired) is closed before the new one
            // replaces it.
            if (admin != null) {
                admin.close();
            }
            admin = session;
            message(text("readingTheSavedConnection"), false);
            // The saved profile is read in a second background step, started from the success
            // callback; run() has already reset busy by then, so the nested call is allowed.
            run(administration::read, profile -> {
                // If the pairing request was made under a different terminal id than the profile
                // now saved, the request is dropped and the user is told to ask again.
                boolean requestIdentityChanged = accessRequest != null
                        && profile.isPresent()
                        && !accessRequest.terminalId().equals(profile.get().terminalId());
                if (requestIdentityChanged) {
                    clearPairing();
                }
                saved = profile;
                requestTerminal = profile.map(ConnectionProfile::terminalId).orElse(requestTerminal);
                if (workstationName.getText().isBlank()) {
                    workstationName.setText(WorkstationName.suggestion(requestTerminal));
                }
                // fill() loads the saved target, or the cloud target when there is none, only once
                // per panel.
                if (!fieldsLoaded) {
                    fill(profile.map(ConnectionProfile::target).orElseGet(ConnectionTarget::cloud));
                    fieldsLoaded = true;
                }
                editor = true;
                // Goes straight to the host view when this computer's saved LAN profile points at
                // itself and no pairing session is open; otherwise the editor is shown.
                if (lan != null && lan.hostManagementAvailable()
                        && profile.filter(value -> value.deployment() == ConnectionDeployment.LAN
                        && value.target().ownComputer()).isPresent()
                        && accessSession == null) {
                    openHost();
                } else {
                    editorBody();
                    message(requestIdentityChanged
                            ? text("theSavedConnectionChangedRequestAccessAgainForThisWorkstation")
                            : UiText.literal(""), requestIdentityChanged);
                    controls();
                }
            }, failure -> {
                admin.close();
                admin = null;
                showAuthentication(authenticationFailure(failure), true);
            });
        }, failure -> {
            pendingPassword = null;
            showAuthentication(authenticationFailure(failure), true);
        });
    }

    /**
     * Every caption key is prefixed with "desktop.networkCenter.", so text("signIn") looks up
     * "desktop.networkCenter.signIn".
     */
    private static UiText text(String suffix) {
        return UiText.key("desktop.networkCenter." + suffix);
    }

    private static UiText text(String suffix, Map<String, ?> arguments) {
        return UiText.key("desktop.networkCenter." + suffix, arguments);
    }

    /**
     * Only acts on the sign-in screen. Back reads "reload workstation" once a save has been
     * attempted, because leaving then calls reopen.
     */
    private void authenticationCaptions() {
        if (closed || editor) {
            return;
        }
        primary.setText(text("signIn").render());
        back.setText(text(saveAttempted ? "reloadWorkstation" : "backToLogin").render());
        revalidate();
        repaint();
    }

    /**
     * Only acts in the editor outside the host view. Without LAN support, or with the cloud
     * selected, Primary is "apply" and Test is "use cloud" or "test server"; on the pairing path
     * Primary follows the request state.
     */
    private void editorCaptions() {
        if (closed || !editor || hostView) {
            return;
        }
        back.setText(text(saveAttempted ? "reloadWorkstation" : "backToLogin").render());
        if (lan == null || kind.getSelectedIndex() == 0) {
            primary.setText(text("applyConnection").render());
            test.setText(text(kind.getSelectedIndex() == 0 ? "useCloud" : "testServer").render());
        }
        if (lan != null && kind.getSelectedIndex() == 1) {
            // With no request Primary sends one; WAITING checks status, APPROVED uses the server,
            // and the three ended states offer to try again, matching the branches of joinAction.
            primary.setText(text(accessRequest == null ? "requestConnection" : switch (accessRequest.state()) {
                case WAITING -> "checkStatus";
                case APPROVED -> "useThisServer";
                case DENIED, EXPIRED, CANCELLED -> "tryAgain";
            }).render());
        }
        revalidate();
        repaint();
    }

    /**
     * Works out the host-view Primary caption in the same order hostAction checks its cases:
     * maintaining gives "update connection"; configured but not yet selected gives "use this
     * server"; listening gives "refresh requests" or, without the firewall rule, "allow network
     * access"; configured but not listening gives "check connection"; anything else gives "enable
     * LAN".
     */
    private void hostCaptions() {
        if (closed || !editor || !hostView) {
            return;
        }
        // The status flags count only when the installation is ready and a status document exists;
        // otherwise every flag is false.
        boolean ready = localHost != null && localHost.installation().ready() && localHost.status() != null;
        boolean configured = ready && localHost.status().path("configured").asBoolean();
        boolean listening = ready && localHost.status().path("listening").asBoolean();
        back.setText(text(maintaining ? "server.d8b40793" : "connection").render());
        primary.setText(text(maintaining ? "updateConnection"
                : configured && !installedSelected() ? "useThisServer"
                : listening ? localHost.status().path("firewall_configured").asBoolean()
                ? "refreshRequests" : "allowNetworkAccess" : configured ? "checkConnection"
                : "enableLan").render());
        revalidate();
        repaint();
    }

    /**
     * Adds a caption, a 7-pixel gap, the input and a 15-pixel gap. The input is given a 44-pixel
     * height and a 44-pixel height cap so a stretching layout cannot make it taller.
     */
    private static void localizedField(JPanel form, String key, JComponent input) {
        localizedField(form, text(key), input);
    }

    private static void localizedField(JPanel form, UiText caption, JComponent input) {
        Theme.add(form, LocalizedText.text(Theme.label("", 12, Theme.color(ColorToken.TEXT_PRIMARY), true), caption));
        Theme.gap(form, 7);
        input.setPreferredSize(new Dimension(360, 44));
        input.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        Theme.add(form, input);
        Theme.gap(form, 15);
    }

    /**
     * Turns a failure into user text. Admin access errors carry their own text; the listed domain
     * exceptions show their localized text or raw message; any other exception gets one generic
     * "reload to check" message, so unexpected exception messages are never shown.
     */
    private static UiText authenticationFailure(Exception failure) {
        if (failure instanceof AdminAccessException access) {
            return access.uiText();
        }
        if (failure instanceof ConnectionConfigurationException
                || failure instanceof ConnectionProbeException
                || failure instanceof ConnectionAdministration.Guidance
                || failure instanceof AppAdminStoreModeClient.Guidance
                || failure instanceof ConnectionChangeGuard.PendingWork
                || failure instanceof LanHostControlClient.Guidance) {
            return failure instanceof LocalizedProblem localized
                    ? localized.uiText() : UiText.literal(failure.getMessage());
        }
        return text("weCouldnTConfirmThisChangeReloadWorkstationToCheck");
    }

    /**
     * Copies a target into the editor fields. The document listeners fire during these setText
     * calls but do nothing because no candidate exists yet. The fingerprint confirmation is always
     * cleared, so a loaded local target must be confirmed again before it can be tested.
     */
    private void fill(ConnectionTarget target) {
        kind.setSelectedIndex(target.kind() == ConnectionTarget.ServerKind.CLOUD ? 0 : 1);
        name.setText(target.displayName());
        origin.setText(target.apiBase().toString());
        host.setText(target.serverId() == null ? "" : target.serverId().toString());
        store.setText(target.storeId() == null ? "" : target.storeId().toString());
        pin.setText(target.certificateSha256() == null ? "" : target.certificateSha256());
        confirmed.setSelected(false);
        candidate = null;
    }

    /**
     * Rebuilds the editor after a kind change only once no popup is open and the panel is idle in
     * the editor. The rebuild is deferred again and every condition is re-checked at that time,
     * because the state may change before it runs.
     */
    private void redrawKind() {
        if (!kindChangePending || kind.isPopupVisible() || closed || busy
                || !editor || hostView) {
            return;
        }
        kindChangePending = false;
        SwingUtilities.invokeLater(() -> {
            if (!closed && !busy && editor && !hostView) {
                editorBody();
                kind.requestFocusInWindow();
            }
        });
    }

    /**
     * Builds the editor page. While a pairing request exists on the local-server path, the
     * current-connection card and the kind chooser are left out and the form shows only the
     * request state.
     */
    private void editorBody() {
        JPanel page = Theme.column();
        Theme.add(page, pageHeading(
                text("networkCenter"), text("chooseWhereThisWorkstationConnects")));
        Theme.gap(page, 12);
        boolean requestState = lan != null && accessRequest != null && kind.getSelectedIndex() == 1;
        if (!requestState) {
            JPanel current = card();
            JPanel currentTitle = Theme.panel(new BorderLayout(12, 0));
            currentTitle.add(LocalizedText.label("desktop.networkCenter.currentConnection", 13,
                    Theme.color(ColorToken.TEXT_PRIMARY), true), BorderLayout.WEST);
            currentTitle.add(LocalizedText.text(Theme.label("", 10, Theme.color(ColorToken.TEXT_MUTED), true),
                    () -> text(saved.map(profile -> switch (profile.deployment()) {
                        case CLOUD -> "cloud";
                        case STANDALONE -> "standalone";
                        case LAN -> "lan";
                    }).orElse("notConfigured")).render()), BorderLayout.EAST);
            Theme.add(current, currentTitle);
            Theme.gap(current, 8);
            JTextArea details = LocalizedText.text(AppFrame.connectionContext(""), () -> saved.map(profile -> text(
                            "workstationId", Map.of("value1", profile.target().displayName(),
                                    "value2", profile.target().apiBase().toString(),
                                    "value3", profile.terminalId().toString())).render())
                    .orElseGet(() -> text("thisWorkstationHasNoSavedConnectionYet").render()));
            details.setName("networkCurrentConnection");
            Theme.add(current, details);
            // The database button is shown only when databaseAvailable() allows it.
            if (databaseAvailable()) {
                Theme.gap(current, 10);
                Theme.add(current, NetworkCenterUi.action(text("localDatabase"), "networkDatabaseOpen",
                        false, this::openDatabase));
            }
            Theme.add(page, current);
            Theme.gap(page, 14);
        }
        JPanel form = card();
        if (!requestState) {
            Theme.add(form, LocalizedText.label("desktop.networkCenter.changeConnection", 16,
                    Theme.color(ColorToken.TEXT_PRIMARY), true));
            Theme.gap(form, 14);

            localizedField(form, "connectTo", kind);
            kind.setPreferredSize(new Dimension(250, 44));
            kind.setMaximumSize(new Dimension(250, 44));
        }
        // Index 0 shows cloud instructions; index 1 shows the pairing form when LAN support exists
        // and the full manual server form otherwise.
        if (kind.getSelectedIndex() == 0) {
            JTextArea instructions = editorCopy(text("connectToAlnomexCloudInternetAccessIsRequired"));
            instructions.setName("networkConnectionInstructions");
            Theme.add(form, instructions);
            Theme.gap(form, 12);
            test.setText(text("useCloud").render());
        } else if (lan != null) {
            joinBody(form);
        } else {
            localizedField(form, "serverName", name);
            JPanel address = Theme.column();
            JPanel binding = Theme.column();
            localizedField(address, "httpsAddress", origin);
            localizedField(binding, "localStoreId", store);
            store.setPreferredSize(new Dimension(180, 44));
            // The address and store id share a row that splits or stacks with the available width.
            Theme.add(form, new AddressBindingRow(address, binding));
            localizedField(form, "serverId", host);
            localizedField(form, "certificateSha256Fingerprint", pin);
            Theme.add(form, confirmed);
            Theme.gap(form, 8);
            Theme.add(form, editorCopy(text(
                    "checkTheseDetailsAgainstTheStoreServerThenTestThe")));
            Theme.gap(form, 12);
            test.setText(text("testServer").render());
        }

        JPanel check = Theme.panel(new BorderLayout(12, 0));
        check.add(test, BorderLayout.WEST);
        check.add(LoadingIndicator.beside(feedback), BorderLayout.CENTER);
        Theme.add(form, check);

        Theme.add(page, form);

        // A default caption is set here; controls() at the end calls editorCaptions, which
        // replaces it on the pairing path.
        primary.setText(text("applyConnection").render());
        // The separate Test button is hidden on the pairing path, where Primary sends the request
        // and tests the approved server.
        test.setVisible(lan == null || kind.getSelectedIndex() == 0);
        JPanel actions = Theme.panel(new BorderLayout(12, 0));
        actions.add(back, BorderLayout.WEST);
        actions.add(primary, BorderLayout.EAST);
        // The footer is rebuilt with Back on the left and Primary on the right, limited to 860
        // pixels wide.
        footer.removeAll();
        footer.add(bounded(actions, 860), BorderLayout.CENTER);
        footer.setVisible(true);
        replaceBody(page, 860, false);
        controls();
    }

    /**
     * Swaps in new body content inside a scroll pane. When centered is true and the content is
     * shorter than the viewport, the panel tracks the viewport height so the grid-bag CENTER
     * anchor can centre it vertically; otherwise the content stays at the top and scrolls.
     */
    private void replaceBody(JPanel form, int maximumWidth, boolean centered) {
        // Bumping the revision cancels any pending feedback reveal that was queued for the old
        // body.
        bodyRevision++;
        WorkspaceUi.WidthPanel width = new WorkspaceUi.WidthPanel() {
            @Override public boolean getScrollableTracksViewportHeight() {
                return centered && getParent() instanceof JViewport viewport
                        && getPreferredSize().height < viewport.getHeight();
            }
        };
        width.setBorder(Theme.pad(8, 12));
        width.setLayout(new GridBagLayout());
        GridBagConstraints position = new GridBagConstraints();
        position.weightx = 1;
        position.weighty = 1;
        position.fill = GridBagConstraints.HORIZONTAL;
        position.anchor = centered ? GridBagConstraints.CENTER : GridBagConstraints.NORTH;
        width.add(bounded(form, maximumWidth), position);
        body.removeAll();
        body.add(Theme.scroll(width), BorderLayout.CENTER);
        body.revalidate();
        body.repaint();
    }

    /**
     * Syncs the selector with the current view before showing it; the designation listener ignores
     * this change because it already matches hostView.
     */
    private JPanel designationRow() {
        designation.setSelectedIndex(hostView ? 1 : 0);
        JPanel row = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        row.add(LocalizedText.label("desktop.networkCenter.setUpAs", 12, Theme.color(ColorToken.TEXT_MUTED), false));
        row.add(designation);
        return row;
    }

    /**
     * Adds the Workstation/Server selector on the east side only when host management is
     * available.
     */
    private JPanel pageHeading(String title, String subtitle) {
        JPanel heading = Theme.panel(new BorderLayout(12, 0));
        heading.add(NetworkCenterUi.title("computer", title, subtitle), BorderLayout.CENTER);
        if (lan != null && lan.hostManagementAvailable()) {
            heading.add(designationRow(), BorderLayout.EAST);
        }
        return heading;
    }

    /**
     * In the host view the heading is a HostHeading, which moves the selector under the title when
     * space is short; elsewhere the selector is pinned to the east side.
     */
    private JPanel pageHeading(UiText title, UiText subtitle) {
        JPanel titleRow = NetworkCenterUi.title("computer", title, subtitle, "networkEditorTitle",
                hostView);
        if (lan != null && lan.hostManagementAvailable() && hostView) {
            return new HostHeading(titleRow, designationRow());
        }
        JPanel heading = Theme.panel(new BorderLayout(12, 0));
        heading.add(titleRow, BorderLayout.CENTER);
        if (lan != null && lan.hostManagementAvailable()) {
            heading.add(designationRow(), BorderLayout.EAST);
        }
        return heading;
    }

    /**
     * Without a request it shows the address and workstation-name inputs and returns. With a
     * request it shows the request's state, name, short id, target address and store id, plus
     * state-specific guidance and buttons.
     */
    private void joinBody(JPanel form) {
        if (accessRequest == null) {
            JPanel address = Theme.column();
            JPanel label = Theme.column();
            localizedField(address, "serverAddress", origin);
            origin.putClientProperty("JTextField.placeholderText", "https://192.168.1.12:17849");
            localizedField(label, "workstationName", workstationName);
            Theme.add(form, new AddressBindingRow(address, label));
            Theme.add(form, editorCopy(text(
                    "useANameStaffWillRecogniseSuchAsFrontCounter")));
            // When the server side cannot take requests, a note about updating the store server is
            // added, and controls() keeps Primary disabled on this path.
            if (!lan.requestApprovalAvailable()) {
                Theme.gap(form, 8);
                Theme.add(form, editorCopy(text(
                        "connectionRequestsNeedAnUpdatedStoreServerUpdateTheServer")));
            }
            return;
        }
        UiText title = switch (accessRequest.state()) {
            case WAITING -> text("waitingForApproval");
            case APPROVED -> text("connectionApproved");
            case DENIED -> text("requestDeclined");
            case EXPIRED -> text("requestExpired");
            case CANCELLED -> text("requestCancelled");
        };
        // Only an approved request gets the check icon; every other state keeps the computer icon.
        Theme.add(form, NetworkCenterUi.title(accessRequest.state()
                        == LanPairing.State.APPROVED ? "check" : "computer",
                title, UiText.literal(accessRequest.name() + " · " + WorkstationName.shortId(
                        accessRequest.terminalId())), "networkRequestTitle"));
        Theme.gap(form, 12);
        Theme.add(form, editorCopy(text("store.e2cfb4b7", Map.of(
                "value1", accessRequest.target().apiBase().toString(),
                "value2", accessRequest.target().storeId().toString()))));
        Theme.gap(form, 8);
        UiText text = switch (accessRequest.state()) {
            case WAITING -> text("onTheServerComputerOpenNetworkCenterAndApproveThis");
            case APPROVED -> text("useThisServerThenSignInWithYourStoreAccount");
            case DENIED -> text("askTheStaffMemberAtTheServerBeforeRequestingAccess");
            case EXPIRED -> text("sendAnotherRequestWhenSomeoneIsReadyToApproveIt");
            case CANCELLED -> text("yourSavedConnectionHasStayedTheSame");
        };
        Theme.add(form, editorCopy(text));
        Theme.gap(form, 10);
        // A waiting request can be cancelled. An approved one can be dropped in favour of another
        // server, which closes the session and shows the empty form again.
        if (accessRequest.state() == LanPairing.State.WAITING) {
            JButton cancel = NetworkCenterUi.action(text(
                    "cancelRequest"), "networkCancelRequest", false, () -> cancelJoin(false));
            cancel.setEnabled(!busy);
            JPanel actions = Theme.panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            actions.add(cancel);
            Theme.add(form, actions);
        } else if (accessRequest.state() == LanPairing.State.APPROVED) {
            JPanel actions = Theme.panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            actions.add(NetworkCenterUi.action(text("useAnotherServer"), "networkAnotherServer",
                    false, () -> {
                        clearPairing();
                        editorBody();
                        message("", false);
                    }));
            Theme.add(form, actions);
        }
    }

    /**
     * Primary on the pairing path works as a state machine: a waiting request is polled; an
     * approved one is applied, after a test if no current candidate exists; an ended one is
     * cleared back to the form; and with no request the address and name are validated and a new
     * request is sent.
     */
    private void joinAction() {
        if (closed || busy || !editor || !authorized()) {
            return;
        }
        if (accessRequest != null && accessRequest.state() == LanPairing.State.WAITING) {
            pollJoin();
            return;
        }
        if (accessRequest != null && accessRequest.state() == LanPairing.State.APPROVED) {
            // A still-current candidate from an earlier test of the approved target goes straight
            // to apply().
            if (administration.current(candidate)) {
                apply();
                return;
            }
            message(text("checkingTheApprovedServer"), false);
            LanPairing.Request approved = accessRequest;
            // Tests the approved target against the saved revision, or 0 when nothing is saved,
            // under the request's own terminal id, then applies the result directly.
            run(() -> administration.test(approved.target(),
                            saved.map(ConnectionProfile::revision).orElse(0L),
                            approved.terminalId()), tested -> {
                candidate = tested;
                apply();
            }, failure -> message(authenticationFailure(failure), true));
            return;
        }
        if (accessRequest != null) {
            clearPairing();
            editorBody();
            message("", false);
            return;
        }
        URI address;
        String label;
        // Bad input shows the problem's localized text when it has one, and the generic message
        // otherwise.
        try {
            address = LanPairing.address(origin.getText());
            label = WorkstationName.validate(workstationName.getText());
        } catch (IllegalArgumentException invalid) {
            message(invalid instanceof LocalizedProblem problem
                    ? problem.uiText()
                    : text("weCouldnTConfirmThisChangeReloadWorkstationToCheck"), true);
            return;
        }
        message(text("sendingTheConnectionRequest"), false);
        // The terminal id is refreshed from the saved profile first, so the request uses the id
        // the profile will keep.
        requestTerminal = saved.map(ConnectionProfile::terminalId).orElse(requestTerminal);
        UUID terminal = requestTerminal;
        // In the background the change guard is checked before the request is sent; the resulting
        // session goes through the same hand-off as sign-in, so a close() that comes first still
        // closes it.
        run(() -> {
            pending.requireClear();
            LanPairing.Session session = lan.request(address, label, terminal);
            requestingSession.set(session);
            if (closed) {
                LanPairing.Session abandoned = requestingSession.getAndSet(null);
                if (abandoned != null) {
                    abandoned.close();
                }
            }
            return session;
        }, session -> {
            requestingSession.compareAndSet(session, null);
            LanPairing.Request reply = session.current();
            // The first reply must carry this workstation's terminal id and exactly the address
            // that was entered; otherwise the session is closed and nothing is stored.
            if (!reply.terminalId().equals(requestTerminal)
                    || !reply.target().apiBase().equals(address)) {
                session.close();
                message(text("theServerReplyDidNotMatchThisRequestYourSaved"), true);
                return;
            }
            accessSession = session;
            accessRequest = reply;
            // The first status poll is due 4000 ms after the request.
            nextPoll = System.currentTimeMillis() + 4000;
            editorBody();
            message("", false);
        }, failure -> message(authenticationFailure(failure), true));
    }

    /**
     * Polls the server once. The next due time is pushed 4000 ms ahead before the work starts, so
     * the once-a-second timer does not queue a second poll meanwhile.
     */
    private void pollJoin() {
        if (accessSession == null || busy || closed || !authorized()) {
            return;
        }
        LanPairing.Session session = accessSession;
        LanPairing.Request expected = accessRequest;
        nextPoll = System.currentTimeMillis() + 4000;
        run(() -> lan.status(session), reply -> {
            // Replies whose request id, terminal id or target differ from the stored request are
            // rejected, and the stored request stays as it was.
            if (!reply.id().equals(expected.id())
                    || !reply.terminalId().equals(expected.terminalId())
                    || !reply.target().equals(expected.target())) {
                message(text("theServerReplyDidNotMatchThisRequestYourSaved"), true);
                return;
            }
            accessRequest = reply;
            // The page is rebuilt only when the state changed; otherwise only the controls are
            // refreshed.
            if (reply.state() != expected.state()) {
                editorBody();
                message("", false);
            } else {
                controls();
            }
        }, failure -> {
            // After a failed poll the next attempt waits 10000 ms instead of 4000.
            nextPoll = System.currentTimeMillis() + 10000;
            message(authenticationFailure(failure), true);
        });
    }

    /**
     * Cancels the waiting request. When leaving is true, a successful cancel also closes the panel
     * and runs returned.
     */
    private void cancelJoin(boolean leaving) {
        if (accessSession == null || busy || !authorized()) {
            return;
        }
        LanPairing.Session session = accessSession;
        message(text("cancellingTheConnectionRequest"), false);
        run(() -> {
            lan.cancel(session);
            return session.current();
        }, reply -> {
            // If the server approved the request before the cancel took effect, the approval is
            // kept and shown instead of discarding the request.
            if (reply.state() == LanPairing.State.APPROVED) {
                accessRequest = reply;
                editorBody();
                message(text(
                        "theServerApprovedThisRequestBeforeItCouldBeCancelled"), false);
                return;
            }
            clearPairing();
            if (leaving) {
                close();
                returned.run();
                return;
            }
            editorBody();
            message(text(
                    "requestClosedYourSavedConnectionHasStayedTheSame"), false);
        }, failure -> message(authenticationFailure(failure), true));
    }

    private static JPanel card() {
        return NetworkCenterUi.card();
    }

    /**
     * A row that can shrink to zero width but never grows beyond its preferred height, so long
     * names wrap instead of widening the list.
     */
    private static JPanel measuredRow(LayoutManager layout) {
        JPanel row = new JPanel(layout) {
            @Override
            public Dimension getMinimumSize() {
                Dimension preferred = super.getPreferredSize();
                return new Dimension(0, preferred.height);
            }

            @Override
            public Dimension getMaximumSize() {
                Dimension preferred = super.getPreferredSize();
                return new Dimension(Integer.MAX_VALUE, preferred.height);
            }
        };
        row.setOpaque(false);
        return row;
    }

    /**
     * Plain wrapped text at 13 points, without localization binding.
     */
    private static JTextArea copy(String text) {
        JTextArea copy = AppFrame.connectionContext(text);
        copy.setFont(Theme.font(13, false));
        return copy;
    }

    /**
     * Localized wrapped text that, whenever its width actually changes, invalidates its parent and
     * revalidates itself, so the wrapped height is measured again at the new width. The cached
     * width stops repeated events at an unchanged width from looping.
     */
    private static JTextArea editorCopy(UiText text) {
        JTextArea copy = LocalizedText.copy(text, 13, Theme.color(ColorToken.TEXT_MUTED), false);
        copy.addComponentListener(new ComponentAdapter() {
            private int width;

            @Override
            public void componentResized(ComponentEvent event) {
                if (width == copy.getWidth()) {
                    return;
                }
                width = copy.getWidth();
                if (copy.getParent() != null) {
                    copy.getParent().invalidate();
                }
                copy.revalidate();
            }
        });
        return copy;
    }

    /**
     * Caps the content width and centres it inside a fresh column.
     */
    private static JPanel bounded(JPanel content, int maximumWidth) {
        content.setMaximumSize(new Dimension(maximumWidth, Integer.MAX_VALUE));
        content.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        JPanel column = Theme.column();
        column.add(content);
        return column;
    }

    /**
     * Lays out two field columns side by side when the row is at least 660 pixels wide and stacked
     * otherwise. For example, at 700 pixels the second column sits to the right with a 12-pixel
     * inset; at 640 it drops below the first.
     */
    private static final class AddressBindingRow extends JPanel {
        private final JPanel address;
        private final JPanel binding;
        private boolean paired;

        AddressBindingRow(JPanel address, JPanel binding) {
            super(new GridBagLayout());
            setOpaque(false);
            this.address = address;
            this.binding = binding;
            layoutFields(false);
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent event) {
                    boolean next = getWidth() >= 660;
                    // The children are rebuilt only when crossing the 660-pixel threshold, not on
                    // every resize.
                    if (next != paired) {
                        layoutFields(next);
                    }
                }
            });
        }

        private void layoutFields(boolean pair) {
            paired = pair;
            removeAll();
            GridBagConstraints item = new GridBagConstraints();
            item.gridx = 0;
            item.gridy = 0;
            item.weightx = 1;
            item.anchor = GridBagConstraints.NORTHWEST;
            item.fill = GridBagConstraints.HORIZONTAL;
            add(address, item);
            // The second column starts from a copy of the first column's constraints. Paired, it
            // moves to column 1 with no extra width weight; stacked, it moves to row 1.
            GridBagConstraints other = (GridBagConstraints) item.clone();
            if (pair) {
                other.gridx = 1;
                other.weightx = 0;
                other.insets = new Insets(0, 12, 0, 0);
            } else {
                other.gridy = 1;
            }
            add(binding, other);
            revalidate();
            repaint();
        }
    }

    /**
     * Host-page heading that places the designation selector beside the title only when both fit,
     * and under it otherwise.
     */
    private static final class HostHeading extends JPanel {
        private final JPanel title;
        private final JPanel selector;
        /**
         * A Boolean so arrange() can compare against the current placement. It starts as false
         * because the constructor puts the selector in SOUTH.
         */
        private Boolean paired;
        private int width = -1;

        HostHeading(JPanel title, JPanel selector) {
            setName("networkHostHeading");
            setOpaque(false);
            this.title = title;
            this.selector = selector;
            setLayout(new BorderLayout(0, 8));
            add(title, BorderLayout.CENTER);
            add(selector, BorderLayout.SOUTH);
            paired = false;
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent event) {
                    if (width == getWidth()) {
                        return;
                    }
                    width = getWidth();
                    refreshPresentation();
                }
            });
            LocalizedText.bind(this, "presentation", this::refreshPresentation);
        }

        /**
         * Invalidates the whole title and selector trees first, so preferred widths are measured
         * fresh, for example after a language change alters caption lengths.
         */
        private void refreshPresentation() {
            invalidateLayoutTree(title);
            invalidateLayoutTree(selector);
            // The selector goes beside the title when the width is at least the sum of both
            // preferred widths plus the 12-pixel gap. For example, a 400-pixel title and a
            // 220-pixel selector need 632 pixels; a zero width keeps them stacked.
            arrange(getWidth() > 0 && getWidth() >= title.getPreferredSize().width
                    + selector.getPreferredSize().width + 12);
            invalidate();
            revalidate();
            repaint();
        }

        @Override
        public void doLayout() {
            // The placement is re-checked on every layout pass, so the first pass with a real
            // width already uses the right placement.
            arrange(getWidth() > 0 && getWidth() >= title.getPreferredSize().width
                    + selector.getPreferredSize().width + 12);
            super.doLayout();
        }

        @Override
        public Dimension getMinimumSize() {
            // Minimum width 0 and maximum height equal to the preferred height, so the heading
            // shrinks horizontally but never stretches vertically.
            Dimension preferred = getPreferredSize();
            return new Dimension(0, preferred.height);
        }

        @Override
        public Dimension getMaximumSize() {
            Dimension preferred = getPreferredSize();
            return new Dimension(Integer.MAX_VALUE, preferred.height);
        }

        /**
         * Moves the selector between EAST and SOUTH by changing only its layout constraint, with a
         * 12-pixel horizontal gap when beside and an 8-pixel vertical gap when below, and does
         * nothing if the placement is unchanged.
         */
        private void arrange(boolean pair) {
            if (paired != null && paired == pair) {
                return;
            }
            BorderLayout layout = (BorderLayout) getLayout();
            layout.removeLayoutComponent(selector);
            layout.setHgap(pair ? 12 : 0);
            layout.setVgap(pair ? 0 : 8);
            layout.addLayoutComponent(selector, pair ? BorderLayout.EAST : BorderLayout.SOUTH);
            paired = pair;
            revalidate();
            repaint();
        }

        /**
         * Walks the tree depth-first, invalidating every leaf and then each container.
         */
        private static void invalidateLayoutTree(Container root) {
            for (Component child : root.getComponents()) {
                if (child instanceof Container container) {
                    invalidateLayoutTree(container);
                } else {
                    child.invalidate();
                }
            }
            root.invalidate();
        }
    }

    /**
     * Builds the target from the editor. The cloud needs no fields; a local server requires the
     * fingerprint confirmation. Malformed input throws IllegalArgumentException from URI.create,
     * UUID.fromString or Long.valueOf (NumberFormatException is a subclass), and test() catches
     * it.
     */
    private ConnectionTarget target() {
        if (kind.getSelectedIndex() == 0) {
            return ConnectionTarget.cloud();
        }
        if (!confirmed.isSelected()) {
            throw new IllegalArgumentException("Confirm the certificate fingerprint on the server before testing.");
        }
        return new ConnectionTarget(ConnectionTarget.ServerKind.LOCAL, URI.create(origin.getText().trim()),
                UUID.fromString(host.getText().trim()), Long.valueOf(store.getText().trim()),
                pin.getText().trim(), name.getText().trim());
    }

    /**
     * Returns true while the admin session is active. Otherwise the session is closed, the sign-in
     * screen is shown as a side effect, and false is returned, so callers must stop as soon as it
     * returns false.
     */
    private boolean authorized() {
        if (admin != null && admin.active()) {
            return true;
        }
        if (admin != null) {
            admin.close();
        }
        admin = null;
        showAuthentication(text(
                        "yourSessionExpiredSignInAgainToContinueYourConnection"), false);
        return false;
    }

    /**
     * Tests the editor's target against the saved revision, or 0 when nothing is saved, and keeps
     * the result as the candidate Apply will use.
     */
    private void test() {
        if (closed || busy || !editor || !authorized()) {
            return;
        }
        ConnectionTarget target;
        try {
            target = target();
        } catch (IllegalArgumentException failure) {
            // The message depends on whether the fingerprint was confirmed, telling a missing
            // confirmation apart from malformed details.
            message(confirmed.isSelected()
                    ? text(
                            "checkTheServerAddressIdentityStoreIdAndConfirmedFingerprint",
                            Map.of("value1", ""))
                    : text("checkServerDetailsAndConfirmFingerprint"), true);
            return;
        }
        candidate = null;
        long revision = saved.map(ConnectionProfile::revision).orElse(0L);
        // With LAN support, testing a local target sets saveAttempted, so Back will reload the
        // workstation from then on.
        if (lan != null && target.kind() == ConnectionTarget.ServerKind.LOCAL) {
            saveAttempted = true;
        }
        message(text(target.kind() == ConnectionTarget.ServerKind.CLOUD
                ? "selectingTheTrustedCloudAddress" : "checkingTheConfirmedLocalServer"), false);
        run(() -> administration.test(target, revision), tested -> {
            candidate = tested;
            // An empty observation is reported as the cloud being selected; otherwise the text
            // says the server was paired or verified, depending on whether LAN support is present.
            message(text(tested.observation().isEmpty() ? "cloudSelectedApplyConnectionToFinish"
                    : lan != null ? "workstationPairedApplyConnectionToFinish"
                    : "serverConnectionVerifiedApplyConnectionToFinish"), false);
            controls();
        }, failure -> {
            candidate = null;
            message(authenticationFailure(failure), true);
            controls();
        });
    }

    /**
     * Drops the tested candidate after an edit, and shows the "test again" note only when a
     * candidate actually existed.
     */
    private void invalidateCandidate() {
        if (candidate != null) {
            candidate = null;
            message(text(
                    "connectionDetailsChangedSelectOrTestThemAgainBeforeApplying"), false);
        }
        controls();
    }

    /**
     * Applies the tested candidate in stages: the change guard is checked in the background, then
     * the user confirms, then the write runs in the background. Authorization and candidate
     * identity are checked again after each gap, because the timer or another handler can change
     * them meanwhile.
     */
    private void apply() {
        if (closed || busy || !editor || !authorized()) {
            return;
        }
        if (!administration.current(candidate)) {
            candidate = null;
            message(text("selectOrTestThisConnectionAgainBeforeApplying"), true);
            controls();
            return;
        }
        ConnectionAdministration.Candidate chosen = candidate;
        run(() -> {
            pending.requireClear();
            return null;
        }, ignored -> {
            if (!authorized() || !administration.current(chosen) || candidate != chosen) {
                return;
            }
            // The modal confirmation blocks this handler, and the timer can still run;
            // authorization and the candidate are therefore checked again after the dialog closes.
            if (!confirmApply(chosen) || !authorized()) {
                return;
            }
            if (candidate != chosen || !administration.current(chosen)) {
                candidate = null;
                message(text(
                        "theConnectionTestExpiredSelectOrTestItAgainBefore"), true);
                controls();
                return;
            }
            // From here close() and Back are blocked, and the owner is told a commit is under way.
            saving = true;
            saveAttempted = false;
            committing.accept(true);
            message(text(
                    "confirmingTheStoreModeAndSavingTheConnection"), false);
            run(() -> {
                // When applying through a pairing session to a local server, the change guard and
                // the admin session are checked, and the approved session is claimed before the
                // profile is written.
                if (accessSession != null
                        && chosen.target().kind() == ConnectionTarget.ServerKind.LOCAL) {
                    pending.requireClear();
                    if (admin == null || !admin.active()) {
                        throw new LanHostControlClient.Guidance(text(
                                "signInAgainBeforeUsingThisServer"));
                    }
                    lan.claim(accessSession, chosen);
                }
                saveAttempted = true;
                return administration.apply(admin, chosen, pending::requireClear);
            }, result -> {
                // saving is cleared before close(), because close() does nothing while saving; the
                // workstation then reopens with the new connection.
                saving = false;
                committing.accept(false);
                close();
                reopen.run();
            }, failure -> {
                saving = false;
                committing.accept(false);
                // If the pairing is no longer approved, the stored request is updated from the
                // session and the page rebuilt, so the user sees the server's current state.
                if (accessSession != null
                        && accessSession.current().state() != LanPairing.State.APPROVED) {
                    accessRequest = accessSession.current();
                    candidate = null;
                    editorBody();
                }
                message(authenticationFailure(failure), true);
                controls();
            });
        }, failure -> {
            message(authenticationFailure(failure), true);
            controls();
        });
    }

    /**
     * Shows a modal warning that compares the current and new connection and returns true only
     * when the Apply button was pressed; closing the window or pressing Cancel returns false.
     */
    private boolean confirmApply(ConnectionAdministration.Candidate chosen) {
        JTextArea copy = copy("");
        DefaultCaret noticeCaret = new DefaultCaret() {
            @Override
            protected void adjustVisibility(java.awt.Rectangle bounds) {
            }
        };
        noticeCaret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        copy.setCaret(noticeCaret);
        LocalizedText.text(copy, () -> applyConfirmation(chosen));
        copy.setName("networkApplyConfirmation");
        // The text width is clamped between 240 and 480 pixels. For a 900-pixel panel, 900 - 140 =
        // 760 gives 480; for a 300-pixel panel, 160 gives 240.
        int copyWidth = Math.min(480, Math.max(240, getWidth() - 140));
        // Sizing the text area to that width first makes its preferred height reflect the wrapped
        // lines. The scroll pane then uses that height, capped at the panel height minus 180 with
        // a floor of 120.
        copy.setSize(copyWidth, Short.MAX_VALUE);
        JScrollPane notice = Theme.scroll(copy);
        notice.setName("networkApplyScroll");
        Color noticeSurface = Theme.color(ColorToken.CARD_ELEVATED);
        notice.setOpaque(true);
        notice.setBackground(noticeSurface);
        notice.getViewport().setOpaque(true);
        notice.getViewport().setBackground(noticeSurface);
        notice.setPreferredSize(new Dimension(copyWidth, Math.min(copy.getPreferredSize().height,
                Math.max(120, getHeight() - 180))));
        JButton cancel = NetworkCenterUi.action(text("cancel"), "networkApplyCancel", false, () -> { });
        // Styles Cancel as a secondary button even while it is the dialog's default button.
        cancel.putClientProperty("FlatLaf.style", Theme.buttonStyle(false)
                + "; default.background: " + Theme.style(ColorToken.ACTION_SECONDARY)
                + "; default.foreground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY)
                + "; default.focusedBackground: " + Theme.style(ColorToken.ACTION_SECONDARY)
                + "; default.focusedForeground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY)
                + "; default.hoverBackground: " + Theme.style(ColorToken.ACTION_SECONDARY_HOVER)
                + "; default.hoverForeground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY)
                + "; default.pressedBackground: " + Theme.style(ColorToken.ACTION_SECONDARY_PRESSED)
                + "; default.pressedForeground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY));
        JButton apply = NetworkCenterUi.action(text("applyConnection"), "networkApplyConfirm", true,
                () -> { });
        JOptionPane pane = new JOptionPane(notice, JOptionPane.WARNING_MESSAGE,
                JOptionPane.DEFAULT_OPTION, null, new Object[] { cancel, apply }, cancel);
        JDialog dialog = pane.createDialog(this, text("applyConnection").render());
        dialog.setName("networkApplyDialog");
        LocalizedText.bind(pane, "dialogTitle", () -> dialog.setTitle(text("applyConnection").render()));
        cancel.addActionListener(event -> {
            pane.setValue(JOptionPane.CANCEL_OPTION);
            dialog.dispose();
        });
        apply.addActionListener(event -> {
            pane.setValue(JOptionPane.OK_OPTION);
            dialog.dispose();
        });
        // Cancel is the default button, so pressing Enter does not confirm the change.
        dialog.getRootPane().setDefaultButton(cancel);
        dialog.setVisible(true);
        dialog.dispose();
        // setVisible blocks until a button disposes the modal dialog; only the OK value set by
        // Apply counts as confirmation.
        return Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue());
    }

    /**
     * Builds the confirmation text from the saved name and address (or a "no saved connection"
     * note), the new target's name and address, and a store-mode notice when storeModeSelection
     * returns one, empty otherwise.
     */
    private String applyConfirmation(ConnectionAdministration.Candidate chosen) {
        String current = saved.map(profile -> profile.target().displayName() + '\n'
                        + profile.target().apiBase())
                .orElseGet(() -> text("noSavedConnection").render());
        String modeNotice = ConnectionAdministration.storeModeSelection(saved, chosen.target())
                .map(selection -> text(
                        "storeWillUseModeInternetIsRequiredToConfirmThe", Map.of(
                                "value1", Long.toString(selection.storeId()),
                                "value2", text(selection.model()
                                        == OperatingModel.CLOUD ? "cloud" : "standalone").render())).render())
                .orElse("");
        return text(
                "currentNewConnectionTheWorkstationWillReopenUsingThisConnection",
                Map.of("value1", current, "value2", chosen.target().displayName(),
                        "value3", chosen.target().apiBase().toString(), "value4", modeNotice))
                .render();
    }

    /**
     * Back works in priority order: the database panel handles it first; a waiting request is
     * cancelled and the panel then left; in the host view it steps out of maintenance, then out of
     * the host view; otherwise the panel closes and either reloads the workstation (after an
     * attempted save) or returns.
     */
    private void back() {
        if (databasePanel != null) {
            databasePanel.back();
            return;
        }
        if (!hostView && !busy && !saving && accessRequest != null
                && accessRequest.state() == LanPairing.State.WAITING) {
            cancelJoin(true);
            return;
        }
        if (hostView && !saving && !busy) {
            if (maintaining) {
                maintaining = false;
                hostBody();
                message("", false);
                return;
            }
            hostView = false;
            editorBody();
            message("", false);
            return;
        }
        if (closed || saving) {
            return;
        }
        // The flag is read before close(), which clears other state, and decides between reopening
        // and returning.
        boolean reload = saveAttempted;
        close();
        if (reload) {
            reopen.run();
        } else {
            returned.run();
        }
    }

    /**
     * Timer tick. It does nothing while the database panel is open, while idle checks would clash
     * with running work, or before the editor is open. An inactive session sends the user to
     * sign-in. A due poll runs first; otherwise a candidate that administration no longer regards
     * as current is dropped.
     */
    private void checkExpiry() {
        if (databasePanel != null) {
            return;
        }
        if (closed || saving || busy) {
            return;
        }
        if (!editor || !authorized()) {
            return;
        }
        if (accessRequest != null && accessRequest.state() == LanPairing.State.WAITING
                && System.currentTimeMillis() >= nextPoll) {
            pollJoin();
            return;
        }
        if (!editor || candidate == null || administration.current(candidate)) {
            return;
        }
        candidate = null;
        message(text("theConnectionTestExpiredSelectOrTestItAgain"), false);
        controls();
    }

    /**
     * Central state refresh, called after almost every change: sets captions for the active view,
     * then enables Primary, Test, inputs and task buttons from busy, saving, the view flags, the
     * host status and the candidate.
     */
    private void controls() {
        back.setText(text(hostView ? maintaining ? "server.d8b40793" : "connection"
                : saveAttempted ? "reloadWorkstation" : "backToLogin").render());
        // Back stays usable during editor work but not during host work, and never while saving.
        back.setEnabled(!saving && (!hostView || !busy));
        authenticationCaptions();
        editorCaptions();
        hostCaptions();
        boolean hostReady = localHost != null && localHost.installation().ready()
                && localHost.status() != null;
        boolean installedSelected = installedSelected();
        boolean joiningPath = editor && !hostView && lan != null && kind.getSelectedIndex() == 1;
        // In maintenance mode Primary needs the installed server selected, a saved LAN profile and
        // at least one address. A configured but unselected server needs
        // canSelectInstalledServer(). Otherwise the server must be listening or selectable. On the
        // pairing path the server must accept requests; in the editor the candidate must be
        // current; on sign-in it is enabled when idle.
        primary.setEnabled(!busy && (hostView
                ? hostReady && (maintaining
                ? installedSelected && saved.get().deployment() == ConnectionDeployment.LAN
                        && lanAddress.getItemCount() > 0
                : localHost.status().path("configured").asBoolean() && !installedSelected()
                ? canSelectInstalledServer() : localHost.status().path("listening").asBoolean()
                || canSelectInstalledServer())
                : joiningPath ? lan.requestApprovalAvailable() : !editor || administration.current(candidate)));
        // Test is disabled on the pairing path once a current candidate exists.
        test.setEnabled(!busy && editor && (lan == null || kind.getSelectedIndex() != 1
                || !administration.current(candidate)));
        for (JComponent field : new JComponent[] {
                staffEmail, staffPassword, kind, name, origin, host, store, pin, confirmed,
                lanAddress, designation, workstationName }) {
            field.setEnabled(!busy);
        }
        // An open pairing request keeps the kind, address, name and designation fixed until it is
        // cleared.
        if (accessRequest != null) {
            kind.setEnabled(false);
            origin.setEnabled(false);
            workstationName.setEnabled(false);
            designation.setEnabled(false);
        }
        updateTaskControls(body);
        // On the pairing path the fingerprint box is locked once the approved server has been
        // tested.
        if (joiningPath && administration.current(candidate)) {
            confirmed.setEnabled(false);
        }
    }

    /**
     * The installed server can be selected only when it is ready with a status, has an address to
     * use if it is not yet configured, and is compatible with the saved profile.
     */
    private boolean canSelectInstalledServer() {
        if (localHost == null || !localHost.installation().ready() || localHost.status() == null) {
            return false;
        }
        if (!localHost.status().path("configured").asBoolean() && lanAddress.getItemCount() == 0) {
            return false;
        }
        return LanConnectionSetup.compatibleHost(saved, localHost.installation().target());
    }

    /**
     * Walks the whole body and enables task buttons by name while idle. A button carrying the
     * networkActionAllowed property is enabled only when idle and allowed, so, for example, the
     * remove button of a revoked workstation stays disabled after work finishes.
     */
    private void updateTaskControls(Container root) {
        for (Component child : root.getComponents()) {
            if (child instanceof JButton button && button.getName() != null) {
                String id = button.getName();
                if (id.startsWith("networkApprove-") || id.startsWith("networkDeny-")
                        || id.equals("networkCancelRequest") || id.equals("networkAnotherServer")
                        || id.equals("networkRefreshHost") || id.equals("networkMaintainHost")
                        || id.equals("networkDatabaseOpen")) {
                    button.setEnabled(!busy);
                }
                if (button.getClientProperty("networkActionAllowed") instanceof Boolean allowed) {
                    button.setEnabled(!busy && allowed.booleanValue());
                }
            }
            if (child instanceof JTextField text && text.getName() != null
                    && text.getName().startsWith("networkRequestName-")) {
                text.setEnabled(!busy);
            }
            if (child instanceof Container nested) {
                updateTaskControls(nested);
            }
        }
    }

    private void message(String text, boolean error) {
        message(UiText.literal(text), error);
    }

    /**
     * Errors are scrolled into view; other messages are only shown.
     */
    private void message(UiText text, boolean error) {
        feedbackText = text;
        feedbackError = error;
        refreshFeedback(error);
    }

    /**
     * Hides the area when the text is blank and replaces the text only when it changed, which
     * avoids needless relayout.
     */
    private void refreshFeedback(boolean reveal) {
        if (closed) {
            return;
        }
        String rendered = feedbackText.render();
        feedback.setVisible(!rendered.isBlank());
        if (!rendered.equals(feedback.getText())) {
            feedback.setText(rendered);
        }
        feedback.setForeground(Theme.color(feedbackError ? ColorToken.DANGER : ColorToken.TEXT_MUTED));
        feedback.revalidate();
        revalidate();
        // The reveal is deferred until after layout and skipped if the body was rebuilt, the text
        // changed or the area is no longer showing.
        int revision = bodyRevision;
        if (reveal) {
            SwingUtilities.invokeLater(() -> {
                if (!closed && revision == bodyRevision && Objects.equals(rendered, feedback.getText())
                        && feedback.isShowing()) {
                    feedback.scrollRectToVisible(new java.awt.Rectangle(
                            0, 0, feedback.getWidth(), feedback.getHeight()));
                }
            });
        }
    }

    /**
     * Runs work on a SwingWorker with the loading indicator. done() runs on the event thread; if
     * the panel closed or a newer run started, the result is thrown away (any session in it is
     * closed) and busy is left to the newer call. Otherwise busy is cleared before the callbacks
     * run, so a callback can start another run(). Failures are unwrapped from the
     * ExecutionException that get() throws.
     */
    private <T> void run(Callable<T> work, Consumer<T> success, Consumer<Exception> failure) {
        int scope = ++request;
        busy = true;
        controls();
        Runnable stop = LoadingIndicator.start(feedback);
        SwingWorker<T, Void> next = new SwingWorker<>() {
            @Override
            protected T doInBackground() throws Exception {
                return work.call();
            }

            @Override
            protected void done() {
                stop.run();
                if (closed || scope != request) {
                    try {
                        T value = get();
                        if (value instanceof NetworkAdminSession session) {
                            session.close();
                        }
                        if (value instanceof LanPairing.Session session) {
                            session.close();
                        }
                    } catch (Exception ignored) {
                    }
                    return;
                }
                worker = null;
                busy = false;
                controls();
                try {
                    success.accept(get());
                } catch (Exception problem) {
                    failure.accept(problem.getCause() instanceof Exception cause ? cause : problem);
                }
            }
        };
        worker = next;
        next.execute();
    }

    /**
     * Creates a named text field 370 by 44 pixels; the names are the component ids other code
     * looks up.
     */
    private static JTextField field(String name) {
        JTextField field = new JTextField();
        field.setName(name);
        field.setPreferredSize(new Dimension(370, 44));
        return field;
    }

    /**
     * Tears the panel down once. It refuses while saving, invalidates the in-flight worker through
     * the request counter, stops the timer, closes the database panel, cancels the worker, zeroes
     * any pending password, closes sessions from both hand-off slots and the admin session, and
     * clears the pairing.
     */
    @Override
    public void close() {
        if (closed || saving) {
            return;
        }
        closed = true;
        request++;
        expiry.stop();
        if (databasePanel != null) {
            databasePanel.close();
            databasePanel = null;
            databaseReturnBody = null;
        }
        if (worker != null) {
            worker.cancel(true);
        }
        if (pendingPassword != null) {
            Arrays.fill(pendingPassword, '\0');
            pendingPassword = null;
        }
        NetworkAdminSession abandoned = authenticatingSession.getAndSet(null);
        if (abandoned != null) {
            abandoned.close();
        }
        LanPairing.Session abandonedRequest = requestingSession.getAndSet(null);
        if (abandonedRequest != null) {
            abandonedRequest.close();
        }
        staffPassword.setText("");
        if (admin != null) {
            admin.close();
            admin = null;
        }
        candidate = null;
        clearPairing();
    }

    /**
     * Requires the database tools to be installed and either no saved profile, a non-LAN profile,
     * or a LAN profile pointing at this computer.
     */
    private boolean databaseAvailable() {
        return database != null && database.installed() && saved.map(profile -> profile.deployment()
                != ConnectionDeployment.LAN || profile.target().ownComputer()).orElse(true);
    }

    /**
     * Replaces the body with the database panel and keeps what it needs to restore the page
     * afterwards. The root default button is cleared so Enter does not trigger Primary underneath.
     */
    private void openDatabase() {
        if (closed || busy || !databaseAvailable() || !authorized()) {
            return;
        }
        databaseReturnBody = body.getComponent(0);
        databaseReturnFooter = footer.isVisible();
        JRootPane root = SwingUtilities.getRootPane(this);
        if (root != null) {
            databaseReturnDefault = root.getDefaultButton();
            root.setDefaultButton(null);
        }
        databasePanel = new NetworkDatabasePanel(database, authenticator, admin,
                saved.map(ConnectionProfile::revision).orElse(0L), this::returnFromDatabase);
        body.removeAll();
        body.add(databasePanel, BorderLayout.CENTER);
        footer.setVisible(false);
        body.revalidate();
        body.repaint();
    }

    /**
     * Restores the saved body, footer visibility and default button. The controls and the expiry
     * check are run again because the timer skipped its checks while the database panel was open.
     */
    private void returnFromDatabase() {
        if (databasePanel == null || closed) {
            return;
        }
        databasePanel.close();
        databasePanel = null;
        body.removeAll();
        if (databaseReturnBody instanceof JComponent retained) {
            Theme.ensureCurrent(retained);
        }
        body.add(databaseReturnBody, BorderLayout.CENTER);
        databaseReturnBody = null;
        footer.setVisible(databaseReturnFooter);
        body.revalidate();
        body.repaint();
        controls();
        checkExpiry();
        JRootPane root = SwingUtilities.getRootPane(this);
        if (root != null) {
            root.setDefaultButton(databaseReturnDefault);
        }
        databaseReturnDefault = null;
    }

    /**
     * Closes any pairing session and clears the request, the fingerprint confirmation and the
     * candidate.
     */
    private void clearPairing() {
        if (accessSession != null) {
            accessSession.close();
            accessSession = null;
        }
        accessRequest = null;
        confirmed.setSelected(false);
        candidate = null;
    }

    private static JLabel hostLabel(UiText caption, int size) {
        return NetworkCenterUi.literal(caption, size, ColorToken.TEXT_PRIMARY, true);
    }

    private void openHost() {
        openHost(UiText.literal(""));
    }

    /**
     * Switches to the host view and inspects this computer's server in the background with the
     * saved revision, or 0. A non-blank previousFailure is shown as an error once the refreshed
     * page is built, which lets a failed change be reported after re-inspecting.
     */
    private void openHost(UiText previousFailure) {
        if (closed || busy || lan == null || !lan.hostManagementAvailable() || !authorized()) {
            return;
        }
        hostView = true;
        maintaining = false;
        candidate = null;
        localHost = null;
        hostInspectionFailed = false;
        hostBody();
        message(text("checkingThisComputerSServer"), false);
        run(() -> lan.inspect(admin, saved.map(ConnectionProfile::revision).orElse(0L)), found -> {
            localHost = found;
            hostBody();
            message(previousFailure, !previousFailure.render().isBlank());
        }, failure -> {
            hostInspectionFailed = true;
            hostBody();
            message(authenticationFailure(failure), true);
        });
    }

    /**
     * Builds the host page: an optional database card, then either a status card while the server
     * is not ready, or the address card, the connection card, and (when configured and not
     * maintaining) the request and paired-workstation lists.
     */
    private void hostBody() {
        JPanel page = Theme.column();
        Theme.add(page, pageHeading(
                maintaining ? text("updateServerConnection") : text("storeServer"),
                lan.appManagedHost() ? text(
                        "keepWorkstationOpenSoConnectedComputersCanUseThisStore")
                        : text("theStoreServerKeepsRunningWhenYouCloseTheApp")));
        Theme.gap(page, 12);
        if (databaseAvailable()) {
            JPanel tools = card();
            JPanel row = Theme.panel(new BorderLayout(12, 0));
            row.add(editorCopy(text(
                    "localDatabaseManageThisComputerSConnection")), BorderLayout.CENTER);
            row.add(NetworkCenterUi.action(text("openDatabase"), "networkDatabaseOpen",
                    false, this::openDatabase), BorderLayout.EAST);
            Theme.add(tools, row);
            Theme.add(page, tools);
            Theme.gap(page, 12);
        }
        boolean ready = localHost != null && localHost.installation().ready()
                && localHost.status() != null;
        boolean listening = ready && localHost.status().path("listening").asBoolean();
        boolean configured = ready && localHost.status().path("configured").asBoolean();
        if (!ready) {
            JPanel state = card();
            // The heading shows "checking" while the inspection runs, "unavailable" after it
            // failed, and "needs attention" when an installation was found but is not ready.
            Theme.add(state, hostLabel(localHost == null
                    ? hostInspectionFailed ? text("serverStatusUnavailable") : text(
                            "checkingThisComputer") : text("serverNeedsAttention"), 16));
            Theme.gap(state, 8);
            UiText text = localHost == null
                    ? hostInspectionFailed ? text(
                            "theSavedConnectionIsUnchangedCheckTheMessageBelowThen")
                            : text("readingInstalledServerDetails")
                    : switch (localHost.installation().state()) {
                        case ABSENT -> text(
                                "noStoreServerIsSetUpHereCompleteOnlineStore");
                        case INCOMPLETE, SETUP_REQUIRED -> text(
                                "finishTheStoreSLocalSetupBeforeAcceptingWorkstations");
                        case TRIAL_EXPIRED -> text(
                                "theLocalServerSFreeEntitlementIsUnavailableNetworkSetupCannot");
                        case WRONG_STORE -> text(
                                "thisServerBelongsToAnotherStoreCheckTheStoreConnection");
                        default -> lan.appManagedHost()
                                ? text(
                                        "theStoreServerIsUnavailableCheckDatabaseOrReopenWorkstation")
                                : text(
                                        "theStoreServerIsUnavailableCheckItsBackgroundServiceThen");
                    };
            Theme.add(state, editorCopy(text));
            Theme.gap(state, 10);
            Theme.add(state, NetworkCenterUi.action(text("checkAgain"), "networkRefreshHost",
                    false, this::openHost));
            Theme.add(page, state);
        } else {
            String address = localHost.status().path("api_base_url").asText();
            UiText addressCaption = !configured && !listening
                    ? text("chooseTheStoreNetworkAddressBelow")
                    : UiText.literal(address);
            // The copy action is offered only for an https address once the server is configured
            // or listening; the second flag reports listening with the firewall rule in place.
            Theme.add(page, NetworkCenterUi.address(addressCaption,
                    text("store", Map.of("value1", String.valueOf(
                            localHost.installation().target().storeId()))),
                    (configured || listening) && address.startsWith("https://"),
                    listening && localHost.status().path("firewall_configured").asBoolean(),
                    () -> copyAddress(address)));
            Theme.gap(page, 12);
            // A configured server outside maintenance shows refresh and update tools with status
            // notes; otherwise the card offers an address chooser to enable or change the network
            // address.
            JPanel connection = !maintaining && configured ? Theme.column() : card();
            if (!maintaining && configured) {
                JPanel tools = Theme.panel(new FlowLayout(FlowLayout.LEFT, 8, 0));
                tools.add(NetworkCenterUi.action(text(
                        "refresh"), "networkRefreshHost", false, this::openHost));
                tools.add(NetworkCenterUi.action(text(
                        "updateConnection"), "networkMaintainHost", false, () -> {
                    if (busy || !authorized()) {
                        return;
                    }
                    maintaining = true;
                    hostBody();
                    message("", false);
                }));
                Theme.add(connection, tools);
                if (!listening) {
                    Theme.gap(connection, 8);
                    Theme.add(connection, editorCopy(text(
                            "theSavedAddressIsUnavailableCheckTheStoreNetworkOr")));
                } else if (!localHost.status().path("firewall_configured").asBoolean()) {
                    Theme.gap(connection, 8);
                    Theme.add(connection, editorCopy(text(
                            "allowNetworkAccessBeforeConnectingOtherWorkstations")));
                }
            } else {
                Theme.add(connection, hostLabel(maintaining
                        ? text("changeNetworkAddress") : text("shareOnTheStoreNetwork"), 16));
                Theme.gap(connection, 10);
                // In maintenance the list preselects the server's current address; otherwise it
                // keeps whatever was selected before the rebuild.
                addressChoices(maintaining ? localHost.status().path("address").asText()
                        : (String) lanAddress.getSelectedItem());
                localizedField(connection, maintaining
                        ? text("newNetworkAddress")
                        : text("storeNetworkAddress"), lanAddress);
                Theme.add(connection, editorCopy(maintaining
                        ? text(
                        "connectedWorkstationsWillNeedToReconnectAfterThisChangeStore")
                        : text(
                        "onlyAlnomexStaffCanChangeTheConnectionOnceLanIs")));
                if (!canSelectInstalledServer()) {
                    Theme.add(connection, editorCopy(text("thisWorkstationIsConnectedToADifferentLocalServerCheck")));
                }
            }
            Theme.add(page, connection);
            Theme.gap(page, 12);

            if (configured && !maintaining) {
                JPanel requests = card();
                // The list of pending requests is read from the inspected host each time the page
                // is built.
                List<LanPairing.Pending> waiting = lan.requests(localHost);
                JPanel heading = Theme.panel(new BorderLayout(8, 0));
                heading.add(hostLabel(text("connectionRequests"), 16), BorderLayout.CENTER);
                heading.add(NetworkCenterUi.badge(text(
                                "pendingCount", Map.of("count", waiting.size())), waiting.isEmpty()),
                        BorderLayout.EAST);
                Theme.add(requests, heading);
                Theme.gap(requests, 10);
                if (!lan.requestApprovalAvailable()) {
                    Theme.add(requests, editorCopy(text(
                            "updateTheStoreServerToAcceptConnectionRequests")));
                } else if (waiting.isEmpty()) {
                    Theme.add(requests, editorCopy(text(
                            "noRequestsWaitingOnAnotherWorkstationEnterTheServerAddress")));
                } else {
                    for (LanPairing.Pending entry : waiting) {
                        JPanel row = Theme.column();
                        JTextField label = field("networkRequestName-" + entry.id());
                        // A draft typed earlier for this request is restored before the stored
                        // name.
                        label.setText(requestNameDrafts.getOrDefault(entry.id(), entry.name()));
                        localizedField(row, text(
                                "workstation.66e265ab", Map.of("value1", WorkstationName.shortId(
                                        entry.terminalId()))), label);
                        JTextArea warning = editorCopy(UiText.literal(""));
                        // Shows a warning while the typed name matches another workstation's name;
                        // it runs on every edit and on language changes.
                        Runnable updateWarning = () -> {
                            boolean duplicate = duplicateName(label.getText(), entry.terminalId());
                            warning.setText(duplicate
                                    ? text(
                                    "anotherWorkstationUsesThisNameCheckTheIdBeforeApproving")
                                    .render() : "");
                            warning.setVisible(duplicate);
                            row.revalidate();
                        };
                        LocalizedText.bind(warning, "text", updateWarning);
                        warning.setName("networkDuplicateName-" + entry.id());
                        warning.setForeground(Theme.color(ColorToken.WARNING));
                        Theme.add(row, warning);
                        label.getDocument().addDocumentListener(WorkspaceUi.listener(() -> {
                            requestNameDrafts.put(entry.id(), label.getText());
                            updateWarning.run();
                        }));
                        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
                        // Both buttons send the name as typed at the moment of the click.
                        JButton deny = NetworkCenterUi.action(text("deny"),
                                "networkDeny-" + entry.id(), false, () -> decide(entry, false,
                                        label.getText()));
                        JButton approve = NetworkCenterUi.action(text("approve"),
                                "networkApprove-" + entry.id(), true, () -> decide(entry, true,
                                        label.getText()));
                        actions.add(deny);
                        actions.add(approve);
                        JPanel compact = new JPanel(new BorderLayout(12, 0));
                        compact.setOpaque(false);
                        compact.add(row, BorderLayout.CENTER);
                        compact.add(actions, BorderLayout.EAST);
                        actions.setBorder(BorderFactory.createEmptyBorder(18, 0, 0, 0));
                        Theme.add(requests, compact);
                        Theme.gap(requests, 10);
                    }
                }
                Theme.add(page, requests);

                Theme.gap(page, 12);
                JPanel clients = card();
                Theme.add(clients, hostLabel(text("pairedWorkstations"), 16));
                Theme.gap(clients, 10);
                // Workstations come from the status JSON; entries whose terminal_id is not a valid
                // UUID are skipped.
                if (localHost.status().path("workstations").isEmpty()) {
                    Theme.add(clients, editorCopy(text("approvedWorkstationsWillAppearHere")));
                } else {
                    for (JsonNode station : localHost.status().path("workstations")) {
                        UUID id;
                        try {
                            id = UUID.fromString(station.path("terminal_id").asText());
                        } catch (IllegalArgumentException invalid) {
                            continue;
                        }
                        PairedWorkstation entry = new PairedWorkstation(id,
                                WorkstationName.display(station.path("workstation_name").asText(), id),
                                station.path("revoked").asBoolean());
                        JPanel row = measuredRow(new BorderLayout(10, 0));
                        row.setBorder(Theme.pad(8, 0));
                        JPanel identity = Theme.column();
                        JTextArea title = editorCopy(UiText.literal(entry.name()));
                        title.setFont(Theme.font(14, true));
                        title.setForeground(Theme.color(ColorToken.TEXT_PRIMARY));
                        title.setName("networkPairedName-" + id);
                        title.setToolTipText("\u200B" + entry.name());
                        title.setMinimumSize(new Dimension(0, title.getPreferredSize().height));
                        Theme.add(identity, title);
                        Theme.gap(identity, 4);
                        Theme.add(identity, NetworkCenterUi.literal(() -> WorkstationName.shortId(entry.id())
                                + text(entry.revoked() ? "accessRemoved" : "allowed").render(),
                                11, ColorToken.TEXT_MUTED, false));
                        identity.setMinimumSize(new Dimension(0, 44));
                        identity.setToolTipText(id.toString());
                        row.add(identity, BorderLayout.CENTER);
                        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
                        JButton rename = NetworkCenterUi.action(text(
                                "rename"), "networkRename-" + id, false, () -> rename(entry));
                        // The allowed flags are stored on the buttons so updateTaskControls
                        // restores the right state after busy work: rename needs request support,
                        // and removal is only for workstations that still have access.
                        rename.putClientProperty("networkActionAllowed",
                                lan.requestApprovalAvailable());
                        rename.setEnabled(lan.requestApprovalAvailable());
                        actions.add(rename);
                        JButton remove = NetworkCenterUi.action(text(
                                "removeAccess"), "networkRevokeWorkstation", false, () -> revoke(entry));
                        remove.putClientProperty("networkActionAllowed", !entry.revoked());
                        remove.setEnabled(!entry.revoked());
                        actions.add(remove);
                        row.add(actions, BorderLayout.EAST);
                        Theme.add(clients, row);
                    }
                }
                Theme.add(page, clients);
                Theme.gap(page, 12);
            }
        }
        Theme.add(page, LoadingIndicator.beside(feedback));
        test.setVisible(false);
        JPanel actions = Theme.panel(new BorderLayout(12, 0));
        actions.add(back, BorderLayout.WEST);
        actions.add(primary, BorderLayout.EAST);
        footer.removeAll();
        footer.add(bounded(actions, 860));
        footer.setVisible(true);
        replaceBody(page, 860, false);
        controls();
    }

    /**
     * True only when the saved profile is a LAN profile on this computer whose server id and store
     * id both match the installed server.
     */
    private boolean installedSelected() {
        return localHost != null && localHost.installation().ready() && saved.isPresent()
                && saved.get().deployment() == ConnectionDeployment.LAN
                && saved.get().target().ownComputer()
                && saved.get().target().serverId().equals(
                        localHost.installation().target().serverId())
                && saved.get().target().storeId().equals(
                        localHost.installation().target().storeId());
    }

    /**
     * Copies to the system clipboard; setContents throws IllegalStateException when the clipboard
     * is unavailable, and the user is then asked to copy by hand.
     */
    private void copyAddress(String address) {
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(address), null);
            message(text("serverAddressCopied"), false);
        } catch (IllegalStateException unavailable) {
            message(text(
                    "couldnTCopyTheAddressSelectTheAddressToCopy"), true);
        }
    }

    /**
     * Compares trimmed names without regard to case and skips the workstation being named. For
     * example, " Front Counter" matches "front counter" unless both belong to the excepted
     * terminal id.
     */
    private boolean duplicateName(String label, UUID except) {
        if (localHost == null || localHost.status() == null) {
            return false;
        }
        for (JsonNode station : localHost.status().path("workstations")) {
            if (!station.path("terminal_id").asText().equals(except.toString())
                    && station.path("workstation_name").asText().strip().equalsIgnoreCase(label.strip())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Approves or denies a pending request. Only an approval validates the typed name; a denial
     * keeps the requested name.
     */
    private void decide(LanPairing.Pending entry, boolean approve, String label) {
        if (closed || busy || !authorized()) {
            return;
        }
        String finalName;
        try {
            finalName = approve ? WorkstationName.validate(label) : entry.name();
        } catch (IllegalArgumentException invalid) {
            message(invalid instanceof LocalizedProblem localized
                    ? localized.uiText() : UiText.literal(invalid.getMessage()), true);
            return;
        }
        // A request whose expiry time is now or already past is not sent; the host is inspected
        // again and the expiry is reported.
        if (!Instant.now().isBefore(entry.expiresAt())) {
            openHost(text(
                    "thisRequestExpiredAskTheWorkstationToSendAnother"));
            return;
        }
        // Only a denial asks for confirmation first.
        if (!approve && !confirmHostAction(text("denyConnection"), text(
                        "thisWorkstationWillNotReceiveAccess", Map.of("value1", entry.name(),
                                "value2", WorkstationName.shortId(entry.terminalId()))), text(
                        "denyRequest"),
                "networkDeny")) {
            return;
        }
        // The draft name is removed only after the server accepted the decision.
        hostMutation(() -> lan.decide(admin, localHost,
                        saved.map(ConnectionProfile::revision).orElse(0L), entry.id(), approve, finalName),
                text(approve ? "workstationApproved" : "connectionRequestDenied"),
                () -> requestNameDrafts.remove(entry.id()));
    }

    private void revoke(PairedWorkstation entry) {
        if (closed || busy || entry.revoked() || !authorized()) {
            return;
        }
        if (!confirmHostAction(text("removeWorkstationAccess"), text(
                        "thisWorkstationMustRequestApprovalAgainToUseTheStore", Map.of("value1", entry.name(),
                                "value2", WorkstationName.shortId(entry.id()))), text(
                        "removeAccess"),
                "networkRevoke")) {
            return;
        }
        hostMutation(() -> lan.revoke(admin, localHost,
                        saved.map(ConnectionProfile::revision).orElse(0L), entry.id()),
                text("workstationAccessRemoved"));
    }

    /**
     * Opens a modal rename dialog. The hint shows the short id, a duplicate-name warning while
     * typing, or a validation error. An invalid name keeps the dialog open; a valid one closes it
     * and, if the session is still active, starts the rename.
     */
    private void rename(PairedWorkstation entry) {
        if (closed || busy || !authorized()) {
            return;
        }
        JPanel form = Theme.column();
        JTextField label = field("networkRenameName");
        label.setText(entry.name());
        localizedField(form, text("workstationName"), label);
        UiText identity = text("id", Map.of("value1", WorkstationName.shortId(entry.id())));
        AtomicReference<UiText> hintText = new AtomicReference<>(identity);
        JTextArea hint = copy("");
        hint.setRows(2);
        Runnable renderHint = () -> {
            hint.setText(hintText.get().render());
            hint.revalidate();
            hint.repaint();
        };
        LocalizedText.bind(hint, "text", renderHint);
        Theme.add(form, hint);
        Runnable refreshHint = () -> {
            boolean duplicate = duplicateName(label.getText(), entry.id());
            hintText.set(duplicate ? text(
                            "anotherWorkstationUsesThisNameTheIdsRemainDifferent") : identity);
            hint.setForeground(Theme.color(duplicate ? ColorToken.WARNING : ColorToken.TEXT_MUTED));
            renderHint.run();
        };
        JButton cancel = NetworkCenterUi.action(text("cancel"), "networkRenameCancel", false, () -> { });
        JButton save = NetworkCenterUi.action(text("save"), "networkRenameSave", true, () -> { });
        cancel.putClientProperty("FlatLaf.style", Theme.buttonStyle(false)
                + "; default.background: " + Theme.style(ColorToken.ACTION_SECONDARY)
                + "; default.foreground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY)
                + "; default.focusedBackground: " + Theme.style(ColorToken.ACTION_SECONDARY)
                + "; default.focusedForeground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY)
                + "; default.hoverBackground: " + Theme.style(ColorToken.ACTION_SECONDARY_HOVER)
                + "; default.hoverForeground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY)
                + "; default.pressedBackground: " + Theme.style(ColorToken.ACTION_SECONDARY_PRESSED)
                + "; default.pressedForeground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY));
        JOptionPane pane = new JOptionPane(form, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION,
                null, new Object[] { cancel, save }, cancel);
        UiText dialogTitle = text("renameWorkstation");
        JDialog dialog = pane.createDialog(this, dialogTitle.render());
        dialog.setName("networkRenameDialog");
        LocalizedText.bind(pane, "dialogTitle", () -> {
            dialog.setTitle(dialogTitle.render());
            pane.revalidate();
            pane.repaint();
        });
        cancel.addActionListener(event -> dialog.dispose());
        label.getDocument().addDocumentListener(WorkspaceUi.listener(refreshHint));
        save.addActionListener(event -> {
            try {
                String name = WorkstationName.validate(label.getText());
                dialog.dispose();
                if (authorized()) {
                    hostMutation(() -> lan.rename(admin, localHost,
                                    saved.map(ConnectionProfile::revision).orElse(0L), entry.id(), name),
                            text("workstationRenamed"));
                }
            } catch (IllegalArgumentException invalid) {
                hintText.set(invalid instanceof LocalizedProblem localized
                        ? localized.uiText() : UiText.literal(invalid.getMessage()));
                hint.setForeground(Theme.color(ColorToken.DANGER));
                renderHint.run();
            }
        });
        // Save is the default button here, unlike the warning dialogs.
        dialog.getRootPane().setDefaultButton(save);
        dialog.setVisible(true);
        dialog.dispose();
    }

    private void hostMutation(java.util.concurrent.Callable<LanConnectionSetup.Host> work,
            UiText success) {
        hostMutation(work, success, () -> { });
    }

    /**
     * Runs a host-changing call with saving and committing set, after the change guard. On success
     * the returned host replaces localHost, the after hook runs and the page is rebuilt. On
     * failure the host is inspected again and the failure shown; run() has already cleared busy,
     * so openHost's busy guard lets that through.
     */
    private void hostMutation(java.util.concurrent.Callable<LanConnectionSetup.Host> work,
            UiText success, Runnable after) {
        if (closed || busy || !authorized()) {
            return;
        }
        saving = true;
        committing.accept(true);
        message(text("savingTheChange"), false);
        run(() -> {
            pending.requireClear();
            return work.call();
        }, found -> {
            saving = false;
            committing.accept(false);
            localHost = found;
            after.run();
            hostBody();
            message(success, false);
        }, failure -> {
            saving = false;
            committing.accept(false);
            openHost(authenticationFailure(failure));
        });
    }

    /**
     * Primary in the host view, checked in the same order as hostCaptions: select an installed,
     * configured server; save a maintenance address change; re-check a configured server that is
     * not listening; allow network access or refresh a listening one; or enable LAN on the chosen
     * address.
     */
    private void hostAction() {
        if (closed || busy || !hostView || localHost == null || localHost.status() == null
                || !authorized()) {
            return;
        }
        if (!maintaining && localHost.status().path("configured").asBoolean() && !installedSelected()) {
            if (!confirmLan(localHost.status().path("address").asText())) {
                return;
            }
            saving = true;
            saveAttempted = true;
            committing.accept(true);
            message(text("selectingThisServer"), false);
            // Selecting the server and re-reading the saved profile run in one background call,
            // returned as a two-element array so the new saved profile and terminal id can be
            // adopted together.
            run(() -> new Object[] { lan.useHost(admin, localHost, saved), administration.read() }, result -> {
                saving = false;
                committing.accept(false);
                localHost = (LanConnectionSetup.Host) result[0];
                @SuppressWarnings("unchecked")
                Optional<ConnectionProfile> profile = (Optional<ConnectionProfile>) result[1];
                saved = profile;
                requestTerminal = profile.map(ConnectionProfile::terminalId).orElse(requestTerminal);
                hostBody();
                message(text("thisComputerIsConnectedToItsStoreServer"), false);
            }, failure -> {
                saving = false;
                committing.accept(false);
                message(authenticationFailure(failure), true);
                controls();
            });
            return;
        }
        // Maintenance needs a chosen address and a confirmation; failure leaves maintenance mode
        // and re-inspects the host.
        if (maintaining) {
            String address = (String) lanAddress.getSelectedItem();
            if (address == null || address.isBlank()) {
                message(text(
                        "connectThisComputerToTheStoreSPrivateNetworkFirst"), true);
                return;
            }
            if (!confirmMaintenance(address)) {
                return;
            }
            saving = true;
            committing.accept(true);
            message(text("updatingTheServerConnection"), false);
            run(() -> lan.maintain(admin, localHost,
                            saved.map(ConnectionProfile::revision).orElse(0L), address), found -> {
                saving = false;
                committing.accept(false);
                localHost = found;
                maintaining = false;
                hostBody();
                message(text("connectionUpdated"), false);
            }, failure -> {
                saving = false;
                committing.accept(false);
                maintaining = false;
                openHost(authenticationFailure(failure));
            });
            return;
        }
        // A configured server that is not listening just gets inspected again.
        if (!localHost.status().path("listening").asBoolean()
                && localHost.status().path("configured").asBoolean()) {
            openHost();
            return;
        }
        if (localHost.status().path("listening").asBoolean()) {
            // Allowing network access waits on a system prompt. On failure the page is not
            // re-inspected; the error is wrapped in a "reopen this page" message.
            if (!localHost.status().path("firewall_configured").asBoolean()) {
                saving = true;
                committing.accept(true);
                message(text("waitingForSystemApproval"), false);
                run(() -> lan.allowNetworkAccess(admin, localHost,
                        saved.map(ConnectionProfile::revision).orElse(0L)), found -> {
                    saving = false;
                    committing.accept(false);
                    localHost = found;
                    hostBody();
                    message(text("networkAccessAllowed"), false);
                }, failure -> {
                    saving = false;
                    committing.accept(false);
                    message(text("reopenThisPageBeforeTryingAgain", Map.of("value1",
                            authenticationFailure(failure))), true);
                    controls();
                });
                return;
            }
            openHost();
            return;
        }
        // Remaining case, an unconfigured server that is not listening: enable LAN on the chosen
        // address after confirmation, then re-read the profile that this change writes.
        String address = (String) lanAddress.getSelectedItem();
        if (address == null || address.isBlank()) {
            message(text("connectThisComputerToTheStoreSPrivateNetworkFirst"), true);
            return;
        }
        if (!confirmLan(address)) {
            return;
        }
        saving = true;
        saveAttempted = true;
        committing.accept(true);
        message(text("enablingTheStoreNetwork"), false);
        run(() -> {
            LanConnectionSetup.Host result = lan.enable(admin, saved, address);
            return new Object[] { result, administration.read() };
        }, result -> {
            saving = false;
            committing.accept(false);
            localHost = (LanConnectionSetup.Host) result[0];
            @SuppressWarnings("unchecked")
            Optional<ConnectionProfile> profile = (Optional<ConnectionProfile>) result[1];
            saved = profile;
            requestTerminal = profile.map(ConnectionProfile::terminalId).orElse(requestTerminal);
            hostBody();
            message(text("storeNetworkEnabled"), false);
        }, failure -> {
            saving = false;
            committing.accept(false);
            message(authenticationFailure(failure), true);
            controls();
        });
    }

    private boolean confirmLan(String address) {
        return confirmHostAction(text("enableStoreNetwork"),
                text("otherWorkstationsWillConnectToThisServerAtTheStore", Map.of(
                        "value1", address)),
                text("enableLan"), "networkEnable");
    }

    /**
     * The warning shows the server's current address next to the new one.
     */
    private boolean confirmMaintenance(String address) {
        return confirmHostAction(text("updateServerConnection"),
                text("currentAddressNewAddressPauseWorkOnConnectedWorkstationsThey",
                        Map.of("value1", localHost.status().path("address").asText(), "value2", address)),
                text("updateConnection"), "networkMaintain");
    }

    /**
     * Refills the address list from the status "addresses" array and reselects the given address
     * when present. Otherwise the combo keeps the first item, which the default model selects when
     * items are added to an empty list.
     */
    private void addressChoices(String selected) {
        Theme.ensureCurrent(lanAddress);
        lanAddress.removeAllItems();
        for (JsonNode address : localHost.status().path("addresses")) {
            lanAddress.addItem(address.path("address").asText());
        }
        for (int i = 0; i < lanAddress.getItemCount(); i++) {
            if (lanAddress.getItemAt(i).equals(selected)) {
                lanAddress.setSelectedIndex(i);
                break;
            }
        }
        lanAddress.setMaximumSize(new Dimension(420, 44));
    }

    /**
     * Generic modal warning with Cancel and a confirm button, named from the prefix for lookups.
     * Cancel is the default button, and only pressing the confirm button returns true.
     */
    private boolean confirmHostAction(UiText title, UiText message, UiText action, String prefix) {
        JTextArea warning = editorCopy(message);
        warning.setColumns(36);
        JButton cancel = NetworkCenterUi.action(text("cancel"), prefix + "Cancel", false, () -> { });
        JButton enable = NetworkCenterUi.action(action, prefix + "Confirm", true, () -> { });
        cancel.putClientProperty("FlatLaf.style", Theme.buttonStyle(false)
                + "; default.background: " + Theme.style(ColorToken.ACTION_SECONDARY)
                + "; default.foreground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY)
                + "; default.focusedBackground: " + Theme.style(ColorToken.ACTION_SECONDARY)
                + "; default.focusedForeground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY)
                + "; default.hoverBackground: " + Theme.style(ColorToken.ACTION_SECONDARY_HOVER)
                + "; default.hoverForeground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY)
                + "; default.pressedBackground: " + Theme.style(ColorToken.ACTION_SECONDARY_PRESSED)
                + "; default.pressedForeground: " + Theme.style(ColorToken.ACTION_ON_SECONDARY));
        JOptionPane pane = new JOptionPane(warning, JOptionPane.WARNING_MESSAGE,
                JOptionPane.DEFAULT_OPTION, null, new Object[] { cancel, enable }, cancel);
        JDialog dialog = pane.createDialog(this, title.render());
        dialog.setName(prefix + "Dialog");
        LocalizedText.bind(pane, "dialogTitle", () -> {
            dialog.setTitle(title.render());
            pane.revalidate();
            pane.repaint();
        });
        cancel.addActionListener(event -> {
            pane.setValue(JOptionPane.CANCEL_OPTION);
            dialog.dispose();
        });
        enable.addActionListener(event -> {
            pane.setValue(JOptionPane.OK_OPTION);
            dialog.dispose();
        });
        dialog.getRootPane().setDefaultButton(cancel);
        dialog.setVisible(true);
        dialog.dispose();
        return Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue());
    }

}
