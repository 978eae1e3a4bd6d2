/*
 * Switches this desktop frame's content between store workspaces: dining sessions, service staff,
 * dining and retail checkout, customers, sales history, pending orders, register history,
 * categories, products, labels and printer setup. Each show method first checks activeStore,
 * workspaceSession and access, then increments generation, stops the search timer and sets the
 * window size. It then installs a shell panel through content with a name that later code reads
 * back, such as "home", "salesHistory" or "printers". Loads that hit the cloud show a placeholder
 * panel first, then run through async, tagged with the generation value that was current when they
 * started. Workspace fields are closed and set to null before being replaced, and printer setup
 * remembers the pane it replaced so it can return to it.
 */
package com.alnomex.desktop;
import com.alnomex.desktop.features.categories.application.CategoryOperations;
import com.alnomex.desktop.features.categories.ui.CategoriesWorkspace;
import com.alnomex.desktop.features.customers.ui.CustomersWorkspace;
import com.alnomex.desktop.features.dining.ui.DiningSessionsWorkspace;
import com.alnomex.desktop.features.home.application.HomeOperations;
import com.alnomex.desktop.features.home.ui.PendingOrdersScreen;
import com.alnomex.desktop.features.media.ui.ProductImages;
import com.alnomex.desktop.features.products.model.ProductCard;
import com.alnomex.desktop.features.products.ui.ProductsScreen;
import com.alnomex.desktop.features.registers.ui.RegisterWorkspace;
import com.alnomex.desktop.features.retail.model.PosType;
import com.alnomex.desktop.features.retail.ui.PosScreen;
import com.alnomex.desktop.features.sales.ui.SalesWorkspace;
import com.alnomex.desktop.identity.AccessPolicy;
import com.alnomex.desktop.identity.MerchantDiningAccess;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

final class AppFrame extends JFrame {

  private AlnoMexApi workspaceApi;

  private SessionAccess workspaceSession;

  private final LocalStore local;

  private final LabelPrinting printing;

  /**
   * Volatile because it is read through the supplier handed to PrintersScreen; it stays null until
   * startRegisteredPrinting runs, which showPrinterSetup triggers on first use.
   */
  private volatile SharedPrintAgent sharedPrinting;

  private final RemotePrintStations remotePrintStations;

  /**
   * Only read when remotePrintStations is null; a non-blank rendering makes the printer screen
   * show the stations as unavailable instead of hiding them.
   */
  private final UiText remotePrintStationsFailure;

  /**
   * Starts as an empty literal and is handed to the printer screen through a supplier, so the
   * screen reads whatever value the field holds at that moment.
   */
  private UiText printerStartupFailure = UiText.literal("");

  private ProductImages images;

  private String email = "";

  private CloudStore activeStore;

  private ServiceStaffWorkspaceContext serviceStaffWorkspace;

  /**
   * Server pages cached by name; the selling screen's own-register callback removes the
   * "server-register" entry so that page is rebuilt instead of reused.
   */
  private final Map<String, JPanel> serverPages = new HashMap<>();

  private ServiceStaffSlipScreen serverSlip;

  private AccessPolicy access;

  private PosScreen selling;

  private SalesWorkspace salesWorkspace;

  private RegisterWorkspace registerWorkspace;

  /**
   * Set when register history changes while no selling screen exists; showSelling then refreshes
   * the cloud context before opening checkout.
   */
  private boolean registerContextStale;

  private ProductsScreen productWorkspace;

  private CategoriesWorkspace categoryWorkspace;

  private DiningSessionsWorkspace diningSessionsWorkspace;

  /**
   * Window bounds saved before checkout's focus mode; null means the frame is not in focus mode.
   */
  private Rectangle normalBounds;

  /**
   * Navigation counter; every screen switch increments it, so a scope captured by an earlier async
   * load no longer equals the current value.
   */
  private int generation;

  private Timer searchTimer;

  private JButton previous;

  private CustomersWorkspace customersWorkspace;

  /**
   * Not allowed from a service staff workspace; canLeaveWorkspace(false) can veto the switch. The
   * session is captured in current so the callback gets the same session the refresh ran on, even
   * if the field changes meanwhile.
   */
  private void showDiningSessions() {
    if (activeStore == null
        || workspaceSession == null
        || serviceStaffWorkspace != null
        || access == null
        || !canLeaveWorkspace(false)) {
      return;
    }
    // Incremented before any teardown so the captured scope belongs to this request only.
    var scope = ++generation;
    stopSearch();
    leaveFocus();
    closeDiningTables();
    var id = activeStore.id();
    var current = workspaceSession;
    var root = shell(ui("diningSessions"), true);
    root.add(
        statePanel(ui("openingDiningSessions"), ui("checkingYourStoreAccess"), true, null));
    content(root, "openingDiningSessions");
    async(
        scope,
        () -> current.refresh(id),
        fresh -> diningSessionsLoaded(current, fresh),
        this::diningSessionsFailed);
  }

  /**
   * Same sequence as showDiningSessions, but the refreshed context goes to the staff handlers and
   * the placeholder is named "openingDiningStaff".
   */
  private void showDiningStaff() {
    if (activeStore == null
        || workspaceSession == null
        || serviceStaffWorkspace != null
        || access == null
        || !canLeaveWorkspace(false)) {
      return;
    }
    var scope = ++generation;
    stopSearch();
    leaveFocus();
    closeDiningTables();
    var id = activeStore.id();
    var current = workspaceSession;
    var root = shell(ui("serviceStaff"), true);
    root.add(
        statePanel(ui("openingServiceStaff"), ui("checkingYourStoreAccess"), true, null));
    content(root, "openingDiningStaff");
    async(
        scope,
        () -> current.refresh(id),
        fresh -> diningStaffLoaded(current, fresh),
        this::diningStaffFailed);
  }

  /**
   * Unlike the other dining screens, this uses the no-argument canLeaveWorkspace and neither
   * leaves focus mode nor closes dining tables, because the checkout it leads to runs in focus
   * mode.
   */
  private void showDiningSale() {
    if (activeStore == null
        || workspaceSession == null
        || serviceStaffWorkspace != null
        || access == null
        || !canLeaveWorkspace()) {
      return;
    }
    var scope = ++generation;
    stopSearch();
    var id = activeStore.id();
    var current = workspaceSession;
    var root = shell(ui("diningPos"), true);
    root.add(
        statePanel(ui("openingDiningPos"), ui("checkingYourStoreAndCheckoutAccess"), true, null));
    content(root, "openingDiningSale");
    async(
        scope,
        () -> current.refresh(id),
        this::diningSaleLoaded,
        this::diningSaleFailed);
  }

  private void showSelling() {
    showSelling(null);
  }

  /**
   * A DINING type requires dining checkout access; any other type, null included, requires retail
   * access. Example: type null with retail() false returns at once.
   */
  private void showSelling(PosType type) {
    if (access == null
        || (type == PosType.DINING ? !MerchantDiningAccess.checkout(access) : !access.retail())) {
      return;
    }
    // A stale register context is refreshed first. The flag is cleared before the recursive call,
    // so the second pass goes straight to building the screen instead of refreshing again.
    if (registerContextStale) {
      var scope = ++generation;
      stopSearch();
      var title = ui(type == PosType.DINING ? "diningPos" : "retailPos");
      var root = shell(title);
      root.add(statePanel(
          ui("checkingYourRegister"),
          ui("loadingTheSavedShiftStatusBeforeCheckout"),
          true,
          null));
      content(root, "refreshingRegister");
      var current = workspaceSession;
      var id = activeStore.id();
      async(scope, () -> current.refresh(id), fresh -> {
        updateCloudContext(fresh);
        registerContextStale = false;
        showSelling(type);
      }, error -> {
        // An expired session is handled by expired itself; only other errors send the user home
        // with a retry hint.
        if (!expired(error)) {
          showHome("Register status could not refresh. Try opening "
              + title + " again.");
        }
      });
      return;
    }
    generation++;
    stopSearch();
    // The selling screen is built once and reused. The server variant is chosen when a service
    // staff workspace is active, otherwise the retail one.
    if (selling == null) {
      try {
        selling = serviceStaffWorkspace == null
            ? CloudWorkspaces.retail(cloudRuntime(), email, printing, this::showPrinterSetup,
                () -> showHome(""), this::expired, workstationPrinters())
            : CloudWorkspaces.server(cloudRuntime(), serviceStaffWorkspace, email, printing,
                this::showPrinterSetup, () -> showHome(""), this::expired, workstationPrinters());
      } catch (IOException catalogueFailure) {
        // A catalogue load failure leaves selling null, so the next attempt tries to build the
        // screen again.
        showHome(catalogueFailure.getMessage());
        return;
      }
      selling.registerHistory(this::showHistory);
      if (serviceStaffWorkspace != null) {
        selling.ownRegister(() -> {
          serverPages.remove("server-register");
          openServerDestination("register");
        });
      }
    } else {
      // A reused screen is brought up to the current theme and its catalogue reloaded before it is
      // shown again.
      Theme.ensureCurrent(selling);
      selling.refreshCatalogue();
    }
    // Focus mode is entered before the screen is installed, so it is laid out at the checkout
    // bounds.
    enterFocus();
    content(selling, "sell");
    getRootPane().setDefaultButton(null);
    selling.focusSearch();
    // The POS type is only forced when the caller named one; the plain overload keeps whatever
    // type the screen already had.
    if (type != null) {
      selling.selectPosType(type);
    }
  }

  /**
   * Each close helper closes the workspace and then drops it, so the next show call always builds
   * a new instance.
   */
  private void closeSalesWorkspace() {
    if (salesWorkspace != null) {
      salesWorkspace.close();
      salesWorkspace = null;
    }
  }

  private void closeRegisterWorkspace() {
    if (registerWorkspace != null) {
      registerWorkspace.close();
      registerWorkspace = null;
    }
  }

  private void closeCustomers() {
    if (customersWorkspace != null) {
      customersWorkspace.close();
      customersWorkspace = null;
    }
  }

  /**
   * Requires the customer workspace permission. Any customers workspace already open is closed
   * first.
   */
  private void showCustomers() {
    if (activeStore == null
        || workspaceSession == null
        || access == null
        || !access.customerWorkspace()) {
      return;
    }
    generation++;
    stopSearch();
    leaveFocus();
    closeCustomers();
    var runtime = cloudRuntime();
    // The receipt-print callback builds a sales workspace for the given order id and completion
    // callback, then adds remote station printing when it is available.
    customersWorkspace = new CustomersWorkspace(
        runtime.cloudServices().customers(),
        (id, done) -> remoteReceiptPrinting(CloudWorkspaces.sales(
            runtime, printing, this::showPrinterSetup, this::expired, id, done,
            workstationPrinters()), runtime),
        this::expired,
        () -> showHome(""));
    var root = shell(UiText.key("desktop.appFrame.customers"), true);
    root.add(customersWorkspace);
    content(root, "customers");
    getRootPane().setDefaultButton(null);
  }

  private void showSalesHistory() {
    if (activeStore == null
        || workspaceSession == null
        || access == null
        || !access.salesHistory()) {
      return;
    }
    generation++;
    stopSearch();
    leaveFocus();
    closeSalesWorkspace();
    var runtime = cloudRuntime();
    // Null order id and completion callback give the full history list; back returns home.
    salesWorkspace = remoteReceiptPrinting(CloudWorkspaces.sales(
        runtime, printing, this::showPrinterSetup, this::expired, null, null, workstationPrinters()), runtime);
    salesWorkspace.backToHome(() -> showHome(""));
    var root = shell(UiText.key("desktop.appFrame.salesHistory"), true);
    root.add(salesWorkspace);
    content(root, "salesHistory");
    getRootPane().setDefaultButton(null);
  }

  /**
   * Opens one order's details. Its completion callback closes this sales workspace before running
   * back, so the caller's screen returns with nothing left open.
   */
  private void showActivityOrder(String orderId, Runnable back) {
    if (activeStore == null
        || workspaceSession == null
        || access == null
        || !access.salesHistory()) {
      return;
    }
    generation++;
    stopSearch();
    leaveFocus();
    closeSalesWorkspace();
    var runtime = cloudRuntime();
    salesWorkspace = remoteReceiptPrinting(CloudWorkspaces.sales(
        runtime, printing, this::showPrinterSetup, this::expired, orderId, () -> {
          closeSalesWorkspace();
          back.run();
        }, workstationPrinters()), runtime);
    var root = shell(UiText.key("desktop.appFrame.orderDetails"));
    root.add(salesWorkspace);
    content(root, "orderFromHome");
    getRootPane().setDefaultButton(null);
  }

  /**
   * Returns the workspace unchanged when there are no remote stations or no active store. The
   * store id is read here, so later remote prints go to the store that was active when the
   * workspace opened.
   */
  private SalesWorkspace remoteReceiptPrinting(
          SalesWorkspace workspace, WorkspaceRuntime runtime) {
    if (remotePrintStations == null || activeStore == null) {
      return workspace;
    }
    var source = runtime.services().sales().printing();
    var storeId = activeStore.id();
    workspace.remotePrinting((order, done) -> new RemoteReceiptPrintScreen(
        remotePrintStations, storeId, source, order, done, this::expired,
        workstationPrinters()));
    return workspace;
  }

  /**
   * Any non-blank role is enough to open the pending list.
   */
  private void showPendingOrders() {
    if (activeStore == null
        || workspaceSession == null
        || access == null
        || access.role().isBlank()) {
      return;
    }
    var scope = ++generation;
    stopSearch();
    leaveFocus();
    closeSalesWorkspace();
    var root = shell(ui("pendingOrders"), true);
    root.add(statePanel(
        ui("openingPendingOrders"),
        ui("checkingYourStoreAccess"),
        true,
        null));
    content(root, "pendingOrders");
    var id = activeStore.id();
    var current = workspaceSession;
    // Uses read rather than refresh, unlike the dining screens.
    async(scope, () -> current.read(id), fresh -> {
      updateCloudContext(fresh);
      // Assumes shell returns a panel with a BorderLayout; the placeholder in CENTER is swapped
      // for the real screen without rebuilding the shell.
      var layout = (BorderLayout) root.getLayout();
      Component oldCenter = layout.getLayoutComponent(BorderLayout.CENTER);
      if (oldCenter != null) {
        root.remove(oldCenter);
      }
      var screen = new PendingOrdersScreen(
          cloudRuntime().services().home(),
          new HomeOperations.Context(fresh.store().profile(), fresh.access()),
          orderId -> showActivityOrder(orderId, () -> {
            generation++;
            content(root, "pendingOrders");
          }),
          this::expired);
      screen.backToHome(() -> showHome(""));
      root.add(screen);
      root.revalidate();
      root.repaint();
    },
        error -> {
          if (!expired(error)) {
            showHome(friendly(error));
          }
        });
  }

  private void showHistory() {
    if (activeStore == null
        || workspaceSession == null
        || access == null
        || !access.history()) {
      return;
    }
    // Both an open checkout and an open register workspace can veto leaving.
    if (selling != null && !selling.canLeave()) return;
    if (registerWorkspace != null && !registerWorkspace.canLeave()) return;
    closeRegisterWorkspace();
    generation++;
    stopSearch();
    leaveFocus();
    var root = shell(UiText.key("desktop.appFrame.registerHistory"));
    registerWorkspace = new RegisterWorkspace(
        cloudRuntime().services().registers(), this::expired,
        new RegisterReportPrinting(workspaceApi, workspaceSession, activeStore, workstationPrinters()));
    registerWorkspace.printerSetup(this::showPrinterSetup);
    // Register changes go straight to an existing selling screen; without one, the stale flag
    // makes the next showSelling refresh first.
    registerWorkspace.onChanged(() -> {
      if (selling != null) {
        selling.registerContextChanged();
      } else {
        registerContextStale = true;
      }
    });
    registerWorkspace.backToHome(() -> showHome(""));
    root.add(registerWorkspace);
    content(root, "history");
    getRootPane().setDefaultButton(null);
  }

  /**
   * Centres at most a 1920x1080 area inside the usable screen. Example: a work area of 2560x1440
   * at 0,0 gives x 320, y 180, 1920x1080; a 1366x768 work area is used whole.
   */
  static Rectangle sellingBounds(Rectangle work) {
    var width = Math.min(1920, work.width);
    var height = Math.min(1080, work.height);
    return new Rectangle(work.x + (work.width - width) / 2, work.y
        + (work.height - height) / 2, width, height);
  }

  private void enterFocus() {
    // Bounds are saved only on the first entry, so repeated checkout visits keep the size from
    // before focus mode.
    if (normalBounds == null) {
      normalBounds = getBounds();
    }
    setMaximumSize(new Dimension(1920, 1080));
    setBounds(sellingBounds(usableScreen(getGraphicsConfiguration())));
  }

  private void leaveFocus() {
    if (normalBounds == null) {
      return;
    }
    var work = usableScreen(getGraphicsConfiguration());
    var intersection = normalBounds.intersection(work);
    setMaximumSize(new Dimension(1440, 960));
    // The saved bounds, clipped to the current screen, are restored if at least 720x540 remains.
    // Example: a saved window now only 600 pixels wide on screen falls back to windowBounds(work).
    setBounds(intersection.width >= 720 && intersection.height >= 540
        ? intersection
        : windowBounds(work));
    // Clearing normalBounds marks the frame as out of focus mode, so a second call returns early.
    normalBounds = null;
  }

  private void showCategories() {
    if (activeStore == null || !access.categories() || !canLeaveWorkspace()) {
      return;
    }
    closeCategories();
    generation++;
    stopSearch();
    leaveFocus();
    try {
      CategoryOperations categories = cloudRuntime().services().categories();
      // The category workspace only gets a product-opening handler when product access is granted;
      // otherwise it receives null.
      categoryWorkspace = new CategoriesWorkspace(
          categories,
          images,
          () -> showHome(""),
          access.products()
              ? category -> {
                try {
                  productWorkspace = new ProductsScreen(
                      cloudRuntime().services().products(),
                      activeStore.profile(),
                      access,
                      images,
                      this::showLabel,
                      () -> {
                        // Back from the category's product list respects canLeave, closes that
                        // product screen and reinstalls the same category workspace, then tells it
                        // it was returned to.
                        if (productWorkspace != null
                            && !productWorkspace.canLeave()) {
                          return;
                        }
                        if (productWorkspace != null) {
                          productWorkspace.close();
                          productWorkspace = null;
                        }
                        var root = shell(UiText.key("desktop.appFrame.categories"), true);
                        root.add(categoryWorkspace);
                        content(root, "categories");
                        categoryWorkspace.returned();
                      },
                      error -> expired(error),
                      false,
                      category.id());
                  // Category edits made from products also tell an existing checkout that
                  // categories changed.
                  productWorkspace.categories(categories, () -> {
                    if (selling != null) {
                      selling.categoriesChanged();
                    }
                  });
                  var root = shell(UiText.key("desktop.appFrame.products"), true);
                  root.add(productWorkspace);
                  content(root, "products");
                } catch (IOException productFailure) {
                  JOptionPane.showMessageDialog(this, productFailure.getMessage());
                }
              }
              : null,
          () -> {
            if (selling != null) {
              selling.categoriesChanged();
            }
          },
          error -> expired(error));
      var root = shell(UiText.key("desktop.appFrame.categories"), true);
      root.add(categoryWorkspace);
      content(root, "categories");
      getRootPane().setDefaultButton(null);
    } catch (IOException categoryFailure) {
      showHome("Categories could not be opened. " + categoryFailure.getMessage());
    }
  }

  private void showProducts(String warning) {
    showProductWorkspace(false);
  }

  /**
   * library chooses between the media library and the product list, for both the title and the
   * content name that printer setup later reads back.
   */
  private void showProductWorkspace(boolean library) {
    if (activeStore == null) {
      return;
    }
    // An open product screen can veto being replaced; otherwise it is closed before a new one is
    // built.
    if (productWorkspace != null && !productWorkspace.canLeave()) {
      return;
    }
    if (productWorkspace != null) {
      productWorkspace.close();
    }
    generation++;
    stopSearch();
    leaveFocus();
    try {
      var services = cloudRuntime().services();
      productWorkspace = new ProductsScreen(
        services.products(),
      activeStore.profile(),
        access,
          images,
              this::showLabel,
                      () -> showHome(""),
                      error -> expired(error),
                      library);
      productWorkspace.categories(
          services.categories(),
          () -> {
            if (selling != null) {
              selling.categoriesChanged();
            }
          });
      var root = shell(ui(library ? "mediaLibrary" : "products"), true);
      root.add(productWorkspace);
      content(root, library ? "mediaLibrary" : "products");
      getRootPane().setDefaultButton(null);
    } catch (IOException recoveryFailure) {
      showHome("Product recovery could not be opened. "
          + recoveryFailure.getMessage());
    }
  }

  /**
   * The current content pane is kept as the return target, which installs it under the name
   * "products".
   */
  private void showLabel(ProductCard product, ProductImages.Thumbnail thumbnail) {
    var catalogue = (JPanel) getContentPane();
    if (searchTimer != null) {
      searchTimer.stop();
    }
    // generation is captured without being incremented, so the label screen shares the scope of
    // the screen that opened it.
    var scope = generation;
    var store = activeStore;
    var root = shell(UiText.key("desktop.appFrame.labelWorkspace"), true);
    var screen = new LabelScreen(
        product,
        store.profile(),
        printing,
        local,
        () -> {
          content(catalogue, "products");
          if (productWorkspace != null) {
            productWorkspace.returnedFromLabel();
          }
        },
        busy -> enableSignOut(root, !busy),
        reopenedPrinters -> showPrinterSetup());
    screen.remotePrinting(remotePrintStations, workstationPrinters());
    root.add(screen);
    getRootPane().setDefaultButton(null);
    content(root, "label");
    // The cached thumbnail shows at once; the API lookup below can then replace it with a fresher
    // image.
    images.load(thumbnail.url(), screen.thumbnail);
    async(
        scope,
        () -> workspaceApi.images(store, List.of(product)),
        refreshed -> {
          // The refreshed image is applied only while the label screen is still showing. It is
          // looked up by media id, falling back to the product id; a failed lookup is ignored.
          if (getContentPane() == root) {
            images.load(
                refreshed.getOrDefault(product.mediaId(), refreshed.get(product.id())),
                screen.thumbnail);
          }
        },
        error -> {
        });
  }

  private void showPrinterSetup() {
    // Does nothing while a print is running or when a printer screen is already showing, so setup
    // cannot stack on top of itself.
    if (printing.busy()) return;
    if ("printers".equals(getContentPane().getName()) || "printerSetup".equals(getContentPane().getName())) return;
    if (activeStore == null) {
      return;
    }
    JPanel previous = (JPanel) getContentPane();
    var previousName = previous.getName();
    var label = labelIn(previous);
    var root = shell(UiText.key("desktop.appFrame.printers"));
    hidePrinterLink(root);
    // One-slot array so the callbacks passed to the constructor can refer to the screen being
    // built.
    var printers = new PrintersScreen[1];
    printers[0] = new PrintersScreen(
        local,
        printing,
        activeStore.name(),
        access.management(),
        () -> sharedPrinting,
        () -> printerStartupFailure,
        (purpose, mode) -> showPrinterDetails(root, printers[0], purpose, mode, label),
        this::enablePrinterStation,
        () -> {
          // Home is rebuilt through showHome; any other previous pane is reinstalled under its
          // saved name. The name then decides which open workspace reloads its printers, and an
          // existing selling screen is always told.
          if ("home".equals(previousName)) {
            showHome("");
          } else {
            content(previous, previousName);
          }
          if (label != null) {
            label.refreshPrinters(true);
          }
          if ("salesHistory".equals(previousName)
              && salesWorkspace != null) {
            salesWorkspace.printersChanged();
          }
          if ("customers".equals(previousName)
              && customersWorkspace != null) {
            customersWorkspace.printersChanged();
          }
          if ("serverSlip".equals(previousName) && serverSlip != null) {
            serverSlip.reload();
          }
          if ("diningSessions".equals(previousName)
              && diningSessionsWorkspace != null) {
            diningSessionsWorkspace.printersChanged();
          }
          if ("history".equals(previousName)
              && registerWorkspace != null) {
            registerWorkspace.printersChanged();
          }
          if (selling != null) selling.printersChanged();
        });
    printers[0].manageDevices(() -> showPrintStationDevices(root, printers[0]));
    printers[0].defaults(() -> showPrinterDefaults(root, printers[0]));
    if (remotePrintStations != null) {
      printers[0].remoteStations(remotePrintStations, activeStore.id());
    } else if (!remotePrintStationsFailure.render().isBlank()) {
      printers[0].remoteStationsUnavailable(remotePrintStationsFailure);
    }
    // The receipt settings entry is offered only with receipt-settings access; its label shows the
    // receipt printer's width in millimetres as "N mm".
    if (access.receiptSettings()) {
      printers[0].receiptSettings(
          () -> printerReceiptSettings(
              root,
              ReceiptSettingsPrinting.scoped(workstationPrinters(), workspaceSession),
              local.printerSettings(
                      PrinterPurpose.RECEIPTS,
                      local.preferredPrinter(PrinterPurpose.RECEIPTS),
                      203)
                  .widthMm() + " mm"));
    }
    root.add(printers[0]);
    getRootPane().setDefaultButton(null);
    content(root, "printers");
    // Shared printing starts after the screen is shown, and only if it has not started yet.
    if (sharedPrinting == null) {
      startRegisteredPrinting();
    }
  }

  /**
   * Built anew on each call from the current store, so activeStore must be set when it runs.
   */
  private WorkstationPrinters workstationPrinters() {
    return new WorkstationPrinters(local, printing, remotePrintStations, workspaceApi.environment(), activeStore.id());
  }

  /**
   * Back returns to the printer setup root and refreshes that screen. With a service staff
   * workspace active, only the receipt destination is offered.
   */
  private void showPrinterDefaults(
          JPanel setupRoot,
          PrintersScreen printers) {
    var root = shell(UiText.key("desktop.appFrame.printersPrintDestinations"));
    hidePrinterLink(root);
    var screen = new PrinterDestinationsScreen(
        workstationPrinters(),
        activeStore.name(),
        PrinterPurpose.RECEIPTS,
        () -> {
          content(setupRoot, "printers");
          printers.refresh();
        },
        purpose -> showPrinterDetails(root, printers, purpose, "", null),
        ignored -> {
        });
    if (serviceStaffWorkspace != null) {
      screen.receiptsOnly();
    }
    root.add(screen);
    getRootPane().setDefaultButton(null);
    content(root, "printerDefaults");
  }

}
