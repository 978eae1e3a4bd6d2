/*
 * A Swing panel for working with a store's product catalogue. It swaps one child view at a time
 * through display: a paged, searchable card grid, a read-only details page, the ProductForm
 * editor, a media library, a related-product picker and category workspaces. ProductOperations is
 * called in the background. Every navigation bumps the shared request counter, and each callback
 * compares its captured ticket (and the closed flag) so that late results from an abandoned view
 * are dropped. The listing panel built by catalogue() is kept, so restore can show it again at its
 * remembered scroll position, and the busy flag stops a second save, delete or recovery check from
 * starting while one runs.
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
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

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

/**
 * After close sets closed, load returns at once and the pending callbacks that check the flag do
 * nothing, so an instance is not meant to be reopened.
 */
public final class ProductsScreen extends JPanel {
    /**
     * The print callback receives the card together with its thumbnail, so printing can reuse an
     * image that is already loaded instead of fetching it again.
     */
    private final ProductOperations service; private final ProductImages images; private final BiConsumer<ProductCard, ProductImages.Thumbnail> print;
    /**
     * store and access are not final because each successful catalogue or detail read replaces
     * them with the context returned alongside the data. The visibility of edit, media-library and
     * category actions therefore follows the latest permissions the service reported.
     */
    private final Runnable home; private final Consumer<Exception> expired; private StoreProfile store; private AccessPolicy access;
    /**
     * categories keeps the open category manager so it can be reused. categoryOrigin stashes that
     * manager while a separate workspace creates a category from inside the editor.
     */
    private CategoryOperations categoryOperations; private CategoriesWorkspace categories; private CategoriesWorkspace categoryOrigin;
    /**
     * When catalogueBack is set, it replaces home for the listing's Back button. A listing reached
     * by picking a category in the manager then returns to that manager.
     */
    private JButton manageCategories; private Runnable categoriesChanged = () -> {}; private Runnable catalogueBack;
    /**
     * listing survives navigation so restore can redisplay it. editor and media are cleared or
     * closed whenever the listing is rebuilt or restored.
     */
    private JPanel listing; private JPanel productArea; private ProductForm editor; private ProductMediaScreen media;
    private JTextField search; private JLabel count, pageLabel, notice; private JButton previous, next, newProduct, libraryButton;
    /**
     * Insertion-ordered filter values sent with each catalogue read, defaulting to sort by title
     * ascending. Empty strings mean no filter, and load copies the map so a later change cannot
     * alter a request already in flight.
     */
    private final Map<String,String> filters = new LinkedHashMap<>(Map.of("sortField","title","sortDir","asc"));
    /**
     * page is zero-based and pages is the server's total. request is the generation counter that
     * async callbacks compare against. pendingCatalogueSearch records that a debounced search was
     * still waiting when the user navigated away.
     */
    private javax.swing.Timer debounce; private JScrollPane catalogueScroll; private int page, pages, request; private boolean closed, busy, pendingCatalogueSearch;
    /**
     * catalogueReady stays false from the start of a load until it succeeds, so restore knows to
     * reload. query keeps the trimmed search text so a rebuilt listing reopens with it, and
     * scrollPosition is reapplied after each reload.
     */
    private boolean catalogueReady; private String query=""; private Point scrollPosition=new Point();
    /**
     * Handles for the in-flight listing read and thumbnail read. cancelListingReads cancels and
     * clears both before any new read starts.
     */
    private WorkspaceUi.ReadTask catalogueRead; private WorkspaceUi.ReadTask imageRead;
    /**
     * Same as the full constructor with no initial category filter.
     */
    public ProductsScreen(ProductOperations service, StoreProfile store, AccessPolicy access, ProductImages images, BiConsumer<ProductCard,ProductImages.Thumbnail> print, Runnable home, Consumer<Exception> expired, boolean library) {
        this(service, store, access, images, print, home, expired, library, "");
    }
    /**
     * A null or blank initialCategoryId leaves the category filter unset. When library is true,
     * the media library opens first with home as its return, and the listing is only built later
     * by catalogue().
     */
    public ProductsScreen(ProductOperations service, StoreProfile store, AccessPolicy access, ProductImages images, BiConsumer<ProductCard,ProductImages.Thumbnail> print, Runnable home, Consumer<Exception> expired, boolean library, String initialCategoryId) {
        super(new BorderLayout()); setOpaque(false); setBorder(Theme.pad(10,16)); setName("productsWorkspace");
        this.service=service; this.store=store; this.access=access; this.images=images; this.print=print; this.home=home; this.expired=expired;
        if(initialCategoryId!=null && !initialCategoryId.isBlank()){filters.put("categoryId",initialCategoryId);}
        if(library){openLibrary(false,null,home);}else{catalogue();}
        // Padding tightens on small panels: 900x800 keeps 10/16, while 800 wide and 600 high gives
        // 8 vertical and 12 horizontal.
        addComponentListener(new ComponentAdapter(){public void componentResized(ComponentEvent e){setBorder(Theme.pad(getHeight()<650?8:10,getWidth()<850?12:16));}});
    }
    /**
     * Replaces whatever view is showing with screen. revalidate and repaint are needed because the
     * child changes after the panel is already on screen.
     */
    private void display(JComponent screen){Theme.ensureCurrent(screen);removeAll();add(screen);revalidate();repaint();}
    /**
     * Rebuilds the whole listing view from scratch and starts loading the current page. Callers
     * use it after saves, deletes and recovery to get fresh data.
     */
    private void catalogue(){
        // Dropping the editor and closing any media screen means neither keeps working behind the
        // new listing.
        editor=null; if(media!=null){media.close();media=null;}
        // Bumping the counter here makes callbacks from whatever view was showing before ignore
        // their results.
        request++;
        listing=Theme.panel(new BorderLayout(0,8));
        JPanel top=Theme.column(); JPanel head=Theme.panel(new BorderLayout(12,0)); JPanel titles=Theme.column();
        Theme.add(titles, Theme.label("Products",23,Theme.INK,true)); Theme.gap(titles,2);
        count=Theme.label("Your catalogue, organised and ready to sell.",12,Theme.MUTED,false); Theme.add(titles,count);
        head.add(titles);
        // The fallback to home applies whenever no category manager set catalogueBack.
        head.add(WorkspaceUi.action("← Back","productsBack",false,() -> {if(catalogueBack!=null) catalogueBack.run(); else home.run();}),"West");
        libraryButton=WorkspaceUi.action("Media Library","productsMediaLibrary",false,() -> openLibrary(false,null,this::restore));
        libraryButton.setVisible(access.mediaLibrary());
        JPanel shortcuts=Theme.panel(new FlowLayout(FlowLayout.RIGHT,8,0));
        manageCategories=WorkspaceUi.action("Categories","manageProductCategories",false,this::manageCategories);
        // Hidden until categories() has supplied operations and the access policy allows
        // categories.
        manageCategories.setVisible(categoryOperations!=null && access.categories());
        shortcuts.add(manageCategories); shortcuts.add(libraryButton); head.add(shortcuts,"East"); Theme.add(top,head); Theme.gap(top,8);
        // Seeding the field from query keeps the user's search text when the listing is rebuilt
        // after a save or delete.
        JPanel toolbar=Theme.panel(new BorderLayout(10,0)); search=new JTextField(query); search.setName("search");
        search.putClientProperty("JTextField.placeholderText","Search products by name, SKU or barcode…");
        search.putClientProperty("JTextField.leadingIcon",new Theme.Glyph("search",18,Theme.MUTED));
        search.putClientProperty("JTextField.showClearButton",true); search.setPreferredSize(new Dimension(390,44));
        toolbar.add(search);
        JPanel tools=Theme.panel(new FlowLayout(FlowLayout.RIGHT,8,0));
        tools.add(WorkspaceUi.action("Filters","productFilters",false,this::filters));
        tools.add(WorkspaceUi.action("Refresh","refresh",false,() -> load(page)));
        // The id "0" marks a new product; loadProduct and review both treat it specially.
        newProduct=WorkspaceUi.action("New product","newProduct",true,() -> open("0",true)); newProduct.setVisible(access.editProducts());
        tools.add(newProduct); toolbar.add(tools,"East"); Theme.add(top,toolbar);
        notice=Theme.label("",12,Theme.color(ColorToken.WARNING),false); notice.setName("productNotice"); Theme.gap(top,4); Theme.add(top,notice); listing.add(top,"North");
        productArea=Theme.panel(new BorderLayout()); listing.add(productArea);
        JPanel bottom=Theme.panel(new BorderLayout(12,0)); bottom.add(Theme.label(store.name(),12,Theme.MUTED,false));
        JPanel nav=Theme.panel(new FlowLayout(FlowLayout.RIGHT,8,0));
        // Previous and Next only change page through load. load clamps a negative page to zero and
        // re-enables each button only when the server's page counts allow it.
        previous=WorkspaceUi.action("← Previous","previousPage",false,() -> load(page-1));
        next=WorkspaceUi.action("Next →","nextPage",false,() -> load(page+1));
        pageLabel=Theme.label("",12,Theme.MUTED,false); nav.add(previous); nav.add(pageLabel); nav.add(next);
        bottom.add(nav,"East"); listing.add(bottom,"South");
        // Non-repeating 350 ms timer. Each keystroke restarts it, so load(0) runs 350 ms after the
        // last edit and the scroll position resets to the top.
        debounce=new javax.swing.Timer(350,event -> {scrollPosition=new Point(); load(0);}); debounce.setRepeats(false);
        // Each edit immediately bumps the counter and cancels reads, so a result for the old text
        // cannot land while the timer waits.
        search.getDocument().addDocumentListener(WorkspaceUi.listener(() -> {request++; cancelListingReads(); debounce.restart();}));
        // Pressing Enter skips the debounce and searches straight away.
        search.addActionListener(event -> {debounce.stop(); scrollPosition=new Point(); load(0);});
        // Uses the page field, so the first build loads page 0 and a rebuild after saving stays on
        // the same page. The pending banner is appended after the toolbar and notice.
        display(listing); load(page); pendingBanner(top);
    }
    /**
     * Asks the service for a saved pending request. A null result means none; otherwise, for users
     * who may edit, a warning note with Check and Review actions is added to the top section. Read
     * failures go to the notice label rather than a dialog.
     */
    private void pendingBanner(JPanel top){
        WorkspaceUi.background(service::pending,command -> {
            if(closed||command==null||!access.editProducts()){return;}
            Theme.Rounded note=new Theme.Rounded(ColorToken.WARNING_BACKGROUND,ColorToken.WARNING_BORDER,12); note.setLayout(new BorderLayout(10,0)); note.setBorder(Theme.pad(10,12));
            note.add(Theme.label("A previous product request needs checking.",13,Theme.INK,true));
            JPanel actions=Theme.panel(new FlowLayout(FlowLayout.RIGHT,6,0)); actions.add(WorkspaceUi.action("Check request","checkProductRequest",false,this::resume));
            actions.add(WorkspaceUi.action("Review saved product","reviewProductRequest",false,() -> review(command)));
            note.add(actions,"East"); Theme.add(top,note); top.revalidate();
        },error -> {if(!closed) notice.setText("Product recovery could not be read. "+error.getMessage());});
    }
    /**
     * Re-runs the saved request through service.resume, guarded by busy. busy is cleared before
     * catalogue() and open() because open returns early while busy is set.
     */
    private void resume(){
        if(busy){return;} busy=true; notice.setText("Checking the saved product request…");
        // On success the listing is rebuilt with the returned notice, and the product is opened
        // unless the notice starts with "Product removed". A ReviewRequired error opens the
        // product and explains why; any other error goes to problem.
        WorkspaceUi.background(notice,service::resume,status -> {busy=false;catalogue();notice.setText(status.notice());if(!status.notice().startsWith("Product removed"))open(status.id(),false);},error -> {busy=false; if(error instanceof ProductOperations.ReviewRequired review) {open(review.id,false); JOptionPane.showMessageDialog(this,WorkspaceUi.copy(review.getMessage(),14,Theme.INK),"Review product",JOptionPane.INFORMATION_MESSAGE);} else problem(error);});
    }
    /**
     * Takes the id from the result when the request completed, and from the sent payload
     * otherwise.
     */
    private void review(ProductOperations.Recovery recovery){
        String id=recovery.complete()?recovery.result().path("id").asText():recovery.payload().path("id").asText();
        // A blank id or "0" means the product was never created, so there is nothing to open and
        // the user is pointed to Check request.
        if(id.isBlank()||id.equals("0")){problem(new IllegalArgumentException("Use Check request to recover the original product creation with its saved key."));return;}
        open(id,false);
        SwingUtilities.invokeLater(() -> {});
    }
    /**
     * Loads one listing page and then its thumbnails in a second read.
     */
    private void load(int requested){
        // Stopping the debounce prevents a second load once this one has started. The incremented
        // ticket marks this load as the newest, and catalogueReady stays false until it succeeds.
        if(debounce!=null){debounce.stop();} if(closed){return;} cancelListingReads(); int ticket=++request; catalogueReady=false; query=search.getText().trim(); String currentQuery=query;
        // The immutable copy of the filters also decides the matching-products wording, so it
        // reflects exactly what was requested.
        Map<String,String> currentFilters=Map.copyOf(filters); previous.setEnabled(false); next.setEnabled(false); count.setText("Loading your products…"); productArea.removeAll(); productArea.add(state("Bringing in your products","Your catalogue will be here in a moment.",null)); productArea.revalidate(); productArea.repaint();
        catalogueRead=WorkspaceUi.read(count,() -> service.catalogue(Math.max(0,requested),currentQuery,currentFilters),result -> {
            if(closed||ticket!=request) return; store=result.context().store(); access=result.context().access(); catalogueReady=true; newProduct.setVisible(access.editProducts()); libraryButton.setVisible(access.mediaLibrary());
            // filtered is true when there is a search text or any of the four filter keys is
            // non-blank; sort keys never count. It picks between the "matching" and "in your
            // catalogue" wording and between the empty-state messages.
            JsonNode data=result.data(); boolean filtered=!currentQuery.isBlank()||List.of("categoryId","brandId","stockLevel","status").stream().anyMatch(key -> !currentFilters.getOrDefault(key,"").isBlank());
            // The page falls back to the requested one and the total to 1. For example,
            // current_page 2 of total_pages 5 shows "Page 3 of 5" with both buttons enabled. A
            // total of 0 still shows "of 1", with Next disabled.
            page=data.path("current_page").asInt(requested); pages=data.path("total_pages").asInt(1); count.setText(data.path("total_elements").asText("0")+(filtered?" matching products":" products in your catalogue")); pageLabel.setText("Page "+(page+1)+" of "+Math.max(1,pages)); previous.setEnabled(page>0); next.setEnabled(page+1<pages);
            // Rows shrink to 192 px in windows under 650 px tall, which puts cards under card()'s
            // 260 px threshold and into their compact layout.
            WorkspaceUi.Grid grid=new WorkspaceUi.Grid(286,318,16){protected int rowHeight(){Window window=SwingUtilities.getWindowAncestor(this); return window!=null&&window.getHeight()<650?192:318;}};
            java.util.List<ProductCard> cards=new ArrayList<>(); Map<String,ProductImages.Thumbnail> views=new HashMap<>();
            // views maps each product id to its thumbnail so the later image read can fill the
            // right card.
            for(JsonNode product:data.path("content")){ProductCard card=ProductCard.from(product,store.currency());cards.add(card);grid.add(card(product,card,views));}
            productArea.removeAll();
            if(cards.isEmpty()){productArea.add(state(filtered?"No products found":"No products here yet",filtered?"Try another name or clear the filters.":"Create a product to get your catalogue started.",null));}
            else {catalogueScroll=Theme.scroll(grid);catalogueScroll.setName("catalogueScroll");productArea.add(catalogueScroll);SwingUtilities.invokeLater(() -> {if(ticket==request)catalogueScroll.getViewport().setViewPosition(scrollPosition);});}
            productArea.revalidate(); productArea.repaint();
            // Image URLs are looked up by media id first, then by product id. Failures are
            // ignored, so cards keep whatever image card() loaded at first.
            imageRead=WorkspaceUi.read(null,() -> service.images(cards),resolved -> {if(closed||ticket!=request)return;for(ProductCard card:cards)images.load(resolved.getOrDefault(card.mediaId(),resolved.get(card.id())),views.get(card.id()));},error -> {});
        },failure -> {
            // An expired session goes to the expired handler with no retry panel. Other failures
            // show a retry that reloads the same requested page.
            if(!closed&&ticket==request){if(failure instanceof OperationException caught&&caught.reason()==OperationException.Reason.UNAUTHENTICATED){expired.accept(failure);return;}count.setText("Catalogue unavailable");productArea.removeAll();productArea.add(state("Let's try that again",failure.getMessage(),() -> load(requested)));productArea.revalidate();productArea.repaint();}
        });
    }
    /**
     * Builds one listing card. It uses no layout manager, so the resize listener below positions
     * the thumbnail, body and actions by hand.
     */
    private JComponent card(JsonNode source,ProductCard product,Map<String,ProductImages.Thumbnail> views){
        Theme.Rounded card=new Theme.Rounded(ColorToken.CARD,ColorToken.PRODUCT_EDGE,17); card.setName("product-"+product.id()); card.setLayout(null); card.setBorder(Theme.pad(12,12));
        // Starts with the card's own image. The image read in load may replace it once URLs are
        // resolved.
        ProductImages.Thumbnail visual=new ProductImages.Thumbnail(product.title()); visual.setPreferredSize(new Dimension(220,120)); images.load(product.image(),visual); views.put(product.id(),visual); card.add(visual,"North");
        JPanel body=Theme.column(); JTextArea title=WorkspaceUi.copy(product.title(),14,Theme.INK); title.setFont(Theme.font(14,true)); title.setMaximumSize(new Dimension(Integer.MAX_VALUE,38)); title.setPreferredSize(new Dimension(220,38)); title.setToolTipText(product.title()); Theme.add(body,title);
        Theme.gap(body,3); JLabel price=Theme.label(product.price(),17,Theme.INK,true); price.setToolTipText(product.price()); Theme.add(body,price); Theme.gap(body,5);
        // Only a status of exactly "DISABLED" shows Disabled; anything else, including a missing
        // status, shows Active.
        Theme.add(body,Theme.label(product.stock()+" · "+("DISABLED".equals(source.path("status").asText())?"Disabled":"Active"),11,Theme.MUTED,false));
        Theme.gap(body,4); JLabel sku=Theme.label("SKU "+product.sku(),11,Theme.MUTED,false); sku.setToolTipText(product.sku()); Theme.add(body,sku); card.add(body);
        JPanel actions=Theme.panel(new BorderLayout(6,0)); JPanel left=Theme.panel(new GridLayout(1,0,5,0));
        JButton view=WorkspaceUi.action("View","viewProduct-"+product.id(),false,() -> open(product.id(),false)); view.setMargin(new Insets(8,8,8,8)); left.add(view);
        if(access.editProducts()){JButton edit=WorkspaceUi.action("Edit","editProduct-"+product.id(),false,() -> open(product.id(),true)); edit.setMargin(new Insets(8,8,8,8)); left.add(edit);} actions.add(left);
        JButton label=WorkspaceUi.action("Print barcode","print-"+product.id(),false,() -> printFromListing(product,visual)); label.setMargin(new Insets(8,10,8,10)); label.setFont(Theme.font(12,true)); actions.add(label,"East"); card.add(actions,"South");
        // Cards under 260 px tall put an 82x92 image beside the text; taller cards stack it full
        // width. For a 286x318 card: image 262x120, body at y 142, actions at y 260.
        card.addComponentListener(new ComponentAdapter(){public void componentResized(ComponentEvent event){int width=card.getWidth(); boolean compact=card.getHeight()<260; if(compact){visual.setBounds(12,12,82,92); body.setBounds(106,12,width-118,112);}else{visual.setBounds(12,12,width-24,120); body.setBounds(12,142,width-24,112);} actions.setBounds(12,card.getHeight()-58,width-24,46);}});
        return card;
    }
    /**
     * Saves whether a debounced search was still pending and stops it, and saves the scroll
     * position, so restore or returnedFromLabel can continue where the user left off.
     */
    private void remember(){if(debounce!=null){pendingCatalogueSearch=debounce.isRunning();debounce.stop();}if(catalogueScroll!=null)scrollPosition=catalogueScroll.getViewport().getViewPosition();}
    /**
     * Prints straight from the card when it already carries labels. Otherwise it fetches the
     * product's details to build a card whose variants can be printed.
     */
    private void printFromListing(ProductCard product,ProductImages.Thumbnail image){
        if(closed||busy)return; remember(); if(!product.labels().isEmpty()){print.accept(product,image);return;} cancelListingReads(); int ticket=++request;
        display(loadingState("Preparing barcode","Loading this product's available variants…",null));
        WorkspaceUi.background(() -> service.detail(product.id(),false),document -> {
            // The listing is shown again before printing, so closing the print view returns to the
            // catalogue.
            if(closed||ticket!=request)return; store=document.context().store(); access=document.context().access(); ProductCard ready=ProductCard.from(document.document().source,store.currency()); display(listing);
            // When even the full product has no labels, the listing is restored and the notice set
            // afterwards explains why nothing printed.
            if(ready.labels().isEmpty())restore(); else {print.accept(ready,image);return;}
            notice.setText("This product has no active variants to print. Check its variants in the product editor.");
        },failure -> {if(closed||ticket!=request)return;restore();notice.setText("Barcode details could not be loaded. "+failure.getMessage());});
    }
    /**
     * Returns to the kept listing without rebuilding it. It reloads only when the last load never
     * finished (the current page) or a debounced search was interrupted (page 0).
     */
    private void restore(){request++; cancelListingReads(); editor=null; if(media!=null){media.close();media=null;} display(listing); if(!catalogueReady||pendingCatalogueSearch){boolean search=pendingCatalogueSearch; pendingCatalogueSearch=false; load(search?0:page);}}
    /**
     * The back action returns to the details page if that was showing (recognised by its name),
     * otherwise to the listing. This lets Edit from details come back to details.
     */
    private void open(String id,boolean editing){if(closed||busy)return;remember();JPanel underlying=getComponentCount()>0&&getComponent(0) instanceof JPanel panel?panel:listing;Runnable returnTo=()->{editor=null;if(underlying!=null&&"productDetails".equals(underlying.getName()))display(underlying);else restore();};loadProduct(id,editing,returnTo);}
    /**
     * Opens the details view or, when editing, the editor, after fetching the product. The back
     * action is kept for the editor and the error view.
     */
    private void loadProduct(String id,boolean editing,Runnable back){
        if(closed||busy)return; cancelListingReads(); int ticket=++request;
        // The heading shows "Preparing a new product" for id "0" in edit mode, "Opening the
        // editor" for other edits, and "Opening product" for views.
        display(loadingState(editing?id.equals("0")?"Preparing a new product":"Opening the editor":"Opening product","Loading full product details and images…",null));
        WorkspaceUi.background(() -> service.detail(id,editing),document -> {
            if(closed||ticket!=request)return; store=document.context().store(); access=document.context().access(); ProductDocument loaded=document.document();
            // Non-physical products cannot be edited here, so an edit request falls back to the
            // details view with a notice.
            if(editing&&!loaded.physical()){display(details(loaded,"This product type can be viewed and printed here. Use its dashboard editor to change it."));return;}
            // The editor is given the screen's handlers for picking media, choosing related
            // products, retrying images, saving and going back.
            if(editing){editor=new ProductForm(loaded,store,access,images,this::pick,this::related,this::retryImages,this::save,back);configureCategoryCreation();display(editor);}else display(details(loaded,""));
        },failure -> {if(closed||ticket!=request)return;if(failure instanceof OperationException caught&&caught.reason()==OperationException.Reason.UNAUTHENTICATED){expired.accept(failure);return;}JPanel stateWrapper=Theme.panel(new BorderLayout());stateWrapper.add(state("Product unavailable",failure.getMessage(),() -> loadProduct(id,editing,back)));JPanel header=Theme.panel(new BorderLayout());header.add(WorkspaceUi.action("← Back","backFromProductError",false,back),"West");stateWrapper.add(header,"North");display(stateWrapper);});
    }
    /**
     * Builds the read-only details page for a loaded product, including an image retry and a
     * section for a pending saved request.
     */
    private JPanel details(ProductDocument loaded,String notice){
        // A one-element holder lets the image retry handler, created before the recovery section,
        // later run an action that the pending-request callback fills in. It starts as a no-op.
        final Runnable[] restoreCatalogueAction={() -> {}};
        // The name lets open() and the retry callbacks recognise this page as the view currently
        // showing.
        JPanel page=Theme.panel(new BorderLayout(0,16));
        page.setName("productDetails");
        JPanel header=Theme.panel(new BorderLayout(12,0));
        JPanel titles=Theme.column();
        Theme.add(titles,Theme.label("Product details",28,Theme.INK,true));
        Theme.gap(titles,5);
        Theme.add(titles,Theme.label("Your catalogue / "+loaded.source.path("title").asText(),13,Theme.MUTED,false));
        header.add(titles);
        header.add(WorkspaceUi.action("← Products","backFromProductDetails",false,this::restore),"West");
        page.add(header,"North");
        WorkspaceUi.WidthPanel centre=new WorkspaceUi.WidthPanel();
        JPanel view=Theme.column();
        Theme.Rounded hero=new Theme.Rounded(ColorToken.CARD,ColorToken.PRODUCT_EDGE,18);
        hero.setLayout(new BorderLayout(22,0));
        hero.setBorder(Theme.pad(22,22));
        ProductImages.Thumbnail image=new ProductImages.Thumbnail(loaded.source.path("title").asText());
        image.setPreferredSize(new Dimension(270,230));
        if(!loaded.gallery.isEmpty()){images.load(loaded.gallery.get(0).path("url").asText(),image);}
        hero.add(image,"West");
        ProductCard card=ProductCard.from(loaded.source,store.currency());
        JPanel summary=Theme.column();
        JTextArea summaryTitle=WorkspaceUi.copy(card.title(),24,Theme.INK);
        summaryTitle.setFont(Theme.font(24,true));
        summaryTitle.setMaximumSize(new Dimension(Integer.MAX_VALUE,64));
        summaryTitle.setPreferredSize(new Dimension(440,64));
        Theme.add(summary,summaryTitle);
        Theme.gap(summary,14);
        Theme.add(summary,Theme.label(card.price(),25,Theme.BLUE,true));
        Theme.gap(summary,12);
        Theme.add(summary,Theme.label(card.stock(),14,Theme.INK,true));
        Theme.gap(summary,9);
        Theme.add(summary,Theme.label("SKU · "+card.sku(),12,Theme.MUTED,false));
        Theme.gap(summary,8);
        Theme.add(summary,Theme.label(loaded.source.path("status").asText("Unavailable")+" · "+(loaded.source.path("exempt_vat").asBoolean()?"VAT exempt":"Store VAT applies"),12,Theme.MUTED,false));
        hero.add(summary);
        // Switches between image-beside and image-above layouts at a 740 px hero width. compact
        // starts null so the first resize always lays out, and later resizes rebuild only when the
        // threshold is crossed.
        hero.addComponentListener(new ComponentAdapter(){
            private Boolean compact;

            public void componentResized(ComponentEvent event){
                boolean compactNow=hero.getWidth()<740;
                if(compact!=null&&compact==compactNow){return;}
                compact=compactNow;
                hero.removeAll();
                hero.setLayout(new BorderLayout(22,18));
                image.setPreferredSize(new Dimension(270,compactNow?170:230));
                hero.add(image,compactNow?"North":"West");
                hero.add(summary);
                hero.revalidate();
            }
        });
        Theme.add(view,hero);
        Theme.gap(view,14);
        JPanel imageSelector=Theme.column();
        Theme.add(view,imageSelector);
        detailImageChoices(loaded,image,imageSelector);
        // Shown only when the gallery failed to load with the product. It lets the user fetch the
        // product again just for its images.
        if(!loaded.galleryAvailable()){
            JPanel imageUnavailable=Theme.column();
            JTextArea imageStatus=WorkspaceUi.copy("Images could not be loaded. Product details are still available.",14,Theme.color(ColorToken.WARNING));
            imageStatus.setName("productDetailImagesUnavailable");
            Theme.add(imageUnavailable,imageStatus);
            Theme.gap(imageUnavailable,8);
            // The action is a no-op because the real handler, added next, needs to refer to retry
            // itself, which a lambda in its own initializer cannot do.
            JButton retry=WorkspaceUi.action("Retry images","retryProductDetailImages",false,() -> {});
            retry.addActionListener(action -> {
                // The current ticket is captured without bumping it, so leaving the page discards
                // the result while the page itself stays valid.
                int ticket=request;
                retry.setEnabled(false);
                LoadingIndicator.setBusy(retry,true);
                WorkspaceUi.background(() -> service.detail(loaded.id(),false),result -> {
                    LoadingIndicator.setBusy(retry,false);
                    retry.setEnabled(true);
                    // The button is re-enabled first in every case. The view only updates if this
                    // exact page is still the one showing.
                    if(closed||ticket!=request||getComponentCount()==0||getComponent(0)!=page){return;}
                    if(result.document().galleryAvailable()){
                        // The recovered gallery is written into loaded, so a later Edit from this
                        // page starts with the images.
                        loaded.restoreGallery(result.document().gallery);
                        if(!loaded.gallery.isEmpty()){images.load(loaded.gallery.get(0).path("url").asText(),image);}
                        detailImageChoices(loaded,image,imageSelector);
                        imageUnavailable.setVisible(false);
                        // Lets the recovery section enable its clear button now that images are
                        // available.
                        restoreCatalogueAction[0].run();
                        view.revalidate();
                    }else{imageStatus.setText("Images are still unavailable. Product details remain available; you can try again.");}
                },error -> {
                    LoadingIndicator.setBusy(retry,false);
                    retry.setEnabled(true);
                    if(closed||ticket!=request||getComponentCount()==0||getComponent(0)!=page){return;}
                    imageStatus.setText("Images could not be refreshed. Product details remain available; try again.");
                    if(error instanceof OperationException caught&&caught.reason()==OperationException.Reason.UNAUTHENTICATED){expired.accept(error);}
                });
            });
            Theme.add(imageUnavailable,retry);
            Theme.gap(imageUnavailable,14);
            Theme.add(view,imageUnavailable);
        }
        if(!notice.isBlank()){Theme.add(view,WorkspaceUi.copy(notice,14,Theme.color(ColorToken.WARNING)));Theme.gap(view,14);}
        String html=loaded.source.path("description").asText("");
        // Line breaks and paragraph ends become newlines, then every other tag is stripped. For
        // example, "<p>Soft</p><p>Warm<br/>cotton</p>" becomes "Soft\nWarm\ncotton\n".
        String description=html.replaceAll("(?i)<br\\s*/?>|</p>","\n").replaceAll("<[^>]*>","");
        Theme.add(view,detailSection("About this product",description.isBlank()?"No description added.":description));
        Theme.gap(view,14);
        if(!loaded.source.path("variant_combinations").isEmpty()){
            JPanel variants=Theme.column();
            Theme.add(variants,Theme.label("Variants",18,Theme.INK,true));
            Theme.gap(variants,12);
            for(JsonNode variant:loaded.source.path("variant_combinations")){
                String price=ProductPrice.effectivePrice(variant)==null?"Price unavailable":Money.format(ProductPrice.effectivePrice(variant),store.currency());
                // Bulk products show the pack size (defaulting to 1) with shared stock. Otherwise
                // the quantity shows only when tracking is on.
                String stock=loaded.bulk()?variant.path("sku_quantity").asText("1")+" units per pack · Shared stock":variant.path("track_quantity").asBoolean()?variant.path("quantity").asText()+" in stock":"Stock untracked";
                // A variant with no active field counts as active.
                Theme.add(variants,WorkspaceUi.copy(variant.path("name").asText()+"  ·  "+price+"  ·  "+stock+"  ·  "+(variant.path("active").asBoolean(true)?"Active":"Inactive"),14,Theme.INK));
                Theme.gap(variants,10);
            }
            variants.setBorder(Theme.pad(20,22));
            Theme.add(view,variants);
            Theme.gap(view,12);
        }
        StringBuilder placement=new StringBuilder();
        for(String group:List.of("category","brand","supplier","warehouse")){
            // Each heading is the capitalised group name. The value is the nested name, then
            // title, then "Not set", for example "Brand: Not set".
            placement.append(Character.toUpperCase(group.charAt(0))).append(group.substring(1)).append(": ").append(Json.text(loaded.source.path(group),"name",Json.text(loaded.source.path(group),"title","Not set"))).append('\n');
        }
        for(String group:List.of("collections","sales_channels")){
            // Each entry is labelled by name, then title, then type. An empty group shows "None
            // selected".
            List<String> names=new ArrayList<>(); loaded.source.path(group).forEach(node -> names.add(Json.text(node,"name",Json.text(node,"title",Json.text(node,"type")))));
            placement.append(group.equals("collections")?"Collections: ":"Sales channels: ").append(names.isEmpty()?"None selected":String.join(", ",names)).append('\n');
        }
        Theme.add(view,detailSection("Organisation & availability",placement.toString()));
        Theme.gap(view,14);
        Theme.add(view,detailSection("Inventory & shipping","Barcode: "+Json.text(loaded.source.path("inventory"),"barcode","Not set")+"\nLow-stock alert: "+Json.text(loaded.source.path("inventory"),"reorder_point","Not set")+"\nWeight: "+Json.text(loaded.source,"weight","Not set")+" "+Json.text(loaded.source,"weight_unit")+"\nFree delivery: "+(loaded.source.path("free_delivery").asBoolean()?"Yes":"No")));
        Theme.gap(view,14);
        Theme.Rounded costSection=new Theme.Rounded(ColorToken.CARD,ColorToken.PRODUCT_EDGE,14);
        costSection.setLayout(new BorderLayout(12,0));
        costSection.setBorder(Theme.pad(18,22));
        // The cost starts masked and is only shown after the user asks.
        JLabel cost=Theme.label("Cost price · *****",14,Theme.INK,true);
        costSection.add(cost);
        boolean[] shown={false};
        JButton reveal=WorkspaceUi.action("Show cost","showDetailCost",false,() -> {});
        reveal.setIcon(new Theme.Glyph("eye",16,Theme.MUTED));
        reveal.addActionListener(action -> {
            // Each click flips the state and reads the supplier price again. A missing price shows
            // "Unavailable" rather than a number.
            shown[0]=!shown[0]; BigDecimal supplierPrice=Json.number(loaded.source.path("pricing").get("supplier_price"));
            cost.setText("Cost price · "+(!shown[0]?"*****":supplierPrice==null?"Unavailable":Money.format(supplierPrice,store.currency()))); reveal.setText(shown[0]?"Hide cost":"Show cost");
        });
        costSection.add(reveal,"East");
        Theme.add(view,costSection);
        Theme.gap(view,14);
        StringBuilder advanced=new StringBuilder();
        // Only non-blank keys are listed. The two date keys are reformatted for display, and
        // unnamed keys just swap underscores for spaces, for example "age_group" becomes "age
        // group".
        for(String key:List.of(new String[] {"code","tags","has_expiry","manufacturing_date","expiry_date","checkout_message","seo_title","seo_desc","seo_tags","demo_link","gender","age_group"})){
            String value=Json.text(loaded.source,key); if(value.isBlank())continue;
            if(key.equals("expiry_date")||key.equals("manufacturing_date"))value=DisplayDates.date(loaded.source.path(key));
            String label=switch(key){case "code"->"Product code";case "has_expiry"->"Expiry tracking";case "seo_title"->"Search engine title";case "seo_desc"->"Search engine description";case "seo_tags"->"Search keywords";default->key.replace('_',' ');};
            advanced.append(label).append(": ").append(value).append('\n');
        }
        if(!advanced.isEmpty()){Theme.add(view,detailSection("More product details",advanced.toString()));Theme.gap(view,14);}
        StringBuilder specifications=new StringBuilder();
        // Each line uses the specification's label, falling back to its name, followed by its val.
        for(JsonNode specification:loaded.source.path("specifications"))specifications.append(Json.text(specification,"label",Json.text(specification,"name"))).append(": ").append(Json.text(specification,"val")).append('\n');
        if(!specifications.isEmpty()){Theme.add(view,detailSection("Specifications",specifications.toString()));Theme.gap(view,14);}
        // related_products may arrive as a plain array or as a paged object whose items sit under
        // content.
        JsonNode related=loaded.source.path("related_products").isArray()?loaded.source.path("related_products"):loaded.source.path("related_products").path("content");
        // A title-less product falls back to "Product" plus its product_id or id, and extras get a
        // " · Extra" suffix.
        if(!related.isEmpty()){StringBuilder relatedText=new StringBuilder();for(JsonNode product:related){relatedText.append(Json.text(product,"title","Product "+Json.text(product,"product_id",Json.text(product,"id")))).append(product.path("is_extra").asBoolean()?" · Extra":"").append('\n');}Theme.add(view,detailSection("Related products",relatedText.toString()));Theme.gap(view,14);}
        if(!loaded.physical()&&access.editProducts()){Theme.add(view,WorkspaceUi.action("Edit in dashboard","editProductInDashboard",false,() -> dashboard(loaded.id())));}
        JPanel recovery=Theme.column();
        Theme.add(view,recovery);
        // Checks again for a pending saved request and shows the review section only when its
        // result or payload id matches this product.
        WorkspaceUi.background(() -> service.pending(),pending -> {
            if(closed||pending==null)return;
            boolean relevant=pending.complete()?pending.result().path("id").asText().equals(loaded.id()):pending.payload().path("id").asText().equals(loaded.id());
            if(!relevant)return;
            Theme.add(recovery,WorkspaceUi.copy("Review this product and its images. The saved request may be partly complete; no uncertain update or image attachment is repeated automatically.",14,Theme.color(ColorToken.WARNING)));
            Theme.gap(recovery,12);
            // A request that added or removed images cannot be cleared while the gallery is
            // unavailable, so the final image state can be checked first.
            boolean requestChangesImages=!pending.payload().path("additions").isEmpty()||!pending.payload().path("removals").isEmpty();
            JTextArea imageRecovery=WorkspaceUi.copy("Retry images before finishing this image-change review.",14,Theme.color(ColorToken.WARNING));
            imageRecovery.setVisible(requestChangesImages&&!loaded.galleryAvailable());
            Theme.add(recovery,imageRecovery);
            JButton clear=WorkspaceUi.action("I've reviewed this product","clearProductRequest",false,() -> {
                if(requestChangesImages&&!loaded.galleryAvailable())return;
                // Clearing asks for confirmation, then rebuilds the listing. Errors go through
                // problem, so an expired session is still reported.
                if(confirm("Finish reviewing this saved request? Any remaining image changes will need to be selected again.")){WorkspaceUi.background(() -> {service.clearReviewed();return true;},done -> catalogue(),this::problem);}
            });
            clear.setEnabled(!requestChangesImages||loaded.galleryAvailable());
            Theme.add(recovery,clear);
            // Filled in here so a successful image retry can enable clearing and hide the image
            // warning without rebuilding the page.
            restoreCatalogueAction[0]=() -> {
                clear.setEnabled(true);
                imageRecovery.setVisible(false);
                recovery.revalidate();
            };
            recovery.revalidate();
        },ignored -> {});
        centre.add(view,"North");
        page.add(Theme.scroll(centre));
        JPanel actions=Theme.panel(new BorderLayout(10,0));
        if(access.editProducts()){JButton delete=WorkspaceUi.action("Delete product","deleteProduct",false,() -> delete(loaded));delete.setForeground(Theme.color(ColorToken.DANGER));actions.add(delete,"West");}
        JPanel rightActions=Theme.panel(new FlowLayout(FlowLayout.RIGHT,8,0));
        // Prints using the card built from the full document and the hero thumbnail.
        rightActions.add(WorkspaceUi.action("Print barcode","printProductDetails",false,() -> print.accept(card,image)));
        if(access.editProducts()&&loaded.physical()){rightActions.add(WorkspaceUi.action("Edit product","editProductDetails",true,() -> editLoaded(loaded,page)));}
        actions.add(rightActions,"East");page.add(actions,"South");return page;
    }
    /**
     * Rebuilds the image chooser. Buttons appear only when the gallery has more than one image,
     * and each one loads its URL into the shared hero thumbnail.
     */
    private void detailImageChoices(ProductDocument loaded,ProductImages.Thumbnail image,JPanel selector){
        selector.removeAll();
        if(loaded.gallery.size()>1){JPanel choices=Theme.panel(new FlowLayout(FlowLayout.LEFT,8,0));for(JsonNode media:loaded.gallery){choices.add(WorkspaceUi.action(media.path("file_name").asText("Image"),"detailImage-"+media.path("media_id").asText(),false,() -> images.load(media.path("url").asText(),image)));}JScrollPane scroller=Theme.scroll(choices);scroller.setPreferredSize(new Dimension(600,66));scroller.setMaximumSize(new Dimension(Integer.MAX_VALUE,66));Theme.add(selector,scroller);Theme.gap(selector,14);}
        selector.revalidate();selector.repaint();
    }
    /**
     * Edits a copy of the document already shown, without fetching again. Back returns to the same
     * details page, and bumping the counter drops callbacks that are still pending for that page.
     */
    private void editLoaded(ProductDocument loaded,JPanel returnTo){if(closed||busy||!access.editProducts()||!loaded.physical())return;request++;editor=new ProductForm(loaded.editorCopy(),store,access,images,this::pick,this::related,this::retryImages,this::save,() -> {editor=null;display(returnTo);});configureCategoryCreation();display(editor);}
    /**
     * The text area gets between 2 and 10 rows by line count: 1 line gives 2 rows, 4 lines give 4,
     * and 15 give 10.
     */
    private JComponent detailSection(String heading,String body){Theme.Rounded section=new Theme.Rounded(ColorToken.CARD,ColorToken.PRODUCT_EDGE,16);section.setLayout(new BorderLayout(0,12));section.setBorder(Theme.pad(20,22));section.add(Theme.label(heading,18,Theme.INK,true),"North");JTextArea text=WorkspaceUi.copy(body,14,Theme.INK);text.setRows(Math.min(10,Math.max(2,body.split("\n").length)));section.add(text);return section;}
    /**
     * Opens the product's dashboard editor page in the system browser with the id URL-encoded. Any
     * failure, including no desktop support, shows a message instead.
     */
    private void dashboard(String id){try{Desktop.getDesktop().browse(URI.create("https://admin.merchant-console.example/products/edit/"+URLEncoder.encode(id,StandardCharsets.UTF_8)));}catch(Exception ignored){problem(new IllegalArgumentException("Open this product's editor in the merchant-console.example merchant dashboard."));}}
    /**
     * Saves the editor's draft with busy set on the screen and the editor. On success it clears
     * busy before catalogue() and open(), which would otherwise return early, then shows the saved
     * product. A notice mentioning review also raises a dialog.
     */
    private void save(ProductDocument updated){
        if(busy)return; busy=true; editor.busy(true);
        WorkspaceUi.background(() -> service.save(updated),confirmedResult -> {
            busy=false; editor=null; catalogue(); notice.setText(confirmedResult.notice()); open(confirmedResult.id(),false);
            if(confirmedResult.notice().contains("review")){JOptionPane.showMessageDialog(this,WorkspaceUi.copy(confirmedResult.notice(),14,Theme.INK),"Product saved",JOptionPane.WARNING_MESSAGE);}
        },problem -> {busy=false; editor.busy(false); editor.showError(problem.getMessage());});
    }
    /**
     * Asks for confirmation in an application-modal dialog that shows the product's title and
     * first image. setVisible blocks until the dialog is disposed.
     */
    private void delete(ProductDocument loaded){
        if(busy)return; JDialog dialog=new JDialog(SwingUtilities.getWindowAncestor(this),"Delete product",Dialog.ModalityType.APPLICATION_MODAL); dialog.setName("deleteProductDialog");
        JPanel content=Theme.panel(new BorderLayout(0,18)); content.setBorder(Theme.pad(24,26));
        JPanel words=Theme.column(); Theme.add(words,Theme.label("Delete this product?",24,Theme.INK,true)); Theme.gap(words,14);
        Theme.add(words,WorkspaceUi.copy(loaded.source.path("title").asText(),17,Theme.INK)); Theme.gap(words,12);
        Theme.add(words,WorkspaceUi.copy("This removes the product from "+store.name()+"'s catalogue. Existing sales records remain.",14,Theme.MUTED));
        ProductImages.Thumbnail image=new ProductImages.Thumbnail(loaded.source.path("title").asText()); image.setPreferredSize(new Dimension(88,88));
        if(!loaded.gallery.isEmpty()){images.load(loaded.gallery.get(0).path("url").asText(),image);}
        content.add(image,"West");
        content.add(words);
        JPanel buttons=Theme.panel(new FlowLayout(FlowLayout.RIGHT,8,0));
        buttons.add(WorkspaceUi.action("Cancel","cancelDeleteProduct",false,dialog::dispose));
        JButton delete=WorkspaceUi.action("Delete product","confirmDeleteProduct",true,() -> {
            // The dialog is disposed before the busy state and loading view, so the modal wait
            // ends before the delete starts.
            dialog.dispose(); busy=true; display(loadingState("Removing product","Waiting for the store to confirm…",null));
            // Success rebuilds the listing with the service's notice. Failure reopens the
            // product's details and reports the error.
            WorkspaceUi.background(() -> service.delete(loaded.id(),loaded.source),result -> {busy=false;catalogue();notice.setText(result.notice());},failure -> {busy=false;open(loaded.id(),false);problem(failure);});
        });
        delete.putClientProperty("FlatLaf.style","background: "+Theme.style(ColorToken.ACTION_DESTRUCTIVE)+"; foreground: "+Theme.style(ColorToken.ACTION_ON_DESTRUCTIVE)+"; borderColor: "+Theme.style(ColorToken.ACTION_DESTRUCTIVE));
        buttons.add(delete); content.add(buttons,"South"); dialog.setContentPane(content); dialog.setSize(550,320); DialogPlacement.center(dialog,this); dialog.setVisible(true);
    }
    /**
     * Fetches the product again to recover an editor's missing gallery. It is skipped when busy,
     * when another editor is open, when a retry is already running or when the gallery is already
     * there.
     */
    private void retryImages(ProductForm currentEditor){
        if(closed||busy||editor!=currentEditor||currentEditor.retryingImages()||currentEditor.draft.galleryAvailable())return;
        // The ticket is read without bumping, so navigating away or replacing the editor discards
        // the result.
        int ticket=request; currentEditor.retryingImages(true);
        WorkspaceUi.background(() -> service.detail(currentEditor.draft.id(),true),result -> {
            if(closed||ticket!=request||editor!=currentEditor)return; currentEditor.retryingImages(false);
            boolean recovered=result.document().galleryAvailable();
            // The gallery is refreshed even when recovery fails, so the editor leaves its retrying
            // state.
            if(recovered){currentEditor.draft.restoreGallery(result.document().gallery);} currentEditor.refreshGallery();
        },error -> {if(closed||ticket!=request||editor!=currentEditor)return;currentEditor.retryingImages(false);currentEditor.refreshGallery();problem(error);});
    }
    /**
     * Media picking needs the current gallery, because openLibrary works out reserved slots from
     * its size.
     */
    private void pick(ProductForm form){
        if(!form.draft.galleryAvailable()){return;}
        openLibrary(true,form,() -> display(form));
    }
    /**
     * Replaces the view with a paged picker for related products. It edits a working copy and only
     * writes to the draft on Use selection.
     */
    private void related(ProductForm form){
        JPanel page=Theme.panel(new BorderLayout(0,16)); page.setName("relatedProductPicker"); JPanel top=Theme.column();
        JPanel titles=Theme.panel(new BorderLayout(12,0)); JPanel copy=Theme.column();
        Theme.add(copy,Theme.label("Choose related products",28,Theme.INK,true));
        Theme.gap(copy,8); Theme.add(copy,Theme.label("Link items customers might like. Your product draft is kept.",13,Theme.MUTED,false));
        titles.add(copy);
        Theme.add(top,titles); Theme.gap(top,18); JTextField search=new JTextField(); search.setName("relatedSearch");
        search.putClientProperty("JTextField.placeholderText","Search products…"); search.setPreferredSize(new Dimension(400,46)); Theme.add(top,search); page.add(top,"North");
        // Chosen items are keyed by product_id text and deep-copied, so Cancel leaves the draft's
        // array untouched.
        Map<String,JsonNode> chosen=new LinkedHashMap<>(); form.draft.value.path("related_products").forEach(node -> chosen.put(node.path("product_id").asText(),node.deepCopy()));
        JPanel result=Theme.panel(new BorderLayout()); page.add(result); JLabel summary=Theme.label(chosen.size()+" related products",13,Theme.INK,true); JPanel bottom=Theme.panel(new BorderLayout(12,0)); bottom.add(summary);
        // One-element arrays hold the page number, request ticket and loader, so the lambdas below
        // can change and call them.
        JPanel buttons=Theme.panel(new FlowLayout(FlowLayout.RIGHT,8,0)); int[] page_={0}; int[] ticket={0}; Runnable[] show={null};
        JButton prev=WorkspaceUi.action("← Previous","relatedPrevious",false,() -> {page_[0]--;show[0].run();}); JButton next=WorkspaceUi.action("Next →","relatedNext",false,() -> {page_[0]++;show[0].run();});
        // Cancel bumps the ticket, so a page still loading cannot redraw the picker after it
        // closes.
        buttons.add(prev);buttons.add(next);Runnable cancel=() -> {ticket[0]++;display(form);};
        titles.add(WorkspaceUi.action("← Back","backFromRelatedProducts",false,cancel),"West");buttons.add(WorkspaceUi.action("Cancel","cancelRelatedProducts",false,cancel));
        // Replaces the draft's related_products with the chosen items, in the order they were
        // first chosen.
        buttons.add(WorkspaceUi.action("Use selection","useRelatedProducts",true,() -> {ArrayNode selected=form.draft.value.putArray("related_products");chosen.values().forEach(selected::add);ticket[0]++;display(form);}));
        bottom.add(buttons,"East");page.add(bottom,"South");
        show[0]=() -> {
            int selectedTicket=++ticket[0]; String wanted=search.getText(); prev.setEnabled(false); next.setEnabled(false); result.removeAll(); result.add(WorkspaceUi.copy("Loading products…",14,Theme.MUTED)); result.revalidate();
            WorkspaceUi.background(() -> service.relatedProducts(page_[0],wanted),data -> {
                if(closed||selectedTicket!=ticket[0])return; WorkspaceUi.Grid grid=new WorkspaceUi.Grid(280,166,12);
                // The product being edited is left out, so it cannot be linked to itself.
                for(JsonNode source:data.path("content")){String id=source.path("id").asText();if(id.equals(form.draft.id()))continue;Theme.Rounded itemCard=new Theme.Rounded(ColorToken.CARD,ColorToken.MEDIA_TILE_EDGE,14);itemCard.setLayout(new BorderLayout(8,8));itemCard.setBorder(Theme.pad(14,14));itemCard.add(WorkspaceUi.copy(source.path("title").asText(),14,Theme.INK));
                    JCheckBox selected=new JCheckBox("Related product",chosen.containsKey(id));selected.setOpaque(false);selected.setName("related-"+id);JCheckBox extra=new JCheckBox("Offer as an extra",chosen.containsKey(id)&&chosen.get(id).path("is_extra").asBoolean());extra.setName("relatedExtra-"+id);extra.setOpaque(false);extra.setEnabled(selected.isSelected());
                    // A newly ticked product is stored with is_extra false and a numeric
                    // product_id parsed from the id text.
                    selected.addActionListener(action -> {if(selected.isSelected()){ObjectNode item=Json.MAPPER.createObjectNode().put("product_id",Long.parseLong(id)).put("is_extra",false);chosen.put(id,item);}else chosen.remove(id);summary.setText(chosen.size()+" related products");});
                    selected.addActionListener(action -> {extra.setEnabled(selected.isSelected());if(!selected.isSelected())extra.setSelected(false);});
                    // Extras are capped at four. With three already marked a fourth is allowed; a
                    // fifth is unticked again and the summary explains the limit.
                    extra.addActionListener(action -> {long selectedExtras=chosen.values().stream().filter(item -> item.path("is_extra").asBoolean()).count();if(extra.isSelected()&&selectedExtras>=4L){extra.setSelected(false);summary.setText("Choose up to four extras.");return;}Object value=chosen.get(id);if(value instanceof ObjectNode item)item.put("is_extra",extra.isSelected());});
                    JPanel choices=Theme.panel(new GridLayout(2,1));choices.add(selected);choices.add(extra);itemCard.add(choices,"South");grid.add(itemCard);}
                // Next uses the server's total_pages, defaulting to 1 when it is missing.
                result.removeAll(); result.add(Theme.scroll(grid)); prev.setEnabled(page_[0]>0); next.setEnabled(page_[0]+1 < data.path("total_pages").asInt(1)); result.revalidate(); result.repaint();
            },problem -> {if(selectedTicket!=ticket[0]||closed)return; result.removeAll(); result.add(state("Products unavailable",problem.getMessage(),show[0])); result.revalidate();result.repaint();});
        };
        // Its own 350 ms debounce: each edit bumps the ticket at once and restarts the timer, and
        // the search restarts from page 0.
        javax.swing.Timer debounce=new javax.swing.Timer(350,event -> {page_[0]=0;show[0].run();});debounce.setRepeats(false);search.getDocument().addDocumentListener(WorkspaceUi.listener(() -> {ticket[0]++;debounce.restart();}));
        display(page); show[0].run();
    }
    /**
     * Opens the media library. When selecting, the reserved slots are the gallery size minus
     * pending removals (5 images with 2 removals gives 3). A "basic" contract is limited to 1;
     * others have no limit. A confirmed selection replaces the draft's additions.
     */
    private void openLibrary(boolean selecting,ProductForm form,Runnable returnTo){remember();request++;int reservedSlots=selecting?form.draft.gallery.size()-form.draft.removals.size():0;int contractLimit="basic".equals(store.contractType())?1:Integer.MAX_VALUE;media=new ProductMediaScreen(service,store,images,selecting,selecting?form.draft.additions:Map.of(),reservedSlots,contractLimit,selected -> {form.draft.additions.clear();form.draft.additions.putAll(selected);form.refreshGallery();media=null;display(form);},() -> {media=null;returnTo.run();});display(media);}
    /**
     * Loads the filter options and then asks in a dialog. Cancel changes nothing; OK stores the
     * choices and reloads page 0 from the top.
     */
    private void filters(){
        // The ticket is captured without bumping, so navigating away while options load stops the
        // dialog from opening.
        int ticket=request; notice.setText("Loading filters…");
        WorkspaceUi.background(notice,service::extras,source -> {
            if(closed||ticket!=request)return;notice.setText("");JPanel panel=Theme.panel(new GridLayout(0,2,12,12));
            JComboBox<ProductForm.Choice> category=filterChoice(source.path("categories"),"categoryId","All categories");JComboBox<ProductForm.Choice> brand=filterChoice(source.path("brands"),"brandId","All brands");
            JComboBox<ProductForm.Choice> stock=filterChoice(source.path("stock_levels"),"stockLevel","Any stock level");JComboBox<String> status=Theme.comboBox(new String[] {"All availability","Active","Disabled"});
            // The status index maps as 0 for any, 1 for ACTIVE and 2 for DISABLED.
            status.setSelectedIndex("ACTIVE".equals(filters.get("status"))?1:"DISABLED".equals(filters.get("status"))?2:0);JComboBox<String> sort=Theme.comboBox(new String[] {"Name A–Z","Name Z–A","Newest first","Price low to high","Price high to low"});
            // The stored sort maps back to a menu index: title asc 0, title desc 1, id 2, and any
            // other field 3 when ascending or 4 when descending.
            String currentSort=filters.get("sortField");String currentDirection=filters.get("sortDir");sort.setSelectedIndex("title".equals(currentSort)?("desc".equals(currentDirection)?1:0):"id".equals(currentSort)?2:("asc".equals(currentDirection)?3:4));
            String[] labels={"Category","Brand","Stock","Availability","Sort by"};JComponent[] inputs={category,brand,stock,status,sort};for(int index=0;index<labels.length;index++){panel.add(Theme.label(labels[index],14,Theme.INK,true));inputs[index].setPreferredSize(new Dimension(260,44));panel.add(inputs[index]);}
            if(JOptionPane.showConfirmDialog(this,panel,"Filter products",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)!=JOptionPane.OK_OPTION)return;
            filters.put("categoryId",((ProductForm.Choice)category.getSelectedItem()).id());filters.put("brandId",((ProductForm.Choice)brand.getSelectedItem()).id());filters.put("stockLevel",((ProductForm.Choice)stock.getSelectedItem()).id());
            // Menu indices map to sort fields: 0 and 1 are title asc/desc, 2 is id desc (newest
            // first), and 3 and 4 are price asc/desc.
            filters.put("status",status.getSelectedIndex()==0?"":status.getSelectedIndex()==1?"ACTIVE":"DISABLED");int order=sort.getSelectedIndex();filters.put("sortField",order<2?"title":order==2?"id":"price");filters.put("sortDir",order==1||order==2||order==4?"desc":"asc");scrollPosition=new Point();load(0);
        },this::problem);
    }
    /**
     * Every box starts with an empty-id entry meaning no filter. Options use id, then code, and
     * are labelled by name, title or the value itself.
     */
    private JComboBox<ProductForm.Choice> filterChoice(JsonNode source,String key,String empty){
        java.util.List<ProductForm.Choice> values=new ArrayList<>();values.add(new ProductForm.Choice("",empty));
        for(JsonNode node:source){String value=Json.text(node,"id",Json.text(node,"code"));values.add(new ProductForm.Choice(value,Json.text(node,"name",Json.text(node,"title",value))));}
        // Preselects the option matching the current filter value. If none matches, the first
        // entry stays selected.
        JComboBox<ProductForm.Choice> box=Theme.comboBox(values.toArray(ProductForm.Choice[]::new));values.stream().filter(item -> item.id().equals(filters.getOrDefault(key,""))).findFirst().ifPresent(box::setSelectedItem);return box;
    }
    private JPanel loadingState(String heading,String text,Runnable retry){return state(heading,text,retry,true);}
    private JPanel state(String heading,String text,Runnable retry){return state(heading,text,retry,false);}
    /**
     * A centred message panel. A null text shows "Please try again.", a retry button appears only
     * when retry is given, and busy turns on the loading indicator.
     */
    private JPanel state(String heading,String text,Runnable retry,boolean busy){JPanel holder=Theme.panel(new GridBagLayout());JPanel column=Theme.column();JLabel mark=Theme.label(heading,23,Theme.INK,true);LoadingIndicator.setBusy(mark,busy);Theme.add(column,mark);Theme.gap(column,12);JTextArea body=WorkspaceUi.copy(text==null?"Please try again.":text,14,Theme.MUTED);body.setPreferredSize(new Dimension(480,65));Theme.add(column,body);if(retry!=null){Theme.gap(column,16);Theme.add(column,WorkspaceUi.action("Try again","retry",true,retry));}holder.add(column);return holder;}
    private boolean confirm(String message){return JOptionPane.showConfirmDialog(this,WorkspaceUi.copy(message,14,Theme.INK),"Review product request",JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE)==JOptionPane.OK_OPTION;}
    /**
     * An expired session goes to the expired handler instead of a dialog; other errors show their
     * message.
     */
    private void problem(Exception problem){if(problem instanceof OperationException caught&&caught.reason()==OperationException.Reason.UNAUTHENTICATED){expired.accept(problem);return;}JOptionPane.showMessageDialog(this,WorkspaceUi.copy(problem.getMessage(),14,Theme.INK),"Products",JOptionPane.WARNING_MESSAGE);}

    /** Adds the shared category manager. */
    public void categories(CategoryOperations operations) {categories(operations,() -> {});}
    /**
     * Stores the category operations and change callback. The Categories button is updated only if
     * the listing has already been built.
     */
    public void categories(CategoryOperations operations,Runnable changed) {categoryOperations=operations;categoriesChanged=changed;if(manageCategories!=null)manageCategories.setVisible(access.categories());}
    /** Reloads the catalogue filtered by the given category. */
    public void filterCategory(String id) {filters.put("categoryId",id);scrollPosition=new Point();load(0);}
    /**
     * Lets the editor offer category creation only when category operations were supplied and
     * access allows them.
     */
    private void configureCategoryCreation(){if(editor!=null&&categoryOperations!=null&&access.categories())editor.categoryCreation(() -> newCategory(editor));}
    /**
     * Reuses an open category manager. Otherwise it records the filters, page and scroll so that
     * leaving the manager restores the listing exactly as it was.
     */
    private void manageCategories(){
        if(categoryOperations==null||!access.categories()){return;}
        remember();
        request++;
        if(categories!=null){display(categories);categories.returned();return;}
        Map<String,String> originalFilters=Map.copyOf(filters);int originalPage=page;Point originalPosition=new Point(scrollPosition);
        // Closing resets catalogueBack and the saved listing state. Picking a category shows the
        // listing filtered by it, with Back leading to the manager again.
        categories=new CategoriesWorkspace(categoryOperations,images,() -> {categories.close();categories=null;catalogueBack=null;filters.clear();filters.putAll(originalFilters);page=originalPage;scrollPosition=originalPosition;restore();load(page);},(node) -> {catalogueBack=() -> {display(categories);categories.returned();};display(listing);filterCategory(node.id());},categoriesChanged,expired);
        display(categories);
    }
    /**
     * The current manager is stashed while a new workspace creates a category. Both cancel and
     * create put it back and return to the form, and create also passes the new category to the
     * form.
     */
    private void newCategory(ProductForm form){
        categoryOrigin=categories;
        categories=new CategoriesWorkspace(categoryOperations,images,() -> {categories.close();categories=categoryOrigin;categoryOrigin=null;display(form);},null,categoriesChanged,expired);
        categories.create(created -> {categories.close();categories=categoryOrigin;categoryOrigin=null;form.categoryCreated(created);display(form);});display(categories);
    }
    /**
     * Leaving is blocked while busy, or while an open category workspace, media screen or editor
     * refuses to leave.
     */
    public boolean canLeave(){return (categories==null||categories.canLeave())&&!busy&&(media==null||media.canLeave())&&(editor==null||editor.canLeave());}
    /**
     * Runs a search that was cut off by printing, but only when the listing is the view showing.
     */
    public void returnedFromLabel(){if(pendingCatalogueSearch&&getComponentCount()>0&&getComponent(0)==listing){pendingCatalogueSearch=false;load(0);}}
    /**
     * Cancelling both reads and clearing the handles keeps an old page's results or thumbnails
     * from applying after a new read starts.
     */
    private void cancelListingReads(){
        if(catalogueRead!=null) {catalogueRead.cancel(); catalogueRead=null;}
        if(imageRead!=null) {imageRead.cancel(); imageRead=null;}
    }
    /**
     * Closes the category workspaces, sets closed and bumps the counter so pending callbacks do
     * nothing, then stops the reads, the search timer and the media screen.
     */
    public void close(){if(categories!=null)categories.close();if(categoryOrigin!=null)categoryOrigin.close();closed=true;request++;cancelListingReads();if(debounce!=null)debounce.stop();if(media!=null)media.close();}
}
