/*
 * Runs a Swing point-of-sale workspace. A searchable, paged, category-filtered product grid sits
 * beside a cart with totals and a checkout button, and the register gate, payment, recovery and
 * result screens take the workspace's place as this panel's single child. Each cart edit goes
 * through changed(), which saves the draft and re-renders, while updatePay() combines the
 * readiness flags into whether checkout is allowed. Background calls carry ticket counters so
 * stale results are dropped, and operationBusy/operationActive gate most actions. A non-null
 * locked staff record switches to server ordering, which forces dining and replaces payment with
 * an order review. The constructor ends in recover(), which checks for an unfinished order before
 * the workspace appears.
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
import com.alnomex.desktop.features.retail.model.OutletChoice;
import com.alnomex.desktop.features.retail.model.PosType;
import com.alnomex.desktop.features.retail.model.RetailContext;
import com.alnomex.desktop.features.retail.model.Sale;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.identity.MerchantDiningAccess;
import com.alnomex.desktop.observability.SentryTelemetry;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.format.Money;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LocalizedFormats;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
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
 * Closing marks the screen closed. The background callbacks below check that flag and return
 * early, so results that arrive after close() leave the UI untouched.
 */
public final class PosScreen extends JPanel implements AutoCloseable {
	/**
	 * Prepended by every ui(...) call, so ui("pause") looks up the key retail.posScreen.pause.
	 */
	private static final String PREFIX = "retail.posScreen.";

	/**
	 * store and access are replaced by context() whenever a fresh RetailContext arrives, so later
	 * reads see the most recent context rather than the one given to the constructor.
	 */
	StoreProfile store;
	private RetailContext sellingContext;
	private List<OutletChoice> outletChoices;
	AccessPolicy access;
	final RetailOperations commands;
	final ReceiptOutput receipts;
	final Runnable printerSetup;
	/**
	 * Set while a background step or a commit is running. Cart buttons, shortcuts, menus and
	 * checkout return early while it is true, and the callbacks that set it clear it again on both
	 * success and failure.
	 */
	private boolean operationBusy;
	/**
	 * True while a screen other than the workspace (drawer, payment, register gate, result) is
	 * shown in its place. showOperation and openDrawer set it; backFromOperation and
	 * backFromPayment clear it.
	 */
	private boolean operationActive;
	/**
	 * Cancelable read behind a register status refresh. canLeave() and close() cancel it, and its
	 * callbacks null it when they finish.
	 */
	private WorkspaceUi.ReadTask registerStatusRead;
	private SentryTelemetry.Trace registerStatusTrace;
	/**
	 * Called with a failed request's exception. A true result means the failure was treated as an
	 * expired session, and callers then skip their own alert or retry screen.
	 */
	private final Function<Exception, Boolean> expired;
	private final SaleDrafts drafts;
	private final ProductImages images;
	private final CartAddSound cartSound;
	private final Runnable home;

	/**
	 * Thrown when the locked server identity would change. The exception message is the English
	 * rendering, while uiText() returns the localizable text for LocalizedProblem handling.
	 */
	private static final class Validation extends IllegalArgumentException implements LocalizedProblem {
		private final UiText text;

		Validation(UiText text) {
			super(text.render(Locale.ENGLISH));
			this.text = text;
		}

		@Override
		public UiText uiText() {
			return text;
		}
	}

	private final JPanel storeIdentity = Theme.panel(new BorderLayout(0, 4));
	/**
	 * The cart being edited. It is reassigned on pause, retrieve, repricing and reverting, so
	 * lambdas read the field when they run; cart row buttons capture a row index and apply it to
	 * whatever sale holds at click time.
	 */
	private Sale sale;
	private final JTextField search = new JTextField();
	private final JPanel catalogue = Theme.panel(new BorderLayout());
	private final JPanel cartLines = Theme.column();
	private final JPanel body = Theme.panel(new BorderLayout(20, 0));
	private final JPanel products = Theme.panel(new BorderLayout(0, 15));
	private final JPanel cart = Theme.panel(new BorderLayout(0, 8));
	private final JLabel status = LocalizedText.text(Theme.label("", 12, Theme.MUTED, false),
			ui("connectingToYourSellingCatalogue"));
	private final JLabel cartCount = LocalizedText.text(Theme.label("", 12, Theme.MUTED, false), ui("0Items"));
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
	private final Timer debounce;
	private JPanel workspace;
	private JPanel bottomBar;
	private JPanel cartTop;
	private JPanel totals;
	private JPanel rowsHolder;
	private JPanel discountRow;
	private JPanel vatRow;
	private final JLabel vatCaption = LocalizedText.label(PREFIX + "vat", 13,
			Theme.color(ColorToken.POS_SUMMARY_TEXT), false);
	private JScrollPane rowsScroll;
	private Runnable registerHistory;
	private Runnable ownRegister;
	private RetailOperations.ServerRegisterState serverRegisterState;
	private boolean serverRegisterLoading;
	private boolean serverRegisterExplicit;
	/**
	 * Incremented for every server register status load. A callback whose ticket no longer matches
	 * belongs to an older request and is ignored.
	 */
	private int serverRegisterRequest;
	private JButton serverRegisterAction;
	private JPanel productPagination;
	private JPanel bottomActions;
	private JPanel cartActions;
	private final JButton customerButton = RetailUiTheme.control(LocalizedText.action(ui("guest"),
			"chooseCustomer", false, this::chooseCustomer));
	/**
	 * Holds what was typed in the server register opening form, so rebuilding the gate after an
	 * error keeps the inputs. It is replaced with an empty draft after a successful open.
	 */
	private ServiceStaffRegisterOpeningPanel.Draft serverOpeningDraft = new ServiceStaffRegisterOpeningPanel.Draft();
	private RetailTools tools;
	private RetailTools.View toolView;
	private PaymentScreen payment;
	/**
	 * payment is the payment screen on display. paymentDraft outlives leaving checkout, so
	 * recorded payment choices can be reused when the next preview still matches; it is cleared
	 * whenever the cart changes.
	 */
	private PaymentScreen paymentDraft;
	private final PosCategoryStrip categoryFilter = new PosCategoryStrip(this::selectCategory);
	private final JLabel categoryMessage = Theme.label("", 11, Theme.MUTED, false);
	/**
	 * Currently selected category id, starting empty. load() sends it with each product request
	 * except scans, which send an empty id instead.
	 */
	private String categoryId = "";
	private boolean categoryLoading;
	private int categoryRequest;
	/**
	 * Product load ticket. It also rises on every search keystroke and on close, so a product
	 * response from an earlier scope is discarded.
	 */
	private int request;
	/**
	 * Zero-based page index and page count from the last successful load; the previous and next
	 * buttons are enabled from these.
	 */
	private int page;
	private int pages = 1;
	private boolean closed;
	private boolean compact;
	private boolean showCart;
	/**
	 * Set when the last draft write failed. Checkout is disabled and leaving is refused until a
	 * later save succeeds.
	 */
	private boolean draftWriteFailed;
	/**
	 * catalogueReady becomes true after a product page loads and false after a failed load;
	 * checkoutReady is set by initializeCheckout and loadRetrievedCustomer. Both must be true for
	 * checkout and for a queued POS type switch.
	 */
	private boolean catalogueReady;
	private boolean checkoutReady;
	/**
	 * Copied from the selling context. Totals include VAT only when applyVat is true, and then
	 * checkout also needs a valid rate.
	 */
	private BigDecimal vatRate;
	private boolean applyVat;
	/**
	 * Telemetry trace covering cart changes through to the receipt. It is created lazily by
	 * changed(), payment() or submitPayment() and handed off in confirmed().
	 */
	private SentryTelemetry.Trace checkoutTrace;
	private final PosTypePreference posTypePreference;
	private PosType posType;
	/**
	 * POS type waiting to be verified and applied. While it is non-null checkout stays disabled,
	 * and updatePay() runs the switch once the catalogue and checkout are ready.
	 */
	private PosType requestedPosType;
	/**
	 * Keeps updatePay() from queuing the deferred switch more than once.
	 */
	private boolean posTypeEntryScheduled;
	/**
	 * True when the active type came from a restored draft, or is being re-checked, and the server
	 * has not yet confirmed it; blocks checkout.
	 */
	private boolean posTypeEntryUnverified;
	private final JsonNode lockedStaff;
	/**
	 * Set by registerContextChanged() before the refreshed context arrives, and cleared by
	 * context(). While true, registerIssue() reports a refresh-required message.
	 */
	private boolean registerContextUnverified;

	/**
	 * Server ordering mode is fixed at construction by whether a locked staff record was passed
	 * in.
	 */
	boolean serviceStaffMode() {
		return lockedStaff != null;
	}

	/**
	 * Returns a deep copy, so callers cannot change the stored staff record.
	 */
	JsonNode lockedStaff() {
		return lockedStaff == null ? null : lockedStaff.deepCopy();
	}

	/**
	 * Uses an in-memory POS type preference and no locked staff.
	 */
	public PosScreen(RetailOperations commands, RetailContext context, String actor, SaleDrafts drafts,
			AssetSource assets, ReceiptOutput receipts, Runnable printerSetup, Runnable home,
			Function<Exception, Boolean> expired) {
		this(commands, context, actor, drafts, assets, receipts, printerSetup, home, expired,
				PosTypePreference.memory());
	}

	/**
	 * No locked staff, which gives the regular cashier workspace.
	 */
	public PosScreen(RetailOperations commands, RetailContext context, String actor, SaleDrafts drafts,
			AssetSource assets, ReceiptOutput receipts, Runnable printerSetup, Runnable home,
			Function<Exception, Boolean> expired, PosTypePreference preference) {
		this(commands, context, actor, drafts, assets, receipts, printerSetup, home, expired, preference, null);
	}

	public PosScreen(RetailOperations commands, RetailContext context, String actor, SaleDrafts drafts,
			AssetSource assets, ReceiptOutput receipts, Runnable printerSetup, Runnable home,
			Function<Exception, Boolean> expired, PosTypePreference preference, JsonNode lockedStaff) {
		super(new BorderLayout());
		// Copied first, because the calls that follow read this field; serviceStaffMode() holds
		// from here on.
		this.lockedStaff = lockedStaff == null ? null : lockedStaff.deepCopy();
		this.commands = commands;
		this.posTypePreference = preference == null ? PosTypePreference.memory() : preference;
		// Server ordering is always dining. Otherwise the remembered preference picks the starting
		// type.
		this.posType = this.lockedStaff != null ? PosType.DINING : this.posTypePreference.load();
		this.store = context.store();
		this.access = context.access();
		this.expired = expired;
		this.home = home;
		this.receipts = receipts;
		this.printerSetup = printerSetup;
		this.drafts = drafts;
		this.images = new ProductImages(assets);
		// Runs before renderCart(), which needs vatRate and applyVat from the context.
		context(context);
		setBackground(Theme.BG);
		// Restores the current draft if there is one, otherwise starts an empty sale.
		sale = drafts.state().current() == null ? new Sale() : drafts.state().current().sale();
		// A restored cashier draft saved under another POS type overrides the preference:
		// preference RETAIL with a DINING draft gives DINING. The type is marked unverified and
		// queued in requestedPosType, so updatePay() later re-checks it with the server before
		// checkout is allowed.
		if (!serviceStaffMode() && drafts.state().current() != null
				&& drafts.state().current().posType() != null && sale.posType != posType) {
			posType = sale.posType;
			posTypeEntryUnverified = true;
			requestedPosType = posType;
		}
		sale.posType = posType;
		PosIdentity.context(this, diningPos());
		// Only an empty sale gets the server's identity and credit terms stamped on here. A
		// restored cart with lines keeps its own values.
		if (serviceStaffMode() && sale.lines.isEmpty()) lockStaff(sale);
		workspace = Theme.panel(new BorderLayout(0, 0));

		JPanel header = new JPanel(new BorderLayout(16, 0));
		header.setName("posHeader");
		header.setBackground(Theme.color(ColorToken.CARD));
		header.setBorder(Theme.pad(3, 16));
		JPanel left = Theme.panel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		// Home is followed only when canLeave() agrees. canLeave() refuses while busy or when the
		// draft cannot be saved.
		JButton back = RetailUiTheme.control(LocalizedText.action(ui("home.ba59446b"), "home", false, () -> {
			if (canLeave()) home.run();
		}));
		back.setMargin(new Insets(4, 10, 4, 10));
		back.setPreferredSize(new Dimension(back.getPreferredSize().width, 44));
		left.add(back);
		left.add(new JLabel(Branding.logo(26, true)));
		posTypeSwitch = LocalizedText.action(posTypeText(posType), "posTypeSwitch", false, this::showPosTypeMenu);
		// Uses a supplier rather than fixed text, so the label follows posType after switches and
		// language changes. The arrow marks the button as a menu.
		LocalizedText.text(posTypeSwitch, () -> posTypeText(posType).render() + " ▾");
		posTypeSwitch.setMargin(new Insets(4, 10, 4, 10));
		PosIdentity.control(posTypeSwitch, diningPos());
		posTypeSwitch.setPreferredSize(new Dimension(
				Math.max(170, posTypeSwitch.getPreferredSize().width), 44));
		left.add(posTypeSwitch);
		header.add(left, BorderLayout.WEST);
		// Server ordering disables type switching, renames the header controls, and rebuilds the
		// left side with the logo, a server badge and a register status button in place of Home.
		if (serviceStaffMode()) {
			posTypeSwitch.setEnabled(false);
			LocalizedText.text(posTypeSwitch, ui("serverOrdering"));
			LocalizedText.text(customerButton, ui("chooseTableSession"));
			left.removeAll();
			left.add(new JLabel(Branding.logo(26, true)));
			left.add(PosIdentity.badge(true));
			serverRegisterAction = RetailUiTheme.control(LocalizedText.action(ui("checkingRegister"),
				"serverRegisterAction", false, this::openServerRegister));
			LocalizedText.bind(serverRegisterAction, "server-register", this::updateServerRegisterPresentation);
			left.add(serverRegisterAction);
			products.setLayout(new BorderLayout(0, 4));
		}
		storeIdentity.add(Theme.label(store.name(), 13, Theme.INK, true), BorderLayout.NORTH);
		storeIdentity.add(Theme.label(actor, 10, Theme.MUTED, false), BorderLayout.SOUTH);
		header.add(storeIdentity, BorderLayout.EAST);
		workspace.add(header, BorderLayout.NORTH);
		body.setBorder(new EmptyBorder(16, 20, 14, 20));

		JPanel tools = Theme.panel(new BorderLayout(10, 0));
		search.setName("posSearch");
		LocalizedText.placeholder(search, PREFIX + "scanABarcodeOrSearchProducts");
		search.putClientProperty("JTextField.leadingIcon", new Theme.Glyph("search", 19, Theme.MUTED));
		search.putClientProperty("JTextField.showClearButton", true);
		search.setPreferredSize(new Dimension(300, serviceStaffMode() ? 44 : 50));
		tools.add(search);
		JPanel toolActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		if (access.quickAdd()) toolActions.add(RetailUiTheme.control(LocalizedText.action(ui("quickAdd"),
			"quickAdd", false, this::quickAdd)));
		// Refresh reloads the current product page, re-runs checkout setup and categories, reloads
		// server register state, and re-queues verification of an unconfirmed POS type.
		toolActions.add(RetailUiTheme.control(LocalizedText.action(ui("refresh"), "refreshPos", false, () -> {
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
		categoryFilter.setPreferredSize(new Dimension(400, serviceStaffMode() ? 58 : 58));
		categories.add(categoryFilter);
		categories.add(categoryMessage, BorderLayout.SOUTH);
		catalogueTop.add(categories, BorderLayout.SOUTH);
		// Started only once the category strip exists, because its callback may reload the product
		// page.
		categoriesChanged();
		products.add(catalogueTop, BorderLayout.NORTH);
		products.add(catalogue);
		JPanel productFooter = Theme.panel(new BorderLayout(6, 0));
		productFooter.add(status);
		JPanel pagination = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		productPagination = pagination;
		// The paging buttons call load with the neighbouring page. They stay disabled until a
		// response shows that page exists.
		previous = RetailUiTheme.control(WorkspaceUi.action("←", "posPrevious", false, () -> load(page - 1, false)));
		LocalizedText.tooltip(previous, PREFIX + "previousProducts");
		next = RetailUiTheme.control(WorkspaceUi.action("→", "posNext", false, () -> load(page + 1, false)));
		LocalizedText.tooltip(next, PREFIX + "nextProducts");
		pagination.add(previous);
		pagination.add(next);
		productFooter.add(pagination, BorderLayout.EAST);
		products.add(productFooter, BorderLayout.SOUTH);

		cart.setOpaque(true);
		cart.setBackground(Theme.color(ColorToken.CARD));
		cart.setBorder(new EmptyBorder(8, 12, 2, 12));
		cartTop = Theme.column();
		JPanel cartTitle = Theme.panel(new BorderLayout(8, 0));
		cartTitle.add(LocalizedText.text(Theme.label("", 17, Theme.INK, true), () -> cartHeadingText().render()));
		cartActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		JButton pause = RetailUiTheme.control(LocalizedText.action(ui("pause"), "pauseSale", false, this::pause));
		pause.setMargin(new Insets(4, 8, 4, 8));
		pause.setPreferredSize(new Dimension(72, 44));
		cartActions.add(pause);
		retrieve = RetailUiTheme.control(LocalizedText.action(ui("retrieve"), "retrieveSale", false, this::retrieve));
		retrieve.setMargin(new Insets(4, 8, 4, 8));
		retrieve.setPreferredSize(new Dimension(120, 44));
		cartActions.add(retrieve);
		// Created with a no-op action so that the real listener, added next, can pass the button
		// itself as the popup anchor.
		JButton more = RetailUiTheme.control(LocalizedText.action(ui(serviceStaffMode() ? "home" : "more"),
			"posMore", false, () -> {}));
		more.setMargin(new Insets(4, 8, 4, 8));
		more.setPreferredSize(new Dimension(92, 44));
		more.addActionListener(event -> more(more));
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
		// The discount button exists only with discount access, and editDiscount checks that
		// access again.
		if (access.discount()) {
			JButton discountAction = RetailUiTheme.summarySecondary(LocalizedText.action(ui("discount"),
					"saleDiscount", false, this::editDiscount));
			discountAction.setPreferredSize(new Dimension(112, 44));
			calculation.add(discountAction, BorderLayout.EAST);
		}
		Theme.add(totals, calculation);
		// renderCart() hides this row unless the discount is positive, and hides the VAT row when
		// VAT is not applied.
		discountRow = summaryRow(ui("discount"), discount);
		Theme.add(totals, discountRow);
		vatRow = Theme.panel(new BorderLayout(10, 0));
		vatRow.add(vatCaption);
		vatRow.add(vat, BorderLayout.EAST);
		Theme.add(totals, vatRow);
		Theme.gap(totals, 6);
		JPanel totalRow = summaryRow(ui("total"), total);
		Theme.add(totals, totalRow);
		Theme.gap(totals, 6);
		// Checkout is enabled and disabled only through updatePay().
		pay = RetailUiTheme.summaryPrimary(LocalizedText.action(ui("checkout"), "pay", true, this::payment));
		LocalizedText.tooltip(pay, PREFIX + "checkoutF2");
		pay.setMaximumSize(new Dimension(Integer.MAX_VALUE, serviceStaffMode() ? 48 : 48));
		pay.setPreferredSize(new Dimension(320, serviceStaffMode() ? 48 : 48));
		Theme.add(totals, pay);
		cart.add(totals, BorderLayout.SOUTH);

		body.add(products);
		body.add(cart, BorderLayout.EAST);
		workspace.add(body);

		bottomBar = Theme.panel(new BorderLayout());
		bottomBar.setBorder(new EmptyBorder(0, 20, 4, 20));
		// Hint line shown in compact layout. It uses the macOS search hint when os.name starts
		// with mac and the Ctrl one otherwise, and the checkout hint names review instead of pay
		// in server mode.
		bottomBar.add(LocalizedText.text(Theme.label("", 11, Theme.MUTED, false),
				ui("f4PauseF6RetrieveSearch", java.util.Map.of(
						"value1", ui(serviceStaffMode() ? "f2Review" : "f2Pay"), "value2", ui(
								System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT)
										.startsWith("mac") ? "f" : "ctrlF")))));
		// Switches between the product view and the cart view in compact layout.
		compactSwitch = LocalizedText.action(ui("viewSale"), "compactSale", true, () -> {
			showCart = !showCart;
			layoutWorkspace();
		});
		compactSwitch.putClientProperty("FlatLaf.style", "background: "
				+ Theme.style(ColorToken.ACTION_PRIMARY) + "; foreground: "
				+ Theme.style(ColorToken.ACTION_ON_PRIMARY) + "; hoverBackground: "
				+ Theme.style(ColorToken.ACTION_PRIMARY_HOVER) + "; pressedBackground: "
				+ Theme.style(ColorToken.ACTION_PRIMARY_PRESSED) + "; focusedBackground: "
				+ Theme.style(ColorToken.ACTION_PRIMARY) + "; focusedForeground: "
				+ Theme.style(ColorToken.ACTION_ON_PRIMARY));
		bottomActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		bottomActions.add(compactSwitch);
		bottomBar.add(bottomActions, BorderLayout.EAST);
		workspace.add(bottomBar, BorderLayout.SOUTH);
		// These labels show money figures, so suppliers recompute them from the current totals
		// whenever LocalizedText re-renders.
		LocalizedText.text(pay, () -> payText().render());
		LocalizedText.text(subtotal, () -> subtotalText().render());
		LocalizedText.text(cartCount, () -> cartCountText().render());
		LocalizedText.text(compactSwitch, () -> compactText().render());
		add(workspace);

		// Typing reloads page 0 300 ms after the last keystroke. restart() in the listener pushes
		// the deadline back on each change.
		debounce = new Timer(300, event -> load(0, false));
		debounce.setRepeats(false);
		search.getDocument().addDocumentListener(new DocumentListener() {
			private void change() {
				// Bumping request at once makes any product response already in flight stale.
				// Paging stays disabled until the new results arrive.
				request++;
				previous.setEnabled(false);
				next.setEnabled(false);
				debounce.restart();
			}

			public void insertUpdate(DocumentEvent event) {
				change();
			}

			public void removeUpdate(DocumentEvent event) {
				change();
			}

			public void changedUpdate(DocumentEvent event) {
				change();
			}
		});
		// Enter, as sent by a barcode scanner, cancels the pending debounce and loads page 0 in
		// scan mode, which may add an exact match directly.
		search.addActionListener(event -> {
			debounce.stop();
			load(0, true);
		});
		// These shortcuts call the same methods as the buttons, so the same busy and readiness
		// guards apply.
		WorkspaceUi.shortcut(workspace, "F2", "pay", this::payment);
		WorkspaceUi.shortcut(workspace, "F4", "pause", this::pause);
		WorkspaceUi.shortcut(workspace, "F6", "retrieve", this::retrieve);
		WorkspaceUi.shortcut(workspace, "control F", "search", this::focusSearch);
		WorkspaceUi.shortcut(workspace, "meta F", "searchMac", this::focusSearch);
		WorkspaceUi.shortcut(workspace, "control N", "quickAdd", () -> {
			if (access.quickAdd()) quickAdd();
		});
		// On macOS, Cmd+N is also mapped to the quickAdd action key registered just above.
		if (System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).startsWith("mac")) {
			workspace.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
					KeyStroke.getKeyStroke("meta N"), "quickAdd");
		}
		// Compact mode and cart width depend on the panel size, so layout is recomputed on every
		// resize.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent event) {
				layoutWorkspace();
			}
		});
		// Startup order: render the restored cart, start the catalogue load and checkout setup,
		// check the server register, and warm receipt output in the background with results
		// ignored. recover() runs last and puts a loading screen in place of the workspace until
		// the pending-order check decides what to show.
		renderCart();
		load(0, false);
		initializeCheckout();
		if (serviceStaffMode()) loadServerRegister(false);
		WorkspaceUi.background(() -> {
			receipts.warm();
			return true;
		}, ignored -> {}, ignored -> {});
		cartSound = new CartAddSound();
		recover();
	}

	/**
	 * Caption on the left, value right-aligned.
	 */
	private JPanel summaryRow(UiText label, JLabel value) {
		JPanel row = Theme.panel(new BorderLayout(10, 0));
		row.add(LocalizedText.text(Theme.label("", 13, Theme.color(ColorToken.POS_SUMMARY_TEXT), false), label));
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
	 * New empty sale for the current POS type. In server mode it is also stamped with the locked
	 * staff identity and credit terms.
	 */
	private Sale freshSale() {
		Sale fresh = new Sale();
		fresh.posType = posType;
		if (serviceStaffMode()) lockStaff(fresh);
		return fresh;
	}

	/**
	 * Turns a sale into a server order: dining type, the server as both service staff and customer
	 * id, credit payment marked as chosen, and no checkout extras. Callers reach it only when
	 * lockedStaff is non-null.
	 */
	private void lockStaff(Sale target) {
		target.posType = PosType.DINING;
		target.serviceStaff = lockedStaff.deepCopy();
		target.customerId = lockedStaff.path("id").asText();
		target.paymentOption = "credit";
		target.paymentStatusChosen = true;
		target.checkoutDetails = com.alnomex.desktop.features.retail.model.CheckoutDetails.EMPTY;
	}

	/**
	 * Offers one item that switches to the other type. The menu does not open in server mode or
	 * while another screen is shown or work is busy.
	 */
	private void showPosTypeMenu() {
		if (serviceStaffMode() || operationActive || operationBusy) return;
		JPopupMenu menu = new JPopupMenu();
		menu.setName("posTypeMenu");
		PosType target = posType == PosType.RETAIL ? PosType.DINING : PosType.RETAIL;
		JMenuItem item = menuItem(menu, ui("switchTo", java.util.Map.of("value1",
				posTypeText(target))), "switchPosType", () -> switchPosType(target));
		LocalizedText.tooltip(item, PREFIX + (target == PosType.DINING
				? "useTheSameCartWithDiningSessionsAndTables"
				: "useTheSameCartWithStandardRetailCheckout"));
		menu.show(posTypeSwitch, 0, posTypeSwitch.getHeight() + 4);
	}

	/**
	 * Only records the request. updatePay() disables checkout and schedules the actual switch once
	 * the screen is idle and ready.
	 */
	public void selectPosType(PosType target) {
		if (closed || serviceStaffMode()) return;
		requestedPosType = target;
		updatePay();
	}

	/**
	 * Dining needs dining checkout access as judged by MerchantDiningAccess; retail needs retail
	 * access.
	 */
	private boolean canUseType(PosType target) {
		return target == PosType.DINING ? MerchantDiningAccess.checkout(access) : access.retail();
	}

	private void switchPosType(PosType target) {
		switchPosType(target, true);
	}

	/**
	 * With confirmCartTransfer set, the user is asked first when the type really changes, and the
	 * warning adds a line when recorded payments exist. A target equal to the current type only
	 * re-verifies it. The server check runs in the background with checkout disabled. On success
	 * the returned context is adopted and either the flag is cleared or the switch applied; on
	 * failure the cart is untouched and an alert shows unless the session expired.
	 */
	private void switchPosType(PosType target, boolean confirmCartTransfer) {
		if (target == null || operationActive || operationBusy) return;
		UiText impact = ui(target == PosType.DINING
				? "yourCartAndDeliveryDetailsStayDiningCheckoutWillRequire"
				: "yourCartAndValidCheckoutDetailsStayTheSelectedDining");
		String warning = impact.render() + (paymentDraft != null && paymentDraft.hasPayments()
				? ui("yourRecordedPaymentSelectionsWillBeCleared").render() : "");
		if (confirmCartTransfer && target != posType && JOptionPane.showConfirmDialog(this, warning,
				ui("switchTo", java.util.Map.of("value1", posTypeText(target))).render(),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) return;
		// Re-checking the current type keeps checkout blocked until the server confirms it.
		if (target == posType) posTypeEntryUnverified = true;
		operationBusy = true;
		updatePay();
		WorkspaceUi.background(() -> commands.checkPosType(target, sellingContext), checked -> {
			operationBusy = false;
			if (closed) return;
			context(checked);
			if (target == posType) {
				posTypeEntryUnverified = false;
				renderCart();
			} else applyPosType(target);
		}, error -> {
			operationBusy = false;
			if (closed) return;
			updatePay();
			if (!expired.apply(error)) alert(error.getMessage() == null
					? ui("thePosTypeCouldNotBeCheckedYourCartWas") : problem(error));
		});
	}

	/**
	 * The preference is written first, and if that fails nothing changes. Otherwise the sale keeps
	 * its lines but drops state that does not fit: retail loses the dining session and table, and
	 * dining resets the customer to guest with instant, unchosen payment unless it is a service
	 * staff checkout. The payment draft is discarded and the draft saved before the screen is
	 * repainted.
	 */
	private void applyPosType(PosType target) {
		try {
			posTypePreference.save(target);
		} catch (IOException ignored) {
			updatePay();
			alert(ui("posTypeCouldNotBeSavedOnThisComputerTry"));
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
		LocalizedText.text(posTypeSwitch, () -> posTypeText(posType).render() + " ▾");
		PosIdentity.context(this, diningPos());
		PosIdentity.control(posTypeSwitch, diningPos());
		renderCart();
		alert(ui("isActiveYourCartWasKept", java.util.Map.of("value1", posTypeText(posType))));
	}

	/**
	 * In compact layout showing the cart, it switches back to products first. Focus is requested
	 * later so it lands after the layout change.
	 */
	public void focusSearch() {
		if (operationActive) return;
		if (compact && showCart) {
			showCart = false;
			layoutWorkspace();
		}
		SwingUtilities.invokeLater(search::requestFocusInWindow);
	}

	public void refreshCatalogue() {
		if (!closed && !operationActive) {
			load(page, false);
		}
	}

	/**
	 * Checked in priority order: an unverified context asks for a refresh, then a server register
	 * that cannot sell gives its detail, then the context's own issue. A blank result means
	 * selling may continue. The refresh text is the same English literal that registerProblem()
	 * maps to a key.
	 */
	private String registerIssue() {
		return registerContextUnverified
				? "Refresh register status before continuing checkout."
				: serviceStaffMode() && serverRegisterState != null && !serverRegisterState.canSell()
						? serverRegisterState.detail() : sellingContext.registerIssue();
	}

	/**
	 * Called when the register may have changed elsewhere. Checkout stays blocked until the
	 * refreshed context arrives; a non-blank issue then opens the register gate. A failed refresh
	 * opens the gate with the refresh-required message unless the session expired.
	 */
	public void registerContextChanged() {
		if (closed) return;
		registerContextUnverified = true;
		operationBusy = true;
		updatePay();
		WorkspaceUi.background(() -> commands.refreshContext(sellingContext), refreshed -> {
			if (closed) return;
			operationBusy = false;
			context(refreshed);
			updatePay();
			if (!refreshed.registerIssue().isBlank()) register(refreshed.registerIssue());
		}, error -> {
			if (closed) return;
			operationBusy = false;
			if (!handleExpired(error)) register("Refresh register status before continuing checkout.");
		});
	}

	public void printersChanged() {
		receiptRuntimeChanged();
	}

	public void receiptSettingsChanged() {
		receiptRuntimeChanged();
	}

	/**
	 * Drops the prepared receipt output. If the result or dining sessions screen is this panel's
	 * single child, that screen is told directly; otherwise output is warmed again in the
	 * background.
	 */
	private void receiptRuntimeChanged() {
		if (closed) return;
		receipts.invalidate();
		if (getComponentCount() == 1 && getComponent(0) instanceof SaleResultScreen result) {
			result.printersChanged();
		} else if (getComponentCount() == 1
				&& getComponent(0) instanceof DiningSessionsScreen dining) {
			dining.printersChanged();
		} else {
			WorkspaceUi.background(() -> {
				receipts.warm();
				return true;
			}, ignored -> {}, ignored -> {});
		}
	}

	/**
	 * True when the cart has at least one line.
	 */
	public boolean hasCart() {
		return !sale.lines.isEmpty();
	}

	/**
	 * Below 960 px wide the layout is compact, and only products or the cart is shown, toggled by
	 * compactSwitch. Otherwise the cart sits to the right with a width of a third of the panel,
	 * clamped to 370–460: 1200 px gives 400 and 1500 px gives 460. Under 680 px tall, the body's
	 * top padding drops to 6.
	 */
	private void layoutWorkspace() {
		if (workspace == null) return;
		Theme.ensureCurrent(products);
		Theme.ensureCurrent(cart);
		pay.setText(ui(serviceStaffMode() ? "reviewOrder.ac009134" : "checkout.39bfd9ab").render()
				+ money(totals().total()));
		subtotal.setText(ui("subtotal", java.util.Map.of("value1", money(totals().subtotal()))).render());
		body.setBorder(new EmptyBorder(getHeight() < 680 ? 6 : 10, 20, 6, 20));
		if (cartTop.getComponent(0) instanceof JPanel title
				&& title.getComponent(0) instanceof JLabel label) {
			label.setText(cartHeadingText().render());
		}
		compact = getWidth() < 960;
		compactSwitch.setVisible(compact);
		// In server mode the compact switch moves into the cart header or the product pagination
		// bar, and the bottom bar stays hidden. Adding the switch to a new parent removes it from
		// the old one.
		JPanel compactActions = serviceStaffMode() && compact ? (showCart ? cartActions : productPagination) : bottomActions;
		if (compactSwitch.getParent() != compactActions) compactActions.add(compactSwitch);
		bottomBar.setVisible(compact && !serviceStaffMode());
		body.removeAll();
		if (compact) {
			body.add(showCart ? cart : products);
			compactSwitch.setText(showCart ? ui("products").render()
					: ui(serviceStaffMode() ? "viewOrder" : "viewSale.767087f3").render()
							+ money(totals().total()));
			// Width is the text width plus 42 px, at least 150, so the total shown in the label
			// fits.
			compactSwitch.setPreferredSize(new Dimension(Math.max(150,
					compactSwitch.getFontMetrics(compactSwitch.getFont())
							.stringWidth(compactSwitch.getText()) + 42), 46));
		} else {
			cart.setPreferredSize(new Dimension(Math.max(370, Math.min(460, getWidth() / 3)), 400));
			body.add(products);
			body.add(cart, BorderLayout.EAST);
		}
		body.revalidate();
		body.repaint();
	}

	/**
	 * Loads categories in the background under a ticket, so only the latest request's result is
	 * applied. catalogueVersion records the product request number when the load starts.
	 */
	public void categoriesChanged() {
		if (closed) return;
		int ticket = ++categoryRequest;
		int catalogueVersion = request;
		categoryLoading = true;
		categoryFilter.loading(true);
		categoryMessage.setVisible(true);
		LocalizedText.text(categoryMessage, ui("loadingCategories"));
		WorkspaceUi.background(commands::categories, rows -> {
			if (closed || ticket != categoryRequest) return;
			String intended = categoryId;
			// setRows may not keep the old selection when it is no longer offered; the id it
			// returns is the one now in effect.
			categoryId = categoryFilter.setRows(rows, categoryId);
			categoryLoading = false;
			categoryFilter.loading(false);
			LocalizedText.text(categoryMessage, UiText.literal(""));
			if (serviceStaffMode()) categoryMessage.setVisible(false);
			// Reloads when the category changed, starting at page 0, or when a product page
			// already loaded and no newer product request has started, reloading the same page.
			// With the selection kept and request still 4 as at the start, the page reloads. If
			// typing raised request to 5, nothing reloads here, because that newer load is already
			// pending.
			if (!intended.equals(categoryId) || catalogueReady && catalogueVersion == request) {
				load(intended.equals(categoryId) ? page : 0, false);
			}
		}, error -> {
			if (closed || ticket != categoryRequest) return;
			categoryLoading = false;
			categoryFilter.loading(false);
			LocalizedText.text(categoryMessage, ui("categoriesUnavailableRefreshToRetry"));
		});
	}

	/**
	 * Ignored while categories load, after close, or when the category is already selected. A new
	 * category starts at page 0.
	 */
	private void selectCategory(String id) {
		if (categoryLoading || closed || categoryId.equals(id)) return;
		categoryId = id;
		load(0, false);
	}

	/**
	 * Loads one product page in the background under a new request ticket; callbacks for an older
	 * ticket, or after close, do nothing. scan drops the category filter so a scanned code
	 * searches everything. On success it rebuilds the grid, status and paging, then loads
	 * thumbnails in a second background call. On failure it shows a retry panel and marks the
	 * catalogue not ready, which disables checkout.
	 */
	private void load(int target, boolean scan) {
		if (closed || !(access.retail() || canUseType(PosType.DINING))) return;
		int scope = ++request;
		String query = search.getText().trim();
		status.setForeground(Theme.MUTED);
		LocalizedText.text(status, ui("loadingProducts"));
		previous.setEnabled(false);
		next.setEnabled(false);
		String requestedCategory = scan ? "" : categoryId;
		WorkspaceUi.background(status, () -> commands.products(target, query, requestedCategory), data -> {
			if (closed || scope != request) return;
			catalogueReady = true;
			// Paging values come from the response and fall back to the requested page and a
			// single page.
			page = data.path("current_page").asInt(target);
			pages = data.path("total_pages").asInt(1);
			previous.setEnabled(page > 0);
			next.setEnabled(page + 1 < pages);
			WorkspaceUi.Grid grid = new WorkspaceUi.Grid(200, 208, 12);
			List<ProductCard> models = new ArrayList<>();
			Map<String, ProductImages.Thumbnail> thumbs = new HashMap<>();
			record ExactChoice(String title, Sale.ProductChoices choices, Sale.Item item) {}
			List<ExactChoice> exact = new ArrayList<>();
			for (JsonNode product : data.path("content")) {
				ProductCard model = ProductCard.from(product, store.currency());
				models.add(model);
				Sale.ProductChoices choices = Sale.choices(product);
				// Exact matches, as judged by Sale.exact, are collected per selling item, and only
				// for a non-blank query.
				for (Sale.Item item : choices.items()) {
					if (!query.isBlank() && Sale.exact(product, item, query))
						exact.add(new ExactChoice(item.title(), choices, item));
				}
				grid.add(tile(model, choices, thumbs, ProductCard.soldOut(product)));
			}
			catalogue.removeAll();
			if (models.isEmpty()) {
				catalogue.add(empty(ui(query.isBlank() ? "noProductsAvailableToSell"
						: "noProductsFound"),
						ui("tryANameSkuOrBarcodeOnlyProductsAvailableOn")));
			} else
				catalogue.add(Theme.scroll(grid));
			// The total falls back to the number of cards on this page, and the page count shown
			// is at least 1.
			LocalizedText.text(status, ui("productsPageOf", java.util.Map.of("value1",
					data.path("total_elements").asText("" + models.size()),
					"value2", page + 1, "value3", Math.max(1, pages))));
			// Scan mode adds a product only when there is exactly one exact item and one page of
			// results: a single barcode hit on 1 page is picked and the search cleared. Two hits,
			// or results spread over several pages, leave the choice to the user with a status
			// hint.
			if (scan && !operationActive && !operationBusy && !query.isBlank()) {
				if (exact.size() == 1 && pages <= 1) {
					ExactChoice match = exact.get(0);
					pick(match.title(), match.choices(), match.item());
					search.setText("");
				} else
					LocalizedText.text(status, ui(exact.size() <= 1 && pages <= 1
							? "noExactBarcodeOrSkuMatchChooseAProductBelow"
							: "chooseTheMatchingProductToContinue"));
			}
			catalogue.revalidate();
			catalogue.repaint();
			updatePay();
			// Thumbnails are looked up by media id first, then by product id, and applied only
			// while this load is still current.
			WorkspaceUi.background(() -> commands.images(models), image -> {
				if (closed || scope != request) return;
				models.forEach(product -> images.load(image.getOrDefault(
					product.mediaId(), image.get(product.id())), thumbs.get(product.id())));
			}, error -> {});
		}, error -> {
			// An expired session is handled by the callback itself. The retry button repeats the
			// same page and scan mode.
			if (closed || scope != request || expired.apply(error)) return;
			catalogueReady = false;
			UiText message = requestError(error, ui("connectionInterruptedYourCurrentHasBeenKeptTryAgainTo",
					java.util.Map.of("value1", ui(serviceStaffMode() ? "order.3eeb7e96" : "sale.1f7101fe"))));
			LocalizedText.text(status, message);
			status.setForeground(Theme.color(ColorToken.DANGER));
			catalogue.removeAll();
			JPanel retry = Theme.column();
			retry.setBorder(Theme.pad(12, 16));
			Theme.add(retry, LocalizedText.label(PREFIX + "yourCatalogueNeedsARefresh", 18,
				Theme.INK, true));
			Theme.gap(retry, 6);
			Theme.add(retry, LocalizedText.copy(message, 12, Theme.MUTED, false));
			Theme.gap(retry, 10);
			JButton again = LocalizedText.action(ui("tryAgain"), "retryPos", true,
					() -> load(target, scan));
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

	private JPanel loadingState(String title, String detail) {
		return empty(title, detail, true, true);
	}

	/**
	 * The UiText form passes the current POS type as the identity value for the heading.
	 */
	private JPanel loadingState(UiText title, UiText detail) {
		return empty(title, detail, true, Boolean.valueOf(diningPos()));
	}

	private JPanel empty(String title, String detail) {
		return empty(title, detail, false);
	}

	private JPanel empty(UiText title, UiText detail) {
		return empty(title, detail, false, null);
	}

	private JPanel empty(String title, String detail, boolean loading) {
		return empty(title, detail, loading, false);
	}

	/**
	 * identity true wraps the heading in the current POS type's identity. The Boolean overload
	 * below does the drawing, where null means a plain heading.
	 */
	private JPanel empty(String title, String detail, boolean loading, boolean identity) {
		return empty(title, detail, loading, identity ? Boolean.valueOf(diningPos()) : null);
	}

	/**
	 * Title and detail are stacked at the top, and loading marks the heading as busy.
	 */
	private JPanel empty(String title, String detail, boolean loading, Boolean diningIdentity) {
		JPanel p = Theme.panel(new BorderLayout(0, 20));
		p.setBorder(Theme.pad(40, 25));
		JPanel text = Theme.column();
		JLabel heading = Theme.label(title, 22, Theme.INK, true);
		LoadingIndicator.setBusy(heading, loading);
		Theme.add(text, diningIdentity != null
				? PosIdentity.heading(heading, diningIdentity) : heading);
		Theme.gap(text, 12);
		Theme.add(text, WorkspaceUi.copy(detail, 14, Theme.MUTED));
		p.add(text, BorderLayout.NORTH);
		return p;
	}

	private JPanel empty(UiText title, UiText detail, boolean loading, Boolean diningIdentity) {
		JPanel p = Theme.panel(new BorderLayout(0, 20));
		p.setBorder(Theme.pad(40, 25));
		JPanel text = Theme.column();
		JLabel heading = LocalizedText.text(Theme.label("", 22, Theme.INK, true), title);
		LoadingIndicator.setBusy(heading, loading);
		Theme.add(text, diningIdentity != null
				? PosIdentity.heading(heading, diningIdentity) : heading);
		Theme.gap(text, 12);
		Theme.add(text, LocalizedText.copy(detail, 14, Theme.MUTED, false));
		p.add(text, BorderLayout.NORTH);
		return p;
	}

	/**
	 * Builds one clickable product card and records its thumbnail under the product id so images
	 * can be filled in later. The caption shows a sold-out badge, a variant-unavailable warning,
	 * an options count when there is more than one item, or stock. A product with no sellable
	 * items and no grouping is disabled; otherwise a click anywhere on the card opens the picker.
	 */
	private JComponent tile(ProductCard product, Sale.ProductChoices choices,
			Map<String, ProductImages.Thumbnail> thumbs, boolean unavailable) {
		List<Sale.Item> items = choices.items();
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
		if (unavailable) {
			JLabel unavailableBadge = LocalizedText.label(PREFIX + "soldOut", 10,
					Theme.color(ColorToken.ACTION_ON_DESTRUCTIVE), true);
			unavailableBadge.setName("soldOut-" + product.id());
			unavailableBadge.setOpaque(true);
			unavailableBadge.setBackground(Theme.color(ColorToken.POS_SOLD_OUT));
			unavailableBadge.setBorder(new EmptyBorder(3, 8, 3, 8));
			unavailableBadge.setMaximumSize(unavailableBadge.getPreferredSize());
			Theme.add(details, unavailableBadge);
		} else if (choices.grouped() && items.isEmpty()) {
			Theme.add(details, LocalizedText.text(Theme.label("", 10, Theme.color(ColorToken.DANGER), true),
					ui("variantCombinationsUnavailable")));
		} else
			Theme.add(details, items.size() > 1
					? LocalizedText.text(Theme.label("", 10, Theme.MUTED, false),
							ui("options", java.util.Map.of("value1", items.size())))
					: Theme.label(product.stock(), 10, Theme.MUTED, false));
		tile.add(details);
		LocalizedText.bind(tile, "accessible-name", () -> tile.getAccessibleContext().setAccessibleName(
				ui("add", java.util.Map.of("value1", product.title(), "value2", product.price())).render()));
		if (items.isEmpty() && !choices.grouped()) {
			tile.setEnabled(false);
			LocalizedText.tooltip(tile, PREFIX + "thisProductRequiresTheDashboardCheckout");
		} else {
			Runnable add = () -> pick(product.title(), choices, null);
			tile.addActionListener(event -> add.run());
			forwardProductClick(thumbnail, tile);
			forwardProductClick(details, tile);
		}
		return tile;
	}

	/**
	 * Child components can take a button's mouse events, so each child and every nested child gets
	 * a listener that clicks the tile on a left-button release inside the child. The click is
	 * skipped when the release ended a touch scroll or the tile is disabled. Children added after
	 * this call get no listener.
	 */
	private static void forwardProductClick(java.awt.Component child, JButton tile) {
		child.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		child.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent event) {
				if (SwingUtilities.isLeftMouseButton(event)
						&& !TouchScrollSupport.isSuppressed(event) && child.contains(event.getPoint())
						&& tile.isEnabled()) tile.doClick(0);
			}
		});
		if (child instanceof Container container) {
			for (java.awt.Component nested : container.getComponents())
				forwardProductClick(nested, tile);
		}
	}

	/**
	 * Opens the picker, with order wording in server mode, preselecting the scanned item if any; a
	 * cancelled picker changes nothing. The chosen quantity is added, and a manual price override
	 * is recorded under the item key or removed. The add sound plays only when changed() keeps the
	 * change, and a rejected add shows the message from Sale.
	 */
	private void pick(String title, Sale.ProductChoices choices, Sale.Item selected) {
		if (operationActive || operationBusy) return;
		ProductPicker picker = serviceStaffMode()
				? new ProductPicker(this, title, choices, sale, access, store.currency(),
					UiText.key(PREFIX + "addToCurrentOrder"), UiText.key(PREFIX + "addToOrder"),
					UiText.key(PREFIX + "addingToOrder"))
				: new ProductPicker(this, title, choices, sale, access, store.currency());
		ProductPicker.Selection chosen = picker.preselect(selected).choose();
		if (chosen == null) return;
		try {
			sale.add(chosen.item(), chosen.quantity());
			if (chosen.priceOverride()) sale.priceOverrides.put(chosen.item().key(), chosen.item().price());
			else sale.priceOverrides.remove(chosen.item().key());
			if (changed()) cartSound.play();
			focusSearch();
		} catch (IllegalArgumentException error) {
			alert(problem(error));
		}
	}

	/**
	 * Modal list of variants. An option is disabled when its stock is tracked and available is
	 * below stockUnits. Height grows 62 px per option from 190 and is capped at 560, so 3 options
	 * give 376 and 7 options, which would give 624, are capped.
	 */
	private void variants(String title, List<Sale.Item> items) {
		JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), "", Dialog.ModalityType.APPLICATION_MODAL);
		JPanel root = Theme.column();
		LocalizedText.bind(root, "dialog-title", () -> dialog.setTitle(ui("chooseAnOption").render()));
		root.setBorder(Theme.pad(24, 24));
		Theme.add(root, PosIdentity.heading(WorkspaceUi.copy(title, 22, Theme.INK), diningPos()));
		Theme.gap(root, 10);
		Theme.add(root, LocalizedText.label(PREFIX + "chooseTheOptionYourCustomerWants", 13,
				Theme.MUTED, false));
		Theme.gap(root, 20);
		for (Sale.Item item : items) {
			JButton choice = WorkspaceUi.action(
					item.variantName() + "   ·   " + money(item.price()), "variant-"
							+ item.variantId(),
					false, () -> {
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
	 * Adds one item directly and records the step on the checkout trace when one exists.
	 */
	private void add(Sale.Item item) {
		if (operationActive || operationBusy) return;
		try {
			sale.add(item);
			if (checkoutTrace != null) checkoutTrace.step("cart:item_added");
			if (changed()) cartSound.play();
		} catch (IllegalArgumentException error) {
			if (checkoutTrace != null) checkoutTrace.failure(error, "cart:item_added");
			alert(problem(error));
		}
	}

	/**
	 * Common follow-up to every cart edit. It returns false only when the user declines to drop
	 * recorded payments, in which case the cart reverts to the payment draft's copy.
	 */
	private boolean changed() {
		if (checkoutTrace == null) checkoutTrace = SentryTelemetry.trace("pos_checkout");
		checkoutTrace.step("cart:changed:" + sale.quantity() + "_items");
		if (paymentDraft != null && paymentDraft.hasPayments()
				&& !confirm(ui("changingTheSaleWillClearItsSelectedPaymentsContinue"),
						ui("updateCurrentSale"))) {
			sale = paymentDraft.saleCopy();
			renderCart();
			return false;
		}
		// A reward that would push discount plus reward above the subtotal is removed. With
		// subtotal 50, discount 40 and reward 15, the sum is 55 > 50, so the reward is dropped; a
		// reward of 10 gives exactly 50 and stays.
		if (sale.discount.add(sale.checkoutDetails.rewardAmount(sale.subtotal()))
				.compareTo(sale.subtotal()) > 0) {
			sale.checkoutDetails = sale.checkoutDetails.withoutReward();
			alert(ui("rewardRemovedBecauseItExceedsThisSaleReviewRewardsIn"));
		}
		// The payment draft no longer matches the cart, so it is dropped before saving and
		// re-rendering.
		paymentDraft = null;
		save();
		renderCart();
		return true;
	}

	/**
	 * Writes the current cart as the draft. A failure sets draftWriteFailed, which disables
	 * checkout and makes canLeave() retry the write.
	 */
	private void save() {
		try {
			drafts.save(sale);
			draftWriteFailed = false;
		} catch (IOException error) {
			draftWriteFailed = true;
			alert(ui("thisSaleCouldNotBeSavedOnThisComputerFree"));
		}
	}

	/**
	 * Rebuilds every cart row, the totals, the labels and the button states from sale, then
	 * updates checkout and layout. Called after each cart or context change.
	 */
	private void renderCart() {
		cartLines.removeAll();
		cartCount.setText(cartCountText().render());
		if (sale.lines.isEmpty()) {
			JPanel blank = Theme.column();
			blank.setBorder(Theme.pad(35, 4));
			Theme.add(blank, LocalizedText.label(PREFIX + (serviceStaffMode()
					? "startANewOrder" : "aNewSaleStartsHere"), 18, Theme.INK, true));
			Theme.gap(blank, 12);
			Theme.add(blank,
					LocalizedText.copy(ui("scanABarcodeOrTapAProductToAddThe"), 13, Theme.MUTED, false));
			cartLines.add(blank);
		}
		// Row buttons capture the index and the line as rendered, and apply the change to whatever
		// sale holds when clicked. changed() then rebuilds the rows, so indexes stay in step with
		// the list.
		for (int i = 0; i < sale.lines.size(); i++) {
			int index = i;
			Sale.Line line = sale.lines.get(i);
			JPanel row = Theme.panel(new BorderLayout(8, 6));
			row.setBorder(new CompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
					Theme.color(ColorToken.POS_ROW_EDGE)), new EmptyBorder(8, 0, 8, 0)));
			JPanel info = Theme.panel(new BorderLayout(8, 0));
			JLabel name = Theme.label(line.item().title(), 14, Theme.INK, true);
			name.setToolTipText(line.item().caption());
			info.add(name);
			JLabel lineTotal = Theme.label(money(line.total()), 15, Theme.INK, true);
			info.add(lineTotal, BorderLayout.EAST);
			row.add(info, BorderLayout.NORTH);
			JPanel controls = Theme.panel(new BorderLayout(8, 0));
			if (line.item().variantName().isBlank()) {
				JLabel unit = LocalizedText.text(Theme.label("", 11,
						Theme.color(ColorToken.HOME_TEXT_SECONDARY), false),
						() -> ui("each", java.util.Map.of("value1", money(line.item().price()))).render());
				LocalizedText.bind(unit, "unit-tooltip", () -> unit.setToolTipText(unitCaption(line)));
				controls.add(unit);
			} else {
				JPanel details = Theme.column();
				JLabel variant = Theme.label(line.item().variantName(), 11, Theme.color(ColorToken.HOME_TEXT_SECONDARY), false);
				LocalizedText.bind(variant, "unit-tooltip", () -> variant.setToolTipText(unitCaption(line)));
				Theme.add(details, variant);
				Theme.gap(details, 4);
				Theme.add(details, LocalizedText.text(Theme.label("", 11, Theme.color(ColorToken.HOME_TEXT_SECONDARY), false),
						ui("each", java.util.Map.of("value1", money(line.item().price())))));
				controls.add(details);
			}
			JPanel quantity = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
			// Minus passes quantity minus one, so at quantity 1 it passes 0, the same value the
			// remove button sends.
			quantity.add(cartButton("−", "minus-" + index, () -> {
				sale.quantity(index, line.quantity() - 1);
				changed();
			}));
			quantity.add(cartButton(Integer.toString(line.quantity()), "quantity-" + index,
					() -> editQuantity(index)));
			quantity.add(cartButton("+", "plus-" + index, () -> {
				try {
					sale.quantity(index, line.quantity() + 1);
					changed();
				} catch (IllegalArgumentException error) {
					alert(problem(error));
				}
			}));
			JButton remove = cartButton("×", "remove-" + index, () -> {
				sale.quantity(index, 0);
				changed();
			});
			LocalizedText.bind(remove, "remove-caption", () -> {
				String caption = ui("remove", java.util.Map.of("value1", line.item().caption())).render();
				remove.setToolTipText(caption);
				remove.getAccessibleContext().setAccessibleName(caption);
			});
			quantity.add(remove);
			controls.add(quantity, BorderLayout.EAST);
			row.add(controls);
			// Pinning the maximum height to the preferred height keeps the column from stretching
			// rows vertically.
			int height = row.getPreferredSize().height;
			row.setPreferredSize(new Dimension(380, height));
			row.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
			Theme.add(cartLines, row);
		}
		Sale.Totals t = totals();
		subtotal.setText(money(t.subtotal()));
		vat.setText(money(t.vat()));
		discount.setText(money(t.discount()));
		total.setText(money(t.total()));
		// The discount row shows only for a positive discount, and the VAT row only when VAT
		// applies.
		discountRow.setVisible(t.discount().signum() > 0);
		vatRow.setVisible(applyVat);
		// The rate is shown without trailing zeros, so 15.00 appears as 15 and 7.50 as 7.5.
		LocalizedText.text(vatCaption, ui("vat.933d58e6",
				java.util.Map.of("value1", vatRate.stripTrailingZeros().toPlainString())));
		// Retrieve shows the paused count once there is at least one paused draft.
		LocalizedText.text(retrieve, drafts.state().paused().isEmpty() ? ui("retrieve")
				: ui("retrieve.4da9881c", java.util.Map.of("value1", drafts.state().paused().size())));
		if (serviceStaffMode()) {
			// Server mode labels the button with the table number, falling back to the table id.
			LocalizedText.text(customerButton, sale.diningTable == null ? ui("chooseTableSession")
					: ui("tableChangeSession", java.util.Map.of("value1",
						sale.diningTable.path("table_no").asText(sale.diningTable.path("id").asText()))));
		} else {
			if (sale.customerId.isBlank()) LocalizedText.text(customerButton, ui("guest"));
			else {
				// The customer record is fetched through commands.customerInfo during rendering
				// and deep-copied so the label supplier keeps a stable value.
				JsonNode customer = commands.customerInfo(sale.customerId).path("customer").deepCopy();
				LocalizedText.text(customerButton, () -> ui("change", java.util.Map.of(
					"value1", OrderRecord.name(customer, ui("customerSelected").render()))).render());
			}
		}
		updatePay();
		cartLines.revalidate();
		cartLines.repaint();
		layoutWorkspace();
	}

	/**
	 * Cart row button that does nothing while busy, while another screen is active, or after
	 * close.
	 */
	private JButton cartButton(String label, String name, Runnable action) {
		JButton button = RetailUiTheme.control(WorkspaceUi.action(label, name, false, () -> {
			if (!operationBusy && !operationActive && !closed) action.run();
		}));
		button.setMargin(new Insets(4, 6, 4, 6));
		button.setPreferredSize(new Dimension(44, 44));
		return button;
	}

	/**
	 * Checkout needs all of the following: loaded server register state (server mode only), a
	 * verified context and POS type with no pending switch, no busy work, access for the type, at
	 * least one line, a saved draft, a loaded catalogue, finished checkout setup, and a valid VAT
	 * rate when VAT applies.
	 */
	private void updatePay() {
		boolean available = !operationBusy;
		pay.setEnabled((!serviceStaffMode()
				|| serverRegisterState != null && !serverRegisterLoading)
				&& !registerContextUnverified && !posTypeEntryUnverified
				&& requestedPosType == null && available && canUseType(posType)
				&& !sale.lines.isEmpty() && !draftWriteFailed && catalogueReady && checkoutReady
				&& (!applyVat || sellingContext.validVatRate()));
		if (posTypeSwitch != null) posTypeSwitch.setEnabled(!serviceStaffMode() && available);
		updateServerRegisterAction();
		// A pending type switch is queued once with invokeLater, and its conditions are checked
		// again when it runs because state may change before then. It calls switchPosType without
		// the confirmation dialog.
		if (requestedPosType != null && !posTypeEntryScheduled && !operationActive
				&& !operationBusy && checkoutReady && catalogueReady) {
			posTypeEntryScheduled = true;
			SwingUtilities.invokeLater(() -> {
				posTypeEntryScheduled = false;
				if (closed || requestedPosType == null || operationActive || operationBusy
						|| !checkoutReady || !catalogueReady) return;
				PosType target = requestedPosType;
				requestedPosType = null;
				switchPosType(target, false);
			});
		}
	}

	/**
	 * VAT rate used for selling: the context rate when VAT applies, otherwise zero.
	 */
	BigDecimal sellingRate() {
		return applyVat ? vatRate : BigDecimal.ZERO;
	}

	Sale.Totals totals() {
		return sale.totals(applyVat, vatRate);
	}

	String money(BigDecimal amount) {
		return Money.format(amount, store.currency());
	}

	/**
	 * Edits one line's quantity in a modal dialog, with a range of 1 to 99999. commitEdit throws
	 * ParseException for text it cannot parse, shown as a whole-number hint, and errors from
	 * sale.quantity show their own message. The dialog stays open on error and closes after
	 * changed().
	 */
	private void editQuantity(int index) {
		if (operationBusy || operationActive || closed) {
			return;
		}
		Sale.Line line = sale.lines.get(index);
		JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), "", Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setName("quantityDialog");
		JPanel root = new JPanel(new BorderLayout(0, 18));
		LocalizedText.bind(root, "dialog-title", () -> dialog.setTitle(ui("updateQuantity").render()));
		root.setBackground(Theme.BG);
		root.setBorder(Theme.pad(24, 24));
		JPanel heading = Theme.column();
		Theme.add(heading, PosIdentity.heading(LocalizedText.label(PREFIX + "updateQuantity", 24,
			Theme.INK, true), diningPos()));
		Theme.gap(heading, 8);
		Theme.add(heading, WorkspaceUi.copy(line.item().caption(), 14, Theme.MUTED));
		root.add(heading, BorderLayout.NORTH);
		JPanel form = Theme.column();
		JSpinner quantity = new JSpinner(new SpinnerNumberModel(line.quantity(), 1, 99999, 1));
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
		actions.add(LocalizedText.action(ui("cancel"), "cancelQuantity", false, dialog::dispose));
		JButton change = LocalizedText.action(ui("updateQuantity"), "saveQuantity", true, () -> {
			if (operationBusy || operationActive || closed) return;
			try {
				quantity.commitEdit();
				sale.quantity(index, (Integer) quantity.getValue());
				changed();
				dialog.dispose();
			} catch (Exception error) {
				LocalizedText.text(message, error instanceof ParseException
						? ui("enterAWholeNumberQuantity") : problem(error));
			}
		});
		actions.add(change);
		root.add(actions, BorderLayout.SOUTH);
		dialog.setContentPane(root);
		dialog.getRootPane().setDefaultButton(change);
		WorkspaceUi.shortcut(dialog.getRootPane(), "ESCAPE", "cancel", dialog::dispose);
		dialog.setSize(480, 325);
		DialogPlacement.center(dialog, this);
		// Focus and select-all run after the dialog is shown, so typing replaces the current
		// number.
		SwingUtilities.invokeLater(() -> {
			editor.getTextField().requestFocusInWindow();
			editor.getTextField().selectAll();
		});
		dialog.setVisible(true);
	}

	/**
	 * A null choice clears the discount to zero; otherwise the amount is computed from the current
	 * sale.
	 */
	private void editDiscount() {
		if (operationActive || operationBusy || !access.discount() || sale.lines.isEmpty()) return;
		new DiscountDialog(this, sale, choice -> {
			sale.discountChoice = choice;
			sale.discount = choice == null ? BigDecimal.ZERO : choice.amount(sale);
			changed();
		}).setVisible(true);
	}

	/**
	 * Saves the cart as a paused draft with an optional identifier and starts a fresh sale. If the
	 * pause cannot be written, the cart stays open and the dialog shows an error.
	 */
	private void pause() {
		if (operationActive || operationBusy || sale.lines.isEmpty()) return;
		UiText noun = ui(serviceStaffMode() ? "order.3eeb7e96" : "sale.1f7101fe");
		JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), "", Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setName("pauseSaleDialog");
		JPanel root = Theme.panel(new BorderLayout(0, 18));
		root.setBorder(Theme.pad(24, 26));
		LocalizedText.bind(root, "dialog-title", () -> dialog.setTitle(ui("pause.2e87f01b",
				java.util.Map.of("value1", noun)).render()));
		JPanel heading = Theme.column();
		Theme.add(heading, PosIdentity.heading(LocalizedText.text(Theme.label("", 22, Theme.INK, true),
				ui("pickThisUpLater", java.util.Map.of("value1", noun))), diningPos()));
		Theme.gap(heading, 8);
		Theme.add(heading, LocalizedText.copy(ui("willBeSavedOnThisComputer", java.util.Map.of(
				"value1", sale.quantity(), "value2", ui(sale.quantity() == 1
						? "item.997caf18" : "items.1dc8b0a1"),
				"value3", money(totals().total()))), 13, Theme.MUTED, false));
		root.add(heading, BorderLayout.NORTH);
		JPanel form = Theme.column();
		Theme.add(form, LocalizedText.label(PREFIX + "identifierOptional", 13, Theme.INK, true));
		Theme.gap(form, 8);
		JTextField identifier = new JTextField(sale.pauseIdentifier);
		identifier.setName("pauseIdentifier");
		LocalizedText.placeholder(identifier, PREFIX + "customerNamePhoneOrSomethingMemorable");
		identifier.setPreferredSize(new Dimension(400, 48));
		Theme.add(form, identifier);
		Theme.gap(form, 10);
		JTextArea error = WorkspaceUi.copy("", 12, Theme.color(ColorToken.DANGER));
		Theme.add(form, error);
		root.add(form);
		JPanel buttons = Theme.panel(new GridLayout(1, 2, 12, 0));
		buttons.add(LocalizedText.action(ui("cancel"), "cancelPause", false, dialog::dispose));
		JButton pauseButton = LocalizedText.action(ui("pause.2e87f01b",
				java.util.Map.of("value1", noun)), "confirmPause", true, () -> {
					String value = identifier.getText().trim();
					// Identifiers longer than 120 characters after trimming are refused, and the
					// dialog stays open.
					if (value.length() > 120) {
						LocalizedText.text(error, ui("keepTheIdentifierTo120CharactersOrFewer"));
						return;
					}
					// The snapshot carries the identifier, so the live sale is not touched unless
					// pausing succeeds.
					Sale snapshot = sale.copy();
					snapshot.pauseIdentifier = value;
					if (paymentDraft != null && paymentDraft.hasPayments()
							&& !confirm(dialog, ui("pausingSavesTheCartButClearsTheSelectedPaymentsContinue"),
									ui("pauseThisSale")))
						return;
					try {
						drafts.pause(snapshot);
						sale = freshSale();
						paymentDraft = null;
						renderCart();
						dialog.dispose();
						// The status message appends " · identifier" when one was given, otherwise
						// just a period.
						LocalizedText.text(status, ui(serviceStaffMode() ? "orderPaused" : "salePaused",
								java.util.Map.of("value1", value.isBlank() ? "." : " · " + value)));
						focusSearch();
					} catch (IOException ignored) {
						LocalizedText.text(error, ui("yourCouldNotBePausedItIsStillOpen",
								java.util.Map.of("value1", noun)));
					}
				});
		buttons.add(pauseButton);
		root.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(root);
		dialog.setSize(520, 310);
		DialogPlacement.center(dialog, this);
		dialog.getRootPane().setDefaultButton(pauseButton);
		WorkspaceUi.shortcut(dialog.getRootPane(), "ESCAPE", "cancelPause", dialog::dispose);
		SwingUtilities.invokeLater(identifier::requestFocusInWindow);
		dialog.setVisible(true);
	}

	/**
	 * Drawer listing paused drafts, filtered live by identifier. Picking one may first confirm
	 * dropping recorded payments. A draft of another POS type is checked with the server first,
	 * and the context it returns is passed on to retrieveDraft.
	 */
	private void retrieve() {
		if (operationActive || operationBusy) return;
		JPanel panel = Theme.panel(new BorderLayout(0, 14));
		JPanel rows = Theme.column();
		JPanel holder = new WorkspaceUi.WidthPanel();
		holder.add(rows, BorderLayout.NORTH);
		JTextField filter = new JTextField();
		filter.setName("pausedSaleSearch");
		LocalizedText.placeholder(filter, PREFIX + "findByIdentifier");
		filter.setPreferredSize(new Dimension(400, 46));
		panel.add(filter, BorderLayout.NORTH);
		panel.add(Theme.scroll(holder));
		Runnable render = () -> {
			rows.removeAll();
			// Matching uses lowercase with the root locale. Drafts without an identifier are
			// matched against the fallback label they display.
			String query = filter.getText().trim().toLowerCase(java.util.Locale.ROOT);
			for (SaleDrafts.Draft candidate : drafts.state().paused()) {
				Sale draft = candidate.sale();
				UiText identifier = draft.pauseIdentifier.isBlank() ? ui(serviceStaffMode()
						? "pausedOrder" : "pausedSale") : UiText.literal(draft.pauseIdentifier);
				if (!identifier.render().toLowerCase(java.util.Locale.ROOT).contains(query))
					continue;
				JButton choice = WorkspaceUi.action("", "draft-" + candidate.id(), false,
						() -> {
							if (paymentDraft != null && paymentDraft.hasPayments() && !confirm(
									ui("retrievingAnotherSaleWillClearTheCurrentPaymentSelectionsContinue"),
									ui("retrieveSale")))
								return;
							// In server mode a draft is refused unless it is a dining order whose
							// customer and service staff are this server, with no discount, no
							// price overrides, credit terms and empty checkout details.
							if (serviceStaffMode() && (draft.posType != PosType.DINING
									|| !lockedStaff.path("id").asText().equals(draft.customerId)
									|| draft.serviceStaff == null || !lockedStaff.path("id").asText()
											.equals(draft.serviceStaff.path("id").asText())
									|| draft.discount.signum() != 0 || !draft.priceOverrides.isEmpty()
									|| !"credit".equals(draft.paymentOption)
									|| !com.alnomex.desktop.features.retail.model.CheckoutDetails.EMPTY
											.equals(draft.checkoutDetails))) {
								alert(ui("thisSavedDraftIsIncompatibleWithYourServerWorkspaceBoth"));
								return;
							}
							if (operationBusy) return;
							if (draft.posType != posType) {
								operationBusy = true;
								updatePay();
								WorkspaceUi.background(() -> commands.checkPosType(draft.posType, sellingContext),
										target -> {
											operationBusy = false;
											if (!closed) retrieveDraft(candidate, identifier.render(), target);
										}, error -> {
											operationBusy = false;
											if (closed) return;
											updatePay();
											if (!expired.apply(error)) alert(ui("thisDraftSPosModeCouldNotBeOpenedBoth",
													java.util.Map.of("value1", problem(error))));
										});
								return;
							}
							retrieveDraft(candidate, identifier.render(), null);
						});
				choice.setLayout(new BorderLayout(8, 6));
				choice.setBorder(Theme.pad(14, 16));
				JPanel details = Theme.column();
				Theme.add(details, LocalizedText.text(Theme.label("", 16, Theme.INK, true),
						identifier));
				Theme.gap(details, 7);
				Theme.add(details, LocalizedText.text(Theme.label("", 12, Theme.MUTED, false),
						() -> draft.quantity() + ui(draft.quantity() == 1
								? "item.997caf18" : "items.1dc8b0a1").render()
								+ DisplayDates.dateTime(candidate.savedAt())));
				choice.add(details);
				choice.add(Theme.label(money(draft.totals(applyVat, vatRate).total()), 16, Theme.INK, true),
						BorderLayout.EAST);
				forwardProductClick(details, choice);
				choice.setMaximumSize(new Dimension(Integer.MAX_VALUE, 84));
				Theme.add(rows, choice);
				Theme.gap(rows, 12);
			}
			if (rows.getComponentCount() == 0) {
				Theme.add(rows, LocalizedText.copy(ui(serviceStaffMode()
						? query.isBlank() ? "noPausedOrdersYetPauseAnOrderToPickIt"
								: "noPausedOrdersMatchThatIdentifier"
						: query.isBlank() ? "noPausedSalesYetPauseASaleToPickIt"
								: "noPausedSalesMatchThatIdentifier"), 14, Theme.MUTED, false));
			}
			rows.revalidate();
			rows.repaint();
		};
		filter.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent event) {
				render.run();
			}

			@Override
			public void removeUpdate(DocumentEvent event) {
				render.run();
			}

			@Override
			public void changedUpdate(DocumentEvent event) {
				render.run();
			}
		});
		render.run();
		openDrawer(ui(serviceStaffMode() ? "pausedOrders" : "pausedSales"),
				ui(serviceStaffMode()
					? "retrievingAnOrderSafelyPausesYourCurrentCart"
					: "retrievingASaleSafelyPausesYourCurrentCart"), panel, 630);
		SwingUtilities.invokeLater(filter::requestFocusInWindow);
	}

	/**
	 * Takes the chosen draft back through drafts.retrieve, which also receives the current cart,
	 * and makes it the sale. With a verified target context, the screen adopts the draft's POS
	 * type and tries to remember it; a failed preference save only adds a warning to the status.
	 * The workspace then returns and the draft's customer is reloaded. A failed retrieve leaves
	 * the current cart as it was.
	 */
	private void retrieveDraft(SaleDrafts.Draft candidate, String identifier,
			RetailContext target) {
		try {
			Sale draft = drafts.retrieve(candidate.id(), sale);
			sale = draft;
			paymentDraft = null;
			UiText posTypeWarning = UiText.literal("");
			if (target != null) {
				context(target);
				posType = draft.posType;
				posTypeEntryUnverified = false;
				requestedPosType = null;
				PosIdentity.context(this, diningPos());
				LocalizedText.text(posTypeSwitch, () -> posTypeText(posType).render() + " ▾");
				PosIdentity.control(posTypeSwitch, diningPos());
				try {
					posTypePreference.save(posType);
				} catch (IOException ignored) {
					posTypeWarning = ui("restoredCartKeptTheRememberedPosDefaultCouldNotBe");
				}
			}
			backFromOperation();
			LocalizedText.text(status, ui("retrieved", java.util.Map.of("value1",
				ui(serviceStaffMode() ? "order" : "sale"), "value2",
					identifier, "value3", posTypeWarning)));
			loadRetrievedCustomer();
		} catch (IOException error) {
			alert(ui("unableToRetrieveThisYourSavedCopyIsUnchanged", java.util.Map.of("value1",
					ui(serviceStaffMode() ? "order.3eeb7e96" : "sale.1f7101fe"))));
		}
	}

	/**
	 * Drawer over the workspace that goes back through backFromOperation.
	 */
	private void openDrawer(String title, String detail, JComponent content, int width) {
		openDrawer(workspace, title, detail, content, width, this::backFromOperation);
	}

	private void openDrawer(UiText title, UiText detail, JComponent content, int width) {
		operationActive = true;
		removeAll();
		add(new WorkstationDrawer(workspace, title, detail, content, width, this::backFromOperation, diningPos()));
		revalidate();
		repaint();
	}

	/**
	 * The drawer keeps previous to show behind it and runs close to go back. It replaces every
	 * child of this panel.
	 */
	private void openDrawer(JPanel previous, String title, String detail, JComponent content,
			int width, Runnable close) {
		operationActive = true;
		removeAll();
		add(new WorkstationDrawer(previous, title, detail, content, width, close, diningPos()));
		revalidate();
		repaint();
	}

	private void openDrawer(JPanel previous, UiText title, UiText detail, JComponent content, int width,
			Runnable close) {
		operationActive = true;
		removeAll();
		add(new WorkstationDrawer(previous, title, detail, content, width, close, diningPos()));
		revalidate();
		repaint();
	}

	/**
	 * True when the given panel is still inside this open screen, which lets child screens ignore
	 * late callbacks.
	 */
	boolean isCurrent(JPanel candidate) {
		return !closed && SwingUtilities.isDescendingFrom(candidate, this);
	}

	/**
	 * Replaces everything with screen; backFromOperation later restores the workspace.
	 */
	private void showOperation(JPanel screen) {
		operationActive = true;
		removeAll();
		add(screen);
		revalidate();
		repaint();
	}

	/**
	 * Lets child screens mark work in progress so that this screen's guards apply.
	 */
	void operationBusy(boolean busy) {
		operationBusy = busy;
	}

	/**
	 * A closed screen counts as handled, so callers stop there.
	 */
	boolean handleExpired(Exception cause) {
		return closed || expired.apply(cause);
	}

	String requestError(Exception cause, String fallback) {
		return requestError(cause, fallback, cause.getMessage());
	}

	/**
	 * Connection drops and timeouts get the caller's fallback text; other errors keep their own
	 * message.
	 */
	UiText requestError(Exception cause, UiText fallback) {
		if (!WorkspaceUi.connectionInterrupted(cause) && !commands.requestTimedOut(cause)) return problem(cause);
		return fallback;
	}

	private String requestError(Exception cause, String fallback, String defaultMessage) {
		if (!WorkspaceUi.connectionInterrupted(cause) && !commands.requestTimedOut(cause)) return defaultMessage;
		return fallback;
	}

	/**
	 * Refused while busy or when the open tool cannot close. The draft is saved first, and the
	 * screen stays put if that fails. A register issue leads to the register gate instead of the
	 * workspace; otherwise the workspace is restored and the search field focused.
	 */
	void backFromOperation() {
		if (operationBusy || toolView != null && !toolView.canClose().getAsBoolean()) {
			return;
		}
		if (toolView != null) {
			toolView.dispose().run();
			toolView = null;
		}
		save();
		if (draftWriteFailed) return;
		payment = null;
		operationActive = false;
		String activationBlock = registerIssue();
		if (!activationBlock.isBlank()) {
			register(activationBlock);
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
	 * Leaves checkout at once and saves a copy of the cart in the background. operationBusy stays
	 * set until the write finishes, which keeps checkout disabled; a failed write marks the draft
	 * as unsaved and warns.
	 */
	private void backFromPayment() {
		if (operationBusy) return;
		sale = sale.copy();
		Sale retained = sale.copy();
		operationBusy = true;
		payment = null;
		operationActive = false;
		String activationBlock = registerIssue();
		if (activationBlock.isBlank()) {
			removeAll();
			add(workspace);
			renderCart();
			revalidate();
			repaint();
			focusSearch();
		} else register(activationBlock);
		WorkspaceUi.background(() -> {
			drafts.save(retained);
			return true;
		}, ignored -> {
			operationBusy = false;
			draftWriteFailed = false;
			if (!closed) updatePay();
		}, error -> {
			operationBusy = false;
			draftWriteFailed = true;
			if (!closed) {
				updatePay();
				alert(ui("thisSaleCouldNotBeSavedRetryBeforeLeavingThis"));
			}
		});
	}

	/**
	 * The one place where a new selling context is adopted; the store, access and VAT fields all
	 * follow from it.
	 */
	private void context(RetailContext value) {
		registerContextUnverified = false;
		sellingContext = value;
		store = value.store();
		access = value.access();
		applyVat = value.applyVat();
		vatRate = value.vatRate();
	}

	/**
	 * Opens checkout. The cart is priced through commands.preview, and the returned context and
	 * sale are adopted. A register issue opens the gate with serverRegisterExplicit false, so
	 * checkout resumes after the register opens. Server mode shows an order review with a place
	 * action. Otherwise a PaymentScreen opens, reusing the draft when it matches the preview or
	 * repricing it with a notice.
	 */
	private void payment() {
		// The pay.isEnabled() check makes the F2 shortcut obey the same readiness rules as the
		// button.
		if (operationActive || operationBusy || !pay.isEnabled() || !canUseType(posType)) return;
		if (checkoutTrace == null) checkoutTrace = SentryTelemetry.trace("pos_checkout");
		checkoutTrace.step("checkout:opened");
		// A dining sale without a service staff checkout, or without a session, goes to the
		// assignment picker first.
		if (diningPos() && (!sale.serviceStaffCheckout() || sale.diningSession == null)) {
			chooseDiningAssignment();
			return;
		}
		try {
			RetailOperations.Prepared prepared = commands.preview(sale.copy());
			context(prepared.context());
			sale = prepared.sale();
			String activationBlock = registerIssue();
			if (!activationBlock.isBlank()) {
				serverRegisterExplicit = false;
				register(activationBlock);
				return;
			}
			if (serviceStaffMode()) {
				JPanel screen = Theme.panel(new BorderLayout(0, 14));
				screen.setBorder(Theme.pad(18, 20));
				JPanel heading = Theme.column();
				Theme.add(heading, PosIdentity.heading(LocalizedText.label(PREFIX + "reviewOrder",
						22, Theme.INK, true), true));
				Theme.gap(heading, 6);
				Theme.add(heading, LocalizedText.copy(ui("checkTheTableAndItemsPaymentIsHandledByThe"),
						13, Theme.MUTED, false));
				screen.add(heading, BorderLayout.NORTH);
				JPanel rows = ServiceStaffOrderReview.content(prepared, lockedStaff, store.currency());
				JPanel rowsHolder = new WorkspaceUi.WidthPanel();
				rowsHolder.add(rows, BorderLayout.NORTH);
				JScrollPane reviewScroll = Theme.scroll(rowsHolder);
				reviewScroll.setName("serverReviewScroll");
				screen.add(reviewScroll);
				JPanel footer = Theme.panel(new BorderLayout(12, 0));
				JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
				footer.add(LocalizedText.text(Theme.label("", 18, Theme.INK, true),
						ui("total.c9c6e158", java.util.Map.of("value1", money(prepared.due())))));
				JTextArea error = WorkspaceUi.copy("", 12, Theme.MUTED);
				error.setName("serverOrderIssue");
				JComponent status = LoadingIndicator.beside(error);
				status.setVisible(false);
				JPanel footerStack = Theme.panel(new BorderLayout(0, 8));
				footerStack.add(status, BorderLayout.NORTH);
				footerStack.add(footer);
				JButton back = LocalizedText.action(ui("backToOrder"), "backServerOrder", false,
						this::backFromOperation);
				JButton place = LocalizedText.action(ui("placeOrder"), "submitServerOrder", true, () -> {});
				actions.add(back);
				actions.add(place);
				Consumer<Boolean> setBusy = busy -> {
					operationBusy = busy;
					back.setEnabled(!busy);
					place.setEnabled(!busy);
					LoadingIndicator.setBusy(error, busy);
				};
				Consumer<UiText> showError = message -> {
					setBusy.accept(false);
					error.setForeground(Theme.color(ColorToken.DANGER));
					LocalizedText.text(error, message == null ? ui("theOrderCouldNotBeConfirmedTryAgain")
							: message);
					status.setVisible(true);
					footerStack.revalidate();
					footerStack.repaint();
				};
				// Placing the order prices the reviewed sale again. Any change in items or in the
				// amount due aborts with ReviewChanged so the server reviews again; otherwise it
				// submits with an empty payment list.
				place.addActionListener(event -> {
					if (operationBusy) return;
					if (!canLeave()) {
						showError.accept(ui("yourOrderCouldNotBeSavedOnThisComputerFree"));
						return;
					}
					setBusy.accept(true);
					error.setForeground(Theme.MUTED);
					LocalizedText.text(error, ui("checkingAndPlacingYourOrder"));
					status.setVisible(true);
					footerStack.revalidate();
					footerStack.repaint();
					WorkspaceUi.background(() -> {
						RetailOperations.Prepared fresh = commands.prepare(prepared.sale());
						if (fresh.changed() || fresh.due().compareTo(prepared.due()) != 0)
							throw new RetailOperations.ReviewChanged(fresh,
									ui("pricesOrStockChangedReviewYourOrderAgain"));
						return commands.submit(fresh, List.of());
					}, saved -> {
						setBusy.accept(false);
						confirmed(saved);
					}, cause -> {
						setBusy.accept(false);
						if (handleExpired(cause)) return;
						if (cause instanceof RetailOperations.ReviewChanged changed) {
							context(changed.latest().context());
							sale = changed.latest().sale();
							save();
							renderCart();
							backFromOperation();
						}
						if (cause instanceof RetailOperations.ReviewChanged) {
							alert(ui("pricesOrStockChangedReviewYourOrderAgain"));
							return;
						}
						setBusy.accept(true);
						LocalizedText.text(error, ui("checkingForASavedOrderRequest"));
						WorkspaceUi.background(() -> commands.pending(orderKind()), pending -> {
							if (pending == null) {
								showError.accept(requestError(cause,
										ui("connectionInterruptedYourOrderHasBeenKeptTryAgainWhen")));
							} else {
								setBusy.accept(false);
								recovery(pending, problem(cause));
							}
						}, recoveryError -> {
							setBusy.accept(false);
							recovery(null, problem(recoveryError));
						});
					});
				});
				footer.add(actions, BorderLayout.EAST);
				screen.add(footerStack, BorderLayout.SOUTH);
				showOperation(screen);
				return;
			}
			// Repricing keeps the previous payment screen's state but shows a notice, because the
			// total differs from what was shown before.
			payment = paymentDraft == null ? new PaymentScreen(this, prepared, this::backFromPayment)
					: paymentDraft.matches(prepared)
					? paymentDraft : paymentDraft.repriced(prepared,
							ui("checkoutTotalUpdatedReviewTheRemainingAmountAndConfirmThe"),
							this::backFromPayment);
			paymentDraft = payment;
			showOperation(payment);
		} catch (Exception error) {
			if (checkoutTrace != null) checkoutTrace.failure(error, "checkout:prepare");
			if (!handleExpired(error)) alert(problem(error));
		}
	}

	/**
	 * Server mode opens the table session picker; the choice sets session and table, keeps the
	 * server as customer on credit and returns to the cart. Otherwise a customer screen picks who
	 * the dining order belongs to and goes straight back into payment().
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
			openDrawer(ui("yourTableSession"), ui("chooseARunningSessionOrStartOneFromAnAvailable"),
					selector, 780);
			selector.activate();
			return;
		}
		openDrawer(UiText.key(PREFIX + "diningCheckout"), UiText.key(PREFIX + "chooseServiceStaffAndARunningSessionBeforePayment"), new CustomerScreen(this,
				sale.customerId, id -> {
					sale.customerId = id;
					sale.paymentOption = "credit";
					sale.paymentStatusChosen = true;
					sale.checkoutDetails = com.alnomex.desktop.features.retail.model.CheckoutDetails.EMPTY;
					paymentDraft = null;
					changed();
					acknowledgeDiningStart();
					backFromOperation();
					payment();
				}, this::backFromOperation), 780);
	}

	/**
	 * Sends snapshots of the sale and context, so the background call does not read fields that
	 * change meanwhile. Checkout stays disabled until the call succeeds; a failure keeps it
	 * disabled and asks for a refresh.
	 */
	private void initializeCheckout() {
		checkoutReady = false;
		updatePay();
		Sale state = sale.copy();
		RetailContext context = sellingContext;
		WorkspaceUi.background(() -> {
			commands.initialize(context, state);
			return true;
		}, ready -> {
			if (closed) return;
			checkoutReady = true;
			renderCart();
		}, error -> {
			if (closed || handleExpired(error)) return;
			checkoutReady = false;
			updatePay();
			alert(ui("checkoutSetupUseRefreshToRetry", java.util.Map.of("value1", problem(error))));
		});
	}

	/**
	 * After a draft with a customer is retrieved, that customer is selected on the server before
	 * checkout is enabled again.
	 */
	private void loadRetrievedCustomer() {
		String id = sale.customerId;
		if (id.isBlank()) return;
		checkoutReady = false;
		operationBusy = true;
		updatePay();
		WorkspaceUi.background(() -> {
			commands.selectCustomer(id);
			return true;
		}, ready -> {
			operationBusy = false;
			if (closed) return;
			checkoutReady = true;
			renderCart();
		}, error -> {
			operationBusy = false;
			if (!closed && !handleExpired(error))
				alert(ui(serviceStaffMode()
					? "couldNotRefreshYourServerDetailsUseRefreshToRetry"
					: "couldNotLoadThisSaleSCustomerUseRefreshTo"));
		});
	}

	/**
	 * Setting a fixed 416 px width with unlimited height first makes the preferred height reflect
	 * the wrapped lines. The result is at least height, with 20 px of slack in the maximum.
	 */
	private static JTextArea registerCopy(String text, Color color, int height) {
		JTextArea value = WorkspaceUi.copy(text, 13, color);
		value.setSize(416, Short.MAX_VALUE);
		int measured = Math.max(height, value.getPreferredSize().height);
		value.setPreferredSize(new Dimension(416, measured));
		value.setMaximumSize(new Dimension(416, measured + 20));
		return value;
	}

	private static JTextArea registerCopy(UiText text, Color color, int height) {
		JTextArea value = LocalizedText.copy(text, 13, color, false);
		value.setSize(416, Short.MAX_VALUE);
		int measured = Math.max(height, value.getPreferredSize().height);
		value.setPreferredSize(new Dimension(416, measured));
		value.setMaximumSize(new Dimension(416, measured + 20));
		return value;
	}

	/**
	 * Combo boxes in the register gate share size, font and an 8-row popup.
	 */
	private static void pickerStyle(JComboBox<?> picker) {
		picker.setPreferredSize(new Dimension(190, 44));
		picker.setMaximumSize(new Dimension(220, 44));
		picker.setFont(Theme.font(14, false));
		picker.setMaximumRowCount(8);
	}

	private static JLabel fieldLabel(String text) {
		JLabel label = Theme.label(text, 14, Theme.INK, true);
		label.setPreferredSize(new Dimension(170, label.getPreferredSize().height));
		return label;
	}

	private static JLabel fieldLabel(UiText text) {
		JLabel label = LocalizedText.text(Theme.label("", 14, Theme.INK, true), text);
		label.setPreferredSize(new Dimension(190, label.getPreferredSize().height));
		return label;
	}

	/**
	 * Pale note with a check icon, a title and a short wrapped detail.
	 */
	private JPanel registerNote(String title, String detail) {
		JPanel note = Theme.panel(new BorderLayout(12, 0));
		note.setOpaque(true);
		note.setBackground(Theme.PALE);
		note.setBorder(Theme.pad(12, 14));
		note.add(new JLabel(new Theme.Glyph("check", 20, Theme.BLUE)), BorderLayout.WEST);
		JPanel copy = Theme.column();
		Theme.add(copy, Theme.label(title, 14, Theme.INK, true));
		Theme.gap(copy, 3);
		JTextArea body = WorkspaceUi.copy(detail, 12, Theme.MUTED);
		body.setPreferredSize(new Dimension(350, 32));
		body.setMaximumSize(new Dimension(350, 50));
		Theme.add(copy, body);
		note.add(copy);
		return note;
	}

	private JPanel registerNote(UiText title, UiText detail) {
		JPanel note = Theme.panel(new BorderLayout(12, 0));
		note.setOpaque(true);
		note.setBackground(Theme.PALE);
		note.setBorder(Theme.pad(12, 14));
		note.add(new JLabel(new Theme.Glyph("check", 20, Theme.BLUE)), BorderLayout.WEST);
		JPanel copy = Theme.column();
		Theme.add(copy, LocalizedText.text(Theme.label("", 14, Theme.INK, true), title));
		Theme.gap(copy, 3);
		JTextArea body = LocalizedText.copy(detail, 12, Theme.MUTED, false);
		body.setPreferredSize(new Dimension(350, 32));
		body.setMaximumSize(new Dimension(350, 50));
		Theme.add(copy, body);
		note.add(copy);
		return note;
	}

	/**
	 * toString returns the label because JComboBox shows its items through toString.
	 */
	private record OutletPick(String id, String label) {
		@Override
		public String toString() {
			return label;
		}
	}

	private record StationPick(String id, String label) {
		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Refreshes the server register button's label and enables it only when nothing is loading,
	 * busy or active.
	 */
	private void updateServerRegisterAction() {
		if (serverRegisterAction == null) return;
		updateServerRegisterPresentation();
		serverRegisterAction.setEnabled(!serverRegisterLoading && !operationBusy && !operationActive);
	}

	/**
	 * The label shows a checking text while loading, a retry text when no state is known, and
	 * otherwise the state's title followed by view or open, depending on whether the register is
	 * active.
	 */
	private void updateServerRegisterPresentation() {
		if (serverRegisterAction == null) return;
		String label = serverRegisterLoading ? ui("checkingRegister").render()
				: serverRegisterState == null ? ui("registerUnavailableRetry").render()
						: serverRegisterState.title()
								+ ui(serverRegisterState.active() ? "view" : "open").render();
		RecordUi.buttonText(serverRegisterAction, label);
		serverRegisterAction.setToolTipText(serverRegisterState == null
				? ui("refreshYourRegisterStatusBeforeOrdering").render()
				: serverRegisterState.detail());
	}

	/**
	 * Fetches the server register state under a ticket. If the opening panel is on screen, it is
	 * rebuilt with the new state; if openCheckout is set and the workspace is showing, checkout
	 * opens. Errors clear the state and alert unless the session expired.
	 */
	private void loadServerRegister(boolean openCheckout) {
		if (!serviceStaffMode() || closed) return;
		int ticket = ++serverRegisterRequest;
		serverRegisterLoading = true;
		updatePay();
		WorkspaceUi.background(commands::serverRegisterState, state -> {
			if (closed || ticket != serverRegisterRequest) return;
			serverRegisterState = state;
			serverRegisterLoading = false;
			updatePay();
			if (getComponentCount() == 1 && getComponent(0) instanceof ServiceStaffRegisterOpeningPanel) {
				serverRegister(registerIssue(), false);
			} else if (openCheckout && !operationActive && getComponentCount() == 1
					&& getComponent(0) == workspace) {
				payment();
			}
		}, error -> {
			if (!closed && ticket == serverRegisterRequest) {
				serverRegisterState = null;
				serverRegisterLoading = false;
				updatePay();
				if (!handleExpired(error)) alert(requestError(error,
						ui("yourRegisterStatusCouldNotBeCheckedUseRetryYour")));
			}
		});
	}

	/**
	 * With no state it reloads. An active register with a handler leads to the server's own
	 * register view; otherwise the gate opens, marked explicit so that opening a register does not
	 * jump into checkout.
	 */
	private void openServerRegister() {
		if (closed || operationBusy || operationActive || serverRegisterLoading) return;
		if (serverRegisterState == null) {
			loadServerRegister(false);
			return;
		}
		if (serverRegisterState.active() && ownRegister != null) {
			if (canLeave()) ownRegister.run();
			return;
		}
		serverRegisterExplicit = true;
		register(registerIssue());
	}

	/**
	 * Server register gate. Outlets are loaded first when the register is not active and none are
	 * known; an outlet failure re-enters with outletFailed so the panel shows without choices.
	 * When the register cannot sell, the back action goes Home instead of to the order. A
	 * successful open resets the form draft, drops the cached state, returns to the workspace and
	 * reloads the state, opening checkout unless the gate was opened explicitly.
	 */
	private void serverRegister(String activationBlock, boolean outletFailed) {
		boolean activeOnAnotherPos = serverRegisterState != null && serverRegisterState.active();
		if (serverRegisterState != null && !activeOnAnotherPos && outletChoices == null && !outletFailed) {
			showOperation(loadingState(ui("gettingYourRegisterReady"),
					ui("checkingThisStoreSOutletsAndStations")));
			WorkspaceUi.background(commands::outlets, outlets -> {
				outletChoices = outlets;
				if (!closed) serverRegister(activationBlock, false);
			}, error -> {
				// The message is passed as English text. registerProblem() turns known English
				// messages into localized keys and shows any other text as it is.
				if (!closed && !handleExpired(error))
					serverRegister(ui("outletAndStationCouldNotBeCheckedRefreshStatusTo")
							.render(java.util.Locale.ENGLISH), true);
			});
			return;
		}
		UiText message = activationBlock.isBlank() && serverRegisterState != null
				? UiText.literal(serverRegisterState.detail()) : registerProblem(activationBlock);
		boolean unavailable = !registerIssue().isBlank();
		ServiceStaffRegisterOpeningPanel panel = new ServiceStaffRegisterOpeningPanel(serverOpeningDraft,
				outletChoices == null ? List.of() : outletChoices, store.currency(), message,
				activeOnAnotherPos, serverRegisterState == null,
				ui(unavailable ? "home" : "backToOrder"), this::refreshRegisterStatus,
				() -> {
					if (unavailable) {
						if (canLeave()) home.run();
					} else backFromOperation();
				},
				ownRegister == null ? null : () -> {
					if (canLeave()) ownRegister.run();
				},
				draft -> {
					if (operationBusy) return;
					operationBusy = true;
					showOperation(loadingState(ui("openingYourRegister"),
							ui("keepThisWindowOpenWhileWeConfirmTheResult")));
					WorkspaceUi.background(() -> commands.openRegister(draft.cash(), draft.outlet(),
							draft.station(), draft.note()), target -> {
						operationBusy = false;
						if (closed) return;
						context(target);
						serverOpeningDraft = new ServiceStaffRegisterOpeningPanel.Draft();
						serverRegisterState = null;
						backFromOperation();
						loadServerRegister(!serverRegisterExplicit);
					}, error -> {
						operationBusy = false;
						if (closed) return;
						if (!handleExpired(error)) serverRegister(registerFailure(error), outletChoices == null);
					});
				});
		showOperation(panel);
	}
	private record ServerRegisterStatusResult(RetailContext context,
			RetailOperations.ServerRegisterState state, List<OutletChoice> outlets) {}
	/**
	 * Server variant of the status refresh. One background read fetches the context, the register
	 * state and, when outlets are unknown and the register is inactive, the outlets. A ticket
	 * discards stale results. An active register with no issue returns to the workspace and
	 * continues to checkout unless the gate was explicit; any other result rebuilds the gate.
	 */
	private void refreshServerRegisterGate() {
		int ticket = ++serverRegisterRequest;
		serverRegisterLoading = false;
		operationBusy = true;
		registerStatusTrace = SentryTelemetry.trace("register_status_ui");
		boolean loadOutlets = outletChoices == null;
		JPanel loading = loadingState(ui("checkingRegisterStatus"),
				ui("yourOrderAndOpeningDetailsAreKept"));
		loading.add(LocalizedText.action(ui("home"), "backFromRegister", false, () -> {
			if (canLeave()) home.run();
		}), BorderLayout.SOUTH);
		showOperation(loading);
		registerStatusRead = WorkspaceUi.read(null, () -> {
			RetailContext loaded = commands.refreshContext(sellingContext);
			RetailOperations.ServerRegisterState serverState = commands.serverRegisterState();
			List<OutletChoice> freshOutlets = loadOutlets && !serverState.active()
					? commands.outlets() : null;
			return new ServerRegisterStatusResult(loaded, serverState, freshOutlets);
		}, result -> {
			registerStatusRead = null;
			operationBusy = false;
			if (closed || ticket != serverRegisterRequest) return;
			context(result.context());
			serverRegisterState = result.state();
			if (result.outlets() != null) outletChoices = result.outlets();
			registerStatusTrace.success("loaded");
			if (result.state().active() && registerIssue().isBlank()) {
				backFromOperation();
				if (!serverRegisterExplicit) payment();
			} else {
				serverRegister(registerIssue(), outletChoices == null);
			}
		}, error -> {
			registerStatusRead = null;
			operationBusy = false;
			if (closed || ticket != serverRegisterRequest) return;
			serverRegisterState = null;
			registerStatusTrace.failure(error, "load");
			if (!handleExpired(error)) {
				serverRegister(ui("weCouldnTLoadYourRegisterStatusRefreshStatusTo")
						.render(java.util.Locale.ENGLISH), outletChoices == null);
			}
		});
	}

	/**
	 * Shows the register gate for an issue text; server mode has its own gate.
	 */
	private void register(String issue) {
		register(issue, false);
	}

	/**
	 * Cashier register gate. With no active register and unknown outlets, the outlets load first,
	 * and a failure re-enters with outletFailed. The issue is compared with fixed English
	 * messages: daily means an active register with the new-register-each-day message, and forced
	 * means no active register with the channel's enforce_register flag set. These pick the title,
	 * notice and guidance, and any other non-blank issue is shown as extra copy.
	 */
	private void register(String issue, boolean outletFailed) {
		if (serviceStaffMode()) {
			serverRegister(issue, outletFailed);
			return;
		}
		if (outletChoices == null && !outletFailed && !sellingContext.activeRegister()) {
			showOperation(
					loadingState(ui("gettingYourRegisterReady"),
							ui("checkingThisStoreSOutletsAndStations")));
			WorkspaceUi.background(commands::outlets, outlets -> {
				outletChoices = outlets;
				if (!closed)
					register(issue);
			}, error -> {
				if (!closed)
					register(issue, true);
			});
			return;
		}
		JPanel screen = Theme.panel(new GridBagLayout());
		boolean activeRegister = sellingContext.activeRegister();
		String openRequired = "Your administrator requires an open register before selling. Open a register to continue.";
		String nextDayRequired = "Your administrator requires a new register each day. Management needs to finish the previous shift before today's register can be opened.";
		boolean needsOpen = !activeRegister;
		boolean daily = activeRegister && nextDayRequired.equals(issue);
		boolean forced = needsOpen && sellingContext.channel().path("enforce_register").asBoolean();
		Theme.Rounded card = new Theme.Rounded(ColorToken.CARD, ColorToken.BORDER_NORMAL, 22);
		card.setLayout(new javax.swing.BoxLayout(card, javax.swing.BoxLayout.Y_AXIS));
		card.setBorder(Theme.pad(24, 28));
		JPanel title = Theme.panel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		title.add(new JLabel(new Theme.Glyph("register", 28, Theme.BLUE)));
		title.add(LocalizedText.text(Theme.label("", 20, Theme.INK, true), ui(daily
				? access.management() ? "prepareTodaySRegister" : "waitingForShiftHandover"
				: activeRegister ? "checkRegisterStatus" : "getYourRegisterReady")));
		Theme.add(card, PosIdentity.heading(title, diningPos()));
		Theme.gap(card, 14);
		if (forced || daily) {
			JPanel notice = Theme.panel(new BorderLayout());
			notice.setOpaque(true);
			notice.setBackground(Theme.PALE);
			notice.setBorder(Theme.pad(12, 14));
			notice.add(registerCopy(registerProblem(daily ? nextDayRequired : openRequired), Theme.INK, 44),
					BorderLayout.CENTER);
			Theme.add(card, notice);
			Theme.gap(card, 12);
		}
		if (!daily && !openRequired.equals(issue) && !issue.isBlank()) {
			Theme.add(card, registerCopy(registerProblem(issue), Theme.MUTED, 24));
			Theme.gap(card, 12);
		}
		if (daily) {
			Theme.add(card, registerCopy(ui(access.management() && access.history() && registerHistory != null
					? "reviewThePreviousRegisterSTotalsAndCompleteItsClosing"
					: "askYourManagerToReviewAndFinishThePreviousShift"), Theme.MUTED, 60));
			Theme.gap(card, 12);
		} else if (!activeRegister) {
			Theme.add(card, registerCopy(ui("openingCashIsTheFloatInYourTillBeforeSales"),
					Theme.MUTED, 40));
			Theme.gap(card, 12);
		}
		// Opening form. An outlet combo appears only with more than one outlet, a single outlet is
		// chosen automatically and shown as a note, and the station row lists the selected
		// outlet's stations and hides when there are none.
		if (!sellingContext.activeRegister()) {
			List<OutletChoice> choices = outletChoices != null ? outletChoices : List.of();
			if (outletFailed) {
				Theme.add(card, registerCopy(ui(
						"outletAndStationCouldnTBeCheckedTryRefreshStatus"), Theme.MUTED, 24));
				Theme.gap(card, 10);
			}
			JComboBox<OutletPick> outlet = choices.size() > 1 ? Theme.comboBox(choices.stream()
					.map(choice -> new OutletPick(choice.id(), choice.name())).toArray(OutletPick[]::new))
					: null;
			if (outlet != null) {
				pickerStyle(outlet);
			}
			JComboBox<StationPick> station = Theme.comboBox();
			station.setName("stationChoice");
			pickerStyle(station);
			JPanel stationRow = Theme.panel(new FlowLayout(FlowLayout.LEFT, 10, 6));
			stationRow.add(fieldLabel(ui("stationOptional")));
			stationRow.add(station);
			Consumer<OutletChoice> showStations = choice -> {
				station.removeAllItems();
				for (OutletChoice.StationChoice item : choice.stations()) {
					station.addItem(new StationPick(item.id(), item.name()));
				}
				stationRow.setVisible(station.getItemCount() > 0);
			};
			if (!choices.isEmpty()) {
				if (outlet == null) {
					Theme.add(card, registerNote(ui("outletOptional"), ui("matchedAutomaticallyNothingToChooseHere",
							java.util.Map.of("value1", choices.get(0).name()))));
					Theme.gap(card, 10);
				} else {
					outlet.setName("outletChoice");
					// getSelectedIndex returns -1 when nothing is selected, and Math.max then
					// falls back to the first outlet.
					outlet.addActionListener(event -> showStations
							.accept(choices.get(Math.max(0, outlet.getSelectedIndex()))));
					JPanel outletRow = Theme.panel(new FlowLayout(FlowLayout.LEFT, 10, 6));
					outletRow.add(fieldLabel(ui("outletOptional")));
					outletRow.add(outlet);
					Theme.add(card, outletRow);
					Theme.gap(card, 10);
				}
				showStations.accept(choices.get(0));
				Theme.add(card, stationRow);
				Theme.gap(card, 10);
			}
			JPanel inlineRegister = Theme.panel(new FlowLayout(FlowLayout.LEFT, 10, 8));
			JTextField opening = new JTextField(
					inputAmount(BigDecimal.ZERO.setScale(2)), 10);
			opening.setName("openingFloat");
			inlineRegister.add(fieldLabel(ui("openingCash", java.util.Map.of("value1", Money.symbol(store.currency())))));
			inlineRegister.add(opening);
			inlineRegister.add(LocalizedText.action(ui("openRegister"), "openRegister", true, () -> {
				if (operationBusy)
					return;
				// The amount is parsed in the app locale, and invalid input rebuilds the gate with
				// an error. The outlet id is null with no outlets and the station id null with no
				// stations. Success adopts the context, returns to the workspace and opens
				// checkout; failure rebuilds the gate with registerFailure's text.
				BigDecimal amount;
				try {
					amount = LocalizedFormats.decimal(opening.getText(), AppLocale.locale());
				} catch (IllegalArgumentException error) {
					register(ui("enterAValidOpeningCashAmount").render(java.util.Locale.ENGLISH));
					return;
				}
				String outletId = choices.isEmpty() ? null
						: outlet == null ? choices.get(0).id() : ((OutletPick) outlet.getSelectedItem()).id();
				String stationId = station.getSelectedItem() == null ? null
						: ((StationPick) station.getSelectedItem()).id();
				operationBusy = true;
				showOperation(loadingState(ui("openingYourRegister"),
						ui("keepThisWindowOpenWhileWeConfirmTheResult")));
				WorkspaceUi.background(() -> commands.openRegister(amount, outletId, stationId), context -> {
					operationBusy = false;
					if (closed)
						return;
					context(context);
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
			Theme.add(card, inlineRegister);
			Theme.gap(card, 4);
		}
		// The register history link needs an active register, history access and a handler. During
		// a daily handover with management access, it becomes the primary review action.
		if (activeRegister && access.history() && registerHistory != null) {
			JPanel history = Theme.panel(new FlowLayout(FlowLayout.LEFT, 10, 4));
			history.add(LocalizedText.action(
					ui(daily && access.management() ? "reviewPreviousRegister" : "viewRegisterHistory"),
					"registerHistory", daily && access.management(), () -> {
						if (canLeave())
							registerHistory.run();
					}));
			Theme.add(card, history);
		}
		JPanel actions = Theme.panel(new FlowLayout(FlowLayout.LEFT, 10, 8));
		// During a daily handover without management access, refresh becomes a primary check-again
		// action.
		actions.add(LocalizedText.action(ui(daily && !access.management() ? "checkAgain" : "refreshStatus"), "refreshRegister",
				daily && !access.management(), this::refreshRegisterStatus));
		actions.add(LocalizedText.action(ui("home.dd92a5ef"), "backFromRegister", false, () -> {
			if (canLeave())
				home.run();
		}));
		Theme.add(card, actions);
		screen.add(card);
		showOperation(screen);
	}

	/**
	 * Connection drops get a message saying the outcome is unknown; other failures use the
	 * exception message, or a generic one when it is null. registerProblem() recognises these
	 * English strings.
	 */
	private String registerFailure(Exception cause) {
		if (WorkspaceUi.connectionInterrupted(cause)) {
			return "We couldn't confirm whether the register opened. Refresh status to check. Your cart is saved; Home is available.";
		}
		return cause.getMessage() == null
				? "Register status could not be checked. Refresh status or return Home."
				: cause.getMessage();
	}

	/**
	 * Cashier status refresh with a loading screen and a Home button. One background read fetches
	 * the context and, when outlets are unknown and no register is active, the outlets. A
	 * remaining issue rebuilds the gate; otherwise the workspace returns and checkout opens.
	 */
	private void refreshRegisterStatus() {
		if (operationBusy) {
			return;
		}
		if (serviceStaffMode()) {
			refreshServerRegisterGate();
			return;
		}
		operationBusy = true;
		registerStatusTrace = SentryTelemetry.trace("register_status_ui");
		JPanel loading = loadingState(ui("checkingRegisterStatus"),
				ui("yourCartIsSavedYouCanReturnHomeWhileThis"));
		loading.add(LocalizedText.action(ui("home.dd92a5ef"), "backFromRegister", false, () -> {
			if (canLeave())
				home.run();
		}), BorderLayout.SOUTH);
		showOperation(loading);
		boolean loadOutlets = outletChoices == null;
		registerStatusRead = WorkspaceUi.read(null, () -> {
			RetailContext loaded = commands.refreshContext(sellingContext);
			List<OutletChoice> freshOutlets = loadOutlets && !loaded.activeRegister()
					? commands.outlets() : null;
			return new RegisterStatusResult(loaded, freshOutlets);
		}, result -> {
			registerStatusRead = null;
			operationBusy = false;
			if (closed)
				return;
			RetailContext loaded = result.context();
			if (result.outlets() != null) outletChoices = result.outlets();
			registerStatusTrace.success("loaded");
			context(loaded);
			if (!loaded.registerIssue().isBlank()) {
				register(loaded.registerIssue(), outletChoices == null);
			} else {
				backFromOperation();
				payment();
			}
		}, error -> {
			registerStatusRead = null;
			operationBusy = false;
			if (closed)
				return;
			registerStatusTrace.failure(error, "load");
			if (!handleExpired(error))
				register(registerFailure(error), outletChoices == null);
		});
	}

	private record RegisterStatusResult(
			RetailContext context,
			List<OutletChoice> outlets
	) {
	}

	/**
	 * Called from canLeave(). An in-flight status read is cancelled and the gate is shown with the
	 * refresh-required message before the caller continues.
	 */
	private void cancelRegisterStatusRead() {
		if (registerStatusRead == null) return;
		registerStatusRead.cancel();
		registerStatusRead = null;
		operationBusy = false;
		registerStatusTrace.step("cancelled_home");
		register("Refresh register status before continuing checkout.", outletChoices == null);
	}

	/**
	 * French input uses a decimal comma, so 0.00 becomes 0,00 in the opening cash field.
	 */
	private static String inputAmount(BigDecimal amount) {
		String value = amount.toPlainString();
		return "fr".equals(AppLocale.language()) ? value.replace('.', ',') : value;
	}

	/**
	 * Checks for a pending product creation before opening the quick add drawer, and passes it on
	 * so it can be resumed.
	 */
	private void quickAdd() {
		if (operationActive || operationBusy || !access.quickAdd())
			return;
		operationBusy = true;
		WorkspaceUi.background(() -> commands.pending(RecoveryRecord.Kind.PRODUCT), pending -> {
			operationBusy = false;
			if (!closed) {
				openDrawer(UiText.key(PREFIX + "quickAdd.a1c22d74"),
						UiText.key(PREFIX + "createAProductAndContinueThisSale"),
						new QuickAddScreen(this, pending), 720);
			}
		}, error -> {
			operationBusy = false;
			alert(problem(error));
		});
	}

	/**
	 * Called by quick add. A product with exactly one selling option is added to the cart, and one
	 * with several asks for a refresh. The current page is reloaded in both cases.
	 */
	void productCreated(JsonNode product) {
		if (closed) return;
		backFromOperation();
		List<Sale.Item> choices = Sale.items(product);
		if (choices.size() == 1) {
			add(choices.get(0));
			alert(ui("productSavedAndAddedToTheSale"));
		} else
			alert(ui("productSavedRefreshTheCatalogueToSelectItsSellingOptions"));
		load(page, false);
	}

	/**
	 * Submits the prepared sale with its payments. The draft must be saved first; otherwise the
	 * payment screen shows an error. Success shows the result. ReviewChanged adopts the latest
	 * pricing, saves, reprices the payment screen with the problem text, and shows it or the
	 * register gate.
	 */
	void submitPayment(RetailOperations.Prepared prepared, List<RetailOperations.Payment> payments) {
		if (operationBusy)
			return;
		if (!canLeave()) {
			if (payment != null)
				payment.failed(ui("theSaleCouldNotBeSavedOnThisComputerFree"));
			return;
		}
		operationBusy = true;
		if (checkoutTrace == null) checkoutTrace = SentryTelemetry.trace("pos_checkout");
		checkoutTrace.step("checkout:submit");
		showOperation(loadingState(ui("completingYourSale"),
				ui("keepThisWindowOpenWeAreWaitingForAlnomexCom")));
		WorkspaceUi.background(() -> commands.submit(prepared, payments), command -> {
			operationBusy = false;
			checkoutTrace.success("checkout:order_created");
			confirmed(command);
		}, error -> {
			operationBusy = false;
			if (checkoutTrace != null) checkoutTrace.failure(error, "checkout:submit");
			if (handleExpired(error))
				return;
			if (error instanceof RetailOperations.ReviewChanged changed) {
				RetailOperations.Prepared latest = changed.latest();
				context(latest.context());
				sale = latest.sale();
				save();
				payment = payment == null ? new PaymentScreen(this, latest, this::backFromPayment)
						: payment.repriced(latest, problem(error), this::backFromPayment);
				paymentDraft = payment;
				if (!sellingContext.registerIssue().isBlank()) {
					register(sellingContext.registerIssue());
				} else
					showOperation(payment);
				return;
			}
			// Any other failure looks for a saved order request: none returns to the payment
			// screen with the error, and a saved one opens recovery.
			WorkspaceUi.background(() -> commands.pending(orderKind()), pending -> {
				if (pending == null) {
					showOperation(payment);
					payment.failed(problem(error));
				} else
					recovery(pending, problem(error));
			}, recoveryError -> recovery(null, problem(recoveryError)));
		});
	}

	/**
	 * Runs at the end of construction. No pending order shows the workspace, a complete one shows
	 * its result, and an incomplete one opens recovery; a failed check opens recovery without a
	 * record.
	 */
	private void recover() {
		operationBusy = true;
		showOperation(loadingState(ui(serviceStaffMode() ? "gettingYourOrderReady" : "gettingYourSaleReady"),
				ui(serviceStaffMode()
					? "checkingForAnUnfinishedOrderOnThisComputer"
					: "checkingForAnUnfinishedCheckoutOnThisComputer")));
		WorkspaceUi.background(() -> commands.pending(orderKind()), pending -> {
			operationBusy = false;
			if (closed)
				return;
			if (pending == null) {
				backFromOperation();
			} else if (pending.complete()) {
				confirmed(pending);
			} else
				recovery(pending, UiText.literal(""));
		}, error -> {
			operationBusy = false;
			recovery(null, problem(error));
		});
	}

	/**
	 * Asks the user to check a result that is not confirmed. The record's pos_type picks the
	 * identity heading: dining, retail, or plain when unknown. The check calls resumeOrder;
	 * success shows the result and failure returns here with the new problem.
	 */
	private void recovery(RecoveryRecord pending, UiText cause) {
		if (closed)
			return;
		String pendingMode = pending == null ? "" : pending.payload().path("pos_type").asText("");
		Boolean owner = "dining".equalsIgnoreCase(pendingMode) ? Boolean.TRUE
				: "retail".equalsIgnoreCase(pendingMode) ? Boolean.FALSE : null;
		JPanel screen = empty(ui(serviceStaffMode()
				? "letSCheckYourLastOrder" : "letSCheckYourLastSale"),
				ui("theResultIsNotConfirmedOnThisComputerCheckingAgain", java.util.Map.of(
						"value1", ui(serviceStaffMode() ? "checkItsStatusBeforePlacingAnotherOrder"
								: "pleaseDoNotCollectPaymentAgain"), "value2", cause)),
				false, owner);
		screen.setBorder(Theme.pad(48, 48));
		JPanel actions = Theme.panel(new FlowLayout(FlowLayout.LEFT, 12, 0));
		actions.add(LocalizedText.action(ui(serviceStaffMode() ? "checkOrderStatus" : "checkSaleStatus"),
				"retryOrder", true, () -> {
			if (operationBusy)
				return;
			operationBusy = true;
			showOperation(empty(ui(serviceStaffMode() ? "checkingYourOrder" : "checkingYourSale"),
					ui("recoveringTheOriginalResultFromAlnomexCom"), true, owner));
			WorkspaceUi.background(commands::resumeOrder, saved -> {
				operationBusy = false;
				confirmed(saved);
			}, error -> {
				operationBusy = false;
				if (!handleExpired(error))
					recovery(pending, problem(error));
			});
		}));
		actions.add(LocalizedText.action(ui("home"), "recoveryHome", false, home));
		screen.add(actions, BorderLayout.SOUTH);
		showOperation(screen);
	}

	/**
	 * Hands the checkout trace to the result screen and clears it, so the next sale starts a new
	 * trace.
	 */
	private void confirmed(RecoveryRecord pending) {
		if (closed) return;
		if (checkoutTrace != null) checkoutTrace.step("receipt:available");
		paymentDraft = null;
		payment = null;
		showOperation(new SaleResultScreen(this, pending, checkoutTrace));
		checkoutTrace = null;
	}

	private RecoveryRecord.Kind orderKind() {
		return RecoveryRecord.Kind.ORDER;
	}

	/**
	 * Starts the next sale after a confirmed one. Archiving, saving an empty draft and
	 * acknowledging the order run in that order in one background task. If any step fails, the
	 * caller's callback gets a message saying the sale is confirmed, and the cart is left as it
	 * is. Success starts a fresh sale and reloads products.
	 */
	void nextSale(RecoveryRecord saved, Consumer<UiText> error) {
		if (operationBusy)
			return;
		operationBusy = true;
		WorkspaceUi.background(() -> {
			commands.archiveOrder(saved);
			drafts.save(new Sale());
			commands.acknowledge(RecoveryRecord.Kind.ORDER);
			return true;
		}, ignored -> {
			operationBusy = false;
			if (closed)
				return;
			sale = freshSale();
			paymentDraft = null;
			renderCart();
			backFromOperation();
			load(page, false);
		}, cause -> {
			operationBusy = false;
			error.accept(ui("yourSaleIsConfirmed", java.util.Map.of("value1", problem(cause))));
		});
	}

	public void tools(RetailTools value) {
		tools = value;
	}

	public void registerHistory(Runnable value) {
		registerHistory = value;
	}

	/**
	 * Also refreshes the server register button, whose action depends on this handler.
	 */
	public void ownRegister(Runnable value) {
		ownRegister = value;
		updateServerRegisterAction();
	}

	/**
	 * Server mode goes straight Home. Otherwise a menu offers dining sessions (dining only),
	 * recent sales, returns, a quote of the current cart and printer setup. Without tools, recent
	 * sales falls back to the local receipt history and the other tool items are disabled with a
	 * tooltip.
	 */
	private void more(JButton anchor) {
		if (operationActive || operationBusy) return;
		if (serviceStaffMode()) {
			home.run();
			return;
		}
		JPopupMenu menu = new JPopupMenu();
		menu.setName("posMoreMenu");
		if (diningPos()) menuItem(menu, ui("diningSessions"), "moreDiningSessions",
				() -> showOperation(new DiningSessionsScreen(this, this::backFromOperation)));
		menuItem(menu, ui("recentSales"), "moreRecent", () -> {
			if (tools == null) {
				recentReceipts();
				return;
			}
			openTool(ui("recentSales"), ui("findASaleReprintAReceiptOrManageAnOrder"),
					tools.recent(this::backFromOperation), 970);
		});
		JMenuItem changes = menuItem(menu, ui("returnsExchanges"), "moreReturns",
				() -> openTool(ui("returnsExchanges"), ui("yourCurrentSaleStaysSafelyInPlace"),
						tools.returns(this::backFromOperation), 1_020));
		JMenuItem shareableQuote = menuItem(menu, ui("shareQuote"), "moreQuote", () -> {
			if (sale.lines.isEmpty()) {
				alert(ui("addAnItemBeforeCreatingAQuote"));
				return;
			}
			try {
				openTool(ui("shareQuote"), ui("printOrSaveThisCartAsAQuotation"),
						tools.quote(commands.preview(sale.copy()), this::backFromOperation), 1_040);
			} catch (Exception error) {
				alert(problem(error));
			}
		});
		JMenuItem printerSetup = menuItem(menu, ui("receiptPrinters"), "moreReceiptPrinters",
				() -> openTool(ui("receiptPrinters"), ui("chooseThePrinterUsedByPosReceipts"),
						tools.printers(this::backFromOperation), 1_040));
		if (tools == null) {
			changes.setEnabled(false);
			shareableQuote.setEnabled(false);
			printerSetup.setEnabled(false);
			LocalizedText.tooltip(changes, PREFIX + "availableInCloudRetailPos");
			LocalizedText.tooltip(shareableQuote, PREFIX + "availableInCloudRetailPos");
			LocalizedText.tooltip(printerSetup, PREFIX + "printerSetupIsUnavailableInThisWorkspace");
		}
		// The x offset is the button width minus the 250 px item width, clamped to 0, so a 92 px
		// button gives 0.
		menu.show(anchor, Math.max(0, anchor.getWidth() - 250), anchor.getHeight() + 6);
	}

	/**
	 * Remembering the view lets backFromOperation and canLeave ask it whether it can close.
	 */
	private void openTool(String title, String detail, RetailTools.View view, int width) {
		toolView = view;
		openDrawer(title, detail, view.component(), width);
	}

	private void openTool(UiText title, UiText detail, RetailTools.View view, int width) {
		toolView = view;
		openDrawer(title, detail, view.component(), width);
	}

	/**
	 * Opens printer setup from inside a tool and keeps the tool underneath. The one-element array
	 * lets close refer to the printer view, which is created after it. Closing restores the tool's
	 * screen and toolView; until then, a combined view disposes both if the screen is left.
	 */
	public void showToolPrinterSetup() {
		if (tools == null || toolView == null || operationBusy || !toolView.canClose().getAsBoolean())
			return;
		RetailTools.View tool = toolView;
		JComponent owner = (JComponent) getComponent(0);
		RetailTools.View[] printerView = new RetailTools.View[1];
		Runnable close = () -> {
			if (!printerView[0].canClose().getAsBoolean())
				return;
			printerView[0].dispose().run();
			toolView = tool;
			removeAll();
			add(owner);
			revalidate();
			repaint();
		};
		printerView[0] = tools.printers(close);
		toolView = new RetailTools.View(printerView[0].component(), printerView[0].canClose(), () -> {
			printerView[0].dispose().run();
			tool.dispose().run();
		});
		JPanel previous = Theme.panel(new BorderLayout());
		previous.add(owner);
		openDrawer(previous, ui("receiptPrinters"),
				ui("setUpYourPrinterThenReturnToThisDocument"), printerView[0].component(), 1_040,
				close);
	}

	/**
	 * Menu items share the font, size and hand cursor.
	 */
	private static JMenuItem menuItem(JPopupMenu menu, String label, String name, Runnable action) {
		JMenuItem item = new JMenuItem(label);
		item.setName(name);
		item.setFont(Theme.font(14, true));
		item.setPreferredSize(new Dimension(250, 46));
		item.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		item.addActionListener(event -> action.run());
		menu.add(item);
		return item;
	}

	private static JMenuItem menuItem(JPopupMenu menu, UiText label, String name, Runnable action) {
		JMenuItem item = menuItem(menu, "", name, action);
		LocalizedText.text(item, label);
		return item;
	}

	private void recentReceipts() {
		if (operationActive || operationBusy) return;
		showOperation(new ReceiptHistoryScreen(this, this::backFromOperation));
	}

	void showSavedReceipt(RecoveryRecord receipt) {
		showOperation(new SaleResultScreen(this, receipt, true));
	}

	/**
	 * Prepares a dining session receipt through the receipt output.
	 */
	ReceiptOutput.Prepared prepareDiningReceipt(JsonNode session) throws Exception {
		return receipts.prepareDining(session);
	}

	/**
	 * Changes the customer from the payment screen, confirming first when payments are recorded.
	 * Closing returns to that payment screen unless work is busy. A choice resets payment terms
	 * and checkout details, saves through changed(), and reopens checkout.
	 */
	void chooseCheckoutCustomer() {
		if (operationBusy) return;
		PaymentScreen parent = payment;
		if (parent != null && parent.hasPayments() && !confirm(
				ui("changingCustomerWillClearTheSelectedPaymentsContinue"),
				ui("changeCustomer")))
			return;
		Runnable close = () -> {
			if (!operationBusy) showOperation(parent);
		};
		openDrawer(parent, UiText.key(PREFIX + "customer"),
				UiText.key(PREFIX + "chooseWhoThisSaleBelongsTo"),
				new CustomerScreen(this, sale.customerId, id -> {
					sale.customerId = id;
					sale.paymentOption = sale.serviceStaffCheckout() ? "credit" : "instant";
					sale.paymentStatusChosen = sale.serviceStaffCheckout();
					sale.checkoutDetails = com.alnomex.desktop.features.retail.model.CheckoutDetails.EMPTY;
					paymentDraft = null;
					changed();
					acknowledgeDiningStart();
					backFromOperation();
					payment();
				}, close), 780, close);
	}

	/**
	 * Edits delivery and rewards from checkout. The payment screen is kept as paymentDraft so
	 * payment() can reuse or reprice it after the edit.
	 */
	void checkoutExtras() {
		if (operationBusy || payment == null)
			return;
		PaymentScreen parent = payment;
		if (parent.hasPayments() && !confirm(
				ui("changingDeliveryOrRewardsWillRecalculateTheBalanceAndRequire"),
				ui("updateSaleDetails")))
			return;
		Runnable close = () -> {
			if (!operationBusy)
				showOperation(parent);
		};
		openDrawer(parent, ui("deliveryExtras"), ui("optionalDetailsForThisCustomerSSale"),
				new CheckoutDetailsEditor(this, sale, value -> {
					sale.checkoutDetails = value;
					paymentDraft = parent;
					save();
					backFromOperation();
					payment();
				}, close), 760, close);
	}

	/**
	 * Drops delivery or pickup and reprices at once. On failure the details are restored from the
	 * payment screen's copy and saved again.
	 */
	void removeCheckoutFulfilment() {
		if (operationBusy || payment == null || "none".equals(sale.checkoutDetails.fulfillmentKind())) return;
		PaymentScreen parent = payment;
		if (parent.hasPayments() && !confirm(
				ui("removingDeliveryOrPickupRecalculatesTheTotalAndRequiresFresh"),
				ui("removeFulfilment"))) return;
		sale.checkoutDetails = sale.checkoutDetails.withoutFulfilment();
		paymentDraft = parent;
		save();
		try {
			RetailOperations.Prepared prepared = commands.preview(sale.copy());
			context(prepared.context());
			sale = prepared.sale();
			payment = parent.repriced(prepared,
					ui("deliveryOrPickupWasRemovedReviewTheUpdatedTotalAnd"), this::backFromPayment);
			paymentDraft = payment;
			showOperation(payment);
		} catch (Exception error) {
			sale.checkoutDetails = parent.saleCopy().checkoutDetails;
			save();
			if (!handleExpired(error)) alert(problem(error));
		}
	}

	/**
	 * Blank terms mark payment as not chosen.
	 */
	void checkoutTermsChanged(String terms) {
		sale.paymentOption = terms;
		sale.paymentStatusChosen = !terms.isBlank();
		save();
	}

	boolean draftSaved() {
		return !draftWriteFailed;
	}

	/**
	 * Server mode keeps its own identity as service staff; session and table are cleared in both
	 * modes.
	 */
	void clearServiceStaffSelection() {
		sale.serviceStaff = serviceStaffMode() ? lockedStaff.deepCopy() : null;
		sale.diningSession = null;
		sale.diningTable = null;
	}

	/**
	 * Server mode rejects any staff other than the locked one, including null. The stored values
	 * are deep copies.
	 */
	void setServiceStaffSelection(JsonNode staff, JsonNode session, JsonNode table) {
		if (serviceStaffMode() && (staff == null
				|| !lockedStaff.path("id").asText().equals(staff.path("id").asText())))
			throw new Validation(ui("yourServerIdentityCannotBeChanged"));
		sale.serviceStaff = staff == null ? null : staff.deepCopy();
		sale.diningSession = session == null ? null : session.deepCopy();
		sale.diningTable = table == null ? null : table.deepCopy();
	}

	/**
	 * Tells the server that a dining session was started, but only when there is a session and the
	 * draft is saved; a failure only warns.
	 */
	private void acknowledgeDiningStart() {
		if (sale.diningSession == null || !draftSaved()) return;
		String id = sale.diningSession.path("id").asText();
		WorkspaceUi.background(() -> {
			commands.acknowledgeDiningSessionStart(id);
			return true;
		}, ignored -> {}, error -> alert(ui("yourTableSelectionWasSavedWeCouldnTFinishChecking",
			java.util.Map.of("value1", problem(error)))));
	}

	/**
	 * Cashier customer picker; server mode picks a table session instead. The status then names
	 * the kind of choice made.
	 */
	private void chooseCustomer() {
		if (operationActive || operationBusy) return;
		if (serviceStaffMode()) {
			chooseDiningAssignment();
			return;
		}
		openDrawer(UiText.key(PREFIX + "customer"), UiText.key(PREFIX + "chooseWhoThisSaleBelongsTo"),
				new CustomerScreen(this, sale.customerId, id -> {
					sale.customerId = id;
					sale.paymentOption = sale.serviceStaffCheckout() ? "credit" : "instant";
					sale.paymentStatusChosen = sale.serviceStaffCheckout();
					sale.checkoutDetails = com.alnomex.desktop.features.retail.model.CheckoutDetails.EMPTY;
					changed();
					acknowledgeDiningStart();
					backFromOperation();
					alert(ui(sale.serviceStaffCheckout() ? "serviceStaffSelected"
							: id.isBlank() ? "guestSelected" : "customerSelected.a0b797cc"));
				}, this::backFromOperation), 780);
	}

	private void alert(String message) {
		alert(UiText.literal(message));
	}

	/**
	 * Alerts use the status line in the warning colour, with the full text as its tooltip.
	 */
	private void alert(UiText message) {
		status.setForeground(Theme.color(ColorToken.WARNING));
		LocalizedText.text(status, message);
		LocalizedText.bind(status, "alert-tooltip", () -> status.setToolTipText(message.render()));
	}

	private static UiText problem(Throwable cause) {
		return LocalizedProblem.text(cause);
	}

	JComponent storeControl() {
		return Theme.label(store.name(), 13, Theme.MUTED, false);
	}

	/**
	 * Switching store needs canLeave(), no recorded payments, and agreement from every quick add
	 * or customer form found in the component tree through canLeaveStore().
	 */
	public boolean canSwitchStore() {
		if (!canLeave()) return false;
		if (paymentDraft != null && paymentDraft.hasPayments()) {
			JOptionPane.showMessageDialog(this, ui(
					"finishThisSaleOrRemoveItsRecordedPaymentsBeforeChanging").render(),
					ui("finishThePaymentFirst").render(),
					JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		return canLeaveForms(this);
	}

	/**
	 * Walks the whole component tree depth-first.
	 */
	private static boolean canLeaveForms(java.awt.Container parent) {
		for (java.awt.Component child : parent.getComponents()) {
			if (child instanceof QuickAddScreen quickAdd && !quickAdd.canLeaveStore()) return false;
			if (child instanceof CustomerScreen customer && !customer.canLeaveStore()) return false;
			if (child instanceof java.awt.Container nested && !canLeaveForms(nested)) return false;
		}
		return true;
	}

	private boolean confirm(UiText message, UiText title) {
		return confirm(this, message, title);
	}

	private boolean confirm(java.awt.Component parent, UiText message, UiText title) {
		return JOptionPane.showConfirmDialog(parent, message.render(), title.render(),
				JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}
	/**
	 * Uses the shorter heading below 1200 px wide.
	 */
	private UiText cartHeadingText() {
		return ui(serviceStaffMode() ? getWidth() < 1_200 ? "order" : "currentOrder"
				: getWidth() < 1_200 ? "sale" : "currentSale");
	}
	private UiText payText() {
		return UiText.literal(ui(serviceStaffMode() ? "reviewOrder.ac009134" : "checkout.39bfd9ab").render()
				+ money(totals().total()));
	}
	private UiText subtotalText() {
		return ui("subtotal", java.util.Map.of("value1", money(totals().subtotal())));
	}
	/**
	 * The count comes from sale.quantity(), with the singular text used for exactly 1.
	 */
	private UiText cartCountText() {
		return UiText.literal(sale.quantity() + ui(sale.quantity() == 1 ? "item" : "items").render());
	}
	private UiText compactText() {
		return showCart ? ui("products") : UiText.literal(ui(serviceStaffMode()
				? "viewOrder" : "viewSale.767087f3").render() + money(totals().total()));
	}
	/**
	 * A variant line gets its variant name and " · " before the each-price text; other lines get
	 * the each-price text alone.
	 */
	private String unitCaption(Sale.Line line) {
		return (line.item().variantName().isBlank() ? "" : line.item().variantName() + " · ")
				+ ui("each", java.util.Map.of("value1", money(line.item().price()))).render();
	}
	private static UiText posTypeText(PosType target) {
		return ui(target == PosType.DINING ? "diningPos" : "retailPos");
	}

	/**
	 * Maps known English register messages to localized keys. Any other text, including
	 * server-supplied detail, is shown literally, and null becomes empty.
	 */
	private static UiText registerProblem(String issue) {
		if ("Your administrator requires an open register before selling. Open a register to continue.".equals(issue)) {
			return UiText.key("retail.registerRules.yourAdministratorRequiresAnOpenRegisterBeforeSellingOpenA");
		}
		if ("Your administrator requires a new register each day. Management needs to finish the previous shift before today's register can be opened.".equals(issue)) {
			return UiText.key("retail.registerRules.yourAdministratorRequiresANewRegisterEachDayManagementNeeds");
		}
		if ("Refresh register status before continuing checkout.".equals(issue)) {
			return ui("refreshRegisterStatusBeforeContinuingCheckout");
		}
		if ("Outlet and station could not be checked. Refresh status to retry.".equals(issue)) {
			return ui("outletAndStationCouldNotBeCheckedRefreshStatusTo");
		}
		if ("We couldn't load your register status. Refresh status to try again.".equals(issue)) {
			return ui("weCouldnTLoadYourRegisterStatusRefreshStatusTo");
		}
		if ("Enter a valid opening cash amount.".equals(issue)) {
			return ui("enterAValidOpeningCashAmount");
		}
		if ("We couldn't confirm whether the register opened. Refresh status to check. Your cart is saved; Home is available.".equals(issue)) {
			return ui("weCouldnTConfirmWhetherTheRegisterOpenedRefreshStatus");
		}
		if ("Register status could not be checked. Refresh status or return Home.".equals(issue)) {
			return ui("registerStatusCouldNotBeCheckedRefreshStatusOrReturn");
		}
		return UiText.literal(java.util.Objects.requireNonNullElse(issue, ""));
	}
	private static UiText ui(String key) {
		return UiText.key(PREFIX + key);
	}
	private static UiText ui(String key, java.util.Map<String, ?> values) {
		return UiText.key(PREFIX + key, values);
	}

	/**
	 * Cancels a pending register status read, refuses while busy or when the tool cannot close,
	 * and retries a failed draft save. It returns true only when the draft is saved.
	 */
	public boolean canLeave() {
		cancelRegisterStatusRead();
		if (operationBusy || toolView != null && !toolView.canClose().getAsBoolean()) {
			return false;
		}
		if (draftWriteFailed) {
			save();
		}
		return !draftWriteFailed;
	}

	/**
	 * Cancels the status read and disposes any tool, then sets closed and bumps request so pending
	 * callbacks stop. Finally it stops the debounce timer and releases the images and sound.
	 */
	@Override
	public void close() {
		if (registerStatusRead != null) {
			registerStatusRead.cancel();
			registerStatusRead = null;
		}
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
