/*
 * Swing editor that lets a cashier attach delivery, pickup or no fulfilment to a sale, plus a
 * referral code and a loyalty-reward claim, and hands the result to a save callback. The
 * constructor builds a Delivery tab and a Pickup tab. Each tab's options load on a background
 * thread when the tab is shown, and per-list request counters discard stale replies. Selecting a
 * configured option prices it through the store's delivery estimate and fills the charge field
 * unless a manual charge is chosen. Apply builds a CheckoutDetails from the current kind,
 * selections and fields, test-computes the sale totals on a copy, and only then calls save.
 * Validation errors show in a banner and outline the offending control.
 */
package com.alnomex.desktop.features.retail.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.retail.model.CheckoutDetails;
import com.alnomex.desktop.features.retail.model.DeliveryOptions;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

final class CheckoutDetailsEditor extends JPanel {
  private final PosScreen pos;
  private final Sale sale;
  private final Consumer<CheckoutDetails> save;
  /**
   * Checkout details the sale carried when the editor opened. They prefill the form, serve as the
   * reward fallback and are the first choice when a saved address is restored.
   */
  private final CheckoutDetails original;
  /**
   * Combo item pairing a JSON row with its display text; the row is null for placeholder entries
   * such as "Choose a pickup location". The combos render toString, so the title is what the
   * cashier sees.
   */
  private record Choice(JsonNode value, String title) {
    @Override public String toString() { return title; }
  }
  /**
   * Address inputs keyed by the JSON property they read and write, in the order input() adds them.
   * addressValue, fillAddress and focusInvalid all rely on these keys.
   */
  private final Map<String, JTextField> addressFields = new LinkedHashMap<>();
  private final JComboBox<Choice> addresses = Theme.comboBox();
  private final JComboBox<Choice> deliveryServices = Theme.comboBox();
  private final JComboBox<Choice> deliveryOptions = Theme.comboBox();
  private final JComboBox<Choice> pickupOptions = Theme.comboBox();
  private final JTextField deliverySearch = new JTextField();
  private final JTextField pickupSearch = new JTextField();
  private final JTextField charge = new JTextField();
  private final JTextArea deliveryStatus = WorkspaceUi.copy("Delivery options load only when this tab is opened.", 12, Theme.MUTED);
  private final JTextArea pickupStatus = WorkspaceUi.copy("Pickup locations load only when this tab is opened.", 12, Theme.MUTED);
  private final JLabel configured = Theme.label("", 12, Theme.MUTED, true);
  private final JCheckBox manualCharge = new JCheckBox("Enter a different charge");
  private final JPanel deliveryConfiguration = Theme.column();
  private final JPanel addressSection = Theme.column();
  private final JPanel fulfilmentChargePanel = Theme.column();
  private final JPanel deliveryForm = Theme.column();
  private final JPanel pickupForm = Theme.column();
  private final JButton retryDelivery = WorkspaceUi.action("Retry delivery options", "retryDeliveryOptions", false, this::retryDelivery);
  private final JButton retryAddress = WorkspaceUi.action("Retry saved addresses", "retryDeliveryAddresses", false, this::retryAddresses);
  private final JButton retryPickup = WorkspaceUi.action("Retry pickup locations", "retryPickupOptions", false, this::retryPickup);
  /**
   * Raw option arrays from the last successful load. They start empty, so rendering before a load
   * lists nothing.
   */
  private JsonNode deliveryData = Json.MAPPER.createArrayNode();
  private JsonNode pickupData = Json.MAPPER.createArrayNode();
  private JScrollPane deliveryScroll;
  /**
   * Current selections as JSON rows. selectedDelivery stays null for custom delivery, which
   * details() records as a manual source with no service.
   */
  private JsonNode selectedAddress, selectedDelivery, selectedPickup;
  /**
   * Fulfilment kind, one of "none", "delivery" or "pickup" here. Option selection, custom delivery
   * and clearFulfilment set it, and it decides which checks details() runs.
   */
  private String kind;
  /**
   * The loading flags stop duplicate requests, and the loaded flags stop reloads until a retry
   * clears them. The updating flags mute the combo listeners while the code rebuilds a list.
   */
  private boolean deliveryLoading, deliveryLoaded, addressLoading, addressLoaded;
  private boolean pickupLoading, pickupLoaded, updatingDelivery, updatingAddress;
  /**
   * Incremented per request. A callback whose captured number no longer matches belongs to a
   * superseded request and is ignored.
   */
  private int deliveryRequest, addressRequest, pickupRequest;
  CheckoutDetailsEditor(PosScreen pos, Sale sale, Consumer<CheckoutDetails> save, Runnable back) {
    super(new BorderLayout(0, 8)); this.pos = pos; this.sale = sale; this.save = save;
    // kind starts from the saved details so the right tab, charge and address section show on
    // open.
    original = sale.checkoutDetails; kind = original.fulfillmentKind(); setOpaque(false); setName("checkoutDetailsEditor");
    JPanel heading = Theme.panel(new BorderLayout(12, 0)); heading.setName("checkoutDetailsHeader");
    heading.add(Theme.label("Choose delivery or pickup", 16, Theme.INK, true));
    // The same action clears fulfilment whichever label the button shows.
    JButton none = WorkspaceUi.action("none".equals(kind) ? "No fulfilment" : "Remove fulfilment", "clearFulfilment", false, this::clearFulfilment); none.setPreferredSize(new Dimension(160, 40)); heading.add(none, BorderLayout.EAST);
    add(heading, BorderLayout.NORTH);
    JTabbedPane tabs = new JTabbedPane(); tabs.setName("fulfilmentTypes"); tabs.putClientProperty("JTabbedPane.tabHeight", 40); tabs.setFont(Theme.font(13, true));
    tabs.addTab("Delivery", deliveryPanel()); tabs.addTab("Pickup", pickupPanel());
    // Index 1 is the Pickup tab added just above.
    if ("pickup".equals(kind)) tabs.setSelectedIndex(1);
    // The charge panel stays hidden while no fulfilment is set and is shown again once an option
    // or custom delivery is chosen.
    JPanel extras = Theme.panel(new GridBagLayout()); addCharge(fulfilmentChargePanel); fulfilmentChargePanel.setVisible(!"none".equals(kind));
    JPanel saleExtras = Theme.column(); JTextField referral = new JTextField(original.referralCode()); referral.setName("checkoutReferral");
    field(saleExtras, "Referral code (optional)", referral);
    JsonNode customer = pos.commands.customerInfo(sale.customerId);
    // Prefer the reward currently reported for the customer. If that is not a JSON object, fall
    // back to the one stored in the saved details, which may be null.
    JsonNode reward = customer.path("reward");
    if (!reward.isObject()) reward = original.reward();
    JsonNode availableReward = reward;
    JCheckBox claim=new JCheckBox("Apply available loyalty reward"); claim.setName("checkoutClaimReward"); claim.setOpaque(false); claim.setSelected(original.claimReward());
    // The claim box is only offered when a reward object exists.
    claim.setVisible(availableReward != null && availableReward.isObject()); Theme.add(saleExtras, claim);
    GridBagConstraints left = extraConstraints(0), right = extraConstraints(1);
    left.insets = new Insets(0, 0, 0, 8); right.insets = new Insets(0, 8, 0, 0);
    extras.add(fulfilmentChargePanel,left); extras.add(saleExtras,right);
    JTextArea message = WorkspaceUi.copy("", 12, Theme.color(ColorToken.DANGER)); message.setName("checkoutDetailsMessage"); message.setRows(1);
    Theme.Rounded messageRow = new Theme.Rounded(ColorToken.DANGER_BACKGROUND, ColorToken.DANGER_BORDER, 10);
    messageRow.setName("checkoutDetailsIssueBanner"); messageRow.setLayout(new BorderLayout());
    messageRow.setBorder(BorderFactory.createEmptyBorder(4, 10, 2, 10)); messageRow.add(LoadingIndicator.beside(message)); messageRow.setVisible(false);
    // Clears the error banner and every error outline. It runs on any edit to the form, so a stale
    // message never stays beside corrected input.
    Runnable clearValidation=() -> {
      message.setText("");
      messageRow.setVisible(false);
      for (JComponent control : new JComponent[] { addresses, deliveryServices, deliveryOptions, pickupOptions, charge })
        control.putClientProperty("JComponent.outline", null);
      addressFields.values().forEach(input -> input.putClientProperty("JComponent.outline", null));
    };
    for (JComboBox<?> combo : new JComboBox<?>[] { addresses, deliveryServices, deliveryOptions, pickupOptions })
      combo.addActionListener(e -> clearValidation.run());
    manualCharge.addActionListener(e -> clearValidation.run());
    charge.getDocument().addDocumentListener(WorkspaceUi.listener(clearValidation));
    referral.getDocument().addDocumentListener(WorkspaceUi.listener(clearValidation));
    // The address fields exist at this point because deliveryPanel() already ran while the tabs
    // were built.
    addressFields.values().forEach(input -> input.getDocument().addDocumentListener(WorkspaceUi.listener(clearValidation)));
    // The charge and referral block is a single panel shared by both tabs; moveSupplemental
    // reparents it into whichever tab is selected.
    JPanel supplemental = Theme.column(); supplemental.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0)); Theme.add(supplemental, extras); moveSupplemental(supplemental, tabs.getSelectedIndex());
    // Switching tabs also starts the lazy load of that tab's options.
    tabs.addChangeListener(e -> { clearValidation.run(); moveSupplemental(supplemental, tabs.getSelectedIndex()); if (tabs.getSelectedIndex() == 0) ensureDelivery(); else ensurePickup(); });
    JPanel body = Theme.panel(new BorderLayout(0, 6)); body.setName("checkoutDetailsBody"); body.add(tabs); add(body);
    JPanel south = Theme.panel(new BorderLayout(0, 6)); south.setName("checkoutDetailsActions");
    south.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.color(ColorToken.POS_FOOTER_EDGE)), BorderFactory.createEmptyBorder(6, 0, 0, 0)));
    south.add(messageRow, BorderLayout.NORTH);
    JPanel actions = Theme.panel(new GridLayout(1, 2, 10, 0));
    JButton cancel = WorkspaceUi.action("Cancel", "cancelCheckoutDetails", false, back);
    // Totals are computed on a copy carrying the new details, so a failure surfaces here without
    // touching the live sale; save runs only if both steps succeed. A NumberFormatException comes
    // from parsing the charge text and gets its own message; other errors show their own text.
    JButton apply = WorkspaceUi.action("Apply to sale", "applyCheckoutDetails", true, () -> { try { CheckoutDetails details = details(referral.getText(), claim.isSelected(), availableReward); Sale checked = sale.copy(); checked.checkoutDetails = details; checked.totals(true, pos.sellingRate()); save.accept(details); } catch (Exception ex) { message.setText(ex instanceof NumberFormatException ? "Enter a valid charge with at most two decimals." : ex.getMessage()); messageRow.setVisible(true); focusInvalid(); revalidate(); } });
    cancel.setPreferredSize(new Dimension(200, 42)); apply.setPreferredSize(new Dimension(200, 42));
    actions.add(cancel); actions.add(apply); south.add(actions); add(south, BorderLayout.SOUTH);
    // Prefill from the saved details. Selections are kept as JSON rows so the combos can reselect
    // them once their lists load.
    if ("pickup".equals(kind)) { selectedPickup = original.pickupLocation(); charge.setText(Money.input(original.deliveryCharge())); }
    else if ("delivery".equals(kind)) { selectedAddress = original.address(); selectedDelivery = original.deliveryService(); fillAddress(selectedAddress); charge.setText(Money.input(original.deliveryCharge())); }
    // Loading waits until construction is done. Saved addresses are only fetched up front when the
    // sale already has a delivery.
    SwingUtilities.invokeLater(() -> { if (tabs.getSelectedIndex() == 0) { ensureDelivery(); if ("delivery".equals(kind)) ensureAddresses(); } else ensurePickup(); });
  }
  private JComponent deliveryPanel() {
    JPanel form = deliveryForm; form.setName("deliveryTouchForm"); form.setBorder(Theme.pad(10, 8));
    WorkspaceUi.reserveTouchScrollLane(form);
    // Enter in the search field loads options first if they are not loaded yet, otherwise it
    // refilters the loaded data.
    deliverySearch.setName("deliverySearch"); deliverySearch.putClientProperty("JTextField.placeholderText", "Search delivery services or areas"); deliverySearch.addActionListener(e -> { if (!deliveryLoaded) ensureDelivery(); else renderDeliveryChoices(); });
    field(deliveryConfiguration, "Search configured delivery", deliverySearch);
    // Changing the service rebuilds its area list, except during renderDeliveryChoices' own
    // rebuild.
    deliveryServices.setName("checkoutDeliveryService"); deliveryServices.addActionListener(e -> { if (!updatingDelivery) renderDeliveryAreas(); });
    field(deliveryConfiguration, "Logistics service", deliveryServices); deliveryOptions.setName("checkoutDeliveryOption"); deliveryOptions.addActionListener(e -> {
      // Picking an area prices it, reveals the address section and starts the saved-address load.
      // Picking the placeholder sets selectedDelivery to null and hides the address section.
      if (updatingDelivery) return; Choice c = (Choice) deliveryOptions.getSelectedItem(); selectedDelivery = c == null ? null : c.value();
      applyConfiguredCharge(selectedDelivery, false); addressSection.setVisible(selectedDelivery != null); if (selectedDelivery != null) { fulfilmentChargePanel.setVisible(true); ensureAddresses(); scrollToAddress(); } refresh();
    }); field(deliveryConfiguration, "Delivery area", deliveryOptions); Theme.add(form, deliveryConfiguration);
    JButton custom=WorkspaceUi.action("Use custom delivery","customDelivery",false,()->{
      // Custom delivery has no configured option, so the charge must be typed; details() accepts 0
      // as free delivery.
      selectedDelivery=null; kind="delivery"; manualCharge.setSelected(true); configured.setText("Custom delivery · enter the agreed charge, including 0 for free delivery."); charge.setEditable(true); fulfilmentChargePanel.setVisible(true); addressSection.setVisible(true); ensureAddresses(); scrollToAddress(); refresh();});
    Theme.add(form,custom);
    Theme.gap(form,8); retryDelivery.setVisible(false); retryAddress.setVisible(false); Theme.add(form, feedback(deliveryStatus, retryDelivery, retryAddress)); Theme.gap(form, 10);
    // The first entry, with a null value, stands for a manually typed address.
    Theme.add(addressSection, Theme.label("Delivery address", 16, Theme.INK, true)); Theme.gap(addressSection, 8); addresses.setName("checkoutAddress"); addresses.addItem(new Choice(null, "Enter a delivery address"));
    // Choosing a saved address copies its fields into the inputs; the placeholder clears them.
    addresses.addActionListener(e -> { if (updatingAddress) return; Choice c = (Choice) addresses.getSelectedItem(); selectedAddress = c == null ? null : c.value(); fillAddress(selectedAddress); });
    field(addressSection, "Deliver to", addresses); JPanel names = Theme.panel(new GridLayout(1, 2, 10, 0)); JPanel first = Theme.column(), last = Theme.column();
    input(first, "first_name", "First name"); input(last, "last_name", "Last name"); names.add(first); names.add(last);
    Theme.add(addressSection, names); input(addressSection, "phone", "Phone"); input(addressSection, "address", "Street address");
    JPanel place = Theme.panel(new GridLayout(1, 2, 10, 0)); JPanel city = Theme.column(), region = Theme.column();
    input(city, "city", "City"); input(region, "state", "State / region"); place.add(city); place.add(region); Theme.add(addressSection, place); input(addressSection, "landmark", "Landmark (optional)");
    // The address section starts visible only for an existing delivery. The form sits at the top
    // of a width-tracking holder inside a scroll pane, kept in deliveryScroll so loads can reset
    // its position.
    addressSection.setVisible("delivery".equals(kind)); Theme.add(form, addressSection); JPanel holder=new WorkspaceUi.WidthPanel(); holder.add(form, BorderLayout.NORTH); deliveryScroll=Theme.scroll(holder); return deliveryScroll;
  }
  private JComponent pickupPanel() {
    JPanel form = pickupForm; form.setName("pickupTouchForm"); form.setBorder(Theme.pad(10, 8));
    WorkspaceUi.reserveTouchScrollLane(form);
    pickupSearch.setName("pickupSearch"); pickupSearch.putClientProperty("JTextField.placeholderText", "Search pickup locations"); pickupSearch.addActionListener(e -> { if (!pickupLoaded) ensurePickup(); else renderPickupChoices(); });
    field(form, "Search pickup locations", pickupSearch); pickupOptions.setName("checkoutPickupOption"); pickupOptions.addActionListener(e -> {
      // A pickup selection prices the location with the pickup rules and shows the charge panel.
      // The placeholder only updates the prompt text.
      Choice c = (Choice) pickupOptions.getSelectedItem(); selectedPickup = c == null ? null : c.value(); applyConfiguredCharge(selectedPickup, true); if (selectedPickup != null) fulfilmentChargePanel.setVisible(true); refresh();
    }); field(form, "Pickup location", pickupOptions); retryPickup.setVisible(false); Theme.add(form, feedback(pickupStatus, retryPickup));
    JPanel holder=new WorkspaceUi.WidthPanel(); holder.add(form,BorderLayout.NORTH); return Theme.scroll(holder);
  }
  private void addCharge(JPanel form) {
    configured.setName("configuredFulfilmentCharge"); Theme.add(form, configured); Theme.gap(form, 6);
    // Unticking the manual charge makes the field read-only again and restores the configured
    // charge for the option of the current kind.
    manualCharge.setName("manualFulfilmentCharge"); manualCharge.setOpaque(false); manualCharge.addActionListener(e -> { charge.setEditable(manualCharge.isSelected()); if (manualCharge.isSelected()) { charge.requestFocusInWindow(); charge.selectAll(); } else applyConfiguredCharge("pickup".equals(kind) ? selectedPickup : selectedDelivery, "pickup".equals(kind)); }); Theme.add(form, manualCharge); Theme.gap(form, 6);
    // Read-only by default; only the manual option, custom delivery or a failed estimate makes it
    // editable.
    charge.setName("checkoutDeliveryCharge"); charge.setEditable(false); field(form, "Final charge (" + Money.symbol(pos.store.currency()) + ")", charge);
  }
  /**
   * Starts one delivery-options load unless one is running or already done. Both callbacks drop
   * the result when the request was superseded or this editor is no longer the current screen. On
   * failure the configured picker is hidden but custom delivery stays usable, and
   * pos.handleExpired receives the exception.
   */
  private void ensureDelivery() { if (!deliveryLoaded && !deliveryLoading) { deliveryLoading = true; deliveryConfiguration.setVisible(true); retryDelivery.setText("Retry delivery options"); retryDelivery.setVisible(false); deliveryStatus.setText("Loading delivery options…"); int request = ++deliveryRequest; WorkspaceUi.background(deliveryStatus, pos.commands::loadDeliveryOptions, data -> { if (request != deliveryRequest || !pos.isCurrent(this)) return; deliveryLoading = false; deliveryLoaded = true; deliveryData = data; renderDeliveryChoices(); resetDeliveryScroll(); }, ex -> { if (request != deliveryRequest || !pos.isCurrent(this)) return; deliveryLoading = false; deliveryConfiguration.setVisible(false); retryDelivery.setText("Retry delivery options"); retryDelivery.setVisible(true); deliveryStatus.setText("Delivery options could not be loaded. Custom delivery remains available. " + ex.getMessage()); refresh(); resetDeliveryScroll(); pos.handleExpired(ex); }); } }
  private void ensureAddresses() {
    // Always reveals the address section, then loads saved addresses once. A sale with a blank
    // customer id has nothing to fetch, so it is marked loaded at once. Whatever address is typed
    // when the request starts is captured in typed.
    addressSection.setVisible(true); refresh(); if (addressLoaded || addressLoading) return; if (sale.customerId.isBlank()) { addressLoaded = true; return; } JsonNode typed = addressValue(); addressLoading = true; retryAddress.setVisible(false); int request = ++addressRequest; deliveryStatus.setText("Loading saved delivery addresses…");
    // The combo is rebuilt with updatingAddress set so the address listener does not wipe the
    // inputs, and an address typed before the load wins over restoreAddress's choice. Three rows
    // give "3 saved addresses available."; one row drops the "es".
    WorkspaceUi.background(deliveryStatus, () -> pos.commands.loadCustomerAddresses(sale.customerId), data -> { if (request != addressRequest || !pos.isCurrent(this)) return; addressLoading = false; addressLoaded = true; updatingAddress=true; addresses.removeAllItems(); addresses.addItem(new Choice(null, "Enter a delivery address")); for (JsonNode row : data) addresses.addItem(new Choice(row, addressTitle(row))); updatingAddress=false; if (typed != null) { selectedAddress=typed; fillAddress(typed); } else restoreAddress(data); deliveryStatus.setText(data.isEmpty() ? "No saved address was found. Enter this delivery address below." : data.size() + " saved address" + (data.size() == 1 ? "" : "es") + " available."); refresh(); }, ex -> { if (request != addressRequest || !pos.isCurrent(this)) return; addressLoading = false; retryAddress.setVisible(true); deliveryStatus.setText("Saved addresses could not be loaded. You can enter one manually. " + ex.getMessage()); refresh(); pos.handleExpired(ex); });
  }
  /**
   * Same single-flight and stale-reply rules as ensureDelivery, applied to pickup locations.
   */
  private void ensurePickup() { if (!pickupLoaded && !pickupLoading) { pickupLoading = true; retryPickup.setVisible(false); pickupStatus.setText("Loading pickup locations…"); int request = ++pickupRequest; WorkspaceUi.background(pickupStatus, pos.commands::loadPickupOptions, data -> { if (request != pickupRequest || !pos.isCurrent(this)) return; pickupLoading = false; pickupLoaded = true; pickupData = data; renderPickupChoices(); }, ex -> { if (request != pickupRequest || !pos.isCurrent(this)) return; pickupLoading = false; retryPickup.setVisible(true); pickupStatus.setText("Pickup locations could not be loaded. Custom delivery remains available from the Delivery tab. " + ex.getMessage()); refresh(); pos.handleExpired(ex); }); } }
  private void renderDeliveryChoices() {
    // updatingDelivery mutes the service and area listeners while both lists are rebuilt. The
    // previous service is read before clearing so it can be reselected.
    updatingDelivery=true; Choice previousService=(Choice)deliveryServices.getSelectedItem(); deliveryServices.removeAllItems();
    LinkedHashMap<String,String> services=new LinkedHashMap<>(); String q=deliverySearch.getText().trim().toLowerCase();
    // Options are grouped into services by id, and putIfAbsent keeps the first service_name seen
    // for an id. An option whose name and coverage miss the search text adds nothing.
    for (JsonNode option : DeliveryOptions.forAddress(deliveryData,null)) { String searchable=(option.path("name").asText()+" "+option.path("coverage").asText()).toLowerCase(); if(!q.isBlank()&&!searchable.contains(q)) continue; services.putIfAbsent(option.path("id").asText(), option.path("service_name").asText("Delivery service")); }
    // Service entries carry only the id, which is all sameService compares.
    services.forEach((id,name)->deliveryServices.addItem(new Choice(Json.MAPPER.createObjectNode().put("id",id),name)));
    if(previousService!=null) for(int i=0;i<deliveryServices.getItemCount();i++) if(sameService(deliveryServices.getItemAt(i).value(),previousService.value())) deliveryServices.setSelectedIndex(i);
    updatingDelivery=false; renderDeliveryAreas();
  }
  private void renderDeliveryAreas() {
    // The previous area is captured before the rebuild, and the flag keeps the area listener from
    // resetting selectedDelivery to the placeholder. total counts all options, whether or not they
    // pass the filter.
    updatingDelivery=true; JsonNode previous=selectedDelivery; deliveryOptions.removeAllItems(); deliveryOptions.addItem(new Choice(null,"Choose a configured area")); Choice service=(Choice)deliveryServices.getSelectedItem(); String q=deliverySearch.getText().trim().toLowerCase(); int count=0,total=DeliveryOptions.forAddress(deliveryData,null).size();
    // An area is listed if it belongs to the selected service and matches the search. For example,
    // area_title North, coverage Zone A, durationMin 1 and durationMax 3 give "North · Zone A ·
    // 1–3 days · " followed by the fee text. Each listed row is priced here through fee().
    for(JsonNode option:DeliveryOptions.forAddress(deliveryData,null)){ String searchable=(option.path("name").asText()+" "+option.path("coverage").asText()).toLowerCase(); if((service!=null&&!sameService(option,service.value()))||(!q.isBlank()&&!searchable.contains(q))) continue; String duration=duration(option); String title=option.path("area_title").asText("Delivery area")+(option.path("coverage").asText().isBlank()?"":" · "+option.path("coverage").asText())+(duration.isBlank()?"":" · "+duration)+" · "+fee(option,false); deliveryOptions.addItem(new Choice(option,title)); count++; if(same(option,previous)) deliveryOptions.setSelectedIndex(deliveryOptions.getItemCount()-1); }
    // The picker stays visible while loading and hides only when a completed load returned
    // nothing. In that empty case, with no search active, the retry button is shown as a refresh.
    updatingDelivery=false; deliveryConfiguration.setVisible(!deliveryLoaded || total > 0); retryDelivery.setText("Refresh delivery options"); retryDelivery.setVisible(deliveryLoaded&&total==0&&q.isBlank());
    // Status cases: not loaded shows loading; nothing configured shows a setup hint; options
    // filtered out show no match; otherwise the count, e.g. 1 gives "1 configured delivery area
    // available.".
    deliveryStatus.setText(deliveryLoaded ? count == 0 ? total == 0 ? "No delivery services yet. Configure shipping in Settings, refresh, or use Custom delivery." : "No configured delivery area matches this search. Custom delivery remains available." : count + " configured delivery area" + (count == 1 ? "" : "s") + " available." : "Loading delivery options…"); refresh();
  }
  private void renderPickupChoices() {
    // previous is read before the list is cleared, because setSelectedIndex below runs the pickup
    // listener, which rewrites selectedPickup.
    JsonNode previous=selectedPickup; pickupOptions.removeAllItems(); pickupOptions.addItem(new Choice(null,"Choose a pickup location")); String q=pickupSearch.getText().trim().toLowerCase(); int count=0;
    // The search matches the name or the address-plus-city text. A previously chosen location is
    // reselected by id and config_id.
    for(JsonNode row:pickupData){ String title=row.path("name").asText("Pickup location"); String where=(row.path("address").asText()+" "+row.path("city").asText()).trim(); if(!q.isBlank()&&!title.toLowerCase().contains(q)&&!where.toLowerCase().contains(q)) continue; pickupOptions.addItem(new Choice(row,(where.isBlank()?title:title+" · "+where)+" · "+fee(row,true))); count++; if(same(row,previous)) pickupOptions.setSelectedIndex(pickupOptions.getItemCount()-1);}
    // Refresh is offered only when a completed load returned no locations and no search is active.
    retryPickup.setVisible(pickupLoaded&&pickupData.isEmpty()&&q.isBlank());
    pickupStatus.setText(pickupLoaded ? count == 0 ? "No active pickup locations are available. Configure one in store settings, then refresh." : count + " pickup location" + (count == 1 ? "" : "s") + " available." : "Loading pickup locations…");
  }
  private void applyConfiguredCharge(JsonNode option, boolean pickup) {
    // With nothing selected only the prompt changes; kind and the charge field keep their values.
    if (option == null) { configured.setText(pickup ? "Choose a pickup location." : "Choose a configured option or use custom delivery."); return; }
    // A successful estimate fills the charge unless the cashier overrides it. A failing estimate
    // switches to manual entry and shows the error text as the prompt.
    kind = pickup ? "pickup" : "delivery"; try { BigDecimal value = configuredCharge(option, pickup); configured.setText("Configured charge · " + pos.money(value)); if (!manualCharge.isSelected()) charge.setText(Money.input(value)); } catch (Exception ex) { configured.setText(ex.getMessage() + " Enter the agreed charge."); manualCharge.setSelected(true); charge.setEditable(true); }
  }
  /**
   * Reshapes a pickup row's snake_case cost fields into the camelCase provider form passed to the
   * delivery estimate, with kg fixed as the cost metric.
   */
  private static ObjectNode pickupProvider(JsonNode pickup) { ObjectNode value=Json.MAPPER.createObjectNode(); value.set("id",pickup.path("id")); value.put("name",pickup.path("name").asText("Pickup")); value.set("cost",pickup.path("base_cost")); value.set("costPerMetric",pickup.path("cost_per_metric")); value.set("handlingCost",pickup.path("handling_cost")); value.set("handlingCostMetric",pickup.path("handling_cost_metric")); value.put("costMetric","kg"); return value; }
  private CheckoutDetails details(String referral, boolean claim, JsonNode reward) {
    // No fulfilment means no address, service or pickup, zero charges and an empty charge source.
    if ("none".equals(kind)) return new CheckoutDetails(referral.trim(), null, null, BigDecimal.ZERO, claim, reward, "none", null, BigDecimal.ZERO, "");
    // new BigDecimal throws NumberFormatException on blank or non-numeric text, which the apply
    // action maps to its own message. Scale counts the written decimals, so 10.5 and 10.50 pass
    // while 10.500 fails even though the values are equal.
    BigDecimal finalCharge=new BigDecimal(charge.getText().trim()); if(finalCharge.signum()<0||finalCharge.scale()>2) throw new IllegalArgumentException("Enter a non-negative charge with at most two decimals.");
    // Pickup needs a location. Delivery needs an address with first name, phone and street
    // address; a configured option is not required, because custom delivery leaves it null.
    JsonNode option = "pickup".equals(kind) ? selectedPickup : selectedDelivery; if("pickup".equals(kind)&&option==null) throw new IllegalArgumentException("Choose a pickup location."); JsonNode address="delivery".equals(kind)?addressValue():null; if("delivery".equals(kind)&&(address==null||address.path("first_name").asText().isBlank()||address.path("phone").asText().isBlank()||address.path("address").asText().isBlank())) throw new IllegalArgumentException("Enter the recipient’s first name, phone and street address.");
    // A configured charge that cannot be estimated is recorded as zero rather than blocking the
    // save. Source example: manual ticked with an option chosen gives manual_override, manual
    // ticked with no option gives manual, and manual unticked gives configured.
    BigDecimal configuredCharge; try{configuredCharge=configuredCharge(option,"pickup".equals(kind));}catch(Exception ex){configuredCharge=BigDecimal.ZERO;} String source=manualCharge.isSelected()?(option==null?"manual":"manual_override"):"configured";
    // Service and pickup are stored as enriched copies; custom delivery stores no service.
    JsonNode service = "delivery".equals(kind) && option != null ? enrich(option, configuredCharge, finalCharge, source) : null;
    JsonNode pickup = "pickup".equals(kind) ? enrich(option, configuredCharge, finalCharge, source) : null; return new CheckoutDetails(referral.trim(), address, service, finalCharge, claim, reward, kind, pickup, configuredCharge, source);
  }
  /**
   * Pickup is free unless the row sets has_charges, and delivery is free when free_shipping is
   * set. Otherwise the sale-based estimate is used, which may throw.
   */
  private BigDecimal configuredCharge(JsonNode option, boolean pickup) { if(option==null) return BigDecimal.ZERO; if((pickup&&!option.path("has_charges").asBoolean(false))||(!pickup&&option.path("free_shipping").asBoolean(false))) return BigDecimal.ZERO; return pos.commands.deliveryEstimate(sale,pickup?pickupProvider(option):option); }
  /**
   * Used for list titles. Zero shows as Free, and an estimate that throws becomes a prompt instead
   * of failing the whole list.
   */
  private String fee(JsonNode option,boolean pickup) { try{BigDecimal value=configuredCharge(option,pickup); return value.signum()==0?"Free":pos.money(value);}catch(Exception ex){return "Manual charge needed";}}
  /**
   * durationMin 2 and durationMax 2 give "2 days"; min 1, max 3 with durationMetric hours give
   * "1–3 hours"; both blank give an empty string, which titles skip.
   */
  private static String duration(JsonNode option){String min=option.path("durationMin").asText(),max=option.path("durationMax").asText();if(min.isBlank()&&max.isBlank())return"";return(min.equals(max)||max.isBlank()?min:min+"–"+max)+" "+option.path("durationMetric").asText("days");}
  private static ObjectNode enrich(JsonNode source, BigDecimal configured, BigDecimal finalCharge, String chargeSource) {
    // The deep copy keeps the cached option row unchanged when the charge fields are added.
    ObjectNode value=(ObjectNode)source.deepCopy();
    value.put("configured_charge",configured).put("charge_source",chargeSource).put("final_charge",finalCharge); return value;
  }
  /**
   * Starts from a copy of the selected saved address so its other fields, such as id, survive,
   * then overlays the trimmed inputs. Returns null when both street address and first name are
   * blank, which details() treats as no address.
   */
  private JsonNode addressValue() { ObjectNode value = selectedAddress != null && selectedAddress.isObject() ? (ObjectNode) selectedAddress.deepCopy() : Json.MAPPER.createObjectNode(); addressFields.forEach((k, f) -> value.put(k, f.getText().trim())); return value.path("address").asText().isBlank() && value.path("first_name").asText().isBlank() ? null : value; }
  private void restoreAddress(JsonNode loaded) {
    // Selection priority: an address already selected, then the one saved on the sale, then the
    // row flagged is_default, then the first row. The combo search starts at index 1 to skip the
    // placeholder and runs with updatingAddress set, so the listener does not replace
    // selectedAddress. Rows without config_id match by id alone, because both sides read as empty
    // text.
    if (selectedAddress == null && original.address() != null) selectedAddress = original.address(); if (selectedAddress == null) for (JsonNode row : loaded) if (row.path("is_default").asBoolean(false)) { selectedAddress = row; break; } if (selectedAddress == null && !loaded.isEmpty()) selectedAddress = loaded.path(0); if (selectedAddress != null) { updatingAddress = true; for (int i = 1; i < addresses.getItemCount(); i++) if (same(addresses.getItemAt(i).value(), selectedAddress)) { addresses.setSelectedIndex(i); break; } updatingAddress = false; fillAddress(selectedAddress); }
  }
  /**
   * A missing key fills its input with empty text.
   */
  private void fillAddress(JsonNode value) { if(value==null){addressFields.values().forEach(f->f.setText(""));return;} addressFields.forEach((k,f)->f.setText(value.path(k).asText()));}
  /**
   * Resets to no fulfilment. The charge text becomes 0.00, though details() ignores it for this
   * kind.
   */
  private void clearFulfilment() { kind="none"; selectedAddress=null; selectedDelivery=null; selectedPickup=null; addressSection.setVisible(false); fulfilmentChargePanel.setVisible(false); charge.setText("0.00"); configured.setText("No delivery or pickup will be added to this sale."); manualCharge.setSelected(false); charge.setEditable(false); refresh(); }
  private void focusInvalid() {
    // Outlines the control most likely at fault: the pickup list when no location is chosen, the
    // first-name input when a required address field is blank, and otherwise the charge field.
    JComponent target = "pickup".equals(kind) && selectedPickup == null ? pickupOptions
        : "delivery".equals(kind) && (addressFields.get("first_name").getText().isBlank() || addressFields.get("phone").getText().isBlank() || addressFields.get("address").getText().isBlank()) ? addressFields.get("first_name") : charge;
    target.putClientProperty("JComponent.outline", "error");
    JComponent focus=target;
    // Scrolling and focus wait for a later event so they happen after the banner's layout change.
    SwingUtilities.invokeLater(() -> { focus.scrollRectToVisible(new Rectangle(0, 0, 1, 1)); focus.requestFocusInWindow(); });
  }
  /**
   * Each retry clears its loaded flag so the ensure method will request again.
   */
  private void retryDelivery(){deliveryLoaded=false;ensureDelivery();} private void retryAddresses(){addressLoaded=false;ensureAddresses();} private void retryPickup(){pickupLoaded=false;ensurePickup();} private void refresh(){revalidate();repaint();}
  /**
   * A Swing component has one parent, so the shared panel is removed from its current tab form
   * before it is added to the other. extraConstraints puts both columns in row 0 with equal
   * weight, stretched horizontally and aligned to the top.
   */
  private void moveSupplemental(JPanel supplemental, int tab) { Container current=supplemental.getParent(); if(current!=null) current.remove(supplemental); Theme.add(tab==0?deliveryForm:pickupForm,supplemental); refresh(); } private static GridBagConstraints extraConstraints(int column){GridBagConstraints value=new GridBagConstraints();value.gridx=column;value.gridy=0;value.weightx=1;value.fill=GridBagConstraints.HORIZONTAL;value.anchor=GridBagConstraints.NORTH;return value;}
  /**
   * Waits for a later event so the reset lands after the new choices are laid out.
   */
  private void resetDeliveryScroll(){SwingUtilities.invokeLater(()->{if(deliveryScroll!=null)deliveryScroll.getVerticalScrollBar().setValue(0);});}
  private void scrollToAddress(){SwingUtilities.invokeLater(()->addressSection.scrollRectToVisible(new Rectangle(0,0,1,1)));}
  /**
   * In input() the key doubles as the JSON property name and the component-name suffix.
   * addressTitle shows street and city, or only the street when city is blank.
   */
  private void input(JPanel parent,String key,String caption){JTextField input=new JTextField();input.setName("delivery-"+key);addressFields.put(key,input);field(parent,caption,input);} private static JPanel feedback(JTextArea status, JButton... actions){JPanel row=Theme.panel(new BorderLayout(8,0));row.add(LoadingIndicator.beside(status));JPanel buttons=Theme.panel(new FlowLayout(FlowLayout.RIGHT,6,0));for(JButton action:actions)buttons.add(action);row.add(buttons,BorderLayout.EAST);return row;} private static String addressTitle(JsonNode row){String address=row.path("address").asText("Address"),city=row.path("city").asText();return city.isBlank()?address:address+" · "+city;}
  /**
   * Delivery options are told apart by id and config_id together, and a null on either side never
   * matches.
   */
  private static boolean same(JsonNode a,JsonNode b){return a!=null&&b!=null&&a.path("id").asText().equals(b.path("id").asText())&&a.path("config_id").asText().equals(b.path("config_id").asText());}
  /**
   * Services compare by id only, so every area of one service matches its service entry.
   */
  private static boolean sameService(JsonNode a,JsonNode b){return a!=null&&b!=null&&a.path("id").asText().equals(b.path("id").asText());}
  /**
   * Fixes the height at 40 pixels while letting the width stretch to fill the column.
   */
  private static void field(JPanel parent,String caption,JComponent component){Theme.add(parent,Theme.label(caption,12,Theme.MUTED,true));Theme.gap(parent,5);component.setPreferredSize(new Dimension(400,40));component.setMaximumSize(new Dimension(Integer.MAX_VALUE,40));Theme.add(parent,component);Theme.gap(parent,10);}
}
