/*
 * Lets the cashier attach delivery, pickup or no fulfilment to a sale, together with a referral
 * code and an optional loyalty reward, and hands the resulting CheckoutDetails to the save
 * callback. Delivery options, pickup locations and the customer's saved addresses are fetched
 * through pos.commands only when the matching tab or step is reached; each fetch is guarded by a
 * loading/loaded flag pair and a request counter so that stale replies are dropped. Selection
 * listeners update the shared fields kind, selectedDelivery, selectedPickup, selectedAddress and
 * the charge field. The apply button builds the details with details(), checks them by computing
 * totals on a copy of the sale, and only then calls save.
 */
package com.alnomex.desktop.features.retail.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.retail.model.CheckoutDetails;
import com.alnomex.desktop.features.retail.model.DeliveryOptions;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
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
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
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

/**
 * The finished details leave the editor only through the save consumer when apply succeeds; cancel
 * just runs the back callback.
 */
final class CheckoutDetailsEditor extends JPanel {
  /**
   * Prepended to every localization key built by ui(...), by Validation and by the search
   * placeholders.
   */
  private static final String PREFIX = "retail.checkoutDetailsEditor.";

  private final PosScreen pos;
  private final Sale sale;
  private final Consumer<CheckoutDetails> save;
  /**
   * Snapshot of the sale's details taken at construction. It seeds the form and is the second
   * fallback in restoreAddress.
   */
  private final CheckoutDetails original;
  /**
   * Keyed by the JSON property names (first_name, last_name, phone, address, city, state,
   * landmark). addressValue writes the inputs into JSON under these keys and fillAddress reads
   * them back, so a key here must match the address JSON.
   */
  private final Map<String, JTextField> addressFields = new LinkedHashMap<>();
  private final JComboBox<Choice> addresses = Theme.comboBox();
  private final JComboBox<Choice> deliveryServices = Theme.comboBox();
  private final JComboBox<Choice> deliveryOptions = Theme.comboBox();
  private final JComboBox<Choice> pickupOptions = Theme.comboBox();
  private final JTextField deliverySearch = new JTextField();
  private final JTextField pickupSearch = new JTextField();
  private final JTextField charge = new JTextField();
  /**
   * Status line shared by the delivery options load and the saved addresses load, so whichever
   * finishes last decides what it shows.
   */
  private final JTextArea deliveryStatus =
      LocalizedText.copy(
          ui("deliveryOptionsLoadOnlyWhenThisTabIsOpened"), 12, Theme.MUTED, false);
  private final JTextArea pickupStatus =
      LocalizedText.copy(ui("pickupLocationsLoadOnlyWhenThisTabIsOpened"), 12, Theme.MUTED, false);
  private final JLabel configured = Theme.label("", 12, Theme.MUTED, true);
  private final JCheckBox manualCharge =
      LocalizedText.text(new JCheckBox(), ui("enterADifferentCharge"));
  private final JPanel deliveryConfiguration = Theme.column();
  private final JPanel addressSection = Theme.column();
  private final JPanel fulfilmentChargePanel = Theme.column();
  private final JPanel deliveryForm = Theme.column();
  private final JPanel pickupForm = Theme.column();
  private final JButton retryDelivery =
      LocalizedText.action(
          ui("retryDeliveryOptions"), "retryDeliveryOptions", false, this::retryDelivery);
  private final JButton retryAddress =
      LocalizedText.action(
          ui("retrySavedAddresses"), "retryDeliveryAddresses", false, this::retryAddresses);
  private final JButton retryPickup =
      LocalizedText.action(
          ui("retryPickupLocations"), "retryPickupOptions", false, this::retryPickup);

  /**
   * Empty arrays until a load succeeds, so rendering before then iterates nothing.
   */
  private JsonNode deliveryData = Json.MAPPER.createArrayNode();
  private JsonNode pickupData = Json.MAPPER.createArrayNode();
  private JScrollPane deliveryScroll;
  private JsonNode selectedAddress;
  private JsonNode selectedDelivery;
  private JsonNode selectedPickup;
  /**
   * One of "none", "delivery" or "pickup". It starts from the original details and changes when an
   * option is applied, custom delivery is chosen or fulfilment is cleared. details() and
   * focusInvalid branch on it.
   */
  private String kind;
  /**
   * Each loading/loaded pair makes ensure* a no-op while a request is in flight or after data has
   * arrived; the retry actions clear the loaded flag to force another fetch.
   */
  private boolean deliveryLoading;
  private boolean deliveryLoaded;
  private boolean addressLoading;
  private boolean addressLoaded;
  private boolean pickupLoading;
  private boolean pickupLoaded;
  /**
   * True while a combo is being refilled in code, so its action listener ignores the events the
   * refill fires.
   */
  private boolean updatingDelivery;
  private boolean updatingAddress;
  /**
   * Incremented for each new request; a reply is applied only if its captured number still equals
   * the counter.
   */
  private int deliveryRequest;
  private int addressRequest;
  private int pickupRequest;

  CheckoutDetailsEditor(PosScreen pos, Sale sale, Consumer<CheckoutDetails> save, Runnable back) {
    super(new BorderLayout(0, 8));
    this.pos = pos;
    this.sale = sale;
    this.save = save;
    original = sale.checkoutDetails;
    // Copied so that choosing or clearing fulfilment changes only this editor until apply
    // succeeds.
    kind = original.fulfillmentKind();
    setOpaque(false);
    setName("checkoutDetailsEditor");

    JPanel heading = Theme.panel(new BorderLayout(12, 0));
    heading.setName("checkoutDetailsHeader");
    heading.add(
        LocalizedText.label(
            "retail.checkoutDetailsEditor.chooseDeliveryOrPickup", 16, Theme.INK, true));
    // The label tells the cashier whether there is existing fulfilment to remove.
    JButton none =
        LocalizedText.action(
            ui("none".equals(kind) ? "noFulfilment" : "removeFulfilment"),
            "clearFulfilment",
            false,
            this::clearFulfilment);
    none.setPreferredSize(new Dimension(160, 40));
    heading.add(none, BorderLayout.EAST);
    add(heading, BorderLayout.NORTH);

    JTabbedPane tabs = new JTabbedPane();
    tabs.setName("fulfilmentTypes");
    tabs.putClientProperty("JTabbedPane.tabHeight", 40);
    tabs.setFont(Theme.font(13, true));
    tabs.addTab("", deliveryPanel());
    tabs.addTab("", pickupPanel());

    // Tab index 1 is pickup; the delivery tab at index 0 is selected by default.
    if ("pickup".equals(kind)) {
      tabs.setSelectedIndex(1);
    }

    JPanel extras = Theme.panel(new GridBagLayout());
    addCharge(fulfilmentChargePanel);
    // The charge block is hidden when the sale has no fulfilment yet and is shown once an option
    // or custom delivery is chosen.
    fulfilmentChargePanel.setVisible(!"none".equals(kind));
    JPanel saleExtras = Theme.column();
    JTextField referral = new JTextField(original.referralCode());
    referral.setName("checkoutReferral");
    field(saleExtras, ui("referralCodeOptional"), referral);
    // Customer info is read synchronously while building the editor. Its reward is used when it is
    // a JSON object; otherwise the reward saved in the original details is kept.
    JsonNode customer = pos.commands.customerInfo(sale.customerId);
    JsonNode reward = customer.path("reward");
    if (!reward.isObject()) reward = original.reward();
    // Effectively final copy that the apply lambda captures.
    JsonNode availableReward = reward;
    JCheckBox claim =
        LocalizedText.text(new JCheckBox(), ui("applyAvailableLoyaltyReward"));
    claim.setName("checkoutClaimReward");
    claim.setOpaque(false);
    claim.setSelected(original.claimReward());
    // The claim box appears only when some reward object is available, so claimReward can only be
    // switched on with a reward present.
    claim.setVisible(availableReward != null && availableReward.isObject());
    Theme.add(saleExtras, claim);

    GridBagConstraints left = extraConstraints(0);
    GridBagConstraints right = extraConstraints(1);
    left.insets = new Insets(0, 0, 0, 8);
    right.insets = new Insets(0, 8, 0, 0);
    extras.add(fulfilmentChargePanel, left);
    extras.add(saleExtras, right);

    JTextArea message = WorkspaceUi.copy("", 12, Theme.color(ColorToken.DANGER));
    message.setName("checkoutDetailsMessage");
    message.setRows(1);
    Theme.Rounded messageRow =
        new Theme.Rounded(
            ColorToken.DANGER_BACKGROUND, ColorToken.DANGER_BORDER, 10);
    messageRow.setName("checkoutDetailsIssueBanner");
    messageRow.setLayout(new BorderLayout());
    messageRow.setBorder(BorderFactory.createEmptyBorder(4, 10, 2, 10));
    messageRow.add(LoadingIndicator.beside(message));
    messageRow.setVisible(false);
    // Any edit dismisses the previous error: it empties the banner and removes the error outline
    // that focusInvalid put on a control.
    Runnable clearValidation =
        () -> {
          set(message, UiText.literal(""));
          messageRow.setVisible(false);
          for (JComponent control :
              new JComponent[] {
                addresses, deliveryServices, deliveryOptions, pickupOptions, charge
              }) {
            control.putClientProperty("JComponent.outline", null);
          }
          addressFields
              .values()
              .forEach(input -> input.putClientProperty("JComponent.outline", null));
        };

    for (JComboBox<?> combo : new JComboBox[] {addresses, deliveryServices, deliveryOptions, pickupOptions}) {
      combo.addActionListener(e -> clearValidation.run());
    }
    manualCharge.addActionListener(e -> clearValidation.run());
    charge.getDocument().addDocumentListener(WorkspaceUi.listener(clearValidation));
    referral.getDocument().addDocumentListener(WorkspaceUi.listener(clearValidation));
    // These address fields already exist because deliveryPanel() ran when the tabs were built
    // above; a field added later would not get this listener.
    addressFields
        .values()
        .forEach(input -> input.getDocument().addDocumentListener(WorkspaceUi.listener(clearValidation)));

    JPanel supplemental = Theme.column();
    supplemental.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
    Theme.add(supplemental, extras);
    // The charge and referral block is a single component, and a Swing component has one parent,
    // so it is moved into whichever tab's form is showing, now and on every tab change.
    moveSupplemental(supplemental, tabs.getSelectedIndex());
    tabs.addChangeListener(
        e -> {
          clearValidation.run();
          moveSupplemental(supplemental, tabs.getSelectedIndex());
          // Switching tabs starts the lazy load for that tab; the loaded and loading flags make
          // repeat switches cheap.
          if (tabs.getSelectedIndex() == 0) ensureDelivery();
          else ensurePickup();
        });

    JPanel body = Theme.panel(new BorderLayout(0, 6));
    body.setName("checkoutDetailsBody");
    body.add(tabs);
    add(body);
    JPanel south = Theme.panel(new BorderLayout(0, 6));
    south.setName("checkoutDetailsActions");
    south.setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.color(ColorToken.POS_FOOTER_EDGE)),
            BorderFactory.createEmptyBorder(6, 0, 0, 0)));
    south.add(messageRow, BorderLayout.NORTH);
    JPanel actions = Theme.panel(new GridLayout(1, 2, 10, 0));
    JButton cancel =
        LocalizedText.action(ui("cancel"), "cancelCheckoutDetails", false, back);
    JButton apply =
        LocalizedText.action(
            ui("applyToSale"),
            "applyCheckoutDetails",
            true,
            () -> {
              try {
                // details() throws Validation for missing or bad input. Totals are then computed
                // on a copy, so a failure there is reported without touching the live sale, and
                // save runs only if both steps pass.
                CheckoutDetails details = details(referral.getText(), claim.isSelected(), availableReward);
                Sale checked = sale.copy();
                checked.checkoutDetails = details;
                checked.totals(true, pos.sellingRate());
                save.accept(details);
              } catch (Exception ex) {
                set(
                    message,
                    ex instanceof NumberFormatException
                        ? ui("enterAValidChargeWithAtMostTwoDecimals")
                        : problem(ex));
                messageRow.setVisible(true);
                focusInvalid();
                revalidate();
              }
            });
    cancel.setPreferredSize(new Dimension(200, 42));
    apply.setPreferredSize(new Dimension(200, 42));
    actions.add(cancel);
    actions.add(apply);
    south.add(actions);
    add(south, BorderLayout.SOUTH);
    // Seeds selections and charge from the original details; for pickup the address stays unset
    // because details() ignores it.
    if ("pickup".equals(kind)) {
      selectedPickup = original.pickupLocation();
      charge.setText(Money.input(original.deliveryCharge()));
    } else if ("delivery".equals(kind)) {
      selectedAddress = original.address();
      selectedDelivery = original.deliveryService();
      fillAddress(selectedAddress);
      charge.setText(Money.input(original.deliveryCharge()));
    }
    // A saved fulfilment without a configured option, such as custom delivery, is treated as
    // manual. Either manual source ticks the box and unlocks the charge field so the saved amount
    // is kept rather than recomputed.
    if ("pickup".equals(kind) || "delivery".equals(kind)) {
      JsonNode saved = "pickup".equals(kind) ? selectedPickup : selectedDelivery;
      String source = saved == null ? "manual" : original.chargeSource();
      if ("manual".equals(source) || "manual_override".equals(source)) {
        manualCharge.setSelected(true);
        charge.setEditable(true);
      }
    }

    // The tabs were added with empty titles; this callback, registered with LocalizedText under
    // the given key, sets them from keys and repaints the combos, whose items render their UiText
    // through Choice.toString.
    LocalizedText.bind(
        this,
        "checkout-details-tabs",
        () -> {
          tabs.setTitleAt(0, ui("delivery").render());
          tabs.setTitleAt(1, ui("pickup").render());
          addresses.repaint(); deliveryServices.repaint(); deliveryOptions.repaint(); pickupOptions.repaint();
          tabs.revalidate();
          tabs.repaint();
        });

    // The first load is deferred until after construction. On the delivery tab, saved addresses
    // are also fetched when the sale already has delivery.
    SwingUtilities.invokeLater(
        () -> {
          if (tabs.getSelectedIndex() == 0) {
            ensureDelivery();
            if ("delivery".equals(kind)) ensureAddresses();
          } else {
            ensurePickup();
          }
        });
  }

  private JComponent deliveryPanel() {
    JPanel form = deliveryForm;
    form.setName("deliveryTouchForm");
    form.setBorder(Theme.pad(10, 8));
    WorkspaceUi.reserveTouchScrollLane(form);

    deliverySearch.setName("deliverySearch");
    LocalizedText.placeholder(deliverySearch, PREFIX + "searchDeliveryServicesOrAreas");
    // Enter in the search box loads the options on first use and afterwards only re-filters the
    // loaded data.
    deliverySearch.addActionListener(
        e -> {
          if (!deliveryLoaded) ensureDelivery();
          else renderDeliveryChoices();
        });
    field(deliveryConfiguration, ui("searchConfiguredDelivery"), deliverySearch);

    deliveryServices.setName("checkoutDeliveryService");
    deliveryServices.addActionListener(
        e -> {
          // A cashier's service change narrows the area list; refills done in code are skipped
          // through updatingDelivery.
          if (!updatingDelivery) renderDeliveryAreas();
        });
    field(deliveryConfiguration, ui("logisticsService"), deliveryServices);

    deliveryOptions.setName("checkoutDeliveryOption");
    deliveryOptions.addActionListener(
        e -> {
          if (updatingDelivery) return;
          Choice choice = (Choice) deliveryOptions.getSelectedItem();
          selectedDelivery = choice == null ? null : choice.value();
          // A non-null option also sets kind to "delivery" and may recompute the charge.
          applyConfiguredCharge(selectedDelivery, false);
          // The address form is revealed only after an area is chosen, and the view scrolls to it.
          addressSection.setVisible(selectedDelivery != null);
          if (selectedDelivery != null) {
            fulfilmentChargePanel.setVisible(true);
            ensureAddresses();
            scrollToAddress();
          }
          refresh();
        });
    field(deliveryConfiguration, ui("deliveryArea"), deliveryOptions);
    Theme.add(form, deliveryConfiguration);
    JButton custom =
        LocalizedText.action(
            ui("useCustomDelivery"),
            "customDelivery",
            false,
            () -> {
              // Custom delivery has no configured option, so the charge must be typed; details()
              // then records the source as "manual" and saves no service object.
              selectedDelivery = null;
              kind = "delivery";
              manualCharge.setSelected(true);
              set(
                  configured,
                  ui("customDeliveryEnterTheAgreedChargeIncluding0ForFree"));
              charge.setEditable(true);
              fulfilmentChargePanel.setVisible(true);
              addressSection.setVisible(true);
              ensureAddresses();
              scrollToAddress();
              refresh();
            });
    Theme.add(form, custom);
    Theme.gap(form, 8);
    retryDelivery.setVisible(false);
    retryAddress.setVisible(false);
    Theme.add(form, feedback(deliveryStatus, retryDelivery, retryAddress));

    Theme.gap(form, 10);
    Theme.add(addressSection, LocalizedText.label("retail.checkoutDetailsEditor.deliveryAddress", 16, Theme.INK, true));
    Theme.gap(addressSection, 8);
    addresses.setName("checkoutAddress");
    // Index 0 is a placeholder whose value is null; restoreAddress starts matching at index 1 to
    // skip it.
    addresses.addItem(new Choice(null, ui("enterADeliveryAddress")));
    addresses.addActionListener(
        e -> {
          if (updatingAddress) return;
          Choice choice = (Choice) addresses.getSelectedItem();
          selectedAddress = choice == null ? null : choice.value();
          // Choosing the placeholder sets selectedAddress to null and empties the address fields.
          fillAddress(selectedAddress);
        });
    field(addressSection, ui("deliverTo"), addresses);
    JPanel names = Theme.panel(new GridLayout(1, 2, 10, 0));
    JPanel first = Theme.column();
    JPanel last = Theme.column();
    input(first, "first_name", "firstName");
    input(last, "last_name", "lastName");
    names.add(first);
    names.add(last);
    Theme.add(addressSection, names);
    input(addressSection, "phone", "phone");
    input(addressSection, "address", "streetAddress");
    JPanel place = Theme.panel(new GridLayout(1, 2, 10, 0));
    JPanel city = Theme.column();
    JPanel region = Theme.column();
    input(city, "city", "city");
    input(region, "state", "stateRegion");
    place.add(city);
    place.add(region);
    Theme.add(addressSection, place);
    input(addressSection, "landmark", "landmarkOptional");
    // Visible from the start only when the sale already has delivery; otherwise an area choice or
    // custom delivery reveals it.
    addressSection.setVisible("delivery".equals(kind));
    Theme.add(form, addressSection);

    JPanel holder = new WorkspaceUi.WidthPanel();
    holder.add(form, BorderLayout.NORTH);
    // Kept in a field so resetDeliveryScroll can return this tab to the top after a load.
    deliveryScroll = Theme.scroll(holder);
    return deliveryScroll;
  }

  private JComponent pickupPanel() {
    JPanel form = pickupForm;
    form.setName("pickupTouchForm");
    form.setBorder(Theme.pad(10, 8));
    WorkspaceUi.reserveTouchScrollLane(form);
    pickupSearch.setName("pickupSearch");
    LocalizedText.placeholder(pickupSearch, PREFIX + "searchPickupLocations");
    pickupSearch.addActionListener(
        e -> {
          if (!pickupLoaded) ensurePickup();
          else renderPickupChoices();
        });
    field(form, ui("searchPickupLocations"), pickupSearch);

    pickupOptions.setName("checkoutPickupOption");
    pickupOptions.addActionListener(
        e -> {
          // A null selection, such as the placeholder, clears selectedPickup and shows the
          // choose-a-location prompt instead of a charge.
          Choice choice = (Choice) pickupOptions.getSelectedItem();
          selectedPickup = choice == null ? null : choice.value();
          // A non-null location also sets kind to "pickup".
          applyConfiguredCharge(selectedPickup, true);
          if (selectedPickup != null) {
            fulfilmentChargePanel.setVisible(true);
          }
          refresh();
        });
    field(form, ui("pickupLocation"), pickupOptions);
    retryPickup.setVisible(false);
    Theme.add(form, feedback(pickupStatus, retryPickup));
    JPanel holder = new WorkspaceUi.WidthPanel();
    holder.add(form, BorderLayout.NORTH);
    return Theme.scroll(holder);
  }

  private void addCharge(JPanel form) {
    configured.setName("configuredFulfilmentCharge");
    Theme.add(form, configured);
    Theme.gap(form, 6);
    manualCharge.setName("manualFulfilmentCharge");
    manualCharge.setOpaque(false);
    // Ticking the box unlocks and selects the charge for typing; unticking restores the configured
    // charge for the current kind's option.
    manualCharge.addActionListener(
        e -> {
          charge.setEditable(manualCharge.isSelected());
          if (manualCharge.isSelected()) {
            charge.requestFocusInWindow();
            charge.selectAll();
          } else {
            applyConfiguredCharge("pickup".equals(kind) ? selectedPickup : selectedDelivery, "pickup".equals(kind));
          }
        });
    Theme.add(form, manualCharge);
    Theme.gap(form, 6);
    charge.setName("checkoutDeliveryCharge");
    // Read-only until a manual charge is chosen or the configured charge cannot be worked out.
    charge.setEditable(false);
    // The caption shows the store currency's symbol next to the final charge.
    field(form, ui("finalCharge", Map.of("value1", Money.symbol(pos.store.currency()))), charge);
  }

  private void ensureDelivery() {
    // Returns at once if the data is loaded or a request is in flight; retryDelivery clears
    // deliveryLoaded to force a refetch.
    if (deliveryLoaded || deliveryLoading) return;
    deliveryLoading = true;
    deliveryConfiguration.setVisible(true);
    LocalizedText.text(retryDelivery, ui("retryDeliveryOptions"));
    retryDelivery.setVisible(false);
    set(deliveryStatus, ui("loadingDeliveryOptions"));
    // The request number is captured here and compared in both callbacks, which also require this
    // editor to still be pos's current one.
    int request = ++deliveryRequest;
    WorkspaceUi.background(
        deliveryStatus,
        pos.commands::loadDeliveryOptions,
        data -> {
          // Ignore results of superseded requests or of an editor that is no longer shown.
          if (request != deliveryRequest || !pos.isCurrent(this)) return;
          // Clearing loading and setting loaded before rendering lets renderDeliveryChoices show
          // counts instead of the loading text.
          deliveryLoading = false;
          deliveryLoaded = true;
          deliveryData = data;
          renderDeliveryChoices();
          resetDeliveryScroll();
        },
        ex -> {
          if (request != deliveryRequest || !pos.isCurrent(this)) return;
          deliveryLoading = false;
          // On failure the configured pickers are hidden, but the custom delivery button stays
          // usable.
          deliveryConfiguration.setVisible(false);
          LocalizedText.text(retryDelivery, ui("retryDeliveryOptions"));
          retryDelivery.setVisible(true);
          set(
              deliveryStatus,
              ui(
                  "deliveryOptionsCouldNotBeLoadedCustomDeliveryRemainsAvailable",
                  Map.of(
                      "value1",
                      Objects.requireNonNullElse(ex.getMessage(), ""))));
          refresh();
          resetDeliveryScroll();
          // Called after the message is shown; pos decides whether the error means the session has
          // expired.
          pos.handleExpired(ex);
        });
  }

  private void ensureAddresses() {
    // Showing the section and refreshing happen even when addresses are already loaded, because
    // callers use this method to reveal the address form.
    addressSection.setVisible(true);
    refresh();
    if (addressLoaded || addressLoading) {
      return;
    }
    // A sale without a customer has no saved addresses, so the list is marked loaded without a
    // request and the address is typed by hand.
    if (sale.customerId.isBlank()) {
      addressLoaded = true;
      return;
    }
    // Snapshot of whatever is typed at the time the request starts; if non-null it is restored on
    // success instead of choosing a saved address.
    JsonNode typed = addressValue();
    addressLoading = true;
    retryAddress.setVisible(false);
    int request = ++addressRequest;
    set(deliveryStatus, ui("loadingSavedDeliveryAddresses"));
    WorkspaceUi.background(
        deliveryStatus,
        () -> pos.commands.loadCustomerAddresses(sale.customerId),
        data -> {
          if (request != addressRequest || !pos.isCurrent(this)) return;
          addressLoading = false;
          addressLoaded = true;
          // Suppresses the address listener while the list is refilled so selectedAddress is not
          // overwritten by the intermediate selection events.
          updatingAddress = true;
          addresses.removeAllItems();
          addresses.addItem(new Choice(null, ui("enterADeliveryAddress")));
          for (JsonNode row : data) addresses.addItem(new Choice(row, addressTitle(row)));
          updatingAddress = false;
          if (typed != null) {
            selectedAddress = typed;
            fillAddress(typed);
          } else restoreAddress(data);
          set(
              deliveryStatus,
              data.isEmpty()
                  ? ui("noSavedAddressWasFoundEnterThisDeliveryAddressBelow")
                  : ui(
                      "savedAddressAvailable",
                      Map.of(
                          "value1",
                          data.size(),
                          "value2",
                          data.size() == 1 ? "" : ui("es"))));
          refresh();
        },
        ex -> {
          if (request != addressRequest || !pos.isCurrent(this)) return;
          addressLoading = false;
          retryAddress.setVisible(true);
          set(
              deliveryStatus,
              ui(
                  "savedAddressesCouldNotBeLoadedYouCanEnterOne",
                  Map.of(
                      "value1",
                      Objects.requireNonNullElse(ex.getMessage(), ""))));
          refresh();
          pos.handleExpired(ex);
        });
  }

  private void ensurePickup() {
    // Same guard and request numbering as ensureDelivery, using the pickup flags and counter.
    if (pickupLoaded || pickupLoading) return;
    pickupLoading = true;
    retryPickup.setVisible(false);
    set(pickupStatus, ui("loadingPickupLocations"));
    int request = ++pickupRequest;
    WorkspaceUi.background(
        pickupStatus,
        pos.commands::loadPickupOptions,
        data -> {
          if (request != pickupRequest || !pos.isCurrent(this)) return;
          pickupLoading = false;
          pickupLoaded = true;
          pickupData = data;
          renderPickupChoices();
        },
        ex -> {
          if (request != pickupRequest || !pos.isCurrent(this)) return;
          pickupLoading = false;
          retryPickup.setVisible(true);
          set(
              pickupStatus,
              ui(
                  "pickupLocationsCouldNotBeLoadedCustomDeliveryRemainsAvailable",
                  Map.of(
                      "value1",
                      Objects.requireNonNullElse(ex.getMessage(), ""))));
          refresh();
          pos.handleExpired(ex);
        });
  }

  private void renderDeliveryChoices() {
    updatingDelivery = true;
    // Remembered so the same service can be reselected after the list is filtered by the search
    // text.
    Choice previousService = (Choice) deliveryServices.getSelectedItem();
    deliveryServices.removeAllItems();
    LinkedHashMap<String, String> services = new LinkedHashMap<>();
    String q = deliverySearch.getText().trim().toLowerCase();
    // The rows come from DeliveryOptions.forAddress called with a null address.
    for (JsonNode option : DeliveryOptions.forAddress(deliveryData, null)) {
      String searchable =
          (option.path("name").asText() + " " + option.path("coverage").asText()).toLowerCase();
      // Case-insensitive match of the query against name plus coverage; a blank query keeps every
      // row.
      if (!q.isBlank() && !searchable.contains(q)) continue;
      // Services are deduplicated by id in first-seen order, and the first row's service_name
      // names the service. Rows with ids A, A, B give two entries, A then B.
      services.putIfAbsent(
          option.path("id").asText(), option.path("service_name").asText(ui("deliveryService").render()));
    }
    services.forEach(
        (id, name) ->
            deliveryServices.addItem(new Choice(Json.MAPPER.createObjectNode().put("id", id), name)));
    if (previousService != null) {
      for (int i = 0; i < deliveryServices.getItemCount(); i++) {
        if (sameService(deliveryServices.getItemAt(i).value(), previousService.value()))
          deliveryServices.setSelectedIndex(i);
      }
    }
    // Cleared before renderDeliveryAreas, which sets and clears the flag itself.
    updatingDelivery = false;
    renderDeliveryAreas();
  }

  private void renderDeliveryAreas() {
    updatingDelivery = true;
    // The current area is reselected after the rebuild if a row with the same id and config_id is
    // still listed.
    JsonNode previous = selectedDelivery;
    deliveryOptions.removeAllItems();
    deliveryOptions.addItem(new Choice(null, ui("chooseAConfiguredArea")));
    Choice service = (Choice) deliveryServices.getSelectedItem();
    String q = deliverySearch.getText().trim().toLowerCase();
    int count = 0;
    // total counts every configured row; count below counts only the rows that pass the service
    // and search filters.
    int total = DeliveryOptions.forAddress(deliveryData, null).size();
    for (JsonNode option : DeliveryOptions.forAddress(deliveryData, null)) {
      String searchable =
          (option.path("name").asText() + " " + option.path("coverage").asText()).toLowerCase();
      if (service != null && !sameService(option, service.value())) continue;
      if (!q.isBlank() && !searchable.contains(q)) continue;
      String duration = duration(option);
      // Title example: area_title "North", blank coverage and duration "2 days" give "North · 2
      // days · " followed by the fee text.
      String title =
          option.path("area_title").asText(ui("deliveryArea").render())
              + (option.path("coverage").asText().isBlank()
                  ? ""
                  : " · " + option.path("coverage").asText())
              + (duration.isBlank() ? "" : " · " + duration)
              + " · "
              + fee(option, false);
      deliveryOptions.addItem(new Choice(option, title));
      count++;
      // Selecting here happens while updatingDelivery is true, so the area listener does not rerun
      // and selectedDelivery keeps its value.
      if (same(option, previous)) deliveryOptions.setSelectedIndex(deliveryOptions.getItemCount() - 1);
    }
    updatingDelivery = false;
    // The pickers are hidden only after a load that returned no rows at all.
    deliveryConfiguration.setVisible(!deliveryLoaded || total > 0);
    LocalizedText.text(retryDelivery, ui("refreshDeliveryOptions"));
    // With nothing configured and no search text, the retry button becomes a refresh button.
    retryDelivery.setVisible(deliveryLoaded && total == 0 && q.isBlank());
    set(
        deliveryStatus,
        !deliveryLoaded
            ? ui("loadingDeliveryOptions")
            : count == 0
                ? total == 0
                    ? ui("noDeliveryServicesYetConfigureShippingInSettingsRefreshOr")
                    : ui("noConfiguredDeliveryAreaMatchesThisSearchCustomDeliveryRemains")
                : ui(
                    "configuredDeliveryAreaAvailable",
                    Map.of(
                        "value1",
                        count,
                        "value2",
                        count == 1 ? "" : ui("s"))));
    refresh();
  }

  private void renderPickupChoices() {
    // Reselects the previous location by id and config_id, as for delivery areas.
    JsonNode previous = selectedPickup;
    pickupOptions.removeAllItems();
    pickupOptions.addItem(new Choice(null, ui("chooseAPickupLocation")));
    String q = pickupSearch.getText().trim().toLowerCase();
    int count = 0;
    for (JsonNode row : pickupData) {
      String title = row.path("name").asText(ui("pickupLocation").render());
      // The location text is address and city joined and trimmed, and the query may match either
      // it or the name.
      String where = (row.path("address").asText() + " " + row.path("city").asText()).trim();
      if (!q.isBlank() && !title.toLowerCase().contains(q) && !where.toLowerCase().contains(q)) continue;
      pickupOptions.addItem(new Choice(row, (where.isBlank() ? title : title + " · " + where) + " · " + fee(row, true)));
      count++;
      if (same(row, previous)) pickupOptions.setSelectedIndex(pickupOptions.getItemCount() - 1);
    }
    // Retry is offered only when a finished load returned nothing and no search is active.
    retryPickup.setVisible(pickupLoaded && pickupData.isEmpty() && q.isBlank());
    set(
        pickupStatus,
        !pickupLoaded
            ? ui("loadingPickupLocations")
            : count == 0
                ? ui("noActivePickupLocationsAreAvailableConfigureOneInStore")
                : ui(
                    "pickupLocationAvailable",
                    Map.of(
                        "value1",
                        count,
                        "value2",
                        count == 1 ? "" : ui("s"))));
  }

  private void applyConfiguredCharge(JsonNode option, boolean pickup) {
    // With no option only the prompt changes; kind and the charge field keep their values.
    if (option == null) {
      set(
          configured,
          ui(
              pickup
                  ? "chooseAPickupLocation.c7d96e86"
                  : "chooseAConfiguredOptionOrUseCustomDelivery"));
      return;
    }
    // Applying a real option switches the fulfilment type to match it.
    kind = pickup ? "pickup" : "delivery";
    try {
      BigDecimal value = configuredCharge(option, pickup);
      set(configured, ui("configuredCharge", Map.of("value1", pos.money(value))));
      // A charge typed in manual mode is never overwritten by the configured amount.
      if (!manualCharge.isSelected()) charge.setText(Money.input(value));
    } catch (Exception ex) {
      set(
          configured,
          ui(
              "enterTheAgreedCharge",
              Map.of(
                  "value1",
                  Objects.requireNonNullElse(ex.getMessage(), ""))));
      // When the estimate fails the cashier must type the charge, so manual mode is forced on.
      manualCharge.setSelected(true);
      charge.setEditable(true);
    }
  }

  /**
   * Copies a pickup location's cost fields into the provider shape passed to deliveryEstimate,
   * under camelCase keys, with the cost metric fixed to "kg".
   */
  private static ObjectNode pickupProvider(JsonNode pickup) {
    ObjectNode value = Json.MAPPER.createObjectNode();
    value.set("id", pickup.path("id"));
    value.put("name", pickup.path("name").asText(ui("pickup").render()));
    value.set("cost", pickup.path("base_cost"));
    value.set("costPerMetric", pickup.path("cost_per_metric"));
    value.set("handlingCost", pickup.path("handling_cost"));
    value.set("handlingCostMetric", pickup.path("handling_cost_metric"));
    value.put("costMetric", "kg");
    return value;
  }

  private CheckoutDetails details(String referral, boolean claim, JsonNode reward) {
    // No fulfilment: zero charges, no address, service or pickup, and an empty charge source.
    if ("none".equals(kind))
      return new CheckoutDetails(referral.trim(), null, null, BigDecimal.ZERO, claim, reward, "none", null, BigDecimal.ZERO, "");
    // Throws NumberFormatException for blank or non-numeric text, which the apply handler turns
    // into the charge message.
    BigDecimal finalCharge = new BigDecimal(charge.getText().trim());
    // "12.50" (scale 2) passes; "12.505" (scale 3) and "-1" are rejected.
    if (finalCharge.signum() < 0 || finalCharge.scale() > 2) {
      throw new Validation("enterANonNegativeChargeWithAtMostTwoDecimals");
    }
    // Pickup requires a chosen location; delivery may have none, which is custom delivery.
    JsonNode option = "pickup".equals(kind) ? selectedPickup : selectedDelivery;
    if ("pickup".equals(kind) && option == null) {
      throw new Validation("chooseAPickupLocation.c7d96e86");
    }
    JsonNode address = "delivery".equals(kind) ? addressValue() : null;
    // Delivery needs at least a first name, a phone and a street address; addressValue returns
    // null when both name and street are blank.
    if ("delivery".equals(kind) && (address == null
        || address.path("first_name").asText().isBlank()
        || address.path("phone").asText().isBlank()
        || address.path("address").asText().isBlank())) {
      throw new Validation("enterTheRecipientSFirstNamePhoneAndStreetAddress");
    }
    BigDecimal configuredCharge;
    // An estimate failure counts as a configured charge of zero, so a manually entered charge can
    // still be saved.
    try {
      configuredCharge = configuredCharge(option, "pickup".equals(kind));
    } catch (Exception ex) {
      configuredCharge = BigDecimal.ZERO;
    }
    // Manual with no option is "manual" (custom delivery), manual with an option is
    // "manual_override", otherwise "configured".
    String source =
        manualCharge.isSelected()
            ? option == null ? "manual" : "manual_override"
            : "configured";
    // Custom delivery saves no service object.
    JsonNode service =
        "delivery".equals(kind) && option != null
            ? enrich(option, configuredCharge, finalCharge, source)
            : null;
    JsonNode pickup =
        "pickup".equals(kind) ? enrich(option, configuredCharge, finalCharge, source) : null;
    return new CheckoutDetails(
        referral.trim(), address, service, finalCharge, claim, reward, kind, pickup, configuredCharge, source);
  }

  /**
   * Zero when there is no option, for a pickup location without has_charges true, or for a
   * delivery option flagged free_shipping; otherwise the amount is estimated for this sale.
   * Estimation errors reach the caller.
   */
  private BigDecimal configuredCharge(JsonNode option, boolean pickup) {
    if (option == null) return BigDecimal.ZERO;
    if ((pickup && !option.path("has_charges").asBoolean(false))
        || (!pickup && option.path("free_shipping").asBoolean(false)))
      return BigDecimal.ZERO;
    return pos.commands.deliveryEstimate(sale, pickup ? pickupProvider(option) : option);
  }

  /**
   * A zero charge is labelled free, and a failed estimate asks for a manual charge instead of
   * failing the whole list.
   */
  private String fee(JsonNode option, boolean pickup) {
    try {
      BigDecimal value = configuredCharge(option, pickup);
      return value.signum() == 0 ? ui("free").render() : pos.money(value);
    } catch (Exception ex) {
      return ui("manualChargeNeeded").render();
    }
  }

  /**
   * min "1" and max "3" give "1–3" plus the metric, which defaults to the days text; equal values
   * or a blank max show min alone.
   */
  private static String duration(JsonNode option) {
    String min = option.path("durationMin").asText();
    String max = option.path("durationMax").asText();
    if (min.isBlank() && max.isBlank()) return "";
    return (min.equals(max) || max.isBlank() ? min : min + "–" + max)
        + " "
        + option.path("durationMetric").asText(ui("days").render());
  }

  /**
   * Works on a deep copy so the rows held in deliveryData or pickupData are not changed; the cast
   * requires the option to be a JSON object.
   */
  private static ObjectNode enrich(
      JsonNode source, BigDecimal configured, BigDecimal finalCharge, String chargeSource) {
    ObjectNode value = (ObjectNode) source.deepCopy();
    value
        .put("configured_charge", configured)
        .put("charge_source", chargeSource)
        .put("final_charge", finalCharge);
    return value;
  }

  /**
   * Starts from a copy of the chosen saved address so its other properties are kept, then
   * overwrites the form keys with the trimmed text. Typing only a phone still gives null, since
   * street and first name are both blank.
   */
  private JsonNode addressValue() {
    ObjectNode value =
        selectedAddress != null && selectedAddress.isObject()
            ? (ObjectNode) selectedAddress.deepCopy()
            : Json.MAPPER.createObjectNode();
    addressFields.forEach((key, input) -> value.put(key, input.getText().trim()));
    return value.path("address").asText().isBlank() && value.path("first_name").asText().isBlank()
        ? null
        : value;
  }

  /**
   * Fallback order: the current selection, then the original details' address, then a row flagged
   * is_default, then the first row.
   */
  private void restoreAddress(JsonNode loaded) {
    if (selectedAddress == null && original.address() != null) selectedAddress = original.address();
    if (selectedAddress == null) {
      for (JsonNode row : loaded) if (row.path("is_default").asBoolean(false)) {
        selectedAddress = row; break;
      }
    }
    if (selectedAddress == null && !loaded.isEmpty()) selectedAddress = loaded.path(0);
    if (selectedAddress == null) return;
    updatingAddress = true;
    // Index 0 is the placeholder. The fields are filled from selectedAddress even if no listed row
    // matches it.
    for (int i = 1; i < addresses.getItemCount(); i++) {
      if (same(addresses.getItemAt(i).value(), selectedAddress)) {
        addresses.setSelectedIndex(i); break;
      }
    }
    updatingAddress = false;
    fillAddress(selectedAddress);
  }

  private void fillAddress(JsonNode value) {
    // null empties every field; otherwise a key missing from the JSON becomes "".
    if (value == null) {
      addressFields.values().forEach(input -> input.setText(""));
      return;
    }
    addressFields.forEach((key, input) -> input.setText(value.path(key).asText()));
  }

  /**
   * Only editor state changes; the sale itself changes when apply saves the details with kind
   * "none".
   */
  private void clearFulfilment() {
    kind = "none";
    selectedAddress = null;
    selectedDelivery = null;
    selectedPickup = null;
    addressSection.setVisible(false);
    fulfilmentChargePanel.setVisible(false);
    charge.setText("0.00");
    set(configured, ui("noDeliveryOrPickupWillBeAddedToThisSale"));
    manualCharge.setSelected(false);
    charge.setEditable(false);
    refresh();
  }

  /**
   * Checks the same cases in the same order as details(): missing pickup location, then missing
   * required address fields, otherwise the charge field, which also covers parse and range errors.
   */
  private void focusInvalid() {
    JComponent target;
    if ("pickup".equals(kind) && selectedPickup == null) {
      target = pickupOptions;
    } else if ("delivery".equals(kind)
        && (addressFields.get("first_name").getText().isBlank()
            || addressFields.get("phone").getText().isBlank()
            || addressFields.get("address").getText().isBlank())) {
      target = addressFields.get("first_name");
    } else {
      target = charge;
    }
    // clearValidation removes this outline on the next edit; scrolling and focusing are deferred
    // until the banner has been laid out.
    target.putClientProperty("JComponent.outline", "error");
    JComponent focus = target;
    SwingUtilities.invokeLater(
        () -> {
          focus.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
          focus.requestFocusInWindow();
        });
  }

  /**
   * Clearing the loaded flag lets ensureDelivery fetch again; the loading flag still blocks a
   * duplicate request.
   */
  private void retryDelivery() {
    deliveryLoaded = false;
    ensureDelivery();
  }

  private void retryAddresses() {
    addressLoaded = false;
    ensureAddresses();
  }

  private void retryPickup() {
    pickupLoaded = false;
    ensurePickup();
  }

  private void refresh() {
    revalidate();
    repaint();
  }

  /**
   * The block is detached from its old form before being added to the form of the selected tab (0
   * delivery, 1 pickup).
   */
  private void moveSupplemental(JPanel supplemental, int tab) {
    Container current = supplemental.getParent();
    if (current != null) current.remove(supplemental);
    Theme.add(tab == 0 ? deliveryForm : pickupForm, supplemental);
    refresh();
  }

  /**
   * Two equal-width columns at the top, with the charge block on the left and the sale extras on
   * the right.
   */
  private static GridBagConstraints extraConstraints(int column) {
    GridBagConstraints value = new GridBagConstraints();
    value.gridx = column;
    value.gridy = 0;
    value.weightx = 1;
    value.fill = GridBagConstraints.HORIZONTAL;
    value.anchor = GridBagConstraints.NORTH;
    return value;
  }

  /**
   * Deferred so the scroll bar is reset after the layout that the new content triggers.
   */
  private void resetDeliveryScroll() {
    SwingUtilities.invokeLater(
        () -> {
          if (deliveryScroll != null) deliveryScroll.getVerticalScrollBar().setValue(0);
        });
  }

  private void scrollToAddress() {
    SwingUtilities.invokeLater(() -> addressSection.scrollRectToVisible(new Rectangle(0, 0, 1, 1)));
  }

  /**
   * Registers the input under its JSON key and names it "delivery-" plus the key.
   */
  private void input(JPanel parent, String key, String caption) {
    JTextField input = new JTextField();
    input.setName("delivery-" + key);
    addressFields.put(key, input);
    field(parent, ui(caption), input);
  }

  /**
   * Status text with its loading indicator on the left and the given buttons right-aligned.
   */
  private static JPanel feedback(JTextArea status, JButton... actions) {
    JPanel row = Theme.panel(new BorderLayout(8, 0));
    row.add(LoadingIndicator.beside(status));
    JPanel buttons = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
    for (JButton action : actions) buttons.add(action);
    row.add(buttons, BorderLayout.EAST);
    return row;
  }

  /**
   * The street address (or a fallback text), followed by " · " and the city when the city is not
   * blank.
   */
  private static String addressTitle(JsonNode row) {
    String address = row.path("address").asText(ui("address").render());
    String city = row.path("city").asText();
    return city.isBlank() ? address : address + " · " + city;
  }

  /**
   * Compares id and config_id as text; two nodes that lack both fields count as the same, and null
   * never matches.
   */
  private static boolean same(JsonNode a, JsonNode b) {
    return a != null
        && b != null
        && a.path("id").asText().equals(b.path("id").asText())
        && a.path("config_id").asText().equals(b.path("config_id").asText());
  }

  /**
   * Services are matched by id alone because a service item carries only its id.
   */
  private static boolean sameService(JsonNode a, JsonNode b) {
    return a != null && b != null && a.path("id").asText().equals(b.path("id").asText());
  }

  /**
   * Combo item: toString renders the UiText, so the combo shows the localized label; the String
   * constructor wraps a ready-made title as a literal.
   */
  private record Choice(JsonNode value, UiText text) {
    private Choice(JsonNode value, String title) {
      this(value, UiText.literal(title));
    }

    @Override
    public String toString() {
      return text.render();
    }
  }

  /**
   * getMessage holds the English rendering, while uiText lets problem() show the message in the
   * current language.
   */
  private static final class Validation extends IllegalArgumentException
      implements LocalizedProblem {
    private final UiText text;

    private Validation(String suffix) {
      this(UiText.key(PREFIX + suffix));
    }

    private Validation(UiText text) {
      super(text.render(Locale.ENGLISH));
      this.text = text;
    }

    @Override public UiText uiText() { return text; }
  }

  private static UiText ui(String suffix) {
    return UiText.key(PREFIX + suffix);
  }

  private static UiText ui(String suffix, Map<String, ?> values) {
    return UiText.key(PREFIX + suffix, values);
  }

  /**
   * Localized problems show their own text; any other exception shows its message, or an empty
   * text when it has none.
   */
  private static UiText problem(Exception ex) {
    return ex instanceof LocalizedProblem localized
        ? localized.uiText()
        : UiText.literal(Objects.requireNonNullElse(ex.getMessage(), ""));
  }

  private static void set(JTextArea target, UiText text) { LocalizedText.text(target, text); }

  private static void set(JLabel target, UiText text) { LocalizedText.text(target, text); }

  /**
   * Adds a caption, then the control at a fixed 40-pixel height that may widen to fill the column,
   * then spacing.
   */
  private static void field(JPanel parent, UiText caption, JComponent component) {
    Theme.add(parent, LocalizedText.text(Theme.label("", 12, Theme.MUTED, true), caption));
    Theme.gap(parent, 5);
    component.setPreferredSize(new Dimension(400, 40));
    component.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
    Theme.add(parent, component);
    Theme.gap(parent, 10);
  }
}
