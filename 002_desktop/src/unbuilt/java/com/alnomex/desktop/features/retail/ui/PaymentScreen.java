/*
 * Builds the checkout payment panel, used either by a retail point-of-sale sale or as a standalone
 * table-settlement form, and collects the payment status, method, bank account, amount, reference
 * and date into a CheckoutDraft. Every listener funnels into update(), which works out the
 * remaining balance from the draft's allocations, shows or hides each section, enables the buttons
 * and picks the message to display. Control moves across two CardLayout cards: the details card,
 * then the review card, which can open only after the confirmation box is ticked and canComplete()
 * passes. Complete then turns the draft's allocations into RetailOperations.Payment records and
 * hands them to the submit consumer. repriced() builds a fresh screen that keeps the entry state,
 * and failed() sends a rejected submission back to the details card.
 */
package com.alnomex.desktop.features.retail.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.retail.application.RetailOperations;
import com.alnomex.desktop.features.retail.model.CheckoutDetails;
import com.alnomex.desktop.features.retail.model.CheckoutDraft;
import com.alnomex.desktop.features.retail.model.PosType;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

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

/**
 * Holds both the widgets and the mutable entry state that update() reads. Dining mode comes only
 * from the public constructor, where pos and prepared are null, so every retail-only path first
 * checks dining or prepared before it dereferences them.
 */
public final class PaymentScreen extends JPanel {
  /**
   * Null in dining mode. In retail mode it supplies the sale, customer, totals, bank list and
   * channel context that the summaries and credit checks read.
   */
  private final RetailOperations.Prepared prepared;
  private final CheckoutDraft draft;
  private final PosScreen pos;
  /**
   * Formats every amount on screen: pos::money in retail mode, or Money.format with the given
   * currency in dining mode.
   */
  private final Function<BigDecimal, String> money;
  /**
   * Total to collect. balance() subtracts the draft's applied amounts from it, and the
   * part-payment checks compare entered amounts against it.
   */
  private final BigDecimal due;
  /**
   * True only when built through the public constructor. It switches to toggle buttons for
   * methods, an inline editor for split entries and a table-settlement review.
   */
  private final boolean dining;

  /**
   * toString returns the label so the combo box shows it. The placeholder row added by setBanks
   * has a blank id, and every bank check treats a blank id as no selection.
   */
  record Bank(String id, String label) {
    @Override
    public String toString() {
      return label;
    }
  }

  /**
   * The id is the payment-option value stored in paymentOption ("", "instant", "part_instant",
   * "pod" or "credit"), and the title is what the terms combo shows.
   */
  record Term(String id, String title) {
    @Override
    public String toString() {
      return title;
    }
  }

  /**
   * A null method marks the "Select payment method" placeholder at index 0, which the selection
   * loops skip by starting at index 1.
   */
  record MethodChoice(CheckoutDraft.PaymentMethod method, String title) {
    @Override
    public String toString() {
      return title;
    }
  }

  private final JComboBox<Bank> banks = Theme.comboBox();
  private final JComboBox<Term> terms = Theme.comboBox();
  private final JComboBox<MethodChoice> methodChoice = Theme.comboBox();
  private final JComboBox<String> moreMethods =
      Theme.comboBox("More…", "USSD", "Cheque", "Mobile Money", "Others");
  private final JTextField amount = new JTextField();
  private final JTextField reference = new JTextField();
  /**
   * Starts at today's ISO date, the same yyyy-MM-dd form that parseDate reads with
   * LocalDate.parse.
   */
  private final JTextField date = new JTextField(LocalDate.now().toString());
  /**
   * Confirmation checkbox. Its state is copied into draft.confirm(), and openReview needs the
   * draft to be confirmed.
   */
  private final JCheckBox received = new JCheckBox();
  private final JToggleButton split = new JToggleButton("Split payment");
  private final JLabel remaining = Theme.label("", 22, Theme.INK, true);
  private final JLabel change = Theme.label("", 13, Theme.GREEN, true);
  private final JLabel amountLabel = Theme.label("Amount received", 13, Theme.INK, true);
  private final String currency;
  private final JTextArea message =
      WorkspaceUi.copy("", 12, Theme.color(ColorToken.DANGER));
  /**
   * Error banner around message. showIssue and update toggle its visibility, while the message
   * text is reused for both explicit and computed issues.
   */
  private final Theme.Rounded messagePanel =
      new Theme.Rounded(
          ColorToken.DANGER_BACKGROUND, ColorToken.DANGER_BORDER, 10);
  private final JPanel entries = Theme.column();
  private final JPanel bankFields = Theme.column();
  private final JPanel editor = Theme.column();
  private final JPanel keypad = Theme.panel(new GridLayout(4, 3, 8, 8));
  private final JPanel extraFields = Theme.column();
  private final JPanel methods = Theme.panel(new GridLayout(1, 4, 8, 0));
  private final JPanel entriesHolder = new WorkspaceUi.WidthPanel();
  private final JScrollPane entriesScroll = Theme.scroll(entriesHolder);
  /**
   * Assigned in the constructor once the options column is built, because scrollOptionsTop scrolls
   * this viewport.
   */
  private final JScrollPane optionsScroll;
  private final JButton complete, reviewSale, addPayment, exactAmount, backButton,
      summaryToggle;
  /**
   * stages holds the "details" and "review" cards. reviewHolder is emptied and refilled each time
   * the review opens.
   */
  private final JPanel stages = Theme.panel(new CardLayout()),
      reviewHolder = Theme.panel(new BorderLayout());
  private final Consumer<List<RetailOperations.Payment>> submit;
  /**
   * Wire value of the chosen method, or "" when none is chosen. selectedMethod() turns it into a
   * PaymentMethod, and many visibility rules test it for blank.
   */
  private String method = "";
  /**
   * Defaults to "instant" and is replaced by the sale's option in retail mode. deferred(),
   * canComplete() and the amount rules all branch on it.
   */
  private String paymentOption = "instant";
  /**
   * Whether a payment status has been picked. Every completion path stays blocked while it is
   * false.
   */
  private boolean statusChosen;
  /**
   * True while the inline entry editor is open for a new split entry. It decides whether the
   * editor, the "+ Add payment" button and the empty-list label are shown.
   */
  private boolean editingSplit = true;
  /**
   * Index of the draft allocation being edited, or -1. balance() leaves that entry out so its old
   * amount is not counted twice while it is re-entered.
   */
  private int editingIndex = -1;
  private final JPanel paymentEntryActions = Theme.panel(new BorderLayout(10, 0));
  private final JButton cancelEntry =
      RetailUiTheme.control(WorkspaceUi.action("Cancel", "cancelPaymentEntry", false, this::cancelEntry));
  private final ButtonGroup methodGroup = new ButtonGroup();
  private final JPanel amountFields = Theme.column();
  private final JPanel amountEntry = Theme.column();
  private final JButton anotherPayment = WorkspaceUi.action("+ Add payment", "anotherPayment", true, this::beginPaymentEntry);
  private final JLabel paid = Theme.label("", 13, Theme.INK, true);
  private final JLabel emptyPayments =
      Theme.label("No payments added yet", 13, Theme.MUTED, false);
  /**
   * Message set by showIssue. When it is not blank it takes priority over blockingIssue() in
   * update(), until clearIssue resets it.
   */
  private String explicitIssue = "";
  /**
   * The control that focusFirstInvalid outlined as an error, remembered so clearIssue can remove
   * the outline.
   */
  private JComponent invalidControl;

  /**
   * Retail constructor. The sale, banks and total come from prepared, the store and formatter from
   * pos, and tenders go to pos.submitPayment bound to this prepared sale.
   */
  PaymentScreen(
      PosScreen pos,
      RetailOperations.Prepared prepared,
      Runnable back) {
    this(pos, prepared, pos::money, pos.store.currency(), pos.store.name(),
        prepared.due(), prepared.banks(), null, back,
        tender -> pos.submitPayment(prepared, tender), false, null);
  }

  /**
   * Dining constructor. The caller supplies the currency, the total, the JSON bank list, a ready
   * summary panel and the consumer that receives the final payments.
   */
  public PaymentScreen(
      String currency,
      String caption,
      BigDecimal due,
      JsonNode banks,
      JPanel summary,
      Runnable back,
      Consumer<List<RetailOperations.Payment>> submit) {
    // With no pos or prepared, amounts are formatted with Money.format in the given currency, and
    // dining is set to true.
    this(null, null, amount -> Money.format(amount, currency), currency,
        caption, due, banks, summary, back, submit, true, null);
  }

  /**
   * Shared constructor. Fields are assigned before any widget is built because the listeners and
   * helpers created below read them, and retainedDraft is non-null only when called from repriced.
   */
  private PaymentScreen(
      PosScreen pos,
      RetailOperations.Prepared prepared,
      Function<BigDecimal, String> money,
      String currency,
      String caption,
      BigDecimal due,
      JsonNode bankList,
      JPanel diningSummary,
      Runnable back,
      Consumer<List<RetailOperations.Payment>> submit,
      boolean dining,
      CheckoutDraft retainedDraft) {
    super(new BorderLayout(0, 10));
    this.pos = pos;
    this.prepared = prepared;
    this.money = money;
    this.due = due;
    this.dining = dining;
    this.submit = submit;
    // Reusing the retained draft keeps payments and confirmation across a reprice. Otherwise a new
    // draft wraps the prepared sale, or an empty Sale in dining mode.
    draft =
        retainedDraft == null
            ? new CheckoutDraft(prepared == null ? new Sale() : prepared.sale())
            : retainedDraft;
    this.currency = currency;
    if (prepared != null)
      paymentOption = prepared.sale().paymentOption;
    // Dining mode, guest sales (blank customerId) and sales already marked as chosen count as
    // having a status. The dining check comes first so prepared is never dereferenced when it is
    // null.
    statusChosen =
        dining || prepared.sale().customerId.isBlank()
            || prepared.sale().paymentStatusChosen;
    setName("paymentScreen");
    setBackground(Theme.color(ColorToken.HOME_CANVAS));
    setBorder(Theme.pad(10, 14));
    JPanel header = Theme.panel(new BorderLayout(14, 0));
    header.setName("checkoutHeader");
    // The label depends on the mode. The action goes through navigateBack, so from the review card
    // it returns to details instead of leaving.
    backButton =
        RetailUiTheme.control(WorkspaceUi.action(
            dining ? "← Back to bill" : "← Back to sale", "backToSale",
            false, () -> navigateBack(back)));
    header.add(backButton, BorderLayout.WEST);
    // Dining styling applies to the settlement form and also to retail sales whose POS type is
    // DINING.
    boolean diningIdentity =
        dining || prepared.sale().posType == PosType.DINING;
    PosIdentity.context(this, diningIdentity);
    JPanel title = Theme.column();
    Theme.add(title, PosIdentity.heading(Theme.label(
            dining
                ? "Settle table"
                : diningContext() ? "Dining checkout" : "Checkout",
            21, Theme.INK, true), diningIdentity));
    header.add(title);
    // Built with an empty action. The real listener that flips between summary and payment options
    // is added further down, once the layout runnable exists.
    summaryToggle =
        RetailUiTheme.control(WorkspaceUi.action(
            dining ? "Sale summary" : "Cart summary", "paymentSummary",
            false, () -> {}));
    JPanel headerActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    headerActions.add(summaryToggle);
    // The store control exists only in retail mode, where pos is set.
    if (pos != null)
      headerActions.add(pos.storeControl());
    header.add(headerActions, BorderLayout.EAST);
    add(header, BorderLayout.NORTH);
    // In retail mode retailCustomerCards() also fills the terms combo and adds its listener, so it
    // has to run before terms is placed into the status form below.
    JPanel summary = dining ? diningSummary : retailCustomerCards();
    Theme.Rounded paymentCard =
        new Theme.Rounded(ColorToken.CARD, ColorToken.HOME_EDGE, 18);
    paymentCard.setLayout(new BorderLayout());
    paymentCard.setBorder(Theme.pad(14, 16));
    JPanel options = Theme.column();
    options.setName("paymentOptionsForm");
    JPanel payHeading = Theme.panel(new BorderLayout());
    payHeading.add(Theme.label("Payment", 18, Theme.INK, true));
    split.setName("splitPayment");
    split.setOpaque(false);
    split.setFont(Theme.font(13, true));
    RetailUiTheme.selectableControl(split);
    split.setPreferredSize(new Dimension(136, 38));
    payHeading.add(split, BorderLayout.EAST);
    section(options, payHeading, 38);
    Theme.gap(options, 8);
    // The payment-status step appears only in retail mode. Guest sales get a fixed "Fully paid"
    // label, while customer sales get the terms combo.
    if (!dining) {
      Theme.add(options, Theme.label("1 · Payment status", 12, Theme.MUTED, true));
      Theme.gap(options, 4);
      if (prepared.sale().customerId.isBlank()) {
        JLabel full = Theme.label("Fully paid · Guest sale", 14, Theme.INK, true);
        section(options, full, 28);
      } else {
        JPanel statusForm = Theme.column();
        statusForm.setName("paymentStatusTouchForm");
        section(statusForm, terms, 42);
        WorkspaceUi.reserveTouchScrollLane(statusForm);
        Theme.add(options, statusForm);
      }
      Theme.gap(options, 10);
    }
    Theme.Rounded balance =
        new Theme.Rounded(
            ColorToken.POS_BALANCE, ColorToken.POS_BALANCE_EDGE, 14);
    balance.setLayout(new BorderLayout());
    balance.setBorder(Theme.pad(8, 12));
    balance.add(Theme.label("Remaining", 13, Theme.INK, true));
    balance.add(remaining, BorderLayout.EAST);
    section(options, balance, 48);
    Theme.gap(options, 10);
    ButtonGroup group = methodGroup;
    // Retail mode uses a single dropdown of every PaymentMethod. Dining mode uses three toggle
    // buttons in a ButtonGroup, so only one can be selected at a time.
    if (!dining) {
      methods.setLayout(new BorderLayout());
      methodChoice.setName("paymentMethod");
      methodChoice.addItem(new MethodChoice(null, "Select payment method"));
      for (CheckoutDraft.PaymentMethod choice : CheckoutDraft.PaymentMethod.values())
        methodChoice.addItem(new MethodChoice(choice, choice.title()));
      methods.add(methodChoice);
      // Picking a real method prefills the amount with the exact remaining balance. Picking the
      // placeholder clears method, which hides the amount fields on the next update.
      methodChoice.addActionListener(event -> {
        MethodChoice choice = (MethodChoice) methodChoice.getSelectedItem();
        method = choice == null || choice.method() == null ? "" : choice.method().wire();
        clearIssue();
        if (!method.isBlank())
          setExactAmount();
        update();
      });
    } else {
    // Dining settlement offers only cash, card and bank transfer.
    for (CheckoutDraft.PaymentMethod choice :
        List.of(CheckoutDraft.PaymentMethod.CASH, CheckoutDraft.PaymentMethod.ATM_CARD,
            CheckoutDraft.PaymentMethod.BANK_TRANSFER)) {
      String buttonText = choice == CheckoutDraft.PaymentMethod.ATM_CARD
          ? "ATM Card" : choice.title();
      String componentName = choice == CheckoutDraft.PaymentMethod.ATM_CARD
          ? "Card" : choice == CheckoutDraft.PaymentMethod.BANK_TRANSFER
          ? "Transfer" : "Cash";
      JToggleButton button =
          RetailUiTheme.selectableControl(new JToggleButton(buttonText));
      button.setName("method" + componentName);
      // The action command holds the wire value so selectMethod can find and select the matching
      // button later.
      button.setActionCommand(choice.wire());
      button.setFont(Theme.font(13, true));
      button.setSelected(false);
      group.add(button);
      methods.add(button);
      button.addActionListener(event -> {
        method = choice.wire();
        clearIssue();
        setExactAmount();
        update();
      });
    }
    }
    // Dining toggles sit in one row of three, which replaces the single-column layout used for the
    // retail dropdown.
    if (dining)
      methods.setLayout(new GridLayout(1, 3, 8, 0));
    Theme.add(editor, Theme.label("2 · Payment method", 12, Theme.MUTED, true));
    Theme.gap(editor, 4);
    section(editor, methods, 42);
    Theme.gap(editor, 10);
    JPanel accountHeading = Theme.panel(new BorderLayout());
    accountHeading.add(Theme.label("Receiving bank account", 13, Theme.INK, true));
    section(bankFields, accountHeading, 22);
    Theme.gap(bankFields, 4);
    banks.setName("receivingBank");
    // The empty selection leaves the placeholder chosen. The listener is attached afterwards, so
    // filling the combo does not trigger update.
    setBanks(bankList, "");
    banks.addActionListener(event -> {
      clearIssue();
      update();
    });
    section(bankFields, banks, 42);
    Theme.gap(bankFields, 10);
    Theme.add(amountFields, bankFields);
    JPanel amountHeading = Theme.panel(new BorderLayout());
    amountHeading.add(amountLabel);
    // Shows or hides the on-screen keypad, then revalidates so the column reflows.
    JButton keypadToggle =
        RetailUiTheme.control(WorkspaceUi.action("Keypad", "showKeypad", false, () -> {
          keypad.setVisible(!keypad.isVisible());
          revalidate();
        }));
    amountHeading.add(keypadToggle, BorderLayout.EAST);
    section(amountEntry, amountHeading, 40);
    Theme.gap(amountEntry, 6);
    amount.setName("paymentAmount");
    amount.setFont(Theme.font(25, true));
    amount.putClientProperty("JTextField.placeholderText", "0.00");
    exactAmount =
        RetailUiTheme.control(WorkspaceUi.action("Pay remaining", "exactAmount", false, this::setExactAmount));
    // Starts disabled. updateExactAmount enables it once a method is chosen and the typed amount
    // differs from the exact balance.
    exactAmount.setEnabled(false);
    JPanel amountRow = Theme.panel(new BorderLayout(8, 0));
    amountRow.add(amount);
    amountRow.add(exactAmount, BorderLayout.EAST);
    section(amountEntry, amountRow, 52);
    Theme.gap(amountEntry, 10);
    // Every edit to the amount clears the current issue, refreshes the Pay remaining button and
    // runs a full update.
    amount.getDocument().addDocumentListener(new DocumentListener() {
      private void changed() {
        clearIssue();
        updateExactAmount();
        update();
      }
      @Override
      public void insertUpdate(DocumentEvent e) {
        changed();
      }
      @Override
      public void removeUpdate(DocumentEvent e) {
        changed();
      }
      @Override
      public void changedUpdate(DocumentEvent e) {
        changed();
      }
    });
    // The keypad edits the amount field's text directly. The backspace key drops the last
    // character, and "." is appended only if the text has no point yet, so "12" then "." then "."
    // gives "12.".
    for (String key :
        List.of("1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "0", "⌫")) {
      JButton button =
          RetailUiTheme.control(WorkspaceUi.action(key, "key-" + key, false, () -> {
        String text = amount.getText();
        if (key.equals("⌫"))
          amount.setText(text.isEmpty() ? "" : text.substring(0, text.length() - 1));
        else if (!key.equals(".") || !text.contains("."))
          amount.setText(text + key);
      }));
      button.setFont(Theme.font(19, true));
      keypad.add(button);
    }
    // The keypad gets a fixed 208-pixel band and stays hidden until the Keypad button toggles it.
    section(amountEntry, keypad, 208);
    keypad.setVisible(false);
    Theme.add(amountFields, amountEntry);
    JButton details =
        RetailUiTheme.control(WorkspaceUi.action("Reference & payment date", "paymentDetails", false, () -> {
      extraFields.setVisible(!extraFields.isVisible());
      revalidate();
    }));
    section(amountFields, details, 40);
    Theme.gap(amountFields, 8);
    JPanel detailRow = Theme.panel(new GridLayout(1, 2, 12, 0));
    JPanel ref = Theme.column();
    Theme.add(ref, Theme.label("Reference (optional)", 12, Theme.MUTED, false));
    Theme.gap(ref, 4);
    reference.setName("paymentReference");
    section(ref, reference, 40);
    detailRow.add(ref);
    JPanel dated = Theme.column();
    Theme.add(dated, Theme.label("Payment date · YYYY-MM-DD", 12, Theme.MUTED, false));
    Theme.gap(dated, 4);
    date.setName("paymentDate");
    // Date edits re-run validation through update so the blocking message follows the typed date.
    date.getDocument().addDocumentListener(new DocumentListener() {
      private void changed() {
        clearIssue();
        update();
      }
      @Override
      public void insertUpdate(DocumentEvent e) {
        changed();
      }
      @Override
      public void removeUpdate(DocumentEvent e) {
        changed();
      }
      @Override
      public void changedUpdate(DocumentEvent e) {
        changed();
      }
    });
    section(dated, date, 40);
    detailRow.add(dated);
    section(extraFields, detailRow, 61);
    Theme.gap(extraFields, 8);
    Theme.add(amountFields, extraFields);
    // Reference and date start collapsed behind the toggle button. focusFirstInvalid opens them
    // when the date is invalid.
    extraFields.setVisible(false);
    // Runs the inline entry path. Pressing Enter in the amount field (wired below) runs the same
    // method.
    addPayment = WorkspaceUi.action("Use this payment", "addPayment", true, this::addPayment);
    addPayment.setPreferredSize(new Dimension(400, 44));
    paymentEntryActions.add(addPayment);
    paymentEntryActions.add(cancelEntry, BorderLayout.WEST);
    Theme.gap(amountFields, 8);
    Theme.add(editor, amountFields);
    Theme.gap(editor, 8);
    Theme.add(editor, paymentEntryActions);
    editor.setName("paymentEntryTouchForm");
    WorkspaceUi.reserveTouchScrollLane(editor);
    Theme.add(options, editor);
    Theme.add(options, paid);
    Theme.gap(options, 8);
    emptyPayments.setName("splitPaymentsEmpty");
    Theme.add(options, emptyPayments);
    Theme.gap(options, 8);
    // Only shown during split entry after an allocation exists or the editor is closed; update
    // controls it.
    section(options, anotherPayment, 46);
    Theme.gap(options, 10);
    entriesHolder.add(entries, BorderLayout.NORTH);
    entriesScroll.setName("splitPaymentsScroll");
    // Lists recorded allocations. update rebuilds its rows and sizes it each time.
    section(options, entriesScroll, 130);
    Theme.gap(options, 8);
    Theme.add(options, change);
    JPanel optionHolder = new WorkspaceUi.WidthPanel();
    optionHolder.add(options, BorderLayout.NORTH);
    optionsScroll = Theme.scroll(optionHolder);
    optionsScroll.setName("paymentOptionsScroll");
    paymentCard.add(optionsScroll);
    JPanel checkoutWork = Theme.panel(new BorderLayout(0, 12));
    checkoutWork.setName("checkoutWork");
    checkoutWork.add(summary, BorderLayout.NORTH);
    checkoutWork.add(paymentCard);
    // In retail mode the cart summary is a separate panel from checkoutWork, which stacks the
    // customer cards above the payment card. In dining mode both roles use the caller's summary.
    JPanel cartSummary = dining ? summary : retailOrderSummary();
    JPanel content = Theme.panel(new GridLayout(1, 2, 20, 0));
    content.setName("checkoutMain");
    if (dining) {
      content.add(summary);
      content.add(paymentCard);
    } else {
      content.add(cartSummary);
      content.add(checkoutWork);
    }
    JPanel footer = Theme.panel(new BorderLayout(10, 0));
    footer.setName("paymentCompletion");
    footer.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.color(ColorToken.POS_FOOTER_EDGE)), BorderFactory.createEmptyBorder(6, 0, 0, 0)));
    received.setName("confirmPayments");
    received.setOpaque(false);
    received.setFont(Theme.font(13, true));
    RetailUiTheme.checkoutConfirmation(received);
    received.setPreferredSize(new Dimension(320, 44));
    footer.add(received);
    reviewSale =
        WorkspaceUi.action("Review sale", "reviewSale", true, this::openReview);
    reviewSale.setPreferredSize(new Dimension(190, 44));
    footer.add(reviewSale, BorderLayout.EAST);
    complete =
        WorkspaceUi.action("Complete sale", "completeSale", true, this::submitReviewed);
    complete.setPreferredSize(new Dimension(220, 44));
    message.setName("paymentIssue");
    message.setRows(1);
    messagePanel.setName("paymentIssueBanner");
    messagePanel.setLayout(new BorderLayout());
    messagePanel.setBorder(BorderFactory.createEmptyBorder(4, 10, 2, 10));
    messagePanel.add(LoadingIndicator.beside(message));
    messagePanel.setVisible(false);
    JPanel completion = Theme.panel(new BorderLayout(0, 6));
    completion.add(messagePanel, BorderLayout.NORTH);
    completion.add(footer);
    paymentCard.add(completion, BorderLayout.SOUTH);
    // Restores toggle state from the draft, which matters when the draft was retained by repriced.
    split.setSelected(draft.split());
    received.setSelected(draft.confirmed());
    // Service-staff checkouts are confirmed automatically and the checkbox is hidden, so the
    // cashier never ticks it.
    if (prepared != null && prepared.sale().serviceStaffCheckout()) {
      draft.confirm(true);
      received.setSelected(true);
      received.setVisible(false);
    }
    // In retail single-payment, non-deferred mode, ticking records one allocation from the form
    // and unticking removes it. The allocation is recorded before draft.confirm, so a validation
    // failure unticks the box and leaves the draft unconfirmed.
    received.addActionListener(event -> {
      try {
        clearIssue();
        if (!dining && !split.isSelected() && !deferred()) {
          if (received.isSelected())
            recordSinglePayment();
          else
            clearSinglePayment();
        }
        draft.confirm(received.isSelected());
      } catch (IllegalArgumentException | IllegalStateException ex) {
        received.setSelected(false);
        draft.confirm(false);
        showIssue(ex.getMessage());
      }
      update();
      scrollOptionsTop();
    });
    // If the draft refuses to change split mode it throws IllegalStateException and the toggle is
    // switched back on. In every case the confirmation is reset, because the allocations may no
    // longer match.
    split.addActionListener(event -> {
      try {
        clearIssue();
        draft.split(split.isSelected());
        editingSplit = false;
      } catch (IllegalStateException ex) {
        split.setSelected(true);
        showIssue(ex.getMessage());
      }
      received.setSelected(false);
      draft.confirm(false);
      update();
      scrollOptionsTop();
    });
    JPanel detailsStage = Theme.panel(new BorderLayout());
    detailsStage.add(content);
    stages.add(detailsStage, "details");
    stages.add(reviewHolder, "review");
    add(stages);
    // A one-element array lets the lambdas below change the flag.
    boolean[] showSummary = {false};
    // Under 1000 pixels wide, content becomes one column holding either the summary or the payment
    // side, chosen by showSummary. At full width both are shown and the toggle is hidden.
    Runnable layout = () -> {
      boolean small = getWidth() < 1000;
      summaryToggle.setVisible(draft.stage() == CheckoutDraft.Stage.DETAILS && small);
      content.removeAll();
      content.setLayout(new GridLayout(1, small ? 1 : 2, 20, 0));
      if (dining) {
        if (!small || showSummary[0]) content.add(summary);
        if (!small || !showSummary[0]) content.add(paymentCard);
        summaryToggle.setText(showSummary[0] ? "Payment options" : "Sale summary");
      } else {
        if (!small || showSummary[0]) content.add(cartSummary);
        if (!small || !showSummary[0]) content.add(checkoutWork);
        summaryToggle.setText(showSummary[0] ? "Checkout options" : "Cart summary");
      }
      content.revalidate();
      content.repaint();
      footer.revalidate();
    };
    summaryToggle.addActionListener(event -> {
      showSummary[0] = !showSummary[0];
      layout.run();
    });
    // Re-runs the layout on each resize so the breakpoint follows the panel width.
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent event) {
        layout.run();
      }
    });
    // Pressing Enter in the amount field runs the inline entry path.
    amount.addActionListener(event -> addPayment());
    // Ctrl+Enter completes the sale on the review card when Complete is enabled, and otherwise
    // presses Review if it is enabled.
    WorkspaceUi.shortcut(this, "control ENTER", "complete", () -> {
      if (draft.stage() == CheckoutDraft.Stage.REVIEW && complete.isEnabled())
        complete.doClick();
      else if (reviewSale.isEnabled())
        reviewSale.doClick();
    });
    WorkspaceUi.shortcut(this, "ESCAPE", "back", () -> navigateBack(back));
    // The first update sets every visibility and label. The scroll is deferred until after the
    // first layout pass has sized the viewport.
    update();
    SwingUtilities.invokeLater(this::scrollOptionsTop);
    // On macOS, Command+Enter triggers the same action as Control+Enter.
    if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac"))
      getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
          .put(KeyStroke.getKeyStroke("meta ENTER"), "complete");
  }

  /**
   * From review it returns to the details card and clears the review page. From details it runs
   * the given exit. In any other stage, such as SUBMITTING, it does nothing, so Escape is ignored
   * during submission.
   */
  private void navigateBack(Runnable exit) {
    if (draft.stage() == CheckoutDraft.Stage.REVIEW) {
      draft.edit();
      ((CardLayout) stages.getLayout()).show(stages, "details");
      reviewHolder.removeAll();
      backButton.setText(dining ? "← Back to bill" : "← Back to sale");
      summaryToggle.setVisible(getWidth() < 1000);
      complete.setEnabled(false);
      revalidate();
      repaint();
    } else if (draft.stage() == CheckoutDraft.Stage.DETAILS) {
      exit.run();
    }
  }

  /**
   * Opens only from DETAILS, with a complete payment plan and a confirmed draft, the same checks
   * that enable the Review button.
   */
  private void openReview() {
    if (draft.stage() != CheckoutDraft.Stage.DETAILS
        || !canComplete()
        || !draft.confirmed())
      return;
    draft.review();
    reviewHolder.removeAll();
    // The review page is rebuilt each time it opens so it shows the draft's current allocations.
    reviewHolder.add(reviewStage());
    ((CardLayout) stages.getLayout()).show(stages, "review");
    backButton.setText("← Checkout details");
    summaryToggle.setVisible(false);
    complete.setEnabled(true);
    complete.requestFocusInWindow();
    revalidate();
    repaint();
  }

  /**
   * Acts only on the review card. Complete is disabled straight after draft.submit so a second
   * click cannot send the same tender twice.
   */
  private void submitReviewed() {
    if (draft.stage() != CheckoutDraft.Stage.REVIEW)
      return;
    draft.submit();
    complete.setEnabled(false);
    // Each allocation becomes a Payment with its method's wire value, applied and tendered
    // amounts, bank id, reference and date, in draft order.
    List<RetailOperations.Payment> tender =
        draft.payments().stream()
            .map(
                payment ->
                    new RetailOperations.Payment(
                        payment.method().wire(),
                        payment.applied(),
                        payment.tendered(),
                        payment.bankId(),
                        payment.reference(),
                        payment.date()))
            .toList();
    submit.accept(tender);
  }

  /**
   * Builds the review page. The retail version lists the customer, status, fulfilment, items and
   * the non-zero adjustments. Both versions end with the total and each allocation.
   */
  private JPanel finalReview() {
    JPanel page = Theme.panel(new BorderLayout(0, 8));
    page.setName("checkoutReview");
    JPanel heading = Theme.column();
    Theme.add(heading, Theme.label(dining ? "Review settlement" : "Review sale", 20, Theme.INK, true));
    page.add(heading, BorderLayout.NORTH);
    Theme.Rounded card = new Theme.Rounded(ColorToken.CARD, ColorToken.HOME_EDGE, 18);
    card.setLayout(new BorderLayout());
    card.setBorder(Theme.pad(14, 16));
    JPanel rows = Theme.column();
    // Shows the table settlement in dining mode, the service staff member for staff checkouts, and
    // the customer otherwise. customerName turns a blank or guest record into "Guest".
    reviewRow(rows,
        dining ? "Table" : prepared.sale().serviceStaffCheckout() ? "Service Staff" : "Customer",
        dining
            ? "Table settlement"
            : customerName(prepared.sale().serviceStaffCheckout()
                ? prepared.sale().serviceStaff : prepared.customer()),
        true);
    if (!dining) {
      Theme.gap(rows, 12);
      reviewRow(rows, "Payment status", paymentOptionTitle(), false);
      if (prepared.sale().diningSession != null) {
        Theme.gap(rows, 8);
        reviewRow(rows, "Dining session", prepared.sale().diningSession.path("id").asText(), false);
      }
      if (prepared.sale().diningTable != null) {
        Theme.gap(rows, 8);
        reviewRow(rows, "Table", tableName(prepared.sale().diningTable), false);
      }
      if (!prepared.sale().serviceStaffCheckout()) {
        Theme.gap(rows, 8);
        addFulfilmentReview(rows);
      }
      Theme.gap(rows, 16);
      Theme.add(rows, Theme.label("Items · " + prepared.sale().quantity(), 14, Theme.INK, true));
      Theme.gap(rows, 8);
      for (Sale.Line line : prepared.sale().lines) {
        reviewRow(rows, line.quantity() + " × " + line.item().title(), money.apply(line.total()), false);
        Theme.gap(rows, 6);
      }
      Theme.gap(rows, 12);
      // Delivery, discount and loyalty rows appear only when their totals are non-zero. Discount
      // and reward are shown with a leading minus sign.
      if (prepared.totals().delivery().signum() != 0) {
        reviewRow(rows, "Delivery", money.apply(prepared.totals().delivery()), false);
        Theme.gap(rows, 6);
      }
      if (prepared.totals().discount().signum() != 0) {
        reviewRow(
          rows, "Discount", "− " + money.apply(prepared.totals().discount()), false);
        Theme.gap(rows, 6);
      }
      if (prepared.totals().reward().signum() != 0) {
        reviewRow(
          rows,
          "Loyalty reward",
          "− " + money.apply(prepared.totals().reward()),
          false);
        Theme.gap(rows, 6);
      }
      if (prepared.context().applyVat()) {
        reviewRow(rows, "VAT", money.apply(prepared.totals().vat()), false);
        Theme.gap(rows, 6);
      }
    }
    Theme.gap(rows, 14);
    reviewRow(rows, "Total", money.apply(due), true);
    Theme.gap(rows, 20);
    Theme.add(rows, Theme.label("Payment", 14, Theme.INK, true));
    Theme.gap(rows, 8);
    // With no allocations, the message tells a deferred sale (pay on delivery or credit) apart
    // from a plan that simply has none.
    if (!draft.hasPayments()) {
      Theme.add(rows, WorkspaceUi.copy(
          deferred()
              ? "No payment is being collected now."
              : "No payment allocations were added.", 13, Theme.MUTED));
    }
    for (CheckoutDraft.PaymentAllocation payment : draft.payments()) {
      reviewRow(rows, payment.method().title(), money.apply(payment.applied()), false);
      Theme.gap(rows, 5);
      // Joins the bank label, the formatted date and the reference, leaving out a blank part
      // together with its separator. For example, a cash entry with no reference shows only the
      // date.
      String detail = (payment.bankLabel().isBlank()
          ? "" : payment.bankLabel() + " · ")
          + DisplayDates.date(payment.date())
          + (payment.reference().isBlank()
          ? "" : " · " + payment.reference());
      Theme.add(rows, Theme.label(detail, 11, Theme.MUTED, false));
      Theme.gap(rows, 8);
    }
    card.add(rows, BorderLayout.NORTH);
    JPanel holder = new WorkspaceUi.WidthPanel();
    holder.add(card, BorderLayout.NORTH);
    page.add(Theme.scroll(holder));
    JPanel footer = Theme.panel(new BorderLayout(10, 0));
    footer.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.color(ColorToken.POS_FOOTER_EDGE)),
        BorderFactory.createEmptyBorder(6, 0, 0, 0)));
    // The no-op exit means this button only returns from review to details and never leaves the
    // screen.
    JButton edit = RetailUiTheme.control(WorkspaceUi.action("Edit checkout", "editCheckout", false, () -> navigateBack(() -> {})));
    edit.setPreferredSize(new Dimension(150, 44));
    footer.add(edit, BorderLayout.WEST);
    // The shared complete button is placed inside the page each time the review is rebuilt, so its
    // enabled state, set in openReview, carries over.
    footer.add(complete);
    page.add(footer, BorderLayout.SOUTH);
    return page;
  }

  /**
   * Dining mode shows only the review. In retail mode the cart summary sits beside the review at
   * 1000 pixels or wider, and the review fills the shell otherwise.
   */
  private JComponent reviewStage() {
    if (dining) {
      return finalReview();
    }
    JPanel shell = Theme.panel(new BorderLayout());
    JPanel wide = Theme.panel(new GridLayout(1, 2, 20, 0));
    JPanel cart = retailOrderSummary();
    JPanel review = finalReview();
    Runnable layout = () -> {
      shell.removeAll();
      if (shell.getWidth() >= 1000) {
        wide.removeAll();
        wide.add(cart);
        wide.add(review);
        shell.add(wide);
      } else {
        shell.add(review);
      }
      shell.revalidate();
      shell.repaint();
    };
    shell.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent event) {
        layout.run();
      }
    });
    // The shell has zero width when it is created, so the first layout runs after it is shown.
    // Later resizes re-run it through the listener.
    SwingUtilities.invokeLater(layout);
    return shell;
  }

  /**
   * One label on the left and one value on the right. Strong rows use larger bold text for
   * headline values such as the total.
   */
  private void reviewRow(JPanel parent, String title, String value, boolean strong) {
    JPanel row = Theme.panel(new BorderLayout(12, 0));
    row.add(Theme.label(title, strong ? 15 : 13, Theme.INK, strong));
    row.add(Theme.label(value, strong ? 18 : 13, Theme.INK, strong), BorderLayout.EAST);
    Theme.add(parent, row);
  }

  /**
   * Turns a payment-option value into its display title. "instant" and any unknown value show as
   * "Fully paid".
   */
  private String paymentOptionTitle() {
    return switch (paymentOption) {
      case "part_instant" -> "Part payment";
      case "pod" -> "Pay on delivery";
      case "credit" -> "Credit purchase";
      default -> "Fully paid";
    };
  }

  /**
   * Falls back from table_no to id. Name "Patio" with table_no "4" gives "Patio · Table 4", and a
   * blank name gives "Table 4".
   */
  private static String tableName(JsonNode table) {
    String number = table.path("table_no").asText(table.path("id").asText());
    String name = table.path("name").asText();
    return name.isBlank() ? "Table " + number : name + " · Table " + number;
  }

  /**
   * Pickup wins first, then no address means in store, then an address without a service means
   * custom delivery. Otherwise the service name is used, with "Delivery" as the fallback.
   */
  private void addFulfilmentReview(JPanel rows) {
    JsonNode address = prepared.sale().checkoutDetails.address();
    JsonNode service = prepared.sale().checkoutDetails.deliveryService();
    JsonNode pickup = prepared.sale().checkoutDetails.pickupLocation();
    reviewRow(rows, "Fulfilment",
        pickup != null ? "Pickup · " + pickup.path("name").asText("Location")
            : address == null ? "In store"
                : service == null ? "Custom delivery" : service.path("name").asText("Delivery"),
        false);
    // The address and city are joined with " · ", leaving out whichever is blank. When both are
    // blank the row shows "Customer address".
    if (address != null) {
      String destination = address.path("address").asText();
      String city = address.path("city").asText();
      if (!city.isBlank()) {
        destination += (destination.isBlank() ? "" : " · ") + city;
      }
      Theme.gap(rows, 8);
      reviewRow(
          rows,
          "Deliver to",
          destination.isBlank() ? "Customer address" : destination,
          false);
    }
  }

  /**
   * Builds the retail customer and fulfilment cards. It also fills the terms combo with the
   * statuses this sale allows and adds the listener that changes the payment status.
   */
  private JPanel retailCustomerCards() {
    JPanel summary = Theme.column();
    Theme.Rounded customer = new Theme.Rounded(ColorToken.CARD, ColorToken.HOME_EDGE, 16);
    customer.setLayout(new BorderLayout(12, 0));
    customer.setBorder(Theme.pad(9, 12));
    JPanel identity = Theme.column();
    Theme.add(identity, Theme.label(prepared.sale().serviceStaffCheckout() ? "Service Staff" : "Customer type", 11, Theme.MUTED, false));
    Theme.gap(identity, 2);
    Theme.add(identity, Theme.label(customerName(prepared.sale().serviceStaffCheckout() ? prepared.sale().serviceStaff : prepared.customer()), 15, Theme.INK, true));
    if (diningContext()) {
      Theme.gap(identity, 4);
      String table = prepared.sale().diningTable == null
          ? "Running session"
          : tableName(prepared.sale().diningTable) + " · Running session";
      Theme.add(
          identity,
          Theme.label(table, 11, Theme.MUTED, true));
    }
    String creditInfo = creditSummary();
    if (!creditInfo.isBlank()) {
      Theme.gap(identity, 5);
      Theme.add(identity, WorkspaceUi.copy(creditInfo, 11, Theme.MUTED));
    }
    customer.add(identity);
    // Lets the cashier pick another customer through pos. The Change button holds a method
    // reference, so it needs pos to be non-null, which holds in retail mode.
    customer.add(RetailUiTheme.control(WorkspaceUi.action("Change", "checkoutCustomer", false, pos::chooseCheckoutCustomer)), BorderLayout.EAST);
    Theme.add(summary, customer);
    terms.setName("paymentTerms");
    // The placeholder and Fully paid are always offered. Staff checkouts add only staff credit,
    // and customer sales on a channel with allows_pod add part payment and pay on delivery, plus
    // credit when allows_credit_purchase is set.
    terms.addItem(new Term("", "Choose payment status"));
    terms.addItem(new Term("instant", "Fully paid"));
    if (prepared.sale().serviceStaffCheckout()) {
      terms.addItem(new Term("credit", "Credit purchase · Service Staff"));
    } else if (!prepared.sale().customerId.isBlank()
        && prepared.context().channel().path("allows_pod").asBoolean(false)) {
      terms.addItem(new Term("part_instant", "Part payment"));
      terms.addItem(new Term("pod", "Pay on delivery"));
      if (prepared.context().channel().path("allows_credit_purchase").asBoolean(false))
        terms.addItem(new Term("credit", "Credit purchase"));
    }
    terms.setSelectedIndex(0);
    // Restores the sale's saved status only if one was chosen. Otherwise the placeholder stays
    // selected.
    if (statusChosen) {
      for (int i = 1; i < terms.getItemCount(); i += 1)
        if (terms.getItemAt(i).id().equals(paymentOption))
          terms.setSelectedIndex(i);
    }
    terms.setVisible(!prepared.sale().customerId.isBlank());
    // Staff checkouts can see the status but cannot change it.
    terms.setEnabled(!prepared.sale().serviceStaffCheckout());
    if (!prepared.sale().customerId.isBlank()
        && !prepared.sale().serviceStaffCheckout()) {
      Theme.gap(summary, 8);
      Theme.Rounded fulfilment =
          new Theme.Rounded(ColorToken.CARD, ColorToken.HOME_EDGE, 16);
      fulfilment.setLayout(new BorderLayout(12, 0));
      fulfilment.setBorder(Theme.pad(8, 12));
      JPanel details = Theme.column();
      Theme.add(details, Theme.label("Delivery & pickup", 12, Theme.INK, true));
      Theme.gap(details, 2);
      Theme.add(details, Theme.label(fulfilmentLabel(), 11, Theme.MUTED, false));
      fulfilment.add(details);
      JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
      // The button reads "Add" when no fulfilment exists yet and "Change" otherwise. A Remove
      // button appears only when a fulfilment is set.
      actions.add(RetailUiTheme.control(WorkspaceUi.action("none".equals(prepared.sale().checkoutDetails.fulfillmentKind()) ? "Add" : "Change", "checkoutExtras", false, pos::checkoutExtras)));
      if (!"none".equals(prepared.sale().checkoutDetails.fulfillmentKind()))
        actions.add(RetailUiTheme.control(WorkspaceUi.action("Remove", "removeCheckoutFulfilment", false, pos::removeCheckoutFulfilment)));
      fulfilment.add(actions, BorderLayout.EAST);
      Theme.add(summary, fulfilment);
    }
    // Changing the status is refused while allocations exist: the combo is set back to the current
    // paymentOption and a message is shown. That setSelectedIndex runs this listener again, and
    // the second run stops because the selection already matches.
    terms.addActionListener(event -> {
      clearIssue();
      Term selected = (Term) terms.getSelectedItem();
      if (selected == null)
        return;
      if (draft.hasPayments()) {
        int i = 0;
        while (i < terms.getItemCount()) {
          if (!terms.getItemAt(i).id().equals(paymentOption)) {
            i += 1;
            continue;
          }
          if (terms.getSelectedIndex() != i)
            terms.setSelectedIndex(i);
          break;
        }
        showIssue("Remove recorded payments before changing payment status.");
        return;
      } else {
        // Picking the placeholder clears the status on the sale and removes confirmation. Picking
        // a real status pushes it into the draft. Either way pos is told about the change and the
        // checkbox is unticked.
        statusChosen = !selected.id().isBlank();
        paymentOption = selected.id();
        if (statusChosen) {
          draft.paymentStatus(CheckoutDraft.PaymentStatus.fromWire(paymentOption));
        } else {
          prepared.sale().paymentOption = "";
          prepared.sale().paymentStatusChosen = false;
          draft.confirm(false);
        }
        pos.checkoutTermsChanged(paymentOption);
        received.setSelected(false);
      }
      update();
    });
    return summary;
  }

  /**
   * Cart card listing each line, with the total in the heading and a sums block below. Discount
   * and reward are shown negated.
   */
  private JPanel retailOrderSummary() {
    Theme.Rounded summary =
        new Theme.Rounded(ColorToken.CARD, ColorToken.HOME_EDGE, 18);
    summary.setName("checkoutCartSummary");
    summary.setLayout(new BorderLayout(0, 10));
    summary.setBorder(Theme.pad(14, 16));
    JPanel heading = Theme.panel(new BorderLayout(10, 0));
    JPanel title = Theme.column();
    Theme.add(title, Theme.label("Cart summary", 19, Theme.INK, true));
    Theme.gap(title, 4);
    Theme.add(title,
        Theme.label(prepared.sale().quantity() + " items", 12, Theme.MUTED, false));
    heading.add(title);
    heading.add(Theme.label(money.apply(due), 22, Theme.INK, true), BorderLayout.EAST);
    summary.add(heading, BorderLayout.NORTH);
    JPanel rows = Theme.column();
    for (Sale.Line line : prepared.sale().lines) {
      JPanel row = Theme.panel(new BorderLayout(12, 4));
      row.setBorder(Theme.pad(9, 0));
      JPanel details = Theme.column();
      JLabel name =
          Theme.label(line.quantity() + " × " + line.item().title(), 13, Theme.INK, true);
      // The item caption is placed in the tooltip so the row can stay one line.
      name.setToolTipText(line.item().caption());
      Theme.add(details, name);
      Theme.gap(details, 4);
      Theme.add(details,
          Theme.label(
              line.item().variantName().isBlank()
                  ? money.apply(line.item().price()) + " each"
                  : line.item().variantName(),
              12, Theme.MUTED, false));
      row.add(details);
      row.add(Theme.label(money.apply(line.total()), 14, Theme.INK, true), BorderLayout.EAST);
      row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 62));
      Theme.add(rows, row);
    }
    JPanel holder = new WorkspaceUi.WidthPanel();
    holder.add(rows, BorderLayout.NORTH);
    JScrollPane cart = Theme.scroll(holder);
    cart.setName("checkoutCartItems");
    summary.add(cart);
    JPanel sums = Theme.column();
    Theme.add(sums, sum("Subtotal", prepared.totals().subtotal(), 13));
    Theme.gap(sums, 7);
    // Adjustment rows appear only when the value is positive, while VAT follows the context's
    // applyVat flag.
    if (prepared.totals().discount().signum() > 0) {
      Theme.add(sums, sum("Discount", prepared.totals().discount().negate(), 13));
      Theme.gap(sums, 7);
    }
    if (prepared.context().applyVat()) {
      Theme.add(sums, sum("VAT", prepared.totals().vat(), 13));
      Theme.gap(sums, 7);
    }
    if (prepared.totals().reward().signum() > 0) {
      Theme.add(sums, sum("Loyalty reward", prepared.totals().reward().negate(), 13));
      Theme.gap(sums, 7);
    }
    if (prepared.totals().delivery().signum() > 0) {
      Theme.add(sums, sum("Delivery", prepared.totals().delivery(), 13));
      Theme.gap(sums, 7);
    }
    Theme.add(sums, sum("Total", due, 22));
    summary.add(sums, BorderLayout.SOUTH);
    return summary;
  }

  /**
   * Short fulfilment text for the customer card. Pickup wins, no address reads "Not added", and
   * otherwise it shows the service or "Custom delivery" with the delivery charge.
   */
  private String fulfilmentLabel() {
    CheckoutDetails details = prepared.sale().checkoutDetails;
    JsonNode address = details.address();
    JsonNode service = details.deliveryService();
    JsonNode pickup = details.pickupLocation();
    if (pickup != null) {
      return "Pickup · " + pickup.path("name").asText("Location") + " · "
          + money.apply(details.deliveryCharge());
    }
    if (address == null)
      return "Not added";
    String title = service == null ? "Custom delivery" : service.path("name").asText("Delivery");
    return title + " · " + money.apply(details.deliveryCharge());
  }

  /**
   * Totals row with a fixed 13-point title. Only the value's font size changes, so the Total row
   * can be larger.
   */
  private JPanel sum(String title, BigDecimal value, int size) {
    JPanel row = Theme.panel(new BorderLayout(10, 0));
    row.add(Theme.label(title, 13, Theme.INK, true));
    row.add(Theme.label(money.apply(value), size, Theme.INK, true), BorderLayout.EAST);
    return row;
  }

  /**
   * Replaces the bank list with the placeholder followed by one row per account, labelled "bank
   * name · account number · account name". It selects the row whose id matches selected.
   */
  private void setBanks(JsonNode list, String selected) {
    banks.removeAllItems();
    banks.addItem(new Bank("", "Select an account"));
    for (JsonNode bank : list) {
      Bank row =
          new Bank(
              bank.path("id").asText(),
              bank.path("bank").path("bank_name").asText()
                  + " · "
                  + bank.path("account_no").asText()
                  + " · "
                  + bank.path("account_name").asText());
      banks.addItem(row);
      if (row.id().equals(selected))
        banks.setSelectedItem(row);
    }
  }

  /**
   * Builds a new screen for the latest pricing, reusing the draft repriced onto the new sale, and
   * copies over the method, field text, bank and editing position. The amount is copied after
   * selectMethod because selecting a retail method prefills the exact amount.
   */
  PaymentScreen repriced(
      RetailOperations.Prepared latest,
      String reason,
      Runnable back) {
    CheckoutDraft retained = draft.repriced(latest.sale());
    PaymentScreen next =
        new PaymentScreen(pos, latest, pos::money, pos.store.currency(), pos.store.name(),
            latest.due(), latest.banks(), null, back,
            tender -> pos.submitPayment(latest, tender), false, retained);
    next.split.setSelected(retained.split());
    next.editingSplit = editingSplit;
    next.editingIndex = editingIndex;
    next.selectMethod(method);
    next.amount.setText(amount.getText());
    next.reference.setText(reference.getText());
    next.date.setText(date.getText());
    next.extraFields.setVisible(extraFields.isVisible());
    Bank selected = (Bank) banks.getSelectedItem();
    if (selected != null)
      next.selectBank(selected.id());
    // The new screen always starts unconfirmed and shows the reason, so the cashier checks the new
    // figures before continuing.
    next.received.setSelected(false);
    next.showIssue(reason);
    next.update();
    return next;
  }

  Sale saleCopy() {
    return prepared.sale().copy();
  }

  boolean hasPayments() {
    return draft.hasPayments();
  }

  /**
   * Tells whether a freshly prepared sale has the same figures as this screen. Money is compared
   * with compareTo so differing scales such as 10.0 and 10.00 still match. Dining screens never
   * match because prepared is null.
   */
  boolean matches(RetailOperations.Prepared fresh) {
    return prepared != null
        && due.compareTo(fresh.due()) == 0
        && prepared.sale().lines.equals(fresh.sale().lines)
        && prepared.sale().discount.compareTo(fresh.sale().discount) == 0
        && prepared.sale().paymentOption.equals(fresh.sale().paymentOption)
        && prepared.sale().checkoutDetails.equals(fresh.sale().checkoutDetails)
        && prepared.customer().equals(fresh.customer())
        && prepared.banks().equals(fresh.banks())
        && prepared.totals().equals(fresh.totals());
  }

  /**
   * Rolls a failed submission back to the details card: it leaves SUBMITTING, removes
   * confirmation, shows the reason and clears the review page.
   */
  void failed(String reason) {
    if (draft.stage() == CheckoutDraft.Stage.SUBMITTING)
      draft.submissionFailed();
    draft.confirm(false);
    received.setSelected(false);
    showIssue(reason);
    ((CardLayout) stages.getLayout()).show(stages, "details");
    reviewHolder.removeAll();
    backButton.setText(dining ? "← Back to bill" : "← Back to sale");
    update();
  }

  CheckoutDraft.Stage stage() {
    return draft.stage();
  }

  /**
   * Joins the first and last name. A blank result or a phone of "guest" in any letter case shows
   * as "Guest".
   */
  private static String customerName(JsonNode customer) {
    String name =
        (customer.path("first_name").asText() + " " + customer.path("last_name").asText())
            .trim();
    if (name.isBlank() || "guest".equalsIgnoreCase(customer.path("phone").asText()))
      return "Guest";
    return name;
  }

  /**
   * Returns null when no method is chosen, so callers have to check for null before using the
   * result.
   */
  private CheckoutDraft.PaymentMethod selectedMethod() {
    return method.isBlank() ? null : CheckoutDraft.PaymentMethod.fromTitle(method);
  }

  private boolean needsBank() {
    CheckoutDraft.PaymentMethod selected = selectedMethod();
    return selected != null && selected.requiresBank();
  }

  /**
   * Due minus the applied amounts of every allocation except the one at editingIndex. For example,
   * with due 100, entries 30 and 50, and entry 1 being edited, it returns 70.
   */
  private BigDecimal balance() {
    BigDecimal paid = BigDecimal.ZERO;
    List<CheckoutDraft.PaymentAllocation> payments = draft.payments();
    for (int i = 0; i < payments.size(); i += 1)
      if (i != editingIndex)
        paid = paid.add(payments.get(i).applied());
    return due.subtract(paid);
  }

  /**
   * Sets both the method field and the widgets from a wire value. In retail mode, selecting the
   * dropdown runs its listener, which also prefills the amount. A blank value resets to the
   * placeholder.
   */
  private void selectMethod(String value) {
    methodGroup.clearSelection();
    moreMethods.setSelectedIndex(0);
    if (value == null || value.isBlank()) {
      if (!dining)
        methodChoice.setSelectedIndex(0);
      return;
    }
    CheckoutDraft.PaymentMethod selected =
        CheckoutDraft.PaymentMethod.fromTitle(value);
    method = selected.wire();
    for (java.awt.Component component : methods.getComponents())
      if (component instanceof JToggleButton button
          && button.getActionCommand().equals(selected.wire()))
        button.setSelected(true);
    if (!dining) {
      for (int index = 1; index < methodChoice.getItemCount(); index += 1)
        if (methodChoice.getItemAt(index).method() == selected)
          methodChoice.setSelectedIndex(index);
    } else if (methodGroup.getSelection() == null) {
      for (int index = 1; index < moreMethods.getItemCount(); index += 1)
        if (moreMethods.getItemAt(index).equals(selected.title()))
          moreMethods.setSelectedIndex(index);
    }
  }

  /**
   * Selects the first bank whose id matches. If none matches, the current selection is kept.
   */
  private void selectBank(String id) {
    for (int i = 0; i < banks.getItemCount(); i += 1)
      if (banks.getItemAt(i).id().equals(id)) {
        banks.setSelectedIndex(i);
        return;
      }
  }

  /**
   * Balance floored at zero and rounded to cents, for example 12.345 becomes 12.35 and -5 becomes
   * 0.00.
   */
  private BigDecimal exact() {
    return balance()
      .max(BigDecimal.ZERO)
      .setScale(2, RoundingMode.HALF_UP);
  }

  private void setExactAmount() {
    amount.setText(exact().toPlainString());
  }

  /**
   * Disabled while the confirmation is ticked. Otherwise it is enabled when a method is chosen and
   * the typed amount differs from exact(), so with exact 70.00 a typed "70" disables it.
   * Unparseable text enables it.
   */
  private void updateExactAmount() {
    if (exactAmount == null)
      return;
    if (received.isSelected()) {
      exactAmount.setEnabled(false);
      return;
    }
    try {
      exactAmount.setEnabled(
        !method.isBlank()
          && new BigDecimal(amount.getText().trim()).compareTo(exact())
              != 0);
    } catch (NumberFormatException invalid) {
      exactAmount.setEnabled(!method.isBlank());
    }
  }

  /**
   * Pay on delivery and credit collect nothing now, so no allocations are recorded and the balance
   * is not enforced.
   */
  private boolean deferred() {
    return paymentOption.equals("pod") || paymentOption.equals("credit");
  }

  /**
   * Needs a chosen status, no edit in progress, no credit issue and, in a retail dining context, a
   * staff checkout with a session. Then deferred needs no allocations, part payment needs 0 <
   * balance < due, and the rest need a zero balance.
   */
  private boolean canComplete() {
    if (!statusChosen || editingIndex >= 0 || !creditIssue().isBlank())
      return false;
    if (diningContext()
        && (!prepared.sale().serviceStaffCheckout()
            || prepared.sale().diningSession == null))
      return false;
    return deferred()
        ? !draft.hasPayments()
        : paymentOption.equals("part_instant")
            ? balance().signum() > 0 && balance().compareTo(due) < 0
            : balance().signum() == 0;
  }

  /**
   * True only for a retail sale whose POS type is DINING, never for the dining settlement form
   * itself.
   */
  private boolean diningContext() {
    return !dining && prepared != null && prepared.sale().posType == PosType.DINING;
  }

  /**
   * Dining screens and staff checkouts get an empty object. Otherwise the customer's stats are
   * read through pos.commands on every call.
   */
  private JsonNode creditStats() {
    return prepared == null || prepared.sale().serviceStaffCheckout() ? Json.MAPPER.createObjectNode() :
            pos.commands.customerInfo(prepared.sale().customerId).path("stats");
  }

  /**
   * For example, an outstanding 200 with a limit of 500, credit allowed and a 30-day period gives
   * "Outstanding 200 · Available credit 300 of 500 · 30-day terms", with amounts passed through
   * money.
   */
  private String creditSummary() {
    if (prepared != null && prepared.sale().serviceStaffCheckout())
      return "Billed to the selected service staff";
    JsonNode stats = creditStats();
    if (!stats.isObject())
      return "";
    BigDecimal outstanding = creditNumber(stats, "outstanding");
    BigDecimal limit = creditNumber(stats, "max_credit");
    String text = outstanding.signum() > 0
        ? "Outstanding " + money.apply(outstanding)
        : "";
    if (stats.path("has_credit_record").asBoolean()) {
      if (!text.isBlank())
        text += " · ";
      text +=
          stats.path("allow_credit").asBoolean()
              ? "Available credit "
                  + money.apply(
                  limit.subtract(outstanding).max(BigDecimal.ZERO))
                  + " of " + money.apply(limit)
              : "Credit is disabled for this customer";
      if (stats.path("allow_credit").asBoolean()
          && stats.path("credit_period").asInt() > 0)
        text += " · " + stats.path("credit_period").asInt() + "-day terms";
    }
    return text;
  }

  /**
   * Checked only for customer credit sales. Missing stats ask for the customer again, a customer
   * with no credit record passes, and disabled credit or due plus outstanding above the limit
   * blocks. For example, 150 plus 400 against a limit of 500 blocks.
   */
  private String creditIssue() {
    if (!"credit".equals(paymentOption)
        || (prepared != null && prepared.sale().serviceStaffCheckout()))
      return "";
    JsonNode stats = creditStats();
    if (!stats.path("has_credit_record").isBoolean())
      return "Select the customer again to load their credit eligibility.";
    if (!stats.path("has_credit_record").asBoolean())
      return "";
    if (!stats.path("allow_credit").asBoolean())
      return "Credit is not enabled for this customer.";
    BigDecimal limit = Json.number(stats.path("max_credit"));
    BigDecimal outstanding = Json.number(stats.path("outstanding"));
    if (limit == null || outstanding == null)
      return "Select the customer again to load their available credit.";
    return due.add(outstanding).compareTo(limit) > 0
        ? "This sale exceeds the customer’s available credit. Choose another payment status."
        : "";
  }

  /**
   * Treats a missing or non-numeric stat as zero for display. creditIssue reads the raw values
   * instead so it can report missing data.
   */
  private static BigDecimal creditNumber(JsonNode stats, String field) {
    BigDecimal value = Json.number(stats.path(field));
    return value == null ? BigDecimal.ZERO : value;
  }

  /**
   * Builds the single retail allocation when the confirmation is ticked. The full statuses use due
   * as the amount, while part payment parses the typed amount and requires it to be below due.
   */
  private void recordSinglePayment() {
    if (method.isBlank())
      throw new IllegalArgumentException("Choose a payment method.");
    CheckoutDraft.PaymentMethod selected = selectedMethod();
    Bank bank = (Bank) banks.getSelectedItem();
    if (selected.requiresBank() && (bank == null || bank.id().isBlank()))
      throw new IllegalArgumentException("Select the receiving bank account.");
    LocalDate paymentDate = parseDate(date.getText());
    BigDecimal value = paymentOption.equals("part_instant")
        ? parseAmount(amount.getText()) : due;
    if (paymentOption.equals("part_instant") && value.compareTo(due) >= 0)
      throw new IllegalArgumentException(
          "A part payment must be below the total. Choose Fully paid to collect the balance.");
    // Any earlier allocations are removed first, so single-payment mode keeps exactly one, with
    // equal applied and tendered amounts.
    while (draft.hasPayments())
      draft.remove(0);
    draft.add(new CheckoutDraft.PaymentAllocation(
        selected, value, value,
        selected.requiresBank() ? bank.id() : "",
        selected.requiresBank() ? bank.label() : "",
        reference.getText(), paymentDate));
  }

  private void clearSinglePayment() {
    while (draft.hasPayments())
      draft.remove(0);
  }

  /**
   * Tells whether the single-payment checkbox may be ticked. With no status chosen it returns
   * false. Deferred statuses are ready straight away, and otherwise a method, any required bank
   * and a valid date are needed, plus an amount below due for part payment.
   */
  private boolean singleEntryReady() {
    if (!statusChosen)
      return deferred() && statusChosen;
    if (method.isBlank() || deferred())
      return deferred() && statusChosen;
    try {
      CheckoutDraft.PaymentMethod selected = selectedMethod();
      Bank bank = (Bank) banks.getSelectedItem();
      if (selected.requiresBank()
          && (bank == null || bank.id().isBlank()))
        return false;
      parseDate(date.getText());
      if (!paymentOption.equals("part_instant"))
        return true;
      BigDecimal value = parseAmount(amount.getText());
      return value.compareTo(due) < 0;
    } catch (Exception invalid) {
      return false;
    }
  }

  /**
   * Accepts a positive decimal with at most two places. "12.345" and "0" are refused with the
   * range message, and "abc" is refused with the invalid-amount message.
   */
  private static BigDecimal parseAmount(String text) {
    try {
      BigDecimal value = new BigDecimal(text.trim());
      if (value.signum() <= 0 || value.scale() > 2)
        throw new IllegalArgumentException(
            "Enter a positive amount with up to two decimal places.");
      return value;
    } catch (NumberFormatException invalid) {
      throw new IllegalArgumentException("Enter a valid amount.");
    }
  }

  /**
   * Reads an ISO yyyy-MM-dd date and refuses dates after today.
   */
  private static LocalDate parseDate(String text) {
    try {
      LocalDate value = LocalDate.parse(text.trim());
      if (value.isAfter(LocalDate.now()))
        throw new IllegalArgumentException("The payment date cannot be in the future.");
      return value;
    } catch (DateTimeParseException invalid) {
      throw new IllegalArgumentException("Use a payment date in YYYY-MM-DD format.");
    }
  }

  /**
   * Modal add or edit dialog used for retail split payments. available is due minus the other
   * entries' applied amounts. A new entry starts at available, and an edit starts at the entry's
   * tendered amount.
   */
  private void openPaymentDialog(int editIndex) {
    CheckoutDraft.PaymentAllocation existing = editIndex >= 0 ? draft.payments().get(editIndex) : null;
    BigDecimal available = availableFor(editIndex);
    JDialog dialog = new JDialog(
        SwingUtilities.getWindowAncestor(this),
        existing == null ? "Add Payment" : "Edit Payment",
        java.awt.Dialog.ModalityType.APPLICATION_MODAL);
    dialog.setName("splitPaymentDialog");
    JPanel root = Theme.panel(new BorderLayout(0, 10));
    root.setBorder(Theme.pad(14, 16));
    JPanel form = Theme.column();
    WorkspaceUi.shortcut(dialog.getRootPane(), "ESCAPE", "cancelSplitPayment", dialog::dispose);
    root.add(PosIdentity.heading(
        this, Theme.label(existing == null ? "Add payment" : "Edit payment",
            18, Theme.INK, true)), BorderLayout.NORTH);
    JComboBox<MethodChoice> methodsBox = Theme.comboBox();
    methodsBox.setName("splitPaymentMethod");
    methodsBox.addItem(new MethodChoice(null, "Select payment method"));
    for (CheckoutDraft.PaymentMethod value : CheckoutDraft.PaymentMethod.values())
      methodsBox.addItem(new MethodChoice(value, value.title()));
    field(form, "Payment method", methodsBox);
    JTextField amountBox = new JTextField(
        existing == null ? available.toPlainString() : existing.tendered().toPlainString());
    amountBox.setName("splitPaymentAmount");
    field(form, "Amount (" + Money.symbol(currency) + ")", amountBox);
    JButton all = RetailUiTheme.control(WorkspaceUi.action(
        "Pay full remaining amount", "splitPayRemaining", false,
        () -> amountBox.setText(available.toPlainString())));
    all.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
    Theme.add(form, all);
    Theme.gap(form, 8);
    JComboBox<Bank> bankBox = Theme.comboBox();
    // The dialog's bank combo gets the same Bank items as the main combo, including the
    // placeholder, so an existing entry's bank id can be selected again.
    for (int i = 0; i < banks.getItemCount(); i += 1)
      bankBox.addItem(banks.getItemAt(i));
    bankBox.setName("splitReceivingBank");
    JPanel bankHolder = Theme.column();
    field(bankHolder, "Receiving bank account", bankBox);
    bankHolder.setVisible(false);
    Theme.add(form, bankHolder);
    JTextField dateBox = new JTextField(
        existing == null ? LocalDate.now().toString() : existing.date().toString());
    dateBox.setName("splitPaymentDate");
    field(form, "Payment date · YYYY-MM-DD", dateBox);
    JTextField referenceBox = new JTextField(existing == null ? "" : existing.reference());
    referenceBox.setName("splitPaymentReference");
    field(form, "Payment reference (optional)", referenceBox);
    String availableText = "Available · " + money.apply(available);
    JTextArea issue = WorkspaceUi.copy(availableText, 12, Theme.MUTED);
    issue.setName("splitPaymentIssue");
    issue.setRows(1);
    Theme.add(form, issue);
    // Clears the error text and outlines, and restores the available-amount hint, whenever any
    // field in the dialog changes.
    Runnable clearValidation = () -> {
      issue.setForeground(Theme.MUTED);
      issue.setText(availableText);
      for (JComponent control :
          new JComponent[] {
              methodsBox, amountBox, bankBox, dateBox, referenceBox }) {
        control.putClientProperty("JComponent.outline", null);
      }
    };
    methodsBox.addActionListener(event -> {
      clearValidation.run();
      MethodChoice choice = (MethodChoice) methodsBox.getSelectedItem();
      bankHolder.setVisible(
          choice != null && choice.method() != null
              && choice.method().requiresBank());
      dialog.pack();
    });
    bankBox.addActionListener(event -> clearValidation.run());
    amountBox.getDocument().addDocumentListener(
        WorkspaceUi.listener(clearValidation));
    dateBox.getDocument().addDocumentListener(WorkspaceUi.listener(clearValidation));
    referenceBox.getDocument().addDocumentListener(
        WorkspaceUi.listener(clearValidation));
    if (existing != null) {
      for (int index = 1; index < methodsBox.getItemCount(); index += 1)
        if (methodsBox.getItemAt(index).method() == existing.method()) methodsBox.setSelectedIndex(index);
      for (int index = 0; index < bankBox.getItemCount(); index += 1)
        if (bankBox.getItemAt(index).id().equals(existing.bankId()))
          bankBox.setSelectedIndex(index);
    }
    JPanel actions = Theme.panel(new GridLayout(1, 2, 10, 0));
    actions.add(RetailUiTheme.control(WorkspaceUi.action("Cancel", "cancelSplitPayment", false, dialog::dispose)));
    JButton save =
        WorkspaceUi.action(
            existing == null ? "Add Payment" : "Save Payment",
            "saveSplitPayment", true, () -> {
      try {
        MethodChoice choice = (MethodChoice) methodsBox.getSelectedItem();
        if (choice == null || choice.method() == null)
          throw new IllegalArgumentException("Choose a payment method.");
        BigDecimal tendered = parseAmount(amountBox.getText());
        // Only cash may exceed the available amount. The applied amount is capped at available
        // while tendered keeps the full value, so cash of 50 against 30 available records 30
        // applied and 50 tendered.
        if (choice.method() != CheckoutDraft.PaymentMethod.CASH
            && tendered.compareTo(available) > 0)
          throw new IllegalArgumentException(
              "This payment exceeds the remaining balance.");
        Bank bank = (Bank) bankBox.getSelectedItem();
        if (choice.method().requiresBank()
            && (bank == null || bank.id().isBlank()))
          throw new IllegalArgumentException("Select the receiving bank account.");
        CheckoutDraft.PaymentAllocation entry = new CheckoutDraft.PaymentAllocation(
            choice.method(), tendered.min(available), tendered,
            choice.method().requiresBank() ? bank.id() : "",
            choice.method().requiresBank() ? bank.label() : "",
            referenceBox.getText(), parseDate(dateBox.getText()));
        if (editIndex < 0)
          draft.add(entry);
        else
          draft.replace(editIndex, entry);
        // After saving, no edit is in progress and the confirmation is cleared, because the plan
        // has changed.
        editingIndex = -1;
        draft.confirm(false);
        received.setSelected(false);
        dialog.dispose();
        update();
        scrollOptionsTop();
      } catch (IllegalArgumentException ex) {
        issue.setForeground(Theme.color(ColorToken.DANGER));
        issue.setText(ex.getMessage());
        // Runs the same checks again to choose which field to outline: the method when none is
        // chosen, then the amount, then the bank, then the date. If none fails, the amount is
        // outlined.
        MethodChoice choice = (MethodChoice) methodsBox.getSelectedItem();
        JComponent invalid = choice != null && choice.method() != null ? amountBox : methodsBox;
        if (choice != null && choice.method() != null) {
          try {
            BigDecimal tendered = parseAmount(amountBox.getText());
            if (choice.method() != CheckoutDraft.PaymentMethod.CASH
                && tendered.compareTo(available) > 0) throw new IllegalArgumentException();
            Bank selected = (Bank) bankBox.getSelectedItem();
            if (choice.method().requiresBank() && (selected == null || selected.id().isBlank()))
              invalid = bankBox;
            else
              try {
                parseDate(dateBox.getText());
              } catch (IllegalArgumentException ignored) {
                invalid = dateBox;
              }
          } catch (IllegalArgumentException ignored) {
            invalid = amountBox;
          }
        }
        invalid.putClientProperty("JComponent.outline", "error");
        invalid.requestFocusInWindow();
      }
    });
    actions.add(save);
    root.add(form);
    root.add(actions, BorderLayout.SOUTH);
    dialog.setContentPane(root);
    dialog.getRootPane().setDefaultButton(save);
    dialog.pack();
    // The width is at least 460 pixels, and the height is kept between 450 and 560 pixels.
    dialog.setSize(Math.max(460, dialog.getWidth()), Math.min(560, Math.max(450, dialog.getHeight())));
    DialogPlacement.center(dialog, this);
    // Showing the dialog is deferred because setVisible on a modal dialog blocks until it closes.
    SwingUtilities.invokeLater(() -> dialog.setVisible(true));
  }

  /**
   * Same as exact(), but leaves out the given index instead of editingIndex. An index of -1 leaves
   * out nothing.
   */
  private BigDecimal availableFor(int edited) {
    BigDecimal applied = BigDecimal.ZERO;
    for (int i = 0; i < draft.payments().size(); i += 1) {
      if (i != edited)
        applied = applied.add(draft.payments().get(i).applied());
    }
    return due.subtract(applied).max(BigDecimal.ZERO)
        .setScale(2, RoundingMode.HALF_UP);
  }

  /**
   * Inline entry path, used by the dining editor and by Enter in the amount field. Checks run in
   * order and the first failure is shown and its field focused.
   */
  private void addPayment() {
    try {
      if (!statusChosen)
        throw new IllegalArgumentException("Choose the payment status.");
      if (method.isBlank())
        throw new IllegalArgumentException("Choose a payment method.");
      if (editingIndex < 0 && !split.isSelected() && draft.hasPayments())
        throw new IllegalArgumentException(
            "Turn on Split payment before adding another payment.");
      BigDecimal value = new BigDecimal(amount.getText().trim());
      BigDecimal balance = balance();
      // The same message is used when the balance is already zero or below, so nothing can be
      // added to a fully paid plan.
      if (value.signum() <= 0 || balance.signum() <= 0 || value.scale() > 2)
        throw new IllegalArgumentException(
            "Enter a positive amount with up to two decimal places.");
      // Outside split and part payment, an amount below the balance is refused. With balance 60,
      // cash 100 records 60 applied and 100 tendered, while card 100 is refused.
      if (!split.isSelected()
          && !paymentOption.equals("part_instant")
          && value.compareTo(balance) < 0)
        throw new IllegalArgumentException(
            "Turn on Split payment to combine amounts or methods.");
      CheckoutDraft.PaymentMethod paymentMethod = selectedMethod();
      if (paymentMethod != CheckoutDraft.PaymentMethod.CASH
          && value.compareTo(balance) > 0)
        throw new IllegalArgumentException(
            "This payment exceeds the remaining balance.");
      if (paymentOption.equals("part_instant")
          && value.compareTo(balance) >= 0)
        throw new IllegalArgumentException(
            "For full payment, change the payment status to Fully paid.");
      Bank bank = (Bank) banks.getSelectedItem();
      if (needsBank() && (bank == null || bank.id().isBlank()))
        throw new IllegalArgumentException("Select the receiving bank account.");
      LocalDate paymentDate = parseDate(date.getText());
      CheckoutDraft.PaymentAllocation added =
          new CheckoutDraft.PaymentAllocation(
              paymentMethod,
              value.min(balance),
              value,
              needsBank() ? bank.id() : "",
              needsBank() ? bank.label() : "",
              reference.getText(),
              paymentDate);
      if (editingIndex < 0)
        draft.add(added);
      else
        draft.replace(editingIndex, added);
      // On success the form resets: method, amount, reference, bank and date go back to their
      // defaults, and the confirmation is unticked.
      editingIndex = -1;
      received.setSelected(false);
      amount.setText("");
      reference.setText("");
      message.setText("");
      editingSplit = false;
      method = "";
      methodGroup.clearSelection();
      moreMethods.setSelectedIndex(0);
      date.setText(LocalDate.now().toString());
      banks.setSelectedIndex(0);
      update();
      scrollOptionsTop();
    } catch (IllegalArgumentException ex) {
      // NumberFormatException is a subclass of IllegalArgumentException, so a bad amount reaches
      // this handler and gets a friendly message instead of the parser's text.
      showIssue(
          ex instanceof NumberFormatException ? "Enter a valid amount."
              : ex.getMessage());
      focusFirstInvalid();
    }
  }

  /**
   * Drops the edit in progress and the form contents without touching recorded allocations, and
   * removes confirmation.
   */
  private void cancelEntry() {
    editingIndex = -1;
    editingSplit = false;
    method = "";
    methodGroup.clearSelection();
    moreMethods.setSelectedIndex(0);
    amount.setText("");
    reference.setText("");
    banks.setSelectedIndex(0);
    received.setSelected(false);
    draft.confirm(false);
    update();
    scrollOptionsTop();
  }

  /**
   * In retail mode it opens the modal dialog. In dining mode it reopens the inline editor for a
   * new entry.
   */
  private void beginPaymentEntry() {
    if (!dining) {
      openPaymentDialog(-1);
      return;
    }
    editingSplit = true;
    received.setSelected(false);
    draft.confirm(false);
    update();
  }

  /**
   * Scrolls to the top now, then again after pending layout, since revalidation can move the
   * viewport afterwards.
   */
  private void scrollOptionsTop() {
    optionsScroll.getViewport().setViewPosition(new java.awt.Point(0, 0));
    SwingUtilities.invokeLater(
        () -> optionsScroll.getViewport().setViewPosition(new java.awt.Point(0, 0)));
  }

  /**
   * In retail mode it opens the dialog on the entry. In dining mode it loads the entry into the
   * inline editor, with editingIndex set first so balance() leaves that entry out.
   */
  private void editEntry(int index) {
    if (!dining) {
      openPaymentDialog(index);
      return;
    }
    CheckoutDraft.PaymentAllocation entry = draft.payments().get(index);
    editingIndex = index;
    editingSplit = true;
    selectMethod(entry.method().wire());
    amount.setText(entry.tendered().toPlainString());
    reference.setText(entry.reference());
    date.setText(entry.date().toString());
    selectBank(entry.bankId());
    received.setSelected(false);
    draft.confirm(false);
    clearIssue();
    update();
  }

  /**
   * Recomputes the whole details view from the draft and fields. It returns until the constructor
   * has assigned complete, since it reads widgets built late in construction.
   */
  private void update() {
    if (complete == null)
      return;
    boolean unpaid = balance().signum() > 0 && !deferred();
    boolean single = !split.isSelected();
    remaining.setText(money.apply(balance()));
    // The editor shows once a status is chosen and the sale is not deferred. In retail mode that
    // also needs single mode. In dining mode it needs an unpaid balance and either single mode or
    // an open split entry.
    editor.setVisible(
        statusChosen && !deferred()
            && (dining
                ? unpaid && (!split.isSelected() || editingSplit)
                : single));
    split.setVisible(!deferred());
    bankFields.setVisible(needsBank());
    amountFields.setVisible(!method.isBlank());
    // Retail full payments take due as the amount, so the amount entry appears only for part
    // payment. Dining always shows it.
    amountEntry.setVisible(dining || paymentOption.equals("part_instant"));
    paymentEntryActions.setVisible(dining && editor.isVisible() && !method.isBlank());
    cancelEntry.setVisible(dining && (split.isSelected() || editingIndex >= 0));
    split.setEnabled(editingIndex < 0 && !received.isSelected());
    anotherPayment.setVisible(unpaid && statusChosen && split.isSelected() && !editingSplit);
    emptyPayments.setVisible(split.isSelected() && !editingSplit && !draft.hasPayments());
    paid.setText("Paid · " + money.apply(due.subtract(balance())) + "     Remaining · "
        + money.apply(balance().max(BigDecimal.ZERO)) + "     Total · "
        + money.apply(due));
    amountLabel.setText((selectedMethod() == CheckoutDraft.PaymentMethod.CASH
        ? "Cash received" : "Amount received") + " (" + Money.symbol(currency) + ")");
    addPayment.setText(editingIndex >= 0
        ? "Save payment"
        : split.isSelected() ? "Add payment" : "Use this payment");
    received.setText(
        deferred()
            ? "I confirm this sale will be paid later"
            : dining && due.signum() == 0
                ? "I confirm this table can be closed"
                : "I have confirmed this payment");
    // Once ticked, the checkbox stays enabled so it can be unticked. Before that, split and dining
    // need canComplete(), and retail single mode needs singleEntryReady().
    received.setEnabled(
        !received.isSelected()
            && (dining
                ? canComplete()
                : split.isSelected()
                    ? canComplete()
                    : singleEntryReady())
            || received.isSelected());
    reviewSale.setEnabled(canComplete() && draft.confirmed());
    complete.setEnabled(draft.stage() == CheckoutDraft.Stage.REVIEW);
    // In retail mode the entry fields lock while the payment is confirmed, so the recorded
    // allocation cannot drift from the form.
    if (!dining) {
      boolean editable = !received.isSelected();
      methodChoice.setEnabled(editable);
      banks.setEnabled(editable);
      date.setEnabled(editable);
      reference.setEnabled(editable);
      amount.setEnabled(editable);
      exactAmount.setEnabled(editable && exactAmount.isEnabled());
    }
    boolean staff = prepared != null && prepared.sale().serviceStaffCheckout();
    reviewSale.setText(
        dining
            ? "Review settlement"
            : diningContext()
                ? "Review Dining sale"
                : staff
                    ? "Review staff sale"
                    : paymentOption.equals("part_instant")
                        ? "Review part payment"
                        : deferred() ? "Review unpaid sale" : "Review sale");
    complete.setText(
        dining
            ? due.signum() == 0 ? "Close table" : "Settle & close table"
            : diningContext()
                ? "Record Dining sale"
                : staff
                    ? "Record staff sale"
                    : paymentOption.equals("part_instant")
                        ? "Record part payment"
                        : deferred() ? "Record unpaid sale" : "Complete sale");
    updateExactAmount();
    // An explicit issue takes priority over the computed one. Computed messages that start with
    // "Confirm " are only guidance, so the banner stays hidden for them.
    String issue =
        explicitIssue.isBlank() ? blockingIssue() : explicitIssue;
    message.setText(issue);
    boolean confirmationGuidance =
        explicitIssue.isBlank() && issue.startsWith("Confirm ");
    messagePanel.setVisible(!issue.isBlank() && !confirmationGuidance);
    // Payment rows are rebuilt on every update. Each row's buttons capture their own index copy.
    entries.removeAll();
    List<CheckoutDraft.PaymentAllocation> payments = draft.payments();
    for (int i = 0; i < payments.size(); i += 1) {
      int index = i;
      CheckoutDraft.PaymentAllocation entry = payments.get(i);
      JPanel row = Theme.panel(new BorderLayout(10, 4));
      row.setBorder(Theme.pad(8, 2));
      JPanel details = Theme.column();
      Theme.add(
          details,
          Theme.label(
              entry.method().title() + " · " + money.apply(entry.applied()),
              14, Theme.INK, true));
      Theme.gap(details, 5);
      JLabel detail =
          Theme.label(
              entry.bankLabel().isBlank()
                  ? DisplayDates.date(entry.date()) : entry.bankLabel(), 11, Theme.MUTED, false);
      detail.setToolTipText(entry.bankLabel() + " · " + DisplayDates.date(entry.date()) + " · " + entry.reference());
      Theme.add(details, detail);
      row.add(details);
      JPanel rowActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
      rowActions.add(RetailUiTheme.control(WorkspaceUi.action("Edit", "editPayment-" + i, false, () -> editEntry(index))));
      // Removing an entry unticks the confirmation. In single mode it sets editingSplit so the
      // editor shows again.
      rowActions.add(RetailUiTheme.control(WorkspaceUi.action("Remove", "removePayment-" + i, false, () -> {
        draft.remove(index);
        received.setSelected(false);
        editingSplit = !split.isSelected();
        update();
        scrollOptionsTop();
      })));
      row.add(rowActions, BorderLayout.EAST);
      row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 66));
      Theme.add(entries, row);
    }
    entriesScroll.setVisible(!payments.isEmpty() && editingIndex < 0 && (dining || split.isSelected()));
    // Each row takes 66 pixels, capped at 160, so two rows use 132 pixels and three or more use
    // 160 and scroll.
    entriesScroll.setPreferredSize(
        new Dimension(400, Math.min(160, payments.size() * 66)));
    entriesScroll.setMaximumSize(
        new Dimension(Integer.MAX_VALUE, Math.min(160, payments.size() * 66)));
    // Shows the cash change the draft works out when it is positive. Deferred sales instead note
    // that nothing is recorded now.
    change.setText(
        draft.change().signum() > 0
            ? "Cash change to return · " + money.apply(draft.change())
            : deferred() ? "No payment will be recorded now." : "");
    entries.revalidate();
    entries.repaint();
    revalidate();
    repaint();
  }

  /**
   * Picks the first reason the sale cannot go on, checked in a fixed order: status, credit, dining
   * context, open edit, deferred confirmation, then single-mode fields or the split balance, and
   * finally confirmation.
   */
  private String blockingIssue() {
    if (!statusChosen)
      return "Choose the payment status to continue.";
    String credit = creditIssue();
    if (!credit.isBlank())
      return credit;
    if (diningContext()
        && (!prepared.sale().serviceStaffCheckout()
            || prepared.sale().diningSession == null))
      return "Choose Service Staff and a running Dining session before Review.";
    if (editingIndex >= 0)
      return "Save or cancel the payment being edited.";
    if (deferred())
      return draft.confirmed() ? "" : "Confirm that this sale will be paid later to continue.";
    if (!dining && !split.isSelected()) {
      if (method.isBlank())
        return "Choose a payment method.";
      CheckoutDraft.PaymentMethod selected = selectedMethod();
      Bank bank = (Bank) banks.getSelectedItem();
      if (selected != null && selected.requiresBank()
          && (bank == null || bank.id().isBlank()))
        return "Select the receiving bank account.";
      try {
        parseDate(date.getText());
      } catch (IllegalArgumentException ex) {
        return ex.getMessage();
      }
      if (paymentOption.equals("part_instant")) {
        try {
          BigDecimal value = parseAmount(amount.getText());
          if (value.compareTo(due) >= 0)
            return "A part payment must be below the total. Choose Fully paid to collect the balance.";
        } catch (IllegalArgumentException ex) {
          return ex.getMessage();
        }
      }
      return draft.confirmed()
        ? ""
        : "Confirm the amount received to continue.";
    }
    // In split or dining mode any unpaid balance is named. With 25 left the message reads "Add
    // 25.00 more…", formatted by money.
    if (balance().signum() > 0) {
      if (!draft.hasPayments())
        return "Add at least one payment to continue.";
      return "Add " + money.apply(balance())
          + " more before confirming this payment.";
    }
    return draft.confirmed() ? "" : "Confirm the payment to continue.";
  }

  /**
   * Stores the message so update keeps showing it instead of the computed issue, then scrolls the
   * banner into view.
   */
  private void showIssue(String issue) {
    explicitIssue = issue == null ? "" : issue;
    message.setText(explicitIssue);
    messagePanel.setVisible(!explicitIssue.isBlank());
    messagePanel.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
  }

  /**
   * Clears only the explicit issue and the error outline. The next update shows any computed issue
   * again.
   */
  private void clearIssue() {
    explicitIssue = "";
    messagePanel.setVisible(false);
    if (invalidControl != null) {
      invalidControl.putClientProperty("JComponent.outline", null);
      invalidControl = null;
    }
  }

  /**
   * Outlines and focuses the first field that blocks entry, in order: status, method, bank, then
   * date (opening the hidden date panel), with the amount as the fallback for part payment.
   */
  private void focusFirstInvalid() {
    JComponent target = null;
    if (!statusChosen) {
      target = terms;
    } else if (method.isBlank()) {
      target = dining ? methods : methodChoice;
    } else {
      CheckoutDraft.PaymentMethod selected = selectedMethod();
      Bank bank = (Bank) banks.getSelectedItem();
      if (selected != null && selected.requiresBank()
          && (bank == null || bank.id().isBlank())) {
        target = banks;
      } else {
        try {
          parseDate(date.getText());
        } catch (IllegalArgumentException ex) {
          extraFields.setVisible(true);
          target = date;
        }
      }
      if (target == null && paymentOption.equals("part_instant"))
        target = amount;
    }
    if (target != null) {
      invalidControl = target;
      target.putClientProperty("JComponent.outline", "error");
      JComponent focus = target;
      SwingUtilities.invokeLater(() -> {
        focus.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
        focus.requestFocusInWindow();
      });
    }
  }

  /**
   * Fixes the child's height and lets its width stretch, so the column layout does not grow it
   * taller.
   */
  private static void section(JPanel parent, JComponent child, int height) {
    child.setPreferredSize(new Dimension(400, height));
    child.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
    Theme.add(parent, child);
  }

  /**
   * Adds a muted caption above the child, which gets a 42-pixel row, with spacing before and
   * after.
   */
  private static void field(
                            JPanel parent, String title, JComponent child) {
    Theme.add(parent, Theme.label(title, 12, Theme.MUTED, true));
    Theme.gap(parent, 5);
    section(parent, child, 42);
    Theme.gap(parent, 9);
  }
}
