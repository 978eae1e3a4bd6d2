/*
 * Runs a single Swing panel through owner signup: account details, a four-digit email code, store
 * basics, then the choice of cloud or standalone and a starting plan, ending on a payment preview,
 * a local-computer preparation page or a ready page. Numbered steps 0 to 3 and three named special
 * pages share one CardLayout, and the `special` field overrides `step` whenever a special page is
 * showing. Every server call goes through `runStage`, which locks the controls while the work runs
 * in the background and reports failures in the footer. `StagedOnboarding` holds the committed
 * account, store and access, plus the unresolved-write flags that keep inputs locked. The resume
 * entry points must be called on the event dispatch thread.
 */
package com.alnomex.desktop.app;

import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.Messages;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.AppearanceSwitchButton;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.SetupProgressPanel;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Single-window onboarding that turns an empty workstation into a trialing or
 * standalone Store ready to open.
 */
public final class SignupFlowScreen extends JPanel implements AutoCloseable {
    /**
     * Localization suffixes for the four numbered step titles. The array length sets how many
     * progress bars and journey rows exist. Index 3 is the last numbered step, and `STEPS.length`
     * (4) is passed to the journey as a state past every step, which marks all of them done.
     */
    private static final String[] STEPS = {"account.7e1b0d56", "verify.eea2745e", "store.ee7da936", "setup"};
    /**
     * Supporting text for each journey row, parallel to `STEPS`. `JourneyStep.state` restores the
     * entry at `index - 1` whenever a row is not done.
     */
    private static final String[] STEP_HELP = {
            "yourDetails", "confirmEmail", "businessBasics", "reviewAndFinish"};
    /**
     * Rail colours are resolved once when the class loads, not on each paint.
     */
    private static final Color NAVY = Theme.color(ColorToken.ONBOARDING_RAIL);
    private static final Color NAVY_LIGHT = Theme.color(ColorToken.ONBOARDING_RAIL_CARD);
    private static final Color RAIL_MUTED = Theme.color(ColorToken.ONBOARDING_RAIL_MUTED);

    /**
     * Handed to the `completion` consumer only when the ready page is left with `readyWorkspace`
     * set and a committed store. In every other case the plain `close` consumer receives the email
     * instead.
     */
    public record Completion(String email, OperatingModel operatingModel, String storeId) {
    }

    /**
     * NONE means a numbered step page is visible. The other values name the special pages, and
     * back, next and journey rendering check them before `step`.
     */
    private enum SpecialPage { NONE, PAYMENT, LOCAL_SETUP, READY }

    /**
     * Builds the catalog key by switching on "code:part". For example, plan code "cloud-starter"
     * with part "price" gives "cloud-starter:price", which maps to "ngn5000" and returns the key
     * "app.onboardingPlanCatalog.ngn5000". A pair with no case throws IllegalArgumentException, so
     * any new plan code needs all five parts added here before a card or payment summary can
     * render it.
     */
    private static UiText planText(OnboardingPlanCatalog.Plan plan, String part) {
        String key = switch (plan.code() + ':' + part) {
            case "cloud-trial:name" -> "cloudFreeTrial";
            case "cloud-trial:price" -> "ngn0";
            case "cloud-trial:cadence" -> "for14Days";
            case "cloud-trial:description" ->
                    "tryAlnomexOnWorkstationWebAndMobileBeforeChoosingA";
            case "cloud-trial:badge" -> "startFree";
            case "cloud-starter:name" -> "cloudStarter";
            case "cloud-starter:price" -> "ngn5000";
            case "cloud-starter:cadence" -> "month";
            case "cloud-starter:description" ->
                    "forOneGrowingStoreThatWantsCloudAccessAcrossSupported";
            case "cloud-starter:badge" -> "popularStart";
            case "cloud-growth:name" -> "cloudGrowth";
            case "cloud-growth:price" -> "ngn12000";
            case "cloud-growth:cadence" -> "month";
            case "cloud-growth:description" -> "forBusyTeamsThatNeedMoreStaffAccessAndRemote";
            case "cloud-growth:badge" -> "forTeams";
            case "standalone-trial:name" -> "standalone";
            case "standalone-trial:price", "standalone-trial:badge" -> "free";
            case "standalone-trial:cadence" -> "noSubscriptionOrLicenceFee";
            case "standalone-trial:description" ->
                    "useStandaloneOnThisComputerWithNoSubscriptionOrLicence";
            default -> throw new IllegalArgumentException("Unknown onboarding plan presentation field: "
                    + plan.code() + ':' + part);
        };
        return UiText.key("app.onboardingPlanCatalog." + key);
    }

    /**
     * Receives the trimmed account email whenever the flow ends without handing a Completion to
     * `completion`: on exit, sign-in, and leaving an inactive or non-production ready page.
     */
    private final Consumer<String> close;
    private final OnboardingPublicService publicService;
    private final OnboardingGateway onboardingGateway;
    private final StandalonePreparation standalonePreparation;
    private final Consumer<Completion> completion;
    /**
     * When true, paid plan radios are disabled, the backup add-on is never offered, and standalone
     * creation depends on `standalonePreparation.available()`.
     */
    private final boolean production;
    /**
     * Fixed once in the constructor: always true outside production, otherwise whatever the
     * preparation service reported at that moment.
     */
    private final boolean standaloneAvailable;
    /**
     * Not final: replaced with a fresh instance when the user restarts with another email and in
     * `previewPendingVerification`, which drops any account it held.
     */
    private StagedOnboarding onboarding;

    private final CardLayout pages = new CardLayout();
    private final CardLayout planLayouts = new CardLayout();
    private final JPanel pageHost = Theme.panel(pages);
    private final JPanel planHost = Theme.panel(planLayouts);
    private final JPanel workspace = Theme.panel(new BorderLayout());
    /**
     * Shown instead of the journey sidebar when the panel is narrower than 1050 pixels; see
     * `updateNavigationMode`.
     */
    private final JPanel compactProgress = Theme.panel(new BorderLayout(14, 0));
    private final JourneySidebar journey;
    private final JLabel compactStep = Theme.label("", 12, Theme.INK, true);
    private final JLabel planDescription = Theme.label("", 12, Theme.MUTED, false);
    /**
     * A single label instance placed inside the free standalone plan card.
     * `refreshStandaloneReferencePrice` rewrites its text whenever the country changes.
     */
    private final JLabel standaloneReferencePrice = struckPrice();
    private final JLabel headerPrompt = localizedLabel(
            "alreadyUseAlnomex", 12, Theme.MUTED, false);
    private final JLabel setupCommitState = localizedLabel(
            "reviewTheseDetailsBeforeCreatingTheStore", 11, Theme.MUTED, false);
    private final JTextArea setupSummary = WorkspaceUi.copy("", 12, Theme.INK);
    private final JPanel compactBars = Theme.panel(new GridLayout(1, STEPS.length, 5, 0));
    private final JLabel[] progressBars = new JLabel[STEPS.length];
    private final JButton back = localizedButton("back", false);
    private final JButton next = localizedButton("continue", true);
    private final JButton closeButton = localizedButton("signIn", false);
    private final JTextArea status = WorkspaceUi.copy("", 12, Theme.color(ColorToken.DANGER));
    private final JLabel readyEyebrow = localizedLabel("ready", 10, Theme.BLUE, true);
    private final JLabel readyTitle = localizedLabel("yourNextStepIsClear",
            25, Theme.INK, true);
    private final JTextArea readyIntro = WorkspaceUi.copy("", 12, Theme.MUTED);
    /**
     * Used only on the local setup page, when no signup password was retained from account
     * creation in this session.
     */
    private final JPasswordField resumedPassword = password("signupAccountPassword",
            "yourAlnomexAccountPassword");
    /**
     * Built in `localSetupPage`. It is hidden while a signup secret is retained and hidden again
     * once a re-entered password has been accepted.
     */
    private JPanel credentialForm;
    /**
     * A copy of the signup password kept after account creation so standalone preparation can run
     * without asking again. `clearSignupSecret` zero-fills and nulls it, and it is cleared before
     * payment, on the ready page, on close, and when account creation fails with nothing
     * committed.
     */
    private char[] signupSecret;
    /**
     * Set by `close` and never reset. Background callbacks and button handlers check it so that no
     * work continues after the panel is gone.
     */
    private boolean closed;

    private final JTextField firstName = field("signupFirstName", "firstName");
    private final JTextField lastName = field("signupLastName", "lastName");
    private final JTextField accountEmail =
            field("signupEmail", "youYourstoreCom");
    private final JTextField phone = field("signupPhone", "phoneNumberOptional");
    private final JTextField storeName = field("signupStoreName", "yourStoreName");
    /**
     * The "0000" placeholder is applied literally by `field`, and a four-digit `Digits` filter is
     * installed in `configureFields`.
     */
    private final JTextField otp = field("signupOtp", "0000");
    private final JPasswordField password =
            password("signupPassword", "atLeast4Characters");
    private final JPasswordField confirm = password("signupConfirm", "enterItAgain");
    private final JCheckBox consent = localizedToggle(
            new JCheckBox(), "iAcceptAlnomexSTermsAndPrivacyPolicy");
    private final JTextArea otpEmail = WorkspaceUi.copy("", 13, Theme.INK);
    private final JLabel otpMode = localizedLabel(
            "aFourDigitCodeWillBeSentAfterAccountCreation", 11, Theme.MUTED, false);
    private final JLabel identityNote = localizedLabel(
            "weLlSuggestLocalDefaultsWhenThisStepOpens", 11, Theme.MUTED, false);
    private final JButton changeEmail = textLink("changeEmail", "signupChangeEmail");
    private final JButton resend = textLink("resendCode", "signupResendOtp");
    private final JComboBox<String> businessType =
            combo("signupBusinessType", "Retail", "Restaurant");
    private final JComboBox<CountryOption> country =
            combo("signupCountry", countryOptions());
    private final JComboBox<CurrencyOption> currency =
            combo("signupCurrency", currencyOptions());
    private final JRadioButton cloud =
            localizedToggle(new JRadioButton(), "cloud");
    private final JRadioButton standalone =
            localizedToggle(new JRadioButton(), "standalone");
    private final JCheckBox backup =
            localizedToggle(new JCheckBox(), "addAlnomexCloudBackup");
    private final JRadioButton cloudTrial = new JRadioButton();
    private final JRadioButton cloudStarter = new JRadioButton();
    private final JRadioButton cloudGrowth = new JRadioButton();
    private final JRadioButton standaloneTrial = new JRadioButton();
    private final Map<String, PlanCard> planCards = new LinkedHashMap<>();
    private ChoiceCard cloudCard;
    private ChoiceCard standaloneCard;
    private Theme.Rounded backupCard;
    /**
     * Initial literal text that `refreshPlanCards` replaces with either the coming-soon text or
     * the billed-in-NGN text.
     */
    private final JLabel backupPrice =
            Theme.label("NGN 2,500 / month", 12, Theme.BLUE, true);
    private final JTextArea backupDescription = LocalizedText.copy(
            ui("encryptedRecoveryCopyInAlnomexCloudItNeverChangesThis"), 11, Theme.MUTED, false);
    private final JPanel ready = Theme.column();
    private final JPanel payment = Theme.column();
    /**
     * The last chosen plan for each model, kept separately so that switching between cloud and
     * standalone keeps each side's choice. `selectedPlan` picks one of them by the model radio.
     */
    private OnboardingPlanCatalog.Plan selectedCloud = OnboardingPlanCatalog.CLOUD_TRIAL;
    private OnboardingPlanCatalog.Plan selectedStandalone =
            OnboardingPlanCatalog.STANDALONE_TRIAL;
    /**
     * Index of the numbered step last shown, clamped to 0..3 by `showStep`. It keeps its value
     * while a special page covers it.
     */
    private int step;
    /**
     * True only while the ready page is showing. Until then, `exitSetup` arms a confirmation once
     * an account exists.
     */
    private boolean complete;
    /**
     * True when the email on the verification page matches an email resumed as pending, which
     * switches the welcome-back wording.
     */
    private boolean pendingVerification;
    /**
     * Makes the location lookup run at most once per panel, even when step 2 is shown again.
     */
    private boolean identityRequested;
    /**
     * Guard raised while code changes the country or currency boxes, so their listeners do not
     * treat the change as a user edit.
     */
    private boolean applyingIdentity;
    /**
     * Set by any user change to country or currency. A later location suggestion then leaves the
     * choices alone.
     */
    private boolean locationEdited;
    private boolean busy;
    /**
     * First click on change-email arms this flag and only warns; the second click actually
     * restarts signup.
     */
    private boolean emailCorrectionArmed;
    /**
     * Remembers the user's backup checkbox choice so `refreshPlanCards` can restore it when the
     * add-on becomes available again.
     */
    private boolean paidBackupSelected;
    /**
     * First click on exit arms this flag and shows a warning; `showStep` disarms it.
     */
    private boolean exitArmed;
    /**
     * True only for an active ready page in production. It decides whether leaving the ready page
     * reports a Completion or just closes.
     */
    private boolean readyWorkspace;
    /**
     * `pendingEmail` is an account resumed as unverified. `verificationEmail` is the address the
     * verification page was last prepared for, so an edited email can be detected.
     */
    private String pendingEmail;
    private String verificationEmail;
    private SpecialPage special = SpecialPage.NONE;
    /**
     * Counts down the resend cooldown. It is stopped on reset and on close so it never fires
     * against a closed panel.
     */
    private Timer resendTimer;
    private final SetupProgressPanel localProgress =
            new SetupProgressPanel("signupLocalProgress");
    private JPanel localSetupInfo;

    /**
     * Every key used through `ui` and `tr` shares the "app.signupFlowScreen." prefix.
     */
    private static UiText ui(String suffix) {
        return UiText.key("app.signupFlowScreen." + suffix);
    }

    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key("app.signupFlowScreen." + suffix, values);
    }

    /**
     * Unlike `ui`, produces a plain String at call time. Text built from it, such as the setup
     * summary, changes with the locale only when its builder runs again, which `refreshLocale`
     * does.
     */
    private static String tr(String suffix) {
        return Messages.text("app.signupFlowScreen." + suffix);
    }

    /**
     * The label starts empty and gets its text through LocalizedText from the key, not from a
     * fixed string.
     */
    private static JLabel localizedLabel(
            String suffix, int size, Color color, boolean bold) {
        return LocalizedText.text(
                Theme.label("", size, color, bold), ui(suffix));
    }

    private static JButton localizedButton(String suffix, boolean primary) {
        return LocalizedText.text(Theme.button("", primary), ui(suffix));
    }

    private static <T extends AbstractButton> T localizedToggle(
            T control, String suffix) {
        return LocalizedText.text(control, ui(suffix));
    }

    private static void setText(JComponent component, String suffix) {
        LocalizedText.text(component, ui(suffix));
    }

    /**
     * All footer messages go through here. Callers set the foreground colour themselves, since the
     * same area shows errors in danger colour and progress in muted colour.
     */
    private void setStatus(UiText text) {
        LocalizedText.text(status, text);
    }

    /**
     * Registered in the constructor as the locale hook. Combo repaints make the renderers call
     * `toString` on the options again, which reads `AppLocale`. The journey state is recomputed
     * from the page: a numbered step maps to itself, local setup maps to 3, and payment or ready
     * maps to 4, which marks every row done. Buttons are resized because translated labels change
     * width.
     */
    private void refreshLocale() {
        businessType.repaint();
        country.repaint();
        currency.repaint();
        refreshStandaloneReferencePrice();
        refreshSetupSummary();
        updateNavigationMode();
        if (cloudCard != null) {
            refreshModelChoice();
        }
        journey.state(special == SpecialPage.NONE ? step
                : special == SpecialPage.LOCAL_SETUP ? STEPS.length - 1 : STEPS.length);
        sizeAction(closeButton, 38);
        sizeAction(back);
        sizeAction(next);
        revalidate();
        repaint();
    }

    /**
     * Convenience constructors fill in live public service, preview gateway and preparation, a
     * completion that just passes the email to `close`, and non-production mode.
     */
    public SignupFlowScreen(String suggestedEmail, Consumer<String> close) {
        this(suggestedEmail, close, OnboardingPublicService.live(),
                OnboardingGateway.preview(), StandalonePreparation.preview(),
                r -> close.accept(r.email()), false);
    }

    public SignupFlowScreen(String suggestedEmail, Consumer<String> close,
            OnboardingPublicService publicService) {
        this(suggestedEmail, close, publicService, OnboardingGateway.preview(),
                StandalonePreparation.preview(), r -> close.accept(r.email()), false);
    }

    public SignupFlowScreen(String suggestedEmail, Consumer<String> close,
            OnboardingPublicService publicService,
            OnboardingGateway onboardingGateway) {
        this(suggestedEmail, close, publicService, onboardingGateway,
                StandalonePreparation.preview(), r -> close.accept(r.email()), false);
    }

    public SignupFlowScreen(String suggestedEmail, Consumer<String> close,
            OnboardingPublicService publicService,
            OnboardingGateway onboardingGateway,
            StandalonePreparation standalonePreparation) {
        this(suggestedEmail, close, publicService, onboardingGateway,
                standalonePreparation, r -> close.accept(r.email()), false);
    }

    /**
     * The order of the configure calls matters: `configurePages` must run before
     * `configureFooter`, because the footer finds the main column as `workspace` child 1.
     * `showStep(0)` runs last so every control exists before it is enabled and focused.
     */
    public SignupFlowScreen(String suggestedEmail, Consumer<String> close,
            OnboardingPublicService publicService,
            OnboardingGateway onboardingGateway,
            StandalonePreparation standalonePreparation,
            Consumer<Completion> completion,
            boolean production) {
        super(new BorderLayout());
        setOpaque(true);
        setBackground(Theme.color(ColorToken.PAGE));
        setName("signupFlow");
        this.close = close;
        this.publicService = publicService;
        this.onboardingGateway = Objects.requireNonNull(onboardingGateway);
        this.onboarding = new StagedOnboarding(this.onboardingGateway);
        this.standalonePreparation = Objects.requireNonNull(standalonePreparation);
        this.completion = Objects.requireNonNull(completion);
        this.production = production;
        // Outside production standalone is always offered; in production it depends on the
        // preparation service.
        this.standaloneAvailable = !production || this.standalonePreparation.available();
        this.journey = new JourneySidebar();
        // A null suggested email becomes an empty field.
        accountEmail.setText(suggestedEmail == null ? "" : suggestedEmail);
        configureFields();
        configureHeader();
        configureJourney();
        configurePages();
        configureFooter();
        // Registers `refreshLocale` under a fixed key so this screen's state is rebuilt when the
        // application locale changes.
        LocalizedText.bind(this, "signup-state", this::refreshLocale);
        // Each resize re-checks the 1050-pixel threshold between the sidebar and the compact
        // progress bar.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                updateNavigationMode();
            }
        });
        showStep(0);
    }

    private void configureFields() {
        ((AbstractDocument) otp.getDocument()).setDocumentFilter(new Digits(4));
        otp.setHorizontalAlignment(JTextField.CENTER);
        otp.setFont(Theme.font(23, true));
        otpEmail.setFont(Theme.font(13, true));
        otpEmail.setRows(2);
        otpEmail.setPreferredSize(new Dimension(520, 34));
        otpEmail.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        country.setMaximumRowCount(14); currency.setMaximumRowCount(14);
        // The combo items stay the literal values "Retail" and "Restaurant", which are sent to
        // store creation and compared in validation. Only the displayed text is translated.
        Theme.labels(businessType, value -> "Restaurant".equals(value)
                ? tr("restaurant") : tr("retail"));
        Theme.labels(country, String::valueOf);
        Theme.labels(currency, String::valueOf);
        // A user country change marks location as edited and proposes that country's currency. For
        // example, choosing the option with code "NG" resolves through `Currency.getInstance` to
        // NGN, and that option is selected. A country with no resolvable currency resets the
        // currency box to its placeholder at index 0. The guard stops the currency listener from
        // treating this change as a user edit.
        country.addActionListener(event -> {
            if (applyingIdentity) return;
            locationEdited = true;
            CountryOption selected = (CountryOption) country.getSelectedItem();
            // A blank or unknown country resets the currency to its placeholder.
            CurrencyOption suggested = selected == null ? null
                    : currencyForCountry(selected.code());
            applyingIdentity = true;
            try {
                if (suggested == null) currency.setSelectedIndex(0);
                else currency.setSelectedItem(suggested);
            } finally {
                applyingIdentity = false;
            }
            refreshStandaloneReferencePrice();
        });
        // Only user changes to the currency count as edits; programmatic changes made under the
        // guard do not.
        currency.addActionListener(event -> { if (!applyingIdentity) locationEdited = true; });
        // The model radios and each plan set are grouped so exactly one is selected. Cloud and the
        // free trial plans are the defaults.
        ButtonGroup models = new ButtonGroup(); models.add(cloud); models.add(standalone);
        cloud.setSelected(true);
        ButtonGroup cloudPlans = new ButtonGroup();
        cloudPlans.add(cloudTrial); cloudPlans.add(cloudStarter); cloudPlans.add(cloudGrowth);
        cloudTrial.setSelected(true);
        ButtonGroup standalonePlans = new ButtonGroup();
        standalonePlans.add(standaloneTrial); standaloneTrial.setSelected(true);
        configurePlanRadio(cloudTrial, OnboardingPlanCatalog.CLOUD_TRIAL);
        configurePlanRadio(cloudStarter, OnboardingPlanCatalog.CLOUD_STARTER);
        configurePlanRadio(cloudGrowth, OnboardingPlanCatalog.CLOUD_GROWTH);
        configurePlanRadio(standaloneTrial, OnboardingPlanCatalog.STANDALONE_TRIAL);
        // Disabled icons are set as well, so a disabled add-on still draws the large check box
        // instead of the look-and-feel default.
        backup.setDisabledIcon(new LargeCheck(false)); backup.setDisabledSelectedIcon(new LargeCheck(true));
        // The checkbox choice is recorded only when the add-on can apply: outside production, with
        // a standalone plan that is not a trial.
        backup.addActionListener(event -> {
            if (!production && selectedStandalone.kind() != OnboardingPlanCatalog.Kind.TRIAL) {
                paidBackupSelected = backup.isSelected();
            }
        });
        refreshStandaloneReferencePrice();
    }

    /**
     * The header holds the brand, the appearance switch, the account prompt and the close/sign-in
     * button. The button's label and behaviour change once an account exists.
     */
    private void configureHeader() {
        JPanel header = new JPanel(new BorderLayout(16, 0));
        header.setBackground(Theme.color(ColorToken.PAGE));
        header.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(0, 0, 1, 0, Theme.LINE), new EmptyBorder(10, 20, 10, 20)));
        header.add(Theme.brand(false), BorderLayout.WEST);
        headerPrompt.setName("signupHeaderPrompt");
        closeButton.setName("signupClose");
        closeButton.setMargin(new Insets(6, 13, 6, 13));
        sizeAction(closeButton, 38);
        closeButton.addActionListener(event -> exitSetup());
        JPanel signIn = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        signIn.add(new AppearanceSwitchButton());
        signIn.add(headerPrompt);
        signIn.add(closeButton);
        header.add(signIn, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);
    }

    /**
     * The sidebar is added first, so it becomes `workspace` child 0; `configureFooter` relies on
     * this position.
     */
    private void configureJourney() {
        journey.setPreferredSize(new Dimension(270, 0));
        workspace.add(journey, BorderLayout.WEST);
        compactProgress.setOpaque(true); compactProgress.setBackground(Theme.color(ColorToken.SOFT_SURFACE));
        compactProgress.setBorder(BorderFactory.createCompoundBorder(new MatteBorder(0, 0, 1, 0, Theme.LINE), new EmptyBorder(8, 20, 8, 20)));
        compactProgress.add(compactStep, BorderLayout.WEST);
        // One thin bar per step. `showStep`, `showLocalSetup`, `showPayment` and `showReady`
        // recolour them: green for done, blue for current, line colour for upcoming.
        for (int i = 0; i < progressBars.length; i++) {
            JLabel bar = new JLabel(); bar.setOpaque(true); bar.setBackground(Theme.LINE); bar.setPreferredSize(new Dimension(44, 5));
            progressBars[i] = bar; compactBars.add(bar);
        }
        compactProgress.add(compactBars, BorderLayout.CENTER);
    }

    /**
     * Card names "0" to "3" must match `Integer.toString(step)` in `showStep`. The three special
     * pages use fixed names.
     */
    private void configurePages() {
        pageHost.add(accountPage(), "0");
        pageHost.add(otpPage(), "1");
        pageHost.add(storePage(), "2");
        pageHost.add(modelPage(), "3");
        pageHost.add(paymentPage(), "payment");
        pageHost.add(localSetupPage(), "localSetup");
        pageHost.add(readyPage(), "ready");
        JPanel main = new JPanel(new BorderLayout());
        main.setBackground(Theme.color(ColorToken.PAGE));
        main.add(compactProgress, BorderLayout.NORTH);
        main.add(pageHost, BorderLayout.CENTER);
        workspace.add(main, BorderLayout.CENTER);
        add(workspace, BorderLayout.CENTER);
    }

    /**
     * The footer goes into the main column, so it sits under the pages but not under the sidebar.
     */
    private void configureFooter() {
        JPanel footer = new JPanel(new BorderLayout(16, 0));
        footer.setBackground(Theme.color(ColorToken.PAGE));
        footer.setBorder(BorderFactory.createCompoundBorder(new MatteBorder(1, 0, 0, 0, Theme.LINE), new EmptyBorder(8, 20, 8, 20)));
        status.setName("signupStatus");
        status.setRows(1);
        footer.add(status, BorderLayout.CENTER);
        back.setName("signupBack"); next.setName("signupContinue");
        back.setMargin(new Insets(6, 14, 6, 14));
        next.setMargin(new Insets(7, 16, 7, 16));
        // Back works in only two places: from payment it returns to step 3, and on step 3 it
        // returns to store details while no store is committed and no store write is unresolved.
        // Elsewhere a click does nothing, and `showStep` hides the button.
        back.addActionListener(event -> {
            if (busy || closed) return;
            if (special == SpecialPage.PAYMENT) showStep(STEPS.length - 1);
            else if (step == 3 && onboarding.store() == null && !onboarding.storeWriteUnresolved()) showStep(2);
        });
        next.addActionListener(event -> advance());
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.add(back); actions.add(next); footer.add(actions, BorderLayout.EAST);
        // Child 1 is the main column added by `configurePages`; child 0 is the journey. Changing
        // the order of the configure calls breaks this cast.
        JPanel main = (JPanel) workspace.getComponent(1);
        main.add(footer, BorderLayout.SOUTH);
    }

    /**
     * Step 0 gathers owner name, email, phone, the password pair and consent. The links open legal
     * documents through the public service.
     */
    private JPanel accountPage() {
        JPanel page = page("account", "whoOwnsThisStore",
                "weLlUseTheseDetailsForTheOwnerAccountYou");
        Theme.add(page, pair(group("firstName", firstName), group("lastName", lastName)));
        Theme.gap(page, 10);
        Theme.add(page, pair(group("emailAddress", accountEmail), group("phoneNumber", phone)));
        Theme.gap(page, 10);
        Theme.add(page, pair(group("password", password), group("confirmPassword", confirm)));
        Theme.gap(page, 6);
        Theme.add(page, localizedLabel("use4OrMoreCharacters", 11, Theme.MUTED, false));
        Theme.gap(page, 7);
        consent.setName("signupConsent"); consent.setOpaque(false);
        consent.setFont(Theme.font(12, false));
        consent.setForeground(Theme.INK); consent.setIconTextGap(8);
        Theme.add(page, consent);
        Theme.gap(page, 3);
        JPanel links = Theme.panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        JButton terms = textLink("readTermsConditions", "signupTerms");
        JButton privacy = textLink("readPrivacyPolicy", "signupPrivacy");
        terms.addActionListener(event -> LegalDocumentDialog.show(
                terms, LegalDocumentDialog.Document.TERMS, publicService));
        privacy.addActionListener(event -> LegalDocumentDialog.show(
                privacy, LegalDocumentDialog.Document.PRIVACY, publicService));
        links.add(terms); links.add(Box.createHorizontalStrut(14)); links.add(privacy);
        Theme.add(page, links);
        return scrollPage(page);
    }

    /**
     * Step 1 shows the address the code went to, the code field, resend with its cooldown, and a
     * change-email link that can restart signup.
     */
    private JPanel otpPage() {
        JPanel page = page("verify", "checkYourEmail",
                "enterTheFourDigitCodeSentToTheAddressBelow");
        Theme.Rounded address = new Theme.Rounded(
                ColorToken.TINTED_SURFACE, ColorToken.BORDER_TINTED, 15);
        address.setLayout(new BorderLayout(12, 0));
        address.setBorder(Theme.pad(10, 12));
        address.add(new JLabel(new Theme.Glyph("message", 18, Theme.BLUE)), BorderLayout.WEST);
        JPanel addressCopy = Theme.column();
        Theme.add(addressCopy, localizedLabel("codeSentTo", 9, Theme.MUTED, true));
        Theme.gap(addressCopy, 3); Theme.add(addressCopy, otpEmail);
        address.add(addressCopy, BorderLayout.CENTER);
        address.add(changeEmail, BorderLayout.EAST);
        Theme.add(page, address);
        Theme.gap(page, 12);
        Theme.add(page, group("verificationCode", otp));
        Theme.gap(page, 7); Theme.add(page, otpMode);
        Theme.gap(page, 8);
        JPanel resendRow = Theme.panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        resendRow.add(resend); Theme.add(page, resendRow);
        Theme.gap(page, 10);
        Theme.add(page, inlineNote("alreadyStartedThisCodeContinuesYourSetupSoYouWon", "lock"));
        // The first click only arms the link and shows a warning. The second discards the retained
        // secret, starts a new `StagedOnboarding` so the earlier account is forgotten here, clears
        // the password fields and the pending state, then returns to step 0.
        changeEmail.addActionListener(event -> {
            if (busy) return;
            if (!emailCorrectionArmed) {
                emailCorrectionArmed = true;
                setText(changeEmail, "startOverWithAnotherEmail");
                status.setForeground(Theme.color(ColorToken.DANGER));
                setStatus(ui("thisAccountAlreadyExistsClickAgainToStartOverWith"));
                return;
            }
            clearSignupSecret();
            onboarding = new StagedOnboarding(onboardingGateway);
            password.setText(""); confirm.setText("");
            resetVerification(true); emailCorrectionArmed = false;
            setText(changeEmail, "changeEmail"); showStep(0);
        });
        resend.addActionListener(event -> resendVerification());
        return scrollPage(page);
    }

    /**
     * Step 2 collects the store name, business type, country and currency. Showing it starts the
     * one-time location lookup.
     */
    private JPanel storePage() {
        JPanel page = page("store", "tellUsAboutTheBusiness",
                "theseBasicsSetUpPricesReceiptsAndReportsCorrectlyFrom");
        Theme.add(page, pair(group("storeName", storeName), group("businessType", businessType)));
        Theme.gap(page, 10);
        Theme.add(page, pair(group("country", country), group("storeCurrency", currency)));
        Theme.gap(page, 7);
        identityNote.setName("signupIdentityStatus"); Theme.add(page, identityNote);
        Theme.gap(page, 10);
        Theme.add(page, inlineNote("yourLocationProvidesAHelpfulStartingPointCountryAndCurrency", "bag"));
        return scrollPage(page);
    }

    /**
     * Step 3 combines the model choice, a read-only summary, and the plan cards for the selected
     * model.
     */
    private JPanel modelPage() {
        JPanel page = page("finalSetup", "chooseWhereThisStoreRuns",
                "reviewTheStoreAndStartingPlanThenFinishSetup");
        cloud.setName("signupCloud"); standalone.setName("signupStandalone");
        cloudCard = new ChoiceCard(cloud, "useAnySupportedDevice",
                ui("liveDataStaysInAlnomexCloudBestForTeamsRemote"),
                "internetForNormalOperation", "spark");
        // Computed once. When standalone cannot be created, its card, tooltip and bottom note show
        // this reason instead of the usual copy.
        String unavailable = standaloneUnavailable();
        standaloneCard = new ChoiceCard(standalone, "useThisComputer",
                standaloneCreationAvailable()
                        ? ui("keepSellingOnThisComputerEvenWhenTheInternetIs")
                        : UiText.literal(unavailable),
                standaloneCreationAvailable() ? "oneLicenceOneActiveComputer" : "unavailable", "lock");
        cloudCard.setName("signupCloudCard"); standaloneCard.setName("signupStandaloneCard");
        if (!standaloneCreationAvailable()) {
            standalone.setToolTipText(unavailable);
            standaloneCard.unavailable(unavailable);
        }
        // Both model radios route through `refreshModelChoice`, which swaps the plan deck and
        // relabels the finish button.
        cloud.addActionListener(event -> refreshModelChoice());
        standalone.addActionListener(event -> refreshModelChoice());
        JPanel choices = Theme.panel(new GridLayout(1, 2, 12, 0));
        choices.add(cloudCard); choices.add(standaloneCard);
        Theme.add(page, choices); Theme.gap(page, 10);
        Theme.Rounded confirmation =
                new Theme.Rounded(ColorToken.SUBTLE_SURFACE, ColorToken.BORDER_TINTED, 15);
        confirmation.setLayout(new BorderLayout(10, 3));
        confirmation.setBorder(Theme.pad(10, 12));
        confirmation.add(new JLabel(new Theme.Glyph("bag", 17, Theme.BLUE)), BorderLayout.WEST);
        JPanel confirmationCopy = Theme.column();
        Theme.add(confirmationCopy, localizedLabel("yourStore", 9, Theme.MUTED, true));
        Theme.gap(confirmationCopy, 3);
        setupSummary.setName("signupStoreSummary"); setupSummary.setRows(3);
        Theme.add(confirmationCopy, setupSummary);
        Theme.gap(confirmationCopy, 3);
        setupCommitState.setName("signupStoreCommitState");
        Theme.add(confirmationCopy, setupCommitState);
        confirmation.add(confirmationCopy, BorderLayout.CENTER);
        Theme.add(page, confirmation); Theme.gap(page, 10);
        Theme.add(page, localizedLabel("startingPlan", 10, Theme.MUTED, true)); Theme.gap(page, 4);
        Theme.add(page, planDescription); Theme.gap(page, 8);
        // The names "cloud" and "standalone" are what `refreshModelChoice` shows on the plan deck.
        planHost.add(cloudPlan(), "cloud"); planHost.add(standalonePlan(), "standalone");
        Theme.add(page, planHost); Theme.gap(page, 8);
        Theme.add(page, standaloneCreationAvailable()
                ? inlineNote("internetAccessIsRequiredToFinishSetupYourAccountAnd", "lock")
                : inlineLiteral(unavailable, "spark"));
        return scrollPage(page);
    }

    /**
     * Three cloud plan cards side by side. Their radios share the `cloudPlans` group.
     */
    private JPanel cloudPlan() {
        JPanel holder = Theme.column();
        JPanel grid = Theme.panel(new GridLayout(1, 3, 10, 0));
        grid.add(planCard(cloudTrial, OnboardingPlanCatalog.CLOUD_TRIAL));
        grid.add(planCard(cloudStarter, OnboardingPlanCatalog.CLOUD_STARTER));
        grid.add(planCard(cloudGrowth, OnboardingPlanCatalog.CLOUD_GROWTH));
        Theme.add(holder, grid); return holder;
    }

    /**
     * In production this returns early with a disclosure, so `backupCard` stays null and the code
     * that uses it checks for null.
     */
    private JPanel standalonePlan() {
        JPanel holder = Theme.column();
        JPanel offer = Theme.panel(new BorderLayout());
        offer.add(planCard(standaloneTrial, OnboardingPlanCatalog.STANDALONE_TRIAL), BorderLayout.CENTER);
        Theme.add(holder, offer); Theme.gap(holder, 10);
        if (production) {
            Theme.Rounded included = inline(
                    "automaticCloudBackupDisclosure",
                    "cloud",
                    UiText.key("backup.backupUi.setupAutomaticBackupDisclosure"));
            included.setName("signupStandaloneIncludedBackupDisclosure");
            Theme.add(holder, included);
            return holder;
        }
        backupCard = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_CARD, 16);
        backupCard.setName("signupBackupCard"); backupCard.setLayout(new BorderLayout(12, 3));
        backupCard.setBorder(Theme.pad(10, 12)); backupCard.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        backup.setName("signupBackup"); backup.setOpaque(false); backup.setFont(Theme.font(13, true));
        backup.setForeground(Theme.INK); backup.setIcon(new LargeCheck(false)); backup.setSelectedIcon(new LargeCheck(true)); backup.setIconTextGap(10);
        backupCard.add(backup, BorderLayout.WEST);
        JPanel copy = Theme.column(); Theme.add(copy, backupPrice); Theme.gap(copy, 2); Theme.add(copy, backupDescription);
        backupCard.add(copy, BorderLayout.CENTER);
        // Clicking anywhere on the card flips the checkbox, but only while it is enabled.
        MouseAdapter toggle = new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent event) {
                if (backup.isEnabled()) backup.setSelected(!backup.isSelected());
            }
        };
        // `makeClickable` skips the checkbox itself, so a direct click is handled once by the
        // checkbox and not flipped twice.
        makeClickable(backupCard, backup, toggle); Theme.add(holder, backupCard);
        return holder;
    }

    /**
     * The body panel starts empty; `showPayment` refills it for the selected plan each time
     * payment is shown.
     */
    private JPanel paymentPage() {
        JPanel page = page("payment", "reviewBeforeSecureCheckout",
                "youLlPayThroughAlnomexSSecurePaymentPageThe");
        Theme.add(page, payment); return scrollPage(page);
    }

    /**
     * The local setup page has a password form for resumed sessions, an info card that the
     * progress panel replaces during preparation, and a backup disclosure.
     */
    private JPanel localSetupPage() {
        JPanel page = page("thisComputer", "prepareThisComputer",
                "yourAccountAndStoreAreRegisteredFinishSettingUpThis");
        Theme.add(page, inlineNote("useYourAlnomexEmailAndSignupPasswordToSignIn", "lock"));
        Theme.gap(page, 12);
        credentialForm = Theme.column();
        Theme.add(credentialForm, group("accountPassword", resumedPassword));
        Theme.gap(credentialForm, 7);
        Theme.add(credentialForm, LocalizedText.copy(ui(
                        "enterYourExistingAlnomexPasswordToContinueSetupInternetAccess"), 11, Theme.MUTED, false));
        Theme.add(page, credentialForm);
        Theme.gap(page, 11);
        // `setBusy` hides this card while local preparation runs and shows it again afterwards.
        localSetupInfo = infoCard("localServerSetup",
                        "weLlPrepareTheStoreServerOnThisComputerUsing",
                "yourLocalStoreDataStaysOnThisComputer",
                Theme.color(ColorToken.INFO_SURFACE), "check");
        Theme.add(page, localProgress);
        Theme.add(page, localSetupInfo);
        Theme.gap(page, 10);
        Theme.Rounded disclosure = inline("automaticCloudBackupDisclosure",
                "cloud", UiText.key("backup.backupUi.setupAutomaticBackupDisclosure"));
        disclosure.setName("signupAutomaticCloudBackupDisclosure");
        Theme.add(page, disclosure);
        return scrollPage(page);
    }

    /**
     * The `ready` panel is rebuilt by `showReady`; the heading labels are retitled there.
     */
    private JPanel readyPage() {
        JPanel page = Theme.column();
        page.setBorder(new EmptyBorder(4, 0, 14, 0));
        Theme.add(page, readyEyebrow);
        Theme.gap(page, 5); Theme.add(page, readyTitle); Theme.gap(page, 4);
        Theme.add(page, readyIntro);
        Theme.gap(page, 14); Theme.add(page, ready);
        return scrollPage(page);
    }

    /**
     * Dispatches the primary button. On the ready page it closes first, so the secret and timer
     * are cleared, then reports a Completion or the email. Payment goes to an inactive ready page,
     * and local setup starts preparation. On numbered steps validation must pass first: step 0
     * creates the account, 1 verifies, 2 simply moves on, and 3 creates the store or, if one is
     * already committed, requests access again.
     */
    private void advance() {
        if (busy) return;
        if (closed && special != SpecialPage.READY) return;
        if (special == SpecialPage.READY) {
            close();
            if (readyWorkspace && onboarding.store() != null) {
                completion.accept(new Completion(accountEmail.getText().trim(),
                        onboarding.store().store().operatingModel(),
                        onboarding.store().store().id()));
            } else close.accept(accountEmail.getText().trim());
            return;
        }
        if (special == SpecialPage.PAYMENT) { showReady(false); return; }
        if (special == SpecialPage.LOCAL_SETUP) { prepareStandalone(); return; }
        UiText problem = validateStep(); if (problem != null) { setStatus(problem); return; }
        setStatus(UiText.literal(""));
        if (step == 0) createAccount();
        else if (step == 1) verifyEmail();
        else if (step == 3) {
            if (onboarding.store() == null) createStore(); else beginAccess();
        } else if (step < STEPS.length - 1) showStep(step + 1);
    }

    private UiText validateStep() {
        if (step == 0) {
            if (blank(firstName) || blank(lastName))
                return ui("enterYourFirstAndLastNameToContinue");
            if (!accountEmail.getText().trim().matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+"))
                return ui("enterAValidEmailAddressToContinue");
            char[] value = password.getPassword(); char[] confirmation = confirm.getPassword();
            try {
                if (value.length < 4) return ui("createAPasswordWithAtLeast4Characters");
                if (!Arrays.equals(value, confirmation))
                    return ui("theTwoPasswordsDoNotMatch");
            } finally {
                Arrays.fill(value, '\0'); Arrays.fill(confirmation, '\0');
            }
            if (!consent.isSelected()) return
                    ui("agreeToTheTermsAndPrivacyPolicyToContinue");
        }
        // Exactly four digits are required. `Digits` already prevents more, so this catches
        // shorter codes.
        if (step == 1 && !otp.getText().matches("\\d{4}"))
            return ui("enterTheFourDigitVerificationCodeToContinue");
        if (step == 2 && blank(storeName)) return ui("enterTheStoreNameToContinue");
            // The placeholder options have empty codes, so leaving either box on its placeholder
            // stops the step here.
            if (step == 2 && (countryCode().isBlank() || currencyCode().isBlank()))
                return ui("chooseTheStoreCountryAndCurrencyToContinue");
        // Standalone is checked in order: availability, then a Retail business, then NGN currency.
        // Each failing rule returns its own message.
        if (step == 3 && standalone.isSelected() && !standaloneCreationAvailable())
            return UiText.literal(standaloneUnavailable());
        // Standalone setup supports only retail stores priced in NGN.
        if (step == 3 && standalone.isSelected()
                && "Restaurant".equals(businessType.getSelectedItem()))
            return ui("standaloneSetupCurrentlySupportsRetailStoresChooseCloudForThis");
        if (step == 3 && standalone.isSelected() && !"NGN".equals(currencyCode()))
            return ui("standaloneRetailCheckoutCurrentlySupportsNgnChooseCloudForThis");
        return null;
    }

    /**
     * Before an account exists, exit closes at once. Afterwards, and until the ready page, the
     * first click arms the button and explains what has been saved; the wording depends on whether
     * a store exists and whether the account is verified. The second click closes and hands back
     * the email.
     */
    private void exitSetup() {
        if (busy || closed) return;
        if (onboarding.account() != null && !complete) {
            if (!exitArmed) {
                exitArmed = true; setText(closeButton, "exitAndFinishLater"); sizeAction(closeButton, 38);
                status.setForeground(Theme.color(ColorToken.DANGER));
                setStatus(ui(onboarding.store() != null
                        ? "yourAccountAndStoreAreSavedClickAgainToExit"
                        : onboarding.account().verified()
                        ? "yourAccountIsSavedSignInAgainToCreateYour"
                        : "yourAccountIsSavedSignInAgainToFinishVerifying"));
                return;
            }
            close(); close.accept(accountEmail.getText().trim()); return;
        }
        close(); close.accept(accountEmail.getText().trim());
    }

    /**
     * The field's array is passed to account creation, while a clone is kept as the signup secret
     * for later standalone preparation. On success, an account that is already verified skips
     * straight to store details; otherwise the code step follows.
     */
    private void createAccount() {
        char[] secret = password.getPassword();
        clearSignupSecret(); signupSecret = secret.clone();
        runStage(ui("creatingYourAccount"), () -> onboarding.createAccount(
                        firstName.getText().trim(), lastName.getText().trim(),
                        accountEmail.getText().trim(), phone.getText().trim(), secret), account -> {
                    password.setText(""); confirm.setText(""); pendingVerification = false;
                    pendingEmail = null; showStep(account.verified() ? 2 : 1);
                });
    }

    /**
     * On success the pending flag clears and store details follow.
     */
    private void verifyEmail() {
        runStage(ui("verifyingYourEmail"), () -> onboarding.verify(otp.getText()), account -> {
            pendingVerification = false; showStep(2);
        });
    }

    /**
     * A successful resend starts the 30-second cooldown on the link.
     */
    private void resendVerification() {
        runStage(ui("sendingAFreshCode"), () -> { onboarding.resend(); return null; },
                ignored -> startResendCountdown());
    }

    /**
     * If standalone is selected but unavailable, the model falls back to cloud and the user is
     * told, and no store is created. Otherwise one click creates the store and then requests
     * access right away, with store inputs locked because the store is now committed.
     */
    private void createStore() {
        if (standalone.isSelected() && !standaloneCreationAvailable()) {
            cloud.setSelected(true); refreshModelChoice();
            status.setForeground(Theme.color(ColorToken.DANGER));
            setStatus(UiText.literal(standaloneUnavailable()));
            return;
        }
        OperatingModel model = standalone.isSelected()
                ? OperatingModel.STANDALONE : OperatingModel.CLOUD;
        runStage(ui("creatingThisStore"), () -> onboarding.createStore(
                        storeName.getText().trim(), String.valueOf(businessType.getSelectedItem()),
                        countryCode(), currencyCode(), model), created -> {
                    setStepInputsEnabled(false); refreshSetupSummary(); beginAccess();
                });
    }

    /**
     * Backup is requested only outside production for a standalone plan with the box checked. The
     * pending message follows the plan: a paid plan shows checkout preparation, a free standalone
     * plan shows access confirmation, and otherwise a trial start. The page that follows depends
     * on the outcome the server returns, not only on the plan: PAYMENT_REQUIRED leads to payment,
     * then standalone leads to local setup, and anything else leads to an active ready page.
     */
    private void beginAccess() {
        OnboardingPlanCatalog.Plan plan = selectedPlan();
        boolean backupRequested = !production
                && plan.model() == OnboardingPlanCatalog.Model.STANDALONE
                && backup.isSelected();
        UiText pending = ui(plan.requiresPayment() ? "preparingSecureCheckout"
                : plan.model() == OnboardingPlanCatalog.Model.STANDALONE
                ? "confirmingFreeStandaloneAccess" : "startingYourTrial");
        runStage(pending, () -> onboarding.beginAccess(plan.code(), backupRequested),
                committed -> {
                    if (committed.outcome() == OnboardingGateway.AccessOutcome.PAYMENT_REQUIRED) showPayment();
                    else if (plan.model() == OnboardingPlanCatalog.Model.STANDALONE) showLocalSetup();
                    else showReady(true);
                });
    }

    /**
     * With a retained secret the password form stays hidden and preparation starts on its own
     * through invokeLater, after this method has finished setting the page state. Without one,
     * focus goes to the password field and the user must press the button.
     */
    private void showLocalSetup() {
        special = SpecialPage.LOCAL_SETUP; complete = false;
        resumedPassword.setText("");
        boolean retained = signupSecret != null;
        // A just-created account already proved the password. Show the field
        // only after a fresh launch/resume when no secret is available.
        credentialForm.setVisible(!retained);
        pages.show(pageHost, "localSetup"); journey.state(STEPS.length - 1); setText(compactStep, "finalStepSetUpThisComputer");
        // The first three bars turn green and the last one blue, because local setup counts as the
        // final step.
        for (int i = 0; i < progressBars.length; i++) {
            progressBars[i].setBackground(i < STEPS.length - 1 ? Theme.GREEN
                    : i == STEPS.length - 1 ? Theme.BLUE : Theme.LINE);
        }
        back.setVisible(false); setText(next, "prepareThisComputer");
        next.setName("signupPrepareStandalone"); sizeAction(next);
        status.setForeground(Theme.MUTED);
        setStatus(retained ? ui("preparingYourLocalStore.8378b0fe")
                : UiText.literal(""));
        if (retained) SwingUtilities.invokeLater(this::prepareStandalone);
        else SwingUtilities.invokeLater(resumedPassword::requestFocusInWindow);
    }

    /**
     * Uses a clone of the retained secret, or the password typed on this page. Anything shorter
     * than four characters is zero-filled and rejected before any network call. A typed password
     * is first checked online; then, on the UI thread, it is stored as the signup secret and the
     * form is hidden. If the panel closed meanwhile, the task cancels. Preparation and the
     * completion call follow, and the finally block zero-fills the local array once the task ends,
     * so nothing keeping it afterwards sees the password.
     */
    private void prepareStandalone() {
        if (busy || closed) return;
        boolean reentered = signupSecret == null;
        char[] secret = reentered ? resumedPassword.getPassword() : signupSecret.clone();
        if (secret.length < 4) {
            Arrays.fill(secret, '\0');
            status.setForeground(Theme.color(ColorToken.DANGER));
            setStatus(ui("enterYourStorebountyAccountPasswordWithAtLeast4Characters"));
            return;
        }
        resumedPassword.setText("");
        StandalonePreparation.Owner owner = new StandalonePreparation.Owner(
                firstName.getText().trim(), lastName.getText().trim(), phone.getText().trim(),
                ZoneId.systemDefault().getId());
        runStage(ui("preparingYourStoreOnThisComputer"), () -> {
            try {
                // A re-entered password is checked online, then retained on the
                // UI thread before local preparation continues.
                if (reentered) {
                    preparationStep(ui("checkingYourAccountOnline"));
                    onboarding.verifyAccountPassword(secret.clone());
                    // `invokeAndWait` makes the background task wait until the secret is stored on
                    // the UI thread. A false result means the panel closed, and the task stops
                    // with a CancellationException.
                    FutureTask<Boolean> retain =
                            new FutureTask<>(() -> {
                                if (closed) return false;
                                clearSignupSecret();
                                signupSecret = secret.clone();
                                credentialForm.setVisible(false);
                                credentialForm.getParent().revalidate();
                                return true;
                            });
                    SwingUtilities.invokeAndWait(retain);
                    if (!retain.get()) throw new CancellationException("Setup was closed.");
                }
                preparationStep(ui("preparingTheDatabaseAndYourStoreOnThisComputer"));
                StandalonePreparation.Ready prepared = standalonePreparation.prepare(
                        onboarding.account(), onboarding.store(), onboarding.access(),
                        owner, secret);
                preparationStep(ui("confirmingYourStoreSetup"));
                onboarding.completeStandaloneSetup(prepared.deviceId());
                return prepared;
            } finally {
                Arrays.fill(secret, '\0');
            }
        }, prepared -> {
            clearSignupSecret();
            showReady(true);
        });
    }

    /**
     * Called from the background task. The update moves to the UI thread and is dropped once the
     * stage has finished or the panel has closed, so a late message never reaches an idle progress
     * panel.
     */
    private void preparationStep(UiText text) {
        SwingUtilities.invokeLater(() -> {
            if (!closed && busy) localProgress.step(text);
        });
    }

    /**
     * Every network stage runs through here. The panel is locked and shows `message`, then the
     * task runs in the background. On success the lock is released and `success` runs unless the
     * panel closed. On failure the unresolved state is read before the closed check. The retained
     * secret is dropped if no account was committed and no account write is pending. An unresolved
     * write relocks inputs, back and close after `setBusy(false)` re-enabled them, so the user
     * cannot change details the server may already hold.
     */
    private <T> void runStage(UiText message, Callable<T> task,
                              Consumer<T> success) {
        setBusy(true, message);
        WorkspaceUi.background(task, value -> {
            setBusy(false, UiText.literal("")); if (!closed) success.accept(value);
        }, error -> {
            setBusy(false, UiText.literal("")); boolean unresolved = currentWriteUnresolved(); if (closed) return;
            if (onboarding.account() == null && !onboarding.accountWriteUnresolved()) clearSignupSecret();
            if (unresolved) { setStepInputsEnabled(false); back.setEnabled(false); closeButton.setEnabled(false); }
            status.setForeground(Theme.color(ColorToken.DANGER));
            setStatus(unresolved
                            ? ui("weCouldnTConfirmThisStepKeepTheseDetailsUnchanged")
                    : errorMessage(error));
        });
    }

    /**
     * Picks the unresolved flag for the write the current page performs. Local setup checks the
     * completion write; step 3 covers both the store and access writes; step 2 makes no server
     * write, so it falls to false.
     */
    private boolean currentWriteUnresolved() {
        if (special == SpecialPage.LOCAL_SETUP) return onboarding.completionWriteUnresolved();
        return switch (step) {
            case 0 -> onboarding.accountWriteUnresolved();
            case 1 -> onboarding.verificationWriteUnresolved();
            case 3 -> onboarding.storeWriteUnresolved() || onboarding.accessWriteUnresolved();
            default -> false;
        };
    }

    /**
     * Unwraps ExecutionException and CompletionException layers down to the real cause. Guidance
     * errors show their own message. API statuses map to fixed messages: for example 422 on step 1
     * says the code was not accepted, 401 during local setup means a wrong password, 503 falls
     * into the 500-and-above message, and 404 into the generic retry message. Any other error gets
     * the connection message or, during local setup, the local preparation message.
     */
    private UiText errorMessage(Throwable error) {
        Throwable current = error;
        while ((current instanceof ExecutionException || current instanceof CompletionException)
                && current.getCause() != null) current = current.getCause();
        if (current instanceof OnboardingGateway.Guidance) return UiText.literal(current.getMessage());
        if (current instanceof ApiException api) return switch (api.status) {
            case 400, 422 -> ui(step == 1 ? "thatVerificationCodeWasNotAcceptedEnterTheLatestCode" : "checkTheDetailsYouEnteredAndTryAgain");
            case 401 -> ui(special == SpecialPage.LOCAL_SETUP ? "yourAccountPasswordWasNotAcceptedCheckItAndTry" :
                        "yourSessionEndedSignInAgainToContinueSetup");
            case 403 -> ui("thisAccountCannotCompleteThisStepSignInWithThe");
            case 409, 412 -> ui("theseDetailsConflictWithAnExistingAccountOrStoreSign");
            case 429 -> ui("tooManyAttemptsWereMadeWaitAMomentThenTry");
            default -> api.status >= 500 ? ui("weCouldnTCompleteThisStepRightNowTryAgain") :
                    ui("weCouldnTCompleteThisStepTryAgainOrSign");
        };
        return ui(special == SpecialPage.LOCAL_SETUP ?
                "weCouldnTFinishPreparingThisComputerYourAccountAnd" :
                "weCouldnTFinishThisStepCheckYourInternetConnection");
    }

    /**
     * Toggles the three buttons and the page inputs together. Entering busy on local setup swaps
     * the info card for the progress panel and scrolls it into view on the next event. Leaving
     * busy, or being busy elsewhere, finishes the progress and restores the card. The message is
     * shown only when turning busy on, so callers set the outcome text afterwards.
     */
    private void setBusy(boolean value, UiText message) {
        busy = value; next.setEnabled(!value); back.setEnabled(!value); closeButton.setEnabled(!value);
        setStepInputsEnabled(!value);
        if (value && special == SpecialPage.LOCAL_SETUP) {
            // Progress replaces the info card while local setup runs.
            localSetupInfo.setVisible(false);
            localProgress.start(ui("preparingYourLocalStore"), ui("startingSetup"));
            SwingUtilities.invokeLater(() -> {
                if (!closed && busy) localProgress.scrollRectToVisible(
                    new Rectangle(0, 0, localProgress.getWidth(), localProgress.getHeight()));
            });
        } else {
            localProgress.finish();
            if (localSetupInfo != null) localSetupInfo.setVisible(true);
        }
        if (value) {
            status.setForeground(Theme.MUTED);
            setStatus(message);
        }
    }

    /**
     * Touches only the controls of the page in view. On step 3 the model radios and cards stay
     * editable only until a store is committed, and standalone additionally needs availability.
     * Plan choice stays open after the store exists, so access can be requested with another plan.
     */
    private void setStepInputsEnabled(boolean enabled) {
        if (special == SpecialPage.LOCAL_SETUP) { resumedPassword.setEnabled(enabled); return; }
        if (step == 0) {
            firstName.setEnabled(enabled); lastName.setEnabled(enabled);
            accountEmail.setEnabled(enabled); phone.setEnabled(enabled);
            password.setEnabled(enabled); confirm.setEnabled(enabled); consent.setEnabled(enabled);
        } else if (step == 1) {
            otp.setEnabled(enabled); changeEmail.setEnabled(enabled);
            resend.setEnabled(enabled && (resendTimer == null || !resendTimer.isRunning()));
        } else if (step == 2) {
            storeName.setEnabled(enabled); businessType.setEnabled(enabled);
            country.setEnabled(enabled); currency.setEnabled(enabled);
        } else if (step == 3) {
            boolean editable = enabled && onboarding.store() == null && !onboarding.storeWriteUnresolved();
            cloud.setEnabled(editable); standalone.setEnabled(editable && standaloneCreationAvailable());
            if (cloudCard != null) cloudCard.setEnabled(editable);
            if (standaloneCard != null) standaloneCard.setEnabled(editable && standaloneCreationAvailable());
            // The plan choice stays locked while a store or access write is unresolved.
            setPlanInputsEnabled(enabled && !onboarding.storeWriteUnresolved()
                    && !onboarding.accessWriteUnresolved());
        }
    }

    /**
     * Paid cloud plans are never enabled in production, whatever `enabled` says. The backup add-on
     * additionally needs non-production mode and a non-trial standalone plan.
     */
    private void setPlanInputsEnabled(boolean enabled) {
        cloudTrial.setEnabled(enabled); standaloneTrial.setEnabled(enabled);
        cloudStarter.setEnabled(enabled && !production);
        cloudGrowth.setEnabled(enabled && !production);
        for (PlanCard card : planCards.values()) card.setEnabled(enabled);
        boolean available = !production
                && selectedStandalone.kind() != OnboardingPlanCatalog.Kind.TRIAL;
        backup.setEnabled(enabled && available);
        if (backupCard != null) backupCard.setEnabled(enabled && available);
    }

    /**
     * Clamps the index, so showStep(7) shows step 3 and showStep(-1) shows step 0. It clears any
     * special page, the status and the exit arm, relabels close, back and next from what is
     * committed, and recolours bars and journey. It then runs the step hooks: refresh the code
     * page on step 1, start the location lookup on step 2. Focus moves after layout settles.
     */
    private void showStep(int value) {
        complete = false; special = SpecialPage.NONE; step = Math.max(0, Math.min(STEPS.length - 1, value));
        pages.show(pageHost, Integer.toString(step));
        setStatus(UiText.literal(""));
        status.setForeground(Theme.color(ColorToken.DANGER));
        exitArmed = false;
        boolean accountCommitted = onboarding.account() != null;
        closeButton.setVisible(true); setText(closeButton, accountCommitted ? "exitSetup" : "signIn"); sizeAction(closeButton, 38);
        boolean storeCommitted = onboarding.store() != null;
        back.setVisible(step == 3 && !storeCommitted);
        setText(back, step == 3 && !storeCommitted ? "editStoreDetails" : "back");
        setText(next, step == 0 ? "createAccount" : step == 1 ? "verifyEmail"
                : step == 3 ? storeCommitted ? "continueSetup"
                : selectedPlan().requiresPayment() ? "continueToPayment" : "createStoreAndStartTrial" : "continue");
        next.setName("signupContinue"); sizeAction(next); sizeAction(back); journey.state(step);
        // A supplier is passed so the text is rebuilt on locale change. For step 1 the values are
        // 2, 4 and the translated second title.
        LocalizedText.text(compactStep, () -> ui("stepOf", Map.of("value1", step + 1,
                "value2", STEPS.length, "value3", tr(STEPS[step]))).render());
        for (int i = 0; i < progressBars.length; i++) {
            progressBars[i].setBackground(i < step ? Theme.GREEN : i == step ? Theme.BLUE : Theme.LINE);
        }
        if (step == 1) refreshOtp();
        if (step == 2) startIdentityLookup();
        refreshModelChoice();
        setStepInputsEnabled(true);
        updateNavigationMode();
        SwingUtilities.invokeLater(() -> firstFocusable().requestFocusInWindow());
    }

    /**
     * If the email differs, ignoring case, from the address verification was prepared for, the
     * code and cooldown reset while the pending state is kept. The pending wording is used only
     * when the email matches the resumed pending address.
     */
    private void refreshOtp() {
        String email = accountEmail.getText().trim();
        // A changed email address starts a fresh verification.
        if (verificationEmail != null && !verificationEmail.equalsIgnoreCase(email)) resetVerification(false);
        verificationEmail = email;
        pendingVerification = pendingEmail != null && pendingEmail.equalsIgnoreCase(email);
        otpEmail.setText(email); setText(otpMode, pendingVerification
                        ? "welcomeBackEnterTheLatestCodeToFinishVerifyingThis"
                : "enterTheLatestFourDigitCodeSentToThisEmail");
    }

    /** Shows the email-verification step for a preview account. */
    public void previewPendingVerification(String email) {
        // A null email becomes an empty string. A fresh `StagedOnboarding` is resumed with a fixed
        // unverified preview account before step 1 is shown.
        pendingEmail = email == null ? "" : email.trim();
        accountEmail.setText(pendingEmail);
        pendingVerification = true;
        onboarding = new StagedOnboarding(onboardingGateway);
        onboarding.resumePending(new OnboardingGateway.Account(
                "preview-pending", pendingEmail, pendingEmail, "preview-pending-token", false));
        showStep(1);
    }

    /** Resumes at email verification for a pending account. */
    public void resumePending(OnboardingGateway.Account pending,
                              StandalonePreparation.Owner owner) {
        // Must run on the event dispatch thread; any other thread gets an IllegalStateException
        // before any state changes.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Resume email verification on the UI thread.");
        }
        // Reuses the current `onboarding` and fills the owner fields, so later summaries and
        // preparation use the resumed names and phone.
        onboarding.resumePending(pending);
        firstName.setText(owner.firstName()); lastName.setText(owner.lastName());
        phone.setText(owner.phone()); accountEmail.setText(pending.email());
        pendingEmail = pending.email(); pendingVerification = true;
        showStep(1);
    }

    /** Resumes at store setup for a verified account. */
    public void resumeVerified(OnboardingGateway.Account verified,
                               StandalonePreparation.Owner owner) {
        // Must run on the event dispatch thread. Showing step 2 starts the location lookup for the
        // resumed account.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Resume Store setup on the UI thread.");
        }
        onboarding.resumeVerified(verified);
        firstName.setText(owner.firstName()); lastName.setText(owner.lastName());
        phone.setText(owner.phone()); accountEmail.setText(verified.email());
        showStep(2);
    }

    /** Resumes local setup for a saved Standalone Store. */
    public void resumeStandalone(OnboardingGateway.Account verified,
                                 OnboardingGateway.StoreCommit pending,
                                 StandalonePreparation.Owner owner) {
        // Must run on the event dispatch thread. The access is assumed to be a ready standalone
        // trial, so no access request repeats.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Resume Standalone setup on the UI thread.");
        }
        onboarding.resumeStandalone(
                verified, pending, new OnboardingGateway.AccessCommit(
                        OnboardingGateway.AccessOutcome.TRIAL_READY,
                        "standalone-trial"));
        firstName.setText(owner.firstName()); lastName.setText(owner.lastName());
        phone.setText(owner.phone()); accountEmail.setText(verified.email());
        StoreProfile committed = pending.store();
        // The store fields are restored from the committed profile so the summary and ready page
        // show it. Business type is fixed to Retail, and country or currency are set only when
        // their codes match an option.
        storeName.setText(committed.name()); businessType.setSelectedItem("Retail");
        CountryOption selectedCountry = countryByCode(committed.countryCode());
        if (selectedCountry != null) country.setSelectedItem(selectedCountry);
        CurrencyOption selectedCurrency = currencyByCode(committed.currency());
        if (selectedCurrency != null) currency.setSelectedItem(selectedCurrency);
        // Ends on local setup. Unless a secret is still retained from this session, the password
        // form is shown there.
        standalone.setSelected(true); selectedStandalone = OnboardingPlanCatalog.STANDALONE_TRIAL;
        refreshModelChoice(); refreshSetupSummary(); updateNavigationMode();
        showLocalSetup();
    }

    /**
     * Starts a 30-second cooldown with one tick every 1000 ms. The count lives in a one-element
     * array so both the timer lambda and the label supplier can read and change it. After 30 ticks
     * it reaches 0: the timer stops, the link is re-enabled, and the mode text invites another
     * request.
     */
    private void startResendCountdown() {
        if (resendTimer != null) resendTimer.stop(); resend.setEnabled(false);
        int[] left = {30};
        LocalizedText.text(resend, () -> ui("resendInS",
                Map.of("value1", left[0])).render());
        setText(otpMode, "aFreshCodeWasSentUseTheLatestCodeFrom");
        resendTimer = new Timer(1000, event -> {
            left[0]--; if (left[0] <= 0) { ((Timer) event.getSource()).stop(); resend.setEnabled(true); setText(resend, "resendCode"); setText(otpMode, "youCanRequestAnotherCodeIfTheLatestOneHas"); }
            else LocalizedText.text(resend, () -> ui("resendInS", Map.of("value1", left[0])).render());
        });
        resendTimer.start();
    }

    /**
     * Stops and drops the cooldown timer, restores both links, clears the code and the remembered
     * address. With `clearPending` true it also forgets the resumed pending email.
     */
    private void resetVerification(boolean clearPending) {
        if (resendTimer != null) { resendTimer.stop(); resendTimer = null; }
        resend.setEnabled(true); setText(resend, "resendCode"); setText(changeEmail, "changeEmail");
        emailCorrectionArmed = false;
        otp.setText(""); verificationEmail = null;
        if (clearPending) { pendingVerification = false; pendingEmail = null; }
    }

    /**
     * Runs once per panel. If the reported country has no option or no currency option, the user
     * is asked to choose. If the user already edited either box, their choices stay. Otherwise
     * both boxes are set under the guard; the country listener then returns early, which is why
     * the currency is set explicitly. A failed lookup only changes the note.
     */
    private void startIdentityLookup() {
        if (identityRequested) return; identityRequested = true;
        setText(identityNote, "findingLocalCountryAndCurrencyDefaults");
        WorkspaceUi.background(publicService::identity, identity -> {
            CountryOption found = countryByCode(identity.countryCode());
            CurrencyOption foundCurrency = found == null ? null : currencyForCountry(found.code());
            if (found == null || foundCurrency == null) {
                setText(identityNote, "chooseTheCountryAndCurrencyThatThisStoreUses");
                return;
            }
            if (locationEdited) {
                setText(identityNote, "yourCountryAndCurrencyChoicesWereKept");
                return;
            }
            applyingIdentity = true;
            try {
                // Apply the suggestion without the listeners mistaking it for a
                // user edit.
                country.setSelectedItem(found);
                currency.setSelectedItem(foundCurrency);
            } finally {
                applyingIdentity = false;
            }
            refreshStandaloneReferencePrice();
            setText(identityNote, "suggestedFromYourLocationYouCanChangeBothValues");
        }, error -> setText(identityNote,
                "locationSuggestionIsUnavailableChooseTheCorrectValuesBelow"));
    }

    /**
     * Outlines the selected model card, updates the plan description (with separate production
     * wording for cloud), flips the plan deck, then refreshes the plan cards, summary and finish
     * label, which depend on the model.
     */
    private void refreshModelChoice() {
        if (cloudCard != null) cloudCard.selected(cloud.isSelected());
        if (standaloneCard != null) standaloneCard.selected(standalone.isSelected());
        setText(planDescription, standalone.isSelected()
                ? "standaloneIsFreeNoSubscriptionOrLicenceFee"
                : production ? "startWithAFreeCloudTrialPaidSubscriptionsAreComing"
                : "startFreeOrChooseASubscriptionCloudWorksAcrossSupported");
        planLayouts.show(planHost, standalone.isSelected() ? "standalone" : "cloud");
        refreshPlanCards(); refreshSetupSummary(); planHost.revalidate(); planHost.repaint(); refreshFinishAction();
    }

    /**
     * In production a plan that requires payment gets a disabled radio and a coming-soon tooltip.
     * Every radio records its plan on click.
     */
    private void configurePlanRadio(JRadioButton radio,
                                    OnboardingPlanCatalog.Plan plan) {
        radio.setName("signupPlan-" + plan.code());
        radio.setEnabled(!production || !plan.requiresPayment());
        if (production && plan.requiresPayment()) LocalizedText.tooltip(
                radio, "app.signupFlowScreen.comingSoon.4f7d6401");
        radio.addActionListener(event -> selectPlan(plan));
    }

    /**
     * Cards are registered by plan code so `refreshPlanCards` can outline the one matching
     * `selectedPlan`.
     */
    private JComponent planCard(JRadioButton radio,
                                OnboardingPlanCatalog.Plan plan) {
        PlanCard card = new PlanCard(radio, plan);
        planCards.put(plan.code(), card); return card;
    }

    /**
     * Stores the plan on the side of its model, leaving the other model's choice unchanged.
     */
    private void selectPlan(OnboardingPlanCatalog.Plan plan) {
        if (plan.model() == OnboardingPlanCatalog.Model.CLOUD) selectedCloud = plan;
        else selectedStandalone = plan;
        refreshPlanCards(); refreshFinishAction();
    }

    /**
     * Only relabels the button while step 3 is in view with no special page. A committed store
     * shows continue; otherwise the label says payment, local setup or trial.
     */
    private void refreshFinishAction() {
        if (step == 3 && special == SpecialPage.NONE) {
            setText(next, onboarding.store() != null ? "continueSetup"
                            : selectedPlan().requiresPayment() ? "continueToPayment"
                    : selectedPlan().model() == OnboardingPlanCatalog.Model.STANDALONE
                    ? "createStoreAndSetUpThisComputer" : "createStoreAndStartTrial");
            sizeAction(next);
        }
    }

    private OnboardingPlanCatalog.Plan selectedPlan() {
        return standalone.isSelected() ? selectedStandalone : selectedCloud;
    }

    private void refreshStandaloneReferencePrice() {
        // The Nigeria country code selects the NGN reference price key; every other country,
        // including none, selects the USD one.
        String key = "NG".equals(countryCode()) ? "ngn150000" : "usd150";
        LocalizedText.text(standaloneReferencePrice,
                UiText.key("app.onboardingPlanCatalog." + key));
    }

    /**
     * Outlines only the card whose code equals the selected plan's. Backup is enabled only when
     * the add-on applies and no busy state or unresolved store or access write exists. It shows
     * the remembered choice only while available, so in production it is always unchecked.
     */
    private void refreshPlanCards() {
        for (Map.Entry<String, PlanCard> entry : planCards.entrySet()) {
            entry.getValue().selected(entry.getKey().equals(selectedPlan().code()));
        }
        if (backupPrice == null) return;
        boolean available = !production && selectedStandalone.kind() != OnboardingPlanCatalog.Kind.TRIAL;
        boolean editable = !busy && !onboarding.storeWriteUnresolved()
                && !onboarding.accessWriteUnresolved();
        setText(backup, production ? "alnomexCloudBackup" : "addAlnomexCloudBackup");
        backup.setEnabled(editable && available);
        if (backupCard != null) backupCard.setEnabled(editable && available);
        // The backup stays selected only while the add-on is available.
        backup.setSelected(available && paidBackupSelected);
        LocalizedText.text(backupPrice, production
                ? ui("comingSoon.4f7d6401")
                : ui("billedInNgn", Map.of("value1", "NGN 2,500 / month")));
        LocalizedText.text(backupDescription, ui(production
                ? "cloudBackupIsNotAvailableYetThisTrialKeepsIts"
                : "keepAnEncryptedRecoveryCopyInAlnomexCloudYourStore"));
    }

    private void refreshSetupSummary() {
        if (setupSummary == null) return;
        String model = tr(standalone.isSelected() ? "standalone" : "cloud");
        setupSummary.setText(firstName.getText().trim() + " " + lastName.getText().trim()
                + " \u00b7 " + accountEmail.getText().trim()
                + "\n" + storeName.getText().trim() + " \u00b7 " + tr(
                "Restaurant".equals(businessType.getSelectedItem()) ? "restaurant" : "retail")
                + "\n" + country.getSelectedItem() + " \u00b7 " + currencyCode()
                + " \u00b7 " + model);
        boolean committed = onboarding.store() != null;
        setText(setupCommitState, committed ? "storeSavedContinueSetupBelow"
                : "checkTheseDetailsOrChooseEditStoreDetails");
        setupCommitState.setForeground(committed ? Theme.GREEN : Theme.MUTED);
    }

    private void showPayment() {
        // Do not carry the signup password into checkout.
        clearSignupSecret();
        OnboardingPlanCatalog.Plan plan = selectedPlan();
        // The special page is set before the page is rebuilt, so back and next follow the payment
        // branches from here on.
        special = SpecialPage.PAYMENT; complete = false; payment.removeAll();
        Theme.add(payment, paymentSummary(plan)); Theme.gap(payment, 12);
        Theme.add(payment, inlineNote("youLlReviewTheFinalAmountBeforePayingYourPayment", "lock"));
        payment.revalidate(); payment.repaint(); pages.show(pageHost, "payment");
        // Journey state 4 marks every row done, and all bars turn green. Back stays visible and
        // returns to step 3.
        journey.state(STEPS.length); setText(compactStep, "readyForPayment"); for (JLabel p : progressBars) p.setBackground(Theme.GREEN);
        back.setVisible(true); setText(next, "continueToSecurePayment"); next.setName("signupPaymentContinue"); sizeAction(next);
        status.setForeground(Theme.MUTED);
        setStatus(ui("noPaymentHasBeenTaken.e5577e16"));
        SwingUtilities.invokeLater(next::requestFocusInWindow);
    }

    /**
     * Label, name and description on the left, with price and cadence on the right, all from
     * `planText`. A backup line is added only for standalone with the box checked.
     */
    private JComponent paymentSummary(OnboardingPlanCatalog.Plan plan) {
        Theme.Rounded card = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_SUMMARY, 18); card.setLayout(new BorderLayout(16, 0)); card.setBorder(Theme.pad(14, 16));
        JPanel copy = Theme.column(); Theme.add(copy, localizedLabel(standalone.isSelected() ? "standaloneLicence" : "cloudSubscription", 9, Theme.MUTED, true)); Theme.gap(copy, 5);
        Theme.add(copy, LocalizedText.text(Theme.label("", 17, Theme.INK, true), planText(plan, "name"))); Theme.gap(copy, 4);
        Theme.add(copy, LocalizedText.copy(planText(plan, "description"), 12, Theme.MUTED, false));
        if (standalone.isSelected() && backup.isSelected()) {
            Theme.gap(copy, 8);
            Theme.add(copy, LocalizedText.text(Theme.label("", 11, Theme.BLUE, true),
                    ui("cloudBackup", Map.of("value1", "NGN 2,500 / month"))));
        }
        card.add(copy, BorderLayout.CENTER);
        JPanel total = Theme.column(); Theme.add(total, LocalizedText.text(Theme.label("", 21, Theme.BLUE, true), planText(plan, "price"))); Theme.gap(total, 3); Theme.add(total, LocalizedText.text(Theme.label("", 10, Theme.MUTED, false), planText(plan, "cadence"))); card.add(total, BorderLayout.EAST);
        return card;
    }

    /**
     * `active` is false only when coming from payment, where no payment has been taken.
     * `readyWorkspace` needs both `active` and production. The close button is hidden, so next is
     * the only way out; its label is "continue to sign in" for an active production cloud plan,
     * "open my store" for active production standalone, "done" outside production, and "return to
     * sign in" when inactive.
     */
    private void showReady(boolean active) {
        clearSignupSecret();
        OnboardingPlanCatalog.Plan plan = selectedPlan();
        special = SpecialPage.READY; complete = true;
        readyWorkspace = active && production;
        ready.removeAll();
        setText(readyEyebrow, active ? plan.model() == OnboardingPlanCatalog.Model.STANDALONE
                ? "freeAccess" : "trialActive" : "paymentNotComplete");
        setText(readyTitle, active ? "yourStoreIsReady" : "completePaymentWhenYouReReady");
        LocalizedText.text(readyIntro, ui(active
                ? plan.model() == OnboardingPlanCatalog.Model.STANDALONE
                ? "yourFreeStandaloneStoreIsReadyOnThisComputer" : "yourCloudTrialIsReady"
                : "yourStoreIsSavedCompletePaymentToActivateThePlan"));
        JPanel hero = Theme.panel(new BorderLayout(14, 0));
        JLabel mark = new JLabel(new Theme.Glyph("check", 24, ColorToken.ACTION_ON_PRIMARY), SwingConstants.CENTER); mark.setOpaque(true); mark.setBackground(Theme.GREEN); mark.setPreferredSize(new Dimension(46, 46)); hero.add(mark, BorderLayout.WEST);
        JPanel copy = Theme.column();
        Theme.add(copy, LocalizedText.text(Theme.label("", 16, Theme.INK, true), active
                ? ui("welcome", Map.of("value1", firstName.getText().trim()))
                : ui("yourStoreIsWaitingForPayment")));
        Theme.gap(copy, 4);
        Theme.add(copy, LocalizedText.copy(active
                ? ui("isReadyToStartSelling", Map.of("value1", storeName.getText().trim()))
                : ui("returnWhenPaymentIsAvailableToActivateThisPlanAnd"), 12, Theme.MUTED, false));
        hero.add(copy, BorderLayout.CENTER); Theme.add(ready, hero); Theme.gap(ready, 12);
        if (active) Theme.add(ready, accessHomePreview(plan));
        else Theme.add(ready, infoCard("yourStoreIsSafe",
                "yourAccountAndStoreDetailsAreSavedWhilePaymentIs",
                "noPaymentHasBeenTaken", Theme.color(ColorToken.INFO_SURFACE), "lock"));
        if (!active) { Theme.gap(ready, 12); Theme.add(ready, inlineNote("signInAgainWhenYouReReadyToContinue", "arrow")); }
        ready.revalidate(); ready.repaint(); pages.show(pageHost, "ready"); journey.state(STEPS.length);
        setText(compactStep, active ? plan.model() == OnboardingPlanCatalog.Model.STANDALONE
                ? "homeReady" : "homeTrialActive" : "paymentPending");
        for (JLabel p : progressBars) p.setBackground(Theme.GREEN); back.setVisible(false); closeButton.setVisible(false);
        boolean cloudTrial = active && plan.model() == OnboardingPlanCatalog.Model.CLOUD;
        setText(next, active ? production ? cloudTrial ? "continueToSignIn" : "openMyStore" : "done" : "returnToSignIn");
        next.setName("signupReturn"); sizeAction(next);
        status.setForeground(active ? Theme.BLUE : Theme.MUTED);
        setStatus(active
            ? production ? ui(cloudTrial
                        ? "signInWithYourAccountPasswordToOpenThisCloud"
                        : "openThisStoreWithYourEmailAndSignupPassword") : ui("yourStoreIsReadyToOpen") : UiText.literal(""));
        SwingUtilities.invokeLater(next::requestFocusInWindow);
    }

    /**
     * A sample home view with zero figures. The sales card shows the store currency, for example
     * "NGN 0.00".
     */
    private JComponent accessHomePreview(OnboardingPlanCatalog.Plan plan) {
        JPanel home = Theme.column(); Theme.add(home, accessBanner(plan)); Theme.gap(home, 10);
        JPanel stats = Theme.panel(new GridLayout(1, 3, 9, 0));
        stats.add(summaryCard("todaySSales",
                UiText.literal(currencyCode() + " 0.00"), "noSalesYet", "spark"));
        stats.add(summaryCard("orders", UiText.literal("0"), "readyForTheFirstOrder", "bag"));
        stats.add(summaryCard("register", ui("ready.5fa7aac5"),
                "openWhenTheShiftStarts", "check"));
        Theme.add(home, stats); Theme.gap(home, 10);
        Theme.add(home, inlineNote(plan.model() == OnboardingPlanCatalog.Model.STANDALONE
                ? "standaloneStaysFreeOnThisComputerYourLocalDataRemains"
                : "theCloudTrialEndsAutomaticallyAfterFourteenDays", "arrow"));
        return home;
    }

    /**
     * The entitlement corner shows the trial day count from the catalog for cloud plans, and a
     * free, no-licence-fee mark for standalone.
     */
    private JComponent accessBanner(OnboardingPlanCatalog.Plan plan) {
        Theme.Rounded card = new Theme.Rounded(ColorToken.ONBOARDING_RAIL, null, 18);
        card.setLayout(new BorderLayout(16, 0)); card.setBorder(Theme.pad(13, 15));
        JPanel copy = Theme.column();
        Theme.add(copy, localizedLabel(plan.model() == OnboardingPlanCatalog.Model.STANDALONE
                ? "freeAccess" : "trialActive", 9,
                Theme.color(ColorToken.ONBOARDING_RAIL_SUCCESS), true));
        Theme.gap(copy, 4); Theme.add(copy, localizedLabel(
                plan.model() == OnboardingPlanCatalog.Model.CLOUD
                        ? "alnomexCloud" : "alnomexStandalone", 16,
                Theme.color(ColorToken.NAVIGATION_TEXT), true));
        Theme.gap(copy, 3);
        Theme.add(copy, localizedLabel("everythingIsReadyStartYourFirstSaleWhenYouRe",
                11, Theme.color(ColorToken.ONBOARDING_RAIL_SUPPORT), false));
        card.add(copy, BorderLayout.CENTER);
        JPanel entitlement = Theme.column();
        if (plan.model() == OnboardingPlanCatalog.Model.CLOUD) {
            JLabel number = Theme.label(Integer.toString(
                    OnboardingPlanCatalog.trialDays(plan)), 24, Theme.color(ColorToken.NAVIGATION_TEXT), true);
            number.setHorizontalAlignment(SwingConstants.CENTER); Theme.add(entitlement, number);
            Theme.add(entitlement, localizedLabel("daysLeft", 9,
                    Theme.color(ColorToken.ONBOARDING_RAIL_SUCCESS), true));
        } else {
            Theme.add(entitlement, localizedLabel("free", 18,
                    Theme.color(ColorToken.NAVIGATION_TEXT), true));
            Theme.add(entitlement, localizedLabel("noLicenceFee", 9,
                    Theme.color(ColorToken.ONBOARDING_RAIL_SUCCESS), true));
        }
        card.add(entitlement, BorderLayout.EAST);
        return card;
    }

    /**
     * Widths of 1050 pixels or more show the sidebar; for example at 1000 pixels the compact bar
     * shows instead. Once an account exists, the header names its email only in wide mode.
     */
    private void updateNavigationMode() {
        boolean wide = getWidth() >= 1050; journey.setVisible(wide); compactProgress.setVisible(!wide);
        OnboardingGateway.Account account = onboarding.account();
        LocalizedText.text(headerPrompt, account == null
                ? ui("alreadyUseAlnomex")
                : wide ? ui("accountCreated.d103a7c2", Map.of("value1", account.email()))
                : ui("accountCreated"));
        workspace.revalidate();
    }

    /**
     * Step 3 focuses the cloud radio only while it is enabled, that is before a store is
     * committed; otherwise focus goes to next.
     */
    private Component firstFocusable() {
        return switch (step) {
            case 0 -> firstName;
            case 1 -> otp;
            case 2 -> storeName;
            case 3 -> cloud.isEnabled() ? cloud : next;
            default -> next;
        };
    }

    private static boolean blank(JTextField field) { return field.getText().trim().isEmpty(); }
    /**
     * The placeholder option has an empty code, so an unchosen box yields "" and fails step 2
     * validation.
     */
    private String countryCode() {
        Object value = country.getSelectedItem();
        return value instanceof CountryOption option ? option.code() : "";
    }

    private String currencyCode() {
        Object value = currency.getSelectedItem();
        return value instanceof CurrencyOption option ? option.code() : "";
    }
    private boolean standaloneCreationAvailable() { return standaloneAvailable; }

    /**
     * A null or blank message from the preparation service falls back to the screen's own
     * unavailable text.
     */
    private String standaloneUnavailable() {
        String message = standalonePreparation.unavailableMessage();
        return message == null || message.isBlank()
                ? tr("standaloneSetupIsUnavailableInThisWorkstationInstallation")
                : message;
    }

    /**
     * Zero-fills before dropping the reference, so the password does not remain readable in that
     * array.
     */
    private void clearSignupSecret() {
        if (signupSecret != null) { Arrays.fill(signupSecret, '\0'); signupSecret = null; }
    }

    /**
     * Sets `closed` first, so background callbacks already in flight skip their success and error
     * handling. Then it stops progress and the timer and empties every password field. Calling it
     * more than once repeats the same clearing.
     */
    @Override public void close() {
        closed = true;
        localProgress.close();
        clearSignupSecret(); password.setText(""); confirm.setText(""); resumedPassword.setText("");
        if (resendTimer != null) { resendTimer.stop(); resendTimer = null; }
    }
    /**
     * Taking the panel out of its window closes it. Adding it back leaves it closed, and most
     * actions will be ignored.
     */
    @Override public void removeNotify() { close(); super.removeNotify(); }

    /**
     * Every ISO country code, sorted, behind a blank placeholder at index 0. The array is rebuilt
     * on each call, including each `countryByCode` lookup.
     */
    private static CountryOption[] countryOptions() {
        List<CountryOption> values = Arrays.stream(Locale.getISOCountries()).map(CountryOption::new)
                .sorted(Comparator.comparing(CountryOption::code)).toList();
        CountryOption[] result = new CountryOption[values.size() + 1];
        result[0] = new CountryOption("");
        for (int i = 0; i < values.size(); i++) result[i + 1] = values.get(i);
        return result;
    }

    /**
     * Every currency the runtime knows, sorted by code, with a blank placeholder at index 0.
     */
    private static CurrencyOption[] currencyOptions() {
        List<CurrencyOption> values = Currency.getAvailableCurrencies().stream()
                .map(value -> new CurrencyOption(value.getCurrencyCode()))
                .sorted(Comparator.comparing(CurrencyOption::code)).toList();
        CurrencyOption[] result = new CurrencyOption[values.size() + 1];
        result[0] = new CurrencyOption("");
        for (int i = 0; i < values.size(); i++) result[i + 1] = values.get(i);
        return result;
    }

    private static CountryOption countryByCode(String code) {
        if (code == null) return null;
        // Trims and uppercases, so " ng " finds the "NG" option. No match returns null.
        String normalized = code.trim().toUpperCase(Locale.ROOT);
        return Arrays.stream(countryOptions()).filter(value -> value.code().equals(normalized)).findFirst().orElse(null);
    }

    /**
     * Maps a country to its currency option. `Currency.getInstance` throws
     * IllegalArgumentException for an unsupported region and returns null for a region without a
     * currency; both cases return null here, as does a currency with no option.
     */
    private static CurrencyOption currencyForCountry(String code) {
        try {
            if (code == null || code.isBlank()) return null;
            Currency value = Currency.getInstance(new Locale("", code));
            if (value == null) return null;
            String currencyCode = value.getCurrencyCode();
            return Arrays.stream(currencyOptions()).filter(option -> option.code().equals(currencyCode)).findFirst().orElse(null);
        } catch (IllegalArgumentException ignored) { return null; }
    }

    private static CurrencyOption currencyByCode(String code) {
        if (code == null) return null;
        // Trims and uppercases before matching, so " ngn " finds the NGN option.
        String normalized = code.trim().toUpperCase(Locale.ROOT);
        return Arrays.stream(currencyOptions())
                .filter(option -> option.code().equals(normalized))
                .findFirst().orElse(null);
    }

    /**
     * Builds a page with eyebrow, title and optional description. A null or blank description adds
     * no text and no extra gap.
     */
    private static JPanel page(String eyebrow, String title, String description) {
        JPanel page = Theme.column(); page.setBorder(new EmptyBorder(4, 0, 14, 0));
        Theme.add(page, localizedLabel(eyebrow, 10, Theme.BLUE, true)); Theme.gap(page, 5);
        Theme.add(page, localizedLabel(title, 25, Theme.INK, true));
        if (description != null && !description.isBlank()) {
            Theme.gap(page, 4);
            Theme.add(page, LocalizedText.copy(ui(description), 12,
                    Theme.MUTED, false));
        }
        Theme.gap(page, 14); return page;
    }

    /**
     * Wraps the page in a PageCanvas so it scrolls vertically only and stays centred.
     */
    private static JPanel scrollPage(JPanel page) {
        JPanel wrapper = Theme.panel(new BorderLayout());
        wrapper.add(Theme.scroll(new PageCanvas(page)), BorderLayout.CENTER);
        return wrapper;
    }

    private static JTextField field(String name, String placeholder) {
        JTextField result = new JTextField(); result.setName(name);
        // The verification code uses a literal placeholder; other fields use
        // localized ones.
        if ("0000".equals(placeholder)) result.putClientProperty("JTextField.placeholderText", placeholder);
        else LocalizedText.placeholder(result, "app.signupFlowScreen." + placeholder);
        sizeControl(result); return result;
    }

    private static JPasswordField password(String name, String placeholder) {
        JPasswordField result = new JPasswordField(); result.setName(name);
        LocalizedText.placeholder(result, "app.signupFlowScreen." + placeholder);
        // Asks the FlatLaf look and feel to add its reveal-password button to the field.
        result.putClientProperty("FlatLaf.style", "showRevealButton: true");
        sizeControl(result); return result;
    }

    @SafeVarargs
    private static <T> JComboBox<T> combo(String name, T... values) {
        JComboBox<T> result = Theme.comboBox(values); result.setName(name); sizeControl(result); return result;
    }

    /**
     * Fixes inputs at 42 pixels high while letting them stretch in width.
     */
    private static void sizeControl(JComponent control) {
        control.setPreferredSize(new Dimension(300, 42)); control.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
    }

    private static void sizeAction(JButton button) { sizeAction(button, 44); }

    /**
     * Width is the larger of 96 and the text width plus 38. A 70-pixel label gives 108, a 40-pixel
     * label gives 96. It must be called again after each relabel, which is why it follows each
     * setText on a button.
     */
    private static void sizeAction(JButton button, int height) {
        int width = Math.max(96, button.getFontMetrics(button.getFont()).stringWidth(button.getText()) + 38);
        button.setPreferredSize(new Dimension(width, height));
    }

    private static JPanel group(String title, JComponent control) {
        JPanel group = Theme.column(); Theme.add(group, localizedLabel(title, 11, Theme.INK, true));
        Theme.gap(group, 5); Theme.add(group, control); return group;
    }

    /**
     * The row's maximum height is capped at its preferred height so the vertical column does not
     * stretch it.
     */
    private static JPanel pair(JPanel first, JPanel second) {
        JPanel row = Theme.panel(new GridLayout(1, 2, 12, 0)); row.add(first); row.add(second);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height)); return row;
    }

    /**
     * A borderless, unfilled button styled as a link, with a hand cursor.
     */
    private static JButton textLink(String text, String name) {
        JButton link = LocalizedText.text(new JButton(), ui(text));
        link.setName(name); link.setFont(Theme.font(11, true));
        link.setForeground(Theme.BLUE); link.setBorder(null); link.setOpaque(false);
        link.setContentAreaFilled(false); link.setFocusPainted(false);
        link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); link.setMargin(new Insets(3, 0, 3, 0));
        return link;
    }

    private static Theme.Rounded inlineNote(String text, String glyph) {
        return inline(text, glyph, ui(text));
    }

    /**
     * Used for text that is already a message, such as the unavailable reason, so it is shown as
     * given and not looked up as a key.
     */
    private static Theme.Rounded inlineLiteral(String text, String glyph) {
        return inline(text, glyph, UiText.literal(text));
    }

    /**
     * A rounded note with an icon on the left and wrapped copy. The first argument is not used
     * here.
     */
    private static Theme.Rounded inline(String text, String glyph, UiText caption) {
        Theme.Rounded note = new Theme.Rounded(ColorToken.TINTED_SURFACE, ColorToken.BORDER_TINTED, 14);
        note.setLayout(new BorderLayout(10, 0)); note.setBorder(Theme.pad(9, 12));
        note.add(new JLabel(new Theme.Glyph(glyph, 16, Theme.BLUE)), BorderLayout.WEST);
        note.add(LocalizedText.copy(caption, 11, Theme.INK, false),
                BorderLayout.CENTER);
        return note;
    }

    /**
     * A rounded card with icon, title, description and footer, filled with the given colour.
     */
    private static Theme.Rounded infoCard(String title, String description, String foot, Color fill, String glyph) {
        Theme.Rounded card = new Theme.Rounded(fill, Theme.color(ColorToken.BORDER_INFO), 18);
        card.setLayout(new BorderLayout(12, 5)); card.setBorder(Theme.pad(13, 14));
        JLabel icon = new JLabel(new Theme.Glyph(glyph, 19, Theme.BLUE));
        icon.setVerticalAlignment(SwingConstants.TOP); card.add(icon, BorderLayout.WEST);
        JPanel copy = Theme.column(); Theme.add(copy, localizedLabel(title, 15, Theme.INK, true)); Theme.gap(copy, 5);
        Theme.add(copy, LocalizedText.copy(ui(description), 12, Theme.MUTED, false));
        Theme.gap(copy, 7); Theme.add(copy, localizedLabel(foot, 11, Theme.BLUE, true));
        card.add(copy, BorderLayout.CENTER); return card;
    }

    private static Theme.Rounded summaryCard(String eyebrow, UiText primary,
                                             String secondary, String glyph) {
        Theme.Rounded card =
                new Theme.Rounded(ColorToken.SUBTLE_SURFACE, ColorToken.BORDER_SOFT, 16);
        card.setLayout(new BorderLayout(11, 0)); card.setBorder(Theme.pad(11, 12));
        card.add(new JLabel(new Theme.Glyph(glyph, 18, Theme.BLUE)), BorderLayout.WEST);
        JPanel copy = Theme.column(); Theme.add(copy, localizedLabel(eyebrow, 9, Theme.MUTED, true));
        Theme.gap(copy, 4);
        Theme.add(copy, summaryText(primary, 13, Theme.INK, true, 34));
        Theme.gap(copy, 2); Theme.add(copy, LocalizedText.copy(ui(secondary), 11, Theme.MUTED, false));
        card.add(copy, BorderLayout.CENTER); return card;
    }

    /**
     * A two-row text area with fixed height, so each summary card keeps the same size whatever the
     * value.
     */
    private static JTextArea summaryText(UiText text, int size, Color color,
                                         boolean bold, int height) {
        JTextArea value = LocalizedText.text(
                WorkspaceUi.copy("", size, color), text);
        value.setFont(Theme.font(size, bold)); value.setRows(2);
        value.setPreferredSize(new Dimension(220, height));
        value.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        return value;
    }

    /**
     * Derives the label font with strikethrough turned on, so the reference price appears crossed
     * out next to the free mark.
     */
    private static JLabel struckPrice() {
        JLabel value = Theme.label("", 12, Theme.MUTED, false);
        value.setName("signupStandaloneReferencePrice");
        value.setFont(value.getFont().deriveFont(
                Map.of(TextAttribute.STRIKETHROUGH,
                        TextAttribute.STRIKETHROUGH_ON)));
        return value;
    }

    private static void makeClickable(Component component, AbstractButton control,
                                      MouseAdapter listener) {
        // Installs the listener and a hand cursor on the component and every descendant except the
        // control itself, so clicks anywhere on a card act while the control keeps its own
        // handling.
        if (component != control) { component.addMouseListener(listener); component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); }
        if (component instanceof Container container) for (Component child : container.getComponents()) makeClickable(child, control, listener);
    }

    /** Preserve an informative disabled reason across nested choice content. */
    private static void unavailableCursor(Component component, String reason) {
        // Resets the cursor on every component and gives each JComponent the reason as its
        // tooltip, walking through all children.
        component.setCursor(Cursor.getDefaultCursor());
        if (component instanceof JComponent view) view.setToolTipText(reason);
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                unavailableCursor(child, reason);
            }
        }
    }

    /**
     * Read-only accessors for the host window, such as the default button, current step and page
     * state.
     */
    public JButton defaultButton() { return next; }
    public int step() { return step; }
    public boolean complete() { return complete; }
    public boolean paymentPreview() { return special == SpecialPage.PAYMENT; }
    public boolean localSetup() { return special == SpecialPage.LOCAL_SETUP; }
    public boolean busy() { return busy; }

    /**
     * A blank code shows the select-country prompt; any other code shows the country's name in the
     * app locale.
     */
    private record CountryOption(String code) {
        @Override public String toString() {
            return code.isBlank() ? tr("selectCountry")
                    : new Locale("", code).getDisplayCountry(AppLocale.locale());
        }
    }
    private record CurrencyOption(String code) {
        @Override public String toString() {
            // A blank code shows the select-currency prompt; any other shows the code, a dash and
            // the name in the app locale.
            if (code.isBlank()) return tr("selectCurrency");
            Currency value = Currency.getInstance(code);
            return code + " \u2014 " + value.getDisplayName(AppLocale.locale());
        }
    }

    /**
     * A rounded, clickable card for one model radio. Clicking anywhere on an enabled card selects
     * its radio and refreshes the model choice.
     */
    private final class ChoiceCard extends Theme.Rounded {
        ChoiceCard(JRadioButton radio, String title, UiText description,
                   String foot, String glyph) {
            super(ColorToken.CARD, ColorToken.BORDER_CARD, 18);
            setLayout(new BorderLayout(12, 6)); setBorder(Theme.pad(13, 14));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            radio.setOpaque(false); radio.setFont(Theme.font(15, true)); radio.setForeground(Theme.INK);
            add(radio, BorderLayout.NORTH);
            JPanel body = Theme.panel(new BorderLayout(10, 0));
            JLabel icon = new JLabel(new Theme.Glyph(glyph, 18, Theme.BLUE));
            icon.setVerticalAlignment(SwingConstants.TOP); body.add(icon, BorderLayout.WEST);
            JPanel copy = Theme.column(); Theme.add(copy, localizedLabel(title, 12, Theme.INK, true)); Theme.gap(copy, 4);
            Theme.add(copy, LocalizedText.copy(description, 11, Theme.MUTED, false));
            Theme.gap(copy, 7); Theme.add(copy, localizedLabel(foot, 10, Theme.BLUE, true));
            body.add(copy, BorderLayout.CENTER); add(body, BorderLayout.CENTER);
            MouseAdapter select = new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent event) { if (isEnabled()) { radio.setSelected(true); refreshModelChoice(); } }
            };
            makeClickable(this, radio, select);
        }
        /**
         * Selection is drawn with the blue outline and tinted fill; unselected cards return to the
         * card colours.
         */
        void selected(boolean value) { setOutline(value ? Theme.BLUE : Theme.color(ColorToken.BORDER_CARD)); setFill(value ? Theme.color(ColorToken.TINTED_SURFACE) : Theme.color(ColorToken.CARD)); repaint(); }

        /**
         * Disables the card and shows the reason, without a hand cursor, on the
         * card and every descendant.
         */
        void unavailable(String reason) {
            // Disabling the card stops its click handler, which checks `isEnabled`.
            setEnabled(false);
            setToolTipText(reason);
            setCursor(Cursor.getDefaultCursor());
            for (Component child : getComponents()) {
                unavailableCursor(child, reason);
            }
        }
    }

    /**
     * A clickable card for one plan. A click selects the plan only when both the card and its
     * radio are enabled, so paid plans disabled in production cannot be picked through the card.
     */
    private final class PlanCard extends Theme.Rounded {
        PlanCard(JRadioButton radio,
                 OnboardingPlanCatalog.Plan plan) {
            super(ColorToken.CARD, ColorToken.BORDER_CARD, 17);
            setName("signupPlanCard-" + plan.code()); setLayout(new BorderLayout(0, 8)); setBorder(Theme.pad(11, 12));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); radio.setOpaque(false);
            LocalizedText.text(radio, planText(plan, "name")); radio.setFont(Theme.font(13, true)); radio.setForeground(Theme.INK);
            add(radio, BorderLayout.NORTH); JPanel body = Theme.column();
            boolean freeStandalone = plan == OnboardingPlanCatalog.STANDALONE_TRIAL;
            // The free standalone plan shows no badge. It gets a large price mark and the shared
            // struck reference price instead.
            if (!freeStandalone) {
                Theme.add(body, LocalizedText.text(Theme.label("", 9, Theme.BLUE, true),
                        production && plan.requiresPayment() ? ui("comingSoon")
                        : planText(plan, "badge")));
                Theme.gap(body, 5);
            }
            if (freeStandalone) {
                // A large Free mark beside the struck-through reference price.
                JPanel commercial = Theme.panel(new BorderLayout(18, 0));
                commercial.add(LocalizedText.text(Theme.label("", 27, Theme.BLUE, true),
                        planText(plan, "price")), BorderLayout.WEST);
                JPanel reference = Theme.column();
                Theme.add(reference, localizedLabel("licencePrice", 9, Theme.MUTED, true));
                Theme.gap(reference, 2); Theme.add(reference, standaloneReferencePrice);
                commercial.add(reference, BorderLayout.CENTER);
                Theme.add(body, commercial);
            } else Theme.add(body, LocalizedText.text(Theme.label("", 18, Theme.INK, true), planText(plan, "price")));
            Theme.add(body, LocalizedText.text(Theme.label("", 10, Theme.MUTED, false), planText(plan, "cadence"))); Theme.gap(body, 6);
            JTextArea description = LocalizedText.copy(planText(plan, "description"), 10,
                    Theme.MUTED, false); description.setRows(freeStandalone ? 2 : 3); Theme.add(body, description); add(body, BorderLayout.CENTER);
            MouseAdapter select = new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent event) { if (isEnabled() && radio.isEnabled()) { radio.setSelected(true); selectPlan(plan); } }
            }; makeClickable(this, radio, select);
        }
        void selected(boolean value) { setOutline(value ? Theme.BLUE : Theme.color(ColorToken.BORDER_CARD)); setFill(value ? Theme.color(ColorToken.TINTED_SURFACE) : Theme.color(ColorToken.CARD)); repaint(); }
    }
    /**
     * A 24 by 24 check box drawn as a rounded square. When checked it is filled blue with a
     * two-segment tick.
     */
    private static final class LargeCheck implements Icon {
        private final boolean checked;
        LargeCheck(boolean checked) { this.checked = checked; }
        @Override public int getIconWidth() { return 24; }
        @Override public int getIconHeight() { return 24; }
        @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
            Graphics2D g = (Graphics2D) graphics.create(); Theme.quality(g);
            g.setColor(checked ? Theme.BLUE : Theme.color(ColorToken.CARD));
            g.fillRoundRect(x, y, 23, 23, 7, 7); g.setColor(checked ? Theme.BLUE : Theme.color(ColorToken.CHECKBOX_BORDER));
            g.drawRoundRect(x, y, 23, 23, 7, 7);
            if (checked) {
                g.setColor(Theme.color(ColorToken.ACTION_ON_PRIMARY));
                g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.drawLine(x + 6, y + 12, x + 10, y + 16); g.drawLine(x + 10, y + 16, x + 18, y + 7);
            }
            g.dispose();
        }
    }

    /**
     * The wide-layout step rail with a title, one row per step, and a footer note that changes
     * when standalone is unavailable.
     */
    private final class JourneySidebar extends JPanel {
        private final JourneyStep[] items = new JourneyStep[STEPS.length];
        JourneySidebar() {
            setOpaque(false); setLayout(new BorderLayout()); setBorder(new EmptyBorder(20, 22, 16, 22));
            JPanel top = Theme.column();
            Theme.add(top, localizedLabel("createYourStore", 10,
                    Theme.color(ColorToken.ONBOARDING_RAIL_EYEBROW), true));
            Theme.gap(top, 7); Theme.add(top, localizedLabel("fourClearSteps", 22,
                    Theme.color(ColorToken.NAVIGATION_TEXT), true)); Theme.gap(top, 5);
            Theme.add(top, LocalizedText.copy(ui(
                    "createVerifyAndChooseHowThisStoreBegins"), 12, RAIL_MUTED, false));
            Theme.gap(top, 14);
            for (int i = 0; i < items.length; i++) {
                items[i] = new JourneyStep(i + 1, STEPS[i], STEP_HELP[i]); Theme.add(top, items[i]);
                if (i < items.length - 1) Theme.gap(top, 3);
            }
            add(top, BorderLayout.NORTH);
            Theme.Rounded note = new Theme.Rounded(ColorToken.ONBOARDING_RAIL_CARD, ColorToken.ONBOARDING_RAIL_BORDER, 15); note.setLayout(new BorderLayout(9, 0)); note.setBorder(Theme.pad(10, 11));
            note.add(new JLabel(new Theme.Glyph(standaloneCreationAvailable() ? "lock" : "spark", 16, ColorToken.ONBOARDING_RAIL_ICON)), BorderLayout.WEST);
            note.add(LocalizedText.copy(standaloneCreationAvailable()
                    ? ui("standaloneWorksOfflineAfterItsOneTimeOnlineSetup")
                    : UiText.literal(standaloneUnavailable()), 11, Theme.color(ColorToken.ONBOARDING_RAIL_SUPPORT), false),
                    BorderLayout.CENTER);
            add(note, BorderLayout.SOUTH);
        }
        /**
         * Rows before `current` are done and the row at `current` is highlighted. For example
         * state(2) completes rows 0 and 1, and state(4) completes every row with none current.
         */
        void state(int current) {
            for (int i = 0; i < items.length; i++) items[i].state(i < current, i == current);
            repaint();
        }
        /**
         * The gradient is painted before `super` because the panel is non-opaque, so super does
         * not paint over it.
         */
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create(); Theme.quality(g);
            g.setPaint(new GradientPaint(0, 0, NAVY, 0, getHeight(),
                    Theme.color(ColorToken.ONBOARDING_RAIL_END))); g.fillRect(0, 0, getWidth(), getHeight());
            g.dispose(); super.paintComponent(graphics);
        }
    }

    private static final class JourneyStep extends JPanel {
        private final int index; private final JLabel marker; private final JLabel title; private final JLabel help;
        JourneyStep(int index, String name, String supporting) {
            super(new BorderLayout(11, 0)); this.index = index; setName("signupJourney-" + index);
            setOpaque(true); setBorder(new EmptyBorder(6, 9, 6, 9));
            marker = new JLabel(Integer.toString(index), SwingConstants.CENTER); marker.setFont(Theme.font(11, true));
            marker.setPreferredSize(new Dimension(27, 27)); marker.setOpaque(true); add(marker, BorderLayout.WEST);
            JPanel copy = Theme.column();
            title = localizedLabel(name, 13, Theme.color(ColorToken.NAVIGATION_TEXT), true);
            help = localizedLabel(supporting, 10, RAIL_MUTED, false);
            Theme.add(copy, title); Theme.gap(copy, 2); Theme.add(copy, help);
            add(copy, BorderLayout.CENTER); state(false, index == 1);
        }
        /**
         * Stores the row state in a client property and sets colours and marker: a check mark when
         * done, otherwise the step number. The help text switches to "complete" when done.
         */
        void state(boolean done, boolean current) {
            putClientProperty("signup.state", done ? "complete" : current ? "current" : "upcoming");
            setBackground(current ? NAVY_LIGHT : Theme.color(ColorToken.TRANSPARENT));
            marker.setText(done ? "\u2713" : Integer.toString(index));
            marker.setBackground(done ? Theme.GREEN : current ? Theme.BLUE
                    : Theme.color(ColorToken.ONBOARDING_RAIL_STEP));
            marker.setForeground(Theme.color(ColorToken.NAVIGATION_TEXT));
            title.setForeground(current || done ? Theme.color(ColorToken.NAVIGATION_TEXT)
                    : RAIL_MUTED);
            setText(help, done ? "complete" : STEP_HELP[index - 1]);
            help.setForeground(done ? Theme.color(ColorToken.ONBOARDING_RAIL_SUCCESS) : RAIL_MUTED);
        }
    }

    /**
     * Keeps a document to at most `length` digits. Non-digits are stripped, then the edit is
     * rejected whole if the result would be too long. For example, with "12" in the field, pasting
     * "3a45" becomes "345", giving 2 - 0 + 3 = 5, which is over 4, so nothing is inserted.
     * Replacing one digit of "1234" with "9" gives exactly 4 and is accepted.
     */
    private static final class Digits extends DocumentFilter {
        private final int length;
        Digits(int length) { this.length = length; }
        @Override public void replace(FilterBypass bypass, int offset, int length, String text, AttributeSet attributes) throws BadLocationException {
            String value = text == null ? "" : text.replaceAll("\\D", "");
            int size = bypass.getDocument().getLength() - length + value.length();
            if (size <= this.length) super.replace(bypass, offset, length, value, attributes);
        }
        /**
         * Inserts are treated as replacements of zero characters, so the same stripping and length
         * check apply.
         */
        @Override public void insertString(FilterBypass bypass, int offset, String string, AttributeSet attributes) throws BadLocationException { replace(bypass, offset, 0, string, attributes); }
    }

    /**
     * Centres a page at most 800 pixels wide and tracks the viewport width, so only vertical
     * scrolling occurs. Scrolling moves 22 pixels per unit, and a block is the visible height
     * minus 44, never less than 22.
     */
    private static final class PageCanvas extends JPanel implements Scrollable {
        private final JPanel content;
        PageCanvas(JPanel content) {
            this.content = content; setOpaque(false); setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBorder(new EmptyBorder(14, 22, 14, 22)); content.setAlignmentX(CENTER_ALIGNMENT);
            content.setMaximumSize(new Dimension(800, content.getPreferredSize().height)); add(content);
        }
        /**
         * The width cap is recomputed on every layout because the content's preferred height
         * changes as text wraps or panels are rebuilt.
         */
        @Override public void doLayout() { content.setMaximumSize(new Dimension(800, content.getPreferredSize().height)); super.doLayout(); }
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) { return 22; }
        @Override public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) { return Math.max(22, visible.height - 44); }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }
}
