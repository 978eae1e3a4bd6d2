/*
 * A Swing screen that shows the store's current connection and lets a store admin move it between
 * cloud and a standalone local server, or finish, retry, cancel or undo a change that is already
 * pending. Each remote step goes through the Operations callbacks by way of run. run marks the
 * screen busy, does the work in the background, and then either renders a new Status or records
 * what the failure allows next. The fields status, confirming, busy, retryConfirmed,
 * cancellableModel and returnModel form the shared state, and updateActions recomputes the
 * controls' enablement, visibility and labels from them after each change. Closing the screen
 * releases the Operations, and results that arrive afterwards are dropped.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.connection.config.ConfigurationWriteResult;
import com.alnomex.desktop.connection.config.ConnectionDeployment;
import com.alnomex.desktop.connection.config.ConnectionProfile;
import com.alnomex.desktop.connection.config.MerchantConnectionAdministration;
import com.alnomex.desktop.connection.config.MerchantSwitchIntent;
import com.alnomex.desktop.connection.probe.KnownLocalHost;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.Messages;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.SetupProgressPanel;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

final class StoreConnectionScreen extends JPanel implements AutoCloseable {
    /**
     * Snapshot returned by Operations.inspect and the cancel/return calls; render copies it into
     * every label and updateActions reads it. A null pending means no switch is saved but
     * unfinished, and profile.merchantSwitchAllowed together with admin decides whether the screen
     * is locked.
     */
    record Status(ConnectionProfile profile, KnownLocalHost.Inspection local, MerchantSwitchIntent pending, String storeName,
                  String email, boolean admin, boolean setupAvailable, UiText setupUnavailableText,
                  boolean authenticated, boolean localPasswordNeeded, boolean appManagedHost) {
        /**
         * Convenience form that accepts the unavailable-setup explanation as plain text and wraps
         * it with UiText.literal before delegating to the canonical constructor.
         */
        Status(ConnectionProfile profile, KnownLocalHost.Inspection local, MerchantSwitchIntent pending,
               String storeName, String email, boolean admin, boolean setupAvailable,
               String setupUnavailableMessage, boolean authenticated, boolean localPasswordNeeded,
               boolean appManagedHost) {
            this(profile, local, pending, storeName, email, admin, setupAvailable,
                    UiText.literal(setupUnavailableMessage), authenticated, localPasswordNeeded, appManagedHost);
        }
    }

    /**
     * Backend the screen drives. Each call may block, so the screen only invokes it through run,
     * off the event thread. The password arrays it receives are zeroed by the screen once the call
     * returns, so an implementation must not keep them.
     */
    interface Operations extends AutoCloseable {
        Status inspect() throws Exception;

        /**
         * Saves a switch to the given model. It is used when no change is pending; recover is used
         * when one is.
         */
        ConfigurationWriteResult select(OperatingModel model, char[] accountPassword) throws Exception;

        /**
         * Resumes a pending switch. userConfirmedRetry is true only after an earlier failure was a
         * RetryRequired, which is what retryConfirmed records.
         */
        ConfigurationWriteResult recover(char[] accountPassword, boolean userConfirmedRetry) throws Exception;

        /**
         * The default refuses, so an implementation without this support fails the call; run then
         * shows the generic message and refreshes the status.
         */
        default Status cancelUnapplied(char[] accountPassword) throws Exception {
            throw new UnsupportedOperationException("Saved-switch cancellation is unavailable.");
        }

        default Status returnToSaved(char[] accountPassword) throws Exception {
            throw new UnsupportedOperationException("Saved-connection restoration is unavailable.");
        }

        /**
         * Redeclared without a checked exception so close() on the screen can call it directly.
         */
        @Override
        void close();
    }

    private final Operations operations;
    /**
     * Invoked by back() after the screen has closed itself, to hand control back to the caller.
     */
    private final Runnable returned;
    /**
     * Receives the write result after a successful select or recover; the screen does not
     * re-render in that case.
     */
    private final java.util.function.Consumer<com.alnomex.desktop.connection.config.ConfigurationWriteResult> switched;
    /**
     * Told true when an operation starts and false when it ends or the screen closes, so the host
     * can block navigation meanwhile.
     */
    private final java.util.function.Consumer<Boolean> busyChanged;
    /**
     * Consulted just before a switch or cancel is submitted; returning false aborts silently,
     * keeping the typed password in the field.
     */
    private final java.util.function.BooleanSupplier transitionAllowed;
    private final JPanel form = Theme.column();
    private final JPanel choices = Theme.column();
    private final JPanel confirmation = card();
    private final JPanel governance = card();
    private final JTextArea identity = copy(UiText.key("desktop.storeConnectionScreen.checkingThisWorkstation"), 17, Theme.INK);
    /**
     * Shows either a fixed cloud description or the target's display name and API host, filled by
     * render.
     */
    private final JTextArea connectionDetail = copy(UiText.literal(""), 12, Theme.MUTED);
    /**
     * Shown under the standalone option; render picks the reason local use is or isn't possible.
     */
    private final JTextArea prerequisites = copy(UiText.literal(""), 12, Theme.MUTED);
    /**
     * Hidden until showIssue; run hides it again at the start of every operation.
     */
    private final JTextArea issue = copy(UiText.literal(""), 12, Theme.color(ColorToken.DANGER));
    private final JTextArea instruction = copy(UiText.literal(""), 12, Theme.MUTED);
    private final JLabel connectionBadge = LocalizedText.label("desktop.storeConnectionScreen.checking", 11, Theme.BLUE, true);
    private final JLabel connectionIcon = new JLabel(new Theme.Glyph("cloud", 24, Theme.BLUE));
    private final JTextArea confirmationTitle = LocalizedText.copy(UiText.key("desktop.storeConnectionScreen.confirmTheConnectionChange"), 16, Theme.INK, true);
    private final JTextArea state = LocalizedText.copy(UiText.key("desktop.storeConnectionScreen.loading"), 12, Theme.MUTED, false);
    private final JRadioButton cloud = new JRadioButton();
    private final JRadioButton standalone = new JRadioButton();
    private final JPasswordField password = new JPasswordField();
    private final JCheckBox separate = new JCheckBox();
    /**
     * All four actions route through methods that check busy and closed first, so clicks during an
     * operation are no-ops.
     */
    private final JButton back = LocalizedText.action(UiText.key("desktop.storeConnectionScreen.back"), "connectionBack", false, this::back);
    private final JButton reload = LocalizedText.action(UiText.key("desktop.storeConnectionScreen.reload"), "connectionReload", false, this::load);
    private final JButton primary = LocalizedText.action(UiText.key("desktop.storeConnectionScreen.continue"), "connectionContinue", true, this::continueFlow);
    private final JButton cancelSaved = LocalizedText.action(UiText.key("desktop.storeConnectionScreen.keepCloudAndCancelChange"), "connectionCancelSaved", false, this::cancelSaved);
    private ModeOption cloudOption;
    private ModeOption standaloneOption;
    private Status status;
    /**
     * confirming means the confirmation card is open instead of the mode choices; busy spans one
     * run call; closed is set once by close(); retryConfirmed means the last failure asked for a
     * retry, which changes the primary label and the recover flag.
     */
    private boolean confirming, busy, closed, retryConfirmed;
    /**
     * Model to keep if the pending change is cancelled, taken from a RetryRequired failure; null
     * hides the cancel button unless returnModel is set.
     */
    private OperatingModel cancellableModel;
    /**
     * Model to restore, taken from an AppliedChangeRequiresCompletion failure. It takes precedence
     * over cancellableModel in both the button label and cancelSaved.
     */
    private OperatingModel returnModel;
    private final SetupProgressPanel preparationProgress = new SetupProgressPanel("connectionSetupProgress");

    StoreConnectionScreen(Operations operations, Runnable returned,
                          java.util.function.Consumer<com.alnomex.desktop.connection.config.ConfigurationWriteResult> switched,
                          java.util.function.Consumer<Boolean> busyChanged,
                          java.util.function.BooleanSupplier transitionAllowed) {
        // Components are assembled top to bottom: header, a scrolling form (current card, choices,
        // governance note, confirmation card, issue, progress) and a footer with the state line
        // and primary button. load() runs last, because render touches every one of them.
        super(new BorderLayout(0, 10));
        this.operations = operations;
        this.returned = returned;
        this.switched = switched;
        this.busyChanged = busyChanged;
        setName("storeConnection");
        setBackground(Theme.color(ColorToken.PAGE));
        setBorder(Theme.pad(10, 16));
        this.transitionAllowed = transitionAllowed;

        JPanel header = Theme.panel(new BorderLayout(12, 0));
        JPanel heading = Theme.panel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        heading.add(back);
        heading.add(LocalizedText.label("desktop.storeConnectionScreen.storeConnection", 23, Theme.INK, true));
        header.add(heading);
        header.add(reload, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        identity.setName("connectionIdentity");
        prerequisites.setName("connectionPrerequisites");
        issue.setName("connectionError");
        // The error area stays out of the layout until showIssue makes it visible.
        issue.setVisible(false);

        JPanel current = card();
        JPanel currentHeading = Theme.panel(new BorderLayout(8, 0));
        currentHeading.add(LocalizedText.label("desktop.storeConnectionScreen.currentConnection", 10, Theme.MUTED, true));
        Theme.Rounded badge = new Theme.Rounded(ColorToken.TINTED_SURFACE, null, 12);
        badge.setLayout(new BorderLayout());
        badge.setBorder(Theme.pad(4, 8));
        badge.add(connectionBadge);
        currentHeading.add(badge, BorderLayout.EAST);
        Theme.add(current, currentHeading);
        Theme.gap(current, 8);
        JPanel currentBody = Theme.panel(new BorderLayout(12, 0));
        connectionIcon.setVerticalAlignment(SwingConstants.TOP);
        currentBody.add(connectionIcon, BorderLayout.WEST);
        JPanel currentCopy = Theme.column();
        identity.setFont(Theme.font(17, true));
        Theme.add(currentCopy, identity);
        Theme.gap(currentCopy, 3);
        Theme.add(currentCopy, connectionDetail);
        currentBody.add(currentCopy);
        Theme.add(current, currentBody);
        Theme.add(form, current);
        Theme.gap(form, 12);

        Theme.add(choices, LocalizedText.label(
                "desktop.storeConnectionScreen.chooseAConnection", 16, Theme.INK, true));
        Theme.gap(choices, 8);
        // Grouping makes the two radios mutually exclusive; each one's listener, added in
        // configureRadio, also resets the confirmation step.
        ButtonGroup modes = new ButtonGroup();
        modes.add(cloud);
        modes.add(standalone);
        configureRadio(cloud, "connectionCloud");
        configureRadio(standalone, "connectionStandalone");
        LocalizedText.wrappedToggleText(cloud, UiText.key("desktop.storeConnectionScreen.alnomexCloud"));
        LocalizedText.wrappedToggleText(standalone, UiText.key("desktop.storeConnectionScreen.thisComputerStandalone"));
        // The cloud card gets its own fixed internet note, while the standalone card reuses the
        // prerequisites area that render rewrites.
        cloudOption = new ModeOption(cloud, "cloud", UiText.key("desktop.storeConnectionScreen.continueWithTheStoreDataSavedInAlnomexCloud"),
                copy(UiText.key("desktop.storeConnectionScreen.internetIsRequiredForCloud"), 12, Theme.BLUE));
        standaloneOption = new ModeOption(standalone, "computer", UiText.key("desktop.storeConnectionScreen.useTheStoreDataSavedOnThisComputerIfThis"), prerequisites);
        JPanel options = new JPanel(new GridLayout(0, 1, 10, 10)) {
            { setOpaque(false); }
            // Shows the options side by side once the panel is wide enough.
            private void reflow() {
                GridLayout layout = (GridLayout) getLayout();
                // The threshold is checked on every size query and layout. For example, a width of
                // 900 gives two side-by-side cards, and 600 stacks them in one column.
                int columns = getWidth() >= 820 ? 2 : 1;
                // Only an actual change invalidates the enclosing panels, which avoids a
                // revalidate loop on every layout pass.
                if (layout.getColumns() != columns) {
                    layout.setColumns(columns);
                    choices.invalidate();
                    form.invalidate();
                    form.revalidate();
                }
            }
            @Override public Dimension getPreferredSize() {
                reflow();
                return super.getPreferredSize();
            }
            @Override public void doLayout() {
                reflow();
                super.doLayout();
            }
        };
        options.add(cloudOption);
        options.add(standaloneOption);
        Theme.add(choices, options);
        Theme.add(form, choices);
        Theme.gap(form, 12);

        JPanel governanceHeading = Theme.panel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        governanceHeading.add(new JLabel(new Theme.Glyph("lock", 18, Theme.BLUE)));
        governanceHeading.add(LocalizedText.label(
                "desktop.storeConnectionScreen.staffManagedConnection", 16, Theme.INK, true));
        Theme.add(governance, governanceHeading);
        Theme.gap(governance, 6);
        Theme.add(governance, copy(
                UiText.key("desktop.storeConnectionScreen.thisWorkstationConnectsThroughYourStoreSLocalNetworkContact"),
                13, Theme.MUTED));
        // Shown by updateActions only when the profile forbids merchant switching.
        governance.setVisible(false);
        Theme.add(form, governance);

        Theme.add(confirmation, confirmationTitle);
        Theme.gap(confirmation, 6);
        Theme.add(confirmation, copy(
                UiText.key("desktop.storeConnectionScreen.productsCustomersOrdersAndPaymentsStayWithTheServerThat"),
                13, Theme.INK));
        Theme.gap(confirmation, 10);
        separate.setOpaque(false);
        separate.setFont(Theme.font(12, false));
        separate.setName("connectionSeparateData");
        LocalizedText.wrappedToggleText(separate,
                UiText.key("desktop.storeConnectionScreen.iUnderstandThatSwitchingDoesNotTransferData"));
        // Ticking or unticking the acknowledgement re-evaluates the primary button, which stays
        // disabled during confirmation until this box is checked.
        separate.addActionListener(e -> updateActions());
        Theme.add(confirmation, separate);
        Theme.gap(confirmation, 10);
        Theme.add(confirmation, instruction);
        Theme.gap(confirmation, 5);
        password.setName("connectionAccountPassword");
        password.setFont(Theme.font(14, false));
        password.putClientProperty("JComponent.roundRect", true);
        LocalizedText.placeholder(password, "desktop.storeConnectionScreen.accountPassword");
        LocalizedText.bind(password, "accessibleName", () -> password.getAccessibleContext().setAccessibleName(
                Messages.text("desktop.storeConnectionScreen.existingAlnomexAccountPassword")));
        password.setPreferredSize(new Dimension(340, 44));
        password.setMaximumSize(new Dimension(480, 44));
        Theme.add(confirmation, password);
        // Pressing Enter in the password field acts as the primary button.
        password.addActionListener(e -> continueFlow());
        Theme.gap(confirmation, 8);
        Theme.add(confirmation, cancelSaved);
        // Visible only when a failure left a cancel or return option; updateActions manages this.
        cancelSaved.setVisible(false);
        confirmation.setVisible(false);
        Theme.add(form, confirmation);
        Theme.gap(form, 10);
        Theme.add(form, issue);
        Theme.add(form, preparationProgress);
        WorkspaceUi.WidthPanel body = new WorkspaceUi.WidthPanel();
        body.add(form, BorderLayout.NORTH);
        JScrollPane bodyScroll = Theme.scroll(body);
        bodyScroll.setName("storeConnectionScroll");
        bodyScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
        add(bodyScroll, BorderLayout.CENTER);
        JPanel footer = Theme.panel(new BorderLayout(10, 0));
        footer.add(state);
        footer.add(primary, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);
        // Starts the first inspect; the identity text shows the checking message until render
        // replaces it.
        load();
        // Escape does the same as the back button: it first leaves the confirmation step and only
        // then leaves the screen.
        WorkspaceUi.shortcut(this, "ESCAPE", "connectionReturn", this::back);
        LocalizedText.bind(this, "visibleIssue", () -> {
            // The issue is revealed again only if it is on screen and at least partly visible, and
            // the actual scroll is deferred through revealIssue.
            if (!closed && issue.isShowing() && !issue.getVisibleRect().isEmpty()) {
                SwingUtilities.invokeLater(this::revealIssue);
            }
        });
        // Keeps the focused control in view after the screen is resized.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override public void componentResized(java.awt.event.ComponentEvent event) {
                // Deferred so the scroll uses the sizes after the resize has been laid out; focus
                // held outside this screen is ignored.
                SwingUtilities.invokeLater(() -> {
                    Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                if (!closed && focused instanceof JComponent control
                            && SwingUtilities.isDescendingFrom(control, StoreConnectionScreen.this)) {
                        control.scrollRectToVisible(new java.awt.Rectangle(0, 0, control.getWidth(), control.getHeight()));
                    }
                });
            }
        });
    }

    /**
     * Clickable card around one mode radio. A click anywhere on the card selects the radio when it
     * is enabled, and refresh restyles the card to match.
     */
    private final class ModeOption extends Theme.Rounded {
        private final JRadioButton control;

        ModeOption(JRadioButton control, String glyph, UiText description, JTextArea detail) {
            super(ColorToken.CARD, ColorToken.BORDER_CARD, 14);
            this.control = control;
            setLayout(new BorderLayout(10, 6));
            setBorder(Theme.pad(10, 12));
            JPanel header = Theme.panel(new BorderLayout(8, 0));
            header.add(new JLabel(new Theme.Glyph(glyph, 22, Theme.BLUE)), BorderLayout.WEST);
            header.add(control);
            add(header, BorderLayout.NORTH);
            JPanel copy = Theme.column();
            Theme.add(copy, copy(description, 12, Theme.MUTED));
            Theme.gap(copy, 8);
            Theme.add(copy, detail);
            add(copy);
            MouseAdapter select = new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent event) {
                    if (control.isEnabled()) {
                        // doClick fires the radio's action listeners, so a card click resets the
                        // confirmation step exactly like clicking the radio.
                        control.doClick();
                    }
                }
            };
            bind(this, select);
        }

        /**
         * Walks the component tree once, at construction, attaching the shared listener. The radio
         * is skipped so its own click is not handled a second time.
         */
        private void bind(Component component, MouseAdapter select) {
            if (component != control) {
                component.addMouseListener(select);
            }
            if (component instanceof Container nested) {
                for (Component child : nested.getComponents()) {
                    bind(child, select);
                }
            }
        }

        /**
         * Called from updateActions after selection or enablement changes: a selected card gets
         * the tinted fill and primary outline, and a disabled one loses the hand cursor.
         */
        void refresh() {
            setFill(control.isSelected() ? ColorToken.TINTED_SURFACE : ColorToken.CARD);
            setOutline(control.isSelected() ? ColorToken.ACTION_PRIMARY : ColorToken.BORDER_CARD);
            setCursor(control.isEnabled() ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
        }
    }

    private static JTextArea copy(UiText text, int size, Color color) {
        return LocalizedText.copy(text, size, color, false);
    }

    /**
     * Shared rounded card with a vertical BoxLayout, left-aligned so it lines up with the other
     * stacked panels.
     */
    private static JPanel card() {
        JPanel card = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_CARD, 14);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(Theme.pad(12, 14));
        card.setAlignmentX(LEFT_ALIGNMENT);
        return card;
    }

    private void configureRadio(JRadioButton radio, String name) {
        radio.setName(name);
        radio.setOpaque(false);
        radio.setFont(Theme.font(14, true));
        radio.setAlignmentX(LEFT_ALIGNMENT);
        radio.setPreferredSize(new Dimension(320, 44));
        radio.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        // Any mode change cancels a confirmation in progress and clears the typed password and
        // acknowledgement, so a confirmation never carries over to another target.
        radio.addActionListener(e -> {
            confirming = false;
            confirmation.setVisible(false);
            password.setText("");
            separate.setSelected(false);
            updateActions();
        });
    }

    /**
     * Anything other than the standalone radio, including no selection, counts as cloud.
     */
    private OperatingModel desired() {
        return standalone.isSelected() ? OperatingModel.STANDALONE : OperatingModel.CLOUD;
    }

    private boolean locked() {
        // Locked covers three cases: no status yet, a non-admin user, or a profile that forbids
        // merchant switching. While locked, the choices, confirmation card and primary button are
        // hidden.
        return status == null || !status.admin || !status.profile.merchantSwitchAllowed();
    }

    /**
     * Standalone is offered when the local host is ready; when it is absent but setup can run; or
     * when the app manages the host, setup can run and an unavailable host still has a known
     * target. For example, an ABSENT host with setupAvailable false yields false and disables the
     * standalone radio.
     */
    private boolean localAvailable() {
        return status != null && (status.local.ready()
                || status.local.state() == KnownLocalHost.State.ABSENT && status.setupAvailable
                || status.appManagedHost && status.setupAvailable
                && status.local.state() == KnownLocalHost.State.UNAVAILABLE
                && status.local.target() != null);
    }

    private void render(Status value) {
        status = value;
        // Whatever render sets first is kept for the later checks in updateActions via the status
        // field.
        LocalizedText.text(identity, UiText.literal(value.storeName));
        LocalizedText.text(connectionBadge, value.profile.deployment() == ConnectionDeployment.CLOUD
                ? UiText.key("desktop.storeConnectionScreen.cloud")
                : value.profile.deployment() == ConnectionDeployment.LAN
                ? UiText.key("desktop.storeConnectionScreen.lanStaffManaged")
                : UiText.key("desktop.storeConnectionScreen.standalone"));
        // LAN profiles get the lock glyph and the staff-managed badge; any deployment other than
        // cloud or LAN is shown as standalone.
        connectionIcon.setIcon(new Theme.Glyph(value.profile.deployment() == ConnectionDeployment.CLOUD
                ? "cloud" : value.profile.deployment() == ConnectionDeployment.LAN ? "lock" : "computer",
                24, Theme.BLUE));
        LocalizedText.text(connectionDetail, value.profile.deployment() == ConnectionDeployment.CLOUD
                ? UiText.key("desktop.storeConnectionScreen.yourStoreSOnlineWorkspace")
                : UiText.literal(value.profile.target().displayName() + " · "
                + value.profile.target().apiBase().getHost()));
        // A pending switch reopens the confirmation with its target preselected and the
        // acknowledgement already ticked, since it was given when the switch was saved.
        if (value.pending != null) {
            if (value.pending.desiredModel() == OperatingModel.STANDALONE) {
                standalone.setSelected(true);
            } else {
                cloud.setSelected(true);
            }
            confirming = true;
            confirmation.setVisible(true);
            separate.setSelected(true);
        } else {
            // With nothing pending, leftover retry and cancel options from an earlier failure no
            // longer apply. The radio follows the current deployment only when the user isn't
            // mid-confirmation, so a refresh doesn't undo their choice.
            retryConfirmed = false;
            cancellableModel = null;
            returnModel = null;
            if (!confirming) {
                if (value.profile.deployment() == ConnectionDeployment.CLOUD) {
                    cloud.setSelected(true);
                } else {
                    standalone.setSelected(true);
                }
            }
        }
        // The first matching case wins: a staff-managed profile, then the two app-managed setup
        // cases that mirror localAvailable, then the generic per-state text from localMessage.
        LocalizedText.text(prerequisites, !value.profile.merchantSwitchAllowed()
                ? UiText.key("desktop.storeConnectionScreen.contactAlnomexStaffToChangeThisConnection")
                : value.appManagedHost && value.setupAvailable
                && value.local.state() == KnownLocalHost.State.ABSENT
                ? UiText.key("desktop.storeConnectionScreen.theStoreOwnerCanSetUpTheLocalServerHere")
                : value.appManagedHost && value.setupAvailable
                && value.local.state() == KnownLocalHost.State.UNAVAILABLE
                && value.local.target() != null
                ? UiText.key("desktop.storeConnectionScreen.switchingStartsThisComputerSStoreServerItRunsWhile")
                : localMessage(value.local.state(), value.setupAvailable, value.setupUnavailableText));
        LocalizedText.text(instruction, value.localPasswordNeeded
                ? UiText.key("desktop.storeConnectionScreen.enterYourLocalStorePasswordItMayDifferFromYour")
                : value.authenticated
                ? UiText.key("desktop.storeConnectionScreen.yourAccountIsVerified")
                : UiText.key("desktop.storeConnectionScreen.enterTheAlnomexPasswordForInternetAccessIsRequired",
                        java.util.Map.of("value1", value.email)));
        // The password field is hidden only for an already authenticated account that needs no
        // local password.
        password.setVisible(!value.authenticated || value.localPasswordNeeded);
        // The footer state gives the reason for a lock first, then a pending-change note, and
        // otherwise names the current connection.
        LocalizedText.text(state, !value.profile.merchantSwitchAllowed()
                ? UiText.key("desktop.storeConnectionScreen.managedByAlnomexStaff")
                : !value.admin
                ? UiText.key("desktop.storeConnectionScreen.onlyStoreAdminsCanSwitchConnections")
                : value.pending != null
                ? UiText.key("desktop.storeConnectionScreen.connectionChangeAwaitingConfirmation")
                : UiText.key(value.profile.deployment() == ConnectionDeployment.CLOUD
                ? "connection.currentCloud" : "connection.currentStandalone"));
        updateActions();
        form.revalidate();
        form.repaint();
    }

    private static UiText localMessage(KnownLocalHost.State state, boolean setup, UiText unavailable) {
        // For ABSENT, the setup-unavailable text from the Status is used when setup can't run;
        // states not listed, such as UNAVAILABLE, fall to the default message.
        return switch (state) {
            case READY -> UiText.key("desktop.storeConnectionScreen.yourLocalServerIsReadySwitchingKeepsItsSavedData");
            case ABSENT -> setup
                    ? UiText.key("desktop.storeConnectionScreen.theStoreOwnerCanSetUpTheLocalServerHere.ddedbde9")
                    : unavailable;
            case WRONG_STORE -> UiText.key("desktop.storeConnectionScreen.thisComputerSServerBelongsToAnotherStoreStandaloneIs");
            case TRIAL_EXPIRED -> UiText.key("desktop.storeConnectionScreen.freeStandaloneAccessCouldNotBeConfirmedOnThisComputerSelect");
            case INCOMPLETE -> UiText.key("desktop.storeConnectionScreen.localServerSetupIsIncompleteAskTheStoreOwnerTo");
            default -> UiText.key("desktop.storeConnectionScreen.yourLocalServerIsUnavailableCheckThatItIsRunning");
        };
    }

    private void load() {
        // Reload is ignored while another operation runs, so two inspects never overlap.
        if (busy || closed) {
            return;
        }
        run(UiText.key("desktop.storeConnectionScreen.checkingConnection"), operations::inspect, this::render);
    }

    private void continueFlow() {
        // The first accepted press only opens the confirmation card and focuses the password
        // field. The second press validates and submits.
        if (busy || closed || locked()) {
            return;
        }
        if (!confirming) {
            confirming = true;
            confirmation.setVisible(true);
            LocalizedText.text(state, UiText.key("desktop.storeConnectionScreen.reviewAndConfirmTheChange"));
            updateActions();
            form.revalidate();
            password.requestFocusInWindow();
            return;
        }
        if (!separate.isSelected()) {
            showIssue(UiText.key(
                    "desktop.storeConnectionScreen.confirmThatYouUnderstandSwitchingDoesNotTransferData"));
            return;
        }
        if (!transitionAllowed.getAsBoolean()) {
            return;
        }
        // The field is emptied right away. The array is zeroed on every path: here if it is too
        // short, otherwise in the finally block once the operation returns or throws.
        char[] supplied = password.getPassword();
        password.setText("");
        // An authenticated user may submit an empty password. Otherwise at least 4 characters are
        // required, so a 3-character entry is rejected before any call.
        if (!status.authenticated && supplied.length < 4) {
            Arrays.fill(supplied, '\0');
            showIssue(UiText.key(
                    "desktop.storeConnectionScreen.enterYourExistingAlnomexAccountPassword"));
            return;
        }
        // The flags are captured now because the background lambda runs later, after run and its
        // callbacks may have changed the fields.
        boolean recovery = status.pending != null;
        boolean retry = retryConfirmed;
        OperatingModel choice = desired();
        // A confirmed retry consumes the earlier failure's cancel and return options, so
        // cancelSaved hides during and after the retry unless a new failure sets them again.
        if (recovery && retry) {
            cancellableModel = null;
            returnModel = null;
        }
        if (choice == OperatingModel.STANDALONE) {
            preparationProgress.start(
                    UiText.key("desktop.storeConnectionScreen.connectingToYourLocalStore"),
                    UiText.key("desktop.storeConnectionScreen.checkingAccessAndPreparingThisComputer"));
            // This runs after run below has set busy, so the progress panel is scrolled into view
            // only if the operation is still in flight by then.
            SwingUtilities.invokeLater(() -> {
                if (!closed && busy) {
                    preparationProgress.scrollRectToVisible(new java.awt.Rectangle(
                            0, 0, preparationProgress.getWidth(), preparationProgress.getHeight()));
                }
            });
        }
        // A pending change is retried or rechecked through recover; otherwise the selected model
        // is saved with select.
        run(recovery
                        ? retry
                        ? UiText.key("desktop.storeConnectionScreen.retryingSavedSelection")
                        : UiText.key("desktop.storeConnectionScreen.checkingCloudMode")
                        : UiText.key("desktop.storeConnectionScreen.changingConnection"),
                () -> {
                    try {
                        return recovery ? operations.recover(supplied, retry) : operations.select(choice, supplied);
                    } finally {
                        Arrays.fill(supplied, '\0');
                    }
                }, result -> {
                    // On success the screen only reports back through switched and does not
                    // re-render; the host decides what happens next.
                    password.setText("");
                    LocalizedText.text(state, UiText.key("desktop.storeConnectionScreen.connectionSaved"));
                    switched.accept(result);
                });
    }

    private <T> void run(UiText message, Callable<T> work, java.util.function.Consumer<T> success) {
        // The order matters: busy is set before updateActions, so every control is disabled for
        // the whole operation. The primary button is passed to WorkspaceUi.background along with
        // the work.
        busy = true;
        busyChanged.accept(true);
        issue.setVisible(false);
        LocalizedText.text(state, message);
        updateActions();
        WorkspaceUi.background(primary, work, value -> {
            // After close() the results are discarded. close has already reported not busy, so
            // nothing here needs to run.
            if (closed) {
                return;
            }
            preparationProgress.finish();
            busy = false;
            busyChanged.accept(false);
            // success runs before updateActions so any state it changes, such as a new status from
            // render, shows up in the controls.
            success.accept(value);
            updateActions();
        }, failure -> {
            if (closed) {
                return;
            }
            preparationProgress.finish();
            busy = false;
            busyChanged.accept(false);
            LocalizedText.text(state, UiText.key("desktop.storeConnectionScreen.currentConnectionKept"));
            // The failure's type decides what comes next. RetryRequired turns the primary into a
            // retry and offers cancelling back to its current model;
            // AppliedChangeRequiresCompletion offers a return to its saved model; any other
            // failure clears both options.
            retryConfirmed = failure instanceof MerchantConnectionAdministration.RetryRequired;
            cancellableModel = retryConfirmed
                    ? ((MerchantConnectionAdministration.RetryRequired) failure).currentModel()
                    : null;
            returnModel = failure instanceof MerchantConnectionAdministration
                    .AppliedChangeRequiresCompletion applied ? applied.savedModel() : null;
            showIssue(safeMessage(failure));
            updateActions();
            // Refreshes the status in the background so the screen reflects what was actually kept.
            WorkspaceUi.background(operations::inspect, value -> {
                if (!closed && !busy) {
                    render(value);
                    revealIssue();
                }
            }, ignored -> {});
        });
    }

    private void cancelSaved() {
        // The cancel is allowed only with a pending change, a cancel or return option recorded by
        // a failure, and an unlocked screen.
        if (busy || closed || status == null || status.pending == null
                || cancellableModel == null && returnModel == null || locked()) {
            return;
        }
        if (!transitionAllowed.getAsBoolean()) {
            return;
        }
        char[] supplied = password.getPassword();
        password.setText("");
        // The same password rule as continueFlow: an authenticated user may send an empty array.
        if (!status.authenticated && supplied.length < 4) {
            Arrays.fill(supplied, '\0');
            showIssue(UiText.key(
                    "desktop.storeConnectionScreen.enterYourExistingAlnomexAccountPassword"));
            return;
        }
        // A return option takes precedence when both are set. All options are cleared before
        // starting, so the cancel button stays hidden unless the next failure offers it again.
        boolean returning = returnModel != null;
        cancellableModel = null;
        returnModel = null;
        retryConfirmed = false;
        run(returning
                        ? UiText.key("desktop.storeConnectionScreen.returningToSavedConnection")
                        : UiText.key("desktop.storeConnectionScreen.cancellingSavedConnectionChange"),
                () -> {
                    try {
                        return returning
                                ? operations.returnToSaved(supplied)
                                : operations.cancelUnapplied(supplied);
                    } finally {
                        Arrays.fill(supplied, '\0');
                    }
                }, value -> {
                    // The confirmation is dropped before render so that, with no change pending,
                    // render selects the radio matching the returned profile's deployment.
                    confirming = false;
                    separate.setSelected(false);
                    render(value);
                    // This overrides the state text render just wrote, so the outcome of the
                    // cancel stays visible.
                    LocalizedText.text(state, UiText.key(returning
                            ? "desktop.storeConnectionScreen.savedConnectionRestored"
                            : "desktop.storeConnectionScreen.savedConnectionChangeCancelled"));
                    revealTop();
                });
    }

    /**
     * Only LocalizedProblem failures show their own text; any other exception gets the generic
     * reload message, so raw exception text never reaches the UI.
     */
    private static UiText safeMessage(Exception failure) {
        if (failure instanceof LocalizedProblem localized) {
            return localized.uiText();
        }
        return UiText.key(
                "desktop.storeConnectionScreen.weCouldnTConfirmTheChangeSelectReloadToCheck");
    }

    private void showIssue(UiText message) {
        LocalizedText.text(issue, message);
        issue.setVisible(true);
        form.revalidate();
        form.repaint();
        revealIssue();
    }

    private void revealIssue() {
        // Deferred so the area's own visibility change has been processed. Validating the window
        // first gives current bounds, and the preferred height is used when the real height is
        // still zero from before layout.
        SwingUtilities.invokeLater(() -> {
            if (!closed && issue.isShowing()) {
                Window window = SwingUtilities.getWindowAncestor(this);
                if (window != null) {
                    window.validate();
                }
                issue.scrollRectToVisible(new java.awt.Rectangle(
                        0, 0, issue.getWidth(), Math.max(issue.getHeight(), issue.getPreferredSize().height)));
            }
        });
    }

    private void revealTop() {
        SwingUtilities.invokeLater(() -> {
            if (!closed) {
                Window window = SwingUtilities.getWindowAncestor(this);
                if (window != null) {
                    window.validate();
                }
                // Scrolls a one-pixel strip at the very top of the form, with the width kept at
                // least 1, so the view returns to the start.
                form.scrollRectToVisible(new java.awt.Rectangle(0, 0, Math.max(1, form.getWidth()), 1));
            }
        });
    }

    private void updateActions() {
        back.setEnabled(!busy);
        reload.setEnabled(!busy);
        // Once locked() is false, status is known to be non-null, so the pending dereferences here
        // and in the primary enablement check can't fail. Both radios freeze while a change is
        // pending.
        cloud.setEnabled(!busy && !locked() && status.pending == null);
        standalone.setEnabled(!busy && !locked() && status.pending == null && localAvailable());
        separate.setEnabled(!busy);
        password.setEnabled(!busy);
        cancelSaved.setVisible(!busy && status != null && status.pending != null
                && (cancellableModel != null || returnModel != null));
        // The cancel button's label names the model that would be kept: a return option produces a
        // return-to label, and a cancel option produces a keep-and-cancel label.
        OperatingModel kept = returnModel != null ? returnModel : cancellableModel;
        if (kept != null) {
            LocalizedText.text(cancelSaved, UiText.key(returnModel != null
                    ? kept == OperatingModel.CLOUD
                    ? "desktop.storeConnectionScreen.returnToCloudAndKeepCurrentConnection"
                    : "desktop.storeConnectionScreen.returnToStandaloneAndKeepCurrentConnection"
                    : kept == OperatingModel.CLOUD
                    ? "desktop.storeConnectionScreen.keepCloudAndCancelChange"
                    : "desktop.storeConnectionScreen.keepStandaloneAndCancelChange"));
        }
        choices.setVisible(!locked() && !confirming);
        // The confirmation card hides while the setup progress panel is showing, so the two never
        // appear together.
        confirmation.setVisible(!locked() && confirming && !preparationProgress.isVisible());
        governance.setVisible(status != null && !status.profile.merchantSwitchAllowed());
        LocalizedText.text(confirmationTitle, UiText.key(status != null && status.pending != null
                ? desired() == OperatingModel.CLOUD
                ? "connection.finishCloud" : "connection.finishStandalone"
                : desired() == OperatingModel.CLOUD
                ? "connection.switchCloud" : "connection.switchStandalone"));
        // Refreshing is skipped while the option cards are still null.
        if (cloudOption != null) {
            cloudOption.refresh();
            standaloneOption.refresh();
        }
        // current is true only when no change is pending and the selected model equals the saved
        // deployment. A LAN deployment matches neither radio, so it is never current.
        boolean current = status != null && status.pending == null
                && status.profile.deployment() == (desired() == OperatingModel.CLOUD
                ? ConnectionDeployment.CLOUD : ConnectionDeployment.STANDALONE);
        // Priority: a pending change shows retry or check-status; the selected current connection
        // shows as such; an open confirmation names the target; otherwise the button offers to
        // review. For example, a cloud store with standalone selected reads review change, then
        // switch to standalone after the first press.
        LocalizedText.text(primary, status != null && status.pending != null
                ? retryConfirmed
                ? UiText.key("desktop.storeConnectionScreen.retrySavedSwitch")
                : UiText.key("desktop.storeConnectionScreen.checkStatus")
                : current
                ? UiText.key("desktop.storeConnectionScreen.currentConnection.46d2f610")
                : confirming
                ? UiText.key(desired() == OperatingModel.CLOUD
                ? "connection.switchCloud" : "connection.switchStandalone")
                : UiText.key("desktop.storeConnectionScreen.reviewChange"));
        // Enabled only when idle, unlocked and not already current; standalone also needs
        // localAvailable unless a change is pending; and an open confirmation requires the
        // acknowledgement box to be ticked.
        primary.setEnabled(!busy && !locked() && !current
                && (desired() == OperatingModel.CLOUD || localAvailable() || status.pending != null)
                && (!confirming || separate.isSelected()));
        primary.setVisible(status == null || !locked());
    }

    private void back() {
        if (busy || closed) {
            return;
        }
        // With no change pending, back first steps out of the confirmation to the choices. With a
        // pending change, or outside confirmation, it closes the screen and returns.
        if (confirming && status != null && status.pending == null) {
            confirming = false;
            confirmation.setVisible(false);
            password.setText("");
            separate.setSelected(false);
            updateActions();
            form.revalidate();
            return;
        }
        close();
        returned.run();
    }

    /**
     * The host may leave only while no operation is running.
     */
    boolean canLeave() { return !busy; }

    @Override
    public void close() {
        // Only the first call has effect, so Operations.close and the busy notification happen
        // once; the closed flag also stops later background callbacks and deferred scrolls.
        if (closed) {
            return;
        }
        closed = true;
        preparationProgress.close();
        password.setText("");
        operations.close();
        busyChanged.accept(false);
    }
}
