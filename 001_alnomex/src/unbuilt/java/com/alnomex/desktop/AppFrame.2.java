/*
 * Builds the main window's sign-in screen and runs the sign-in attempt against the store service.
 * showLogin first tears down every piece of session state the frame holds, then lays out a branded
 * hero panel and a login form. The sign-in action checks the input, locks the form, and runs
 * loginWithUpdatePolicy in the background. On success it either stops at email verification or
 * creates SessionAccess and goes on to loading stores. serverRead and the generation and
 * productRequest counters drop results that arrive after the session or workspace they belong to
 * has changed.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.StoreEntryCoordinator;
import com.alnomex.desktop.branding.Branding;
import com.alnomex.desktop.features.media.ui.ProductImages;
import com.alnomex.desktop.features.products.ui.ProductsScreen;
import com.alnomex.desktop.features.retail.ui.PosScreen;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.shared.i18n.LanguageControl;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.Messages;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.AppearanceSwitchButton;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

final class AppFrame extends JFrame {
    /**
     * Client created with the frame and used for sign-in and update-policy lookup; workspaceApi
     * below is a separate per-workspace client that showLogin sets to null.
     */
    private final AlnoMexApi api;
    private AlnoMexApi workspaceApi;
    private SessionAccess workspaceSession;
    /**
     * Held in an AtomicReference; showLogin resets it to null when the session ends.
     */
    private final AtomicReference<EffectiveAccessReportContext>
        effectiveAccessReportContext = new AtomicReference<>();
    private JDialog sessionRecovery;
    private final SavedConnectionStartup.Connection connection;
    private final Runnable connectionChanged;
    private final PusherBootstrapCache pusherBootstrap =
        new PusherBootstrapCache();
    private final DesktopNotificationCenter notifications;
    /**
     * email keeps the last typed address so a rebuilt login form can prefill it; userToken holds
     * the signed-in token and is null while signed out.
     */
    private ProductImages images; private String email = "", userToken;
    private final DesktopUpdatePolicyCache updatePolicies;
    private WorkstationUpdateDialog requiredUpdate;
    private List<CloudStore> stores = List.of(); private CloudStore activeStore;
    private ServiceStaffWorkspaceContext serviceStaffWorkspace;
    private JsonNode account = Json.MAPPER.createObjectNode();
    private AccessPolicy access;
    private SessionAccess sessionAccess;
    private final StoreEntryCoordinator storeEntry = new StoreEntryCoordinator();
    private final WorkspaceRuntimeManager workspaceRuntimes =
        new WorkspaceRuntimeManager();
    private JPanel storeReturnPanel;
    private JButton storeReturnDefault;
    private boolean selectingStore;
    private PosScreen selling;
    private boolean registerContextStale;
    private ProductsScreen productWorkspace;
    /**
     * generation is bumped on every sign-out, and productRequest on every stopped search, so a
     * value captured earlier no longer equals the current one.
     */
    private int generation, productRequest; private Timer searchTimer;
    /**
     * Captures the current service-staff workspace before starting. Either callback runs only if
     * that workspace is still the active one, the frame is still displayable, and the caller's
     * current check still returns true; otherwise the result or error is dropped.
     */
    private <T> void serverRead(Callable<T> request, Consumer<T> success, Consumer<Exception> failure, BooleanSupplier current) {
        ServiceStaffWorkspaceContext owner = serviceStaffWorkspace;
        WorkspaceUi.background(request, value -> { if (owner == serviceStaffWorkspace && isDisplayable() && current.getAsBoolean()) success.accept(value); }, error -> { if (owner == serviceStaffWorkspace && isDisplayable() && current.getAsBoolean()) failure.accept(error); });
    }
    /**
     * Stops any pending search timer and advances productRequest, so a search tagged with the old
     * number differs from the new one.
     */
    private void stopSearch() { if (searchTimer != null) searchTimer.stop(); productRequest++;
    }
    private void showLogin(String message) { showLogin(UiText.literal(message)); }
    private void showLogin(UiText message) {
        // If canLeaveRestore refuses, the method returns before touching any state, and the
        // current screen and session stay as they were.
        if (!canLeaveRestore()) return; updatePolicies.invalidate();
        if (requiredUpdate != null) { requiredUpdate.dispose(); requiredUpdate = null; }
        // Teardown of cloud messaging, cached Pusher bootstrap data, notifications and any
        // session-recovery dialog, so nothing from the previous account survives on the login
        // screen.
        closeDiningTables(); clearServerPages(); serviceStaffWorkspace = null; registerContextStale = false; stopCloudMessaging(); pusherBootstrap.clear(); notifications.clear(); if (sessionRecovery != null) { sessionRecovery.dispose();
            sessionRecovery = null;
        }
        // Closes every workspace screen and then advances generation. Work started under the old
        // generation can therefore be told apart from a later sign-in. Stores, active store,
        // token, account and access are cleared with it.
        closeCategories(); storeEntry.clear(); selectingStore = false; storeReturnPanel = null; storeReturnDefault = null; closeCustomers(); closeSettings(); closeBackups(); closeSalesWorkspace(); closeRegisterWorkspace(); pausePrinterStationForSessionChange(); if (productWorkspace != null) { productWorkspace.close(); productWorkspace = null; } generation++; stopSearch(); userToken = null; stores = List.of(); activeStore = null; images.close(); account = Json.MAPPER.createObjectNode(); access = null; if (selling != null) { selling.close();
            selling = null;
        } workspaceRuntimes.clear(() -> {});
        effectiveAccessReportContext.set(null);
        workspaceApi = null; workspaceSession = null;
        ReceiptAssets.clear();
        // The SessionAccess is cleared before the reference is dropped, so its contents do not
        // outlive sign-out.
        if (sessionAccess != null) sessionAccess.clear(); sessionAccess = null; leaveFocus();
        // The root holds the hero on the west and the form column in the centre; the hero paints
        // its own gradient background.
        JPanel root = new JPanel(new BorderLayout()); root.setBackground(Theme.color(ColorToken.PAGE)); JPanel hero = new JPanel(new BorderLayout(0, 0)) {
            @Override protected void paintComponent(Graphics graphics) {
                // Draws on a copy of the Graphics so quality hints do not leak to other painting.
                // Each of the four circles grows by 120 and moves 60 up and left, so all share one
                // centre. For example, i=0 gives x=w-250, size 430, and i=3 gives x=w-430, size
                // 790, both centred at (w-35, 65).
                Graphics2D g = (Graphics2D) graphics.create(); Theme.quality(g); g.setPaint(new GradientPaint(0, 0, Theme.color(ColorToken.NAVIGATION), getWidth(), getHeight(), Theme.color(ColorToken.LOGIN_HERO_END))); g.fillRect(0, 0, getWidth(), getHeight()); g.setColor(Theme.color(ColorToken.LOGIN_HERO_DECORATION)); for (int i = 0; i < 4; i++) g.drawOval(getWidth() - 250 - i * 60, -150 - i * 60, 430 + i * 120, 430 + i * 120); g.dispose();
            }
        };
        // The hero content is a top-aligned column: eyebrow label, a two-line heading, subtitle,
        // then artwork pushed up by vertical glue.
        hero.setOpaque(false); hero.setBorder(Theme.pad(38, 36)); hero.add(Theme.brand(true), java.awt.BorderLayout.NORTH); JPanel heroCenter = Theme.column(); Theme.gap(heroCenter, 65); Theme.add(heroCenter, LocalizedText.label("desktop.appFrame.yourCounterConnected", 10, Theme.color(ColorToken.LOGIN_EYEBROW), true)); Theme.gap(heroCenter, 20); Theme.add(heroCenter, localizedHeading("desktop.appFrame.aGoodDay", 40, Theme.color(ColorToken.NAVIGATION_TEXT))); Theme.add(heroCenter, localizedHeading("desktop.appFrame.startsHere", 40, Theme.color(ColorToken.NAVIGATION_TEXT))); Theme.gap(heroCenter, 20); Theme.add(heroCenter, LocalizedText.label("desktop.appFrame.productsCheckoutAndRegistersAllTogether", 14, Theme.color(ColorToken.LOGIN_SUBTITLE), false));
        Theme.gap(heroCenter, 15); LabelArtwork art = new LabelArtwork(); art.setName("loginArtwork"); art.setAlignmentX(LEFT_ALIGNMENT); heroCenter.add(art); heroCenter.add(Box.createVerticalGlue()); hero.add(heroCenter, java.awt.BorderLayout.CENTER); JPanel note = Theme.column(); Theme.add(note, LocalizedText.label("desktop.appFrame.lessSetupMoreSelling", 10, Theme.color(ColorToken.LOGIN_NOTE_EYEBROW), true)); Theme.gap(note, 9); Theme.add(note, LocalizedText.label("desktop.appFrame.madeForTheWayYouRunYourStore", 13, Theme.color(ColorToken.LOGIN_NOTE_TEXT), false)); hero.add(note, java.awt.BorderLayout.SOUTH); root.add(hero, java.awt.BorderLayout.WEST); JPanel right = Theme.panel(new BorderLayout()); right.setBorder(Theme.pad(20, 34));
        // Compact brand for the top bar, shown when the window is too narrow for the hero panel.
        JPanel smallBrand = Theme.brand(false);
        // The network-centre button is configured and added only when a connectionChanged callback
        // exists. The network variable always exists, because the sign-in flow disables and
        // re-enables it either way.
        JPanel loginNavigation = Theme.panel(new BorderLayout(12, 0)); loginNavigation.add(smallBrand, BorderLayout.WEST); JPanel loginActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0)); JButton network = Theme.button("", false); if (connectionChanged != null) { network.setName("networkCenterEntry"); network.setIcon(new Theme.Glyph("lock", 16, Theme.MUTED)); network.setPreferredSize(new Dimension(44, 44)); LocalizedText.tooltip(network, "desktop.appFrame.networkCenterAlnomexSetupStaff"); LocalizedText.bind(network, "accessibleName", () -> network.getAccessibleContext().setAccessibleName(Messages.text("desktop.appFrame.openNetworkCenterForAlnomexSetupStaff"))); network.setBorderPainted(false); network.setContentAreaFilled(false); network.addActionListener(event -> showNetworkCenter()); loginActions.add(network); } loginActions.add(LanguageControl.create());
        loginActions.add(new AppearanceSwitchButton());
        loginNavigation.add(loginActions, BorderLayout.EAST); right.add(loginNavigation, BorderLayout.NORTH);
        JPanel form = Theme.column();
        JLabel symbol = new JLabel(Branding.logo(38, true)); Theme.add(form, symbol); Theme.gap(form, 10); Theme.add(form, localizedHeading("desktop.appFrame.welcomeBack", 32, Theme.INK)); Theme.gap(form, 7); Theme.add(form, localizedCopy("desktop.appFrame.yourStoreYourProductsLetSGetYouIn", 14, Theme.MUTED)); Theme.gap(form, 13);
        // A connection summary appears above the email field only when a saved connection is
        // present; the email field starts with the remembered address.
        if (connection != null) { JTextArea context = connectionContext(""); LocalizedText.text(context, connection.loginContextText()); context.setName("loginConnectionContext"); Theme.add(form, context); Theme.gap(form, 9); } Theme.add(form, LocalizedText.label("desktop.appFrame.emailAddress", 13, Theme.INK, true)); Theme.gap(form, 9); JTextField emailField = new JTextField(email); emailField.setName("email"); LocalizedText.placeholder(emailField, "desktop.appFrame.youYourstoreCom"); emailField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48)); emailField.setPreferredSize(new Dimension(370, 48)); Theme.add(form, emailField); Theme.gap(form, 13); JLabel passwordLabel = LocalizedText.label("desktop.appFrame.password", 13, Theme.INK, true); Theme.add(form, passwordLabel); Theme.gap(form, 9);
        JPasswordField passwordField = new JPasswordField(); passwordField.setName("password"); LocalizedText.placeholder(passwordField, "desktop.appFrame.enterYourPassword"); passwordField.putClientProperty("FlatLaf.style", "showRevealButton: true");
        passwordField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
        passwordField.setPreferredSize(new Dimension(370, 48)); passwordLabel.setLabelFor(passwordField);
        // The error area shows the message passed to showLogin and stays hidden while that message
        // renders blank.
        Theme.add(form, passwordField); Theme.gap(form, 11); JTextArea error = connectionContext(""); LocalizedText.text(error, message); error.setForeground(Theme.color(ColorToken.DANGER)); error.setName("loginMessage"); error.setVisible(!message.render().isBlank()); Theme.add(form, error);
        // loginMessage is the single way the form updates its error text. It toggles visibility on
        // blank text and revalidates the form so the layout makes room.
        Consumer<UiText> loginMessage = value -> { LocalizedText.text(error, value); error.setVisible(!value.render().isBlank()); form.revalidate(); }; JButton signIn = LocalizedText.button("desktop.appFrame.signInToYourStore", true); signIn.setName("signIn"); signIn.setIcon(new Theme.Glyph("arrow", 18, ColorToken.ACTION_ON_PRIMARY)); signIn.setHorizontalTextPosition(SwingConstants.LEFT); signIn.setIconTextGap(18); signIn.setPreferredSize(new Dimension(370, 49)); signIn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 49));
        // The note under the button names a local store account when the connection is local, and
        // the online account otherwise.
        Theme.add(form, signIn); Theme.gap(form, 9); JPanel secure = Theme.panel(new FlowLayout(FlowLayout.CENTER, 7, 0)); secure.add(new JLabel(new Theme.Glyph("lock", 14, Theme.MUTED))); secure.add(LocalizedText.label(connection != null && connection.local() ? "desktop.appFrame.useYourLocalStoreAccount" : "desktop.appFrame.useYourExistingAlnomexComAccount", 11, Theme.MUTED, false)); Theme.add(form, secure); Theme.gap(form, 8);
        Theme.gap(form, 12);
        // Sign-up card with the About and Create account links.
        Theme.Rounded discover = new Theme.Rounded(ColorToken.SOFT_SURFACE, ColorToken.BORDER_SOFT, 20); discover.setLayout(new BorderLayout(0, 9)); discover.setBorder(Theme.pad(12, 15));
        JPanel introduction = Theme.column(); Theme.add(introduction, LocalizedText.label("desktop.appFrame.newToAlnomexCom", 13, Theme.INK, true)); Theme.gap(introduction, 5); Theme.add(introduction, localizedCopy("desktop.appFrame.createYourAccountOnlineThenChooseCloudOrStandalone", 11, Theme.MUTED)); discover.add(introduction, BorderLayout.NORTH);
        JPanel links = Theme.panel(new GridLayout(1, 2, 10, 0)); JButton about = LocalizedText.button("desktop.appFrame.about", false); about.setName("loginAbout"); about.addActionListener(e -> showAbout()); links.add(about); JButton signup = LocalizedText.button("desktop.appFrame.createAccount", false); signup.setName("loginSignup"); LocalizedText.tooltip(signup, "desktop.appFrame.createYourAccountAndStoreInAlnomexWorkstation"); signup.setIcon(new Theme.Glyph("arrow", 14, Theme.BLUE)); signup.setHorizontalTextPosition(SwingConstants.LEFT); signup.setIconTextGap(7); signup.putClientProperty("FlatLaf.style", "background: " + Theme.style(ColorToken.CARD) + "; foreground: " + Theme.style(ColorToken.ACTION_PRIMARY) + "; borderColor: " + Theme.style(ColorToken.LOGIN_SIGNUP_BORDER) + "; hoverBackground: " + Theme.style(ColorToken.SELECTION));
        // Saves the trimmed email before leaving, so a later rebuild of this form can prefill it
        // from the email field.
        signup.addActionListener(e -> { email = emailField.getText().trim(); showSignup(); });
        // Both link buttons keep their natural width but are forced to 44 pixels tall. The card is
        // capped at 370 pixels wide, matching the input fields, with its maximum height recomputed
        // from its preferred height.
        for (JButton action : new JButton[] {about, signup}) action.setPreferredSize(new Dimension(action.getPreferredSize().width, 44)); links.add(signup); discover.add(links, BorderLayout.CENTER); LocalizedText.bind(discover, "size", () -> { discover.setMaximumSize(new Dimension(370, discover.getPreferredSize().height)); discover.revalidate(); });
        // The sign-up card appears only where the connection policy allows sign-up; otherwise just About.
        if (connectionPolicy().signupAllowed()) Theme.add(form, discover); else { JPanel localLinks = Theme.panel(new FlowLayout(FlowLayout.CENTER)); localLinks.add(about); Theme.add(form, localLinks); }
        // GridBagLayout with a single child centres the form both ways, and the scroll pane keeps
        // it reachable on short windows.
        JPanel center = Theme.panel(new GridBagLayout()); center.add(form); right.add(Theme.scroll(center), BorderLayout.CENTER); JLabel footer = LocalizedText.label("desktop.appFrame.alnomexComPoweringAmbitiousBusinesses", 11, Theme.MUTED, false); footer.setHorizontalAlignment(SwingConstants.CENTER); right.add(footer, BorderLayout.SOUTH); root.add(right, BorderLayout.CENTER);
        // At 1050 pixels or wider the hero and large logo show and the compact brand hides;
        // narrower windows do the reverse. The hero takes 47% of the width, for example 564 pixels
        // at 1200.
        root.addComponentListener(new ComponentAdapter() { @Override public void componentResized(ComponentEvent e) { boolean wide = root.getWidth() >= 1050; hero.setVisible(wide); smallBrand.setVisible(!wide); symbol.setVisible(wide); hero.setPreferredSize(new Dimension((int) (root.getWidth() * 0.47), 100)); root.revalidate(); } });
        Runnable login = () -> { if (!signIn.isEnabled()) return; String address = emailField.getText().trim(); char[] password = passwordField.getPassword(); if (!address.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+") || password.length == 0) { Arrays.fill(password, '\0'); loginMessage.accept(UiText.key("desktop.appFrame.enterYourEmailAddressAndPasswordToContinue")); return; } email = address; loginMessage.accept(UiText.literal("")); signIn.setEnabled(false); LocalizedText.text(signIn, UiText.key("desktop.appFrame.signingYouIn")); about.setEnabled(false); signup.setEnabled(false); network.setEnabled(false); emailField.setEnabled(false);
            // The generation, a fresh policy epoch and the usable screen size are taken on the
            // event thread before the background call. They are passed to async and to
            // loginWithUpdatePolicy.
            passwordField.setEnabled(false); int scope = generation; long policyEpoch = updatePolicies.invalidate(); Dimension screen = usableScreen(getGraphicsConfiguration()).getSize(); async(signIn, scope, () -> loginWithUpdatePolicy(address, password, screen, policyEpoch), session -> { passwordField.setText("");
                userToken = session.token(); account = session.account();
                // An unverified account goes to the pending verification screen where sign-up
                // is allowed, and back to the login screen otherwise.
                if (account.path("email_verified").isBoolean() && !account.path("email_verified").asBoolean()) {
                    // Only an account whose email_verified is an actual false reaches here; a
                    // missing or non-boolean value counts as verified.
                    if (!connectionPolicy().signupAllowed()) {
                        showLogin(UiText.key("desktop.appFrame.thisAccountIsNotReadyToSignInAskYour"));
                    } else {
                        showPendingVerification(session);
                    }
                    return;
                }
                // SessionAccess is created only after the verification check passes.
                // continueAfterUpdateCheck receives loadStores as the step to run once the update
                // check allows it.
                sessionAccess = new SessionAccess(api, session);
                continueAfterUpdateCheck(session, this::loadStores);
            }, ex -> { Arrays.fill(password, '\0'); loginMessage.accept(ConnectionAvailability.signInText(ex, connectionPolicy(), friendly(ex))); passwordField.setText("");
                signIn.setEnabled(true); LocalizedText.text(signIn, UiText.key("desktop.appFrame.signInToYourStore")); about.setEnabled(true); signup.setEnabled(true);
                network.setEnabled(true); emailField.setEnabled(true); passwordField.setEnabled(true); passwordField.requestFocusInWindow(); }); };
        // Enter in the email field only moves focus, Enter in the password field signs in, and
        // signIn becomes the default button. Focus on the email field is deferred until after the
        // new content is installed.
        signIn.addActionListener(e -> login.run()); passwordField.addActionListener(e -> login.run()); emailField.addActionListener(e -> passwordField.requestFocusInWindow()); getRootPane().setDefaultButton(signIn); content(root, "login"); SwingUtilities.invokeLater(emailField::requestFocusInWindow);
    }
    /**
     * Runs off the event thread. It signs in with the given credentials and screen size, then
     * replaces the server's desktop policy with the resolved update rule.
     */
    private AlnoMexApi.Session loginWithUpdatePolicy(
        String address, char[] password, Dimension screen, long policyEpoch
    ) throws Exception {
        return resolveUpdatePolicy(
            api.loginSession(address, password, screen), policyEpoch);
    }
    /**
     * Returns a new Session with the same token and account but with the rule resolved from the
     * environment and the server's desktop policy. The epoch from the start of the attempt is
     * passed along so the cache can compare it against later invalidations.
     */
    private AlnoMexApi.Session resolveUpdatePolicy(
        AlnoMexApi.Session signed, long policyEpoch
    ) {
        DesktopUpdateRule rule = updatePolicies.resolve(
            api.environment(), signed.desktopPolicy(), policyEpoch);
        return new AlnoMexApi.Session(
            signed.token(), signed.account(), rule);
    }
}
