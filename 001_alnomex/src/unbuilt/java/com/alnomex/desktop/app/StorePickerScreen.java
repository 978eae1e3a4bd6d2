/*
 * Swing panel that lets the user pick one store from a list, narrow the cards with a search box
 * and open the selection through a callback. The constructor builds one card button per store and
 * keeps its button, grid cell and trailing icon in lists indexed like the stores list, which
 * filterStores and updateChoices walk together. The current pick lives in selected, and
 * updateChoices restyles the cards and then calls updateActions so the open button follows it.
 * Callers drive the opening cycle: busy locks the screen while a store opens, failed unlocks it
 * and shows the message, and createStore wires the create button shown when there are no stores.
 */
package com.alnomex.desktop.app;

import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.Messages;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.FixedColorToken;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class StorePickerScreen extends JPanel {
    /**
     * Card sizes in pixels: the minimum width sets the column count, the minimum height is the
     * floor for each grid row, and the gap separates cards across and down.
     */
    private static final int CARD_MIN_WIDTH = 340;
    private static final int CARD_MIN_HEIGHT = 164;
    private static final int CARD_GAP = 12;
    /**
     * Background and foreground pairs for the initials avatar; index 0 fills the circle and index
     * 1 colours the letters.
     */
    private static final Color[][] AVATAR_TINTS = {
            {Theme.fixed(FixedColorToken.AVATAR_BLUE_BACKGROUND), Theme.fixed(FixedColorToken.AVATAR_BLUE_FOREGROUND)},
            {Theme.fixed(FixedColorToken.AVATAR_GREEN_BACKGROUND), Theme.fixed(FixedColorToken.AVATAR_GREEN_FOREGROUND)},
            {Theme.fixed(FixedColorToken.AVATAR_GOLD_BACKGROUND), Theme.fixed(FixedColorToken.AVATAR_GOLD_FOREGROUND)},
            {Theme.fixed(FixedColorToken.AVATAR_PURPLE_BACKGROUND), Theme.fixed(FixedColorToken.AVATAR_PURPLE_FOREGROUND)}
    };

    /**
     * floorMod keeps the index in 0..3 even for a negative hashCode, so a hash of -5 picks index
     * 3. The same seed always maps to the same pair.
     */
    private static Color[] avatarTint(String seed) {
        return AVATAR_TINTS[Math.floorMod(seed.hashCode(), AVATAR_TINTS.length)];
    }

    /**
     * Takes the upper-cased first character of the first word, plus that of the second word when
     * it starts with a letter or digit. "north pier" gives "NP", "Cafe & Co" gives "C", and a
     * blank name gives "?".
     */
    private static String initials(String name) {
        String trimmed = name.trim();
        if (trimmed.isEmpty()) return "?";
        String[] words = trimmed.split("\\s+");
        StringBuilder result = new StringBuilder().append(Character.toUpperCase(words[0].charAt(0)));
        if (words.length > 1 && Character.isLetterOrDigit(words[1].charAt(0))) result.append(Character.toUpperCase(words[1].charAt(0)));
        return result.toString();
    }

    /**
     * Copy of the stores. Index i here matches index i in choices, choiceRows and trailingIcons,
     * and filterStores and updateChoices rely on that.
     */
    private final List<StoreChoice> stores;
    private final List<JButton> choices = new ArrayList<>();
    private final List<JPanel> choiceRows = new ArrayList<>();
    private final List<JLabel> trailingIcons = new ArrayList<>();
    private final JPanel storeList = Theme.column();
    private final StoreCardGrid cardGrid = new StoreCardGrid();
    private final JButton open = LocalizedText.button("app.storePickerScreen.openStore", true);
    private final JButton create = LocalizedText.button("app.storePickerScreen.createYourFirstStore", true);
    /**
     * Error line under the list; it starts empty and hidden, and setStatus shows it only for
     * non-blank text.
     */
    private final JTextArea status = LocalizedText.copy(UiText.literal(""), 12, Theme.color(ColorToken.DANGER), false);
    private final JTextArea noMatches = LocalizedText.copy(
            UiText.key("app.storePickerScreen.noStoresMatchYourSearch"), 13, Theme.MUTED, false);
    private JTextField search;
    private JScrollPane listScroll;
    /**
     * Null when there are no stores or when the search hides every card.
     */
    private StoreChoice selected;
    /**
     * True between busy and failed. While it is set, updateActions keeps open and create disabled
     * and leaves the open label alone.
     */
    private boolean opening;

    public StorePickerScreen(
            List<StoreChoice> stores,
            String preferred,
            Consumer<StoreChoice> selectedAction,
            Runnable cancel,
            Runnable refresh
    ) {
        super(new BorderLayout());
        setOpaque(false);
        this.stores = List.copyOf(stores);
        // The store with the preferred id wins; otherwise the first store is picked, or nothing
        // when the list is empty.
        selected = stores.stream()
                .filter(s -> s.id().equals(preferred))
                .findFirst()
                .orElse(stores.isEmpty() ? null : stores.get(0));
        JPanel body = Theme.panel(new BorderLayout(0, 12));
        body.setBorder(Theme.pad(16, 24));
        JPanel heading = Theme.column();
        JPanel titleRow = Theme.panel(new BorderLayout(12, 0));
        titleRow.add(LocalizedText.copy(
                UiText.key("app.storePickerScreen.chooseYourStore"), 20, Theme.INK, true), BorderLayout.CENTER);
        // The back action appears only when a cancel callback is given.
        if (cancel != null) titleRow.add(touchAction(LocalizedText.action(
                UiText.key("app.storePickerScreen.backToYourStore"), "cancelStoreSwitch", false, cancel)), BorderLayout.EAST);
        Theme.add(heading, titleRow);
        Theme.gap(heading, 4);
        Theme.add(heading, LocalizedText.copy(UiText.key("app.storePickerScreen.eachStoreOpensWithItsOwnSalesStockAndSettings"), 12, Theme.MUTED, false));
        Theme.gap(heading, 10);
        search = new JTextField(); search.setName("storeSearch"); LocalizedText.bind(search, "accessibleName", () -> search.getAccessibleContext().setAccessibleName(Messages.text("app.storePickerScreen.searchYourStores"))); LocalizedText.placeholder(search, "app.storePickerScreen.searchYourStores.4155c437"); search.putClientProperty("JTextField.leadingIcon", new Theme.Glyph("search", 18, Theme.MUTED)); search.setPreferredSize(new Dimension(420, 44));
        search.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { filterStores(); }
            @Override public void removeUpdate(DocumentEvent e) { filterStores(); }
            @Override public void changedUpdate(DocumentEvent e) { filterStores(); }
        });
        // Null layout, so the field stays at most 420 wide and 44 high while the row itself may
        // stretch to the column width.
        JPanel searchRow = new JPanel(null) {
            { setOpaque(false); }
            @Override public Dimension getPreferredSize() { return new Dimension(420, 44); }
            @Override public Dimension getMaximumSize() { return new Dimension(Integer.MAX_VALUE, 44); }
            @Override public void doLayout() { search.setBounds(0, 0, Math.min(420, getWidth()), 44); }
        };
        searchRow.add(search);
        Theme.add(heading, searchRow);
        body.add(heading, BorderLayout.NORTH);
        storeList.setName("storeChoices");
        cardGrid.setName("storeCardGrid");
        // With no stores the list shows a create-first-store prompt in place of cards.
        if (stores.isEmpty()) {
            Theme.add(storeList, LocalizedText.copy(UiText.key("app.storePickerScreen.createYourFirstStore"), 19, Theme.INK, true));
            Theme.gap(storeList, 8);
            Theme.add(storeList, LocalizedText.copy(UiText.key("app.storePickerScreen.yourAccountIsReadyAddTheBusinessDetailsToStart"), 14, Theme.MUTED, false));
        }
        noMatches.setName("storeSearchEmpty"); noMatches.setVisible(false);
        Theme.add(storeList, noMatches);
        for (StoreChoice store : stores) {
            JButton choice = Theme.button("", false);
            choice.setName("store-" + store.id());
            choice.setLayout(new BorderLayout(0, 12));
            choice.setMargin(new Insets(16, 16, 16, 16));
            choice.putClientProperty("JButton.buttonType", null);
            // Seeding with both id and name keeps one store's colour the same on every rebuild
            // while letting it differ between stores.
            Color[] tint = avatarTint(store.id() + "|" + store.name());
            Theme.Rounded emblem = new Theme.Rounded(tint[0], null, 44);
            emblem.setLayout(new GridBagLayout());
            emblem.setPreferredSize(new Dimension(44, 44));
            emblem.setName("storeAvatar-" + store.id());
            emblem.add(Theme.label(initials(store.name()), 15, tint[1], true));
            JPanel top = Theme.panel(new BorderLayout());
            top.add(emblem, BorderLayout.WEST);
            JLabel trailingIcon = new JLabel(new Theme.Glyph("arrow", 19, Theme.BLUE));
            trailingIcon.setName("storeSelection-" + store.id());
            top.add(trailingIcon, BorderLayout.EAST);
            choice.add(top, BorderLayout.NORTH);
            JLabel name = LocalizedText.wrappedLabel(UiText.literal(store.name()), 15, Theme.INK, true, 308);
            name.setName("storeName-" + store.id());
            JLabel detail = LocalizedText.wrappedLabel(store.detailText(), 12, Theme.MUTED, false, 308);
            detail.setName("storeDetail-" + store.id());
            JPanel words = Theme.column();
            Theme.add(words, name);
            Theme.gap(words, 4);
            Theme.add(words, detail);
            choice.add(words, BorderLayout.CENTER);
            JLabel mode = LocalizedText.text(Theme.label("", 12, Theme.BLUE, true), store.modeText());
            mode.setName("storeMode-" + store.id());
            JPanel badge = Theme.panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            badge.add(mode);
            choice.add(badge, BorderLayout.SOUTH);
            trailingIcons.add(trailingIcon);
            LocalizedText.bind(choice, "accessibleName", () -> choice.getAccessibleContext().setAccessibleName(UiText.key("store.choice.accessibleName", Map.of("name", store.name(), "mode", store.modeLabel())).render()));
            // Tooltip text is HTML, so the store text is escaped first.
            LocalizedText.bind(choice, "detailTooltip", () -> choice.setToolTipText("<html>" + (store.name() + " \u00b7 " + store.detail())
                    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</html>"));
            // Clicking a card only selects it and clears any earlier error; opening waits for the
            // open button.
            choice.addActionListener(e -> { selected = store; setStatus(UiText.literal("")); updateChoices(); });
            StoreCardCell row = new StoreCardCell(choice, name, detail, top, badge);
            choices.add(choice);
            choiceRows.add(row);
            Theme.add(cardGrid, row);
        }
        Theme.add(storeList, cardGrid);
        // Applies the first selection styling and sets the open button's state and label.
        updateChoices();
        WorkspaceUi.WidthPanel listHolder = new WorkspaceUi.WidthPanel();
        listHolder.add(storeList, BorderLayout.NORTH);
        listScroll = Theme.scroll(listHolder);
        listScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
        listScroll.setName("storeListScroll");
        body.add(listScroll, BorderLayout.CENTER);
        JPanel bottom = Theme.panel(new BorderLayout(12, 8));
        bottom.setBorder(new EmptyBorder(2, 0, 0, 0));
        status.setName("storeEntryStatus");
        status.setVisible(false);
        bottom.add(status, BorderLayout.NORTH);
        JPanel actions = Theme.panel(new BorderLayout(12, 0));
        actions.add(touchAction(LocalizedText.action(UiText.key("app.storePickerScreen.refreshStores"), "refreshStores", false, refresh)), BorderLayout.WEST);
        open.setName("openStore");
        open.setEnabled(selected != null);
        // The callback receives the current selection; with none, the click does nothing.
        open.addActionListener(e -> { if (selected != null) selectedAction.accept(selected); });
        JPanel entry = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        create.setName("createFirstStore");
        // Stays hidden until createStore supplies an action while the list is empty.
        create.setVisible(false);
        entry.add(touchAction(create));
        entry.add(touchAction(open));
        actions.add(entry, BorderLayout.EAST);
        bottom.add(actions, BorderLayout.CENTER);
        body.add(bottom, BorderLayout.SOUTH);
        // Caps the content at 1120 wide and centres it. When the panel is narrower, the offset
        // clamps to 0 and the body fills the width.
        JPanel centered = new JPanel(null) {
            @Override public void doLayout() {
                int width = Math.min(1120, getWidth());
                body.setBounds(Math.max(0, (getWidth() - 1120) / 2), 0, width, getHeight());
            }
        };
        centered.setOpaque(false);
        centered.add(body);
        add(centered);
    }
    /**
     * The create button takes the default role only while it is shown.
     */
    public JButton defaultButton() { return create.isVisible() ? create : open; }

    /**
     * Old listeners are removed first so that repeated calls replace the action instead of
     * stacking several. A null action hides and disables the button.
     */
    public void createStore(Runnable action) {
        for (ActionListener listener : create.getActionListeners()) create.removeActionListener(listener);
        if (action != null) create.addActionListener(e -> action.run());
        create.setVisible(action != null && stores.isEmpty());
        create.setEnabled(!opening && action != null && stores.isEmpty());
    }

    /**
     * opening is set before updateActions runs, so that call disables both buttons and skips
     * relabelling, and the "opening" label set next stays. Cards and search are locked so the
     * selection cannot change while a store opens.
     */
    public void busy() {
        opening = true;
        updateActions();
        LocalizedText.text(open, UiText.key("app.storePickerScreen.openingYourStore"));
        setStatus(UiText.literal(""));
        create.setEnabled(false);
        choices.forEach(b -> b.setEnabled(false));
        if (search != null) search.setEnabled(false);
    }

    public void failed(String message) { failed(UiText.literal(message)); }

    /**
     * Reverses busy: clears opening, shows the message, restores the open label through
     * updateActions, and re-enables the cards, the search and the create button when it is shown.
     */
    public void failed(UiText message) {
        opening = false;
        setStatus(message);
        updateActions();
        choices.forEach(b -> b.setEnabled(true));
        if (search != null) search.setEnabled(true);
        create.setEnabled(create.isVisible());
    }

    /**
     * Raises the height to at least 44 while keeping the natural width.
     */
    private static JButton touchAction(JButton action) {
        Dimension size = action.getPreferredSize();
        action.setPreferredSize(new Dimension(size.width, Math.max(44, size.height)));
        return action;
    }

    /**
     * The parent is revalidated because showing or hiding the area changes the height of the
     * bottom panel.
     */
    private void setStatus(UiText message) {
        LocalizedText.text(status, message);
        status.setVisible(!message.render().isBlank());
        status.getParent().revalidate();
        status.getParent().repaint();
    }

    /**
     * Matching uses the trimmed query, lower-cased with Locale.ROOT. If the selected store is
     * filtered out, selection moves to the first visible one: with A, B and C, B selected and only
     * C matching, C becomes selected. With no match it becomes null and open is disabled.
     */
    private void filterStores() {
        String query = search.getText().trim().toLowerCase(Locale.ROOT);
        boolean selectionVisible = false;
        StoreChoice firstVisible = null;
        for (int i = 0; i < choices.size(); i++) {
            StoreChoice store = stores.get(i);
            boolean matches = store.matches(query);
            choices.get(i).setVisible(matches);
            choiceRows.get(i).setVisible(matches);
            if (matches && firstVisible == null) firstVisible = store;
            if (matches && store.equals(selected)) selectionVisible = true;
        }
        // Shown only when stores exist but none match, so it never appears alongside the
        // empty-account prompt.
        noMatches.setVisible(firstVisible == null && !stores.isEmpty());
        if (!selectionVisible) selected = firstVisible;
        updateChoices();
        storeList.revalidate();
        storeList.repaint();
        // Scrolls back to the top so the first matching cards are in view after each change.
        if (listScroll != null) listScroll.getViewport().setViewPosition(new Point());
    }

    private void updateActions() {
        open.setEnabled(!opening && selected != null);
        create.setEnabled(!opening && create.isVisible());
        // The open button shows the selected store's primary action text when that action is
        // non-blank, and the generic open label otherwise.
        if (!opening) LocalizedText.text(open, selected != null && !selected.primaryAction().isBlank()
                ? selected.primaryActionText() : UiText.key("app.storePickerScreen.openStore"));
    }

    /**
     * Restyles every card from the current selection. The chosen card gets selection colours, a
     * primary border and a check icon; the others get the plain card style and an arrow.
     */
    private void updateChoices() {
        for (int i = 0; i < choices.size(); i++) {
            boolean chosen = stores.get(i).equals(selected);
            JButton choice = choices.get(i);
            choice.putClientProperty("FlatLaf.style", chosen
                    ? "background: " + Theme.style(ColorToken.SELECTION) + "; borderColor: " + Theme.style(ColorToken.ACTION_PRIMARY)
                    + "; borderWidth: 1; arc: 18; hoverBackground: " + Theme.style(ColorToken.STORE_CHOICE_SELECTED_HOVER)
                    : "background: " + Theme.style(ColorToken.CARD) + "; borderColor: " + Theme.style(ColorToken.STORE_CHOICE_BORDER)
                    + "; borderWidth: 1; arc: 18; hoverBackground: " + Theme.style(ColorToken.STORE_CHOICE_HOVER));
            trailingIcons.get(i).setIcon(new Theme.Glyph(chosen ? "check" : "arrow", 19, Theme.BLUE));
            LocalizedText.bind(choice, "accessibleDescription", () -> choice.getAccessibleContext().setAccessibleDescription(
                    Messages.text(chosen ? "app.storePickerScreen.selectedStore" : "app.storePickerScreen.selectStore")));
        }
        updateActions();
    }

    /**
     * Grid cell wrapping one card button. It keeps the card's inner parts so that its height can
     * be measured for any width the grid assigns.
     */
    private static final class StoreCardCell extends JPanel {
        private final JButton choice;
        private final JLabel name;
        private final JLabel detail;
        private final JPanel top;
        private final JPanel badge;

        StoreCardCell(JButton choice, JLabel name, JLabel detail, JPanel top, JPanel badge) {
            super(new BorderLayout());
            setOpaque(false);
            this.choice = choice;
            this.name = name;
            this.detail = detail;
            this.top = top;
            this.badge = badge;
            add(choice, BorderLayout.CENTER);
        }

        /**
         * Each label is sized to the text width before its preferred height is read, so the height
         * follows that width. The two 12s match the card's vertical layout gaps and 4 matches the
         * gap between name and detail. Text width never drops below 120, and the result never
         * below CARD_MIN_HEIGHT.
         */
        int preferredHeight(int width) {
            Insets insets = choice.getInsets();
            int textWidth = Math.max(120, width - insets.left - insets.right);
            name.setSize(textWidth, Short.MAX_VALUE);
            detail.setSize(textWidth, Short.MAX_VALUE);
            int words = name.getPreferredSize().height + 4 + detail.getPreferredSize().height;
            int content = top.getPreferredSize().height + 12 + 12 + words + badge.getPreferredSize().height;
            return Math.max(CARD_MIN_HEIGHT, content + insets.top + insets.bottom);
        }

        @Override
        public Dimension getPreferredSize() {
            // Before the first layout the width is 0, so the minimum card width is used to measure
            // the height.
            int width = getWidth() > 0 ? getWidth() : CARD_MIN_WIDTH;
            return new Dimension(CARD_MIN_WIDTH, preferredHeight(width));
        }

        @Override
        public Dimension getMaximumSize() {
            // Width may grow without limit but height stays at the preferred height, so a
            // stretching column does not make cards taller.
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }
    }

    /**
     * Null-layout panel that places the visible cells in rows of up to three equal-width columns.
     * A resize triggers revalidate so the column count and row heights are computed again.
     */
    private static final class StoreCardGrid extends JPanel {
        StoreCardGrid() {
            setOpaque(false);
            setLayout(null);
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent event) {
                    revalidate();
                }
            });
        }

        /**
         * Counts how many minimum-width cards plus gaps fit, kept between 1 and 3. A width of 1072
         * gives (1072+12)/352 = 3, a width of 700 gives 2, and 300 gives 0, which is raised to 1.
         */
        int columns() {
            int width = getWidth() > 0 ? getWidth() : CARD_MIN_WIDTH;
            return Math.max(1, Math.min(3, (width + CARD_GAP) / (CARD_MIN_WIDTH + CARD_GAP)));
        }

        /**
         * Hidden cards are skipped so filtered-out stores leave no holes in the grid.
         */
        private List<StoreCardCell> visibleCards() {
            List<StoreCardCell> visible = new ArrayList<>();
            for (Component component : getComponents()) {
                if (component.isVisible()) visible.add((StoreCardCell) component);
            }
            return visible;
        }

        /**
         * Shared by layout and preferred size; with apply false it only measures. Each row is as
         * tall as its tallest card and at least CARD_MIN_HEIGHT. For example, five cards at a
         * width of 1072 sit in three columns (1072-24)/3 = 349 wide, and two rows of 164 give
         * 164+12+164 = 340. No visible cards gives 0.
         */
        private int layoutHeight(int width, boolean apply) {
            List<StoreCardCell> visible = visibleCards();
            if (visible.isEmpty()) return 0;
            int columns = columns();
            int cardWidth = Math.max(0, (width - ((columns - 1) * CARD_GAP)) / columns);
            int y = 0;
            for (int start = 0; start < visible.size(); start += columns) {
                int end = Math.min(start + columns, visible.size());
                int rowHeight = CARD_MIN_HEIGHT;
                for (int index = start; index < end; index++) {
                    rowHeight = Math.max(rowHeight, visible.get(index).preferredHeight(cardWidth));
                }
                if (apply) {
                    for (int index = start; index < end; index++) {
                        visible.get(index).setBounds((index - start) * (cardWidth + CARD_GAP), y, cardWidth, rowHeight);
                    }
                }
                y += rowHeight + CARD_GAP;
            }
            // Every row added a gap below it, so the last one is taken off here.
            return y - CARD_GAP;
        }

        @Override
        public void doLayout() {
            layoutHeight(getWidth(), true);
        }

        @Override
        public Dimension getPreferredSize() {
            // Before the first layout the minimum card width is used, which yields one column.
            int width = getWidth() > 0 ? getWidth() : CARD_MIN_WIDTH;
            return new Dimension(CARD_MIN_WIDTH, layoutHeight(width, false));
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }
    }
}
