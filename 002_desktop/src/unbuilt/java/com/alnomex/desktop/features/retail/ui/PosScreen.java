/*
 * Runs the point-of-sale workspace as one Swing panel: a product catalogue with search, categories
 * and paging, a cart with totals, and checkout, around which sit register gating, paused drafts
 * and recovery of unconfirmed orders. Server work goes through RetailOperations inside WorkspaceUi
 * background calls, and each callback first checks `closed` and, where used, a request ticket, so
 * late results are dropped. After a cart edit, `changed()` saves the sale through SaleDrafts and
 * redraws it. The `operationBusy` and `operationActive` flags gate most actions, and the panel's
 * single child is swapped between the workspace and operation screens. When `lockedStaff` is set,
 * the screen runs in service-staff mode: dining only, with a locked customer and credit terms.
 */
package com.alnomex.desktop.features.retail.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.app.recovery.RecoveryRecord;
import com.alnomex.desktop.branding.Branding;
import com.alnomex.desktop.features.media.application.AssetSource;
import com.alnomex.desktop.features.media.ui.ProductImages;
import com.alnomex.desktop.features.products.model.ProductCard;
import com.alnomex.desktop.features.retail.application.PosTypePreference;
import com.alnomex.desktop.features.retail.application.ReceiptOutput;
import com.alnomex.desktop.features.retail.application.RetailOperations;
import com.alnomex.desktop.features.retail.application.SaleDrafts;
import com.alnomex.desktop.features.retail.model.CheckoutDetails;
import com.alnomex.desktop.features.retail.model.OutletChoice;
import com.alnomex.desktop.features.retail.model.PosType;
import com.alnomex.desktop.features.retail.model.RetailContext;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.identity.MerchantDiningAccess;
import com.alnomex.desktop.observability.SentryTelemetry;
import com.alnomex.desktop.operatingmode.UsageMode;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.DialogPlacement;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.PosIdentity;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.TouchScrollSupport;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Closing marks the screen closed and bumps the catalogue ticket, so background callbacks that
 * finish afterwards return without touching the UI.
 */
public final class PosScreen extends JPanel implements AutoCloseable {
	/**
	 * Replaced from each new RetailContext in `context(...)`, so it always reflects the most
	 * recently applied context.
	 */
	StoreProfile store;
	private RetailContext sellingContext;
	private List<OutletChoice> outletChoices;
	AccessPolicy access;
	final RetailOperations commands;
	final ReceiptOutput receipts;
	final Runnable printerSetup;
	/**
	 * Set while a background command or modal flow is running; checkout, cart edits, drawers and
	 * `backFromOperation` all refuse to act while it is true.
	 */
	private boolean operationBusy;
	// True while a drawer or operation screen replaces the workspace.
	private boolean operationActive;
	/**
	 * Handle of the in-flight register-status read, kept so `canLeave` and `close` can cancel it.
	 */
	private WorkspaceUi.ReadTask registerStatusRead;
	/**
	 * Created at the start of each register-status check and reported as loaded, failed or
	 * cancelled.
	 */
	private SentryTelemetry.Trace registerStatusTrace;

	/**
	 * Returns true when the exception was handled as an expired session; callers then skip their
	 * own error message.
	 */
	private final Function<Exception, Boolean> expired;
	private final SaleDrafts drafts;
	private final ProductImages images;
	private final CartAddSound cartSound;
	private final Runnable home;
	private Runnable registerHistory;
	private Runnable ownRegister;
	/**
	 * Last register state read for service-staff mode; null means not loaded or the last read
	 * failed, which keeps checkout disabled.
	 */
	private RetailOperations.ServerRegisterState serverRegisterState;
	private boolean serverRegisterLoading;
	/**
	 * True when the register gate was opened from the header button rather than from checkout, so
	 * a successful opening does not jump on into order review.
	 */
	private boolean serverRegisterExplicit;
	/**
	 * Ticket for register-state reads; a callback whose ticket no longer matches was superseded
	 * and is ignored.
	 */
	private int serverRegisterRequest;
	private JButton serverRegisterAction;
	private JPanel productPagination;
	private JPanel bottomActions;
	private JPanel cartActions;
	/**
	 * Kept across rebuilds of the opening form so typed opening details survive refreshes and
	 * failures; replaced with an empty draft only after the register opens.
	 */
	private ServiceStaffRegisterOpeningPanel.Draft serverOpeningDraft = new ServiceStaffRegisterOpeningPanel.Draft();
	private final JPanel storeIdentity = Theme.panel(new BorderLayout(0, 4));
	/**
	 * The current cart; pause, retrieve, preview and review changes replace this object rather
	 * than edit it in place.
	 */
	private Sale sale;
	private final JTextField search = new JTextField();
	private final JPanel catalogue = Theme.panel(new BorderLayout());
	private final JPanel cartLines = Theme.column();
	private final JPanel body = Theme.panel(new BorderLayout(20, 0));
	private final JPanel products = Theme.panel(new BorderLayout(0, 15));
	private final JPanel cart = Theme.panel(new BorderLayout(0, 8));
	private final JLabel status = Theme.label("Connecting to your selling catalogue…", 12, Theme.MUTED, false);
	private final JLabel cartCount = Theme.label("0 items", 12, Theme.MUTED, false);
	private final JLabel total = Theme.label("", 29, Theme.color(ColorToken.POS_SUMMARY_TEXT), true);
	private final JLabel subtotal = Theme.label("", 13, Theme.color(ColorToken.POS_SUMMARY_TEXT), false);
	private final JLabel vat = Theme.label("", 13, Theme.color(ColorToken.POS_SUMMARY_TEXT), false);
	private final JLabel discount = Theme.label("", 13, Theme.color(ColorToken.POS_SUMMARY_TEXT), false);
	private final JButton pay;
	private final JButton retrieve;
	private final JButton previous;
	private final JButton next;
	private final JButton compactSwitch;
	private final JButton posTypeSwitch;
	/**
	 * Single-shot search timer created in the constructor; every keystroke restarts it.
	 */
	private final Timer debounce;
	private JPanel workspace;
	private JPanel bottomBar;
	private JPanel cartTop;
	private JPanel totals;
	private JPanel rowsHolder;
	private JPanel discountRow;
	private JPanel vatRow;
	private final JLabel vatCaption = Theme.label("VAT", 13, Theme.color(ColorToken.POS_SUMMARY_TEXT), false);
	private JScrollPane rowsScroll;
	private final JButton customerButton = RetailUiTheme.control(
			WorkspaceUi.action("Guest", "chooseCustomer", false, this::chooseCustomer));
	/**
	 * Optional tool provider; while null, Recent sales falls back to the built-in receipt history
	 * and the other tool menu items are disabled.
	 */
	private RetailTools tools;
	/**
	 * The tool view currently shown in a drawer; it can veto leaving through `canClose` and must
	 * be disposed before being dropped.
	 */
	private RetailTools.View toolView;
	/**
	 * The payment screen on display, cleared whenever the workspace or a result screen takes over.
	 */
	private PaymentScreen payment;
	/**
	 * Payment screen kept after leaving checkout so recorded payments can be reused when the next
	 * preview matches; any accepted cart change clears it.
	 */
	private PaymentScreen paymentDraft;
	private final PosCategoryStrip categoryFilter = new PosCategoryStrip(this::selectCategory);
	private final JLabel categoryMessage = Theme.label("", 11, Theme.MUTED, false);
	private String categoryId = "";
	/**
	 * Ticket for category loads; only the latest load may update the category strip.
	 */
	private int categoryRequest;
	private boolean categoryLoading;
	/**
	 * Catalogue ticket, raised by each load, each search keystroke and `close`; a product or image
	 * response is applied only while its ticket still equals this value.
	 */
	private int request;
	/**
	 * Zero-based page index as returned by the server; `pages` holds the page count, at least 1 by
	 * default.
	 */
	private int page;
	private int pages = 1;
	private boolean closed;
	private boolean compact;
	private boolean showCart;
	// While set, checkout stays disabled and leaving retries the save.
	private boolean draftWriteFailed;
	/**
	 * Set after a product page loads and cleared when a load fails; checkout needs it together
	 * with `checkoutReady`.
	 */
	private boolean catalogueReady;
	/**
	 * Set when `commands.initialize` succeeds for the current sale and context; cleared while that
	 * runs or while a retrieved customer is loaded.
	 */
	private boolean checkoutReady;

	/**
	 * Taken from the context and used with `applyVat` by `totals()`; `renderCart` prints it in the
	 * VAT caption.
	 */
	private BigDecimal vatRate;
	private boolean applyVat;
	/**
	 * Checkout trace started on the first cart change or checkout attempt, passed to the result
	 * screen when a sale is confirmed and then cleared.
	 */
	private SentryTelemetry.Trace checkoutTrace;
	private final PosTypePreference posTypePreference;
	private PosType posType;
	/**
	 * A POS type waiting to be verified and applied; `updatePay` runs the switch once the
	 * catalogue and checkout are ready, and checkout stays disabled meanwhile.
	 */
	private PosType requestedPosType;
	/**
	 * Stops `updatePay` from queuing more than one deferred switch while one is already waiting in
	 * the event queue.
	 */
	private boolean posTypeEntryScheduled;
	/**
	 * True while the active type has not been confirmed with the server; checkout stays disabled
	 * until `switchPosType` succeeds for it.
	 */
	private boolean posTypeEntryUnverified;
	/**
	 * Deep copy of the service-staff record; non-null turns on service-staff mode for the life of
	 * the screen.
	 */
	private final JsonNode lockedStaff;
	/**
	 * Set by `registerContextChanged` and cleared by any `context(...)` call; while set,
	 * `registerIssue` reports that the status must be refreshed.
	 */
	private boolean registerContextUnverified;

	boolean serviceStaffMode() {
		return lockedStaff != null;
	}

	/**
	 * Hands out a deep copy so callers cannot change the locked identity held here.
	 */
	JsonNode lockedStaff() {
		return lockedStaff == null ? null : lockedStaff.deepCopy();
	}

	/**
	 * Uses an in-memory POS type preference and no locked staff.
	 */
	public PosScreen(RetailOperations commands, RetailContext context, String actorLabel, SaleDrafts drafts,
			AssetSource assets, ReceiptOutput receipts, Runnable printerSetup, Runnable home,
			Function<Exception, Boolean> expired) {
		this(commands, context, actorLabel, drafts, assets, receipts, printerSetup, home, expired,
				PosTypePreference.memory());
	}

	/**
	 * Runs in normal (non-service-staff) mode.
	 */
	public PosScreen(RetailOperations commands, RetailContext context, String actorLabel, SaleDrafts drafts,
			AssetSource assets, ReceiptOutput receipts, Runnable printerSetup, Runnable home,
			Function<Exception, Boolean> expired, PosTypePreference posTypePreference) {
		this(commands, context, actorLabel, drafts, assets, receipts, printerSetup, home, expired,
				posTypePreference, null);
	}

	/**
	 * Builds the whole workspace and then starts the catalogue load, checkout setup and recovery
	 * check. The context must carry a store, access policy and VAT settings, because `renderCart`
	 * reads them before any background call returns.
	 */
	public PosScreen(RetailOperations commands, RetailContext context, String actorLabel, SaleDrafts drafts,
			AssetSource assets, ReceiptOutput receipts, Runnable printerSetup, Runnable home,
			Function<Exception, Boolean> expired, PosTypePreference posTypePreference, JsonNode lockedStaff) {
		super(new BorderLayout());
		// A private copy so later changes to the caller's node cannot alter the locked identity.
		this.lockedStaff = lockedStaff == null ? null : lockedStaff.deepCopy();
		this.commands = commands;
		this.posTypePreference = posTypePreference == null ? PosTypePreference.memory() : posTypePreference;
		// Service staff always sell in Dining; other sessions start from the saved preference.
		posType = lockedStaff != null ? PosType.DINING : this.posTypePreference.load();
		store = context.store();
		access = context.access();
		this.expired = expired;
		this.home = home;
		this.receipts = receipts;
		this.printerSetup = printerSetup;
		this.drafts = drafts;
		images = new ProductImages(assets);
		// Applied before the first `renderCart`, which needs `vatRate`, `applyVat` and `access`.
		context(context);
		setBackground(Theme.BG);

		sale = drafts.state().current() == null ? new Sale() : drafts.state().current().sale();
		// In cloud mode a restored draft's type wins over the saved preference, but it must be
		// verified. Example: preference RETAIL and draft DINING gives posType DINING with
		// requestedPosType DINING, and `updatePay` later runs `switchPosType(DINING, false)`,
		// which only confirms it.
		if (!serviceStaffMode() && context.mode() == UsageMode.CLOUD
				&& drafts.state().current() != null && drafts.state().current().posType() != null
				&& sale.posType != posType) {
			posType = sale.posType;
			posTypeEntryUnverified = true;
			requestedPosType = posType;
		}
		sale.posType = posType;
		PosIdentity.context(this, diningPos());
		// Only an empty order is reset to the locked staff fields; a restored order with lines
		// keeps what it had.
		if (serviceStaffMode() && sale.lines.isEmpty()) lockStaff(sale);

		workspace = Theme.panel(new BorderLayout(0, 0));
		JPanel header = new JPanel(new BorderLayout(16, 0));
		header.setName("posHeader");
		header.setBackground(Theme.color(ColorToken.CARD));
		header.setBorder(Theme.pad(3, 16));
		JPanel left = Theme.panel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		JButton homeButton = RetailUiTheme.control(WorkspaceUi.action("←  Home", "home", false, () -> {
			// `canLeave` may retry a failed draft save and blocks Home until it succeeds.
			if (canLeave())
				home.run();
		}));
		homeButton.setMargin(new Insets(4, 10, 4, 10));
		homeButton.setPreferredSize(new Dimension(homeButton.getPreferredSize().width, 44));
		left.add(homeButton);
		left.add(new JLabel(Branding.logo(26, true)));
		posTypeSwitch = WorkspaceUi.action(posType.title() + " ▾", "posTypeSwitch", false,
				this::showPosTypeMenu);
		posTypeSwitch.setMargin(new Insets(4, 10, 4, 10));
		PosIdentity.control(posTypeSwitch, diningPos());
		posTypeSwitch.setPreferredSize(new Dimension(Math.max(150,
				posTypeSwitch.getPreferredSize().width), 44));
		left.add(posTypeSwitch);
		header.add(left, BorderLayout.WEST);
		// Service staff get a reduced header: the type switch is disabled and removed from view,
		// and a register-status button takes its place.
		if (serviceStaffMode()) {
			posTypeSwitch.setEnabled(false);
			posTypeSwitch.setText("Server ordering");
			customerButton.setText("Choose table / session");
			left.removeAll();
			left.add(new JLabel(Branding.logo(26, true)));
			left.add(PosIdentity.badge(true));
			serverRegisterAction = RetailUiTheme.control(WorkspaceUi.action("Checking register…",
					"serverRegisterAction", false, this::openServerRegister));
			left.add(serverRegisterAction);
			products.setLayout(new BorderLayout(0, 4));
		}
		storeIdentity.add(Theme.label(store.name(), 13, Theme.INK, true), BorderLayout.NORTH);
		storeIdentity.add(Theme.label(actorLabel, 10, Theme.MUTED, false), BorderLayout.SOUTH);
		header.add(storeIdentity, BorderLayout.EAST);
		workspace.add(header, BorderLayout.NORTH);

		body.setBorder(new EmptyBorder(16, 20, 14, 20));
		JPanel tools = Theme.panel(new BorderLayout(10, 0));
		search.setName("posSearch");
		search.putClientProperty("JTextField.placeholderText", "Scan a barcode or search products");
		search.putClientProperty("JTextField.leadingIcon", new Theme.Glyph("search", 19, Theme.MUTED));
		search.putClientProperty("JTextField.showClearButton", true);
		search.setPreferredSize(new Dimension(300, serviceStaffMode() ? 44 : 50));
		tools.add(search);
		JPanel toolActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		if (access.quickAdd())
			toolActions.add(
					RetailUiTheme.control(WorkspaceUi.action("+ Quick Add", "quickAdd", false, this::quickAdd)));
		// Refresh re-runs every startup read: the current catalogue page, checkout setup and
		// categories, plus the register state in server mode and type verification if it is still
		// pending.
		toolActions.add(RetailUiTheme.control(WorkspaceUi.action("Refresh", "refreshPos", false, () -> {
			load(page, false);
			initializeCheckout();
			categoriesChanged();
			if (serviceStaffMode()) loadServerRegister(false);
			if (posTypeEntryUnverified) selectPosType(posType);
		})));
		tools.add(toolActions, BorderLayout.EAST);
		tools.setPreferredSize(new Dimension(550, serviceStaffMode() ? 44 : 50));
		JPanel catalogueTop = Theme.panel(new BorderLayout(0, serviceStaffMode() ? 6 : 8));
		catalogueTop.add(tools, BorderLayout.NORTH);
		JPanel categories = Theme.panel(new BorderLayout(0, 4));
		categories.setBorder(Theme.pad(0, 0));
		categoryFilter.setPreferredSize(new Dimension(400, 58));
		categories.add(categoryFilter);
		categories.add(categoryMessage, BorderLayout.SOUTH);
		catalogueTop.add(categories, BorderLayout.SOUTH);
		// The category callback may reload the catalogue, so it is started before the product area
		// is added.
		categoriesChanged();
		products.add(catalogueTop, BorderLayout.NORTH);
		products.add(catalogue);
		JPanel productFooter = Theme.panel(new BorderLayout(6, 0));
		productFooter.add(status);
		JPanel pagination = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		productPagination = pagination;
		// Paging buttons are disabled during every load and re-enabled only when the loaded page
		// has a neighbour in that direction.
		previous = RetailUiTheme.control(WorkspaceUi.action("←", "posPrevious", false, () -> load(page - 1, false)));
		previous.setToolTipText("Previous products");
		next = RetailUiTheme.control(WorkspaceUi.action("→", "posNext", false, () -> load(page + 1, false)));
		next.setToolTipText("Next products");
		pagination.add(previous);
		pagination.add(next);
		productFooter.add(pagination, BorderLayout.EAST);
		products.add(productFooter, BorderLayout.SOUTH);

		cart.setOpaque(true);
		cart.setBackground(Theme.color(ColorToken.CARD));
		cart.setBorder(new EmptyBorder(8, 12, 2, 12));
		cartTop = Theme.column();
		JPanel cartTitle = Theme.panel(new BorderLayout(8, 0));
		cartTitle.add(Theme.label(serviceStaffMode() ? "Current order" : "Current sale", 17, Theme.INK, true));
		cartActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		JButton pause = RetailUiTheme.control(WorkspaceUi.action("Pause", "pauseSale", false, this::pause));
		pause.setMargin(new Insets(4, 8, 4, 8));
		pause.setPreferredSize(new Dimension(62, 44));
		cartActions.add(pause);
		retrieve = RetailUiTheme.control(WorkspaceUi.action("Retrieve", "retrieveSale", false, this::retrieve));
		retrieve.setMargin(new Insets(4, 8, 4, 8));
		retrieve.setPreferredSize(new Dimension(100, 44));
		cartActions.add(retrieve);
		JButton more = RetailUiTheme.control(WorkspaceUi.action(serviceStaffMode() ? "Home" : "More ▾", "posMore", false, () -> {
		}));
		more.setMargin(new Insets(4, 8, 4, 8));
		more.setPreferredSize(new Dimension(72, 44));
		more.addActionListener(e -> more(more));
		cartActions.add(more);
		cartTitle.add(cartActions, BorderLayout.EAST);
		Theme.add(cartTop, cartTitle);
		Theme.gap(cartTop, 6);
		JPanel customerBar = Theme.panel(new BorderLayout(8, 0));
		customerButton.setPreferredSize(new Dimension(220, 44));
		customerBar.add(customerButton);
		customerBar.add(cartCount, BorderLayout.EAST);
		Theme.add(cartTop, customerBar);
		cart.add(cartTop, BorderLayout.NORTH);
		// Rows sit at the top of a width-tracking panel, so a short cart stays top-aligned inside
		// the scroll pane.
		rowsHolder = new WorkspaceUi.WidthPanel();
		rowsHolder.add(cartLines, BorderLayout.NORTH);
		rowsScroll = Theme.scroll(rowsHolder);
		rowsScroll.setName("cartScroll");
		cart.add(rowsScroll);

		totals = new Theme.Rounded(ColorToken.POS_SUMMARY, ColorToken.POS_SUMMARY_EDGE, 18);
		totals.setName("cartSummary");
		totals.setLayout(new BoxLayout(totals, BoxLayout.Y_AXIS));
		totals.setBorder(Theme.pad(4, 12));
		JPanel calculation = Theme.panel(new BorderLayout(6, 0));
		calculation.add(subtotal);
		// Without discount access the button is not created; `editDiscount` checks the same
		// permission again.
		if (access.discount()) {
			JButton discountAction = RetailUiTheme.summarySecondary(WorkspaceUi.action("Discount", "saleDiscount", false, this::editDiscount));
			discountAction.setPreferredSize(new Dimension(96, 44));
			calculation.add(discountAction, BorderLayout.EAST);
		}
		Theme.add(totals, calculation);
		discountRow = summaryRow("Discount", discount);
		Theme.add(totals, discountRow);
		vatRow = Theme.panel(new BorderLayout(10, 0));
		vatRow.add(vatCaption);
		vatRow.add(vat, BorderLayout.EAST);
		Theme.add(totals, vatRow);
		Theme.gap(totals, 6);
		JPanel totalRow = summaryRow("Total", total);
		Theme.add(totals, totalRow);
		Theme.gap(totals, 6);
		// Enabled only through `updatePay`; `payment()` also checks `pay.isEnabled()`, so the F2
		// shortcut obeys the same conditions.
		pay = RetailUiTheme.summaryPrimary(WorkspaceUi.action("Checkout", "pay", true, this::payment));
		pay.setToolTipText("Checkout (F2)");
		pay.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
		pay.setPreferredSize(new Dimension(320, 48));
		Theme.add(totals, pay);
		cart.add(totals, BorderLayout.SOUTH);

		body.add(products);
		body.add(cart, BorderLayout.EAST);
		workspace.add(body);

		bottomBar = Theme.panel(new BorderLayout());
		bottomBar.setBorder(new EmptyBorder(0, 20, 4, 20));
		// The hint shows ⌘ F on macOS, where the meta F shortcut is bound, and Ctrl F elsewhere.
		bottomBar.add(Theme.label((serviceStaffMode() ? "F2  Review" : "F2  Pay")
				+ "     F4  Pause     F6  Retrieve     "
				+ (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac") ? "⌘ F" : "Ctrl F")
				+ "  Search", 11, Theme.MUTED,
				false));
		// Visible only in compact layout, where it flips between the product list and the cart.
		compactSwitch = WorkspaceUi.action("View sale", "compactSale", true, () -> {
			showCart = !showCart;
			layoutWorkspace();
		});
		compactSwitch.putClientProperty("FlatLaf.style",
				"background: " + Theme.style(ColorToken.ACTION_PRIMARY) + "; foreground: "
						+ Theme.style(ColorToken.ACTION_ON_PRIMARY) + "; hoverBackground: "
						+ Theme.style(ColorToken.ACTION_PRIMARY_HOVER) + "; pressedBackground: "
						+ Theme.style(ColorToken.ACTION_PRIMARY_PRESSED) + "; focusedBackground: "
						+ Theme.style(ColorToken.ACTION_PRIMARY) + "; focusedForeground: "
						+ Theme.style(ColorToken.ACTION_ON_PRIMARY));
		bottomActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		bottomActions.add(compactSwitch);
		bottomBar.add(bottomActions, BorderLayout.EAST);
		workspace.add(bottomBar, BorderLayout.SOUTH);
		add(workspace);

		// One load fires 300 ms after the last keystroke; typing three characters quickly gives
		// one request for the full text, always from page 0.
		debounce = new Timer(300, e -> load(0, false));
		debounce.setRepeats(false);
		search.getDocument().addDocumentListener(new DocumentListener() {
			private void change() {
				// Raising the ticket at once means a load already running for the old text is
				// discarded even before the timer fires.
				request++;
				previous.setEnabled(false);
				next.setEnabled(false);
				debounce.restart();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				change();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				change();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				change();
			}
		});
		// Enter skips the delay and loads in scan mode, which searches all categories and can add
		// a single exact match directly.
		search.addActionListener(e -> {
			debounce.stop();
			load(0, true);
		});

		WorkspaceUi.shortcut(workspace, "F2", "pay", this::payment);
		WorkspaceUi.shortcut(workspace, "F4", "pause", this::pause);
		WorkspaceUi.shortcut(workspace, "F6", "retrieve", this::retrieve);
		WorkspaceUi.shortcut(workspace, "control F", "search", this::focusSearch);
		WorkspaceUi.shortcut(workspace, "meta F", "searchMac", this::focusSearch);
		WorkspaceUi.shortcut(workspace, "control N", "quickAdd", () -> {
			if (access.quickAdd())
				quickAdd();
		});
		// On macOS meta N is bound to the same "quickAdd" action that control N registered.
		if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac"))
			workspace.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("meta N"),
					"quickAdd");
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				layoutWorkspace();
			}
		});

		// Startup order: draw the cart, request products, prepare checkout, read the server
		// register if needed, and warm receipts with results ignored. `recover()` comes last and
		// covers the workspace with a loading screen until the pending-order check decides what to
		// show.
		renderCart();
		load(0, false);
		initializeCheckout();
		if (serviceStaffMode()) loadServerRegister(false);
		WorkspaceUi.background(() -> {
			receipts.warm();
			return true;
		}, ignored -> {
		}, ignored -> {
		});
		cartSound = new CartAddSound();
		recover();
	}

	/**
	 * Caption on the left and value label on the right, styled for the summary card.
	 */
	private JPanel summaryRow(String title, JLabel value) {
		JPanel row = Theme.panel(new BorderLayout(10, 0));
		row.add(Theme.label(title, 13, Theme.color(ColorToken.POS_SUMMARY_TEXT), false));
		row.add(value, BorderLayout.EAST);
		return row;
	}

	PosType posType() {
		return posType;
	}

	boolean diningPos() {
		return posType == PosType.DINING;
	}

	/**
	 * Starts an empty cart in the current type; in server mode the locked staff fields are stamped
	 * on it.
	 */
	private Sale freshSale() {
		Sale result = new Sale();
		result.posType = posType;
		if (serviceStaffMode()) lockStaff(result);
		return result;
	}

	/**
	 * Sets the fields that identify a server order: Dining type, a copy of the staff record, the
	 * staff id as customer, credit terms marked as chosen, and empty checkout details. `retrieve`
	 * checks these same fields before accepting a paused draft in server mode.
	 */
	private void lockStaff(Sale target) {
		target.posType = PosType.DINING;
		target.serviceStaff = lockedStaff.deepCopy();
		target.customerId = lockedStaff.path("id").asText();
		target.paymentOption = "credit";
		target.paymentStatusChosen = true;
		target.checkoutDetails = CheckoutDetails.EMPTY;
	}

	/**
	 * The menu offers only the other type; it is not shown in server mode or while an operation is
	 * running.
	 */
	private void showPosTypeMenu() {
		if (serviceStaffMode() || operationActive || operationBusy) return;
		JPopupMenu menu = new JPopupMenu();
		menu.setName("posTypeMenu");
		PosType target = posType == PosType.RETAIL ? PosType.DINING : PosType.RETAIL;
		JMenuItem item = menuItem(menu, "Switch to " + target.title(), "switchPosType",
				() -> switchPosType(target));
		item.setToolTipText(target == PosType.DINING
				? "Use the same cart with Dining sessions and tables."
				: "Use the same cart with standard Retail checkout.");
		menu.show(posTypeSwitch, 0, posTypeSwitch.getHeight() + 4);
	}

	/**
	 * Records the request and leaves it to `updatePay`, which applies it without a confirmation
	 * dialog once the catalogue and checkout are ready.
	 */
	public void selectPosType(PosType target) {
		if (closed || serviceStaffMode()) return;
		requestedPosType = target;
		updatePay();
	}

	/**
	 * In cloud mode Dining needs merchant dining checkout access; Retail, and either type outside
	 * cloud mode, needs retail access.
	 */
	private boolean canUseType(PosType target) {
		return sellingContext.mode() == UsageMode.CLOUD && target == PosType.DINING
				? MerchantDiningAccess.checkout(access)
				: access.retail();
	}

	private void switchPosType(PosType target) {
		switchPosType(target, true);
	}

	/**
	 * Asks for confirmation only when the type really changes and `confirm` is true, then verifies
	 * the target with the server. While that runs, `operationBusy` keeps checkout and the switch
	 * disabled. Success with the same type just clears the unverified flag; a different type goes
	 * through `applyPosType`.
	 */
	private void switchPosType(PosType target, boolean confirm) {
		if (target == null || operationActive || operationBusy) return;
		String detail = target == PosType.DINING
				? "Your cart and delivery details stay. Dining checkout will require Service Staff and a running session."
				: "Your cart and valid checkout details stay. The selected Dining session and table will be cleared.";
		if (paymentDraft != null && paymentDraft.hasPayments()) {
			detail = detail + " Your recorded payment selections will be cleared.";
		}
		if (confirm && target != posType
				&& JOptionPane.showConfirmDialog(this, detail, "Switch to " + target.title(),
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)
						!= JOptionPane.OK_OPTION) return;
		if (target == posType) {
			// The current type is checked again before checkout is enabled.
			posTypeEntryUnverified = true;
		}
		operationBusy = true;
		updatePay();
		WorkspaceUi.background(() -> commands.checkPosType(target, sellingContext), checked -> {
			operationBusy = false;
			if (closed) return;
			context(checked);
			if (target == posType) {
				posTypeEntryUnverified = false;
				renderCart();
				return;
			}
			applyPosType(target);
		}, failure -> {
			operationBusy = false;
			if (closed) return;
			updatePay();
			// An expired session is handled elsewhere; any other failure leaves the current type
			// and cart as they were.
			if (!expired.apply(failure).booleanValue())
				alert(failure.getMessage() == null
						? "The POS type could not be checked. Your cart was kept. Retry."
						: failure.getMessage());
		});
	}

	/**
	 * The preference is saved first, and if that fails nothing else changes. After that, recorded
	 * payments are dropped. Retail clears the dining session and table. Dining without a
	 * service-staff checkout resets to guest with instant, unchosen payment terms, because Dining
	 * checkout needs Service Staff picked later.
	 */
	private void applyPosType(PosType target) {
		try {
			posTypePreference.save(target);
		} catch (IOException ex) {
			updatePay();
			alert("POS type could not be saved on this computer. Try again.");
			return;
		}
		posType = target;
		posTypeEntryUnverified = false;
		sale.posType = target;
		paymentDraft = null;
		if (target == PosType.RETAIL) {
			sale.diningSession = null;
			sale.diningTable = null;
		} else if (!sale.serviceStaffCheckout()) {
			sale.customerId = "";
			sale.paymentOption = "instant";
			sale.paymentStatusChosen = false;
		}
		save();
		posTypeSwitch.setText(posType.title() + " ▾");
		PosIdentity.context(this, diningPos());
		PosIdentity.control(posTypeSwitch, diningPos());
		renderCart();
		alert(posType.title() + " is active. Your cart was kept.");
	}

	/**
	 * In compact layout the product view is shown first so the search field is visible. Focus is
	 * requested later so it lands after the relayout.
	 */
	public void focusSearch() {
		if (operationActive)
			return;
		if (compact && showCart) {
			showCart = false;
			layoutWorkspace();
		}
		SwingUtilities.invokeLater(search::requestFocusInWindow);
	}

	public void refreshCatalogue() {
		if (!closed && !operationActive)
			load(page, false);
	}

	/**
	 * Order of checks: an unverified register context first, then in server mode a loaded state
	 * that cannot sell, then the context's own issue. A blank result means checkout may continue.
	 */
	private String registerIssue() {
		return registerContextUnverified
				? "Refresh register status before continuing checkout."
				: serviceStaffMode() && serverRegisterState != null && !serverRegisterState.canSell()
						? serverRegisterState.detail() : sellingContext.registerIssue();
	}

	/**
	 * Checkout stays disabled until the refreshed context arrives. If the refresh fails, the
	 * unverified flag stays set, so `registerIssue` keeps asking for a refresh.
	 */
	public void registerContextChanged() {
		if (closed) return;
		registerContextUnverified = true;
		operationBusy = true;
		updatePay();
		WorkspaceUi.background(() -> commands.refreshContext(sellingContext), fresh -> {
			if (closed) return;
			operationBusy = false;
			context(fresh);
			updatePay();
			if (!fresh.registerIssue().isBlank()) register(fresh.registerIssue());
		}, ex -> {
			if (closed) return;
			operationBusy = false;
			if (!handleExpired(ex))
				register("Refresh register status before continuing checkout.");
		});
	}

	public void printersChanged() {
		receiptRuntimeChanged();
	}

	public void receiptSettingsChanged() {
		receiptRuntimeChanged();
	}

	/**
	 * Drops cached receipt setup. A result screen that is showing reloads its own printers;
	 * otherwise receipts are warmed again in the background with the outcome ignored.
	 */
	private void receiptRuntimeChanged() {
		if (closed)
			return;
		receipts.invalidate();
		if (getComponentCount() == 1 && getComponent(0) instanceof SaleResultScreen receipt) {
			receipt.printersChanged();
			return;
		}
		WorkspaceUi.background(() -> {
			receipts.warm();
			return true;
		}, ignored -> {
		}, ignored -> {
		});
	}

	public boolean hasCart() {
		return !sale.lines.isEmpty();
	}

	/**
	 * Recomputes width-dependent layout: compact below 960 px, shorter headings below 1200 px, and
	 * the cart beside or instead of products. It also refreshes the pay and subtotal captions, and
	 * because `renderCart` calls it last, its subtotal text is what appears.
	 */
	private void layoutWorkspace() {
		if (workspace == null)
			return;
		Theme.ensureCurrent(products);
		Theme.ensureCurrent(cart);
		pay.setText((serviceStaffMode() ? "Review order · " : "Checkout · ") + money(totals().total()));
		subtotal.setText("Subtotal  " + money(totals().subtotal()));
		body.setBorder(new EmptyBorder(getHeight() < 680 ? 6 : 10, 20, 6, 20));
		if (cartTop.getComponent(0) instanceof JPanel title && title.getComponent(0) instanceof JLabel heading)
			heading.setText(serviceStaffMode()
					? getWidth() < 1200 ? "Order" : "Current order"
					: getWidth() < 1200 ? "Sale" : "Current sale");
		compact = getWidth() < 960;
		compactSwitch.setVisible(compact);
		// In server mode the bottom bar is hidden, so in compact layout the switch moves into the
		// cart header or beside the paging buttons, depending on the view shown.
		JPanel compactActions = serviceStaffMode() && compact ? showCart ? cartActions : productPagination : bottomActions;
		if (compactSwitch.getParent() != compactActions) compactActions.add(compactSwitch);
		bottomBar.setVisible(compact && !serviceStaffMode());
		body.removeAll();
		if (compact) {
			body.add(showCart ? cart : products);
			compactSwitch.setText(showCart ? "← Products"
					: (serviceStaffMode() ? "View order · " : "View sale · ") + money(totals().total()));
			compactSwitch.setPreferredSize(new Dimension(Math.max(150,
					compactSwitch.getFontMetrics(compactSwitch.getFont()).stringWidth(compactSwitch.getText()) + 42),
					46));
		} else {
			// The cart takes a third of the width, held between 370 and 460 px. For example, 1500
			// px gives 460, 1200 px gives 400 and 1000 px gives 370.
			cart.setPreferredSize(new Dimension(Math.max(370, Math.min(460, getWidth() / 3)), 400));
			body.add(products);
			body.add(cart, BorderLayout.EAST);
		}
		body.revalidate();
		body.repaint();
	}

	/**
	 * Reloads the category strip under a new ticket. `catalogueVersion` records the catalogue
	 * ticket at the start. The catalogue is reloaded when the selection changed, from page 0, or
	 * when products had already loaded and no other load ran meanwhile, on the current page. This
	 * keeps a newer search's results from being replaced.
	 */
	public void categoriesChanged() {
		if (closed)
			return;
		int ticket = ++categoryRequest;
		int catalogueVersion = request;
		categoryLoading = true;
		categoryFilter.loading(true);
		categoryMessage.setVisible(true);
		categoryMessage.setText("Loading categories…");
		WorkspaceUi.background(commands::categories, rows -> {
			if (closed || ticket != categoryRequest)
				// Only the latest refresh is allowed to replace the selector state.
				return;
			String previous = categoryId;
			categoryId = categoryFilter.setRows(rows, previous);
			categoryLoading = false;
			categoryFilter.loading(false);
			categoryMessage.setText("");
			if (serviceStaffMode())
				categoryMessage.setVisible(false);
			if (!previous.equals(categoryId) || catalogueReady && catalogueVersion == request)
				load(previous.equals(categoryId) ? page : 0, false);
		}, ex -> {
			if (closed || ticket != categoryRequest)
				return;
			categoryLoading = false;
			categoryFilter.loading(false);
			categoryMessage.setText("Categories unavailable · Refresh to retry");
		});
	}

	/**
	 * Ignored while categories load or when the same category is tapped again; a new category
	 * always starts at page 0.
	 */
	private void selectCategory(String id) {
		if (categoryLoading || closed || categoryId.equals(id))
			return;
		categoryId = id;
		load(0, false);
	}

	/**
	 * Loads one product page under a new ticket. The page comes from the response, falling back to
	 * the requested page, and the page count defaults to 1. Exact barcode or SKU matches are
	 * collected only for a non-blank query. A scan adds a product directly only with exactly one
	 * exact match on a single page; otherwise the status line asks for a choice.
	 */
	private void load(int requestedPage, boolean scan) {
		// Nothing is loaded when neither retail nor usable dining access is present.
		if (closed || !access.retail() && !canUseType(PosType.DINING))
			return;
		int scope = ++request;
		String query = search.getText().trim();
		status.setForeground(Theme.MUTED);
		status.setText("Loading products…");
		previous.setEnabled(false);
		next.setEnabled(false);
		String requestedCategory = scan ? "" : categoryId;
		WorkspaceUi.background(status, () -> commands.products(requestedPage, query, requestedCategory), data -> {
			if (closed || scope != request)
				return;
			catalogueReady = true;
			page = data.path("current_page").asInt(requestedPage);
			pages = data.path("total_pages").asInt(1);
			previous.setEnabled(page > 0);
			next.setEnabled(page + 1 < pages);
			WorkspaceUi.Grid grid = new WorkspaceUi.Grid(200, 208, 12);
			List<ProductCard> models = new ArrayList<>();
			Map<String, ProductImages.Thumbnail> thumbs = new HashMap<>();
			List<Sale.Item> exact = new ArrayList<>();
			for (JsonNode product : data.path("content")) {
				ProductCard model = ProductCard.from(product, store.currency());
				models.add(model);
				List<Sale.Item> items = Sale.items(product);
				for (Sale.Item item : items)
					if (!query.isBlank() && Sale.exact(product, item, query))
						exact.add(item);
				grid.add(tile(model, items, thumbs, ProductCard.soldOut(product)));
			}
			catalogue.removeAll();
			if (models.isEmpty())
				catalogue.add(empty(query.isBlank() ? "No products available to sell" : "No products found",
						"Try a name, SKU or barcode. Only products available on Point of Sale appear here."));
			else
				catalogue.add(Theme.scroll(grid));
			// Shows the server's total count, or the count on this page when it is missing, with
			// the page number 1-based.
			status.setText(data.path("total_elements").asText("" + models.size()) + " products  ·  Page "
					+ (page + 1) + " of " + Math.max(1, pages));
			if (scan && !operationActive && !operationBusy && !query.isBlank()) {
				if (exact.size() == 1 && pages <= 1) {
					// Still goes through the picker, so quantity and price rules apply, and the
					// search is cleared for the next scan.
					pick(exact.get(0).title(), List.of(exact.get(0)));
					search.setText("");
				} else
					status.setText(exact.size() <= 1 && pages <= 1
							? "No exact barcode or SKU match. Choose a product below."
							: "Choose the matching product to continue.");
			}
			catalogue.revalidate();
			catalogue.repaint();
			updatePay();
			// Resolve the images of all visible products in one request.
			WorkspaceUi.background(() -> commands.images(models), urls -> {
				if (closed || scope != request)
					return;
				// Each thumbnail gets the URL for its media id, falling back to the one keyed by
				// product id.
				models.forEach(
						p -> images.load(urls.getOrDefault(p.mediaId(), urls.get(p.id())), thumbs.get(p.id())));
			}, ignored -> {
			});
		}, ex -> {
			// A failed load marks the catalogue not ready, which disables checkout, and replaces
			// the grid with a retry panel. Connection and timeout failures get the guidance text;
			// others get the WorkspaceUi error text.
			if (closed || scope != request || expired.apply(ex).booleanValue())
				return;
			catalogueReady = false;
			String detail = requestError(ex,
					"Connection interrupted. Your current " + (serviceStaffMode() ? "order" : "sale")
							+ " has been kept. Try again to load products.",
					WorkspaceUi.error(ex));
			status.setText(detail);
			status.setForeground(Theme.color(ColorToken.DANGER));
			catalogue.removeAll();
			JPanel retry = Theme.column();
			retry.setBorder(Theme.pad(12, 16));
			Theme.add(retry, Theme.label("Your catalogue needs a refresh", 18, Theme.INK, true));
			Theme.gap(retry, 6);
			Theme.add(retry, WorkspaceUi.copy(detail, 12, Theme.MUTED));
			Theme.gap(retry, 10);
			// The retry repeats the exact failed request, page and scan flag included.
			JButton again = WorkspaceUi.action("Try again", "retryPos", true,
					() -> load(requestedPage, scan));
			again.setMaximumSize(again.getPreferredSize());
			Theme.add(retry, again);
			JPanel holder = new WorkspaceUi.WidthPanel();
			holder.add(retry, BorderLayout.NORTH);
			catalogue.add(Theme.scroll(holder));
			catalogue.revalidate();
			catalogue.repaint();
			updatePay();
		});
	}

	private JPanel loadingState(String title, String message) {
		return empty(title, message, true, true);
	}

	private JPanel empty(String title, String message) {
		return empty(title, message, false);
	}

	private JPanel empty(String title, String message, boolean loading) {
		return empty(title, message, loading, false);
	}

	private JPanel empty(String title, String message, boolean loading, boolean identity) {
		return empty(title, message, loading, identity ? diningPos() : null);
	}

	/**
	 * A null `diningIdentity` gives a plain heading; TRUE or FALSE wraps it in the Dining or
	 * Retail identity style.
	 */
	private JPanel empty(String title, String message, boolean loading, Boolean diningIdentity) {
		JPanel p = Theme.panel(new BorderLayout(0, 20));
		p.setBorder(Theme.pad(40, 25));
		JPanel text = Theme.column();
		JLabel heading = Theme.label(title, 22, Theme.INK, true);
		LoadingIndicator.setBusy(heading, loading);
		Theme.add(text, diningIdentity != null ? PosIdentity.heading(heading, diningIdentity) : heading);
		Theme.gap(text, 12);
		Theme.add(text, WorkspaceUi.copy(message, 14, Theme.MUTED));
		p.add(text, BorderLayout.NORTH);
		return p;
	}

	/**
	 * The thumbnail is stored in `thumbs` under the product id, so the later batch image call can
	 * fill it; the card's own image is loaded at once as a first attempt. A product with no
	 * sellable items gives a disabled tile.
	 */
	private JComponent tile(ProductCard product, List<Sale.Item> items, Map<String, ProductImages.Thumbnail> thumbs,
			boolean soldOut) {
		JButton tile = Theme.button("", false);
		tile.setName("sell-" + product.id());
		tile.setLayout(new BorderLayout(0, 8));
		tile.setBorder(new EmptyBorder(10, 10, 12, 10));
		ProductImages.Thumbnail thumbnail = new ProductImages.Thumbnail(product.title());
		thumbnail.setPreferredSize(new Dimension(150, 103));
		thumbs.put(product.id(), thumbnail);
		images.load(product.image(), thumbnail);
		tile.add(thumbnail, BorderLayout.NORTH);
		JPanel details = Theme.column();
		JLabel name = Theme.label(product.title(), 13, Theme.INK, true);
		name.setToolTipText(product.title());
		Theme.add(details, name);
		Theme.gap(details, 7);
		Theme.add(details, Theme.label(product.price(), 16, Theme.INK, true));
		Theme.gap(details, 7);
		if (soldOut) {
			JLabel badge = Theme.label("Sold out", 10, Theme.color(ColorToken.ACTION_ON_DESTRUCTIVE), true);
			badge.setName("soldOut-" + product.id());
			badge.setOpaque(true);
			badge.setBackground(Theme.color(ColorToken.POS_SOLD_OUT));
			badge.setBorder(new EmptyBorder(3, 8, 3, 8));
			badge.setMaximumSize(badge.getPreferredSize());
			Theme.add(details, badge);
		} else
			Theme.add(details,
					Theme.label(items.size() > 1 ? items.size() + " options" : product.stock(), 10, Theme.MUTED,
							false));
		tile.add(details);
		tile.getAccessibleContext().setAccessibleName("Add " + product.title() + ", " + product.price());
		if (items.isEmpty()) {
			tile.setEnabled(false);
			tile.setToolTipText("This product requires the dashboard checkout.");
		} else {
			tile.addActionListener(e -> pick(product.title(), items));
			// Clicks on the image and text also press the tile.
			forwardProductClick(thumbnail, tile);
			forwardProductClick(details, tile);
		}
		return tile;
	}

	/**
	 * Walks every nested child. Left releases inside the child's bounds press the tile, unless
	 * touch scrolling suppressed the event, so a drag that scrolls the grid does not add a
	 * product.
	 */
	private static void forwardProductClick(Component child, JButton tile) {
		child.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		child.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e) && !TouchScrollSupport.isSuppressed(e)
						&& child.contains(e.getPoint()) && tile.isEnabled()) tile.doClick(0);
			}
		});
		if (child instanceof Container container)
			for (Component nested : container.getComponents()) forwardProductClick(nested, tile);
	}

	/**
	 * The picker returns null when dismissed. A price override is stored under the item key, or
	 * removed so the item goes back to its normal price. The sound plays only if `changed()` kept
	 * the edit, since it may roll the cart back. Rule violations from `sale.add` appear as alerts.
	 */
	private void pick(String title, List<Sale.Item> items) {
		if (operationActive || operationBusy)
			return;
		// Server mode uses order wording on the picker; retail uses its defaults.
		ProductPicker.Selection selected = (serviceStaffMode()
				? new ProductPicker(this, title, items, sale, access, store.currency(), "Add to current order", "Add to order", "Adding to order")
				: new ProductPicker(this, title, items, sale, access, store.currency())).choose();
		if (selected == null)
			return;
		try {
			sale.add(selected.item(), selected.quantity());
			if (selected.priceOverride())
				sale.priceOverrides.put(selected.item().key(), selected.item().price());
			else
				sale.priceOverrides.remove(selected.item().key());
			if (changed())
				cartSound.play();
			focusSearch();
		} catch (IllegalArgumentException ex) {
			alert(ex.getMessage());
		}
	}

	/**
	 * Modal list of options, with each tracked option enabled only while available stock covers
	 * its stock units. The height grows 62 px per option from 190 and stops at 560: three options
	 * give 376, seven would give 624 and are capped.
	 */
	private void variants(String title, List<Sale.Item> items) {
		JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), "Choose an option",
				Dialog.ModalityType.APPLICATION_MODAL);
		JPanel root = Theme.column();
		root.setBorder(Theme.pad(24, 24));
		Theme.add(root, PosIdentity.heading(WorkspaceUi.copy(title, 22, Theme.INK), diningPos()));
		Theme.gap(root, 10);
		Theme.add(root, Theme.label("Choose the option your customer wants.", 13, Theme.MUTED, false));
		Theme.gap(root, 20);
		for (Sale.Item item : items) {
			JButton choice = WorkspaceUi.action(
					item.variantName() + "   ·   " + money(item.price()),
					"variant-" + item.variantId(), false, () -> {
						dialog.dispose();
						add(item);
					});
			choice.setMaximumSize(new Dimension(Integer.MAX_VALUE, 52));
			choice.setEnabled(!item.tracked() || item.available() >= item.stockUnits());
			Theme.add(root, choice);
			Theme.gap(root, 10);
		}
		dialog.add(Theme.scroll(root));
		dialog.setSize(480, Math.min(560, 190 + items.size() * 62));
		DialogPlacement.center(dialog, this);
		WorkspaceUi.shortcut(dialog.getRootPane(), "ESCAPE", "dismiss", dialog::dispose);
		dialog.setVisible(true);
	}

	/**
	 * Adds one unit and records the step, or its failure, on the checkout trace.
	 */
	private void add(Sale.Item item) {
		if (operationActive || operationBusy)
			return;
		try {
			sale.add(item);
			if (checkoutTrace != null)
				checkoutTrace.step("cart:item_added");
			if (changed())
				cartSound.play();
		} catch (IllegalArgumentException ex) {
			if (checkoutTrace != null)
				checkoutTrace.failure(ex, "cart:item_added");
			alert(ex.getMessage());
		}
	}

	/**
	 * Runs after every cart mutation. If payments are recorded and the prompt is refused, it
	 * restores the cart those payments belong to and returns false. A reward larger than what
	 * remains after the discount is dropped: with subtotal 50, discount 20 and reward 40, 60
	 * exceeds 50. Then it drops the payment draft, saves and redraws.
	 */
	private boolean changed() {
		if (checkoutTrace == null)
			checkoutTrace = SentryTelemetry.trace("pos_checkout");
		checkoutTrace.step("cart:changed:" + sale.quantity() + "_items");
		if (paymentDraft != null && paymentDraft.hasPayments()
				&& JOptionPane.showConfirmDialog(this,
						"Changing the sale will clear its selected payments. Continue?", "Update current sale",
						JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			// Restore the sale that the recorded payments belong to.
			sale = paymentDraft.saleCopy();
			renderCart();
			return false;
		}
		if (sale.discount.add(sale.checkoutDetails.rewardAmount(sale.subtotal())).compareTo(sale.subtotal()) > 0) {
			sale.checkoutDetails = sale.checkoutDetails.withoutReward();
			alert("Reward removed because it exceeds this sale. Review rewards in Delivery & extras.");
		}
		paymentDraft = null;
		save();
		renderCart();
		return true;
	}

	/**
	 * A failed write sets `draftWriteFailed`, which disables checkout and makes `canLeave` and
	 * `backFromOperation` retry before moving on.
	 */
	private void save() {
		try {
			drafts.save(sale);
			draftWriteFailed = false;
		} catch (IOException ex) {
			draftWriteFailed = true;
			alert("This sale could not be saved on this computer. Free some space, then try again before leaving.");
		}
	}

	/**
	 * Rebuilds every cart row, the totals, the paused-draft count and the customer button. Row
	 * buttons capture the index and line at build time, and each change redraws the rows. It
	 * finishes with `updatePay` and `layoutWorkspace`.
	 */
	private void renderCart() {
		cartLines.removeAll();
		cartCount.setText(sale.quantity() + (sale.quantity() == 1 ? " item" : " items"));
		if (sale.lines.isEmpty()) {
			JPanel blank = Theme.column();
			blank.setBorder(Theme.pad(35, 4));
			Theme.add(blank, Theme.label(serviceStaffMode()
					? "Start a new order."
					: "A new sale starts here.", 18, Theme.INK, true));
			Theme.gap(blank, 12);
			Theme.add(blank,
					WorkspaceUi.copy("Scan a barcode or tap a product to add the first item.", 13, Theme.MUTED));
			cartLines.add(blank);
		}
		for (int i = 0; i < sale.lines.size(); i++) {
			final int index = i;
			Sale.Line line = sale.lines.get(i);
			JPanel row = Theme.panel(new BorderLayout(8, 6));
			row.setBorder(new CompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
					Theme.color(ColorToken.POS_ROW_EDGE)), new EmptyBorder(8, 0, 8, 0)));
			JPanel info = Theme.panel(new BorderLayout(8, 0));
			JLabel name = Theme.label(line.item().title(), 14, Theme.INK, true);
			name.setToolTipText(line.item().caption());
			info.add(name);
			JLabel amount = Theme.label(money(line.total()), 15, Theme.INK, true);
			info.add(amount, BorderLayout.EAST);
			row.add(info, BorderLayout.NORTH);
			JPanel controls = Theme.panel(new BorderLayout(8, 0));
			String caption = (line.item().variantName().isBlank() ? "" : line.item().variantName() + " · ")
					+ money(line.item().price()) + " each";
			if (line.item().variantName().isBlank()) {
				JLabel detail = Theme.label(caption, 11, Theme.color(ColorToken.HOME_TEXT_SECONDARY), false);
				detail.setToolTipText(caption);
				controls.add(detail);
			} else {
				JPanel detail = Theme.column();
				JLabel variant = Theme.label(line.item().variantName(), 11,
						Theme.color(ColorToken.HOME_TEXT_SECONDARY), false);
				variant.setToolTipText(caption);
				Theme.add(detail, variant);
				Theme.gap(detail, 4);
				Theme.add(detail, Theme.label(money(line.item().price()) + " each", 11,
						Theme.color(ColorToken.HOME_TEXT_SECONDARY), false));
				controls.add(detail);
			}
			JPanel qty = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
			// Lowers the quantity by one through the sale's own quantity rules, then runs the
			// usual change handling.
			qty.add(cartButton("−", "minus-" + index, () -> {
				sale.quantity(index, line.quantity() - 1);
				changed();
			}));
			qty.add(cartButton(Integer.toString(line.quantity()), "quantity-" + index,
					() -> editQuantity(index)));
			qty.add(cartButton("+", "plus-" + index, () -> {
				try {
					sale.quantity(index, line.quantity() + 1);
					changed();
				} catch (IllegalArgumentException ex) {
					alert(ex.getMessage());
				}
			}));
			// Setting the quantity to zero removes the line.
			JButton remove = cartButton("×", "remove-" + index, () -> {
				sale.quantity(index, 0);
				changed();
			});
			remove.setToolTipText("Remove " + line.item().caption());
			remove.getAccessibleContext().setAccessibleName("Remove " + line.item().caption());
			qty.add(remove);
			controls.add(qty, BorderLayout.EAST);
			row.add(controls);
			// Fixing the row at its natural height keeps the column layout from stretching short
			// carts.
			int rowHeight = row.getPreferredSize().height;
			row.setPreferredSize(new Dimension(380, rowHeight));
			row.setMaximumSize(new Dimension(Integer.MAX_VALUE, rowHeight));
			Theme.add(cartLines, row);
		}
		Sale.Totals t = totals();
		subtotal.setText(money(t.subtotal()));
		vat.setText(money(t.vat()));
		discount.setText(money(t.discount()));
		total.setText(money(t.total()));
		discountRow.setVisible(t.discount().signum() > 0);
		vatRow.setVisible(applyVat);
		// Trailing zeros are stripped for display, so 15.00 shows as "15" and 7.50 as "7.5".
		vatCaption.setText("VAT · " + vatRate.stripTrailingZeros().toPlainString() + "%");
		retrieve.setText(drafts.state().paused().isEmpty() ? "Retrieve"
				: "Retrieve (" + drafts.state().paused().size() + ")");
		// In server mode the button shows the table number, falling back to the table id.
		// Otherwise it shows the customer name from `commands.customerInfo`, or Guest for an empty
		// id.
		customerButton
				.setText(serviceStaffMode()
						? sale.diningTable == null ? "Choose table / session"
								: "Table " + sale.diningTable.path("table_no").asText(sale.diningTable.path("id").asText()) + " · Change session"
						: sale.customerId.isBlank() ? "Guest"
								: OrderRecord.name(commands.customerInfo(sale.customerId).path("customer"),
										"Customer selected") + " · Change");
		updatePay();
		cartLines.revalidate();
		cartLines.repaint();
		layoutWorkspace();
	}

	/**
	 * The wrapper drops taps while busy, during an operation or after close, so rows left from an
	 * earlier render cannot change the cart.
	 */
	private JButton cartButton(String text, String name, Runnable run) {
		JButton button = RetailUiTheme.control(WorkspaceUi.action(text, name, false, () -> {
			if (!operationBusy && !operationActive && !closed)
				run.run();
		}));
		button.setMargin(new Insets(4, 6, 4, 6));
		button.setPreferredSize(new Dimension(44, 44));
		return button;
	}

	/**
	 * Checkout needs all of these: a loaded server register (in server mode), a verified register
	 * context, no pending or unverified type, nothing busy, access to the type, a non-empty cart,
	 * a saved draft, a loaded catalogue, finished checkout setup, and a valid VAT rate when VAT
	 * applies. It also starts any deferred type switch.
	 */
	private void updatePay() {
		boolean ready = !operationBusy;
		pay.setEnabled(
				(!serviceStaffMode() || serverRegisterState != null && !serverRegisterLoading)
				&& !registerContextUnverified
				&& !posTypeEntryUnverified && requestedPosType == null && ready
						&& canUseType(posType) && !sale.lines.isEmpty()
						&& !draftWriteFailed && catalogueReady && checkoutReady
						&& (!applyVat || sellingContext.validVatRate()));
		if (posTypeSwitch != null)
			posTypeSwitch.setEnabled(!serviceStaffMode() && ready);
		updateServerRegisterAction();
		// The conditions are checked again inside the queued task because state may change before
		// it runs; the request is cleared before the switch so it is not started twice.
		if (requestedPosType != null && !posTypeEntryScheduled
				&& !operationActive && !operationBusy && checkoutReady && catalogueReady) {
			posTypeEntryScheduled = true;
			SwingUtilities.invokeLater(() -> {
				posTypeEntryScheduled = false;
				if (closed || requestedPosType == null || operationActive || operationBusy
						|| !checkoutReady || !catalogueReady)
					return;
				PosType target = requestedPosType;
				requestedPosType = null;
				switchPosType(target, false);
			});
		}
	}

	/**
	 * Zero when VAT is off, so callers never see the stored rate in that case.
	 */
	BigDecimal sellingRate() {
		return applyVat ? vatRate : BigDecimal.ZERO;
	}

	Sale.Totals totals() {
		return sale.totals(applyVat, vatRate);
	}

	String money(BigDecimal value) {
		return Money.format(value, store.currency());
	}

	/**
	 * Modal editor limited to whole numbers from 1 to 99,999. `commitEdit` throws ParseException
	 * for text that is not a number, which shows the whole-number hint. Rule errors from
	 * `sale.quantity` show their own message, and the dialog stays open.
	 */
	private void editQuantity(int index) {
		if (operationBusy || operationActive || closed)
			return;
		Sale.Line line = sale.lines.get(index);
		JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), "Update quantity",
				Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setName("quantityDialog");
		JPanel root = new JPanel(new BorderLayout(0, 18));
		root.setBackground(Theme.BG);
		root.setBorder(Theme.pad(24, 24));
		JPanel heading = Theme.column();
		Theme.add(heading, PosIdentity.heading(Theme.label("Update quantity", 24, Theme.INK, true), diningPos()));
		Theme.gap(heading, 8);
		Theme.add(heading, WorkspaceUi.copy(line.item().caption(), 14, Theme.MUTED));
		root.add(heading, BorderLayout.NORTH);
		JPanel form = Theme.column();
		JSpinner quantity = new JSpinner(new SpinnerNumberModel(line.quantity(), 1, 99_999, 1));
		quantity.setName("editLineQuantity");
		JSpinner.NumberEditor editor = new JSpinner.NumberEditor(quantity, "0");
		quantity.setEditor(editor);
		editor.getTextField().setFont(Theme.font(23, true));
		editor.getTextField().setHorizontalAlignment(SwingConstants.CENTER);
		quantity.setPreferredSize(new Dimension(350, 52));
		quantity.setMaximumSize(new Dimension(Integer.MAX_VALUE, 52));
		Theme.add(form, quantity);
		Theme.gap(form, 12);
		JTextArea message = WorkspaceUi.copy("", 12, Theme.color(ColorToken.DANGER));
		message.setRows(2);
		Theme.add(form, message);
		root.add(form);
		JPanel actions = Theme.panel(new GridLayout(1, 2, 12, 0));
		actions.add(WorkspaceUi.action("Cancel", "cancelQuantity", false, dialog::dispose));
		JButton update = WorkspaceUi.action("Update quantity", "saveQuantity", true, () -> {
			if (operationBusy || operationActive || closed)
				return;
			try {
				quantity.commitEdit();
				sale.quantity(index, ((Integer) quantity.getValue()).intValue());
				changed();
				dialog.dispose();
			} catch (Exception ex) {
				message.setText(ex instanceof ParseException
						? "Enter a whole-number quantity."
						: ex.getMessage());
			}
		});
		actions.add(update);
		root.add(actions, BorderLayout.SOUTH);
		dialog.setContentPane(root);
		dialog.getRootPane().setDefaultButton(update);
		WorkspaceUi.shortcut(dialog.getRootPane(), "ESCAPE", "cancel", dialog::dispose);
		dialog.setSize(480, 325);
		DialogPlacement.center(dialog, this);
		SwingUtilities.invokeLater(() -> {
			editor.getTextField().requestFocusInWindow();
			editor.getTextField().selectAll();
		});
		dialog.setVisible(true);
	}

	/**
	 * A null choice clears the discount to zero. Otherwise the amount is computed once from the
	 * current sale, and `changed()` then checks rewards against it.
	 */
	private void editDiscount() {
		if (operationActive || operationBusy || !access.discount() || sale.lines.isEmpty())
			return;
		new DiscountDialog(this, sale, choice -> {
			sale.discountChoice = choice;
			sale.discount = choice == null ? BigDecimal.ZERO : choice.amount(sale);
			changed();
		}).setVisible(true);
	}

	/**
	 * Pauses a copy of the cart under an optional identifier of at most 120 characters and starts
	 * a fresh cart. If the write fails, the dialog stays with an error and the cart remains open.
	 */
	private void pause() {
		if (operationActive || operationBusy || sale.lines.isEmpty())
			return;
		String noun = serviceStaffMode() ? "order" : "sale";
		JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), "Pause " + noun,
				Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setName("pauseSaleDialog");
		JPanel root = Theme.panel(new BorderLayout(0, 18));
		root.setBorder(Theme.pad(24, 26));
		JPanel heading = Theme.column();
		Theme.add(heading,
				PosIdentity.heading(Theme.label("Pick this " + noun + " up later", 22, Theme.INK, true), diningPos()));
		Theme.gap(heading, 8);
		Theme.add(heading, WorkspaceUi.copy(sale.quantity() + (sale.quantity() == 1 ? " item · "
				: " items · ") + money(totals().total()) + " will be saved on this computer.", 13, Theme.MUTED));
		root.add(heading, BorderLayout.NORTH);
		JPanel form = Theme.column();
		Theme.add(form, Theme.label("Identifier (optional)", 13, Theme.INK, true));
		Theme.gap(form, 8);
		JTextField identifier = new JTextField(sale.pauseIdentifier);
		identifier.setName("pauseIdentifier");
		identifier.putClientProperty("JTextField.placeholderText", "Customer name, phone or something memorable");
		identifier.setPreferredSize(new Dimension(400, 48));
		Theme.add(form, identifier);
		Theme.gap(form, 10);
		JTextArea error = WorkspaceUi.copy("", 12, Theme.color(ColorToken.DANGER));
		Theme.add(form, error);
		root.add(form);
		JPanel buttons = Theme.panel(new GridLayout(1, 2, 12, 0));
		buttons.add(WorkspaceUi.action("Cancel", "cancelPause", false, dialog::dispose));
		JButton confirm = WorkspaceUi.action("Pause " + noun, "confirmPause", true, () -> {
			String name = identifier.getText().trim();
			if (name.length() > 120) {
				error.setText("Keep the identifier to 120 characters or fewer.");
				return;
			}
			Sale snapshot = sale.copy();
			snapshot.pauseIdentifier = name;
			// The prompt is shown over the pause dialog; refusing it leaves both the dialog and
			// the cart unchanged.
			if (paymentDraft != null && paymentDraft.hasPayments()
					&& JOptionPane.showConfirmDialog(dialog, "Pausing saves the cart but clears the selected payments. Continue?", "Pause this sale", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
			try {
				drafts.pause(snapshot);
				sale = freshSale();
				paymentDraft = null;
				renderCart();
				dialog.dispose();
				status.setText((serviceStaffMode() ? "Order" : "Sale") + " paused" + (name.isBlank() ? "." : " · " + name));
				focusSearch();
			} catch (IOException ex) {
				error.setText("Your " + noun + " could not be paused. It is still open.");
			}
		});
		buttons.add(confirm);
		root.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(root);
		dialog.setSize(520, 310);
		DialogPlacement.center(dialog, this);
		dialog.getRootPane().setDefaultButton(confirm);
		WorkspaceUi.shortcut(dialog.getRootPane(), "ESCAPE", "cancelPause", dialog::dispose);
		SwingUtilities.invokeLater(identifier::requestFocusInWindow);
		dialog.setVisible(true);
	}

	/**
	 * Opens a drawer of paused drafts, filtered by a case-insensitive substring of their
	 * identifier or default label; a blank filter lists all. Picking one may first verify its POS
	 * type with the server.
	 */
	private void retrieve() {
		if (operationActive || operationBusy)
			return;
		JPanel panel = Theme.panel(new BorderLayout(0, 14));
		JPanel rows = Theme.column();
		JPanel holder = new WorkspaceUi.WidthPanel();
		holder.add(rows, BorderLayout.NORTH);
		JTextField filter = new JTextField();
		filter.setName("pausedSaleSearch");
		filter.putClientProperty("JTextField.placeholderText", "Find by identifier");
		filter.setPreferredSize(new Dimension(400, 46));
		panel.add(filter, BorderLayout.NORTH);
		panel.add(Theme.scroll(holder));
		Runnable render = () -> {
			rows.removeAll();
			String query = filter.getText().trim().toLowerCase(Locale.ROOT);
			for (SaleDrafts.Draft draft : drafts.state().paused()) {
				Sale saved = draft.sale();
				String identifier = saved.pauseIdentifier.isBlank() ? (serviceStaffMode() ? "Paused order" : "Paused sale") : saved.pauseIdentifier;
				if (!identifier.toLowerCase(Locale.ROOT).contains(query))
					continue;
				JButton choice = WorkspaceUi.action("", "draft-" + draft.id(), false, () -> {
					if (paymentDraft != null && paymentDraft.hasPayments() && JOptionPane.showConfirmDialog(this, "Retrieving another sale will clear the current payment selections. Continue?", "Retrieve sale", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
					// Server mode accepts only drafts carrying exactly the fields `lockStaff` sets
					// for this staff member; any other draft is refused and left in storage.
					if (serviceStaffMode() && (saved.posType != PosType.DINING
							|| !lockedStaff.path("id").asText().equals(saved.customerId)
							|| saved.serviceStaff == null
							|| !lockedStaff.path("id").asText().equals(saved.serviceStaff.path("id").asText())
							|| saved.discount.signum() != 0
							|| !saved.priceOverrides.isEmpty() || !"credit".equals(saved.paymentOption)
							|| !CheckoutDetails.EMPTY.equals(saved.checkoutDetails))) {
						alert("This saved draft is incompatible with your server workspace. Both saved copies have been kept.");
						return;
					}
					if (operationBusy) return;
					// In cloud mode a draft of another type is verified first, and the checked
					// context is then applied with it.
					if (mode() == UsageMode.CLOUD && saved.posType != posType) {
						operationBusy = true;
						updatePay();
						WorkspaceUi.background(() -> commands.checkPosType(saved.posType, sellingContext),
								checked -> {
									operationBusy = false;
									if (!closed) retrieveDraft(draft, identifier, checked);
								}, failure -> {
									operationBusy = false;
									if (closed) return;
									updatePay();
									if (!expired.apply(failure).booleanValue())
										alert("This draft's POS mode could not be opened. Both carts are kept. " + failure.getMessage());
								});
					} else {
						retrieveDraft(draft, identifier, null);
					}
				});
				choice.setLayout(new BorderLayout(8, 6));
				choice.setBorder(Theme.pad(14, 16));
				JPanel details = Theme.column();
				Theme.add(details, Theme.label(identifier, 16, Theme.INK, true));
				Theme.gap(details, 7);
				Theme.add(details,
						Theme.label(saved.quantity() + (saved.quantity() == 1 ? " item · " : " items · ")
								+ DisplayDates.dateTime(draft.savedAt()), 12, Theme.MUTED, false));
				choice.add(details);
				// Each draft's total uses the current VAT settings, not the ones in force when it
				// was paused.
				choice.add(Theme.label(money(saved.totals(applyVat, vatRate).total()), 16, Theme.INK, true),
						BorderLayout.EAST);
				forwardProductClick(details, choice);
				choice.setMaximumSize(new Dimension(Integer.MAX_VALUE, 84));
				Theme.add(rows, choice);
				Theme.gap(rows, 12);
			}
			if (rows.getComponentCount() == 0)
				Theme.add(rows, WorkspaceUi
						.copy(serviceStaffMode()
								? query.isBlank() ? "No paused orders yet. Pause an order to pick it up here later." : "No paused orders match that identifier."
								: query.isBlank()
										? "No paused sales yet. Pause a sale to pick it up here later."
										: "No paused sales match that identifier.", 14, Theme.MUTED));
			rows.revalidate();
			rows.repaint();
		};
		filter.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				render.run();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				render.run();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				render.run();
			}
		});
		render.run();
		openDrawer(serviceStaffMode() ? "Paused orders" : "Paused sales",
				serviceStaffMode() ? "Retrieving an order safely pauses your current cart." : "Retrieving a sale safely pauses your current cart.", panel, 630);
		SwingUtilities.invokeLater(filter::requestFocusInWindow);
	}

	/**
	 * Swaps in the chosen draft, handing the current sale to `drafts.retrieve` along with it. With
	 * no checked context the draft takes the current type. With one, the draft's type becomes
	 * active and is saved as the preference, and a failed save only adds a note to the status
	 * text. Then it returns to the workspace and reloads the draft's customer.
	 */
	private void retrieveDraft(SaleDrafts.Draft draft, String identifier, RetailContext checked) {
		try {
			Sale restored = drafts.retrieve(draft.id(), sale);
			sale = restored;
			if (checked == null)
				sale.posType = posType;
			paymentDraft = null;
			String preferenceIssue = "";
			if (checked != null) {
				context(checked);
				posType = restored.posType;
				posTypeEntryUnverified = false;
				requestedPosType = null;
				PosIdentity.context(this, diningPos());
				posTypeSwitch.setText(posType.title() + " ▾");
				PosIdentity.control(posTypeSwitch, diningPos());
				try {
					posTypePreference.save(posType);
				} catch (IOException failure) {
					preferenceIssue = " · Restored cart kept; the remembered POS default could not be saved.";
				}
			}
			backFromOperation();
			status.setText((serviceStaffMode() ? "Order" : "Sale") + " retrieved · " + identifier + preferenceIssue);
			loadRetrievedCustomer();
		} catch (IOException failure) {
			alert("Unable to retrieve this " + (serviceStaffMode() ? "order" : "sale") + ". Your saved copy is unchanged.");
		}
	}

	private void openDrawer(String title, String caption, JComponent content, int width) {
		openDrawer(workspace, title, caption, content, width, this::backFromOperation);
	}

	/**
	 * Replaces the panel's content with a drawer drawn over `backdrop`; `close` runs when the
	 * drawer is dismissed.
	 */
	private void openDrawer(JPanel backdrop, String title, String caption, JComponent content, int width,
			Runnable close) {
		operationActive = true;
		removeAll();
		add(new WorkstationDrawer(backdrop, title, caption, content, width, close, diningPos()));
		revalidate();
		repaint();
	}

	/**
	 * True only while the panel is still inside this screen and the screen is open, for operation
	 * screens that need to know whether they are still shown.
	 */
	boolean isCurrent(JPanel panel) {
		return !closed && SwingUtilities.isDescendingFrom(panel, this);
	}

	/**
	 * The panel holds exactly one child at a time, either the workspace or an operation screen;
	 * several checks rely on `getComponent(0)`.
	 */
	private void showOperation(JPanel screen) {
		operationActive = true;
		removeAll();
		add(screen);
		revalidate();
		repaint();
	}

	void operationBusy(boolean busy) {
		operationBusy = busy;
	}

	UsageMode mode() {
		return sellingContext.mode();
	}

	/**
	 * A closed screen counts as handled, so callbacks show nothing after close.
	 */
	boolean handleExpired(Exception ex) {
		return closed || expired.apply(ex).booleanValue();
	}

	String requestError(Exception error, String guidance) {
		return requestError(error, guidance, error.getMessage());
	}

	/**
	 * Connection and timeout failures get the caller's guidance; anything else falls back to the
	 * given text.
	 */
	private String requestError(Exception error, String guidance, String fallback) {
		return WorkspaceUi.connectionInterrupted(error) || commands.requestTimedOut(error)
				? guidance : fallback;
	}

	/**
	 * Returns to the workspace. An open tool may veto this, and a draft that still cannot be saved
	 * keeps the current screen. A register issue sends the flow to the register screen instead of
	 * the cart.
	 */
	void backFromOperation() {
		if (operationBusy)
			return;
		if (toolView != null && !toolView.canClose().getAsBoolean())
			return;
		if (toolView != null) {
			toolView.dispose().run();
			toolView = null;
		}
		save();
		if (draftWriteFailed)
			// Stay on the current screen while the sale cannot be saved.
			return;
		payment = null;
		operationActive = false;
		String issue = registerIssue();
		if (!issue.isBlank()) {
			register(issue);
			return;
		}
		removeAll();
		add(workspace);
		renderCart();
		revalidate();
		repaint();
		focusSearch();
	}

	/**
	 * Shows the workspace, or the register screen, at once while a detached copy is saved in the
	 * background. `operationBusy` stays set until that save finishes, so checkout stays disabled.
	 */
	private void backFromPayment() {
		if (operationBusy)
			return;
		// Detach from the payment screen's sale, then save a copy of it in the background.
		sale = sale.copy();
		Sale snapshot = sale.copy();
		operationBusy = true;
		payment = null;
		operationActive = false;
		String issue = registerIssue();
		if (issue.isBlank()) {
			removeAll();
			add(workspace);
			renderCart();
			revalidate();
			repaint();
			focusSearch();
		} else
			register(issue);
		WorkspaceUi.background(() -> {
			drafts.save(snapshot);
			return true;
		}, saved -> {
			operationBusy = false;
			draftWriteFailed = false;
			if (!closed)
				updatePay();
		}, ex -> {
			operationBusy = false;
			draftWriteFailed = true;
			if (!closed) {
				updatePay();
				alert("This sale could not be saved. Retry before leaving this store.");
			}
		});
	}

	/**
	 * Applying any context counts as verifying it, so the register-unverified flag is cleared
	 * here.
	 */
	private void context(RetailContext context) {
		registerContextUnverified = false;
		sellingContext = context;
		store = context.store();
		access = context.access();
		applyVat = context.applyVat();
		vatRate = context.vatRate();
	}

	/**
	 * Opens checkout. Dining without staff or a session goes to assignment first. Otherwise a copy
	 * is previewed and the returned context and sale are adopted, and a register issue diverts to
	 * the register screen. Server mode gets an order review; retail gets a payment screen, reusing
	 * the previous one when it matches the preview or repricing it when it does not.
	 */
	private void payment() {
		if (operationActive || operationBusy || !pay.isEnabled() || !canUseType(posType))
			return;
		if (checkoutTrace == null)
			checkoutTrace = SentryTelemetry.trace("pos_checkout");
		checkoutTrace.step("checkout:opened");
		if (diningPos() && (!sale.serviceStaffCheckout() || sale.diningSession == null)) {
			chooseDiningAssignment();
			return;
		}
		try {
			RetailOperations.Prepared prepared = commands.preview(sale.copy());
			context(prepared.context());
			sale = prepared.sale();
			String issue = registerIssue();
			if (!issue.isBlank()) {
				// Cleared so that opening the register from here continues into checkout
				// afterwards.
				serverRegisterExplicit = false;
				register(issue);
				return;
			}
			if (serviceStaffMode()) {
				// Server review has no payment entry; the cashier takes payment.
				JPanel review = Theme.panel(new BorderLayout(0, 14));
				review.setBorder(Theme.pad(18, 20));
				JPanel heading = Theme.column();
				Theme.add(heading, PosIdentity.heading(Theme.label("Review order", 22, Theme.INK, true), true));
				Theme.gap(heading, 6);
				Theme.add(heading, WorkspaceUi.copy("Check the table and items. Payment is handled by the cashier.", 13, Theme.MUTED));
				review.add(heading, BorderLayout.NORTH);
				JPanel rows = ServiceStaffOrderReview.content(prepared, lockedStaff, store.currency());
				JPanel holder = new WorkspaceUi.WidthPanel();
				holder.add(rows, BorderLayout.NORTH);
				JScrollPane reviewScroll = Theme.scroll(holder);
				reviewScroll.setName("serverReviewScroll");
				review.add(reviewScroll);
				JPanel footer = Theme.panel(new BorderLayout(12, 0));
				JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
				footer.add(Theme.label("Total  " + money(prepared.due()), 18, Theme.INK, true));
				JTextArea orderIssue = WorkspaceUi.copy("", 12, Theme.MUTED);
				orderIssue.setName("serverOrderIssue");
				JComponent feedback = LoadingIndicator.beside(orderIssue);
				feedback.setVisible(false);
				JPanel reviewFooter = Theme.panel(new BorderLayout(0, 8));
				reviewFooter.add(feedback, BorderLayout.NORTH);
				reviewFooter.add(footer);
				JButton back = WorkspaceUi.action("Back to order", "backServerOrder", false, this::backFromOperation);
				JButton submit = WorkspaceUi.action("Place order", "submitServerOrder", true, () -> {
					});
				actions.add(back);actions.add(submit);
				// Toggles the busy state together with both review buttons and the progress
				// marker.
				Consumer<Boolean> submitting = busy -> {
					operationBusy = busy; back.setEnabled(!busy); submit.setEnabled(!busy);
					LoadingIndicator.setBusy(orderIssue, busy);
				};
				Consumer<String> failed = message -> {
					submitting.accept(false); orderIssue.setForeground(Theme.color(ColorToken.DANGER));
					orderIssue.setText(message == null ? "The order could not be confirmed. Try again." : message);
					feedback.setVisible(true); reviewFooter.revalidate(); reviewFooter.repaint();
				};
				// Saves the draft first, then re-prepares and submits with no payments in the
				// background. A ReviewChanged adopts the latest prices, saves, returns to the cart
				// and reports it. Any other failure looks for a saved pending order: none shows a
				// retry message, one found shows the recovery screen, and a failed lookup shows
				// recovery without a record.
				submit.addActionListener(event -> {
					if (operationBusy) return;
					if (!canLeave()) { failed.accept("Your order could not be saved on this computer. Free some space, then retry."); return; }
					submitting.accept(true); orderIssue.setForeground(Theme.MUTED);
					orderIssue.setText("Checking and placing your order…"); feedback.setVisible(true);
					reviewFooter.revalidate(); reviewFooter.repaint();
					WorkspaceUi.background(() -> {
						// Re-prepare first and submit only when nothing changed
						// and the due amount is still identical.
						RetailOperations.Prepared fresh = commands.prepare(prepared.sale());
						if (fresh.changed() || fresh.due().compareTo(prepared.due()) != 0) {
							throw new RetailOperations.ReviewChanged(fresh, "Prices or stock changed. Review your order again.");
						}
						return commands.submit(fresh, List.of());
					}, saved -> { submitting.accept(false); confirmed(saved); }, failure -> {
						submitting.accept(false);
						if (handleExpired(failure)) return;
						if (failure instanceof RetailOperations.ReviewChanged changed) {
							context(changed.latest().context());
							sale = changed.latest().sale();
							save();
							renderCart();
							backFromOperation();
						}
						if (failure instanceof RetailOperations.ReviewChanged) {
							alert(failure.getMessage());
							return;
						}
						submitting.accept(true); orderIssue.setText("Checking for a saved order request…");
						WorkspaceUi.background(() -> commands.pending(orderKind()), pending -> {
							if (pending == null) failed.accept(requestError(failure,
									"Connection interrupted. Your order has been kept. Try again when connected."));
							else {
								submitting.accept(false);
								recovery(pending, failure.getMessage());
							}
						}, readFailure -> {
							submitting.accept(false);
							recovery(null, readFailure.getMessage());
						});
					});
				});
				footer.add(actions, BorderLayout.EAST);
				review.add(reviewFooter, BorderLayout.SOUTH);
				showOperation(review);
				return;
			}
			payment = paymentDraft == null
					? new PaymentScreen(this, prepared, this::backFromPayment)
					: paymentDraft.matches(prepared)
							? paymentDraft
							: paymentDraft.repriced(prepared,
									"Checkout total updated. Review the remaining amount and confirm the payments again.",
									this::backFromPayment);
			paymentDraft = payment;
			showOperation(payment);
		} catch (Exception ex) {
			if (checkoutTrace != null)
				checkoutTrace.failure(ex, "checkout:prepare");
			if (!handleExpired(ex))
				alert(ex.getMessage());
		}
	}

	/**
	 * Server mode picks a table or session for the locked staff member and locks the customer to
	 * them. Other Dining checkouts pick Service Staff through the customer screen and then retry
	 * checkout.
	 */
	private void chooseDiningAssignment() {
		if (serviceStaffMode()) {
			ServiceStaffCheckoutPanel selector = new ServiceStaffCheckoutPanel(this, choice -> {
				setServiceStaffSelection(choice.staff(), choice.session(), choice.table());
				sale.customerId = lockedStaff.path("id").asText();
				sale.paymentOption = "credit";
				sale.paymentStatusChosen = true;
				changed();
				acknowledgeDiningStart();
				backFromOperation();
			});
			openDrawer("Your table / session", "Choose a running session or start one from an available table.",
					selector, 780);
			selector.activate();
			return;
		}
		openDrawer("Dining checkout", "Choose Service Staff and a running session before payment.",
				new CustomerScreen(this, sale.customerId, id -> {
					sale.customerId = id;
					sale.paymentOption = "credit";
					sale.paymentStatusChosen = true;
					sale.checkoutDetails = CheckoutDetails.EMPTY;
					paymentDraft = null;
					changed();
					acknowledgeDiningStart();
					backFromOperation();
					payment();
				}, this::backFromOperation), 780);
	}

	/**
	 * Works on a copy of the sale and the current context, so later cart edits cannot reach the
	 * background call; checkout stays disabled until it succeeds.
	 */
	private void initializeCheckout() {
		checkoutReady = false;
		updatePay();
		Sale restored = sale.copy();
		RetailContext context = sellingContext;
		WorkspaceUi.background(() -> {
			commands.initialize(context, restored);
			return true;
		}, ready -> {
			if (closed) {
				return;
			}
			checkoutReady = true;
			renderCart();
		}, ex -> {
			if (closed || handleExpired(ex))
				return;
			checkoutReady = false;
			updatePay();
			alert("Checkout setup: " + ex.getMessage() + " Use Refresh to retry.");
		});
	}

	/**
	 * Reselects a retrieved sale's customer before checkout is allowed again; a blank customer id
	 * needs no call.
	 */
	private void loadRetrievedCustomer() {
		String customerId = sale.customerId;
		if (customerId.isBlank())
			return;
		checkoutReady = false;
		operationBusy = true;
		updatePay();
		WorkspaceUi.background(() -> {
			commands.selectCustomer(customerId);
			return true;
		}, ready -> {
			operationBusy = false;
			if (closed) {
				return;
			}
			checkoutReady = true;
			renderCart();
		}, ex -> {
			operationBusy = false;
			if (!closed && !handleExpired(ex))
				alert(serviceStaffMode()
						? "Could not refresh your server details. Use Refresh to retry. Your order has been kept."
						: "Could not load this sale’s customer. Use Refresh to retry.");
		});
	}

	/**
	 * Fixing the width to 416 px first makes the preferred height match the wrapped text, and the
	 * given height is the minimum.
	 */
	private static JTextArea registerCopy(String text, Color color, int height) {
		JTextArea area = WorkspaceUi.copy(text, 13, color);area.setSize(416, Short.MAX_VALUE);
		int fittedHeight = Math.max(height, area.getPreferredSize().height);
		area.setPreferredSize(new Dimension(416, fittedHeight));area.setMaximumSize(new Dimension(416, fittedHeight + 20));
		return area;
	}

	private static void pickerStyle(JComboBox<?> box) {
		box.setPreferredSize(new Dimension(190, 44));
		box.setMaximumSize(new Dimension(220, 44));
		box.setFont(Theme.font(14, false));
		box.setMaximumRowCount(8);
	}

	private static JLabel fieldLabel(String text) {
		JLabel result = Theme.label(text, 14, Theme.INK, true);
		result.setPreferredSize(new Dimension(170, result.getPreferredSize().height));
		return result;
	}

	private JPanel registerNote(String title, String body) {
		JPanel note = Theme.panel(new BorderLayout(12, 0));
		note.setOpaque(true);
		note.setBackground(Theme.PALE);
		note.setBorder(Theme.pad(12, 14));
		note.add(new JLabel(new Theme.Glyph("check", 20, Theme.BLUE)), BorderLayout.WEST);
		JPanel text = Theme.column();
		Theme.add(text, Theme.label(title, 14, Theme.INK, true));
		Theme.gap(text, 3);
		JTextArea noteBody = WorkspaceUi.copy(body, 12, Theme.MUTED);
		noteBody.setPreferredSize(new Dimension(350, 32));
		noteBody.setMaximumSize(new Dimension(350, 50));
		Theme.add(text, noteBody);
		note.add(text);
		return note;
	}

	/**
	 * `toString` gives the display name, which is what the combo box shows.
	 */
	private record OutletPick(String id, String name) {
		@Override
		public String toString() {
			return name;
		}
	}

	private record StationPick(String id, String name) {
		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Caption and tooltip follow the loading and active state; the button is disabled while
	 * loading or during an operation.
	 */
	private void updateServerRegisterAction() {
		if (serverRegisterAction == null) return;
		String caption = serverRegisterLoading ? "Checking register…"
				: serverRegisterState == null ? "Register unavailable · Retry"
						: serverRegisterState.title()
								+ (serverRegisterState.active() ? " · View" : " · Open");
		RecordUi.buttonText(serverRegisterAction, caption);
		serverRegisterAction.setEnabled(!serverRegisterLoading && !operationBusy && !operationActive);
		serverRegisterAction.setToolTipText(serverRegisterState == null
				? "Refresh your register status before ordering."
				: serverRegisterState.detail());
	}

	/**
	 * Reads the server register state under a new ticket. If the opening form is showing, it is
	 * rebuilt with the new state. With `continueCheckout`, checkout resumes only when the bare
	 * workspace is on screen.
	 */
	private void loadServerRegister(boolean continueCheckout) {
		if (!serviceStaffMode() || closed) return;
		int ticket = ++serverRegisterRequest;
		serverRegisterLoading = true;
		updatePay();
		WorkspaceUi.background(commands::serverRegisterState, state -> {
			if (closed || ticket != serverRegisterRequest) return;
			serverRegisterState = state;
			serverRegisterLoading = false;
			updatePay();
			if (getComponentCount() == 1
					&& getComponent(0) instanceof ServiceStaffRegisterOpeningPanel) {
				serverRegister(registerIssue(), false);
				return;
			}
			if (continueCheckout && !operationActive && getComponentCount() == 1
					&& getComponent(0) == workspace) payment();
		}, failure -> {
			if (closed || ticket != serverRegisterRequest) return;
			serverRegisterState = null;
			serverRegisterLoading = false;
			updatePay();
			if (!handleExpired(failure)) alert(requestError(failure,
					"Your register status could not be checked. Use Retry. Your order is kept."));
		});
	}

	/**
	 * Retries a failed read. With an active register and a handler for it, leaves for the
	 * own-register screen; otherwise opens the gate as an explicit request.
	 */
	private void openServerRegister() {
		if (closed || operationBusy || operationActive || serverRegisterLoading) return;
		if (serverRegisterState == null) { loadServerRegister(false); return; }
		if (serverRegisterState.active() && ownRegister != null) {
			if (canLeave()) ownRegister.run();
			return;
		}
		serverRegisterExplicit = true;
		register(registerIssue());
	}

	/**
	 * Loads outlets first when the register is closed and they are unknown. A fetch failure comes
	 * back with `outletFetchFailed` set, so it is not retried in a loop. The form offers Home when
	 * an issue still blocks selling, otherwise Back to order.
	 */
	private void serverRegister(String issue, boolean outletFetchFailed) {
		boolean active = serverRegisterState != null && serverRegisterState.active();
		if (serverRegisterState != null && !active && outletChoices == null
				&& !outletFetchFailed) {
			showOperation(loadingState("Getting your register ready…",
					"Checking this store's outlets and stations."));
			WorkspaceUi.background(commands::outlets, choices -> {
				outletChoices = choices;
				if (!closed) serverRegister(issue, false);
			}, failure -> {
				if (!closed && !handleExpired(failure))
					serverRegister("Outlet and station could not be checked. Refresh status to retry.", true);
			});
			return;
		}
		String guidance = issue.isBlank() && serverRegisterState != null
				? serverRegisterState.detail() : issue;
		boolean homeBack = !registerIssue().isBlank();
		ServiceStaffRegisterOpeningPanel form = new ServiceStaffRegisterOpeningPanel(
				serverOpeningDraft, outletChoices == null ? List.of() : outletChoices,
				store.currency(), guidance, active, serverRegisterState == null,
				homeBack ? "Home" : "Back to order", this::refreshRegisterStatus,
				() -> { if (homeBack) { if (canLeave()) home.run(); } else backFromOperation(); },
				ownRegister == null ? null : () -> { if (canLeave()) ownRegister.run(); },
				opening -> {
					if (operationBusy) return;
					operationBusy = true;
					showOperation(loadingState("Opening your register…",
							"Keep this window open while we confirm the result."));
					WorkspaceUi.background(() -> commands.openRegister(opening.cash(),
							opening.outlet(), opening.station(), opening.note()), ctx -> {
								operationBusy = false;
								if (closed) return;
								context(ctx);
								serverOpeningDraft = new ServiceStaffRegisterOpeningPanel.Draft();
								serverRegisterState = null;
								backFromOperation();
								// Continues into review only when the gate was reached from
								// checkout rather than from the header button.
								loadServerRegister(!serverRegisterExplicit);
							}, failure -> {
								operationBusy = false;
								if (closed) return;
								if (!handleExpired(failure))
									serverRegister(registerFailure(failure), outletChoices == null);
							});
				});
		showOperation(form);
	}

	private record ServerRegisterStatusResult(
			RetailContext context, RetailOperations.ServerRegisterState state, List<OutletChoice> outlets) {
	}

	/**
	 * Reads context, register state and, when still missing for a closed register, outlets in one
	 * cancellable read. The new ticket makes any pending `loadServerRegister` result stale.
	 */
	private void refreshServerRegisterGate() {
		int ticket = ++serverRegisterRequest;
		serverRegisterLoading = false;
		operationBusy = true;
		registerStatusTrace = SentryTelemetry.trace("register_status_ui");
		boolean retryOutlets = outletChoices == null;
		JPanel loading = loadingState("Checking register status…", "Your order and opening details are kept.");
		loading.add(WorkspaceUi.action("Home", "backFromRegister", false, () -> {
			if (canLeave()) home.run();
		}), BorderLayout.SOUTH);
		showOperation(loading);
		registerStatusRead = WorkspaceUi.read(null, () -> {
			RetailContext current = commands.refreshContext(sellingContext);
			RetailOperations.ServerRegisterState state = commands.serverRegisterState();
			List<OutletChoice> outlets = retryOutlets && !state.active() ? commands.outlets() : null;
			return new ServerRegisterStatusResult(current, state, outlets);
		}, result -> {
			registerStatusRead = null; operationBusy = false;
			if (closed || ticket != serverRegisterRequest) return;
			context(result.context()); serverRegisterState = result.state();
			if (result.outlets() != null) outletChoices = result.outlets();
			registerStatusTrace.success("loaded");
			// With an active register and no issue, returns to the order and resumes review unless
			// the gate was opened explicitly.
			if (result.state().active() && registerIssue().isBlank()) {
				backFromOperation(); if (!serverRegisterExplicit) payment();
			} else serverRegister(registerIssue(), outletChoices == null);
		}, failure -> {
			registerStatusRead = null; operationBusy = false;
			if (closed || ticket != serverRegisterRequest) return;
			serverRegisterState = null;
			registerStatusTrace.failure(failure, "load");
			if (!handleExpired(failure)) serverRegister("We couldn't load your register status. Refresh status to try again.", outletChoices == null);
		});
	}

	private void register(String issue) {
		register(issue, false);
	}

	/**
	 * Non-server register screen. Outlets are fetched once before a closed register is shown. The
	 * daily-handover case is recognised by exact match of the issue text. The channel's
	 * enforce_register flag adds a notice for a closed register.
	 */
	private void register(String issue, boolean outletFetchFailed) {
		if (serviceStaffMode()) {
			serverRegister(issue, outletFetchFailed);
			return;
		}
		if (outletChoices == null && !outletFetchFailed && !sellingContext.activeRegister()) {
			showOperation(loadingState("Getting your register ready…", "Checking this store's outlets and stations."));
			WorkspaceUi.background(commands::outlets, list -> {
				outletChoices = list;
				if (!closed)
					register(issue);
			}, ex -> {
				if (!closed)
					register(issue, true);
			});
			return;
		}

		JPanel screen = Theme.panel(new GridBagLayout());
		boolean active = sellingContext.activeRegister();
		boolean daily = active && "Your administrator requires a new register each day. Management needs to finish the previous shift before today's register can be opened."
				.equals(issue);
		boolean required = !active && sellingContext.channel().path("enforce_register").asBoolean();
		Theme.Rounded card = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_NORMAL, 22);
		card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
		card.setBorder(Theme.pad(24, 28));
		JPanel heading = Theme.panel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		heading.add(new JLabel(new Theme.Glyph("register", 28, Theme.BLUE)));
		heading.add(Theme.label(daily ? access.management() ? "Prepare today's register"
				: "Waiting for shift handover" : active ? "Check register status" : "Get your register ready", 20,
				Theme.INK, true));
		Theme.add(card, PosIdentity.heading(heading, diningPos()));
		Theme.gap(card, 14);
		if (daily || required) {
			JPanel notice = Theme.panel(new BorderLayout());
			notice.setOpaque(true);
			notice.setBackground(Theme.PALE);
			notice.setBorder(Theme.pad(12, 14));
			notice.add(registerCopy(daily ? "Your administrator requires a new register each day. Management needs to finish the previous shift before today's register can be opened."
					: "Your administrator requires an open register before selling. Open a register to continue.",
					Theme.INK, 44));
			Theme.add(card, notice);
			Theme.gap(card, 12);
		}
		if (!daily && !"Your administrator requires an open register before selling. Open a register to continue."
				.equals(issue) && !issue.isBlank()) {
			Theme.add(card, registerCopy(issue, Theme.MUTED, 24));
			Theme.gap(card, 12);
		}
		if (daily) {
			Theme.add(card, registerCopy(access.management() && access.history() && registerHistory != null
					? "Review the previous register's totals and complete its closing record. Then return here to open today's register."
					: "Ask your manager to review and finish the previous shift. Once that's done, choose Check again to open today's register. Your saved cart will stay here.",
					Theme.MUTED, 60));
			Theme.gap(card, 12);
		} else if (!active) {
			Theme.add(card, registerCopy("Opening cash is the float in your till before sales. Enter 0 if you start without any cash.", Theme.MUTED, 40));
			Theme.gap(card, 12);
		}
		if (!sellingContext.activeRegister()) {
			List<OutletChoice> outlets = outletChoices != null ? outletChoices : List.of();
			if (outletFetchFailed) {
				Theme.add(card, registerCopy("Outlet and station couldn't be checked — try Refresh status.", Theme.MUTED, 24));
				Theme.gap(card, 10);
			}
			// A combo box appears only for two or more outlets; a single outlet is used without
			// asking.
			JComboBox<OutletPick> outletBox = outlets.size() > 1
					? Theme.comboBox(outlets.stream().map(o -> new OutletPick(o.id(), o.name()))
							.toArray(OutletPick[]::new))
					: null;
			if (outletBox != null)
				pickerStyle(outletBox);
			JComboBox<StationPick> stationBox = Theme.comboBox();
			stationBox.setName("stationChoice");
			pickerStyle(stationBox);
			JPanel stationRow = Theme.panel(new FlowLayout(FlowLayout.LEFT, 10, 6));
			stationRow.add(fieldLabel("Station (optional)"));
			stationRow.add(stationBox);
			// Refills stations from the chosen outlet and hides the station row when that outlet
			// has none.
			Consumer<OutletChoice> fillStations = chosen -> {
				stationBox.removeAllItems();
				for (OutletChoice.StationChoice s : chosen.stations())
					stationBox.addItem(new StationPick(s.id(), s.name()));
				stationRow.setVisible(stationBox.getItemCount() > 0);
			};
			if (!outlets.isEmpty()) {
				if (outletBox == null) {
					// A single outlet is used without asking.
					Theme.add(card, registerNote("Outlet (optional)",
							outlets.get(0).name() + " — matched automatically, nothing to choose here."));
					Theme.gap(card, 10);
				} else {
					outletBox.setName("outletChoice");
					outletBox.addActionListener(e -> fillStations
							.accept(outlets.get(Math.max(0, outletBox.getSelectedIndex()))));
					JPanel outletRow = Theme.panel(new FlowLayout(FlowLayout.LEFT, 10, 6));
					outletRow.add(fieldLabel("Outlet (optional)"));
					outletRow.add(outletBox);
					Theme.add(card, outletRow);
					Theme.gap(card, 10);
				}
				fillStations.accept(outlets.get(0));
				Theme.add(card, stationRow);
				Theme.gap(card, 10);
			}
			JPanel primary = Theme.panel(new FlowLayout(FlowLayout.LEFT, 10, 8));
			JTextField opening = new JTextField("0.00", 10);
			opening.setName("openingFloat");
			primary.add(fieldLabel("Opening cash (" + Money.symbol(store.currency()) + ")"));
			primary.add(opening);
			primary.add(WorkspaceUi.action("Open register", "openRegister", true, () -> {
				if (operationBusy)
					return;
				BigDecimal amount;
				try {
					// Parsed as typed, so "12.50" works while "12,50" fails. A failure rebuilds
					// this screen with the message, which resets the field to 0.00.
					amount = new BigDecimal(opening.getText().trim());
				} catch (NumberFormatException ex) {
					register("Enter a valid opening cash amount.");
					return;
				}
				// No outlets gives null, one outlet its id, several the selected entry.
				String outletId = outlets.isEmpty() ? null
						: outletBox == null ? outlets.get(0).id()
								: ((OutletPick) outletBox.getSelectedItem()).id();
				String stationId = stationBox.getSelectedItem() == null ? null
						: ((StationPick) stationBox.getSelectedItem()).id();
				operationBusy = true;
				showOperation(loadingState("Opening your register…", "Keep this window open while we confirm the result."));
				WorkspaceUi.background(() -> commands.openRegister(amount, outletId, stationId), ctx -> {
					operationBusy = false;
					if (closed)
						return;
					context(ctx);
					backFromOperation();
					payment();
				}, error -> {
					operationBusy = false;
					if (closed)
						return;
					if (!handleExpired(error))
						register(registerFailure(error));
				});
			}));
			Theme.add(card, primary);
			Theme.gap(card, 4);
		}
		if (active && access.history() && registerHistory != null) {
			JPanel historyAction = Theme.panel(new FlowLayout(FlowLayout.LEFT, 10, 4));
			historyAction.add(WorkspaceUi.action(daily && access.management() ? "Review previous register"
					: "View register history", "registerHistory", daily && access.management(), () -> {
						if (canLeave()) registerHistory.run();
					}));
			Theme.add(card, historyAction);
		}
		JPanel secondary = Theme.panel(new FlowLayout(FlowLayout.LEFT, 10, 8));
		secondary.add(WorkspaceUi.action(daily && !access.management() ? "Check again" : "Refresh status",
				"refreshRegister", daily && !access.management(), this::refreshRegisterStatus));
		secondary.add(WorkspaceUi.action("← Home", "backFromRegister", false, () -> {
			if (canLeave())
				home.run();
		}));
		Theme.add(card, secondary);
		screen.add(card);
		showOperation(screen);
	}

	/**
	 * An interrupted connection leaves the outcome unknown, so the text asks for a status refresh
	 * rather than a new attempt.
	 */
	private String registerFailure(Exception ex) {
		if (WorkspaceUi.connectionInterrupted(ex)) {
			return "We couldn't confirm whether the register opened. Refresh status to check. Your cart is saved; Home is available.";
		}
		return ex.getMessage() == null
				? "Register status could not be checked. Refresh status or return Home."
				: ex.getMessage();
	}

	/**
	 * Non-server status check: refresh the context and, if still missing for a closed register,
	 * fetch outlets. A clear result returns to the cart and resumes checkout; an issue or failure
	 * redraws the register screen.
	 */
	private void refreshRegisterStatus() {
		if (operationBusy) {
			return;
		}
		if (serviceStaffMode()) { refreshServerRegisterGate(); return; }
		operationBusy = true;
		registerStatusTrace = SentryTelemetry.trace("register_status_ui");
		JPanel loading = loadingState("Checking register status…", "Your cart is saved. You can return Home while this check is running.");
		loading.add(WorkspaceUi.action("← Home", "backFromRegister", false, () -> {
			if (canLeave())
				home.run();
		}), BorderLayout.SOUTH);
		showOperation(loading);
		boolean retryOutlets = outletChoices == null;
		registerStatusRead = WorkspaceUi.read(null, () -> {
			RetailContext current = commands.refreshContext(sellingContext);
			List<OutletChoice> outlets = retryOutlets && !current.activeRegister()
					? commands.outlets() : null;
			return new RegisterStatusResult(current, outlets);
		}, result -> {
			registerStatusRead = null;
			operationBusy = false;
			if (closed) {
				return;
			}
			RetailContext ctx = result.context();
			if (result.outlets() != null) outletChoices = result.outlets();
			registerStatusTrace.success("loaded");
			context(ctx);
			if (!ctx.registerIssue().isBlank()) {
				register(ctx.registerIssue(), outletChoices == null);
			} else {
				backFromOperation();
				payment();
			}
		}, ex -> {
			registerStatusRead = null;
			operationBusy = false;
			if (closed) {
				return;
			}
			registerStatusTrace.failure(ex, "load");
			if (!handleExpired(ex)) {
				register(registerFailure(ex), outletChoices == null);
			}
		});
	}

	private record RegisterStatusResult(RetailContext context, List<OutletChoice> outlets) {
	}

	/**
	 * Called by `canLeave`, so leaving during a status check cancels it and leaves the register
	 * screen behind with a refresh prompt.
	 */
	private void cancelRegisterStatusRead() {
		if (registerStatusRead == null) return;
		registerStatusRead.cancel(); registerStatusRead = null; operationBusy = false;
		registerStatusTrace.step("cancelled_home");
		register("Refresh register status before continuing checkout.", outletChoices == null);
	}

	/**
	 * Looks up any pending product request first and passes it to the Quick Add screen so it can
	 * resume.
	 */
	private void quickAdd() {
		if (operationActive || operationBusy || !access.quickAdd())
			return;
		operationBusy = true;
		WorkspaceUi.background(() -> commands.pending(RecoveryRecord.Kind.PRODUCT), pending -> {
			operationBusy = false;
			if (!closed)
				openDrawer("Quick Add", "Create a product and continue this sale.",
						new QuickAddScreen(this, pending), 720);
		}, ex -> {
			operationBusy = false;
			alert(ex.getMessage());
		});
	}

	/**
	 * A new product with exactly one selling option goes straight into the cart; otherwise the
	 * catalogue reload lets the option be chosen.
	 */
	void productCreated(JsonNode product) {
		if (closed) return;
		backFromOperation();List<Sale.Item> items = Sale.items(product);
		if (items.size() == 1) { add(items.get(0)); alert("Product saved and added to the sale."); }
		else alert("Product saved. Refresh the catalogue to select its selling options.");
		load(page, false);
	}

	/**
	 * Saves the draft before submitting, covers the screen with progress and submits in the
	 * background. A ReviewChanged reprices the payment screen or goes to the register screen.
	 * Other failures look for a saved pending order and show either the payment error or the
	 * recovery screen.
	 */
	void submitPayment(RetailOperations.Prepared prepared, List<RetailOperations.Payment> payments) {
		if (operationBusy)
			return;
		if (!canLeave()) {
			if (payment != null)
				payment.failed("The sale could not be saved on this computer. Free some space, then try again.");
			return;
		}
		operationBusy = true;
		if (checkoutTrace == null)
			checkoutTrace = SentryTelemetry.trace("pos_checkout");
		checkoutTrace.step("checkout:submit");
		showOperation(loadingState("Completing your sale…",
				mode() == UsageMode.OFFLINE
						? "Saving the sale, payments and stock changes on this computer."
						: "Keep this window open. We are waiting for sales-cloud.example to confirm your sale."));
		WorkspaceUi.background(() -> commands.submit(prepared, payments), command -> {
			operationBusy = false;
			checkoutTrace.success("checkout:order_created");
			confirmed(command);
		}, ex -> {
			operationBusy = false;
			if (checkoutTrace != null)
				checkoutTrace.failure(ex, "checkout:submit");
			if (handleExpired(ex)) {
				return;
			}
			if (ex instanceof RetailOperations.ReviewChanged change) {
				RetailOperations.Prepared latest = change.latest();
				context(latest.context());
				sale = latest.sale();
				save();
				payment = payment == null
						? new PaymentScreen(this, latest, this::backFromPayment)
						: payment.repriced(latest, ex.getMessage(), this::backFromPayment);
				paymentDraft = payment;
				if (!sellingContext.registerIssue().isBlank()) {
					register(sellingContext.registerIssue());
				} else {
					showOperation(payment);
				}
				return;
			}
			WorkspaceUi.background(() -> commands.pending(orderKind()), pending -> {
				if (pending == null) {
					showOperation(payment);
					payment.failed(ex.getMessage());
				} else {
					recovery(pending, ex.getMessage());
				}
			}, readError -> recovery(null, readError.getMessage()));
		});
	}

	/**
	 * Runs once at construction. No pending order shows the workspace, a completed one shows its
	 * result, and an unfinished one shows the recovery screen.
	 */
	private void recover() {
		operationBusy = true;
		showOperation(loadingState(serviceStaffMode() ? "Getting your order ready…" : "Getting your sale ready…",
				serviceStaffMode()
						? "Checking for an unfinished order on this computer."
						: "Checking for an unfinished checkout on this computer."));
		WorkspaceUi.background(() -> commands.pending(orderKind()), pending -> {
			operationBusy = false;
			if (closed)
				return;
			if (pending == null)
				backFromOperation();
			else if (pending.complete())
				confirmed(pending);
			else
				recovery(pending, "");
		}, ex -> {
			operationBusy = false;
			recovery(null, ex.getMessage());
		});
	}

	private void recovery(RecoveryRecord pending, String message) {
		if (closed)
			return;
		// The heading style comes from the saved request's pos_type, compared case-insensitively;
		// any other value gives a plain heading.
		String savedMode = pending == null ? "" : pending.payload().path("pos_type").asText("");
		Boolean diningIdentity = "dining".equalsIgnoreCase(savedMode) ? Boolean.TRUE
				: "retail".equalsIgnoreCase(savedMode) ? Boolean.FALSE : null;
		JPanel screen = empty(serviceStaffMode()
				? "Let’s check your last order" : "Let’s check your last sale",
				"The result is not confirmed on this computer. Checking again uses the same saved request. "
						+ (serviceStaffMode()
								? "Check its status before placing another order."
								: "Please do not collect payment again.") + "\n\n"
						+ message,
				false, diningIdentity);
		screen.setBorder(Theme.pad(48, 48));
		JPanel buttons = Theme.panel(new FlowLayout(FlowLayout.LEFT, 12, 0));
		// Resumes the saved request instead of submitting a new one; a failure redraws this screen
		// with the new message.
		buttons.add(WorkspaceUi.action(serviceStaffMode() ? "Check order status" : "Check sale status", "retryOrder", true, () -> {
			if (operationBusy)
				return;
			operationBusy = true;
			showOperation(empty(serviceStaffMode() ? "Checking your order…" : "Checking your sale…",
					"Recovering the original result from sales-cloud.example.", true, diningIdentity));
			WorkspaceUi.background(commands::resumeOrder, result -> {
				operationBusy = false;
				confirmed(result);
			}, ex -> {
				operationBusy = false;
				if (!handleExpired(ex))
					recovery(pending, ex.getMessage());
			});
		}));
		buttons.add(WorkspaceUi.action("Home", "recoveryHome", false, home));
		screen.add(buttons, BorderLayout.SOUTH);
		showOperation(screen);
	}

	/**
	 * Hands the checkout trace to the result screen and clears it, so the next sale starts a new
	 * trace.
	 */
	private void confirmed(RecoveryRecord command) {
		if (closed)
			return;
		if (checkoutTrace != null)
			checkoutTrace.step("receipt:available");
		paymentDraft = null;
		payment = null;
		showOperation(new SaleResultScreen(this, command, checkoutTrace));
		checkoutTrace = null;
	}

	private RecoveryRecord.Kind orderKind() {
		return RecoveryRecord.Kind.ORDER;
	}

	/**
	 * Archives the order, stores an empty draft and acknowledges the order record, in that order
	 * in one background task. Only after all three does a fresh cart replace the confirmed one.
	 */
	void nextSale(RecoveryRecord command, Consumer<String> failure) {
		if (operationBusy)
			return;
		operationBusy = true;
		WorkspaceUi.background(() -> {
			commands.archiveOrder(command);
			drafts.save(new Sale());
			commands.acknowledge(RecoveryRecord.Kind.ORDER);
			return true;
		}, ok -> {
			operationBusy = false;
			if (closed)
				return;
			sale = freshSale();
			paymentDraft = null;
			renderCart();
			backFromOperation();
			load(page, false);
		}, ex -> {
			operationBusy = false;
			failure.accept("Your sale is confirmed. " + ex.getMessage());
		});
	}

	public void tools(RetailTools tools) {
		this.tools = tools;
	}

	public void registerHistory(Runnable openHistory) {
		this.registerHistory = openHistory;
	}

	public void ownRegister(Runnable open) {
		ownRegister = open;
		updateServerRegisterAction();
	}

	/**
	 * Server mode uses this button as Home. Otherwise it builds a menu of available tools, with
	 * Dining sessions only in Dining type and tool items disabled when no tool provider is set.
	 */
	private void more(JButton source) {
		if (operationActive || operationBusy)
			return;
		if (serviceStaffMode()) { home.run(); return; }
		JPopupMenu menu = new JPopupMenu();
		menu.setName("posMoreMenu");
		if (diningPos())
			menuItem(menu, "Dining sessions", "moreDiningSessions",
					() -> showOperation(new DiningSessionsScreen(this, this::backFromOperation)));
		menuItem(menu, "Recent sales", "moreRecent", () -> {
			if (tools == null) {
				recentReceipts();
				return;
			}
			openTool("Recent sales", "Find a sale, reprint a receipt or manage an order.",
					tools.recent(this::backFromOperation), 970);
		});
		JMenuItem returns = menuItem(menu, "Returns & exchanges", "moreReturns",
				() -> openTool("Returns & exchanges", "Your current sale stays safely in place.",
						tools.returns(this::backFromOperation), 1020));
		JMenuItem quote = menuItem(menu, "Share quote", "moreQuote", () -> {
			if (sale.lines.isEmpty()) {
				alert("Add an item before creating a quote.");
				return;
			}
			try {
				openTool("Share quote", "Print or save this cart as a quotation.",
						tools.quote(commands.preview(sale.copy()), this::backFromOperation), 1040);
			} catch (Exception ex) {
				alert(ex.getMessage());
			}
		});
		JMenuItem printers = menuItem(menu, "Receipt printers", "moreReceiptPrinters",
				() -> openTool("Receipt printers", "Choose the printer used by POS receipts.",
						tools.printers(this::backFromOperation), 1040));
		if (tools == null) {
			returns.setEnabled(false);
			quote.setEnabled(false);
			printers.setEnabled(false);
			returns.setToolTipText("Available in Cloud Retail POS.");
			quote.setToolTipText("Available in Cloud Retail POS.");
			printers.setToolTipText("Printer setup is unavailable in this workspace.");
		}
		menu.show(source, Math.max(0, source.getWidth() - 250), source.getHeight() + 6);
	}

	/**
	 * Records the view so leaving can ask `canClose` and dispose it.
	 */
	private void openTool(String title, String caption, RetailTools.View view, int width) {
		toolView = view;
		openDrawer(title, caption, view.component(), width);
	}

	/**
	 * Stacks the printer view over the open tool. `restore` goes back to the original component
	 * and view. The combined view disposes both if the drawer is left through `backFromOperation`.
	 * The one-slot array lets `restore` refer to the printer view created after it.
	 */
	public void showToolPrinterSetup() {
		if (tools == null || toolView == null || operationBusy || !toolView.canClose().getAsBoolean()) return;
		RetailTools.View originalView = toolView;
		JComponent original = (JComponent) getComponent(0);
		RetailTools.View[] printer = new RetailTools.View[1];
		Runnable restore = () -> {
			if (!printer[0].canClose().getAsBoolean()) return;
			printer[0].dispose().run(); toolView = originalView; removeAll(); add(original); revalidate(); repaint();
		};
		printer[0] = tools.printers(restore);
		toolView = new RetailTools.View(printer[0].component(), printer[0].canClose(), () -> {
			printer[0].dispose().run(); originalView.dispose().run();
		});
		JPanel backdrop = Theme.panel(new BorderLayout());backdrop.add(original);
		openDrawer(backdrop, "Receipt printers", "Set up your printer, then return to this document.", printer[0].component(), 1040, this::backFromOperation);
	}

	/**
	 * Builds a touch-sized, named menu item that runs `action` when chosen and adds it to `menu`.
	 */
	private static JMenuItem menuItem(JPopupMenu menu, String title, String name, Runnable action) {
		JMenuItem item = new JMenuItem(title);
		item.setName(name);
		item.setFont(Theme.font(14, true));
		item.setPreferredSize(new Dimension(250, 46));
		item.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		item.addActionListener(e -> action.run());
		menu.add(item);
		return item;
	}

	private void recentReceipts() {
		if (operationActive || operationBusy)
			return;
		showOperation(new ReceiptHistoryScreen(this, this::backFromOperation));
	}

	void showSavedReceipt(RecoveryRecord command) {
		showOperation(new SaleResultScreen(this, command, true));
	}

	ReceiptOutput.Prepared prepareDiningReceipt(JsonNode session) throws Exception {
		return receipts.prepareDining(session);
	}

	/**
	 * Opens the customer drawer over the payment screen, and cancelling returns to it. A chosen
	 * customer resets payment terms and details and reopens checkout.
	 */
	void chooseCheckoutCustomer() {
		if (operationBusy) return;
		PaymentScreen previous = payment;
		if (previous != null && previous.hasPayments()
				&& JOptionPane.showConfirmDialog(this, "Changing customer will clear the selected payments. Continue?",
						"Change customer", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
		Runnable cancel = () -> { if (!operationBusy) showOperation(previous); };
		openDrawer(previous, "Customer", "Choose who this sale belongs to.",
				new CustomerScreen(this, sale.customerId, id -> {
					sale.customerId = id;
					sale.paymentOption = sale.serviceStaffCheckout() ? "credit" : "instant";
					sale.paymentStatusChosen = sale.serviceStaffCheckout();
					sale.checkoutDetails = CheckoutDetails.EMPTY;
					paymentDraft = null;
					changed(); acknowledgeDiningStart(); backFromOperation(); payment();
				}, cancel), 780, cancel);
	}

	/**
	 * Keeps the current payment screen as the draft so `payment()` can reuse it when the new
	 * preview matches, or reprice it.
	 */
	void checkoutExtras() {
		if (operationBusy || payment == null) return;
		PaymentScreen previous = payment;
		if (previous.hasPayments()
				&& JOptionPane.showConfirmDialog(this,
						"Changing delivery or rewards will recalculate the balance and require fresh payment confirmation. Continue?",
						"Update sale details", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
		Runnable cancel = () -> { if (!operationBusy) showOperation(previous); };
		openDrawer(previous, "Delivery & extras", "Optional details for this customer’s sale.",
				new CheckoutDetailsEditor(this, sale, details -> {
					sale.checkoutDetails = details;
					paymentDraft = previous; save(); backFromOperation(); payment();
				}, cancel), 760, cancel);
	}

	/**
	 * Removes fulfilment and reprices at once. If the preview fails, the details are restored from
	 * the payment screen's copy of the sale.
	 */
	void removeCheckoutFulfilment() {
		if (operationBusy || payment == null || "none".equals(sale.checkoutDetails.fulfillmentKind())) return;
		PaymentScreen previous = payment;
		if (previous.hasPayments()
				&& JOptionPane.showConfirmDialog(this,
						"Removing delivery or pickup recalculates the total and requires fresh payment confirmation. Continue?",
						"Remove fulfilment", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
		sale.checkoutDetails = sale.checkoutDetails.withoutFulfilment();
		paymentDraft = previous; save();
		try {
			RetailOperations.Prepared prepared = commands.preview(sale.copy());
			context(prepared.context()); sale = prepared.sale();
			payment = previous.repriced(prepared,
					"Delivery or pickup was removed. Review the updated total and confirm payment again.",
					this::backFromPayment);
			paymentDraft = payment; showOperation(payment);
		} catch (Exception ex) {
			sale.checkoutDetails = previous.saleCopy().checkoutDetails;
			if (!handleExpired(ex)) alert(ex.getMessage());
		}
	}

	void checkoutTermsChanged(String option) {
		sale.paymentOption = option;
		// A blank option counts as not chosen.
		sale.paymentStatusChosen = !option.isBlank();
		save();
	}

	boolean draftSaved() { return !draftWriteFailed; }

	/**
	 * Server mode keeps the locked staff on the sale; the session and table are always cleared.
	 */
	void clearServiceStaffSelection() {
		sale.serviceStaff = serviceStaffMode() ? lockedStaff.deepCopy() : null;
		sale.diningSession = null;
		sale.diningTable = null;
	}

	/**
	 * In server mode a different or missing staff member is refused, so the locked identity cannot
	 * be replaced.
	 */
	void setServiceStaffSelection(JsonNode staff, JsonNode session, JsonNode table) {
		if (serviceStaffMode() && (staff == null
				|| !lockedStaff.path("id").asText().equals(staff.path("id").asText()))) {
			throw new IllegalArgumentException("Your server identity cannot be changed.");
		}
		sale.serviceStaff = staff == null ? null : staff.deepCopy();
		sale.diningSession = session == null ? null : session.deepCopy();
		sale.diningTable = table == null ? null : table.deepCopy();
	}

	/**
	 * Runs only once a session is selected and the draft is saved; a failure only adds a note,
	 * because the selection is already stored.
	 */
	private void acknowledgeDiningStart() {
		if (sale.diningSession == null || !draftSaved()) return;
		String selectedSessionId = sale.diningSession.path("id").asText();
		WorkspaceUi.background(() -> { commands.acknowledgeDiningSessionStart(selectedSessionId); return true; },
				ok -> {}, ex -> alert(
						"Your table selection was saved. We couldn't finish checking the earlier session start. "
								+ ex.getMessage()));
	}

	/**
	 * Server mode goes to table assignment. Otherwise a chosen customer resets payment terms and
	 * details, saves and returns to the cart.
	 */
	private void chooseCustomer() {
		if (operationActive || operationBusy) return;
		if (serviceStaffMode()) { chooseDiningAssignment(); return; }
		openDrawer("Customer", "Choose who this sale belongs to.",
				new CustomerScreen(this, sale.customerId, id -> {
					sale.customerId = id;
					sale.paymentOption = sale.serviceStaffCheckout() ? "credit" : "instant";
					sale.paymentStatusChosen = sale.serviceStaffCheckout();
					sale.checkoutDetails = CheckoutDetails.EMPTY;
					changed(); acknowledgeDiningStart(); backFromOperation();
					alert(sale.serviceStaffCheckout() ? "Service staff selected."
							: id.isBlank() ? "Guest selected." : "Customer selected.");
				}, this::backFromOperation), 780);
	}

	/**
	 * All screen feedback uses the status line in the warning colour; the tooltip shows the full
	 * text if it is cut off.
	 */
	private void alert(String message) {
		status.setForeground(Theme.color(ColorToken.WARNING));
		status.setText(message);
		status.setToolTipText(message);
	}

	JComponent storeControl() {
		return Theme.label(store.name(), 13, Theme.MUTED, false);
	}

	/**
	 * Switching stores also needs no recorded payments and no open Quick Add or customer form that
	 * objects.
	 */
	public boolean canSwitchStore() {
		if (!canLeave())
			return false;
		if (paymentDraft != null && paymentDraft.hasPayments()) {
			JOptionPane.showMessageDialog(this,
					"Finish this sale, or remove its recorded payments before changing stores or signing out.\n"
							+ "Your payment entries are still available in Retail POS.",
					"Finish the payment first", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		return canLeaveForms(this);
	}

	/**
	 * Searches nested containers depth-first and stops at the first form that refuses.
	 */
	private static boolean canLeaveForms(Container container) {
		for (Component child : container.getComponents()) {
			if (child instanceof QuickAddScreen quick && !quick.canLeaveStore())
				return false;
			if (child instanceof CustomerScreen customer && !customer.canLeaveStore())
				return false;
			if (child instanceof Container nested && !canLeaveForms(nested))
				return false;
		}
		return true;
	}

	/**
	 * Cancels any register-status read first, then refuses while busy or while a tool objects, and
	 * retries a failed draft save before answering.
	 */
	public boolean canLeave() {
		cancelRegisterStatusRead();
		if (operationBusy || toolView != null && !toolView.canClose().getAsBoolean())
			return false;
		if (draftWriteFailed)
			save();
		return !draftWriteFailed;
	}

	/**
	 * Cancels pending reads, disposes any tool and marks the screen closed. Raising the catalogue
	 * ticket drops any product or image callback still outstanding.
	 */
	@Override
	public void close() {
		if (registerStatusRead != null) { registerStatusRead.cancel(); registerStatusRead = null; }
		if (toolView != null) {
			toolView.dispose().run();
			toolView = null;
		}
		closed = true;
		request++;
		debounce.stop();
		images.close();
		cartSound.close();
	}

}
