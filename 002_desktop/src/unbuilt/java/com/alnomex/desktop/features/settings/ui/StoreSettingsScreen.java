/*
 * Edits a store's settings. It loads a snapshot in the background and builds a tab of text fields
 * for each settings group, plus a side card for the logo and contact-card sharing. It saves either
 * the active group's draft or a pending logo change. Load and save callbacks check a shared
 * generation counter and drop results from superseded or closed work. A per-group baseline of the
 * last loaded or saved values is compared with the field text; this drives the save button, the
 * status line and the leave confirmation. The side card sits beside the tabs when the panel is
 * wide and becomes a tab when it is narrow.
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
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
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

/**
 * Implements AutoCloseable so the owner can stop pending callbacks and release the image loader
 * and any open media picker through close().
 */
public final class StoreSettingsScreen extends JPanel implements AutoCloseable {
    private final StoreSettingsOperations service;
    /**
     * Called with each new snapshot after a successful profile, social, currency or logo save.
     */
    private final Consumer<StoreSettingsOperations.Snapshot> changed;
    /**
     * Given any background failure. A true result means the caller handled it, and the screen then
     * leaves the status line unchanged.
     */
    private final Function<Exception, Boolean> expired;
    private final ProductImages images;
    private final JPanel editor = Theme.panel(new BorderLayout(12, 8));
    private final JPanel center = Theme.panel(new BorderLayout(16, 0));
    private final JPanel identity = RecordUi.card(18);
    private final JTabbedPane tabs = new JTabbedPane();
    /**
     * Inputs per group, keyed by settings key in insertion order, so draft() emits keys in the
     * order the form added them. build() recreates them from scratch.
     */
    private final Map<StoreSettingsDocument.Group, Map<String, JTextComponent>> fields = new EnumMap<>(StoreSettingsDocument.Group.class);
    /**
     * Last loaded or saved values per group. dirty() compares against these, and save() sends a
     * copy as the expected state.
     */
    private final Map<StoreSettingsDocument.Group, ObjectNode> baseline = new EnumMap<>(StoreSettingsDocument.Group.class);
    private final JLabel message = Theme.label("Loading your store…", 12, Theme.MUTED, false);
    private final JLabel identityName = Theme.label("", 22, Theme.INK, true);
    private final JLabel currency = Theme.label("", 13, Theme.MUTED, false);
    private final JButton save = WorkspaceUi.action("Save profile", "saveStoreSettings", true, this::save);
    private final JButton saveLogo = WorkspaceUi.action("Save logo", "saveStoreLogo", true, this::saveLogo);
    private final JCheckBox usd = new JCheckBox("Accept USD alongside the store currency");
    private final ProductImages.Thumbnail logo = new ProductImages.Thumbnail("Store logo");

    private StoreSettingsOperations.Snapshot context;
    private ProductMediaScreen picker;
    /**
     * Logo entries from the service. saveLogo passes the current list along with the selection.
     */
    private List<JsonNode> logos = List.of();
    /**
     * Media id chosen in the picker, or an empty string once Remove logo is pressed. It is only
     * sent while logoDirty is set.
     */
    private String selectedLogo;
    /**
     * True while a load or save is running. It blocks new loads and saves, and updateState()
     * disables every editing control while it is set.
     */
    private boolean busy;
    private boolean closed;
    /**
     * Set while fields are filled programmatically, so the document listeners' calls to
     * updateState() return early instead of reading half-updated fields.
     */
    private boolean loading;
    private boolean logoDirty;
    /**
     * False until the logo list for the current generation arrives, and the logo buttons stay
     * disabled until then. A failed logo save resets it, so a reload is needed.
     */
    private boolean logoLoaded;
    /**
     * True when the identity card sits in a tab because the panel is under 980 pixels wide.
     */
    private boolean compact;
    /**
     * Request counter. load, save and saveLogo each take a new value, loadLogo reuses the current
     * one, and close() bumps it so every pending callback sees a mismatch and returns.
     */
    private int generation;

    private Runnable home;
    private final JButton back = WorkspaceUi.action("← Back", "storeSettingsBack", false,
            () -> { if (home != null) home.run(); });

    /**
     * Passing null hides the back button again; otherwise the button runs the given action.
     */
    public void backToHome(Runnable action) { home = action; back.setVisible(action != null); }

    public StoreSettingsScreen(StoreSettingsOperations service, AssetSource assets,
                               Consumer<StoreSettingsOperations.Snapshot> changed,
                               Function<Exception, Boolean> expired) {
        super(new BorderLayout()); setBackground(RecordUi.CANVAS); setBorder(Theme.pad(10, 16));
        setName("storeSettingsScreen"); this.service = service; this.images = new ProductImages(assets);
        this.changed = changed; this.expired = expired;

        JPanel header = Theme.panel(new BorderLayout(16, 0));
        JPanel words = Theme.column();
        Theme.add(words, Theme.label("Store details", 23, Theme.INK, true)); Theme.gap(words, 2);
        Theme.add(words, Theme.label("Your brand, contact details and business settings.", 12, Theme.MUTED, false));
        header.add(words); back.setVisible(false); header.add(back, BorderLayout.WEST);
        // Reload first asks canLeave(), so unsaved edits are confirmed before load(true) discards
        // them through a rebuild.
        header.add(WorkspaceUi.action("Reload", "reloadStoreSettings", false,
                () -> { if (canLeave()) load(true); }), BorderLayout.EAST);
        editor.add(header, BorderLayout.NORTH);

        // Switching tabs re-evaluates which group the save button targets and whether that group
        // is dirty.
        tabs.setName("storeSettingsTabs"); tabs.addChangeListener(event -> updateState());
        center.add(tabs); identity.setPreferredSize(new Dimension(300, 440)); center.add(identity, BorderLayout.EAST);
        editor.add(center);

        JPanel footer = Theme.panel(new BorderLayout(16, 0)); footer.setBorder(Theme.pad(2, 0));
        message.setName("storeSettingsMessage"); footer.add(message); footer.add(save, BorderLayout.EAST);
        editor.add(footer, BorderLayout.SOUTH); add(editor);

        usd.addActionListener(event -> updateState());
        // A resize can move the identity card between the side column and a tab; see
        // layoutIdentity().
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) { layoutIdentity(); }
        });
        load();
    }

    private void load() { load(false); }

    private void load(boolean refresh) {
        // A load is ignored while another load or a save runs, and after close.
        if (busy || closed) return;
        loading = true; busy = true; message.setText("Loading your store…"); save.setEnabled(false);
        int request = ++generation;
        // refresh picks service.reload() over service.load(). The result rebuilds the whole form,
        // and the logo list is then fetched separately.
        WorkspaceUi.background(message, () -> refresh ? service.reload() : service.load(), value -> {
            if (closed || request != generation) return;
            // loading stays true across build(), so listeners attached to the new fields don't run
            // updateState() on a partly built form. It is cleared before the explicit
            // updateState() call.
            context = value; build(); busy = false; loading = false;
            message.setText("Your saved store details"); updateState(); loadLogo();
        }, exception -> {
            if (closed || request != generation) return;
            busy = false; loading = false; failure(exception);
        });
    }

    private void build() {
        // Clears all inputs, baselines, tabs and any pending logo choice, because the form is
        // rebuilt from the new snapshot.
        fields.clear(); baseline.clear(); tabs.removeAll(); logoDirty = false;
        for (StoreSettingsDocument.Group group : StoreSettingsDocument.Group.values()) {
            fields.put(group, new LinkedHashMap<>());
            // Each group's baseline is taken before any field is created, because field() reads
            // its initial text from it.
            baseline.put(group, StoreSettingsDocument.values(group, context.values()));
        }
        JPanel profile = form("Profile & contact", "Customers see these details on your storefront and receipts.");
        field(profile, StoreSettingsDocument.Group.PROFILE, "name", "Store name", false);
        field(profile, StoreSettingsDocument.Group.PROFILE, "description", "About your business", true);
        field(profile, StoreSettingsDocument.Group.PROFILE, "address", "Physical address", true);
        JPanel contacts = Theme.panel(new GridLayout(1, 2, 16, 0));
        JPanel phone = Theme.column(); JPanel email = Theme.column();
        field(phone, StoreSettingsDocument.Group.PROFILE, "contact_phone", "Phone number", false);
        field(email, StoreSettingsDocument.Group.PROFILE, "contact_email", "Email address", false);
        contacts.add(phone); contacts.add(email); Theme.add(profile, contacts);
        JPanel brand = Theme.column();
        field(brand, StoreSettingsDocument.Group.PROFILE, "brand_color", "Brand colour · #RRGGBB", false);
        JButton color = WorkspaceUi.action("Choose colour", "chooseStoreColour", false, () -> {
            if (!context.access().editStoreSettings()) return;
            String raw = fields.get(StoreSettingsDocument.Group.PROFILE).get("brand_color").getText();
            // Falls back to the theme blue when the field text is not something Color.decode
            // accepts, such as an empty field.
            Color initial = Theme.BLUE; try { initial = Color.decode(raw); } catch (RuntimeException ignored) { }
            Color selected = JColorChooser.showDialog(this, "Your brand colour", initial);
            // The alpha byte is masked off before formatting. For example, red 18, green 52, blue
            // 86 gives getRGB 0xFF123456, which masks to 0x123456 and is written as #123456.
            if (selected != null) fields.get(StoreSettingsDocument.Group.PROFILE).get("brand_color")
                    .setText(String.format("#%06X", selected.getRGB() & 0xffffff));
        });
        color.setEnabled(context.access().editStoreSettings()); Theme.add(brand, color);
        Theme.add(profile, brand);
        tabs.addTab("Profile", wrapped(profile));

        JPanel social = form("Stay connected", "Give customers the right places to find your business.");
        for (String key : StoreSettingsDocument.SOCIAL) {
            field(social, StoreSettingsDocument.Group.SOCIAL, key, socialTitle(key), false);
        }
        tabs.addTab("Social links", wrapped(social));

        JPanel rates = form("Currency", "Store currency: " + Money.unit(context.store().currency()));
        Theme.add(rates, WorkspaceUi.copy("Your store's base currency is kept as configured. USD support can be managed separately.",
                13, Theme.MUTED));
        Theme.gap(rates, 20);
        usd.setName("storeUsdEnabled"); usd.setOpaque(false); usd.setFont(Theme.font(14, true));
        // The checkbox is set from the baseline rather than backed by a field, and draft() adds
        // usd_activated from it separately.
        usd.setSelected(baseline.get(StoreSettingsDocument.Group.CURRENCY).path("usd_activated").asBoolean());
        Theme.add(rates, usd);
        Theme.gap(rates, 20);
        field(rates, StoreSettingsDocument.Group.CURRENCY, "local_per_usd",
                "1 USD equals how much " + context.store().currency() + "?", false);
        Theme.add(rates, WorkspaceUi.copy("Exchange rates keep their precision. Existing orders retain their own currency and amounts.",
                12, Theme.MUTED));
        Theme.gap(rates, 18);
        // The reason checks mirror canEdit's CURRENCY rule in order: a USD base currency first,
        // then the missing USD permission, and otherwise the verification flag.
        if (!canEdit(StoreSettingsDocument.Group.CURRENCY)) {
            String reason = context.store().currency().equals("USD")
                    ? "This store already uses USD as its base currency."
                    : !context.access().usdSettings()
                    ? "Only a store admin can change USD support."
                    : "Business verification is required before enabling USD support.";
            Theme.add(rates, WorkspaceUi.copy(reason, 13, Theme.color(ColorToken.SETTINGS_WARNING)));
            Theme.gap(rates, 12);
            // The web settings link is only offered when the service reports cloud mode.
            if (service.cloud()) Theme.add(rates, WorkspaceUi.action("Open web settings", "openCurrencyWeb", false,
                    () -> RecordUi.browse("https://admin.shopfront.example/settings/basic-info", message::setText)));
        }
        usd.setEnabled(canEdit(StoreSettingsDocument.Group.CURRENCY));
        tabs.addTab("Currency", wrapped(rates));

        buildIdentity();
        // tabs.removeAll() above dropped the identity tab, so in compact mode it is added back
        // here. layoutIdentity() then only acts if the width class changed.
        if (compact) tabs.addTab("Logo & sharing", identity);
        layoutIdentity();
        tabs.requestFocusInWindow();
        resetScroll();
    }

    private void layoutIdentity() {
        // A width of 0, before the panel is laid out, counts as wide. For example, 900 pixels is
        // narrow and 1200 is wide.
        boolean narrow = getWidth() > 0 && getWidth() < 980;
        if (narrow == compact) return;
        compact = narrow;
        if (compact) {
            center.remove(identity);
            // The tab is only added once the three settings tabs exist. A resize before the first
            // build leaves the card detached until build() adds it.
            if (tabs.getTabCount() >= 3) tabs.addTab("Logo & sharing", identity);
        } else {
            int at = tabs.indexOfComponent(identity);
            if (at >= 0) tabs.removeTabAt(at);
            center.add(identity, BorderLayout.EAST);
        }
        center.revalidate(); center.repaint(); updateState();
    }

    /**
     * Deferred to a later event so the scroll positions are reset after the new tabs have been
     * laid out.
     */
    private void resetScroll() { SwingUtilities.invokeLater(() -> {
        for (Component item : tabs.getComponents()) if (item instanceof JScrollPane scroll) scroll.getViewport().setViewPosition(new Point());
    }); }

    private JPanel form(String title, String description) {
        JPanel form = Theme.column(); form.setBorder(Theme.pad(16, 20));
        Theme.add(form, Theme.label(title, 19, Theme.INK, true)); Theme.gap(form, 5);
        Theme.add(form, WorkspaceUi.copy(description, 12, Theme.MUTED)); Theme.gap(form, 14);
        return form;
    }

    private JScrollPane wrapped(JPanel form) {
        WorkspaceUi.WidthPanel holder = new WorkspaceUi.WidthPanel(); holder.setBackground(Theme.color(ColorToken.CARD)); holder.setOpaque(true); holder.add(form, BorderLayout.NORTH);
        JScrollPane scroll = Theme.scroll(holder); scroll.setBorder(BorderFactory.createLineBorder(RecordUi.EDGE)); return scroll;
    }

    private void field(JPanel form, StoreSettingsDocument.Group group, String key, String title, boolean multiline) {
        Theme.add(form, Theme.label(title, 12, Theme.INK, true)); Theme.gap(form, 7);
        JTextComponent input = multiline ? new JTextArea(3, 24) : new JTextField();
        input.setName("store-" + key); input.setFont(Theme.font(14, false));
        // path() on a missing key yields a missing node whose text is empty, so absent settings
        // show as blank fields.
        input.setText(baseline.get(group).path(key).asText()); input.setEditable(canEdit(group));
        if (input instanceof JTextArea area) { area.setLineWrap(true); area.setWrapStyleWord(true); area.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(RecordUi.EDGE), Theme.pad(9, 10))); }
        input.setPreferredSize(new Dimension(340, multiline ? 78 : 42)); input.setMaximumSize(new Dimension(Integer.MAX_VALUE, multiline ? 78 : 42));
        Theme.add(form, input); Theme.gap(form, 17); fields.get(group).put(key, input);
        // Every keystroke re-runs updateState(), which recomputes whether the active group is
        // dirty.
        input.getDocument().addDocumentListener(WorkspaceUi.listener(this::updateState));
    }

    private boolean canEdit(StoreSettingsDocument.Group group) {
        if (context == null) return false;
        // SOCIAL uses the store-settings permission in cloud mode and the edit permission
        // otherwise. CURRENCY also needs the kyc_verified flag in the snapshot values and a base
        // currency other than USD.
        return switch (group) {
            case PROFILE -> context.access().editStoreSettings();
            case SOCIAL -> service.cloud() ? context.access().storeSettings()
                    : context.access().editStoreSettings();
            case CURRENCY -> context.access().usdSettings() && context.values().path("kyc_verified").asBoolean() && !context.store().currency().equals("USD");
        };
    }

    /**
     * Rebuilt whenever the logo list arrives, so the button states reflect busy, logoLoaded and
     * the edit permission at that moment.
     */
    private void buildIdentity() {
        identity.removeAll(); JPanel content = Theme.column();
        logo.setPreferredSize(new Dimension(190, 138)); logo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 138));
        Theme.add(content, logo); Theme.gap(content, 18);
        identityName.setText(context.store().name()); identityName.setToolTipText(context.store().name());
        Theme.add(content, identityName); Theme.gap(content, 8);
        currency.setText(Money.unit(context.store().currency())); Theme.add(content, currency); Theme.gap(content, 18);
        JButton choose = WorkspaceUi.action("Choose logo", "chooseStoreLogo", false, this::pickLogo);
        choose.setEnabled(!busy && logoLoaded && context.access().editStoreSettings()); Theme.add(content, choose); Theme.gap(content, 8);
        JButton remove = WorkspaceUi.action("Remove logo", "removeStoreLogo", false, () -> {
            // An empty selection marks removal; nothing changes in the service until Save logo
            // runs.
            selectedLogo = ""; logoDirty = true; message.setText("Logo will be removed when you click Save logo."); updateState();
        });
        remove.setEnabled(!busy && logoLoaded && context.access().editStoreSettings()); Theme.add(content, remove); Theme.gap(content, 8);
        Theme.add(content, saveLogo);
        Theme.gap(content, 26); Theme.add(content, Theme.label("DIGITAL CONTACT CARD", 10, Theme.MUTED, true)); Theme.gap(content, 9);
        Theme.add(content, WorkspaceUi.copy("Share your business details in one link.", 12, Theme.MUTED)); Theme.gap(content, 12);
        StoreSettingsOperations.Website website = context.website();
        JButton share = WorkspaceUi.action("Copy contact card link", "copyStoreCard", false, () -> {
            // The card link is the website URL with /vcard appended. The copy, open and share
            // buttons are disabled, and a reason is shown, when the website is not available.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(website.url() + "/vcard"), null);
            message.setText("Contact card link copied.");
        });
        share.setEnabled(website.available()); Theme.add(content, share); Theme.gap(content, 8);
        JButton open = WorkspaceUi.action("Open contact card ↗", "visitStorefront", false,
                () -> RecordUi.browse(website.url() + "/vcard", message::setText));
        open.setEnabled(website.available()); Theme.add(content, open); Theme.gap(content, 8);
        JButton shareTo = WorkspaceUi.action("Share contact card…", "shareStoreCard", false,
                () -> shareCard(website.url() + "/vcard"));
        shareTo.setEnabled(website.available()); Theme.add(content, shareTo);
        if (!website.available()) { Theme.gap(content, 10); Theme.add(content, WorkspaceUi.copy(website.reason(), 12, Theme.MUTED)); }
        WorkspaceUi.WidthPanel holder = new WorkspaceUi.WidthPanel();
        holder.add(content, BorderLayout.NORTH); identity.add(Theme.scroll(holder));
    }

    private void shareCard(String url) {
        JPopupMenu choices = new JPopupMenu();
        // The card URL is encoded once and appended as the query value of each share target. Each
        // target opens through the browser, with errors reported in the status line.
        String encoded = URLEncoder.encode(url, StandardCharsets.UTF_8);
        String[][] options = {
                {"WhatsApp", "https://api.whatsapp.com/send?text=" + encoded},
                {"Facebook", "https://www.facebook.com/sharer/sharer.php?u=" + encoded},
                {"X / Twitter", "https://twitter.com/intent/tweet?url=" + encoded},
                {"LinkedIn", "https://www.linkedin.com/sharing/share-offsite/?url=" + encoded}};
        for (String[] option : options) {
            JMenuItem item = new JMenuItem(option[0]);
            item.setPreferredSize(new Dimension(190, 40));
            item.addActionListener(action -> RecordUi.browse(option[1], message::setText));
            choices.add(item);
        }
        // The share button is looked up by name because buildIdentity() recreates it, and the
        // popup opens just below it.
        Component source = findNamed(this, "shareStoreCard");
        choices.show(source, 0, source.getHeight());
    }

    private void loadLogo() {
        // Reuses the current generation instead of taking a new one, so a later load or save
        // cancels this fetch, but this fetch does not cancel them.
        logoLoaded = false; int request = generation;
        WorkspaceUi.background(service::logos, value -> {
            if (closed || request != generation) return;
            // A pending logo choice stays on screen instead of being replaced by the stored logo.
            logos = value; logoLoaded = true; if (!logoDirty) showLogo(); buildIdentity(); updateState();
        }, exception -> {
            if (closed || request != generation) return;
            if (!expired.apply(exception)) message.setText("Logo unavailable. Reload to try again.");
        });
    }

    /**
     * Shows the first logo's url field, falling back to its get_url field. An empty list loads an
     * empty URL.
     */
    private void showLogo() { String url = logos.isEmpty() ? "" : Json.text(logos.get(0), "url", Json.text(logos.get(0), "get_url")); images.load(url, logo); }

    private void pickLogo() {
        if (busy || !logoLoaded || !context.access().editStoreSettings()) return;
        // Errors while constructing the picker go to failure(). The editor is only swapped out
        // after construction succeeds.
        try {
            // The picker replaces the whole editor. Its selection callback keeps only the first
            // selected image, taking its media_id for saving and its url for the preview.
            picker = new ProductMediaScreen(service.mediaLibrary(), context.store(), images, true, Map.of(), 0, 1,
                    selected -> {
                        if (!selected.isEmpty()) {
                            JsonNode image = selected.values().iterator().next(); selectedLogo = image.path("media_id").asText();
                            logoDirty = true; images.load(image.path("url").asText(), logo);
                        }
                        // Confirm and cancel both end in finishPicker(), which closes the picker
                        // and puts the editor back.
                        finishPicker(); updateState();
                    }, this::finishPicker, "a store logo", "your store logo");
            removeAll(); add(picker); revalidate(); repaint();
        } catch (Exception exception) { failure(exception); }
    }

    private void finishPicker() {
        if (picker != null) picker.close(); picker = null; removeAll();
        Theme.ensureCurrent(editor); add(editor); revalidate(); repaint();
    }

    // The logo tab, when it is shown as a tab, falls back to the currency group.
    private StoreSettingsDocument.Group activeGroup() { return StoreSettingsDocument.Group.values()[Math.min(2, Math.max(0, tabs.getSelectedIndex()))]; }

    private ObjectNode draft(StoreSettingsDocument.Group group) {
        // Builds a fresh node from the current text of every input in the group. The currency
        // draft also carries usd_activated from the checkbox.
        ObjectNode value = Json.MAPPER.createObjectNode(); fields.get(group).forEach((key, input) -> value.put(key, input.getText()));
        if (group == StoreSettingsDocument.Group.CURRENCY) value.put("usd_activated", usd.isSelected()); return value;
    }

    /**
     * A group only counts as dirty once it has a baseline, so nothing is dirty before the first
     * load. The comparison is JSON node equality against the draft.
     */
    private boolean dirty(StoreSettingsDocument.Group group) { return baseline.containsKey(group) && !baseline.get(group).equals(draft(group)); }

    private void updateState() {
        // Returns early while loading, before the first snapshot, or before any tabs exist.
        if (loading || context == null || tabs.getTabCount() == 0) return;
        StoreSettingsDocument.Group group = activeGroup(); boolean modified = dirty(group);
        // Editability is reset for every group, not just the active one, so a running save locks
        // all tabs.
        fields.forEach((key, values) -> values.values().forEach(input -> input.setEditable(!busy && canEdit(key))));
        usd.setEnabled(!busy && canEdit(StoreSettingsDocument.Group.CURRENCY));
        for (String name : List.of("chooseStoreLogo", "removeStoreLogo", "chooseStoreColour")) {
            // The colour button needs only the edit permission, while the logo buttons also wait
            // for logoLoaded.
            Component action = findNamed(this, name); if (action != null) action.setEnabled(!busy && context.access().editStoreSettings() && (name.equals("chooseStoreColour") || logoLoaded));
        }
        // Index 3 is the identity tab in compact mode, where there is no group to save, so the
        // button is hidden there.
        save.setVisible(tabs.getSelectedIndex() < 3); save.setPreferredSize(new Dimension(205, 46));
        save.setText(switch (group) { case PROFILE -> "Save profile"; case SOCIAL -> "Save social links"; case CURRENCY -> "Save currency settings"; });
        save.setEnabled(!busy && modified && canEdit(group)); saveLogo.setEnabled(!busy && logoLoaded && logoDirty && context.access().editStoreSettings());
        // The tab title at the group's ordinal names the change. For example, SOCIAL has ordinal
        // 1, which gives "Unsaved changes in social links."
        if (modified && !busy) message.setText("Unsaved changes in " + tabs.getTitleAt(group.ordinal()).toLowerCase() + ".");
    }

    private void save() {
        if (busy || context == null) return;
        // Only the active group's draft is sent. A deep copy of its baseline goes along as the
        // expected state, so the node handed to the background task is separate from the one the
        // screen keeps.
        StoreSettingsDocument.Group group = activeGroup(); ObjectNode changes = draft(group); ObjectNode expected = baseline.get(group).deepCopy();
        busy = true; updateState(); message.setText("Saving…");
        int request = ++generation;
        WorkspaceUi.background(message, () -> service.save(group, expected, changes), value -> {
            if (closed || request != generation) return;
            // Only the saved group's baseline is refreshed, so unsaved edits in other tabs keep
            // their old baselines and stay dirty.
            context = value; busy = false; baseline.put(group, StoreSettingsDocument.values(group, value.values()));
            // loading suppresses the document listeners while the fields are overwritten with the
            // saved values, which may differ from what was typed.
            loading = true;
            fields.get(group).forEach((key, input) -> input.setText(baseline.get(group).path(key).asText()));
            if (group == StoreSettingsDocument.Group.CURRENCY) usd.setSelected(baseline.get(group).path("usd_activated").asBoolean());
            loading = false; identityName.setText(value.store().name());
            changed.accept(value); updateState(); message.setText("Saved to " + value.store().name() + "."); loadLogo();
        }, exception -> {
            if (closed || request != generation) return;
            busy = false; updateState(); failure(exception);
        });
    }

    private void saveLogo() {
        if (busy || !logoDirty || !logoLoaded) return;
        busy = true; updateState(); message.setText("Saving logo…");
        int request = ++generation;
        // Saves the logo and then reloads the snapshot in the same background task, returning both
        // results together.
        WorkspaceUi.background(message, () -> new LogoSave(service.saveLogo(logos, selectedLogo), service.load()), value -> {
            if (closed || request != generation) return;
            logos = value.logos(); context = value.context(); logoDirty = false; busy = false;
            showLogo(); updateState(); message.setText("Store logo saved."); changed.accept(context);
        }, exception -> {
            if (closed || request != generation) return;
            // After a failed logo save, logoLoaded is cleared, which disables the logo buttons
            // until a reload fetches the list again. The hint is appended to whatever failure()
            // left in the status line.
            busy = false; logoLoaded = false; updateState(); failure(exception);
            message.setText(message.getText() + " Reload before trying the logo again.");
        });
    }

    /**
     * Carries both results of the logo save task to its success callback.
     */
    private record LogoSave(List<JsonNode> logos, StoreSettingsOperations.Snapshot context) { }

    /**
     * Depth-first search by component name that returns the first match, or null if none is found.
     */
    private static Component findNamed(Container parent, String name) {
        for (Component child : parent.getComponents()) {
            if (name.equals(child.getName())) return child;
            if (child instanceof Container nested) {
                Component found = findNamed(nested, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void failure(Exception exception) {
        // Error text is shown only when the expired callback returns false.
        if (!expired.apply(exception)) {
            message.setText(WorkspaceUi.error(exception));
            message.setToolTipText(WorkspaceUi.error(exception));
        }
    }

    public boolean canLeave() {
        // Leaving is refused while busy and deferred to an open picker. The confirmation dialog
        // appears only when the logo or any group is dirty, and choosing Yes allows leaving.
        return !busy && (picker == null || picker.canLeave())
                && (!(logoDirty || baseline.keySet().stream().anyMatch(this::dirty)) || JOptionPane.showConfirmDialog(
                this, "Discard unsaved store changes?", "Unsaved changes",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION);
    }

    /**
     * Bumping generation makes every pending callback return early, and load() refuses to run once
     * closed is set.
     */
    @Override public void close() { closed = true; generation++; if (picker != null) picker.close(); images.close(); }

    /**
     * Known social keys get fixed labels; any other key takes its label from OrderRecord.title.
     */
    private static String socialTitle(String key) { return switch (key) {
        case "whatsapp_number" -> "WhatsApp number"; case "facebook_url" -> "Facebook handle · facebook.com/";
        case "twitter_url" -> "X / Twitter handle · twitter.com/"; case "instagram_handle" -> "Instagram handle";
        case "tiktok_handle" -> "TikTok handle"; default -> OrderRecord.title(key);
    }; }
}
