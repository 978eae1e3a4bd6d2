/*
 * Provides a Swing screen for editing a store's settings in three groups: profile, social links
 * and currency. Each group gets its own tab, and an identity card shows the logo and contact-card
 * sharing actions. load fetches a snapshot from StoreSettingsOperations, build turns it into text
 * fields and records a JSON baseline per group, and updateState compares each group's draft with
 * its baseline to drive the Save button, editability and messages. save sends only the active
 * tab's group, and saveLogo sends the chosen media id, each on a background task. Every request
 * captures the shared generation counter, so results arriving after a newer request or after close
 * are dropped. Choosing a logo swaps the whole panel for a media picker until finishPicker puts
 * the editor back.
 */
package com.alnomex.desktop.features.settings.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.media.application.AssetSource;
import com.alnomex.desktop.features.media.ui.ProductImages;
import com.alnomex.desktop.features.media.ui.ProductMediaScreen;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.features.settings.application.StoreSettingsOperations;
import com.alnomex.desktop.features.settings.model.StoreSettingsDocument;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Desktop store configuration screen. */
public final class StoreSettingsScreen extends JPanel implements AutoCloseable {
    /**
     * Prepended by both ui helpers to form localization keys; the logo picker titles are built
     * from it directly.
     */
    private static final String PREFIX = "settings.storeSettingsScreen.";
    private final StoreSettingsOperations service;
    /**
     * Called with the new snapshot after a settings save or a logo save succeeds.
     */
    private final Consumer<StoreSettingsOperations.Snapshot> changed;
    /**
     * Receives each failure; when it returns true the screen shows no error text of its own.
     */
    private final Function<Exception, Boolean> expired;
    private final ProductImages images;
    private final JPanel editor = Theme.panel(new BorderLayout(12, 8));
    private final JPanel center = Theme.panel(new BorderLayout(16, 0));
    private final JPanel identity = RecordUi.card(18);
    private final JTabbedPane tabs = new JTabbedPane();
    /**
     * For each group, the editable inputs keyed by the settings key, in the order field created
     * them; draft reads their current text.
     */
    private final Map<StoreSettingsDocument.Group, Map<String, JTextComponent>> fields =
            new EnumMap<>(StoreSettingsDocument.Group.class);
    /**
     * Each group's values as last loaded or saved; dirty compares drafts against these, and save
     * sends a copy as the expected state.
     */
    private final Map<StoreSettingsDocument.Group, ObjectNode> baseline =
            new EnumMap<>(StoreSettingsDocument.Group.class);
    private final JLabel message = Theme.label("", 12, Theme.MUTED, false);
    private final JLabel identityName = Theme.label("", 22, Theme.INK, true);
    private final JLabel currency = Theme.label("", 13, Theme.MUTED, false);
    private final JButton save = LocalizedText.action(ui("saveProfile"), "saveStoreSettings", true, this::save);
    private final JButton saveLogo = LocalizedText.action(
            ui("saveLogo"), "saveStoreLogo", true, this::saveLogo);
    private final JCheckBox usd = LocalizedText.text(new JCheckBox(), ui("acceptUsdAlongsideTheStoreCurrency"));
    private final ProductImages.Thumbnail logo = new ProductImages.Thumbnail("");
    /**
     * Logo entries from service.logos(); the first entry is displayed, and the whole list is
     * handed back to saveLogo.
     */
    private List<JsonNode> logos = List.of();
    private StoreSettingsOperations.Snapshot context;
    private ProductMediaScreen picker;
    /**
     * Media id picked in the picker, or the empty string after Remove; it is sent only while
     * logoDirty is set.
     */
    private String selectedLogo;
    /**
     * While set, blocks new loads and saves and disables the editing controls.
     */
    private boolean busy;
    private boolean closed;
    /**
     * True between the start of a load and the end of build, and while save writes values back, so
     * updateState returns early during those steps.
     */
    private boolean loading;
    private boolean logoDirty;
    private boolean logoLoaded;
    /**
     * True when the identity card sits in a fourth tab instead of on the right side.
     */
    private boolean compact;
    /**
     * Bumped by load, save, saveLogo and close; background callbacks compare it with the value
     * they captured and ignore stale results.
     */
    private int generation;
    /**
     * Kept so the localized binding on the message label can re-render the latest message when the
     * language changes.
     */
    private UiText messageText = ui("loadingYourStore");
    private Runnable home;
    private Runnable connectionAction;
    /**
     * Does nothing while busy or when no action is set; updateState decides its visibility and
     * enabled state.
     */
    private final JButton connection = LocalizedText.action(ui("connection"), "storeConnectionSettings", false,
            () -> { if (!busy && connectionAction != null) connectionAction.run(); });

    /**
     * Passing null hides the button; otherwise updateState still shows it only before a snapshot
     * exists or when the snapshot's access reports store mode.
     */
    public void connectionSettings(Runnable action) {
        connectionAction = action;
        connection.setVisible(action != null);
        updateState();
    }

    private final JButton back = LocalizedText.action(ui("back"), "storeSettingsBack", false, () -> {
        if (home != null) home.run();
    });

    /**
     * Passing null hides the Back button.
     */
    public void backToHome(Runnable action) {
        home = action;
        back.setVisible(action != null);
    }

    /**
     * Builds the header, tabs and footer, then starts the first load; the settings fields exist
     * only after that load succeeds and build runs.
     */
    public StoreSettingsScreen(StoreSettingsOperations service, AssetSource assets,
                               Consumer<StoreSettingsOperations.Snapshot> changed,
                               Function<Exception, Boolean> expired) {
        super(new BorderLayout());
        setBackground(RecordUi.CANVAS);
        setBorder(Theme.pad(10, 16));
        setName("storeSettingsScreen");
        this.service = service;
        this.images = new ProductImages(assets);
        this.changed = changed;
        this.expired = expired;
        // Renders from the messageText field at call time, so a language change shows the most
        // recent message.
        LocalizedText.text(message, () -> messageText.render());
        LocalizedText.bind(logo, "accessibility", () -> logo.setToolTipText(ui("storeLogo").render()));

        JPanel header = Theme.panel(new BorderLayout(16, 0));
        JPanel words = Theme.column();
        Theme.add(words, LocalizedText.text(Theme.label("", 23, Theme.INK, true), ui("storeDetails")));
        Theme.gap(words, 2);
        Theme.add(words, LocalizedText.copy(ui("yourBrandContactDetailsAndBusinessSettings"),
                12, Theme.MUTED, false));
        header.add(words);
        back.setVisible(false);
        header.add(back, BorderLayout.WEST);
        JPanel tools = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        connection.setVisible(false);
        tools.add(connection);
        // Goes through canLeave so unsaved edits prompt first, and asks for a refresh so
        // service.reload() is used instead of service.load().
        tools.add(LocalizedText.action(ui("reload"), "reloadStoreSettings", false,
                () -> { if (canLeave()) load(true); }));
        header.add(tools, BorderLayout.EAST);
        editor.add(header, BorderLayout.NORTH);

        tabs.setName("storeSettingsTabs");
        // Switching tabs changes the active group, so the Save label, Save enabled state and
        // unsaved notice must be recomputed.
        tabs.addChangeListener(event -> updateState());
        center.add(tabs);
        identity.setPreferredSize(new Dimension(300, 440));
        center.add(identity, BorderLayout.EAST);
        editor.add(center);

        JPanel footer = Theme.panel(new BorderLayout(16, 0));
        footer.setBorder(Theme.pad(2, 0));
        message.setName("storeSettingsMessage");
        footer.add(message);
        footer.add(save, BorderLayout.EAST);
        editor.add(footer, BorderLayout.SOUTH);
        add(editor);
        usd.addActionListener(event -> updateState());
        // A resize can cross the width threshold in layoutIdentity and move the identity card
        // between the side and a tab.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override public void componentResized(java.awt.event.ComponentEvent event) {
                layoutIdentity();
            }
        });
        load();
    }

    private void load() { load(false); }
    /**
     * Returns without effect while busy or closed, so a Reload during a save is ignored.
     * Incrementing generation makes any earlier load, save or logo callback still pending discard
     * its result.
     */
    private void load(boolean refresh) {
        if (busy || closed) return;
        loading = true;
        busy = true;
        message(ui("loadingYourStore"));
        save.setEnabled(false);
        int request = ++generation;
        WorkspaceUi.background(message, () -> refresh ? service.reload() : service.load(), value -> {
            // Drops a result that belongs to an older request or arrives after close.
            if (closed || request != generation) return;
            context = value;
            // build runs while loading is still true, so updateState calls reached from
            // layoutIdentity during construction return early.
            build();
            busy = false;
            loading = false;
            message(ui("yourSavedStoreDetails"));
            updateState();
            // Logos are fetched only after the snapshot arrives, reusing this request's
            // generation.
            loadLogo();
        }, ex -> {
            if (closed || request != generation) return;
            busy = false;
            loading = false;
            failure(ex);
        });
    }

    /**
     * Replaces every tab, field and baseline and drops a pending logo choice. Tabs are added as
     * profile, social, currency, and activeGroup maps tab positions onto Group.values() by index,
     * so this order must match the enum's declaration order.
     */
    private void build() {
        fields.clear();
        baseline.clear();
        tabs.removeAll();
        logoDirty = false;
        for (StoreSettingsDocument.Group group : StoreSettingsDocument.Group.values()) {
            fields.put(group, new LinkedHashMap<>());
            // Each group's baseline is extracted from the full snapshot values by
            // StoreSettingsDocument.values.
            baseline.put(group, StoreSettingsDocument.values(group, context.values()));
        }

        JPanel profile = form(ui("profileContact"),
                ui("customersSeeTheseDetailsOnYourStorefrontAndReceipts"));
        field(profile, StoreSettingsDocument.Group.PROFILE, "name", ui("storeName"), false);
        field(profile, StoreSettingsDocument.Group.PROFILE, "description",
                ui("aboutYourBusiness"), true);
        field(profile, StoreSettingsDocument.Group.PROFILE, "address", ui("physicalAddress"), true);
        JPanel contacts = Theme.panel(new GridLayout(1, 2, 16, 0));
        JPanel phone = Theme.column();
        JPanel email = Theme.column();
        field(phone, StoreSettingsDocument.Group.PROFILE, "contact_phone",
                ui("phoneNumber"), false);
        field(email, StoreSettingsDocument.Group.PROFILE, "contact_email",
                ui("emailAddress"), false);
        contacts.add(phone);
        contacts.add(email);
        Theme.add(profile, contacts);

        JPanel brand = Theme.column();
        field(brand, StoreSettingsDocument.Group.PROFILE, "brand_color",
                ui("brandColourRrggbb"), false);
        // Seeds the colour dialog from the field text and writes the result back as #RRGGBB. For
        // example, RGB 255,128,0 masks to 0xFF8000 and becomes "#FF8000"; the mask drops the alpha
        // byte.
        JButton color = LocalizedText.action(ui("chooseColour"), "chooseStoreColour", false, () -> {
            if (!context.access().editStoreSettings()) return;
            String raw = fields.get(StoreSettingsDocument.Group.PROFILE).get("brand_color").getText();
            Color initial = Theme.BLUE;
            // Color.decode throws NumberFormatException on empty or malformed text, in which case
            // the dialog opens on Theme.BLUE.
            try { initial = Color.decode(raw); } catch (RuntimeException ignored) {}
            Color selected = JColorChooser.showDialog(this, ui("yourBrandColour").render(), initial);
            // A cancelled dialog returns null and leaves the field unchanged.
            if (selected != null) fields.get(StoreSettingsDocument.Group.PROFILE).get("brand_color")
                    .setText(String.format("#%06X", selected.getRGB() & 0xFFFFFF));
        });
        color.setEnabled(context.access().editStoreSettings());
        Theme.add(brand, color);
        Theme.add(profile, brand);
        addTab(ui("profile"), wrapped(profile));

        JPanel social = form(ui("stayConnected"),
                ui("giveCustomersTheRightPlacesToFindYourBusiness"));
        // One single-line field for each key in StoreSettingsDocument.SOCIAL, titled through
        // socialTitle.
        for (String key : StoreSettingsDocument.SOCIAL)
            field(social, StoreSettingsDocument.Group.SOCIAL, key, socialTitle(key), false);
        addTab(ui("socialLinks"), wrapped(social));

        JPanel rates = form(ui("currency"),
                ui("storeCurrency", Map.of("value1", Money.unit(context.store().currency()))));
        Theme.add(rates, LocalizedText.copy(ui("yourStoreSBaseCurrencyIsKeptAsConfiguredUsd"),
                13, Theme.MUTED, false));
        Theme.gap(rates, 20);
        usd.setName("storeUsdEnabled");
        usd.setOpaque(false);
        usd.setFont(Theme.font(14, true));
        // The checkbox is not a text field, so it is seeded from the baseline here and draft adds
        // its value separately.
        usd.setSelected(baseline.get(StoreSettingsDocument.Group.CURRENCY).path("usd_activated").asBoolean());
        Theme.add(rates, usd);
        Theme.gap(rates, 20);
        LocalizedText.wrappedToggleText(usd, ui("acceptUsdAlongsideTheStoreCurrency"));
        field(rates, StoreSettingsDocument.Group.CURRENCY, "local_per_usd",
                ui("1UsdEqualsHowMuch", Map.of("value1", context.store().currency())), false);
        Theme.add(rates, LocalizedText.copy(
                ui("exchangeRatesKeepTheirPrecisionExistingOrdersRetainTheirOwn"), 12,
                Theme.MUTED, false));
        Theme.gap(rates, 18);
        // Picks the reason in this order: the store already uses USD, the user lacks the
        // usdSettings right, or else verification is missing, which is the one remaining condition
        // in canEdit.
        if (!canEdit(StoreSettingsDocument.Group.CURRENCY)) {
            UiText reason = ui(context.store().currency().equals("USD")
                    ? "thisStoreAlreadyUsesUsdAsItsBaseCurrency"
                    : !context.access().usdSettings() ? "onlyAStoreAdminCanChangeUsdSupport"
                    : "businessVerificationIsRequiredBeforeEnablingUsdSupport");
            Theme.add(rates, LocalizedText.copy(reason, 13, Theme.color(ColorToken.SETTINGS_WARNING), false));
            Theme.gap(rates, 12);
            Theme.add(rates, LocalizedText.action(ui("openWebSettings"), "openCurrencyWeb", false,
                    () -> RecordUi.browse("https://admin.retail-desk.example/settings/basic-info", this::message)));
        }
        usd.setEnabled(canEdit(StoreSettingsDocument.Group.CURRENCY));
        addTab(ui("currency"), wrapped(rates));
        buildIdentity();
        // If the screen is already narrow, layoutIdentity below returns early because compact is
        // unchanged, so the card must be added as a tab here.
        if (compact) addTab(ui("logoSharing"), identity);
        layoutIdentity();
        tabs.requestFocusInWindow();
        // Scroll positions are reset because rebuilt tabs would otherwise keep no useful offset
        // from the previous content.
        resetScroll();
    }

    /**
     * Counts as narrow only for widths from 1 to 979, so an unlaid-out panel of width 0 stays
     * wide. The method acts only when the mode changes. Going narrow adds the card tab only once
     * the three settings tabs exist; going wide removes that tab and puts the card back on the
     * right.
     */
    private void layoutIdentity() {
        boolean narrow = getWidth() > 0 && getWidth() < 980;
        if (narrow == compact) return;
        compact = narrow;
        if (compact) {
            center.remove(identity);
            if (tabs.getTabCount() >= 3) addTab(ui("logoSharing"), identity);
        } else {
            int tab = tabs.indexOfComponent(identity);
            if (tab >= 0) tabs.removeTabAt(tab);
            center.add(identity, BorderLayout.EAST);
        }
        center.revalidate();
        center.repaint();
        updateState();
    }

    private void resetScroll() {
        // Deferred with invokeLater so the viewports are reset after the pending layout work has
        // run.
        SwingUtilities.invokeLater(() -> {
            for (java.awt.Component component : tabs.getComponents()) {
                if (component instanceof JScrollPane scroll)
                    scroll.getViewport().setViewPosition(new Point());
            }
        });
    }

    private JPanel form(UiText title, UiText description) {
        JPanel form = Theme.column();
        form.setBorder(Theme.pad(16, 20));
        Theme.add(form, LocalizedText.text(Theme.label("", 19, Theme.INK, true), title));
        Theme.gap(form, 5);
        Theme.add(form, LocalizedText.copy(description, 12, Theme.MUTED, false));
        Theme.gap(form, 14);
        return form;
    }

    /**
     * Puts the form at NORTH of a width-tracking holder so it keeps its preferred height inside
     * the scroll pane.
     */
    private JScrollPane wrapped(JPanel form) {
        WorkspaceUi.WidthPanel holder = new WorkspaceUi.WidthPanel();
        holder.setBackground(Theme.color(ColorToken.CARD));
        holder.setOpaque(true);
        holder.add(form, BorderLayout.NORTH);
        JScrollPane scroll = Theme.scroll(holder);
        scroll.setBorder(javax.swing.BorderFactory.createLineBorder(RecordUi.EDGE));
        return scroll;
    }

    /**
     * Creates a captioned input seeded from the group's baseline; a key missing from the baseline
     * yields empty text through path().asText(). Multiline inputs are 78 px high and single-line
     * inputs 42 px.
     */
    private void field(JPanel form, StoreSettingsDocument.Group group, String key,
                       UiText title, boolean multiline) {
        JLabel caption = LocalizedText.text(Theme.label("", 12, Theme.INK, true), title);
        Theme.add(form, caption);
        Theme.gap(form, 7);
        JTextComponent input = multiline ? new JTextArea(3, 24) : new JTextField();
        caption.setLabelFor(input);
        // Named "store-" plus the key so the component can be identified by name.
        input.setName("store-" + key);
        input.setFont(Theme.font(14, false));
        input.setText(baseline.get(group).path(key).asText());
        input.setEditable(canEdit(group));
        if (input instanceof JTextArea area) {
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            area.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                    javax.swing.BorderFactory.createLineBorder(RecordUi.EDGE), Theme.pad(9, 10)));
        }
        input.setPreferredSize(new Dimension(340, multiline ? 78 : 42));
        input.setMaximumSize(new Dimension(Integer.MAX_VALUE, multiline ? 78 : 42));
        Theme.add(form, input);
        Theme.gap(form, 17);
        // Registering the input here is what lets draft and updateState see it.
        fields.get(group).put(key, input);
        // The listener is attached after setText, so filling in the initial value does not trigger
        // updateState.
        input.getDocument().addDocumentListener(WorkspaceUi.listener(this::updateState));
    }

    /**
     * Returns false before the first snapshot. Profile needs editStoreSettings and social needs
     * storeSettings. Currency needs the usdSettings right, kyc_verified true in the values, and a
     * base currency other than USD.
     */
    private boolean canEdit(StoreSettingsDocument.Group group) {
        if (context == null) return false;
        return switch (group) {
            case PROFILE -> context.access().editStoreSettings();
            case SOCIAL -> context.access().storeSettings();
            case CURRENCY -> context.access().usdSettings()
                    && context.values().path("kyc_verified").asBoolean()
                    && !context.store().currency().equals("USD");
        };
    }

    /**
     * Rebuilds the card's content on every call, after build and again when logos arrive. The
     * choose, remove and share buttons are recreated each time, while the logo thumbnail and
     * saveLogo are reused fields; updateState later finds the recreated buttons by name to keep
     * them in step.
     */
    private void buildIdentity() {
        identity.removeAll();
        JPanel content = Theme.column();
        logo.setPreferredSize(new Dimension(190, 138));
        logo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 138));
        Theme.add(content, logo);
        Theme.gap(content, 18);
        identityName.setText(context.store().name());
        identityName.setToolTipText(context.store().name());
        Theme.add(content, identityName);
        Theme.gap(content, 8);
        currency.setText(Money.unit(context.store().currency()));
        Theme.add(content, currency);
        Theme.gap(content, 18);
        JButton choose = LocalizedText.action(ui("chooseLogo"), "chooseStoreLogo", false, this::pickLogo);
        choose.setEnabled(!busy && logoLoaded && context.access().editStoreSettings());
        Theme.add(content, choose);
        Theme.gap(content, 8);
        // Only marks an empty selection as pending; the logo is actually removed when Save logo
        // succeeds.
        JButton remove = LocalizedText.action(ui("removeLogo"), "removeStoreLogo", false, () -> {
            selectedLogo = ""; logoDirty = true;
            message(ui("logoWillBeRemovedWhenYouClickSaveLogo")); updateState();
        });
        remove.setEnabled(!busy && logoLoaded && context.access().editStoreSettings());
        Theme.add(content, remove);
        Theme.gap(content, 8);
        Theme.add(content, saveLogo);

        Theme.gap(content, 26);
        Theme.add(content, LocalizedText.text(Theme.label("", 10, Theme.MUTED, true), ui("digitalContactCard")));
        Theme.gap(content, 9);
        Theme.add(content, LocalizedText.copy(ui("shareYourBusinessDetailsInOneLink"), 12, Theme.MUTED, false));
        Theme.gap(content, 12);
        // The website captured here stays fixed for these buttons until the card is rebuilt; when
        // it is unavailable all three are disabled and the reason is shown.
        StoreSettingsOperations.Website website = context.website();
        JButton share = LocalizedText.action(ui("copyContactCardLink"), "copyStoreCard", false, () -> {
            // Copies the storefront URL with "/vcard" appended to the system clipboard.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    new java.awt.datatransfer.StringSelection(website.url() + "/vcard"), null);
            message(ui("contactCardLinkCopied"));
        });
        share.setEnabled(website.available());
        Theme.add(content, share);
        Theme.gap(content, 8);
        JButton open = LocalizedText.action(ui("openContactCard"), "visitStorefront", false,
                () -> RecordUi.browse(website.url() + "/vcard", this::message));
        open.setEnabled(website.available());
        Theme.add(content, open);
        Theme.gap(content, 8);
        JButton shareTo = LocalizedText.action(ui("shareContactCard"), "shareStoreCard", false,
                () -> shareCard(website.url() + "/vcard"));
        shareTo.setEnabled(website.available());
        Theme.add(content, shareTo);
        if (!website.available()) {
            Theme.gap(content, 10);
            Theme.add(content, LocalizedText.copy(websiteReason(website.reason()), 12, Theme.MUTED, false));
        }
        WorkspaceUi.WidthPanel holder = new WorkspaceUi.WidthPanel();
        holder.add(content, BorderLayout.NORTH);
        identity.add(Theme.scroll(holder));
    }

    private void shareCard(String url) {
        JPopupMenu choices = new JPopupMenu();
        String encoded = java.net.URLEncoder.encode(url, StandardCharsets.UTF_8);
        String[][] options = {
                {"WhatsApp", "https://api.whatsapp.com/send?text=" + encoded},
                {"Facebook", "https://www.facebook.com/sharer/sharer.php?u=" + encoded},
                {"X / Twitter", "https://twitter.com/intent/tweet?url=" + encoded},
                {"LinkedIn", "https://www.linkedin.com/sharing/share-offsite/?url=" + encoded}
        };
        for (String[] option : options) {
            JMenuItem item = new JMenuItem(option[0]);
            item.setPreferredSize(new Dimension(190, 40));
            item.addActionListener(event -> RecordUi.browse(option[1], this::message));
            choices.add(item);
        }
        java.awt.Component source = findNamed(this, "shareStoreCard");
        choices.show(source, 0, source.getHeight());
    }

    /**
     * Reuses the current generation instead of bumping it, so any later load, save or close
     * discards this result. logoLoaded stays false meanwhile, which disables the logo buttons.
     */
    private void loadLogo() {
        logoLoaded = false;
        int request = generation;
        WorkspaceUi.background(() -> service.logos(), value -> {
            if (closed || request != generation) return;
            logos = value;
            logoLoaded = true;
            // A pending choice keeps its preview; otherwise the saved logo is shown.
            if (!logoDirty) showLogo();
            buildIdentity();
            updateState();
        }, ex -> {
            if (closed || request != generation) return;
            // On failure logoLoaded stays false, so choose, remove and save-logo remain disabled
            // until a reload.
            if (!expired.apply(ex)) message(ui("logoUnavailableReloadToTryAgain"));
        });
    }

    private void showLogo() {
        // Uses the first entry's "url", falling back to "get_url"; an empty list gives an empty
        // URL.
        String url = logos.isEmpty() ? "" : Json.text(logos.get(0), "url", Json.text(logos.get(0), "get_url"));
        images.load(url, logo);
    }

    /**
     * Replaces the whole screen content with the media picker. Confirming with an image records
     * that image's media_id as a pending logo and previews its url; both confirm and cancel end in
     * finishPicker. Errors while opening the picker are reported through failure.
     */
    private void pickLogo() {
        if (busy || !logoLoaded || !context.access().editStoreSettings()) return;
        try {
            picker = new ProductMediaScreen(service.mediaLibrary(), context.store(), images, true,
                    Map.of(), 0, 1, selected -> {
                        if (!selected.isEmpty()) {
                            JsonNode image = selected.values().iterator().next();
                            selectedLogo = image.path("media_id").asText();
                            logoDirty = true;
                            images.load(image.path("url").asText(), logo);
                        }
                        finishPicker();
                        updateState();
                    }, this::finishPicker, UiText.key(PREFIX + "aStoreLogo"), UiText.key(PREFIX + "yourStoreLogo"));
            removeAll();
            add(picker);
            revalidate();
            repaint();
        } catch (Exception ex) {
            failure(ex);
        }
    }

    /**
     * Closes the picker and puts the editor back as the screen's only content.
     */
    private void finishPicker() {
        if (picker != null) picker.close();
        picker = null;
        removeAll();
        Theme.ensureCurrent(editor);
        add(editor);
        revalidate();
        repaint();
    }

    /**
     * Clamps the selected tab index into 0..2, so no selection (-1) maps to the first group and
     * the compact identity tab (3) maps to the third.
     */
    private StoreSettingsDocument.Group activeGroup() {
        return StoreSettingsDocument.Group.values()[Math.min(2, Math.max(0, tabs.getSelectedIndex()))];
    }

    /**
     * Builds a fresh object holding each field's current text as a string; the currency group also
     * gets usd_activated from the checkbox.
     */
    private ObjectNode draft(StoreSettingsDocument.Group group) {
        ObjectNode value = Json.MAPPER.createObjectNode();
        fields.get(group).forEach((key, input) -> value.put(key, input.getText()));
        if (group == StoreSettingsDocument.Group.CURRENCY) value.put("usd_activated", usd.isSelected());
        return value;
    }

    /**
     * ObjectNode.equals compares the whole tree, so any changed field makes the group dirty; a
     * group without a baseline is never dirty.
     */
    private boolean dirty(StoreSettingsDocument.Group group) {
        return baseline.containsKey(group) && !baseline.get(group).equals(draft(group));
    }

    /**
     * Connection visibility is updated even while loading. The rest waits for a built screen, then
     * syncs editability, logo and colour buttons, the Save label and enabled state, and the
     * unsaved notice.
     */
    private void updateState() {
        connection.setVisible(connectionAction != null && (context == null || context.access().storeMode()));
        connection.setEnabled(!busy && context != null && context.access().storeMode());
        if (loading || context == null || tabs.getTabCount() == 0) return;
        StoreSettingsDocument.Group group = activeGroup();
        boolean modified = dirty(group);
        fields.forEach((key, values) -> values.values()
                .forEach(input -> input.setEditable(!busy && canEdit(key))));
        usd.setEnabled(!busy && canEdit(StoreSettingsDocument.Group.CURRENCY));
        // Looked up by name because buildIdentity and build recreate these buttons; the colour
        // button does not depend on logos being loaded.
        for (String name : List.of("chooseStoreLogo", "removeStoreLogo", "chooseStoreColour")) {
            java.awt.Component action = findNamed(this, name);
            if (action != null) action.setEnabled(!busy && context.access().editStoreSettings()
                    && (name.equals("chooseStoreColour") || logoLoaded));
        }
        // Hidden on the compact identity tab at index 3.
        save.setVisible(tabs.getSelectedIndex() < 3);
        save.setPreferredSize(new Dimension(205, 46));
        LocalizedText.text(save, saveText(group));
        save.setEnabled(!busy && modified && canEdit(group));
        saveLogo.setEnabled(!busy && logoLoaded && logoDirty && context.access().editStoreSettings());
        // This notice replaces the current message; in save's failure path updateState runs before
        // failure, so the error text wins.
        if (modified && !busy) {
            message(ui("unsavedChangesIn", Map.of("value1", groupTitle(group))));
        }
    }

    /**
     * Saves only the active tab's group. The expected state is a deep copy taken before busy is
     * set, so it keeps the baseline as it was when the save started.
     */
    private void save() {
        if (busy || context == null) return;
        StoreSettingsDocument.Group group = activeGroup();
        ObjectNode changes = draft(group);
        ObjectNode expected = baseline.get(group).deepCopy();
        busy = true;
        updateState();
        message(ui("saving"));
        int request = ++generation;
        WorkspaceUi.background(message, () -> service.save(group, expected, changes), value -> {
            if (closed || request != generation) return;
            context = value;
            busy = false;
            // Only the saved group's baseline is refreshed; other groups keep their baselines and
            // any unsaved edits.
            baseline.put(group, StoreSettingsDocument.values(group, value.values()));
            // loading suppresses the updateState calls fired by each setText while the inputs are
            // rewritten with the saved values.
            loading = true;
            fields.get(group).forEach((key, input) -> input.setText(baseline.get(group).path(key).asText()));
            if (group == StoreSettingsDocument.Group.CURRENCY)
                usd.setSelected(baseline.get(group).path("usd_activated").asBoolean());
            loading = false;
            identityName.setText(value.store().name());
            changed.accept(value);
            updateState();
            message(ui("savedTo", Map.of("value1", value.store().name())));
            // Refreshes logos, which also rebuilds the identity card with the new snapshot.
            loadLogo();
        }, ex -> {
            if (closed || request != generation) return;
            busy = false;
            updateState();
            failure(ex);
        });
    }

    /**
     * Sends the current logo list and the pending media id, where an empty id means removal, then
     * loads a fresh snapshot in the same background task. On failure logoLoaded is cleared, so
     * logo actions stay off until a reload; the message embeds the error and the tooltip holds it
     * in full.
     */
    private void saveLogo() {
        if (busy || !logoDirty || !logoLoaded) return;
        busy = true;
        updateState();
        message(ui("savingLogo"));
        int request = ++generation;
        WorkspaceUi.background(message, () -> new LogoSave(service.saveLogo(logos, selectedLogo),
                service.load()), value -> {
            if (closed || request != generation) return;
            logos = value.logos();
            context = value.context();
            logoDirty = false;
            busy = false;
            showLogo();
            updateState();
            message(ui("storeLogoSaved"));
            changed.accept(context);
        }, ex -> {
            if (closed || request != generation) return;
            busy = false;
            logoLoaded = false;
            updateState();
            UiText failure = errorText(ex);
            message(ui("reloadBeforeTryingTheLogoAgain", Map.of("value1", failure)));
            message.setToolTipText(failure.render());
        });
    }

    /**
     * Carries both results of the logo background task back to the UI callback.
     */
    private record LogoSave(List<JsonNode> logos, StoreSettingsOperations.Snapshot context) {}

    /**
     * Depth-first search returning the first component with the given name, or null. While the
     * picker is shown the editor is detached, so lookups return null, which updateState checks
     * for.
     */
    private static java.awt.Component findNamed(java.awt.Container parent, String name) {
        for (java.awt.Component child : parent.getComponents()) {
            if (name.equals(child.getName())) return child;
            if (child instanceof java.awt.Container nested) {
                java.awt.Component found = findNamed(nested, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Shows the error text as both the message and its tooltip, unless expired handled the
     * exception.
     */
    private void failure(Exception ex) {
        if (!expired.apply(ex)) {
            UiText text = errorText(ex);
            message(text);
            message.setToolTipText(text.render());
        }
    }

    /**
     * Refuses while busy or when an open picker refuses (&& binds tighter than ||). The screen
     * counts as dirty when a logo choice is pending or any group differs from its baseline;
     * leaving then needs a Yes in the confirmation dialog.
     */
    public boolean canLeave() {
        if (busy || picker != null && !picker.canLeave()) return false;
        boolean dirty = logoDirty || baseline.keySet().stream().anyMatch(this::dirty);
        return !dirty || JOptionPane.showConfirmDialog(this, ui("discardUnsavedStoreChanges").render(),
                ui("unsavedChanges").render(), JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
    }

    @Override
    public void close() {
        // Bumping generation makes every pending background callback discard its result.
        closed = true;
        generation++;
        if (picker != null) picker.close();
        images.close();
    }

    /**
     * The tab index is looked up again on each language change because tabs are rebuilt and the
     * identity tab comes and goes.
     */
    private void addTab(UiText title, java.awt.Component content) {
        tabs.addTab(title.render(), content);
        LocalizedText.bind((JComponent) content, "tabTitle", () -> {
            int index = tabs.indexOfComponent(content);
            if (index >= 0) tabs.setTitleAt(index, title.render());
        });
    }

    private void message(UiText text) {
        messageText = text;
        message.setText(text.render());
        // Clears any earlier error tooltip; failure and saveLogo set a new one after calling this.
        message.setToolTipText(null);
    }

    private static UiText saveText(StoreSettingsDocument.Group group) {
        return ui(switch (group) {
            case PROFILE -> "saveProfile";
            case SOCIAL -> "saveSocialLinks";
            case CURRENCY -> "saveCurrencySettings";
        });
    }

    private static UiText groupTitle(StoreSettingsDocument.Group group) {
        return ui(switch (group) {
            case PROFILE -> "profile";
            case SOCIAL -> "socialLinks";
            case CURRENCY -> "currency";
        });
    }

    /**
     * Known social keys get localized titles; any other key falls back to a literal title from
     * OrderRecord.title.
     */
    private static UiText socialTitle(String key) {
        return switch (key) {
            case "whatsapp_number" -> ui("whatsappNumber");
            case "facebook_url" -> ui("facebookHandleFacebookCom");
            case "twitter_url" -> ui("xTwitterHandleTwitterCom");
            case "instagram_handle" -> ui("instagramHandle");
            case "tiktok_handle" -> ui("tiktokHandle");
            default -> UiText.literal(OrderRecord.title(key));
        };
    }

    /**
     * Maps two known reason sentences to localization keys; any other reason is shown as given.
     */
    private static UiText websiteReason(String text) {
        return switch (text) {
            case "Multiple active custom storefronts are configured. Review the web sales channels before sharing." ->
                    UiText.key("settings.storefrontWebsite.multipleActiveCustomStorefrontsAreConfiguredReviewTheWebSales");
            case "Set up an active web sales channel to share this order." ->
                    UiText.key("settings.storefrontWebsite.setUpAnActiveWebSalesChannelToShareThis");
            default -> UiText.literal(text);
        };
    }

    /**
     * Turns English error text into localized text. Three templates capture the field name between
     * a fixed prefix and suffix: "Keep description within 250 characters." yields "description",
     * which documentField maps to its key. Blank text gives an empty literal, and unmatched text
     * is shown as given.
     */
    private static UiText errorText(Exception failure) {
        String text = WorkspaceUi.error(failure);
        if (text.isBlank()) return UiText.literal("");
        String prefix = "The saved ";
        String suffix = " changed elsewhere. Reload the store before saving.";
        if (text.startsWith(prefix) && text.endsWith(suffix))
            return UiText.key("settings.storeSettingsDocument.theSavedChangedElsewhereReloadTheStoreBeforeSaving",
                    Map.of("value1", documentField(text.substring(prefix.length(),
                            text.length() - suffix.length()))));
        prefix = "Keep ";
        suffix = " within 250 characters.";
        if (text.startsWith(prefix) && text.endsWith(suffix))
            return UiText.key("settings.storeSettingsDocument.keepWithin250Characters",
                    Map.of("value1", documentField(text.substring(prefix.length(),
                            text.length() - suffix.length()))));
        prefix = "Enter a full http or https link for ";
        suffix = ".";
        if (text.startsWith(prefix) && text.endsWith(suffix))
            return UiText.key("settings.storeSettingsDocument.enterAFullHttpOrHttpsLinkFor",
                    Map.of("value1", documentField(text.substring(prefix.length(),
                            text.length() - suffix.length()))));
        return switch (text) {
            case "Use a six-digit brand colour in #RRGGBB format." ->
                    UiText.key("settings.storeSettingsDocument.useASixDigitBrandColourInRrggbbFormat");
            case "Enter a valid contact email." ->
                    UiText.key("settings.storeSettingsDocument.enterAValidContactEmail");
            case "Enter a positive exchange rate." ->
                    UiText.key("settings.storeSettingsDocument.enterAPositiveExchangeRate");
            case "Enter the amount of local currency equal to 1 USD." ->
                    UiText.key("settings.storeSettingsDocument.enterTheAmountOfLocalCurrencyEqualTo1Usd");
            case "Enter your store name." ->
                    UiText.key("settings.storeSettingsDocument.enterYourStoreName");
            case "Choose a valid image from Media Library." ->
                    UiText.key("desktop.storeSettingsService.chooseAValidImageFromMediaLibrary");
            case "Complete business verification in the web dashboard before changing USD support." ->
                    UiText.key("desktop.storeSettingsService.completeBusinessVerificationInTheWebDashboardBeforeChangingUsd");
            case "Only a store admin can change USD support." ->
                    UiText.key("desktop.storeSettingsService.onlyAStoreAdminCanChangeUsdSupport");
            case "Only store management can change the logo." ->
                    UiText.key("desktop.storeSettingsService.onlyStoreManagementCanChangeTheLogo");
            case "Only store management can update the store profile." ->
                    UiText.key("desktop.storeSettingsService.onlyStoreManagementCanUpdateTheStoreProfile");
            case "The logo changed elsewhere. Reload the store before replacing it." ->
                    UiText.key("desktop.storeSettingsService.theLogoChangedElsewhereReloadTheStoreBeforeReplacingIt");
            case "The logo upload result is unconfirmed. Reload the store before trying again." ->
                    UiText.key("desktop.storeSettingsService.theLogoUploadResultIsUnconfirmedReloadTheStoreBefore");
            case "The save result could not be confirmed. Reload the store before trying again." ->
                    UiText.key("desktop.storeSettingsService.theSaveResultCouldNotBeConfirmedReloadTheStore");
            case "The store logo could not be loaded. Refresh before changing it." ->
                    UiText.key("desktop.storeSettingsService.theStoreLogoCouldNotBeLoadedRefreshBeforeChanging");
            case "This store already uses USD as its base currency." ->
                    UiText.key("desktop.storeSettingsService.thisStoreAlreadyUsesUsdAsItsBaseCurrency");
            case "Your current role does not include these store settings." ->
                    UiText.key("desktop.storeSettingsService.yourCurrentRoleDoesNotIncludeTheseStoreSettings");
            default -> UiText.literal(text);
        };
    }

    /**
     * Normalizes the name by turning underscores into spaces, trimming and lowercasing in the ROOT
     * locale; for example "Brand_Colour " becomes "brand colour" and maps to brandColor. Unknown
     * names fall back to the original text as a literal.
     */
    private static UiText documentField(String value) {
        String suffix = switch (value.replace('_', ' ').trim().toLowerCase(java.util.Locale.ROOT)) {
            case "address" -> "address";
            case "brand color", "brand colour" -> "brandColor";
            case "contact email" -> "contactEmail";
            case "contact phone" -> "contactPhone";
            case "country code" -> "countryCode";
            case "currency code" -> "currencyCode";
            case "currency name" -> "currencyName";
            case "description" -> "description";
            case "facebook url" -> "facebookUrl";
            case "google map search payload" -> "googleMapSearchPayload";
            case "google place id" -> "googlePlaceId";
            case "http" -> "http";
            case "https" -> "https";
            case "id" -> "id";
            case "instagram handle" -> "instagramHandle";
            case "kyc verified" -> "kycVerified";
            case "linkedin url" -> "linkedinUrl";
            case "local area code" -> "localAreaCode";
            case "local per usd" -> "localPerUsd";
            case "name" -> "name";
            case "region code" -> "regionCode";
            case "registration number" -> "registrationNumber";
            case "snapchat url" -> "snapchatUrl";
            case "sub domain" -> "subDomain";
            case "tagline" -> "tagline";
            case "tiktok handle" -> "tiktokHandle";
            case "twitter url" -> "twitterUrl";
            case "usd activated" -> "usdActivated";
            case "usd multiplier" -> "usdMultiplier";
            case "website" -> "website";
            case "whatsapp number" -> "whatsappNumber";
            case "youtube url" -> "youtubeUrl";
            default -> null;
        };
        return suffix == null ? UiText.literal(value)
                : UiText.key("settings.storeSettingsDocument." + suffix);
    }
    /**
     * Builds a localized key under this screen's prefix; the overload below also passes the
     * placeholder values.
     */
    private static UiText ui(String suffix) { return UiText.key(PREFIX + suffix); }
    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }
}
