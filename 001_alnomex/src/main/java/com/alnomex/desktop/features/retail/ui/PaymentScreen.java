/*
 * Builds and drives a Swing checkout panel that records how a sale, or a dining table bill, is
 * paid, and hands the final payment list to a submit callback. Payment allocations live in a
 * CheckoutDraft, which also tracks the split flag, the confirmation flag and the stage (details,
 * review, submitting). Nearly every listener clears the explicit issue and then calls update(),
 * which recomputes visibility, enablement, captions and the issue banner and rebuilds the payment
 * rows from the draft. The normal path is details form, then the confirmation checkbox, then
 * openReview, then submitReviewed; navigateBack and failed return to the details card. repriced
 * replaces the screen with a fresh one that reuses the draft and the values already typed.
 */
package com.alnomex.desktop.features.retail.ui;

import com.alnomex.desktop.features.retail.application.RetailOperations;
import com.alnomex.desktop.features.retail.model.CheckoutDetails;
import com.alnomex.desktop.features.retail.model.CheckoutDraft;
import com.alnomex.desktop.features.retail.model.PosType;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LocalizedFormats;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class PaymentScreen extends JPanel {
    /**
     * Key prefix for localized labels. ui() builds the same "retail.paymentScreen." prefix from
     * two literals, and confirmationGuidance compares rendered keys against P plus a suffix, so
     * the two spellings must stay identical.
     */
    private static final String P = "retail.paymentScreen.";
    private final RetailOperations.Prepared prepared;
    private final CheckoutDraft draft;
    /**
     * Null in dining mode, because the public constructor passes null. Code that reaches pos sits
     * on retail-only paths, such as the customer card, the terms listener and creditStats when
     * prepared is non-null.
     */
    private final PosScreen pos;
    /**
     * Formats amounts for every label: pos::money for retail, and Money.format with the given
     * currency in dining mode.
     */
    private final Function<BigDecimal, String> money;
    /**
     * Total to collect. It is fixed for the life of the screen; repriced builds a new screen
     * instead of changing it. balance(), exact() and availableFor() all subtract applied
     * allocations from this value.
     */
    private final BigDecimal due;
    /**
     * True only when the public constructor is used. The private constructor receives false from
     * both the retail constructor and repriced.
     */
    private final boolean dining;

    /**
     * Validation failure that carries a localized UiText. The superclass message is rendered in
     * English, while problem() pulls uiText() out for display. Extending IllegalArgumentException
     * lets the existing catch blocks handle both these failures and ordinary parse failures.
     */
    private static final class Validation extends IllegalArgumentException implements LocalizedProblem {
        private final UiText text;
        /**
         * The suffix is turned into a full "retail.paymentScreen." key by ui().
         */
        private Validation(String suffix) { this(ui(suffix)); }
        private Validation(UiText text) { super(text.render(Locale.ENGLISH)); this.text = text; }
        @Override public UiText uiText() { return text; }
    }

    /**
     * Receiving bank account for the bank combos. The placeholder row has a blank id, and every
     * bank check treats a blank id the same as no selection. toString returns the rendered label
     * so the combo shows readable text.
     */
    record Bank(String id, UiText text) { Bank(String id, String label) { this(id, UiText.literal(label)); } String label() { return text.render(); } @Override public String toString() { return label(); } }
    /**
     * Payment status choice. id is the wire value ("instant", "part_instant", "pod", "credit")
     * compared against paymentOption, or blank for the "choose" placeholder.
     */
    record Term(String id, UiText title) { @Override public String toString() { return title.render(); } }
    /**
     * A null method marks the placeholder row at index 0 of each method combo. Selection code
     * starts its loops at index 1 to skip it.
     */
    record MethodChoice(CheckoutDraft.PaymentMethod method, UiText title) { @Override public String toString() { return title.render(); } }
    private final JComboBox<Bank> banks = Theme.comboBox();
    private final JComboBox<Term> terms = Theme.comboBox();
    private final JComboBox<MethodChoice> methodChoice = Theme.comboBox();
    /**
     * Holds the four less common methods behind a "more" placeholder at index 0. Entry-clearing
     * code resets it to that placeholder.
     */
    private final JComboBox<MethodChoice> moreMethods = Theme.comboBox();
    private final JTextField amount = new JTextField();
    private final JTextField reference = new JTextField();
    /**
     * Defaults to today's ISO date. parseDate accepts only yyyy-MM-dd text that is not after
     * today.
     */
    private final JTextField date = new JTextField(LocalDate.now().toString());
    /**
     * Confirmation checkbox. In retail single-payment mode, ticking it also writes the form into
     * the draft as the only allocation, and unticking removes it.
     */
    private final JCheckBox received = new JCheckBox();
    private final JToggleButton split = LocalizedText.text(new JToggleButton(), ui("splitPayment"));
    private final JLabel remaining = Theme.label("", 22, Theme.INK, true);
    private final JLabel change = Theme.label("", 13, Theme.GREEN, true);
    private final JLabel amountLabel = Theme.label("", 13, Theme.INK, true);
    private final String currency;
    /**
     * Text of the issue banner. update() fills it from currentIssue(), so it shows either an
     * explicit issue or the first blocking rule.
     */
    private final JTextArea message = WorkspaceUi.copy("", 12, Theme.color(ColorToken.DANGER));
    private final Theme.Rounded messagePanel = new Theme.Rounded(
        ColorToken.DANGER_BACKGROUND, ColorToken.DANGER_BORDER, 10
    );
    private final JPanel entries = Theme.column();
    private final JPanel bankFields = Theme.column();
    private final JPanel editor = Theme.column();
    private final JPanel keypad = Theme.panel(new GridLayout(4, 3, 8, 8));
    private final JPanel extraFields = Theme.column();
    private final JPanel methods = Theme.panel(new GridLayout(1, 4, 8, 0));
    private final JPanel entriesHolder = new WorkspaceUi.WidthPanel();
    private final JScrollPane entriesScroll = Theme.scroll(entriesHolder);
    private final JScrollPane optionsScroll;
    private final JButton complete;
    private final JButton reviewSale;
    private final JButton addPayment;
    private final JButton exactAmount;
    private final JButton backButton;
    private final JButton summaryToggle;
    /**
     * CardLayout with two cards, "details" and "review". navigateBack, openReview and failed
     * switch between them by name.
     */
    private final JPanel stages = Theme.panel(new CardLayout());
    private final JPanel reviewHolder = Theme.panel(new BorderLayout());
    private final Consumer<List<RetailOperations.Payment>> submit;
    /**
     * Wire form of the chosen payment method, or empty when none is chosen. selectedMethod()
     * converts it back through fromTitle.
     */
    private String method = "";
    /**
     * Wire value of the payment status. It starts at "instant" and is overwritten from the
     * prepared sale in retail mode. "pod" and "credit" count as deferred.
     */
    private String paymentOption = "instant";
    /**
     * Gate for most checks. canComplete, blockingIssue and addPayment all refuse while it is
     * false.
     */
    private boolean statusChosen;
    /**
     * Dining mode only: whether the inline editor is open for a split entry. It starts true so the
     * first entry form is visible.
     */
    private boolean editingSplit = true;
    /**
     * Index of the allocation being edited inline, or -1. balance() skips that index so its amount
     * is free again while the form is edited, and canComplete refuses while it is set.
     */
    private int editingIndex = -1;
    private final JPanel paymentEntryActions = Theme.panel(new BorderLayout(10, 0));
    private final JButton cancelEntry = RetailUiTheme.control(
        LocalizedText.action(ui("cancel"), "cancelPaymentEntry",
            false, this::cancelEntry));
    private final ButtonGroup methodGroup = new ButtonGroup();
    private final JPanel amountFields = Theme.column();
    private final JPanel amountEntry = Theme.column();
    private final JButton anotherPayment = LocalizedText.action(
        ui("addPayment"), "anotherPayment",
        true, this::beginPaymentEntry
    );
    private final JLabel paid = Theme.label("", 13, Theme.INK, true);
    private final JLabel emptyPayments = LocalizedText.text(
        Theme.label("", 13, Theme.MUTED, false),
        ui("noPaymentsAddedYet")
    );
    /**
     * Message set by showIssue. While non-blank it takes priority over blockingIssue(), until
     * clearIssue resets it.
     */
    private UiText explicitIssue = UiText.literal("");
    /**
     * Control outlined by focusFirstInvalid. clearIssue removes the outline and forgets it.
     */
    private JComponent invalidControl;

/**
 * Retail entry point. It takes formatting, currency, store name, due amount and banks from the
 * PosScreen and the prepared sale, and routes submission to pos.submitPayment with this same
 * prepared sale.
 */
PaymentScreen(
        PosScreen pos,
        RetailOperations.Prepared prepared,
        Runnable back
    ) {
        this(
            pos,
            prepared,
            pos::money,
            pos.store.currency(),
            pos.store.name(),
            prepared.due(),
            prepared.banks(),
            null,
            back,
            tender -> pos.submitPayment(prepared, tender),
            false,
            null
        );
    }

    /**
     * Dining settlement entry point. There is no PosScreen or prepared sale; the caller supplies
     * the currency, the bank list, a summary panel and the submit consumer, and dining mode is
     * switched on.
     */
    public PaymentScreen(
        String currency,
        String caption,
        BigDecimal due,
        com.fasterxml.jackson.databind.JsonNode banks,
        JPanel diningSummary,
        Runnable back,
        Consumer<List<RetailOperations.Payment>> submit
    ) {
        this(
            null,
            null,
            value -> Money.format(value, currency),
            currency,
            caption,
            due,
            banks,
            diningSummary,
            back,
            submit,
            true,
            null
        );
    }

/**
 * Shared constructor. retainedDraft is non-null only when called from repriced, so payments, split
 * and confirmation survive repricing.
 */
private PaymentScreen(
        PosScreen pos,
        RetailOperations.Prepared prepared,
        Function<BigDecimal, String> money,
        String currency,
        String caption,
        BigDecimal due,
        com.fasterxml.jackson.databind.JsonNode bankList,
        JPanel diningSummary,
        Runnable back,
        Consumer<List<RetailOperations.Payment>> submit,
        boolean dining,
        CheckoutDraft retainedDraft
    ) {
        super(new BorderLayout(0, 10));
        this.pos = pos; this.prepared = prepared; this.money = money; this.due = due; this.dining = dining; this.submit = submit;
        // A dining screen with no retained draft starts from an empty Sale, because there is no
        // prepared sale.
        draft = retainedDraft == null ? new CheckoutDraft(prepared == null ? new Sale() : prepared.sale()) : retainedDraft;
        this.currency = currency;
        // Retail screens inherit the status already stored on the sale.
        if (prepared != null) paymentOption = prepared.sale().paymentOption;
        // The status counts as chosen for dining, for guest sales with a blank customer id, and
        // when the sale records an explicit choice. In dining, prepared is null, and the
        // short-circuit on the first operand keeps it from being read.
        statusChosen = dining || prepared.sale().customerId.isBlank() || prepared.sale().paymentStatusChosen;
        // Index 0 placeholder with a null method. selectMethod, addPayment and cancelEntry reset
        // the combo to it.
        moreMethods.addItem(new MethodChoice(null, ui("more")));
        for (CheckoutDraft.PaymentMethod choice : List.of(
            CheckoutDraft.PaymentMethod.USSD, CheckoutDraft.PaymentMethod.CHEQUE,
            CheckoutDraft.PaymentMethod.MOBILE_MONEY, CheckoutDraft.PaymentMethod.OTHERS
        )) moreMethods.addItem(new MethodChoice(choice, methodText(choice)));
        // On a locale change the combo is repainted so each MethodChoice's toString renders in the
        // new language.
        LocalizedText.bind(moreMethods, "choices", () -> {
            moreMethods.revalidate();
            moreMethods.repaint();
        });
        setName("paymentScreen");
        setBackground(Theme.color(ColorToken.HOME_CANVAS));
        setBorder(Theme.pad(10, 14));
        JPanel header = Theme.panel(new BorderLayout(14, 0)); header.setName("checkoutHeader");
        backButton = RetailUiTheme.control(LocalizedText.action(
            ui(dining ? "backToBill" : "backToSale"), "backToSale", false,
            () -> navigateBack(back)
        ));
        header.add(backButton, BorderLayout.WEST);
        // The dining look also applies to retail sales whose posType is DINING. prepared is read
        // only when dining is false.
        boolean diningIdentity = dining || prepared.sale().posType == PosType.DINING;
        PosIdentity.context(this, diningIdentity);
        JPanel title = Theme.column();
        Theme.add(title, PosIdentity.heading(LocalizedText.text(Theme.label("", 21, Theme.INK, true),
            ui(dining ? "settleTable" : diningContext() ? "diningCheckout" : "checkout")), diningIdentity));
        header.add(title, BorderLayout.CENTER);
        // The action here does nothing. The real toggle listener is added once the responsive
        // layout runnable exists further down.
        summaryToggle = RetailUiTheme.control(LocalizedText.action(
            ui(dining ? "saleSummary" : "cartSummary"), "paymentSummary", false, () -> {}
        ));
        JPanel headerActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        headerActions.add(summaryToggle);
        if (pos != null) headerActions.add(pos.storeControl());
        header.add(headerActions, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        // Retail builds the customer card, which also fills the terms combo and attaches its
        // listener. That must happen before the status form below places the combo.
        JPanel summary = dining ? diningSummary : retailCustomerCards();
        Theme.Rounded paymentCard = new Theme.Rounded(ColorToken.CARD, ColorToken.HOME_EDGE, 18);
        paymentCard.setLayout(new BorderLayout());
        paymentCard.setBorder(Theme.pad(14, 16));
        JPanel options = Theme.column();
        options.setName("paymentOptionsForm");
        JPanel payHeading = Theme.panel(new BorderLayout());
        payHeading.add(LocalizedText.label(P + "payment", 18, Theme.INK, true), BorderLayout.CENTER);
        split.setName("splitPayment");
        split.setOpaque(false);
        split.setFont(Theme.font(13, true));
        RetailUiTheme.selectableControl(split);
        split.setPreferredSize(new Dimension(176, 38));
        payHeading.add(split, BorderLayout.EAST);
        section(options, payHeading, 38);
        Theme.gap(options, 8);
        // The payment status step appears only in retail. A guest sale gets a fixed "fully paid"
        // caption instead of the terms combo.
        if (!dining) {
            Theme.add(options, LocalizedText.label(P + "1PaymentStatus", 12, Theme.MUTED, true));
            Theme.gap(options, 4);
            if (prepared.sale().customerId.isBlank()) {
                JLabel full = LocalizedText.label(P+"fullyPaidGuestSale", 14, Theme.INK, true);
                section(options, full, 28);
            } else {
                JPanel statusForm = Theme.column(); statusForm.setName("paymentStatusTouchForm");
                section(statusForm, terms, 42); WorkspaceUi.reserveTouchScrollLane(statusForm);
                Theme.add(options, statusForm);
            }
            Theme.gap(options, 10);
        }
        Theme.Rounded balance = new Theme.Rounded(ColorToken.POS_BALANCE, ColorToken.POS_BALANCE_EDGE, 14);
        balance.setLayout(new BorderLayout());
        balance.setBorder(Theme.pad(8, 12));
        balance.add(LocalizedText.label(P + "remaining", 13, Theme.INK, true),
            BorderLayout.CENTER);
        balance.add(remaining, BorderLayout.EAST);
        section(options, balance, 48);
        Theme.gap(options, 10);
        ButtonGroup group = methodGroup;
        // Retail picks the method from a combo of every PaymentMethod. Dining uses three toggle
        // buttons in a ButtonGroup.
        if (!dining) {
            methods.setLayout(new BorderLayout()); methodChoice.setName("paymentMethod");
            methodChoice.addItem(new MethodChoice(null, ui("selectPaymentMethod")));
            for (CheckoutDraft.PaymentMethod choice : CheckoutDraft.PaymentMethod.values())
                methodChoice.addItem(new MethodChoice(choice, methodText(choice)));
            methods.add(methodChoice, BorderLayout.CENTER);
            // Choosing a real method stores its wire value and prefills the amount with the exact
            // remaining balance. Picking the placeholder clears method, which hides the amount
            // fields in update().
            methodChoice.addActionListener(e -> {
                MethodChoice selectedChoice = (MethodChoice) methodChoice.getSelectedItem();
                method = selectedChoice != null && selectedChoice.method() != null
                    ? selectedChoice.method().wire() : "";
                clearIssue();
                if (!method.isBlank()) setExactAmount();
                update();
            });
        } else {
            for (CheckoutDraft.PaymentMethod choice : List.of(
                CheckoutDraft.PaymentMethod.CASH, CheckoutDraft.PaymentMethod.ATM_CARD,
                CheckoutDraft.PaymentMethod.BANK_TRANSFER
            )) {
                // Component names come out as methodCard, methodTransfer or methodCash.
                String componentName = choice == CheckoutDraft.PaymentMethod.ATM_CARD ? "Card"
                    : choice == CheckoutDraft.PaymentMethod.BANK_TRANSFER ? "Transfer" : "Cash";
                JToggleButton methodButton = RetailUiTheme.selectableControl(LocalizedText.text(new JToggleButton(),
                    methodText(choice)));
                methodButton.setName("method" + componentName);
                // The action command holds the wire value, and selectMethod finds the button to
                // select by comparing against it.
                methodButton.setActionCommand(choice.wire());
                methodButton.setFont(Theme.font(13, true));
                methodButton.setSelected(false);
                group.add(methodButton); methods.add(methodButton);
                methodButton.addActionListener(e -> {
                    method = choice.wire(); clearIssue(); setExactAmount(); update();
                });
            }
        }
        // Both modes replace the initial 1×4 grid: retail switched to BorderLayout above, and
        // dining uses a 1×3 grid for its three buttons.
        if (dining) methods.setLayout(new GridLayout(1, 3, 8, 0));
        Theme.add(editor, LocalizedText.label(P + "2PaymentMethod", 12, Theme.MUTED, true));
        Theme.gap(editor, 4); section(editor, methods, 42); Theme.gap(editor, 10);
        JPanel accountHeading = Theme.panel(new BorderLayout());
        accountHeading.add(LocalizedText.label(P+"receivingBankAccount", 13, Theme.INK, true), BorderLayout.CENTER);
        section(bankFields, accountHeading, 22); Theme.gap(bankFields, 4); banks.setName("receivingBank");
        // An empty selected id leaves the placeholder row selected.
        setBanks(bankList, "");
        banks.addActionListener(e -> { clearIssue(); update(); });
        section(bankFields, banks, 42); Theme.gap(bankFields, 10);
        Theme.add(amountFields, bankFields);
        JPanel amountHeading = Theme.panel(new BorderLayout()); amountHeading.add(amountLabel, BorderLayout.CENTER);
        JButton keypadToggle = RetailUiTheme.control(
            LocalizedText.action(ui("keypad"), "showKeypad", false,
                () -> { keypad.setVisible(!keypad.isVisible()); revalidate(); }));
        amountHeading.add(keypadToggle, BorderLayout.EAST);
        section(amountEntry, amountHeading, 40); Theme.gap(amountEntry, 6);
        amount.setName("paymentAmount"); amount.setFont(Theme.font(25, true));
        LocalizedText.placeholder(amount, P + "000");
        // Starts disabled. updateExactAmount enables it once a method is chosen and the typed
        // amount differs from the exact balance.
        exactAmount = RetailUiTheme.control(LocalizedText.action(ui("payRemaining"), "exactAmount", false, this::setExactAmount));
        exactAmount.setEnabled(false);
        JPanel amountRow = Theme.panel(new BorderLayout(8, 0)); amountRow.add(amount, BorderLayout.CENTER);
        amountRow.add(exactAmount, BorderLayout.EAST);
        section(amountEntry, amountRow, 52); Theme.gap(amountEntry, 10);
        // Any edit to the amount re-checks the pay-remaining button and re-runs update().
        amount.getDocument().addDocumentListener(new DocumentListener() {
            private void changed() { clearIssue(); updateExactAmount(); update(); }
            @Override public void insertUpdate(DocumentEvent e) { changed(); }
            @Override public void removeUpdate(DocumentEvent e) { changed(); }
            @Override public void changedUpdate(DocumentEvent e) { changed(); }
        });
        // The keypad has twelve keys for the 4×3 grid. Backspace drops the last character and is a
        // no-op on empty text. The decimal key appends the locale separator only when neither '.'
        // nor ',' is present yet, so "12" becomes "12," in French but "12.5" is unchanged. Digits
        // append as typed.
        for (String key : List.of("1","2","3","4","5","6","7","8","9",".","0","⌫")) {
            JButton keyButton = RetailUiTheme.control(WorkspaceUi.action(key, "key-"+key, false, () -> {
                String text = amount.getText();
                if (key.equals("⌫")) amount.setText(text.isEmpty() ? "" : text.substring(0, text.length()-1));
                else if (key.equals(".")) {
                    if (!text.contains(".") && !text.contains(",")) amount.setText(text + decimalSeparator());
                 } else amount.setText(text + key);
             }));
            // The decimal key's caption follows the active locale's separator.
            if (key.equals(".")) LocalizedText.text(keyButton, PaymentScreen::decimalSeparator);
            keyButton.setFont(Theme.font(19, true)); keypad.add(keyButton);
        }
        // The keypad is hidden until the keypad toggle shows it.
        section(amountEntry, keypad, 208); keypad.setVisible(false);
        Theme.add(amountFields, amountEntry);
        JButton details = RetailUiTheme.control(
            LocalizedText.action(ui("referencePaymentDate"), "paymentDetails",
                false, () -> { extraFields.setVisible(!extraFields.isVisible()); revalidate(); }));
        section(amountFields, details, 40); Theme.gap(amountFields, 8);
        JPanel detailRow = Theme.panel(new GridLayout(1, 2, 12, 0));
        JPanel ref = Theme.column(); Theme.add(ref, LocalizedText.label(P + "referenceOptional", 12, Theme.MUTED, false)); Theme.gap(ref, 4);
        reference.setName("paymentReference"); section(ref, reference, 40); detailRow.add(ref);
        JPanel dated = Theme.column(); Theme.add(dated, LocalizedText.label(P + "paymentDateYyyyMmDd", 12, Theme.MUTED, false)); Theme.gap(dated, 4);
        date.setName("paymentDate");
        date.getDocument().addDocumentListener(new DocumentListener() {
            private void changed() { clearIssue(); update(); }
            @Override public void insertUpdate(DocumentEvent e) { changed(); }
            @Override public void removeUpdate(DocumentEvent e) { changed(); }
            @Override public void changedUpdate(DocumentEvent e) { changed(); }
        });
        section(dated, date, 40); detailRow.add(dated); section(extraFields, detailRow, 61); Theme.gap(extraFields, 8);
        // Reference and date stay hidden until the details button toggles them on, or
        // focusFirstInvalid reveals them for a bad date.
        Theme.add(amountFields, extraFields); extraFields.setVisible(false);
        addPayment = LocalizedText.action(ui("useThisPayment"),
            "addPayment", true, this::addPayment);
        addPayment.setPreferredSize(new Dimension(400, 44)); paymentEntryActions.add(addPayment);
        // addPayment sits in the default CENTER position and cancel on the WEST. update() shows
        // this row only in dining mode while the editor is open and a method is chosen.
        paymentEntryActions.add(cancelEntry, BorderLayout.WEST);
        Theme.gap(amountFields, 8); Theme.add(editor, amountFields);
        Theme.gap(editor, 8); Theme.add(editor, paymentEntryActions);
        editor.setName("paymentEntryTouchForm"); WorkspaceUi.reserveTouchScrollLane(editor); Theme.add(options, editor);
        Theme.add(options, paid); Theme.gap(options, 8);
        emptyPayments.setName("splitPaymentsEmpty"); Theme.add(options, emptyPayments); Theme.gap(options, 8);
        section(options, anotherPayment, 46); Theme.gap(options, 10);
        entriesHolder.add(entries, BorderLayout.NORTH); entriesScroll.setName("splitPaymentsScroll");
        section(options, entriesScroll, 130);
        Theme.gap(options, 8); Theme.add(options, change);
        JPanel optionHolder = new WorkspaceUi.WidthPanel(); optionHolder.add(options, BorderLayout.NORTH);
        optionsScroll = Theme.scroll(optionHolder);
        optionsScroll.setName("paymentOptionsScroll");
        paymentCard.add(optionsScroll, BorderLayout.CENTER);
        JPanel checkoutWork = Theme.panel(new BorderLayout(0, 12)); checkoutWork.setName("checkoutWork");
        checkoutWork.add(summary, BorderLayout.NORTH); checkoutWork.add(paymentCard, BorderLayout.CENTER);

        // Retail puts the cart summary in the left column and the customer card plus payment card
        // on the right. Dining reuses the caller's summary panel.
        JPanel cartSummary = dining ? summary : retailOrderSummary();
        JPanel content = Theme.panel(new GridLayout(1, 2, 20, 0)); content.setName("checkoutMain");
        if (dining) { content.add(summary); content.add(paymentCard); }
        else { content.add(cartSummary); content.add(checkoutWork); }
        JPanel footer = Theme.panel(new BorderLayout(10, 0)); footer.setName("paymentCompletion");
        footer.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.color(ColorToken.POS_FOOTER_EDGE)),
            BorderFactory.createEmptyBorder(6, 0, 0, 0)
        ));
        received.setName("confirmPayments");
        received.setOpaque(false); received.setFont(Theme.font(13, true));
        RetailUiTheme.checkoutConfirmation(received);
        received.setPreferredSize(new Dimension(320, 44)); footer.add(received, BorderLayout.CENTER);
        reviewSale = LocalizedText.action(ui("reviewSale"),
            "reviewSale", true, this::openReview);
        reviewSale.setPreferredSize(new Dimension(220, 44)); footer.add(reviewSale, BorderLayout.EAST);
        // Complete is not placed in the details footer. finalReview puts it in the review page
        // footer, and update() enables it only in the REVIEW stage.
        complete = LocalizedText.action(ui("completeSale"),
            "completeSale", true, this::submitReviewed);
        complete.setPreferredSize(new Dimension(240, 44)); message.setName("paymentIssue");
        message.setRows(1);
        messagePanel.setName("paymentIssueBanner");
        messagePanel.setLayout(new BorderLayout());
        messagePanel.setBorder(BorderFactory.createEmptyBorder(4, 10, 2, 10));
        messagePanel.add(LoadingIndicator.beside(message), BorderLayout.CENTER);
        messagePanel.setVisible(false);
        JPanel completion = Theme.panel(new BorderLayout(0, 6));
        completion.add(messagePanel, BorderLayout.NORTH);
        completion.add(footer, BorderLayout.CENTER);
        paymentCard.add(completion, BorderLayout.SOUTH);

        // Restores the split and confirmation state from the draft, which matters when a retained
        // draft is passed in.
        split.setSelected(draft.split()); received.setSelected(draft.confirmed());
        // A service staff checkout is confirmed automatically and the checkbox is hidden, so the
        // cashier never has to tick it.
        if (prepared != null && prepared.sale().serviceStaffCheckout()) {
            draft.confirm(true); received.setSelected(true); received.setVisible(false);
        }
        // In retail single-payment mode that is not deferred, ticking writes the form as the only
        // allocation and unticking removes it. If that throws, the box is unticked, the draft
        // unconfirmed and the problem shown. Deferred sales record nothing and only toggle the
        // draft's confirmation.
        received.addActionListener(e -> {
            try {
                clearIssue();
                if (!dining && !split.isSelected() && !deferred()) {
                    if (received.isSelected()) recordSinglePayment(); else clearSinglePayment();
                }
                draft.confirm(received.isSelected());
            } catch (IllegalArgumentException | IllegalStateException ex) {
                received.setSelected(false); draft.confirm(false);
                showIssue(problem(ex));
            }
            update(); scrollOptionsTop();
        });
        // Toggling split leaves inline editing. If the draft rejects switching back to a single
        // payment with an IllegalStateException, the toggle is forced back on and a message shown.
        // Either way, confirmation is cleared because the payment set may change.
        split.addActionListener(e -> {
            try { clearIssue(); draft.split(split.isSelected()); editingSplit = false; }
            catch (IllegalStateException ex) {
                split.setSelected(true);
                showIssue(UiText.key("retail.checkoutDraft.removeExtraPaymentsBeforeSwitchingToASinglePayment"));
            }
            received.setSelected(false); draft.confirm(false); update(); scrollOptionsTop();
        });
        JPanel detailsStage = Theme.panel(new BorderLayout());
        detailsStage.add(content, BorderLayout.CENTER);
        stages.add(detailsStage, "details"); stages.add(reviewHolder, "review");
        add(stages, BorderLayout.CENTER);
        // One-element array so the lambdas below can flip the flag.
        boolean[] showSummary = { false };
        Supplier<UiText> summaryCaption = () -> ui(showSummary[0]
            ? (dining ? "paymentOptions" : "checkoutOptions")
            : (dining ? "saleSummary" : "cartSummary"));
        LocalizedText.text(summaryToggle, () -> summaryCaption.get().render());
        // Below 1000 px wide, only one column is shown: the summary when showSummary is set,
        // otherwise the payment side. For example, at 900 px with showSummary false only
        // paymentCard (dining) or checkoutWork (retail) remains. The toggle button is visible only
        // in DETAILS on narrow widths.
        Runnable layout = () -> {
            boolean small = getWidth() < 1000;
            summaryToggle.setVisible(draft.stage() == CheckoutDraft.Stage.DETAILS && small);
            content.removeAll();
            content.setLayout(new GridLayout(1, small ? 1 : 2, 20, 0));
            if (dining) {
                if (!small || showSummary[0]) content.add(summary);
                if (!small || !showSummary[0]) content.add(paymentCard);
            } else {
                if (!small || showSummary[0]) content.add(cartSummary);
                if (!small || !showSummary[0]) content.add(checkoutWork);
            }
            summaryToggle.setText(summaryCaption.get().render());
            content.revalidate(); content.repaint(); footer.revalidate();
        };
        summaryToggle.addActionListener(e -> { showSummary[0] = !showSummary[0]; layout.run(); });
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) { layout.run(); } });
        // Registers renderers so the changing captions refresh on a locale change as well as
        // through update().
        bindDynamicText();
        // Pressing Enter in the amount field runs the same validation and recording as the add
        // button.
        amount.addActionListener(e -> addPayment());
        // Ctrl+Enter completes from the review stage when complete is enabled, otherwise it tries
        // to open the review.
        WorkspaceUi.shortcut(this, "control ENTER", "complete", () -> {
            if (draft.stage() == CheckoutDraft.Stage.REVIEW && complete.isEnabled()) complete.doClick();
            else if (reviewSale.isEnabled()) reviewSale.doClick();
        });
        WorkspaceUi.shortcut(this, "ESCAPE", "back",
            () -> navigateBack(back));
        // The first update() sets visibility and captions. The scroll to the top is deferred until
        // the first layout has run.
        update();
        SwingUtilities.invokeLater(this::scrollOptionsTop);
        // On macOS, Cmd+Enter is bound to the same "complete" action key.
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac")) {
            getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("meta ENTER"), "complete");
        }
    }

    /**
     * In REVIEW this returns to the details card, restores the back caption and disables complete.
     * In DETAILS it runs exit. In any other stage, such as SUBMITTING, it does nothing.
     */
    private void navigateBack(Runnable exit) {
        if (draft.stage() == CheckoutDraft.Stage.REVIEW) {
            draft.edit();
            ((CardLayout) stages.getLayout()).show(stages, "details");
            reviewHolder.removeAll();
            LocalizedText.text(backButton, ui(dining ? "backToBill" : "backToSale"));
            summaryToggle.setVisible(getWidth() < 1000);
            complete.setEnabled(false); revalidate(); repaint();
        } else if (draft.stage() == CheckoutDraft.Stage.DETAILS) exit.run();
    }

    /**
     * Opens only from DETAILS, with completion rules met and the draft confirmed, matching the
     * enablement of the review button. The review page is rebuilt on every open, so it reflects
     * the current draft.
     */
    private void openReview() {
        if (draft.stage() != CheckoutDraft.Stage.DETAILS || !canComplete() || !draft.confirmed()) return;
        draft.review(); reviewHolder.removeAll();
        reviewHolder.add(reviewStage(), BorderLayout.CENTER);
        ((CardLayout) stages.getLayout()).show(stages, "review");
        LocalizedText.text(backButton, ui("checkoutDetails"));
        summaryToggle.setVisible(false); complete.setEnabled(true);
        complete.requestFocusInWindow(); revalidate(); repaint();
    }

    /**
     * The stage guard plus disabling complete stop a second submission while the first is pending.
     * failed() returns the screen to details if the caller reports an error.
     */
    private void submitReviewed() {
        if (draft.stage() != CheckoutDraft.Stage.REVIEW) return;
        draft.submit(); complete.setEnabled(false);
        // Each allocation becomes a Payment with the method's wire value, the applied and tendered
        // amounts, bank id, reference and date.
        List<RetailOperations.Payment> tender = draft.payments().stream().map(p ->
            new RetailOperations.Payment(p.method().wire(), p.applied(), p.tendered(),
                p.bankId(), p.reference(), p.date())).toList();
        submit.accept(tender);
    }

    /**
     * Builds the read-only review card. Retail adds status, dining session, table, fulfilment,
     * item lines and non-zero adjustments. Both modes end with the total and the recorded
     * payments.
     */
    private JPanel finalReview() {
        JPanel page = Theme.panel(new BorderLayout(0, 8)); page.setName("checkoutReview");
        JPanel heading = Theme.column();
        Theme.add(heading, LocalizedText.text(Theme.label("", 20, Theme.INK, true),
            ui(dining ? "reviewSettlement" : "reviewSale")));
        page.add(heading, BorderLayout.NORTH);
        Theme.Rounded card = new Theme.Rounded(ColorToken.CARD, ColorToken.HOME_EDGE, 18);
        card.setLayout(new BorderLayout()); card.setBorder(Theme.pad(14, 16));
        JPanel rows = Theme.column();
        // The first row names the table in dining, the service staff for staff checkouts, and
        // otherwise the customer.
        reviewRow(rows, ui(dining ? "table" : prepared.sale().serviceStaffCheckout() ? "serviceStaff" : "customer"),
            dining ? ui("tableSettlement") : UiText.literal(customerName(prepared.sale().serviceStaffCheckout() ? prepared.sale().serviceStaff : prepared.customer())), true);
        if (!dining) {
            Theme.gap(rows, 12);
            reviewRow(rows, ui("paymentStatus"), paymentOptionTitle(), false);
            if (prepared.sale().diningSession != null) {
                Theme.gap(rows, 8); reviewRow(rows, ui("diningSession"), UiText.literal(prepared.sale().diningSession.path("id").asText()), false);
            }
            if (prepared.sale().diningTable != null) {
                Theme.gap(rows, 8); reviewRow(rows, ui("table"), tableName(prepared.sale().diningTable), false);
            }
            if (!prepared.sale().serviceStaffCheckout()) { Theme.gap(rows, 8); addFulfilmentReview(rows); }
            Theme.gap(rows, 16);
            Theme.add(rows, LocalizedText.text(Theme.label("", 14, Theme.INK, true),
                ui("items", Map.of("value1", prepared.sale().quantity()))));
            Theme.gap(rows, 8);
            for (Sale.Line line : prepared.sale().lines) {
                reviewRow(rows, UiText.literal(line.quantity()+" × "+line.item().title()),
                    UiText.literal(money.apply(line.total())), false);
                Theme.gap(rows, 6);
            }
            Theme.gap(rows, 12);
            // Adjustments appear only when non-zero. Discount and loyalty reward are shown with a
            // leading minus sign.
            if (prepared.totals().delivery().signum() != 0) {
                reviewRow(rows, ui("delivery"), UiText.literal(money.apply(prepared.totals().delivery())), false); Theme.gap(rows, 6);
            }
            if (prepared.totals().discount().signum() != 0) {
                reviewRow(rows, ui("discount"), UiText.literal("− "+money.apply(prepared.totals().discount())), false);
                Theme.gap(rows, 6);
            }
            if (prepared.totals().reward().signum() != 0) {
                reviewRow(rows, ui("loyaltyReward"), UiText.literal("− "+money.apply(prepared.totals().reward())), false);
                Theme.gap(rows, 6);
            }
            if (prepared.context().applyVat()) {
                reviewRow(rows, ui("vat"), UiText.literal(money.apply(prepared.totals().vat())), false); Theme.gap(rows, 6);
            }
        }
        Theme.gap(rows, 14); reviewRow(rows, ui("total"), UiText.literal(money.apply(due)), true);
        Theme.gap(rows, 20); Theme.add(rows, LocalizedText.label(P+"payment", 14, Theme.INK, true));
        Theme.gap(rows, 8);
        // With no allocations, a deferred sale explains that nothing is collected now; otherwise
        // it notes that no allocations were added.
        if (!draft.hasPayments()) Theme.add(rows, LocalizedText.copy(
            ui(deferred() ? "noPaymentIsBeingCollectedNow"
                : "noPaymentAllocationsWereAdded"), 13, Theme.MUTED, false));
        for (CheckoutDraft.PaymentAllocation payment : draft.payments()) {
            reviewRow(rows, methodText(payment.method()), UiText.literal(money.apply(payment.applied())), false); Theme.gap(rows, 5);
            // Blank parts are dropped from the detail line. With no bank and reference "R1", it
            // reads as the formatted date followed by " · R1".
            String detail = (payment.bankLabel().isBlank() ? "" : payment.bankLabel()+" · ")+DisplayDates.date(payment.date())+(payment.reference().isBlank() ? "" : " · "+payment.reference());
            Theme.add(rows, Theme.label(detail, 11, Theme.MUTED, false)); Theme.gap(rows, 8);
        }
        card.add(rows, BorderLayout.NORTH);
        JPanel holder = new WorkspaceUi.WidthPanel(); holder.add(card, BorderLayout.NORTH);
        page.add(Theme.scroll(holder), BorderLayout.CENTER);
        JPanel footer = Theme.panel(new BorderLayout(10, 0));
        footer.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.color(ColorToken.POS_FOOTER_EDGE)),
            BorderFactory.createEmptyBorder(6, 0, 0, 0)
        ));
        // The edit button returns to details with a no-op exit, since navigateBack runs exit only
        // in DETAILS.
        JButton edit = RetailUiTheme.control(LocalizedText.action(
            ui("editCheckout"), "editCheckout", false,
            () -> navigateBack(() -> {})));
        edit.setPreferredSize(new Dimension(190, 44)); footer.add(edit, BorderLayout.WEST);
        footer.add(complete, BorderLayout.CENTER); page.add(footer, BorderLayout.SOUTH);
        return page;
    }

    /**
     * Dining shows only the review card. Retail shows the cart beside the review at 1000 px or
     * wider, and the review alone otherwise. The first run is deferred because the shell has no
     * width until it is laid out.
     */
    private JComponent reviewStage() {
        if (dining) return finalReview();
        JPanel shell = Theme.panel(new BorderLayout());
        JPanel wide = Theme.panel(new GridLayout(1, 2, 20, 0)); JPanel cart = retailOrderSummary();
        JPanel review = finalReview();
        Runnable layout = () -> { shell.removeAll();
            if (shell.getWidth() >= 1000) {
                wide.removeAll(); wide.add(cart); wide.add(review); shell.add(wide, BorderLayout.CENTER);
            } else shell.add(review, BorderLayout.CENTER);
            shell.revalidate(); shell.repaint(); };
        shell.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) { layout.run(); } });
        SwingUtilities.invokeLater(layout); return shell;
    }

    private void reviewRow(JPanel parent, UiText title, UiText value, boolean strong) {
        JPanel row = Theme.panel(new BorderLayout(12, 0));
        row.add(LocalizedText.text(Theme.label("", strong ? 15 : 13, Theme.INK, strong), title), BorderLayout.CENTER);
        row.add(LocalizedText.text(Theme.label("", strong ? 18 : 13, Theme.INK, strong), value), BorderLayout.EAST);
        Theme.add(parent, row);
    }

    /**
     * Maps the payment option wire value to its caption. "instant" and any unmatched value fall
     * through to "fully paid".
     */
    private UiText paymentOptionTitle() {
        String s;
        switch (paymentOption) { case "part_instant" -> s="partPayment";
            case "pod" -> s="payOnDelivery"; case "credit" -> s="creditPurchase";
            default -> s="fullyPaid"; } return ui(s);
    }

    /**
     * The table number comes from table_no, falling back to id. A table with a name uses a key
     * with two values, the name and the number.
     */
    private static UiText tableName(com.fasterxml.jackson.databind.JsonNode table) {
        String number = table.path("table_no").asText(table.path("id").asText());
        String name = table.path("name").asText();
        return name.isBlank() ? ui("table.42dfbb83", Map.of("value1", number))
            : ui("table.32092231", Map.of("value1", name, "value2", number));
    }

    /**
     * Pickup wins over delivery. Without pickup, no address means in-store, an address without a
     * service is custom delivery, and otherwise the service name is shown. The destination joins
     * address and city as "address · city", either part optional.
     */
    private void addFulfilmentReview(JPanel rows) {
        com.fasterxml.jackson.databind.JsonNode address = prepared.sale().checkoutDetails.address();
        com.fasterxml.jackson.databind.JsonNode service = prepared.sale().checkoutDetails.deliveryService();
        com.fasterxml.jackson.databind.JsonNode pickup = prepared.sale().checkoutDetails.pickupLocation();
        UiText fulfilment = pickup != null ? ui("pickup", Map.of("value1",
            pickup.path("name").asText(ui("location").render())))
            : address == null ? ui("inStore") : service == null ? ui("customDelivery")
            : UiText.literal(service.path("name").asText(ui("delivery").render()));
        reviewRow(rows, ui("fulfilment"), fulfilment, false);
        if (address != null) {
            String destination = address.path("address").asText(); String city = address.path("city").asText();
            if (!city.isBlank()) destination += (destination.isBlank() ? "" : " · ") + city;
            Theme.gap(rows, 8);
            reviewRow(rows, ui("deliverTo"), destination.isBlank() ? ui("customerAddress")
                : UiText.literal(destination), false);
        }
    }

    /**
     * Builds the customer card and the optional fulfilment card, and fills the terms combo.
     * Service staff get only fully paid and credit. A customer on a channel with allows_pod also
     * gets part payment and pay on delivery, plus credit when allows_credit_purchase is set.
     */
    private JPanel retailCustomerCards() {
        JPanel summary = Theme.column();
        Theme.Rounded customer = new Theme.Rounded(ColorToken.CARD, ColorToken.HOME_EDGE, 16);
        customer.setLayout(new BorderLayout(12, 0)); customer.setBorder(Theme.pad(9, 12));
        JPanel identity = Theme.column();
        Theme.add(identity, LocalizedText.label(P+(prepared.sale().serviceStaffCheckout() ? "serviceStaff" : "customerType"), 11, Theme.MUTED, false));
        Theme.gap(identity, 2);
        Theme.add(identity, Theme.label(customerName(prepared.sale().serviceStaffCheckout()
            ? prepared.sale().serviceStaff : prepared.customer()), 15, Theme.INK, true));
        if (diningContext()) {
            Theme.gap(identity, 4);
            UiText table = prepared.sale().diningTable == null ? ui("runningSession")
                : ui("runningSession.5702e714",
                    Map.of("value1", tableName(prepared.sale().diningTable)));
            Theme.add(identity, LocalizedText.text(Theme.label("", 11, Theme.MUTED, true), table));
        }
        UiText creditInfo = creditSummary();
        if (!creditInfo.render().isBlank()) {
            Theme.gap(identity, 5);
            JTextArea creditCopy = LocalizedText.copy(UiText.literal(""), 11, Theme.MUTED, false);
            LocalizedText.text(creditCopy, () -> creditSummary().render());
            Theme.add(identity, creditCopy);
        }
        customer.add(identity, BorderLayout.CENTER);
        customer.add(RetailUiTheme.control(LocalizedText.action(ui("change"), "checkoutCustomer", false, pos::chooseCheckoutCustomer)),
            BorderLayout.EAST); Theme.add(summary, customer);
        terms.setName("paymentTerms"); terms.addItem(new Term("", ui("choosePaymentStatus")));
        terms.addItem(new Term("instant", ui("fullyPaid")));
        if (prepared.sale().serviceStaffCheckout()) {
            terms.addItem(new Term("credit", ui("creditPurchaseServiceStaff")));
        } else if (!prepared.sale().customerId.isBlank()
                && prepared.context().channel().path("allows_pod").asBoolean(false)) {
            terms.addItem(new Term("part_instant", ui("partPayment")));
            terms.addItem(new Term("pod", ui("payOnDelivery")));
            if (prepared.context().channel().path("allows_credit_purchase").asBoolean(false))
                terms.addItem(new Term("credit", ui("creditPurchase")));
        }
        // The placeholder is selected first. When a status was already chosen, the matching option
        // replaces it; if none matches, the placeholder stays selected.
        terms.setSelectedIndex(0);
        if (statusChosen) {
            for (int i = 1; i < terms.getItemCount(); i++) if (terms.getItemAt(i).id().equals(paymentOption)) terms.setSelectedIndex(i);
        }
        // The combo is hidden for guests and shown but locked for service staff.
        terms.setVisible(!prepared.sale().customerId.isBlank());
        terms.setEnabled(!prepared.sale().serviceStaffCheckout());
        if (!prepared.sale().customerId.isBlank() && !prepared.sale().serviceStaffCheckout()) {
            Theme.gap(summary, 8);
            Theme.Rounded fulfilment = new Theme.Rounded(ColorToken.CARD, ColorToken.HOME_EDGE, 16);
            fulfilment.setLayout(new BorderLayout(12, 0)); fulfilment.setBorder(Theme.pad(8, 12));
            JPanel details = Theme.column();
            Theme.add(details, LocalizedText.label(P+"deliveryPickup", 12, Theme.INK, true)); Theme.gap(details, 2);
            Theme.add(details, LocalizedText.text(Theme.label("", 11, Theme.MUTED, false), () -> fulfilmentLabel().render()));
            fulfilment.add(details, BorderLayout.CENTER);
            JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
            actions.add(RetailUiTheme.control(LocalizedText.action(
                ui("none".equals(prepared.sale().checkoutDetails.fulfillmentKind()) ? "add" : "change"),
                "checkoutExtras", false, pos::checkoutExtras)));
            if (!"none".equals(prepared.sale().checkoutDetails.fulfillmentKind())) {
                actions.add(RetailUiTheme.control(LocalizedText.action(
                    ui("remove"), "removeCheckoutFulfilment", false,
                    pos::removeCheckoutFulfilment)));
            }
            fulfilment.add(actions, BorderLayout.EAST); Theme.add(summary, fulfilment);
        }
        // Changing the status is refused while payments are recorded. The selection is set back to
        // the current paymentOption; that nested listener call finds the index already selected,
        // so it changes nothing further.
        terms.addActionListener(e -> {
            clearIssue(); Term selected = (Term) terms.getSelectedItem(); if (selected == null) return;
            if (draft.hasPayments()) {
                for (int i = 0; i < terms.getItemCount(); i++) {
                    if (terms.getItemAt(i).id().equals(paymentOption)) {
                        if (terms.getSelectedIndex() != i) terms.setSelectedIndex(i); break;
                    }
                }
                showIssue(ui("removeRecordedPaymentsBeforeChangingPaymentStatus")); return;
            }
            // Picking the placeholder clears the sale's option and chosen flag and unconfirms the
            // draft. A real status is passed to the draft, and in both cases PosScreen is told
            // about the new terms.
            statusChosen = !selected.id().isBlank(); paymentOption = selected.id();
            if (statusChosen) draft.paymentStatus(CheckoutDraft.PaymentStatus.fromWire(paymentOption));
            else { prepared.sale().paymentOption = ""; prepared.sale().paymentStatusChosen = false; draft.confirm(false); }
            pos.checkoutTermsChanged(paymentOption); received.setSelected(false); update(); });
        LocalizedText.bind(terms, "choices", () -> { terms.revalidate(); terms.repaint(); });
        return summary;
    }

    /**
     * The cart card lists each line as "qty × title", with variant name or unit price underneath,
     * each row capped at 62 px. Only positive discount, reward and delivery amounts are listed;
     * discount and reward are negated so they show as deductions.
     */
    private JPanel retailOrderSummary() {
        Theme.Rounded summary = new Theme.Rounded(ColorToken.CARD, ColorToken.HOME_EDGE, 18);
        summary.setName("checkoutCartSummary"); summary.setLayout(new BorderLayout(0, 10));
        summary.setBorder(Theme.pad(14, 16));
        JPanel heading = Theme.panel(new BorderLayout(10, 0));
        JPanel title = Theme.column(); Theme.add(title, LocalizedText.label(P+"cartSummary", 19, Theme.INK, true));
        Theme.gap(title, 4); Theme.add(title, LocalizedText.text(Theme.label("", 12, Theme.MUTED, false),
            ui("items", Map.of("value1", prepared.sale().quantity()))));
        heading.add(title, BorderLayout.CENTER); heading.add(Theme.label(money.apply(due), 22, Theme.INK, true), BorderLayout.EAST);
        summary.add(heading, BorderLayout.NORTH);
        JPanel rows = Theme.column();
        for (Sale.Line line : prepared.sale().lines) {
            JPanel row = Theme.panel(new BorderLayout(12, 4)); row.setBorder(Theme.pad(9, 0));
            JPanel details = Theme.column();
            JLabel name = Theme.label(line.quantity()+" × "+line.item().title(), 13, Theme.INK, true);
            name.setToolTipText(line.item().caption()); Theme.add(details, name); Theme.gap(details, 4);
            Theme.add(details, Theme.label(line.item().variantName().isBlank()
                ? money.apply(line.item().price())+" each" : line.item().variantName(), 12, Theme.MUTED, false));
            row.add(details, BorderLayout.CENTER);
            row.add(Theme.label(money.apply(line.total()), 14, Theme.INK, true), BorderLayout.EAST);
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 62)); Theme.add(rows, row);
        }
        JPanel holder = new WorkspaceUi.WidthPanel(); holder.add(rows, BorderLayout.NORTH);
        JScrollPane cart = Theme.scroll(holder); cart.setName("checkoutCartItems"); summary.add(cart, BorderLayout.CENTER);
        JPanel sums = Theme.column();
        Theme.add(sums, sum(ui("subtotal"), prepared.totals().subtotal(), 13)); Theme.gap(sums, 7);
        if (prepared.totals().discount().signum() > 0) { Theme.add(sums, sum(ui("discount"), prepared.totals().discount().negate(), 13)); Theme.gap(sums, 7); }
        if (prepared.context().applyVat()) { Theme.add(sums, sum(ui("vat"), prepared.totals().vat(), 13)); Theme.gap(sums, 7); }
        if (prepared.totals().reward().signum() > 0) { Theme.add(sums, sum(ui("loyaltyReward"), prepared.totals().reward().negate(), 13)); Theme.gap(sums, 7); }
        if (prepared.totals().delivery().signum() > 0) { Theme.add(sums, sum(ui("delivery"), prepared.totals().delivery(), 13)); Theme.gap(sums, 7); }
        Theme.add(sums, sum(ui("total"), due, 22)); summary.add(sums, BorderLayout.SOUTH);
        return summary;
    }

    /**
     * Same precedence as the review's fulfilment row, but with the delivery charge appended, for
     * example "service · charge". It reads "not added" when there is neither pickup nor address.
     */
    private UiText fulfilmentLabel() {
        CheckoutDetails details = prepared.sale().checkoutDetails;
        com.fasterxml.jackson.databind.JsonNode address = details.address(), service = details.deliveryService(), pickup = details.pickupLocation();
        if (pickup != null) return ui("pickup.5fe1eecf", Map.of("value1",
            pickup.path("name").asText(ui("location").render()), "value2",
            money.apply(details.deliveryCharge())));
        if (address == null) return ui("notAdded");
        String title = service == null ? ui("customDelivery").render() : service.path("name").asText(ui("delivery").render());
        return UiText.literal(title+" · "+money.apply(details.deliveryCharge()));
    }

    private JPanel sum(UiText title, BigDecimal value, int size) {
        JPanel row = Theme.panel(new BorderLayout(10, 0));
        row.add(LocalizedText.text(Theme.label("", 13, Theme.INK, true), title), BorderLayout.CENTER);
        row.add(Theme.label(money.apply(value), size, Theme.INK, true), BorderLayout.EAST); return row;
    }

    /**
     * The first row is always the blank-id placeholder. Rows are labelled "bank_name · account_no
     * · account_name", and a row whose id equals selected becomes the selection.
     */
    private void setBanks(com.fasterxml.jackson.databind.JsonNode list, String selected) {
        banks.removeAllItems(); banks.addItem(new Bank("", ui("selectAnAccount")));
        for (var bank : list) {
            Bank row = new Bank(bank.path("id").asText(), bank.path("bank").path("bank_name").asText()+" · "+bank.path("account_no").asText()+" · "+bank.path("account_name").asText());
            banks.addItem(row); if (row.id().equals(selected)) banks.setSelectedItem(row);
        }
        LocalizedText.bind(banks, "choices", () -> { banks.revalidate(); banks.repaint(); });
    }

    PaymentScreen repriced(
        RetailOperations.Prepared latest,
        String reason,
        Runnable back
    ) {
        return repriced(latest, UiText.literal(reason), back);
    }

    /**
     * Builds a replacement screen from the latest prepared sale. The draft is re-based through
     * draft.repriced and the typed method, amount, reference, date, detail visibility and bank are
     * copied across. Confirmation is cleared and reason is shown, so the cashier must confirm
     * again against the new totals.
     */
    PaymentScreen repriced(
        RetailOperations.Prepared latest,
        UiText reason, Runnable back
    ) {
        CheckoutDraft retained = draft.repriced(latest.sale());
        PaymentScreen next = new PaymentScreen(
            pos, latest, pos::money, pos.store.currency(),
            pos.store.name(), latest.due(), latest.banks(),
            null, back,
            tender -> pos.submitPayment(
                latest, tender
            ),
            false, retained
        );
        // Split and edit state are copied explicitly because the constructor resets editingSplit
        // to true and editingIndex to -1.
        next.split.setSelected(retained.split());
        next.editingSplit = editingSplit;
        next.editingIndex = editingIndex;
        next.selectMethod(method);
        next.amount.setText(amount.getText());
        next.reference.setText(reference.getText());
        next.date.setText(date.getText());
        next.extraFields.setVisible(extraFields.isVisible());
        Bank selected = (Bank) banks.getSelectedItem();
        // If the old bank id is missing from the new list, selectBank finds no match and the
        // placeholder left by setBanks stays selected.
        if (selected != null) next.selectBank(selected.id());
        next.received.setSelected(false);
        next.showIssue(reason);
        next.update();
        return next;
    }

    Sale saleCopy() { return prepared.sale().copy(); }
    boolean hasPayments() { return draft.hasPayments(); }
    /**
     * Returns true only when a fresh quote matches this screen on due amount, lines, discount,
     * status, checkout details, customer, banks and totals. BigDecimal values use compareTo, so
     * 5.0 and 5.00 count as equal. A dining screen has no prepared sale and never matches.
     */
    boolean matches(RetailOperations.Prepared fresh) {
        return prepared != null
            && due.compareTo(fresh.due()) == 0
            && prepared.sale().lines.equals(
                fresh.sale().lines
            )
            && prepared.sale().discount.compareTo(
                fresh.sale().discount
            ) == 0
            && prepared.sale().paymentOption.equals(
                fresh.sale().paymentOption
            )
            && prepared.sale().checkoutDetails.equals(
                fresh.sale().checkoutDetails
            )
            && prepared.customer().equals(
                fresh.customer()
            )
            && prepared.banks().equals(
                fresh.banks()
            )
            && prepared.totals().equals(
                fresh.totals()
            );
    }

    void failed(String reason) { failed(UiText.literal(reason)); }
    /**
     * Used after a rejected submission. A SUBMITTING draft is returned to the editable stage,
     * confirmation is cleared, the reason is shown and the details card comes back.
     */
    void failed(UiText reason) {
        if (draft.stage() == CheckoutDraft.Stage.SUBMITTING)
            draft.submissionFailed();
        draft.confirm(false); received.setSelected(false); showIssue(reason);
        ((CardLayout) stages.getLayout()).show(stages, "details");
        reviewHolder.removeAll();
        LocalizedText.text(backButton, ui(dining ? "backToBill" : "backToSale"));
        summaryToggle.setVisible(getWidth() < 1000);
        update();
    }
    CheckoutDraft.Stage stage() { return draft.stage(); }

    /**
     * Joins first and last names. A blank result, or a phone equal to "guest" in any case, yields
     * the localized guest label.
     */
    private static String customerName(com.fasterxml.jackson.databind.JsonNode customer) {
        String name = (customer.path("first_name").asText()+" "+customer.path("last_name").asText()).trim();
        return name.isBlank() || "guest".equalsIgnoreCase(customer.path("phone").asText())
            ? ui("guest").render() : name;
    }
    private CheckoutDraft.PaymentMethod selectedMethod() {
        return method.isBlank() ? null : CheckoutDraft.PaymentMethod.fromTitle(method);
    }
    private boolean needsBank() { CheckoutDraft.PaymentMethod selected = selectedMethod(); return selected != null && selected.requiresBank(); }
    /**
     * Sums applied amounts of every allocation except the one at editingIndex. With due 100,
     * allocations of 30 and 50 and editingIndex 1, the result is 100 − 30 = 70.
     */
    private BigDecimal balance() {
        BigDecimal paid = BigDecimal.ZERO; List<CheckoutDraft.PaymentAllocation> payments = draft.payments();
        for (int i = 0; i < payments.size(); i++) if (i != editingIndex) paid = paid.add(payments.get(i).applied());
        return due.subtract(paid);
    }
    /**
     * Clears every method control, then selects the one matching value. A blank value leaves the
     * retail combo on its placeholder and method untouched. In dining, the "more" combo is used
     * only when no toggle button matched.
     */
    private void selectMethod(String value) {
        methodGroup.clearSelection(); moreMethods.setSelectedIndex(0);
        if (value == null || value.isBlank()) { if (!dining) methodChoice.setSelectedIndex(0); return; }
        CheckoutDraft.PaymentMethod selected = CheckoutDraft.PaymentMethod.fromTitle(value);
        method = selected.wire();
        for (Component component : methods.getComponents()) if (component instanceof JToggleButton button && button.getActionCommand().equals(selected.wire())) button.setSelected(true);
        if (!dining) {
            for (int index = 1; index < methodChoice.getItemCount(); index++)
                if (methodChoice.getItemAt(index).method() == selected) methodChoice.setSelectedIndex(index);
        } else if (methodGroup.getSelection() == null) {
            for (int index = 1; index < moreMethods.getItemCount(); index++)
                if (moreMethods.getItemAt(index).method() == selected) moreMethods.setSelectedIndex(index);
        }
    }
    private void selectBank(String id) {
        for (int i = 0; i < banks.getItemCount(); i++) if (banks.getItemAt(i).id().equals(id)) { banks.setSelectedIndex(i); return; }
    }
    /**
     * The balance is clamped at zero and rounded HALF_UP to cents. A balance of −5 gives 0.00, and
     * 12.345 gives 12.35.
     */
    private BigDecimal exact() { return balance().max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP); }
    private void setExactAmount() { amount.setText(inputAmount(exact())); }
    /**
     * Returns early while the button field is still unassigned. The button stays disabled while
     * the payment is confirmed. Otherwise it is enabled when a method is chosen and the amount
     * differs from exact(). Text that new BigDecimal cannot parse, such as "12,50", enables it
     * whenever a method is chosen.
     */
    private void updateExactAmount() {
        if (exactAmount == null) return;
        if (received.isSelected()) { exactAmount.setEnabled(false); return; }
        try { exactAmount.setEnabled(!method.isBlank()
            && new BigDecimal(amount.getText().trim()).compareTo(exact()) != 0); }
        catch (NumberFormatException ex) { exactAmount.setEnabled(!method.isBlank()); }
    }
    /**
     * "pod" and "credit" collect nothing now.
     */
    private boolean deferred() { return paymentOption.equals("pod") || paymentOption.equals("credit"); }
    /**
     * All preconditions must hold: a status is chosen, no inline edit is open, there is no credit
     * problem, and a dining-type retail sale has service staff and a session. Deferred sales need
     * zero allocations. Part payment needs a balance strictly between zero and due, so due 100
     * with 40 paid passes. Every other status needs a balance of exactly zero.
     */
    private boolean canComplete() {
        if (!statusChosen || editingIndex >= 0) return false;
        if (!creditIssue().render().isBlank()) return false;
        if (diningContext()
                && (!prepared.sale().serviceStaffCheckout() || prepared.sale().diningSession == null))
            return false;
        return deferred() ? !draft.hasPayments() : paymentOption.equals("part_instant")
            ? balance().signum() > 0 && balance().compareTo(due) < 0 : balance().signum() == 0;
    }
    private boolean diningContext() {
        return !dining && prepared != null && prepared.sale().posType == PosType.DINING;
    }
    /**
     * Fetches the customer's stats through PosScreen on each call. Staff checkouts and dining
     * screens get an empty object instead.
     */
    private com.fasterxml.jackson.databind.JsonNode creditStats() {
        return prepared != null && !prepared.sale().serviceStaffCheckout()
            ? pos.commands.customerInfo(prepared.sale().customerId).path("stats")
            : Json.MAPPER.createObjectNode();
    }
    /**
     * Builds the credit line on the customer card: outstanding balance when positive, then
     * available credit as max(limit − outstanding, 0) out of the limit, then the day terms. With
     * limit 500 and outstanding 200, it reads available 300 of 500.
     */
    private UiText creditSummary() {
        if (prepared != null && prepared.sale().serviceStaffCheckout())
            return ui("billedToTheSelectedServiceStaff");
        com.fasterxml.jackson.databind.JsonNode stats = creditStats();
        if (!stats.isObject()) return UiText.literal("");
        BigDecimal outstanding = creditNumber(stats, "outstanding"),
            limit = creditNumber(stats, "max_credit");
        String text = outstanding.signum() > 0
            ? ui("outstanding", Map.of("value1",
                money.apply(outstanding))).render()
            : "";
        if (stats.path("has_credit_record").asBoolean()) {
            if (!text.isBlank()) text += " · ";
            text += stats.path("allow_credit").asBoolean()
                ? ui("availableCreditOf", Map.of(
                    "value1", money.apply(limit.subtract(outstanding).max(BigDecimal.ZERO)),
                    "value2", money.apply(limit))).render()
                : ui("creditIsDisabledForThisCustomer").render();
            if (stats.path("allow_credit").asBoolean()
                    && stats.path("credit_period").asInt() > 0) {
                text += ui("dayTerms", Map.of("value1", stats.path("credit_period").asInt())).render();
            }
        }
        return UiText.literal(text);
    }
    /**
     * Applies only to "credit" for non-staff sales. A missing has_credit_record asks for the
     * customer to be reselected. A false one raises no issue. Disabled credit or missing numbers
     * block. Otherwise due plus outstanding must not exceed the limit: due 150 and outstanding 400
     * against limit 500 gives 550, which is blocked.
     */
    private UiText creditIssue() {
        if (!"credit".equals(paymentOption)
                || (prepared != null && prepared.sale().serviceStaffCheckout())) return UiText.literal("");
        com.fasterxml.jackson.databind.JsonNode stats = creditStats();
        if (!stats.path("has_credit_record").isBoolean()) {
            return ui("selectTheCustomerAgainToLoadTheirCreditEligibility");
        }
        if (!stats.path("has_credit_record").asBoolean()) return UiText.literal("");
        if (!stats.path("allow_credit").asBoolean()) {
            return ui("creditIsNotEnabledForThisCustomer");
        }
        BigDecimal limit = Json.number(stats.path("max_credit")),
            outstanding = Json.number(stats.path("outstanding"));
        if (limit == null || outstanding == null) {
            return ui("selectTheCustomerAgainToLoadTheirAvailableCredit");
        }
        return due.add(outstanding).compareTo(limit) > 0
            ? ui("thisSaleExceedsTheCustomerSAvailableCreditChooseAnother")
            : UiText.literal("");
    }
    /**
     * A missing or non-numeric field counts as zero.
     */
    private static BigDecimal creditNumber(
            com.fasterxml.jackson.databind.JsonNode stats, String field) {
        BigDecimal value = Json.number(stats.path(field));
        return value == null ? BigDecimal.ZERO : value;
    }
    /**
     * Retail single mode: any existing allocations are removed and one is written with applied
     * equal to tendered. The amount is the full due unless the status is part payment, where the
     * typed amount must be below due.
     */
    private void recordSinglePayment() {
        if (method.isBlank()) throw new Validation("chooseAPaymentMethod");
        CheckoutDraft.PaymentMethod selected = selectedMethod(); Bank bank = (Bank) banks.getSelectedItem();
        if (selected.requiresBank() && (bank == null || bank.id().isBlank()))
            throw new Validation("selectTheReceivingBankAccount");
        LocalDate paymentDate = parseDate(date.getText());
        BigDecimal value = paymentOption.equals("part_instant") ? parseAmount(amount.getText()) : due;
        if (paymentOption.equals("part_instant") && value.compareTo(due) >= 0) throw new Validation("aPartPaymentMustBeBelowTheTotalChooseFully");
        while (draft.hasPayments()) draft.remove(0);
        draft.add(new CheckoutDraft.PaymentAllocation(selected, value, value, selected.requiresBank() ? bank.id() : "", selected.requiresBank() ? bank.label() : "", reference.getText(), paymentDate));
    }
    private void clearSinglePayment() { while (draft.hasPayments()) draft.remove(0); }
    /**
     * Mirrors recordSinglePayment's checks without throwing, so the confirmation box is enabled
     * only when ticking it would succeed. Deferred sales need only a chosen status.
     */
    private boolean singleEntryReady() {
        if (statusChosen && !method.isBlank() && !deferred()) {
            try {
                CheckoutDraft.PaymentMethod selected = selectedMethod(); Bank bank = (Bank) banks.getSelectedItem();
                if (selected.requiresBank() && (bank == null || bank.id().isBlank())) return false;
                parseDate(date.getText()); if (!paymentOption.equals("part_instant")) return true;
                BigDecimal value = parseAmount(amount.getText()); return value.compareTo(due) < 0;
            } catch (Exception ex) { return false; }
        } return deferred() && statusChosen;
    }
    /**
     * Parses with the app locale, then requires a positive value with at most two decimals: "0"
     * and "12.345" are both rejected. A Validation passes through unchanged, and any other
     * IllegalArgumentException becomes the generic "enter a valid amount".
     */
    private static BigDecimal parseAmount(String text) {
        try {
            BigDecimal value = LocalizedFormats.decimal(text, AppLocale.locale());
            if (value.signum() <= 0 || value.scale() > 2)
                throw new Validation("enterAPositiveAmountWithUpToTwoDecimalPlaces");
            return value;
        } catch (IllegalArgumentException ex) {
            if (ex instanceof Validation validation) throw validation;
            throw new Validation("enterAValidAmount");
        }
    }
    /**
     * Trims the text, parses it as ISO yyyy-MM-dd and rejects dates after today.
     */
    private static LocalDate parseDate(String text) {
        try {
            LocalDate value = LocalDate.parse(text.trim());
            if (value.isAfter(LocalDate.now()))
                throw new Validation("thePaymentDateCannotBeInTheFuture");
            return value;
        } catch (DateTimeParseException ex) {
            throw new Validation("useAPaymentDateInYyyyMmDdFormat");
        }
    }
    /**
     * Modal dialog for adding (index −1) or editing a retail split payment. available is what
     * remains once the other allocations are subtracted, so an edited entry's own amount counts as
     * free.
     */
    private void openPaymentDialog(int index) {
        CheckoutDraft.PaymentAllocation existing = index >= 0 ? draft.payments().get(index) : null;
        BigDecimal available = availableFor(index);
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), "", Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setName("splitPaymentDialog"); JPanel root = Theme.panel(new BorderLayout(0, 10)); root.setBorder(Theme.pad(14, 16));
        JPanel form = Theme.column();
        LocalizedText.bind(root, "dialog-title", () -> dialog.setTitle(ui(
            existing == null ? "addPayment.39296317" : "editPayment"
        ).render()));
        WorkspaceUi.shortcut(dialog.getRootPane(), "ESCAPE", "cancelSplitPayment", dialog::dispose);
        root.add(PosIdentity.heading(this, LocalizedText.text(Theme.label("",
            18, Theme.INK, true), ui(existing == null
                ? "addPayment.cf9d06f9" : "editPayment.86c1a434"))), BorderLayout.NORTH);
        JComboBox<MethodChoice> methodsBox = Theme.comboBox(); methodsBox.setName("splitPaymentMethod");
        methodsBox.addItem(new MethodChoice(null, ui("selectPaymentMethod")));
        for (CheckoutDraft.PaymentMethod value : CheckoutDraft.PaymentMethod.values()) methodsBox.addItem(new MethodChoice(value, methodText(value)));
        field(form, ui("paymentMethod"), methodsBox); LocalizedText.bind(methodsBox, "choices", () -> {
            methodsBox.revalidate(); methodsBox.repaint(); });
        // A new entry is prefilled with the full available amount, and an edit with its original
        // tendered amount.
        JTextField amountBox = new JTextField(inputAmount(existing == null ? available : existing.tendered())); amountBox.setName("splitPaymentAmount");
        field(form, ui("amount", Map.of("value1", Money.symbol(currency))), amountBox);
        JButton all = RetailUiTheme.control(LocalizedText.action(ui("payFullRemainingAmount"), "splitPayRemaining", false, () -> amountBox.setText(inputAmount(available))));
        all.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38)); Theme.add(form, all); Theme.gap(form, 8);
        // Copies the screen's bank rows, placeholder included, so the dialog uses the same
        // accounts.
        JComboBox<Bank> bankBox = Theme.comboBox(); for (int i = 0; i < banks.getItemCount(); i++) bankBox.addItem(banks.getItemAt(i));
        bankBox.setName("splitReceivingBank"); JPanel bankHolder = Theme.column();
        field(bankHolder, ui("receivingBankAccount"), bankBox); bankHolder.setVisible(false); Theme.add(form, bankHolder);
        LocalizedText.bind(bankBox, "choices", () -> { bankBox.revalidate(); bankBox.repaint(); });
        JTextField dateBox = new JTextField(existing == null ? LocalDate.now().toString() : existing.date().toString()); dateBox.setName("splitPaymentDate"); field(form, ui("paymentDateYyyyMmDd"), dateBox);
        JTextField referenceBox = new JTextField(existing == null ? "" : existing.reference()); referenceBox.setName("splitPaymentReference"); field(form, ui("paymentReferenceOptional"), referenceBox);
        UiText availableText = ui("available", Map.of("value1", money.apply(available)));
        JTextArea issue = LocalizedText.copy(availableText, 12, Theme.MUTED, false); issue.setName("splitPaymentIssue"); issue.setRows(1); Theme.add(form, issue);
        // Puts back the "available" hint in muted colour and clears any error outline on the five
        // inputs.
        Runnable clearValidation = () -> {
            issue.setForeground(Theme.MUTED); LocalizedText.text(issue, availableText);
            for (JComponent control : new JComponent[] { methodsBox, amountBox, bankBox, dateBox, referenceBox }) {
                control.putClientProperty("JComponent.outline", null);
            }
        };
        // The bank field appears only for methods that require a bank, and the dialog is repacked
        // to fit.
        methodsBox.addActionListener(e -> { clearValidation.run(); MethodChoice choice = (MethodChoice) methodsBox.getSelectedItem(); bankHolder.setVisible(choice != null && choice.method() != null && choice.method().requiresBank()); dialog.pack(); });
        bankBox.addActionListener(e -> clearValidation.run());
        amountBox.getDocument().addDocumentListener(WorkspaceUi.listener(clearValidation));
        dateBox.getDocument().addDocumentListener(WorkspaceUi.listener(clearValidation));
        referenceBox.getDocument().addDocumentListener(WorkspaceUi.listener(clearValidation));
        // When editing, the existing method and bank are preselected. The method listener fires
        // here too, so the bank field shows if needed.
        if (existing != null) { for (int i = 1; i < methodsBox.getItemCount(); i++) if (methodsBox.getItemAt(i).method() == existing.method()) methodsBox.setSelectedIndex(i); for (int i = 0; i < bankBox.getItemCount(); i++) if (bankBox.getItemAt(i).id().equals(existing.bankId())) bankBox.setSelectedIndex(i); }
        JPanel actions = Theme.panel(new GridLayout(1, 2, 10, 0));
        actions.add(RetailUiTheme.control(LocalizedText.action(
            ui("cancel"), "cancelSplitPayment", false,
            dialog::dispose
        )));
        // Validates in order: method, amount, cap for non-cash methods, bank, reference length,
        // date. Applied is min(tendered, available) while tendered keeps the full figure, so cash
        // of 50 against 30 available is stored as applied 30, tendered 50. On success confirmation
        // is cleared and the screen refreshed.
        JButton save = LocalizedText.action(ui(
            existing == null ? "addPayment.39296317" : "savePayment"), "saveSplitPayment", true, () -> {
            try {
                MethodChoice choice = (MethodChoice) methodsBox.getSelectedItem(); if (choice == null || choice.method() == null) throw new Validation("chooseAPaymentMethod");
                BigDecimal tendered = parseAmount(amountBox.getText());
                if (choice.method() != CheckoutDraft.PaymentMethod.CASH && tendered.compareTo(available) > 0) throw new Validation("thisPaymentExceedsTheRemainingBalance");
                Bank bank = (Bank) bankBox.getSelectedItem();
                if (choice.method().requiresBank() && (bank == null || bank.id().isBlank())) {
                    throw new Validation("selectTheReceivingBankAccount");
                }
                if (referenceBox.getText().trim().length() > 200) throw new Validation(UiText.key("retail.checkoutDraft.useAPaymentReferenceOf200CharactersOrFewer"));
                CheckoutDraft.PaymentAllocation entry = new CheckoutDraft.PaymentAllocation(
                    choice.method(), tendered.min(available), tendered, choice.method().requiresBank() ? bank.id() : "",
                    choice.method().requiresBank() ? bank.label() : "", referenceBox.getText(), parseDate(dateBox.getText()));
                if (index < 0) draft.add(entry); else draft.replace(index, entry);
                editingIndex = -1; draft.confirm(false); received.setSelected(false);
                dialog.dispose(); update(); scrollOptionsTop();
            } catch (IllegalArgumentException ex) {
                // The message comes from the exception, and the control to outline is worked out
                // by re-running the checks. No method outlines the method combo, a bad or over-cap
                // amount the amount field, a missing bank the bank combo, and a bad date the date
                // field.
                issue.setForeground(Theme.color(ColorToken.DANGER));
                LocalizedText.text(issue, problem(ex)); MethodChoice choice = (MethodChoice) methodsBox.getSelectedItem();
                JComponent invalid = choice == null || choice.method() == null ? methodsBox : amountBox;
                if (choice != null && choice.method() != null) { try {
                    BigDecimal tendered = parseAmount(amountBox.getText());
                    if (choice.method() != CheckoutDraft.PaymentMethod.CASH && tendered.compareTo(available) > 0) throw new IllegalArgumentException();
                    Bank selected = (Bank) bankBox.getSelectedItem();
                    if (choice.method().requiresBank() && (selected == null || selected.id().isBlank())) invalid = bankBox;
                    else try { parseDate(dateBox.getText()); } catch (IllegalArgumentException ignored) { invalid = dateBox; }
                } catch (IllegalArgumentException ignored) { invalid = amountBox; } }
                invalid.putClientProperty("JComponent.outline", "error"); invalid.requestFocusInWindow();
            }
        });
        actions.add(save); root.add(form, BorderLayout.CENTER); root.add(actions, BorderLayout.SOUTH);
        dialog.setContentPane(root); dialog.getRootPane().setDefaultButton(save); dialog.pack();
        // Width is at least 460 px and height is kept between 450 and 560 px.
        dialog.setSize(Math.max(460, dialog.getWidth()), Math.min(560, Math.max(450, dialog.getHeight())));
        // Showing is deferred because setVisible blocks on a modal dialog until it closes.
        DialogPlacement.center(dialog, this); SwingUtilities.invokeLater(() -> dialog.setVisible(true));
    }

    /**
     * Same figure as exact() but skips a given index. With due 100, allocations 30 and 50 and
     * edited 0, it returns 100 − 50 = 50.00.
     */
    private BigDecimal availableFor(int edited) {
        BigDecimal applied = BigDecimal.ZERO;
        for (int i = 0; i < draft.payments().size(); i++) if (i != edited) applied = applied.add(draft.payments().get(i).applied());
        return due.subtract(applied).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Records the inline form, used by dining entry and by Enter in the amount field. Without
     * split, a second payment is refused, and an amount below the balance is refused unless the
     * status is part payment. Non-cash amounts may not exceed the balance, and part payment must
     * stay below it. Applied is capped at the balance; the form and method are reset afterwards.
     */
    private void addPayment() {
        try {
            if (!statusChosen) throw new Validation("chooseThePaymentStatus");
            if (method.isBlank()) throw new Validation("chooseAPaymentMethod");
            if (editingIndex < 0 && (!split.isSelected() && draft.hasPayments()))
                throw new Validation("turnOnSplitPaymentBeforeAddingAnotherPayment");
            BigDecimal value = parseAmount(amount.getText()), balance = balance();
            // Nothing is left to pay, including while the edited entry alone would cover it.
            if (balance.signum() <= 0) throw new Validation("enterAPositiveAmountWithUpToTwoDecimalPlaces");
            if (!split.isSelected() && (!paymentOption.equals("part_instant") && value.compareTo(balance) < 0))
                throw new Validation("turnOnSplitPaymentToCombineAmountsOrMethods");
            CheckoutDraft.PaymentMethod paymentMethod = selectedMethod();
            if (paymentMethod != CheckoutDraft.PaymentMethod.CASH && value.compareTo(balance) > 0)
                throw new Validation("thisPaymentExceedsTheRemainingBalance");
            if (paymentOption.equals("part_instant") && value.compareTo(balance) >= 0)
                throw new Validation("forFullPaymentChangeThePaymentStatusToFullyPaid");
            Bank bank = (Bank) banks.getSelectedItem();
            if (needsBank() && (bank == null || bank.id().isBlank())) throw new Validation("selectTheReceivingBankAccount");
            LocalDate paymentDate = parseDate(date.getText());
            if (reference.getText().trim().length() > 200) throw new Validation(UiText.key("retail.checkoutDraft.useAPaymentReferenceOf200CharactersOrFewer"));
            CheckoutDraft.PaymentAllocation added = new CheckoutDraft.PaymentAllocation(paymentMethod, value.min(balance), value,
                needsBank() ? bank.id() : "", needsBank() ? bank.label() : "", reference.getText(), paymentDate);
            if (editingIndex < 0) draft.add(added); else draft.replace(editingIndex, added);
            editingIndex=-1; received.setSelected(false); amount.setText(""); reference.setText(""); LocalizedText.text(message, UiText.literal("")); editingSplit=false;
            method=""; methodGroup.clearSelection(); moreMethods.setSelectedIndex(0); date.setText(LocalDate.now().toString());
            banks.setSelectedIndex(0); update(); scrollOptionsTop();
        } catch (IllegalArgumentException ex) { showIssue(problem(ex)); focusFirstInvalid(); }
    }
    /**
     * Leaves inline entry without recording anything. It resets the form and method and clears
     * confirmation, so the banner asks again.
     */
    private void cancelEntry() { editingIndex=-1; editingSplit=false; method=""; methodGroup.clearSelection(); moreMethods.setSelectedIndex(0); amount.setText(""); reference.setText(""); banks.setSelectedIndex(0); received.setSelected(false); draft.confirm(false); update(); scrollOptionsTop(); }
    /**
     * Retail opens the modal dialog. Dining reopens the inline editor, which update() shows while
     * a balance remains.
     */
    private void beginPaymentEntry() {
        if (!dining) { openPaymentDialog(-1); return; } editingSplit=true; received.setSelected(false); draft.confirm(false); update();
    }
    /**
     * Scrolls to the top at once and again after pending layout, because rows rebuilt by update()
     * can move the viewport afterwards.
     */
    private void scrollOptionsTop() {
        optionsScroll.getViewport().setViewPosition(new Point(0, 0));
        SwingUtilities.invokeLater(() -> optionsScroll.getViewport().setViewPosition(new Point(0, 0)));
    }
    /**
     * Retail edits through the dialog. Dining loads the entry into the inline form and sets
     * editingIndex so balance() excludes it until it is saved or cancelled.
     */
    private void editEntry(int index) { if (!dining) { openPaymentDialog(index); return; } CheckoutDraft.PaymentAllocation entry = draft.payments().get(index); editingIndex=index; editingSplit=true; selectMethod(entry.method().wire()); amount.setText(inputAmount(entry.tendered())); reference.setText(entry.reference()); date.setText(entry.date().toString()); selectBank(entry.bankId()); received.setSelected(false); draft.confirm(false); clearIssue(); update(); }

    private void bindDynamicText() {
        LocalizedText.text(paid, () -> paidText().render());
        LocalizedText.text(amountLabel, this::amountCaption);
        LocalizedText.text(addPayment, () -> addPaymentText().render());
        LocalizedText.text(received, () -> confirmationText().render());
        LocalizedText.text(reviewSale, () -> reviewText().render());
        LocalizedText.text(complete, () -> completeText().render());
        LocalizedText.text(message, () -> currentIssue().render());
        LocalizedText.text(change, () -> changeText().render());
    }
    /**
     * Paid is due minus balance, and remaining is clamped at zero. With due 100 and balance 40, it
     * shows paid 60, remaining 40, total 100.
     */
    private UiText paidText() {
        return ui("paidRemainingTotal", Map.of("value1", money.apply(due.subtract(balance())),
            "value2", money.apply(balance().max(BigDecimal.ZERO)), "value3", money.apply(due)));
    }
    /**
     * The caption says cash received for cash and amount received otherwise, followed by the
     * currency symbol in parentheses.
     */
    private String amountCaption() {
        String suffix = selectedMethod() == CheckoutDraft.PaymentMethod.CASH ? "cashReceived" : "amountReceived";
        return ui(suffix).render() + " (" + Money.symbol(currency) + ")";
    }
    private UiText addPaymentText() {
        return ui(editingIndex >= 0 ? "savePayment.2d8b0a7e" : split.isSelected() ? "addPayment.cf9d06f9" : "useThisPayment");
    }
    /**
     * Deferred sales confirm a later payment. A dining bill with zero due confirms the table can
     * close.
     */
    private UiText confirmationText() {
        return ui(deferred() ? "iConfirmThisSaleWillBePaidLater"
            : dining && due.signum() == 0 ? "iConfirmThisTableCanBeClosed"
            : "iHaveConfirmedThisPayment");
    }
    /**
     * The first match wins: dining, dining-type retail, staff checkout, part payment, deferred,
     * then the plain review caption.
     */
    private UiText reviewText() {
        boolean staff = prepared != null && prepared.sale().serviceStaffCheckout();
        return ui(dining ? "reviewSettlement"
            : diningContext() ? "reviewDiningSale"
            : staff ? "reviewStaffSale"
            : paymentOption.equals("part_instant") ? "reviewPartPayment"
            : deferred() ? "reviewUnpaidSale" : "reviewSale");
    }
    private UiText completeText() {
        boolean staff = prepared != null && prepared.sale().serviceStaffCheckout();
        return ui(dining ? due.signum() == 0 ? "closeTable" : "settleCloseTable"
            : diningContext() ? "recordDiningSale"
            : staff ? "recordStaffSale"
            : paymentOption.equals("part_instant") ? "recordPartPayment"
            : deferred() ? "recordUnpaidSale" : "completeSale");
    }
    /**
     * An explicit issue wins. Otherwise the first blocking rule is shown, or empty when none
     * applies.
     */
    private UiText currentIssue() {
        return explicitIssue.render().isBlank() ? blockingIssue() : explicitIssue;
    }
    /**
     * Shows the draft's change when positive. Deferred sales note that nothing is recorded now.
     */
    private UiText changeText() {
        return draft.change().signum() > 0
            ? ui("cashChangeToReturn", Map.of("value1", money.apply(draft.change())))
            : deferred() ? ui("noPaymentWillBeRecordedNow") : UiText.literal("");
    }
    /**
     * Central refresh after any change. It sets visibility and enablement from the current state,
     * refreshes captions and the banner, and rebuilds the allocation rows.
     */
    private void update() {
        // Calls made before the constructor assigns complete do nothing, because listeners can
        // fire while the panel is still being built.
        if (complete == null) return; boolean unpaid=balance().signum()>0&&!deferred();
        boolean single=!split.isSelected(); remaining.setText(money.apply(balance()));
        // Retail shows the editor only in single mode with a chosen, non-deferred status. Dining
        // shows it while money is owed and either split is off or a split entry is being edited.
        editor.setVisible(statusChosen&&!deferred()&&(dining?unpaid&&(!split.isSelected()||editingSplit):single));
        split.setVisible(!deferred()); bankFields.setVisible(needsBank());
        amountFields.setVisible(!method.isBlank());
        // Retail asks for an amount only for part payment. Other statuses record the full due.
        amountEntry.setVisible(dining || paymentOption.equals("part_instant"));
        paymentEntryActions.setVisible(dining && editor.isVisible() && !method.isBlank());
        cancelEntry.setVisible(dining&&(split.isSelected()||editingIndex>=0)); split.setEnabled(editingIndex<0&&!received.isSelected());
        anotherPayment.setVisible(unpaid&&statusChosen&&split.isSelected()&&!editingSplit); emptyPayments.setVisible(split.isSelected()&&!editingSplit&&!draft.hasPayments());
        paid.setText(paidText().render());
        amountLabel.setText(amountCaption());
        addPayment.setText(addPaymentText().render());
        received.setText(confirmationText().render());
        // Unticking is always allowed. Ticking needs canComplete in dining and split mode, and
        // singleEntryReady in retail single mode.
        received.setEnabled((!received.isSelected()&&(dining?canComplete():split.isSelected()?canComplete():singleEntryReady()))||received.isSelected());
        reviewSale.setEnabled(canComplete()&&draft.confirmed());
        complete.setEnabled(draft.stage()==CheckoutDraft.Stage.REVIEW);
        // While confirmed, the retail form is locked so the recorded payment cannot drift from
        // what is shown.
        if (!dining) {
            boolean editable = !received.isSelected();
            methodChoice.setEnabled(editable); banks.setEnabled(editable);
            date.setEnabled(editable); reference.setEnabled(editable);
            amount.setEnabled(editable);
            exactAmount.setEnabled(editable && exactAmount.isEnabled());
        }
        reviewSale.setText(reviewText().render());
        complete.setText(completeText().render());
        updateExactAmount(); UiText issue=currentIssue();
        message.setText(issue.render());
        // The "confirm … to continue" prompts stay out of the banner when they come from
        // blockingIssue, since the checkbox caption already prompts. The same key set as an
        // explicit issue is still shown.
        boolean confirmationGuidance = explicitIssue.render().isBlank()
            && confirmationGuidance(issue);
        messagePanel.setVisible(!issue.render().isBlank() && !confirmationGuidance);
        // Rows are rebuilt on every update. Each row's actions capture their own index, so they
        // stay correct after a removal shifts the list.
        entries.removeAll(); List<CheckoutDraft.PaymentAllocation> payments=draft.payments();
        for(int i=0;i<payments.size();i++){ int index=i; CheckoutDraft.PaymentAllocation entry=payments.get(i);
            JPanel row=Theme.panel(new BorderLayout(10,4)); row.setBorder(Theme.pad(8,2)); JPanel details=Theme.column();
            Theme.add(details,LocalizedText.text(Theme.label("",14,Theme.INK,true),
                () -> methodText(entry.method()).render()
                    + " · " + money.apply(entry.applied()))); Theme.gap(details,5);
            JLabel detail=Theme.label(entry.bankLabel().isBlank()?DisplayDates.date(entry.date()):entry.bankLabel(),11,Theme.MUTED,false);
            detail.setToolTipText(entry.bankLabel()+" · "+DisplayDates.date(entry.date())+" · "+entry.reference());
            Theme.add(details,detail); row.add(details,BorderLayout.CENTER);
            JPanel rowActions=Theme.panel(new FlowLayout(FlowLayout.RIGHT,6,0));
            rowActions.add(RetailUiTheme.control(LocalizedText.action(
                ui("edit"), "editPayment-" + i, false,
                () -> editEntry(index)
            )));
            rowActions.add(RetailUiTheme.control(LocalizedText.action(
                ui("remove"), "removePayment-" + i,
                false, () -> {
                    // After a removal, single mode reopens the editor by setting editingSplit,
                    // while split mode returns to the list.
                    draft.remove(index);
                    received.setSelected(false);
                    editingSplit = !split.isSelected();
                    update();
                    scrollOptionsTop();
                }
            )));
            row.add(rowActions, BorderLayout.EAST);
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE,66)); Theme.add(entries,row); }
        // The list is shown only when not editing, and in dining or split mode. Its height is rows
        // × 66 px capped at 160: two rows give 132, three give 160.
        entriesScroll.setVisible(!payments.isEmpty()&&editingIndex<0&&(dining||split.isSelected())); entriesScroll.setPreferredSize(new Dimension(400,Math.min(160,payments.size()*66))); entriesScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE,Math.min(160,payments.size()*66)));
        change.setText(changeText().render()); entries.revalidate(); entries.repaint(); revalidate(); repaint();
    }
    /**
     * Reports the first unmet rule in priority order: status, credit, dining staff and session,
     * open edit, deferred confirmation, retail single-form fields, then balance and confirmation
     * for split and dining.
     */
    private UiText blockingIssue() {
        if(!statusChosen)return ui("chooseThePaymentStatusToContinue");
        UiText credit = creditIssue();
        if(!credit.render().isBlank())return credit;
        if(diningContext()&&(!prepared.sale().serviceStaffCheckout()||prepared.sale().diningSession==null))
            return ui("chooseServiceStaffAndARunningDiningSessionBeforeReview");
        if(editingIndex>=0)return ui("saveOrCancelThePaymentBeingEdited");
        if(deferred())return draft.confirmed()?UiText.literal("")
            :ui("confirmThatThisSaleWillBePaidLaterToContinue");
        // Retail single mode checks the form fields that recordSinglePayment will use, in the same
        // order.
        if(!dining&&!split.isSelected()){
            if(method.isBlank())return ui("chooseAPaymentMethod");
            CheckoutDraft.PaymentMethod selected=selectedMethod();
            Bank bank=(Bank)banks.getSelectedItem();
            if(selected!=null&&selected.requiresBank()
                    &&(bank==null||bank.id().isBlank()))return ui("selectTheReceivingBankAccount");
            try{parseDate(date.getText());}catch(IllegalArgumentException ex){return problem(ex);}
            if(paymentOption.equals("part_instant")){
                try{BigDecimal value=parseAmount(amount.getText());if(value.compareTo(due)>=0)return ui("aPartPaymentMustBeBelowTheTotalChooseFully");}
                catch(IllegalArgumentException ex){return problem(ex);}
            }
            return draft.confirmed()?UiText.literal("")
                :ui("confirmTheAmountReceivedToContinue");
        }
        // Split and dining mode: money remains. The message changes once at least one payment
        // exists.
        if(balance().signum()>0){
            if(!draft.hasPayments())return ui("addAtLeastOnePaymentToContinue");
            return ui("addMoreBeforeConfirmingThisPayment", Map.of("value1", money.apply(balance())));
        }
        return draft.confirmed()?UiText.literal("")
            :ui("confirmThePaymentToContinue");
    }
    /**
     * A null issue is treated as empty. The banner is scrolled into view so the message is seen.
     */
    private void showIssue(UiText issue) {
        explicitIssue = issue == null ? UiText.literal("") : issue;
        message.setText(explicitIssue.render());
        messagePanel.setVisible(!explicitIssue.render().isBlank());
        messagePanel.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
    }
    /**
     * Also drops the error outline left by focusFirstInvalid.
     */
    private void clearIssue() {
        explicitIssue = UiText.literal("");
        messagePanel.setVisible(false);
        if (invalidControl != null) { invalidControl.putClientProperty("JComponent.outline",
            null); invalidControl = null; }
    }
    /**
     * Outlines the first control behind a failure: status, method, bank, then date (revealing the
     * detail fields), and for part payment the amount. Focus and scrolling wait until update()'s
     * visibility changes have been laid out.
     */
    private void focusFirstInvalid() {
        JComponent target=null;
        if(!statusChosen)target=terms;
        else if(method.isBlank())target=dining?methods:methodChoice;
        else{CheckoutDraft.PaymentMethod selected=selectedMethod();
            Bank bank=(Bank)banks.getSelectedItem();
            if(selected!=null&&selected.requiresBank()&&(bank==null||bank.id().isBlank()))target=banks;
            else try{parseDate(date.getText());}catch(IllegalArgumentException ex){
                extraFields.setVisible(true);target=date;
            }
            if(target==null&&paymentOption.equals("part_instant"))target=amount;}
        if(target!=null){invalidControl=target;target.putClientProperty("JComponent.outline","error");
            JComponent focus=target;SwingUtilities.invokeLater(()->{focus.scrollRectToVisible(new Rectangle(0,0,1,1));focus.requestFocusInWindow();});}
    }
    private static UiText ui(String suffix) {
        return UiText.key("retail." + "paymentScreen." + suffix);
    }

    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key("retail." + "paymentScreen." + suffix, values);
    }

    /**
     * The switch expression covers every PaymentMethod constant, so adding a constant requires a
     * matching case here.
     */
    private static UiText methodText(CheckoutDraft.PaymentMethod method) {
        String s = switch(method){case CASH->"cash";case ATM_CARD->"atmCard";case BANK_TRANSFER->"transfer";case USSD->"ussd";
            case CHEQUE->"cheque";case MOBILE_MONEY->"mobileMoney";case OTHERS->"others";}; return ui(s);
    }
    /**
     * French uses a comma and every other language a point, matching inputAmount.
     */
    private static String decimalSeparator() {
        return "fr".equals(AppLocale.language()) ? "," : ".";
    }
    /**
     * Converts plain BigDecimal text to the input format, for example 12.50 becomes "12,50" in
     * French.
     */
    private static String inputAmount(BigDecimal value) {
        String text = value.toPlainString();
        return "fr".equals(AppLocale.language()) ? text.replace('.', ',') : text;
    }
    /**
     * Localized problems supply their own text. Other exceptions show their message, or empty when
     * it is null.
     */
    private static UiText problem(Exception ex) {
        return ex instanceof LocalizedProblem localized ? localized.uiText()
            : UiText.literal(Objects.requireNonNullElse(ex.getMessage(), ""));
    }
    /**
     * Only these three derived prompts count as guidance. Any other key, or a literal with no key,
     * is shown in the banner.
     */
    private static boolean confirmationGuidance(UiText text) {
        return text.key() != null && switch (text.key()) {
            case P + "confirmThatThisSaleWillBePaidLaterToContinue",
                 P + "confirmTheAmountReceivedToContinue",
                 P + "confirmThePaymentToContinue" -> true;
            default -> false;
        };
    }
    /**
     * Fixes the child's height and lets it stretch to any width inside the column.
     */
    private static void section(JPanel parent, JComponent child, int height) {
        child.setPreferredSize(new Dimension(400,height));
        child.setMaximumSize(new Dimension(Integer.MAX_VALUE,height));
        Theme.add(parent,child); }
    /**
     * Places a muted caption, then the control at 42 px high, with spacing above and below.
     */
    private static void field(JPanel parent, UiText title, JComponent child) {
        Theme.add(parent,LocalizedText.text(Theme.label("",12,Theme.MUTED,true),title)); Theme.gap(parent,5);
        section(parent,child,42); Theme.gap(parent,9); }
}
