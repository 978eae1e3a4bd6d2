/*
 * Builds a Swing panel that lists stores as selectable cards under a search field, keeps one
 * selected store, and hands it to caller-supplied callbacks for opening or offline setup. The
 * constructor builds one card per store, in the order of the copied store list, so the lists of
 * buttons, rows and trailing icons share indexes with `stores`. Typing in the search field runs
 * filterStores, which hides rows that don't match and may move the selection. updateChoices then
 * restyles the cards and calls updateActions to sync button state and labels. busy and failed
 * bracket an open attempt through the `opening` flag, and createStore and offlineSetup attach
 * optional actions after construction.
 */
package com.alnomex.desktop.app;

import com.alnomex.desktop.operatingmode.UsageMode;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.FixedColorToken;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Store entrance: searchable list of stores inside a bounded, centered width. */
public final class StorePickerScreen extends JPanel {
    /**
     * Background and foreground pairs for avatar emblems: index 0 fills the emblem and index 1
     * colors its initials.
     */
    private static final Color[][] AVATAR_TINTS = {
            {Theme.fixed(FixedColorToken.AVATAR_BLUE_BACKGROUND), Theme.fixed(FixedColorToken.AVATAR_BLUE_FOREGROUND)},
            {Theme.fixed(FixedColorToken.AVATAR_GREEN_BACKGROUND), Theme.fixed(FixedColorToken.AVATAR_GREEN_FOREGROUND)},
            {Theme.fixed(FixedColorToken.AVATAR_GOLD_BACKGROUND), Theme.fixed(FixedColorToken.AVATAR_GOLD_FOREGROUND)},
            {Theme.fixed(FixedColorToken.AVATAR_PURPLE_BACKGROUND), Theme.fixed(FixedColorToken.AVATAR_PURPLE_FOREGROUND)}};
    /** Deterministic avatar tint keyed by a business's identity. */
    private static Color[] avatarTint(String seed) {
        // floorMod keeps the index in 0..3 even when hashCode is negative. For example, a hash of
        // -5 gives floorMod(-5, 4) = 3, the purple pair. Because String.hashCode is fully
        // specified, the same seed always picks the same pair.
        return AVATAR_TINTS[Math.floorMod(seed.hashCode(), AVATAR_TINTS.length)];
    }
    /** Up to two initials derived from a business name. */
    private static String initials(String name) {
        // The name must be non-null, since trim is called on it. A blank name falls back to "?".
        String trimmed = name.trim();
        if (trimmed.isEmpty()) return "?";
        // Trimming first guarantees words[0] is non-empty. For example, "blue  harbor shop" splits
        // into three words and gives "BH", while "Ade & Sons" gives only "A" because the second
        // word starts with '&'.
        String[] words = trimmed.split("\\s+");
        StringBuilder result = new StringBuilder().append(Character.toUpperCase(words[0].charAt(0)));
        if (words.length > 1 && Character.isLetterOrDigit(words[1].charAt(0))) {
            result.append(Character.toUpperCase(words[1].charAt(0)));
        }
        return result.toString();
    }
    /**
     * Immutable copy whose index i lines up with index i of choices, choiceRows and trailingIcons;
     * filterStores and updateChoices rely on that alignment.
     */
    private final List<StoreChoice> stores;
    private final List<JButton> choices = new ArrayList<>();
    private final List<JPanel> choiceRows = new ArrayList<>();
    private final List<JLabel> trailingIcons = new ArrayList<>();
    private final JPanel storeList = Theme.column();
    private final JButton open = Theme.button("Open Store", true);
    private final JButton offline = Theme.button("Set up Offline", false);
    private final JButton create = Theme.button("Create your first Store", true);
    private final JTextArea status = WorkspaceUi.copy("", 12, Theme.color(ColorToken.DANGER));
    private final JTextField search;
    private final JLabel noMatches = Theme.label("No stores match your search.", 13, Theme.MUTED, false);
    private final JScrollPane listScroll;
    /**
     * Null when there are no stores or when a search matches nothing, which keeps Open Store
     * disabled.
     */
    private StoreChoice selected;
    private Consumer<StoreChoice> offlineAction;
    /**
     * True from busy() until failed(). While true, updateActions keeps every action disabled and
     * leaves the Open button's text alone.
     */
    private boolean opening;

    public StorePickerScreen(List<StoreChoice> stores, String preferred, Consumer<StoreChoice> selectedAction,
                             Runnable cancel, Runnable refresh) {
        super(new BorderLayout());
        setOpaque(false);
        this.stores = List.copyOf(stores);
        // The store whose id equals preferred wins, otherwise the first store; with no stores the
        // selection starts as null. A null preferred never matches, so it also falls back to the
        // first store.
        selected = stores.stream().filter(s -> s.id().equals(preferred)).findFirst().orElse(stores.isEmpty() ? null : stores.get(0));

        JPanel body = Theme.panel(new BorderLayout(0, 12)); body.setBorder(Theme.pad(16, 24));
        JPanel heading = Theme.column();
        JPanel titleRow = Theme.panel(new BorderLayout(12, 0));
        titleRow.add(Theme.label("Choose your store", 20, Theme.INK, true), BorderLayout.CENTER);
        // The back action appears only when a cancel callback is supplied.
        if (cancel != null) titleRow.add(touchAction(WorkspaceUi.action("←  Back to your store", "cancelStoreSwitch", false, cancel)), BorderLayout.EAST);
        Theme.add(heading, titleRow); Theme.gap(heading, 4);
        Theme.add(heading, Theme.label("Each Store opens with its own sales, stock and settings.", 12, Theme.MUTED, false));
        Theme.gap(heading, 10);
        search = new JTextField();
        search.setName("storeSearch"); search.getAccessibleContext().setAccessibleName("Search your stores");
        search.putClientProperty("JTextField.placeholderText", "Search your stores…");
        search.putClientProperty("JTextField.leadingIcon", new Theme.Glyph("search", 18, Theme.MUTED));
        search.setPreferredSize(new Dimension(320, 42)); search.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        // All three document events rerun the filter, so every keystroke, deletion or paste
        // refilters the list at once.
        search.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { filterStores(); }
            @Override public void removeUpdate(DocumentEvent e) { filterStores(); }
            @Override public void changedUpdate(DocumentEvent e) { filterStores(); }
        });
        Theme.add(heading, search); body.add(heading, BorderLayout.NORTH);

        storeList.setName("storeChoices");
        // With no stores, the list shows first-store guidance in place of cards.
        if (stores.isEmpty()) {
            Theme.add(storeList, Theme.label("Create your first Store", 19, Theme.INK, true));
            Theme.gap(storeList, 8);
            Theme.add(storeList, WorkspaceUi.copy("Your account is ready. Add the business details to start selling.", 14, Theme.MUTED));
        }
        // Added before any rows, so the no-match message sits at the top of the list when shown.
        noMatches.setName("storeSearchEmpty"); noMatches.setVisible(false); Theme.add(storeList, noMatches);
        for (StoreChoice store : stores) {
            JButton choice = Theme.button("", false); choice.setName("store-" + store.id()); choice.setLayout(new BorderLayout(12, 0));
            // A fixed 76-pixel height with unbounded width lets the card stretch across the list
            // without growing taller.
            choice.setMargin(new Insets(10, 14, 10, 14)); choice.putClientProperty("JButton.buttonType", null); choice.setPreferredSize(new Dimension(740, 76)); choice.setMaximumSize(new Dimension(Integer.MAX_VALUE, 76));
            // The seed joins id and name, so the tint follows that pair rather than the name
            // alone.
            var tint = avatarTint(store.id() + "|" + store.name());
            Theme.Rounded emblem = new Theme.Rounded(tint[0], null, 40); emblem.setLayout(new GridBagLayout());
            emblem.setPreferredSize(new Dimension(40, 40));
            emblem.add(Theme.label(initials(store.name()), 15, tint[1], true));
            choice.add(emblem, BorderLayout.WEST);
            JPanel detail = Theme.column();
            Theme.add(detail, Theme.label(store.name(), 15, Theme.INK, true));
            Theme.gap(detail, 3);
            Theme.add(detail, Theme.label(store.detail(), 12, Theme.MUTED, false));
            choice.add(detail, BorderLayout.CENTER);
            JPanel badge = Theme.panel(new GridBagLayout());
            // The icon is kept in trailingIcons so updateChoices can swap the arrow for a check on
            // the selected card.
            JLabel trailingIcon = new JLabel(new Theme.Glyph("arrow", 19, Theme.BLUE));
            badge.add(Theme.label(store.modeLabel(), 12, Theme.BLUE, true));
            badge.add(Box.createHorizontalStrut(10));
            badge.add(trailingIcon);
            choice.add(badge, BorderLayout.EAST);
            trailingIcons.add(trailingIcon);
            choice.getAccessibleContext().setAccessibleName(store.name() + ", " + store.modeLabel());
            // Clicking a card only selects it and clears any earlier error; opening goes through
            // the Open Store button.
            choice.addActionListener(e -> { selected = store; setStatus(""); updateChoices(); });
            // The row adds an 8-pixel gap under the card, so its 84-pixel cap is the 76-pixel card
            // plus that gap. filterStores hides both the card and its row together.
            JPanel row = Theme.panel(new BorderLayout()); row.setBorder(new EmptyBorder(0, 0, 8, 0));
            row.add(choice); row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 84));
            choices.add(choice); choiceRows.add(row); Theme.add(storeList, row);
        }
        // Runs after the loop because it walks the filled choices list. It sets the first styling
        // and button state.
        updateChoices();
        WorkspaceUi.WidthPanel listHolder = new WorkspaceUi.WidthPanel();
        listHolder.add(storeList, BorderLayout.NORTH);
        // listScroll is assigned only here, after the search listener is registered, which is why
        // filterStores checks it for null.
        listScroll = Theme.scroll(listHolder); listScroll.setName("storeListScroll");
        body.add(listScroll, BorderLayout.CENTER);

        JPanel bottom = Theme.panel(new BorderLayout(12, 8)); bottom.setBorder(new EmptyBorder(2, 0, 0, 0));
        status.setName("storeEntryStatus"); status.setVisible(false); bottom.add(status, BorderLayout.NORTH);
        JPanel actions = Theme.panel(new BorderLayout(12, 0));
        actions.add(touchAction(WorkspaceUi.action("Refresh stores", "refreshStores", false, refresh)), BorderLayout.WEST);
        // Enabled only with a selection. The listener checks again because filtering can clear the
        // selection later.
        open.setName("openStore"); open.setEnabled(selected != null); open.addActionListener(e -> { if (selected != null) selectedAction.accept(selected); });
        JPanel entry = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        // Hidden until createStore supplies an action and the account has no stores.
        create.setName("createFirstStore"); create.setVisible(false);
        // Hidden until offlineSetup supplies an action; updateActions then limits it further to
        // Cloud selections.
        offline.setName("setupOfflineStore"); offline.setVisible(false); offline.addActionListener(e -> { if (selected != null && offlineAction != null) offlineAction.accept(selected); });
        entry.add(touchAction(create)); entry.add(touchAction(offline)); entry.add(touchAction(open));
        actions.add(entry, BorderLayout.EAST); bottom.add(actions, BorderLayout.CENTER); body.add(bottom, BorderLayout.SOUTH);
        // A null layout with a custom doLayout caps the body at 920 pixels and centers it. At
        // width 1200 the body gets x = (1200 - 920) / 2 = 140 and width 920; at width 700 it gets
        // x = max(0, -110) = 0 and width 700.
        JPanel centered = new JPanel(null) { @Override public void doLayout() {
            body.setBounds(Math.max(0, (getWidth() - 920) / 2), 0, Math.min(920, getWidth()), getHeight());
        } }; centered.setOpaque(false); centered.add(body); add(centered);
    }

    /**
     * Returns the create button when it is showing (an empty account with an action), otherwise
     * Open Store.
     */
    public JButton defaultButton() { return create.isVisible() ? create : open; }
    public void createStore(Runnable action) {
        // Removes every earlier listener so repeated calls replace the action rather than stack
        // it; a null action leaves the button with none.
        for (var listener : create.getActionListeners()) create.removeActionListener(listener);
        if (action != null) create.addActionListener(e -> action.run());
        // Shown only with an action and no stores, and enabled only when not mid-open as well.
        create.setVisible(action != null && stores.isEmpty()); create.setEnabled(!opening && action != null && stores.isEmpty());
    }
    public void offlineSetup(Consumer<StoreChoice> action) {
        // Visibility set here is immediately narrowed by updateActions to Cloud selections.
        offlineAction = action; offline.setVisible(action != null); updateActions();
    }
    /**
     * The flag is set before updateActions so every action disables and the label is not
     * recomputed; the "Opening" text is then set afterwards. Disabling cards and search stops the
     * selection changing while the open is in progress.
     */
    public void busy() { opening = true; updateActions(); open.setText("Opening your store…"); setStatus(""); create.setEnabled(false); choices.forEach(b -> b.setEnabled(false)); if (search != null) search.setEnabled(false); }
    /**
     * Reverses busy(). The text is reset first, and updateActions may then replace it with the
     * selected store's own action label.
     */
    public void failed(String message) { opening = false; setStatus(message); open.setText("Open Store"); updateActions(); choices.forEach(b -> b.setEnabled(true)); if (search != null) search.setEnabled(true); create.setEnabled(create.isVisible()); }
    /** Keeps compact supplementary actions at least 42 pixels tall for touch. */
    private static JButton touchAction(JButton action) {
        Dimension size = action.getPreferredSize();
        // Keeps the width and raises the height to at least 42. For example, a 30-pixel-tall
        // button becomes 42, while a 48-pixel one stays 48.
        action.setPreferredSize(new Dimension(size.width, Math.max(42, size.height)));
        return action;
    }

    private void setStatus(String message) {
        // A null or blank message hides the area. The parent refresh relies on the constructor
        // having added status to the bottom panel.
        status.setText(message); status.setVisible(message != null && !message.isBlank());
        status.getParent().revalidate(); status.getParent().repaint();
    }

    private void filterStores() {
        // Locale.ROOT keeps case folding the same under any default locale. Trimming means a query
        // of only spaces shows every store.
        String query = search.getText().trim().toLowerCase(Locale.ROOT);
        boolean selectionVisible = false; StoreChoice firstVisible = null;
        for (int i = 0; i < choices.size(); i++) {
            StoreChoice store = stores.get(i);
            // A case-insensitive substring test on name or detail. For example, "mark" matches a
            // store named "Lekki Market".
            boolean matches = query.isEmpty() || store.name().toLowerCase(Locale.ROOT).contains(query) || store.detail().toLowerCase(Locale.ROOT).contains(query);
            choices.get(i).setVisible(matches); choiceRows.get(i).setVisible(matches);
            if (matches && firstVisible == null) firstVisible = store;
            if (matches && store.equals(selected)) selectionVisible = true;
        }
        // The message shows only when stores exist but none match; an empty account keeps its
        // first-store guidance instead.
        noMatches.setVisible(firstVisible == null && !stores.isEmpty());
        // A hidden selection moves to the first visible store, or to null when nothing matches,
        // which disables Open.
        if (!selectionVisible) selected = firstVisible;
        updateChoices(); storeList.revalidate(); storeList.repaint();
        // Returns the list to the top so the first remaining match is in view.
        if (listScroll != null) listScroll.getViewport().setViewPosition(new Point());
    }

    private void updateActions() {
        open.setEnabled(!opening && selected != null);
        // Offline setup applies only to a Cloud selection.
        boolean cloud = selected != null && selected.mode() == UsageMode.CLOUD;
        offline.setVisible(offlineAction != null && cloud); offline.setEnabled(!opening && cloud && offlineAction != null);
        create.setEnabled(!opening && create.isVisible());
        // No selection gives "Open Store". A blank primaryAction gives "Open saved Store" for
        // Offline stores and "Open Store" otherwise. Any other value is shown as is. The label is
        // skipped while opening to keep the in-progress text.
        if (!opening) open.setText(selected == null ? "Open Store" : selected.primaryAction().isBlank()
                ? selected.mode() == UsageMode.OFFLINE ? "Open saved Store" : "Open Store"
                : selected.primaryAction());
    }

    private void updateChoices() {
        for (int i = 0; i < choices.size(); i++) {
            boolean chosen = stores.get(i).equals(selected);
            JButton choice = choices.get(i);
            // The selected card gets the selection background and primary-action border; the
            // others get the card background and plain choice border. Both keep the same 1-pixel
            // width and arc, so selection changes color only.
            choice.putClientProperty("FlatLaf.style", chosen
                    ? "background: " + Theme.style(ColorToken.SELECTION) + "; borderColor: " + Theme.style(ColorToken.ACTION_PRIMARY) + "; borderWidth: 1; arc: 18; hoverBackground: " + Theme.style(ColorToken.STORE_CHOICE_SELECTED_HOVER)
                    : "background: " + Theme.style(ColorToken.CARD) + "; borderColor: " + Theme.style(ColorToken.STORE_CHOICE_BORDER) + "; borderWidth: 1; arc: 18; hoverBackground: " + Theme.style(ColorToken.STORE_CHOICE_HOVER));
            trailingIcons.get(i).setIcon(new Theme.Glyph(chosen ? "check" : "arrow", 19, Theme.BLUE));
            // A one-of-many selection is exposed to assistive technology as its state.
            choice.getAccessibleContext().setAccessibleDescription(chosen ? "Selected store" : "Select store");
        }
        // Every restyle also refreshes the action buttons, so a new selection from a click or from
        // filtering always updates them.
        updateActions();
    }
}
