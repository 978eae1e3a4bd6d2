/*
 * Presents a store's categories as a searchable, sortable, paged grid or list, with a detail view,
 * an editor for creating and changing a category, image picking, deletion and a bar for a saved
 * request that needs review. Reads and writes go through CategoryOperations in the background, and
 * each callback first checks `closed` and a ticket. `generation` guards listing and image reads,
 * and `detailGeneration` guards the editor, image retry and recovery check, so a result that
 * arrives after the user has moved on is dropped. The `busy` flag lets only one write (save,
 * delete, resume, clear) run at a time and blocks selection and leaving meanwhile. Server messages
 * are turned into localized text by operationText before they are shown.
 */
package com.alnomex.desktop.features.categories.ui;

import com.alnomex.desktop.features.categories.application.CategoryOperations;
import com.alnomex.desktop.features.categories.model.CategoryDocument;
import com.alnomex.desktop.features.categories.model.CategoryRecord;
import com.alnomex.desktop.features.media.ui.ProductImages;
import com.alnomex.desktop.features.media.ui.ProductMediaScreen;
import com.alnomex.desktop.infrastructure.http.ApiException;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.http.HttpTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A single panel that swaps whole pages in and out through display: the directory, a narrow-width
 * detail page, a loading page, the editor or the media picker.
 */
public final class CategoriesWorkspace extends JPanel implements AutoCloseable {
    /**
     * Prepended by the two ui helpers to form every localization key used here, except the shared
     * desktop.cloudCategories keys in operationText.
     */
    private static final String PREFIX = "categories.categoriesWorkspace.";
    /**
     * Per-user preference node; only the "listView" boolean is stored, so the chosen layout
     * survives restarts.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(CategoriesWorkspace.class);

    private final CategoryOperations operations;
    private final ProductImages images;
    /**
     * back runs from the header button and also when a creation flow started through create ends;
     * changed runs after every successful save, delete or resumed request.
     */
    private final Runnable back, changed;
    private final Consumer<CategoryRecord> products;
    /**
     * Receives an ApiException with status 401, and only when canLeave allows it (see
     * authenticationFailure).
     */
    private final Consumer<Exception> expired;
    /**
     * directory is the main page; results holds the grid, the empty message or an error with
     * retry; inspector is the side detail shown on wide windows; recovery holds the
     * pending-request warning.
     */
    private final JPanel directory = Theme.panel(new BorderLayout(0, 8));
    private final JPanel results = Theme.panel(new BorderLayout());
    private final JPanel inspector = Theme.panel(new BorderLayout());
    private final JPanel recovery = Theme.panel(new BorderLayout(10, 0));
    private final JPanel listing = Theme.panel(new BorderLayout(18, 0));
    private final JLabel summary = Theme.label("", 13, Theme.MUTED, false);
    private final JLabel notice = Theme.label("", 12, Theme.color(ColorToken.CATEGORY_WARNING), false);
    private final JLabel pagination = Theme.label("", 12, Theme.MUTED, false);
    private final JTextField search = new JTextField();
    private final JButton previous, next;
    private final Timer debounce;
    /**
     * Thumbnails of the tiles from the latest render, keyed by category id, so a late image-URL
     * result can reload exactly the tiles on screen.
     */
    private final Map<String, ProductImages.Thumbnail> thumbnails = new HashMap<>();
    /**
     * Image URLs returned by operations.images, keyed by id. They are kept across pages and take
     * precedence over row.image() wherever a tile or selection is built.
     */
    private final Map<String, String> imageUrls = new HashMap<>();
    private List<CategoryRecord> rows = List.of();
    private CategoryRecord selected;
    private CategoryEditor editor;
    private ProductMediaScreen media;
    /**
     * Set by create. When non-null, a complete save of a new category is handed here instead of
     * returning to the list, and leaving the editor runs back.
     */
    private Consumer<CategoryRecord> created;
    private JScrollPane resultsScroll;
    /**
     * page is zero-based and pages is never below 1. generation is the listing ticket;
     * detailGeneration is the editor and recovery ticket.
     */
    private int page, pages = 1, generation, detailGeneration;
    private WorkspaceUi.ReadTask catalogueRead, imageRead;
    /**
     * listView starts from the stored preference. wide is true when the panel is at least 1120 px
     * wide, which decides between side inspector and separate detail page.
     */
    private boolean descending, listView = PREFS.getBoolean("listView", false), busy, closed, wide;
    /**
     * The displayed texts are held as UiText, so the label suppliers bound in the constructor can
     * re-render them in the current language.
     */
    private UiText summaryText = ui("loadingCategories");
    private UiText noticeText = UiText.literal("");
    private UiText paginationText = UiText.literal("");

    /**
     * Builds header, toolbar, listing and footer, wires search and resize handling, then shows the
     * directory and starts the first page load and the recovery check.
     */
    public CategoriesWorkspace(CategoryOperations operations, ProductImages images, Runnable back,
            Consumer<CategoryRecord> products, Runnable changed, Consumer<Exception> expired) {
        super(new BorderLayout());
        setBackground(RecordUi.CANVAS);
        setBorder(Theme.pad(10, 16));
        setName("categoriesWorkspace");
        this.operations = operations;
        this.images = images;
        this.back = back;
        this.products = products;
        this.changed = changed;
        this.expired = expired;
        // Each label renders from its field through a supplier, which is why summary, notice and
        // pagination update the field as well as the label.
        LocalizedText.text(summary, () -> summaryText.render());
        LocalizedText.text(notice, () -> noticeText.render());
        LocalizedText.text(pagination, () -> paginationText.render());
        JPanel top = Theme.column();
        JPanel heading = Theme.panel(new BorderLayout(16, 0));
        JPanel words = Theme.column();
        heading.add(LocalizedText.action(ui("back"), "categoriesBack", false, () -> {
            // Leaving is refused while a write runs or while the editor or media picker reports
            // unsaved state.
            if (canLeave()) back.run();
        }), BorderLayout.WEST);
        Theme.add(words, LocalizedText.label("categories.categoriesWorkspace.categories", 23, Theme.INK, true));
        Theme.gap(words, 2);
        Theme.add(words, summary);
        heading.add(words);
        // The id "0" opens a blank editor for a new category; edit picks the "opening new
        // category" text for it.
        heading.add(LocalizedText.action(ui("newCategory"), "newCategory", true, () -> edit("0")),
                BorderLayout.EAST);
        Theme.add(top, heading);
        Theme.gap(top, 8);
        JPanel tools = Theme.panel(new BorderLayout(10, 0));
        search.setName("categorySearch");
        LocalizedText.placeholder(search, "categories.categoriesWorkspace.searchCategoriesByName");
        search.putClientProperty("JTextField.leadingIcon", new Theme.Glyph("search", 18, Theme.MUTED));
        search.putClientProperty("JTextField.showClearButton", true);
        search.setPreferredSize(new Dimension(260, 44));
        tools.add(search);
        JPanel controls = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 7, 0));
        // Index 0 is ascending and index 1 descending; the values are only shown through the
        // localized A–Z / Z–A labels.
        var sort = Theme.comboBox(new String[] { "ASC", "DESC" });
        sort.setName("categorySort");
        Theme.labels(sort, value -> ui("DESC".equals(value) ? "nameZA" : "nameAZ").render());
        LocalizedText.bind(sort, "items", sort::repaint);
        sort.setPreferredSize(new Dimension(130, 44));
        sort.addActionListener(e -> {
            descending = sort.getSelectedIndex() == 1;
            // Any change of sort order goes back to the first page.
            load(0);
        });
        controls.add(sort);
        // The button's own action does nothing; the toggle is in the listener below. Its caption
        // names the mode that a click switches to.
        JButton view = LocalizedText.action(ui(listView ? "grid" : "list"), "categoryViewMode", false,
                () -> {});
        view.addActionListener(e -> {
            listView =
                    !listView;
            PREFS.putBoolean("listView", listView);
            LocalizedText.text(view, ui(listView ? "grid" : "list"));
            render();
        });
        controls.add(view);
        // Reloads the current page and rechecks for a pending request.
        controls.add(LocalizedText.action(ui("refresh"), "refreshCategories", false, () -> {
            load(page);
            checkRecovery();
        }));
        tools.add(controls, BorderLayout.EAST);
        Theme.add(top, tools);
        Theme.gap(top, 4);
        Theme.add(top, notice);
        Theme.add(top, recovery);
        directory.add(top, BorderLayout.NORTH);
        listing.add(results);
        // The side inspector stays hidden until the window is wide and a category is selected.
        inspector.setPreferredSize(new Dimension(330, 300));
        inspector.setVisible(false);
        listing.add(inspector, BorderLayout.EAST);
        directory.add(listing);
        JPanel footer = Theme.panel(new BorderLayout(10, 0));
        footer.add(Theme.label(operations.context().store().name(), 12, Theme.MUTED, false));
        JPanel paging = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        // load clamps a negative page to 0, and the buttons are enabled only when a neighbouring
        // page exists.
        previous = LocalizedText.action(ui("previous"), "previousCategories", false,
                () -> load(page - 1));
        next = LocalizedText.action(ui("next"), "nextCategories", false, () -> load(page + 1));
        paging.add(previous);
        paging.add(pagination);
        paging.add(next);
        footer.add(paging, BorderLayout.EAST);
        directory.add(footer, BorderLayout.SOUTH);
        // Single-shot 300 ms delay, so typing "shoes" sends one request 300 ms after the last key
        // instead of five.
        debounce = new Timer(300, e -> load(0));
        debounce.setRepeats(false);
        // Each edit bumps generation and cancels reads at once, so a result for the old query is
        // dropped even before the timer fires, and restart pushes the 300 ms back.
        search.getDocument().addDocumentListener(WorkspaceUi.listener(() -> {
            generation++;
            cancelListingReads();
            debounce.restart();
        }));
        // Enter skips the remaining delay and loads the first page now.
        search.addActionListener(e -> {
            debounce.stop();
            load(0);
        });
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Acts only when the width crosses 1120 px in either direction. Narrowing hides
                // the inspector, and a later selection then opens the separate detail page.
                boolean nextWide = getWidth() >= 1120;
                if (nextWide != wide) {
                    wide = nextWide;
                    inspector.setVisible(wide && selected != null);
                    revalidate();
                }
            }
        });
        // Rebuilds tiles and detail when presentation changes; skipped before anything has been
        // loaded or selected.
        LocalizedText.bind(this, "presentation", () -> {
            if (rows.isEmpty() && selected == null) return;
            render();
            if (selected != null) inspect(selected);
        });
        display(directory);
        load(0);
        checkRecovery();
    }

    /**
     * Entry for callers that want a new category back: records the callback, then opens the blank
     * editor.
     */
    public void create(Consumer<CategoryRecord> completed) {
        created = completed;
        edit("0");
    }

    /**
     * Replaces the only child with the given page and relayouts; fields such as directory keep
     * their state while they are not shown.
     */
    private void display(JComponent page) {
        Theme.ensureCurrent(page);
        removeAll();
        add(page);
        revalidate();
        repaint();
    }

    /**
     * Reads one page for the current query and sort. Query and direction are captured now, so
     * typing during the read cannot change what was asked. Paging buttons stay disabled until a
     * result or error arrives.
     */
    private void load(int requested) {
        if (closed) {
            return;
        }
        debounce.stop();
        cancelListingReads();
        // The ticket is compared in every callback; a newer load, search edit, editor open or
        // close makes this read stale.
        int ticket = ++generation;
        String query = search.getText().trim();
        boolean direction = descending;
        summary(ui("loadingCategories"));
        previous.setEnabled(false);
        next.setEnabled(false);
        catalogueRead = WorkspaceUi.read(summary, () -> operations.list(
                Math.max(0, requested), query, direction), result -> {
            if (closed || ticket != generation) {
                return;
            }
            // A page past the end, for example page 2 after its last row was deleted with pages
            // now 2, reloads the last page, here load(1). With pages 0 it reloads page 0, which
            // cannot repeat this branch.
            if (result.rows().isEmpty() && requested > 0) {
                load(Math.max(0, result.pages() - 1));
                return;
            }
            rows = result.rows();
            page = result.page();
            pages = Math.max(1, result.pages());
            // Keeps the selection in step with fresh data by id. A selection not on this page
            // keeps its older copy.
            if (selected != null) {
                for (CategoryRecord row : rows) {
                    if (row.id().equals(selected.id())) {
                        selected = row;
                        inspect(row);
                        break;
                    }
                }
            }
            summary(ui(query.isBlank() ? "totalCategories" : "totalMatchingCategories",
                    Map.of("value1", result.total())));
            // Shown one-based: page 0 of 3 reads "1 of 3".
            pagination(ui("pageOf", Map.of("value1", page + 1, "value2", pages)));
            previous.setEnabled(page > 0);
            next.setEnabled(page + 1 < pages);
            render();
            List<String> ids = rows.stream().map(CategoryRecord::id).toList();
            if (!ids.isEmpty()) {
                // Image URLs are fetched after the tiles are drawn. Errors are ignored, so tiles
                // keep the row's own image.
                imageRead = WorkspaceUi.read(null, () -> operations.images(ids), urls -> {
                    if (closed || ticket != generation) {
                        return;
                    }
                    for (CategoryRecord row : rows) {
                        // A row with no entry in the result falls back to its own image URL.
                        imageUrls.put(row.id(), urls.getOrDefault(row.id(), row.image()));
                    }
                    // Reloads only the thumbnails from the latest render, since render rebuilt the
                    // map.
                    thumbnails.forEach((id, thumb) -> images.load(imageUrls.get(id), thumb));
                    if (selected != null && ids.contains(selected.id())) {
                        // The selected record takes the resolved URL, or "" when none is known,
                        // and the detail is rebuilt with it.
                        selected = selected.withImage(imageUrls.getOrDefault(selected.id(), ""));
                        inspect(selected);
                    }
                }, error -> {
                });
            }
        }, ex -> {
            if (closed || ticket != generation) {
                return;
            }
            // On failure the results area becomes a retry panel for the same requested page, and a
            // 401 may end the session.
            summary(ui("categoriesUnavailable"));
            results.removeAll();
            results.add(state(readError(ex), () -> load(requested)));
            results.revalidate();
            results.repaint();
            authenticationFailure(ex);
        });
    }

    /**
     * Rebuilds the results area from rows, keeping the scroll position so reselecting a tile does
     * not jump to the top.
     */
    private void render() {
        Point position = resultsScroll == null ? new Point()
                : resultsScroll.getViewport().getViewPosition();
        // Cleared first so the map holds only thumbnails of the tiles created below.
        thumbnails.clear();
        results.removeAll();
        if (rows.isEmpty()) {
            JPanel empty = Theme.column();
            Theme.add(empty, LocalizedText.text(
                    Theme.label("", 23, Theme.INK, true),
                    ui(search.getText().isBlank() ? "aClearerCatalogueStartsHere" : "noCategoriesFound")));
            Theme.gap(empty, 12);
            Theme.add(empty, LocalizedText.copy(ui(search.getText().isBlank()
                            ? "createCategoriesToOrganiseProductsAndSpeedUpBrowsingAt"
                            : "tryAnotherNameOrClearYourSearch"),
                    14, Theme.MUTED, false));
            Theme.gap(empty, 18);
            Theme.add(empty, LocalizedText.action(ui(search.getText().isBlank()
                            ? "createCategory" : "clearSearch"), "categoryEmptyAction", true, () -> {
                        if (search.getText().isBlank()) {
                            edit("0");
                        } else {
                            // Clearing the text fires the search listener, which reloads the first
                            // page after the debounce.
                            search.setText("");
                        }
                    }));
            results.add(empty, BorderLayout.NORTH);
        } else {
            var grid = new WorkspaceUi.Grid(listView ? 10_000 : 230, listView ? 82 : 190, 14);
            for (CategoryRecord row : rows) {
                grid.add(tile(row));
            }
            resultsScroll = Theme.scroll(grid);
            resultsScroll.setName("categoryResults");
            results.add(resultsScroll);
            // Restored after the new scroll pane has been laid out; skipped if the workspace
            // closed meanwhile.
            SwingUtilities.invokeLater(() -> {
                if (!closed && resultsScroll != null) {
                    resultsScroll.getViewport().setViewPosition(position);
                }
            });
        }
        results.revalidate();
        results.repaint();
    }

    /**
     * Builds one card. The border is blue for the selected id. In list mode the description sits
     * under the name and the buttons to the east; in grid mode the description fills the centre
     * and the buttons sit below.
     */
    private JComponent tile(CategoryRecord row) {
        Theme.Rounded card = new Theme.Rounded(
                Theme.color(ColorToken.CARD),
                selected != null && selected.id().equals(row.id()) ? Theme.BLUE : RecordUi.EDGE, 16);
        card.setName("category-" + row.id());
        card.setLayout(new BorderLayout(10, 10));
        card.setBorder(Theme.pad(12, 14));
        ProductImages.Thumbnail thumb = new ProductImages.Thumbnail(row.name());
        thumb.setPreferredSize(new Dimension(listView ? 54 : 58, listView ? 54 : 58));
        // Starts with the cached URL when one is known, and registers the thumbnail so a later URL
        // result reloads it.
        images.load(imageUrls.getOrDefault(row.id(), row.image()), thumb);
        thumbnails.put(row.id(), thumb);
        JPanel text = Theme.column();
        var name = Theme.label(row.name(), 15, Theme.INK, true);
        name.setToolTipText(row.name());
        Theme.add(text, name);
        Theme.gap(text, 5);
        UiText descriptionText = row.description().isBlank()
                ? ui("organiseYourProducts") : UiText.literal(row.description());
        JComponent description = listView
                ? LocalizedText.text(Theme.label("", 12, Theme.MUTED, false), descriptionText)
                : LocalizedText.copy(descriptionText, 12, Theme.MUTED, false);
        description.setToolTipText(row.description());
        if (listView) {
            Theme.add(text, description);
        } else {
            card.add(description, BorderLayout.CENTER);
        }
        JPanel top = Theme.panel(new BorderLayout(12, 0));
        top.add(thumb, BorderLayout.WEST);
        top.add(text);
        card.add(top, listView ? BorderLayout.CENTER : BorderLayout.NORTH);
        JPanel actions = Theme.panel(new BorderLayout(8, 0));
        // Only the first tag is shown, trimmed: "summer, sale" shows "summer". With no tags, split
        // gives a single blank element and the label stays empty.
        String[] tags = row.tags().split(",");
        JLabel tag = Theme.label(
                tags.length > 0 && !tags[0].isBlank() ? tags[0].trim() : "", 11, Theme.BLUE, true);
        tag.setToolTipText(row.tags());
        actions.add(tag);
        JPanel buttons = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        buttons.add(smallAction(ui("view"), "viewCategory-" + row.id(), () -> select(row)));
        buttons.add(smallAction(ui("edit"), "editCategory-" + row.id(), () -> edit(row.id())));
        actions.add(buttons, BorderLayout.EAST);
        card.add(actions, listView ? BorderLayout.EAST : BorderLayout.SOUTH);
        MouseAdapter open = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    select(row);
                }
            }
        };
        // The click listener is added to each child too, because labels with tooltips handle their
        // own mouse events and would not pass the click to the card.
        for (JComponent target : List.of(card, top, thumb, text, name, description, tag)) {
            target.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            target.addMouseListener(open);
        }
        return card;
    }

    private JButton smallAction(UiText title, String name, Runnable action) {
        JButton button = LocalizedText.action(title, name, false, action);
        button.setMargin(new Insets(8, 10, 8, 10));
        button.setFont(Theme.font(12, true));
        return button;
    }

    /**
     * Ignored while a write is running. The card is re-rendered to show the highlight, and on
     * narrow windows the detail opens as its own page.
     */
    private void select(CategoryRecord row) {
        if (busy) {
            return;
        }
        selected = row.withImage(imageUrls.getOrDefault(row.id(), row.image()));
        render();
        inspect(selected);
        if (!wide) {
            showDetails();
        }
    }

    /**
     * Replaces the side detail; it is visible only on wide windows, though its content is kept up
     * to date either way.
     */
    private void inspect(CategoryRecord row) {
        inspector.removeAll();
        inspector.add(details(row));
        inspector.setVisible(wide);
        inspector.revalidate();
        inspector.repaint();
    }

    /**
     * Builds the detail card shared by the side inspector and the detail page. Description, tags
     * and classification appear only when not blank.
     */
    private JComponent details(CategoryRecord row) {
        JPanel card = RecordUi.card(20);
        JPanel content = Theme.column();
        JPanel actions = Theme.column();
        JPanel heading = Theme.column();
        Theme.add(heading, LocalizedText.text(RecordUi.badge("", Theme.BLUE), ui("category")));
        Theme.gap(heading, 12);
        JTextArea title = RecordUi.copy(row.name(), 24, Theme.INK);
        title.setFont(Theme.font(24, true));
        Theme.add(heading, title);
        card.add(heading, BorderLayout.NORTH);
        ProductImages.Thumbnail image = new ProductImages.Thumbnail(row.name());
        image.setPreferredSize(new Dimension(240, 140));
        image.setMaximumSize(new Dimension(Integer.MAX_VALUE, 140));
        images.load(row.image(), image);
        Theme.add(content, image);
        Theme.gap(content, 18);
        if (!row.description().isBlank()) {
            Theme.add(content, pair(ui("description"), UiText.literal(row.description())));
            Theme.gap(content, 18);
        }
        if (!row.tags().isBlank()) {
            Theme.add(content, pair(
                    ui("tags"), UiText.literal(row.tags().replace(",", " \u00b7 "))));
            Theme.gap(content, 18);
        }
        // Read from the record's raw data; a missing field yields "" and the section is left out.
        String global = row.data().path("global_category").asText("");
        if (!global.isBlank()) {
            Theme.add(content, pair(
                    ui("alnomexComClassification"), UiText.literal(global)));
            Theme.gap(content, 18);
        }
        Theme.add(actions, LocalizedText.action(ui("editCategory"), "editSelectedCategory",
                true, () -> edit(row.id())));
        Theme.gap(actions, 8);
        // Shown only when a products callback was given and the store context grants products
        // access.
        if (products != null && operations.context().access().products()) {
            Theme.add(actions, LocalizedText.action(ui("viewProducts"), "viewCategoryProducts",
                    false, () -> products.accept(row)));
            Theme.gap(actions, 12);
        }
        JButton delete = LocalizedText.action(
                ui("deleteCategory"), "deleteCategory", false, () -> delete(row));
        delete.setForeground(Theme.color(ColorToken.DANGER));
        Theme.add(actions, delete);
        var holder = new WorkspaceUi.WidthPanel();
        holder.add(content, BorderLayout.NORTH);
        card.add(Theme.scroll(holder));
        card.add(actions, BorderLayout.SOUTH);
        return card;
    }

    /**
     * Narrow-window detail page; its back button returns to the directory page without reloading.
     */
    private void showDetails() {
        JPanel page = Theme.panel(new BorderLayout(0, 16));
        JPanel heading = Theme.panel(new BorderLayout());
        heading.add(LocalizedText.action(ui("backToCategories"), "categoryDetailsBack", false,
                () -> display(directory)), BorderLayout.WEST);
        page.add(heading, BorderLayout.NORTH);
        page.add(details(selected));
        display(page);
    }

    /**
     * Opens the editor for an id, "0" meaning new. The listing ticket is bumped and its reads
     * cancelled so they cannot redraw under the editor, and a new detail ticket is taken.
     */
    private void edit(String id) {
        if (closed || busy) {
            return;
        }
        notice(UiText.literal(""));
        debounce.stop();
        generation++;
        cancelListingReads();
        int ticket = ++detailGeneration;
        JPanel loading = Theme.panel(new BorderLayout(0, 18));
        JPanel navigation = Theme.panel(new BorderLayout());
        navigation.add(LocalizedText.action(ui("back"), "categoryLoadingBack", false,
                this::returnToDirectory), BorderLayout.WEST);
        loading.add(navigation, BorderLayout.NORTH);
        var status = LocalizedText.text(Theme.label("", 20, Theme.INK, true),
                ui(id.equals("0") ? "openingNewCategory" : "openingCategory"));
        loading.add(LoadingIndicator.beside(status), BorderLayout.CENTER);
        display(loading);
        WorkspaceUi.background(status, () -> operations.detail(id), detail -> {
            if (closed || ticket != detailGeneration) {
                return;
            }
            editor = new CategoryEditor(detail, images, this::pick, this::retryImage, this::save,
                    this::returnToDirectory);
            display(editor);
        }, ex -> {
            if (closed || ticket != detailGeneration) {
                return;
            }
            // Only the centre spinner is swapped for a retry panel, so the back button stays.
            loading.remove(((BorderLayout) loading.getLayout())
                    .getLayoutComponent(BorderLayout.CENTER));
            loading.add(state(readError(ex), () -> edit(id)), BorderLayout.CENTER);
            loading.revalidate();
            loading.repaint();
            authenticationFailure(ex);
        });
    }

    /**
     * Invalidates pending detail results and drops the editor. In a creation flow control returns
     * to the caller; otherwise the directory is shown and reloaded.
     */
    private void returnToDirectory() {
        detailGeneration++;
        editor = null;
        if (created != null) {
            back.run();
        } else {
            display(directory);
            load(page);
            checkRecovery();
        }
    }

    /**
     * Re-reads the category when the editor has no usable gallery. It runs only for the current
     * editor and only once at a time. It reuses the current detail ticket, so leaving the editor
     * makes the result stale.
     */
    private void retryImage(CategoryEditor form) {
        if (closed || busy || editor != form || form.retryingImage()
                || form.draft.galleryAvailable()) {
            return;
        }
        int ticket = detailGeneration;
        form.retryingImage(true);
        WorkspaceUi.background(() -> operations.detail(form.draft.original.id()), loaded -> {
            if (closed || ticket != detailGeneration || editor != form) {
                return;
            }
            form.retryingImage(false);
            if (loaded.galleryAvailable()) {
                // The gallery is restored only when the new read has one; either way the editor's
                // image area is refreshed.
                form.draft.restoreGallery(loaded.gallery());
            }
            form.refreshImage();
        }, error -> {
            if (closed || ticket != detailGeneration || editor != form) {
                return;
            }
            form.retryingImage(false);
            form.refreshImage();
            form.error(readError(error));
            authenticationFailure(error);
        });
    }

    /**
     * Opens the media picker only when the draft's gallery is available, with any image already
     * added preselected under its media_id.
     */
    private void pick(CategoryEditor form) {
        if (!form.draft.galleryAvailable()) {
            return;
        }
        media = new ProductMediaScreen(operations, operations.context().store(), images, true,
                form.draft.addition == null ? Map.of()
                        : Map.of(form.draft.addition.path("media_id").asText(), form.draft.addition),
                0, 1, chosen -> {
                    if (!chosen.isEmpty()) {
                        // Only the first chosen item is used as the category image; both finishing
                        // and cancelling return to the same editor.
                        form.draft.image(chosen.values().iterator().next());
                    }
                    form.refreshImage();
                    media = null;
                    display(form);
                }, () -> {
                    media = null;
                    display(form);
                }, ui("aCategoryImage"), ui("thisCategory"));
        display(media);
    }

    /**
     * Saves the draft while busy blocks other writes and leaving; the editor is disabled until the
     * result.
     */
    private void save(CategoryDocument draft) {
        if (busy) {
            return;
        }
        busy = true;
        editor.busy(true);
        WorkspaceUi.background(() -> operations.save(draft), saved -> {
            busy = false;
            editor.busy(false);
            saved(saved);
        }, ex -> {
            busy = false;
            // The editor may already be gone, for example after a session-expiry handoff, so it is
            // checked before showing the error.
            if (editor != null) {
                editor.busy(false);
                editor.error(writeError(ex));
            }
            authenticationFailure(ex);
        });
    }

    /**
     * Common end of save, delete and resume: reports the change, drops the editor, updates the
     * selection and shows the mapped notice.
     */
    private void saved(CategoryOperations.Saved saved) {
        changed.run();
        editor = null;
        selected = saved.deleted() ? null : saved.category();
        notice(operationText(saved.notice()));
        // A creation flow returns to the caller only for a complete save that yields a non-blank
        // id; otherwise the directory is shown as usual.
        if (!saved.deleted() && created != null && saved.complete()
                && !saved.category().id().isBlank()) {
            created.accept(saved.category());
            return;
        }
        display(directory);
        if (selected == null || selected.id().isBlank()) {
            inspector.setVisible(false);
        } else {
            inspect(selected);
        }
        load(page);
        checkRecovery();
    }

    /**
     * Asks for confirmation in a dialog; the delete runs only from its confirm button.
     */
    private void delete(CategoryRecord row) {
        if (busy) {
            return;
        }
        notice(UiText.literal(""));
        RecordUi.Dialog dialog = new RecordUi.Dialog(this, ui("deleteCategory.2b9e08e0"),
                ui("willBeRemovedFromItsProductsWillRemainWithoutThis", Map.of("value1", row.name(), "value2",
                        operations.context().store().name())),
                "deleteCategoryDialog");
        // The action passed here does nothing; the delete runs in the listener below.
        JButton confirm = LocalizedText.action(ui("deleteCategory"),
                "confirmDeleteCategory", true, () -> {
                });
        confirm.addActionListener(e -> {
            // The dialog's busy flag stops a double click from sending two deletes.
            if (dialog.busy()) {
                return;
            }
            busy = true;
            dialog.busy(true);
            confirm.setEnabled(false);
            WorkspaceUi.background(() -> operations.delete(row), saved -> {
                busy = false;
                dialog.busy(false);
                dialog.dispose();
                selected = null;
                inspector.setVisible(false);
                saved(saved);
            }, ex -> {
                busy = false;
                dialog.busy(false);
                confirm.setEnabled(true);
                LocalizedText.text(dialog.message, writeError(ex));
                // A failed delete rechecks the pending-request bar and keeps the dialog open with
                // the error.
                checkRecovery();
                authenticationFailure(ex, dialog);
            });
        });
        dialog.footer.add(confirm);
        dialog.show(this, 300);
    }

    private void checkRecovery() {
        // The result is dropped once another detail view has been opened.
        int ticket = detailGeneration;
        WorkspaceUi.background(operations::pending, pending -> {
            if (closed || ticket != detailGeneration) {
                return;
            }
            // With no pending request the bar is emptied and loses its padding, so it takes no
            // space.
            recovery.removeAll();
            if (pending == null) {
                recovery.setBorder(null);
            } else {
                recovery.setBorder(Theme.pad(10, 0));
                recovery.add(LocalizedText.text(
                        Theme.label("", 12, Theme.color(ColorToken.CATEGORY_WARNING), true),
                        ui("aCategoryRequestNeedsReview")),
                        BorderLayout.CENTER);
                JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
                actions.add(smallAction(ui("checkRequest"), "resumeCategoryRequest", this::resume));
                actions.add(smallAction(ui("review"), "reviewCategoryRequest", () -> review(pending)));
                recovery.add(actions, BorderLayout.EAST);
            }
            recovery.revalidate();
            recovery.repaint();
        }, ex -> {
            // A failed check shows the error in the notice line; the bar keeps its last content.
            if (!closed) {
                notice(operationText(ex.getMessage()));
                authenticationFailure(ex);
            }
        });
    }

    /**
     * Asks operations to complete the saved request; its result is handled like a save.
     */
    private void resume() {
        if (busy) {
            return;
        }
        busy = true;
        WorkspaceUi.background(notice, () -> operations.resume(), result -> {
            busy = false;
            saved(result);
        }, ex -> {
            busy = false;
            notice(operationText(ex.getMessage()));
            checkRecovery();
            authenticationFailure(ex);
        });
    }

    /**
     * Offers two ways out: search for the requested name in the list, or clear the saved request
     * once it has been checked.
     */
    private void review(CategoryOperations.Recovery pending) {
        // The name comes from the saved request's body; a missing field gives "".
        String name = pending.request().path("body").path("name").asText("");
        RecordUi.Dialog dialog = new RecordUi.Dialog(this, ui("reviewCategoryRequest"),
                ui("searchForInCategoriesAndCheckItsDetailsAndImage", Map.of("value1", name)),
                "reviewCategoryDialog");
        dialog.footer.add(LocalizedText.action(ui("searchCategories"), "searchCategoryRecovery",
                false,
                () -> {
                    dialog.dispose();
                    // Setting the text triggers the debounced search for that name.
                    search.setText(name);
                    display(directory);
                }));
        JButton clear = LocalizedText.action(ui("iVeReviewedIt"),
                "clearCategoryRecovery", true, () -> {
                });
        clear.addActionListener(e -> {
            if (dialog.busy()) {
                return;
            }
            busy = true;
            dialog.busy(true);
            clear.setEnabled(false);
            WorkspaceUi.background(() -> {
                operations.clearReviewed();
                return true;
            }, ok -> {
                busy = false;
                dialog.busy(false);
                dialog.dispose();
                checkRecovery();
                notice(ui("requestClearedAnyRemainingImageChangesCanBeSelectedAgain"));
            }, ex -> {
                busy = false;
                dialog.busy(false);
                clear.setEnabled(true);
                LocalizedText.text(dialog.message, operationText(ex.getMessage()));
                authenticationFailure(ex, dialog);
            });
        });
        dialog.footer.add(clear);
        dialog.show(this, 360);
    }

    /**
     * Error panel with a retry button; a null message falls back to a generic "please try again".
     */
    private JPanel state(UiText message, Runnable retry) {
        JPanel content = Theme.column();
        Theme.add(content, LocalizedText.copy(
                message == null ? ui("pleaseTryAgain") : message,
                14, Theme.MUTED, false));
        Theme.gap(content, 14);
        Theme.add(content, LocalizedText.action(
                ui("tryAgain"), "retryCategories", false, retry));
        var holder = new WorkspaceUi.WidthPanel();
        holder.add(content, BorderLayout.NORTH);
        JPanel state = Theme.panel(new BorderLayout());
        state.add(Theme.scroll(holder));
        return state;
    }

    private static JPanel pair(UiText heading, UiText value) {
        JPanel result = Theme.column();
        Theme.add(result, LocalizedText.text(
                Theme.label("", 11, RecordUi.SECONDARY, false), heading));
        Theme.gap(result, 5);
        Theme.add(result, LocalizedText.copy(value, 14, Theme.INK, false));
        return result;
    }

    /**
     * Each of these setters stores the text for later re-rendering and shows it at once.
     */
    private void summary(UiText text) {
        summaryText = text;
        summary.setText(text.render());
    }

    private void notice(UiText text) {
        noticeText = text;
        notice.setText(text.render());
    }

    private void pagination(UiText text) {
        paginationText = text;
        pagination.setText(text.render());
    }

    /**
     * Maps known English messages from operations to localized keys; unknown text is shown as it
     * is, and null becomes empty.
     */
    private static UiText operationText(String value) {
        String text = Objects.requireNonNullElse(value, "");
        String imagePrefix = "Category saved. Its image needs review: ";
        if (text.startsWith(imagePrefix)) {
            return UiText.key("desktop.cloudCategories.categorySavedItsImageNeedsReview",
                    Map.of("value1", text.substring(imagePrefix.length())));
        }
        String confirmationPrefix =
                "We couldn't confirm this category was created. Search Categories for ";
        if (text.startsWith(confirmationPrefix)) {
            // Takes the name between curly quotes: for "…Search Categories for “Shoes”." value1 is
            // "Shoes". Without both quotes in order the message falls through to the switch.
            int opening = text.indexOf('\u201c', confirmationPrefix.length());
            int closing = opening < 0 ? -1 : text.indexOf('\u201d', opening + 1);
            if (opening >= 0 && closing > opening) {
                return UiText.key("desktop.cloudCategories.weCouldnTConfirmThisCategoryWasCreatedSearchCategories",
                        Map.of("value1", text.substring(opening + 1, closing)));
            }
        }
        return switch (text) {
            case "The categories could not be read." ->
                    UiText.key("desktop.cloudCategories.theCategoriesCouldNotBeRead");
            case "The category list changed while loading. Refresh to get all choices." ->
                    UiText.key("desktop.cloudCategories.theCategoryListChangedWhileLoadingRefreshToGetAll");
            case "Choose a valid category page." ->
                    UiText.key("desktop.cloudCategories.chooseAValidCategoryPage");
            case "The category image could not be read. Try again before editing it." ->
                    UiText.key("desktop.cloudCategories.theCategoryImageCouldNotBeReadTryAgainBefore");
            case "Category saved." ->
                    UiText.key("desktop.cloudCategories.categorySaved");
            case "Category deleted. Its products have been kept." ->
                    UiText.key("desktop.cloudCategories.categoryDeletedItsProductsHaveBeenKept");
            case "The category result was not confirmed. Check the saved request before trying again." ->
                    UiText.key("desktop.cloudCategories.theCategoryResultWasNotConfirmedCheckTheSavedRequest");
            case "Your role does not include category management." ->
                    UiText.key("desktop.cloudCategories.yourRoleDoesNotIncludeCategoryManagement");
            case "Your role does not include this catalogue." ->
                    UiText.key("desktop.cloudCategories.yourRoleDoesNotIncludeThisCatalogue");
            case "Load one category page at a time." ->
                    UiText.key("desktop.cloudCategories.loadOneCategoryPageAtATime");
            case "This category list is too large to load. No partial choices were used." ->
                    UiText.key("desktop.cloudCategories.thisCategoryListIsTooLargeToLoadNoPartial");
            case "This category is no longer available. Return to Categories and refresh." ->
                    UiText.key("desktop.cloudCategories.thisCategoryIsNoLongerAvailableReturnToCategoriesAnd");
            case "This category is no longer available. Refresh Categories." ->
                    UiText.key("desktop.cloudCategories.thisCategoryIsNoLongerAvailableRefreshCategories");
            case "This category changed after it was opened. Refresh before deleting it." ->
                    UiText.key("desktop.cloudCategories.thisCategoryChangedAfterItWasOpenedRefreshBeforeDeleting");
            case "A previous category request needs review. Check it in Categories first." ->
                    UiText.key("desktop.cloudCategories.aPreviousCategoryRequestNeedsReviewCheckItInCategories");
            case "The previous category request may have completed. Review the current category before clearing the saved request; it will not be repeated automatically." ->
                    UiText.key("desktop.cloudCategories.thePreviousCategoryRequestMayHaveCompletedReviewTheCurrent");
            case "The saved category action is invalid." ->
                    UiText.key("desktop.cloudCategories.theSavedCategoryActionIsInvalid");
            case "No saved category request needs checking." ->
                    UiText.key("desktop.cloudCategories.noSavedCategoryRequestNeedsChecking");
            case "This category changed after the request was prepared. Review it before clearing the saved request; the newer category has not been changed." ->
                    UiText.key("desktop.cloudCategories.thisCategoryChangedAfterTheRequestWasPreparedReviewIt");
            case "This category is no longer available in this store." ->
                    UiText.key("desktop.cloudCategories.thisCategoryIsNoLongerAvailableInThisStore");
            case "The image changed elsewhere. Reopen this category before replacing it." ->
                    UiText.key("desktop.cloudCategories.theImageChangedElsewhereReopenThisCategoryBeforeReplacingIt");
            case "We couldn't confirm this category's image change. Inspect the category image before clearing the request; the change will not be repeated automatically." ->
                    UiText.key("desktop.cloudCategories.weCouldnTConfirmThisCategorySImageChangeInspect");
            default -> UiText.literal(text);
        };
    }

    private static UiText readError(Exception error) {
        if (connectionInterrupted(error)) {
            return ui("connectionInterruptedCheckYourConnectionThenTryAgain");
        }
        return operationText(error.getMessage());
    }

    /**
     * For writes an interrupted connection means the change may or may not have happened, so a
     * different text from readError is used.
     */
    private static UiText writeError(Exception error) {
        if (connectionInterrupted(error)) {
            return ui("connectionInterruptedResultUnconfirmed");
        }
        return operationText(error.getMessage());
    }

    /**
     * Besides WorkspaceUi's own check, walks the exception and up to four causes looking for an
     * HTTP timeout.
     */
    private static boolean connectionInterrupted(Exception error) {
        if (WorkspaceUi.connectionInterrupted(error)) {
            return true;
        }
        Throwable cause = error;
        for (int index = 0; cause != null && index < 5; index++, cause = cause.getCause()) {
            if (cause instanceof HttpTimeoutException) {
                return true;
            }
        }
        return false;
    }

    private void authenticationFailure(Exception error) {
        authenticationFailure(error, null);
    }

    /**
     * Hands a 401 to expired only while open and when canLeave allows it, closing any dialog
     * first; other errors are left to the caller's message.
     */
    private void authenticationFailure(Exception error, JDialog dialog) {
        if (!closed && error instanceof ApiException api
                && api.status == 401
                && canLeave()) {
            if (dialog != null) {
                dialog.dispose();
            }
            expired.accept(error);
        }
    }

    private static UiText ui(String suffix) {
        return UiText.key(PREFIX + suffix);
    }

    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }

    /**
     * Called when returning from another screen: shows the directory and reloads the current page
     * and recovery state.
     */
    public void returned() {
        display(directory);
        load(page);
        checkRecovery();
    }

    /**
     * False while a write runs or while the media picker or editor reports it should not be left.
     */
    public boolean canLeave() {
        return !busy && (media == null || media.canLeave())
                && (editor == null || editor.canLeave());
    }

    /**
     * Cancels in-flight page and image reads and clears both fields, so a later cancel does
     * nothing.
     */
    private void cancelListingReads() {
        if (catalogueRead != null) {
            catalogueRead.cancel();
            catalogueRead = null;
        }
        if (imageRead != null) {
            imageRead.cancel();
            imageRead = null;
        }
    }

    @Override
    public void close() {
        // Bumping both tickets drops every pending callback, and later load and edit calls return
        // at once.
        closed = true;
        generation++;
        detailGeneration++;
        debounce.stop();
        cancelListingReads();
        if (media != null) {
            media.close();
        }
    }
}
