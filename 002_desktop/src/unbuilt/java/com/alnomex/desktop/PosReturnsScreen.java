/*
 * A Swing panel that lets a point-of-sale user look up an existing order and return some of its
 * lines, with a reason, condition, restock flag and optional replacement products for each line,
 * then record payments or refunds and submit the return through ReturnOperations. At construction
 * a background check looks for a saved pending return and may show a resume screen or a result
 * card instead. lookup loads the order and its prior returns into a ReturnDraft, and render builds
 * the items, settlement and prior-returns tabs. Every widget listener changes the draft and calls
 * update, which recomputes totals and gates the submit button; submit sends the draft payload and
 * result replaces the body with an outcome card. The busy and saving flags keep background actions
 * from overlapping, generation drops stale lookup responses, and closed stops callbacks from
 * touching the screen after close.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.retail.application.RetailOperations;
import com.alnomex.desktop.features.retail.application.ReturnOperations;
import com.alnomex.desktop.features.retail.model.ReturnDraft;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.features.retail.ui.ProductPicker;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Implements AutoCloseable so the owner can call close, which only sets flags; canClose tells the
 * owner whether a background save or action is still in flight.
 */
final class PosReturnsScreen extends JPanel implements AutoCloseable {
  /**
   * back is run when the user leaves the screen, and expired is applied to load and submit
   * failures; its Boolean result is ignored here.
   */
  private final ReturnOperations service; private final RetailOperations retail; private final Runnable back; private final Function<Exception, Boolean> expired;
  /**
   * body is swapped wholesale between the tabbed draft, the recovery panel, a blocked-order
   * message and the result card; paymentRows mirrors the payments list.
   */
  private final JPanel body = Theme.panel(new BorderLayout(0, 12)), paymentRows = Theme.column();
  /**
   * message carries progress, status and validation text, and also hosts the background loading
   * indicator.
   */
  private final JTextArea message = WorkspaceUi.copy("Find the original order to see what can be returned.", 13, Theme.MUTED), notes = new JTextArea(2, 20);
  /**
   * date is filled with the current date once, when the screen is built; neither settlement() nor
   * addPayment resets it.
   */
  private final JTextField identifier = new JTextField(), amount = new JTextField(), reference = new JTextField(), date = new JTextField(LocalDate.now().toString()), intentReason = new JTextField();
  /**
   * The item order in both combos is significant: method indexes line up with the modes array in
   * addPayment and with the bank-enable range, and intent indexes 1 and 2 map to the two
   * refund-intent codes.
   */
  private final JComboBox<String> method = Theme.comboBox(new String[]{ "Choose payment method", "Cash", "Bank transfer", "Card", "USSD", "Cheque", "Mobile money", "Others" }), intent = Theme.comboBox(new String[]{ "Choose reason if retaining a refund", "Restocking fee", "Non-refundable" });
  /**
   * bank's first entry is always a placeholder Bank wrapping an empty node, which addPayment
   * rejects. confirmed must be ticked before the settlement step can submit.
   */
  private final JComboBox<Bank> bank = Theme.comboBox(); private final JCheckBox refundDelivery = new JCheckBox("Refund remaining delivery fee"), confirmed = new JCheckBox("I have reviewed this return and confirmed any money exchanged");
  /**
   * payments holds the ObjectNodes built by addPayment; paid, renderPayments and submit all read
   * this same list.
   */
  private final JTextArea summary = WorkspaceUi.copy("", 14, Theme.INK); private final JButton submit; private final List<ObjectNode> payments = new ArrayList<>();
  /**
   * busy marks any background call in flight; saving marks a submit or resume in flight;
   * validationError decides whether clearValidation may rewrite message; generation is incremented
   * on each lookup and on close.
   */
  private ReturnOperations.Loaded loaded; private ReturnDraft draft; private boolean busy, saving, closed, validationError; private int generation; private JTabbedPane tabs;

  /**
   * Builds the lookup bar and footer, then starts a background check for a pending saved return.
   * That check can show a result card, offer a resume button, or, when resuming is not allowed,
   * only fill the order ID with a warning.
   */
  PosReturnsScreen(ReturnOperations service, RetailOperations retail, Runnable back, Function<Exception, Boolean> expired) {
    super(new BorderLayout(0, 14)); this.service = service; this.retail = retail; this.back = back; this.expired = expired; setOpaque(false); setName("posReturns");
    JPanel lookup = Theme.panel(new BorderLayout(10, 0)); identifier.setName("returnOrderIdentifier"); identifier.putClientProperty("JTextField.placeholderText", "Order ID or reference"); lookup.add(identifier);
    // The button passes the trimmed field text, so leading or trailing spaces never reach the
    // service.
    JButton find = WorkspaceUi.action("Find order", "findReturnOrder", true, () -> lookup(identifier.getText().trim())); lookup.add(find, BorderLayout.EAST);
    // Pressing Enter clicks the button, so the keyboard goes through the same busy and blank
    // checks. Typing only clears a message that came from validation.
    identifier.addActionListener(event -> find.doClick()); identifier.getDocument().addDocumentListener(WorkspaceUi.listener(this::clearValidation));
    listen(amount, this::clearValidation); listen(reference, this::clearValidation); listen(date, this::clearValidation); bank.addActionListener(event -> clearValidation());
    add(lookup, BorderLayout.NORTH); add(body);
    JPanel footer = Theme.column(); Theme.add(footer, summary); Theme.gap(footer, 8); Theme.add(footer, LoadingIndicator.beside(message)); Theme.gap(footer, 8);
    confirmed.setOpaque(false); confirmed.setName("confirmReturn"); Theme.add(footer, confirmed); Theme.gap(footer, 8); JPanel actions = Theme.panel(new GridLayout(1, 2, 10, 0));
    // Back is ignored while a background call runs, so the user cannot leave mid-request.
    actions.add(WorkspaceUi.action("Back to sale", "returnBackToSale", false, () -> { if (!busy) back.run(); })); submit = WorkspaceUi.action("Review return", "submitReturn", true, this::submit); actions.add(submit);
    // Toggling the checkbox calls update(false); the plain update() would untick the box it was
    // just asked to reflect.
    Theme.add(footer, actions); add(footer, BorderLayout.SOUTH); confirmed.addActionListener(event -> update(false)); submit.setEnabled(false);
    // service::pending runs off the event thread. A null result means nothing is pending and the
    // lookup screen stays as built.
    WorkspaceUi.background(message, service::pending, pending -> {
      if (closed || pending == null) return;
      // A completed pending return skips straight to its result card.
      if (pending.complete()) result(pending.result());
      else if (service.canResume()) {
        // The order ID is taken from the saved payload so the user can see which order the pending
        // return belongs to.
        identifier.setText(pending.payload().path("order_id").asText());
        JPanel recovery = Theme.column(); Theme.add(recovery, WorkspaceUi.copy("A saved local return needs to finish. Resume it once before starting another return.", 14, Theme.INK));
        Theme.gap(recovery, 18); Theme.add(recovery, WorkspaceUi.action("Resume saved return", "resumeLocalReturn", true, () -> {
          // Setting both flags keeps canClose false and blocks Back and lookup while the saved
          // return is replayed.
          if (busy) return; busy = true; saving = true;
          // Both flags are cleared before the closed check so canClose turns true again even after
          // close.
          WorkspaceUi.background(message, service::resume, saved -> { busy = false; saving = false; if (!closed) result(saved); }, ex -> { busy = false; saving = false; if (!closed) message.setText(ex.getMessage()); });
        })); body.removeAll(); body.add(recovery); body.revalidate(); body.repaint();
      } else { identifier.setText(pending.payload().path("order_id").asText()); message.setText("A previous return has an unconfirmed result. Find this order and inspect its returns. No refund will be sent again automatically."); }
    }, ex -> message.setText(ex.getMessage()));
  }

  /**
   * Rejects work while busy or closed. A blank ID sets validationError so the next edit restores
   * the hint. A draft with any nonzero quantity needs a confirm; OK_OPTION and YES_OPTION share
   * the same value in Swing, so OK proceeds. version captures the incremented generation, and
   * since close also increments it, a response that arrives after close is dropped.
   */
  void lookup(String id) { if (busy || closed) return; if (id.isBlank()) { validationError = true; message.setText("Enter an order ID or reference."); return; } if (draft != null && draft.lines.stream().anyMatch(line -> line.quantity > 0) && JOptionPane.showConfirmDialog(this, "Discard this return draft and look up another order?", "Unsaved return", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.YES_OPTION) return; busy = true; submit.setEnabled(false); int version = ++generation; message.setText("Checking order and prior returns…");
    // On success, earlier payments are cleared and orders whose status is STAGED, CANCELLED or
    // DELETED get no draft. The VAT rate is zero unless the context applies VAT. The field is then
    // overwritten with the order's id, so a reference the user typed becomes the ID. On failure
    // busy is released and expired sees the exception.
    WorkspaceUi.background(message, () -> service.load(id), value -> { if (closed || version != generation) return; busy = false; loaded = value; payments.clear(); renderPayments(); if (Set.of("STAGED", "CANCELLED", "DELETED").contains(value.order().path("status").asText())) { draft = null; body.removeAll(); message.setText("This order cannot accept a return."); body.revalidate(); body.repaint(); return; } BigDecimal rate = value.context().applyVat() ? value.context().vatRate() : BigDecimal.ZERO; draft = new ReturnDraft(value.order(), value.records(), rate); identifier.setText(value.order().path("id").asText()); render(); }, ex -> { if (!closed && version == generation) { busy = false; message.setText(ex.getMessage()); expired.apply(ex); } }); }

  /**
   * Every call discards the previous tabs and widgets and builds new ones bound to the current
   * draft lines.
   */
  private void render() {
    body.removeAll(); tabs = new JTabbedPane(); tabs.setName("returnSteps"); tabs.putClientProperty("JTabbedPane.tabHeight", 44); tabs.setFont(Theme.font(13, true)); JPanel items = Theme.column(); items.setName("returnItemsTouchForm"); WorkspaceUi.reserveTouchScrollLane(items);
    // Lines with nothing left to return get no card at all, so their quantity stays at its draft
    // value.
    for (ReturnDraft.Line line : draft.lines) { if (line.remaining <= 0) continue;
      JPanel card = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_NORMAL, 14); card.setLayout(new BorderLayout(0, 10)); card.setBorder(Theme.pad(12, 14));
      // The spinner runs from 0 to line.remaining in steps of 1. For example, with 3 remaining it
      // offers 0 through 3, so the draft quantity can never exceed what is returnable.
      JPanel title = Theme.panel(new BorderLayout()); title.add(Theme.label(itemTitle(line.original), 15, Theme.INK, true)); JSpinner qty = new JSpinner(new SpinnerNumberModel(0, 0, line.remaining, 1)); qty.setName("returnQty-" + line.id()); qty.setPreferredSize(new Dimension(94, 40)); title.add(qty, BorderLayout.EAST); card.add(title, BorderLayout.NORTH);
      JPanel fields = Theme.column(); Theme.add(fields, Theme.label(line.remaining + " available to return · " + money(ReturnDraft.number(line.original, "price")) + " each", 12, Theme.MUTED, false)); Theme.gap(fields, 8);
      // Index 0 of each combo is a placeholder and maps to an empty string in the listeners below.
      // The codes are shown through readable.
      JPanel choices = Theme.panel(new GridLayout(1, 3, 10, 0)); JComboBox<String> reason = Theme.comboBox(new String[]{ "Choose reason", "DEFECTIVE", "WRONG_ITEM", "CHANGED_MIND", "NOT_AS_DESCRIBED", "DAMAGED_IN_TRANSIT", "DUPLICATE_ORDER", "LATE_DELIVERY", "OTHER" }); JComboBox<String> condition = Theme.comboBox(new String[]{ "Choose condition", "NEW_UNOPENED", "OPENED", "USED", "DAMAGED", "MISSING_PARTS" }); JCheckBox restock = new JCheckBox("Return to stock"); restock.setOpaque(false); reason.setName("returnReason-" + line.id()); condition.setName("returnCondition-" + line.id()); restock.setName("returnRestock-" + line.id()); readable(reason); readable(condition); choices.add(reason); choices.add(condition); choices.add(restock); Theme.add(fields, choices); Theme.gap(fields, 8);
      JPanel replacements = Theme.column(); JPanel details = Theme.panel(new BorderLayout(10, 0)); JTextField note = new JTextField(); note.putClientProperty("JTextField.placeholderText", "Item note (optional)"); details.add(note); JButton exchange = WorkspaceUi.action("+ Replacement", "returnExchange-" + line.id(), false, () -> replacement(line, replacements)); details.add(exchange, BorderLayout.EAST); Theme.add(fields, details); Theme.gap(fields, 7); Theme.add(fields, replacements); card.add(fields);
      // Dropping the quantity to zero empties the line's replacements and their rows. The choices
      // and the replacement button are enabled only while the quantity is positive, but values
      // already chosen are kept when they are disabled.
      qty.addChangeListener(event -> { line.quantity = (Integer) qty.getValue(); if (line.quantity == 0) { line.exchanges.clear(); replacements.removeAll(); } for (Component child : choices.getComponents()) child.setEnabled(line.quantity > 0); exchange.setEnabled(line.quantity > 0); update(); });
      // Choosing the placeholder stores an empty string rather than the placeholder text.
      reason.addActionListener(event -> { line.reason = reason.getSelectedIndex() > 0 ? reason.getSelectedItem().toString() : ""; update(); }); condition.addActionListener(event -> { line.condition = condition.getSelectedIndex() > 0 ? condition.getSelectedItem().toString() : ""; update(); }); restock.addActionListener(event -> { line.restock = restock.isSelected(); update(); });
      // Controls start disabled because every spinner starts at 0.
      listen(note, () -> line.note = note.getText().trim()); for (Component child : choices.getComponents()) child.setEnabled(false); exchange.setEnabled(false); Theme.add(items, card); Theme.gap(items, 12);
    }
    // Shown only when every draft line had zero remaining.
    if (items.getComponentCount() == 0) Theme.add(items, WorkspaceUi.copy("No remaining items can be returned on this order.", 14, Theme.MUTED));
    // The settlement and prior-returns tabs are rebuilt on each render. Switching tabs calls
    // update(), which also unticks the confirmation.
    JPanel holder = new WorkspaceUi.WidthPanel(); holder.add(items, BorderLayout.NORTH); tabs.addTab("1  Items & replacements", Theme.scroll(holder)); tabs.addTab("2  Settlement", settlement()); tabs.addTab("Prior returns (" + loaded.records().size() + ")", records()); tabs.addChangeListener(event -> update()); body.add(tabs); body.revalidate(); body.repaint();
    // The offline warning appears only when the service is offline and the user lacks management
    // access, matching the "Save pending approval" label in update.
    message.setText(service.offline() && !loaded.context().access().management() ? "This return will be saved on this computer as pending. Manager approval is not available Offline yet." : "Choose quantities, reasons and item condition. Your current sale remains unchanged."); update();
  }

  /**
   * settlement() reuses field-level widgets, so it first strips their existing action listeners.
   * Without this, each render would stack another copy of the handlers. It also resets their
   * selections.
   */
  private JPanel settlement() {
    // The delivery-refund option is visible only to management users; update decides whether it is
    // enabled.
    for (ActionListener listener : refundDelivery.getActionListeners()) refundDelivery.removeActionListener(listener); for (ActionListener listener : method.getActionListeners()) method.removeActionListener(listener); for (ActionListener listener : intent.getActionListeners()) intent.removeActionListener(listener); intent.setSelectedIndex(0); JPanel root = Theme.column(); root.setName("returnSettlementTouchForm"); root.setBorder(Theme.pad(14, 12)); WorkspaceUi.reserveTouchScrollLane(root); refundDelivery.setOpaque(false); refundDelivery.setSelected(false); refundDelivery.setVisible(loaded.context().access().management()); Theme.add(root, refundDelivery); Theme.gap(root, 12); refundDelivery.addActionListener(event -> { draft.refundDelivery = refundDelivery.isSelected(); update(); });
    // Bank loading failures are swallowed, leaving only the placeholder, which blocks bank-based
    // payments in addPayment. Exact amount fills the payment limit minus payments already entered,
    // floored at zero; for example, a limit of 5000 with 2000 entered gives 3000.
    JPanel fields = Theme.panel(new GridLayout(2, 2, 12, 10)); method.setSelectedIndex(0); method.setName("returnPaymentMethod"); fields.add(method); bank.removeAllItems(); bank.addItem(new Bank(Json.MAPPER.createObjectNode())); try { for (JsonNode account : retail.banks()) bank.addItem(new Bank(account)); } catch (Exception ignored) { } bank.setName("returnBank"); fields.add(bank); amount.setText(""); amount.setName("returnPaymentAmount"); amount.putClientProperty("JTextField.placeholderText", "Amount paid / refunded"); fields.add(amount); fields.add(WorkspaceUi.action("Exact amount", "returnExactAmount", false, () -> amount.setText(Money.input(draft.totals().paymentLimit().subtract(paid()).max(BigDecimal.ZERO))))); Theme.add(root, fields); Theme.gap(root, 12);
    // Each added payment uses the current reference and date fields.
    JPanel metadata = Theme.panel(new GridLayout(1, 2, 12, 0)); reference.putClientProperty("JTextField.placeholderText", "Payment reference (optional)"); metadata.add(reference); date.setToolTipText("Payment date · YYYY-MM-DD"); metadata.add(date); Theme.add(root, metadata); Theme.gap(root, 10); Theme.add(root, WorkspaceUi.action("Add payment / refund", "addReturnPayment", false, this::addPayment)); Theme.gap(root, 10); Theme.add(root, paymentRows); Theme.gap(root, 12);
    Theme.add(root, Theme.label("If you are retaining some or all of the refundable amount", 13, Theme.INK, true)); Theme.gap(root, 7); Theme.add(root, intent); Theme.gap(root, 7); intentReason.putClientProperty("JTextField.placeholderText", "Reason for retaining the amount"); Theme.add(root, intentReason); Theme.gap(root, 12); Theme.add(root, Theme.label("Return notes (optional)", 13, Theme.INK, true)); Theme.gap(root, 7); notes.setLineWrap(true); notes.setWrapStyleWord(true); Theme.add(root, Theme.scroll(notes));
    // The intent and method listeners are added after the combos are reset, so the resets do not
    // fire them. The bank combo is enabled only for method indexes 2 to 6, which are Bank transfer
    // through Mobile money; Cash, Others and the placeholder leave it disabled.
    intent.addActionListener(event -> { draft.refundIntent = intent.getSelectedIndex() == 1 ? "RESTOCKING_FEE" : intent.getSelectedIndex() == 2 ? "NON_REFUNDABLE" : ""; update(); }); method.addActionListener(event -> { clearValidation(); bank.setEnabled(method.getSelectedIndex() > 1 && method.getSelectedIndex() < 7); }); bank.setEnabled(false); JPanel wrapper = new WorkspaceUi.WidthPanel(); wrapper.add(root, BorderLayout.NORTH); JPanel panel = Theme.panel(new BorderLayout()); panel.add(Theme.scroll(wrapper)); return panel;
  }

  /**
   * Validates in order: positive amount with at most two decimals, a chosen method, a running
   * total within paymentLimit, a date that parses and is not in the future, and a real bank when
   * the bank combo is enabled. For example, "12.345" fails the scale check, and with a limit of
   * 5000 and 4000 entered, 1500 is refused. Any failure sets validationError, and a
   * NumberFormatException is shown as "Enter a valid amount.". On success the amount, method and
   * reference are reset but the date is kept.
   */
  private void addPayment() {
    if (busy || draft == null) return; try { BigDecimal value = new BigDecimal(amount.getText().trim()); if (value.signum() <= 0 || value.scale() > 2) throw new IllegalArgumentException("Enter a positive payment amount with at most two decimals."); if (method.getSelectedIndex() == 0) throw new IllegalArgumentException("Choose a payment method."); if (value.add(paid()).compareTo(draft.totals().paymentLimit()) > 0) throw new IllegalArgumentException("This payment exceeds the amount remaining."); LocalDate day = LocalDate.parse(date.getText().trim()); if (day.isAfter(LocalDate.now())) throw new IllegalArgumentException("Payment date cannot be in the future."); String[] modes = { "", "cash", "bank_transfer", "card", "ussd", "cheque", "mobile_money", "others" }; ObjectNode payment = Json.MAPPER.createObjectNode().put("amount", value).put("mode", modes[method.getSelectedIndex()]).put("customer_reference", reference.getText().trim()).put("payment_date", day.toString()).put("confirmed", true); if (bank.isEnabled()) { Bank account = (Bank) bank.getSelectedItem(); if (account == null || account.value().path("id").asText().isBlank()) throw new IllegalArgumentException("Choose the bank account."); payment.set("bank_id", account.value().path("id")); } payments.add(payment); amount.setText(""); method.setSelectedIndex(0); reference.setText(""); renderPayments(); update(); } catch (Exception exception) { validationError = true; message.setText(exception instanceof NumberFormatException ? "Enter a valid amount." : exception.getMessage()); }
  }

  /**
   * Rebuilds every payment row. Each Remove button captures its list index, and the list is
   * rebuilt after each removal so those indexes stay aligned.
   */
  private void renderPayments() {
    paymentRows.removeAll(); for (int i = 0; i < payments.size(); i++) { int index = i; JsonNode p = payments.get(i); JPanel row = Theme.panel(new BorderLayout()); row.add(Theme.label(OrderRecord.title(p.path("mode").asText()) + " · " + money(ReturnDraft.number(p, "amount")), 14, Theme.INK, true)); row.add(WorkspaceUi.action("Remove", "removeReturnPayment-" + i, false, () -> { payments.remove(index); renderPayments(); update(); }), BorderLayout.EAST); Theme.add(paymentRows, row); Theme.gap(paymentRows, 8); }
    paymentRows.revalidate(); paymentRows.repaint();
  }

  /**
   * Lists prior returns with their refunded and retained amounts. service.canMatch decides whether
   * a record gets a button that, once confirmed, calls confirmRecorded to clear the pending
   * request without recording another refund. An exception from canMatch is shown in message and
   * the loop goes on to the next record.
   */
  private JPanel records() { JPanel rows = Theme.column(); for (JsonNode record : loaded.records()) { Theme.add(rows, Theme.label("Return #" + record.path("id").asText() + " · " + OrderRecord.title(record.path("status").asText()), 16, Theme.INK, true)); Theme.gap(rows, 6); Theme.add(rows, WorkspaceUi.copy("Refunded " + money(ReturnDraft.number(record, "total_refund_amount")) + " · Retained " + money(ReturnDraft.number(record, "total_retained_amount")) + "\n" + record.path("notes").asText(), 13, Theme.MUTED)); Theme.gap(rows, 8); try { if (service.canMatch(loaded.order().path("id").asText(), record)) Theme.add(rows, WorkspaceUi.action("Confirm this is my pending return", "matchReturn-" + record.path("id").asText(), false, () -> { if (!busy && JOptionPane.showConfirmDialog(this, "Confirm that return #" + record.path("id").asText() + " is the return you already recorded. This clears the pending request without recording another refund.", "Match saved return", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.YES_OPTION) { busy = true; WorkspaceUi.background(message, () -> service.confirmRecorded(loaded.order().path("id").asText(), record.path("id").asText()), saved -> { busy = false; if (!closed) result(saved); }, error -> { busy = false; if (!closed) message.setText(error.getMessage()); }); } })); } catch (Exception exception) { message.setText(exception.getMessage()); } Theme.gap(rows, 18); } if (loaded.records().isEmpty()) Theme.add(rows, WorkspaceUi.copy("No previous returns for this order.", 14, Theme.MUTED)); JPanel holder = new WorkspaceUi.WidthPanel(); holder.add(rows, BorderLayout.NORTH); JPanel panel = Theme.panel(new BorderLayout()); panel.add(Theme.scroll(holder)); return panel; }

  /**
   * Opens an application-modal search dialog; setVisible blocks until it is disposed. A product
   * picked through ProductPicker is added as a Sale.Line to line.exchanges, then the dialog closes
   * and the line's rows and totals refresh.
   */
  private void replacement(ReturnDraft.Line line, JPanel rows) {
    JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), "Find replacement", Dialog.ModalityType.APPLICATION_MODAL); dialog.setName("replacementSearchDialog"); JPanel root = Theme.panel(new BorderLayout(0, 12)); root.setBorder(Theme.pad(20, 20)); JTextField query = new JTextField(); query.putClientProperty("JTextField.placeholderText", "Search replacement products");
    // Searches page 0 of retail.products with the trimmed query. Results that arrive after the
    // dialog is gone are ignored, and products with no sellable items get no button. The picker
    // opens on the first item's title with an empty Sale and the order's currency.
    JPanel top = Theme.panel(new BorderLayout(10, 0)); top.add(query); JPanel products = Theme.column(); JLabel status = Theme.label("Search for a replacement product.", 12, Theme.MUTED, false); Runnable find = () -> WorkspaceUi.background(status, () -> retail.products(0, query.getText().trim()), data -> { if (!dialog.isDisplayable()) return; products.removeAll(); for (JsonNode product : data.path("content")) { List<Sale.Item> items = Sale.items(product); if (items.isEmpty()) continue; JButton button = WorkspaceUi.action(product.path("title").asText(product.path("name").asText()), "replacement-" + product.path("id").asText(), false, () -> { ProductPicker.Selection selection = new ProductPicker(dialog, items.get(0).title(), items, new Sale(), loaded.context().access(), loaded.order().path("currency_code").asText(), "Choose a replacement", "Add replacement").choose(); if (selection != null) { line.exchanges.add(new Sale.Line(selection.item(), selection.quantity())); dialog.dispose(); renderExchanges(line, rows); update(); } }); button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46)); Theme.add(products, button); Theme.gap(products, 7); } products.revalidate(); products.repaint(); status.setText("Select a product and its variant/quantity."); }, ex -> status.setText(ex.getMessage())); top.add(WorkspaceUi.action("Search", "findReplacement", true, find), BorderLayout.EAST); query.addActionListener(event -> find.run()); root.add(top, BorderLayout.NORTH); JPanel holder = new WorkspaceUi.WidthPanel(); holder.add(products, BorderLayout.NORTH); root.add(Theme.scroll(holder)); root.add(status, BorderLayout.SOUTH); dialog.setContentPane(root); dialog.setSize(590, 490); DialogPlacement.center(dialog, this); WorkspaceUi.shortcut(dialog.getRootPane(), "ESCAPE", "close", dialog::dispose); dialog.setVisible(true);
  }

  /**
   * Rebuilds the replacement rows for one line with the same index-capturing Remove pattern as
   * renderPayments.
   */
  private void renderExchanges(ReturnDraft.Line line, JPanel rows) { rows.removeAll(); for (int i = 0; i < line.exchanges.size(); i++) { int index = i; Sale.Line replacement = line.exchanges.get(i); JPanel row = Theme.panel(new BorderLayout()); row.add(Theme.label(replacement.quantity() + " × " + replacement.item().caption() + " · " + money(replacement.total()), 12, Theme.INK, true)); row.add(WorkspaceUi.action("Remove", "removeReplacement-" + line.id() + "-" + i, false, () -> { line.exchanges.remove(index); renderExchanges(line, rows); update(); }), BorderLayout.EAST); Theme.add(rows, row); } rows.revalidate(); rows.repaint(); }
  /**
   * Appends the variant unless it is blank or already at the end of the title. For example,
   * "Shirt" with variant "Red" gives "Shirt · Red", and a title that is already "Shirt · Red" is
   * left as is.
   */
  static String itemTitle(JsonNode item) { String title = Json.text(item, "product_name", "Product"); String variant = Json.text(item, "combination_name"); return variant.isBlank() || title.endsWith(" · " + variant) ? title : title + " · " + variant; }
  /**
   * Sums the amount of each entered payment; an empty list gives zero.
   */
  private BigDecimal paid() { return payments.stream().map(p -> ReturnDraft.number(p, "amount")).reduce(BigDecimal.ZERO, BigDecimal::add); }
  /**
   * Only replaces a message that came from validation, so typing never erases progress or status
   * text.
   */
  private void clearValidation() { if (!validationError) return; validationError = false; message.setText(draft == null ? "Find the original order to see what can be returned." : "Choose return details, then review before completing."); }
  /**
   * Uses NGN when no order is loaded or the order has no currency_code.
   */
  private String money(BigDecimal value) { return Money.format(value, loaded == null ? "NGN" : loaded.order().path("currency_code").asText("NGN")); }
  /**
   * Any draft edit unticks the confirmation, so the user must review again after each change.
   */
  private void update() { update(true); }
  /**
   * Does nothing without a draft or while busy. The summary says "Collect" when totals.delta is
   * positive and "Refundable" otherwise, beside paymentLimit and the amount entered. The delivery
   * refund is unticked and cleared in the draft once it stops being eligible. The submit label
   * follows the tab, management access and offline state, and the button needs at least one
   * positive quantity plus either the items tab or a ticked confirmation.
   */
  private void update(boolean resetConfirmation) { if (resetConfirmation) confirmed.setSelected(false); if (draft == null || busy) return; ReturnDraft.Totals totals = draft.totals(); summary.setText("Returned " + money(totals.returnedGoods().add(totals.returnedTax())) + "  ·  Replacements " + money(totals.exchangeGoods().add(totals.exchangeTax())) + "\nDebt reduced " + money(totals.debtOffset()) + "  ·  " + (totals.delta().signum() > 0 ? "Collect " : "Refundable ") + money(totals.paymentLimit()) + "  ·  Entered " + money(paid())); summary.setToolTipText("Debt reduced: " + money(totals.debtOffset()) + " · Delivery refund: " + money(totals.delivery()) + " · Payments entered: " + money(paid())); refundDelivery.setEnabled(totals.deliveryEligible()); if (!totals.deliveryEligible() && refundDelivery.isSelected()) { refundDelivery.setSelected(false); draft.refundDelivery = false; } submit.setText(tabs != null && tabs.getSelectedIndex() == 0 ? "Continue to settlement" : loaded.context().access().management() ? "Complete return" : service.offline() ? "Save pending approval" : "Submit for approval"); submit.setEnabled(draft.lines.stream().anyMatch(line -> line.quantity > 0) && (tabs.getSelectedIndex() == 0 || confirmed.isSelected())); }

  /**
   * On the items tab, submit only moves to settlement. Otherwise it needs the confirmation ticked.
   * draft.payload runs before busy is set, so an exception there only shows a message. saving is
   * cleared before the closed check so canClose recovers even after close. A failed submit unticks
   * the confirmation and passes the error to expired.
   */
  private void submit() { if (busy || draft == null) return; if (tabs.getSelectedIndex() == 0) { tabs.setSelectedIndex(1); return; } if (!confirmed.isSelected()) return; try { draft.notes = notes.getText().trim(); draft.intentReason = intentReason.getText().trim(); ObjectNode payload = draft.payload(List.copyOf(payments), loaded.context().access().management()); busy = true; saving = true; submit.setEnabled(false); message.setText("Recording the return. Please do not pay or refund again."); WorkspaceUi.background(message, () -> service.submit(loaded.order().path("id").asText(), payload), record -> { saving = false; if (closed) return; busy = false; result(record); }, error -> { saving = false; if (closed) return; busy = false; confirmed.setSelected(false); update(); message.setText(error.getMessage()); expired.apply(error); }); } catch (Exception exception) { message.setText(exception.getMessage()); } }

  /**
   * A PENDING status switches every label to request wording, and offline changes it again. The
   * currency comes from the record and falls back to the loaded order's currency.
   */
  private void result(JsonNode record) { boolean pending = "PENDING".equals(record.path("status").asText()); String currency = Json.text(record, "currency_code", loaded == null ? "" : Json.text(loaded.order(), "currency_code")); body.removeAll(); JPanel center = Theme.panel(new GridBagLayout()); JPanel card = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_NORMAL, 20); card.setLayout(new BorderLayout()); card.setBorder(Theme.pad(30, 30)); JPanel text = Theme.column(); Theme.add(text, Theme.label("RETURN #" + record.path("id").asText() + " · " + OrderRecord.title(record.path("status").asText()), 12, pending ? Theme.MUTED : Theme.GREEN, true)); Theme.gap(text, 14); Theme.add(text, Theme.label(pending ? service.offline() ? "Saved pending approval" : "Sent for approval" : "Return recorded", 28, Theme.INK, true)); Theme.gap(text, 12); JTextArea explanation = WorkspaceUi.copy(pending ? service.offline() ? "Saved on this computer. Manager approval is not available Offline yet. No refund or stock change has been recorded." : "A manager needs to approve this return. You can continue with your current sale." : "Your return is saved. Your current sale is ready for you to continue.", 14, Theme.MUTED); explanation.setPreferredSize(new Dimension(440, 55)); explanation.setMinimumSize(new Dimension(0, 55)); explanation.setMaximumSize(new Dimension(Integer.MAX_VALUE, 55));
    // Only fields that are JSON numbers get a row, so missing totals are simply left out.
    Theme.add(text, explanation); Theme.gap(text, 16); for (String[] value : new String[][]{ {"total_return_amount", pending ? "Requested return value" : "Returned value"}, {"total_refund_amount", pending ? "Requested refund" : "Refund paid"}, {"total_retained_amount", pending ? "Proposed retained fee" : "Retained fee"} }) if (record.path(value[0]).isNumber()) { JPanel row = Theme.panel(new BorderLayout(16, 0)); row.add(Theme.label(value[1], 13, Theme.MUTED, false)); JLabel amountLabel = Theme.label(Money.format(ReturnDraft.number(record, value[0]), currency), 15, Theme.INK, true); amountLabel.setName("returnResult-" + value[0]); row.add(amountLabel, BorderLayout.EAST); Theme.add(text, row); Theme.gap(text, 10); }
    // Done calls service.acknowledge off the event thread and runs back only after it succeeds.
    // The lookup bar, the footer actions and the confirmation are hidden so the finished return
    // cannot be changed or resubmitted.
    Theme.gap(text, 12); Theme.add(text, WorkspaceUi.action("Done · Back to sale", "returnDone", true, () -> { if (busy) return; busy = true; WorkspaceUi.background(message, () -> { service.acknowledge(); return true; }, ok -> { busy = false; if (!closed) back.run(); }, ex -> { busy = false; message.setText(ex.getMessage()); }); })); card.add(text); card.setPreferredSize(new Dimension(530, 350)); center.add(card); body.add(center); identifier.getParent().setVisible(false); submit.getParent().setVisible(false); confirmed.setVisible(false); summary.setText(""); message.setText(""); revalidate(); repaint(); }

  /**
   * False while any background call or save is running.
   */
  boolean canClose() { return !busy && !saving; }
  /**
   * Raising generation makes an in-flight lookup drop its response; closed stops the other
   * callbacks from updating the UI.
   */
  @Override public void close() { closed = true; generation++; }
  /**
   * Makes the combo display raw codes through OrderRecord.title while the selected item stays the
   * raw code.
   */
  private static void readable(JComboBox<String> combo) { Theme.labels(combo, value -> OrderRecord.title(String.valueOf(value))); }
  /**
   * Runs the action on insert, remove and attribute changes alike.
   */
  private static void listen(JTextField field, Runnable action) { field.getDocument().addDocumentListener(new DocumentListener() { @Override public void insertUpdate(DocumentEvent event) { action.run(); } @Override public void removeUpdate(DocumentEvent event) { action.run(); } @Override public void changedUpdate(DocumentEvent event) { action.run(); } }); }
  /**
   * toString is what the combo displays: a placeholder label when the id is blank, otherwise the
   * bank name and account number.
   */
  private record Bank(JsonNode value) { @Override public String toString() { return value.path("id").asText().isBlank() ? "Choose bank account" : value.path("bank").path("bank_name").asText() + " · " + value.path("account_no").asText(); } }
}
