/*
 * Hosts the desktop window and swaps its content pane between signup, a resumed verification,
 * first-connection saving, the network center and About, while building the shared header shell
 * those screens sit in. A sign-in that arrives with a desktop policy passes through a blocking
 * update gate before work resumes. Async work and dialog callbacks capture the generation counter,
 * the session access and the policy epoch, and drop their results when these no longer match. The
 * connectionSaving flag is shared with the network center so that only one connection save runs
 * and navigation stays blocked during it.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.OnboardingGateway;
import com.alnomex.desktop.app.OnboardingPublicService;
import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.app.SignupFlowScreen;
import com.alnomex.desktop.app.StandalonePreparation;
import com.alnomex.desktop.branding.Branding;
import com.alnomex.desktop.connection.probe.KnownLocalHost;
import com.alnomex.desktop.shared.i18n.LanguageControl;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.Messages;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.AppearanceSwitchButton;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.StoreNavigationButton;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.View;

final class AppFrame extends JFrame {
    private final WorkstationPlatform platform;
    private final WorkstationPlatform.InstalledHostPreparation ownerPreparation;
    private final AlnoMexApi api;
    /**
     * Read by the leave conditions handed to the update dialog and the About screen; while it is
     * true, both conditions report false, so neither can dispose the frame.
     */
    private boolean confirmingClose;
    private final LocalStore local;
    private final OnboardingPublicService onboardingPublic;
    private final SavedConnectionStartup.Connection connection;
    private final AlnoMexApi signupApi;
    private final Runnable connectionChanged;
    /**
     * Non-null only while the network center is shown, which stops a second one from opening.
     */
    private NetworkCenter networkCenter;
    /**
     * Carries the address typed on the login and signup screens back and forth; starts empty.
     */
    private String email = "";
    private String userToken;
    private final DesktopUpdatePolicyCache updatePolicies;
    private final WorkstationUpdateDialog.Factory requiredUpdates;
    /**
     * Non-null while a required-update dialog is open, so a second gated sign-in does not stack
     * another dialog.
     */
    private WorkstationUpdateDialog requiredUpdate;
    private List<CloudStore> stores = List.of();
    private CloudStore activeStore;
    private ServiceStaffWorkspaceContext serviceStaffWorkspace;
    /**
     * Starts as an empty JSON object rather than null, so field reads before sign-in find no
     * values instead of failing.
     */
    private JsonNode account = Json.MAPPER.createObjectNode();
    private SessionAccess sessionAccess;
    /**
     * While true, the shell shows no store identity, Home, About or Sign-out actions, and the
     * dining identity only applies through its context check.
     */
    private boolean selectingStore;
    /**
     * Captured by async work and callbacks as their scope; a later mismatch marks their result as
     * stale.
     */
    private int generation;
    private JButton previous;

    /**
     * True while a first-connection save is running; it blocks repeated saves, the back action and
     * the network center, and the network center also sets it through a callback.
     */
    private boolean connectionSaving;

    /**
     * Runs resume at once when the session has no desktop policy or this build satisfies it;
     * otherwise it opens one blocking update dialog and runs resume only after that dialog reports
     * the update satisfied.
     */
    private void continueAfterUpdateCheck(AlnoMexApi.Session signed, Runnable resume) {
        DesktopUpdateRule policy = signed.desktopPolicy();
        if (policy == null || !policy.requiresUpdate(Branding.VERSION)) {
            resume.run();
            return;
        }
        // A dialog is already open; this sign-in's resume is not run here.
        if (requiredUpdate != null) {
            return;
        }
        // Snapshot of the scope, policy epoch and session access, compared later to detect a
        // sign-out or a newer sign-in while the dialog was open.
        int scope = generation;
        long policyEpoch = updatePolicies.epoch();
        SessionAccess currentAccess = sessionAccess;
        // Holds the session most recently accepted, so repeated checks refresh from the latest
        // token rather than from the first one.
        AtomicReference<AlnoMexApi.Session> checking = new AtomicReference<>(signed);
        WorkstationUpdateDialog.Required requirement = new WorkstationUpdateDialog.Required(policy.minimumVersion(), () -> {
            AlnoMexApi.Session original = checking.get();
            // Local environments reuse the session as-is instead of calling the refresh endpoint.
            AlnoMexApi.Session fresh = api.environment().startsWith("local:")
                    ? original : api.refreshSession(original.token());
            // The refreshed session must belong to the same account id as the current actor, or
            // the check fails.
            if (!currentAccess.actor().equals(Json.text(fresh.account(), "id"))) {
                throw new IllegalStateException("The signed-in account changed.");
            }
            AlnoMexApi.Session resolved = resolveUpdatePolicy(fresh, policyEpoch);
            // Returns the new minimum version together with a commit action that runs later, so
            // the commit re-checks scope, epoch and access before it changes anything.
            return new WorkstationUpdateDialog.PolicyRefresh(resolved.desktopPolicy().minimumVersion(), () -> {
                if (scope != generation || policyEpoch != updatePolicies.epoch() || currentAccess != sessionAccess) {
                    throw new IllegalStateException("The signed-in session changed.");
                }
                try {
                    // A rejection from the session access is rethrown as an account change, so the
                    // dialog sees a single failure kind.
                    currentAccess.acceptUpdatePolicyRefresh(original, resolved);
                } catch (Exception changed) {
                    throw new IllegalStateException("The signed-in account changed.", changed);
                }
                // The accepted session becomes the base for the next check and the frame's current
                // token and account.
                checking.set(resolved);
                userToken = resolved.token();
                account = resolved.account();
            });
        }, () -> {
            // Sign-out path from the dialog: it returns to login only when still in the same scope
            // and the workspace may be left.
            if (scope == generation && canLeaveWorkspace()) {
                showLogin("");
            }
        }, () -> {
            // Satisfied path: a stale scope or replaced session access ignores it; otherwise the
            // dialog slot is freed before work resumes.
            if (scope != generation || currentAccess != sessionAccess) {
                return;
            }
            requiredUpdate = null;
            resume.run();
        });
        // The dialog gets the same leave condition used by About, and dispose as its exit.
        requiredUpdate = requiredUpdates.create(getRootPane(), requirement,
                () -> !confirmingClose && canLeaveWorkspace(), this::dispose);
        requiredUpdate.open();
    }

    private void showSignup() {
        // Signup is silently unavailable when the connection policy forbids it.
        if (!connectionPolicy().signupAllowed()) {
            return;
        }
        // The usable screen size is read once here, so the gateway's supplier keeps returning this
        // size for the whole flow.
        Dimension screen = usableScreen(getGraphicsConfiguration()).getSize();
        ProductionOnboardingGateway gateway = new ProductionOnboardingGateway(signupApi, () -> screen);
        SignupFlowScreen signup = new SignupFlowScreen(
                email,
                address -> {
                    email = address;
                    showLogin("");
                },
                onboardingPublic,
                gateway,
                ownerPreparation,
                result -> {
                    email = result.email();
                    // The completion message depends on whether the saved connection is local.
                    completeCloudSetup(result, () -> showLogin(UiText.key(connection != null && connection.local()
                            ? "desktop.appFrame.yourCloudStoreIsReadyOpenItFromAWorkstation"
                            : "desktop.appFrame.yourCloudStoreIsReadySignInToOpenIt")));
                },
                true);
        content(signup, "signup");
        getRootPane().setDefaultButton(signup.defaultButton());
    }

    private void completeCloudSetup(SignupFlowScreen.Completion result, Runnable ready) {
        // Three outcomes: standalone setups need a saved connection and a change callback, cloud
        // setups during initial setup save the connection first, and any other case runs ready
        // directly.
        if (result.operatingModel() == OperatingModel.STANDALONE) {
            if (connection == null || connectionChanged == null) {
                JOptionPane.showMessageDialog(this, Messages.text(
                        "desktop.appFrame.theLocalServerIsReadyRestartFromTheConfiguredWorkstation"));
                return;
            }
            // Outside initial setup the local store already exists, so the owner is sent to sign
            // in online instead of saving a connection.
            if (!connection.initialSetup()) {
                showLogin(UiText.key("desktop.appFrame.yourLocalStoreIsReadySignInOnlineToConfirm"));
                return;
            }
            // For standalone setups the connection-changed callback replaces ready once the save
            // succeeds.
            saveFirstConnection(() -> {
                KnownLocalHost.Inspection installed = platform.inspect(
                        Long.parseLong(result.storeId()), 0L);
                if (!installed.ready()) {
                    // Throwing here routes to the failure path, which keeps the setup screen and
                    // offers a retry.
                    throw new IOException("The installed server is not ready. Keep this setup and retry.");
                }
                connection.seedCompletedStandaloneSetup(result, installed.target());
                return null;
            }, connectionChanged, () -> {}, UiText.key("desktop.appFrame.backToSetup"));
            return;
        }
        if (connection != null && connection.initialSetup()) {
            saveFirstConnection(() -> {
                connection.seedCompletedCloudSetup(result);
                return null;
            }, ready, () -> {}, UiText.key("desktop.appFrame.backToSetup"));
            return;
        }
        ready.run();
    }

    private void saveFirstConnection(
            Callable<Void> saveConnection,
            Runnable ready,
            Runnable returned,
            UiText context
    ) {
        // The current pane and default button are kept so the back action can restore them
        // exactly.
        Container previous = getContentPane();
        JButton previousDefault = getRootPane().getDefaultButton();
        // A one-element array lets the retry action, given to the screen's constructor, call the
        // save runnable that is only assigned afterwards.
        Runnable[] save = new Runnable[1];
        ConnectionStartupScreen state = new ConnectionStartupScreen(
                context,
                () -> save[0].run(),
                () -> {
                    // Going back is ignored while a save is in flight.
                    if (connectionSaving) {
                        return;
                    }
                    // Refreshes the detached pane's UI so look-and-feel changes applied meanwhile
                    // reach it before it is shown again.
                    SwingUtilities.updateComponentTreeUI(previous);
                    setContentPane(previous);
                    getRootPane().setDefaultButton(previousDefault);
                    returned.run();
                    revalidate();
                    repaint();
                });
        save[0] = () -> {
            // Guards retries while a save is running, since the retry action calls this same
            // runnable.
            if (connectionSaving) {
                return;
            }
            connectionSaving = true;
            state.loading(
                    UiText.key("desktop.appFrame.savingYourConnection"),
                    UiText.key("desktop.appFrame.yourStoreIsReadySavingThisWorkstationSFirstConnection"),
                    false);
            content(state, "signupConnection");
            // No default button while loading, so Enter cannot trigger anything mid-save.
            getRootPane().setDefaultButton(null);
            async(generation, saveConnection,
                    ignored -> {
                        connectionSaving = false;
                        state.settled();
                        ready.run();
                    },
                    failure -> {
                        connectionSaving = false;
                        // On failure the flag is cleared first so that retry and back work again,
                        // and focus moves to the screen's default button.
                        state.failed(failure, true);
                        getRootPane().setDefaultButton(state.defaultButton());
                        state.defaultButton().requestFocusInWindow();
                    });
        };
        // The first attempt starts immediately; later attempts come from the retry action.
        save[0].run();
    }

    /**
     * Builds a read-only wrapped text area whose preferred height follows its wrapped text, while
     * its preferred width is always reported as 370.
     */
    static JTextArea connectionContext(String text) {
        JTextArea context = new JTextArea(text) {
            @Override public Dimension getPreferredSize() {
                // Before the first layout the width is 0, so wrapping is measured at 370; with
                // zero insets the view is sized to 370 wide and unbounded height.
                int width = getWidth() > 0 ? getWidth() : 370;
                Insets insets = getInsets();
                View view = getUI().getRootView(this);
                view.setSize(Math.max(1, width - insets.left - insets.right), Float.MAX_VALUE);
                int height = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS))
                        + insets.top + insets.bottom;
                // A set row count acts as a floor: three rows of a 16-pixel line give at least 48
                // plus insets.
                if (getRows() > 0) {
                    height = Math.max(height, getRows()
                            * getFontMetrics(getFont()).getHeight()
                            + insets.top + insets.bottom);
                }
                return new Dimension(370, height);
            }

            @Override public Dimension getMaximumSize() {
                // Maximum height equals preferred height, so stretching layouts can widen the area
                // but not add empty height.
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        context.setFont(Theme.font(12, false));
        context.setForeground(Theme.MUTED);
        context.setOpaque(false);
        context.setEditable(false);
        context.setLineWrap(true);
        context.setWrapStyleWord(true);
        context.setFocusable(false);
        context.setBorder(BorderFactory.createEmptyBorder());
        return context;
    }

    private void showNetworkCenter() {
        // Needs a connection-changed callback, and is not opened during a save or while already
        // open.
        if (connectionChanged == null || connectionSaving || networkCenter != null) {
            return;
        }
        Container previous = getContentPane();
        JButton previousDefault = getRootPane().getDefaultButton();
        // The close callback clears the field and restores the pane and default button that were
        // showing before.
        networkCenter = new NetworkCenter(local, () -> {
            networkCenter = null;
            SwingUtilities.updateComponentTreeUI(previous);
            setContentPane(previous);
            getRootPane().setDefaultButton(previousDefault);
            revalidate();
            repaint();
        }, connectionChanged, value -> connectionSaving = value, platform);
        content(networkCenter, "networkCenter");
        getRootPane().setDefaultButton(networkCenter.defaultButton());
    }

    private void showPendingVerification(AlnoMexApi.Session pending) {
        // Local connections cannot resume verification from this workstation; the user is sent
        // back to login.
        if (connection != null && connection.local()) {
            showLogin(UiText.key("desktop.appFrame.thisLocalAccountIsNotReadyAskYourStoreAdministrator"));
            return;
        }
        // Clears the session and store state so the shell treats the user as signed out while
        // signup is resumed.
        sessionAccess = null;
        stores = List.of();
        selectingStore = false;
        Dimension screen = usableScreen(getGraphicsConfiguration()).getSize();
        ProductionOnboardingGateway gateway = new ProductionOnboardingGateway(signupApi, () -> screen);
        JsonNode info = pending.account();
        String accountEmail = Json.text(info, "email", email);
        // A missing first name falls back to a fixed label; trimming keeps a missing last name
        // from leaving a trailing space, so first "Ana" with no last name displays "Ana".
        String first = Json.text(info, "first_name", "Store owner");
        String last = Json.text(info, "last_name");
        String phone = Json.text(info, "phone");
        String display = (first + " " + last).trim();
        OnboardingGateway.Account unverified = new OnboardingGateway.Account(
                Json.text(info, "id"), accountEmail, display, pending.token(), false);
        SignupFlowScreen signup = new SignupFlowScreen(
                accountEmail,
                address -> {
                    email = address;
                    showLogin(UiText.key("desktop.appFrame.signInWhenYouAreReadyToContinue"));
                },
                onboardingPublic,
                gateway,
                ownerPreparation,
                result -> {
                    email = result.email();
                    completeCloudSetup(result, () ->
                            showLogin(UiText.key("desktop.appFrame.yourCloudStoreIsReadySignInToOpenIt")));
                },
                true);
        signup.resumePending(unverified,
                new StandalonePreparation.Owner(first, last, phone, ZoneId.systemDefault().getId()));
        content(signup, "signupVerificationResume");
        getRootPane().setDefaultButton(signup.defaultButton());
    }

    private JPanel shell(UiText context) {
        return shell(context, false);
    }

    private JPanel shell(UiText context, boolean compactWorkspace) {
        // The English rendering is what the shell compares against "Home", "About" and the staff
        // access text, while the localized caption is what gets displayed.
        return shell(context.render(Locale.ENGLISH), compactWorkspace, context);
    }

    private JPanel shell(String context, boolean compactWorkspace, UiText caption) {
        JPanel root = new JPanel(new BorderLayout()); root.setBackground(Theme.BG);
        // Because && binds tighter than ||, this is true for a staff workspace not in store
        // selection, or for the staff access context alone.
        boolean diningIdentity = serviceStaffWorkspace != null && !selectingStore
                || "Service Staff access".equals(context);
        JPanel branding = Theme.brand(false);
        branding.setName("workspaceBranding");
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 14, 0));
        actions.setName("workspaceActions");
        JPanel header = new JPanel(new BorderLayout(20, 0)) {
            // Recomputed on each layout: narrow headers use smaller action gaps, drop trailing
            // branding parts and shrink the store identity so the actions still fit.
            @Override public void doLayout() {
                FlowLayout actionLayout = (FlowLayout) actions.getLayout();
                int actionGap = getWidth() < 1100 ? 6 : 14;
                if (actionLayout.getHgap() != actionGap) {
                    actionLayout.setHgap(actionGap);
                    actions.invalidate();
                }
                // All branding parts are shown again first so a wider header can recover parts
                // hidden at a narrower width.
                for (int i = 1; i < branding.getComponentCount(); i++) {
                    branding.getComponent(i).setVisible(true);
                }
                int brandRoom = getWidth() - getInsets().left - getInsets().right - 20
                        - actions.getPreferredSize().width;
                // Hides branding parts from the last one backwards while the branding is too wide,
                // but never the first part, because the loop stops at index 1.
                for (int i = branding.getComponentCount() - 1;
                        i > 0 && branding.getPreferredSize().width > brandRoom; i--) {
                    branding.getComponent(i).setVisible(false);
                }
                for (Component child : actions.getComponents()) {
                    // Only the store navigation button or the named store identity panel is
                    // fitted; every other child is skipped.
                    if (!(child instanceof JComponent storeIdentity)
                            || !(child instanceof StoreNavigationButton)
                            && !"storeConnectionIdentity".equals(child.getName())) {
                        continue;
                    }
                    // The natural size is cached in a client property so repeated layouts shrink
                    // from the original width rather than from an already shrunk one.
                    Dimension natural = (Dimension) storeIdentity.getClientProperty("shellNaturalSize");
                    if (natural == null) {
                        natural = storeIdentity.getPreferredSize();
                        storeIdentity.putClientProperty("shellNaturalSize", natural);
                    }
                    int gap = ((FlowLayout) actions.getLayout()).getHgap();
                    // Sums the insets and the gaps with the widths of all other visible actions,
                    // counting only a gap for the identity itself.
                    int other = actions.getInsets().left + actions.getInsets().right + gap;
                    for (Component action : actions.getComponents()) {
                        if (action.isVisible()) {
                            other += gap + (action == storeIdentity
                                    ? 0 : action.getPreferredSize().width);
                        }
                    }
                    int available = getWidth() - getInsets().left - getInsets().right - 20
                            - branding.getPreferredSize().width - other;
                    // Width is clamped between 140 and the natural width: natural 265 with 100
                    // available gives 140, with 200 gives 200, with 400 gives 265.
                    Dimension fitted = new Dimension(
                            Math.min(natural.width, Math.max(140, available)), natural.height);
                    if (!fitted.equals(storeIdentity.getPreferredSize())) {
                        storeIdentity.setPreferredSize(fitted);
                        actions.invalidate();
                    }
                }
                super.doLayout();
            }
        };
        header.setBackground(Theme.color(ColorToken.CARD));
        // Compact headers use 6 vertical and 20 side padding; otherwise Home gets 16 top and 14
        // bottom, other screens 24 and 22, with 32 at the sides.
        header.setBorder(new EmptyBorder(compactWorkspace ? 6 : "Home".equals(context) ? 16 : 24,
                compactWorkspace ? 20 : 32, compactWorkspace ? 6 : "Home".equals(context) ? 14 : 22,
                compactWorkspace ? 20 : 32));

        // Dining identity replaces the branding with a 28-pixel logo and the point-of-sale badge.
        if (diningIdentity) {
            PosIdentity.context(root, true);
            branding.removeAll();
            branding.add(new JLabel(Branding.logo(28, true)));
            branding.add(PosIdentity.badge(true));
        }
        header.add(branding, "West");
        JLabel state = LocalizedText.text(Theme.label("", 12, Theme.MUTED, false), caption);
        state.setVisible(!compactWorkspace);
        actions.add(state);
        actions.add(LanguageControl.compact());
        actions.add(new AppearanceSwitchButton());
        // The store identity appears only on Home, with an active store and outside store
        // selection; a switchable connection gets a button that reloads the stores.
        if (activeStore != null && !selectingStore && "Home".equals(context)) {
            if (connectionPolicy().storeSwitchAllowed()) {
                actions.add(new StoreNavigationButton(
                        activeStore.name(), connectionPolicy().labelText(), this::loadStores));
            } else {
                // Fixed identity panel: the name is capped at 180 pixels with the full name as
                // tooltip, and the panel at 265.
                JPanel identity = Theme.panel(new BorderLayout(6, 0));
                identity.setName("storeConnectionIdentity");
                JLabel storeName = Theme.label(activeStore.name(), 12, Theme.MUTED, true);
                storeName.setToolTipText(activeStore.name());
                storeName.setPreferredSize(new Dimension(
                        Math.min(180, storeName.getPreferredSize().width), 42));
                identity.add(storeName);
                identity.add(LocalizedText.text(
                        Theme.label("", 11, Theme.MUTED, false), connectionPolicy().labelText()), "East");
                identity.setPreferredSize(new Dimension(
                        Math.min(265, identity.getPreferredSize().width), 42));
                actions.add(identity);
            }
        }
        // About and store selection show no navigation; a screen other than Home with an active
        // store gets Home, and the rest get About plus Sign out when signed in.
        if (!"About".equals(context) && !selectingStore) {
            if (activeStore != null && !"Home".equals(context)) {
                JButton home = LocalizedText.button("desktop.appFrame.home.ba59446b", false);
                home.setName("home");
                home.addActionListener(e -> showHome(""));
                actions.add(home);
            } else {
                JButton about = LocalizedText.button("desktop.appFrame.about", false);
                about.setName("about");
                about.addActionListener(e -> showAbout());
                actions.add(about);
                if (sessionAccess != null) {
                    JButton signOut = LocalizedText.button("desktop.appFrame.signOut", false);
                    signOut.setName("signOut");
                    signOut.addActionListener(e -> {
                            if (canLeaveWorkspace()) {
                                showLogin("");
                            }
                        });
                    actions.add(signOut);
                }
            }
        }
        // Every action button is given a height of at least 44 pixels, keeping its own width.
        for (Component action : actions.getComponents()) {
            if (action instanceof JButton button) {
                Dimension preferred = button.getPreferredSize();
                button.setPreferredSize(new Dimension(
                        preferred.width, Math.max(44, preferred.height)));
            }
        }
        header.add(actions, "East");
        root.add(header, "North");
        root.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) {
                // Side padding is 32 only when not compact and at least 1100 pixels wide,
                // otherwise 20; windows under 740 high shrink vertical padding to 14 and 12.
                int side = !compactWorkspace && root.getWidth() >= 1100 ? 32 : 20;
                header.setBorder(new EmptyBorder(compactWorkspace ? 6
                        : AppFrame.this.getHeight() < 740 ? 14 : "Home".equals(context) ? 16 : 24, side,
                        compactWorkspace ? 6 : AppFrame.this.getHeight() < 740 ? 12
                        : "Home".equals(context) ? 14 : 22, side));
                // The caption shows only at 1250 pixels or wider and never in compact mode.
                state.setVisible(!compactWorkspace && root.getWidth() >= 1250);
                header.revalidate();
            }
        });
        return root;
    }

    private void showAbout() {
        // Requires the current content pane to be a JPanel; its name is reused when it is restored
        // on back.
        JPanel previous = (JPanel) getContentPane();
        JButton defaultButton = getRootPane().getDefaultButton();
        JPanel root = shell(UiText.key("desktop.appFrame.about"));
        root.add(new AboutScreen(() -> {
            content(previous, previous.getName());
            getRootPane().setDefaultButton(defaultButton);
        }, () -> !confirmingClose && canLeaveWorkspace(),
                this::dispose), BorderLayout.CENTER);
        // About has no default button; the back action restores the previous one.
        getRootPane().setDefaultButton(null);
        content(root, "aboutPage");
    }

    private boolean canLeaveWorkspace() {
        // The single-argument form is always called with true here.
        return canLeaveWorkspace(true);
    }

}
