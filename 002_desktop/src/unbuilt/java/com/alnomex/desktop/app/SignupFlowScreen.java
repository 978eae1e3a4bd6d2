/*
 * A Swing panel that guides a new owner through six numbered pages (account, email code, store
 * details, operating model, plan, review) and three extra pages for payment, local computer setup
 * and a finished state, all held as cards in one CardLayout. Continue goes through advance, which
 * validates the visible page, hands the account, code, store and access steps to a
 * StagedOnboarding object through runStage, and moves to the next page in that stage's success
 * callback. Two position fields, step and special, together decide the visible page and what Back,
 * Continue, the exit button and input enabling do, so every page change goes through showStep or
 * one of the show methods that set both. While a stage runs, the busy flag blocks navigation and
 * input. Public resume methods let a caller reopen the flow at the code page, the store page or
 * local setup for an account or store saved earlier.
 */
package com.alnomex.desktop.app;

import com.alnomex.desktop.shared.ui.AppearanceSwitchButton;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.Theme.Rounded;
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

public final class SignupFlowScreen extends JPanel {
    private static final boolean PRODUCTION_STANDALONE_CREATION_AVAILABLE = false;
    /**
     * Used as the tooltip and note on the Standalone card, as a validation error on the setup step
     * and as the status text when createStore switches the choice back to Cloud.
     */
    private static final String STANDALONE_UNAVAILABLE = "Standalone Store setup is coming soon. Continue with Cloud for now.";
    /**
     * The order of these names is the step index used everywhere: 0 account, 1 code, 2 store, 3
     * operating model, 4 plan, 5 review. The array length sizes the progress bars and the sidebar,
     * and STEPS.length - 1 is treated as the review step throughout.
     */
    private static final String[] STEPS = {
            "Account", "Verify", "Store", "Setup", "Plan", "Review"
    };
    /**
     * Parallel to STEPS, one short hint per step; JourneyStep reads it with its one-based number
     * minus one.
     */
    private static final String[] STEP_HELP = {
            "Your details", "Confirm email", "Business basics", "How it works", "Choose a start", "Confirm choices"
    };
    /**
     * These rail colours are resolved once, when the class is initialized, rather than on each
     * paint.
     */
    private static final Color NAVY = Theme.color(ColorToken.ONBOARDING_RAIL);
    private static final Color NAVY_LIGHT = Theme.color(ColorToken.ONBOARDING_RAIL_CARD);
    private static final Color RAIL_MUTED = Theme.color(ColorToken.ONBOARDING_RAIL_MUTED);

    /**
     * Receives the trimmed email when the user leaves the flow by the header button or finishes on
     * a ready page that does not open a workspace.
     */
    private final Consumer<String> close;
    private final OnboardingPublicService publicService;
    private final OnboardingGateway onboardingGateway;
    private final StandalonePreparation standalonePreparation;
    /**
     * Called only from advance on the ready page, and only when readyWorkspace is set and a store
     * has been created.
     */
    private final Consumer<Completion> completion;
    /**
     * When true, paid plans and Cloud Backup are shown but cannot be chosen, Standalone store
     * creation is unavailable, and a finished trial reports through completion instead of close.
     */
    private final boolean production;
    /**
     * Not final because a fresh StagedOnboarding replaces it when the user starts over with
     * another email and in previewPendingVerification; methods read the field each time so they
     * always see the current one.
     */
    private StagedOnboarding onboarding;

    /**
     * Holds cards named "0" to "5" for the numbered steps plus "payment", "localSetup" and
     * "ready"; showStep picks a card with Integer.toString(step), so the names must stay in that
     * form.
     */
    private final CardLayout pages = new CardLayout();
    /**
     * Switches planHost between the "cloud" and "standalone" plan grids according to the operating
     * model radio.
     */
    private final CardLayout planLayouts = new CardLayout();
    private final JPanel pageHost = Theme.panel(pages);
    private final JPanel planHost = Theme.panel(planLayouts);
    private final JPanel workspace = Theme.panel(new BorderLayout());
    /**
     * Shown instead of the sidebar when the panel is narrower than the threshold in
     * updateNavigationMode.
     */
    private final JPanel compactProgress = Theme.panel(new BorderLayout(14, 0));
    private final JourneySidebar journey;
    private final JLabel compactStep = Theme.label("", 12, Theme.INK, true);
    private final JLabel planDescription = Theme.label("", 12, Theme.MUTED, false);
    private final JLabel headerPrompt = Theme.label("Already use AlnoMex?", 12, Theme.MUTED, false);
    private final JLabel setupCommitState = Theme.label("Review these details before creating the Store.", 11, Theme.MUTED, false);
    private final JTextArea setupSummary = WorkspaceUi.copy("", 12, Theme.INK);
    /**
     * One column per step, so the grid always has as many cells as progressBars has labels.
     */
    private final JPanel compactBars = Theme.panel(new GridLayout(1, STEPS.length, 5, 0));
    private final JLabel[] progressBars = new JLabel[STEPS.length];
    private final JButton back = Theme.button("Back", false);
    private final JButton next = Theme.button("Continue", true);
    private final JButton closeButton = Theme.button("Sign in", false);
    /**
     * Shared by errors and progress messages; callers set its foreground to the danger or muted
     * colour along with the text, because a previous message may have left the other colour in
     * place.
     */
    private final JTextArea status = WorkspaceUi.copy("", 12, Theme.color(ColorToken.DANGER));
    private final JLabel readyEyebrow = Theme.label("READY", 10, Theme.BLUE, true);
    private final JLabel readyTitle = Theme.label("Your next step is clear", 25, Theme.INK, true);
    private final JTextArea readyIntro = WorkspaceUi.copy("", 12, Theme.MUTED);

    /**
     * The separate password for a Standalone store on this computer; prepareStandalone enforces
     * its 12 to 128 character range.
     */
    private final JPasswordField localPassword = password(
            "signupLocalPassword",
            "12–128 characters"
    );
    private final JPasswordField localConfirm = password(
            "signupLocalPasswordConfirm",
            "Enter it again"
    );
    private final JTextField firstName = field("signupFirstName", "First name");
    private final JTextField lastName = field("signupLastName", "Last name");
    private final JTextField accountEmail = field("signupEmail", "you@yourstore.com");
    private final JTextField phone = field("signupPhone", "Phone number (optional)");
    private final JTextField storeName = field("signupStoreName", "Your store name");
    /**
     * A Digits(4) filter installed in configureFields keeps this field to at most four digits.
     */
    private final JTextField otp = field("signupOtp", "0000");
    /**
     * Account password, checked for at least four characters and a matching confirmation in
     * validateStep, and cleared once the account is created or the user starts over.
     */
    private final JPasswordField password = password(
            "signupPassword",
            "At least 4 characters"
    );
    private final JPasswordField confirm = password("signupConfirm", "Enter it again");
    private final JCheckBox consent = new JCheckBox(
            "I accept AlnoMex’s Terms and Privacy Policy."
    );
    private final JTextArea otpEmail = WorkspaceUi.copy("", 13, Theme.INK);
    private final JLabel otpMode = Theme.label("A four-digit code will be sent after account creation.", 11, Theme.MUTED, false);
    private final JLabel identityNote = Theme.label("We’ll suggest local defaults when this step opens.", 11, Theme.MUTED, false);
    private final JButton changeEmail = textLink("Change email", "signupChangeEmail");
    private final JButton resend = textLink("Resend code", "signupResendOtp");
    /**
     * validateStep and resumeStandalone compare and set these exact strings, so renaming an entry
     * means changing those places too.
     */
    private final JComboBox<String> businessType = combo("signupBusinessType", "Retail", "Restaurant");
    /**
     * The first entry is a placeholder with an empty code; countryCode returns "" for it, which
     * validateStep rejects on the store step.
     */
    private final JComboBox<CountryOption> country = combo(
            "signupCountry",
            countryOptions()
    );
    private final JComboBox<CurrencyOption> currency = combo(
            "signupCurrency",
            currencyOptions()
    );

    /**
     * Grouped in configureFields so exactly one is selected; standalone.isSelected() is the single
     * test the rest of the class uses to decide the operating model.
     */
    private final JRadioButton cloud = new JRadioButton("Cloud");
    private final JRadioButton standalone = new JRadioButton("Standalone");
    private final JCheckBox backup = new JCheckBox("Add AlnoMex Cloud Backup");
    /**
     * Plan radios start with no text; PlanCard sets each label from its plan name.
     */
    private final JRadioButton cloudTrial = new JRadioButton();
    private final JRadioButton cloudStarter = new JRadioButton();
    private final JRadioButton cloudGrowth = new JRadioButton();
    private final JRadioButton standaloneTrial = new JRadioButton();
    private final JRadioButton standaloneLicence = new JRadioButton();
    /**
     * Filled by planCard while the plan page is built, keyed by plan code in insertion order;
     * refreshPlanCards highlights the entry whose key equals the selected plan's code.
     */
    private final Map<String, PlanCard> planCards = new LinkedHashMap<>();
    /**
     * Assigned in modelPage during configurePages, so these stay null until the pages exist;
     * methods that touch them check for null first.
     */
    private ChoiceCard cloudCard;
    private ChoiceCard standaloneCard;
    /**
     * Assigned in standalonePlan while the plan page is built.
     */
    private Rounded backupCard;
    /**
     * Its initial text is replaced by refreshPlanCards according to the production flag.
     */
    private final JLabel backupPrice = Theme.label("NGN 2,500 / month", 12, Theme.BLUE, true);
    private final JTextArea backupDescription = WorkspaceUi.copy(
            "Encrypted recovery copy in AlnoMex Cloud. It never changes this store into a Cloud store.",
            11,
            Theme.MUTED
    );

    /**
     * A two by two grid rebuilt by populateReview with four summary cards each time the review
     * step is shown or a choice changes there.
     */
    private final JPanel review = Theme.panel(new GridLayout(2, 2, 10, 10));
    private final JPanel ready = Theme.column();
    private final JPanel payment = Theme.column();
    private final JPanel localSetup = Theme.column();
    /**
     * The Cloud and Standalone choices are kept apart so switching the operating model back and
     * forth keeps each model's chosen plan; selectedPlan returns the one matching the model radio.
     */
    private OnboardingPlanCatalog.Plan selectedCloud = OnboardingPlanCatalog.CLOUD_TRIAL;
    private OnboardingPlanCatalog.Plan selectedStandalone = OnboardingPlanCatalog.STANDALONE_TRIAL;

    /**
     * Clamped to 0..5 by showStep; it keeps its last value while a special page is shown, which is
     * why several methods test special before step.
     */
    private int step;
    /**
     * Set only by showReady; exitSetup skips its confirmation click when this is true.
     */
    private boolean complete;
    /**
     * True when the code page is showing an account that was created earlier; it only changes the
     * hint text in refreshOtp.
     */
    private boolean pendingVerification;
    /**
     * Makes the location lookup run at most once per screen, however often the store step is
     * shown.
     */
    private boolean identityRequested;
    /**
     * Raised while code changes the country or currency combo so their listeners do not treat the
     * change as the user's.
     */
    private boolean applyingIdentity;
    /**
     * Once the user picks a country or currency, a later location result is reported but not
     * applied.
     */
    private boolean locationEdited;
    private boolean busy;
    /**
     * First click on Change email sets this and asks for a second click; the second click restarts
     * the account.
     */
    private boolean emailCorrectionArmed;
    /**
     * Remembers the user's backup choice, because refreshPlanCards forces the checkbox off while a
     * trial is selected and restores it from this flag afterwards.
     */
    private boolean paidBackupSelected;
    /**
     * First exit click sets this and shows a warning; showStep clears it so the warning must be
     * repeated after a page change.
     */
    private boolean exitArmed;
    /**
     * Decides on the ready page whether Continue reports a Completion or calls close.
     */
    private boolean readyWorkspace;
    /**
     * The email of an account resumed before verification; refreshOtp compares it
     * case-insensitively with the entered email.
     */
    private String pendingEmail;
    /**
     * The email the code page last showed; if the account email differs on the next visit, the
     * entered code and resend countdown are reset.
     */
    private String verificationEmail;
    private SpecialPage special = SpecialPage.NONE;
    private Timer resendTimer;

    /**
     * Each shorter constructor delegates to the full one with a live public service, preview
     * gateway and preparation, production off, and a completion that forwards the email to close.
     */
    public SignupFlowScreen(String suggestedEmail, Consumer<String> close) {
        this(
                suggestedEmail,
                close,
                OnboardingPublicService.live(),
                OnboardingGateway.preview(),
                StandalonePreparation.preview(),
                result -> close.accept(result.email()),
                false
        );
    }

    /**
     * Same defaults as the two-argument form, with the caller's public service.
     */
    public SignupFlowScreen(
            String suggestedEmail,
            Consumer<String> close,
            OnboardingPublicService publicService
    ) {
        this(
                suggestedEmail,
                close,
                publicService,
                OnboardingGateway.preview(),
                StandalonePreparation.preview(),
                result -> close.accept(result.email()),
                false
        );
    }

    /**
     * Same defaults, with the caller's public service and onboarding gateway.
     */
    public SignupFlowScreen(
            String suggestedEmail,
            Consumer<String> close,
            OnboardingPublicService publicService,
            OnboardingGateway onboardingGateway
    ) {
        this(
                suggestedEmail,
                close,
                publicService,
                onboardingGateway,
                StandalonePreparation.preview(),
                result -> close.accept(result.email()),
                false
        );
    }

    /**
     * Same defaults except completion and the production flag, which stay as in the shorter forms.
     */
    public SignupFlowScreen(
            String suggestedEmail,
            Consumer<String> close,
            OnboardingPublicService publicService,
            OnboardingGateway onboardingGateway,
            StandalonePreparation standalonePreparation
    ) {
        this(
                suggestedEmail,
                close,
                publicService,
                onboardingGateway,
                standalonePreparation,
                result -> close.accept(result.email()),
                false
        );
    }

    /**
     * Stores the collaborators, then builds header, sidebar, pages and footer in that order and
     * opens the first step.
     */
    public SignupFlowScreen(
            String suggestedEmail,
            Consumer<String> close,
            OnboardingPublicService publicService,
            OnboardingGateway onboardingGateway,
            StandalonePreparation standalonePreparation,
            Consumer<Completion> completion,
            boolean production
    ) {
        super(new BorderLayout());
        setOpaque(true);
        setBackground(Theme.color(ColorToken.PAGE));
        setName("signupFlow");
        this.close = close;
        this.publicService = publicService;
        this.onboardingGateway = Objects.requireNonNull(onboardingGateway);
        // The gateway is also kept in its own field so later restarts can build a new
        // StagedOnboarding on it.
        onboarding = new StagedOnboarding(onboardingGateway);
        this.standalonePreparation =
                Objects.requireNonNull(standalonePreparation);
        this.completion = Objects.requireNonNull(completion);
        this.production = production;
        // Built here, after production is assigned, because the sidebar's constructor calls
        // standaloneCreationAvailable, which reads production.
        this.journey = new JourneySidebar();
        // A null suggested email starts the field empty.
        accountEmail.setText(suggestedEmail == null ? "" : suggestedEmail);
        // configureJourney must run before configurePages and configureFooter last: the footer
        // fetches workspace component 1, which only exists once the sidebar sits at index 0 and
        // the main column at index 1.
        configureFields();
        configureHeader();
        configureJourney();
        configurePages();
        configureFooter();
        // Each resize re-decides between the wide sidebar and the compact progress bar.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                updateNavigationMode();
            }
        });
        // Runs after every page exists, since showStep switches cards and refreshes the model
        // cards, plan cards and summary.
        showStep(0);
    }

    private void configureFields() {
        ((AbstractDocument) otp.getDocument()).setDocumentFilter(new Digits(4));
        otp.setHorizontalAlignment(SwingConstants.CENTER);
        otp.setFont(Theme.font(23, true));
        otpEmail.setFont(Theme.font(13, true));
        otpEmail.setRows(2);
        otpEmail.setPreferredSize(new Dimension(520, 34));
        otpEmail.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        country.setMaximumRowCount(14);
        currency.setMaximumRowCount(14);
        // A manual country change also suggests its currency; programmatic updates are not user edits.
        country.addActionListener(event -> {
            if (applyingIdentity) {
                return;
            }
            locationEdited = true;
            CountryOption selected = (CountryOption) country.getSelectedItem();
            // currencyForCountry maps the chosen country to its currency option; the placeholder
            // country has an empty code, so it yields null and the currency resets to its own
            // placeholder at index 0.
            CurrencyOption suggested = selected == null ? null :
                    currencyForCountry(selected.code());
            // Raised so the currency listener does not count this suggested change as a user edit;
            // the finally block lowers it even if selection throws.
            applyingIdentity = true;
            try {
                if (suggested == null) {
                    currency.setSelectedIndex(0);
                } else {
                    currency.setSelectedItem(suggested);
                }
            } finally {
                applyingIdentity = false;
            }
        });
        currency.addActionListener(event -> {
            if (!applyingIdentity) {
                locationEdited = true;
            }
        });
        // Three separate groups: operating model, Cloud plans and Standalone plans, each starting
        // on its first option so selectedPlan always has an answer.
        ButtonGroup models = new ButtonGroup();
        models.add(cloud);
        models.add(standalone);
        cloud.setSelected(true);
        ButtonGroup cloudPlans = new ButtonGroup();
        cloudPlans.add(cloudTrial);
        cloudPlans.add(cloudStarter);
        cloudPlans.add(cloudGrowth);
        cloudTrial.setSelected(true);
        ButtonGroup standalonePlans = new ButtonGroup();
        standalonePlans.add(standaloneTrial);
        standalonePlans.add(standaloneLicence);
        standaloneTrial.setSelected(true);
        // Names each radio after its plan code, disables paid plans in production and makes a
        // click call selectPlan.
        configurePlanRadio(cloudTrial, OnboardingPlanCatalog.CLOUD_TRIAL);
        configurePlanRadio(cloudStarter, OnboardingPlanCatalog.CLOUD_STARTER);
        configurePlanRadio(cloudGrowth, OnboardingPlanCatalog.CLOUD_GROWTH);
        configurePlanRadio(standaloneTrial, OnboardingPlanCatalog.STANDALONE_TRIAL);
        configurePlanRadio(standaloneLicence, OnboardingPlanCatalog.STANDALONE_LICENCE);
        // The custom check icons are used in the disabled state too, so the box keeps the same
        // look when backup is unavailable.
        backup.setDisabledIcon(new LargeCheck(false));
        backup.setDisabledSelectedIcon(new LargeCheck(true));
        // Records the choice only under the same condition refreshPlanCards uses for selectable
        // backup: not production and a Standalone plan that is not a trial.
        backup.addActionListener(event -> {
            if (!production
                    && selectedStandalone.kind() != OnboardingPlanCatalog.Kind.TRIAL) {
                paidBackupSelected = backup.isSelected();
            }
        });
    }

    private void configureHeader() {
        JPanel header = new JPanel(new BorderLayout(16, 0));
        header.setBackground(Theme.color(ColorToken.PAGE));
        header.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(0, 0, 1, 0, Theme.LINE),
                new EmptyBorder(10, 20, 10, 20)
        ));

        header.add(Theme.brand(false), BorderLayout.WEST);
        headerPrompt.setName("signupHeaderPrompt");
        closeButton.setName("signupClose");
        closeButton.setMargin(new Insets(6, 13, 6, 13));
        // The header button uses a 38 pixel height, shorter than the 42 used for footer buttons.
        sizeAction(closeButton, 38);
        closeButton.addActionListener(event -> exitSetup());
        JPanel signIn = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        signIn.add(new AppearanceSwitchButton());
        signIn.add(headerPrompt);
        signIn.add(closeButton);
        header.add(signIn, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);
    }

    private void configureJourney() {
        // Width 270 with height 0; the BorderLayout west slot stretches it to the full height.
        journey.setPreferredSize(new Dimension(270, 0));
        workspace.add(journey, BorderLayout.WEST);
        compactProgress.setOpaque(true);
        compactProgress.setBackground(Theme.color(ColorToken.SOFT_SURFACE));
        compactProgress.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(0, 0, 1, 0, Theme.LINE),
                new EmptyBorder(8, 20, 8, 20)
        ));
        compactProgress.add(compactStep, BorderLayout.WEST);
        // One thin bar per step, recoloured by showStep, showLocalSetup, showPayment and
        // showReady.
        for (int index = 0; index < progressBars.length; index++) {
            JLabel bar = new JLabel();
            bar.setOpaque(true);
            bar.setBackground(Theme.LINE);
            bar.setPreferredSize(new Dimension(44, 5));
            progressBars[index] = bar;
            compactBars.add(bar);
        }
        compactProgress.add(compactBars, BorderLayout.CENTER);
    }

    private void configurePages() {
        // Card names "0" to "5" must follow the STEPS order because showStep looks them up by
        // number.
        pageHost.add(accountPage(), "0");
        pageHost.add(otpPage(), "1");
        pageHost.add(storePage(), "2");
        pageHost.add(modelPage(), "3");
        pageHost.add(planPage(), "4");
        pageHost.add(reviewPage(), "5");
        pageHost.add(paymentPage(), "payment");
        pageHost.add(localSetupPage(), "localSetup");
        pageHost.add(readyPage(), "ready");

        // This main column becomes workspace component 1, which configureFooter reads back to
        // attach the footer.
        JPanel main = new JPanel(new BorderLayout());
        main.setBackground(Theme.color(ColorToken.PAGE));
        main.add(compactProgress, BorderLayout.NORTH);
        main.add(pageHost, BorderLayout.CENTER);
        workspace.add(main, BorderLayout.CENTER);
        add(workspace, BorderLayout.CENTER);
    }

    private void configureFooter() {
        JPanel footer = new JPanel(new BorderLayout(16, 0));
        footer.setBackground(Theme.color(ColorToken.PAGE));
        footer.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(1, 0, 0, 0, Theme.LINE),
                new EmptyBorder(8, 20, 8, 20)
        ));
        status.setName("signupStatus");
        status.setRows(1);
        footer.add(status, BorderLayout.CENTER);
        back.setName("signupBack");
        next.setName("signupContinue");
        back.setMargin(new Insets(6, 14, 6, 14));
        next.setMargin(new Insets(7, 16, 7, 16));
        // Back moves only along fixed paths: payment back to review, plan to setup, review to
        // plan, and setup to store details only while no store has been created. On the other
        // pages showStep hides the button.
        back.addActionListener(event -> {
            if (busy) {
                return;
            }
            if (special == SpecialPage.PAYMENT) {
                showStep(STEPS.length - 1);
            } else if (step == 4) {
                showStep(3);
            } else if (step == 3 && onboarding.store() == null) {
                showStep(2);
            } else if (step == 5) {
                showStep(4);
            }
        });
        next.addActionListener(event -> advance());
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.add(back);
        actions.add(next);
        footer.add(actions, BorderLayout.EAST);
        // The main column added in configurePages sits after the journey sidebar.
        JPanel main = (JPanel) workspace.getComponent(1);
        main.add(footer, BorderLayout.SOUTH);
    }

    private JPanel accountPage() {
        JPanel page = page(
                "ACCOUNT",
                "Who owns this store?",
                "We’ll use these details for the owner account. You can add staff later."
        );
        Theme.add(page, pair(group("First name", firstName), group("Last name", lastName)));
        Theme.gap(page, 10);
        Theme.add(page, pair(group("Email address", accountEmail), group("Phone number", phone)));
        Theme.gap(page, 10);
        Theme.add(page, pair(group("Password", password), group("Confirm password", confirm)));
        Theme.gap(page, 6);
        Theme.add(page, Theme.label("Use 4 or more characters.", 11, Theme.MUTED, false));
        Theme.gap(page, 7);
        consent.setName("signupConsent");
        consent.setOpaque(false);
        consent.setFont(Theme.font(12, false));
        consent.setForeground(Theme.INK);
        consent.setIconTextGap(8);
        Theme.add(page, consent);
        Theme.gap(page, 3);
        JPanel links = Theme.panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        JButton terms = textLink("Read Terms & Conditions", "signupTerms");
        JButton privacy = textLink("Read Privacy Policy", "signupPrivacy");
        // Both legal links open the same dialog, passing the public service and the link as the
        // anchor.
        terms.addActionListener(event -> LegalDocumentDialog.show(
                terms, LegalDocumentDialog.Document.TERMS, publicService));
        privacy.addActionListener(event -> LegalDocumentDialog.show(
                privacy, LegalDocumentDialog.Document.PRIVACY, publicService));
        links.add(terms);
        links.add(Box.createHorizontalStrut(14));
        links.add(privacy);
        Theme.add(page, links);
        // Every page goes through scrollPage so tall content scrolls vertically inside an 800
        // pixel wide column.
        return scrollPage(page);
    }

    private JPanel otpPage() {
        JPanel page = page(
                "VERIFY",
                "Check your email",
                "Enter the four-digit code sent to the address below."
        );
        Rounded address = new Rounded(
                ColorToken.TINTED_SURFACE,
                ColorToken.BORDER_TINTED,
                15
        );
        address.setLayout(new BorderLayout(12, 0));
        address.setBorder(Theme.pad(10, 12));
        address.add(
                new JLabel(new Theme.Glyph("message", 18, Theme.BLUE)),
                BorderLayout.WEST
        );
        JPanel addressCopy = Theme.column();
        Theme.add(addressCopy, Theme.label("CODE SENT TO", 9, Theme.MUTED, true));
        Theme.gap(addressCopy, 3);
        Theme.add(addressCopy, otpEmail);
        address.add(addressCopy, BorderLayout.CENTER);
        // The link sits in the address card's east slot; its two-click listener is added below.
        address.add(changeEmail, BorderLayout.EAST);
        Theme.add(page, address);
        Theme.gap(page, 12);
        Theme.add(page, group("Verification code", otp));
        Theme.gap(page, 7);
        Theme.add(page, otpMode);
        Theme.gap(page, 8);
        JPanel resendRow = Theme.panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        resendRow.add(resend);
        Theme.add(page, resendRow);
        Theme.gap(page, 10);
        Theme.add(page, inlineNote(
                "Already started? This code continues your setup, so you won’t need another account.",
                "lock"
        ));
        // The first click only arms the reset; the second discards the started account.
        changeEmail.addActionListener(event -> {
            if (busy) return;
            if (!emailCorrectionArmed) {
                emailCorrectionArmed = true;
                changeEmail.setText("Start over with another email");
                status.setForeground(Theme.color(ColorToken.DANGER));
                status.setText(
                        "This account already exists. Click again to start over with another email."
                );
                return;
            }
            // A new StagedOnboarding drops the created account, so the next Create account call
            // makes a new one; both password fields are cleared and resetVerification(true)
            // forgets any resumed email before returning to step 0.
            onboarding = new StagedOnboarding(onboardingGateway);
            password.setText("");
            confirm.setText("");
            resetVerification(true);
            emailCorrectionArmed = false;
            changeEmail.setText("Change email");
            showStep(0);
        });
        // Resending goes through runStage like other stages, then starts the 30 second countdown.
        resend.addActionListener(event -> resendVerification());
        return scrollPage(page);
    }

    private JPanel storePage() {
        JPanel page = page(
                "STORE",
                "Tell us about the business",
                "These basics set up prices, receipts and reports correctly from day one."
        );
        Theme.add(page, pair(group("Store name", storeName), group("Business type", businessType)));
        Theme.gap(page, 10);
        // Both combos start on their placeholders until the location lookup or the user fills
        // them.
        Theme.add(page, pair(group("Country", country), group("Store currency", currency)));
        Theme.gap(page, 7);
        identityNote.setName("signupIdentityStatus");
        Theme.add(page, identityNote);
        Theme.gap(page, 10);
        Theme.add(page, inlineNote(
                "Your location provides a helpful starting point. Country and currency always remain yours to change.",
                "bag"
        ));
        return scrollPage(page);
    }

    private JPanel modelPage() {
        JPanel page = page(
                "SETUP",
                "Where should this store run?",
                "Choose what fits this store. Other stores on your account can work differently."
        );
        cloud.setName("signupCloud");
        standalone.setName("signupStandalone");
        // Card texts depend on standaloneCreationAvailable, which is simply not production, so
        // they are fixed once the page is built.
        cloudCard = new ChoiceCard(
                cloud,
                "Use any supported device",
                "Live data stays in AlnoMex Cloud. Best for teams, remote access and more than one device.",
                "Internet for normal operation",
                "spark"
        );
        standaloneCard = new ChoiceCard(
                standalone,
                "Use this Windows computer",
                standaloneCreationAvailable()
                        ? "Keep selling on this computer even when the internet is unavailable, after the first online setup."
                        : "Work from one Windows computer, including when the internet is unavailable. New Store setup is coming soon.",
                standaloneCreationAvailable() ? "One licence · one active computer" : "COMING SOON",
                "lock"
        );
        cloudCard.setName("signupCloudCard");
        standaloneCard.setName("signupStandaloneCard");
        // Without Standalone creation, the card is disabled and its whole tree gets the default
        // cursor and the reason as tooltip.
        if (!standaloneCreationAvailable()) {
            standalone.setToolTipText(STANDALONE_UNAVAILABLE);
            standaloneCard.unavailable(STANDALONE_UNAVAILABLE);
        }
        // Radio clicks refresh cards, plan layout and summary; card clicks call the same method
        // from ChoiceCard.
        cloud.addActionListener(event -> refreshModelChoice());
        standalone.addActionListener(event -> refreshModelChoice());
        JPanel choices = Theme.panel(new GridLayout(1, 2, 12, 0));
        choices.add(cloudCard);
        choices.add(standaloneCard);
        Theme.add(page, choices);
        Theme.gap(page, 10);
        Rounded confirmation = new Rounded(
                ColorToken.SUBTLE_SURFACE,
                ColorToken.BORDER_TINTED,
                15
        );
        confirmation.setLayout(new BorderLayout(10, 3));
        confirmation.setBorder(Theme.pad(10, 12));
        confirmation.add(new JLabel(new Theme.Glyph("bag", 17, Theme.BLUE)), BorderLayout.WEST);
        JPanel confirmationCopy = Theme.column();
        Theme.add(confirmationCopy, Theme.label("YOU’RE CREATING", 9, Theme.MUTED, true));
        Theme.gap(confirmationCopy, 3);
        setupSummary.setName("signupStoreSummary");
        // Two rows hold the summary's two lines: store and type, then country, currency and model.
        setupSummary.setRows(2);
        Theme.add(confirmationCopy, setupSummary);
        Theme.gap(confirmationCopy, 3);
        setupCommitState.setName("signupStoreCommitState");
        Theme.add(confirmationCopy, setupCommitState);
        confirmation.add(confirmationCopy, BorderLayout.CENTER);
        Theme.add(page, confirmation);
        Theme.gap(page, 10);
        Theme.add(page, inlineNote(
                standaloneCreationAvailable()
                        ? "Standalone starts online so AlnoMex can create the account, register the store and activate this computer."
                        : "Cloud signup is available now. You can use the Store on supported devices after signing in.",
                standaloneCreationAvailable() ? "lock" : "spark"
        ));
        return scrollPage(page);
    }

    private JPanel planPage() {
        // The description argument is empty so page adds no copy; planDescription below takes that
        // place and changes with the operating model.
        JPanel page = page("PLAN", "Choose how to begin", "");
        planDescription.setAlignmentX(Component.LEFT_ALIGNMENT);
        Theme.add(page, planDescription);
        Theme.gap(page, 10);
        // Card names "cloud" and "standalone" are the keys refreshModelChoice shows.
        planHost.add(cloudPlan(), "cloud");
        planHost.add(standalonePlan(), "standalone");
        Theme.add(page, planHost);
        Theme.gap(page, 8);
        Theme.add(page, Theme.label(
                "Prices shown may change. You’ll see the final amount before any payment.",
                10,
                Theme.MUTED,
                false
        ));
        return scrollPage(page);
    }

    private JPanel cloudPlan() {
        JPanel holder = Theme.column();
        JPanel grid = Theme.panel(new GridLayout(1, 3, 10, 0));
        grid.add(planCard(cloudTrial, OnboardingPlanCatalog.CLOUD_TRIAL));
        grid.add(planCard(cloudStarter, OnboardingPlanCatalog.CLOUD_STARTER));
        grid.add(planCard(cloudGrowth, OnboardingPlanCatalog.CLOUD_GROWTH));
        Theme.add(holder, grid);
        return holder;
    }

    private JPanel standalonePlan() {
        JPanel holder = Theme.column();
        JPanel grid = Theme.panel(new GridLayout(1, 2, 10, 0));
        grid.add(planCard(standaloneTrial, OnboardingPlanCatalog.STANDALONE_TRIAL));
        grid.add(planCard(standaloneLicence, OnboardingPlanCatalog.STANDALONE_LICENCE));
        Theme.add(holder, grid);
        Theme.gap(holder, 10);
        backupCard = new Rounded(ColorToken.CARD, ColorToken.BORDER_CARD, 16);
        backupCard.setName("signupBackupCard");
        backupCard.setLayout(new BorderLayout(12, 3));
        backupCard.setBorder(Theme.pad(10, 12));
        backupCard.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        backup.setName("signupBackup");
        backup.setOpaque(false);
        backup.setFont(Theme.font(13, true));
        backup.setForeground(Theme.INK);
        backup.setIcon(new LargeCheck(false));
        backup.setSelectedIcon(new LargeCheck(true));
        backup.setIconTextGap(10);
        backupCard.add(backup, BorderLayout.WEST);
        JPanel copy = Theme.column();
        Theme.add(copy, backupPrice);
        Theme.gap(copy, 2);
        Theme.add(copy, backupDescription);
        backupCard.add(copy, BorderLayout.CENTER);
        // Clicks on the card body flip the box and record the choice; clicks on the checkbox
        // itself are handled by its action listener, because makeClickable leaves the control out.
        MouseAdapter toggle = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (backup.isEnabled()) {
                    backup.setSelected(!backup.isSelected());
                    paidBackupSelected = backup.isSelected();
                }
            }
        };
        makeClickable(backupCard, backup, toggle);
        Theme.add(holder, backupCard);
        return holder;
    }

    private JPanel reviewPage() {
        JPanel page = page(
                "REVIEW",
                "Everything in one place",
                "Confirm the choices below before starting a trial or moving to secure payment."
        );
        review.setName("signupReview");
        // Caps the review grid's height so the page column does not stretch it beyond two rows of
        // cards.
        review.setMaximumSize(new Dimension(Integer.MAX_VALUE, 242));
        Theme.add(page, review);
        return scrollPage(page);
    }

    private JPanel paymentPage() {
        JPanel page = page(
                "PAYMENT",
                "Review before secure checkout",
                "You’ll pay through AlnoMex’s secure payment page. The Desktop app does not keep your card details."
        );
        // The payment column is emptied and refilled by showPayment each time it opens.
        Theme.add(page, payment);
        return scrollPage(page);
    }

    private JPanel localSetupPage() {
        JPanel page = page(
                "THIS COMPUTER",
                "Protect this store on this computer",
                "Create the separate password used to open this Standalone Store on this computer."
        );
        Theme.add(page, inlineNote(
                "This is not your AlnoMex account password. It opens this Standalone Store on this computer, online or offline. Keep it somewhere safe; AlnoMex cannot read it.",
                "lock"
        ));
        Theme.gap(page, 12);
        Theme.add(page, pair(
                group("Local password", localPassword),
                group("Confirm local password", localConfirm)
        ));
        Theme.gap(page, 7);
        Theme.add(page, Theme.label(
                "Use 12–128 characters. You’ll enter this password whenever you open the saved store.",
                11,
                Theme.MUTED,
                false
        ));
        Theme.gap(page, 11);
        Theme.add(page, infoCard(
                "What happens next",
                "AlnoMex protects this Store on this Windows computer, checks that it is ready, then opens it.",
                "One Store · one active computer",
                Theme.color(ColorToken.INFO_SURFACE),
                "check"
        ));
        return scrollPage(page);
    }

    /**
     * Built without page because its eyebrow, title and intro are fields that showReady rewrites.
     */
    private JPanel readyPage() {
        JPanel page = Theme.column();
        page.setBorder(new EmptyBorder(4, 0, 14, 0));
        Theme.add(page, readyEyebrow);
        Theme.gap(page, 5);
        Theme.add(page, readyTitle);
        Theme.gap(page, 4);
        Theme.add(page, readyIntro);
        Theme.gap(page, 14);
        Theme.add(page, ready);
        return scrollPage(page);
    }

    /**
     * Special pages are checked first because step still holds its last number while one is shown;
     * after that each numbered step that saves something starts its stage and returns.
     */
    private void advance() {
        if (busy) return;
        if (special == SpecialPage.READY) {
            // Reports a Completion only after a production trial with a created store; in every
            // other case the flow just closes with the email.
            if (readyWorkspace && onboarding.store() != null) {
                completion.accept(new Completion(
                        accountEmail.getText().trim(),
                        onboarding.store().store().operatingModel(),
                        onboarding.store().store().id()
                ));
            } else {
                close.accept(accountEmail.getText().trim());
            }
            return;
        }
        if (special == SpecialPage.PAYMENT) {
            // From the payment preview, Continue leads to the ready page in its payment-pending
            // form.
            showReady(false);
            return;
        }
        if (special == SpecialPage.LOCAL_SETUP) {
            prepareStandalone();
            return;
        }
        String problem = validateStep();
        if (problem != null) {
            status.setText(problem);
            return;
        }
        // A passing validation clears any earlier error before the stage writes its own progress
        // message.
        status.setText("");
        if (step == 0) {
            createAccount();
            return;
        }
        if (step == 1) {
            verifyEmail();
            return;
        }
        // Only creates the store the first time; once a store exists, step 3 falls through to the
        // plain advance to step 4 below.
        if (step == 3 && onboarding.store() == null) {
            createStore();
            return;
        }
        if (step == 5) {
            beginAccess();
            return;
        }
        // Steps 2 and 4 have no write and simply move forward here.
        if (step < STEPS.length - 1) {
            showStep(step + 1);
            return;
        }
    }

    /**
     * Returns the first problem found for the current step, or null; each step has its own checks
     * and steps 4 and 5 have none.
     */
    private String validateStep() {
        if (step == 0) {
            if (blank(firstName) || blank(lastName)) {
                return "Enter your first and last name to continue.";
            }
            if (!accountEmail.getText().trim()
                    .matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) {
                return "Enter a valid email address to continue.";
            }
            char[] value = password.getPassword();
            char[] confirmation = confirm.getPassword();
            // Both arrays are zeroed in finally, so they are wiped on either early return as well
            // as when the checks pass.
            try {
                if (value.length < 4) {
                    return "Create a password with at least 4 characters.";
                }
                if (!Arrays.equals(value, confirmation)) {
                    return "The two passwords do not match.";
                }
            } finally {
                Arrays.fill(value, '\0');
                Arrays.fill(confirmation, '\0');
            }
            if (!consent.isSelected()) {
                return "Agree to the Terms and Privacy Policy to continue.";
            }
        }
        // Matches exactly four digits; the filter already stops longer input, so this catches
        // short or empty codes.
        if (step == 1 && !otp.getText().matches("\\d{4}")) {
            return "Enter the four-digit verification code to continue.";
        }
        if (step == 2 && blank(storeName)) {
            return "Enter the store name to continue.";
        }
        if (step == 2 && (countryCode().isBlank() || currencyCode().isBlank())) {
            return "Choose the store country and currency to continue.";
        }
        // Standalone rules are checked in order: availability, then Retail only, then NGN only, so
        // the first failing rule decides the message.
        if (step == 3 && standalone.isSelected() && !standaloneCreationAvailable()) {
            return STANDALONE_UNAVAILABLE;
        }
        if (step == 3 && standalone.isSelected()
                && "Restaurant".equals(businessType.getSelectedItem())) {
            return "Standalone setup currently supports Retail stores. Choose Cloud for this Restaurant store.";
        }
        if (step == 3 && standalone.isSelected() && !"NGN".equals(currencyCode())) {
            return "Standalone Retail checkout currently supports NGN. Choose Cloud for this currency.";
        }
        return null;
    }

    /**
     * Before an account exists, or after completion, one click closes; otherwise the first click
     * arms a confirmation and the second closes.
     */
    private void exitSetup() {
        if (busy) {
            return;
        }
        if (onboarding.account() != null && !complete) {
            if (!exitArmed) {
                exitArmed = true;
                closeButton.setText("Exit and finish later");
                status.setForeground(Theme.color(ColorToken.DANGER));
                // The warning states how far setup got: store saved, account verified, or account
                // still unverified.
                status.setText(
                        onboarding.store() != null
                                ? "Your account and Store are saved. Click again to exit and finish later."
                                : onboarding.account().verified()
                                ? "Your account is saved. Sign in again to create your Store. Click again to exit."
                                : "Your account is saved. Sign in again to finish verifying your email. Click again to exit."
                );
                return;
            }
            close.accept(accountEmail.getText().trim());
            return;
        }
        close.accept(accountEmail.getText().trim());
    }

    private void createAccount() {
        // The password is read into an array before the stage starts and passed to createAccount
        // inside the task.
        char[] secret = password.getPassword();
        runStage("Creating your account…", () ->
                onboarding.createAccount(
                        firstName.getText().trim(),
                        lastName.getText().trim(),
                        accountEmail.getText().trim(),
                        phone.getText().trim(),
                        secret
                ), account -> {
            // On success both password fields are cleared and any resumed-account state is dropped
            // before showing the code page.
            password.setText("");
            confirm.setText("");
            pendingVerification = false;
            pendingEmail = null;
            showStep(1);
        });
    }

    private void verifyEmail() {
        // On success the resumed-account flag is cleared and the store step opens.
        runStage("Verifying your email…", () -> onboarding.verify(otp.getText()),
                account -> {
                    pendingVerification = false;
                    showStep(2);
                });
    }

    private void resendVerification() {
        // Callable needs a value, so the task returns null and the success callback ignores it.
        runStage("Sending a fresh code…", () -> {
            onboarding.resend();
            return null;
        }, ignored -> startResendCountdown());
    }

    private void createStore() {
        // A Standalone choice that cannot be created is switched back to Cloud with the
        // explanation shown, and no stage runs.
        if (standalone.isSelected() && !standaloneCreationAvailable()) {
            cloud.setSelected(true);
            refreshModelChoice();
            status.setForeground(Theme.color(ColorToken.DANGER));
            status.setText(STANDALONE_UNAVAILABLE);
            return;
        }
        // The model comes from the radio at click time and is passed to createStore along with the
        // trimmed store fields.
        OperatingModel model = standalone.isSelected()
                ? OperatingModel.STANDALONE : OperatingModel.CLOUD;
        runStage("Creating this Store…", () -> onboarding.createStore(
                storeName.getText().trim(),
                String.valueOf(businessType.getSelectedItem()),
                countryCode(),
                currencyCode(),
                model
        ), created -> showStep(4));
    }

    private void beginAccess() {
        OnboardingPlanCatalog.Plan plan = selectedPlan();
        // Backup is requested only outside production, for a Standalone plan, with the box ticked;
        // this is computed before the stage so later UI changes do not affect the request.
        boolean backupRequested = !production
                && plan.model() == OnboardingPlanCatalog.Model.STANDALONE
                && backup.isSelected();
        runStage(plan.requiresPayment()
                        ? "Preparing secure checkout…" : "Starting your trial…",
                () -> onboarding.beginAccess(plan.code(), backupRequested),
                committed -> {
                    // A payment-required outcome opens the payment preview; otherwise Standalone
                    // plans go to local setup and Cloud plans straight to the ready page as a
                    // trial.
                    if (committed.outcome()
                            == OnboardingGateway.AccessOutcome.PAYMENT_REQUIRED) {
                        showPayment();
                    } else if (plan.model()
                            == OnboardingPlanCatalog.Model.STANDALONE) {
                        showLocalSetup();
                    } else {
                        showReady(true);
                    }
                });
    }

    private void showLocalSetup() {
        // Sets special without touching step, clears any earlier local password entry and shows
        // the local setup card.
        special = SpecialPage.LOCAL_SETUP;
        complete = false;
        localPassword.setText("");
        localConfirm.setText("");
        pages.show(pageHost, "localSetup");
        journey.state(STEPS.length - 1);
        compactStep.setText("Final step  ·  Secure this computer");
        // Bars before the last step turn green and the last one blue, matching the sidebar with
        // Review as the current step.
        for (int index = 0; index < progressBars.length; index++) {
            progressBars[index].setBackground(
                    index < STEPS.length - 1 ? Theme.GREEN :
                            index == STEPS.length - 1 ? Theme.BLUE : Theme.LINE
            );
        }
        // Back is hidden, leaving Continue and the header exit as the only actions on this page.
        back.setVisible(false);
        next.setText("Prepare this computer");
        next.setName("signupPrepareStandalone");
        sizeAction(next);
        status.setForeground(Theme.MUTED);
        status.setText("Your Store is saved. Create its local password to finish setup.");
        SwingUtilities.invokeLater(localPassword::requestFocusInWindow);
    }

    /**
     * Checks length and match on the UI side, then runs preparation as a stage and records the
     * returned device id.
     */
    private void prepareStandalone() {
        char[] secret = localPassword.getPassword();
        char[] confirmation = localConfirm.getPassword();
        String problem = null;
        // The length check comes first, so a 10 character password that also mismatches reports
        // only the length problem.
        if (secret.length < 12 || secret.length > 128) {
            problem = "Use a local password between 12 and 128 characters.";
        } else if (!Arrays.equals(secret, confirmation)) {
            problem = "The two local passwords do not match.";
        }
        // The confirmation copy is no longer needed once compared, so it is wiped before either
        // branch.
        Arrays.fill(confirmation, '\0');
        if (problem != null) {
            // On a rule failure the secret is wiped here; otherwise the task's finally wipes it
            // after preparation, whether that succeeds or throws.
            Arrays.fill(secret, '\0');
            status.setForeground(Theme.color(ColorToken.DANGER));
            status.setText(problem);
            return;
        }
        StandalonePreparation.Owner owner = new StandalonePreparation.Owner(
                firstName.getText().trim(),
                lastName.getText().trim(),
                phone.getText().trim(),
                ZoneId.systemDefault().getId()
        );
        runStage("Preparing your Store on this computer…", () -> {
            try {
                StandalonePreparation.Ready prepared =
                        standalonePreparation.prepare(
                                onboarding.account(),
                                onboarding.store(),
                                onboarding.access(),
                                owner,
                                secret
                        );
                // The preparation result's device id is written back to onboarding before the
                // ready page can open.
                onboarding.completeStandaloneSetup(prepared.deviceId());
                return prepared;
            } finally {
                Arrays.fill(secret, '\0');
            }
        }, prepared -> {
            localPassword.setText("");
            localConfirm.setText("");
            showReady(true);
        });
    }

    /**
     * Wraps a task with busy handling: inputs are locked while it runs, success unlocks and calls
     * the callback, failure unlocks and shows a message.
     */
    private <T> void runStage(
            String message,
            Callable<T> task,
            Consumer<T> success
    ) {
        setBusy(true, message);
        WorkspaceUi.background(task, value -> {
            // Busy is cleared before success runs, because the callbacks call showStep or show
            // methods that set button and input state themselves.
            setBusy(false, "");
            success.accept(value);
        }, error -> {
            setBusy(false, "");
            // When the server may have applied the write, keep inputs locked so a retry sends the same details.
            boolean unresolved = currentWriteUnresolved();
            // Runs after setBusy(false) has re-enabled everything, so it must come second to leave
            // the inputs, Back and exit locked while Continue stays usable for the retry.
            if (unresolved) {
                setStepInputsEnabled(false);
                back.setEnabled(false);
                closeButton.setEnabled(false);
            }
            status.setForeground(Theme.color(ColorToken.DANGER));
            status.setText(
                    unresolved
                            ? "We couldn’t confirm this step. Keep these details unchanged, then try again."
                            : errorMessage(error)
            );
        });
    }

    /**
     * Maps the page that started the write to the matching check on onboarding; steps 2 and 4
     * start no write and report false.
     */
    private boolean currentWriteUnresolved() {
        if (special == SpecialPage.LOCAL_SETUP) {
            return onboarding.completionWriteUnresolved();
        }
        return switch (step) {
            case 0 -> onboarding.accountWriteUnresolved();
            case 1 -> onboarding.verificationWriteUnresolved();
            case 3 -> onboarding.storeWriteUnresolved();
            case 5 -> onboarding.accessWriteUnresolved();
            default -> false;
        };
    }

    /**
     * Walks down the cause chain while the message is null or blank: an error with an empty
     * message whose cause says "Network down" shows "Network down". If the chain runs out without
     * a message, a generic sentence is used.
     */
    private static String errorMessage(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null
                && (current.getMessage() == null
                || current.getMessage().isBlank())) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return message == null || message.isBlank() ?
                "We couldn't finish this step. Please try again." : message;
    }

    /**
     * Only the start of work writes a message; on finish the caller decides what status shows.
     */
    private void setBusy(boolean value, String message) {
        busy = value;
        next.setEnabled(!value);
        back.setEnabled(!value);
        closeButton.setEnabled(!value);
        setStepInputsEnabled(!value);
        if (value) {
            status.setForeground(Theme.MUTED);
            status.setText(message);
        }
    }

    /**
     * Changes only the inputs of the page currently shown, chosen by special first and then by
     * step.
     */
    private void setStepInputsEnabled(boolean enabled) {
        if (special == SpecialPage.LOCAL_SETUP) {
            localPassword.setEnabled(enabled);
            localConfirm.setEnabled(enabled);
            return;
        }
        if (step == 0) {
            firstName.setEnabled(enabled);
            lastName.setEnabled(enabled);
            accountEmail.setEnabled(enabled);
            phone.setEnabled(enabled);
            password.setEnabled(enabled);
            confirm.setEnabled(enabled);
            consent.setEnabled(enabled);
        } else if (step == 1) {
            otp.setEnabled(enabled);
            changeEmail.setEnabled(enabled);
            // Resend stays disabled while its countdown timer runs, even when other inputs are
            // re-enabled.
            resend.setEnabled(enabled && (resendTimer == null || !resendTimer.isRunning()));
        } else if (step == 2) {
            storeName.setEnabled(enabled);
            businessType.setEnabled(enabled);
            country.setEnabled(enabled);
            currency.setEnabled(enabled);
        } else if (step == 3) {
            // After the store exists the model radios and cards stay locked, since the store was
            // created with that model.
            boolean editable = enabled && onboarding.store() == null;
            cloud.setEnabled(editable);
            // Standalone also stays disabled whenever its creation is unavailable.
            standalone.setEnabled(editable && standaloneCreationAvailable());
            if (cloudCard != null) {
                cloudCard.setEnabled(editable);
            }
            if (standaloneCard != null) {
                standaloneCard.setEnabled(editable && standaloneCreationAvailable());
            }
        } else if (step == 4 || step == 5) {
            setPlanInputsEnabled(enabled);
        }
    }

    /**
     * Trials follow the enabled flag; paid plans are never enabled in production; backup needs a
     * non-trial Standalone plan outside production.
     */
    private void setPlanInputsEnabled(boolean enabled) {
        cloudTrial.setEnabled(enabled);
        standaloneTrial.setEnabled(enabled);
        cloudStarter.setEnabled(enabled && !production);
        cloudGrowth.setEnabled(enabled && !production);
        standaloneLicence.setEnabled(enabled && !production);
        for (PlanCard card : planCards.values()) {
            card.setEnabled(enabled);
        }
        boolean available = !production
                && selectedStandalone.kind()
                != OnboardingPlanCatalog.Kind.TRIAL;
        backup.setEnabled(enabled && available);
        if (backupCard != null) {
            backupCard.setEnabled(enabled && available);
        }
    }

    private void showStep(int value) {
        complete = false;
        special = SpecialPage.NONE;
        // Out-of-range requests are clamped: showStep(7) shows step 5 and showStep(-1) shows step
        // 0.
        step = Math.max(0, Math.min(STEPS.length - 1, value));
        pages.show(pageHost, Integer.toString(step));
        status.setText("");
        status.setForeground(Theme.color(ColorToken.DANGER));
        exitArmed = false;
        // The header button becomes Exit setup once an account exists, since leaving then needs
        // the two-click confirmation in exitSetup.
        boolean accountCommitted = onboarding.account() != null;
        closeButton.setVisible(true);
        closeButton.setText(accountCommitted ? "Exit setup" : "Sign in");
        sizeAction(closeButton, 38);
        boolean storeCommitted = onboarding.store() != null;
        // && binds tighter than ||, so Back shows on step 3 only before the store exists, and
        // always on steps 4 and 5.
        back.setVisible(step == 3 && !storeCommitted || step == 4 || step == 5);
        back.setText(step == 3 && !storeCommitted ? "Edit store details" : "Back");
        // On the review step the label follows the selected plan: a paid plan says Continue to
        // payment, a trial says Start free trial.
        next.setText(step == 0 ? "Create account"
                : step == 1 ? "Verify email"
                : step == 3 ? storeCommitted ? "Continue to plans" : "Create this Store"
                : step == 4 ? "Review choices"
                : step == STEPS.length - 1 ? selectedPlan().requiresPayment()
                ? "Continue to payment" : "Start free trial"
                : "Continue");
        // Restores the name that showLocalSetup, showPayment or showReady may have changed.
        next.setName("signupContinue");
        // Button widths are recomputed after their labels change, since sizeAction measures the
        // current text.
        sizeAction(next);
        sizeAction(back);
        journey.state(step);
        compactStep.setText("Step " + (step + 1) + " of " + STEPS.length + "  ·  " + STEPS[step]);
        // For step 2, bars 0 and 1 turn green, bar 2 blue, and bars 3 to 5 stay in the line
        // colour.
        for (int index = 0; index < progressBars.length; index++) {
            progressBars[index].setBackground(
                    index < step ? Theme.GREEN : index == step ? Theme.BLUE : Theme.LINE
            );
        }
        if (step == 1) refreshOtp();
        if (step == 2) startIdentityLookup();
        // Runs on every step so the cards, plan layout and summary reflect the model radio; it
        // also rebuilds the review when step is 5.
        refreshModelChoice();
        if (step == 3) refreshSetupSummary();
        // Inputs are re-enabled for the new page after the refreshes, and the review is populated
        // only once the step number is final.
        setStepInputsEnabled(true);
        if (step == 5) populateReview();
        updateNavigationMode();
        // Focus is requested later on the event queue, after the card switch has been processed.
        SwingUtilities.invokeLater(() -> firstFocusable().requestFocusInWindow());
    }

    private void refreshOtp() {
        String email = accountEmail.getText().trim();
        // A different email from the last visit drops the old code and countdown but keeps any
        // resumed email.
        if (verificationEmail != null
                && !verificationEmail.equalsIgnoreCase(email)) {
            resetVerification(false);
        }
        verificationEmail = email;
        // The resumed-account hint appears only when the entered email equals the resumed one,
        // ignoring case.
        pendingVerification = pendingEmail != null
                && pendingEmail.equalsIgnoreCase(email);
        otpEmail.setText(email);
        otpMode.setText(pendingVerification
                ? "Welcome back. Enter the latest code to finish verifying this account."
                : "Enter the latest four-digit code sent to this email address.");
    }

    /**
     * Starts a fresh onboarding resumed on an unverified account with fixed preview identifiers
     * and opens the code page; a null email becomes empty.
     */
    public void previewPendingVerification(String email) {
        pendingEmail = email == null ? "" : email.trim();
        accountEmail.setText(pendingEmail);
        pendingVerification = true;
        onboarding = new StagedOnboarding(onboardingGateway);
        onboarding.resumePending(new OnboardingGateway.Account(
                "preview-pending",
                pendingEmail,
                pendingEmail,
                "preview-pending-token",
                false
        ));
        showStep(1);
    }

    public void resumePending(
            OnboardingGateway.Account pending,
            StandalonePreparation.Owner owner
    ) {
        // Rejects calls from other threads with an IllegalStateException before touching any Swing
        // state.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException(
                    "Resume email verification on the UI thread."
            );
        }
        // Loads the unverified account into onboarding, fills the owner fields and opens the code
        // page with the resumed-account hint.
        onboarding.resumePending(pending);
        firstName.setText(owner.firstName());
        lastName.setText(owner.lastName());
        phone.setText(owner.phone());
        accountEmail.setText(pending.email());
        pendingEmail = pending.email();
        pendingVerification = true;
        showStep(1);
    }

    public void resumeVerified(OnboardingGateway.Account verified, StandalonePreparation.Owner owner) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Resume Store setup on the UI thread.");
        }
        // Loads a verified account and opens the store step, which also starts the location
        // lookup.
        onboarding.resumeVerified(verified);
        firstName.setText(owner.firstName());
        lastName.setText(owner.lastName());
        phone.setText(owner.phone());
        accountEmail.setText(verified.email());
        showStep(2);
    }


    public void resumeStandalone(
            OnboardingGateway.Account verified,
            OnboardingGateway.StoreCommit pending,
            StandalonePreparation.Owner owner
    ) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException(
                    "Resume Standalone setup on the UI thread."
            );
        }
        // Resumes with the verified account, the saved store and a fixed trial access commit, so
        // the flow can go straight to local setup.
        onboarding.resumeStandalone(
                verified,
                pending,
                new OnboardingGateway.AccessCommit(
                OnboardingGateway.AccessOutcome.TRIAL_READY,
                "standalone-trial"
        ));
        firstName.setText(owner.firstName());
        lastName.setText(owner.lastName());
        phone.setText(owner.phone());
        accountEmail.setText(verified.email());
        StoreProfile profile = pending.store();
        storeName.setText(profile.name());
        businessType.setSelectedItem("Retail");
        // A country code not in the list leaves the combo unchanged; the same holds for the
        // currency below.
        CountryOption selectedCountry = countryByCode(profile.countryCode());
        if (selectedCountry != null) {
            // Choosing a country here fires its listener, which marks the location as edited and
            // suggests a currency; the saved currency set next replaces that suggestion.
            country.setSelectedItem(selectedCountry);
        }
        CurrencyOption selectedCurrency =
                currencyByCode(profile.currency());
        if (selectedCurrency != null) {
            currency.setSelectedItem(selectedCurrency);
        }
        standalone.setSelected(true);
        // The resumed Standalone store always continues on the Standalone trial plan.
        selectedStandalone = OnboardingPlanCatalog.STANDALONE_TRIAL;
        refreshModelChoice();
        refreshSetupSummary();
        updateNavigationMode();
        showLocalSetup();
    }

    private void startResendCountdown() {
        // Stops any earlier timer first so two countdowns never run at once.
        if (resendTimer != null) {
            resendTimer.stop();
        }
        resend.setEnabled(false);
        // A one-element array lets the timer callback change the count from inside the lambda.
        final int[] left = {30};
        resend.setText("Resend in 30s");
        otpMode.setText("A fresh code was sent. Use the latest code from your email.");
        // Fires every 1000 ms: after one tick the link reads "Resend in 29s"; on the thirtieth
        // tick the timer stops and the link is enabled again.
        resendTimer = new Timer(1_000, event -> {
            left[0]--;
            if (left[0] <= 0) {
                ((Timer) event.getSource()).stop();
                resend.setEnabled(true);
                resend.setText("Resend code");
                otpMode.setText("You can request another code if the latest one has not arrived.");
            } else {
                resend.setText("Resend in " + left[0] + "s");
            }
        });
        resendTimer.start();
    }

    /**
     * Clears the code, countdown and two-click email state; clearPending also forgets the resumed
     * email and its flag.
     */
    private void resetVerification(boolean clearPending) {
        if (resendTimer != null) {
            resendTimer.stop();
            resendTimer = null;
        }

        resend.setEnabled(true);
        resend.setText("Resend code");
        changeEmail.setText("Change email");
        emailCorrectionArmed = false;
        otp.setText("");
        verificationEmail = null;
        if (clearPending) {
            pendingVerification = false;
            pendingEmail = null;
        }
    }

    private void startIdentityLookup() {
        // Runs at most once per screen because identityRequested is never cleared.
        if (identityRequested) return;
        identityRequested = true;
        identityNote.setText("Finding local country and currency defaults…");
        WorkspaceUi.background(
                publicService::identity,
                identity -> {
                    // A suggestion is applied only when both the country and its currency are
                    // found in the lists.
                    CountryOption found = countryByCode(identity.countryCode());
                    CurrencyOption foundCurrency = found == null ? null :
                            currencyForCountry(found.code());
                    if (found != null && foundCurrency != null) {
                        // A user choice made before the result arrives is kept and the note says
                        // so.
                        if (locationEdited) {
                            identityNote.setText(
                                    "Your country and currency choices were kept."
                            );
                            return;
                        }
                        // Raised so neither combo listener marks these programmatic selections as
                        // user edits.
                        applyingIdentity = true;
                        try {
                            country.setSelectedItem(found);
                            currency.setSelectedItem(foundCurrency);
                        } finally {
                            applyingIdentity = false;
                        }
                        identityNote.setText(
                                "Suggested from your location · You can change both values."
                        );
                    } else {
                        identityNote.setText(
                                "Choose the country and currency that this store uses."
                        );
                    }
                },
                error -> identityNote.setText(
                        "Location suggestion is unavailable. Choose the correct values below."
                )
        );
    }

    private void refreshModelChoice() {
        if (cloudCard != null) cloudCard.selected(cloud.isSelected());
        if (standaloneCard != null) {
            standaloneCard.selected(standalone.isSelected());
        }
        // Four descriptions, chosen by operating model and production flag.
        planDescription.setText(standalone.isSelected()
                ? production
                ? "Start with a free seven-day Standalone trial. Licence purchase and Cloud Backup are coming soon."
                : "Start with a free seven-day trial, or choose a one-time licence. Cloud Backup is optional."
                : production ? "Start with a free Cloud trial. Paid subscriptions are coming soon."
                : "Start free or choose a subscription. Cloud works across supported devices.");
        // Shows the plan grid for the chosen model, then refreshes card highlights, backup state
        // and the summary.
        planLayouts.show(planHost, standalone.isSelected() ? "standalone" : "cloud");
        refreshPlanCards();
        refreshSetupSummary();
        planHost.revalidate();
        planHost.repaint();
        // On the review step the cards are rebuilt so they show the new model.
        if (step == STEPS.length - 1) populateReview();
    }

    private void configurePlanRadio(
            JRadioButton radio,
            OnboardingPlanCatalog.Plan plan
    ) {
        radio.setName("signupPlan-" + plan.code());
        // Enabled unless production is on and the plan needs payment; those plans also get a
        // Coming soon tooltip.
        radio.setEnabled(!production || !plan.requiresPayment());
        if (production && plan.requiresPayment()) {
            radio.setToolTipText("Coming soon");
        }
        radio.addActionListener(event -> selectPlan(plan));
    }

    private JComponent planCard(JRadioButton radio, OnboardingPlanCatalog.Plan plan) {
        PlanCard card = new PlanCard(radio, plan);
        // Registers the card under its plan code for refreshPlanCards.
        planCards.put(plan.code(), card);
        return card;
    }

    private void selectPlan(OnboardingPlanCatalog.Plan plan) {
        // The plan is stored in the slot for its own model, so picking a Cloud plan leaves the
        // Standalone choice untouched.
        if (plan.model() == OnboardingPlanCatalog.Model.CLOUD) {
            selectedCloud = plan;
        } else {
            selectedStandalone = plan;
        }
        refreshPlanCards();
        // On the review step the summary and the Continue label follow the new plan at once.
        if (step == STEPS.length - 1) {
            populateReview();
            next.setText(plan.requiresPayment()
                    ? "Continue to payment" : "Start free trial");
        }
    }

    private OnboardingPlanCatalog.Plan selectedPlan() {
        return standalone.isSelected() ? selectedStandalone : selectedCloud;
    }

    private void refreshPlanCards() {
        for (Map.Entry<String, PlanCard> entry : planCards.entrySet()) {
            // Exactly one card, the one whose code matches selectedPlan, is outlined; cards of the
            // hidden model are all unselected.
            entry.getValue().selected(entry.getKey().equals(selectedPlan().code()));
        }
        if (backupPrice != null) {
            // Backup can only be added to a paid Standalone licence.
            boolean selectable = !production
                    && selectedStandalone.kind()
                    != OnboardingPlanCatalog.Kind.TRIAL;
            backup.setText(production
                    ? "AlnoMex Cloud Backup" : "Add AlnoMex Cloud Backup");
            // Busy also keeps backup disabled, matching setPlanInputsEnabled during a running
            // stage.
            backup.setEnabled(!busy && selectable);
            if (backupCard != null) {
                backupCard.setEnabled(!busy && selectable);
            }
            // Shows the remembered choice only while backup is selectable; choosing a trial
            // unticks the box but paidBackupSelected keeps the earlier choice for when a licence
            // is chosen again.
            backup.setSelected(selectable && paidBackupSelected);
            backupPrice.setText(production
                    ? "Coming soon"
                    : "NGN 2,500 / month · billed in NGN");
            backupDescription.setText(production
                    ? "Cloud Backup is not available yet. This trial keeps its data on this computer."
                    : "Keep an encrypted recovery copy in AlnoMex Cloud. Your store still runs on this computer.");
        }
    }

    /**
     * Builds a two-line summary such as "Corner Shop · Retail" and "<country name> · NGN · Cloud";
     * the country shows by name through CountryOption.toString.
     */
    private void refreshSetupSummary() {
        if (setupSummary == null) return;
        String model = standalone.isSelected() ? "Standalone" : "Cloud";
        setupSummary.setText(storeName.getText().trim()
                + " · " + businessType.getSelectedItem() + "\n"
                + country.getSelectedItem() + " · " + currencyCode()
                + " · " + model);
        boolean committed = onboarding.store() != null;
        // Before the store exists the note asks for a check; afterwards it turns green and says
        // the store is saved.
        setupCommitState.setText(committed
                ? "Store saved · Continue with the choices below."
                : "Check these details before creating the Store. Choose Edit store details to make a change.");
        setupCommitState.setForeground(committed ? Theme.GREEN : Theme.MUTED);
    }

    private void populateReview() {
        OnboardingPlanCatalog.Plan plan = selectedPlan();
        // Old cards are removed first so each call leaves exactly four.
        review.removeAll();
        review.add(summaryCard("OWNER", firstName.getText().trim() + " " + lastName.getText().trim(),
                accountEmail.getText().trim() + " · email verified", "check"));
        review.add(summaryCard("STORE", storeName.getText().trim(),
                businessType.getSelectedItem() + " · " + country.getSelectedItem()
                        + " · " + currencyCode(), "bag"));
        review.add(summaryCard("OPERATING SETUP", standalone.isSelected() ? "Standalone" : "Cloud",
                standalone.isSelected() ? "One active Windows computer" : "Desktop, web and mobile",
                "lock"));
        // The price line adds billing and backup details through reviewPriceLine.
        review.add(summaryCard("STARTING PLAN", plan.name(), reviewPriceLine(plan), "spark"));
        review.revalidate();
        review.repaint();
    }

    private void showPayment() {
        OnboardingPlanCatalog.Plan plan = selectedPlan();
        special = SpecialPage.PAYMENT;
        complete = false;
        payment.removeAll();
        Theme.add(payment, paymentSummary(plan));
        Theme.gap(payment, 12);
        Theme.add(payment, inlineNote(
                "You’ll review the final amount before paying. Your payment details stay with our secure payment provider.",
                "lock"
        ));
        payment.revalidate();
        payment.repaint();
        pages.show(pageHost, "payment");
        // Passing STEPS.length, which matches no index, marks every sidebar step complete with
        // none current.
        journey.state(STEPS.length);
        compactStep.setText("Ready for payment");
        for (JLabel bar : progressBars) bar.setBackground(Theme.GREEN);
        back.setVisible(true);
        // Continue on this page calls showReady(false), which shows the payment-pending page.
        next.setText("Continue to secure payment");
        next.setName("signupPaymentContinue");
        sizeAction(next);
        status.setForeground(Theme.MUTED);
        status.setText("No payment has been taken.");
        SwingUtilities.invokeLater(next::requestFocusInWindow);
    }

    private JComponent paymentSummary(OnboardingPlanCatalog.Plan plan) {
        Rounded card = new Rounded(ColorToken.CARD, ColorToken.BORDER_SUMMARY, 18);
        card.setLayout(new BorderLayout(16, 0));
        card.setBorder(Theme.pad(14, 16));
        JPanel copy = Theme.column();
        Theme.add(copy, Theme.label(
                standalone.isSelected() ? "STANDALONE LICENCE" : "CLOUD SUBSCRIPTION",
                9, Theme.MUTED, true
        ));
        Theme.gap(copy, 5);
        Theme.add(copy, Theme.label(plan.name(), 17, Theme.INK, true));
        Theme.gap(copy, 4);
        Theme.add(copy, WorkspaceUi.copy(plan.description(), 12, Theme.MUTED));
        // The backup line appears only for a Standalone plan with the box ticked.
        if (standalone.isSelected() && backup.isSelected()) {
            Theme.gap(copy, 8);
            Theme.add(copy, Theme.label(
                    "+ Cloud Backup · NGN 2,500 / month", 11, Theme.BLUE, true
            ));
        }
        card.add(copy, BorderLayout.CENTER);
        JPanel total = Theme.column();
        Theme.add(total, Theme.label(plan.price(), 21, Theme.BLUE, true));
        Theme.gap(total, 3);
        Theme.add(total, Theme.label(plan.cadence(), 10, Theme.MUTED, false));
        card.add(total, BorderLayout.EAST);
        return card;
    }

    private void showReady(boolean trial) {
        OnboardingPlanCatalog.Plan plan = selectedPlan();
        special = SpecialPage.READY;
        complete = true;
        // Only a trial in production opens a workspace from the ready page; otherwise Continue
        // just closes.
        readyWorkspace = trial && production;
        ready.removeAll();
        readyEyebrow.setText(trial ? "TRIAL ACTIVE" : "PAYMENT NOT COMPLETE");
        readyTitle.setText(trial ? "Your Store is ready" : "Complete payment when you’re ready");
        readyIntro.setText(trial
                ? plan.model() == OnboardingPlanCatalog.Model.STANDALONE
                ? "Your seven-day Standalone trial is active on this computer."
                : "Your Cloud trial is ready."
                : "Your Store is saved. Complete payment to activate the plan you selected.");
        JPanel hero = Theme.panel(new BorderLayout(14, 0));
        JLabel mark = new JLabel(new Theme.Glyph("check", 24,
                ColorToken.ACTION_ON_PRIMARY), SwingConstants.CENTER);
        mark.setOpaque(true);
        mark.setBackground(Theme.GREEN);
        mark.setPreferredSize(new Dimension(46, 46));
        hero.add(mark, BorderLayout.WEST);
        JPanel copy = Theme.column();
        Theme.add(copy, Theme.label(trial ? "Welcome, " + firstName.getText().trim() + "."
                : "Your Store is waiting for payment.", 16, Theme.INK, true));
        Theme.gap(copy, 4);
        Theme.add(copy, WorkspaceUi.copy(trial
                ? storeName.getText().trim() + " is ready to start selling."
                : "Return when payment is available to activate this plan and open your Store.",
                12, Theme.MUTED));
        hero.add(copy, BorderLayout.CENTER);
        Theme.add(ready, hero);
        Theme.gap(ready, 12);
        if (trial) {
            Theme.add(ready, trialHomePreview(plan));
        } else {
            Theme.add(ready, infoCard("Your Store is safe",
                    "Your account and Store details are saved while payment is pending.",
                    "No payment has been taken", Theme.color(ColorToken.INFO_SURFACE), "lock"));
        }
        if (!trial) {
            Theme.gap(ready, 12);
            Theme.add(ready, inlineNote(
                    "Sign in again when you’re ready to continue.",
                    "arrow"
            ));
        }
        ready.revalidate();
        ready.repaint();
        pages.show(pageHost, "ready");
        journey.state(STEPS.length);
        compactStep.setText(trial ? "Home · Trial active" : "Payment pending");
        for (JLabel bar : progressBars) bar.setBackground(Theme.GREEN);
        back.setVisible(false);
        closeButton.setVisible(false);
        // A local flag, separate from the radio field of the same name: true for a trial on a
        // Cloud plan.
        boolean cloudTrial = trial
                && plan.model() == OnboardingPlanCatalog.Model.CLOUD;
        // Production trials read Continue to sign in for Cloud and Open my Store for Standalone;
        // outside production a trial reads Done, and pending payment reads Return to sign in.
        next.setText(trial
                ? production
                ? cloudTrial ? "Continue to sign in" : "Open my Store"
                : "Done"
                : "Return to sign in");
        next.setName("signupReturn");
        sizeAction(next);
        status.setForeground(trial ? Theme.BLUE : Theme.MUTED);
        status.setText(trial
                ? production
                ? cloudTrial
                ? "Sign in with your account password to open this Cloud Store."
                : "Open the saved Store with the local password you just created."
                : "Your Store is ready to open."
                : "");
        SwingUtilities.invokeLater(next::requestFocusInWindow);
    }

    /**
     * A mock home screen with zero sales in the chosen currency, an empty order count and a ready
     * register.
     */
    private JComponent trialHomePreview(OnboardingPlanCatalog.Plan plan) {
        JPanel home = Theme.column();
        Theme.add(home, trialBanner(plan));
        Theme.gap(home, 10);
        JPanel stats = Theme.panel(new GridLayout(1, 3, 9, 0));
        stats.add(summaryCard(
                "TODAY'S SALES", currencyCode() + " 0.00", "No sales yet", "spark"
        ));
        stats.add(summaryCard("ORDERS", "0", "Ready for the first order", "bag"));
        stats.add(summaryCard("REGISTER", "Ready", "Open when the shift starts", "check"));
        Theme.add(home, stats);
        Theme.gap(home, 10);
        Theme.add(home, inlineNote(
                "The trial ends automatically after seven days. Home keeps the remaining time visible while you work.",
                "arrow"
        ));
        return home;
    }

    /**
     * Cloud plans and Standalone licences without backup say billed in NGN, Standalone trials say
     * no automatic charge, and a licence with backup adds the monthly backup price.
     */
    private String reviewPriceLine(OnboardingPlanCatalog.Plan plan) {
        if (!standalone.isSelected()) {
            return plan.priceLine() + " · billed in NGN";
        }
        if (plan.kind() == OnboardingPlanCatalog.Kind.TRIAL) {
            return plan.priceLine() + " · no automatic charge";
        }
        if (!backup.isSelected()) {
            return plan.priceLine() + " · billed in NGN";
        }
        return plan.priceLine()
                + " · Backup NGN 2,500 / month · billed in NGN";
    }

    private JComponent trialBanner(OnboardingPlanCatalog.Plan plan) {
        Rounded card = new Rounded(ColorToken.ONBOARDING_RAIL, null, 18);
        card.setLayout(new BorderLayout(16, 0));
        card.setBorder(Theme.pad(13, 15));
        JPanel copy = Theme.column();
        Theme.add(copy, Theme.label(
                "TRIAL ACTIVE",
                9,
                Theme.color(ColorToken.ONBOARDING_RAIL_SUCCESS),
                true
        ));
        Theme.gap(copy, 4);
        Theme.add(copy, Theme.label(plan.model() == OnboardingPlanCatalog.Model.CLOUD
                        ? "AlnoMex Cloud"
                        : "AlnoMex Standalone",
                16, Theme.color(ColorToken.NAVIGATION_TEXT), true
        ));
        Theme.gap(copy, 3);
        Theme.add(copy, Theme.label(
                "Everything is ready. Start your first sale when you’re ready.",
                11,
                Theme.color(ColorToken.ONBOARDING_RAIL_SUPPORT),
                false
        ));
        card.add(copy, BorderLayout.CENTER);
        JPanel days = Theme.column();
        // The days figure comes from the plan catalogue for the chosen plan.
        JLabel number = Theme.label(
                Integer.toString(OnboardingPlanCatalog.trialDays(plan)),
                24,
                Theme.color(ColorToken.NAVIGATION_TEXT),
                true
        );
        number.setHorizontalAlignment(SwingConstants.CENTER);
        Theme.add(days, number);
        Theme.add(days, Theme.label(
                "DAYS LEFT",
                9,
                Theme.color(ColorToken.ONBOARDING_RAIL_SUCCESS),
                true
        ));
        card.add(days, BorderLayout.EAST);
        return card;
    }

    private void updateNavigationMode() {
        // At 1050 pixels or wider the sidebar shows; below that the compact progress bar replaces
        // it.
        boolean wide = getWidth() >= 1050;
        journey.setVisible(wide);
        compactProgress.setVisible(!wide);
        OnboardingGateway.Account account = onboarding.account();
        // Before an account exists the prompt invites sign-in; afterwards it reports the account,
        // with the email only in the wide layout.
        headerPrompt.setText(account == null
                ? "Already use AlnoMex?"
                : wide ? account.email() + " · account created"
                : "Account created");
        workspace.revalidate();
    }

    private Component firstFocusable() {
        JComponent focus = switch (step) {
            case 0 -> firstName;
            case 1 -> otp;
            case 2 -> storeName;
            case 3 -> cloud;
            case 4 -> standalone.isSelected() ? standaloneTrial : cloudTrial;
            // Steps without a dedicated field, such as review, focus the Continue button.
            default -> next;
        };
        return focus;
    }

    private static boolean blank(JTextField field) {
        return field.getText().trim().isEmpty();
    }

    private String countryCode() {
        Object value = country.getSelectedItem();
        // Placeholders and unexpected items give "", which validateStep treats as missing.
        return value instanceof CountryOption option ? option.code() : "";
    }

    private String currencyCode() {
        Object value = currency.getSelectedItem();
        return value instanceof CurrencyOption option ? option.code() : "";
    }

    private boolean standaloneCreationAvailable() {
        // The only test for Standalone creation: it is available exactly when production is off.
        return !production;
    }

    private static CountryOption[] countryOptions() {
        // Country names come from the Java locale data in English and are sorted by name, with the
        // placeholder placed in front.
        List<CountryOption> values = Arrays.stream(Locale.getISOCountries())
                .map(code -> new CountryOption(
                        code,
                        new Locale("", code).getDisplayCountry(Locale.ENGLISH)
                ))
                .sorted(Comparator.comparing(CountryOption::name))
                .toList();
        // Each call builds a fresh array; records compare by value, so a fresh option still
        // matches the combo's equal item in setSelectedItem.
        CountryOption[] result = new CountryOption[values.size() + 1];
        result[0] = new CountryOption("", "Select country");
        for (int index = 0; index < values.size(); index++) {
            result[index + 1] = values.get(index);
        }
        return result;
    }

    private static CurrencyOption[] currencyOptions() {
        // Currencies are sorted by code rather than name, with a placeholder first.
        List<CurrencyOption> values = Currency.getAvailableCurrencies()
                .stream()
                .map(value -> new CurrencyOption(
                        value.getCurrencyCode(),
                        value.getDisplayName(Locale.ENGLISH)
                ))
                .sorted(Comparator.comparing(CurrencyOption::code))
                .toList();
        CurrencyOption[] result = new CurrencyOption[values.size() + 1];
        result[0] = new CurrencyOption("", "Select currency");
        for (int index = 0; index < values.size(); index++) {
            result[index + 1] = values.get(index);
        }
        return result;
    }

    private static CountryOption countryByCode(String code) {
        if (code == null) {
            return null;
        }
        // Codes are trimmed and upper-cased before the match, so " gb " finds the same option as
        // "GB".
        String normalized = code.trim().toUpperCase(Locale.ROOT);
        return Arrays.stream(countryOptions())
                .filter(value -> value.code().equals(normalized))
                .findFirst()
                .orElse(null);
    }

    private static CurrencyOption currencyForCountry(String code) {
        try {
            if (code == null || code.isBlank()) return null;
            // Currency.getInstance throws IllegalArgumentException for a country code the runtime
            // does not know, which the catch turns into null, and it returns null for regions
            // without a currency.
            Currency value = Currency.getInstance(new Locale("", code));
            if (value == null) return null;
            String currencyCode = value.getCurrencyCode();
            return Arrays.stream(currencyOptions())
                    .filter(option -> option.code().equals(currencyCode))
                    .findFirst()
                    .orElse(null);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static CurrencyOption currencyByCode(String code) {
        if (code == null) {
            return null;
        }
        String normalized = code.trim().toUpperCase(Locale.ROOT);
        return Arrays.stream(currencyOptions())
                .filter(option -> option.code().equals(normalized))
                .findFirst()
                .orElse(null);
    }

    /**
     * Lays out the common eyebrow, title and optional description, then leaves a gap for the
     * page's own content.
     */
    private static JPanel page(String eyebrow, String title, String description) {
        JPanel page = Theme.column();
        page.setBorder(new EmptyBorder(4, 0, 14, 0));
        Theme.add(page, Theme.label(eyebrow, 10, Theme.BLUE, true));
        Theme.gap(page, 5);
        Theme.add(page, Theme.label(title, 25, Theme.INK, true));
        if (description != null && !description.isBlank()) {
            Theme.gap(page, 4);
            Theme.add(page, WorkspaceUi.copy(description, 12, Theme.MUTED));
        }
        Theme.gap(page, 14);
        return page;
    }

    private static JPanel scrollPage(JPanel page) {
        JPanel wrapper = Theme.panel(new BorderLayout());
        // The page goes inside a PageCanvas that limits its width, inside a scroll pane from
        // Theme.
        wrapper.add(Theme.scroll(new PageCanvas(page)), BorderLayout.CENTER);
        return wrapper;
    }

    private static JTextField field(String name, String placeholder) {
        JTextField result = new JTextField();
        result.setName(name);
        // The placeholder text goes into a client property for the look and feel to draw.
        result.putClientProperty("JTextField.placeholderText", placeholder);
        sizeControl(result);
        return result;
    }

    private static JPasswordField password(String name, String placeholder) {
        JPasswordField result = new JPasswordField();
        result.setName(name);
        result.putClientProperty("JTextField.placeholderText", placeholder);
        // Asks the look and feel to show a reveal button on the password field.
        result.putClientProperty("FlatLaf.style", "showRevealButton: true");
        sizeControl(result);
        return result;
    }

    @SafeVarargs
    private static <T> JComboBox<T> combo(String name, T... values) {
        JComboBox<T> result = Theme.comboBox(values);
        result.setName(name);
        sizeControl(result);
        return result;
    }

    /**
     * Every text field and combo gets a 42 pixel height, with width free to stretch.
     */
    private static void sizeControl(JComponent control) {
        control.setPreferredSize(new Dimension(300, 42));
        control.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
    }

    private static void sizeAction(JButton button) {
        sizeAction(button, 42);
    }

    private static void sizeAction(JButton button, int height) {
        // Width is the label width plus 38 pixels, at least 96: a 40 pixel label gives 96 and a
        // 100 pixel label gives 138. Callers must resize after changing the text.
        int width = Math.max(
                96,
                button.getFontMetrics(button.getFont())
                        .stringWidth(button.getText()) + 38
        );
        button.setPreferredSize(new Dimension(width, height));
    }

    private static JPanel group(String title, JComponent control) {
        JPanel group = Theme.column();
        Theme.add(group, Theme.label(title, 11, Theme.INK, true));
        Theme.gap(group, 5);
        Theme.add(group, control);
        return group;
    }

    private static JPanel pair(JPanel first, JPanel second) {
        JPanel row = Theme.panel(new GridLayout(1, 2, 12, 0));
        row.add(first);
        row.add(second);
        // The row's maximum height is pinned to its preferred height so the column layout does not
        // stretch it vertically.
        row.setMaximumSize(new Dimension(
                Integer.MAX_VALUE,
                row.getPreferredSize().height
        ));
        return row;
    }

    private static JButton textLink(String text, String name) {
        JButton link = new JButton(text);
        link.setName(name);
        link.setFont(Theme.font(11, true));
        link.setForeground(Theme.BLUE);
        // A borderless, unfilled button drawn like a hyperlink.
        link.setBorder(null);
        link.setOpaque(false);
        link.setContentAreaFilled(false);
        link.setFocusPainted(false);
        link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        link.setMargin(new Insets(3, 0, 3, 0));
        return link;
    }

    private static Rounded inlineNote(String text, String glyph) {
        Rounded note = new Rounded(ColorToken.TINTED_SURFACE, ColorToken.BORDER_TINTED, 14);
        note.setLayout(new BorderLayout(10, 0));
        note.setBorder(Theme.pad(9, 12));
        note.add(new JLabel(new Theme.Glyph(glyph, 16, Theme.BLUE)), BorderLayout.WEST);
        note.add(WorkspaceUi.copy(text, 11, Theme.INK), BorderLayout.CENTER);
        return note;
    }

    private static Rounded infoCard(
            String title,
            String description,
            String foot,
            Color fill,
            String glyph
    ) {
        Rounded card = new Rounded(fill, Theme.color(ColorToken.BORDER_INFO), 18);
        card.setLayout(new BorderLayout(12, 5));
        card.setBorder(Theme.pad(13, 14));
        JLabel icon = new JLabel(new Theme.Glyph(glyph, 19, Theme.BLUE));
        icon.setVerticalAlignment(SwingConstants.TOP);
        card.add(icon, BorderLayout.WEST);
        JPanel copy = Theme.column();
        Theme.add(copy, Theme.label(title, 15, Theme.INK, true));
        Theme.gap(copy, 5);
        Theme.add(copy, WorkspaceUi.copy(description, 12, Theme.MUTED));
        Theme.gap(copy, 7);
        Theme.add(copy, Theme.label(foot, 11, Theme.BLUE, true));
        card.add(copy, BorderLayout.CENTER);
        return card;
    }

    private static Rounded summaryCard(String eyebrow, String primary, String secondary, String glyph) {
        Rounded card = new Rounded(ColorToken.SUBTLE_SURFACE, ColorToken.BORDER_SOFT, 16);
        card.setLayout(new BorderLayout(11, 0));
        card.setBorder(Theme.pad(11, 12));
        card.add(new JLabel(new Theme.Glyph(glyph, 18, Theme.BLUE)), BorderLayout.WEST);
        JPanel copy = Theme.column();
        Theme.add(copy, Theme.label(eyebrow, 9, Theme.MUTED, true));
        Theme.gap(copy, 4);
        Theme.add(copy, summaryText(primary, 13, Theme.INK, true, 34));
        Theme.gap(copy, 2);
        Theme.add(copy, summaryText(secondary, 11, Theme.MUTED, false, 36));
        card.add(copy, BorderLayout.CENTER);
        return card;
    }

    private static JTextArea summaryText(
            String text,
            int size,
            Color color,
            boolean bold,
            int height
    ) {
        JTextArea value = WorkspaceUi.copy(text, size, color);
        value.setFont(Theme.font(size, bold));
        value.setRows(2);
        value.setPreferredSize(new Dimension(220, height));
        value.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        return value;
    }

    // Lets clicks anywhere inside a card act on its control, except on the control itself.
    private static void makeClickable(
            Component component,
            AbstractButton control,
            MouseAdapter listener
    ) {
        // Walks the whole tree; the control is skipped so its own click runs its normal action
        // once, not also through the card listener.
        if (component != control) {
            component.addMouseListener(listener);
            component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                makeClickable(child, control, listener);
            }
        }
    }

    private static void unavailableCursor(Component component, String reason) {
        // Clears the hand cursor and sets the reason as tooltip on every component in the tree.
        component.setCursor(Cursor.getDefaultCursor());
        if (component instanceof JComponent view) {
            view.setToolTipText(reason);
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                unavailableCursor(child, reason);
            }
        }
    }

    public JButton defaultButton() {
        // Returns the Continue button, whose label and name change per page.
        return next;
    }

    public int step() {
        // Stays at the last numbered step while a special page is shown.
        return step;
    }

    public boolean complete() {
        return complete;
    }

    public boolean paymentPreview() {
        return special == SpecialPage.PAYMENT;
    }

    public boolean localSetup() {
        return special == SpecialPage.LOCAL_SETUP;
    }

    public boolean busy() {
        return busy;
    }

    /**
     * What a completed production trial reports: the account email, the store's operating model
     * and the store id.
     */
    public record Completion(
            String email,
            OperatingModel operatingModel,
            String storeId
    ) {
    }

    /**
     * NONE means a numbered step is showing; the others name the extra cards in pageHost.
     */
    private enum SpecialPage { NONE, PAYMENT, LOCAL_SETUP, READY }

    private record CountryOption(String code, String name) {
        /**
         * The country name is what the combo and the summaries display.
         */
        @Override public String toString() { return name; }
    }

    private record CurrencyOption(String code, String name) {
        /**
         * Shows the code and name with a dash between them, or just the name for the placeholder.
         */
        @Override public String toString() { return code.isBlank() ? name : code + " — " + name; }
    }

    /**
     * A selectable card for one operating model, wrapping its radio with a title, description and
     * footer line.
     */
    private final class ChoiceCard extends Rounded {
        ChoiceCard(JRadioButton radio, String title, String description, String foot, String glyph) {
            super(ColorToken.CARD, ColorToken.BORDER_CARD, 18);
            setLayout(new BorderLayout(12, 6));
            setBorder(Theme.pad(13, 14));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            radio.setOpaque(false);
            radio.setFont(Theme.font(15, true));
            radio.setForeground(Theme.INK);
            add(radio, BorderLayout.NORTH);
            JPanel body = Theme.panel(new BorderLayout(10, 0));
            JLabel icon = new JLabel(new Theme.Glyph(glyph, 18, Theme.BLUE));
            icon.setVerticalAlignment(SwingConstants.TOP);
            body.add(icon, BorderLayout.WEST);
            JPanel copy = Theme.column();
            Theme.add(copy, Theme.label(title, 12, Theme.INK, true));
            Theme.gap(copy, 4);
            Theme.add(copy, WorkspaceUi.copy(description, 11, Theme.MUTED));
            Theme.gap(copy, 7);
            Theme.add(copy, Theme.label(foot, 10, Theme.BLUE, true));
            body.add(copy, BorderLayout.CENTER);
            add(body, BorderLayout.CENTER);
            // setSelected on a radio fires no action event, so the card calls refreshModelChoice
            // itself.
            MouseAdapter select = new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent event) {
                    if (isEnabled()) {
                        radio.setSelected(true);
                        refreshModelChoice();
                    }
                }
            };
            makeClickable(this, radio, select);
        }

        /**
         * Selection is shown by a blue outline and tinted fill.
         */
        void selected(boolean value) {
            setOutline(value ? Theme.BLUE : Theme.color(ColorToken.BORDER_CARD));
            setFill(value ? Theme.color(ColorToken.TINTED_SURFACE)
                    : Theme.color(ColorToken.CARD));
            repaint();
        }

        /**
         * The card's mouse listener checks isEnabled, so disabling it also stops card clicks.
         */
        void unavailable(String reason) {
            setEnabled(false);
            setToolTipText(reason);
            setCursor(Cursor.getDefaultCursor());
            for (Component child : getComponents()) {
                unavailableCursor(child, reason);
            }
        }
    }

    /**
     * A selectable card for one plan, showing its badge, price, cadence and description around the
     * plan's radio.
     */
    private final class PlanCard extends Rounded {
        PlanCard(JRadioButton radio, OnboardingPlanCatalog.Plan plan) {
            super(ColorToken.CARD, ColorToken.BORDER_CARD, 17);
            setName("signupPlanCard-" + plan.code());
            setLayout(new BorderLayout(0, 8));
            setBorder(Theme.pad(11, 12));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            radio.setOpaque(false);
            radio.setText(plan.name());
            radio.setFont(Theme.font(13, true));
            radio.setForeground(Theme.INK);
            add(radio, BorderLayout.NORTH);
            JPanel body = Theme.column();
            // In production, paid plans show Coming soon in place of their badge.
            Theme.add(body, Theme.label(
                    production && plan.requiresPayment()
                            ? "COMING SOON" : plan.badge(),
                    9, Theme.BLUE, true
            ));
            Theme.gap(body, 5);
            Theme.add(body, Theme.label(plan.price(), 18, Theme.INK, true));
            Theme.add(body, Theme.label(plan.cadence(), 10, Theme.MUTED, false));
            Theme.gap(body, 6);
            JTextArea description = WorkspaceUi.copy(plan.description(), 10, Theme.MUTED);
            description.setRows(3);
            Theme.add(body, description);
            add(body, BorderLayout.CENTER);
            MouseAdapter select = new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent event) {
                    // Needs both the card and its radio enabled, so production paid plans ignore
                    // card clicks; selectPlan is called directly because setSelected fires no
                    // action event.
                    if (isEnabled() && radio.isEnabled()) {
                        radio.setSelected(true);
                        selectPlan(plan);
                    }
                }
            };
            makeClickable(this, radio, select);
        }

        void selected(boolean value) {
            setOutline(value ? Theme.BLUE : Theme.color(ColorToken.BORDER_CARD));
            setFill(value ? Theme.color(ColorToken.TINTED_SURFACE)
                    : Theme.color(ColorToken.CARD));
            repaint();
        }
    }

    /**
     * A 24 pixel checkbox icon: a blue filled square with a white tick when checked, otherwise an
     * empty outlined square.
     */
    private static final class LargeCheck implements Icon {
        private final boolean checked;

        LargeCheck(boolean checked) {
            this.checked = checked;
        }

        @Override public int getIconWidth() { return 24; }
        @Override public int getIconHeight() { return 24; }

        @Override
        public void paintIcon(Component c, Graphics graphics, int x, int y) {
            Graphics2D g = (Graphics2D) graphics.create();
            Theme.quality(g);
            g.setColor(checked ? Theme.BLUE : Theme.color(ColorToken.CARD));
            // The square is 23 pixels so its outline stays inside the 24 pixel icon.
            g.fillRoundRect(x, y, 23, 23, 7, 7);
            g.setColor(checked ? Theme.BLUE : Theme.color(ColorToken.CHECKBOX_BORDER));
            g.drawRoundRect(x, y, 23, 23, 7, 7);
            if (checked) {
                g.setColor(Theme.color(ColorToken.ACTION_ON_PRIMARY));
                g.setStroke(new BasicStroke(
                        2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND
                ));
                // The tick runs from (6,12) down to (10,16) and up to (18,7), relative to the
                // icon's corner.
                g.drawLine(x + 6, y + 12, x + 10, y + 16);
                g.drawLine(x + 10, y + 16, x + 18, y + 7);
            }
            g.dispose();
        }
    }

    // Accepts digits only, up to a fixed length.
    private static final class Digits extends DocumentFilter {
        private final int length;

        Digits(int length) { this.length = length; }

        @Override
        public void replace(
                FilterBypass fb,
                int offset,
                int count,
                String text,
                AttributeSet attrs
        ) throws BadLocationException {
            // Non-digits are dropped before the length check, so pasting "3-4" into an empty field
            // inserts "34".
            String value = text == null ? "" : text.replaceAll("\\D", "");
            // New length is the current length minus the replaced characters plus the new digits:
            // with "12" present, pasting "345" gives 5, which exceeds four.
            int size = fb.getDocument().getLength() - count + value.length();
            // An input that would exceed the limit is refused whole, not cut short.
            if (size <= length) {
                super.replace(fb, offset, count, value, attrs);
            }
        }

        @Override
        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
                throws BadLocationException {
            // Plain typing is a replace of zero characters, so it gets the same filtering.
            replace(fb, offset, 0, string, attr);
        }
    }

    /**
     * Holds one page centred at no more than 800 pixels wide, scrolling vertically only.
     */
    private static final class PageCanvas extends JPanel implements Scrollable {
        private final JPanel content;

        PageCanvas(JPanel content) {
            this.content = content;
            setOpaque(false);
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBorder(new EmptyBorder(14, 22, 14, 22));
            content.setAlignmentX(Component.CENTER_ALIGNMENT);
            // The maximum width is 800 at the content's current preferred height, so BoxLayout
            // centres it without stretching it taller.
            content.setMaximumSize(new Dimension(800, content.getPreferredSize().height));
            add(content);
        }

        @Override
        public void doLayout() {
            // Recomputed before every layout because the preferred height changes when pages are
            // rebuilt or text wraps.
            content.setMaximumSize(new Dimension(800, content.getPreferredSize().height));
            super.doLayout();
        }

        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        /**
         * A wheel notch scrolls 22 pixels; a page step scrolls the visible height less 44, never
         * under 22.
         */
        @Override public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) { return 22; }
        @Override public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            return Math.max(22, visible.height - 44);
        }
        /**
         * Tracking the viewport width while not tracking its height gives only a vertical
         * scrollbar.
         */
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /**
     * The wide-layout step list, drawn on a vertical gradient, with a note whose wording depends
     * on Standalone availability.
     */
    private final class JourneySidebar extends JPanel {
        private final JourneyStep[] items = new JourneyStep[STEPS.length];

        JourneySidebar() {
            setOpaque(false);
            setLayout(new BorderLayout());
            setBorder(new EmptyBorder(20, 22, 16, 22));
            JPanel top = Theme.column();
            Theme.add(top, Theme.label(
                    "CREATE YOUR STORE", 10,
                    Theme.color(ColorToken.ONBOARDING_RAIL_EYEBROW), true
            ));
            Theme.gap(top, 7);
            Theme.add(top, Theme.label(
                    "Six clear steps.", 22,
                    Theme.color(ColorToken.NAVIGATION_TEXT), true
            ));
            Theme.gap(top, 5);
            Theme.add(top, WorkspaceUi.copy(
                    "Create, verify and choose how this store begins.",
                    12, RAIL_MUTED
            ));
            Theme.gap(top, 14);
            for (int index = 0; index < items.length; index++) {
                items[index] = new JourneyStep(index + 1, STEPS[index], STEP_HELP[index]);
                Theme.add(top, items[index]);
                if (index < items.length - 1) Theme.gap(top, 3);
            }
            add(top, BorderLayout.NORTH);
            Rounded note = new Rounded(
                    ColorToken.ONBOARDING_RAIL_CARD,
                    ColorToken.ONBOARDING_RAIL_BORDER,
                    15
            );
            note.setLayout(new BorderLayout(9, 0));
            note.setBorder(Theme.pad(10, 11));
            note.add(new JLabel(new Theme.Glyph(
                    standaloneCreationAvailable() ? "lock" : "spark",
                    16, ColorToken.ONBOARDING_RAIL_ICON
            )), BorderLayout.WEST);
            note.add(WorkspaceUi.copy(
                    standaloneCreationAvailable()
                            ? "Standalone works offline after its one-time online setup."
                            : "Cloud signup is available now. Standalone setup is coming soon.",
                    11,
                    Theme.color(ColorToken.ONBOARDING_RAIL_SUPPORT)
            ), BorderLayout.CENTER);
            add(note, BorderLayout.SOUTH);
        }

        void state(int current) {
            for (int index = 0; index < items.length; index++) {
                // Steps before current are marked done and the one equal to current is
                // highlighted; a value of 6 marks all six done.
                items[index].state(index < current, index == current);
            }
            repaint();
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            Theme.quality(g);
            // The gradient is painted first; the panel is not opaque, so super.paintComponent
            // leaves it visible under the child components.
            g.setPaint(new GradientPaint(
                    0, 0, NAVY, 0, getHeight(),
                    Theme.color(ColorToken.ONBOARDING_RAIL_END)
            ));
            g.fillRect(0, 0, getWidth(), getHeight());
            g.dispose();
            super.paintComponent(graphics);
        }
    }

    private static final class JourneyStep extends JPanel {
        private final int index;
        private final JLabel marker;
        private final JLabel title;
        private final JLabel help;

        /**
         * index is one-based, as shown in the marker, while STEPS and STEP_HELP are read with
         * index - 1.
         */
        JourneyStep(int index, String name, String supporting) {
            super(new BorderLayout(11, 0));
            this.index = index;
            setName("signupJourney-" + index);
            setOpaque(true);
            setBorder(new EmptyBorder(6, 9, 6, 9));
            marker = new JLabel(Integer.toString(index), SwingConstants.CENTER);
            marker.setFont(Theme.font(11, true));
            marker.setPreferredSize(new Dimension(27, 27));
            marker.setOpaque(true);
            add(marker, BorderLayout.WEST);
            JPanel copy = Theme.column();
            title = Theme.label(name, 13, Theme.color(ColorToken.NAVIGATION_TEXT), true);
            help = Theme.label(supporting, 10, RAIL_MUTED, false);
            Theme.add(copy, title);
            Theme.gap(copy, 2);
            Theme.add(copy, help);
            add(copy, BorderLayout.CENTER);
            // Starts with step 1 as current until the sidebar's state call replaces it.
            state(false, index == 1);
        }

        void state(boolean done, boolean current) {
            putClientProperty(
                    "signup.state",
                    done ? "complete" : current ? "current" : "upcoming"
            );
            setBackground(current ? NAVY_LIGHT : Theme.color(ColorToken.TRANSPARENT));
            // Completed steps show a check mark in place of their number.
            marker.setText(done ? "✓" : Integer.toString(index));
            marker.setBackground(done ? Theme.GREEN : current ? Theme.BLUE
                    : Theme.color(ColorToken.ONBOARDING_RAIL_STEP));
            marker.setForeground(Theme.color(ColorToken.NAVIGATION_TEXT));
            title.setForeground(current || done
                    ? Theme.color(ColorToken.NAVIGATION_TEXT) : RAIL_MUTED);
            // Completed steps replace their hint with Complete; the original hint returns if the
            // step becomes current or upcoming again.
            help.setText(done ? "Complete" : STEP_HELP[index - 1]);
            help.setForeground(done ? Theme.color(ColorToken.ONBOARDING_RAIL_SUCCESS) : RAIL_MUTED);
        }
    }
}
