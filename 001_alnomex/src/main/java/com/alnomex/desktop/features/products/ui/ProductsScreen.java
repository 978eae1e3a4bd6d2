/*
 * Runs a Swing workspace for a store's product catalogue. It shows a paged grid of product cards
 * with debounced search and a filter dialog. It also swaps in detail pages, the product form, the
 * media library, a related-products picker and a categories workspace by replacing its single
 * child through display. Each read or write runs through ProductOperations on a background task.
 * The shared int request acts as a ticket: every callback compares the value it captured with the
 * current one and drops its result once any navigation has raised it. The busy flag keeps save,
 * delete and recovery from overlapping, closed silences callbacks after close(), and operationText
 * turns service messages into localized text.
 */
package com.alnomex.desktop.features.products.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.categories.application.CategoryOperations;
import com.alnomex.desktop.features.categories.ui.CategoriesWorkspace;
import com.alnomex.desktop.features.media.ui.ProductImages;
import com.alnomex.desktop.features.media.ui.ProductMediaScreen;
import com.alnomex.desktop.features.products.application.ProductOperations;
import com.alnomex.desktop.features.products.model.ProductCard;
import com.alnomex.desktop.features.products.model.ProductDocument;
import com.alnomex.desktop.features.products.model.ProductPrice;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Only one screen is ever the child of this panel. The listing panel is built once by catalogue()
 * and kept in a field, so returning from a detail page or the library redisplays it with its
 * scroll position instead of rebuilding it.
 */
public final class ProductsScreen extends JPanel {
    /**
     * The ui helpers prepend this to every short key, so ui("back") resolves the key
     * products.productsScreen.back.
     */
    private static final String PREFIX = "products.productsScreen.";

    private final ProductOperations service;
    private final ProductImages images;
    /**
     * Receives the card to print and the thumbnail already showing its image. It is used from the
     * listing cards, after a detail fetch in printFromListing, and from the details page.
     */
    private final BiConsumer<ProductCard, ProductImages.Thumbnail> print;
    /**
     * The Back action on the catalogue falls back to this when no catalogueBack has been set. In
     * library mode it is also the library's back action.
     */
    private final Runnable home;
    /**
     * Every path that sees an OperationException with reason UNAUTHENTICATED hands the exception
     * here instead of showing its own error.
     */
    private final Consumer<Exception> expired;
    /**
     * store and access are replaced with the context returned by each successful catalogue or
     * detail read, so button visibility follows the latest role and store settings.
     */
    private StoreProfile store;
    private AccessPolicy access;
    private CategoryOperations categoryOperations;
    private CategoriesWorkspace categories;
    /**
     * While newCategory shows a creation-only workspace, this holds whatever categories workspace
     * was active before it, so either way out of creation can put it back.
     */
    private CategoriesWorkspace categoryOrigin;
    private JButton manageCategories;
    /**
     * Passed to each CategoriesWorkspace created here; a no-op until categories(operations,
     * changed) supplies a callback.
     */
    private Runnable categoriesChanged = () -> {};
    /**
     * Set only when the catalogue was reached by picking a category in the categories workspace.
     * Back then returns to that workspace instead of running home.
     */
    private Runnable catalogueBack;
    private JPanel listing;
    private JPanel productArea;
    /**
     * Non-null only while a ProductForm is the screen in use. retryImages compares against it so
     * that a result arriving after the form was left is ignored.
     */
    private ProductForm editor;
    private ProductMediaScreen media;
    private JTextField search;
    private JLabel count;
    private JLabel pageLabel;
    private JLabel notice;
    private JButton previous;
    private JButton next;
    private JButton newProduct;
    private JButton libraryButton;
    /**
     * Holds the query parameters for service.catalogue. Map.of is immutable, so it is copied into
     * a mutable LinkedHashMap with the default sort of title ascending. Keys written are
     * categoryId, brandId, stockLevel, status, sortField and sortDir. load snapshots the map so
     * later edits don't change a request already in flight.
     */
    private final Map<String, String> filters = new LinkedHashMap<>(Map.of("sortField", "title", "sortDir", "asc"));
    private Timer debounce;
    private JScrollPane catalogueScroll;
    /**
     * page is zero-based and comes from the server's current_page. pages is the server's
     * total_pages, defaulting to 1.
     */
    private int page;
    private int pages;
    /**
     * The ticket counter that every navigation and every load increments. Background callbacks
     * capture a value and return silently unless it still matches, which discards results from
     * screens the user has left.
     */
    private int request;
    private boolean closed;
    private boolean busy;
    /**
     * Set by remember when a typed search was still waiting in the debounce timer as the listing
     * was left. restore and returnedFromLabel then run that search on page 0 rather than lose it.
     */
    private boolean pendingCatalogueSearch;
    /**
     * False from the start of each load until its results are applied. restore reloads when it is
     * false, for example after the user opened the library while the first page was still loading.
     */
    private boolean catalogueReady;
    /**
     * The last trimmed search text. catalogue() seeds the rebuilt search field with it, so a
     * rebuild after save or delete keeps the user's query.
     */
    private String query = "";
    /**
     * The listing's viewport position. It is saved by remember, reapplied after each load, and
     * reset to the origin whenever the search or filters change.
     */
    private Point scrollPosition = new Point();
    private WorkspaceUi.ReadTask catalogueRead;
    private WorkspaceUi.ReadTask imageRead;
    /**
     * The three UiText fields hold the current message for the count, notice and page labels. The
     * labels render them through suppliers, so a locale change re-renders the current message, and
     * setters can store text before the labels exist.
     */
    private UiText countText = ui("yourCatalogueOrganisedAndReadyToSell");
    private UiText noticeText = UiText.literal("");
    private UiText pageText = UiText.literal("");

    /**
     * Convenience constructor with no preselected category.
     */
    public ProductsScreen(
            ProductOperations service,
            StoreProfile store,
            AccessPolicy access,
            ProductImages images,
            BiConsumer<ProductCard, ProductImages.Thumbnail> print,
            Runnable home,
            Consumer<Exception> expired,
            boolean library) {
        this(service, store, access, images, print, home, expired, library, "");
    }

    /**
     * When initialCategoryId is non-blank, it is stored as the categoryId filter before the first
     * load, so the opening page is already filtered. With library set, the media library is shown
     * first with home as its back action, and the catalogue is not built. Otherwise catalogue()
     * builds the listing and starts loading.
     */
    public ProductsScreen(
            ProductOperations service,
            StoreProfile store,
            AccessPolicy access,
            ProductImages images,
            BiConsumer<ProductCard, ProductImages.Thumbnail> print,
            Runnable home,
            Consumer<Exception> expired,
            boolean library,
            String initialCategoryId) {
        super(new BorderLayout());
        setOpaque(false);
        setBorder(Theme.pad(10, 16));
        setName("productsWorkspace");
        this.service = service;
        this.store = store;
        this.access = access;
        this.images = images;
        this.print = print;
        this.home = home;
        this.expired = expired;
        if (initialCategoryId != null && !initialCategoryId.isBlank()) {
            filters.put("categoryId", initialCategoryId);
        }
        if (library) {
            openLibrary(false, null, home);
        } else {
            catalogue();
        }
        // Tightens the outer padding on small sizes. Height under 650 gives 8 vertical instead of
        // 10, and width under 850 gives 12 horizontal instead of 16, so an 800 by 600 panel gets
        // pad(8, 12).
        addComponentListener(
                new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent e) {
                        setBorder(Theme.pad(getHeight() < 650 ? 8 : 10, getWidth() < 850 ? 12 : 16));
                    }
                });
    }

    /**
     * Each screen change in this class goes through here, which keeps getComponent(0) equal to the
     * visible screen. open, the detail image retry and returnedFromLabel rely on that to tell
     * which screen is showing.
     */
    private void display(JComponent screen) {
        Theme.ensureCurrent(screen);
        removeAll();
        add(screen);
        revalidate();
        repaint();
    }

    /**
     * Builds the listing screen from scratch and starts loading the current page. It is used at
     * startup and after save, delete, recovery and clearing a reviewed request. Any form or
     * library screen is dropped first, and the increment of request discards callbacks that
     * belonged to the previous screen.
     */
    private void catalogue() {
        editor = null;
        if (media != null) {
            media.close();
            media = null;
        }
        request++;

        listing = Theme.panel(new BorderLayout(0, 8));
        JPanel top = Theme.column();
        JPanel heading = Theme.panel(new BorderLayout(12, 0));
        JPanel words = Theme.column();
        Theme.add(words, LocalizedText.label("products.productsScreen.products", 23, Theme.INK, true));
        Theme.gap(words, 2);
        count = Theme.label("", 12, Theme.MUTED, false);
        LocalizedText.text(count, () -> countText.render());
        Theme.add(words, count);
        heading.add(words);
        // Goes back to the categories workspace if the catalogue was opened from a category,
        // otherwise to home.
        heading.add(LocalizedText.action(ui("back"), "productsBack", false, () -> {
            if (catalogueBack != null) {
                catalogueBack.run();
            } else {
                home.run();
            }
        }), BorderLayout.WEST);
        // The library opened from here returns through restore, which redisplays this listing and
        // reloads only if needed.
        libraryButton =
                LocalizedText.action(
                        ui("mediaLibrary"),
                        "productsMediaLibrary",
                        false,
                        () -> openLibrary(false, null, this::restore));
        libraryButton.setVisible(access.mediaLibrary());
        JPanel destinations = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        manageCategories =
                LocalizedText.action(
                        ui("categories"),
                        "manageProductCategories",
                        false,
                        this::manageCategories);
        // categoryOperations is usually supplied after construction, so this first check may hide
        // the button. categories() sets its visibility again once operations arrive.
        manageCategories.setVisible(categoryOperations != null && access.categories());
        destinations.add(manageCategories);
        destinations.add(libraryButton);
        heading.add(destinations, BorderLayout.EAST);
        Theme.add(top, heading);
        Theme.gap(top, 8);

        JPanel toolbar = Theme.panel(new BorderLayout(10, 0));
        // Starts with the previous query so a rebuilt catalogue keeps the text the user searched
        // for.
        search = new JTextField(query);
        search.setName("search");
        LocalizedText.placeholder(search, "products.productsScreen.searchProductsByNameSkuOrBarcode");
        search.putClientProperty("JTextField.leadingIcon", new Theme.Glyph("search", 18, Theme.MUTED));
        search.putClientProperty("JTextField.showClearButton", true);
        search.setPreferredSize(new Dimension(390, 44));
        toolbar.add(search);
        JPanel tools = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        tools.add(LocalizedText.action(ui("filters"), "productFilters", false, this::filters));
        tools.add(LocalizedText.action(ui("refresh"), "refresh", false, () -> load(page)));
        newProduct =
                LocalizedText.action(
                        ui("newProduct"), "newProduct", true, () -> open("0", true));
        newProduct.setVisible(access.editProducts());
        tools.add(newProduct);
        toolbar.add(tools, BorderLayout.EAST);
        Theme.add(top, toolbar);

        notice = Theme.label("", 12, Theme.color(ColorToken.WARNING), false);
        LocalizedText.text(notice, () -> noticeText.render());
        notice.setName("productNotice");
        Theme.gap(top, 4);
        Theme.add(top, notice);
        listing.add(top, BorderLayout.NORTH);

        productArea = Theme.panel(new BorderLayout());
        listing.add(productArea);
        JPanel footer = Theme.panel(new BorderLayout(12, 0));
        footer.add(Theme.label(store.name(), 12, Theme.MUTED, false));
        JPanel pagination = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        previous = LocalizedText.action(ui("previous"), "previousPage", false, () -> load(page - 1));
        next = LocalizedText.action(ui("next"), "nextPage", false, () -> load(page + 1));
        pageLabel = Theme.label("", 12, Theme.MUTED, false);
        LocalizedText.text(pageLabel, () -> pageText.render());
        pagination.add(previous);
        pagination.add(pageLabel);
        pagination.add(next);
        footer.add(pagination, BorderLayout.EAST);
        listing.add(footer, BorderLayout.SOUTH);

        // Search debounce: each edit restarts a one-shot 350 ms timer, and only when typing pauses
        // that long does it reset the scroll and load page 0.
        debounce =
                new Timer(
                        350,
                        e -> {
                            scrollPosition = new Point();
                            load(0);
                        });
        debounce.setRepeats(false);
        search.getDocument()
                .addDocumentListener(
                        WorkspaceUi.listener(
                                () -> {
                                    // Raising request on every keystroke and cancelling reads
                                    // stops a load started before the edit from painting results
                                    // for the old query during the debounce wait.
                                    request++;
                                    cancelListingReads();
                                    debounce.restart();
                                }));
        // Pressing Enter cancels the wait and searches immediately.
        search.addActionListener(
                e -> {
                    debounce.stop();
                    scrollPosition = new Point();
                    load(0);
                });
        display(listing);
        // The load starts before the recovery check so the grid does not wait for
        // service.pending().
        load(page);
        pendingBanner(top);
    }

    /**
     * Asks the service in the background whether a product request is waiting for recovery. The
     * banner appears only for users who can edit products. It offers Check request, which runs
     * resume, and Review saved product, which opens the affected product. A failed check only
     * writes a notice, and only while the screen is still open.
     */
    private void pendingBanner(JPanel top) {
        WorkspaceUi.background(
                () -> service.pending(),
                command -> {
                    if (closed || command == null || !access.editProducts()) {
                        return;
                    }
                    Theme.Rounded warning =
                            new Theme.Rounded(
                                    ColorToken.WARNING_BACKGROUND,
                                    ColorToken.WARNING_BORDER,
                                    12);
                    warning.setLayout(new BorderLayout(10, 0));
                    warning.setBorder(Theme.pad(10, 12));
                    warning.add(
                            LocalizedText.text(
                                    Theme.label(
                                            "",
                                            13,
                                            Theme.INK,
                                            true),
                                    ui("aPreviousProductRequestNeedsChecking")));
                    JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
                    actions.add(
                            LocalizedText.action(
                                    ui("checkRequest"),
                                    "checkProductRequest",
                                    false,
                                    this::resume));
                    actions.add(
                            LocalizedText.action(
                                    ui("reviewSavedProduct"),
                                    "reviewProductRequest",
                                    false,
                                    () -> review(command)));
                    warning.add(actions, BorderLayout.EAST);
                    Theme.add(top, warning);
                    top.revalidate();
                },
                ex -> {
                    if (!closed) {
                        notice(ui("productRecoveryCouldNotBeRead", Map.of("value1", operationText(ex.getMessage()))));
                    }
                });
    }

    /**
     * Replays or confirms the saved product request through service.resume. busy is cleared before
     * catalogue() and open run, because open refuses to act while busy. A result whose notice
     * starts with "Product removed" has no product left to show. Otherwise the saved product opens
     * in view mode. A ReviewRequired failure opens the product it names and explains why in an
     * information dialog.
     */
    private void resume() {
        if (busy) {
            return;
        }
        busy = true;
        notice(ui("checkingTheSavedProductRequest"));
        WorkspaceUi.background(
                notice,
                service::resume,
                saved -> {
                    busy = false;
                    catalogue();
                    notice(operationText(saved.notice()));
                    if (!saved.notice().startsWith("Product removed")) {
                        open(saved.id(), false);
                    }
                },
                ex -> {
                    busy = false;
                    if (ex instanceof ProductOperations.ReviewRequired review) {
                        open(review.id, false);
                        JOptionPane.showMessageDialog(
                                this,
                                LocalizedText.copy(
                                        operationText(review.getMessage()),
                                        14,
                                        Theme.INK,
                                        false),
                                ui("reviewProduct").render(),
                                JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        problem(ex);
                    }
                });
    }

    /**
     * The product id comes from the server result once the command completed, otherwise from the
     * payload that was sent. A blank id or "0" means an unconfirmed creation with no product to
     * open, so the user is sent to Check request instead.
     */
    private void review(ProductOperations.Recovery command) {
        String id = command.complete() ? command.result().path("id").asText() : command.payload().path("id").asText();
        if (id.isBlank() || id.equals("0")) {
            problem(ui("useCheckRequestToRecoverTheOriginalProductCreationWith"));
            return;
        }
        open(id, false);
        SwingUtilities.invokeLater(() -> {});
    }

    /**
     * Loads one catalogue page in two background steps, first the page data and then the image
     * URLs. Both are tied to a fresh ticket, so a later load, keystroke or navigation makes them
     * stop silently. The query and filters are copied here, and the Previous and Next buttons stay
     * disabled until the server reports the real page and page count.
     */
    private void load(int requested) {
        if (debounce != null) {
            debounce.stop();
        }
        if (closed) {
            return;
        }
        cancelListingReads();
        int ticket = ++request;
        catalogueReady = false;
        query = search.getText().trim();
        String currentQuery = query;
        Map<String, String> currentFilters = Map.copyOf(filters);
        previous.setEnabled(false);
        next.setEnabled(false);
        count(ui("loadingYourProducts"));
        productArea.removeAll();
        productArea.add(
                state(
                        ui("bringingInYourProducts"),
                        ui("yourCatalogueWillBeHereInAMoment"),
                        null));
        productArea.revalidate();
        productArea.repaint();

        catalogueRead =
                WorkspaceUi.read(
                count,
                () -> service.catalogue(Math.max(0, requested), currentQuery, currentFilters),
                result -> {
                    if (closed || ticket != request) {
                        return;
                    }
                    store = result.context().store();
                    access = result.context().access();
                    catalogueReady = true;
                    newProduct.setVisible(access.editProducts());
                    libraryButton.setVisible(access.mediaLibrary());
                    JsonNode data = result.data();
                    // Only a search or one of the four narrowing filters counts as filtered; the
                    // sort keys do not. This choice selects the "matching" count wording and the
                    // empty-state text.
                    boolean filtered =
                            !currentQuery.isBlank()
                                    || List.of("categoryId", "brandId", "stockLevel", "status")
                                    .stream()
                                    .anyMatch(key -> !currentFilters.getOrDefault(key, "").isBlank());
                    // The server's page numbers win over the requested one. A missing current_page
                    // falls back to the request, and a missing total_pages falls back to 1.
                    page = data.path("current_page").asInt(requested);
                    pages = data.path("total_pages").asInt(1);
                    count(
                            ui(filtered ? "totalMatchingProducts" : "totalProducts",
                                    Map.of("value1", data.path("total_elements").asText("0"))));
                    // Shown one-based: page 0 of 3 renders as 1 of 3, and a total of 0 pages still
                    // shows 1.
                    page(
                            ui("pageOf",
                                    Map.of(
                                            "value1", page + 1,
                                            "value2", Math.max(1, pages))));
                    // With page 2 and pages 3, Previous is enabled and Next is not, since 3 < 3 is
                    // false.
                    previous.setEnabled(page > 0);
                    next.setEnabled(page + 1 < pages);

                    // Cells are 286 wide with a gap of 16. In a window shorter than 650 the row
                    // height drops from 318 to 192, which is under the 260 threshold that switches
                    // each card to its compact side-by-side layout.
                    WorkspaceUi.Grid grid =
                    new WorkspaceUi.Grid(286, 318, 16) {
                        @Override
                        protected int rowHeight() {
                            Window w = SwingUtilities.getWindowAncestor(this);
                            return w != null && w.getHeight() < 650 ? 192 : 318;
                        }
                    };
                    List<ProductCard> products = new ArrayList<>();
                    // Thumbnails are keyed by product id so the later image-URL pass can update
                    // the same components that card() created.
                    Map<String, ProductImages.Thumbnail> thumbs = new HashMap<>();
                    for (JsonNode raw : data.path("content")) {
                        ProductCard p = ProductCard.from(raw, store.currency());
                        products.add(p);
                        grid.add(card(raw, p, thumbs));
                    }
                    productArea.removeAll();
                    if (products.isEmpty()) {
                        productArea.add(
                                state(
                                        ui(filtered
                                                        ? "noProductsFound"
                                                        : "noProductsHereYet"),
                                        ui(filtered
                                                        ? "tryAnotherNameOrClearTheFilters"
                                                        : "createAProductToGetYourCatalogueStarted"),
                                        null));
                    } else {
                        catalogueScroll = Theme.scroll(grid);
                        catalogueScroll.setName("catalogueScroll");
                        productArea.add(catalogueScroll);
                        // The saved scroll position is applied after layout has sized the grid,
                        // and only if no newer request has started meanwhile.
                        SwingUtilities.invokeLater(
                                () -> {
                                    if (ticket == request) {
                                        catalogueScroll.getViewport().setViewPosition(scrollPosition);
                                    }
                                });
                    }
                    productArea.revalidate();
                    productArea.repaint();

                    // The second read fetches image URLs for the cards on this page. Each card
                    // takes the URL stored under its media id, or if there is none the URL under
                    // its product id. If this read fails, the cards keep the images card() loaded
                    // from the listing data.
                    imageRead =
                    WorkspaceUi.read(
                    null,
                    () -> service.images(products),
                    urls -> {
                        if (closed || ticket != request) {
                            return;
                        }
                        for (ProductCard p : products) {
                            images.load(
                                    urls.getOrDefault(p.mediaId(), urls.get(p.id())),
                                    thumbs.get(p.id()));
                        }
                    },
                    ex -> {
                    });
                },
                ex -> {
                    // A failure for an outdated ticket is ignored. An expired session goes to
                    // expired. Anything else shows a retry state that reloads the same requested
                    // page.
                    if (closed || ticket != request) {
                        return;
                    }
                    if (ex instanceof OperationException error
                            && error.reason()
                            == OperationException.Reason.UNAUTHENTICATED) {
                        expired.accept(ex);
                        return;
                    }
                    count(ui("catalogueUnavailable"));
                    productArea.removeAll();
                    productArea.add(
                            state(
                                    ui("letSTryThatAgain"),
                                    operationText(ex.getMessage()),
                                    () -> load(requested)));
                    productArea.revalidate();
                    productArea.repaint();
                });
    }

    /**
     * Builds one product card. The null layout means the child positions come only from the resize
     * listener at the end, which switches between a compact and a tall arrangement. The thumbnail
     * first shows the listing image and is recorded in thumbs so load can update it with the
     * fetched URL.
     */
    private JComponent card(JsonNode raw, ProductCard p, Map<String, ProductImages.Thumbnail> thumbs) {
        Theme.Rounded card = new Theme.Rounded(ColorToken.CARD, ColorToken.PRODUCT_EDGE, 17);
        card.setName("product-" + p.id());
        card.setLayout(null);
        card.setBorder(Theme.pad(12, 12));
        ProductImages.Thumbnail thumbnail = new ProductImages.Thumbnail(p.title());
        thumbnail.setPreferredSize(new Dimension(220, 120));
        images.load(p.image(), thumbnail);
        thumbs.put(p.id(), thumbnail);
        card.add(thumbnail, BorderLayout.NORTH);
        JPanel body = Theme.column();
        JTextArea name = WorkspaceUi.copy(p.title(), 14, Theme.INK);
        name.setFont(Theme.font(14, true));
        name.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        name.setPreferredSize(new Dimension(220, 38));
        name.setToolTipText(p.title());
        Theme.add(body, name);
        Theme.gap(body, 3);
        // The card and its tooltip share one UiText, so after a locale change the tooltip renders
        // the same price wording as the label.
        UiText priceText = priceText(p.price());
        JLabel price = LocalizedText.text(
                Theme.label(
                        "",
                        17,
                        Theme.INK,
                        true),
                priceText);
        LocalizedText.bind(price, "tooltip", () -> price.setToolTipText(priceText.render()));
        Theme.add(body, price);
        Theme.gap(body, 5);
        // The stock summary and status are built inside a supplier, so both parts are rendered
        // again when the language changes.
        Theme.add(
                body,
                LocalizedText.text(
                        Theme.label(
                                "",
                                11,
                                Theme.MUTED,
                                false),
                        () -> stockText(raw).render()
                                + " · "
                                + ui("DISABLED".equals(raw.path("status").asText()) ? "disabled.75081b59" : "active")
                                .render()));
        Theme.gap(body, 4);
        JLabel sku = LocalizedText.text(
                Theme.label(
                        "",
                        11,
                        Theme.MUTED,
                        false),
                ui("sku", Map.of("value1", p.sku())));
        sku.setToolTipText(p.sku());
        Theme.add(body, sku);
        card.add(body);

        JPanel actions = Theme.panel(new BorderLayout(6, 0));
        JPanel left = Theme.panel(new GridLayout(1, 0, 5, 0));
        JButton view = LocalizedText.action(ui("view"), "viewProduct-" + p.id(), false, () -> open(p.id(), false));
        view.setMargin(new Insets(8, 8, 8, 8));
        left.add(view);
        // View is always offered, while Edit only appears for roles that can edit products.
        if (access.editProducts()) {
            JButton edit = LocalizedText.action(ui("edit"), "editProduct-" + p.id(), false, () -> open(p.id(), true));
            edit.setMargin(new Insets(8, 8, 8, 8));
            left.add(edit);
        }
        actions.add(left);
        JButton label =
                LocalizedText.action(
                        ui("printBarcode"),
                        "print-" + p.id(),
                        false,
                        () -> printFromListing(p, thumbnail));
        label.setMargin(new Insets(8, 10, 8, 10));
        label.setFont(Theme.font(12, true));
        actions.add(label, BorderLayout.EAST);
        card.add(actions, BorderLayout.SOUTH);

        // Cards shorter than 260 put an 82 by 92 thumbnail beside the text, starting at x=106.
        // Taller cards stack a full-width image 120 high above the text at y=142. For a 286 by 318
        // card that gives a 262 by 120 image, the text at y=142, and the actions at y=260 (318 -
        // 58).
        card.addComponentListener(
                new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent e) {
                        int width = card.getWidth();
                        boolean compact = card.getHeight() < 260;
                        if (compact) {
                            thumbnail.setBounds(12, 12, 82, 92);
                            body.setBounds(106, 12, width - 118, 112);
                        } else {
                            thumbnail.setBounds(12, 12, width - 24, 120);
                            body.setBounds(12, 142, width - 24, 112);
                        }
                        actions.setBounds(12, card.getHeight() - 58, width - 24, 46);
                    }
                });
        return card;
    }

    /**
     * Called before leaving the listing. It records whether a typed search was still waiting on
     * the debounce timer, and stops the timer so it can't fire a load while another screen is
     * shown. It also saves the scroll position for the return.
     */
    private void remember() {
        if (debounce != null) {
            pendingCatalogueSearch = debounce.isRunning();
            debounce.stop();
        }
        if (catalogueScroll != null) {
            scrollPosition = catalogueScroll.getViewport().getViewPosition();
        }
    }

    /**
     * Prints directly when the listing card already carries printable labels, without leaving the
     * listing. Otherwise it fetches the full product, whose source includes its variants, and
     * rebuilds the card from it. If that card still has no labels, it returns to the listing with
     * a notice instead of printing.
     */
    private void printFromListing(ProductCard product, ProductImages.Thumbnail thumbnail) {
        if (closed || busy) {
            return;
        }
        remember();
        if (!product.labels().isEmpty()) {
            print.accept(product, thumbnail);
            return;
        }
        cancelListingReads();
        int ticket = ++request;
        display(loadingState(ui("preparingBarcode"), ui("loadingThisProductSAvailableVariants"), null));
        WorkspaceUi.background(
                () -> service.detail(product.id(), false),
                detail -> {
                    if (closed || ticket != request) {
                        return;
                    }
                    store = detail.context().store();
                    access = detail.context().access();
                    ProductCard printable = ProductCard.from(detail.document().source, store.currency());
                    // The listing is shown again before print is called, so whatever the print
                    // callback opens starts over the catalogue rather than over the loading state.
                    display(listing);
                    if (printable.labels().isEmpty()) {
                        restore();
                        notice(ui("thisProductHasNoActiveVariantsToPrintCheckIts"));
                        return;
                    }
                    print.accept(printable, thumbnail);
                },
                error -> {
                    if (closed || ticket != request) {
                        return;
                    }
                    restore();
                    notice(ui("barcodeDetailsCouldNotBeLoaded", Map.of("value1", operationText(error.getMessage()))));
                });
    }

    /**
     * Goes back to the kept listing and discards callbacks from the screen being left. It reloads
     * only when the last load never finished, or when a typed search was pending. A pending search
     * loads page 0, otherwise the current page is reloaded.
     */
    private void restore() {
        request++;
        cancelListingReads();
        editor = null;
        if (media != null) {
            media.close();
            media = null;
        }
        display(listing);
        if (!catalogueReady || pendingCatalogueSearch) {
            boolean searched = pendingCatalogueSearch;
            pendingCatalogueSearch = false;
            load(searched ? 0 : page);
        }
    }

    /**
     * The screen showing at the time of the call decides where Back leads. A details page,
     * recognised by its name productDetails, is shown again as it was, while anything else goes
     * through restore to the listing.
     */
    private void open(String id, boolean editing) {
        if (closed || busy) {
            return;
        }
        remember();
        JPanel source = getComponentCount() > 0 && getComponent(0) instanceof JPanel page ? page : listing;
        Runnable back =
                () -> {
                    editor = null;
                    if (source != null && "productDetails".equals(source.getName())) {
                        display(source);
                    } else {
                        restore();
                    }
                };
        loadProduct(id, editing, back);
    }

    /**
     * Shows a loading state, then reads the product in view or edit mode under a fresh ticket. An
     * edit request for a non-physical product falls back to the details page with an explanation,
     * because only physical products get the desktop form. A failure shows a retry that repeats
     * the same call with the same back action, plus its own Back button.
     */
    private void loadProduct(String id, boolean editing, Runnable back) {
        if (closed || busy) {
            return;
        }
        cancelListingReads();
        int ticket = ++request;
        display(
                loadingState(
                        ui(editing
                                        ? (id.equals("0") ? "preparingANewProduct" : "openingTheEditor")
                                        : "openingProduct"),
                        ui("loadingFullProductDetailsAndImages"),
                        null));
        WorkspaceUi.background(
                () -> service.detail(id, editing),
                result -> {
                    if (closed || ticket != request) {
                        return;
                    }
                    store = result.context().store();
                    access = result.context().access();
                    ProductDocument draft = result.document();
                    if (editing && !draft.physical()) {
                        display(details(draft, ui("thisProductTypeCanBeViewedAndPrintedHereUse")));
                    } else if (editing) {
                        // The form reaches back into this screen through method references for
                        // choosing library images, picking related products, retrying images and
                        // saving. back decides where Cancel leads.
                        editor =
                                new ProductForm(
                                        draft,
                                        store,
                                        access,
                                        images,
                                        this::pick,
                                        this::related,
                                        this::retryImages,
                                        this::save,
                                        back);
                        configureCategoryCreation();
                        display(editor);
                    } else {
                        display(details(draft, UiText.literal("")));
                    }
                },
                ex -> {
                    if (closed || ticket != request) {
                        return;
                    }
                    if (ex instanceof OperationException error
                            && error.reason()
                            == OperationException.Reason.UNAUTHENTICATED) {
                        expired.accept(ex);
                        return;
                    }
                    JPanel failure = Theme.panel(new BorderLayout());
                    failure.add(
                            state(
                                    ui("productUnavailable"),
                                    operationText(ex.getMessage()),
                                    () -> loadProduct(id, editing, back)));
                    JPanel heading = Theme.panel(new BorderLayout());
                    heading.add(LocalizedText.action(ui("back"), "backFromProductError", false, back), BorderLayout.WEST);
                    failure.add(heading, BorderLayout.NORTH);
                    display(failure);
                });
    }

    /**
     * Builds the read-only product page. Its name productDetails lets open and editLoaded return
     * to this exact instance, and the image-retry callback uses it to confirm the page is still
     * shown. When the gallery could not be read, it adds a retry that fills the same document in
     * place. A background check adds a review panel if the pending recovery request concerns this
     * product.
     */
    private JPanel details(ProductDocument d, UiText information) {
        // A one-element array so the recovery callback, which runs later, can install the action
        // that a successful image retry calls. It stays a no-op when there is nothing to review.
        Runnable[] galleryReady = {() -> {
        }};
        JPanel page = Theme.panel(new BorderLayout(0, 16));
        page.setName("productDetails");
        JPanel heading = Theme.panel(new BorderLayout(12, 0));
        JPanel words = Theme.column();
        Theme.add(words, LocalizedText.label("products.productsScreen.productDetails", 28, Theme.INK, true));
        Theme.gap(words, 5);
        Theme.add(
                words,
                LocalizedText.text(
                        Theme.label(
                                "",
                                13,
                                Theme.MUTED,
                                false),
                        ui("yourCatalogue",
                                Map.of("value1", d.source.path("title").asText()))));
        heading.add(words);
        heading.add(
                LocalizedText.action(
                        ui("products.319443d5"),
                        "backFromProductDetails",
                        false,
                        this::restore),
                BorderLayout.WEST);
        page.add(heading, BorderLayout.NORTH);
        WorkspaceUi.WidthPanel holder = new WorkspaceUi.WidthPanel();
        JPanel contents = Theme.column();
        Theme.Rounded hero = new Theme.Rounded(ColorToken.CARD, ColorToken.PRODUCT_EDGE, 18);
        hero.setLayout(new BorderLayout(22, 0));
        hero.setBorder(Theme.pad(22, 22));
        ProductImages.Thumbnail image = new ProductImages.Thumbnail(d.source.path("title").asText());
        image.setPreferredSize(new Dimension(270, 230));
        // The hero shows the first gallery image; with an empty gallery the thumbnail is left
        // without a loaded image.
        if (!d.gallery.isEmpty()) {
            images.load(d.gallery.get(0).path("url").asText(), image);
        }
        hero.add(image, BorderLayout.WEST);
        ProductCard product = ProductCard.from(d.source, store.currency());
        JPanel identity = Theme.column();
        JTextArea title = WorkspaceUi.copy(product.title(), 24, Theme.INK);
        title.setFont(Theme.font(24, true));
        title.setMaximumSize(new Dimension(Integer.MAX_VALUE, 64));
        title.setPreferredSize(new Dimension(440, 64));
        Theme.add(identity, title);
        Theme.gap(identity, 14);
        Theme.add(
                identity,
                LocalizedText.text(
                        Theme.label(
                                "",
                                25,
                                Theme.BLUE,
                                true),
                        priceText(product.price())));
        Theme.gap(identity, 12);
        Theme.add(
                identity,
                LocalizedText.text(Theme.label("", 14, Theme.INK, true), stockText(d.source)));
        Theme.gap(identity, 9);
        Theme.add(
                identity,
                LocalizedText.text(
                        Theme.label(
                                "",
                                12,
                                Theme.MUTED,
                                false),
                        ui("sku.d4aba832", Map.of("value1", product.sku()))));
        Theme.gap(identity, 8);
        Theme.add(
                identity,
                LocalizedText.text(
                        Theme.label(
                                "",
                                12,
                                Theme.MUTED,
                                false),
                        () -> statusText(d.source.path("status").asText()).render()
                                + " · "
                                + ui(d.source.path("exempt_vat").asBoolean()
                                ? "vatExempt"
                                : "storeVatApplies")
                                .render()));
        hero.add(identity);
        // The hero switches layout when its width crosses 740: narrower hero panels put a 170-high
        // image above the text, wider ones a 230-high image at the left. narrow starts as null, so
        // the first resize always lays out. After that, resizes that stay on one side of 740 skip
        // the rebuild.
        hero.addComponentListener(
                new ComponentAdapter() {
                    private Boolean narrow;

                    @Override
                    public void componentResized(ComponentEvent e) {
                        boolean small = hero.getWidth() < 740;
                        if (narrow != null && narrow == small) {
                            return;
                        }
                        narrow = small;
                        hero.removeAll();
                        hero.setLayout(new BorderLayout(22, 18));
                        image.setPreferredSize(new Dimension(270, small ? 170 : 230));
                        hero.add(image, small ? BorderLayout.NORTH : BorderLayout.WEST);
                        hero.add(identity);
                        hero.revalidate();
                    }
                });
        Theme.add(contents, hero);
        Theme.gap(contents, 14);

        JPanel imageChoices = Theme.column();
        Theme.add(contents, imageChoices);
        detailImageChoices(d, image, imageChoices);
        // Only a document whose gallery could not be read gets the warning and retry button. Its
        // real action is added with addActionListener because the handler needs a reference to the
        // button itself; the action given to LocalizedText.action is empty.
        if (!d.galleryAvailable()) {
            JPanel warning = Theme.column();
            JTextArea imageNotice =
                    LocalizedText.copy(
                            ui("imagesCouldNotBeLoadedProductDetailsAreStillAvailable"),
                            14,
                            Theme.color(ColorToken.WARNING),
                            false);
            imageNotice.setName("productDetailImagesUnavailable");
            Theme.add(warning, imageNotice);
            Theme.gap(warning, 8);
            JButton retry =
            LocalizedText.action(
                    ui("retryImages"),
                    "retryProductDetailImages",
                    false,
                    () -> {
                    });
            retry.addActionListener(event -> {
                // The ticket is read without raising it, so the click does not discard other work.
                // Leaving the page raises request, and then the result is dropped.
                int ticket = request;
                retry.setEnabled(false);
                LoadingIndicator.setBusy(retry, true);
                WorkspaceUi.background(
                        () -> service.detail(d.id(), false),
                        result -> {
                            // The button's busy state is cleared before the staleness check so it
                            // never stays spinning, even when the result is thrown away.
                            LoadingIndicator.setBusy(retry, false);
                            retry.setEnabled(true);
                            if (closed || ticket != request
                                    || getComponentCount() == 0
                                    || getComponent(0) != page) {
                                return;
                            }
                            // On success the gallery is written into the same document this page
                            // displays. The hero image and the choice row are refreshed, the
                            // warning is hidden, and galleryReady enables the recovery panel's
                            // button if one was added.
                            if (result.document().galleryAvailable()) {
                                d.restoreGallery(result.document().gallery);
                                if (!d.gallery.isEmpty()) {
                                    images.load(d.gallery.get(0).path("url").asText(), image);
                                }
                                detailImageChoices(d, image, imageChoices);
                                warning.setVisible(false);
                                galleryReady[0].run();
                                contents.revalidate();
                            } else {
                                LocalizedText.text(
                                        imageNotice,
                                        ui("imagesAreStillUnavailableProductDetailsRemainAvailableYouCan"));
                            }
                        },
                        error -> {
                            LoadingIndicator.setBusy(retry, false);
                            retry.setEnabled(true);
                            if (closed || ticket != request
                                    || getComponentCount() == 0
                                    || getComponent(0) != page) {
                                return;
                            }
                            LocalizedText.text(
                                    imageNotice,
                                    ui("imagesCouldNotBeRefreshedProductDetailsRemainAvailableTry"));
                            if (error instanceof OperationException operation
                                    && operation.reason()
                                    == OperationException.Reason.UNAUTHENTICATED) {
                                expired.accept(error);
                            }
                        });
            });
            Theme.add(warning, retry);
            Theme.gap(warning, 14);
            Theme.add(contents, warning);
        }
        // Callers pass an empty literal for a plain view, so the warning text appears only when
        // loadProduct explains why editing is not available.
        if (!information.render().isBlank()) {
            Theme.add(
                    contents,
                    LocalizedText.copy(
                            information,
                            14,
                            Theme.color(ColorToken.WARNING),
                            false));
            Theme.gap(contents, 14);
        }
        // Turns the HTML description into plain text. Line breaks and paragraph ends, in any
        // letter case, become newlines, and any other tag is removed. For example
        // "<p>Soft<br/>cotton</p>" becomes "Soft\ncotton\n".
        String description =
                d.source
                        .path("description")
                        .asText("")
                        .replaceAll("(?i)<br\\s*/?>|</p>", "\n")
                        .replaceAll("<[^>]*>", "");
        Theme.add(contents, detailSection(ui("aboutThisProduct"),
                description.isBlank() ? ui("noDescriptionAdded") : UiText.literal(description)));
        Theme.gap(contents, 14);
        // A variants section appears only when the product has variant combinations, with one line
        // per combination rendered by variantSummary.
        if (!d.source.path("variant_combinations").isEmpty()) {
            JPanel variants = Theme.column();
            Theme.add(
                    variants,
                    LocalizedText.text(
                            Theme.label("", 18, Theme.INK, true),
                            ui("variants")));
            Theme.gap(variants, 12);
            for (JsonNode c : d.source.path("variant_combinations")) {
                Theme.add(variants, LocalizedText.text(WorkspaceUi.copy("", 14, Theme.INK),
                        () -> variantSummary(d, c)));
                Theme.gap(variants, 10);
            }
            variants.setBorder(Theme.pad(20, 22));
            Theme.add(contents, variants);
            Theme.gap(contents, 12);
        }
        Theme.add(contents, detailSection(ui("organisationAvailability"), () -> organisationText(d)));
        Theme.gap(contents, 14);
        Theme.add(contents, detailSection(ui("inventoryShipping"), () -> inventoryText(d)));
        Theme.gap(contents, 14);
        Theme.Rounded cost = new Theme.Rounded(ColorToken.CARD, ColorToken.PRODUCT_EDGE, 14);
        cost.setLayout(new BorderLayout(12, 0));
        cost.setBorder(Theme.pad(18, 22));
        // The cost starts masked and the button toggles it. visible is a one-element array so the
        // label's supplier and the click handler share one flag.
        boolean[] visible = {false};
        JLabel amount =
                LocalizedText.text(
                        Theme.label("", 14, Theme.INK, true),
                        () -> costText(d, visible[0]));
        cost.add(amount);
        // The toggle is attached separately because it changes the button's own text, which needs
        // the reference created here.
        JButton reveal = LocalizedText.action(ui("showCost"), "showDetailCost", false, () -> {
        });
        reveal.setIcon(new Theme.Glyph("eye", 16, Theme.MUTED));
        reveal.addActionListener(
                e -> {
                    visible[0] = !visible[0];
                    amount.setText(costText(d, visible[0]));
                    LocalizedText.text(reveal,
                            ui(visible[0] ? "hideCost" : "showCost"));
                });
        cost.add(reveal, BorderLayout.EAST);
        Theme.add(contents, cost);
        Theme.gap(contents, 14);
        if (hasSettings(d)) {
            Theme.add(contents, detailSection(ui("moreProductDetails"), () -> settingsText(d)));
            Theme.gap(contents, 14);
        }
        // Each specification becomes a "label: value" line, using name when the label is absent.
        // With no specifications the builder stays empty and the section is omitted.
        StringBuilder specs = new StringBuilder();
        for (JsonNode spec : d.source.path("specifications")) {
            specs.append(Json.text(spec, "label", Json.text(spec, "name"))).append(": ")
                    .append(Json.text(spec, "val")).append('\n');
        }
        if (!specs.isEmpty()) {
            Theme.add(contents, detailSection(ui("specifications"), UiText.literal(specs.toString())));
            Theme.gap(contents, 14);
        }
        // related_products may come either as a plain array or as a page object whose rows are
        // under content; both shapes are handled.
        JsonNode relatedRows = d.source.path("related_products").isArray()
                ? d.source.path("related_products") : d.source.path("related_products").path("content");
        if (!relatedRows.isEmpty()) {
            Theme.add(contents, detailSection(ui("relatedProducts"), () -> relatedText(relatedRows)));
            Theme.gap(contents, 14);
        }
        // Products the desktop form cannot edit offer a link to the web editor for roles that can
        // edit products.
        if (!d.physical() && access.editProducts()) {
            Theme.add(
                    contents,
                    LocalizedText.action(
                            ui("editInDashboard"),
                            "editProductInDashboard",
                            false,
                            () -> dashboard(d.id())));
        }
        // Fills a placeholder panel if the saved recovery request targets this product: its id is
        // taken from the result when complete, from the payload otherwise. When that request added
        // or removed images, the confirm button stays disabled until the gallery has been loaded,
        // because the images cannot be checked otherwise. Failures of this check leave the panel
        // empty.
        JPanel recovery = Theme.column();
        Theme.add(contents, recovery);
        WorkspaceUi.background(
                () -> service.pending(),
                command -> {
                    if (closed || command == null) {
                        return;
                    }
                    String saved = command.complete()
                            ? command.result().path("id").asText()
                            : command.payload().path("id").asText();
                    if (!saved.equals(d.id())) {
                        return;
                    }
                    Theme.add(
                            recovery,
                            LocalizedText.copy(
                                    ui("reviewThisProductAndItsImagesTheSavedRequestMay"),
                                    14,
                                    Theme.color(ColorToken.WARNING),
                                    false));
                    Theme.gap(recovery, 12);
                    boolean needsImages =
                            !command.payload().path("additions").isEmpty()
                                    || !command.payload().path("removals").isEmpty();
                    JTextArea imageReview =
                            LocalizedText.copy(
                                    ui("retryImagesBeforeFinishingThisImageChangeReview"),
                                    14,
                                    Theme.color(ColorToken.WARNING),
                                    false);
                    imageReview.setVisible(needsImages && !d.galleryAvailable());
                    Theme.add(recovery, imageReview);
                    JButton clear =
                            LocalizedText.action(ui("iVeReviewedThisProduct"),
                                    "clearProductRequest",
                                    false,
                                    () -> {
                                        // Repeats the check behind the disabled button so the
                                        // request can't be cleared while the images it touched are
                                        // still unknown.
                                        if (needsImages && !d.galleryAvailable()) {
                                            return;
                                        }
                                        if (confirm(ui("finishReviewingThisSavedRequestAnyRemainingImageChangesWill"))) {
                                            WorkspaceUi.background(
                                                    () -> {
                                                        // Once the service clears the reviewed request, the
                                                        // catalogue is rebuilt, which also removes the
                                                        // listing's recovery banner.
                                                        service.clearReviewed();
                                                        return true;
                                                    },
                                                    ok -> catalogue(),
                                                    this::problem);
                                        }
                                    });
                    clear.setEnabled(!needsImages || d.galleryAvailable());
                    Theme.add(recovery, clear);
                    galleryReady[0] =
                    () -> {
                        clear.setEnabled(true);
                        imageReview.setVisible(false);
                        recovery.revalidate();
                    };
                    recovery.revalidate();
                },
                ex -> {
                });

        holder.add(contents, BorderLayout.NORTH);
        page.add(Theme.scroll(holder));
        JPanel actions = Theme.panel(new BorderLayout(10, 0));
        if (access.editProducts()) {
            JButton delete = LocalizedText.action(ui("deleteProduct"), "deleteProduct", false, () -> delete(d));
            delete.setForeground(Theme.color(ColorToken.DANGER));
            actions.add(delete, BorderLayout.WEST);
        }
        JPanel right = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        right.add(LocalizedText.action(ui("printBarcode"), "printProductDetails", false, () -> print.accept(product, image)));
        // Edit opens the form from the already loaded document without another detail read;
        // printing and deleting do not depend on the product type.
        if (access.editProducts() && d.physical()) {
            right.add(LocalizedText.action(ui("editProduct"), "editProductDetails", true, () -> editLoaded(d, page)));
        }
        actions.add(right, BorderLayout.EAST);
        page.add(actions, BorderLayout.SOUTH);
        return page;
    }

    /**
     * Rebuilds the row of image buttons under the hero, clearing the holder first so it can run
     * again after a gallery retry. The row appears only for two or more images, and each button
     * loads its image into the hero. A blank file name shows a generic label.
     */
    private void detailImageChoices(
            ProductDocument document,
            ProductImages.Thumbnail image,
            JPanel holder) {
        holder.removeAll();
        if (document.gallery.size() > 1) {
            JPanel thumbs = Theme.panel(new FlowLayout(FlowLayout.LEFT, 8, 0));
            for (JsonNode media : document.gallery) {
                thumbs.add(
                        LocalizedText.action(
                                media.path("file_name").asText().isBlank()
                                        ? ui("image")
                                        : UiText.literal(media.path("file_name").asText()),
                                "detailImage-"
                                        + media.path("media_id").asText(),
                                false,
                                () -> images.load(media.path("url").asText(), image)));
            }
            JScrollPane row = Theme.scroll(thumbs);
            row.setPreferredSize(new Dimension(600, 66));
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 66));
            Theme.add(holder, row);
            Theme.gap(holder, 14);
        }
        holder.revalidate();
        holder.repaint();
    }

    /**
     * Opens the form from the document already shown instead of fetching it again. The guards
     * repeat the conditions under which the Edit button was offered. Raising request discards
     * callbacks still pending for the details page, such as an image retry, and the form's Back
     * returns to that same page.
     */
    private void editLoaded(ProductDocument loaded, JPanel source) {
        if (closed || busy || !access.editProducts() || !loaded.physical()) {
            return;
        }
        request++;
        editor =
                new ProductForm(
                        loaded.editorCopy(),
                        store,
                        access,
                        images,
                        this::pick,
                        this::related,
                        this::retryImages,
                        this::save,
                        () -> {
                            editor = null;
                            display(source);
                        });
        configureCategoryCreation();
        display(editor);
    }

    private JComponent detailSection(UiText title, UiText text) {
        return detailSection(title, text::render);
    }

    /**
     * A titled card whose body text comes from a supplier, so sections built from product data are
     * rendered again when the language changes.
     */
    private JComponent detailSection(UiText title, Supplier<String> text) {
        Theme.Rounded card = new Theme.Rounded(ColorToken.CARD, ColorToken.PRODUCT_EDGE, 16);
        card.setLayout(new BorderLayout(0, 12));
        card.setBorder(Theme.pad(20, 22));
        card.add(
                LocalizedText.text(
                        Theme.label(
                                "",
                                18,
                                Theme.INK,
                                true),
                        title),
                BorderLayout.NORTH);
        JTextArea body = LocalizedText.text(WorkspaceUi.copy("", 14, Theme.INK), text);
        card.add(body);
        return card;
    }

    /**
     * Opens the product's web editor in the system browser with the id URL-encoded. Any failure,
     * including a platform without browse support, shows a message instead.
     */
    private void dashboard(String id) {
        try {
            Desktop.getDesktop()
                    .browse(URI.create(
                            "https://admin.merchant-portal.example/products/edit/"
                                    + URLEncoder.encode(id, StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            problem(ui("openThisProductSEditorInTheAlnomexComMerchant"));
        }
    }

    /**
     * Saves the draft in the background while the form shows its busy state. On success busy and
     * editor are cleared before catalogue() and open run, because open refuses while busy. The
     * catalogue is rebuilt and the saved product opens in view mode. A notice containing "review"
     * also opens a warning dialog. On failure the form stays open, leaves its busy state and shows
     * the error.
     */
    private void save(ProductDocument draft) {
        if (busy) {
            return;
        }
        busy = true;
        editor.busy(true);
        WorkspaceUi.background(
                () -> service.save(draft),
                saved -> {
                    busy = false;
                    editor = null;
                    catalogue();
                    UiText savedText = operationText(saved.notice());
                    notice(savedText);
                    open(saved.id(), false);
                    if (saved.notice().contains("review")) {
                        JOptionPane.showMessageDialog(
                                this,
                                LocalizedText.copy(savedText, 14, Theme.INK, false),
                                ui("productSaved").render(),
                                JOptionPane.WARNING_MESSAGE);
                    }
                },
                ex -> {
                    busy = false;
                    editor.busy(false);
                    editor.showError(operationText(ex.getMessage()));
                });
    }

    /**
     * Asks for confirmation in an application-modal dialog, so setVisible blocks until Cancel or
     * Delete disposes it. Deleting sends the id and the loaded source to the service under the
     * busy flag. Success rebuilds the catalogue with the result notice, and failure reopens the
     * product in view mode and reports the error.
     */
    private void delete(ProductDocument d) {
        if (busy) {
            return;
        }
        JDialog dialog =
                new JDialog(
                        SwingUtilities.getWindowAncestor(this),
                        ui("deleteProduct").render(),
                        Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setName("deleteProductDialog");
        JPanel content = Theme.panel(new BorderLayout(0, 18));
        content.setBorder(Theme.pad(24, 26));
        JPanel words = Theme.column();
        Theme.add(
                words,
                LocalizedText.text(
                        Theme.label(
                                "",
                                24,
                                Theme.INK,
                                true),
                        ui("deleteThisProduct")));
        Theme.gap(words, 14);
        Theme.add(words, WorkspaceUi.copy(d.source.path("title").asText(), 17, Theme.INK));
        Theme.gap(words, 12);
        Theme.add(
                words,
                LocalizedText.copy(
                        ui("thisRemovesTheProductFromSCatalogueExistingSalesRecords",
                                Map.of("value1", store.name())),
                        14,
                        Theme.MUTED,
                        false));
        ProductImages.Thumbnail deletionImage = new ProductImages.Thumbnail(d.source.path("title").asText());
        deletionImage.setPreferredSize(new Dimension(88, 88));
        if (!d.gallery.isEmpty()) {
            images.load(d.gallery.get(0).path("url").asText(), deletionImage);
        }
        content.add(deletionImage, BorderLayout.WEST);
        content.add(words);
        JPanel buttons = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.add(
                LocalizedText.action(
                        ui("cancel"),
                        "cancelDeleteProduct",
                        false,
                        dialog::dispose));
        JButton delete =
                LocalizedText.action(
                        ui("deleteProduct"),
                        "confirmDeleteProduct",
                        true,
                        () -> {
                            dialog.dispose();
                            busy = true;
                            display(
                                    loadingState(
                                            ui("removingProduct"),
                                            ui("waitingForTheStoreToConfirm"),
                                            null));
                            WorkspaceUi.background(
                                    () -> service.delete(d.id(), d.source),
                                    result -> {
                                        busy = false;
                                        catalogue();
                                        notice(operationText(result.notice()));
                                    },
                                    ex -> {
                                        busy = false;
                                        open(d.id(), false);
                                        problem(ex);
                                    });
                        });
        delete.putClientProperty(
                "FlatLaf.style",
                "background: "
                        + Theme.style(ColorToken.ACTION_DESTRUCTIVE)
                        + "; foreground: "
                        + Theme.style(ColorToken.ACTION_ON_DESTRUCTIVE)
                        + "; borderColor: "
                        + Theme.style(ColorToken.ACTION_DESTRUCTIVE));
        buttons.add(delete);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.setMinimumSize(new Dimension(550, 320));
        // Registered under a presentation key so that a language change re-titles, repacks and
        // re-centres the dialog. The size never drops below 550 by 320.
        LocalizedText.bind(
                content,
                "dialogPresentation",
                () -> {
                    dialog.setTitle(ui("deleteProduct").render());
                    dialog.pack();
                    dialog.setSize(Math.max(550, dialog.getWidth()), Math.max(320, dialog.getHeight()));
                    DialogPlacement.center(dialog, this);
                });
        dialog.setVisible(true);
    }

    /**
     * Re-reads the product in edit mode only to recover its gallery, and only for the form
     * currently in use when the gallery is missing and no retry is already running. The ticket is
     * read without raising it, so navigating away drops the result. refreshGallery runs on both
     * outcomes, so the form's retry state is always updated.
     */
    private void retryImages(ProductForm form) {
        if (closed
                || busy
                || editor != form
                || form.retryingImages()
                || form.draft.galleryAvailable()) {
            return;
        }
        int ticket = request;
        form.retryingImages(true);
        WorkspaceUi.background(
                () -> service.detail(form.draft.id(), true),
                result -> {
                    if (closed || ticket != request || editor != form) {
                        return;
                    }
                    form.retryingImages(false);
                    if (result.document().galleryAvailable()) {
                        form.draft.restoreGallery(result.document().gallery);
                    }
                    form.refreshGallery();
                },
                error -> {
                    if (closed || ticket != request || editor != form) {
                        return;
                    }
                    form.retryingImages(false);
                    form.refreshGallery();
                    problem(error);
                });
    }

    /**
     * Choosing library images needs the existing gallery, since openLibrary counts the images that
     * will remain. Without it nothing opens.
     */
    private void pick(ProductForm form) {
        if (!form.draft.galleryAvailable()) {
            return;
        }
        openLibrary(true, form, () -> display(form));
    }

    /**
     * Shows a paged, searchable picker of related products over the form. Choices collect in
     * selected and reach the draft only through Use selection. Back and Cancel return to the form
     * without changes.
     */
    private void related(ProductForm form) {
        JPanel picker = Theme.panel(new BorderLayout(0, 16));
        picker.setName("relatedProductPicker");
        JPanel top = Theme.column();
        JPanel heading = Theme.panel(new BorderLayout(12, 0));
        JPanel words = Theme.column();
        Theme.add(
                words,
                LocalizedText.text(
                        Theme.label(
                                "",
                                28,
                                Theme.INK,
                                true),
                        ui("chooseRelatedProducts")));
        Theme.gap(words, 8);
        Theme.add(
                words,
                LocalizedText.text(
                        Theme.label("", 13, Theme.MUTED, false),
                        ui("linkItemsCustomersMightLikeYourProductDraftIsKept")));
        heading.add(words);
        Theme.add(top, heading);
        Theme.gap(top, 18);
        JTextField search = new JTextField();
        search.setName("relatedSearch");
        LocalizedText.placeholder(search, "products.productsScreen.searchProducts");
        search.setPreferredSize(new Dimension(400, 46));
        Theme.add(top, search);
        picker.add(top, BorderLayout.NORTH);

        Map<String, JsonNode> selected = new LinkedHashMap<>();
        // Selections are seeded from the draft as deep copies keyed by product_id, so toggling
        // checkboxes leaves the draft untouched until the user confirms. The LinkedHashMap keeps
        // the original order when the list is written back.
        form.draft.value.path("related_products").forEach(item -> selected.put(item.path("product_id").asText(), item.deepCopy()));
        JPanel result = Theme.panel(new BorderLayout());
        picker.add(result);
        UiText[] summaryText = {ui("relatedProducts.e4cbd664",
                Map.of("value1", selected.size()))};
        JLabel summary =
                LocalizedText.text(
                        Theme.label(
                                "",
                                13,
                                Theme.INK,
                                true),
                        () -> summaryText[0].render());
        JPanel bottom = Theme.panel(new BorderLayout(12, 0));
        bottom.add(summary);
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        // One-element arrays give the lambdas shared, mutable state. load has to be an array
        // because the paging buttons and the retry state call it before it is assigned.
        int[] page = {0};
        int[] ticket = {0};
        Runnable[] load = {null};
        JButton prev = LocalizedText.action(ui("previous"), "relatedPrevious", false, () -> {
            page[0]--;
            load[0].run();
        });
        JButton next = LocalizedText.action(ui("next"), "relatedNext", false, () -> {
            page[0]++;
            load[0].run();
        });
        actions.add(prev);
        actions.add(next);
        // Raising the local ticket makes any load still running drop its result after the form is
        // shown again.
        Runnable back = () -> {
            ticket[0]++;
            display(form);
        };
        heading.add(
                LocalizedText.action(
                        ui("back"),
                        "backFromRelatedProducts",
                        false,
                        back),
                BorderLayout.WEST);
        actions.add(
                LocalizedText.action(
                        ui("cancel"),
                        "cancelRelatedProducts",
                        false,
                        back));
        actions.add(
                LocalizedText.action(
                        ui("useSelection"),
                        "useRelatedProducts",
                        true,
                        () -> {
                            // putArray replaces the draft's related_products with the current
                            // selection, in selection order.
                            ArrayNode list = form.draft.value.putArray("related_products");
                            selected.values().forEach(list::add);
                            ticket[0]++;
                            display(form);
                        }));
        bottom.add(actions, BorderLayout.EAST);
        picker.add(bottom, BorderLayout.SOUTH);

        load[0] =
        () -> {
            // Each run takes a fresh local ticket and reads the query at that moment, so only the
            // latest search or page request fills the grid.
            int current = ++ticket[0];
            String query = search.getText();
            prev.setEnabled(false);
            next.setEnabled(false);
            result.removeAll();
            result.add(
                    LocalizedText.copy(
                            ui("loadingProducts"),
                            14,
                            Theme.MUTED,
                            false));
            result.revalidate();
            WorkspaceUi.background(
                    () -> service.relatedProducts(page[0], query),
                    data -> {
                        if (closed || current != ticket[0]) {
                            return;
                        }
                        WorkspaceUi.Grid grid = new WorkspaceUi.Grid(280, 166, 12);
                        for (JsonNode p : data.path("content")) {
                            String id = p.path("id").asText();
                            // The draft's own product is skipped so it can't be linked to itself.
                            if (id.equals(form.draft.id())) {
                                continue;
                            }
                            Theme.Rounded row = new Theme.Rounded(ColorToken.CARD, ColorToken.MEDIA_TILE_EDGE, 14);
                            row.setLayout(new BorderLayout(8, 8));
                            row.setBorder(Theme.pad(14, 14));
                            row.add(WorkspaceUi.copy(p.path("title").asText(), 14, Theme.INK));
                            JCheckBox check = new JCheckBox("", selected.containsKey(id));
                            LocalizedText.wrappedToggleText(check, ui("relatedProduct"));
                            check.setOpaque(false);
                            check.setName("related-" + id);
                            check.addActionListener(
                                    e -> {
                                        if (check.isSelected()) {
                                            ObjectNode item =
                                                    Json.MAPPER
                                                            .createObjectNode()
                                                            .put("product_id", Long.parseLong(id))
                                                            .put("is_extra", false);
                                            selected.put(id, item);
                                        } else {
                                            selected.remove(id);
                                        }
                                        summaryText[0] =
                                                ui("relatedProducts.e4cbd664",
                                                        Map.of("value1", selected.size()));
                                        summary.setText(summaryText[0].render());
                                    });
                            // The extra checkbox starts ticked only for selected products already
                            // marked as extras. It is enabled only while the product is selected,
                            // and a second listener on check clears it on untick.
                            JCheckBox extra =
                                    new JCheckBox(
                                            "",
                                            selected.containsKey(id)
                                                    && selected.get(id).path("is_extra").asBoolean());
                            LocalizedText.wrappedToggleText(extra, ui("offerAsAnExtra"));
                            extra.setName("relatedExtra-" + id);
                            extra.setOpaque(false);
                            extra.setEnabled(check.isSelected());
                            check.addActionListener(
                                    e -> {
                                        extra.setEnabled(check.isSelected());
                                        if (!check.isSelected()) {
                                            extra.setSelected(false);
                                        }
                                    });
                            extra.addActionListener(
                                    e -> {
                                        // At most four extras: the count is taken before this item
                                        // changes, so with four already marked, ticking a fifth is
                                        // reverted and the summary explains the limit.
                                        long extras =
                                                selected.values().stream()
                                                        .filter(
                                                                item -> item.path("is_extra").asBoolean())
                                                        .count();
                                        if (extra.isSelected() && extras >= 4) {
                                            extra.setSelected(false);
                                            summaryText[0] = ui("chooseUpToFourExtras");
                                            summary.setText(summaryText[0].render());
                                            return;
                                        }
                                        Object existing = selected.get(id);
                                        if (existing instanceof ObjectNode item) {
                                            item.put("is_extra", extra.isSelected());
                                        }
                                    });
                            JPanel choices = Theme.panel(new GridLayout(2, 1));
                            choices.add(check);
                            choices.add(extra);
                            row.add(choices, BorderLayout.SOUTH);
                            grid.add(row);
                        }
                        result.removeAll();
                        result.add(Theme.scroll(grid));
                        prev.setEnabled(page[0] > 0);
                        // Next stays enabled only while another page exists. With total_pages
                        // missing it defaults to 1, so Next is disabled.
                        next.setEnabled(page[0] + 1 < data.path("total_pages").asInt(1));
                        result.revalidate();
                        result.repaint();
                    },
                    ex -> {
                        if (current != ticket[0] || closed) {
                            return;
                        }
                        result.removeAll();
                        result.add(
                                state(
                                        ui("productsUnavailable"),
                                        operationText(ex.getMessage()),
                                        load[0]));
                        result.revalidate();
                        result.repaint();
                    });
        };
        // Same 350 ms debounce as the catalogue search: a pause starts page 0, and each keystroke
        // raises the ticket at once so an older load is ignored.
        Timer timer =
                new Timer(
                        350,
                        e -> {
                            page[0] = 0;
                            load[0].run();
                        });
        timer.setRepeats(false);
        search.getDocument()
                .addDocumentListener(
                        WorkspaceUi.listener(
                                () -> {
                                    ticket[0]++;
                                    timer.restart();
                                }));
        display(picker);
        load[0].run();
    }

    /**
     * Shows the media library, saving the listing state and discarding older callbacks first. In
     * picker mode retained counts the existing images that will stay, for example 3 in the gallery
     * with 1 marked for removal gives 2. The "basic" contract type gets a limit of 1, any other
     * unlimited. A confirmed selection replaces the draft's additions and returns to the form.
     */
    private void openLibrary(boolean picker, ProductForm form, Runnable back) {
        remember();
        request++;
        int retained = picker ? form.draft.gallery.size() - form.draft.removals.size() : 0;
        final int limit = "basic".equals(store.contractType()) ? 1 : Integer.MAX_VALUE;
        media =
                new ProductMediaScreen(
                        service,
                        store,
                        images,
                        picker,
                        picker ? form.draft.additions : Map.of(),
                        retained,
                        limit,
                        selected -> {
                            form.draft.additions.clear();
                            form.draft.additions.putAll(selected);
                            form.refreshGallery();
                            media = null;
                            display(form);
                        },
                        () -> {
                            media = null;
                            back.run();
                        });
        display(media);
    }

    /**
     * Loads the brand, category and stock options, then asks for filters in a modal dialog. The
     * ticket is read without raising it, so a search or navigation before the options arrive drops
     * the dialog. Cancel leaves the filters as they were. OK writes all six keys, resets the
     * scroll and loads page 0.
     */
    private void filters() {
        int current = request;
        notice(ui("loadingFilters"));
        WorkspaceUi.background(
                notice,
                service::extras,
                extras -> {
                    if (closed || current != request) {
                        return;
                    }
                    notice(UiText.literal(""));
                    JPanel fields = Theme.panel(new GridLayout(0, 2, 12, 12));
                    JComboBox<ProductForm.Choice> category = filterChoice(extras.path("categories"), "categoryId", ui("allCategories"));
                    JComboBox<ProductForm.Choice> brand = filterChoice(extras.path("brands"), "brandId", ui("allBrands"));
                    JComboBox<ProductForm.Choice> stock = filterChoice(extras.path("stock_levels"), "stockLevel", ui("anyStockLevel"));
                    JComboBox<String> status = Theme.comboBox(new String[] {"", "ACTIVE", "DISABLED"});
                    Theme.labels(status, value -> ui("ACTIVE".equals(value) ? "active" : "DISABLED".equals(value) ? "disabled.75081b59" : "allAvailability").render());
                    LocalizedText.bind(status, "items", status::repaint);
                    // Maps the stored status to the combo index: ACTIVE is 1, DISABLED is 2,
                    // anything else is 0 for all.
                    status.setSelectedIndex("ACTIVE".equals(filters.get("status")) ? 1 : "DISABLED".equals(filters.get("status")) ? 2 : 0);
                    JComboBox<String> sort = Theme.comboBox(new String[] {"TITLE_ASC", "TITLE_DESC", "NEWEST", "PRICE_ASC", "PRICE_DESC"});
                    Theme.labels(sort, value -> ui(switch (String.valueOf(value)) {
                        case "TITLE_DESC" -> "nameZA";
                        case "NEWEST" -> "newestFirst";
                        case "PRICE_ASC" -> "priceLowToHigh";
                        case "PRICE_DESC" -> "priceHighToLow";
                        default -> "nameAZ";
                    }).render());
                    LocalizedText.bind(sort, "items", sort::repaint);
                    String field = filters.get("sortField");
                    String direction = filters.get("sortDir");
                    // Maps the stored sort back to a combo index: title with desc is 1, other
                    // title is 0, id is 2 for newest, other fields with asc is 3, and anything
                    // else is 4. This is the reverse of the write at the end, so index 2 writes
                    // sortField id with sortDir desc and reads back as 2.
                    sort.setSelectedIndex("title".equals(field) ? ("desc".equals(direction) ? 1 : 0) : "id".equals(field) ? 2 : "asc".equals(direction) ? 3 : 4);
                    UiText[] names = {
                            ui("category"),
                            ui("brand"),
                            ui("stock"),
                            ui("availability"),
                            ui("sortBy")
                    };
                    JComponent[] inputs = {category, brand, stock, status, sort};
                    for (int i = 0; i < names.length; i++) {
                        fields.add(LocalizedText.text(Theme.label("", 14, Theme.INK, true), names[i]));
                        inputs[i].setPreferredSize(new Dimension(260, 44));
                        fields.add(inputs[i]);
                    }
                    if (JOptionPane.showConfirmDialog(
                            this,
                            fields,
                            ui("filterProducts").render(),
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
                        return;
                    }
                    filters.put("categoryId", ((ProductForm.Choice) category.getSelectedItem()).id());
                    filters.put("brandId", ((ProductForm.Choice) brand.getSelectedItem()).id());
                    filters.put("stockLevel", ((ProductForm.Choice) stock.getSelectedItem()).id());
                    // Index 0 stores an empty status, which the catalogue query does not treat as
                    // a filter.
                    filters.put("status", status.getSelectedIndex() == 0 ? "" : status.getSelectedIndex() == 1 ? "ACTIVE" : "DISABLED");
                    int n = sort.getSelectedIndex();
                    filters.put("sortField", n < 2 ? "title" : n == 2 ? "id" : "price");
                    filters.put("sortDir", n == 1 || n == 2 || n == 4 ? "desc" : "asc");
                    scrollPosition = new Point();
                    load(0);
                },
                this::problem);
    }

    /**
     * The first choice has an empty id and represents no filter. Each row uses id, falling back to
     * code, as its id, and name, then title, then the id, as its label. The choice whose id equals
     * the current filter value is preselected.
     */
    private JComboBox<ProductForm.Choice> filterChoice(
            JsonNode list,
            String key,
            UiText title) {
        List<ProductForm.Choice> choices = new ArrayList<>();
        choices.add(new ProductForm.Choice("", title));
        for (JsonNode row : list) {
            String id = Json.text(row, "id", Json.text(row, "code"));
            choices.add(new ProductForm.Choice(id, Json.text(row, "name", Json.text(row, "title", id))));
        }
        JComboBox<ProductForm.Choice> result = Theme.comboBox(choices.toArray(ProductForm.Choice[]::new));
        Theme.labels(result, value -> value instanceof ProductForm.Choice choice ? choice.title().render() : "");
        LocalizedText.bind(result, "items", result::repaint);
        choices.stream().filter(c -> c.id().equals(filters.getOrDefault(key, ""))).findFirst().ifPresent(result::setSelectedItem);
        return result;
    }

    private JPanel loadingState(UiText title, UiText message, Runnable retry) {
        return state(title, message, retry, true);
    }

    private JPanel state(UiText title, UiText message, Runnable retry) {
        return state(title, message, retry, false);
    }

    /**
     * A centred heading and message. loading shows a busy indicator on the heading, a null message
     * becomes the generic "please try again" text, and a non-null retry adds a Try again button
     * that runs it.
     */
    private JPanel state(UiText title, UiText message, Runnable retry, boolean loading) {
        JPanel outer = Theme.panel(new GridBagLayout());
        JPanel box = Theme.column();
        JLabel heading =
                LocalizedText.text(
                        Theme.label(
                                "",
                                23,
                                Theme.INK,
                                true),
                        title);
        LoadingIndicator.setBusy(heading, loading);
        Theme.add(box, heading);
        Theme.gap(box, 12);
        Theme.add(box, LocalizedText.copy(message == null ? ui("pleaseTryAgain") : message, 14, Theme.MUTED, false));
        if (retry != null) {
            Theme.gap(box, 16);
            Theme.add(box, LocalizedText.action(ui("tryAgain"), "retry", true, retry));
        }
        outer.add(box);
        return outer;
    }

    private boolean confirm(UiText message) {
        return JOptionPane.showConfirmDialog(
                this,
                LocalizedText.copy(message, 14, Theme.INK, false),
                ui("reviewProductRequest").render(),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE)
                == JOptionPane.OK_OPTION;
    }

    /**
     * An expired session goes to expired without a dialog; any other error shows its message
     * translated by operationText.
     */
    private void problem(Exception ex) {
        if (ex instanceof OperationException error
                && error.reason() == OperationException.Reason.UNAUTHENTICATED) {
            expired.accept(ex);
            return;
        }
        problem(operationText(ex.getMessage()));
    }

    private void problem(UiText message) {
        JOptionPane.showMessageDialog(
                this,
                LocalizedText.copy(message, 14, Theme.INK, false),
                ui("products").render(),
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * count, notice and page store the text even before their labels exist, so a catalogue built
     * later, or a locale change, renders the latest message.
     */
    private void count(UiText text) {
        countText = text;
        if (count != null) {
            count.setText(text.render());
        }
    }

    private void notice(UiText text) {
        noticeText = text;
        if (notice != null) {
            notice.setText(text.render());
        }
    }

    private void page(UiText text) {
        pageText = text;
        if (pageLabel != null) {
            pageLabel.setText(text.render());
        }
    }

    /**
     * The exact string "Price unavailable" is mapped to the localized key; any other price string
     * is shown as given.
     */
    private static UiText priceText(String value) {
        return "Price unavailable".equals(value)
                ? ui("priceUnavailable")
                : UiText.literal(value);
    }

    /**
     * Null and blank both show "unavailable"; statuses other than ACTIVE and DISABLED are shown as
     * given.
     */
    private static UiText statusText(String value) {
        return switch (Objects.requireNonNullElse(value, "")) {
            case "ACTIVE" -> ui("active");
            case "DISABLED" -> ui("disabled");
            default -> value == null || value.isBlank()
                    ? ui("unavailable")
                    : UiText.literal(value);
        };
    }

    /**
     * Summarises stock from the raw JSON. Active variants count unless variant_type is "bulk", and
     * active defaults to true. If any of them doesn't track quantity, only the number of variants
     * is shown, otherwise their quantities are summed: tracked variants of 3 and 5 give 8 in
     * stock. Bulk products and products without active variants use the product-level inventory,
     * or show stock as untracked.
     */
    private static UiText stockText(JsonNode product) {
        List<JsonNode> variants = new ArrayList<>();
        product.path("variant_combinations")
                .forEach(
                        v -> {
                            if (v.path("active").asBoolean(true)) {
                                variants.add(v);
                            }
                        });
        JsonNode inventory = product.path("inventory");
        if (!variants.isEmpty() && !"bulk".equals(Json.text(product, "variant_type"))) {
            if (variants.stream()
                    .anyMatch(v -> !v.path("track_quantity").asBoolean(false))) {
                return ui("variantCount", Map.of("value1", variants.size()));
            }
            return ui("inStock",
                    Map.of("value1", variants.stream()
                            .mapToLong(v -> v.path("quantity").asLong())
                            .sum()));
        }
        return inventory.path("track_quantity").asBoolean(false)
                ? ui("inStock",
                Map.of("value1", inventory.path("quantity").asLong()))
                : ui("stockUntracked");
    }

    /**
     * One line per combination: name, effective price formatted in the store currency, stock and
     * state, joined with spaced dots. Bulk products show units per pack with shared stock, where a
     * missing sku_quantity counts as 1. Other products show the tracked quantity or untracked.
     */
    private String variantSummary(ProductDocument document, JsonNode variant) {
        final UiText price =
                ProductPrice.effectivePrice(variant) == null
                        ? ui("priceUnavailable")
                        : UiText.literal(
                        Money.format(
                                ProductPrice.effectivePrice(variant),
                                store.currency()));
        UiText stock =
                document.bulk()
                        ? ui("unitsPerPackSharedStock",
                        Map.of("value1", variant.path("sku_quantity").asText("1")))
                        : variant.path("track_quantity").asBoolean()
                        ? ui("inStock",
                        Map.of("value1", variant.path("quantity").asText()))
                        : ui("stockUntracked");
        return variant.path("name").asText()
                + "  ·  "
                + price.render()
                + "  ·  "
                + stock.render()
                + "  ·  "
                + ui(variant.path("active").asBoolean(true) ? "active" : "inactive").render();
    }

    /**
     * Uses name, then title, then "not set" for category, brand, supplier and warehouse.
     * Collections and sales channels list each entry's name, title or type, or "none selected"
     * when empty.
     */
    private static String organisationText(ProductDocument document) {
        StringBuilder text = new StringBuilder();
        for (String field : List.of("category", "brand", "supplier", "warehouse")) {
            text.append(ui(field).render())
                    .append(": ")
                    .append(
                            Json.text(
                                    document.source.path(field),
                                    "name",
                                    Json.text(
                                            document.source.path(field),
                                            "title",
                                            ui("notSet").render())))
                    .append('\n');
        }
        for (String field : List.of("collections", "sales_channels")) {
            List<String> values = new ArrayList<>();
            document.source
                    .path(field)
                    .forEach(
                            v -> values.add(Json.text(
                                    v,
                                    "name",
                                    Json.text(v, "title", Json.text(v, "type")))));
                text.append(ui(field.equals("collections") ? "collections" : "salesChannels").render())
                    .append(": ")
                    .append(values.isEmpty() ? ui("noneSelected").render() : String.join(", ", values))
                    .append('\n');
        }
        return text.toString();
    }

    /**
     * Fills one localized sentence with barcode, low-stock point, weight and unit, and free
     * delivery. The first three show "not set" when absent.
     */
    private static String inventoryText(ProductDocument document) {
        JsonNode inventory = document.source.path("inventory");
        return ui("barcodeLowStockAlertWeightFreeDelivery",
                Map.of(
                "value1", Json.text(inventory, "barcode",
                        ui("notSet").render()),
                "value2", Json.text(inventory, "reorder_point",
                        ui("notSet").render()),
                "value3", Json.text(document.source, "weight",
                        ui("notSet").render()),
                "value4", Json.text(document.source, "weight_unit"),
                "value5", ui(document.source.path("free_delivery").asBoolean()
                        ? "yes" : "no")))
                .render();
    }

    /**
     * Stays masked as asterisks until revealed. When revealed, a missing supplier price shows
     * "unavailable" instead of an amount.
     */
    private String costText(ProductDocument document, boolean visible) {
        BigDecimal value = Json.number(document.source.path("pricing").get("supplier_price"));
        String shown = !visible ? "*****" : value == null ? ui("unavailable").render() : Money.format(value, store.currency());
        return ui("costPrice.46ae1d0e", Map.of("value1", shown)).render();
    }

    /**
     * Checks the same twelve fields settingsText prints, so the section appears exactly when it
     * would have at least one line.
     */
    private static boolean hasSettings(ProductDocument document) {
        for (String field : List.of("code", "tags", "has_expiry", "manufacturing_date", "expiry_date", "checkout_message", "seo_title", "seo_desc", "seo_tags", "demo_link", "gender", "age_group")) {
            if (!Json.text(document.source, field).isBlank()) {
                return true;
            }
        }
        return false;
    }

    private static String settingsText(ProductDocument document) {
        StringBuilder text = new StringBuilder();
        for (String field : List.of("code", "tags", "has_expiry", "manufacturing_date", "expiry_date", "checkout_message", "seo_title", "seo_desc", "seo_tags", "demo_link", "gender", "age_group")) {
            String value = Json.text(document.source, field);
            if (value.isBlank()) {
                continue;
            }
            // Date fields are formatted from their JSON values, not shown as raw text.
            if (field.equals("expiry_date") || field.equals("manufacturing_date")) {
                value = DisplayDates.date(document.source.path(field));
            }
            // Maps field names to label keys; tags and gender have no mapping, so the field name
            // itself is the key.
            String label = switch (field) {
                case "code" -> "productCode";
                case "has_expiry" -> "expiryTracking";
                case "seo_title" -> "searchEngineTitle";
                case "seo_desc" -> "searchEngineDescription";
                case "seo_tags" -> "searchKeywords";
                case "checkout_message" -> "checkoutMessage";
                case "manufacturing_date" -> "manufacturingDate";
                case "expiry_date" -> "expiryDate";
                case "demo_link" -> "demoLink";
                case "age_group" -> "ageGroup";
                default -> field;
            };
            text.append(ui(label).render())
                    .append(": ")
                    .append(value)
                    .append('\n');
        }
        return text.toString();
    }

    /**
     * One line per related product: its title, or a generic label with product_id or id when there
     * is no title, plus an extra marker for products offered as extras.
     */
    private static String relatedText(JsonNode rows) {
        StringBuilder text = new StringBuilder();
        for (JsonNode related : rows) {
            String fallback = ui("product",
                    Map.of("value1", Json.text(related,
                            "product_id", Json.text(related, "id")))).render();
            text.append(Json.text(related, "title", fallback));
            if (related.path("is_extra").asBoolean()) {
                text.append(ui("extra").render());
            }
            text.append('\n');
        }
        return text.toString();
    }

    /**
     * Translates English messages from the service layer into localized text. Patterns with
     * embedded values are tried first through documentError, then the image-review prefix, whose
     * remainder is translated recursively. Next come the previous-operation and upload-failure
     * patterns, then exact sentences. Unknown text is shown as given, and null is treated as
     * empty.
     */
    private static UiText operationText(String value) {
        final String text = Objects.requireNonNullElse(value, "");
        UiText dynamic = documentError(text);
        if (dynamic != null) {
            return dynamic;
        }
        final String imageReview = "Product saved. Images need review: ";
        if (text.startsWith(imageReview)) {
            return UiText.key(
                    "desktop.productService.productSavedImagesNeedReview",
                    Map.of("value1", operationText(text.substring(imageReview.length()))));
        }
        final String previous = "The previous ";
        final String previousSuffix =
                " may have completed. Review the current product before starting another change; it will not be sent again automatically.";
        // For example "The previous update may have completed. …" extracts "update", which maps to
        // its localized verb; an unknown verb is shown as given.
        if (text.startsWith(previous) && text.endsWith(previousSuffix)) {
            final String opKey =
                    text.substring(previous.length(), text.length() - previousSuffix.length());
            final UiText action =
                    switch (opKey) {
                        case "create" -> ui("operationCreate");
                        case "update" -> ui("operationUpdate");
                        case "delete" -> ui("operationDelete");
                        default -> UiText.literal(opKey);
                    };
            return UiText.key(
                    "desktop.productService.thePreviousMayHaveCompletedReviewTheCurrentProductBefore",
                    Map.of("value1", action));
        }
        final String upload =
                "Upload failed. The image was not added to the library (";
        // The last two characters removed are the closing ")."; "…library (timeout)." yields
        // "timeout" as the detail.
        if (text.startsWith(upload) && text.endsWith(").")) {
            return UiText.key(
                    "desktop.productService.uploadFailedTheImageWasNotAddedToTheLibrary",
                    Map.of(
                            "value1",
                            text.substring(upload.length(), text.length() - 2)));
        }
        return switch (text) {
            case "Choose a valid library image." ->
                    UiText.key("desktop.cloudProducts.chooseAValidLibraryImage");
            case "A previous product save needs review. Return to Products and check the saved request first." ->
                    UiText.key("desktop.productService.aPreviousProductSaveNeedsReviewReturnToProductsAnd");
            case "Check the gallery before selecting images again. The previous image request will not be repeated." ->
                    UiText.key("desktop.productService.checkTheGalleryBeforeSelectingImagesAgainThePreviousImage");
            case "Check the previous product request before deleting another product." ->
                    UiText.key("desktop.productService.checkThePreviousProductRequestBeforeDeletingAnotherProduct");
            case "No saved product request needs checking." ->
                    UiText.key("desktop.productService.noSavedProductRequestNeedsChecking");
            case "Price access changed. Ask a store administrator to review the saved request." ->
                    UiText.key("desktop.productService.priceAccessChangedAskAStoreAdministratorToReviewThe");
            case "Product removed from the catalogue." ->
                    UiText.key("desktop.productService.productRemovedFromTheCatalogue");
            case "Product saved." ->
                    UiText.key("desktop.productService.productSaved");
            case "Stock access changed. Ask a store administrator to review the saved request." ->
                    UiText.key("desktop.productService.stockAccessChangedAskAStoreAdministratorToReviewThe");
            case "The catalogue could not be read." ->
                    UiText.key("desktop.productService.theCatalogueCouldNotBeRead");
            case "The full product could not be read." ->
                    UiText.key("desktop.productService.theFullProductCouldNotBeRead");
            case "The gallery changed elsewhere. Reopen the product before removing images." ->
                    UiText.key("desktop.productService.theGalleryChangedElsewhereReopenTheProductBeforeRemovingImages");
            case "The image library could not be read." ->
                    UiText.key("desktop.productService.theImageLibraryCouldNotBeRead");
            case "The image uploaded, but we couldn't confirm it in your library. Refresh the library before uploading it again." ->
                    UiText.key("desktop.productService.theImageUploadedButWeCouldnTConfirmItIn");
            case "The product images could not be read. Refresh before editing images." ->
                    UiText.key("desktop.productService.theProductImagesCouldNotBeReadRefreshBeforeEditing");
            case "The product result is not confirmed. Check the saved request from Products." ->
                    UiText.key("desktop.productService.theProductResultIsNotConfirmedCheckTheSavedRequest");
            case "The selected category is no longer available. Choose another category or None before saving this product." ->
                    UiText.key("desktop.productService.theSelectedCategoryIsNoLongerAvailableChooseAnotherCategory");
            case "The upload address could not be verified." ->
                    UiText.key("desktop.productService.theUploadAddressCouldNotBeVerified");
            case "This product changed after you opened it. Refresh and review it before deleting." ->
                    UiText.key("desktop.productService.thisProductChangedAfterYouOpenedItRefreshAndReview");
            case "Variant access changed. Review the saved request with an administrator." ->
                    UiText.key("desktop.productService.variantAccessChangedReviewTheSavedRequestWithAnAdministrator");
            case "We couldn't confirm this upload. Check the library before uploading this image again." ->
                    UiText.key("desktop.productService.weCouldnTConfirmThisUploadCheckTheLibraryBefore");
            case "Your role does not include Media Library." ->
                    UiText.key("desktop.productService.yourRoleDoesNotIncludeMediaLibrary");
            case "Your role does not include Products." ->
                    UiText.key("desktop.productService.yourRoleDoesNotIncludeProducts");
            case "Your role does not permit product changes." ->
                    UiText.key("desktop.productService.yourRoleDoesNotPermitProductChanges");
            case "Add a reason for the stock adjustment." ->
                    UiText.key("products.productDocument.addAReasonForTheStockAdjustment");
            case "Bulk products use one option group and shared stock." ->
                    UiText.key("products.productDocument.bulkProductsUseOneOptionGroupAndSharedStock");
            case "Changing variant options requires both price and stock access." ->
                    UiText.key("products.productDocument.changingVariantOptionsRequiresBothPriceAndStockAccess");
            case "Changing variants requires both price and stock access." ->
                    UiText.key("products.productDocument.changingVariantsRequiresBothPriceAndStockAccess");
            case "Configure the product's variants before saving." ->
                    UiText.key("products.productDocument.configureTheProductSVariantsBeforeSaving");
            case "Each option group needs a different name." ->
                    UiText.key("products.productDocument.eachOptionGroupNeedsADifferentName");
            case "Enter a product name." ->
                    UiText.key("products.productDocument.enterAProductName");
            case "Give each specification a name and value, or remove the empty row." ->
                    UiText.key("products.productDocument.giveEachSpecificationANameAndValueOrRemoveThe");
            case "Images have already been edited or loaded." ->
                    UiText.key("products.productDocument.imagesHaveAlreadyBeenEditedOrLoaded");
            case "Keep the product name within 250 characters." ->
                    UiText.key("products.productDocument.keepTheProductNameWithin250Characters");
            case "Load the existing product images before changing them. Other product details can still be saved." ->
                    UiText.key("products.productDocument.loadTheExistingProductImagesBeforeChangingThemOtherProduct");
            case "Maximum price must be at least the minimum price, or zero for no upper limit." ->
                    UiText.key("products.productDocument.maximumPriceMustBeAtLeastTheMinimumPriceOr");
            case "Shorten the description to 4,950 characters, including formatting." ->
                    UiText.key("products.productDocument.shortenTheDescriptionTo4950CharactersIncludingFormatting");
            case "Stock details changed elsewhere. Reopen the product to review them before saving." ->
                    UiText.key("products.productDocument.stockDetailsChangedElsewhereReopenTheProductToReviewThem");
            case "The full inventory data is unavailable. Refresh product details." ->
                    UiText.key("products.productDocument.theFullInventoryDataIsUnavailableRefreshProductDetails");
            case "The full pricing data is unavailable. This product cannot safely be updated." ->
                    UiText.key("products.productDocument.theFullPricingDataIsUnavailableThisProductCannotSafely");
            case "The full variant pricing is unavailable. Reopen this product before saving." ->
                    UiText.key("products.productDocument.theFullVariantPricingIsUnavailableReopenThisProductBefore");
            case "The full variant stock is unavailable. Reopen this product before saving." ->
                    UiText.key("products.productDocument.theFullVariantStockIsUnavailableReopenThisProductBefore");
            case "This item's product type changed. Reopen it before editing." ->
                    UiText.key("products.productDocument.thisItemSProductTypeChangedReopenItBeforeEditing");
            case "This product has been deleted." ->
                    UiText.key("products.productDocument.thisProductHasBeenDeleted");
            case "This product has more related items than the detail response includes. Use its dashboard editor to preserve them." ->
                    UiText.key("products.productDocument.thisProductHasMoreRelatedItemsThanTheDetailResponse");
            case "Use between 1 and 150 combinations." ->
                    UiText.key("products.productDocument.useBetween1And150Combinations");
            case "Use different option names, without / characters." ->
                    UiText.key("products.productDocument.useDifferentOptionNamesWithoutCharacters");
            case "Use up to three option groups." ->
                    UiText.key("products.productDocument.useUpToThreeOptionGroups");
            case "Variant combination names must be unique." ->
                    UiText.key("products.productDocument.variantCombinationNamesMustBeUnique");
            case "Variant options changed elsewhere. Reopen the product to review them." ->
                    UiText.key("products.productDocument.variantOptionsChangedElsewhereReopenTheProductToReviewThem");
            case "Variants changed elsewhere. Reopen the product before changing its options." ->
                    UiText.key("products.productDocument.variantsChangedElsewhereReopenTheProductBeforeChangingItsOptions");
            case "Your current plan does not include low-stock alerts." ->
                    UiText.key("products.productDocument.yourCurrentPlanDoesNotIncludeLowStockAlerts");
            case "Your current plan supports one product image. Select one image to continue." ->
                    UiText.key("products.productDocument.yourCurrentPlanSupportsOneProductImageSelectOneImage");
            case "Your options changed. Choose Build combinations in Variants, review the prices and stock, then save." ->
                    UiText.key("products.productDocument.yourOptionsChangedChooseBuildCombinationsInVariantsReviewThe");
            case "Your role does not permit price changes." ->
                    UiText.key("products.productDocument.yourRoleDoesNotPermitPriceChanges");
            case "Your role does not permit stock changes." ->
                    UiText.key("products.productDocument.yourRoleDoesNotPermitStockChanges");
            case "Your role does not permit variant price changes." ->
                    UiText.key("products.productDocument.yourRoleDoesNotPermitVariantPriceChanges");
            case "Your role does not permit variant stock changes." ->
                    UiText.key("products.productDocument.yourRoleDoesNotPermitVariantStockChanges");
            case "Your role no longer permits product changes." ->
                    UiText.key("products.productDocument.yourRoleNoLongerPermitsProductChanges");
            default -> UiText.literal(text);
        };
    }

    /**
     * Matches messages with a field name or value embedded in a fixed sentence and returns null
     * when none match. The checks run in order, and the suffix-only "cannot be negative" form
     * comes after the prefixed ones. A "The … changed elsewhere" message without " for " inside
     * falls through to the later patterns.
     */
    private static UiText documentError(String text) {
        String prefix = "Your current plan does not include changes to ";
        String suffix = ". Existing values are kept.";
        if (text.startsWith(prefix) && text.endsWith(suffix)) {
            return UiText.key(
                    "products.productDocument.yourCurrentPlanDoesNotIncludeChangesToExistingValues",
                    Map.of(
                            "value1",
                            documentField(
                                    text.substring(
                                            prefix.length(),
                                            text.length() - suffix.length()))));
        }
        prefix = "This product's ";
        suffix = " changed elsewhere. Reopen the product to review the latest values before saving.";
        if (text.startsWith(prefix) && text.endsWith(suffix)) {
            return UiText.key(
                    "products.productDocument.thisProductSChangedElsewhereReopenTheProductToReview",
                    Map.of(
                            "value1",
                            documentField(
                                    text.substring(
                                            prefix.length(),
                                            text.length() - suffix.length()))));
        }
        prefix = "Add a stock adjustment reason in More settings for ";
        suffix = ".";
        if (text.startsWith(prefix) && text.endsWith(suffix)) {
            return UiText.key(
                    "products.productDocument.addAStockAdjustmentReasonInMoreSettingsFor",
                    Map.of(
                            "value1",
                            text.substring(
                                    prefix.length(),
                                    text.length() - suffix.length())));
        }
        prefix = "The ";
        suffix = " changed elsewhere. Reopen the product to review it.";
        if (text.startsWith(prefix) && text.endsWith(suffix)) {
            String middle =
                    text.substring(prefix.length(), text.length() - suffix.length());
            // "The stock for Red / L changed elsewhere. Reopen the product to review it." splits
            // at " for " into the field "stock" and the value "Red / L". split + 5 skips the five
            // characters of " for ".
            int split = middle.indexOf(" for ");
            if (split > 0) {
                return UiText.key(
                        "products.productDocument.theForChangedElsewhereReopenTheProductToReviewIt",
                        Map.of(
                                "value1",
                                documentField(middle.substring(0, split)),
                                "value2",
                                middle.substring(split + 5)));
            }
        }
        prefix = "Enter ";
        suffix = " as YYYY-MM-DD.";
        if (text.startsWith(prefix) && text.endsWith(suffix)) {
            return UiText.key(
                    "products.productDocument.enterAsYyyyMmDd",
                    Map.of(
                            "value1",
                            documentField(
                                    text.substring(
                                            prefix.length(),
                                            text.length() - suffix.length()))));
        }
        prefix = "Enter a valid ";
        suffix = ".";
        if (text.startsWith(prefix) && text.endsWith(suffix)) {
            return UiText.key(
                    "products.productDocument.enterAValid",
                    Map.of(
                            "value1",
                            documentField(
                                    text.substring(
                                            prefix.length(),
                                            text.length() - suffix.length()))));
        }
        // "Retail price cannot be negative." passes "Retail price" to documentField, which
        // resolves the retailPrice key.
        suffix = " cannot be negative.";
        if (text.endsWith(suffix)) {
            return UiText.key(
                    "products.productDocument.cannotBeNegative",
                    Map.of(
                            "value1",
                            documentField(
                                    text.substring(
                                            0, text.length() - suffix.length()))));
        }
        prefix = "Enter a whole number for ";
        suffix = ".";
        if (text.startsWith(prefix) && text.endsWith(suffix)) {
            return UiText.key(
                    "products.productDocument.enterAWholeNumberFor",
                    Map.of(
                            "value1",
                            documentField(
                                    text.substring(
                                            prefix.length(),
                                            text.length() - suffix.length()))));
        }
        // "Min purchase must be a whole number of at least 1." gives minPurchase as the field and
        // "1" as the minimum, with the final period dropped. split must be above 0, so a field
        // name is required.
        String middle = " must be a whole number of at least ";
        int split = text.indexOf(middle);
        if (split > 0 && text.endsWith(".")) {
            return UiText.key(
                    "products.productDocument.mustBeAWholeNumberOfAtLeast",
                    Map.of(
                            "value1",
                            documentField(text.substring(0, split)),
                            "value2",
                            text.substring(
                                    split + middle.length(), text.length() - 1)));
        }
        return null;
    }

    /**
     * Normalises a field name by turning underscores into spaces, trimming and lowercasing. Known
     * multi-word names then map to camelCase keys, so "supplier_price" and "Supplier price" both
     * become supplierPrice. Any other name is used as normalised, so "Weight" becomes weight.
     */
    private static UiText documentField(String value) {
        String key =
                switch (value.replace('_', ' ').trim().toLowerCase(Locale.ROOT)) {
                    case "age group" -> "ageGroup";
                    case "billing cycle code" -> "billingCycleCode";
                    case "checkout form" -> "checkoutForm";
                    case "checkout message" -> "checkoutMessage";
                    case "demo json" -> "demoJson";
                    case "demo link" -> "demoLink";
                    case "demo link type" -> "demoLinkType";
                    case "duration hour" -> "durationHour";
                    case "duration min" -> "durationMin";
                    case "dynamic pricing" -> "dynamicPricing";
                    case "event address" -> "eventAddress";
                    case "event all day" -> "eventAllDay";
                    case "event end date" -> "eventEndDate";
                    case "event link" -> "eventLink";
                    case "event location" -> "eventLocation";
                    case "event start date" -> "eventStartDate";
                    case "event timezone" -> "eventTimezone";
                    case "exempt vat" -> "exemptVat";
                    case "expiry date" -> "expiryDate";
                    case "free delivery" -> "freeDelivery";
                    case "free session" -> "freeSession";
                    case "generate barcode" -> "generateBarcode";
                    case "global category" -> "globalCategory";
                    case "global sub category" -> "globalSubCategory";
                    case "has expiry" -> "hasExpiry";
                    case "is subscription" -> "isSubscription";
                    case "manufacturing date" -> "manufacturingDate";
                    case "max billing count" -> "maxBillingCount";
                    case "max purchase" -> "maxPurchase";
                    case "min purchase" -> "minPurchase";
                    case "on sales" -> "onSales";
                    case "related products" -> "relatedProducts";
                    case "reorder point" -> "reorderPoint";
                    case "retail price" -> "retailPrice";
                    case "sales channels" -> "salesChannels";
                    case "sales price" -> "salesPrice";
                    case "seo desc" -> "seoDesc";
                    case "seo tags" -> "seoTags";
                    case "seo title" -> "seoTitle";
                    case "session duration" -> "sessionDuration";
                    case "session duration unit" -> "sessionDurationUnit";
                    case "shipping duration max" -> "shippingDurationMax";
                    case "shipping duration metric" -> "shippingDurationMetric";
                    case "shipping duration min" -> "shippingDurationMin";
                    case "shipping required" -> "shippingRequired";
                    case "sku quantity" -> "skuQuantity";
                    case "supplier id" -> "supplierId";
                    case "supplier price" -> "supplierPrice";
                    case "track quantity" -> "trackQuantity";
                    case "variant type" -> "variantType";
                    case "warehouse id" -> "warehouseId";
                    case "weight unit" -> "weightUnit";
                    default -> value
                    .replace('_', ' ')
                    .trim()
                    .toLowerCase(Locale.ROOT);
                };
        return UiText.key("products.productDocument." + key);
    }

    private static UiText ui(String suffix) {
        return UiText.key(PREFIX + suffix);
    }

    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }

    /**
     * Supplies category operations after construction. The button's visibility is updated only if
     * the catalogue has already built it.
     */
    public void categories(CategoryOperations operations) {
        categories(operations, () -> {
        });
    }

    public void categories(CategoryOperations operations, Runnable changed) {
        categoryOperations = operations;
        categoriesChanged = changed;
        if (manageCategories != null) {
            manageCategories.setVisible(access.categories());
        }
    }

    /**
     * Filters the catalogue to one category and loads its first page. load reads the search field,
     * so the catalogue must already have been built.
     */
    public void filterCategory(String id) {
        filters.put("categoryId", id);
        scrollPosition = new Point();
        load(0);
    }

    /**
     * Gives the form a way to create a category only when category operations exist and the role
     * allows categories.
     */
    private void configureCategoryCreation() {
        if (editor != null && categoryOperations != null && access.categories()) {
            editor.categoryCreation(() -> newCategory(editor));
        }
    }

    /**
     * Shows the categories workspace. An existing one is reused and told it was returned to. A new
     * one starts with a snapshot of the filters, page and scroll. Closing it restores that
     * snapshot and reloads, so filtering by a category inside it doesn't change the catalogue the
     * user comes back to. Picking a category shows the listing filtered to it, with Back leading
     * to the workspace.
     */
    private void manageCategories() {
        if (categoryOperations == null || !access.categories()) {
            return;
        }
        remember();
        request++;
        if (categories != null) {
            display(categories);
            categories.returned();
            return;
        }
        Map<String, String> originalFilters = Map.copyOf(filters);
        int originalPage = page;
        Point originalScroll = new Point(scrollPosition);
        categories =
                new CategoriesWorkspace(
                        categoryOperations,
                        images,
                        () -> {
                            categories.close();
                            categories = null;
                            catalogueBack = null;
                            filters.clear();
                            filters.putAll(originalFilters);
                            page = originalPage;
                            scrollPosition = originalScroll;
                            restore();
                            load(page);
                        },
                        category -> {
                            catalogueBack = () -> {
                                display(categories);
                                categories.returned();
                            };
                            display(listing);
                            filterCategory(category.id());
                        },
                        categoriesChanged,
                        expired);
        display(categories);
    }

    /**
     * Shows a workspace only for creating one category, parking any active one in categoryOrigin.
     * Closing it or finishing creation both put the parked workspace back and return to the same
     * form. Creation also passes the new category to the form.
     */
    private void newCategory(ProductForm form) {
        categoryOrigin = categories;
        categories =
                new CategoriesWorkspace(
                        categoryOperations,
                        images,
                        () -> {
                            categories.close();
                            categories = categoryOrigin;
                            categoryOrigin = null;
                            display(form);
                        },
                        null,
                        categoriesChanged,
                        expired);
        categories.create(category -> {
            categories.close();
            categories = categoryOrigin;
            categoryOrigin = null;
            form.categoryCreated(category);
            display(form);
        });
        display(categories);
    }

    /**
     * Leaving is allowed only while nothing is saving or deleting and every open sub-screen
     * agrees.
     */
    public boolean canLeave() {
        return (categories == null || categories.canLeave())
                && !busy
                && (media == null || media.canLeave())
                && (editor == null || editor.canLeave());
    }

    /**
     * Runs a typed search that was still waiting when the user went to print, but only once the
     * listing is the visible screen again.
     */
    public void returnedFromLabel() {
        if (pendingCatalogueSearch && getComponentCount() > 0 && getComponent(0) == listing) {
            pendingCatalogueSearch = false;
            load(0);
        }
    }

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

    /**
     * Shuts the screen down: sub-workspaces and the library are closed, closed is set, request is
     * raised and reads are cancelled, so any callback still running exits on its closed or ticket
     * check.
     */
    public void close() {
        if (categories != null) {
            categories.close();
        }
        if (categoryOrigin != null) {
            categoryOrigin.close();
        }
        closed = true;
        request++;
        cancelListingReads();
        if (debounce != null) {
            debounce.stop();
        }
        if (media != null) {
            media.close();
        }
    }
}
